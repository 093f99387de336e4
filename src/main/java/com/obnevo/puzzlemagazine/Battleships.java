/*
 * Runs one interactive ship-placement grid puzzle on a magazine page, with a "sapper" variant that
 * shows numbered cells instead of edge clues. The constructor reads the given pieces, solution,
 * clues and ship list, restores the saved input through Load, and computes completed ships with
 * fixShips. Rendering has two layers: renderTex paints the static page (cells, clues and given
 * pieces) onto a Canvas, and draw overlays the player's input and the fleet panel with GL. Taps go
 * through onTouchEvent and doClick into _matrix. Each edit, undo, redo or hint ends in onChange,
 * which reshapes ships, checks for a win and redraws. updatePageState must run before draw, taps
 * or scrolling, because it sets the screen origin and scale they use.
 */
package com.obnevo.puzzlemagazine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.angle.AngleBitmapTexture;
import com.angle.AngleSurfaceView;
import com.angle.AngleVector;
import com.obnevo.puzzlemagazine.googleplay.CloudSaver;
import com.obnevo.puzzlemagazine.model.BattleshipsElement;
import com.obnevo.puzzlemagazine.model.PageObjectElement;
import com.obnevo.puzzlemagazine.model.PageObjectSubType;
import com.obnevo.puzzlemagazine.util.Triplet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

import javax.microedition.khronos.opengles.GL10;

/**
 * A page element that holds the whole puzzle state in _matrix and the undo history in _history,
 * and that switches to a dimmed, solved appearance once checkWin succeeds.
 */
public class Battleships extends PageObject {
    private final BattleshipsElement _settings;
    private final Context _context;
    /**
     * Indexed [column][row]. Each item carries the given piece (task), the solution (answer), the
     * player's piece (input), a number (taskInt, -1 when absent) and its own x and y.
     */
    private final BattleshipsItem[][] _matrix;
    /**
     * Each entry is read in draw as {ship length, number of ships of that length}.
     */
    private final ArrayList<int[]> _ships;
    /**
     * Entries are {length, getShipHash value} for each ship that fixShips finds complete on the
     * grid, with no repeated hash, because addShip rejects duplicates.
     */
    private final ArrayList<int[]> _shipsMarked = new ArrayList<>();
    /**
     * Maps ship length to the number of completed ships of that length. fixShips rebuilds it at
     * its end, and draw uses it to colour that many panel ships as marked.
     */
    private final HashMap<Integer, Integer> _shipsMarkedCount = new HashMap<>();
    private final int _colls;
    private final int _rows;
    /**
     * Logical board size in unscaled units. Outside sapper mode it adds one tile each way for the
     * clue column and clue row, so a 10x10 grid gives 11 * 64 = 704.
     */
    private final float _w, _h;
    /**
     * Screen origin and screen-pixels-per-unit of the board, set in updatePageState and read by
     * draw, touch handling and ensureCursorVisible.
     */
    private float _dx, _dy, _dw, _dh, _scale;
    /**
     * _mscale is the scale captured on touch down, so that a pinch that changes _scale before the
     * finger lifts is not taken as a tap.
     */
    private float _pageX, _pageY, _pageScale, _mscale;
    private final AngleSurfaceView _view;
    private float _tileSize = 64;
    /**
     * _xQuest holds one clue per column and is drawn along the bottom row; _yQuest holds one clue
     * per row and is drawn down the right column.
     */
    private int[] _xQuest, _yQuest;
    private Bitmap _bmp = null;
    private AngleBitmapTexture _tex;
    private AngleVector mClickPosition = new AngleVector();
    private boolean _skipClick;
    private boolean _isWin;
    /**
     * -1 means no error flash is running; a positive value is the remaining flash time in
     * milliseconds, counted down in step.
     */
    private float _errorTime = -1f;
    /**
     * Remaining hint highlight time in milliseconds. -1 means idle, and 1E8 asks step to restart
     * the full fade.
     */
    private float _hintTime;
    private Point _errorPoint = new Point();
    private final float _hintShowTime = 300f;
    private final float _errorShowTime = 300f;
    /**
     * Sprite rectangle in the game texture that draw uses for the error and hint highlights.
     */
    protected int[] _cursor = new int[]{688, 23, 16, -16};
    private Object _sync = new Object();
    /**
     * The selected tool key. _lastSelectedKey keeps the previous key so that help mode (key 7) can
     * fall back to it.
     */
    private int _selectedKey = 13;
    private int _lastSelectedKey = 13;
    /**
     * Logical position of the cell last tapped or changed by undo or redo; ensureCursorVisible
     * scrolls the page to it.
     */
    PointF finger = new PointF();
    private Stack<HistoryItem<BattleshipsItem>> _history = new Stack<>();
    /**
     * -1 while nothing has been recorded. Otherwise it is the number of history entries currently
     * applied, which is also the index of the next redo.
     */
    private int _historySeek = -1;
    /**
     * The cell that applyHint will reveal, set by a tap in help mode.
     */
    private int _helpCursorX;
    private int _helpCursorY;


    public Battleships(AngleSurfaceView view, Context context, PageScreen parent, PageObjectElement settings) {
        super(parent, settings, true);
        _settings = (BattleshipsElement) settings;
        _view = view;
        _context = context;

        // B holds the column clues at index 0 and the row clues at index 1. It may be empty, in
        // which case the clue arrays stay null.
        Triplet<BattleshipsItem[][], ArrayList<int[]>, ArrayList<int[]>> readBattleships = FormatReader.readBattleships(_parent.Magazine.id, settings.src, _settings.sub_type);
        _matrix = readBattleships.A;
        if (readBattleships.B.size() > 0) {
            _xQuest = readBattleships.B.get(0);
            _yQuest = readBattleships.B.get(1);
        }
        _ships = readBattleships.C;

        // The outer array index is the column, so its length is the column count. An empty matrix
        // would fail on _matrix[0].
        _colls = _matrix.length;
        _rows = _matrix[0].length;
        if (_settings.sub_type == PageObjectSubType.sapper) {
            _w = _colls * _tileSize;
            _h = _rows * _tileSize;
        } else {
            _w = _colls * _tileSize + _tileSize;
            _h = _rows * _tileSize + _tileSize;
        }

        // Load restores saved input before fixShips runs, so the first set of completed ships
        // already reflects the player's earlier progress.
        Load();

        // Runs even when nothing was saved, so that ships made only of given pieces are counted
        // from the start.
        fixShips();
    }

