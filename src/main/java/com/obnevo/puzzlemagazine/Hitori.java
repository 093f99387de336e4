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
import com.obnevo.puzzlemagazine.model.HitoriElement;
import com.obnevo.puzzlemagazine.model.PageObjectElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

import javax.microedition.khronos.opengles.GL10;

public class Hitori extends PageObject{
    protected int[] _cursor = new int[]{
            0x2b0,0x17,
            16,-16};
    private float _tileSize = 64;

    private final AngleSurfaceView _view;
    private final HitoriItem _matrix[][];
    private final int _colls;
    private final int _rows;
    private final float _w;
    private final float _h;
    private AngleVector mClickPosition = new AngleVector();
    private float _scale;
    private float _mscale;
    private float _pageX;
    private float _pageY;
    private float _pageScale;
    private final Context _context;
    private float _dx;
    private float _dy;
    private float _dw;
    private float _dh;

    private Object _sync = new Object();

    private int _selectedKey = -1;
    PointF finger = new PointF();
    private boolean _isWin;
    private Stack<HistoryItem<HitoriItem>> _history = new Stack<HistoryItem<HitoriItem>>();
    private int _historySeek = -1;
    private float _hintTime;
    private final float _hintShowTime = 300; //milliseconds

    private int _helpCursorX;
    private int _helpCursorY;

    private final HitoriElement _settings;

    public Hitori(AngleSurfaceView view, Context context, PageScreen screen, PageObjectElement element){
        super(screen, element,true);
        _settings = (HitoriElement)element;
        this._view = view;
        this._context = context;
        _matrix = FormatReader.readHitori(_parent.Magazine.id,element.src);
        _colls = _matrix.length;
        _rows  = _matrix[0].length;
        _w = _tileSize * _colls;
        _h = _tileSize * _rows;
        Load();
    }

    @Override
    public void renderTex(Paint paint,
                          Canvas canvas,
                          float x,
                          float y,
                          float w,
                          float h,
                          float scale,
                          float cropX,
                          float cropY) {
        scale = Math.min(h / _h, w / _w);

        float size = _tileSize*scale;
        renderCells(paint, canvas, x, y, size,scale);
        renderText(paint, canvas, x, y, size,scale);
    }

    private void renderCells(Paint paint, Canvas canvas, float x, float y, float size, float scale) {
        Paint p = new Paint();
        p.setStyle(Paint.Style.FILL);
        p.setColor(_settings.cell_color.getColor());
        for (int j = 0; j < _rows ; j++) {
            float dy = j * size + y;
            for (int i = 0; i < _colls ; i++) {
                float dx = i*size + x;
                canvas.drawRect(new RectF(dx, dy, dx+size, dy+size), p);
            }
        }

         {
            p = new Paint();
            p.setColor(_settings.cell_border_color.getColor());
            float strokeWidth = (float)(Math.floor(_settings.cell_border_width * scale));
            p.setStrokeWidth( strokeWidth < 1 ? 1 : strokeWidth);
            p.setStyle(Paint.Style.STROKE);
            for (int j = 0; j < _rows ; j++) {
                float dy = j * size + y;
                for (int i = 0; i < _colls ; i++) {
                    float dx = i*size + x;
                    canvas.drawRect(new RectF(dx, dy, dx+size, dy+size), p);
                }
            }
        }

        if (_settings.outer_border_width != 0)
        {
            p = new Paint();
            p.setColor(_settings.outer_border_color.getColor());
            float strokeWidth = (float)(Math.floor(_settings.outer_border_width * scale));
            p.setStrokeWidth( strokeWidth < 1 ? 1 : strokeWidth);
            p.setStyle(Paint.Style.STROKE);
            canvas.drawLine(x, y, x + _w * scale, y, p);
            canvas.drawLine(x, y + _h * scale, x + _w * scale, y + _h * scale, p);
            canvas.drawLine(x, y, x, y + _h * scale, p);
            canvas.drawLine(x + _w * scale, y, x + _w * scale, y + _h * scale, p);
        }
    }

