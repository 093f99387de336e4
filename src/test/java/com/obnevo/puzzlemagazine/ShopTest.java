/*
 * Checks how the shop is built from the catalog sync and how the user moves between shelves, the
 * side menu and the category filter. The static helpers prefs, ids, dialogShown and count are also
 * used by ShopBookTest. dialogShown scans every dialog Robolectric recorded as shown, so a dialog
 * still counts after it has closed; count filters the server's request log by event and an
 * optional f parameter. Tests that depend on the start state seed preferences before launching
 * with launchShop or host.launch. Two tests point the app at a stopped server or one that answers
 * with short text, to reach the empty-shop path.
 */
package com.obnevo.puzzlemagazine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import com.crosswordshop.R;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.obnevo.puzzlemagazine.host.ShopServer;
import com.obnevo.puzzlemagazine.model.MagazineInfo;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/** The shop: the shelves built from the catalog, the catalog sync, the side menu and the category filter. */
public class ShopTest extends AppTestBase {

	/**
	 * The app's default preferences, where tests seed values such as shopview_mode, 802_deleted
	 * and current_url before launch.
	 */
	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/**
	 * Keeps the shelf's order and any duplicates, so callers can compare order as well as
	 * membership.
	 */
	static List<Integer> ids(List<ShopView.Book> books) {
		List<Integer> res = new ArrayList<>();
		for (ShopView.Book b : books) res.add(b.id);
		return res;
	}

	/** Whether an AlertDialog with this message was shown. */
	static boolean dialogShown(int message) {
		// String.valueOf turns a dialog without a message into "null", so such dialogs never match
		// and cause no exception.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog && Game.r.getString(message).equals(String.valueOf(shadowOf((AlertDialog) d).getMessage())))
				return true;
		return false;
	}

	/**
	 * With f null, every request of event e counts; otherwise only those whose f parameter equals
	 * f. For example, count(server, "dl3", "0") counts the dl3 requests sent with f=0.
	 */
	static int count(ShopServer server, String e, String f) {
		int n = 0;
		for (ShopServer.Request r : server.requests())
			if (e.equals(r.e) && (f == null || f.equals(r.params.get("f")))) n++;
		return n;
	}

	private ShopView shop() {
		return Game.mMagazineUI.mShopView;
	}

	/**
	 * Unlike ShopBookTest's helper, this one does not check visibility before tapping.
	 */
	private void tapObject(ScreenObject o) {
		tapOn(o);
		host.frames(400);
	}

	@Test
	public void shopIsBuiltFromTheCatalogWithArchiveDeletedEntriesAndTheSavedShelf() {
		prefs().edit().putInt("shopview_mode", 1).putInt("802_deleted", 1).commit();
		RuntimeEnvironment.getApplication().getSharedPreferences("804", Context.MODE_PRIVATE).edit().putString("isDone", "1").commit();
		launchShop();
		host.frames(500);
		ShopView sv = shop();
		assertEquals(1, count(host.server, "sync2", null));
		assertTrue(count(host.server, "dl3", "0") > 0);
		assertTrue(Integer.parseInt(Game.pref.getString("synch_version_en", "0")) > 0);

		// The saved shelf (archive) is back; the archived magazine is only there, the deleted one nowhere.
		assertSame(sv.mShelfPane.mArchiveBooks, sv.mShelfPane.m_books);
		assertEquals(List.of(804), ids(sv.mShelfPane.mArchiveBooks));
		List<Integer> shelf = ids(sv.mShelfPane.mShopBooks);
		assertTrue(shelf.toString(), shelf.containsAll(List.of(801, 803, 501, 601)) && !shelf.contains(804) && !shelf.contains(802));
		// Each date may not be after the one before it, so the shop shelf runs from newest to
		// oldest.
		for (int i = 1; i < sv.mShelfPane.mShopBooks.size(); i++)
			assertFalse(sv.mShelfPane.mShopBooks.get(i)._mi.date.after(sv.mShelfPane.mShopBooks.get(i - 1)._mi.date));
		// The vendor map must hold vendor 4 with set 8 and vendor 2 with set 3 after the sync.
		assertTrue(Game.mMagazineUI._vendors.get(4).sets.containsKey(8));
		assertTrue(Game.mMagazineUI._vendors.get(2).sets.containsKey(3));

		// The sync's new magazines (every one of the full catalog) show as +N on the Shop item;
		// choosing the Shop shelf in the side menu, opened by the restore, resets it.
		int shopMagazines = 0;
		// Counts the magazines that are neither championships nor challenges; for example, 6 such
		// magazines make the expected counter 7.
		for (MagazineInfo mi : Game.mMagazineUI._allMagazines)
			if (!mi.isChampionat() && !mi.isChallenge()) shopMagazines++;
		assertEquals(shopMagazines + 1, sv.mButtonsPane.btnMarket.counter);
		assertTrue(sv.isMenuVisible());
		// Choosing the Shop shelf saves mode 0, clears the counter and closes the menu.
		tapObject(sv.mButtonsPane.btnMarket);
		assertSame(sv.mShelfPane.mShopBooks, sv.mShelfPane.m_books);
		assertEquals(0, sv.mButtonsPane.btnMarket.counter);
		assertEquals(0, Game.pref.getInt("shopview_mode", -1));
		assertFalse(sv.isMenuVisible());
	}

