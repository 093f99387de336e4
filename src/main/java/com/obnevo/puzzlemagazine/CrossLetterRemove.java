/*
 * Runs a letter-grid puzzle in which the player taps cells to mark letters; it is solved when
 * exactly the cells with mask value 0 are marked. The grid comes from FormatReader.readTRLET, and
 * TileMatrix holds each cell's state indexed by column, then row. Touches toggle states while
 * holding mSync, the same lock draw() takes. renderTex paints the cell frames and letters into a
 * canvas texture, while draw() overlays the marked cells in GL until the puzzle is solved.
 * GetSaveData and Load turn the marks into a string and back, and a saved solved state rebuilds
 * the solution layout.
 */
package com.obnevo.puzzlemagazine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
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

public class CrossLetterRemove extends PageObject {

    /**
     * The column and row of the last touch-down, clamped into the grid by setCursor.
     */
    public int CursorY = 0;
    public int CursorX = 0;
    public int Colls;
    public int Rows;

    public int prevCursorY = 0;
    public int prevCursorX = 0;

    byte[][] CorrectMatrix;
    
    /**
     * Grid-space size of one cell; _w and _h give the grid's size in these units, and _scale maps
     * them to the screen.
     */
    protected final float _tileSize = 64;
    protected final AngleSurfaceView _view;
    protected final Context _context;

    PageObjectFillwordElement mSett;

    FillWordGrid Grid;
    
    byte[][] TileMatrix; // 6 - no fill, 1 - letter shown, 2 - clicked

    protected float _scale;
    
    protected float _width = 0; protected float _height = 0; 
    protected final float _w; protected final float _h;
    
    /**
     * _dx and _dy are the grid's on-screen top-left corner, and _dw and _dh its scaled size, all
     * set in updatePageState.
     */
    protected float _dx;
    protected float _dy;
    protected float _dw;
    protected float _dh;
    
    private AngleVector mClickPosition = new AngleVector();
    
    FillWordGrid.SolvedLine mCurrentLine;
    
    public CrossLetterRemove(AngleSurfaceView view, Context context, PageScreen parent, PageObjectElement element) {
    	super(parent, element, true);
    	
    	mSett = (PageObjectFillwordElement)element;
    	_view = view;
    	_context = context;
    	// The grid arrays are indexed [column][row], matching TileMatrix.
    	Grid = FormatReader.readTRLET(_parent.Magazine.id, mSett.id, element.src);
    	
    	TileMatrix = new byte[Grid.mGrid.length][Grid.mGrid[0].length];
 
    	Colls = Grid.mCols;
    	Rows = Grid.mRows;
        _w = (float)Colls * _tileSize; _h = (float)Rows * _tileSize;
        _width = _w; _height = _h;
    	
    	// Cells holding '.' start as holes (6); every other cell starts as a shown letter (1).
    	for (int i = 0; i < Rows; i++)
        	for (int j = 0; j < Colls; j++) {
            		TileMatrix[j][i] = (byte) (Grid.mGrid[j][i] == '.'?6:1);
 
        	}
    	
    	// Load runs last so that saved marks overwrite the initial states set above.
    	Load();
    }

    @Override
    public void updatePageState(float aMatrix, float dx, float scale) {
        // aMatrix and dx are the page's x and y offsets; adding Settings.x and Settings.y, scaled,
        // gives the grid's screen origin.
        _dx = aMatrix + Settings.x * scale;
        _dy = dx + Settings.y * scale;
        _dw = _w * scale;
        _dh = _h * scale;
    	// Fits the grid in the settings box keeping its aspect: a 300 by 500 box at page scale 1,
    	// for a 320 by 512 grid, gives min(0.9375, 0.977) = 0.9375.
    	_scale = Math.min((float)(Settings.height * scale) / _h, (float)(Settings.width * scale)/ _w);
    }
    
    private float _mscale;
    private boolean my_handle;
    private Object mSync = new Object();
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	if (isDone()) return super.onTouchEvent(event);
    	// Converts the touch to grid units, then to a cell. With _scale 0.5, a touch 150 px right
    	// of _dx gives dx 300 and cx 4; small negative offsets truncate to cell 0.
    	int dx = (int)((event.getX() - _dx)/_scale);
    	int dy = (int)((event.getY() - _dy)/_scale);    
    	int cx = (int)(dx/_tileSize);
    	int cy = (int)(dy/_tileSize);
    	
