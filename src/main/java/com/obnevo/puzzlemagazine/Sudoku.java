package com.obnevo.puzzlemagazine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.angle.AngleFont;
import com.angle.AngleSurfaceView;
import com.angle.AngleVector;
import com.crosswordshop.R;
import com.obnevo.puzzlemagazine.googleplay.CloudSaver;
import com.obnevo.puzzlemagazine.model.ElementColor;
import com.obnevo.puzzlemagazine.model.PageObjectElement;
import com.obnevo.puzzlemagazine.model.SudokuElement;
import com.obnevo.puzzlemagazine.util.Pair;
import com.obnevo.puzzlemagazine.util.SudokuSolver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

import javax.microedition.khronos.opengles.GL10;

public class Sudoku extends PageObject {
    private final SudokuItem[][] _matrix;
    private final int Colls;
    private final int Rows;
    private final float _tileSize = 64.0f;
    private final float _w;
    private final float _h;
    protected float _scale;
    protected float _dx;
    protected float _dy;
    private float _mscale;
    protected float _dw;
    protected float _dh;
    private AngleVector mClickPosition = new AngleVector();
    private SudokuItem _selected = null;
    private int CursorX;
    private int CursorY;
    private int _free_spaces;
    protected int[] _cursor = new int[]{688, 23, 16, -16};
    protected int[] mTextureIV = new int[4];

    private boolean _isWin = false;

    private char[] _chars = new char[]
            {
                    '1', '2', '3',
                    '4', '5', '6',
                    '7', '8', '9'};
    private char _highlightedChar = 0;

    private Stack<HistoryItem<SudokuItem>> _history = new Stack<>();
    private int _historySeek = -1;

    private String mPlayLog = SystemClock.elapsedRealtime() + ";";
    private long last_mess = SystemClock.elapsedRealtime();
    private long start_mess = last_mess;

    private final Context _context;
    private final SudokuElement _settings;
    private final AngleSurfaceView _view;
    private final boolean _alwaysSmall;

    public Sudoku(AngleSurfaceView view, Context context, PageScreen parent, PageObjectElement settings)
    {
        super(parent, settings, false);
        _settings = (SudokuElement)settings;
        _view = view;
        _context = context;
        _alwaysSmall = com.obnevo.puzzlemagazine.Settings.ALWAYS_SMALL_DIGIT;
        _matrix = FormatReader.readSudoku(_parent.Magazine.id, settings.src, _settings);
        Colls = _matrix[0].length;
        Rows = _matrix.length;
        _w = _tileSize * Colls;
        _h = _tileSize * Rows;
        if (_settings.Diagonals)
        {
            for (int y = 0; y < Rows; y++)
                for (int x = 0; x < Colls; x++)
                    if (x == y || x + y == Colls - 1)
                        _matrix[x][y].isSubTask = true;
        }

        if (_settings.Asterisk)
        {
            for (int[] del : _asterisk)
                _matrix[del[0]][del[1]].isSubTask = true;
        }

        if (_settings.Girandola)
        {
            for (int[] del : _girandola)
                _matrix[del[0]][del[1]].isSubTask = true;
        }

        if (_settings.CenterDot)
        {
            for (int[] del : _centerDot)
                _matrix[del[0]][del[1]].isSubTask = true;
        }

        if (_settings.Disjoint)
        {
            for (int k = 0; k < 3; k++)
                for (int l = 0; l < 3; l++)
                {
                    for (int temp = 0; temp < 3 * 3; temp++)
                    {
                        int x = temp % 3 + l * 3;
                        int y = temp / 3 + k * 3;
                        _matrix[x][y].subRegion = temp;
                    }
                }
        }

        if (Game.isOnlineMode())
        {
            _free_spaces = 0;
            for (int y = 0; y < Rows; y++)
                for (int x = 0; x < Colls; x++)
                {
                    if (_matrix[x][y].c == 0)
                        _free_spaces++;
                }
        }

        Load();
        checkWin();
    }

    private final int[][] _asterisk
            = {
            {2, 2}, {4, 1}, {6, 2},
            {7, 4}, {6, 6}, {4, 7},
            {2, 6}, {1, 4}, {4, 4}
    };

    private final int[][] _girandola
            = {
            {0, 0}, {4, 1}, {8, 0},
            {1, 4}, {4, 4}, {7, 4},
            {0, 8}, {4, 7}, {8, 8}
    };

    private final int[][] _centerDot
            = {
            {1, 1}, {4, 1}, {7, 1},
            {1, 4}, {4, 4}, {7, 4},
            {1, 7}, {4, 7}, {7, 7}
    };

    private final int[][] _antiKnight
            = {
            {-2, -1},
            {-2, 1},
            {-1, 2},
            { 1, 2},
            { 2, 1},
            { 2,-1},
            { 1,-2},
            {-1,-2}
    };

    @Override
    public void renderTex(android.graphics.Paint paint, Canvas canvas, float X, float Y, float Width, float Height, float dx, float dy, float scale)
    {
        scale = Math.min(Height / _h, Width / _w);
        float _tileSize = scale * this._tileSize;
        renderCells(paint, canvas, X, Y, _tileSize, scale);

        if (_settings.Windoku)
            renderWindoku(paint, canvas, X, Y, _tileSize, scale);

        if (_settings.AntiDiagonal)
            renderAntiDiagonal(paint, canvas, X, Y, _tileSize, scale);

        renderText(paint, canvas, X, Y, _tileSize, scale);
    }

