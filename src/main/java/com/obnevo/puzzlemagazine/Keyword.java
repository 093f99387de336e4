/*
 * Implements a number-keyed crossword. Each grid cell may carry a number in _keyMatrix, and
 * _keyLinks maps every number to the one letter currently assigned to it, so a letter typed in one
 * cell is copied into other filled cells with the same number. postInit must run first, because it
 * allocates _keyMatrix, parses each scan item's numbers and optional description, and builds the
 * number-to-letter links in ascending order. renderTex paints the page on a Canvas, while draw
 * paints highlights, cursor and typed letters through GL until the puzzle is done. Taps go through
 * onTouchEvent to doClick, which picks _selectedWord and the cursor; keyPress then writes letters,
 * moves the cursor within that word and calls updateKeyCode, which keeps the links and the key
 * panel in step.
 */
package com.obnevo.puzzlemagazine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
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
import com.obnevo.puzzlemagazine.model.PageObjectElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

public class Keyword extends CrosswordBase {

	/**
	 * Passes true to the base constructor and then runs postInit. By then the field initializers
	 * below, including _keyLinks, have already run.
	 */
	public Keyword(AngleSurfaceView surfaceView, Context c, PageScreen scr,
			PageObjectElement obj) {
		super(surfaceView, c, scr, obj, true);
		postInit();
	}

	/**
	 * Screen position of the last ACTION_DOWN. ACTION_UP compares against it so that a drag is not
	 * treated as a tap.
	 */
	private AngleVector mClickPosition = new AngleVector();
	
	protected void postInit() {

		// Java cannot create generic arrays, so this is a raw array of lists. Like every matrix
		// here, it is indexed [column][row].
		ArrowsMatrix = new ArrayList[Colls][Rows];
		
		_keyMatrix = new int[Colls][Rows];

		for (int i = 0; i < Colls; i++)
			for (int j = 0; j < Rows; j++) {
				ArrowsMatrix[i][j] = new ArrayList<Arrow>();
				// Every cell starts at the marker 6. Tiles that Load assigns overwrite it, and the
				// pass after the scan items turns the remaining 6s into 1.
				TileMatrix[i][j] = 6;
			}
		
		// Load must run before the loop below, because the scan items are built from
		// Grid.mScanData.
		Load();

		int index = 0;
		for (ScanWordContainer z : Grid.mScanData) {
			// A null record ends postInit at once. _keyMatrix stays all zero, _keyLinks stays
			// empty, and the 6-to-1 pass never runs, so renderCells draws nothing for the unset
			// cells.
			if (z == null) {
				Log.e(Game.TAG, "Invalid container record. ");
				return;
			}
			_scanWords.add(new ScanItem(z, this, index));
			index++;
		}

		// readInitData runs after _scanWords is filled and before the numbers are parsed from each
		// item's first line.
		readInitData();
		
		for (ScanItem si: _scanWords) {
			String text = null;
			String description = null;
			
			// Only the first line of an item is parsed. Items with no line or an empty one add no
			// numbers and keep their description unset.
			if (si.Lines != null && si.Lines.length > 0) {
				text =si.Lines[0];
			}
			
			if (text == null || text.equals(""))
				continue;

			// "numbers|description"
			if (text.contains("|")) {
				// The -1 limit keeps trailing empty parts. "3,7|" gives t = ["3,7", ""], so the
				// description becomes "" instead of t[1] being out of range.
				String t[] = text.split("\\|", -1);
				text = t[0].trim();
				description = t[1];
			}
			
			
			// Numbers are laid one per cell from (X, Y) along the word's direction. With X=2, Y=4,
			// horizontal and "5, 12,5", the cells get [2][4]=5, [3][4]=12, [4][4]=5. A token that
			// is not a number throws NumberFormatException out of postInit.
			String[] numbers = text.split(",");
		
			int x = si.X;
			int y = si.Y;
			
			for (String s: numbers) {
				_keyMatrix[x][y] = Integer.parseInt(s.trim());
				
				if (si.Horizontal)
					x++;
				else
					y++;
			}
			
			if (description != null) {
				// When a description exists, it is passed to setWordData together with the current
				// word, and it is also stored directly on Data. An item without one gets "" so
				// later length checks have a value.
				si.setWordData(si.getWord(), description, true);
				si.Data.description = description;
			} else
				si.Data.description = "";
		} 
		// After all items are read, cells still at 6 become 1.
		for (int x = 0; x < Colls; x ++)
		for (int y = 0; y < Rows; y ++) {
			if (TileMatrix[x][y] == 6)
				TileMatrix[x][y] = 1;
		}
		
		// Finished words are recalculated before the links are built, so it works from the letters
		// as loaded.
		recalcFinishedWords();
		
		int i, j;
		for (j = 0; j < Rows; j++)
			for (i = 0; i < Colls; i++) {
				if (_keyMatrix[i][j] == 0)
					continue;
				
				// Scans row by row. A number seen for the first time is always linked, even to
				// char 0. Later cells with the same number replace the link only if they hold a
				// letter not yet used by any link. Example: 5 is first seen in an empty cell
				// (5→0), then in a cell with 'K' → 5→'K'. If 'K' were already linked, that cell
				// would be skipped. As a result, every nonzero number in _keyMatrix ends up as a
				// key.
				if (
						(CharMatrix[i][j] == (char) 0 || _keyLinks.containsValue(CharMatrix[i][j]))
						&&
						_keyLinks.containsKey(_keyMatrix[i][j])
					)
					continue;
				
				_keyLinks.put(_keyMatrix[i][j], (Character) CharMatrix[i][j]);
			}

		// Re-insert the links ordered by key number
		List<Map.Entry<Integer, Character>> tree = new ArrayList<Map.Entry<Integer, Character>> (_keyLinks.entrySet());
		// Sorts the link entries by their integer number so that the rebuilt map iterates in
		// ascending order.
		Collections.sort(tree, new Comparator<Map.Entry<Integer, Character>>() {

			@Override
			public int compare(Map.Entry<Integer, Character> object1,
					Map.Entry<Integer, Character> object2) {
				return object1.getKey().compareTo(object2.getKey());
			}
		});
		// A new map is needed because put on an existing key keeps its old insertion position.
		// Refilling from the sorted list makes links first met as 12, 3, 7 iterate as 3, 7, 12,
		// which is the order the key panel draws them.
		_keyLinks = new LinkedHashMap<Integer, Character>();
		for (Map.Entry<Integer, Character> entry : tree) {
			_keyLinks.put(entry.getKey(), entry.getValue());
		}
	}
	
	
	@Override
	public void renderTex(Paint p, Canvas canvas, float offset, float offsetY,
			float w, float h,
			float scale,  float movingt, float moveh) {

		// ws is the smaller of the two ratios, so the grid fits both dimensions. With w=600,
		// h=400, _w=300, _h=100: ws1=4, ws2=2, ws=2. wStep is then the on-screen size of one cell.
		float ws1 = h / _h;
		float ws2 = w / _w;
		float ws = Math.min(ws1, ws2);

		float wStep = _tileSize * ws;
	
		// A finished puzzle is painted at alpha 75 behind its letters. Helpers that call setColor
		// on p may replace this alpha.
		p.setAlpha(this.isDone() ? 75: 255);
		
		renderCells(p, canvas, offset, offsetY, wStep, ws);
		
		renderImages(p, canvas, offset, offsetY, wStep, ws);
		
		renderKeyText(p, canvas, offset, offsetY, wStep, ws);
		
		renderArrows(p, canvas, offset, offsetY, wStep, ws);
		

		// Layers are painted in call order, so the key panel and borders end up over cells,
		// images, numbers and arrows.
		renderKeyPanel(p, canvas, scale, movingt, moveh, wStep);
		
		renderBorders(wStep, offset, offsetY, ws, canvas);

		p.setAlpha(255);
		
		// Letters are painted here only once done. Until then draw paints them through GL, and
		// draw returns early for a finished puzzle.
		if (this.isDone())
			renderLetters(p, canvas, offset, offsetY, wStep, ws);
	}					

