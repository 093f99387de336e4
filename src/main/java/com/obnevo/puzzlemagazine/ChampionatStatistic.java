/*
 * Draws a championship statistics panel onto its page's bitmap and fetches the figures from the
 * championship server on a background thread. renderTex paints whatever is held through
 * renderCells. When no live ChampionatStat is held, or the championship has ended without final
 * results, and no request is running, it shows the ChampRegisterAnimation spinner and starts a
 * thread that fills mInfo and then mInfoFinal before asking the parent page to reload its texture.
 * step hides the spinner once mInfo arrives, and updatePageState supplies the screen offset and
 * scale that onTouchEvent uses to hit-test the refresh button laid out by renderCells. A tap on
 * that button clears mInfo under _sync, so the next render starts a fresh fetch.
 */
package com.obnevo.puzzlemagazine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;
import android.view.MotionEvent;

import com.angle.AngleSurfaceView;
import com.angle.AngleVector;
import com.crosswordshop.R;
import com.obnevo.puzzlemagazine.model.PageObjectChampionElement;
import com.obnevo.puzzlemagazine.model.PageObjectChampionStatsElement;
import com.obnevo.puzzlemagazine.model.PageObjectElement;

import javax.microedition.khronos.opengles.GL10;

public class ChampionatStatistic extends PageObject {

    /**
     * Static, so every instance shares it: one fetch runs at a time across all panels, and doClick
     * waits for a running fetch before clearing mInfo.
     */
    static final Object _sync = new Object();

    public PageObjectChampionStatsElement mSett;
    protected float _dx;
    protected float _dy;
    protected float _dw;
    protected float _dh;
    private float _w;
    private float _h;
    protected float _scale;
    private float _mscale;
    private boolean on_area_click;
    private AngleVector mClickPosition = new AngleVector();
    protected int[] _cursor = {688, 23, 16, -16};
    private TextObject to;
    protected int [] mTextureIV = new int[4];
    private int mCursor;

    /**
     * Live figures parsed from the "champstat" reply; null until the first fetch succeeds and
     * again after a refresh tap.
     */
    private ChampionatStat mInfo;
    /**
     * Final results, requested only after mInfo reports a negative days_left; once set it takes
     * precedence in renderCells.
     */
    private ChampionatStatFinal mInfoFinal;
    /**
     * True from the moment renderTex starts a fetch until the thread ends, so later renders don't
     * start a second one.
     */
    private boolean request_process;
    private float _alpha_blink;
    private float _blink_speed = 0.002f;
    private float _cover_box = 0;
    private int _reg_step = 0;
    /**
     * Refresh button rectangle relative to the panel's top-left (_dx, _dy), set by renderCells and
     * read by onTouchEvent. All four are zero until the live layout has been drawn, and then the
     * hit test can never match.
     */
    private float btn_x, btn_y, btn_width, btn_height;

    private ChampRegisterAnimation mRegAnim = new ChampRegisterAnimation();

    /**
     * Static bitmaps shared by all instances; bmpRefresh is loaded lazily on the fetch thread and
     * drawn on the refresh button.
     */
    private static Bitmap bmpCalendarIcon;
    private static Bitmap bmpUsersIcon;
    private static Bitmap bmpCoins;
    private static Bitmap bmpRefresh;


    /**
     * Keeps the unscaled panel size from the settings as _w and _h; the spinner starts hidden and
     * is shown only when renderTex begins a fetch.
     */
    public ChampionatStatistic(AngleSurfaceView surfaceView, Context context, PageScreen parent, PageObjectElement settings){
        super(parent, settings, false);
        mSett = (PageObjectChampionStatsElement) settings;
        _w = mSett.width;
        _h = mSett.height;
        mRegAnim.setVisible(false);
        mRegAnim.start();
    }

