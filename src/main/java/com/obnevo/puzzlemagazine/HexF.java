package com.obnevo.puzzlemagazine;

/**
 * A hexagon: the top-left corner of its bounding box (x, y), its width and height, and its
 * circumradius r.
 */
public class HexF {
	public float x;
	public float y;
	public float w;
	public float h;
	public float r;

	public HexF(float x, float y, float w, float h, float r) {
		this.x = x;
		this.y = y;
		this.w = w;
		this.h = h;
		this.r = r;
	}
}
