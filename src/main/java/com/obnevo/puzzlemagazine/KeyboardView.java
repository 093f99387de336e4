package com.obnevo.puzzlemagazine;

import android.view.KeyEvent;
import android.view.MotionEvent;

import com.angle.AngleString;
import com.angle.AngleSurfaceView;
import com.obnevo.puzzlemagazine.model.ElementColor;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

/**
 * Экранная клавиатура внизу экрана. Нажатая клавиша уходит в PageScreen.keyEnter(meta, code),
 * клавиша аппаратной клавиатуры - так же, как экранная клавиша с тем же символом.
 */
public class KeyboardView extends ScreenObject {

	public enum KeyboardType { text, numbers, sudoku, japan, briges, battleship, fillapix }

	/**
	 * One key. x, y, w and h are screen pixels, the same coordinates a tap uses.
	 */
	public static class Key {
		public final int code;
		public float x, y, w, h;
		public boolean enabled = true;
		AngleString label;
		ElementColor color;

		Key(int code) {
			this.code = code;
		}
	}

	private final PageScreen _parent;
	public KeyboardType mCurrentType;
	/**
	 * Keys of the current type, row by row; mKeys holds the same keys in one array.
	 */
	private Key[][] mRows;
	public Key[] mKeys = new Key[0];
	private Key mPressed;
	private PageObject mObject;
	private ArrayList<ElementColor> mColors;
	private char[] mSelected;
	private int mFlags;
	private int mHintsCount;
	private int mLastHeight;
	private float mKeyHeight;
	private float mTipHeight;
	private volatile String mTooltipText;
	private AngleString mTooltip;

	private int[] _paint = { 688, 23, 16, -16 };

	public KeyboardView(PageScreen parent) {
		_parent = parent;
		mTooltip = new AngleString(Game.mainFont, "", 0, 0, 1);
		mTooltip.color(0.2f, 0.2f, 0.2f, 1f);
		setVisible(false);
	}

	public void show(boolean animate, KeyboardType type, PageObject obj) {
		mObject = obj;
		mCurrentType = type;
		mFlags = 0;
		mSelected = null;
		mPressed = null;
		mHintsCount = Game.getHintsCount();
		mRows = buildRows(type);
		int n = 0;
		for (Key[] row : mRows)
			n += row.length;
		Key[] keys = new Key[n];
		n = 0;
		for (Key[] row : mRows)
			for (Key k : row)
				keys[n++] = k;
		mKeys = keys;
		setVisible(true);
		relayout();
	}

	public void hide() {
		if (!isVisible())
			return;
		setVisible(false);
		mPressed = null;
		if (mLastHeight != 0) {
			mLastHeight = 0;
			_parent.keyboardSizeChanged(0);
		}
	}

	public int getVisibleHeight() {
		return isVisible() ? (int) getHeight() : 0;
	}

	/**
	 * Rows are centred and stacked from the bottom of the screen; the text type keeps one more
	 * line on top for the tooltip. Key width is the screen width over the widest row (at least 8
	 * keys), space counts as 4 keys.
	 */
	public void relayout() {
		Key[][] rows = mRows;
		int sw = AngleSurfaceView.roWidth;
		int sh = AngleSurfaceView.roHeight;
		if (rows == null || sw == 0 || sh == 0)
			return;
		float maxWeight = 8;
		for (Key[] row : rows)
			maxWeight = Math.max(maxWeight, rowWeight(row));
		float unit = sw / maxWeight;
		mKeyHeight = Math.min(sh * 0.4f / rows.length, 100 * AngleSurfaceView.rScaleInch * Settings.KEYBOARD_SIZE);
		mTipHeight = mCurrentType == KeyboardType.text ? mKeyHeight * 0.6f : 0;
		float h = mTipHeight + mKeyHeight * rows.length;
		setBounds(0, sh - h, sw, h);

		float ky = y + mTipHeight;
		for (Key[] row : rows) {
			float kx = (sw - rowWeight(row) * unit) / 2f;
			for (Key k : row) {
				k.x = kx;
				k.y = ky;
				k.w = weight(k.code) * unit;
				k.h = mKeyHeight;
				if (k.label != null)
					k.label.mScale = mKeyHeight * 0.5f / Game.mainFont.mHeight;
				kx += k.w;
			}
			ky += mKeyHeight;
		}

		int visible = getVisibleHeight();
		if (visible != mLastHeight) {
			mLastHeight = visible;
			_parent.keyboardSizeChanged(visible);
		}
	}

	public void setEnabledButton(char c, boolean enabled) {
		for (Key k : mKeys)
			if (k.code == c)
				k.enabled = enabled;
		doDraw = true;
	}