    @Override
    public void renderTex(Paint paint, Canvas canvas, float x, float y, float w, float h, float safeX, float safeY, float safeW) {
        float sale = Math.min(h / _h, w / _w);
        float ts = sale * _tileSize;

        renderCells(paint, canvas, x, y, ts, sale);
        renderText(paint, canvas, x, y, ts, sale);
        renderImg(paint, canvas, x, y, ts, sale);
    }

    /**
     * Paints the given pieces and, once the puzzle is solved, also the solution for cells that had
     * no given piece. A missing ship_tex setting skips all sprites.
     */
    private void renderImg(Paint paint, Canvas canvas, float x, float y, float ts, float scale) {
        if (_settings.ship_tex == null || _settings.ship_tex.equals(""))
            return;

        // The bitmap is loaded lazily and again after cleanTextures has recycled it. A load
        // failure is reported and this pass draws no sprites.
        if (_bmp == null || _bmp.isRecycled()) {
            try {
                _bmp = DBUtil.readMemoryFriendlyBitmap(DBUtil.DataPath + _parent.Magazine.id + "/" + _settings.ship_tex, false);
            } catch (Exception e) {
                DBUtil.postError(e, "Can't load image");
            }
        }

        // The GL texture is created once from this bitmap. draw returns early while _tex is null,
        // so the GL overlay only appears after this canvas pass has run.
        if (_bmp != null) {
            if (_tex == null)
                _tex = new AngleBitmapTexture(Game.Instance.mGLSurfaceView.getTextureEngine(), _bmp);
        } else
            return;

        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setDither(true);
        p.setFilterBitmap(true);

        // A multiply tint is applied only when ship_color is not pure white. A solved board uses
        // ship_color; an unsolved one uses task_ship_color for the given pieces.
        if (_settings.ship_color.getColor() != Color.WHITE) {
            if (isDone())
                p.setColorFilter(
                        new PorterDuffColorFilter(_settings.ship_color.getColor(), PorterDuff.Mode.MULTIPLY));
            else
                p.setColorFilter(
                        new PorterDuffColorFilter(_settings.task_ship_color.getColor(), PorterDuff.Mode.MULTIPLY));
        }

        for (int j = 0; j < _rows; j++) {
            float cy = y + j * ts;
            for (int i = 0; i < _colls; i++) {
                float cx = x + i * ts;
                BattleshipsItem item = _matrix[i][j];
                BattleshipsItemType dtype = item.task;
                if (isDone() && dtype == BattleshipsItemType.Empty)
                    dtype = item.answer;
                if (dtype != BattleshipsItemType.Empty) {
                    canvas.save();
                    // horizontal source bounds of the sprite in the ship texture
                    int xM1 = 0, xM2 = 0;
                    // Each sprite is a 64-wide slice of the texture, with a 2-pixel gap before the
                    // next slice.
                    if (dtype == BattleshipsItemType.Left) {
                        xM1 = 0;
                        xM2 = 64;
                    }
                    if (dtype == BattleshipsItemType.Right) {
                        // Right reuses the Left slice rotated 180 degrees about the cell centre.
                        // save and restore limit that rotation to this one cell.
                        canvas.rotate(180, cx + ts / 2, cy + ts / 2);
                        xM1 = 0;
                        xM2 = 64;
                    }
                    if (dtype == BattleshipsItemType.Bottom) {
                        // Bottom likewise reuses the Top slice rotated 180 degrees.
                        canvas.rotate(180, cx + ts / 2, cy + ts / 2);
                        xM1 = 66;
                        xM2 = 130;
                    }
                    if (dtype == BattleshipsItemType.Top) {
                        xM1 = 66;
                        xM2 = 130;
                    }
                    if (dtype == BattleshipsItemType.Square) {
                        xM1 = 132;
                        xM2 = 196;
                    }
                    if (dtype == BattleshipsItemType.Dot) {
                        xM1 = 198;
                        xM2 = 262;
                    }
                    if (dtype == BattleshipsItemType.Island) {
                        xM1 = 330;
                        xM2 = 394;
                    }


                    canvas.drawBitmap(_bmp, new Rect(xM1, 0, xM2, 64),
                            new RectF(cx, cy, cx + ts, cy + ts), p);
                    canvas.restore();
                }
            }
        }
    }

    /**
     * Draws in layers so that strokes sit on top of fills: grid fills, clue-cell fills, grid
     * borders, clue borders and the outer border.
     */
    private void renderCells(Paint paint, Canvas canvas, float x, float y, float ts, float scale) {
        Paint cellPaint = new Paint();
        cellPaint.setStyle(Paint.Style.FILL);
        cellPaint.setColor(_settings.cell_color.getColor());
        for (int j = 0; j < _rows; j++) {
            float cy = y + j * ts;
            for (int i = 0; i < _colls; i++) {
                float cx = x + i * ts;
                canvas.drawRect(new RectF(cx, cy, cx + ts, cy + ts), cellPaint);
            }
        }
        if (_settings.sub_type != PageObjectSubType.sapper) {
            cellPaint = new Paint();
            cellPaint.setStyle(Paint.Style.FILL);
            cellPaint.setColor(_settings.header_cell_color.getColor());
            for (int j = 0; j < _yQuest.length; j++) {
                float cy = y + j * ts;
                // Clue cells sit just right of the last column, one per row clue.
                float cx = x + _colls * ts;
                canvas.drawRect(new RectF(cx, cy, cx + ts, cy + ts), cellPaint);
            }
            for (int i = 0; i < _xQuest.length; i++) {
                float cy = y + _rows * ts;
                float cx = x + i * ts;
                canvas.drawRect(new RectF(cx, cy, cx + ts, cy + ts), cellPaint);
            }
        }

        cellPaint = new Paint();
        cellPaint.setColor(_settings.cell_border_color.getColor());
        // Stroke widths are floored to whole pixels and raised to at least 1. For example, a width
        // of 1.5 at scale 0.5 floors to 0 and is drawn as 1.
        float bw = (float) Math.floor(_settings.cell_border_width * scale);
        cellPaint.setStrokeWidth(bw < 1 ? 1 : bw);
        cellPaint.setStyle(Paint.Style.STROKE);
        for (int j = 0; j < _rows; j++) {
            float cy = y + j * ts;
            for (int i = 0; i < _colls; i++) {
                float cx = x + i * ts;
                canvas.drawRect(new RectF(cx, cy, cx + ts, cy + ts), cellPaint);
            }
        }
        if (_settings.header_border_width != 0) {
            cellPaint = new Paint();
            cellPaint.setColor(_settings.header_border_color.getColor());
            bw = (float) Math.floor(_settings.header_border_width * scale);
            cellPaint.setStrokeWidth(bw < 1 ? 1 : bw);
            cellPaint.setStyle(Paint.Style.STROKE);
            for (int j = 0; j < _yQuest.length; j++) {
                float cy = y + j * ts;
                float cx = x + _colls * ts;
                canvas.drawRect(new RectF(cx, cy, cx + ts, cy + ts), cellPaint);
            }
            for (int i = 0; i < _xQuest.length; i++) {
                float cy = y + _rows * ts;
                float cx = x + i * ts;
                canvas.drawRect(new RectF(cx, cy, cx + ts, cy + ts), cellPaint);
            }
        }
        if (_settings.outer_border_width != 0) {
            cellPaint = new Paint();
            cellPaint.setColor(_settings.outer_border_color.getColor());
            bw = (float) Math.floor(_settings.outer_border_width * scale);
            cellPaint.setStrokeWidth(bw < 1 ? 1 : bw);
            cellPaint.setStyle(Paint.Style.STROKE);
            // The outer frame spans _w by _h, so outside sapper mode it also encloses the clue row
            // and column.
            canvas.drawLine(x, y, x + _w * scale, y, cellPaint);
            canvas.drawLine(x, y + _h * scale, x + _w * scale, y + _h * scale, cellPaint);
            canvas.drawLine(x, y, x, y + _h * scale, cellPaint);
            canvas.drawLine(x + _w * scale, y, x + _w * scale, y + _h * scale, cellPaint);
        }
    }

