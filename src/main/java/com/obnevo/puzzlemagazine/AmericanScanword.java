/*
 * Runs a scanword grid where clue texts sit in header cells inside the grid. It draws the grid
 * with the Android canvas for the page bitmap and with OpenGL during live play. The constructor
 * derives header and hole cells in TileMatrix from Grid.mScanData, builds one ScanItem per
 * container, restores saved letters through Load and places the cursor. Taps flow through
 * onTouchEvent and doClick into doSelect, correctCursor and SelectWord, and keyPress then writes
 * into CharMatrix and advances the cursor along selectHorizontal. All of these share the
 * TileMatrix codes: 1 and 3 are header cells (3 marks the selected word's header), 0 and 2 are
 * cells the cursor may enter (2 lies on the highlighted line), and 6 is a hole.
 */
package com.obnevo.puzzlemagazine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.angle.AngleFont;
import com.angle.AngleSurfaceView;
import com.angle.AngleVector;
import com.crosswordshop.R;
import com.obnevo.puzzlemagazine.googleplay.CloudSaver;
import com.obnevo.puzzlemagazine.model.ImposeItem;
import com.obnevo.puzzlemagazine.model.PageObjectElement;
import com.obnevo.puzzlemagazine.model.TextAlign;
import com.obnevo.puzzlemagazine.model.TextElement;
import com.obnevo.puzzlemagazine.model.TextItem;
import com.obnevo.puzzlemagazine.model.VerticalAlign;

import java.util.ArrayList;
import java.util.HashMap;

import javax.microedition.khronos.opengles.GL10;

/*
 * This class represents American scanword and its subtypes
 * */
public class AmericanScanword extends CrosswordBase {
    /**
     * Screen position of the last ACTION_DOWN, compared on ACTION_UP to tell a tap from a drag.
     */
    private AngleVector mClickPosition = new AngleVector();
    /**
     * Cursor cell before the latest tap, used by doClick to decide whether to toggle direction or
     * to undo a move onto a header.
     */
    int _prevCursorY = 0;
    int _prevCursorX = 0;
    /**
     * Current typing and highlight direction: true walks along the row, false along the column.
     */
    boolean selectHorizontal = true;
    /**
     * Chosen in the constructor from Grid.mName; only the american value adds hole cells.
     */
    SubType mSubType = SubType.american;

    /**
     * One past the largest HX among horizontal items, set at the end of the constructor;
     * correctCursor never lets CursorX go below it.
     */
    int minHeadX;
    /**
     * One past the largest HY among vertical items; correctCursor never lets CursorY go below it.
     */
    int minHeadY;
    public AmericanScanword(AngleSurfaceView surface, Context context, PageScreen magazine, PageObjectElement element) {
        super(surface, context, magazine, element, false);
        // The name is compared case-insensitively, and any name other than these two leaves the
        // american subtype.
        if("estonian".equalsIgnoreCase(Grid.mName)){
            mSubType = SubType.estonian;
        }else if("italian".equalsIgnoreCase(Grid.mName)){
            mSubType = SubType.italian;
        }

        // Extents of the header area: horizontal containers push colls to hx + hw and vertical
        // ones push rows to hy + hh, so a horizontal header at hx 0 with hw 2 gives colls 2.
        int rows = 0;
        int colls = 0;
        for(ScanWordContainer cont: Grid.mScanData){
            if(cont == null){
                Log.e(Game.TAG, "Invalid container record. ");
                // A null record stops construction here, before any ScanItem is built, saved state
                // is loaded or the cursor is placed.
                return;
            }
            if (cont.horizontal) {
                if (colls < cont.hx + cont.hw) {
                    colls = cont.hx + cont.hw;
                }
            }else{
                if (rows < cont.hy + cont.hh) {
                    rows = cont.hy + cont.hh;
                }
            }
        }

        // Every cell inside the colls by rows rectangle becomes a header cell (code 1).
        for(int j = 0; j < colls;j++)
            for(int k = 0; k < rows;k++)
                TileMatrix[j][k] = 1;

        // For the american subtype, every cell at or beyond both extents becomes code 6, which
        // renderCells fills with the hole colour and leaves without a border.
        if(mSubType == SubType.american)
            for (int i = colls; i < Colls; i++) {
                for (int j = rows; j < Rows; j++) {
                    TileMatrix[i][j] = 6;
                }
            }

        int ccount = 0;

        // ccount numbers the items in the order of Grid.mScanData.
        for(ScanWordContainer sdata : Grid.mScanData){
            _scanWords.add(new ScanItem(sdata, this, ccount++));
        }

        // Load must run after the items exist, because the finished case writes into each
        // ScanItem; the word_open copy below then reads the restored letters.
        Load();

        for(ScanItem s : _scanWords ){
            s.Data.word_open = s.getWord();
        }

        recalcFinishedWords();

        CursorX = CursorY = -1;

        // Scans row by row for a cell coded 0 or 2 to start the cursor on; if none exists the
        // cursor stays at -1, -1.
        for (int k = 0; k < Rows; k++) {
            for (int j = 0; j < Colls; j++) {
                if (TileMatrix[j][k] == 0 || TileMatrix[j][k] == 2) {
                    CursorX = j;
                    CursorY = k;
                    break;
                }
                if(CursorX!= -1 && CursorY != -1) break;
            }
        }
        if(Grid.drawDividers)   //Сброс заполненности клеток сетки делением
            clearDivMatrixByHoles();
        SelectWord();

        // Computed after SelectWord, so the starting cursor is not clamped by these limits; only
        // later correctCursor calls apply them. With horizontal headers at HX 0 and 2, minHeadX
        // ends at 3.
        for(ScanItem s:_scanWords){
            if(s.Horizontal && s.HX > minHeadX) minHeadX = s.HX;
            if(!s.Horizontal && s.HY > minHeadY) minHeadY = s.HY;
        }
        minHeadX++;
        minHeadY++;
    }

