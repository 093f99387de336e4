/*
 * Runs a grid puzzle where each cell offers a small stack of candidate letters, and each tap on a
 * cell cycles it to the next letter in CharStackMatrix. The chosen letters are stored in
 * CharMatrix. The constructor builds the stacks from each ScanItem's first progress line. After
 * every tap, setCheckFixed asks each ScanItem whether its word is finished, and once all of them
 * report IsFixed the puzzle is marked done. renderTex paints the static canvas layer: cells,
 * images, arrows and the corner candidate letters, plus the placed letters only once done. draw
 * paints the live GL layer of fixed cells, cursor and placed letters only while not done.
 */
package com.obnevo.puzzlemagazine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.Log;
import android.view.MotionEvent;

import com.angle.AngleFont;
import com.angle.AngleSurfaceView;
import com.angle.AngleVector;
import com.obnevo.puzzlemagazine.model.PageObjectElement;

import java.lang.reflect.Array;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

public class Dual extends CrosswordBase {
	private float _mscale;
	private boolean _press;
	private AngleVector mClickPosition = new AngleVector();
	
	int _prevCursorY = 0, _prevCursorX = 0;
	public char[][][] CharStackMatrix;
	public int[][] CharIndexOfMatrix;
	
	private int _selectedCode;
	
	/**
	 * Every tile starts as code 1 and every stack index as -1 before Load runs. The ScanItems are
	 * built only after Load, and the stacks are filled only after readInitData.
	 */
	public Dual(AngleSurfaceView surface, Context context, PageScreen parent, PageObjectElement elem) {
		super(surface, context, parent, elem, true);
		
		ArrowsMatrix = new ArrayList[Colls][Rows];
		CharStackMatrix = new char[Colls][Rows][];
		CharIndexOfMatrix = new int[Colls][Rows];
		for (int i = 0; i < Colls; i++) {
			for (int j = 0; j < Rows; j++) {
				ArrowsMatrix[i][j] = new ArrayList<Integer>();
				TileMatrix[i][j] = 1;
				CharIndexOfMatrix[i][j] = -1;
			}
		}
		Load();
		int i = 0;
		// A null container ends the constructor early, so progress reading, stack filling and
		// recalcFinishedWords are all skipped.
		for (ScanWordContainer sd : Grid.mScanData) {
			if (sd == null) {
				Log.e(Game.TAG, "Invalid container record. ");
				return;
			}
			_scanWords.add(new ScanItem(sd, this, i));
			
			i++;
		}

		
		// Read and initialize progress data
		readInitData();
		
		
		// Lines[0] holds every cell's stack concatenated along the word. For example, a word of
		// length 3 with "ABCDEF" gives stackSize 2, so the cells get AB, CD and EF. Leftover
		// characters from the integer division are ignored.
		for (ScanItem item: _scanWords) {
			String prog = null;
			if (item.Lines != null && item.Lines.length > 0)
				prog = item.Lines[0];
			int length = item.Data.word.length();
			
			if (prog != null && !prog.equals("")) {
				prog = prog.toUpperCase();
				int x = item.X;
				int y = item.Y;
				int stackSize = prog.length()/length;
				for (int index = 0; index < length; index++) {
					// Each cell's array is replaced, so where two words cross, the later
					// ScanItem's stack wins.
					CharStackMatrix[x][y] = new char[stackSize];
					for (int st = 0; st < stackSize; st++) {
						CharStackMatrix[x][y][st] = prog.charAt(index * stackSize + st);
					}
					
					if (item.Horizontal) {
						x++;
					} else {
						y++;
					}
				}
			}
		}
		
		recalcFinishedWords();
	}
	
	@Override
	public void renderTex(Paint paint, Canvas c, float dx, float dy, float w,
			float h, float v1, float v2, float v3) {
		

		// Fits the grid into w by h while keeping its aspect ratio. Every later coordinate is in
		// scaled cell units.
		float scale = Math.min(h/_h, w/_w);
		float cell = _tileSize * scale;
		// A finished puzzle is dimmed to alpha 75. Its letters are then drawn at full alpha by
		// renderLetters.
		paint.setAlpha(isDone() ? 75 : 255);
		renderCells(paint, c, dx, dy, cell, scale);
		renderImages(paint, c, dx, dy, cell, scale);
		renderArrows(paint, c, dx, dy, cell, scale);
		
		renderText(paint, c, dx, dy, cell, scale);
		paint.setAlpha(255);
		if (isDone()) 
			renderLetters(paint, c, dx, dy, cell, scale);
	}

