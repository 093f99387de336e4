/*
 * Implements an arrow-word (scanword) crossword page element, with clue cells inside the grid and
 * answer letters typed into cells. The constructor builds the per-cell arrow lists and tile codes,
 * calls Load(), wraps each Grid.mScanData record in a ScanItem and pairs words that share one clue
 * cell. renderTex paints the static layer onto a Canvas: images, cells, text, arrows and the clue
 * list, plus the letters once the puzzle is done. draw(GL10) paints the live OpenGL overlay of
 * highlighted tiles, cursor and typed letters. onTouchEvent feeds doClick, which picks
 * _selectedWord and places CursorX/CursorY; keyPress then writes into CharMatrix for that word.
 * mCharStream collects typed characters so that a whole answer can be recognised.
 */
package com.obnevo.puzzlemagazine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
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
import java.util.HashMap;

import javax.microedition.khronos.opengles.GL10;

public class Scancross extends CrosswordBase {
    /**
     * Scale captured on ACTION_DOWN; ACTION_UP treats the gesture as a tap only if the scale is
     * unchanged, so a pinch-zoom never selects a cell.
     */
    private float _mscale;

    /**
     * Screen position of the last ACTION_DOWN; an ACTION_UP within 20 pixels of it counts as a
     * tap.
     */
    private AngleVector mClickPosition = new AngleVector();

    /* tmp */
    int _prevCursorY = 0;
    /**
     * Cursor cell before the latest doClick; doClick compares it with the new cell to detect a
     * second tap on the same cell, which switches the word direction.
     */
    int _prevCursorX = 0;

    public Scancross(AngleSurfaceView view, Context context, PageScreen parent, PageObjectElement element) {
        super(view, context, parent, element, true);

        // One Arrow list per cell, indexed [column][row] like TileMatrix; doClick reads these
        // lists to choose a direction.
        ArrowsMatrix = new ArrayList[Colls][Rows];

        for (int i = 0; i < Colls; i++) {
            for (int j = 0; j < Rows; j++) {
                ArrowsMatrix[i][j] = new ArrayList<Arrow>();
                // Code 6 marks a tile that Load() has not assigned yet; renderCells skips tiles
                // with code 5 or 6 without fill, outline or image.
                TileMatrix[i][j] = 6;
            }
        }

        // Load() has to run between the two passes: the pass below turns only the tiles still at 6
        // into code 7. Code 7 is the only tile kind that renderCells overlays with header_image.
        Load();

        // Tiles left untouched by Load() become plain cells
        for (int i = 0; i < Colls; i++) {
            for (int j = 0; j < Rows; j++) {
                if (TileMatrix[i][j] == 6) {
                    TileMatrix[i][j] = 7;
                }
            }
        }

        // i is the ScanItem's index in Grid.mScanData order. A null record ends the constructor
        // early, so later records get no ScanItem and neither the clue-sharing pass nor
        // recalcFinishedWords runs.
        int i = 0;
        for (ScanWordContainer w : Grid.mScanData) {
            if (w == null) {
                Log.e(Game.TAG, "Invalid container record. ");
                return;
            }
            _scanWords.add(new ScanItem(w, this, i));
            ++i;
        }

        // Keyed by the "HX,HY" clue-cell coordinates of words whose Char is set. Only the first
        // word seen for a cell is stored. When a second word shares the cell, the two get CharPos
        // 1 and 3. For example, words starting at rows 4 and 3 behind the clue at (2,3): the row-4
        // word gets 1 and the row-3 word gets 3. A third word on the same cell pairs with the
        // stored first word again and overwrites its CharPos.
        HashMap<String, ScanItem> startPositions = new HashMap<String, ScanItem>();
        for (ScanItem si : _scanWords) {
            if (si.Char > '\0') {
                ScanItem duplicate = null;
                if ((duplicate = startPositions.get(si.HX + "," + si.HY)) != null) {
                    if (si.Y > duplicate.Y) {
                        si.CharPos = 1;
                        duplicate.CharPos = 3;
                    } else if (si.Y < duplicate.Y) {
                        si.CharPos = 3;
                        duplicate.CharPos = 1;
                    } else if (((si.X != si.HX) && (si.X <= si.HX)) || ((duplicate.X != duplicate.HX) && (duplicate.X >= duplicate.HX))) {
                        si.CharPos = 1;
                        duplicate.CharPos = 3;
                    } else {
                        si.CharPos = 3;
                        duplicate.CharPos = 1;
                    }
                } else {
                    startPositions.put(si.HX + "," + si.HY, si);
                }
            }
        }

        // Runs only after every ScanItem exists, so the finished state sees the whole word list.
        recalcFinishedWords();
    }

    @Override
    public void renderTex(Paint paint, Canvas canvas, float x, float y, float w,
                          float h, float scale, float pageX, float pageY) {

        // Uniform fit factor: the smaller of the height and width ratios, so tiles stay square.
        // For example w=300, h=400, _w=150, _h=100 gives ratios 2 and 4, so min=2 and tileSize is
        // twice _tileSize.
        float min = Math.min(h / this._h, w / this._w);

        float tileSize = min * _tileSize;

        // Call order sets layering: each later pass paints over the earlier ones.
        renderImages(paint, canvas, x, y, tileSize, min);

        renderCells(paint, canvas, x, y, tileSize, min);

        renderText(paint, canvas, x, y, tileSize, min);

        renderArrows(paint, canvas, x, y, tileSize, min);

        renderQuest3(paint, canvas, scale, pageX, pageY);

        // draw(GL10) returns at once when isDone(), so in that state the letters are baked into
        // this static layer.
        if (isDone()) {
            renderLetters(paint, canvas, x, y, tileSize, min);
        }
    }

