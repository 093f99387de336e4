/*
 * A page element holding a single string named src, null by default.
 */
package com.obnevo.puzzlemagazine.model;

public class ImageElement extends PageElement {
	public String src;
}
