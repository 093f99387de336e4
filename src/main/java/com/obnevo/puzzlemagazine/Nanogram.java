/*
 * Runs an interactive nonogram grid. Clue numbers sit in the top rows and left columns, and the
 * player cycles cells of the lower-right input area between empty, filled and crossed. The
 * constructor reads the solution matrix, restores saved marks through Load, then runs checkWin and
 * crossoutTasks, so a reopened puzzle shows its state at once. Single taps cycle one cell, and
 * long-press or double-tap drags paint a straight run; each finished change goes through onChange,
 * which strikes satisfied clues and checks for a win. renderTex paints the static grid onto a
 * Canvas, while draw paints the marks each frame using the offsets and scale set by
 * updatePageState.
 */
package com.obnevo.puzzlemagazine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.opengl.GLES10;
import android.util.Log;
import android.view.MotionEvent;

import com.angle.AngleSurfaceView;
import com.angle.AngleVector;
import com.obnevo.puzzlemagazine.googleplay.CloudSaver;
import com.obnevo.puzzlemagazine.model.NanogramElement;
import com.obnevo.puzzlemagazine.model.PageObjectElement;
import com.obnevo.puzzlemagazine.util.Triplet;

import java.util.ArrayList;
import java.util.HashMap;

import javax.microedition.khronos.opengles.GL10;

/**
 * _matrix is indexed [column][row]. The constructor makes every cell at or beyond (_xQuest,
 * _yQuest) an Input cell; the other cells keep the type read from the database.
 */
public class Nanogram extends PageObject {
    private final Context _context;
    private final AngleSurfaceView _view;
    /**
     * Layout colours and border widths. setTransparent changes the alpha of these colours in
     * place.
     */
    private final NanogramElement _settings;
    /**
     * Scratch space used for clue cells only: crossoutTasks writes each clue's struck-or-not state
     * here before copying it into the clue cell's mark.
     */
    private final NanogramItemMarkType[][] _bufferMatrix;
    private final NanogramItem[][] _matrix;
    /**
     * Size of one cell in the unscaled layout units that _w, _h and all touch-to-cell conversions
     * use.
     */
    private final float _tileSize = 20f;
    /**
     * First input column; the columns before it hold the row clues.
     */
    private final int _xQuest;
    /**
     * First input row; the rows above it hold the column clues.
     */
    private final int _yQuest;
    private final int Rows;
    private final int Colls;
    private final float _w, _h;
    /**
     * Region handed to G.draw for a crossed (X) input cell. _cursor below is used both for filled
     * cells and for the clue strike bar.
     */
    private final int[] _crossMark = new int[]{2 * 169, 2 * 311, 113, -113};
    protected int[] _cursor = new int[]{4 * 172, 23, 16, -16};
    /**
     * Set by updatePageState. _dx and _dy are the grid's on-screen origin, and _scale turns screen
     * pixels into layout units, so (screenX - _dx) / _scale / _tileSize gives a column.
     */
    protected float _dx, _dy, _dh, _dw, _scale;
    /**
     * Screen position of the last ACTION_DOWN. Taps must stay within 20 px of it and long presses
     * within 100 px.
     */
    private AngleVector mClickPosition = new AngleVector();
    private AngleVector _currPos = new AngleVector();
    private Point _firstPos = new Point();
    /**
     * Press time in milliseconds, or -1 when no long press may start; step compares it with the
     * clock.
     */
    private long _downTime = -1;
    private boolean _drag = false;
    private DragDirection _dragDirection = DragDirection.None;
    /**
     * Mark that markBatch paints over the dragged line.
     */
    private NanogramItemMarkType _dragMark;
    /**
     * Marks of the whole dragged row or column, captured when the drag direction is fixed, so
     * cells the finger leaves again get their old marks back.
     */
    private NanogramItemMarkType[] _orig;
    /**
     * Cell and time of the last tap that changed a mark. A new press on the same cell within 500
     * ms starts a drag.
     */
    private Point _lastCurUp = new Point(-1, -1);
    private long _lastCurUpTime;
    private Object _sync = new Object();
    /**
     * _scale as it was at ACTION_DOWN; a release counts as a tap only if the page was not zoomed
     * in between.
     */
    private float _mscale;
    /**
     * Last cell handled during a drag, so markBatch runs only when the finger enters a new cell.
     */
    private Point _lastCursor = new Point(-1, -1);
    private boolean _isWin;

