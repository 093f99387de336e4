/*
 * Implements a scanword puzzle on top of CrosswordBase, where clues sit in header cells inside the
 * grid and answers are typed into the cell matrices. The constructor presets the per-cell arrow
 * lists and tiles, calls Load, wraps each record of Grid.mScanData in a ScanItem, and decides
 * which side of a shared header each linker char is drawn on. renderTex paints a static canvas
 * picture in layers, while draw paints the GL overlay of highlights, cursor and typed letters
 * until the puzzle is done. Touches go through onTouchEvent to doClick, which moves
 * CursorX/CursorY and picks _selectedWord and _selectedWordOpposite from the mFindRet array that
 * findWords fills. keyPress then writes into CharMatrix inside the selected word and keeps
 * mCharStream so that a whole answer typed letter by letter is recognised.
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
import java.util.HashMap;

import javax.microedition.khronos.opengles.GL10;

public class Scanword extends CrosswordBase {

	public Scanword(AngleSurfaceView view, Context con, PageScreen parent, PageObjectElement aGrid) {
		super(view, con, parent,aGrid,false);

		
		// The arrays are indexed [column][row]. Every tile is preset to 6 before Load runs; a cell
		// that is still 6 is skipped by renderCells, and doClick will not move the cursor onto it.
		ArrowsMatrix = new ArrayList[Colls][Rows];
		
		for (int x=0;x<Colls;x++){
			for (int y=0;y<Rows;y++){
				ArrowsMatrix[x][y] = new ArrayList<Arrow>();
				TileMatrix[x][y]=6;
			}
		}
		
		// Load runs after the arrays exist and before Grid.mScanData is read below.
		Load();
		
		
		// cnt gives each ScanItem its index in mScanData order. A null record logs and returns at
		// once, so the items added before it stay, but the linker pass and recalcFinishedWords are
		// skipped.
		int cnt=0;
		for(ScanWordContainer element:Grid.mScanData){
			if (element==null){
				Log.e(Game.TAG,"Invalid container record. ");
				return;
			}
			_scanWords.add(new ScanItem(element,this,cnt));
			cnt++;
		}
		
		
		// words sharing one header cell get the linker char placed on opposite sides
		HashMap<String, ScanItem> startPoints = new HashMap<String,ScanItem>();
		
		for(ScanItem item:_scanWords)
		{
			if (item.Char<=0) continue; 
			
			// Headers are keyed by a "HX,HY" string, so a header at column 3, row 5 gives "3,5".
			// The first item with a positive Char becomes the root. Each later item is compared
			// with that root only, so with three words on one header the root's CharPos is
			// rewritten each time.
			ScanItem root = startPoints.get(item.HX+","+item.HY);
			if (root==null) {
				startPoints.put(item.HX+","+item.HY, item);
				continue;
			}
			
			// A word that starts lower than the root gets position 1 and the root gets 3. With
			// root.Y=4 and item.Y=6, item gets 1 and root gets 3. On the same row, item gets 1
			// when it starts left of its header or the root starts right of its own; with item.X=2
			// and item.HX=3, item gets 1.
			if (item.Y>root.Y){
				item.CharPos=1;
				root.CharPos=3;
			} else if (item.Y<root.Y){
				item.CharPos=3;
				root.CharPos=1;
			} else if (
					((item.X!=item.HX)&&item.X<=item.HX)||((root.X!=root.HX)&&root.X>=root.HX)	
			){
				item.CharPos=1;
				root.CharPos=3;
			} else {
				item.CharPos=3;
				root.CharPos=1;
			}
	
		}
		
		// Runs after every item exists, so the finished state reflects the letters that were
		// loaded.
		recalcFinishedWords();
	}

	
	/**
	 * _mscale keeps _scale from ACTION_DOWN so that ACTION_UP can tell a zoom apart from a tap.
	 * isPreviousVertical holds the direction of the last selected word and is used when a tapped
	 * cell has no arrows.
	 */
	private float _mscale;
	private boolean isPreviousVertical;
	@Override
	public void renderTex(Paint p, Canvas c, float dx, float dy, float eFrameW, float eFrameH, float clipX, float clipY, float clipX2){
		// Fits the whole grid inside the frame without distortion. A 600x800 frame with _w 300 and
		// _h 500 gives min(1.6, 2) = 1.6. The layers are drawn in this order so each later one
		// covers the earlier ones.
		float scale = Math.min(eFrameH / (float)_h, eFrameW / (float)_w);
		
		float cellSize = _tileSize*scale;	
		// 1 - images
		renderImages(p,c,dx,dy,cellSize,scale);
		// 2 - cells
		renderCells(p,c,dx,dy,cellSize,scale);
		// 3 - text in squares
		renderText(p,c,dx,dy,cellSize,scale);
		// 4 - arrows
		renderArrows(p,c,dx,dy,cellSize,scale);
		
		// Letters reach the canvas only once the puzzle is done; until then draw renders them with
		// GL, and draw returns at once when done.
		if (isDone())	renderLetters(p,c,dx,dy,cellSize,scale);
	}
	
	private void renderLetters(Paint p, Canvas c, float dx, float dy, float cellSize, float scale) {
		p.setColor(mSett.text_color.getColor());
		p.setLinearText(true);
		p.setStyle(Paint.Style.FILL);
		p.setAntiAlias(true);
		p.setTextAlign(Paint.Align.CENTER);
		p.setTextScaleX(1f);
		p.setTypeface(Game.mDefaultCrossFontTypeFace);
		// Text is 60% of the cell. The baseline goes half a text height below the cell centre,
		// less 4*scale. With cellSize 50 and scale 1, that is the centre plus 15 minus 4, so 11
		// pixels below the centre.
		float textSize = cellSize*0.6f;
		p.setTextSize(textSize);
		for (int yt = 0; yt < Rows; yt++) {
			for (int xt = 0; xt < Colls; xt++) {
				char letter = CharMatrix[xt][yt];	
				// Char 0 marks an empty cell, the same value keyPress writes on delete.
				if (letter==0) continue;
				float xLeft = (float) (cellSize/2 + xt * cellSize) + dx;
				float yTop = (float) (cellSize/2 + yt * cellSize) + dy+(textSize / 2)-(4*scale);

				
					c.drawText(""+letter, xLeft, yTop, p);
			}
		}
				
	}


	private void renderCells(Paint p0, Canvas c, float dx, float dy, float cellSize, float scale){
		// Fresh paints are built on each call. The grid stroke is floored but kept at least 1 px,
		// the keyword stroke is rounded up, and keyword text is bold, right-aligned and 18*scale
		// in size.
		Paint p = new Paint();

		p.setColor(mSett.cell_border_color.getColor());
		float strokeWidth = (float) Math.floor(mSett.grid_stroke_size*scale);
		if (strokeWidth<1) strokeWidth=1;
		p.setStrokeWidth(strokeWidth);
		p.setStyle(Paint.Style.STROKE);
		
		Paint pKwBackground  = new Paint();
		pKwBackground.setColor(mSett.spec_digit_color.getColor());
		float keywordStokeWidth = (float) Math.ceil(mSett.keyword_stroke_size*scale);
		float halfKeywordStokeWidth = keywordStokeWidth/2; 
		pKwBackground.setStrokeWidth(keywordStokeWidth<1 ? 1 : keywordStokeWidth);
		pKwBackground.setStyle(Paint.Style.STROKE);
		
		Paint pKw = new Paint();
		pKw.setColor(mSett.spec_digit_color.getColor());
		pKw.setStyle(Paint.Style.FILL);
		pKw.setLinearText(true);
		pKw.setAntiAlias(true);
		pKw.setTextAlign(Paint.Align.RIGHT);
		pKw.setTypeface(Typeface.DEFAULT_BOLD);
		float textSize = 18f*scale;
		pKw.setTextSize(textSize);
		
		
		Paint pBackground = new Paint();
		pBackground.setColor(mSett.cell_color.getColor());
		pBackground.setStyle(Paint.Style.FILL);
		
		Paint pBackground2 = new Paint();
		pBackground2.setColor(
				Color.argb(mSett.header_color.a, mSett.header_color.r, mSett.header_color.g, mSett.header_color.b));
		
		for (int yt = 0; yt < Rows; yt++) {
			float yTop = (float) (yt * cellSize) + dy;
			
			for (int xt = 0; xt < Colls; xt++) {
				float xLeft = (float) (xt * cellSize) + dx;
				
				boolean noBackground=false;
				// Tiles 5 and 6 get neither fill nor border. Tiles 10 and 30 are header cells
				// split by a horizontal line through the middle, and tiles 1 and 3 are plain
				// header fills. Bit 4 of mSpecData picks the special header colour. A fully
				// transparent header colour sets noBackground, which also drops that cell's
				// border.
				switch (TileMatrix[xt][yt]) {
				case 5:
				case 6:
					continue;
				case 30:
				case 10:
					float centerYRowMax = (float) (yt * cellSize) + dy;
					if ((Grid.mSpecData[xt][yt] & 4) != 0) {
						pBackground2.setColor(mSett.spec_header_color.getColor());
					} else {
						pBackground2.setColor(mSett.header_color.getColor());
					}
					noBackground = Color.alpha(pBackground2.getColor())==0;
					float strokeW2 = (float) (strokeWidth/2);
					c.drawRect(new RectF(xLeft+strokeW2, centerYRowMax+strokeW2, xLeft+cellSize-strokeW2, centerYRowMax+cellSize-strokeW2), pBackground2);
					c.drawLine(xLeft+strokeW2, centerYRowMax+strokeW2+cellSize/2, xLeft+cellSize-strokeW2, centerYRowMax+strokeW2+cellSize/2, p);
					break;
				case 1:
				case 3:
					if ((Grid.mSpecData[xt][yt] & 4) != 0) {
						pBackground2.setColor(mSett.spec_header_color.getColor());
					} else {
						pBackground2.setColor(mSett.header_color.getColor());
					}
					noBackground = Color.alpha(pBackground2.getColor())==0;
					float strokeW = (float) (strokeWidth/2);
					c.drawRect(new RectF(xLeft+strokeW, yTop+strokeW, xLeft+cellSize-strokeW, yTop+cellSize-strokeW), pBackground2);
					break;
				default:
					break;
				}
				// Every non-header tile gets a cell fill. Keyword cells take priority over bit 2
				// of mSpecData, which takes priority over the plain cell colour. Fills are inset
				// by half the stroke so the border drawn afterwards stays on top.
				if((TileMatrix[xt][yt] != 1)&&(TileMatrix[xt][yt] != 3)&&(TileMatrix[xt][yt] != 10)&&(TileMatrix[xt][yt] != 30)){
					// background
					if ((Grid.mKeywordChars!=null)&&(Grid.mKeywordChars[xt]!=null)&&(Grid.mKeywordChars[xt][yt]!=null)){
						pBackground.setColor(mSett.spec_digit_background_color.getColor());
					} else if ((Grid.mSpecData[xt][yt] & 2) != 0) {
						pBackground.setColor(mSett.spec_cell_color.getColor());
					} else {
						pBackground.setColor(mSett.cell_color.getColor());
					}
					float strokeW = (float) (strokeWidth/2);
					c.drawRect(strokeW+xLeft, yTop+strokeW, xLeft+cellSize-strokeW, yTop+cellSize-strokeW, pBackground);
				}
				if (!noBackground) c.drawRect(xLeft, yTop, xLeft+cellSize, yTop+cellSize, p);
			}
		}
		
		
		// 1.1 - Spec KW area
		for(ScanItem item:_scanWords){
			// A header spanning more than one cell is repainted as one rectangle that covers the
			// grid lines between its cells. This happens before renderBorders and renderDividers
			// so that those still draw over it. Items with no Lines or a negative HX are skipped.
			if ((item==null)||(item.Lines==null)||(item.HX<0)) continue;
			if ((item.HW>1)||(item.HH>1)){
				if ((Grid.mSpecData[item.HX][item.HY] & 4) != 0) {
					pBackground2.setColor(mSett.spec_header_color.getColor());
				} else {
					pBackground2.setColor(mSett.header_color.getColor());
				}
				float xLeft = (float) (item.HX * cellSize) + dx;
				float yTop = (float) (item.HY * cellSize) + dy;
				float strokeW = (float) (strokeWidth/2);
				c.drawRect(new RectF(strokeW+xLeft, yTop+strokeW, xLeft+item.HW*cellSize-strokeW, yTop+item.HH*cellSize-strokeW), pBackground2);
			}
		}
		renderBorders(cellSize, dx, dy, scale, c);
		renderDividers(cellSize, dx, dy, scale, c,p);

		// 2 - KW
		for (int yt = 0; yt < Rows; yt++) {
			float yTop = (float) (yt * cellSize) + dy;
			for (int xt = 0; xt < Colls; xt++) {
				float xLeft = (float) (xt * cellSize) + dx;
				
				
				// A keyword cell gets a thick outline, inset by half its stroke so it stays inside
				// the cell, plus its keyword string in the bottom-right corner, 5*scale from the
				// edges.
				if ((Grid.mKeywordChars!=null)&&(Grid.mKeywordChars[xt][yt]!=null)){
					float xRight = xLeft+cellSize-halfKeywordStokeWidth;	
					float yBottom = yTop+cellSize-halfKeywordStokeWidth;	
					
					c.drawRect(xLeft+halfKeywordStokeWidth , yTop+halfKeywordStokeWidth, xRight, yBottom, pKwBackground);
					
					String string = Grid.mKeywordChars[xt][yt];
					float offset  = 5*scale;
					
					c.drawText(string, xRight-offset, yBottom-offset, pKw);
					
				}
			}
		}

		
	}

	/**
	 * Each image is read from its path on every render, stretched over iC by iR cells starting at
	 * cell iX,iY, then recycled. It is drawn at alpha 75 once done so letters stay readable. A
	 * failure is posted rather than thrown, so the remaining items still draw.
	 */
	private void renderImages(Paint p, Canvas c, float dx, float dy, float cellSize, float scale) {
		if (disposed) return;
		for(ScanItem item:_scanWords){
			if (item.ImagePath == null )
				continue;
			float w = (float) (item.Data.iC*cellSize);
			float h = (float) (item.Data.iR*cellSize);
			float y = (float) (item.Data.iY*cellSize)+dy;
			float x = (float) (item.Data.iX*cellSize)+dx;
			
			p.setAlpha(isDone() ? 75 : 255);
			
			 try {
				 	Bitmap loadedImage = DBUtil.readMemoryFriendlyBitmap(item.ImagePath);
					if ((loadedImage != null)&&(!loadedImage.isRecycled())) {
						c.drawBitmap(loadedImage, new Rect(0,0,loadedImage.getWidth(),loadedImage.getHeight()), new RectF(x,y,w+x,h+y), p);
						loadedImage.recycle();
					}
			} catch (Exception e) {
				 DBUtil.postError(e, "Can't load image: "+item.ImagePath);
			}
			
			// The linker goes at the centre of the image's top-left cell. The alpha is reset
			// afterwards because the same paint serves the later layers.
			if (item.Char>0 && item.HX >= 0) {
				renderLinker(item, p, c, x + cellSize/2, y + cellSize/ 2, scale, 1f);
			}
			p.setAlpha(255);
			
		}
	}


	/**
	 * A cell's screen position is its index times _tileSize*_scale plus the offset. The first pass
	 * tints cells marked in TileMatrixFixed, and tiles of value 2 while focused, then draws the
	 * cursor cell with the select colour divided by 1.5.
	 */
	@Override
	public void draw(GL10 gl) {
		if (isDone()) return;
		G.bindTexture(Game.mGameTexture, gl, GL10.GL_LINEAR);
		for (int yt = 0; yt < Rows; yt++) {
			float yTop = (float) (yt * _tileSize*_scale) + _dy;
			for (int xt = 0; xt < Colls; xt++) {
				float xLeft = (float) (xt * _tileSize*_scale) + _dx;

				if (TileMatrixFixed[xt][yt]>0){
					gl.glColor4f(
							mSett.fixed_color.fr, 
							mSett.fixed_color.fg, 
							mSett.fixed_color.fb, 
							mSett.fixed_color.fa);
				} else if (TileMatrix[xt][yt]==2&&focused){
					gl.glColor4f(
							mSett.select_color.fr, 
							mSett.select_color.fg, 
							mSett.select_color.fb, 
							mSett.select_color.fa);
				} else continue;

				G.draw(gl, _cursor, xLeft, yTop, _tileSize * _scale, _tileSize * _scale);

			}
		}		
		if (focused){
			gl.glColor4f(
					mSett.select_color.fr/1.5f, 
					mSett.select_color.fg/1.5f, 
					mSett.select_color.fb/1.5f, 
					mSett.select_color.fa/1.5f);
			
			float xleft 	= (CursorX*_tileSize*_scale) + _dx;
			float ytop		= (CursorY*_tileSize*_scale) + _dy;
			G.draw(gl,_cursor, xleft, ytop, _tileSize * _scale, _tileSize * _scale);
		}

		
		
		
		// The small font is used when a cell is under 120 px. The blend function is switched for
		// the glyph pass and set back to SRC_ALPHA, ONE_MINUS_SRC_ALPHA before super.draw.
		AngleFont font = _scale*_tileSize<120 ? Game.crossFontSmall : Game.crossFont;
		G.bindTexture(font.mTexture, gl, GL10.GL_NICEST);
		
		gl.glColor4f(1f, 1f, 1f, 1f);

		gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
		
		gl.glColor4f(
				mSett.text_color.fr, 
				mSett.text_color.fg, 
				mSett.text_color.fb, 
				mSett.text_color.fa);
		
		float dsH = (_scale * _tileSize);	
		for (int yt = 0; yt < Rows; yt++) {
			float yTop = (float) (yt * dsH) + _dy;
			yTop = yTop + (_scale * 9F);
			
			for (int xt = 0; xt < Colls; xt++) {
				if (CharMatrix[xt][yt]==0) continue;
					
				// The glyph width follows the font's charWidth relative to its mHeight, scaled to
				// 80% of the cell. With tile 100, scale 1, mHeight 64 and charWidth 32, dsW =
				// 32*100/64*0.8 = 40, drawn from the cell centre minus 20.
				float dsW = (font.charWidth(CharMatrix[xt][yt])*( _tileSize)/(float)font.mHeight * _scale*0.8f);
					
				float xLeft = (float) (xt * dsH + _dx + dsH / 2) - dsW / 2;
				
				
				
				font.charTextureInt(CharMatrix[xt][yt], mTextureIV);
				G.draw(gl, mTextureIV, xLeft, yTop, dsW, dsH*0.8f);
			}
		}
		
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		
		super.draw(gl);
	}
	
	

	@Override
	public void step(float delta) {

		super.step(delta);
	}

	/**
	 * mCharStream collects single typed chars since the selection last changed, and testStream
	 * matches its tail against answers. doClick saves the previous cursor here to spot a second
	 * tap on the same cell and to undo a tap on a tile 6.
	 */
	String mCharStream;
	private AngleVector mClickPosition = new AngleVector();
	int _prevCursorY=0;
	int _prevCursorX=0;
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches are ignored once done, and the event is never reported as consumed.
		if (isDone()) return false;
		
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			_mscale = _scale;
			mClickPosition.mX = event.getX();
			mClickPosition.mY = event.getY();
			break;
		case MotionEvent.ACTION_UP:
			// Counts as a click only if the zoom did not change and the finger moved less than 20
			// px. x and y are grid-space units with the offset and scale removed; doClick then
			// divides them by _tileSize.
			if (_mscale == _scale) {
				// dont click when zoom changed
				if (mClickPosition.distance(event.getX(), event.getY()) < 20) {
					int x = (int) ((event.getX() - _dx) / _scale);
					int y = (int) ((event.getY() - _dy) / _scale);

					// inside the scanword only
					if ((x > 0) && (x < _w) && (y > 0) && (y < _h)) {
						_parent.focus(this);
						
						doClick(x,y);
						
						// In no_arrows mode the tooltip comes from the clue of the tapped header,
						// preferring mFindRet[0] over mFindRet[1]; any other cell clears it.
						// Otherwise the selected word's clue is shown. "- " is removed in both
						// cases.
						if (mSett.no_arrows){
							if (isHeader()){
								String tooltip = "";
								if (mFindRet[0]!=null){
									tooltip = mFindRet[0].getDescription();
								} else if (mFindRet[1]!=null){
									tooltip = mFindRet[1].getDescription();
								}
								_parent.showKeyboardTooltip(tooltip.replace("- ", ""));
							} else {
								_parent.showKeyboardTooltip(null);
							}
						} else if (_selectedWord!=null){
							_parent.showKeyboardTooltip(_selectedWord.getDescription().replace("- ", ""));
						}
						

						// The keyboard opens after any tap inside the grid, even when doClick
						// returned early.
						_parent.showKeyboard(KeyboardView.KeyboardType.text,this);

					} else {
						this.focused = false;
					}
				}

			}
			break;
		default:
			break;
		}
		
		return false;
	}
	
	private void doClick(int x, int y) {
		if (TileMatrix==null) return;
		if (ArrowsMatrix==null) return;
		
		ScanItem prevSelectedWords = _selectedWord;
		_prevCursorX = CursorX;
		_prevCursorY = CursorY;
		
		
		// Divides grid-space units by the tile size, then clamps to the grid. A tile 6 restores
		// the previous cursor and ignores the tap.
		CursorX = (int)((float)x / _tileSize);
		CursorY = (int)((float)y / _tileSize);
		
		CursorX = (CursorX < 0)      ? 0       : CursorX;
		CursorY = (CursorY < 0)      ? 0       : CursorY;
		CursorX = (CursorX >= Colls) ? Colls-1 : CursorX;
		CursorY = (CursorY >= Rows ) ? Rows -1 : CursorY;

		
		if (TileMatrix[CursorX][CursorY]==6){
			CursorX = _prevCursorX;
			CursorY = _prevCursorY;
			return;
		}
		
		boolean click_horizontal  = false;
		boolean click_vertical  = false;
		
		ArrayList<Arrow> arr   = ArrowsMatrix[CursorX][CursorY];
		
		// test arrows
		for (Arrow arrow: arr){
			
			// Arrow ids 1, 2, 4, 6, 8, 10 and 14 count as horizontal and every other id as
			// vertical, so a cell with mixed arrows sets both flags.
			switch (arrow.id) {
			case 1:
			case 2:
			case 4:
			case 6:
			case 8:
			case 10:
			case 14:
				// horizontal
				click_horizontal = true;	
				break;

			default:
				click_vertical = true;
				break;
			}
		}
		
		// With no arrows in the cell, the direction of the last selection decides.
		if (arr.size()==0){
			click_vertical = isPreviousVertical;
			click_horizontal = !isPreviousVertical;
		}
		
		
		
		// The code treats mFindRet[0] as the horizontal word and mFindRet[1] as the vertical one.
		findWords(CursorX, CursorY);
		
		ScanItem word_h = null;
		ScanItem word_v = null;
		_selectedWordOpposite = null;
		word_h = mFindRet[0];
		word_v = mFindRet[1];
		// In no_arrows mode a tap on a header moves only the cursor and leaves the selection as it
		// was.
		if (mSett.no_arrows&&isHeader()) return;
		
		if (_selectedWord!=null){
			_selectedWord.setSelected(false);
		}
		
		ScanItem prev = _selectedWord;
		ScanItem firstFound = (word_h!=null ? word_h : word_v);
		// A tap inside the image area of the first found word drops both candidates, so the
		// image-area search below picks the word.
		if ((firstFound!=null)&&(firstFound.Data.iC>0)&&
				CursorX>=firstFound.Data.iX &&
				CursorX<(firstFound.Data.iX+firstFound.Data.iC) &&
			CursorY>=firstFound.Data.iY &&
			CursorY<(firstFound.Data.iY+firstFound.Data.iR)
		){
			// image
			word_v = null;
			word_h = null;
		}
		
		// A second tap on the same cell switches to the crossing word in the other direction if
		// there is one; otherwise it keeps the current word.
		if ((_prevCursorY==CursorY)&&(_prevCursorX==CursorX)&&_selectedWord!=null){
			
			_selectedWord = _selectedWord.Horizontal && word_v!=null ? word_v : (!_selectedWord.Horizontal && word_h!=null ? word_h : _selectedWord);
			_selectedWord.setSelected(true);
			
		} else if ((_selectedWord!=null)&&((_selectedWord==word_h) || (_selectedWord==word_v))){
			_selectedWord.setSelected(true);
		} else {
			
			// When both directions exist, the arrow flags decide. If they are ambiguous, meaning
			// both or neither are set, the horizontal word wins.
			if ((word_h!=null)&&(word_v!=null)){
				if (click_horizontal&&!click_vertical&&word_h!=null)
					_selectedWord = word_h;
				else if (!click_horizontal && click_vertical && word_v!=null){
					_selectedWord = word_v;
				} else {
					_selectedWord = mFindRet[0]!=null ? mFindRet[0] : mFindRet[1];
				}
			} else 
				_selectedWord = word_h!=null ? word_h : word_v;
			
			// image areas
			if (_selectedWord==null){
				for(ScanItem item: _scanWords){
					if ((item.Data.iC>0)&&(
							CursorX>=item.Data.iX &&
							CursorX<(item.Data.iX+item.Data.iC) &&
						CursorY>=item.Data.iY &&
						CursorY<(item.Data.iY+item.Data.iR)
					)){
						_selectedWord = item;
						CursorX = item.X;
						CursorY = item.Y;
					}
				}
			}
			
			if (_selectedWord!=null){
				_selectedWord.setSelected(true);
			} else {
				return;
			}
			
		}

		if (_selectedWord!=null){
			if ((word_h!=null)&&(word_v!=null)){
				// The crossing word is kept so keyPress can test the typed stream against it as
				// well.
				_selectedWordOpposite = (_selectedWord==word_h ? word_v : word_h);
			} 
			
			// Switching words starts a new stream.
			if (prev!=_selectedWord) mCharStream = "";
			
			// cursor inside the word header jumps to the word start
			if (CursorX>=_selectedWord.HX && CursorX<(_selectedWord.HX+_selectedWord.HW) && CursorY>=_selectedWord.HY && CursorY<(_selectedWord.HY+_selectedWord.HH)){
				CursorX = _selectedWord.X;
				CursorY = _selectedWord.Y;
			}
			
			isPreviousVertical = !_selectedWord.Horizontal;
			ensureCursorVisible();
		}

	}

	@Override
	public boolean keyPress(KeyEvent eventKey,ArrayList<String> candid, int altChar, int dialed_key) {
		// Typing on a header does nothing.
		if (isHeader()) return false;
		
		int action = 1; 
		String string 	= null;
		int scanCode 	= 0;
		int keyChar 	= 0;
		int keyCode 	= 0;
		int flags		= 0;
				
		// candid holds candidate strings. The code prefers a case-insensitive match with the
		// answer, then one of the same length, then the first candidate. A match that fails the
		// word_regexp resource is swallowed by returning true.
		if (candid!=null){
			String match = null;
			if (_selectedWord!=null) {
				for (String c:candid)
					if (c.equalsIgnoreCase(_selectedWord.Data.word)) {
						match = c;
						break;
					}
				if (match==null)
					for (String c:candid)
						if (c.length()==_selectedWord.Data.word.length()){
							match = c;
							break;
						}
			}
			if (match==null) match = candid.get(0);
			if (match!=null&&!match.matches(Game.r.getString(R.string.word_regexp))) return true;
			string = match;
		}
		
		// Values from a real key event replace anything taken from the candidates.
		if (eventKey!=null) {
			action  = eventKey.getAction(); 
			string	= eventKey.getCharacters();
			keyCode = eventKey.getKeyCode();
			scanCode= eventKey.getScanCode();
			keyChar = eventKey.getUnicodeChar();
			flags	= eventKey.getFlags();
		}
		
		// dialed_key 0, 3 and 4 are consumed with no change, 1 acts as delete and 2 as space. -1
		// means no dialed key; any other value is used as a char code.
		switch (dialed_key) {
		case 0:

			return true;
		case 1: 
			keyCode = KeyEvent.KEYCODE_DEL;
			break;
		case 2: 
			keyCode = KeyEvent.KEYCODE_SPACE;
			keyChar = ' ';
			break;
		case 3: 
			return true; 
		case 4: 
			return true;
		default:
			if (dialed_key!=-1) string = new String(new char[]{(char)dialed_key}); 
			break;
		}
		
		// Key-down is ignored. Without a key event, action stays 1, the ACTION_UP value, so input
		// continues.
		if (action==KeyEvent.ACTION_DOWN) return false;
		
		boolean charsEmpty = (string==null);	
		if (_selectedWord==null) return false;
		int offsetX = CursorX-_selectedWord.X;
		int offsetY = CursorY-_selectedWord.Y;
		
		// delete char
		if (keyCode==KeyEvent.KEYCODE_DEL) {
			// Delete on a cell for which isCheckFixed holds clears nothing. It walks back along
			// the word to the first cell where it does not hold and puts the cursor there.
			if (isCheckFixed(CursorX,CursorY)){
				int _CursorX = CursorX;
				int _CursorY = CursorY;
				
				if (_selectedWord.Horizontal){
					while(_CursorX>=_selectedWord.X){
						if (!isCheckFixed(_CursorX,CursorY)){
							CursorX = _CursorX;
							break;
						}
						_CursorX--;
					}
				} else {
					while(_CursorY>=_selectedWord.Y){
						if (!isCheckFixed(CursorX,_CursorY)){
							CursorY = _CursorY;
							break;
						}
						_CursorY--;
					}
				}
				return false;
			} else {	
				// Clears the cell and steps back one cell unless the cursor is already at the word
				// start.
				CharMatrix[CursorX][CursorY] = (char) 0;
				if (_selectedWord.Horizontal){
					CursorX = offsetX>0 ? CursorX-1 : CursorX;
				} else {
					CursorY = offsetY>0 ? CursorY-1 : CursorY;		
				}
				ensureCursorVisible();
				_selectedWord.checkFinished();
				changed();
				return true;
			}
		} 
		
		char[] charMass = null;
		// space enters an empty char
		if (keyCode==KeyEvent.KEYCODE_SPACE) charMass = new char[1];
		if (charsEmpty&&Game.isRu()) charMass = keyCodeCorrect(keyCode,charMass);

		// Falls back to the key's Unicode char; with nothing usable, the key is not consumed.
		if ((string==null||string.length()==0) && charMass==null) {
			if (keyChar<=0) {
				 return false;
			} else {
				charMass = new char[]{(char)keyChar};
			}
			
		}
		
		if (charMass==null) charMass = string.toCharArray();
		
		String string_c = new String(charMass);
		string_c = string_c.toUpperCase();
		charMass = string_c.toCharArray();

		// Only single chars extend the stream, so a multi-char candidate never enters it.
		if (charMass.length==1){
			mCharStream += charMass[0];	
		}
		
		// An answer typed letter by letter and matching either the selected word or its crossing
		// word fills that word at once.
		if (testStream(_selectedWord)) return true;
		if (_selectedWordOpposite!=null)
			if (testStream(_selectedWordOpposite)) return true;

		boolean selWordFinishedState = _selectedWord.checkFinished();
		// When match accepts the input, the whole word is written from its start, wherever the
		// cursor is. charMass is then emptied so the loop below writes nothing.
		if (_selectedWord.match(charMass)) {
			for (int charPos=0; charPos<_selectedWord.WordLength; charPos++) {
				if (_selectedWord.Horizontal) {
					CharMatrix[_selectedWord.X + charPos][_selectedWord.Y] = charMass[charPos]; 
				} else {
					CharMatrix[_selectedWord.X][_selectedWord.Y + charPos] = charMass[charPos];
				}
			}
			_selectedWord.pointCursor(100);
			charMass = new char[]{};
		} 
		
		
		
		if (_selectedWord.Horizontal&&offsetX<_selectedWord.WordLength){
			// cnt is the number of cells from the cursor to the word end: start X=2, length 5,
			// cursor 4 gives 3. Each char goes into a cell where isCheckFixed does not hold, and
			// the cell is then marked with setCheckFixed. The cursor then moves to the first empty
			// cell ahead; if there is none and the next cell is marked, it moves to the first
			// empty or unmarked one. On a marked cell, typing the same letter only advances.
			int cnt = _selectedWord.WordLength-(CursorX-_selectedWord.X);
			
			for (int i = 0; i<cnt && i<charMass.length;i++){

				if (!isCheckFixed(CursorX,CursorY)){
					CharMatrix[CursorX][CursorY] = charMass[i];
					setCheckFixed(CursorX,CursorY);
					// next available 
					boolean zeroCheck = false;
					for (int ii=CursorX;ii<_selectedWord.X+_selectedWord.WordLength;ii++)
						if (CharMatrix[ii][CursorY]==0){
							CursorX = ii;
							zeroCheck = true;
							break;
						}
					
					if (!zeroCheck&&isCheckFixed(CursorX+1, CursorY))
						for (int ii=CursorX+1;ii<_selectedWord.X+_selectedWord.WordLength;ii++)
							if (CharMatrix[ii][CursorY]==0||!isCheckFixed(ii, CursorY)){
								CursorX = ii;
								break;
							}
					
					CursorX = (CursorX < 0) ? 0 : CursorX;
					CursorX = (CursorX >= Colls) ? Colls - 1 : CursorX; 
				} else {
					if (CharMatrix[CursorX][CursorY]==charMass[i]){
						CursorX += (CursorX == _selectedWord.WordLength+_selectedWord.X ? 0 : 1);
					}
				}
			}
			
		} else 
			if (!_selectedWord.Horizontal&&offsetY<_selectedWord.WordLength){
				// Same walk as the horizontal branch, along rows instead of columns.
				int cnt = _selectedWord.WordLength-(CursorY-_selectedWord.Y);
				
				for (int i = 0; i<cnt && i<charMass.length;i++){
					if (!isCheckFixed(CursorX,CursorY)){
						CharMatrix[CursorX][CursorY] = charMass[i];
						setCheckFixed(CursorX,CursorY);
						
						boolean zeroCheck = false;
						for (int ii=CursorY;ii<_selectedWord.Y+_selectedWord.WordLength;ii++)
							if (CharMatrix[CursorX][ii]==0){
								zeroCheck = true;
								CursorY = ii;
								break;
							}
						if (!zeroCheck&&isCheckFixed(CursorX, CursorY+1))
							for (int ii=CursorY+1;ii<_selectedWord.Y+_selectedWord.WordLength;ii++)
								if (CharMatrix[CursorX][ii]==0||!isCheckFixed(CursorX, ii)){
									CursorY = ii;
									break;
								}
						CursorY = (CursorY < 0) ? 0 : CursorY;
						CursorY = (CursorY >= Rows) ? Rows - 1 : CursorY; 
					} else {
						if (CharMatrix[CursorX][CursorY]==charMass[i]) {
							CursorY += (CursorY==_selectedWord.WordLength+_selectedWord.Y ? 0 : 1);
						}
					}
				}
			}
		
		// Keeps the cursor inside the selected word on both axes.
		CursorX = (CursorX < _selectedWord.X) ? _selectedWord.X : CursorX >= (_selectedWord.X+_selectedWord.WordLength) ? (_selectedWord.X+_selectedWord.WordLength-1) : CursorX;
		CursorY = (CursorY < _selectedWord.Y) ? _selectedWord.Y : CursorY >= (_selectedWord.Y+_selectedWord.WordLength) ? (_selectedWord.Y+_selectedWord.WordLength-1) : CursorY;
		
		
		// Feedback and the jump to the next empty word happen only when this key turns the word
		// from unfinished to finished.
		if (!selWordFinishedState && _selectedWord.checkFinished()){
			// vibro
			if (com.obnevo.puzzlemagazine.Settings.SCAN_VIBRO_ON_CORRECT) Game.mVibrator.vibrate(100);
			// play sound
			if (com.obnevo.puzzlemagazine.Settings.PLAY_SOUND_ON_CORRECT) MagazineUI.playPool(MagazineUI.sound_correct);
			recalcFinishedWords();
			goToNextEmptyWord();
		}
		
		ensureCursorVisible();
		
		changed();
		return true;
	}

	private boolean testStream(ScanItem item) {
		// Compares the last word-length chars of the stream, ignoring case. With stream "XCAT" and
		// word "cat", the tail "CAT" matches and is written through setChars.
		if (mCharStream.length()<item.Data.word.length()) return false;
		
		String subS = mCharStream.substring(mCharStream.length()-item.Data.word.length(), mCharStream.length());
		if (subS.equalsIgnoreCase(item.Data.word)){
			item.setChars(subS.toCharArray());
			item.checkFinished();
			// vibro
			if (com.obnevo.puzzlemagazine.Settings.SCAN_VIBRO_ON_CORRECT) Game.mVibrator.vibrate(100);
			// play sound
			if (com.obnevo.puzzlemagazine.Settings.PLAY_SOUND_ON_CORRECT) MagazineUI.playPool(MagazineUI.sound_correct);
			
			recalcFinishedWords();
			goToNextEmptyWord();
			_parent.redraw();
			return true;
		}
		return false;
		
	}


	@Override
	public boolean hasHelp() {
		// Help needs a selection and hints not disabled.
		return (_selectedWord != null)&&!mSett.no_hints;
	}

	@Override
	public String helpPreviewText() {
		if (_selectedWord==null) return null;
		String obfuscated="";
		// In no_arrows mode the preview is the answer with each space shown as "*"; otherwise it
		// is the trimmed clue, or null when there is none.
		if (mSett.no_arrows){
			
			char chars[] = _selectedWord.getWord().toCharArray();
			for (int cnt=0;cnt<chars.length;cnt++){
				obfuscated+=(' '==chars[cnt]?"*":(Character) chars[cnt]);
			}
			return obfuscated;
		} else return _selectedWord.Data.description!=null ? _selectedWord.Data.description.trim() : null;
		
	}

}
