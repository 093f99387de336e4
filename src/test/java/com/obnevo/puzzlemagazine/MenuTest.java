/*
 * Exercises the shop's menu and top-pane icons end to end: the settings screen and how its choices
 * change sound, the keep-screen-on flag, volume-key zoom and the cell font; the Play Games items
 * with sign-in and sign-out; the online stats dialog fed by championship requests; and the order
 * in which Back closes things. The helpers open the side menu, scroll the shelf to magazine 501
 * and tap its cover, find and click rows in the SettingsActivity list, and read private
 * stats-dialog tabs by reflection. Settings are changed while the game activity is paused, and
 * their effects are checked after it resumes.
 */
package com.obnevo.puzzlemagazine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Typeface;
import android.preference.Preference;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.angle.AngleFont;
import com.crosswordshop.R;
import com.obnevo.puzzlemagazine.service.DownloadService;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

/** Online stats, settings, Play Games from the menu, the Back key. */
public class MenuTest extends AppTestBase {
	private ShopView shop() {
		return Game.mMagazineUI.mShopView;
	}

	/**
	 * Taps the top pane's menu button and runs 300 frames for the menu to show before checking it.
	 */
	private void openMenu() {
		tapOn(shop().mTopPane._btn);
		host.frames(300);
		assertTrue(shop().isMenuVisible());
	}

	/** Opens magazine 501 (free to open) as a user does: scrolls to its cover and taps it. */
	private void open501() throws Exception {
		// The shelf's private y_offset is read by reflection because a book's on-screen position
		// is its y plus that scroll offset.
		ShopView.ShelfPane shelf = shop().mShelfPane;
		Field off = shelf.getClass().getDeclaredField("y_offset");
		off.setAccessible(true);
		ShopView.Book book = null;
		for (ShopView.Book b : shelf.m_books)
			if (b._mi.id == 501)
				book = b;
		// last starts at 1, so unless the offset is already 1 the first pass drags; the loop ends
		// once the book is in the upper half of the shelf or a drag leaves the offset unchanged,
		// meaning the shelf scrolls no further.
		float y, last = 1;
		// up to the upper half of the shelf, or as far as the shelf scrolls
		while ((y = book.y() + off.getFloat(shelf)) > shelf.getHeight() / 2 && off.getFloat(shelf) != last) {
			last = off.getFloat(shelf);
			// Each drag moves by at most the shelf height minus 100, from 50 pixels below the book
			// to 50 pixels below the shelf's top, in 32 steps; with a shelf 1000 high and the book
			// at 1500, d is 900 and the drag runs from ry+950 to ry+50.
			float d = Math.min(y, shelf.getHeight() - 100);
			host.drag(200, shelf.ry() + d + 50, 200, shelf.ry() + 50, 32);
		}
		// the left tenth of the shelf drags the side menu, so the tap goes well inside the cover
		host.tap(shelf.rx() + book.x + 100, shelf.ry() + y + 100);
		// Waits up to 10 seconds for the page view, then 500 frames for the magazine to settle.
		assertTrue(host.waitFor(() -> Game.mMagazineUI.mPageView != null, 10000));
		host.frames(500);
	}