    private void renderAntiDiagonal(android.graphics.Paint paint, Canvas canvas, float X, float Y, float _tileSize, float scale)
    {
        Paint linePaint = new Paint();
        linePaint.setColor(_settings.sub_task_line_color.getColor());
        float stroke = (float)(Math.floor(scale * _settings.sub_task_lines_stroke_size));
        linePaint.setStrokeWidth(stroke < 1 ? 1 : stroke);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setPathEffect(new DashPathEffect(new float[]{85 * scale, 5 * scale}, 40 * scale));

        canvas.drawLine(X, Y, X + _tileSize + 8 * _tileSize, Y + _tileSize + 8 * _tileSize, linePaint);
        canvas.drawLine(X + _tileSize + 8 * _tileSize, Y, X, Y + _tileSize + 8 * _tileSize, linePaint);
    }

    private void renderWindoku(android.graphics.Paint paint, Canvas canvas, float X, float Y, float _tileSize, float scale)
    {
        Paint linePaint = new Paint();
        linePaint.setColor(_settings.sub_task_line_color.getColor());
        float stroke = (float)(Math.floor(scale * _settings.sub_task_lines_stroke_size));
        linePaint.setStrokeWidth(stroke < 1 ? 1 : stroke);
        linePaint.setStyle(Paint.Style.STROKE);
        float[][] arr ={{X + _tileSize, Y + _tileSize}, {X +  5 * _tileSize, Y + _tileSize}, {X + _tileSize, Y + 5 * _tileSize}, {X +  5 * _tileSize, Y + 5 * _tileSize}};
        for (float[] p : arr)
            canvas.drawRect(p[0], p[1], p[0] + 3 * _tileSize, p[1] + 3 * _tileSize, linePaint);
    }

    private void renderArgyle(android.graphics.Paint paint, Canvas canvas, float X, float Y, float _tileSize, float scale)
    {
        Paint linePaint = new Paint();
        linePaint.setColor(_settings.sub_task_line_color.getColor());
        float stroke = (float)(Math.floor(scale * _settings.sub_task_lines_stroke_size));
        linePaint.setStrokeWidth(stroke < 1 ? 1 : stroke);
        linePaint.setStyle(Paint.Style.STROKE);
        float[][] arr = {{X, Y + 4 * _tileSize, X + 4 * _tileSize + _tileSize, Y + 8 * _tileSize + _tileSize},
                {X, Y + 1 * _tileSize, X + 7 * _tileSize + _tileSize, Y + 8 * _tileSize + _tileSize},
                {X + 1 * _tileSize, Y, X + 8 * _tileSize + _tileSize, Y + 7 * _tileSize + _tileSize},
                {X + 4 * _tileSize, Y, X + 8 * _tileSize + _tileSize, Y + 4 * _tileSize + _tileSize},

                {X + 4 * _tileSize + _tileSize, Y, X, Y + 4 * _tileSize + _tileSize},
                {X + 7 * _tileSize + _tileSize, Y, X, Y + 7 * _tileSize + _tileSize},
                {X + 8 * _tileSize + _tileSize, Y + 1 * _tileSize, X + 1 * _tileSize, Y + 8 * _tileSize + _tileSize},
                {X + 8 * _tileSize + _tileSize, Y + 4 * _tileSize, X + 4 * _tileSize, Y + 8 * _tileSize + _tileSize}};
        for (float[]p : arr)
            canvas.drawLine(p[0], p[1], p[2], p[3], linePaint);
    }

