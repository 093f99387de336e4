package com.obnevo.puzzlemagazine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.angle.AngleSurfaceView;
import com.angle.AngleVector;
import com.obnevo.puzzlemagazine.googleplay.CloudSaver;
import com.obnevo.puzzlemagazine.model.BridgesElement;
import com.obnevo.puzzlemagazine.model.PageObjectElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

import javax.microedition.khronos.opengles.GL10;

public class Bridges extends PageObject {
	private final BridgesItem[][] _matrix;
	private final int _colls;
	private final int _rows;

	private final float _w;
	private final float _h;

	// size of one cell in page units
	private float _tileSize = 64f;

	private long _clickTime;
	private int _lastX = -1;
	private int _lastY = -1;

	private final AngleSurfaceView _view;
	private final BridgesElement _settings;

	// state
	private AngleVector mClickPosition = new AngleVector();
	private boolean _isWin;

	private Stack<HistoryItem<ArrayList<BridgesItem>>> _history = new Stack<HistoryItem<ArrayList<BridgesItem>>>();
	private int _historySeek = -1;

	public Bridges(AngleSurfaceView view, Context context, PageScreen parent, PageObjectElement element) {
		super(parent, element, false);
		_settings = (BridgesElement) element;
		_view = view;
		_context = context;

		_matrix = FormatReader.readBridges(_parent.Magazine.id, element.src);

		_colls = _matrix.length;
		_rows = _matrix[0].length;

		_w = (float)_colls * _tileSize;
		_h = (float)_rows * _tileSize;

		for (int j = 0; j < _rows; j++) {
			for (int i = 0; i < _colls; i++) {
				BridgesItem current = _matrix[i][j];
				// left
				for (int k = i - 1; k >= 0; k--) {
					BridgesItem next = _matrix[k][j];
					if (next.task != 0) {
						current.toLeft = next;
						break;
					}
				}
				for (int k = i + 1; k < _colls; k++) {
					BridgesItem next = _matrix[k][j];
					if (next.task != 0) {
						current.toRight = next;
						break;
					}
				}
				for (int k = j - 1; k >= 0; k--) {
					BridgesItem next = _matrix[i][k];
					if (next.task != 0) {
						current.toTop = next;
						break;
					}
				}
				for (int k = j + 1; k < _rows; k++) {
					BridgesItem next = _matrix[i][k];
					if (next.task != 0) {
						current.toBottom = next;
						break;
					}
				}
			}
		}
		Load();
	}

	// Rendering and drawing

	@Override
	public void renderTex(Paint paint, Canvas c, float x, float y, float w, float h, float scale,
			float cropX, float cropY) {
		float d = Math.min(h / _h, w / _w);
		float tileSize = d * _tileSize; 
		renderCells(paint, c, x, y, tileSize, d);
		renderText(paint, c, x, y, tileSize, d);
	}

