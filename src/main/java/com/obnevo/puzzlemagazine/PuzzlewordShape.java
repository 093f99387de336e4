/*
 * One puzzle piece: its letters, grid slot, tray and atlas placement, and the piece captured in
 * its slot.
 */
package com.obnevo.puzzlemagazine;

import android.graphics.Rect;
import android.graphics.RectF;

public class PuzzlewordShape 
{
	
	public int shapeId;
	/**
	 * Id of the slot this piece sits in; -1 while it lies in the tray.
	 */
	public int gridId;
	public int w;
	public int h;
	public Rect rect = new Rect();
	public char[][] chars = new char[30][30];
	public int taskX, taskY;
	public int[] crop;
	public int[] glCrop;
	public RectF pos = new RectF();
	public RectF resPos = new RectF();
	public PuzzlewordShape captured;
	public float drawX, drawY;
	public float drawW, drawH;	
	
	public PuzzlewordShape()
	{
		gridId = -1;
	}
}
