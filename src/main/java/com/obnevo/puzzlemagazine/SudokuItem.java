/*
 * One Sudoku cell, holding a value, nine candidate slots, region and group data and grid
 * coordinates. clone copies it so that candidate edits on the copy leave the source unchanged.
 */
package com.obnevo.puzzlemagazine;

public class SudokuItem implements Cloneable {
	
	@Override
	public SudokuItem clone() {
		SudokuItem res = null;
		try {
			res = (SudokuItem) super.clone();
			res.c = c;
			res.chars = new char[9];
			// A new array for each clone keeps candidate marks independent, while String fields
			// can be shared because strings are immutable.
			for(int i = 0; i < chars.length; i++)
				res.chars[i] = chars[i];
			res.isTask = isTask;
			res.region = region;	
			res.isSubTask = isSubTask;
			res.subRegion = subRegion;
			res.group = group;
			res.answer = answer;
			res.special = special;
			
			res.isHole = isHole;
			
			res.x = x;
			res.y = y;
			

		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return res;
	}
	
	public char c = 0;
	public char[] chars = new char[9];
	public boolean isTask;
	public int region;
	public int subRegion;
	public boolean isHole;
	public String group;
	public char answer;
	public String special;
	
	public boolean isSubTask;
	
	public int x;
	public int y;
	
	/**
	 * Looks only at the candidate slots and not at c, so a cell with a value but no candidates
	 * counts as empty.
	 */
	public boolean isEmpty() {
		for(char c: chars)
			if(c != 0) return false;
		return true;
	}
}
