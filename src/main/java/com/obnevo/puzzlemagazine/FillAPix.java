package com.obnevo.puzzlemagazine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.angle.AngleSurfaceView;
import com.angle.AngleVector;
import com.obnevo.puzzlemagazine.googleplay.CloudSaver;
import com.obnevo.puzzlemagazine.model.FillAPixElement;
import com.obnevo.puzzlemagazine.model.PageObjectElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

import javax.microedition.khronos.opengles.GL10;

public class FillAPix extends PageObject {

    private final int X_MARK = 2;
    private final int FILL_MARK = 1;
    private final int EMPTY_MARK = 0;
    private final AngleSurfaceView _view;
    private final Context _context;
    private final FillAPixItem[][] _matrix;
    private final int _colls, _rows;
    private final FillAPixElement _settings;
    private final float _w, _h;
    private float _scale, _pageScale, _pageX, _pageY, _dx, _dy, _dw, _dh;
    private float _mscale;
    private float _tileSize = 64;
    private AngleVector mClickPosition = new AngleVector();
    private boolean _skipClick;
    private float _hintTime;
    private final float _hintShowTime = 300;
    private int _helpCursorX, _helpCursorY;
    private boolean _isWin;
    private final int[] _xMark = new int[]{338, 622, 113, -113};

    protected int[] _cursor = new int[]{688, 23, 16, -16};
    private Object _sync = new Object();
    private int _selectedKey = 9;

    private int _lastSelectedKey = 9;
    PointF finger = new PointF();

    private Stack<HistoryItem<FillAPixItem>> _history = new Stack<>();
    private int _historySeek = -1;

    public FillAPix(AngleSurfaceView view, Context context, PageScreen parent, PageObjectElement content) {
        super(parent, content, true);
        _settings = (FillAPixElement) content;
        _view = view;
        _context = context;
        _matrix = FormatReader.readFillAPix(_parent.Magazine.id, content.src);
        _colls = _matrix.length;
        _rows = _matrix[0].length;
        _w = _colls * _tileSize;
        _h = _rows * _tileSize;
        Load();

    }

    private void doClick(int x, int y) {
        int xx = (int) (x / _tileSize);
        int yy = (int) (y / _tileSize);
        if ((xx < 0) || (yy < 0) || (xx >= _colls) || (yy >= _rows)) {
            return;
        }
        finger.set(xx * _tileSize, yy * _tileSize);
        showKeyboard();
        ensureCursorVisible();

        FillAPixItem e = _matrix[xx][yy];

        if (_selectedKey == 7) {
            _helpCursorX = xx;
            _helpCursorY = yy;
            _parent.applyHint();
            selectKey(_lastSelectedKey);
            return;
        }


        // without the mode keyboard a tap cycles the cell: empty -> filled -> X -> empty
        if (!useKeyboard()) {
            selectKey(_matrix[xx][yy].mark == FILL_MARK ? 10
                    : _matrix[xx][yy].mark == X_MARK ? 11
                    : 9);
        }


        if (_selectedKey == 11) {
            if (e.mark != EMPTY_MARK) {
                FillAPixItem old = e.clone();
                e.mark = EMPTY_MARK;
                addHist(old, e.clone());
                onChange();
            }
            return;
        }
        if (_selectedKey == 10) {
            if (e.mark != X_MARK) {
                FillAPixItem old = e.clone();
                e.mark = X_MARK;
                addHist(old, e.clone());
                onChange();
            }
            return;
        }
        if (_selectedKey == 9) {
            if (e.mark != FILL_MARK) {
                FillAPixItem old = e.clone();
                e.mark = FILL_MARK;
                addHist(old, e.clone());
                onChange();
            }
            return;
        }
        if (_selectedKey == 7) {
            _helpCursorX = xx;
            _helpCursorY = yy;
            _parent.applyHint();
            selectKey(-1);
            return;
        }

    }

