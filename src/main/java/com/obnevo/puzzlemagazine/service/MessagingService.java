/*
 * Handles incoming Firebase messages by first acting on control keys in the data payload (coin,
 * challenge and championship reloads), then showing the notification body as a dialog or a long
 * toast. A "lang" key that differs from the app's language suppresses only the display step,
 * because the reloads have already run by then.
 */
package com.obnevo.puzzlemagazine.service;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.obnevo.puzzlemagazine.ChallengeGames;
import com.obnevo.puzzlemagazine.ChampionatGames;
import com.obnevo.puzzlemagazine.Game;

import java.util.Map;

public class MessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(Game.TAG, "From: " + remoteMessage.getFrom());
        String url = null;
        String lang = null;
        // Only a "type" value of exactly "dialog" switches display to a dialog; an absent or
        // different type keeps the toast.
        boolean dialog = false;

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(Game.TAG, "Message data payload: " + remoteMessage.getData());
            Map<String, String> data = remoteMessage.getData();
            if (data.containsKey("type"))
                dialog = "dialog".equals(data.get("type"));
            if (data.containsKey("url"))
                url = data.get("url");
            if (data.containsKey("lang"))
                lang = data.get("lang");
            // The coin reload needs the shop view, because it refreshes the coins button text
            // right after reloading.
            if (data.containsKey("reloadcoins") && "1".equals(data.get("reloadcoins")) && Game.mMagazineUI != null && Game.mMagazineUI.mShopView != null) {
                Game.getCoins(Game.pref, true);
                Game.mMagazineUI.mShopView.mTopPane._btnCoins.setCoinsText();
            }
            if (data.containsKey("reloadchallenge") && "1".equals(data.get("reloadchallenge"))) {
                ChallengeGames.reloadGame();
            }
            if (data.containsKey("reloadchamp") && "1".equals(data.get("reloadchamp"))) {
                ChampionatGames.reloadGame();
            }
        }
        // Coming after the data handling, this check limits only the visible message to
        // matching-language users; an absent "lang" shows it to everyone.
        if (lang != null && !Game.lang.equals(lang))
            return;
        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(Game.TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
            if (dialog) {
                if (url == null)
                    Game.Instance.showOkDialog(remoteMessage.getNotification().getBody());
                else {
                    final String msg = remoteMessage.getNotification().getBody();
                    final String murl = url;
                    final String title = remoteMessage.getNotification().getTitle();
                    // Runs on the UI thread: stores the link on the game instance first, then
                    // opens dialog 109 with the notification's title and body.
                    Game.Instance.runOnUiThread(new Runnable() {
                        public void run() {
                            Game.Instance.m_infoLink = murl;
                            Game.Instance.showOldDialog(109, title, msg);
                        }
                    });
                }
            } else
                Game.toastLong(remoteMessage.getNotification().getBody());
        }
    }
}
