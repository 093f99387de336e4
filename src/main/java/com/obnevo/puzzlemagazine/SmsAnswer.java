package com.obnevo.puzzlemagazine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Toast;

import com.angle.AngleFont;
import com.angle.AngleSurfaceView;
import com.angle.AngleVector;
import com.crosswordshop.R;
import com.obnevo.puzzlemagazine.KeyboardView.KeyboardType;
import com.obnevo.puzzlemagazine.googleplay.CloudSaver;
import com.obnevo.puzzlemagazine.model.PageElement;
import com.obnevo.puzzlemagazine.model.PageObjectAnswerElement;
import com.obnevo.puzzlemagazine.model.PageObjectAnswerElement.AnswerFormat;
import com.obnevo.puzzlemagazine.model.PageObjectElement;

import java.util.ArrayList;
import java.util.HashMap;

import javax.microedition.khronos.opengles.GL10;

public class SmsAnswer extends PageObject {

	private TextObject to;
	private float _w;
	private float _h;
	protected float _scale;
	protected float _dx;
	protected float _dy;
	protected float _dw;
	protected float _dh;
	private int mCursor;
	private int _alength;

	private AngleVector mClickPosition = new AngleVector();
	int _prevCursor = 0;
	private boolean on_area_click;
	private float _mscale;
	private float _tileSize = 64;
	protected int[] _cursor = new int[] { 


			688, 23, 16, -16,

	};


	public PageObjectAnswerElement mSett;
	char[] _enter_answer;
	protected int[] mTextureIV = new int[4];

	public SmsAnswer(AngleSurfaceView av, Context context, PageScreen parent, PageObjectElement pageObjectElement) {
		super(parent, pageObjectElement, false);
		mSett = (PageObjectAnswerElement)pageObjectElement;
		_w = mSett._answer.length() * _tileSize;
		_h = _tileSize;
		_alength = mSett._answer.length();
		_enter_answer = new char[_alength];
		mSett.isScoreCount = false;
	}

	@Override
	public void renderTex(Paint paint, Canvas canvas, float px, float py,
			float w, float h, float th, float tw, float margin) {
		if (should_load) Load();

		float scale = Math.min(h / _h, w / _w);
		renderCells(paint, canvas, px, py, scale * _tileSize, scale);
	}

	private void renderCells(Paint paint, Canvas canvas, float px, float py,
			float _tileSize2, float scale) {
		Paint tp = new Paint();
		float[] widths = new float[mSett._answer.length()];
		float th = 0;
		if (isDone()) {
			tp.setTypeface(Game.mDefaultCrossFontTypeFace);
			th = 0.6f * _tileSize2;
			tp.setTextSize(th);
			tp.setStyle(Style.FILL);
			tp.setColor(mSett.text_color.getColor());
			tp.getTextWidths(mSett._answer, widths);
		}
		
		Paint border_paint = new Paint();
		border_paint.setColor(mSett.cell_border_color.getColor());
		float StrokeWidth = (float)Math.floor(mSett.grid_stroke_size * scale);
		if (StrokeWidth < 1)
			StrokeWidth = 1;
		border_paint.setStrokeWidth(StrokeWidth);
		
		border_paint.setStyle(Style.STROKE);

		Paint fill_paint = new Paint();
		fill_paint.setColor(mSett.cell_color.getColor());
		fill_paint.setStyle(Style.FILL);
		if (isDone())
			fill_paint.setColor(mSett.fixed_color.getColor());
		
		Paint edge_paint = new Paint();
		edge_paint.setStyle(Style.STROKE);
		edge_paint.setColor(mSett.border_color.getColor());
		float EdgeStrokeWidth = (float)Math.ceil(mSett.border_stroke_size * scale);
		edge_paint.setStrokeWidth(EdgeStrokeWidth < 1 ? 1 : EdgeStrokeWidth);

		Paint words_paint = new Paint();
		words_paint.setColor(mSett.border_color.getColor());
		words_paint.setStyle(Style.FILL);
		words_paint.setLinearText(true);
		words_paint.setAntiAlias(true);
		words_paint.setTextAlign(Paint.Align.RIGHT);
		words_paint.setTypeface(Typeface.DEFAULT_BOLD);  
		words_paint.setTextSize(18 * scale);

		for (int x = 0; x < _alength; x++) {
			float x0 = x * _tileSize2 + px;
			canvas.drawRect(new RectF(x0 + StrokeWidth/2, py + StrokeWidth/2,
						x0 + _tileSize2 - StrokeWidth/2, py + _tileSize2 - StrokeWidth/2), fill_paint);
			canvas.drawRect(new RectF(x0, py,
					x0 + _tileSize2, py + _tileSize2), border_paint);

			if (isDone())
				canvas.drawText(mSett._answer, x, x+1, 
								x0 + _tileSize2 / 2 - widths[x] / 2, 
								py + _tileSize2 / 2 - th / 2 + 0.9f * th, tp);
		}
		canvas.drawRect(new RectF(px, py,
				px + _alength * _tileSize2, py + _tileSize2), edge_paint);
		
		if (mSett.keyword_chars != null) {
			for (int x = 0; x < _alength; x++) {
				float x0 = x * _tileSize2 + px;
				if (x < mSett.keyword_chars.length ) {
					String text = mSett.keyword_chars[x];
					canvas.drawText(text, 
							x0 + _tileSize2 - 5*scale, 
							py + _tileSize2 - 5*scale, words_paint);
				}
			}
		}
	}

