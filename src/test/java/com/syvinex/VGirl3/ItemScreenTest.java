/*
 * Exercises the email box, SMS outbox, calendar, game list, arcade, locker, gallery and phone menu
 * in one dating session set up once for the class, so what one test reads stays read for the
 * others. Each test opens a screen by its request and checks what it shows, which requests it
 * sends and which flags of GameCanvas or GameState it changes.
 */
package com.syvinex.VGirl3;

import static com.al.engine.core.Emulator.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

import com.al.VGirl3.GameCanvas;
import com.al.VGirl3.minigame.bubblebath.BubbleBathGame;
import com.al.engine.Screen;

public class ItemScreenTest {

	@BeforeClass
	public static void date() {
		startDating();
		closeMap();
	}

	@Test
	public void emailOpensScrollsClosesAsReadAndTheStatusIsSent() {
		open("Request Email Box", "Email Box");
		waitFor(() -> shows("Our dance"), 1000);
		assertTrue(GameState.hasUnreadEmail);
		press(-5);
		// the message's first line, not the row's label behind it
		waitFor(() -> shows("From: Bree") && texts().stream().anyMatch(text -> text.startsWith("Good morning!")), 3000);
		press(-2, -2, -2);
		waitFor(() -> texts().stream().noneMatch(text -> text.startsWith("Good morning!")), 1000);
		press(53);
		waitFor(() -> !shows("From: Bree"), 1000);
		press(-2, -5);
		waitFor(() -> shows("From: Club news"), 3000);
		press(53);
		// hasUnreadEmail turns false only after the second message is also closed.
		waitFor(() -> !GameState.hasUnreadEmail, 1000);
		press(-7);
		waitFor(() -> shows("Saved") && showing("Computer Email"), 3000);
		assertTrue(server.log.contains("Request Email Status Update"));
	}

	@Test
	public void anSmsBoxWithNothingReadSendsTheBackRequest() {
		open("Request SMS Box Outbox", "SMS Box Outbox");
		assertTrue(shows("Texts"));
		press(-7);
		waitFor(() -> showing("Phone SMS"), 3000);
	}

	@Test
	public void calendarEntriesShowTheirTimes() {
		open("Request Calendar", "Calendar");
		assertTrue(shows("Day 2, 10:00"));
		press(35, -5);
		waitFor(() -> shows("Meeting at Day 2,") && shows("Day 2, 08:00."), 3000);
	}

	@Test
	public void pickingAGameTwiceStartsItTwice() {
		Screen games = open("Request Game List", "Game List");
		press(-2);
		for (int pick = 0; pick < 2; pick++) {
			press(-5);
			waitFor(() -> current() instanceof BubbleBathGame && !start().isBlocked(), 5000);
			press(-6);
			// The same Screen object comes back each time, so the list is kept while a game
			// started from it runs.
			waitFor(() -> current() == games, 3000);
		}
		// Cleared by hand so the next check sees only what the Arcade presses set.
		GameCanvas.minigameRequested = false;
		open("Request Arcade", "Arcade");
		press(-2, -2, -5);
		// A few frames pass with no request, showing that this row starts no game.
		frames(5);
		assertFalse(GameCanvas.minigameRequested);
		press(-1, -5);
		waitFor(() -> GameCanvas.minigameRequested, 3000);
	}

	@Test
	public void lockerAndGalleryShowTheirSlotsAndTheHintOnce() {
		open("Request Locker", "Locker");
		assertTrue(shows("Locked") && shows("Open"));
		int asked = server.log.size();
		press(35, -5);
		waitFor(() -> sentSince(asked).contains("Request Locker Item"), 3000);
		waitFor(() -> current() instanceof ContentPlayer && !start().isBlocked(), 3000);
		// Set by hand so the gallery shows its hint; one move hides it and clears the flag.
		GameCanvas.galleryHintPending = true;
		open("Request Gallery", "Gallery");
		assertTrue(shows("Pictures open here"));
		press(-2);
		waitFor(() -> !shows("Pictures open here"), 1000);
		assertFalse(GameCanvas.galleryHintPending);
		press(-5);
		waitFor(() -> sentSince(asked).contains("Request Gallery Picture"), 3000);
		waitFor(() -> current() instanceof ContentPlayer && !start().isBlocked(), 3000);
	}

	@Test
	public void menusBlinkWhileTextsAreUnreadAndOpenTheirRows() {
		open("Request Phone 3", "Phone 3");
		assertEquals(2, blinks());
		press(-2, -5);
		waitFor(() -> showing("Phone SMS"), 3000);
		assertEquals(2, blinks());
		readBoth("SMS Box Inbox", "Are you awake?", "Call me tonight!");
		open("Request Phone 3", "Phone 3");
		assertEquals(1, blinks());
	}

	/** How many different counts of images six frames draw. */
	private static long blinks() {
		// A set keeps each count once, so the result is the number of distinct counts: frames that
		// draw 7, 8, 7, for example, give 2.
		java.util.Set<Integer> counts = new java.util.HashSet<>();
		for (int i = 0; i < 6; i++) {
			counts.add(images().size());
		}
		return counts.size();
	}
}
