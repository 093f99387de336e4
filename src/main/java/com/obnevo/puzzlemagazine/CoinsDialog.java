/*
 * A modal overlay, drawn with OpenGL on the Angle surface, offers ways to earn or spend in-game
 * coins: a timed free coin, a coin purchase, a profile-info reward, an offer wall, rewarded video,
 * and coin-for-hint exchanges. One static instance is created by show(), which also runs the daily
 * loyalty check once per new instance. initMenu rebuilds the buttons, and the dialog is removed at
 * once by forceHide or after the closing animation that hide() starts and step() finishes. Taps
 * reach itemPressed through IPressButton, and server calls run on worker threads that report back
 * through preferences, Game counters and hide(). The inner DialogButton reads the dialog's
 * animation timers and the shared countdown to draw and update itself.
 */
package com.obnevo.puzzlemagazine;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Toast;

import com.angle.AngleObject;
import com.angle.AngleString;
import com.angle.AngleSurfaceView;
import com.crosswordshop.R;
import com.google.android.gms.appinvite.AppInviteInvitation;
import com.google.android.gms.games.Games;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;

import javax.microedition.khronos.opengles.GL10;

public class CoinsDialog extends ScreenObject implements IPressButton {
    /**
     * Length in seconds of both the opening and the closing animation; animate_start and
     * animate_end count down from this value.
     */
    private static final float ANIMATE_TIME = 0.3f;
    /**
     * The only live dialog; set by init or show() and cleared by forceHide or when the closing
     * animation ends in step.
     */
    public static CoinsDialog mInstance = null;
    /**
     * Request code passed to startActivityForResult for the invite intent, so the activity result
     * can be matched to it.
     */
    public static final int REQUEST_INVITE = 7171;
    /**
     * Wall-clock milliseconds, set when button 6 opens the offer wall.
     */
    public static long last_coins_ad = 0;

    Context mContext;
    AngleSurfaceView mGLSurfaceView;
    AngleObject m_parent;
    ArrayList<DialogButton> mButtons = new ArrayList<DialogButton>();
    private boolean isPortrait;
    /**
     * Milliseconds until the free coin can be taken; computed in initMenu and then lowered every
     * frame by button 0's step.
     */
    private int time_left;
    /**
     * Seconds left before button 0 rewrites its countdown label; it is reset to 1, so the text
     * changes once per second.
     */
    private float sec_step;
    /**
     * Texture region used for solid fills, the dim backdrop and the button panels, tinted by
     * glColor4f before each draw.
     */
    protected int[] _paint = {688, 23, 16, -16};
    /**
     * Starts at ANIMATE_TIME, so a new dialog fades and slides in while step counts this down to
     * 0.
     */
    private float animate_start = ANIMATE_TIME;
    /**
     * Zero while the dialog is open; hide sets it to ANIMATE_TIME, and step removes the dialog
     * when it runs out.
     */
    private float animate_end;


    /**
     * Texture region for the shadow strip under each button.
     */
    protected int[] _shadow_v = {216, 196, 2, -8};
    DialogButton mInfoButton;
    /**
     * Set by the info-reward worker thread and consumed in step, so the button list is only
     * changed from the step loop.
     */
    private volatile boolean mRemoveInfoButton;

    /**
     * Starts hidden but is attached to the parent at once; show() makes it visible and builds the
     * buttons.
     */
    public CoinsDialog(AngleSurfaceView GLSurfaceView, Context context, AngleObject parent) {
        mContext = context;
        mGLSurfaceView = GLSurfaceView;
        m_parent = parent;
        setVisible(false);
        m_parent.addObject(this);
    }

