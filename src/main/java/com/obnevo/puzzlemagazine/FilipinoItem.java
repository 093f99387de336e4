/*
 * Holds one item's grid position, value, colors, and used and task flags as public fields.
 */
package com.obnevo.puzzlemagazine;

import com.obnevo.puzzlemagazine.model.ElementColor;

public class FilipinoItem {
	public int x, y;
	public boolean used;
	public int value;
	public int color;
	public boolean isTask;
	public ElementColor inputColor;
}
