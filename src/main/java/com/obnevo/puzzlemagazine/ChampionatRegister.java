/*
 * Shows a championship registration panel on a magazine page and runs the paid sign-up. renderTex
 * draws the panel onto a canvas through renderCells. While no championship data is held, it also
 * starts one background thread that fetches and parses that data. Tapping the button region moves
 * _reg_step from 0 to 1, step() grows a cover box over the panel and then calls doRegister, and
 * doRegister charges 50 coins on its own thread and reads the server's reply. mInfo,
 * request_process, _reg_step and _cover_box are shared between the render, GL and worker threads.
 */
package com.obnevo.puzzlemagazine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLES10;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.Toast;

import com.angle.AngleSurfaceView;
import com.angle.AngleVector;
import com.crosswordshop.R;
import com.google.android.gms.games.Games;
import com.google.firebase.iid.FirebaseInstanceId;
import com.obnevo.puzzlemagazine.model.PageElement;
import com.obnevo.puzzlemagazine.model.PageObjectChampionElement;
import com.obnevo.puzzlemagazine.model.PageObjectChampionRegisterElement;
import com.obnevo.puzzlemagazine.model.PageObjectChampionStatsElement;
import com.obnevo.puzzlemagazine.model.PageObjectElement;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.khronos.opengles.GL10;

public class ChampionatRegister extends PageObject {
    /**
     * Element settings; the constructor reads the panel's width and height from it.
     */
    public PageObjectChampionRegisterElement mSett;
    /**
     * Screen position, size and zoom written by updatePageState; draw and onTouchEvent use them to
     * place the highlight and hit-test taps.
     */
    protected float _dx;
    protected float _dy;
    protected float _dw;
    protected float _dh;
    protected float _scale;
    /**
     * Texture region passed to G.draw, used both for the blinking button highlight and for the
     * cover box.
     */
    protected int[] _cursor = new int[]{688, 23, 16, -16};

    /**
     * Panel size in layout units; every drawing offset below is in these units, multiplied by the
     * current scale.
     */
    private float _w;
    private float _h;
    /**
     * One tile is 64 units, so the button highlight is two tiles (128 units) high, and doClick
     * divides tap x by it.
     */
    private float _tileSize = 64;
    /**
     * Height of the dark header band drawn behind the championship name.
     */
    private float _head_height = 150;
    private float _button_height = 128;

