package com.obnevo.puzzlemagazine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.KeyEvent;

import com.crosswordshop.R;

import org.junit.Test;
import org.robolectric.annotation.Config;

/**
 * Scanword, KeywordScanword, Scancross, AmericanScanword and AntiScanword, each solved from the start
 * on page 1 of its sample magazine (701-705): cell taps, the on-screen text keyboard, hint (key 7,
 * dialog 105) and reset (key 8, dialog 107).
 */
public class ScanwordTest extends AppTestBase {

	private PageObject obj(int pageIndex) {
		return page().mPagesByIndex.get(pageIndex).get(0);
	}

	/** Taps the centre of a grid cell: the grid fills its box with square cells from the top left. */
	private void tapCell(CrosswordBase p, int cx, int cy) {
		float c = Math.min(p.Settings.width / (float) p.Colls, p.Settings.height / (float) p.Rows);
		host.frames(500);
		tapPage(p.Settings.x + (cx + 0.5f) * c, p.Settings.y + (cy + 0.5f) * c);
	}

	private String word(CrosswordBase p, int i) {
		return p._scanWords.get(i).getWord();
	}

	private boolean fixed(CrosswordBase p, int i) {
		return p._scanWords.get(i).IsFixed;
	}

	/** Hint key, then OK on the preview (dialog 105). */
	private void hint() {
		tapKey(7);
		assertTrue(host.answerDialog(DialogInterface.BUTTON_POSITIVE));
	}

	/** Reset key, then OK on the warning (dialog 107). */
	private void reset() {
		tapKey(8);
		assertEquals(Game.r.getString(R.string.reset_warning), latestDialogMessage());
		assertTrue(host.answerDialog(DialogInterface.BUTTON_POSITIVE));
	}

	/** Done, and the score went to postScoreResult: signed out, it asks to sign in (dialog 103). */
	private void assertDoneAndScorePosted(PageObject p) {
		host.frames(100);
		assertTrue(p.isDone());
		assertEquals(Game.r.getString(R.string.not_signed), latestDialogMessage());
	}

	@Test
	public void scanword() {
		openMagazine(701);
		Scanword p = (Scanword) obj(0);
		tapCell(p, 1, 1); // both arrows start here: across IT wins over down IS
		typeKeys("IX");
		assertEquals("IX", word(p, 0));
		assertFalse(fixed(p, 0));
		reset();
		assertEquals("  ", word(p, 0));
		hint();
		assertTrue(fixed(p, 0));
		assertFalse(p.isDone());
		tapCell(p, 1, 2);
		typeKeys("SO");
		assertTrue(fixed(p, 1) && fixed(p, 2));
		tapCell(p, 2, 1); // a down arrow only: TO
		typeKeys("T");
		assertDoneAndScorePosted(p);
	}

	@Test
	public void keywordScanword() {
		openMagazine(702);
		KeywordScanword p = (KeywordScanword) obj(0);
		tapCell(p, 1, 1);
		hint(); // across NO: N takes key 1, O key 2
		assertEquals("NO", word(p, 0));
		tapCell(p, 1, 2);
		typeKeys("OX"); // X takes key 1: the filled key-1 cell of NO turns X too
		assertEquals("XO", word(p, 0));
		assertFalse(fixed(p, 1));
		assertFalse(p.isDone());
		reset();
		assertEquals("  ", word(p, 0));
		tapCell(p, 1, 1);
		typeKeys("NO");
		tapCell(p, 1, 2);
		typeKeys("ON");
		assertDoneAndScorePosted(p);
	}

	@Test
	public void scancross() {
		openMagazine(703);
		Scancross p = (Scancross) obj(0);
		tapCell(p, 1, 0); // across GO (header in the grid) and down GO (clue in the list) start here
		typeKeys("GX");
		assertEquals("GX", word(p, 0));
		assertFalse(fixed(p, 0));
		reset();
		hint();
		assertTrue(fixed(p, 0));
		tapCell(p, 1, 0);
		tapCell(p, 1, 0); // a second tap on a cell turns to the crossing word: down GO, clue in the list
		typeKeys("GO");
		assertTrue(fixed(p, 2));
		tapCell(p, 1, 1);
		typeKeys("OX");
		assertDoneAndScorePosted(p);
	}

	@Test
	public void americanScanword() {
		openMagazine(704);
		AmericanScanword p = (AmericanScanword) obj(0);
		assertFalse(p.hasHelp());
		tapCell(p, 1, 1); // the cursor starts here, so this tap turns it down: AT
		typeKeys("AX");
		assertEquals("AX", word(p, 2));
		assertFalse(fixed(p, 2));
		reset();
		assertEquals("  ", word(p, 2));
		tapCell(p, 1, 1); // another cell keeps the direction
		typeKeys("AT");
		tapCell(p, 2, 1);
		typeKeys("NO");
		assertDoneAndScorePosted(p);
	}

	@Test
	public void antiScanword() {
		openMagazine(705);
		AntiScanword p = (AntiScanword) obj(0);
		assertFalse(p.hasHelp());
		tapCell(p, 0, 0); // across CAT
		typeKeys("CAB");
		assertEquals("CAB", word(p, 0));
		assertFalse(fixed(p, 0));
		reset();
		assertEquals("   ", word(p, 0));
		tapCell(p, 0, 0);
		typeKeys("CAT");
		tapCell(p, 0, 1);
		tapCell(p, 0, 1); // a second tap on a cell turns down: COW
		typeKeys("OW");
		assertTrue(fixed(p, 2));
		tapCell(p, 2, 1); // another cell keeps the direction: down TOT
		typeKeys("OT");
		assertEquals("TOT", word(p, 3));
		tapCell(p, 1, 2);
		typeKeys("E");
		assertDoneAndScorePosted(p);
		// anti_base lists clues by row and column; anti_classic numbers them row by row, one number a start cell
		assertEquals("Not dry", p._scanWords.get(1).Data.description);
		AntiScanword classic = (AntiScanword) obj(1);
		assertEquals("\\b1.\\b\\sPet that purrs", classic._scanWords.get(0).Data.description);
		assertEquals("\\b1.\\b\\sGives milk", classic._scanWords.get(2).Data.description);
		assertEquals("\\b2.\\b\\sSmall child", classic._scanWords.get(3).Data.description);
		assertEquals("\\b3.\\b\\sNot dry", classic._scanWords.get(1).Data.description);
	}

	@Test
	@Config(qualifiers = "ru")
	public void russianScanwordTakesLatinHardwareKeysAndHyphenatesClues() {
		openMagazine(701);
		showPage(1);
		Scanword p = (Scanword) obj(1);
		tapCell(p, 1, 0);
		ScanItem w = p._scanWords.get(0);
		// a one-cell header holds 9 characters a line: the clue is hyphenated; without the breaks (as the
		// keyboard tooltip shows it) it reads whole
		boolean broken = false;
		for (String line : w.Lines)
			broken |= line.trim().length() > 1 && line.trim().endsWith("-");
		assertTrue(java.util.Arrays.toString(w.Lines), broken);
		assertEquals("Тонизирующий напиток", w.getDescription().replace("- ", ""));
		// Latin keys on the Russian layout: X F B are Ч А И, and И stands for Й (word normalisation)
		host.key(KeyEvent.KEYCODE_X);
		host.key(KeyEvent.KEYCODE_F);
		host.key(KeyEvent.KEYCODE_B);
		assertEquals("ЧАИ", word(p, 0));
		assertDoneAndScorePosted(p);
	}
}
