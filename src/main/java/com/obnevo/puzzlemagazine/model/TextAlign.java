/*
 * Horizontal text alignment; TextElement starts at left.
 */
package com.obnevo.puzzlemagazine.model;

public enum TextAlign {
	left,
	center,
	right,
	justify,
}