    /**
     * Parses the two dates in the server reply, written as day, month and four-digit year with no
     * separators.
     */
    DateFormat dfPars = new SimpleDateFormat("ddMMyyyy");
    /**
     * Null until a server reply parses. The fetch thread sets it, and a successful registration
     * clears it so the next render fetches it again.
     */
    private ChampionatInfo mInfo;
    private TextObject to;
    /**
     * Lays out the panel from top to bottom in layout units: background, header with the name,
     * members row, date row, then either the register button or the prize row. With no info it
     * draws only a loading line.
     */
    private void renderCells(Paint p, Canvas c, float x, float y, float tile_size, float scale)
    {
        // Read once: doRegister clears the field from its own thread while a page is drawn.
        ChampionatInfo mInfo = this.mInfo;
        int width = mSett.width;
        Paint robo_bold = ChampionatRankTable.getRoboBold();
        Paint robo_reg = ChampionatRankTable.getRoboLight();
        Paint b_paint = ChampionatRankTable.getBaloonPaint();
        // The light background covers the whole panel, and the header band is painted over its
        // top.
        b_paint.setColor(PageObjectChampionElement.light_light_blue.getColor());
        RectF big_rect = new RectF(x, y, x + _w*scale, y+ _h*scale);
        c.drawRect(big_rect, b_paint);
        b_paint.setColor(PageObjectChampionElement.dark_deep_blue.getColor());
        big_rect = new RectF(x, y, x + _w*scale, y + _head_height*scale);
        c.drawRect(big_rect, b_paint);
        robo_bold.setTextSize(60*scale);
        robo_bold.setColor(Color.WHITE);
        robo_reg.setTextSize(60*scale);
        robo_reg.setColor(PageObjectChampionElement.dark_deep_blue.getColor());
        robo_bold.setTextAlign(Paint.Align.CENTER);
        robo_reg.setTextAlign(Paint.Align.CENTER);
        // Marking the info as drawn stops step() from reloading the texture every second.
        if (mInfo != null) {
            draw_info_done = true;
            // The icons are static and shared, and release() recycles them, so each one is
            // reloaded here if it is missing or recycled.
            if (bmpUsersIcon == null || bmpUsersIcon.isRecycled())
                bmpUsersIcon = DBUtil.readMemoryFriendlyBitmapFromAssets(R.drawable.person);
            if (bmpCalendarIcon == null || bmpCalendarIcon.isRecycled())
                bmpCalendarIcon = DBUtil.readMemoryFriendlyBitmapFromAssets(R.drawable.calendar);
            if (bmpCoins == null || bmpCoins.isRecycled())
                bmpCoins = DBUtil.readMemoryFriendlyBitmapFromAssets(R.drawable.icn_coin_big);
            // Name baseline sits 90 units down; each following row starts 120, 230 and then 230 or
            // 280 units lower.
            float current_y = y + 90*scale;
            float w1 = 80*scale; //left_corner
            robo_bold.setTextSize(64*scale);
            robo_bold.setTextAlign(Paint.Align.CENTER);
            c.drawText(mInfo.name(), x + _w*scale/2, current_y, robo_bold);
            current_y += 120*scale;
            b_paint.setColor(PageObjectChampionElement.dark_green.getColor());
            // Each row has a coloured 128-unit rounded square with an icon, a small label 160
            // units to the right and a large value beneath it.
            RectF round_rect = new RectF(x + w1,  current_y, x + w1 + 128*scale, current_y + 128*scale);
            c.drawRoundRect(round_rect, 16*scale, 16*scale, b_paint);
            if(bmpUsersIcon != null && !bmpUsersIcon.isRecycled())
                c.drawBitmap(bmpUsersIcon, new Rect(0,0,bmpUsersIcon.getWidth(),bmpUsersIcon.getHeight()), round_rect, p);
            float fix_str_h = 50*scale;
            robo_reg.setTextSize(fix_str_h);
            robo_reg.setTextAlign(Paint.Align.LEFT);
            String ch_str = Game.r.getString(R.string.members);
            c.drawText(ch_str, w1+ x + 160*scale, current_y + 40*scale, robo_reg);
            robo_bold.setColor(PageObjectChampionElement.dark_deep_blue.getColor());
            robo_bold.setTextAlign(Paint.Align.LEFT);
            robo_bold.setTextSize(80*scale);
            c.drawText(""+mInfo.players(), w1+ x + 160*scale, current_y + 122*scale, robo_bold);
            current_y += 230*scale;
            b_paint.setColor(PageObjectChampionElement.dark_orange.getColor());
            round_rect = new RectF(x + w1,  current_y, x + w1 + 128*scale, current_y + 128*scale);
            c.drawRoundRect(round_rect, 16*scale, 16*scale, b_paint);
            if(bmpCalendarIcon != null && !bmpCalendarIcon.isRecycled())
                c.drawBitmap(bmpCalendarIcon, new Rect(0,0,bmpCalendarIcon.getWidth(),bmpCalendarIcon.getHeight()), round_rect, p);
            // Date row: finished shows the finished text; before the registration deadline it
            // shows the formatted deadline; between the deadline and the end it shows the began
            // text.
            if(mInfo.isFinished()) {
                String ch_str2 = Game.r.getString(R.string.champ_finished);
                c.drawText(ch_str2, w1 + x + 160 * scale, current_y + 100*scale, robo_bold);
            } else {
                if(!mInfo.isRegisterFinished()) {
                    String tmp_str = Game.r.getString(R.string.register_to);
                    c.drawText(tmp_str, w1 + x + 160 * scale, current_y + 40 * scale, robo_reg);
                    c.drawText(mInfo.getEndDate(), w1 + x + 160*scale, current_y + 122 * scale, robo_bold);
                } else {
                    String tmp_str = Game.r.getString(R.string.register_to);
                    c.drawText(tmp_str, w1 + x + 160 * scale, current_y + 40 * scale, robo_reg);
                    tmp_str = Game.r.getString(R.string.champ_began);
                    c.drawText(tmp_str, w1 + x + 160 * scale, current_y + 122 * scale, robo_bold);
                }
            }
            // The button appears only for an unregistered player while registration is open. This
            // matches the fetch setting _reg_step to 0, so the tappable area and the drawn button
            // agree.
            if(!mInfo.isRegistered() && mInfo.canRegister()) {
                current_y += 280*scale;
                b_paint.setColor(PageObjectChampionElement.light_magenta.getColor());
                RectF r_ext = new RectF(x + w1,  current_y, x + (_w - 160)*scale + w1, current_y + 128*scale);
                c.drawRect(r_ext, b_paint);

                b_paint.setColor(PageObjectChampionElement.dark_magenta.getColor());
                round_rect = new RectF(x + w1,  current_y, x + w1 + 128*scale, current_y + 128*scale);
                c.drawRect(round_rect, b_paint);
                robo_bold.setTextSize(60*scale);
                // The label is white with at least 50 coins (the fee doRegister charges),
                // otherwise dark magenta on the light magenta bar, so it looks muted.
                if(Game.getCoins(Game.pref) >= 50)
                    robo_bold.setColor(Color.WHITE);
                else
                    robo_bold.setColor(PageObjectChampionElement.dark_magenta.getColor());
                c.drawText(Game.r.getString(R.string.register), x + 160*scale + w1, current_y + 88*scale, robo_bold);
                float mrgn = 20*scale;
                if(bmpCoins != null)
                    c.drawBitmap(bmpCoins, new Rect(0,0,bmpCoins.getWidth(), bmpCoins.getHeight()),
                            new RectF(x + w1 + mrgn,  current_y + mrgn, x + w1 + 128*scale - mrgn, current_y + 128*scale - mrgn), p);
                // The not-registered note sits 165 units below the top of the button.
                current_y += 60*scale + 105*scale;
                robo_reg.setTextSize(40*scale);
                robo_reg.setColor(PageObjectChampionElement.dark_deep_blue.getColor());
                c.drawText(Game.r.getString(R.string.you_no_registered), x + w1, current_y, robo_reg);
            }
            else {
                // Otherwise a prize row replaces the button.
                current_y += 230*scale;
                b_paint.setColor(PageObjectChampionElement.dark_blue.getColor());
                round_rect = new RectF(x + w1, current_y, x + w1 + 128 * scale, current_y + 128 * scale);
                c.drawRoundRect(round_rect, 16*scale, 16*scale, b_paint);
                if(bmpCoins != null && !bmpCoins.isRecycled()) {
                    float mrgn = 15*scale;
                    c.drawBitmap(bmpCoins, new Rect(0, 0, bmpCoins.getWidth(), bmpCoins.getHeight()),
                            new RectF(x + w1 + mrgn, current_y + mrgn, x + w1 + 128 * scale - mrgn, current_y + 128 * scale - mrgn), p);
                }
                robo_reg.setTextSize(fix_str_h);
                robo_reg.setTextAlign(Paint.Align.LEFT);
                c.drawText(Game.r.getString(R.string.prize_amount), w1+ x + 160*scale, current_y + 40*scale, robo_reg);
                robo_bold.setColor(PageObjectChampionElement.dark_deep_blue.getColor());
                robo_bold.setTextAlign(Paint.Align.LEFT);
                robo_bold.setTextSize(80*scale);
                // Prize is players × 50 × 0.8, truncated; for example 10 players gives 500 × 0.8 =
                // 400.
                c.drawText("" + (int)(mInfo.players()*50*0.8f), w1+ x + 160*scale, current_y + 122*scale, robo_bold);
                current_y += 200*scale;
                robo_reg.setTextSize(40*scale);
                robo_reg.setColor(PageObjectChampionElement.dark_deep_blue.getColor());
                c.drawText(mInfo.isRegistered()?Game.r.getString(R.string.you_registered):Game.r.getString(R.string.you_no_registered), x + w1, current_y, robo_reg);
            }
        } else {
            // No info yet: only a centred loading line in the header position.
            robo_reg.setTextSize(64 * scale);
            robo_reg.setTextAlign(Paint.Align.CENTER);
            c.drawText(Game.r.getString(R.string.loading), x + _w*scale/2, y + 90*scale, robo_reg);
        }
    }

