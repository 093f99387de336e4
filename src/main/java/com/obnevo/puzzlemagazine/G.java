/*
 * Static helpers for OpenGL ES 1.x 2D drawing through the draw-texture extension: binding a
 * texture, setting its crop rectangle and drawing a screen-aligned rectangle in top-left-origin
 * coordinates. The crop applies to the bound texture, so bindTexture must run before specTexture
 * or draw. The file also checks for non-power-of-two texture support and rounds sizes up when that
 * support is absent.
 */
package com.obnevo.puzzlemagazine;

import com.angle.AngleString;
import com.angle.AngleSurfaceView;
import com.angle.AngleTexture;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

public class G {
	
	/**
	 * Read by cpl2; the caller stores the result of isNPOTSupported(gl) here.
	 */
	public static boolean isNPOTSupported ;
	/**
	 * Links the texture to GL once if it has no hardware id yet. The same value sets both filters;
	 * both wrap modes clamp to the edge.
	 */
	public static void bindTexture(AngleTexture tex, GL10 gl, int paints) {
		if(tex == null)
			return;
		if (tex.mHWTextureID <= 0) {
			tex.linkToGL(gl);
		}
		gl.glBindTexture(GL10.GL_TEXTURE_2D, tex.mHWTextureID);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, paints);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, paints);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
	}

	/**
	 * A null crop leaves the current crop rectangle unchanged.
	 */
	public static void specTexture(int[] texture, GL10 gl) {
		if(texture != null)
			((GL11)gl).glTexParameteriv(GL10.GL_TEXTURE_2D,GL11Ext.GL_TEXTURE_CROP_RECT_OES, texture, 0);
	}
	/**
	 * One shared array, refilled on every call rather than allocated.
	 */
	private static int[] mTextureIV = new int[4];
	public static void specTexture(int textureX, int textureY, int textureW, int textureH, GL10 gl) {
		mTextureIV[0] = textureX;
		mTextureIV[1] = textureY;
		mTextureIV[2] = textureW;
		mTextureIV[3] = textureH;
		((GL11)gl).glTexParameteriv(GL10.GL_TEXTURE_2D,GL11Ext.GL_TEXTURE_CROP_RECT_OES, mTextureIV, 0);
	}

	public static void draw(GL10 gl, float x, float y, float w, float h) {
		// Rectangles lying fully off screen are skipped. y is flipped to GL's bottom-left origin,
		// so with roHeight 800, y 100 and h 50 the draw starts at 650.
		if(x + w < 0 || y + h < 0 || x > AngleSurfaceView.roWidth || y > AngleSurfaceView.roHeight)
			return;
		((GL11Ext) gl).glDrawTexfOES(x, AngleSurfaceView.roHeight - y - h, 0, w, h);
	}
	public static void draw(GL10 gl, int texture[], float x, float y, float w, float h) {
		if(x + w < 0 || y + h < 0 || x > AngleSurfaceView.roWidth || y > AngleSurfaceView.roHeight)
			return;
		specTexture(texture, gl);
		((GL11Ext) gl).glDrawTexfOES(x, AngleSurfaceView.roHeight - y - h, 0, w, h);
	}
	
	public static void drawString(GL10 mGLCurrentContext, AngleString aText,
			float curX, float curY) {
		aText.mPosition.set(curX, curY);
		aText.draw(mGLCurrentContext);
	}
	public static boolean isNPOTSupported(GL10 gl) {
		String extensions = gl.glGetString(GL10.GL_EXTENSIONS);
		// A plain case-sensitive substring search of the extension list.
		return extensions.indexOf("npot") != -1;
	}

	// Rounds up to the next power of two unless NPOT textures are supported
	public static int cpl2(int x) {
		if(isNPOTSupported)
			return x;
		  // Smearing the top bit downward fills every lower bit: 100 becomes 99, then 127, then
		  // 128. An exact power such as 64 stays 64, and 0 gives 0.
		  x--;
		  x |= x >> 1;
		  x |= x >> 2;
		  x |= x >> 4;
		  x |= x >> 8;
		  x |= x >> 16;
		  return x+1;
		}
	

}
