/*
 * Runs a fill-in word puzzle on a magazine page. The grid and its fixed open letters are painted
 * into the page bitmap, while the loose pieces are drawn over it with OpenGL from one atlas
 * texture. The constructor loads the pieces, the open positions and the answer grid, then restores
 * saved placements. updatePageState turns the page scale and shift into screen rectangles for
 * every grid slot and every piece. Touches drag a piece and, on release, drop it into the free
 * slot it overlaps most; fast horizontal swipes go to the page for scrolling. Once every slot
 * holds the piece with its own id, the puzzle is marked done, the atlas is freed and the page
 * draws the full solved grid.
 */
package com.obnevo.puzzlemagazine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.Log;
import android.view.MotionEvent;

import com.angle.AngleSurfaceView;
import com.angle.AngleTexture;
import com.angle.AngleTextureEngine;
import com.angle.AngleVector;
import com.obnevo.puzzlemagazine.googleplay.CloudSaver;
import com.obnevo.puzzlemagazine.model.PageObjectElement;
import com.obnevo.puzzlemagazine.model.PuzzlewordElement;
import com.obnevo.puzzlemagazine.util.Triplet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

import javax.microedition.khronos.opengles.GL10;

public class Puzzleword extends PageObject
{
	private final PuzzlewordElement _settings;
	private final PuzzlewordShape[] _shapes;
	/**
	 * Grid cells whose letters are shown from the start; a cell matches by x column and y row.
	 */
	private final Point[] _openWords;
	/**
	 * Answer letters indexed [row][column]; '.' marks a hole cell.
	 */
	private final Character[][] _answerMatrix;	
	private final Context _context;
	private final AngleSurfaceView _view;
	
	private final int _rows;
	private final int _colls;
	
	private final float _w, _h;
	/**
	 * Tile side in grid units; every pixel size is this times a scale factor.
	 */
	private final float _tileSize = 64;
	private int _maxW;
	private int _maxH; 
	/**
	 * Atlas of all pieces, built lazily by renderTex and dropped by cleanTextures.
	 */
	private PuzzlewordShapeTexture _tex;
	
	private float _dx, _dy;
	private float _dw, _dh;
	private float _taskDx, _taskDy;
	
	private PointF _taskOffset = new PointF();
	/**
	 * Factor that fits the grid into the element's box, set by updatePageState and reused by
	 * setMove.
	 */
	private float _scale;
	
	/**
	 * Count of move events handled as a drag since the last down; once it reaches three, swipes no
	 * longer go to the page.
	 */
	private int my_handle_tries;
	/**
	 * Set once the page has been sent the replayed touch down for the current gesture.
	 */
	private boolean _hasDown;
	private long _startTouchTime;
	private AngleVector mClickPosition = new AngleVector();
	
	public Puzzleword(AngleSurfaceView view, Context context, PageScreen pageScreen, PageObjectElement pageObj)
	{		
		super(pageScreen, pageObj, true);		
		_settings = (PuzzlewordElement)pageObj;
		
		_view = view;
		_context = context;

		Triplet data = FormatReader.readPuzzleword(_parent.Magazine.id, pageObj.src);
		_shapes = (PuzzlewordShape[])data.A;
		_openWords = (Point[])data.B;
		_answerMatrix = (Character[][])data.C;
		// The column count comes from the first row, so the answer grid is expected to be
		// rectangular and non-empty.
		_colls = _answerMatrix[0].length;
		_rows = _answerMatrix.length;
		_w = _colls * _tileSize;
		_h = _rows * _tileSize;
		_maxW = 0;
		_maxH = 0;
		// The largest piece width and height size every atlas cell and draw rectangle, so pieces
		// of different sizes share one cell layout.
		for(PuzzlewordShape shape : _shapes)
		{
			_maxW = Math.max(shape.w, _maxW);
			_maxH = Math.max(shape.h, _maxH);
		}
		// Sorting fixes the array order that the atlas cells, the task_coords entries and the
		// saved slot string all index by, so it must run before Load. For example, with _rows 5 a
		// piece at taskX 2, taskY 1 gets key 7 and sorts before one at taskX 0, taskY 2 (key 10).
		Arrays.sort(_shapes, new Comparator<PuzzlewordShape>(){
			@Override
			public int compare(PuzzlewordShape lhs, PuzzlewordShape rhs) 
			{
				return lhs.taskX + lhs.taskY * _rows - (rhs.taskX + rhs.taskY * _rows); 
			}});		
		Load();
		// Restored placements may already complete the puzzle.
		checkWin();
	}	
	
