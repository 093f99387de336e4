/*
 * Downloads and unpacks puzzle-magazine content into a per-language data folder, and posts
 * notifications about new content, downloads and a coin timer. Started with a data string ("shop",
 * "shop_<year>" or "magazine"), the service runs the request on its own thread and reports the
 * outcome through a local broadcast. A shop check runs checkUpdate2: it may pick a server in
 * checkServerUrl, then asks for the current sync version, downloads zip archives through
 * tryDownloadFile/downloadFile, unpacks them with unzipFiles/processZip, and stores the new
 * version. A timer thread started in onCreate runs background checks and the coin countdown every
 * minute. Downloads share the static progress fields and the cancel flags interrupt and
 * DBUtil.interrupt_request.
 */
package com.obnevo.puzzlemagazine.service;

import android.Manifest;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.crosswordshop.R;
import com.google.android.gms.games.Games;
import com.obnevo.puzzlemagazine.Championship;
import com.obnevo.puzzlemagazine.DBUtil;
import com.obnevo.puzzlemagazine.Game;
import com.obnevo.puzzlemagazine.Settings;
import com.obnevo.puzzlemagazine.ToolWait;
import com.obnevo.puzzlemagazine.googleplay.CloudSaver;
import com.obnevo.puzzlemagazine.model.MagazineInfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DownloadService extends IntentService {
	/**
	 * Sleep interval of the timer thread in milliseconds; 60000 means the loop body runs about
	 * once a minute.
	 */
	public static final int WAIT_TIME = 60000;
	/**
	 * Formats a download size in megabytes with two decimals for the wait text, e.g. a content
	 * length of 1234567 bytes becomes "1.23".
	 */
	public static DecimalFormat df = new DecimalFormat("0.00");
	/**
	 * Counts timer ticks on which the coin timer was still running; every fifth such tick may
	 * trigger a cloud save.
	 */
	private int time_mod = 0;
	private int NOTIFY_ID = 1999;

	/**
	 * Lets an activity bound in the same process get this service object directly through
	 * getService.
	 */
	public class LocalBinder extends Binder {
		public DownloadService getService() {
			return DownloadService.this;
		}
	}

	private final LocalBinder mBinder = new LocalBinder();

	/**
	 * Eight bytes that openBinMemoryStream writes in front of the decoded payload so that
	 * ZipInputStream can read it as an archive.
	 */
	private static byte[] header = new byte[] { 0x50, 0x4b, 0x03, 0x04, 0x14, 0x00, 0x02, 0x00 };

	/**
	 * A constructor is required, and must call the super IntentService(String)
	 * constructor with a name for the worker thread.
	 */
	public DownloadService() {
		// The string names the IntentService worker thread; onStartCommand below does not go
		// through that worker.
		super("Default BG Service");
		Log.v(Game.TAG, "Download Service Started");
	}
	public DownloadService(String name) {
		super(name);
	}
	
	/*
	 * Binding for activity connection
	 */
	@Override
	public IBinder onBind(Intent intent) {
		// Every connection gets the same binder instance.
		Log.v(Game.TAG, "Download Service OnBind");
		return mBinder;
	}

	/**
	 * First background update check is due 3600 seconds after creation (1800 << 1 = 3600); after
	 * each check the timer moves it 7200 seconds ahead (1800 << 2).
	 */
	long nextUpdateCheck = SystemClock.elapsedRealtime() + (1800 << 1) * 1000;
	/**
	 * Set to 1800 seconds after creation on the same elapsedRealtime clock as nextUpdateCheck.
	 */
	long nextChampNotify = SystemClock.elapsedRealtime() + 1800 * 1000;
	/**
	 * Started in onCreate and interrupted in onDestroy; its loop also ends through the interrupted
	 * field.
	 */
	Thread tTimeChecker;
	@Override
	public void onCreate() {
		super.onCreate();
		Log.i(Game.TAG, "DownloadService: onCreate");
		tTimeChecker = new Thread(new Runnable() {
			@Override
			public void run() {
				// The loop ends only when onDestroy sets interrupted; the interrupt() call there
				// wakes the sleep, the exception is caught below, and the loop then re-reads the
				// flag.
				while (!interrupted)
					try {
						Thread.sleep(WAIT_TIME);
						// Background checks run only while no Game activity instance exists; with
						// the activity open, updates come from explicit "shop" requests.
						if (Game.Instance == null) {
							// The subtraction is positive once the due time has passed; a
							// BACKGROUND_CHECK value of 0 turns the periodic check off.
							if (SystemClock.elapsedRealtime() - nextUpdateCheck > 0 && Settings.BACKGROUND_CHECK != 0) {
								// lang is refreshed first because checkUpdate2 and
								// checkChampionshipUpdate build every path and URL from the static
								// lang.
								lang = Game.getLang(DownloadService.this);
								// forced=false, download=false, set=0: the call only compares
								// versions and, if the server is ahead, posts a notification
								// instead of downloading.
								checkUpdate2(getApplicationContext(), false, false, 0);
								checkChampionshipUpdate(getApplicationContext());
								nextUpdateCheck = SystemClock.elapsedRealtime() + (1800 << 2) * 1000;
							}
						}
						SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
						// The coin countdown is kept in preferences and reduced here by the real
						// time elapsed since the previous tick.
						int iTimeLeft = Game.getCoinsTimeLeft(pref);
						if (iTimeLeft > 0) {
							SharedPreferences.Editor edit = pref.edit();
							long now = SystemClock.elapsedRealtime();
							// The stamp "zc1" defaults to now, so a missing stamp yields a zero
							// difference. Example: 300000 ms left and a stamp 60000 ms old gives
							// 240000 stored.
							long time_ago = DBUtil.getCodedLong(pref, "zc1", now);
							long timeDiff = (now - time_ago);
							// A negative difference, such as after a reboot restarts
							// elapsedRealtime, counts as zero so the countdown never grows.
							iTimeLeft -= (timeDiff >= 0 ? timeDiff : 0);
							// The stamp and the remaining time are stored encrypted; the next tick
							// reads them back through getCodedLong and getCoinsTimeLeft.
							edit.putString("zc1", DBUtil.encrypt("" + SystemClock.elapsedRealtime()));
							edit.putString("cnt_time", DBUtil.encrypt("" + iTimeLeft));
							edit.apply();
							time_mod++;
							// Every fifth tick, and only when Game.prefferenceChanged is set, the
							// state is saved through CloudSaver.
							if (time_mod % 5 == 0 && Game.prefferenceChanged) {
								CloudSaver.saveMagazine(null);
							}

							// The coin notification is posted only when the countdown has passed
							// zero and the activity is not open.
							if (iTimeLeft < 0 && Game.Instance == null) {
								Context context = getApplicationContext();
								NotificationManager mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
								// Set the info for the views that show in the notification panel.
								NotificationCompat.Builder builder = new NotificationCompat.Builder(DownloadService.this);
								builder.setContentTitle(context.getString(R.string.notify_coin))
										.setContentText(context.getString(R.string.notify_text)) // the context text
										.setSmallIcon(R.drawable.icn_coin) // the status icon
										.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.icn_coin_big));
								if (Settings.LIGHT_IN_NOTIFY) {
									builder.setLights(Color.YELLOW, 1000, 1000);
								}
									// The PendingIntent to launch our activity if the user selects this notification

								Intent intent = new Intent(DownloadService.this, Game.class);
								// FLAG_UPDATE_CURRENT reuses the pending intent with request code
								// 0 that the other notifications in this class also use.
								builder.setContentIntent(PendingIntent.getActivity(DownloadService.this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)); // the contentIntent

								builder.setAutoCancel(true);

								// The vibration pattern is delay, on, off in milliseconds: 100,
								// 200, 300.
								builder.setVibrate(new long[] { 100, 200, 300 });	

								// Send the notification.
								mNM.notify(0, builder.build());
							}
						}
						// A score request saved under "sc_req" is retried only when a network
						// connection is present.
						if (pref.getString("sc_req", null) != null && DBUtil.isOnline(getApplicationContext())) {
							ResponseReceiver.postponeScoreResult(getApplicationContext(), pref);
						}
					} catch (InterruptedException ignored) {
						Log.d(Game.TAG, "Download Service interrupt"+ignored.getMessage());
					}

			}
		}, "Crossword Shop: Download Service: Time Thread");
		tTimeChecker.start();

	}


	@Override
	public void onDestroy() {
		Log.w(Game.TAG, "DownloadService: onDestroy");
		// Setting the flag before interrupting makes the timer loop end once its sleep is broken.
		interrupted = true;
		if (tTimeChecker != null && tTimeChecker.isAlive()) tTimeChecker.interrupt();
		super.onDestroy();
		// Below API 26 the service starts itself again after being destroyed; from API 26 on, the
		// platform limits starting services from the background, so this step is skipped.
		if (Build.VERSION.SDK_INT < 26)
			startService(new Intent(this, DownloadService.class)); //Restart the service once it has been destroyed
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(Game.TAG, "DownloadService: onStartCommand");
		// The intent is handed straight to onHandleIntent, which starts its own thread, so the
		// IntentService queue is bypassed. START_STICKY lets the system recreate the service with
		// a null intent, which onHandleIntent ignores.
		onHandleIntent(intent);
		return START_STICKY;
	}

	/**
	 * Language code shared by every download, unzip and sync path, including the static methods;
	 * each request thread sets it before working.
	 */
	public static String lang;


	/**
	 * Handles the request named by the intent's data string on a separate thread
	 * and reports the result through a local broadcast.
	 */
	@Override
	public void onHandleIntent(final Intent workIntent) {
		// A sticky restart delivers a null intent, and an intent without a data string carries no
		// request; both end here.
		if (workIntent == null || workIntent.getDataString() == null) return;
		// Each request gets a new thread, so several requests can run at once and share lang and
		// the static progress fields.
		new Thread(new Runnable() {
			@Override
			public void run() {
				lang = Game.getLang(DownloadService.this);
				boolean success = false;
				String data = workIntent.getDataString();
				Log.d(Game.TAG, "data: "+data);
				// Do work here, based on the contents of dataString
				if ("shop".equalsIgnoreCase(data)) {
					// For "shop" the extra RESPONSE_RETURN is 0 on success and 1 on failure;
					// "magazine" uses 2 and 3, so receivers can tell the two apart.
					success = checkUpdate2(getApplicationContext(), true, true, 0);
					checkChampionshipUpdate(getApplicationContext());
					LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(
							DownloadService.this);
					Intent localIntent = new Intent("com.obnevo.puzzlemagazine.UPDATE_SHOP")
							.putExtra("com.obnevo.puzzlemagazine.RESPONSE_RETURN", success? 0 : 1)
							.putExtra("com.obnevo.puzzlemagazine.SUCCESS_RESULT", success);

					broadcastManager.sendBroadcast(localIntent);
				} else if ("shop_2014".equalsIgnoreCase(data)) {
					// A year request passes set=year, which makes checkUpdate2 download the
					// archive "-<year>.zip" whatever the stored version is.
					success = checkUpdate2(getApplicationContext(), true, true, 2014);
					LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(
							DownloadService.this);
					Intent localIntent = new Intent("com.obnevo.puzzlemagazine.UPDATE_SHOP")
							.putExtra("com.obnevo.puzzlemagazine.RESPONSE_RETURN", success? 0 : 1)
							.putExtra("com.obnevo.puzzlemagazine.SUCCESS_RESULT", success);
					broadcastManager.sendBroadcast(localIntent);
				} else if ("shop_2015".equalsIgnoreCase(data)) {
					success = checkUpdate2(getApplicationContext(), true, true, 2015);
					LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(
							DownloadService.this);
					Intent localIntent = new Intent("com.obnevo.puzzlemagazine.UPDATE_SHOP")
							.putExtra("com.obnevo.puzzlemagazine.RESPONSE_RETURN", success? 0 : 1)
							.putExtra("com.obnevo.puzzlemagazine.SUCCESS_RESULT", success);
					broadcastManager.sendBroadcast(localIntent);
				} else if ("shop_2016".equalsIgnoreCase(data)) {
					success = checkUpdate2(getApplicationContext(), true, true, 2016);
					LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(
							DownloadService.this);
					Intent localIntent = new Intent("com.obnevo.puzzlemagazine.UPDATE_SHOP")
							.putExtra("com.obnevo.puzzlemagazine.RESPONSE_RETURN", success? 0 : 1)
							.putExtra("com.obnevo.puzzlemagazine.SUCCESS_RESULT", success);
					broadcastManager.sendBroadcast(localIntent);
				} else if ("shop_2017".equalsIgnoreCase(data)) {
					success = checkUpdate2(getApplicationContext(), true, true, 2017);
					LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(
							DownloadService.this);
					Intent localIntent = new Intent("com.obnevo.puzzlemagazine.UPDATE_SHOP")
							.putExtra("com.obnevo.puzzlemagazine.RESPONSE_RETURN", success? 0 : 1)
							.putExtra("com.obnevo.puzzlemagazine.SUCCESS_RESULT", success);
					broadcastManager.sendBroadcast(localIntent);
				} else if ("magazine".equalsIgnoreCase(data)) {
					// Without the extra the id is -1, and the download request is still sent with
					// that id.
					int magazineID = workIntent.getIntExtra("com.obnevo.puzzlemagazine.MAGAZINE_ID", -1);
					success = downloadMagazine(getApplicationContext(), magazineID);
					LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(
							DownloadService.this);
					Intent localIntent = new Intent("com.obnevo.puzzlemagazine.UPDATE_SHOP")
							.putExtra("com.obnevo.puzzlemagazine.RESPONSE_RETURN", success? 2 : 3)
							.putExtra("com.obnevo.puzzlemagazine.MAGAZINE_ID", magazineID)
							.putExtra("com.obnevo.puzzlemagazine.SUCCESS_RESULT", success);
					broadcastManager.sendBroadcast(localIntent);
				}
			}
		}).start();

	}

