/*
 * Shows a small progress bar centred above a touch point. It appears after a lag, fills over a set
 * duration, then hides itself and runs a one-shot callback. show() arms it, step() advances the
 * shared _elapsed timer and switches visibility, and draw() renders the bar from that timer.
 */
package com.obnevo.puzzlemagazine;

import com.angle.AngleSurfaceView;

import javax.microedition.khronos.opengles.GL10;

public class ProgressBar extends ScreenObject {
	protected int[] _cursor = new int[] { 688, 23, 16, -16 };
	private float _fingerX;
	private float _fingerY;
	private Runnable _listener;
	/**
	 * -1 means idle; step() skips all timing while it holds this value.
	 */
	private float _elapsed = -1;
	public float Scale = 1.0f;
	public float Duration = 1.0f;
	public float Lag = 0.3f;
	public ProgressBar() {

		setVisible(false);
	}
	@Override
	public void draw(GL10 gl) {
		doDraw = false;
		if(!isVisible())
			return;
		G.bindTexture(Game.mGameTexture, gl, GL10.GL_LINEAR);
		float scale = Scale * AngleSurfaceView.rScaleX;
		float w = 110*scale, h = 10 * scale;
		// The bar is 110 scaled units wide, centred on the touch x, and sits 130 scaled units
		// above the touch y.
		float x = _fingerX - w/2, y = _fingerY - 130 * scale;
		gl.glColor4f(0,0,0,1);
		G.draw(gl, _cursor, x, y, w, h);
		gl.glColor4f(1,1,1,1);
		G.draw(gl, _cursor, x+1*scale, y+1*scale, w-2*scale, h-2*scale);
		// Fill fraction is time since the lag ended over Duration: with Lag 0.3, Duration 1 and
		// _elapsed 0.8, the dark fill covers half the inner width.
		w = w * ((_elapsed-Lag)/Duration);
		gl.glColor4f(0,0,0,1);
		G.draw(gl, _cursor, x+1*scale, y+1*scale, w, h-2*scale);
		super.draw(gl);
	}
	@Override
	public void step(float tick) {
		if(_elapsed==-1) {
			super.step(tick);
			return;
		}
		_elapsed += tick;
		if(_elapsed > Lag)
			setVisible(true);
		if(_elapsed -Lag > Duration) {
			setVisible(false);
			_elapsed = -1;
			if(_listener!=null) {
				_listener.run();
				_listener=null;
			}
		}
		super.step(tick);
	}
	public void show(float x, float y, Runnable listener) {
		_fingerX = x;
		_fingerY = y;
		_listener = listener;
		_elapsed = 0;
	}
	public void hide() {
		setVisible(false);
		_elapsed=-1;
		_listener=null;
	}

}
