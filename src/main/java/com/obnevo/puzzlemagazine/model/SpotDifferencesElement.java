package com.obnevo.puzzlemagazine.model;

/**
 * Style of a spot-the-differences element. The second picture box (x2, y2, width2, height2) is
 * used only when width2 and height2 are above 0; cursor_size 0 hides the tap marker.
 */
public class SpotDifferencesElement extends PageObjectElement
{
	public ElementColor
		ellipse_color = new ElementColor("255,0,0"),
		ellipse2_color = new ElementColor("255,0,0");
	public boolean ellipse2_draw;

	public ElementColor
		border_color = new ElementColor("0,0,0"),
		text_color = new ElementColor("0,0,0"),
		select_color = new ElementColor("170,200,230,128");
	public float border_width = 1;

	public int
		x2 = 0,
		y2 = 0,
		width2 = 0,
		height2 = 0;

	public int cursor_size = 0;

	/**
	 * Fades the colours of a solved puzzle to alpha 0.1 in place.
	 */
	public void setTransparent() {
		ellipse_color.setA(.1f);
		ellipse2_color.setA(.1f);
		border_color.setA(.1f);
		text_color.setA(.1f);
		select_color.setA(.1f);
	}
}
