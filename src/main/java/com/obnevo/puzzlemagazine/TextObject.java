/*
 * Draws one text element on a canvas. renderTex sets up the paint from the element's settings,
 * scales the canvas about the drawing point, then runs TextHelper's parse, impose and render in
 * order.
 */
package com.obnevo.puzzlemagazine;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.obnevo.puzzlemagazine.model.ImposeItem;
import com.obnevo.puzzlemagazine.model.TextElement;

import java.util.ArrayList;

public class TextObject {

    private final TextElement _settings;

    public TextObject(TextElement settings) {
        _settings = settings;
    }

    public void renderTex(Paint paint, Canvas canvas, float pointX, float pointY, float w, float h, float scale) {
        // Fixes the shared settings object itself, since impose returns nothing for fewer than one
        // column.
        if (_settings.cols_count < 1)
            _settings.cols_count = 1;
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTextScaleX(1);
        paint.setFakeBoldText(false);
        paint.setTypeface(_settings.mTypefaceAsset != null ? _settings.mTypefaceAsset : Typeface.create(_settings.font, _settings.typeface));
        paint.setSubpixelText(true);
        paint.setLinearText(true);
        // Must be set before impose, which measures widths with this paint.
        paint.setTextSize(_settings.size);
        canvas.save();
        canvas.scale(scale, scale, pointX, pointY);
        ArrayList<ImposeItem> result = TextHelper.impose(_settings, TextHelper.parse(_settings.text), paint);
        TextHelper.render(_settings, result, paint, canvas, pointX, pointY);
        canvas.restore();
    }

}
