package com.obnevo.puzzlemagazine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/** Picture-logic puzzles (samples 731-736), each on page 1 of its magazine, solved by touches and keyboard keys. */
public class PictureLogicTest extends AppTestBase {
	/** Screen point of cell (i, j) of a grid of cols x rows square cells fitted into the object's box. */
	private float[] cell(PageObject o, int cols, int rows, int i, int j) {
		PageScreen p = page();
		float s = p.BScale * p.Scale, t = Math.min(o.Settings.width / (float) cols, o.Settings.height / (float) rows);
		return new float[] { p.getPageX() + (o.Settings.x + (i + 0.5f) * t) * s, p.Dy + (o.Settings.y + (j + 0.5f) * t) * s };
	}

	private void tapCell(PageObject o, int cols, int rows, int i, int j) {
		float[] c = cell(o, cols, rows, i, j);
		host.tap(c[0], c[1]);
	}

	private void dragCells(PageObject o, int cols, int rows, int i1, int j1, int i2, int j2) {
		float[] a = cell(o, cols, rows, i1, j1), b = cell(o, cols, rows, i2, j2);
		host.drag(a[0], a[1], b[0], b[1], 8);
	}

	/** A solved puzzle posts its score; signed out, that asks to sign in (dialog 103) and keeps the result to resend. */
	private void assertSolvedAndPosted(PageObject o) {
		host.frames(100);
		assertTrue(o.isDone());
		assertTrue(DBUtil.toResendPo == o);
	}

	@Test
	public void nonogramIsFilledByDragsAndAHintAndSolvedOnceTheWrongCellIsUndone() {
		openMagazine(731);
		PageObject ng = page().getPageObjectById("ng");
		// 4x4 picture with a one-column band of row clues and a two-row band of column clues: 5x6 cells
		tapCell(ng, 5, 6, 1, 2); // the first touch brings the japan keyboard
		dragCells(ng, 5, 6, 1, 2, 4, 2);
		dragCells(ng, 5, 6, 1, 5, 4, 5);
		tapCell(ng, 5, 6, 4, 3); // wrong: fills a cell that is empty in the picture
		tapKey(7);
		tapCell(ng, 5, 6, 2, 3); // help mode: reveals the cells around this one
		assertFalse(host.waitFor(ng::isDone, 1000)); // the hint's flashing runs on the wall clock
		tapKey(3); // undo the wrong cell
		assertSolvedAndPosted(ng);
	}

	@Test
	public void nonogramWithMoreRunsThanHalfALineOpensWithAllItsCluesAndIsSolved() {
		openMagazine(731);
		showPage(1);
		PageObject ng = page().getPageObjectById("ng2");
		// an H: the top row X.X has clues 1 1 in a two-column band, one row of column clues above: 5x4 cells
		NonogramItem[][] m = ReflectionHelpers.getField(ng, "_matrix");
		assertEquals("1 1", m[0][1].value + " " + m[1][1].value);
		tapCell(ng, 5, 4, 2, 1);
		dragCells(ng, 5, 4, 2, 1, 2, 3);
		dragCells(ng, 5, 4, 4, 1, 4, 3);
		assertFalse(ng.isDone());
		tapCell(ng, 5, 4, 3, 2);
		assertSolvedAndPosted(ng);
	}

	@Test
	public void colouredNonogramTakesColourToolsAndIsSolvedOnceTheWrongColourIsErased() {
		openMagazine(732);
		PageObject ng = page().getPageObjectById("cng");
		// 3x3 picture with one column of row clues and two rows of column clues: 4x5 cells
		tapCell(ng, 4, 5, 1, 2);
		dragCells(ng, 4, 5, 1, 2, 3, 2); // the first colour is selected
		tapKey(5002);
		tapCell(ng, 4, 5, 2, 3); // wrong: this cell stays empty
		dragCells(ng, 4, 5, 1, 3, 1, 4);
		assertFalse(ng.isDone());
		tapKey(11);
		tapCell(ng, 4, 5, 2, 3);
		assertSolvedAndPosted(ng);
	}

