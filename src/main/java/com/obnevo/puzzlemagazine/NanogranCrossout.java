package com.obnevo.puzzlemagazine;

/**
 * A crossed-out clue of a nonogram (x, y of the clue cell, value its number), or a run of filled
 * cells (start column or row, the other coordinate -1, value its length, colorId its colour).
 * Compared by identity.
 */
public class NanogranCrossout {
	public int x;
	public int y;
	public int value;
	public int colorId;

	public NanogranCrossout(int x, int y, int value) {
		this.x = x;
		this.y = y;
		this.value = value;
	}

	public NanogranCrossout(int x, int y, int value, int colorId) {
		this.x = x;
		this.y = y;
		this.value = value;
		this.colorId = colorId;
	}

	public NanogranCrossout(NonogramItem item) {
		this(item.x, item.y, item.value, item.colorId);
	}
}
