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

import com.angle.AngleSurfaceView;
import com.obnevo.puzzlemagazine.googleplay.CloudSaver;
import com.obnevo.puzzlemagazine.model.PageObjectCrosswordElement;
import com.obnevo.puzzlemagazine.model.PageObjectElement;

import java.util.ArrayList;
import java.util.HashMap;

public class CrosswordBase extends PageObject {

	/**
	 * Words of the puzzle; the indices stored in FindWordMatrixHor and FindWordMatrixVer are
	 * positions in this list, so its order must not change once those matrices are filled.
	 */
	protected ArrayList<ScanItem> _scanWords = new ArrayList<ScanItem>();
	/**
	 * Index into _scanWords of the horizontal word covering cell [column][row], or -1 when none;
	 * the constructor sets every cell to -1.
	 */
	public int[][] FindWordMatrixHor;
	public int[][] FindWordMatrixVer;
	/**
	 * Per-cell bitmask of the D_* edges to draw as thick dividers; 15 means all four sides.
	 */
	public int[][] DivisionMatrix;
	public int[][] TileMatrix;
	public char[][] CharMatrix;
	public int[][] TileMatrixFixed;
	public ArrayList[][] ArrowsMatrix;

	public ScanWordGrid Grid = null;

	protected int [] _cursor = new int[]{688,23,16,-16};
	protected int brd_l, brd_t;

	protected float _dx, _dy, _dw, _dh;
	protected float _scale;
	protected boolean _isTransparent;

	public int CursorY = 0;
	public int CursorX = 0;
	public int Colls;
	public int Rows;
	
	/**
	 * Bit flags combined in DivisionMatrix: D_LEFT | D_TOP | D_RIGHT | D_BOTTOM = 15.
	 */
	public static final int D_LEFT = 1;
	public static final int D_TOP = 2;
	public static final int D_RIGHT = 4;
	public static final int D_BOTTOM = 8;
	
	 protected final boolean _isTall;
	 
	 // texture
	 protected int [] mTextureIV = new int[4];
	public int ImageNum=1;
	 
	protected final AngleSurfaceView _view;
	protected final Context _context;

    /**
     * Shared result of findWords: slot 0 holds the horizontal word and slot 1 the vertical word;
     * each call overwrites both, so read it before calling again.
     */
    public ScanItem [] mFindRet = new ScanItem[2];
	
	/**
	 * The same object as the data passed to the constructor, cast to the crossword element type.
	 */
	PageObjectCrosswordElement mSett;
	
	public CrosswordBase(AngleSurfaceView view, Context context, PageScreen page, PageObjectElement data, boolean isTransparent) {
		super(page, data, isTransparent);
		
		mSett = (PageObjectCrosswordElement)data;
        // Must run before anything below, because Colls, Rows and the matrix sizes all come from
        // Grid.
        loadGrid();
		
		// OR-ed in, so this setting can only turn dividers on, never off.
		Grid.drawDividers |= mSett.estonian_dividers;

		_view = view;
		_context = context;
		Colls = Grid.mCols;
		Rows = Grid.mRows;
		// Unscaled size is 64 units per cell, e.g. 10 columns by 12 rows gives 640 by 768, so
		// _isTall is true.
		this._w = Colls * _tileSize;
		this._h = Rows * _tileSize;
		_width = _w;
		_height = _h;		
		
		_isTall = _h > _w;
		 
		FindWordMatrixHor = new int[Colls][Rows];
		FindWordMatrixVer = new int[Colls][Rows];
		DivisionMatrix = new int[Colls][Rows];
		
		// Every cell starts with all four edges set, then the edges lying on the grid boundary are
		// cleared; in a 3x3 grid the corner (0,0) becomes 15 & ~1 & ~2 = 12 (right and bottom),
		// while the centre keeps 15.
		for (int i = 0; i < Colls; i++) {
			for (int j = 0; j < Rows; j++) {
				FindWordMatrixHor[i][j] = -1;
				FindWordMatrixVer[i][j] = -1;
				DivisionMatrix[i][j] = 15;
				if (i == 0){
					DivisionMatrix[i][j] = DivisionMatrix[i][j] & ~D_LEFT;
				}
				if (i == Colls - 1){
					DivisionMatrix[i][j] = DivisionMatrix[i][j] & ~D_RIGHT;
				}
				if (j == 0){
					DivisionMatrix[i][j] = DivisionMatrix[i][j] & ~D_TOP;
				}
				if (j == Rows - 1){
					DivisionMatrix[i][j] = DivisionMatrix[i][j] & ~D_BOTTOM;
				}
			}
		}
		
		TileMatrix = new int[Colls][Rows];
		CharMatrix = new char[Colls][Rows];
		TileMatrixFixed = new int[Colls][Rows];
		
		// CharMatrix has to be allocated before preset letters are copied; the divider pass then
		// trims edges inside words only when dividers are enabled.
		readInitData();
		if (Grid.drawDividers) {
			createDivMatrix();
		}
	}

