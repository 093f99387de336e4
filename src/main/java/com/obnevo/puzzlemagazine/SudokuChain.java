package com.obnevo.puzzlemagazine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

import javax.microedition.khronos.opengles.GL10;

public class SudokuChain extends PageObject
{
	private final float _tileSize = 64f;
	
	private int CursorX;
	private int CursorY;
	
	private final int Colls;
	private final int Rows;
	
    protected float _dx, _dy, _dw, _dh;
    
	
	private final SudokuElement _settings;
	
	private final Context _context;
	private final AngleSurfaceView _view;
	private final SudokuItem[][] _matrix;
	private final float _w, _h;
	protected float _scale;
	
	private ArrayList<Chain> _chains;
	
	private AngleVector mClickPosition = new AngleVector();
	private float _mscale;
	
	private SudokuItem _selected = null;
	
	 private char[] _chars = new char[]{'1','2','3','4','5','6','7','8','9'};
	 
	    /**
	     * Texture indexes for cursor elipse
	     * */
	    protected int[] _cursor = new int[]{593,999,128,-128};
	    
	    /**
	     * Array for texture coordinates of a character
	     * */
	    protected int[] mTextureIV = new int[4];
	    
	 private boolean _isWin = false;
	 private char _highlightedChar = 0;
    
	
    public SudokuChain(AngleSurfaceView view, Context context, PageScreen parent, PageObjectElement src)
    {
        super(parent, src, false);
        _settings = (SudokuElement)src; 
        _view = view;
        _context = context;
        
        Pair<SudokuItem[][], ArrayList<ArrayList<Point>>> data = FormatReader.readSudokuChain(_parent.Magazine.id, src.src, _settings);
        
        _matrix = data.A;
       
        _chains = new ArrayList<Chain>();
        
        for (int i = 0; i < data.B.size(); i++)
        {
        	Chain c = new Chain();
        	c.items = data.B.get(i);
        	if (_settings.mosaic_colors.length != 0)
        	{
        		c.color = _settings.mosaic_colors[i % _settings.mosaic_colors.length];
        	} else
        	{
        		c.color = _settings.border_color;
        	}
        	_chains.add(c);
        }
        
        Colls = _matrix.length;
        Rows = _matrix[0].length;
        
        _w = Colls * _tileSize; 
        _h = Rows * _tileSize;
        
        Load();
        checkWin();
    }
    
    
    @Override
    public void renderTex(Paint paint, Canvas tex, float dx, float dy, float screen_width, float screen_height, float new_screen_dx, float new_screen_dy, float zoom)
    {
    	float scale = Math.min(screen_height / _h, screen_width / _w);
    	float h = scale * _tileSize;
    	
    	renderCells(paint, tex, dx, dy, h, scale);
    	renderText(paint, tex, dx, dy, h, scale);
    }


