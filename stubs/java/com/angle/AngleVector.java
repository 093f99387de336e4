// Plain stand-in for the com.angle engine's 2D vector: a point (mX, mY) with Euclidean distances
// and rotation in radians.
package com.angle;

public class AngleVector {
	public float mX, mY;

	public AngleVector() {
	}

	public void set(float x, float y) {
		mX = x;
		mY = y;
	}

	public float distance(float x, float y) {
		return distance(mX, mY, x, y);
	}

	public static float distance(float x1, float y1, float x2, float y2) {
		float dx = x2 - x1;
		float dy = y2 - y1;
		return (float) Math.sqrt(dx * dx + dy * dy);
	}

	/**
	 * Rotates the vector about the origin by the angle in radians.
	 */
	public void rotate(float angle) {
		float cos = (float) Math.cos(angle);
		float sin = (float) Math.sin(angle);
		float x = mX * cos - mY * sin;
		mY = mX * sin + mY * cos;
		mX = x;
	}
}