	private void renderCells(Paint p, final Canvas c, float x, float y, float tileSize, float d) {
        Paint p1 = new Paint();
        p1.setStyle(Paint.Style.FILL);
		Paint b = new Paint();
		b.setStyle(Paint.Style.STROKE);
        b.setColor(_settings.island_border_color.getColor());
        float width = (float)Math.ceil(_settings.island_border_width * d);
        b.setStrokeWidth(width < 1 ? 1f : width);
        b.setAntiAlias(true);
        p1.setColor(_settings.island_color.getColor());
		for (int j = 0; j < _rows; j++) {
			float _ny = j * tileSize + y;
			for (int i = 0; i < _colls; i++) {
				float _nx = i * tileSize + x;
				if (_matrix[i][j].task != 0)
					c.drawCircle(_nx + tileSize / 2, _ny + tileSize / 2, tileSize / 2.5f, p1);
			}
		}
        for (int j = 0; j < _rows; j++) {
            float _ny = j * tileSize + y;
            for (int i = 0; i < _colls; i++) {
                float _nx = i * tileSize + x;
                if (_matrix[i][j].task != 0) {
                    c.drawCircle(_nx + tileSize / 2, _ny + tileSize / 2, tileSize / 2.5f, b);
                }
            }
        }
		if (isDone()) {
			p1 = new Paint();
			p1.setColor(_settings.bridge_color.getColor());
			float width2 = (float)Math.floor(_settings.bridge_width * d);
			if (width2 < 1)
                width2 = 1;

            p1.setAntiAlias(true);
			p1.setStrokeWidth(width2);
			p1.setStyle(Paint.Style.STROKE);
            float r2 = tileSize / 2.5f;
			float offsX = (tileSize - r2 * 2f) / 2f;
			for (int j = 0; j < _rows; j++) {
				float _ny = j * tileSize + y;
				for (int i = 0; i < _colls; i++) {
					float _nx = i * tileSize + x;
					BridgesItem item = _matrix[i][j];
					if (item.task != 0 && item.answerLeft != 0 && item.toLeft != null)
					{
						float startX = item.toLeft.x * tileSize + x + tileSize - offsX;
						if (item.answerLeft == 1)
						{
						    c.drawLine(startX, _ny + tileSize / 2, startX + _nx - (item.toLeft.x * tileSize + x + tileSize)
									+ offsX * 2, _ny + tileSize / 2, p1);
						}
						else if (item.answerLeft == 2)
						{
							float _ny1 = _ny + tileSize / 2;
                            float ny2 = _ny1 - width2;
                            c.drawLine(startX, ny2, startX + _nx - (item.toLeft.x * tileSize + x + tileSize)
                                    + offsX * 2, ny2, p1);
                            ny2 = _ny1 + width2;
                            c.drawLine(startX, ny2, startX + _nx - (item.toLeft.x * tileSize + x + tileSize)
                                    + offsX * 2, ny2, p1);
                        }
					}

					if (item.task != 0 && item.answerTop != 0 && item.toTop != null)
					{
						// top
						float top = item.toTop.y * tileSize + y + tileSize - offsX;

						if (item.answerTop == 1)
						{
							c.drawLine(_nx + tileSize / 2, top, _nx + tileSize / 2, top + _ny - (item.toTop.y * tileSize + y + tileSize)
									+ offsX * 2, p1);
						}
						else if (item.answerTop == 2)
						{
							float _nx1 = _nx + tileSize / 2;
                            float nx2 = _nx1 - width2;
                            c.drawLine(nx2, top, nx2, top + _ny - (item.toTop.y * tileSize + y + tileSize)
                                    + offsX * 2, p1);
                            nx2 = _nx1 + width2;
                            c.drawLine(nx2, top, nx2, top + _ny - (item.toTop.y * tileSize + y + tileSize)
                                    + offsX * 2, p1);
                        }
					}
				}
			}
		}
	}

	private void renderText(Paint p, final Canvas c, float x, float y, float tileSize, float d)
	{
        p.setColor(_settings.text_color.getColor());
        p.setLinearText(true);
        p.setStyle(Paint.Style.FILL);
		p.setAntiAlias(true);
        p.setTextAlign(Paint.Align.LEFT);
        p.setTypeface(Game.mDefaultCrossFontTypeFace);
        p.setFakeBoldText(true);
		p.setTextSize((int)(tileSize / 1.7f));
        float height = p.getTextSize();
		float y1 = tileSize / 2 - height * 2.05f;
		for (int j = 0; j < _rows; j++) {
			float _ny = j * tileSize + y;
			for (int i = 0; i < _colls; i++) {
				BridgesItem item = _matrix[i][j];
				if (item.task != 0)
				{
					float x1 = tileSize / 2 - p.measureText("" + item.task) / 2;
					c.drawText("" + item.task, i * tileSize + x + x1, _ny - y1, p);
				}
			}
		}
	}

