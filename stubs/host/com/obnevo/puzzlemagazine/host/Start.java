/*
 * The start of the program on this machine (the host's part, not the app's): runs Game under Robolectric
 * with the server stand-in, the app's log on stdout, and input read from stdin, one command a line:
 *   tap X Y | drag X1 Y1 X2 Y2 | key BACK|MENU|<KEYCODE name without KEYCODE_> | type TEXT
 *   wait MS | dialog yes|no|neutral | activity | quit
 * Coordinates are screen pixels of the 720x1280 surface.
 */
package com.obnevo.puzzlemagazine.host;

import android.content.DialogInterface;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.BufferedReader;
import java.io.InputStreamReader;

@RunWith(RobolectricTestRunner.class)
public class Start {
	public static void main(String[] args) {
		System.setProperty("robolectric.usePreinstrumentedJars", "false");
		Result result = JUnitCore.runClasses(Start.class);
		result.getFailures().forEach(f -> System.out.println(f.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		Host host = Host.prepare();
		System.out.println("server stand-in at " + host.server.url());
		host.launch();
		host.waitFor(() -> !com.obnevo.puzzlemagazine.Game.mMagazineUI._catalog.isEmpty(), 20000);
		System.out.println("shop open: " + com.obnevo.puzzlemagazine.Game.mMagazineUI._catalog.size() + " magazines on the shop shelf");
		System.out.println("started; commands: tap, drag, key, type, wait, dialog, activity, quit");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null) {
			String[] w = line.trim().split("\\s+", 2);
			String[] a = w.length > 1 ? w[1].split("\\s+") : new String[0];
			switch (w[0]) {
				case "tap": host.tap(Float.parseFloat(a[0]), Float.parseFloat(a[1])); break;
				case "drag": host.drag(Float.parseFloat(a[0]), Float.parseFloat(a[1]), Float.parseFloat(a[2]), Float.parseFloat(a[3]), 10); break;
				case "key": host.key(KeyEvent.keyCodeFromString("KEYCODE_" + a[0].toUpperCase())); break;
				case "type": host.type(w[1]); break;
				case "wait": host.waitFor(() -> false, Long.parseLong(a[0])); break;
				case "dialog": host.answerDialog("no".equals(a[0]) ? DialogInterface.BUTTON_NEGATIVE : "neutral".equals(a[0]) ? DialogInterface.BUTTON_NEUTRAL : DialogInterface.BUTTON_POSITIVE); break;
				case "activity": System.out.println("opened " + host.openStartedActivity()); break;
				case "quit": host.stop(); return;
				default: if (!w[0].isEmpty()) System.out.println("unknown command: " + w[0]);
			}
			host.frames(200);
		}
		host.stop();
	}
}