	/**
	 * Every layout constant in renderText (17.28, 32, 49.28) assumes cells of this unscaled size.
	 */
	protected final float _tileSize = 64.0f;
	protected float _width = 0, _height = 0;

	/**
	 * Unscaled grid size, fixed in the constructor; updatePageState scales it to screen pixels.
	 */
	protected final float _w;
	protected final float _h;

	/**
	 * Fills words in list order with their solutions; z starts at size - 2 and is checked after
	 * each fill, so 10 words give 8 filled and 2 left open, while a list of 2 or fewer still gets
	 * its first word filled before the break.
	 */
	protected void autoSolve() {
		int z = _scanWords.size() - 2;// the last two words stay unsolved
		for (ScanItem word : _scanWords) {
			word.setWordData(word.Data.word, word.Data.description);
			z--;
			if (z<=0)
				break;
		}
	}	
	
	/**
	 * Copies preset letters into CharMatrix; only characters above '\n' are taken, so a zero or
	 * control character leaves the cell as it is. Each word's word_open is then refreshed from the
	 * grid; when mInitData is null, nothing at all changes.
	 */
	protected void readInitData() {
		if(Grid.mInitData!=null){
			for (int x=0; x<Grid.mInitData[0].length; x++){
				for (int y=0; y<Grid.mInitData.length; y++){
					if(Grid.mInitData[y][x]>'\n')
						CharMatrix[y][x] = Grid.mInitData[y][x];
				}				
			}
			for (ScanItem item : _scanWords) {
				item.Data.word_open = item.getWord();
			}
			
		}
	}
	
	/**
	 * For each word, clears the edges between consecutive cells so that thick lines stay only at
	 * word ends. For a horizontal word at x=2 of length 3, cells 2 and 3 lose RIGHT and LEFT, and
	 * cell 4 loses only LEFT. The i > 0 test is on the absolute position, so a word's first cell
	 * also loses its leading edge unless it sits at index 0.
	 */
	private void createDivMatrix(){
		for (ScanWordContainer item : Grid.mScanData) {//делим выбранным словам
				int len = item.word.length();
				if (item.horizontal) {
					for (int i = item.x; i < item.x + len; i++) {
						if (i < item.x + len - 1)
							DivisionMatrix[i][item.y] = DivisionMatrix[i][item.y] & ~D_RIGHT;
						if (i > 0)
							DivisionMatrix[i][item.y] = DivisionMatrix[i][item.y] & ~D_LEFT;
					}
					
				} else {
					for (int i = item.y; i < item.y + len; i++) {
						if (i < item.y + len - 1)
							DivisionMatrix[item.x][i] = DivisionMatrix[item.x][i] & ~D_BOTTOM;
						if (i > 0)
							DivisionMatrix[item.x][i] = DivisionMatrix[item.x][i] & ~D_TOP;
					}
					
				}
		}
		
	}
	
	/**
	 * A nonzero tile is a hole: its own mask is cleared, and so is the facing edge of each
	 * existing neighbour, so no divider borders a hole.
	 */
	protected void clearDivMatrixByHoles() {
		for (int y = 0; y < Rows; y++) {
			for (int x = 0; x < Colls; x++) {
				if (TileMatrix[x][y] != 0) { // hole
					DivisionMatrix[x][y] = 0;

					if (x < Colls-1) {
						DivisionMatrix[x + 1][y] = DivisionMatrix[x + 1][y] & ~D_LEFT;
					}
					if (y < Rows-1) {
						DivisionMatrix[x][y + 1] = DivisionMatrix[x][y + 1] & ~D_TOP;
					}
					if (x > 0) {
						DivisionMatrix[x - 1][y] = DivisionMatrix[x - 1][y] & ~D_RIGHT;
					}
					if (y > 0) {
						DivisionMatrix[x][y - 1] = DivisionMatrix[x][y - 1] & ~D_BOTTOM;
					}
				}
			}		
		}
	}	

