/*
 * Offers ways to unlock the magazine page now shown: one page for 1 coin, all locked pages for
 * their count capped at 30 coins, or one page for a rewarded video or rewarded interstitial. The
 * ad options appear only when those ads are available and enabled by remote config. show builds
 * the single instance lazily, attaches it to Game.mMagazineUI and starts a 0.2 s fade-in; hide
 * starts a fade-out that step finishes by detaching it. relayout places the buttons and refreshes
 * ad availability and the all-pages price. itemPressed performs the unlock, reloads the page
 * texture and saves the magazine through CloudSaver.
 */
package com.obnevo.puzzlemagazine;

import android.content.Context;
import android.view.MotionEvent;

import com.angle.AngleObject;
import com.angle.AngleString;
import com.angle.AngleSurfaceView;
import com.crosswordshop.R;
import com.obnevo.puzzlemagazine.googleplay.CloudSaver;

import java.util.Random;

import javax.microedition.khronos.opengles.GL10;

public class UnlockDialog extends ScreenObject implements IPressButton {

    AngleSurfaceView mGLSurfaceView;
    Context mContext;

    static UnlockDialog mInstance = null;

    DialogButton mUnlockButton;
    DialogButton mUnlockAll;
    DialogButton mUnlockVideo;
    DialogButton mUnlockBanner;

    protected int[] _paint = new int[]{688, 23, 16, -16};

    private float shift;
    private float max_height;
    private float animate_end;
    /**
     * Fade countdowns in seconds: animate_start runs down during the fade-in and animate_end
     * during the fade-out; 0 means not animating.
     */
    private float animate_start = ANIMATE_TIME;
    private static final float ANIMATE_TIME = 0.2f;
    private float saved_y;
    private float saved_shift;
    private float animate_change;

    protected int[] _shadow_v = new int[]{216, 196, 2, -8};
    /**
     * Cap on the unlock-all price, whatever the locked count.
     */
    private static final int MAX_UNLOCK_PRICE = 30;

    public UnlockDialog(AngleSurfaceView sv, Context c, AngleObject parent) {
        mContext = c;
        mGLSurfaceView = sv;
        setVisible(false);
    }

    @Override
    public void draw(GL10 gl) {
        doDraw = false;
        if (!isVisible())
            return;

        G.bindTexture(Game.mGameTexture, gl, GL10.GL_LINEAR);

        float alpha = 1f;

        // Fade-in wins if both timers run; e.g. animate_start 0.05 gives alpha 1 - 0.05/0.2 = 0.75
        // and a backdrop alpha of 0.45.
        if (animate_start > 0 || animate_end > 0) {
            if (animate_start > 0) {
                alpha = 1f - animate_start / ANIMATE_TIME;
            } else {
                alpha = animate_end / ANIMATE_TIME;
            }
        }
        gl.glColor4f(0, 0, 0, 0.6f * alpha);
        G.draw(gl, _paint, 0, 0, AngleSurfaceView.roWidth, AngleSurfaceView.roHeight);

        super.draw(gl);
    }

    /**
     * Builds the four buttons once. Ids 0 to 3 select the action in itemPressed, and the price
     * picks the label and icon: a number, 0 for the video icon, or -1 for "R". The ad buttons
     * start hidden until relayout checks their availability.
     */
    private void init() {
        mUnlockButton = new DialogButton(0, Game.r.getString(R.string.unlock), this, this, 1);
        addObject(mUnlockButton);

        mUnlockAll = new DialogButton(1, Game.r.getString(R.string.unlock_all), this, this, MAX_UNLOCK_PRICE);
        addObject(mUnlockAll);

        mUnlockVideo = new DialogButton(2, Game.r.getString(R.string.unlock_for_video), this, this, 0);
        mUnlockVideo.setVisible(false);
        addObject(mUnlockVideo);

        mUnlockBanner = new DialogButton(3, Game.r.getString(R.string.unlock_for_banner), this, this, -1);
        mUnlockBanner.setVisible(false);
        addObject(mUnlockBanner);

        animate_start = ANIMATE_TIME;

        added();
    }