	private void renderLetters(Paint paint, Canvas c, float dx, float dy, float cell, float scale) {
		paint.setColor(mSett.text_color.getColor());
		paint.setLinearText(true);
		paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextScaleX(1.0F);
		paint.setTypeface(Game.mDefaultCrossFontTypeFace);
		float textSize = 0.6F * cell;
		paint.setTextSize(textSize );
		for (int j = 0; j < Rows; j++) {
			for (int i = 0; i < Colls; i++) {
				char ch = CharMatrix[i][j];
				if (ch != 0) {
		            float ddx = (cell/2F) + i * cell;
		            // The baseline sits half a text size below the cell's center, nudged up by 4
		            // pixels times scale.
		            float ddy = (cell/2F) + (textSize/2F) + j * cell  - 4F*scale;

		        	c.drawText(""+ch, dx + ddx, dy +ddy, paint);
				}
			}
		}
	}

	private void renderImages(Paint paint, Canvas c, float dx, float dy, float cell, float scale) {
		for (ScanItem item: _scanWords) {
			if (item.ImagePath == null)
				continue;
			// The image spans iC by iR cells starting at cell iX, iY. The bitmap is decoded on
			// every render and recycled right after drawing, and a load failure skips just this
			// image.
			float ww = item.Data.iC * cell;
			float hh = item.Data.iR * cell;
			float sy = cell * item.Data.iY + dy;
			float sx = cell * item.Data.iX + dx;
			try {
				Bitmap loadedImage = DBUtil.readMemoryFriendlyBitmap(item.ImagePath);
				c.drawBitmap(loadedImage, new Rect(0,0, loadedImage.getWidth(), loadedImage.getHeight()), new RectF(sx, sy, sx+ww, sy+hh), paint);
				loadedImage.recycle();
			} catch (Exception e) {
				DBUtil.postError(e, "Can't load image");
			}
		}
	}