    /**
     * Letters are centred across the tile. The baseline is the tile centre plus half the text
     * size, minus 4*min. For example tileSize 40 and min 1 give textSize 24, and row j has its
     * baseline at j*40+28.
     */
    private void renderLetters(Paint _paint, Canvas canvas, float x, float y, float tileSize, float min) {
        _paint.setColor(mSett.text_color.getColor());
        _paint.setLinearText(true);
        _paint.setStyle(Style.FILL);
        _paint.setAntiAlias(true);
        _paint.setTextAlign(Align.CENTER);
        _paint.setTextScaleX(1f);
        _paint.setTypeface(Game.mDefaultCrossFontTypeFace);
        float textSize = tileSize * 0.6f;
        _paint.setTextSize(textSize);
        for (int j = 0; j < Rows; ++j) {
            for (int i = 0; i < Colls; ++i) {
                if (CharMatrix[i][j] != '\0') {
                    float half = (tileSize / 2f);
                    canvas.drawText(CharMatrix[i][j] + "", i * tileSize + half + x, j * tileSize + half + (textSize / 2f) + y - 4f * min, _paint);
                }
            }
        }
    }

    private void renderCells(Paint paint, Canvas canvas, float x, float y, float tileSize, float min) {
        Paint cellBorderPaint = new Paint();
        cellBorderPaint.setColor(mSett.cell_border_color.getColor());
        // Grid line width is floor(grid_stroke_size*min), at least 1. Fills are inset by half of
        // it so the outline drawn later sits on the cell edge.
        float mStrokePadding = (float) Math.floor(mSett.grid_stroke_size * min);
        mStrokePadding = mStrokePadding < 1f ? 1f : mStrokePadding;
        cellBorderPaint.setStrokeWidth(mStrokePadding);
        cellBorderPaint.setStyle(Style.STROKE);

        Paint cellKeywordBorderPaint = new Paint();
        cellKeywordBorderPaint.setColor(mSett.spec_digit_color.getColor());
        float keywordStrokeWidth = (float) Math.ceil(mSett.keyword_stroke_size * min);
        // The inset is taken from the rounded-up width before the minimum of 1 is applied. Keyword
        // frames drawn with it keep their whole stroke inside the cell.
        float keywordBorderAdjustment = keywordStrokeWidth / 2f;
        keywordStrokeWidth = keywordStrokeWidth < 1f ? 1f : keywordStrokeWidth;
        cellKeywordBorderPaint.setStrokeWidth(keywordStrokeWidth);
        cellKeywordBorderPaint.setStyle(Style.STROKE);

        /* --- Рисуем ключевые символы --- */
        Paint cellKeywordPaint = new Paint();
        cellKeywordPaint.setColor(mSett.spec_digit_color.getColor());
        cellKeywordPaint.setStyle(Style.FILL);
        cellKeywordPaint.setLinearText(true);
        cellKeywordPaint.setAntiAlias(true);
        cellKeywordPaint.setTextAlign(Align.RIGHT);
        cellKeywordPaint.setTypeface(Typeface.DEFAULT_BOLD);
        float keywordSize = 18f * min;
        cellKeywordPaint.setTextSize(keywordSize);

        // The header image comes from the magazine's data folder. It is read once per render and
        // laid over every code-7 tile.
        Bitmap headerImage = null;
        if (mSett.header_image != null) {
            headerImage = DBUtil.readMemoryFriendlyBitmap(DBUtil.DataPath + _parent.Magazine.id + "/" + mSett.header_image, true);
        }

        Paint filler = new Paint();
        filler.setColor(mSett.cell_color.getColor());
        filler.setStyle(Style.FILL);

        Paint fillerHeader = new Paint();
        fillerHeader.setColor(Color.argb(mSett.header_color.a, mSett.header_color.r, mSett.header_color.g, mSett.header_color.b));

        for (int yy = 0; yy < Rows; yy++) {
            float gy = y + (yy * tileSize);
            for (int xx = 0; xx < Colls; xx++) {
                float gx = x + (xx * tileSize);

                // Tile codes: 0 and 2 draw nothing here; 1 and 3 get a header-coloured fill; 10
                // and 30 get that fill plus a horizontal line at mid-height; 5 and 6 skip the cell
                // entirely. Any other code falls through with no special drawing.
                switch (TileMatrix[xx][yy]) {
                    case 0:
                    case 2:
                        break;

                    case 1:
                    case 3:
                        canvas.drawRect(new RectF(gx + mStrokePadding / 2, gy + mStrokePadding / 2, gx + tileSize - mStrokePadding / 2, gy + tileSize - mStrokePadding / 2), fillerHeader);
                        break;

                    case 10:
                    case 30:

                        canvas.drawRect(new RectF(gx + mStrokePadding / 2, gy + mStrokePadding / 2, gx + tileSize - mStrokePadding / 2, gy + tileSize - mStrokePadding / 2), fillerHeader);

                        //Разлиновка
                        canvas.drawLine(gx + mStrokePadding / 2,
                                gy + mStrokePadding / 2 + tileSize / 2,
                                gx + tileSize - mStrokePadding / 2,
                                gy + mStrokePadding / 2 + tileSize / 2, cellBorderPaint);

                        break;

                    case 5:
                    case 6:
                        continue;
                }

                // Non-header tiles get a fill in this order of priority: spec flag 0x02 in
                // Grid.mSpecData, then a keyword letter present, then plain cell_color. The colour
                // is set again for each cell because filler is shared across cells.
                if (TileMatrix[xx][yy] != 1 &&
                        TileMatrix[xx][yy] != 3 &&
                        TileMatrix[xx][yy] != 10 &&
                        TileMatrix[xx][yy] != 30) {

                    if ((Grid.mSpecData[xx][yy] & 0x02) != 0) {
                        filler.setColor(mSett.spec_cell_color.getColor());
                    } else if ((Grid.mKeywordChars != null) && (Grid.mKeywordChars[xx] != null) && (Grid.mKeywordChars[xx][yy] != null)) {
                        filler.setColor(mSett.spec_digit_background_color.getColor());
                    } else {
                        filler.setColor(mSett.cell_color.getColor());
                    }

                    canvas.drawRect(
                            gx + mStrokePadding / 2,
                            gy + mStrokePadding / 2,
                            gx + tileSize - mStrokePadding / 2,
                            gy + tileSize - mStrokePadding / 2, filler);
                }

                //Обводка
                canvas.drawRect(gx, gy, gx + tileSize, gy + tileSize, cellBorderPaint);

                // Drawn after the outline, inset by half the stroke width, and only on code-7
                // tiles.
                if (headerImage != null && !headerImage.isRecycled() && TileMatrix[xx][yy] == 7) {
                    canvas.drawBitmap(
                            headerImage,
                            new Rect(0, 0, headerImage.getWidth(), headerImage.getHeight()),
                            new RectF(gx + mStrokePadding / 2, gy + mStrokePadding / 2, gx + tileSize - mStrokePadding / 2, gy + tileSize - mStrokePadding / 2),
                            paint);
                }
            }
        }

        //Контуры по границе
        renderBorders(tileSize, x, y, min, canvas);

        renderDividers(tileSize, x, y, min, canvas, cellBorderPaint);

        // Second pass, run after borders and dividers, so keyword frames and letters land on top
        // of the neighbouring outlines. Each letter is right-aligned near the bottom-right corner
        // of its frame.
        for (int yy = 0; yy < Rows; yy++) {
            float gy = y + (yy * tileSize);
            for (int xx = 0; xx < Colls; xx++) {
                float gx = x + (xx * tileSize);

                if ((Grid.mKeywordChars != null) && (Grid.mKeywordChars[xx][yy] != null)) {
                    canvas.drawRect(
                            gx + keywordBorderAdjustment,
                            gy + keywordBorderAdjustment,
                            gx + tileSize - keywordBorderAdjustment,
                            gy + tileSize - keywordBorderAdjustment,
                            cellKeywordBorderPaint);
                    String letter = Grid.mKeywordChars[xx][yy];
                    // fSize is an offset of 5*min from the frame, not a text size.
                    float fSize = 5f * min;
                    canvas.drawText(letter, gx + tileSize - keywordBorderAdjustment - fSize, gy + tileSize - keywordBorderAdjustment - fSize, cellKeywordPaint);
                }
            }
        }
    }