    /**
     * Example: a 15 by 20 matrix gives Colls 15, Rows 20, _w 300 and _h 400 in layout units. The
     * matrix needs at least one column, since Rows is read from _matrix[0].
     */
    public Nanogram(AngleSurfaceView view, Context cnt, PageScreen parent, PageObjectElement pe) {
        super(parent, pe, false);
        _settings = (NanogramElement) pe;
        _view = view;
        _context = cnt;
        Triplet<NanogramItem[][], Integer, Integer> nData = DBUtil.readNanogram(_parent.Magazine.id, pe.id, pe.src);
        _matrix = nData.A;
        _xQuest = nData.B;
        _yQuest = nData.C;
        Colls = _matrix.length;
        Rows = _matrix[0].length;
        _w = Colls * _tileSize;
        _h = Rows * _tileSize;
        _bufferMatrix = new NanogramItemMarkType[Colls][Rows];
        // Every cell right of the row clues and below the column clues becomes an input cell,
        // whatever type was stored for it.
        for (int y = _yQuest; y < Rows; y++)
            for (int x = _xQuest; x < Colls; x++)
                _matrix[x][y].type = NanogramItemType.Input;
        // Load must run before checkWin and crossoutTasks, because both read the restored marks.
        // crossoutTasks also overwrites the saved marks of clue cells that have a positive value.
        Load();
        checkWin();
        crossoutTasks();
    }

    @Override
    public void renderTex(Paint p, Canvas c, float ox, float oy, float ow, float oh, float oScale, float cx, float cy) {
        // Fits the grid into the given box while keeping its aspect ratio. For _w 300 and _h 400
        // in a 600 by 600 box, scale is min(1.5, 2) = 1.5, so each tile is 30 px.
        float scale = Math.min(oh / _h, ow / _w);
        float tileSize = scale * _tileSize;
        // Cells are painted before the numbers so the text lies on top of the clue fills.
        renderCells(p, c, ox, oy, tileSize, scale);
        renderText(p, c, ox, oy, tileSize, scale);
    }

    /**
     * Paints in layers, each over the one before: cell fills, input borders, clue borders,
     * five-cell delimiters, the line between the clue and input areas, and the outer frame.
     */
    private void renderCells(Paint p, Canvas c, float ox, float oy, float tileSize, float scale) {
        NanogramItem item;
        float nx;
        float ny;
        {
            Paint headerCell = new Paint();
            headerCell.setStyle(Paint.Style.FILL);
            headerCell.setColor(_settings.header_cell_color.getColor());

            Paint cell = new Paint();
            cell.setStyle(Paint.Style.FILL);
            cell.setColor(_settings.cell_color.getColor());

            Paint winCell = new Paint();
            winCell.setStyle(Paint.Style.FILL);
            winCell.setColor(_settings.mark_color.getColor());

            for (int y = 0; y < Rows; y++) {
                ny = y * tileSize + oy;
                for (int x = 0; x < Colls; x++) {
                    item = _matrix[x][y];
                    nx = x * tileSize + ox;
                    if (item.type == NanogramItemType.Task)
                        c.drawRect(new RectF(nx, ny, nx + tileSize, ny + tileSize), headerCell);
                    else if (item.type == NanogramItemType.Input) {
                        // Once solved, answer cells are filled with the mark colour so the
                        // finished picture is part of the painted texture. onChange calls
                        // reloadTexture on a win.
                        if (isDone() && item.answer == NanogramItemMarkType.Mark)
                            c.drawRect(new RectF(nx, ny, nx + tileSize, ny + tileSize), winCell);
                        else
                            c.drawRect(new RectF(nx, ny, nx + tileSize, ny + tileSize), cell);
                    }
                }
            }
        }

        { //CELL BORDER
            Paint cellBorder = new Paint();
            cellBorder.setColor(_settings.cell_border_color.getColor());
            // Border widths scale with the page but are floored and kept at least 1 px. A width of
            // 0.8 at scale 1.5 gives floor(1.2) = 1; a width of 2 gives 3.
            float strokew = (float) Math.floor(_settings.cell_border_width * scale);
            if (strokew < 1)
                strokew = 1;
            cellBorder.setStrokeWidth(strokew);
            cellBorder.setStyle(Paint.Style.STROKE);

            for (int y = 0; y < Rows; y++) {
                ny = y * tileSize + oy;
                for (int x = 0; x < Colls; x++) {
                    item = _matrix[x][y];
                    nx = x * tileSize + ox;
                    if (item.type == NanogramItemType.Input)
                        c.drawRect(new RectF(nx, ny, nx + tileSize, ny + tileSize), cellBorder);
                }
            }
        }

        { //HEADER BORDER
            Paint headBorder = new Paint();
            headBorder.setColor(_settings.header_border_color.getColor());
            float strokew = (float) Math.floor(_settings.header_border_width * scale);
            if (strokew < 1)
                strokew = 1;
            headBorder.setStrokeWidth(strokew);
            headBorder.setStyle(Paint.Style.STROKE);

            for (int y = 0; y < Rows; y++) {
                ny = y * tileSize + oy;
                for (int x = 0; x < Colls; x++) {
                    item = _matrix[x][y];
                    nx = x * tileSize + ox;
                    if (item.type == NanogramItemType.Task)
                        c.drawRect(new RectF(nx, ny, nx + tileSize, ny + tileSize), headBorder);
                }
            }
        }

        { //DELIMITER BORDER
            Paint delBorder = new Paint();
            delBorder.setColor(_settings.delimiter_border_color.getColor());
            float strokew = (float) Math.floor(_settings.delimiter_border_width * scale);
            if (strokew < 1)
                strokew = 1;
            delBorder.setStrokeWidth(strokew);
            delBorder.setStyle(Paint.Style.STROKE);

            // Delimiters start at the first input row and column and repeat every five cells,
            // spanning the full grid including the clue areas. With _yQuest 4 and Rows 20, lines
            // fall at rows 4, 9, 14 and 19.
            for (int y = _yQuest; y < Rows; y += 5) {
                ny = y * tileSize + oy;
                c.drawLine(ox, ny, ox + _w * scale, ny, delBorder);
            }
            for (int x = _xQuest; x < Colls; x += 5) {
                nx = x * tileSize + ox;
                c.drawLine(nx, oy, nx, oy + _h * scale, delBorder);
            }
        }

        { //INNER BORDER
            Paint innerBorder = new Paint();
            innerBorder.setColor(_settings.inner_border_color.getColor());
            float strokew = (float) Math.floor(_settings.inner_border_width * scale);
            if (strokew < 1)
                strokew = 1;
            innerBorder.setStrokeWidth(strokew);
            innerBorder.setStyle(Paint.Style.STROKE);

            // These two lines mark the boundary between the clue area and the input area.
            c.drawLine(ox, _yQuest * tileSize + oy, ox + _w * scale, _yQuest * tileSize + oy, innerBorder);
            c.drawLine(_xQuest * tileSize + ox, oy, _xQuest * tileSize + ox, oy + _h * scale, innerBorder);
        }

        { //OUTER BORDER
            Paint outerBorder = new Paint();
            outerBorder.setColor(_settings.outer_border_color.getColor());
            float strokew = (float) Math.floor(_settings.outer_border_width * scale);
            if (strokew < 1)
                strokew = 1;
            outerBorder.setStrokeWidth(strokew);
            outerBorder.setStyle(Paint.Style.STROKE);

            // The frame length uses _w * scale, which equals Colls * tileSize.
            c.drawLine(ox, oy, ox + _w * scale, oy, outerBorder);
            c.drawLine(ox, oy + _h * scale, ox + _w * scale, oy + _h * scale, outerBorder);

            c.drawLine(ox, oy, ox, oy + _h * scale, outerBorder);
            c.drawLine(ox + _w * scale, oy, ox + _w * scale, oy + _h * scale, outerBorder);
        }

    }

