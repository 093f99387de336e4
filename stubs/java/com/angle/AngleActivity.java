// Plain stand-in for the com.angle engine's activity. onCreate makes mGLSurfaceView (without
// setting it as the content view); setUI hands the UI to it. Pause and resume reach the UI and
// start or stop the view's frame loop; key events go to the UI first and fall back to the
// activity's own handling when the UI returns false.
package com.angle;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;

public class AngleActivity extends Activity {
	public AngleSurfaceView mGLSurfaceView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mGLSurfaceView = new AngleSurfaceView(this);
	}

	public void setUI(AngleUI ui) {
		mGLSurfaceView.setUI(ui);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mGLSurfaceView != null) {
			mGLSurfaceView.onResume();
			if (mGLSurfaceView.mUI != null)
				mGLSurfaceView.mUI.onResume();
		}
	}

	@Override
	protected void onPause() {
		if (mGLSurfaceView != null) {
			if (mGLSurfaceView.mUI != null)
				mGLSurfaceView.mUI.onPause();
			mGLSurfaceView.onPause();
		}
		super.onPause();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (mGLSurfaceView != null && mGLSurfaceView.mUI != null && mGLSurfaceView.mUI.dispatchKeyEvent(event))
			return true;
		return super.dispatchKeyEvent(event);
	}
}
