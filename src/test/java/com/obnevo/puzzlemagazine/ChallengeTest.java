package com.obnevo.puzzlemagazine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.crosswordshop.R;
import com.obnevo.puzzlemagazine.host.ShopServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/**
 * Challenges, opened by a signed-in player (Play Games stand-in). Sample 10001: page 1 the queue
 * with its game, pay (Free, 10 coins) and queue type (Now, Toss) checkboxes and the Join/Leave buttons; page 2
 * the games and a Refresh button; page 3 the puzzle wrapper. Its one round is a scanword against Boris.
 */
public class ChallengeTest extends OnlineGames {

	private Button button(String id) {
		return (Button) object(id);
	}

	/** Taps the middle of an element of the shown page, in page units. */
	private void tapElement(String id) {
		PageObject o = object(id);
		tapPage(o.Settings.x + o.Settings.width / 2, o.Settings.y + o.Settings.height / 2);
	}

	/** Taps a checkbox's box (its height square at its left). */
	private void tapCheckbox(String id) {
		PageObject o = object(id);
		tapPage(o.Settings.x + o.Settings.height / 2, o.Settings.y + o.Settings.height / 2);
	}

	/** The flags the last request of this kind sent: game types, pay types, queue types. */
	private String[] flags(String e) throws InterruptedException {
		List<ShopServer.Request> r = host.server.awaitRequests(e, 1, 10000);
		String[] f = r.get(r.size() - 1).fields();
		return new String[] {f[2], f[3], f[4]};
	}

	/** The same player's request sent from elsewhere: the server's state moves on behind the page. */
	private static void elsewhere(String e, String flags) {
		Challenge.requestUrl(new String[] {"e", "d"}, new String[] {e, DBUtil.encrypt(Game.getHash() + ",10001" + flags)});
	}

	@Test
	public void queueJoinsAndLeavesWithOneChoiceInEachGroup() throws Exception {
		open(10001, 0);
		Button submit = button("submit"), leave = button("leave");
		assertTrue(host.waitFor(() -> submit.mSett.visible, 10000));
		assertArrayEquals(new String[] {"262144", "1", "1"}, flags("queueinfo"));

		tapCheckbox("q1"); // no queue type left
		assertTrue(host.waitFor(() -> toasted(R.string.select_one_queuetype), 5000));
		assertEquals(1, count("queueinfo"));
		tapCheckbox("q2");
		assertTrue(host.waitFor(() -> count("queueinfo") == 2, 10000));
		assertArrayEquals(new String[] {"262144", "1", "2"}, flags("queueinfo"));

		tapElement("submit");
		assertTrue(host.waitFor(() -> count("queueregister") == 1, 10000));
		assertArrayEquals(new String[] {"262144", "1", "2"}, flags("queueregister"));
		ChallengeQueue queue = (ChallengeQueue) object("queue");
		assertTrue(host.waitFor(() -> leave.mSett.visible && get(queue, "mInfo") != null, 10000));
		assertFalse(submit.mSett.visible);
		assertTrue("waits for the toss", (boolean) get(get(queue, "mInfo"), "in_queue") && (int) get(get(queue, "mInfo"), "toss_time") > 0);

		tapElement("leave");
		assertTrue(host.waitFor(() -> count("leavequeue") == 1 && submit.mSett.visible, 10000));
		assertFalse(leave.mSett.visible);
	}

	@Test
	public void queueRefusalsShowTheServersReasons() throws Exception {
		open(10001, 0);
		Button submit = button("submit");
		assertTrue(host.waitFor(() -> submit.mSett.visible, 10000));

		tapCheckbox("p1"); // no pay type left
		assertTrue(host.waitFor(() -> toasted(R.string.select_one_paytype), 5000));
		tapCheckbox("p2"); // 10 coins only: the player has none
		assertTrue(host.waitFor(() -> count("queueinfo") == 2, 10000));
		tapElement("submit");
		assertTrue(host.waitFor(() -> toasted(R.string.no_coins), 10000));

		tapCheckbox("p1");
		elsewhere("queueregister", ",262144,1,2");
		tapElement("submit");
		assertTrue(host.waitFor(() -> toasted(R.string.already_in_queue), 10000));

		elsewhere("leavequeue", "");
		elsewhere("queueregister", ",262144,1,1");
		tapElement("submit");
		assertTrue(host.waitFor(() -> toasted(R.string.game_limit_reach), 10000));
		assertEquals(5, count("queueregister"));
		assertTrue(submit.mSett.visible);
	}