	/**
	 * Numbers word-start cells in row-major order, one number per cell that starts a shown
	 * horizontal or vertical word; both directions starting in one cell share that number. Hidden
	 * directions consume no number. An empty description still consumes a number but gets no
	 * prefix.
	 */
	protected void setClueNumbers() {
		ScanWordContainer [][] arr = new ScanWordContainer[Colls][Rows];
		ScanWordContainer [][] arrV = new ScanWordContainer[Colls][Rows];
		
		for (ScanWordContainer item : Grid.mScanData) {
			if(item==null)
				continue;
			if(item.horizontal){
				if(!mSett.hide_horizontal_numbers)
					arr[item.x][item.y] = item;
			}else{
				if(!mSett.hide_vertical_numbers)
					arrV[item.x][item.y] = item;
			}
		}
		
		int i = 1;
		for (int y = 0; y < Rows; y++) {
			for (int x = 0; x < Colls; x++) {
				if(arr[x][y] != null && arr[x][y].description.length() >0){
					// The Java literal "\\b" is a backslash followed by b, not a backspace, so the
					// description reads like \b3.\b\s followed by the clue; each call prepends the
					// prefix again.
					arr[x][y].description = "\\b"+i+".\\b\\s" + arr[x][y].description;
				}
				if (arrV[x][y] != null && arrV[x][y].description.length() >0)
					arrV[x][y].description = "\\b"+i+".\\b\\s" + arrV[x][y].description;
				if (arr[x][y] != null || arrV[x][y] != null)
					i++;
			}		
		}
	}
	

    /**
     * Called from the constructor before any field of this class or of a subclass is initialised,
     * so an override must not rely on those fields.
     */
    protected void loadGrid() {
        Grid = FormatReader.readTSCN(_parent.Magazine.id, Settings.id, Settings.src);
    }

	/**
	 * First sets IsFixed on every word by comparing the normalised solution with the normalised
	 * typed text, ignoring case. Fix matrices are updated in a second pass, after all flags are
	 * known. On the first full solve (the !isDone guard makes it happen once), the object is
	 * marked done, loses focus, turns transparent, reloads its texture and posts the score. An
	 * empty word list counts as fully solved.
	 */
	protected void recalcFinishedWords(){
		
		boolean full_finished = true;// проверяем все ли слова уже сделаны
		for (ScanItem item : _scanWords) { 
			item.IsFixed = DBUtil.wordNormalize(item.Data.word).equalsIgnoreCase(DBUtil.wordNormalize(item.getWord()));
			if(!item.IsFixed){
				full_finished = false;
			}
		}
		for (ScanItem item : _scanWords) {// обновляем матрицу фиксов
			item.updateFixMatrix();
		}
		if(full_finished&&!isDone()){
			setDone(true);
			focused = false;
            mSett.setTransparent();
			_isTransparent = true;
			_parent.reloadTexture();
			changed();
			DBUtil.postScoreResult(_parent.Magazine, this);
		}
	}
	
	/**
	 * Same check, without the texture reload when a word completes.
	 */
	protected void setCheckFixed(int x, int y) {
        setCheckFixed(x, y, false);
    }

    /**
     * Unlike recalcFinishedWords, re-checks only the up to two words crossing (x, y) through
     * checkFinished, then trusts the stored IsFixed of every other word; the finishing path also
     * hides the keyboard.
     */
    protected void setCheckFixed(int x, int y, boolean reloadTexture){
        findWords(x, y);
        for(ScanItem item: mFindRet){
            if(item!=null)
                if (item.checkFinished() && reloadTexture) {
                    _parent.reloadTexture();
                }
        }
        boolean full_finished = true;// проверяем все ли слова уже сделаны
        for (ScanItem item : _scanWords) {
            if(!item.IsFixed){
                full_finished = false;
            }
        }
        if(full_finished&&!isDone()){
            setDone(true);
            focused = false;
            mSett.setTransparent();
            _isTransparent = true;
            _parent.hideKeyboard();
            changed();
            _parent.reloadTexture();
            DBUtil.postScoreResult(_parent.Magazine, this);
        }
    }

    /**
     * True when either word through the cell is fixed; a cell outside the grid yields false, since
     * both slots are null.
     */
    protected boolean isCheckFixed(int x, int y) {
        boolean res = false;
        findWords(x, y);
        for(ScanItem item: mFindRet){
            if(item!=null)
                res |= item.IsFixed;
        }
        return res;
    }
	
