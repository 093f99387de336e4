/*
 * Hexword puzzle shown as a page object: a hex grid of Task cells, which hold clues and an arrow,
 * and Value cells, which hold letters. The constructor reads the grid from DBUtil, computes its
 * natural size, restores progress with Load and marks words already solved as fixed. renderTex
 * paints the static picture (cells, borders, arrows, clues, and the answers once done), while
 * draw(GL10) overlays highlights and typed letters each frame until done. Touches pick a cell
 * through getCursor and doClick, keyPress writes letters along the selected word, and change()
 * checks words and completion. updatePageState must run before drawing or touches, since it sets
 * _scale, _dx and _dy.
 */
package com.obnevo.puzzlemagazine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Typeface;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.angle.AngleFont;
import com.angle.AngleSurfaceView;
import com.angle.AngleVector;
import com.obnevo.puzzlemagazine.googleplay.CloudSaver;
import com.obnevo.puzzlemagazine.model.HexwordElement;
import com.obnevo.puzzlemagazine.model.ImposeItem;
import com.obnevo.puzzlemagazine.model.PageObjectElement;
import com.obnevo.puzzlemagazine.model.TextAlign;
import com.obnevo.puzzlemagazine.model.TextElement;
import com.obnevo.puzzlemagazine.model.VerticalAlign;

import java.util.ArrayList;
import java.util.HashMap;

import javax.microedition.khronos.opengles.GL10;

public class Hexword extends PageObject{
	
	/**
	 * Scratch buffer that font.charTextureInt fills for each letter in draw; one array is reused
	 * for every glyph.
	 */
	protected int[] mTextureIV=new int[4];
	/**
	 * Same int array is handed to G.draw for every highlight quad (fixed, selected and cursor
	 * cells); only the GL colour changes between them.
	 */
	protected int[] _cursor = new int[]{465, 869, 111, -125};
	/**
	 * Scale captured on ACTION_DOWN; ACTION_UP counts as a tap only if the scale is unchanged, so
	 * a pinch zoom is not taken as a click.
	 */
	private float _mscale;
	/**
	 * Cursor column and row in _matrix; doClick clamps them and keyPress moves them along the
	 * selected word.
	 */
	private int _cursorX;
	private int _cursorY;
	/**
	 * Task cell of the current word, whose childs are its letter cells; keyPress ignores input
	 * while this is null.
	 */
	private HexwordItem _selectedWord;
	private final int _colls;
	private final int _rows;
	/**
	 * Indexed [column][row], so _colls is the first dimension and _rows the second.
	 */
	private final HexwordItem[][] _matrix;
	private final Context _context;
	private final HexwordElement _settings;
	/**
	 * Natural size at _tileSize, before scaling. Example: columns step sqrt(3)/2*64 ≈ 55.4, so 10
	 * columns give _w ≈ 554; rows step 64*3/4 = 48, plus 4*_offset = 16 on _h.
	 */
	private final float _w;
	private final float _h;
	private final int _tileSize = 64;
	/**
	 * Horizontal shift, scaled, that renderTex and updatePageState subtract from the grid origin.
	 */
	private final float _offset = 4;
	private AngleVector mClickPosition = new AngleVector();
	/**
	 * Screen scale set by updatePageState; draw, getCursor and ensureCursorVisible all size cells
	 * as _scale*_tileSize.
	 */
	private float _scale;
	private final AngleSurfaceView _view;
	private float _dx;
	private float _dy;
	private float _dw;
	private float _dh;
    private final float pi = (float) Math.PI;
    /**
     * True when the latest tap gave this object focus; doClick then keeps the current word if the
     * tapped cell lies in it.
     */
    private boolean _setFocus;
    
    public Hexword(AngleSurfaceView view, Context context, PageScreen screen, PageObjectElement element){
		super(screen, element, false);
		_settings = (HexwordElement)element;
		_view = view;
		_context = context;
		// _rows is read from _matrix[0], so the grid needs at least one column.
		_matrix=DBUtil.readHexword(_parent.Magazine.id, element.src);
		_colls = _matrix.length;
		_rows = _matrix[0].length;
		_w = _colls * ((float) (Math.sqrt(3) / 2) * _tileSize / 2 * 2);
		_h = _rows * (float) (_tileSize * 3 / 4) + _offset * 4;
		// Load restores letters before the loop below, so words completed in a saved game are
		// marked fixed; canVibrate is false so no feedback plays on open.
		Load();
		for(int j = 0;j<_rows;j++){
			for(int i = 0;i<_colls;i++){
				if(_matrix[i][j].type == HexwordItemType.Task){
					setCheckFixed(i, j, false);
				}
			}
		}
	}

