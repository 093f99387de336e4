/*
 * Runs a word-search puzzle on a magazine page: it loads the letter grid and any saved progress,
 * turns touch drags into straight lines of cells, and keeps each line the grid's solver accepts.
 * Everything persistent is drawn into a canvas texture by renderTex: the border, strokes or filled
 * cells for found words, letters, and the word list. The OpenGL draw pass adds the selection being
 * dragged, plus the newest found word while the page texture is rebuilt. Touch handling and
 * drawing share the cursor fields and Grid under the mSync lock. checkSolved marks the puzzle
 * done, fades its colors and posts the score once every prepared word is complete.
 */
package com.obnevo.puzzlemagazine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.MotionEvent;

import com.angle.AngleFont;
import com.angle.AngleSurfaceView;
import com.angle.AngleVector;
import com.obnevo.puzzlemagazine.googleplay.CloudSaver;
import com.obnevo.puzzlemagazine.model.PageObjectElement;
import com.obnevo.puzzlemagazine.model.PageObjectFillwordElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Random;

import javax.microedition.khronos.opengles.GL10;

public class Wordsearch extends PageObject {
	/**
	 * CursorX/CursorY hold the cell under the finger; startCursorX/startCursorY hold the anchor
	 * cell of the drag, and -1 means no selection is active, which draw relies on.
	 */
	public int CursorY = 0;
	public int CursorX = 0;
	public int prevCursorY = 0;
	public int prevCursorX = 0;
	public int startCursorX = -1;
	public int startCursorY = -1;
	/**
	 * Set when a word is accepted so draw keeps painting it over the page; step clears it once the
	 * parent reports the rebuilt texture is done.
	 */
	private boolean drawLastWord;

	/**
	 * Scratch buffer that font.charTextureInt fills for one glyph at a time in draw.
	 */
	protected int mTextureIV[] = new int[4];
	/**
	 * Each array holds four ints passed to G.draw as the region for one piece of the selection
	 * graphics: caps, straight segments and diagonal pieces.
	 */
	protected int _cursor[] = new int[] { 688, 23, 16, -16 };
	protected int _chor_l[] = new int[] { 205, 790, 50, -100 };
	protected int _chor_r[] = new int[] { 255, 790, -50, -100 };
	protected int _horline[] = new int[] { 205, 890, 10, -100 };
	protected int _verline[] = new int[] { 230, 810, 100, -10 };
	protected int _chor_t[] = new int[] { 265, 740, 100, -50 };
	protected int _chor_b[] = new int[] { 265, 690, 100, 50 };
	protected int _chor_d1t[] = new int[] { 365, 790, 100, -100 };
	protected int _chor_d1b[] = new int[] { 465, 690, -100, 100 };

	protected int _chor_d2t[] = new int[] { 465, 790, -100, -100 };
	protected int _chor_d2b[] = new int[] { 365, 690, 100, 100 };

	protected int _chor_d1[] = new int[] { 0, 890, 200, -200 };
	protected int _chor_d2[] = new int[] { 0, 690, 200, 200 };

	protected final AngleSurfaceView _view;
	protected final Context _context;
	PageObjectFillwordElement mSett;
	FillWordGrid Grid;
	/**
	 * Indexed [column][row]; cells holding '.' get 6 and all others 1, and renderText draws a
	 * letter only where the value is 1.
	 */
	byte TileMatrix[][];
	byte CorrectMatrix[][];
	public int Colls;
	public int Rows;
	/**
	 * Screen offset of the grid origin and the factor from the 64-unit tile space to screen
	 * pixels, refreshed by updatePageState and read by touch handling and draw.
	 */
	protected float _dx, _dy, _dw, _dh, _scale;
	protected final float _w, _h, _tileSize = 64;
	protected float _width = 0, _height = 0;
	private AngleVector mClickPosition = new AngleVector();
	/**
	 * True while this view owns the current gesture; cleared when the gesture is handed to the
	 * parent page.
	 */
	private boolean my_handle;
	private int my_handle_tries;
	private float _mscale;
	/**
	 * Guards the cursor and Grid state between the touch thread and the GL draw thread.
	 */
	private Object mSync = new Object();