	private void renderCells(Paint paint, Canvas c, float dx, float dy,
			float cell, float scale) {
	    Paint gridPaint = new Paint();
	    gridPaint.setColor(mSett.cell_border_color.getColor());
	    
	    // The grid stroke rounds down and the border stroke rounds up, both clamped to at least
	    // one pixel.
	    float gridStroke = (float) Math.floor(mSett.grid_stroke_size * scale) ;
	    if (gridStroke < 1F) gridStroke = 1F;
		gridPaint.setStrokeWidth(gridStroke);
		gridPaint.setStyle(Paint.Style.STROKE);

		Paint cellPaint = new Paint();
		cellPaint.setColor(mSett.cell_color.getColor());
		cellPaint.setStyle(Paint.Style.FILL);

		Paint holePaint = new Paint();
		holePaint.setColor(mSett.hole_color.getColor());

		Paint boundPaint = new Paint();
		boundPaint.setStyle(Paint.Style.STROKE);
		boundPaint.setColor(mSett.border_color.getColor());
		float borderStroke = (float) Math.ceil(mSett.border_stroke_size * scale) ;
		boundPaint.setStrokeWidth(borderStroke < 1F ? 1F : borderStroke);
		
		// Render cells
		Bitmap headerColor = null;
		if (mSett.header_image != null) {
			headerColor = DBUtil.readMemoryFriendlyBitmap(DBUtil.DataPath + _parent.Magazine.id + "/" + mSett.header_image, true);
		}
		for (int i = 0; i < Rows; i++) {
			float y = i * cell + dy;
			for (int j = 0; j < Colls; j++) { 
				float x =  j * cell + dx;

				// Codes 1 and 3 are filled with the hole color and tint the header bitmap through
				// the multiply filter, which is cleared at the end of the iteration. Codes 10 and
				// 30 also get a horizontal line through the middle. Codes 5 and 6 get no fill,
				// grid line or header.
				switch (TileMatrix[j][i]) {
				case 1:
				case 3:
					RectF rectF = new RectF(x  + gridStroke/2F, y  + gridStroke/2F, x + cell - gridStroke/2F, y + cell - gridStroke/2F);
					paint.setColorFilter(new PorterDuffColorFilter(Color.rgb(mSett.header_color.r, mSett.header_color.g, mSett.header_color.b) , PorterDuff.Mode.MULTIPLY));
					c.drawRect(rectF, holePaint  );
					break;
				case 10:
				case 30:
					RectF holedRectF = new RectF(x  + gridStroke/2F, y  + gridStroke/2F, x + cell - gridStroke/2F, y + cell - gridStroke/2F);
					c.drawRect(holedRectF, holePaint);
					float holeLineY = holedRectF.top + cell / 2F;
					c.drawLine(holedRectF.left, holeLineY,holedRectF.right, holeLineY,  gridPaint);
					break;
				case 5:
				case 6:
					// these tiles are not drawn at all
					continue;
				default:
					break;
				}
				// Every non-header code, including unknown ones, gets the plain cell fill.
				if (TileMatrix[j][i] != 1 
						&& TileMatrix[j][i] != 3 
						&& TileMatrix[j][i] != 10 
						&& TileMatrix[j][i] != 30) {
					RectF rectF = new RectF(x  + gridStroke/2F, y  + gridStroke/2F, x + cell - gridStroke/2F, y + cell - gridStroke/2F);
					c.drawRect(rectF, cellPaint);	
				}
				
				RectF rectF = new RectF(x, y, x + cell, y + cell);
				c.drawRect(rectF, gridPaint);
				
				if (headerColor != null && ! headerColor.isRecycled()) {
					if (TileMatrix[j][i] == 1 
							|| TileMatrix[j][i] == 3 
							|| TileMatrix[j][i] == 10
							|| TileMatrix[j][i] == 30) {
						RectF rec = new RectF(x + gridStroke/2F, y + gridStroke/2F, x + cell - gridStroke/2F, y + cell - gridStroke/2F);
						c.drawBitmap(headerColor, new Rect(0,0, headerColor.getWidth(), headerColor.getHeight()), rec, paint);
					}
				}
				paint.setColorFilter(null);
			}
		}

		// Render borders
		for (int i = 0; i < Rows; i++) {
			float y = i * cell + dy;
			for (int j = 0; j < Colls; j++) {
				float x =  j * cell + dx;
				
				if (TileMatrix[j][i] == 6)
					continue;
	
				if ((j == 0 || TileMatrix[j-1][i] == 6)) {
					RectF recF = new RectF(x, y, x, y + cell);
					c.drawRect(recF , boundPaint);
				}
				if ((j == Colls - 1 || TileMatrix[j+1][i] == 6)) {
					RectF recF = new RectF(x + cell, y, x + cell, y + cell);
					c.drawRect(recF , boundPaint);
				}
				if ((i == 0 || TileMatrix[j][i-1] == 6)) {
					RectF recF = new RectF(x, y, x + cell, y);
					c.drawRect(recF , boundPaint);
				}
				if ((i == Rows - 1 || TileMatrix[j][i+1] == 6)) {
					RectF recF = new RectF(x, y + cell, x + cell, y + cell);
					c.drawRect(recF , boundPaint);
				}
			}
		}
	}
	
