/*
 * Runs a grid path puzzle on a magazine page: the player drags from a numbered cell to draw a run
 * of cells, and a run is kept only if it joins two task cells with the same number and color and
 * is exactly that many cells long. The constructor reads the grid, answer paths and palette, then
 * Load restores saved paths. Touch events build _currenPath through startDrag and dragStep, and
 * endDrag validates it and commits it to _paths. onChange then calls relayout, which rebuilds the
 * cached fills and bars that draw paints in GL, and checkWin. _sync serializes touch updates,
 * relayout, Load and draw. renderTex paints the static canvas texture, which alone shows the
 * solution once the puzzle is done, and GetSaveData and Load share one path string format.
 */
package com.obnevo.puzzlemagazine;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.Log;
import android.view.MotionEvent;

import com.angle.AngleFont;
import com.angle.AngleSurfaceView;
import com.angle.AngleVector;
import com.crosswordshop.R;
import com.obnevo.puzzlemagazine.googleplay.CloudSaver;
import com.obnevo.puzzlemagazine.model.ElementColor;
import com.obnevo.puzzlemagazine.model.FilipinoElement;
import com.obnevo.puzzlemagazine.model.PageObjectElement;
import com.obnevo.puzzlemagazine.util.Triplet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;

import javax.microedition.khronos.opengles.GL10;

public class Filipino extends PageObject {
	/**
	 * Set once this instance has unlocked the long-path achievement, so dragStep requests it at
	 * most once per object; it is not saved.
	 */
	boolean maniac_assigned;
	private final FilipinoElement _settings;
	private final AngleSurfaceView _view;
	private final Context _context;
	private final float _w;
	private final float _h;
	/**
	 * Grid cells indexed [column][row]; the text, layout and drag code dereference cells without
	 * null checks, so every slot must be filled.
	 */
	private final FilipinoItem[][] _matrix;
	private final int _colls;
	private final int _rows;
	/**
	 * Side of one cell in page units; _w and _h are the grid size in the same units, and dividing
	 * a page-unit offset by this gives a cell index.
	 */
	private final float _tileSize = 20;
	/**
	 * Screen pixels per page unit, set by updatePageState; touch coordinates are divided by it to
	 * get page units.
	 */
	private float _scale;
	protected float _dw;
	protected float _dh;
	/**
	 * Screen position of the grid's top-left corner, the origin for all GL drawing and hit tests.
	 */
	private float _dx;
	private float _dy;
	private boolean _isWin;
	private AngleVector _currPos = new AngleVector();
	private int _startCursorX, _startCursorY;
	private AngleVector mClickPosition = new AngleVector();
	private boolean _drag = false;
	private Point _firstPos = new Point();
	/**
	 * Path being dragged, or null; its first cell is a task cell because startDrag creates it only
	 * there.
	 */
	public Stack<PathItem> _currenPath;
	/**
	 * Committed paths; endDrag drops any path that overlaps a newly accepted one, so a cell
	 * belongs to at most one of them.
	 */
	List<Stack<PathItem>> _paths = Collections.synchronizedList(new ArrayList<Stack<PathItem>>());
	private Object _sync = new Object();
	/**
	 * Cell and time of the last tap; a second tap on the same cell within 500 ms deletes the path
	 * through it.
	 */
	private Point _lastTile = new Point(-1, -1);
	private long _lastTileTime = -1;
	PointF finger = new PointF();
	/**
	 * Expected solution paths, each sorted by the constructor's x-then-y comparator so checkWin
	 * can compare them element by element.
	 */
	final private ArrayList<ArrayList<Point>> _answers;
	/**
	 * Palette for cells whose color field is non-zero; color values are 1-based indices into it.
	 */
	final private ElementColor[] _path_colors;
	/**
	 * Same palette with HSV value capped at 0.7, used only for the digits drawn by renderText.
	 */
	private ElementColor[] _path_tuned_colors;
	/**
	 * Scratch texture coordinates filled by charTextureInt for each glyph drawNum draws.
	 */
	protected int[] mTextureIV = new int[4];
	/**
	 * _capture turns on once a drag is recognized in this gesture; _checkDist stays on from
	 * ACTION_DOWN until that check succeeds.
	 */
	private boolean _capture;
	private boolean _checkDist;
	/**
	 * Scale at ACTION_DOWN; a release counts as a tap only if the scale is unchanged, which rules
	 * out pinch zooms.
	 */
	private float _mscale;
	private final SelectionCounter _selectionCounter;
	/**
	 * Cell the last dragStep processed, so repeated move events over one cell do no work.
	 */
	private Point _lastCursor = new Point(-1, -1);
	/**
	 * Cached fill rectangles in cell units, rebuilt by relayout and drawn by draw.
	 */
	private ArrayList<DrawRect> _rects = new ArrayList<>();
	private ArrayList<DrawRectF> _lines = new ArrayList<>();

	public Filipino(AngleSurfaceView view, Context context, PageScreen parent, PageObjectElement settings) {
		super(parent, settings, false);
		_settings = (FilipinoElement) settings;
		_view = view;
		_context = context;

		// The reader returns the grid, the answer paths and the color palette together in one
		// triplet.
		Triplet t = FormatReader.readFilipino(_parent.Magazine.id, settings.src);
		_matrix = (FilipinoItem[][]) t.A;
		_answers = ((ArrayList<ArrayList<Point>>) t.B);

		_path_colors = (ElementColor[]) t.C;

		// Bright palette colors are darkened so digits in them stay readable; e.g. a color with
		// HSV value 0.9 becomes value 0.7 with the same hue and saturation.
		if (_path_colors != null) {
			_path_tuned_colors = new ElementColor[_path_colors.length];
			for (int i = 0; i < _path_colors.length; i++) {
				ElementColor c = _path_colors[i];
				float[] hsv = new float[3];
				Color.RGBToHSV(c.r, c.g, c.b, hsv);
				if (hsv[2] > .7f) {

					hsv[2] = 0.7f;
					int color = Color.HSVToColor(hsv);
					int r = (color >> 16) & 0xFF;
					int gg = (color >> 8) & 0xFF;
					int b = (color >> 0) & 0xFF;
					_path_tuned_colors[i] = new ElementColor(r, gg, b);
				} else {
					_path_tuned_colors[i] = c;
				}
			}
		}

		// Orders by x, then y; the factor 1000 keeps x dominant while y differences stay below
		// 1000. checkWin sorts user paths the same way before comparing.
		for (ArrayList<Point> arrayList : _answers) {
			Collections.sort(arrayList, new Comparator<Point>() {
				@Override
				public int compare(Point p0, Point p1) {
					return (p0.x - p1.x) * 1000 + (p0.y - p1.y);
				}
			});
		}

		// Row count comes from the first column, so the grid must be rectangular and non-empty.
		_colls = _matrix.length;
		_rows = _matrix[0].length;
		_w = _tileSize * _colls;
		_h = _tileSize * _rows;
		_selectionCounter = new SelectionCounter(_settings.select_num_color, _settings.select_num_text_color);
		// Load runs last because it needs _matrix, _answers and the dimensions to restore and
		// check saved paths.
		Load();
	}