    /**
     * Draws the clue numbers. The shared Paint p is reconfigured here for bold, left-aligned,
     * anti-aliased text.
     */
    private void renderText(Paint p, Canvas c, float ox, float oy, float tileSize, float scale) {
        p.setLinearText(true);
        p.setStyle(Paint.Style.FILL);
        p.setAntiAlias(true);
        p.setTextAlign(Paint.Align.LEFT);
        p.setTypeface(Typeface.DEFAULT_BOLD);
        p.setFakeBoldText(false);
        float nx;
        float ny;
        NanogramItem item;
        {
            Paint cross = new Paint();
            cross.setColor(_settings.mark_color.getColor());
            float strokew = (float) Math.floor(2 * scale);
            if (strokew < 1)
                strokew = 1;
            cross.setStrokeWidth(strokew);
            cross.setStyle(Paint.Style.STROKE);
            for (int y = 0; y < Rows; y++) {
                ny = y * tileSize + oy;
                for (int x = 0; x < Colls; x++) {
                    item = _matrix[x][y];
                    nx = x * tileSize + ox;
                    // Zero clues are left blank.
                    if (item.type == NanogramItemType.Task && item.value != 0) {
                        p.setColor(_settings.text_color.getColor());
                        // Text size is tileSize / 1.3 cut to an int; a 30 px tile gives 23.
                        p.setTextSize((int) (tileSize / 1.3f));
                        float fontHeight = p.getTextSize();
                        // midY comes out negative, so ny - midY puts the baseline below the tile's
                        // top. For tile 30 and font 23, midY = 15 - 15.33 - 23 = -23.33, so the
                        // baseline sits 23.33 px down.
                        float midY = tileSize / 2f - fontHeight / 1.5f - fontHeight;
                        // Centres the number by subtracting half its measured width from the
                        // tile's middle.
                        float midX = tileSize / 2f - p.measureText("" + item.value) / 2f;
                        c.drawText("" + item.value, nx + midX, ny - midY, p);
                    }
                }
            }
        }
    }

