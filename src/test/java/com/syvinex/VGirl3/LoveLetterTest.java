/*
 * Plays the love letter screen in a session started once, with the map closed before each test.
 * One test answers all three questions, checks the written letter and the score handed to the
 * server; the other leaves midway with -6.
 */
package com.syvinex.VGirl3;

import static com.al.engine.core.Emulator.*;
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.al.VGirl3.GameCanvas;

public class LoveLetterTest {

	@BeforeClass
	public static void date() {
		startDating();
	}

	@Before
	public void hideTheMap() {
		closeMap();
	}

	@Test
	public void aLetterIsFilledInReadAndItsScoreHandedOn() {
		open("Request Love Letter", "Love Letter");
		assertTrue(shows("Write her a letter."));
		press(-5);
		waitFor(() -> shows("a.  single") && shows("1/3"), 1000);
		press(-2, -1, -5);
		waitFor(() -> shows("a.  laugh") && shows("2/3"), 1000);
		// the pen stands by the first option of the shorter box, where it comes back to
		int[] pen = (int[]) field(current(), "penBounds");
		int y = pen[1];
		press(-2);
		waitFor(() -> (Integer) field(current(), "selectedOption") == 1, 1000);
		press(-1);
		waitFor(() -> (Integer) field(current(), "selectedOption") == 0, 1000);
		frames(1);
		assertEquals(y, pen[1]);
		press(-7);
		waitFor(() -> shows("a.  face") && shows("3/3"), 1000);
		press(-4, -5);
		waitFor(() -> shows("Done") && shows("Dear Bree,"), 1000);
		assertTrue(shows("single day. Your") && shows("sister again?"));
		// The greeting's left edge lies 20 further right than the body line's.
		assertEquals(leftOf("I think of you") + 20, leftOf("Dear Bree,"));
		press(-7);
		waitFor(() -> shows("Your letter") && shows("She loves it!"), 1000);
		int asked = server.log.size();
		press(-5);
		waitFor(() -> GameCanvas.mapOverlay, 3000);
		// On a fresh session the server's score is max(0, 0 + 4) = 4, the sum of the five result
		// values.
		assertTrue(sentSince(asked).contains("result 4, score 4"));
		assertTrue(server.log.contains("Score"));
		// The letter screen is removed once the map opens.
		assertNull(start().getScreen("Love Letter"));
	}

	@Test
	public void theBackSoftKeyLeavesTheLetter() {
		open("Request Love Letter", "Love Letter");
		press(-5, -5);
		waitFor(() -> shows("2/3"), 1000);
		press(-6);
		waitFor(() -> start().getScreen("Love Letter") == null && !(current() instanceof LoveLetterScreen), 1000);
	}
}
