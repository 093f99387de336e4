package com.obnevo.puzzlemagazine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.angle.AngleFont;
import com.angle.AngleSurfaceView;
import com.angle.AngleVector;
import com.obnevo.puzzlemagazine.googleplay.CloudSaver;
import com.obnevo.puzzlemagazine.model.ElementColor;
import com.obnevo.puzzlemagazine.model.NonogramElement;
import com.obnevo.puzzlemagazine.model.PageObjectElement;
import com.obnevo.puzzlemagazine.model.PageObjectSubType;
import com.obnevo.puzzlemagazine.util.Quartet;
import com.obnevo.puzzlemagazine.util.Triplet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

import javax.microedition.khronos.opengles.GL10;

public class Nonogram extends PageObject {
	private final int X_MARK = 0xff;
	
	private final int FILL_MARK = 2;
	private final int EMPTY_MARK = 0;
	
	private final float _tileSize = 20.0f;
	private final int[] _crossMark = new int[] { 338,622,113,-113 };
	private final int[] _strikeMark = new int[] { 465,510,113,-113 };

	// key codes: 7 help, 9 fill, 10 cross, 11 erase, 12 keyboard toggle, 5001.. colors
	private int _selectedKey = 9;
	private int _lastSelectedKey = 9;
	protected int[] _cursor = new int[] { 688,23,16,-16 };
	private AngleVector mClickPosition = new AngleVector();
	private AngleVector _currPos = new AngleVector();
		
	private Point _firstPos = new Point();	
	private long _downTime = -1;
	
	private boolean _drag = false;
	private int _dragMark;
	
	private enum DragDirection {None, Horizontal, Vertical}
	private DragDirection _dragDirection = DragDirection.None;

	private Object _sync = new Object();
	
	private Point _lastCursor = new Point(-1,-1);
	
	private long _helpAnimStart = -1;
	private Point _helpPoint = new Point();
	private int _lstMrk = X_MARK;
	
	PointF finger = new PointF();
	
	// history
	private Stack<HistoryItem<ArrayList<NonogramItem>>> _history = new Stack<HistoryItem<ArrayList<NonogramItem>>>();
	private int _historySeek = -1;	
	private ArrayList<NonogramItem> _currentLine = new ArrayList<NonogramItem>();

	protected float _dw ;
	protected float _dh ;	
	protected float _dx ;
	protected float _dy ;	
		
	private float _mscale;	
	protected float _scale;
	
	private final NonogramElement _settings;
	private final AngleSurfaceView _view;
	private final Context _context;
	
	private final boolean _autoHelp;
	private boolean isFixedTask = true;
	protected int[] mTextureIV = new int[4];
	private final NonogramItem _matrix[][];
	private final int _xQuest;
	private final int _yQuest;
	
	private ArrayList<ElementColor> _colors;
	
	private final int Colls;
	private final int Rows;
	private final float _w;
	private final float _h;
	
	private final int[][] _bufferMatrix ;
	private boolean _isWin;
	private int _lastFill = 1;
	private boolean _capture;
	
	private final SelectionCounter _selectionCounter;
	
	private boolean useKeyboard()
	{
		return com.obnevo.puzzlemagazine.Settings.JAPAN_KEYBOARD;
	}
	private boolean setUseKeyboard(boolean value)
	{
		com.obnevo.puzzlemagazine.Settings.setJapanKeyboard(_parent.Context, value);
		return com.obnevo.puzzlemagazine.Settings.JAPAN_KEYBOARD;
	}
	@Override
	public RectF realBounds(float parentDx, float parentDy,
			float ParentScreenWidth, float ParentScreenHeight, float bScale,
			float scale, float dy) 
	{
		float scl = Math.min(ParentScreenHeight / _h, ParentScreenWidth / _w);
		return new RectF(parentDx, parentDy, parentDx + _w * scl / bScale,
				parentDy + _h * scl / bScale);
	}
	
	public Nonogram(AngleSurfaceView view, Context context, PageScreen parent, PageObjectElement el)
	{
		super(parent, el, false);
		
		_settings = (NonogramElement)el;
		_view = view;
		_context = context;
		_autoHelp = com.obnevo.puzzlemagazine.Settings.JAPAN_AUTO_HELP;
		isFixedTask  = com.obnevo.puzzlemagazine.Settings.JAPAN_DOCK_TASK;
		
		if (_settings.sub_type == PageObjectSubType.colored)
		{
			Quartet<NonogramItem[][], Integer, Integer, ArrayList<ElementColor>> mtrx = FormatReader
					.readColoredNonogram(_parent.Magazine.id, el.src);

			_matrix = mtrx.A;
			_xQuest = mtrx.B;
			_yQuest = mtrx.C;
			_colors = mtrx.D;
			_selectedKey = 5001;// first color
			
		} else {
			Triplet<NonogramItem[][], Integer, Integer> mtrx = FormatReader.readNonogram(_parent.Magazine.id, el.src);

			_matrix = mtrx.A;
			_xQuest = mtrx.B;
			_yQuest = mtrx.C;
		}
		
		Colls = _matrix.length;
		Rows = _matrix[0].length;
		_w = Colls * _tileSize;
		_h = Rows * _tileSize;
		_bufferMatrix = new int[Colls][Rows];

		for (int y = _yQuest; y < Rows; y++)
			for (int x = _xQuest; x < Colls; x++) {
				_matrix[x][y].type = NonogramItemType.Input;
			}
		
		_selectionCounter = new SelectionCounter(_settings.select_num_color, _settings.select_num_text_color);

		Load();
		checkWin();
		crossoutTasks();
	}	

	@Override
	public void renderTex(Paint paint, Canvas canvas, float dx, float dy,
			float ScreenWidth, float ScreenHeight, float bScale, float scale,
			float skewY) {
		
		float scl = Math.min(ScreenHeight / _h, ScreenWidth / _w);
		float tileSize = _tileSize * scl;
		
		renderCells(paint, canvas, dx, dy, tileSize, scl);
		renderText(paint, canvas, dx, dy, tileSize, scl);
	}	
	
	private void renderCells(Paint paint, Canvas canvas, float dx,
			float dy, float tileSize, float scl) {
		Paint cPaint = new Paint();
		cPaint.setStyle(Paint.Style.FILL);
		cPaint.setColor(_settings.header_cell_color.getColor());
		
		Paint iPaint = new Paint();
		iPaint.setStyle(Paint.Style.FILL);
		iPaint.setColor(_settings.cell_color.getColor());
		
		Paint fillPaint = new Paint();
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setColor(_settings.mark_color.getColor());
		
		for (int y = 0; y < Rows; y++) {
			float ty = y * tileSize + dy;
			for (int x = 0; x < Colls; x++) {
				NonogramItem s = _matrix[x][y];
				float tx = x * tileSize + dx;

				if (_settings.sub_type == PageObjectSubType.colored) {
					if (s.type == NonogramItemType.Task) {
						cPaint.setColor(_colors.get(s.colorId).getColor());
						if (isDone())
							cPaint.setAlpha(5);

						canvas.drawRect(new RectF(tx, ty, tx + tileSize, ty
								+ tileSize), cPaint);
					} else if (s.type == NonogramItemType.Input) {
						canvas.drawRect(new RectF(tx, ty, tx + tileSize, ty
								+ tileSize), iPaint);
					}
				} else {
					if (s.type == NonogramItemType.Task) {
						canvas.drawRect(new RectF(tx, ty, tx + tileSize, ty
								+ tileSize), cPaint);
					} else if (s.type == NonogramItemType.Input) {
						canvas.drawRect(new RectF(tx, ty, tx + tileSize, ty
								+ tileSize), iPaint);
					}
				}
			}
		}
		
		Paint clBPaint = new Paint();
		clBPaint.setColor(_settings.cell_border_color.getColor());
		{
			float bp = (float) Math.floor(_settings.cell_border_width * scl);
			if (bp < 1)
				bp = 1;

			clBPaint.setStrokeWidth(bp);
		}
		clBPaint.setStyle(Paint.Style.STROKE);
		
		for (int y = 0; y < Rows; y++) {
			float ty = y * tileSize + dy;
			for (int x = 0; x < Colls; x++) {
				NonogramItem s = _matrix[x][y];
				float tx = x * tileSize + dx;

				if (s.type == NonogramItemType.Input) {
					canvas.drawRect(new RectF(tx, ty, tx + tileSize, ty
							+ tileSize), clBPaint);
				}
			}
		}
		
		Paint clHBPaint = new Paint();
		clHBPaint.setColor(_settings.header_border_color.getColor());
		{
			float bp = (float) Math.floor(_settings.header_border_width * scl);
			if (bp < 1)
				bp = 1;

			clHBPaint.setStrokeWidth(bp);
		}
		clHBPaint.setStyle(Paint.Style.STROKE);
		
		for (int y = 0; y < Rows; y++) {
			float ty = y * tileSize + dy;
			for (int x = 0; x < Colls; x++) {
				NonogramItem s = _matrix[x][y];
				float tx = x * tileSize + dx;

				if (s.type == NonogramItemType.Task) {
					canvas.drawRect(new RectF(tx, ty, tx + tileSize, ty
							+ tileSize), clHBPaint);
				}
			}
		}
				
		Paint hPaint = new Paint();
		hPaint.setColor(_settings.delimiter_border_color.getColor());
		{
			float bp = (float) Math.floor(_settings.delimiter_border_width * scl);
			if (bp < 2)
				bp = 2;

			hPaint.setStrokeWidth(bp);
		}
		hPaint.setStyle(Paint.Style.STROKE);

		for (int y = _yQuest; y < Rows; y+=5) {
			float ty = y * tileSize + dy;
			canvas.drawLine(dx, ty, dx + _w * scl, ty, hPaint);
		}

		for (int x = _xQuest; x < Colls; x+=5) {
			float tx = x * tileSize + dx;
			canvas.drawLine(tx, dy, tx, dy + _h * scl, hPaint);
		}
			
		Paint lPaint = new Paint();
		lPaint.setColor(_settings.inner_border_color.getColor());
		{
			float bp = (float) Math.floor(_settings.inner_border_width * scl);

			lPaint.setStrokeWidth(bp < 1 ? 1.0f : bp);
		}
		lPaint.setStyle(Paint.Style.STROKE);
		
		canvas.drawLine(dx, _yQuest * tileSize + dy, dx + _w * scl, _yQuest * tileSize + dy, lPaint);
		canvas.drawLine(_xQuest * tileSize + dx, dy, _xQuest * tileSize + dx, dy + _h * scl, lPaint);

		Paint ltPaint = new Paint();
		ltPaint.setColor(_settings.outer_border_color.getColor());
		{
			float bp = (float) Math.floor(_settings.outer_border_width * scl);

			ltPaint.setStrokeWidth(bp < 1 ? 1.0f : bp);
		}
		ltPaint.setStyle(Paint.Style.STROKE);
		
		canvas.drawLine(dx, dy, dx + _w * scl, dy, ltPaint);
		canvas.drawLine(dx, dy + _h * scl, dx + _w * scl, dy + _h * scl, ltPaint);
		canvas.drawLine(dx, dy, dx, dy + _h * scl, ltPaint);
		canvas.drawLine(dx + _w * scl, dy, dx + _w * scl, dy + _h * scl, ltPaint);		
		
		if (isDone())
			for (int y = 0; y < Rows; y++) {
				float ty = y * tileSize + dy;
				for (int x = 0; x < Colls; x++) {
					NonogramItem s = _matrix[x][y];
					float tx = x * tileSize + dx;

					if (_settings.sub_type == PageObjectSubType.colored) {
						if (s.type == NonogramItemType.Input && s.answer > 0) {
							fillPaint.setColor(_colors.get(s.answer).getColor());
							canvas.drawRect(new RectF(tx, ty, tx + tileSize, ty
									+ tileSize), fillPaint);
						}
					} else {
						if (s.type == NonogramItemType.Input && s.answer == FILL_MARK) {
							canvas.drawRect(new RectF(tx, ty, tx + tileSize, ty
									+ tileSize), fillPaint);
						}
					}
				}
			}
	}
	