	/**
	 * Here moveh is the vertical offset. Glyphs are 60% of a cell, centred horizontally. The
	 * baseline is half the font size below the cell centre, raised by 4 scaled units.
	 */
	private void renderLetters(Paint p, Canvas canvas, float offset, float moveh,
			float wStep, float ws) {
		
		p.setColor(mSett.text_color.getColor());
		
		p.setLinearText(true);
		p.setStyle(Paint.Style.FILL);
		p.setAntiAlias(true);
		p.setTextAlign(Paint.Align.CENTER);
		p.setTextScaleX(1);
		p.setTypeface(Game.mDefaultCrossFontTypeFace);
		final float fontsize = wStep * 0.6f;
		p.setTextSize(fontsize);
				
		float letterX, letterY;
		for (int i = 0; i < Rows; i++)
			for (int j = 0; j < Colls; j++) {
				char ch = CharMatrix[j][i];

				if (ch == 0)
					continue;

				letterX = j * wStep + offset + wStep / 2;
				letterY = i * wStep + moveh + wStep / 2 + fontsize / 2  - 4 * ws; 

				canvas.drawText(ch + "", letterX, letterY, p);
			}
		
	}

	protected void renderImages(Paint p, Canvas canvas, float offset, float moveh,
			float wStep, float ws) {
		
		// Each item with an image spans iC by iR cells starting at cell (iX, iY). The bitmap is
		// read on every render and recycled after drawing; a failure is reported and the loop
		// moves on to the next item.
		for (ScanItem s : this._scanWords) {
			if (s.ImagePath == null)
				continue;
		
			float w = s.Data.iC * wStep;
			float h = s.Data.iR * wStep;
			float y = s.Data.iY * wStep + moveh;
			float x = s.Data.iX * wStep + offset;
			
			try {				
				Bitmap mImage = DBUtil.readMemoryFriendlyBitmap(s.ImagePath);
				
				canvas.drawBitmap(mImage, new Rect(0, 0, mImage.getWidth(), mImage.getHeight()), new RectF(x, y, w+ x, h + y), p);
				
				mImage.recycle();

			} catch (Exception e) {
				DBUtil.postError(e, "Can't load image");
			}
		}
	}

	
	/**
	 * Works in passes: per-cell fill and border chosen by TileMatrix, then one rectangle per
	 * header spanning several cells, then dividers, then framed keyword-digit cells on top of
	 * everything else.
	 */
	private void renderCells(Paint p, Canvas canvas, float offset,
			float moveh, float wStep, float ws) {
		float xoffset;
		float yoffset;
		
		final float text_size = 18f * ws;
		
		Paint paintBorder = new Paint();
		paintBorder.setColor(mSett.cell_border_color.getColor());
		// The grid stroke is floored and kept at least 1 pixel. Fills are inset by half the stroke
		// so they do not paint over the border line centred on the cell edge.
		float stroke_size = (float) Math.floor(mSett.grid_stroke_size * ws);
		if (stroke_size < 1) stroke_size = 1;
 		paintBorder.setStrokeWidth(stroke_size);
 		paintBorder.setStyle(Paint.Style.STROKE);
 		
 		Paint paintFill = new Paint();
 		paintFill.setColor(mSett.cell_color.getColor());
 		paintFill.setStyle(Paint.Style.FILL);
 		
 		Paint paintKeywordBorder = new Paint();
 		paintKeywordBorder.setColor(mSett.spec_digit_color.getColor());
 		// The keyword stroke is rounded up. Its half width insets the keyword frame so that the
 		// frame's stroke stays inside the cell.
 		float keyword_stroke_size = (float) Math.ceil(mSett.keyword_stroke_size * ws);
 		float keyword_offset = keyword_stroke_size / 2;
		if (keyword_stroke_size < 1) keyword_stroke_size = 1;
 		paintKeywordBorder.setStrokeWidth(keyword_stroke_size);
 		paintKeywordBorder.setStyle(Paint.Style.STROKE);
 		
 		Paint paintKeywordFill = new Paint();
 		paintKeywordFill.setColor(mSett.spec_digit_color.getColor());
 		
 		paintKeywordFill.setStyle(Paint.Style.FILL);

 		paintKeywordFill.setLinearText(true);
		paintKeywordFill.setAntiAlias(true);
		paintKeywordFill.setTextAlign(Paint.Align.RIGHT);
		paintKeywordFill.setTypeface(Typeface.DEFAULT_BOLD);
		paintKeywordFill.setTextSize(text_size);

 		// The header image is loaded once per render from the data path, the magazine id and the
 		// configured name. It is null when no header image is set.
 		final Bitmap header_image = (mSett.header_image != null) ? DBUtil.readMemoryFriendlyBitmap(DBUtil.DataPath + _parent.Magazine.id + "/" + mSett.header_image, true): null;
 		final Paint headerPaintFill = new Paint();
 		headerPaintFill.setColor(mSett.header_color.getColor());
		for (int i = 0; i < Rows; i++) {
			yoffset = i * wStep + moveh;
			for (int j = 0; j < Colls; j++) {
				xoffset = j * wStep + offset;
				
				switch (TileMatrix[j][i]) {
				// Header kinds 1 and 3 are filled with the special header colour when bit value 4
				// is set in mSpecData, and with the normal header colour otherwise.
				case 1: case 3:
					if ((Grid.mSpecData[j][i] & 4) != 0)
						headerPaintFill.setColor(mSett.spec_header_color.getColor());
					else
						headerPaintFill.setColor(mSett.header_color.getColor());
					canvas.drawRect(new RectF(xoffset + stroke_size / 2, yoffset + stroke_size / 2, xoffset + wStep - stroke_size / 2, yoffset + wStep - stroke_size / 2),headerPaintFill);
					break;
				// Kinds 10 and 30 are filled like headers and also get a horizontal border line
				// across their middle.
				case 10: case 30:
					// header cell split by a line across the middle
					if ((Grid.mSpecData[j][i] & 4) != 0)
						headerPaintFill.setColor(mSett.spec_header_color.getColor());
					else
						headerPaintFill.setColor(mSett.header_color.getColor());
					canvas.drawRect(new RectF(xoffset + stroke_size / 2, yoffset + stroke_size / 2, xoffset + wStep - stroke_size / 2, yoffset + wStep - stroke_size / 2),headerPaintFill);
					canvas.drawLine(xoffset + stroke_size / 2, yoffset + stroke_size / 2 + wStep / 2, xoffset + wStep - stroke_size / 2, yoffset + stroke_size / 2 + wStep / 2, paintBorder);
					break;
				case 0: case 2:
					break;
				// continue skips the rest of this cell's body, so kinds 5 and 6 get no fill, no
				// border and no header image. Any kind not listed falls through to the fill below.
				case 5: case 6:
					// nothing is drawn for these cells
					continue;
				}
				
				if (TileMatrix[j][i] != 1 &&
					TileMatrix[j][i] != 3 &&
					TileMatrix[j][i] != 10 &&
					TileMatrix[j][i] != 30) {
					
						// Fill priority for non-header cells: a keyword character in the cell
						// comes first, then bit value 2 in mSpecData, then the normal cell colour.
						if (Grid.mKeywordChars != null && Grid.mKeywordChars[j] != null && Grid.mKeywordChars[j][i] != null)
							paintFill.setColor(mSett.spec_digit_background_color.getColor());
						else if ((Grid.mSpecData[j][i] & 2) != 0)
							paintFill.setColor(mSett.spec_cell_color.getColor());
						else
							paintFill.setColor(mSett.cell_color.getColor());
				
						canvas.drawRect(new RectF(xoffset + stroke_size / 2, yoffset + stroke_size / 2, xoffset + wStep - stroke_size / 2, yoffset + wStep - stroke_size / 2),paintFill);
				}

				// The border is drawn on the full cell rectangle for every cell not skipped above.
				canvas.drawRect(new RectF(xoffset, yoffset, xoffset + wStep, yoffset + wStep),paintBorder);

				// The header image covers header kinds only, using the same inset as the fill, and
				// is not drawn once recycled.
				if (header_image != null && !header_image.isRecycled() && (TileMatrix[j][i] == 1 ||
								TileMatrix[j][i] == 3 ||
								TileMatrix[j][i] == 10 || 
								TileMatrix[j][i] == 30 ))
					canvas.drawBitmap(header_image, new Rect(0, 0, header_image.getWidth(), header_image.getHeight()), new RectF(xoffset + stroke_size / 2, yoffset + stroke_size / 2, xoffset + wStep - stroke_size / 2, yoffset + wStep  - stroke_size / 2), p);
			}
		} 

		// Headers wider or taller than one cell (HW or HH above 1) are repainted as one rectangle
		// from (HX, HY), covering the grid lines between their cells. HW=2, HH=1 gives a rectangle
		// two cells wide. A negative HX means the item has no header.
		for (ScanItem w : _scanWords) 
			if (w != null && w.Lines != null && w.HX >= 0 && ((w.HW > 1) || (w.HH > 1))) {
				
				if ((Grid.mSpecData[w.HX][w.HY] & 4) != 0)
					headerPaintFill.setColor(mSett.spec_header_color.getColor());
				else
					headerPaintFill.setColor(mSett.header_color.getColor());
				
				xoffset = w.HX * wStep + offset;
				yoffset = w.HY * wStep + moveh;
				
				float hx1 = xoffset + stroke_size / 2;
				float hx2 = xoffset + w.HW * wStep - stroke_size / 2;
				
				float hy1 = yoffset + stroke_size / 2;
				float hy2 = yoffset + w.HH * wStep - stroke_size / 2;

				canvas.drawRect(new RectF(hx1, hy1, hx2, hy2),headerPaintFill);
			}
		
		// Dividers are drawn after the merged headers so they are not painted over.
		renderDividers(wStep, offset, moveh, ws, canvas, paintBorder);
		
		// This last pass draws frames and digits over fills and borders. (x1, y1) is the
		// bottom-right corner inset by half the keyword stroke, and the right-aligned digit sits 5
		// scaled units up and left from it.
		for (int i = 0; i < Rows; i++) {
			yoffset = i * wStep + moveh;
			for (int j = 0; j < Colls; j++) {
				xoffset = j * wStep + offset;
				
				if (Grid.mKeywordChars == null || Grid.mKeywordChars[j][i] == null)
					continue;
				
				// Keyword digit here
				float x1 = xoffset + wStep - keyword_offset;
				float y1 = yoffset + wStep - keyword_offset;
												
				canvas.drawRect(xoffset + keyword_offset, yoffset + keyword_offset, x1, y1,paintKeywordBorder);
				canvas.drawText(Grid.mKeywordChars[j][i], x1 - 5 * ws, y1 - 5 * ws, paintKeywordFill);
			}
		} 
	}
	
