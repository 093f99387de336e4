// Plain stand-in for the com.angle engine's surface view. It is an ordinary View that draws
// nothing on screen: it keeps the surface statics (roWidth/roHeight in pixels, portrait, and the
// UI scales rScaleX/rScaleY = shorter side / 1080 and rScaleInch = display density / 2, all > 0),
// calls the UI's surfaceChanged() after each size change, passes touches to the UI, and runs the
// engine's frame loop on the main thread: about every 16 ms ui.step(seconds) then ui.draw(gl),
// with a GL object whose calls do nothing. The loop runs while the view is attached and resumed
// (AngleActivity.onResume/onPause) and its activity is not finishing. Keys reach the UI through
// AngleActivity.dispatchKeyEvent, not through this view, so they arrive once.
package com.angle;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

public class AngleSurfaceView extends View {
	public static int roWidth, roHeight;
	public static float rScaleX = 1, rScaleY = 1, rScaleInch = 1;
	public static boolean portrait;
	/** 0: unknown (the stand-in GL reports no limit). */
	public static int MAX_TEXTURE_SIZE;
	public static Context mContext;

	private static final int FRAME_MS = 16;

	/** GL10, GL11 and GL11Ext at once; every call does nothing and returns 0, false or null. */
	private static final GL10 sGL = (GL10) Proxy.newProxyInstance(AngleSurfaceView.class.getClassLoader(),
			new Class<?>[] { GL10.class, GL11.class, GL11Ext.class }, new InvocationHandler() {
				@Override
				public Object invoke(Object proxy, Method method, Object[] args) {
					String name = method.getName();
					if (method.getDeclaringClass() == Object.class) {
						if (name.equals("equals"))
							return proxy == args[0];
						if (name.equals("hashCode"))
							return System.identityHashCode(proxy);
						return "GL stand-in";
					}
					if (name.equals("glGetString"))
						return ((Integer) args[0]) == GL10.GL_EXTENSIONS ? "GL_OES_draw_texture GL_OES_texture_npot" : "";
					Class<?> type = method.getReturnType();
					if (type.isPrimitive() && type != void.class)
						return Array.get(Array.newInstance(type, 1), 0);
					return null;
				}
			});

	private final AngleTextureEngine mTextureEngine = new AngleTextureEngine();
	AngleUI mUI;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mAttached, mResumed, mRunning;
	private long mLastFrame;
	private final Runnable mFrame = new Runnable() {
		@Override
		public void run() {
			frame();
		}
	};

	public AngleSurfaceView(Context context) {
		super(context);
		mContext = context;
		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	public void setUI(AngleUI ui) {
		mUI = ui;
		if (getWidth() > 0 && getHeight() > 0)
			ui.surfaceChanged();
	}

	public AngleTextureEngine getTextureEngine() {
		return mTextureEngine;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w <= 0 || h <= 0)
			return;
		roWidth = w;
		roHeight = h;
		portrait = h > w;
		rScaleX = rScaleY = Math.min(w, h) / 1080f;
		float density = getResources().getDisplayMetrics().density;
		rScaleInch = density > 0 ? density / 2f : 1;
		if (mUI != null)
			mUI.surfaceChanged();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mUI == null)
			return super.onTouchEvent(event);
		mUI.onTouchEvent(event);
		return true;
	}

	/** Called by AngleActivity.onResume. */
	public void onResume() {
		mResumed = true;
		updateLoop();
	}

	/** Called by AngleActivity.onPause. */
	public void onPause() {
		mResumed = false;
		updateLoop();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		mAttached = true;
		updateLoop();
	}

	@Override
	protected void onDetachedFromWindow() {
		mAttached = false;
		updateLoop();
		super.onDetachedFromWindow();
	}

	private void updateLoop() {
		boolean run = mAttached && mResumed;
		if (run == mRunning)
			return;
		mRunning = run;
		mHandler.removeCallbacks(mFrame);
		if (run) {
			mLastFrame = SystemClock.uptimeMillis();
			mHandler.postDelayed(mFrame, FRAME_MS);
		}
	}

	private void frame() {
		if (!mRunning)
			return;
		// A finishing activity gets no more frames (its pause may not come before it is gone).
		if (getContext() instanceof Activity && ((Activity) getContext()).isFinishing()) {
			mRunning = false;
			return;
		}
		long now = SystemClock.uptimeMillis();
		float seconds = (now - mLastFrame) / 1000f;
		mLastFrame = now;
		AngleUI ui = mUI;
		if (ui != null && getWidth() > 0 && getHeight() > 0) {
			ui.step(seconds);
			ui.draw(sGL);
		}
		if (mRunning)
			mHandler.postDelayed(mFrame, FRAME_MS);
	}
}