/**
 * Chooses the download server and stores it as "current_url". An answer comes from remote config
 * "server_ip", otherwise from a small text file, otherwise from a request to each candidate server
 * in turn. "0", "1" and "2" select the primary or a backup URL, and an answer starting with "http"
 * is used as given. Example: remote config is empty, the text file fails, and the primary server
 * answers "2", so mDownloadBackupURL_2 is stored.
 */
private void checkServerUrl(Context context) {
	try {
		final String NEW_DOWNLOAD_URL = "https://files.example/srv.txt";
		String newUrl = null;
		if (Game.mFirebaseRemoteConfig != null) {
			newUrl = Game.mFirebaseRemoteConfig.getString("server_ip");
		}
		String[] urls = new String[] {DBUtil.mDownloadURL, DBUtil.mDownloadBackupURL_1, DBUtil.mDownloadBackupURL_2};
		String replacement = DBUtil.mDownloadURL;
		for (int i = 0; i < urls.length; i++) {
			//ask for the server id in a text file first
			if (newUrl == null || newUrl.length() == 0) newUrl = downloadTxtFile(NEW_DOWNLOAD_URL, context);
			if (newUrl == null || newUrl.length() == 0) {
				String[] request = new String[4];
				request[0] = "e";
				request[1] = "l";
				request[2] = "p";
				request[3] = "v";

				String[] data = new String[4];
				data[0] = "v";
				data[1] = Game.lang;
				data[2] = "a";
				data[3] = ""+Game.mVersion;

				// Each candidate server gets a 3000 ms timeout; urls[i] selects which server is
				// asked on this pass.
				newUrl = DBUtil.serverRequestTimout(request, data, 3000, context, urls[i], 2);

			}
			if (newUrl != null && newUrl.length() > 0) {
				if ("0".equals(newUrl)) 
					replacement = DBUtil.mDownloadURL;
				else if ("1".equals(newUrl))
					replacement = DBUtil.mDownloadBackupURL_1;
				else if ("2".equals(newUrl))
					replacement = DBUtil.mDownloadBackupURL_2;
				else if (newUrl.startsWith("http"))
					replacement = newUrl;
				// The first non-empty answer ends the search even when it matches none of the
				// cases above, leaving the primary URL as the choice.
				break;
			}
		}
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// The preference is written only when it differs from the stored value, ignoring case.
		if (!pref.getString("current_url", DBUtil.mDownloadURL).equalsIgnoreCase(replacement)) {
			SharedPreferences.Editor edit = pref.edit();
			edit.putString("current_url", replacement);
			edit.apply();
		}
	} catch (Exception ignored) {}
}

/**
 * Downloads one magazine archive and unpacks it into a folder named after the id. Returns false
 * when offline, when both download attempts fail, or on any exception, and true after unpacking.
 */
