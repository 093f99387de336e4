package com.obnevo.puzzlemagazine.model;

/**
 * Kinds of parsed text items: the escapes \n, \b, \l, \s, \c and \hr, a blank, and a word.
 */
public enum TextItemType {
	newLine,
	bold,
	newColumn,
	noBr,
	color,
	hr,
	space,
	word,
}
