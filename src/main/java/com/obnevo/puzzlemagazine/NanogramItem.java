/*
 * Mutable record for one grid cell: its kind, an integer value, a current mark, an answer mark and
 * x, y coordinates.
 */
package com.obnevo.puzzlemagazine;

public class NanogramItem {
    public NanogramItemType type;
    public int value;
    public NanogramItemMarkType mark;
    public NanogramItemMarkType answer;

    public int x;
    public int y;

    /**
     * Sets every enum field to Empty so none starts null.
     */
    public NanogramItem() {
        type = NanogramItemType.Empty;
        mark = NanogramItemMarkType.Empty;
        answer = NanogramItemMarkType.Empty;
    }
}
