/*
 * A page element carrying one color, which starts null with no default.
 */
package com.obnevo.puzzlemagazine.model;

public class FillElement extends PageElement {
	public ElementColor color;
}
