/*
 * Checks how push messages change the running shop. Each one is sent by starting MessagingService
 * with an Intent whose extras are the message fields, and the test then polls for the visible
 * effect: a toast, a dialog, the coin button's text, or a repeated request to the test server. The
 * shop is launched before every test, so the Game and its UI already exist when the service
 * handles the message. The reload tests first open a games page and let its request thread finish,
 * then compare request counts from before and after the push.
 */
package com.obnevo.puzzlemagazine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.crosswordshop.R;
import com.obnevo.puzzlemagazine.model.MagazineInfo;
import com.obnevo.puzzlemagazine.service.MessagingService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Push messages, delivered as the Firebase stand-in delivers them, while the shop is open. */
public class PushTest extends AppTestBase {
	@Before
	public void openShop() {
		launchShop();
	}

	/** Starts MessagingService with the message as the Intent's extras (key, value, ...). */
	private void push(String... message) {
		// The arguments alternate key and value, so ("from", "server", "gcm.notification.body",
		// "Fresh puzzles") becomes two extras.
		Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").setClass(RuntimeEnvironment.getApplication(), MessagingService.class);
		for (int i = 0; i < message.length; i += 2)
			intent.putExtra(message[i], message[i + 1]);
		RuntimeEnvironment.getApplication().startService(intent);
		// Starting the service only queues it; running the started services makes the message
		// handled before any wait begins.
		host.runStartedServices();
	}

	private static AlertDialog dialogSaying(String message) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Returns null unless the latest dialog is showing with exactly this message, so callers
		// can poll it until the dialog appears.
		return d != null && d.isShowing() && message.equals(shadowOf(d).getMessage().toString()) ? d : null;
	}

	@Test
	public void aNotificationBecomesAToast() {
		push("from", "server", "gcm.notification.body", "Fresh puzzles");
		assertTrue(host.waitFor(() -> ShadowToast.showedToast("Fresh puzzles"), 5000));
	}

	@Test
	public void aDialogMessageShowsAnOkDialogOrWithALinkDialog109() {
		push("type", "dialog", "gcm.notification.body", "Maintenance tonight");
		assertTrue(host.waitFor(() -> dialogSaying("Maintenance tonight") != null, 5000));
		assertEquals(host.game.getString(R.string.info), shadowOf(dialogSaying("Maintenance tonight")).getTitle().toString());
		// The first dialog is closed before the second push, so the latest dialog found afterwards
		// is the new one.
		host.answerDialog(DialogInterface.BUTTON_POSITIVE);

		push("type", "dialog", "url", "https://example.com/news", "gcm.notification.title", "News", "gcm.notification.body", "Read it");
		assertTrue(host.waitFor(() -> dialogSaying("Read it") != null, 5000));
		assertEquals("News", shadowOf(dialogSaying("Read it")).getTitle().toString());
		assertEquals("https://example.com/news", host.game.m_infoLink);
		host.answerDialog(DialogInterface.BUTTON_POSITIVE);
		// With a url in the message, the positive button opens m_infoLink as an ACTION_VIEW
		// activity.
		Intent view = shadowOf(host.game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://example.com/news", view.getDataString());
	}

	/** The server's balance changed behind the app's back; the reload still applies when the notification is for another language. */
	@Test
	public void reloadCoinsAppliesButAMessageForAnotherLanguageIsDropped() {
		ShopView.SettingsButton coins = Game.mMagazineUI.mShopView.mTopPane._btnCoins;
		// The expected text is the current balance plus 7, followed by a space: 30 coins gives "37
		// ".
		String balance = (Game.getCoins(Game.pref) + 7) + " ";
		// Changes the balance on the server only; the button keeps its old text until a reload.
		DBUtil.serverRequest(new String[] {"e", "d"}, new String[] {"coins", DBUtil.encrypt(Game.getHash() + ",7,0,elsewhere")}, host.game);
		assertNotEquals(balance, coins.text.mString);
		push("reloadcoins", "1", "lang", "ru", "gcm.notification.body", "Novosti");
		assertTrue(host.waitFor(() -> balance.equals(coins.text.mString), 5000));
		// The 500 frames give a toast time to appear; the "ru" body must not show in this locale.
		host.frames(500);
		assertFalse(ShadowToast.showedToast("Novosti"));
	}

	/**
	 * Signed in (online games need a player), opens the magazine as a tap on its cover does, turns to the page of
	 * its games object and waits until that object's request thread has asked for the games and the next game.
	 */
	private void openGamesPage(int id, int pageIndex, String requestThread) {
		host.game.beginUserInitiatedSignIn();
		host.frames(500);
		MagazineInfo mi = DBUtil.getMagazineInfo(id);
		Game.Instance.runOnUiThread(() -> Game.mMagazineUI.loadMagazine(mi, false));
		// BScale above zero means the page has been laid out, and the wait tool must be hidden
		// before the page can be turned.
		host.waitFor(() -> page() != null && page().BScale > 0 && !ToolWait.mInstance.isVisible(), 20000);
		showPage(pageIndex);
		// Waiting until the request thread has ended keeps its own first requests out of the
		// baseline that the caller counts next.
		assertTrue(host.waitFor(() -> requests("nextgame") > 0
				&& Thread.getAllStackTraces().keySet().stream().noneMatch(t -> requestThread.equals(t.getName())), 10000));
	}

	private long requests(String e) {
		return host.server.requests().stream().filter(r -> e.equals(r.e)).count();
	}

	@Test
	public void reloadChallengeAsksForTheChallengeGamesAgain() {
		openGamesPage(10001, 1, "Challenge Request Thread");
		// Baseline count; only a request caused by the push can raise it.
		long n = requests("challengegames");
		push("reloadchallenge", "1");
		assertTrue(host.waitFor(() -> requests("challengegames") > n, 10000));
	}

	@Test
	public void reloadChampAsksForTheChampionshipGamesAgain() {
		openGamesPage(2001, 2, "Champgames Request Thread");
		long n = requests("champgames");
		push("reloadchamp", "1");
		assertTrue(host.waitFor(() -> requests("champgames") > n, 10000));
	}
}
