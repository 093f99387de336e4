package com.obnevo.puzzlemagazine;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.obnevo.puzzlemagazine.host.Host;
import com.obnevo.puzzlemagazine.model.MagazineInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** Every test starts the program as the start does: server stand-in, settings pointed at it, Game. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected Host host;

	@Before
	public void startProgram() throws Exception {
		// One JVM runs every test: start as a new process would, with no dialog or player of another run.
		CoinsDialog.mInstance = null;
		AgeSelectDialog.mInstance = null;
		OnlineStatDialog.mInstance = null;
		UnlockDialog.mInstance = null;
		Game.mCurrentPlayerID = "";
		Game.mUserName = null;
		host = Host.prepare();
	}

	@After
	public void stopProgram() {
		host.stop();
	}

	/**
	 * Starts Game, waits for the catalog and opens the magazine as a tap on its cover does
	 * (MagazineUI.loadMagazine: download when needed, then the page view); returns the page view once laid out.
	 */
	protected PageScreen openMagazine(int id) {
		launchShop();
		return load(id);
	}

	/** Opens the magazine in the running shop as a tap on its cover does, and waits for its first page to stand. */
	protected PageScreen load(int id) {
		MagazineInfo mi = DBUtil.getMagazineInfo(id);
		Game.Instance.runOnUiThread(() -> Game.mMagazineUI.loadMagazine(mi, false));
		host.waitFor(() -> page() != null && page().Magazine.id.equals("" + id) && page().mParent != null && page().BScale > 0
				&& !ToolWait.mInstance.isVisible(), 20000);
		host.frames(300);
		awaitPageStands();
		return page();
	}

	protected PageScreen page() {
		return Game.mMagazineUI.mPageView;
	}

	/** Turns to the page (0-based) as the page scroller does, and lets the turn finish. */
	protected void showPage(int index) {
		Game.Instance.runOnUiThread(() -> page().setPageIndex(index));
		host.frames(3000);
		awaitPageStands();
	}

	/** The message of the latest alert dialog, or null when none was shown. */
	protected static String latestDialogMessage() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d == null ? null : String.valueOf(shadowOf(d).getMessage());
	}

	/** The page moves by real milliseconds, and takes no tap until it stands. */
	protected void awaitPageStands() {
		assertTrue(host.waitFor(() -> !(boolean) ReflectionHelpers.getField(page(), "_doMove"), 10000));
	}

	/** Taps a point of the shown page, in the magazine's page coordinates (the x/y of magazine.xml). */
	protected void tapPage(float x, float y) {
		PageScreen p = page();
		host.tap(p.getPageX() + x * p.BScale * p.Scale, p.Dy + y * p.BScale * p.Scale);
	}

	/** Draws one finger through points of the shown page (x, y pairs in page coordinates), in small moves. */
	protected void strokePage(float... pts) {
		PageScreen p = page();
		float[] screen = new float[pts.length];
		for (int i = 0; i < pts.length; i += 2) {
			screen[i] = p.getPageX() + pts[i] * p.BScale * p.Scale;
			screen[i + 1] = p.Dy + pts[i + 1] * p.BScale * p.Scale;
		}
		host.stroke(12, screen);
	}

	/** Taps the on-screen keyboard's key with this code. */
	protected void tapKey(int code) {
		for (KeyboardView.Key k : Game.mKeyboard.mKeys)
			if (k.code == code) {
				host.tap(k.x + k.w / 2, k.y + k.h / 2);
				return;
			}
		throw new AssertionError("no key " + code + " on the keyboard");
	}

	/** Types letters or digits on the on-screen keyboard. */
	protected void typeKeys(String text) {
		for (char c : text.toCharArray()) tapKey(Character.toUpperCase(c));
	}

	/** Starts Game and waits for the shop's first catalog sync to end: until then the wait overlay takes every touch. */
	protected void launchShop() {
		host.launch();
		host.waitFor(() -> Game.mMagazineUI != null && Game.mMagazineUI.mShopView.syncFoldersDone
				&& Game.mMagazineUI.mShopView.syncIAPDone && !ToolWait.mInstance.isVisible(), 20000);
	}

	/** Taps the middle of a screen object. */
	protected void tapOn(ScreenObject o) {
		host.tap(o.rx() + o.getWidth() / 2, o.ry() + o.getHeight() / 2);
		host.frames(100);
	}
}
