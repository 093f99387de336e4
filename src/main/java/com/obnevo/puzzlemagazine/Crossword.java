/*
 * Implements a crossword page item: the grid is read by FormatReader, each word record is wrapped
 * in a ScanItem, TileMatrix holds per-cell tile kinds and CharMatrix holds the letters entered.
 * There are two render paths. renderTex paints the page texture with a Canvas: cells, clue numbers
 * and the clue list, plus the letters once the puzzle is done. draw paints a per-frame GL overlay
 * with highlights, cursor and letters, and only while the puzzle is not done. A tap passes through
 * onTouchEvent to doClick, which places the cursor and picks _selectedWord. keyPress then writes
 * letters into that word and, through setCheckFixed, detects finished words and the finished
 * puzzle. The clue list is cached in textLines under mSync and cleared on every key press and hint
 * so renderQuest rebuilds it with current colours.
 */
package com.obnevo.puzzlemagazine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Rect;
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
import java.util.Collections;
import java.util.Comparator;

import javax.microedition.khronos.opengles.GL10;


/**
 * Shares cursor, matrices, _scanWords and mFindRet with CrosswordBase; mFindRet is filled by
 * findWords and read right after each call.
 */
public class Crossword extends CrosswordBase
{
	/**
	 * Screen position of the last ACTION_DOWN, compared with the ACTION_UP position to tell a tap
	 * from a drag.
	 */
	protected AngleVector mClickPosition = new AngleVector();
	/**
	 * Zoom factor captured on ACTION_DOWN; a release only counts as a tap if _scale still equals
	 * it, so a pinch zoom never selects a cell.
	 */
	protected float _mscale;
	
	/**
	 * Characters typed into the current word, appended one at a time in keyPress and cleared in
	 * doClick whenever a different word gets selected; its tail is matched against the answer so a
	 * full word typed in sequence is accepted at once.
	 */
	private String mCharStream;
	
	public Crossword(AngleSurfaceView parent, Context context, final PageScreen parentScreen, PageObjectElement Settings_2)
	{
		super(parent, context, parentScreen, Settings_2, true);
		
		// Every tile starts as 1 when fill_holes_type is -1 and as 6 otherwise.
		for (int i = 0; i < Colls; i++)
		{
			for (int j = 0; j < Rows; j++)
			{
				TileMatrix[i][j] = mSett.fill_holes_type == -1 ? (char) 1 : (char) 6;
			}
		}
		
		
		
		//компилируем массив оперативных элементов
		setClueNumbers();
		int i = 0;
		for (ScanWordContainer word : Grid.mScanData )
		{
			// A null record stops construction here: later records get no ScanItem and
			// recalcFinishedWords is not run.
			if(word == null)
			{
				Log.e(Game.TAG, "Invalid container record. ");
				return;
			}
			// Header position is cleared to -1 for every record before it is wrapped.
			word.hx = -1;
			word.hy = -1;
			_scanWords.add(new ScanItem(word, this, i++));
		}
		// Runs once every record is wrapped so the finished state matches any letters already
		// present.
		recalcFinishedWords();

	}

    @Override
    protected void loadGrid() {
        // Parses the grid in the TCRS format located by magazine id, item id and source, then
        // hands it to Load.
        Grid = FormatReader.readTCRS(_parent.Magazine.id, Settings.id, Settings.src);
        Load();
    }
	
	
	@Override
	public void renderTex(Paint rep, Canvas canvas, float xOffset, float yOffset,
			float width, float height, float questFactor, float qX, float qY)
	{
		// Fits the _w by _h content into width by height without distortion, e.g. _w 300, _h 200
		// into 600 by 300 gives min(1.5, 2) = 1.5.
		float scale = Math.min(height / _h, width / _w);
		
		float cell = _tileSize;
		cell *= scale;
		
		float cellOriginal = cell;
		
		renderCells(rep, canvas, xOffset, yOffset, cell, scale);
		renderText(rep, canvas, xOffset, yOffset, cell, scale);
		// Clue list is drawn in its own coordinate space given by questFactor, qX and qY, not the
		// grid offsets.
		renderQuest(rep, canvas, questFactor, qX, qY);
		// Letters are baked into the texture only after completion, because draw stops drawing
		// them in GL once isDone is true.
		if (isDone())
			renderLetters(rep, canvas, xOffset, yOffset, cellOriginal, scale);
		
	}

	/**
	 * Draws every non-zero CharMatrix entry centred in its cell at 60% of the cell height; e.g.
	 * cell 50 gives size 30 and a baseline at 25 + 15 − 4·scale below the cell top.
	 */
	private void renderLetters(Paint rep, Canvas canvas, float xOffset, float yOffset, float cell, float scale)
	{
		rep.setColor(mSett.text_color.getColor());
		rep.setLinearText(true);
		rep.setStyle(Style.FILL);
		rep.setAntiAlias(true);
		rep.setTextAlign(Align.CENTER);
		rep.setTextScaleX(1);

		rep.setTypeface(Game.mDefaultCrossFontTypeFace);
		float height = cell * 0.60f;
		rep.setTextSize(height);
		for (int yi = 0; yi < Rows; yi++)
		{
			for (int xi = 0; xi < Colls; xi++)
			{
				char character = CharMatrix[xi][yi];
				if (character != 0)
				{
						
					// Baseline sits half a text height below the cell centre, raised by 4 px
					// scaled, so capitals appear vertically centred.
					canvas.drawText("" + character, xi * cell + cell / 2f + xOffset,
							yi * cell + cell / 2f + height / 2f + yOffset - 4f * scale, rep);
						
				}
			}
		}			
	}