    private void renderQuest3(Paint _paint, final Canvas canvas, float scale, float pageX, float pageY) {
        // Nothing is drawn unless the clue area has a position, a positive size and at least one
        // column.
        if (mSett.quest.x == -1 || mSett.quest.y == -1 || mSett.quest.width <= 0 || mSett.quest.height <= 0 || mSett.quest.cols_count < 1) {
            return;
        }

        String mText = "";
        String vText = "";

        Paint paint = _paint;
        paint.setStyle(Style.FILL);
        paint.setAntiAlias(true);
        paint.setTextAlign(Align.LEFT);
        paint.setTextScaleX(1f);
        paint.setFakeBoldText(false);
        paint.setTypeface(Typeface.create(mSett.quest.font, 0));
        paint.setColor(mSett.quest.color.getColor());
        paint.setSubpixelText(true);
        paint.setLinearText(true);
        paint.setFlags(paint.getFlags() | Paint.LINEAR_TEXT_FLAG);
        paint.setTextSize(mSett.quest.size);

        // The clue area position is in unscaled page units, so it is scaled and then shifted by
        // the page offset. canvas.scale around that point keeps font sizes in unscaled units.
        float xx = mSett.quest.x * scale - pageX;
        float yy = mSett.quest.y * scale - pageY;

        //Прошвырнуться по заданиям
        String dColor = Integer.toHexString(mSett.delimiter_color.getColor());
        String qColor = Integer.toHexString(mSett.quest.color.getColor());
        String qDoneColor = Integer.toHexString(mSett.quest_color_complete.getColor());
        // Builds two markup strings, horizontal and vertical, from words whose HX is negative,
        // meaning words with no clue cell in the grid. Each clue becomes \c<colour>text
        // (length)\c, followed by the delimiter in delimiter_color and a \n when one_clue_per_row
        // is set. For example an unsolved "Capital" with answer PARIS gives \c<qColor>Capital
        // (5)\c\c<dColor><delim>\c. Colours are Integer.toHexString of the ARGB int, and solved
        // words (IsFixed) use the completed colour.
        for (ScanItem si : _scanWords) {
            if ((si != null) && (si.Lines != null) && (si.Lines[0] != null)) {
                if (si.HX >= 0) continue;

                if (si.Horizontal) {
                    mText += (mText.equals("") ? "" : " ") + "\\c" + (si.IsFixed ? qDoneColor : qColor) + si.Data.description + " (" + si.Data.word.length() + ")" + "\\c\\c" + dColor + mSett.char_delim + "\\c" + (mSett.one_clue_per_row ? "\\n" : "");
                } else {
                    vText += (vText.equals("") ? "" : " ") + "\\c" + (si.IsFixed ? qDoneColor : qColor) + si.Data.description + " (" + si.Data.word.length() + ")" + "\\c\\c" + dColor + mSett.char_delim + "\\c" + (mSett.one_clue_per_row ? "\\n" : "");
                }
            }
        }

        // Header and clue tokens are parsed in display order: horizontal header, horizontal clues,
        // vertical header, vertical clues. TextHelper.impose then lays them out inside
        // mSett.quest.
        ArrayList<TextItem> headTokens = new ArrayList<TextItem>();
        headTokens.addAll(TextHelper.parse(mSett.quest_hor_header));
        headTokens.addAll(TextHelper.parse(mText));
        headTokens.addAll(TextHelper.parse(mSett.quest_ver_header));
        headTokens.addAll(TextHelper.parse(vText));

        // save/restore keeps the clue scaling from affecting later drawing on the shared canvas.
        canvas.save();
        canvas.scale(scale, scale, xx, yy);
        ArrayList<ImposeItem> imposeItemList = TextHelper.impose(mSett.quest, headTokens, paint);
        TextHelper.render(mSett.quest, imposeItemList, paint, canvas, xx, yy);
        canvas.restore();
    }