    @Override
    public void renderTex(Paint paint, Canvas canvas, float x, float y, float w, float h, float sds1, float sds2, float randomSeed) {
        // Fits the grid into the box without distortion: for _w 400, _h 300 and a 200 by 200 box,
        // scale is min(0.667, 0.5) = 0.5.
        float scale = Math.min( h / (float)_h, (float)w / (float)_w );
        float scanCellSize = _tileSize * scale;
        float cellSize = scanCellSize;
        renderCells(paint, canvas, x, y, scanCellSize, scale);

        renderText(paint, canvas,x,y,scale);

        // Letters go into the bitmap only once the puzzle is done; before that draw renders them
        // with OpenGL.
        if(isDone())
            renderLetters(paint, canvas, x, y, cellSize, scale);
    }

    /**
     * Paints cell backgrounds by TileMatrix code, then headers, borders and dividers on top, all
     * in cell units multiplied by scanCellSize.
     */
    private void renderCells(Paint paint, Canvas canvas, float x, float y, float scanCellSize, float scale) {

        float cx, cy;
        Paint p = new Paint();
        p.setColor(mSett.cell_border_color.getColor());

        // Stroke width follows the grid scale but is floored and kept at least one pixel. The half
        // width insets header rectangles so they do not cover the border lines.
        float penSize = (float)Math.floor(mSett.grid_stroke_size * scale);
        if(penSize < 1) penSize = 1;
        float penSizeHalf = penSize / 2;

        p.setStrokeWidth(penSize);
        p.setStyle(Paint.Style.STROKE);

        Paint p1 = new Paint();
        p1.setStyle(Paint.Style.FILL);


        Paint p2 = new Paint();
        p2.setColor(Color.argb(mSett.header_color.a, mSett.header_color.r, mSett.header_color.g, mSett.header_color.b));

        for(int j = 0;j < Rows; j++) {
            cy = j * scanCellSize + y;

            for(int k = 0;k < Colls; k++) {
                    cx = k * scanCellSize + x;
                    p1.setColor(mSett.cell_color.getColor());

                    // Both header codes 1 and 3 use the header colour, so the selection highlight
                    // of a header does not show in the bitmap.
                    switch (TileMatrix[k][j]) {
                        case 3:
                            p1.setColor(mSett.header_color.getColor());
                            break;

                        case 1:
                           p1.setColor(mSett.header_color.getColor());
                           break;

                        case 6:
                            p1.setColor(mSett.hole_color.getColor());
                            break;
                        default:

                    }
                    canvas.drawRect(cx, cy, cx + scanCellSize, cy+scanCellSize, p1);

                if(TileMatrix[k][j] != 6)
                    canvas.drawRect(cx,cy,cx+scanCellSize,cy+scanCellSize,p);

            }
        }

        // Рисуем заголовки
        for(ScanItem s : _scanWords) {
                cy = s.HY * scanCellSize + y;
                cx = s.HX * scanCellSize + x;
                // Only multi-cell headers are redrawn, so one rectangle spans the whole merged
                // header instead of showing the grid lines inside it.
                if (s.HW > 1 || s.HH > 1) {
                    float w = s.HW * scanCellSize;
                    float h = s.HH * scanCellSize;

                    p1.setColor(mSett.cell_color.getColor());

                    //Внутри клетки вместо заголовка, рисуем пустое поле не закрашеное, что бы не закрывать рисунки на фоне
                    canvas.drawRect(cx+penSizeHalf,cy+penSizeHalf,cx+w-penSizeHalf,cy+h-penSizeHalf, p1);

                    p1.setColor(mSett.header_color.getColor());
                    canvas.drawRect(cx+penSizeHalf,cy+penSizeHalf,cx+w-penSizeHalf,cy+h-penSizeHalf,p1);
                }

        }

        renderBorders(scanCellSize, x, y, scale, canvas);

        // divider
        renderDividers(scanCellSize,x,y,scale,canvas, p);

    }

