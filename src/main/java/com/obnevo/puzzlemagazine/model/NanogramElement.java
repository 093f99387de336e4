/*
 * Public style settings with defaults for a nanogram element, each color built from a
 * comma-separated component string.
 */
package com.obnevo.puzzlemagazine.model;

public class NanogramElement extends PageObjectElement {
    public ElementColor cell_color = new ElementColor("255,255,255");
    public ElementColor cell_border_color = new ElementColor("0,0,0");
    public float cell_border_width = 1.0f;

    /**
     * Header cells have their own fill, border color and width, separate from the ordinary cell
     * settings above.
     */
    public ElementColor header_cell_color = new ElementColor("255,255,255");
    public ElementColor header_border_color = new ElementColor("0,0,0");
    public float header_border_width = 1.0f;

    public ElementColor outer_border_color = new ElementColor("0,0,0");
    /**
     * Outer, inner and delimiter lines all default to width 2, twice the cell and header border
     * width.
     */
    public float outer_border_width = 2.0f;
    
    public ElementColor inner_border_color = new ElementColor("0,0,0");
    public float inner_border_width = 2.0f;
    
    public ElementColor delimiter_border_color = new ElementColor("0,0,0");
    public float delimiter_border_width = 2.0f;

    public ElementColor text_color = new ElementColor("0,0,0");

    public ElementColor header_text_color = new ElementColor("255,255,255");

    /**
     * Selection and mark colors take four components, unlike the three-component defaults above.
     */
    public ElementColor select_color = new ElementColor("170,200,230,128");

    public ElementColor mark_color = new ElementColor("0,0,0,200");
}
