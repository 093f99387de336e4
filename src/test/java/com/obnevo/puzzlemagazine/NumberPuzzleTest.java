package com.obnevo.puzzlemagazine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;

/**
 * Number puzzles (samples 721-729), each on page 1 of its magazine in a box at (325, 200) of 800 x 800 page
 * units, solved from the start by touches and keyboard keys, each after one wrong entry.
 */
public class NumberPuzzleTest extends AppTestBase {
	private PageObject open(int id) {
		openMagazine(id);
		Game.setIntCrypt("zhint", 5); // the user owns five hints
		return page().getPageObjectById("o1");
	}

	/** Screen point of cell (i, j) of a square grid of n x n cells fitted into the object's box. */
	private float[] at(PageObject o, int n, float i, float j) {
		PageScreen p = page();
		float s = p.BScale * p.Scale, t = Math.min(o.Settings.width, o.Settings.height) / n;
		return new float[] { p.getPageX() + (o.Settings.x + (i + 0.5f) * t) * s, p.Dy + (o.Settings.y + (j + 0.5f) * t) * s };
	}

	private void tapCell(PageObject o, int n, int i, int j) {
		float[] c = at(o, n, i, j);
		host.tap(c[0], c[1]);
	}

	/** Taps the cells (i, j pairs) and types one digit in each. */
	private void enter(PageObject o, int n, String digits, int... cells) {
		for (int k = 0; k < digits.length(); k++) {
			tapCell(o, n, cells[2 * k], cells[2 * k + 1]);
			typeKeys(digits.substring(k, k + 1));
		}
	}

	/** A key that asks to confirm (hint 7, reset 8), confirmed. */
	private void confirmKey(int code) {
		tapKey(code);
		assertTrue(host.answerDialog(DialogInterface.BUTTON_POSITIVE));
	}

