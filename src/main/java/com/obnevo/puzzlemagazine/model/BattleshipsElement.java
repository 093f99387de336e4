/*
 * Style settings for this puzzle element: colors and stroke widths for cells, header cells, the
 * outer border, text, ships, task ships and errors, all held in public fields with defaults.
 */
package com.obnevo.puzzlemagazine.model;

public class BattleshipsElement extends PageObjectElement {

	/**
	 * ElementColor strings are "r,g,b" or "r,g,b,a" with components from 0 to 255; alpha is 255
	 * when omitted.
	 */
	public ElementColor 
		cell_color = new ElementColor("255,255,255"),
		cell_border_color = new ElementColor("0,0,0");
		  
	public float		cell_border_width = 1;

	public ElementColor 
	header_cell_color = new ElementColor("255,255,255"),
	header_border_color = new ElementColor("0,0,0");

	public float
	header_border_width = 0;

	public ElementColor
		outer_border_color = new ElementColor("0,0,0");

	public float outer_border_width = 0;

	public ElementColor
		text_color = new ElementColor("0,0,0");

	public ElementColor
		header_text_color = new ElementColor("0,0,0");

	public ElementColor
		ship_color = new ElementColor("0,0,0"),
		ship_marked_color = new ElementColor("90,90,90");
	public ElementColor
		task_ship_color = new ElementColor("60,60,60");

	public float 
		task_ship_scale = 1;

	/**
	 * Alpha 180 of 255 makes the error color partly transparent.
	 */
	public ElementColor
		error_color = new ElementColor("255,0,0,180");

	public String
		ship_tex;

	public Boolean
		task_ship_inline = false;
	
	public float 
		ships_x = -1, ships_y = -1, ships_w = -1, ships_h = -1;
}