	@Override
	public void renderTex(Paint paint, Canvas canvas, float sx, float sy,
			float w, float h, float e, float f, float offset) {
		// Picks the largest scale that fits the grid in both w and h; clues are drawn after the
		// cells so they sit on top, and answers are added only once solved.
		float scale = Math.min(h / _h, w / _w);
		sx = sx - _offset * scale;
		float size = scale * (float)_tileSize;
		renderCells(paint, canvas, sx, sy, size, scale);
		renderText(paint, canvas, sx, sy, scale);
		if(isDone()){
			renderLetters(paint, canvas, sx, sy, size, scale);
		}
	}

	/**
	 * Draws each Value cell's answer (taskChar) centred in its hex; renderTex calls this only
	 * after completion, the state in which draw stops painting typed letters.
	 */
	private void renderLetters(Paint paint, Canvas canvas, float sx, float sy,
			float size, float scale) {
		paint.setColor(_settings.text_color.getColor());
		paint.setLinearText(true);
		paint.setStyle(Style.FILL);
		paint.setAntiAlias(true);
		paint.setTextAlign(Paint.Align.LEFT);
		paint.setTextScaleX(1);
		paint.setTypeface(Game.mDefaultCrossFontTypeFace);
		paint.setTextSize(size * 0.6f);
		for(float j = 0;j<_rows;j+=1){
			for(float i = 0;i<_colls;i+=1){
				HexwordItem item = _matrix[(int) i][(int) j];
				if(item.type != HexwordItemType.Value)
					continue;
				if(item.taskChar != 0){
					HexF h = getHexPoint(i, j,size);
					// h.x + h.r is the hex centre (r is half the tile), the -h.w/2 and +h.w/2
					// cancel, and half the text width is subtracted to centre the glyph.
					float offset = h.x + h.r  - h.w / 2 + sx + h.w / 2 - paint.measureText(item.taskChar + "") / 2;
					float vert = h.y + sy + h.h / 2 + 13 * scale;
					canvas.drawText(item.taskChar + "", offset, vert, paint);
				}
			}
		}
		
	}

