/*
 * Drives the shop's covers through the test host and checks the results in the UI, the server's
 * request log and the stored preferences. Each test calls launchShop first. It then taps covers
 * with tapBook, which waits for the cover and its cropped image and then taps a point given as
 * fractions of the cover's size. Request counts come from ShopTest's static count, so every
 * assertion counts all requests the server logged since launch. opened() is the finish line for
 * opening: the page view is attached, its magazine id matches and the wait overlay is hidden.
 */
package com.obnevo.puzzlemagazine;

import static com.obnevo.puzzlemagazine.ShopTest.count;
import static com.obnevo.puzzlemagazine.ShopTest.dialogShown;
import static com.obnevo.puzzlemagazine.ShopTest.ids;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;

import com.crosswordshop.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The shop's covers: tapping a cover, the buy/open dialog, the cover's popup menu, download and open. */
public class ShopBookTest extends AppTestBase {

	/**
	 * Looks only in m_books, the shelf now shown, so a cover on another shelf gives null;
	 * tapBook's wait depends on that null.
	 */
	private ShopView.Book book(int id) {
		for (ShopView.Book b : Game.mMagazineUI.mShopView.mShelfPane.m_books)
			if (b.id == id) return b;
		return null;
	}

	/** Taps a cover of the shelf shown at a point given as fractions of the cover's width and height. */
	private void tapBook(int id, float fx, float fy) {
		// The wait's result is not checked here; if the cover never arrives, the assertNotNull
		// below is what fails.
		host.waitFor(() -> book(id) != null && book(id)._crop_img != null, 10000);
		ShopView.Book b = book(id);
		assertNotNull("cover " + id, b);
		ScreenObject shelf = Game.mMagazineUI.mShopView.mShelfPane;
		// Screen y is the shelf's ry() plus the cover's y() plus a fraction of its height; for
		// example ry 200, y() 100, h 400 and fy .5 give 500.
		float y = shelf.ry() + b.y() + b.h * fy;
		// A point at or below y 1280 lies past the bottom of the screen these taps address, so the
		// tap would miss the cover.
		assertTrue("cover " + id + " on screen", y < 1280);
		host.tap(shelf.rx() + b.x + b.w * fx, y);
		// Half a second of frames lets the dialog, menu or download that the tap starts appear
		// before the caller checks it.
		host.frames(500);
	}

	/**
	 * Unlike ShopTest's helper, this one first asserts that the object is visible, so a tap on a
	 * hidden button fails instead of landing on whatever lies beneath.
	 */
	private void tapObject(ScreenObject o) {
		assertTrue(o.isVisible());
		tapOn(o);
		host.frames(400);
	}

	private boolean opened(int id) {
		PageScreen p = Game.mMagazineUI.mPageView;
		// The int id is turned into a string to compare it with Magazine.id; a page view that is
		// still loading behind the wait overlay does not count as opened.
		return p != null && p.mParent != null && ("" + id).equals(p.Magazine.id) && !ToolWait.mInstance.isVisible();
	}

	/**
	 * Cover 801 shows please_update and sends no dm request. Cover 802 downloads once, with the
	 * hash parameter h equal to Game.getHash(); back closes the viewer and lists 802 as
	 * downloaded. A second tap opens it with the dm total still 1.
	 */
	@Test
	public void freeCoverOpensByTapAndAgainFromDiskButNotWhenItNeedsANewerApp() {
		launchShop();
		tapBook(801, .5f, .5f);
		assertTrue(dialogShown(R.string.please_update));
		assertEquals(0, count(host.server, "dm", null));

		tapBook(802, .5f, .5f);
		assertTrue(host.waitFor(() -> opened(802), 20000));
		assertEquals(1, count(host.server, "dm", "802"));
		// findFirst().get() would throw if there were no dm request, but the count just above has
		// already required one.
		assertEquals(Game.getHash(), host.server.requests().stream().filter(r -> "dm".equals(r.e)).findFirst().get().params.get("h"));
		host.key(KeyEvent.KEYCODE_BACK);
		assertNull(Game.mMagazineUI.mPageView);
		assertTrue(ids(Game.mMagazineUI.mShopView.mShelfPane.mDownloadedBooks).contains(802));

		tapBook(802, .5f, .5f);
		assertTrue(host.waitFor(() -> opened(802), 20000));
		// A null filter counts every dm request; still 1 means the reopen read from disk and made
		// no download.
		assertEquals(1, count(host.server, "dm", null));
	}