	private void renderText(Paint tp, Canvas canvas, float dx,
			float dy, float tileSize, float scl) {
		tp.setLinearText(true);
		tp.setStyle(Paint.Style.FILL);
		tp.setAntiAlias(true);
		tp.setTextAlign(Paint.Align.LEFT);

		tp.setTypeface(Typeface.DEFAULT_BOLD);
		tp.setFakeBoldText(false);
		
		Paint fillPaint = new Paint();
		fillPaint.setColor(_settings.mark_color.getColor());
		{
			float bp = (float) Math.floor(2 * scl);
			if (bp < 1)
				bp = 1;

			fillPaint.setStrokeWidth(bp);
		}
		fillPaint.setStyle(Paint.Style.STROKE);
		
		for (int y = 0; y < Rows; y++) {
			float ty = y * tileSize + dy;
			for (int x = 0; x < Colls; x++) {
				NonogramItem s = _matrix[x][y];
				float tx = x * tileSize + dx;

				if (s.type == NonogramItemType.Task) {
					if (s.value == 0)
						continue;

					if (_settings.sub_type == PageObjectSubType.colored) {
						tp.setColor(_colors.get(s.colorId).getContrast()
								.getColor());
						if (isDone())
							tp.setAlpha(5);
					} else {
						tp.setColor(_settings.text_color.getColor());
					}

					tp.setTextSize((int) (tileSize / 1.3f));

					float fh = tp.getTextSize();
					float fw = tileSize / 2.0f;
					float x1 = fw - tp.measureText(s.value + "") / 2.0f;
					float y2 = fw - fh / 1.5f - fh;
					canvas.drawText(s.value + "", tx + x1, ty - y2, tp);
				}
			}
		}
	}

	@Override
	public void draw(GL10 gl) {
		if (isDone())
			return;

		synchronized (_sync) {
			G.bindTexture(Game.mGameTexture, gl, GL10.GL_LINEAR);
				
			gl.glColor4f(_settings.mark_color.fr, _settings.mark_color.fg,
					_settings.mark_color.fb, _settings.mark_color.fa);

			float tileSize = _scale * _tileSize;

			for (int y = 0; y < Rows; y++) {
				for (int x = 0; x < Colls; x++) {
					boolean needSkip = false;
					for (NonogramItem n : _currentLine)
						if (n.x == x && n.y == y) {
							needSkip = true;
							break;
						}

					if (needSkip)
						continue;

					NonogramItem s = _matrix[x][y];

					if (s.type == NonogramItemType.Input) {
						drawInput(gl, tileSize, s);
					}

					if (s.type == NonogramItemType.Task && s.mark == FILL_MARK) {
						float tx = _dx + x * tileSize;
						float ty = _dy + y * tileSize;

						if (_settings.sub_type == PageObjectSubType.colored) {
							ElementColor ccolor = _colors.get(s.colorId)
									.getContrast();
							gl.glColor4f(ccolor.fr, ccolor.fg, ccolor.fb,
									ccolor.fa);
							G.draw(gl, _strikeMark, tx, ty, tileSize,
									tileSize);
							gl.glColor4f(_settings.mark_color.fr,
									_settings.mark_color.fg,
									_settings.mark_color.fb,
									_settings.mark_color.fa);
						} else {
							G.draw(gl, _strikeMark, tx, ty, tileSize,
									tileSize);
						}
					}
				}
			}

			for (NonogramItem n : _currentLine) {
				drawInput(gl, tileSize, n);
			}
			
			drawDelimNum(gl, tileSize);
			
			if (isFixedTask)
			{
				drawFixedTask(gl, tileSize);
			}
			
			drawSelectCount(gl);
		}
		
		super.draw(gl);
	}
	
	private void drawDelimNum(GL10 gl, float tileSize) {	
		if (!focused)
			return;
		
		AngleFont fnt = Game.mainDigitFont;
		
		G.bindTexture(fnt.mTexture, gl, GL10.GL_LINEAR);
		gl.glColor4f(_settings.text_color.fr, _settings.text_color.fg,
				_settings.text_color.fb, _settings.text_color.fa);
		
		double digitScale = Math.min(_settings.height / _h, _settings.width / _w) * _parent.BScale * 0.8f * _tileSize;
		double digitW0 = digitScale * 0.4d;
		float digitW = Math.round(digitW0);	
		float digitH = digitW * 1.5f;
		float y = Math.round(_dy + _dh - digitH * 0.9d - _settings.outer_border_width * _scale);
		
		if (_dy + _dh > _parent.ScreenHeight - (Game.mKeyboard != null && Game.mKeyboard.isVisible() ? Game.mKeyboard.getVisibleHeight() : 0))
		{
			y = Math.round(_parent.ScreenHeight - (Game.mKeyboard != null && Game.mKeyboard.isVisible() ? Game.mKeyboard.getVisibleHeight() : 0) - digitH * 0.9d - _settings.outer_border_width * _scale);
		}
		
		float y0 = _yQuest * tileSize + _settings.inner_border_width * _scale + _dy;
		
		if (y < y0)
		{
			y = Math.round(y0);
		}
		
		for (int x = _xQuest + 1; x < Colls + 1; x++)
		{	
			int x1 = x - _xQuest;
			
			if ((x1) % 5 == 0)
			{
				float nx = 0;
				
				String num = x1 + "";
				if (num.length() == 1) {
					char ch = num.charAt(0);
					if (ch == '\0')
						continue;
					
					nx = Math.round(x * tileSize - digitW * 0.9d - _settings.delimiter_border_width * _scale + _dx);
					
					if (ch == '1')
						digitW = Math.round(0.3 * digitScale);
					
					fnt.charTextureInt(ch, mTextureIV);
					G.draw(gl, mTextureIV, nx, y, digitW, digitH);
				} else if (num.length() == 2) {
					char c1 = num.charAt(0);
					char c2 = num.charAt(1);
					
					if (c1 != '\0') {
					
						nx = Math.round(x * tileSize - digitW * 0.9d - _settings.delimiter_border_width * _scale + _dx - digitW);
						
						if (c1 == '1')
							digitW = Math.round(digitScale * 0.3);
						
						fnt.charTextureInt(c1, mTextureIV);
						G.draw(gl, mTextureIV, nx, y, digitW, digitH);
					}					
					
					if (c2 != '\0') {
						digitW = Math.round(digitW0);
						
						nx = Math.round(x * tileSize - digitW * 0.9d - _settings.delimiter_border_width * _scale + _dx);
						
						if (c2 == '1')
							digitW = Math.round(0.3 * digitScale);
						
						fnt.charTextureInt(c2, mTextureIV);
						G.draw(gl, mTextureIV, nx, y, digitW, digitH);
					}
				}
				
				
			}
		}
		
		float x = Math.round(_dx + _dw - digitW * 0.9d - _settings.outer_border_width * _scale);
		
		if (_dx + _dw > _parent.ScreenWidth)
		{
			x = Math.round(_parent.ScreenWidth - digitW * 0.9d - _settings.outer_border_width * _scale);
		}
		
		float x0 = _xQuest * tileSize + _settings.inner_border_width * _scale + _dx;
		
		if (x < x0)
		{
			x = Math.round(x0);
		}
		
		for (int y1 = _yQuest + 1; y1 < Rows + 1; y1++)
		{	
			int y2 = y1 - _yQuest;
			
			if ((y2) % 5 == 0)
			{
				float ny = 0;
				
				String num = y2 + "";
				if (num.length() == 1) {
					char ch = num.charAt(0);
					if (ch == '\0')
						continue;
					
					ny = Math.round(y1 * tileSize - digitH * 0.9d - _settings.delimiter_border_width * _scale + _dy);
					
					if (ch == '1')
						digitW = Math.round(digitScale * 0.3);
					
					fnt.charTextureInt(ch, mTextureIV);
					G.draw(gl, mTextureIV, x, ny, digitW, digitH);
				} else if (num.length() == 2) {
					char c1 = num.charAt(0);
					char c2 = num.charAt(1);
					
					if (c1 != '\0') {						
						ny = Math.round(y1 * tileSize - digitH * 0.9d - _settings.delimiter_border_width * _scale + _dy);
						float nx = x - digitW;
						
						if (c1 == '1')
							digitW = Math.round(digitScale * 0.3);
						
						fnt.charTextureInt(c1, mTextureIV);
						G.draw(gl, mTextureIV, nx, ny, digitW, digitH);
					}
					
					if (c2 != '\0') {
						digitW = Math.round(digitW0);
						
						ny = Math.round(y1 * tileSize - digitH * 0.9d - _settings.delimiter_border_width * _scale + _dy);
						
						if (c2 == '1')
							digitW = Math.round(digitScale * 0.3);
						
						fnt.charTextureInt(c2, mTextureIV);
						G.draw(gl, mTextureIV, x, ny, digitW, digitH);
					}
				}				
			}
		}
	}
	
	private void drawSelectCount(GL10 gl) {		
		if (_currentLine.size() < 2)
			return;		
		
		_selectionCounter.draw(gl, _currPos, _currentLine.size());
	}

