/*
 * Nonogram cell holding its kind, position, value, mark, answer and colour id. Object.clone
 * already copies every field, so the assignments repeat it. Null is returned only if cloning
 * throws, which Cloneable prevents.
 */
package com.obnevo.puzzlemagazine;

public class NonogramItem implements Cloneable {
    public NonogramItemType type = NonogramItemType.Empty;
    public int x;
    public int y;
    public int value;
    public int mark = 0;
    public int answer = 0;
    public int colorId;

    @Override
    public NonogramItem clone() {
        try {
            NonogramItem obj = (NonogramItem) super.clone();
            obj.type = type;
            obj.value = value;
            obj.mark = mark;
            obj.answer = answer;
            obj.colorId = colorId;
            obj.x = x;
            obj.y = y;
            return obj;
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return null;
    }
}
