/*
 * Runs a French-style crossword in which row 0 and column 0 hold the grid numbers and the clues
 * are listed by row and column number. The constructor builds one ScanItem per container record.
 * renderTex paints a static bitmap of cells, numbers and clues, plus the letters once the puzzle
 * is done. While the puzzle is unfinished, draw adds the OpenGL overlay of highlighted cells, the
 * cursor and typed letters. A tap goes through onTouchEvent and doClick to choose a cell and a
 * word. keyPress writes letters into CharMatrix and moves CursorX/CursorY inside _selectedWord,
 * and setCheckFixed re-checks the words crossing each written cell until every word is fixed,
 * which marks the puzzle done and posts the score.
 */
package com.obnevo.puzzlemagazine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.angle.AngleFont;
import com.angle.AngleSurfaceView;
import com.angle.AngleVector;
import com.crosswordshop.R;
import com.obnevo.puzzlemagazine.model.ImposeItem;
import com.obnevo.puzzlemagazine.model.PageObjectElement;
import com.obnevo.puzzlemagazine.model.TextItem;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

public class FrenchCrossword extends CrosswordBase {

	public FrenchCrossword(AngleSurfaceView view, Context context, PageScreen parent, PageObjectElement setting) {
		super(view, context, parent, setting, true);

		// the first row and column hold the numbering (7), all other tiles start as holes (6)
		for (int x = 0; x < Colls; x ++)
			for (int y = 0; y < Rows; y ++)
				TileMatrix[x][y] = x == 0 || y == 0 ? 7 : 6;
		
		brd_l = 1;
		brd_t = 1;

		int i = 0;
		for (ScanWordContainer wrdData : Grid.mScanData)
		{
			// A null record stops the constructor at once, so later records get no ScanItem and
			// recalcFinishedWords is not run.
			if (wrdData == null)
			{
				Log.e(Game.TAG, "Invalid container record. ");
				return;
			}
			wrdData.hx = -1;
			wrdData.hy = -1;
			
			// i is the record's position in Grid.mScanData and is passed to its ScanItem.
			_scanWords.add(new ScanItem(wrdData, this, i));

			i ++;
		}
		recalcFinishedWords();
	}

	
	@Override
	protected void loadGrid()
	{
		// Reads the grid for this magazine id, settings id and source, then Load builds the board
		// from Grid.
		Grid = FormatReader.readTCRSFrench(_parent.Magazine.id, Settings.id, Settings.src);
		Load();
	}
	
	@Override
	public void renderTex(Paint paint, Canvas canvas, 
			float x0, float y0, 
			float w, float h, 
			float quest_size_mult, float quest_dx, float quest_dy) 
	{
    	// The grid is fitted into w by h with its aspect kept, e.g. _w=400, _h=300 in a 200x200
    	// box gives min(0.667, 0.5) = 0.5, so each cell is _tileSize*0.5.
    	float scale = Math.min(h / _h, w / _w);
    	float cell_size = _tileSize * scale;
    	renderCells(paint, canvas, x0, y0, cell_size, scale);
        renderText(paint, canvas, x0, y0, cell_size, scale);
        renderQuest(paint, canvas, quest_size_mult, quest_dx, quest_dy);
        
        // Letters go into the bitmap only when done, because draw returns early once done and no
        // longer draws them through OpenGL.
        if (isDone())
        	renderLetters(paint, canvas, x0, y0, cell_size, scale);
	}

	private void renderLetters(Paint paint, Canvas canvas, float x0, float y0, 
			float cellSize, float scale)
	{
		paint.setColor(mSett.text_color.getColor());
        paint.setLinearText(true);
    	paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextScaleX(1);
        paint.setTypeface(Game.mDefaultCrossFontTypeFace);

        // The baseline sits at the cell centre plus half the font size, less 4*scale, e.g. a 40 px
        // cell gives a 24 px font and a baseline 12 - 4*scale below the centre.
        float fontsize = 0.6f * cellSize;
        paint.setTextSize(fontsize);
		for (int y = 0; y < Rows; y ++)
			for (int x = 0; x < Colls; x ++) {
				char ch = CharMatrix[x][y];
				if (ch == (char)0)
					continue;
				String letter = "" + ch;
				float px = x * cellSize + x0 + cellSize / 2;
				float py = y * cellSize + y0 + cellSize / 2 
						+ fontsize / 2
						- 4 * scale;				
				
				canvas.drawText(letter, px, py, paint);
			}		
	}


