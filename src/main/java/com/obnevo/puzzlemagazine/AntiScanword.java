package com.obnevo.puzzlemagazine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.angle.AngleSurfaceView;
import com.angle.AngleVector;
import com.obnevo.puzzlemagazine.model.ImposeItem;
import com.obnevo.puzzlemagazine.model.PageObjectElement;
import com.obnevo.puzzlemagazine.model.PageObjectSubType;
import com.obnevo.puzzlemagazine.model.TextItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class AntiScanword extends AmericanScanword {

    private AngleVector mClickPosition = new AngleVector();
    private float _mscale;
    int _prevCursorY = 0;
    int _prevCursorX = 0;

    public AntiScanword(AngleSurfaceView gml, Context c, PageScreen mScreen, PageObjectElement sett) {
        super(gml, c, mScreen, sett);

        // marked cells of the initial grid become holes (6), all others open cells (0)
        for (int i = 0; i < Rows; i++)
            for (int j = 0; j < Colls; j++)
                TileMatrix[j][i] = Grid.mInitData[j][i] == '\u0001' ? 6 : 0;

        if ( sett.sub_type == null) sett.sub_type = PageObjectSubType.antiScanwordBase;
        if ( sett.sub_type == PageObjectSubType.antiScanwordClassicGrid) setClueNumbers();
    }

    @Override
    public void renderTex(Paint paint, Canvas canvas, float x, float y, float _width, float _height, float scale, float _qx, float _qy) {
        float _scale = Math.min(_height / _h, _width / _w);
        float cell_size = _tileSize * _scale;
        renderCells(paint, canvas, x, y, cell_size, _scale);
        if (mSett.sub_type == PageObjectSubType.antiScanwordBase) renderText(paint, canvas, x, y, cell_size, _scale);
        if (Grid.mKeywordChars != null) renderKeywordText(paint, canvas, x, y, cell_size, _scale);

        renderQuest(paint, canvas, scale, _qx, _qy);
        if (isDone()) renderLetters(paint, canvas, x,y, cell_size, _scale);
    }

    private void renderCells(Paint paint, Canvas canvas, float x, float y, float cell_size, float _scale) {
        Paint stroke = new Paint();
        stroke.setColor(mSett.cell_border_color.getColor());

        float stroke_size = (float)Math.floor(mSett.grid_stroke_size * _scale);
        if (stroke_size < 1) stroke_size = 1;
        float ds = stroke_size / 2;
        stroke.setStrokeWidth(stroke_size);
        stroke.setStyle(Paint.Style.STROKE);

        Paint cell = new Paint();
        cell.setStyle(Paint.Style.FILL);

        Bitmap back_image = null;
        if (mSett.header_image != null)
        {
            back_image = DBUtil.readMemoryFriendlyBitmap(DBUtil.DataPath + _parent.Magazine.id + "/" + mSett.header_image, true);
        }

        Paint paint_back = new Paint();
        paint_back.setColor(Color.argb(mSett.header_color.a, mSett.header_color.r, mSett.header_color.g, mSett.header_color.b));
        for (int j = 0; j < Rows; j++)
            for (int i = 0; i < Colls; i++) {
                int cellBackColor = mSett.cell_color.getColor();
                cell.setColor(cellBackColor);

                switch (TileMatrix[i][j]) {
                    case 1:
                    case 3:
                        cell.setColor(mSett.header_color.getColor());
                        break;
                    case 6:
                        cell.setColor(mSett.hole_color.getColor());
                        break;
                }

                canvas.drawRect(x + i * cell_size, y + j * cell_size, x + (i + 1) * cell_size, y + (j + 1) * cell_size, cell);

                if (TileMatrix[i][j] != 6)
                    canvas.drawRect(x + i * cell_size, y + j * cell_size, x + (i + 1) * cell_size, y + (j + 1) * cell_size, stroke);
                else {
                    // holes show the header image inside the cell border
                    if (back_image != null)
                        canvas.drawBitmap(back_image, new Rect(0, 0, back_image.getWidth(), back_image.getHeight()), new RectF(x + i * cell_size + ds, y + j * cell_size + ds, x + (i + 1) * cell_size - ds, y + (j + 1) * cell_size - ds), paint);

                }
            }

        for (ScanItem w : _scanWords)
            if (w.HW > 1 || w.HH > 1) {
                float ly = y + w.HY * cell_size;
                float lx = x + w.HX * cell_size;
                float width = w.HW * cell_size;
                float height = w.HH * cell_size;

                cell.setColor(mSett.cell_color.getColor());
                canvas.drawRect(lx + ds, ly + ds, lx + width - ds, ly + height - ds, cell);
                cell.setColor(mSett.header_color.getColor());
                canvas.drawRect(lx + ds, ly + 1 * ds, lx + width - ds, ly + height - ds, cell);
            }

        renderBorders(cell_size, x, y, _scale, canvas);
        renderDividers(cell_size, x, y, _scale, canvas, stroke);
    }

    protected void renderKeywordText(Paint fill, Canvas canvas, float x, float y, float cell_size, float _scale) {
        int fillColor = isDone() ? Color.argb(70,0,0,0) : Color.BLACK;
        fill.setColor(fillColor);
        fill.setLinearText(true);

        fill.setStyle(Paint.Style.FILL);
        fill.setAntiAlias(true);

        fill.setTextAlign(Paint.Align.LEFT);
        fill.setTextScaleX(0.75f);
        fill.setTypeface(Typeface.DEFAULT_BOLD);
        fill.setFakeBoldText(true);
        fill.setTextSize((int) (cell_size / 3));

        float y0 = fill.getTextSize() - 2;
        for (int j = 0; j < Rows; j++) {
            for (int i = 0; i < Colls; i++) {
                float lx = x + i * cell_size + 4 * _scale;
                float ly = y + j * cell_size + y0;
                if (Grid.mKeywordChars[i][j] == null) continue;

                canvas.drawText("" + Grid.mKeywordChars[i][j], lx, ly, fill);
            }
        }
    }

    @Override
    protected void renderText(Paint textHits, Canvas canvas, float x, float y, float cell_size, float _scale) {
        textHits.setColor(mSett.header_text_color.getColor());
        textHits.setLinearText(true);
        textHits.setStyle(Paint.Style.FILL);
        textHits.setAntiAlias(true);

        textHits.setTextAlign(Paint.Align.LEFT);
        textHits.setTypeface(Typeface.DEFAULT_BOLD);
        float margin = cell_size / 2;

        textHits.setTextSize(margin * mSett.text_scale);

        // column numbers above the grid
        for (int i = 0; i < Colls; i++) {
            float textH = textHits.getTextSize() / 2 - 4*_scale;
            float lx = x + i * cell_size + margin;
            float ly = y + -1*cell_size + margin + textH;
            canvas.drawText("" + (i + 1), lx, ly, textHits);
        }

        // row numbers left of the grid
        for (int i = 0; i < Rows; i++) {
            float textH = textHits.getTextSize() / 2 - 4*_scale;
            float lx = x + -1*cell_size + margin - textHits.measureText("" + (i + 1))/2;
            float ly = y + i * cell_size + margin + textH;
            canvas.drawText("" + (i + 1), lx, ly, textHits);
        }
    }

    private void renderLetters(Paint paint, Canvas canvas, float x, float y, float cell_size, float _scale) {
        paint.setColor(mSett.text_color.getColor());
        paint.setLinearText(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);

        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextScaleX(1);
        paint.setTypeface(Game.mDefaultCrossFontTypeFace);
        float sz = 0.6f;
        paint.setTextSize(sz * cell_size);
        for (int j = 0; j < Rows; j++)
            for (int i = 0; i < Colls; i++)
                if ((CharMatrix[i][j] != 0)) {
                    float letter_margin = cell_size / 2;
                    float ly = y + j * cell_size + letter_margin + paint.getTextSize() / 2 - 4*_scale;
                    float lx = x + i * cell_size + letter_margin;
                    canvas.drawText("" + CharMatrix[i][j], lx, ly, paint);
                }
    }

    private void renderQuest(Paint paint, Canvas canvas, float scale, float nqx, float nqy) {
        if (mSett.quest.x == -1 || mSett.quest.y == -1 || mSett.quest.width == -1 || mSett.quest.height == -1)
            return;

        if (mSett.quest.cols_count < 1) return;

        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);

        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTextScaleX(1);
        paint.setFakeBoldText(false);
        paint.setTypeface(Typeface.create(mSett.quest.font, Typeface.NORMAL));

        paint.setColor(mSett.quest.color.getColor());
        paint.setSubpixelText(true);
        paint.setLinearText(true);

        paint.setFlags(paint.getFlags() | Paint.LINEAR_TEXT_FLAG);
        paint.setTextSize(mSett.quest.size);


        float qx = scale * mSett.quest.x - nqx;
        float qy = scale * mSett.quest.y - nqy;

        String line_h = "";
        String line_v = "";
        String quest_h = "";
        String quest_v = "";
        String color_h = Integer.toHexString(mSett.quest.color.getColor());
        String color_v = Integer.toHexString(mSett.quest_color_complete.getColor());

        if ( mSett.sub_type == PageObjectSubType.antiScanwordBase) {
            // clues grouped by row number
            for (int i = 0; i < Rows; i++, line_h = "") {
                for (ScanItem w : _scanWords)
                    if ((w != null) && (w.Data != null) && (w.Data.description != null)) {
                        if (w.Horizontal && (w.Y == i)) {
                            line_h = line_h + "\\c" + (!w.IsFixed ? color_h : color_v) + w.Data.description + "\\c. " + (mSett.one_clue_per_row ? "\\n" : "");
                        }
                    }
                if (line_h.length() > 0) quest_h = quest_h + "\\b" + (i + 1) + ".\\b\\s" + line_h;
            }

            // clues grouped by column number
            for (int i = 0; i < Colls; i++, line_v = "") {
                for (ScanItem w : _scanWords)
                    if ((w != null) && (w.Data != null) && (w.Data.description != null)) {
                        if (!w.Horizontal && (w.X == i)) {
                            line_v = line_v + "\\c" + (!w.IsFixed ? color_h : color_v) + w.Data.description + "\\c. " + (mSett.one_clue_per_row ? "\\n" : "");
                        }
                    }
                if (line_v.length() > 0) quest_v = quest_v + "\\b" + (i + 1) + ".\\b\\s" + line_v;
            }
        } else if (mSett.sub_type == PageObjectSubType.antiScanwordClassicGrid)
        {
            String hided = Integer.toHexString(mSett.delimiter_color.getColor());
            ArrayList<ScanItem> itemsH = new ArrayList<ScanItem>();
            ArrayList<ScanItem> itemsV = new ArrayList<ScanItem>();
            for (ScanItem w : _scanWords)
                if ((w != null) && (w.Data != null) && (w.Data.description != null)) {
                    if (w.Horizontal)
                        itemsH.add(w);
                    else
                        itemsV.add(w);
                }

            if (mSett.hide_horizontal_numbers) {
                Collections.sort(itemsH, new Comparator<ScanItem>() {
                    @Override
                    public int compare(ScanItem itm1, ScanItem itm2) {
                        if ((itm1 == null) || (itm2==null)) return 0;
                        return itm1.Data.description.compareTo(itm2.Data.description);
                    }
                });
            }

            for (ScanItem w : itemsH) {
                quest_h = quest_h + (quest_h.equals("") ? "" : " ") + "\\c" + (!w.IsFixed ? color_h : color_v) + w.Data.description + "\\c" + ((mSett.hide_horizontal_numbers) ? ("\\c"+hided+mSett.char_delim + "\\c") : "") + (mSett.one_clue_per_row ? "\\n" : "");
            }

            if (mSett.hide_vertical_numbers) {
                Collections.sort(itemsV, new Comparator<ScanItem>() {
                    @Override
                    public int compare(ScanItem itm1, ScanItem itm2) {
                        if ((itm1 == null) || (itm2==null)) return 0;
                        return itm1.Data.description.compareTo(itm2.Data.description);
                    }
                });
            }

            for (ScanItem w : itemsV) {
                quest_v = quest_v + (quest_v.equals("") ? "" : " ") + "\\c" + (!w.IsFixed ? color_h : color_v) + w.Data.description + "\\c" + ((mSett.hide_vertical_numbers) ? ("\\c"+hided+mSett.char_delim + "\\c") : "") + (mSett.one_clue_per_row ? "\\n" : "");
            }
        }

        ArrayList<TextItem> parseResults = new ArrayList<>();
        parseResults.addAll(TextHelper.parse(mSett.quest_hor_header));
        parseResults.addAll(TextHelper.parse(quest_h));
        parseResults.addAll(TextHelper.parse(mSett.quest_ver_header));
        parseResults.addAll(TextHelper.parse(quest_v));

        canvas.save();

        canvas.scale(scale,scale, qx, qy);
        ArrayList<ImposeItem> imposeItems = TextHelper.impose(mSett.quest, parseResults, paint);

        TextHelper.render(mSett.quest, imposeItems, paint, canvas, qx, qy);

        canvas.restore();
    }

    @Override
    protected void doClick(int nx, int ny) {
        if (TileMatrix == null) return;

        _prevCursorX = CursorX;
        _prevCursorY = CursorY;

        CursorX = (int)(nx / _tileSize);
        CursorY = (int)(ny / _tileSize);
        CursorX = CursorX < 0 ? 0 : CursorX;
        CursorY = CursorY < 0 ? 0 : CursorY;
        CursorX = CursorX >= Colls ? Colls - 1 : CursorX;
        CursorY = CursorY >= Rows ? Rows - 1 : CursorY;

        ScanItem[] words = findWordsAmerican(CursorX, CursorY);
        _selectedWord = words != null ? words[0] != null ? words[0] : words[1] : null;
        boolean selectHor = selectHorizontal;
        // a repeated click on the same cell switches the direction
        if ((_prevCursorY == CursorY) && (_prevCursorX == CursorX))
            selectHor = !selectHor;
        boolean ok = doSelect(selectHor);
        if (!ok)
            doSelect(!selectHorizontal);

        if ((TileMatrix[CursorX][CursorY] == 1) || (TileMatrix[CursorX][CursorY] == 3))
            if ((_prevCursorX == CursorX) || (_prevCursorY == CursorY)) {
                CursorX = _prevCursorX;
                CursorY = _prevCursorY;
            }

        // step onto the next tile of type 0 or 2 in the selected direction, forward first, then back
        if (TileMatrix[CursorX][CursorY] != 0) {
            if (selectHorizontal) {
                ok = false;
                for (int i = CursorX; i < Colls; i++)
                    if ((TileMatrix[i][CursorY] == 0) || (TileMatrix[i][CursorY] == 2)) {
                        CursorX = i;
                        ok = true;
                        break;
                    }
                if (!ok)
                    for (int i = CursorX; i >= 0; i--)
                        if ((TileMatrix[i][CursorY] == 0) || (TileMatrix[i][CursorY] == 2)) {
                            CursorX = i;
                            break;
                        }
            } else {
                ok = false;
                for (int i = CursorY; i < Rows; i++)
                    if ((TileMatrix[CursorX][i] == 0) || (TileMatrix[CursorX][i] == 2)) {
                        CursorY = i;
                        ok = true;
                        break;
                    }
                if (!ok)
                    for (int i = CursorY; i >= 0; i--)
                        if ((TileMatrix[CursorX][i] == 0) || (TileMatrix[CursorX][i] == 2)) {
                            CursorY = i;
                            break;
                        }
            }
        }

        if (_selectedWord == null) SelectWord();

    }
}
