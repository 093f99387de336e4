/*
 * Style defaults for this puzzle element: colors and stroke widths for cells, header cells and the
 * outer, inner and delimiter borders, plus text, selection, mark and number-overlay colors, all
 * public so each can be replaced field by field.
 */
package com.obnevo.puzzlemagazine.model;

public class FilipinoElement extends PageObjectElement
{
	public ElementColor 
		cell_color = new ElementColor("255,255,255"),
		cell_border_color = new ElementColor("0,0,0");
		  
	public float		cell_border_width = 1;

	public ElementColor 
	header_cell_color = new ElementColor("255,255,255"),
	header_border_color = new ElementColor("0,0,0");

	public float
	header_border_width = 1;

	public ElementColor
		outer_border_color = new ElementColor("0,0,0");

	public float outer_border_width = 2;
	
	public ElementColor
		inner_border_color = new ElementColor("0,0,0");
	
	public float 
		inner_border_width = 2;

	public ElementColor
		delimiter_border_color = new ElementColor("0,0,0");
	
	public float 
		delimiter_border_width = 2;

	public ElementColor
		text_color = new ElementColor("0,0,0");

	public ElementColor
		header_text_color = new ElementColor("255,255,255");

	/**
	 * Alpha 128 of 255 leaves the selection color about half opaque.
	 */
	public ElementColor
		select_color = new ElementColor("170,200,230,128");

	public ElementColor 
		mark_color = new ElementColor("0,0,0"), 
		mark_line_color = new ElementColor("255,255,255");
	
	/**
	 * select_num_color is white at alpha 150, while path_num_color is fully opaque.
	 */
	public ElementColor 
		select_num_color = new ElementColor("255,255,255,150"),
		path_num_color = new ElementColor("255,255,255");
	
	public ElementColor 
		select_num_text_color = new ElementColor("0,0,0");
		
	public float 
		select_num_size = 200;
}
