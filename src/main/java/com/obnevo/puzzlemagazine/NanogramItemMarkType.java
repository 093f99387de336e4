/*
 * Three mark states, each with an integer id that fromInt maps back to its constant.
 */
package com.obnevo.puzzlemagazine;

public enum NanogramItemMarkType {
    Empty(0), Mark(1), X(2);

    public int id;

    NanogramItemMarkType(int i) {
        id = i;
    }

    public static NanogramItemMarkType fromInt(int i) {
        // Any number other than 1 or 2, including 0 and negatives, falls through to this Empty
        // default.
        NanogramItemMarkType result = NanogramItemMarkType.Empty;
        switch (i) {
            case 1:
                result = NanogramItemMarkType.Mark;
                break;
            case 2:
                result = NanogramItemMarkType.X;
                break;
        }
        return result;
    }
}