    public void added() {
        relayout();
        super.added();
    }

    private void relayout() {
        // Does nothing until init has created the buttons.
        if (mUnlockAll==null || mUnlockButton == null)
            return;

        float btnWidth = 0.7f* AngleSurfaceView.roWidth;
        float btnHeight = 150f* AngleSurfaceView.rScaleX;

        // horz_start is the top y of the single-unlock button and vert its left x; the other
        // buttons stack from it with gaps of 0.2 of the height. E.g. roHeight 1920 and rScaleX 1
        // give a height of 150, the unlock button at 1320, unlock-all at 1500 and the video button
        // at 1140.
        float horz_start = AngleSurfaceView.roHeight-4*btnHeight+shift;
        float vert = AngleSurfaceView.roWidth/2f- btnWidth /2f;

        mUnlockVideo.setBounds(vert, horz_start-btnHeight-0.2f*btnHeight, btnWidth, btnHeight);
        mUnlockVideo.setVisible(Settings.VIDEO_AD && Game.ads != null && Game.ads.isRewardedVideoAvailable() && Game.mFirebaseRemoteConfig.getBoolean("video_unlock"));
        // The banner button takes the video button's slot when that button is hidden, otherwise
        // the slot above it (960 in the example).
        if (mUnlockVideo.isVisible())
            mUnlockBanner.setBounds(vert, horz_start-2*btnHeight-0.4f*btnHeight, btnWidth, btnHeight);
        else
            mUnlockBanner.setBounds(vert, horz_start-btnHeight-0.2f*btnHeight, btnWidth, btnHeight);

        mUnlockBanner.setVisible(Game.ads != null && Game.ads.isRewardedInterstitialAvailable() && Game.mFirebaseRemoteConfig.getBoolean("click_unlock"));

        mUnlockButton.setBounds(vert, horz_start, btnWidth, btnHeight);
        mUnlockAll.setBounds(vert, horz_start+btnHeight+0.2f*btnHeight, btnWidth, btnHeight);

        // The price is the locked count capped at MAX_UNLOCK_PRICE, e.g. 45 locked pages cost 30
        // and 12 cost 12; skipped when no magazine page view is open.
        if (Game.mMagazineUI != null && Game.mMagazineUI.mPageView != null && Game.mMagazineUI.mPageView.Magazine != null) {
            int locked = Game.mMagazineUI.mPageView.Magazine.getLockedCount();
            if (locked > MAX_UNLOCK_PRICE)
                locked = MAX_UNLOCK_PRICE;
            mUnlockAll.updatePrice(locked);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    public static void show() {
        if (mInstance == null) {
            mInstance = new UnlockDialog(Game.Instance.mGLSurfaceView, Game.Instance, Game.mMagazineUI);
            mInstance.init();
        }

        // If it is already on screen, only the layout, ad availability and price are refreshed;
        // otherwise it is attached to the magazine UI and the fade-in restarts.
        if (mInstance.isVisible() && mInstance.getParent() != null) {
            mInstance.relayout();
        } else {
            mInstance.setVisible(true);
            Game.mMagazineUI.addObject(mInstance);
            mInstance.animate_start = ANIMATE_TIME;
        }
    }

    /**
     * Only starts the fade-out, and step detaches the dialog when it ends; a hidden or never-built
     * dialog is left alone.
     */
    public static void hide() {
        if (mInstance != null) {
            if (mInstance.isVisible())
            mInstance.animate_end=ANIMATE_TIME;
        }
    }

    @Override
    public void step(float delta) {
        // During the fade-in the timer is clamped at 0 and the layout is refreshed every step.
        if (animate_start > 0) {
            animate_start -= delta;
            if (animate_start < 0) {
                animate_start = 0;
            }
            relayout();
        }
        if (animate_end > 0) {
            animate_end -= delta;
            // Removal happens once, on the step where the countdown reaches zero.
            if (animate_end <= 0f) {
                animate_end = 0f;
                if (mInstance != null) {
                    mInstance.getParent().removeObject(mInstance);
                    mInstance.setVisible(false);
                }
            }
            relayout();
        }

        super.step(delta);
    }

    @Override
    public void itemPressed(int id, SButton b) {
        // Coin purchases: id 0 costs the single button's price (1) and id 1 the capped locked
        // count. consumeCoins gets 2 as its third argument for prices above 1, else 1.
        if (id == 0 || id == 1) {
            if (Game.mMagazineUI != null && Game.mMagazineUI.mPageView != null) {
                int p = id == 0 ? mUnlockButton.price : mUnlockAll.price;
                if (Game.consumeCoins(p, Game.pref, p > 1 ? 2 : 1, Game.mMagazineUI.mPageView.Magazine.id)) {
                    PageScreen ps = Game.mMagazineUI.mPageView;

                    // Unlocks page _index + 1 and lowers the locked count by one, or unlocks every
                    // page and sets the count to 0. The texture reload then shows the page, the
                    // magazine is saved and the dialog fades out.
                    if (id == 0) {
                        ps.Magazine._mi.unlockPage((int) (ps._index + 1));
                        ps.Magazine.setLockedCount(ps.Magazine.getLockedCount() - 1);
                    }
                    else {
                        ps.Magazine._mi.unlockAllPages();
                        ps.Magazine.setLockedCount(0);
                    }
                    ps.reloadTexture();
                    CloudSaver.saveMagazine(ps.Magazine);
                    hide();
                }
                else
                    Game.toastShort(Game.r.getString(R.string.no_coins));
            }
        } else {
            // Ad unlocks: when the ad's callback fires, the dialog fades out and the current page
            // is unlocked, reloaded and saved, with the locked count left unchanged. If the ad
            // cannot be shown, its button is hidden and the layout redone.
            if (id == 2) {
                Game.ads.adDelay(0);
                if (!Game.ads.showRewardedVideo(new RewardedVCallback() {
                    @Override
                    public void finished(int success, String message) {
                        UnlockDialog.hide();
                        Game.ads.delayFullscreen();
                        PageScreen ps = Game.mMagazineUI.mPageView;
                        ps.Magazine._mi.unlockPage((int) (ps._index + 1));
                        ps.reloadTexture();
                        CloudSaver.saveMagazine(ps.Magazine);
                    }
                })) {
                    mUnlockVideo.setVisible(false);
                    relayout();
                }
            }
            if (id == 3) {
                Game.ads.adDelay(0);
                if (!Game.ads.showRewardedInterstitial(new RewardedVCallback() {
                    @Override
                    public void finished(int success, String message) {
                        UnlockDialog.hide();
                        Game.ads.delayFullscreen();
                        PageScreen ps = Game.mMagazineUI.mPageView;
                        ps.Magazine._mi.unlockPage((int) (ps._index + 1));
                        ps.reloadTexture();
                        CloudSaver.saveMagazine(ps.Magazine);
                    }
                })) {
                    mUnlockBanner.setVisible(false);
                    relayout();
                }
            }
        }
    }

    /**
     * Lets other code refresh the dialog, but only while it is attached.
     */
    public static void doRelayout() {
        if (mInstance != null && mInstance.getParent() != null)
            mInstance.relayout();
    }

    /**
     * One unlock option row: a background, a bottom shadow and line, a coloured strip on the left,
     * an icon with the price over it, then the label.
     */
    class DialogButton extends ScreenObject {

        AngleString aText;
        AngleString aTextPrice;
        ScreenObject _parent;
        IPressButton _listener;
        int _id;
        int price = 1;
        boolean pressed;
        float s_y;
        int[] _icon = new int[]{849, 615, 128, -128};
        int[] _icon_1 = new int[]{360, 314, 70, -62};
        float randomRed, randomGreen, randomBlue;
        public boolean removing;

        public DialogButton(int id, String text, ScreenObject parent, IPressButton listener, int price) {
            this.price = price;
            aText = new AngleString(Game.mainFont, text, 0, 0, 0);
            if (this.price >= 0)
                aTextPrice = new AngleString(Game.mainFont, "" + this.price, 0, 0, 0);
            else
                aTextPrice = new AngleString(Game.mainFont, "R", 0, 0, 0);
            _parent = parent;
            _listener = listener;
            _id = id;
            // Seeding with the id gives each button the same strip colour on every run.
            Random r = new Random(id);
            randomRed = r.nextFloat();
            randomGreen = r.nextFloat();
            randomBlue = r.nextFloat();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            doDraw = true;
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                pressed = true;
                s_y = event.getY();
            }
            // A release counts as a press only if the finger moved less than 20 scaled pixels
            // vertically since the down event. A longer drag returns false and leaves the event
            // unconsumed.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                pressed = false;
                if (Math.abs(event.getY() - s_y) < 20 * AngleSurfaceView.rScaleX)
                    _listener.itemPressed(_id, null);
                else
                    return false;
            }
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                return true;
            }
            return true;
        }