	/**
	 * Draws each cell's number near its top-left corner. Cells whose number is 0 or below are
	 * skipped, and so are keyword-character cells, whose content renderCells already draws.
	 * Afterwards the base class text is drawn.
	 */
	protected void renderKeyText(Paint p, Canvas canvas, float offset, float moveh,
			float wStep, float ws) {
		
		p.setColor(mSett.header_text_color.getColor());
		
		p.setLinearText(true);
		p.setStyle(Paint.Style.FILL);
		p.setAntiAlias(true);
		p.setTextAlign(Paint.Align.CENTER);
		p.setTypeface(Typeface.DEFAULT_BOLD);
		
		float text_size = 16f * ws;
		
		p.setTextSize(text_size);
		
		float letterX, letterY;
		for (int i = 0; i < Rows; i++)
			for (int j = 0; j < Colls; j++) {
				
				
				if (_keyMatrix[j][i] <= 0)
					continue;
				
				// The baseline is one text height plus one scaled unit below the cell top.
				letterY = i * wStep + moveh + text_size + ws; 
				
				if (Grid.mKeywordChars != null && Grid.mKeywordChars[j] != null && Grid.mKeywordChars[j][i] != null)
					continue; 
				
				// A two-digit number is drawn as separate characters. For 27, '2' is centred at x
				// and '7' at x plus the width of '2' plus ws, which keeps the pair tight. Only the
				// first character is drawn unless the string has length 2.
				final String s = _keyMatrix[j][i] + "";
				char ch1 = s.charAt(0);
				char ch2 = (char) 0;
				
				if (s.length() == 2)
					ch2 = s.charAt(1);

				
				letterX = j * wStep + offset + 9 * ws; 

				// The x position is truncated to a whole pixel before drawing.
				letterX = (int) letterX;
				canvas.drawText(ch1 + "", letterX, letterY, p);
				if (ch2 > 0) {
					float w = p.measureText(ch1 + "") + ws;
					canvas.drawText(ch2 + "", letterX + w, letterY, p);
				}
			}
		
		super.renderText(p, canvas, offset, moveh, wStep, ws);
	}
	
