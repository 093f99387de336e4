/*
 * Plain record of one word: letter start, header rectangle, direction, answer, opening letters,
 * clue, image block (iC columns by iR rows) with its name, and specType, read directly by ScanItem
 * and ScanWordGrid.
 */
package com.obnevo.puzzlemagazine;

public class ScanWordContainer
{
	int id;
	int c_id;
	byte x;
	byte y;
	byte hx; 
	byte hy;
	byte hw;
	byte hh;
	boolean horizontal;
	String word;
	String word_initial;
	String description;
	String img_name;
	byte iX;
	byte iY;
	byte iC;
	byte iR;
	String word_open;
	String iName;
	int specType;
	
	public ScanWordContainer(int id, int c_id, byte x, byte y, byte hx, byte hy, byte hw, byte hh, boolean horizontal,
			String word, String word_open, String description, byte iX, byte iY, byte iC, byte iR, String iName, int specType)
	{
		this.id = id;
		this.c_id = c_id;
		this.x = x;
		this.y = y;
		this.hx = hx; 
		this.hy = hy;
		this.hw = hw;
		this.hh = hh;
		this.horizontal = horizontal;
		this.word = word;
		// Keeps the answer as given, since ScanItem later replaces word with its normalized
		// uppercase form.
		this.word_initial = word;
		this.description = description;
		// Gets the description only for words with image columns.
		this.img_name = iC>0?description:null;
		this.iX = iX;
		this.iY = iY;
		this.iC = iC;
		this.iR = iR;
		this.word_open = word_open;
		this.iName = iName;
		this.specType = specType;
	}
}