    private void renderImages(Paint paint, Canvas canvas, float x, float y, float tileSize, float min) {
        for (ScanItem si : _scanWords) {
            if (si.ImagePath == null) {
                continue;
            }
            // An image covers iC by iR tiles, starting at tile (iX, iY).
            float w = si.Data.iC * tileSize;
            float h = si.Data.iR * tileSize;
            float ry = (si.Data.iY * tileSize) + y;
            float rx = (si.Data.iX * tileSize) + x;

            // Images are faded to alpha 75 once the puzzle is done. Alpha is reset to 255 at the
            // end of each item because the paint is shared with the other passes.
            paint.setAlpha(isDone() ? 75 : 255);
            try {
                // The bitmap is decoded on every render and recycled right after drawing. A
                // failure is reported through DBUtil.postError, and the loop goes on to the next
                // item.
                Bitmap b = DBUtil.readMemoryFriendlyBitmap(si.ImagePath);
                canvas.drawBitmap(b, new Rect(0, 0, b.getWidth(), b.getHeight()), new RectF(rx, ry, w + rx, h + ry), paint);
                b.recycle();
            } catch (Exception ex) {
                DBUtil.postError(ex, "Can't load image");
            }

            // A linker is drawn at the centre of the image's first tile, but only for a word with
            // a Char and a clue cell (HX >= 0).
            if (si.Char > '\0' && si.HX >= 0) {
                float gx = rx + (tileSize / 2f);
                float gy = ry + (tileSize / 2f);
                renderLinker(si, paint, canvas, gx, gy, min, 1f);
            }

            paint.setAlpha(255);
        }
    }

    @Override
    public void draw(GL10 gl) {
        // Once done, this overlay is skipped because renderTex has already baked the letters into
        // the static layer.
        if (isDone()) return;
        G.bindTexture(Game.mGameTexture, gl, GL10.GL_LINEAR);
        float tile_size=_tileSize;
        // The _cursor sprite is tinted per tile: fixed_color wherever TileMatrixFixed is set,
        // otherwise select_color on code-2 tiles while focused; other tiles get nothing. Tile
        // (i,j) sits at i*_tileSize*_scale+_dx, j*_tileSize*_scale+_dy.
        for (int j = 0; j < Rows; ++j) {
            float fy = j * tile_size * _scale + _dy;
            for (int i = 0; i < Colls; ++i) {
                float fx = i * tile_size * _scale + _dx;

                if (TileMatrixFixed[i][j] > 0) {
                    gl.glColor4f(mSett.fixed_color.fr, mSett.fixed_color.fg, mSett.fixed_color.fb, mSett.fixed_color.fa);
                } else if (TileMatrix[i][j] == 2 && focused) {
                    gl.glColor4f(mSett.select_color.fr, mSett.select_color.fg, mSett.select_color.fb, mSett.select_color.fa);
                } else {
                    continue;
                }

                G.draw(gl, _cursor, fx, fy, tile_size * _scale, tile_size * _scale);
            }
        }

        if (focused) {
            // The cursor cell uses select_color with every channel, alpha included, divided by
            // 1.5, which makes it darker and more transparent than selected tiles.
            gl.glColor4f(mSett.select_color.fr / 1.5f, mSett.select_color.fg / 1.5f, mSett.select_color.fb / 1.5f, mSett.select_color.fa / 1.5f);
            float dx = (float) (CursorX) * tile_size * _scale + _dx;
            float dy = (float) (CursorY) * tile_size * _scale + _dy;
            G.draw(gl, _cursor, dx, dy, tile_size * _scale, tile_size * _scale);
        }
        // The smaller font is used when an on-screen tile is under 64 pixels.
        boolean small = (tile_size * _scale) < 64f;
        AngleFont font = small ? Game.crossFontSmall : Game.crossFont;
        G.bindTexture(font.mTexture, gl, GL10.GL_LINEAR);

        gl.glColor4f(1f, 1f, 1f, 1f);
        // Glyphs are blended with GL_ONE source, as for premultiplied alpha. The usual SRC_ALPHA
        // blending is restored before super.draw.
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);

