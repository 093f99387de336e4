/*
 * Runs a sudoku-blocks puzzle on a magazine page: the player drags or taps pieces from a task area
 * onto matching outlined places in a grid, and the puzzle is solved once every place holds a piece
 * and no symbol repeats in a row, column or region. The constructor loads pieces, open pieces,
 * grid cells and answer places, locks the open pieces, restores saved state and checks for a win.
 * renderTex draws the static grid onto a canvas and lazily builds a texture atlas of the pieces;
 * updatePageState turns grid units into screen rectangles, and draw blits each piece from the
 * atlas with OpenGL. Touch handling links a piece and a place through the piece's gridId and the
 * place's captured field, then onChange reports the change, rechecks the win and redraws.
 */
package com.obnevo.puzzlemagazine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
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
import com.obnevo.puzzlemagazine.model.SudokuBlocksElement;
import com.obnevo.puzzlemagazine.util.Quartet;

import java.util.ArrayList;
import java.util.HashMap;

import javax.microedition.khronos.opengles.GL10;

public class SudokuBlocks extends PageObject
{
	private final SudokuBlocksElement _settings;
	private final int _rows;
	private final int _colls;
	private final float _h;
	private final float _w;
	private float _scale;
	/**
	 * Size of one grid cell in unscaled units; every layout value is a multiple of it times a
	 * scale.
	 */
	private final float _tileSize = 64;
	private float _dx;
	private float _dy;
	private float _taskDx;
	private float _taskDy;
	private float _dw;
	private float _dh;
	private final SudokuBlocksShape[] _shapes;
	/**
	 * Each entry is read as {shapeId, x, y}: a piece already placed at the answer place whose grid
	 * origin is (x, y).
	 */
	private final int[][] _openShapes;
	private final SudokuBlocksItem[][] _matrix;
	/**
	 * Target places on the grid; a place's captured field points back at the piece sitting in it,
	 * or is null.
	 */
	private final SudokuBlocksShape[] _answerShapes;
	private PointF _taskOffset = new PointF();
	/**
	 * Piece currently dragged by the finger; updatePageState leaves its position alone so the drag
	 * is not reset.
	 */
	private SudokuBlocksShape _movedShape;
	/**
	 * Largest piece width and height in cells; every atlas slot and every drawn quad uses this
	 * size.
	 */
	private int _maxW;
	private int _maxH;
	/**
	 * Piece chosen by a tap; it blinks until a second tap places it or sends it back.
	 */
	private SudokuBlocksShape _selectedShape;
	private boolean _selectedShapeIsBlack;
	private AngleVector mClickPosition = new AngleVector();
	private float _mscale;
	private boolean _hasDown;
	private long _startTouchTime;
	/**
	 * Number of move events spent dragging a piece; only the first three may still be turned into
	 * a page swipe.
	 */
	private int my_handle_tries;
	private SudokuBlocksTexture _tex;
	private long _selectedShapeStart = -1;
	private final Context _context;
	private final AngleSurfaceView _view;
	
	public SudokuBlocks(AngleSurfaceView view, Context context,PageScreen page, PageObjectElement element)
    {
        super(page,element,true);
        _settings = (SudokuBlocksElement)element;
        _view = view;
        _context = context;
        // The reader returns four values in A to D: pieces, open pieces, grid cells and answer
        // places.
        Quartet x = FormatReader.readSudokuBlocks(_parent.Magazine.id, element.src);
        _shapes = (SudokuBlocksShape[])x.A;
        _openShapes = (int[][])x.B;
        _matrix = (SudokuBlocksItem[][])x.C;
        _answerShapes = (SudokuBlocksShape[])x.D;
        // Width is read from the first row's length and height from the row count, so an empty
        // matrix would fail here.
        _colls = _matrix[0].length;
        _rows = _matrix.length;
        _w = _colls * _tileSize;
        _h = _rows * _tileSize;
        _maxW = 0;
        _maxH = 0;
        
    	// A single pass finds the largest piece size and locks every piece listed as open.
    	for(SudokuBlocksShape item : _shapes)
    	{
    		_maxW = Math.max(_maxW, item.w);
    		_maxH = Math.max(_maxH, item.h);
    		// shapes that are open from the start are locked to their answer place
    		for (int[] p : _openShapes)
    			if(p[0] == item.shapeId)
    				for(SudokuBlocksShape ans : _answerShapes)
    					if(ans.x == p[1] && ans.y == p[2])
    					{
    						// Locked pieces are skipped by touch handling, so an open piece can
    						// never leave its place.
    						item.gridId = ans.shapeId;
    						item.isLocked  = true;
    						ans.captured = item;
    					}
    						
    	}
    	
        // Load runs after the locks so saved placements are applied on top; checkWin then marks
        // the puzzle done at once when the restored layout already solves it.
        Load();
        checkWin();
    }

    @Override
    public void renderTex(Paint p,Canvas c,float destX,float destY,float destW,float destH,float screenW,float screenH,float totalScale)
    {
    	// The incoming scale is replaced by the ratio that fits the whole grid into the
    	// destination rectangle, keeping cells square.
    	totalScale = Math.min(destH / _h, destW / _w);
    	
    	float cell = totalScale * _tileSize;
    	
    	renderCells(p, c, destX, destY, cell, totalScale);
    	renderText(p, c, destX, destY, cell, totalScale);
    	
    	// The atlas is built once, at the scale of the first render; cleanTextures sets it back to
    	// null so the next render rebuilds it.
    	if(_tex == null)
    		_tex = new SudokuBlocksTexture(Game.Instance.mGLSurfaceView.getTextureEngine(), totalScale, this,_shapes);
    }