    @Override
    public void draw(GL10 gl) {
        // Clears the parent's redraw flag each frame; the touch and mark handlers set it again
        // when something changes.
        _parent.doDraw = false;
        // Once solved, renderCells paints the answer cells itself, so no marks are drawn here.
        if (!isDone()) {
            G.bindTexture(Game.mGameTexture, gl, GLES10.GL_LINEAR);
            gl.glColor4f(_settings.mark_color.fr, _settings.mark_color.fg, _settings.mark_color.fb, _settings.mark_color.fa);
            // Uses the live _scale, _dx and _dy from updatePageState rather than the texture
            // scale, so the marks follow zooming and scrolling.
            float tileSize = _scale * _tileSize;
            for (int y = 0; y < Rows; y++) {
                for (int x = 0; x < Colls; x++) {
                    NanogramItem item = _matrix[x][y];
                    if (item.type == NanogramItemType.Input)
                        if (item.mark == NanogramItemMarkType.Mark) {
                            float nx = x * tileSize + _dx;
                            float ny = y * tileSize + _dy;
                            G.draw(gl, _cursor, nx, ny, tileSize, tileSize);
                        } else if (item.mark == NanogramItemMarkType.X) {
                            float nx = x * tileSize + _dx;
                            float ny = y * tileSize + _dy;
                            G.draw(gl, _crossMark, nx, ny, tileSize, tileSize);
                        }

                    // A clue cell whose mark is Mark was satisfied by crossoutTasks. It gets a bar
                    // 60% of the tile wide and 10% high, placed 20% from the left and 45% from the
                    // top, striking through the number.
                    if (item.type == NanogramItemType.Task && item.mark == NanogramItemMarkType.Mark) {
                        float nx = x * tileSize + _dx + 0.2f * tileSize;
                        float ny = y * tileSize + _dy + 0.45f * tileSize;
                        float h = tileSize * 0.1f;
                        float w = tileSize * 0.6f;
                        G.draw(gl, _cursor, nx, ny, w, h);
                    }
                }
            }
            super.draw(gl);
        }
    }

    @Override
    public void step(float passed) {
        // Scrolling cancels a pending long press.
        if (_parent.IsScrolling)
            _downTime = -1;
        // Long press: the finger has been down more than 150 ms, no drag is running, and it stayed
        // within 100 px of the press point. The drag paints the mark that follows the pressed
        // cell's current one, so pressing an empty cell paints filled cells. Once _drag is set,
        // this cannot fire again until the drag ends.
        if (_downTime != -1 &&
                System.currentTimeMillis() - _downTime > 150 &&
                !_drag &&
                mClickPosition.distance(_currPos.mX, _currPos.mY) < 100) {
            // These are layout coordinates, not cell indexes; getMark divides by _tileSize itself.
            int x = (int) ((_currPos.mX - _dx) / _scale);
            int y = (int) ((_currPos.mY - _dy) / _scale);
            startDrag(getOppositeMark(getMark(x, y)));
        }
        super.step(passed);
    }

