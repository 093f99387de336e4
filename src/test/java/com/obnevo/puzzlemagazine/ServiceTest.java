package com.obnevo.puzzlemagazine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.crosswordshop.R;
import com.obnevo.puzzlemagazine.googleplay.CloudSaver;
import com.obnevo.puzzlemagazine.host.ShopServer;
import com.obnevo.puzzlemagazine.service.DownloadService;
import com.obnevo.puzzlemagazine.service.ResponseReceiver;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

/**
 * DownloadService's timer and ResponseReceiver, started as Android starts them, mostly with the app closed
 * (no Game). The timer ticks every DownloadService.WAIT_TIME of real time, so each timer test waits one tick.
 */
public class ServiceTest extends AppTestBase {
	private static final long TICK = DownloadService.WAIT_TIME + 15000;
	private Application app;
	private SharedPreferences pref;

	@Before
	public void freshProcess() {
		app = RuntimeEnvironment.getApplication();
		pref = PreferenceManager.getDefaultSharedPreferences(app);
		// The system starts the process for a broadcast or the service: settings at their defaults, none loaded yet.
		Settings.initSettingsListener(app);
		Settings.inited = false;
		ResponseReceiver.lastOnlineChange = 0;
		ResponseReceiver.lastCall = 0;
		DBUtil.interrupt_request = false;
	}

