// Plain stand-in for the com.angle engine's scene node. It keeps the child list (mChilds, in
// drawing order, with a null tail after the mChildsCount live children), the parent link and the
// redraw flag, and passes step, draw and surfaceChanged on to the children. It draws nothing itself.
package com.angle;

import java.util.Arrays;

import javax.microedition.khronos.opengles.GL10;

public class AngleObject {
	public AngleObject mParent;
	protected AngleObject[] mChilds = new AngleObject[0];
	protected int mChildsCount;
	public volatile boolean doDraw = true;
	protected boolean mDie;

	private final Object mChildsLock = new Object();

	public AngleObject() {
	}

	/**
	 * Appends the child (topmost: drawn last, touched first), after taking it from its old parent,
	 * then calls its added().
	 */
	public AngleObject addObject(AngleObject o) {
		AngleObject old = o.mParent;
		if (old != null)
			old.removeObject(o);
		synchronized (mChildsLock) {
			if (mChildsCount == mChilds.length)
				mChilds = Arrays.copyOf(mChilds, Math.max(4, mChilds.length * 2));
			mChilds[mChildsCount++] = o;
			o.mParent = this;
		}
		o.added();
		return o;
	}

	/**
	 * Removes the child and keeps the order of the others. Does nothing if o is not a child.
	 */
	public void removeObject(AngleObject o) {
		synchronized (mChildsLock) {
			int i = indexOf(o);
			if (i < 0)
				return;
			System.arraycopy(mChilds, i + 1, mChilds, i, mChildsCount - i - 1);
			mChilds[--mChildsCount] = null;
			o.mParent = null;
		}
	}

	/**
	 * Moves the child to the top (the end of mChilds).
	 */
	public void moveUp(AngleObject child) {
		synchronized (mChildsLock) {
			int i = indexOf(child);
			if (i < 0)
				return;
			System.arraycopy(mChilds, i + 1, mChilds, i, mChildsCount - i - 1);
			mChilds[mChildsCount - 1] = child;
		}
	}

	private int indexOf(AngleObject o) {
		for (int i = 0; i < mChildsCount; i++)
			if (mChilds[i] == o)
				return i;
		return -1;
	}

	private AngleObject[] children() {
		synchronized (mChildsLock) {
			return Arrays.copyOf(mChilds, mChildsCount);
		}
	}

	public AngleObject getParent() {
		return mParent;
	}

	/**
	 * Called when the object has been added to a parent.
	 */
	protected void added() {
	}

	/**
	 * Advances the children by the given time in seconds.
	 */
	public void step(float seconds) {
		for (AngleObject o : children())
			o.step(seconds);
	}

	public void draw(GL10 gl) {
		for (AngleObject o : children())
			o.draw(gl);
	}

	/**
	 * Called after the surface size (AngleSurfaceView.roWidth/roHeight) changed.
	 */
	public void surfaceChanged() {
		for (AngleObject o : children())
			o.surfaceChanged();
	}

	public boolean hasDraw() {
		if (doDraw)
			return true;
		for (AngleObject o : children())
			if (o.hasDraw())
				return true;
		return false;
	}

	public void redraw() {
		doDraw = true;
	}
}
