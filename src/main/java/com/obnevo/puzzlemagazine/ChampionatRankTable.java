/*
 * Draws a championship leaderboard onto a page canvas: a paged table of ranked players with
 * achievement icons, refresh/previous/next buttons, and a second table with the current player's
 * own result. renderTex draws whatever is loaded. When the rank list or the own rank is missing,
 * it starts a single worker thread that fetches both through Championship.requestUrl, parses them
 * under the shared _sync lock and asks the parent page to reload its texture, which calls
 * renderTex again. Tables are built lazily on the first draw after a load, and released when new
 * data arrives. Touches are hit-tested against button rectangles recorded while drawing, and a
 * click clears the data so the whole fetch-and-draw cycle runs again.
 */
package com.obnevo.puzzlemagazine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;

import com.angle.AngleSurfaceView;
import com.angle.AngleVector;
import com.crosswordshop.R;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.PlayerBuffer;
import com.google.android.gms.games.Players;
import com.obnevo.puzzlemagazine.googleplay.CloudSaver;
import com.obnevo.puzzlemagazine.model.ElementColor;
import com.obnevo.puzzlemagazine.model.PageElement;
import com.obnevo.puzzlemagazine.model.PageObjectChampionElement;
import com.obnevo.puzzlemagazine.model.PageObjectChampionGamesElement;
import com.obnevo.puzzlemagazine.model.PageObjectChampionRankElement;
import com.obnevo.puzzlemagazine.model.PageObjectElement;
import com.obnevo.puzzlemagazine.util.Base64;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import javax.microedition.khronos.opengles.GL10;

public class ChampionatRankTable extends PageObject {
    /**
     * Built lazily by renderCells from _ranks for the current page only, and released and nulled
     * by the fetch thread whenever a new rank list is parsed.
     */
    Table mRankTable;
    Table mMyRankTable;
    /**
     * Null means "not loaded yet" and makes renderTex fetch again. The placeholder created for a
     * missing user has a null google_id, which counts as loaded but hides the personal table.
     */
    UserRank mMyOwnRank;

    private TextObject to;
    private AngleVector mClickPosition = new AngleVector();
    /**
     * Unscaled row height handed to renderCells and used as the object's height in
     * updatePageState.
     */
    private float _tileSize  = 64;
    private float _h;

    protected float _dx;
    protected float _dy;
    protected float _dw;
    protected float _dh;

    /**
     * _scale is refreshed by updatePageState. _mscale is a copy taken at ACTION_DOWN, so a touch
     * whose scale changed before ACTION_UP (a zoom gesture) is not taken as a click.
     */
    protected float _scale;
    private float _mscale;

    protected int[] _cursor = {688, 23, 16, -16};
    protected int[] mTextureIV = new int[4];
    /**
     * Stays true until the first renderTex, which calls Load exactly once.
     */
    boolean should_load = true;

	/**
	 * Set when ACTION_DOWN lands on a button, so the following move events are consumed too.
	 */
	private boolean on_area_click;
    /**
     * True from the moment a fetch thread is scheduled until it finishes parsing; it stops
     * renderTex from starting a second thread.
     */
    private boolean request_process;
    /**
     * Static, so one lock is shared by every instance; it guards _ranks, mMyOwnRank, empty_users
     * and the two tables between the fetch thread and drawing.
     */
    static final Object _sync = new Object();
    /**
     * Index 0 refreshes, 1 pages left and 2 pages right; onTouchEvent passes the same index to
     * doClick.
     */
    private InternalButton[] mButtons = new InternalButton[3];
    /**
     * First index into _ranks shown on the table, always page * items_per_page after a click.
     */
    int start_index;

    private static Paint pDashLine;
    private static Paint paintRoboBold;
    private static Paint paintRoboLight;
    private static Paint paintBaloon;
    private static Bitmap bmpAchiv;
    public PageObjectChampionRankElement mSett;
    private static Typeface mTypefaceRoboLight;
    private static Typeface mTypefaceRoboBold;
    /**
     * Saved under the "sve" key and restored in Load, but only into an array that already exists.
     */
    char[] _enter_answer;
    UserRank[] _ranks;
    int items_per_page = 20;
    int page;
    private float _w;

    /**
     * Set when the rank payload is "0" or cannot be decoded; it shows the no-players text and
     * stops renderTex from requesting again until reload or a click clears it.
     */
    boolean empty_users;

    /**
     * Only resource ids are stored for the buttons; their bitmaps are read in renderTex just
     * before the first request.
     */
    public ChampionatRankTable(AngleSurfaceView v, Context c, PageScreen parent, PageObjectElement element){
        super(parent, element, false);
        mSett = (PageObjectChampionRankElement)element;
        _w = mSett.width;
        mButtons[0] = new InternalButton(R.drawable.icn_refresh);
        mButtons[1] = new InternalButton(R.drawable.icn_left);
        mButtons[2] = new InternalButton(R.drawable.icn_right);
    }

    /**
     * Walks every page of the magazine and resets the first rank-table element found on each one.
     * Data is cleared under the lock, so the parent's texture reload makes renderTex start a fresh
     * fetch. The old tables are kept until new rows are parsed.
     */
    public static void reload() {
        for (int p = 0; p < Game.mMagazineUI.mPageView.Magazine.pages.size(); p++) {
            for (int e = 0; e < Game.mMagazineUI.mPageView.Magazine.pages.get(p).elements.size(); e++) {
                PageElement el = Game.mMagazineUI.mPageView.Magazine.pages.get(p).elements.get(e);
                if (el instanceof PageObjectChampionRankElement) {
                    ChampionatRankTable _o = (ChampionatRankTable)Game.mMagazineUI.mPageView.getPageObject((PageObjectChampionRankElement)el);
                    synchronized (_sync) {
                        _o.mMyOwnRank = null;
                        _o._ranks = null;
                        _o.empty_users = false;
                    }
                    _o._parent.reloadTexture();
                    // Leaves only the element loop, so at most one rank table per page is reset,
                    // and the scan goes on with the next page.
                    break;
                }
            }
        }
    }

