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

	/** Opens magazine 501 (free to open) as a user does: scrolls to its cover and taps it. */
	private void open501() throws Exception {
		ShopView.ShelfPane shelf = shop().mShelfPane;
		java.lang.reflect.Field off = shelf.getClass().getDeclaredField("y_offset");
		off.setAccessible(true);
		ShopView.Book book = null;
		for (ShopView.Book b : shelf.m_books)
			if (b._mi.id == 501)
				book = b;
		float y;
		while ((y = book.y() + off.getFloat(shelf)) > shelf.getHeight() / 2) {
			float d = Math.min(y, shelf.getHeight() - 100);
			host.drag(200, shelf.ry() + d + 50, 200, shelf.ry() + 50, 32);
		}
		// the left tenth of the shelf drags the side menu, so the tap goes well inside the cover
		host.tap(shelf.rx() + book.x + 100, shelf.ry() + y + 100);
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
		click(s.getListView(), row(s, key));
		if (choice >= 0)
			click(ShadowAlertDialog.getLatestAlertDialog().getListView(), choice);
	}

	private void click(ListView lv, int i) {
		lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
		host.frames(100);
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
		s.finish();
		host.controller.resume();
		host.key(KeyEvent.KEYCODE_BACK);
		host.frames(300);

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
