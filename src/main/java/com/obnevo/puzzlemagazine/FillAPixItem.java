/*
 * Holds one grid cell (its clue count, the player's mark, column, row and whether the solution
 * fills it); clones record before and after states for undo.
 */
package com.obnevo.puzzlemagazine;

public class FillAPixItem implements Cloneable {

    /**
     * -1 means no clue, so the win check skips this cell.
     */
    public int task = -1;
    public int mark = 0;
    public int x, y;
    public boolean answer;

    @Override
    public FillAPixItem clone() {
        FillAPixItem nx = null;
        try {
            nx = (FillAPixItem) super.clone();
            nx.task = task;
            nx.mark = mark;
            nx.x = x;
            nx.y = y;
            nx.answer = answer;
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return nx;
    }

}