	/**
	 * Four passes: fills for every non-Empty cell (header colour for Task), Value outlines, Task
	 * outlines, then arrows, each later pass painted over the earlier ones.
	 */
	private void renderCells(Paint paint, Canvas canvas, float sx, float sy,
			float size,  float scale) {
		Paint cellPaint = new Paint();
		cellPaint.setStyle(Style.FILL);
		cellPaint.setColor(_settings.cell_color.getColor());
		
		Paint headerPaint = new Paint();
		headerPaint.setStyle(Style.FILL);
		headerPaint.setColor(_settings.header_color.getColor());
		
		for(float j = 0;j<_rows;j+=1){
			for(float i = 0;i<_colls;i+=1){
				HexwordItemType type = _matrix[(int) i][(int) j].type;
				if(type == HexwordItemType.Empty)
					continue;
				HexF h = getHexPoint(i, j, size);
				float y = h.y + sy;
				float x = h.x + sx;
				Path path = new Path();
				// Vertices sit at 0, 60, ... 300 degrees around (x+r, y+r) with sin for x and cos
				// for y, so the first vertex is straight below the centre. The fill loop adds six
				// points and relies on the fill to close the shape.
				path.moveTo(x + h.r + h.r * (float) Math.sin(0), y + h.r + h.r * (float) Math.cos(0));
				for(float k = 0;k<6;k+=1.0){
					float a = 2*pi*k/6;
					float x1 = x + h.r + h.r * (float) Math.sin(a);
					float y1 = y + h.r + h.r * (float) Math.cos(a);
					path.lineTo(x1, y1); 	
				}
				canvas.drawPath(path, type == HexwordItemType.Task?headerPaint:cellPaint);
			}
		}
		
		
		Paint border = new Paint();
		border.setAntiAlias(true);
		border.setColor(_settings.border_color.getColor());
		// Stroke width scales with zoom, is floored and kept at least 1 px. Example: border_width
		// 1.5 at scale 0.5 floors 0.75 to 0, so 1 is used.
		float th_tmp = (float) Math.floor(_settings.border_width * scale);
		border.setStrokeWidth(th_tmp < 1 ? 1 : th_tmp);
		border.setStyle(Paint.Style.STROKE);
		
		Paint header_border = new Paint();
		header_border.setAntiAlias(true);
		header_border.setColor(_settings.header_border_color.getColor());
		float header_th_tmp = (float) Math.floor(_settings.header_border_width * scale);
		header_border.setStrokeWidth(header_th_tmp < 1 ? 1 : header_th_tmp);
		header_border.setStyle(Paint.Style.STROKE);
		for(int j = 0;j<_rows;j++){
			for(int i = 0;i<_colls;i++){
				if(_matrix[i][j].type != HexwordItemType.Value)
					continue;
				HexF h = getHexPoint(i, j, size);
				float y = h.y + sy;
				float x = h.x + sx;
				float r = h.r;
				Path path = new Path();
				path.moveTo(x + r + r * (float) Math.sin(0), y + r + r * (float) Math.cos(0));
				for(float k = 0;k<7;k+=1.0){// <= closed path
					float a = 2*pi*k/6;
					float x1 = x+r + r * (float) Math.sin(a);
					float y1 = y+r + r * (float) Math.cos(a);
					path.lineTo(x1, y1); 	
				}
				canvas.drawPath(path, border);
			}
		}
		for(int j = 0;j<_rows;j++){
			for(int i = 0;i<_colls;i++){
				if(_matrix[i][j].type != HexwordItemType.Task)
					continue;
				HexF h = getHexPoint(i, j, size);
				float y = h.y + sy;
				float x = h.x + sx;
				Path path = new Path();
				float a = 0;
				float r = h.r;
				path.moveTo(x + r + r * (float) Math.sin(0), y + r + r * (float) Math.cos(a));
				for(float k = 0;k<7;k+=1.0){// <= closed path
					a = 2*pi*k/6;
					float x1 = x+r + r * (float) Math.sin(a);
					float y1 = y+r + r * (float) Math.cos(a);
					path.lineTo(x1, y1); 	
				}
				canvas.drawPath(path, header_border);
			}
		}
		
		Paint arrows = new Paint();
		arrows.setAntiAlias(true);
		arrows.setStyle(Style.FILL);
		arrows.setColor(_settings.arrow_color.getColor());
		
		for(int j = 0;j<_rows;j++){
			for(int i = 0;i<_colls;i++){
				HexwordItem item = _matrix[i][j];
				if(item.type != HexwordItemType.Task)
					continue;
				// Arrow is a triangle outside the Task hex. d is the centre-to-edge distance
				// r*sin60 plus the header border, the tip lies 10*scale further, and the base
				// corners sit 5*scale off the edge point at ra+100 and ra+260 degrees. All offsets
				// are subtracted, so arrow 0 gives ra 0 and a tip to the left of the hex; each
				// arrow step turns it by 60 degrees.
				float r = size/2;
				HexF h = getHexPoint(i, j, size);
				float y = h.y + sy + r ;
				float x = h.x + sx + r; 
				float d = r * (float) Math.sin(toRad(60)) + _settings.header_border_width * scale - 1;//some border hack
				float ra = 60 * item.arrow;
				float ra1 = 100 + ra;
				float ra2 = 260 + ra;
				
				float ax1 = (float) Math.cos(toRad(ra)) * d;
				float ay1 = (float) Math.sin(toRad(ra)) * d;
				
				float arrowLenght = 10 * scale;
				
				d+=arrowLenght;
				
				float ax2 = (float) Math.cos(toRad(ra)) * d;
				float ay2 = (float) Math.sin(toRad(ra)) * d;
				
				float pt1 = 5 * scale;
				float ax3 = (float) Math.cos(toRad(ra1)) * pt1;
				float ay3 = (float) Math.sin(toRad(ra1)) * pt1;
				
				float ax4 = (float) Math.cos(toRad(ra2)) * pt1;
				float ay4 = (float) Math.sin(toRad(ra2)) * pt1;
				
				Path path = new Path();
				path.moveTo(x - ax2, y - ay2);
				path.lineTo(x - ax1 - ax3, y - ay1 - ay3);
				path.lineTo(x - ax1 - ax4, y - ay1 - ay4);
				path.lineTo(x - ax2, y - ay2);
				
				canvas.drawPath(path, arrows);
			}
		}
	}
	/**
	 * Returns HexF built from x, y (top-left of the cell box), hex width, size and half-size, read
	 * back as h.x, h.y, h.w, h.h and h.r. Columns step one hex width, even rows shift right by
	 * half a width, rows step 3/4 of size. Example size 64: width ≈ 55.4, row 1 at y 48, row 0
	 * shifted by ≈ 27.7.
	 */
	private HexF getHexPoint(float i, float j, float size){
		float subR = size/2;
		float width = (float) (Math.sqrt(3) / 2) * subR * 2;
		float hOffset = width/2 * ((j % 2 == 0)?1.0f:0.0f);
		
		return new HexF(i * 2 * width / 2 + hOffset, j * (size - subR / 2), width, size, subR);
	}
	/**
	 * Lays out each clue at the unscaled tile size, then scales the canvas around (sx, sy), so
	 * line breaks do not change with zoom; the text box is the hex width minus 4.
	 */
	private void renderText(Paint paint, Canvas canvas, float sx, float sy, float scale) {
		paint.setLinearText(true);
		paint.setStyle(Style.FILL);
		paint.setAntiAlias(true);
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		paint.setTextSize(_tileSize / 6f);
		float width = (float) (Math.sqrt(3) / 2 * _tileSize / 2 * 2) - 4;
		TextElement ts = new TextElement();
		ts.width = (int) width;
		ts.height = _tileSize;
		ts.align = TextAlign.center;
		ts.color = _settings.header_text_color;
		ts.line_height = 1;
		ts.vertical_align = VerticalAlign.middle;
		// save/restore keeps the scale from affecting later drawing on this canvas.
		canvas.save();
		canvas.scale(scale,scale, sx, sy);
		for(int j = 0;j<_rows;j++){
			for(int i = 0;i<_colls;i++){
				HexwordItem item = _matrix[i][j];
				if(item.type != HexwordItemType.Task)
					continue;
				ts.text = item.task;
				ArrayList<ImposeItem> imposed = TextHelper.impose(ts, TextHelper.parse(item.task), paint);
				HexF h = getHexPoint(i, j, _tileSize);
				TextHelper.render(ts, imposed, paint, canvas, h.x + sx + 6, h.y + sy -2);
			}
		}
		canvas.restore();
	}
	