	private void renderCells(Paint rep, Canvas canvas, float xOffset, float yOffset,
			float cell, float scale)
	{
		Paint rectFBorder = new Paint();
		rectFBorder.setColor(Color.argb(mSett.cell_border_color.a, mSett.cell_border_color.r, mSett.cell_border_color.g, mSett.cell_border_color.b));
		// Stroke width follows the zoom but is floored and kept at least 1 px, e.g. scale 0.8 with
		// stroke 1 gives floor(0.8) = 0, raised to 1.
		float border = (float) Math.floor(scale * (float)(mSett.grid_stroke_size));
		border = border < 1f ? 1f : border;
		rectFBorder.setStrokeWidth(border);
		rectFBorder.setStyle(Style.STROKE);
		rectFBorder.setAntiAlias(false);
		rectFBorder.setStrokeJoin(Join.MITER);

		Paint rectFHole = new Paint();
		rectFHole.setStyle(Style.FILL);
		rectFHole.setColor(Color.argb(mSett.hole_color.a, mSett.hole_color.r, mSett.hole_color.g,
				mSett.hole_color.b));

		Paint rectFCell = new Paint();
		rectFCell.setColor(Color.argb(mSett.cell_color.a, mSett.cell_color.r, mSett.cell_color.g, mSett.cell_color.b));
		rectFCell.setStyle(Style.FILL);

		RectF rectF;

		// Header image is reloaded from the magazine data folder on every call and stays null when
		// no header is configured.
		Bitmap header = null;
		if (mSett.header_image != null)
		{
			header = DBUtil.readMemoryFriendlyBitmap(
					DBUtil.DataPath + _parent.Magazine.id + "/" + mSett.header_image, true);
		}
		float left, top, right, bottom;
		//fill holes surrounded by enough non-hole neighbours
		for (int yi = 0; yi < Rows; yi++)
		{
			top = yi * cell + yOffset;
			for (int xi = 0; xi < Colls; xi++)
			{
				left = xi * cell + xOffset;
				if (TileMatrix[xi][yi] == 6)
				{
					// Counts orthogonal neighbours inside the grid that are not tile 6; off-grid
					// sides add nothing, so a corner hole touching two cells gets 2 and is filled
					// when fill_holes_type is 2 or lower.
					int count = (xi != 0 && TileMatrix[xi - 1][yi] != 6 ? 1 : 0)
							+ (xi != Colls - 1 && TileMatrix[xi + 1][yi] != 6 ? 1 : 0)
							+ (yi != 0 && TileMatrix[xi][yi - 1] != 6 ? 1 : 0)
							+ (yi != Rows - 1 && TileMatrix[xi][yi + 1] != 6 ? 1 : 0);
					if (count >= mSett.fill_holes_type)
					{
						rectF = new RectF(left, top, left + cell, top + cell);
						canvas.drawRect(rectF, rectFHole);
					}
				}
			}

		}

		//draw cells
		for (int yi = 0; yi < Rows; yi++)
		{
			top = yi * cell + yOffset;
			for (int xi = 0; xi < Colls; xi++)
			{
				left = xi * cell + xOffset;

				// Only tiles 0, 1 and 2 get a cell background and border; every other value leaves
				// the hole fill or page background showing.
				switch (TileMatrix[xi][yi])
				{
				case 0:
				case 1:
				case 2:
					right = left + cell;
					bottom = top + cell;
					rectF = new RectF(left, top, right, bottom);
					canvas.drawRect(rectF, rectFCell);
					canvas.drawRect(rectF, rectFBorder);
					// Of the listed values only tile 1 can reach this test inside this case, so
					// the header image lands on tiles of value 1, inset by half the border on each
					// side.
					if (header != null && !header.isRecycled())
					{
						if (TileMatrix[xi][yi] == 1
								|| TileMatrix[xi][yi] == 3
								|| TileMatrix[xi][yi] == 10
								|| TileMatrix[xi][yi] == 30)
						{
							canvas.drawBitmap(header, new Rect(0, 0, header.getWidth(),
									header.getHeight()), new RectF(left + border / 2, top + border
									/ 2, right - border / 2, bottom - border / 2), rep);
						}
					}
					break;
				}
			}
		}

				
		// Borders and dividers are drawn last so they sit over cell fills and header images.
		renderBorders(cell, xOffset, yOffset, scale, canvas);
		renderDividers(cell, xOffset, yOffset, scale, canvas, rectFBorder);		
	}
	