    private void renderText(Paint paint, Canvas canvas, float x, float y, float ts, float scale) {
        // textPaint is the caller's paint object, so the style, size and colour set here stay on
        // it after the call.
        Paint textPaint = paint;
        paint.setLinearText(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setFakeBoldText(false);
        // Text size is ts / 1.3, truncated to an int, so 64-pixel tiles give size 49.
        paint.setTextSize((int) (ts / 1.3f));
        float th = paint.getTextSize();
        if (_settings.sub_type == PageObjectSubType.sapper) {
            textPaint.setColor(_settings.text_color.getColor());
            for (int j = 0; j < _rows; j++) {
                float cy = y + j * ts;
                for (int i = 0; i < _colls; i++) {
                    float cx = x + i * ts;
                    BattleshipsItem item = _matrix[i][j];
                    // In sapper mode only cells with a number (taskInt not -1) get text.
                    if (item.taskInt != -1) {
                        float hor = ts / 2f - paint.measureText("" + item.taskInt) / 2;
                        // The baseline ends up at cy - ver. With ts = 64 and th = 49, ver = 32 -
                        // 32.67 - 49 = -49.67, which puts the baseline about 49.7 pixels below the
                        // cell top. The horizontal offset centres the measured text width.
                        float ver = ts / 2f - th / 1.5f - th;
                        canvas.drawText("" + item.taskInt, cx + hor, cy - ver, textPaint);
                    }
                }
            }
        } else {
            textPaint.setColor(_settings.header_text_color.getColor());
            for (int j = 0; j < _yQuest.length; j++) {
                float cy = y + j * ts;
                float cx = x + _colls * ts;
                float hor = ts / 2f - paint.measureText("" + _yQuest[j]) / 2;
                float ver = ts / 2f - th / 1.5f - th;
                canvas.drawText("" + _yQuest[j], cx + hor, cy - ver, textPaint);
            }
            for (int i = 0; i < _xQuest.length; i++) {
                float cy = y + _rows * ts;
                float cx = x + i * ts;
                float hor = ts / 2f - paint.measureText("" + _xQuest[i]) / 2;
                float ver = ts / 2f - th / 1.5f - th;
                canvas.drawText("" + _xQuest[i], cx + hor, cy - ver, textPaint);
            }
        }
    }


    @Override
    public void draw(GL10 gl) {
        // A solved board draws nothing here, because the canvas layer already shows the solution.
        if (isDone())
            return;
        if (_tex == null)
            return;

        float ts = _tileSize * _scale;
        G.bindTexture(_tex, gl, GL10.GL_LINEAR);

        // With full alpha the blend switches to GL_ONE / GL_ONE_MINUS_SRC_ALPHA. It is restored to
        // normal source-alpha blending after the grid, and again after each panel ship.
        if (_settings.ship_color.fa == 1) {
            gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
        }
        gl.glColor4f(_settings.ship_color.fr, _settings.ship_color.fg, _settings.ship_color.fb, _settings.ship_color.fa);

        for (int j = 0; j < _rows; j++) {
            float cy = _dy + j * ts;
            for (int i = 0; i < _colls; i++) {
                float cx = _dx + i * ts;
                // Only the player's input is drawn in GL; empty cells produce nothing in drawItem.
                drawItem(gl, ts, cx, cy, _matrix[i][j].input);
            }
        }
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);

        // The fleet panel box is given in page units, scaled and offset like the page. A negative
        // ships_x or ships_y turns the panel off.
        float bottom = _settings.ships_y * _pageScale + _settings.ships_h * _pageScale + _pageY;
        float right = _settings.ships_x * _pageScale + _settings.ships_w * _pageScale + _pageX;
        if (_settings.ships_y >= 0 && _settings.ships_x >= 0 && _ships != null) {
            float scale = _scale * _settings.task_ship_scale;
            float ts2 = scale * _tileSize;
            float backspace = 10 * scale;
            int row = 0;
            float dx = 0;
            // Ship groups are walked from the last entry to the first. Each group has c ships of
            // length h, and each ship is drawn as h sprites.
            for (int k = _ships.size() - 1; k >= 0; k--) {
                int[] ships = _ships.get(k);
                int h = ships[0];
                int c = ships[1];
                if (c > 0) {
                    // Without inline layout, each length group starts at the left edge of a new
                    // row. With it, groups continue on the same row until they wrap.
                    if (!_settings.task_ship_inline)
                        dx = 0;
                    for (int i = 0; i < c; i++) {
                        float cx = _settings.ships_x * _pageScale + dx + _pageX;
                        dx += h * ts2 + backspace;
                        // When this ship would run past the right edge, it wraps to the start of
                        // the next row, and dx restarts just past this ship. Rows are ts2 + 10 *
                        // scale apart.
                        if (cx + h * ts2 + backspace > right) {
                            row++;
                            cx = (_settings.ships_x * _pageScale) + scale + _pageX;
                            dx = h * ts2 + backspace;
                        }
                        float cy = _settings.ships_y * _pageScale + row * ts2 + row * 10 * scale + _pageY;
                        // break leaves only this group's loop; later groups are still tried, and
                        // each will break at the same height.
                        if (cy > bottom)
                            break;
                        Integer marked = _shipsMarkedCount.get(h);
                        // The first `marked` ships of each length are tinted as completed. For
                        // example, with three length-2 ships and two of them complete, two are
                        // drawn in ship_marked_color and one in ship_color.
                        if (marked != null && i < marked) {
                            if (_settings.ship_marked_color.fa == 1) {
                                gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
                            }
                            gl.glColor4f(_settings.ship_marked_color.fr, _settings.ship_marked_color.fg, _settings.ship_marked_color.fb, _settings.ship_marked_color.fa);
                        } else {
                            if (_settings.ship_color.fa == 1) {
                                gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
                            }
                            gl.glColor4f(_settings.ship_color.fr, _settings.ship_color.fg, _settings.ship_color.fb, _settings.ship_color.fa);
                        }
                        for (int j = 0; j < h; j++) {
                            // A length-1 ship is a Dot. Longer ships are Left, then Square
                            // segments, then Right.
                            drawItem(gl, ts2, cx + j * ts2, cy,
                                    h == 1 ? BattleshipsItemType.Dot
                                            : j == 0 ? BattleshipsItemType.Left
                                            : j == h - 1 ? BattleshipsItemType.Right
                                            : BattleshipsItemType.Square);
                        }
                        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
                        dx += 1;
                    }
                    if (!_settings.task_ship_inline)
                        row++;
                }
            }
        }

        if (_errorTime > 0) {
            float cx = _dx + _errorPoint.x * ts;
            float cy = _dy + _errorPoint.y * ts;
            // The flash fades linearly with the remaining time. With 150 of 300 ms left, it is
            // drawn at half of error_color's alpha.
            float alpha = _settings.error_color.fa * (_errorTime / _errorShowTime);
            G.bindTexture(Game.mGameTexture, gl, GL10.GL_LINEAR);
            gl.glColor4f(_settings.error_color.fr, _settings.error_color.fg, _settings.error_color.fb, alpha);
            G.draw(gl, _cursor, cx, cy, ts, ts);
        }

        if (_hintTime > 0) {
            float cx = _dx + _helpCursorX * ts;
            float cy = _dy + _helpCursorY * ts;
            // The hint highlight uses ship_color and fades the same way over _hintShowTime at the
            // help cursor cell.
            float alpha = _settings.ship_color.fa * (_hintTime / _hintShowTime);
            G.bindTexture(Game.mGameTexture, gl, GL10.GL_LINEAR);
            gl.glColor4f(_settings.ship_color.fr, _settings.ship_color.fg, _settings.ship_color.fb, alpha);
            G.draw(gl, _cursor, cx, cy, ts, ts);
        }
    }

