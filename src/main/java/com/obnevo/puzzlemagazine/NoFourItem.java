/*
 * One grid cell: the player's mark, the solution mark, its position and its cell-kind flags.
 */
package com.obnevo.puzzlemagazine;

public class NoFourItem {
    public NoFourMark mark = NoFourMark.Empty;
    public NoFourMark answer = NoFourMark.Empty;
    public int x;
    public int y;
    public boolean isTask;
    public boolean isHighlight;
    public boolean isHole;
}