public boolean downloadMagazine(Context context, int magazineID) {
	if (!isOnline(getApplicationContext())) return false;
	try {
		Log.v(Game.TAG, "Donwload magazine " + magazineID);
		// The shared cancel flag is cleared so that a skip pressed earlier does not stop this
		// download.
		DBUtil.interrupt_request = false;
		String folder = DBUtil.appFolder(context) + File.separator + ".data/" + lang;
		File[] files = new File(folder).listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.toLowerCase().endsWith(".zip");
			}
		});
		// Leftover archives are deleted first because unzipFiles extracts every .zip in the
		// language folder.
		for (File file : files) {
			file.delete();
		}
		String magName = "";
		// The magazine name is only used for the wait text; it stays empty when the shop UI is not
		// loaded or the id is not in _allMagazines.
		if (Game.mMagazineUI != null) {
			for (MagazineInfo mi : Game.mMagazineUI._allMagazines) {
				if (mi.id == magazineID) {
					magName = mi.name;
					break;
				}
			}
		}
		ToolWait.setText(Game.r.getString(R.string.download_magazine)+"\n"+magName);
		// parts=2 halves the download percentage, so the download fills 0–50 of the bar and the
		// unzip call below fills 50–100.
		if (tryDownloadFile(DBUtil.getDownloadUrl(context) + "e=dm" + "&l=" + lang + "&f=" + magazineID + "&h=" + Game.getHash(), magazineID+".zip", context, 2)) {
			ToolWait.setText(Game.r.getString(R.string.prepare_magazine) + "\n" + magName);
			// path = the id, so the entries land in .data/<lang>/<id>/; common=false keeps the
			// name magazine.xml.
			unzipFiles(context, false, magazineID+"", 50, 50);
			String folder_check_for_delete = DBUtil.appFolder(context) + File.separator;
			// Any magazine.info present in that folder after unpacking is deleted.
			File magData = new File(folder_check_for_delete + ".data/" + lang + "/" + magazineID + "/magazine.info");
			if (magData.exists()) magData.delete();
			ToolWait.setText(null);
		} else {
			return false;
		}
	} catch (Exception e) {
		Log.e(Game.TAG, e.getMessage(), e);
		return false;
	}
	return true;
}

/**
 * Static variant for callers without the service instance: it uses downloadFileSilent, so there is
 * no wait text, watchdog or notification. It makes two attempts 500 ms apart, and any exception
 * returns false at once.
 */
public static boolean downloadMagazineBackground(Context ctx, int magazineID) {
	if (!isOnline(ctx)) return false;
	int maxAttempt = 2;
	while (maxAttempt-->0) {
		try {
			if (downloadFileSilent(DBUtil.getDownloadUrl(ctx) + "e=dm" + "&l=" + lang + "&f=" + magazineID + "&h=" + Game.getHash(), magazineID + ".zip", ctx, 2)) {
				unzipFiles(ctx, false, magazineID + "", 50, 50);
				String folder_check_for_delete = DBUtil.appFolder(ctx) + File.separator;
				File magData = new File(folder_check_for_delete + ".data/" + lang + "/" + magazineID + "/magazine.info");
				if (magData.exists()) magData.delete();
				ToolWait.setText(null);
				return true;
			} else {
				Thread.sleep(500);
			}
		} catch (Exception ignored) {
			return false;
		}
	}
	return false;
}

/**
 * Uses the "sync" protocol: it sends the stored version string, and the server answers "0" when
 * nothing is new or a comma list "version,id,id…". Example: "12,40,41" downloads 40.zip and
 * 41.zip, unpacks both, removes folders marked with del.info and stores 12. A null or empty answer
 * shows a toast and returns false.
 */
public boolean checkUpdate(Context cnt) {
	if (!isOnline(getApplicationContext())) return false;
	
	SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

	DBUtil.interrupt_request = false;
	String old_version = pref.getString("synch_version_"+lang, "0");
	if (Game.Instance!=null) {
		ToolWait.setText(Game.r.getString(R.string.check_updates));
		ToolWait.showSkipButton();

		checkServerUrl(getApplicationContext());
	}
	

	String folder = DBUtil.appFolder(cnt) + File.separator+".data/"+lang;
	File[] files = new File(folder).listFiles();
	// A full sync from "0" is forced when the language folder is empty or when the stored version
	// is empty or longer than nine characters; the load error mark is cleared at the same time.
	if (files == null || files.length == 0 || old_version == null || old_version.length() == 0 || old_version.length() > 9) {
		SharedPreferences.Editor edit = pref.edit();
		edit.remove("load_err");
		edit.apply();
		old_version = "0";
	}
	long timerTime = System.currentTimeMillis();
	
	
	String aname = pref.getString("aname", "");
	// The account name is read only with the activity open and the GET_ACCOUNTS permission; it is
	// stored with an "al_" prefix in alpha builds.
	if (Game.Instance!=null && aname.length() == 0) {
		try {
			if (ActivityCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED) {
				aname = Games.getCurrentAccountName(Game.Instance.getApiClient());
			}
			SharedPreferences.Editor editor = pref.edit();
			editor.putString("aname", (Game.ALPHA_RELEASE?"al_":"")+aname);
			editor.apply();
			pref.edit();
		} catch (Exception ignored) {}
	}

	// The encrypted field combines the account name and the stored "lhash".
	String encoded = DBUtil.encrypt(aname+","+pref.getString("lhash", ""));
	
	String[] request = new String[4];
	request[0] = "e";
	request[1] = "v";
	request[2] = "l";
	request[3] = "d";
	
	String[] data = new String[4];
	data[0] = "sync";
	data[1] = old_version;
	data[2] = lang;
	data[3] = encoded;
	
	
	// The sync request waits up to 15000 ms.
	String result = DBUtil.serverRequestTimout(request, data, 15000, cnt, null, 1);
	if (Game.Instance!=null) {
		timerTime = System.currentTimeMillis() - timerTime;
		Game.Instance.measureTime("Timing", timerTime, "Request Update Time");
	}
	// Any non-empty answer shows the server is reachable, so postponed score results are sent
	// then.
	if (result != null && result.length() > 0) {
		ResponseReceiver.postponeScoreResult(cnt, pref);
	}
	
	if ("0".equalsIgnoreCase(result)) {
		resetToolWait(); 
		return true;
	}
	else if (result != null && result.length() > 0) {

		Log.v(Game.TAG, "Download update: "+result);
		String[] up_arr = result.split(",");
		for (int i = 1; i < up_arr.length; i++) {
			downloadFile(DBUtil.getDownloadUrl(cnt) + "e=dl&l="+lang+"&f="+up_arr[i], up_arr[i]+".zip", cnt, 1);
		}
		Log.v(Game.TAG, "Download update done, start unzip");

		unzipFiles(cnt,true, "", 0, 0);
		
		Log.v(Game.TAG, "Unzip update done");
		// files is the listing taken before the update, so only folders that existed then are
		// checked for del.info.
		if (files != null)
		for (File dirToDelete : files) {
			File fileToDelete = new File(dirToDelete.getAbsolutePath()+File.separator+"del.info");
			if (fileToDelete.exists()) {
				DBUtil.deleteRecursive(dirToDelete);
				Log.v(Game.TAG, "Remove magazine:  "+dirToDelete+" remotely");
			}
			
		}
		if (up_arr[0]!= null && up_arr[0].length() > 0) {
			SharedPreferences.Editor edit = pref.edit();
			edit.putString("synch_version_"+lang, up_arr[0]);
			edit.apply();
		}
		resetToolWait(); 
		return true;
	} else {
		if (Game.Instance!=null) {
			Game.Instance.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					String editText = cnt.getResources().getString(R.string.app_name) + ": "+cnt.getResources().getString(R.string.cant_connect);
					Toast.makeText(cnt, editText, Toast.LENGTH_LONG).show();
				}
			});
		}
		resetToolWait(); 
		return false;
	}
}

/**
 * Progress state shared by all downloads: downloadDone ends the watchdog and notification threads,
 * and bytes_done and content_length feed the percentages.
 */
private static boolean downloadDone;
private static int bytes_done;
private static int content_length;

/**
 * Uses the "sync2" protocol, where the server answers a single integer version. A version of 0 or
 * less, or an unusable answer, returns false. An equal version with set 0 only applies patches. A
 * newer version or set > 0 downloads and unpacks, unless download is false, which only notifies. A
 * lower version stores the server's value and shows a toast.
 */