	private void renderCells(Paint paint, Canvas canvas, 
			float offset_x, float offset_y, 
			float cellSize, float scale)
	{
		Paint linePaint = new Paint();
		linePaint.setColor(Color.argb(mSett.cell_border_color.a, mSett.cell_border_color.r,
				mSett.cell_border_color.g, mSett.cell_border_color.b));
		// The stroke is floored with a minimum of 1, e.g. grid_stroke_size 1.5 at scale 0.5 gives
		// floor(0.75) = 0, which is raised to 1.
		float stroke = (float) Math.floor(mSett.grid_stroke_size * scale);
		linePaint.setStrokeWidth(stroke < 1 ? 1 : stroke);
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setAntiAlias(false);
		linePaint.setStrokeJoin(Paint.Join.MITER);

		Paint holePaint_ = new Paint();
		holePaint_.setStyle(Paint.Style.FILL);
		holePaint_.setColor(Color.argb(mSett.hole_color.a, mSett.hole_color.r,
				mSett.hole_color.g, mSett.hole_color.b));			
		
		Paint fillPaint_ = new Paint();
		fillPaint_.setColor(Color.argb(mSett.cell_color.a, mSett.cell_color.r,
				mSett.cell_color.g, mSett.cell_color.b));		
		fillPaint_.setStyle(Paint.Style.FILL);

		// holes (6) are filled when enough neighbours are not holes
		for (int y = 0; y < Rows; y ++) {
			float py = offset_y + y * cellSize;
			for (int x = 0; x < Colls; x ++) {
				float px = offset_x + x * cellSize;
				if (TileMatrix[x][y] != 6)
					continue;
				// Only orthogonal neighbours inside the grid that are not holes count, so a hole
				// has 0 to 4; fill_holes_type 0 fills every hole and a value above 4 fills none.
				int neighbors = 0;
				if (x != 0 && TileMatrix[x-1][y] != 6)
						neighbors ++;
				if (x != Colls - 1 && TileMatrix[x+1][y] != 6)
						neighbors ++;
				if (y != 0 && TileMatrix[x][y-1] != 6)
						neighbors ++;
				if (y != Rows - 1 && TileMatrix[x][y+1] != 6)
						neighbors ++;
				if (neighbors >= mSett.fill_holes_type)
					canvas.drawRect(new RectF(px, py, px + cellSize, py + cellSize), 
							holePaint_);
			}
		}		
		// The second pass runs after the holes so word cells (tiles 0 and 2) and their outlines
		// are painted over them; the numbering tiles (7) are not boxed here.
		for (int y = 0; y < Rows; y ++) {
			float py = offset_y + y * cellSize;
			for (int x = 0; x < Colls; x ++) {
				float px = offset_x + x * cellSize;
				if (TileMatrix[x][y] != 0 && TileMatrix[x][y] != 2)
					continue;
				
				canvas.drawRect(new RectF(px, py, px + cellSize, py + cellSize), 
						fillPaint_);
				
				canvas.drawRect(new RectF(px, py, px + cellSize, py + cellSize), 
						linePaint);
			}
		}
		// The inherited border and divider passes come last, and the dividers reuse this pass's
		// line colour and stroke.
		renderBorders(cellSize, offset_x, offset_y, scale, canvas);
		renderDividers(cellSize, offset_x, offset_y, scale, canvas, linePaint);
	}
	
	
	@Override
	protected void renderText(Paint paint, Canvas canvas, 
			float offset_x, float offset_y, 
			float cellSize, float scale)
	{	
		// Once done, the numbers fade to alpha 70 so the solved letters drawn after them stand
		// out.
		int color = isDone() ? Color.argb(70, 0, 0, 0) : Color.BLACK;
		paint.setColor(color);
        paint.setLinearText(true);
    	paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTextScaleX(0.75f);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setFakeBoldText(true);

        int fontsize = (int) (cellSize / 2);
        paint.setTextSize(fontsize);
        paint.setTextAlign(Paint.Align.CENTER);
        fontsize = (int) paint.getTextSize();
		// Column numbers start at 1 across row 0, each centred in its cell, with its baseline
		// three quarters of the way down.
		for (int x = 1; x < Colls; x ++)
		{
			String letter = "" + x;
			float px = x * cellSize + cellSize / 2 + offset_x;
			float py = offset_y  + cellSize - cellSize / 4;

			canvas.drawText(letter, px, py, paint);
		}

        // Row numbers are right-aligned at three quarters of the width of column 0, one per row
        // from 1.
        paint.setTextAlign(Paint.Align.RIGHT);
		for (int y = 1; y < Rows; y ++) {
			String letter = "" + y;
			float px = offset_x + cellSize - cellSize / 4;
			float py = y * cellSize + offset_y  + cellSize - cellSize / 4;

			canvas.drawText(letter, px, py, paint);
		}
	}
	