    @Override
    public void draw(GL10 g) {
        if (isDone()) return;
        Float delta_x, delta_y;
        G.bindTexture(Game.mGameTexture, g, GL10.GL_LINEAR);
        float _tileSize = this._tileSize * _scale;
        float r2 = _tileSize / 2.5f;
        float offsX = (_tileSize - r2 * 2f) / 2f;
        float width2 = (float) Math.floor(_settings.bridge_width * _scale);
        if (width2 < 1) width2 = 1;

        for (int j = 0; j < _rows; j++) {
            float _ny = j * _tileSize + _dy;
            for (int i = 0; i < _colls; i++) {
                float _nx = i * _tileSize + _dx;
                BridgesItem item = _matrix[i][j];
                g.glColor4f(_settings.bridge_color.fr, _settings.bridge_color.fg, _settings.bridge_color.fb, _settings.bridge_color.fa);
                if (item.task != 0 && item.bridgesLeft != 0 && item.toLeft != null)
                {
                    float startX = item.toLeft.x * _tileSize + _dx + _tileSize;
                    if (item.bridgesLeft == 1)
                        G.draw(g, _line,
                                startX - offsX,
                                _ny + _tileSize / 2 - width2 / 2,
                                _nx - (item.toLeft.x * _tileSize + _dx + _tileSize) + offsX * 2,
                                width2);
                    else if (item.bridgesLeft == 2)
                    {
                        G.draw(g, _line,
                                startX - offsX,
                                _ny + _tileSize / 2 - width2 / 2 - width2,
                                _nx - (item.toLeft.x * _tileSize + _dx + _tileSize) + offsX * 2,
                                width2);
                        G.draw(g, _line,
                                startX - offsX,
                                _ny + _tileSize / 2 - width2 / 2 + width2,
                                _nx - (item.toLeft.x * _tileSize + _dx + _tileSize) + offsX * 2,
                                width2);
                    }
                }

                if (item.task != 0 && item.bridgesTop != 0 && item.toTop != null)
                {
                    // top
                    float top = item.toTop.y * _tileSize + _dy + _tileSize;

                    if (item.bridgesTop == 1)
                        G.draw(g, _line, _nx + _tileSize / 2 - width2 / 2, top - offsX, width2, _ny - (item.toTop.y * _tileSize + _dy + _tileSize) + offsX * 2);
                    else if (item.bridgesTop == 2)
                    {
                        float x2 = _nx + _tileSize / 2 - width2 / 2;
                        G.draw(g, _line, x2 - width2, top - offsX, width2, _ny - (item.toTop.y * _tileSize + _dy + _tileSize) + offsX * 2);
                        G.draw(g, _line, x2 + width2, top - offsX, width2, _ny - (item.toTop.y * _tileSize + _dy + _tileSize) + offsX * 2);
                    }
                }

                if (item.task != 0)
                {
                    int s = item.bridgesLeft + item.bridgesTop;
                    if (item.toRight != null) s += item.toRight.bridgesLeft;
                    if (item.toBottom != null) s += item.toBottom.bridgesTop;
                    if (s == item.task)
                    {
                        g.glColor4f(_settings.island_color_eq.fr, _settings.island_color_eq.fg, _settings.island_color_eq.fb, _settings.island_color_eq.fa);
                        G.draw(g, _cursor, _nx + offsX, _ny + offsX, r2 * 2f, r2 * 2f);
                    }
                    else if (s > item.task)
                    {
                        g.glColor4f(_settings.island_color_more.fr, _settings.island_color_more.fg, _settings.island_color_more.fb, _settings.island_color_more.fa);
                        G.draw(g, _cursor, _nx + offsX, _ny + offsX, r2 * 2f, r2 * 2f);
                    }
                }
            }
        }

        if (focused && _selectedTime != -1 && _selected != null)
        {
            delta_x = _selectedTime / _selectedDuration;
            float r3 = (delta_x * _settings.select_color.fa);
            g.glColor4f(_settings.select_color.fr, _settings.select_color.fg, _settings.select_color.fb, r3);
            float _nx = _selected.x * _tileSize + _dx;
            float _ny = _selected.y * this._tileSize * _scale + _dy;

            G.draw(g, _cursor, _nx + offsX, _ny + offsX, r2 * 2f, r2 * 2f);
        }

        if (_hintTime > 0)
        {
            float _nx = _helpCursorX * _tileSize + _dx;
            float _ny = _helpCursorY * _tileSize + _dy;

            delta_y = _hintTime / _hintShowTime;
            float r3 = delta_y * _settings.select_color.fa;
            g.glColor4f(_settings.select_color.fr, _settings.select_color.fg, _settings.select_color.fb, r3);
            G.draw(g, _cursor, _nx + offsX, _ny + offsX, r2 * 2f, r2 * 2f);
        }
        super.draw(g);
    }