    @Override
    public void draw(GL10 gl) {
        doDraw = false;
        if (!isVisible()) return;
        G.bindTexture(Game.mGameTexture, gl, GL10.GL_LINEAR);
        float alpha = 1;
        // Alpha rises from 0 to 1 while opening and falls from 1 to 0 while closing; for example,
        // animate_start 0.15 gives 1 - 0.15/0.3 = 0.5.
        if (animate_start > 0 || animate_end > 0) {
            if (animate_start > 0) {
                alpha = 1 - animate_start / ANIMATE_TIME;
            } else {
                alpha = animate_end / ANIMATE_TIME;
            }
        }

        // Full-screen black backdrop at up to 60% opacity, scaled by the animation alpha.
        gl.glColor4f(0,0,0,0.6f*alpha);
        G.draw(gl, _paint, 0, 0, AngleSurfaceView.roWidth, AngleSurfaceView.roHeight);

        super.draw(gl);
    }



    /**
     * Rebuilds every button from the current state; called by show() and on orientation change,
     * and removes the old buttons first.
     */
    private void initMenu() {
        isPortrait = AngleSurfaceView.portrait;
        if (mButtons.size() > 0) {
            for (DialogButton but : mButtons) {
                removeObject(but);
            }
            mButtons.clear();
        }

        // The stored time left is reduced by the realtime elapsed since the timestamp saved under
        // "zc1"; the default is now, so a missing value means no reduction.
        time_left = Game.getCoinsTimeLeft(Game.pref);
        long ctime = SystemClock.elapsedRealtime();
        long ptime = DBUtil.getCodedLong(Game.pref, "zc1", ctime);
        long dtime = ctime - ptime;
        // A negative gap is clamped to zero. For example, time_left 60000, saved 100000 and now
        // 130000 give 60000 - 30000 = 30000 ms.
        if (dtime < 0) dtime = 0;
        time_left = (int) (time_left - dtime);

        DialogButton bt;

        // Button 0 gets the take-coin text only if the countdown has expired; otherwise its label
        // stays empty until its step writes the countdown.
        bt = new DialogButton(0, time_left <= 0 ? Game.r.getString(R.string.take_coin) : "", this, this, true);
        mButtons.add(bt);
        addObject(bt);

        int coins = Game.getCoins(Game.pref);

        bt = new DialogButton(9, Game.r.getString(R.string.purchase_coins), this, this, true);
        mButtons.add(bt);
        // The info-reward button is offered only while Game.hasKnowInfo is false, and it is kept
        // in mInfoButton so it can be removed after the reward.
        if (!Game.hasKnowInfo) {
            mInfoButton = new DialogButton(7, Game.r.getString(R.string.coin_to_info), this, this, true);
            mButtons.add(mInfoButton);
        }

        // The offer-wall button needs Tapjoy, ready content and a network connection; the Tapjoy
        // balance is polled at the same time.
        if (Game.ads.ad_tapjoy_available && Game.ads.tapjoy_content_ready && DBUtil.isOnline(Game.Instance)) {
            bt = new DialogButton(6, Game.r.getString(R.string.coin_for_ad), this, this, true);
            mButtons.add(bt);
            Game.ads.checkTapJoyBalance();
        }

        if (Settings.VIDEO_AD && DBUtil.isOnline(Game.Instance)) {
            // Remote config "video_ad" picks the video provider: 33 prefers Game.ads rewarded
            // video and 38 prefers Tapjoy video.
            int va = (int) Game.mFirebaseRemoteConfig.getLong("video_ad");
            boolean tapjoy_video_available = va == 38 && Game.ads.ad_tapjoy_available && Game.ads.tapjoy_video_content_ready;
            boolean appodeal_video_available = va == 33 && Game.ads.isRewardedVideoAvailable();

            // Each provider falls back to the other when it is not ready, and for 33 a new
            // rewarded load is started. Button 10 appears only if either provider ends up
            // available.
            if (va == 33 && !Game.ads.isRewardedVideoAvailable()) {
                Game.ads.loadNextRewarded();
                tapjoy_video_available = Game.ads.ad_tapjoy_available && Game.ads.tapjoy_video_content_ready;
            } else if (va == 38 && (!Game.ads.ad_tapjoy_available || !Game.ads.tapjoy_video_content_ready) && Game.ads.isRewardedVideoAvailable()) {
                appodeal_video_available = true;
            }
            if (tapjoy_video_available || appodeal_video_available) {
                bt = new DialogButton(10, Game.r.getString(R.string.free_ad_video), this, this, true);
                mButtons.add(bt);
            }
        }

        Game.getHintsCount();

        // Exchange buttons 1 and 3 take format arguments of hint count, then coin cost, and are
        // enabled only when the coins cover that cost (10 or 30).
        bt = new DialogButton(1, String.format(Game.r.getString(R.string.coin_to_hints), 10, 10), this, this, coins >= 10);
        mButtons.add(bt);

        bt = new DialogButton(3, String.format(Game.r.getString(R.string.coin_to_hints), 50, 30), this, this, coins >= 30);
        mButtons.add(bt);

        for (int i=mButtons.size()-1; i>=0; --i) {
            addObject(mButtons.get(i));
        }

        // added() lays out the buttons through setButtonBounds before the base class handles the
        // addition.
        added();
    }

