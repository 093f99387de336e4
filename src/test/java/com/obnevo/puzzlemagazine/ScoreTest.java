package com.obnevo.puzzlemagazine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;

import com.crosswordshop.R;
import com.google.android.gms.games.Games;
import com.obnevo.puzzlemagazine.host.ShopServer;
import com.obnevo.puzzlemagazine.model.PageObjectElement;
import com.obnevo.puzzlemagazine.service.ResponseReceiver;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Results of solved puzzles and magazines (DBUtil.postScoreResult), their queue, and the
 * achievements of the solved counters. Samples: 706 (one 3x3 crossword "cw": CAT / COW / TOE / WOE) and
 * 751 (two one-word crosswords on page 1: "a" CAT, "b" COW).
 */
public class ScoreTest extends AppTestBase {

	/** Taps cell (x, y) of a crossword as its grid is fitted into its element, and types the letters. */
	private void enter(String objId, int x, int y, String letters) {
		CrosswordBase cw = (CrosswordBase) page().getPageObjectById(objId);
		PageObjectElement s = cw.Settings;
		float cell = cw._tileSize * Math.min(s.width / (cw.Colls * cw._tileSize), s.height / (cw.Rows * cw._tileSize));
		tapPage(s.x + (x + .5f) * cell, s.y + (y + .5f) * cell);
		typeKeys(letters);
	}

	private void solve706() {
		enter("cw", 0, 0, "CAT");
		enter("cw", 0, 1, "OW");
		enter("cw", 2, 1, "OE");
		enter("cw", 1, 2, "O");
	}

	private void signIn() {
		Game.Instance.beginUserInitiatedSignIn();
		host.frames(100);
		assertTrue(Game.Instance.isSignedIn());
	}

	/** Back closes the keyboard first, then the magazine. */
	private void closeMagazine() {
		while (page() != null)
			host.key(KeyEvent.KEYCODE_BACK);
		host.frames(300);
	}

	private static SharedPreferences prefs(String magazineId) {
		return Game.Instance.getSharedPreferences(magazineId, 0);
	}

	/** Whether the result got its score, once every sending thread ended and what they posted ran. */
	private boolean scored(String magazineId, String key) {
		boolean res = host.waitFor(() -> prefs(magazineId).getInt(key + "_score", -1) == 100
				&& Thread.getAllStackTraces().keySet().stream().noneMatch(t -> "Do Send Score Thread".equals(t.getName())), 10000);
		host.frames(100);
		return res;
	}

	/** The object ids of the results the server got so far. */
	private List<String> sent() {
		List<String> ids = new ArrayList<>();
		for (ShopServer.Request r : host.server.requests())
			if ("scr2".equals(r.e))
				ids.add(r.fields()[2]);
		return ids;
	}

	private static String achievement(int id) {
		return Game.r.getString(id);
	}

	@Test
	public void signedInASolvedMagazineSendsBothResultsAndIsArchivedOnClose() throws Exception {
		String board = RuntimeEnvironment.getApplication().getString(R.string.leaderboard_id);
		long best = Games.Leaderboards.getScore(board);
		openMagazine(706);
		signIn();
		Game.setIntCrypt("num_f", 4); // four gold medals before
		String solvedPuzzle = Game.r.getString(R.string.event_solve_puzzle), solvedMagazine = Game.r.getString(R.string.event_solve_magazine);
		long puzzles = Games.Events.getCount(solvedPuzzle), magazines = Games.Events.getCount(solvedMagazine);
		solve706();
		assertEquals(puzzles + 1, Games.Events.getCount(solvedPuzzle));
		assertEquals(magazines + 1, Games.Events.getCount(solvedMagazine));
		host.server.awaitRequests("scr2", 2, 10000);
		assertTrue(scored("706", "cw"));
		assertTrue(scored("706", ""));
		assertTrue(sent().toString(), sent().containsAll(Arrays.asList("cw", "_")));
		// the server's total over both results goes to the leaderboard (the stand-in keeps the best of the run)
		assertTrue(host.waitFor(() -> Games.Leaderboards.getScore(board) == Math.max(best, 200), 5000));
		assertTrue(ShadowToast.showedToast(Game.r.getString(R.string.received_score) + ": 100"));
		assertTrue(host.waitFor(() -> Games.Achievements.isUnlocked(achievement(R.string.achievement_5_gold_medals)), 5000));

		closeMagazine();
		assertEquals("1", prefs("706").getString("isDone", null));
		assertTrue(new File(DBUtil.DataPath + "706/magazine.info").exists());
		assertFalse(new File(DBUtil.DataPath + "706/magazine.xml").exists());
	}