public boolean checkUpdate2(final Context cnt, boolean forced, boolean download, int set) {
	if (!isOnline(getApplicationContext())) {
		resetToolWait();
		return false;
	}

	SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

	DBUtil.interrupt_request = false;
	int old_version = 0;
	try {
		// A stored version that is not an integer counts as 0.
		old_version = Integer.parseInt(pref.getString("synch_version_"+lang, "0"));
	} catch (Exception ignored) {}
	boolean load_err = pref.getBoolean("load_err", false);
	if (Game.Instance!=null && Game.r != null) {
		ToolWait.setText(Game.r.getString(R.string.check_updates));
		ToolWait.showSkipButton();

		checkServerUrl(getApplicationContext());
	}


	String folder = DBUtil.appFolder(cnt) + File.separator+".data/"+lang;
	File[] files = new File(folder).listFiles();
	// An empty language folder, or the load_err mark that processZip sets when unpacking 0.zip
	// fails, forces a full download by resetting the version to 0.
	if (files == null || files.length == 0 || load_err) {
		SharedPreferences.Editor edit = pref.edit();
		edit.remove("load_err");
		edit.apply();
		old_version = 0;
	}

	// The encrypted field has an empty first part, then "lhash", then the player id.
	String encoded = DBUtil.encrypt(","+pref.getString("lhash", "")+","+Game.mCurrentPlayerID);

	String[] request = new String[5];
	request[0] = "e";
	request[1] = "l";
	request[2] = "d";
	request[3] = "k";
	request[4] = "v";
	
	String[] data = new String[5];
	data[0] = "sync2";
	data[1] = lang;
	data[2] = encoded;
	// forced is sent as the "k" parameter, "1" or "0".
	data[3] = forced?"1":"0";
	data[4] = ""+ Game.mVersion;
	
	
	String result = DBUtil.serverRequestTimout(request, data, 15000, cnt, null, 1);
	int version = -1;
	// An answer longer than 20 characters cannot be a version number; it shows the connection
	// toast and counts as no answer.
	if (result != null && result.length() > 20) {
		if (Game.Instance!=null)
		Game.Instance.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String editText = cnt.getResources().getString(R.string.app_name) + ": "+cnt.getResources().getString(R.string.cant_connect);
				Toast.makeText(cnt, editText, Toast.LENGTH_LONG).show();
			}
		});
		result = null;
	}
	if (result != null && result.length() > 0) {
		ResponseReceiver.postponeScoreResult(cnt, pref);
		try {
			version = Integer.parseInt(result.trim());
		} catch (NumberFormatException ignored) {}
	}
	Log.v(Game.TAG, "Check update: "+version+","+old_version);
	if (version <= 0) {
		return false;
	} else if (version == old_version && set == 0) {

		resetToolWait();
		checkForPatches(folder);
		return true;
	}
	else if (version > old_version || set > 0) {
		if (!download) {
			if (Game.Instance == null) {
				// In the background the names of new magazines are requested; with none, the
				// generic notification text is used.
				String newMagazines = DBUtil.serverRequestTimout(new String[]{"e", "l"}, new String[]{"nmagname", lang}, 15000, cnt, null, 1);
				if (newMagazines == null) newMagazines = "";
				if (Settings.BACKGROUND_CHECK != 0) {
					NotificationManager mNM = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

					NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
					builder.setContentTitle(cnt.getString(R.string.notify_download_title))
							.setContentText(newMagazines.length() > 0 ? cnt.getString(R.string.notify_download_info_name)+" "+newMagazines : cnt.getString(R.string.notify_download_info)) // the context text
							.setSmallIcon(R.drawable.ic_download);

					if (Settings.LIGHT_IN_NOTIFY) {
						builder.setLights(Color.GREEN, 1000, 500);
					}
					Intent intent = new Intent(this, Game.class);
					builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
					builder.setVibrate(new long[]{100, 200, 300});
					builder.setAutoCancel(true);

					mNM.notify(0, builder.build());
				}
			}
			// Without downloading, the caller is told an update exists and the stored version
			// stays unchanged.
			return true;
		}
		Log.v(Game.TAG, "Download update: "+result);
		
//		download file
		boolean download_succsess = true;
		
		// Which archives are fetched: set > 0 gives "-<set>.zip", version 0 gives the full
		// "0.zip", a gap under 10 gives each step, and a larger gap gives the full archive.
		// Example: old 5 and server 8 fetch 6.zip, 7.zip and 8.zip with parts=3, so each fills a
		// third of the bar.
		if (set > 0) {
			download_succsess = downloadFile(DBUtil.getDownloadUrl(cnt) + "e=dl3&l="+lang+"&f=-" +set+"&v="+Game.mVersion + "&h=" + Game.getHash(), "-" +set+".zip", cnt, 1);
		} else if (old_version == 0) {
			download_succsess = downloadFile(DBUtil.getDownloadUrl(cnt) + "e=dl3&l="+lang+"&f=0&v="+Game.mVersion+"&h=" + Game.getHash(), "0.zip", cnt, 1);
		} else if (version - old_version < 10) {
			for (int i = 0; i < version - old_version; i++) {
				// The step loop stops at the first archive that fails after its retries.
				download_succsess = tryDownloadFile(DBUtil.getDownloadUrl(cnt) + "e=dl3&l="+lang+"&f="+(old_version+1+i)+"&v="+Game.mVersion + "&h=" + Game.getHash(), (old_version+1+i)+".zip", cnt, version - old_version);
				if (!download_succsess)
					break;
			}
		} else {
			download_succsess = downloadFile(DBUtil.getDownloadUrl(cnt) + "e=dl3&l="+lang+"&f=0&v="+Game.mVersion + "&h=" + Game.getHash(), "0.zip", cnt, 1);
		}
		// After a failure every .zip in the folder is removed so that a partial set is not
		// unpacked later; the version is not stored, so the next check tries again.
		if (!download_succsess) {
			File[] downloadZIP = new File(folder).listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					return name.toLowerCase().endsWith(".zip");
				}
			});
			if (downloadZIP != null) {
				for (File file : downloadZIP) file.delete();
			}
			resetToolWait();
			return false;
		}
		Log.v(Game.TAG, "Download update done, start unzip");
		if (Game.r != null)
			ToolWait.setText(Game.r.getString(R.string.unpack_process));
		
		// percent=100 and startPercent=0: unpacking all archives fills the whole bar.
		int newMagazies = unzipFiles(cnt, true, "", 100, 0);
		
		
		Log.v(Game.TAG, "Unzip update done");
		// Year sets never count as new magazines for the shop badge.
		if (set != 0) newMagazies = 0;
		if (set > 0 && Game.pref != null) {
			SharedPreferences.Editor edit = Game.pref.edit();
			edit.putBoolean("set"+set+"_updated", true);
			edit.apply();
		}
		// The server marks a magazine for removal by shipping a del.info inside its folder; such
		// folders are deleted whole.
		File[] dirsToDelete = new File(folder).listFiles();
		if (dirsToDelete != null)
		for (File dirToDelete : dirsToDelete) {
			File fileToDelete = new File(dirToDelete.getAbsolutePath()+File.separator+"del.info");

			if (fileToDelete.exists()) {
				DBUtil.deleteRecursive(dirToDelete);
				Log.v(Game.TAG, "Remove magazine:  "+dirToDelete+" remotely");
			}
		}
		checkForPatches(folder);

		// The version is stored only after unpacking and cleanup are done.
		SharedPreferences.Editor edit = pref.edit();
		edit.putString("synch_version_"+lang, ""+version);
		edit.apply();
		resetToolWait(); 
		if (Game.Instance != null && Game.mMagazineUI != null && Game.mMagazineUI.mShopView != null)
			Game.mMagazineUI.mShopView.setNewMagazines(newMagazies);
		// After any version change, the full archive is fetched as "0.zipsync", a name the ".zip"
		// filters skip, and merged by processZipSynchronize. If that download fails, the stored
		// version drops by one so the next check syncs again, e.g. server 8 leads to 7 being
		// stored.
		if (version - old_version != 0) {
			final int srv_vers = version;
			new Thread(new Runnable() { //Full synchronize in the background
				@Override
				public void run() {
				try {
					if (downloadFile(DBUtil.getDownloadUrl(cnt) + "e=dl3&l="+lang+"&f=0&v="+Game.mVersion + "&h=" + Game.getHash(), "0.zipsync", cnt, 1)) {
						if(processZipSynchronize(cnt, "0.zipsync")) {
							Thread.sleep(2000);
							if (Game.Instance != null && Game.mMagazineUI != null) Game.mMagazineUI.mShopView.updateBooks();
						}
					} else {
						SharedPreferences.Editor edit = Game.pref.edit();
						edit.putString("synch_version_"+lang, ""+(srv_vers-1));
						edit.apply();
					}
				} catch (Exception e) {
					Log.e(Game.TAG, e.getMessage(), e);
				}
		}}, "Full synch thread").start();
		}
		return true;
	} else {
		// When the stored version is ahead of the server, it is lowered to the server's value.
		if (old_version > version) {
			SharedPreferences.Editor edit = pref.edit();
			edit.putString("synch_version_"+lang, ""+version);
			edit.apply();
		}
		if (Game.Instance!=null) {
			Game.Instance.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					String editText = cnt.getResources().getString(R.string.app_name) + ": "+cnt.getResources().getString(R.string.cant_connect);
					Toast.makeText(cnt, editText, Toast.LENGTH_LONG).show();
				}
			});
		}
		resetToolWait(); 
		return false;
	}
}

	/**
	 * Same scheme as checkUpdate2 for championship data: the "champsync" request, archives from
	 * "e=dlchamp", and the version kept under "chmp_synch_version_<lang>". It runs only while the
	 * Game activity exists. Only answers of 1 to 9 characters are parsed as the version.
	 */
	public boolean checkChampionshipUpdate(Context cnt) {
		if (!isOnline(getApplicationContext())) return false;
		if (Game.Instance == null) return false;

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		DBUtil.interrupt_request = false;
		int old_version = Integer.parseInt(pref.getString("chmp_synch_version_"+lang, "0"));

		String folder = DBUtil.appFolder(cnt) + File.separator+".data/"+lang;

		String encoded = DBUtil.encrypt(","+pref.getString("lhash", "")+","+Game.mCurrentPlayerID);

		String[] request = new String[4];
		request[0] = "e";
		request[1] = "l";
		request[2] = "d";
		request[3] = "v";

		String[] data = new String[4];
		data[0] = "champsync";
		data[1] = lang;
		data[2] = encoded;
		data[3] = ""+ Game.mVersion;

		String result = DBUtil.serverRequestTimout(request, data, 15000, cnt, null, 1);
		int version = -1;

		if (result != null && result.length() < 10 && result.length() > 0) {
			try {
				version = Integer.parseInt(result.trim());
			} catch (NumberFormatException ignored) {}
		}


		Log.v(Game.TAG, "Check champ update: "+version+","+old_version);
		// A server version below the stored one is written first and copied into old_version.
		// Example: stored 10 and server 7 store 7, and the equal-version branch then returns true.
		if (version < old_version) {
			SharedPreferences.Editor edit = pref.edit();
			edit.putString("chmp_synch_version_"+lang, ""+version);
			edit.apply();
			old_version = version;
		}
		if (version <= 0) {
			return false;
		} else if (version == old_version) {

			resetToolWait();
			return true;
		}
		else if (version > old_version) {
			Log.v(Game.TAG, "Download champs update: "+result);

//		download file
			boolean download_succsess = true;

			// Version 0 or a gap of 10 or more downloads the full 0.zip; smaller gaps fetch each
			// step, stopping at the first failure.
			if (old_version == 0) {
				download_succsess = downloadFile(DBUtil.getDownloadUrl(cnt) + "e=dlchamp&l="+lang+"&f=0&v="+Game.mVersion, "0.zip", cnt, 1);
			} else if (version - old_version < 10) {
				for (int i = 0; i < version - old_version; i++) {
					download_succsess = tryDownloadFile(DBUtil.getDownloadUrl(cnt) + "e=dlchamp&l="+lang+"&f="+(old_version+1+i)+"&v="+Game.mVersion, (old_version+1+i)+".zip", cnt, version - old_version);
					if (!download_succsess)
						break;
				}
			} else {
				download_succsess = downloadFile(DBUtil.getDownloadUrl(cnt) + "e=dlchamp&l="+lang+"&f=0&v="+Game.mVersion, "0.zip", cnt, 1);
			}
			if (!download_succsess) {
				File[] downloadZIP = new File(folder).listFiles(new FilenameFilter() {
					@Override
					public boolean accept(File dir, String name) {
						return name.toLowerCase().endsWith(".zip");
					}
				});
				if (downloadZIP != null) {
					for (File file : downloadZIP) file.delete();
				}
				return false;
			}
			Log.v(Game.TAG, "Download champs update done, start unzip");

			// Championship archives are unpacked with common=true, so magazine.xml entries become
			// magazine.info.
			unzipFiles(cnt, true, "", 0, 0);

			Log.v(Game.TAG, "Unzip champs  update done");

			SharedPreferences.Editor edit = pref.edit();
			edit.putString("chmp_synch_version_"+lang, ""+version);
			edit.apply();

			if (version - old_version != 0) {
				final int srv_vers = version;
				new Thread(new Runnable() { //Full synchronize in the background
					@Override
					public void run() {
						try {
							// The background full sync uses the plain name "0.zip", and
							// processZipSynchronize deletes it afterwards.
							if (downloadFile(DBUtil.getDownloadUrl(cnt) + "e=dlchamp&l="+lang+"&f=0&v="+Game.mVersion, "0.zip", cnt, 1)) {
								if(processZipSynchronize(cnt, "0.zip")) {
									Thread.sleep(2000);
									if (Game.Instance != null && Game.mMagazineUI != null) Game.mMagazineUI.mShopView.updateBooks();
								}
							} else {
								SharedPreferences.Editor edit = Game.pref.edit();
								edit.putString("chmp_synch_version_"+lang, ""+(srv_vers-1));
								edit.apply();
							}
						} catch (Exception e) {
							Log.e(Game.TAG, e.getMessage(), e);
						}
					}}, "Full champ synch thread").start();
			}
			return true;
		} else if (version < old_version) {
			SharedPreferences.Editor edit = pref.edit();
			edit.putString("chmp_synch_version_"+lang, ""+version);
			edit.apply();
		}
		return false;
	}

	/**
	 * Asks the championship server for a status code with a 5000 ms timeout. "1" to "4" choose the
	 * notification text, and any other answer posts nothing.
	 */
	private void checkChampionshipNotify(Context cnt) {
		// A random number is appended after "lhash" before encryption, so each request carries a
		// different payload.
		String hash_data = ""+Math.random();

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		String lhash = pref.getString("lhash", "");
		hash_data = lhash+","+hash_data;

		String encoded = DBUtil.encrypt(hash_data);

		String[] request = new String[4];
		request[0] = "e";
		request[1] = "l";
		request[2] = "d";
		request[3] = "v";

		String[] data = new String[4];
		data[0] = "cnote";
		data[1] = lang;
		data[2] = encoded;
		data[3] = ""+ Game.mVersion;

		String result = DBUtil.serverRequestTimout(request, data, 5000, cnt, Championship.getDownloadUrl(cnt), 1);
		String msg = null;
		if ("1".equals(result)) {
			msg = cnt.getResources().getString(R.string.notify_new_champ_game);
		} else if ("2".equals(result)) {
			msg = cnt.getResources().getString(R.string.notify_opponent_solved_and_wait);
		} else if ("3".equals(result)) {
			msg = cnt.getResources().getString(R.string.notify_opponent_solved);
		} else if ("4".equals(result)) {
			msg = cnt.getResources().getString(R.string.notify_opponent_in_progress);
		}


		if (msg != null) {

			NotificationManager mNM = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
				// Set the info for the views that show in the notification panel.
				NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
				builder.setContentText(msg) // the context text
					.setSmallIcon(R.drawable.icon) // the status icon
					.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.icon));

				if (Settings.LIGHT_IN_NOTIFY) {
					builder.setLights(Color.BLUE, 1000, 1000);
				}

				Intent intent = new Intent(this, Game.class);

				builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)); // the contentIntent
				builder.setAutoCancel(true);
				builder.setVibrate(new long[] { 100, 200, 300 });
				mNM.notify(0, builder.build());
			}


	}