    /**
     * Mutates the caller's paint (colour, alignment, typeface, size), so callers that reuse it
     * must set what they need afterwards.
     */
    protected void renderText(Paint paint, Canvas canvas, float x, float y, float scale) {
        paint.setColor(mSett.header_text_color.getColor());

        paint.setLinearText(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTypeface(Typeface.DEFAULT_BOLD);

        canvas.save();
        // Scaling around x, y lets the text layout below work in unscaled tile units: a point at x
        // + HX * _tileSize lands at x + HX * _tileSize * scale.
        canvas.scale(scale, scale, x, y);
        for(ScanItem s : _scanWords){
            // Items without a description are skipped rather than drawn empty.
            if(s == null || s.Data == null || s.Data.description == null) continue;

            paint.setTextSize(14.222222f);

            TextElement te = new TextElement();
            te.width = (int)(s.Data.hw * _tileSize - 1);
            te.height = (int)(s.Data.hh * _tileSize - 1);
            te.align = TextAlign.center;
            te.text = s.Data.description;
            te.color = mSett.header_text_color;
            te.line_height = 1;
            te.vertical_align = VerticalAlign.middle;
            ArrayList<TextItem> words = TextHelper.parse(s.Data.description);
            ArrayList<ImposeItem> lines = TextHelper.impose(te, words, paint);
            float lh = TextHelper.lineCount(lines);

            // Shrinks text that needs more than four lines per header cell: with hh 1 and 5 lines,
            // size becomes 64 / 5 = 12.8 at line height 0.9, and the text is laid out again with
            // the new size.
            if(lh > s.Data.hh * 4){
                paint.setTextSize(64.0f / lh);
                te.line_height = 0.9f;
                lines = TextHelper.impose(te, words, paint);
            }

            TextHelper.render(te, lines, paint, canvas, s.HX * _tileSize + x + 1, s.HY * _tileSize + y - 2);
        }
        canvas.restore();
    }

    /**
     * Draws each non-zero CharMatrix letter centred in its cell at 60% of the cell height.
     */
    private void renderLetters(Paint paint, Canvas canvas, float x, float y, float scanCellSize, float scale) {

        paint.setColor(mSett.text_color.getColor());
        paint.setLinearText(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextScaleX(1.0f);

        paint.setTypeface(Game.mDefaultCrossFontTypeFace);
        float textSize = scanCellSize*0.6f;
        paint.setTextSize(textSize);

        for(int j = 0;j < Rows; j++)
            for(int k = 0;k < Colls; k++) {
                char c = CharMatrix[k][j];
                if(c == 0) continue;

                // Baseline is the cell centre plus half the text size, lifted by 4 scaled units,
                // which puts the glyph roughly in the middle of the cell.
                canvas.drawText("" + c, x + (k*scanCellSize)+(scanCellSize/2), y + (j*scanCellSize)+ textSize/2 + (scanCellSize/2) - 4*scale, paint);
            }
    }

    /**
     * Live OpenGL overlay: tints fixed cells, the highlighted line and the cursor, then draws
     * letters from the font atlas. It does nothing once the puzzle is done, because renderTex then
     * bakes the letters into the bitmap.
     */
    @Override
    public void draw(GL10 gl) {
        if(isDone()) return;

        float k, j, cx, cy;
        G.bindTexture(Game.mGameTexture, gl, GL10.GL_LINEAR);
        for(j = 0;j < Rows; j++) {
            cy = j * _tileSize * _scale + _dy;

            for(k = 0;k < Colls; k++) {
                cx = k * _tileSize * _scale + _dx;

                // Fixed cells always get the fixed colour; cells coded 2 are tinted only while the
                // grid is focused, and all other cells are left untouched.
                if (TileMatrixFixed[(int) k][(int) j] > 0) {
                    gl.glColor4f(mSett.fixed_color.fr, mSett.fixed_color.fg, mSett.fixed_color.fb, mSett.fixed_color.fa);
                }else {
                    if(TileMatrix[(int) k][(int) j] == 2 && focused){
                        gl.glColor4f(mSett.select_color.fr, mSett.select_color.fg, mSett.select_color.fb, mSett.select_color.fa);
                    }else {
                        continue;
                    }
                }
                G.draw(gl, _cursor, cx, cy, _scale * _tileSize, _scale * _tileSize);
            }
        }

        if( focused){
            // The cursor uses the selection colour with every channel divided by 1.5, so it is
            // darker and more transparent than the highlighted line beneath it.
            float pulse = mSett.select_color.fr / 1.5f;

            gl.glColor4f(pulse, mSett.select_color.fg / 1.5f, mSett.select_color.fb / 1.5f, mSett.select_color.fa / 1.5f);
            cx = CursorX * _tileSize * _scale + _dx;
            cy = CursorY * _tileSize * _scale + _dy;
            G.draw(gl, _cursor, cx, cy, _scale * _tileSize, _scale * _tileSize);
        }

        // The small font atlas is chosen when a cell is under 64 pixels on screen.
        AngleFont f = _scale * _tileSize < 64.0f ? Game.crossFontSmall : Game.crossFont;

        G.bindTexture(f.mTexture, gl, GL10.GL_LINEAR);

        gl.glColor4f(1,1,1,1);                                      //Устанавливаем прозрачность
        // Glyph textures are blended with GL_ONE as source factor. The standard alpha blend is
        // restored before super.draw so the base class draws with it.
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);

        gl.glColor4f(mSett.text_color.fr, mSett.text_color.fg, mSett.text_color.fb, mSett.text_color.fa);
        float letterCellSize = _scale * _tileSize;

        float letterY = 0;
        for(j = 0;j < Rows; j++) {
            // The fixed offset of 14 scaled units moves the glyph row down inside the cell.
            letterY = j * letterCellSize + _dy + _scale * 14;

            for(k = 0;k < Colls; k++) {
                char c = CharMatrix[(int)k][(int)j];
                if(c == 0) continue;

                // Converts the atlas glyph width to screen pixels at a letter height of 0.6 of the
                // cell, keeping the glyph's aspect ratio, and the next line centres it
                // horizontally.
                float letterWidth   = f.charWidth(c) * _tileSize / f.mHeight * _scale * 0.6f;

                float letterX = k * letterCellSize + _dx + letterCellSize/2 - letterWidth/2;
                f.charTextureInt(c, mTextureIV);
                G.draw(gl, mTextureIV, letterX, letterY, letterWidth, letterCellSize * 0.6f);
            }
        }

        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
        super.draw(gl);
    }

    @Override
    public void step(float stepTime) {
        super.step(stepTime);
    }
    /**
     * Scale captured at ACTION_DOWN; if it changed by ACTION_UP the gesture was a zoom and is not
     * treated as a tap.
     */
    private float _mscale;

    /**
     * Always returns false, so the event is never reported as consumed; taps are handled as a side
     * effect.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(isDone()) return false;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                _mscale = _scale;
                mClickPosition.mX = event.getX();
                mClickPosition.mY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                if(_mscale == _scale) {
                    // Moves under 20 pixels still count as a tap.
                    if(mClickPosition.distance(event.getX(), event.getY()) < 20) {       //По пальцу может мазнуть так, что абсолютные значения установки позиции будут разные, но плюс минус на определении активной клетки это не скажется
                        // tx and ty are grid-space coordinates in unscaled pixels; doClick divides
                        // them by _tileSize to get a cell.
                        int tx = (int) ((event.getX() - this._dx) / _scale);
                        int ty = (int) ((event.getY() - this._dy) / _scale);
                        // Taps at or beyond the grid's edges drop focus and are not passed on to
                        // doClick.
                        if (tx <= 0 || tx >= _w || ty <= 0 || ty >= _h) {
                            focused = false;
                            return false;
                        }

                        _parent.focus(this);

                        doClick(tx, ty);
                        if (Game.mKeyboard != null)
                            _parent.showKeyboardTooltip(null);
                        _parent.showKeyboard(KeyboardView.KeyboardType.text, this);
                    }
                }
                break;
        }
        return false;
    }

    /**
     * Chooses a cell and a word from a grid-space tap. Tapping a new cell keeps the current
     * direction, while tapping the same cell again flips it; when the chosen direction has no open
     * cell on the line, the other direction is used.
     */
    protected void doClick(int x, int y){
        if(TileMatrix == null) return;

        _prevCursorX = CursorX;
        _prevCursorY = CursorY;

        CursorX = (int) ((x) / (_tileSize));
        CursorY = (int) ((y) / (_tileSize));
        // Clamps the cell into 0..Colls-1 and 0..Rows-1 so the TileMatrix lookups below stay in
        // range.
        CursorX = (CursorX < 0) ? 0 : CursorX;
        CursorY = (CursorY < 0) ? 0 : CursorY;

        CursorX = (CursorX >= Colls) ? Colls - 1 : CursorX;
        CursorY = (CursorY >= Rows) ? Rows - 1 : CursorY;
        ScanItem[] _words = findWordsAmerican(CursorX, CursorY);
        // A tapped header selects its word, preferring the horizontal one when a cell heads both
        // directions.
        _selectedWord = _words != null ?  _words[0] != null ? _words[0] : _words[1] : null;

        boolean ch = _prevCursorY != CursorY || _prevCursorX != CursorX;
        if(!doSelect( ch ? selectHorizontal : !selectHorizontal))
            doSelect( !selectHorizontal);           //Пытались выделить направление, если оно невозможно, выделяем противоположное

        // When the tap lands on a header in the same row or column as the previous cursor, the
        // cursor goes back to where it was and only the word selection changes.
        if((TileMatrix[CursorX][CursorY] == 1 || TileMatrix[CursorX][CursorY] == 3) && (_prevCursorX == CursorX || _prevCursorY == CursorY)){       //Попали по заголовку и вышли за границы кроссворда - на дефолтный
            CursorX = _prevCursorX;
            CursorY = _prevCursorY;
        }
        correctCursor();
        // A tap that hit no header picks the word under the cursor in the current direction.
        if(_selectedWord == null)
            SelectWord();
    }

    //Установка слова по умолчанию, параметры горизонтального выделения.
    protected void SelectWord(){
        ScanItem[] _words = findWords(CursorX, CursorY);
        // Slot 0 is taken for horizontal selection and slot 1 for vertical.
        _selectedWord = _words != null ?   _words[selectHorizontal ? 0 : 1] : null;
    }
    /**
     * Clamps the cursor to the area past the headers and the grid bounds. If the cell is not a
     * plain input cell, it moves along the current direction, first forward and then backward, to
     * the nearest cell coded 0 or 2; if none exists it keeps the clamped position.
     */
    private void correctCursor() {
        CursorX = (CursorX < minHeadX) ? minHeadX : CursorX;
        CursorY = (CursorY < minHeadY) ? minHeadY : CursorY;

        CursorX = (CursorX >= Colls) ? Colls - 1 : CursorX;
        CursorY = (CursorY >= Rows) ? Rows - 1 : CursorY;
        if (TileMatrix[CursorX][CursorY] == 0) return; //Тут все хорошо

        boolean fixed = false;

        if (selectHorizontal) {
            for (int i = CursorX; i < Colls; i++) {
                if (TileMatrix[i][CursorY] != 0 && TileMatrix[i][CursorY] != 2) continue;
                CursorX = i;
                fixed = true;
                break;
            }
            if (!fixed)
                for (int i = CursorX; i >= 0; i--) {
                    if (TileMatrix[i][CursorY] != 0 && TileMatrix[i][CursorY] != 2) continue;
                    CursorX = i;
                    return;
                }
        } else {
            for (int i = CursorY; i < Rows; i++) {
                if (TileMatrix[CursorX][i] != 0 && TileMatrix[CursorX][i] != 2) continue;
                CursorY = i;
                fixed = true;
                break;
            }
            if (!fixed)
                for (int i = CursorY; i >= 0; i--) {
                    if (TileMatrix[CursorX][i] != 0 && TileMatrix[CursorX][i] != 2) continue;
                    CursorY = i;
                    return;
                }
        }
    }

    /**
     * Rebuilds the highlight from scratch: it clears earlier codes 2 and 3, marks the selected
     * word's header rectangle as 3, then marks every 0 cell on the cursor's whole row or column as
     * 2. It returns false when that line has no 0 cell, which doClick uses to switch direction.
     */
    protected  boolean doSelect(boolean select){
        selectHorizontal = select;

        for(int i = 0; i < Colls; i++ ){
            for(int j = 0; j < Rows; j++){
                if(TileMatrix[i][j] == 2){
                    TileMatrix[i][j] = 0;
                } else if(TileMatrix[i][j] == 3){
                    TileMatrix[i][j] = 1;
                }
            }
        }

        if(_selectedWord != null)
            for(int i = _selectedWord.HX; i < _selectedWord.HX + _selectedWord.HW; i++){
                for(int j = _selectedWord.HY; j < _selectedWord.HY + _selectedWord.HH; j++){
                    TileMatrix[i][j] = 3;
                }
            }

        boolean canSelect = false;

        if(selectHorizontal){
            for(int i = 0; i < Colls; i++ ){
                if(TileMatrix[i][CursorY] == 0) {
                    TileMatrix[i][CursorY] = 2;
                    canSelect = true;
                }
            }
        }else{
            for(int i = 0; i < Rows; i++ ){
                if(TileMatrix[CursorX][i] == 0) {
                    TileMatrix[CursorX][i] = 2;
                    canSelect = true;
                }
            }
        }
        return canSelect;
    }

    // найти слово по "клику"
    protected ScanItem[] findWordsAmerican(int clX, int clY){
        mFindRet[0] = null;
        mFindRet[1] = null;

        for(ScanItem s : _scanWords){
            if( clX >= s.HX && clX < s.HX + s.HW &&
                clY >= s.HY && clY < s.HY + s.HH){
                 mFindRet[ s.Horizontal ? 0 : 1 ] = s; /*0 - горизонт, 1 - вертикаль */
            }
        }
        return mFindRet[0] != null || mFindRet[1] != null ? mFindRet : null;
    }

    /**
     * Handles both hardware key events and soft keyboard input. A non-null event overrides word,
     * and returning true marks the input as handled.
     */
    @Override
    public boolean keyPress(KeyEvent event, ArrayList<String> word, int orient, int specialCode ){
        // Soft keyboard text that fails the word_regexp resource is swallowed without changing the
        // grid.
        if(word!=null && word.get(0) != null && !word.get(0).matches(Game.r.getString(R.string.word_regexp)))
            return true;

        int ke=0;
        int ev=KeyEvent.ACTION_UP;
        int uc=0;
        String result = word != null ? word.get(0) : null;
        char[] chars = null;

        if(event != null) {
            ev = event.getAction();
            result = event.getCharacters();
            ke = event.getKeyCode();
            uc = event.getUnicodeChar();
        }
        // specialCode -1 means no special key: 0, 3 and 4 are swallowed, 1 acts as delete, 2 as
        // space, and any other value is taken as the character code to type.
        if(specialCode != -1)
            switch(specialCode){
                case 0:
                    return true;
                case 1:
                    ke = KeyEvent.KEYCODE_DEL;
                    break;
                case 2:
                    ke = KeyEvent.KEYCODE_SPACE;
                    uc = ' ';
                    break;
                case 3:
                    return true;
                case 4:
                    return true;

                default:
                   result = new String(new char[] { (char)specialCode });

            }
        // Only key-up (or soft keyboard input, which defaults to ACTION_UP) acts, so a hardware
        // key press does not act twice.
        if (ev == KeyEvent.ACTION_DOWN) {
            return false;
        }

        boolean convertfromcode = result == null;

        if (ke == KeyEvent.KEYCODE_DEL) {
            // On a fixed cell inside the selected word, delete erases nothing and only walks back
            // to the nearest non-fixed cell within the word.
            if(_selectedWord != null && isCheckFixed(CursorX, CursorY)) {    //В фикс идем до пустой или нефиксированной клетки
               int x = CursorX, y = CursorY;
                if(_selectedWord.Horizontal){
                    for(int i = x; i >= _selectedWord.X; i--)
                        if(!isCheckFixed(i, CursorY)){
                            CursorX = i;
                            break;
                        }
                }else{
                    for(int i = y; i >= _selectedWord.Y; i--)
                        if(!isCheckFixed(CursorX, i)){
                            CursorY = i;
                            break;
                        }
                }
                return false;
            }

            // Clears the current cell, then steps back to the previous enterable cell on the line;
            // at the line start the cursor stays put.
            CharMatrix[CursorX][CursorY] = 0;

            if(selectHorizontal){
                for (int i = CursorX-1; i >= 0; i--) {
                    if (TileMatrix[i][CursorY] == 0 || TileMatrix[i][CursorY] == 2) {
                        CursorX = i;
                        break;
                    }
                }
            }else{
                for (int i = CursorY-1; i >= 0; i--) {
                    if (TileMatrix[CursorX][i] == 0 || TileMatrix[CursorX][i] == 2) {
                        CursorY = i;
                        break;
                    }
                }
            }
            SelectWord();
            ensureCursorVisible();
            changed();
            return true;
        }

        //Пробел очищает клетку
        if (ke == KeyEvent.KEYCODE_SPACE) {
            // A single zero character, so the write below stores 0 and empties the cell.
            chars = new char[1];
        }

        if(convertfromcode && Game.isRu()) {
            chars = keyCodeCorrect(ke, chars);
        }

        // With no text and no converted characters, the unicode value of the key is used; keys
        // without one are not handled.
        if ((result == null || result.length() == 0) && chars == null) {
            if (uc <= 0) {
                return false;
            }
            chars = new char[]{(char) uc};
        }

        // Typed letters are stored upper-cased, one cell per character.
        final char [] charset = new String(chars == null ? result.toCharArray() : chars).toUpperCase().toCharArray();

       int startX = CursorX;
       int startY = CursorY;

        if(selectHorizontal){
            for(int i = 0; i < charset.length; i++) {
                //Если в буквы в слово - вбиываем в слово в выделении.
                //Если нет - выделяем слово или ищем на доске следующее (FixWord) слово
                if (_selectedWord == null || !isCheckFixed(CursorX, CursorY)) {
                    boolean found = false;
                    CharMatrix[CursorX][CursorY] = charset[i];
                    int py = CursorX;
                    // Moves to the next empty enterable cell on the row. For example, after typing
                    // A at column 3 with column 4 empty, the cursor goes to column 4.
                    for (int x = CursorX; x < Colls; x++) {
                        if (CharMatrix[x][CursorY] != 0) continue;
                        if (TileMatrix[x][CursorY] == 0 || TileMatrix[x][CursorY] == 2) {
                            CursorX = x;
                            found = true;
                            break;
                        }
                    }
                    // If the scan left the cursor in place (no empty cell ahead, or a space just
                    // cleared the current cell), it steps to the next enterable cell whatever its
                    // content.
                    if(py == CursorX)
                        for (int i1 = CursorX + 1; i1 < Colls; i1++) {
                            if (TileMatrix[i1][CursorY] == 0 || TileMatrix[i1][CursorY] == 2) {
                                CursorX = i1;
                                found = true;
                                break;
                            }
                        }

                    SelectWord();
                    // If the cell after the cursor is fixed, the cursor skips ahead to the first
                    // empty or non-fixed cell up to the end of the selected word.
                    if (!found && _selectedWord != null && isCheckFixed(CursorX+1, CursorY)) {//В фикс: переходим в первую пустую или нефиксированную клетку до конца слова
                        for (int j = CursorX + 1; j < _selectedWord.X + _selectedWord.WordLength; j++) {
                            if (CharMatrix[j][CursorY] == 0 || !isCheckFixed(j, CursorY)) {
                                CursorX = j;
                                SelectWord();
                                break;
                            }
                        }
                    }
                } else {

                    if (CharMatrix[CursorX][CursorY] != charset[i])                    //В фиксированном участке нельзя стирать букву
                        continue;

                    // A matching letter over a fixed cell only advances the cursor, which stops on
                    // the word's last cell.
                    CursorX += (CursorX == (_selectedWord.WordLength + _selectedWord.X - 1)) ? 0 : 1;
                    SelectWord();
                }
            }

            SelectWord();
        }else{
            // Same steps as the horizontal branch, walking down the column with CursorY.
            for(int i = 0; i < charset.length; i++) {
                if (_selectedWord == null || !isCheckFixed(CursorX, CursorY)) {
                    boolean found = false;
                    CharMatrix[CursorX][CursorY] = charset[i];
                    int pY = CursorY;

                    for (int y = CursorY; y < Rows; y++) {
                        if (CharMatrix[CursorX][y] != 0) continue;
                        if (TileMatrix[CursorX][y] == 0 || TileMatrix[CursorX][y] == 2) {
                            CursorY = y;
                            found = true;
                            break;
                        }
                    }

                    if(pY == CursorY)
                        for (int j = CursorY + 1; j < Rows; j++) {
                            if (TileMatrix[CursorX][j] == 0 || TileMatrix[CursorX][j] == 2) {
                                CursorY = j;found = true;break;
                            }
                        }

                    SelectWord();
                    if (!found && _selectedWord != null && isCheckFixed(CursorX, CursorY + 1)) {  //В фикс,

                        for (int j = CursorY + 1; j < _selectedWord.Y + _selectedWord.WordLength; j++) {
                            if (CharMatrix[CursorX][j] == 0 || !isCheckFixed(CursorX, j)) {
                                CursorY = j;
                                SelectWord();
                                break;
                            }
                        }
                    }
                } else {

                    if (CharMatrix[CursorX][CursorY] != charset[i])                    //В фиксированном участке нельзя стирать букву
                        continue;

                    CursorY += (CursorY == (_selectedWord.WordLength + _selectedWord.Y - 1)) ? 0 : 1;

                    SelectWord();
                }
            }

            SelectWord();
        }

        // Called with the cursor position from before the input.
        setCheckFixed(startX, startY);

        ensureCursorVisible();
        changed();

        return true;
    }

    @Override
    public void Load(){

        HashMap<String, String> data = CloudSaver.load(_parent.Magazine, this);


        if(data == null || data.size() == 0)
            return;
        //Оставим решение нарисованным
        setDone(data.get("isDone").equals("1"), false);

        String word = data.get("save");

        // A save without letters is only used when the puzzle is finished; GetSaveData writes a
        // null save in exactly that case.
        if(word == null && !isDone()) return;

        if(isDone()){
            mSett.setTransparent();
            for(ScanWordContainer c : Grid.mScanData){
                c.word_open = c.word + "";
            }

            for(ScanItem s : _scanWords){
                s.setChars(s.Data.word.toCharArray());
            }
            return;
        }

        // The string alternates a position character and a letter. The position holds x in the
        // high byte and y in the low byte: 517 (0x0205) decodes to x 2 and y 5.
        for(int i = 0; i < word.length(); i+= 2){
            short pos = (short)word.charAt(i);
            if(pos == 1013) pos = 0x0D;  //Позиция 13 (\r) сохраняется как 1013
            int x =  pos >> 8;
            int y =  pos & 255;
                CharMatrix[x][y] = word.charAt(i + 1);
        }
    }


    @Override
    public ArrayList<String[]> GetSaveData(){
        ArrayList<String[]> data = new ArrayList<String[]>();
        StringBuilder word = new StringBuilder();

        if(!isDone()) {
            for (int i = 0; i < Colls; i++) {
                for (int j = 0; j < Rows; j++) {
                    if (CharMatrix[i][j] <= 0) continue;

                    char pos = (char) (i << 8 | j);
                    // Position 13 would be a carriage return, so it is written as 1013, and Load
                    // maps 1013 back to 13.
                    if(pos == 0x0D) pos = 1013;
                    word.append(pos);
                    word.append(CharMatrix[i][j]);
                }
            }

            data.add(new String[]{"save", word.toString()});
        }else{
            data.add(new String[]{"save", null});
        }

        // isDone is written as 1 or 0, and Load compares it with 1 to restore the finished state.
        data.add(new String[]{"isDone", isDone() ? "1":"0" });

        return data;
    }

    /**
     * american is the default; estonian and italian come from Grid.mName, and only american marks
     * hole cells.
     */
    enum SubType{american, estonian, italian}
}