	@Override
	public void renderTex(Paint ps, Canvas ca, float x, float y, float w, float h, float pageW, float pageH, float scale)
	{
		// A factor per grid unit that fits the grid into the box. For example, a 10x8 grid
		// (640x512 units) in a 320x320 box gives min(0.625, 0.5) = 0.5, so tiles are 32 px.
		float tileSize = Math.min(h / _h, w / _w);
		float size = tileSize * _tileSize; 
		renderCells(ps, ca, x, y, size, tileSize);
		renderText(ps, ca, x, y, size, tileSize);
		// The atlas is created here only after a page render has supplied the tile scale.
		if(_tex == null)
			_tex = new PuzzlewordShapeTexture(Game.Instance.mGLSurfaceView.getTextureEngine(), tileSize, this, _shapes);
	}
	
	/**
	 * Paints cell and hole fills, then cell borders, then each slot outline, then the outer frame,
	 * so later strokes lie above earlier ones. Here tileSize is the pixel tile side and scale is
	 * the per-unit factor.
	 */
	private void renderCells(Paint ps, Canvas ca, float startX, float startY, float tileSize, float scale)
	{		
		Paint cellPaint = new Paint();        
        cellPaint.setStyle(Paint.Style.FILL);
        cellPaint.setColor(_settings.cell_color.getColor());
        
        Paint holePaint = new Paint();        
        holePaint.setStyle(Paint.Style.FILL);
        holePaint.setColor(_settings.hole_color.getColor());
        
        for (int y = 0; y < _rows; y++) 
		{
	        float top = y * tileSize + startY;
	        for (int x = 0; x < _colls; x++) 
	        {
	        	float left = x * tileSize + startX;
	        	boolean inWord = false;
	        	if(!isDone())
				{
					// while unsolved, holes are shown only at open word positions
					for(int i = 0; i < _openWords.length; i++)
					{
						if(_openWords[i].x == x && _openWords[i].y == y)
						{
							inWord = _answerMatrix[y][x].equals('.');
							break;
						}	
					}
				}
				else
				{
					// A solved grid shows every hole.
					inWord = _answerMatrix[y][x].equals('.');
				}
				RectF tileRect = new RectF(left, top, left + tileSize, top + tileSize);				
	            ca.drawRect(tileRect, inWord ? holePaint : cellPaint);
	        }
	    }
        
        // borders
        Paint cellBorderPaint = new Paint();
        cellBorderPaint.setColor(_settings.cell_border_color.getColor());
        // Border widths scale with the page but floor to whole pixels with a minimum of one; for
        // example, width 1.5 at scale 0.5 floors to 0 and is drawn as 1.
        float cellBorderWidth = (float)Math.floor(_settings.cell_border_width * scale);
        cellBorderPaint.setStrokeWidth(cellBorderWidth < 1 ? 1 : cellBorderWidth);        
        cellBorderPaint.setStyle(Paint.Style.STROKE);
        
        for (int y = 0; y < _rows; y++) 
		{
	        float top = y * tileSize + startY;
	        for (int x = 0; x < _colls; x++) 
	        {
	        	float left = x * tileSize + startX;
	        	RectF tileRect = new RectF(left, top, left + tileSize, top + tileSize);
	            ca.drawRect(tileRect, cellBorderPaint);   	            
	        }
	    }
        
        Paint delimiterBorderPaint = new Paint();
        delimiterBorderPaint.setColor(_settings.delimiter_border_color.getColor());
        float delimiterBorderWidth = (float)Math.floor(_settings.delimiter_border_width * scale);
        delimiterBorderPaint.setStrokeWidth(delimiterBorderWidth < 1 ? 1 : delimiterBorderWidth);
        delimiterBorderPaint.setStyle(Paint.Style.STROKE);
        // Rect bounds are inclusive cell indices, hence the +1 on right and bottom.
        for(PuzzlewordShape shape : _shapes)
        {        	
        	float left = shape.rect.left * tileSize + startX;
	        float top = shape.rect.top * tileSize + startY;
	        float right = (shape.rect.right + 1) * tileSize + startX;
	        float bottom = (shape.rect.bottom + 1) * tileSize + startY;
	        
	        RectF ladderRect = new RectF(left, top, right, bottom);
	        ca.drawRect(ladderRect, delimiterBorderPaint);         	
        }
        
        Paint borderPaint = new Paint();
        borderPaint.setColor(_settings.outer_border_color.getColor());
        float outerBorderWidth = (float)Math.floor(_settings.outer_border_width * scale);
        borderPaint.setStrokeWidth(outerBorderWidth < 1 ? 1 : outerBorderWidth);               
        borderPaint.setStyle(Paint.Style.STROKE);
        
        // _w * scale equals the grid's pixel width, since _w is the column count times the unit
        // tile size.
        ca.drawLine(startX, startY, startX + _w * scale, startY, borderPaint);
        ca.drawLine(startX, startY + _h * scale, startX + _w * scale, startY + _h * scale, borderPaint);
        ca.drawLine(startX, startY, startX, startY + _h * scale, borderPaint);
        ca.drawLine(startX + _w * scale, startY, startX + _w * scale, startY + _h * scale, borderPaint);
	}
	
