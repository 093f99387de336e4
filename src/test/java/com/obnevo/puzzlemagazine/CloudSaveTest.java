package com.obnevo.puzzlemagazine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.view.KeyEvent;
import android.widget.ListView;

import com.crosswordshop.R;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.snapshot.Snapshot;
import com.obnevo.puzzlemagazine.model.PageObjectElement;

import org.junit.Test;

import java.io.File;
import java.io.FileInputStream;
import java.util.zip.ZipInputStream;

/**
 * googleplay/CloudSaver: a magazine's progress goes to the Play Games snapshot stand-in while
 * signed in and comes back into the magazine when it opens; the settings screen's report. Sample 751: two
 * one-word crosswords on page 1, "a" CAT and "b" COW.
 */
public class CloudSaveTest extends AppTestBase {

	private CrosswordBase puzzle(String id) {
		return (CrosswordBase) page().getPageObjectById(id);
	}

	private String word(String id) {
		return puzzle(id)._scanWords.get(0).getWord();
	}

	/** Taps the first cell of the one-word crossword and types the letters. */
	private void type(String id, String letters) {
		CrosswordBase cw = puzzle(id);
		PageObjectElement s = cw.Settings;
		float cell = cw._tileSize * Math.min(s.width / (cw.Colls * cw._tileSize), s.height / (cw.Rows * cw._tileSize));
		tapPage(s.x + cell / 2, s.y + cell / 2);
		typeKeys(letters);
	}

	private void signIn() {
		Game.Instance.beginUserInitiatedSignIn();
		host.frames(100);
		assertTrue(Game.Instance.isSignedIn());
	}

	/** Back closes the keyboard first, then the magazine (which saves it). */
	private void close() {
		while (page() != null)
			host.key(KeyEvent.KEYCODE_BACK);
		host.frames(100);
	}

	private void reopen() {
		Game.mMagazineUI.loadMagazine(DBUtil.getMagazineInfo(751), false);
		host.waitFor(() -> page() != null && page().BScale > 0 && !ToolWait.mInstance.isVisible(), 20000);
		host.frames(300);
	}

	private static SharedPreferences prefs() {
		return Game.Instance.getSharedPreferences("751", 0);
	}

	/**
	 * A crossword built before the cloud copy was merged keeps its cells (PageScreen.reload calls Load, which
	 * only refreshes the grid's word data), so the merged progress shows from the next open.
	 */
	private void reopenOnceMerged() {
		close();
		reopen();
	}

	/** Waits for the snapshot of magazine 751 to hold the store's current "ver". */
	private void awaitCloudCopy() throws Exception {
		String ver = "<~>ver<~>" + prefs().getInt("ver", -1) + "<key>";
		assertTrue(host.waitFor(() -> {
			Snapshot s = Games.Snapshots.open(Game.Instance.getApiClient(), "751", true).await().getSnapshot();
			try {
				byte[] b = s.getSnapshotContents().readFully();
				return b.length > 0 && DBUtil.decompressZip(b).contains(ver);
			} catch (Exception e) {
				return false;
			}
		}, 10000));
	}

	@Test
	public void progressComesBackFromTheCloudWhenTheLocalCopyIsLost() throws Exception {
		openMagazine(751);
		signIn();
		type("a", "CA");
		close();
		awaitCloudCopy();

		prefs().edit().clear().commit();
		reopen();
		assertTrue(host.waitFor(() -> prefs().contains("a_s"), 5000));
		reopenOnceMerged();
		assertEquals("CA ", word("a"));
	}

	@Test
	public void aNewerCloudCopyBringsProgressBackButNeverUnfinishesALocalSolve() throws Exception {
		openMagazine(751);
		signIn();
		type("a", "CA");
		type("b", "CO");
		close();
		awaitCloudCopy(); // two saved puzzles: "ver" 2

		// signed out, on a fresh copy, "a" is solved: saved only here, with "ver" 1
		Game.Instance.doSignOut();
		prefs().edit().clear().commit();
		reopen();
		type("a", "CAT");
		assertTrue(host.answerDialog(DialogInterface.BUTTON_NEGATIVE));
		close();
		assertEquals(1, prefs().getInt("ver", 0));

		signIn();
		reopen();
		assertTrue(host.waitFor(() -> prefs().contains("b_s"), 5000));
		reopenOnceMerged();
		assertEquals("CO ", word("b"));
		assertTrue(puzzle("a").isDone());
		assertEquals("CAT", word("a"));
		assertEquals("1", prefs().getString("a_isDone", null));
	}

	@Test
	public void theSettingsScreenWritesAReportOfEveryStore() throws Exception {
		launchShop();
		host.key(KeyEvent.KEYCODE_MENU);
		SettingsActivity s = (SettingsActivity) host.openStartedActivity();
		ListView lv = s.getListView();
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (lv.getAdapter().getItem(i) instanceof Preference && "CREATE_REPORT".equals(((Preference) lv.getAdapter().getItem(i)).getKey()))
				lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
		String done = Game.r.getString(R.string.report_done);
		assertTrue(host.waitFor(() -> done.equals(latestDialogMessage()), 10000));

		File[] logs = new File(DBUtil.appFolder(Game.Instance), "log").listFiles();
		assertEquals(1, logs.length);
		try (ZipInputStream zip = new ZipInputStream(new FileInputStream(logs[0]))) {
			assertTrue(zip.getNextEntry().getName().endsWith(".log"));
			String text = new String(zip.readAllBytes());
			assertTrue(text.startsWith("main<id>"));
			assertTrue(text.contains("<~>current_url<~>"));
			assertTrue(text.contains("501<id>"));
		}
	}
}
