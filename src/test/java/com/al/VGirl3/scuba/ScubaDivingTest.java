package com.al.VGirl3.scuba;

import static com.al.engine.core.Emulator.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;


public class ScubaDivingTest {

	private ScubaDivingScreen scuba;

	/** A still fish of the first kind, put in the first hazard slot at that place. */
	private SkiSprite fish(int x, int y) {
		SkiSprite fish = new SkiSprite(((Image[]) field(scuba, "hazardImages"))[0], 14, 11);
		fish.setBox(1, 1, 13, 8);
		fish.setPosition(x, y);
		((SkiSprite[]) field(scuba, "hazards"))[0] = fish;
		return fish;
	}

	@Test
	public void theDiverSinksSteersShootsLosesALifeToAFishAndWinsWithAFullOxygenBar() {
		scuba = (ScubaDivingScreen) startMinigame("Scuba Diving");
		setField(scuba, "spawnCountdown", 100000); // only the test's fish swim
		skipIntro(scuba, "Dive with her", "The diver sinks by itself");

		SkiSprite diver = (SkiSprite) field(scuba, "player");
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
		assertNotNull(((SkiSprite[]) field(scuba, "hazards"))[0]);
		press(-5);
		waitFor(() -> ((SkiSprite[]) field(scuba, "hazards"))[0] == null, 1000);
		assertEquals(3, scuba.getLives());

		// a fish that touches the diver costs a life
		waitFor(() -> (Integer) field(scuba, "playerAction") == 0, 1000); // swimming again, out of the harpoon action
		fish(diver.getX() + 20, diver.getY() + 6);
		waitFor(() -> scuba.getState() == 3 && scuba.getLives() == 2, 3000);
		press(-5);
		waitFor(() -> scuba.getState() == 2 && diver.getY() < 89, 3000);

		// every wrap of the sea floor fills the oxygen bar; at the full bar the next wrap wins the stage
		int[] counts = (int[]) field(scuba, "stageCounts");
		SkiSprite floor = ((SkiSprite[]) field(scuba, "divers"))[2];
		counts[0] = ((int[]) field(scuba, "stageTargets"))[0] - 1;
		floor.setPosition(-400, floor.getY());
		waitFor(() -> counts[0] == 9, 2000);
		int asked = server.log.size();
		floor.setPosition(-400, floor.getY());
		waitFor(() -> scuba.getState() == 9 && shows("What a dive!"), 2000);
		waitFor(() -> sentSince(asked).stream().anyMatch(line -> line.startsWith("result 50,")), 3000);
		press(-7);
		waitFor(() -> scuba.getState() == 2 && scuba.getLevel() == 1 && (Integer) field(scuba, "stage") == 1, 1000);
		hold(-1, false);
	}
}
