package com.obnevo.puzzlemagazine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.angle.AngleFont;
import com.angle.AngleSurfaceView;
import com.angle.AngleVector;
import com.obnevo.puzzlemagazine.googleplay.CloudSaver;
import com.obnevo.puzzlemagazine.model.KakuroElement;
import com.obnevo.puzzlemagazine.model.PageObjectElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.khronos.opengles.GL10;

public class Kakuro extends PageObject
{
    protected int mTextureIV[] = new int[4];
    private AngleVector mClickPosition = new AngleVector();
    protected int[] _cursor = new int[] { 688, 23, 16, -16 };
    protected float _scale;
    protected float _dx;
    protected float _dy;
    protected float _dw;
    protected float _dh;
    private float _mscale;
    private KakuroItem[][] _matrix;
    private final float _tileSize = 64f;
    private AngleSurfaceView _view;
    private Context _context;
    private float _w, _h;
    private char[] _chars = new char[] { '1', '2', '3', '4', '5', '6', '7', '8', '9' };
    private boolean _isWin = false;
    private KakuroItem _selected = null;
    private Stack<HistoryItem<KakuroItem>> _history = new Stack<HistoryItem<KakuroItem>>();
    private int _historySeek = -1;
    private int Rows;
    private int Colls;
    private final CopyOnWriteArrayList<Point> _highlightedCeils = new CopyOnWriteArrayList<Point>();
    private final boolean _alwaysSmall;
    private final KakuroElement _settings;
    private int CursorX, CursorY;

    public Kakuro(AngleSurfaceView view, Context context, PageScreen parent, PageObjectElement element)
    {
        super(parent, element, false);
        _settings = (KakuroElement)element;
        _view = view;
        _context = context;
        _alwaysSmall = com.obnevo.puzzlemagazine.Settings.ALWAYS_SMALL_DIGIT;

        try
        {
            _matrix = DBUtil.readKakuro(_parent.Magazine.id, element.id, element.src);
            Colls = _matrix.length;
            Rows = _matrix[0].length;
            _w = Colls * _tileSize;
            _h = Rows * _tileSize;
            Load();
            checkWin();
        }
        catch (Exception e)
        {
            DBUtil.postError(e, _parent.Magazine.id + ", " + element.src);
        }
    }

    @Override
    public void renderTex(Paint paint, Canvas canvas, float textureX, float textureY, float textureW, float textureH, float x, float y, float s)
    {
        final float scale = Math.min(textureH / _h, textureW / _w);
        final float tileSize = scale * _tileSize;

        renderCells(paint, canvas, textureX, textureY, tileSize, scale);
        renderText(paint, canvas, textureX, textureY, tileSize, scale);
    }

