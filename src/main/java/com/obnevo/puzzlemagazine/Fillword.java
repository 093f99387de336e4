/*
 * Runs an interactive fill-word puzzle on a magazine page: the player taps or drags through
 * adjacent letter cells to trace words, and each trace is kept as a line object inside the grid
 * loaded from the puzzle file. Touch handling moves the cursor and then extends, cuts or replaces
 * the current line. It then rebuilds a per-cell correctness map, which the OpenGL pass reads to
 * tint cells. A line that becomes correct is fixed and the page texture is reloaded; once every
 * word is complete the puzzle is marked done and scored, and its GL drawing defers to the base
 * class. Touch, drawing and save-data reads share one lock. Saved state holds only correct lines
 * and the done flag, and it is restored before the matrices are built.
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

import com.angle.AngleSurfaceView;
import com.angle.AngleVector;
import com.obnevo.puzzlemagazine.googleplay.CloudSaver;
import com.obnevo.puzzlemagazine.model.PageObjectElement;
import com.obnevo.puzzlemagazine.model.PageObjectFillwordElement;

import java.util.ArrayList;
import java.util.HashMap;

import javax.microedition.khronos.opengles.GL10;

public class Fillword extends PageObject {
    /**
     * Line currently being traced; null when no trace is in progress, and cleared as soon as it
     * turns correct and is fixed.
     */
    FillWordGrid.SolvedLine mCurrentLine;

    public int CursorY = 0;
    public int CursorX = 0;
    /**
     * Previous cursor cell, starting at -1 so the first tap never matches it; the touch handlers
     * use it to ignore repeats on the same cell and to measure adjacency.
     */
    public int prevCursorY = -1;
    public int prevCursorX = -1;

    protected int[] _cursor = new int[]{688,23,16,-16};
    /**
     * Unscaled side of one cell in layout units; touch coordinates are divided by it to get cell
     * indices, so a point at x=200 lands in column 3.
     */
    protected final float _tileSize = 64;

    public int Colls;
    public int Rows;
    /**
     * Cell kinds indexed [column][row]: 1 for a letter cell, 6 for a cell marked '.' in the grid.
     */
    byte[][] TileMatrix;
    /**
     * Per-cell state for the GL pass: 0 when no line passes through the cell, 1 when its line is
     * correct, 2 when it is not.
     */
    byte[][] CorrectMatrix;

    /**
     * Screen offset of the grid's top-left corner, set in updatePageState.
     */
    protected float _dx;
    protected float _dy;
    protected float _dw;
    protected float _dh;
    /**
     * Screen pixels per layout unit.
     */
    protected float _scale;
    /**
     * Unscaled grid size, Colls or Rows times the tile size.
     */
    protected final float _w;
    protected final float _h;
    protected float _width = 0;
    protected float _height = 0;

    /**
     * Scale captured on ACTION_DOWN; ACTION_UP counts the gesture as a tap only if the scale is
     * unchanged, so a pinch zoom does not move the cursor.
     */
    private float _mscale;
    private AngleVector mClickPosition = new AngleVector();
    /**
     * True when the press began on or next to the cursor cell; this lets ACTION_MOVE drag the
     * current line and makes this view consume the events.
     */
    private boolean my_handle;

    protected final AngleSurfaceView _view;
    protected final Context _context;

    /**
     * Guards the line lists and matrices across the touch, draw and save paths.
     */
    private final Object mSync = new Object();
    PageObjectFillwordElement mSett;

    FillWordGrid Grid;

    /**
     * The grid must be read before Load, because Load feeds saved lines into it. The matrices are
     * sized from the grid's own array, whose first index is the column.
     */
    public Fillword(AngleSurfaceView view, Context context,PageScreen parent, PageObjectElement element) {
        super(parent,element,true);
        mSett = (PageObjectFillwordElement)element;
        this._view = view;
        this._context = context;
        Grid = FormatReader.readTFIL(_parent.Magazine.id,mSett.id,element.src);

        Load();

        TileMatrix=new byte[Grid.mGrid.length][Grid.mGrid[0].length];
        CorrectMatrix=new byte[Grid.mGrid.length][Grid.mGrid[0].length];
        Colls = Grid.mCols;
        Rows = Grid.mRows;
        _w = Colls * _tileSize;
        _h = Rows * _tileSize;
        _width = _w;
        _height = _h;

        // '.' marks an empty cell (6), anything else is a letter cell (1)
        for(int y=0; y<Rows; y++)
            for(int x=0; x<Colls;x++)
                TileMatrix[x][y] = ('.'==Grid.mGrid[x][y] ? (byte)6 : (byte)1);
        // Built after saved lines are restored, so restored words show their state at once.
        updateCorrectnessMatrix();

        checkSolved();
    }

    /**
     * Looks up the line through each cell and stores 0, 1 or 2 from it, then rechecks completion;
     * every handler that changes a line calls this afterward.
     */
    private void updateCorrectnessMatrix(){
        for(int y = 0; y<Rows; y++){
            for(int x = 0; x<Colls; x++){
                FillWordGrid.SolvedLine solved = Grid.findSolver(x,y);
                CorrectMatrix[x][y] = solved == null ? 0 : (solved.isCorrect() ? (byte)1 : 2);
            }
        }
        checkSolved();
    }

    @Override
    public void updatePageState(float dx, float dy, float scale) {
        // Adds the object's page position, scaled, to the page offset.
        _dx = dx+ Settings.x*scale;
        _dy = dy+ Settings.y*scale;
        _dw = _w * scale;
        _dh = _h *scale;
        // Fits the grid into the settings box while keeping cells square: a 320 by 640 box at
        // scale 1 with a 5 by 5 grid (320 units) gives min(2, 1) = 1.
        _scale = Math.min(Settings.height * scale / _h, Settings.width * scale / _w);
    }

    /**
     * Scrolls the parent page so the cursor cell lies fully on screen, shifting only on the axes
     * where it sticks out.
     */
    public void ensureCursorVisible(){
        float dxx = _dx;
        float dyy = _dy;
        float needed_x = CursorX*_tileSize*_scale+dxx;
        float needed_y = CursorY*_tileSize*_scale+dyy;
        dxx = _dx;
        dyy = _dy;
        // Usable height excludes the on-screen keyboard while it is showing, so the cursor is not
        // left under it.
        float h = _parent.ScreenHeight - (Game.mKeyboard != null && Game.mKeyboard.isVisible() ? Game.mKeyboard.getVisibleHeight() : 0);

        if (needed_x < 0  )
            dxx = _dx - needed_x;
        else if ((needed_x +_tileSize*_scale) > _parent.ScreenWidth)
            dxx = _dx - (needed_x +_tileSize*_scale- _parent.ScreenWidth);
        if (needed_y < 0 )
            dyy = _dy - needed_y;
        else if ( (needed_y +_tileSize*_scale) > h)
            dyy = _dy - (needed_y +_tileSize*_scale - h);

        // Turns the wanted grid offset into a parent offset by applying the same shift. With _dx
        // 100, parent Dx 40 and the cursor 30 pixels past the left edge, dxx becomes 130 and then
        // 130 - 60 = 70, which is Dx plus 30.
        dxx-=_dx-_parent.Dx;
        dyy-=_dy-_parent.Dy;

        _parent.moveTo(dxx,dyy);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Once solved, the puzzle's own touch logic is skipped.
        if (isDone())
            return super.onTouchEvent(event);
        // Screen coordinates become unscaled grid units relative to the grid's corner, and then
        // cell indices.
        int x = (int)((event.getX()-_dx)/_scale);
        int y = (int)((event.getY()-_dy)/_scale);
        int tx = (int)(x/_tileSize);
        int ty = (int)(y/_tileSize);

        synchronized (mSync) {

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    my_handle = false;
                    _mscale  =_scale;
                    mClickPosition.mX = event.getX();
                    mClickPosition.mY = event.getY();

                    // A press within one cell, by Manhattan distance, of the cursor arms dragging;
                    // farther presses are consumed only if they end as a tap.
                    int dx = Math.abs(tx-CursorX)+Math.abs(ty-CursorY);
                    if (dx<=1)
                        my_handle = true;
                    break;
                case MotionEvent.ACTION_UP:
                    // Solved words are refreshed first; a line that is already correct is simply
                    // released.
                    Grid.updateSolvedWords();
                    if (mCurrentLine != null && mCurrentLine.isCorrect()){
                        mCurrentLine = null;
                        return true;
                    }
                    // Counts as a tap only if no zoom happened and the finger moved less than 20
                    // pixels.
                    if (_mscale==_scale && mClickPosition.distance(event.getX(), event.getY()) < 20) {
                        // A tap outside the grid drops focus.
                        if ((x<=0 || x>=_w || y<=0 || y>=_h )) {
                            focused = false;
                            break;
                        }
                        _parent.focus(this);

                        setCursor(x, y);
                        my_handle = false;
                        // Taps on empty cells, or on the same cell again, change nothing.
                        if (TileMatrix[CursorX][CursorY] != 1 || (prevCursorX == CursorX && prevCursorY == CursorY))
                            return true;

                        if (mCurrentLine != null) {
                            // Tapping a cell that is not adjacent to the last one abandons an
                            // unfinished line and starts over from the tapped cell.
                            if ( !mCurrentLine.isCorrect()
                                    && Math.abs(prevCursorX - CursorX) + Math.abs(prevCursorY - CursorY) > 1) {
                                Grid.removeSolver(mCurrentLine);
                                newSolver();
                            } else {
                                // The second isCorrect check runs after addPoint, so a point that
                                // completes a word goes straight into the fixing branch. If
                                // addPoint refuses the cell, the cursor snaps back and the device
                                // vibrates for 50 ms.
                                if (!mCurrentLine.isCorrect() && !mCurrentLine.addPoint(CursorX,CursorY)) {
                                    CursorX = prevCursorX;
                                    CursorY = prevCursorY;
                                    Game.mVibrator.vibrate(50);
                                }else if (mCurrentLine.isCorrect()){
                                    changed();
                                    // reloadTexture follows fix so that the page texture picks up
                                    // the fixed word.
                                    mCurrentLine.fix(_parent.Magazine.id);
                                    _parent.reloadTexture();
                                    mCurrentLine = null;
                                }
                            }
                        } else {
                            // With no line in progress, picks up the line through this cell or
                            // starts a new one.
                            newSolver();
                        }
                        // Rebuilds the map and remembers this cell for the next adjacency and
                        // repeat checks.
                        updateCorrectnessMatrix();
                        prevCursorX = CursorX;
                        prevCursorY = CursorY;
                        return true;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Dragging works only when the press was armed near the cursor and the finger
                    // stays inside the grid.
                    if (my_handle && (x > 0 && x < _w && y > 0 && y < _h)) {


                        if (mCurrentLine != null) {
                            setCursor(x, y);
                            if (mCurrentLine.isCorrect())
                                return true;
                            if (TileMatrix[CursorX][CursorY] != 1 || (prevCursorX == CursorX && prevCursorY == CursorY))
                                return true;
                            boolean t = mCurrentLine.isCorrect();
                            // Same extend-or-revert rule as a tap, but without vibration.
                            if (!t && !mCurrentLine.addPoint(CursorX, CursorY)) {
                                CursorX = prevCursorX;
                                CursorY = prevCursorY;
                            } else {
                                if (mCurrentLine.isCorrect()){
                                    changed();
                                    mCurrentLine.fix(_parent.Magazine.id);
                                    mCurrentLine = null;
                                    _parent.reloadTexture();
                                }
                            }
                            updateCorrectnessMatrix();
                            prevCursorX = CursorX;
                            prevCursorY = CursorY;
                            return true;

                        }
                        // With no line in progress, an armed drag is consumed but does nothing.
                        return my_handle;
                    }
                    break;
            }
        }
        // Events are consumed only while a drag is armed.
        return my_handle;
    }

    /**
     * Converts grid units to cell indices and clamps them to the grid, so a point just past an
     * edge maps to the last column or row.
     */
    private void setCursor(int x, int y){
        CursorX = (int)(x/_tileSize);
        CursorY = (int)(y/_tileSize);

        CursorX = CursorX<0 ? 0 : CursorX;
        CursorY = CursorY<0 ? 0 : CursorY;

        CursorX = CursorX>=Colls ? Colls-1 : CursorX;
        CursorY = CursorY>=Rows ? Rows-1 : CursorY;
    }

    /**
     * If the cell already belongs to a line, that line is cut at the cell and becomes current; if
     * it had been correct, the texture is reloaded because the baked image showed it. Otherwise a
     * fresh line starts at the cell.
     */
    private void newSolver(){
        boolean t;
        mCurrentLine = Grid.findSolver(CursorX, CursorY);
        if (mCurrentLine == null)
            mCurrentLine = Grid.createSolver(CursorX,CursorY);
        else{
            t = mCurrentLine.isCorrect();
            mCurrentLine.cut(CursorX,CursorY);
            if (t)
                _parent.reloadTexture();
        }
    }

    /**
     * Marks the puzzle done, reports the change, reloads the texture and posts the score once
     * every word is complete; an empty word list counts as solved. Does nothing once done.
     */
    public void checkSolved(){
        if (isDone())
            return;
        Grid.updateSolvedWords();
        boolean solved = true;
        for (String w : Grid.mWords)
            if (!Grid.isWordComplete(w)) {
                solved = false;
                break;
            }
        if (solved){
            setDone(true);
            changed();
            _parent.reloadTexture();
            DBUtil.postScoreResult(_parent.Magazine, this);
        }
    }
