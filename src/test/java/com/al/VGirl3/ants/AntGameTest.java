/*
 * Plays the Ants scene and reads its private holeStates by reflection. One crawling ant is sprayed
 * and then wiped out of its hole. With one life left, an escaped ant ends the game as a loss that
 * is sent to the content server.
 */
package com.al.VGirl3.ants;

import static com.al.engine.core.Emulator.*;
import static org.junit.Assert.*;

import org.junit.Test;


public class AntGameTest {

	private AntGameScene ants;

	/** The first hole that holds an ant in that state (1 crawling, 2 sprayed), or -1. */
	private int hole(int kind) {
		byte[] holes = (byte[]) field(ants, "holeStates");
		for (int i = 0; i < holes.length; i++) {
			if (holes[i] == kind) {
				return i;
			}
		}
		return -1;
	}

	@Test
	public void sprayThenWipeRemovesAnAntAndAnEscapedAntLosesTheGame() {
		ants = (AntGameScene) startMinigame("Ants");
		skipIntro(ants, "Ants are marching", "1 to 9, the arrows");
		waitFor(() -> hole(1) >= 0, 2000);
		int hole = hole(1);
		// The clock rounds remaining milliseconds up to whole seconds, so 29001 ms reads "30".
		waitFor(() -> shows(Long.toString((ants.getTimer().getRemaining() + 999) / 1000)), 1000);
		assertTrue(shows("30"));

		press(48, 49 + hole);
		waitFor(() -> hole(2) == hole && shows("29"), 500);
		waitFor(() -> !(Boolean) field(ants, "tapPending"), 1000);
		press(48, 49 + hole);
		waitFor(() -> ((byte[]) field(ants, "holeStates"))[hole] == 0, 500);

		int asked = server.log.size();
		ants.setLives(1);
		waitFor(() -> shows("Oh no"), 12000);
		waitFor(() -> ants.getState() == 9 && shows("Too late"), 3000);
		waitFor(() -> sentSince(asked).contains("result -50, score 0"), 3000);
	}
}
