package com.obnevo.puzzlemagazine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.crosswordshop.R;
import com.obnevo.puzzlemagazine.host.ShopServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** S19 online stats, S20 settings, S21-S23 Play Games from the menu, S25 the Back key. */
public class MenuTest extends AppTestBase {
	@Before
	public void freshDialogs() {
		// one JVM runs every test: a dialog of an earlier test's UI must not be reused
		CoinsDialog.mInstance = null;
		OnlineStatDialog.mInstance = null;
		BuyOpenDialog.mInstance = null;
	}

	private void tapOn(ScreenObject o) {
		host.tap(o.rx() + o.getWidth() / 2, o.ry() + o.getHeight() / 2);
		host.frames(100);
	}

	private ShopView shop() {
		return Game.mMagazineUI.mShopView;
	}

	private void openMenu() {
		tapOn(shop().mTopPane._btn);
		host.frames(300);
		assertTrue(shop().isMenuVisible());
	}

	/** Opens magazine 501 as a user does: its cover, then "free with ads" in the dialog. */
	private void open501() {
		ShopView.ShelfPane shelf = shop().mShelfPane;
		for (ShopView.Book b : shelf.m_books)
			if (b._mi.id == 501)
				host.tap(shelf.rx() + b.x + 20, shelf.ry() + b.y() + 20);
		host.frames(300);
		tapOn(BuyOpenDialog.mInstance.mBtnFree);
		assertTrue(host.waitFor(() -> Game.mMagazineUI.mPageView != null, 10000));
		host.frames(500);
	}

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
		ListView lv = s.getListView();
		int i = row(s, key);
		lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
		if (choice >= 0) System.out.println("DLG " + ShadowAlertDialog.getLatestAlertDialog() + " " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle() + " " + ShadowAlertDialog.getLatestAlertDialog().isShowing() + " " + java.util.Arrays.toString(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()) + " " + android.app.Dialog.class.cast(org.robolectric.shadows.ShadowDialog.getLatestDialog()));
		if (choice >= 0)
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
	}

	@Test
	public void settingsChangeWhatTheirReadersDoOnceTheUserReturns() throws Exception {
		launchShop();
		host.key(KeyEvent.KEYCODE_MENU);
		assertEquals(SettingsActivity.class.getName(), shadowOf(host.game).getNextStartedActivity().getComponent().getClassName());
		openMenu();
		tapOn(shop().mButtonsPane.btnSettings);
		host.controller.pause();
		SettingsActivity s = (SettingsActivity) host.openStartedActivity();
		setSetting(s, "USE_SOUND", -1);
		setSetting(s, "KEEP_SCREEN_ON", -1);
		setSetting(s, "VOLUME_ZOOM", -1);
		setSetting(s, "CROSS_FONT", 2);
		com.angle.AngleFont font = Game.crossFont;
		System.out.println("PREFS " + Game.pref.getAll());
		s.finish();
		host.controller.resume();
		host.frames(100);
		System.out.println("SET " + Settings.CROSS_FONT + " " + Settings.KEEP_SCREEN_ON + " " + Settings.USE_SOUND);

		assertNotSame("the cell font is built anew", font, Game.crossFont);
		assertEquals(android.graphics.Typeface.create(android.graphics.Typeface.SERIF, android.graphics.Typeface.BOLD), Game.mDefaultCrossFontTypeFace);
		open501();
		assertTrue((host.game.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		float scale = Game.mMagazineUI.mPageView.Scale;
		host.key(KeyEvent.KEYCODE_VOLUME_DOWN);
		assertTrue("the volume key zooms", Game.mMagazineUI.mPageView.Scale > scale);
		MagazineUI.playPool(MagazineUI.sound_correct);
		host.frames(100);
		System.out.println("PLAYED " + shadowOf(MagazineUI.sp).wasResourcePlayed(R.raw.correct));
	}
}