    	synchronized(mSync) {
	    	switch(event.getAction()) {
		    	case MotionEvent.ACTION_DOWN:
	    			_mscale = _scale;
	    			mClickPosition.mX = event.getX();
	    			mClickPosition.mY = event.getY();
	    			setCursor(dx,dy);
	    			// The touch is taken only if it lands within one step of the clamped cursor,
	    			// so touches more than about a cell outside the grid are ignored; holes are
	    			// never taken.
	    			my_handle = (Math.abs(cx - CursorX) + Math.abs(cy - CursorY)) > 1 ||
	    			TileMatrix[CursorX][CursorY] == 6?false:true;
	    			break;
	    		case MotionEvent.ACTION_UP:
	    			// A tap counts only if released within 20 px of where it went down; any other
	    			// release drops focus and reports the event as unhandled.
	    			if (my_handle && mClickPosition.distance(event.getX(), event.getY()) < 20) {
		    			_parent.focus(this);
		    			my_handle = false;
		    			Char_click();
		    			return true;
	    			}
	    			focused = false;
	    			break;
	    	}
    	}
		return false;
    }

	private void setCursor(int x, int y) {
		// Division truncates toward zero and then each axis is clamped; x 700 on a 10-column grid
		// gives 10, clamped to 9.
		CursorX = (int)(x/_tileSize);
		CursorY = (int)(y/_tileSize);
		CursorX = CursorX < 0 ? 0 : CursorX;
		CursorY = CursorY >= 0 ? CursorY : 0;
		CursorX = CursorX >= Colls ? Colls-1 : CursorX;
		CursorY = CursorY >= Rows ? Rows-1 : CursorY;
	}


    private void Char_click() {
    	// Toggles between shown (1) and marked (2); holes never reach here because the touch-down
    	// check rejects them.
    	TileMatrix[CursorX][CursorY] = (byte) (TileMatrix[CursorX][CursorY] == 1?2:1);
    	changed();
    	checkSolved();
	}
    
    public void checkSolved() {
    	if (isDone()) return;
    	boolean win = true;
        // The break leaves only the inner loop; the outer loop keeps scanning, but win can't
        // become true again.
        for (int i=0;i<Rows;i++)
        for (int j=0;j<Colls;j++)
        {
            // A mask-0 cell must be marked, and a cell with a non-zero mask must not be; holes
            // pass both tests.
            if (Grid.mGridMask[j][i] == 0 && TileMatrix[j][i] != 2 && TileMatrix[j][i] != 6)
            {
                win = false;
                break;
            }
            if (Grid.mGridMask[j][i] != 0 && TileMatrix[j][i] == 2)
            {
                win = false;
                break;
            }
        }

        if (win)
        {
        	// On a win the puzzle is set done, the score is posted, the element is made
        	// transparent and the page texture is rebuilt, so renderTex shows the solved look.
        	setDone(true);
        	changed();
        	DBUtil.postScoreResult(_parent.Magazine, this);
    		mSett.setTransparent();
        	// Redraw
        	_parent.reloadTexture();
        
        }
    }
    
    @Override
    public void renderTex(Paint mPaint, Canvas canvas, float x, float y,
			float parent_width, float parent_height, float live_with,
			float live_height, float angle) {
    	// Fits the grid into the given box with the same aspect rule as updatePageState.
    	float scale = Math.min((float)(parent_height) / _h, (float)(parent_width)/ _w);
        float tile_size = scale * _tileSize;
    	
        renderCells(mPaint, canvas, x, y, tile_size, scale);
        renderLetters(mPaint, canvas, x, y, tile_size, scale);
	}
    
    private void renderCells(Paint mPaint, Canvas canvas, float x,
			float y, float tile_size, float scale) {

    	Paint border_paint = new Paint();
    	border_paint.setColor(Color.argb(mSett.cell_border_color.a, 
    			mSett.cell_border_color.r, 
				mSett.cell_border_color.g, 
				mSett.cell_border_color.b));
    	// The inner cell border is the grid stroke, scaled and floored, and at least 1 px.
    	float cell_border_with = (float)Math.floor(mSett.grid_stroke_size*scale);
		cell_border_with = cell_border_with < 1?1:cell_border_with;
    	border_paint.setStyle(Paint.Style.FILL);
    	
    	Paint bg_paint = new Paint();
    	bg_paint.setStyle(Paint.Style.FILL);
    	bg_paint.setColor(Color.argb(mSett.hole_color.a, 
    			mSett.hole_color.r, 
				mSett.hole_color.g, 
				mSett.hole_color.b));
    	
    	Paint cell_paint = new Paint();
    	cell_paint.setColor(Color.argb(mSett.cell_color.a, 
    			mSett.cell_color.r, 
				mSett.cell_color.g, 
				mSett.cell_color.b));
    	cell_paint.setStyle(Paint.Style.FILL);
    	
    	Paint clear_paint = new Paint();
    	clear_paint.setStyle(Paint.Style.FILL);
    	clear_paint.setColor(Color.argb(mSett.border_color.a, 
    			mSett.border_color.r, 
				mSett.border_color.g, 
				mSett.border_color.b));
    	
    	// The outer frame extends past each cell by the scaled border stroke minus the cell
    	// border, rounded up, and at least 1; stroke 6, cell border 1 and scale 0.75 give
    	// ceil(3.5) = 4.
    	float border_size = (float)Math.ceil(mSett.border_stroke_size * scale - cell_border_with);
    	border_size = border_size < 1? 1 : border_size;
    	// The first pass draws every frame and hole fill before any cell face, so a neighbour's
    	// oversized frame can't cover a face drawn earlier.
    	for(int j = 0; j < Rows; j++) {
			float dy = (float)(y + j*tile_size);
			for (int i = 0; i < Colls; i++) {
				float dx = (float)(x + i*tile_size);
				switch(TileMatrix[i][j]) {
				case 6: // no fill
					// hole fill when enough neighbours are cells
					float count = 0;
					if (i != 0 && TileMatrix[i-1][j] != 6) count++;
					if (i != Colls-1 && TileMatrix[i+1][j] != 6) count++;
					if (j != 0 && TileMatrix[i][j-1] != 6) count++;
					if (j != Rows-1 && TileMatrix[i][j+1] != 6) count++;
					// fill_holes_type sets how many non-hole neighbours, out of up to four, a hole
					// needs before it is filled; edge holes have fewer neighbours to count.
					if (count >= mSett.fill_holes_type)
		    		canvas.drawRect(new RectF(dx - border_size, dy-border_size, dx+tile_size+border_size, dy+tile_size+border_size), 
		    				bg_paint);
	    			break;
				default:
					// paint border
		    		canvas.drawRect(new RectF(dx - border_size, dy-border_size, dx+tile_size+border_size, dy+tile_size+border_size), 
		    				clear_paint);
				}
			}
		}
    	for(int j = 0; j < Rows; j++) {
			float dy = (float)(y + j*tile_size);
			for (int i = 0; i < Colls; i++) {
				float dx = (float)(x + i*tile_size);
				switch(TileMatrix[i][j]) {
		    		case 1: // CELL
		    			// cell_paint keeps its last colour between cells, so a shown cell resets
		    			// it after a marked one. Before solving it stays cell_color, and draw()
		    			// highlights the marked cells instead.
		    			if (isDone()) {
			    			cell_paint.setColor(Color.argb(mSett.cell_color.a, 
				    			mSett.cell_color.r, 
								mSett.cell_color.g, 
								mSett.cell_color.b));
		    			}
		    			break;
		    		case 2: // selected
		    			if (isDone())
			    			cell_paint.setColor(Color.argb(mSett.select_color.a, 
				    			mSett.select_color.r, 
								mSett.select_color.g, 
								mSett.select_color.b));
		    			break;
		    		default:
		    			continue;
				}
				// paint clean cell
				canvas.drawRect(new RectF(dx, dy, dx+tile_size, dy+tile_size), border_paint);
				canvas.drawRect(new RectF(dx+cell_border_with, dy+cell_border_with, dx+tile_size-cell_border_with, dy+tile_size-cell_border_with), cell_paint);
			}
		}
		
	}

	/**
	 * Draws the letters of shown cells (state 1) bold and centred, in the valid text colour once
	 * solved and the normal text colour before.
	 */
	private void renderText(Paint mPaint, Canvas canvas, float x,
            float y, float tile_size, float scale) {
		mPaint.setColor(isDone()?mSett.valid_text_color.getColor():mSett.text_color.getColor());
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setAntiAlias(true);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTypeface(Typeface.DEFAULT_BOLD);
        mPaint.setTextSize(tile_size*0.8f);
        
        Rect rect = new Rect();
        for(int j = 0; j < Rows; j++) {
			for (int i = 0; i < Colls; i++) {
				switch(TileMatrix[i][j]) {
		    		case 1: // letter shown
				        float dy = y + j*tile_size + tile_size/2f + mPaint.getTextSize()/3f;
				        float dx = x + i*tile_size + tile_size/2f;
				        canvas.drawText(""+Grid.mGrid[i][j], dx, dy, mPaint);
		    			break;
		    		default:
		    			continue;
				}
			}
		}
		
	}
    
    private void renderLetters(Paint mPaint, Canvas canvas, float x,
            float y, float tile_size, float scale) {
    	mPaint.setColor(mSett.text_color.getColor());
        mPaint.setLinearText(true);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setAntiAlias(true);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextScaleX(1);
        mPaint.setTypeface(Game.mDefaultCrossFontTypeFace);
        mPaint.setTextSize(tile_size*0.6f);
        
        // Draws every non-zero grid character except marked cells once solved, so the finished
        // grid shows only the remaining letters.
        for(int j = 0; j < Rows; j++) {
			for (int i = 0; i < Colls; i++) {
    			char mLetter = Grid.mGrid[i][j];
				if (mLetter == 0 ||
					isDone() && TileMatrix[i][j] == 2) continue;
		        // The baseline sits half the text size below the cell centre, raised by 4 scaled
		        // px.
		        float dy = y + j*tile_size + tile_size/2f + mPaint.getTextSize()/2f - 4f*scale;
		        float dx = x + i*tile_size + tile_size/2f;
		        canvas.drawText(""+mLetter, dx, dy, mPaint);
			}
		}
		
	}

    /**
     * A four-int rectangle passed to G.draw, with Game.mGameTexture bound, for each marked cell;
     * its height is stored as a negative value.
     */
    protected int[] _cursor = {688,23,16,-16};
    
	@Override
	public void draw(GL10 gl) {
		// Once solved, the marks are part of the canvas texture, so only the parent drawing runs.
		if (isDone()) {
			super.draw(gl);
			return;
		}
		
		
		// Holds the same lock as onTouchEvent, so a toggle can't change TileMatrix in the middle
		// of a frame.
		synchronized(mSync) {
			G.bindTexture(Game.mGameTexture, gl, GL10.GL_LINEAR);
			
			float bs = (float)Math.floor(mSett.grid_stroke_size*_scale);
			for(int j = 0; j < Rows; j++) {
				float dy = (float)(_dy + j*_tileSize*_scale);
				for (int i = 0; i < Colls; i++) {
					float dx = (float)(_dx + i*_tileSize*_scale);
					switch (TileMatrix[i][j]) {
						case 6: // no fill
						case 1: // CELL
						case 3:
							continue;
						case 2: // selected
							gl.glColor4f(
									mSett.select_color.fr, 
									mSett.select_color.fg, 
									mSett.select_color.fb, 
									mSett.select_color.fa);
							// Each marked cell is tinted with select_color and inset by the grid
							// stroke on both sides, its size rounded to whole pixels.
							G.draw(gl, _cursor, dx+bs, dy+bs, 
									(int)(_tileSize*_scale - 2*bs +0.5f), (int)(_tileSize*_scale - 2*bs +0.5f));
							break;
						default:
							continue;
					}
				}
			
			}
		}

		super.draw(gl);
	}
	
	@Override
	public ArrayList<String[]> GetSaveData()
    {
	    ArrayList<String[]> dlst = new ArrayList<String[]>();
	    if (!isDone())
	    {
	        String settings = "";

	        for (int i = 0; i < Rows; ++i)
	        {
	            for (int j = 0; j < Colls; ++j)
	            {
	                if (TileMatrix[j][i] == 2)
	                {
	                	// Packs the column into the high byte and the row into the low byte, so
	                	// rows must stay below 256; column 2, row 5 gives char 517.
	                	int v = ((j << 8) | (i));
	                	char cc = (char)v;
	                	// Char 13 (column 0, row 13) is written as 1013 and mapped back in Load.
	                	if (cc == '\r') cc = (char) 1013;
	                    settings = settings + cc;
	                }
	            }
	        }

	        String[] s = new String[2];
	        s[0] = "matrix";
	        s[1] = settings;
	        dlst.add(s);
	    }
	    else
	    {
	        // A solved puzzle stores no matrix; Load rebuilds the marks from the mask instead.
	        String[] s = new String[2];
	        s[0] = "matrix";
	        s[1] = null;
	        dlst.add(s);
	    }
	    String[] s1 = new String[2];
        s1[0] = "isDone";
        s1[1] = isDone()?"1":"0";
        dlst.add(s1);
	    return dlst;
    }
	
	@Override
	public void Load()
    {
		HashMap<String,String> vals = CloudSaver.load(_parent.Magazine,this);
		// With nothing saved, the initial states from the constructor stay.
		if (vals == null || vals.size() == 0) return;
        
	    String settings = vals.get("matrix");
	    if (settings != null)
	    {	
	        for (int i=0; i < settings.length(); ++i)
	        {
            	// Undoes the 1013 substitution before splitting the char back into column and row.
            	short z = (short)settings.charAt(i);
	        	if (z == 1013) z = (short) '\r'; 
	            int x = z >> 8;
	            int y = z & 0xFF;
	            TileMatrix[x][y] = 2;
	        }
	        
	    }
	    setDone("1".equals(vals.get("isDone")),false);
	    if (isDone())
	    {
	    	mSett.setTransparent();
	    	if (settings != null) changed();
	    	// Rebuilds the solved layout: every non-hole cell with mask 0 becomes marked and the
	    	// rest shown, whatever marks were saved.
	    	for (int i=0; i < Rows; i++) {
	    		for (int j=0; j < Colls; j++) {
	    			if (TileMatrix[j][i] != 6) TileMatrix[j][i] = (byte) (Grid.mGridMask[j][i] == 0?2:1);
	    		}
	    	}
	    }
	        
	}

}
