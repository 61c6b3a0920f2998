/*
 * A wrong tool spends a pick without mending, and the right one mends the dripping pipe. Two
 * levels are won by letting a short timer run out, and a low water level costs a life.
 */
package com.al.VGirl3.pipegame;

import static com.al.engine.core.Emulator.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import com.syvinex.VGirl3.ItemScreen;

public class PipeGameTest {

	private PipeGameScreen pipes;

	/**
	 * Counts exact matches, so "x25" twice means both counters read 25.
	 */
	private long shown(String text) {
		return texts().stream().filter(text::equals).count();
	}

	@Test
	public void picksMendLeaksTheTimerWinsAndTooLittleWaterCostsALife() {
		pipes = (PipeGameScreen) startMinigame("Pipes");
		skipIntro(pipes, "The pipes are leaking", "1 to 9 (or the arrows");
		waitFor(() -> shown("x25") == 2, 1000);
		// This is the game's own array, so later waits see its changes.
		int[] state = (int[]) field(pipes, "pipeState");
		int slot = 0;
		while (state[slot] != 1) {
			slot++;
		}
		assertTrue(images().contains(((Image[]) field(pipes, "pipeImages"))[slot]) && images().contains(field(pipes, "waterTile")));

		// the first tool only stops an open pipe: the dripping one stays and a pick is spent
		press(49 + slot);
		waitFor(() -> shown("x24") == 1 && shown("x25") == 1, 1000);
		assertEquals(1, state[slot]);
		waitFor(() -> !(Boolean) field(pipes, "feedbackActive"), 1000);
		// Maps a slot, in reading order, to its key, with fire in the middle: slot 0 is key 49 and
		// slot 4 is -5.
		int[] keys = { 49, -1, 51, -3, -5, -4, 55, -2, 57 };
		int picked = slot;
		press(48, keys[slot]);
		waitFor(() -> state[picked] == 0 && shown("x24") == 2, 1000);

		for (int level = 1; level <= 2; level++) {
			int next = level;
			pipes.setTimeLimit(300);
			waitFor(() -> pipes.getState() == 9 && shows("the water held"), 2000);
			// The score grows by 50 per level won, so the second win reports 100.
			waitFor(() -> server.log.contains("result 50, score " + 50 * next), 3000);
			press(-7);
			waitFor(() -> pipes.getState() == 2 && pipes.getLevel() == next && (Integer) field(pipes, "waterLevel") == 170 - 10 * next, 1000);
		}
		pipes.setTimeLimit(120000);
		setField(pipes, "waterLevel", 20); // open pipes drain the last pixels below 18
		waitFor(() -> pipes.getState() == 3 && shows("cost a life"), 60000);
		assertEquals(2, pipes.getLives());
		waitFor(() -> pipes.getState() == 2 && (Integer) field(pipes, "waterLevel") == 150, 3000);
		press(-6);
		waitFor(() -> current() instanceof ItemScreen && showing("Game List"), 2000);
	}
}
