package com.obnevo.puzzlemagazine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.KeyEvent;

import com.crosswordshop.R;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Test;
import org.robolectric.annotation.Config;

/** The word-grid puzzles (magazines 711-716, puzzle on page 1), solved by touches and keys from the start. */
public class WordGridTest extends AppTestBase {

	@Test
	public void fillwordTakesAdjacentCellLinesThatSpellListedWords() {
		openMagazine(711);
		Fillword f = (Fillword) page().getPageObjectById("f1");
		tapCell(f, 3, 2, 0, 0); // the first tap, on the top-left cell, begins a line there
		drawCells(f, 3, 2, 0, 0, 1, 0, 2, 0);
		assertTrue(f.Grid.isWordComplete("CAT"));
		tapCell(f, 3, 2, 1, 1);
		drawCells(f, 3, 2, 1, 1, 2, 1); // O-G: no word
		assertFalse(f.Grid.findSolver(2, 1).isCorrect());
		assertFalse(f.isDone());
		tapCell(f, 3, 2, 0, 1); // a tap away from the wrong line's end drops it
		drawCells(f, 3, 2, 0, 1, 1, 1, 2, 1);
		assertSolvedAndPosted(f);
	}

	@Test
	public void wordsearchTakesStraightLinesEitherWay() {
		openMagazine(712);
		Wordsearch w = (Wordsearch) page().getPageObjectById("w1");
		drawCells(w, 3, 3, 0, 0, 1, 1); // C-X
		assertTrue(w.Grid.mSolved.isEmpty());
		drawCells(w, 3, 3, 0, 0, 0, 2); // CAT down
		drawCells(w, 3, 3, 0, 0, 2, 0); // COW across
		assertFalse(w.isDone());
		drawCells(w, 3, 3, 2, 2, 0, 2); // TEN from its last letter
		assertEquals(3, w.Grid.mSolved.size());
		assertSolvedAndPosted(w);
		host.answerDialog(DialogInterface.BUTTON_NEGATIVE);
		host.key(KeyEvent.KEYCODE_BACK);
		Wordsearch again = (Wordsearch) load(712).getPageObjectById("w1");
		assertTrue(again.isDone());
		assertEquals(3, again.Grid.mSolved.size());  // the solved grid reopens with its words marked
	}

	@Test
	public void letremoveIsSolvedWhenExactlyTheMaskedLettersAreCrossed() {
		openMagazine(713);
		CrossLetterRemove l = (CrossLetterRemove) page().getPageObjectById("l1");
		tapCell(l, 4, 2, 0, 0); // C must stay
		tapCell(l, 4, 2, 2, 0);
		tapCell(l, 4, 2, 3, 1);
		assertEquals(2, l.TileMatrix[0][0]);
		assertFalse(l.isDone());
		tapCell(l, 4, 2, 0, 0); // uncrossed again
		assertSolvedAndPosted(l);
	}

	@Test
	public void puzzlewordIsSolvedWhenEachPieceSitsInItsOwnSlot() {
		openMagazine(714);
		PageObject p = page().getPageObjectById("p1");
		// slots: rows of 200-unit cells from (325,200); tray (task_y 900): DOG first, CAT a piece and a margin below
		strokePage(625, 1000, 625, 300); // DOG onto CAT's slot
		assertFalse(p.isDone());
		strokePage(625, 300, 625, 500);
		assertFalse(p.isDone());
		strokePage(625, 1265, 625, 300);
		assertSolvedAndPosted(p);
	}

	@Test
	@Config(qualifiers = "+ru")
	public void hexwordTakesTheLettersTypedAroundItsClue() {
		openMagazine(715);
		Hexword h = (Hexword) page().getPageObjectById("h1");
		tapHex(1, 1); // the clue: the cursor goes to its first letter
		typeKeys("КАРВА"); // О at (2,1) is given; the second letter is wrong
		assertFalse(h.isDone());
		tapHex(0, 0);
		typeKeys("О");
		assertSolvedAndPosted(h);
	}

	@Test
	public void filipinoPathsFollowTheRemoteWinRule() {
		FirebaseRemoteConfig.getInstance().setValue("philippino_use_answer", "true");
		try {
			openMagazine(716);
			Filipino f = (Filipino) page().getPageObjectById("p1");
			drawCells(f, 3, 2, 0, 0, 1, 0, 2, 0); // 3 to 1: not taken
			assertTrue(f._paths.isEmpty());
			tapCell(f, 3, 2, 2, 0);
			tapCell(f, 3, 2, 2, 1);
			drawCells(f, 3, 2, 0, 0, 1, 0, 1, 1); // right length, not the answer
			assertEquals(3, f._paths.size());
			assertFalse(f.isDone());
			tapCell(f, 3, 2, 1, 0);
			tapCell(f, 3, 2, 1, 0); // double tap removes it
			assertEquals(2, f._paths.size());
			drawCells(f, 3, 2, 0, 0, 0, 1, 1, 1);
			assertSolvedAndPosted(f);
		} finally {
			FirebaseRemoteConfig.getInstance().setValue("philippino_use_answer", null);
		}
	}

	/** Signed out, a solved puzzle keeps its score to send after sign-in and asks to sign in (dialog 103). */
	private void assertSolvedAndPosted(PageObject po) {
		host.frames(200);
		assertTrue(po.isDone());
		assertSame(po, DBUtil.toResendPo);
		assertEquals(Game.r.getString(R.string.not_signed), latestDialogMessage());
	}

	/** Page point of a cell centre of a grid of square cells fitted to the object's box from its top left. */
	private static float[] cell(PageObject po, int cols, int rows, float x, float y) {
		float size = Math.min(po.Settings.width / (float) cols, po.Settings.height / (float) rows);
		return new float[] { po.Settings.x + (x + .5f) * size, po.Settings.y + (y + .5f) * size };
	}

	private void tapCell(PageObject po, int cols, int rows, int x, int y) {
		float[] c = cell(po, cols, rows, x, y);
		tapPage(c[0], c[1]);
	}

	/** Drags through the centres of the cells given as x, y pairs. */
	private void drawCells(PageObject po, int cols, int rows, int... xy) {
		float[] pts = new float[xy.length];
		for (int i = 0; i < xy.length; i += 2) {
			float[] c = cell(po, cols, rows, xy[i], xy[i + 1]);
			pts[i] = c[0];
			pts[i + 1] = c[1];
		}
		strokePage(pts);
	}

	/** Taps the hexagon (i, j) of magazine 715's 3x3 hexword: rows 180 units apart, even rows shifted half a hexagon. */
	private void tapHex(int i, int j) {
		float w = 240 * (float) Math.sqrt(3) / 2;
		tapPage(225 - 15 + i * w + (j % 2 == 0 ? w / 2 : 0) + 120, 100 + j * 180 + 120);
	}
}
