/*
 * Static helpers for the championship server: requests go to the download URL with "puzzleshop"
 * replaced by "pchamp". taskDone reports a finished game for the RankGame registered in
 * mRankGameToScreenMap under the page object's Settings.id and stores the result in the magazine's
 * preferences once the server accepts it. getTimeResult formats second counts for display, and
 * avatarLoaded forwards an avatar id to both game lists.
 */
package com.obnevo.puzzlemagazine;

import android.content.Context;
import android.content.SharedPreferences;

import com.crosswordshop.R;
import com.obnevo.puzzlemagazine.model.ElementColor;
import com.obnevo.puzzlemagazine.model.Magazine;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;

public class Championship {

    /**
     * Pads minutes and seconds to two digits for getTimeResult.
     */
    public static final NumberFormat nf = new DecimalFormat("00");
    public static final DateFormat dparseFormat = new SimpleDateFormat("dd/MM/yy");

    public static HashMap<String, String> mPuzzleMemoryMap = new HashMap<String, String>();
    /**
     * Keyed by the page object's Settings.id.
     */
    public static HashMap<String, RankGame> mRankGameToScreenMap = new HashMap<String, RankGame>();

    /**
     * Returns at once on null input or an empty map, then makes up to ten attempts one second
     * apart with a toast on each failure. It stops early if the game is no longer registered or
     * the sleep is interrupted. On success the reply is parsed as a long, so a non-numeric reply
     * throws and ends the thread; the score flag and play time are stored under keys built from
     * the id, and both game lists are reloaded.
     */
    public static void taskDone(final Magazine magazine, final PageObject pageObject){
        if(magazine == null || pageObject == null || pageObject.Settings == null || pageObject.Settings.id == null || mRankGameToScreenMap.size()==0)
            return;

        new Thread(new Runnable() {
            @Override
            public void run() {
                for(int i=0;i<10;i++) {
                    PageScreen screen;
                    screen = Game.mMagazineUI.mPageView;
                    RankGame game = mRankGameToScreenMap.get(pageObject.Settings.id);
                    if (game == null)
                        break;

                    String [] params = new String[2];
                    params[0] = "e";
                    params[1] = "d";

                    String data = Championship.requestUrl(params, new String[]{"endgame", DBUtil.encrypt(Game.getHash() + "," + magazine.id + "," + game.gameId())});

                    if (data != null && data.length() > 0 && !data.contains("<")) {
                        game.setPassedTime(Long.parseLong(data));

                        SharedPreferences.Editor e = magazine.pref.edit();
                        e.putInt(pageObject.Settings.id + "_score", 1);
                        e.putString(pageObject.Settings.id + "_sz_scr", game.playTime());
                        e.apply();
                        Game.toastShortColor(Game.r.getString(R.string.champ_result_registered), ElementColor.dark_gray_green.getColor());
                        ChampionatGames.reloadGame();
                        ChampionatRankTable.reload();
                        break;
                    } else {
                        Game.toastShortColor(Game.r.getString(R.string.cant_connect_retry), ElementColor.dark_red.getColor());
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e2) {
                            break;
                        }
                    }
                }
            }
        }, "Championship Task Done Thread").start();
    }

    public static String requestUrl(String[] params, String[] values) {
        return DBUtil.serverRequest(params, values, DBUtil.getDownloadUrl(Game.Instance).replace("puzzleshop", "pchamp"), 5000, Game.Instance);

    }

    public static String getDownloadUrl(Context mContext) {
        return DBUtil.getDownloadUrl(mContext).replace("puzzleshop", "pchamp");
    }

    /**
     * Example: 3725 gives min 62 and sec 5, then hour 1 and min 2, so "1:02:05"; hours are not
     * padded.
     */
    public static String getTimeResult(int best) {
        int min = best / 60;
        int sec = best - 60 * min;
        int hour = min / 60;
        min = min - hour * 60;
        return hour + ":" + nf.format(min) + ":" + nf.format(sec);
    }

    public static void avatarLoaded(String id) {
        ChampionatGames.reloadAvatar(id);
        ChallengeGames.reloadAvatar(id);
    }
}