	/**
	 * Scale at ACTION_DOWN. A tap is handled only if the scale is unchanged at ACTION_UP, so a
	 * pinch zoom never selects a cell.
	 */
	private float _mscale;
	/**
	 * Number for each cell, indexed [column][row]. 0 means the cell has no number.
	 */
	protected int[][] _keyMatrix;
	/**
	 * Maps each number to its letter, with char 0 while none is known. postInit adds every nonzero
	 * number as a key and sorts them, so updateKeyCode only replaces values and the ascending
	 * order is kept.
	 */
	protected LinkedHashMap<Integer, Character> _keyLinks = new LinkedHashMap<Integer, Character>();
	
	protected void renderKeyPanel(Paint p, Canvas canvas,  float scale, float movingt, float moveh , float wStep) {
		// Setting key_x or key_y to -1 turns the panel off.
		if (mSett.key_x == -1 || mSett.key_y == -1)
			return;

		final List<Map.Entry<Integer, Character>> tree = new ArrayList<Map.Entry<Integer, Character>>(_keyLinks.entrySet());
		float key_scale = mSett.key_scale;
		// Auto scale fits all keys along the page side. For landscape with key_margin_bottom 10,
		// border is 70; with 15 rows and zoomFactor 20, page_dy is 300; with 5 keys, key_scale =
		// 300 / (5 × 70) ≈ 0.86.
		if (mSett.key_auto_scale) { 
			float border = mSett.key_landscape ? mSett.key_margin_bottom + 60: mSett.key_margin_right + 60;
			float zoomFactor = wStep / scale;
			int page_dx = (int) ((float)Colls * zoomFactor);
			int page_dy = (int) ((float)Rows * zoomFactor);
			key_scale = (mSett.key_landscape ? page_dy : page_dx) / (tree.size() * border);
		}
		
		final float ws = scale * key_scale;
		
		p.setStyle(Paint.Style.FILL);
		p.setAntiAlias(true);
		p.setTextAlign(Paint.Align.LEFT);
		p.setTextScaleX(1);
		p.setFakeBoldText(false);
		p.setTypeface(Typeface.DEFAULT_BOLD);
		p.setColor(mSett.header_text_color.getColor());
		p.setSubpixelText(true);
		p.setLinearText(true);
		p.setFlags(p.getFlags() | Paint.LINEAR_TEXT_FLAG);
		
		final float text_size = 13f * ws;
		p.setTextSize(text_size);
		
    	Paint paintBorder = new Paint();
    	paintBorder.setStyle(Paint.Style.STROKE);
    	paintBorder.setColor(mSett.border_color.getColor());
		float stroke_size = (float) Math.ceil(mSett.border_stroke_size * ws);
		if (stroke_size < 1)
			stroke_size = 1;
		paintBorder.setStrokeWidth(stroke_size);
 		
		Paint paintWhiteFill = new Paint();
 		paintWhiteFill.setColor(Color.WHITE);
 		paintWhiteFill.setStyle(Paint.Style.FILL);
 		
 		final Paint paintDivider = new Paint();
 		paintDivider.setStyle(Paint.Style.STROKE);
 		paintDivider.setColor(mSett.border_color.getColor());
		float divider_stroke_size =  stroke_size / 2;
		if (divider_stroke_size < 1)
			divider_stroke_size = 1;
 		paintDivider.setStrokeWidth(divider_stroke_size);

		// The panel position is given in page units, scaled and shifted by the current pan
		// offsets.
		final float left = mSett.key_x * scale - movingt;
		final float top = mSett.key_y  * scale - moveh; 
		
		// The base key box is 60 by 100 units. The branch below swaps the sides for landscape,
		// giving boxes 100 wide and 60 tall.
		final float x2 = 60 * ws;
		final float y2 = 100 * ws;
		float dx, dy;
		float x3  = mSett.key_margin_right * ws;
		float y3 = mSett.key_margin_bottom * ws;
		float k1;
		
		int x = 0;
		int y = 0;

		float x1, x4, y1, y4;
		
		final float k2 = 7 * ws;
		
		// Landscape keys are wide with the number on the left, portrait keys are tall with the number on top
		if (mSett.key_landscape) {
			k1 = 45 * ws;
			dx = y2;
			dy = x2;
		} else {
			k1 = 35 * ws;
			dx = x2;
			dy = y2;
		}
			
		for (int i = 0; i < tree.size(); i++) {
			x1 = left + (dx + x3) * x;
			
			// When a row is full, the loop moves to the next row and i-- retries the same entry
			// there. With key_cols=4, entries 0–3 fill row 0 and entry 4 is drawn at x=0 on row 1;
			// its x1 is recomputed on the retry.
			if (x >= mSett.key_cols) {
				y++;
				x = 0;
				i--;
				continue;
			}
			
			// Rows are spaced by the box height plus the bottom margin; columns by the box width
			// plus the right margin.
			y1 = top + dy * y + y3 * y;
			x4 = x1 + dx;
			y4 = y1 + dy;
			

			// The white fill is drawn before the border so the border stays visible.
			canvas.drawRect(new RectF(x1, y1, x4, y4),paintWhiteFill);
			
			canvas.drawRect(new RectF(x1, y1, x4, y4),paintBorder);
			
			final String kk = "" + tree.get(i).getKey();
			final String vv = "" + tree.get(i).getValue();
			
			// Portrait: a horizontal divider k1 below the top, the number (25 units) centred above
			// it, and the letter (40 units) centred with its baseline at 80% of the box height.
			if (!mSett.key_landscape) {
				float divY = y1 + k1;
				canvas.drawLine(x1, divY, x4, divY, paintDivider);
				
				p.setTextSize(ws * 25); 
				float w = p.measureText(kk);
				float cx = x1 + dx / 2;
				canvas.drawText(kk, cx - w / 2, divY - k2, p);
				
				p.setTextSize(ws * 40); 
				canvas.drawText(vv, cx - p.measureText(vv) / 2, y1 + 0.8f * dy, p);				
				
			} else {
				// Landscape: a vertical divider k1 from the left, the number centred in the left
				// part, and the letter centred in the remaining dx − k1 width.
				float divX = x1 + k1;
				
				canvas.drawLine(divX, y1, divX, y4, paintDivider);
				
				p.setTextSize(ws * 25);
				float w = p.measureText(kk);
				float cy = y1 + dy / 2;
				canvas.drawText(kk, x1 + k1 / 2 - w / 2, p.getTextSize() / 2 + cy - k2, p);
				
				
				p.setTextSize(ws * 40); 
				w = p.measureText(vv);
				canvas.drawText(vv, divX + (dx - k1) / 2 - w / 2, cy + p.getTextSize() / 2 - k2, p);
				

			}
			
			x += 1;
		}

	}
		