	static Object field(Object o, String name) {
		try {
			java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static Object item(PageObject o, int i, int j) {
		return ((Object[][]) field(o, "_matrix"))[i][j];
	}

	static char c(PageObject o, int i, int j) {
		return (Character) field(item(o, i, j), "c");
	}

	/** A solved puzzle posts its score; signed out, that asks to sign in (dialog 103) and keeps the result to resend. */
	private void assertSolvedAndPosted(PageObject o) {
		host.frames(100);
		assertTrue(o.isDone());
		assertTrue(DBUtil.toResendPo == o);
	}

	@Test
	public void sudokuWithAnswersTakesDigitsUndoInvertResetAndAHint() {
		PageObject s = open(721);
		enter(s, 4, "1", 2, 0); // wrong: the answer is 3
		assertEquals('1', c(s, 2, 0));
		assertTrue(Game.mKeyboard.isVisible() && Game.mKeyboard.mCurrentType == KeyboardView.KeyboardType.sudoku);
		tapKey(3);
		assertEquals(0, c(s, 2, 0));
		tapKey(4);
		assertEquals('1', c(s, 2, 0));
		tapKey(5); // invert: every candidate but 1, no digit
		assertEquals(0, c(s, 2, 0));
		assertEquals('9', ((SudokuItem) item(s, 2, 0)).chars[8]);
		assertFalse(s.isDone());
		confirmKey(8);
		assertTrue(((SudokuItem) item(s, 2, 0)).isEmpty());
		enter(s, 4, "34", 2, 0, 2, 2);
		assertFalse(s.isDone());
		tapCell(s, 4, 3, 3);
		confirmKey(7);
		assertEquals('1', c(s, 3, 3));
		assertSolvedAndPosted(s);
		assertEquals(4, Game.getHintsCount());
	}

	@Test
	public void sudokuUndoTakesTheCursorToTheUndoneCellForAHint() {
		PageObject s = open(721);
		enter(s, 4, "1", 2, 0);
		tapCell(s, 4, 3, 3);
		tapKey(3);
		confirmKey(7);
		assertEquals('3', c(s, 2, 0));
		assertEquals(0, c(s, 3, 3));
		assertEquals('3', ((SudokuItem) item(s, 2, 0)).chars[2]);  // the hinted digit stands in its own slot
		assertEquals(0, ((SudokuItem) item(s, 2, 0)).chars[0]);
	}

	@Test
	public void sudokuWithRegionsOnlyRejectsASwapThatBreaksARegion() {
		PageObject s = open(722);
		enter(s, 4, "4114", 0, 0, 3, 0, 0, 3, 3, 3); // rows and columns hold 1-4, the top left region 4 twice
		assertEquals('4', c(s, 3, 3));
		assertFalse(s.isDone());
		tapKey(6); // pen: a digit replaces the cell's marks
		enter(s, 4, "1441", 0, 0, 3, 0, 0, 3, 3, 3);
		assertSolvedAndPosted(s);
	}

	@Test
	public void sudokuChainRejectsARepeatInEachChainsLastCell() {
		PageObject s = open(723);
		enter(s, 4, "4114", 0, 0, 3, 0, 0, 3, 3, 3); // each corner repeats a digit of its chain
		assertEquals('4', c(s, 3, 3));
		assertFalse(s.isDone());
		for (int k = 0; k < 4; k++)
			tapKey(3);
		assertEquals(0, c(s, 0, 0));
		tapKey(4);
		assertEquals('4', c(s, 0, 0));
		confirmKey(8);
		assertEquals(0, c(s, 0, 0));
		enter(s, 4, "144", 0, 0, 3, 0, 0, 3);
		tapCell(s, 4, 3, 3);
		confirmKey(7);
		assertSolvedAndPosted(s);
	}

	/** Screen point of the centre of a grid cell, or of a task-area cell when task (the area below the grid). */
	private float[] block(PageObject o, int i, int j, boolean task) {
		return at(o, 4, i + 0.5f, j + (task ? 900 / 200f : 0));
	}

	private void dragBlock(PageObject o, float[] from, float[] to) {
		host.drag(from[0], from[1], to[0], to[1], 10);
	}

	@Test
	public void sudokuBlocksArePlacedByDragAndByTapThenSlot() {
		PageObject b = open(724);
		// shapes 2 (3 4) and 4 (1 2) wait in the task area; the slots at (2, 0) and (2, 1) are free
		dragBlock(b, block(b, 2, 0, true), block(b, 2, 1, false)); // wrong: 1 2 | 1 2 in the top row
		float[] t = block(b, 2, 1, true), g = block(b, 2, 0, false);
		host.tap(t[0], t[1]);
		host.tap(g[0], g[1]);
		for (Object slot : (Object[]) field(b, "_answerShapes"))
			assertTrue(((SudokuBlocksShape) slot).captured != null);
		assertFalse(b.isDone());
		dragBlock(b, block(b, 2, 0, false), block(b, 2, 1, true)); // back to the task area
		dragBlock(b, block(b, 2, 1, false), block(b, 2, 0, false));
		assertFalse(b.isDone());
		host.tap(t[0], t[1]);
		g = block(b, 2, 1, false);
		host.tap(g[0], g[1]);
		assertSolvedAndPosted(b);
	}

	@Test
	public void kakuroHighlightsARepeatThatMakesTheSumsAndIsSolvedAfterAReset() {
		PageObject k = open(725);
		enter(k, 3, "2125", 1, 1, 2, 1, 1, 2, 2, 2); // every sum right, the first column holds 2 twice
		assertFalse(k.isDone());
		java.util.List<?> errors = (java.util.List<?>) field(k, "_highlightedCeils");
		assertTrue(errors.contains(new android.graphics.Point(1, 1)) && errors.contains(new android.graphics.Point(1, 2)));
		confirmKey(8);
		assertEquals(0, c(k, 1, 1));
		enter(k, 3, "123", 1, 1, 2, 1, 1, 2);
		tapCell(k, 3, 2, 2);
		confirmKey(7);
		assertEquals('4', c(k, 2, 2));
		assertEquals('4', ((char[]) field(item(k, 2, 2), "chars"))[3]);  // the hinted digit stands in its own slot
		assertSolvedAndPosted(k);
	}

	@Test
	public void unequalIsSolvedAfterAWrongDigitIsUndoneAndReset() {
		PageObject u = open(726);
		enter(u, 3, "2", 1, 1); // wrong: the answer is 1
		tapKey(3);
		assertEquals(0, c(u, 1, 1));
		tapKey(4);
		assertEquals('2', c(u, 1, 1));
		enter(u, 3, "2", 1, 0);
		assertFalse(u.isDone());
		confirmKey(8);
		assertEquals(0, c(u, 1, 0));
		enter(u, 3, "21", 1, 0, 1, 1);
		tapCell(u, 3, 2, 1);
		confirmKey(7);
		assertSolvedAndPosted(u);
	}

	@Test
	public void noFourCyclesMarksByTapsAndTakesAHintByALongPress() {
		PageObject f = open(727);
		tapCell(f, 4, 3, 0); // X: four in the top row
		assertTrue(((NoFourItem) item(f, 0, 0)).isHighlight);
		assertFalse(f.isDone());
		tapCell(f, 4, 3, 0); // O
		assertFalse(((NoFourItem) item(f, 0, 0)).isHighlight);
		tapCell(f, 4, 0, 2); // X
		float[] p = at(f, 4, 2, 1);
		long down = SystemClock.uptimeMillis();
		host.game.mGLSurfaceView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
		host.frames(1500); // the progress bar fills, then asks for a hint
		host.game.mGLSurfaceView.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, p[0], p[1], 0));
		assertTrue(host.answerDialog(DialogInterface.BUTTON_POSITIVE));
		assertEquals(NoFourMark.X, ((NoFourItem) item(f, 2, 1)).mark);
		assertSolvedAndPosted(f);
	}

