/*
 * Holds one Battleships grid cell: its given clue, the player's entry and the solution as item
 * types, an integer clue defaulting to -1, and its coordinates.
 */
package com.obnevo.puzzlemagazine;

public class BattleshipsItem implements Cloneable
{
    public BattleshipsItemType task = BattleshipsItemType.Empty;
    public BattleshipsItemType input = BattleshipsItemType.Empty;
    public BattleshipsItemType answer = BattleshipsItemType.Empty;
    public int taskInt = -1;
    
    public int x;
    public int y;

    @Override
    public BattleshipsItem clone()
    {
        BattleshipsItem o = null;
        try
        {
            o = (BattleshipsItem) super.clone();
            o.task = task;
            o.input = input;
            o.answer = answer;
            o.taskInt = taskInt;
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