    /**
     * Maps a piece type to its texture rectangle and draws it with G.draw.
     */
    private void drawItem(GL10 gl, float ts, float x, float y, BattleshipsItemType type) {
        // sprite rectangle in the texture: x, y, width, height (negative values flip the sprite)
        int x1 = 0;
        int y1 = 64;
        int w = 64;
        // The default rectangle starts at y 64 with height -64. Bottom, with y 0 and height 64, is
        // therefore the vertical mirror of Top.
        int h = -64;
        if (type == BattleshipsItemType.Empty)
            return;
        else if (type == BattleshipsItemType.Left) {
            x1 = 0;
        } else if (type == BattleshipsItemType.Right) {
            x1 = 64;
            // Right is Left mirrored horizontally: it starts at x 64 and uses a negative width.
            w = -64;
        } else if (type == BattleshipsItemType.Bottom) {
            x1 = 66;
            y1 = 0;
            h = 64;
        } else if (type == BattleshipsItemType.Top) {
            x1 = 66;
        } else if (type == BattleshipsItemType.Square) {
            x1 = 132;
        } else if (type == BattleshipsItemType.Dot) {
            x1 = 198;
        } else if (type == BattleshipsItemType.Water) {
            x1 = 264;
        } else if (type == BattleshipsItemType.Island) {
            x1 = 330;
        }
        G.draw(gl, new int[]{x1, y1, w, h}, x, y, ts, ts);
    }