	@Override
	protected void renderText(Paint rep, Canvas canvas, float xOffset, float yOffset, float cell, float scale)
	{
		// Numbers are dimmed to a translucent grey once the puzzle is done, so the baked letters
		// stand out.
		rep.setColor(isDone() ? Color.argb(70, 0, 0, 0) : Color.BLACK);
		rep.setLinearText(true);
		rep.setStyle(Style.FILL);
		rep.setAntiAlias(true);
		rep.setTextAlign(Align.LEFT);
		rep.setTextScaleX(0.75f);

		rep.setTypeface(Typeface.DEFAULT_BOLD);
		rep.setFakeBoldText(true);
		for (ScanItem item : _scanWords)
		{
			if (item != null && item.Lines != null)
			{
				// The number is the cleaned first clue line up to its first dot, e.g. "12.
				// Capital" gives "12"; anything over three characters after trimming is skipped.
				String number = TextHelper.clear(item.Lines[0]).split("\\.", 2)[0];

				if (number.trim().length() > 3)
					continue;

				String[] lines = new String[]{number};

				// Size is a third of the cell, cut to an integer, and the baseline is size − 2
				// below the cell top, 4 px scaled from its left edge.
				rep.setTextSize((int) (cell / 3));
				float height = rep.getTextSize() - 2;
				if (lines.length >= 6)
				{
					height -= 3;
				}

				if (lines.length > 0 && lines[0] != null && lines[0] != "")
				{
					Rect r = new Rect();
					rep.getTextBounds(lines[0], 0, lines[0].length(), r);

					float y = item.Y * cell + height + yOffset;
					float x = item.X * cell + xOffset + 4f * scale;
					canvas.drawText(lines[0], x, y, rep);

				}
			}
		}
		
	}
	
	/**
	 * Cached parsed clue list; null means renderQuest must rebuild it. Guarded by mSync.
	 */
	private ArrayList<TextItem> textLines;
	
	private void renderQuest(Paint rep, Canvas c, float questSize, float qX, float qY)
	{
		
		// Nothing is drawn unless the clue box has position, size and at least one column set.
		if (!(mSett.quest.x != -1 && mSett.quest.y != -1 && mSett.quest.width != -1
				&& mSett.quest.height != -1 && mSett.quest.cols_count >= 1))
		{
			return;
		}

		ArrayList<ImposeItem> qLine;

		rep.setStyle(Style.FILL);
		rep.setAntiAlias(true);
		rep.setTextAlign(Align.LEFT);
		rep.setTextScaleX(1);
		rep.setFakeBoldText(false);

		rep.setTypeface(Typeface.create(mSett.quest.font, 0));
		rep.setColor(mSett.quest.color.getColor());
		rep.setSubpixelText(true);
		rep.setLinearText(true);
		// Adds the linear-text flag to the flags already set rather than replacing them.
		rep.setFlags(rep.getFlags()|Paint.LINEAR_TEXT_FLAG);
		
		rep.setTextSize(mSett.quest.size);

		// Clue box origin is scaled by questSize and shifted by the caller's offset; the canvas is
		// scaled about that same point below.
		float x = mSett.quest.x * questSize - qX;
		float y = mSett.quest.y * questSize - qY;

		ArrayList<TextItem> lines;
		// Only the reference is read under the lock; a null result triggers a rebuild outside it.
		synchronized (mSync) {
			lines = textLines;
		}
		if (lines == null)
		{
			String horizontal = "", vertical = "";
			// Colours go into the markup as Integer.toHexString of the ARGB int, e.g. opaque black
			// becomes "ff000000".
			String regular = Integer.toHexString(mSett.quest.color.getColor()), silver = Integer.toHexString(mSett.quest_color_complete.getColor()), colorDelimeter = Integer.toHexString(mSett.delimiter_color.getColor());

			ArrayList<ScanItem> horizontalItems = new ArrayList<ScanItem>(), verticalItems = new ArrayList<ScanItem>();

			// Words without a description are left out of the clue list.
			for (ScanItem item : _scanWords)
			{
				if (item != null && item.Data != null
						&& item.Data.description != null)
				{
					if (item.Horizontal)
					{
						horizontalItems.add(item);
					} else
					{
						verticalItems.add(item);
					}
				}
			}
			// With numbers hidden, horizontal clues are sorted by description instead of keeping
			// grid order.
			if (mSett.hide_horizontal_numbers)
			{
				Collections.sort(horizontalItems, new Comparator<ScanItem>()
				{

					@Override
					public int compare(ScanItem lhs, ScanItem rhs)
					{
						if (lhs == null || rhs == null)
							return 0;
						return lhs.Data.description.compareTo(rhs.Data.description);
					}
				});
			}
			for (ScanItem item : horizontalItems)
			{
				// Each clue is wrapped in \c markers with the fixed or regular colour and joined
				// to the previous one by a space; hidden numbers add a delimiter in its own
				// colour, and one_clue_per_row adds a line break.
				horizontal = horizontal
						+ ((horizontal.equals("")) ? "" : " ")
						+ "\\c"
						+ (item.IsFixed ? silver : regular)
						+ item.Lines[0]
						+ "\\c"
						+ (mSett.hide_horizontal_numbers ? "\\c" + colorDelimeter
								+ mSett.char_delim + "\\c" : "")
						+ (mSett.one_clue_per_row ? "\\n" : "");
			}
			if (mSett.hide_vertical_numbers)
			{
				Collections.sort(verticalItems, new Comparator<ScanItem>()
				{

					@Override
					public int compare(ScanItem lhs, ScanItem rhs)
					{
						if (lhs == null || rhs == null)
							return 0;
						return lhs.Data.description.compareTo(rhs.Data.description);
					}
				});
			}
			for (ScanItem item : verticalItems)
			{
				vertical = vertical
						+ ((vertical.equals("")) ? "" : " ")
						+ "\\c"
						+ (item.IsFixed ? silver : regular)
						+ item.Lines[0]
						+ "\\c"
						+ (mSett.hide_vertical_numbers ? "\\c" + colorDelimeter
								+ mSett.char_delim + "\\c" : "")
						+ (mSett.one_clue_per_row ? "\\n" : "");
			}
			
			// Order is horizontal header, horizontal clues, vertical header, vertical clues, all
			// parsed by TextHelper into one list.
			synchronized (mSync) {
				textLines = new ArrayList<TextItem>();
				textLines.addAll(TextHelper.parse(mSett.quest_hor_header)); 
				textLines.addAll(TextHelper.parse(horizontal));
				textLines.addAll( TextHelper.parse(mSett.quest_ver_header)); 
				textLines.addAll( TextHelper.parse(vertical));
				lines = textLines;
			}
		}
		
		// Save and restore keep the questSize scale from leaking into later drawing on the same
		// canvas.
		c.save();
		
		
        c.scale(questSize, questSize, x, y);
		
		qLine = TextHelper.impose(mSett.quest, lines, rep);

		TextHelper.render(mSett.quest, qLine, rep, c, x, y);

        c.restore();
		
	}
	