/**
 * Applies .patch files from the language folder in the order of their numeric name prefix. Files
 * older than a day are deleted unread. Each line starts with a magazine id; lines whose magazine
 * has no magazine.info are downloaded through DBUtil.downloadMagazineSource. Example: lines
 * "12/a", "12/b", "15/c" with 12 installed and 15 missing fetch only 15/c.
 */
private void checkForPatches(String folder) {
	File[] files = new File(folder).listFiles(new FileFilter() {
	    @Override
	    public boolean accept(File pathname) {
	        String name = pathname.getName();
	        return name.endsWith(".patch");
	    }
	});
	if (files != null && files.length > 1) {
		java.util.Arrays.sort(files, new Comparator<File>() {
			
			@Override
			public int compare(File file1, File file2) {
				try {
					// A name that does not start with a number makes the pair compare as equal.
					int number1 = Integer.parseInt(file1.getName().split("\\.")[0]);
					int number2 = Integer.parseInt(file2.getName().split("\\.")[0]);
					return number1 - number2;
				} catch (Exception ignored) {}
				return 0;
			}
		});
	}
	if (files != null) {
	for (File patchFile : files) {
		try {
			// 86400 * 1000 = 86400000 ms, one day, which fits in an int.
			if (System.currentTimeMillis() - patchFile.lastModified() <= (86400 * 1000)) {
				FileInputStream fis = new FileInputStream(patchFile);
				BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
				String newPatchName = patchFile.getAbsoluteFile() + "_p";
				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(newPatchName)));
				String line = null;
				
				
				ArrayList<String> mag_missing = new ArrayList<String>(), mag_exist = new ArrayList<String>();
				boolean failed = false;
				while ((line = reader.readLine()) != null)
					if (line.length() > 0) {
						String id = line.split("/")[0]; 
						// Once an id is known to be installed, its later lines are skipped without
						// another file check.
						if (mag_exist.contains(id)) {
							continue;
						} else if (mag_missing.contains(id) ||
								!(new File(folder + "/" + id + "/magazine.info").exists())) {
							if (!mag_missing.contains(id))
								mag_missing.add(id);
							if (!DBUtil.downloadMagazineSource(DBUtil.getDownloadUrl(getApplicationContext()) + "e=cvr&c=" + line.trim(), line.trim(), getApplicationContext())) {
								// A line whose download fails is copied to the "_p" file so that
								// it can be retried.
								writer.write(line.trim() + "\r\n");
								failed = true;
							}
						} else mag_exist.add(id);
					}
				mag_missing.clear();
				mag_exist.clear();
				reader.close();
				writer.close();
				fis.close();
				// The original is deleted before the rename. If any line failed, the "_p" file
				// takes its place; otherwise it is removed and the patch is done.
				patchFile.delete();
				File patchFileNew = new File(newPatchName);
				if (failed)
					patchFileNew.renameTo(patchFile.getAbsoluteFile());
				else 
					patchFileNew.delete();
			} else {
				patchFile.delete();
			}

		} catch (Exception e) {
			Log.e(Game.TAG, e.getMessage(), e);
		}
	}
	}
}