	@Override
	public void draw(GL10 gl) {

		// A finished puzzle draws nothing here; renderTex paints its letters instead.
		if (isDone())
			return;
		
		G.bindTexture(Game.mGameTexture, gl, GL10.GL_LINEAR);

		float px, py;
		for (int j = 0; j < Rows; j++) {
			py = j * _tileSize * _scale + _dy;

			for (int i = 0; i < Colls; i++) {
				px = i * _tileSize * _scale + _dx;

				// Fixed cells are tinted with fixed_color. Otherwise, kind-2 cells are tinted with
				// select_color, but only while focused.
				if (TileMatrixFixed[i][j] > 0) {
					gl.glColor4f(mSett.fixed_color.fr,mSett.fixed_color.fg, mSett.fixed_color.fb, mSett.fixed_color.fa);
					G.draw(gl, _cursor, px, py, _tileSize * _scale, _tileSize * _scale);
					continue;
				} else if (TileMatrix[i][j] == 2 && focused) {
					gl.glColor4f(mSett.select_color.fr,
							mSett.select_color.fg,
							mSett.select_color.fb,
							mSett.select_color.fa);
					G.draw(gl, _cursor, px, py, _tileSize * _scale, _tileSize * _scale);
					continue;					
				}
			}
		}

		if (focused) {
			// Dividing all four channels by 1.5 makes the cursor tile darker and more transparent
			// than the selection tint.
			gl.glColor4f(mSett.select_color.fr / 1.5f,
					mSett.select_color.fg / 1.5f,
					mSett.select_color.fb / 1.5f,
					mSett.select_color.fa / 1.5f);
			px = CursorX * _tileSize * _scale + _dx;
			py = CursorY * _tileSize * _scale + _dy;
			G.draw(gl, _cursor, px, py, _tileSize * _scale, _tileSize * _scale);
		}

		// The small font is used when a cell is under 64 pixels.
		AngleFont font = (_scale * _tileSize < 64) ? Game.crossFontSmall
				: Game.crossFont;

		G.bindTexture(font.mTexture, gl, GL10.GL_LINEAR);

		gl.glColor4f(1, 1, 1, 1);
		// Blending is switched to ONE / ONE_MINUS_SRC_ALPHA for the glyph texture and reset to
		// SRC_ALPHA / ONE_MINUS_SRC_ALPHA after the letters.
		gl
				.glBlendFunc(GL10.GL_ONE,
						GL10.GL_ONE_MINUS_SRC_ALPHA);

		gl.glColor4f(mSett.text_color.fr,
				mSett.text_color.fg,
				mSett.text_color.fb,
				mSett.text_color.fa);

		char c;
		float ty;
		for (int j = 0; j < Rows; j++) {
			ty = j * _tileSize * _scale + _dy;
			ty += _scale * 9;
			for (int i = 0; i < Colls; i++) {
				c = CharMatrix[i][j];
				if (c == 0)
					continue;

				// Glyph width is the font's character width scaled by 64 / mHeight and by _scale,
				// then shrunk to 80%. The glyph is centred in the cell, 80% of a cell tall, and 9
				// scaled units below the cell top.
				float tx2 = font.charWidth(c) * 64 / font.mHeight * _scale;
				tx2 *= 0.8f;

				float tx = i * _tileSize * _scale + _dx + _tileSize * _scale / 2 - tx2 / 2;

				font.charTextureInt(c, mTextureIV);

				G.draw(gl, mTextureIV, tx, ty, tx2, _tileSize * _scale * 0.8f);
			}
		}

		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		
		
		super.draw(gl);
	}

