// Plain stand-in for the com.angle engine's texture. Subclasses build the bitmap in create();
// preLoad() builds it ahead (on the caller's thread), linkToGL() "uploads" it: it builds the
// bitmap through create() if none is ready, gives the texture an id >= 1 and sets isCreated when
// there is a bitmap. Nothing reaches a real GL, and bitmaps are dropped, never recycled (they may
// belong to the caller or to a bitmap pool).
package com.angle;

import android.graphics.Bitmap;

import javax.microedition.khronos.opengles.GL10;

public abstract class AngleTexture {
	/** -1 while not linked. */
	public int mHWTextureID = -1;
	public int mWidth, mHeight;
	public volatile boolean isPreloading, isPreloaded, isCreated;
	/** true: the bitmap may be built ahead by preLoad(); false: on the first linkToGL. */
	protected boolean isAsync;

	final Object mLock = new Object();
	Bitmap mBitmap;

	public AngleTexture(AngleTextureEngine engine) {
	}

	/**
	 * Builds the texture's bitmap, or returns null.
	 */
	public abstract Bitmap create();

	/**
	 * Builds the bitmap now, unless it is being built or is ready. Thread-safe.
	 */
	public void preLoad() {
		synchronized (mLock) {
			if (isPreloading || isPreloaded)
				return;
			isPreloading = true;
		}
		Bitmap bmp = null;
		try {
			bmp = create();
		} finally {
			synchronized (mLock) {
				setBitmap(bmp);
				isPreloading = false;
			}
		}
	}

	private void setBitmap(Bitmap bmp) {
		mBitmap = bmp;
		if (bmp != null) {
			mWidth = bmp.getWidth();
			mHeight = bmp.getHeight();
		}
		isPreloaded = bmp != null;
	}

	/**
	 * Frees the bitmap. A texture already linked stays usable; one not linked must be built again.
	 */
	public void releasePreload() {
		synchronized (mLock) {
			mBitmap = null;
			if (!isCreated)
				isPreloaded = false;
		}
	}

	/**
	 * Uploads the texture: always leaves mHWTextureID >= 1.
	 */
	public void linkToGL(GL10 gl) {
		boolean build;
		synchronized (mLock) {
			build = mBitmap == null && !isCreated && !isPreloading;
		}
		Bitmap bmp = build ? create() : null;
		synchronized (mLock) {
			if (build)
				setBitmap(bmp);
			if (mHWTextureID <= 0)
				mHWTextureID = AngleTextureEngine.newTextureID();
			if (mBitmap != null)
				isCreated = true;
		}
	}
}