    private void renderText(Paint paint, Canvas canvas, float x, float y, float size, float scale) {

        Paint p;
        p = paint;
        p.setLinearText(true);
        p.setStyle(Paint.Style.FILL);
        p.setAntiAlias(true);
        p.setTextAlign(Paint.Align.LEFT);
        p.setTypeface(Typeface.DEFAULT_BOLD);
        p.setFakeBoldText(false);

        int textSize = (int)(size /1.5f);
        p.setTextSize(textSize);
        float linePadding = p.getTextSize();
        p.setColor(_settings.text_color.getColor());
        for (int j = 0; j < _rows ; j++) {
            float dy = j*size + y;
            for (int i = 0; i < _colls; i++){
                HitoriItem item = _matrix[i][j];
                float charX = size/2 - p.measureText("" + item.task) / 2;
                canvas.drawText(""+ item.task, i * size + x + charX, dy - (size/2 - linePadding / 1.2f - linePadding), p);
            }
        }
    }


    @Override
    public void draw(GL10 gl) {
        if(isDone())
            return;

        float size = _tileSize * _scale;
        for (int j =0 ; j < _rows; j++)
        {
            float dy0 = j * size + _dy;
            for (int i =0 ; i < _colls; i++)
            {
                float dx0 = i*size + _dx;
                if (_matrix[i][j].isMarked){
                    gl.glColor4f(_settings.select_color.fr,
                            _settings.select_color.fg,
                            _settings.select_color.fb,
                            _settings.select_color.fa);
                    G.draw(gl,_cursor,dx0,dy0,size,size);
                }
            }
        }
        if (_hintTime > 0) {
            float dx0 = _helpCursorX * size + _dx;
            float dy0 = _helpCursorY * size + _dy;
            float a = _settings.select_color.fa * (_hintTime/_hintShowTime);
            G.bindTexture(Game.mGameTexture, gl,GL10.GL_LINEAR);
            gl.glColor4f(_settings.select_color.fr,
                    _settings.select_color.fg,
                    _settings.select_color.fb, a);
            G.draw(gl,_cursor,dx0,dy0,size,size);
        }
    }
    @Override
    public void step(float delta)
    {
        if (_hintTime != -1 &&  _hintTime != 100000000) {
            if( _hintTime > 0)
                _hintTime -= delta * 1000;
            else
                _hintTime = -1;
            _parent.redraw();
        }
        if (_hintTime == 100000000)
            _hintTime = _hintShowTime;
        super.step(delta);
    }
    @Override
    public boolean onTouchEvent(MotionEvent p2) {
        if(isDone())
            return false;
        switch (p2.getAction()) {
            case MotionEvent.ACTION_DOWN:
                _mscale = _scale;
                mClickPosition.mX = p2.getX();
                mClickPosition.mY = p2.getY();
                break;

            case MotionEvent.ACTION_UP:
                if (_mscale != _scale || mClickPosition.distance(p2.getX(), p2.getY()) >= 20)
                    break;
                int x = (int) ((p2.getX() - _dx) / _scale);
                int y = (int) ((p2.getY() - _dy) / _scale);

                if (x > 0
                        && x < _w
                        && y > 0
                        && y < _h) {
                    _parent.focus(this);
                    doClick(x, y);
                }
                else
                {
                    if(_selectedKey == 7)
                        selectKey(-1);
                    focused = false;
                }

                break;
            case MotionEvent.ACTION_MOVE:

                break;
            case MotionEvent.ACTION_CANCEL:

                break;
        }
        _parent.redraw();
        return false;
    }

    private void doClick(int x, int y) {
        int xn = (int)(x / _tileSize);
        int yn = (int)(y / _tileSize);

        if (xn < 0
                || yn < 0
                || xn >= _colls
                || yn >= _rows)
            return;
        finger.set(xn * _tileSize, yn * _tileSize);

        showKeyboard();
        ensureCursorVisible();
        HitoriItem item = _matrix[xn][yn];
        if (_selectedKey == 7)
        {
            _helpCursorX = xn;
            _helpCursorY = yn;
            _parent.applyHint();
            selectKey(-1);
            return;
        }
        HitoriItem fromHist = item.clone();
        item.isMarked = !item.isMarked;
        addHist(fromHist, item.clone());
        onChange();
    }

