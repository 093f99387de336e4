/*
 * One puzzle cell holding its clue number, player mark, grid position and expected mark, copyable
 * so undo history keeps independent snapshots.
 */
package com.obnevo.puzzlemagazine;

public class HitoriItem implements Cloneable {
    public int task;
    public boolean isMarked;
    public int x;
    public int y;
    public boolean answer;

    @Override
    public HitoriItem clone(){
        HitoriItem clone = null;
        try{
            // Object.clone already copies every field, answer included; if it threw, null is
            // returned.
            clone = (HitoriItem)super.clone();
            clone.task = this.task;
            clone.isMarked = this.isMarked;
            clone.x = this.x;
            clone.y = this.y;
        }catch(CloneNotSupportedException e){
            e.printStackTrace();
        }
        return clone;
    }
}
