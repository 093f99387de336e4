package com.obnevo.puzzlemagazine.model;

/**
 * Crossword style plus the word-list colours of fillword, wordsearch and letter-remove puzzles.
 * color_type 0 gives every found word its own colour; no attribute sets it.
 */
public class PageObjectFillwordElement extends PageObjectCrosswordElement {
	public ElementColor
		valid_text_color = new ElementColor("0,128,0"),
		invalid_text_color = new ElementColor("200,0,0"),
		select_line_color = new ElementColor("170,200,230,200"),
		help_text_color = new ElementColor("0,0,0");
	public float
		select_stroke_size = 20;
	public int
		render_type = 0,
		color_type = 0;
}