    @Override
    public void updatePageState(float pageX,float pageY,float scale)
    {
        _pageX = pageX;
        _pageY = pageY;
        _pageScale = scale;
        _dx = pageX + Settings.x * scale;
        _dy = pageY + Settings.y * scale;
        _scale = Math.min(Settings.height * scale / _h, Settings.width*scale / _w);
        _dw = _w * _scale;
        _dh = _h * _scale;
    }

    public void onChange()
    {
        changed();
        checkWin();
        if(_isWin) {
            _parent.hideKeyboard();
            _parent.reloadTexture();
        }
        _parent.redraw();
    }

    @Override
    public void Load()
    {
        synchronized (_sync) {
            HashMap<String, String> map = CloudSaver.load(_parent.Magazine, this);
            if (map ==null || map.size() == 0) return;
            setDone(map.get("isDone") != null && map.get("isDone").equals("1"), false);
            if (isDone())
                setTransparent();
            String s = map.get("s");
            if (s == null)
                return;
            try {
                if (s.length() > 2) {
                    String[] param = s.substring(2, s.length()).split(";");
                    for (String tile : param) {
                        String[] xy = tile.split(",");
                        int x = Integer.parseInt(xy[0]);
                        int y = Integer.parseInt(xy[1]);
                        _matrix[x][y].isMarked = true;
                    }
                }
            } catch (Exception e) {
                Log.e(Game.TAG,e.getMessage(),e);
            }

            checkWin();
            _parent.redraw();
        }
    }

    @Override
    public ArrayList<String[]> GetSaveData()
    {
        ArrayList<String[]> res = new ArrayList<String[]>();
        if(!isDone()){
            StringBuilder sb = new StringBuilder();
            sb.append("v1");
            for (int i =0 ; i < _colls ; i++)
                for (int j = 0; j<_rows; j++)
                {
                    HitoriItem item = _matrix[i][j];
                    if(item.isMarked) {
                        sb.append(item.x + "," + item.y + ";");
                    }
                }
            res.add(new String[]{"s", sb.toString()});
        }
        else
            res.add(new String[]{"s", null});
        res.add(new String[]{"isDone", isDone() ? "1" : "0"});
        return res;
    }

    private void checkWin() {
        if(isDone())
            return;
        for(int i = 0; i < _colls; i++)
            for(int j = 0; j < _rows; j++){
                HitoriItem item = _matrix[i][j];
                if (item.answer != item.isMarked)
                    return;
            }
        _isWin = true;
        if(!isDone()) {
            setDone(true);
            setTransparent();
            DBUtil.postScoreResult(_parent.Magazine, this);
        }
    }
    private void setTransparent()
    {
        _settings.cell_color.setA(0.1f);
        _settings.cell_border_color.setA(0.1f);
        _settings.outer_border_color.setA(0.1f);
        _settings.text_color.setA(0.1f);
    }
    @Override
    public boolean applyHint() {
        HitoriItem item = _matrix[_helpCursorX][_helpCursorY];
        HitoriItem fromHist = item.clone();
        Boolean prevValue = item.isMarked;
        item.isMarked = item.answer;

        onChange();
        if (prevValue == item.isMarked)
            _hintTime = 100000000;
        else
            addHist(fromHist, item.clone());
        return true;
    }

    private boolean showKeyboard() {
        if(Game.mKeyboard == null || (Game.mKeyboard.isVisible()
                && Game.mKeyboard.mCurrentType== KeyboardView.KeyboardType.briges)) {
            return false;
        }
        _parent.showKeyboard(KeyboardView.KeyboardType.briges, this);
        UpdateHistoryButton();
        selectKey(-1);

        return true;
    }
    @Override
    public boolean hasHelp(){
        return true;
    }

    @Override
    public boolean hasReset() {
        return true;
    }

    private void UpdateHistoryButton() {
        Game.mKeyboard.setEnabledButton('\u0003',_historySeek > 0);
        Game.mKeyboard.setEnabledButton('\u0004', _historySeek >= 0 && _historySeek < _history.size());
    }