    @Override
    public void step(float dt) {
        if (_errorTime != -1f) {
            if (_errorTime > 0)
                _errorTime -= dt * 1000;
            else
                _errorTime = -1f;
            _parent.redraw();
        }

        // 1E8 marks a hint that has to be restarted
        if (_hintTime != -1f && _hintTime != 1E8f) {
            if (_hintTime > 0)
                _hintTime -= dt * 1000;
            else
                _hintTime = -1f;
            _parent.redraw();
        }

        // The restart request takes effect only here, after the countdown above was skipped for
        // it, so the next frame starts a full fade.
        if (_hintTime == 1E8f) {
            _hintTime = _hintShowTime;
        }

        super.step(dt);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isDone()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                _mscale = _scale;
                mClickPosition.mX = event.getX();
                mClickPosition.mY = event.getY();

                break;
            case MotionEvent.ACTION_UP:
                // A tap counts only if the scale did not change since touch down (no pinch) and
                // the finger moved less than 20 pixels.
                if (!_skipClick && _mscale == _scale && mClickPosition.distance(event.getX(), event.getY()) < 20) {
                    // Converts screen pixels to logical board units. For example, x = 200 with _dx
                    // = 40 and _scale = 0.5 gives 320, which doClick turns into column 5.
                    int dx = (int) ((event.getX() - _dx) / _scale);
                    int dy = (int) ((event.getY() - _dy) / _scale);
                    if (dx > 0 && dx < _w && dy > 0 && dy < _h) {
                        _parent.focus(this);
                        doClick(dx, dy);
                    } else {
                        // A tap outside the board leaves help mode and drops focus.
                        if (_selectedKey == 7) {
                            selectKey(_lastSelectedKey);
                        }
                        focused = false;
                    }
                }
                _skipClick = false;
                break;
        }
        _parent.redraw();
        return false;
    }

    /**
     * Applies one tap at logical coordinates to the matching cell, using the selected tool or, in
     * the default mode, a tool chosen from the cell's content.
     */
    private void doClick(int x, int y) {
        // Tile index from logical units. A tap in the clue row or column gives an index equal to
        // _colls or _rows, and the bounds check rejects it.
        int i = (int) (x / _tileSize);
        int j = (int) (y / _tileSize);
        if (i < 0 || j < 0 || i >= _colls || j >= _rows)
            return;

        // finger is set before the keyboard appears, so ensureCursorVisible can scroll the tapped
        // cell clear of it.
        finger.set(i * _tileSize, j * _tileSize);
        showKeyboard();
        ensureCursorVisible();

        // Cells with a given piece or a number cannot be edited, although tapping them still shows
        // the keyboard and scrolls.
        if (_matrix[i][j].task != BattleshipsItemType.Empty || _matrix[i][j].taskInt != -1) {
            return;
        }
        // In help mode the tap only picks the hint target and then restores the previous tool.
        if (_selectedKey == 7) {
            _helpCursorX = i;
            _helpCursorY = j;
            _parent.applyHint();
            selectKey(_lastSelectedKey);
            return;
        }

        if (!useKeyboard())
            selectKey(_matrix[i][j].input.isShip() ? 14 : _matrix[i][j].input == BattleshipsItemType.Water ? 15 : 13);
        if (_selectedKey == 15) {
            if (_matrix[i][j].input != BattleshipsItemType.Empty) {
                BattleshipsItem o = _matrix[i][j].clone();
                _matrix[i][j].input = BattleshipsItemType.Empty;
                addHist(o, _matrix[i][j].clone());
                onChange();
            }
            return;
        } else if (_selectedKey == 14) {
            if (_matrix[i][j].input != BattleshipsItemType.Water) {
                BattleshipsItem o = _matrix[i][j].clone();
                _matrix[i][j].input = BattleshipsItemType.Water;
                addHist(o, _matrix[i][j].clone());
                onChange();
            }
            return;
        }

        // Automatic mode inspects the 3x3 neighbourhood to decide whether this cell can only be
        // water.
        int minx = _matrix[i][j].x;
        boolean water = false; // the cell cannot hold a ship part
        boolean a = false; // ship part on the left
        boolean b = false; // ship part on the right
        boolean c = false; // ship part above
        boolean d = false; // ship part below
        // Inner-loop breaks leave only the y loop, so the outer loop also tests !water to stop.
        for (int x2 = minx - 1; x2 <= _matrix[i][j].x + 1 && !water; x2++) {
            for (int y2 = _matrix[i][j].y - 1; y2 <= _matrix[i][j].y + 1; y2++) {
                if (x2 < 0 || x2 >= _colls || y2 < 0 || y2 >= _rows)
                    continue;
                BattleshipsItem tile = _matrix[x2][y2];
                // Any given Dot or Island touching the cell, even diagonally, rules out a ship
                // here.
                if (tile.task == BattleshipsItemType.Dot || tile.task == BattleshipsItemType.Island) {
                    water = true;
                    break;
                }
                // A given end piece forces water unless this cell is where its ship continues. For
                // example, a given Bottom directly below (dy = 1) allows a ship cell above it, but
                // a Bottom anywhere else nearby does not.
                if (tile.task == BattleshipsItemType.Bottom && !(x2 - _matrix[i][j].x == 0 && y2 - _matrix[i][j].y == 1)) {
                    water = true;
                    break;
                }
                if (tile.task == BattleshipsItemType.Top && !(x2 - _matrix[i][j].x == 0 && y2 - _matrix[i][j].y == -1)) {
                    water = true;
                    break;
                }
                if (tile.task == BattleshipsItemType.Left && !(x2 - _matrix[i][j].x == -1 && y2 - _matrix[i][j].y == 0)) {
                    water = true;
                    break;
                }
                if (tile.task == BattleshipsItemType.Right && !(x2 - _matrix[i][j].x == 1 && y2 - _matrix[i][j].y == 0)) {
                    water = true;
                    break;
                }
                if ((tile.task == BattleshipsItemType.Bottom
                        || tile.task == BattleshipsItemType.Top
                        || tile.task == BattleshipsItemType.Left
                        || tile.task == BattleshipsItemType.Right
                        || tile.task == BattleshipsItemType.Square)
                        || !(tile.input == BattleshipsItemType.Empty
                        || tile.input == BattleshipsItemType.Water)) {
                    // A ship part on a diagonal forces water, because ships may not touch corner
                    // to corner. Orthogonal ship neighbours are recorded by side.
                    if (Math.abs(x2 - _matrix[i][j].x) == 1 && Math.abs(y2 - _matrix[i][j].y) == 1) {
                        water = true;
                        break;
                    }
                    if (x2 < _matrix[i][j].x) a = true;
                    if (x2 > _matrix[i][j].x) b = true;
                    if (y2 < _matrix[i][j].y) c = true;
                    if (y2 > _matrix[i][j].y) d = true;
                }
            }
        }
        boolean lineEndH = false, lineEndV = false;
        if (a || b)
            lineEndH = true;
        if (c || d)
            lineEndV = true;
        // Ship neighbours on both a horizontal and a vertical side would form a bend, so the cell
        // must be water.
        if (lineEndH && lineEndV)
            water = true;

        // The clone is taken before any change so that the history entry holds the state before
        // the edit.
        BattleshipsItem o = _matrix[i][j].clone();
        if (water) {
            if (_matrix[i][j].input != BattleshipsItemType.Water) {
                _matrix[i][j].input = BattleshipsItemType.Water;
                addHist(o, _matrix[i][j].clone());
                onChange();
            }
            return;
        }

        if (!_matrix[i][j].input.isShip()) {
            // A new ship cell is placed as a plain Square; fixShips in onChange then reshapes
            // finished runs into end pieces.
            _matrix[i][j].input = BattleshipsItemType.Square;
            addHist(o, _matrix[i][j].clone());
            onChange();
        }
    }


    /**
     * Reshapes the player's ship cells and rebuilds the list of completed ships. A row pass and
     * then a column pass collect runs of ship cells (given or input) whose cross-direction
     * neighbours are water or empty. A water cell or the end of a line closes the current run.
     */
    private void fixShips() {
        _shipsMarked.clear();
        ArrayList<Integer> tmp = new ArrayList<>();
        for (int j = 0; j < _rows; j++) {
            // Closes a run that reached the end of the previous row. At j = 0 the list is empty,
            // so index -1 is never used.
            finShipX(tmp, j - 1);
            for (int i = 0; i < _colls; i++) {
                if ((_matrix[i][j].task == BattleshipsItemType.Empty && (_matrix[i][j].input == BattleshipsItemType.Empty || _matrix[i][j].input == BattleshipsItemType.Water))) { // water
                    finShipX(tmp, j);
                } else {
                    // A cell with a ship above or below belongs to a vertical ship, so the row
                    // pass does not add it.
                    if ((j - 1 < 0 || j - 1 >= _rows || (_matrix[i][j - 1].task == BattleshipsItemType.Empty && (_matrix[i][j - 1].input == BattleshipsItemType.Empty || _matrix[i][j - 1].input == BattleshipsItemType.Water)))
                            && (j + 1 < 0 || j + 1 >= _rows || (_matrix[i][j + 1].task == BattleshipsItemType.Empty && (_matrix[i][j + 1].input == BattleshipsItemType.Empty || _matrix[i][j + 1].input == BattleshipsItemType.Water))))
                        tmp.add(i);
                }
            }
        }
        finShipX(tmp, _rows - 1);

        for (int i = 0; i < _colls; i++) {
            // Before this call tmp is empty, because the final finShipX above always clears it, so
            // the column pass starts fresh.
            finShipY(tmp, i - 1);
            for (int j = 0; j < _rows; j++) {
                if ((_matrix[i][j].task == BattleshipsItemType.Empty && (_matrix[i][j].input == BattleshipsItemType.Empty || _matrix[i][j].input == BattleshipsItemType.Water))) {
                    finShipY(tmp, i);
                } else {
                    if ((i - 1 < 0 || i - 1 >= _colls || (_matrix[i - 1][j].task == BattleshipsItemType.Empty && (_matrix[i - 1][j].input == BattleshipsItemType.Empty || _matrix[i - 1][j].input == BattleshipsItemType.Water)))
                            && (i + 1 < 0 || i + 1 >= _colls || (_matrix[i + 1][j].task == BattleshipsItemType.Empty && (_matrix[i + 1][j].input == BattleshipsItemType.Empty || _matrix[i + 1][j].input == BattleshipsItemType.Water))))
                        tmp.add(j);
                }
            }
        }
        finShipY(tmp, _colls - 1);

        // A one-cell ship is found by both passes but stored once, because addShip compares
        // hashes.
        _shipsMarkedCount.clear();
        for (int[] marks : _shipsMarked) {
            if (_shipsMarkedCount.containsKey(marks[0]))
                _shipsMarkedCount.put(marks[0], _shipsMarkedCount.get(marks[0]) + 1);
            else
                _shipsMarkedCount.put(marks[0], 1);
        }
    }

    /**
     * Closes a vertical run in column i, where list holds row indices. Empty-task cells are shaped
     * as Dot, or as Top, Square and Bottom, while given pieces keep their type. The run is then
     * recorded as complete if its ends are a Dot, or a Top and a Bottom.
     */
    private void finShipY(ArrayList<Integer> list, int i) {
        if (list.size() == 1) {
            if (_matrix[i][list.get(0)].task == BattleshipsItemType.Empty)
                _matrix[i][list.get(0)].input = BattleshipsItemType.Dot;
        } else if (list.size() > 1) {
            for (int k = 0; k < list.size(); k++) {
                if (k == 0) {
                    if (_matrix[i][list.get(k)].task == BattleshipsItemType.Empty)
                        _matrix[i][list.get(k)].input = BattleshipsItemType.Top;
                } else if (k == list.size() - 1) {
                    if (_matrix[i][list.get(k)].task == BattleshipsItemType.Empty)
                        _matrix[i][list.get(k)].input = BattleshipsItemType.Bottom;
                } else {
                    if (_matrix[i][list.get(k)].task == BattleshipsItemType.Empty)
                        _matrix[i][list.get(k)].input = BattleshipsItemType.Square;
                }
            }
        }
        if (list.size() > 0) {
            if (list.size() == 1) {
                if (_matrix[i][list.get(0)].input == BattleshipsItemType.Dot || _matrix[i][list.get(0)].task == BattleshipsItemType.Dot)
                    addShip(list.size(), i, list.get(0), i, list.get(0));
            } else if (list.size() > 1) {
                boolean a = _matrix[i][list.get(0)].input == BattleshipsItemType.Top || _matrix[i][list.get(0)].task == BattleshipsItemType.Top;
                boolean b = _matrix[i][list.get(list.size() - 1)].input == BattleshipsItemType.Bottom || _matrix[i][list.get(list.size() - 1)].task == BattleshipsItemType.Bottom;
                if (a && b)
                    addShip(list.size(), i, list.get(0), i, list.get(list.size() - 1));
            }
        }
        list.clear();
    }

    /**
     * The horizontal counterpart of finShipY: list holds column indices in row j, the shapes are
     * Left, Square and Right, and completion needs Left and Right ends.
     */
    private void finShipX(ArrayList<Integer> list, int j) {
        if (list.size() == 1) {
            if (_matrix[list.get(0)][j].task == BattleshipsItemType.Empty)
                _matrix[list.get(0)][j].input = BattleshipsItemType.Dot;
        } else if (list.size() > 1) {
            for (int k = 0; k < list.size(); k++) {
                if (k == 0) {
                    if (_matrix[list.get(k)][j].task == BattleshipsItemType.Empty)
                        _matrix[list.get(k)][j].input = BattleshipsItemType.Left;
                } else if (k == list.size() - 1) {
                    if (_matrix[list.get(k)][j].task == BattleshipsItemType.Empty)
                        _matrix[list.get(k)][j].input = BattleshipsItemType.Right;
                } else {
                    if (_matrix[list.get(k)][j].task == BattleshipsItemType.Empty)
                        _matrix[list.get(k)][j].input = BattleshipsItemType.Square;
                }
            }
        }
        if (list.size() > 0) {
            if (list.size() == 1) {
                if (_matrix[list.get(0)][j].input == BattleshipsItemType.Dot || _matrix[list.get(0)][j].task == BattleshipsItemType.Dot)
                    addShip(list.size(), list.get(0), j, list.get(0), j);
            } else if (list.size() > 1) {
                boolean a = _matrix[list.get(0)][j].input == BattleshipsItemType.Left || _matrix[list.get(0)][j].task == BattleshipsItemType.Left;
                boolean b = _matrix[list.get(list.size() - 1)][j].input == BattleshipsItemType.Right || _matrix[list.get(list.size() - 1)][j].task == BattleshipsItemType.Right;
                if (a && b)
                    addShip(list.size(), list.get(0), j, list.get(list.size() - 1), j);
            }
        }
        list.clear();
    }


    /**
     * Skips a ship that is already recorded. For example, a single Dot at (3,4) yields hash 143403
     * in both passes and is stored only once.
     */
    private void addShip(int h, int x1, int y1, int x2, int y2) {
        int mark = getShipHash(h, x1, y1, x2, y2);
        for (int[] marks : _shipsMarked) {
            if (marks[1] == mark)
                return;
        }
        _shipsMarked.add(new int[]{h, mark});
    }


    @Override
    public void updatePageState(float pageX, float pageY, float pageScale) {
        _pageX = pageX;
        _pageY = pageY;
        _pageScale = pageScale;
        _dx = pageX + Settings.x * pageScale;
        _dy = pageY + Settings.y * pageScale;
        _scale = Math.min(Settings.height * pageScale / _h, Settings.width * pageScale / _w);
        _dw = _w * _scale;
        _dh = _h * _scale;
    }

    @Override
    public void release() {
        disposed = true;
        cleanTextures();
    }

    @Override
    public void pause() {
        cleanTextures();
    }

    /**
     * Frees the GL texture and recycles the bitmap. renderImg reloads both lazily, and draw shows
     * nothing until it has.
     */
    private void cleanTextures() {
        if (_tex != null) {
            _view.getTextureEngine().deleteTexture(_tex);
            _tex = null;
        }
        if (_bmp != null) {
            _bmp.recycle();
            _bmp = null;
        }
    }

    /**
     * fixShips must run before checkWin, because it rewrites ship shapes in input, and checkWin
     * reads those shapes. A win hides the keyboard and reloads the page texture so the dimmed
     * solution is painted.
     */
    public void onChange() {
        changed();
        fixShips();
        checkWin();
        if (_isWin) {
            _parent.hideKeyboard();
            _parent.reloadTexture();
        }
        _parent.redraw();
    }

    @Override
    public void Load() {
        synchronized (_sync) {
            HashMap<String, String> data = CloudSaver.load(_parent.Magazine, this);
            if (data == null || data.size() == 0)
                return;

            setDone(data.get("isDone") != null && data.get("isDone").equals("1"), false);
            if (isDone())
                setTransparent();

            String s = data.get("s");
            if (s == null)
                return;
            try {
                if (s.length() > 2) {
                    // Dropping the "v1" prefix leaves the entries. split drops the trailing empty
                    // piece after the last ";".
                    s = s.substring(2, s.length());
                    String[] parts = s.split(";");
                    for (String part : parts) {
                        String[] details = part.split(",");
                        int x = Integer.parseInt(details[0]);
                        int y = Integer.parseInt(details[1]);

                        _matrix[x][y].input = BattleshipsItemType.fromInt(Integer.parseInt(details[2]));
                    }
                }
            } catch (Exception e) {
                // A malformed entry stops parsing there. Entries already applied stay, and the
                // rest are skipped.
                Log.e(Game.TAG, e.getMessage(), e);
            }

            fixShips();
            checkWin();
            _parent.redraw();
        }
    }

    @Override
    public ArrayList<String[]> GetSaveData() {
        ArrayList<String[]> ress = new ArrayList<>();

        if (!isDone()) {
            StringBuilder result = new StringBuilder();
            result.append("v1");
            for (int i = 0; i < _colls; i++) {
                for (int j = 0; j < _rows; j++) {
                    BattleshipsItem item = _matrix[i][j];
                    if (item.input != BattleshipsItemType.Empty) {
                        result.append("" + item.x + "," + item.y + "," + item.input.getValue() + ";");
                    }
                }
            }
            ress.add(new String[]{"s", result.toString()});
        } else {
            ress.add(new String[]{"s", null});
        }

        ress.add(new String[]{"isDone", isDone() ? "1" : "0"});
        return ress;
    }

    /**
     * The puzzle is won when every solution ship cell holds a ship in input or task, and no
     * non-ship cell holds a ship input. Water marks do not matter, so an unmarked sea cell does
     * not block a win.
     */
    private void checkWin() {
        if (isDone())
            return;
        for (int i = 0; i < _colls; i++) {
            for (int j = 0; j < _rows; j++) {
                BattleshipsItem p = _matrix[i][j];
                if ((p.answer.isShip() && (!p.input.isShip() && !p.task.isShip()))
                        || (!p.answer.isShip() && (p.input.isShip())))
                    return;
            }
        }

        _isWin = true;
        if (!isDone()) {
            setDone(true);
            setTransparent();

            DBUtil.postScoreResult(_parent.Magazine, this);
        }
    }

    /**
     * Changes the colour objects held in _settings to alpha 0.1 rather than copies of them, which
     * dims the solved board in later renders.
     */
    private void setTransparent() {
        _settings.cell_color.setA(0.1f);
        _settings.cell_border_color.setA(0.1f);
        _settings.header_cell_color.setA(0.1f);
        _settings.header_border_color.setA(0.1f);
        _settings.outer_border_color.setA(0.1f);
        _settings.text_color.setA(0.1f);
        _settings.header_text_color.setA(0.1f);
        _settings.ship_color.setA(0.1f);
    }

    @Override
    public boolean applyHint() {
        BattleshipsItem cell = _matrix[_helpCursorX][_helpCursorY];
        BattleshipsItem prev = cell.clone();
        BattleshipsItemType dtype = cell.input;
        cell.input = cell.answer.isShip() ? BattleshipsItemType.Square : BattleshipsItemType.Water;
        onChange();
        if (dtype == cell.input) {
            _hintTime = 1E8f;
        } else {
            addHist(prev, cell.clone());
        }
        return true;
    }

    /**
     * Opens the battleship keyboard only when it is hidden or showing another type, then syncs the
     * undo and redo buttons and re-highlights the current tool. Returns whether it opened the
     * keyboard.
     */
    private boolean showKeyboard() {
        if (Game.mKeyboard != null && (!Game.mKeyboard.isVisible() || Game.mKeyboard.mCurrentType != KeyboardView.KeyboardType.battleship)) {
            _parent.showKeyboard(KeyboardView.KeyboardType.battleship, this);
            UpdateHistoryButton();
            selectKey(-1);
            return true;
        }
        return false;
    }

    /**
     * Undo (3) is enabled when at least one entry is applied; redo (4) when an entry lies at the
     * seek index. After two edits, seek and size are both 2, so undo is on and redo is off.
     */
    private void UpdateHistoryButton() {
        Game.mKeyboard.setEnabledButton((char) 3, _historySeek > 0);
        Game.mKeyboard.setEnabledButton((char) 4, _historySeek >= 0 && _historySeek < _history.size());
    }

    @Override
    public boolean keyPress(KeyEvent event, ArrayList<String> board, int x, int y) {
        if (isDone())
            return false;

        if (y == -1)
            return true;

        switch (y) {
            case 3:
                if (_historySeek <= 0)
                    return true;
                // Undo steps the seek back and restores that entry's before-state. With three
                // entries and seek 3, undo restores entry 2's before-state and leaves seek at 2.
                _historySeek--;
                HistoryItem<BattleshipsItem> current = _history.get(_historySeek);
                if (current != null && current.last != null) {
                    _matrix[current.last.x][current.last.y].input = current.last.input;
                    finger.set(current.last.x * _tileSize, current.last.y * _tileSize);
                    ensureCursorVisible();
                }
                onChange();
                if (_historySeek <= 0) {
                    Game.mKeyboard.setEnabledButton((char) 3, false);
                }
                Game.mKeyboard.setEnabledButton((char) 4, true);
                return true;
            case 4:
                // Redo reapplies the after-state at the seek index and then advances. From seek 2
                // it applies entry 2's after-state and returns to 3.
                if (_historySeek >= 0 && _historySeek < _history.size()) {
                    HistoryItem<BattleshipsItem> current1 = _history.get(_historySeek);
                    if (current1 != null && current1.current != null) {
                        _matrix[current1.current.x][current1.current.y].input = current1.current.input;
                        finger.set(current1.current.x * _tileSize, current1.current.y * _tileSize);
                        ensureCursorVisible();
                    }
                    onChange();
                    _historySeek++;
                    if (_historySeek < 0 || _historySeek >= _history.size()) {
                        Game.mKeyboard.setEnabledButton((char) 4, false);
                    }
                    Game.mKeyboard.setEnabledButton((char) 3, true);
                }
                return true;
            case 13:
            case 14:
            case 15:
                selectKey(y);
                break;
            case 16:
                // Toggles the stored JAPAN_KEYBOARD setting, then re-highlights the current tool
                // for the new mode.
                setUseKeyboard(!useKeyboard());
                selectKey(-1);
                break;
        }
        return true;
    }

    /**
     * -1 re-highlights the current key. Without the JAPAN_KEYBOARD setting, key 16 is highlighted
     * alongside the tool.
     */
    private void selectKey(int x) {
        if (x == -1)
            x = _selectedKey;
        if (_selectedKey != x)
            _lastSelectedKey = _selectedKey;
        _selectedKey = x;
        char[] c = useKeyboard() ? new char[]{(char) x} : new char[]{(char) x, (char) 16};
        Game.mKeyboard.setCharsSelected(c);
    }

    @Override
    public void resetPuzzle() {
        for (int j = 0; j < _rows; j++) {
            for (int i = 0; i < _colls; i++) {
                _matrix[i][j].input = BattleshipsItemType.Empty;
            }
        }
        _history.clear();
        _historySeek = -1;
        UpdateHistoryButton();
        onChange();
        _parent.redraw();
    }

    @Override
    public boolean hasHelp() {
        return true;
    }

    @Override
    public boolean hasReset() {
        return true;
    }

    @Override
    public String helpPreviewText() {
        selectKey(7);
        return null;
    }

    @Override
    public void lostFocus() {
        if (_selectedKey == 7)
            selectKey(_lastSelectedKey);
    }

    /**
     * Scrolls the page so that the cell at finger lies on screen and above the keyboard. For
     * example, cy = 900 with ts = 64 and a 300-pixel keyboard on a 1000-pixel screen gives max
     * 700, so the board moves up by 964 - 700 = 264.
     */
    public void ensureCursorVisible() {
        float ts = _tileSize * _scale;
        float cx = _dx + finger.x * _scale;
        float cy = _dy + finger.y * _scale;
        float nx = _dx, ny = _dy;
        float keyboardHeight = Game.mKeyboard != null && Game.mKeyboard.isVisible() ? Game.mKeyboard.getVisibleHeight() : 0;
        float max = _parent.ScreenHeight - keyboardHeight;
        if (cx < 0)
            nx = _dx - cx;
        else if (cx + ts > _parent.ScreenWidth)
            nx = _dx - (cx + ts - _parent.ScreenWidth);
        if (cy < 0)
            ny = _dy - cy;
        else if (cy + ts > max)
            ny = _dy - (cy + ts - max);
        // The horizontal shift is cancelled when it would pull the page's right edge inside the
        // screen's right edge.
        float dx = nx - (_dx) + _parent.getPageX() + _parent.getPageWidth() - _parent.ScreenWidth;
        if (dx < 0)
            nx = _dx;
        // The values passed to moveTo are the parent's current offset plus the required shift.
        float ddx = nx - (_dx - _parent.Dx);
        float ddy = ny - (_dy - _parent.Dy);
        _parent.moveTo(ddx, ddy);
    }

    @Override
    public void keyboardSizeChanged(int h) {
        ensureCursorVisible();
    }

    /**
     * Discards any redo entries beyond the seek before pushing, so a new edit after an undo drops
     * the undone branch. For example, with size 5 and seek 3, two entries are popped, the push
     * makes size 4, and seek becomes 4.
     */
    private void addHist(BattleshipsItem o, BattleshipsItem c) {
        if (_historySeek != -1) {
            while (_historySeek < _history.size()) {
                _history.pop();
            }
        }
        _history.push(new HistoryItem<>(o, c));
        _historySeek = _history.size();
        Game.mKeyboard.setEnabledButton((char) 3, true);
        Game.mKeyboard.setEnabledButton((char) 4, false);
    }

    private boolean useKeyboard() {
        return com.obnevo.puzzlemagazine.Settings.JAPAN_KEYBOARD;
    }

    /**
     * Stores the flag through Settings using the parent's Context and returns the value now in
     * effect.
     */
    private boolean setUseKeyboard(boolean value) {
        com.obnevo.puzzlemagazine.Settings.setJapanKeyboard(_parent.Context, value);
        return com.obnevo.puzzlemagazine.Settings.JAPAN_KEYBOARD;
    }
    private int getShipHash(int shipLength, int x1, int y1, int x2, int y2) {
        // Packs the ship into one int in base-10 positions. Length 1 at (3,4) to (3,4) gives 3 +
        // 400 + 3000 + 40000 + 100000 = 143403.
        return x1 + y1 * 100 + x2 * 1000 + y2 * 10000 + shipLength * 100000;
    }

}