        gl.glColor4f(mSett.text_color.fr, mSett.text_color.fg, mSett.text_color.fb, mSett.text_color.fa);

        float fsize = 0.8f;
        float roffset = tile_size * _scale;
        for (int j = 0; j < Rows; ++j) {
            float posY = j * roffset * 1f + _dy + _scale * 9f;
            for (int i = 0; i < Colls; ++i) {
                char lc = CharMatrix[i][j];
                if (lc != '\0') {
                    float posW = roffset * 1f - 0 * _scale;
                    // posH is the glyph's drawn width: the font's char width scaled to the tile
                    // height, times _scale and 0.8. posX centres it in the tile. The height is
                    // posW*0.8, and the top is 9*_scale below the row top. For example tile 40 at
                    // scale 1 gives glyphs 32 pixels high.
                    float posH = (tile_size / font.mHeight) * font.charWidth(lc) * _scale * fsize;
                    float posX = (i * roffset * 1f + _dx) + ((tile_size * _scale) / 2f) - (posH / 2f);
                    font.charTextureInt(lc, mTextureIV);
                    G.draw(gl, mTextureIV, posX, posY, posH, posW * fsize);
                }
            }
        }

        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);

        super.draw(gl);
    }

    @Override
    public void step(float elapsedSeconds) {
        super.step(elapsedSeconds);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isDone()) return false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                _mscale = _scale;
                mClickPosition.mX = event.getX();
                mClickPosition.mY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                // A release counts as a tap only if the zoom did not change since ACTION_DOWN and
                // the finger moved under 20 pixels. Otherwise the event is ignored.
                if ((_mscale == _scale) && (mClickPosition.distance(event.getX(), event.getY()) < 20f)) {

                } else {
                    break;
                }

                // Converts the screen position to grid units (multiples of _tileSize) by removing
                // the pan offset and the zoom. doClick divides by _tileSize to get the cell.
                int tx = (int) ((event.getX() - _dx) / _scale);
                int ty = (int) ((event.getY() - _dy) / _scale);

                // A tap outside the grid only clears focus.
                if ((tx <= 0) || (tx >= _w) || (ty <= 0) || (ty >= _h)) {
                    focused = false;
                    break;
                }
                _parent.focus(this);
                doClick(tx, ty);
                if (Game.mKeyboard != null) {
                    if (_selectedWord == null) {
                    } else {
                        // With a keyboard present and a word selected, words that have a clue cell
                        // show their description without "- " in the tooltip. Words without one
                        // pass null.
                        _parent.showKeyboardTooltip(_selectedWord.HX != -1 ? _selectedWord.getDescription().replace("- ", "") : null);
                    }
                }
                _parent.showKeyboard(KeyboardView.KeyboardType.text, this);
                break;
        }

        // Always returns false, so the event is never reported as consumed.
        return false;
    }

    private void doClick(int px, int py) {
        if ((this.TileMatrix == null) || (this.ArrowsMatrix == null)) {
            return;
        }
        ScanItem old_word = this._selectedWord;

        _prevCursorX = CursorX;
        _prevCursorY = CursorY;

        // Grid units are turned into a cell index and clamped into the grid.
        CursorX = (int) (px / _tileSize);
        CursorY = (int) (py / _tileSize);
        CursorX = (CursorX < 0) ? 0 : CursorX;
        CursorY = (CursorY < 0) ? 0 : CursorY;
        CursorX = (CursorX >= this.Colls) ? (this.Colls - 1) : CursorX;
        CursorY = (CursorY >= this.Rows) ? (this.Rows - 1) : CursorY;
        //Проверяем, стоят ли здесь стрелки.
        boolean has_cons = false;
        boolean has_uncons = false;
        // Arrow ids 1, 2, 4, 6, 8, 10 and 14 count as one group and every other id as the second.
        // The groups matter only when both a horizontal and a vertical word pass through the cell.
        for (Arrow a : (ArrayList<Arrow>) this.ArrowsMatrix[CursorX][CursorY]) {
            if ((a.id == 1) || (a.id == 2) || (a.id == 4) || (a.id == 6) || (a.id == 8) || (a.id == 10) || (a.id == 14)) {
                has_cons = true;
            } else {
                has_uncons = true;
            }
        }
        findWords(CursorX, CursorY);
        // findWords leaves the horizontal word in mFindRet[0] and the vertical word in
        // mFindRet[1].
        ScanItem horizontal_word = mFindRet[0];
        ScanItem vertical_word = mFindRet[1];

        if (_selectedWord != null) _selectedWord.setSelected(false);

        ScanItem tmp = _selectedWord;

        ScanItem bestGuess = (horizontal_word != null) ? horizontal_word : vertical_word;

        // A tap inside the image area of the candidate word clears both words, so the image lookup
        // below decides the selection.
        if ((bestGuess != null && bestGuess.Data.iC > 0) &&
                (CursorX >= bestGuess.Data.iX) && (CursorX < (bestGuess.Data.iX + bestGuess.Data.iC)) &&
                (CursorY >= bestGuess.Data.iY) && (CursorY < (bestGuess.Data.iY + bestGuess.Data.iR))) {
            horizontal_word = vertical_word = null;
        }

        // A second tap on the same cell switches a horizontal selection to the vertical word when
        // one exists. A vertical selection switches to the horizontal word when one exists.
        // Otherwise the selection stays.
        if (this._selectedWord != null && _prevCursorY == CursorY && _prevCursorX == CursorX) {
            if (this._selectedWord.Horizontal && vertical_word != null) {
                this._selectedWord = vertical_word;
            } else if (this._selectedWord.Horizontal || horizontal_word == null) {
                this._selectedWord = this._selectedWord;
            } else {
                this._selectedWord = horizontal_word;
            }
            this._selectedWord.setSelected(true);
        } else if (this._selectedWord != null && (this._selectedWord == horizontal_word || this._selectedWord == vertical_word)) {
            this._selectedWord.setSelected(true);
        } else {
            if (horizontal_word != null && vertical_word != null) {// и по горизонтали, и по вертикали
                // Only first-group arrows pick the horizontal word, only second-group arrows pick
                // the vertical word, and a mix or no arrows falls back to horizontal.
                if (has_cons && !has_uncons && horizontal_word != null) {
                    this._selectedWord = horizontal_word;
                } else if (!has_cons && has_uncons && vertical_word != null) {
                    this._selectedWord = vertical_word;
                } else {//по-умолчанию берём горизонталь, если она есть
                    this._selectedWord = mFindRet[0] != null ? mFindRet[0] : mFindRet[1];
                }
            } else {
                this._selectedWord = horizontal_word != null ? horizontal_word : vertical_word;
            }

            if (this._selectedWord == null) { //Может быть, это - картинка?
                // With no word found, the last word whose image area contains the cell is
                // selected, and the cursor jumps to that word's first letter.
                for (ScanItem si : this._scanWords) {
                    if (si.Data.iC > 0 && CursorX >= si.Data.iX && CursorX < (si.Data.iX + si.Data.iC) &&
                            CursorY >= si.Data.iY && CursorY < (si.Data.iY + si.Data.iR)) {
                        this._selectedWord = si;
                        CursorX = this._selectedWord.X;
                        CursorY = this._selectedWord.Y;
                    }
                }
            }
            // Leaves with no word selected, since the previous selection was already unmarked
            // above.
            if (this._selectedWord == null) return;
            this._selectedWord.setSelected(true);
        }

        if (this._selectedWord != null) {
            if (old_word != this._selectedWord) {
                // Choosing a different word restarts the typed-character stream that keyPress
                // matches against the answer.
                mCharStream = "";
            }

            // A cursor inside the word's clue-cell area (HX, HY, HW, HH) moves to the word's first
            // letter cell.
            if ((CursorX >= this._selectedWord.HX) &&
                    (CursorX < (this._selectedWord.HX + this._selectedWord.HW)) &&
                    (CursorY >= this._selectedWord.HY) &&
                    (CursorY < (this._selectedWord.HY + this._selectedWord.HH))) {
                CursorX = this._selectedWord.X;
                CursorY = this._selectedWord.Y;
            }
        }

    }

    /**
     * Characters typed one at a time since the current word was selected; keyPress compares its
     * tail with the answer.
     */
    String mCharStream;

    @Override
    public boolean keyPress(KeyEvent event, ArrayList<String> possible_words, int scanKey, int pressKey) {
        String string = null;
        // From the suggestion list, picks the entry equal to the answer ignoring case, else the
        // first one of the answer's length, else the first entry. A choice that fails
        // R.string.word_regexp is swallowed by returning true.
        if (possible_words != null) {
            String word = null;
            if (_selectedWord != null) {
                for (String istr : possible_words) {
                    if (istr.equalsIgnoreCase(_selectedWord.Data.word)) {
                        word = istr;
                        break;
                    }
                }
                if (word == null) {
                    for (String istr : possible_words) {
                        if (istr.length() == _selectedWord.Data.word.length()) {
                            word = istr;
                            break;
                        }
                    }
                }
            }
            if (word == null) word = possible_words.get(0);

            if (word != null && !word.matches(Game.r.getString(R.string.word_regexp))) {
                return true;
            }
            string = word;
        }

        int code = 0;
        int u = 0;
        int action = KeyEvent.ACTION_UP;

        // A real KeyEvent replaces any suggestion string with its own characters and also supplies
        // the action, key code and unicode char.
        if (event != null) {
            action = event.getAction();
            string = event.getCharacters();
            code = event.getKeyCode();
            event.getScanCode();
            u = event.getUnicodeChar();
            event.getFlags();
        }

        // pressKey codes: 0, 3 and 4 are swallowed, 1 acts as delete, 2 as space, and any other
        // value is a character code.
        if (pressKey != -1) {
            switch (pressKey) {
                case 0:
                    return true;
                case 1:
                    code = KeyEvent.KEYCODE_DEL;
                    break;
                case 2:
                    code = KeyEvent.KEYCODE_SPACE;
                    u = 32;
                    break;
                case 3:
                    return true;
                case 4:
                    return true;
                default:
                    string = (new String(new char[]{(char) pressKey}));
                    break;
            }
        }

        // Only key releases are handled
        if (action == KeyEvent.ACTION_DOWN) {
            return false;
        }

        boolean autoKey = false;

        if (string == null) {
            autoKey = true;
        }

        if (_selectedWord == null) {
            return false;
        }

        int wStepX = CursorX - _selectedWord.X;
        int wStepY = CursorY - _selectedWord.Y;

        // Delete on a cell marked by isCheckFixed clears nothing; it only moves the cursor back to
        // the nearest unmarked cell of the word. On an unmarked cell it clears the letter and
        // steps back one cell, except at the word's first cell.
        if ((code == KeyEvent.KEYCODE_DEL)) {
            if (isCheckFixed(CursorX, CursorY)) {
                int _curorX = CursorX;
                int _curorY = CursorY;
                if (_selectedWord.Horizontal) {
                    for (; _curorX >= _selectedWord.X; --_curorX) {
                        if (!isCheckFixed(_curorX, CursorY)) {
                            CursorX = _curorX;
                            return false;
                        }
                    }
                } else {
                    for (; _curorY >= _selectedWord.Y; --_curorY) {
                        if (!isCheckFixed(CursorX, _curorY)) {
                            CursorY = _curorY;
                            break;
                        }
                    }
                }
                return false;
            }
            CharMatrix[CursorX][CursorY] = '\0';
            if (_selectedWord.Horizontal) {
                CursorX = ((wStepX > 0) ? (CursorX - 1) : CursorX);
            } else {
                CursorY = ((wStepY > 0) ? (CursorY - 1) : CursorY);
            }

            ensureCursorVisible();

            _selectedWord.checkFinished();

            changed();

            return true;
        }

        char[] keyChars = null;

        // Space writes one '\0', which empties the cell under the cursor.
        if (code == KeyEvent.KEYCODE_SPACE) {
            keyChars = new char[1];
        }

        // When no character string came in, keyCodeCorrect turns the key code into characters, and
        // only when Game.isRu() is true.
        if (autoKey && Game.isRu()) {
            keyChars = keyCodeCorrect(code, keyChars);
        }

        // As a last resort the key's unicode char is used; a key with none is ignored.
        if ((string == null || string.length() == 0) && keyChars == null) {
            if (u <= 0) {
                return false;
            }
            keyChars = new char[]{(char) u};
        }
        char[] putChars = keyChars == null ? string.toCharArray() : keyChars;

        putChars = new String(putChars).toUpperCase().toCharArray();

        // Only single characters enter the stream. When its last N characters, N being the answer
        // length, equal the answer ignoring case, setChars fills the whole word. For example
        // answer CAT with stream XCAT matches on CAT.
        if (putChars.length == 1) {
            mCharStream += putChars[0];
        }

        if (_selectedWord != null && mCharStream.length() >= _selectedWord.Data.word.length()) {
            String test = mCharStream.substring(mCharStream.length() - _selectedWord.Data.word.length(), mCharStream.length());
            if (test.equalsIgnoreCase(_selectedWord.Data.word)) {
                _selectedWord.setChars(test.toCharArray());
                _selectedWord.checkFinished();
                if (com.obnevo.puzzlemagazine.Settings.SCAN_VIBRO_ON_CORRECT)
                    Game.mVibrator.vibrate(100);
                if (com.obnevo.puzzlemagazine.Settings.PLAY_SOUND_ON_CORRECT)
                    MagazineUI.playPool(MagazineUI.sound_correct);

                recalcFinishedWords();
                _parent.redraw();

                return true;
            }
        }

        // The finished state is captured before writing, so feedback below fires only on the
        // change from unfinished to finished.
        boolean is_finished = _selectedWord.checkFinished();

        //Находится ли искомое слово в самом начале?
        if (_selectedWord.match(putChars)) {
            for (int i = 0; i < _selectedWord.WordLength; ++i) {
                if (_selectedWord.Horizontal) {
                    CharMatrix[_selectedWord.X + i][_selectedWord.Y] = putChars[i];
                } else {
                    CharMatrix[_selectedWord.X][_selectedWord.Y + i] = putChars[i];
                }
            }
            _selectedWord.pointCursor(100);
            //Уже готово
            putChars = new char[0];
        }

        // Writes from the cursor, stopping at the word's end or when the input runs out. A marked
        // cell is never overwritten: a matching letter just advances the cursor (not past the last
        // cell), and that input character is dropped either way. Each written cell is marked with
        // setCheckFixed.
        if (_selectedWord.Horizontal && (wStepX < _selectedWord.WordLength)) {//Пишем горизонтально
            int remaining = _selectedWord.WordLength - (CursorX - _selectedWord.X);
            for (int j = 0; j < remaining && j < putChars.length; ++j) {
                if (isCheckFixed(CursorX, CursorY)) {
                    if (CharMatrix[CursorX][CursorY] == putChars[j]) {
                        CursorX += ((CursorX != (_selectedWord.WordLength + _selectedWord.X - 1)) ? 1 : 0);
                    }
                    continue;
                }

                CharMatrix[CursorX][CursorY] = putChars[j];
                setCheckFixed(CursorX, CursorY, true);

                boolean need_start = true;

                // The cursor moves to the first empty cell at or after it within the word. For
                // example, with a word at X=2 of length 4, a letter written at 2, cell 3 filled
                // and cell 4 empty, the cursor goes to 4.
                for (int k = CursorX;
                     k < (_selectedWord.X + _selectedWord.WordLength);
                     ++k) {//Ищем новое место для курсора.
                    if (CharMatrix[k][CursorY] == '\0') {
                        CursorX = k;
                        need_start = false;
                        break;
                    }
                }

                // When no empty cell remains and the next cell is marked, the cursor goes to the
                // first later cell that is empty or unmarked.
                if (need_start) {
                    if (isCheckFixed(CursorX + 1, CursorY)) {
                        for (int k = CursorX + 1;
                             k < (_selectedWord.X + _selectedWord.WordLength);
                             ++k) {//Ищем новое место для курсора.
                            if (CharMatrix[k][CursorY] == '\0' || !isCheckFixed(k, CursorY)) {
                                CursorX = k;
                                break;
                            }
                        }
                    }
                }
                CursorX = (CursorX < 0) ? 0 : CursorX;
                CursorX = (CursorX >= this.Colls) ? (this.Colls - 1) : CursorX;
            }
        } else if (!_selectedWord.Horizontal && (wStepY < _selectedWord.WordLength)) {//Пишем вертикально
            // Same procedure as the horizontal branch, moving down the rows instead of across the
            // columns.
            int remaining = _selectedWord.WordLength - (CursorY - _selectedWord.Y);
            for (int j = 0; j < remaining && j < putChars.length; ++j) {
                if (isCheckFixed(CursorX, CursorY)) {
                    if (CharMatrix[CursorX][CursorY] == putChars[j]) {
                        CursorY += ((CursorY != (_selectedWord.WordLength + _selectedWord.Y - 1)) ? 1 : 0);
                    }
                    continue;
                }

                CharMatrix[CursorX][CursorY] = putChars[j];

                setCheckFixed(CursorX, CursorY, true);

                boolean need_start = true;

                for (int k = CursorY;
                     k < (_selectedWord.Y + _selectedWord.WordLength);
                     ++k) {//Ищем новое место для курсора.
                    if (CharMatrix[CursorX][k] == '\0') {
                        CursorY = k;
                        need_start = false;
                        break;
                    }
                }


                if (need_start) {
                    if (isCheckFixed(CursorX, CursorY + 1)) {
                        for (int k = CursorY + 1;
                             k < (_selectedWord.Y + _selectedWord.WordLength);
                             ++k) {//Ищем новое место для курсора.
                            if (CharMatrix[CursorX][k] == '\0' || !isCheckFixed(CursorX, k)) {
                                CursorY = k;
                                break;
                            }
                        }
                    }
                }
                CursorY = (CursorY < 0) ? 0 : CursorY;
                CursorY = (CursorY >= this.Rows) ? (this.Rows - 1) : CursorY;
            }
        }

        // Keeps the cursor inside the word's span on both axes after any movement.
        CursorX = (CursorX < _selectedWord.X) ? _selectedWord.X : (CursorX >= (_selectedWord.X + _selectedWord.WordLength)) ? (_selectedWord.X + _selectedWord.WordLength - 1) : CursorX;
        CursorY = (CursorY < _selectedWord.Y) ? _selectedWord.Y : (CursorY >= (_selectedWord.Y + _selectedWord.WordLength)) ? (_selectedWord.Y + _selectedWord.WordLength - 1) : CursorY;

        // Vibration, sound and the recalculation of finished words happen only when this keystroke
        // completed the word.
        if (!is_finished && _selectedWord.checkFinished()) //Находим новые случившиеся пересечения
        {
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
    public boolean hasHelp() {
        // Help needs a selected word and hints left enabled in the settings.
        return _selectedWord != null && !mSett.no_hints;
    }

    @Override
    public String helpPreviewText() {
        if (_selectedWord == null) return null;

        // A word with a clue cell previews its trimmed description. A word without one previews
        // its current letters, with each space from getWord() shown as '*', so "C T" becomes
        // "C*T".
        if (_selectedWord.HX != -1 && _selectedWord.HY != -1) {
            return _selectedWord.Data.description != null ? _selectedWord.Data.description.trim() : null;
        } else {
            String description = "";
            char[] tmpchars = _selectedWord.getWord().toCharArray();
            for (int i = 0; i < tmpchars.length; ++i) {
                description += ((' ' == tmpchars[i]) ? "*" : tmpchars[i]);
            }
            return description;
        }
    }
}
