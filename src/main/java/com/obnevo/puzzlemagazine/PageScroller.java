/*
 * Draws and drives a page scrollbar that slides up from the bottom screen edge, with a draggable
 * cursor, a popup page-number mark and a lock toggle. setPage and relayout compute one evenly
 * spaced cursor stop per page from the screen size; dragging snaps the cursor to the nearest stop,
 * and lifting the finger passes that index to the parent screen. step animates the vertical slide
 * started by moveTo, show or hide, and fades the mark through _showUp, while draw renders the
 * current state and clears doDraw. relayout must have run with a non-zero count before show makes
 * it visible.
 */
package com.obnevo.puzzlemagazine;

import android.view.MotionEvent;

import com.angle.AngleString;
import com.angle.AngleSurfaceView;
import com.crosswordshop.R;

import javax.microedition.khronos.opengles.GL10;

/**
 * Прокрутка страниц с текущим положением
 */
public class PageScroller extends ScreenObject {
	private final PageScreen _parent;
	private float _mScale;

	/**
	 * Sprite arrays handed to the draw calls; relayout reads only _mark's third and fourth
	 * entries, negating the fourth so _markH comes out positive.
	 */
	private int[] _cursor = { 0, 614, 105, -105 };
	private int[] _line = { 53, 567, 1, -1 };
	private int[] _cursorPressed = { 105, 614, 105, -105 };
	private int[] _paint = { 688, 23, 16, -16 };
	private int[] _mark = { 220, 642, 109, -133 };
	private int[] _lockOpened = { 535, 614, 80, -105 };
	private int[] _lockClosed = { 455, 614, 80, -105 };

	private int _index;
	private int _count;
	private float _minX;
	private float _maxX;
	private float _curX;
	private float _maxCurX;
	private float _minCurX;
	private float _halfCur;
	/**
	 * Left x of the cursor for each page, filled by relayout, and empty until a non-zero count is
	 * laid out.
	 */
	private float[] _pageCoords = new float[] {};
	private float _curW;
	private long _moveStart;
	private boolean _doMove;
	private float _goToY;
	private float _maxY;
	private float _lockX;
	private float _markW;
	private float _markH;
	/**
	 * Popup mark progress from 0 (hidden) to 1 (shown), moved by 0.2 per step, so about five steps
	 * either way.
	 */
	private float _showUp;
	private boolean _pressed;

	AngleString _pagesLabel;

	/**
	 * Создаёт полосу прокрутки страниц
	 * 
	 * @param parent
	 * @param index
	 * @param count
	 */

	public PageScroller(PageScreen parent, int index, int count) {
		_parent = parent;
		_mScale = AngleSurfaceView.rScaleInch;
		_pagesLabel = new AngleString(Game.mainBiggerFont, "", 0, 0, 1);
		_pagesLabel.color(0, 0, 0, 1);
		// Starts hidden; show must be called to slide it in.
		setVisible(false);
		setPage(index, count);
	}

	@Override
	public void draw(GL10 gl) {
		// Clears the redraw request each frame; touch, step and moveTo set it again when something
		// changes.
		doDraw = false;
		if (!isVisible()) {
			return;
		}
		G.bindTexture(Game.mGameTexture, gl, GL10.GL_LINEAR);
		gl.glColor4f(1, 1, 1, 1);
		if (_pressed || _showUp > 0) {

			// Centers the page mark over the cursor and clamps it inside the screen width.
			float px = _curX + _halfCur - _markW / 2f;
			if (px < 0)
				px = 0;
			if (px + _markW > _parent.ScreenWidth)
				px = _parent.ScreenWidth - _markW;

			// As _showUp grows to 1, the mark rises from the bar's top edge to a full _markH above
			// it.
			G.draw(gl, _mark, px, ry() - _markH + _markH
					* (1 - _showUp), _markW, _markH);
			_pagesLabel.set("" + (_index + 1));
			_pagesLabel.mPosition.mX = px + _markW / 2f;
			_pagesLabel.mPosition.mY = ry() - _markH + _pagesLabel.getHeight()
					/ 2f + _markH * (1 - _showUp);
			_pagesLabel.draw(gl);
		}

		G.bindTexture(Game.mGameTexture, gl, GL10.GL_LINEAR);
		gl.glColor4f(0.95f, 0.95f, 0.95f, 1);
		G.draw(gl, _paint, rx(), ry(), getWidth(), getHeight());
		gl.glColor4f(0.6f, 0.6f, 0.6f, 1);
		G.draw(gl, _paint, rx(), ry(), getWidth(), getHeight() / 40f);
		gl.glColor4f(1, 1, 1, 1);
		// The cursor and lock icons are drawn with GL_ONE source blending, and standard alpha
		// blending is restored after each.
		gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
		G.draw(gl, _pressed ? _cursorPressed : _cursor, _curX, ry()
				+ getHeight() / 2f - _halfCur + getHeight() / 20f / 2f, _curW,
				_curW);
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		G.draw(gl, _line, _minX, ry() + getHeight() / 2f, _maxX - _minX,
				getHeight() / 20f);
		// Links the font texture to GL while its hardware id is still negative.
		if (_pagesLabel.mFont.mTexture.mHWTextureID < 0) {
			_pagesLabel.mFont.mTexture.linkToGL(gl);
		}

		gl.glColor4f(0.2f, 0.2f, 0.2f, 1);
		gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
		G.draw(gl, Settings.IS_PAGE_LOCKED ? _lockClosed : _lockOpened,
				_lockX, ry() + getHeight() / 2f - _halfCur + getHeight() / 20f
						/ 2f, _curW, _curW);
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);