    @Override
    public void renderTex(Paint p, Canvas canvas, float dx, float dy, float w, float h, float scaleX, float scaleY, float preferedFontSize) {
        float cscale = Math.min(h / _h, w / _w);
        float size = cscale * _tileSize;
        renderCells(p, canvas, dx, dy, size, cscale);
        renderText(p, canvas, dx, dy, size, cscale);
    }

    private void renderCells(Paint p, Canvas canvas, float dx, float dy, float size, float cscale) {
        float x, y;
        {
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(_settings.cell_color.getColor());
            for (int j = 0; j < _rows; j++) {
                y = dy + j * size;


                for (int i = 0; i < _colls; i++) {
                    x = dx + i * size;
                    canvas.drawRect(new RectF(x, y, x + size, y + size), paint);
                }
            }
        }
        {
            Paint paint = new Paint();
            paint.setColor(_settings.cell_border_color.getColor());
            float w = (float) Math.floor(_settings.cell_border_width * cscale);
            paint.setStrokeWidth(w < 1 ? 1 : w);
            paint.setStyle(Paint.Style.STROKE);

            for (int j = 0; j < _rows; j++) {
                y = dy + j * size;
                for (int i = 0; i < _colls; i++) {
                    x = dx + i * size;
                    canvas.drawRect(new RectF(x, y, x + size, y + size), paint);
                }
            }
        }
        if (_settings.outer_border_width != 0) {
            Paint paint = new Paint();
            paint.setColor(_settings.outer_border_color.getColor());
            float w = (float) Math.floor((_settings.outer_border_width) * cscale);
            paint.setStrokeWidth(w < 1 ? 1 : w);
            paint.setStyle(Paint.Style.STROKE);

            canvas.drawLine(dx, dy, dx + _w * cscale, dy, paint);
            canvas.drawLine(dx, dy + _h * cscale, dx + _w * cscale, dy + _h * cscale, paint);
            canvas.drawLine(dx, dy, dx, dy + _h * cscale, paint);
            canvas.drawLine(dx + _w * cscale, dy, dx + _w * cscale, dy + _h * cscale, paint);
        }

        if (isDone()) {
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(_settings.mark_color.getColor());
            for (int j = 0; j < _rows; j++) {
                y = dy + j * size;
                for (int i = 0; i < _colls; i++) {
                    FillAPixItem v = _matrix[i][j];
                    x = dx + i * size;
                    if (v.answer) {
                        canvas.drawRect(new RectF(x, y, x + size, y + size), paint);
                    }
                }
            }
        }
    }

    private void renderText(Paint p, Canvas canvas, float dx, float dy, float size, float cscale) {
        p.setLinearText(true);
        p.setStyle(Paint.Style.FILL);
        p.setAntiAlias(true);
        p.setTextAlign(Paint.Align.LEFT);
        p.setTypeface(Typeface.DEFAULT_BOLD);
        p.setFakeBoldText(false);
        p.setTextSize((int) (size / 1.5f));
        float textSize = p.getTextSize();
        p.setColor(_settings.text_color.getColor());

        float x, y;
        for (int j = 0; j < _rows; j++) {
            y = dy + j * size;
            for (int i = 0; i < _colls; i++) {
                FillAPixItem v = _matrix[i][j];
                x = dx + i * size;
                if (v.task != -1) {
                    float dxi = (size / 2) - (p.measureText(v.task + "") / 2);
                    float dyi = (size / 2) - (textSize / 1.2f) - textSize;
                    canvas.drawText(v.task + "", x + dxi, y - dyi, p);
                }
            }
        }
    }