	/**
	 * Clears both slots first, so a cell outside the grid, or one with no word, returns nulls; the
	 * returned array is the shared mFindRet, not a copy.
	 */
	protected ScanItem [] findWords(int x, int y) {
        // ищим слова в координатах

        mFindRet[0] = null;
        mFindRet[1] = null;

        if (y > -1 && x > -1 && x < Colls && y < Rows) {
            ScanItem item1;
            ScanItem item2;
            item1 = FindWordMatrixHor[x][y] == -1 ? null : _scanWords.get(FindWordMatrixHor[x][y]);
            item2 = FindWordMatrixVer[x][y] == -1 ? null : _scanWords.get(FindWordMatrixVer[x][y]);

            mFindRet[0] = item1;
            mFindRet[1] = item2;

        } else {
            System.out.println();
        }
        return mFindRet;
	} 

    @Override
    public void updatePageState(float dx, float dy, float scale){
        _dx = dx + Settings.x * scale;
        _dy = dy + Settings.y * scale;
        _dw = _w * scale;
        _dh = _h * scale;
        _scale = Math.min(Settings.height * scale / _h, Settings.width * scale / _w);
    }

    /**
     * Computes the cursor cell's screen rectangle and moves by the smallest amount that shows the
     * whole cell, with the visible height reduced by the on-screen keyboard. The left and top
     * checks win when the cell is larger than the screen.
     */
    public void ensureCursorVisible(){
        float item_size = _scale * _tileSize;
        float item_left = CursorX * item_size + _dx;
        float item_top = CursorY * item_size + _dy;
        float dx = _dx;
        float dy = _dy;

        float screen_height = _parent.ScreenHeight;
        if(Game.mKeyboard!=null && Game.mKeyboard.isVisible())
            screen_height -= Game.mKeyboard.getVisibleHeight();

        if(item_left < 0)
            dx = _dx - item_left;
        else if(item_left + item_size > _parent.ScreenWidth)
            dx = _dx - (item_left + item_size - _parent.ScreenWidth);

        if(item_top < 0)
            dy = _dy - item_top;
        else if(item_top + item_size > screen_height)
            dy = _dy - (item_top + item_size - screen_height);

        // Turns the object-level shift into a page-level target: the result is _parent.Dx plus the
        // needed shift, e.g. item_left = -30 moves the page 30 right.
        dx -= _dx - _parent.Dx;
        dy -= _dy - _parent.Dy;

        _parent.moveTo(dx, dy);
    }

	/**
	 * Border type 0 outlines every cell whose tile is not 6 wherever the neighbour is 6 or the
	 * grid ends, so cells with tile 6 lie outside the outline. Type 1 draws one rectangle inset by
	 * brd_l on both the left and the top. The stroke is at least 1 pixel.
	 */
	protected void renderBorders(float size, float x, float y, float scale, Canvas canvas) {
		
		if(disposed)
    		return;

        Paint paint1 = new Paint();
        paint1.setStyle(Paint.Style.STROKE);
        paint1.setColor(Color.argb(mSett.border_color.a,
                mSett.border_color.r,
                mSett.border_color.g,
                mSett.border_color.b));
        float width = (float) Math.ceil(mSett.border_stroke_size * scale);
        paint1.setStrokeWidth(width < 1 ? 1 : width);

        if (mSett.border_type == 0) {// По маске
            float x1, x2, y1, y2;

            for (int i = 0; i < Rows; i++) {
                y1 = y + i * size;
                for (int j = 0; j < Colls; j++) {
                    x1 = x + j * size;
                    if (TileMatrix[j][i] != 6 ) {// не граница

                        if (j == 0|| TileMatrix[j - 1][i] == 6 ) { //левый
                            canvas.drawLine(x1, y1, x1, y1 + size, paint1);
                        }
                        if (j == Colls - 1|| TileMatrix[j + 1][i] == 6) { // правый
                            x2 = x1 + size;
                            // A zero-width rectangle in STROKE style renders as a single line.
                            canvas.drawRect(x2, y1, x2, y1 + size, paint1);
                        }
                        if (i == 0|| TileMatrix[j][i - 1] == 6 ) {// верхний
                            canvas.drawRect(x1, y1, x1 + size, y1, paint1);
                        }
                        if (i == Rows - 1|| TileMatrix[j][i + 1] == 6 ) { // нижний
                            y2 = y1 + size;
                            canvas.drawRect(x1, y2, x1 + size, y2, paint1);
                        }
                    }
                }
            }

        } else if (mSett.border_type == 1) {// рамка
            canvas.drawRect(x + brd_l * size, y + brd_l * size, x + Colls * size, y + Rows * size, paint1);
        }
    }

