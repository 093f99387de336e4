/*
 * A page widget that shows the player's upcoming championship match and a table of recent past
 * games, and starts that match when its play button is tapped. renderTex draws everything onto a
 * Canvas texture through renderCells. When either data set is missing, it starts a background
 * thread that fetches the table into _games (under syncObj) and the next match into mNextGame,
 * then asks the parent page to reload the texture. updatePageState stores the widget's screen
 * origin and scale, and draw and onTouchEvent combine these with the button rectangle that
 * renderCells records to place the blinking highlight and to hit-test taps. Static helpers locate
 * the widget instance in the open magazine so it can be refetched or redrawn from elsewhere.
 */
package com.obnevo.puzzlemagazine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.MotionEvent;

import com.angle.AngleSurfaceView;
import com.angle.AngleVector;
import com.crosswordshop.R;
import com.obnevo.puzzlemagazine.model.ElementColor;
import com.obnevo.puzzlemagazine.model.PageElement;
import com.obnevo.puzzlemagazine.model.PageObjectChampionElement;
import com.obnevo.puzzlemagazine.model.PageObjectChampionGamesElement;
import com.obnevo.puzzlemagazine.model.PageObjectElement;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.microedition.khronos.opengles.GL10;

public class ChampionatGames extends PageObject {
    /**
     * Screen-space height of one tile row, set in updatePageState from _tileSize and the page
     * scale.
     */
    protected float _dh;
    /**
     * Screen-space origin and width of the widget, set in updatePageState; _dw is also the width
     * that every table column fraction is multiplied by.
     */
    protected float _dx;
    protected float _dw;
    protected float _dy;

    /**
     * Table dates are shown as day.month only; the server sends dates as dd/MM/yy, which
     * dparseFormat handles.
     */
    private static final DateFormat df = new SimpleDateFormat("dd.MM");
    /**
     * Shared between the request thread and rendering, so it is only used through the synchronized
     * parseServerDate and formatServerDate, because SimpleDateFormat keeps internal state while
     * parsing and formatting.
     */
    private static final DateFormat dparseFormat = new SimpleDateFormat("dd/MM/yy");
    /**
     * At most one decimal digit: 12.34 becomes "12.3" and 5.0 becomes "5".
     */
    private static final NumberFormat nfFloat = new DecimalFormat("0.#");

    /**
     * Screen position of the touch-down on the button, compared on ACTION_UP so that a drag of 20
     * pixels or more is not treated as a tap.
     */
    private AngleVector mClickPosition = new AngleVector();
    /**
     * Copy of _scale taken on touch-down; if the page scale has changed by the time of release
     * (for example after a pinch), the tap is ignored.
     */
    private float _mscale;
    /**
     * Settings width divided by the design width, times the page scale; drawCellText uses it for
     * the 4-unit gap it adds per column index.
     */
    protected float _scale;
    /**
     * Design width of the widget from its settings; renderTex divides by it to fit the widget into
     * the texture width.
     */
    private float _w;
    /**
     * Design height of one row unit; it is multiplied by the current scale for _dh and for the row
     * height passed to renderCells.
     */
    private float _tileSize = 64;
    /**
     * Rectangle data handed to G.draw together with the game texture to paint the highlight over
     * the play button.
     */
    protected int[] _cursor = {
            688, 23, 16, -16
    };

    protected int[] mTextureIV = new int[4];

    /**
     * Past-game rows. The request thread replaces the whole array, and renderCells reads it; both
     * do so while holding syncObj.
     */
    private GamesTable _games[];

    /**
     * True while a touch that began inside the button is in progress. It pins the highlight alpha
     * at 0.5 and makes move events report as handled.
     */
    private boolean on_area_click;

    /**
     * Set by renderCells only while the next match waits for the player's own move (my_state 0);
     * draw shows the highlight only then.
     */
    private boolean btn_active = false;
    /**
     * Set by any move event and cleared on release, so the highlight disappears while a finger is
     * dragging.
     */
    private boolean in_move = false;
    /**
     * Set when the server answers "-1". It stops renderTex from starting further requests and
     * hides the loading text until reloadGame clears it.
     */
    private boolean no_games;
    /**
     * Play button rectangle relative to the widget origin (_dx, _dy), in the same units as the
     * screen coordinates. renderCells writes it, and draw and onTouchEvent read it.
     */
    private float btn_x, btn_y, btn_width, btn_height;
    /**
     * Match shown at the top of the widget. The request thread writes it, reloadGame clears it,
     * and a null value makes renderTex fetch again.
     */
    private RankGame mNextGame;

    public PageObjectChampionGamesElement mSett;
    /**
     * Lock that guards _games between the request thread and renderCells.
     */
    private final Object syncObj = new Object();
    /**
     * Icons are static and so shared by every instance; renderTex loads them lazily, and release
     * recycles them.
     */
    private static Bitmap bmpPlay;
    private static Bitmap bmpThinking;
    private static Bitmap bmpWait;
    private static Bitmap bmpFinish;

    /**
     * Конструктор
     */
    ChampionatGames(AngleSurfaceView surfaceView, Context context, PageScreen parent, PageObjectElement settings) {
        super(parent, settings, false);

        mSett = (PageObjectChampionGamesElement) settings;
        _w = mSett.width;
    }

