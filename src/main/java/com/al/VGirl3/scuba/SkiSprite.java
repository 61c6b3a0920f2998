package com.al.VGirl3.scuba;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite of the scuba, ski and speed-fly games: frames of one size cut from an image, row by
 * row, where an animation starts a row; a position moved by a velocity in 1/1000 pixel a tick;
 * a collision box, fixed or one per frame; or, with cells, a strip of tiles that scrolls as one.
 */
public class SkiSprite {

	private Image image;
	/** The frame width: tiles of a strip stand this far apart. */
	int frameStep;
	private int frameHeight;
	private int x;
	private int y;
	private int velocityX;
	private int velocityY;
	private int fractionX;
	private int fractionY;
	private int frame;
	private int animation;
	private int transform;
	private boolean active;
	private boolean visible = true;
	private int[] box;
	private int[][] boxes;
	/** Tiles by column then row: the frame of each, or -1 for none. */
	private int[][] cells;
	private int offsetX;
	private int offsetY;

	public SkiSprite(Image image, int frameW, int frameH) {
		this.image = image;
		this.frameStep = frameW;
		this.frameHeight = frameH;
		this.box = new int[] { 0, 0, frameW, frameH };
	}

	public void setCells(int[][] cells) {
		this.cells = cells;
	}

	/** The count of tile columns, 1 without cells. */
	public int getCount() {
		return cells == null ? 1 : cells.length;
	}

	/** The count of tile rows, 1 without cells. */
	public int getRowCount() {
		return cells == null ? 1 : cells[0].length;
	}

	/** Each tile's place moves by this much more than the frame's size. */
	public void setOffset(int offsetX, int offsetY) {
		this.offsetX = offsetX;
		this.offsetY = offsetY;
	}

	public void setVelocity(int velocityX, int velocityY) {
		this.velocityX = velocityX;
		this.velocityY = velocityY;
	}

	/** The x velocity, in 1/1000 pixel a tick. */
	public int getTime() {
		return velocityX;
	}

	/** The y velocity, in 1/1000 pixel a tick. */
	public int getFixedY() {
		return velocityY;
	}

	public void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
		fractionX = 0;
		fractionY = 0;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	/** Moving on or off. */
	public void setActive(boolean active) {
		this.active = active;
	}

	/** Drawn on or off. */
	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setFrame(int frame) {
		this.frame = frame;
	}

	public int getFrame() {
		return frame;
	}

	public void setAnimation(int animation) {
		this.animation = animation;
	}

	public int getAnimation() {
		return animation;
	}

	/** Moves on by that many frames, round the animation's row. */
	public void advance(int count) {
		frame = (frame + count) % Math.max(1, image.getWidth() / frameStep);
	}

	/** The collision box, from the frame's corner. */
	public void setBox(int boxX, int boxY, int boxW, int boxH) {
		box = new int[] { boxX, boxY, boxW, boxH };
		boxes = null;
	}

	/** A collision box per frame: the x, the y, the width and the height of each, by frame. */
	public void setHitboxes(int[][] boxes) {
		this.boxes = boxes;
	}

	/** Part k (0 x, 1 y, 2 width, 3 height) of this frame's collision box, from the frame's corner. */
	private int boxPart(int k) {
		return boxes == null ? box[k] : boxes[k][frame % boxes[0].length];
	}

	public boolean overlapsRect(int rectX, int rectY, int rectW, int rectH) {
		int left = x + boxPart(0);
		int top = y + boxPart(1);
		return visible && left < rectX + rectW && rectX < left + boxPart(2) && top < rectY + rectH && rectY < top + boxPart(3);
	}

	public boolean collidesWith(SkiSprite other) {
		return other.visible && overlapsRect(other.x + other.boxPart(0), other.y + other.boxPart(1), other.boxPart(2),
				other.boxPart(3));
	}

	/** Draws it turned as a Sprite transform does (2 mirrors it). */
	public void setMirror(int transform) {
		this.transform = transform;
	}

	/** One tick: moves by the velocity when active. */
	public void update() {
		if (active) {
			fractionX += velocityX;
			fractionY += velocityY;
			x += fractionX / 1000;
			y += fractionY / 1000;
			fractionX %= 1000;
			fractionY %= 1000;
		}
	}

	public void paint(Graphics g) {
		if (!visible || image == null) {
			return;
		}
		if (cells == null) {
			drawFrame(g, frame, x, y);
			return;
		}
		for (int column = 0; column < cells.length; column++) {
			for (int row = 0; row < cells[column].length; row++) {
				if (cells[column][row] >= 0) {
					drawFrame(g, cells[column][row], x + column * (frameStep + offsetX), y + row * (frameHeight + offsetY));
				}
			}
		}
	}

	private void drawFrame(Graphics g, int index, int left, int top) {
		int columns = Math.max(1, image.getWidth() / frameStep);
		int rows = Math.max(1, image.getHeight() / frameHeight);
		g.drawRegion(image, index % columns * frameStep, (animation + index / columns) % rows * frameHeight,
				Math.min(frameStep, image.getWidth()), Math.min(frameHeight, image.getHeight()), transform, left, top,
				Graphics.TOP | Graphics.LEFT);
	}

	public void release() {
		image = null;
		cells = null;
	}
}