//region render
    @Override
    public void renderTex(Paint paint, Canvas canvas, float dx, float dy, float width, float height, float scaleq, float dxq, float dyq) {

        // Fits the grid into the given box as updatePageState does, then draws cells, letters and
        // the word list in that order, so text lies over the fills.
        float scale = Math.min(height / _h, width / _w);
        float tsize = _tileSize*scale;

        renderCells(paint, canvas, dx, dy, tsize, scale);
        renderText(paint, canvas, dx, dy, tsize, scale);
        renderQuest(paint, canvas, scaleq, dxq, dyq);
    }

    /**
     * Works in two passes. The first fills letter cells, inset by half the stroke so the fill
     * leaves the cell border visible, and outlines every non-empty cell. The second draws the
     * outer border on each edge that meets the grid edge or an empty cell. Edges are zero-width or
     * zero-height rectangles drawn with a stroke paint, so they render as lines; the cell stroke
     * is floored, the border stroke rounded up, and both are at least one pixel.
     */
    private void renderCells(Paint paint, Canvas canvas, float dx, float dy, float tsize, float scale) {
        Paint p = new Paint();
        Paint s = new Paint();
        Paint b = new Paint();
        p.setColor(mSett.cell_border_color.getColor());
        float ssize = (float) Math.floor(mSett.grid_stroke_size * scale);
        if (ssize < 1)
            ssize = 1;
        p.setStrokeWidth(ssize);
        p.setStyle(Paint.Style.STROKE);
        s.setColor(mSett.cell_color.getColor());
        s.setStyle(Paint.Style.FILL);
        Paint innerFill = new Paint();
        innerFill.setColor(Color.argb(mSett.header_color.a, mSett.header_color.r, mSett.header_color.g, mSett.header_color.b));

        b.setStyle(Paint.Style.STROKE);
        b.setColor(mSett.border_color.getColor());
        float bsize = (float) Math.ceil(mSett.border_stroke_size * scale);
        b.setStrokeWidth(bsize < 1 ? 1 : bsize);

        for (int y = 0; y < Rows; y++) {
            float Y = y * tsize + dy;
            for (int x = 0; x < Colls; x++) {
                float X = x * tsize + dx;
                byte t = TileMatrix[x][y];
                if (t != 6) {
                    if (t == 1)
                        canvas.drawRect(new RectF(X + ssize / 2, Y + ssize / 2, X + tsize - ssize / 2, Y + tsize - ssize / 2), s);
                    canvas.drawRect(new RectF(X, Y, X + tsize, Y + tsize), p);
                }
            }
        }
        for (int y = 0; y < Rows; y++) {
            float Y = y * tsize + dy;
            for (int x = 0; x < Colls; x++) {
                float X = x * tsize + dx;
                byte t = TileMatrix[x][y];
                // Neighbours outside the grid read 0, but the explicit edge checks below cover
                // those sides.
                byte top = y > 0 ? TileMatrix[x][y - 1] : 0;
                byte bot = y < Rows - 1 ? TileMatrix[x][y + 1] : 0;
                byte right = x < Colls - 1 ? TileMatrix[x + 1][y] : 0;
                byte left = x > 0 ? TileMatrix[x - 1][y] : 0;
                if (t == 6)
                    continue;
                if (x == 0 || left == 6)
                    canvas.drawRect(new RectF(X, Y, X, Y + tsize), b);
                if (x == Colls - 1 || right == 6)
                    canvas.drawRect(new RectF(X + tsize, Y, X + tsize, Y + tsize), b);

                if (y == 0 || top == 6)
                    canvas.drawRect(new RectF(X, Y, X + tsize, Y), b);
                if (y == Rows - 1 || bot == 6)
                    canvas.drawRect(new RectF(X, Y + tsize, X + tsize, Y + tsize), b);

            }
        }
    }

    private void renderText(Paint paint, Canvas canvas, float dx, float dy, float tsize, float scale) {
        // Letters switch to the valid color once the puzzle is solved.
        paint.setColor((isDone() ? mSett.valid_text_color : mSett.text_color).getColor());
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        // Text is 70% of the cell; adding a third of the text size to the center lowers the
        // baseline so letters sit roughly centered.
        paint.setTextSize(tsize * 0.7f);
        paint.setTextScaleX(1);
        Rect bounds = new Rect();
        float tcenter = tsize / 2;
        for (int y = 0; y < Rows; y++)
            for (int x = 0; x < Colls; x++) {
                if (TileMatrix[x][y] == 1) {
                    canvas.drawText("" + Grid.mGrid[x][y], x * tsize + tcenter + dx, y * tsize + tcenter + paint.getTextSize() / 3 + dy, paint);
                }
            }

        // After solving, traced lines are baked into the texture as bars between consecutive cell
        // centers. Horizontal bars are lengthened by one stroke width, vertical ones are not, and
        // diagonal steps draw nothing.
        if (isDone()) {
            float size = (float)Math.floor(mSett.select_stroke_size) * scale;
            paint.setStrokeWidth(size);
            paint.setColor(mSett.select_line_color.getColor());

            for (FillWordGrid.SolvedLine line :  Grid.mSolved) {
                for (int i = 0; i < line.solved.size(); i++) {
                    Point prev = line.solved.get(i);
                    Point cur = i < line.solved.size()-1 ? line.solved.get(i+1) : null;
                    if (cur == null)
                        continue;

                    float cx1 = prev.x*tsize+tcenter+dx;
                    float cy1 = prev.y*tsize+tcenter+dy;
                    float cx2 = cur.x*tsize+tcenter+dx;
                    float cy2 = cur.y*tsize+tcenter+dy;

                    if (cur.y == prev.y){
                        canvas.drawRect(Math.min(cx1,cx2)-size/2, cy1-size/2,Math.min(cx1,cx2)-size/2+Math.abs(cx1-cx2)+size, cy1-size/2+size, paint);
                    } else if (cur.x == prev.x){
                        canvas.drawRect(cx1 - size / 2, Math.min(cy1, cy2), cx1 - size / 2 + size, Math.min(cy1, cy2) + Math.abs(cy1 - cy2), paint);
                    }
                }
            }
        }
    }

    /**
     * Lists the words only when the quest box is fully set and has at least one column. Words fill
     * column by column: with 7 words and 3 columns, numRows is 3, so words 1-3 go in column 0,
     * words 4-6 in column 1 and word 7 in column 2.
     */
    private void renderQuest(Paint paint, Canvas canvas, float scale, float dx, float dy) {
        if (mSett.quest.x!=-1 && mSett.quest.y!=-1 && mSett.quest.width!=-1 && mSett.quest.height!=-1 && mSett.quest.cols_count>=1) {
            paint.setStyle(Paint.Style.FILL);
            paint.setAntiAlias(true);
            paint.setTextAlign(Paint.Align.LEFT);
            paint.setTextScaleX(1);
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            paint.setLinearText(true);
            int col = 0;
            int row = 1;
            float x = mSett.quest.x*scale-dx;
            float y = mSett.quest.y*scale-dy;
            float h = mSett.quest.height*scale;
            float cw = mSett.quest.width*scale/mSett.quest.cols_count;
            int numRows = (int) Math.ceil((float) Grid.mWords.size() / mSett.quest.cols_count);
            float ch = h/numRows;
            // Row is 1-based because drawText takes a baseline; the line space is taken off the
            // text size and also subtracted from each baseline.
            paint.setTextSize(ch - mSett.text_line_space*scale);

            Rect bounds = new Rect();
            paint.getTextBounds("1", 0, 1, bounds);
            for (String word : Grid.mWords) {
                paint.setColor(mSett.quest.color.getColor());
                if (Grid.isWordComplete(word)) {
                    paint.setColor(mSett.quest_color_complete.getColor());
                    // Complete words use the complete color and strike-through. The flag is
                    // cleared for other words, and again after the loop, because the paint is
                    // shared with later drawing.
                    paint.setFlags(paint.getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                } else
                    paint.setFlags(paint.getFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
                canvas.drawText(word, col * cw + x, row * ch + y - mSett.text_line_space*scale, paint);
                if (++row>numRows) {
                    col++;
                    row = 1;
                }
            }
            paint.setFlags(paint.getFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
        }
    }
//endregion
//region render
    @Override
    public void draw(GL10 gl) {
        // A solved puzzle shows only what the base class draws.
        if (isDone()) {
            super.draw(gl);
            return;
        }
        synchronized (mSync) {

            G.bindTexture(Game.mGameTexture, gl, GL10.GL_LINEAR);
            float tsize = _tileSize * _scale;
            float offset = (float) Math.floor(mSett.grid_stroke_size * _scale);

            // This blend adds the tint to the destination scaled by the tint's alpha; ordinary
            // alpha blending is restored before the lines are drawn.
            gl.glBlendFunc(GL10.GL_ONE, GL10.GL_SRC_ALPHA);

            for (int y = 0; y < Rows; y++) {
                float Y = y * tsize + _dy;
                // Rows and columns wholly off screen are skipped.
                if ((Y + tsize < 0))
                    continue;
                if (Y > AngleSurfaceView.roHeight)
                    continue;

                for (int x = 0; x < Colls; x++) {
                    float X = x * tsize + _dx;
                    if ((X + tsize < 0))
                        continue;
                    if (X > AngleSurfaceView.roWidth)
                        continue;
                    // Cells with no line are left untinted; the others get the valid or invalid
                    // color, inset by the grid stroke.
                    switch (CorrectMatrix[x][y]) {
                        case 1:
                            gl.glColor4f(mSett.valid_text_color.fr, mSett.valid_text_color.fg, mSett.valid_text_color.fb, mSett.valid_text_color.fa);
                            break;
                        case 2:
                            gl.glColor4f(mSett.invalid_text_color.fr, mSett.invalid_text_color.fg, mSett.invalid_text_color.fb, mSett.invalid_text_color.fa);
                            break;
                        case 0:
                            continue;
                    }
                    G.draw(gl, _cursor, X + offset, Y + offset, tsize - 2 * offset, tsize - 2 * offset);
                }
            }

            gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
            gl.glColor4f(mSett.select_line_color.fr, mSett.select_line_color.fg, mSett.select_line_color.fb, mSett.select_line_color.fa);
            // Draws every line in the grid, in progress or complete, as bars between consecutive
            // cell centers; here the stroke is floored after scaling.
            float size = (float) Math.floor(mSett.select_stroke_size * _scale);
            for (FillWordGrid.SolvedLine line :  Grid.mSolved) {
                for (int i = 0; i < line.solved.size(); i++) {
                    Point prev = line.solved.get(i);
                    Point cur = i < line.solved.size()-1 ? line.solved.get(i+1) : null;
                    if (cur == null)
                        continue;
                    float cx1 = prev.x*tsize+_dx+tsize/2;
                    float cy1 = prev.y*tsize + _dy+tsize/2;
                    float cx2 = cur.x*tsize+_dx+tsize/2;
                    float cy2 = cur.y*tsize + _dy+tsize/2;

                    if (cur.y == prev.y){
                        G.draw(gl, _cursor, Math.min(cx1,cx2) - size / 2, cy1 - size / 2,size + Math.abs(cx1 - cx2), size);
                    } else if (cur.x == prev.x){
                        G.draw(gl, _cursor, cx1 - size / 2, Math.min(cy1, cy2),size ,Math.abs(cy1 - cy2));
                    }
                }
            }

            // The focused cursor cell is tinted with the select color, with every channel, alpha
            // included, divided by 1.5.
            if (focused) {
                gl.glColor4f(mSett.select_color.fr / 1.5f, mSett.select_color.fg / 1.5f, mSett.select_color.fb / 1.5f, mSett.select_color.fa / 1.5f);
                float X = CursorX * tsize + _dx;
                float Y = CursorY * tsize + _dy;
                G.draw(gl, _cursor, X + offset, Y + offset, tsize - 2 * offset, tsize - 2 * offset);
            }
        }

        super.draw(gl);
    }
//endregion
//region save
    @Override
    public ArrayList<String[]> GetSaveData(){
        ArrayList<String[]> data = new ArrayList<String[]>();

        String s = "";
        synchronized (mSync) {
            for (FillWordGrid.SolvedLine line : Grid.mSolved) {
                if (!line.isCorrect())
                    continue;
                s += line.toStringFSearch() + "\uffff";
            }
            data.add(new String[]{"s", s});
            data.add(new String[]{"isDone", isDone() ? "1" : "0"});
            return data;
        }
    }

    @Override
    public void Load() {
        // Runs from the constructor before the matrices exist, so it touches only the grid and the
        // done flag. Missing data or a missing "s" entry leaves the fresh state, done flag
        // included.
        HashMap<String,String> data = CloudSaver.load(_parent.Magazine,this);
        if (data==null || data.size()==0)
            return;
        String s = data.get("s");
        if (s == null)
            return;
        Grid.readSolvedFillword(s);
        boolean isDone = "1".equals(data.get("isDone"));
        setDone(isDone,false);
        // A loaded solved puzzle has its colors faded.
        if (isDone())
            setTransparent();
    }

    /**
     * Sets alpha 0.2 on the element's colors, so everything rendered with them afterward appears
     * faded.
     */
    private void setTransparent() {
        mSett.fixed_color.setA(0.2f);
        mSett.hole_color.setA(0.2f);
        mSett.select_color.setA(0.2f);
        mSett.text_color.setA(0.2f);
        mSett.border_color.setA(0.2f);
        mSett.cell_border_color.setA(0.2f);
        mSett.header_color.setA(0.2f);
        mSett.header_text_color.setA(0.2f);
        mSett.cell_color.setA(0.2f);
        mSett.quest_color_complete.setA(0.2f);
        mSett.valid_text_color.setA(0.2f);
        mSett.invalid_text_color.setA(0.2f);
        mSett.select_line_color.setA(0.2f);
    }
    //endregion
}
