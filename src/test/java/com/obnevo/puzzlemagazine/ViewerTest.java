/*
 * Tests the page viewer: page turns by keys, swipes and the scroller, pinch and volume-key zoom,
 * locked pages, the keyboard, autosave, and what closing a solved magazine records. Page state
 * sits in private fields, which field() reads by reflection. Drawing is checked by sampling page
 * bitmaps: pageBitmap waits for a page's SD texture, greys collects pixel greys in a box given in
 * page units, and darkest takes their minimum. tapCell, swipe, pinch and touch turn page or grid
 * positions into screen input, and at() waits until the page animation has settled.
 */
package com.obnevo.puzzlemagazine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.angle.AngleSurfaceView;
import com.angle.AngleTexture;
import com.crosswordshop.R;
import com.obnevo.puzzlemagazine.host.Host;
import com.obnevo.puzzlemagazine.model.Magazine;
import com.obnevo.puzzlemagazine.model.PageObjectElement;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.IntSummaryStatistics;

/**
 * The page viewer, from the shop's start. Samples: 100001 (nine pages, a scanword on
 * pages 2, 8 and 9; pages 8-9 locked), 706 (a 3x3 crossword CAT / COW / TOE / WOE on page 1).
 * Page textures are read back as pixels, so this class draws with Robolectric's native graphics.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewerTest extends AppTestBase {
	/**
	 * Reflection errors are rethrown as AssertionError because checked exceptions cannot leave the
	 * waitFor lambdas, and a missing field should fail the test as an assertion.
	 */
	private static Object field(Class<?> c, String name, Object o) {
		try {
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private PageInfo[] pages() {
		return (PageInfo[]) field(PageScreen.class, "_pages", page());
	}

	/** The bitmap a page is drawn from (its SD texture), once the preload thread and the frames have made it. */
	private Bitmap pageBitmap(int index) {
		// A one-element array lets the lambda hand out the bitmap it found, since captured locals
		// must be effectively final.
		Bitmap[] bmp = new Bitmap[1];
		assertTrue("page " + index + " drawn", host.waitFor(() -> {
			PuzzlePageTexture t = pages()[index].SDTex;
			// Only a created texture's mBitmap is read; a null keeps the wait polling for up to 5
			// s.
			bmp[0] = t != null && t.isCreated ? (Bitmap) field(AngleTexture.class, "mBitmap", t) : null;
			return bmp[0] != null;
		}, 5000));
		return bmp[0];
	}

	/** The greys (0 black .. 255 white) a page's bitmap holds in a box given in page units. */
	private IntSummaryStatistics greys(int index, float x, float y, float w, float h) {
		Bitmap b = pageBitmap(index);
		// BScale turns page units into bitmap pixels; with BScale 0.5, a box at x 200 and 120 wide
		// is read from px 100 to 159.
		float s = page().BScale;
		IntSummaryStatistics greys = new IntSummaryStatistics();
		// A step of 2 samples every other row and column, which is enough for the coarse light and
		// dark checks here.
		for (int py = (int) (y * s); py < (y + h) * s; py += 2)
			for (int px = (int) (x * s); px < (x + w) * s; px += 2) {
				int c = b.getPixel(px, py);
				// The grey is the mean of the three channels, from 0 black to 255 white, with
				// alpha ignored.
				greys.accept((Color.red(c) + Color.green(c) + Color.blue(c)) / 3);
			}
		return greys;
	}

	private int darkest(int index, float x, float y, float w, float h) {
		return greys(index, x, y, w, h).getMin();
	}

	private int darkest(int index, PageObjectElement e) {
		return darkest(index, e.x, e.y, e.width, e.height);
	}

	private PageObject object(int index) {
		return page().mPagesByIndex.get(index).get(0);
	}

	/** Taps the centre of a grid cell: the grid fills its box with square cells from the top left. */
	private void tapCell(CrosswordBase p, int cx, int cy) {
		// Cells are the smaller of width/Colls and height/Rows, so they stay square. For example,
		// a 300x450 box with 3x3 cells gives 100, and cell (1, 0) is tapped at x+150, y+50.
		float c = Math.min(p.Settings.width / (float) p.Colls, p.Settings.height / (float) p.Rows);
		tapPage(p.Settings.x + (cx + 0.5f) * c, p.Settings.y + (cy + 0.5f) * c);
	}

	private void key(int code, int times) {
		for (int i = 0; i < times; i++)
			host.key(code);
	}

	/** Waits until the page is shown in place at scale 1 (in real time: the app animates by the clock). */
	private boolean at(int index) {
		// At scale 1, page i sits at Dx -730·i, so page 4 settles at -2920.
		return host.waitFor(() -> page()._index == index && page().Dx == -index * 730, 3000);
	}

	/** One finger across the middle of the screen, in moves of step px a frame (fast: more than 6 px). */
	private void swipe(float dx, float step) {
		// The finger runs from 360-dx/2 to 360+dx/2; dx -300 goes from x 510 to 210, which is
		// leftward and turns to the next page.
		host.stroke(step, 360 - dx / 2, 640, 360 + dx / 2, 640);
	}

	/** A MotionEvent with one pointer per x, y pair, given to the surface as a touch screen does. */
	private void touch(long down, int action, float... xy) {
		// Integer division drops an odd trailing value.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// All events of one gesture share the same down time. Meta and button state are 0,
		// precision is 1, and device, edge, source and flags are 0.
		MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		host.game.mGLSurfaceView.dispatchTouchEvent(e);
		// The event is returned to the pool after dispatch and is not used again.
		e.recycle();
		// One frame per event lets the surface handle each one before the next arrives.
		host.frames(Host.FRAME_MS);
	}

	/** Two fingers on a line through the screen centre, d0 px apart, spread (or pinched) to d1, then lifted. */
	private void pinch(float d0, float d1) {
		long down = SystemClock.uptimeMillis();
		float x = 360 - d0 / 2, y = 640;
		// Pointer index 1 is placed in the action's index bits, so POINTER_DOWN and POINTER_UP
		// refer to the second finger.
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		touch(down, MotionEvent.ACTION_DOWN, x, y);
		touch(down, MotionEvent.ACTION_POINTER_DOWN | second, x, y, x + d0, y);
		// The first finger stays still while the second moves in ten even steps; pinch(100, 700)
		// gives gaps of 160, 220 … 700.
		for (int i = 1; i <= 10; i++)
			touch(down, MotionEvent.ACTION_MOVE, x, y, x + d0 + (d1 - d0) * i / 10, y);
		touch(down, MotionEvent.ACTION_POINTER_UP | second, x, y, x + d1, y);
		touch(down, MotionEvent.ACTION_UP, x, y);
		host.frames(500);
	}

	private static SharedPreferences defaultPrefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	@Test
	public void pagesAreDrawnNearTheShownOneFarOnesReleasedAndTheDpadTurnsPagesKeptOnReopen() {
		openMagazine(100001);
		// page 1: a white fill and a black title at y 200..320
		assertTrue(darkest(0, 0, 200, 1450, 120) < 80);
		// A minimum of 255 means every sampled pixel in the box is pure white.
		assertEquals(255, darkest(0, 0, 1400, 1450, 600));
		key(KeyEvent.KEYCODE_DPAD_LEFT, 1);
		assertTrue(at(0));

		key(KeyEvent.KEYCODE_DPAD_RIGHT, 1);
		assertTrue(at(1));
		PageObject scan = object(1);
		assertTrue("the scanword drew itself into the page", darkest(1, scan.Settings) < 80);

		// page 3: a black band at y 600..800 with text whose colour code is opaque white
		key(KeyEvent.KEYCODE_DPAD_RIGHT, 1);
		assertTrue(at(2));
		assertTrue("the white colour code is drawn white", greys(2, 0, 620, 1450, 160).getMax() > 200);

		key(KeyEvent.KEYCODE_DPAD_RIGHT, 2);
		assertTrue(at(4));
		assertTrue(scan.disposed);
		assertFalse(page().mPagesByIndex.containsKey(1));
		pageBitmap(4);
		assertTrue(host.waitFor(() -> pages()[0].SDTex == null && pages()[1].SDTex == null, 3000));

		host.key(KeyEvent.KEYCODE_BACK);
		assertNull(page());
		// The reload runs on the UI thread and passes false as the second argument.
		Game.Instance.runOnUiThread(() -> Game.mMagazineUI.loadMagazine(DBUtil.getMagazineInfo(100001), false));
		host.waitFor(() -> page() != null && page().BScale > 0, 10000);
		assertEquals("the page index is kept", 4, page()._index, 0);
	}

	@Test
	public void swipesTurnPagesASlowDragOrThePageLockDoNotAndTheScrollerJumps() {
		openMagazine(100001);
		SharedPreferences index = host.game.getSharedPreferences(host.game.getPackageName() + "_page_index", Context.MODE_PRIVATE);
		swipe(-300, 30);
		assertTrue(at(1));
		assertEquals("1.0", index.getString("100001", null));
		swipe(300, 30);
		assertTrue(at(0));

		swipe(-300, 5); // too slow for a turn: the page comes back
		assertTrue(at(0));

		PageScroller scroller = (PageScroller) field(PageScreen.class, "_pageScroller", page());
		// The scroller must rest 100 units, scaled by rScaleInch, above the bottom of the screen.
		float bottom = page().ScreenHeight - 100 * AngleSurfaceView.rScaleInch;
		tapPage(725, 1800);
		assertTrue(host.waitFor(() -> scroller.isVisible() && scroller.y() == bottom, 3000));
		host.tap(page().ScreenWidth - 5, page().ScreenHeight - 10); // the lock icon
		assertTrue(Settings.IS_PAGE_LOCKED);
		assertTrue(defaultPrefs().getBoolean("IS_PAGE_LOCKED", false));
		assertEquals(Game.r.getString(R.string.how_page_scroll_lock), latestDialogMessage());
		swipe(-300, 30);
		// With the lock on, the drag leaves Dx at 0, so the page does not even follow the finger.
		assertEquals("the drag is held to the page", 0, page().Dx, 0);
		assertTrue(at(0));

		// A drag along the scroller from x 10 to the right edge jumps to the last page, index 8.
		host.drag(10, page().ScreenHeight - 50, page().ScreenWidth - 1, page().ScreenHeight - 50, 20);
		assertTrue(at(8));
	}

	@Test
	public void pinchZoomIsClampedPanMovesWithinBoundsAndVolumeKeysZoomOnlyWhenSet() {
		openMagazine(100001);
		pinch(100, 700); // 7x asked
		assertEquals(6, page().Scale, 0);
		assertTrue("a sharp texture is made for the new scale",
				host.waitFor(() -> pages()[0].HDTex != null && pages()[0].HDTex.isCreated && pages()[0].lScale == 6, 5000));

		float dx = page().Dx, dy = page().Dy;
		// At 20 px a frame there is no inertia, so Dx and Dy move by exactly the finger's 100 and
		// 150.
		host.stroke(20, 300, 500, 400, 650); // slow: no inertia
		host.frames(500);
		assertEquals(dx + 100, page().Dx, 1);
		assertEquals(dy + 150, page().Dy, 1);
		for (int i = 0; i < 3; i++)
			host.stroke(30, 300, 100, 300, 1200);
		host.frames(500);
		assertEquals("the page's top edge stops at the screen's", 0, page().Dy, 0.5f);

		pinch(600, 50); // 0.5x asked
		assertEquals(1, page().Scale, 0);

		AudioManager audio = (AudioManager) host.game.getSystemService(Context.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		host.key(KeyEvent.KEYCODE_VOLUME_UP); // down and up: a step each
		assertEquals(1, page().Scale, 0);
		// One key press sends down and up, a step each, so the volume goes from 5 to 7.
		assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		defaultPrefs().edit().putBoolean("VOLUME_ZOOM", true).commit();
		// Pausing and resuming makes the app read the VOLUME_ZOOM setting again.
		host.controller.pause().resume(); // back from the settings screen
		host.key(KeyEvent.KEYCODE_VOLUME_DOWN); // 5 % each
		assertEquals(1.05f * 1.05f, page().Scale, 0.001f);
		host.key(KeyEvent.KEYCODE_VOLUME_UP);
		host.key(KeyEvent.KEYCODE_VOLUME_UP);
		// Four 5 % steps down from 1.1025 would go below 1 without a limit, so a result of exactly
		// 1 shows the lower clamp.
		assertEquals(1, page().Scale, 0);
	}

	@Test
	public void lockedPagesAreVeiledTakeNoTouchesAndUnlockForCoinsButNotWithTooFew() {
		openMagazine(100001);
		showPage(7);
		UnlockDialog dialog = UnlockDialog.mInstance;
		assertTrue(dialog != null && dialog.isVisible());
		assertEquals("unlock all costs the locked page count", 2, dialog.mUnlockAll.price);
		CrosswordBase scan = (CrosswordBase) object(7);
		// A minimum above 180 means no dark pixel shows inside the grid's box.
		assertTrue("veiled", darkest(7, scan.Settings) > 180);
		tapCell(scan, 1, 0);
		assertFalse(scan.focused);
		assertFalse(Game.mKeyboard.isVisible());

		tapOn(dialog.mUnlockButton);
		assertEquals(Game.r.getString(R.string.no_coins), ShadowToast.getTextOfLatestToast());
		// isPageAvailable counts pages from 1, so 8 is the page at index 7.
		assertFalse(page().Magazine._mi.isPageAvailable(8));

		Game.addCoin(Game.pref, 3, false, 0, "test");
		tapOn(dialog.mUnlockButton);
		assertEquals(2, Game.getCoins(Game.pref));
		assertTrue(page().Magazine._mi.isPageAvailable(8));
		assertFalse(page().Magazine._mi.isPageAvailable(9));
		assertTrue(host.waitFor(() -> darkest(7, scan.Settings) < 80, 5000));
		assertTrue(host.waitFor(() -> !dialog.isVisible(), 3000));
		tapCell(scan, 1, 0);
		assertTrue(scan.focused);
		assertTrue(Game.mKeyboard.isVisible());

		host.key(KeyEvent.KEYCODE_BACK); // the keyboard
		key(KeyEvent.KEYCODE_DPAD_RIGHT, 2); // the second stays on the last page
		assertTrue(at(8));
		assertTrue(dialog.isVisible());
		assertEquals(1, dialog.mUnlockAll.price);
		tapOn(dialog.mUnlockAll);
		assertEquals(1, Game.getCoins(Game.pref));
		assertTrue(page().Magazine._mi.isPageAvailable(9));
		assertEquals(2, page().Magazine.pref.getInt("un_full", 0));
	}

	@Test
	public void aTapShowsTheKeyboardWithTheClueAndWithNoHintsLeftTheHintKeyLeadsToAnUnpaidPurchase() {
		// The hint store is seeded through DBUtil.encrypt before the magazine opens, so the hint
		// key finds no hints left.
		defaultPrefs().edit().putString("zhint", DBUtil.encrypt("0,7")).commit();
		openMagazine(706);
		CrosswordBase cw = (CrosswordBase) object(0);
		tapCell(cw, 0, 0);
		assertTrue(Game.mKeyboard.isVisible());
		assertEquals(KeyboardView.KeyboardType.text, Game.mKeyboard.mCurrentType);
		// The tooltip shows the clue of the word at cell (0, 0).
		assertEquals("1.Pet that purrs", field(KeyboardView.class, "mTooltipText", Game.mKeyboard));
		host.type("CA"); // on a hardware keyboard

		// With no hints, key 7 offers a purchase. Because billing is unpaid, answering yes leaves
		// the hint count at 0 and the typed word unchanged.
		tapKey(7);
		assertEquals(Game.r.getString(R.string.help_buy), latestDialogMessage());
		assertTrue(host.answerDialog(DialogInterface.BUTTON_POSITIVE));
		host.frames(500);
		assertEquals(0, Game.getHintsCount());
		assertEquals("CA ", cw._scanWords.get(0).getWord());

		// Key 8 asks reset_warning; the negative answer keeps the letters.
		tapKey(8);
		assertEquals(Game.r.getString(R.string.reset_warning), latestDialogMessage());
		assertTrue(host.answerDialog(DialogInterface.BUTTON_NEGATIVE));
		assertEquals("CA ", cw._scanWords.get(0).getWord());
	}

	@Test
	public void changesAreSavedEveryTenSecondsAndOnPause() {
		openMagazine(706);
		Magazine m = page().Magazine;
		CrosswordBase cw = (CrosswordBase) object(0);
		tapCell(cw, 0, 0);
		typeKeys("CA");
		host.frames(500);
		assertEquals("not at once", 0, m.pref.getInt("ver", 0));
		assertTrue(host.waitFor(() -> m.pref.getInt("ver", 0) == 1, 15000));
		assertTrue(m.pref.getAll().keySet().stream().anyMatch(k -> k.startsWith("cw_")));

		typeKeys("X");
		host.controller.pause();
		assertEquals(2, m.pref.getInt("ver", 0));
	}

	@Test
	public void backAfterASolvedMagazineWritesItsStatisticsShowsTheBadgeArchivesItAndAsksForAReviewEveryTenthClose() {
		// Seeding 9 makes this the tenth close, which is what raises review_ask.
		defaultPrefs().edit().putInt("nclosed", 9).commit();
		openMagazine(706);
		Magazine m = page().Magazine;
		CrosswordBase cw = (CrosswordBase) object(0);
		// Each entry holds a cell's column and row and the letters typed from there; together they
		// complete the grid, as isDone confirms.
		String[][] entries = { { "0", "0", "CAT" }, { "0", "1", "OW" }, { "2", "1", "OE" }, { "1", "2", "O" } };
		for (String[] e : entries) {
			tapCell(cw, Integer.parseInt(e[0]), Integer.parseInt(e[1]));
			typeKeys(e[2]);
		}
		assertTrue(cw.isDone());
		assertEquals(Game.r.getString(R.string.not_signed), latestDialogMessage());
		// Signing in sends the score, which shows up as cw_score 100 and the gold badge.
		assertTrue(host.answerDialog(DialogInterface.BUTTON_POSITIVE)); // signs in and sends the score
		assertTrue(host.waitFor(() -> m.pref.getInt("cw_score", 0) == 100, 10000));
		assertTrue("a gold badge", host.waitFor(() -> goldPixels(cw.Settings) > 20, 5000));

		host.key(KeyEvent.KEYCODE_BACK); // the keyboard
		host.key(KeyEvent.KEYCODE_BACK);
		assertNull(page());
		assertEquals(1, m.pref.getInt("puzzles", 0));
		assertEquals(1, m.pref.getInt("puzzle_solved", 0));
		assertEquals(100, m.pref.getInt("score_earn", 0));
		assertEquals("1", m.pref.getString("isDone", null));
		// Archiving keeps magazine.info but removes the puzzle file cross/c.txt.
		assertTrue(new File(DBUtil.DataPath + "706/magazine.info").exists());
		assertFalse(new File(DBUtil.DataPath + "706/cross/c.txt").exists());
		assertEquals(10, Game.pref.getInt("nclosed", 0));
		host.frames(100);
		assertEquals(Game.r.getString(R.string.review_ask), latestDialogMessage());
	}

	/**
	 * Counts every pixel, not a sample, that exactly equals the badge colour; Color.rgb is opaque,
	 * so a translucent pixel does not count.
	 */
	private int goldPixels(PageObjectElement e) {
		Bitmap b = pageBitmap(0);
		float s = page().BScale;
		int n = 0;
		for (int py = (int) (e.y * s); py < (e.y + e.height) * s; py++)
			for (int px = (int) (e.x * s); px < (e.x + e.width) * s; px++)
				if (b.getPixel(px, py) == Color.rgb(254, 223, 97))
					n++;
		return n;
	}
}