	@Override
	public void updatePageState(float px, float py, float scale) {

		_dx = px + Settings.x * scale;
		_dy = py + Settings.y * scale;
		_dw = scale * _w;
		_dh = scale * _tileSize;
		_scale = Math.min(Settings.height * scale / _h, Settings.width * scale / _w);
		
	}

	@Override
	public void draw(GL10 gl) {
		if (isDone()) {
			super.draw(gl);
			return;
		}

		G.bindTexture(Game.mGameTexture, gl, GL10.GL_LINEAR);

		if (focused) {
			gl.glColor4f(mSett.select_color.fr/1.5f, mSett.select_color.fg/1.5f, mSett.select_color.fb/1.5f, mSett.select_color.fa/1.5f);
			float cx = mCursor * _tileSize * _scale + _dx;
			float cy = _dy;
			G.draw(gl, _cursor, cx, cy, _tileSize * _scale,
					_tileSize * _scale);
		}

		AngleFont cf = Game.crossFont;
		if (_tileSize * _scale < 64) {
			cf = Game.crossFontSmall;
		}
		G.bindTexture(cf.mTexture, gl, GL10.GL_LINEAR);
		gl.glColor4f(1, 1, 1, 1.0f);
		gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
		gl.glColor4f(mSett.text_color.fr, mSett.text_color.fg, mSett.text_color.fb, mSett.text_color.fa);

			float y1 = _tileSize * _scale;
			float y0 = _dy + _scale * 14;
			for (int j = 0; j < _alength; j++) {
				char value = _enter_answer[j];
				if (value == 0)
					continue;
				float x1 = _tileSize * cf.charWidth(value) / cf.mHeight
						* _scale * 0.6f;
				float x0 = y1 * j + _dx + y1 / 2 - x1 / 2;

				cf.charTextureInt(value, mTextureIV);
				G.draw(gl, mTextureIV, x0, y0, x1, y1 * 0.6f);
			}

		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);