    /**
     * Called each time the parent redraws its texture. It loads the saved state on the first call,
     * draws the current content, and when data is missing starts the background fetch that later
     * triggers another redraw.
     */
    @Override
    public void renderTex(Paint p, Canvas c, float absoluteX, float absoluteY, float w,
                          float h, float scale, float cropX, float cropY) {
        if (should_load)
            Load();

        // Uses the smaller of h and the scale that fits the full table width into w.
        float s = Math.min(h, w / _w);
        renderCells(p, c, absoluteX, absoluteY, _tileSize * s, s);

		// Either piece missing starts a fetch; once both are set, later calls only draw.
		if (_ranks == null || mMyOwnRank == null){
            if (request_process || empty_users){
                return;
            }

			// Set on the drawing thread before the worker starts, so a redraw that comes before
			// the thread runs does not start another one.
			request_process = true;

            // Bitmaps are read again if another instance's release recycled them.
            for (int b = 0; b < mButtons.length; b++) {
                if (mButtons[b].bmp == null || mButtons[b].bmp.isRecycled()) {
                    mButtons[b].bmp = DBUtil.readMemoryFriendlyBitmapFromAssets(mButtons[b].resourseId);
                }
            }

			// The worker makes two requests in a row, "rankz" and then "userrank", and parses each
			// one inside _sync. update records whether either changed anything, so the texture is
			// reloaded once at the end.
			new Thread(new Runnable(){
				@Override
				public void run() {
						boolean update = false;
					// The request runs on a worker thread without holding _sync. Only the parsing
					// holds it, so renderCells waits rather than drawing a half-filled rank list.
					String champ_id = DBUtil.encrypt(Game.getHash() + "," + _parent.Magazine.id);
					String res = Championship.requestUrl(new String[]{"e", "d"},
							new String[]{"rankz", champ_id });
					synchronized (_sync) {
					// Empty replies and replies containing "<" are skipped; _ranks stays null and
					// the next render asks again.
					if (res != null && res.length() > 0 && !res.contains("<")){
						String json;
						try{
							// The reply is Base64 text that decompresses to the row list; any
							// decoding failure is handled exactly like the "0" answer.
							json = DBUtil.decompressZip(Base64.decode(res));
						}
						catch (Exception e){ json = "0";}

						// The return leaves run entirely, so the "userrank" request is skipped and
						// mMyOwnRank stays null; empty_users is what keeps renderTex from looping.
						if ("0".equals(json)){
							empty_users = true;
							request_process = false;
							return;
						}


						// Rows are split on "~" and fields on ","; the -1 limit keeps trailing
						// empty fields, so the fixed positions up to index 21 stay addressable.
						// Each row needs at least 22 fields.
						String[] rows = json.split("~");
						_ranks = new UserRank[rows.length];
						for (int i = 0; i < rows.length; i++){
							String[] elems = rows[i].split(",", -1);
							// Field layout: 0 player id, 1 score, 2–5 games/wins/loses/draws, 7–17
							// achievements, 18 name, 19 Google name, 20 Elo, 21 overall time;
							// field 6 is not read. place is -1 because places are computed from
							// scores at draw time.
							_ranks[i] = new UserRank(elems[0], Integer.parseInt(elems[1]), -1, 
									Integer.parseInt(elems[2]), //games
									Integer.parseInt(elems[3]), //wins
									Integer.parseInt(elems[4]), //loses
									Integer.parseInt(elems[5]), //draws
									elems[18], //name
							elems[19], //google name
									Integer.parseInt(elems[20]), //Elo rank
									Integer.parseInt(elems[21]));//overallTime
							// unlock is false because these are other players' counts, shown only
							// and never unlocked for the local player.
							_ranks[i].setAchievements(Integer.parseInt(elems[7]),
									Integer.parseInt(elems[8]),
									Integer.parseInt(elems[9]),
									Integer.parseInt(elems[10]),
									Integer.parseInt(elems[11]),
									Integer.parseInt(elems[12]),
									Integer.parseInt(elems[13]),
									Integer.parseInt(elems[14]),
									Integer.parseInt(elems[15]),
									Integer.parseInt(elems[16]),
									Integer.parseInt(elems[17]), false);
						}

                        // resolveName may start an asynchronous Play Games lookup per row, and
                        // each lookup reloads the parent texture when it completes.
                        for (UserRank r : _ranks) {
                            if (r != null) {
                                r.resolveName();
                            }
                        }

						// The old tables hold cells tied to the previous UserRank objects, so they
						// are emptied and nulled; renderCells rebuilds them from the new list and
						// the current start_index.
						if (mRankTable != null){
							mRankTable.release();
							mRankTable = null;
						}
						if (mMyRankTable != null){
							mMyRankTable.release();
							mMyRankTable = null;
						}

                        update = true;
					}
					}
					// The own-rank request uses the same encrypted "hash,magazine id" pair as the
					// list request.
					champ_id = DBUtil.encrypt(Game.getHash() + "," + _parent.Magazine.id);
					res = Championship.requestUrl(new String[]{"e", "d"}, new String[]{"userrank", champ_id });
					synchronized (_sync) {
					// "0" or "-1" produces a placeholder with null id and names. It ends the
					// loading state, while renderCells skips the personal table for it.
					if ("0".equals(res) || "-1".equals(res))
					{
						// нет пользователя
						mMyOwnRank = new UserRank(null, 0, 0, 0, 0, 0, 0, null, null, 0, 0);
                        update = true;
					}
					else if (res != null && res.length() > 0 && !res.contains("<")){
						// Decrypted field layout: 0 place, 1–4 games/wins/loses/draws, 5 score, 7
						// Elo, 8–18 achievements, 19 overall time; field 6 is not read.
						String[] elems = DBUtil.decrypt(res).split(",");
						mMyOwnRank = new UserRank(Game.mCurrentPlayerID, //0
								Integer.parseInt(elems[5]), //1 score
								Integer.parseInt(elems[0]), // 2 g_place
								Integer.parseInt(elems[1]), // 3 games
								Integer.parseInt(elems[2]), // 4 wins
								Integer.parseInt(elems[3]), // 5 loses
								Integer.parseInt(elems[4]), // 6 draws
								"", //name = 7
								"",//google name 8
								Integer.parseInt(elems[7]), //elo rank 9
								Integer.parseInt(elems[19]));//overallTime // 10
						
						// unlock is true here: each positive slot that has a matching Play Games
						// achievement is unlocked for the local player.
						mMyOwnRank.setAchievements(Integer.parseInt(elems[8]),
								Integer.parseInt(elems[9]),
								Integer.parseInt(elems[10]),
								Integer.parseInt(elems[11]),
								Integer.parseInt(elems[12]),
								Integer.parseInt(elems[13]),
								Integer.parseInt(elems[14]),
								Integer.parseInt(elems[15]),
								Integer.parseInt(elems[16]),
								Integer.parseInt(elems[17]),
								Integer.parseInt(elems[18]), true);
                        update = true;
					}
                    // request_process is cleared last and inside the lock, so a render can only
                    // start a new fetch after both parts have been handled.
                    if(update)
						_parent.reloadTexture();
					request_process = false;
				}
				}
			}, "Champ Rank Thread").start();
		}
    }