    /**
     * Records the start cell, clamped into the input area, and the mark to paint. The direction
     * stays None until onTouchEvent sees the finger reach another cell.
     */
    private void startDrag(NanogramItemMarkType mark) {
        int x = (int) ((_currPos.mX - _dx) / _scale);
        int y = (int) ((_currPos.mY - _dy) / _scale);
        int cursorX = cursorX((int) (x / _tileSize));
        int cursorY = cursorY((int) (y / _tileSize));
        _firstPos.set(cursorX, cursorY);
        _dragMark = mark;
        _drag = true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A solved puzzle ignores touches.
        if (isDone())
            return false;
        // A second finger cancels the long-press timer; multi-pointer events are otherwise not
        // handled here.
        if (event.getPointerCount() != 1) {
            _downTime = -1;
        } else {


            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    _lastCursor.set(-1, -1);
                    int x = (int) ((event.getX() - _dx) / _scale);
                    int y = (int) ((event.getY() - _dy) / _scale);
                    // Only presses inside the grid's bounds are taken, clue area included. x and y
                    // are layout units and must be strictly positive.
                    if (x > 0 && !(x >= _w) && y > 0 && !(y >= _h)) {
                        _mscale = _scale;
                        mClickPosition.mX = event.getX();
                        mClickPosition.mY = event.getY();
                        _currPos.mX = event.getX();
                        _currPos.mY = event.getY();
                        _downTime = System.currentTimeMillis();

                        int cursorX = (int) (x / _tileSize);
                        int cursorY = (int) (y / _tileSize);

                        // Double tap: the first tap's ACTION_UP already changed this cell, so the
                        // drag started here paints the cell's new mark, not the next one in the
                        // cycle.
                        if (_lastCurUp.x == cursorX && _lastCurUp.y == cursorY && System.currentTimeMillis() - _lastCurUpTime < 500) {
                            _currPos.mX = event.getX();
                            _currPos.mY = event.getY();
                            startDrag(getMark(x, y));
                        }
                    } else
                        return false;
                    break;
                case MotionEvent.ACTION_UP:
                    _downTime = -1;
                    // A release counts as a tap only if the scale is unchanged since ACTION_DOWN
                    // and the finger moved less than 20 px.
                    if (_mscale == _scale && mClickPosition.distance(event.getX(), event.getY()) < 20) {
                        x = (int) ((event.getX() - _dx) / _scale);
                        y = (int) ((event.getY() - _dy) / _scale);
                        if (x > 0 && x < _w && y > 0 && y < _h) {
                            _parent.focus(this);
                            int cursorX = (int) (x / _tileSize);
                            int cursorY = (int) (y / _tileSize);
                            // A drag that never left its first cell is treated as a plain tap.
                            // cursorX and cursorY are unclamped here, while _firstPos is clamped.
                            if (!_drag || (_drag && _firstPos.equals(cursorX, cursorY))) {
                                _lastCurUp = new Point(cursorX, cursorY);
                                _lastCurUpTime = System.currentTimeMillis();
                                // getMark reads the tapped cell's current mark, and mark stores
                                // the next one in the cycle after clamping the cell into the input
                                // area.
                                mark(cursorX, cursorY, getMark(x, y));
                                _drag = false;
                                _dragDirection = DragDirection.None;
                                return true;
                            }
                        } else
                            focused = false;
                    }
                    // A drag ended away from its first cell is committed through onChange;
                    // markBatch only changed the marks.
                    if (_drag) {
                        {
                            _drag = false;
                            _dragDirection = DragDirection.None;
                            onChange();
                            return true;
                        }
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Positions become cells clamped into the input area, so dragging past an edge
                    // keeps painting up to the last row or column.
                    _currPos.mX = event.getX();
                    _currPos.mY = event.getY();
                    x = (int) ((_currPos.mX - _dx) / _scale);
                    y = (int) ((_currPos.mY - _dy) / _scale);
                    int cursorX = cursorX((int) (x / _tileSize));
                    int cursorY = cursorY((int) (y / _tileSize));
                    if (_drag) {
                        // The direction is fixed the first time the finger reaches a different
                        // cell. Any change of column makes it horizontal, so a diagonal move
                        // counts as horizontal; otherwise it is vertical.
                        if ((cursorY != _firstPos.y || cursorX != _firstPos.x) && _dragDirection == DragDirection.None) {
                            _dragDirection = Math.abs(_firstPos.x - cursorX) > 0 ? DragDirection.Horizontal : DragDirection.Vertical;
                            // remember the original marks of the dragged line so they can be restored
                            if (_dragDirection == DragDirection.Horizontal) {
                                // Indexed by column over the full row, clue cells included, so
                                // _orig[x] lines up with markBatch's loop index.
                                _orig = new NanogramItemMarkType[Colls];
                                for (int _x = 0; _x < Colls; _x++)
                                    _orig[_x] = _matrix[_x][_firstPos.y].mark;
                            } else if (_dragDirection == DragDirection.Vertical) {
                                _orig = new NanogramItemMarkType[Rows];
                                for (y = 0; y < Rows; y++)
                                    _orig[y] = _matrix[_firstPos.x][y].mark;
                            }
                        }
                        // Marks are repainted only when the finger enters a new cell.
                        // crossoutTasks runs each time so clues strike through during the drag,
                        // while checkWin waits for ACTION_UP.
                        if (!_lastCursor.equals(cursorX, cursorY)) {
                            _lastCursor.set(cursorX, cursorY);
                            markBatch(cursorX, cursorY);
                            crossoutTasks();
                        }
                        return true;
                    }
                    break;
            }
            // Any event that did not return early requests a redraw.
            _parent.doDraw = true;
        }
        return false;
    }

    /**
     * Clamps a column index into the input area, [_xQuest, Colls - 1]. With _xQuest 5 and Colls
     * 20, 2 becomes 5 and 25 becomes 19.
     */
    private int cursorX(int cursorX) {
        if (cursorX < _xQuest)
            cursorX = _xQuest;
        if (cursorX >= Colls)
            cursorX = Colls - 1;
        return cursorX;
    }

    /**
     * Clamps a row index the same way, into [_yQuest, Rows - 1].
     */
    private int cursorY(int cursorY) {
        if (cursorY < _yQuest)
            cursorY = _yQuest;
        if (cursorY >= Rows)
            cursorY = Rows - 1;
        return cursorY;
    }