		super.draw(gl); 
	}

	@Override
	public void step(float dt) {
		super.step(dt);
	}


	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
			if ( _mscale == _scale && mClickPosition.distance(event.getX(),event.getY()) < 20 ) {
				int ex = (int) ((event.getX() - _dx) / _scale);
				int ey = (int) ((event.getY() - _dy) / _scale);
				if (ex > 0 && ex < _w && ey > 0 && ey < _h) {
					_parent.focus(this);
					doClick(ex, ey);
					if (Game.mKeyboard != null) {
						Game.mKeyboard.setTooltipText(null);
						if (mSett._format == AnswerFormat.text) {
							_parent.showKeyboard(KeyboardType.text, this);
						} else {
							_parent.showKeyboard(KeyboardType.numbers, this);
							Game.mKeyboard.setEnabledButton('?', false);
							Game.mKeyboard.setEnabledButton('+', false);
							Game.mKeyboard.setEnabledButton('-', false);
							Game.mKeyboard.setEnabledButton('*', false);
							Game.mKeyboard.setEnabledButton('/', false);
							Game.mKeyboard.setEnabledButton('.', false);
							
						}
					}
					break;
				} else {
					focused = false;
				}
			}
			break;
		case MotionEvent.ACTION_DOWN:
			on_area_click = false;
			int ex = (int) ((event.getX() - _dx) / _scale);
			int ey = (int) ((event.getY() - _dy) / _scale);
			if (ex > 0 && ex < _w && ey > 0 && ey < _h) {
				on_area_click = true;
				_mscale = _scale;
				mClickPosition.mX = event.getX();
				mClickPosition.mY = event.getY();
				return true;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			return on_area_click;
		default:
			break;
		}
		return false;
	}

	private void doClick(int px, int py) {
		_prevCursor = mCursor;
		mCursor = (int) (px / _tileSize);
		mCursor = mCursor < 0 ? 0 : mCursor;
		mCursor = mCursor >= _alength ? _alength - 1 : mCursor;
	}

	@Override
	public boolean keyPress(KeyEvent event, 
		ArrayList<String> candidate, int modifiers, int key) {
		_parent.redraw();
		changed();
		int k, a;
		String w = null;
		
		if (candidate != null) {// pick the best matching candidate word
			for (String cand : candidate)
				if (cand.equalsIgnoreCase(mSett._answer)) {
					w = cand;
					break;
				}
			if (w == null)
				for (String cand : candidate)
					if (cand.length() == _alength) {
						w = cand;
						break;
					}
			if (w == null) {
				w = candidate.get(0);
			}
			
			if (w != null && !w.matches(Game.r.getString(R.string.word_regexp))) return true;
		}

		if (event != null) {
			a = event.getAction();
			w = event.getCharacters();
			k = event.getKeyCode();
		} else {
			a = KeyEvent.ACTION_UP;
			k = 0;
		}

		if (key != -1) {
			switch (key) {
			case 0:
				return true;
			case 1:
				k = KeyEvent.KEYCODE_DEL;
				break;
			case 2:
				k = KeyEvent.KEYCODE_SPACE;
				break;
			case 3:
				return true;
			case 4:
				return true;
			default:
				w = new String(new char[]{(char) key});
			}
		}
		if (a == KeyEvent.ACTION_DOWN)
			return false;

		if (k == KeyEvent.KEYCODE_DEL) {
			_enter_answer[mCursor] = 0;
			if (mCursor > 0)
				mCursor--;
			return true;
		}
		if (w == null || w.length() == 0)
			return true;
		_enter_answer[mCursor] = w.charAt(0);
		if (mCursor < _alength - 1)
			mCursor++;
		checkFinished();
		return true;

	}
	private boolean request_sms = false;
	private void checkFinished() {
		if (isDone()) return;
		String ent = new String(_enter_answer).trim();
		if (request_sms) return;
		if (ent.length() == mSett._answer.length()) {
			
			if (ent.contains("\u0000")) return;
			
			doAction(2);
			changed();
			_parent.reloadTexture();
			request_sms = true;
			// verify the entered answer on the server in the background
			(new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Thread.sleep(2000);
						String asw = new String(_enter_answer).trim();
						String answstd = 
							DBUtil.serverRequestTimout(
								new String[] { "e", "b", "i", "v", "d" },
								new String[] { "sbs", "4", _parent.Magazine.id + "_" + mSett.id, asw, Game.getHash() },
								5000, Game.Instance, null, 3);
						boolean isDone = true, isSuccess = false;
						answstd = (answstd == null || !answstd.trim().matches("-?\\d+")) ? "-1" : answstd.trim();
						
						if ("-1".equals(answstd)) {//incorrect answer
							doAction(1);
							isDone = false;
						} else {
							int answ = Integer.parseInt(answstd);
							isSuccess = answ > 15;

							final int sco = answ;
							Game.addCoin(Game.pref, sco, false, 7, "");
							Game.Instance.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(
											Game.Instance,
											String.format(
													Game.r.getString(R.string.gift_receive),
													"SMS", sco), Toast.LENGTH_LONG)
											.show();
								}
							});
							doAction(0);
						}
						
						//Now check if is Done
						if (isDone) {
							if (!isDone()) {
								if (isSuccess) 
									DBUtil.postScoreResult(_parent.Magazine, SmsAnswer.this);
								setDone(true, false);
								setTransparent();
								changed();
								setDone(true, true);
							}
							if (com.obnevo.puzzlemagazine.Settings.SCAN_VIBRO_ON_CORRECT)
								Game.mVibrator.vibrate(100);
							if (com.obnevo.puzzlemagazine.Settings.PLAY_SOUND_ON_CORRECT)
								MagazineUI.playPool(MagazineUI.sound_correct);
							
							String countersmsstd
								= DBUtil.serverRequestTimout(
										new String[] { "e", "d" },
										new String[] { "smsc", Game.getHash() },
										5000, Game.Instance, null, 3);
							if (countersmsstd != null && countersmsstd.length() > 0) {
								int countersms = Integer.parseInt(countersmsstd.trim());
								if (countersms > 0)
									Game.unlockAchivement(Game.r.getString(R.string.sms_one_bonus));
								if (countersms > 5)
									Game.unlockAchivement(Game.r.getString(R.string.sms_five_bonus));
							}
						}
						
						
					} catch (Exception e) {}
					finally {
						changed();
						_parent.reloadTexture();
					}
					request_sms = false;
				}
			})).start();
		}
		
	}
	
	public void doAction(int stat) {
		if (mSett.action != null) {
		String[] actions = mSett.action.split(";");
		for (String s1 : actions) {
			String[] ss = s1.split(":");
			PageElement pe = _parent.getElementById(ss[1].trim());
			if (pe == null) continue;
				
			switch (ss[0]) {
			case "h":
			case "s":
				pe.visible = false;
				break;
			}
		}
		String[] ss = actions[stat].split(":");
		PageElement pe = _parent.getElementById(ss[1].trim());
		if (pe != null)
			pe.visible = true;
		}
		
	}
	
	
	@Override
	public ArrayList<String[]> GetSaveData() {
		ArrayList<String[]> sett = new ArrayList<String[]>();
		String e0 = "";
		for (char e : _enter_answer) e0 += e;
		sett.add(new String[] { "sve", e0 });
		sett.add(new String[] { "isDone", (isDone() ? 1 : 0) + "" });
		return sett;
	}

	boolean should_load = true;
	@Override
	public void Load() {
		should_load = false;
		HashMap<String, String> parm = CloudSaver.load(_parent.Magazine, this);
		if (parm == null || parm.size() == 0) return;
		String st = parm.get("sve");
		if (st == null) return;
		for (int i =0; i < st.length(); i++) {
			if (i < _enter_answer.length) 
				_enter_answer[i] = st.charAt(i);
		}
		setDone("1".equals(parm.get("isDone")), false);
		if (isDone())  {
			doAction(0);
			setTransparent();
		}
	}
	private void setTransparent() {
		mSett.fixed_color.setA(0.2f);
		mSett.select_color.setA(0.2f);
		mSett.text_color.setA(0.2f);
		mSett.border_color.setA(0.2f);
		mSett.cell_border_color.setA(0.2f);
		mSett.cell_color.setA(0.2f);
		
	}

	

}
