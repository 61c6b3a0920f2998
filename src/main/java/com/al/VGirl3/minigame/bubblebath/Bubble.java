package com.al.VGirl3.minigame.bubblebath;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A bubble of the bath. Its image is a strip of square frames: it grows through the first ones,
 * can be popped once grown, then bursts through the last one and leaves the game.
 */
class Bubble {

	private static Image image;

	/** Frames of the strip: growing up to RIPE, then the burst. */
	private static final int RIPE = 2;

	private static final int TICKS_PER_FRAME = 4;

	private static final int SIZE = 20;

	private final int x;

	private final int y;

	private final BubbleBathGame game;

	private int frame;

	private int ticks;

	private boolean popped;

	Bubble(int x, int y, BubbleBathGame game) {
		this.x = x;
		this.y = y;
		this.game = game;
	}

	static void setImage(Image strip) {
		image = strip;
	}

	/**
	 * The width of one frame of the strip, 20 pixels square in both girls' strips. It is known
	 * before the image loads, as a start at a later level spawns its bubbles before load().
	 */
	static int getWidth() {
		return SIZE;
	}

	static int getHeight() {
		return SIZE;
	}

	static void releaseImages() {
		image = null;
	}

	int getX() {
		return x;
	}

	int getY() {
		return y;
	}

	/** Pops the bubble when it is grown. @return whether it popped */
	boolean pop() {
		if (!popped && frame == RIPE) {
			popped = true;
			frame = RIPE + 1;
			ticks = 0;
		}
		return popped;
	}

	/** Grows the bubble; a popped one bursts, then leaves the game. */
	void update() {
		ticks++;
		if (ticks >= TICKS_PER_FRAME) {
			ticks = 0;
			if (popped) {
				game.removePopped(this);
			} else if (frame < RIPE) {
				frame++;
			}
		}
	}

	void draw(Graphics g) {
		int size = getWidth();
		g.drawRegion(image, frame * size, 0, size, size, 0, x - size / 2, y - size / 2, Graphics.TOP | Graphics.LEFT);
	}
}