private void resetToolWait() {
	if (Game.Instance!=null) {
		ToolWait.setText(null);
		ToolWait.hideSkipButton();
	}
}

/**
 * Static cancel flag: reset to false at the start of each downloadFile and read during streaming.
 */
public static boolean interrupt;
/**
 * Set by onDestroy to end the timer loop.
 */
private boolean interrupted;
/**
 * Makes at most two attempts with 500 ms between them. It stops early when a cancel flag is set,
 * and on InterruptedException it returns false.
 */
public boolean tryDownloadFile (String url, String name, Context cnt, int parts) {
	int chance = 2;
	while (chance-->0) {
		try {
			if (downloadFile (url, name, cnt, parts)) {
				return true;
			} else if (DBUtil.interrupt_request || interrupt) {
				return false;
			} else {
				Thread.sleep(500);
			}
		} catch (InterruptedException ignored) {
			return false;
		}
	}
	return false;
}

/**
 * Streams url into .data/<lang>/<name> while updating the ToolWait percentage, and a progress
 * notification when the activity is closed. Returns false when offline or already cancelled, when
 * cancelled mid-stream (the partial file is deleted), on any exception, or when no bytes arrive.
 */
public boolean downloadFile (String url, String name, Context cnt, int parts) {
	URL u;
	InputStream is;
	FileOutputStream fos = null;
	HttpURLConnection c = null;
	String loc = null;
	
	try {
		if (!isOnline(getApplicationContext()) || DBUtil.interrupt_request) return false;
		// Both cancel flags are cleared so that a fresh download is not stopped by an earlier
		// cancel.
		interrupt = false;
		DBUtil.interrupt_request = false;
		u = new URL(url);
		c = (HttpURLConnection) u.openConnection();
		HttpURLConnection finalC = c;
		// Watchdog: once a second it checks DBUtil.interrupt_request and disconnects, making a
		// blocked read throw; it ends when downloadDone is set.
		Thread tForceDisconnect = new Thread(new Runnable() {
			@Override
			public void run() {
				while(!downloadDone) {
					try {
						Thread.sleep(1000);
						if (DBUtil.interrupt_request) {
							finalC.disconnect();
							break;
						}
					} catch (Exception ignored) {}
				}
			}
		});
		tForceDisconnect.start();
		c.setConnectTimeout(10000);
		c.setRequestMethod("GET");
		ToolWait.setPercent(0);
		c.connect();
		// The target directory is not created here; unzipFiles and the folder listing elsewhere
		// depend on the same path.
		String folder = DBUtil.appFolder(cnt) + File.separator+".data/"+lang+"/"+name;
	
		loc = folder;
		fos = new FileOutputStream(folder);
		is = c.getInputStream();

		downloadDone = false;
		bytes_done = 0;

		content_length = 0;
		int len1 = 0;
		byte[] buffer = new byte[1024];
		// HttpURLConnection returns -1 for an unknown length; the notification progress loop then
		// does not run.
		content_length = c.getContentLength();
		String mainText = ToolWait.getText();
		if (mainText != null) {
			String size=df.format(content_length / 1000f / 1000f);
			// Any earlier " (size)" suffix is cut off so that repeated downloads do not stack
			// sizes, e.g. "Name (1.23 MB)" becomes "Name " before the new size is added.
			if (mainText.contains("(")) mainText = mainText.split("\\(")[0];
			ToolWait.setText(mainText+" (" + size + Game.r.getString(R.string.mb) + ")");
		}

		final NotificationManager mNotifyManager;
		final NotificationCompat.Builder mBuilder;
		final Context cont = cnt;
		// A progress notification is shown only while the activity is closed; in the foreground,
		// ToolWait shows the progress.
		if (Game.Instance == null) {
			mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			mBuilder = new NotificationCompat.Builder(this);
			mBuilder.setContentTitle(cont.getString(R.string.notify_download_title))
					.setContentText(cont.getString(R.string.notify_download_in_progress))
					.setSmallIcon(R.drawable.ic_download);

			if (Settings.LIGHT_IN_NOTIFY) {
				mBuilder.setLights(Color.GREEN, 1000, 500);
			}

			Intent intent = new Intent(this, Game.class);

			mBuilder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)); // the contentIntent
			mBuilder.setVibrate(new long[]{100, 200, 300});
			mBuilder.setAutoCancel(true);

			new Thread(new Runnable() { // changes the progress bar every 1 second
				@Override
				public void run() {
					while (!downloadDone && content_length > 0) {
						// Example: 512000 of 1024000 bytes gives 50 in the notification.
						int percent = (int) ((float) bytes_done / (float) content_length * 100f);
						mBuilder.setProgress(100, percent, false);
						mNotifyManager.notify(0, mBuilder.build());
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							Log.d(Game.TAG, "sleep failure");
						}
					}
					mBuilder.setContentText(cont.getString(R.string.notify_download_complete))
							.setProgress(0, 0, false);
					mNotifyManager.notify(0, mBuilder.build());
				}
			}).start();
		}
		while ((len1 = is.read(buffer)) > 0) {
			fos.write(buffer, 0, len1);//till the end
			bytes_done += len1;
			if (parts > 0)
				ToolWait.setPercent((int)(((float)bytes_done/(float)content_length * 100f)/parts + 0.5f));
			if (interrupt || DBUtil.interrupt_request) {
				forceBreak(fos, loc);
				return false;
			}
		}
		
		
		// Setting downloadDone ends the watchdog and lets the notification show completion.
		downloadDone = true;
		fos.close();
		// An empty response body counts as a failure.
		if (bytes_done <= 0) return false;
	} catch (Exception e) {
		// The cancel flag is set after an error, so tryDownloadFile does not retry and other waits
		// see the cancel.
		DBUtil.interrupt_request = true;
		downloadDone = true;
		forceBreak(fos, loc);
		if (c!=null) Log.d(Game.TAG, ""+c.getURL());
		Log.e(Game.TAG, e.getMessage(), e);
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor editor = pref.edit();
		// "update_check" is reset to 0 after a failed download.
		editor.putLong("update_check", 0);
		editor.apply();

		return false;
	}
	
	return true;
}

