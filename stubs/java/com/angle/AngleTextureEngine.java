// Plain stand-in for the com.angle engine's texture engine. It hands out texture ids (a counter
// from 1 up; nothing is uploaded, since the stand-in GL draws nothing) and deletes textures:
// the id goes back to -1 and the bitmap and flags are dropped.
package com.angle;

import java.util.concurrent.atomic.AtomicInteger;

public class AngleTextureEngine {
	private static final AtomicInteger sNextTextureID = new AtomicInteger(1);

	static int newTextureID() {
		return sNextTextureID.getAndIncrement();
	}

	/**
	 * Any thread; accepts textures that were never linked and textures already deleted.
	 */
	public void deleteTexture(AngleTexture texture) {
		if (texture == null)
			return;
		synchronized (texture.mLock) {
			texture.mHWTextureID = -1;
			texture.isCreated = false;
			texture.isPreloaded = false;
			texture.mBitmap = null;
		}
	}
}
