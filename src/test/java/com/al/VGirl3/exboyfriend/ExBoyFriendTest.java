/*
 * Running the round clock out costs a life, or ends the game on the last life. Holding up guards.
 * Charged swings lower the enemy's health until the player leads, so that a timed-out round is
 * won.
 */
package com.al.VGirl3.exboyfriend;

import static com.al.engine.core.Emulator.*;
import static org.junit.Assert.*;

import org.junit.Test;


public class ExBoyFriendTest {

	private ExBoyFriendScene ex;

	/**
	 * Reading through Number lets fields of any numeric type come back as int.
	 */
	private int number(String name) {
		return ((Number) field(ex, name)).intValue();
	}

	/** Charges with down, lets go with fire and checks the swing that the charge gives. */
	private void swing(int charge) {
		hold(-2, true);
		waitFor(() -> number("holdMeter") >= charge, 3000);
		hold(-2, false);
		frames(1);
		int held = number("holdMeter");
		// Fire is pressed one frame at a time until the scene leaves state 7, failing after 100
		// tries.
		for (int tries = 0; number("state") == 7; tries++) {
			assertTrue("fire lets the swing go", tries < 100);
			press(-5);
			frames(1);
		}
		// The charge picks the swing state: below 60 gives 9, 60 to 89 gives 10, 90 or more gives
		// 11. A charge of 25 therefore gives 9.
		assertEquals(held < 60 ? 9 : held < 90 ? 10 : 11, number("state"));
		waitFor(() -> number("state") == 7, 2000);
	}

	@Test
	public void chargedSwingsAndGuardWinOrLoseRoundsByHealthAndTime() {
		ex = (ExBoyFriendScene) startMinigame("Ex-Boyfriend");
		skipIntro(ex, "Her ex is back", "Hold down to charge");
		waitFor(() -> shows("You") && shows("Enemy") && shows(Long.toString(ex.getTimer().getRemaining() / 1000)), 1000);
		assertTrue(images().contains(ex.lifeIcon));

		ex.setTimeLimit(200);
		waitFor(() -> ex.getState() == 3 && shows("cost a life"), 2000);
		assertEquals(2, ex.getLives());
		waitFor(() -> ex.getState() == 2 && ex.getTimer().getRemaining() > 90000, 3000);
		ex.setLives(1);
		ex.setTimeLimit(200);
		waitFor(() -> ex.getState() == 9 && shows("Ouch"), 2000);
		press(-7);
		waitFor(() -> ex.getState() == 2 && ex.getLives() == 3 && ex.getTimer().getRemaining() > 90000, 1000);

		hold(-1, true);
		waitFor(() -> number("state") == 8, 500);
		hold(-1, false);
		waitFor(() -> number("state") == 7, 500);

		int asked = server.log.size();
		while (number("playerHealth") <= number("enemyHealth")) {
			swing(25);
		}
		hold(-1, true);
		ex.setTimeLimit(100);
		waitFor(() -> ex.getState() == 9 && shows("Knocked out"), 2000);
		hold(-1, false);
		waitFor(() -> sentSince(asked).contains("result 50, score 50"), 3000);
	}
}
