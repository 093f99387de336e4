/*
 * Draws a championship panel on a page canvas: the player's next ranked challenge game with both
 * players' balloons, avatars and states, or the player's rank summary when there is no next game,
 * followed by a table of past games. Three background requests, in a fixed order (games list, next
 * game, then personal rank only when no game exists), fill `_games`, `mNextGame` and `myRank`,
 * then ask the parent page to rebuild its texture. The canvas pass in renderCells records the play
 * button's position; the GL pass in draw and onTouchEvent then use that stored geometry with the
 * offsets from updatePageState. The static helpers find the live instance by walking the
 * magazine's pages so other code can force a refresh.
 */
package com.obnevo.puzzlemagazine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.MotionEvent;

import com.angle.AngleSurfaceView;
import com.angle.AngleVector;
import com.crosswordshop.R;
import com.obnevo.puzzlemagazine.model.ActiveComponentListener;
import com.obnevo.puzzlemagazine.model.ElementColor;
import com.obnevo.puzzlemagazine.model.PageElement;
import com.obnevo.puzzlemagazine.model.PageObjectChampionGamesElement;
import com.obnevo.puzzlemagazine.model.PageObjectElement;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.microedition.khronos.opengles.GL10;

/**
 * Registered as an active-component listener in the constructor, and removed from the parent in
 * release, so page buttons reach buttonPressed while the object is alive.
 */
public class ChallengeGames extends PageObject implements ActiveComponentListener {
	/**
	 * Holds one player's standing; the first constructor fills score and place, the second fills
	 * the game counts and Elo value shown in the no-game summary.
	 */
	public class UserRank{
		public UserRank(String google_id, int score, int place){
			this.google_id = google_id;
			this.score = score;
			this.place = place;
		}
		String gname, rname;
		public UserRank(String google_id,int games, int wins, int loses, int draws, float EloRank){
			this.google_id = google_id;
			this.games = games;
			this.wins = wins;
			this.loses = loses;
			this.draws = draws;
			this.EloRank = EloRank;
		}
		String google_id, name = "";
		int score, place;
		int games, wins, loses, draws;
		float EloRank;
		
		/**
		 * Returns gname when it has at least one character and otherwise name; gname is not set by
		 * either constructor, so it must be assigned before this is called.
		 */
		public String getName(){
			return gname.length()>0?gname:name;
		}
	}
	
	/**
	 * Static, so every instance shares these icons; updateGames reloads any that are null or
	 * recycled, which covers the recycling done in release.
	 */
	private static Bitmap bmpPlay, bmpThinking, bmpWait, bmpFinish;
	/**
	 * Set only by the request thread; when null, renderCells draws the rank summary instead of the
	 * game header and updateGames asks the server again.
	 */
	private RankGame mNextGame;
	private  UserRank myRank;
	/**
	 * True from a touch-down inside the play button until the finger lifts; draw uses it to show
	 * the button at a fixed half alpha instead of the blink.
	 */
	private boolean on_area_click;
	protected float _dw, _dy, _dx, _dh, _scale; // Drawer variables, updated in updatePageState
	private GamesTable[] _games;
	/**
	 * Guards `_games`, which the request thread rebuilds while the render pass iterates it.
	 */
	private final Object syncObj = new Object();
    /**
     * process_request keeps updateGames from starting a second request thread while one runs;
     * no_games is set when the server answers "-1" and stops further automatic requests until
     * reloadGame clears it.
     */
    private boolean process_request, no_games;
	
    public PageObjectChampionGamesElement mSett;
	private float _w;
    /**
     * The blink alpha moves by _blink_speed each step and reverses at the edges; _mscale is the
     * drawing scale captured at touch-down.
     */
    private float _alpha_blink, _blink_speed = 0.02f, _mscale;
    /**
     * Stored relative to the panel's top-left corner, so the touch test subtracts _dx/_dy from raw
     * event coordinates before comparing.
     */
    private float btn_x, btn_y, btn_width, btn_height; // Button parameters
    private boolean btn_active = false; // Is Button active at the moment
    private boolean in_move = false; // Moving screen
    private float _tileSize = 64;
    private AngleVector mClickPosition = new AngleVector();

    
    protected int[] _cursor = new int[] { 688, 23, 16, -16 }; // Cursor texture region
    protected int[] mTextureIV = new int[4];
	
    /**
     * df formats a game's date for the table; dparseFormat reads the server's "dd/MM/yy" fields in
     * both the games list and the next-game record.
     */
    private static final DateFormat df = new SimpleDateFormat("dd.MM");
    private static final DateFormat dparseFormat = new SimpleDateFormat("dd/MM/yy");
		