	@Test
	public void battleshipsAreSolvedWithTheShipToolAndAHintOnceTheWrongShipCellIsErased() {
		openMagazine(733);
		PageObject bs = page().getPageObjectById("bs");
		// 3x3 sea plus a column and a row of counts: 4x4 cells; a two-cell ship at the top left, a one-cell ship at the bottom right
		tapCell(bs, 4, 4, 0, 0);
		tapCell(bs, 4, 4, 1, 0);
		tapCell(bs, 4, 4, 2, 0); // wrong: makes the ship three cells long
		tapKey(7);
		tapCell(bs, 4, 4, 2, 2); // help mode: reveals the one-cell ship
		assertFalse(bs.isDone());
		tapKey(15);
		tapCell(bs, 4, 4, 2, 0);
		assertSolvedAndPosted(bs);
	}

	@Test
	public void bridgesAreSolvedOnceADoubleTapRemovesTheWrongDoubleBridge() {
		openMagazine(734);
		PageObject br = page().getPageObjectById("br");
		// islands 2 at (0,0), 1 at (2,0), 1 at (0,2): one bridge from the 2 to each 1
		for (int n = 0; n < 2; n++) { // the second pass doubles the bridge: wrong
			tapCell(br, 3, 3, 0, 0);
			tapCell(br, 3, 3, 2, 0);
		}
		tapCell(br, 3, 3, 0, 0);
		tapCell(br, 3, 3, 0, 2);
		assertFalse(br.isDone());
		tapCell(br, 3, 3, 1, 0);
		tapCell(br, 3, 3, 1, 0); // double tap between the islands removes their bridges
		assertFalse(br.isDone());
		tapKey(7);
		tapCell(br, 3, 3, 2, 0); // help mode: builds the island's bridges
		assertSolvedAndPosted(br);
	}

	@Test
	public void fillAPixIsSolvedByTapCyclingAfterAResetClearsTheWrongFill() {
		openMagazine(735);
		PageObject fp = page().getPageObjectById("fp");
		// clues 3 . 1 / . . . / 1 . 0: the three cells of the top left corner are filled
		tapCell(fp, 3, 3, 0, 0); // the fill tool is selected
		tapCell(fp, 3, 3, 1, 1); // wrong
		tapCell(fp, 3, 3, 1, 0);
		tapCell(fp, 3, 3, 0, 1);
		assertFalse(fp.isDone());
		tapKey(8);
		assertTrue(host.answerDialog(android.content.DialogInterface.BUTTON_POSITIVE));
		tapKey(12); // tap mode: a tap cycles empty, filled, crossed
		tapCell(fp, 3, 3, 1, 1);
		tapCell(fp, 3, 3, 1, 1); // filled, then crossed
		tapCell(fp, 3, 3, 0, 0);
		tapCell(fp, 3, 3, 1, 0);
		tapCell(fp, 3, 3, 0, 1);
		assertSolvedAndPosted(fp);
	}

	@Test
	public void spotDifferencesResetsTheFoundOnesAtTheMissLimit() {
		openMagazine(736);
		PageObject sd = page().getPageObjectById("sd");
		// the pictures' sizes are taken when the page texture, drawn in the background, draws them (the second last)
		host.waitFor(() -> {
			try {
				java.lang.reflect.Field w = SpotDifferences.class.getDeclaredField("_w2");
				w.setAccessible(true);
				return w.getFloat(sd) > 0;
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
		}, 10000);
		// differences at (50,50) 100x100 and (400,200) 120x120 of each picture; three misses allowed
		tapPage(425 + 100, 100 + 100); // first on the top picture
		for (int n = 0; n < 3; n++)
			tapPage(425 + 300, 600 + 100); // misses on the bottom one
		tapPage(425 + 460, 600 + 260); // second difference, on the bottom picture
		assertFalse(sd.isDone()); // the first was closed again at the third miss
		tapPage(425 + 100, 600 + 100);
		assertSolvedAndPosted(sd);
	}
}
