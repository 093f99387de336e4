package com.obnevo.puzzlemagazine;

/**
 * Kinds of a HexwordItem cell; Empty is a new item's default.
 */
public enum HexwordItemType {
	Empty,
	Value,
	Task
}