		/**
		 * One row of the past-games table, built from a single "~"-separated record of the games
		 * response; all getters turn stored values into display strings.
		 */
		private class GamesTable {
	    	GamesTable(Date date, int daily_rank, int my_result, int enemy_result, 
	    			float my_elo_change, float enemy_elo_change, String enemy_name, String enemy_google_name, 
	    			boolean isWinner, boolean isDraw){
	    		this.enemy_google_name = enemy_google_name;
	    		this.date = date;
	    		this.daily_rank = daily_rank;
	    		this.my_result = my_result;
	    		this.enemy_result = enemy_result;
	    		this.my_elo_change = my_elo_change;
	    		this.enemy_elo_change = enemy_elo_change;
	    		this.enemy_name = enemy_name;
	    		this.isWinner = isWinner;
	    		this.isDraw = isDraw;
	    	}
	    	String enemy_google_name;
	    	Date date;
	    	int daily_rank;
	    	int my_result;
	    	int enemy_result;
	    	float my_elo_change;
	    	float enemy_elo_change;
	    	String enemy_name;
	    	boolean isWinner, isDraw;
	    	public String getDate(){
	    		return df.format(date);
	    	}
	    	String getMyTimeResult(){
	    		return Championship.getTimeResult(my_result);
	    	}
	    	String getEnemyTimeResult(){
	    		return Championship.getTimeResult(enemy_result);
	    	}
	    	String getEnemyName(){
	    		// Falls back to enemy_name when the Google name is null or empty, which happens
	    		// when the record's ninth field is blank.
	    		return enemy_google_name != null && enemy_google_name.length()>0?enemy_google_name:enemy_name;
	    	}
	    	String getMyEloChange(){
	    		// Positive changes get an explicit plus sign, so 12.46 formats as "+12.5" while -3
	    		// gives "-3" and 0 gives "0"; "0.#" keeps at most one decimal.
	    		return my_elo_change>0?"+"+nfFloat.format(my_elo_change):""+nfFloat.format(my_elo_change);
	    	}
	    	String getEnemyEloChange(){
	    		return enemy_elo_change>0?"+"+nfFloat.format(enemy_elo_change):""+nfFloat.format(enemy_elo_change);
	    	}
	    	public boolean draw() {
				return isDraw;
			}
			boolean iwinner(){
	    		return isWinner;
	    	}
	    }
	
	
		
		
	/**
	 * Keeps the configured width as _w, the unscaled panel width that every layout computation
	 * divides or multiplies by.
	 */
	ChallengeGames(AngleSurfaceView asv, Context context, PageScreen parent, PageObjectElement sett) {
		super(parent, sett, false);
		mSett = (PageObjectChampionGamesElement)sett;
		_w = mSett.width;
		_parent.addActiveComponentListener(this);
	}
	
	
	/**
	 * nfFloat2 shows up to two decimals for the Elo rank in the summary; nfFloat shows one for
	 * per-game Elo changes.
	 */
	private  final static NumberFormat nfFloat2 = new DecimalFormat("0.##");
	private final static NumberFormat nfFloat = new DecimalFormat("0.#");

	
	
