// Plain stand-in for the com.angle engine's resource texture: create() decodes a drawable or raw
// resource unscaled (through openRawResource) with the shared sBitmapOptions.
package com.angle;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

public class AngleResourceTexture extends AngleTexture {
	public static BitmapFactory.Options sBitmapOptions = new BitmapFactory.Options();

	private final int mResourceID;

	public AngleResourceTexture(AngleTextureEngine engine, int resourceID) {
		super(engine);
		mResourceID = resourceID;
	}

	@Override
	public Bitmap create() {
		InputStream is = AngleSurfaceView.mContext.getResources().openRawResource(mResourceID);
		try {
			return BitmapFactory.decodeStream(is, null, sBitmapOptions);
		} finally {
			try {
				is.close();
			} catch (IOException e) {
			}
		}
	}
}
