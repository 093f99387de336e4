// Plain stand-in for the com.angle engine's bitmap font. Glyph sizes come from android.graphics.Paint
// with the given typeface and size: charWidth is the advance (at least a fifth of the size, so text
// stays measurable where the platform measures nothing), mHeight the line height. mTexture is a
// small blank texture; no glyphs are rendered, and charTextureInt gives a crop of the glyph's size.
package com.angle;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Typeface;

public class AngleFont {
	public AngleTexture mTexture;
	/** Line height in texture pixels, > 0. */
	public int mHeight;

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final int mMinWidth;

	public AngleFont(AngleTextureEngine engine, Typeface typeface, float size) {
		mPaint.setTypeface(typeface);
		mPaint.setTextSize(size);
		Paint.FontMetricsInt fm = mPaint.getFontMetricsInt();
		mHeight = fm.descent - fm.ascent;
		if (mHeight <= 0)
			mHeight = Math.max(1, Math.round(size));
		mMinWidth = Math.max(1, Math.round(size / 5));
		mTexture = new AngleBitmapTexture(engine, Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888));
	}

	/**
	 * Advance of the glyph in texture pixels, > 0.
	 */
	public int charWidth(char c) {
		float w;
		synchronized (mPaint) {
			w = mPaint.measureText(String.valueOf(c));
		}
		return Math.max(mMinWidth, Math.round(w));
	}

	/**
	 * Fills the glyph's crop rectangle {x, y + height, width, -height}.
	 */
	public void charTextureInt(char c, int[] crop) {
		crop[0] = 0;
		crop[1] = mHeight;
		crop[2] = charWidth(c);
		crop[3] = -mHeight;
	}
}
