/*
 * Holds a vendor's id and name, with its book sets kept sorted by integer key.
 */
package com.obnevo.puzzlemagazine;

import java.util.TreeMap;

public class Vendor {
    String name;
    int id;
    TreeMap<Integer, BookSet> sets = new TreeMap<Integer, BookSet>();

    public Vendor(int id, String name) {
        this.id=id;
        this.name=name;
        this.sets=sets;
    }
}
