/*
 * Maps a relation character to a condition: '>' and 'v' give Greater, '<' and '^' give Less, and
 * any other character gives None.
 */
package com.obnevo.puzzlemagazine;

public enum UnequalConditionType {
    None, Greater, Less;

    public static UnequalConditionType fromChar(char c) {
        switch(c) {
            case '>':
                return Greater;
            case '<':
                return Less;
            case '^':
                return Less;
            case 'v':
                return Greater;
            default:
                    return None;
        }
    }
}
