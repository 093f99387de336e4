package com.obnevo.puzzlemagazine;

import com.obnevo.puzzlemagazine.host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Every job test starts the program as the start does: server stand-in, settings pointed at it, Game. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected Host host;

	@Before
	public void startProgram() throws Exception {
		host = Host.prepare();
	}

	@After
	public void stopProgram() {
		host.stop();
	}

	/** Starts Game and waits for the shop's first catalog sync to fill the shelf. */
	protected void launchShop() {
		host.launch();
		host.waitFor(() -> Game.mMagazineUI != null && !Game.mMagazineUI._catalog.isEmpty(), 20000);
	}
}
