package com.obnevo.puzzlemagazine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.obnevo.puzzlemagazine.model.ActiveComponentListener;
import com.obnevo.puzzlemagazine.model.PageElement;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * Page widgets, each opened from the shop and used by taps and keyboard keys.
 * Samples: magazine 741 page 1 holds a group of two answers (text CAT, number 042), a checkbox, a shown and
 * a hidden button, a URL advertise and an SMS advertise; page 2 an answer left unsolved. Magazine 742 holds an
 * smsanswer (DOG) whose action shows ok / bad / wait.
 */
public class WidgetTest extends AppTestBase {

	/** Records what the page's listeners hear (PageScreen.checkboxAction / buttonAction). */
	private final List<Object> heard = new ArrayList<>();

	private PageObject open(int id, String objId) {
		openMagazine(id);
		page().addActiveComponentListener(new ActiveComponentListener() {
			public void buttonPressed(Button btn) { heard.add(btn); }
			public void checkboxPressed(Checkbox obj) { heard.add(obj); }
		});
		PageObject po = page().getPageObjectById(objId);
		assertNotNull(po);
		return po;
	}

	private PageElement element(String id) {
		return page().getElementById(id);
	}

	/** Taps cell i of an answer row: cells are squares of the element's width over the answer's length. */
	private void tapCell(PageObject po, int i, int len) {
		float cell = po.Settings.width / (float) len;
		tapPage(po.Settings.x + (i + .5f) * cell, po.Settings.y + cell / 2);
	}

	@Test
	public void answerGroupWrongLetterThenDoneWithAction() {
		Answer a1 = (Answer) open(741, "a1");
		Answer a2 = (Answer) page().getPageObjectById("a2");
		tapCell(a2, 0, 3);
		assertEquals(KeyboardView.KeyboardType.numbers, Game.mKeyboard.mCurrentType);
		typeKeys("+4");  // operators are disabled on the number keyboard
		typeKeys("2");
		assertEquals("42\0", new String(a2._enter_answer));  // 42 matches 042 as a value, but a1 is empty
		assertFalse(a2.isDone());

		tapCell(a1, 0, 3);
		assertEquals(KeyboardView.KeyboardType.text, Game.mKeyboard.mCurrentType);
		tapKey(2);  // the space key enters a space
		assertEquals(' ', a1._enter_answer[0]);
		tapCell(a1, 0, 3);
		host.type("CAX");  // a hardware keyboard types as the on-screen keys do
		assertEquals("CAX", new String(a1._enter_answer));
		assertFalse(a1.isDone() || a2.isDone());
		assertFalse(element("prize").visible);
		typeKeys("T");  // the cursor stays on the last cell
		assertTrue(a1.isDone() && a2.isDone());
		assertTrue(element("prize").visible);
		assertFalse(element("hint").visible);
		// signed out: postScoreResult keeps the answer for after the sign-in asked by dialog 103
		assertSame(a1, DBUtil.toResendPo);
		host.key(KeyEvent.KEYCODE_DPAD_RIGHT);  // no on-screen key: not for the row, the page turns
		assertTrue(host.waitFor(() -> page()._index == 1, 5000));
	}

	@Test
	public void smsAnswerWrongRunsActionOneThenRightAddsCoins() {
		PageObject s1 = open(742, "s1");
		int coins = Game.getCoins(Game.pref);
		tapCell(s1, 0, 3);
		tapKey(2);  // the space key enters nothing here
		assertEquals(0, ((SmsAnswer) s1)._enter_answer[0]);
		typeKeys("DOX");
		assertTrue(element("wait").visible);
		assertTrue(host.waitFor(() -> element("bad").visible, 10000));
		assertFalse(element("wait").visible);
		assertFalse(s1.isDone());

		typeKeys("G");
		assertTrue(host.waitFor(s1::isDone, 10000));
		assertTrue(element("ok").visible);
		assertFalse(element("bad").visible);
		assertEquals(coins + 20, Game.getCoins(Game.pref));
		assertSame(s1, DBUtil.toResendPo);  // more than 15 coins: the score is posted too
		assertEquals(2, host.server.requests().stream().filter(r -> "sbs".equals(r.e)).count());
	}

	@Test
	public void checkboxTogglesNotifiesAndIsSaved() {
		Checkbox c1 = (Checkbox) open(741, "c1");
		tapPage(650, 440);  // beside the box, past its caption: nothing
		assertFalse(c1.isChecked());
		tapPage(140, 440);
		assertTrue(c1.isChecked());
		assertEquals(1, heard.size());
		assertSame(c1, heard.get(0));
		float textWidth = ReflectionHelpers.getField(c1, "_textWidth");
		tapPage(c1.Settings.x + 1.25f * c1.Settings.height + textWidth, 440);  // the caption's last half cell toggles too
		assertFalse(c1.isChecked());
		tapPage(140, 440);
		host.controller.pause();
		assertEquals("1", page().Magazine.pref.getString("c1_sve", null));
	}

	@Test
	public void buttonNotifiesListenersHiddenOneIgnored() {
		Button b1 = (Button) open(741, "b1");
		tapPage(800, 600);  // b2 is hidden
		assertTrue(heard.isEmpty());
		tapPage(300, 600);
		assertEquals(1, heard.size());
		assertSame(b1, heard.get(0));
	}

	@Test
	public void advertiseOpensUrlOrSmsAndTracksPageView() {
		TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setSimOperator("25001");
		open(741, "ad1");
		tapPage(400, 1650);
		Intent i = shadowOf(host.game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("http://example.com/sample", i.getDataString());

		tapPage(1000, 1650);
		i = shadowOf(host.game).getNextStartedActivity();
		assertEquals("sms:1234", i.getDataString());
		assertEquals("PAY " + Game.getHash(), i.getStringExtra("sms_body"));

		// the page view counts when the page is left after more than 3 s of the wall clock
		try { Thread.sleep(3100); } catch (InterruptedException e) { throw new AssertionError(e); }
		host.drag(500, 640, 200, 640, 10);  // a flick to page 2
		assertTrue(host.waitFor(() -> page()._index == 1, 5000));
		assertTrue(ShadowLog.getLogsForTag(Game.TAG).stream().anyMatch(l -> l.msg.startsWith("track ad:")));
	}
}