    @Override
    public void draw(GL10 gl) {
        if (isDone()) return;
        float size = _tileSize * _scale;
        float x, y;
        G.bindTexture(Game.mGameTexture, gl, GL10.GL_LINEAR);
        for (int j = 0; j < _rows; j++) {
            y = j * size + _dy;
            for (int i = 0; i < _colls; i++) {
                x = i * size + _dx;
                if (_matrix[i][j].mark == FILL_MARK) {
                    gl.glColor4f(_settings.mark_color.fr, _settings.mark_color.fg, _settings.mark_color.fb, _settings.mark_color.fa);
                    G.draw(gl, _cursor, x, y, size, size);
                }
                else if (_matrix[i][j].mark == X_MARK) {
                    gl.glColor4f(_settings.mark_color.fr, _settings.mark_color.fg, _settings.mark_color.fb, _settings.mark_color.fa);
                    G.draw(gl, _xMark, x, y, size, size);
                }
            }
        }
        if (_hintTime > 0) {
            x = _helpCursorX * size + _dx;
            y = _helpCursorY * size + _dy;
            float alpha = _settings.mark_color.fa * (_hintTime / _hintShowTime);
            G.bindTexture(Game.mGameTexture, gl, GL10.GL_LINEAR);
            gl.glColor4f(_settings.mark_color.fr, _settings.mark_color.fg, _settings.mark_color.fb, alpha);
            G.draw(gl, _cursor, x, y, size, size);
        }
    }

    @Override
    public void step(float dt) {
        if (_hintTime != -1 && _hintTime != 100000000) {
            if (_hintTime > 0) {
                _hintTime -= 1000f * dt;
            } else {
                _hintTime = -1;
            }
            _parent.redraw();
        }
        // 100000000 marks a hint on an already correct cell; start the fading highlight
        if (_hintTime == 100000000f) {
            _hintTime = _hintShowTime;
        }
        super.step(dt);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (isDone()) return false;
        int xx, yy;
        switch (e.getAction()) {
            case MotionEvent.ACTION_UP:
                if (!_skipClick && _mscale == _scale && mClickPosition.distance(e.getX(), e.getY()) < 20) {
                    xx = (int) ((e.getX() - _dx) / _scale);
                    yy = (int) ((e.getY() - _dy) / _scale);
                    if (!(xx <= 0 || xx >= _w ||
                            yy <= 0 || yy >= _h)) {
                        _parent.focus(this);

                        doClick(xx, yy);
                    } else {
                        if (_selectedKey == 7) {
                            selectKey(_lastSelectedKey);
                        }
                        focused = false;
                    }
                }
                _skipClick = false;
                break;
            case MotionEvent.ACTION_DOWN:

                _mscale = _scale;
                mClickPosition.mX = e.getX();
                mClickPosition.mY = e.getY();
                break;

        }

        _parent.redraw();
        return false;
    }

    @Override
    public void updatePageState(float pageX, float pageY, float pageScale) {
        _pageX = pageX;
        _pageY = pageY;
        _pageScale = pageScale;
        _dx = _pageX + Settings.x * pageScale;
        _dy = _pageY + Settings.y * pageScale;
        float scaley = (Settings.height * pageScale) / _h;
        float scalex = (Settings.width * pageScale) / _w;
        _scale = Math.min(scaley, scalex);
        _dw = _w * _scale;
        _dh = _h * _scale;
    }

