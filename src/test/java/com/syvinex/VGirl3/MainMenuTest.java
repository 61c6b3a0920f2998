/*
 * Tests the main menu's options, about and help screens. Before each test the menu is started
 * fresh and five -1 presses bring the selection to the top row. Each test walks down to its row,
 * opens it, scrolls or toggles, and closes back to the menu.
 */
package com.syvinex.VGirl3;

import static com.al.engine.core.Emulator.*;
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

import com.al.VGirl3.GameCanvas;

public class MainMenuTest {

	@Before
	public void toTheMainMenu() {
		startAtMainMenu();
		waitFor(() -> shows("Exit") && !shows("Close"), 2000);
		press(-1, -1, -1, -1, -1);
	}

	@Test
	public void optionsToggleSoundAndVibration() {
		boolean sound = GameCanvas.soundOn;
		press(-2, -5);
		waitFor(() -> shows("Sound: " + (sound ? "on" : "off")), 1000);
		press(-5);
		waitFor(() -> shows("Sound: " + (sound ? "off" : "on")), 1000);
		// Toggling sound shows the new state and changes GameCanvas.soundOn at once.
		assertEquals(!sound, GameCanvas.soundOn);
		boolean vibration = GameCanvas.vibrateOn;
		press(-2, -2, -5);
		waitFor(() -> GameCanvas.vibrateOn != vibration, 1000);
		assertTrue(shows("Vibration: " + (vibration ? "off" : "on")));
		// Toggling vibration leaves the sound setting as it was.
		assertEquals(!sound, GameCanvas.soundOn);
		press(-6);
		waitFor(() -> shows("Exit"), 1000);
	}

	@Test
	public void aboutShowsTheVersionScrollsAndCloses() {
		press(-2, -2, -5);
		waitFor(() -> shows("About") && shows("Close"), 1000);
		// The version line starts below the visible text; five -2 presses scroll it in.
		assertFalse(shows("Version: 3.0.0"));
		press(-2, -2, -2, -2, -2);
		waitFor(() -> shows("Version: 3.0.0"), 1000);
		press(-1, -1, -1, -1, -1);
		waitFor(() -> !shows("Version"), 1000);
		press(-6);
		waitFor(() -> shows("Exit") && !shows("Close"), 1000);
	}

	@Test
	public void helpListsTopicsThatOpenScrollAndClose() {
		press(-2, -2, -2, -5);
		waitFor(() -> shows("Getting started") && shows("Keys"), 1000);
		press(-2, -2, -2, -2, -2, -2, -2, -2, -5);
		waitFor(() -> shows("Back") && shows("Arrows or 2"), 1000);
		assertFalse(shows("the splash."));
		press(-2, -2, -2, -2, -2);
		waitFor(() -> shows("the splash.") && !shows("Arrows or 2"), 1000);
		// -7 closes the topic back to its list, not the whole help.
		press(-7);
		waitFor(() -> !shows("Back") && !shows("the splash."), 1000);
		assertTrue(shows("Getting started"));
		press(-5);
		waitFor(() -> shows("Arrows or 2"), 1000);
		press(-2, -2, -2, -2, -2);
		waitFor(() -> shows("the splash."), 1000);
		press(-6);
		waitFor(() -> shows("Exit") && !shows("Getting started"), 1000);
		// closed while scrolled, help opens its next topic at the top
		press(-5, -5);
		waitFor(() -> shows("Choose Play in the"), 1000);
		press(-6);
		waitFor(() -> shows("Exit") && !shows("Getting started"), 1000);
	}
}
