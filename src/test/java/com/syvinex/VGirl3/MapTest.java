/*
 * Starts a date, checks that the map lists its places, and picks the second one, which opens the
 * Phone 3 item screen, hides the map and shows its Games and SMS rows.
 */
package com.syvinex.VGirl3;

import static com.al.engine.core.Emulator.*;
import static org.junit.Assert.*;

import org.junit.Test;

import com.al.VGirl3.GameCanvas;

public class MapTest {

	@Test
	public void theMapShowsThePlacesAndOpensThePickedOne() {
		startDating();
		assertTrue(shows("Home") && shows("Phone") && shows("Studio"));
		press(-2, -5);
		waitFor(() -> current() instanceof ItemScreen && showing("Phone 3"), 3000);
		assertFalse(GameCanvas.mapOverlay);
		waitFor(() -> shows("Games") && shows("SMS"), 1000);
	}
}