    /**
     * Рендеринг виджета; при отсутствии данных запускает их загрузку
     */
    @Override
    public void renderTex(Paint paint, Canvas tex, float textureX, float textureY, float w, float h, float scale, float cropX, float cropY) {
        // Fits the widget's design width _w into w, capped by h. For example, w = 540 and _w =
        // 1080 give 0.5, but with h = 0.4 the scale is 0.4.
        float scal = Math.min(h, w / _w);
        // Each icon is reloaded when it is missing or was recycled by release, so a render after a
        // release still draws valid bitmaps.
        if (bmpPlay == null || bmpPlay.isRecycled()) {
            bmpPlay = DBUtil.readMemoryFriendlyBitmapFromAssets(R.drawable.play_game);
        }
        if (bmpThinking == null || bmpThinking.isRecycled()) {
            bmpThinking = DBUtil.readMemoryFriendlyBitmapFromAssets(R.drawable.player_thinking);
        }
        if (bmpWait == null || bmpWait.isRecycled()) {
            bmpWait = DBUtil.readMemoryFriendlyBitmapFromAssets(R.drawable.wait_player);
        }
        if (bmpFinish == null || bmpFinish.isRecycled()) {
            bmpFinish = DBUtil.readMemoryFriendlyBitmapFromAssets(R.drawable.finish_game);
        }
        // Every size inside renderCells is a design-pixel value times scal. For example, with scal
        // 0.5, 40-unit text is drawn at 20.
        renderCells(paint, tex, textureX, textureY, _tileSize * scal, scal);

        //load next game
        if ((_games == null || mNextGame == null) && ! no_games) {

            new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean update_champgame = false;
                    // The player hash and magazine id are encrypted into parameter "d", and
                    // parameter "e" names the request.
                    String params = DBUtil.encrypt(Game.getHash() + "," + _parent.Magazine.id);
                    String rez = Championship.requestUrl(new String[]{"e", "d"}, new String[]{"champgames", params});
                    // A reply counts only if it is non-empty and contains no '<', so an HTML page
                    // is rejected before decryption is attempted.
                    if (rez != null && rez.length() > 0 && ! rez.contains("<")) {
                        update_champgame = true;

                        rez = DBUtil.decrypt(rez);
                        // A decrypted "-1" means there is no table, and it switches off further
                        // fetching through no_games.
                        if(! "-1".equals(rez)) {
                            synchronized(syncObj) {
                                // Rows are separated by '~' and fields by ','. The limit -1 keeps
                                // trailing empty fields, so index 8 exists even when the last
                                // field is empty. Field order: 0 opponent name, 1 and 2 results, 3
                                // win flag, 4 draw flag, 5 date, 6 and 7 rating values, 8
                                // alternate opponent name.
                                String[] glines = rez.split("~");
                                // The array is sized before any row is parsed, so a row that fails
                                // to parse stays null, and renderCells skips null rows.
                                _games = new GamesTable[glines.length];

                                for (int i = 0; i < glines.length; i++) {
                                    String strs[] = glines[i].split(",", -1);
                                    try {
                                        int win  = Integer.parseInt(strs[3]);
                                        int draw = Integer.parseInt(strs[4]);

                                        int myResult    = (int) Float.parseFloat(strs[1]);
                                        int enemyResult = (int) Float.parseFloat(strs[2]);

                                        float elo1 = Float.parseFloat(strs[6]);
                                        float elo2 = Float.parseFloat(strs[7]);

                                        // The two results arrive unordered, and the win flag
                                        // decides which one is the player's: a winner gets the
                                        // smaller. For example, 95 and 120 with win 1 give the
                                        // player 95 and the opponent 120; with win 0 the player
                                        // gets 120.
                                        int myWinRes    = win == 1 ? Math.min(myResult, enemyResult) : Math.max(myResult, enemyResult);
                                        int enemyWinRes = win == 0 ? Math.min(myResult, enemyResult) : Math.max(myResult, enemyResult);

                                        // The rating changes are assigned the other way round,
                                        // with the winner taking the larger value. For example, 8
                                        // and -8 with win 1 give the player +8 and the opponent
                                        // -8.
                                        float my_elo     = win == 1 ? Math.max(elo1, elo2) : Math.min(elo1, elo2);
                                        float enemy_elo  = win == 0 ? Math.max(elo1, elo2) : Math.min(elo1, elo2);

                                        _games[i] = new GamesTable(parseServerDate(strs[5]), 0,
                                                myWinRes, enemyWinRes, my_elo,
                                                enemy_elo, strs[0], strs[8], win == 1, draw == 1);
                                    } catch (Exception e) {
                                        // The error is reported and the row is left null, while
                                        // the remaining rows are still parsed.
                                        DBUtil.postError(e);
                                    }
                                }
                            }
                        } else {
                            no_games = true;
                        }
                    }

                    //update next game: -------------------------------------------------------------------------------------
                    params = DBUtil.encrypt(Game.getHash() + "," + _parent.Magazine.id);
                    rez = Championship.requestUrl(new String[]{"e", "d"}, new String[]{"nextgame", params});
                    if (rez != null && rez.length() > 0 && ! rez.contains("<")) {
                        update_champgame = true;

                        rez = DBUtil.decrypt(rez);

                        if(! "-1".equals(rez)) {
                            try {
                                // The reply holds 15 comma-separated fields in a fixed order. A
                                // short or malformed reply throws inside the try, is reported, and
                                // leaves mNextGame unchanged.
                                String vals[] = rez.split(",");
                                int gameID = Integer.parseInt(vals[0]);
                                int    user_id                  = Integer.parseInt(vals[1]);
                                String user_google_id           = vals[2];
                                String encoded_publisher_userid = vals[3];
                                int    rank                     = Integer.parseInt(vals[4]);
                                int    daily_rank               = Integer.parseInt(vals[5]);
                                Date   next_champ_date          = parseServerDate(vals[6]);
                                int    game_started             = Integer.parseInt(vals[7]);
                                int    your_state               = Integer.parseInt(vals[8]);
                                int    your_rank                = Integer.parseInt(vals[9]);
                                int    your_daily_rank          = Integer.parseInt(vals[10]);
                                int    opponent_state           = Integer.parseInt(vals[11]);
                                int    your_time               = Integer.parseInt(vals[12]);
                                int    opponent_time          = Integer.parseInt(vals[13]);
                                int    game_number              = Integer.parseInt(vals[14]);

                                mNextGame = new RankGame(gameID, user_id, user_google_id, encoded_publisher_userid, rank, daily_rank,
                                        next_champ_date, game_started, your_state, your_rank, your_daily_rank, opponent_state, your_time, opponent_time,
                                        game_number, 0, 0);
                                // When the server reports that the match has already started, the
                                // game screen is opened straight from this background thread.
                                if (game_started != 0){ // start game
                                    PuzzleWrapper.loadGameScreen(mNextGame);
                                }
                            } catch (Exception e) {
                                DBUtil.postError(e);
                            }
                        } else {
                            no_games = true;
                            System.out.println();
                        }
                    }

                    //---------------------------------------------------

                    if (update_champgame) {
                        _parent.reloadTexture();                        
                    }
                }
            }
            , "Champgames Request Thread").start();
        }
    }

    /**
     * Обновляем данные виджета
     * @param _x
     * @param _y
     * @param scale
     */
    @Override
    public void updatePageState(float _x, float _y, float scale) {
        // Screen origin is the page origin plus the settings offset scaled by the page scale. For
        // example, _x 0, Settings.x 100 and scale 0.5 give _dx 50.
        _dx = _x + Settings.x * scale;
        _dy = _y + Settings.y * scale;
        _dw = _w * scale;
        _dh = _tileSize * scale;
        _scale = Settings.width * scale/_w;
    }

    /**
     * A light bar of width w with a dark square of side h at its left. The white label starts 160
     * units from the left edge on a baseline 88 units down. The icon fills a 128-unit square inset
     * by 20 units on each side, so it lines up with the dark square only when h is 128 units, as
     * the caller passes.
     */
    private void drawButton(String text, Canvas canvas, Paint p, Paint textPaint, float bt_x, float bt_y, float w, float h, float scale, Bitmap ico) {
        p.setColor(PageObjectChampionElement.light_magenta.getColor());

        RectF rect = new RectF(bt_x, bt_y, bt_x + w, bt_y + h);
        canvas.drawRect(rect, p);

        p.setColor(PageObjectChampionElement.dark_magenta.getColor());
        rect = new RectF(bt_x, bt_y, bt_x + h, bt_y + h);
        canvas.drawRect(rect, p);

        textPaint.setTextSize(60 * scale);
        textPaint.setColor(Color.WHITE);
        canvas.drawText(text, bt_x + 160 * scale, bt_y + 88 * scale, textPaint);

        float marg = 20 * scale;
        Rect src = new Rect(0, 0, ico.getWidth(), ico.getHeight());

        canvas.drawBitmap(ico, src, new RectF(bt_x + marg, bt_y + marg, bt_x + 128 * scale - marg, bt_y + 128 * scale - marg), p);
    }

    /**
     * Draws the icon in a 128-unit square at the given corner, and the label, when there is one,
     * 150 units to its right. The left alignment set here stays on the caller's paint, so later
     * drawing resets alignment before use.
     */
    private void drawBitmap(String text, Canvas canvas, Paint p, Paint textPaint, float bt_x, float bt_y, float w, float h, float scale, Bitmap ico) {
        textPaint.setTextSize(40 * scale);
        textPaint.setColor(ElementColor.dark_deep_gray.getColor());
        textPaint.setTextAlign(Paint.Align.LEFT);

        if (text != null && text.length() > 0) {
            canvas.drawText(text, bt_x + 150 * scale, bt_y + 78 * scale , textPaint);
        }


        Rect src = new Rect(0, 0, ico.getWidth(), ico.getHeight());
        canvas.drawBitmap(ico, src, new RectF(bt_x, bt_y, bt_x + 128 * scale, bt_y + 128 * scale), p);
    }

    /**
     * Locks the shared formatter because it is called from both the request thread and rendering.
     */
    private static Date parseServerDate(String s) throws ParseException {
        synchronized (dparseFormat) {
            return dparseFormat.parse(s);
        }
    }

    private static String formatServerDate(Date d) {
        synchronized (dparseFormat) {
            return dparseFormat.format(d);
        }
    }
    /**
     * Метод рендерит текущую игру и таблицу игр на холсте
     * @param paint - паинт
     * @param canvas - холст
     * @param x - координата на холсте
     * @param y - координата на холсте
     * @param h - размер клетки
     * @param b - масштаб
     */
    private void renderCells(Paint paint, Canvas canvas, float x, float y, float h, float b){
        // With no canvas there is nothing to draw, and the button rectangle keeps its previous
        // values.
        if (canvas == null)
            return;

        float block_size = b, marg;

        Paint p = new Paint();
        p.setStyle(Paint.Style.FILL);
        p.setLinearText(true);
        p.setAntiAlias(true);
        p.setTypeface(Typeface.DEFAULT);

        // Shared paints from ChampionatRankTable. This method changes their text size, colour,
        // alignment and, for dashLinePaint, the dash effect and stroke, so each section sets what
        // it needs before drawing.
        Paint textPaint = ChampionatRankTable.getRoboLight();
        Paint baloonPaint = ChampionatRankTable.getBaloonPaint();
        Paint dashLinePaint = ChampionatRankTable.getDashLinePaint();

        // Running baseline that moves down the canvas as each section is drawn.
        float y_title = y;
        if (mNextGame != null) {
            textPaint.setTextSize(40 * block_size);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setColor(PageObjectChampionElement.dark_deep_blue.getColor());
            // The header with the match date appears only while the player has not started their
            // turn.
            if (mNextGame.my_state == 0) {
                canvas.drawText(Game.r.getString(R.string.next_game) + " " + formatServerDate(mNextGame.gameDate), x + _w * block_size / 2, y_title, textPaint);
            }

            y_title += 50 * block_size;
            p.setTextAlign(Paint.Align.LEFT);

            float avatar_margHorisontal = 90 * block_size;
            float avatar_margVertical   = 60 * block_size;

            String my_name = Game.mUserName;
            // Each balloon is half the widget width minus two horizontal margins. For example,
            // with _dw 1000 and block 1, the margin is 90 and the width 320, with the left balloon
            // at x+90 and the right at x+590. The left balloon's text is shifted by one margin to
            // clear the avatar circle.
            drawBaloon(canvas, block_size, my_name, mNextGame.my_rating, mNextGame.my_position, x + avatar_margHorisontal, y_title, _dw / 2 - avatar_margHorisontal * 2, 120 * block_size, PageObjectChampionElement.dark_gray_green, p, baloonPaint, avatar_margHorisontal);
            drawBaloon(canvas, block_size, mNextGame.enemy_name, mNextGame.enemy_rating, mNextGame.enemy_position, x + _dw / 2 + avatar_margHorisontal, y_title, _dw / 2 - avatar_margHorisontal * 2, 120 * block_size, PageObjectChampionElement.dark_gray_green, p, baloonPaint, 0);

            // Avatars are circles of radius 90 units, centred 90 units in from each edge and 60
            // units below the balloon tops.
            Avatar.drawCircleAvatar(Game.mCurrentPlayerID, canvas, x + avatar_margHorisontal, y_title + avatar_margVertical, avatar_margHorisontal, 10 * block_size, PageObjectChampionElement.dark_gray_green.getColor());
            Avatar.drawCircleAvatar(mNextGame.enemy_id, canvas, x + _dw - avatar_margHorisontal, y_title + avatar_margVertical, avatar_margHorisontal, 10 * block_size, PageObjectChampionElement.dark_gray_green.getColor());

            y_title += 180 * block_size;
            // Reset on every render so the highlight goes away as soon as the player's state
            // leaves 0.
            btn_active = false;
            if (mNextGame.my_state == 0) {
                btn_active = true;
                // Stored relative to the widget origin so onTouchEvent can compare it with the
                // touch point minus _dx and _dy. For example, with _dw 1000 and block 1, the
                // button spans x from 180 to 410 (width 500−180−90 = 230) and is 128 tall.
                btn_x = avatar_margHorisontal * 2;
                btn_y = y_title - y;
                btn_width = _dw / 2 - avatar_margHorisontal * 2 - avatar_margHorisontal;
                btn_height = 128 * block_size;

                drawButton(Game.r.getString(R.string.play_game), canvas, baloonPaint, p, x + btn_x, y_title, btn_width, btn_height, block_size, bmpPlay);
            } else if (mNextGame.my_state == 1) {
                drawBitmap("", canvas, baloonPaint, p, x + _dw /2 - avatar_margHorisontal - 128 * block_size, y_title, _dw / 2 - avatar_margHorisontal * 2 - avatar_margHorisontal, 128 * block_size, block_size, bmpThinking);
            } else if (mNextGame.my_state == 2) {
                p.setTextSize(120 * block_size);
                p.setColor(ElementColor.dark_deep_blue.getColor());
                if (mNextGame.enemy_state == 2) {
                    if (mNextGame.isDraw()) {
                        p.setColor(ElementColor.dark_orange.getColor());
                    }else if (mNextGame.iWin()) {
                        p.setColor(ElementColor.dark_green.getColor());
                    } else {
                        p.setColor(ElementColor.dark_red.getColor());
                    }
                }
                p.setTextAlign(Paint.Align.RIGHT);
                canvas.drawText(mNextGame.myTime(), x + _dw /2 - avatar_margHorisontal, y_title + 95 * block_size, p);
            }

            // The right half shows the opponent: state 0 waiting, state 1 thinking, state 2 a
            // finished icon while the player is not done, or the opponent's time once both have
            // finished.
            if (mNextGame.enemy_state == 0) {
                drawBitmap(Game.r.getString(R.string.wait_for_player), canvas, baloonPaint, textPaint, x + _dw /2 + avatar_margHorisontal, y_title, _dw / 2 - avatar_margHorisontal * 2 - avatar_margHorisontal, 128 * block_size, block_size, bmpWait);
            } else if (mNextGame.enemy_state == 1){
                drawBitmap(Game.r.getString(R.string.player_thinking), canvas, baloonPaint, textPaint, x + _dw /2 + avatar_margHorisontal, y_title, _dw / 2 - avatar_margHorisontal * 2 - avatar_margHorisontal, 128 * block_size, block_size, bmpThinking);
            } else if (mNextGame.enemy_state == 2 && mNextGame.my_state != 2){
                drawBitmap(Game.r.getString(R.string.player_finish), canvas, baloonPaint, textPaint, x + _dw /2 + avatar_margHorisontal, y_title, _dw / 2 - avatar_margHorisontal * 2 - avatar_margHorisontal, 128 * block_size, block_size, bmpFinish);
            } else if (mNextGame.enemy_state == 2 && mNextGame.my_state == 2){
                p.setTextSize(120 * block_size);

                // Colours are from the opponent's side: orange on a draw, green when the player
                // did not win, and red when the player won.
                if (mNextGame.isDraw()) {
                    p.setColor(ElementColor.dark_orange.getColor());
                } else if (! mNextGame.iWin()) {
                    p.setColor(ElementColor.dark_green.getColor());
                } else {
                    p.setColor(ElementColor.dark_red.getColor());                                    
                }
                p.setTextAlign(Paint.Align.LEFT);
                canvas.drawText(mNextGame.enemyTime(), x + _dw /2 + avatar_margHorisontal, y_title + 95 * block_size, p);
            }

            // The outcome message is centred below both times, only after both sides have
            // finished.
            if (mNextGame.enemy_state == 2 && mNextGame.my_state == 2) {
                String strMsg = mNextGame.isDraw() ? Game.r.getString(R.string.has_draw) : (mNextGame.iWin() ? Game.r.getString(R.string.you_win) : Game.r.getString(R.string.you_lose));
                textPaint.setTextSize(40 * block_size);
                textPaint.setTextAlign(Paint.Align.CENTER);
                textPaint.setColor(ElementColor.dark_deep_blue.getColor());
                canvas.drawText(strMsg, x + _dw /2, y_title + 160 * block_size, textPaint);
            }

            y_title += 220 * block_size;
        } else {
            // Without a next match, only a centred "no games" line is drawn before the table.
            textPaint.setTextSize(40 * block_size);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setColor(PageObjectChampionElement.dark_deep_blue.getColor());
            canvas.drawText(Game.r.getString(R.string.no_games), x + _w * block_size / 2, y_title, textPaint);

            y_title += 50 * block_size;
        }


        //draw games table
        //---------------------------------------------------
        synchronized(syncObj) {
            if (_games != null) {
                float cell_height    = 60 * block_size;
                marg                 = 4  * block_size;
                float txt_size       = 40 * block_size;
                float text_height    = txt_size;


                textPaint.setTextSize(txt_size);
                textPaint.setColor(PageObjectChampionElement.dark_deep_blue.getColor());
                textPaint.setTextAlign(Paint.Align.CENTER);

                // длина штриха, она же отступ текста в ячейке
                float dash_marg = 10 * block_size;
                dashLinePaint.setPathEffect(new DashPathEffect(new float[] {dash_marg, dash_marg }, 0));
                dashLinePaint.setStrokeWidth (marg);
                dashLinePaint.setColor(PageObjectChampionElement.dark_deep_blue.getColor());

                // Fractions of _dw for the columns in index order: date, own time, own rating
                // change, "vs" gap, opponent name, opponent rating change, opponent time. They add
                // up to 0.97, leaving room for the gaps between cells.
                float cellWidth[] = new float[] { 0.10f, 0.145f, 0.08f, 0.05f, 0.37f, 0.08f, 0.145f};

                // The header row sits between two dashed lines, and column 3 ("vs") and column 6
                // have no header text.
                canvas.drawLine(x, y_title,          x + _dw, y_title,                     dashLinePaint);
                y_title += text_height;

                drawCellText(canvas, Game.r.getString(R.string.date), x, y_title, textPaint, cellWidth, 0, 0);
                drawCellText(canvas, Game.r.getString(R.string.you), x, y_title, textPaint, cellWidth, 0, 1);
                drawCellText(canvas, "#R", x, y_title, textPaint, cellWidth, 0, 2);

                drawCellText(canvas, Game.r.getString(R.string.opponent), x, y_title, textPaint, cellWidth, 0, 4);
                drawCellText(canvas, "#R", x, y_title, textPaint, cellWidth, 0, 5);

                y_title += 20 * block_size;
                canvas.drawLine(x, y_title,          x + _dw, y_title,                     dashLinePaint);
                y_title += 30 * block_size;

                p.setTextSize(txt_size);
                textPaint.setTextSize(50 * block_size);
                textPaint.setColor(Color.WHITE);

                // At most 20 rows are drawn.
                int cnt = _games.length > 20 ? 20 : _games.length;

                for (int i = 0; i < cnt; i++) {
                    if (_games[i] == null) {
                        continue;
                    }

                    // Rows are placed by index, so a skipped null row leaves an empty band rather
                    // than closing up.
                    float liner_y = cell_height * i + y_title;
                    try {
                        // One colour per column in the same order. Own time is yellow on a draw,
                        // green on a win and red on a loss. The opponent time uses the reverse,
                        // with green when the player did not win. Column 3 is transparent behind
                        // "vs".
                        int colors[] = new int[] {
                                PageObjectChampionElement.light_gray.getColor(),
                                _games[i].draw() ?  PageObjectChampionElement.dark_yellow.getColor() : (_games[i].iwinner() ?  PageObjectChampionElement.light_green.getColor() :  PageObjectChampionElement.light_red.getColor()),
                                PageObjectChampionElement.light_blue.getColor(),
                                Color.TRANSPARENT,
                                PageObjectChampionElement.dark_gray.getColor(),
                                PageObjectChampionElement.dark_blue.getColor(),
                                _games[i].draw() ?  PageObjectChampionElement.dark_yellow.getColor() : (!_games[i].iwinner() ?  PageObjectChampionElement.dark_green.getColor() :  PageObjectChampionElement.dark_red.getColor()),
                        };

                        drawTableCells(canvas, x, liner_y, cell_height - marg, marg, cellWidth, colors, baloonPaint);
                    } catch (Exception e) {
                        System.out.println();
                    }

                    // Baseline near the bottom of the cell: 60 − 2×10 = 40 units below the row
                    // top.
                    liner_y += cell_height - dash_marg * 2;
                    p.setColor(Color.WHITE);
                    p.setTextAlign(Paint.Align.RIGHT);
                    // Dates, rating changes and times are right-aligned with a 10-unit inset; the
                    // name is left-aligned with a 30-unit inset, and "vs" is centred.
                    drawCellText(canvas, _games[i].getDate(), x, liner_y, p, cellWidth, dash_marg, 0);
                    drawCellText(canvas, _games[i].getMyEloChange(), x, liner_y, p, cellWidth, dash_marg, 2);
                    drawCellText(canvas, _games[i].getEnemyEloChange(), x, liner_y, p, cellWidth, dash_marg, 5);

                    drawCellText(canvas, "" + _games[i].getMyTimeResult(), x, liner_y, p, cellWidth, dash_marg, 1);
                    drawCellText(canvas, "" + _games[i].getEnemyTimeResult(), x, liner_y, p, cellWidth, dash_marg, 6);

                    p.setTextAlign(Paint.Align.LEFT);

                    String enemy_name = "" + _games[i].getEnemyName();
                    drawCellText(canvas, enemy_name, x, liner_y, p, cellWidth, dash_marg * 3, 4);
                    p.setTextAlign(Paint.Align.CENTER);

                    p.setColor(PageObjectChampionElement.dark_deep_blue.getColor());
                    drawCellText(canvas, "vs", x, liner_y, p, cellWidth, dash_marg * 3, 3);
                }
            } else {
                textPaint.setTextSize(64 * block_size);
                textPaint.setTextAlign(Paint.Align.CENTER);
                // Loading text appears only while a fetch can still deliver a table.
                if (! no_games) {
                    canvas.drawText(Game.r.getString(R.string.loading), x + _w * block_size / 2, y_title + 300*block_size, textPaint);
                }
            }
        }
    }

    /**
     *
     * @param canvas - холст
     * @param x  - x
     * @param y - y
     * @param h - height
     * @param marg - margin
     * @param pcs - 0 - 1
     * @param cols - color
     * @param p - paint
     */
    private void drawTableCells(Canvas canvas, float x, float y, float h, float marg, float pcs[], int[] cols, Paint p){
        // Cells are laid left to right, each fraction times _dw wide with marg after it. For
        // example, with _dw 1000 and marg 4, column 0 spans 0–100 and column 1 spans 104–249.
        float _x = x;
        for (int i = 0; i < pcs.length; i++) {
            float wc = pcs[i] * _dw;
            p.setColor(cols[i]);
            canvas.drawRect(new RectF(_x, y, _x + wc, y + h), p);
            _x += wc + marg;
        }
    }

    private void drawCellText(Canvas canvas, String text, float x, float y, Paint p, float pcs[], float marg, int index) {
        // The column's left edge is the sum of the widths before it plus a gap of _scale×4 per
        // index. For example, index 2 with _dw 1000 and _scale 1 gives 245 + 8 = 253 and a width
        // of 80. RIGHT alignment with marg 10 then draws at 323, CENTER at 293, and LEFT at 263.
        float margin = _scale * 4 * index;
        float wc;
        float _x = x;
        for (int i = 0; i < index; i++) {
            _x += pcs[i] * _dw;
        }

        _x += margin;
        wc = pcs[index] * _dw / 2;

        if (p.getTextAlign() == Paint.Align.CENTER) {
            canvas.drawText(text, _x + wc, y, p);
        } else if (p.getTextAlign() == Paint.Align.LEFT) {
            canvas.drawText(text, _x + marg, y, p);
        } else if (p.getTextAlign() == Paint.Align.RIGHT) {
            canvas.drawText(text, _x + wc * 2 - marg, y, p);
        }
    }

    /**
     * One parsed past game. Results are turned into text by Championship.getTimeResult, and rating
     * changes are signed.
     */
    private class GamesTable {
        int       daily_rank;
        String    enemy_name;
        String    enemy_google_name;
        Date      date;
        int       my_result;
        int       enemy_result;
        float     my_elo_change;
        float     enemy_elo_change;
        boolean   isWinner;
        boolean   isDraw;

        GamesTable(Date date,
                   int    daily_rank,
                   int    my_result, int enemy_result,
                   float  my_elo_change, float enemy_elo_change,
                   String enemy_name,
                   String enemy_google_name, boolean isWinner,  boolean isDraw) {

            this.enemy_google_name = enemy_google_name;

            this.date = date;

            this.daily_rank  = daily_rank;
            this.my_result   = my_result;
            this.enemy_result = enemy_result;
            this.my_elo_change = my_elo_change;

            this.enemy_elo_change = enemy_elo_change;

            this.enemy_name  = enemy_name;
            this.isWinner = isWinner;
            this.isDraw = isDraw;
        }

        /**
         * Formats the date as day.month.
         */
        public String getDate() {
            return df.format(date);
        }

        String getMyTimeResult() {
            return Championship.getTimeResult(my_result);
        }

        String getEnemyTimeResult() {
            return Championship.getTimeResult(enemy_result);
        }

        /**
         * The alternate name is preferred whenever it is non-empty; otherwise the plain opponent
         * name is used.
         */
        String getEnemyName() {
            return (enemy_google_name == null || enemy_google_name.length() <= 0) ? enemy_name : enemy_google_name;
        }

        /**
         * Positive values get a "+": 7.5 gives "+7.5", -3 gives "-3", and 0 gives "0".
         */
        String getMyEloChange() {
            return (my_elo_change > 0 ? "+" : "") + nfFloat.format(my_elo_change);
        }

        String getEnemyEloChange() {
            return (enemy_elo_change > 0 ? "+" : "") + nfFloat.format(enemy_elo_change);
        }

        public boolean draw() {
            return isDraw;
        }

        boolean iwinner() {
            return isWinner;
        }
    }

    /**
     * Two layers: a full-size shadow at half the colour, then the base colour inset 3 units at the
     * right and bottom, which leaves a darker lower-right edge. Each layer adds a square rectangle
     * over its lower-right quarter, so that corner is sharp while the others stay rounded. The
     * name is drawn near the bottom at 45 units, and the rank line near the top at 35 units.
     */
    public static void drawBaloon(Canvas canvas, float block_size, String name, int rank, int daily_rank, float x, float y, float w, float h, ElementColor elementColor, Paint textPaint, Paint p, float margin) {
        float area_marg = 3 * block_size;

        p.setColor(elementColor.getMultiplied(0.5f));
        canvas.drawRoundRect(new RectF(x, y, x + w, y + h), 25*block_size, 25*block_size, p);
        canvas.drawRect(new RectF(x + w / 2, y + h / 2, x + w, y + h), p);

        p.setColor(elementColor.getColor());
        canvas.drawRoundRect(new RectF(x, y, x + w - area_marg, y + h - area_marg), 25*block_size, 25*block_size, p);
        canvas.drawRect(new RectF(x + w / 2, y + h / 2, x + w - area_marg, y + h - area_marg), p);

        textPaint.setTextSize(45 * block_size);
        textPaint.setColor(Color.WHITE);
        float ch_marg = textPaint.getTextSize() / 2;
        if (name != null) {
            canvas.drawText(name, x + margin + ch_marg, y + h - ch_marg, textPaint);
        }

        textPaint.setTextSize(35 *  block_size);
        String strMsg = "#: " + daily_rank + "      R:  " + rank;
        // The rank line's baseline sits 1.3 text heights below the balloon top.
        canvas.drawText(strMsg, x + margin + ch_marg, y + textPaint.getTextSize() * 1.3f, textPaint);
    }

    /**
     * The widget is redrawn only when the changed avatar belongs to the current opponent. mID must
     * not be null, since equals is called on it.
     */
    static void reloadAvatar(String mID) {
        ChampionatGames champ = ChampionatGames.findGameObject();

        if (champ != null) {
            if (champ.mNextGame != null && mID.equals(champ.mNextGame.enemy_id)) {
                champ.setChanged(true);
                champ._parent.reloadTexture();
            }
        }
    }

    /**
     * Clearing mNextGame and no_games makes the next renderTex start a new fetch; the existing
     * table stays visible meanwhile.
     */
    public static void reloadGame() {
        ChampionatGames champ = ChampionatGames.findGameObject();

        if (champ != null) {
            champ.mNextGame = null;
            champ.no_games = false;
            champ.setChanged(true);
            champ._parent.reload();
        }
    }

    /**
     * Scans the pages of the open magazine for a games element and maps it to its PageObject. The
     * break ends only the scan of the current page, so later pages are still searched and the last
     * match found wins. Returns null when the UI, page view or magazine is absent, or when no
     * matching ChampionatGames object exists.
     */
    private static ChampionatGames findGameObject() {
        ChampionatGames champ = null;

        if (Game.mMagazineUI != null && Game.mMagazineUI.mPageView != null && Game.mMagazineUI.mPageView.Magazine != null) {
            for (int i = 0; i < Game.mMagazineUI.mPageView.Magazine.pages.size(); i++) {
                for (int j = 0; j < Game.mMagazineUI.mPageView.Magazine.pages.get(i).elements.size(); j++) {
                    PageElement element = Game.mMagazineUI.mPageView.Magazine.pages.get(i).elements.get(j);

                    if (element instanceof PageObjectChampionGamesElement) {
                        PageObject pageObject = Game.mMagazineUI.mPageView.getPageObject((PageObjectChampionGamesElement) element);
                        if (pageObject instanceof ChampionatGames) {
                            champ = (ChampionatGames) pageObject;
                        }
                        break;
                    }
                }
            }
        }

        return champ;
    }

    // ---------------------- GL -----------------------------------------------------------------

    @Override
    public void draw(GL10 gl) {
        // Once the widget reports done, only the base drawing remains and the highlight is
        // skipped.
        if (isDone()) {
            super.draw(gl);
            return;
        }
        G.bindTexture(Game.mGameTexture, gl, GL10.GL_LINEAR);

        //Draw cursor:
        if (btn_active && ! in_move) {
            // The alpha is fixed at 0.5 while the button is held; otherwise it follows the blink
            // value from step, which swings between about 0 and 0.2.
            gl.glColor4f(1.0f, 1.0f, 1.0f, on_area_click ? 0.5f : _alpha_blink);

            G.draw(gl, _cursor, _dx + btn_x, _dy + btn_y, btn_width, btn_height);
            // A redraw is requested every frame while the highlight is visible, which keeps the
            // blink animating.
            _parent.redraw();
        }

        super.draw(gl);
    }

    /**
     * Alpha change per step call, independent of aStep; its sign flips at each end of the range.
     */
    private float _blink_speed = 0.02f;
    private float _alpha_blink;
    @Override
    public void step(float aStep) {
        // For example, 0.18 rises to about 0.20, the direction flips, and the value falls by 0.02
        // per step until it reaches 0 and flips again.
        _alpha_blink += _blink_speed;
        if (_alpha_blink >= 0.2 || _alpha_blink <= 0.0f)
            _blink_speed = -_blink_speed;
        super.step(aStep);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {

        int posx;
        int posy;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                on_area_click = false;
                // Converts the touch point to widget-relative coordinates, matching how btn_x and
                // btn_y are stored. The comparisons are strict, so the button edges themselves do
                // not count.
                posx = (int)(event.getX() - _dx);
                posy = (int)(event.getY() - _dy);

                if (posx > btn_x && posx < btn_x + btn_width && posy > btn_y && posy < btn_y + btn_height) {
                    on_area_click = true;
                    _mscale = _scale;
                    mClickPosition.mX = event.getX();
                    mClickPosition.mY = event.getY();
                    return true;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                // Any move hides the highlight, even when the touch began outside the button.
                in_move = true;
                if (on_area_click) {
                    return true;
                }
                break;

            case MotionEvent.ACTION_UP:
                on_area_click = false;
                in_move = false;
                // The tap is cancelled if the scale changed since touch-down or the finger
                // travelled 20 pixels or more from where it went down.
                if (_mscale != _scale || mClickPosition.distance(event.getX(), event.getY()) >= 20) {
                    break;
                }

                posx = (int)(event.getX() - _dx);
                posy = (int)(event.getY() - _dy);

                // Both press and release must fall inside the button; a release elsewhere removes
                // focus from the widget.
                if (posx > btn_x && posx < btn_x + btn_width && posy > btn_y && posy < btn_y + btn_height) {
                    _parent.focus(this);

                    doClick(posx, posy);
                } else {
                    focused = false;
                }
                break;
        }
        return false;
    }

    /**
     * On a background thread, advances the parent page index by one and then opens the game
     * screen, provided a magazine is loaded and a next match is known.
     */
    private void doClick(int posx, int posy) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                _parent.setPageIndex((int) (_parent._index + 1));

                if (_parent.Magazine != null) {
                    if (mNextGame != null) {
                        PuzzleWrapper.loadGameScreen(mNextGame);
                    }
                }
            }
        }
        , "Start Champ Game  Request Thread").start();
    }

    /**
     * The icons are shared statics, so recycling them here affects every instance; renderTex
     * reloads them on the next render because it checks for null or recycled bitmaps.
     */
    @Override
    public void release() {
        super.release();
        
        if (bmpPlay != null) {
            bmpPlay.recycle();
        }
        if (bmpThinking != null) {
            bmpThinking.recycle();
        }
        if (bmpWait != null) {
            bmpWait.recycle();
        }
        if (bmpFinish != null) {
            bmpFinish.recycle();
        }

        bmpWait = bmpThinking = bmpPlay = bmpFinish = null;
    }

}
