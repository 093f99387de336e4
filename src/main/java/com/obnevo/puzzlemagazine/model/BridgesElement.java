/*
 * Style defaults for this puzzle element: text color, island fill, border and state colors, bridge
 * color and width, and a selection color.
 */
package com.obnevo.puzzlemagazine.model;

public class BridgesElement extends PageObjectElement
{
	public ElementColor  
		text_color  = new ElementColor("0,0,0");

	/**
	 * The _eq and _more island colors carry alpha 90, so they are partly transparent.
	 */
	public ElementColor
		island_color  = new ElementColor("255,255,255"),
		island_color_eq  = new ElementColor("0,255,0,90"),
		island_color_more  = new ElementColor("255,0,0,90"),
		island_border_color  = new ElementColor("0,0,0");

	public float
		island_border_width = 1;

	public ElementColor
		bridge_color  = new ElementColor("0,0,0");

	public float
		bridge_width = 3;

	public ElementColor
		select_color  = new ElementColor("0,0,0");
}
