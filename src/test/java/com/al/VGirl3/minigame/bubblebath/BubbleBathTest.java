/*
 * The pin moves by arrows and diagonal digits. pop steers it to each bubble in turn and presses
 * fire until the bubble leaves the live list. Clearing the list wins, a 300 ms limit loses, and a
 * fresh start takes a larger level from the server.
 */
package com.al.VGirl3.minigame.bubblebath;

import static com.al.engine.core.Emulator.*;
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;


public class BubbleBathTest {

	private BubbleBathGame bath;

	private int[] cursor() {
		// Cloned so that a kept position stays as it was while the cursor moves on.
		return ((int[]) field(bath, "cursorPos")).clone();
	}

	/** Holds the key for one frame. */
	private void step(int key) {
		hold(key, true);
		frames(1);
		hold(key, false);
		frames(1);
	}

	/** Moves the pin within reach of the bubble with the arrows and the diagonal digits, then pops it. */
	private void pop(Bubble bubble) {
		for (int[] at = cursor(); Math.abs(at[0] - bubble.getX()) > 6 || Math.abs(at[1] - bubble.getY()) > 6; at = cursor()) {
			int dx = Integer.signum(bubble.getX() - at[0]) * (Math.abs(at[0] - bubble.getX()) > 6 ? 1 : 0);
			int dy = Integer.signum(bubble.getY() - at[1]) * (Math.abs(at[1] - bubble.getY()) > 6 ? 1 : 0);
			// The signs pick a key as keys[dy + 1][dx + 1]: a bubble up and to the right gives dy
			// -1, dx 1 and key 51. The centre 0 is never reached, as the loop ends once both axes
			// are within 6.
			int[][] keys = { { 49, -1, 51 }, { -3, 0, -4 }, { 55, -2, 57 } };
			step(keys[dy + 1][dx + 1]);
		}
		for (int tries = 0; bath.getState() == 2 && ((Vector<?>) field(bath, "bubbles")).contains(bubble); tries++) {
			assertTrue("a grown bubble in reach pops", tries < 20);
			press(-5);
			frames(1);
		}
	}

	@Test
	public void theCursorPopsBubblesInReachClearingWinsAndTimeOutLoses() {
		bath = (BubbleBathGame) startMinigame("Bubble Bath");
		skipIntro(bath, "Pop every bubble", "The arrows and 1, 3, 7, 9");
		Vector<?> bubbles = (Vector<?>) field(bath, "bubbles");
		Vector<?> popped = (Vector<?>) field(bath, "poppedBubbles");
		assertTrue(bubbles.size() >= 40);
		int[] start = cursor();
		step(51);
		int[] moved = cursor();
		// One diagonal step moves right and up by the same amount, a multiple of 7 pixels.
		assertTrue(moved[0] > start[0] && moved[0] - start[0] == start[1] - moved[1] && (moved[0] - start[0]) % 7 == 0);
		step(-3);
		assertTrue(cursor()[0] < moved[0] && cursor()[1] == moved[1]);

		int asked = server.log.size();
		Bubble first = (Bubble) bubbles.elementAt(0);
		pop(first);
		waitFor(() -> !popped.contains(first), 1000);
		while (!bubbles.isEmpty()) {
			pop((Bubble) bubbles.elementAt(0));
		}
		waitFor(() -> bath.getState() == 9 && shows("Sparkling clean!"), 2000);
		waitFor(() -> sentSince(asked).contains("result 50, score 50"), 3000);

		press(-7);
		waitFor(() -> bath.getState() == 2 && bath.getLevel() == 1, 1000);
		bath.setTimeLimit(300);
		waitFor(() -> bath.getState() == 9 && shows("Too slow"), 2000);
		assertFalse(bubbles.isEmpty());

		// a new start plays the level that the server gives, 55 bubbles
		press(-6);
		waitFor(() -> showing("Game List"), 3000);
		press(-5);
		waitFor(() -> current() instanceof BubbleBathGame && current() != bath && !start().isBlocked(), 5000);
		assertTrue(((Vector<?>) field(current(), "bubbles")).size() >= 55);
	}
}
