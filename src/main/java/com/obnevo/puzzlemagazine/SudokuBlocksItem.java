/*
 * Holds one cell's character and the number of its region.
 */
package com.obnevo.puzzlemagazine;

public class SudokuBlocksItem {
	public char c;
	public int region;
}
