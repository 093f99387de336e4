package com.obnevo.puzzlemagazine.model;

/**
 * Style of a sudoku-blocks element. task_x and task_y of -1 leave the shapes' place to the
 * puzzle.
 */
public class SudokuBlocksElement extends PageObjectElement
{
	public ElementColor
		cell_color = new ElementColor("255,255,255"),
		cell_border_color = new ElementColor("0,0,0"),
		border_color = new ElementColor("0,0,0"),
		text_color = new ElementColor("90,90,100");

	public ElementColor
		shape_answer_line_color = new ElementColor("0,0,0"),
		shape_task_line_color = new ElementColor("0,0,0"),
		shape_task_color = new ElementColor("170,200,230"),
		blink_color = new ElementColor("255,0,0,60");

	public float
		shape_answer_stroke_size = 3,
		shape_task_stroke_size = 1,
		grid_stroke_size = 1,
		border_stroke_size = 2;

	public float
		task_x = -1,
		task_y = -1;

	/**
	 * Fades the colours of a solved puzzle to alpha 0.1 in place.
	 */
	public void setTransparent() {
		cell_color.setA(.1f);
		cell_border_color.setA(.1f);
		border_color.setA(.1f);
		text_color.setA(.1f);
		shape_answer_line_color.setA(.1f);
		shape_task_line_color.setA(.1f);
		shape_task_color.setA(.1f);
		blink_color.setA(.1f);
	}
}