    /**
     * Sets the clamped cell to the mark that follows currentMark and commits the change through
     * onChange; a cell that is not Input is left as it is.
     */
    private void mark(int cursorX, int cursorY, NanogramItemMarkType currentMark) {
        cursorX = cursorX(cursorX);
        cursorY = cursorY(cursorY);
        NanogramItem item = _matrix[cursorX][cursorY];
        if (item.type == NanogramItemType.Input) {
            {
                item.mark = getOppositeMark(currentMark);
                onChange();
            }
        }
        _parent.doDraw = true;
    }

    /**
     * Cycles Empty to Mark, Mark to X and X back to Empty; any other value yields Empty.
     */
    private NanogramItemMarkType getOppositeMark(NanogramItemMarkType currentMark) {
        NanogramItemMarkType setMark = NanogramItemMarkType.Empty;
        switch (currentMark) {
            case Empty:
                setMark = NanogramItemMarkType.Mark;
                break;
            case Mark:
                setMark = NanogramItemMarkType.X;
                break;
            case X:
                setMark = NanogramItemMarkType.Empty;
                break;
            default:
                break;
        }
        return setMark;
    }

    /**
     * Repaints the dragged line from its snapshot. Cells from the first to the current cell,
     * inclusive, get _dragMark, and the rest of the line gets its _orig mark back. Example: a
     * horizontal drag from column 5 to 8 paints 5 through 8; moving back to 6 restores 7 and 8.
     * With direction None, no mark changes.
     */
    private void markBatch(int cursorX, int cursorY) {
        NanogramItemMarkType setMark = _dragMark;
        if (_dragDirection == DragDirection.Horizontal) {
            int from = Math.min(_firstPos.x, cursorX);
            int to = Math.max(_firstPos.x, cursorX);
            // Only input columns are touched; clue cells in the row keep their marks.
            for (int x = _xQuest; x < Colls; x++) {
                if (x < from || x > to)
                    _matrix[x][_firstPos.y].mark = _orig[x];
                else
                    _matrix[x][_firstPos.y].mark = setMark;
            }
        } else if (_dragDirection == DragDirection.Vertical) {
            // In a vertical drag the column stays _firstPos.x, whichever column the finger is in.
            int from = Math.min(_firstPos.y, cursorY);
            int to = Math.max(_firstPos.y, cursorY);
            for (int y = _yQuest; y < Rows; y++) {
                if (y < from || y > to)
                    _matrix[_firstPos.x][y].mark = _orig[y];
                else
                    _matrix[_firstPos.x][y].mark = setMark;
            }
        }
        _parent.doDraw = true;
    }

    /**
     * Takes layout coordinates and clamps the cell to the whole grid. It returns Empty for clue
     * cells, so their cycle starts from Empty.
     */
    private NanogramItemMarkType getMark(float ox, float oy) {
        int cursorX = (int) (ox / _tileSize);
        int cursorY = (int) (oy / _tileSize);
        if (cursorX < 0)
            cursorX = 0;
        if (cursorY < 0)
            cursorY = 0;
        if (cursorX >= Colls)
            cursorX = Colls - 1;
        if (cursorY >= Rows)
            cursorY = Rows - 1;

        NanogramItem item = _matrix[cursorX][cursorY];
        return item.type == NanogramItemType.Input ? item.mark : NanogramItemMarkType.Empty;
    }

    @Override
    public void updatePageState(float x, float y, float scale) {
        // Turns the element's position and size in Settings into screen terms for draw and the
        // touch handlers. The offset is the element position times the page scale plus the page
        // offset; _scale fits _w by _h into the element's scaled box, as renderTex does.
        _dx = Settings.x * scale + x;
        _dy = Settings.y * scale + y;
        _dw = _w * scale;
        _dh = _h * scale;
        _scale = Math.min(Settings.height * scale / _h, Settings.width * scale / _w);
    }

    /**
     * Commit path for every finished change. It calls changed() first, then crossoutTasks before
     * checkWin, and calls reloadTexture on a win so renderCells repaints with the solved colours.
     */
    public void onChange() {
        changed();
        crossoutTasks();
        checkWin();
        if (_isWin)
            _parent.reloadTexture();
        _parent.doDraw = true;
    }

    /**
     * A win needs every cell whose answer is Mark to be marked; extra filled cells and X marks do
     * not block it. If the answer cells (5,4) and (6,4) are marked, the puzzle wins even when
     * (7,4) is marked too. The score is posted only when the puzzle was not done yet, and _isWin
     * is set either way.
     */
    private void checkWin() {
        for (int y = _yQuest; y < Rows; y++)
            for (int x = _xQuest; x < Colls; x++)
                if (_matrix[x][y].answer == NanogramItemMarkType.Mark && _matrix[x][y].mark != NanogramItemMarkType.Mark)
                    return;

        _isWin = true;
        if (!isDone()) {
            setDone(true);
            setTransparent();
            DBUtil.postScoreResult(_parent.Magazine, this);
        }
    }