    private void renderCells(Paint paint, Canvas canvas, float textureX, float textureY, float tileSize, float scale)
    {
        Paint paint_rect = new Paint();
        paint_rect.setColor(_settings.cell_border_color.getColor());
        float stroke = (float) Math.floor(_settings.grid_stroke_size * scale);
        if (stroke < 1) stroke = 1;
        paint_rect.setStrokeWidth(stroke);
        paint_rect.setStyle(Paint.Style.STROKE);
        paint_rect.setAntiAlias(true);

        Paint paint_fill = new Paint();
        paint_fill.setStyle(Paint.Style.FILL);


        Paint paint_border = new Paint();
        paint_border.setStyle(Paint.Style.STROKE);
        paint_border.setColor(_settings.border_color.getColor());
        float border_stroke = (float) Math.ceil(_settings.border_stroke_size * scale);
        if (border_stroke < 1) border_stroke = 1;
        float strokehf = border_stroke / 2f;
        paint_border.setStrokeWidth(border_stroke);


        for (int j = 0; j < Rows; j++)
        {
            float y = j * tileSize + textureY;
            for (int i = 0; i < Colls; i++)
            {
                final float x = i * tileSize + textureX;
                final KakuroItem item = _matrix[i][j];

                paint_fill.setColor(_settings.cell_color.getColor());
                if (item.isTask)
                {
                    if (item.rowSum == 0 && item.colSum == 0)
                    {
                        paint_fill.setColor(_settings.border_color.getColor());
                    }
                    else
                    {
                        paint_fill.setColor(_settings.header_cell_color.getColor());
                    }
                }
                else if (isDone())
                {
                    paint_fill.setColor(_settings.fixed_color.getColor());
                }

                canvas.drawRect(new RectF(x + stroke / 2f, y + stroke / 2f, x + tileSize - stroke / 2f, y + tileSize - stroke / 2f), paint_fill);
            }
        }

        for (int j = 0; j < Rows; j++)
        {
            float y = j * tileSize + textureY;
            for (int i = 0; i < Colls; i++)
            {
                final float x = i * tileSize + textureX;
                final KakuroItem item = _matrix[i][j];

                RectF rect = new RectF(x, y, x + tileSize, y + tileSize);

                if (item.isTask)
                {
                    paint_rect.setColor(_settings.header_border_color.getColor());
                    if (item.rowSum != 0 || item.colSum != 0)
                    {
                        paint_rect.setStrokeWidth(stroke * 2);
                        canvas.drawLine(rect.left + stroke * 2, rect.top + stroke * 2, rect.right, rect.bottom, paint_rect);
                        paint_rect.setStrokeWidth(stroke);
                    }
                }
                else
                {
                    paint_rect.setColor(_settings.cell_border_color.getColor());
                }
                canvas.drawRect(rect, paint_rect);
            }
        }

        for (int j = 0; j < Rows; j++)
        {
            float y = j * tileSize + textureY;
            for (int i = 0; i < Colls; i++)
            {
                final float x = i * tileSize + textureX;
                RectF rect = new RectF(x, y, x + tileSize, y + tileSize);

                if (j == 0)
                {
                    canvas.drawLine(rect.left - strokehf, rect.top, rect.right + strokehf, rect.top, paint_border);
                }
                if (j == Rows - 1)
                {
                    canvas.drawLine(rect.left - strokehf, rect.bottom, rect.right + strokehf, rect.bottom, paint_border);
                }
                if (i == 0)
                {
                    canvas.drawLine(rect.left, rect.top - strokehf, rect.left, rect.bottom + strokehf, paint_border);
                }
                if (i == Colls - 1)
                {
                    canvas.drawLine(rect.right, rect.top - strokehf, rect.right, rect.bottom + strokehf, paint_border);
                }
            }
        }
    }