    @Override
    public void renderTex(Paint p, Canvas c, float dx, float dy, float dw, float dh, float ddx, float ddy, float screen_width) {
        // The scale handed to renderCells is the smaller of dh and dw/_w, e.g. dw 540 with _w 1080
        // gives 0.5 unless dh is smaller.
        renderCells(p, c, dx, dy, Math.min(dh, dw/_w));

        // No fetch while one is running, or while mInfo is live (days_left >= 0) or final results
        // exist. Example: mInfo with days_left -1 and mInfoFinal null starts a fetch for the final
        // results only.
        if(mInfo != null && (mInfo.days_left >= 0 || mInfoFinal != null) || request_process) {
            mRegAnim.setVisible(false);
        }else {
            mRegAnim.setVisible(true);
            // Set before the thread starts so the next frame's renderTex already sees a request in
            // progress.
            request_process = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The refresh icon is decoded off the UI thread and decoded again if it has
                    // been recycled.
                    if (bmpRefresh == null || bmpRefresh.isRecycled())
                        bmpRefresh = DBUtil.readMemoryFriendlyBitmapFromAssets(R.drawable.icn_refresh);

                    // The whole exchange runs under the lock, so doClick's reset can't interleave
                    // with parsing and request_process is cleared only at the end.
                    synchronized (_sync) {
                        Log.v(Game.TAG, "Get Champ Statistics");
                        String [] params = new String[2];
                        params[0] = "e";
                        params[1] = "d";

                        // The request code is Game.getHash() and the magazine id joined by a comma
                        // and passed through DBUtil.encrypt.
                        String code = DBUtil.encrypt(Game.getHash() + "," + _parent.Magazine.id);

                        // Skipped when live figures are already held, e.g. when only the final
                        // results are missing.
                        if (mInfo == null) {
                            String data = Championship.requestUrl(params, new String[]{"champstat", code});

                            // Empty replies and replies containing "<", such as a markup error
                            // page, are ignored without reloading the texture.
                            if (data != null && data.length() > 0 && !data.contains("<")) {
                                try {
                                    // Split with limit -1 keeps trailing empty fields, so the
                                    // indices stay fixed. The reply must carry 14 fields in the
                                    // order read below; a missing field or a non-number throws.
                                    String[] split = DBUtil.decrypt(data).split(",", -1);
                                    int players = Integer.parseInt(split[0]);
                                    int fund = Integer.parseInt(split[1]);
                                    int days_left = Integer.parseInt(split[2]);
                                    int games_total = Integer.parseInt(split[3]);
                                    int games_today = Integer.parseInt(split[4]);
                                    String best_champ_time_name = split[5];
                                    int best_champ_time_value = Integer.parseInt(split[6]);
                                    String best_today_time_name = split[7];
                                    int best_today_time_value = Integer.parseInt(split[8]);
                                    String best_yest_time_name = split[9];
                                    int best_yest_time_value = Integer.parseInt(split[10]);
                                    int num_first = Integer.parseInt(split[11]);
                                    int num_second = Integer.parseInt(split[12]);
                                    int num_third = Integer.parseInt(split[13]);

                                    mInfo = new ChampionatStat(players, fund, days_left, games_total, games_today,
                                            best_champ_time_name, best_champ_time_value,
                                            best_today_time_name, best_today_time_value,
                                            best_yest_time_name, best_yest_time_value,
                                            num_first, num_second, num_third);
                                } catch (Exception e) {
                                    // On failure mInfo stays null and the thread sleeps ten
                                    // seconds while still marked as running, so the next render
                                    // retries no sooner than that.
                                    e.printStackTrace();
                                    try {
                                        Thread.sleep(10000);
                                    } catch (InterruptedException e2) {
                                        e2.printStackTrace();
                                    }
                                }
                                // Reloaded whether parsing worked or not, so the page repaints
                                // with whatever is now held.
                                _parent.reloadTexture();
                            }
                        }

                        // Runs in the same pass right after mInfo is fetched when that reply
                        // already shows the championship as ended.
                        if (mInfoFinal == null && mInfo != null && mInfo.days_left < 0) {
                            String dataFinal = Championship.requestUrl(params, new String[]{"champstatfinal", code});
                            if (dataFinal != null && dataFinal.length() > 0 && !dataFinal.contains("<")) {
                                try {
                                    // Nine fields: totals in 0 to 7 and the winner list in field
                                    // 8.
                                    String [] split = DBUtil.decrypt(dataFinal).split(",", -1);
                                    int players = Integer.parseInt(split[0]);
                                    int money = Integer.parseInt(split[1]);
                                    int games_total = Integer.parseInt(split[2]);
                                    String best_champ_time_name = split[3];
                                    int best_champ_time_value = Integer.parseInt(split[4]);
                                    int num_first = Integer.parseInt(split[5]);
                                    int num_second = Integer.parseInt(split[6]);
                                    int num_third = Integer.parseInt(split[7]);

                                    // Winners are separated by "~", each one as "name;money", so
                                    // "a;500~b;200" gives two entries. An empty field 8 yields one
                                    // entry without a money part, which throws and discards the
                                    // whole final result.
                                    String[] sIntWinners = split[8].split("\\~");
                                    SimpleUserStat[] mWinners = new SimpleUserStat[sIntWinners.length];
                                    for (int i = 0; i < sIntWinners.length; i++) {
                                        String w[] = sIntWinners[i].split(";");
                                        mWinners[i] = new SimpleUserStat(w[0], Integer.parseInt(w[1]));
                                    }

                                    mInfoFinal = new ChampionatStatFinal(players, money, games_total,
                                            best_champ_time_name, best_champ_time_value, num_first, num_second, num_third,
                                            mWinners);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                    try {
                                        Thread.sleep(10000);
                                    } catch (InterruptedException e2) {
                                        e2.printStackTrace();
                                    }
                                }
                                _parent.reloadTexture();
                            }
                        }
                        // Cleared inside the lock at the end of every run, after success or
                        // failure alike.
                        request_process=false;
                    }
                }
            },"Champ Statistic Thread").start();

        }
    }

    /**
     * Labels are left-aligned at dx and values right-aligned at dx + _w*scale, with rows 80*scale
     * apart starting 40*scale below dy. Final results win over live ones, and nothing is drawn
     * while both are null.
     */
    private void renderCells(Paint p, Canvas canvas, float dx, float dy, float scale) {
        // Read once: doClick clears the field from the UI thread while a page is drawn.
        ChampionatStat mInfo = this.mInfo;

        int h2 = mSett.width;
        // Size, alignment and colour of the bold paint are set here before each use rather than
        // assumed from earlier drawing.
        Paint bold = ChampionatRankTable.getRoboBold();
        Paint robo = ChampionatRankTable.getRoboLight();
        Paint pbackground = ChampionatRankTable.getBaloonPaint();
        float _dcolumn = 80* scale;
        float _dy = 40* scale;
        _dy += dy;
        bold.setTextSize(65 * scale);
        bold.setTextAlign(Paint.Align.LEFT);
        bold.setColor(PageObjectChampionElement.dark_deep_blue.getColor());

        if (mInfoFinal != null) {

            float _dx = dx;

            canvas.drawText(Game.r.getString(R.string.members), _dx, _dy, bold);
            _dy += _dcolumn;
            canvas.drawText(Game.r.getString(R.string.rank_games_played), _dx, _dy, bold);
            _dy += _dcolumn;
            canvas.drawText(Game.r.getString(R.string.champ_first_places), _dx, _dy, bold);
            _dy += _dcolumn;
            canvas.drawText(Game.r.getString(R.string.champ_second_places), _dx, _dy, bold);
            _dy += _dcolumn;
            canvas.drawText(Game.r.getString(R.string.champ_third_places), _dx, _dy, bold);
            _dy += _dcolumn;
            canvas.drawText(Game.r.getString(R.string.best_time), _dx, _dy, bold);
            bold.setTextAlign(Paint.Align.CENTER);
            // The prize label is centred two rows below the best-time row, above the winner list.
            canvas.drawText(Game.r.getString(R.string.prize_amount), _dx + _w * scale / 2, _dy + _dcolumn * 2, bold);
            bold.setTextAlign(Paint.Align.RIGHT);

            // Back to the first row to draw the value column.
            _dy = 40*scale + dy;
            bold.setColor(PageObjectChampionElement.dark_blue.getColor());
            canvas.drawText("" + mInfoFinal.players, _dx + _w * scale, _dy, bold);
            _dy += _dcolumn;
            bold.setColor(PageObjectChampionElement.light_gray_green.getColor());
            canvas.drawText("" + mInfoFinal.games_total, _dx + _w * scale, _dy, bold);
            _dy += _dcolumn;
            bold.setColor(PageObjectChampionElement.dark_yellow.getColor());
            canvas.drawText("" + mInfoFinal.num_first, _dx + _w * scale, _dy, bold);
            _dy += _dcolumn;
            bold.setColor(PageObjectChampionElement.dark_deep_gray.getColor());
            canvas.drawText("" + mInfoFinal.num_second, _dx + _w * scale, _dy, bold);
            _dy += _dcolumn;
            bold.setColor(PageObjectChampionElement.dark_orange.getColor());
            canvas.drawText("" + mInfoFinal.num_third, _dx + _w * scale, _dy, bold);
            _dy += _dcolumn;
            bold.setColor(PageObjectChampionElement.light_green.getColor());
            canvas.drawText(mInfoFinal.getBestChampTimeResult(), _dx + _w * scale, _dy, bold);

            // The winner list starts three rows below the best-time row, one row under the prize
            // label, in smaller 45*scale text on a 55*scale pitch.
            _dy+=_dcolumn*3;
            bold.setTextSize(45 * scale);
            float _dcolumn2 = 55 * scale;

            for(int i=0;i<mInfoFinal.mWinners.length;i++){
                bold.setTextAlign(Paint.Align.LEFT);
                bold.setColor(PageObjectChampionElement.dark_blue.getColor());
                canvas.drawText("" + mInfoFinal.mWinners[i].name, _dx, _dy, bold);
                bold.setTextAlign(Paint.Align.RIGHT);
                bold.setColor(PageObjectChampionElement.light_orange.getColor());
                canvas.drawText("" + mInfoFinal.mWinners[i].money, _dx + _w * scale, _dy, bold);
                _dy += _dcolumn2;
            }

            // The spinner is hidden as soon as either layout has data to draw.
            if(mRegAnim.isVisible())
                mRegAnim.setVisible(false);
        } else if(mInfo!=null) {

            float _dx = dx;
            canvas.drawText(Game.r.getString(R.string.members), _dx, _dy, bold);
            _dy += _dcolumn;
            canvas.drawText(Game.r.getString(R.string.prize_amount), _dx, _dy, bold);
            _dy += _dcolumn;
            canvas.drawText(Game.r.getString(R.string.champ_end_date), _dx, _dy, bold);
            _dy += _dcolumn*2;
            canvas.drawText(Game.r.getString(R.string.rank_games_played), _dx, _dy, bold);
            _dy += _dcolumn;
            canvas.drawText(Game.r.getString(R.string.rank_games_played_today), _dx, _dy, bold);
            _dy += _dcolumn*2;
            bold.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(Game.r.getString(R.string.best_time), _dx + _w * scale / 2, _dy, bold);
            bold.setTextAlign(Paint.Align.LEFT);
            _dy += _dcolumn*1.5f;
            canvas.drawText(Game.r.getString(R.string.champ_total), _dx, _dy, bold);
            _dy += _dcolumn;
            canvas.drawText(Game.r.getString(R.string.champ_today), _dx, _dy, bold);
            _dy += _dcolumn;
            canvas.drawText(Game.r.getString(R.string.champ_yesterday), _dx, _dy, bold);
            _dy += _dcolumn*2;
            canvas.drawText(Game.r.getString(R.string.champ_first_places), _dx, _dy, bold);
            _dy += _dcolumn;
            canvas.drawText(Game.r.getString(R.string.champ_second_places), _dx, _dy, bold);
            _dy += _dcolumn;
            canvas.drawText(Game.r.getString(R.string.champ_third_places), _dx, _dy, bold);

            if (mRegAnim.isVisible())
                mRegAnim.setVisible(false);

            // The value pass repeats the label pass's gaps. After games today the labels advance 2
            // rows and then 1.5 rows to the first best-time line, which is the 3.5 rows the values
            // skip below.
            _dy = 40*scale + dy;
            bold.setTextAlign(Paint.Align.RIGHT);
            bold.setColor(PageObjectChampionElement.dark_blue.getColor());
            canvas.drawText("" + mInfo.players, _dx + _w * scale, _dy, bold);
            bold.setColor(PageObjectChampionElement.light_orange.getColor());
            _dy += _dcolumn;
            canvas.drawText("" + mInfo.fund, _dx + _w * scale, _dy, bold);
            _dy += _dcolumn;
            bold.setColor(PageObjectChampionElement.dark_blue.getColor());
            // A negative days_left shows the finished text instead of a number.
            if (mInfo.days_left >= 0)
                canvas.drawText("" + mInfo.days_left, _dx + _w * scale, _dy, bold);
            else
                canvas.drawText(Game.r.getString(R.string.champ_finished), _dx + _w * scale, _dy, bold);
            bold.setColor(PageObjectChampionElement.light_gray_green.getColor());
            _dy += _dcolumn*2;
            canvas.drawText("" + mInfo.games_total, _dx + _w * scale, _dy, bold);
            _dy += _dcolumn;
            bold.setColor(PageObjectChampionElement.dark_gray_green.getColor());
            canvas.drawText("" + mInfo.games_today, _dx + _w * scale, _dy, bold);

            _dy += _dcolumn*3.5f;
            bold.setColor(PageObjectChampionElement.light_green.getColor());
            canvas.drawText(mInfo.getBestChampTimeResult(), _dx + _w * scale, _dy, bold);
            _dy += _dcolumn;
            bold.setColor(PageObjectChampionElement.dark_green.getColor());
            canvas.drawText(mInfo.getBestTodayTimeResult(), _dx + _w * scale, _dy, bold);
            _dy += _dcolumn;
            canvas.drawText(mInfo.getBestYesterdayTimeResult(), _dx + _w * scale, _dy, bold);


            _dy+=_dcolumn*2;
            bold.setColor(PageObjectChampionElement.dark_yellow.getColor());
            canvas.drawText("" + mInfo.num_first, _dx + _w * scale, _dy, bold);
            _dy += _dcolumn;
            bold.setColor(PageObjectChampionElement.dark_deep_gray.getColor());
            canvas.drawText("" + mInfo.num_second, _dx + _w * scale, _dy, bold);
            _dy += _dcolumn;
            bold.setColor(PageObjectChampionElement.dark_orange.getColor());
            canvas.drawText("" + mInfo.num_third, _dx + _w * scale, _dy, bold);


            // The refresh button sits four rows below the third-places row.
            _dy+=_dcolumn;
            _dy+=_dcolumn*3;

            // The button is a square 128*scale wide, its left edge 135*scale in from the panel's
            // right edge; btn_y is stored relative to dy to match the panel-relative touch
            // coordinates. Example: scale 0.5 and _w 1080 give btn_x 472.5 and a width of 64.
            btn_x = (_w)*scale - 135*scale;
            btn_y = _dy-dy;
            btn_height = btn_width = 128*scale;
            ChampionatRankTable.drawButton(Game.r.getString(R.string.refresh), canvas, pbackground, bold, btn_x+dx, _dy, btn_width, btn_height, scale, bmpRefresh);




        }
    }

    @Override
    public void updatePageState(float dx, float dy, float scale) {
        // The panel's screen position is the page offset plus the settings position times scale;
        // the spinner is a 200*scale square centred in the panel, e.g. _dw 540 and size 100 place
        // it 220 in from the left.
        _dx = dx + Settings.x*scale;
        _dy = dy + Settings.y*scale;
        _dw = _w*scale;
        _dh = _h*scale;
        _scale = scale;

        float _size = 200 * scale;
        mRegAnim.setBounds(_dx + ((_dw) / 2 - _size / 2), _dy + ((_dh) / 2 - _size / 2), _size, _size);
    }

    @Override
    public void draw(GL10 g) {
        // The spinner is drawn before the inherited page-object drawing.
        mRegAnim.draw(g);
        super.draw(g);
    }

    @Override
    public void step(float dtime) {
        // While the spinner shows, each step advances it and asks for a redraw; once mInfo arrives
        // it is hidden and the texture reloaded so the figures appear.
        if(mRegAnim.isVisible()) {
            if (mInfo!=null){
                mRegAnim.setVisible(false);
                _parent.reloadTexture();
            }
            mRegAnim.step(dtime);
            _parent.redraw();
        }
        super.step(dtime);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // A press must land strictly inside the refresh button, or the event isn't consumed. A
        // release clicks only if the scale hasn't changed since the press, the finger moved less
        // than 20 pixels and it is still inside the button.
        switch (e.getAction()){
            case MotionEvent.ACTION_DOWN:
                on_area_click = false;
                int abs_x = (int)(e.getX()-_dx);
                int abs_y = (int)(e.getY()-_dy);
                if(abs_x<=btn_x || abs_x>=btn_x+btn_width || abs_y<=btn_y || abs_y>=btn_y+btn_height)
                    return false;
                on_area_click = true;
                _mscale = _scale;
                mClickPosition.mX = e.getX();
                mClickPosition.mY = e.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                return on_area_click;
            case MotionEvent.ACTION_UP:
                if(_reg_step == 0 && _mscale==_scale){
                    if( mClickPosition.distance(e.getX(), e.getY())<20){
                        abs_x = (int)(e.getX()-_dx);
                        abs_y = (int)(e.getY()-_dy);
                        if(abs_x> btn_x && abs_x< (btn_x + btn_width) && abs_y> btn_y && abs_y< (btn_y + btn_height)){
                            _parent.focus(this);
                            doClick(abs_x, abs_y);
                        }else{
                            // Releasing outside the button drops focus.
                            focused = false;
                        }
                    }
                }
                on_area_click = false;
                break;
        }
        return false;
    }

    /**
     * Clearing mInfo under the lock waits for any running fetch; the reload then makes renderTex
     * see no data and start a new fetch.
     */
    private void doClick(int x, int y){
        synchronized (_sync) {
            mInfo = null;
        }
        _parent.reloadTexture();
    }

    @Override
    public void release() {
        if(bmpCalendarIcon!=null)
            bmpCalendarIcon.recycle();
        bmpCalendarIcon = null;
        if(bmpUsersIcon!=null)
            bmpUsersIcon.recycle();
        bmpUsersIcon = null;
        if(bmpCoins!=null)
            bmpCoins.recycle();
        bmpCoins = null;
        super.release();
    }

    /**
     * One winner's name and prize amount, parsed from a "name;money" entry.
     */
    private class SimpleUserStat{
        String name;
        int money;

        public SimpleUserStat(String name, int money){
            this.name = name;
            this.money = money;
        }
    }

    /**
     * Ended-championship totals; the reply's money field is stored as fund.
     */
    private class ChampionatStatFinal{
        int players;
        int fund;
        int games_total;

        String best_champ_time_name;
        int best_champ_time_value;

        int num_first;
        int num_second;
        int num_third;

        SimpleUserStat[] mWinners;

        public ChampionatStatFinal(int players, int fund, int games_total,
                                   String best_champ_time_name, int best_champ_time_value,
                                   int num_first, int num_second, int num_third,
                                   SimpleUserStat[] winners) {
            this.players = players;
            this.fund = fund;
            this.games_total = games_total;
            this.best_champ_time_name = best_champ_time_name;
            this.best_champ_time_value = best_champ_time_value;

            this.num_first = num_first;
            this.num_second = num_second;
            this.num_third = num_third;

            mWinners = winners;
        }

        /**
         * The name, five spaces, then the time formatted as h:mm:ss by Championship.getTimeResult.
         */
        public String getBestChampTimeResult() {
            return best_champ_time_name + "     " + Championship.getTimeResult(best_champ_time_value);
        }
    }

    /**
     * Live championship figures, in the order of the "champstat" reply fields.
     */
    private class ChampionatStat{
        int players;
        int fund;
        int days_left;
        int games_total;
        int games_today;

        String best_champ_time_name;
        int best_champ_time_value;

        String best_today_time_name;
        int best_today_time_value;

        String best_yest_time_name;
        int best_yest_time_value;

        int num_first;
        int num_second;
        int num_third;

        public ChampionatStat(int players, int fund, int days_left, int games_total, int games_today,
                              String best_champ_time_name, int best_champ_time_value,
                              String best_today_time_name, int best_today_time_value,
                              String best_yest_time_name, int best_yest_time_value,
                              int num_first, int num_second, int num_third) {
            this.players = players;
            this.fund = fund;
            this.days_left = days_left;
            this.games_total = games_total;
            this.games_today = games_today;

            this.best_champ_time_name = best_champ_time_name;
            this.best_champ_time_value = best_champ_time_value;

            this.best_today_time_name = best_today_time_name;
            this.best_today_time_value = best_today_time_value;

            this.best_yest_time_name = best_yest_time_name;
            this.best_yest_time_value = best_yest_time_value;

            this.num_first = num_first;
            this.num_second = num_second;
            this.num_third = num_third;
        }

        public String getBestChampTimeResult() {
            return best_champ_time_name+"     "+Championship.getTimeResult(best_champ_time_value);
        }

        public String getBestTodayTimeResult() {
            return best_today_time_name+"     "+Championship.getTimeResult(best_today_time_value);
        }

        /**
         * Blank when yesterday's value is zero or negative, while the overall and today results
         * are always formatted.
         */
        public String getBestYesterdayTimeResult() {
            if(best_yest_time_value>0)
                return best_yest_time_name+"     "+Championship.getTimeResult(best_yest_time_value);
            return "";
        }
    }
}