	/**
	 * Changes the caller's paint. The colour falls back to the cell border colour when no divider
	 * colour is set, and the stroke is at least 4 pixels; an edge shared by two cells may be drawn
	 * by both.
	 */
	protected void renderDividers(float size, float x, float y, float scale, Canvas canvas, Paint paint1){
		if(disposed)
    		return;
		if (mSett.divider_color!=null)
			paint1.setColor(mSett.divider_color.getColor());
		else
			paint1.setColor(mSett.cell_border_color.getColor());
		
		float w = (float) Math.ceil(mSett.border_stroke_size * scale);
		w = w < 1 ? 1 : w;
		float x1, y1;
		
		if (Grid.drawDividers){
			paint1.setStrokeWidth(w < 4 ? 4 : w);			
			paint1.setStyle(Paint.Style.STROKE);

			for (int i = 0; i < Rows; i++) {
				y1 = y + i * size;
				for (int j = 0; j < Colls; j++) {
					x1 = x + j * size;
					if ((DivisionMatrix[j][i] & D_LEFT) == D_LEFT){
						canvas.drawLine(x1, y1, x1, y1+size, paint1);
					}
					if ((DivisionMatrix[j][i] & D_RIGHT) == D_RIGHT){
						canvas.drawLine(x1+size, y1, x1+size, y1+size, paint1);
					}
					if ((DivisionMatrix[j][i] & D_TOP) == D_TOP){
						canvas.drawLine(x1, y1, x1+size, y1, paint1);
					}
					if ((DivisionMatrix[j][i] & D_BOTTOM) == D_BOTTOM){
						canvas.drawLine(x1, y1+size, x1+size, y1+size, paint1);
					}							
				}
			}			
		}		
	}