    /**
     * The scale parameter receives quest_size_mult from renderTex, not the grid scale.
     */
    private void renderQuest(Paint paint, Canvas canvas, float scale, 
    		float quest_dx, float quest_dy)
    {
    	// A value of -1 for any of x, y, width or height, or a cols_count below 1, turns the clue
    	// block off.
    	if (mSett.quest.x == -1 || mSett.quest.y == -1 || 
    			mSett.quest.width == -1 || mSett.quest.height == -1 || mSett.quest.cols_count < 1)
    		return;

		{
			paint.setStyle(Paint.Style.FILL);
			paint.setAntiAlias(true);
			paint.setTextAlign(Paint.Align.LEFT);
			paint.setTextScaleX(1);
			paint.setFakeBoldText(false);
			paint.setTypeface(Typeface.create(mSett.quest.font, 0));
			paint.setColor(mSett.quest.color.getColor());
			paint.setSubpixelText(true);
			paint.setLinearText(true);
			paint.setFlags(paint.getFlags() | Paint.LINEAR_TEXT_FLAG);
	        paint.setTextSize(mSett.quest.size);
			
	        float px = mSett.quest.x * scale - quest_dx;
	        float py = mSett.quest.y * scale - quest_dy;		
	
			// Clue colours are embedded as hex strings: fixed words get quest_color_complete and
			// the others the normal quest colour.
			String sc = Integer.toHexString(mSett.quest.color.getColor());
			String scc = Integer.toHexString(mSett.quest_color_complete.getColor());
			String qText1 = "";
			// Across clues are grouped by row: every horizontal word whose Y is the row adds its
			// first line, and a row with no clue adds nothing.
			for (int y = 0; y < Rows; y++)
			{
				String str = "";
				for (ScanItem s : _scanWords)
					if (s != null && s.Lines != null && s.Lines[0] != null && s.Horizontal && s.Y == y)				
						str += "\\c" + (s.IsFixed ? scc : sc) + s.Lines[0] + "\\c" + ". ";
				if (str.length() > 0)
					qText1 += "\\b" + y + ".\\b" + "\\s" + str;
			}		
			String qText2 = "";
			// Down clues are grouped the same way by column, using vertical words whose X is the
			// column.
			for (int x = 0; x < Colls; x++)
			{
				String str = "";
				for (ScanItem s : _scanWords)
					if (s != null && s.Lines != null && s.Lines[0] != null && !s.Horizontal && s.X == x)				
						str += "\\c" + (s.IsFixed ? scc : sc) + s.Lines[0] + "\\c" + ". ";
				if (str.length() > 0)
					qText2 += "\\b" + x + ".\\b" + "\\s" + str;
			}
			// The parsed items keep a set order: horizontal header, across clues, vertical header,
			// down clues.
			ArrayList<TextItem> tt = new ArrayList<TextItem>();
			tt.addAll(TextHelper.parse(mSett.quest_hor_header));
			tt.addAll(TextHelper.parse(qText1));
			tt.addAll(TextHelper.parse(mSett.quest_ver_header));
			tt.addAll(TextHelper.parse(qText2));
			
			// The canvas is scaled around (px, py) so TextHelper lays out and renders in unscaled
			// units; restore undoes the scale for later drawing.
			canvas.save();
			canvas.scale(scale, scale, px, py);
	        
			ArrayList<ImposeItem> lines = TextHelper.impose(mSett.quest, tt, paint);

			TextHelper.render(mSett.quest, lines, paint, canvas, px, py);
			canvas.restore();
		}
    }
	