    private int mCursor;
    private int _prevCursor = 0;
    private boolean on_area_click;
    private AngleVector mClickPosition = new AngleVector();
    private float _mscale;

    /**
     * Size comes from the element. The animation is started but hidden, so it can run as soon as
     * step() makes it visible; mRegAnim is built by its field initializer before this body runs.
     */
    public ChampionatRegister(AngleSurfaceView surfaceView, Context context, PageScreen parent, PageObjectElement temp) {
        super(parent, temp, false);
        mSett = (PageObjectChampionRegisterElement) temp;
        _w = mSett.width;
        _h = mSett.height;
        mRegAnim.setVisible(false);
        mRegAnim.start();
    }

    /**
     * Scale is the smaller of h and w/_w, for example w 540 over a 1080-unit panel gives 0.5
     * unless h is smaller. Drawing happens first, so the loading text shows while the fetch runs.
     */
    @Override
    public void renderTex(Paint p, Canvas c, float x, float y, float w, float h, float m1, float m2, float bleeding) {
        float scale = Math.min(h, w / _w);
        float cube_size = _tileSize * scale;
        this.renderCells(p, c, x, y, cube_size, scale);
        // request_process keeps a second fetch thread from starting while one is running.
        if (mInfo == null && !request_process) {
            request_process = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Log.v(Game.TAG, "Get Champ Info");
                    // Request body is the encrypted "hash,magazine id", sent under the keys e and
                    // d.
                    String s_request = DBUtil.encrypt(Game.getHash() + "," + _parent.Magazine.id);
                    String response = Championship.requestUrl(new String[]{"e", "d"}, new String[]{"champinfo", s_request});
                    // A reply that is empty or contains '<' is treated as not data and skipped;
                    // request_process is then cleared at the end.
                    if (response != null && response.length() > 0 && !response.contains("<")) {
                        String dresponse = DBUtil.decrypt(response);
                        if(dresponse == null) {
                            Game.toastShort(Game.r.getString(R.string.cant_connect));
                            DBUtil.postError(new Throwable("Invalid server answer: " + response + ", hash: " + Game.getHash()));
                            request_process = false;
                            return;
                        }
                        // The decrypted reply is comma-separated: name, registration deadline, end
                        // date, player count, and "1" when already registered. A ParseException
                        // leaves mInfo as it was.
                        String[] infoSplit = dresponse.split(",");
                        try {
                            mInfo = new ChampionatInfo(infoSplit[0], dfPars.parse(infoSplit[1]), dfPars.parse(infoSplit[2]), Integer.parseInt(infoSplit[3]), "1".equals(infoSplit[4]));
                            // Step 0 shows the tappable button; 3 means registration isn't
                            // offered.
                            _reg_step = !mInfo.isRegistered() && mInfo.canRegister() ? 0 : 3;
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        // Without a current page view and magazine there is nothing to hide, so
                        // the fetch ends here.
                        if(Game.mMagazineUI == null || Game.mMagazineUI.mPageView == null || Game.mMagazineUI.mPageView.Magazine == null) {
                            request_process = false;
                            return;
                        }
                        // Hides every element whose id starts with "cover" on every page of the
                        // current magazine.
                        for (int i = 0; i < Game.mMagazineUI.mPageView.Magazine.pages.size(); i++) {
                            for (int j = 0; j < Game.mMagazineUI.mPageView.Magazine.pages.get(i).elements.size(); j++) {
                                PageElement element = Game.mMagazineUI.mPageView.Magazine.pages.get(i).elements.get(j);
                                if (element != null && element.id != null && element.id.startsWith("cover"))
                                    element.visible = false;
                            }
                        }
                        // Once registration is over, "text" elements are hidden. At the first
                        // stats element found, that element is shown, this panel is hidden, the
                        // texture is reloaded, and the thread returns.
                        if (mInfo.inProcess() || mInfo.isFinished()) {

                            for (int i = 0; i < Game.mMagazineUI.mPageView.Magazine.pages.size(); i++) {
                                for (int j = 0; j < Game.mMagazineUI.mPageView.Magazine.pages.get(i).elements.size(); j++) {
                                    PageElement element = Game.mMagazineUI.mPageView.Magazine.pages.get(i).elements.get(j);
                                    if (element != null && element.id != null && element.id.startsWith("text")) {
                                        element.visible = false;
                                    }
                                    if (element instanceof PageObjectChampionStatsElement) {
                                        ChampionatStatistic pageObject = (ChampionatStatistic) Game.mMagazineUI.mPageView.getPageObject((PageObjectChampionStatsElement) element);
                                        element.visible = true;
                                        mSett.visible = false;
                                        _parent.reloadTexture();
                                        return;
                                    }
                                }
                            }
                        }
                        // Reload so renderCells redraws with the new info.
                        _parent.reloadTexture();
                    }
                    request_process = false;
                }
            }, "Champ Register Thread").start();
        }
    }

    /**
     * Alpha climbs and falls by _blink_speed each step, reversing at 0.2 or at 0, which gives the
     * highlight a faint pulse.
     */
    private float _alpha_blink;
    private float _blink_speed = 0.002f;
    /**
     * Static, so all instances share one copy of each icon; release() recycles them and
     * renderCells reloads them on demand.
     */
    private static Bitmap bmpCalendarIcon;
    private static Bitmap bmpUsersIcon;
    private static Bitmap bmpCoins;
    /**
     * Time of the last forced reload, used to throttle step()'s reloads to one per second.
     */
    private long last_check_time;
    private boolean request_process;
    /**
     * Set by renderCells once it has drawn with info.
     */
    private boolean draw_info_done;

    /**
     * Screen origin is the page offset plus the element's Settings position, both scaled by the
     * zoom az. The 200-unit animation square is centred on the panel.
     */
    @Override
    public void updatePageState(float ax, float ay, float az) {
        _dx  = ax + Settings.x * az;
        _dy  = ay + Settings.y * az;
        _dw  = _w * az;
        _dh  = _h * az;
        _scale  = az;
        float size = az * 200f;
        mRegAnim.setBounds(_dx + (_dw/2f - size/2f), _dy + (_dh/2f - size/2f), size, size);
    }

    /**
     * A finished object draws only its base content. Otherwise the highlight and cover box are
     * drawn with the game texture, then the registration animation.
     */
    @Override
    public void draw(GL10 m) {
        if (isDone()) {
            super.draw(m);
            return;
        }
        G.bindTexture(Game.mGameTexture, m, GLES10.GL_LINEAR);
        m.glColor4f(1.0f, 0.0f, 0.0f, 0.3f);
        // The highlight covers the button area, from 80 units in and 720 units down, _w - 160 wide
        // and two tiles high. It uses alpha 0.5 while pressed and the blink alpha otherwise.
        float cursor_x = _dx+_scale*80;
        float cursor_y = _dy+720*_scale;
        if (_reg_step == 0) {
            m.glColor4f(1f, 1f, 1f, on_area_click ? 0.5f : _alpha_blink);
            G.draw(m, _cursor, cursor_x, cursor_y,
                    (_w - 80 - 80) * _scale, _tileSize * _scale*2);
            // Asking for a redraw every frame while the button shows keeps the blink animating.
            this._parent.redraw();
        }
        // The cover grows from the centre outward. With _w 1080 and scale 1, at 0.5 it spans x
        // 270–810 and y 492–832; at 1 it spans the full width and y 200–880.
        if (_cover_box > 0f) {
            m.glColor4f(PageObjectChampionElement.light_light_blue.fr, PageObjectChampionElement.light_light_blue.fg, PageObjectChampionElement.light_light_blue.fb, 1f);
            float _cover_box_x = (_w/2f*_scale);
            float cover_boxdx  = _dx + _cover_box_x - _cover_box* _cover_box_x;
            float cover_boxdw = _cover_box_x * _cover_box * 2f;
            float bot_boxy = 584f * _scale;
            float cover_boxdy  = _dy + bot_boxy - bot_boxy*_cover_box + (200f*_scale);
            float cover_boxdh = _scale * 680f * _cover_box;
            G.draw(m, _cursor, cover_boxdx, cover_boxdy,
                    (cover_boxdw), cover_boxdh);
        }

        mRegAnim.draw(m);
        super.draw(m);
    }

    /**
     * Cover progress from 0 to 1.
     */
    private float _cover_box = 0f;
    /**
     * Registration state: 0 button shown, 1 cover growing, 2 registering, 3 no button.
     */
    private int _reg_step = 3;
    @Override
    public void step(float delta) {
        _alpha_blink+=_blink_speed;
        if(_alpha_blink >= 0.2 || _alpha_blink <= 0.f) _blink_speed=-_blink_speed;
        if (_reg_step == 1) { //moving cover
            if (_cover_box < 1f) {
                _cover_box += 0.05f;
                if (_cover_box > 1f) {
                    _cover_box = 1f;
                    _reg_step = 2;
                    mRegAnim.setVisible(true);
                    doRegister();
                }
            }
        }
        // Info has arrived but renderCells hasn't drawn it yet, so the texture is reloaded at most
        // once a second until it does.
        if(!draw_info_done && mInfo != null && System.currentTimeMillis() - last_check_time > 1000) {
            _parent.reloadTexture();
            last_check_time = System.currentTimeMillis();
        }
            mRegAnim.step(delta);
        super.step(delta);
    }

    /**
     * Runs on its own thread. A Google Play Games player id is needed first; if none can be had, a
     * toast is shown and nothing is charged.
     */
    private void doRegister() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if(Game.mCurrentPlayerID.length() <= 0) {
                    Game.mCurrentPlayerID = Games.Players.getCurrentPlayer(Game.Instance.getApiClient()).getPlayerId();
                    if(Game.mCurrentPlayerID == null || Game.mCurrentPlayerID.length() == 0) {
                        Game.toastLong(Game.r.getString(R.string.cant_connect_no_googleid));
                        return;
                    }
                }
                // Registration must still be open and 50 coins must be consumed before the request
                // is sent; otherwise only the connection toast appears.
                if(mInfo.canRegister() && Game.consumeCoins(50, Game.pref, 4, "")) {
                    String token = FirebaseInstanceId.getInstance().getToken();
                    // A missing messaging token is sent as an empty field; the body keeps a
                    // trailing comma either way.
                    String s_request = DBUtil.encrypt(Game.getHash() + "," + _parent.Magazine.id + "," + (token == null ? "" : token) + ",");
                    String response = Championship.requestUrl(new String[]{"e", "d"}, new String[]{"champregister", s_request});
                    // "-1" and "-3" refund the 50 coins. "-3" also drops the cover so the button
                    // is usable again.
                    if ("-1".equals(response)) {
                        Game.toastShort(Game.r.getString(R.string.no_user_found));
                        Game.addCoin(Game.pref, 50, false, 11, "champ_reg " + response);
                    } else if ("-3".equals(response)) {
                        Game.addCoin(Game.pref, 50, false, 11, "champ_reg " + response);
                        mRegAnim.setVisible(false);
                        _cover_box = 0f;
                        _parent.reloadTexture();
                    } else if (response != null && response.matches("-?\\d+")) {
                        // Any other number is read, and the coin total is changed by its negative.
                        Game.updateCoins(-Integer.parseInt(response), Game.pref);
                        // Clearing mInfo makes the next renderTex fetch fresh info, which sets
                        // _reg_step again and turns the button into the prize row.
                        mInfo = null;
                        mRegAnim.setVisible(false);
                        _cover_box = 0f;
                        ChampionatRankTable.reload();
                        Game.toastShort(Game.r.getString(R.string.successfully_registered));
                        _parent.reloadTexture();
                    } else {
                        // Any other reply, including null, refunds the 50 coins.
                        Game.addCoin(Game.pref, 50, false, 11, "champ_reg " + response);
                    }
                } else {
                    Game.toastShort(Game.r.getString(R.string.cant_connect));
                }
            }
        }).start();
    }

    private ChampRegisterAnimation mRegAnim = new ChampRegisterAnimation();

    /**
     * Taps are turned into layout units, for example _dx 100, scale 0.5 and touch x 300 give x
     * 400. Only the button area (x 80 to _w - 80, y 720 to 850) while _reg_step is 0 claims the
     * gesture.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                on_area_click = false;
                int x = (int)((event.getX() - _dx) / _scale);
                int y = (int)((event.getY() - _dy) / _scale);
                if(x > 80 && x < _w - 80 && y > 720 && y < 850 && _reg_step == 0) {
                    on_area_click = true;
                    _mscale = _scale;
                    mClickPosition.mX = event.getX();
                    mClickPosition.mY = event.getY();
                    return true;
                } else return false;
            case MotionEvent.ACTION_UP:
                if (_reg_step == 0) {
                    // Release counts as a click only if the zoom hasn't changed since the press,
                    // the finger moved under 20 pixels, and it is still inside the button area.
                    if (_mscale == _scale && mClickPosition.distance(event.getX(), event.getY()) < 20f) {
                        int sel_x = (int) ((event.getX() - _dx) / _scale);
                        int sel_y = (int) ((event.getY() - _dy) / _scale);
                        if (sel_x > 80 && sel_x < _w - 80 && sel_y > 720 && sel_y < 850) {
                            this._parent.focus(this);
                            this.doClick(sel_x, sel_y);
                        }
                        else this.focused = false;
                    }
                }
                on_area_click = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Moves are consumed only while a press on the button is active.
                return on_area_click;
        }
        return false;
    }

    /**
     * mCursor becomes the tile index of the tap, for example x 400 / 64 gives 6. Coins are checked
     * here and charged later in doRegister.
     */
    private void doClick(int sel_x, int sel_y) {
        _prevCursor = mCursor;
        mCursor = (int)(sel_x/_tileSize);
        mCursor = mCursor < 0 ? 0 : mCursor;
        if(Game.getCoins(Game.pref) < 50) {
            // The toast is shown through the activity's UI thread.
            Game.Instance.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast t = Toast.makeText(Game.Instance, Game.r.getString(R.string.no_coins), Toast.LENGTH_SHORT);
                                    t.show();
                                }
                            });
        } else {
            // Starts the cover animation; step() takes over from here.
            _reg_step = 1;
            return;
        }
    }

    /**
     * Recycles the static icons shared by all instances and clears them, so the next renderCells
     * on any instance loads them again.
     */
    @Override
    public void release() {
        if(bmpCalendarIcon != null) bmpCalendarIcon.recycle();
        bmpCalendarIcon = null;
        if(bmpUsersIcon != null) bmpUsersIcon.recycle();
        bmpUsersIcon = null;
        if(bmpCoins != null) bmpCoins.recycle();
        bmpCoins = null;
        super.release();
    }

    protected int mTextureIV[] = new int[4];


    /**
     * Parsed championship data. Every date check compares against the current time at the moment
     * it is called, so the panel's state changes as time passes without a refetch.
     */
    private class ChampionatInfo {
        /**
         * Formats the registration deadline as day and full month name, lowercased for display.
         */
        DateFormat df = new SimpleDateFormat("d MMMM");
        Date mEndRegisterDate;
        Date mEndDate;
        String mName;
        int mPlayers;
        boolean registered;

        ChampionatInfo(String aName, Date aEndRegister, Date aEnd, int players, boolean reg) {
            mEndRegisterDate = aEndRegister;
            mEndDate = aEnd;
            mName = aName;
            mPlayers = players;
            registered = reg;
        }

        public boolean isRegistered() {
            return registered;
        }

        public String name() {
            return mName;
        }

        public int players() {
            return mPlayers;
        }

        /**
         * Returns the registration deadline, not mEndDate.
         */
        public String getEndDate() {
            return df.format(mEndRegisterDate).toLowerCase();
        }

        /**
         * True only strictly after the deadline, and canRegister only strictly before it, so at
         * the exact deadline instant both are false.
         */
        public boolean isRegisterFinished() {
            Calendar cal = Calendar.getInstance();
            return mEndRegisterDate.before(cal.getTime());
        }

        public boolean isFinished() {
            Calendar cal = Calendar.getInstance();
            return mEndDate.before(cal.getTime());
        }

        /**
         * Between the registration deadline and the end, both bounds exclusive.
         */
        public boolean inProcess() {
            Calendar cal = Calendar.getInstance();
            return cal.getTime().before(mEndDate) && cal.getTime().after(mEndRegisterDate);
        }

        public boolean canRegister() {
            Calendar cal = Calendar.getInstance();
            return cal.getTime().before(mEndRegisterDate);
        }
    }
}