    @Override
    public void Load() {
        // Saved state arrives from CloudSaver as key/value pairs; with nothing saved, the puzzle
        // keeps the marks it was read with.
        HashMap<String, String> vals = CloudSaver.load(_parent.Magazine, this);
        if (vals == null || vals.size() == 0)
            return;
        // Done only when "isDone" is exactly "1".
        setDone(vals.get("isDone") != null && vals.get("isDone").equals("1"), false);
        if (isDone()) {
            setTransparent();
        }
        // Each char of "s" is one filled cell, packed as (x << 8) | y. x = 3, y = 7 is stored as
        // 775 and read back as 775 >> 8 = 3 and 775 & 255 = 7. Only filled marks are stored, so X
        // marks are not restored.
        String mxStr = vals.get("s");
        if (mxStr != null)
            try {
                for (int i = 0; i < mxStr.length(); i++) {
                    short xy = (short) mxStr.charAt(i);
                    // Reverses the swap in GetSaveData, where the value 13 is written as 1013.
                    if (xy == 1013) xy = 13;
                    int x = xy >> 8;
                    int y = xy & 255;
                    _matrix[x][y].mark = NanogramItemMarkType.Mark;
                }
            } catch (Exception e) {
                // An entry that fails, such as an index past the matrix, is logged and stops the
                // restore; marks read before it stay set.
                Log.e(Game.TAG, e.getMessage(), e);
            }
    }

    @Override
    public ArrayList<String[]> GetSaveData() {
        ArrayList<String[]> ret = new ArrayList<>();
        if (!isDone()) {
            StringBuilder sb = new StringBuilder();
            // Walks the whole matrix, so clue cells struck by crossoutTasks are written too; on
            // reload, crossoutTasks recomputes clue cells that have a positive value.
            for (int x = 0; x < Colls; x++)
                for (int y = 0; y < Rows; y++)
                    if (_matrix[x][y].mark == NanogramItemMarkType.Mark) {
                        // y must be below 256 or it spills into the column byte.
                        char c = (char) ((x << 8) | y);
                        if (c == 13) c = 1013;
                        sb.append(c);
                    }
            ret.add(new String[]{"s", sb.toString()});
        } else
            ret.add(new String[]{"s", null});
        ret.add(new String[]{"isDone", isDone() ? "1" : "0"});
        return ret;
    }

