/*
 * Shows a page widget that fetches the user's challenge-queue status from the server, paints it
 * into the page texture, and sends queue register and leave requests. renderTex draws the cached
 * QueueInfo and then calls updateInfo. On a background thread, updateInfo builds a request from
 * the page's checkboxes via getFlagsString, encrypts it, sends it through Challenge.requestUrl and
 * parses the decrypted comma list into mInfo. mInfo is shared by the render, step and worker
 * threads under mSyncObject. Setting it to null and calling updateInfo forces a refetch, which
 * checkboxPressed, buttonPressed and reloadQueue all do, and step does when its countdown ends.
 */
package com.obnevo.puzzlemagazine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.opengl.GLES20;
import android.util.Log;
import android.view.MotionEvent;

import com.angle.AngleString;
import com.angle.AngleSurfaceView;
import com.angle.AngleVector;
import com.crosswordshop.R;
import com.obnevo.puzzlemagazine.model.ActiveComponentListener;
import com.obnevo.puzzlemagazine.model.ElementColor;
import com.obnevo.puzzlemagazine.model.PageElement;
import com.obnevo.puzzlemagazine.model.PageObjectChallengeQueueElement;
import com.obnevo.puzzlemagazine.model.PageObjectChampionElement;
import com.obnevo.puzzlemagazine.model.PageObjectElement;

import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/**
 * Object to manage challenge queue - register, leave and choose games
 */
public class ChallengeQueue extends PageObject implements ActiveComponentListener {

    /**
     * Last parsed server status. Null means either no status has arrived yet or a refetch is
     * wanted, and updateInfo only starts a request while it is null.
     */
    ChallengeQueue.QueueInfo mInfo;
    /**
     * Wall-clock millis of the last one-second countdown tick in step.
     */
    private long last_check_time;

    /**
     * Screen-space origin, size and scale recorded by updatePageState. onTouchEvent uses _dx, _dy
     * and _scale to map touches back to layout units.
     */
    protected float _dw;
    protected float _dh;
    protected float _dx;
    protected float _dy;
    protected float _scale;

    public PageObjectChallengeQueueElement mSett;

    private final AngleString mText;
    private RankGame mNextGame;
    private float _tileSize = 64;
    /**
     * Guards mInfo and the check-and-set of request_process.
     */
    private final Object mSyncObject = new Object();

    public ChallengeQueue(AngleSurfaceView surfaceView, Context context, PageScreen parent, PageObjectElement set) {
        super( parent, set, false);
        mSett = (PageObjectChallengeQueueElement) set;
        _parent.addActiveComponentListener(this);

        mText = new AngleString(Game.mainBiggerFont, "", 0, 0, 0);
        mText.setScale(2);
        mText.color(ElementColor.dark_deep_blue.fr, ElementColor.dark_deep_blue.fg, ElementColor.dark_deep_blue.fb, 1);
    }

    @Override
    public void renderTex(Paint pt, Canvas canvas, float x, float y, float width, float height, float maxWidth, float minimumScreenScale, float nemaxWidth) {
        // Fits the layout width into the given width, capped by height. For example, width 540
        // with mSett.width 1080 gives 0.5 unless height is smaller. This local shadows the _scale
        // field, which stays the touch scale.
        float _scale = Math.min(height, width / mSett.width);
        renderCells(pt, canvas, x, y, _scale * _tileSize, _scale);
        // Drawing triggers a fetch when nothing is cached. The worker's later reloadTexture
        // redraws with the new mInfo.
        updateInfo();
    }

