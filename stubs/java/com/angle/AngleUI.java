// Plain stand-in for the com.angle engine's root UI object: the scene root that AngleSurfaceView
// steps, draws and sends touches to, and that AngleActivity sends keys, pause and resume to.
// The base handles no event itself.
package com.angle;

import android.view.KeyEvent;
import android.view.MotionEvent;

public class AngleUI extends AngleObject {
	protected AngleActivity mActivity;
	protected AngleObject modal;

	public AngleUI(AngleActivity activity) {
		mActivity = activity;
	}

	/**
	 * Touch event in surface pixels.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		return false;
	}

	public boolean dispatchKeyEvent(KeyEvent event) {
		return false;
	}

	public void onResume() {
	}

	public void onPause() {
	}
}