	/**
	 * Draws open-word letters while unsolved and every letter once done; hole cells are skipped in
	 * both cases.
	 */
	private void renderText(Paint mTextPaint, Canvas ca, float startX, float startY, float tileSize, float scale)
	{		
		mTextPaint.setLinearText(true);
		mTextPaint.setStyle(Paint.Style.FILL);
		mTextPaint.setAntiAlias(true);
		mTextPaint.setTextAlign(Paint.Align.LEFT);			
		mTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
		mTextPaint.setFakeBoldText(false);
		mTextPaint.setColor(_settings.text_color.getColor());
		mTextPaint.setTextSize((int)(tileSize / 1.3f));
		
        for (int y = 0; y < _rows; y++) 
		{
	        float top = y * tileSize + startY;
	        for (int x = 0; x < _colls; x++) 
	        {
	        	boolean inWord = isDone();
				for(int i = 0; i < _openWords.length; i++)
				{
					if(_openWords[i].x == x && _openWords[i].y == y)
					{
						inWord = true;
						break;
					}	
				}
	        	if(!inWord)
	        		continue;
	        	if(_answerMatrix[y][x].equals('.'))
	        		continue;
	        	
	        	float textSize = mTextPaint.getTextSize();
				// Puts the baseline below the tile top. For a 64 px tile the text size is 49 and
				// offsetY is 32 - 32.7 - 49 = -49.7, so the text is drawn at top + 49.7.
				float offsetY = tileSize / 2 - textSize / 1.5f - textSize;
	            
				// Centers the glyph horizontally by half its measured width.
				float offsetX = tileSize / 2 - mTextPaint.measureText("" + _answerMatrix[y][x]) / 2;

	            ca.drawText("" + _answerMatrix[y][x], x * tileSize + startX + offsetX, top - offsetY, mTextPaint);
	        }
	    }		
	}

	@Override
	public void draw(GL10 gl) 
	{
		// A solved grid is painted into the page bitmap, so the piece overlay is not drawn.
		if(isDone())
        	return;		
		gl.glColor4f(1, 1, 1, 1);
		G.bindTexture(_tex, gl, GL10.GL_LINEAR);
		// Two passes draw the dragged piece last so it appears above the others.
		drawShapes(gl, false);
		drawShapes(gl, true);
		super.draw(gl);
	}
	
	private void drawShapes(GL10 gl, boolean renderFront)
	{
		for(PuzzlewordShape shape : _shapes)
		{
			// The first pass skips the dragged piece and the second draws only it; nothing is
			// drawn before the atlas exists.
			if(_tex == null || (_movedShape != shape && renderFront) || (_movedShape == shape && !renderFront))
				continue;
			G.draw(gl, shape.glCrop, shape.drawX, shape.drawY, shape.drawW, shape.drawH);
		}
	}

	@Override
	public void step(float elapsedTime) 
	{
		super.step(elapsedTime);
	}
	
