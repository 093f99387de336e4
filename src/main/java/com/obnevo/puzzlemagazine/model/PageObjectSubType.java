package com.obnevo.puzzlemagazine.model;

/**
 * Variant of a page object, from the subtype attribute: anti_base, sapper, colored and
 * anti_classic.
 */
public enum PageObjectSubType {
	antiScanwordBase,
	sapper,
	colored,
	antiScanwordClassicGrid,
}
