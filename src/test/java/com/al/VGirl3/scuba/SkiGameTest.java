/*
 * Fire makes a jump that lifts the scroll offset below 0 and back, and the arrows steer. Standing
 * still lets a hazard cost a life, and a passed-hazard count near the quota wins the level.
 */
package com.al.VGirl3.scuba;

import static com.al.engine.core.Emulator.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class SkiGameTest {

	private SkiGameScene ski;

	@Test
	public void arrowsSteerFireJumpsAHitCostsALifeAndTheQuotaWins() {
		ski = (SkiGameScene) startMinigame("Ski");
		skipIntro(ski, "Race down the slope", "The arrows steer");
		waitFor(() -> (Boolean) field(ski, "inPlay"), 5000);
		SkiSprite hero = (SkiSprite) field(ski, "hero");

		press(-5);
		waitFor(() -> (Integer) field(ski, "scrollOffset") < 0, 1000);
		waitFor(() -> (Integer) field(ski, "scrollOffset") == 0, 1000);
		int x = hero.getX();
		press(-4);
		waitFor(() -> hero.getX() >= x + 12, 1000);
		int right = hero.getX();
		press(-3);
		waitFor(() -> hero.getX() < right, 1000);

		// standing in the top lane, the first hazards of level 0 run into the skier
		waitFor(() -> ski.getState() == 3 && shows("cost a life"), 20000);
		assertEquals(2, ski.getLives());
		// This is the game's own array, so the wait below sees counts[2] grow as hazards go by.
		int[] counts = (int[]) field(ski, "enemyCounts");
		int passed = counts[2];
		waitFor(() -> ski.getState() == 2 && (Boolean) field(ski, "inPlay"), 3000);
		assertEquals(2, field(ski, "stage"));
		int y = hero.getY();
		hold(-1, true);
		waitFor(() -> hero.getY() < y, 1000);
		hold(-1, false);
		waitFor(() -> counts[2] > passed, 1000);

		int asked = server.log.size();
		// The test counts on 240 as the quota in counts[2]; six short of it, a few more passed
		// hazards win.
		counts[2] = 240 - 6;
		waitFor(() -> ski.getState() == 9 && shows("Down at the finish"), 15000);
		waitFor(() -> sentSince(asked).stream().anyMatch(l -> l.startsWith("result 50,")), 3000);
		// Again restarts at level 1, stage 0.
		press(-7);
		waitFor(() -> ski.getState() == 2 && ski.getLevel() == 1 && (Integer) field(ski, "stage") == 0, 1000);
	}
}