	private void renderCells(Paint paint, Canvas tex, float dx, float dy, float h, float scale)
	{
		Paint pathpaint = new Paint();
    	pathpaint.setColor(_settings.cell_border_color.getColor());
		float border_stroke_size = (float)Math.floor(_settings.grid_stroke_size * scale); 
        if (border_stroke_size < 1f)
        {
        	border_stroke_size = 1f;
        }
    	pathpaint.setAntiAlias(true);
    	pathpaint.setStrokeWidth(border_stroke_size);
    	pathpaint.setStyle(Paint.Style.STROKE);
	    Paint pe = new Paint();
	    pe.setStyle(Paint.Style.FILL);
	    
	    Paint wallpaint = new Paint();
	    wallpaint.setStyle(Paint.Style.STROKE);
	    wallpaint.setColor(_settings.border_color.getColor());
	    border_stroke_size = (float)Math.ceil(_settings.border_stroke_size * scale); 
        if (border_stroke_size < 1f)
        {
        	border_stroke_size = 1f;
        }
	    wallpaint.setStrokeWidth(border_stroke_size);
	    
	    pe.setColor(_settings.cell_color.getColor());
	    
	    Paint tpaint = new Paint();
	    tpaint.setStyle(Paint.Style.STROKE);
	    tpaint.setColor(_settings.septa_stroke_color.getColor());
	    border_stroke_size = (float)Math.ceil(_settings.septa_stroke_size * scale); 
        if (border_stroke_size < 1f)
        {
        	border_stroke_size = 1f;
        }
		tpaint.setStrokeWidth(border_stroke_size);
		
		try
		{
			for (Chain c : _chains)
			{
	            for (int p = 0; p < c.items.size() - 1; p++)
	            {
		            Point p1 = c.items.get(p);
		            Point p2 = c.items.get(p + 1);
		            
		            float sy1 = dy + p1.y * h;
		            float sx1 = dx + p1.x * h;
		            float sy2 = dy + p2.y * h;
		            float sx2 = dx + p2.x * h;

		            tpaint.setColor(c.color.getColor());
		            tex.drawLine(sx1 + h / 2, sy1 + h / 2, 
		    				sx2 + h / 2, sy2 + h / 2, tpaint);
	            }
			}
		}
		catch (Exception e)
		{
			DBUtil.postError(e, ", " + _settings.src);
		}

		Paint prt = null;
		if (isDone())
		{
			prt = new Paint();
			prt.setStyle(Paint.Style.FILL);
	    	prt.setColor(Color.argb(220, 255, 255, 255));
		}
    	
		for(int y = 0; y < Rows; y ++)
		{
			float sy = dy + y * h;
			for(int x = 0; x < Colls; x ++)
			{
				float sx = dx + x * h;

				tex.drawCircle(sx + h / 2, sy + h / 2, h / 2.5f, pe);
				if (isDone())
				{
					tex.drawCircle(sx + h / 2, sy + h / 2, h / 2.5f, prt);
				}
			}
		}
		
		for (Chain c : _chains)
		{
            for(Point p : c.items)
            {
                float sy = dy + p.y * h;
                float sx = dx + p.x * h;
                
                pathpaint.setColor(c.color.getColor());
                
                tex.drawCircle(sx + h / 2, sy + h / 2, h / 2.5f, pathpaint);
            }
		}
	}


