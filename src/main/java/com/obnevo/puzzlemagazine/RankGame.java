/*
 * Holds one ranked game between the local player and an opponent: ratings, positions, per-player
 * states and times, winner and draw flags, bet and puzzle type. The constructor stores these,
 * starts the local clock through setPassedTime, then calls loadPlayer, which fetches the
 * opponent's profile from Google Play Games on a background thread. That thread fills enemy_name,
 * downloads the icon if no file exists, and asks the magazine page view to reload its texture.
 * playTime reads my_state to choose between a live clock and the fixed stored duration.
 */
package com.obnevo.puzzlemagazine;

import android.os.SystemClock;

import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.PlayerBuffer;
import com.google.android.gms.games.Players;

import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Date;

class RankGame {
	
	String enemy_id;
	String enemy_name;
	int enemy_rating;
	Date gameDate;
	private int iWinner = 0; // 1 - iWin
	private int isDraw = 0;
	int my_position;
	int my_rating;
	int my_state;
	int enemy_state;
	int enemy_position;
	private int my_time;
	private int en_time;
	private int gameId;
	
	int bet;
	int puzzle_type;
	
	RankGame(int that_my_position, int that_my_rating, String enemy_id, String that_enemy, int that_enemy_position, int that_enemy_rating, Date that_date, int my_state, int enemy_state, int that_my_time, int that_en_time, int that_winners, int anIsDraw, int aGameId, int aSeconds, int puzzle_type, int bet){
		this.my_position = that_my_position;
		this.my_rating = that_my_rating;
		this.enemy_id = enemy_id;
		this.enemy_name = that_enemy;
		this.enemy_rating = that_enemy_rating;
		this.gameDate = that_date;
		this.my_state = my_state;
		this.enemy_state = enemy_state;
		this.enemy_position = that_enemy_position;
		this.my_time = that_my_time;
		this.en_time = that_en_time;
		this.isDraw = anIsDraw;
		this.iWinner = that_winners;
		this.gameId = aGameId;
		this.puzzle_type = puzzle_type;
		this.bet = bet;
		setPassedTime(aSeconds);
		loadPlayer();
	}
	
	/**
	 * Values of my_state; playTime gives an empty string for SHOULD_PLAY.
	 */
	static final int SHOULD_PLAY = 0;
	static final int PLAY_IN_PROGRESS = 1;
	static final int HAS_RESULT = 2;
	
	private long passed_seconds;
	private long start_game_local;
	static private final NumberFormat nf = new DecimalFormat("00");
	
	private String getTimeResult(int aTime){
		
		// Splits seconds into h:mm:ss with only minutes and seconds padded, e.g. 3725 gives 1
		// hour, 125 left, 2 minutes, 5 seconds, so "1:02:05".
		int h = aTime/3600;
		aTime -= h*3600;
		int m = aTime/60;
		aTime -= m*60;
		return h + ":" + nf.format(m) + ":" + nf.format(aTime);
	}

	public String playTime(){
		String aString = "";
		
		if (this.my_state == this.PLAY_IN_PROGRESS){
			// Live time is the seconds since setPassedTime plus the stored base, e.g. base 60 and
			// 5000 ms gone gives 65.
			int t = (int)((SystemClock.elapsedRealtime() - this.start_game_local)/1000 + this.passed_seconds);
			aString = getTimeResult(t);
		} else if (this.my_state == this.HAS_RESULT) {
			aString = getTimeResult((int)this.passed_seconds);
		}
		
		return aString;
	}
	
	String myTime() {
		return getTimeResult(my_time);
	}
	
	String enemyTime() {
		return getTimeResult(en_time);
	}

	boolean iWin(){
		return (iWinner == 1);
	}
	
	public boolean isDraw(){
		return (isDraw == 1);
	}

	private void loadPlayer() {
		if (enemy_id != null && enemy_id.length() > 0){
			new Thread(new Runnable() {
				
				@SuppressWarnings("deprecation")
				@Override
				public void run() {
					// await blocks until the result arrives, which is why this runs on its own
					// thread; enemy_name is then written from that thread.
					Players.LoadPlayersResult r = Games.Players.loadPlayer(Game.Instance.getApiClient(), enemy_id).await();
					PlayerBuffer buffer = r.getPlayers();
					if (buffer.getCount() > 0) {
						Player p = buffer.get(0);
						if (!new File(DBUtil.getAppPath("user/" + enemy_id + ".jpg")).exists())
							DBUtil.downloadPlayerIcon(p.getIconImageUri(), Game.Instance, enemy_id);
						enemy_name = p.getDisplayName();
						if (Game.mMagazineUI != null && Game.mMagazineUI.mPageView != null)
							Game.mMagazineUI.mPageView.reloadTexture();
					}
					// The buffer is released even when it holds no player.
					buffer.release();
				}
			}).start();
		}
	}

	void setPassedTime(long aSeconds) {
		this.passed_seconds = aSeconds;
		// Baseline for playTime; calling this again restarts the live clock from aSeconds.
		this.start_game_local = SystemClock.elapsedRealtime();
	}

	public int gameId() {
		return gameId;
	}

}
