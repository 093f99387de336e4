/*
 * Defines a fixed set of named arrow values as public static instances, each pairing a name and an
 * id from 1 to 14 with an x,y pair taken from 0, 256, 512 and 768. Every instance also has w,
 * which defaults to 64, and align, which defaults to 0. clone builds a fresh object from the name,
 * id, x and y, so callers can adjust a copy without changing the shared static instance.
 */
package com.obnevo.puzzlemagazine;

public class Arrow implements Cloneable {

    public static Arrow T_R = new Arrow("T_R", 1, 768,0);
    public static Arrow RT_R = new Arrow("RT_R", 2, 512,256);
    public static Arrow RT_B = new Arrow("RT_B", 3, 768,256);
    public static Arrow R_R = new Arrow("R_R", 4, 512,512);
    public static Arrow R_B = new Arrow("R_B", 5, 768,512);
    public static Arrow RB_R = new Arrow("RB_R", 6, 512,768);
    public static Arrow RB_B = new Arrow("RB_B", 7, 768,768);
    public static Arrow B_R = new Arrow("B_R", 8, 256,512);
    public static Arrow B_B = new Arrow("B_B", 9, 256,768);
    public static Arrow LB_R = new Arrow("LB_R", 10, 0,768);
    public static Arrow LB_B = new Arrow("LB_B", 11, 512,0);
    public static Arrow L_B = new Arrow("L_B", 12, 0,512);
    public static Arrow LT_R = new Arrow("LT_R", 13, 256,256);
    public static Arrow LT_B = new Arrow("LT_B", 14, 0,256);

    public int id = 0;
    public int x = 0;
    public int y = 0;
    public int w = 64;

    public int align = 0;

    String name;

    Arrow(String name, int id, int x, int y){
        this.name = name;
        this.id = id;
        this.x = x;
        this.y = y;
    }

    /**
     * The copy keeps only name, id, x and y, so w and align return to 64 and 0 rather than keeping
     * the source's values.
     */
    @Override
    public Arrow clone() {
        return new Arrow(name, id, x, y);
    }

    public String name() {
        return name;
    }
}
