package com.obnevo.puzzlemagazine;

/**
 * One cell of a blocks-sudoku shape: its character and its place inside the shape.
 */
public class SudokuBlocksShapeItem {
	public char c;
	public int x;
	public int y;

	public SudokuBlocksShapeItem(char c, int x, int y) {
		this.c = c;
		this.x = x;
		this.y = y;
	}
}