	@Override
	public void draw(GL10 gl) {
		// Once done, nothing is drawn here, since the bitmap from renderTex already shows the
		// letters.
		if (isDone())
			return;
		
		{
			float stroke = mSett.grid_stroke_size * _scale;
			stroke = stroke < 1 ? 1 : stroke;

			G.bindTexture(Game.mGameTexture, gl, GL10.GL_LINEAR);

			for (int y = 0; y < Rows; y ++) { {
				float py = y * _tileSize * _scale + _dy;
				for (int x = 0; x < Colls; x ++) { {
					float px = x * _tileSize * _scale + _dx;
					// Tile 0 cells with a TileMatrixFixed value above 0 get the fixed colour, and
					// tile 2 cells get the selection colour only while focused. The sprite is
					// inset by the stroke on each side, e.g. tile 40, scale 1, stroke 1 gives 38
					// px.
					if (TileMatrix[x][y] == 0 && TileMatrixFixed[x][y] > 0)
						gl.glColor4f(mSett.fixed_color.fr, 
								mSett.fixed_color.fg, 
								mSett.fixed_color.fb, 
								mSett.fixed_color.fa);
					else if (TileMatrix[x][y] != 2 || !focused)
						continue;
					else
						gl.glColor4f(mSett.select_color.fr, 
								mSett.select_color.fg, 
								mSett.select_color.fb, 
								mSett.select_color.fa);
					G.draw(gl, this._cursor, px + stroke, py + stroke, 
							(int)(_tileSize * _scale - stroke * 2 + 0.5f), 
							(int)(_tileSize * _scale - stroke * 2 + 0.5f));
				} }
			} }
			// The cursor cell is drawn last with the selection colour at half its RGB and full
			// alpha, so it shows darker than the rest of the word.
			if (focused) {
				gl.glColor4f(mSett.select_color.fr / 2, 
						mSett.select_color.fg / 2, 
						mSett.select_color.fb / 2, 
						mSett.select_color.fa);
				float px = CursorX * _tileSize * _scale + _dx;
				float py = CursorY * _tileSize * _scale + _dy;
				G.draw(gl, this._cursor, px + stroke, py + stroke, 
						(float)Math.ceil(_tileSize * _scale - stroke * 2), 
						(float)Math.ceil(_tileSize * _scale - stroke * 2));
			}
		}
		// The small font texture is used when a cell is under 64 px on screen.
		AngleFont font = _tileSize * _scale < 64 ? 
				Game.crossFontSmall : Game.crossFont;
		G.bindTexture(font.mTexture, gl, GL10.GL_LINEAR);
		gl.glColor4f(mSett.text_color.fr, 
				mSett.text_color.fg, 
				mSett.text_color.fb, 
				mSett.text_color.fa);
		// Glyphs are blended with GL_ONE source blending; the usual SRC_ALPHA blend is restored
		// before super.draw.
		gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
		float cellSize = _tileSize * _scale;
		
		for (int y = 0; y < Rows; y ++) {
			// Glyphs are 0.8 of a cell high, start 9*_scale below the cell top, and are centred
			// horizontally using the font's char width scaled by _tileSize/mHeight.
			float py = y * cellSize + _dy + _scale * 9;
			for (int x = 0; x < Colls; x ++) {
				char ch = CharMatrix[x][y];
				if ((int) ch == 0)
					continue;

				float real_width = 
						font.charWidth(ch) * _tileSize / font.mHeight * _scale * 0.8f;
				float px = x * cellSize + _dx + cellSize / 2 - 
						real_width / 2;
				font.charTextureInt(ch, mTextureIV);
				G.draw(gl, mTextureIV, px, py, 
						real_width, 
						cellSize * 0.8f);
			}
			
		}
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);	

