/*
 * Draws a counter badge near a touch point: a square filled with the background colour, with the
 * count centred on it and sized from the font height. The text colour is set once in the
 * constructor, while draw is called each frame with the current count.
 */
package com.obnevo.puzzlemagazine;

import com.angle.AngleString;
import com.angle.AngleSurfaceView;
import com.angle.AngleVector;
import com.obnevo.puzzlemagazine.model.ElementColor;

import javax.microedition.khronos.opengles.GL10;

public class SelectionCounter {
	private final ElementColor _bgColor;
	private final AngleString _cntString;
	private int[] _round = new int[] {593, 999, 128, -128};

	SelectionCounter (ElementColor bgColor, ElementColor textColor) {
		_bgColor = bgColor;
		_cntString = new AngleString(
				Game.mainBiggerFont,
				"", 0, 0, 1);
		_cntString.color(textColor.fr, textColor.fg, textColor.fb, textColor.fa);
	}

	public void draw (GL10 gl, AngleVector touchPosition, int cnt) {
		// The badge sits 200 scaled units left of and above the touch. For example, a touch at
		// (500, 300) at scale 1 with an ad height of 120 gives x 300, and y is raised from 100 to
		// 120. Only the left and top edges are clamped.
		float x = touchPosition.mX - 200 * AngleSurfaceView.rScaleInch;
		float y = touchPosition.mY - 200 * AngleSurfaceView.rScaleInch;
		float adHeigth = AdModule.adHeight();
		if (y < adHeigth)
			y = adHeigth;
		if (x < 0)
			x = 0;
		final float size = _cntString.getHeight() * 1.4f;
		
		G.bindTexture(Game.mGameTexture, gl, GL10.GL_LINEAR);
		gl.glColor4f(_bgColor.fr, _bgColor.fg, _bgColor.fb, _bgColor.fa);
		// The background square uses a premultiplied-alpha blend. The following line then restores
		// the usual source-alpha blend for the text and for later drawing.
		gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
		G.draw(gl, _round, x, y, size, size);
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		
		if (_cntString.mFont.mTexture.mHWTextureID < 0)
			_cntString.mFont.mTexture.linkToGL(gl);
		
		_cntString.mDisplayWidth = (int) size;
		_cntString.set("" + cnt);
		_cntString.mPosition.mX = x + size / 2;
		_cntString.mPosition.mY = y + size / 2 - _cntString.getHeight() / 2;
		_cntString.draw(gl);
	}
}