	/**
	 * Draws clue lines into header cells and then letter markers. Up to 5 lines use size 64/4.5 *
	 * text_scale (14 at scale 1), and more lines use 64/lines * text_scale; at most 6 lines are
	 * drawn.
	 */
	protected void renderText(Paint paint, Canvas canvas, float x, float y, float size, float scale) {
		if(disposed)
    		return;
		// ТЕКСТ:
		paint.setColor(mSett.header_text_color.getColor());

		paint.setLinearText(true);
		paint.setStyle(Paint.Style.FILL);
		paint.setAntiAlias(true);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextScaleX(0.75f);
		paint.setTypeface(Typeface.DEFAULT_BOLD);

		// number of headers already placed in each shared cell
		int [][] plugs = new int[Colls][Rows];

		canvas.save();
		// Text positions below are in unscaled 64-unit tile coordinates; scaling around (x, y)
		// maps x + HX*64 to x + HX*64*scale.
		canvas.scale(scale, scale, x, y);


		for (ScanItem item : _scanWords) {
			if(item == null)
				continue;
			if (item.Lines == null || item.HX == -1 || item.HY == -1) {
				continue;
			}
            if(item.Data.specType==1)
                paint.setColor(mSett.spec_text_color.getColor());
            else
                paint.setColor(mSett.header_text_color.getColor());

			String[] m = item.Lines;
			if(m.length>5)
				paint.setTextSize((int)(_tileSize/m.length * mSett.text_scale));
			else
				paint.setTextSize((int)(_tileSize/4.5f * mSett.text_scale));
						
			float x1 = x + item.HX * _tileSize;
			float y1 = y + item.HY * _tileSize;

			if(TileMatrix[item.HX][item.HY] == 10 || TileMatrix[item.HX][item.HY] == 30){
				item.setTextAlign(plugs[item.HX][item.HY] == 0 ? 1 : 2);
				plugs[item.HX][item.HY]++;
			}

            // Line pitch is the text size minus 2, with 3 more taken off for dense or split cells.
            // The text block is centred near 36, 17.28 or 49.28: with size 14, pitch 12 and 3
            // middle lines, y2 = 32 - 18 + 4 = 18 and baselines fall at 24, 36 and 48.
            float item_size = paint.getTextSize() - 2;
			if(m.length > 5 || item.textAlign != 0)
				item_size -= 3;
			float y2 = 32 - (item_size * m.length) / 2 + 4; //middle
			if(item.textAlign == 1)
				y2 = 17.28f - (item_size * m.length) / 2; //top
			else if(item.textAlign == 2)
				y2 = 49.28f - (item_size * m.length) / 2; //bottom

			// Scales the font so the widest line and the summed line heights fit a 64-unit cell,
			// times scan_autoscale. The paint is shared, so a text scale reset to 1 for a short
			// single line carries over to the following items. y2 was computed with the earlier
			// pitch.
			if(mSett.scan_autoscale != 0){
				int count_lines = 0;
				float total_height = 0;
				float max_width = 0;
				for(int i=0; i<m.length && i<6; i++){
					if(m[i] != null && !"".equals(m[i])){
						count_lines++;
					}
				}
				if(count_lines == 1 && m[0].length() <= 3)
					paint.setTextScaleX(1);
				for(int i=0; i<m.length && i<6; i++){
					if(m[i] != null && !"".equals(m[i])){
						total_height += paint.getTextSize();
						float w = paint.measureText(m[i]);
						max_width = w > max_width ? w : max_width;
					}
				}
				float sc = Math.min(_tileSize / max_width, _tileSize / total_height);
				paint.setTextSize(paint.getTextSize() * (sc * mSett.scan_autoscale));
				item_size = paint.getTextSize();
			}

			for (int i = 0; i < m.length && i < 6; i++) {
				if(m[i] == null || "".equals(m[i]))
					continue;
				float y3 = y1 + (i * item_size + y2 + item_size/2);
				// Centred across HW cells, so a clue spanning two cells sits between them.
				float x3 = x1 + _tileSize * item.HW / 2;
				canvas.drawText(m[i].trim(), x3, y3, paint);
			}
		}
		// Markers are drawn after restore in screen coordinates, centred on the header cell; the
		// page scale is passed as renderLinker's size and 0.8 as its scale.
		canvas.restore();

		for (ScanItem item : _scanWords) {
			if(item==null)
				continue;
			if(item.Char > 0 && item.HX >= 0){
				float y1 = item.HY * size;
				float x1 = item.HX * size + size/2;
				renderLinker(item, paint, canvas, x1 + x, y1 + size/2 + y, scale, 0.8f);
			}
		}
	}

	/**
	 * With scale 1 or CharPos 0, draws a white disc of radius 64*size*0.4 with a black outline,
	 * then a black letter at half tile height. CharPos 1 and 3 use fixed offsets, and any other
	 * CharPos draws nothing when scale is not 1.
	 */
	protected void renderLinker(ScanItem item, Paint paint, Canvas canvas, float x, float y, float size, float scale){
		if(disposed)
    		return;
		float scaledSize = size * scale;
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		paint.setAntiAlias(true);
		paint.setTextScaleX(1);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setColor(Color.WHITE);
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth(size * 2);

		if(scale == 1 || item.CharPos == 0){
			float r = _tileSize * size * 0.4f;
			canvas.drawCircle(x, y, r, paint);
			paint.setColor(Color.BLACK);
			paint.setStyle(Paint.Style.STROKE);
			canvas.drawCircle(x, y, r, paint);
		}else if(item.CharPos == 1){
			canvas.drawCircle(x + 30, y + 30, 30, paint);
		}else if(item.CharPos == 3){
			canvas.drawCircle(x + 30, y + 30, 30, paint);
		}
		
		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.FILL);
		paint.setTextSize(_tileSize * 0.5f * size);
		
		String text = Character.toString(item.Char);
		float len = paint.measureText(text);
		
