/*
 * Tests the content player on a Computer 1 screen opened once for the class. Each test places one
 * named content with place, then checks one of these: image cycling, text scrolling, the soft keys
 * that close or go on, the error shown for video, or the map toggle.
 */
package com.syvinex.VGirl3;

import static com.al.engine.core.Emulator.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import com.al.VGirl3.GameCanvas;
import com.al.engine.Screen;

public class ContentPlayerTest {

	@BeforeClass
	public static void date() {
		startDating();
		closeMap();
		open("Request Computer 1", "Computer 1");
	}

	private static Screen place(String name) {
		RequestDispatcher.send(new com.al.engine.core.AssetLoader(1, "Request Content", (name + "\n").getBytes(), null),
				current(), start());
		waitFor(() -> current() instanceof ContentPlayer && !start().isBlocked(), 3000);
		return current();
	}

	@Test
	public void imagesCycleTheTextScrollsAndTheSoftKeysCloseOrGoOn() {
		Screen cafe = place("Cafe");
		assertTrue(shows("Bree: Hi! I am so"));
		Image first = images().get(0);
		waitFor(() -> images().get(0) != first, 4000);
		press(-2, -2);
		waitFor(() -> !shows("Bree: Hi! I am so"), 1000);
		press(-1, -1);
		waitFor(() -> shows("Bree: Hi! I am so"), 1000);
		press(-6);
		waitFor(() -> showing("Computer 1"), 1000);
		// Closing removes the player screen from start(), not only from view.
		assertNull(start().getScreen(cafe.getScreenName()));

		place("Cafe");
		// The server sends one next item and the labels Back and Next, and -7 goes on to that
		// item.
		press(-7);
		waitFor(() -> current() instanceof ContentPlayer && shows("Loading..."), 3000);
	}

	@Test
	public void contentWithAUrlReportsThePlayersFailureAndStillCloses() {
		Screen cinema = place("Cinema");
		assertTrue(shows("Loading..."));
		waitFor(() -> shows("Sorry"), 3000);
		assertTrue(shows("Bree: The film"));
		waitFor(() -> !shows("Bree: The film"), 6000);
		press(-6);
		waitFor(() -> start().getScreen(cinema.getScreenName()) == null, 2000);
	}

	@Test
	public void theRestartItemTogglesTheMap() {
		place("Park");
		press(-2, -2, -2, -2, -2, -2);
		waitFor(() -> shows(":)"), 1000);
		// The log length is taken before the press, so only requests sent after it are checked.
		int asked = server.log.size();
		press(-7);
		waitFor(() -> GameCanvas.mapOverlay && shows("Where to?") && shows("Cafe"), 3000);
		assertTrue(sentSince(asked).contains("Map"));
		press(-7);
		waitFor(() -> !GameCanvas.mapOverlay && !shows("Where to?"), 1000);
	}
}