	public Wordsearch(AngleSurfaceView view, Context context, PageScreen parent,
			PageObjectElement sett) {
		super(parent, sett, true);
		mSett = (PageObjectFillwordElement) sett;

		_view = view;
		_context = context;
		Grid = FormatReader.readTFIL(parent.Magazine.id, mSett.id,
				sett.src);

		// Restores saved lines and the done flag before the first checkSolved below; if Load
		// already marked the puzzle done, checkSolved returns at once.
		Load();

		TileMatrix = new byte[Grid.mGrid.length][Grid.mGrid[0].length];
		CorrectMatrix = new byte[Grid.mGrid.length][Grid.mGrid[0].length];
		Colls = Grid.mCols;
		Rows = Grid.mRows;
		_w = Colls * _tileSize;
		_h = Rows * _tileSize;
		_width = _w;
		_height = _h;
		for (int i = 0; i < Rows; i++) {
			for (int j = 0; j < Colls; j++) {
				// Loops use Rows and Colls but index [column][row], matching how Grid.mGrid is
				// read everywhere else here.
				TileMatrix[j][i] = (byte) (Grid.mGrid[j][i] == '.' ? 6 : 1);
			}
		}

		// Seeding from three grid letters makes the same grid yield the same color sequence each
		// time it is built, so a found word keeps its color across sessions.
		rnd = new Random(Grid.mGrid[0][0] + Grid.mGrid[1][0]
				+ Grid.mGrid[0][1]);
		// One color per word, used by index into Grid.mSolved; render code checks the index
		// against mColors.length before using it.
		mColors = new RColor[Grid.mWords.size()];
		for (int i = 0; i < Grid.mWords.size(); i++) {
			mColors[i] = new RColor();
		}

		checkSolved();

	}

	/**
	 * _scale fits the grid into the Settings box, for example a 10x8 grid (640x512 units) in a
	 * 320x320 box at scale 1 gives min(320/512, 320/640) = 0.5.
	 */
	@Override
	public void updatePageState(float dx, float dy, float scale) {
		_dx = dx + Settings.x * (scale);
		_dy = dy + Settings.y * (scale);
		_dw = _w * (scale);
		_dh = _h * (scale);
		_scale = Math.min(Settings.height * (scale) / _h, Settings.width
				* (scale) / _w);

	}

	long _startTouchTime;

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (isDone())
			return super.onTouchEvent(event);