    @Override
    public void surfaceChanged() {
        // Rebuilds only when the orientation changed since the last initMenu, since the layout
        // depends on the screen size.
        if (isPortrait!= AngleSurfaceView.portrait) {
            initMenu();
        }
    }

    @Override
    public void added() {
        setButtonBounds();
        super.added();
    }

    /**
     * Stacks the buttons vertically at 70% of the screen width. The first button is 150 scaled
     * units high, and the others share the leftover height, capped at the same value. For example,
     * with roHeight 1200, height 150 and 5 buttons, top = 750/4 = 187.5, capped to 150; y runs 75,
     * then 300, then adds 180 each time.
     */
    private void setButtonBounds() {
        float width = AngleSurfaceView.roWidth  * 0.7f;
        float height = AngleSurfaceView.rScaleX * 150;
        float i_height = height * 0.5f;
        float left = AngleSurfaceView.roWidth / 2 - width / 2;
        float top = (AngleSurfaceView.roHeight - 3 * height) / (mButtons.size() - 1);
        if (top > height) top = height;
        float y = i_height;

        float l;
        // While opening, all buttons start up to two heights higher and each is also pulled toward
        // i_height, so they slide down into place as animate_start reaches 0.
        if (animate_start > 0) y -= 2*(animate_start / ANIMATE_TIME)*height;
        l = left;
        for (int i=0; i<mButtons.size(); ++i) {
            // While closing, each button slides left off-screen, and lower indices move faster;
            // with 5 buttons at animate_end 0.15, button 0 has moved 6*0.3*0.5 = 0.9 of
            // (width+left).
            if (animate_end > 0) l = left - (width+left)*(mButtons.size()-i + 1)*ANIMATE_TIME*(1-animate_end/ANIMATE_TIME);
            if (animate_start>0) y -= (animate_start/ANIMATE_TIME) * (y-i_height);
            // Only the first button gets the full height; the rest use the shared height top.
            mButtons.get(i).setBounds(l, y, width, i==0 ? height : top);
            if (i==0) y += 1.5f*height;
            else y += 1.2f * top;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // A touch that no child button consumes closes the dialog on release; every touch is
        // reported as handled.
        if (!super.onTouchEvent(e)) {
            if (e.getAction() == MotionEvent.ACTION_UP) {
                hide(true);
            }
        }
        return true;
    }



    public static void init(AngleSurfaceView GLSurfaceView, Context context, AngleObject parent) {
        mInstance = new CoinsDialog(GLSurfaceView, context, parent);
    }

    public static void show() {
        // Without a hash from Game.getHash() the dialog never opens.
        if (Game.getHash() == null) return;

        if (mInstance == null) {
            mInstance = new CoinsDialog(Game.Instance.mGLSurfaceView, Game.Instance, Game.mMagazineUI);
            // The loyalty check runs only when a new instance is made, which happens again after
            // each full close.
            checkLoyality();
        }
        Game.Instance.showHowToDialog(R.string.how_coins);
        mInstance.setVisible(true);
        Game.sendTrackEvent("Монетки", "Открыт Экран Монеток", 1, "Монетки" );
        mInstance.initMenu();
    }

    /**
     * Daily streak bonus from two encrypted preferences, a count and the last day of the year. If
     * the last visit was yesterday, the count rises and the bonus is min(count, 3) coins. A gap of
     * more than one day resets the count to 0, and the same day keeps it without a bonus. For
     * example, count 2, last day 100 and today 101 give count 3 and 3 coins. Both values are
     * rewritten with today every time, and any exception goes to postError.
     */
    private static void checkLoyality() {
        try {
            SharedPreferences.Editor editor = Game.pref.edit();
            String loyal_count_str = DBUtil.decrypt(Game.pref.getString("loyal_cont", null));
            String loyal_last_str  = DBUtil.decrypt(Game.pref.getString("loyal_last", null));
            final int day = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
            int count = 0;
            if (loyal_count_str != null && loyal_count_str.contains(",")) {
                count = Integer.parseInt(loyal_count_str.split(",")[0]);
                int diff = day - Integer.parseInt(loyal_last_str.split(",")[0]);
                int bonus = 0;
                if (diff == 1) {
                    ++count;
                    bonus = count > 3 ? 3 : count;
                } else if (diff > 1) {
                    count = 0;
                }

                if (bonus > 0) {
                    Game.addCoin(Game.pref, bonus, false, 2, "" + count);
                    final int mcount = bonus;
                    // The toast and the loyalty update run on the UI thread.
                    Game.Instance.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(Game.Instance, String.format(Game.r.getString(R.string.loyal_bonus), mcount), Toast.LENGTH_LONG).show();
                            Game.Instance.addLoyality(5);
                        }
                    });
                }

            }

