/*
 * Lists the cell contents used by Battleships items, each with a fixed integer code for converting
 * to and from stored numbers.
 */
package com.obnevo.puzzlemagazine;

public enum BattleshipsItemType
{
    Empty (0),
    Dot(2),
    Square(3),
    Top(4),
    Right(5),
    Bottom(6),
    Left(7),
    Island(8),
    Water(10);

    private final int value;
    private BattleshipsItemType(int value)
    {
        this.value = value;
    }
    public int getValue()
    {
        return value;
    }

    /**
     * True for the six ship-piece shapes, false for Empty, Island and Water.
     */
    public Boolean isShip()
    {
        return this == Dot || this == Square || this == Top || this == Right || this == Bottom || this == Left;
    }
    /**
     * Codes with no constant, such as 1, 9 or -1, map to Empty rather than failing.
     */
    public static BattleshipsItemType fromInt(int value)
    {
        switch(value)
        {
            case 0 : return Empty;
            case 2 : return Dot;
            case 3 : return Square;
            case 4 : return Top;
            case 5 : return Right;
            case 6 : return Bottom;
            case 7 : return Left;
            case 8 : return Island;
            case 10 : return Water;
            default: return Empty;
        }
    }
}