	private void drawFixedTask(GL10 gl, float tileSize) {
		if (!focused)
			return;
		
		boolean scrolledUp = _dy < 0;
		boolean scrolledLeft = _dx < 0;
		float sc = Math.min(_settings.height / _h, _settings.width / _w) * _parent.BScale;

		
		if (scrolledLeft) {
			float x = _xQuest * tileSize;
			float y = _yQuest * tileSize + _dy;
			
			float width0 = _xQuest * _tileSize * sc;
			float height = (Rows - _yQuest) * tileSize;
			
			if (width0 + 0 < _dx + x)
				width0 = _dx + x;

			float x1 = 0;
			if (width0 + x1 > _dx + _dw)
				x1 = _dx + _dw - width0;
				
			G.bindTexture(Game.mGameTexture, gl, GL10.GL_LINEAR);	
			
			gl.glColor4f(_settings.header_cell_color.fr, _settings.header_cell_color.fg,
					_settings.header_cell_color.fb, _settings.header_cell_color.fa);			
			
			G.draw(gl, _cursor, x1, y, width0, height);
			
			if (_settings.sub_type == PageObjectSubType.colored)
			{
				for (float row = _yQuest; row < Rows; row++)
				{									
					for (float column = 0; column < _xQuest; column++)
					{
						NonogramItem s = _matrix[(int)column][(int)row];
							if (s.type == NonogramItemType.Task) {
									if (s.value == 0)
										continue;
									
									float dx1 = column * _tileSize * sc;
									float dy1 = _dy + row * tileSize;
									
									float wd0 = _tileSize * sc;
									
									if (_xQuest * _tileSize * sc < _dx + x)
									{
										wd0 = (_dx + x) / _xQuest;
										dx1 = column * wd0;									
									}
									
									if (_xQuest * _tileSize * sc > _dx + _dw)
									{
										dx1 += _dx + _dw - _xQuest * _tileSize * sc;
									}
									
									ElementColor color = _colors.get(s.colorId);
									gl.glColor4f(color.fr, color.fg,
											color.fb, color.fa);
									
									G.draw(gl, _cursor, dx1, dy1, wd0, tileSize);
									
									gl.glColor4f(_settings.header_cell_color.fr, _settings.header_cell_color.fg,
											_settings.header_cell_color.fb, _settings.header_cell_color.fa);
							}
					}
				}
			}
			
			for (float row = _yQuest ; row < Rows + 1; row++)
			{
				float width1 = 0;	
				
				if ((row - _yQuest) % 5 == 0)
				{
					width1 = Math.round(_settings.delimiter_border_width * _scale);
					gl.glColor4f(_settings.delimiter_border_color.fr, _settings.delimiter_border_color.fg,
							_settings.delimiter_border_color.fb, _settings.delimiter_border_color.fa);
				}	
				else
				{
					width1 = Math.round(_settings.cell_border_width * _scale);
					gl.glColor4f(_settings.cell_border_color.fr, _settings.cell_border_color.fg,
							_settings.cell_border_color.fb, _settings.cell_border_color.fa);
				}
					
				if (row == Rows)
				{
					width1 = Math.round(_settings.outer_border_width * _scale);
					gl.glColor4f(_settings.outer_border_color.fr, _settings.outer_border_color.fg,
							_settings.outer_border_color.fb, _settings.outer_border_color.fa);
				}
					
				width0 = _xQuest * _tileSize * sc;
				if (width0 + 0 < _dx + x)
					width0 = _dx + x;
				
				x1 = 0;
				if (width0 + x1 > _dx + _dw)
					x1 = _dx + _dw - width0;	
					
				float y1 = row * tileSize + _dy - width1 / 2;
				G.draw(gl, _cursor, x1, y1, width0, width1);						
			}
			
			for (float column = 1; column < _xQuest + 1; column++)
			{					
				float width1 = 0;
				
				if (column == _xQuest)
				{
					width1 = Math.round(_settings.delimiter_border_width * sc);
					gl.glColor4f(_settings.delimiter_border_color.fr, _settings.delimiter_border_color.fg,
							_settings.delimiter_border_color.fb, _settings.delimiter_border_color.fa);
				}	
				else
				{
					width1 = Math.round(_settings.cell_border_width * sc);
					gl.glColor4f(_settings.cell_border_color.fr, _settings.cell_border_color.fg,
							_settings.cell_border_color.fb, _settings.cell_border_color.fa);
				}
				
				float width2 = (Rows - _yQuest) * tileSize;
				float dx1 = column * _tileSize * sc;
				
				if (_xQuest * _tileSize * sc < _dx + x)
					dx1 = (_dx + x) / _xQuest * column;
									
				if (_xQuest * _tileSize * sc > _dx + _dw)
					dx1 += _dx + _dw - _xQuest * _tileSize * sc;
									
				float y1 = _yQuest * tileSize + _dy - width1 / 2;				
				G.draw(gl, _cursor, dx1, y1, width1, width2);					
			}
			
			G.bindTexture(Game.mainDigitFont.mTexture, gl, GL10.GL_LINEAR);
			gl.glColor4f(_settings.text_color.fr, _settings.text_color.fg,
					_settings.text_color.fb, _settings.text_color.fa);
			
			for (float row = _yQuest; row < Rows; row++)
			{									
					for (float column = 0; column < _xQuest; column++)
					{
						NonogramItem s = _matrix[(int)column][(int)row];
							if (s.type == NonogramItemType.Task) {
							
									if (s.value == 0)
										continue;
									
									float cy = row * tileSize + tileSize / 2;
									
									String num = s.value + "";
									if (num.length() == 1) {
										char ch = num.charAt(0);
										if (ch == '\0') {
											continue;
										}
										
										float digitW = Math.round(sc * _tileSize * 0.4d);
										float digitH = digitW * 1.5f;
										float dx = Math.round(column * _tileSize * sc + _tileSize * sc / 2 - digitW / 2);
										float dy = Math.round(cy - digitH / 2 + _dy);
										
										if (ch == '1')
											digitW = Math.round(sc * _tileSize * 0.3);
										
										if (_xQuest * _tileSize * sc < _dx + x)
										{
											float wd0 = (_dx + x) / _xQuest;
											digitW = Math.round(wd0 * 0.4d);							
											dx = Math.round(column * wd0 + wd0 / 2 - digitW / 2);
											digitH = digitW * 1.5f;
											dy = Math.round(cy - digitH / 2 + _dy);
											
											if (ch == '1')
												digitW = Math.round(wd0 * 0.3);
										}
										
										if (_xQuest * _tileSize * sc > _dx + _dw)
										{										
											dx += _dx + _dw - _xQuest * _tileSize * sc;										
										}
										
										drawChar(gl, s, ch, digitW, digitH, dx, dy);
									} else if (num.length() == 2) {
										char c1 = num.charAt(0);
										char c2 = num.charAt(1);
										
										if (c1 != '\0') {						
											float digitW = Math.round(sc * _tileSize * 0.4d);
											float digitH = digitW * 1.5f;
											float dx = Math.round(column * _tileSize * sc + _tileSize * sc / 2 - digitW / 2 - digitW * 0.5f);
											float dy = Math.round(cy - digitH / 2 + _dy);
											
											if (c1 == '1')
												digitW = Math.round(sc * _tileSize * 0.3);
											
											if (_xQuest * _tileSize * sc < _dx + x)
											{
												float wd0 = (_dx + x) / _xQuest;
												digitW = Math.round(wd0 * 0.4d);							
												dx = Math.round(column * wd0 + wd0 / 2 - digitW / 2 - digitW * 0.5f);
												digitH = digitW * 1.5f;
												dy = Math.round(cy - digitH / 2 + _dy);
												
												if (c1 == '1')
													digitW = Math.round(wd0 * 0.3);
											}
											
											if (_xQuest * _tileSize * sc > _dx + _dw)
											{										
												dx += _dx + _dw - _xQuest * _tileSize * sc;								
											}
											
											drawChar(gl, s, c1, digitW, digitH, dx, dy);
										}					
										
										if (c2 != '\0') {
											float digitW = Math.round(sc * _tileSize * 0.4d);
											float digitH = digitW * 1.5f;
											float dx = Math.round(column * _tileSize * sc + _tileSize * sc / 2 - digitW / 2) + digitW * 0.5f;
											float dy = Math.round(cy - digitH / 2 + _dy);
											
											if (c2 == '1')
												digitW = Math.round(sc * _tileSize * 0.3);
											
											if (_xQuest * _tileSize * sc < _dx + x)
											{
												float wd0 = (_dx + x) / _xQuest;
												digitW = Math.round(wd0 * 0.4d);							
												dx = digitW * 0.5f + Math.round(column * wd0 + wd0 / 2 - digitW / 2);
												digitH = digitW * 1.5f;
												dy = Math.round(cy - digitH / 2 + _dy);
												
												if (c2 == '1')
													digitW = Math.round(wd0 * 0.3);
											}
											
											if (_xQuest * _tileSize * sc > _dx + _dw)
											{										
												dx += _dx + _dw - _xQuest * _tileSize * sc;									
											}
											
											drawChar(gl, s, c2, digitW, digitH, dx, dy);
										}
									}									
							}
					}
				}

			G.bindTexture(Game.mGameTexture, gl, GL10.GL_LINEAR);
			gl.glColor4f(_settings.mark_color.fr, _settings.mark_color.fg,
					_settings.mark_color.fb, _settings.mark_color.fa);
			
			for (float row = _yQuest; row < Rows; row++)
			{									
					for (float column = 0; column < _xQuest; column++)
					{
						NonogramItem s = _matrix[(int)column][(int)row];
							if (s.type == NonogramItemType.Task && s.mark == FILL_MARK) {
									float dx = Math.round(column * _tileSize * sc);
									float cy = row * tileSize + tileSize / 2;
									float dy = Math.round(cy - _tileSize * sc / 2 + _dy);
									float wd0 = _tileSize * sc;
									
									if (_xQuest * _tileSize * sc < _dx + x)
									{
										wd0 = (_dx + x) / _xQuest;
										dx = Math.round(column * wd0);
										dy = Math.round(cy - wd0 / 2 + _dy);
									}
									
									if (_xQuest * _tileSize * sc > _dx + _dw)
									{										
										dx += _dx + _dw - _xQuest * _tileSize * sc;										
									}
									
									drawStrike(gl, s, dx, dy, wd0, wd0);
							}
					}
				}
		}
		
		if (scrolledUp) {
			float x = _yQuest * tileSize;
			float y = _xQuest * tileSize + _dx;
			
			float height0 = _yQuest * _tileSize * sc;
			float width = (Colls - _xQuest) * tileSize;
			
			if (height0 + 0 < _dy + x)
				height0 = _dy + x;

			float x1 = 0;
			if (height0 + x1 > _dy + _dh)
				x1 = _dy + _dh - height0;
				
			G.bindTexture(Game.mGameTexture, gl, GL10.GL_LINEAR);	
			
			gl.glColor4f(_settings.header_cell_color.fr, _settings.header_cell_color.fg,
					_settings.header_cell_color.fb, _settings.header_cell_color.fa);			
			
			G.draw(gl, _cursor, y, x1, width, height0);
			
			if (_settings.sub_type == PageObjectSubType.colored)
			{				
				for (float column = _xQuest; column < Colls; column++)
				{									
					for (float row = 0; row < _yQuest; row++)
					{
						NonogramItem s = _matrix[(int)column][(int)row];
							if (s.type == NonogramItemType.Task) {
								
									if (s.value == 0)
										continue;
									
									float dy1 = row * _tileSize * sc;
									float dx1 = column * tileSize + _dx;
									
									float hde0 = _tileSize * sc;
									
									if (_yQuest * _tileSize * sc < _dy + x)
									{
										hde0 = (_dy + x) / _yQuest;
										dy1 = row * hde0;									
									}
									
									if (_yQuest * _tileSize * sc > _dy + _dh)
									{
										dy1 += _dy + _dh - _yQuest * _tileSize * sc;
									}
									
									ElementColor color = _colors.get(s.colorId);
									gl.glColor4f(color.fr, color.fg,
											color.fb, color.fa);
									
									G.draw(gl, _cursor, dx1, dy1, tileSize, hde0);
									
									gl.glColor4f(_settings.header_cell_color.fr, _settings.header_cell_color.fg,
											_settings.header_cell_color.fb, _settings.header_cell_color.fa);
							}
					}
				}
			}
			
			for (float column = _xQuest ; column < Colls + 1; column++)
			{
				float width1 = 0;
				
				if ((column - _xQuest) % 5 == 0)
				{
					width1 = Math.round(_settings.delimiter_border_width * _scale);
					gl.glColor4f(_settings.delimiter_border_color.fr, _settings.delimiter_border_color.fg,
							_settings.delimiter_border_color.fb, _settings.delimiter_border_color.fa);
				}					
				else
				{
					width1 = Math.round(_settings.cell_border_width * _scale);
					gl.glColor4f(_settings.cell_border_color.fr, _settings.cell_border_color.fg,
							_settings.cell_border_color.fb, _settings.cell_border_color.fa);
				}
					
				if (column == Colls)
				{
					width1 = Math.round(_settings.outer_border_width * _scale);
					gl.glColor4f(_settings.outer_border_color.fr, _settings.outer_border_color.fg,
							_settings.outer_border_color.fb, _settings.outer_border_color.fa);
				}	
					
				height0 = _yQuest * _tileSize * sc;
				if (height0 + 0 < _dy + x)
					height0 = _dy + x;
				
				x1 = 0;
				if (height0 + x1 > _dy + _dh)
					x1 = _dy + _dh - height0;	
					
				float dx1 = column * tileSize + _dx - width1 / 2;				
				G.draw(gl, _cursor, dx1, x1, width1, height0);						
			}
			
			for (float row = 1; row < _yQuest + 1; row++)
			{					
				float width1 = 0;
				
				if (row == _yQuest)
				{
					width1 = Math.round(_settings.delimiter_border_width * sc);
					gl.glColor4f(_settings.delimiter_border_color.fr, _settings.delimiter_border_color.fg,
							_settings.delimiter_border_color.fb, _settings.delimiter_border_color.fa);
				}	
				else
				{
					width1 = Math.round(_settings.cell_border_width * sc);
					gl.glColor4f(_settings.cell_border_color.fr, _settings.cell_border_color.fg,
							_settings.cell_border_color.fb, _settings.cell_border_color.fa);
				}
				
				float width2 = (Colls - _xQuest) * tileSize;
				float dy1 = row * _tileSize * sc;
				
				if (_yQuest * _tileSize * sc < _dy + x)
					dy1 = (_dy + x) / _yQuest * row;
									
				if (_yQuest * _tileSize * sc > _dy + _dh)
					dy1 += _dy + _dh - _yQuest * _tileSize * sc;
									
				float dx1 = _xQuest * tileSize + _dx - width1 / 2;				
				G.draw(gl, _cursor, dx1, dy1, width2, width1);					
			}
			
			G.bindTexture(Game.mainDigitFont.mTexture, gl, GL10.GL_LINEAR);
			gl.glColor4f(_settings.text_color.fr, _settings.text_color.fg,
					_settings.text_color.fb, _settings.text_color.fa);
			
			for (float column = _xQuest; column < Colls; column++)
			{									
					for (float row = 0; row < _yQuest; row++)
					{
						NonogramItem s = _matrix[(int)column][(int)row];
							if (s.type == NonogramItemType.Task) {
							
									if (s.value == 0)
										continue;
									
									float cx = column * tileSize + tileSize / 2;
									
									String num = s.value + "";
									if (num.length() == 1) {
										char ch = num.charAt(0);
										if (ch == '\0') {
											continue;
										}
										
										float digitW = Math.round(sc * _tileSize * 0.4d);
										float digitH = digitW * 1.5f;
										float dy = Math.round(row * _tileSize * sc + _tileSize * sc / 2 - digitH / 2);
										float dx = Math.round(cx - digitW / 2 + _dx);
										
										if (ch == '1')
											digitW = Math.round(sc * _tileSize * 0.3);
										
										if (_yQuest * _tileSize * sc < _dy + x)
										{
											float hd0 = (_dy + x) / _yQuest;
											digitW = Math.round(hd0 * 0.4d);							
											digitH = digitW * 1.5f;
											dy = Math.round(row * hd0 + hd0 / 2 - digitH / 2);
											dx = Math.round(cx - digitW / 2 + _dx);
											
											if (ch == '1')
												digitW = Math.round(hd0 * 0.3);
										}
										
										if (_yQuest * _tileSize * sc > _dy + _dh)
										{										
											dy += _dy + _dh - _yQuest * _tileSize * sc;										
										}
										
										drawChar(gl, s, ch, digitW, digitH, dx, dy);
									} else if (num.length() == 2) {
										char c1 = num.charAt(0);
										char c2 = num.charAt(1);
										
										if (c1 != '\0') {						
											float digitW = Math.round(sc * _tileSize * 0.4d);
											float digitH = digitW * 1.5f;
											float dy = Math.round(row * _tileSize * sc + _tileSize * sc / 2 - digitH / 2);
											float dx = Math.round(cx - digitW / 2 + _dx - digitW * 0.5f);
											
											if (c1 == '1')
												digitW = Math.round(sc * _tileSize * 0.3);
											
											if (_yQuest * _tileSize * sc < _dy + x)
											{
												float hd0 = (_dy + x) / _yQuest;
												digitW = Math.round(hd0 * 0.4d);							
												digitH = digitW * 1.5f;
												dy = Math.round(row * hd0 + hd0 / 2 - digitH / 2);
												dx = Math.round(cx - digitW / 2 + _dx - digitW * 0.5f);
												
												if (c1 == '1')
													digitW = Math.round(hd0 * 0.3);
											}
											
											if (_yQuest * _tileSize * sc > _dy + _dh)
											{										
												dy += _dy + _dh - _yQuest * _tileSize * sc;								
											}
											
											drawChar(gl, s, c1, digitW, digitH, dx, dy);
										}					
										
										if (c2 != '\0') {
											float digitW = Math.round(sc * _tileSize * 0.4d);
											float digitH = digitW * 1.5f;
											float dy = Math.round(row * _tileSize * sc + _tileSize * sc / 2 - digitH / 2);
											float dx = Math.round(cx - digitW / 2 + _dx + digitW * 0.5f);
											
											if (c2 == '1')
												digitW = Math.round(sc * _tileSize * 0.3);
											
											if (_yQuest * _tileSize * sc < _dy + x)
											{
												float hd0 = (_dy + x) / _yQuest;
												digitW = Math.round(hd0 * 0.4d);							
												digitH = digitW * 1.5f;
												dy = Math.round(row * hd0 + hd0 / 2 - digitH / 2);
												dx = Math.round(cx - digitW / 2 + _dx + digitW * 0.5f);
												
												if (c2 == '1')
													digitW = Math.round(hd0 * 0.3);
											}
											
											if (_yQuest * _tileSize * sc > _dy + _dh)
											{										
												dy += _dy + _dh - _yQuest * _tileSize * sc;									
											}
											
											drawChar(gl, s, c2, digitW, digitH, dx, dy);
										}
									}									
							}
					}
				}

			G.bindTexture(Game.mGameTexture, gl, GL10.GL_LINEAR);
			gl.glColor4f(_settings.mark_color.fr, _settings.mark_color.fg,
					_settings.mark_color.fb, _settings.mark_color.fa);
			
			for (float column = _xQuest; column < Colls; column++)
			{									
					for (float row = 0; row < _yQuest; row++)
					{
						NonogramItem s = _matrix[(int)column][(int)row];
							if (s.type == NonogramItemType.Task && s.mark == FILL_MARK) {
									float dy = Math.round(row * _tileSize * sc);
									float cx = column * tileSize + tileSize / 2;
									float dx = Math.round(cx - _tileSize * sc / 2 + _dx);
									float hde0 = _tileSize * sc;
									
									if (_yQuest * _tileSize * sc < _dy + x)
									{
										hde0 = (_dy + x) / _yQuest;
										dy = Math.round(row * hde0);
										dx = Math.round(cx - hde0 / 2 + _dx);
									}
									
									if (_yQuest * _tileSize * sc > _dy + _dh)
									{										
										dy += _dy + _dh - _yQuest * _tileSize * sc;										
									}
									
									drawStrike(gl, s, dx, dy, hde0, hde0);									
							}
					}
				}
		}
		
	}
	
