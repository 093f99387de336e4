/*
 * Reports finished championship puzzles to a challenge server and names single game types.
 * taskDone runs a background thread that looks up the page's ranked game in
 * Championship.mRankGameToScreenMap and sends an end-game request through requestUrl. On a
 * positive time, it stores the result in the magazine's preferences and reloads ChallengeGames.
 * getPuzzleName maps a single game flag to its display string.
 */
package com.obnevo.puzzlemagazine;

import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import com.crosswordshop.R;
import com.obnevo.puzzlemagazine.model.ElementColor;
import com.obnevo.puzzlemagazine.model.Magazine;

public class Challenge {

	/**
	 * Queue and pay type values are plain codes, not bit flags.
	 */
	public static final int GAME_QUEUE_TYPE_IMIDIATELY = 1;
	public static final int GAME_QUEUE_TYPE_TOSS = 2;
	/**
	 * Each game type occupies one bit, from 1 up to 1 << 19, so types can be combined with |; the
	 * three DIFF values are the lowest sudoku difficulty bits.
	 */
	public static final int GAME_SUDOKU_BIG = 16;
	public static final int GAME_SUDOKU_CHAIN = 8;
	public static final int GAME_SUDOKU_DIFF_3 = 2;
	public static final int GAME_SUDOKU_DIFF_5 = 4;
	public static final int GAME_SUDOKU_DIFF_1 = 1;
	public static final int GAME_NOFOUR = 64;
	public static final int GAME_UNEQUAL = 32;
	public static final int GAME_BATTLESHIP = 128;
	public static final int GAME_KAKURO = 256;
	public static final int GAME_BRIDGES = 512;
	public static final int GAME_JAPANESE = 1024;
	public static final int GAME_LINKAPIX = 2048;
	public static final int GAME_FILLAPIX = 4096;
	public static final int GAME_WORDSEARCH = 8192;
	public static final int GAME_FILLWORDS = 1 << 14;
	public static final int GAME_FITWORDS = 1 << 15;
	public static final int GAME_CROSSWORDS = 1 << 16;
	public static final int GAME_PUZZLEWORD = 1 << 17;
	public static final int GAME_SCANWORDS = 1 << 18;
	public static final int GAME_WORDSEARCH_EN = 1 << 19;

	public static final int GAME_PAY_TYPE_10_COINS = 2;
	public static final int GAME_PAY_TYPE_FREE = 1;
	
	public static void taskDone(final Magazine magazine, final PageObject page_set2){
		// Returns without doing anything if any input is missing or no ranked games are mapped to
		// screens.
		if(magazine == null || page_set2 == null || page_set2.Settings == null || page_set2.Settings.id == null || Championship.mRankGameToScreenMap.size() == 0) return;
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Only an empty, missing or HTML-looking response retries, up to 10 times with a
				// 1000 ms pause; every other outcome ends the loop.
				int tries = 10;
				while(tries > 0){
					// Looked up again on each try; the thread stops if the mapping for this page
					// has disappeared.
					RankGame rank_game = Championship.mRankGameToScreenMap.get(page_set2.Settings.id);
					if(rank_game == null) break;
					String server_response;
					// The payload is the game hash, magazine id and ranked game id joined by
					// commas, passed through DBUtil.encrypt and sent as parameter d with e set to
					// endgame.
					String p = Game.getHash() + "," + magazine.id + "," + rank_game.gameId();
					String target = DBUtil.encrypt(p);
					server_response = requestUrl(new String[] { "e", "d" }, new String[] { "endgame", target });
					
					// A response of -2 ends silently, and -1 shows a generic error toast.
					if("-2".equals(server_response)){
						break;
					}
					if("-1".equals(server_response)){
						Game.toastShort(Game.r.getString(R.string.error));
						break;
					}
					// A response containing '<' is taken as an HTML page rather than a result.
					if(server_response == null || server_response.length() <= 0 || server_response.contains("<")) {
						Game.toastShortColor(Game.r.getString(R.string.cant_connect_retry), ElementColor.dark_red.getColor());
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							break;
						}
						tries--;
						continue;
					}

					// Any other text must be a number; non-numeric text makes Long.parseLong throw
					// NumberFormatException out of run, which ends the thread.
					long passed_time = Long.parseLong(server_response);
					// A positive value is the passed time: it is stored on the ranked game and
					// saved as '<id>_score' = 1 and '<id>_sz_scr' = play time, with apply writing
					// asynchronously.
					if(passed_time > 0){
						rank_game.setPassedTime(passed_time);
						SharedPreferences.Editor pref_edit = magazine.pref.edit();
						pref_edit.putInt(page_set2.Settings.id + "_score", 1);
						pref_edit.putString(page_set2.Settings.id + "_sz_scr", rank_game.playTime());
						pref_edit.apply();
						
						Game.toastShortColor(Game.r.getString(R.string.champ_result_registered), ElementColor.dark_gray_green.getColor());
						ChallengeGames.reloadGame();
					}else{
						Game.toastShort(Game.r.getString(R.string.cant_connect) + ", z: " + server_response);
					}
					break;
				}
			}
		}, "Challenge Task Done Thread").start();
	}
	
	public static String requestUrl(String[] params, String[] values) {
		// Sends to the download URL with 'puzzleshop' replaced by 'pchallenge', passing 5000 along
		// to DBUtil.serverRequest.
		return DBUtil.serverRequest(params, values, DBUtil.getDownloadUrl(Game.Instance).replace("puzzleshop", "pchallenge"), 5000, Game.Instance);

	}
	
	@NonNull
	public static String getPuzzleName(int rank_game_type) {
		// The first three cases are the sudoku difficulty bits. Combined flags and other games fall
		// through to an empty string, keeping the result non-null.
		switch (rank_game_type) {
			case GAME_SUDOKU_DIFF_1:
				return Game.r.getString(R.string.game_sudoku1);
			case GAME_SUDOKU_DIFF_3:
				return Game.r.getString(R.string.game_sudoku3);
			case GAME_SUDOKU_DIFF_5:
				return Game.r.getString(R.string.game_sudoku5);
			case GAME_UNEQUAL:
				return Game.r.getString(R.string.unequal);
			case GAME_NOFOUR:
				return Game.r.getString(R.string.nofour);
			case GAME_BATTLESHIP:
				return Game.r.getString(R.string.battleships);
			case GAME_KAKURO:
				return Game.r.getString(R.string.kakuro);
			case GAME_BRIDGES:
				return Game.r.getString(R.string.bridges);
			case GAME_WORDSEARCH:
				return Game.r.getString(R.string.wordsearch);
		}
		return "";
	}
}