    /**
     * Shows the loading or no-players text when data is missing; otherwise, under the lock, builds
     * the tables if needed and draws the rank table, the button row and the personal result. The s
     * argument scales all unscaled layout units.
     */
    private void renderCells(Paint p, Canvas c, float absoluteX, float absoluteY, float height, float s){
        Paint _p = new Paint();
        if (bmpAchiv == null || bmpAchiv.isRecycled())
            bmpAchiv = DBUtil.readMemoryFriendlyBitmapFromAssets(R.drawable.achievements_small_icons);
        // A null typeface stands for "paints not created", since initPaints creates all of them
        // together.
        if (mTypefaceRoboLight == null)
            initPaints();
        paintBaloon.setTextSize(9 * s);

        float w = mSett.width * s;
        float padding = s * 10;
        float y = absoluteY;
        // This check runs without the lock so the waiting text never blocks on the fetch thread;
        // the text is centred at _w * s / 2 and 300 * s down.
        if (_ranks == null || mMyOwnRank == null){
            paintRoboLight.setTextSize(64 * s);
            paintRoboLight.setTextAlign(Paint.Align.CENTER);
            String tostr = "";
            if(empty_users)
                tostr = Game.r.getString(R.string.no_players);
            else
                tostr = Game.r.getString(R.string.loading);
            c.drawText(tostr, absoluteX + _w * s / 2, absoluteY + 300 * s, paintRoboLight);
            return;
        }

		// Checked again under the lock because doClick or reload may null the data between the
		// first check and here.
		synchronized (_sync) {
			if (_ranks == null || mMyOwnRank == null)
				return;
			paintRoboBold.setTextSize(60 * s);
			paintRoboBold.setColor(0xFFFFFFFF);
			paintRoboLight.setTextSize(60 * s);
			paintRoboLight.setColor(0xFFFFFFFF);
			// Built once per load. A page change clears the data in doClick, so the table is
			// rebuilt after the next fetch with the new start_index.
			if (mRankTable == null) {
				mRankTable = new Table(mSett.width);
				// Header cells are plain text; the column widths are fractions of mSett.width and
				// add up to 0.99.
				TableRow tr = new TableRow(70, 10);
				tr.addCell(new TableCell(Game.r.getString(R.string.rank_head_pos), 0.05f, true));
				tr.addCell(new TableCell(Game.r.getString(R.string.rank_head_name), 0.22f, true));
				tr.addCell(new TableCell(Game.r.getString(R.string.rank_head_score), 0.05f, true));
				tr.addCell(new TableCell(Game.r.getString(R.string.rank_head_overalltime), 0.11f, true));
				tr.addCell(new TableCell(Game.r.getString(R.string.rank_head_games), 0.06f, true));
				tr.addCell(new TableCell(Game.r.getString(R.string.rank_head_wins), 0.06f, true));
				tr.addCell(new TableCell(Game.r.getString(R.string.rank_head_loses), 0.06f, true));
				tr.addCell(new TableCell(Game.r.getString(R.string.rank_head_draws), 0.05f, true));
				tr.addCell(new TableCell("  " + Game.r.getString(R.string.rank_head_elo), 0.08f, true));
				tr.addCell(new TableCell(Game.r.getString(R.string.rank_head_achiv), 0.25f, true));

				mRankTable.addRow(tr);

                // Places are dense ranks over the score order: the number rises only when a score
                // differs from the previous positive score. Scores 50, 50, 40 give places 1, 1, 2.
                int pplace = -1;
                int place = 1;

				// Replays the place counter over the rows before the page, so page 2 continues the
				// numbering from page 1 instead of restarting at 1.
				if (start_index > 0){
	                for (int i = 0; i < start_index; i++) {
						if (pplace > 0 && pplace != _ranks[i].score){
	                        place++;
						}
						pplace = _ranks[i].score;
	                }
				}

                for (int i = start_index; i < start_index + items_per_page && i < _ranks.length; i++) {
                    if (pplace > 0 && pplace != _ranks[i].score){
                        place++;
                    }
                    pplace = _ranks[i].score;
                    paintRoboBold.setTextAlign(Paint.Align.RIGHT);
                    String sp = "" + place;
                    // Players with score 0 get an empty place cell.
                    if (_ranks[i].score == 0)
                        sp = "";
                    TableRow row = new TableRow(50, 5);
                    row.addCell(new TableCell(sp, paintRoboBold, Paint.Align.RIGHT, PageObjectChampionGamesElement.dark_deep_gray, 0.05f));
                    // Names in places 1 to 3, ties included, are drawn light green.
                    row.addCell(new TableCell(_ranks[i].getName(), paintRoboBold, Paint.Align.LEFT, place <= 3 ? PageObjectChampionGamesElement.light_green : PageObjectChampionGamesElement.dark_green, 0.22f));
                    row.addCell(new TableCell("" + _ranks[i].score, paintRoboBold, Paint.Align.RIGHT, PageObjectChampionGamesElement.light_blue, 0.05f));
                    row.addCell(new TableCell("" + _ranks[i].getOverallTime(), paintRoboBold, Paint.Align.RIGHT, PageObjectChampionGamesElement.dark_gray_green, 0.11f));
                    row.addCell(new TableCell("" + _ranks[i].games, paintRoboBold, Paint.Align.RIGHT, PageObjectChampionGamesElement.dark_yellow, 0.06f));
                    row.addCell(new TableCell("" + _ranks[i].wins, paintRoboBold, Paint.Align.RIGHT, PageObjectChampionGamesElement.light_green, 0.06f));
                    row.addCell(new TableCell("" + _ranks[i].loses, paintRoboBold, Paint.Align.RIGHT, PageObjectChampionGamesElement.light_red, 0.06f));
                    row.addCell(new TableCell("" + _ranks[i].draws, paintRoboBold, Paint.Align.RIGHT, PageObjectChampionGamesElement.dark_gray, 0.05f));
                    row.addCell(new TableCell("" + _ranks[i].EloRank, paintRoboBold, Paint.Align.RIGHT, PageObjectChampionGamesElement.dark_magenta, 0.08f));
                    // Empty text with a rank attached makes Table.draw overlay the achievement
                    // icons; width 0.25 selects the compact one-icon-per-slot layout.
                    row.addCell(new TableCell("", paintRoboBold, PageObjectChampionGamesElement.dark_deep_blue, 0.25f, _ranks[i]));
                    mRankTable.addRow(row);
                }
			}

			mRankTable.draw(c, s, absoluteX, absoluteY, paintBaloon);


            // The button row starts two paddings below the table's scaled height.
            y += mRankTable.height(s) + 2 * padding;

			// Button rectangles are stored relative to the table origin, because onTouchEvent
			// subtracts _dx and _dy from the screen point before comparing. Refresh sits 135 * s
			// from the right edge, left at 0, right at 155 * s, each 128 * s square.
			mButtons[0].x = _w * s - 135 * s;
			mButtons[0].y = y - absoluteY;
			mButtons[0].w = 128 * s;
			mButtons[0].h = 128 * s;

			mButtons[1].x = 0;
			mButtons[1].y = y - absoluteY;
			mButtons[1].w = 128 * s;
			mButtons[1].h = 128 * s;

			mButtons[2].x = 155 * s;
			mButtons[2].y = y - absoluteY;
			mButtons[2].w = 128 * s;
			mButtons[2].h = 128 * s;

			drawButton(Game.r.getString(R.string.refresh), c, paintBaloon, paintRoboBold, absoluteX + mButtons[0].x, y, mButtons[0].w, mButtons[0].h, s, mButtons[0].bmp);
            drawButton(Game.r.getString(R.string.refresh), c, paintBaloon, paintRoboBold, absoluteX + mButtons[1].x, y, mButtons[1].w, mButtons[1].h, s, mButtons[1].bmp);
            drawButton(Game.r.getString(R.string.refresh), c, paintBaloon, paintRoboBold, absoluteX + mButtons[2].x, y, mButtons[2].w, mButtons[2].h, s, mButtons[2].bmp);
            // The placeholder rank has a null google_id, so no personal table is drawn for a
            // player without a server result.
            if (mMyOwnRank.name != null && mMyOwnRank.google_id != null){
				if (mMyRankTable == null){
					mMyRankTable = new Table(mSett.width);
					TableRow tr = new TableRow(70, 10);
					tr.addCell(new TableCell(Game.r.getString(R.string.rank_head_pos), 0.1f, true));
					tr.addCell(new TableCell(Game.r.getString(R.string.rank_head_games), 0.1f, true));
					tr.addCell(new TableCell(Game.r.getString(R.string.rank_head_wins), 0.1f, true));
					tr.addCell(new TableCell(Game.r.getString(R.string.rank_head_loses), 0.1f, true));
					tr.addCell(new TableCell(Game.r.getString(R.string.rank_head_draws), 0.1f, true));
					tr.addCell(new TableCell(Game.r.getString(R.string.rank_head_elo), 0.15f, true));
					tr.addCell(new TableCell(Game.r.getString(R.string.rank_head_score), 0.1f, true));
					tr.addCell(new TableCell(Game.r.getString(R.string.rank_head_overalltime), 0.25f, true));

					mMyRankTable.addRow(tr);

					// The taller row carries the numbers; the next row spans the full width (1f),
					// which makes drawAchives repeat each icon once per count.
					TableRow row = new TableRow(100, 20);
					row.addCell(new TableCell("" + mMyOwnRank.place, paintRoboBold, Paint.Align.RIGHT, PageObjectChampionGamesElement.dark_deep_gray, 0.1f));
					row.addCell(new TableCell("" + mMyOwnRank.games, paintRoboBold, Paint.Align.RIGHT, PageObjectChampionGamesElement.dark_yellow, 0.1f));
					row.addCell(new TableCell("" + mMyOwnRank.wins, paintRoboBold, Paint.Align.RIGHT, PageObjectChampionGamesElement.light_green, 0.1f));
					row.addCell(new TableCell("" + mMyOwnRank.loses, paintRoboBold, Paint.Align.RIGHT, PageObjectChampionGamesElement.light_red, 0.1f));
					row.addCell(new TableCell("" + mMyOwnRank.draws, paintRoboBold, Paint.Align.RIGHT, PageObjectChampionGamesElement.dark_gray, 0.1f));
					row.addCell(new TableCell("" + mMyOwnRank.EloRank, paintRoboBold, Paint.Align.RIGHT, PageObjectChampionGamesElement.dark_magenta, 0.15f));
					row.addCell(new TableCell("" + mMyOwnRank.score, paintRoboBold, Paint.Align.RIGHT, PageObjectChampionGamesElement.dark_blue, 0.1f));
					row.addCell(new TableCell(mMyOwnRank.getOverallTime(), paintRoboBold, Paint.Align.RIGHT, PageObjectChampionGamesElement.dark_gray_green, 0.25f));
					mMyRankTable.addRow(row);

					TableRow rowt = new TableRow(100, 10);
					rowt.addCell(new TableCell("", paintRoboBold, PageObjectChampionGamesElement.dark_deep_blue, 1f, mMyOwnRank));
					mMyRankTable.addRow(rowt);
				}

	            paintRoboLight.setTextSize(48 * s);
	            paintRoboLight.setColor(mSett.pos_tab_color.getColor());
	            // The title is 200 * s below the rank table; the buttons end 148 * s below it, so
	            // the title clears them. The dashed line comes 50 * s lower and the table another
	            // 20 * s below.
	            float title_y = mRankTable.height(s) + absoluteY + 200 * s;
	            c.drawText(Game.r.getString(R.string.rank_your_result), absoluteX + padding, title_y, paintRoboLight);
	            paintRoboLight.setTextSize(24 * s);
	            paintRoboLight.setColor(mSett.pos_tab_color.getColor());
	            float line_y = title_y + 50 * s;
	            c.drawLine(absoluteX, line_y, absoluteX + w, line_y, pDashLine);
	            mMyRankTable.draw(c, s, absoluteX, line_y + 20 * s, paintBaloon);
			}
		}
    }