/**
 * Static download without a watchdog, notification or progress reset; it returns false offline,
 * when cancelled, on any exception, or when bytes_done stays at 0.
 */
public static boolean downloadFileSilent (String url, String name, Context cnt, int parts) {
	URL u;
	InputStream is;
	FileOutputStream fos = null;
	HttpURLConnection c = null;
	String loc = null;

	try {
		if (!isOnline(cnt) || DBUtil.interrupt_request) return false;
		u = new URL(url);
		c = (HttpURLConnection) u.openConnection();
		c.setConnectTimeout(10000);
		c.setRequestMethod("GET");
		c.connect();
		String folder = DBUtil.appFolder(cnt) + File.separator+".data/"+lang+"/"+name;

		loc = folder;
		fos = new FileOutputStream(folder);
		is = c.getInputStream();

		content_length = 0;
		int len1 = 0;
		byte[] buffer = new byte[1024];
		content_length = c.getContentLength();

		while ((len1 = is.read(buffer)) > 0) {
			fos.write(buffer, 0, len1);
			bytes_done+=len1;
			if (parts > 0)
				ToolWait.setPercent((int)(((float)bytes_done/(float)content_length * 100f)/parts + 0.5f));
			if (interrupt || DBUtil.interrupt_request) {
				return false;
			}
		}

		fos.close();
		if (bytes_done <= 0) return false;
	} catch (Exception e) {
		return false;
	}

	return true;
}

/**
 * Returns the trimmed text from a single read of at most 128 bytes, with a 3000 ms connect
 * timeout; it returns null when offline, when cancelled, or on any exception.
 */
public String downloadTxtFile (String url, Context cnt) {
	URL u;
	InputStream is;
	HttpURLConnection c = null;

	try {
		if (!isOnline(getApplicationContext()) || DBUtil.interrupt_request) return null;
		u = new URL(url);
		c = (HttpURLConnection) u.openConnection();
		c.setConnectTimeout(3000);
		c.setRequestMethod("GET");
		c.connect();
		is = c.getInputStream();
		byte[] buff = new byte[128];
		int len = is.read(buff);
		String text = new String(buff, 0, len);
		text = text.trim();
		return text;
	} catch (Exception e) {
		System.out.println();
		return null;
	}
}

/**
 * Reads the whole response into memory and returns it, or null when offline, when cancelled, or on
 * any exception.
 */
public static byte[] downloadBinFile (String url, Context cnt) {
	URL u;
	InputStream is;
	HttpURLConnection c = null;
	ByteArrayOutputStream outputStream;
	try {
		if (!isOnline(cnt) || DBUtil.interrupt_request) return null;
		u = new URL(url);
		c = (HttpURLConnection) u.openConnection();
		c.setConnectTimeout(3000);
		c.setRequestMethod("GET");
		c.connect();
		is = c.getInputStream();
		
		outputStream = new ByteArrayOutputStream();
		int len1 = 0;
		byte[] buffer = new byte[1024];
		 while ((len1 = is.read(buffer)) > 0) {
		 	outputStream.write(buffer, 0, len1);//till the end
		 }
		return outputStream.toByteArray();
	} catch (Exception e) {
		System.out.println();
		return null;
	}
}

/**
 * Marks the download done, closes the stream and deletes the partial file; when the stream was
 * never opened it does nothing.
 */
private void forceBreak (FileOutputStream fos, String file) {
	if (fos != null) {
		try {
			downloadDone = true;
			fos.close();
			File f_del = new File(file);
			if (f_del.exists()) {
				f_del.delete();
			}
		} catch (IOException ignored) {
		}
	}
}

/**
 * Extracts every .zip in the language folder, oldest modification time first, then deletes them
 * all. Each archive gets an equal share of percent starting at startPercent; e.g. 100 over 4
 * archives moves 0, 25, 50, 75. Returns the total magazine.info count reported by processZip.
 */
public static int unzipFiles(Context cnt, boolean common, String path, int percent, int startPercent) {
	Log.v(Game.TAG, "Unzipe files "+path+" synchronize");
	String folder = DBUtil.appFolder(cnt) + File.separator+".data/"+lang;
	
	File file = new File(folder);
	// The folder is created so that the listing below can succeed on first use.
	if(!file.exists()) file.mkdirs();

	File[] files = new File(folder).listFiles(new FilenameFilter() {
		public boolean accept(File dir, String name) {
			return name.toLowerCase().endsWith(".zip");
		}
	});

	if (files != null && files.length > 1) {
		java.util.Arrays.sort(files, new Comparator<File>() {
			
			@Override
			public int compare(File file1, File file2) {
				if (file1 == null || file2 == null) return 0;
				// The millisecond difference of the modification times is cast to int for the
				// comparator result.
				return (int)(file1.lastModified() - file2.lastModified());
			}
		});
	}
	int new_magazines_counter = 0;
	try {
		float prog = startPercent;
		if (files != null) {
			float stepPercent = percent / (float) files.length;
			for (File file2 : files) {
				new_magazines_counter += processZip(cnt, path, file2.getName(), common, stepPercent, prog);
				prog += stepPercent;
			}

			// The archives are deleted after all of them have been processed, including ones that
			// failed to unpack.
			for (File file2 : files) {
				file2.delete();
			}
		}
	} catch (Exception e) {
		e.printStackTrace();
	}

	return new_magazines_counter;
}

/**
 * Reads the archive twice: a first pass counts entries for the progress step, and a second pass
 * writes them under the output folder, skipping entries outside it. On any exception it returns 0,
 * and for "0.zip" it also sets load_err, which makes checkUpdate2 force a full download next time.
 */
public static int processZip(Context cnt, String path, String name, boolean common, float percent, float startPercent) {
	// Open the zip file

	String new_content_in_folder = DBUtil.appFolder(cnt) + File.separator+".data/"+lang+"/"+name;
	// An empty path extracts straight into the language folder; otherwise into the subfolder named
	// by path.
	String outputFolder = DBUtil.appFolder(cnt) + File.separator+".data/"+lang+"/" + (path.length() > 0? path +"/":"");

	Log.v(Game.TAG, "Process unzip file: "+name+" to "+path);

	int new_content = 0;
	try {
		FileInputStream inputFile = new FileInputStream(new_content_in_folder);
		BufferedInputStream bufferedInputFile = new BufferedInputStream(inputFile);

		ZipInputStream zipinputstream = new ZipInputStream(bufferedInputFile);


		ZipEntry zipentry;
		int totalFiles = 0;
		while ((zipentry = zipinputstream.getNextEntry() ) != null) {
			totalFiles ++;
		}
		zipinputstream.close();

		float unzip_step = percent / (float)totalFiles;
		inputFile = new FileInputStream(new_content_in_folder);
		zipinputstream = new ZipInputStream(inputFile);

		byte[] buffer = new byte[8192];
		int len = 0;

		while ((zipentry = zipinputstream.getNextEntry()) != null )
		{
			Log.v("Decompress", "Unzipping " + zipentry.getName());
			if (percent > 0) {
				// The percentage is set before each entry. Example: percent 50 from 50 with 10
				// entries shows 50, 55 … 95.
				ToolWait.setPercent((int)(startPercent));
				startPercent += unzip_step;
			}
			if(zipentry.isDirectory()) {
				if (isInsideFolder(outputFolder, outputFolder + zipentry.getName()))
					_dirChecker(outputFolder, zipentry.getName());
			} else {
				String zipName = zipentry.getName();
				// With common set, magazine.xml is written as magazine.info, and each such file is
				// counted as new content below.
				if (common) {
					if (zipentry.getName().contains("magazine.xml")) {
						zipName = zipentry.getName().replace("magazine.xml", "magazine.info");
					}
				}
				if (!isInsideFolder(outputFolder, outputFolder + zipName)) {
					Log.w("Decompress", "Skip entry outside output folder: " + zipName);
					continue;
				}
				// Parent folders are created from the entry name because an archive may lack
				// directory entries.
				if (zipName.contains("/")) {					
					
					String[] zip_name_split = zipName.split("/");
					String tmp_sub_folder = "";
					for (int i = 0; i < zip_name_split.length-1; i++) {
						tmp_sub_folder+=zip_name_split[i]+"/";
					}
					File tmp_f = new File(outputFolder+tmp_sub_folder);
					if(!tmp_f.exists()) {
						tmp_f.mkdirs();
					}
				}
				
				try {
					FileOutputStream fos = new FileOutputStream(outputFolder + zipName);
					BufferedOutputStream bufferOut = new BufferedOutputStream(fos);
					//read the current entry from zip file and extract it to bos file by the buffer
					while ((len = zipinputstream.read(buffer, 0, buffer.length)) != -1) {
						bufferOut.write(buffer, 0, len);
					}
					
					zipinputstream.closeEntry();
					bufferOut.close();
					if (zipName.contains("magazine.info")) {

						new_content++;
						SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(cnt);
						String cip_id = zipentry.getName().split("/")[0];
						SharedPreferences.Editor edit = pref.edit();
						edit.apply();
					}


				} catch (IOException e) {
					Log.e(Game.TAG, e.getMessage(), e);
					
				}
			
			}
		}
		zipinputstream.close();
	} catch (Exception e) {
		Log.e("Decompress", "unzip", e);
		if ("0.zip".equals(name)) {
			SharedPreferences.Editor edit = Game.pref.edit();
			edit.putBoolean("load_err", true);
			edit.apply();

		}
		return 0;
	}
	return new_content;
}

