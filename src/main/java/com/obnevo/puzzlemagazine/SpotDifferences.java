/*
 * Runs a spot-the-differences puzzle on a magazine page, using two images, a set of difference
 * rectangles and a limit on misses read through FormatReader, with saved progress restored by
 * Load. renderTex draws both images onto a Canvas and records their unscaled sizes; once the
 * puzzle is solved it also draws the found ovals there. updatePageState turns those recorded sizes
 * into screen rectangles. onTouchEvent turns a short single-finger tap into doClick, which opens a
 * hit item or counts a miss. step animates the resulting tap marker and miss counter, which draw
 * renders through GL, and GetSaveData writes progress in the form Load reads.
 */
package com.obnevo.puzzlemagazine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.angle.AngleFont;
import com.angle.AngleSurfaceView;
import com.angle.AngleVector;
import com.obnevo.puzzlemagazine.googleplay.CloudSaver;
import com.obnevo.puzzlemagazine.model.PageObjectElement;
import com.obnevo.puzzlemagazine.model.SpotDifferencesElement;
import com.obnevo.puzzlemagazine.util.Quartet;

import java.util.ArrayList;
import java.util.HashMap;

import javax.microedition.khronos.opengles.GL10;

public class SpotDifferences extends PageObject{
	private final SpotDifferencesElement _settings;
	private final Context _context;
	private final AngleSurfaceView _view;
	private final String _img1;
	private final String _img2;
	/**
	 * Number of misses allowed before the found differences are reset.
	 */
	private final int _wrongCount;
	
	private float _w;
	private float _h;
	private float _w2;
	private float _h2;
	
	private float _dw;
	private float _dh;
	private float _dx;
	private float _dy;
	private float _dw2;
	private float _dh2;
	private float _dx2;
	private float _dy2;
	private float _scale;
	private float _mscale;
	/**
	 * Difference rectangles in unscaled image units.
	 */
	private final ArrayList<SDItem> _items = new ArrayList<SDItem>();
	
	/**
	 * Tap position relative to the origin of whichever image _clickTargetOne selects, in screen
	 * pixels.
	 */
	private float _clickX;
	private float _clickY;
	private long _clickTime;
	/**
	 * Raised by doClick and turned into a countdown by the next step call, as is _showClick.
	 */
	private boolean _showMiss;
	private int _showMissTime;
	private int _misCount;
	private float _clickA;
	private boolean _showClick;
	private boolean _clickTargetOne;
	private AngleVector mClickPosition = new AngleVector();
	
	
	private int[] _contur = new int[] { 593, 871, 128, -128 };
	private int[] _cursor = new int[] { 721, 871, 128, -128 };
	
	public SpotDifferences(AngleSurfaceView view, Context context, PageScreen parent, PageObjectElement settings) {
		super(parent, settings, true);
		_settings = (SpotDifferencesElement) settings;
		_view = view;
		_context = context;
		Quartet<String, String, Integer, ArrayList<int[]>> fData = FormatReader.readSpotDifferences(_parent.Magazine.id, settings.src);

		_img1 = fData.A;
		_img2 = fData.B;
		_wrongCount = fData.C;
		ArrayList<int[]> items = fData.D;
		// Each item's id is its index cast to byte, and that id is what GetSaveData stores and
		// Load matches.
		for(int i = 0; i < items.size(); i++) {
			int[] data = items.get(i);
			SDItem item = new SDItem();
			item.id = (byte)i;
			item.x = data[0];
			item.y = data[1];
			item.w = data[2];
			item.h = data[3];
			_items.add(item);
		}
		
		// Runs after the items exist, because restored progress is applied by matching saved ids
		// against _items.
		Load();
	}
	
