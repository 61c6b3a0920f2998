package com.syvinex.VGirl3;

import javax.microedition.lcdui.Graphics;

import com.al.VGirl3.GameCanvas;

/** Draws the game's boxes and lists of text lines in the game font. */
public class UiUtils {

	/** Pixels between two lines of a list. */
	public static int lineSpacing = 2;

	/**
	 * A framed box at pos of the given size; its top titleHeight pixels are a band that holds the
	 * title, when there is one.
	 */
	public static void drawTextBox(Graphics g, String title, int[] pos, int[] size, int titleHeight) {
		g.setColor(0xEAF4FF);
		g.fillRect(pos[0], pos[1], size[0], size[1]);
		g.setColor(0x2477A4);
		g.fillRect(pos[0], pos[1], size[0], titleHeight);
		g.setColor(0);
		g.drawRect(pos[0], pos[1], size[0] - 1, size[1] - 1);
		if (title != null) {
			GameCanvas.getFont().setColor(0xFFFFFF);
			GameCanvas.getFont().drawString(g, title, pos[0] + 5,
					pos[1] + (titleHeight - GameCanvas.getFont().getHeight()) / 2, 0);
		}
		GameCanvas.getFont().setColor(0);
	}

	/** Draws the lines from index first on that fit in the area at pos of the given size. */
	public static void drawTextList(Graphics g, String[] lines, int first, int[] pos, int[] size) {
		int count = Math.min(visibleLineCount(size[1]), lines.length - first);
		for (int i = 0; i < count; i++) {
			GameCanvas.getFont().drawString(g, lines[first + i], pos[0],
					pos[1] + i * (GameCanvas.getFont().getHeight() + lineSpacing), 0);
		}
	}

	/** @return how many lines fit in the given height */
	public static int visibleLineCount(int height) {
		return height / (GameCanvas.getFont().getHeight() + lineSpacing);
	}
}