/**
 * Rebuilds an archive in memory and returns a map from entry name to its text in the default
 * charset, or null on any failure. Example: payload bytes 0x00, 0x0F become 0xF0, 0xFF after the
 * eight header bytes.
 */
public static HashMap<String, String> openBinMemoryStream(Context cnt, byte[] data) {
	try {
		// restore the zip header, the payload is stored reversed and bit-inverted
		byte[] bytesData = new byte[data.length + 8];
		for (int i=0; i<header.length; i++) {
			// On the zero-filled new array, += writes the header byte.
			bytesData[i]+=header[i];
		}

		for (int i=0; i< data.length; i++) {
			// XOR with the int mask flips all eight bits of the byte once it is cast back.
			bytesData[i+8] = (byte) (data[data.length - i - 1] ^ 0xffffffff);
		}
		
		ByteArrayInputStream bais = new ByteArrayInputStream(bytesData);
		BufferedInputStream bufferedInputFile = new BufferedInputStream(bais);

		ZipInputStream zipinputstream = new ZipInputStream(bufferedInputFile);

		ZipEntry zipentry;
		while ((zipentry = zipinputstream.getNextEntry() ) != null) {
		}
		zipinputstream.close();
		
		HashMap<String, String> zipData = new HashMap<String, String>();
		
		bais = new ByteArrayInputStream(bytesData);
		zipinputstream = new ZipInputStream(bais);
		byte[] buffer = new byte[1024];
		int len = 0;

		while ((zipentry = zipinputstream.getNextEntry()) != null)
		{
			if(zipentry.isDirectory()) {
				continue;
			} else {
				String zipName = zipentry.getName();
				
				try {
					ByteArrayOutputStream bufferOut = new ByteArrayOutputStream();
					while ((len = zipinputstream.read(buffer, 0, buffer.length)) != -1) {
						bufferOut.write(buffer, 0, len);
					}
					
					zipinputstream.closeEntry();
					bufferOut.close();
					zipData.put(zipName, new String(bufferOut.toByteArray()));

				} catch (IOException e) {
					Log.e(Game.TAG, e.getMessage(), e);
				}
			
			}
		}
		zipinputstream.close();
		return zipData;
	} catch (Exception e) {
		return null;
	}
}

/**
 * Merges a full archive into the existing data. Entries are grouped by their first path segment,
 * the magazine id, and magazine.xml is written as magazine.info. The archive is deleted in
 * finally, and the method returns true only if a file was written.
 */
public boolean processZipSynchronize(Context cnt, String name) {
	Log.v(Game.TAG, "Process "+name+" synchronize");
	String new_content_in_folder = DBUtil.appFolder(cnt) + File.separator+".data/"+lang+"/"+name;
	String outputFolder = DBUtil.appFolder(cnt) + File.separator+".data/"+lang+"/";

	boolean file_changed = false;
	try {
		File[] dirsToCheck = new File(DBUtil.appFolder(cnt) + File.separator+".data/"+lang+"/").listFiles();
		ArrayList<Integer> existingIds = new ArrayList<Integer>();
		// Every directory name must parse as an integer; any other name throws, ends the merge and
		// returns what was written so far.
		for (File dir : dirsToCheck) {
			if (dir.isDirectory()) {
				existingIds.add(Integer.parseInt(dir.getName()));
			}
		}


		// With no magazine folders on disk, nothing is merged and the archive is only deleted.
		if (existingIds.size() > 0) {
			
			FileInputStream inputFile = new FileInputStream(new_content_in_folder);
			ZipInputStream zipinputstream = new ZipInputStream(inputFile);

			ZipEntry zipentry;
			byte[] buffer = new byte[8192];
			int len = 0;
			while ((zipentry = zipinputstream.getNextEntry()) != null) {
				if(zipentry.isDirectory()) 
					continue;
				Log.v("Decompress", "Unzipping Sync: " + zipentry.getName());
				String zipName = zipentry.getName();
				int magazineID = Integer.parseInt(zipName.split("/")[0]);
				File tmpOld = new File(outputFolder+"/"+magazineID+"/magazine.xml");

				File tmpNew = new File(outputFolder+"/"+magazineID+"/magazine.info");
				
				// Both names are checked because unpacked magazines may hold either file.
				boolean is_not_exist = !tmpNew.exists() && !tmpOld.exists();

				if (is_not_exist || !(existingIds.contains(magazineID) || Game.pref.getInt(magazineID+"_deleted", 0) ==  1)) { // missing, or neither owned nor deleted by the user
					File tmpFile = new File(outputFolder + zipName);
					if (!isInsideFolder(outputFolder, tmpFile.getPath())) {
						continue;
					}
					// A folder that already holds magazine.xml is left untouched so that its file
					// is not overwritten.
					if (tmpFile.getParentFile().exists() && new File(outputFolder+"/"+magazineID+"/magazine.xml").exists()) {
						continue;
					}
					tmpFile.getParentFile().mkdirs();

					FileOutputStream fos = new FileOutputStream(tmpFile.getPath().replace("magazine.xml", "magazine.info"));
					BufferedOutputStream bufferOut = new BufferedOutputStream(fos);
					//read the current entry from zip file and extract it to bos file by the buffer
					while ((len = zipinputstream.read(buffer, 0, buffer.length)) != -1) {
						bufferOut.write(buffer, 0, len);
					}

					zipinputstream.closeEntry();
					bufferOut.close();
					file_changed = true;
				}
			}
			zipinputstream.close();
		}
	} catch (Exception e) {
		Log.e("Decompress", "unzip sync err: ", e);
	} finally {
		File tmpFileDel = new File(new_content_in_folder);
		if (tmpFileDel.exists()) tmpFileDel.delete();
	}
	return file_changed;
}

/**
 * Canonical paths resolve ".." and links. Example: base "/d/de" and target "/d/de/../x" resolve to
 * "/d/x" and are rejected. The base itself is accepted, and an IOException counts as outside.
 */
private static boolean isInsideFolder(String folder, String target) {
	try {
		String base = new File(folder).getCanonicalPath();
		String dest = new File(target).getCanonicalPath();
		return dest.equals(base) || dest.startsWith(base + File.separator);
	} catch (IOException e) {
		return false;
	}
}

/**
 * Creates dir + name, with any missing parents, unless it is already a directory.
 */
public static void _dirChecker(String dir, String name) {
	 File f = new File(dir + name);
	 if (!f.isDirectory()) {
	   f.mkdirs();
	  }
	}


/**
 * True only when an active network exists and reports connected.
 */
public static boolean isOnline(Context cnt) {
     ConnectivityManager cm = (ConnectivityManager) cnt.getSystemService(Context.CONNECTIVITY_SERVICE);
     NetworkInfo netInfo = cm.getActiveNetworkInfo();
     return netInfo != null && netInfo.isConnected();
	}

}
