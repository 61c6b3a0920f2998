package com.al.VGirl3.scuba;

import static com.al.engine.core.Emulator.*;
import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import org.junit.Test;


public class SpeedFlyTest {

	private SpeedFlyScreen fly;

	private int energy() {
		return (Integer) field(fly, "energy");
	}

	private SkiSprite plane() {
		return (SkiSprite) field(fly, "planeSprite");
	}

	/**
	 * Sends an object of that kind (0 a small hit, 2 an energy pickup) onto the plane, out of a
	 * knockback, until it counts.
	 */
	private void meet(int kind, BooleanSupplier counted) throws ReflectiveOperationException {
		Method spawn = SpeedFlyScreen.class.getDeclaredMethod("spawnObject", int.class, int.class, int.class);
		spawn.setAccessible(true);
		SkiSprite[] objects = (SkiSprite[]) field(fly, "objects");
		waitFor(() -> {
			if (counted.getAsBoolean()) {
				return true;
			}
			try {
				if (objects[0] == null && (Integer) field(fly, "boostTimer") == 0) {
					spawn.invoke(fly, kind, 1, 0);
				}
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
			if (objects[0] != null) {
				objects[0].setPosition(plane().getX() + 13, plane().getY() + 5);
			}
			return false;
		}, 1500);
	}

	@Test
	public void climbsChangesLanesCountsHitsAndPickupsAndLosesWhenEnergyRunsOut() throws Exception {
		fly = (SpeedFlyScreen) startMinigame("Speed Fly");
		skipIntro(fly, "Fly the plane", "Hold fire or up");
		setField(fly, "scriptIndex", 1000); // the test sends the objects itself

		// fire, then up, held: the plane climbs; let go, it sinks
		for (int key : new int[] { -5, -1 }) {
			int low = plane().getY();
			hold(key, true);
			waitFor(() -> plane().getY() < low - 10, 1000);
			hold(key, false);
			int high = plane().getY();
			waitFor(() -> plane().getY() > high + 10, 1000);
		}
		// left and right change the lane, shown by the plane's frame
		press(-3);
		waitFor(() -> plane().getFrame() == 0, 500);
		press(-4, -4);
		waitFor(() -> plane().getFrame() == 2, 500);
		press(-3);
		waitFor(() -> plane().getFrame() == 1, 500);

		// a small hit takes 10000 energy and knocks the plane about; a pickup gives 50000
		hold(-1, true);
		int full = energy();
		meet(0, () -> energy() <= full - 10000 && (Integer) field(fly, "boostTimer") > 0);
		int hit = energy();
		meet(2, () -> energy() > hit + 10000);
		hold(-1, false);

		// falling to the ground empties the energy: a life is lost; fire at once plays on, the
		// plane falls again, and with the last life the game is lost
		int asked = server.log.size();
		waitFor(() -> fly.getLives() == 2 && shows("that cost a life"), 5000);
		press(-5);
		waitFor(() -> fly.getState() == 2, 1000);
		fly.setLives(1);
		waitFor(() -> fly.getState() == 9 && shows("Out of energy"), 4000);
		assertEquals(0, fly.getLives());
		waitFor(() -> sentSince(asked).contains("result -50, score 0"), 3000);

		// Again, a stage won, and Play at once: the next level plays its stage and runs
		press(-7);
		waitFor(() -> fly.getState() == 2, 1000);
		setField(fly, "scriptIndex", 1000);
		((int[]) field(fly, "stageProgress"))[0] = 120;
		hold(-1, true);
		waitFor(() -> fly.getState() == 9, 5000);
		hold(-1, false);
		press(-5);
		waitFor(() -> fly.getState() == 2 && fly.getLevel() == 1, 1000);
		setField(fly, "scriptIndex", 1000);
		hold(-1, true);
		frames(40);
		hold(-1, false);
		assertEquals(1, field(fly, "stage"));
		SkiSprite scroller = (SkiSprite) field(fly, "scrollerA");
		int x = scroller.getX();
		int y = plane().getY();
		waitFor(() -> scroller.getX() != x && plane().getY() > y + 10, 1000);

		// a new start plays the level that the server gives
		press(-6);
		waitFor(() -> showing("Game List"), 3000);
		press(-5);
		waitFor(() -> current() instanceof SpeedFlyScreen && current() != fly && !start().isBlocked(), 5000);
		assertEquals(1, field(current(), "stage"));

		// stage 1 won, stage 2 brings the rescue; Again after a loss plays the stage without it
		fly = (SpeedFlyScreen) current();
		waitFor(() -> fly.getState() == 2, 2000);
		setField(fly, "scriptIndex", 1000);
		((int[]) field(fly, "stageProgress"))[1] = 85;
		hold(-1, true);
		waitFor(() -> fly.getState() == 9, 5000);
		press(-5);
		waitFor(() -> fly.getState() == 2 && fly.getLevel() == 2, 1000);
		setField(fly, "scriptIndex", 1000);
		((int[]) field(fly, "stageProgress"))[2] = 295;
		waitFor(() -> field(fly, "rescueSprite") != null, 3000);
		((int[]) field(fly, "stageProgress"))[2] = 200;
		hold(-1, false);
		fly.setLives(1);
		waitFor(() -> fly.getState() == 9, 4000);
		press(-7);
		waitFor(() -> fly.getState() == 2, 1000);
		assertNull(field(fly, "rescueSprite"));
	}
}
