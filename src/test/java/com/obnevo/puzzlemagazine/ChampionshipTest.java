package com.obnevo.puzzlemagazine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.widget.TextView;
import android.widget.Toast;

import com.crosswordshop.R;
import com.obnevo.puzzlemagazine.model.MagazineInfo;
import com.obnevo.puzzlemagazine.model.PageObjectElement;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Championships, opened by a signed-in player (Play Games stand-in) as a tap on the cover does.
 * Samples: 2001 (registration open; two scanword rounds against Anna), 2002 (registration closed, running;
 * 21 other players in its rank table) and 2003 (over).
 */
public class ChampionshipTest extends OnlineGames {

	private ChampionatRegister register() {
		return (ChampionatRegister) page().getPageObjectById("register");
	}

	/** Waits for the championship info; the register strip then shows while registration is open. */
	private void awaitInfo() {
		assertTrue(host.waitFor(() -> get(register(), "mInfo") != null, 10000));
		host.frames(500);
	}

	/** Taps the register strip (page units 80..1170 x 720..850 of the element at 100,300). */
	private void tapRegister() {
		tapPage(725, 1085);
	}

	@Test
	public void openingAChampionshipOrChallengeNeedsASignedInPlayer() throws Exception {
		launchShop(); // signed out
		for (int id : new int[] {2001, 10001}) {
			MagazineInfo mi = DBUtil.getMagazineInfo(id);
			Game.Instance.runOnUiThread(() -> Game.mMagazineUI.loadMagazine(mi, false));
			host.frames(500);
			assertTrue(toasted(R.string.not_signed_yet));
			ShadowToast.reset();
		}
		assertNull(page());
		assertEquals(0, count("dm"));

		Game.Instance.beginUserInitiatedSignIn();
		host.frames(100);
		load(2001);
		assertEquals(1, host.server.awaitRequests("champinfo", 1, 10000).size());
	}

	@Test
	public void registerTakes50CoinsAndSendsThePushTokenButNotWithFewerCoins() throws Exception {
		open(2001, 49);
		awaitInfo();
		assertEquals(0, (int) get(register(), "_reg_step"));
		tapRegister();
		assertTrue(host.waitFor(() -> toasted(R.string.no_coins), 5000));
		assertEquals(0, count("champregister"));

		Game.addCoin(Game.pref, 1, false, 0, "test");
		tapRegister();
		assertTrue(host.waitFor(() -> count("champregister") == 1, 10000));
		assertArrayEquals(new String[] {Game.getHash(), "2001", "local-push-token", ""},
				host.server.awaitRequests("champregister", 1, 10000).get(0).fields());
		assertTrue(host.waitFor(() -> toasted(R.string.successfully_registered), 10000));
		assertEquals(0, Game.getCoins(Game.pref));
		// the info is fetched again: registered, so the strip is gone
		assertTrue(host.waitFor(() -> count("champinfo") == 2 && get(register(), "mInfo") != null, 10000));
		assertEquals(3, (int) get(register(), "_reg_step"));
	}

	@Test
	public void aRegistrationTheServerRefusesGivesTheCoinsBack() {
		open(2001, 60);
		awaitInfo();
		// meanwhile the player got registered (the info on the page is older)
		Championship.requestUrl(new String[] {"e", "d"}, new String[] {"champregister", DBUtil.encrypt(Game.getHash() + ",2001,,")});
		tapRegister();
		assertTrue(host.waitFor(() -> count("champregister") == 2 && Game.getCoins(Game.pref) == 60 && (float) get(register(), "_cover_box") == 0f, 10000));
		assertFalse(toasted(R.string.successfully_registered));
	}

	@Test
	public void runningChampionshipShowsItsStatisticsInsteadOfTheInfoAndRefreshesThem() {
		open(2002, 0);
		ChampionatStatistic stats = (ChampionatStatistic) page().getPageObjectById("stats");
		assertTrue(host.waitFor(() -> stats.Settings.visible && get(stats, "mInfo") != null && (float) get(stats, "btn_width") > 0
				&& !(boolean) get(stats, "request_process"), 10000)); // no new fetch while one is under way
		assertFalse(page().getElementById("text1").visible);
		assertFalse(page().getElementById("register").visible);
		assertEquals(0, count("champstatfinal"));

		tapButton(stats);
		assertTrue(host.waitFor(() -> count("champstat") == 2 && get(stats, "mInfo") != null, 10000));
	}

