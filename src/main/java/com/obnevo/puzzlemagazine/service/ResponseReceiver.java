/*
 * Reacts to three broadcasts: boot completion starts the download service with a "restart" URI,
 * shop results from the download service update the magazine UI, and a network connection retries
 * queued score uploads and, while no game instance exists, a throttled shop check. Queued scores
 * live in the "sc_req" preference as encrypted entries; postponeScoreResult sends them on a worker
 * thread, saves returned scores to per-game preferences, and writes back only the entries still
 * unsent. The static timestamps and the busy flag persist across receiver instances within the
 * process.
 */
package com.obnevo.puzzlemagazine.service;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.crosswordshop.R;
import com.obnevo.puzzlemagazine.DBUtil;
import com.obnevo.puzzlemagazine.Game;
import com.obnevo.puzzlemagazine.Settings;
import com.obnevo.puzzlemagazine.model.MagazineInfo;

public class ResponseReceiver extends BroadcastReceiver {

    /**
     * Set by the upload thread while it runs and cleared on every exit path, so a second call does
     * not start another upload over the same queue.
     */
    private static boolean request_process = false;
    /**
     * Time in milliseconds of the last connection event that was acted on, used to ignore repeats
     * within 5 seconds.
     */
    public static long lastOnlineChange = 0;
    /**
     * Time of the last shop check, cached here and mirrored in the "update_check" preference; 0
     * means not yet loaded.
     */
    public static long lastCall = 0;
    
    public void onReceive(Context context, Intent intent) {

        if (Intent.ACTION_BOOT_COMPLETED.equalsIgnoreCase(intent.getAction())) {
            Intent downloadIntent = new Intent(context, DownloadService.class);
            downloadIntent.setData(Uri.parse("restart"));
            if (context != null) {
                // From API 26 on, nothing is started here at boot.
                if (Build.VERSION.SDK_INT < 26) {
                    context.startService(downloadIntent);
                }
            } else if (Game.Instance != null) {
                Game.Instance.startService(downloadIntent);
            }
        } else if ("com.obnevo.puzzlemagazine.UPDATE_SHOP".equalsIgnoreCase(intent.getAction())) {
            // Result codes: 0 shop list updated, 1 update failed, 2 magazine loaded, 3 magazine
            // load failed; -1 (missing extra) and other values are ignored.
            int ret = intent.getIntExtra("com.obnevo.puzzlemagazine.RESPONSE_RETURN", -1);
            switch (ret) {
                case 0: {
                    if (Game.Instance != null && Game.mMagazineUI != null)
                        Game.mMagazineUI.mShopView.updateBooks();
                    break;
                }
                case 1: {
                    if (Game.Instance != null && Game.mMagazineUI != null)
                        Game.mMagazineUI.mShopView.updateBooksFailed();
                    break;
                }
                case 2: {
                    if (Game.Instance != null && Game.mMagazineUI != null) {
                        // A loaded magazine is finalized in the UI, marked with state 1, and the
                        // loaded list is refreshed, only while the UI exists.
                        int magazineId = intent.getIntExtra("com.obnevo.puzzlemagazine.MAGAZINE_ID", -1);
                        Game.mMagazineUI.loadMagazineFinal(magazineId);
                        MagazineInfo.changeMagazineState(magazineId + "", 1);
                        MagazineInfo.updateLoadedMagazines();
                    }
                    break;
                }
                case 3: {
                    if (Game.Instance != null && Game.mMagazineUI != null)
                        Game.mMagazineUI.loadMagazineFailed(intent.getIntExtra("com.obnevo.puzzlemagazine.MAGAZINE_ID", -1));
                    break;
                }
            }
        } else if (ConnectivityManager.CONNECTIVITY_ACTION.equalsIgnoreCase(intent.getAction())) {
            boolean onlineChange = false;
            if (intent.getExtras() != null) {
                final NetworkInfo info = (NetworkInfo) intent.getExtras().get("networkInfo");
                if (info != null) {
                    if (info.getState() == NetworkInfo.State.CONNECTED) {
                        if (!Settings.inited) {
                            Settings.initSettingsListener(context);
                        }
                        // BACKGROUND_CHECK 0 never reacts, 1 reacts only on non-mobile networks,
                        // and any other value reacts on every connected network.
                        if (Settings.BACKGROUND_CHECK == 0) {
                            onlineChange = false;
                        } else {
                            if (Settings.BACKGROUND_CHECK == 1 && info.getType() == ConnectivityManager.TYPE_MOBILE)
                                onlineChange = false;
                            else
                                onlineChange = true;
                        }
                    } else
                        onlineChange = false;
                }
            }
            // Debounce: an event at 12000 ms after one accepted at 8000 ms (diff 4000) is ignored;
            // one at 13500 ms (diff 5500) proceeds.
            if (onlineChange && System.currentTimeMillis() - lastOnlineChange > 5000) {
                lastOnlineChange = System.currentTimeMillis();

                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                postponeScoreResult(context, pref);
                // The shop check runs only when no game instance is alive.
                if (Game.Instance == null) {
                    testUpdate(context, pref);
                }
            }
        }
    }

