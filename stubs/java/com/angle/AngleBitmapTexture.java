// Plain stand-in for the com.angle engine's bitmap texture: a texture made from a given Bitmap
// (used as it is, never recycled) or from an image file (decoded in create(); a null path gives
// no bitmap). crop stays null.
package com.angle;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class AngleBitmapTexture extends AngleTexture {
	public int[] crop;

	private final Bitmap mSource;
	private final String mPath;

	public AngleBitmapTexture(AngleTextureEngine engine, Bitmap bitmap) {
		super(engine);
		mSource = bitmap;
		mPath = null;
	}

	public AngleBitmapTexture(AngleTextureEngine engine, String path) {
		super(engine);
		mSource = null;
		mPath = path;
	}

	@Override
	public Bitmap create() {
		if (mSource != null)
			return mSource.isRecycled() ? null : mSource;
		if (mPath != null)
			return BitmapFactory.decodeFile(mPath);
		return null;
	}
}
