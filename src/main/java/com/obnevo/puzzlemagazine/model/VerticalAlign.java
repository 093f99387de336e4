package com.obnevo.puzzlemagazine.model;

/**
 * Only middle moves the text; top and bottom lay it out from the top.
 */
public enum VerticalAlign {
	top,
	middle,
	bottom,
}
