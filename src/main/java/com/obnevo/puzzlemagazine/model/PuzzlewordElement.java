package com.obnevo.puzzlemagazine.model;

import android.graphics.Point;

/**
 * Style of a puzzleword element. task_coords, from "x,y;x,y", is null unless given.
 */
public class PuzzlewordElement extends PageObjectElement
{
	public ElementColor
		cell_color = new ElementColor("255,255,255"),
		cell_border_color = new ElementColor("0,0,0");
	public float cell_border_width = 1;

	public ElementColor
		text_color = new ElementColor("0,0,0"),
		hole_color = new ElementColor("0,0,0");

	public ElementColor
		outer_border_color = new ElementColor("0,0,0");
	public float outer_border_width = 2;

	public ElementColor
		delimiter_border_color = new ElementColor("0,0,0");
	public float delimiter_border_width = 2;

	public float
		task_x,
		task_y,
		task_margin;
	public Point[] task_coords;

	/**
	 * Fades the colours of a solved puzzle to alpha 0.1 in place.
	 */
	public void setTransparent() {
		cell_color.setA(.1f);
		cell_border_color.setA(.1f);
		text_color.setA(.1f);
		hole_color.setA(.1f);
		outer_border_color.setA(.1f);
		delimiter_border_color.setA(.1f);
	}
}