	/**
	 * The piece under the finger from the down event until up or a multi-touch event; null when
	 * nothing is being dragged.
	 */
	private PuzzlewordShape _movedShape;
	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{
		if(isDone())
			return super.onTouchEvent(event);
		
		// Any multi-touch event drops the drag and leaves the event unhandled.
		if(event.getPointerCount() != 1)
		{
			_movedShape = null;
			_hasDown = false;
			return false;
		}
		
		switch (event.getAction()) 
		{
		case MotionEvent.ACTION_DOWN:
			
			_hasDown = false;
			mClickPosition.mX = event.getX();
			mClickPosition.mY = event.getY();
			_startTouchTime = System.currentTimeMillis();
			// Picks the first piece whose screen rectangle holds the touch. The touch offset
			// inside the piece is kept so that setMove does not jump the piece to the finger.
			for(PuzzlewordShape shape : _shapes)
			{
				if(shape.pos.contains(event.getX(), event.getY()))
				{
	                my_handle_tries = 0;
					_taskOffset.set(event.getX() - shape.pos.left, event.getY() - shape.pos.top); 
					_movedShape = shape;
					return true;
				}				
			}
			// A down that hits no piece returns false.
			break;
		case MotionEvent.ACTION_UP:
			
			_hasDown = false;
			if(_movedShape != null)
			{
				// Frees the slot the piece held before, so it can move to another slot or back to
				// the tray.
				for(PuzzlewordShape shape : _shapes)
				{
					if(shape.captured == _movedShape)
						shape.captured = null;
				}
				PuzzlewordShape gridHook = null;
				float maxOverlap = 0;
				// Scores each free slot that meets the dropped piece by an area figure built from
				// the two rectangles' edges and keeps the highest; on a tie the earlier slot wins.
				for(PuzzlewordShape shape : _shapes)
				{
					if(shape.captured != null)
						continue;
					if(shape.resPos.intersect(_movedShape.pos))
					{						
						float leftX = Math.max(Math.min(shape.resPos.left, _movedShape.pos.left), Math.min(shape.resPos.right, _movedShape.pos.right));
						float rightX = Math.min(Math.max(shape.resPos.left, _movedShape.pos.left), Math.max(shape.resPos.right, _movedShape.pos.right));
						float topY = Math.max(Math.min(shape.resPos.top, _movedShape.pos.top), Math.min(shape.resPos.bottom, _movedShape.pos.bottom));
						float bottomY = Math.min(Math.max(shape.resPos.top, _movedShape.pos.top), Math.max(shape.resPos.bottom, _movedShape.pos.bottom));						
						float overlap = (rightX - leftX) * (bottomY - topY);						
						if(overlap > maxOverlap)
						{
							gridHook = shape;
							maxOverlap = overlap;							
						}
					}
				}
				if(gridHook != null)
				{					
					_movedShape.gridId = gridHook.shapeId;
					gridHook.captured = _movedShape;
				}
				else
				{
					// -1 sends the piece back to its tray spot on the next updatePageState.
					_movedShape.gridId = -1;
				}
				// Marks the state changed, checks for a win and asks the page to redraw.
				onChange();				
			}			
			
			_movedShape = null;
			break;
		case MotionEvent.ACTION_MOVE:

			// Handle scrolling
			float longClickEventInterval = 2; 
            // Horizontal speed in pixels per millisecond since the down; for example, 50 px in 20
            // ms gives 2.5, above the threshold of 2.
            long touchDownTime = System.currentTimeMillis() - _startTouchTime;
            float xSpeed = Math.abs(mClickPosition.mX - event.getX()) / touchDownTime;
			// Only the first three move events can turn the gesture into a page scroll; after
			// that, a drag stays a drag.
			if ( my_handle_tries < 3 && xSpeed > longClickEventInterval)
			{
				if(!_hasDown)
				{
					// pass the touch down at its original position to the page
					float realX = event.getX();
					float realY = event.getY();
					_hasDown = true;
					// The page gets a down at the original touch point once per gesture, then the
					// event position is put back.
					event.setLocation(mClickPosition.mX, mClickPosition.mY);
					_parent.touchDown(event);
	
					// restore the real position
					event.setLocation(realX, realY);
				}
				// Scrolling drops the drag; the next updatePageState places the piece by its
				// gridId again.
				_movedShape = null;
				return false;				
			}		
			
			if(_movedShape != null)
			{
                my_handle_tries++;
				setMove(event);
				return true;				
			}
			break;
		default:
		}
		return false;
	}
	
	private void setMove(MotionEvent event)
	{
		if(_movedShape == null)
			return;
		
		// Piece size matches updatePageState's layout: cells times tile size, plus one cell border
		// width.
		float tileSize = _tileSize * _scale;
		float w = _movedShape.w * tileSize + _settings.cell_border_width * _scale;
		float h = _movedShape.h * tileSize + _settings.cell_border_width * _scale;

		float xPos = event.getX() - _taskOffset.x;
		float yPos = event.getY() - _taskOffset.y;
		_movedShape.pos.set(xPos, yPos, xPos + w, yPos + h);
	}
	