	@Test
	public void buyOpenDialogBuysNothingWithTheUnpaidBillingAndOpensFreeWithAds() {
		launchShop();
		tapBook(803, .5f, .5f);
		BuyOpenDialog dialog = BuyOpenDialog.mInstance;
		assertTrue(dialog.isVisible() && dialog.mBtnSubscribe.isVisible() && dialog.mBtnFree.isVisible() && !dialog.mBtnOpen.isVisible());
		tapObject(dialog.mBtnBuy);
		assertNull(BuyOpenDialog.mInstance);
		assertFalse(DBUtil.getMagazineInfo(803).purchased);
		// The details preference is stored encrypted; after decrypting, its first comma-separated
		// field must be 0.
		assertTrue(DBUtil.decrypt(Game.pref.getString("803_details", "")).startsWith("0,"));
		assertFalse(book(803).isFreeToOpen());

		tapBook(803, .5f, .5f);
		tapObject(BuyOpenDialog.mInstance.mBtnSubscribe);
		assertTrue(dialogShown(R.string.subscribe_info));

		// Vendor 4's free-priced magazine is not free to open: it opens with ads.
		tapBook(804, .5f, .5f);
		tapObject(BuyOpenDialog.mInstance.mBtnFree);
		assertTrue(host.waitFor(() -> opened(804), 20000));
		assertEquals(1, count(host.server, "dm", null));
	}

	@Test
	public void failedDownloadShowsItsErrorAndBackCancelsADownloadWithout() throws Exception {
		List<Integer> results = new ArrayList<>();
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				results.add(intent.getIntExtra("com.obnevo.puzzlemagazine.RESPONSE_RETURN", -1));
			}
		}, new IntentFilter("com.obnevo.puzzlemagazine.UPDATE_SHOP"));
		launchShop();
		// The server refuses the unpaid magazine.
		tapBook(803, .5f, .5f);
		tapObject(BuyOpenDialog.mInstance.mBtnFree);
		// The refused download shows inet_mag_err, opens no page and leaves no wait overlay
		// behind.
		assertTrue(host.waitFor(() -> dialogShown(R.string.inet_mag_err), 20000));
		assertNull(Game.mMagazineUI.mPageView);
		assertFalse(ToolWait.mInstance.isVisible());

		// Back while the download waits for its answer (the server stand-in answers under its own
		// lock): the wait overlay shows a percent and goes, no error follows and nothing opens.
		int errors = ShadowDialog.getShownDialogs().size();
		results.clear();
		// While the test holds host.server's monitor, the server cannot send its answer, so 802's
		// download stays pending while back is pressed.
		synchronized (host.server) {
			tapBook(802, .5f, .5f);
			// Two dm requests are needed because 803's refused one was the first; the second shows
			// that 802's request arrived.
			host.server.awaitRequests("dm", 2, 10000);
			assertTrue(host.waitFor(() -> ToolWait.getPercent() == 0, 5000));
			assertTrue(ToolWait.mInstance.isVisible());
			host.key(KeyEvent.KEYCODE_BACK);
			assertFalse(ToolWait.mInstance.isVisible());
		}
		// Once the lock is released the download ends; the test waits for code 2 or 3, then
		// requires the last code to be 3, the same code the failing download below yields.
		assertTrue(host.waitFor(() -> results.contains(2) || results.contains(3), 20000));
		host.frames(500);
		assertEquals(3, (int) results.get(results.size() - 1));
		assertNull(Game.mMagazineUI.mPageView);
		// No dialog may be added after the cancel, compared with the count taken before it.
		assertEquals(errors, ShadowDialog.getShownDialogs().size());

		// A download that throws (the data folder is gone) reports a failure, not success.
		DBUtil.deleteRecursive(new File(DBUtil.appFolder(RuntimeEnvironment.getApplication()), ".data"));
		results.clear();
		tapBook(802, .5f, .5f);
		assertTrue(host.waitFor(() -> !results.isEmpty(), 20000));
		// After the clear, the first broadcast must carry code 3.
		assertEquals(3, (int) results.get(0));
	}

	@Test
	public void coverPopupMenuArchivesAndOnTheArchiveShelfDeletes() {
		launchShop();
		ShopView sv = Game.mMagazineUI.mShopView;
		tapBook(803, .85f, .9f);
		assertTrue(sv.mShelfPane.mMenuBuy.isVisible() && sv.mShelfPane.mMenuArchive.isVisible());
		// A tap at (360, 700), away from the menu, closes it.
		host.tap(360, 700);
		assertFalse(sv.mShelfPane.mMenuBuy.isVisible());

		tapBook(802, .85f, .9f);
		assertFalse(sv.mShelfPane.mMenuBuy.isVisible());
		assertFalse(sv.mShelfPane.mMenuDelete.isVisible());
		tapObject(sv.mShelfPane.mMenuArchive);
		assertEquals("1", Game.Instance.getSharedPreferences("802", Context.MODE_PRIVATE).getString("isDone", null));
		assertTrue(ids(sv.mShelfPane.mArchiveBooks).contains(802));
		assertFalse(ids(sv.mShelfPane.mShopBooks).contains(802));

		// The top pane's button opens the side menu, and its archive button switches the shelf.
		tapObject(sv.mTopPane._btn);
		tapObject(sv.mButtonsPane.btnArchive);
		tapBook(802, .85f, .9f);
		assertFalse(sv.mShelfPane.mMenuArchive.isVisible());
		tapObject(sv.mShelfPane.mMenuDelete);
		assertEquals(1, Game.pref.getInt("802_deleted", 0));
		assertFalse(new File(DBUtil.DataPath + "802").exists());
		assertFalse(ids(sv.mShelfPane.m_books).contains(802));
	}
}