    /**
     * Paints the grid in passes, each over the previous one: cell fills, thin cell borders, thick
     * region and outer borders, then the outlines of the answer places.
     */
    private void renderCells(Paint p, Canvas c, float destX, float destY, float cell, float totalScale)
	{
    	Paint b = new Paint();
    	b.setColor(_settings.cell_border_color.getColor());
    	// Stroke widths scale with the grid but never drop below one pixel, so lines stay visible
    	// on small pages.
    	float strokeSize = (float) Math.floor(_settings.grid_stroke_size * totalScale);
    	if(strokeSize < 1) strokeSize = 1;
    	b.setStrokeWidth(strokeSize);
    	b.setStyle(Style.STROKE);
    	
    	Paint cellP = new Paint();
    	cellP.setStyle(Style.FILL);
    	
    	Paint thickB = new Paint();
    	thickB.setStyle(Style.STROKE);
    	thickB.setColor(_settings.border_color.getColor());
    	
    	float thickWidth = (float) Math.ceil(_settings.border_stroke_size *totalScale);
    	if(thickWidth < 1)thickWidth = 1;
    	// Thick lines are stretched by half their width at both ends so crossing lines meet with
    	// filled corners.
    	float dthickWidth = thickWidth / 2;
    	thickB.setStrokeWidth(thickWidth);
    	
    	for(int y = 0; y < _rows; y++)
    	{
    		float startY = destY + y * cell;
    	
    		for(int x = 0; x < _colls; x++)
	    	{
	    		float startX = destX + x * cell;
	    		
	    		cellP.setColor(_settings.cell_color.getColor());
		        
	    		RectF cellRect = new RectF(startX + strokeSize / 2, startY+strokeSize  / 2, startX + cell-strokeSize  / 2, startY + cell-strokeSize  / 2);
		   		c.drawRect(cellRect, cellP);
	    	}
    	}
    	
    	for(int y = 0; y < _rows; y++)
    	{
    		float startY = destY + y*cell;
    		for(int x = 0; x < _colls; x++)
	    	{
	    		float startX = destX + x*cell;
		   		c.drawRect(new RectF(startX, startY, startX + cell, startY + cell), b);
	    	}
    	}
    	
    	// thick lines between regions and around the grid
    	for(int y = 0; y < _rows; y++)
    	{
    		float startY = destY + y*cell;
    		
    		for(int x = 0; x < _colls; x++)
	    	{
	    		float startX = destX + x*cell;
	    		RectF cellRect = new RectF(startX, startY, startX + cell, startY + cell);
		   		// A thick line is drawn below a cell only when the cell under it is in another
		   		// region, and to its right only when the next cell is.
		   		if(y +1 < _rows)
		   			if(_matrix[x][y].region != _matrix[x][y+1].region)
		   				c.drawLine(cellRect.left - dthickWidth,cellRect.bottom,cellRect.right + dthickWidth,cellRect.bottom,thickB);
		   		if(x + 1 < _colls)
		   			if(_matrix[x][y].region != _matrix[x + 1][y].region)
		   				c.drawLine(cellRect.right, cellRect.top - dthickWidth, cellRect.right, cellRect.bottom + dthickWidth, thickB);
		   			
		   		if(y == 0) 
		   			c.drawLine(cellRect.left - dthickWidth, cellRect.top, cellRect.right + dthickWidth, cellRect.top, thickB);
		   		
		   		if(y == _rows - 1)
		   			c.drawLine(cellRect.left - dthickWidth, cellRect.bottom, cellRect.right + dthickWidth, cellRect.bottom, thickB);
		   		
		   		if(x == 0)
		   			c.drawLine(cellRect.left, cellRect.top - dthickWidth, cellRect.left, cellRect.bottom + dthickWidth, thickB);
		   		
		   		if(x == _colls - 1)
		   			c.drawLine(cellRect.right, cellRect.top - dthickWidth, cellRect.right, cellRect.bottom + dthickWidth, thickB);
	    	}
    	}
    	
    	Paint shapePen = new Paint();
    	shapePen.setStyle(Style.STROKE);
    	shapePen.setColor(_settings.shape_answer_line_color.getColor());
    	float shapePenWidth = (float) Math.ceil(_settings.shape_answer_stroke_size * totalScale);
    	if(shapePenWidth < 1)shapePenWidth = 1;
    	shapePen.setStrokeWidth(shapePenWidth);
    	
    	// outline of each answer shape, drawn only on sides without a neighbouring item
    	for(SudokuBlocksShape shape : _answerShapes)
    	for(SudokuBlocksShapeItem item : shape.items)
    	{
    		// A side counts as open when no other item of the same place lies directly next to it;
    		// only open sides get a line.
    		Boolean openTop = true, openRight = true, openBottom = true, openLeft = true;
    		
    		for(SudokuBlocksShapeItem other : shape.items)
    		{
    			if(item == other) continue;
    			int dx = Math.abs(item.x - other.x);
    			int dy = Math.abs(item.y - other.y);
    			
    			if(dx == 0 && dy == 1 && item.y - other.y > 0)openTop = false;
    			if(dx == 0 && dy == 1 && item.y - other.y < 0)openBottom = false;
    			if(item.x - other.x < 0 && dx == 1 && dy == 0) openRight = false;
    			if(item.x - other.x > 0 && dx == 1 && dy == 0) openLeft = false;
    		}
    		
	   		float startY = destY + item.y * cell;
	   		float startX = destX + item.x * cell;
    		
    		// Lines sit 10% of a cell inside the cell; when the neighbouring side is closed the
    		// line is stretched 20% of a cell so it reaches the neighbour's inset line. With a 64
    		// px cell, the top line of an item with a right neighbour runs from 6.4 to 70.4, and
    		// the neighbour's starts at 70.4 - 12.8 = 57.6, so the two overlap into one stroke.
    		float d = 0.1f * cell;
    		float delta = 0.2f * cell;
    		float sX = cell * 0.9f;
    		
    		if(openTop)
    		{
    			float y = startY + d;
    			float xl = startX + d;
    			float xr = startX + sX;
    			
    			if(!openLeft) xl -= delta;
    			if(!openRight) xr += delta;
    			
    			c.drawLine(xl, y, xr, y, shapePen);
    		}
    		
    		if(openBottom)
    		{
    			float y = startY + sX;
    			float xl = startX + d;
    			float xr = startX + sX;
    			
    			if(!openLeft) xl -= delta;
    			if(!openRight) xr += delta;
    			
    			c.drawLine(xl, y, xr, y, shapePen);
    		}
    		
    		if(openRight)
    		{
    			float x = startX + sX;
    			float yt = startY + d;
    			float yb = startY + sX;
    			
    			if(!openTop) yt -= delta;
    			if(!openBottom) yb += delta;
    			
    			c.drawLine(x, yt, x, yb, shapePen);
    		}
    		
    		if(openLeft)
    		{
    			float x = startX + d;
    			float yt = startY + d;
    			float yb = startY + sX;
    			
    			if(!openTop) yt -= delta;
    			if(!openBottom) yb += delta;
    			
    			c.drawLine(x, yt, x, yb, shapePen);
    		}
    	}
	}

