package com.obnevo.puzzlemagazine.model;

import android.graphics.Typeface;

/**
 * Block of text laid out in cols_count columns. line_height multiplies the text size, and
 * hr_margin is all zero until the hr_margin attribute is read.
 */
public class TextElement extends PageElement {
	public String text;
	public String font;
	public float size;
	public ElementColor color;
	public TextAlign align = TextAlign.left;
	public VerticalAlign vertical_align;
	public int typeface = Typeface.NORMAL;
	public Typeface mTypefaceAsset;

	public int
		cols_count = 1,
		cols_margin = 0;
	public float
		line_height = 1;

	public String hr_img;
	public ElementMargin hr_margin = new ElementMargin(null);
	public int
		hr_width = 0,
		hr_height = 0;
}
