/*
 * Holds a book set's id, name and vendor id as package-private fields.
 */
package com.obnevo.puzzlemagazine;

public class BookSet
{
    int id;
    String name;
    int vendor_id;

    public BookSet(int id, String name, int vendor_id)
    {
        this.id = id;
        this.name = name;
        this.vendor_id = vendor_id;
    }
}
