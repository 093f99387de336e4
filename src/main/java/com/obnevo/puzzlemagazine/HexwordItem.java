/*
 * Mutable record of one grid cell: its kind, character, position, state flags, task text and links
 * to a first item and child items.
 */
package com.obnevo.puzzlemagazine;

import java.util.ArrayList;

public class HexwordItem {

	public HexwordItemType type = HexwordItemType.Empty;
	public char c;
	public int x;
	public int y;
	public boolean isOpen;
	public boolean isFixed;
	public String task;
	public int arrow;
	public int starX;
	public int startY;
	public HexwordItem first;
	public ArrayList<HexwordItem> childs;
	public char taskChar;
	
}