    private void renderCells(android.graphics.Paint paint, Canvas canvas, float X, float Y, float _tileSize, float scale)
    {
        /*
        * Заливает клетки, рисует картинки групп, сетку и границы регионов
        * */
        Paint p = new Paint();
        p.setColor(_settings.cell_border_color.getColor());
        float gridStroke = (float)(Math.floor(scale * _settings.grid_stroke_size));
        gridStroke = gridStroke < 1 ? 1 : gridStroke;
        p.setStrokeWidth(gridStroke);
        p.setStyle(Paint.Style.STROKE);

        Paint pp = new Paint();
        pp.setStyle(Paint.Style.FILL);

        Paint ppp = new Paint();
        ppp.setStyle(Paint.Style.STROKE);
        ppp.setColor(_settings.border_color.getColor());
        float borderStroke = (float)(Math.ceil(scale * _settings.border_stroke_size));
        borderStroke = borderStroke < 1 ? 1 : borderStroke;
        float borderW = borderStroke / 2;
        ppp.setStrokeWidth(borderStroke);

        for (int y = 0; y < Rows; y++) {
            float Y0 = Y + y * _tileSize;
            for (int x = 0; x < Colls; x++) {
                if (_matrix[x][y].isHole) continue;

                float X0 = X + x * _tileSize;
                pp.setColor(_settings.cell_color.getColor());
                if (_matrix[x][y].isSubTask)
                    pp.setColor(_settings.sub_task_color.getColor());
                else if (_settings.Disjoint && _settings.mosaic_colors.length > _matrix[x][y].subRegion)
                    pp.setColor(_settings.mosaic_colors[_matrix[x][y].subRegion].getColor());

                canvas.drawRect(new RectF(X0 + gridStroke / 2, Y0 + gridStroke / 2, X0 + _tileSize - gridStroke / 2, Y0 + _tileSize - gridStroke / 2), pp);
            }
        }

        if (_settings.Groups)
        {
            for (int y = 0; y < Rows; y++)
            {
                float Y0 = Y + y * _tileSize;
                for (int x = 0; x < Colls; x++)
                {
                    float X0 = X + x * _tileSize;
                    Pair<int[], String> pair = _settings.GroupDefines.get(_matrix[x][y].group);
                    if (pair == null) continue;
                    if (pair.B.equals("")) continue;
                    Bitmap bmp = DBUtil.readMemoryFriendlyBitmap(pair.B, true, (int)_tileSize, (int)_tileSize);
                    canvas.drawBitmap(bmp, new Rect(0, 0, bmp.getWidth(), bmp.getHeight()), new RectF(X0 + gridStroke / 2, Y0 + gridStroke / 2, X0 + _tileSize - gridStroke / 2, Y0 + _tileSize - gridStroke / 2), paint);
                }
            }

            DBUtil.clearBitmapCache();
        }

        if (_settings.hasSpecial)
        {
            for (int y = 0; y < Rows; y++)
            {
                float Y0 = Y + y * _tileSize;
                for (int x = 0; x < Colls; x++)
                {
                    float X0 = X + x * _tileSize;
                    Pair<int[], String> pair = _settings.GroupDefines.get(_matrix[x][y].special);
                    if (pair == null) continue;
                    if (pair.B.equals("")) continue;
                    Bitmap bmp = DBUtil.readMemoryFriendlyBitmap(pair.B, true, (int)_tileSize, (int)_tileSize);
                    if (bmp != null)
                        canvas.drawBitmap(bmp, new Rect(0, 0, bmp.getWidth(), bmp.getHeight()), new RectF(X0 + gridStroke / 2, Y0 + gridStroke / 2, X0 + _tileSize - gridStroke / 2, Y0 + _tileSize - gridStroke / 2), paint);
                }
            }

            DBUtil.clearBitmapCache();
        }

        if (_settings.Argyle)
            renderArgyle(paint, canvas, X, Y, _tileSize, scale);

        for (int y = 0; y < Rows; y++) {
            float Y0 = Y + y * _tileSize;
            for (int x = 0; x < Colls; x++) {
                if (_matrix[x][y].isHole) continue;

                float X0 = X + x * _tileSize;
                canvas.drawRect(new RectF(X0, Y0, X0 + _tileSize, Y0 + _tileSize), p);
            }
        }

        for (int y = 0; y < Rows; y++) {
            float Y0 = Y + y * _tileSize;
            for (int x = 0; x < Colls; x++) {
                float X0 = X + x * _tileSize;
                RectF r = new RectF(X0, Y0, X0 + _tileSize, Y0 + _tileSize);
                if (y + 1 < Rows && _matrix[x][y].region != _matrix[x][y + 1].region)
                    canvas.drawLine(r.left - borderW, r.bottom, r.right + borderW, r.bottom, ppp);
                if (x + 1 < Colls && _matrix[x][y].region != _matrix[x + 1][y].region)
                    canvas.drawLine(r.right, r.top - borderW, r.right, r.bottom + borderW, ppp);

                if (_matrix[x][y].isHole) continue;

                if (y == 0)
                    canvas.drawLine(r.left - borderW, r.top, r.right + borderW, r.top, ppp);
                if (y == Rows - 1)
                    canvas.drawLine(r.left - borderW, r.bottom, r.right + borderW, r.bottom, ppp);
                if (x == 0)
                    canvas.drawLine(r.left, r.top - borderW, r.left, r.bottom + borderW, ppp);
                if (x == Colls - 1)
                    canvas.drawLine(r.right, r.top - borderW, r.right, r.bottom + borderW, ppp);
            }
        }

        if (_settings.Septa.size() > 0)
        {
            Paint septaPaint = new Paint();
            septaPaint.setStyle(Paint.Style.STROKE);
            septaPaint.setColor(_settings.septa_stroke_color.getColor());
            float septaStroke = (float)(Math.ceil(scale * _settings.septa_stroke_size));
            septaPaint.setStrokeWidth(septaStroke < 1 ? 1 : septaStroke);

            for (int[] septum : _settings.Septa)
            {
                int x2 = septum[0] + (septum[0] - septum[2]);
                int y2 = septum[1] + (septum[1] - septum[3]);
                float Y0 = Y + y2 * _tileSize;
                float X0 = X + x2 * _tileSize;
                RectF r = new RectF(X0, Y0, X0 + _tileSize, Y0 + _tileSize);
                if (septum[0] != x2)
                    canvas.drawLine(r.right, r.top - _tileSize, r.right, r.bottom - _tileSize, septaPaint);
                if (septum[1] != y2)
                    canvas.drawLine(r.left - _tileSize, r.bottom, r.right - _tileSize, r.bottom, septaPaint);
            }
        }
    }

    private void renderText(android.graphics.Paint p, Canvas canvas, float X, float Y, float _tileSize, float scale) {
        /*
        * рисует цифры
        * */
        p.setColor(_settings.fixed_color.getColor());
        p.setLinearText(true);
        p.setStyle(Paint.Style.FILL);
        p.setAntiAlias(true);
        p.setTextAlign(Paint.Align.LEFT);
        p.setTypeface(Game.mDefaultCrossFontTypeFace);
        p.setFakeBoldText(false);
        p.setTextSize((int) (_tileSize / 1.3f));
        float fontHeight = p.getTextSize();
        float x0 = _tileSize / 2;
        float y0 = _tileSize / 2 - fontHeight / 1.5f - fontHeight;
        for (int y = 0; y < Rows; y++) {
            float Y0 = Y + y * _tileSize;
            for (int x = 0; x < Colls; x++) {
                if (!_matrix[x][y].isTask && !isDone()) continue;
                float X0 = X + x * _tileSize;
                canvas.drawText("" + _matrix[x][y].c, x0 + X0 - p.measureText("" + _matrix[x][y].c) / 2, Y0 - y0, p);
            }
        }

    }