            editor.putString("loyal_cont", DBUtil.encrypt(count + "," + System.currentTimeMillis()));
            editor.putString("loyal_last", DBUtil.encrypt(day + "," + System.currentTimeMillis()));
            editor.apply();
        } catch (Exception e) {
            DBUtil.postError(e);
        }
    }

    public static void hide(boolean check) {
        if (mInstance != null) {
            // Starts the closing animation unless it is already running; the actual removal
            // happens in step.
            if (mInstance.animate_end == 0) mInstance.animate_end = ANIMATE_TIME;

            try {
                // Reward balances are refreshed on every close, and their exceptions are ignored
                // so closing still goes ahead.
                if (Game.ads.ad_tapjoy_available) Game.ads.checkTapJoyBalance();
                Game.ads.woobiGetPoints();
            } catch (Exception ignored) {}
            // With check set, a fullscreen ad is shown and the next one is delayed.
            if (check) {
                Game.ads.showAdSingleFull();
                Game.ads.delayFullscreen();
            }
        }
    }


    /**
     * Removes the dialog at once, without the closing animation.
     */
    public static void forceHide() {
        if (mInstance != null) {
            mInstance.setVisible(false);
            mInstance.m_parent.removeObject(mInstance);
            mInstance = null;
        }
    }

    @Override
    public void step(float dt) {
        if (mRemoveInfoButton) {
            mRemoveInfoButton = false;
            removeObject(mInfoButton);
            mButtons.remove(mInfoButton);
        }
        if (animate_start > 0) {
            animate_start -= dt;
            // Clamped at zero so the last setButtonBounds call lands exactly on the final layout.
            animate_start = animate_start < 0 ? 0 : animate_start;
            setButtonBounds();
        }
        if (animate_end > 0) {
            animate_end -= dt;
            setButtonBounds();
            // Closing is finished: the dialog is detached and the static instance cleared, so the
            // next show() builds a fresh dialog.
            if (animate_end <= 0) {
                animate_end = 0;
                setVisible(false);
                m_parent.removeObject(mInstance);
                mInstance = null;
            }
        }
        super.step(dt);
    }

    @Override
    public void itemPressed(final int id, SButton obj) {
        if (id == 0) {
            // Rechecks the corrected time left from preferences, not the local countdown, before
            // granting the coin, then restarts the countdown.
            if (Game.getCoinsCorrectedTimeLeft(Game.pref) <= 0) {
                Game.addCoin(Game.pref, 1, true, 1, "");
                Game.mMagazineUI.mShopView.mTopPane._btnCoins.setCoinsText();
                time_left = Game.getCoinsTimeLeft(Game.pref);
                Game.sendTrackEvent("Монетки", "Взял Монетку", 1, "Монетки" );
                hide(true);
            }
        } else if (id == 1 || id == 2 || id == 3) {
            // Id 1 gives 10 hints for 10 coins and id 3 gives 50 hints for 30 coins. It is
            // refused, with the dialog left open, if the total would exceed the maximum.
            final int hints_count = id == 1 ? 10 : id == 2 ? 30 : 50;
            final int cost        = id == 1 ? 10 : id == 2 ? 20 : 30;
            if (Game.getHintsCount() + hints_count > Game.getMaxHintsCount()) {
                Game.toastShort(Game.r.getString(R.string.max_hints_reached));
                return;
            }
            // Hints are granted only if consumeCoins succeeds, but the dialog closes either way.
            if (Game.consumeCoins(cost, Game.pref, 3, "")) {
                Game.iap.purchaseHintsProcess(hints_count);
                Game.sendTrackEvent("Монетки", "Обмен на подсказки", cost, "Монетки" );
            }
            hide(true);
        } else if (id == 4) {
            //Убрать рекламу.
            new Thread(new Runnable() {
                @Override
                public void run() {

                    // The server time is fetched on a worker thread; after 50 coins are taken,
                    // that time plus NO_AD_COOLDOWN is stored encrypted under "atime".
                    String data = DBUtil.serverRequest(new String[]{"e"}, new String[]{"tm"}, Game.Instance);
                    if (data != null && data.length() > 0) {
                        data = DBUtil.decrypt(data);
                        long timestamp = Long.parseLong(data);
                        if (Game.consumeCoins(50, Game.pref, 5, "")) {
                            SharedPreferences.Editor editor = Game.pref.edit();
                            editor.putString("atime", DBUtil.encrypt("" + (timestamp + Game.NO_AD_COOLDOWN)));
                            editor.apply();
                            Game.sendTrackEvent("Монетки", "Отключение Рекламы", 1, "Монетки" );
                        }

                    } else {
                        Game.Instance.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Game.Instance.showOldDialog(101, Game.r.getString(R.string.info), Game.r.getString(R.string.cant_connect), null);

                            }
                        });

                    }
                    hide(false);
                }
            }, "Disable Ad By Coins Thread").start();


        } else if (id == 5) {
            //Акция получить бесплатно
            if (Game.Instance.isSignedIn()) {
                Game.Instance.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Game.Instance.showOldDialog(113, Game.r.getString(R.string.info), Game.r.getString(R.string.burda_disclaimer), null);

                    }
                });
            } else {
                Game.Instance.beginUserInitiatedSignIn();
            }
        } else if (id == 7) {
            //Узнать возраст
            if (Game.Instance.isSignedIn()) {
                Game.Instance.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AgeSelectDialog.show();
                    }
                });
            } else {
                Game.Instance.beginUserInitiatedSignIn();
            }
        } else if (id == 6) {
            last_coins_ad = System.currentTimeMillis();
            Game.ads.tapjoyShowOffers();
        } else if (id == 8) {
            onInviteClicked();
        } else if (id == 9) {
            Game.iap.buy50Coins();
        } else if (id == 10) {
            // Uses the same provider rule as initMenu: rewarded video if va is 33, or if va is 38
            // and Tapjoy video is not ready; otherwise Tapjoy video, if it is ready.
            boolean tapjoy_available = Game.ads.ad_tapjoy_available && Game.ads.tapjoy_video_content_ready;
            boolean appodeal_video_available = Game.ads.isRewardedVideoAvailable();
            int va = (int) Game.mFirebaseRemoteConfig.getLong("video_ad");
            if ((va == 33 && appodeal_video_available) || (va == 38 && !tapjoy_available && appodeal_video_available)) {
                Game.ads.showRewardedVideo(new RewardedVCallback() {
                    @Override
                    public void finished(int i, String s) {
                        // One coin is granted only in the finished callback, and then the dialog
                        // closes without the extra ad.
                        Game.addCoin(Game.pref, 1, false, 6, "appodeal");
                        Game.toastLong(String.format(Game.r.getString(R.string.gift_receive), "Appodeal", 1));
                        CoinsDialog.hide(false);
                    }
                });
            } else if (tapjoy_available) {
                Game.ads.tapjoyVideoPlay(1, null);
            }
        }
    }

    private void onInviteClicked() {
        // The deep link carries the encrypted player hash, so the invite can be linked to this
        // player.
        Intent intent = new AppInviteInvitation.IntentBuilder(Game.r.getString(R.string.register))
                .setMessage(Game.r.getString(R.string.play_game_title))
                .setDeepLink(Uri.parse(DBUtil.encrypt(Game.getHash())))
                .setCallToActionText(Game.r.getString(R.string.play_game))
                .build();
        Game.Instance.startActivityForResult(intent, REQUEST_INVITE);
    }

    /**
     * On a worker thread, sends the hash, account name and display name. A reply shorter than 20
     * characters whose first field is "1" grants 30 coins and saves the flag with commit.
     * hide(true) runs whatever the result.
     */
    public void addCoinsForEmail() {
        if (Game.Instance.isSignedIn()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String h = Game.getHash();
                    String e = Game.getAccountName();
                    String p = Games.Players.getCurrentPlayer(Game.Instance.getApiClient()).getDisplayName();
                    String[] keys = {"e", "d"};
                    String[] params = {"uin2", DBUtil.encrypt(h + "," + e + "," + p + ",,")};

                    String data = DBUtil.serverRequest(keys, params, Game.Instance);
                    if (data != null && data.length() < 20) {
                        String[] dt = data.split(",");
                        if ("1".equals(dt[0])) {
                            Game.addCoin(Game.pref, 30, false, 5, "");
                            Game.hasKnowEmail = true;
                            removeObject(mButtons.get(1));
                            mButtons.remove(1);
                            SharedPreferences.Editor editor = Game.pref.edit();
                            editor.putBoolean("hasmail", true);
                            editor.commit();
                            Game.sendTrackEvent("Монетки", "Взял монетку за e-mail", 1, "Монетки");
                        }

                    }
                    hide(true);
                }
            }, "Add Coins For Email Thread").start();
        }
    }

    /**
     * Works like the email reward, but also sends age and sex. The second reply field must be "1",
     * and the length check guards that index. The reward is 10 coins, and the button is removed
     * later in step through mRemoveInfoButton.
     */
    public void addCoinsForInfo() {
        if (Game.Instance.isSignedIn()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String h = Game.getHash();
                    String e = Game.getAccountName();
                    String p = AuthUtil.mUserName;
                    int age = AgeSelectDialog.age();
                    int sex = AgeSelectDialog.sex();
                    String[] keys = {"e", "d"};
                    String[] params = {"uin2", DBUtil.encrypt(h + "," + e + "," + p + "," + age + "," + sex)};

                    String data = DBUtil.serverRequest(keys, params, Game.Instance);
                    if (data != null && data.length() < 20) {
                        String[] dt = data.split(",");
                        if (dt.length > 1 && "1".equals(dt[1])) {
                            Game.addCoin(Game.pref, 10, false, 3, "");
                            Game.hasKnowInfo = true;
                            mRemoveInfoButton = true;
                            SharedPreferences.Editor editor = Game.pref.edit();
                            editor.putInt("age", age);
                            editor.putInt("sex", sex);
                            editor.putBoolean("hasinfo", true);
                            editor.apply();
                            Game.sendTrackEvent("Монетки", "Взял монетку за возраст и пол", 1, "Монетки");
                        }

                    }
                    hide(true);
                }
            }, "Add Coins For Info Thread").start();
        }
    }


    /**
     * A list row that draws itself, sends its id to the listener on release, and, as button 0,
     * counts down the free-coin timer.
     */
    class DialogButton extends ScreenObject {
        boolean enabled = true;
        boolean pressed;
        int _id;
        AngleString aText;
        ScreenObject _parent;
        IPressButton _listener;
        float ra, rg, rb;

        int[] _icon = {849, 743, 128, -128};

        public DialogButton(int id, String text, ScreenObject parent, IPressButton listener, boolean enabled) {
            aText = new AngleString(Game.mainFont, text, 0, 0, 0);
            _parent = parent;
            _listener = listener;
            _id = id;
            // Seeded by id so every button keeps the same stripe color
            Random r = new Random(id + 10);
            ra = r.nextFloat();
            rg = r.nextFloat();
            rb = r.nextFloat();
            this.enabled = enabled;
        }

        @Override
        public boolean onTouchEvent(MotionEvent e) {
            // Any touch asks for a redraw; a disabled button swallows touches without calling the
            // listener.
            doDraw = true;
            if (!enabled) return true;
            if (e.getAction() == MotionEvent.ACTION_DOWN) {
                pressed = true;
            }
            if (e.getAction() == MotionEvent.ACTION_UP) {
                pressed = false;
                _listener.itemPressed(_id, null);
            }
            return true;
        }

        @Override
        public void draw(GL10 gl) {
            G.bindTexture(Game.mGameTexture, gl, GL10.GL_LINEAR);
            // Fades only with the closing animation, and disabled text is drawn at half that
            // alpha.
            float alpha = animate_end > 0 ? (animate_end / ANIMATE_TIME) : 1;
            aText.color(0.3f, 0.3f, 0.3f, enabled ? 1*alpha : 0.5f*alpha);
            gl.glColor4f(0.97f, 0.97f, 0.97f, alpha);
            // Layers from bottom to top: the light panel, a darker overlay while pressed, a
            // 2-pixel bottom line, then a colored stripe along the left 2% of the width.
            G.draw(gl, _paint, rx(), ry(), getWidth(), getHeight());

            if (pressed) {
                gl.glColor4f(0.9f, 0.9f, 0.9f, alpha);
                G.draw(gl, _paint, rx(), ry(), getWidth(), getHeight());
            }

            gl.glColor4f(0.78f, 0.78f, 0.78f, alpha);
            G.draw(gl, _paint, rx(), ry() + getHeight()-2, getWidth(), 2);

            gl.glColor4f(ra, rg, rb, alpha);
            G.draw(gl, _paint, rx(), ry(), 0.02f*getWidth(), getHeight());

            if (_id == 0) {
                float icon_size = getHeight()*.8f;
                // The coin icon is fully opaque once the free coin can be taken and at 30%
                // otherwise.
                gl.glColor4f(1,1,1, (time_left <= 0 ? 1 : .3f)*alpha);
                G.draw(gl, _icon, rx() + getWidth() - icon_size * 1.1f, ry() + getHeight() / 2 - icon_size / 2, icon_size, icon_size);
            }

            gl.glColor4f(1, 1, 1, 0.6f*alpha);
            G.draw(gl, _shadow_v, rx(), ry()+getHeight()-1, getWidth(), 12 * AngleSurfaceView.rScaleInch);

            aText.mPosition.set(rx() + 35 * AngleSurfaceView.rScaleX, ry() + getHeight()/2 - aText.getHeight()/2);
            aText.draw(gl);

            doDraw = false;

            super.draw(gl);
        }

        @Override
        public void step(float dt) {
            // Only button 0 lowers the shared time_left, by whole milliseconds per frame (dt 0.016
            // takes 16). It refreshes the label once per second and switches to the take-coin text
            // at zero.
            if (_id == 0) {
                if (time_left > 0) {
                    sec_step -= dt;
                    time_left -= (int) (dt * 1000);
                    if (sec_step <= 0) {
                        sec_step = 1;
                        aText.set(Game.r.getString(R.string.time_left) + "  " + DBUtil.getTimeString(time_left));
                        doDraw = true;
                    }
                    if (time_left <= 0) {
                        aText.set(Game.r.getString(R.string.take_coin));
                        doDraw = true;
                    }
                }
            }
            super.step(dt);
        }
    }
}