    /**
     * Starts the download service with a "shop" URI at most once every 6 hours (21,600,000 ms),
     * measured from the stored last check time.
     */
    private void testUpdate(Context context, SharedPreferences pref) {
        // Loads the persisted time only once per process; after that the static value is used.
        if (lastCall == 0)
            lastCall = pref.getLong("update_check", 0);
        if (lastCall == 0 || System.currentTimeMillis() - lastCall > 6 * 60 * 60 * 1000) {
            SharedPreferences.Editor ed = pref.edit();
            // The timestamp is saved before the service starts, so a failed start still waits the
            // full interval before retrying.
            lastCall = System.currentTimeMillis();
            ed.putLong("update_check", lastCall);
            ed.apply();

            Intent mServiceIntent = new Intent(context, DownloadService.class);
            mServiceIntent.setData(Uri.parse("shop"));
            // Starting a service from the background can throw IllegalStateException on newer
            // Android versions; it is logged instead of crashing the receiver.
            try {
                context.startService(mServiceIntent);
            } catch (IllegalStateException e) {
                Log.w(Game.TAG, "shop check service could not start in background", e);
            }
        }
    }

    private boolean isMyServiceRunning(Class<?> serviceClass, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uploads queued score requests on a new thread when the queue is non-empty and no upload is
     * running; usable from any context.
     */
    public static void postponeScoreResult(Context context, SharedPreferences pref) {
        if (pref.getString("sc_req", null) != null && !request_process) {
            new Thread(new Runnable() {
                public void run() {
                    try {
                        request_process = true;
                        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                        String temps = pref.getString("sc_req", "");
                        // Entries are joined with the U+FFFF character; split drops trailing empty
                        // strings, and blank entries are skipped below.
                        String[] sc = temps.split("\uFFFF");
                        String answer;
                        int maxleader = 0;
                        boolean isLoaded = false;
                        for (int i = 0; i < sc.length; i++) {
                            answer = null;
                            if (sc[i].trim().length() == 0)
                                continue;
                            // An entry that fails to decrypt is set to null so it is dropped from
                            // the queue when it is written back.
                            temps = DBUtil.decrypt(sc[i]);
                            if (temps == null) {
                                sc[i] = null;
                            } else {
                                // Sends the still-encrypted entry as parameter "d" with "e" set to
                                // "scr2".
                                answer = DBUtil.serverRequest(new String[]{"e", "d"},
                                        new String[]{"scr2", sc[i]}, context);
                                // An empty, null or "-1" answer aborts the whole run before the
                                // queue is rewritten, leaving every entry, including already-sent
                                // ones, stored for the next attempt.
                                if (answer != null && !"".equalsIgnoreCase(answer) && !("-1".equals(answer))) {
                                    temps = DBUtil.decrypt(answer);
                                    // The decrypted answer is "time|score|leader", e.g. "0|50|7"
                                    // gives time 0, score 50, leader 7.
                                    String[] tt = temps.split("\\|");
                                    long time = Long.parseLong(tt[0]);
                                    int score = Integer.parseInt(tt[1]);
                                    int leader = Integer.parseInt(tt[2]);

                                    // The decrypted entry holds comma-separated fields; field 1
                                    // names the preferences file and field 2 the key under which
                                    // key + "_score" is stored.
                                    tt = DBUtil.decrypt(sc[i]).split(",");
                                    String sett = tt[1];
                                    String key = tt[2];

                                    SharedPreferences.Editor editor = context.getSharedPreferences(sett, 0).edit();
                                    editor.putInt(key + "_score", score);
                                    editor.apply();

                                    // Keeps the highest leader value, ignoring answers whose time
                                    // is 1; with leaders 7 and 12 from valid answers, maxleader
                                    // ends at 12.
                                    if (time != 1 && leader > maxleader) {
                                        maxleader = leader;
                                    }
                                    sc[i] = null;
                                    isLoaded = true;
                                } else {
                                    Log.d(Game.TAG, "can`t send postopne leader result");
                                    request_process = false;
                                    return;
                                }
                            }
                        }

                        if (maxleader > 0) {
                            // If no game instance exists or submitScore returns false, the best
                            // value is saved encrypted as "leader,timestamp" under "lead_load".
                            if (Game.Instance == null || !Game.Instance.submitScore(maxleader)) {
                                SharedPreferences.Editor ed = pref.edit();
                                String temp = maxleader + "," + System.currentTimeMillis();
                                temp = DBUtil.encrypt(temp);
                                ed.putString("lead_load", temp);
                                ed.apply();
                            }
                        }

                        if (Game.mMagazineUI != null && Game.mMagazineUI.mPageView != null)
                            Game.mMagazineUI.mPageView.reloadTexture();
                        SharedPreferences.Editor ed = pref.edit();
                        temps = "";
                        // Rebuilds the queue from entries not marked null, each followed by the
                        // separator.
                        for (int i = 0; i < sc.length; i++) {
                            if (sc[i] != null)
                                temps += sc[i] + "\uFFFF";
                        }

                        // An empty rebuild removes the key, so the next call's null check skips
                        // the thread entirely.
                        if (temps.length() > 0)
                            ed.putString("sc_req", temps);
                        else
                            ed.remove("sc_req");

                        ed.apply();

                        // A toast appears only when at least one entry was sent and the context is
                        // an Activity; it reports a full or partial sync depending on whether
                        // entries remain.
                        if (isLoaded) {
                            if (context instanceof Activity) {
                                if (temps.length() == 0) {
                                    ((Activity) context).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            String s = context.getResources().getString(R.string.app_name) + ": " + context.getResources().getString(R.string.data_synch);
                                            Toast.makeText(context, s, Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                } else {
                                    ((Activity) context).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            String s = context.getResources().getString(R.string.app_name) + ": " + context.getResources().getString(R.string.data_synch_part);
                                            Toast.makeText(context, s, Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            }
                        }
                    } catch (Exception ex) {
                        // Any parse or request error is logged and the run ends; the queue keeps
                        // its stored form because the rewrite was not reached.
                        Log.e(Game.TAG, "postponed score upload failed", ex);
                    }
                    request_process = false;
                }
            }).start();
        }
    }
}