    @Override
    public void draw(GL10 gl)
    {
        if (isDone()) return;
        G.bindTexture(Game.mGameTexture, gl, GL10.GL_LINEAR);
        for (int y = 0; y < Rows; y++)
        {
            float Y = y * _tileSize * _scale + _dy;
            for (int x = 0; x < Colls; x++)
            {
                float X = x * _tileSize * _scale + _dx;
                if (_highlightedChar != 0 && _matrix[x][y].c == _highlightedChar)
                {
                    if (_selected != null && _selected.x == x && _selected.y == y) continue;
                    gl.glColor4f(_settings.highlight_color.fr, _settings.highlight_color.fg, _settings.highlight_color.fb, _settings.highlight_color.fa);
                }
                else if (_highlightedChar != 0 && contains(_matrix[x][y].chars, _highlightedChar))
                {
                    if (_selected != null && _selected.x == x && _selected.y == y) continue;
                    gl.glColor4f(_settings.highlight_many_numbers_color.fr, _settings.highlight_many_numbers_color.fg, _settings.highlight_many_numbers_color.fb, _settings.highlight_many_numbers_color.fa);
                }
                else continue;
                G.draw(gl, _cursor, X, Y, _scale * _tileSize, _scale * _tileSize);
            }
        }
        synchronized (mSelectedSync)
        {
            if (focused && _selected != null)
            {
                gl.glColor4f(_settings.select_color.fr / 1.5f, _settings.select_color.fg / 1.5f, _settings.select_color.fb / 1.5f, _settings.select_color.fa / 1.5f);
                float Y = _selected.y * _tileSize * _scale + _dy;
                float X = _selected.x * _tileSize * _scale + _dx;
                G.draw(gl, _cursor, X, Y, _scale * _tileSize, _scale * _tileSize);
            }
        }
        AngleFont font = Game.crossFont;
        G.bindTexture(font.mTexture, gl, GL10.GL_LINEAR);
        gl.glColor4f(1, 1, 1, 1);
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);

