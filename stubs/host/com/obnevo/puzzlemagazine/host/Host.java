/*
 * The host's part of the start, shared by Start and the tests: what Android and a device would do
 * around the app, under Robolectric. It starts the server stand-in (ShopServer) on 127.0.0.1, points
 * the app's settings at it (the preference current_url and the remote setting server_ip), creates Game as
 * Android does, gives its surface a phone's size, runs frames, runs the services and activities the app
 * starts, and delivers touches and keys at screen coordinates. It adds nothing to the app.
 */
package com.obnevo.puzzlemagazine.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.obnevo.puzzlemagazine.Game;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

public class Host {
	public static final int FRAME_MS = 16;

	public ShopServer server;
	public ActivityController<Game> controller;
	public Game game;
	public final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	public Activity started;

	/** Starts the server stand-in and points the app's settings at it. */
	public static Host prepare() throws Exception {
		Host host = new Host();
		host.server = ShopServer.start(new File(System.getProperty("server.data", "stubs/server-data")));
		Application app = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("current_url", host.server.url()).commit();
		FirebaseRemoteConfig.getInstance().setValue("server_ip", host.server.url());
		return host;
	}

	/** Creates Game as Android does and runs its first frames. */
	public Host launch() {
		controller = Robolectric.buildActivity(Game.class).setup();
		game = controller.get();
		frames(500);
		return this;
	}

	public void stop() {
		if (controller != null && Game.Instance != null) controller.pause().stop().destroy();
		for (ServiceController<? extends Service> s : services.values()) s.destroy();
		services.clear();
		if (server != null) server.stop();
	}

	/** Runs the main looper for the given time of the app's clock, frame by frame, with the services it starts. */
	public void frames(long ms) {
		for (long t = 0; t < ms; t += FRAME_MS) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(FRAME_MS));
			runStartedServices();
		}
	}

	/** Runs frames until the condition holds or the real time runs out (background threads run in real time). */
	public boolean waitFor(BooleanSupplier condition, long realMs) {
		long end = System.currentTimeMillis() + realMs;
		while (System.currentTimeMillis() < end) {
			frames(FRAME_MS * 4);
			if (condition.getAsBoolean()) return true;
			try { Thread.sleep(10); } catch (InterruptedException e) { return false; }
		}
		return condition.getAsBoolean();
	}

	@SuppressWarnings("unchecked")
	public void runStartedServices() {
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			try {
				String name = intent.getComponent().getClassName();
				ServiceController<? extends Service> s = services.get(name);
				if (s == null) {
					s = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
					services.put(name, s);
				}
				s.withIntent(intent).startCommand(0, 1);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** Opens the activity the app started last, as Android would. */
	@SuppressWarnings("unchecked")
	public Activity openStartedActivity() throws ClassNotFoundException {
		Intent intent = shadowOf(game).getNextStartedActivity();
		if (intent == null || intent.getComponent() == null) return null;
		Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		started = Robolectric.buildActivity(c, intent).setup().get();
		return started;
	}

	private void touch(int action, long down, float x, float y) {
		MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
		game.mGLSurfaceView.dispatchTouchEvent(e);
		e.recycle();
	}

	public void tap(float x, float y) {
		long down = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, down, x, y);
		frames(FRAME_MS * 3);
		touch(MotionEvent.ACTION_UP, down, x, y);
		frames(FRAME_MS * 3);
	}

	public void drag(float x1, float y1, float x2, float y2, int steps) {
		stroke(Math.max(1, (int) Math.ceil(Math.hypot(x2 - x1, y2 - y1) / steps)), x1, y1, x2, y2);
	}

	/** One finger drawn through screen points (x, y pairs) in moves of at most maxStep pixels, a frame each. */
	public void stroke(float maxStep, float... pts) {
		long down = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, down, pts[0], pts[1]);
		frames(FRAME_MS);
		for (int i = 2; i < pts.length; i += 2) {
			float dx = pts[i] - pts[i - 2], dy = pts[i + 1] - pts[i - 1];
			int n = Math.max(1, (int) Math.ceil(Math.hypot(dx, dy) / maxStep));
			for (int k = 1; k <= n; k++) {
				// a finger moves in real time too: some touch code measures speed with System.currentTimeMillis()
				try { Thread.sleep(FRAME_MS); } catch (InterruptedException e) { return; }
				touch(MotionEvent.ACTION_MOVE, down, pts[i - 2] + dx * k / n, pts[i - 1] + dy * k / n);
				frames(FRAME_MS);
			}
		}
		touch(MotionEvent.ACTION_UP, down, pts[pts.length - 2], pts[pts.length - 1]);
		frames(FRAME_MS * 3);
	}

	public void key(int keyCode) {
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		frames(FRAME_MS * 3);
	}

	/** Types letters and digits on a hardware keyboard, a key each. */
	public void type(String text) {
		for (char c : text.toCharArray())
			key(KeyEvent.keyCodeFromString("KEYCODE_" + Character.toUpperCase(c)));
	}

	/** Answers the dialog shown last: which is DialogInterface.BUTTON_POSITIVE, _NEGATIVE or _NEUTRAL. */
	public boolean answerDialog(int which) {
		frames(FRAME_MS);
		Dialog d = ShadowDialog.getLatestDialog();
		if (!(d instanceof AlertDialog) || !d.isShowing()) return false;
		View b = ((AlertDialog) d).getButton(which);
		if (b == null) return false;
		b.performClick();
		frames(FRAME_MS * 3);
		return true;
	}
}
