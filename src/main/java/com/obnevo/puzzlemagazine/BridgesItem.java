/*
 * Holds one Bridges grid cell: links to its four neighbours, bridge counts on its top and left
 * sides for the player's entry and the solution, its clue number and its coordinates.
 */
package com.obnevo.puzzlemagazine;

public class BridgesItem implements Cloneable
{
    public BridgesItem toLeft, toTop, toBottom, toRight;
    public int bridgesTop, bridgesLeft, answerTop, answerLeft;
    public int task;
    public int x;
    public int y;

    @Override
    public BridgesItem clone()
    {
        BridgesItem o = null;
        try
        {
            o = (BridgesItem) super.clone();
            o.task = task;
            o.answerLeft = answerLeft;
            o.answerTop = answerTop;
            o.bridgesLeft = bridgesLeft;
            o.bridgesTop = bridgesTop;
            o.toLeft = toLeft;
            o.toTop = toTop;
            o.toRight = toRight;
            o.toBottom = toBottom;
            o.x = x;
            o.y = y;
        }
        catch (CloneNotSupportedException e)
        {
            e.printStackTrace();
        }
        return o;
    }
}
