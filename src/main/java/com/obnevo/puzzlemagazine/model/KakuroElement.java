/*
 * Style defaults for this puzzle element: cell, header and border colors, grid and border stroke
 * sizes, text colors, and three partly transparent overlays for selection, highlight and fixed
 * cells.
 */
package com.obnevo.puzzlemagazine.model;

public class KakuroElement extends PageObjectElement
{
	public ElementColor
		cell_color = new ElementColor("255,255,255"),
		cell_border_color = new ElementColor("0,0,0"),
		header_cell_color = new ElementColor("0,0,0"),
		border_color = new ElementColor("0,0,0"),
		header_border_color = new ElementColor("255,255,255")
		;
	public float
		grid_stroke_size = 1;

	public float
		border_stroke_size = 2;
		
	public ElementColor
		text_color = new ElementColor("0,0,0"),
		header_text_color = new ElementColor("255,255,255");
	
	/**
	 * Alphas of 128, 60 and 30 out of 255 make these overlays progressively fainter.
	 */
	public ElementColor 
		select_color = new ElementColor("170,200,230,128"),
		highlight_color = new ElementColor("255,0,0,60"),
		fixed_color = new ElementColor("50,100,200,30");

    	

    
}
