package com.obnevo.puzzlemagazine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.KeyEvent;

import com.crosswordshop.R;
import com.google.android.gms.games.Games;
import com.obnevo.puzzlemagazine.host.ShopServer;
import com.obnevo.puzzlemagazine.model.PageObjectElement;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * jobs.md §5: results of solved puzzles and magazines (DBUtil.postScoreResult), their queue, and the
 * achievements of the solved counters. Samples: 706 (one 3x3 crossword "cw": CAT / COW / TOE / WOE) and
 * 751 (two one-word crosswords on page 1: "a" CAT, "b" COW).
 */
public class ScoreTest extends AppTestBase {

	/** Taps cell (x, y) of a crossword as its grid is fitted into its element, and types the letters. */
	private void enter(String objId, int x, int y, String letters) {
		CrosswordBase cw = (CrosswordBase) page().getPageObjectById(objId);
		PageObjectElement s = cw.Settings;
		float cell = 64 * Math.min(s.width / (cw.Colls * 64f), s.height / (cw.Rows * 64f));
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

	private boolean scored(String magazineId, String key) {
		return host.waitFor(() -> prefs(magazineId).getInt(key + "_score", -1) == 100, 10000);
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
		openMagazine(706);
		signIn();
		Game.setIntCrypt("num_f", 4); // four gold medals before
		solve706();
		host.server.awaitRequests("scr2", 2, 10000);
		assertTrue(scored("706", "cw"));
		assertTrue(scored("706", ""));
		assertTrue(sent().toString(), sent().containsAll(java.util.Arrays.asList("cw", "_")));
		// the server's total over both results goes to the leaderboard
		assertTrue(host.waitFor(() -> Games.Leaderboards.getScore(Game.r.getString(R.string.leaderboard_id)) == 200, 5000));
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
		assertEquals(Game.r.getString(R.string.not_signed), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertTrue(sent().isEmpty());
		assertTrue(host.answerDialog(DialogInterface.BUTTON_POSITIVE));
		assertTrue(Game.Instance.isSignedIn());
		assertTrue(scored("706", "cw"));
		assertEquals("[cw]", sent().toString());
	}
}
