/*
 * Plain holder for a rectangle, an open flag and a byte id.
 */
package com.obnevo.puzzlemagazine;

class SDItem {
	public boolean isOpen;
	public float x;
	public float y;
	public float w;
	public float h;
	public byte id;
}