	/**
	 * Symbols are drawn on the page only once the puzzle is done; before that they appear only on
	 * the pieces in the atlas.
	 */
	private void renderText(Paint p, Canvas c, float destX, float destY, float cell, float totalScale)
	{
		p.setLinearText(true);
        p.setStyle(Style.FILL);
        p.setAntiAlias(true);
        p.setTextAlign(Align.LEFT);
        p.setTypeface(Typeface.DEFAULT_BOLD);
        p.setFakeBoldText(false);
        p.setColor(_settings.text_color.getColor());
        // Text height is the cell size divided by 1.3, truncated to whole pixels.
        p.setTextSize((int) (cell / 1.3f));

        for (int y = 0; y < _rows; y++) 
    	{
        	float startY = destY + y * cell;
	    		for(int x = 0; x < _colls; x++)
		    	{
	    			float startX = destX + x * cell;
		    		
		    		if(isDone() && _matrix[x][y].c != '.')
		    		{
		    			float size = p.getTextSize();
		    			float dY = cell / 2;
		    			// Horizontal offset centres the measured glyph width in the cell; the
		    			// vertical position uses the same formula as the atlas text so both look
		    			// alike.
		    			float dX = cell / 2 - p.measureText("" + _matrix[x][y].c) / 2;
		    			
		    	        c.drawText("" + _matrix[x][y].c, startX + dX , startY - (dY - size / 1.5f - size), p);
		    		}
		    	}
        }

	}

	@Override
	public void draw(GL10 g)
	{
		// Once solved, no piece is drawn with OpenGL; the symbols are on the page canvas instead.
		if (!isDone() && _tex != null)
		{
			g.glColor4f(1, 1, 1, 1);
			G.bindTexture(_tex, g, GL10.GL_LINEAR);
			
			// Both passes run so the dragged piece is drawn last and appears on top of every other
			// piece.
			if(_settings.task_y != -1 || _settings.task_x != -1)
			{
				drawShapes(g, false);
				drawShapes(g, true);
			}
			
			if(_selectedShape != null)
			{
				// During the first half of each blink second the selected piece is tinted with the
				// blink colour before being drawn again over itself.
				if (_selectedShapeIsBlack)
					g.glColor4f(_settings.blink_color.fr, _settings.blink_color.fg, _settings.blink_color.fb,_settings.blink_color.fa);
				
		    	G.draw(g, _selectedShape.glCrop, _selectedShape.drawX, _selectedShape.drawY, _selectedShape.drawW, _selectedShape.drawH); 
			}
			super.draw(g);
		}
	}

	/**
	 * With isMovedShape false this draws every piece except the dragged one, and with true only
	 * the dragged one.
	 */
	private void drawShapes(GL10 g, boolean isMovedShape)
	{
		for(SudokuBlocksShape shape : _shapes)
		{
			if (_tex == null) continue;
			if(_movedShape == shape && !isMovedShape) continue;
			if(_movedShape != shape && isMovedShape) continue;
			
	    	G.draw(g, shape.glCrop, shape.drawX, shape.drawY, shape.drawW, shape.drawH); 
		}
	}

	/**
	 * Turns grid units into screen rectangles for the given page offset and scale; hit tests,
	 * overlap tests and drawing all read the pos values set here.
	 */
	@Override
    public void updatePageState(float dx, float dy, float scale)
    {
		_dx = dx + Settings.x * scale;
		_dy = dy + Settings.y * scale;
		_taskDx = dx + _settings.task_x * scale;
		_taskDy = dy + _settings.task_y * scale;
		_dw = _w * scale;
		_dh = _h * scale;
		// Same fit-to-box ratio as renderTex, so touch geometry and the rendered grid agree.
		_scale = Math.min(Settings.height * scale / _h, Settings.width * scale / _w);
		
		float cellSize = _tileSize * _scale;
		for (SudokuBlocksShape item : _shapes)
		{
			float startX = _dx + item.x * cellSize;
			float startY = _dy + item.y * cellSize;
			float endX = startX + item.w * cellSize;
			float endY = startY + item.h * cellSize;
			item.resPos.set(startX, startY, endX, endY);
		}
		    	
		// Answer places never move, so their pos is simply their grid rectangle.
		for(SudokuBlocksShape item : _answerShapes)
    	{
			float startX = _dx + item.x * cellSize;
			float startY = _dy + item.y * cellSize;
			float endX = startX + item.w * cellSize;
			float endY = startY + item.h * cellSize;
			item.resPos.set(startX, startY, endX, endY);
			item.pos.set(item.resPos);
    	}
		
		for(SudokuBlocksShape item : _shapes)
		{
			if(item != _movedShape)
			{
				float width = item.w * cellSize, height = item.h * cellSize;
				float startX, startY;
				
				startX = _taskDx + item.x * cellSize;
				startY = _taskDy + item.y * cellSize;
				
				// A placed piece takes the rectangle of its answer place; an unplaced one sits in
				// the task area at its own x and y scaled from the task origin.
				if(item.gridId != -1)
				{
					for(SudokuBlocksShape ans : _answerShapes)
					{
						if(ans.shapeId == item.gridId)
						{
							item.pos.set(ans.resPos);
							break;
						}
					}
				}
				else
					item.pos.set(startX, startY, startX+width, startY+height);
			}
			item.drawX = item.pos.left;
			item.drawY = item.pos.top;
			// Draw size is the full atlas slot, not the piece's own size, because the crop copies
			// a whole slot.
			item.drawW = _maxW * cellSize;
			item.drawH = _maxH * cellSize;
		}
    }