	@Override
	public void updatePageState(float shiftX, float shiftY, float scale)
	{
		// Grid and tray origins in screen pixels: page units times scale plus the page shift.
		_dx = Settings.x * scale + shiftX;
		_dy = Settings.y * scale + shiftY;
		_taskDx = _settings.task_x * scale + shiftX;
		_taskDy = _settings.task_y * scale + shiftY;
		_dw = _w * scale;
		_dh = _h * scale;
		// The smaller of the two axis factors keeps the whole grid inside the element's scaled
		// box.
		_scale = Math.min(scale * Settings.height / _h, scale * Settings.width / _w);
		float tileSize = _tileSize * _scale;
		float padding = _settings.task_margin * _scale;
		// resPos is the slot's screen rectangle, built from its inclusive cell bounds.
		for(PuzzlewordShape shape : _shapes)
		{
			shape.resPos.set(shape.rect.left * tileSize + _dx, shape.rect.top * tileSize + _dy, (shape.rect.right + 1) * tileSize + _dx, (shape.rect.bottom + 1) * tileSize + _dy);
		}
		for(int i = 0; i < _shapes.length; i++)
		{
			PuzzlewordShape shape = _shapes[i];
			// A task_coords entry at the same sorted index overrides the tray grid position, in
			// page units.
			Point coord = _settings.task_coords != null && _settings.task_coords.length > i ? _settings.task_coords[i] : null;
			// The dragged piece keeps the rectangle that setMove gave it.
			if(shape != _movedShape)
			{
				float w = shape.w * tileSize + _settings.cell_border_width * _scale;
				float h = shape.h * tileSize + _settings.cell_border_width * _scale;
				// The tray spot comes from the piece's task column and row, each step being one
				// piece size plus the margin. For example, 2 cells at 10 px tiles with border 1
				// and margin 5 give w 21, so taskX 2 starts 52 px right of the tray origin.
				float xPos = shape.taskX * (w + padding) + _taskDx;
				float yPos = shape.taskY * (h + padding) + _taskDy;				
				if (coord != null)
				{
					xPos = coord.x * scale + _taskDx;
					yPos = coord.y * scale + _taskDy;
				}
				// A placed piece snaps onto the slot whose shapeId equals its gridId.
				if(shape.gridId != -1)
				{
					for(PuzzlewordShape prev : _shapes)
					{
						if(prev.shapeId != shape.gridId)
							continue;
						shape.pos.set(prev.resPos);
						break;
					}					
				}
				else
				{
					shape.pos.set(xPos, yPos, xPos + w, yPos + h);
				}
			}			
			shape.drawX = shape.pos.left;
			shape.drawY = shape.pos.top;
			// The draw size is the largest piece's size, matching one atlas cell, so smaller
			// pieces draw with empty atlas space beyond their cells.
			shape.drawW = _maxW * tileSize + _settings.delimiter_border_width * _scale;
			shape.drawH = _maxH * tileSize + _settings.delimiter_border_width * _scale;
		}
	}	
	
	@Override
	public void Load()
	{
		// With no saved values, every piece stays in the tray.
		HashMap<String, String> values = CloudSaver.load(_parent.Magazine, this);
		if(values == null || values.size() == 0)
			return;
		
		setDone(values.get("isDone").equals("1"), false);
		// A solved puzzle switches its element to transparent, as checkWin does.
		if(isDone())
			_settings.setTransparent();
		String value = values.get("s");
		if(value == null)
			return;
		
		try
		{			
			for(int i = 0; i < _shapes.length; i++)
			{
				// Char i is the shapeId held by slot i, or 0 for an empty slot, as written by
				// GetSaveData. A string shorter than the array throws, and the exception is
				// logged; the slots read so far are kept.
				char capturedId = value.charAt(i);
				if(capturedId == 0)
					continue;
				for(PuzzlewordShape prev : _shapes)
				{
					if(prev.shapeId == capturedId)
					{
						_shapes[i].captured = prev;
						prev.gridId = _shapes[i].shapeId;
					}
				}				
			}
		}
		catch (Exception e) 
		{
			Log.e(Game.TAG, e.getMessage(), e);
		}
	}
	