	@Override
	public void step(float dt) {
		super.step(dt);
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		// onTouchEvent returns false on every path, so the event still reaches other handlers.
		if (isDone())
			return false;
		
		switch (e.getAction()) {
			case (MotionEvent.ACTION_DOWN):
				_mscale = _scale;
				mClickPosition.mX = e.getX();
				mClickPosition.mY = e.getY();
				break;
			case (MotionEvent.ACTION_UP):
				// A tap is an unchanged scale and less than 20 units between down and up. The
				// point is converted to unscaled board units, and doClick divides these by the
				// tile size. Other actions are ignored.
				if (_mscale == _scale && mClickPosition.distance(e.getX(), e.getY()) < 20) {
			
					int x = (int) ((e.getX() - _dx) / _scale);
					int y = (int) ((e.getY() - _dy) / _scale);
	
					// The check is strict, so a point at exactly 0 on either axis counts as
					// outside, and that unfocuses the puzzle.
					if (x > 0 && x < _w && y > 0 && y < _h) { 
						_parent.focus(this);
						doClick(x, y);
						// Shows the selected word's description when a keyboard exists and the
						// description is not empty; otherwise it shows the generated hint, which
						// may be null.
						if (Game.mKeyboard != null && _selectedWord != null && _selectedWord.Data.description.length() > 0)
							_parent.showKeyboardTooltip(_selectedWord.Data.description);
						else
							_parent.showKeyboardTooltip(generateTooltip(_selectedWord));
						_parent.showKeyboard(KeyboardView.KeyboardType.text, this);
					} else
						focused = false;
				}
				
		}

		return false;
	}

	
	/**
	 * Builds a hint with one entry per letter, joined by '-'. Each entry is the typed letter if
	 * present; otherwise, in mode 2, the linked letter in lower case; otherwise the cell number.
	 * Example: numbers 4,9,4, 'A' typed in the middle, link 4→'K', mode 2 → "k-A-k". In mode 1 the
	 * same word gives "4-A-4". Mode 0 returns null.
	 */
	private String generateTooltip(ScanItem scanItem) {
			
		if (com.obnevo.puzzlemagazine.Settings.KEYWORDS_EXT_HINT == 0 || scanItem == null || scanItem.Data == null || scanItem.Data.word == null || _keyLinks == null)
			return null;
		
		char[] c = scanItem.Data.word.toCharArray();

		char[] r = new char[c.length];
		int[] k = new int[c.length];
		
		// Numbers and typed letters are collected from the cells the answer covers, starting at
		// (X, Y).
		if (scanItem.Horizontal) {
			for (int i = scanItem.X; i < scanItem.X + c.length; i++) {
				k[i - scanItem.X] = _keyMatrix[i][scanItem.Y];
				
				if (CharMatrix[i][scanItem.Y] > 0)
					r[i - scanItem.X] = CharMatrix[i][scanItem.Y]; 
			}
		} else {
			for (int j = scanItem.Y; j < scanItem.Y + c.length; j++) {
				k[j - scanItem.Y] = _keyMatrix[scanItem.X][j];
				
				if (CharMatrix[scanItem.X][j] > 0)
					r[j - scanItem.Y] = CharMatrix[scanItem.X][j];   
			}
		}

		String hint = "";
		try {
		for (int i = 0; i < c.length; i++) {
			if (r[i] > 0)
				hint += r[i] +  "-";
			else if (com.obnevo.puzzlemagazine.Settings.KEYWORDS_EXT_HINT == 2 && _keyLinks.get(k[i]) > 0)
				hint += (_keyLinks.get(k[i]) +  "-").toLowerCase();
			else
				hint += k[i] +  "-";
		}
		} catch (Exception e) {
			return null;
		}
		
		// Drops the trailing '-'.
		return hint.substring(0, hint.length() - 1);
	}


	/**
	 * x and y are board units. The cell is derived by dividing by _tileSize and clamping into the
	 * grid, then a word and cursor position are chosen for it.
	 */
	private void doClick(int x, int y) {

		if (TileMatrix == null || ArrowsMatrix == null)
			return;
		
		boolean directSelection = false;
		boolean reverseSelection = false;
		
		ScanItem wordBefore = _selectedWord;

		_prevCursorX = CursorX;
		_prevCursorY = CursorY;
		
		CursorX = (int) (x / _tileSize);
		CursorY = (int) (y / _tileSize);
		
		CursorX = CursorX < 0 ? 0 : CursorX;
		CursorY = CursorY < 0 ? 0 : CursorY;
				
		CursorX = CursorX >= Colls ? Colls - 1: CursorX;
		CursorY = CursorY >= Rows ? Rows - 1: CursorY;
		
		// Arrow kinds in the clicked cell decide which of two crossing words is preferred
		for (Object item : ArrowsMatrix[CursorX][CursorY]) {
			switch (((Arrow) item).id) {
			case 1:
			case 2:
			case 4:
			case 6:
			case 8:
			case 10:
			case 14:
				directSelection = true;
				break;
			default:
				reverseSelection = true;
				break;
			}
		}
		
		
		findWords(CursorX, CursorY);

		// mFindRet[0] serves as the vertical candidate and mFindRet[1] as the horizontal one,
		// matching how they are compared with Horizontal below.
		ScanItem v = mFindRet[0];
		ScanItem h = mFindRet[1];

		if (_selectedWord != null )
			_selectedWord.setSelected(false);
			
		ScanItem wordAfter = v != null ? v : h;
		
		// A tap inside the image area of the candidate word drops both candidates, so the
		// image-area search below handles it.
		if (wordAfter != null && wordAfter.Data.iC > 0 && (CursorX >= wordAfter.Data.iX && CursorX < wordAfter.Data.iX + wordAfter.Data.iC) &&
			(CursorY >= wordAfter.Data.iY && CursorY < wordAfter.Data.iY + wordAfter.Data.iR)) {
			v = null; 
			h = null;
		}
		
		// A repeat tap on the same cell selects the candidate with the same orientation as the
		// current word, and keeps the current word if there is none.
		if (_selectedWord != null && _prevCursorY == CursorY && _prevCursorX == CursorX) {
			if (_selectedWord.Horizontal && h != null)
				_selectedWord = h;
			else if (!_selectedWord.Horizontal && v != null)
				_selectedWord = v;
			
			_selectedWord.setSelected(true);
		} else if (_selectedWord != null && (_selectedWord == v || _selectedWord == h)) {
			_selectedWord.setSelected(true);
		} else {
			// With both candidates, only direct arrows choose v and only reverse arrows choose h.
			// A mix of both, or no arrows, also ends on v, since mFindRet[0] is v and not null in
			// this branch.
			if (v != null && h != null) {
				if (directSelection && !reverseSelection && v != null)
					_selectedWord = v;
				else if (!directSelection && reverseSelection && h != null)
					_selectedWord = h;
				else
					_selectedWord = mFindRet[0] != null ? mFindRet[0] : mFindRet[1];
			} else 
				_selectedWord = v != null ? v : h;
			
			// With no word, the last item whose image area contains the cell is chosen, and the
			// cursor jumps to that word's first cell.
			if (_selectedWord == null) 
				for (ScanItem s: this._scanWords) {
					if (s.Data.iC > 0 && (CursorX >= s.Data.iX && CursorX < s.Data.iX + s.Data.iC) &&
							(CursorY >= s.Data.iY && CursorY < s.Data.iY + s.Data.iR)) {
							_selectedWord = s;
							CursorX = s.X;
							CursorY = s.Y;
						}
				}
			
			// The previous word was already deselected, so nothing stays selected.
			if (_selectedWord == null)
				return;

			_selectedWord.setSelected(true);
		}

		// A tap inside the word's header block moves the cursor to the word's first letter cell.
		if (_selectedWord != null && (CursorX >= _selectedWord.HX && CursorX < _selectedWord.HX + _selectedWord.HW) &&
				(CursorY >= _selectedWord.HY && CursorY < _selectedWord.HY + _selectedWord.HH)) {
			
				CursorX = _selectedWord.X;
				CursorY = _selectedWord.Y;
			}
	}