    /**
     * All four getters create the whole paint set on first use, so any one of them is enough to
     * initialise the others.
     */
    public static Paint getRoboLight(){
        if (paintRoboLight == null)
            initPaints();
        return paintRoboLight;
    }

    public static Paint getRoboBold(){
        if (paintRoboBold == null)
            initPaints();
        return paintRoboBold;
    }

    public static Paint getBaloonPaint(){
        if (paintBaloon == null)
            initPaints();
        return paintBaloon;
    }

    public static Paint getDashLinePaint(){
        if (pDashLine == null)
            initPaints();
        return pDashLine;
    }

    /**
     * Loads two fonts from assets and builds the shared paints. The two text paints are TextPaint,
     * which drawBaloon relies on when it casts for ellipsizing. Calling it again replaces every
     * shared paint.
     */
    public static void initPaints(){
        mTypefaceRoboLight = Typeface.createFromAsset(Game.Instance.getAssets(), "robotocl.ttf");
        mTypefaceRoboBold = Typeface.createFromAsset(Game.Instance.getAssets(), "robotocb.ttf");
        paintRoboLight = new TextPaint();
        paintRoboLight.setColor(0xFFFFFFFF);
        paintRoboLight.setStyle(Paint.Style.FILL);
        paintRoboLight.setLinearText(true);
        paintRoboLight.setAntiAlias(true);
        paintRoboLight.setTextAlign(Paint.Align.LEFT);

        paintRoboLight.setTypeface(mTypefaceRoboLight);

        paintRoboBold = new TextPaint();
        paintRoboBold.setColor(0xFFFFFFFF);
        paintRoboBold.setStyle(Paint.Style.FILL);
        paintRoboBold.setLinearText(true);
        paintRoboBold.setAntiAlias(true);
        paintRoboBold.setTextAlign(Paint.Align.LEFT);
        paintRoboBold.setTypeface(mTypefaceRoboBold);

        paintBaloon = new Paint();
        paintBaloon.setColor(PageObjectChampionRankElement.dark_gray.getColor());
        paintBaloon.setStyle(Paint.Style.FILL);
        paintBaloon.setAntiAlias(true);
        paintBaloon.setFilterBitmap(true);

        paintBaloon.setTypeface(mTypefaceRoboBold);

        pDashLine = new Paint();
        pDashLine.setStyle(Paint.Style.STROKE);
        pDashLine.setColor(PageObjectChampionRankElement.dark_gray.getColor());
    }

