package com.obnevo.puzzlemagazine.model;

/**
 * Element of a page object (a puzzle, a button, a table...). type picks the class in
 * PageObject.Create. Keeps Object's equals and hashCode: the element is a map key in PageScreen
 * and is changed after it was put there.
 */
public class PageObjectElement extends PageElement {
	public PageObjectType type;
	public PageObjectSubType sub_type;
	public boolean isScoreCount = true;
	public String src;
}