		// Converts screen pixels to tile space; with _dx 50 and _scale 0.5, a touch at x 150 maps
		// to 200, which setCursor turns into column 3.
		int x = (int) ((event.getX() - _dx) / (_scale));
		int y = (int) ((event.getY() - _dy) / (_scale));
		synchronized (mSync) {

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				_mscale = _scale;
				mClickPosition.mX = event.getX();
				mClickPosition.mY = event.getY();
				_startTouchTime = System.currentTimeMillis();
				setCursor(x, y);
				// Only a touch strictly inside the grid is claimed; otherwise the gesture goes to
				// the page and a later ACTION_UP clears focus.
				my_handle = (x > 0 && x < _w && y > 0 && y < _h);
				if (my_handle) {
					my_handle_tries = 0;
					startCursorX = CursorX;
					startCursorY = CursorY;
				}
				break;
			case MotionEvent.ACTION_UP:
				if (my_handle) {
					_parent.focus(this);
					my_handle = false;
					// A tap that never left its start cell ends the selection without asking the
					// solver.
					if (startCursorX == CursorX && startCursorY == CursorY) {
						startCursorX = -1;
						startCursorY = -1;
						return true;
					}
					// The line length is the larger axis span; from (2,5) to (6,1) both spans are
					// 4, so l is 4 and the arrays hold 5 cells.
					int l = Math.max(Math.max(startCursorX, CursorX)
							- Math.min(startCursorX, CursorX),
							Math.max(startCursorY, CursorY)
									- Math.min(startCursorY, CursorY));

					FillWordGrid.SolvedLine sv = Grid.createEmptySolver();

					int xx[] = new int[l + 1];
					int yy[] = new int[l + 1];
					// Each axis steps one cell per index toward the end, and a fixed axis repeats
					// its value; ACTION_MOVE snaps the end to a straight or 45° line, so both
					// spans match on diagonals. The example gives xx 2..6 and yy 5..1.
					if (startCursorX < CursorX) {
						for (int i = 0, sx = startCursorX; sx <= CursorX; i++, sx++) {
							xx[i] = sx;
						}
					} else if (startCursorX > CursorX) {
						for (int i = 0, sx = startCursorX; sx >= CursorX; i++, sx--) {
							xx[i] = sx;
						}
					} else {

						for (int i = 0; i <= l; i++) {
							xx[i] = startCursorX;
						}
					}
					if (startCursorY < CursorY) {
						for (int i = 0, sy = startCursorY; sy <= CursorY; i++, sy++) {
							yy[i] = sy;
						}
					} else if (startCursorY > CursorY) {
						for (int i = 0, sy = startCursorY; sy >= CursorY; i++, sy--) {
							yy[i] = sy;
						}
					} else {
						for (int i = 0; i <= l; i++) {
							yy[i] = startCursorY;
						}
					}
					for (int i = 0; i <= l; i++) {
						sv.solved.add(new Point(xx[i], yy[i]));
					}
					// The solver is asked first in drag order, then with the points reversed, so a
					// word found from either end is accepted.
					sv.update();
					if (!sv.isCorrect()) {
						// the word may have been selected backwards
						sv.solved.clear();
						for (int i = l; i >= 0; i--) {
							sv.solved.add(new Point(xx[i], yy[i]));
						}
						sv.update();
					}
					// An accepted line is stored, the page texture is rebuilt, and drawLastWord
					// keeps the GL pass painting it until that rebuild finishes.
					if (sv.isCorrect()) {
						Grid.addSolver(sv);
						changed();
						checkSolved();
						_parent.reloadTexture();
						drawLastWord = true;
					}
					startCursorX = -1;
					startCursorY = -1;
					Grid.updateSolvedWords();
					return true;
				} else {
					startCursorX = -1;
					startCursorY = -1;
					focused = false;
					_parent.hideKeyboard();
				}
				break;
			case MotionEvent.ACTION_MOVE:
				// A second finger hands the gesture to the page by replaying the down and
				// second-pointer events there, and drops the selection.
				if (my_handle && event.getPointerCount() > 1) {
					my_handle = false;
					_parent.touchDown(event);
					_parent.touchPointer2Down(event);
					startCursorX = -1;
					startCursorY = -1;
					_parent.redraw();

				}
				if (my_handle) {
					// Horizontal speed in pixels per millisecond; moving 60 px in 20 ms gives 3,
					// which exceeds 2 and, during the first 10 moves, passes the swipe to the
					// page.
					float vx = Math.abs(mClickPosition.mX - event.getX())
							/ (System.currentTimeMillis() - _startTouchTime);
					// a fast horizontal swipe at the start is passed on to the page
					if (my_handle_tries < 10 && vx > 2) {
						my_handle = false;
						// Shifts the event back to the original touch-down X so the page starts
						// its drag from where the finger first landed, then returns false.
						event.offsetLocation(mClickPosition.mX - event.getX(),
								0);
						_parent.touchDown(event);
						startCursorX = -1;
						startCursorY = -1;
						return false;
					}
					my_handle_tries++;
					setCursor(x, y);
					// If the finger leaves a straight or 45° line from the start cell, the cursor
					// snaps to the nearest cell that keeps one.
					if (!matchRule(startCursorX, startCursorY, CursorX,
							CursorY)) {
						findNearestCursor();
					}
					prevCursorX = CursorX;
					prevCursorY = CursorY;
					return true;
				}
				break;
			}
		}
		return my_handle;
	}

	/**
	 * Accepts horizontal, vertical and exact 45° diagonal lines; identical start and end also
	 * pass, as both spans are zero.
	 */
	private boolean matchRule(int xStart, int yStart, int xFinish, int yFinish) {
		return ((Math.abs(xFinish - xStart) == Math.abs(yFinish - yStart))
				|| (xStart == xFinish) || (yStart == yFinish));

	}

	private void findNearestCursor() {
		// Rows*Colls exceeds any distance between two cells, so any allowed cell beats the start
		// value; on equal distance the first in row-major order wins.
		float d = Rows * Colls;
		int idx = -1;
		int idy = -1;
		for (int y = 0; y < Rows; y++) {
			for (int x = 0; x < Colls; x++) {
				// The start cell always satisfies matchRule, so with a start inside the grid some
				// cell is always chosen.
				if (!matchRule(startCursorX, startCursorY, x, y))
					continue;
				float d0 = AngleVector.distance(CursorX, CursorY, x, y);
				if (d0 < d) {
					d = d0;
					idx = x;
					idy = y;
				}
			}
		}
		if (idx != -1 && idy != -1) {
			CursorX = idx;
			CursorY = idy;

		}
	}

	/**
	 * Divides tile-space coordinates by the 64-unit tile size and clamps to the grid; with 10
	 * columns, x 700 gives 10 and is clamped to 9.
	 */
	private void setCursor(int x, int y) {
		CursorX = (int) (x / (_tileSize));
		CursorY = (int) (y / (_tileSize));
		CursorX = CursorX < 0 ? 0 : CursorX;
		CursorY = CursorY < 0 ? 0 : CursorY;
		CursorX = CursorX < Colls ? CursorX : Colls - 1;
		CursorY = CursorY < Rows ? CursorY : Rows - 1;

	}

	public void checkSolved() {
		// The early return keeps the done handling and score post from running a second time.
		if (isDone())
			return;
		Grid.updateSolvedWords();

		boolean done = true;
		// The puzzle is complete only when every prepared word is complete; an empty word list
		// counts as complete.
		for (String s : Grid.mWordsPrepared) {
			if (!Grid.isWordComplete(s)) {
				done = false;
				break;
			}
		}
		if (done) {
			setDone(true);
			// Order matters: colors are faded before the texture reload so the rebuilt page shows
			// the faded puzzle.
			setTransparent();
			changed();
			_parent.reloadTexture();
			DBUtil.postScoreResult(_parent.Magazine, this);
		}
	}

	/**
	 * Channels fall in 0.3–0.8; the float values feed glColor4f and the 0–255 ints feed
	 * Color.argb, with A 200 close to a 0.8.
	 */
	class RColor {
		float a = 0.8f;
		int A = 200;
		/**
		 * Each instance draws three values from the shared static rnd in r, g, b order, so colors
		 * depend on creation order after seeding.
		 */
		float r = rnd.nextFloat() * 0.5f + 0.3f;
		float g = rnd.nextFloat() * 0.5f + 0.3f;
		float b = rnd.nextFloat() * 0.5f + 0.3f;
		int R = (int) (r * 255);
		int G = (int) (g * 255);
		int B = (int) (b * 255);
	}

	static Random rnd;
	RColor mColors[];

	@Override
	public void renderTex(Paint paint, Canvas canvas, float left, float top,
			float width, float height, float screen_density, float dx, float dy) {
		// Fits the grid into the texture rectangle the same way updatePageState fits it on screen.
		float mScale = Math.min(height / _h, width / _w);
		float cellSize = mScale * _tileSize;
		renderCells(paint, canvas, left, top, cellSize, mScale);

		renderText(paint, canvas, left, top, cellSize, mScale);

		renderQuest(paint, canvas, screen_density, dx, dy);

	}

	private void renderCells(Paint paint, Canvas canvas, float left,
			float top, float cellSize, float mScale) {
		Paint pn = new Paint();
		pn.setStyle(Paint.Style.STROKE);
		pn.setColor(mSett.border_color.getColor());
		// The border stroke scales with the texture and is kept at least one pixel wide.
		float s = (float) Math.ceil(mSett.border_stroke_size * mScale);
		pn.setStrokeWidth(s < 1 ? 1 : s);
		canvas.drawRect(new RectF(left, top, Colls * cellSize + left, Rows
				* cellSize + top), pn);

	}

	private void renderText(Paint paint, Canvas canvas, float left, float top,
			float cellSize, float mScale) {
		paint.setStyle(Paint.Style.FILL);
		paint.setAntiAlias(true);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTypeface(Game.mDefaultCrossFontTypeFace);
		paint.setTextSize(cellSize * 0.7f);

		Rect r = new Rect();

		paint.setColor(mSett.fixed_color.getColor());
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeWidth(cellSize * 0.7f);
		// Render type 0 draws a thick round-capped stroke from the first to the last cell center
		// of each found line, in that word's color when color_type is 0, else in fixed_color;
		// other render types fill each cell of the line.
		if (mSett.render_type == 0) {
			for (int s = 0; s < Grid.mSolved.size(); s++) {
				FillWordGrid.SolvedLine sl = Grid.mSolved.get(s);
				if (mSett.color_type == 0 && s < mColors.length) {
					paint.setColor(Color.argb(mColors[s].A, mColors[s].R,
							mColors[s].G, mColors[s].B));
				}
				canvas.drawLine(sl.solved.get(0).x * cellSize + cellSize / 2
						+ left, sl.solved.get(0).y * cellSize + cellSize / 2
						+ top, sl.solved.get(sl.solved.size() - 1).x
						* cellSize + cellSize / 2 + left,
						sl.solved.get(sl.solved.size() - 1).y * cellSize
								+ cellSize / 2 + top, paint);
			}
		} else {
			paint.setStrokeCap(Paint.Cap.SQUARE);
			paint.setStrokeWidth(0);
			paint.setStyle(Paint.Style.FILL);
			for (int s = 0; s < Grid.mSolved.size(); s++) {
				FillWordGrid.SolvedLine sl = Grid.mSolved.get(s);
				for (Point p : sl.solved) {
					canvas.drawRect(new RectF(p.x * cellSize + left, p.y
							* cellSize + top, p.x * cellSize + left + cellSize,
							p.y * cellSize + top + cellSize), paint);
				}
			}
		}
		// Letters are drawn after the strokes so they stay on top; cells belonging to a found line
		// use select_color.
		for (int y = 0; y < Rows; y++) {
			for (int x = 0; x < Colls; x++) {
				if (TileMatrix[x][y] == 1) {
					FillWordGrid.SolvedLine solver = Grid.findSolver(x, y);
					if (solver != null)
						paint.setColor(mSett.select_color.getColor());
					else
						paint.setColor(mSett.text_color.getColor());
					// Adding a third of the text size to the cell center moves the centered
					// baseline down so the glyph sits roughly in the middle of the cell.
					canvas.drawText("" + Grid.mGrid[x][y], cellSize / 2 + x
							* cellSize + left, cellSize / 2 + paint.getTextSize()
							/ 3 + y * cellSize + top, paint);
				}

			}
		}

	}

	private void renderQuest(Paint paint, Canvas canvas, float screen_density,
			float dx, float dy) {
		// A -1 in any quest dimension, or fewer than one column, means the page has no word list
		// area.
		if (mSett.quest.x == -1 || mSett.quest.y == -1
				|| mSett.quest.width == -1 || mSett.quest.height == -1
				|| mSett.quest.cols_count < 1)
			return;

		paint.setStyle(Paint.Style.FILL);
		paint.setAntiAlias(true);

		paint.setTextAlign(Paint.Align.LEFT);
		paint.setTextScaleX(1);
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		paint.setLinearText(true);

		final float x = mSett.quest.x * screen_density - dx;
		final float y = mSett.quest.y * screen_density - dy;
		final float height = mSett.quest.height * screen_density;
		final float width = mSett.quest.width * screen_density
				/ mSett.quest.cols_count;

		// Rows per column round up; 11 words in 3 columns give 4 rows, and a 200 px area then
		// gives 50 px per row.
		int lineCount = (int) Math.ceil(1f * Grid.mWords.size()
				/ mSett.quest.cols_count);
		float lineHeight = height / lineCount;
		float textSize = lineHeight - mSett.text_line_space * screen_density;
		paint.setTextSize(textSize);

		Rect rect = new Rect();

		paint.getTextBounds("1", 0, 1, rect);
		int col = 0, lineId = 1;

		// Type 0 lists the sorted prepared words column by column, filling rows 1..lineCount
		// before moving right, with each baseline at the bottom of its row less the line spacing.
		if (mSett.quest_text_type == 0) {
			ArrayList<String> sortedWords = new ArrayList<String>();
			sortedWords.addAll(Grid.mWordsPrepared);
			Collections.sort(sortedWords);
			for (int n = 0; n < sortedWords.size(); n++) {
				String word = sortedWords.get(n);
				boolean isSolved = Grid.isWordComplete(word);
				if (isSolved) {
					paint.setColor(mSett.quest_color_complete.getColor());
					paint.setFlags(paint.getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
				} else {
					paint.setFlags(paint.getFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
					paint.setColor(mSett.quest.color.getColor());
				}
				canvas.drawText(word, x + col * width, y + lineId * lineHeight
						- mSett.text_line_space * screen_density, paint);
				lineId++;
				if (lineId > lineCount) {
					lineId = 1;
					col++;
				}
			}
		} else if (mSett.quest_text_type == 1) {
			paint.setTypeface(Typeface.DEFAULT);
			textSize = mSett.quest.size * screen_density;
			paint.setTextSize(textSize);

			float lpx = 0;

			float lineLengh = textSize + mSett.text_line_space * screen_density;
			float delimLength = paint.measureText(mSett.char_delim);

			ArrayList<String> sortedWords = new ArrayList<String>();
			sortedWords.addAll(Grid.mWords);
			Collections.sort(sortedWords);
			for (String word : sortedWords) {
				boolean isSolved = Grid.isWordComplete(word);
				if (isSolved) {
					paint.setColor(mSett.quest_color_complete.getColor());
					paint.setFlags(paint.getFlags()
							| Paint.STRIKE_THRU_TEXT_FLAG);
				} else {
					paint.setFlags(paint.getFlags()
							& ~Paint.STRIKE_THRU_TEXT_FLAG);
					paint.setColor(mSett.quest.color.getColor());
				}
				float wordlength = paint.measureText(word);
				float curlen = lpx + wordlength + delimLength;
				if (curlen >= mSett.quest.width * screen_density) {
					lpx = 0;
					lineId++;
				}
				canvas.drawText(word, x + lpx, y + lineId * lineLengh,
						paint);
				paint.setColor(mSett.delimiter_color.getColor());
				canvas.drawText(mSett.char_delim, x + lpx + wordlength, y
						+ lineId * lineLengh, paint);
				lpx += delimLength + wordlength;

			}

		}
		// Clears strike-through so the shared Paint does not carry it into later text.
		paint.setFlags(paint.getFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);

	}

	@Override
	public void draw(GL10 gl) {
		if (isDone()) {
			super.draw(gl);
			return;
		}
		// Runs under the lock so a touch cannot change the cursor or Grid mid-frame.
		synchronized (mSync) {
			float size = _scale * _tileSize;
			float wsize = 0;
			float x = -1;
			float y = -1;
			// Pass n equal to mSolved.size() draws the live selection from the cursor fields; the
			// pass before it draws the newest found word only while drawLastWord is set. With 3
			// found words the passes are n=2 and n=3; with none, only the selection pass runs.
			int n0 = Grid.mSolved.size() - 1;
			if (n0 < 0)
				n0 = 0;
			// the last solved word (while its texture is being rebuilt) and then the current selection
			for (int n = n0; n < Grid.mSolved.size() + 1; n++) {

				G.bindTexture(Game.mGameTexture, gl, GL10.GL_LINEAR);
				// This blend mode is set for the selection passes and switched back to normal
				// alpha blending after the loop.
				gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
				gl.glColor4f(mSett.select_line_color.fr,
						mSett.select_line_color.fg,
						mSett.select_line_color.fb,
						mSett.select_line_color.fa);
				int startX = startCursorX;
				int startY = startCursorY;
				int finishX = CursorX;
				int finishY = CursorY;

				if (n < Grid.mSolved.size()) {
					if (!drawLastWord)
						continue;
					if (mSett.render_type == 0 && n < mColors.length) {
						gl.glColor4f(mColors[n].r, mColors[n].g, mColors[n].b,
								mColors[n].a);
					} else {
						gl.glColor4f(mSett.fixed_color.fr,
								mSett.fixed_color.fg, mSett.fixed_color.fb,
								mSett.fixed_color.fa);
					}
					FillWordGrid.SolvedLine sl = Grid.mSolved.get(n);
					startX = sl.solved.get(0).x;
					startY = sl.solved.get(0).y;
					finishX = sl.solved.get(sl.solved.size() - 1).x;
					finishY = sl.solved.get(sl.solved.size() - 1).y;
				}
				// startX -1 means nothing is being dragged, so the live pass draws nothing.
				if (startX != -1 && matchRule(startX, startY, finishX, finishY)) {
					int minX = Math.min(finishX, startX);
					int maxX = Math.max(finishX, startX);
					int minY = Math.min(finishY, startY);
					int maxY = Math.max(finishY, startY);
					try {
						// Rounds the cell size to whole pixels for the cap and piece sizes.
						wsize = (int) (size + 0.5);
						x = _dx + minX * size;
						y = _dy + minY * size;
					} catch (Throwable e) {
						throw new IllegalMonitorStateException();
					}

					int direction = -1;
					if (mSett.render_type == 0) {

						// Horizontal lines are built from a left cap, a middle stretched across
						// the span and a right cap; vertical lines follow the same pattern with
						// top and bottom pieces.
						if (minY == maxY) {
							G.draw(gl, _chor_l, x, y,
									size / 2 + 1, wsize);
							G.draw(gl, _horline, x + wsize / 2 - 1, y,
									size * (maxX - minX) + 2, wsize);
							G.draw(gl, _chor_r, x + size * (maxX - minX)
									+ size / 2, y, wsize / 2, wsize);
							direction = 0;
						} else if (minX == maxX) {
							G.draw(gl, _chor_t, x, y, wsize,
									size / 2 + 1);
							G.draw(gl, _verline, x, y + wsize / 2 - 1,
									wsize, size * (maxY - minY) + 2);
							G.draw(gl, _chor_b, x,
									y + size * (maxY - minY) + size / 2, wsize,
									wsize / 2);
							direction = 1;
						} else if ((finishY > startY && finishX > startX)
								|| (finishY < startY && finishX < startX)) {
							// Down-right diagonals get a piece at each end and one double-size
							// piece per step along the diagonal; the nested loop draws only where
							// dx equals dy.
							int d = Math.abs(startX - finishX);
							G.draw(gl, _chor_d1t, x, y, wsize, wsize);
							G.draw(gl, _chor_d1b, x + d * size, y + d
									* size, wsize, wsize);

							for (int dy = 0; dy < maxY - minY; dy++)
								for (int dx = 0; dx < maxX - minX; dx++) {
									if (dx == dy) {
										G.draw(gl, _chor_d1, x + dx
												* size, y + dy * size,
												wsize * 2, wsize * 2);
									}

								}
							direction = 2;
						} else {
							// Anti-diagonals are swapped so the start is the upper end, then each
							// piece steps one cell left and one down from it.
							if (finishY < startY) {
								int t = finishX;
								finishX = startX;
								startX = t;
								t = finishY;
								finishY = startY;
								startY = t;
							}
							float sx = _dx + startX * size;
							float sy = _dy + startY * size;
							float fx = _dx + finishX * size;
							float fy = _dy + finishY * size;

							G.draw(gl, _chor_d2t, sx, sy, wsize, wsize);

							G.draw(gl, _chor_d2b, fx, fy, wsize, wsize);
							for (int dx = 0; dx < maxX - minX; dx++) {

								G.draw(gl, _chor_d2, sx - (dx + 1)
										* size, sy + dx * size, wsize * 2,
										wsize * 2);
							}
							direction = 3;
						}
					} else if (mSett.render_type == 1) { 
						if (minY == maxY) {
							direction = 0;
						} else if (minX == maxX) {
							direction = 1;
						} else if ((finishY > startY && finishX > startX)
								|| (finishY < startY && finishX < startX)) {
							direction = 2;
						} else {
							direction = 3;
						}
						if (n < Grid.mSolved.size()) {
							FillWordGrid.SolvedLine sl = Grid.mSolved.get(n);
							for (Point p : sl.solved) {
								float y0 = _dy + p.y * size;
								float x0 = _dx + p.x * size;
								G.draw(gl, _cursor, x0, y0, size, size);
							}
						} else {
							for (int dy = minY; dy <= maxY; dy++) {
								for (int dx = minX; dx <= maxX; dx++) {
									// Direction 2 keeps cells where both offsets match; direction
									// 3 keeps the mirrored diagonal, so in a box x 2..5, y 1..4
									// the top row keeps only x 5.
									if (direction == 2 && dx - minX != dy - minY) {
										continue;
									}
									if (direction == 3
											&& dx - minX != (maxX - minX)
													- (dy - minY)) {
										continue;
									}
									float y0 = _dy + dy * size;
									float x0 = _dx + dx * size;
									G.draw(gl, _cursor, x0, y0, size, size);
								}
							}
						}
					}

					// The smaller font is chosen once a cell is under 64 pixels on screen.
					AngleFont font = _scale * _tileSize < 64 ? Game.crossFontSmall
							: Game.crossFont;

					G.bindTexture(font.mTexture, gl, GL10.GL_LINEAR);
					gl.glColor4f(mSett.select_color.fr,
							mSett.select_color.fg, mSett.select_color.fb,
							mSett.select_color.fa);
					for (int dy = minY; dy <= maxY; dy++) {
						for (int dx = minX; dx <= maxX; dx++) {
							if (direction == 2 && dx - minX != dy - minY) {
								continue;
							}
							if (direction == 3
									&& dx - minX != (maxX - minX)
											- (dy - minY)) {
								continue;
							}
							if (dx < Colls && dy < Rows) {
								char ch = Grid.mGrid[dx][dy];
								float hh = size * 0.9f;
								// The glyph is scaled so its height is 90% of the cell and its
								// width keeps the font's aspect, then centered in the cell.
								float ww = (float) font.charWidth(ch) / font.mHeight
										* hh;
								float x0 = _dx + dx * size;
								float y0 = _dy + dy * size + size / 2 - hh
										/ 2 + 2 * _scale;
								font.charTextureInt(ch, mTextureIV);
								G.draw(gl, mTextureIV,
										x0 + size / 2 - ww / 2, y0, ww, hh);
							}
						}
					}
				}

			}

			gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		}

		super.draw(gl);
	}

	@Override
	public void step(float dt) {
		// Keeps requesting frames while the newest word is drawn over the page, and stops once the
		// parent's texture is done.
		if (drawLastWord) {
			if (_parent.textureDone()) {
				drawLastWord = false;
			}
			_parent.redraw();
		}
		super.step(dt);
	}

	@Override
	public ArrayList<String[]> GetSaveData() {
		ArrayList<String[]> data = new ArrayList<String[]>();
		String s = "";
		for (FillWordGrid.SolvedLine sl : Grid.mSolved) {
			if (sl.isCorrect())
				s += sl.toStringWSearch() + "\uffff";
		}
		if (isDone()) {
			// A finished puzzle stores its line data too, so Load can restore the found words
			// along with isDone.
			data.add(new String[] { "s", s });
		} else {
			data.add(new String[] { "s", s });
		}
		// Saved as "1" or "0"; Load treats anything other than "1" as not done.
		data.add(new String[] { "isDone", isDone() ? "1" : "0" });
		return data;
	}

	@Override
	public void Load() {
		HashMap<String, String> data = CloudSaver.load(_parent.Magazine, this);
		// A null or empty map means nothing was saved, so the fresh grid is kept.
		if (data == null || data.size() == 0)
			return;
		String s = data.get("s");
		if (s != null)
			Grid.readSolvedWordChar(s);
		boolean isDone = "1".equals(data.get("isDone"));
		setDone(isDone, false);
		// A restored finished puzzle rebuilds its texture only if lines came back, and is faded
		// like one just solved.
		if (isDone()) {
			if (s != null && s.length() > 0) {
				changed();
			}
			setTransparent();
		}
	}

	/**
	 * Sets alpha 0.3 on the colors held in mSett, so every later texture build and draw shows the
	 * puzzle faded; the quest color is skipped when quest is null.
	 */
	private void setTransparent() {
		mSett.fixed_color.setA(0.3f);
		mSett.hole_color.setA(0.3f);
		mSett.select_color.setA(0.3f);
		mSett.text_color.setA(0.3f);
		mSett.border_color.setA(0.3f);
		mSett.cell_border_color.setA(0.3f);
		mSett.header_color.setA(0.3f);
		mSett.header_text_color.setA(0.3f);
		mSett.cell_color.setA(0.3f);
		mSett.quest_color_complete.setA(0.3f);

		if (mSett.quest != null) {
			mSett.quest.color.setA(0.3f);
		}
		mSett.delimiter_color.setA(0.3f);

	}

}
