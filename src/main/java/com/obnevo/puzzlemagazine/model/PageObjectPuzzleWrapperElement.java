package com.obnevo.puzzlemagazine.model;

/**
 * Adds no fields; marks the element of a puzzle wrapper.
 */
public class PageObjectPuzzleWrapperElement extends PageObjectElement {
}