	@Test
	public void hitoriShadesByTapsAndRevealsACellInHelpMode() {
		PageObject h = open(728);
		tapCell(h, 3, 2, 0); // wrong: this 1 stays white
		assertTrue(((HitoriItem) item(h, 2, 0)).isMarked);
		tapKey(3);
		assertFalse(((HitoriItem) item(h, 2, 0)).isMarked);
		tapKey(4);
		assertTrue(((HitoriItem) item(h, 2, 0)).isMarked);
		confirmKey(8);
		assertFalse(((HitoriItem) item(h, 2, 0)).isMarked);
		tapCell(h, 3, 0, 0);
		assertFalse(h.isDone());
		tapKey(7); // help mode: the next tapped cell is revealed
		tapCell(h, 3, 1, 1);
		assertSolvedAndPosted(h);
	}

	@Test
	public void sudokuHintSolvesAGridWithoutAnswersAndVariationRulesRejectRegionValidGrids() {
		PageObject s = open(729);
		tapCell(s, 9, 0, 0);
		page().useHint(s); // no hint key without answers: the hint goes through util.SudokuSolver
		assertTrue(host.answerDialog(DialogInterface.BUTTON_POSITIVE));
		assertEquals('2', c(s, 0, 0));
		// pages 2-5: disjoint groups kept / broken (9x9), groups kept / broken (4x4); each needs its top left digit
		String digits = "1213";
		boolean[] solved = { true, false, true, false };
		for (int i = 0; i < 4; i++) {
			showPage(i + 1);
			PageObject v = page().getPageObjectById("o" + (i + 2));
			tapCell(v, i < 2 ? 9 : 4, i < 2 ? 0 : 3, i < 2 ? 0 : 3);
			typeKeys(digits.substring(i, i + 1));
			assertEquals(digits.charAt(i), c(v, i < 2 ? 0 : 3, i < 2 ? 0 : 3));
			assertEquals("page " + (i + 2), solved[i], v.isDone());
		}
	}
}
