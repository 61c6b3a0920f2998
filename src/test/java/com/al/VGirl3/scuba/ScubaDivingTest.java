package com.al.VGirl3.scuba;

import static com.al.engine.core.Emulator.*;
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import com.al.VGirl3.GameCanvas;
import com.al.engine.ListScreen;

public class ScubaDivingTest {

	private ScubaDivingScreen scuba;

	private Object field(String name) {
		try {
			Field field = ScubaDivingScreen.class.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(scuba);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** A still fish of the first kind, put in the first hazard slot at that place. */
	private SkiSprite fish(int x, int y) {
		SkiSprite fish = new SkiSprite(((Image[]) field("hazardImages"))[0], 14, 11);
		fish.setBox(1, 1, 13, 8);
		fish.setPosition(x, y);
		((SkiSprite[]) field("hazards"))[0] = fish;
		return fish;
	}

	@Test
	public void theDiverSinksSteersShootsLosesALifeToAFishAndWinsWithAFullOxygenBar() {
		startDating();
		press(-6);
		waitFor(() -> !GameCanvas.mapOverlay, 1000);
		ListScreen games = (ListScreen) open("Request Game List", "Game List");
		while (!"Scuba Diving".equals(games.getLabels()[games.getSelectedIndex()])) {
			int row = games.getSelectedIndex();
			press(-2);
			waitFor(() -> games.getSelectedIndex() != row, 1000);
		}
		press(-5);
		waitFor(() -> current() instanceof ScubaDivingScreen && !start().isBlocked(), 5000);
		scuba = (ScubaDivingScreen) current();
		waitFor(() -> shows("Dive with her"), 1000);
		press(-5);
		waitFor(() -> shows("The diver sinks by itself"), 1000);
		try {
			Field countdown = ScubaDivingScreen.class.getDeclaredField("spawnCountdown");
			countdown.setAccessible(true);
			countdown.setInt(scuba, 100000); // only the test's fish swim
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		press(-5);
		waitFor(() -> scuba.getState() == 2, 1000);

		SkiSprite diver = (SkiSprite) field("player");
		int y = diver.getY();
		waitFor(() -> diver.getY() >= y + 6, 1000);
		hold(-1, true);
		waitFor(() -> diver.getY() < 89, 3000);
		hold(-1, false);
		hold(-4, true);
		waitFor(() -> diver.getX() >= 30, 1000);
		hold(-4, false);
		hold(-3, true);
		waitFor(() -> diver.getX() <= 20, 1000);
		hold(-3, false);

		// up parks the diver under the surface; a fish just before him is out of his reach but not the harpoon's
		hold(-1, true);
		waitFor(() -> diver.getY() < 89, 3000);
		fish(diver.getX() + 48, diver.getY() + 4);
		frames(3);
		assertNotNull(((SkiSprite[]) field("hazards"))[0]);
		press(-5);
		waitFor(() -> ((SkiSprite[]) field("hazards"))[0] == null, 1000);
		assertEquals(3, scuba.getLives());

		// a fish that touches the diver costs a life
		frames(6);
		fish(diver.getX() + 20, diver.getY() + 6);
		waitFor(() -> scuba.getState() == 3 && scuba.getLives() == 2, 3000);
		press(-5);
		waitFor(() -> scuba.getState() == 2 && diver.getY() < 89, 3000);

		// every wrap of the sea floor fills the oxygen bar; at the full bar the next wrap wins the stage
		int[] counts = (int[]) field("stageCounts");
		SkiSprite floor = ((SkiSprite[]) field("divers"))[2];
		counts[0] = ((int[]) field("stageTargets"))[0] - 1;
		floor.setPosition(-400, floor.getY());
		waitFor(() -> counts[0] == 9, 2000);
		int asked = server.log.size();
		floor.setPosition(-400, floor.getY());
		waitFor(() -> scuba.getState() == 9 && shows("What a dive!"), 2000);
		waitFor(() -> server.log.subList(asked, server.log.size()).stream().anyMatch(line -> line.startsWith("result 50,")), 3000);
		press(-7);
		waitFor(() -> scuba.getState() == 2 && scuba.getLevel() == 1 && (Integer) field("stage") == 1, 1000);
		hold(-1, false);
	}
}
