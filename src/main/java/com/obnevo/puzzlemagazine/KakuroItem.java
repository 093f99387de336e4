/*
 * Holds one cell of a Kakuro grid: the solved character, the user's character, nine candidate
 * marks, clue sums, grid position and answer. clone gives each copy its own marks array.
 */
package com.obnevo.puzzlemagazine;

public class KakuroItem implements Cloneable {
    /**
     * Символ в ячейке
     */
    public char c = 0;
    /**
     * Отмеченный символ в ячейке (от пользователя)
     */
    public char ic = 0;

    /**
     * Nine candidate-mark slots, where 0 means unmarked; isEmpty is true only when all nine are 0.
     */
    public char[] chars = new char[9];

    public boolean isTask;

    public int rowSum;
    public int colSum;
    public int x;
    public int y;
    public char answer;

    /**
     * super.clone already copies every field, including ic and answer; only chars gets a new
     * array, so the copy's marks are independent of the original's.
     */
    @Override
    public KakuroItem clone() {
        KakuroItem clone = null;
        try {
            clone = (KakuroItem) super.clone();
            clone.c = c;
            clone.chars = new char[9];
            for(int i = 0; i < chars.length; ++i)
                clone.chars[i] = chars[i];
            clone.isTask = isTask;
            clone.rowSum = rowSum;
            clone.colSum = colSum;
            clone.x = x;
            clone.y = y;

        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return clone;

    }

    public boolean isEmpty() {
        for(char c : chars)
            if(c != 0)
                return false;
        return true;
    }
}
