// Plain stand-in for the com.angle engine's text label. It keeps the text, position (mPosition:
// x per alignment, y the top edge), scale and colour, and measures the text with its font:
// width = sum of charWidth x mScale, height = font mHeight x mScale. draw() renders nothing.
package com.angle;

import javax.microedition.khronos.opengles.GL10;

public class AngleString {
	public AngleFont mFont;
	public String mString;
	public String mOrigString;
	public AngleVector mPosition = new AngleVector();
	public float mScale = 1;
	public float mRed, mGreen, mBlue, mAlpha;
	public int mDisplayWidth;

	/**
	 * alignment: 0 left, 1 centred on mPosition.mX, 2 right (only drawing would use it).
	 */
	public AngleString(AngleFont font, String text, int x, int y, int alignment) {
		this(font, text, x, y, alignment, 1, 1, 1, 1);
	}

	public AngleString(AngleFont font, String text, int x, int y, int alignment, float red, float green, float blue, float alpha) {
		mFont = font;
		mString = text;
		mOrigString = text;
		mPosition.mX = x;
		mPosition.mY = y;
		mRed = red;
		mGreen = green;
		mBlue = blue;
		mAlpha = alpha;
	}

	public void set(String text) {
		mString = text;
		mOrigString = text;
	}

	public void color(float red, float green, float blue, float alpha) {
		mRed = red;
		mGreen = green;
		mBlue = blue;
		mAlpha = alpha;
	}

	public void setScale(float scale) {
		mScale = scale;
	}

	public float getWidth() {
		String s = mString;
		if (s == null)
			return 0;
		int w = 0;
		for (int i = 0; i < s.length(); i++)
			w += mFont.charWidth(s.charAt(i));
		return w * mScale;
	}

	public float getHeight() {
		return mFont.mHeight * mScale;
	}

	public void draw(GL10 gl) {
	}
}
