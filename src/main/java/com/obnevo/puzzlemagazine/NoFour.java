/*
 * Runs a grid puzzle in which runs of four equal marks count as errors. A tap cycles a player cell
 * through Empty, X and O, and every run longer than three cells in a row, column or diagonal is
 * flagged. The constructor reads the grid, attaches a progress bar to the page and restores saved
 * marks. renderTex paints cells, borders and given or solved marks onto a canvas, while draw
 * paints player marks, error highlights and the fading hint cursor with GL, at the offset and
 * scale last set by updatePageState. Each change goes through onChange, and Load and GetSaveData
 * share one text format.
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
import android.util.Log;
import android.view.MotionEvent;

import com.angle.AngleBitmapTexture;
import com.angle.AngleSurfaceView;
import com.angle.AngleVector;
import com.obnevo.puzzlemagazine.googleplay.CloudSaver;
import com.obnevo.puzzlemagazine.model.NoFourElement;
import com.obnevo.puzzlemagazine.model.PageObjectElement;

import java.util.ArrayList;
import java.util.HashMap;

import javax.microedition.khronos.opengles.GL10;

public class NoFour extends PageObject{
    /**
     * Columns and rows come from the matrix, which is indexed [column][row]; _matrix[0] must
     * exist, so an empty grid fails in the constructor.
     */
    private final int _colls;
    private final int _rows;
    private final ProgressBar _progressBar;
    private final NoFourItem[][] _matrix;
    private final NoFourElement _settings;
    private final AngleSurfaceView _view;
    private final Context _context;
    private boolean _isWin;
    /**
     * Base tile size in grid units; _w, _h and touch coordinates are measured in these units
     * before scaling.
     */
    private float _tileSize = 64;
    private final float _w;
    private final float _h;
    private float _dx;
    private float _dy;
    private float _dw;
    private float _dh;
    /**
     * _scale maps grid units to screen pixels and is set by updatePageState; _mscale keeps its
     * value from touch-down, so a pinch between down and up cancels the tap.
     */
    private float _scale;
    private float _mscale;
    /**
     * Set when a long press has already used a hint, so the following ACTION_UP is not also taken
     * as a tap.
     */
    private boolean _skipClick;
    private AngleVector mClickPosition = new AngleVector();
    private int _helpCursorX;
    private int _helpCursorY;
    /**
     * Hint cursor fade in milliseconds: -1 means idle, 100000000 means start on the next step, and
     * positive values count down from _hintShowTime.
     */
    private float _hintTime;
    private final float _hintShowTime = 300f;
    /**
     * Texture regions handed to G.draw; _cursor is drawn from the shared game texture, and _xTex
     * and _oTex from the puzzle's own texture.
     */
    protected int[] _cursor = new int[]{688, 23, 16, -16};
    /**
     * Source rectangles in the mark bitmap: X is the right 64-pixel square and O is the left one.
     */
    protected Rect _xBmp = new Rect(64,0,128,64);
    protected Rect _oBmp = new Rect(0,0,64,64);
    protected int[] _xTex = new int[]{64, 64, 64, -64};
    protected int[] _oTex = new int[]{0, 64, 64, -64};
    private Bitmap _bmp = null;
    private AngleBitmapTexture _tex;
    /**
     * Lock that serialises Load calls.
     */
    private Object _sync = new Object();

    public NoFour(AngleSurfaceView view, Context context, PageScreen pageScreen, PageObjectElement obj)
    {
        super(pageScreen, obj, false);
        _settings = (NoFourElement)obj;
        _view = view;
        _context = context;
        _matrix = FormatReader.readNoFour(_parent.Magazine.id, obj.src);
        _colls = _matrix.length;
        _rows = _matrix[0].length;
        _w = _colls * _tileSize;
        _h = _rows * _tileSize;
        _progressBar = new ProgressBar();
        // The progress bar is added to the parent page here and removed from it in release.
        _parent.addObject(_progressBar);
        // Load returns early when nothing is saved, so HighlightErrors also runs here to cover
        // that case.
        Load();
        HighlightErrors();
    }

    @Override
    public void renderTex(Paint p, Canvas canvas, float x, float y, float w, float h, float scale, float dx, float dy) {
        // draw task
        float mult = Math.min(h / _h, w / _w);
        // Fits the grid into w by h and keeps its aspect; e.g. a 5x5 grid (320x320 units) in
        // 320x200 gives mult 0.625 and 40-pixel tiles.
        float tileSize = mult * _tileSize;
        renderCells(p, canvas, x, y, tileSize, mult);
        renderImg(p, canvas, x, y, tileSize, mult);
    }

    private void renderImg(Paint p, Canvas canvas, float x, float y, float tileSize, float mult) {
        if (_settings.tex == null || _settings.tex.equals("")) return;
        // The bitmap is loaded lazily and reloaded after cleanTextures recycles it, for example
        // after pause; the GL texture is likewise built only when it is null.
        if(_bmp == null || _bmp.isRecycled())
            try {
                _bmp = DBUtil.readMemoryFriendlyBitmap(DBUtil.DataPath + _parent.Magazine.id + "/" + _settings.tex, false);
            } catch (Exception e) {
                DBUtil.postError(e, "Can't load image");
            }
        if(_bmp == null) return;
        if (_tex == null)
        _tex = new AngleBitmapTexture(Game.Instance.mGLSurfaceView.getTextureEngine(), _bmp);
        Paint p1 = new Paint();
        p1.setAntiAlias(true);
        p1.setDither(true);
        p1.setFilterBitmap(true);
        // White leaves the bitmap untinted; any other colour is multiplied in, using mark_color
        // once solved and task_mark_color before that.
        if ((isDone() ? _settings.mark_color.getColor() : _settings.task_mark_color.getColor()) != Color.WHITE)
        {
            if (isDone())
                p1.setColorFilter(new PorterDuffColorFilter(_settings.mark_color.getColor(), PorterDuff.Mode.MULTIPLY));
            else
                p1.setColorFilter(new PorterDuffColorFilter(_settings.task_mark_color.getColor(), PorterDuff.Mode.MULTIPLY));
        }
        for (int j = 0; j < _rows; j++) {
            float ty = j * tileSize + y;
            for (int i = 0; i < _colls; i++) {
                float tx = i * tileSize + x;
                NoFourItem nfi = _matrix[i][j];
                NoFourMark test = NoFourMark.Empty;
                // Once solved, every cell shows its answer; before that only task cells show their
                // marks here, and player marks are drawn in GL by draw.
                if (isDone())
                    test = nfi.answer;
                else if(nfi.isTask)
                    test = nfi.mark;
                Rect rect = null;
                if (test != NoFourMark.Empty)
                {
                    if (test == NoFourMark.O)
                        rect = _oBmp;
                    else if (test == NoFourMark.X)
                        rect = _xBmp;
                    if(canvas != null && _bmp != null && !_bmp.isRecycled())
                        canvas.drawBitmap(_bmp, rect, new RectF(tx, ty, tx + tileSize, ty + tileSize), p1);
                }
            }
        }
    }

    /**
     * Draws in three passes: filled cells, thin cell borders, then the thick outline; the first
     * two passes skip holes, so holes stay open.
     */
    private void renderCells(Paint p, Canvas canvas, float x, float y, float tileSize, float mult) {
        Paint p1 = new Paint();
        p1.setStyle(Paint.Style.FILL);
        p1.setColor(_settings.cell_color.getColor());
        for(int j = 0; j < _rows; j++)
        {
            float ty = j * tileSize + y;
            for(int i = 0; i < _colls; i++)
            {
                if(_matrix[i][j].isHole) continue;
                float tx = i * tileSize + x;
                canvas.drawRect(new RectF(tx, ty, tx + tileSize, ty + tileSize), p1);
            }
        }

        p1 = new Paint();
        p1.setColor(_settings.cell_border_color.getColor());
        // Cell borders round down and the outline rounds up, both to at least one pixel, so they
        // stay visible at small scales.
        float s = (float)Math.floor(_settings.cell_border_width * mult);
        if(s < 1) s = 1;
        p1.setStrokeWidth(s);
        p1.setStyle(Paint.Style.STROKE);

        for(int j = 0; j < _rows; j++)
        {
            float ty = j * tileSize + y;
            for(int i = 0; i < _colls; i++)
            {
                if(_matrix[i][j].isHole) continue;
                float tx = i * tileSize + x;
                canvas.drawRect(new RectF(tx, ty, tx + tileSize, ty + tileSize), p1);
            }
        }

        p1 = new Paint();
        p1.setStyle(Paint.Style.STROKE);
        p1.setColor(_settings.border_color.getColor());
        s = (float)Math.ceil(_settings.border_stroke_size * mult);
        if(s < 1) s = 1;
        // Lines run half a stroke past each end so neighbouring outline segments meet at the
        // corners.
        float th2 = s / 2;
        p1.setStrokeWidth(s);
        for(int j = 0; j < _rows; j++)
        {
            float ty = j * tileSize + y;
            for(int i = 0; i < _colls; i++)
            {
                float tx = i * tileSize + x;
                RectF rect = new RectF(tx, ty, tx + tileSize, ty + tileSize);
                // A hole draws the outline on each side that faces a non-hole cell; a normal cell
                // draws it only on sides lying on the grid edge.
                if(_matrix[i][j].isHole)
                {
                    int t = j - 1;
                    if(t >= 0 && !_matrix[i][t].isHole)
                        canvas.drawLine(rect.left - th2, rect.top, rect.right + th2, rect.top, p1);
                    t = j + 1;
                    if(t < _rows && !_matrix[i][t].isHole)
                        canvas.drawLine(rect.left - th2, rect.bottom, rect.right + th2, rect.bottom, p1);
                    t = i - 1;
                    if(t >= 0 && !_matrix[t][j].isHole)
                        canvas.drawLine(rect.left, rect.top - th2, rect.left, rect.bottom + th2, p1);
                    t = i + 1;
                    if(t < _colls && !_matrix[t][j].isHole)
                        canvas.drawLine(rect.right, rect.top - th2, rect.right, rect.bottom + th2, p1);
                } else {
                    if(j == 0)
                        canvas.drawLine(rect.left - th2, rect.top, rect.right + th2, rect.top, p1);
                    if(j == _rows - 1)
                        canvas.drawLine(rect.left - th2, rect.bottom, rect.right + th2, rect.bottom, p1);
                    if(i == 0)
                        canvas.drawLine(rect.left, rect.top - th2, rect.left, rect.bottom + th2, p1);
                    if(i == _colls - 1)
                        canvas.drawLine(rect.right, rect.top - th2, rect.right, rect.bottom + th2, p1);
                }
            }
        }
    }

    @Override
    public void draw(GL10 gl) {
        // Solved puzzles are drawn only by renderTex; nothing is drawn here until renderImg has
        // created _tex.
        if(isDone()) return;
        if(_tex == null) return;
        float tileSize = _tileSize * _scale;
        G.bindTexture(_tex, gl, GL10.GL_LINEAR);
        // With full alpha the colour is blended as premultiplied; blending is set back to normal
        // source alpha after the marks.
        if(_settings.mark_color.fa == 1)
            gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);

        gl.glColor4f(_settings.mark_color.fr, _settings.mark_color.fg, _settings.mark_color.fb, _settings.mark_color.fa);
        for(int j = 0; j < _rows; j++)
        {
            float ty = j * tileSize + _dy;
            for(int i = 0; i < _colls; i++)
            {
                float tx = i * tileSize + _dx;
                NoFourItem nfi = _matrix[i][j];
                // Task cells and holes are left to the canvas image, so only player marks are
                // drawn here.
                if(nfi.isTask) continue;
                if(nfi.isHole) continue;
                int[] rect = null;
                if(nfi.mark == NoFourMark.Empty) continue;
                if(nfi.mark == NoFourMark.O)
                    rect = _oTex;
                else if(nfi.mark == NoFourMark.X)
                    rect = _xTex;
                G.draw(gl, rect, tx, ty, tileSize, tileSize);
            }
        }

        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
        G.bindTexture(Game.mGameTexture, gl, GL10.GL_LINEAR);
        // Each cell flagged by HighlightErrors gets a cursor square in the error colour.
        if(com.obnevo.puzzlemagazine.Settings.NO_FOUR_HIGHLIGHT) {
            gl.glColor4f(_settings.error_color.fr, _settings.error_color.fg, _settings.error_color.fb, _settings.error_color.fa);
            for (int j = 0; j < _rows; j++) {
                float ty = j * tileSize + _dy;
                for (int i = 0; i < _colls; i++) {
                    float tx = i * tileSize + _dx;
                    if (!_matrix[i][j].isHighlight)
                        continue;
                    G.draw(gl, _cursor, tx, ty, tileSize, tileSize);
                }
            }
        }
        if(_hintTime > 0)
        {
            float tx = _helpCursorX * tileSize + _dx;
            float ty = _helpCursorY * tileSize + _dy;
            // Alpha fades linearly with the remaining time; e.g. 150 ms left of 300 gives half of
            // mark_color's alpha.
            float a = (_hintTime / _hintShowTime) * _settings.mark_color.fa;
            gl.glColor4f(_settings.mark_color.fr, _settings.mark_color.fg, _settings.mark_color.fb, a);
            G.draw(gl, _cursor, tx, ty, tileSize, tileSize);
        }
    }

    /**
     * tm is scaled by 1000 to milliseconds. The page is redrawn on each step while the fade runs.
     * Once the time is used up, _hintTime becomes -1 after one last redraw.
     */
    @Override
    public void step(float tm) {
        // hint
        if(_hintTime != -1 && _hintTime != 100000000)
        {
            if(_hintTime > 0) _hintTime -= 1000f * tm;
            else _hintTime = -1;
            _parent.redraw();
        }
        // The sentinel set by applyHint starts a full-length fade, without counting down on this
        // step.
        if(_hintTime == 100000000)
            _hintTime = _hintShowTime;
        super.step(tm);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches are ignored once the puzzle is solved; false is always returned, so the event is
        // not consumed here.
        if (isDone()) return false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                _mscale = _scale;
                mClickPosition.mX = event.getX();
                mClickPosition.mY = event.getY();
                // Converts the screen position to grid units; e.g. with _dx 10 and _scale 0.5, x
                // 74 gives 128, which is column index 2.
                int x = (int)((event.getX() - _dx) / _scale);
                int y = (int)((event.getY() - _dy) / _scale);
                // Only a single finger strictly inside the grid starts the long press, and its
                // cell becomes the hint cursor.
                if (event.getPointerCount() == 1 && x > 0 && x < _w && y > 0 && y < _h) {
                    int ix = (int) (x / _tileSize);
                    int iy = (int) (y / _tileSize);
                    if (ix >= 0 && iy >= 0 && ix < _colls && iy < _rows) {
                        final NoFour o = this;
                        if (!_matrix[ix][iy].isHole) {
                            _helpCursorX = ix;
                            _helpCursorY = iy;
                            // If the press is held until the bar completes, this object is focused
                            // and a hint is requested; _skipClick stops the release from also
                            // toggling the cell.
                            _progressBar.show(mClickPosition.mX, mClickPosition.mY, new Runnable() {
                                @Override
                                public void run() {
                                    _parent.focus(o);
                                    _skipClick = true;
                                    _parent.useHint(o);
                                }
                            });
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                _progressBar.hide();
                // A tap counts only if no hint fired, the scale did not change and the finger
                // moved less than 20 pixels; a tap outside the grid drops focus.
                if (!_skipClick && _mscale == _scale && mClickPosition.distance(event.getX(), event.getY()) < 20f) {
                    x = (int) ((event.getX() - _dx) / _scale);
                    y = (int) ((event.getY() - _dy) / _scale);
                    if (x > 0 && x < _w && y > 0 && y < _h) {
                        _parent.focus(this);
                        doClick(x, y);
                    }
                    else
                        focused = false;
                }
                // Reset for the next gesture.
                _skipClick = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Moving 20 pixels or more, or zooming while focused, cancels the pending long
                // press.
                if ((focused && _mscale != _scale) || mClickPosition.distance(event.getX(), event.getY()) >= 20f)
                    _progressBar.hide();
                break;
        }
        _parent.redraw();
        return false;
    }

    /**
     * Converts grid units to a cell and cycles a player cell Empty, X, O, Empty; task cells and
     * holes ignore taps. E.g. x 130, y 70 selects column 2, row 1.
     */
    private void doClick(int x, int y) {
        int ix = (int) (x / _tileSize);
        int iy = (int) (y / _tileSize);
        if(ix < 0 || iy < 0 || ix >= _colls || iy >= _rows) return;
        NoFourItem nfi = _matrix[ix][iy];
        if(!nfi.isTask && !nfi.isHole)
        {
            if(nfi.mark == NoFourMark.Empty)
                nfi.mark = NoFourMark.X;
            else if(nfi.mark == NoFourMark.X)
                nfi.mark = NoFourMark.O;
            else if(nfi.mark == NoFourMark.O)
                nfi.mark = NoFourMark.Empty;
            onChange();
        }
    }

    /**
     * Rebuilds every isHighlight flag by scanning rows, columns and both diagonal directions for
     * runs of one mark that are longer than three cells.
     */
    private void HighlightErrors() {
        for (int j = 0; j < _rows; j++)
            for (int i = 0; i < _colls; i++)
                _matrix[i][j].isHighlight = false;
        for (int j = 0; j < _rows; j++)
        {
            ArrayList<NoFourItem> cnt = new ArrayList<NoFourItem>();
            NoFourMark p = NoFourMark.Empty;
            for(int i = 0; i < _colls; i++)
            {
                NoFourItem nfi = _matrix[i][j];
                // An Empty cell or a different mark starts a new run, so empty cells never build a
                // run. Once a run reaches four, all its cells are flagged, and each further
                // matching cell flags the whole run again.
                if(nfi.mark == NoFourMark.Empty || nfi.mark != p)
                {
                    p = nfi.mark;
                    cnt.clear();
                    cnt.add(nfi);
                } else cnt.add(nfi);
                if(cnt.size() > 3)
                    for(NoFourItem c : cnt)
                        c.isHighlight = true;
            }
        }
        for (int i = 0; i < _colls; i++)
        {
            ArrayList<NoFourItem> cnt = new ArrayList<NoFourItem>();
            NoFourMark p = NoFourMark.Empty;
            for(int j = 0; j < _rows; j++)
            {
                NoFourItem nfi = _matrix[i][j];
                if(nfi.mark == NoFourMark.Empty || nfi.mark != p)
                {
                    p = nfi.mark;
                    cnt.clear();
                    cnt.add(nfi);
                }
                else cnt.add(nfi);
                if(cnt.size() > 3)
                    for(NoFourItem c : cnt)
                        c.isHighlight = true;
            }
        }

        // Down-right diagonals: with j = i - s, each s fixes one diagonal and out-of-range cells
        // are skipped, so a run only spans cells of that diagonal.
        for (int s = -_colls; s < _colls * 2; s++)
        {
            ArrayList<NoFourItem> cnt = new ArrayList<NoFourItem>();
            NoFourMark p = NoFourMark.Empty;
            for(int i = -_colls; i < _colls * 2; i++)
            {
                int j = i - s;
                if(i < 0 || j < 0 || i >= _colls || j >= _rows) continue;
                NoFourItem nfi = _matrix[i][j];
                if(nfi.mark == NoFourMark.Empty || nfi.mark != p)
                {
                    p = nfi.mark;
                    cnt.clear();
                    cnt.add(nfi);
                } else cnt.add(nfi);
                if(cnt.size() > 3)
                    for(NoFourItem c : cnt)
                        c.isHighlight = true;
            }
        }
        // Repeats the down-right walk with s spanning the row count, so tall grids are covered;
        // diagonals already scanned are just flagged again.
        for (int s = -_rows; s < _rows * 2; s++)
        {
            ArrayList<NoFourItem> cnt = new ArrayList<NoFourItem>();
            NoFourMark p = NoFourMark.Empty;
            for(int i = -_colls; i < _colls * 2; i++)
            {
                int j = i - s;
                if(i < 0 || j < 0 || i >= _colls || j >= _rows) continue;
                NoFourItem nfi = _matrix[i][j];
                if(nfi.mark == NoFourMark.Empty || nfi.mark != p)
                {
                    p = nfi.mark;
                    cnt.clear();
                    cnt.add(nfi);
                }
                else cnt.add(nfi);
                if(cnt.size() > 3)
                    for(NoFourItem c : cnt)
                        c.isHighlight = true;
            }
        }
        for (int s = -_colls; s < _colls * 2; s++)
        {
            ArrayList<NoFourItem> cnt = new ArrayList<NoFourItem>();
            NoFourMark p = NoFourMark.Empty;
            for(int i = -_rows; i < _rows * 2; i++)
            {
                // Anti-diagonals: the column _rows - i falls as the row j = i - s rises.
                int ii = _rows - i;
                int j = i - s;
                if(ii < 0 || j < 0 || ii >= _colls || j >= _rows) continue;
                NoFourItem nfi = _matrix[ii][j];
                if(nfi.mark == NoFourMark.Empty || nfi.mark != p)
                {
                    p = nfi.mark;
                    cnt.clear();
                    cnt.add(nfi);
                } else cnt.add(nfi);
                if(cnt.size() > 3)
                    for(NoFourItem c : cnt)
                        c.isHighlight = true;
            }
        }
    }

    @Override
    public void updatePageState(float dx, float dy, float scale) {
        // Places the grid at the element's position and fits it into the element's size at the
        // page scale; e.g. 640x400 at scale 1 over a 320x320 grid gives _scale 1.25.
        _dx = dx + Settings.x * scale;
        _dy = dy + Settings.y * scale;
        _scale = Math.min(Settings.height * scale / _h, Settings.width * scale / _w);
        _dw = _w * _scale;
        _dh = _h * _scale;
    }

    /**
     * Frees the textures for good and detaches the progress bar; pause only frees the textures,
     * which renderImg rebuilds on demand.
     */
    @Override
    public void release() {
        disposed = true;
        cleanTextures();
        _parent.removeObject(_progressBar);
    }

    @Override
    public void pause() {
        cleanTextures();
    }

    /**
     * The GL texture is deleted before its source bitmap is recycled, and both are set to null so
     * later renders reload them.
     */
    private void cleanTextures() {
        if(_tex != null)
        {
            _view.getTextureEngine().deleteTexture(_tex);
            _tex = null;
        }
        if(_bmp != null)
        {
            _bmp.recycle();
            _bmp = null;
        }
    }

    /**
     * Marks the object changed, rebuilds highlights and checks for a win; on a win the parent is
     * asked to reload its texture, since renderTex draws answers once the puzzle is done.
     */
    public void onChange()
    {
        changed();
        HighlightErrors();
        checkWin();
        if(_isWin)
            _parent.reloadTexture();
        _parent.redraw();
    }

    @Override
    public void Load() {
        // Saved state holds isDone as "1" or "0", and s as "v1" followed by "column,row,mark;"
        // entries.
        synchronized (_sync) {
            HashMap<String, String> data = CloudSaver.load(_parent.Magazine, this);
            // When nothing is saved, the marks read from the puzzle file are kept.
            if (data == null || data.size() == 0) return;
            setDone(data.get("isDone") != null && data.get("isDone").equals("1"), false);
            if (isDone()) setTransparent();
            String s = data.get("s");
            if (s == null) return;
            try {
                // Drops the two-character version prefix; e.g. "v13,1,X;4,1,0;" sets cell [3][1]
                // to X and [4][1] to O, and split drops the empty text after the last semicolon.
                if (s.length() > 2) {
                    String[] vals = s.substring(2, s.length()).split(";");
                    for (String val : vals) {
                        String[] ss = val.split(",");
                        int ix = Integer.parseInt(ss[0]);
                        int iy = Integer.parseInt(ss[1]);
                        _matrix[ix][iy].mark = NoFourMark.fromChar(ss[2].charAt(0));
                    }
                }
            } catch (Exception ex) {
                // A malformed entry stops parsing, but the entries already applied are kept.
                Log.e(Game.TAG, ex.getMessage(), ex);
            }
            HighlightErrors();
            checkWin();
            _parent.redraw();
        }
    }

    @Override
    public ArrayList<String[]> GetSaveData()     {
        ArrayList<String[]> dd = new ArrayList<String[]>();
        // A solved puzzle saves only its done flag, with s null, because answers are shown instead
        // of marks.
        if (!isDone()) {
            StringBuilder sb = new StringBuilder();
            sb.append("v1");
            for (int j = 0; j < _colls; j++)
                for (int i = 0; i < _rows; i++) {
                    NoFourItem nfi = _matrix[j][i];
                    // Task cells and holes come from the puzzle file, so only player cells are
                    // saved.
                    if (nfi.isTask || nfi.isHole)
                        continue;
                    sb.append(nfi.x + ","
                            + nfi.y + ","
                            + nfi.mark.getValue() + ";");
                }
            dd.add(new String[]{"s", sb.toString()});
        }
        else
            dd.add(new String[]{"s", null});
        dd.add(new String[]{"isDone", isDone() ? "1" : "0"});
        return dd;
    }

    private void checkWin() {
        if (isDone()) return;
        // The puzzle is won when every player cell's mark equals its answer; task cells and holes
        // are not compared, and the first mismatch ends the check.
        for (int j = 0; j < _colls; j++)
            for (int i = 0; i < _rows; i++)
            {
                NoFourItem nfi = _matrix[j][i];
                if (nfi.isTask || nfi.isHole) continue;
                if (nfi.answer != nfi.mark)
                    return;
            }
        _isWin = true;
        // Marks the puzzle done, fades the page colours and posts the score.
        if(!isDone()) {
            setDone(true);
            setTransparent();
            DBUtil.postScoreResult(_parent.Magazine, this);
        }
    }

    /**
     * Lowers alpha to 0.3 on the shared settings colours; task_mark_color and error_color keep
     * their alpha.
     */
    private void setTransparent() {
        _settings.cell_color.setA(0.3f);
        _settings.cell_border_color.setA(0.3f);
        _settings.mark_color.setA(0.3f);
        _settings.border_color.setA(0.3f);
    }

    @Override
    public boolean applyHint() {
        // Reveals the answer in the cell chosen by the last long press. If that cell already held
        // the answer, the sentinel makes step flash the hint cursor there instead. The hint is
        // always reported as applied.
        NoFourMark a = _matrix[_helpCursorX][_helpCursorY].mark;
        _matrix[_helpCursorX][_helpCursorY].mark = _matrix[_helpCursorX][_helpCursorY].answer;
        onChange();
        if(a == _matrix[_helpCursorX][_helpCursorY].mark)
            _hintTime = 100000000;
        return true;
    }

    @Override
    public String helpPreviewText() {
        return "";
    }
}