	@Test
	public void finishedChampionshipShowsTheFinalStatistics() {
		open(2003, 0);
		ChampionatStatistic stats = (ChampionatStatistic) page().getPageObjectById("stats");
		assertTrue(host.waitFor(() -> get(stats, "mInfoFinal") != null, 10000));
		assertTrue(stats.Settings.visible);
		assertEquals(1, count("champstatfinal"));
		assertEquals("Clara", get(((Object[]) get(get(stats, "mInfoFinal"), "mWinners"))[0], "name"));
	}

	/** The players and the own result arrived, and the buttons lie under the table of the page drawn from them. */
	private boolean loaded(ChampionatRankTable rt) {
		ChampionatRankTable.Table table = rt.mRankTable;
		if (rt._ranks == null || rt.mMyOwnRank == null || table == null
				|| table.rows.size() != 1 + Math.min(20, rt._ranks.length - rt.start_index))
			return false;
		float s = (float) get(((Object[]) get(rt, "mButtons"))[0], "w") / 128;
		return s > 0 && Math.abs((float) get(((Object[]) get(rt, "mButtons"))[0], "y") - table.height(s) - 20 * s) < 0.01f;
	}

	/** Taps button i of the rank table (0 refresh, 1 previous page, 2 next page) and waits for its page. */
	private void tapRankButton(ChampionatRankTable rt, int i) {
		Object b = ((Object[]) get(rt, "mButtons"))[i];
		long n = count("rankz");
		host.tap(rt._dx + (float) get(b, "x") + (float) get(b, "w") / 2, rt._dy + (float) get(b, "y") + (float) get(b, "h") / 2);
		assertTrue(host.waitFor(() -> count("rankz") > n && loaded(rt), 10000));
	}

	@Test
	public void rankTableShows20PlayersAPageWithinItsPlayerCount() {
		open(2002, 0);
		showPage(1);
		ChampionatRankTable rt = (ChampionatRankTable) page().getPageObjectById("rank");
		assertTrue(host.waitFor(() -> loaded(rt), 10000));
		assertEquals(21, rt._ranks.length);
		assertEquals(1 + 20, rt.mRankTable.rows.size());
		assertNull("not registered: no own result", rt.mMyOwnRank.google_id);

		tapRankButton(rt, 2);
		assertEquals(20, rt.start_index);
		tapRankButton(rt, 2);
		assertEquals("no page past the last player", 20, rt.start_index);
		tapRankButton(rt, 1);
		assertEquals(0, rt.start_index);
		tapRankButton(rt, 2);
		tapRankButton(rt, 0);
		assertEquals(0, rt.start_index);
	}

	@Test
	public void rankTableWithoutPlayersSaysSoAndAsksNoMore() {
		open(2001, 0);
		showPage(1);
		ChampionatRankTable rt = (ChampionatRankTable) page().getPageObjectById("rank");
		assertTrue(host.waitFor(() -> rt.empty_users, 10000));
		host.frames(1000);
		assertEquals(1, count("rankz"));
		assertEquals(0, count("userrank"));
	}

	@Test
	public void gamesPlayTheNextRoundAfterARetriedLoadAndRecordTheResult() throws Exception {
		open(2001, 50);
		awaitInfo();
		tapRegister();
		assertTrue(host.waitFor(() -> toasted(R.string.successfully_registered), 10000));
		showPage(2);
		ChampionatGames games = (ChampionatGames) page().getPageObjectById("games");
		assertTrue(host.waitFor(() -> (boolean) get(games, "btn_active"), 10000));
		assertTrue((boolean) get(games, "no_games"));

		NetworkInfo net = ((ConnectivityManager) Game.Instance.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		network(null);
		tapButton(games);
		assertTrue(host.waitFor(() -> dialog(R.string.retry_download) != null, 10000));
		assertNotNull(PuzzleWrapper.retry_game);
		network(net);
		dialog(R.string.retry_download).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.frames(100);
		assertEquals("1", host.server.awaitRequests("startgame", 1, 10000).get(0).fields()[2]);
		assertEquals(1, count("gpuzchmp"));

		// Play turns to the next page from its own thread, which races the tap's own page handling
		// (PageScreen.onTouchEvent re-centres the page the finger lifted on): the player may have to turn.
		showPage(3);
		solve("dynamic_w1_r1", "SUN", "SEA");
		assertEquals("1", host.server.awaitRequests("endgame", 1, 10000).get(0).fields()[2]);
		assertTrue(host.waitFor(() -> toasted(R.string.champ_result_registered), 10000));
		assertEquals(1, Game.Instance.getSharedPreferences("2001", 0).getInt("dynamic_w1_r1_score", 0));
		// the games are to be fetched again at their next drawing: leaving and reopening shows one played, round 2 next
		assertNull(get(games, "mNextGame"));
		assertFalse((boolean) get(games, "no_games"));
		for (int i = 0; i < 3 && page() != null; i++)
			host.key(KeyEvent.KEYCODE_BACK);
		load(2001);
		showPage(2);
		ChampionatGames again = (ChampionatGames) page().getPageObjectById("games");
		assertTrue(host.waitFor(() -> get(again, "_games") != null && get(again, "mNextGame") != null, 10000));
		assertEquals(1, ((Object[]) get(again, "_games")).length);
		assertEquals(2, ((RankGame) get(again, "mNextGame")).gameId());
		assertEquals(RankGame.SHOULD_PLAY, ((RankGame) get(again, "mNextGame")).my_state);
	}
}

/** What the championship and challenge tests share: the start, the widgets' state and taps, toasts, dialogs, the network. */
abstract class OnlineGames extends AppTestBase {

