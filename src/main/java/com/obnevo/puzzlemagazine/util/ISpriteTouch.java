/*
 * Callback for touch events on a sprite, given an id, two coordinate pairs and a state.
 */
package com.obnevo.puzzlemagazine.util;

public interface ISpriteTouch {
    boolean onTouchEvent(int id, float xc, float yc, float xr, float yr, int state);
}
