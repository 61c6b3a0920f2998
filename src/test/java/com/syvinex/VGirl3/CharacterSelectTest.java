/*
 * Drives character select from the main menu: three -4 presses leave selectedIndex at 2 and four
 * -3 presses leave it at 0, so the light stops at each end. Confirming sends Request Set Girl and
 * opens the map, and two -6 presses lead back to the main menu.
 */
package com.syvinex.VGirl3;

import static com.al.engine.core.Emulator.*;
import static org.junit.Assert.*;

import org.junit.Test;

import com.al.VGirl3.GameCanvas;

public class CharacterSelectTest {

	@Test
	public void theLightStopsAtTheEndsAndTheChoiceIsSent() {
		startAtMainMenu();
		press(-5);
		waitFor(() -> current() instanceof CharacterSelectScreen, 3000);
		assertTrue(shows("Arielle") && shows("Bree") && shows("Chloe"));
		press(-4, -4, -4);
		waitFor(() -> (Integer) field(current(), "selectedIndex") == 2, 1000);
		texts();
		press(-3, -3, -3, -3);
		waitFor(() -> (Integer) field(current(), "selectedIndex") == 0, 1000);
		texts();
		press(-4, -7);
		waitFor(() -> GameCanvas.mapOverlay && shows("Home"), 3000);
		assertEquals(2, GameCanvas.selectedGirl);
		assertTrue(server.log.contains("Request Set Girl"));

		press(-6);
		waitFor(() -> !GameCanvas.mapOverlay, 1000);
		press(-6);
		waitFor(() -> current() instanceof MainMenuScreen, 3000);
	}
}
