/*
 * Page object element holding default colours and widths for drawing a grid: cell fill and border,
 * marks, task marks, errors and the outer border.
 */
package com.obnevo.puzzlemagazine.model;

public class NoFourElement extends PageObjectElement {
    public String tex;
    public ElementColor cell_color = new ElementColor("255,255,255");
    public ElementColor cell_border_color = new ElementColor("0,0,0");
    public float cell_border_width = 1;
    public ElementColor mark_color = new ElementColor("0,0,0");
    public ElementColor task_mark_color = new ElementColor("60,60,60");
    public ElementColor error_color = new ElementColor("255,0,0,80");
    public float border_stroke_size = 2;
    public ElementColor border_color = new ElementColor("0,0,0");
}