    private void renderText(Paint paint, Canvas canvas, float textureX, float textureY, float tileSize, float scale)
    {
        paint.setLinearText(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setFakeBoldText(false);
        float padding = 5f * scale;

        for (int j = 0; j < Rows; j++)
        {
            float y = j * tileSize + textureY;
            for (int i = 0; i < Colls; i++)
            {
                final float x = i * tileSize + textureX;
                final KakuroItem item = _matrix[i][j];
                if (item.isTask)
                {
                    paint.setColor(_settings.header_text_color.getColor());
                    float pt = (tileSize / 3);
                    paint.setTextSize(pt);

                    if (item.rowSum != 0)
                    {
                        float col1 = x + tileSize - paint.measureText("" + _matrix[i][j].rowSum) - padding;
                        canvas.drawText("" + _matrix[i][j].rowSum, col1, y + pt + padding / 2f, paint);
                    }

                    if (item.colSum != 0)
                    {
                        canvas.drawText("" + _matrix[i][j].colSum, x + padding, y + tileSize - padding * 1.5f, paint);
                    }
                }

                if (isDone() && item.c != 0)
                {
                    paint.setColor(_settings.text_color.getColor());
                    float pt = (int) (tileSize / 1.3f);
                    paint.setTextSize(pt);
                    float off = paint.getTextSize();
                    float col1 = (tileSize / 2 - paint.measureText("" + item.c) / 2);
                    canvas.drawText("" + item.c, x + col1, y - (tileSize / 2 - off / 1.5f - off), paint);
                }
            }
        }
    }

    @Override
    public void draw(GL10 gl)
    {
        if (isDone())
        {
            return;
        }

        G.bindTexture(Game.mGameTexture, gl, GL10.GL_LINEAR);
        try
        {
            for (Point p : _highlightedCeils)
            {
                float top = _dy + _tileSize * p.y * _scale;
                float left = _dx + _tileSize * p.x * _scale;
                if (_selected != null && _selected.x == p.x && _selected.y == p.y)
                {
                    continue;
                }
                gl.glColor4f(_settings.highlight_color.fr, _settings.highlight_color.fg, _settings.highlight_color.fb, _settings.highlight_color.fa);
                G.draw(gl, _cursor,
                        left, top,
                        _scale * _tileSize, _scale * _tileSize);
            }
            if (focused && _selected != null)
            {
                gl.glColor4f(_settings.select_color.fr / 1.5f, _settings.select_color.fg / 1.5f, _settings.select_color.fb / 1.5f, _settings.select_color.fa / 1.5f);
                float l = _selected.x * _tileSize * _scale + _dx;
                float t = _selected.y * _tileSize * _scale + _dy;
                G.draw(gl, _cursor,
                        l, t,
                        _scale * _tileSize, _scale * _tileSize);
            }

            AngleFont font = Game.crossFont;
            G.bindTexture(font.mTexture, gl, GL10.GL_LINEAR);
            gl.glColor4f(1, 1, 1, 1);
            gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
            gl.glColor4f(_settings.text_color.fr, _settings.text_color.fg, _settings.text_color.fb, _settings.text_color.fa);

            float tilesize = _tileSize * _scale;
            for (int j = 0; j < Rows; j++)
                for (int i = 0; i < Colls; i++)
                    if (!_matrix[i][j].isTask)
                    {
                        if (_matrix[i][j].c != 0)
                        {
                            char c = _matrix[i][j].c;
                            float sz = (font.charWidth(c) * _tileSize / font.mHeight * _scale) * 0.8f;
                            float left = _dx + tilesize * i + tilesize / 2f - sz / 2;
                            float top = _dy + tilesize * j + 8f * _scale;
                            font.charTextureInt(c, mTextureIV);
                            G.draw(gl, mTextureIV, left, top, sz, tilesize * 0.8f);
                        }
                        else
                        {
                            // candidate digits in a 3x3 grid inside the cell
                            for (int k = 0; k < _matrix[i][j].chars.length; k++)
                            {
                                char c = _matrix[i][j].chars[k];
                                if (c != 0)
                                {
                                    float sz = (font.charWidth(c) * _tileSize / font.mHeight * _scale) * 0.4f;
                                    float left = _dx + tilesize * i + (tilesize - 26f * _scale) / 2f * (k % 3) + 13f * _scale - sz / 2;
                                    float top = _dy + tilesize * j + (18 * (k / 3) + 3) * _scale;
                                    font.charTextureInt(c, mTextureIV);
                                    G.draw(gl, mTextureIV, left, top, sz, tilesize / 2.6f);
                                }
                            }
                        }
                    }
        } catch (Exception e) {}
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);

        super.draw(gl);
    }

