/*
 * Starts the surfing game from the Arcade screen, not the Game List, and pushes its meter with a
 * key. It then lets the meter drift until all three lives are gone and the loss is sent, plays
 * again with full lives and leaves back to the Arcade.
 */
package com.al.VGirl3.bullriding;

import static com.al.engine.core.Emulator.*;
import static org.junit.Assert.*;

import org.junit.Test;

import com.syvinex.VGirl3.ItemScreen;

public class SurfingTest {

	@Test
	public void surfingPushesTheMeterLosesLivesHandsTheResultOnAndPlaysAgainOrLeaves() {
		startDating();
		closeMap();
		open("Request Arcade", "Arcade");
		press(-5);
		waitFor(() -> current() instanceof SurfingGame && !start().isBlocked(), 5000);
		SurfingGame surfing = (SurfingGame) current();
		skipIntro(surfing, "Ride the wave", "Left or 4 pushes");
		// The push must raise meterPosition by at least 8 within 300 ms while the game timer keeps
		// counting down.
		waitFor(() -> surfing.meterPosition < -10, 2000);
		long remaining = surfing.getTimer().getRemaining();
		int before = surfing.meterPosition;
		press(54);
		waitFor(() -> surfing.meterPosition >= before + 8, 300);
		assertTrue(surfing.getTimer().getRemaining() < remaining);

		waitFor(() -> surfing.getState() == 3 && shows("cost a life"), 3000);
		assertEquals(2, surfing.getLives());
		waitFor(() -> surfing.getState() == 2, 3000);
		int asked = server.log.size();
		waitFor(() -> surfing.getState() == 9 && shows("Splash!"), 15000);
		assertEquals(0, surfing.getLives());
		waitFor(() -> sentSince(asked).contains("result -50, score 0"), 3000);

		press(-7);
		waitFor(() -> surfing.getState() == 2 && surfing.getLives() == 3, 1000);
		press(-6);
		waitFor(() -> current() instanceof ItemScreen && showing("Arcade"), 2000);
	}
}