		super.draw(gl);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		doDraw = true;
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// Only a press left of the lock area starts a drag, and the popup then animates from
			// zero.
			if (event.getX() < _lockX) {
				_pressed = true;
				_showUp = 0;
			}
		}
		if (event.getAction() == MotionEvent.ACTION_UP) {
			if (_pressed) {
				_pressed = false;
				// The page is committed to the parent only on release, not while dragging.
				_parent.setPageIndex(_index);
			} else {
				if (event.getX() >= _lockX) {
					// The how-to dialog appears only when switching from unlocked to locked.
					if (!Settings.IS_PAGE_LOCKED)
						Game.Instance.showHowToDialog(R.string.how_page_scroll_lock);
					Settings.setLockPage(_parent.Context,
							!Settings.IS_PAGE_LOCKED);
				}
			}
		}
		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			if (_pressed)
				setCoord(event.getX());
		}
		return true;
	}

	@Override
	public void step(float seconds) {
		if (_doMove) {
			float length = System.currentTimeMillis() - _moveStart;
			// On every step, y moves toward _goToY by the milliseconds elapsed since moveTo, so
			// the slide speeds up over time; 30 ms in, one step moves 30 pixels, clamped so it
			// never passes the target.
			if (_goToY - y >= 0) {
				if (y + length > _goToY)
					y = _goToY;
				else
					y = y + length;
			}
			if (_goToY - y < 0) {
				if (y - length < _goToY)
					y = _goToY;
				else
					y = y - length;
			}
			if (y == _goToY) {
				_doMove = false;
				// Reaching the screen bottom, as hide requests, makes the scroller invisible.
				if (y >= _parent.ScreenHeight)
					setVisible(false);
			}
			doDraw = true;
		}
		if (_pressed && _showUp < 1) {
			_showUp += 0.2f;
			doDraw = true;
		} else if (!_pressed && _showUp > 0) {
			_showUp -= 0.2f;
			doDraw = true;
		}

		super.step(seconds);
	}

	@Override
	public void surfaceChanged() {
		if (isVisible()) {
			if (getParent() != null)
				relayout();
		}
		super.surfaceChanged();
	}

	public void relayout() {
		if (_count == 0)
			return;
		// Bar height is 100 scaled units; the bounds start at the screen bottom, off screen, until
		// show slides them up to _maxY.
		_maxY = _parent.ScreenHeight - _mScale * 100;
		float height = _parent.ScreenHeight - _maxY;
		setBounds(0, _parent.ScreenHeight, _parent.ScreenWidth, height);
		_markW = _mark[2] * _mScale;
		_markH = -_mark[3] * _mScale;
		_curW = getHeight() / 1.6f;
		_halfCur = _curW / 2;
		_minX = _halfCur;
		// Leaves 100 scaled units at the right for the lock icon, which starts 40 units past the
		// track end.
		_maxX = _parent.ScreenWidth - _halfCur - _mScale * 100f;
		_minCurX = _minX - _halfCur;
		_maxCurX = _maxX + _halfCur;
		_lockX = _maxX + _mScale * 40f;
		if (_curX <= 0)
			_curX = _minCurX;
		_pageCoords = new float[_count];
		// при одной странице шаг нулевой, иначе координата станет NaN
		float step = _count > 1 ? (_maxX - _minX) / (_count - 1) : 0;
		for (int i = 0; i < _count; i++) {
			// With 5 pages, _minX 20 and _maxX 420, the step is 100 and the stops are 0, 100, 200,
			// 300 and 400; ceil rounds fractional steps up.
			_pageCoords[i] = (float) Math.ceil(i * step) + _minX - _halfCur;
		}
		// An out-of-range index falls back to the first page.
		if (_index < _pageCoords.length) {
		} else {
			_index = 0;
		}
		_curX = _pageCoords[_index];
	}

	public void setPage(int index, int count) {
		_index = index;
		_count = count;
		if (_count == 0)
			return;
		relayout();
	}

	public void setCoord(float px) {
		// Picks the stop nearest the finger minus half the cursor width: px 130 with _halfCur 20
		// gives 110, whose nearest stop is 100, so index 1.
		float cx = px - _halfCur;
		int index = 0;
		float cd = 999999;
		for (int i = 0; i < _count; i++) {
			float d = Math.abs(_pageCoords[i] - cx);
			if (d < cd) {
				cd = d;
				index = i;
			}
		}
		_index = index;
		_curX = _pageCoords[_index];
	}

	public void show() {
		if (_count == 0)
			return;
		// Shows only after relayout has run for the current screen height, which relayout skips
		// when there are zero pages.
		if (_maxY != _parent.ScreenHeight - _mScale * 100)
			return;
		setVisible(true);
		moveTo(_maxY);
	}

	public void hide() {
		moveTo(_parent.ScreenHeight);
	}

	public void moveTo(float toY) {
		_goToY = toY;
		_moveStart = System.currentTimeMillis();
		_doMove = true;
		doDraw = true;
	}
}