	@Override
	public void renderTex(Paint p, Canvas canvas, float x, float y, float maxW,
			float maxH, float scale, float fromX, float fromY) {
		// A solved puzzle is drawn faded, and the caller's paint alpha is set back to 255 at the
		// end.
		p.setAlpha(isDone() ? 75 : 255);
		boolean show2 = true;
		int paddingX = (int)(maxW);
		int paddingY = (int)(maxH);
		try {
			Bitmap bitmap = DBUtil.readMemoryFriendlyBitmap(_img1, false, paddingX, paddingY);
			float origW = bitmap.getWidth();
			float origH = bitmap.getHeight();
			// Fits the image inside maxW by maxH and keeps its aspect. For example, an 800x600
			// bitmap in a 400x400 box gives ratio min(0.667, 0.5) = 0.5 and is drawn at 400x300.
			float ratio = Math.min(maxH / origH, maxW / origW);
			float vW = origW * ratio;
			float vH = origH * ratio;

			float border = _settings.border_width * ratio;

			Paint stroke = new Paint();
			stroke.setAntiAlias(true);
			stroke.setColor(_settings.border_color.getColor());
			// The border follows the same ratio and is floored, with 1 pixel as the smallest
			// stroke.
			float strokeW = (float) (Math.floor(border));
			stroke.setStrokeWidth(strokeW < 1 ? 1 : strokeW);
			stroke.setStyle(Paint.Style.STROKE);
			
			float border2 = border / 2;
			// The rectangle is pushed out by half the border, so the stroke, which is centred on
			// its path, sits on the outside edge of the image.
			canvas.drawRect(x - border2, y - border2, x + vW + border2, y + vH + border2, stroke);
			
			// updatePageState multiplies these unscaled sizes back into the touch area, so taps on
			// this image miss until a render has succeeded and updatePageState has run after it.
			_h = origH / scale;
			_w = origW / scale;
			
			
			canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), new RectF(x, y, x + vW, y + vH), p);
			// The bitmap is read again on every call and released right after it is drawn.
			bitmap.recycle();
		} 
		catch(Exception e) {
			// A failed load skips only this image, and the second image is still tried.
			DBUtil.postError(e, "Can't load image");
		}
		
		
		// The second image is placed from its own settings position, shifted by the page offset
		// fromX/fromY.
		float crossX = _settings.x2 * scale - fromX;
		float crossY = _settings.y2 * scale - fromY;
		float crossW = _settings.width2 * scale;
		float crossH = _settings.height2 * scale;
		// A zero or negative width or height turns the second image off, and its touch area then
		// keeps zero size.
		show2 = _settings.width2 > 0 && _settings.height2 > 0;
		if(show2) {
			
			try {
				Bitmap bitmap = DBUtil.readMemoryFriendlyBitmap(_img2, false, (int)crossW, (int)crossH);
				float origW = bitmap.getWidth();
				float origH = bitmap.getHeight();
				float ratio = Math.min(crossH / origH, crossW / origW);
				float vW = origW * ratio;
				float vH = origH * ratio;
				
				_h2 = origH / scale;
				_w2 = origW / scale;
				
				float border = _settings.border_width * ratio;

				Paint stroke = new Paint();
				stroke.setAntiAlias(true);
				stroke.setColor(_settings.border_color.getColor());
				float strokeW = (float) (Math.floor(border));
				stroke.setStrokeWidth(strokeW < 1 ? 1 : strokeW);
				stroke.setStyle(Paint.Style.STROKE);
				
				float border2 = border / 2;
				canvas.drawRect(crossX - border2, crossY - border2, crossX + vW + border2, crossY + vH + border2, stroke);
				
				
				canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), new RectF(crossX, crossY, crossX + vW, crossY + vH), p);
				bitmap.recycle();
			} 
			catch(Exception e) {
				DBUtil.postError(e, "Can't load image");
			}
			
		}
		
		// draw returns early for a solved puzzle, so its ovals appear only on this canvas.
		if(isDone()) {
			Paint ps = new Paint();
			ps.setAntiAlias(true);
			ps.setColor(_settings.ellipse_color.getColor());
			float strokeW = (float) Math.floor(3 * scale);
	        ps.setStrokeWidth(strokeW < 1 ? 1 : strokeW);
	        ps.setStyle(Paint.Style.STROKE);
			for (SDItem item: _items) {
				float vX = x + item.x * scale;
				float vY = y + item.y * scale;
				float vX2 = crossX + item.x * scale;
				float vY2 = crossY + item.y * scale;
				canvas.drawOval(new RectF(vX, vY, vX + item.w * scale, vY + item.h * scale), ps);
				if(show2)
					canvas.drawOval(new RectF(vX2, vY2, vX2 + item.w * scale, vY2 + item.h * scale), ps);
				if (_settings.ellipse2_draw) {
					ps.setColor(_settings.ellipse2_color.getColor());
					// The optional second outline is 2.5 * scale larger on every side, and the
					// colour is switched back afterwards for the next item.
					canvas.drawOval(new RectF(vX - 2.5f * scale, vY - 2.5f * scale, vX + item.w * scale + 2.5f * scale, vY + item.h * scale + 2.5f * scale), ps);
					if (show2)
						canvas.drawOval(new RectF(vX2 - 2.5f * scale, vY2 - 2.5f * scale, vX2 + item.w * scale + 2.5f * scale, vY2 + item.h * scale  + 2.5f * scale), ps);
					ps.setColor(_settings.ellipse_color.getColor());
				}
			}
		}
		p.setAlpha(255);
	}

	@Override
	public void draw(GL10 gl) {
		if(isDone()) return;
		
		boolean show2 = _settings.width2 > 0 && _settings.height2 > 0;
		
		G.bindTexture(Game.mGameTexture, gl, GL10.GL_LINEAR);

		float cursorRatio = _settings.cursor_size;
		
		// The tap marker has side cursor_size * _scale, so it is shifted back by half of that on
		// each axis to centre it on the tap, and it fades with _clickA.
		if (_clickTime > 0) {
			gl.glColor4f(_settings.select_color.fr, _settings.select_color.fg, _settings.select_color.fb, _settings.select_color.fa * _clickA);
			G.draw(gl, _cursor, _clickX + (_clickTargetOne ? _dx : _dx2) - _scale * (cursorRatio / 2), _clickY + (_clickTargetOne ? _dy : _dy2) - _scale * (cursorRatio / 2), _scale * cursorRatio, _scale * cursorRatio);
		}
		
		// Ellipse outlines blend with GL_ONE as the source factor, and normal alpha blending is
		// restored after the loop.
		gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
				
		gl.glColor4f(_settings.ellipse_color.fr, _settings.ellipse_color.fg, _settings.ellipse_color.fb, _settings.ellipse_color.fa);
		for (SDItem item: _items) {
			if (item.isOpen) {
	        	G.draw(gl, _contur, _dx  + item.x * _scale, _dy  + item.y * _scale, item.w * _scale, item.h * _scale);
	        	if(show2)
	        		G.draw(gl, _contur, _dx2  + item.x * _scale, _dy2  + item.y * _scale, item.w * _scale, item.h * _scale);
	        	
	        	if (_settings.ellipse2_draw) {
	        		gl.glColor4f(_settings.ellipse2_color.fr, _settings.ellipse2_color.fg, _settings.ellipse2_color.fb, _settings.ellipse2_color.fa);
	        		G.draw(gl, _contur, _dx  + item.x * _scale - 2.5f * _scale, _dy  + item.y * _scale - 2.5f * _scale, item.w * _scale + 5 * _scale, item.h * _scale + 5 * _scale);
	        		if(show2)
	        			G.draw(gl, _contur, _dx2  + item.x * _scale - 2.5f * _scale, _dy2  + item.y * _scale - 2.5f * _scale, item.w * _scale + 5 * _scale, item.h * _scale + 5 * _scale);
	        		gl.glColor4f(_settings.ellipse_color.fr, _settings.ellipse_color.fg, _settings.ellipse_color.fb, _settings.ellipse_color.fa);
				}
			}
		}
		
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);

		if (_showMissTime > 0) {
			AngleFont myFont = Game.mainFont;
			G.bindTexture(myFont.mTexture, gl, GL10.GL_LINEAR);

			gl.glColor4f(_settings.text_color.fr, _settings.text_color.fg, _settings.text_color.fb, _settings.text_color.fa * _clickA);
			// Shows the misses left as one character: with 5 allowed and 2 made it draws '3', and
			// for a count of 10 or more only the first digit appears.
			char c = ("" + (_wrongCount - _misCount)).charAt(0);
			// The glyph height is 0.6 of the cursor size, and its width keeps the font's
			// width-to-height proportion.
			float w = myFont.charWidth(c) * cursorRatio / myFont.mHeight * _scale * 0.6f;
			float h = cursorRatio * _scale * 0.6f;
			float x = _clickX + (_clickTargetOne ? _dx : _dx2) - w / 2;
			float y = _clickY + (_clickTargetOne ? _dy : _dy2) - h / 2;
			myFont.charTextureInt(c, mTextureIV);
			G.draw(gl, mTextureIV, x, y, w, h);
		}
		super.draw(gl);
	}
	
	/**
	 * Scratch array handed to charTextureInt and then to G.draw, reused on every frame.
	 */
	protected int[] mTextureIV = new int[4];
	
	@Override
	public void step(float sec) {
		super.step(sec);
		if(isDone()) return;
		
		// Both timers restart at 30 even if one was already running.
		if (_showClick) {
			_clickTime = 30;
			_clickA = 0.5f;
			_showClick = false;
		}
		
		if (_showMiss) {
			_showMiss = false;
			_showMissTime = 30;
		}
		
		// The timers are whole numbers, so subtracting sec truncates: 30 - 0.016 gives 29, and
		// each step with sec below 1 takes off one. While the timer is above 25, alpha rises from
		// 0.5 by 20 per second up to 1; after that it falls by 2 per second down to 0.
		if (_clickTime > 0) {
			if (_clickTime > 25) {
				_clickA += 20 * sec;
				_clickA = (_clickA > 1) ? 1 : _clickA;
			}
			else {
				_clickA -= 2 * sec;
				_clickA = (_clickA < 0) ? 0 : _clickA;
			}
			
			_clickTime -= sec;
			_parent.redraw();
		}
		
		if (_showMissTime > 0) {
			_showMissTime -= sec;
			_parent.redraw();
		}
	}
	
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if(isDone()) return false;
		
		// Only single-finger input is handled, and events with more pointers return false.
		if (event.getPointerCount() != 1) return false;
		
		float x1 = event.getX() - _dx;
		float y1 = event.getY() - _dy;
		float x2 = event.getX() - _dx2;
		float y2 = event.getY() - _dy2;
		
		switch(event.getAction())
		{
		case MotionEvent.ACTION_DOWN:
			// Remembers the scale and position at the press, so the release can tell a tap from a
			// zoom or a drag.
			_mscale = _scale;
			mClickPosition.mX = event.getX();
			mClickPosition.mY = event.getY();
			break;
		case MotionEvent.ACTION_UP:
			// A change of scale between press and release, or a move of 20 pixels or more, means
			// the release is not a tap.
			if(_mscale != _scale) break;
			
			if(mClickPosition.distance(event.getX(), event.getY()) >= 20) break;
			
			// Strict bounds exclude the image edges, and the first image is tested first, so a tap
			// where the two overlap goes to it.
			if (x1 > 0 && x1 < _dw && y1 > 0 && y1 < _dh) {
				_parent.hideKeyboard();
				if(!focused)
					_parent.focus(this);
				doClick(x1, y1, true);
				return true;
			}
			 
			if (x2 > 0 && x2 < _dw2 && y2 > 0 && y2 < _dh2) {
				_parent.hideKeyboard();
				if(!focused)
					_parent.focus(this);
				doClick(x2, y2, false);
				return true;
			}
			
			// A release outside both images drops focus and returns false.
			focused = false;
			break;
		}
		return false;
	}
	
	protected void doClick(float x, float y, boolean one) {
		_clickX = x;
		_clickY = y;
		_showClick = true;
		_clickTargetOne = one;
		// Converts the tap back to unscaled image units, the same units as the item rectangles: at
		// _scale 2 a tap at (100, 60) becomes (50, 30), which is inside an item at (40, 20) sized
		// 20x20.
		float xr = _clickX / _scale;
		float yr = _clickY / _scale;
		RectF item = new RectF();
		boolean clik = false;
		for (SDItem i: _items) {
			item.set(i.x, i.y, i.x + i.w, i.y + i.h);
			// Only the first matching item counts, and tapping a difference that was already found
			// still counts as a hit, not a miss.
			if (item.contains(xr, yr)) {
				i.isOpen = true;
				clik = true;
				change();
				break;
			}
		}
		if (!clik) {
			_showMiss = true;
			_misCount++;
			change();
		}
		// Reaching the allowed misses closes every found difference and restarts the count from
		// zero.
		if(_misCount == _wrongCount) {
			for (SDItem i: _items) {
				i.isOpen = false;
			}
			_misCount = 0;
			change();
		}
	}

	/**
	 * The puzzle is solved when no item is still closed; with an empty item list that happens on
	 * the first click. Solving makes the settings transparent, reloads the page texture and posts
	 * the score, and changed() runs in either case.
	 */
	private void change() {
		boolean done = true;
		for (SDItem i: _items) {
			if (!i.isOpen) {
				done = false;
				break;
			}
		}
		if(done) {
			setDone(true);
			_settings.setTransparent();
			_parent.reloadTexture();
	
			DBUtil.postScoreResult(_parent.Magazine, this);

		}
		changed();
	}
	@Override
	public void updatePageState(float x, float y, float scale) {
		_scale = scale;
		_dx = Settings.x * scale + x;
		_dy = Settings.y * scale + y;
		_dw = _w * _scale;
		_dh = _h * _scale;
		
		_dx2 = x + _settings.x2 * scale;
		_dy2 = y + _settings.y2 * scale;
		_dw2 = _w2 * _scale;
		_dh2 = _h2 * _scale;
	}


	@Override
	public void Load() {
		HashMap<String, String> res = CloudSaver.load(_parent.Magazine, this);
		// Without saved data, the freshly built state is left as it is.
		if (res == null || res.size() == 0) {
			return;
		}
		setDone(res.get("isDone").equals("1"), false);
		String save = res.get("save");
		if (save == null && !isDone()) {
			return;
		}
		if(isDone())
			_settings.setTransparent();
		else {
			// The first char is the miss count, and each later char is an item id; the byte casts
			// mirror the char casts in GetSaveData.
			_misCount = (byte)save.charAt(0);
			for (int i = 1; i < save.length(); i++) {
				byte b = (byte)save.charAt(i);
				for (SDItem item: _items) {
					if (item.id == b) {
						item.isOpen = true;
					}
				}
			}
		}
	}

	@Override
	public ArrayList<String[]> GetSaveData() {
		ArrayList<String[]> data = new ArrayList<String[]>();
		String save = null;
		// A solved puzzle stores a null progress string, and the isDone flag is written in both
		// cases.
		if(!isDone()) {
			// first char holds the miss count, the rest are the ids of found items
			StringBuilder sb = new StringBuilder();
			// With 2 misses and items 0 and 3 found, the string holds the chars with codes 2, 0
			// and 3.
			sb.append((char)_misCount);
			for (SDItem item: _items) {
				if (item.isOpen) {
					sb.append((char)item.id);
				}
			}
			save = sb.toString();
			data.add(new String[] {"save", save});
		}
		else
			data.add(new String[] {"save", null});
		data.add(new String[] {"isDone", isDone() ? "1" : "0"});
		return data;
	}
}