	/**
	 * Index of the preference with this key in the list adapter; when absent the assertion message
	 * is the key.
	 */
	private int row(SettingsActivity s, String key) {
		ListView lv = s.getListView();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			Object it = lv.getAdapter().getItem(i);
			if (it instanceof Preference && key.equals(((Preference) it).getKey()))
				return i;
		}
		throw new AssertionError(key);
	}

	/** Taps the setting's row; a list setting then gets its choice-th entry picked. */
	private void setSetting(SettingsActivity s, String key, int choice) {
		// A negative choice stops after the row click; otherwise the entry is picked from the list
		// of the latest alert dialog.
		click(s.getListView(), row(s, key));
		if (choice >= 0)
			click(ShadowAlertDialog.getLatestAlertDialog().getListView(), choice);
	}

	private void click(ListView lv, int i) {
		// Builds the row's view from the adapter and clicks it with the index as both position and
		// id, then runs 100 frames so the click takes effect.
		lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
		host.frames(100);
	}

	@Test
	public void settingsChangeWhatTheirReadersDoOnceTheUserReturns() throws Exception {
		launchShop();
		// Before any change, playing the correct sound must reach the SoundPool shadow within 3
		// seconds; clearPlayed resets the record so the later check sees only plays made after the
		// settings change.
		MagazineUI.playPool(MagazineUI.sound_correct);
		assertTrue("sound on plays", host.waitFor(() -> shadowOf(MagazineUI.sp).wasResourcePlayed(R.raw.correct), 3000));
		shadowOf(MagazineUI.sp).clearPlayed();
		// The MENU key starts SettingsActivity directly; the test checks only that intent, then
		// opens the settings through the menu.
		host.key(KeyEvent.KEYCODE_MENU);
		assertEquals(SettingsActivity.class.getName(), shadowOf(host.game).getNextStartedActivity().getComponent().getClassName());

		openMenu();
		tapOn(shop().mButtonsPane.btnSettings);
		// The game is paused before the started settings activity is opened; USE_SOUND,
		// KEEP_SCREEN_ON and VOLUME_ZOOM change by a row click and CROSS_FONT by its entry at
		// index 2, and the old font is kept for comparison.
		host.controller.pause();
		SettingsActivity s = (SettingsActivity) host.openStartedActivity();
		setSetting(s, "USE_SOUND", -1);
		setSetting(s, "KEEP_SCREEN_ON", -1);
		setSetting(s, "VOLUME_ZOOM", -1);
		setSetting(s, "CROSS_FONT", 2);
		AngleFont font = Game.crossFont;
		s.finish();
		host.controller.resume();
		host.key(KeyEvent.KEYCODE_BACK);
		host.frames(300);

		assertNotSame("the cell font is built anew", font, Game.crossFont);
		// The entry at index 2 gives a bold serif typeface for the cells.
		assertEquals(Typeface.create(Typeface.SERIF, Typeface.BOLD), Game.mDefaultCrossFontTypeFace);
		// what a solved word does
		MagazineUI.playPool(MagazineUI.sound_correct);
		host.frames(200);
		// With USE_SOUND changed, the sound no longer plays; the window gets FLAG_KEEP_SCREEN_ON
		// once a magazine is open, and VOLUME_DOWN enlarges the page scale.
		assertFalse(shadowOf(MagazineUI.sp).wasResourcePlayed(R.raw.correct));
		open501();
		assertTrue((host.game.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		float scale = Game.mMagazineUI.mPageView.Scale;
		host.key(KeyEvent.KEYCODE_VOLUME_DOWN);
		assertTrue("the volume key zooms", Game.mMagazineUI.mPageView.Scale > scale);
	}

	@Test
	public void playGamesFromTheMenuWantsASignedInPlayer() {
		launchShop();
		openMenu();
		ShopView.ButtonsPane p = shop().mButtonsPane;
		tapOn(p.btnAchiv);
		// While signed out, the achievements item signs in and starts no activity; the signed-in
		// name "Player" also names the login block's picture texture.
		assertTrue("signed out, the item signs in", Game.Instance.isSignedIn());
		assertNull(shadowOf(host.game).getNextStartedActivity());
		assertEquals("Player", Game.mUserName);
		assertEquals("the login block shows the player", "Player", p.btnLogin.mUserPicTexture._name);

		// Once signed in, each item starts an intent with the matching Play Games action.
		tapOn(p.btnAchiv);
		assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS", shadowOf(host.game).getNextStartedActivity().getAction());
		tapOn(p.btnLeader);
		assertEquals("com.google.android.gms.games.VIEW_LEADERBOARD_SCORES", shadowOf(host.game).getNextStartedActivity().getAction());
		tapOn(p.btnQuests);
		assertEquals("com.google.android.gms.games.SHOW_QUESTS", shadowOf(host.game).getNextStartedActivity().getAction());

		// The sign-out button toggles: the first tap signs out and empties the player id, the
		// second signs in again.
		tapOn(p.btnSignOout);
		assertFalse(Game.Instance.isSignedIn());
		assertEquals("", Game.mCurrentPlayerID);
		tapOn(p.btnSignOout);
		assertTrue(Game.Instance.isSignedIn());
	}

	/** The value shown on one of the stats dialog's tabs, null before they are built. */
	private static String stat(String tab) {
		// Reflection failures become an AssertionError, so the helper can sit inside a waitFor
		// condition without declaring checked exceptions.
		try {
			Field f = OnlineStatDialog.class.getDeclaredField(tab);
			f.setAccessible(true);
			// Null both when no dialog exists and when the tab field is not yet set.
			Object t = OnlineStatDialog.mInstance == null ? null : f.get(OnlineStatDialog.mInstance);
			return t == null ? null : ((OnlineStatDialog.InfoTab) t).aTextRight.mString;
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void statsIconShowsThePlayersOnlineStats() throws Exception {
		launchShop();
		tapOn(shop().mTopPane._btnStat);
		// Without an online game, the icon shows the not_online_player toast and no stats dialog
		// remains.
		assertTrue("no online game yet: the message", host.waitFor(() -> OnlineStatDialog.mInstance == null, 5000));
		assertEquals(Game.r.getString(R.string.not_online_player), ((TextView) ShadowToast.getLatestToast().getView()).getText());

		// a championship game the player won before
		String h = Game.getHash();
		// Registers and then ends a game through Championship.requestUrl, each payload being the
		// player hash and comma-separated values passed through DBUtil.encrypt; the stats then
		// show 1 game, 1 win and an Elo of 1510.
		Championship.requestUrl(new String[] {"e", "d"}, new String[] {"champregister", DBUtil.encrypt(h + ",2001")});
		Championship.requestUrl(new String[] {"e", "d"}, new String[] {"endgame", DBUtil.encrypt(h + ",2001,1")});
		tapOn(shop().mTopPane._btnStat);
		// The tabs are filled after the server replies, so the test waits for them to exist before
		// reading any value.
		assertTrue(host.waitFor(() -> stat("mLoyality") != null, 5000));
		assertEquals("1", stat("mTGames"));
		assertEquals("1", stat("mTWins"));
		assertEquals("1510", stat("mTElo"));
		assertTrue(OnlineStatDialog.mInstance.isVisible());
	}

	@Test
	public void backClosesInTheCodesOrderThenAsksBeforeLeaving() throws Exception {
		launchShop();
		openMenu();
		// With the menu open the coins dialog is started too; the first Back hides only the menu,
		// and the second closes the dialog.
		tapOn(shop().mTopPane._btnCoins);
		host.key(KeyEvent.KEYCODE_BACK);
		host.frames(300);
		assertFalse("the menu first", shop().isMenuVisible());
		assertTrue(CoinsDialog.mInstance.isVisible());
		host.key(KeyEvent.KEYCODE_BACK);
		assertTrue(host.waitFor(() -> CoinsDialog.mInstance == null, 3000));

		open501();
		// a download under way (its percent shown) is cancelled before the magazine closes
		ToolWait.show();
		ToolWait.setPercent(30);
		host.key(KeyEvent.KEYCODE_BACK);
		assertTrue(DownloadService.interrupt);
		assertFalse(ToolWait.mInstance.isVisible());
		assertTrue(Game.mMagazineUI.mPageView != null);
		host.key(KeyEvent.KEYCODE_BACK);
		assertNull(Game.mMagazineUI.mPageView);

		String again = Game.r.getString(R.string.to_exit_press_again);
		// At the shop the first Back only shows the to_exit_press_again toast.
		host.key(KeyEvent.KEYCODE_BACK);
		assertEquals(again, ShadowToast.getTextOfLatestToast());
		assertFalse(host.game.isFinishing());
		// After the drag, the next Back shows the toast again, so the count grows by one instead
		// of the activity finishing; only a second Back in a row finishes it.
		int toasts = ShadowToast.shownToastCount();
		// a touch (here a short scroll) starts the count again
		host.drag(200, 900, 200, 700, 32);
		host.key(KeyEvent.KEYCODE_BACK);
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		assertEquals(again, ShadowToast.getTextOfLatestToast());
		assertFalse(host.game.isFinishing());
		host.key(KeyEvent.KEYCODE_BACK);
		assertTrue(host.game.isFinishing());
	}
}