	@Override
	public void draw(GL10 gl)
    {
		// Once done, the texture already holds the letters, so the overlay and super.draw are both
		// skipped.
		if (isDone())
			return;

        // Same minimum of 1 px as the texture border, but not floored, so the highlight insets
        // track the zoom.
        float border_width = mSett.grid_stroke_size * _scale;
        border_width = border_width < 1.f ? 1.f : border_width;

        G.bindTexture(Game.mGameTexture,  gl, GL10.GL_LINEAR);
        for (int yi = 0; yi < Rows; yi++)
        {
            float top = yi * _tileSize * _scale + _dy;
            for (int xi = 0; xi < Colls; xi++)
            {
                float left = xi * _tileSize * _scale + _dx;
                // Fixed cells take priority over the selection tint; a selected tile 2 is tinted
                // only while this item has focus.
                if (TileMatrixFixed[xi][yi] > 0)
                {
                    gl.glColor4f(mSett.fixed_color.fr, mSett.fixed_color.fg, mSett.fixed_color.fb, mSett.fixed_color.fa);
                    G.draw(gl, _cursor, left + border_width, top + border_width, (int)(_tileSize * _scale - 2*border_width + 0.5f), (int)(_tileSize * _scale - 2*border_width + 0.5f));
                }
                else if ((TileMatrix[xi][yi] == 2) && focused)
                {
                    gl.glColor4f(mSett.select_color.fr, mSett.select_color.fg, mSett.select_color.fb, mSett.select_color.fa);
                    G.draw(gl, _cursor, left + border_width, top + border_width, (int)(_tileSize * _scale - 2*border_width + 0.5f), (int)(_tileSize * _scale - 2*border_width + 0.5f));
                }
            }
        }

        if (focused)
        {
            // Cursor cell uses the selection colour at half RGB and full alpha, drawn over the
            // tint so it reads darker.
            gl.glColor4f(mSett.select_color.fr/2, mSett.select_color.fg/2, mSett.select_color.fb/2, mSett.select_color.fa);
            float left = CursorX * _tileSize * _scale + _dx;
            float top = CursorY * _tileSize * _scale + _dy;
            G.draw(gl, _cursor, left + border_width, top + border_width, (float)Math.ceil(_tileSize * _scale - 2*border_width), (float)Math.ceil(_tileSize * _scale - 2*border_width));
        }

        // Cells smaller than 64 screen pixels use the small font atlas.
        AngleFont font = _tileSize * _scale < 64 ? Game.crossFontSmall : Game.crossFont;

        G.bindTexture(font.mTexture, gl, GL10.GL_LINEAR);

        gl.glColor4f(mSett.text_color.fr, mSett.text_color.fg, mSett.text_color.fb, mSett.text_color.fa);
        // Glyphs are drawn with premultiplied-alpha blending, and standard alpha blending is
        // restored once the letters are done.
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA );

        float drealsize = _tileSize * _scale;