	private void drawChar(GL10 gl, NonogramItem s, char ch, float digitW,
			float digitH, float dx, float dy) {
		Game.mainDigitFont.charTextureInt(ch, mTextureIV);
		if (_settings.sub_type == PageObjectSubType.colored) {			
			ElementColor ccolor = _colors.get(s.colorId).getContrast();
			gl.glColor4f(ccolor.fr, ccolor.fg, ccolor.fb, ccolor.fa);
									
		}
		
		G.draw(gl, mTextureIV, dx, dy, digitW,
				digitH);
		
		if (_settings.sub_type == PageObjectSubType.colored) {
			gl.glColor4f(_settings.text_color.fr,
					_settings.text_color.fg, _settings.text_color.fb,
					_settings.text_color.fa);
		}
	}
	private void drawStrike(GL10 gl, NonogramItem s, float tx, float ty, float height, float width) {		
		if (_settings.sub_type == PageObjectSubType.colored) {			
			ElementColor ccolor = _colors.get(s.colorId).getContrast();
			gl.glColor4f(ccolor.fr, ccolor.fg, ccolor.fb, ccolor.fa); 
			
		} else 
			gl.glColor4f(_settings.mark_color.fr,
					_settings.mark_color.fg, _settings.mark_color.fb,
					_settings.mark_color.fa);
			
		
		G.draw(gl, _strikeMark, tx, ty, width, height);
	}
	
	private void drawInput(GL10 gl, float tileSize, NonogramItem s) {
		if (isFillMark(s.mark)) {
			float tx = s.x * tileSize + _dx;
			float ty = s.y * tileSize + _dy;

			if (_settings.sub_type == PageObjectSubType.colored) {
				ElementColor color = _colors.get(s.mark);
				gl.glColor4f(color.fr, color.fg, color.fb, color.fa * 0.8f);
				G.draw(gl, _cursor, tx, ty, tileSize, tileSize);
				gl.glColor4f(_settings.mark_color.fr, _settings.mark_color.fg,
						_settings.mark_color.fb, _settings.mark_color.fa);
			} else
				G.draw(gl, _cursor, tx, ty, tileSize, tileSize);
			
		} else if (s.mark == X_MARK) {
			float tx = s.x * tileSize + _dx;
			float ty = s.y * tileSize + _dy;

			G.draw(gl, _crossMark, tx, ty, tileSize, tileSize);
		}
	}