	/**
	 * Cursor before the last tap, used to detect a repeated tap on the same cell.
	 */
	int _prevCursorY = 0;
	int _prevCursorX = 0;

	@Override
	public boolean keyPress(KeyEvent e, ArrayList<String> values, int keyCode, int char_code) {
		String word = null;
		
		if (values != null) {
			if (_selectedWord != null) {
				for (String s: values) {
					if (s.equalsIgnoreCase(_selectedWord.Data.word)) {
						word = s;
					break;
					}
				}

				if (word == null)
					for (String s: values)
						if (s.length() == _selectedWord.Data.word.length()) {
							word = s;
							break;
						}					
			}

			if (word == null)
				word = values.get(0);

			if (word != null && !word.matches(Game.r.getString(R.string.word_regexp)))
				return true;
		}
		
		int action;
		int keyCode2;
		int unicodeChar;
		
		if (e != null) {
			action = e.getAction();
			// A real KeyEvent replaces the chosen word with its getCharacters text.
			word = e.getCharacters();
			keyCode2 = e.getKeyCode();
			e.getScanCode();
			unicodeChar = e.getUnicodeChar();
			e.getFlags();
		} else {
			action = KeyEvent.ACTION_UP;
			keyCode2 = 0;
			unicodeChar = 0;
		}
		
		if (char_code != -1) {
			// Custom codes: 0, 3 and 4 are consumed with no effect, 1 acts as delete, 2 as space,
			// and any other value becomes a one-character word.
			switch (char_code) {
			case 0:
				return true;
			case 1:
				keyCode2 = KeyEvent.KEYCODE_DEL;
				break;
			case 2:
				unicodeChar = 32;
				keyCode2 = KeyEvent.KEYCODE_SPACE;
				break;
			case 3:
				return true;
			case 4:
				return true;
			default:
				word = new String(new char[] { (char) char_code });
				break;
				
			}
		} 
			
		// Only ACTION_UP and synthetic events go on; ACTION_DOWN is left unhandled.
		if (action == KeyEvent.ACTION_DOWN)
			return false;

		boolean no_chars = word == null;
		
		char[] chars = null;

		// Space gives a one-element array holding char 0, so typing space writes an empty cell.
		if (keyCode2 == KeyEvent.KEYCODE_SPACE)
			chars = new char[1];

		// Without characters, Russian input gets its letters from keyCodeCorrect.
		if (no_chars && Game.isRu())
			chars = keyCodeCorrect(keyCode2, chars);
		
		if (_selectedWord == null)
			return true;

		char c0 = CharMatrix[CursorX][CursorY];
		int offset_x = CursorX - _selectedWord.X;
		int offset_y = CursorY - _selectedWord.Y;

		// Handling bsp
		if (keyCode2 == KeyEvent.KEYCODE_DEL) {
			CharMatrix[CursorX][CursorY] = (char) 0;
			updateKeyCode(CharMatrix[CursorX][CursorY], CursorX, CursorY);
			
			if (c0 != 0)
				recalcFinishedWords();
			
			if (_selectedWord.Horizontal) {
				CursorX = offset_x > 0 ? CursorX - 1 : CursorX;
			} else
				CursorY = offset_y > 0 ? CursorY - 1 : CursorY;

			ensureCursorVisible();
			_selectedWord.checkFinished();
			changed();
			return true;				
		}
		int i = 0;
		boolean found;

		// With neither word nor characters, the key's unicode character is used; if there is none,
		// the key is not handled.
		if ((word == null || word.length() == 0)  && chars == null) 
			if (unicodeChar > 0)
				chars = new char[]{ (char) unicodeChar};
			else
				return false;

		char []chars0 = chars == null ? word.toCharArray(): chars;
		
		chars0 = new String(chars0).toUpperCase().toCharArray(); 
		
		// The finished state before typing is saved so that vibration and sound fire only on the
		// change to finished.
		boolean state = _selectedWord.checkFinished();
		// When match accepts the whole input, the entire word is written, and chars0 is emptied so
		// the per-letter loops below write nothing.
		if (_selectedWord.match(chars0)) {
			for (i = 	0; i < _selectedWord.WordLength; i++) {
				if (_selectedWord.Horizontal)
					CharMatrix[_selectedWord.X + i][_selectedWord.Y] = chars0[i];
				else
					CharMatrix[_selectedWord.X][_selectedWord.Y + i] = chars0[i];
			}
			
			_selectedWord.pointCursor(100);
			chars0 = new char[0];
		}
		
		// Writes at most the cells left from the cursor to the word's end. With Russian, an answer
		// letter U+0401 typed as U+0415 is stored as U+0401.
		if (_selectedWord.Horizontal && offset_x < _selectedWord.WordLength) {
			int sl = _selectedWord.WordLength - (CursorX - _selectedWord.X);
			for (i = 0; i < sl ; i++) {
				if (i >= chars0.length)
					break;
				
				if (Game.lang_ru && _selectedWord.Data.word_initial.charAt(i + offset_x) == '\u0401' && chars0[i] == '\u0415')
					chars0[i] = '\u0401';
				
				CharMatrix[CursorX][CursorY] = chars0[i];
				// Each letter goes through updateKeyCode so that filled cells sharing its number
				// take the same letter.
				updateKeyCode(CharMatrix[CursorX][CursorY], CursorX, CursorY);
				setCheckFixed(CursorX, CursorY);
						
				// The cursor moves to the first empty cell from its position to the word's end. If
				// there is none, it advances one cell. Example: X=3, length 4, all cells filled,
				// cursor at 6 → 7, which the clamp below brings back to 6.
				found = false;
				for (int k = CursorX; k < _selectedWord.X + _selectedWord.WordLength; k++)
					if (CharMatrix[k][CursorY] == (char) 0) {
						CursorX = k;
						found = true;
						break;
					}
				
				if (!found)
					CursorX = (CursorX + (CursorX == _selectedWord.WordLength + _selectedWord.X ? 0: 1));

				CursorX = CursorX < 0 ? 0 : CursorX;
				
				CursorX = CursorX >= Colls ? Colls - 1 : CursorX;
			} 
		} else if (!_selectedWord.Horizontal && offset_y < _selectedWord.WordLength) {
			int sl = _selectedWord.WordLength - (CursorY - _selectedWord.Y);
			for (i = 0; i < sl; i++) {
				if (i >= chars0.length)
					break;
				
				if (Game.lang_ru && _selectedWord.Data.word_initial.charAt(i + offset_y) == '\u0401' && chars0[i] == '\u0415')
					chars0[i] = '\u0401';
				
				CharMatrix[CursorX][CursorY] = chars0[i];
				updateKeyCode(CharMatrix[CursorX][CursorY], CursorX, CursorY);
				setCheckFixed(CursorX, CursorY);
				
				found = false;
				for (int l = CursorY; l < _selectedWord.Y + _selectedWord.WordLength; l++)
					if (CharMatrix[CursorX][l] == (char) 0) {
						CursorY = l;
						found = true;
						break;
					}
			
				if (!found)
					CursorY = (CursorY + (CursorY == _selectedWord.WordLength + _selectedWord.Y ? 0: 1));

				CursorY = CursorY < 0 ? 0 : CursorY;
				
				CursorY = CursorY >= Rows ? Rows - 1 : CursorY;
			} 
		} 
		
		// Clamps the cursor into the word's span on both axes. For the axis the word does not run
		// along, the range still includes the start, so that coordinate is unchanged.
		CursorX = CursorX < _selectedWord.X ? _selectedWord.X : CursorX >= _selectedWord.X + _selectedWord.WordLength ? _selectedWord.X + _selectedWord.WordLength - 1 : CursorX;
		CursorY = CursorY < _selectedWord.Y ? _selectedWord.Y : CursorY >= _selectedWord.Y + _selectedWord.WordLength ? _selectedWord.Y + _selectedWord.WordLength - 1 : CursorY;
		
		if (!state && _selectedWord.checkFinished()) {
			if (com.obnevo.puzzlemagazine.Settings.SCAN_VIBRO_ON_CORRECT)
				Game.mVibrator.vibrate(100);
			if (com.obnevo.puzzlemagazine.Settings.PLAY_SOUND_ON_CORRECT)
				MagazineUI.playPool(MagazineUI.sound_correct);  
		}
		
		// recalcFinishedWords runs only when the cursor cell held a letter before this key.
		if (c0 != 0)
			recalcFinishedWords();
		
		ensureCursorVisible();
		// The key panel selection follows the number under the new cursor cell.
		if (CursorX > -1 && CursorY > -1)
			keyPanelSelectItemByCode(_keyMatrix[CursorX][CursorY]);
		changed();
		return true;
	}