    private void updateInfo() {
        // Checking and setting inside the lock lets only one caller at a time start a worker,
        // however many renders and steps call in.
        synchronized (mSyncObject) {
            if (mInfo != null || request_process)
                return;
            request_process = true;
        }
        new Thread(new Runnable() {

            @Override
            public void run() {
                Log.v(Game.TAG, "Get Challenge Queue Info");

                String ans = getFlagsString();
                // Without a valid checkbox selection nothing is sent. The flag is cleared so a
                // later render can retry.
                if (ans == null) {
                    ChallengeQueue.this.request_process = false;
                    return;
                }

                // Plain payload is "hash,magazineId,types,pay,queuetype", encrypted as one string.
                ans = DBUtil.encrypt(Game.getHash() + "," + _parent.Magazine.id + "," + ans);

                ans = Challenge.requestUrl(new String[]{"e", "d"}, new String[]{"queueinfo", ans});

                // An empty reply, or one containing markup such as an HTML error page, is treated
                // as a failed request.
                if (ans  != null && ans .length() > 0 && !ans .contains("<")) {

                    String raw = ans;
                    ans = DBUtil.decrypt(ans );
                    if (ans == null) {
                        Game.toastShort(Game.r.getString(R.string.cant_connect));
                        DBUtil.postError(new Throwable("Invalid server answer: " + raw + ", hash: " + Game.getHash()));
                        ChallengeQueue.this.request_process = false;
                        return;
                    } else {
                        // The decrypted reply is players_in_queue, players_criteria, toss_time,
                        // in_queue (1 or 0), has_game (1 or 0), queue_type. For example
                        // "5,2,30,1,0,2" means 5 players, 2 matching, a 30-second countdown, in
                        // the queue and no game yet.
                        String[] sptr = ans.split(",");

                        // A short or non-numeric reply throws before mInfo is assigned, so it
                        // stays null and the next render retries once request_process is cleared
                        // below.
                        try {
                            synchronized (mSyncObject) {
                                mInfo = new QueueInfo(Integer.parseInt(sptr[0]), Integer.parseInt(sptr[1]), Integer.parseInt(sptr[2]), Integer.parseInt(sptr[3]) == 1, Integer.parseInt(sptr[4]) == 1, Integer.parseInt(sptr[5]));

                                // Not queued and no match reveals the submit button. Queued
                                // without a match reveals the leave button. With a match, this
                                // code reveals neither.
                                if (!mInfo.in_queue && !mInfo.has_game) {

                                    for (Button bt:_parent.enumerateButtons()) {
                                        if ("submit".equals(bt.mSett.id)) {
                                            bt.mSett.visible = true;
                                            break;
                                        }
                                    }
                                } else if (mInfo.in_queue && !mInfo.has_game) {
                                    for (Button bt:_parent.enumerateButtons()) {
                                        if ("leave".equals(bt.mSett.id)) {
                                            bt.mSett.visible = true;
                                            break;
                                        }
                                    }
                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // After a failed request, waits ten seconds before clearing request_process,
                    // which throttles the retries each render would otherwise start.
                    try {
                        Thread.sleep(10000);
                    } catch (InterruptedException e) {

                    }
                }
                ChallengeQueue.this.request_process = false;
                // Redraws so renderCells picks up the new mInfo.
                _parent.reloadTexture();
            }
        },  "Challenge Get Queue Thread").start();
    }

    private void renderCells(Paint pt, Canvas canvas, float x, float y, float tileSize, float scale) {
        // One row is 80 layout units at the current scale. Labels start at y in the left column,
        // and values start half a row lower in the right column.
        float textOffsetY = 40 * 2 * scale;
        float top = y;
        Paint lbl = ChampionatRankTable.getRoboBold();
        lbl.setTextSize(65 * scale);
        ChampionatRankTable.getRoboLight();
        ChampionatRankTable.getBaloonPaint();

        // Reads mInfo under the lock because worker threads replace it.
        synchronized (mSyncObject) {
            if (mInfo != null) {

                lbl.setTextAlign(Paint.Align.LEFT);
                lbl.setColor(PageObjectChampionElement.dark_deep_blue.getColor());
                canvas.drawText(Game.r.getString(R.string.players_in_queue), x, y, lbl);
                y += textOffsetY;

                canvas.drawText(Game.r.getString(R.string.players_criteria), x, y, lbl);

                // has_game takes precedence over in_queue for the status line.
                if (mInfo.has_game) {
                    lbl.setTextAlign(Paint.Align.CENTER);
                    lbl.setColor(PageObjectChampionElement.dark_green.getColor());
                    canvas.drawText(Game.r.getString(R.string.have_match), x + mSett.width * scale / 2, y + 80 * 2 * scale, lbl);
                } else if (mInfo.in_queue) {
                    // Moves the status line one and a half rows below the criteria row. At scale
                    // 0.5, textOffsetY is 40, so it drops 60 pixels.
                    y += textOffsetY + 0.5f * textOffsetY;
                    lbl.setTextAlign(Paint.Align.CENTER);
                    lbl.setColor(PageObjectChampionElement.light_orange.getColor());
                    canvas.drawText(Game.r.getString(R.string.already_in_queue), x + mSett.width * scale / 2, y, lbl);
                    y += textOffsetY;

                    lbl.setTextAlign(Paint.Align.LEFT);
                    lbl.setColor(PageObjectChampionElement.dark_deep_blue.getColor());
                    // Bit 0x2 of queue_type picks the toss-left label. The same bit gates the
                    // countdown value drawn in the right column.
                    if ((mInfo.queue_type & 0x2) == 0x2) {
                        canvas.drawText(Game.r.getString(R.string.toss_left), x, y, lbl);
                    } else {
                        canvas.drawText(Game.r.getString(R.string.wait_opponent), x, y, lbl);
                    }
                }

                // Second pass, right-aligned values, starting again from the top.
                y = top + 40 * scale;
                lbl.setTextAlign(Paint.Align.RIGHT);
                lbl.setColor(PageObjectChampionElement.dark_blue.getColor());
                canvas.drawText("" + mInfo.players_in_queue, x + mSett.width * scale, y, lbl);
                y += textOffsetY;

                lbl.setColor(PageObjectChampionElement.dark_blue.getColor());
                canvas.drawText("" + mInfo.players_criteria, x + mSett.width * scale, y, lbl);
                y += textOffsetY;
                // Three row steps plus the half-row start put the countdown at top + 3.5 rows,
                // level with the toss-left label on the left.
                if (!mInfo.has_game && mInfo.in_queue) {
                    y += textOffsetY;

                    lbl.setColor(PageObjectChampionElement.dark_green.getColor());

                    if ((mInfo.queue_type & 0x2) == 0x2) {
                        canvas.drawText(Championship.getTimeResult(mInfo.toss_time), x + mSett.width * scale, y, lbl);
                    }
                }
            }
        }
    }

    @Override
    public void updatePageState(float x, float y, float mScale) {
        // Stores the element's screen origin from the page origin plus its layout position, both
        // scaled by mScale.
        _dx = x + Settings.x * mScale;
        _dy = y + Settings.y * mScale;
        _dw = mSett.width * mScale;
        _dh = mSett.height * mScale;
        _scale = mScale;
    }

    @Override
    public void draw(GL10 gl) {
        // Once done, draws normally. Otherwise binds the game texture with a translucent red tint.
        if (isDone()) {
            super.draw(gl);
            return;
        }

        G.bindTexture(Game.mGameTexture, gl, GLES20.GL_LINEAR);
        gl.glColor4f(1f, 0f, 0f, 0.3f);
        super.draw(gl);
    }

    @Override
    public void step(float t) {
        // Runs at most once per second, so toss_time counts whole seconds.
        if ((System.currentTimeMillis() - last_check_time) >= 1000) {
            last_check_time = System.currentTimeMillis();
            int toss = -1;
            synchronized (mSyncObject) {
                if (mInfo != null && mInfo.toss_time > 0) {
                    mInfo.toss_time -= 1;
                    toss = mInfo.toss_time;
                    // When the countdown ends, the cached info is dropped so updateInfo refetches.
                    // toss is captured first so the decision below runs outside the lock.
                    if (toss <= 0) {
                        mInfo = null;
                    }
                }
            }
            // Redraws every tenth second of the countdown (30, 20, 10) and refetches at 0. toss
            // stays -1 with no countdown, so neither branch runs.
            if (toss > 0 && (toss % 10) == 0) {
                _parent.reloadTexture();
            } else if (toss == 0) {
                updateInfo();
            }
        }

        super.step(t);
    }

    /**
     * Touch state: the down position, whether the down hit the active area, and the scale at down
     * time.
     */
    private AngleVector mClickPosition = new AngleVector();
    private boolean on_area_click;
    private float _mscale;
    /**
     * True while a status worker is running, which blocks updateInfo from starting another.
     */
    private boolean request_process;

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        switch (event.getAction()) {
            case MotionEvent.ACTION_UP: {
                // Counts as a tap only if the scale is unchanged since the down and the finger
                // moved less than 20 pixels.
                if (_mscale == _scale && mClickPosition.distance(event.getX(), event.getY()) < 20) {
                    int pointX = (int) ((event.getX() - _dx) / _scale);
                    int pointY = (int) ((event.getY() - _dy) / _scale);
                    // The active band in layout units is x from 80 to width-80 and y from 720 to
                    // 850. A touch at (300, 900) with _dx 100, _dy 500 and _scale 0.5 maps to
                    // (400, 800), which is inside for any width over 480.
                    if (pointX > (80) && pointX < (mSett.width - 80) && pointY > (720) && pointY < (850)) {
                        _parent.focus(this);
                        doClick(pointX, pointY);
                    } else {
                        focused = false;
                    }
                }
                on_area_click = false;
                break;
            }
            case MotionEvent.ACTION_DOWN: {
                // Claims the gesture only when it starts inside the band, so MOVE events are
                // consumed only for such gestures.
                on_area_click = false;
                int pointX = (int) ((event.getX() - _dx) / _scale);
                int pointY = (int) ((event.getY() - _dy) / _scale);
                if (pointX > (80) && pointX < (mSett.width - 80) && pointY > (720) && pointY < (850)) {
                    on_area_click = true;
                    _mscale = _scale;
                    mClickPosition.mX = event.getX();
                    mClickPosition.mY = event.getY();
                    return true;
                }
                return false;
            }
            case MotionEvent.ACTION_MOVE: {
                return on_area_click;
            }
        }
        return false;
    }

    private void doClick(int pointX, int pointY) {
    }

    @Override
    public void release() {
        // Unregisters so the parent stops calling back into a released object.
        _parent.remopveActiveComponentListener(this);
        super.release();
    }

    @Override
    public void checkboxPressed(Checkbox box) {
        // Any checkbox change invalidates the status and refetches using the new flags.
        synchronized (mSyncObject) {
            mInfo = null;
        }
        updateInfo();
    }

    @Override
    public void buttonPressed(final Button box) {

        if ("submit".equals(box.mSett.id)) {
            // Registers on a worker thread. On success, hides the submit button, refetches status
            // and refreshes coins.
            new Thread(new Runnable() {

                @Override
                public void run() {
                    Log.v(Game.TAG, "Register in queue");
                    String ans = getFlagsString();
                    if (ans == null)
                        return;
                    ans = DBUtil.encrypt(Game.getHash() + "," + _parent.Magazine.id + "," + ans);

                    ans = Challenge.requestUrl(new String[]{"e", "d"}, new String[]{"queueregister", ans});
                    if (ans != null && ans.length() > 0 && !ans.contains("<")) {

                        String raw = ans;
                        ans = DBUtil.decrypt(ans);
                        if (ans == null) {
                            Game.toastShort(Game.r.getString(R.string.cant_connect));
                            DBUtil.postError(new Throwable("Invalid server answer: " + raw + ", hash: " + Game.getHash()));
                            return;
                        } else if ("-2".equals(ans)) {
                            Game.toastShort(Game.r.getString(R.string.no_user_found));
                            return;
                        } else if ("-3".equals(ans)) {
                            Game.toastShortColor(Game.r.getString(R.string.already_in_queue), ElementColor.dark_blue.getColor());
                            return;
                        } else if ("-4".equals(ans)) {
                            Game.toastShortColor(Game.r.getString(R.string.no_coins), ElementColor.light_red.getColor());
                            return;
                        } else if ("-5".equals(ans)) {
                            Game.toastShortColor(Game.r.getString(R.string.game_limit_reach), ElementColor.light_red.getColor());
                            return;
                        } else {

                            // Any other decrypted reply counts as successful registration.
                            box.mSett.visible = false;

                            ans.split(",");
                            try {
                                synchronized (mSyncObject) {
                                    mInfo = null;
                                }
                                updateInfo();
                                Game.getCoins(Game.pref, true);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                    }
                    // Reached after success and after an empty or markup reply, but not after the
                    // early error returns.
                    _parent.reloadTexture();
                }
            }, "Challenge Queue Register Thread").start();

        } else if ("leave".equals(box.mSett.id)) {
            // When a match is already assigned, no leave request is sent and updateInfo is called
            // instead.
            if (mInfo != null && mInfo.has_game) {
                updateInfo();
                return;
            }
            new Thread(new Runnable() {

                @Override
                public void run() {
                    Log.v(Game.TAG, "Leave from queue");
                    // The leave payload carries only the hash and magazine id, not the checkbox
                    // flags.
                    String ans = DBUtil.encrypt(Game.getHash() + "," + _parent.Magazine.id);

                    ans = Challenge.requestUrl(new String[]{"e", "d"}, new String[]{"leavequeue", ans});
                    if (ans  != null && ans .length() > 0 && !ans .contains("<")) {

                        String raw = ans;
                        ans = DBUtil.decrypt(ans);
                        if (ans == null) {
                            Game.toastShort(Game.r.getString(R.string.cant_connect));
                            DBUtil.postError(new Throwable("Invalid server answer: " + raw + ", hash: " + Game.getHash()));
                            return;
                        } else if ("-2".equals(ans)) {
                            Game.toastShort(Game.r.getString(R.string.no_user_found));
                            return;
                        } else if ("-3".equals(ans)) {
                            Game.toastShortColor(Game.r.getString(R.string.have_match), ElementColor.dark_blue.getColor());
                            return;
                        } else {
                            box.mSett.visible = false;
                            try {
                                synchronized (mSyncObject) {
                                    mInfo = null;
                                }
                                updateInfo();
                                Game.getCoins(Game.pref, true);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    _parent.reloadTexture();
                }
            }, "Challenge Queue Leave Thread").start();
        }
    }

    /**
     * Builds "types,pay,queuetype" by OR-ing getParameter1Int of each checked box, grouped by
     * getParameter2. Checked gametype boxes 1 and 4, paytype 2 and queuetype 2 give "5,2,2".
     * Returns null with no toast when the page has no checkboxes, and null with a toast when any
     * group sums to zero.
     */
    public String getFlagsString() {
        List<Checkbox> checkboxes = _parent.enumerateCheckboxes();
        if (checkboxes.size() == 0)
            return null;

        int types = 0;
        int pay = 0;
        int queuetype = 0;

        for (Checkbox checkbox : checkboxes) {
            if ("gametype".equals(checkbox.getParameter2()) && checkbox.isChecked()) {
                types |= checkbox.getParameter1Int();
            } else if ("paytype".equals(checkbox.getParameter2()) && checkbox.isChecked()) {
                pay |= checkbox.getParameter1Int();
            } else if ("queuetype".equals(checkbox.getParameter2()) && checkbox.isChecked()) {
                queuetype |= checkbox.getParameter1Int();
            }
        }

        if (types == 0) {
            Game.toastShortColor(Game.r.getString(R.string.select_one_game), ElementColor.dark_yellow.getColor());
            return null;
        }

        if (pay == 0) {
            Game.toastShortColor(Game.r.getString(R.string.select_one_paytype), ElementColor.dark_yellow.getColor());
            return null;
        }

        if (queuetype == 0) {
            Game.toastShortColor(Game.r.getString(R.string.select_one_queuetype), ElementColor.dark_yellow.getColor());
            return null;
        }

        return "" + types + "," + pay + "," + queuetype;
    }

    /**
     * Parsed status snapshot. step decrements toss_time once per second.
     */
    private class QueueInfo {
        int players_in_queue;

        int players_criteria;
        boolean in_queue;
        boolean has_game;
        int[][] users_by_game;
        int queue_type = 0;
        int toss_time;

        QueueInfo(int players_in_queue, int players_criteria, int toss_time, boolean in_queue, boolean has_game, int queue_type) {
            this.players_in_queue = players_in_queue;
            this.toss_time = toss_time;
            this.players_criteria = players_criteria;
            this.in_queue = in_queue;
            this.has_game = has_game;
            this.queue_type = queue_type;
        }
    }

    /**
     * Forces a refetch on the current magazine's queue widget when one exists.
     */
    public static void reloadQueue() {
        ChallengeQueue mQueue = findQueue();
        if (mQueue != null) {
            synchronized (mQueue.mSyncObject) {
                mQueue.mInfo = null;
            }
            mQueue.updateInfo();
        }
    }

    /**
     * Scans pages for the queue element and maps it to its live page object. The inner loop stops
     * at the first such element on a page, but a later page overwrites the result. Returns null
     * when there is no magazine view or the mapped object isn't a ChallengeQueue.
     */
    private static ChallengeQueue findQueue() {
        if (Game.mMagazineUI == null || Game.mMagazineUI.mPageView == null || Game.mMagazineUI.mPageView.Magazine == null) {
            return null;
        }

        ChallengeQueue queue = null;
        for (int pagenum = 0; pagenum < Game.mMagazineUI.mPageView.Magazine.pages.size(); pagenum++) {
            for (int num = 0; num < Game.mMagazineUI.mPageView.Magazine.pages.get(pagenum).elements.size(); num++) {
                PageElement el = Game.mMagazineUI.mPageView.Magazine.pages.get(pagenum).elements.get(num);
                if (el instanceof PageObjectChallengeQueueElement) {
                    PageObject pageObject = Game.mMagazineUI.mPageView.getPageObject((PageObjectChallengeQueueElement) el);
                    if (pageObject instanceof ChallengeQueue) {
                        queue = (ChallengeQueue) pageObject;
                    }
                    break;
                }
            }
        }

        return queue;
    }
}