	private float _hintTime;
	private final float _hintShowTime = 300;

	@Override
	public void step(float et) {

		// hint 
		if (_hintTime != -1 && _hintTime != 100000000)
		{
			if (_hintTime > 0)
				_hintTime -= et * 1000f;
			else
				_hintTime = -1;

			_parent.redraw();
		}

		if (_hintTime == 100000000)
			_hintTime = _hintShowTime;

		// select
		if (_selectedTime != -1)
		{
			_selectedTime += 1000f * et * _selectedTimeDir;

			if (_selectedTime > _selectedDuration)
			{
				_selectedTime = _selectedDuration;
				_selectedTimeDir = -1f;
			}
			else if (_selectedTime <= 0f)
			{
				_selectedTime = 0f;
				_selectedTimeDir = 1f;
			}

			_parent.redraw();
		}

		if (_selected != null && _selectedTime == -1)
		{
			_selectedTime = 0;
			_selectedTimeDir = 1f;
		}
		else if (_selected == null)
		{
			_selectedTime = -1;
		}

		super.step(et);
	}

	// Events

    private PointF finger = new PointF();

    private float _scale;
    private float _dw;
    private float _dh;

	private boolean _skipClick;
	private float _mscale;
	private float _dx;
	private float _dy;

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (isDone()) return false;

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			_mscale = _scale;
			mClickPosition.mX = event.getX();
			mClickPosition.mY = event.getY();
			break;
		}
		case MotionEvent.ACTION_UP: {
			if (!_skipClick && _mscale == _scale && mClickPosition.distance(event.getX(), event.getY()) < 20f) {
				int x = (int) ((event.getX() - _dx) / _scale);
				int y = (int) ((event.getY() - _dy) / _scale);

				if (x > 0 && x < _w && y > 0 && y < _h) {
                    _parent.focus(this);
                    doClick(x, y);
                }
                else {
                    // 7 is the keyboard's help key
                    if (_selectedKey == 7)
                        selectKey(-1);
                    focused = false;
                }
			}
			_skipClick = false;
			break;
		}
		}

		_parent.redraw();
		return false;
	}

    private int _selectedKey = -1;
	private BridgesItem _selected; // selected island
	private float _selectedTime = -1;

	// selected island highlight duration and animation direction
	private float _selectedDuration = 400f;
	private float _selectedTimeDir = 1f;

	private void doClick(int x, int y)
	{
		int xi = (int) (x / _tileSize);
		int yi = (int) (y / _tileSize);

		if (xi >= 0 && yi >= 0 && xi < _colls && yi < _rows)
		{
            finger.set(xi * _tileSize, yi * _tileSize);
            showKeyboard();
            ensureCursorVisible();

            if (_selectedKey == 7)
            {
                if (_matrix[xi][yi].task != 0)
                {
                    _helpCursorX = xi;
                    _helpCursorY = yi;
					_parent.applyHint();
                }

                selectKey(-1);
                return;
            }
            BridgesItem current = _matrix[xi][yi];
			float time = System.currentTimeMillis() - _clickTime;
			if (current.task == 0 && time < 500 && _lastX == xi
					&& _lastY == yi) {
				_clickTime = 0;
				_lastX = -1;
				_lastY = -1;

				// double click
                ArrayList<BridgesItem> st = new ArrayList<BridgesItem>();
                ArrayList<BridgesItem> curr = new ArrayList<BridgesItem>();
                for (int tx = current.x + 1; tx < _colls; tx++)
                {
                    BridgesItem next = _matrix[tx][current.y];
                    if (next.task != 0)
                    {
                        if (next.bridgesLeft != 0)
                        {
                            st.add(next.clone());
                            next.bridgesLeft = 0;
                            curr.add(next.clone());
                        }
                        break;
                    }
                }

                for (int ty = current.y + 1; ty < _rows; ty++)
                {
                    BridgesItem next = _matrix[current.x][ty];
                    if (next.task != 0)
                    {
                        if (next.bridgesTop != 0)
                        {
                            st.add(next.clone());
                            next.bridgesTop = 0;
                            curr.add(next.clone());
                        }
                        break;
                    }
                }

                addHist(st, curr);
                onChange();
            }

			_clickTime = System.currentTimeMillis();
			_lastX = xi;
            _lastY = yi;
			if (_selected == null && current.task != 0) {
                _selected = current;
            }
            else if (current.task != 0 && _selected != current) {
                if (buildBridge(_selected, current)) {
                    _selected = null;
                    onChange();
                }
                else {
                    _selected = current;
                }
            }
            else {
                _selected = null;
            }
		}
	}

	private Boolean buildBridge(BridgesItem item1, BridgesItem item2) {
		if (item1.x != item2.x && item1.y != item2.y)
			return false;

		if (item1.x == item2.x)
		{
            int current = Math.max(item1.y, item2.y);
            int next = Math.min(item1.y, item2.y) + 1;
            ArrayList<BridgesItem> st = new ArrayList<BridgesItem>();
            ArrayList<BridgesItem> curr = new ArrayList<BridgesItem>();
            Boolean success = false;
            if (item1.y < item2.y)
            {
                if (item2.bridgesTop < 2 && item2 == item1.toBottom)
                {
                    st.add(item2.clone());
                    item2.bridgesTop++;
                    curr.add(item2.clone());
                    success = true;
                }
            }
            else
            {
                if (item1.bridgesTop < 2 && item1 == item2.toBottom)
                {
                    st.add(item1.clone());
                    item1.bridgesTop++;
                    curr.add(item1.clone());
                    success = true;
                }
            }

            if (success)
            {
                for (int x = next; x < current; x++)
                    for (int k = item1.x + 1; k < _colls; k++)
                    {
                        BridgesItem tt = _matrix[k][x];
                        if (tt.task != 0)
                        {
                            if (tt.bridgesLeft != 0)
                            {
                                st.add(tt.clone());
                                tt.bridgesLeft = 0;
                                curr.add(tt.clone());
                            }
                            break;
                        }
                    }
            }
            addHist(st, curr);
            return success;
        }
		else
		{
			int current = Math.max(item1.x, item2.x);
            int next = Math.min(item1.x, item2.x) + 1;
            ArrayList<BridgesItem> st = new ArrayList<BridgesItem>();
            ArrayList<BridgesItem> curr = new ArrayList<BridgesItem>();
            Boolean success = false;
            if (item1.x < item2.x)
            {
                if (item2.bridgesLeft < 2 && item2 == item1.toRight)
                {
                    st.add(item2.clone());
                    item2.bridgesLeft++;
                    curr.add(item2.clone());
                    success = true;
                }
            }
            else
            {
                if (item1.bridgesLeft < 2 && item1 == item2.toRight)
                {
                    st.add(item1.clone());
                    item1.bridgesLeft++;
                    curr.add(item1.clone());
                    success = true;
                }
            }

            if (success)
            {

                for (int x = next; x < current; x++)
                    for (int k = item1.y + 1; k < _rows; k++)
                    {
                        BridgesItem tt = _matrix[x][k];
                        if (tt.task != 0)
                        {
                            if (tt.bridgesTop != 0)
                            {
                                st.add(tt.clone());
                                tt.bridgesTop = 0;
                                curr.add(tt.clone());
                            }
                            break;
                        }
                    }
            }
            addHist(st, curr);
            return success;
		}
	}

	 public void onChange()
     {
         changed();
         checkWin();

         if (_isWin)
         {
		 	_parent.hideKeyboard();
             _parent.reloadTexture();
         }
         _parent.redraw();
     }

    @Override
    public void updatePageState(float x, float y, float scale)
	{
		_dx = x + Settings.x * scale;
		_dy = y + Settings.y * scale;
		_scale = Math.min(Settings.height * scale / _h, Settings.width * scale / _w);
		_dw = _w * _scale;
		_dh = _h * _scale;
	}

	private Object _sync = new Object();
	// save/load
	@Override
	public void Load() {
		synchronized (_sync)
		{
			HashMap<String, String> data = CloudSaver.load(_parent.Magazine, this);
			if (data == null || data.size() == 0) return;
			setDone(data.get("isDone") != null && data.get("isDone").equals("1"), false);
			if (isDone()) this.setTransparent();

            String s = data.get("s");
            if (s == null)
                return;

			try {
				if (s.length() > 2) {

					s = s.substring(2, s.length());
					String[] u = s.split(";");
					for (int k = 0; k < u.length; k++) {
						String[] _u = u[k].split(",");
						int x = Integer.parseInt(_u[0]);
						int y = Integer.parseInt(_u[1]);
						_matrix[x][y].bridgesLeft = Integer.parseInt(_u[2]);
						_matrix[x][y].bridgesTop = Integer.parseInt(_u[3]);
					}
				}
			}
			catch (Exception e) {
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
			for (int i = 0; i < this._colls; i++) {
				for (int j = 0; j < _rows; j++) {
					BridgesItem item = _matrix[i][j];
					if (item.task == 0) continue;

					sb.append(item.x + "," + item.y + "," + item.bridgesLeft + "," + item.bridgesTop + ";");
				}
			}
			res.add(new String[] { "s", sb.toString() });
		} else {
			res.add(new String[] { "s", null });
		}
		res.add(new String[] { "isDone", isDone() ? "1" : "0" });
		return res;
	}

	private void checkWin()
	{
		if (isDone()) return;

        ArrayList<BridgesItem> islands = new ArrayList<BridgesItem>();
		for (int i = 0; i < this._colls; i++)
			for (int j = 0; j < _rows; j++) {
				BridgesItem item = _matrix[i][j];
				if (item.task != 0) {
                    int bri = item.bridgesLeft + item.bridgesTop;

                    if (item.toRight != null)
                        bri += item.toRight.bridgesLeft;

                    if (item.toBottom != null)
                        bri += item.toBottom.bridgesTop;

                    if (bri != item.task)
                        return;

                    islands.add(item);
                }
            }

        if (islands.size() == 0) return;

        ArrayList<BridgesItem> build = new ArrayList<BridgesItem>();
        build.add(islands.get(0));
        addBindedBrige(build, islands.get(0));
        for (BridgesItem item : islands)
        {
            if (!build.contains(item))
                return;
        }

		_isWin = true;

		if (!isDone()) {
			setDone(true);
			setTransparent();
			
			DBUtil.postScoreResult(_parent.Magazine, this);
		}
	}

	private void addBindedBrige(ArrayList<BridgesItem> build, BridgesItem item)
	{
		if (item == null) return;

		if (item.toTop != null && item.bridgesTop > 0 && !build.contains(item.toTop))
		{
			build.add(item.toTop);
			addBindedBrige(build, item.toTop);
		}

		if (item.toLeft != null && item.bridgesLeft > 0 && !build.contains(item.toLeft))
		{
			build.add(item.toLeft);
			addBindedBrige(build, item.toLeft);
		}

		if (item.toBottom != null && item.toBottom.bridgesTop > 0 && !build.contains(item.toBottom))
		{
			build.add(item.toBottom);
			addBindedBrige(build, item.toBottom);
		}

		if (item.toRight != null && item.toRight.bridgesLeft > 0 && !build.contains(item.toRight))
		{
			build.add(item.toRight);
			addBindedBrige(build, item.toRight);
		}
	}

	// transparent
	private void setTransparent() {
		_settings.island_color.setA(0.3f);
		_settings.island_border_color.setA(0.3f);
		_settings.bridge_color.setA(0.3f);
        _settings.text_color.setA(0.3f);
	}

	// raw data
	protected int[] _cursor = new int[]{593, 999, 128, -128};
	protected int[] _line = new int[] { 688, 23, 16, -16 };
	private final Context _context;
	private int _helpCursorX;
	private int _helpCursorY;

    @Override
    public boolean applyHint() {
        BridgesItem item = _matrix[_helpCursorX][_helpCursorY];
        int bri1 = item.bridgesLeft;
        int bri2 = item.bridgesTop;

        int bri3 = -1;
        int bri4 = -1;
        int bri5 = -1;
        int bri6 = -1;

        ArrayList<BridgesItem> st = new ArrayList<BridgesItem>();
        ArrayList<BridgesItem> curr = new ArrayList<BridgesItem>();
        if (item.bridgesLeft != item.answerLeft || item.bridgesTop != item.answerTop)
        {
            st.add(item.clone());
            item.bridgesLeft = item.answerLeft;
            item.bridgesTop = item.answerTop;
            curr.add(item.clone());
        }

        for (int i = _helpCursorX + 1; i < _colls; i++)
        {
            BridgesItem _item = _matrix[i][_helpCursorY];
            if (_item.task != 0)
            {
                bri3 = _item.bridgesLeft;
                if ( _item.bridgesLeft != _item.answerLeft)
                {
                    st.add(_item.clone());
                    _item.bridgesLeft = _item.answerLeft;
                    curr.add(_item.clone());
                }
                bri5 = _item.bridgesLeft;
                break;
            }
        }

        for (int j = _helpCursorY + 1; j < _rows; j++)
        {
            BridgesItem _item = _matrix[_helpCursorX][j];
            if (_item.task != 0)
            {
                bri4 = _item.bridgesTop;
                if (_item.bridgesTop != _item.answerTop)
                {
                    st.add(_item.clone());
                    _item.bridgesTop = _item.answerTop;
                    curr.add(_item.clone());
                }
                bri6 = _item.bridgesTop;
                break;
            }
        }


        addHist(st, curr);
		onChange();

        // nothing changed: just highlight the island
        if (bri1 == item.bridgesLeft
                && bri2 == item.bridgesTop
                && bri3 == bri5
                && bri4 == bri6)
        {
            _hintTime = 100000000;
        }
        return true;
    }

    private void selectKey(int key) {
        _selectedKey = key;
        char[] codes = key == -1 ? new char[0] : new char[] { (char)key };
        Game.mKeyboard.setCharsSelected(codes);
    }

	private boolean showKeyboard() {
		if (Game.mKeyboard != null && (!Game.mKeyboard.isVisible() ||
			Game.mKeyboard.mCurrentType != KeyboardView.KeyboardType.briges)) {
			_parent.showKeyboard(KeyboardView.KeyboardType.briges, this);
            UpdateHistoryButton();
			selectKey(-1);
			return true;
		}
		return false;
	}

    // button 3 steps back in history, button 4 steps forward
    private void UpdateHistoryButton() {
        Game.mKeyboard.setEnabledButton('\u0003', _historySeek > 0);
        Game.mKeyboard.setEnabledButton('\u0004', _historySeek >= 0 && _historySeek < _history.size());
    }

    @Override
    public boolean keyPress(KeyEvent event, ArrayList<String> pressed, int vkey, int key) {
        if (isDone()) return false;

        BridgesItem last;
        if (key == -1) return true;
        switch (key) {
            case 3: {
                if (_historySeek <= 0) return true;

                _historySeek--;
                HistoryItem<ArrayList<BridgesItem>> hist = _history.get(_historySeek);
                last = null;
                if (hist != null && hist.last != null)
                {
                    for (BridgesItem item : hist.last)
                    {
                        _matrix[item.x][item.y].bridgesLeft = item.bridgesLeft;
                        _matrix[item.x][item.y].bridgesTop = item.bridgesTop;
                        last = item;
                    }
                }

                if (last != null)
                {
                    finger.set(last.x * _tileSize, last.y * _tileSize);
                }
                ensureCursorVisible();
                onChange();

                if (_historySeek <= 0)
                    Game.mKeyboard.setEnabledButton('\u0003', false);
                Game.mKeyboard.setEnabledButton('\u0004', true);
                return true;
            }
            case 4: {
                if (_historySeek >= 0 && _historySeek < _history.size())
                {
                    HistoryItem<ArrayList<BridgesItem>> hist = _history.get(_historySeek);
                    last = null;
                    if (hist != null && hist.last != null)
                    {
                        for (BridgesItem item : hist.current)
                        {
                            _matrix[item.x][item.y].bridgesLeft = item.bridgesLeft;
                            _matrix[item.x][item.y].bridgesTop = item.bridgesTop;
                            last = item;
                        }
                    }

                    if (last != null)
                    {
                        finger.set(last.x * _tileSize, last.y * _tileSize);
                    }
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
        }
        return true;
    }

    @Override
    public void resetPuzzle() {
        for (int j = 0; j < _rows; j++) {
            for (int i = 0; i < _colls; i++) {
                BridgesItem item = _matrix[i][j];
                if (item.task != 0) {
                    item.bridgesLeft = 0;
                    item.bridgesTop = 0;
                }
            }
        }
        _history.clear();
        _historySeek = -1;
        UpdateHistoryButton();
        changed();
        _parent.redraw();
    }

    private void addHist(ArrayList<BridgesItem> st, ArrayList<BridgesItem> curr)
    {
        if (st.size() == 0 || st.size() != curr.size()) return;

        if (_historySeek != -1)
        {
            while (_historySeek < _history.size())
                _history.pop();
        }

        _history.push(new HistoryItem<ArrayList<BridgesItem>>(st, curr));
        _historySeek = _history.size();
        Game.mKeyboard.setEnabledButton('\u0003', true);
        Game.mKeyboard.setEnabledButton('\u0004', false);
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
        selectKey(_selectedKey == 7 ? -1 : 7);
    	return null;
    }

    @Override
    public void lostFocus() {
        if (_selectedKey == 7)
            selectKey(-1);
    }

    @Override
    public void keyboardSizeChanged(int height) {
        ensureCursorVisible();
    }

    public void ensureCursorVisible() {
        float size = _tileSize * _scale;
        float x = finger.x * _scale + _dx, y = finger.y * _scale + _dy;
        float dx = _dx;
        float dy = _dy;
        float bottom = _parent.ScreenHeight - (Game.mKeyboard != null && Game.mKeyboard.isVisible() ? Game.mKeyboard.getVisibleHeight() : 0);
        if (x < 0) {
            dx = _dx - x;
        } else if (x + size > _parent.ScreenWidth) {
            dx = _dx - (x + size - _parent.ScreenWidth);
        }

        if (y < 0) {
            dy = _dy - y;
        } else if (y + size > bottom) {
            dy = _dy - (y + size - bottom);
        }

        if (dx - _dx + _parent.getPageX() + _parent.getPageWidth() - _parent.ScreenWidth < 0)
            dx = _dx;

        dx -= _dx - _parent.Dx;
        dy -= _dy - _parent.Dy;
		_parent.moveTo(dx, dy);
    }
}