    @Override
    public boolean keyPress(KeyEvent keyEvent, ArrayList<String> param, int primaryCode, int pos) {
        if(isDone())
            return false;
        if (pos != -1) {
            switch (pos)
            {
                case 3:
                    if(_historySeek <= 0)
                        return true;
                    _historySeek--;
                    HistoryItem item = _history.get(_historySeek);
                    if(item != null && item.last != null)
                    {
                        _matrix[((HitoriItem) item.last).x][((HitoriItem)item.last).y].isMarked = ((HitoriItem)item.last).isMarked;
                        finger.set(((HitoriItem)item.last).x * _tileSize, ((HitoriItem)item.last).y * _tileSize);
                        ensureCursorVisible();
                    }
                    onChange();
                    if(_historySeek <= 0)
                        Game.mKeyboard.setEnabledButton('\u0003',false);
                    Game.mKeyboard.setEnabledButton('\u0004',true);
                    return true;
                case 4:
                    if(_historySeek < 0 || _historySeek >= _history.size())
                        return true;
                    item = _history.get(_historySeek);
                    if(item != null && item.current != null)
                    {
                        _matrix[((HitoriItem)item.current).x][((HitoriItem)item.current).y].isMarked = ((HitoriItem)item.current).isMarked;
                        finger.set(((HitoriItem)item.current).x * _tileSize, ((HitoriItem)item.current).y * _tileSize);
                        ensureCursorVisible();
                    }
                    onChange();
                    _historySeek ++;
                    if(_historySeek < 0 || _historySeek >= _history.size())
                        Game.mKeyboard.setEnabledButton('\u0004',false);
                    Game.mKeyboard.setEnabledButton('\u0003',true);
                    return true;

                default:
                    break;
            }
        }
        return true;
    }

    private void selectKey(int key)
    {
        _selectedKey = key;
        char[] chars = key == -1 ? new char[0] : new char[] {(char)key};
        Game.mKeyboard.setCharsSelected(chars);
    }

    @Override
    public void resetPuzzle(){
        for (int j = 0; j < _rows; j++)
            for(int i = 0; i< _colls; i++)
            {
                _matrix[i][j].isMarked = false;
            }
        _history.clear();
        _historySeek = -1;
        UpdateHistoryButton();
        onChange();
        _parent.redraw();
    }

    @Override
    public String helpPreviewText() {
        selectKey(7);
        return null;
    }
    @Override
    public void lostFocus() {
        if(_selectedKey == 7)
            selectKey(-1);
    }

    public void ensureCursorVisible() {
        float size = _tileSize * _scale;
        float x = finger.x * _scale + _dx;
        float y = finger.y * _scale + _dy;
        float dx = _dx;
        float dy = _dy;
        float keyboardHeight = _parent.ScreenHeight
                - (Game.mKeyboard != null && Game.mKeyboard.isVisible() ? Game.mKeyboard.getVisibleHeight() : 0);
        if(x < 0) {
            dx = _dx - x;
        }
        else if (x+size > _parent.ScreenWidth) {
            dx = _dx - (x + size - _parent.ScreenWidth);
        }

        if(y < 0) {
            dy = _dy - y;
        }
        else if (y+size > keyboardHeight) {
            dy = _dy - (y + size - keyboardHeight);
        }

        if(dx - _dx + _parent.getPageX() + _parent.getPageWidth() - _parent.ScreenWidth < 0)
            dx = _dx;
        dx = dx - (_dx - _parent.Dx);
        dy = dy - (_dy - _parent.Dy);
        _parent.moveTo(dx,dy);
    }

    @Override
    public void keyboardSizeChanged(int height) {
        ensureCursorVisible();
    }
    private void addHist(HitoriItem fromHist, HitoriItem clone) {
        if(_historySeek != -1) {
            while(_historySeek < _history.size())
                _history.pop();
        }
        _history.push(new HistoryItem<HitoriItem>(fromHist,clone));
        _historySeek = _history.size();
        Game.mKeyboard.setEnabledButton('\u0003', true);
        Game.mKeyboard.setEnabledButton('\u0004', false);
    }
}
