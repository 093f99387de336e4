/*
 * Cell marks with their save-string characters; O uses the digit zero, and fromChar turns any
 * unknown character into Empty.
 */
package com.obnevo.puzzlemagazine;

public enum NoFourMark {
    Empty('.'),
    X('X'),
    O('0');

    private char _c;
    NoFourMark(char c)
    {
        _c = c;
    }

    public char getValue() {
        return _c;
    }

    public static NoFourMark fromChar(char c) {
        switch (c)
        {
            case 'X': return X;
            case '0': return O;
            default: return Empty;
        }
    }
}