	@Override
	public void renderTex(Paint paint, android.graphics.Canvas canvas, float x, float y, float w, float h, float s1, float s2, float s3) {
		// Fits the grid uniformly into the target box; e.g. a 10x10 grid (200x200 page units) in a
		// 300x400 box gives s = 1.5 and 30-pixel tiles.
		float s = Math.min(h / _h, w / _w);
		float tileSize = _tileSize * s;

		renderCells(paint, canvas, x, y, tileSize, s);
		renderText(paint, canvas, x, y, tileSize, s);
	}

	private void renderCells(Paint paint, android.graphics.Canvas canvas, float x, float y, float tileSize, float s) {
		Paint fillPaint = new Paint();
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setColor(_settings.cell_color.getColor());
		// Fills and borders are drawn in separate passes so no cell's fill covers a neighbor's
		// border.
		for (int i = 0; i < _rows; i++) {
			float cy = i * tileSize + y;
			for (int j = 0; j < _colls; j++) {
				float cx = j * tileSize + x;
				canvas.drawRect(new RectF(cx, cy, cx + tileSize, cy + tileSize), fillPaint);
			}
		}

		Paint border = new Paint();
		border.setColor(_settings.cell_border_color.getColor());
		// Stroke widths scale with the texture, rounded down but never below one pixel.
		float bw = (float) Math.floor(_settings.cell_border_width * s);
		border.setStrokeWidth(bw < 1 ? 1 : bw);
		border.setStyle(Paint.Style.STROKE);

		for (int i = 0; i < _rows; i++) {
			float cy = i * tileSize + y;
			for (int j = 0; j < _colls; j++) {
				float cx = j * tileSize + x;
				canvas.drawRect(new RectF(cx, cy, cx + tileSize, cy + tileSize), border);
			}
		}

		Paint outer = new Paint();
		outer.setColor(_settings.outer_border_color.getColor());
		float ow = (float) Math.floor(_settings.outer_border_width * s);
		outer.setStrokeWidth(ow < 1 ? 1 : ow);
		outer.setStyle(Paint.Style.STROKE);

		canvas.drawLine(x, y, x + _w * s, y, outer);
		canvas.drawLine(x, y + _h * s, x + _w * s, y + _h * s, outer);
		canvas.drawLine(x, y, x, y + _h * s, outer);
		canvas.drawLine(x + _w * s, y, x + _w * s, y + _h * s, outer);

		// After a win the texture shows the solution: with answers, each answer path is filled in
		// the highest palette color among its cells (mark color if none); without answers, the
		// committed paths are filled in mark color.
		if (isDone()) {
			Paint p1 = new Paint();
			p1.setStyle(Paint.Style.FILL);
			p1.setColor(_settings.mark_color.getColor());
			if (isDone() && _answers.size() != 0) {
				for (ArrayList<Point> ans : _answers) {
					// maxc is the largest color index among the answer's cells, 0 if none has a
					// color.
					int maxc = 0;
					for (Point p : ans) {
						FilipinoItem m = _matrix[p.x][p.y];

						if (m != null && m.color > 0) {
							maxc = Math.max(maxc, m.color);
						}
					}

					for (Point p : ans) {
						float _y = p.y * tileSize + y;
						float _x = p.x * tileSize + x;

						if (maxc > 0) {
							p1.setColor(_path_colors[maxc - 1].getColor());
						} else {
							p1.setColor(_settings.mark_color.getColor());
						}

						canvas.drawRect(new RectF(_x, _y, _x + tileSize, _y + tileSize), p1);
					}
				}
			} else {
				for (Stack<PathItem> path : _paths) {
					for (PathItem point : path) {
						float _y = point.y * tileSize + y;
						float _x = point.x * tileSize + x;
						canvas.drawRect(new RectF(_x, _y, _x + tileSize, _y + tileSize), p1);
					}

				}
			}
		}
	}

	private void renderText(Paint paint, android.graphics.Canvas canvas, float x, float y, float tileSize, float s) {
		paint.setLinearText(true);
		paint.setStyle(Paint.Style.FILL);
		paint.setAntiAlias(true);
		paint.setTextAlign(Paint.Align.LEFT);
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		paint.setFakeBoldText(false);

		Paint p = new Paint();
		p.setColor(_settings.mark_color.getColor());
		float bpw = (float) Math.floor(2 * s);
		p.setStrokeWidth(bpw < 1 ? 1 : bpw);
		p.setStyle(Paint.Style.STROKE);

		// Digits are drawn only while unsolved or when there is no answer data; a solved puzzle
		// with answers shows colored fills instead.
		if (!isDone() || _answers.size() == 0) {
			for (int i = 0; i < _rows; i++) {
				float cy = i * tileSize + y;
				for (int j = 0; j < _colls; j++) {
					FilipinoItem m = _matrix[j][i];
					float cx = j * tileSize + x;

					if (m.isTask && m.value != 0) {
						if (m.color > 0 && _path_tuned_colors != null) {
							paint.setColor(_path_tuned_colors[m.color - 1].getColor());
						} else {
							paint.setColor(_settings.text_color.getColor());
						}

						// Text height is tileSize/1.3 and the digit is centered horizontally in
						// its cell; tinted cells use the darkened palette.
						paint.setTextSize((int) (tileSize / 1.3f));
						float th = paint.getTextSize();
						float sst2 = (tileSize / 2) - paint.measureText("" + m.value) / 2f;
						canvas.drawText("" + m.value, cx + sst2, cy - ((tileSize / 2) - th / 1.5f - th), paint);
					}
				}
			}
		}
	}

	@Override
	public RectF realBounds(float _x, float _y, float _w, float _h, float scale, float fontScale, float contrastScale) {
		// Same uniform fit as renderTex; the returned width and height are the fitted size divided
		// by scale.
		float s = Math.min(_h / this._h, _w / this._w);
		return new android.graphics.RectF(_x, _y, _x + s * this._w / scale, _y + s * this._h / scale);
	}

