package com.obnevo.puzzlemagazine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.KeyEvent;

import com.obnevo.puzzlemagazine.model.PageObjectElement;

import org.junit.Test;

/**
 * The crossword family (second half): Crossword, Fitword, FrenchCrossword, Keyword and Dual,
 * each opened from the shop and solved by taps and keyboard keys (Dual: taps), with one wrong entry.
 * Samples: magazines 706 crossword, 707 fitword, 708 frenchcross, 709 keyword (page 1) and dual (page 2),
 * all on the same 3x3 grid CAT / COW / TOE / WOE (Dual: CAT / COW).
 */
public class CrosswordTest extends AppTestBase {

	private CrosswordBase open(int id, int pageIndex, String objId) {
		openMagazine(id);
		if (pageIndex > 0)
			showPage(pageIndex);
		CrosswordBase cw = (CrosswordBase) page().getPageObjectById(objId);
		assertNotNull(cw);
		return cw;
	}

	/** Taps the centre of grid cell (x, y): the grid is fitted into the element as updatePageState does. */
	private void tapCell(CrosswordBase cw, int x, int y) {
		PageObjectElement s = cw.Settings;
		float cell = cw._tileSize * Math.min(s.width / (cw.Colls * cw._tileSize), s.height / (cw.Rows * cw._tileSize));
		tapPage(s.x + (x + .5f) * cell, s.y + (y + .5f) * cell);
	}

	private void enter(CrosswordBase cw, int x, int y, String letters) {
		tapCell(cw, x, y);
		typeKeys(letters);
	}

	private ScanItem word(CrosswordBase cw, String w) {
		for (ScanItem i : cw._scanWords)
			if (i.Data.word.equals(w))
				return i;
		throw new AssertionError("no word " + w);
	}

	/** Solves COW, TOE and WOE (CAT is in), checking the puzzle is done only after the last letter. */
	private void solveRest(CrosswordBase cw, int d) {
		enter(cw, d, d + 1, "OW");
		enter(cw, d + 2, d + 1, "OE");
		assertFalse(cw.isDone());
		enter(cw, d + 1, d + 2, "O");
		assertDoneAndPosted(cw);
	}

	private void assertDoneAndPosted(CrosswordBase cw) {
		assertTrue(cw.isDone());
		for (ScanItem i : cw._scanWords)
			assertTrue(i.Data.word, i.IsFixed);
		// signed out: postScoreResult keeps the puzzle for after the sign-in asked by dialog 103
		assertSame(cw, DBUtil.toResendPo);
		assertEquals(3, Game.Instance.afterSignAction);
	}

	@Test
	public void crosswordWrongLetterHintResetThenSolved() {
		CrosswordBase cw = open(706, 0, "cw");
		ScanItem cat = word(cw, "CAT");
		enter(cw, 0, 0, "CAX");
		assertEquals("CAX", cat.getWord());
		assertFalse(cat.IsFixed);

		int hints = Game.getHintsCount();
		tapKey(7);
		assertTrue(host.answerDialog(DialogInterface.BUTTON_POSITIVE));
		assertTrue(cat.IsFixed);
		assertEquals(hints - 1, Game.getHintsCount());

		tapKey(8);
		assertTrue(host.answerDialog(DialogInterface.BUTTON_POSITIVE));
		assertEquals("   ", cat.getWord());
		assertFalse(cat.IsFixed);

		enter(cw, 0, 0, "CAT");
		assertTrue(cat.IsFixed);
		solveRest(cw, 0);
	}

	/** CAT typed wrong at (d, d) stays open, its last letter typed again fixes it, then the rest is solved. */
	private void wrongLastLetterThenSolved(CrosswordBase cw, int d) {
		enter(cw, d, d, "CAX");
		assertFalse(word(cw, "CAT").IsFixed);
		typeKeys("T"); // the cursor stays on the word's last cell
		assertTrue(word(cw, "CAT").IsFixed);
		solveRest(cw, d);
	}

	@Test
	public void fitwordWrongLetterThenSolved() {
		CrosswordBase cw = open(707, 0, "fw");
		assertTrue(cw instanceof Fitword);
		wrongLastLetterThenSolved(cw, 0);
	}

	@Test
	public void frenchCrosswordWrongLetterThenSolvedReopensAsTyped() {
		// the file's words are in lower case and shifted one cell right and down, past the numbering row and column
		CrosswordBase cw = open(708, 0, "fr");
		assertEquals(4, cw.Colls);
		wrongLastLetterThenSolved(cw, 1);
		host.key(KeyEvent.KEYCODE_BACK); // the keyboard
		host.key(KeyEvent.KEYCODE_BACK);
		CrosswordBase again = (CrosswordBase) load(708).getPageObjectById("fr");
		assertEquals("CAT", word(again, "CAT").getWord());
	}

	@Test
	public void keywordWrongLetterHintLinksKeysThenSolved() {
		Keyword kw = (Keyword) open(709, 0, "kw");
		enter(kw, 0, 0, "CAX");
		assertFalse(word(kw, "CAT").IsFixed);
		assertEquals('X', (char) kw._keyLinks.get(3));

		tapKey(7);
		assertTrue(host.answerDialog(DialogInterface.BUTTON_POSITIVE));
		assertTrue(word(kw, "CAT").IsFixed);
		assertEquals('T', (char) kw._keyLinks.get(3));
		solveRest(kw, 0);
	}

	@Test
	public void dualTapsCycleLettersWrongThenSolved() {
		CrosswordBase du = open(709, 1, "du");
		ScanItem cat = word(du, "CAT"), cow = word(du, "COW");
		tapCell(du, 0, 0);
		tapCell(du, 2, 0);
		tapCell(du, 1, 0);
		assertEquals("COT", cat.getWord());
		assertFalse(cat.IsFixed);
		tapCell(du, 1, 0);
		assertTrue(cat.IsFixed);

		tapCell(du, 0, 1);
		tapCell(du, 0, 2);
		assertEquals("COM", cow.getWord());
		assertFalse(du.isDone());
		tapCell(du, 0, 2);
		assertDoneAndPosted(du);
	}
}