    /**
     * Right-aligns achievement icons between x and end, cut from a sprite strip with one 64-pixel
     * column per slot. Compact mode draws one icon per positive slot, with an "xN" label when N >
     * 1; trophy mode repeats the icon N times. For 3 icons of size 40, xoff = end − 120 − 13.3.
     */
    private void drawAchives(Canvas c, float s, float x, float y, float end, float end_y, UserRank r, Paint paintBaloon, boolean trophy, float ach_size){
        int c_achives = r.countAchives(trophy);
        paintBaloon.setColor(0xFFFFFFFF);
        float xoff = end - c_achives * ach_size - ach_size / 3 ;
        // Vertical centre of the cell, moved up by ach_size / 2.5 so the icon sits around the
        // middle.
        y = (end_y - y) / 2 - ach_size / 2.5f + y ;
        int i = 0;
        // Only positive slots are drawn, matching countAchives, so xoff leaves exactly enough
        // room.
        for (int a = 0; a < r.achievements.length; a++){
            if (r.achievements[a] <= 0)
                continue;
            if (bmpAchiv == null || bmpAchiv.isRecycled())
                continue;
            if (!trophy){
                c.drawBitmap(bmpAchiv, new Rect(a * 64, 0, a * 64 + 64, 64),
                        new RectF(xoff + ach_size * i, y - ach_size * 0.1f, xoff + ach_size * i + ach_size, y + ach_size - ach_size * 0.1f), paintBaloon);
                if (r.achievements[a] > 1){
                    c.drawText("x" + r.achievements[a], xoff + ach_size * i + s * 2, y, paintBaloon);
                }
                i++;
            }
            else{
                for(int t = 0; t < r.achievements[a]; t++){
                    c.drawBitmap(bmpAchiv, new Rect(a * 64, 0, a * 64 + 64, 64),
                            new RectF(xoff + ach_size * i, y, xoff + ach_size * i + ach_size, y + ach_size), paintBaloon);
                    i++;
                }
            }
        }
    }