	private void broadcast(Intent intent) {
		app.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Intent connected(int type) {
		NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
		return new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra("networkInfo", info);
	}

	/** A result that could not be sent, queued as DBUtil.postScoreResult queues it (magazine 501, object 3). */
	private void queueResult() {
		String entry = DBUtil.encrypt("h1,501,3," + System.currentTimeMillis() + ",0");
		pref.edit().putString("lhash", "h1").putString("sc_req", entry + (char) 65535).commit();
	}

	private void assertResultSent() {
		assertTrue(host.waitFor(() -> !pref.contains("sc_req"), 10000));
		assertEquals(100, app.getSharedPreferences("501", 0).getInt("3_score", 0));
	}

	private void startService(String data) {
		app.startService(new Intent(app, DownloadService.class).setData(Uri.parse(data)));
		host.runStartedServices();
	}

	private static Notification notification() {
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getNotification(0);
	}

	private static boolean lights(Notification n) {
		return (n.flags & Notification.FLAG_SHOW_LIGHTS) != 0;
	}

	@Test
	public void bootCompletedStartsNothingFromApi26() {
		broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertNull(shadowOf(app).getNextStartedService());
	}

	/** On a device below API 26 (the code reads Build.VERSION.SDK_INT) boot starts the service, which restarts itself when destroyed and keeps its timer. */
	@Test
	public void afterBootAndRestartTheTimerNotifiesOfNewMagazinesWithoutDownloading() throws Exception {
		int sdk = Build.VERSION.SDK_INT;
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
		try {
			broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
			assertEquals("restart", shadowOf(app).peekNextStartedService().getDataString());
			host.runStartedServices();
			host.services.remove(DownloadService.class.getName()).destroy();
			host.runStartedServices();
			assertNotNull(host.services.get(DownloadService.class.getName()));
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
		// The first catalog check is due an hour after the service started.
		ShadowSystemClock.advanceBy(Duration.ofHours(2));
		assertTrue(host.waitFor(() -> notification() != null, TICK));
		ShopServer.Request sync = host.server.awaitRequests("sync2", 1, 0).get(0);
		assertEquals("0", sync.params.get("k"));
		assertEquals(1, host.server.awaitRequests("nmagname", 1, 0).size());
		assertTrue(host.server.awaitRequests("dl3", 1, 0).isEmpty());
		Notification n = notification();
		assertEquals(app.getString(R.string.notify_download_title), shadowOf(n).getContentTitle());
		String text = shadowOf(n).getContentText().toString();
		assertTrue(text, text.equals(app.getString(R.string.notify_download_info)) || text.startsWith(app.getString(R.string.notify_download_info_name) + " "));
		assertTrue(lights(n));
		assertEquals(Color.GREEN, n.ledARGB);
	}

	/** With BACKGROUND_CHECK 0 and LIGHT_IN_NOTIFY off (loaded while the app ran): no catalog check, a coin notification without lights, and the queued result resent. */
	@Test
	public void timerCountsTheFreeCoinDownAndResendsQueuedResults() throws Exception {
		pref.edit().putString("BACKGROUND_CHECK", "0").putBoolean("LIGHT_IN_NOTIFY", false)
				.putString("cnt_time", DBUtil.encrypt("1000")).putString("zc1", DBUtil.encrypt("" + SystemClock.elapsedRealtime())).commit();
		Settings.initSettingsListener(app);
		queueResult();
		startService("restart");
		ShadowSystemClock.advanceBy(Duration.ofHours(2));
		assertTrue(host.waitFor(() -> notification() != null, TICK));
		Notification n = notification();
		assertEquals(app.getString(R.string.notify_coin), shadowOf(n).getContentTitle());
		assertFalse(lights(n));
		assertTrue(Game.getCoinsTimeLeft(pref) < 0);
		assertResultSent();
		assertTrue(host.server.awaitRequests("sync2", 1, 0).isEmpty());
	}

	/** While the app runs and signed in, every fifth tick of a running coin countdown saves the changed main preferences. */
	@Test
	public void timerSavesChangedMainPreferencesToTheCloud() throws Exception {
		launchShop();
		host.game.beginUserInitiatedSignIn();
		host.waitFor(() -> CloudSaver.LOAD_COMPLETE && !Game.prefferenceChanged, 5000);
		int ver = Game.pref.getInt("ver", 0);
		// A free coin taken now: the countdown runs and the preferences changed.
		Game.addCoin(Game.pref, 1, true, 0, "free");
		assertTrue(Game.prefferenceChanged);
		// The four ticks before this one, as the service counts them.
		ReflectionHelpers.setField(host.services.get(DownloadService.class.getName()).get(), "time_mod", 4);
		long t0 = System.currentTimeMillis();
		assertTrue(host.waitFor(() -> !Game.prefferenceChanged, TICK));
		assertEquals(ver + 1, Game.pref.getInt("ver", 0));
		assertTrue(host.waitFor(() -> new File(app.getFilesDir(), "snapshots/main").lastModified() > t0, 5000));
	}

	@Test
	public void connectivityResendsResultsAndUpdatesTheCatalogWhileTheAppIsClosed() throws Exception {
		queueResult();
		// The data folder the app made when it ran before.
		new File(DBUtil.appFolder(app), ".data/en").mkdirs();
		broadcast(connected(ConnectivityManager.TYPE_WIFI));
		assertTrue(pref.getLong("update_check", 0) > 0);
		// The host runs the service the receiver started ("shop": a forced sync with download).
		assertResultSent();
		assertEquals("1", host.server.awaitRequests("sync2", 1, 10000).get(0).params.get("k"));
		assertTrue(host.waitFor(() -> new File(DBUtil.appFolder(app), ".data/en/501/magazine.info").exists(), 20000));
	}

	@Test
	public void connectivityStartsNoCatalogUpdateWithinSixHoursOfTheLast() {
		pref.edit().putLong("update_check", System.currentTimeMillis() - 60 * 60 * 1000).commit();
		broadcast(connected(ConnectivityManager.TYPE_WIFI));
		assertNull(shadowOf(app).getNextStartedService());
	}

	/** BACKGROUND_CHECK 1 ignores mobile networks, 0 every network: nothing is resent or updated. */
	@Test
	public void connectivityHonoursBackgroundCheck() throws Exception {
		queueResult();
		broadcast(connected(ConnectivityManager.TYPE_MOBILE));
		pref.edit().putString("BACKGROUND_CHECK", "0").commit();
		// The next broadcast finds a process started afresh, which loads the changed setting.
		Settings.inited = false;
		broadcast(connected(ConnectivityManager.TYPE_WIFI));
		assertTrue(host.server.awaitRequests("scr2", 1, 2000).isEmpty());
		assertNull(shadowOf(app).getNextStartedService());
		assertTrue(pref.contains("sc_req"));
	}
}