	public void keyPanelSelectItemByCode(int keyCode) {
		_selectedCode  = keyCode;
	}

	protected int _selectedCode;
	
	/**
	 * Sets the link for the cell's number and copies the letter into every other cell with that
	 * number that already holds a letter. Empty cells stay empty, and a 0 letter only updates the
	 * link. Example: 5 at 'X' and at an empty cell; typing 'K' in a third cell with 5 turns 'X'
	 * into 'K' and leaves the empty cell empty.
	 */
	protected void updateKeyCode(char updateKeys, int x, int y) {
		
		int keyCode = _keyMatrix[x][y];
		
		// Cells with number 0 have no link.
		if (keyCode == 0)
			return;
		
		// get returns a Character that is unboxed for the comparison. All numbers are keys after
		// postInit, so the texture is reloaded only when the linked letter actually changes.
		boolean refreshPanel = _keyLinks.get(keyCode) != updateKeys;
		_keyLinks.put(keyCode, updateKeys);
		
		int j = 0, i = 0;
		for (j = 0; j < Rows; j++)
			for (i = 0; i < Colls; i++) {
				if (_keyMatrix[i][j] == keyCode && CharMatrix[i][j] != 0 && updateKeys != 0)
					CharMatrix[i][j] = updateKeys;
			}


		if (refreshPanel)
			_parent.reloadTexture();
	}

	@Override
	public boolean hasHelp() {
		// Help is offered only with a selected word and when hints are allowed.
		return (_selectedWord != null && mSett.no_hints == false);
	}

	@Override
	public String helpPreviewText() {
		if (_selectedWord == null) { 
			return null;
		}

		String hint = "";

		char[] ar = _selectedWord.getWord().toCharArray();
		
		int []hintc = new int[_selectedWord.Data.word.length()];  

		if (_selectedWord.Horizontal) {
			for (int i = _selectedWord.X; i < _selectedWord.X + hintc.length; i++)
				hintc[i - _selectedWord.X] = _keyMatrix[i][_selectedWord.Y];
		} else {
			for (int j = _selectedWord.Y; j < _selectedWord.Y + hintc.length; j++)
				hintc[j - _selectedWord.Y] = _keyMatrix[_selectedWord.X][j];
		}
		
		for ( int i = 0; i < ar.length; i++)			 	
			hint += (' ' == ar[i] ? (hintc[i] + ""): ar[i] + "") + ((i < (ar.length - 1)) ? ",": "");
		
		return hint;		
	}

	
	@Override
	public boolean applyHint() {
		try { 
			// After the base class applies the hint, each answer letter is passed through
			// updateKeyCode so that links and filled cells sharing its numbers follow. Exceptions
			// are logged and give false.
			if (super.applyHint()) {
				char []ar = _selectedWord.Data.word_initial.toCharArray();
				
				if (_selectedWord.Horizontal) {
					for (int i = _selectedWord.X; i < _selectedWord.X + ar.length; i++)
						updateKeyCode(ar[i - _selectedWord.X], i, _selectedWord.Y);
				} else {
					for (int j = _selectedWord.Y; j < _selectedWord.Y + ar.length; j++)
						updateKeyCode(ar[j - _selectedWord.Y], _selectedWord.X, j);
				}				
				recalcFinishedWords();
				return true;
			}
		} catch(Exception e)
		{
			Log.e(Game.TAG, e.getMessage(), e);
		}
		return false;
	}	
	
}