    /**
     * Header cells are drawn as plain text. Other cells are drawn as a coloured balloon with their
     * paint and alignment; a non-null rank adds achievement icons, and a width of exactly 1 picks
     * the trophy layout.
     */
    class TableCell{
        String text;
        float width;
        boolean header;
        public Paint.Align allgn = Paint.Align.LEFT;
        public Paint paint;
        ElementColor color;
        UserRank rank;
        public TableCell(String text, float width, boolean header){
            this.text = text;
            this.color = color;
            this.width = width;
            this.header = header;
        }
        public TableCell(String text, Paint paint, Paint.Align allgn, ElementColor color, float width){
            this.text = text;
            this.color = color;
            this.width = width;
            this.allgn = allgn;
            this.paint = paint;
        }

        public TableCell(String text, Paint paint, ElementColor color, float width, UserRank rank){
            this.text = text;
            this.color = color;
            this.width = width;
            this.paint = paint;
            this.rank = rank;
        }
    }

    /**
     * Height and spacing are unscaled units that Table multiplies by the draw scale; spacing is
     * also the horizontal gap before each cell's right edge.
     */
    class TableRow{
        float x;
        float y;
        float w;
        float height;
        float spacing;
        ArrayList<TableCell> cells = new ArrayList<TableCell>();

        public TableRow(float height, float spacing){
            this.height = height;
            this.spacing = spacing;
        }

        public void addCell(TableCell cell){
            cells.add(cell);
        }
    }

    /**
     * width is the unscaled table width; each cell's width is a fraction of it.
     */
    class Table{
        ArrayList<TableRow> rows = new ArrayList<TableRow>();
        float width;

        public Table(float width){
            this.width = width;
        }

        public void addRow(TableRow row){
            rows.add(row);
        }

        public void draw(Canvas c, float s, float x, float y, Paint paintBaloon){
            float _x = x;
            float _y = y;
            for (int r = 0; r < rows.size(); r++){
                TableRow row = rows.get(r);
                if (r == 0){
                    paintRoboLight.setTextSize(20 * s);
                    paintRoboLight.setColor(mSett.pos_tab_color.getColor());
                    paintRoboLight.setTextAlign(Paint.Align.LEFT);
                    pDashLine.setPathEffect(new DashPathEffect(new float[]{10 * s, 10 * s}, 0));
                    pDashLine.setStrokeWidth(4 * s);
                }
                _x = x;
                for(int i = 0; i < row.cells.size(); i++){
                    TableCell cell = row.cells.get(i);
                    float cell_w = cell.width * width * s;
                    if (cell.header){
                        c.drawText(cell.text, _x, _y + 20 * s, paintRoboLight);
                    }
                    else{
                        // The paint is shared by every cell, so alignment, size and colour are set
                        // again for each cell before drawing.
                        cell.paint.setTextAlign(cell.allgn);
                        cell.paint.setTextSize(row.height * 0.72f * s);
                        cell.paint.setColor(0xFFFFFFFF);
                        drawBaloon(c, s, cell.text, _x, _y, _x + cell_w - row.spacing * s, _y + row.height * s, cell.color, cell.paint, paintBaloon);
                        if (cell.rank != null)
                            drawAchives(c, s, _x, _y, _x + cell_w - row.spacing * s, _y + row.height * s, cell.rank, paintBaloon, cell.width == 1, row.height * 0.8f * s);
                    }
                    _x += cell_w;
                }
                if (r == 0){
                    c.drawLine(x, _y + 40 * s, x + width * s, _y + 40 * s, pDashLine);
                }
                _y += row.height * s + row.spacing * s;
            }
        }

        /**
         * Drops the rank references and empties the table; callers null the table afterwards and
         * build a new one.
         */
        public void release(){
            for (int i = 0; i < rows.size(); i++){
                TableRow row = rows.get(i);
                for (int c = 0; c < row.cells.size(); c++){
                    row.cells.get(c).rank = null;
                }
                row.cells.clear();
            }
            rows.clear();
        }

        /**
         * Sums scaled height plus spacing per row. A header (70 + 10) with 20 rows of 50 + 5 gives
         * 1180 at s = 1.
         */
        public float height(float s){
            float h = 0;
            for (int r = 0; r < rows.size(); r++){
                TableRow row = rows.get(r);
                h += row.height * s + row.spacing * s;
            }
            return h;
        }
    }

    /**
     * The rectangle is in table-relative canvas units and rewritten on every draw; bmp is read
     * lazily from resourseId.
     */
    class InternalButton{
        float x;
        float y;
        float w;
        float h;
        int resourseId;
        Bitmap bmp;
        public InternalButton(int resourseId){
            this.resourseId = resourseId;
        }
    }


    /**
     * One leaderboard row or the player's own result. name is filled in by resolveName, and
     * getName prefers gname when it is non-empty.
     */
    public class UserRank{
        String name = "";
        String google_id;
        String rname;
        String gname;
        int score;
        /**
         * Eleven slots; the index is both the argument position in setAchievements and the sprite
         * column in drawAchives.
         */
        int[] achievements = new int[11];
        int place;
        int games;
        int wins;
        int loses;
        int draws;
        int EloRank;

        public int overallTime;

        public UserRank(String google_id, int score, int place, int games, int wins, int loses, int draws, String rname, String gname, int EloRank, int overallTime){
            this.google_id = google_id;
            this.score = score;
            this.place = place;
            this.games = games;
            this.wins = wins;
            this.loses = loses;
            this.draws = draws;
            this.rname = rname;
            this.gname = gname;
            this.EloRank = EloRank;
            this.overallTime = overallTime;
        }

        public UserRank(String google_id, int score, int place){
            this.google_id = google_id;
            this.score = score;
            this.place = place;
        }

