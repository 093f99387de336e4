package com.obnevo.puzzlemagazine.model;

/**
 * Style of the crossword family (scanword, crossword, fitword, keyword...). Every colour but
 * divider_color is drawn without a null check. quest is the clue area: -1 bounds leave it out.
 * key_x or key_y -1 hides the key panel.
 */
public class PageObjectCrosswordElement extends PageObjectElement {
	public ElementColor
		cell_color = new ElementColor("255,255,255"),
		cell_border_color = new ElementColor("0,0,0"),
		border_color = new ElementColor("0,0,0"),
		header_color = new ElementColor("230,230,230"),
		header_text_color = new ElementColor("0,0,0"),
		select_color = new ElementColor("170,200,230,128"),
		text_color = new ElementColor("90,90,100"),
		fixed_color = new ElementColor("50,100,200,30"),
		hole_color = new ElementColor("0,0,0"),
		divider_color = null;

	public ElementColor
		spec_header_color = new ElementColor("255,230,150"),
		spec_text_color = new ElementColor("0,0,0"),
		spec_cell_color = new ElementColor("255,245,200"),
		spec_digit_color = new ElementColor("0,0,0"),
		spec_digit_background_color = new ElementColor("255,255,255");

	public float
		keyword_stroke_size = 1,
		grid_stroke_size = 1,
		border_stroke_size = 2;

	public int
		fill_holes_type = 0,
		border_type = 0;

	public String header_image;
	public boolean
		estonian_dividers,
		one_clue_per_row;

	public TextElement quest = new TextElement();
	public String
		quest_hor_header,
		quest_ver_header,
		quest_wordlength_header;
	public ElementColor
		quest_color_complete = new ElementColor("150,150,150");
	public int quest_text_type = 0;

	public String char_delim = " ";
	public ElementColor delimiter_color = new ElementColor("0,0,0");
	public float text_line_space = 0;

	public boolean
		hide_vertical_numbers,
		hide_horizontal_numbers,
		no_arrows;

	public int
		key_x = -1,
		key_y = -1,
		key_cols = 1,
		key_margin_bottom = 0;
	public float
		key_margin_right = 0,
		key_scale = 1;
	public boolean
		key_landscape,
		key_auto_scale;

	public float
		text_scale = 1,
		scan_autoscale = 0;
	public boolean no_hints;

	public PageObjectCrosswordElement() {
		quest.x = quest.y = quest.width = quest.height = -1;
		quest.size = 20;
		quest.color = new ElementColor("0,0,0");
	}

	/**
	 * Fades the grid colours of a solved puzzle to alpha 0.1 in place; the clue area keeps its
	 * colours.
	 */
	public void setTransparent() {
		cell_color.setA(.1f);
		cell_border_color.setA(.1f);
		border_color.setA(.1f);
		header_color.setA(.1f);
		header_text_color.setA(.1f);
		select_color.setA(.1f);
		text_color.setA(.1f);
		fixed_color.setA(.1f);
		hole_color.setA(.1f);
		spec_header_color.setA(.1f);
		spec_text_color.setA(.1f);
		spec_cell_color.setA(.1f);
		spec_digit_color.setA(.1f);
		spec_digit_background_color.setA(.1f);
	}
}