		if(scale == 1 || item.CharPos == 0){
			// Dropping the baseline by width/1.8 places the glyph roughly at the circle's centre.
			canvas.drawText(text, x, y + len /1.8f, paint);
		}else if(item.CharPos == 1){
			canvas.drawText(text, x - 21 * scaledSize + len /2, y + scaledSize * (160 - 110), paint);
		}else if(item.CharPos == 3){
			canvas.drawText(text, x + 53 * scaledSize + len /2, y + scaledSize * (110 - 30), paint);
		}
	}

	/**
	 * Each Arrow selects a 256x256 region of the arrow bitmap at (arw.x, arw.y) and scales it into
	 * its cell. ArrowsMatrix must be allocated before this runs, and null entries mean no arrow.
	 */
	protected void renderArrows(Paint paint, Canvas canvas, float x, float y, float size, float scale) {
		if(mSett.no_arrows || disposed)
			return;

        Bitmap arrows = Game.getArrowBitmap(_parent.Magazine);
        if(arrows.isRecycled())
            return;

        float  x1, y1;
        for (int i = 0; i < Rows; i++) {

            y1 = y + i * size;

            for (int j = 0; j < Colls; j++) {

                if(ArrowsMatrix[j][i]==null) // ячейка не стрелочная
                    continue;

                x1 = x + j * size;
                Arrow arw;

                for(Object el: ArrowsMatrix[j][i]){

                    arw = (Arrow)el;

                    // Rechecked before each draw, so drawing stops as soon as the bitmap is
                    // recycled.
                    if(arrows.isRecycled())
                        return;

                    // Ids 12, 5 and 4 with an alignment are shifted: align 1 moves a full cell up
                    // by a quarter, while align 2 spans from 0.35 to 1.25 of a cell, i.e. 0.9 cell
                    // high.
                    if( (arw.align)!=0 && (arw.id==12 || arw.id==5 || arw.id==4) ){

                        if(arw.align==1){
                            canvas.drawBitmap(arrows, new Rect(arw.x, arw.y, arw.x + 256, arw.y + 256), new RectF(x1, y1 - 0.25f*size, x1 + size, y1 + size - 0.25f*size), paint);
                        }else if(arw.align==2){
                            canvas.drawBitmap(arrows, new Rect(arw.x, arw.y, arw.x + 256, arw.y + 256), new RectF(x1, y1 + 0.35f*size, x1 + size, y1 + size + 0.25f*size), paint);
                        }
                    }else{
                        canvas.drawBitmap(arrows, new Rect(arw.x, arw.y, arw.x + 256, arw.y + 256), new RectF(x1, y1, x1 + size, y1 + size), paint);
                    }
                }
            }				
		}

	}

    /**
     * Tiles 1, 3, 10 and 30 count as header cells, the same set isHeader tests at the cursor.
     */
    public boolean isHeaderCell(int x, int y){
		return TileMatrix[x][y] == 1||TileMatrix[x][y] == 3 || TileMatrix[x][y] == 10 || TileMatrix[x][y] == 30;
    }

    @Override
    public void keyboardSizeChanged(int new_height) {
        ensureCursorVisible();
    }

    @Override
	public boolean hasReset(){
		return true;
	}

	@Override
	public void Load() {
        try {
            HashMap<String, String> data = CloudSaver.load(_parent.Magazine, this);
            if(data == null || data.size()==0)
                return;
            String isDone = data.get("isDone");
            setDone("1".equals(isDone), false);
            if(isDone()){
                for(ScanWordContainer word : Grid.mScanData)
                    word.word_open = ""+word.word.toUpperCase();
                mSett.setTransparent();
                _isTransparent = true;
                if(data.get("s") != null)
                    changed();
            }else{
                String words = data.get("s");
                if(words!=null && words.length()>0){
                    String[] word_data = words.split(""+'\uFFFF');
                    for(int i=0; i< word_data.length; i++){
                        String word = word_data[i];
                        int id = (int) word.charAt(0);
                        if (id >= 1000)
                            id -= 1000;
                        boolean shortWord = word.length() == 1;
                        for (ScanWordContainer wordContainer : Grid.mScanData) {
                            if (id == wordContainer.id) {
                                if (shortWord)
                                    wordContainer.word_open = "" + wordContainer.word.toUpperCase();
                                else
                                    wordContainer.word_open = word.substring(1, word.length());
                                break;
                            }
                        }
                    }
                }
            }
        } catch(Exception ex) {
            Log.e(Game.TAG, ex.getMessage(), ex);
        }
	}

	@Override
	public ArrayList<String[]> GetSaveData() {
		ArrayList<String[]> data = new ArrayList<String[]>();
		if(!isDone()){
			String words = "";
	        for (ScanItem item : _scanWords) {
                if(item!=null && item.Data!=null){
                    item.Data.word_open = item.getWord();

                    if (item.Data.word_open.trim().length() != 0) {
                        if (DBUtil.wordNormalize(item.Data.word_open).equalsIgnoreCase(item.Data.word)) {
                            // freezed word
                            words += (char) (item.Data.id + 1000) + "" + '\uFFFF';
                        } else {
                            words += (char) (item.Data.id + 1000) + item.Data.word_open + "" + '\uFFFF';
                        }
                    }
                }
            }
			data.add(new String[]{"s", words});
		}else{
			data.add(new String[]{"s", null});
		}
		data.add(new String[]{"isDone", isDone() ? "1" : "0"});
		return data;
	}

	@Override
	public void resetPuzzle(){
		if(!isDone()){
			for(int i = 0; i<Colls; i++){
				for(int j = 0; j<Rows; j++){
					CharMatrix[i][j] = 0;
					TileMatrixFixed[i][j] = 0;
				}
			}
			readInitData();
			recalcFinishedWords();
			_parent.reloadTexture();
			changed();
		}
	}

	@Override
	public boolean applyHint(){
		if(_selectedWord != null){
			_selectedWord.setChars(_selectedWord.Data.word.toCharArray());
			recalcFinishedWords();
			_parent.reloadTexture();
			return true;
		}
		return false;
	}

	@Override
	public void release(){
		// Every render helper returns early once this is set.
		disposed = true;
	}
	
	/**
	 * Current word; goToNextEmptyWord reads it without a null check, so a null selection throws
	 * inside its try and is only logged.
	 */
	protected ScanItem _selectedWord;
	protected ScanItem _selectedWordOpposite;
	
	/**
	 * Walks the selected word's cells from the first, checking the crossing words at each cell
	 * (horizontal slot first) and taking the first that differs from its solution ignoring case,
	 * without the normalisation used elsewhere. The new word is selected and the cursor goes to
	 * its first blank cell, or to its first cell when none is blank. The old selection is not
	 * deselected here. Does nothing when jumping is turned off.
	 */
	protected void goToNextEmptyWord(){
		if (!com.obnevo.puzzlemagazine.Settings.JUMP_NEXT_WORD)
			return;
		try {
			int step = 0;
			ScanItem nextWord = null;
			while(step < _selectedWord.WordLength && nextWord == null){
				int x = _selectedWord.Horizontal ? _selectedWord.X + step : _selectedWord.X;
				int y = _selectedWord.Horizontal ? _selectedWord.Y : _selectedWord.Y + step;		
				findWords(x, y);
				if(mFindRet[0] != _selectedWord && mFindRet[0] != null && !mFindRet[0].getWord().equalsIgnoreCase(mFindRet[0].Data.word))
					nextWord = mFindRet[0];
				else if(mFindRet[1] != _selectedWord && mFindRet[1] != null && !mFindRet[1].getWord().equalsIgnoreCase(mFindRet[1].Data.word))
					nextWord = mFindRet[1];
				step++;
			}
			if(nextWord != null){
				_selectedWord = nextWord;
				_selectedWord.setSelected(true);
				
				step = 0;
				while(step < _selectedWord.WordLength && _selectedWord.getWord().charAt(step) != ' ')
					step++;
				if(step >= _selectedWord.WordLength)
					step = 0;
				
				CursorX = _selectedWord.Horizontal ? _selectedWord.X + step : _selectedWord.X;
				CursorY = _selectedWord.Horizontal ? _selectedWord.Y : _selectedWord.Y + step;
				// mFindRet still holds the words found at the last cell scanned in the loop, not
				// at the new cursor; "- " is stripped from the tooltip.
				if(mSett.no_arrows){
					if(isHeader()){
						String txt = "";
						if(mFindRet[0] != null)
							txt = mFindRet[0].getDescription();
						else if(mFindRet[1] != null)
							txt = mFindRet[1].getDescription();
						_parent.showKeyboardTooltip(txt.replace("- ",""));
					}else{
						_parent.showKeyboardTooltip(null);	
					}
				}else{
					if(_selectedWord != null){
						_parent.showKeyboardTooltip(_selectedWord.getDescription().replace("- ",""));
					}
				}
			}
		}catch(Exception e){
			Log.e(Game.TAG, e.getMessage(), e);
		}
	}
	
	/**
	 * Reads TileMatrix at the cursor without a bounds check, so CursorX and CursorY must lie
	 * inside the grid.
	 */
	protected boolean isHeader(){
		return TileMatrix[CursorX][CursorY] == 1 || TileMatrix[CursorX][CursorY] == 3 || TileMatrix[CursorX][CursorY] == 10 || TileMatrix[CursorX][CursorY] == 30;
	}
}