        /**
         * Runs on the fetch thread while it holds _sync. With no Google name but a player id, it
         * asks Play Games for the player: on success it takes the display name and downloads the
         * icon if user/<id>.jpg is not cached; on another status or an exception it falls back to
         * rname. The parent texture is reloaded either way. Without an id it uses rname right
         * away.
         */
        private void resolveName() {
            if (gname.length() == 0 && google_id != null && google_id.length() > 0) {
                PendingResult<Players.LoadPlayersResult> pr = Games.Players.loadPlayer(Game.Instance.getApiClient(), google_id);
                pr.setResultCallback(new ResultCallback<Players.LoadPlayersResult>() {
                    @Override
                    public void onResult(Players.LoadPlayersResult loadPlayersResult) {
                        if (loadPlayersResult == null) {
                            return;
                        }

                        try {
                            Log.i(Game.TAG, "PlayGames: getPlayerImage  load players on result ");
                            Status status = loadPlayersResult.getStatus();
                            if (status.getStatusCode() == GamesStatusCodes.STATUS_OK) {
                                Log.v(Game.TAG, "Load player Status: " + status.getStatusMessage());
                                PlayerBuffer buffer = loadPlayersResult.getPlayers();
                                // Only the first player in the buffer is read, and the buffer is
                                // released after the icon check.
                                Player player = buffer.get(0);
                                name = player.getDisplayName();
                                String filepath = DBUtil.appFolder(Game.Instance) + File.separator + "user" + File.separator + google_id + ".jpg";
                                File icon = new File(filepath);
                                if (!icon.exists())
                                    DBUtil.downloadPlayerIcon(player.getIconImageUri(), Game.Instance, google_id);
                                buffer.release();
                            }
                            else{
                                name = rname;
                            }
                        }
                        catch (Exception e){
                            DBUtil.postError(e);
                            name = rname;
                        }
                        finally{
                            if(_parent != null)
                                _parent.reloadTexture();
                        }
                    }
                });
            } else {
                name = rname;
                _parent.reloadTexture();
            }
        }

        /**
         * Stores the eleven counts in order. With unlock set, each positive count whose slot has a
         * matching Play Games id is unlocked; slots 4 to 6 are stored only.
         */
        public void setAchievements(int a1, int a2, int a3, int a4, int a5, int a6, int a7, int a8, int a9, int a10, int a11, boolean unlock){
            achievements[0] = a1;
            achievements[1] = a2;
            achievements[2] = a3;
            achievements[3] = a4;
            achievements[4] = a5;
            achievements[5] = a6;
            achievements[6] = a7;
            achievements[7] = a8;
            achievements[8] = a9;
            achievements[9] = a10;
            achievements[10] = a11;

            if (unlock){
                if (a1 > 0)
                    Game.unlockAchivement(Game.r.getString(R.string.achievement_1_place_championship));
                if (a2 > 0)
                    Game.unlockAchivement(Game.r.getString(R.string.achievement_2_place));
                if (a3 > 0)
                    Game.unlockAchivement(Game.r.getString(R.string.achievement_3_place));
                if (a7 > 0)
                    Game.unlockAchivement(Game.r.getString(R.string.achievement_5_wins_in_series));
                if (a8 > 0)
                    Game.unlockAchivement(Game.r.getString(R.string.achievement_10_wins_in_series));
                if (a9 > 0)
                    Game.unlockAchivement(Game.r.getString(R.string.achievement_best_daily_time));
                if (a10 > 0)
                    Game.unlockAchivement(Game.r.getString(R.string.achievement_best_time));
                if (a11 > 0)
                    Game.unlockAchivement(Game.r.getString(R.string.achievement_100_wins));
            }
        }

        /**
         * Trophy mode sums the positive counts, compact mode counts positive slots: {2, 0, 1}
         * gives 3 and 2.
         */
        public int countAchives(boolean trophy){
            int total = 0;
            for (int i = 0; i < achievements.length; i++){
                if(achievements[i] > 0 && trophy)
                    total += achievements[i];
                else if (achievements[i] > 0)
                    total++;
            }
            return total;
        }

        private String getOverallTime(){
            return Championship.getTimeResult(overallTime);
        }

        public String getName(){
            String n = gname.length() > 0 ? gname : name;
            return n;
        }
     }

    /**
     * width and height are the right and bottom edges, not sizes. It draws a half-tone shape, then
     * the full-colour shape inset by 3 * s at the right and bottom, which leaves an offset shadow.
     * The extra rectangles square off the bottom-right corner, and the corner radius is 20% of the
     * height.
     */
    public static void drawBaloon(Canvas c, float s, String text, float xstart, float ystart, float width, float height, ElementColor background, Paint paintText, Paint paintBubble){
        float triangle_w = 3 * s;
        paintBubble.setColor(background.getMultiplied(0.5f));
        c.drawRoundRect(new RectF(xstart, ystart, width, height), 0.2f * (height - ystart), 0.2f * (height - ystart), paintBubble);
        c.drawRect(new RectF((width - xstart) / 2 + xstart, (height - ystart) / 2 + ystart, width, height), paintBubble);
        paintBubble.setColor(background.getColor());
        c.drawRoundRect(new RectF(xstart, ystart, width - triangle_w, height - triangle_w), 0.2f * (height - ystart), 0.2f * (height - ystart), paintBubble);
        c.drawRect(new RectF((width - xstart) / 2 + xstart, (height - ystart) / 2 + ystart, width - triangle_w, height - triangle_w), paintBubble);
        // Right-aligned text is anchored a quarter of the text size inside the right edge.
        // Left-aligned text starts half a text size in and is ellipsized to 85% of the width.
        if (paintText.getTextAlign() == Paint.Align.RIGHT)
            c.drawText(text, width - paintText.getTextSize() / 4, height - paintText.getTextSize() / 2.8f, paintText);
        else {
            float text_w = paintText.measureText(text);
            float wtxt = (width - xstart) * 0.85f;

            if (text_w > wtxt) {
                // The cast needs a TextPaint; the paints from initPaints passed as cell paints are
                // TextPaint instances.
                CharSequence tcs = TextUtils.ellipsize(text, (TextPaint) paintText, wtxt, TextUtils.TruncateAt.END);
                text = tcs.toString();
            }
            c.drawText(text, xstart + paintText.getTextSize() / 2, height - paintText.getTextSize() / 2.8f, paintText);
        }
    }