    /**
     * Decides which clue numbers are satisfied, setting those clue cells to Mark (shown by draw as
     * a strike bar) and the others to Empty. Rows are checked against the clues left of _xQuest,
     * and columns against the clues above _yQuest.
     */
    public void crossoutTasks() {
        //ROWS
        for (int y = _yQuest; y < Rows; y++) {
            // Clues with a positive value, in left-to-right order.
            ArrayList<NanogranCrossout> expected = new ArrayList<>();
            for (int x = 0; x < _xQuest; x++) {
                if (_matrix[x][y].type == NanogramItemType.Task && _matrix[x][y].value > 0)
                    expected.add(new NanogranCrossout(x, y, _matrix[x][y].value));
            }
            // Runs of consecutive filled cells in the row's input part, stored as start column and
            // length. With _xQuest 5 and filled cells at 6, 7 and 10 in a 12-column grid, the runs
            // are (6,2) and (10,1).
            ArrayList<NanogranCrossout> actual = new ArrayList<>();
            int cntr = 0;
            for (int x = _xQuest; x < Colls; x++) {
                if (_matrix[x][y].mark == NanogramItemMarkType.Mark)
                    cntr++;
                // A run closes at the first unfilled cell after it, with start x - cntr. At the
                // last column, start is x - cntr + 1 because that cell belongs to the run.
                if (_matrix[x][y].mark != NanogramItemMarkType.Mark && cntr != 0) {
                    actual.add(new NanogranCrossout(x - cntr, -1, cntr));
                    cntr = 0;
                } else if (x == Colls - 1 && cntr != 0) {
                    actual.add(new NanogranCrossout(x - cntr + 1, -1, cntr));
                    cntr = 0;
                }
            }
            // Every clue of the row is reset first, so a clue struck earlier is cleared if it no
            // longer matches.
            for (int i = 0; i < expected.size(); i++)
                _bufferMatrix[expected.get(i).x][expected.get(i).y] = NanogramItemMarkType.Empty;
            // Nothing is struck when the row has no clues, no runs, or more runs than clues.
            if (expected.size() > 0 && actual.size() > 0 &&
                    (expected.size() == actual.size() || expected.size() > actual.size())) {
                {
                    ArrayList<NanogranCrossout> usedAct = new ArrayList<>();
                    ArrayList<NanogranCrossout> usedEx = new ArrayList<>();
                    // Greedy match: each clue, in order, takes the first unused run of the same
                    // length after which the later clues still fit. need is the sum of the later
                    // clue values plus the gaps between them. For clues 2, 1, 3 the first clue
                    // gets need 1 + 1 + 3 = 5, so a run of 2 starting at column c qualifies only
                    // if c + 2 + 5 <= Colls.
                    for (int i = 0; i < expected.size(); i++)
                        for (int j = 0; j < actual.size(); j++) {
                            NanogranCrossout ex = expected.get(i);
                            NanogranCrossout act = actual.get(j);
                            if (!usedAct.contains(act) && !usedEx.contains(ex) && ex.value == act.value) {
                                int need = 0;
                                for (int k = i + 1; k < expected.size(); k++) {
                                    need += expected.get(k).value;
                                    if (k != expected.size() - 1)
                                        need += 1;
                                }
                                if (act.x + act.value + need <= Colls) {
                                    _bufferMatrix[ex.x][ex.y] = NanogramItemMarkType.Mark;
                                    usedAct.add(act);
                                    usedEx.add(ex);
                                }
                            }
                        }
                }
            }
            // Copies the result into the clue cells' marks, which draw and GetSaveData read.
            for (int i = 0; i < expected.size(); i++)
                _matrix[expected.get(i).x][expected.get(i).y].mark = _bufferMatrix[expected.get(i).x][expected.get(i).y];
        }


        //COLL
        for (int x = _xQuest; x < Colls; x++) {
            // The column pass mirrors the row pass, using the clues above _yQuest and runs going
            // downward, bounded by Rows.
            ArrayList<NanogranCrossout> expected = new ArrayList<>();
            for (int y = 0; y < _yQuest; y++) {
                if (_matrix[x][y].type == NanogramItemType.Task && _matrix[x][y].value > 0)
                    expected.add(new NanogranCrossout(x, y, _matrix[x][y].value));
            }
            ArrayList<NanogranCrossout> actual = new ArrayList<>();
            int cntr = 0;
            for (int y = _yQuest; y < Rows; y++) {
                if (_matrix[x][y].mark == NanogramItemMarkType.Mark)
                    cntr++;
                if (_matrix[x][y].mark != NanogramItemMarkType.Mark && cntr != 0) {
                    // The column field holds -1; only the start row and the length are used.
                    actual.add(new NanogranCrossout(-1, y - cntr, cntr));
                    cntr = 0;
                } else if (y == Rows - 1 && cntr != 0) {
                    actual.add(new NanogranCrossout(-1, y - cntr + 1, cntr));
                    cntr = 0;
                }
            }
            for (int i = 0; i < expected.size(); i++)
                _bufferMatrix[expected.get(i).x][expected.get(i).y] = NanogramItemMarkType.Empty;
            if (expected.size() > 0 && actual.size() > 0 &&
                    (expected.size() == actual.size() || expected.size() > actual.size())) {
                {
                    ArrayList<NanogranCrossout> usedAct = new ArrayList<>();
                    ArrayList<NanogranCrossout> usedEx = new ArrayList<>();
                    for (int i = 0; i < expected.size(); i++)
                        for (int j = 0; j < actual.size(); j++) {
                            NanogranCrossout ex = expected.get(i);
                            NanogranCrossout act = actual.get(j);
                            if (!usedAct.contains(act) && !usedEx.contains(ex) && ex.value == act.value) {
                                int need = 0;
                                for (int k = i + 1; k < expected.size(); k++) {
                                    need += expected.get(k).value;
                                    if (k != expected.size() - 1)
                                        need += 1;
                                }
                                if (act.y + act.value + need <= Rows) {
                                    _bufferMatrix[ex.x][ex.y] = NanogramItemMarkType.Mark;
                                    usedAct.add(act);
                                    usedEx.add(ex);
                                }
                            }
                        }
                }
            }
            for (int i = 0; i < expected.size(); i++)
                _matrix[expected.get(i).x][expected.get(i).y].mark = _bufferMatrix[expected.get(i).x][expected.get(i).y];

        }
        _parent.doDraw = true;
    }

    /**
     * Fades every grid colour to alpha 0.02 and raises the mark colour to 0.8, so after solving
     * the filled answer cells stand out. It changes the _settings colours in place, so the effect
     * lasts for this element.
     */
    protected void setTransparent() {
        float clr = 0.02f;
        _settings.cell_color.setA(clr);
        _settings.cell_border_color.setA(clr);
        _settings.header_cell_color.setA(clr);
        _settings.header_border_color.setA(clr);
        _settings.outer_border_color.setA(clr);
        _settings.inner_border_color.setA(clr);
        _settings.delimiter_border_color.setA(clr);
        _settings.text_color.setA(clr);
        _settings.header_text_color.setA(clr);
        _settings.select_color.setA(clr);
        _settings.mark_color.setA(0.8f);
    }

    /**
     * None until the drag leaves its first cell, then fixed until the drag ends.
     */
    private enum DragDirection {None, Horizontal, Vertical}
}
