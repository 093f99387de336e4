/*
 * Holds one puzzle cell: its value c, nine candidate chars, task flags, answer, grid position, and
 * the inequality to its right and below.
 */
package com.obnevo.puzzlemagazine;

public class UnequalItem implements Cloneable {
    public char c = 0;
    public char[] chars = new char[9];
    public boolean isTask;
    public boolean isSubTask;
    public char answer;
    public int x;
    public int y;
    public UnequalConditionType rightCondition = UnequalConditionType.None;
    public UnequalConditionType bottomCondition = UnequalConditionType.None;

    /**
     * The copy gets its own chars array, so editing its candidates leaves the source untouched;
     * the enum lookups keep the same constants. Returns null only if cloning throws.
     */
    public UnequalItem clone() {
        try {
            UnequalItem res = (UnequalItem) super.clone();

            res.c = this.c;
            res.chars = new char[9];
            for (int i = 0; i < this.chars.length; i++)
                res.chars[i] = this.chars[i];
            res.isTask = this.isTask;
            res.isSubTask = this.isSubTask;
            res.answer = this.answer;
            res.x = this.x;
            res.y = this.y;
            res.rightCondition = UnequalConditionType.values()[this.rightCondition.ordinal()];
            res.bottomCondition = UnequalConditionType.values()[this.bottomCondition.ordinal()];

            return res;
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * True when every candidate char is 0.
     */
    public boolean isEmpty() {
        boolean isEmpty = true;
        for (char ii : chars) {
            if (ii != 0) {
                isEmpty = false;
                break;
            }
        }
        return isEmpty;
    }
}