	@Override
	protected void renderText(Paint paint, Canvas c, float dx, float dy, float cell, float scale) {
		paint.setColor(mSett.header_text_color.getColor());
		paint.setLinearText(true);
		paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.CENTER);
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		float textSize = 20F * scale;
		paint.setTextSize(textSize );
		for (int i = 0; i < Rows; i++) {
			float y = i * cell;
			float ddy = 0;
			// bddy is the baseline near the cell bottom and addy the baseline near the top. rddx
			// and lddx are the right-half and left-half column centers, spread apart by vmarg.
			float bddy = y + cell + dy - (textSize/4F);
			float addy = y + dy + (textSize);
			for (int j = 0; j < Colls; j++) {
				char[] ch = CharStackMatrix[j][i];
				float ddx = 0F;
				if (ch == null)
					continue;
				float x = j * cell;
				float xf = cell / 2F;
				float hmarg = xf/2F;
				float vmarg = 0.2F*textSize;
				float rddx = (int) (x + dx + hmarg + xf + vmarg);
				float lddx = (int) (x + dx + hmarg - vmarg);
				
				// Letter positions by stack size. Two letters go top-left and bottom-right. Three
				// go top-left, top-right and bottom-right. Four go clockwise from top-left.
				for (int k = 0; k< ch.length;k++){
					if (ch.length == 2){
						ddx = k == 0 ? lddx : rddx;
						ddy = k == 0 ? addy: bddy;
					}else if (ch.length == 3){
						ddx = k >=1 ? rddx : lddx;
						ddy = k <=1 ? addy: bddy;
					}else if (ch.length == 4){
						ddy = k <=1 ? addy: bddy;
						ddx = (k == 0 || k == 3) ? lddx : rddx;
					}
					
		        	c.drawText(""+ch[k], ddx, ddy, paint);
				}
			}
		}

	}
	
	@Override
	public void draw(GL10 gl) {
		// Once done, the letters live in the texture via renderLetters, so the GL overlay is
		// skipped.
		if (isDone())
			return ;
		
		G.bindTexture(Game.mGameTexture, gl, GL10.GL_LINEAR);
		for (int i = 0; i < Rows; i++) {
			float y = i * _tileSize * _scale + _dy;			
			for (int j = 0; j < Colls; j++) {
				float x = j * _tileSize * _scale + _dx;
				if (TileMatrixFixed[j][i] > 0) {
					gl.glColor4f(mSett.fixed_color.fr, mSett.fixed_color.fg, mSett.fixed_color.fb, mSett.fixed_color.fa);
					G.draw(gl, _cursor, x, y, _tileSize*_scale, _tileSize*_scale);
				}
				
			}
		}
		
		if (focused ) {
			float x = CursorX * _tileSize * _scale + _dx;
			float y = CursorY * _tileSize * _scale + _dy;
			
			gl.glColor4f(mSett.select_color.fr, mSett.select_color.fg, mSett.select_color.fb, _press ? mSett.select_color.fa/2F : mSett.select_color.fa);
			G.draw(gl, _cursor, x, y, _tileSize*_scale, _tileSize*_scale);
			
		}
		
		// The small font is used when a tile is under 64 pixels on screen.
		AngleFont font = _tileSize * _scale < 64F ? Game.crossFontSmall :  Game.crossFont;
		G.bindTexture(font.mTexture, gl, GL10.GL_NICEST);
		gl.glColor4f(1F, 1F, 1F, 1F);
		// Glyph textures are blended as premultiplied alpha. The usual blend is restored below,
		// before super.draw.
		gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
		gl.glColor4f(mSett.text_color.fr, mSett.text_color.fg, mSett.text_color.fb, mSett.text_color.fa);
		float hh = _tileSize * _scale;
		for (int j = 0; j < Rows; j++) {
			float yd = j * hh + _dy + (12F * _scale);
			for (int i = 0; i < Colls; i++) { 
				char ch = CharMatrix[i][j]; 
				if (ch == 0)
					continue;
				// The glyph is scaled so the font height maps to the tile, then shrunk to 0.7. It
				// is centered horizontally and offset 12 times scale from the cell top.
				float w = font.charWidth(ch) * _tileSize/font.mHeight * _scale * 0.7F;
				float xd = i * hh + _dx + hh/2 - w / 2;
				font.charTextureInt(ch, mTextureIV);
				G.draw(gl, mTextureIV, xd, yd, w, hh*0.7F);
			}
		}
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		super.draw(gl);
	}

	@Override
	public void step(float interpolation) {
		super.step(interpolation);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (isDone()) {
			return false;
		}
		
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// The scale and touch point are saved here so ACTION_UP can tell a tap from a pinch or
			// drag. A tap needs an unchanged scale and less than 20 pixels of movement.
			_mscale = _scale;
			mClickPosition.mX = event.getX();
			mClickPosition.mY = event.getY();
			_press = true;
			break;
		case MotionEvent.ACTION_UP:
			_press = false;
			if (_mscale == _scale
					&& mClickPosition.distance(event.getX(), event.getY()) < 20F) {
				// Converts screen coordinates to unscaled grid-local coordinates. A tap outside
				// the grid drops focus and returns false.
				int x = (int) ((event.getX() - _dx)/_scale);
				int y = (int) ((event.getY() - _dy)/_scale);
				if (x > 0 && x < _w && y > 0 && y < _h) {
					_parent.focus(this);
				} else {
					focused = false;
					break;
				}
				return doClick(x, y);
			} 
			break;
		}
		
		return false;
	}

	private boolean doClick(int x, int y) {
		if (TileMatrix == null || ArrowsMatrix == null) 
			return false;

		_prevCursorX = CursorX;
		_prevCursorY = CursorY;
		
		// Truncates to a cell index, then clamps it into the grid.
		float rawCursorX = x / _tileSize;
		float rawCursorY = y / _tileSize;	
		CursorX = (int)rawCursorX;
		CursorY = (int)rawCursorY;
		
		CursorX = CursorX < 0 ? 0 : CursorX;
		CursorY = CursorY < 0 ? 0 : CursorY;
		
		CursorX = CursorX >= Colls ? Colls - 1 : CursorX;
		CursorY = CursorY >= Rows ? Rows - 1 : CursorY;
		
		// A tap inside a word's image area (iC above 0) moves the cursor to that word's start
		// cell. When several images match, the last one wins.
		for (ScanItem s: _scanWords) {
			if (s.Data.iC > 0 && CursorX >= s.Data.iX && CursorX < s.Data.iX + s.Data.iC 
					&& CursorY >= s.Data.iY && CursorY < s.Data.iY + s.Data.iR) {
				_selectedWord = s;
				CursorX = _selectedWord.X;
				CursorY = _selectedWord.Y;
			}
		}
		// Header tiles 1 and 3 and fixed cells refuse the tap, and the previous cursor is
		// restored.
		if (TileMatrix[CursorX][CursorY] == 1
				|| TileMatrix[CursorX][CursorY] == 3
				|| TileMatrixFixed[CursorX][CursorY] == 1) {
					CursorX = _prevCursorX;
					CursorY = _prevCursorY;
					return false;
		}
		
		char[] stack = CharStackMatrix[CursorX][CursorY];
		if (stack == null)
			return false;
		char ch = CharMatrix[CursorX][CursorY];
		// On the first tap the index is found by searching the stack for the current letter. If
		// the letter is absent, such as an empty cell, the index becomes stack.length, and the
		// wrap below then selects stack[0]. For example, with stack {A,B} and current 'B', the
		// index is 1, the increment makes it 2, it wraps to 0, and 'A' is placed.
		if (CharIndexOfMatrix[CursorX][CursorY] == -1) {
			CharIndexOfMatrix[CursorX][CursorY] = 0;
			for (char c: stack) {
				if (c == ch) {
					break;
				}
				CharIndexOfMatrix[CursorX][CursorY]++;
			}
		}
		CharIndexOfMatrix[CursorX][CursorY]++;
		if (CharIndexOfMatrix[CursorX][CursorY] >= stack.length) {
			CharIndexOfMatrix[CursorX][CursorY] = 0;
		}
		CharMatrix[CursorX][CursorY] = stack[CharIndexOfMatrix[CursorX][CursorY]];
		changed();
		setCheckFixed(CursorX, CursorY);

		return true;
	}

	@Override
	protected void setCheckFixed(int px, int py) {
		// Each unfixed item that checkFinished reports as complete triggers the feedback and a
		// texture reload.
		findWords(px, py);
		for (ScanItem item: _scanWords) {
			if (item != null && !item.IsFixed && item.checkFinished()) {
				if (com.obnevo.puzzlemagazine.Settings.SCAN_VIBRO_ON_CORRECT)
					Game.mVibrator.vibrate(100);
				if (com.obnevo.puzzlemagazine.Settings.PLAY_SOUND_ON_CORRECT) {
					MagazineUI.playPool(MagazineUI.sound_correct);
				}
				_parent.reloadTexture();
			}
		}
		// With no ScanItems this stays true, so the puzzle is marked done at once.
		boolean isAllFixed = true;
		for (ScanItem item: _scanWords) {
			if (!item.IsFixed) {
				isAllFixed = false;
			}
		}
		// Done is set once. Then focus is dropped, the settings are switched to transparent, the
		// texture is reloaded and the score is posted.
		if (isAllFixed && !isDone()) {
			setDone(true);
			changed();
			focused = false;
			mSett.setTransparent();
			_parent.reloadTexture();
			DBUtil.postScoreResult(_parent.Magazine, this);
		}
	}
}