	private void renderText(Paint paint, Canvas tex, float dx, float dy, float h, float scale)
	{
		paint.setColor(_settings.fixed_color.getColor());
		paint.setLinearText(true);
		paint.setStyle(Paint.Style.FILL);
		paint.setAntiAlias(true);
		paint.setTextAlign(Paint.Align.LEFT);
		
		paint.setTypeface(Game.mDefaultCrossFontTypeFace);
		paint.setFakeBoldText(true);
	    
		float stdSize = (int)(h / 1.7f);
	    paint.setTextSize((int)(stdSize));
	    
	    float fontSize = paint.getTextSize();
	    float fdx = h / 2f - fontSize * 2.05f;
	    	    
	    for(int y = 0; y < Rows; y ++)
	    {
	    	float sy = dy + y * h;
	    	for(int x = 0; x < Colls; x ++)
	    	{
	    		if (_matrix[x][y].isTask || isDone())
	    		{
		    		float sx = dx + x * h;

		    		float wd = h / 2f - paint.measureText("" + _matrix[x][y].c) / 2f;
		    		tex.drawText("" + _matrix[x][y].c, sx + wd, sy - fdx, paint);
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
		
		float additionalSize = _tileSize * _scale / 2.5f * 2f;
		float dh = (_tileSize * _scale - additionalSize) / 2f;
		float offsetY, offsetX;
		for(int y = 0; y < Rows; y ++)
	    {
			offsetY = y * _tileSize * _scale + _dy;
	    	for(int x = 0; x < Colls; x ++)
	    	{
	    		offsetX = x * _tileSize * _scale + _dx;
	    		
				if (_highlightedChar != 0 && _matrix[x][y].c == _highlightedChar)
				{
					if (_selected == null || !(_selected.x == x && _selected.y == y))
					{
				    	gl.glColor4f(_settings.highlight_color.fr, _settings.highlight_color.fg, _settings.highlight_color.fb, _settings.highlight_color.fa);
						G.draw(gl, _cursor, offsetX + dh, offsetY + dh, additionalSize, additionalSize);
					}
				}
				else if (_highlightedChar != 0 && contains(_matrix[x][y].chars, _highlightedChar))
				{
					if (_selected == null || !(_selected.x == x && _selected.y == y))
					{
				    	gl.glColor4f(_settings.highlight_many_numbers_color.fr, _settings.highlight_many_numbers_color.fg, _settings.highlight_many_numbers_color.fb, _settings.highlight_many_numbers_color.fa);
						G.draw(gl, _cursor, offsetX + dh, offsetY + dh, additionalSize, additionalSize);
					}
				}
	    	}
	    }

		if (focused && _selected != null)
		{
	    	gl.glColor4f(_settings.select_color.fr / 1.5f, _settings.select_color.fg / 1.5f, _settings.select_color.fb / 1.5f, _settings.select_color.fa / 1.5f);
			offsetX = _selected.x * _tileSize * _scale + _dx;
			offsetY = _selected.y * _tileSize * _scale + _dy;
			G.draw(gl, _cursor, offsetX + dh, offsetY + dh, additionalSize, additionalSize);
		}

		AngleFont font = Game.crossFont;
		G.bindTexture(font.mTexture, gl, GL10.GL_LINEAR);
		
	    gl.glColor4f(1f, 1f, 1f, 1f);
	    gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
	    gl.glColor4f(_settings.text_color.fr, _settings.text_color.fg, _settings.text_color.fb, _settings.text_color.fa);
	    
		for(int y = 0; y < Rows; y ++)
	    {
			offsetY = y * _tileSize * _scale + _dy;
	    	for(int x = 0; x < Colls; x ++)
	    	{
	    		if (_matrix[x][y].isTask)
	    		{
	    			continue;
	    		}
	    		offsetX = x * _tileSize * _scale + _dx;

	    		int crossFont = com.obnevo.puzzlemagazine.Settings.CROSS_FONT;
	    		float stdfs = 1f;
	    		
				if (crossFont == 2)
				{
					stdfs = 1.3f;
				} else
				{
					stdfs = 1.38f;
				}
	    		
	    		char aChar = _matrix[x][y].c;
	    		if (aChar != 0)
	    		{
		    		stdfs *= 0.3f;
		    		
		    		float aHeight = font.mHeight * _scale * stdfs;
		    		float aWidth = font.charWidth(aChar) * _scale * stdfs;

		    		float dfx = 0f, dfy = 0f;
		    		if (aChar == '1')
		    		{
		    			dfx = -6f * _scale * stdfs;
		    		} else if (aChar == '5')
		    		{
		    			dfy = 4f * _scale * stdfs;
		    		} else if (aChar == '3')
		    		{
		    			dfy = 4f * _scale * stdfs;
		    		} else if (aChar == '7')
		    		{
		    			dfy = 6f * _scale * stdfs;
		    		} else if (aChar == '8')
		    		{
		    			dfy = 6f * _scale * stdfs;
		    		}

		    		float deltaY = 0f;
					if (crossFont == 2)
					{
						deltaY = aHeight * 0.38f;
					} else if (crossFont == 1)
					{
						deltaY = aHeight * 0.32f;
					} else 
					{
						deltaY = aHeight * 0.38f;
					}

					float dwx = offsetX + _tileSize * _scale / 2f - aWidth / 2f + dfx;
					float dwy = offsetY + aHeight/1.9f + dfy- deltaY; 
				
					font.charTextureInt(aChar, mTextureIV);
					G.draw(gl, mTextureIV, dwx , dwy, aWidth, aHeight);
	    		}
	    		else
	    		{
	    			stdfs *= 0.7f;

					for (int i = 0; i < _matrix[x][y].chars.length; i++)
					{
						char virtualChar = _matrix[x][y].chars[i];
						if (virtualChar != 0)
						{
				    		float aHeight = (additionalSize / 3.3f)* stdfs;
				    		float aWidth = (51.2f - 2f * _scale) * font.charWidth(virtualChar) / 
				    							font.mHeight * _scale * 0.3f * stdfs;

				    		float dwx = offsetX + 2f * _scale + dh + 
				    					(additionalSize - 26f * _scale) / 2f * (i % 3) + 11f * _scale - aWidth / 2f; 
				    		float dwy = offsetY + 2f * _scale + dh + 
				    					(15f * (i / 3) + 3f) * _scale;

				    		
				    		font.charTextureInt(virtualChar, mTextureIV);
				    		
				    		
					    	G.draw(gl, mTextureIV, dwx , dwy, aWidth, aHeight);
						}
					}
	    		}
	    	}
	    }

		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		super.draw(gl);
    }


	private boolean contains(char[] chars, char highlightedChar)
	{
		if (chars == null || highlightedChar == 0)
		{
			return false;
		}

		for (char c : chars)
		{
			if (c == highlightedChar)
			{
				return true;
			}
		}
		return false;
	}


	@Override
	public void step(float delta)
    {
   		super.step(delta);

    }
	

	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{
		if (isDone())
		{
			return false;
		}

		switch(event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
			{
                _mscale = _scale;
                mClickPosition.mX = event.getX();
                mClickPosition.mY = event.getY();
			} break;
			case MotionEvent.ACTION_UP:
			{
                if (_mscale == _scale && mClickPosition.distance(event.getX(), event.getY()) < 20f)
                {
                    int x = (int)((event.getX() - _dx) / _scale);
                    int y = (int)((event.getY() - _dy) / _scale);

                    if(x > 0 && x < _w && y > 0 && y < _h)
                    {
                    	_parent.focus(this);
                    	
                    	if (Game.mKeyboard != null)
                    	{
                            if (!Game.mKeyboard.isVisible() || Game.mKeyboard.mCurrentType != KeyboardView.KeyboardType.sudoku)
                            {
    	                    	_parent.showKeyboard(KeyboardView.KeyboardType.sudoku, this);
                                Game.mKeyboard.setEnabledButton('\u0003', _historySeek > 0);
                                Game.mKeyboard.setEnabledButton('\u0004', _historySeek >= 0 && _historySeek < _history.size());
                            }
                    	}
                    	
                    	doClick(x, y);
                    }
                    else
                    {
                    	focused = false;
                    }
	            }

			} break;
		}

		return false;
	}


	private void doClick(int x, int y)
	{
    	CursorX = (int)(x / _tileSize);
    	CursorY = (int)(y / _tileSize);
    	
    	CursorX = CursorX < 0 ? 0 : CursorX;
    	CursorY = CursorY < 0 ? 0 : CursorY;

    	CursorX = CursorX >= Colls ? Colls - 1 : CursorX;
    	CursorY = CursorY >= Rows ? Rows - 1 : CursorY;

    	_selected = null;
    	if (!_matrix[CursorX][CursorY].isTask)
    	{
    		_selected = _matrix[CursorX][CursorY];
    		
    		if(_selected != null && Game.mKeyboard != null)
    		{
    			Game.mKeyboard.setCharsSelected(_selected.chars);
    		}
    	} else if (Game.mKeyboard != null)
    	{
    		Game.mKeyboard.setCharsSelected(null);
    	}
    	
    	_highlightedChar = _matrix[CursorX][CursorY].c;
	}
    
    private Stack<HistoryItem<SudokuItem>> _history = new Stack<HistoryItem<SudokuItem>>();
    private int _historySeek = -1;


	@Override
	public boolean keyPress(KeyEvent event, ArrayList<String> diffKey, int front,
			int key)
	{
		if (isDone())
		{
			return false;
		}

		// keyboard buttons are mapped to key codes; everything else is treated as a character
		int keyCode = 0;
		if (key != -1)
		{
			switch (key)
			{
				case 0:
					return true;
				case 1:
					keyCode = KeyEvent.KEYCODE_DEL;
					break;
				case 2:
					keyCode = KeyEvent.KEYCODE_SPACE;
					break;
				case 3:
				{
	                if (_historySeek <= 0)
	                {
	                    return true;
	                }
	                _historySeek--;
	                HistoryItem<SudokuItem> it = _history.get(_historySeek);
	                _matrix[it.last.x][it.last.y].c = it.last.c;
	                _matrix[it.last.x][it.last.y].chars = it.last.clone().chars;
	                _selected = _matrix[it.last.x][it.last.y];
	                CursorX = it.last.x;
	                CursorY = it.last.y;
	                ensureCursorVisible();
	                onChange();

	                if (_historySeek <= 0)
	                {
	                    Game.mKeyboard.setEnabledButton('\u0003', false);
	                }
	                Game.mKeyboard.setEnabledButton('\u0004', true);
					return true;
				}
				case 5:
				{
                    if (_selected == null)
                    {
                        return false;
                    }

                    if (_selected.c == 0)
                    {
                        SudokuItem prev = _selected.clone();
                        char c = 0;
                        int count = 0;
                        for (int i = 0; i < _selected.chars.length; i++)
                        {
                            if (_selected.chars[i] == 0)
                            {
                                count++;
                                c = _selected.chars[i] = _chars[i];
                            }
                            else
                            {
                                _selected.chars[i] = 0;
                            }
                        }
                        _selected.c = count == 1 ? c : 0;

                        addHist(prev, _selected);
                        onChange();
                    } else
                    {
                        SudokuItem prev = _selected.clone();
                        for (int i = 0; i < _selected.chars.length; i++)
                        {
                            _selected.chars[i] = (_chars[i] == _selected.c ? 0 : _chars[i]);
                        }
                        _selected.c = 0;
                        addHist(prev, _selected);
                        onChange();
					}			
					return true;
				}
				case 4:
				{
	                if (_historySeek < 0 || _historySeek >= _history.size())
	                {
	                    return true;
	                }
	                HistoryItem<SudokuItem> it = _history.get(_historySeek);
	                _matrix[it.current.x][it.current.y].c = it.current.c;
	                _matrix[it.current.x][it.current.y].chars = it.current.clone().chars;
	                _selected = _matrix[it.current.x][it.current.y];
	                CursorX = it.current.x;
	                CursorY = it.current.y;
	                ensureCursorVisible();
	                onChange();

	                _historySeek++;
	                
	                if (_historySeek < 0 || _historySeek >= _history.size())
	                {
	                    Game.mKeyboard.setEnabledButton('\u0004', false);
	                }
	                Game.mKeyboard.setEnabledButton('\u0003', true);
					return true;
				}
				case 6:
					return true;
			}
		}


		if (_selected == null)
		{
			return false;
		}
		
		if (keyCode == KeyEvent.KEYCODE_DEL)
		{
	        SudokuItem prev = _selected.clone();
	        _selected.c = 0;
	        for (int i = 0; i < _selected.chars.length; i++)
	        {
	            _selected.chars[i] = 0;
	        }

	        addHist(prev, _selected);
	        onChange();
			return true;
		}

		SudokuItem prev = _selected.clone();
		char nc = new String(new char[]{(char)key}).toUpperCase().toCharArray()[0];
		
		int id = -1;
		for (int i = 0; i < _chars.length; i++)
		{
			if (_chars[i] == nc)
			{
				id = i;
				break;
			}
		}
		
		if (id == -1)
		{
			return true;
		}


		if (((front) & 1) == 1)
		{
			for (int i = 0; i < _selected.chars.length; i++)
			{
			    _selected.chars[i] = 0;
			}
		}

		_selected.chars[id] = (nc == _selected.chars[id] ? 0 : nc);

        int count = 0;
        char last = 0;
        for (int i = 0; i < _selected.chars.length; i++)
        {
            if (_selected.chars[i] != 0)
            {
                count++;
                last = _selected.chars[i];
            }
        }
        _selected.c = count == 1 ? last : 0;

        _highlightedChar = nc;
        addHist(prev, _selected);
		onChange();

		return true;
	}

    @Override
    public void updatePageState(float dx, float dy, float zoom)
    {
        _dx = dx + Settings.x * zoom;
        _dy = dy + Settings.y * zoom;
        _dw = _w * zoom;
        _dh = _h * zoom;

        _scale = Math.min(Settings.height * zoom  / _h, Settings.width * zoom / _w);
    }

    public void ensureCursorVisible()
    {
        float tileSize = _tileSize * _scale;
        float tileX = _dx + CursorX * tileSize;
        float tileY = _dy + CursorY * tileSize;

        float newDx = _dx;
        float newDy = _dy;

        int keyboardCorrection = Game.mKeyboard != null && Game.mKeyboard.isVisible() ? Game.mKeyboard.getVisibleHeight() : 0;
        float height = _parent.ScreenHeight - keyboardCorrection;

        if (tileX < 0)
        {
            newDx += -tileX;
        } else if (tileX + tileSize > _parent.ScreenWidth)
        {
            newDx -= tileX + tileSize - _parent.ScreenWidth;
        }

        if (tileY < 0)
        {
            newDy += -tileY;
        } else if (tileY + tileSize > height)
        {
            newDy -= tileY + tileSize - height;
        }

        float deltaDx = newDx - (_dx - _parent.Dx);
        float deltaDy = newDy - (_dy - _parent.Dy);

        _parent.moveTo(deltaDx, deltaDy);
    }

    @Override
    public void keyboardSizeChanged(int visibleHeight)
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
            if (Game.mKeyboard != null)
            {
                Game.mKeyboard.setCharsSelected(_selected.chars);
            }
        }
        _parent.redraw();
    }


	@Override
	public void Load()
	{
		HashMap<String, String> data = CloudSaver.load(_parent.Magazine, this);
		
		if (data == null || data.size() == 0)
		{
			return;
		}
		
		String raw = data.get("save");
		
		if (raw == null)
		{
			return;
		}
		
		// each cell is stored as 5 chars: x, y, value, selected counter, candidate bit mask
		char x,y;
		short id;
		for (int i = 0; i < raw.length(); i+=5)
		{
			x = raw.charAt(i);
			y = raw.charAt(i + 1);
			
			this._matrix[x][y].c = raw.charAt(i + 2);
			char selectedCount = raw.charAt(i + 3);
			id = (short) raw.charAt(i + 4);
			
			for (int j = 0; j < this._matrix[x][y].chars.length; j++)
			{
				if ((id & 1 << j) != 0)
				{
					this._matrix[x][y].chars[j] = (""+(j+1)).charAt(0);
				}
			}
		}
		
		boolean isDone = "1".equals(data.get("isDone")); 
		setDone(isDone, false);
		
		if (isDone())
		{
			setTransparent();
		}
	}


	@Override
	public ArrayList<String[]> GetSaveData()
	{
		StringBuilder save = new StringBuilder(); 
		
		int id = 0;
		for (int i = 0; i < Colls; i++)
		{
			for (int j = 0; j < Rows; j++)
			{
				if (!_matrix[i][j].isTask && !_matrix[i][j].isEmpty())
				{
					save.append((char)i);
					save.append((char)j);
					save.append(_matrix[i][j].c);
					save.append((char)0); //for selected counter
					id = 0;
					for (int k = 0; k < _matrix[i][j].chars.length; k++)
					{
						if (_matrix[i][j].chars[k] != 0)
						{
							id |= 1 << k;
						}
					}
					save.append((char)id);
				}
			}
		}
		
		ArrayList<String[]> res = new ArrayList<String[]>();
		res.add(new String[]{"save", save.toString()});

		res.add(new String[]{"isDone", isDone() ? "1" : "0"});

		return res;
	}
    
    public void checkWin()
    {
        for(int j = 0; j < Rows; j ++)
        {
            for(int i = 0; i < Colls; i ++)
            {
                if(_matrix[i][j].c == 0)
                {
                    return;
                }

                for(int k = 0; k < Colls; k ++)
                {
                    if(_matrix[k][j].c == _matrix[i][j].c && k != i)
                    {
                        return;
                    }
                }
                for(int k = 0; k < Rows; k ++)
                {
                    if(_matrix[i][k].c == _matrix[i][j].c && k != j)
                    {
                        return;
                    }
                }
            }
        }

        for(Chain c : _chains)
        {
            for(int i = 0; i < c.items.size(); i ++)
            {
                for(int j = 0; j < c.items.size(); j ++)
                {
                    Point p1 = c.items.get(i);
                    Point p2 = c.items.get(j);
                    if (_matrix[p1.x][p1.y].c == _matrix[p2.x][p2.y].c &&
                            (p1.x != p2.x || p1.y != p2.y))
                    {
                        return;
                    }
                }
            }
        }

        if(!isDone())
        {
        	setDone(true);
        	_parent.reloadTexture();
        	focused = false;
        	_parent.hideKeyboard();
        	DBUtil.postScoreResult(_parent.Magazine, this);
        	setTransparent();

            int n_sud = Game.getIntCrypt("n_sud", 0) + 1;

            if (n_sud == 5)
            {
                Game.unlockAchivement(Game.r.getString(R.string.achievement_sudoku_novice));
            }

            if (n_sud == 25)
            {
                Game.unlockAchivement(Game.r.getString(R.string.achievement_sudoku_amateur));
            }

            if (n_sud == 100)
            {
                Game.unlockAchivement(Game.r.getString(R.string.achievement_sudoku_master));
            }

            Game.setIntCrypt("n_sud", n_sud);
        }
    }

    private void addHist(SudokuItem last, SudokuItem current)
    {
        if (_historySeek != -1)
        {
            while (_historySeek < _history.size())
            {
                _history.pop();
            }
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
		_settings.border_color.setA(0.3f);
		_settings.highlight_color.setA(0.3f);
		_settings.select_color.setA(0.3f);
		_settings.sub_task_color.setA(0.3f);
		_settings.sub_task_line_color.setA(0.3f);
		_settings.text_color.setA(0.3f);
		_settings.septa_stroke_color.setA(0.3f);
		if (_settings.mosaic_colors != null)
		{
			for (ElementColor c : _settings.mosaic_colors)
			{
				c.setA(0.3f);
			}
		}
	}


	@Override
	public void resetPuzzle()
	{
		for (int y = 0; y < Rows; y ++)
	    {
			
	    	for (int x = 0; x < Colls; x ++)
	    	{
	    		SudokuItem item = _matrix[x][y];
	    		if (!item.isTask)
	    		{
	    			item.c = 0;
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
	public boolean hasHelp()
	{
		return _settings.hasAnswers;
	}

	
	@Override
	public boolean hasReset()
	{
		return true;
	}
	
	@Override
	public String helpPreviewText()
	{
		return "";
	}

	@Override
	public boolean applyHint() {
		
		if (!_settings.hasAnswers)
		{
			return false;
		}

		for (int k = 0; k < _matrix[CursorX][CursorY].chars.length; k++)
		{
			_matrix[CursorX][CursorY].chars[k] = 0;
		}
		
		_matrix[CursorX][CursorY].c = _matrix[CursorX][CursorY].answer;
		for (int k = 0; k < _chars.length; k++)
		{
			if (_chars[k] == _matrix[CursorX][CursorY].answer)
			{
				_matrix[CursorX][CursorY].chars[k] = _matrix[CursorX][CursorY].answer;
			}
		}
		
		onChange();
		return true;
	}
}
