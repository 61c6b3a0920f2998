package com.al.engine.core;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** The game's text face over the phone's font: a colour, a style and a size, and line wrapping. */
public class BitmapFont {

	private int style = Font.STYLE_PLAIN;

	private int size = Font.SIZE_SMALL;

	private int color;

	private Font font = Font.getFont(Font.FACE_PROPORTIONAL, style, size);

	public void setSize(int size) {
		this.size = size;
		font = Font.getFont(Font.FACE_PROPORTIONAL, style, size);
	}

	public void setStyle(int style) {
		this.style = style;
		font = Font.getFont(Font.FACE_PROPORTIONAL, style, size);
	}

	public void setColor(int color) {
		this.color = color;
	}

	public int getHeight() {
		return font.getHeight();
	}

	public int stringWidth(String text) {
		return font.stringWidth(text);
	}

	/** Draws in the font's colour; an anchor of 0 is TOP | LEFT. */
	public void drawString(Graphics g, String text, int x, int y, int anchor) {
		g.setFont(font);
		g.setColor(color);
		g.drawString(text, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
	}

	/** Breaks the text at '\n' and between words so that no line is wider than width. */
	public String[] wrapText(String text, int width) {
		Vector lines = new Vector();
		int start = 0;
		while (start <= text.length()) {
			int end = text.indexOf('\n', start);
			if (end < 0) {
				end = text.length();
			}
			String paragraph = text.substring(start, end);
			while (font.stringWidth(paragraph) > width) {
				int cut = paragraph.length() - 1;
				while (cut > 0 && font.substringWidth(paragraph, 0, cut) > width) {
					cut--;
				}
				int space = paragraph.lastIndexOf(' ', cut);
				if (space > 0) {
					cut = space;
				}
				lines.addElement(paragraph.substring(0, Math.max(1, cut)));
				paragraph = paragraph.substring(Math.max(1, cut)).trim();
			}
			lines.addElement(paragraph);
			start = end + 1;
		}
		String[] wrapped = new String[lines.size()];
		lines.copyInto(wrapped);
		return wrapped;
	}
}
