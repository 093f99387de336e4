package com.obnevo.puzzlemagazine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.angle.AngleFont;
import com.angle.AngleSurfaceView;
import com.angle.AngleVector;
import com.obnevo.puzzlemagazine.googleplay.CloudSaver;
import com.obnevo.puzzlemagazine.model.PageObjectElement;
import com.obnevo.puzzlemagazine.model.UnequalElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

import javax.microedition.khronos.opengles.GL10;

public class Unequal extends PageObject {

    private final Object mSelectedSync;
    private final AngleSurfaceView _view;
    private final Context _context;
    private final float _tileSize = 64;

    private final UnequalItem[][] _matrix;
    private final int Colls;
    private final int Rows;
    private final float _w;
    private final float _h;
    protected float _scale;
    protected float _dx;
    protected float _dy;
    protected float _dw;
    protected float _dh;
    private final UnequalElement _settings;
    private AngleVector mClickPosition = new AngleVector();
    private float _mscale;
    private UnequalItem _selected = null;

    public Unequal(AngleSurfaceView v, Context c, PageScreen page, PageObjectElement element) {
        super(page, element, false);
        mSelectedSync = new Object();
        _settings = (UnequalElement)element;
        _view = v;
        _context = c;
        _matrix = FormatReader.readUnequal(_parent.Magazine.id, element.src, _settings);
        Colls = _matrix[0].length;
        Rows = _matrix.length;
        _w = Colls * _tileSize;
        _h = Rows * _tileSize;

        if (_settings.Diagonals) {
            for (int y = 0; y < Rows; ++y) {
                for (int x = 0; x < Colls; ++x) {
                    if (x == y || (x +y) == (Colls - 1)) {
                        _matrix[x][y].isSubTask = true;
                    }
                }
            }
        }

        Load();
        this.checkWin();

    }

    @Override
    public void renderTex(Paint textPaint, Canvas texture, float x, float y, float w,
                          float h, float realx, float realy, float realz) {
        float scale = Math.min(h / _h, w / _w);
        float tileSize = scale * _tileSize;

        this.renderCells(textPaint, texture, x, y, tileSize, scale);
        this.renderText(textPaint, texture, x, y, tileSize, scale);
    }

    private char[] _chars = {'1','2','3','4','5','6','7','8','9'};

    private void renderCells(Paint textPaint, Canvas texture, float x, float y, float tileSize, float scale) {
        Paint paint = new Paint();
        paint.setColor(_settings.cell_border_color.getColor());
        float strokeWidth = (float)Math.floor(_settings.grid_stroke_size * scale);
        strokeWidth = strokeWidth < 1 ? 1 : strokeWidth;
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(Paint.Style.STROKE);

        Paint paint2 = new Paint();
        paint2.setStyle(Paint.Style.FILL);

        for (int j = 0; j < Rows; j++) {
            float _y = j * tileSize + y;
            for (int i = 0; i < Colls; i++) {
                float _x = i * tileSize + x;

                paint2.setColor(_settings.cell_color.getColor());
                if (_matrix[i][j].isSubTask) {
                    paint2.setColor(_settings.sub_task_color.getColor());
                }
                texture.drawRect(new RectF(_x + tileSize * 0.15f + strokeWidth / 2.0f, _y + tileSize * 0.15f + strokeWidth / 2.0f, _x + tileSize * 0.85f - strokeWidth / 2.0f, _y + tileSize * 0.85f - strokeWidth / 2.0f), paint2);
            }
        }

        Paint borderPaint = new Paint();
        borderPaint.setColor(_settings.border_color.getColor());
        float borderWidth = (float)Math.floor(_settings.border_stroke_size * scale);
        borderWidth = borderWidth < 1 ? 1 : borderWidth;
        borderPaint.setStrokeWidth(borderWidth);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setAntiAlias(true);

        for (int j = 0; j < Rows; j++) {
            float _y = j * tileSize + y;
            for (int i = 0; i < Colls; i++) {
                float _x = i * tileSize + x;

                texture.drawRect(new RectF(_x + tileSize * 0.15f, _y + tileSize * 0.15f, _x + tileSize * 0.85f, _y + tileSize * 0.85f), paint);

                UnequalItem item = _matrix[i][j];
                if (item.rightCondition == UnequalConditionType.Greater) {
                    Path p = new Path();
                    p.moveTo(_x + tileSize * 0.92f, _y + tileSize * 0.2f);
                    p.lineTo(_x + tileSize * 1.1f, _y + tileSize / 2);
                    p.lineTo(_x + tileSize * 0.92f, _y + tileSize * 0.8f);

                    texture.drawPath(p, borderPaint);
                }else if (item.rightCondition == UnequalConditionType.Less) {
                    Path p = new Path();
                    p.moveTo(_x + tileSize * 1.1f, _y + tileSize * 0.2f);
                    p.lineTo(_x + tileSize * 0.92f, _y + tileSize / 2);
                    p.lineTo(_x + tileSize * 1.1f, _y + tileSize * 0.8f);

                    texture.drawPath(p, borderPaint);
                }

                if (item.bottomCondition == UnequalConditionType.Greater) {
                    Path p = new Path();
                    p.moveTo(_x + tileSize * 0.2f, _y + tileSize * 0.92f);
                    p.lineTo(_x + tileSize / 2, _y + tileSize * 1.1f);
                    p.lineTo(_x + tileSize * 0.8f, _y + tileSize * 0.92f);

                    texture.drawPath(p, borderPaint);
                } else if (item.bottomCondition == UnequalConditionType.Less) {
                    Path p = new Path();
                    p.moveTo(_x + tileSize * 0.2f, _y + tileSize * 1.1f);
                    p.lineTo(_x + tileSize / 2, _y + tileSize * 0.92f);
                    p.lineTo(_x + tileSize * 0.8f, _y + tileSize * 1.1f);

                    texture.drawPath(p, borderPaint);
                }
            }
        }
    }