        @Override
        public void draw(GL10 gl) {
            doDraw = false;
            if (!isVisible())
                return;
            float alpha = 1f;
            // Fades out along with the dialog; when removing is set, animate_change drives alpha
            // instead.
            if (animate_end > 0) {
                alpha = animate_end / ANIMATE_TIME;
            }

            float shadow = 0.02f * getWidth();
            if (removing)
                alpha = animate_change / ANIMATE_TIME;

            G.bindTexture(Game.mGameTexture, gl, GL10.GL_LINEAR);

            aText.color(0.3f, 0.3f, 0.3f, alpha);
            aTextPrice.color(1f, 1f, 1f, 1f);

            gl.glColor4f(0.97f, 0.97f, 0.97f, alpha);
            G.draw(gl, _paint, rx(), ry(), getWidth(), getHeight());
            if (pressed) {
                gl.glColor4f(0.9f, 0.9f, 0.9f, alpha);
                G.draw(gl, _paint, rx(), ry(), getWidth(), getHeight());
            }

            gl.glColor4f(1f, 1f, 1f, 0.6f * alpha);
            G.draw(gl, _shadow_v, rx(), ry() + getHeight() - 1, getWidth(), 12f * AngleSurfaceView.rScaleInch);

            {
                gl.glColor4f(0.78f, 0.78f, 0.78f, alpha);
                G.draw(gl, _paint, rx(), ry() + getHeight() - 2, getWidth(), 2);
            }

            gl.glColor4f(randomRed, randomGreen, randomBlue, alpha);
            G.draw(gl, _paint, rx(), ry(), shadow, getHeight());


            gl.glColor4f(0.6f, 0.6f, 0.6f, alpha);
            // The icon is the button height minus three strip widths (a strip is 2% of the width).
            // A price above 0 or of -1 uses _icon, and a price of 0 uses _icon_1.
            float icon_sz = getHeight() - shadow * 3f;
            if (price > 0 || price == -1)
                G.draw(gl, _icon, rx() + 2 * shadow, ry() + getHeight() / 2f - icon_sz / 2f, icon_sz, icon_sz);
            else if (price == 0)
                G.draw(gl, _icon_1, rx() + 2 * shadow, ry() + getHeight() / 2f - icon_sz / 2f, icon_sz, icon_sz);

            gl.glColor4f(1f, 1f, 1f, alpha);

            // The price text is drawn only over _icon, about 40% of the way across it.
            if (price > 0 || price == -1) {
                aTextPrice.mPosition.set(rx() + 2 * shadow + icon_sz / 2.5f - aTextPrice.getWidth() / 2f, ry() + getHeight() / 2f - aText.getHeight() / 2f);
                aTextPrice.draw(gl);
            }

            aText.mPosition.set(rx() + 2 * shadow + icon_sz + 45f * AngleSurfaceView.rScaleInch, ry() + getHeight() / 2f - aText.getHeight() / 2f);
            aText.draw(gl);

            super.draw(gl);
        }

        /**
         * Used by relayout to refresh the unlock-all count shown; the button redraws on the next
         * frame.
         */
        public void updatePrice(int price) {
            this.price = price;
            aTextPrice.set(""+this.price);
            doDraw = true;
        }
    }
}