	@Override
	public ArrayList<String[]> GetSaveData()
	{		
		ArrayList<String[]> data = new ArrayList<String[]>();
		if(!isDone())
		{
			StringBuilder builder = new StringBuilder();
			for(PuzzlewordShape prev : _shapes)
			{
				// One char per slot in sorted order. For example, with slot 0 empty, slot 1
				// holding piece 3 and slot 2 empty, the chars have codes 0, 3, 0.
				builder.append((char)(prev.captured != null ? prev.captured.shapeId : 0));
			}
			data.add(new String[]{ "s", builder.toString() });
		}
		else
		{
			// Once solved, placements are no longer stored.
			data.add(new String[]{ "s", null });
		}
		data.add(new String[]{ "isDone", isDone() ? "1" : "0" });
		return data;
	}
	
	/**
	 * Runs after each drop: marks the object changed and re-checks for a win. When solved, it
	 * frees the atlas so the page bitmap takes over, then asks for a redraw.
	 */
	public void onChange()
	{
		changed();
		checkWin();
		if(isDone())
		{
			cleanTextures();
			_parent.reloadTexture();
		}
		_parent.redraw();
	}	
	
	/**
	 * Solved only when every slot has captured the piece with its own shapeId; the first empty or
	 * wrong slot ends the check. The win side effects run once, guarded by isDone.
	 */
	private void checkWin()
	{
		for(PuzzlewordShape shape : _shapes)
		{
			if(shape.captured == null || shape.shapeId != shape.captured.shapeId)
				return;
		}
		if(!isDone())
		{
			setDone(true);
			_settings.setTransparent();
			DBUtil.postScoreResult(_parent.Magazine, this);
			_parent.reloadTexture();
		}
	}
	
	@Override
	public void release()
	{
		disposed = true;
		cleanTextures();		
	}	
	
	@Override
	public void pause()
	{
		cleanTextures();
	}
	
	/**
	 * Deleting and nulling the atlas lets renderTex build a fresh one after a pause.
	 */
	private void cleanTextures()
	{
		if(_tex != null)
		{
			_view.getTextureEngine().deleteTexture(_tex);
			_tex = null;
		}
	}
	
	/**
	 * Atlas bitmap holding all pieces in a square grid of equal cells, drawn at twice the page
	 * tile scale.
	 */
	public class PuzzlewordShapeTexture extends AngleTexture 
	{
		private PuzzlewordShape[] _shapes;
		private float _scale;
		private float _ts;
		private Puzzleword _parent;
		
		private final float _w, _h;
		private final int _countInRow;

		public PuzzlewordShapeTexture(AngleTextureEngine engine, float scale, Puzzleword parent, PuzzlewordShape[] shapes)
		{
			super(engine);
			_shapes = shapes;
			_scale = 2 * scale;
			_ts = _scale * _tileSize;
			isAsync = false;
			_parent = parent;
			
			// assuming that all shapes are already sorted in correct order
			float tw = _maxW * _ts + _settings.delimiter_border_width * _scale;
			float th = _maxH * _ts + _settings.delimiter_border_width * _scale;
			// Cells per row is the ceiling of the square root of the piece count; for example, 7
			// pieces give 3 per row, a 3x3 grid with two cells unused. Each cell adds a 10 px gap.
			_countInRow = (int)Math.ceil(Math.sqrt(shapes.length));
			_w = _countInRow * tw + _countInRow * 10;
			_h = _countInRow * th + _countInRow * 10;
			
			for(int y = 0; y < _countInRow; y ++)
			{
				for(int x = 0; x < _countInRow; x ++)
				{
					int index = _countInRow * y + x;
					if(_shapes.length <= index)
						continue;
					PuzzlewordShape item = _shapes[index];
					// crop is the cell's left, top, width and height in the bitmap, in sorted
					// piece order.
					item.crop = new int[] 
							{ 
							(int)Math.ceil(x * tw) + 10 * x, 
							(int)Math.ceil(y * th) + 10 * y, 
							(int)Math.ceil(tw), 
							(int)Math.ceil(th) 
					    };
					item.glCrop = new int[] 
							{ 
							item.crop[0], 					// offset in x
							item.crop[1] + item.crop[3], 	// offset in y + maxY
							item.crop[2], 					// width of crop
							-item.crop[3] 					// negative height
					};
				}
			}
		}
		
