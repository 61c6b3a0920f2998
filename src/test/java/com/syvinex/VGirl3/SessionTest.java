/*
 * Follows one session from Play through the first character pick, back to the main menu, then the
 * nickname asked on the first Continue, then a second Continue that goes straight to the map. It
 * also checks that the operator ping is sent only once across all of it.
 */
package com.syvinex.VGirl3;

import static com.al.engine.core.Emulator.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;
import org.microemu.MIDletBridge;

import com.al.VGirl3.GameCanvas;
import com.al.engine.core.AssetLoader;

public class SessionTest {

	@Test
	public void playStartsASessionThenContinueAsksTheNicknameOnce() {
		startAtMainMenu();
		press(-5);
		waitFor(() -> current() instanceof CharacterSelectScreen && shows("Who is your date?"), 3000);
		assertNull(start().getScreen(MainMenuScreen.screenName));
		// Play sets a session id before character select shows.
		assertNotEquals("", AssetLoader.getSessionId());
		waitFor(() -> sentSince(0).stream().anyMatch(line -> line.startsWith("operator ping")), 3000);

		press(-7);
		waitFor(() -> GameCanvas.mapOverlay && shows("Home"), 3000);
		press(-6, -6);
		waitFor(() -> current() instanceof MainMenuScreen && shows("Continue date"), 3000);
		press(-5);
		waitFor(() -> Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof TextBox, 2000);
		((TextBox) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent()).setString("Tester");
		command("OK");
		// The server saves the nickname and answers as for Request Continue, which gives the map
		// once a girl is set.
		waitFor(() -> GameCanvas.mapOverlay && shows("Home"), 3000);
		assertTrue(server.log.contains("Nick Name"));
		assertEquals("Tester", GameCanvas.nickName);
		assertEquals(1, GameCanvas.loginState);
		assertEquals(1, sentSince(0).stream().filter(line -> line.startsWith("operator ping")).count());

		press(-6);
		waitFor(() -> !GameCanvas.mapOverlay && current() instanceof MainMenuScreen, 2000);
		int asked = server.log.size();
		press(-5);
		waitFor(() -> GameCanvas.mapOverlay, 3000);
		// The first request after the second Continue is Request Continue itself, with no new Nick
		// Name.
		assertEquals("Request Continue", server.log.get(asked));
	}
}