    /**
     * Fills a square with side h in dark magenta, then draws the icon inside a 128 * s box with a
     * 20 * s margin on every side.
     */
    public static void drawButton(String text, Canvas c, Paint paintBaloon, Paint paintText, float x, float y, float w, float h, float s, Bitmap bmp){
        paintBaloon.setColor(PageObjectChampionElement.dark_magenta.getColor());
        c.drawRect(new RectF(x, y, x + h, y + h), paintBaloon);
        float icn_size = 20 * s;

        if (bmp != null && !bmp.isRecycled()){
            c.drawBitmap(bmp, new Rect(0, 0, bmp.getWidth(), bmp.getHeight()),
                    new RectF(x + icn_size, y + icn_size, x + 128 * s - icn_size, y + 128 * s - icn_size), paintBaloon);
        }
    }

    /**
     * Records the object's screen offset, which touch handling subtracts, and the current scale,
     * which is compared between touch down and up.
     */
    @Override
    public void updatePageState(float dx, float dy, float scale) {
		_dx = dx + Settings.x * scale;
		_dy = dy + Settings.y * scale;
		_dw = _w * scale;
		_dh = _tileSize * scale;
		_scale = Settings.width * scale / _w;
    }

    /**
     * The game texture is bound only while the object is not done; after that only the base
     * drawing runs.
     */
    @Override
	public void draw(GL10 gl10) {
        if (isDone()){
            super.draw(gl10);
            return;
        }
		G.bindTexture(Game.mGameTexture, gl10, GL10.GL_LINEAR);
		super.draw(gl10);
	}
	
	@Override
	public void step(float sec) {
        super.step(sec);
    }

	/**
	 * DOWN is consumed only on a button hit, and MOVE follows that. UP counts as a click when the
	 * scale is unchanged and the finger moved under 20 pixels; the button is then found again, the
	 * object takes focus, and doClick runs.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()){
		case android.view.MotionEvent.ACTION_DOWN:
			on_area_click = false;
            int cx = (int) (ev.getX() - _dx);
            int cy = (int) (ev.getY() - _dy);
            for (int i = 0; i < mButtons.length; i++){
                if (cx > mButtons[i].x && cx < mButtons[i].x + mButtons[i].w){
                    if (cy > mButtons[i].y && cy < mButtons[i].y + mButtons[i].h){
                        on_area_click = true;
                        _mscale = _scale;
                        mClickPosition.mX = ev.getX();
                        mClickPosition.mY = ev.getY();
                        return true;
                    }
                }
            }
			return false;
		case android.view.MotionEvent.ACTION_MOVE:
            return on_area_click;
		case android.view.MotionEvent.ACTION_OUTSIDE:
			break;
		case android.view.MotionEvent.ACTION_UP:
			float dist = mClickPosition.distance(ev.getX(), ev.getY());
			if (_mscale == _scale && dist < 20){
                cx = (int) (ev.getX() - _dx);
                cy = (int) (ev.getY() - _dy);
                for (int i = 0; i < mButtons.length; i++){
                    if (cx > mButtons[i].x && cx < mButtons[i].x + mButtons[i].w
                            && cy > mButtons[i].y && cy < mButtons[i].y + mButtons[i].h){
                        _parent.focus(this);
                        doClick(cx, cy, i);
                        break;
                    }
                    else{
                        focused = false;
                    }
                }
			}
			break;
		}
		return false;
	}

    /**
     * The user count is read before the data is cleared, because it bounds the right-paging limit.
     * Clearing the data makes the next render fetch again and rebuild the tables.
     */
    private void doClick(int cx, int cy, int clicked) {
        int o_users = 0;
        if (_ranks != null)
            o_users = _ranks.length;
        synchronized (_sync) {
            _ranks = null;
            mMyOwnRank = null;
            empty_users = false;
        }
        if (clicked == 0){
            start_index = 0;
            page = 0;
            // Refresh also returns to page 0 and reloads ChampionatGames.
            ChampionatGames.reloadGame();
        }
        else if (clicked == 1){
            page--;
            // With no users, (0 − 1) / 20 truncates to 0 in Java, so paging right also stays on
            // page 0.
            page = page >= 0 ? page : 0;
        }
        else if (clicked == 2){
            page++;
            // Paging right is limited to (o_users - 1) / items_per_page. For 45 users at 20 per page the
            // last page is 2, starting at row 40.
            page = page > (o_users - 1) / items_per_page ? (o_users - 1) / items_per_page : page;
        }
        start_index = page * items_per_page;
        // This reload calls renderTex, which starts the fetch for the new start_index.
        _parent.reloadTexture();
    }

    /**
     * Joins _enter_answer into one string under "sve"; a null array is saved as an empty string.
     */
    @Override
    public ArrayList<String[]> GetSaveData() {
        ArrayList<String[]> result = new ArrayList<String[]>();
        String str = "";
        if (_enter_answer != null)
            for (char c : _enter_answer)
                str += c;

        result.add(new String[]{"sve", str});

        return result;
    }

    /**
     * Runs once. Saved characters are copied into the existing array up to its length, extra
     * characters are ignored, and nothing happens when the array is null.
     */
    @Override
    public void Load() {
        should_load = false;
        HashMap<String, String> tosave = CloudSaver.load(_parent.Magazine, this);

        if (tosave == null || tosave.size() == 0)
            return;

        String result = tosave.get("sve");
        if (result == null || _enter_answer == null)
            return;
        for(int i = 0; i < result.length(); i++) {
            if (i < _enter_answer.length)
                _enter_answer[i] = result.charAt(i);
        }
    }

    /**
     * bmpAchiv is static, so this recycles the icon strip for every instance; renderCells reads it
     * again when it finds it recycled.
     */
    @Override
    public void release(){
        if (bmpAchiv != null)
            bmpAchiv.recycle();
        bmpAchiv = null;
        super.release();
    }
}
