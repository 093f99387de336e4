/*
 * The three kinds of cell; NanogramItem starts each cell as Empty.
 */
package com.obnevo.puzzlemagazine;

public enum NanogramItemType {
    Empty, Input, Task
}
