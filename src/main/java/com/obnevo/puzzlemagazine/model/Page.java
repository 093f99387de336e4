/*
 * Keeps a page's elements in order; MagazineInfo.isPageAvailable scans them for score-counting
 * objects.
 */
package com.obnevo.puzzlemagazine.model;

import java.util.Vector;

public class Page {
    public Vector<PageElement> elements = new Vector<PageElement>();
}
