/*
 * Implements a keyword scanword, where grid cells carry key numbers and every cell sharing a
 * number holds the same letter. postInit runs after the grid is loaded: it builds ScanItems from
 * the scan records and writes each word's comma-separated key numbers into _keyMatrix along the
 * word. It then reclassifies tile codes and seeds _keyLinks, which maps key number to letter in
 * ascending key order. renderTex draws the layers in a fixed order, and updateKeyCode copies a
 * typed letter to every filled cell with the same key.
 */
package com.obnevo.puzzlemagazine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.Log;

import com.angle.AngleSurfaceView;
import com.obnevo.puzzlemagazine.model.PageObjectElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class KeywordScanword extends Keyword  {

	public KeywordScanword(AngleSurfaceView view, Context context, PageScreen screen, PageObjectElement element) {
		super(view, context, screen, element);
	}
	
	@Override
	protected void loadGrid() {
		// The grid is read from the magazine id plus the element's settings id and source;
		// postInit relies on Grid.mScanData, mExtendedData and mSpecData from it.
		Grid = FormatReader.readTSCN_KEYMIX(_parent.Magazine.id, Settings.id, Settings.src);
	}
	
	@Override
	protected void postInit() {
		
		// Both matrices are indexed [column][row]. Every tile starts at 6 so that, after words are
		// processed, any tile still at 6 can be recognised and turned into 1.
		ArrowsMatrix = new ArrayList[Colls][Rows];
		_keyMatrix = new int[Colls][Rows];
		for (int c = 0; c < Colls; c++) {
			for (int r = 0; r < Rows; r++) {
				ArrowsMatrix[c][r] = new ArrayList<Arrow>();
				TileMatrix[c][r] = 6;
			}
		}
		// разбираем стрелки
		Load();

		int _scanIdx = 0;
		for (ScanWordContainer k : Grid.mScanData) {
			if (k == null) {
				Log.e(Game.TAG, "Invalid container record. ");
				// A null record stops postInit here, so key numbers, descriptions, tile codes and
				// _keyLinks are left unfilled.
				return;
			}
			_scanWords.add(new ScanItem(k, this, _scanIdx++));
		}
			
		// расшифровываем задания для вопросов слов
		readInitData();
		
		for (ScanItem s : _scanWords) {
			String scanStr = null;
			String question = null;
			// The first line of a ScanItem holds its key numbers, optionally followed by "|" and a
			// question, e.g. "3, 12, 7|Capital" gives keys 3,12,7 and question "Capital".
			if (s.Lines != null && s.Lines.length > 0) {
				scanStr = s.Lines[0];
			}
			if (scanStr == null || scanStr.equals(""))
				continue; // нет номеров ключей
			if (scanStr.contains("|")) {
				String[] spl = scanStr.split("\\|", -1);
				scanStr = spl[0].trim();
				question = spl[1];
			}
			// Each number goes to the next cell along the word, starting at X,Y: for a horizontal
			// word at (2,4), "3,12" sets _keyMatrix[2][4]=3 and [3][4]=12. A non-numeric entry
			// makes parseInt throw NumberFormatException.
			String[] nums = scanStr.split(",");
			int x = s.X;
			int y = s.Y;
			for (String n : nums) {
				_keyMatrix[x][y] = Integer.parseInt(n.trim());
				if (s.Horizontal) {
					x++;
				} else {
					y++;
				}
			}
			// When the header cell is itself a '\1' cell, the question becomes empty, so the word
			// still gets word data but an empty description.
			if (s.HX != -1 && s.HY != -1 && Grid.mExtendedData[s.HX][s.HY] == '\1') {
				question = "";
			}
			if (question != null) {
				s.setWordData(s.getWord(), question, true);
				s.Data.description = question;
			} else {
				s.Data.description = "";
			}
			
		}
		// After all words are read, tiles still at 6 become 1.
		for (int c = 0; c < Colls; c++) {
			for (int r = 0; r < Rows; r++) {
				if (TileMatrix[c][r] == 6)
					TileMatrix[c][r] = 1;
			}
		}
		// Cells marked '\1' in mExtendedData whose tile is 1 or 3 become tile 7; renderCells then
		// treats them as ordinary cells that may show the header image.
		for (int c = 0; c < Colls; c++) {
			for (int r = 0; r < Rows; r++) {
				if (Grid.mExtendedData[c][r] == '\1' && (TileMatrix[c][r] == 6 || TileMatrix[c][r] == 1 || TileMatrix[c][r] == 3)) {
					TileMatrix[c][r] = 7;
				}
			}
		}
		recalcFinishedWords();

		// набиваем массив ключей
		for (int y = 0; y < Rows; y++) {
			for (int x = 0; x < Colls; x++) {
				// Because && binds tighter than ||, the first cell seen for a key is always
				// stored, even with '\0'. A later cell with the same key replaces it only if it
				// has a letter not yet linked to any key.
				if (Grid.mExtendedData[x][y] == '\1' && _keyMatrix[x][y] != 0 && (CharMatrix[x][y] != '\0' && !_keyLinks.containsValue(CharMatrix[x][y]) || !_keyLinks.containsKey(_keyMatrix[x][y]))) {
					_keyLinks.put(_keyMatrix[x][y], CharMatrix[x][y]);
				}
			}
		}
		// сортируем ключи по номеру
		@SuppressWarnings("unchecked")
		List<Map.Entry<Integer, Character>> entries = new ArrayList(_keyLinks.entrySet());

		// HashMap-style insertion order is not numeric, so entries are sorted by key number and
		// copied into a new LinkedHashMap, making iteration run 1,2,3 and so on.
		Collections.sort(entries, new Comparator<Map.Entry<Integer, Character>>() {
			@Override
			public int compare(Map.Entry<Integer, Character> a, Map.Entry<Integer, Character> b) {
				return a.getKey().compareTo(b.getKey());
			}
		});

		_keyLinks = new LinkedHashMap<Integer, Character>();
		for (Map.Entry<Integer, Character> entry : entries) {
			_keyLinks.put(entry.getKey(), entry.getValue());
		}
	}
	
	@Override
	public void renderTex(Paint p, Canvas c, float offsetX, float offsetY, float areaWidth, float areaHeight, float cTOPx, float cTOPy, float toChar) {
		// The grid is fitted inside the area without distortion: with area 400x300 and _w=_h=200,
		// scale is min(1.5,2)=1.5.
		float scale = Math.min(areaHeight / _h, areaWidth / _w);
		float cellSize = _tileSize * scale;

		// A finished puzzle is drawn faded at alpha 75; the order of the calls below is the layer
		// order, so later layers paint over earlier ones.
		p.setAlpha(isDone()?75:255);
		// ячейки с номерами
		renderCells(p, c, offsetX, offsetY, cellSize, scale);
		renderImages(p, c, offsetX, offsetY, cellSize, scale);
		renderKeyText(p, c, offsetX, offsetY, cellSize, scale);
		renderArrows(p, c, offsetX, offsetY, cellSize, scale);
		renderKeyPanel(p, c, cTOPx, cTOPy, toChar, cellSize);
		renderBorders(cellSize, offsetX, offsetY, scale, c);
		
		// Letters are drawn at full opacity and only after completion.
		p.setAlpha(255); // для букв
		if (isDone()) {
			renderLetters(p, c, offsetX, offsetY, cellSize,scale);
		} 
	}
	
	private void renderLetters(Paint p, Canvas c, float offsetX, float offsetY, float cellSize, float scale) {
		//------------------- текст --------------------
		p.setColor(mSett.text_color.getColor());
		p.setLinearText(true);
		p.setStyle(Paint.Style.FILL);
		p.setAntiAlias(true);
		p.setTextAlign(Paint.Align.CENTER);
		p.setTextScaleX(1f);
		p.setTypeface(Game.mDefaultCrossFontTypeFace);
		float txtSize = 0.6f * cellSize;
		p.setTextSize(txtSize);
		
		for (int j = 0; j < Rows; j++) {
			for (int i = 0; i < Colls; i++) {
				char chrHere = CharMatrix[i][j];
				if (chrHere != '\0'){
					float x = offsetX + i*cellSize + cellSize/2;
					// The baseline centres the glyph: with cellSize 40, text 24 and scale 1, y is
					// the row top plus 12+20-4 = 28.
					float y = offsetY + j*cellSize + txtSize/2 + cellSize/2 - 4*scale;
					c.drawText(""+chrHere, x, y, p);
				}
			}
			
		}
		
	}

	@Override
	protected void renderArrows(Paint p, Canvas c, float offsetX, float offsetY, float cellSize, float scale) {
		// When the settings disable arrows, nothing is drawn and the bitmap is not fetched.
		if (mSett.no_arrows)
			return;
		Bitmap arrow = Game.getArrowBitmap(_parent.Magazine);
		
		//------------------- стрелки ------------------
		
		for (int j = 0; j < Rows; j++) {
			float y = offsetY + j * cellSize;
			for (int i = 0; i < Colls; i++) {
				if (ArrowsMatrix[i][j] != null) {
					// Arrows on a '\1' cell are skipped because the key number occupies that cell.
					if (Grid.mExtendedData[i][j] == '\1')
						continue; // цифра захватывает отвод
					float x = offsetX + i * cellSize;
					Iterator it = ArrowsMatrix[i][j].iterator();
					while (it.hasNext()) {
						Arrow element = (Arrow) it.next();
						float cs = cellSize;
						// Each arrow is a 256x256 region of the atlas at element.x,element.y. For
						// ids 12, 5 and 4 with a non-zero align, only align 1 or 2 draws anything;
						// any other value draws nothing for that arrow.
						if (element.align != 0 && (element.id == 12 || element.id == 5 || element.id == 4)) {
							if (element.align == 1) { // со смещением вверх
								float xo = 0.25f;
								c.drawBitmap(
										arrow,
										new Rect(element.x, element.y, element.x + 256, element.y + 256),
										new RectF(x, y - cs*xo, x + cs, y + cs - cs*xo), p);
							} else if (element.align == 2) { // со смещением вниз
								// Align 2 moves the top down by 0.35 of a cell and extends the
								// bottom 0.25 past it, so the arrow is drawn 0.9 of a cell tall.
								float xo = 0.35f;
								float x2 = 0.25f;
								c.drawBitmap(
										arrow,
										new Rect(element.x, element.y, element.x + 256, element.y + 256),
										new RectF(x, y + cs*xo, x + cs, y + cs + cs*x2), p);
							}
							continue;
						}
						// вся ячейка
						c.drawBitmap(
								arrow,
								new Rect(element.x, element.y, element.x + 256, element.y + 256),
								new RectF(x, y, x + cs, y + cs), p);
					}
				}
			}
		}

	}

	/**
	 * Рисует ячейки сетки, заголовки и рамки ячеек ключевого слова.
	 */
	private void renderCells(Paint p, Canvas c, float offsetX, float offsetY, float cellSize, float scale) {
		Paint gridPaint = new Paint();
		gridPaint.setColor(mSett.cell_border_color.getColor());
		// The grid stroke is rounded down and kept at least 1 pixel; half of it (delta) insets
		// every fill so fills do not cover the grid lines.
		float gridStroke = (float) Math.floor(mSett.grid_stroke_size * scale);
		if (gridStroke < 1) {
			gridStroke = 1;
		}
		gridPaint.setStrokeWidth(gridStroke);
		gridPaint.setStyle(Paint.Style.STROKE);

		Paint cellPaint = new Paint();
		cellPaint.setColor(mSett.cell_color.getColor());
		cellPaint.setStyle(Paint.Style.FILL);

		Paint wordBorderPaint = new Paint();
		wordBorderPaint.setColor(mSett.spec_digit_color.getColor());
		// wordStroke2 is taken before the 1-pixel minimum is applied.
		float wordStroke = (float) Math.ceil(mSett.keyword_stroke_size * scale);
		float wordStroke2 = wordStroke / 2;

		if (wordStroke < 1) {
			wordStroke = 1;
		}
		wordBorderPaint.setStrokeWidth(wordStroke);
		wordBorderPaint.setStyle(Paint.Style.STROKE);

		Paint wordTextPaint = new Paint();
		wordTextPaint.setColor(mSett.spec_digit_color.getColor());
		wordTextPaint.setStyle(Paint.Style.FILL);
		wordTextPaint.setLinearText(true);
		wordTextPaint.setAntiAlias(true);
		wordTextPaint.setTextAlign(Paint.Align.RIGHT);
		wordTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
		wordTextPaint.setTextSize(18 * scale);

		Bitmap headerImage = null;
		if (mSett.header_image != null) {
			// The header image is read from disk on every call to renderCells.
			String bframe = DBUtil.DataPath + _parent.Magazine.id + "/" + mSett.header_image;
			headerImage = DBUtil.readMemoryFriendlyBitmap(bframe, true);
		}

		Paint headerPaint = new Paint();
		headerPaint.setColor(mSett.header_color.getColor());

		float delta = gridStroke / 2;
		for (int row = 0; row < Rows; row++) { //y
			float y = offsetY + row * cellSize;
			for (int col = 0; col < Colls; col++) { //x
				float x = offsetX + col * cellSize;

				//ячейка
				switch (TileMatrix[col][row]) {
					// Tiles 10 and 30 are split headers: filled like a header, with a grid line
					// across the middle dividing the two halves. Bit 4 of mSpecData selects the
					// special header colour.
					case 10:
					case 30:
						if ((Grid.mSpecData[col][row] & 4) != 0) {
							headerPaint.setColor(mSett.spec_header_color.getColor());
						} else {
							headerPaint.setColor(mSett.header_color.getColor());
						}
						c.drawRect(new RectF(x + delta, y + delta, x + cellSize - delta, y + cellSize - delta), headerPaint);
						float yy0 = y + delta + cellSize / 2;
						c.drawLine(x + delta, yy0, x + cellSize - delta, yy0, gridPaint);
						break;
					case 1:
					case 3:
						if ((Grid.mSpecData[col][row] & 4) != 0) {
							headerPaint.setColor(mSett.spec_header_color.getColor());
						} else {
							headerPaint.setColor(mSett.header_color.getColor());
						}

						c.drawRect(new RectF(x + delta, y + delta, x + cellSize - delta, y + cellSize - delta), headerPaint);
						break;
					// For tiles 5 and 6, continue skips the whole cell, including its grid outline
					// and header image.
					case 5:
					case 6:
						continue; // такие ячейки не рисуются
					default:
						break;
				}

				if (!isHeaderCell(col, row)) {

					// Fill priority: cells with a keyword character, then cells flagged by bit 2
					// of mSpecData or marked '\1', then the plain cell colour.
					if (Grid.mKeywordChars != null && Grid.mKeywordChars[col] != null && Grid.mKeywordChars[col][row] != null) {
						cellPaint.setColor(mSett.spec_digit_background_color.getColor());
					} else {
						if (((Grid.mSpecData[col][row] & 2) != 0) || (Grid.mExtendedData[col][row] == '\1')) {
							cellPaint.setColor(mSett.spec_cell_color.getColor());
						} else {
							cellPaint.setColor(mSett.cell_color.getColor());
						}
					}

					c.drawRect(new RectF(x + delta, y + delta, x + cellSize - delta, y + cellSize - delta), cellPaint);
				}


				c.drawRect(new RectF(x, y, x + cellSize, y + cellSize), gridPaint);

				if (headerImage != null) {
                    if (!headerImage.isRecycled()) {
                        // The header image goes only on '\1' cells that are tile 7 or header
                        // cells.
                        if (Grid.mExtendedData[col][row] == '\1' && (TileMatrix[col][row] == 7 || isHeaderCell(col, row))) {
                            if (!headerImage.isRecycled()) {
                                c.drawBitmap(
                                        headerImage,
                                        new Rect(0, 0, headerImage.getWidth(), headerImage.getHeight()),
                                        new RectF(x + delta, y + delta, x + cellSize - delta, y + cellSize - delta), p);
                            }
                        }
                    }
				}

			}
		}


		// Headers spanning more than one cell are redrawn as a single rectangle HW by HH cells,
		// covering the per-cell grid lines drawn inside them.
		for (ScanItem s : _scanWords) {
			if (s == null) {
				continue;
			}
			// заголовок, занимающий несколько ячеек
			if (s.Lines != null && s.HX >= 0 && (s.HW > 1 || s.HH > 1)) {

				if ((Grid.mSpecData[s.HX][s.HY] & 4) != 0) {
					headerPaint.setColor(mSett.spec_header_color.getColor());
				} else {
					headerPaint.setColor(mSett.header_color.getColor());
				}

				float x = offsetX + s.HX * cellSize;
				float y = offsetY + s.HY * cellSize;

				c.drawRect(new RectF(x + delta, y + delta, x + s.HW * cellSize - delta, y + s.HH * cellSize - delta), headerPaint);
			}
		}

		// Dividers are drawn after the merged headers so they stay visible on top of them.
		renderDividers(cellSize, offsetX, offsetY, scale, c, gridPaint);


		for (int row = 0; row < Rows; row++) { //y
			float y = offsetY + row * cellSize;
			for (int col = 0; col < Colls; col++) { //x
				float x = offsetX + col * cellSize;

				if (Grid.mKeywordChars != null && Grid.mKeywordChars[col] != null && Grid.mKeywordChars[col][row] != null) {


					// The border is inset by half its stroke so the whole stroke lies inside the
					// cell.
					float x2 = x + cellSize - wordStroke2;
					float y2 = y + cellSize - wordStroke2;
					c.drawRect(x + wordStroke2, y + wordStroke2, x2, y2, wordBorderPaint);

					// The keyword character is right-aligned near the bottom-right corner, 5*scale
					// in from the border.
					c.drawText(Grid.mKeywordChars[col][row], x2 - 5 * scale, y2 - 5 * scale, wordTextPaint);

				}
			}
		}


	}

	@Override
	protected void renderKeyText(Paint p, Canvas c, float offsetX, float offsetY, float cellSize, float scale) {
		p.setColor(mSett.header_text_color.getColor());
		p.setLinearText(true);
		p.setStyle(Paint.Style.FILL);
		p.setAntiAlias(true);
		p.setTextAlign(Paint.Align.CENTER);

		p.setTypeface(Typeface.DEFAULT_BOLD);
		float TXTKEYS = 16 * scale;
		p.setTextSize(TXTKEYS);

		//------------------- текст --------------------
		for (int row = 0; row < Rows; row++) {
			// The baseline is one text height plus one scaled pixel below the row top, so numbers
			// sit in the top-left corner.
			float y = offsetY + TXTKEYS + row * cellSize + 1 * scale;
			for (int col = 0; col < Colls; col++) {
				if (_keyMatrix[col][row] > 0) {

					// Key numbers are shown only on '\1' cells that have no keyword character.
					if (Grid.mKeywordChars == null || Grid.mKeywordChars[col] == null || Grid.mKeywordChars[col][row] == null) {

						if (Grid.mExtendedData[col][row] == '\1') {

							String str2Draw = "" + _keyMatrix[col][row];
							char first = str2Draw.charAt(0);
							char second = '\0';
							// Digits are drawn one by one: for key 12, "1" is drawn at x and "2"
							// at x plus the width of "1" plus one scaled pixel, giving tighter
							// spacing than drawing "12" would.
							if (str2Draw.length() == 2) {
								second = str2Draw.charAt(1);
							}
							float x = (int) (offsetX + col * cellSize + 9 * scale);
							c.drawText("" + first, x, y, p);
							if (second > 0) {
								c.drawText("" + second, x + p.measureText("" + first) + 1 * scale, y, p);
							}

						}
					}

				}
			}
		}
		// The base class then draws its own text over the key numbers.
		super.renderText(p, c, offsetX, offsetY, cellSize, scale);
	}

	@Override
	protected void updateKeyCode(char keyed, int x, int y) {
		// Only '\1' cells take part in the key mapping; typing into other cells changes no link.
		if (Grid.mExtendedData[x][y] != '\1') {
			return;
		}
		
		int keyCode = _keyMatrix[x][y];
		// Cells with number 0 have no link.
		if (keyCode == 0)
			return;
		// postInit stores every non-zero key found on a '\1' cell, so the lookup compares the
		// current letter with the typed one to decide whether a redraw is needed.
		boolean modified = _keyLinks.get(keyCode) != keyed;
		_keyLinks.put(keyCode, keyed);
        for (int j = 0; j < Rows; j++) {
            for (int i = 0; i < Colls; i++) {
                if (_keyMatrix[i][j] == keyCode) {

                    // The letter spreads only to cells with the same key that already hold a
                    // letter and are '\1' cells; empty cells stay empty.
                    if (CharMatrix[i][j] != '\0') { // только уже заполненные ячейки
                        if (Grid.mExtendedData[i][j] == '\1') {
                            CharMatrix[i][j] = keyed;
                        }
                    }
                }
            }
        }
		// The texture is rebuilt only when the linked letter actually changed, which avoids
		// redundant redraws on repeated input.
		if (modified) {
			_parent.reloadTexture();
		}

	}
	
	@Override
	public String helpPreviewText(){
		// Without a selected word there is no hint, and callers get null.
		if(_selectedWord == null){
			return null;
		}
		String hTxt = "";
		char[] word = _selectedWord.getWord().toCharArray();
		// Key numbers are collected along the word's direction; cells that are not '\1' count as
		// 0.
		int[] keyCodes = new int[_selectedWord.Data.word.length()];
		if(_selectedWord.Horizontal){
			for(int rx = _selectedWord.X; rx < _selectedWord.X + keyCodes.length; rx++){
                if (Grid.mExtendedData[rx][_selectedWord.Y] == '\1') {
                    keyCodes[rx - _selectedWord.X] = _keyMatrix[rx][_selectedWord.Y];
                } else {
                    keyCodes[rx - _selectedWord.X] = 0;
                }
			}
		}else{
			for(int ry = _selectedWord.Y; ry < _selectedWord.Y + keyCodes.length; ry++){
                if (Grid.mExtendedData[_selectedWord.X][ry] == '\1') {
                    keyCodes[ry - _selectedWord.Y] = _keyMatrix[_selectedWord.X][ry];
                } else {
                    keyCodes[ry - _selectedWord.Y] = 0;
                }
			}
		}
		for(int i = 0; i < word.length; i++){
			// Each position shows its letter, or for a blank its key number, or "*" if it has no
			// key: a word "A  " with keys 0,5,0 yields "A,5,*".
			hTxt += (' ' == word[i] ? (keyCodes[i] == 0 ? "*": keyCodes[i]) : ""+word[i]) + (i < word.length - 1 ? "," : "");
		}
		return hTxt;
	}
}
