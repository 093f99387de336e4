/*
 * Style defaults for this puzzle element, plus setTransparent to fade most of its colors at once.
 */
package com.obnevo.puzzlemagazine.model;

public class HexwordElement extends PageObjectElement {
	public ElementColor 
		select_color = new ElementColor("170,200,230,128");
		  
	public ElementColor 
		cell_color = new ElementColor("255,255,255"),
		border_color = new ElementColor("0,0,0");
	public float
		border_width = 1;
		
	public ElementColor
		header_color = new ElementColor("255,255,0"),
		header_border_color = new ElementColor("255,128,0");
	public float
		header_border_width = 2;

	public ElementColor
		text_color = new ElementColor("90,90,100");
	
	public ElementColor
		fixed_color = new ElementColor("50,100,200,30");


	public ElementColor
		header_text_color = new ElementColor("0,0,0");
	
	public ElementColor
		arrow_color = new ElementColor("0,0,0");

    /**
     * Sets alpha 0.1 (a=25) on eight colors and leaves cell_color opaque; setA mutates in place,
     * so the change lasts for this instance, and repeat calls are harmless because alpha is set
     * rather than scaled.
     */
    public void setTransparent(){
        fixed_color.setA(.1f);
        select_color.setA(.1f);
        text_color.setA(.1f);
        header_border_color.setA(.1f);
        border_color.setA(.1f);
        header_color.setA(.1f);
        header_text_color.setA(.1f);
        arrow_color.setA(.1f);
    }
}
