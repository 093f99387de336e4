/*
 * Drawing defaults for a nonogram grid element, grouped into play cells, header cells, outer,
 * inner and delimiter borders, plus text colours. Every field is public and starts with a fixed
 * colour or width.
 */
package com.obnevo.puzzlemagazine.model;

public class NonogramElement extends PageObjectElement {
    public ElementColor cell_color = new ElementColor("255,255,255");
    public ElementColor cell_border_color = new ElementColor("0,0,0");
    public float cell_border_width = 1;

    public ElementColor header_cell_color = new ElementColor("255,255,255");
    public ElementColor header_border_color = new ElementColor("0,0,0");
    public float header_border_width = 1;

    public ElementColor outer_border_color = new ElementColor("0,0,0");
    public float outer_border_width = 2;

    public ElementColor inner_border_color = new ElementColor("0,0,0");
    public float inner_border_width = 2;

    public ElementColor delimiter_border_color = new ElementColor("0,0,0");
    public float delimiter_border_width = 2;

    public ElementColor text_color = new ElementColor("0,0,0");
    public ElementColor header_text_color = new ElementColor("255,255,255");

    /**
     * The selection, mark and selected-number fill colours have four components, while the other
     * colours here have three.
     */
    public ElementColor select_color = new ElementColor("170,200,230,128");
    public ElementColor mark_color = new ElementColor("0,0,0,200");

    public ElementColor select_num_text_color = new ElementColor("0,0,0");
    public ElementColor select_num_color = new ElementColor("255,255,255,150");
}