	@Override
	public void draw(GL10 gl) {
		// Once done, renderTex paints the answers into the page texture, so this per-frame overlay
		// is skipped.
		if(isDone())
			return;

		G.bindTexture(Game.mGameTexture, gl, GL10.GL_LINEAR);
		float size =( _scale * (float)_tileSize);
		for(int j = 0;j<_rows;j++){
			for(int i = 0;i<_colls;i++){
				
				if(_matrix[i][j].isFixed){
					gl.glColor4f(_settings.fixed_color.fr, _settings.fixed_color.fg, _settings.fixed_color.fb, _settings.fixed_color.fa);
					HexF h = getHexPoint(i, j, size);
					// h.x + h.r - h.w/2 is the left edge of a hex-width box centred on the cell,
					// the same box every highlight uses.
					G.draw(gl, _cursor, _dx + (h.x + h.r  - h.w / 2), _dy + h.y, h.w, h.h );
					
				}
			}
		}
		if(_selectedWord != null && focused){
			for(HexwordItem item : _selectedWord.childs){
				gl.glColor4f(_settings.select_color.fr, _settings.select_color.fg, _settings.select_color.fb, _settings.select_color.fa);
				HexF h = getHexPoint(item.x, item.y, size);
				G.draw(gl, _cursor, _dx + (h.x + h.r  - h.w / 2), _dy + h.y, h.w, h.h );
			}
		}
		
		// cursor
		if(focused){
			// Cursor cell reuses the select colour at two thirds of each component, drawn over the
			// selected-word highlight.
			gl.glColor4f(_settings.select_color.fr / 1.5f, _settings.select_color.fg / 1.5f, _settings.select_color.fb / 1.5f, _settings.select_color.fa / 1.5f);
			HexF h = getHexPoint(_cursorX, _cursorY, size);
			G.draw(gl, _cursor, _dx + (h.x + h.r  - h.w / 2), _dy + h.y, h.w, h.h);
		}
		
        // Tiles under 64 px on screen use the small font texture.
        AngleFont font = (_scale*(float)_tileSize < 64) ? Game.crossFontSmall : Game.crossFont;
        
        G.bindTexture(font.mTexture, gl, GL10.GL_LINEAR);
        gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
        
        gl.glColor4f(_settings.text_color.fr, _settings.text_color.fg, _settings.text_color.fb, _settings.text_color.fa);
        for(int j = 0;j<_rows;j++){
			for(int i = 0;i<_colls;i++){
				char c = _matrix[i][j].c;
				if(c == 0)
					continue;
				// Glyph width is the font's char width scaled from font height to 64, then by
				// _scale*0.6, matching the glyph height size*0.6 so the aspect ratio holds.
				float wc = (float)(font.charWidth(c) * 64) / (float)font.mHeight * _scale * 0.6f;
				HexF h = getHexPoint(i, j, size);
				float fx = h.x + h.r  - h.w / 2 + _dx + h.w / 2 - wc / 2;
				font.charTextureInt(c, this.mTextureIV);
				G.draw(gl, mTextureIV, fx, h.y + _dy + h.h / 2 - 20 * _scale, wc, size * 0.6f);	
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
	public boolean onTouchEvent(MotionEvent event) {
		if(isDone())
			return false;
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				_mscale = _scale;
				mClickPosition.mX = event.getX();
				mClickPosition.mY = event.getY();
				break;
			case MotionEvent.ACTION_UP:
				if (_mscale == _scale && mClickPosition.distance(event.getX(),
						event.getY()) < 20) {					
					float ox = event.getX() - _dx;
					float oy = event.getY() - _dy;
				    // Bounds test in screen pixels against the scaled natural size, relative to
				    // the grid origin.
				    if((ox > 0) && (ox < _w * _scale) && (oy > 0) && (oy < _h * _scale)) {
				        if(!focused){
				        	_parent.focus(this);
				        	_setFocus = true;
				        }else{
				        	_setFocus = false;
				        }
					    doClick(ox, oy);
					
			            // Show KeyboardView for this object
		                if(Game.mKeyboard != null){
		                	if(_selectedWord != null)
		                		_parent.showKeyboardTooltip(_selectedWord.task);
		                	else
		                		_parent.showKeyboardTooltip(null);
		                }
			            _parent.showKeyboard(KeyboardView.KeyboardType.text, this);
				    } else {
		    	    	focused = false;    
		            }
				}
			break;
		}
		return false;
	}

	/**
	 * Clamping allows columns up to _colls-2 on even rows and _colls-1 on odd rows. Example _colls
	 * 8: even rows stop at 6, odd at 7.
	 */
	protected void doClick(float ox, float oy) {
		Point p = getCursor(ox, oy);
		if(p == null){
			return;
		}
		int x = _cursorX;
		int y = _cursorY;
		_cursorX = p.x;
		_cursorY = p.y;
		_cursorX = (_cursorX < 0)?0:_cursorX;
		_cursorY = (_cursorY < 0)?0:_cursorY;
		_cursorX = (_cursorX < ((_cursorY % 2 == 0) ? _colls - 1 : _colls))?_cursorX:((_cursorY % 2 == 0) ? _colls - 1 : _colls) - 1;
		_cursorY = (_cursorY < _rows)?_cursorY:_rows - 1;
		
		// A letter cell can belong to several Task cells. Tapping the same cell again while the
		// first word is selected switches to the second; tapping another cell already in the word
		// keeps it; otherwise the first word is taken. An empty list keeps the previous selection.
		ArrayList<HexwordItem> word = findWord(_cursorX, _cursorY);
		if(word.size() == 1){
			_selectedWord = word.get(0);
		}else if(word.size() > 1){
			if(_selectedWord == null){
				_selectedWord = word.get(0);
			} else {
				if(_setFocus && coursorIn(_cursorX, _cursorY, _selectedWord)){
				}else if(!(x == _cursorX && y == _cursorY) && coursorIn(_cursorX, _cursorY, _selectedWord)){
				}else if(x == _cursorX && y == _cursorY && _selectedWord == word.get(0)){
					_selectedWord = word.get(1);
				}else{
					_selectedWord = word.get(0);
				}
			}
		}
		// Tapping the selected word's own Task cell jumps to its first letter, stepping past fixed
		// letters for up to six cells; if all are fixed, the cursor stays where the stepping
		// ended.
		if(_selectedWord != null && _selectedWord.x == _cursorX && _selectedWord.y == _cursorY && _selectedWord.first != null){
			HexwordItem first = _selectedWord.first;
			if(first.isFixed){
				boolean f = false;
				for(int n = 0;n<6;n++){
					first = getNext(first);
					if(!first.isFixed){
						_cursorX = first.x;
						_cursorY = first.y;
						f = true;
						break;
					}
				}
				if(!f){
					_cursorX = first.x;
					_cursorY = first.y;
				}
				return;
			}else{
				_cursorX = first.x;
				_cursorY = first.y;
			}
		}
	}

	/**
	 * True when the position is the word's Task cell or any of its child cells.
	 */
	public boolean coursorIn(int cursorX, int cursorY, HexwordItem word) {
		if(word.x == cursorX && word.y == cursorY){
			return true;
		}else if(word.childs != null){
			for(HexwordItem c : word.childs){
				if(c.x == cursorX && c.y == cursorY)
					return true;
			}
		}
		return false;
	}

	@Override
	public boolean keyPress(KeyEvent event, ArrayList<String> keys, int extended, int special){
		// A null event is handled as a key release with no characters, which is how on-screen
		// keyboard presses arrive.
		String chars = null;
		int action = MotionEvent.ACTION_UP;
		boolean noChars = false;
		char[] unichars=null;
		int code = 0;
		int unicode = 0;
		if(event != null){
			action = event.getAction();
			chars = event.getCharacters();
			code = event.getKeyCode();
			unicode = event.getUnicodeChar();
		}
		// Special codes 0, 3 and 4 are consumed without effect, 1 and 2 become backspace and space
		// key codes, and any other value is used as the typed character.
		if(special != -1){
			switch(special){
			case 0:
				return true;
			case 1:
				// backspace
				code = 67;
				break;
			case 2:
				// space
				code = 62;
				unicode = (int) ' ';
				break;
			case 3:
				return true;
			case 4:
				return true;
			default:
				chars = new String(new char[]{(char) special});
				break;
			}
		}
		
		// Key-down is ignored, so each key acts once, on release.
		if(action == MotionEvent.ACTION_DOWN)
			return false;
		noChars = chars == null;
	    if(_selectedWord == null){
	    	return false;
	    }
	    // Backspace on a fixed letter only moves the cursor back to the nearest unfixed letter and
	    // returns false; on an unfixed letter it clears it, moves back, and rechecks through
	    // change().
	    if(code == 67){
	    	if(_matrix[_cursorX][_cursorY].isFixed){
	    		int x = _cursorX;
	    		int y = _cursorY;
	    		HexwordItem item = _matrix[_cursorX][_cursorY];
	    		for(int n = 0;n<6;n++){
	    			item = getPrev(item);
					if(!item.isFixed){
						_cursorX = item.x;
						_cursorY = item.y;
						break;
					}
	    		}
	    		return false;
	    	}else{
	    		HexwordItem item = _matrix[_cursorX][_cursorY];
	    		item.c = 0;
	    		HexwordItem prev = item;
				for(int n = 0;n<6;n++){
					prev = getPrev(prev);
					if(!prev.isFixed){
						_cursorX = prev.x;
						_cursorY = prev.y;
						break;
					}
				}
	    		change();
	    	}
			return true;
		}
	    if(code == 62){
			// space clears the cell
			unichars = new char[1];
		}
		if(noChars&&Game.isRu()){
			unichars = keyCodeCorrect(code, unichars);
		}
		
		if((chars == null || chars.length() == 0) && unichars == null){
			if(unicode <= 0)
				return false;
			unichars = new char[]{(char) unicode};
		}
		if(unichars==null){
			unichars = (chars.toCharArray());
		}
		// Input is uppercased and applied one character at a time. On a fixed cell a matching
		// character moves the cursor on and a mismatch is dropped; otherwise the character is
		// written and the cursor jumps to the next empty cell within six steps, staying put if
		// none is found. Space writes char 0, which clears the cell.
		char[] newChars = (new String(unichars)).toUpperCase().toCharArray();
		int x = _cursorX;
		int y = _cursorY;
		for(int i = 0;i<newChars.length;i++){
			HexwordItem item = _matrix[_cursorX][_cursorY];
			if(item.isFixed){
				if(normalizeChar(item.c) == normalizeChar(newChars[i])){
					HexwordItem next = getNext(item);
					_cursorX = next.x;
					_cursorY = next.y;
				}
			}else{
				item.c = newChars[i];
				HexwordItem next = item;
	    		for(int n = 0;n<6;n++){
	    			next = getNext(next);
					if(next.c == 0){
						_cursorX = next.x;
						_cursorY = next.y;
						break;
					}
	    		}
			}
		}
		change();
		return true;
	}

	/**
	 * Rechecks the selected word, then the puzzle counts as solved when every Value cell matches
	 * its answer or is marked isOpen. Solving sets done, hides the keyboard, reloads the texture
	 * so renderTex shows the answers, and posts the score; the cursor is then scrolled into view.
	 */
	private void change() {
		setCheckFixed(_selectedWord.x, _selectedWord.y, true);
		boolean b = true;
		for(float j = 0;j<_rows;j+=1){
			for(float i = 0;i<_colls;i+=1){
				HexwordItem item = _matrix[(int) i][(int) j];
				if(item.type != HexwordItemType.Value)
					continue;
				if(normalizeChar(item.c)!=normalizeChar(item.taskChar)){
					if(!item.isOpen)
						b = false;
				}
			}
		}
		if(b){
			setDone(true);
			_settings.setTransparent();
			_parent.hideKeyboard();
			_parent.reloadTexture();
			DBUtil.postScoreResult(_parent.Magazine, this);
		}
		ensureCursorVisible();
		changed();
	}

	/**
	 * Marks every child of the Task cell fixed only when all of them match their answers; any
	 * mismatch returns with nothing changed. Vibration and sound play only when canVibrate is true
	 * and the settings allow it.
	 */
	protected void setCheckFixed(int cx, int cy, boolean canVibrate) {
    	HexwordItem item = _matrix[cx][cy];
    	for(HexwordItem word : item.childs){
        	if(normalizeChar(word.c) != normalizeChar(word.taskChar)){
				return;
			}
        }
        for(HexwordItem word : item.childs){
        	word.isFixed = true;
        }
        if(canVibrate && com.obnevo.puzzlemagazine.Settings.SCAN_VIBRO_ON_CORRECT){
        	Game.mVibrator.vibrate(100);
        	if(com.obnevo.puzzlemagazine.Settings.PLAY_SOUND_ON_CORRECT)
        		MagazineUI.playPool(MagazineUI.sound_correct);
        }
	}

	/**
	 * Lowercases, then folds two specific code points onto two others so those letter pairs
	 * compare as equal.
	 */
	private char normalizeChar(char c) {
		char u = Character.toLowerCase(c);
		if(u == (char) 1081){
			u = (char) 1080;
		}else if(u == (char) 1105){
			u = (char) 1077;
		}
		return u;
	}

	

	/**
	 * Computes how far the grid must pan so the cursor cell fits within the screen width and the
	 * height left above the visible keyboard. dx - (_dx - _parent.Dx) turns the new grid origin
	 * into a parent offset. Example: cursor left edge at -30 gives dx = _dx + 30, moving the page
	 * 30 px right.
	 */
	public void ensureCursorVisible() {
		float size = _scale * (float) _tileSize;
		HexF h = getHexPoint(_cursorX, _cursorY, size);
		float x = h.x + h.r  - h.w / 2 + _dx;
		float y = h.y + _dy;
		float dx = _dx;
		float dy = _dy;
		float h_parent = _parent.ScreenHeight - ((Game.mKeyboard != null && Game.mKeyboard.isVisible())?Game.mKeyboard.getVisibleHeight():0);
		if(x < 0){
			dx = _dx - x;
		}
		else if(x + h.w > _parent.ScreenWidth){
			dx = _dx - (x + h.w - _parent.ScreenWidth);
		}
		if(y < 0){
			dy = _dy - y;
		}
		else if(y + h.h > h_parent){
			dy = _dy - (y + h.h - h_parent);
		}
		float ex = dx - (_dx - _parent.Dx);
		float ey = dy - (_dy - _parent.Dy);
		_parent.moveTo(ex, ey);
	}
	
	/**
	 * A Task cell maps to itself; a Value cell maps to every Task whose childs contain it, in
	 * row-major order.
	 */
	private ArrayList<HexwordItem> findWord(int x, int y){
		HexwordItem item = _matrix[x][y];
		ArrayList<HexwordItem> r=new ArrayList<HexwordItem>();
		if(item.type == HexwordItemType.Task){
			r.add(item);
			return r;
		}
		for(int j = 0;j<_rows;j++){
			for(int i = 0;i<_colls;i++){
				HexwordItem tasItem = _matrix[i][j];
				if(tasItem.type == HexwordItemType.Task && tasItem.childs.contains(item)){
					r.add(tasItem);
				}
			}
		}
		return r;
	}

	@Override
    public void updatePageState(float dx, float dy, float zoom){
        // Fits the natural size into the Settings box times zoom; the origin is shifted by the
        // scaled _offset, as in renderTex.
        this._scale = Math.min(Settings.height*zoom/_h,Settings.width*zoom/_w);
        this._dx = dx+Settings.x*zoom - _scale * _offset;
        this._dy = dy+Settings.y*zoom;
        this._dw = _w*zoom;
        this._dh = _h*zoom;
    }

	/**
	 * Each cell first gets a box test, then a point-in-hexagon test: the six triangles from the
	 * point to each edge, with areas from Heron's formula, add up to the hexagon area
	 * 3*sqrt(3)/2*r^2 only when the point is inside. The two areas are compared after rounding to
	 * integers. Returns the first cell that passes, or null.
	 */
	private Point getCursor(float ox, float oy) {
		float size = _scale * (float) _tileSize;
		for(int j = 0;j<_rows;j++){
			for(int i = 0;i<_colls;i++){
				HexF h = getHexPoint(i, j, size);
				float sx = h.x + h.r  - h.w / 2;
				// h.h equals 2*h.r, so this is just h.y, the top of the cell box.
				float sy = h.y + h.r  - h.h / 2;
				if(ox > sx && oy > sy && ox <= sx + h.w && oy <= sy + h.h){
					// compare the hexagon area with the sum of triangles formed by the point and each edge
					float s = 3 * (float) Math.sqrt(3) * (float) Math.pow(h.r , 2) / 2;
					float xes[]=new float[6];
					float yes[]=new float[6];
					float dx = h.x;
					float dy = h.y;
					float s1 = 0;
					for(float t = 0;t<6;t++){
						float a = 2*pi*t/6;
						xes[(int) t] = h.r  + dx + h.r  * (float) Math.sin(a);
						yes[(int) t] = h.r  + dy + h.r  * (float) Math.cos(a);
					}
					for(int k = 0;k<=5;k++){
						int k1 = k + 1;
						if(k1==6)
							k1=0;
						float ta = (float) Math.sqrt((float) Math.pow(xes[k] - ox, 2) + (float) Math.pow(yes[k] - oy, 2));
						float tb = (float) Math.sqrt((float) Math.pow(xes[k] - xes[k1], 2) + (float) Math.pow(yes[k] - yes[k1], 2));
						float tc = (float) Math.sqrt((float) Math.pow(xes[k1] - ox, 2) + (float) Math.pow(yes[k1] - oy, 2));
						float p = (ta + tb + tc) / 2;
						float cs = p * (p - ta) * (p - tb) * (p - tc);
						s1 += (float) Math.sqrt(cs);
					}
					if (Math.round(s1) != Math.round(s)) {
						continue;
					}
					return new Point(i, j);
				}
			}
		}
		return null;
	}
	
	

	/**
	 * Steps forward in the selected word and wraps to its first child; an item not in the word
	 * gives index -1 and so returns the first child.
	 */
	private HexwordItem getNext(HexwordItem item){
		int i=_selectedWord.childs.indexOf(item);
		i++;
		if(i==_selectedWord.childs.size())
			i=0;
		return _selectedWord.childs.get(i);
	}
	/**
	 * Steps back and wraps from the first child to index 5.
	 */
	private HexwordItem getPrev(HexwordItem item){
		int i=_selectedWord.childs.indexOf(item);
		i--;
		if(i==-1)
			i=5;
		return _selectedWord.childs.get(i);
	}
	
	@Override
	public void keyboardSizeChanged(int height){
		// Keyboard height changes the visible area, so the cursor is scrolled back into view.
		ensureCursorVisible();
	}
	@Override
	public void Load() {
		// Saved progress holds "isDone" ("1" when solved) and "save", a string of character pairs:
		// the position (column in the high byte, row in the low byte) then the letter. Example:
		// column 2, row 5 is stored as char 517.
		HashMap<String, String> data=CloudSaver.load(_parent.Magazine, this);
		if(data==null||data.size()==0)
			return;
		boolean isDone=data.get("isDone").equals("1");
		setDone(isDone, false);
		String save=data.get("save");
		if(save==null && !isDone())
			return;
		if(isDone())
			_settings.setTransparent();
		else{
			for(int i=0;i<save.length();i+=2){
				short tm=(short) save.charAt(i);
				// Undoes the swap in GetSaveData, where position value 13 is written as 1013.
				if(tm==1013)
					tm=13;
				int x=tm >> 8;
				int y=tm & 0xFF;
				char c=save.charAt(i+1);
				_matrix[x][y].c=c;
			}
		}
	}

	@Override
	public ArrayList<String[]> GetSaveData() {
		ArrayList<String[]> mSaveData=new ArrayList<String[]>();
		if(!isDone()){
			StringBuilder sb = new StringBuilder();
			for(int j = 0;j<this._rows;j++){
				for(int i = 0;i<this._colls;i++){
					HexwordItem item = _matrix[i][j];
					if(item.type==HexwordItemType.Value && item.c != 0){
						int xi=i << 8;
						xi=xi | j;
						char xj = (char) (xi);
						if(xj == 13){
							xj = (char) 1013;
						}
						sb.append(xj).append(item.c);
					}
				}
			}
			mSaveData.add(new String[]{"save",sb.toString()});
		}else{
			mSaveData.add(new String[]{"save",null});
		}
		mSaveData.add(new String[]{"isDone",this.isDone()?"1":"0"});
		return mSaveData;
	}

	private float toRad(float f) {
		return f * pi / 180;
	}
}
