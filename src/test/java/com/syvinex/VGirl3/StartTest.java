/*
 * Checks the splash screen twice: first closed by key 53 into the main menu, then a new splash
 * left alone, which must hand over to the main menu after more than 4.5 seconds and then be
 * removed.
 */
package com.syvinex.VGirl3;

import static com.al.engine.core.Emulator.*;
import static org.junit.Assert.*;

import org.junit.Test;

import com.al.engine.core.AssetLoader;

public class StartTest {

	@Test
	public void splashShowsThenTheMainMenuOnAKeyOrAfterFiveSeconds() {
		start();
		waitFor(() -> current() instanceof SplashScreen, 5000);
		press(53);
		waitFor(() -> current() instanceof MainMenuScreen, 1000);
		assertTrue(shows("Play"));

		// the splash again, as the MIDlet shows it, now left to its timer
		SplashScreen splash = new SplashScreen("splash.png", AssetLoader.forName("Main Menu"));
		start().addScreen(splash);
		start().showScreen(splash.getScreenName());
		waitFor(() -> current() == splash, 1000);
		long shown = System.currentTimeMillis();
		waitFor(() -> current() instanceof MainMenuScreen, 7000);
		assertTrue(System.currentTimeMillis() - shown > 4500);
		assertNull(start().getScreen("Splash"));
	}
}