	@Override
	public void renderTex(Paint paint, Canvas canvas, float x, float y,
			float width, float height, float tx, float ty, float scale_) {
		// Scale is the smaller of the given height and the ratio of drawn width to design width;
		// for example width 540 against _w 1080 gives 0.5 unless height is below that.
		float scale = Math.min(height, width/_w);
		// Called on every render so missing icons are reloaded and a data request starts once the
		// flags allow it.
		updateGames();
		renderCells(paint, canvas, x, y, _tileSize*scale, scale);
	}
	
	
	private void updateGames(){
		if (bmpPlay == null || bmpPlay.isRecycled())
			bmpPlay = DBUtil.readMemoryFriendlyBitmapFromAssets(R.drawable.play_game);
		if (bmpThinking == null || bmpThinking.isRecycled())
			bmpThinking = DBUtil.readMemoryFriendlyBitmapFromAssets(R.drawable.player_thinking);
		if (bmpWait == null || bmpWait.isRecycled())
			bmpWait = DBUtil.readMemoryFriendlyBitmapFromAssets(R.drawable.wait_player);
		if (bmpFinish == null || bmpFinish.isRecycled())
			bmpFinish = DBUtil.readMemoryFriendlyBitmapFromAssets(R.drawable.finish_game);
		// Request list of games if we don't have it
		if ((_games == null || mNextGame==null) && !no_games && !process_request){
			// Set before the thread starts and cleared only at the end of run, so repeated renders
			// during the network round trip start no second thread.
			process_request = true;
			
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					// refresh records whether any response produced new state; only then is the
					// parent's texture rebuilt, which triggers another render with the new data.
					String db_ret; boolean refresh = false;
					// Every request sends the encrypted "hash,magazine id" pair as parameter "d",
					// with "e" naming the query; responses containing "<" are rejected before
					// decryption.
					String userInfo = DBUtil.encrypt(Game.getHash() + ","+_parent.Magazine.id);
					db_ret = Challenge.requestUrl(new String[] {"e", "d"}, new String[] {"challengegames", userInfo});
					if (db_ret != null && db_ret.length()>0 && !db_ret.contains("<")){
                        db_ret = DBUtil.decrypt(db_ret);
						if ("-1".equals(db_ret)) // There are no games
							no_games = true;
						else{
							refresh = true;
                            synchronized(syncObj){
								// Records are separated by "~"; the array is sized to the record
								// count, so a row whose fields fail to parse stays null and the
								// render loop skips it.
								String[] games = db_ret.split("~");
								_games = new GamesTable[games.length];
								for (int i=0; i<games.length; i++){
									// The -1 limit keeps trailing empty fields, so a record ending
									// with a comma still has a ninth element (an empty Google
									// name) and game[8] exists.
									String[] game = games[i].split(",", -1);
									// enemy_name,myscore,enemyscore,mywin,draw,date,my_elo_change,enemy_elo_change,enemy_google_name
									try {
										int mywin = Integer.parseInt(game[3]);
										int draw = Integer.parseInt(game[4]);
										// Scores may arrive with a fractional part; they are
										// parsed as float and truncated, so "95.7" becomes 95.
										int my_result = (int)Float.parseFloat(game[1]);
										int enemy_result = (int)Float.parseFloat(game[2]);
										float my_elo_change = Float.parseFloat(game[6]);
										float enemy_elo_change = Float.parseFloat(game[7]);
										_games[i] = new GamesTable(dparseFormat.parse(game[5]), 0, my_result, enemy_result,
												my_elo_change,enemy_elo_change,
												game[0], game[8], mywin==1, draw==1);
									} catch (Exception e) {
										DBUtil.postError(e);
									}
								}
							}
						}
						// Set again whether or not the answer was "-1", so the no-games state also
						// leads to a texture reload.
						refresh = true;
					}
					// Reloading Next Game
					userInfo = DBUtil.encrypt(Game.getHash() + ","+_parent.Magazine.id);
					db_ret = Challenge.requestUrl(new String[] {"e", "d"}, new String[] {"nextgame", userInfo});
					if (db_ret != null && db_ret.length()>0 && !db_ret.contains("<")){
                        db_ret = DBUtil.decrypt(db_ret);
						// "-1" marks the absence of a next game; no_games then enables the rank
						// request below and stops automatic re-requests.
						if ("-1".equals(db_ret)){ // There are no games
							no_games = true;
                            PuzzleWrapper.stopGame();
                            System.out.println();
                        }
						else{
							refresh = true;
							try{
								// Expects at least seventeen comma-separated fields in a fixed
								// order; any missing or non-numeric field throws, leaving
								// mNextGame unchanged.
								String[] nextgame = db_ret.split(",");
								int puzzle_type = Integer.parseInt(nextgame[0]);
								int bet = Integer.parseInt(nextgame[1]);
								String enemy_name = nextgame[2];
								String enemy_id = nextgame[3];
								int my_rating = Integer.parseInt(nextgame[4]);
								int enemy_rating = Integer.parseInt(nextgame[5]);
								Date date = dparseFormat.parse(nextgame[6]); 
								int my_position = Integer.parseInt(nextgame[7]);
								int enemy_position = Integer.parseInt(nextgame[8]);
								int my_time = Integer.parseInt(nextgame[9]);
								int enemy_time = Integer.parseInt(nextgame[10]);
								int my_state = Integer.parseInt(nextgame[11]);
								int enemy_state = Integer.parseInt(nextgame[12]);
								int my_moves_count = Integer.parseInt(nextgame[13]);
								int enemy_moves_count = Integer.parseInt(nextgame[14]);
								int predictLineSelected = Integer.parseInt(nextgame[15]);
								int landscape = Integer.parseInt(nextgame[16]);
								mNextGame = new RankGame(puzzle_type, bet, enemy_name, enemy_id, my_rating, enemy_rating, date, 
										my_position, enemy_position, my_time, enemy_time, my_state, enemy_state, my_moves_count, enemy_moves_count, predictLineSelected, landscape);
								// A nonzero own position opens the game screen directly with the
								// parsed game.
								if (my_position != 0) PuzzleWrapper.loadGameScreen(mNextGame);
							}
							catch(Exception ex){
								// The flag is cleared after the texture reload at the end.
								DBUtil.postError(ex);
							}
						}
						refresh = true;
					}

					// Get personal rank
					if (no_games ){
						userInfo = DBUtil.encrypt(Game.getHash() + ","+_parent.Magazine.id);
						db_ret = Challenge.requestUrl(new String[] {"e", "d"}, new String[] {"userrank", userInfo});
						// "0" and "-1" are compared before decryption and produce an all-zero rank
						// so the summary still renders.
						if ("0".equals(db_ret) || "-1".equals(db_ret)){
							myRank = new UserRank(null, 0,0,0,0,0);
							refresh = true;
						}
						else if (db_ret != null && db_ret.length()>0 && !db_ret.contains("<")){
                            db_ret = DBUtil.decrypt(db_ret);
							try {
								String[] rankElement = db_ret.split(",");
								// The rank is tagged with the current player's ID; the five fields
								// are games, wins, losses, draws and Elo value, in that order.
								userInfo = Game.mCurrentPlayerID;
								myRank = new UserRank(userInfo, Integer.parseInt(rankElement[0]), Integer.parseInt(rankElement[1])
										, Integer.parseInt(rankElement[2]), Integer.parseInt(rankElement[3]), Float.parseFloat(rankElement[4]));
								refresh = true;
							} catch (Exception ex) {
								DBUtil.postError(ex);
							}
						}

					}
					if (refresh)
						_parent.reloadTexture();
					// Cleared last, after any reload request, so the next render can start a new
					// request if data is still missing.
					process_request = false;
				}}, "Challenge Request Thread").start() ;
				}
	}
	
	/**
	 * Lays out the panel top to bottom, advancing y after each block: header and balloons, state
	 * row, result line, then the games table, or the no-games message and rank summary in place of
	 * the first three.
	 */
	private void renderCells(final Paint paint, final Canvas canvas, float x, float y, float cellW, float scale){
		if (canvas==null) return;
		Paint textPaint = new Paint();
		textPaint.setStyle(Style.FILL);
		textPaint.setLinearText(true);
		textPaint.setAntiAlias(true);
		textPaint.setTypeface(Typeface.DEFAULT);
		Paint textPaint_th = ChampionatRankTable.getRoboLight();
		Paint drawPaint = ChampionatRankTable.getBaloonPaint();
		Paint paintDash = ChampionatRankTable.getDashLinePaint();
		if (mNextGame !=null){
			textPaint.setTextSize(60*scale);
			textPaint.setTextAlign(Align.CENTER);
			textPaint.setColor(ElementColor.dark_blue.getColor());
			// Title centred on the panel width: puzzle name plus the paid-entry string when bet is
			// positive, otherwise the interest string.
			canvas.drawText(Challenge.getPuzzleName(mNextGame.puzzle_type)+", "+ (mNextGame.bet > 0 ?Game.r.getString(R.string.coins10pay):Game.r.getString(R.string.interest)), x + _w * scale / 2.0f, y, textPaint);
			// Remembered so the button's y can be stored relative to the panel's top.
			float top = y;
			y += 50 * scale;
			textPaint.setTextAlign(Align.LEFT);
			float avatarRadius = 90*scale;

			// The player's balloon starts one avatar radius in and its text is pushed right by
			// avatarRadius to clear the avatar; the opponent's passes 0 because that avatar sits
			// at the far right.
			drawBaloon(canvas, scale, Game.mUserName, mNextGame.my_rating, mNextGame.my_position, 
					x + avatarRadius, y, _dw/2 - 2*avatarRadius, 120*scale,
						ElementColor.dark_gray_green, textPaint, drawPaint, avatarRadius);
			drawBaloon(canvas, scale, mNextGame.enemy_name, mNextGame.enemy_rating, mNextGame.enemy_position, 
					x + _dw/2 + avatarRadius, y, _dw/2 - 2*avatarRadius, 120*scale,
						ElementColor.dark_gray_green, textPaint, drawPaint, 0);

			Avatar.drawCircleAvatar(Game.mCurrentPlayerID, canvas, x + avatarRadius, y + 60*scale, 90*scale, 10*scale, ElementColor.dark_gray_green.getColor());
			Avatar.drawCircleAvatar(mNextGame.enemy_id, canvas, x + _dw - avatarRadius, y + 60*scale, 90*scale, 10*scale, ElementColor.dark_gray_green.getColor());
			y += 180 * scale;
			// Buttons
			if ((btn_active = (mNextGame.my_state == 0)) ){
				btn_x = 2*avatarRadius;
				btn_y = y - top;
				btn_width = (_dw/2 -2*avatarRadius - avatarRadius);
				btn_height = 128*scale;
				drawButton(Game.r.getString(R.string.play_game), canvas, drawPaint, textPaint, 
						x + btn_x, y, btn_width, btn_height, scale, bmpPlay);
			}
			else if (mNextGame.my_state==1){
				drawBitmap("", canvas, drawPaint, textPaint, 
						x + _dw/2 - avatarRadius - 128*scale, y, (_dw/2 -2*avatarRadius - avatarRadius), 128*scale, scale, bmpThinking);
			}
			else if (mNextGame.my_state == 2){
				textPaint.setTextSize(120*scale);
				textPaint.setColor(ElementColor.dark_deep_blue.getColor());
				// Once both have finished, the player's time is orange on a draw, green on a win
				// and red on a loss; otherwise it stays dark deep blue.
				if (mNextGame.enemy_state == 2){
					if (mNextGame.isDraw()) textPaint.setColor(ElementColor.dark_orange.getColor());
					else if (mNextGame.iWin()) textPaint.setColor(ElementColor.dark_green.getColor());
					else textPaint.setColor(ElementColor.dark_red.getColor());
				}
				textPaint.setTextAlign(Align.RIGHT);
				canvas.drawText(mNextGame.myTime(), x + _dw/2 - avatarRadius, y + 95 * scale, textPaint);
			}
						
			// Enemy
			if (mNextGame.enemy_state==0){
				drawBitmap(Game.r.getString(R.string.wait_for_player), canvas, drawPaint, textPaint_th, x + _dw/2 + avatarRadius, 
						y, _dw/2 - 2*avatarRadius - avatarRadius, 128*scale, scale, bmpWait);
			}
			else if (mNextGame.enemy_state==1){
				drawBitmap(Game.r.getString(R.string.player_thinking), canvas, drawPaint, textPaint_th, x + _dw/2 + avatarRadius, 
						y, _dw/2 - 2*avatarRadius - avatarRadius, 128*scale, scale, bmpThinking);
			}
			else if (mNextGame.enemy_state==2 && mNextGame.my_state!=2){
				drawBitmap(Game.r.getString(R.string.player_finish), canvas, drawPaint, textPaint_th, x + _dw/2 + avatarRadius, 
						y, _dw/2 - 2*avatarRadius - avatarRadius, 128*scale, scale, bmpFinish);
			}
			else if (mNextGame.enemy_state == 2 && mNextGame.my_state == 2){
				textPaint.setTextSize(120*scale);
				// Colours mirror the player's side: the opponent's time turns green when the
				// player did not win and red when the player won.
				if (mNextGame.isDraw()) textPaint.setColor(ElementColor.dark_orange.getColor());
				else if (!mNextGame.iWin()) textPaint.setColor(ElementColor.dark_green.getColor());
				else textPaint.setColor(ElementColor.dark_red.getColor());

				textPaint.setTextAlign(Align.LEFT);
				canvas.drawText(mNextGame.enemyTime(), x + _dw/2 + avatarRadius, y + 95 * scale, textPaint);
			}
			if (mNextGame.enemy_state==2 && mNextGame.my_state == 2){
				String likeStr ;
				if (mNextGame.isDraw()) likeStr = Game.r.getString(R.string.has_draw);
				else if (mNextGame.iWin()) likeStr = Game.r.getString(R.string.you_win);
				else likeStr = Game.r.getString(R.string.you_lose);
				textPaint_th.setTextSize(40*scale);
				textPaint_th.setTextAlign(Align.CENTER);
				textPaint_th.setColor(ElementColor.dark_deep_blue.getColor());
				canvas.drawText(likeStr, x + _dw/2, y +160 * scale, textPaint_th);
				
			}

			
			// Reserves space below the state row and result line before the table starts.
			y += 220 * scale;
		}
		else{
			textPaint_th.setTextSize(40*scale);
			textPaint_th.setTextAlign(Align.CENTER);
			textPaint_th.setColor(ElementColor.dark_deep_blue.getColor());
			canvas.drawText(Game.r.getString(R.string.no_games), x + _w * scale / 2.0f, y, textPaint_th);
			// Drawn only after the rank request produced a value; each row puts a label at
			// 200*scale from the left and a right-aligned number 200*scale from the right.
			if (myRank != null ){
				y += 80*scale;
				textPaint.setTextSize(50*scale);
				textPaint.setTextAlign(Align.LEFT);
				textPaint.setColor(ElementColor.dark_deep_blue.getColor());
				final float str_x  = x + 200 * scale;
				canvas.drawText(Game.r.getString(R.string.your_rank), str_x, y, textPaint);
				textPaint.setTextAlign(Align.RIGHT);
				textPaint.setColor(ElementColor.dark_blue.getColor());
				canvas.drawText(nfFloat2.format(myRank.EloRank), x + (_w-200) * scale, y, textPaint);
				y += 60 * scale;
				
				textPaint.setTextAlign(Align.LEFT);
				textPaint.setColor(ElementColor.dark_deep_blue.getColor());
				canvas.drawText(Game.r.getString(R.string.total_games), str_x, y, textPaint);
				textPaint.setTextAlign(Align.RIGHT);
				textPaint.setColor(ElementColor.dark_yellow.getColor());
				canvas.drawText(""+myRank.games, x + (_w-200) * scale, y, textPaint);
				y += 60 * scale;

				textPaint.setTextAlign(Align.LEFT);
				textPaint.setColor(ElementColor.dark_deep_blue.getColor());
				canvas.drawText(Game.r.getString(R.string.total_wins), str_x, y, textPaint);
				textPaint.setTextAlign(Align.RIGHT);
				textPaint.setColor(ElementColor.dark_gray_green.getColor());
				canvas.drawText(""+myRank.wins, x + (_w-200) * scale, y, textPaint);
				y += 60 * scale;

				textPaint.setTextAlign(Align.LEFT);
				textPaint.setColor(ElementColor.dark_deep_blue.getColor());
				canvas.drawText(Game.r.getString(R.string.total_loses), str_x, y, textPaint);
				textPaint.setTextAlign(Align.RIGHT);
				textPaint.setColor(ElementColor.dark_red.getColor());
				canvas.drawText(""+myRank.loses, x + (_w-200) * scale, y, textPaint);
			}
			y += 60*scale;
		}
		synchronized (syncObj) {
			// While `_games` is null and a request can still deliver, a loading message is drawn
			// instead of the table.
			if (_games != null){
				float cell_h = 60*scale;
				float txtSize = 40*scale;
				float line_h = 4*scale;
				textPaint_th.setTextSize(txtSize);
				textPaint_th.setColor(ElementColor.dark_deep_blue.getColor());
				textPaint_th.setTextAlign(Align.CENTER);
				float dash_off = 10*scale;
				paintDash.setPathEffect(new DashPathEffect(new float[]{dash_off,dash_off}, 0));
				paintDash.setStrokeWidth(line_h);
				paintDash.setColor(ElementColor.dark_deep_blue.getColor());
				
				// Column width fractions of the drawn width, in order: date, own time, own Elo
				// change, "vs", opponent name, opponent Elo change, opponent time; they sum to
				// 0.97.
				float[] xc = new float[]{0.1f, 0.145f, 0.08f, 0.05f, 0.37f, 0.08f, 0.145f};
				canvas.drawLine(x, y, x + _dw, y, paintDash);
				y+=txtSize;
				drawCellText(canvas, Game.r.getString(R.string.date), x,y, textPaint_th, xc, 0, 0);
				drawCellText(canvas, Game.r.getString(R.string.you), x,y, textPaint_th, xc, 0, 1);
				drawCellText(canvas, "#R", x,y, textPaint_th, xc, 0, 2);
				drawCellText(canvas, Game.r.getString(R.string.opponent), x,y, textPaint_th, xc, 0, 4);
				drawCellText(canvas, "#R", x,y, textPaint_th, xc, 0, 5);
				y+=20*scale;
				canvas.drawLine(x, y, x + _dw, y, paintDash);
				float d_y = 30*scale;
				y += d_y;
				textPaint.setTextSize(txtSize);
				textPaint_th.setTextSize(50*scale);
				textPaint_th.setColor(Color.WHITE);
				int n = _games.length;
				// At most twenty rows are drawn, and sixteen when the rank summary occupies the
				// top of the panel.
				if(n>20) n = 20;
				
				if (n>16 && mNextGame==null && myRank != null)
					n = 16; // Otherwise not to all fit into screen

				for (int ii=0; ii<n; ii++){
					if (_games[ii] == null) continue;
					try {
						// One background colour per column; column 3 is transparent so "vs" sits
						// on the page, and the two time columns are coloured by outcome from each
						// player's side.
						int[] colors = new int[7];
						colors[0] = ElementColor.light_gray.getColor();
						colors[1] = _games[ii].draw()?ElementColor.dark_yellow.getColor() :
							_games[ii].iwinner()?ElementColor.light_green.getColor():
								ElementColor.light_red.getColor();
						colors[2] = ElementColor.light_blue.getColor();
						colors[3] = 0;
						colors[4] = ElementColor.dark_gray.getColor();
						colors[5] = ElementColor.dark_blue.getColor();
						colors[6] = _games[ii].draw()?ElementColor.dark_yellow.getColor() :
							!_games[ii].iwinner()?ElementColor.dark_green.getColor():
								ElementColor.dark_red.getColor();
						drawTableCells(canvas, x, y,  cell_h - line_h, line_h, xc, colors, drawPaint);
					}
					catch (Exception e) {
						System.out.println();
					}
					textPaint.setColor(Color.WHITE);
					textPaint.setTextAlign(Align.RIGHT);

					// Text baselines sit 2*dash_off above the row's bottom; right-aligned columns
					// are inset by dash_off, the name column by 3*dash_off.
					drawCellText(canvas, _games[ii].getDate(), x,y + (cell_h - 2*dash_off), textPaint, xc, dash_off, 0);
					drawCellText(canvas, _games[ii].getMyEloChange(), x,y + (cell_h - 2*dash_off), textPaint, xc, dash_off, 2);
					drawCellText(canvas, _games[ii].getEnemyEloChange(), x,y + (cell_h - 2*dash_off), textPaint, xc, dash_off, 5);
					drawCellText(canvas, ""+_games[ii].getMyTimeResult(), x,y + (cell_h - 2*dash_off), textPaint, xc, dash_off, 1);
					drawCellText(canvas, ""+_games[ii].getEnemyTimeResult(), x,y + (cell_h - 2*dash_off), textPaint, xc, dash_off, 6);
					textPaint.setTextAlign(Align.LEFT);
					drawCellText(canvas, ""+_games[ii].getEnemyName(), x,y + (cell_h - 2*dash_off), textPaint, xc, 3*dash_off, 4);
					textPaint.setTextAlign(Align.CENTER);
					textPaint.setColor(ElementColor.dark_deep_blue.getColor());
					drawCellText(canvas, "vs", x,y + (cell_h - 2*dash_off), textPaint, xc, 3*dash_off, 3);
					y += cell_h;
				}
			}
			else{
				textPaint_th.setTextSize(64*scale);
				textPaint_th.setTextAlign(Align.CENTER);
				if (!no_games)
					canvas.drawText(Game.r.getString(R.string.loading), x + _w * scale / 2.0f, y + 300 * scale, textPaint_th);
			}
		}
		
	}
	
	/**
	 * Draws a light full-width rectangle with a dark square of the button's height at its left,
	 * the icon inset by 20*scal within a 128*scal square, and the label starting at 160*scal.
	 */
	private void drawButton(String text, final Canvas canvas, final Paint paint, Paint textPaint, float x, float y, float width, float height, float scal, Bitmap bmp){
		float right = width; float bottom = height;
		paint.setColor(ElementColor.light_magenta.getColor());
		canvas.drawRect(new RectF(x, y, x + right, y + bottom), paint);
		paint.setColor(ElementColor.dark_magenta.getColor());
		canvas.drawRect(new RectF(x, y, x + height, y + bottom), paint);
		textPaint.setTextSize(60*scal);
		textPaint.setColor(Color.WHITE);
		canvas.drawText(text, x + 160 * scal, y + 88 * scal, textPaint);
		canvas.drawBitmap(bmp, new Rect(0,0,bmp.getWidth(),bmp.getHeight()), 
				new RectF(x+20*scal, y+20*scal, 
							   x+128*scal-20*scal, y+128*scal-20*scal), paint);
	}
	
	/**
	 * Draws an icon in a 128*scal square at (x, y) with optional text to its right; the width and
	 * height arguments are not used for placement.
	 */
	private void drawBitmap(String text, final Canvas canvas, final Paint paint, Paint textPaint, float x, float y, float width, float height, float scal, Bitmap bmp){
		textPaint.setTextSize(40*scal);
		textPaint.setColor(ElementColor.dark_deep_gray.getColor());
		textPaint.setTextAlign(Align.LEFT);
		if (text != null && text.length() > 0)
			canvas.drawText(text, x + 150 * scal, y + 78 * scal, textPaint);
		canvas.drawBitmap(bmp, new Rect(0,0,bmp.getWidth(),bmp.getHeight()), 
				new RectF(x, y, 
							   x+128*scal, y+128*scal), paint);
	}
	
	/**
	 * Draws the row's cells left to right, each xc[ii] of the drawn width wide, leaving a gap of
	 * off between cells.
	 */
	private void drawTableCells(Canvas canvas, float x, float y, float h, float off, float[] xc, int[] colors, Paint paint){
		for (int ii=0; ii<xc.length; ii++){
			float cw = xc[ii] * _dw;
			paint.setColor(colors[ii]);
			canvas.drawRect(new RectF(x, y, x + cw, y + h), paint);
			x+= cw+off;
		}
	}
	/**
	 * Finds column ii's left edge by summing the preceding fractions times _dw plus a 4*_scale gap
	 * per preceding column, then aligns by the paint's alignment; for ii=2, prefix 0.245, _dw 1000
	 * and _scale 1 the edge is x+253, so right-aligned text with dash_off 10 ends at x+323.
	 */
	private void drawCellText(Canvas canvas, String text, float x, float y, Paint textPaint, float[] xc, float dash_off, int ii){
		float off = _scale * 4 * ii;
		float cx = 0;
		for (int i=0; i<ii; i++) cx+= xc[i];
		float cw = xc[ii] * _dw;
		off+= x + cx * _dw;
		if (textPaint.getTextAlign() == Align.CENTER)
			canvas.drawText(text, off + cw/2, y, textPaint);
		else if (textPaint.getTextAlign() == Align.LEFT)
			canvas.drawText(text, off + dash_off, y, textPaint);
		else if (textPaint.getTextAlign() == Align.RIGHT)
			canvas.drawText(text, off + cw - dash_off, y, textPaint);
			
	}
	
	/**
	 * Draws a rounded box with a half-tone shadow, then the full-colour box inset by the border;
	 * the extra rectangles square off the bottom-right corner of both layers.
	 */
	public static void drawBaloon(final Canvas canvas, float scal,
								String name, int rank, int place,
								float x, float y, float width, float height, ElementColor color, Paint textPaint, Paint drawPaint, float avatarRadius){
		float border = 3 * scal;
		drawPaint.setColor(color.getMultiplied(0.5f));
		canvas.drawRoundRect(new RectF(x, y, x + width, y + height), 25 * scal, 25 * scal, drawPaint);
		canvas.drawRect(new RectF(x + width/2, y + height/2, x + width, y + height), drawPaint);
		drawPaint.setColor(color.getColor());
		canvas.drawRoundRect(new RectF(x, y, x + width - border, y + height - border), 25 * scal, 25 * scal, drawPaint);
		canvas.drawRect(new RectF(x + width/2, y + height/2, x + width - border, y + height - border), drawPaint);
		
		textPaint.setTextSize(45*scal);
		textPaint.setColor(Color.WHITE);
		// Text starts half a text size beyond avatarRadius; the name sits near the bottom and the
		// place and rank line near the top.
		float str_x = x + avatarRadius + textPaint.getTextSize()/2;
		if (name!=null)
			canvas.drawText(name, str_x, y + height - textPaint.getTextSize()/2, textPaint);
		textPaint.setTextSize(35*scal);
		canvas.drawText("#: "+place + "      R:  "+rank, str_x, y + 1.3f * textPaint.getTextSize(), textPaint);
		
	}
	
	/**
	 * Redraws only when the loaded avatar belongs to the current opponent; google_id must be
	 * non-null.
	 */
	static void reloadAvatar(String google_id){
        ChallengeGames local_game = findGameObject();
        if (local_game != null && local_game.mNextGame!= null && google_id.equals(local_game.mNextGame.enemy_id)){
            local_game.setChanged(true);
            local_game._parent.reloadTexture();
        }
    }

    /**
     * Clearing mNextGame and no_games satisfies the guard in updateGames, so a fresh request
     * starts immediately unless one is already running.
     */
    public static void reloadGame(){
        ChallengeGames local_game = findGameObject();
        if (local_game!=null){
			local_game.mNextGame = null;
            local_game.no_games = false;
			local_game.setChanged(true);
			local_game.updateGames();
			local_game._parent.reload();
		}
    }
		
	/**
	 * Scans every page; on each page it stops at the first championship-games element, so a match
	 * on a later page replaces one found earlier; returns null when the UI or magazine is not
	 * loaded.
	 */
	private static ChallengeGames findGameObject() {
		ChallengeGames local_game = null;
        PageObject pageObj;
        if (Game.mMagazineUI!= null && Game.mMagazineUI.mPageView != null && Game.mMagazineUI.mPageView.Magazine != null)
            for(int p=0; p<Game.mMagazineUI.mPageView.Magazine.pages.size(); p++)
                for(int pp=0; pp<Game.mMagazineUI.mPageView.Magazine.pages.get(p).elements.size(); pp++){
                    PageElement elem = Game.mMagazineUI.mPageView.Magazine.pages.get(p).elements.get(pp);
                    if (elem instanceof PageObjectChampionGamesElement){
                        pageObj = Game.mMagazineUI.mPageView.getPageObject((PageObjectChampionGamesElement)elem);
                        if(pageObj instanceof ChallengeGames)
                            local_game = (ChallengeGames)pageObj;
                        break;
                    }
                }
		return local_game;
	}
	
	@Override
	public void buttonPressed(Button bt) {
		// Only the button whose id is "refresh" is handled; it reloads this panel's data and the
		// challenge queue.
		if ("refresh".equals(bt.mSett.id)){
			reloadGame();
            ChallengeQueue.reloadQueue();
		}
	}

	@Override
	public void checkboxPressed(Checkbox cb) {
	}

	@Override
	public void updatePageState(float dx, float dy, float dscale) {
		// Converts the page offset and zoom into drawn position and size; _scale relates the
		// configured width at this zoom to the design width.
		_dx = dx + Settings.x * dscale; _dy = dy + Settings.y * dscale; 
		_dw = _w * dscale; // Drawn width
		_dh = _tileSize * dscale; // Drawn height
		_scale = Settings.width * dscale  / _w; // Scale
		
	}
	
	@Override
	public void draw(GL10 gl) {
		// A finished object skips the button highlight and draws only what the base class draws.
		if (isDone()){
			super.draw(gl);
			return;
		}
		G.bindTexture(Game.mGameTexture, gl, GL10.GL_LINEAR);
		if (btn_active && !in_move){
			// The cursor texture region is stretched over the button with blink alpha, or a fixed
			// 0.5 while pressed; redraw is requested every frame to keep the blink running.
			gl.glColor4f(1, 1, 1, on_area_click?0.5f:_alpha_blink);
			G.draw(gl, _cursor, _dx + btn_x, _dy + btn_y, btn_width, btn_height);
			_parent.redraw();
		}
		super.draw(gl);
	}
	
	@Override
	public void step(float scale) {
		// Alpha oscillates between about 0 and 0.2; starting from 0 at 0.02 per step it reaches
		// the top after about ten steps, then the speed flips sign.
		_alpha_blink += _blink_speed;
		if (_alpha_blink >= 0.2 || _alpha_blink<=0){
			_blink_speed = -_blink_speed;
		}
		super.step(scale);
	}
	
	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			on_area_click = false;
			int x = (int)(event.getX() - _dx);
			int y = (int)(event.getY() - _dy);
			// Returning true on a hit inside the button claims the gesture; touches elsewhere fall
			// through with false.
			if (x > btn_x && x < btn_x+btn_width && y > btn_y && y < btn_y+btn_height){
				on_area_click = true;
				_mscale = _scale;
                mClickPosition.mX = event.getX();
                mClickPosition.mY = event.getY();
				return true;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// Any move hides the highlight until the finger lifts; moves are claimed only for a
			// gesture that began on the button.
			in_move = true;
			return on_area_click;
		case MotionEvent.ACTION_UP:
			on_area_click = false;
			in_move = false;
			// A zoom between press and release changes _scale, so the stored button coordinates no
			// longer match and the click is dropped.
			if (_mscale != _scale)
				break; // Do not perform click if was pressed when scale change
			float mdist = mClickPosition.distance(event.getX(), event.getY());
            // A press counts as a click only if the finger moved less than 20 pixels and still
            // ends inside the button.
            if  (mdist < 20) {
				x = (int)(event.getX() - _dx);
				y = (int)(event.getY() - _dy);
				if (x > btn_x && x < btn_x+btn_width && y > btn_y && y < btn_y+btn_height){
					_parent.focus(this);
					doClick(x, y);
				}
				else
					focused = false;
			}
			break;
		}
		return false;
	}
	
	/**
	 * Runs off the touch thread: advances the parent to the following page, then opens the game
	 * screen for the current next game if both are present.
	 */
	private void doClick(final int x, final int y){
		new Thread(
                new Runnable() {
					public void run() {
						_parent.setPageIndex((int)(_parent._index+ 1f));
                        if (_parent.Magazine != null && mNextGame!= null) PuzzleWrapper.loadGameScreen(mNextGame);
					}
                }, "Start Challenge Game  Request Thread").start() ;
	}

	
	
	
	
	
	@Override
	public void release() {
		// Recycling the shared static icons affects every instance; updateGames reloads them on
		// the next render.
		super.release();
		if (bmpPlay != null) bmpPlay.recycle();
		if (bmpThinking != null) bmpThinking.recycle();
		if (bmpWait != null) bmpWait.recycle();
		if (bmpFinish != null) bmpFinish.recycle();
		bmpPlay = bmpWait = bmpThinking = bmpFinish = null;
		_parent.remopveActiveComponentListener(this);
	}
}
