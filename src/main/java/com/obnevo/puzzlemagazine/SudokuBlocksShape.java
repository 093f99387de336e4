/*
 * Holds one block shape as plain public data: its integer position and size, its draw geometry,
 * its crop arrays and a lock flag. It also holds a link to a captured shape and the list of its
 * items.
 */
package com.obnevo.puzzlemagazine;

import android.graphics.RectF;

import java.util.ArrayList;

public class SudokuBlocksShape {

	public int x;
	public int y;
	public int w;
	public int h;

    public int shapeId;
    public int gridId = -1;

    public float drawW;
    public float drawH;
    public float drawY;
    public float drawX;
    public RectF pos = new RectF();
    public RectF resPos = new RectF();
    public int[] crop;
    public int[] glCrop;
    public int hash;
    public SudokuBlocksShape captured;
    public boolean isLocked;

    public ArrayList<SudokuBlocksShapeItem> items = new ArrayList<SudokuBlocksShapeItem>();
}