        gl.glColor4f(_settings.text_color.fr, _settings.text_color.fg, _settings.text_color.fb, _settings.text_color.fa);
        float tileSize = _tileSize * _scale;
        float fontSizeK = 0.8f;
        float russian = com.obnevo.puzzlemagazine.Settings.CROSS_FONT == 2? 1.3f : 1.1f;
        float offset = (com.obnevo.puzzlemagazine.Settings.CROSS_FONT == 2? 0 : (com.obnevo.puzzlemagazine.Settings.CROSS_FONT == 1? 5.5f : 4)) * _scale;
        for (int y = 0; y < Rows; y++)
            for (int x = 0; x < Colls; x++)
            {
                if (_matrix[x][y].isTask) continue;
                char ch = _matrix[x][y].c;
                if (ch != 0)
                {
                    float w = font.charWidth(ch) * _tileSize / font.mHeight * _scale * 0.8f * russian;
                    float xs = x * tileSize + _dx + tileSize / 2 - w / 2;
                    float ys = y * tileSize + _dy + offset;
                    font.charTextureInt(ch, mTextureIV);
                    G.draw(gl, mTextureIV, xs, ys, w, tileSize * fontSizeK * russian);
                }
                else
                {
                    // candidate digits in a 3x3 layout inside the cell
                    for (int i = 0; i < _matrix[x][y].chars.length; i++)
                    {
                        char c = _matrix[x][y].chars[i];
                        if (c == 0) continue;
                        float wTemp = font.charWidth(c) * _tileSize / font.mHeight * _scale * 0.4f * 1;
                        float xTemp = x * tileSize + _dx + (tileSize - _scale * 26) / 2 * (i % 3) + _scale * 13 - wTemp / 2;
                        float yTemp = y * tileSize + _dy + (3 + 20 * (i / 3)) * _scale - _scale * 2/1;
                        font.charTextureInt(c, mTextureIV);
                        G.draw(gl, mTextureIV, xTemp, yTemp, wTemp, tileSize / 2.6f * 1);
                    }
                }
            }

        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
        super.draw(gl);
    }

    private boolean contains(char[] chs, char target)
    {
        if (chs == null || target == 0) return false;
        for (char c : chs)
            if (c == target) return true;
        return false;
    }

    @Override
    public void step(float secondsPassed) {
        super.step(secondsPassed);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isDone()) return false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                _mscale = _scale;
                mClickPosition.mX = event.getX();
                mClickPosition.mY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                if (_mscale == _scale && mClickPosition.distance(event.getX(), event.getY()) < 20)
                {
                    int x = (int) ((event.getX() - _dx) / _scale);
                    int y = (int) ((event.getY() - _dy) / _scale);
                    if (x > 0 && x < _w && y > 0 && y < _h)
                    {
                        _parent.focus(this);
                        if (Game.mKeyboard != null && (!Game.mKeyboard.isVisible() || Game.mKeyboard.mCurrentType != KeyboardView.KeyboardType.sudoku))
                        {
                            _parent.showKeyboard(KeyboardView.KeyboardType.sudoku, this);
                            UpdateHistoryButton();
                        }
                        doClick(x, y);
                    }
                    else
                    {
                        focused = false;
                    }
                }
                break;
        }
        return false;
    }

    private void doClick(int x, int y) {
        CursorX = (int) (x / _tileSize);
        CursorY = (int) (y / _tileSize);
        CursorX = CursorX < 0 ? 0 : CursorX;
        CursorY = CursorY < 0 ? 0 : CursorY;
        CursorX = CursorX >= Colls ? Colls - 1 : CursorX;
        CursorY = CursorY >= Rows ? Rows - 1 : CursorY;
        synchronized (mSelectedSync)
        {
            _selected = null;
        }
        if (!_matrix[CursorX][CursorY].isTask && !_matrix[CursorX][CursorY].isHole) {
            _selected = _matrix[CursorX][CursorY];
            if (_selected != null && Game.mKeyboard != null) Game.mKeyboard.setCharsSelected(_selected.chars);
        }
        else if (Game.mKeyboard != null) Game.mKeyboard.setCharsSelected(null);
        _highlightedChar = _matrix[CursorX][CursorY].c;
    }

    @Override
    public boolean keyPress(KeyEvent event, ArrayList<String> keyCodes, int metaState, int keyCode)
    {
        if (isDone()) return false;
        int key;
        switch (keyCode)
        {
            case 1: key = KeyEvent.KEYCODE_DEL; break; // backspace
            case 2: key = KeyEvent.KEYCODE_SPACE; break;
            case 0: return true;
            case 3: // undo
            {
                if (_historySeek <= 0) return true;
                _historySeek--;
                HistoryItem<SudokuItem> h = _history.get(_historySeek);
                _matrix[h.last.x][h.last.y].c = h.last.c;
                _matrix[h.last.x][h.last.y].chars = h.last.clone().chars;
                _selected = _matrix[h.last.x][h.last.y];
                CursorX = h.last.x;
                CursorY = h.last.y;
                ensureCursorVisible();
                onChange();
                if (_historySeek <= 0)
                    Game.mKeyboard.setEnabledButton('\u0003', false);
                Game.mKeyboard.setEnabledButton('\u0004', true);
                return true;
            }
            case 4: // redo
            {
                if (_historySeek >= 0 && _historySeek < _history.size())
                {
                    HistoryItem<SudokuItem> h = _history.get(_historySeek);
                    _matrix[h.current.x][h.current.y].c = h.current.c;
                    _matrix[h.current.x][h.current.y].chars = h.current.clone().chars;
                    _selected = _matrix[h.current.x][h.current.y];
                    CursorX = h.current.x;
                    CursorY = h.current.y;
                    ensureCursorVisible();
                    onChange();
                    _historySeek++;
                    if (_historySeek < 0 || _historySeek >= _history.size())
                        Game.mKeyboard.setEnabledButton('\u0004', false);
                    Game.mKeyboard.setEnabledButton('\u0003', true);
                    return true;
                }
                else return true;
            }
            case 6: return true;
            case 5: // inverts the candidate digits of the selected cell
            {
                if (_selected == null) return false;
                if (_selected.c != 0)
                {
                    SudokuItem item = _selected.clone();
                    for (int i = 0; i < _selected.chars.length; i++)
                    {
                        _selected.chars[i] = _chars[i] != _selected.c ? _chars[i] : 0;
                    }
                    _selected.c = 0;
                    addHist(item, _selected);
                    onChange();
                }
                else
                {
                    SudokuItem item = _selected.clone();
                    char temp = 0;
                    int found = 0;
                    for (int i = 0; i < _selected.chars.length; i++)
                    {
                        if (_selected.chars[i] == 0)
                        {
                            temp = _selected.chars[i] = _chars[i];
                            found++;
                        }
                        else _selected.chars[i] = 0;
                    }

                    _selected.c = found == 1 ? temp : 0;
                    addHist(item, _selected);
                    onChange();
                }
                return true;
            }
            default: key = 0; break;
        }
        if (_selected == null) return false;
        if (_free_spaces > 0 && keyCode >= 48 && keyCode <= 58)
        {
            long milisec = SystemClock.elapsedRealtime() - last_mess;
            mPlayLog += _selected.x + "," + _selected.y + "," + (keyCode - 48) + "," + milisec + ";";
            last_mess = SystemClock.elapsedRealtime();
        }
        if (key == KeyEvent.KEYCODE_DEL)
        {
            SudokuItem item = _selected.clone();
            _selected.c = 0;
            for (int i = 0; i < _selected.chars.length; i++)
                _selected.chars[i] = 0;
            addHist(item, _selected);
            onChange();
        }
        else
        {
            SudokuItem item = _selected.clone();
            char ch = new String(new char[]{(char) keyCode}).toUpperCase().toCharArray()[0];
            int t = -1;
            for (int i = 0; i < _chars.length; i++)
                if (_chars[i] == ch)
                {
                    t = i;
                    break;
                }
            if (t == -1) return true;
            boolean shift = (metaState & KeyEvent.META_SHIFT_ON) == KeyEvent.META_SHIFT_ON;
            if (shift)
                for (int i = 0; i < _selected.chars.length; i++)
                {
                    _selected.chars[i] = 0;
                }
            if (_alwaysSmall && !shift && _selected.c == ch)
                _selected.chars[t] = ch;
            else
                _selected.chars[t] = ch == _selected.chars[t] ? 0 : ch;

            int found = 0;
            char temp = 0;
            for (int i = 0; i < _selected.chars.length; i++)
                if (_selected.chars[i] != 0)
                {
                    found++;
                    temp = _selected.chars[i];
                }
            if (_alwaysSmall && !shift)
                _selected.c = 0;
            else
                _selected.c = found == 1 ? temp : 0;
            _highlightedChar = ch;
            addHist(item, _selected);
            onChange();
        }
        return true;
    }

    private final Object mSelectedSync = new Object();

    @Override
    public void updatePageState(float dx, float dy, float scale) {
        _dx  = dx + Settings.x * scale;
        _dy = dy + Settings.y * scale;
        _dw = _w * scale;
        _dh = _h * scale;
        _scale = Math.min(Settings.height * scale / _h, Settings.width * scale / _w);
    }

    public void ensureCursorVisible()
    {
        /*Передвигает страницу*/
        float tileSize = _scale * _tileSize;

        float x = CursorX * tileSize + _dx;
        float y = CursorY * tileSize + _dy;
        float dx = _dx;
        float dy = _dy;
        float h = _parent.ScreenHeight - (Game.mKeyboard != null && Game.mKeyboard.isVisible() ? Game.mKeyboard.getVisibleHeight() : 0);
        if (x < 0) dx = _dx - x;
        else if (x + tileSize > _parent.ScreenWidth) dx = _dx - (x + tileSize - _parent.ScreenWidth);
        if (y < 0) dy = _dy - y;
        else if (y + tileSize > h) dy = _dy - (y + tileSize - h);
        dx -= _dx - _parent.Dx;
        dy -= _dy - _parent.Dy;
        _parent.moveTo(dx, dy);
    }

    @Override
    public void keyboardSizeChanged(int keyboardHeight)
    {
        ensureCursorVisible();
    }

    public void onChange()
    {
        changed();
        ensureCursorVisible();
        checkWin();

        if (_selected != null)
        {
            _highlightedChar = _selected.c;
            if (Game.mKeyboard != null) Game.mKeyboard.setCharsSelected(_selected.chars);
        }

        _parent.redraw();
    }

    @Override
    public void Load()
    {
        try {
            HashMap<String, String> hash = CloudSaver.load(_parent.Magazine, this);
            if (hash == null || hash.size() == 0) return;
            if (_free_spaces > 0)
            {
                mPlayLog = hash.get("hst");
                mPlayLog = mPlayLog == null ? android.os.SystemClock.elapsedRealtime() + ";" : mPlayLog;
            }

            String txt = hash.get("save");
            if (txt == null) return;
            // 5 chars per cell: x, y, digit, 0, candidates bit mask; 1013 stands for 13
            for (int i = 0; i < txt.length(); i+=5)
            {
                short a = (short) txt.charAt(i);
                short b = (short) txt.charAt(i + 1);
                a = a == 1013 ? 13 : a;
                b = b == 1013 ? 13 : b;
                _matrix[a][b].c = txt.charAt(i + 2);
                _matrix[a][b].c = _matrix[a][b].c == 1013 ? 13 : _matrix[a][b].c;
                short fi = (short) txt.charAt(i + 3);
                fi = (short) txt.charAt(i + 4);
                fi = fi == 1013 ? 13 : fi;
                for (int j = 0; j < _matrix[a][b].chars.length; j++)
                    if ((1 << j & fi) != 0)
                        _matrix[a][b].chars[j] = ("" + (j + 1)).charAt(0);
            }
            setDone("1".equals(hash.get("isDone")), false);
            if (isDone()) setTransparent();
        } catch (Exception err) {DBUtil.postError(err);}
    }

    @Override
    public ArrayList<String[]> GetSaveData()
    {
        StringBuilder builder = new StringBuilder();

        for (int x = 0; x < Colls; x++)
            for (int y = 0; y < Rows; y++)
            {
                if (_matrix[x][y].isTask || _matrix[x][y].isEmpty()) continue;
                char x2 = (char) x;
                char y2 = (char) y;
                char c = _matrix[x][y].c;
                x2 = x2 == 13 ? 1013 : x2;
                y2 = y2 == 13 ? 1013 : y2;
                c = c == 13 ? 1013 : c;
                builder.append(x2).append(y2).append(c);

                short fi = 0;
                for (int j = 0; j < _matrix[x][y].chars.length; j++)
                    if (_matrix[x][y].chars[j] != 0)
                        fi = (short) (fi | 1 << j);
                builder.append((char) 0);
                char fic = (char) fi;
                fic = fic == 13 ? 1013 : fic;
                builder.append(fic);
            }

        ArrayList<String[]> hash = new ArrayList<String[]>();
        hash.add(new String[]{"save", builder.toString()});
        hash.add(new String[]{"isDone", isDone() ? "1" : "0"});
        if (_free_spaces > 0)
            hash.add(new String[]{"hst", mPlayLog});
        return hash;
    }

    public void checkWin()
    {
        if (_settings.hasAnswers)
        {
            for (int y = 0; y < Rows; y++)
                for (int x = 0; x < Colls; x++)
                {
                    if (_matrix[x][y].c != _matrix[x][y].answer && !_matrix[x][y].isHole) return;
                }
        }
        else
        {
            for (int y = 0; y < Rows; y++)
                for (int x = 0; x < Colls; x++)
                {
                    if (_matrix[x][y].c == 0) return;
                    else
                    {
                        for (int i = 0; i < Colls; i++)
                            if (_matrix[i][y].c == _matrix[x][y].c && i != x) return;
                        for (int i = 0; i < Rows; i++)
                            if (_matrix[x][i].c == _matrix[x][y].c && i != y) return;
                        for (int j = 0; j < Rows; j++)
                            for (int i = 0; i < Colls; i++)
                                if (_matrix[i][j].region == _matrix[x][y].region)
                                    if (_matrix[i][j].c == _matrix[x][y].c && (x != i || j != y)) return;
                        if (_settings.Disjoint)
                        {
                            for (int j = 0; j < Rows; j++)
                                for (int i = 0; i < Colls; i++)
                                    if (_matrix[i][j].subRegion == _matrix[x][y].subRegion)
                                        if (_matrix[i][j].c == _matrix[x][y].c && (x != i || j != y)) return;
                        }
                        if (_settings.AntiKnight)
                            for (int[] del : _antiKnight)
                            {
                                int i = del[0] + x;
                                int j = del[1] + y;
                                if (i < 0 || j < 0 || i >= Colls || j >= Rows) continue;
                                if (_matrix[i][j].c == _matrix[x][y].c && (x != i || j != y)) return;
                            }
                        if (_settings.AntiKing)
                            for (int j = y - 1; j <= y + 1; j++)
                                for (int i = x - 1; i <= x + 1; i++)
                                {
                                    if (i < 0 || j < 0 || i >= Colls || j >= Rows) continue;
                                    if (_matrix[i][j].c == _matrix[x][y].c && (x != i || j != y)) return;
                                }
                    }
                }

            if (_settings.Diagonals)
            {
                for (int y = 0; y < Colls; y++)
                {
                    for (int j = 0; j < Rows; j++)
                    {
                        if (y != j || j != y)
                            if (_matrix[j][j].c == _matrix[y][y].c) return;
                    }
                }

                for (int y = 0; y < Colls; y++)
                {
                    int x = 8 - y;
                    for (int j = 0; j < Rows; j++)
                    {
                        int i = 8 - j;
                        if (x != i || j != y)
                            if (_matrix[i][j].c == _matrix[x][y].c) return;
                    }
                }
            }

            if (_settings.Argyle)
            {
                for (int x = 0; x < 5; x++)
                {
                    int y = 4 + x;
                    for (int i = 0; i < 5; i++)
                    {
                        int j = 4 + i;
                        if (x != i || j != y)
                            if (_matrix[i][j].c == _matrix[x][y].c) return;
                    }
                }

                for (int x = 0; x < 8; x++)
                {
                    int y = 1 + x;
                    for (int i = 0; i < 8; i++)
                    {
                        int j = 1 + i;
                        if (x != i || j != y)
                            if (_matrix[i][j].c == _matrix[x][y].c) return;
                    }
                }

                for (int y = 0; y < 8; y++)
                {
                    int x = 1 + y;
                    for (int j = 0; j < 8; j++)
                    {
                        int i = 1 + j;
                        if (x != i || j != y)
                            if (_matrix[i][j].c == _matrix[x][y].c) return;
                    }
                }

                for (int y = 0; y < 5; y++)
                {
                    int x = 4 + y;
                    for (int j = 0; j < 5; j++)
                    {
                        int i = 4 + j;
                        if (x != i || j != y)
                            if (_matrix[i][j].c == _matrix[x][y].c) return;
                    }
                }

                for (int y = 0; y < 5; y++)
                {
                    int x = 4 - y;
                    for (int j = 0; j < 5; j++)
                    {
                        int i = 4 - j;
                        if (x != i || j != y)
                            if (_matrix[i][j].c == _matrix[x][y].c) return;
                    }
                }

                for (int y = 0; y < 8; y++)
                {
                    int x = 7 - y;
                    for (int j = 0; j < 8; j++)
                    {
                        int i = 7 - j;
                        if (x != i || j != y)
                            if (_matrix[i][j].c == _matrix[x][y].c) return;
                    }
                }

                for (int k = 0; k < 8; k++)
                {
                    int x = 8 - k;
                    int y = 1 + k;
                    for (int l = 0; l < 8; l++)
                    {
                        int i = 8 - l;
                        int j = 1 + l;
                        if (x != i || j != y)
                            if (_matrix[i][j].c == _matrix[x][y].c) return;
                    }
                }

                for (int k = 0; k < 5; k++)
                {
                    int x = 8 - k;
                    int y = 4 + k;
                    for (int l = 0; l < 5; l++)
                    {
                        int i = 8 - l;
                        int j = 4 + l;
                        if (x != i || j != y)
                            if (_matrix[i][j].c == _matrix[x][y].c) return;
                    }
                }
            }

            if (_settings.Asterisk)
            {
                for (int[] p1 : _asterisk)
                {
                    for (int[] p2 : _asterisk)
                        if (p1[0] != p2[0] || p1[1] != p2[1])
                            if (_matrix[p1[0]][p1[1]].c == _matrix[p2[0]][p2[1]].c) return;
                }
            }

            if (_settings.Girandola)
            {
                for (int[] p1 : _girandola)
                {
                    for (int[] p2 : _girandola)
                        if (p1[0] != p2[0] || p1[1] != p2[1])
                            if (_matrix[p1[0]][p1[1]].c == _matrix[p2[0]][p2[1]].c) return;
                }
            }

            if (_settings.CenterDot)
            {
                for (int[] p1 : _centerDot)
                {
                    for (int[] p2 : _centerDot)
                        if (p1[0] != p2[0] || p1[1] != p2[1])
                            if (_matrix[p1[0]][p1[1]].c == _matrix[p2[0]][p2[1]].c) return;
                }
            }

            if (_settings.Windoku)
            {
                for (int start = 1; start < 4; start++)
                    for (int startX = 1; startX < 4; startX++)
                    {
                        for (int y = start; y < 1 + 3; y++)
                            for (int x = startX; x < 1 + 3; x++)
                            {
                                for (int j = 1; j < 4; j++)
                                    for (int i = 1; i < 4; i++)
                                        if ((x != i || j != y) && _matrix[i][j].c == _matrix[x][y].c) return;
                            }
                    }
                for (int start = 1; start < 4; start++)
                    for (int startX = 5; startX < 8; startX++)
                    {
                        for (int y = start; y < 1 + 3; y++)
                            for (int x = startX; x < 5 + 3; x++)
                            {
                                for (int j = 1; j < 4; j++)
                                    for (int i = 5; i < 8; i++)
                                        if ((x != i || j != y) && _matrix[i][j].c == _matrix[x][y].c) return;
                            }
                    }

                for (int start = 5; start < 8; start++)
                    for (int startX = 1; startX < 4; startX++)
                    {
                        for (int y = start; y < 5 + 3; y++)
                            for (int x = startX; x < 1 + 3; x++)
                            {
                                for (int j = 5; j < 5 + 3; j++)
                                    for (int i = 1; i < 4; i++)
                                        if ((x != i || j != y) && _matrix[i][j].c == _matrix[x][y].c) return;
                            }
                    }

                for (int start = 5; start < 8; start++)
                    for (int startX = 5; startX < 8; startX++)
                    {
                        for (int y = start; y < 5 + 3; y++)
                            for (int x = startX; x < 5 + 3; x++)
                            {
                                for (int j = 5; j < 5 + 3; j++)
                                    for (int i = 5; i < 5 + 3; i++)
                                        if ((x != i || j != y) && _matrix[i][j].c == _matrix[x][y].c) return;
                            }
                    }
            }
            if (_settings.AntiDiagonal)
            {
                String temp2, temp = temp2 = "";
                for (int y = 0; y < Colls; y++)
                {
                    int x = 0 + y;
                    for (int j = 0; j < Rows; j++)
                    {
                        int i = 0 + j;
                        if (x != i || j != y)
                        {
                            if (_matrix[i][j].c != _matrix[x][y].c)
                            {
                                if (temp.indexOf(_matrix[x][y].c) == -1)
                                    temp += _matrix[x][y].c;
                                if (temp.indexOf(_matrix[i][j].c) == -1)
                                    temp += _matrix[i][j].c;
                            }
                            if (temp.length() > 3) return;
                        }
                    }
                }
                for (int y = 0; y < Colls; y++)
                {
                    int x = 8 - y;
                    for (int j = 0; j < Rows; j++)
                    {
                        int i = 8 - j;
                        if (x != i || j != y)
                        {
                            if (_matrix[i][j].c != _matrix[x][y].c)
                            {
                                if (temp2.indexOf(_matrix[x][y].c) == -1)
                                    temp2 += _matrix[x][y].c;
                                if (temp2.indexOf(_matrix[i][j].c) == -1)
                                    temp2 += _matrix[i][j].c;
                            }
                            if (temp2.length() > 3) return;
                        }
                    }
                }
            }

            if (_settings.Groups)
            {
                for (int y = 0; y < Rows; y++)
                    for (int x = 0; x < Colls; x++)
                    {
                        Pair<int[], String> pair = _settings.GroupDefines.get(_matrix[x][y].group);
                        if (pair == null) continue;
                        if (pair.B.equals("")) continue;
                        if (_matrix[x][y].c == 0) continue;
                        boolean found = false;
                        for (int t : pair.A)
                            if (t == Integer.parseInt("" + _matrix[x][y].c))
                            {
                                found = true;
                                break;
                            }
                        if (!found) return;
                    }
            }
        }

        if (!isDone())
        {
            setDone(true);
            _parent.reloadTexture();
            focused = false;
            _parent.hideKeyboard();
            DBUtil.postScoreResult(_parent.Magazine, this);
            setTransparent();

            int n = Game.getIntCrypt("n_sud", 0);
            n++;
            if (n == 5) Game.unlockAchivement(Game.r.getString(R.string.achievement_sudoku_novice));
            if (n == 25) Game.unlockAchivement(Game.r.getString(R.string.achievement_sudoku_amateur));
            if (n == 100) Game.unlockAchivement(Game.r.getString(R.string.achievement_sudoku_master));
            Game.setIntCrypt("n_sud", n);

            if (_free_spaces > 0)
            {
                if (mPlayLog.split(";").length - 1 < 2 * _free_spaces)
                {
                    Thread thread = new Thread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            long ellapsed = SystemClock.elapsedRealtime() - start_mess;
                            String p = Game.getHash() + "~" + Settings.id + "~" + Settings.src + "~" + mPlayLog + ";" + ellapsed;
                            String d = DBUtil.encrypt(p);
                            Championship.requestUrl(new String[]{"e", "d"}, new String[]{"plog", d});
                        }
                    }, "Post sudoku online log");
                    thread.start();

                }
            }
        }
    }

    private void addHist(SudokuItem last, SudokuItem current)
    {
        if (_historySeek != -1)
        {
            while (_historySeek < _history.size())
                _history.pop();
        }
        _history.push(new HistoryItem<SudokuItem>(last, current.clone()));
        _historySeek = _history.size();
        Game.mKeyboard.setEnabledButton('\u0003', true);
        Game.mKeyboard.setEnabledButton('\u0004', false);
    }

    private void setTransparent()
    {
        _settings.fixed_color.setA(0.3f);
        _settings.cell_border_color.setA(0.3f);
        _settings.cell_color.setA(0.3f);
        _settings.border_color.setA(0.3f);
        _settings.highlight_color.setA(0.3f);
        _settings.select_color.setA(0.3f);
        _settings.sub_task_color.setA(0.3f);
        _settings.sub_task_line_color.setA(0.3f);
        _settings.text_color.setA(0.3f);
        _settings.septa_stroke_color.setA(0.3f);

        if (_settings.mosaic_colors != null)
            for (ElementColor c : _settings.mosaic_colors)
                c.setA(0.3f);
    }

    @Override
    public boolean hasReset()
    {
        return true;
    }

    @Override
    public void resetPuzzle()
    {
        for (int y = 0; y < Rows; y++)
            for (int x = 0; x < Colls; x++)
            {
                SudokuItem item = _matrix[x][y];
                if (!item.isTask)
                {
                    item.c = 0;
                    for (int i = 0; i < item.chars.length; i++)
                        item.chars[i] = 0;
                }
            }
        _history.clear();
        _historySeek = -1;
        UpdateHistoryButton();
        onChange();
    }

    private void UpdateHistoryButton()
    {
        Game.mKeyboard.setEnabledButton('\u0003', _historySeek > 0);
        Game.mKeyboard.setEnabledButton('\u0004', _historySeek >= 0 && _historySeek < _history.size());
    }

    @Override
    public boolean hasHelp()
    {
        return _settings.hasAnswers;
    }

    @Override
    public boolean applyHint()
    {
        if (_settings.hasAnswers)
        {
            putHint(_matrix[CursorX][CursorY].answer);
            onChange();
            return true;
        }

        int[][] matrix = new int[Colls][Rows];

        for (int y = 0; y < Rows; y++)
            for (int x = 0; x < Colls; x++)
                matrix[x][y] = _matrix[x][y].isTask ? _matrix[x][y].c - '0' : 0;

        if (SudokuSolver.solve(matrix))
        {
            putHint((char)('0' + matrix[CursorX][CursorY]));
            onChange();
            return true;
        }
        return false;
    }

    /** The cursor's cell takes the digit, with it as its only candidate, in the digit's own slot. */
    private void putHint(char digit)
    {
        SudokuItem item = _matrix[CursorX][CursorY];
        item.c = digit;
        for (int i = 0; i < item.chars.length; i++)
            item.chars[i] = _chars[i] == digit ? digit : 0;
    }

    @Override
    public String helpPreviewText()
    {
        return "";
    }
}
