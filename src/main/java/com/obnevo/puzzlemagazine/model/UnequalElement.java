/*
 * Keeps the same default colours and stroke sizes as SudokuElement, except that
 * sub_task_line_color defaults to black rather than grey. It has no mosaic colours, septa or group
 * data.
 */
package com.obnevo.puzzlemagazine.model;

/**
 * Style of an unequal (futoshiki) element: the sudoku palette without the sudoku variations but
 * Diagonals.
 */
public class UnequalElement extends PageObjectElement
{
	public ElementColor
		cell_color = new ElementColor("255,255,255"),
		cell_border_color = new ElementColor("0,0,0"),
		border_color = new ElementColor("0,0,0");

	public ElementColor
		text_color = new ElementColor("90,90,100"),
		select_color = new ElementColor("170,200,230,128"),
		highlight_color = new ElementColor("255,0,0,60"),
		highlight_many_numbers_color = new ElementColor("255,0,0,30"),
		fixed_color = new ElementColor("50,100,200,30");

	public ElementColor
		sub_task_color = new ElementColor("230,230,230"),
		sub_task_line_color = new ElementColor("0,0,0");
	public float
		sub_task_lines_stroke_size = 2;
	public boolean
		sub_task_lines_dashed;

	public float
		grid_stroke_size = 1,
		border_stroke_size = 2;

	/**
	 * False by default; this is the only variation flag the class keeps.
	 */
	public boolean Diagonals;
}
