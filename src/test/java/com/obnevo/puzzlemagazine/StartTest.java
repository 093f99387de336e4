/*
 * Launches the app into the shop and checks that the game instance exists, that at least one dl3
 * catalog request reached the server, and that the loaded catalog lists magazines 501 and 601.
 */
package com.obnevo.puzzlemagazine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.obnevo.puzzlemagazine.model.MagazineInfo;

import org.junit.Test;

public class StartTest extends AppTestBase {
	@Test
	public void gameOpensTheShopWithTheCatalogOnDisk() {
		launchShop();
		assertNotNull(Game.Instance);
		assertTrue(host.server.requests().stream().anyMatch(r -> "dl3".equals(r.e)));
		java.util.List<Integer> ids = new java.util.ArrayList<>();
		for (MagazineInfo mi : Game.mMagazineUI._catalog) ids.add(mi.id);
		assertTrue(ids.toString(), ids.contains(501) && ids.contains(601));
	}
}
