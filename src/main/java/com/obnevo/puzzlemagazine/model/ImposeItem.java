/*
 * A positioned piece of text with weight, grid line and column, width and packed color; its
 * visibility is worked out once in the constructor.
 */
package com.obnevo.puzzlemagazine.model;

public class ImposeItem {
    public String content;
    public float x;
    public float y;
    public boolean isBold;
    public int line;
    public int column;
    public float width;
    public int color;
    public boolean isVisible;
    public ImposeItem(String content, float x, float y, boolean isBold, int line, int column, float width, int color)
    {
        this.content = content;
        this.x = x;
        this.y = y;
        this.isBold = isBold;
        this.line = line;
        this.column = column;
        this.width = width;
        this.color = color;
        // Null, empty or whitespace-only content is invisible; the flag is not recomputed if
        // content changes later.
        isVisible = content != null && content.trim().length() > 0;
    }

    /**
     * Not set by the constructor, so it starts false.
     */
    public boolean isHr;
}
