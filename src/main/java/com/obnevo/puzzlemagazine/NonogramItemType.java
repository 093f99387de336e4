/*
 * Kinds of nonogram cell; a new NonogramItem starts as Empty.
 */
package com.obnevo.puzzlemagazine;

public enum NonogramItemType {
    Empty,
    Input,
    Task,
}