        for (int yi = 0; yi < Rows; yi++)
        {
            float top = yi * drealsize + _dy + _scale * 9;
            for (int xi = 0; xi < Colls; xi++)
            {
                char character = CharMatrix[xi][yi];
                if (character != 0)
                {
                    // Glyph width is scaled from the font's units to the tile size and then to 80%
                    // of the zoomed size, then centred horizontally in the cell; top is pushed
                    // down by 9 px scaled.
                    float w = font.charWidth(character);
                    w = _tileSize * w / font.mHeight;
                    w *= _scale* 0.8f;
                    float drealw = w;

                    float left = xi * drealsize + _dx + drealsize / 2 - drealw / 2;

                    font.charTextureInt(character, mTextureIV);
                    G.draw(gl, mTextureIV, left, top, drealw, drealsize*0.8f);
                }
            }
        }

        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);

        super.draw(gl);
    }

    @Override
    public void step(float dt)
    {
        super.step(dt);
    }


	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// A finished puzzle ignores touches, and the method always returns false.
		if(isDone())
			return false;
		
		switch (event.getAction())
		{
        case MotionEvent.ACTION_DOWN:
            _mscale = _scale;
        	mClickPosition.mX = event.getX();
        	mClickPosition.mY = event.getY();
            break;
        case MotionEvent.ACTION_UP:
        	// A release counts as a tap only without a zoom change and within 20 screen pixels of
        	// the press.
        	if(_mscale == _scale && mClickPosition.distance(event.getX(), event.getY()) < 20)
        	{
	            // Converts screen pixels to unzoomed content coordinates; doClick turns these into
	            // tile indices.
	            int clx = (int) ((event.getX() - _dx) / _scale);
	            int cly = (int) ((event.getY() - _dy) / _scale);
	            // Taps outside the content drop the selection and focus instead of moving the
	            // cursor.
	            if (clx > 0 && clx < _w && cly > 0 && cly < _h)
	            {
	            	_parent.focus(this);
	                doClick(clx, cly);
	                if(Game.mKeyboard != null && _selectedWord != null)
		    		{
	                	// The tooltip shows the clue text unless numbers are hidden for the
	                	// selected word's direction, in which case it is cleared.
	                	if( !mSett.hide_horizontal_numbers || !_selectedWord.Horizontal )
	                    	if( !mSett.hide_vertical_numbers || _selectedWord.Horizontal )
	    				_parent.showKeyboardTooltip(TextHelper.clear(_selectedWord.Lines[0]));
	    					else
	    						_parent.showKeyboardTooltip(null);
						else
							_parent.showKeyboardTooltip(null);
		    		}
	                _parent.showKeyboard(KeyboardView.KeyboardType.text, this);
	            	// The keyboard can cover part of the grid, so the cursor is scrolled into view
	            	// after it opens.
	            	ensureCursorVisible();
	            }
	            else
	            {
	                if (_selectedWord != null) _selectedWord.setSelected(false);
	                focused = false;
	            }
        	}
            break;
		}
		return false;
	}

	private void doClick(int x, int y)
    {
		// Content coordinates become tile indices and are clamped into the grid, e.g. x 130 with
		// _tileSize 40 gives column 3.
		x = (int) ((float)(x) / _tileSize);
		y = (int) ((float)(y) / _tileSize);

        if (x < 0) x = 0;
        if (y < 0) y = 0;
        if (x >= Colls) x = Colls - 1;
        if (y >= Rows) y = Rows - 1;
        // A tap on a non-letter tile while the cursor is still at 0,0 jumps to the first tile 0 or
        // 2 in row-major order.
        if (TileMatrix != null && TileMatrix[x][y] != 0 && TileMatrix[x][y] != 2 && CursorX == 0 && CursorY == 0)
        {
            boolean brk = false;
            for (int yi = 0; yi < Rows; yi++)
            {
                for (int xi = 0; xi < Colls; xi++)
                {
                    if (TileMatrix[xi][yi] == 0 || TileMatrix[xi][yi] == 2)
                    {
                        x = xi;
                        y = yi;
                        brk = true;
                        break;
                    }
                }
                if (brk) break;
            }
        }

        // Only tiles 0 and 2 hold letters; taps on any other tile change nothing here.
        if (TileMatrix != null && (TileMatrix[x][y] == 0 || TileMatrix[x][y] == 2))
        {
            // Previous cursor is kept so a second tap on the same cell can be recognised below.
            _prevCursorX = CursorX;
            _prevCursorY = CursorY;
            CursorX = x;
            CursorY = y;

            findWords(CursorX, CursorY);

            ScanItem preferedWord1 = mFindRet[0];
            ScanItem preferedWord2 = mFindRet[1];

            if (_selectedWord != null) _selectedWord.setSelected(false);

            ScanItem lastSelectedWord = _selectedWord;

            // A repeat tap on the same cell switches direction: a horizontal selection moves to
            // the second found word if there is one, otherwise to the first found word if the
            // selection is not horizontal, else it stays.
            if (_selectedWord != null && _prevCursorY == CursorY && _prevCursorX == CursorX )
            {
                if (_selectedWord.Horizontal && preferedWord2 != null) preferedWord1 = preferedWord2;
                else if (_selectedWord.Horizontal || preferedWord1 == null) preferedWord1 = _selectedWord;
                _selectedWord = preferedWord1;
                _selectedWord.setSelected(true);
            }
            else if (_selectedWord != null && (_selectedWord == preferedWord1 || _selectedWord == preferedWord2))
            {
                _selectedWord.setSelected(true);
            }
            else
            {
                // When two words cross the cell, the first found one wins; with one, that one is
                // taken.
                if (preferedWord1 != null && preferedWord2 != null) _selectedWord = mFindRet[0] != null ? mFindRet[0] : mFindRet[1];
                else _selectedWord = preferedWord1 == null ? preferedWord2 : preferedWord1;

                if (_selectedWord == null)
                {
                    // Fallback when no word crosses the cell: a tap inside an item's iC by iR
                    // image box at iX, iY selects it and puts the cursor on its start. The last
                    // match wins.
                    for (ScanItem item : _scanWords)
                    {
                        if (item.Data.iC > 0
                                && CursorX >= item.Data.iX && CursorX < item.Data.iX + item.Data.iC
                                && CursorY >= item.Data.iY && CursorY < item.Data.iY + item.Data.iR)
                        {
                            _selectedWord = item;
                            CursorX = item.X;
                            CursorY = item.Y;
                        }
                    }
                }

	            // With no word at all the cursor stays moved but nothing is selected.
	            if(_selectedWord == null)
		            return;

                _selectedWord.setSelected(true);
            }

            if(_selectedWord != null)
            {
                // Changing words discards the typed stream so letters meant for the old word
                // cannot complete the new one.
                if(lastSelectedWord != _selectedWord)
                {
                    mCharStream = "";
                }

                // Landing on the word's header cell moves the cursor to its first letter.
                if(CursorX == _selectedWord.HX && CursorY == _selectedWord.HY)
                {
                    CursorX = _selectedWord.X;
                    CursorY = _selectedWord.Y;
                }
            }
        }
    }

    @Override
    public boolean keyPress(KeyEvent keyEvent, ArrayList<String> vars, int keyCode, int ch)
    {
    	
    	synchronized (mSync) {
    		// Any key may change fixed states, so the cached clue list is dropped and recoloured
    		// on the next render.
    		textLines= null;
    	}

        String sn = null;


        // Candidates in vars are tried in order: one equal to the answer ignoring case, then one
        // of the answer's length, then the first; a candidate that fails word_regexp is consumed
        // without editing.
        if (vars != null)
        {
            if (_selectedWord != null)
            {
                for (String s : vars)
                {
                    if (s.equalsIgnoreCase(_selectedWord.Data.word))
                    {
                        sn = s;
                        break;
                    }
                }

                if (sn == null)
                    for (String s : vars)

                    {
                        if (s.length() == _selectedWord.Data.word.length())
                        {
                            sn= s;
                            break;
                        }
                    }
            }

            if (sn == null)
                sn = vars.get(0);

	        if(sn != null && !sn.matches(Game.r.getString(R.string.word_regexp)))
	        	return true;
        }

        int action = KeyEvent.ACTION_UP;
        int lc = 0;

        // A real key event overrides the candidate text and key code; without one the key code is
        // 0 and the action stays ACTION_UP.
        if (keyEvent != null)
        {
            action = keyEvent.getAction();
            sn = keyEvent.getCharacters();
            keyCode = keyEvent.getKeyCode();
            keyEvent.getScanCode();
            lc = keyEvent.getUnicodeChar();
            keyEvent.getFlags();
        }
        else
        {
            keyCode = 0;
        }

        // ch of -1 keeps what was gathered, 0 is consumed with no effect, 1 becomes delete, 2
        // becomes space, and any other value becomes the single typed character.
        switch (ch)
        {
	        case -1:
	        	break;
            case 0:
                return true;
            case 1://\b
                keyCode = KeyEvent.KEYCODE_DEL;
                break;
            case 2://\s
                keyCode = KeyEvent.KEYCODE_SPACE;
                lc = ' ';
                break;
            default:
                sn = new String(new char[]{(char) ch});
                break;
        }

        // Only key-up (or event-less) calls edit the grid, so a press and release pair does not
        // type twice.
        if (action == KeyEvent.ACTION_DOWN)
        {
            return false;
        }

        boolean delLetters = false;

        boolean signKey = sn == null;
        char[] lastCh = null;

        if (keyCode == KeyEvent.KEYCODE_DEL)
        {
            delLetters = true;
        }
        else
        {
            if (keyCode == KeyEvent.KEYCODE_SPACE)
            {
                // A space yields a single char 0, which writes an empty cell in the loops below.
                lastCh = new char[1];
            }
        }

        if (_selectedWord == null) return false;

        int sInX = CursorX - _selectedWord.X;
        int sInY = CursorY - _selectedWord.Y;

        if (delLetters)
        {
            // Delete never clears a fixed cell; it moves the cursor back along the word to the
            // nearest non-fixed cell and reports the key as unhandled.
            if (isCheckFixed(CursorX, CursorY))
            {
                if (_selectedWord.Horizontal)
                {
                    for (int x = CursorX; x >= _selectedWord.X; x--)
                    {
                        if (!isCheckFixed(x, CursorY))
                        {
                            CursorX = x;
                            break;
                        }
                    }
                }
                else
                {
                    for (int y = CursorY; y >= _selectedWord.Y; y--)
                    {
                        if (!isCheckFixed(CursorX, y))
                        {
                            CursorY = y;
                            break;
                        }
                    }
                }
                return false;
            }
            CharMatrix[CursorX][CursorY] = 0;
            if (_selectedWord.Horizontal)
            {
                // After clearing, the cursor steps back one cell unless it is already at the
                // word's first cell.
                CursorX = sInX > 0 ? CursorX - 1 : CursorX;
            }
            else
            {
                CursorY = sInY > 0 ? CursorY - 1 : CursorY;
            }
            ensureCursorVisible();
            _selectedWord.checkFinished();
            changed();
            return true;
        }

        // A key event with no characters lets keyCodeCorrect supply them from the key code in this
        // locale.
        if (signKey && Game.isRu())
        {
	        lastCh = keyCodeCorrect(keyCode, lastCh);
        }

        // With no text, the event's unicode char is the last resort; otherwise the key is not
        // handled.
        if ((sn == null || sn.length() == 0) && lastCh == null)
        {
            if(lc > 0)
            	lastCh = new char[] { (char) lc };
            else
            	return false;
        }

        char[] ch2 = lastCh == null ? sn.toCharArray() : lastCh;

        char[] nChars = new String(ch2).toUpperCase().toCharArray();
        if (nChars.length == 1)
        {
            // Only single characters extend the stream; multi-character input goes through match
            // or the per-cell loops.
            mCharStream += nChars[0];
        }
        // Finished state before this edit, so completion feedback below fires only on the
        // transition.
        boolean wf = _selectedWord.checkFinished();
        
      //работа с потоком, когда есть что сравнивать
        if(_selectedWord != null && mCharStream.length() >= _selectedWord.Data.word.length())
        {
        	// Compares the last answer-length characters of the stream, folding U+0419 into U+0418
        	// on both sides and ignoring case; e.g. answer "CAT" and stream "XCAT" compare "CAT"
        	// and succeed.
        	String stream = mCharStream.substring(mCharStream.length() - _selectedWord.Data.word.length(), mCharStream.length());
            String keyword = _selectedWord.Data.word.replace('\u0419', '\u0418');
        	
			if(stream.replace('\u0419', '\u0418').equalsIgnoreCase(keyword))
			{
				// On a stream match the whole word is written at once, feedback plays and the
				// method returns before the per-cell loops.
				_selectedWord.setChars(stream.toCharArray());
				{
					_selectedWord.checkFinished();
				}
				if(com.obnevo.puzzlemagazine.Settings.SCAN_VIBRO_ON_CORRECT)
					Game.mVibrator.vibrate(100);

				if(com.obnevo.puzzlemagazine.Settings.PLAY_SOUND_ON_CORRECT)
					MagazineUI.playPool(MagazineUI.sound_correct);

				recalcFinishedWords();
				changed();
				_parent.redraw();

				return true;
			}
        }
        
        // When match accepts the input as the whole word, every letter is written along it and
        // nChars is emptied so the loops below write nothing more.
        if (_selectedWord.match(nChars))
        {
            for (int i = 0; i < _selectedWord.WordLength; i++)
            {
                if (_selectedWord.Horizontal) CharMatrix[_selectedWord.X + i][_selectedWord.Y] = nChars[i];
                else CharMatrix[_selectedWord.X][_selectedWord.Y + i] = nChars[i];
            }
            _selectedWord.pointCursor(100);
            nChars = new char[] { };
        }
        if (_selectedWord.Horizontal && sInX < _selectedWord.WordLength)
        {
            // Cells left from the cursor to the word end; input beyond that is dropped, e.g. word
            // length 5 at offset 3 takes at most 2 characters.
            int lastCount = _selectedWord.WordLength - (CursorX - _selectedWord.X);
            for (int i = 0; i < lastCount && i < nChars.length; i++)
            {
                if (!isCheckFixed(CursorX, CursorY))
                {
                    // Writing goes through setCheckFixed so each letter can finish words and the
                    // puzzle immediately.
                    CharMatrix[CursorX][CursorY] = nChars[i];
                    setCheckFixed(CursorX, CursorY);
                    boolean nextWordRunning = false;
                    // Cursor moves to the first empty cell from here to the word end; if none and
                    // the next cell is fixed, it moves to the first later cell that is empty or
                    // not fixed.
                    for (int xi = CursorX; xi < _selectedWord.X + _selectedWord.WordLength; xi++)
                    {
                        if (CharMatrix[xi][CursorY] == 0)
                        {
                            CursorX = xi;
                            nextWordRunning = true;
                            break;
                        }
                    }
                    if (!nextWordRunning && isCheckFixed(CursorX + 1, CursorY))
                    {
                        for (int xi = CursorX + 1; xi < _selectedWord.X + _selectedWord.WordLength; xi++)
                        {
                            if (CharMatrix[xi][CursorY] == 0 || !isCheckFixed(xi, CursorY))
                            {
                                CursorX = xi;
                                break;
                            }
                        }
                    }

                    CursorX = CursorX < 0 ? 0 : CursorX;
                    CursorX = CursorX >= Colls ? Colls - 1 : CursorX;
                }
                else if (CharMatrix[CursorX][CursorY] == nChars[i])
                {
                    CursorX += CursorX == _selectedWord.WordLength + _selectedWord.X - 1 ? 0 : 1;
                }
            }
        }
        else if (!_selectedWord.Horizontal && sInY < _selectedWord.WordLength)
        {
            int lastCount = _selectedWord.WordLength - (CursorY - _selectedWord.Y);
            for (int i = 0; i < lastCount && i < nChars.length; i++)
            {
                if (!isCheckFixed(CursorX, CursorY))
                {
                    CharMatrix[CursorX][CursorY] = nChars[i];
                    setCheckFixed(CursorX, CursorY);
                    boolean nextWordRunning = false;
                    for (int yi = CursorY; yi < _selectedWord.Y + _selectedWord.WordLength; yi++)
                    {
                        if (CharMatrix[CursorX][yi] == 0)
                        {
                            CursorY = yi;
                            nextWordRunning = true;
                            break;
                        }
                    }
                    if (!nextWordRunning && isCheckFixed(CursorX, CursorY + 1))
                    {
                        for (int yi = CursorY + 1; yi < _selectedWord.Y + _selectedWord.WordLength; yi++)
                        {
                            if (CharMatrix[CursorX][yi] == 0 || !isCheckFixed(CursorX, yi))
                            {
                                CursorY = yi;
                                break;
                            }
                        }
                    }

                    CursorY = CursorY < 0 ? 0 : CursorY;
                    CursorY = CursorY >= Rows ? Rows - 1 : CursorY;
                }
                else if (CharMatrix[CursorX][CursorY] == nChars[i])
                {
                    CursorY += CursorY == _selectedWord.WordLength + _selectedWord.Y - 1 ? 0 : 1;
                }
            }
        }

        // Keeps the cursor inside the selected word's span on both axes, e.g. X 3 and length 4
        // keep CursorX within 3 to 6.
        CursorX = CursorX < _selectedWord.X ? _selectedWord.X : (CursorX >= _selectedWord.X + _selectedWord.WordLength) ? _selectedWord.X + _selectedWord.WordLength - 1 : CursorX;
        CursorY = CursorY < _selectedWord.Y ? _selectedWord.Y : (CursorY >= _selectedWord.Y + _selectedWord.WordLength) ? _selectedWord.Y + _selectedWord.WordLength - 1 : CursorY;

        // Feedback and recount run only when this key finished a word that was unfinished before.
        if (!wf)
            if (_selectedWord.checkFinished())
            {
    			if(com.obnevo.puzzlemagazine.Settings.SCAN_VIBRO_ON_CORRECT)
    				Game.mVibrator.vibrate(100);
				if(com.obnevo.puzzlemagazine.Settings.PLAY_SOUND_ON_CORRECT)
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
        // Checks every word crossing the cell and reloads the texture for each one that reports
        // finished, so its colouring updates.
        findWords(x, y);
        for (ScanItem item : mFindRet)
        {
            if (item != null)
            {
                if (item.checkFinished())
                    _parent.reloadTexture();
            }
        }

        // The puzzle is done only when every ScanItem is fixed; then it is marked done, saved,
        // redrawn and its score posted.
        boolean ok = true;
        for(ScanItem item : _scanWords)
        {
            if(!item.IsFixed) ok = false;
        }

        if(ok)
        {
            setDone(true);
            changed();
            _parent.reloadTexture();
            DBUtil.postScoreResult(_parent.Magazine, this);
        }
    }
    
    @Override
    public boolean hasHelp()
    {
    	// Help requires a selected word because both help texts come from it.
    	return _selectedWord != null;
    }
    
    @Override
    public String helpPreviewText()
    {
    	if (_selectedWord != null)
        {
        	String str = null;
        	// For a direction with hidden numbers the preview is the current letters with blanks
        	// shown as asterisks, e.g. "C T" gives "C*T".
        	if(
        		(mSett.hide_vertical_numbers && !_selectedWord.Horizontal)
        		||
        		(mSett.hide_horizontal_numbers && _selectedWord.Horizontal)
        	)
        	{
        		//blank cells are shown as asterisks
        		str = "";
        		char[] cW = _selectedWord.getWord().toCharArray();
        		for(int i = 0; i < cW.length; i++)
        		{
        			str += ' ' == cW[i] ? "*" :cW[i];
        		}
        		
        		return str;
        	}
        	
        	// Otherwise the description is trimmed, literal \b markers are removed and \s markers
        	// become spaces; a word without a description yields null.
        	return _selectedWord.Data.description != null ? _selectedWord.Data.description.trim().replace("\\b", "").replace("\\s", " ") : str;
        }
    	
    	return null;
    }

	@Override
	public boolean applyHint()
	{
		synchronized (mSync) {
			// A hint changes letters and fixed states, so the clue list cache is dropped before
			// the base applies it.
			textLines = null;
		}
		return super.applyHint();
	}
	
	/**
	 * Cursor before the latest tap, compared in doClick to detect a repeat tap on the same cell.
	 */
	int _prevCursorY = 0;
	int _prevCursorX = 0;
	
	/**
	 * Lock for textLines, which renderQuest reads and rebuilds while keyPress and applyHint clear
	 * it.
	 */
	private final Object mSync = new Object(); 
}