    private void renderText(Paint paint, Canvas texture, float x, float y, float tileSize, float scale) {
        paint.setColor(_settings.fixed_color.getColor());
        paint.setLinearText(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTypeface(Game.mDefaultCrossFontTypeFace);
        paint.setFakeBoldText(false);
        int t_size = (int)(tileSize / 1.7f);
        paint.setTextSize(t_size);

        t_size = (int)paint.getTextSize();
        float dy = tileSize / 2 - t_size / 1.5f - t_size;


        for (int j = 0; j < Rows; j++) {
            float _y = j * tileSize + y +tileSize * 0.22f;
            for (int i = 0; i < Colls; i++) {
                if (!_matrix[i][j].isTask && !isDone()) {
                    continue;
                }
                float _x = i * tileSize + x;
                float dx = tileSize / 2 - paint.measureText(""+ _matrix[i][j].c) / 2.0f;

                texture.drawText("" + _matrix[i][j].c, _x + dx, _y - dy, paint);
            }
        }
    }

    @Override
    public void draw(GL10 gl) {
        if (isDone()) {
            return;
        }
        G.bindTexture(Game.mGameTexture, gl, GL10.GL_LINEAR);

        float tileSize = _tileSize * _scale;
        UnequalItem selected = _selected;

        for (int j = 0; j < Rows; j++) {
            float y = _dy + j * tileSize;
            for (int i = 0; i < Colls; i++) {
                float x = _dx + i * _tileSize * _scale;
                if (_highlightedChar != 0 && _matrix[i][j].c == _highlightedChar) {
                    if (selected != null && selected.x == i && selected.y == j) {
                        continue;
                    }
                    gl.glColor4f(_settings.highlight_color.fr, _settings.highlight_color.fg, _settings.highlight_color.fb, _settings.highlight_color.fa);
                }
                else if (_highlightedChar != 0 && contains(_matrix[i][j].chars, _highlightedChar)) {
                    if (selected != null && selected.x == i && selected.y == j) {
                        continue;
                    }
                    gl.glColor4f(_settings.highlight_many_numbers_color.fr, _settings.highlight_many_numbers_color.fg, _settings.highlight_many_numbers_color.fb, _settings.highlight_many_numbers_color.fa);
                }
                else {
                    continue;
                }
                G.draw(gl, _cursor, x + tileSize * 0.15f, y + tileSize * 0.15f, tileSize * 0.7f, tileSize * 0.7f);
            }
        }

        synchronized (mSelectedSync) {
            if (focused && _selected != null) {
                gl.glColor4f(_settings.select_color.fr / 1.5f, _settings.select_color.fg / 1.5f, _settings.select_color.fb / 1.5f, _settings.select_color.fa / 1.5f);

                float x = _dx + _selected.x * tileSize;
                float y = _dy + _selected.y * tileSize;
                G.draw(gl, _cursor, x + tileSize * 0.15f, y + tileSize * 0.15f, tileSize * 0.7f, tileSize * 0.7f);
            }
        }

        AngleFont f = Game.crossFont;

        G.bindTexture(f.mTexture, gl, GL10.GL_LINEAR);
        gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
        gl.glColor4f(_settings.text_color.fr, _settings.text_color.fg, _settings.text_color.fb, _settings.text_color.fa);


        for (int j = 0; j < Rows; j++) {
            for (int i = 0; i < Colls; i++) {
                if (_matrix[i][j].isTask) {
                    continue;
                }
                float k = com.obnevo.puzzlemagazine.Settings.CROSS_FONT == 2 ? 1.3f : 1.1f;

                float draw_dchar_y_step_space = com.obnevo.puzzlemagazine.Settings.CROSS_FONT == 2 ? 0 : (com.obnevo.puzzlemagazine.Settings.CROSS_FONT == 1 ? 5.5f : 4);

                char c = _matrix[i][j].c;
                if (c != 0) {
                    float char_w = f.charWidth(c) * _tileSize / f.mHeight * _scale;
                    char_w = char_w * 0.6f * k;
                    float char_h = 0.6f * tileSize * k;

                    float _dchar_x_step = tileSize / 2;

                    float x = _dx + i * tileSize + _dchar_x_step - char_w / 2;
                    float y = _dy + j * tileSize + draw_dchar_y_step_space * _scale + tileSize * 0.11f;


                    f.charTextureInt(c, mTextureIV);
                    G.draw(gl, mTextureIV, x, y, char_w, char_h);
                    continue;
                }



                for (int _i = 0; _i < _matrix[i][j].chars.length; ++_i) {
                    char _c = _matrix[i][j].chars[_i];
                    if(_c == 0) {
                        continue;
                    }

                    float char_w = f.charWidth(_c) * _tileSize / f.mHeight * _scale;
                    char_w *= 0.2f;
                    char_w *= 1f;
                    float char_h = tileSize * 0.2f;
                    char_h *= 1f;

                    float _dchar_x_step = tileSize * 0.13f;
                    float _dchar_y_step = tileSize * 0.18f;

                    float x = _dx + i * tileSize + _dchar_x_step + (tileSize -  _scale * 26) / 2.7f  * (_i % 3) + _scale * 10 - char_w / 2;
                    float y = _dy + j * tileSize + _dchar_y_step + (_i / 3 * 13 + 3) * _scale - _scale * 2 / 1;


                    f.charTextureInt(_c, mTextureIV);
                    G.draw(gl, mTextureIV, x, y, char_w, char_h);
                }
            }
        }

        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
        super.draw(gl);
    }

    private boolean contains(char[] chars, char c) {
        if (chars == null || c == 0) {
            return false;
        }
        for (char cs : chars) {
            if (cs == c) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void step(float dt) {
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
                if (_mscale == _scale && mClickPosition.distance(event.getX(), event.getY()) < 20) {
                    int click_x = (int)((event.getX() - _dx) / _scale);
                    int click_y = (int)((event.getY() - _dy) / _scale);
                    if (click_x > 0 && click_x < _w && click_y > 0 && click_y < _h) {
                        _parent.focus(this);
                        if(!(Game.mKeyboard == null || (Game.mKeyboard.isVisible() && Game.mKeyboard.mCurrentType == KeyboardView.KeyboardType.sudoku))){
                            _parent.showKeyboard(KeyboardView.KeyboardType.sudoku, this);
                            UpdateHistoryButton();
                        }
                        // do on click
                        doClick(click_x, click_y);

                    }
                    else {
                        this.focused = false;
                    }
                }
                break;
        }
        return false;
    }

    private void doClick(int x, int y) {
        CursorX = (int)(x / _tileSize);
        CursorY = (int)(y / _tileSize);
        CursorX = CursorX < 0 ? 0 : CursorX;
        CursorY = CursorY < 0 ? 0 : CursorY;
        CursorX = CursorX >= Colls ? Colls - 1 : CursorX;
        CursorY = CursorY >= Rows ? Rows - 1 : CursorY;

        synchronized(mSelectedSync) {
            _selected = null;
        }
        if (!_matrix[CursorX][CursorY].isTask){
            _selected = _matrix[CursorX][CursorY];
            if (_selected!=null && Game.mKeyboard != null) {
                Game.mKeyboard.setCharsSelected(_selected.chars);
            }
        }
        else if (Game.mKeyboard != null) {
            Game.mKeyboard.setCharsSelected(null);
        }
        _highlightedChar = _matrix[CursorX][CursorY].c;
    }

    @Override
    public boolean keyPress(KeyEvent event, ArrayList<String> activeKeys, int modifiers, int keyCode) {
        if (isDone()) {
            return false;
        }
        int key_code = KeyEvent.KEYCODE_UNKNOWN;
        switch (keyCode) {
            case 0:

                return true;
            case 1:
                key_code = KeyEvent.KEYCODE_DEL;
                break;
            case 2:
                key_code = KeyEvent.KEYCODE_SPACE;
                break;
            case 3: {
                if (_historySeek <= 0) {
                    return true;
                }
                --_historySeek;
                HistoryItem<UnequalItem> item = _history.get(_historySeek);

                _matrix[item.last.x][item.last.y].c = item.last.c;
                _matrix[item.last.x][item.last.y].chars = item.last.clone().chars;
                _selected = _matrix[item.last.x][item.last.y];
                CursorX = item.last.x;
                CursorY = item.last.y;

                ensureCursorVisible();
                onChange();

                if (_historySeek <= 0) {
                    Game.mKeyboard.setEnabledButton('\u0003', false);
                }
                Game.mKeyboard.setEnabledButton('\u0004', true);

                return true;
            }
            case 4: {
                if (_historySeek < 0 || _historySeek >= _history.size()) {
                    return true;
                }
                HistoryItem<UnequalItem> item = _history.get(_historySeek);

                _matrix[item.current.x][item.current.y].c = item.current.c;
                _matrix[item.current.x][item.current.y].chars = item.current.clone().chars;
                _selected = _matrix[item.current.x][item.current.y];
                CursorX = item.current.x;
                CursorY = item.current.y;

                ensureCursorVisible();
                onChange();

                ++_historySeek;
                if (_historySeek < 0 || _historySeek >= _history.size()) {
                    Game.mKeyboard.setEnabledButton('\u0004', false);
                }
                Game.mKeyboard.setEnabledButton('\u0003', true);

                return true;
            }
            case 5: {
                if (_selected == null) {
                    return false;
                }
                if (_selected.c != 0) {
                    UnequalItem prev = _selected.clone();
                    for (int i = 0; i < _selected.chars.length; i++) {
                        _selected.chars[i] = _chars[i] != _selected.c ? _chars[i] : 0;
                    }
                    _selected.c = 0;
                    this.addHist(prev, _selected);
                    onChange();
                }
                else {
                    UnequalItem prev = _selected.clone();
                    int count = 0;
                    char last_value = 0;
                    for (int i = 0; i < _selected.chars.length; i++) {
                        if (_selected.chars[i] == 0) {
                            _selected.chars[i] = _chars[i];
                            last_value = _chars[i];
                            count++;
                        }
                        else {
                            _selected.chars[i] = 0;
                        }
                    }
                    _selected.c = count == 1 ? last_value : 0;
                    this.addHist(prev, _selected);
                    onChange();
                }
                return true;
            }
            case 6:

                return true;
            default:
                break;
        }
        if (_selected == null) {
            return false;
        }

        if (key_code == KeyEvent.KEYCODE_DEL) {
            UnequalItem prev = _selected.clone();
            _selected.c = 0;
            for (int i = 0; i < _selected.chars.length; i++) {
                _selected.chars[i] = 0;
            }
            this.addHist(prev, _selected);
            onChange();
            return true;
        }

        UnequalItem prev = _selected.clone();

        String s = new String(new char[]{(char)keyCode});
        char c = s.toUpperCase().toCharArray()[0];
        int i = 0;
        for (; i < _chars.length; ++i) {
            if (_chars[i] == c) {
                break;
            }
        }
        if (i >= _chars.length) {
            return true;
        }

        if ((modifiers & 1) == 1) {
            for (int _i = 0; _i < _selected.chars.length; _i++) {
                _selected.chars[_i] = 0;
            }
        }


        _selected.chars[i] = c == _selected.chars[i] ? 0 : c;

        int k = 0;
        char last_value = 0;
        for (int _i = 0; _i < _selected.chars.length; _i++) {
            if (_selected.chars[_i] != 0) {
                k++;
                last_value = _selected.chars[_i];
            }
        }
        _selected.c = k == 1 ? last_value : 0;
        _highlightedChar = c;
        addHist(prev, _selected);
        onChange();

        return true;
    }


    @Override
    public void updatePageState(float dx, float dy, float scale) {
        _dx = dx + Settings.x * scale;
        _dy = dy + Settings.y * scale;
        _dw = _w * scale;
        _dh = _h * scale;
        float w_scale = Settings.width * scale / _w;
        float h_scale = Settings.height * scale / _h;
        _scale = Math.min(h_scale, w_scale);
    }

    private int CursorX;
    private int CursorY;
    private char _highlightedChar;
    protected int[] _cursor = {16 * 43, 23, 16, -16};
    protected int[] mTextureIV = new int[4];

    public void ensureCursorVisible() {
        float tileSize = _tileSize * _scale;
        float x = _dx + CursorX * tileSize;
        float y = _dy + CursorY * tileSize;
        float dx = _dx, dy = _dy;
        float keyboardHeight = (Game.mKeyboard != null && Game.mKeyboard.isVisible() ? Game.mKeyboard.getVisibleHeight() : 0);
        float visibleWidth = _parent.ScreenHeight - keyboardHeight;

        if (x < 0) {
            dx = _dx - x;
        }
        else if (x + tileSize > _parent.ScreenWidth) {
            dx = _dx - (x + tileSize - _parent.ScreenWidth);
        }

        if (y < 0) {
            dy = _dy - y;
        }
        else if (y + tileSize > visibleWidth) {
            dy = _dy - (y + tileSize - visibleWidth);
        }

        float _dx = dx - (this._dx - _parent.Dx);
        float _dy = dy - (this._dy - _parent.Dy);

        _parent.moveTo(_dx, _dy);
    }

    @Override
    public void keyboardSizeChanged(int oldSize) {
        ensureCursorVisible();
    }

    public void onChange() {
        changed();
        ensureCursorVisible();
        checkWin();
        if (_selected != null) {
            _highlightedChar = _selected.c;
            if (Game.mKeyboard != null) {
                Game.mKeyboard.setCharsSelected(_selected.chars);
            }
        }
        _parent.redraw();
    }

    private boolean _isWin = false;

    @Override
    public void Load() {
        try {
            HashMap<String, String> map = CloudSaver.load(this._parent.Magazine, this);
            if (map == null || map.size() == 0) {
                return;
            }
            String save = map.get("save");
            if (save == null) {
                return;
            }

            this.setDone("1".equals(map.get("isDone")), false);
            if (isDone()) {
                this.setTransparent();
            }


            // each cell takes 5 chars: x, y, value, separator, candidate bit mask; 1013 stands for an escaped '\r'
            for (int i = 0; i < save.length(); i += 5) {
                char x = save.charAt(i);
                char y = save.charAt(i + 1);
                short selected = 13;
                x = x == (char)1013 ? (char) 13 : x;
                try {
                    y = y == (char)1013 ? (char) 13 : y;
                    _matrix[x][y].c = save.charAt(i + 2);
                    _matrix[x][y].c = _matrix[x][y].c == (char)1013 ? (char) 13 : _matrix[x][y].c;

                    selected = (short)save.charAt(i + 4);
                    selected = selected == 0x3F5 ? 13 : selected;

                    for (int k = 0; k < _matrix[x][y].chars.length; ++k) {
                        if (((1 << k) & selected) == 0) {
                            continue;
                        }
                        _matrix[x][y].chars[k] = (""+ (k + 1)).charAt(0);
                    }

                }
                catch (Exception e) {}

            }

        }
        catch (Exception e) {
            DBUtil.postError(e);
        }

    }

    @Override
    public ArrayList<String[]> GetSaveData() {
        StringBuilder sb = new StringBuilder();
        for (int x = 0; x < Colls; ++x) {
            for (int y = 0; y < Rows; ++y) {
                if (_matrix[x][y].isTask || _matrix[x][y].isEmpty()) {
                    continue;
                }
                char _x = (char)x;
                char _y = (char)y;
                char _c = _matrix[x][y].c;
                sb.append(_x == (char) 13 ? (char)1013 : _x );
                sb.append(_y == (char) 13 ? (char)1013 : _y );
                sb.append(_c == (char) 13 ? (char)1013 : _c );
                sb.append((char)0);
                short selected = 0;
                for (int k = 0; k < _matrix[x][y].chars.length; ++k) {
                    if (_matrix[x][y].chars[k] != 0) {
                        selected = (short)(selected | (1 << k));
                    }
                }
                char selected_c = (char)selected;
                sb.append(selected_c == (char) 13 ? (char)1013 : selected_c);

            }
        }
        ArrayList<String[]> data = new ArrayList<String[]>();
        data.add(new String[]{"save", sb.toString() });
        data.add(new String[] { "isDone", isDone() ? "1" : "0" });

        return data;
    }

    public void checkWin() {
        for (int x = 0; x < Colls; ++x) {
            for (int y = 0; y < Rows; ++y) {
                if (_matrix[x][y].c != _matrix[x][y].answer) {
                    return;
                }
            }
        }
        if (!isDone()) {
            this.setDone(true);
            _parent.reloadTexture();
            focused = false;
            _parent.hideKeyboard();
            DBUtil.postScoreResult(this._parent.Magazine, this);
            setTransparent();
        }
    }

    private Stack<HistoryItem<UnequalItem>> _history = new Stack<HistoryItem<UnequalItem>>();
    private int _historySeek = -1;



    private void addHist(UnequalItem last, UnequalItem current) {
        if (_historySeek != -1) {
            while (_historySeek < _history.size()) {
                _history.pop();
            }
        }
        _history.push(new HistoryItem<UnequalItem>(last, current.clone()));
        _historySeek = _history.size();
        Game.mKeyboard.setEnabledButton('\u0003', true);
        Game.mKeyboard.setEnabledButton('\u0004', false);

    }

    private void setTransparent() {
        this._settings.fixed_color.setA(0.3f);
        this._settings.cell_border_color.setA(0.3f);
        this._settings.cell_color.setA(0.3f);
        this._settings.border_color.setA(0.3f);
        this._settings.highlight_color.setA(0.3f);
        this._settings.select_color.setA(0.3f);
        this._settings.sub_task_color.setA(0.3f);
        this._settings.sub_task_line_color.setA(0.3f);
        this._settings.text_color.setA(0.3f);
    }

    @Override
    public void resetPuzzle() {
        for (int x = 0; x < Rows; x++) {
            for (int y = 0; y < Colls; y++) {
                UnequalItem item = _matrix[y][x];
                if (item.isTask) {
                    continue;
                }

                item.c = 0;
                for (int i = 0; i < item.chars.length; ++i) {
                    item.chars[i] = 0;
                }
            }
        }
        _history.clear();
        _historySeek = -1;
        UpdateHistoryButton();
        onChange();
    }

    private void UpdateHistoryButton() {
        Game.mKeyboard.setEnabledButton('\u0003', _historySeek > 0);
        Game.mKeyboard.setEnabledButton('\u0004', !(_historySeek < 0 || _historySeek >= _history.size()));
    }

    @Override
    public boolean applyHint() {
        UnequalItem item = _matrix[CursorX][CursorY];
        for (int i = 0; i < item.chars.length; ++i) {
            item.chars[i] = 0;
        }
        item.c = item.answer;
        if (item.answer > '0')
            item.chars[item.answer - '1'] = item.answer;

        onChange();
        return true;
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
        return "";
    }
}