    @Override
    public void step(float seconds)
    {
        super.step(seconds);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (isDone())
        {
            return false;
        }
        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                _mscale = _scale;
                mClickPosition.mX = event.getX();
                mClickPosition.mY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                if (_mscale == _scale && mClickPosition.distance(event.getX(), event.getY()) < 20f)
                {
                    int x = (int) ((event.getX() - _dx) / _scale);
                    int y = (int) ((event.getY() - _dy) / _scale);

                    if (x > 0 && x  < _w && y > 0 && y < _h)
                    {
                        _parent.focus(this);
                        if (Game.mKeyboard != null && !(Game.mKeyboard.isVisible() && Game.mKeyboard.mCurrentType == KeyboardView.KeyboardType.sudoku))
                        {
                            _parent.showKeyboard(KeyboardView.KeyboardType.sudoku, this);
                            // 3 = undo, 4 = redo
                            Game.mKeyboard.setEnabledButton('\u0003', _historySeek > 0);
                            Game.mKeyboard.setEnabledButton('\u0004', _historySeek >= 0 && _historySeek < _history.size());
                            Game.mKeyboard.setFlags(1);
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

    private void doClick(int x, int y)
    {
        CursorX = (int)((float)x / _tileSize);
        CursorY = (int)((float)y / _tileSize);

        CursorX = (CursorX < 0) ? 0 : CursorX;
        CursorY = (CursorY >= 0) ? CursorY : 0;

        CursorX = (CursorX >= Colls) ? Colls - 1 : CursorX;
        CursorY = (CursorY >= Rows) ? Rows - 1 : CursorY;

        _selected = null;
        if (!_matrix[CursorX][CursorY].isTask)
        {
            _selected = _matrix[CursorX][CursorY];
            if (_selected != null && Game.mKeyboard != null)
            {
                Game.mKeyboard.setCharsSelected(_selected.chars);
            }
        }
        else if (Game.mKeyboard != null)
        {
            Game.mKeyboard.setCharsSelected(null);
        }
    }

    @Override
    public boolean keyPress(KeyEvent event, ArrayList<String> chars, int mod, int code)
    {
        if (isDone())
        {
            return false;
        }

        if (_selected != null && _selected.ic > 0)
        {
            return false;
        }

        int action = 0;
        switch (code)
        {
            case 0:
                return true;
            case 1:
                action = KeyEvent.KEYCODE_DEL;
                break;
            case 2:
                action = KeyEvent.KEYCODE_SPACE;
                break;
            case 3: // undo
                if (_historySeek <= 0) return true;
                _historySeek--;
                HistoryItem<KakuroItem> item = _history.get(_historySeek);
                _matrix[item.last.x][item.last.y].c = item.last.c;
                _matrix[item.last.x][item.last.y].chars = item.last.clone().chars;
                _selected = _matrix[item.last.x][item.last.y];
                CursorX = item.last.x;
                CursorY = item.last.y;
                ensureCursorVisible();
                onChange();
                if (_historySeek <= 0)
                {
                    Game.mKeyboard.setEnabledButton('\u0003', false);
                }
                Game.mKeyboard.setEnabledButton('\u0004', true);
                return true;
            case 4: // redo
                if (_historySeek < 0 || _historySeek >= _history.size()) return true;
                item = _history.get(_historySeek);
                _matrix[item.current.x][item.current.y].c = item.current.c;
                _matrix[item.current.x][item.current.y].chars = item.current.clone().chars;
                _selected = _matrix[item.current.x][item.current.y];
                CursorX = item.current.x;
                CursorY = item.current.y;
                ensureCursorVisible();
                onChange();
                _historySeek++;
                if (_historySeek < 0 || _historySeek >= _history.size())
                {
                    Game.mKeyboard.setEnabledButton('\u0004', false);
                }
                Game.mKeyboard.setEnabledButton('\u0003', true);
                return true;
            case 5: // invert the candidate digits of the selected cell
                {
                    if (_selected == null)
                    {
                        return false;
                    }
                    if (_selected.c != 0)
                    {
                        KakuroItem last = _selected.clone();
                        for (int i = 0; i < _selected.chars.length; i++)
                        {
                            _selected.chars[i] = _chars[i] != _selected.c ? _chars[i] : 0;
                        }
                        _selected.c = 0;
                        addHist(last, _selected);
                        onChange();
                        return true;
                    }
                    else
                    {
                        KakuroItem last = _selected.clone();
                        int l = 0;
                        char p = 0;
                        for (int i = 0; i < _selected.chars.length; i++)
                        {
                            if (_selected.chars[i] == 0)
                            {
                                _selected.chars[i] = _chars[i];
                                l++;
                                p = _selected.chars[i];
                            }
                            else
                            {
                                _selected.chars[i] = 0;
                            }
                        }
                        _selected.c = l == 1 ? p : 0;
                        addHist(last, _selected);
                        onChange();
                        return true;
                    }
                }
            case 6:
                return true;
        }

        if (_selected == null || _selected.ic > 0)
        {
            return false;
        }

        if (action == KeyEvent.KEYCODE_DEL)
        {
            KakuroItem last = _selected.clone();
            _selected.c = 0;
            for (int i = 0; i < _selected.chars.length; i++)
            {
                _selected.chars[i] = 0;
            }
            addHist(last, _selected);
            onChange();
            return true;
        }

        KakuroItem last = _selected.clone();
        String str = new String(new char[] { (char)code }).toUpperCase();
        char c = str.toCharArray()[0];

        int k = -1;
        for (int i = 0; i < _chars.length; i++)
        {
            if (_chars[i] == c)
            {
                k = i;
                break;
            }
        }

        if (k == -1)
        {
            return true;
        }

        boolean flag = (mod & KeyEvent.META_SHIFT_ON) == KeyEvent.META_SHIFT_ON;
        if (flag)
        {
            int i = 0;
            for (i = 0; i < _selected.chars.length; i++)
            {
                _selected.chars[i] = 0;
            }
        }

        if (_alwaysSmall && !flag && _selected.c == c)
        {
            _selected.chars[k] = c;
        }
        else
        {
            _selected.chars[k] = c == _selected.chars[k] ? 0 : c;
        }

        int cnt = 0;
        char last2 = 0;
        for (int i = 0; i < _selected.chars.length; i++)
        {
            if (_selected.chars[i] != 0)
            {
                cnt++;
                last2 = _selected.chars[i];
            }
        }

        if (_alwaysSmall && !flag)
        {
            _selected.c = 0;
        }
        else
        {
            _selected.c = cnt == 1 ? last2 : 0;
        }
        addHist(last, _selected);
        onChange();

        return true;
    }

    @Override
    public void updatePageState(float x, float y, float scale)
    {
        _dx = x + Settings.x * scale;
        _dy = y + Settings.y * scale;
        _dw = _w * scale;
        _dh = _h * scale;
        _scale = Math.min(Settings.height * scale / _h, Settings.width * scale / _w);
    }

    public void ensureCursorVisible()
    {
        float s = _scale * _tileSize;
        float max_x = CursorX * s + _dx;
        float max_y = CursorY * s + _dy;

        float dx = _dx;
        float dy = _dy;

        float screenHeight = _parent.ScreenHeight - ((Game.mKeyboard != null && Game.mKeyboard.isVisible()) ? Game.mKeyboard.getVisibleHeight() : 0);
        if (max_x < 0)
        {
            dx -= max_x;
        }
        else if (max_x + s > _parent.ScreenWidth)
        {
            dx -= max_x + s - _parent.ScreenWidth;
        }

        if (max_y < 0)
        {
            dy -= max_y;
        }
        else if (max_y + s > screenHeight)
        {
            dy -= max_y + s - screenHeight;
        }

        float dx1 = dx - (_dx - _parent.Dx);
        float dy1 = dy - (_dy - _parent.Dy);
        _parent.moveTo(dx1, dy1);
    }

    @Override
    public void keyboardSizeChanged(int height)
    {
        ensureCursorVisible();
    }

    public void onChange()
    {
        changed();
        ensureCursorVisible();
        checkWin();
        if (_selected != null && Game.mKeyboard != null)
        {
            Game.mKeyboard.setCharsSelected(_selected.chars);
        }
        _parent.redraw();
    }

    private void addHist(KakuroItem last, KakuroItem current)
    {
        if (_historySeek != -1)
        {
            while (_historySeek < _history.size())
            {
                _history.pop();
            }
        }
        _history.push(new HistoryItem<KakuroItem>(last, current.clone()));
        _historySeek = _history.size();
        Game.mKeyboard.setEnabledButton('\u0003', true);
        Game.mKeyboard.setEnabledButton('\u0004', false);
    }

    @Override
    public void Load()
    {
        try
        {
            HashMap<String, String> data = CloudSaver.load(_parent.Magazine, this);
            if (data == null || data.size() == 0)
            {
                return;
            }

            String save = data.get("save");
            if (save == null) return;

            // each cell takes 4 chars: x, y, digit, candidate bit mask; carriage returns are stored as char 1013
            for (int i = 0; i < save.length(); i+=4)
            {
                char x = save.charAt(i);
                char y = save.charAt(i + 1);
                x = (x == '\u03f5') ? '\r' : x;
                y = (y == '\u03f5') ? '\r' : y;

                _matrix[x][y].c = save.charAt(i + 2);
                _matrix[x][y].c = (_matrix[x][y].c == '\u03f5') ? '\r' : _matrix[x][y].c;

                char f = save.charAt(i + 3);
                int flags = f == 1013 ? 13 : (int)f;
                for (int k = 0; k < _matrix[x][y].chars.length; k++)
                {
                    int ch = 1 << k;
                    if ((ch & flags) != 0)
                    {
                        _matrix[x][y].chars[k] = (""+(k+1)).charAt(0);
                    }
                }
            }
            setDone("1".equals(data.get("isDone")), false);
        }
        catch (Exception e)
        {
            DBUtil.postError(e);
        }
    }

    @Override
    public ArrayList<String[]> GetSaveData()
    {
        StringBuilder sb = new StringBuilder();
        for (int j = 0; j < Colls; j++)
        {
            for (int i = 0; i < Rows; i++)
            {
                if (_matrix[j][i].isTask)
                {
                    continue;
                }
                if (_matrix[j][i].isEmpty())
                {
                    continue;
                }
                char x = (char)j;
                x = (x == 13) ? '\u03f5' : x;
                char y = (char)i;
                y = (y == 13) ? '\u03f5' : y;

                char e = _matrix[j][i].c;
                e = (e == 13) ? '\u03f5' : e;

                sb.append(x);
                sb.append(y);
                sb.append(e);
                int flags = 0;
                for (int k = 0; k < _matrix[j][i].chars.length; k++)
                {
                    if (_matrix[j][i].chars[k] == 0)
                    {
                        continue;
                    }
                    int ch = 1 << k;
                    flags |= ch;
                }

                char n = (char)flags;
                n = (n == 13) ? '\u03f5' : n;
                sb.append(n);
            }
        }
        ArrayList<String[]> params = new ArrayList<String[]>();
        params.add(new String[] {"save", sb.toString()});
        params.add(new String[] {"isDone", isDone() ? "1" : "0"});
        return params;
    }

    public void checkWin()
    {
        _highlightedCeils.clear();
        boolean isWin = true;
        for (int j = 0; j < Rows; j++)
        {
            for (int i = 0; i < Colls; i++)
            {
                final KakuroItem item = _matrix[i][j];
                if (item.isTask)
                {
                    if (item.rowSum != 0)
                    {
                        boolean calc = true;
                        ArrayList<Point> _arr = new ArrayList<Point>();
                        ArrayList<KakuroItem> _narr = new ArrayList<KakuroItem>();
                        int sum = 0;
                        for (int k = i + 1; k < Colls; k++)
                        {
                            KakuroItem item1 = _matrix[k][j];
                            if (item1.isTask)
                            {
                                break;
                            }
                            _narr.add(item1);
                            if (item1.c == 0)
                            {
                                calc = false;
                            }
                            else
                            {
                                _arr.add(new Point(k, j));
                                sum += Integer.parseInt(item1.c + "");
                            }
                        }

                        if (item.rowSum != sum)
                        {
                            isWin = false;
                            if (calc)
                            {
                                addHlt(_arr);
                            }
                        }
                        for (int k = 0; k < _narr.size(); k++)
                        {
                            for (int l = 0; l < _narr.size(); l++)
                            {
                                if (k == l)
                                {
                                    continue;
                                }
                                if (_narr.get(k).c == 0 || _narr.get(l).c == 0)
                                {
                                    continue;
                                }
                                if (_narr.get(k).c == _narr.get(l).c)
                                {
                                    _highlightedCeils.addIfAbsent(new Point(_narr.get(k).x, _narr.get(k).y));
                                    _highlightedCeils.addIfAbsent(new Point(_narr.get(l).x, _narr.get(l).y));
                                    isWin = false;
                                }
                            }
                        }
                    }

                    if (item.colSum != 0)
                    {
                        boolean calc = true;
                        ArrayList<Point> _arr = new ArrayList<Point>();
                        ArrayList<KakuroItem> _narr = new ArrayList<KakuroItem>();
                        int sum = 0;
                        for (int k = j + 1; k < Rows; k++)
                        {
                            KakuroItem item1 = _matrix[i][k];
                            if (item1.isTask)
                            {
                                break;
                            }
                            _narr.add(item1);
                            if (item1.c == 0)
                            {
                                calc = false;
                            }
                            else
                            {
                                _arr.add(new Point(i, k));
                                sum += Integer.parseInt(item1.c + "");
                            }
                        }

                        if (item.colSum != sum)
                        {
                            isWin = false;
                            if (calc)
                            {
                                addHlt(_arr);
                            }
                        }
                        for (int k = 0; k < _narr.size(); k++)
                        {
                            for (int l = 0; l < _narr.size(); l++)
                            {
                                if (k == l)
                                {
                                    continue;
                                }
                                if (_narr.get(k).c == 0 || _narr.get(l).c == 0)
                                {
                                    continue;
                                }
                                if (_narr.get(k).c == _narr.get(l).c)
                                {
                                    _highlightedCeils.addIfAbsent(new Point(_narr.get(k).x, _narr.get(k).y));
                                    _highlightedCeils.addIfAbsent(new Point(_narr.get(l).x, _narr.get(l).y));
                                    isWin = false;
                                }
                            }
                        }
                    }
                }
            }
        }

        _isWin = isWin;
        if (_isWin && !isDone())
        {
            setDone(true);
            focused = false;
            _parent.hideKeyboard();
            DBUtil.postScoreResult(_parent.Magazine, this);
        }
    }

    private void addHlt(ArrayList<Point> arr)
    {
        _highlightedCeils.addAllAbsent(arr);
    }

    @Override
    public void resetPuzzle()
    {
        for (int j = 0; j < Rows; j++)
        {
            for (int i = 0; i < Colls; i++)
            {
                final KakuroItem item = _matrix[i][j];
                if (!item.isTask)
                {
                    item.c = item.ic;
                    for (int k = 0; k < item.chars.length; k++)
                    {
                        item.chars[k] = 0;
                    }
                }
            }
        }
        onChange();
    }

    @Override
    public String helpPreviewText()
    {
        return "";
    }

    @Override
    public boolean hasReset()
    {
        return true;
    }

    @Override
    public boolean hasHelp()
    {
        return _matrix[0][0].answer != 0;
    }

    @Override
    public boolean applyHint()
    {
        if (_matrix[CursorX][CursorY].answer > '0')
        {
            for (int k = 0; k < _matrix[CursorX][CursorY].chars.length; k++)
            {
                _matrix[CursorX][CursorY].chars[k] = 0;
            }
            _matrix[CursorX][CursorY].c = _matrix[CursorX][CursorY].answer;
            _matrix[CursorX][CursorY].chars[_matrix[CursorX][CursorY].answer - '1'] = _matrix[CursorX][CursorY].answer;
            onChange();
            return true;
        }
        return false;
    }
}