	/**
	 * The page view draws its pages on a thread of its own; it is stopped and given time to finish a page
	 * before the program stops, so that no page of this test is drawn (and fails, and closes a magazine,
	 * releasing the widgets' shared bitmaps) while the next test runs.
	 */
	@After
	public void stopDrawingPages() throws InterruptedException {
		if (Game.mMagazineUI != null && page() != null) {
			page().pause();
			Thread.sleep(300);
		}
	}

	/** Starts the program with these coins, signs in and opens the magazine. */
	void open(int id, int coins) {
		launchShop();
		Game.addCoin(Game.pref, coins, false, 0, "test");
		Game.Instance.beginUserInitiatedSignIn();
		host.frames(100);
		load(id);
	}

	long count(String e) {
		return host.server.requests().stream().filter(r -> e.equals(r.e)).count();
	}

	/** A private field of an object of the page (the widgets keep their state and button boxes in them). */
	static Object get(Object o, String name) {
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				java.lang.reflect.Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
				// declared higher up
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("no field " + name);
	}

	/** Taps the middle of the button a widget drew (btn_x/btn_y/btn_width/btn_height from its origin _dx/_dy). */
	void tapButton(PageObject o) {
		// the box is laid out at each drawing of the page, from the widget's place on the screen at that time
		assertTrue(host.waitFor(() -> (float) get(o, "btn_width") > 0, 10000));
		host.tap((float) get(o, "_dx") + (float) get(o, "btn_x") + (float) get(o, "btn_width") / 2,
				(float) get(o, "_dy") + (float) get(o, "btn_y") + (float) get(o, "btn_height") / 2);
	}

	/** Whether a toast showed the string, plain or on a coloured background (Game.toastShortColor). */
	static boolean toasted(int resId) {
		String s = Game.r.getString(resId);
		if (ShadowToast.showedToast(s))
			return true;
		for (Toast t : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts())
			if (t.getView() instanceof TextView && s.contentEquals(((TextView) t.getView()).getText()))
				return true;
		return false;
	}

	/** The showing dialog with this message (a tip may have come over it), or null. */
	static AlertDialog dialog(int resId) {
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog && d.isShowing() && Game.r.getString(resId).equals(shadowOf((AlertDialog) d).getMessage().toString()))
				return (AlertDialog) d;
		return null;
	}

	/** The device's network goes away (null) or comes back (the one it had). */
	static void network(NetworkInfo info) {
		for (Context c : new Context[] {RuntimeEnvironment.getApplication(), Game.Instance})
			shadowOf((ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
	}

	/** The object of an element on any page. */
	PageObject object(String id) {
		return page().getPageObject((PageObjectElement) page().getElementById(id));
	}

	/** Fills the round's scanword, 4x2 in 300-unit cells from 125,300 under the wrapper: two words from its second column. */
	void solve(String id, String first, String second) {
		int index = (int) page()._index;
		assertTrue(host.waitFor(() -> page().mPagesByIndex.get(index).contains(page().getPageObjectById(id)), 10000));
		tapPage(575, 450);
		typeKeys(first);
		tapPage(575, 750);
		typeKeys(second);
	}
}
