/*
 * Drives the coins dialog through the real UI under Robolectric and checks what each tap does to
 * the stored coin and hint balances, the toasts shown and the requests the test server receives.
 * The private helpers open the dialog from the shop's coins icon, find its buttons by id, read
 * private age-dialog parts by reflection and wait for the dialog to close. Each test first starts
 * the shop with launchShop. The shadow system clock is moved forward to end the free-coin
 * countdown, and the activity is destroyed and relaunched to check that the balances survive a
 * restart.
 */
package com.obnevo.puzzlemagazine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.angle.AngleSurfaceView;
import com.crosswordshop.R;
import com.obnevo.puzzlemagazine.googleplay.CloudSaver;
import com.obnevo.puzzlemagazine.host.ShopServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** The coins dialog, age/sex for coins, and Game's coins, hints and free-coin countdown. */
public class CoinsTest extends AppTestBase {
	/**
	 * Taps the coins icon and runs 400 frames so the dialog can appear; the assertion fails here
	 * if it did not, so later button lookups never run against a null instance.
	 */
	private void openCoins() {
		tapOn(Game.mMagazineUI.mShopView.mTopPane._btnCoins);
		host.frames(400);
		assertTrue(CoinsDialog.mInstance != null && CoinsDialog.mInstance.isVisible());
	}

	/**
	 * Linear search of the dialog's current buttons by _id; it returns null when that id is not
	 * shown, so a caller that reads a field of the result fails there.
	 */
	private CoinsDialog.DialogButton button(int id) {
		for (CoinsDialog.DialogButton b : CoinsDialog.mInstance.mButtons)
			if (b._id == id)
				return b;
		return null;
	}

	/**
	 * Keeps the dialog's own order, so a test can compare the whole layout as one string such as
	 * "[0, 9, 7, 1, 3]".
	 */
	private List<Integer> buttonIds() {
		List<Integer> ids = new ArrayList<Integer>();
		for (CoinsDialog.DialogButton b : CoinsDialog.mInstance.mButtons)
			ids.add(b._id);
		return ids;
	}

	/**
	 * Reads a private field of the age dialog by name; a renamed field throws
	 * NoSuchFieldException, and a field of another type fails the ScreenObject cast.
	 */
	private static ScreenObject part(AgeSelectDialog d, String name) throws Exception {
		java.lang.reflect.Field f = AgeSelectDialog.class.getDeclaredField(name);
		f.setAccessible(true);
		return (ScreenObject) f.get(d);
	}

	/**
	 * Polls for up to 3000 ms until the dialog has cleared its static instance; on timeout it
	 * returns false, so the surrounding assertTrue reports a dialog left open.
	 */
	private boolean closed() {
		return host.waitFor(() -> CoinsDialog.mInstance == null, 3000);
	}

	@Test
	public void coinsIconOpensTheDialogWhereTheFreeCoinWaitsForItsCountdown() {
		CloudSaver.LOAD_COMPLETE = false;
		launchShop();
		ShopView.SettingsButton icon = Game.mMagazineUI.mShopView.mTopPane._btnCoins;
		assertTrue("Game lets the coins icon show", icon.isVisible());
		ConnectivityManager cm = (ConnectivityManager) host.game.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo net = cm.getActiveNetworkInfo();
		// With no active network the icon only shows the cant_connect toast; the saved NetworkInfo
		// is put back afterwards so openCoins can succeed.
		shadowOf(cm).setActiveNetworkInfo(null);
		tapOn(icon);
		assertNull("offline: only a warning", CoinsDialog.mInstance);
		assertEquals(Game.r.getString(R.string.cant_connect), ShadowToast.getTextOfLatestToast());
		shadowOf(cm).setActiveNetworkInfo(net);
		openCoins();
		// no ad can be shown, so no video button; coins are short for both exchanges
		assertEquals("[0, 9, 7, 1, 3]", buttonIds().toString());
		assertFalse(button(1).enabled || button(3).enabled);

		// The first free coin is paid without any wait: the balance goes from 0 to 1 and the
		// dialog closes.
		tapOn(button(0));
		assertEquals(1, Game.getCoins(Game.pref));
		assertTrue(closed());

		openCoins();
		// After that payment the button shows other text than take_coin, and a tap leaves the
		// balance at 1 and the dialog open.
		assertFalse(Game.r.getString(R.string.take_coin).equals(button(0).aText.mString));
		tapOn(button(0));
		assertEquals("not before the countdown is over", 1, Game.getCoins(Game.pref));
		assertTrue(CoinsDialog.mInstance != null && CoinsDialog.mInstance.isVisible());

		// Four hours on the shadow clock plus 100 frames let the label switch back to take_coin;
		// the next coin brings the balance to 2.
		ShadowSystemClock.advanceBy(Duration.ofHours(4));
		host.frames(100);
		assertEquals(Game.r.getString(R.string.take_coin), button(0).aText.mString);
		tapOn(button(0));
		assertEquals(2, Game.getCoins(Game.pref));
		assertTrue(closed());

		// a tap beside the buttons closes the dialog
		openCoins();
		// Horizontally centred and 20 pixels above the bottom of the surface, away from the
		// buttons.
		host.tap(AngleSurfaceView.roWidth / 2f, AngleSurfaceView.roHeight - 20);
		assertTrue(closed());
	}