	@Test
	public void aPaidEntryTakesTheFeeFromTheServersBalanceAndLeavingGivesItBack() throws Exception {
		open(10001, 12); // coins earned in the app are reported to the server
		assertTrue(host.waitFor(() -> button("submit").mSett.visible, 10000));
		ChallengeQueue queue = (ChallengeQueue) object("queue");
		for (String id : new String[] {"p2", "p1", "q2", "q1"}) { // 10 coins only, and a toss to wait in the queue
			assertTrue(host.waitFor(() -> !(boolean) get(queue, "request_process"), 10000)); // a box's refetch waits for none
			tapCheckbox(id);
		}
		tapElement("submit");
		assertArrayEquals(new String[] {"262144", "2", "2"}, flags("queueregister"));
		assertTrue(host.waitFor(() -> button("leave").mSett.visible && Game.getCoins(Game.pref) == 2, 10000));

		tapElement("leave");
		assertTrue(host.waitFor(() -> button("submit").mSett.visible && Game.getCoins(Game.pref) == 12, 10000));
	}

	@Test
	public void gamesPlayTheMatchedRoundAndRecordTheResult() throws Exception {
		open(10001, 0);
		ChallengeGames games = (ChallengeGames) object("games");
		// no game yet: the player's rank is shown instead
		assertTrue(host.waitFor(() -> get(games, "myRank") != null, 10000));
		assertTrue((boolean) get(games, "no_games"));
		assertNull(get(games, "mNextGame"));

		assertTrue(host.waitFor(() -> button("submit").mSett.visible, 10000));
		tapElement("submit"); // Now: matched at once
		assertTrue(host.waitFor(() -> count("queueregister") == 1, 10000));
		showPage(1);
		tapElement("refresh");
		assertTrue(host.waitFor(() -> get(games, "mNextGame") != null && (boolean) get(games, "btn_active"), 10000));
		assertEquals("Boris", ((RankGame) get(games, "mNextGame")).enemy_name);

		tapButton(games);
		assertEquals(1, host.server.awaitRequests("startgame", 1, 10000).size());
		showPage(2); // see ChampionshipTest: Play's page turn races the tap's own
		// no hints in an online game: the hint key neither asks nor spends one
		assertTrue(host.waitFor(() -> page().mPagesByIndex.get(2).contains(page().getPageObjectById("dynamic_w1_r1")), 10000));
		int hints = Game.getHintsCount(), dialogs = ShadowDialog.getShownDialogs().size();
		tapPage(575, 450);
		tapKey(7);
		assertEquals(hints, Game.getHintsCount());
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
		solve("dynamic_w1_r1", "ANT", "BEE");
		assertEquals("pchallenge", host.server.awaitRequests("endgame", 1, 10000).get(0).endpoint);
		assertTrue(host.waitFor(() -> toasted(R.string.champ_result_registered), 10000));
		assertEquals(1, Game.Instance.getSharedPreferences("10001", 0).getInt("dynamic_w1_r1_score", 0));
		// the games are fetched again at once: one won, the game done
		assertTrue(host.waitFor(() -> get(games, "_games") != null && get(games, "mNextGame") != null, 10000));
		assertEquals(1, ((Object[]) get(games, "_games")).length);
		assertTrue(((RankGame) get(games, "mNextGame")).iWin());
		assertEquals(RankGame.HAS_RESULT, ((RankGame) get(games, "mNextGame")).my_state);
	}
}