	@Override
	public void step(float dt)
	{
		if(_selectedShape != null)
		{
			// Blinks with a one-second period: 1250 ms after selection gives 250, under 500, so
			// the tint is on; 1700 ms gives 700 and it is off.
			_selectedShapeIsBlack = (System.currentTimeMillis() - _selectedShapeStart) % 1000 < 500;
			// Redrawing on every step keeps the blink running while a piece is selected.
			_parent.redraw(); 
		}
		super.step(dt);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if(isDone()) return super.onTouchEvent(event);
		// A second finger cancels any drag and leaves the gesture to others.
		if(event.getPointerCount() != 1)
    	{
    		_movedShape = null;
    		_hasDown = false;
    		return false;
    	}
        
    	switch(event.getAction())
    	{
    	case MotionEvent.ACTION_DOWN:
    		_hasDown = false;
    		_mscale = _scale;
    		mClickPosition.mX = event.getX();
    		mClickPosition.mY = event.getY();
    		_startTouchTime = System.currentTimeMillis();
    		
    		// Pieces are tested in array order, so where pieces overlap the first one listed wins
    		// the touch.
    		for(SudokuBlocksShape shape : _shapes)
    		{
    			if (shape.isLocked) continue;
    				
	    		if(inShape(shape, event.getX(), event.getY()))
	    		{
	    			my_handle_tries = 0;
	    			// The finger's offset inside the piece is kept so the piece does not jump to
	    			// the finger during the drag.
	    			_taskOffset.set(event.getX() - shape.pos.left, event.getY() - shape.pos.top);
	    			_movedShape = shape;
	    			// Touching a piece clears any earlier selection, so the release turns this
	    			// touch into a new selection instead of a placement.
	    			_selectedShape = null;
	    			return true;
	    		}
    		}
    		
    		break;
    		
    	case MotionEvent.ACTION_UP:
    		
    		_hasDown = false;
    		// The release counts as a tap only if the scale did not change since the touch began
    		// and the finger moved less than 20 px.
    		if (_mscale == _scale && mClickPosition.distance(event.getX(), event.getY()) < 20)
    		{
    			if(_selectedShape != null)
    			{
    				for(SudokuBlocksShape shape : _answerShapes)
    				{
    					if(!inShape(shape, event.getX(), event.getY()))continue;
    					
    					// A tapped place accepts the selected piece only if their hashes match and
    					// the place is empty or already holds this piece.
    					if(shape.hash == _selectedShape.hash && (shape.captured == null || shape.captured == _selectedShape))
    					{
    						resetCapt(_selectedShape);
    						_selectedShape.gridId = shape.shapeId;
    						shape.captured = _selectedShape;
    						_selectedShape = null;
    						onChange();
    						return true;
    					}
    				}
    				// A tap anywhere else sends the selected piece back to the task area.
    				resetCapt(_selectedShape);
    				_selectedShape.gridId = -1;
					_selectedShape = null;
					onChange();
					return true;
    			}
    			else if(_movedShape != null)
    			{
    				// A tap on a piece selects it and starts the blink timer instead of moving it.
    				_selectedShape = _movedShape;
    				_selectedShapeStart = System.currentTimeMillis();
					_movedShape = null;
    				return true;
    			}
    		}
    		
    		// A real drag ended: the piece is first freed from any place it held, then snapped to
    		// the best free place.
    		if(_movedShape != null)
    		{
    			resetCapt(_movedShape);
    			float maxIsS = 0;
    			SudokuBlocksShape captured = null;
    			
    			// snap to the free matching answer place with the largest overlap
    			for(SudokuBlocksShape ans : _answerShapes)
    			{
    				if(ans.captured != null) continue;
    				if(!spIntersect(ans, _movedShape)) continue;
    				// Only places with the same hash compete; the one with the largest overlap
    				// area wins, and zero overlap never wins.
    				if(ans.hash == _movedShape.hash)
    				{
    					float s = GetIntesectSq(ans, _movedShape);
    					if (s > maxIsS)
    					{
    						captured = ans;
    						maxIsS = s;
    					}
    				}
    			}
    			
    			if(captured != null)
    			{
    				_movedShape.gridId = captured.shapeId;
    				captured.captured = _movedShape;
    			}
    			else
    				_movedShape.gridId = -1;
    			
    			onChange();
				_movedShape = null;
    			
    			return true;
    		}
    		break;
    		
    	case MotionEvent.ACTION_MOVE:
    		// a fast horizontal swipe is handed over to the page
    		float ds = Math.abs(mClickPosition.mX - event.getX());
    		float dt = System.currentTimeMillis() - _startTouchTime;
    		// Speed is horizontal pixels per millisecond since the touch began; 300 px in 100 ms
    		// gives 3, above the limit of 2.
    		float speed = ds / dt;
    		
    		if(my_handle_tries < 3 && speed > 2)
    		{
    			// The page gets one synthetic down event at the original touch point so its own
    			// swipe starts where the finger did; the event is put back afterwards.
    			if(!_hasDown)
				{
    				float x = event.getX();
    				float y = event.getY();
					_hasDown = true;
					event.setLocation(mClickPosition.mX, mClickPosition.mY);
					_parent.touchDown(event);
					event.setLocation(x, y);
				}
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
    	}
    	return false;
    		
    		
    }
	
	/**
	 * Empties every answer place holding the given piece, so a piece is never held by two places.
	 */
	private void resetCapt(SudokuBlocksShape shape)
	{
		for(SudokuBlocksShape item : _answerShapes)
			if(item.captured == shape)
				item.captured = null;
	}
	
	/**
	 * Sums the area shared by the item squares of a place and of a piece, both laid out from their
	 * pos top-left. The min/max formula gives reversed bounds when squares overlap: squares [0,10]
	 * and [5,15] give l = 10 and r = 5, so both differences are negative and their product is the
	 * positive overlap; separate squares give r > l and are skipped.
	 */
	private float GetIntesectSq(SudokuBlocksShape ans, SudokuBlocksShape moved)
	{
		// 9999 is a start value larger than any grid coordinate, so the loops find the smallest
		// item x and y.
		int minX = 9999, minY = 9999;
		
		for(SudokuBlocksShapeItem other : ans.items)
		{
			minX = Math.min(minX, other.x);
			minY = Math.min(minY, other.y);
		}
		
		int minX1 = 9999, minY1 = 9999;
		
		for(SudokuBlocksShapeItem other : moved.items)
		{
			minX1 = Math.min(minX1, other.x);
			minY1 = Math.min(minY1, other.y);
		}
		
		float w = _scale * _tileSize;
		
		RectF[] rectsOfans = new RectF[ans.items.size()];
		RectF[] rectsOfmoved = new RectF[moved.items.size()];
		
		for(int i = 0; i < ans.items.size(); i++)
		{
			SudokuBlocksShapeItem item = ans.items.get(i);
			
			int itemDx = item.x - minX;
			int itemDy = item.y - minY;
			
			float startItemX = ans.pos.left + itemDx * w;
			float startItemY = ans.pos.top + itemDy * w;
			
			rectsOfans[i] = new RectF(startItemX, startItemY, startItemX + w, startItemY + w);
		}
		
		for(int i = 0; i < moved.items.size(); i++)
		{
			SudokuBlocksShapeItem item = moved.items.get(i);
			
			int itemDx = item.x - minX1;
			int itemDy = item.y - minY1;
			
			float startItemX = moved.pos.left + itemDx * w;
			float startItemY = moved.pos.top + itemDy * w;
			
			rectsOfmoved[i] = new RectF(startItemX, startItemY, startItemX + w, startItemY + w);
		}
		
		float result = 0;
		
		for(int i = 0; i < rectsOfans.length; i++)
			for(int j = 0; j < rectsOfmoved.length; j++)
			{
				float l = Math.max(Math.min(rectsOfans[i].left, rectsOfmoved[j].left), Math.min(rectsOfans[i].right, rectsOfmoved[j].right));
				float r = Math.min(Math.max(rectsOfans[i].left, rectsOfmoved[j].left), Math.max(rectsOfans[i].right, rectsOfmoved[j].right));

				float t = Math.max(Math.min(rectsOfans[i].top, rectsOfmoved[j].top), Math.min(rectsOfans[i].bottom, rectsOfmoved[j].bottom));
				float b = Math.min(Math.max(rectsOfans[i].top, rectsOfmoved[j].top), Math.max(rectsOfans[i].bottom, rectsOfmoved[j].bottom));
		
				float sq = (r - l) * (b - t);
				
				if(r < l && b < t) result += sq;
			}
		
		return result;
	}

	/**
	 * True as soon as any item square of the place meets any item square of the piece;
	 * RectF.intersect also shrinks rect to the overlap, which is harmless since it is rebuilt each
	 * time.
	 */
	private boolean spIntersect(SudokuBlocksShape ans, SudokuBlocksShape moved)
	{
		int minX = 9999, minY = 9999;
		
		for(SudokuBlocksShapeItem other : ans.items)
		{
			minX = Math.min(minX, other.x);
			minY = Math.min(minY, other.y);
		}
		
		int minX1 = 9999, minY1 = 9999;
		
		for(SudokuBlocksShapeItem other : moved.items)
		{
			minX1 = Math.min(minX1, other.x);
			minY1 = Math.min(minY1, other.y);
		}
		
		float w = _scale * _tileSize;
		
		for(SudokuBlocksShapeItem item : ans.items)
		{
			int itemDx = item.x - minX;
			int itemDy = item.y - minY;
			
			float startItemX = ans.pos.left + itemDx * w;
			float startItemY = ans.pos.top + itemDy * w;
			
			RectF rect = new RectF(startItemX, startItemY, startItemX + w, startItemY + w);
			
			for(SudokuBlocksShapeItem other : moved.items)
			{
				int otherX = other.x - minX1;
				int otherY = other.y - minY1;
				
				float startOtherX = moved.pos.left + otherX * w;
				float startOtherY = moved.pos.top + otherY * w;
				
				RectF rect1 = new RectF(startOtherX, startOtherY, startOtherX + w, startOtherY + w);
				
				if(rect.intersect(rect1))
					return true;
			}
		}
		
		return false;
	}

	/**
	 * Hit test against the piece's item squares only, so taps in the empty corners of a piece's
	 * bounding box miss it.
	 */
	private boolean inShape(SudokuBlocksShape shape, float x, float y)
	{
		int minX = 9999, minY = 9999;
		
		for(SudokuBlocksShapeItem item : shape.items)
		{
			minX = Math.min(minX, item.x);
			minY = Math.min(minY, item.y);
		}
		
		float w = _scale * _tileSize;
		
		for(SudokuBlocksShapeItem item : shape.items)
		{
			int itemDx = item.x - minX;
			int itemDy = item.y - minY;
			
			float startItemX = shape.pos.left + itemDx * w;
			float startItemY = shape.pos.top + itemDy * w;
			
			RectF rect = new RectF(startItemX, startItemY, startItemX + w, startItemY + w);
			
			if(rect.contains(x, y))
				return true;
		}
		
		return false;
	}

	private void setMove(MotionEvent event)
	{
		if(_movedShape == null) return;
		float cellSize = _tileSize * _scale;
		// The dragged rectangle adds the task stroke width so the outline stays inside it.
		float width = _movedShape.w*cellSize + _settings.shape_task_stroke_size * _scale;
		float height = _movedShape.h*cellSize + _settings.shape_task_stroke_size * _scale;
		float x = event.getX() - _taskOffset.x;
		float y = event.getY() - _taskOffset.y;
		
		_movedShape.pos.set(x, y, width+x, height+y);
	}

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
     * Builds a grid of the symbols carried by the pieces at their placed positions and returns
     * early at the first sign of an unsolved puzzle.
     */
    private void checkWin()
    {
    	char[][] grid = new char[_rows][_colls]; 

    	// fill the grid from the placed shapes; any free answer place means not solved
    	for(SudokuBlocksShape answerShape : _answerShapes)
    	{
    		// Any empty answer place means the puzzle is not solved.
    		if(answerShape.captured == null) return;
    		
    		int minX = 9999, minY = 9999;
    		
    		for(SudokuBlocksShapeItem other : answerShape.captured.items)
    		{
    			minX = Math.min(minX, other.x);
    			minY = Math.min(minY, other.y);
    		}
    		
    		for(int i = 0; i < answerShape.captured.items.size(); i++)
			{
				SudokuBlocksShapeItem item = answerShape.captured.items.get(i);
				
				int itemDx = item.x - minX;
				int itemDy = item.y - minY;
				
				// Each item lands at the place's grid origin plus its offset inside the piece, so
				// the piece's own x and y do not matter here.
				int startItemX = answerShape.x + itemDx;
				int startItemY = answerShape.y + itemDy;
				
				grid[startItemX][startItemY] = item.c;
			}
    	}
    	
    	// no repeats in a row, a column or a region
    	for (int y = 0; y < _rows; y++) 
    	for(int x = 0; x < _colls; x++)
    	{
    		// A zero char means no piece covers this cell.
    		if(grid[x][y] == 0) return;
    		for(int xx = 0; xx < _colls; xx++)
    			if(grid[xx][y] == grid[x][y] && xx != x) return;
    		
   			for(int yy = 0; yy < _rows; yy++)
    			if(grid[x][yy] == grid[x][y] && yy != y) return;
    		
   			for(int yy = 0; yy < _rows; yy++)
   			for(int xx = 0; xx < _colls; xx++)
    			if(_matrix[xx][yy].region == _matrix[x][y].region)
    				if(grid[xx][yy] == grid[x][y] && !(x == xx && yy == y)) return;
    	}
    	
    	// The guard makes finishing happen once: done flag, transparent settings, score posted and
    	// page texture reloaded.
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
     * Deletes the GL atlas and clears the field so renderTex builds a new one on the next render.
     */
    private void cleanTextures()
    {
    	if(_tex != null)
    	{
    		_view.getTextureEngine().deleteTexture(_tex);
    		_tex = null;
    	}
    }
    
	@Override
	public void Load() 
	{
		// Saved data uses two keys: isDone as "1" or "0", and s as a list of piece ids joined by
		// underscores.
		HashMap<String, String> data = CloudSaver.load(_parent.Magazine, this);
		if(data == null || data.size() == 0)return;
		setDone(data.get("isDone").equals("1"), false);
		if(isDone()) _settings.setTransparent();
		String strData = data.get("s");
        if(strData == null) return;
        try
        {
            String[] shapes = strData.split("_");
            for(int i = 0; i < _shapes.length; i++)
            {
                // The i-th token is the id of the piece held by the i-th answer place, 0 for
                // empty; "3_0_5_" puts piece 3 in place 0 and piece 5 in place 2.
                int capt = Integer.parseInt(shapes[i]);
                if(capt != 0)
                {
                	for(SudokuBlocksShape item : _shapes)
                	{
                		if(item.shapeId == capt)
                		{
                			_answerShapes[i].captured = item;
                			item.gridId = _answerShapes[i].shapeId; 
                		}
                	}
                }
            }
        } catch (Exception e)
        {
        	// A bad token stops the restore, but the placements already applied before it are
        	// kept.
        	Log.e(Game.TAG, e.getMessage(), e);
        }	
	}

	@Override
	public ArrayList<String[]> GetSaveData() 
	{
		ArrayList<String[]> res = new ArrayList<String[]>();
		// Placements are saved only while unsolved; a solved puzzle saves s as null and relies on
		// the done flag.
		if(!isDone())
		{
			StringBuilder str = new StringBuilder();
            for(SudokuBlocksShape s : _answerShapes)
            {
                int val = (s.captured != null)?s.captured.shapeId : 0;
                str.append(val);
                // Every id is followed by an underscore; String.split drops the trailing empty
                // token when Load reads it back.
                str.append("_");
            }
            res.add(new String[] { "s", str.toString() });
		}
        else res.add(new String[] { "s", null });
        res.add(new String[] { "isDone", isDone() ? "1" : "0" });
        return res;
	}
	
    
    /**
     * Atlas texture with one square-packed slot per piece, each slot the largest piece's size at
     * the scale given on creation.
     */
    public class SudokuBlocksTexture extends AngleTexture
    {
        SudokuBlocksShape[] _shapes;
        private float _scale;
    	private final float _w;
    	private final float _h;
    	private final int _countInRow;
    	private SudokuBlocks _parent;
    	private float _ts;
        
    	public SudokuBlocksTexture(AngleTextureEngine engine, float totalScale, SudokuBlocks parent, SudokuBlocksShape[] shapes)
    	{
    		super(engine);
    		_shapes = shapes;
    		_scale = totalScale;
    		_ts = _scale * _tileSize;
    		isAsync = false;
    		_parent = parent;

    		float miW = SudokuBlocks.this._maxW * _ts;
    		float miH = SudokuBlocks.this._maxH * _ts;
        	// Slots form a square of side ceil(sqrt(n)): seven pieces give a 3 by 3 layout with
        	// slots 0 to 6 filled row by row and two left empty.
        	_countInRow = (int) Math.ceil(Math.sqrt(shapes.length));
    		_w =  _countInRow * miW;
    		_h =  _countInRow * miH;
        	
    		// every shape gets its own cell of the atlas
    		for (int i = 0; i < _countInRow; i++) 
        	{
        		for (int j = 0; j < _countInRow; j++)
    	    	{
        			int id = j + _countInRow * i;
        			if (_shapes.length > id)
        			{
            			SudokuBlocksShape shape = _shapes[id];
            			shape.crop = new int[] {(int) (j * miW), (int) (i * (miH )), (int)miW, (int)(miH) };
            			// The GL crop starts at the slot's bottom edge with a negative height, so
            			// the slot is read vertically flipped relative to the canvas crop.
            			shape.glCrop = new int[] { shape.crop[0], shape.crop[1] + shape.crop[3], shape.crop[2], -shape.crop[3] };
        			}
    	    	}
        	}	
    	}
    	
        @Override
        public Bitmap create()
        {
	        // Sizes go through G.cpl2 before a bitmap is taken; a zero result or no bitmap makes
	        // create return null.
	        int w = G.cpl2((int)_w);
	        int h = G.cpl2((int)_h);
	        if (w == 0 || h == 0) return null;
	        Bitmap res = BitmapManager.get(w, h);
	        if(res == null) return null;
	        try
	        {
		        Canvas c = new Canvas(res);
		        Paint p = new Paint();
		        p.setAntiAlias(true);
			    p.setFilterBitmap(true);
			    p.setDither(true);
			    p.setFakeBoldText(false);
			    
			    for (int i = 0; i < _countInRow; i++) 
	        	for (int j = 0; j < _countInRow; j++)
	        	{
	    			int id = j + _countInRow * i;
    				if (_shapes.length > id)
    				{
    					SudokuBlocksShape shape = _shapes[id];
    					
    					renderBg(p,c,shape);
    			        renderText(p,c,shape);
    				}
	        	}
			    
		        return BitmapManager.flush(res);
	        }catch(Exception e)
	        {
	        	// Drawing failures are reported and yield no bitmap rather than a half-drawn one.
	        	DBUtil.postError(e);
	        	return null;
	        }
        }
        
		/**
		 * Fills each item of the piece as a rectangle inset 10% on its open sides and full on
		 * closed sides, so items join into one solid piece, then draws the outline with the same
		 * stretched inset lines as the grid outlines.
		 */
		private void renderBg(Paint p, Canvas c, SudokuBlocksShape shape)
		{		
	    	Paint brush = new Paint();
	    	brush.setStyle(Style.FILL);
	    	brush.setColor(_settings.shape_task_color.getColor());
	    	
	    	Paint shapePen = new Paint();
	    	shapePen.setStyle(Style.STROKE);
	    	shapePen.setColor(_settings.shape_answer_line_color.getColor());
	    	float shapePenWidth = (float) Math.ceil(_settings.shape_task_stroke_size * _scale);
	    	if(shapePenWidth < 1)shapePenWidth = 1;
	    	shapePen.setStrokeWidth(shapePenWidth);
	    	
    		int minX = 9999, minY = 9999;
        	
        	for(SudokuBlocksShapeItem item : shape.items)
        	{
        		minX = Math.min(minX, item.x);
        		minY = Math.min(minY, item.y);
        	}
        	
        	ArrayList<RectF> rects = new ArrayList<RectF>();
        	ArrayList<float[][]> lines = new ArrayList<float[][]>();
        	
	    	for(SudokuBlocksShapeItem item : shape.items)
	    	{
	    		Boolean openTop = true, openRight = true, openBottom = true, openLeft = true;
	    		// Item positions are taken relative to the piece's smallest x and y, so every
	    		// piece starts at the top-left of its slot.
	    		int x = item.x - minX;
	    		int y = item.y - minY;
	    		
	    		for(SudokuBlocksShapeItem other : shape.items)
	    		{
	    			if(item == other) continue;
	    			int x1 = other.x - minX;
	    			int y1 = other.y - minY;
	    			
	    			int dx = Math.abs(x - x1);
	    			int dy = Math.abs(y - y1);
	    			
	    			if(dx == 0 && dy == 1 && y > y1)openTop = false;
	    			if(dx == 0 && dy == 1 && y < y1)openBottom = false;
	    			if(x < x1 && dx == 1 && dy == 0) openRight = false;
	    			if(x > x1 && dx == 1 && dy == 0) openLeft = false;
	    			
	    		}
        		
	    		float startY = y * _ts;
		   		float startX = x * _ts;

		   		float d = 0.1f * _ts;
	    		float delta = 0.2f * _ts;
	    		float sX = _ts * 0.9f;
    		
	    		float[][] lins = new float[4][4];

	    		// number of closed sides, i.e. sides touching a neighbouring item
    			float length = 0;
	    		RectF r = new RectF();
	    		

	    		if(openTop)
	    		{
	    			float y1 = startY + d;
	    			float xl = startX + d;
	    			float xr = startX + sX;
	    			
	    			if(!openLeft)
	    			{
	    				xl -= delta;
	    			}
	    			if(!openRight)
	    			{
	    				xr += delta;
	    			}

	    			r.top = y1;
	    			lins[0] = new float[] {xl,y1,xr,y1};
	    		}
	    		else
	    		{
	    			r.top = startY;
	    			length++;
	    		}
    		
	    		if(openBottom)
	    		{
	    			float y1 = startY + sX;
	    			float xl = startX + d;
	    			float xr = startX + sX;
	    			
	    			if(!openLeft)
	    			{
	    				xl -= delta;
	    			}
	    			if(!openRight)
	    			{
	    				xr += delta;
	    			}
	    			
	    			r.bottom = y1;
	    			lins[1] = new float[] {xl,y1,xr,y1};
	    		}
	    		else
	    		{
	    			r.bottom = startY + _ts;
	    			length++;
	    		}
    		
	    		if(openRight)
	    		{
	    			float x1 = startX + sX;
	    			float yt = startY + d;
	    			float yb = startY + sX;
	    			
	    			if(!openTop)
	    			{
	    				yt -= delta;
	    			}
	    			if(!openBottom)
	    			{
	    				yb += delta;
	    			}
	    			
	    			r.right = x1;
	    			lins[2] = new float[] {x1,yt,x1,yb};
	    		}
	    		else
	    		{
	    			r.right = startX + _ts;
	    			length++;
	    		}
    		
	    		if(openLeft)
	    		{
	    			float x1 = startX + d;
	    			float yt = startY + d;
	    			float yb = startY + sX;
	    			
	    			if(!openTop)
	    			{
	    				yt -= delta;
	    			}
	    			if(!openBottom)
	    			{
	    				yb += delta;
	    			}

	    			r.left = x1;
	    			lins[3] = new float[] {x1,yt,x1,yb};
	    		}
	    		else
	    		{
	    			r.left = startX;
	    			length++;
	    		}
    		
	    		// corner item: fill with two rectangles so the inner corner stays cut
	    		if(length == 2)
	    		{
	    			RectF r1 = new RectF(r);
	    			if(!openBottom && !openRight)
	    			{
	    				r.right -= d;
	    				r1.bottom -= d;
	    			}
	    			
	    			if(!openLeft && !openTop)
	    			{
	    				r.left += d;
	    				r1.top += d;
	    			}
	    			
	    			if(!openRight && !openTop)
	    			{
	    				r.right -= d;
	    				r1.top += d;
	    			}
	    			
	    			if(!openLeft && !openBottom)
	    			{
	    				r.left += d;
	    				r1.bottom -= d;
	    			}
	    			
	    			rects.add(r1);
	    		}
    			
	    		rects.add(r);
	    		lines.add(lins);
	    	}
	    	
	    	for (RectF r : rects) 
	    	{
	    		// Rectangles are built in slot coordinates and shifted here by the slot's origin
	    		// in the atlas.
	    		r.set(r.left + shape.crop[0],r.top + shape.crop[1],r.right + shape.crop[0],r.bottom + shape.crop[1]);
	    		c.drawRect(r, brush);
			}
	    	
	    	for (float[][] lins : lines) 
	    		for (float[] ls : lins) if(ls != null)
	    		{
	    			c.drawLine(ls[0] + shape.crop[0], ls[1] + shape.crop[1], ls[2] + shape.crop[0], ls[3] + shape.crop[1], shapePen);
	    		}
	    	
	    	
		}

		/**
		 * Draws each item's symbol in its atlas slot using the same sizing and centring as the
		 * page text.
		 */
		private void renderText(Paint p, Canvas c, SudokuBlocksShape shape)
		{
	        p.setLinearText(true);
	        p.setStyle(Style.FILL);
	        p.setAntiAlias(true);
	        p.setTextAlign(Align.LEFT);
	        p.setTypeface(Typeface.DEFAULT_BOLD);
	        p.setFakeBoldText(false);
	        p.setColor(_settings.text_color.getColor());
	        p.setTextSize((int) (_ts / 1.3f));

	    	int minX = 9999, minY = 9999;
			
			for(SudokuBlocksShapeItem item : shape.items)
			{
				minX = Math.min(minX, item.x);
				minY = Math.min(minY, item.y);
			}
			
			for(SudokuBlocksShapeItem item : shape.items)
			{				
				int itemDx = item.x - minX;
				int itemDy = item.y - minY;
				
				float startItemY = itemDy * _ts;
				
				// The symbol is taken from the grid cell at the item's own coordinates, not from
				// the item.
				if(SudokuBlocks.this._matrix[item.x][item.y].c != 0)
				{
            		float startItemX = itemDx * _ts;
					float size = p.getTextSize();
	    			float dY = _ts / 2;
	    			float dX = _ts / 2 - p.measureText("" + SudokuBlocks.this._matrix[item.x][item.y].c) / 2;

	    			c.drawText("" + SudokuBlocks.this._matrix[item.x][item.y].c, startItemX + dX + shape.crop[0] , startItemY - (dY - size / 1.5f - size) + shape.crop[1], p); 
				}
			}
		}
        
    }

}