	@Test
	public void dailyVisitPaysTheLoyaltyBonusOncePerDay() {
		launchShop();
		// the user last opened the coins on the day before, on a streak of 5 days
		int day = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
		// Both values go through DBUtil.encrypt: a streak of "5,0" and a last visit on the
		// previous day of the year, so opening the dialog today counts as the next visit.
		Game.pref.edit().putString("loyal_cont", DBUtil.encrypt("5,0"))
				.putString("loyal_last", DBUtil.encrypt((day - 1) + ",0")).commit();
		openCoins();
		// With a streak of 5 the payment is 3 coins, announced by the loyal_bonus toast, and
		// getLoyality still reports 5.
		assertEquals("the bonus is capped at 3", 3, Game.getCoins(Game.pref));
		assertTrue(ShadowToast.showedToast(String.format(Game.r.getString(R.string.loyal_bonus), 3)));
		assertEquals(5, Game.Instance.getLoyality());

		// Back closes the dialog; reopening on the same calendar day must leave the balance at 3.
		host.key(android.view.KeyEvent.KEYCODE_BACK);
		assertTrue(closed());
		openCoins();
		assertEquals("the same day pays nothing more", 3, Game.getCoins(Game.pref));
	}

	@Test
	public void coinsAreExchangedForHintsWithinTheCap() throws Exception {
		launchShop();
		// 40 coins go straight into the balance; exchange button 3 then takes 30 of them and turns
		// the 10 starting hints into 60, and exactly one "phints" request reaches the test server
		// within 5000 ms.
		Game.addCoin(Game.pref, 40, false, 9, "");
		openCoins();
		tapOn(button(3));
		assertEquals(10, Game.getCoins(Game.pref));
		assertEquals(60, Game.getHintsCount());
		assertEquals(1, host.server.awaitRequests("phints", 1, 5000).size());
		assertTrue(closed());

		openCoins();
		// With only 10 coins left this exchange is disabled, and a tap on it neither takes coins
		// nor closes the dialog.
		assertFalse("30 coins are short", button(3).enabled);
		tapOn(button(3));
		assertEquals(10, Game.getCoins(Game.pref));
		assertTrue(CoinsDialog.mInstance.isVisible());

		// near the cap the exchange is refused before a coin is taken
		Game.iap.purchaseHintsProcess(Game.getMaxHintsCount() - 5 - Game.getHintsCount());
		// The purchase just above leaves the hint count exactly 5 under getMaxHintsCount; button 1
		// is then refused with the max_hints_reached toast, keeping 10 coins and the hint count
		// unchanged.
		tapOn(button(1));
		assertEquals(10, Game.getCoins(Game.pref));
		assertEquals(Game.getMaxHintsCount() - 5, Game.getHintsCount());
		assertEquals(Game.r.getString(R.string.max_hints_reached), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void buyingCoinsLeftUnpaidAddsNone() {
		launchShop();
		openCoins();
		// Button 9 starts a coin purchase that the test never pays; after 500 frames the balance
		// is still 0.
		tapOn(button(9));
		host.frames(500);
		assertEquals(0, Game.getCoins(Game.pref));
	}

	@Test
	public void ageAndSexAreSentForCoinsOnceSignedIn() throws Exception {
		launchShop();
		openCoins();
		assertFalse(Game.Instance.isSignedIn());
		// While signed out, the first tap only signs in and opens no age dialog; the second tap
		// opens it.
		tapOn(button(7));
		assertTrue("signed out, the button signs in first", Game.Instance.isSignedIn());
		assertNull(AgeSelectDialog.mInstance);

		tapOn(button(7));
		AgeSelectDialog age = AgeSelectDialog.mInstance;
		assertTrue(age != null && age.isVisible());
		// Picks female, then drags the age slider from its centre to 70% of its width at the same
		// height in five steps; AgeSelectDialog.age() gives the age the request must carry.
		tapOn(part(age, "mBtnFemale"));
		ScreenObject slider = part(age, "mSliderAge");
		float y = slider.ry() + slider.getHeight() / 2;
		host.drag(slider.rx() + slider.getWidth() / 2, y, slider.rx() + slider.getWidth() * 0.7f, y, 5);
		int chosen = AgeSelectDialog.age();
		tapOn(part(age, "mBtnOk"));

		// The "uin2" request carries the player hash in field 0, the chosen age in field 3 and "2"
		// for the female choice in field 4.
		ShopServer.Request r = host.server.awaitRequests("uin2", 1, 5000).get(0);
		String[] f = r.fields();
		assertEquals(Game.getHash(), f[0]);
		assertEquals(chosen + "", f[3]);
		assertEquals("2", f[4]);
		// The reward arrives asynchronously, so the test waits up to 5000 ms for a balance of 10
		// and the hasinfo flag before checking the stored age and that button 7 is gone.
		assertTrue(host.waitFor(() -> Game.getCoins(Game.pref) == 10 && Game.pref.getBoolean("hasinfo", false), 5000));
		assertEquals(chosen, Game.pref.getInt("age", 0));
		assertTrue(closed());
		openCoins();
		assertFalse("the offer is gone", buttonIds().contains(7));
	}

	@Test
	public void gameKeepsCoinsHintsAndTheFreeCoinCountdown() throws Exception {
		launchShop();
		// A new player starts with 10 hints, and consumeCoins returns false on a zero balance
		// without taking anything.
		assertEquals("new players get free hints", 10, Game.getHintsCount());
		assertFalse("short: nothing is taken", Game.consumeCoins(1, Game.pref, 3, ""));
		Game.addCoin(Game.pref, 5, false, 9, "");
		assertTrue("other coins start no countdown", Game.getCoinsCorrectedTimeLeft(Game.pref) <= 0);
		assertTrue(Game.consumeCoins(5, Game.pref, 3, ""));
		assertEquals(0, Game.getCoins(Game.pref));

		// Unlike the earlier call with false, an addCoin call with true as its third argument
		// starts the countdown; moving the clock by wait − 1000 ms leaves exactly 1000 ms, and one
		// more second ends it.
		Game.addCoin(Game.pref, 1, true, 1, "");
		int wait = Game.getCoinsCorrectedTimeLeft(Game.pref);
		assertTrue(wait > 0);
		ShadowSystemClock.advanceBy(Duration.ofMillis(wait - 1000));
		assertEquals(1000, Game.getCoinsCorrectedTimeLeft(Game.pref));
		ShadowSystemClock.advanceBy(Duration.ofMillis(1000));
		assertTrue(Game.getCoinsCorrectedTimeLeft(Game.pref) <= 0);

		// Buying getMaxHintsCount hints stops at the cap; waiting for the "phints" request lets it
		// finish before the activity is destroyed.
		Game.iap.purchaseHintsProcess(Game.getMaxHintsCount());
		assertEquals("the cap", Game.getMaxHintsCount(), Game.getHintsCount());
		host.server.awaitRequests("phints", 1, 5000);

		// a new start keeps the balance and does not hand out the free hints again
		host.controller.pause().stop().destroy();
		host.launch();
		assertEquals(1, Game.getCoins(Game.pref));
		assertEquals(Game.getMaxHintsCount(), Game.getHintsCount());
	}
}