		@Override
		public Bitmap create()
		{
			int w = G.cpl2((int)_w);
	        int h = G.cpl2((int)_h);
	        // A zero size yields no bitmap.
	        if(w == 0 || h == 0)
	        	return null;
			Bitmap bmp = BitmapManager.get(w, h);
			if(bmp == null)
				return null;
			try
			{
			Canvas ca = new Canvas(bmp);
		    Paint mPaint = new Paint();
		    mPaint.setAntiAlias(true);
		    mPaint.setFilterBitmap(true);
		    mPaint.setDither(true);
		    mPaint.setFakeBoldText(false);
		    
	        for(int y = 0; y < _countInRow; y ++)
			{
				for(int x = 0; x < _countInRow; x ++)
				{
					int index = _countInRow * y + x;
					if(_shapes.length <= index)
						continue;
					PuzzlewordShape item = _shapes[index];
					renderBg(mPaint, ca, item);
					renderText(mPaint, ca, item);
				}
			}
			return BitmapManager.flush(bmp);
			}
			catch (Exception e) 
			{
				DBUtil.postError(e);
				return null;
			}
		}
		
		/**
		 * Fills each piece cell at its atlas offset with the hole or cell colour chosen by
		 * chars[x][y], then outlines each cell.
		 */
		private void renderBg(Paint mPaint, Canvas ca, PuzzlewordShape shape)
		{	
			Paint cellPaint = new Paint();        
	        cellPaint.setStyle(Paint.Style.FILL);
	        cellPaint.setColor(_settings.cell_color.getColor());
	        
	        Paint holePaint = new Paint();        
	        holePaint.setStyle(Paint.Style.FILL);
	        holePaint.setColor(_settings.hole_color.getColor());
	        
	        for (int y = 0; y < shape.h; y++) 
			{
		        float top = y * _ts;
		        for (int x = 0; x < shape.w; x++) 
		        {
		        	float left = x * _ts;		        	
					RectF tileRect = new RectF(left + shape.crop[0], top + shape.crop[1], left + _ts + shape.crop[0], top + + _ts + shape.crop[1]);				
		            ca.drawRect(tileRect, shape.chars[x][y] == '.' ? holePaint : cellPaint);
		        }
		    }
	        
	        // borders
	        Paint cellBorderPaint = new Paint();
	        cellBorderPaint.setColor(_settings.cell_border_color.getColor());
	        float cellBorderWidth = (float)Math.floor(_settings.cell_border_width * _scale);
	        cellBorderPaint.setStrokeWidth(cellBorderWidth < 1 ? 1 : cellBorderWidth);        
	        cellBorderPaint.setStyle(Paint.Style.STROKE);
	        for (int y = 0; y < shape.h; y++) 
			{
		        float top = y * _ts;
		        for (int x = 0; x < shape.w; x++) 
		        {
		        	float left = x * _ts;
		        	RectF tileRect = new RectF(left + shape.crop[0], top + shape.crop[1], left + _ts + shape.crop[0], top + + _ts + shape.crop[1]);
		            ca.drawRect(tileRect, cellBorderPaint);   	            
		        }
		    }
		}
		
		private void renderText(Paint mTextPaint, Canvas ca, PuzzlewordShape shape) 
		{		
			mTextPaint.setLinearText(true);
			mTextPaint.setStyle(Paint.Style.FILL);
			mTextPaint.setAntiAlias(true);
			mTextPaint.setTextAlign(Paint.Align.LEFT);			
			mTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
			mTextPaint.setFakeBoldText(false);
			mTextPaint.setColor(_settings.text_color.getColor());
			mTextPaint.setTextSize((int)(_ts / 1.3f));
			
	        for (int y = 0; y < shape.h; y++) 
			{
		        float top = y * _ts;
		        for (int x = 0; x < shape.w; x++) 
		        {
		        	// Zero chars are unfilled cells and '.' marks holes; neither gets a letter.
		        	if(shape.chars[x][y] == 0)
		        		continue;
		        	if(shape.chars[x][y] == '.')
		        		continue;
		        	
		        	float textSize = mTextPaint.getTextSize();
					float offsetY = _ts / 2 - textSize / 1.5f - textSize;
		            float offsetX = _ts / 2 - mTextPaint.measureText("" + shape.chars[x][y]) / 2;

		            ca.drawText("" + shape.chars[x][y], x * _ts + offsetX + shape.crop[0], top - offsetY + shape.crop[1], mTextPaint);
		        }
		    }		
		}
	}
}
