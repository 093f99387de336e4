/*
 * Style defaults for this puzzle element: cell fill and borders, an outer border of width 0, text
 * color and a black selection color at alpha 126, about half opaque.
 */
package com.obnevo.puzzlemagazine.model;

public class HitoriElement extends PageObjectElement {

	public ElementColor 
		cell_color = new ElementColor("255,255,255"),
		cell_border_color = new ElementColor("0,0,0");
		  
	public float		cell_border_width = 1;
	
	public ElementColor
		outer_border_color = new ElementColor("0,0,0");

	public float outer_border_width = 0;
	
	public ElementColor
		text_color = new ElementColor("0,0,0");

	public ElementColor 
		select_color = new ElementColor("0,0,0,126");

   
}