	@Test
	public void syncWithTheServerDownLeavesAnEmptyShopWithItsNotice() {
		host.server.stop();
		host.launch();
		// Each unanswered request (sync2, then champsync) runs out its 15 s time-out.
		assertTrue(host.waitFor(() -> dialogShown(R.string.no_magazine_info), 45000));
		ShopView sv = shop();
		assertTrue(sv.syncFoldersDone && sv.syncIAPDone);
		assertFalse(ToolWait.mInstance.isVisible());
		assertTrue(sv.mShelfPane.m_books.isEmpty());
	}

	@Test
	public void syncAnsweredWithAShortErrorTextLeavesAnEmptyShopWithItsNotice() throws Exception {
		// Port 0 lets the system pick a free loopback port; the backlog of 0 leaves the queue
		// length to the system default.
		HttpServer busy = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		busy.createContext("/", ex -> {
			// Every path is answered with status 200 and the 4-byte body "Busy", with a content
			// length that matches.
			byte[] body = "Busy".getBytes();
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		busy.start();
		try {
			String url = "http://127.0.0.1:" + busy.getAddress().getPort() + "/puzzleshop?";
			// Both the stored current_url and the remote config server_ip are set before launch,
			// so the app is sent to this server.
			prefs().edit().putString("current_url", url).commit();
			FirebaseRemoteConfig.getInstance().setValue("server_ip", url);
			host.launch();
			assertTrue(host.waitFor(() -> dialogShown(R.string.no_magazine_info), 20000));
			assertTrue(shop().mShelfPane.m_books.isEmpty());
		} finally {
			// Stopping in finally, with no delay, frees the port even when an assertion fails.
			busy.stop(0);
		}
	}

	@Test
	public void pullToRefreshSyncsTheNewCatalogVersionWithoutCountOnTheShopShelf() throws Exception {
		launchShop();
		ShopView sv = shop();
		int latest = Integer.parseInt(Game.pref.getString("synch_version_en", "0"));
		Game.pref.edit().putString("synch_version_en", "" + (latest - 1)).commit();
		// A drag from y 300 down to y 1000 is the pull that shows the refresh indicator.
		host.drag(360, 300, 360, 1000, 10);
		assertTrue(sv.mRefresh.isVisible());
		// The first sync2 came at launch, so waiting for two confirms that the pull sent a new
		// one.
		host.server.awaitRequests("sync2", 2, 10000);
		assertTrue(host.waitFor(() -> count(host.server, "dl3", "" + latest) == 1 && !sv.mRefresh.isVisible(), 20000));
		assertEquals("" + latest, Game.pref.getString("synch_version_en", null));
		assertTrue(sv.mButtonsPane.btnMarket.counter <= 0);
		assertFalse(ToolWait.mInstance.isVisible());
	}

	@Test
	public void sideMenuOpensByButtonOrEdgeDragClosesByBackOrTapBesideAndChoosesShelves() {
		launchShop();
		ShopView sv = shop();
		tapObject(sv.mTopPane._btn);
		assertEquals(sv.mButtonsPane.getWidth(), sv._slide_menu, 0);
		tapObject(sv.mButtonsPane.btnArchive);
		assertSame(sv.mShelfPane.mArchiveBooks, sv.mShelfPane.m_books);
		assertEquals(1, Game.pref.getInt("shopview_mode", -1));
		assertFalse(sv.isMenuVisible());

		host.drag(30, 700, 500, 700, 10);
		host.frames(500);
		assertEquals(sv.mButtonsPane.getWidth(), sv._slide_menu, 0);
		tapObject(sv.mButtonsPane.btnChampionships);
		assertSame(sv.mShelfPane.mSetChampionshipBooks, sv.mShelfPane.m_books);
		assertTrue(ids(sv.mShelfPane.m_books).containsAll(List.of(2001, 10001)));
		assertFalse(sv.isMenuVisible());

		tapObject(sv.mTopPane._btn);
		host.key(KeyEvent.KEYCODE_BACK);
		host.frames(500);
		assertFalse(sv.isMenuVisible());
		tapObject(sv.mTopPane._btn);
		// x 680 lies to the right of the open menu, so the tap closes it.
		host.tap(680, 700);
		host.frames(500);
		assertFalse(sv.isMenuVisible());
		assertEquals(10000, Game.pref.getInt("shopview_mode", -1));
	}

	@Test
	@Config(qualifiers = "+ru")
	public void yearShelfAsksToLoadItsSetAndSyncsIt() throws Exception {
		launchShop();
		ShopView sv = shop();
		assertTrue(ids(sv.mShelfPane.mSet2016Books).contains(805));
		// The shop shelf holds the later magazines and the link books of the other apps.
		assertFalse(ids(sv.mShelfPane.mShopBooks).contains(805));
		assertTrue(ids(sv.mShelfPane.mShopBooks).containsAll(List.of(801, 103, 106)));
		tapObject(sv.mTopPane._btn);
		tapObject(sv.mButtonsPane.btnSet2016);
		assertSame(sv.mShelfPane.mSet2016Books, sv.mShelfPane.m_books);
		assertTrue(dialogShown(R.string.set_year_load));
		assertTrue(host.answerDialog(DialogInterface.BUTTON_POSITIVE));
		// Launch accounts for the earlier dl3 requests; the third is the set's own load.
		host.server.awaitRequests("dl3", 3, 10000);
		assertTrue(host.waitFor(() -> Game.pref.getBoolean("set2016_updated", false) && !ToolWait.mInstance.isVisible(), 20000));
		assertEquals(1, count(host.server, "dl3", "-2016"));
		assertTrue(ids(sv.mShelfPane.m_books).contains(805));
	}

	/**
	 * Taps every button whose _id matches; if none matches, nothing is tapped and the final null
	 * check decides.
	 */
	private void pickCategory(int id) {
		tapObject(shop().mTopPane._btnFilter);
		assertTrue(CategoryFilterDialog.mInstance.isVisible());
		for (CategoryFilterDialog.DialogButton b : CategoryFilterDialog.mInstance.mButtons)
			if (b._id == id) tapObject(b);
		assertNull(CategoryFilterDialog.mInstance);
	}

	@Test
	@Config(qualifiers = "+ru")
	public void categoryFilterNarrowsTheShelfAndIsKeptPerLanguage() {
		launchShop();
		ShopView sv = shop();
		pickCategory(7);
		assertEquals(7, Game.pref.getInt("ru_filter_category", 0));
		List<Integer> shelf = ids(sv.mShelfPane.m_books);
		assertTrue(shelf.toString(), shelf.containsAll(List.of(601, 803)) && !shelf.contains(802) && !shelf.contains(103));
		for (ShopView.Book b : sv.mShelfPane.m_books)
			assertTrue(b._mi.hasCategory(7));

		// A category without magazines empties the shelf without the "no magazines" notice.
		pickCategory(9999);
		assertTrue(sv.mShelfPane.m_books.isEmpty());
		// An empty shelf caused by the filter must not raise the no_magazine_info notice, unlike a
		// failed sync.
		assertFalse(dialogShown(R.string.no_magazine_info));

		// A tap beside the short list closes it and keeps the filter.
		tapObject(sv.mTopPane._btnFilter);
		// y 1200 lies below the filter's short list, so the tap closes the dialog and leaves the
		// stored category as it was.
		host.tap(360, 1200);
		host.frames(500);
		assertNull(CategoryFilterDialog.mInstance);
		assertEquals(9999, Game.pref.getInt("ru_filter_category", 0));
	}
}