	@Test
	public void signedOutTheResultWaitsForTheSignInDialog103Offers() throws Exception {
		openMagazine(706);
		solve706();
		host.frames(300);
		assertEquals(Game.r.getString(R.string.not_signed), latestDialogMessage());
		assertTrue(sent().isEmpty());
		assertTrue(host.answerDialog(DialogInterface.BUTTON_POSITIVE));
		assertTrue(Game.Instance.isSignedIn());
		assertTrue(scored("706", "cw"));
		assertEquals("[cw]", sent().toString());
	}

	/** Opens the magazine again from the shop the app shows, as a cover tap does. */
	private void reopen(int id) {
		Game.mMagazineUI.loadMagazine(DBUtil.getMagazineInfo(id), false);
		host.waitFor(() -> page() != null && page().BScale > 0 && !ToolWait.mInstance.isVisible(), 20000);
		host.frames(300);
	}

	@Test
	public void aSolvedUnscoredPuzzleIsPostedWhenItOpensSignedInAndMissedAchievementsFollow() throws Exception {
		openMagazine(751);
		Game.setIntCrypt("n_puz", 9);
		enter("a", 0, 0, "CAT");
		assertTrue(host.answerDialog(DialogInterface.BUTTON_NEGATIVE)); // no sign-in: nothing is sent
		assertEquals(10, Game.getIntCrypt("n_puz", 0));
		String ten = achievement(R.string.achievement_10_puzzles_solved);
		assertFalse("signed out, the unlock is lost", Games.Achievements.isUnlocked(ten));
		closeMagazine();
		signIn();
		reopen(751);
		assertTrue(scored("751", "a"));
		assertEquals("[a]", sent().toString());

		enter("b", 0, 0, "COW");
		assertTrue("every solve asks again for the achievements passed", Games.Achievements.isUnlocked(ten));
		assertEquals(1, Game.getIntCrypt("n_mag", 0));
		assertTrue(scored("751", "b"));
		assertTrue(scored("751", ""));
	}

	@Test
	public void theSudokuCounterUnlocksItsAchievementAtFive() {
		openMagazine(721);
		signIn();
		Game.setIntCrypt("n_sud", 4);
		PageObject s = page().getPageObjectById("o1");
		float k = page().BScale * page().Scale, cell = s.Settings.width / 4;
		int[] cells = {2, 0, 2, 2, 3, 3}; // the empty cells, whose answers are 3, 4 and 1
		for (int i = 0; i < 3; i++) {
			host.tap(page().getPageX() + (s.Settings.x + (cells[2 * i] + .5f) * cell) * k, page().Dy + (s.Settings.y + (cells[2 * i + 1] + .5f) * cell) * k);
			typeKeys("341".substring(i, i + 1));
		}
		assertTrue(s.isDone());
		assertEquals(5, Game.getIntCrypt("n_sud", 0));
		assertTrue(Games.Achievements.isUnlocked(achievement(R.string.achievement_sudoku_novice)));
		assertTrue(scored("721", "o1"));
	}

	@Test
	public void anUnreachableServerQueuesTheResultUntilTheNetworkComesBack() throws Exception {
		openMagazine(751);
		signIn();
		host.server.stop();
		enter("a", 0, 0, "CAT");
		assertTrue(host.waitFor(() -> Game.pref.contains("sc_req"), 10000));
		assertTrue(host.waitFor(() -> Game.r.getString(R.string.cant_send_result).equals(latestDialogMessage()), 5000));
		assertEquals(-1, prefs("751").getInt("a_score", -1));

		// the server answers again, at a new address, and the network reports itself connected
		host.server = ShopServer.start(new File("stubs/server-data"));
		Game.pref.edit().putString("current_url", host.server.url()).commit();
		ResponseReceiver.lastOnlineChange = 0;
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		Game.Instance.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra("networkInfo", wifi));
		assertTrue(scored("751", "a"));
		assertTrue(host.waitFor(() -> !Game.pref.contains("sc_req"), 5000));
		// signed in with the app running, the leaderboard gets it now rather than at the next sign-in
		assertEquals(100, Game.mLeaderBoardRawScore);
		assertFalse(Game.pref.contains("lead_load"));
	}
}