    public void onChange() {
        changed();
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
            HashMap<String, String> map = CloudSaver.load(_parent.Magazine, this);
            if (map == null) return;
            if (map.size() == 0) return;
            setDone(map.get("isDone") != null && (map.get("isDone").equals("1")), false);
            if (isDone()) setTransparent();
            String ss = map.get("s");
            if (ss == null) return;
            try {
                if (ss.length() > 2) {
                    String[] rr = ss.substring(2, ss.length()).split(";");
                    for (String r : rr) {
                        String[] cc = r.split(",");
                        int x = Integer.parseInt(cc[0]);
                        int y = Integer.parseInt(cc[1]);
                        _matrix[x][y].mark = Integer.parseInt(cc[2]);
                    }
                }
            } catch (Exception e) {
                Log.e(Game.TAG, e.getMessage(), e);
            }
            checkWin();
            _parent.redraw();
        }
    }

    @Override
    public ArrayList<String[]> GetSaveData() {
        ArrayList<String[]> res = new ArrayList<String[]>();
        if (!isDone()) {
            StringBuilder sb = new StringBuilder();
            sb.append("v1");
            for (int x = 0; x < _colls; x++)
                for (int y = 0; y < _rows; y++) {
                    FillAPixItem item = _matrix[x][y];
                    if (item.mark != EMPTY_MARK)
                        sb.append(item.x + "," + item.y + "," + item.mark + ";");
                }
            res.add(new String[]{"s", sb.toString()});

        } else {
            res.add(new String[]{"s", null});
        }
        res.add(new String[]{"isDone", isDone() ? "1" : "0"});
        return res;
    }

    private void checkWin() {
        if (isDone()) return;
        for (int x = 0; x < _colls; x++) {
            for (int y = 0; y < _rows; y++) {
                FillAPixItem item = _matrix[x][y];
                if (item.task == -1)
                    continue;
                int count = 0;
                for (int xx = item.x - 1; xx < item.x + 2; xx++)
                    for (int ww = item.y - 1; ww < item.y + 2; ww++)
                        if (xx >= 0 && xx < _colls && ww >= 0 && ww < _rows)
                            if (_matrix[xx][ww].mark == FILL_MARK)
                                count++;
                if (count != item.task) {
                    return;
                }
            }
        }
        _isWin = true;
        if (!isDone()) {
            setDone(true);
            setTransparent();
            DBUtil.postScoreResult(_parent.Magazine, this);
        }
    }

    private void setTransparent() {
        _settings.cell_color.setA(0.1f);
        _settings.cell_border_color.setA(0.1f);
        _settings.outer_border_color.setA(0.1f);
        _settings.text_color.setA(0.1f);
    }

    @Override
    public boolean applyHint() {
        FillAPixItem item = _matrix[_helpCursorX][_helpCursorY];
        FillAPixItem old = item.clone();
        int oldMark = item.mark;
        item.mark = ((item.answer) ? FILL_MARK : X_MARK);
        onChange();
        if (oldMark == item.mark) {
            _hintTime = 100000000;
        } else {
            addHist(old, item.clone());
        }
        return true;
    }

    private boolean showKeyboard() {
        if (Game.mKeyboard == null ||
                Game.mKeyboard.isVisible() &&
                        (Game.mKeyboard.mCurrentType == KeyboardView.KeyboardType.fillapix)) {
            return false;
        }
        _parent.showKeyboard(KeyboardView.KeyboardType.fillapix, this);
        UpdateHistoryButton();
        selectKey(-1);
        return true;
    }

    private void UpdateHistoryButton() {
        Game.mKeyboard.setEnabledButton('\u0003', _historySeek > 0);
        Game.mKeyboard.setEnabledButton('\u0004', !(_historySeek < 0 || _historySeek >= _history.size()));
    }

    @Override
    public boolean keyPress(KeyEvent event, ArrayList<String> list, int pressedChar, int specialKey) {
        if (isDone()) return false;
        if (specialKey == -1) return true;
        switch (specialKey) {
            case 9:
            case 10:
            case 11:
                selectKey(specialKey);
                break;

            case 12:
                setUseKeyboard(!useKeyboard());
                selectKey(-1);
                break;

            case 3: // undo
                if (_historySeek <= 0) return true;
                _historySeek--;
                HistoryItem<FillAPixItem> h = _history.get(_historySeek);
                if (h != null && h.last != null) {
                    _matrix[h.last.x][h.last.y].mark = h.last.mark;

                    finger.set(h.last.x * _tileSize, h.last.y * _tileSize);
                    ensureCursorVisible();
                }
                onChange();

                if (_historySeek <= 0) {
                    Game.mKeyboard.setEnabledButton('\u0003', false);
                }
                Game.mKeyboard.setEnabledButton('\u0004', true);
                return true;

            case 4: // redo
                if (_historySeek < 0 || _historySeek >= _history.size()) return true;
                h = _history.get(_historySeek);
                if (h != null && h.current != null) {
                    _matrix[h.current.x][h.current.y].mark = h.current.mark;

                    finger.set(h.current.x * _tileSize, h.current.y * _tileSize);
                    ensureCursorVisible();
                }
                onChange();
                _historySeek++;
                if (_historySeek < 0 || _historySeek >= _history.size()) {
                    Game.mKeyboard.setEnabledButton('\u0004', false);
                }
                Game.mKeyboard.setEnabledButton('\u0003', true);
                return true;
        }
        return true;
    }

    private void selectKey(int key) {
        if (key == -1) key = _selectedKey;
        if (_selectedKey != key) {
            _lastSelectedKey = _selectedKey;
        }
        _selectedKey = key;
        char key2 = (char) key;
        char key3 = '\f';
        char[] visible = (useKeyboard() ? new char[]{key2} : new char[]{key2, key3});

        Game.mKeyboard.setCharsSelected(visible);
    }

    @Override
    public void resetPuzzle() {
        for (int y = 0; y < _rows; y++)
            for (int x = 0; x < _colls; x++)
                _matrix[x][y].mark = EMPTY_MARK;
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
    public String helpPreviewText() {
        selectKey(7);
        return null;
    }

    @Override
    public boolean hasReset() {
        return true;
    }


    @Override
    public void lostFocus() {
        if (_selectedKey == 7) {
            selectKey(_lastSelectedKey);
        }
    }

    public void ensureCursorVisible() {
        float tsize = _tileSize * _scale;

        float cursorScreenX = finger.x * _scale + _dx;
        float cursorScreenY = finger.y * _scale + _dy;

        float ndx = _dx;
        float ndy = _dy;

        float bottom = _parent.ScreenHeight -
                (Game.mKeyboard != null && Game.mKeyboard.isVisible() ? Game.mKeyboard.getVisibleHeight() : 0);


        if (cursorScreenX < 0) {
            ndx = _dx - cursorScreenX;
        } else {
            float rightDiff = cursorScreenX + tsize;
            if (rightDiff > _parent.ScreenWidth) {
                ndx = _dx - (rightDiff - _parent.ScreenWidth);
            }
        }


        if (cursorScreenY < 0) {
            ndy = _dy - cursorScreenY;
        } else {
            float botDiff = (cursorScreenY + tsize);
            if (botDiff > bottom) {
                ndy = _dy - (botDiff - bottom);
            }
        }

        if (ndx - _dx + _parent.getPageX() + _parent.getPageWidth() - _parent.ScreenWidth < 0) {
            ndx = _dx;
        }

        float stepX = ndx - (_dx - _parent.Dx);
        float stepY = ndy - (_dy - _parent.Dy);
        _parent.moveTo(stepX, stepY);
    }

    @Override
    public void keyboardSizeChanged(int oldHeight) {
        ensureCursorVisible();
    }

    private void addHist(FillAPixItem from, FillAPixItem to) {
        if (_historySeek != -1) {
            while (_historySeek < _history.size()) {
                _history.pop();
            }
        }
        _history.push(new HistoryItem<FillAPixItem>(from, to));
        _historySeek = _history.size();
        Game.mKeyboard.setEnabledButton('\u0003', true);
        Game.mKeyboard.setEnabledButton('\u0004', false);

    }

    private boolean useKeyboard() {
        return com.obnevo.puzzlemagazine.Settings.JAPAN_KEYBOARD;
    }

    private boolean setUseKeyboard(boolean jp) {
        com.obnevo.puzzlemagazine.Settings.setJapanKeyboard(_parent.Context, jp);
        return com.obnevo.puzzlemagazine.Settings.JAPAN_KEYBOARD;
    }
}