	public void setCharsSelected(char[] chars) {
		mSelected = chars == null ? null : chars.clone();
		doDraw = true;
	}

	public void setTooltipText(String text) {
		mTooltipText = text;
		doDraw = true;
	}

	public void setFlags(int flags) {
		mFlags = flags;
		doDraw = true;
	}

	public void setColors(ArrayList<ElementColor> colors) {
		mColors = colors;
	}

	@Override
	public void redraw() {
		// Called after the hint count changed.
		mHintsCount = Game.getHintsCount();
		super.redraw();
	}

	@Override
	public boolean keyPressed(KeyEvent event) {
		PageObject obj = mObject;
		if (obj == null || !obj.focused || obj.disposed || event.isSystem())
			return false;
		// A hardware key does what the on-screen key with its character does; one the keyboard lacks is left to Android.
		int c = event.getUnicodeChar();
		char[] ru = Game.isRu() ? obj.keyCodeCorrect(event.getKeyCode(), null) : null;
		int code = event.getKeyCode() == KeyEvent.KEYCODE_DEL ? 1 : event.getKeyCode() == KeyEvent.KEYCODE_SPACE ? 2
				: ru != null ? ru[0] : c > ' ' ? Character.toUpperCase(c) : 0;
		for (Key k : mKeys)
			if (k.code == code) {
				if (event.getAction() == KeyEvent.ACTION_DOWN)
					press(k);
				return true;
			}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		if (!isVisible())
			return false;
		Key k = keyAt(e.getX() + rx(), e.getY() + ry());
		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mPressed = k;
			break;
		case MotionEvent.ACTION_UP:
			if (k != null && k == mPressed)
				press(k);
			mPressed = null;
			break;
		case MotionEvent.ACTION_CANCEL:
			mPressed = null;
			break;
		}
		doDraw = true;
		return true;
	}

	private void press(Key k) {
		if (!k.enabled)
			return;
		if (k.code == 6) {
			// pen / pencil: digits go with META_SHIFT_ON while DIGIT_ENTER_MODE is set
			mFlags ^= PageObject.DIGIT_ENTER_MODE;
			return;
		}
		int meta = (mFlags & PageObject.DIGIT_ENTER_MODE) != 0 ? KeyEvent.META_SHIFT_ON : 0;
		_parent.keyEnter(meta, k.code);
	}

	private Key keyAt(float px, float py) {
		for (Key k : mKeys)
			if (isShown(k) && px >= k.x && px < k.x + k.w && py >= k.y && py < k.y + k.h)
				return k;
		return null;
	}

	/**
	 * Hint and reset keys show only when the object has them.
	 */
	private boolean isShown(Key k) {
		PageObject obj = mObject;
		if (k.code == 7)
			return obj != null && obj.hasHelp() && !Game.isOnlineMode();
		if (k.code == 8)
			return obj != null && obj.hasReset();
		return true;
	}

	private boolean isSelected(Key k) {
		if (k.code == 6)
			return (mFlags & PageObject.DIGIT_ENTER_MODE) != 0;
		char[] sel = mSelected;
		if (sel != null)
			for (char c : sel)
				if (c == k.code)
					return true;
		return false;
	}

	private Key[][] buildRows(KeyboardType type) {
		ArrayList<int[]> rows = new ArrayList<int[]>();
		ArrayList<ElementColor> colors = mColors;
		switch (type) {
		case text:
			if (Game.isRu()) {
				rows.add(codes("ЙЦУКЕНГШЩЗХЪ"));
				rows.add(codes("ФЫВАПРОЛДЖЭЁ"));
				rows.add(codes("ЯЧСМИТЬБЮ\u0001"));
			} else {
				rows.add(codes("QWERTYUIOP"));
				rows.add(codes(Game.lang_es ? "ASDFGHJKLÑ" : "ASDFGHJKL"));
				rows.add(codes("ZXCVBNM\u0001"));
			}
			rows.add(new int[] { 7, 8, 2 });
			break;
		case numbers:
			rows.add(codes("1234567890"));
			rows.add(codes("?+-*/.\u0001"));
			break;
		case sudoku:
			rows.add(codes("123456789"));
			rows.add(new int[] { 6, 5, 1, 3, 4, 7, 8 });
			break;
		case japan:
			if (colors != null && colors.size() > 1) {
				// colour 0 is the empty cell; colour i is key 5000 + i
				int n = Math.min(colors.size(), 20) - 1;
				for (int i = 0; i < n; i += 10) {
					int[] row = new int[Math.min(10, n - i)];
					for (int j = 0; j < row.length; j++)
						row[j] = 5001 + i + j;
					rows.add(row);
				}
				rows.add(new int[] { 10, 11, 12, 3, 4, 7, 8 });
			} else
				rows.add(new int[] { 9, 10, 11, 12, 3, 4, 7, 8 });
			break;
		case fillapix:
			rows.add(new int[] { 9, 10, 11, 12, 3, 4, 7, 8 });
			break;
		case briges:
			rows.add(new int[] { 3, 4, 7, 8 });
			break;
		case battleship:
			rows.add(new int[] { 13, 14, 15, 16, 3, 4, 7, 8 });
			break;
		}
		Key[][] res = new Key[rows.size()][];
		for (int r = 0; r < res.length; r++) {
			int[] row = rows.get(r);
			res[r] = new Key[row.length];
			for (int i = 0; i < row.length; i++) {
				Key k = new Key(row[i]);
				if (row[i] > 5000)
					k.color = colors.get(row[i] - 5000);
				else {
					k.label = new AngleString(Game.mainFont, label(row[i]), 0, 0, 1);
					k.label.color(0.2f, 0.2f, 0.2f, 1f);
				}
				res[r][i] = k;
			}
		}
		return res;
	}

	private static int[] codes(String s) {
		int[] res = new int[s.length()];
		for (int i = 0; i < res.length; i++)
			res[i] = s.charAt(i);
		return res;
	}

	private static float weight(int code) {
		return code == 2 ? 4 : 1;
	}

	private static float rowWeight(Key[] row) {
		float w = 0;
		for (Key k : row)
			w += weight(k.code);
		return w;
	}

	private String label(int code) {
		switch (code) {
		case 1: return "\u2190";
		case 2: return "\u2423";
		case 3: return "\u21B6";
		case 4: return "\u21B7";
		case 5: return "\u00B1";
		case 6: return "\u270E";
		case 7: return "\u2605" + mHintsCount;
		case 8: return "\u21BA";
		case 9: return "\u25A0";
		case 10: return "X";
		case 11: return "\u25A1";
		case 12:
		case 16: return "\u2328";
		case 13: return "\u25CF";
		case 14: return "~";
		case 15: return "\u25CB";
		}
		return String.valueOf((char) code);
	}

	@Override
	public void draw(GL10 gl) {
		doDraw = false;
		if (!isVisible())
			return;
		Key[] keys = mKeys;
		G.bindTexture(Game.mGameTexture, gl, GL10.GL_LINEAR);
		gl.glColor4f(0.8f, 0.8f, 0.8f, 1f);
		G.draw(gl, _paint, rx(), ry(), getWidth(), getHeight());
		float m = mKeyHeight * 0.04f;
		for (Key k : keys) {
			if (!isShown(k))
				continue;
			if (k == mPressed)
				gl.glColor4f(0.75f, 0.75f, 0.75f, 1f);
			else if (isSelected(k))
				gl.glColor4f(0.7f, 0.9f, 0.7f, 1f);
			else
				gl.glColor4f(0.98f, 0.98f, 0.98f, 1f);
			G.draw(gl, _paint, k.x + m, k.y + m, k.w - 2 * m, k.h - 2 * m);
			if (k.color != null) {
				gl.glColor4f(k.color.fr, k.color.fg, k.color.fb, 1f);
				G.draw(gl, _paint, k.x + 4 * m, k.y + 4 * m, k.w - 8 * m, k.h - 8 * m);
			}
		}

		if (Game.mainFont.mTexture.mHWTextureID < 0)
			Game.mainFont.mTexture.linkToGL(gl);
		for (Key k : keys) {
			if (k.label == null || !isShown(k))
				continue;
			if (k.code == 7)
				k.label.set(label(7));
			k.label.mAlpha = k.enabled ? 1f : 0.3f;
			k.label.mPosition.set(k.x + k.w / 2f, k.y + k.h / 2f - k.label.getHeight() / 2f);
			k.label.draw(gl);
		}

		String tip = mTooltipText;
		if (tip != null && mTipHeight > 0) {
			mTooltip.set(tip);
			mTooltip.mScale = mTipHeight * 0.6f / Game.mainFont.mHeight;
			if (mTooltip.getWidth() > getWidth() * 0.96f)
				mTooltip.mScale *= getWidth() * 0.96f / mTooltip.getWidth();
			mTooltip.mPosition.set(rx() + getWidth() / 2f, ry() + mTipHeight / 2f - mTooltip.getHeight() / 2f);
			mTooltip.draw(gl);
		}
		super.draw(gl);
	}
}