	@Override
	public void draw(GL10 gl) {
		// Once solved nothing is drawn in GL; the texture painted by renderTex shows the result.
		if (isDone()) {
			return;
		}

		synchronized (_sync) {
			AngleFont font = Game.mainDigitFont;
			G.bindTexture(font.mTexture, gl, GL10.GL_LINEAR);
			// Cached fills and bars blend with a source factor of one.
			gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
			float ts = _tileSize * _scale;

			// One texture region, computed from the font texture size, is specified for the solid
			// fills below.
			int as[] = new int[] { font.mTexture.mWidth - 6, font.mTexture.mHeight - 2, 4, -4 };
			G.specTexture(as, gl);

			// Rectangles and bars are stored in cell units; multiplying by ts and adding the grid
			// origin gives screen pixels.
			for (DrawRect lr : _rects) {
				gl.glColor4f(lr.color.fr, lr.color.fg, lr.color.fb, lr.color.fa);
				G.draw(gl, lr.x * ts + _dx, lr.y * ts + _dy, lr.w * ts, lr.h * ts);
			}

			for (DrawRectF lr : _lines) {
				gl.glColor4f(lr.color.fr, lr.color.fg, lr.color.fb, lr.color.fa);
				// Bars keep at least one pixel of width and height so they stay visible when
				// zoomed out.
				float w = lr.w * ts < 1 ? 1 : lr.w * ts;
				float h = lr.h * ts < 1 ? 1 : lr.h * ts;
				G.draw(gl, lr.x * ts + _dx, lr.y * ts + _dy, w, h);
			}

			for (Stack<PathItem> path : _paths) {

				// Single-cell paths have no bars in _lines, so they get two short contrast bars at
				// the left and right edges of the cell, each 0.2 of a tile wide.
				if (path.size() == 1) {
					ElementColor c = getPathColor(path);
					c = c.getContrast();
					gl.glColor4f(c.fr, c.fg, c.fb, c.fa);
					float pt = _scale * 1;
					if (pt < 1) {
						pt = 1;
					}

					float bw = (float) Math.ceil(2 * _scale < 1 ? 1 : 2 * _scale);
					G.draw(gl, path.get(0).x * ts + _dx, path.get(0).y * ts + _dy + ts / 2 - pt, 0.2f * ts, bw);
					G.draw(gl, path.get(0).x * ts + _dx + 0.8f * ts, path.get(0).y * ts + _dy + ts / 2 - pt,
							0.2f * ts, bw);
				}
			}

			// Numbers are redrawn on top of both ends of every committed path.
			for (Stack<PathItem> path : _paths) {
				PathItem first = path.get(0);
				PathItem last = path.peek();

				drawNum(gl, ts, font, first);
				drawNum(gl, ts, font, last);
			}

			if (_currenPath != null && _currenPath.size() > 0) {
				ElementColor color = getPathColor(_currenPath);

				// The fill region is set again after the glyph draws, and blending switches to
				// source alpha so the 0.8 factor in drawPath makes the live path translucent.
				G.specTexture(as, gl);
				gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);

				drawPath(gl, _currenPath, ts, color, 0.8f);
				gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
				drawNum(gl, ts, font, _currenPath.get(0));
			}
			// The counter shows the live path's length at the last touch position.
			if (_selectionCounter != null && _currenPath != null) {
				_selectionCounter.draw(gl, _currPos, _currenPath.size());
			}
			// Blending is left in source-alpha mode for whatever draws next.
			gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		}
		super.draw(gl);
	}

	private void drawNum(GL10 gl, float ts, AngleFont font, Point p) {
		if (p.x < 0 || p.x >= _w || p.y < 0 || p.y >= _h) {
			return;
		}

		int value = _matrix[p.x][p.y].value;
		ElementColor color = getItemColor(p);
		color = color.getContrast();
		gl.glColor4f(color.fr, color.fg, color.fb, color.fa);

		// A one-digit value is drawn as the font glyph value+48 (ASCII), centered, and zero is not
		// drawn. Glyph height is 0.56 of a tile; e.g. with _scale 2 a tile is 40 px and a glyph
		// 22.4 px.
		if (value < 10) {
			char v = (char) (value + 48);

			if (v == '0') {
				return;
			}

			float tw = font.charWidth(v) * _tileSize / font.mHeight * _scale * 0.8f * 0.7f;
			float tx = p.x * ts + _dx + ts / 2f - tw / 2f;
			float ty = p.y * ts + _dy + 3.1f * _scale / 0.7f;
			font.charTextureInt(v, mTextureIV);
			G.draw(gl, mTextureIV, tx, ty, tw, ts * 0.8f * 0.7f);
		} else if (value >= 10) {
			char v1 = (char) (value / 10 + 48);
			char v2 = (char) (value % 10 + 48);

			if (v1 != 0) {
				float tw = font.charWidth(v1) * _tileSize / font.mHeight * _scale * 0.8f * 0.7f;
				float tx = p.x * ts + _dx + ts / 2f - tw / 2f - tw;
				tx += 0.3f * _scale;
				float ty = p.y * ts + _dy + 3.1f * _scale / 0.7f;
				font.charTextureInt(v1, mTextureIV);
				G.draw(gl, mTextureIV, tx, ty, tw, ts * 0.8f * 0.7f);
			}

			if (v2 != 0) {
				float tw = font.charWidth(v2) * _tileSize / font.mHeight * _scale * 0.8f * 0.7f;
				float tx = p.x * ts + _dx + ts / 2f - tw / 2f + tw / 1.8f;
				float ty = p.y * ts + _dy + 3.1f * _scale / 0.7f;
				font.charTextureInt(v2, mTextureIV);
				G.draw(gl, mTextureIV, tx, ty, tw, ts * 0.8f * 0.7f);
			}
		}
	}

	/**
	 * Fills each cell in the path color with its alpha times al, then draws both direction bars in
	 * the contrast color; end cells and cells lacking a direction get short edge stubs instead of
	 * full bars.
	 */
	private void drawPath(GL10 gl, Stack<PathItem> _currenPath, float ts, ElementColor color, float al) {
		ElementColor contrast = color.getContrast();

		for (int i = 0; i < _currenPath.size(); i++) {
			PathItem p = _currenPath.get(i);
			float x = p.x * ts + _dx;
			float y = p.y * ts + _dy;

			gl.glColor4f(color.fr, color.fg, color.fb, color.fa * al);
			G.draw(gl, x, y, ts, ts);

			gl.glColor4f(contrast.fr, contrast.fg, contrast.fb, contrast.fa);

			boolean isPoint = p.dir1 == 0 || p.dir2 == 0 || i == 0 || i == _currenPath.size() - 1;
			drawDir(gl, ts, x, y, p.dir1, isPoint);
			drawDir(gl, ts, x, y, p.dir2, isPoint);
		}
	}

	/**
	 * A path takes the color of its first cell, which is a task cell; uncolored cells fall back to
	 * the mark color.
	 */
	private ElementColor getPathColor(Stack<PathItem> _currentPath) {
		return getItemColor(_currentPath.get(0));
	}

	private ElementColor getItemColor(Point p) {
		ElementColor color = _settings.mark_color;

		if (_matrix[p.x][p.y].color != 0 && _path_colors != null) {
			color = _path_colors[_matrix[p.x][p.y].color - 1];
		}
		return color;
	}

	/**
	 * Direction codes, as set by SetDirs, name the cell side the path crosses: 1 top, 2 right, 3
	 * bottom, 4 left, 0 none.
	 */
	private void drawDir(GL10 gl, float ts, float x, float y, int dir, boolean isPoint) {
		float w, h;

		if (dir == 0) {
			return;
		}

		// Thickness is a tenth of a tile rounded up to at least one pixel; a full bar runs from
		// the edge to half a thickness past the center so bars from two sides meet. E.g. ts 40
		// gives thickness 4 and length 22; a stub is 4 px long.
		float _w = 0.1f * ts;
		float thick = _w < 1 ? 1 : _w;
		thick = (float) Math.ceil(thick);
		float c = thick / 2;
		float ts2 = ts / 2;
		float len = isPoint ? 0.1f * ts : ts2 + c;

		if (dir == 1) {
			w = thick;
			h = len;
			x = x + ts2 - c;
		} else if (dir == 2) {
			w = len;
			h = thick;
			y = y + ts2 - c;
			x = x + (isPoint ? ts * 0.9f : ts2 - c);
		} else if (dir == 3) {
			w = thick;
			h = len;
			y = y + (isPoint ? ts * 0.9f : ts2 - c);
			x = x + ts2 - c;
		} else if (dir == 4) {
			w = len;
			h = thick;
			y = y + ts2 - c;
		} else {
			x = 0;
			y = 0;
			w = 0;
			h = 0;
		}
		G.draw(gl, x, y, w, h);
	}

	@Override
	public boolean onTouchEvent(MotionEvent me) {

		// Solved puzzles and multi-touch gestures are not handled here.
		if (isDone()) {
			return false;
		}

		if (me.getPointerCount() != 1) {
			return false;
		}
		synchronized (_sync) {
			switch (me.getAction()) {
			case MotionEvent.ACTION_DOWN:
				_mscale = _scale;
				mClickPosition.mX = me.getX();
				mClickPosition.mY = me.getY();

				// Touch position converted to page units relative to the grid; dividing by
				// _tileSize later gives the cell.
				int _i = (int) ((me.getX() - _dx) / _scale);
				int _j = (int) ((me.getY() - _dy) / _scale);

				_capture = false;

				// Presses on or outside the grid border are not handled.
				if (_i <= 0 || _i >= _w || _j <= 0 || _j >= _h) {
					return false;
				}

				finger.set(_i, _j);
				ensureCursorVisible();
				_checkDist = true;

				_parent.focus(this);
				_currPos.mX = me.getX();
				_currPos.mY = me.getY();

				// Cell under the press, compared on release to detect a tap.
				_startCursorX = cursorX((int) ((_i) / _tileSize));
				_startCursorY = cursorY((int) ((_j) / _tileSize));
				// the pointer has not moved yet, so the drag check yields nothing
				return false;
			case MotionEvent.ACTION_UP:
				_currPos.mX = me.getX();
				_currPos.mY = me.getY();
				int offsetX = (int) ((me.getX() - _dx) / _scale);
				int offsetY = (int) ((me.getY() - _dy) / _scale);

				if (offsetX <= 0 || offsetX >= _w || offsetY <= 0 || offsetY >= _h) {
					// A release counts as a tap when the scale has not changed since the press and
					// the finger moved under 20 pixels; a tap outside the grid drops focus, one
					// inside scrolls the cell into view.
					if (_mscale == _scale && mClickPosition.distance(me.getX(), me.getY()) < 20.0f) {
						focused = false;
					}
				} else {
					if (_mscale == _scale && mClickPosition.distance(me.getX(), me.getY()) < 20.0f) {
						finger.set(offsetX, offsetY);
						ensureCursorVisible();
						_parent.focus(this);
					}
				}

				int cx = cursorX((int) ((offsetX) / _tileSize));
				int cy = cursorY((int) ((offsetY) / _tileSize));
				// A second tap on the same cell within 500 ms deletes the first committed path
				// containing that cell; the loops break right after the removal so iteration does
				// not continue over the changed list.
				if (_lastTile.equals(cx, cy) && _lastTileTime != -1 && System.currentTimeMillis() - _lastTileTime < 500) {
					boolean done = false;
					for (Stack<PathItem> point : _paths) {
						for (PathItem point2 : point) {
							if (point2.equals(cx, cy)) {
								_paths.remove(point);
								done = true;
								onChange();
								break;
							}
						}
						if (done) {
							break;
						}
					}
					_lastTile.set(-1, -1);
					_lastTileTime = -1;
				} else if (cx == _startCursorX && cy == _startCursorY) {
					_lastTile.set(_startCursorX, _startCursorY);
					_lastTileTime = System.currentTimeMillis();
					startDrag();
				} else {
					_lastTile.set(-1, -1);
					_lastTileTime = -1;
				}
				// Any open drag is validated and committed or discarded on release.
				if (_drag) {
					endDrag();
					_parent.redraw();
					return true;
				} else {
					break;
				}
			case MotionEvent.ACTION_MOVE:
				// A drag is recognized only when a move arrives while the finger is still within
				// the threshold of the press point on both axes; e.g. a 1080-pixel short side and
				// a 5-inch diagonal give 54 pixels. Otherwise the event returns false without
				// capture.
				if (_checkDist) {
					float Dx = Math.abs(_currPos.mX - me.getX());
					float Dy = Math.abs(_currPos.mY - me.getY());

					if (Dx == 0 && Dy == 0) {
						return false;
					}
					double MinSize = Math.min(AngleSurfaceView.roWidth, AngleSurfaceView.roHeight);
					double diagonalInches = ((double) Game.diagonalInches);
					float threshold = (float) (MinSize / diagonalInches / 4.0);
					if (Dx < threshold && Dy < threshold) {
						_capture = true;
						_checkDist = false;
						startDrag();
					}
				}
				if (!_capture) {
					return false;
				}

				_currPos.mX = me.getX();
				_currPos.mY = me.getY();
				// The move position maps to a clamped cell, so dragging past the grid edge follows
				// the border cells.
				int xx = (int) ((_currPos.mX - _dx) / _scale);
				int yy = (int) ((_currPos.mY - _dy) / _scale);
				int cursorX = cursorX((int) ((xx) / _tileSize));
				int cursorY = cursorY((int) ((yy) / _tileSize));
				if (_drag) {
					finger.set(xx, yy);
					ensureCursorVisible();
					dragStep(cursorX, cursorY, false);
				}

				// Returning _drag consumes the event only while a path is being built.
				if (_capture) {
					return _drag;
				} else {
					break;
				}
			}
		}

		_parent.redraw();
		return false;
	}

	private void endDrag() {
		// A drag with no path just clears the live path.
		if (!_drag || _currenPath == null || _currenPath.size() == 0) {
			_currenPath = null;
			return;
		}

		_drag = false;

		Point first = _currenPath.get(0);
		Point last = _currenPath.peek();

		FilipinoItem mf = _matrix[first.x][first.y];
		FilipinoItem ml = _matrix[last.x][last.y];

		// Interior cells may not be task cells; only the two ends may hold numbers.
		for (PathItem point : _currenPath) {
			if (_matrix[point.x][point.y].isTask && point != first && point != last) {
				_currenPath = null;
				return;
			}
		}

		// Kept only if both ends are task cells with equal number and color and the length equals
		// that number; a one-cell path only for number 1. E.g. two cells marked 3 joined through
		// one blank pass; joined through three blanks (length 5) they fail.
		if (!mf.isTask || !ml.isTask || mf.value != ml.value || mf.color != ml.color || _currenPath.size() != mf.value || (mf == ml && mf.value != 1)) {
			_currenPath = null;
			return;
		}

		// Committed paths sharing any cell with the new one are removed, so the newest path wins
		// overlaps; a path listed twice is simply removed once.
		ArrayList<Stack<PathItem>> toRemove = new ArrayList<Stack<PathItem>>();
		for (PathItem point1 : _currenPath) {
			for (Stack<PathItem> path : _paths) {
				for (PathItem point2 : path) {
					if (point1.equals(point2)) {
						toRemove.add(path);
						break;
					}
				}
			}
		}

		for (Stack<PathItem> stack : toRemove) {
			_paths.remove(stack);
		}

		_paths.add(_currenPath);
		_currenPath = null;

		onChange();
	}

	private void dragStep(int cursorX, int cursorY, boolean _bump) {
		// Nothing happens unless a drag is active with a started path.
		if (!_drag || _currenPath == null || _currenPath.size() == 0) {
			return;
		}

		// The _bump flag forces a second pass after cells were added even though the cursor cell
		// is unchanged.
		if (!_bump && _lastCursor.equals(cursorX, cursorY)) {
			return;
		}

		_lastCursor.set(cursorX, cursorY);

		boolean cross = false;
		// cut the path back where it crosses itself or meets the cursor
		int S = _currenPath.size();
		int i = 0;
		int j = 0;
		// Backing onto an earlier cell cuts the path there, since the cursor match pops every
		// later cell; e.g. path A,B,C,D with the cursor back on B leaves A,B.
		for (i = 0; i < S; i++) {
			for (j = 0; j < S; j++) {
				if ((i != j && _currenPath.get(i).equals(_currenPath.get(j))) || _currenPath.get(i).equals(cursorX, cursorY)) {
					for (j = S - 1; j > i; j--) {
						_currenPath.pop();
					}
					cross = true;
					break;
				}
			}
			if (cross) {
				break;
			}
		}

		// The path then extends from its last cell horizontally to the cursor column, then
		// vertically to the cursor row, so a jump fills in an L-shaped run. E.g. last cell (1,0)
		// and cursor (3,2) push (2,0),(3,0),(3,1),(3,2).
		PathItem lastDrag = _currenPath.peek();

		boolean bump = false;
		// build X-path
		if (lastDrag.x <= cursorX) {
			for (i = (Math.min(lastDrag.x, cursorX)); i <= Math.max(lastDrag.x, cursorX); i++) {
				if (!lastDrag.equals(i, lastDrag.y)) {
					lastDrag = new PathItem(i, lastDrag.y);
					_currenPath.push(lastDrag);
					bump = true;
				}
			}
		} else {
			for (i = (Math.max(lastDrag.x, cursorX)); i >= Math.min(lastDrag.x, cursorX); i--) {
				if (!lastDrag.equals(i, lastDrag.y)) {
					lastDrag = new PathItem(i, lastDrag.y);
					_currenPath.push(lastDrag);
					bump = true;
				}
			}
		}
		lastDrag = _currenPath.peek();
		// build Y-path

		if (lastDrag.y <= cursorY) {
			for (i = (Math.min(lastDrag.y, cursorY)); i <= Math.max(lastDrag.y, cursorY); i++) {
				if (!lastDrag.equals(lastDrag.x, i)) {
					lastDrag = new PathItem(lastDrag.x, i);
					_currenPath.push(lastDrag);
					bump = true;
				}
			}
		} else {
			for (i = (Math.max(lastDrag.y, cursorY)); i >= Math.min(lastDrag.y, cursorY); i--) {
				if (!lastDrag.equals(lastDrag.x, i)) {
					lastDrag = new PathItem(lastDrag.x, i);
					_currenPath.push(lastDrag);
					bump = true;
				}
			}
		}

		// After additions one more pass trims against the new cells; there the last cell already
		// equals the cursor, so nothing is added and the recursion stops.
		if (bump) {
			dragStep(cursorX, cursorY, true);
		}

		// The achievement is requested once a live path exceeds 200 cells.
		if (!maniac_assigned && _currenPath.size() > 200) {
			Game.unlockAchivement(Game.r.getString(R.string.philippines_maniac));
			maniac_assigned = true;
		}

		// Direction codes are recomputed for the whole live path after every change.
		SetDirs();
	}

	private void SetDirs() {
		SetDirs(_currenPath);
	}

	/**
	 * dir1 is the side facing the previous cell and dir2 the side facing the next, in drawDir's
	 * codes; e.g. in (0,0),(1,0),(1,1) the middle cell gets dir1 4 (left) and dir2 3 (bottom). A
	 * one-cell path keeps both at 0.
	 */
	private void SetDirs(Stack<PathItem> path) {
		int size = path.size();
		for (int i = 0; i < size; i++) {
			path.get(i).dir1 = 0;
			path.get(i).dir2 = 0;

			if (i == 0 && size == 1) {
				continue;
			}

			PathItem last, current = path.get(i);

			if (i != 0) {
				last = path.get(i - 1);
				int dx = current.x - last.x;
				int dy = current.y - last.y;
				if (dx > 0) {
					current.dir1 = 4;
				} else if (dx < 0) {
					current.dir1 = 2;
				} else if (dy > 0) {
					current.dir1 = 1;
				} else if (dy < 0) {
					current.dir1 = 3;
				}
			}

			if (i != size - 1) {
				PathItem next = path.get(i + 1);
				int dx = next.x - current.x;
				int dy = next.y - current.y;

				if (dx > 0) {
					current.dir2 = 2;
				} else if (dx < 0) {
					current.dir2 = 4;
				} else if (dy > 0) {
					current.dir2 = 3;
				} else if (dy < 0) {
					current.dir2 = 1;
				}
			}
		}
	}

	/**
	 * Starts a live path at the cell under the last recorded touch, but only on a task cell;
	 * otherwise nothing changes.
	 */
	private void startDrag() {
		int X = (int) ((_currPos.mX - _dx) / _scale);
		int Y = (int) ((_currPos.mY - _dy) / _scale);
		int cursorX = cursorX((int) ((X) / _tileSize));
		int cursorY = cursorY((int) ((Y) / _tileSize));

		if (!_matrix[cursorX][cursorY].isTask) {
			return;
		}

		_firstPos.set(cursorX, cursorY);
		_drag = true;
		_currenPath = new Stack<>();
		_currenPath.push(new PathItem(cursorX, cursorY));
	}

	@Override
	public void step(float delta) {
		super.step(delta);
	}

	@Override
	public void updatePageState(float offx, float offy, float scale) {
		// Settings holds the object's box in page units. The grid is fitted uniformly into it,
		// and _dw/_dh become its on-screen size.
		_dx = offx + Settings.x * scale;
		_dy = offy + Settings.y * scale;
		// E.g. a 10x10 grid (200 page units square) in a 300x200 box at page scale 2 gives _scale
		// = min(400/200, 600/200) = 2.
		_scale = Math.min(Settings.height * scale / _h, Settings.width * scale / _w);
		_dw = _w * _scale;
		_dh = _h * _scale;
	}

	/**
	 * Runs after each change to the committed paths: marks the object changed, rebuilds the draw
	 * caches, then checks for a win; a win reloads the page texture so renderTex's solved view
	 * replaces the GL overlay.
	 */
	public void onChange() {
		changed();

		relayout();
		checkWin();
		if (_isWin) {
			_parent.reloadTexture();
		}
		_parent.redraw();
	}

	private void checkWin() {
		if (isDone()) {
			return;
		}

		// With answer data and the remote config flag on, a win needs exactly as many paths as
		// answers and each answer matched cell for cell by a sorted path.
		if (_answers.size() > 0 && Game.mFirebaseRemoteConfig.getBoolean("philippino_use_answer")) {
			if (_paths.size() != _answers.size()) {
				return;
			}
			ArrayList<Point> list = new ArrayList<>();
			int foundAns = 0;
			for (Stack<PathItem> path : _paths) {
				list.clear();
				for (Point p : path) {
					list.add(p);
				}
				Collections.sort(list, new Comparator<Point>() {
					@Override
					public int compare(Point p0, Point p1) {
						return (p0.x - p1.x) * 1000 + (p0.y - p1.y);
					}
				});

				for (ArrayList<Point> answers : _answers) {
					if (answers.size() != list.size()) {
						continue;
					}
					boolean notEqual = false;
					for (int i = 0; i < answers.size(); i++) {
						if (!list.get(i).equals(answers.get(i))) {
							notEqual = true;
							break;
						}

					}
					if (!notEqual) {
						foundAns += 1;
					}
				}
			}
			// foundAns counts matching path-answer pairs; the win needs one per answer.
			if (foundAns == 0 || foundAns != _answers.size()) {
				return;
			}
		} else {
			// Otherwise every task cell must be an end of a committed path whose length equals its
			// number; blank cells need not be covered.
			for (int i = 0; i < _rows; i++) {
				for (int j = 0; j < _colls; j++) {
					FilipinoItem point = _matrix[j][i];
					if (point.isTask) {
						boolean result = false;
						for (Stack<PathItem> path : _paths) {
							// An empty committed path ends the check without a win.
							if (path.size() == 0) {
								return;
							}
							PathItem first = path.get(0);
							PathItem last = path.peek();

							if ((first.equals(point.x, point.y) || last.equals(point.x, point.y)) && path.size() == point.value) {
								result = true;
								break;
							}
						}
						if (!result) {
							return;
						}
					}
				}
			}
		}
		// Done state, fading and score posting happen only on the first win.
		_isWin = true;

		if (!isDone()) {
			setDone(true);
			setTransparent();
			DBUtil.postScoreResult(_parent.Magazine, this);
		}
	}

	/**
	 * Fades the settings colors for the solved view, keeping mark color at 0.8 and palette fills
	 * at 0.4. The shared color objects change in place, so every later render, including
	 * renderTex, uses the faded values.
	 */
	protected void setTransparent() {
		_settings.cell_color.setA(0.4f);
		_settings.cell_border_color.setA(0.03f);
		_settings.header_cell_color.setA(0.03f);
		_settings.header_border_color.setA(0.03f);
		_settings.outer_border_color.setA(0.03f);
		_settings.inner_border_color.setA(0.03f);
		_settings.delimiter_border_color.setA(0.03f);
		_settings.text_color.setA(0.03f);
		_settings.header_text_color.setA(0.03f);
		_settings.select_color.setA(0.03f);
		_settings.mark_color.setA(0.8f);

		if (_path_colors != null) {
			for (ElementColor elementColor : _path_colors) {
				elementColor.setA(0.4f);
			}
		}
	}

	/**
	 * Clamps a column index into 0.._colls-1, and cursorY does the same for rows; e.g. -1 becomes
	 * 0 and _colls becomes _colls-1.
	 */
	private int cursorX(int cx) {
		if (cx < 0) {
			cx = 0;
		}
		return cx >= _colls ? _colls - 1 : cx;
	}

	private int cursorY(int cy) {
		if (cy < 0) {
			cy = 0;
		}
		return cy >= _rows ? _rows - 1 : cy;
	}

	@Override
	public void Load() {
		synchronized (_sync) {
			// Restores what GetSaveData wrote: isDone is "1" when solved and s holds the paths.
			HashMap<String, String> data = CloudSaver.load(_parent.Magazine, this);
			if (data == null || data.size() == 0) {
				return;
			}

			setDone(data.get("isDone") != null && data.get("isDone").equals("1"), false);
			if (isDone()) {
				setTransparent();
			}

			// s is absent when a solved puzzle with answer data was saved; the done flag alone
			// then restores the view.
			String s = data.get("s");
			if (s == null) {
				return;
			}

			try {
				// A two-character prefix, then paths split by '|', cells by ';', coordinates by
				// ','. E.g. "v10,0;1,0;|3,3;|" restores paths (0,0),(1,0) and (3,3), as split
				// drops trailing empty pieces. The bare prefix means no paths.
				if (s.length() > 2) {
					s = s.substring(2, s.length());

					String[] paths = s.split("\\|");
					_paths = new ArrayList<>();
					for (String string : paths) {
						String[] vals = string.split(";");

						Stack<PathItem> path = new Stack<>();
						for (String v : vals) {
							String[] pos = v.split(",");
							int x = Integer.parseInt(pos[0]);
							int y = Integer.parseInt(pos[1]);
							path.push(new PathItem(x, y));
						}
						SetDirs(path);
						_paths.add(path);
					}

					relayout();
				}
			} catch (Exception e) {
				Log.e(Game.TAG, e.getMessage(), e);
			}

			// checkWin runs after any restore, so a saved complete solution is recognized.
			checkWin();
			_parent.redraw();
		}

	}

	@Override
	public ArrayList<String[]> GetSaveData() {
		ArrayList<String[]> list = new ArrayList<>();

		// Paths are saved while unsolved or when there is no answer data; a solved puzzle with
		// answers stores null for s since its view is rebuilt from the answers.
		if (!isDone() || _answers.size() == 0) {
			StringBuilder sb = new StringBuilder();
			sb.append("v1");
			for (Stack<PathItem> path : _paths) {
				for (PathItem point : path) {
					sb.append(point.x + "," + point.y + ";");
				}

				sb.append("|");
			}
			list.add(new String[] { "s", sb.toString() });
		} else {
			list.add(new String[] { "s", null });
		}

		list.add(new String[] { "isDone", isDone() ? "1" : "0" });

		return list;
	}

	/**
	 * Scrolls the page so the finger position (page units from the grid origin) stays at least one
	 * tile from the screen edges, with the bottom limit raised above a visible keyboard.
	 */
	public void ensureCursorVisible() {
		float ts = _scale * _tileSize;

		float newDx = _dx, newDy = _dy;
		float ex = _dx + finger.x * _scale;
		float ey = _dy + finger.y * _scale;

		float maxY = _parent.ScreenHeight;
		if (Game.mKeyboard != null && Game.mKeyboard.isVisible()) {
			int kbH = Game.mKeyboard.getVisibleHeight();
			maxY -= kbH;
		}

		// E.g. _dx -300, finger.x 100 and _scale 2 put the point at x -100; with a 40-pixel tile
		// newDx becomes -160, bringing it to x 40.
		if ((ex - ts) < 0) {
			newDx = _dx - ex + ts;
		} else if (ex + ts > _parent.ScreenWidth) {
			newDx = _dx - (ex + ts - _parent.ScreenWidth);
		}

		if ((ey - ts) < 0) {
			newDy = _dy - ey + ts;
		} else if (ey + ts > maxY) {
			newDy = _dy - (ey + ts - maxY);
		}

		// A shift is dropped if it would pull the grid's left or top edge onto the screen or leave
		// its right or bottom edge more than a tile inside; the page's right edge is also kept off
		// the screen.
		if (0 < newDx || newDx + _dw - _parent.ScreenWidth + ts < 0) {
			newDx = _dx;
		}

		if (0 < newDy || newDy + _dh - maxY + ts < 0) {
			newDy = _dy;
		}

		if (newDx - _dx + _parent.getPageX() + _parent.getPageWidth() - _parent.ScreenWidth < 0) {
			newDx = _dx;
		}

		float offX = newDx;
		float offY = newDy;
		// The grid's shift is applied to the page origin, since the grid moves with the page.
		offX = offX + (_parent.Dx - _dx);
		offY = offY + (_parent.Dy - _dy);

		_parent.moveTo(offX, offY);
	}

	private void relayout() {
		synchronized (_sync) {
			// Tags each cell with its path's color, flood-fills same-colored neighbors into
			// shapes, turns each shape into rectangles, and turns each path of two or more cells
			// into merged connector bars.
			int i = 0;
			for (i = 0; i < _rows; i++) {
				for (int j = 0; j < _colls; j++) {
					_matrix[j][i].inputColor = null;
					_matrix[j][i].used = false;
				}
			}

			for (Stack<PathItem> path : _paths) {
				ElementColor color = getPathColor(path);
				for (PathItem pathItem : path) {
					_matrix[pathItem.x][pathItem.y].inputColor = color;
				}
			}

			// Touching paths of the same color merge into one shape, which draws the same fill.
			ArrayList<ArrayList<FilipinoItem>> shapes = new ArrayList<>();
			for (i = 0; i < _rows; i++) {
				for (int j = 0; j < _colls; j++) {
					FilipinoItem item = _matrix[j][i];

					if (item.used) {
						continue;
					}

					checkItem(shapes, item, item.inputColor);
				}
			}

			ArrayList<DrawRect> rects = new ArrayList<>();
			for (ArrayList<FilipinoItem> arrayList : shapes) {
				addRect(rects, arrayList);
			}

			// New lists replace the cached ones whole, so draw never sees a half-built list.
			_rects = rects;

			ArrayList<DrawRectF> lines = new ArrayList<>();
			for (Stack<PathItem> path : _paths) {
				if (path.size() < 2) {
					continue;
				}

				ElementColor pathColor = getPathColor(path);
				pathColor = pathColor.getContrast();
				ArrayList<DrawRectF> list = new ArrayList<>();
				for (i = 0; i < path.size(); i++) {
					PathItem point = path.get(i);
					boolean bv = point.dir1 == 0 || point.dir2 == 0 || i == 0 || i == path.size() - 1;
					addDir(list, point.dir1, bv, pathColor, point);
					addDir(list, point.dir2, bv, pathColor, point);
				}
				lines.addAll(list);
			}
			_lines = lines;
		}
	}

	/**
	 * Rectangle in whole cells: x,y is the top-left cell, maxX,maxY the bottom-right one, w,h the
	 * span.
	 */
	private class DrawRect {
		ElementColor color;
		int x;
		int y;
		public int maxY;
		public int maxX;
		int w;
		int h;
	}

	/**
	 * Bar in fractional cell units; hor marks a horizontal bar so addDir can extend the previous
	 * bar of the same orientation.
	 */
	private class DrawRectF {
		ElementColor color;
		float x;
		float y;
		float w;
		float h;
		boolean hor;
	}

	/**
	 * Cell-unit form of drawDir's bars (0.1 thick, 0.55 full, 0.1 stubs); consecutive
	 * same-orientation pieces merge, growing by adx or ady. E.g. (0,0),(1,0),(2,0) yields one bar
	 * from x 0.9 to 2.1: stub 0.9-1.0, +0.5 twice in the middle cell, +0.1 for the last stub.
	 */
	private void addDir(ArrayList<DrawRectF> rects, int dir, boolean bv, ElementColor pathColor, PathItem point) {
		float x, y, h, w, adx, ady;
		boolean hor;

		if (dir == 0) {
			return;
		}

		if (dir == 1) {
			x = point.x + 0.5f - 0.05f;
			y = point.y;
			w = 0.1f;
			h = bv ? 0.1f : 0.55f;
			adx = 0;
			ady = bv ? 0.1f : 0.5f;
			hor = false;
		} else if (dir == 2) {
			x = point.x + (bv ? 0.9f : 0.45f);
			y = point.y + 0.5f - 0.05f;
			h = 0.1f;
			w = bv ? 0.1f : 0.55f;
			adx = bv ? 0.1f : 0.5f;
			ady = 0;
			hor = true;
		} else if (dir == 3) {
			x = point.x + 0.5f - 0.05f;
			y = point.y + (bv ? 0.9f : 0.45f);
			w = 0.1f;
			h = bv ? 0.1f : 0.55f;
			adx = 0;
			ady = bv ? 0.1f : 0.5f;
			hor = false;
		} else if (dir == 4) {
			x = point.x;
			y = point.y + 0.5f - 0.05f;
			h = 0.1f;
			w = bv ? 0.1f : 0.55f;
			adx = bv ? 0.1f : 0.5f;
			ady = 0;
			hor = true;
		} else {
			x = 0;
			y = 0;
			h = 0;
			w = 0;
			adx = 0;
			ady = 0;
			hor = false;
		}

		if (rects.size() == 0 || rects.get(rects.size() - 1).hor != hor) {
			DrawRectF rc = new DrawRectF();
			rc.x = x;
			rc.y = y;
			rc.w = w;
			rc.h = h;
			rc.hor = hor;
			rc.color = pathColor;
			rects.add(rc);
		} else {
			DrawRectF rc = rects.get(rects.size() - 1);

			if (hor) {
				// A piece lying before the bar (a path running left or up) moves the bar's origin
				// to it as the bar grows.
				if (rc.x > x) {
					rc.x = x;
					rc.w += adx;
				} else {
					rc.w += adx;
				}
			} else {
				if (rc.y > y) {
					rc.y = y;
					rc.h += ady;
				} else {
					rc.h += ady;
				}
			}
		}
	}

	/**
	 * Shapes of up to two cells and shapes that fill their bounding box become one rectangle;
	 * otherwise the shape is cut into runs along rows and along columns, and the direction with
	 * the longer average run wins.
	 */
	private void addRect(ArrayList<DrawRect> rects, ArrayList<FilipinoItem> shape) {
		if (shape.size() <= 2) {
			rects.add(getRect(shape));
		} else {
			DrawRect rect = getRect(shape);

			FilipinoItem[][] matrix = new FilipinoItem[rect.w][rect.h];

			for (FilipinoItem item : shape) {
				// Cells are placed mirrored from the bottom-right corner; only which slots are
				// filled matters, since getRect recomputes bounds from the items.
				matrix[rect.maxX - item.x][rect.maxY - item.y] = item;
			}

			boolean ok = true;
			for (int i = 0; i < rect.h; i++) {
				for (int j = 0; j < rect.w; j++) {
					if (matrix[j][i] == null) {
						ok = false;
						break;
					}
				}
			}
			if (ok) {
				rects.add(rect);
				return;
			}

			ArrayList<ArrayList<FilipinoItem>> splitHor = new ArrayList<>();
			float avHor = 0;
			float stackHor = 0;
			for (int i = 0; i < rect.h; i++) {
				ArrayList<FilipinoItem> sp = new ArrayList<>();
				int cur = 0;
				for (int j = 0; j < rect.w; j++) {
					if (matrix[j][i] == null) {
						if (cur > 0) {
							stackHor += 1;
							avHor += cur;
							splitHor.add(sp);
							sp = new ArrayList<>();
						}
						cur = 0;
					} else {
						cur++;
						sp.add(matrix[j][i]);

						if (j == rect.w - 1) {
							stackHor += 1;
							avHor += cur;
							splitHor.add(sp);
							sp = new ArrayList<>();
						}
					}
				}
			}
			// E.g. an L of (0,0),(1,0),(2,0),(0,1) has row runs 3 and 1 (average 2) and column
			// runs 2, 1, 1 (average 4/3), so it is split by rows.
			avHor /= stackHor;

			ArrayList<ArrayList<FilipinoItem>> splitVert = new ArrayList<>();
			float avVert = 0;
			float stackVert = 0;
			for (int j = 0; j < rect.w; j++) {
				ArrayList<FilipinoItem> sp = new ArrayList<>();
				int cur = 0;
				for (int i = 0; i < rect.h; i++) {
					if (matrix[j][i] == null) {
						if (cur > 0) {
							stackVert += 1;
							avVert += cur;
							splitVert.add(sp);
							sp = new ArrayList<>();
						}
						cur = 0;
					} else {
						cur++;
						sp.add(matrix[j][i]);

						if (i == rect.h - 1) {
							stackVert += 1;
							avVert += cur;
							splitVert.add(sp);
							sp = new ArrayList<>();
						}
					}
				}
			}
			avVert /= stackVert;

			if (avHor > avVert) {
				for (ArrayList<FilipinoItem> sp : splitHor) {
					rects.add(getRect(sp));
				}
			} else {
				for (ArrayList<FilipinoItem> sp : splitVert) {
					rects.add(getRect(sp));
				}
			}
		}
	}

	/**
	 * Bounding box of the cells, with its color from the first one; the 9999 start values assume
	 * smaller coordinates. An empty or null list gives null.
	 */
	private DrawRect getRect(ArrayList<FilipinoItem> item) {
		if (item == null || item.size() == 0) {
			return null;
		}
		int x = 9999;
		int y = 9999;
		int mx = 0;
		int my = 0;
		for (FilipinoItem i : item) {
			x = Math.min(x, i.x);
			y = Math.min(y, i.y);
			mx = Math.max(mx, i.x);
			my = Math.max(my, i.y);
		}
		DrawRect dr = new DrawRect();
		dr.x = x;
		dr.y = y;
		dr.maxY = my;
		dr.maxX = mx;
		dr.w = mx - x + 1;
		dr.h = my - y + 1;
		dr.color = item.get(0).inputColor;
		return dr;
	}

	/**
	 * Depth-first flood fill: from an unused cell of the given color, adds every same-colored
	 * 4-neighbor to one new shape, marking each used so it joins only one shape. A cell with no
	 * color starts no shape.
	 */
	private void checkItem(ArrayList<ArrayList<FilipinoItem>> shapes, FilipinoItem item, ElementColor inputColor) {
		if (!checkItemInt(shapes, item, inputColor)) {
			return;
		}

		ArrayList<FilipinoItem> shape = addToShape(shapes, item, null);

		Stack<FilipinoItem> stack = new Stack<>();
		FilipinoItem cur = item;
		while (cur != null) {

			FilipinoItem next = null;
			for (int i = cur.y - 1; i <= cur.y + 1; i++) {
				if (i < 0 || i >= _rows || i == cur.y || _matrix[cur.x][i].used) {
					continue;
				}

				next = _matrix[cur.x][i];

				if (!checkItemInt(shapes, next, inputColor)) {
					continue;
				}

				addToShape(shapes, next, shape);
				stack.push(next);
			}

			for (int j = cur.x - 1; j <= cur.x + 1; j++) {
				if (j < 0 || j >= _colls || j == cur.x || _matrix[j][cur.y].used) {
					continue;
				}

				next = _matrix[j][cur.y];

				if (!checkItemInt(shapes, next, inputColor)) {
					continue;
				}

				addToShape(shapes, next, shape);
				stack.push(next);
			}

			cur = null;
			if (stack.size() > 0) {
				cur = stack.pop();
			}
		}
	}

	private ArrayList<FilipinoItem> addToShape(ArrayList<ArrayList<FilipinoItem>> shapes, FilipinoItem item, ArrayList<FilipinoItem> shape) {
		if (shape == null) {
			shape = new ArrayList<FilipinoItem>();
			shapes.add(shape);
		}

		shape.add(item);
		item.used = true;
		return shape;
	}

	/**
	 * A cell qualifies if it is unused and tagged with exactly this color.
	 */
	private boolean checkItemInt(ArrayList<ArrayList<FilipinoItem>> shapes, FilipinoItem fi, ElementColor inputColor) {
		return fi != null && !fi.used && fi.inputColor != null && fi.inputColor.equals(inputColor);
	}

	/**
	 * Path cell carrying its two direction codes; equality compares coordinates only, so a
	 * PathItem equals any Point at the same cell.
	 */
	private class PathItem extends Point {

		PathItem(int x, int y) {
			super(x, y);
		}

		public int dir1, dir2;

		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}

			Point p1 = (Point) o;

			if (x != p1.x) {
				return false;
			}
			return y == p1.y;

		}
	}
}