	@Override
	public void step(float deltaTime) {
		synchronized (_sync) {
			if (_parent.IsScrolling) {
				_downTime = -1;
			}
		
			if (_helpAnimStart != -1) {
				float duration = System.currentTimeMillis() - _helpAnimStart;
				float mark = duration % 400;
	
				int newMark = (mark > 200 ?
						EMPTY_MARK
						: (_settings.sub_type == PageObjectSubType.colored? 1 : FILL_MARK));
				if (_lstMrk != newMark) {
					_lstMrk = newMark;
	
					for (int y = _helpPoint.y - 1; y < _helpPoint.y + 2; y++) {
						for (int x = _helpPoint.x - 1; x < _helpPoint.x + 2; x++) {
							if (y > _yQuest-1 && y < Rows && x > _xQuest-1 && x < Colls)
								_matrix[x][y].mark = newMark;
						}
					}
				}
	
				_parent.redraw();
	
				if (duration > 400) {
					_helpAnimStart = -1;
					_lstMrk = X_MARK;
					for (int y = _helpPoint.y - 1; y < _helpPoint.y + 2; y++) {
						for (int x = _helpPoint.x - 1; x < _helpPoint.x + 2; x++) {
							if (y > _yQuest-1 && y < Rows && x > _xQuest-1 && x < Colls)						
								_matrix[x][y].mark = (_matrix[x][y].answer == EMPTY_MARK?
											X_MARK
											: _matrix[x][y].answer);
						}
					}
					
					onChange();
				}
			}
	
			super.step(deltaTime);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (isDone())
			return false;

		synchronized (_sync) {
			int action = event.getAction();
							
				switch (action) {
				
				case MotionEvent.ACTION_DOWN: {
					_mscale = _scale;
					mClickPosition.mX = event.getX();
					mClickPosition.mY = event.getY();
					
					boolean isKeyboard = !(Game.mKeyboard != null && Game.mKeyboard.isVisible() && Game.mKeyboard.mCurrentType == KeyboardView.KeyboardType.japan);
					
					if (event.getPointerCount() > 1 || isKeyboard)
					{
						_capture = isKeyboard;
						return false;
					}
					
					_capture = true;
					_lastCursor.set(-1, -1);
					
					int x = (int) ((event.getX() - _dx) / _scale);
					int y = (int) ((event.getY() - _dy) / _scale);

					if (x <= 0 || x >= _w || y <= 0 || y >= _h)
						return false;

					int cx = (int) (x / _tileSize);
					int cy = (int) (y / _tileSize);

					cx = cursorX(cx);
					cy = cursorY(cy);

					if (cx == -1 || cy == -1)
						return false;

					_downTime = System.currentTimeMillis();
					_currPos.mX = event.getX();
					_currPos.mY = event.getY();
					
					_parent.focus(this);
					
					showKeyboard();
					
					finger.set(x, y);
					float tileSize = _scale * _tileSize;
					float sc = Math.min(_settings.height / _h, _settings.width / _w) * _parent.BScale;
					
					//------------------- DOCK TASK -----------------------------					
					float xx0 = _xQuest * tileSize;
					float yy0 = _yQuest * tileSize + _dy;
					
					float width0 = _xQuest * _tileSize * sc;
					float height = (Rows - _yQuest) * tileSize;
					
					if (width0 + 0 < _dx + xx0)
						width0 = _dx + xx0;

					float x1 = 0;
					if (width0 + x1 > _dx + _dw)
						x1 = _dx + _dw - width0;
						
					if (isFixedTask && _dx < 0 && event.getX() > x1 && event.getX() < width0 && event.getY() > yy0 && event.getY() < yy0 + height)
					{
						return false;
					}
					
					float xx2 = _yQuest * tileSize;
					float yy3 = _xQuest * tileSize + _dx;
					
					float height0 = _yQuest * _tileSize * sc;
					float width1 = (Colls - _xQuest) * tileSize;
					
					if (height0 + 0 < _dy + xx2)
						height0 = _dy + xx2;

					float x3 = 0;
					if (height0 + x3 > _dy + _dh)
						x3 = _dy + _dh - height0;
						
					if (isFixedTask && _dy < 0 && event.getX() > yy3 && event.getX() < yy3 + width1 && event.getY() > x3 && event.getY() < height0)
					{
						return false;
					}						
					//------------------ // DOCK TASK -----------------------------
										
					startDrag();
					
					if (_drag) {
						markBatch(cx, cy);
						crossoutTasks();
					}
					
					break;
				}
				case MotionEvent.ACTION_POINTER_DOWN:
				case MotionEvent.ACTION_POINTER_2_DOWN:
					if (event.getPointerCount() > 1) {
						_drag = false;
						_downTime = -1;
						_capture = false;
						_currentLine.clear();
						crossoutTasks();
						_parent.redraw();
					}
					break;
				case MotionEvent.ACTION_UP: {
					if (!_capture)
						return false;
					
					_currPos.mX = event.getX();
					_currPos.mY = event.getY();
					
					_downTime = -1;
					int x = (int) ((event.getX() - _dx) / _scale);
					int y = (int) ((event.getY() - _dy) / _scale);

					if (x <= 0 || x >= _w || y <= 0 || y >= _h) {
						if (_mscale == _scale && mClickPosition.distance(event.getX(), event.getY()) < _tileSize)
						{
							if (_selectedKey == 7)
								selectKey(_lastSelectedKey);

							focused = false;
						}
					}
					else
					{
						if (_mscale == _scale && mClickPosition.distance(event.getX(), event.getY()) < _tileSize)
						{
							_parent.focus(this);
							
							// We clicked on cell...
							if (!showKeyboard())
							{
								int cx = (int) (x / _tileSize);
								int cy = (int) (y / _tileSize);
								
								finger.set(x, y);
									
								showKeyboard();								
								
								float tileSize1 = _scale * _tileSize;
								float sc = Math.min(_settings.height / _h, _settings.width / _w) * _parent.BScale;
								
								//------------------- DOCK TASK -----------------------------					
								float xx0 = _xQuest * tileSize1;
								float yy0 = _yQuest * tileSize1 + _dy;
								
								float width0 = _xQuest * _tileSize * sc;
								float height = (Rows - _yQuest) * tileSize1;
								
								if (width0 + 0 < _dx + xx0)
									width0 = _dx + xx0;

								float x1 = 0;
								if (width0 + x1 > _dx + _dw)
									x1 = _dx + _dw - width0;
									
								float xx2 = _yQuest * tileSize1;
								float yy3 = _xQuest * tileSize1 + _dx;
								
								float height0 = _yQuest * _tileSize * sc;
								float width1 = (Colls - _xQuest) * tileSize1;
								
								if (height0 + 0 < _dy + xx2)
									height0 = _dy + xx2;

								float x3 = 0;
								if (height0 + x3 > _dy + _dh)
									x3 = _dy + _dh - height0;	
									
								if (isFixedTask && _dy < 0 && event.getX() > yy3 && event.getX() < yy3 + width1 && event.getY() > x3 && event.getY() < height0)
								{
									int yCross = (int) (event.getY() / (_tileSize * sc));
									
									if (!_autoHelp)
									{
										if (_matrix[cx][yCross].type == NonogramItemType.Task && _matrix[cx][yCross].value != 0) {
											_matrix[cx][yCross].mark = (_matrix[cx][yCross].mark == FILL_MARK? EMPTY_MARK
														: FILL_MARK);
											
											changed();
										}
									}									
								}
								else if (isFixedTask && _dx < 0 && event.getX() > x1 && event.getX() < width0 && event.getY() > yy0 && event.getY() < yy0 + height)
								{
									int xCross = (int) (event.getX() / (_tileSize * sc));
									
									if (!_autoHelp)
									{
										if (_matrix[xCross][cy].type == NonogramItemType.Task && _matrix[xCross][cy].value != 0) {
											_matrix[xCross][cy].mark = (_matrix[xCross][cy].mark == FILL_MARK? EMPTY_MARK
													: FILL_MARK);
											changed();
										}
									}									
								}
								//------------------ // DOCK TASK -----------------------------
								else if (!_autoHelp && _matrix[cx][cy].type == NonogramItemType.Task && _matrix[cx][cy].value != 0)								
								{
									_matrix[cx][cy].mark = (_matrix[cx][cy].mark == FILL_MARK? EMPTY_MARK
																	: FILL_MARK);
									changed();
								} 
								else if (_selectedKey == 7 && _firstPos.equals(cx, cy)) // help button
								{
									if (_matrix[cx][cy].type == NonogramItemType.Input) {
										_helpAnimStart = System.currentTimeMillis();
										_helpPoint.set(cx, cy);
										_parent.applyHint();
									}

									selectKey(_lastSelectedKey);
									finger.set(x, y);									
									ensureCursorVisible();
									_drag = false;
									_dragDirection = DragDirection.None;
									return true;
								}
							}
						}
					}					

					if (_drag) {
						saveHist();
						for (NonogramItem s : _currentLine)
							_matrix[s.x][s.y].mark = s.mark;

						_currentLine.clear();

						_drag = false;
						_dragDirection = DragDirection.None;						
						
						onChange();
						return true;
					}

					break;
				}
				case MotionEvent.ACTION_MOVE: {
					if (!_capture)
						return false;
					
					_currPos.mX = event.getX();
					_currPos.mY = event.getY();
					
					int x1 = (int) ((event.getX() - _dx) / _scale);
					int x0 = x1;

					int y1 = (int) ((event.getY() - _dy) / _scale);
					int y0 = y1;

					int cx1 = (int) (x1 / _tileSize);
					cx1 = cursorX(cx1);

					int cy1 = (int) (y1 / _tileSize);
					cy1 = cursorY(cy1);

					int ccx = cx1;
					int ccy = cy1;

					if (cx1 == -1 || cy1 == -1) {
						ccx = _lastCursor.x;
						ccy = _lastCursor.y;
					}
					
					if (_drag) {
						if (ccy != _firstPos.y || ccx != _firstPos.x) {
							_dragDirection = (Math.abs(_firstPos.x - ccx) > Math
									.abs(_firstPos.y - ccy)) ? DragDirection.Horizontal
									: DragDirection.Vertical;
						}

						if (!_lastCursor.equals(ccx, ccy)) {
							_lastCursor.set(ccx, ccy);

							markBatch(ccx, ccy);
							crossoutTasks();
						}
					} else
						break;

					finger.set(x0, y0);
					
					ensureCursorVisible();
					return true;
				}
				default:
					break;
				}
			
			_parent.redraw();
			return false;
		}
	}

	private void saveHist() {
		if (_dragDirection == DragDirection.Horizontal) {
			ArrayList<NonogramItem> old = new ArrayList<NonogramItem>();
			ArrayList<NonogramItem> curr = new ArrayList<NonogramItem>();

			for (int x = _xQuest; x < Colls; x++) {
				NonogramItem ns = new NonogramItem();
				ns.x = x;
				ns.y = _firstPos.y;
				ns.mark = _matrix[x][_firstPos.y].mark;

				old.add(ns);
			}

			for (NonogramItem s : _currentLine) {
				NonogramItem ns = new NonogramItem();
				ns.x = s.x;
				ns.y = s.y;
				ns.mark = s.mark;

				curr.add(ns);
			}

			addHist(old, curr);
		} else if (_dragDirection == DragDirection.Vertical) {
			ArrayList<NonogramItem> old = new ArrayList<NonogramItem>();
			ArrayList<NonogramItem> curr = new ArrayList<NonogramItem>();

			for (int y = _yQuest; y < Rows; y++) {
				NonogramItem ns = new NonogramItem();
				ns.x = _firstPos.x;
				ns.y = y;
				ns.mark = _matrix[_firstPos.x][y].mark;

				old.add(ns);
			}

			for (NonogramItem s : _currentLine) {
				NonogramItem ns = new NonogramItem();
				ns.x = s.x;
				ns.y = s.y;
				ns.mark = s.mark;

				curr.add(ns);
			}

			addHist(old, curr);
		} else if (_currentLine.size() == 1) {
			ArrayList<NonogramItem> old = new ArrayList<NonogramItem>();
			ArrayList<NonogramItem> curr = new ArrayList<NonogramItem>();

			NonogramItem s = _currentLine.get(0);
			NonogramItem ns = new NonogramItem();
			ns.x = s.x;
			ns.y = s.y;
			ns.mark = _matrix[s.x][s.y].mark;

			old.add(ns);

			ns = new NonogramItem();
			ns.x = s.x;
			ns.y = s.y;
			ns.mark = s.mark;

			curr.add(ns);

			addHist(old, curr);
		}
	}

	private boolean showKeyboard() {
		if (Game.mKeyboard != null
				&& (!Game.mKeyboard.isVisible() || Game.mKeyboard.mCurrentType != KeyboardView.KeyboardType.japan))
		{
			Game.mKeyboard.setColors(_colors);
			_parent.showKeyboard(KeyboardView.KeyboardType.japan, this);
			UpdateHistoryButton();
			selectKey(-1);
			return true;
		}
		
		return false;
	}

	private void UpdateHistoryButton() {
		Game.mKeyboard.setEnabledButton('\u0003', _historySeek > 0);
		Game.mKeyboard.setEnabledButton('\u0004', _historySeek >= 0 && _historySeek < _history.size());		
	}

	@Override
	public boolean keyPress(KeyEvent event, ArrayList<String> letters, int keyCode, int uni) {		
		if (isDone())
			return false;
		
		if (uni != -1)
			switch (uni) {
			case 3: // undo
				if (_historySeek <= 0)
					return true;
				
				_historySeek--;
				HistoryItem<ArrayList<NonogramItem>> hu = _history.get(_historySeek);
	
				if (hu != null && hu.last != null)
					for (NonogramItem s : hu.last) {					
						_matrix[s.x][s.y].mark = s.mark;
					}
	
				onChange();
	
				if (_historySeek <= 0)
					Game.mKeyboard.setEnabledButton('\u0003', false);
	
				Game.mKeyboard.setEnabledButton('\u0004', true);
				return true;
			case 4: // redo
				if (_historySeek < 0 || _historySeek >= _history.size())
					return true;
				
				HistoryItem<ArrayList<NonogramItem>> hr = _history.get(_historySeek);
				if (hr != null && hr.current != null)
					for (NonogramItem s : hr.current) {
						_matrix[s.x][s.y].mark = s.mark;
					}
	
				ensureCursorVisible();
				
				onChange();
				
				_historySeek++;
				if (_historySeek < 0 || _historySeek >= _history.size())
					Game.mKeyboard.setEnabledButton('\u0004', false);
	
				Game.mKeyboard.setEnabledButton('\u0003', true);
				return true;
			case 9:		
			case 10:
			case 11:
				selectKey(uni);
				break;
			case 12: // keyboard toggle
				setUseKeyboard(!useKeyboard());
				selectKey(-1);				
				break;			
			default:					
				break;
			}
		
		if (isFillKey(uni))
			selectKey(uni);
		
		return true;
	}

	private void selectKey(int uni) {
		if (uni == -1)
		{
			uni = _selectedKey;			
		}
		
		if (_selectedKey != uni)
		{
			_lastSelectedKey = _selectedKey;
		}
		
		if (isFillKey(uni))
		{
			_lastFill = uni;						
		}
		
		_selectedKey = uni;
		
		char[] cs = !useKeyboard() ? new char[]{(char) uni, '\f'} : new char[]{(char) uni };
		
		Game.mKeyboard.setCharsSelected(cs);
	}
	
	@Override
	public void resetPuzzle() {
		for (int row = 0; row < Rows; row++) {
			for (int column = 0; column < Colls; column++) {
				_matrix[column][row].mark = EMPTY_MARK;
			}
		}
		
		_history.clear();
		_historySeek = -1;		
		UpdateHistoryButton();
		
		changed();
		_parent.redraw();
	}

	private int cursorX(int x) {
		if (x < _xQuest)
			x = -1;
		
		if (x >= Colls)
			x = -1;
		
		return x;
	}

	private int cursorY(int y) {
		if (y < _yQuest)
			y = -1;
		
		if (y >= Rows)
			y = -1;
		
		return y;
	}

	private void startDrag() {
		int x = (int) ((_currPos.mX - _dx) / _scale);
		int y = (int) ((_currPos.mY - _dy) / _scale);

		int cx = (int) (x / _tileSize);
		int cy = (int) (y / _tileSize);

		cx = cursorX(cx);
		cy = cursorY(cy);

		_firstPos.set(cx, cy);

		if (cx == -1 || cy == -1 || _selectedKey == 7)
			return;

		// auto select opposite key to the one under finger
		if (!useKeyboard())
			selectKey(getOppositeKeyCode(_matrix[cx][cy].mark));		
		
		_dragMark = GetMark();
		_drag = true;		
	}

	private int GetMark() {
		switch (_selectedKey) {
		case 9:
			return FILL_MARK;
		case 10:
			return X_MARK;
		case 11:
			return EMPTY_MARK;
		default:	
			if (isFillKey(_selectedKey)) {				
				return _selectedKey - 5000;
			}
		}

		return EMPTY_MARK;
	}

	private int getOppositeKeyCode(int mark) {
		if (mark == EMPTY_MARK) {
			if (_settings.sub_type == PageObjectSubType.colored) {
				return _lastFill;				
			} else
				return 9;
		} else if (isFillMark(mark)) {

			if (_settings.sub_type == PageObjectSubType.colored) {				
				int newColor = _selectedKey == mark + 5000 ? 10 : _selectedKey;
	
				return newColor;
			} else
				return 10;
		} else
			return 11;
	}

	private void markBatch(int finishPosX, int finishPosY) {
		_currentLine.clear();

		NonogramItem fp = new NonogramItem();
		fp.x = _firstPos.x;
		fp.y = _firstPos.y;
		fp.mark = _dragMark;

		_currentLine.add(fp);

		if (_dragDirection == DragDirection.Horizontal) {
			int from = Math.min(_firstPos.x, finishPosX);
			int to = Math.max(_firstPos.x, finishPosX);

			for (int x = _xQuest; x < Colls; x++) {
				if (x < from || x > to || x == _firstPos.x)
					continue;

				NonogramItem s = new NonogramItem();
				s.x = x;
				s.y = _firstPos.y;
				s.mark = _dragMark;

				_currentLine.add(s);
			}

		} else if (_dragDirection == DragDirection.Vertical) {
			int from = Math.min(_firstPos.y, finishPosY);
			int to = Math.max(_firstPos.y, finishPosY);

			for (int y = _yQuest; y < Rows; y++) {
				if (y < from || y > to || y == _firstPos.y)
					continue;

				NonogramItem s = new NonogramItem();
				s.x = _firstPos.x;
				s.y = y;
				s.mark = _dragMark;

				_currentLine.add(s);
			}
		}
		
		_parent.redraw();
	}

	@Override
	public void updatePageState(float dx, float dy, float scale) {
		_dx = dx + Settings.x * scale;
		_dy = dy + Settings.y * scale;	
		
		_scale = Math.min(Settings.height * scale / _h, Settings.width * scale / _w);	
		
		_dw = _w * _scale;
		_dh = _h * _scale;
	}
	
	public void onChange() {
		changed();
		
		crossoutTasks();
		
		checkWin();
		if (_isWin)
			_parent.reloadTexture();
		
		_parent.redraw();
	}
	
	private void checkWin() {
		//check answer by lines
		if (_settings.sub_type == PageObjectSubType.colored) {
			for (int y = _yQuest; y < Rows; y++) {
				ArrayList<NanogranCrossout> old = new ArrayList<NanogranCrossout>();
				for (int x = 0; x < _xQuest; x++) {
					NonogramItem s = _matrix[x][y];
					if (s.type == NonogramItemType.Task && s.value > 0)
						old.add(new NanogranCrossout(s));
				}

				ArrayList<NanogranCrossout> newCnt = new ArrayList<NanogranCrossout>();
				int count = 0;
				int lm = -1;
				for (int x = _xQuest; x < Colls; x++) {
					int mark = _matrix[x][y].mark;
					if (isFillMark(mark)
							&& (lm == -1 || lm == mark))
						count++;
					else if (!(isFillMark(mark) && (lm == -1 || lm == mark))
							&& count != 0) {
						newCnt.add(new NanogranCrossout(x - count, -1, count, lm));

						if (isFillMark(mark))
							count = 1;
						else {
							count = 0;
							mark = -1;
						}
					} else {
						mark = lm;
					}

					if (x == Colls - 1)
						if (count != 0) {
							newCnt.add(new NanogranCrossout(x - count + 1, -1, count,
									mark));
							count = 0;
						}

					lm = mark;
				}

				if (old.size() != newCnt.size())
					return;

				for (int i = 0; i < old.size(); i++) {
					if (old.get(i).value != newCnt.get(i).value || old.get(i).colorId != newCnt.get(i).colorId)
						return;
				}
			}
			for (int x = _xQuest; x < Colls; x++) {
				ArrayList<NanogranCrossout> old = new ArrayList<NanogranCrossout>();
				for (int y = 0; y < _yQuest; y++) {
					NonogramItem s = _matrix[x][y];
					if (s.type == NonogramItemType.Task && s.value > 0)
						old.add(new NanogranCrossout(s));
				}

				ArrayList<NanogranCrossout> newCnt = new ArrayList<NanogranCrossout>();
				int count = 0;
				int lm = -1;
				for (int y = _yQuest; y < Rows; y++) {
					int mark = _matrix[x][y].mark;
					if (isFillMark(mark)
							&& (lm == -1 || lm == mark))
						count++;
					else if (!(isFillMark(mark) && (lm == -1 || lm == mark))
							&& count != 0) {
						newCnt.add(new NanogranCrossout(-1, y - count, count, lm));

						if (isFillMark(mark))
							count = 1;
						else {
							count = 0;
							mark = -1;
						}
					} else {
						mark = lm;
					}

					if (y == Rows- 1)
						if (count != 0) {
							newCnt.add(new NanogranCrossout(-1, y - count + 1, count,
									mark));
							count = 0;
						}

					lm = mark;
				}		

				if (old.size() != newCnt.size())
					return;

				for (int i = 0; i < old.size(); i++) {
					if (old.get(i).value != newCnt.get(i).value || old.get(i).colorId != newCnt.get(i).colorId)
						return;
				}
			}
		} else {			
			for (int y = _yQuest; y < Rows; y++) {				
				ArrayList<Integer> old = new ArrayList<Integer>();
				for (int x = 0; x < _xQuest; x++) {
					NonogramItem s = _matrix[x][y];
					if (s.type == NonogramItemType.Task && s.value > 0)
						old.add(s.value);
				}

				ArrayList<Integer> newCnt = new ArrayList<Integer>();
				int count = 0;
				for (int x = _xQuest; x < Colls; x++) {
					int mark = _matrix[x][y].mark;
					if (mark == FILL_MARK)
						count++;

					if (mark != FILL_MARK && count != 0) {
						newCnt.add(count);
					} else if (x == Colls - 1 && count != 0) {
						newCnt.add(count);
					} else
						continue;

					count = 0;
				}

				if (old.size() != newCnt.size())
					return;
				for (int i = 0; i < old.size(); i++) {
					if (!old.get(i).equals(newCnt.get(i)))
						return;
				}
			}

			for (int x = _xQuest; x < Colls; x++) {				
				ArrayList<Integer> old = new ArrayList<Integer>();
				for (int y = 0; y < _yQuest; y++) {
					NonogramItem s = _matrix[x][y];
					if (s.type == NonogramItemType.Task && s.value > 0)
						old.add(s.value);
				}

				ArrayList<Integer> newCnt = new ArrayList<Integer>();
				int count = 0;
				for (int y = _yQuest; y < Rows; y++) {
					int mark = _matrix[x][y].mark;
					if (mark == FILL_MARK)
						count++;

					if (mark != FILL_MARK && count != 0) {
						newCnt.add(count);
					} else if (y == Rows - 1 && count != 0) {
						newCnt.add(count);
					} else
						continue;

					count = 0;
				}			
				
				if (old.size() != newCnt.size())
					return;

				for (int i = 0; i < old.size(); i++) {
					if (!old.get(i).equals(newCnt.get(i)))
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
	
	@Override
	public void Load()
	{		
			HashMap<String, String> res = CloudSaver.load(_parent.Magazine, this);
			if (res == null || res.size() == 0)
				return;
			
			boolean isD = res.get("isDone") != null &&
					res.get("isDone").equals("1");
			
			setDone(isD, false);		
			
			if (isDone())
				setTransparent();
			
			String sSave = res.get("s");
			
			if (sSave == null)
				return;
						
			try {
				if (sSave.length() > 2 && sSave.charAt(0) == 'v') {
					
					if (sSave.charAt(1) == '1') {
						
						String[] parts = sSave.substring(2, sSave.length()).split(";");
						
						for (String part : parts) {
							String[] mark = part.split(",");
							int x = Integer.parseInt(mark[0]);
							int y = Integer.parseInt(mark[1]);
							int m =  mark[2].charAt(0) == 'x' ? X_MARK : FILL_MARK;
							_matrix[x][y].mark =  m;
						}
					}
					
					else if (sSave.charAt(1) == '2') {
						
						String[] parts = sSave.substring(2, sSave.length()).split(";");
						
						for (String part : parts) {
							String[] mark = part.split(",");
							int x = Integer.parseInt(mark[0]);
							int y = Integer.parseInt(mark[1]);								
							_matrix[x][y].mark = Integer.parseInt(mark[2]);
						}
					}						
				}
			} catch (Exception e) {
				Log.e(Game.TAG, e.getMessage(), e);
			}
		}
	
	@Override
	public ArrayList<String[]> GetSaveData()
	{
		ArrayList<String[]> res = new ArrayList<String[]>();
		
		if (!isDone()) {
			StringBuilder mark = new StringBuilder();
			mark.append("v2");
		
			for (int x = 0; x < Colls; x++)
				for (int y = 0; y < Rows; y++) {
					if (_matrix[x][y].mark != EMPTY_MARK && _matrix[x][y].type == NonogramItemType.Input) {				
						mark.append(x + "," + y + "," + _matrix[x][y].mark);					
						mark.append(";");
					}
				}
			
			if (!_autoHelp)
			{
				for (int x = 0; x < Colls; x++)
					for (int y = 0; y < Rows; y++) {
						if (_matrix[x][y].mark != EMPTY_MARK && _matrix[x][y].type == NonogramItemType.Task) {					
							mark.append(x + "," + y + "," + FILL_MARK);					
							mark.append(";");
						}
					}
			}
			
			res.add(new String[] { "s", mark.toString() });
		} else {
			res.add(new String[] { "s", null });
		}
		
		res.add(new String[] { "isDone", isDone() ? "1" : "0" });
		
		return res;   		
	}
	
	public void crossoutTasks()
	{
		if (!_autoHelp)
			return;
				
		if (_settings.sub_type == PageObjectSubType.colored) {
			crossoutTasksColored();
		} else {
			crossoutTasksBW();
		}
	}

	public void crossoutTasksColored()
	{
		// строки
		for (int y = _yQuest; y < Rows; y++)
		{			
			ArrayList<NanogranCrossout> old = new ArrayList<NanogranCrossout>();
			
			for (int x = 0; x < _xQuest; x++)
			{
				if (_matrix[x][y].type == NonogramItemType.Task && _matrix[x][y].value > 0)
					old.add(new NanogranCrossout(_matrix[x][y]));
			}
			
			ArrayList<NanogranCrossout> newCnt = new ArrayList<NanogranCrossout>();
			int count = 0;
			int lm = -1;
			for (int x = _xQuest; x < Colls; x++)
			{	
				int mark = _matrix[x][y].mark;
					
				for (NonogramItem n : _currentLine)
					if (n.x == x && n.y == y)
						mark = n.mark;
									
				if (isFillMark(mark)
						&& (lm == -1 || lm == mark))
					count++;
				else if (!(isFillMark(mark) && (lm == -1 || lm == mark))
						&& count != 0) {
					newCnt.add(new NanogranCrossout(x - count,  -1, count, lm));

					if (isFillMark(mark))
						count = 1;
					else {
						count = 0;
						mark = -1;
					}
				} else {
					mark = lm;
				}

				if (x == Colls - 1)
					if (count != 0) {
						newCnt.add(new NanogranCrossout(x - count + 1,  -1, count, mark));

						count = 0;
					}

				lm = mark;
			}
			
			for (int i = 0; i < old.size(); i++)
			{
				_bufferMatrix[old.get(i).x][old.get(i).y] = EMPTY_MARK;
			}
			
			if (old.size() > 0 && newCnt.size() > 0 && (old.size() == newCnt.size() || old.size() > newCnt.size()))
			{
				ArrayList<NanogranCrossout> usedRuns = new ArrayList<NanogranCrossout>();
				ArrayList<NanogranCrossout> usedClues = new ArrayList<NanogranCrossout>();
				int cmk = 0;
				
				for (int i = 0; i < old.size(); i++)
				{			
					for (int j = 0; j < newCnt.size(); j++)
					{
						NanogranCrossout o = old.get(i);
						NanogranCrossout n = newCnt.get(j);
						
						if (usedRuns.contains(n) || usedClues.contains(o))
							continue;
						
						if (o.value != n.value || o.colorId != n.colorId)
							continue;				
								
						int sumFoll = 0;
							
						for (int k = i + 1; k < old.size(); k++)
						{							
							sumFoll += old.get(k).value;

							if (k + 1 < old.size() && old.get(k + 1).colorId == old.get(k).colorId)
								sumFoll++;
						}
						
						if (n.x + n.value + sumFoll > Colls)
							continue;
						
						int sumPred = 0;
						
						for (int h = i - 1; h >= 0; h--)
						{							
							sumPred += old.get(h).value;
							
							if (h - 1 >= 0 && old.get(h - 1).colorId == old.get(h).colorId)
								sumPred++;
						}
						
						if (n.x - _xQuest - sumPred < 0)
							continue;
						
						if (cmk != usedRuns.size())
							continue;
						
						cmk++;
						_bufferMatrix[o.x][o.y] = FILL_MARK;
						usedRuns.add(n);
						usedClues.add(o);
					}
				}					
			}
			
			
			for (int i = 0; i < old.size(); i++)
			{
				_matrix[old.get(i).x][old.get(i).y].mark = _bufferMatrix[old.get(i).x][old.get(i).y];
			}
		}	
		
		//столбцы
		for (int x = _xQuest; x < Colls; x++)
		{			
			ArrayList<NanogranCrossout> old = new ArrayList<NanogranCrossout>();
			
			for (int y = 0; y < _yQuest; y++)
			{
				if (_matrix[x][y].type == NonogramItemType.Task && _matrix[x][y].value > 0)
					old.add(new NanogranCrossout(_matrix[x][y]));
			}
			
			ArrayList<NanogranCrossout> newCnt = new ArrayList<NanogranCrossout>();
			int count = 0;
			int lm = -1;
			for (int y = _yQuest; y < Rows; y++)
			{	
				int mark = _matrix[x][y].mark;
					
				for (NonogramItem n : _currentLine)
					if (n.x == x && n.y == y)
						mark = n.mark;
									
				if (isFillMark(mark)
						&& (lm == -1 || lm == mark))
					count++;
				else if (!(isFillMark(mark) && (lm == -1 || lm == mark))
						&& count != 0) {
					newCnt.add(new NanogranCrossout(-1, y - count, count, lm));

					if (isFillMark(mark))
						count = 1;
					else {
						count = 0;
						mark = -1;
					}
				} else {
					mark = lm;
				}

				if (y == Rows - 1)
					if (count != 0) {
						newCnt.add(new NanogranCrossout(-1, y - count + 1, count, mark));

						count = 0;
					}

				lm = mark;
			}
			
			for (int i = 0; i < old.size(); i++)
			{
				_bufferMatrix[old.get(i).x][old.get(i).y] = EMPTY_MARK;
			}
			
			if (old.size() > 0 && newCnt.size() > 0 && (old.size() == newCnt.size() || old.size() > newCnt.size()))
			{
				ArrayList<NanogranCrossout> usedRuns = new ArrayList<NanogranCrossout>();
				ArrayList<NanogranCrossout> usedClues = new ArrayList<NanogranCrossout>();
				int cmk = 0;
				
				for (int i = 0; i < old.size(); i++)
				{			
					for (int j = 0; j < newCnt.size(); j++)
					{
						NanogranCrossout o = old.get(i);
						NanogranCrossout n = newCnt.get(j);
						
						if (usedRuns.contains(n) || usedClues.contains(o))
							continue;
						
						if (o.value != n.value || o.colorId != n.colorId)
							continue;
						
						int sumFoll = 0;
							
						for (int k = i + 1; k < old.size(); k++)
						{							
							sumFoll += old.get(k).value;

							if (k + 1 < old.size() && old.get(k + 1).colorId == old.get(k).colorId)
								sumFoll++;
						}
						
						if (n.y + n.value + sumFoll > Rows)
							continue;
						
						int sumPred = 0;
						
						for (int h = i - 1; h >= 0; h--)
						{							
							sumPred += old.get(h).value;
							
							if (h - 1 >= 0 && old.get(h - 1).colorId == old.get(h).colorId)
								sumPred++;
						}
						
						if (n.y - _yQuest - sumPred < 0)
							continue;
						
						if (cmk != usedRuns.size())
							continue;
						
						cmk++;
						_bufferMatrix[o.x][o.y] = FILL_MARK;
						usedRuns.add(n);
						usedClues.add(o);
					}
				}					
			}
			
			
			for (int i = 0; i < old.size(); i++)
			{
				_matrix[old.get(i).x][old.get(i).y].mark = _bufferMatrix[old.get(i).x][old.get(i).y];
			}
		}
		
		_parent.redraw();
	}
	
	public void crossoutTasksBW()
	{		
		// строки
		for (int y = _yQuest; y < Rows; y++)
		{			
			ArrayList<NanogranCrossout> old = new ArrayList<NanogranCrossout>();
			
			for (int x = 0; x < _xQuest; x++)
			{
				if (_matrix[x][y].type == NonogramItemType.Task && _matrix[x][y].value > 0)
					old.add(new NanogranCrossout(x, y, _matrix[x][y].value));
			}
			
			ArrayList<NanogranCrossout> newCnt = new ArrayList<NanogranCrossout>();
			int count = 0;
			for (int x = _xQuest; x < Colls; x++)
			{	
				int mark = _matrix[x][y].mark;
					
				for (NonogramItem n : _currentLine)
					if (n.x == x && n.y == y)
						mark = n.mark;
									
				if (mark == FILL_MARK)
					count++;

				if (mark != FILL_MARK && count != 0) {
					newCnt.add(new NanogranCrossout(x - count, -1, count));
				} else if (x == Colls - 1 && count != 0) {
					newCnt.add(new NanogranCrossout(x - count + 1, -1, count));
				} else
					continue;

				count = 0;
			}
			
			for (int i = 0; i < old.size(); i++)
			{
				_bufferMatrix[old.get(i).x][old.get(i).y] = EMPTY_MARK;
			}
			
			if (old.size() > 0 && newCnt.size() > 0 && (old.size() == newCnt.size() || old.size() > newCnt.size()))
			{
				ArrayList<NanogranCrossout> usedRuns = new ArrayList<NanogranCrossout>();
				ArrayList<NanogranCrossout> usedClues = new ArrayList<NanogranCrossout>();
				int cmk = 0;
				
				for (int i = 0; i < old.size(); i++)
				{			
					for (int j = 0; j < newCnt.size(); j++)
					{
						NanogranCrossout o = old.get(i);
						NanogranCrossout n = newCnt.get(j);
						
						if (usedRuns.contains(n) || usedClues.contains(o))
							continue;
						
						if (o.value != n.value)
							continue;				
								
						int sumFoll = 0;
							
						for (int k = i + 1; k < old.size(); k++)
						{							
							sumFoll += old.get(k).value;
							if (k != old.size() - 1)
								sumFoll++;
						}
						
						if (n.x + n.value + sumFoll > Colls)
							continue;
						
						int sumPred = 0;
						
						for (int h = i - 1; h >= 0; h--)
						{							
							sumPred += old.get(h).value;
							if (h != 0)
								sumPred++;
						}
						
						if (n.x - _xQuest - sumPred < 0)
							continue;
						
						if (cmk != usedRuns.size())
							continue;
						
						cmk++;
						_bufferMatrix[o.x][o.y] = FILL_MARK;
						usedRuns.add(n);
						usedClues.add(o);
					}
				}					
			}			
			
			for (int i = 0; i < old.size(); i++)
			{
				_matrix[old.get(i).x][old.get(i).y].mark = _bufferMatrix[old.get(i).x][old.get(i).y];
			}
		}	
		
		//столбцы
		for (int x = _xQuest; x < Colls; x++)
		{			
			ArrayList<NanogranCrossout> old = new ArrayList<NanogranCrossout>();
			
			for (int y = 0; y < _yQuest; y++)
			{
				if (_matrix[x][y].type == NonogramItemType.Task && _matrix[x][y].value > 0)
					old.add(new NanogranCrossout(x, y, _matrix[x][y].value));
			}
			
			ArrayList<NanogranCrossout> newCnt = new ArrayList<NanogranCrossout>();
			int count = 0;
			for (int y = _yQuest; y < Rows; y++)
			{	
				int mark = _matrix[x][y].mark;
					
				for (NonogramItem n : _currentLine)
					if (n.x == x && n.y == y)
						mark = n.mark;
									
				if (mark == FILL_MARK)
					count++;

				if (mark != FILL_MARK && count != 0) {
					newCnt.add(new NanogranCrossout(-1, y - count, count));
				} else if (y == Rows - 1 && count != 0) {
					newCnt.add(new NanogranCrossout(-1, y - count + 1, count));
				} else
					continue;

				count = 0;
			}
			
			for (int i = 0; i < old.size(); i++)
			{
				_bufferMatrix[old.get(i).x][old.get(i).y] = EMPTY_MARK;
			}
			
			if (old.size() > 0 && newCnt.size() > 0 && (old.size() == newCnt.size() || old.size() > newCnt.size()))
			{
				ArrayList<NanogranCrossout> usedRuns = new ArrayList<NanogranCrossout>();
				ArrayList<NanogranCrossout> usedClues = new ArrayList<NanogranCrossout>();
				int cmk = 0;
				
				for (int i = 0; i < old.size(); i++)
				{			
					for (int j = 0; j < newCnt.size(); j++)
					{
						NanogranCrossout o = old.get(i);
						NanogranCrossout n = newCnt.get(j);
						
						if (usedRuns.contains(n) || usedClues.contains(o))
							continue;
						
						if (o.value != n.value)
							continue;
						
						int sumFoll = 0;
							
						for (int k = i + 1; k < old.size(); k++)
						{							
							sumFoll += old.get(k).value;
							if (k != old.size() - 1)
								sumFoll++;
						}
						
						if (n.y + n.value + sumFoll > Rows)
							continue;
						
						int sumPred = 0;
						
						for (int h = i - 1; h >= 0; h--)
						{							
							sumPred += old.get(h).value;
							if (h != 0)
								sumPred++;
						}
						
						if (n.y - _yQuest - sumPred < 0)
							continue;
						
						if (cmk != usedRuns.size())
							continue;
						
						cmk++;
						_bufferMatrix[o.x][o.y] = FILL_MARK;
						usedRuns.add(n);
						usedClues.add(o);
					}
				}					
			}
			
			for (int i = 0; i < old.size(); i++)
			{
				_matrix[old.get(i).x][old.get(i).y].mark = _bufferMatrix[old.get(i).x][old.get(i).y];
			}
		}
		
		_parent.redraw();
	}
	
	protected void setTransparent() {		
		_settings.cell_color.setA(0.02f);
		_settings.cell_border_color.setA(0.02f);

		_settings.header_cell_color.setA(0.02f);
		_settings.header_border_color.setA(0.02f);

		_settings.outer_border_color.setA(0.02f);
		_settings.inner_border_color.setA(0.02f);
		_settings.delimiter_border_color.setA(0.02f);

		_settings.text_color.setA(0.02f);
		_settings.header_text_color.setA(0.02f);

		_settings.select_color.setA(0.02f);
		_settings.mark_color.setA(0.8f);
	}
	
	@Override
	public boolean hasReset() {
		return true;
	}
	
	@Override
	public boolean applyHint() {
		return true;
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
	public void lostFocus() {
		if (_selectedKey == 7)
			selectKey(_lastSelectedKey);
	}
	
	public void ensureCursorVisible() {
		float tileSize = _scale * _tileSize;
		
		float cx = finger.x * _scale + _dx;
		float cy = finger.y * _scale + _dy;
		float moveX = _dx;
		float moveY = _dy;
		float height = _parent.ScreenHeight - (Game.mKeyboard != null && Game.mKeyboard.isVisible() ? Game.mKeyboard.getVisibleHeight() : 0);

		if (cx - tileSize < 0) {
			moveX = _dx - cx + tileSize;
		} else if (cx + tileSize > _parent.ScreenWidth) {
			moveX = _dx - (cx + tileSize - _parent.ScreenWidth);
		}

		if (cy - tileSize < 0) {
			moveY = _dy - cy + tileSize;
		} else if (cy + tileSize > height) {
			moveY = _dy - (cy + tileSize - height);
		}

		if (moveX > 0 || (moveX + _dw - _parent.ScreenWidth + tileSize < 0))
			moveX = _dx;

		if (moveY > 0 || (moveY + _dh - height + tileSize < 0))
			moveY = _dy;		

		float offsetX = moveX - _dx + _parent.getPageX() + _parent.getPageWidth() - _parent.ScreenWidth;
		
		if (offsetX < 0)
			moveX = _dx;
		
		_parent.moveTo(moveX - (_dx - _parent.Dx), moveY - (_dy - _parent.Dy));
	}
	
	@Override
	public void keyboardSizeChanged(int height) {		
		ensureCursorVisible();
	}
	private void addHist(ArrayList<NonogramItem> old,
			ArrayList<NonogramItem> curr) {
		if (old == null || curr == null)
			return;

		boolean isEqualed = true;

		for (int i = 0; i < curr.size(); i++) {
			NonogramItem c = curr.get(i);

			NonogramItem o = null;
			for (int k = 0; k < old.size(); k++) {
				if (old.get(k).x == c.x && old.get(k).y == c.y) {
					o = old.get(k);
					break;
				}
			}

			if (o == null)
				continue;

			if (c.mark != o.mark) {
				isEqualed = false;
				break;
			}
		}

		if (isEqualed)
			return;

		if (_historySeek != -1) {
			while (_historySeek < _history.size())
				_history.pop();
		}

		_history.push(new HistoryItem<ArrayList<NonogramItem>>(old, curr));
		_historySeek = _history.size();

		Game.mKeyboard.setEnabledButton('\u0003', true);
		Game.mKeyboard.setEnabledButton('\u0004', false);
	}
	
	private boolean isFillKey(int cd)
	{
		return cd > 5000 && cd < 5020;
	}
	
	private boolean isFillMark(int cd)
	{
		return cd > 0 && cd < 20;
	}
}