		super.draw(gl);
	}
	
	@Override
	public void step(float delta)
	{
		super.step(delta);
    }
	
		
	private AngleVector mClickPosition = new AngleVector();
	private float _mscale;
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		if (isDone())
			return false;

		switch (event.getAction()) {
	    case MotionEvent.ACTION_DOWN:  
	    	// The scale at touch-down is stored, so a pinch zoom between down and up is not taken
	    	// as a tap.
	    	_mscale = _scale;
	    	mClickPosition.mX = event.getX();
	    	mClickPosition.mY = event.getY();
	        break;
	        
	    case MotionEvent.ACTION_UP:

	        if (_mscale == _scale)
	        {
	        	float dx = event.getX();
	        	float dy = event.getY();
	        	// A tap counts only if the finger moved less than 20 px between down and up.
	        	if (mClickPosition.distance(dx, dy) < 20)
	        	{
	        		// Screen coordinates become unscaled grid pixels. Anything in the numbering
	        		// row or column (below _tileSize) or past _w/_h deselects the word and drops
	        		// focus.
	        		int x = (int) ((event.getX() - _dx) / _scale);
	        		int y = (int) ((event.getY() - _dy) / _scale);
	        		if (x < _tileSize || x >= _w || y < _tileSize || y >= _h)
	        		{
	        			if (_selectedWord != null)
	            			_selectedWord.setSelected(false);
	            		focused = false;
	        			break;
	        		}
	        		// The view takes focus before doClick so the keyboard opened afterwards
	        		// targets this puzzle.
	        		_parent.focus(this);
	            	doClick(x, y);
	            	
		    		if (Game.mKeyboard != null && _selectedWord != null) {
		        		_parent.showKeyboardTooltip(null);
		    		}
		    		
		            _parent.showKeyboard(KeyboardView.KeyboardType.text, this);
		            ensureCursorVisible();
	        	}
	        }
			break;
	    default:
	        break;
	    }
		return false;
	}
	
	/**
	 * The previous cursor lets doClick tell a second tap on the same cell from a tap on a new one.
	 */
	int _prevCursorY = 0;
	int _prevCursorX = 0;
	private void doClick(int x, int y) {
		// Grid pixels become a cell index, which is clamped to the board before the lookup.
		x = (int) (x / _tileSize);
		y = (int) (y / _tileSize);

		x = x < 0 ? 0 : x;
		x = x >= Colls ? Colls - 1 : x;
		y = y < 0 ? 0 : y;
		y = y >= Rows ? Rows - 1 : y;
		
		if (TileMatrix == null)
			return;

		// Only word cells (tiles 0 and 2) can be selected; taps on holes or numbers change
		// nothing.
		if (TileMatrix[x][y] != 0 && TileMatrix[x][y] != 2)
			return;
		
		_prevCursorX = CursorX;
		_prevCursorY = CursorY;
		CursorX = x;
		CursorY = y;
		// findWords fills mFindRet with the words through the cell, read here as sv from index 0
		// and sh from index 1.
		findWords(CursorX, CursorY);
		ScanItem sv = mFindRet[0];
		ScanItem sh = mFindRet[1];

		if (_selectedWord != null)
			_selectedWord.setSelected(false);
		
		// On a repeat tap of the same cell, a horizontal selection moves to sh when there is one,
		// a vertical one moves to sv when there is one, and otherwise the selection is kept.
		if (_selectedWord != null && _prevCursorY == CursorY && _prevCursorX == CursorX)
		{
			if (_selectedWord.Horizontal && sh != null)
				sv = sh;
			else if (_selectedWord.Horizontal || sv == null)
				sv = _selectedWord;
			
			_selectedWord = sv;
			_selectedWord.setSelected(true);				
		}
		else if (_selectedWord != null && (_selectedWord == sv || _selectedWord == sh))
		{
			_selectedWord.setSelected(true);				
		}
		else 
		{
	    	// Otherwise mFindRet[0] is preferred when both words exist, then whichever is not
	    	// null.
	    	if (sv != null && sh != null)
	    		_selectedWord = mFindRet[0] != null ? mFindRet[0] : mFindRet[1];
	    	else
	    		_selectedWord = sv != null ? sv : sh;
	    	
	    	if (_selectedWord == null) {
	    		// Fallback by the word's image rectangle; the last match wins
	    		// and the cursor moves to its start.
	    		for (ScanItem s : _scanWords)
	    			if (s.Data.iC > 0 && CursorX >= s.Data.iX && 
	    			CursorX < s.Data.iX + s.Data.iC && 
	    			CursorY >= s.Data.iY && 
	    			CursorY < s.Data.iY + s.Data.iR ) {
	    				_selectedWord = s;
	    				CursorX = s.X;
	    				CursorY = s.Y;
	    			}
	    	}
	    	if (_selectedWord == null)
	    		return;
	    	_selectedWord.setSelected(true);				
		}	
		// If the cursor lands on the word's HX,HY cell, it is moved to the word's start X,Y.
		if (_selectedWord != null && CursorX == _selectedWord.HX && CursorY == _selectedWord.HY)
		{
			CursorX = _selectedWord.X;
			CursorY = _selectedWord.Y;
		}
	}

	@Override
	public boolean keyPress(KeyEvent event, ArrayList<String> presetWords, 
			int intKey, int typeInt) {
		String keyString = null;
		
		// From preset words, the first equal to the answer ignoring case is taken, else the first
		// of the same length, else the first in the list. If the choice fails the word_regexp
		// resource, it is consumed with no change.
		if (presetWords != null) {
			keyString = null;
			if (_selectedWord != null)
			for (String s : presetWords)
				if (s.equalsIgnoreCase(_selectedWord.Data.word))
				{
					keyString = s;
					break;
				}
			if (keyString == null && _selectedWord != null)
				for (String s : presetWords)
					if (s.length() == _selectedWord.Data.word.length())
					{
						keyString = s;
						break;
					}
			keyString = keyString == null ? presetWords.get(0) : keyString;
			if (keyString != null && !keyString.matches(Game.r.getString(R.string.word_regexp)))
				return true;
		}

		int action = -1;
		
		// A real key event replaces any preset choice with the event's own characters.
		if (event != null) {
			action = event.getAction();
			keyString = event.getCharacters();
		}
		int keyCode = event == null ? 0 : event.getKeyCode();
		int scanCode = event == null ? 0 : event.getScanCode();
		int uniKey = event == null ? 0 : event.getUnicodeChar();
		int flags = event == null ? 0 : event.getFlags();
		
		char[] preloadedChars = null;

		// typeInt -1 means no override, 1 is delete, 2 is space, 0 is consumed unchanged, and any
		// other value is a character code.
		if (typeInt != -1) 
		{
			switch (typeInt) 
			{
			case 1: keyCode = KeyEvent.KEYCODE_DEL; break;
			case 2: keyCode = KeyEvent.KEYCODE_SPACE; uniKey = ' '; break;
			case 0: return true;	
			default: keyString = new String(new char[] { (char) typeInt });  break;
			}
		}
		
		// Key-down is ignored, so each key acts once, on its other actions.
		if (action == KeyEvent.ACTION_DOWN) 
			return false;
		
		boolean speechInput = false;
		
		// A null keyString marks speech input, which is corrected by key code only when
		// Game.isRu() is set.
		if (keyString == null) {
			keyString = "";
			speechInput = true;
		}
		
		if (_selectedWord == null)
			return false;
		
		final int firstX = CursorX;
		final int firstY = CursorY;
		// relX and relY give the cursor's offset from the start of the selected word.
		final int relX = firstX - _selectedWord.X;
		final int relY = firstY - _selectedWord.Y;
		
		if (keyCode == KeyEvent.KEYCODE_DEL) {
			// Delete on a fixed cell clears nothing: it moves the cursor back to the nearest
			// unfixed cell in the word, or leaves it, and returns false.
			if (isCheckFixed(CursorX, CursorY)) {
				{
					int x = CursorX;
					int y = CursorY;
					if (_selectedWord.Horizontal) {
						for (int i = x; i >= _selectedWord.X; i--)
							if (!isCheckFixed(i, CursorY))
							{
								CursorX = i;
								break;
							}
					} else {
						for (int i = y; i >= _selectedWord.Y; i--)
							if (!isCheckFixed(CursorX, i))
							{
								CursorY = i;
								break;
							}
					}
					return false;
				}
			}

			// An unfixed cell is cleared, and the cursor steps back one cell unless it is at the
			// word's first cell.
			CharMatrix[CursorX][CursorY] = (char)0;
			if (_selectedWord.Horizontal)
				CursorX = relX > 0 ? CursorX - 1 : CursorX;
			else
				CursorY = relY > 0 ? CursorY - 1 : CursorY;
				
			ensureCursorVisible();
			_selectedWord.checkFinished();
			changed();

			return true;
		} 
		else if (keyCode == KeyEvent.KEYCODE_SPACE)
			preloadedChars = new char[1];
		

		if (speechInput && Game.isRu())
			preloadedChars = keyCodeCorrect(keyCode, preloadedChars);

		// With no text and no preloaded chars, the event's Unicode char is used; if there is none,
		// the key is not handled.
		if ((keyString == null || keyString.length() == 0) && preloadedChars == null)
		{
			if (uniKey > 0)
				preloadedChars = new char[] { (char) uniKey };
			else 
				return false;
		}
		
		char[] newLetters = preloadedChars == null ? keyString.toCharArray() : preloadedChars;
		
		newLetters = new String(newLetters).toUpperCase().toCharArray();
		// The finished state is taken before writing, so only a change from unfinished to finished
		// triggers the feedback below.
		boolean finished = _selectedWord.checkFinished();
		
		// a whole matching word fills the selected word at once
		if (_selectedWord.match(newLetters)) {
			for (int i = 0; i < _selectedWord.WordLength; i ++)
				if (_selectedWord.Horizontal) 
					CharMatrix[_selectedWord.X + i][_selectedWord.Y] = newLetters[i];
				else
					CharMatrix[_selectedWord.X][_selectedWord.Y + i] = newLetters[i];
			_selectedWord.pointCursor(100);
			newLetters = new char[0];	
		}
		
		if (_selectedWord.Horizontal && relX < _selectedWord.WordLength) {
			
			// fillLen stops at the word's end, e.g. a word at X=3 of length 5 with the cursor at 6
			// takes 5-3 = 2 letters even if 3 arrive.
			int fillLen = _selectedWord.WordLength - (CursorX - _selectedWord.X);
			fillLen = fillLen > newLetters.length ? newLetters.length : fillLen;
			for (int i = 0; i < fillLen; i ++) {
				
				// A fixed cell uses up a letter without writing. The cursor moves on only when
				// that letter equals the one already there and the cell is not the word's last.
				if (isCheckFixed(CursorX, CursorY)) {
					if (CharMatrix[CursorX][CursorY] == newLetters[i])
						CursorX += CursorX == _selectedWord.WordLength + _selectedWord.X - 1 ? 0 : 1;
					continue;
				}
				
				CharMatrix[CursorX][CursorY] = newLetters[i];
				
				setCheckFixed(CursorX, CursorY);
				// The cursor goes to the first empty cell from itself to the word's end; for space
				// this is the cell just cleared, so the cursor stays.
				int nextX = -1;
				for (int x = CursorX; x < _selectedWord.X + _selectedWord.WordLength; x++) {
					if (CharMatrix[x][CursorY] == (char) 0) {
						nextX = x;
						break;
					}
				}
				// When no cell is empty and the next cell is fixed, the cursor looks for the first
				// later cell that is empty or unfixed; if none is found it stays where it is.
				if (nextX == -1 && isCheckFixed(CursorX + 1, CursorY)) {
					for (int x = CursorX + 1; x < _selectedWord.X + _selectedWord.WordLength; x++) {
						if (CharMatrix[x][CursorY] == (char) 0 || !isCheckFixed(x, CursorY)) {
							nextX = x;
							break;
						}
					}
				}
				CursorX = nextX == -1 ? CursorX : nextX;

				CursorX = CursorX < 0 ? 0 : CursorX;
				CursorX = CursorX >= Colls ? Colls - 1 : CursorX;
			}
		} else if (!_selectedWord.Horizontal && relY < _selectedWord.WordLength) {
			// The vertical branch follows the same rules along Y.
			int fillLen = _selectedWord.WordLength - (CursorY - _selectedWord.Y);
			fillLen = fillLen > newLetters.length ? newLetters.length : fillLen;
			for (int i = 0; i < fillLen; i ++) {
				if (isCheckFixed(CursorX, CursorY)) {
					if (CharMatrix[CursorX][CursorY] == newLetters[i])
						CursorY += CursorY == _selectedWord.WordLength + _selectedWord.Y - 1 ? 0 : 1;
					continue;
				}
				CharMatrix[CursorX][CursorY] = newLetters[i];
				setCheckFixed(CursorX, CursorY);
				int nextY = -1;
				for (int y = CursorY; y < _selectedWord.Y + _selectedWord.WordLength; y++) {
					if (CharMatrix[CursorX][y] == (char) 0) {
						nextY = y;
						break;
					}
				}
				if (nextY == -1 && isCheckFixed(CursorX, CursorY + 1)) {
					for (int y = CursorY + 1; y < _selectedWord.Y + _selectedWord.WordLength; y++) {
						if (CharMatrix[CursorX][y] == (char) 0 || !isCheckFixed(CursorX, y)) {
							nextY = y;
							break;
						}
					}
				}
				CursorY = nextY == -1 ? CursorY : nextY;
				
				CursorY = CursorY < 0 ? 0 : CursorY;
				CursorY = CursorY >= Rows ? Rows - 1 : CursorY;
			}
		}
		
		// Both coordinates are finally clamped into the word's span starting at X and Y, which
		// keeps the cursor on the selected word.
		CursorX = CursorX < _selectedWord.X ? _selectedWord.X : 
			CursorX >= _selectedWord.X + _selectedWord.WordLength ? _selectedWord.X + _selectedWord.WordLength - 1 : CursorX;
		CursorY = CursorY < _selectedWord.Y ? _selectedWord.Y : 
			CursorY >= _selectedWord.Y + _selectedWord.WordLength ? _selectedWord.Y + _selectedWord.WordLength - 1 : CursorY;
		

		// The first completion of the selected word gives vibration and sound when enabled, then
		// the finished-word state is recalculated.
		if (!finished && _selectedWord.checkFinished()) {
			if (com.obnevo.puzzlemagazine.Settings.SCAN_VIBRO_ON_CORRECT) 
				Game.mVibrator.vibrate(100);
			if (com.obnevo.puzzlemagazine.Settings.PLAY_SOUND_ON_CORRECT)
				MagazineUI.playPool(MagazineUI.sound_correct);
			recalcFinishedWords();

		}
		ensureCursorVisible();
		changed();

		return true;
	}
	
	
	@Override
	protected void setCheckFixed(int x, int y)
	{
		// Each word through the written cell is checked, and any that reports finished reloads the
		// parent's texture.
		findWords(x, y);
		for (ScanItem s : mFindRet) {
			if (s == null)
				continue;
			if (s.checkFinished())
				_parent.reloadTexture();
		}
		// The puzzle is complete only when every ScanItem is fixed; with no ScanItems it counts as
		// complete. Done is set once, before the score is posted.
		boolean completed = true;
		for (ScanItem s : _scanWords)
			if (!s.IsFixed)
				completed = false;
		if (completed && !isDone()) {
			setDone(true);
			changed();
			_parent.reloadTexture();
			DBUtil.postScoreResult(_parent.Magazine, this);
		}
	}
}
