package com.al.engine.core;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import com.al.engine.Screen;

/**
 * The engine's canvas: the frame loop, the screens held by name, the soft keys, the popups and
 * the loading popup. Key events are queued and handed to the current screen on the frame thread.
 */
public class BaseCanvas extends Canvas implements Runnable {

	private static final int FRAME_MS = 50;

	private final GameMain midlet;

	private final Vector screens = new Vector();

	/** Frames and paints take turns, so that a screen is not painted while it changes or closes. */
	private final Object frameLock = new Object();

	private final Vector keyEvents = new Vector();

	/** Held keys: 0-9 digits, 10 star, 11 pound, 12-15 up/down/left/right, 16 fire. */
	private final boolean[] keyStates = new boolean[17];

	private Screen current;

	/** The screen whose load() runs, and the last screen whose load() failed. */
	private Screen loading;

	private volatile Screen loadFailed;

	/** Whether a screen waits for an answer under the loading popup. */
	private boolean waiting;

	/** The screen that is closed when the next one is shown. */
	private String switchingScreen;

	protected String leftSoftKey;

	protected String rightSoftKey;

	private String popupTitle;

	private String popupText;

	private long popupUntil;

	private int[][] redrawRegions;

	private final BitmapFont popupFont = new BitmapFont();

	private volatile boolean running;

	public BaseCanvas(GameMain midlet) {
		this.midlet = midlet;
		setFullScreenMode(true);
		Screen.setCanvas(this);
	}

	public GameMain getMidlet() {
		return midlet;
	}

	public void start() {
		if (!running) {
			running = true;
			new Thread(this).start();
		}
	}

	public void stop() {
		running = false;
	}

	public void run() {
		while (running) {
			long start = System.currentTimeMillis();
			try {
				synchronized (frameLock) {
					frame();
				}
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
			int[][] regions = redrawRegions;
			if (regions == null) {
				repaint();
			} else {
				for (int i = 0; i < regions.length; i++) {
					repaint(regions[i][0], regions[i][1], regions[i][2], regions[i][3]);
				}
			}
			serviceRepaints();
			try {
				Thread.sleep(Math.max(10, FRAME_MS - (System.currentTimeMillis() - start)));
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** One frame on the frame thread: a finished load, the queued keys, then the screen's tick. */
	protected void frame() {
		if (loading != null && (loading.isPrepared() || loadFailed == loading)) {
			Screen loaded = loading;
			loading = null;
			if (loaded.isPrepared()) {
				makeCurrent(loaded);
			} else {
				close(loaded);
			}
		}
		while (!keyEvents.isEmpty()) {
			int[] event = (int[]) keyEvents.elementAt(0);
			keyEvents.removeElementAt(0);
			Screen screen = current;
			if (screen != null && !isBlocked() && !(event[1] == 1 && overlayKey(event[0]))) {
				screen.keyEvent(event[0], event[1] == 1, event[0] == -6 ? leftSoftKey
						: event[0] == -7 ? rightSoftKey : null);
			}
		}
		Screen screen = current;
		if (screen != null) {
			screen.tick(isBlocked() ? null : keyStates);
		}
	}

	/** @return whether an overlay over the screen took the pressed key */
	protected boolean overlayKey(int keyCode) {
		return false;
	}

	/** Input is blocked while a screen loads or waits for an answer. */
	public boolean isBlocked() {
		return loading != null || waiting;
	}

	/** Painted behind the screens. */
	protected int backgroundColor;

	protected void paint(Graphics g) {
		synchronized (frameLock) {
			Screen screen = current;
			g.setColor(backgroundColor);
			g.fillRect(0, 0, getWidth(), getHeight());
			if (screen != null) {
				screen.render(g);
			}
			g.setClip(0, 0, getWidth(), getHeight());
			paintOver(g);
			if (isBlocked()) {
				paintPopup(g, "Loading...", loading instanceof Loadable
						? ((Loadable) loading).getLoadingPercent() + "%" : null);
			} else if (popupUntil > System.currentTimeMillis()) {
				paintPopup(g, popupTitle, popupText);
			}
		}
	}

	/** Paints what covers the screen, under the popups. */
	protected void paintOver(Graphics g) {
	}

	/** A box in the middle of the screen with a title and, below it, the wrapped text. */
	private void paintPopup(Graphics g, String title, String text) {
		String[] lines = text == null ? new String[0] : popupFont.wrapText(text, getWidth() - 48);
		int lineHeight = popupFont.getHeight();
		int height = (lines.length + 1) * lineHeight + 12;
		int top = (getHeight() - height) / 2;
		g.setColor(0xFFFFFF);
		g.fillRoundRect(20, top, getWidth() - 40, height, 8, 8);
		g.setColor(0x2477A4);
		g.drawRoundRect(20, top, getWidth() - 40, height, 8, 8);
		popupFont.setColor(0x2477A4);
		popupFont.drawString(g, title, getWidth() / 2, top + 6, Graphics.TOP | Graphics.HCENTER);
		popupFont.setColor(0);
		for (int i = 0; i < lines.length; i++) {
			popupFont.drawString(g, lines[i], getWidth() / 2, top + 6 + (i + 1) * lineHeight,
					Graphics.TOP | Graphics.HCENTER);
		}
	}

	protected void keyPressed(int keyCode) {
		setKeyState(keyCode, true);
		keyEvents.addElement(new int[] { keyCode, 1 });
	}

	protected void keyReleased(int keyCode) {
		setKeyState(keyCode, false);
		keyEvents.addElement(new int[] { keyCode, 0 });
	}

	private void setKeyState(int keyCode, boolean down) {
		int index = -1;
		if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
			index = keyCode - KEY_NUM0;
		} else if (keyCode == KEY_STAR) {
			index = 10;
		} else if (keyCode == KEY_POUND) {
			index = 11;
		} else if (keyCode <= -1 && keyCode >= -5) {
			index = 11 - keyCode;
		}
		if (index >= 0) {
			keyStates[index] = down;
		}
	}

	// Screens

	/** @return the newest held screen of that name, or null */
	public Screen getScreen(String name) {
		for (int i = screens.size() - 1; i >= 0; i--) {
			Screen screen = (Screen) screens.elementAt(i);
			if (screen.getScreenName().equals(name)) {
				return screen;
			}
		}
		return null;
	}

	/**
	 * Holds a screen. A held screen of the same name is closed; when it is the one shown, it is
	 * closed once the new one shows.
	 */
	public void addScreen(Screen screen) {
		Screen held = getScreen(screen.getScreenName());
		if (held != null && held != current) {
			close(held);
		}
		screens.addElement(screen);
	}

	/** Brings a held screen to the top and shows it, after loading it with the loading popup. */
	public void showScreen(String name) {
		final Screen screen = getScreen(name);
		if (screen == null || screen == loading) {
			return;
		}
		screens.removeElement(screen);
		screens.addElement(screen);
		if (screen.isPrepared()) {
			makeCurrent(screen);
		} else {
			clearSoftKeys();
			loading = screen;
			new Thread() {
				public void run() {
					try {
						screen.prepare();
					} catch (RuntimeException e) {
						loadFailed = screen;
						throw e;
					}
				}
			}.start();
		}
	}

	private void makeCurrent(Screen screen) {
		if (current != screen) {
			Screen shown = current;
			if (shown != null) {
				shown.setShown(false);
			}
			current = screen;
			if (shown != null && shown.getScreenName().equals(screen.getScreenName())) {
				close(shown);
			}
			waiting = false;
			screen.setShown(true);
			if (switchingScreen != null && !switchingScreen.equals(screen.getScreenName())) {
				closeScreen(switchingScreen);
			}
			switchingScreen = null;
		}
	}

	/** Releases a held screen; when it was shown, the top held screen is shown instead. */
	public void closeScreen(String name) {
		Screen screen = getScreen(name);
		if (screen != null) {
			close(screen);
		}
	}

	private void close(Screen screen) {
		screens.removeElement(screen);
		if (screen == current) {
			current = null;
			clearSoftKeys();
		}
		if (screen == loading) {
			loading = null;
		}
		screen.dispose();
		if (current == null && loading == null && !screens.isEmpty()) {
			showScreen(((Screen) screens.lastElement()).getScreenName());
		}
	}

	/** Goes back to a held screen: the screens above it are closed and the loading popup goes. */
	public void returnToScreen(String name) {
		Screen screen = getScreen(name);
		if (screen == null) {
			return;
		}
		while (screens.lastElement() != screen) {
			Screen above = (Screen) screens.lastElement();
			screens.removeElement(above);
			if (above == current) {
				current = null;
			}
			above.dispose();
		}
		waiting = false;
		showScreen(name);
	}

	/** Leaves the named screen: it is closed as soon as the next screen is shown. */
	public void switchScreen(String name) {
		switchingScreen = name;
	}

	/** Closes every held screen but the one shown. */
	public void clearScreens() {
		for (int i = screens.size() - 1; i >= 0; i--) {
			Screen screen = (Screen) screens.elementAt(i);
			if (screen != current) {
				close(screen);
			}
		}
	}

	public Screen getCurrentScreen() {
		return current;
	}

	// Soft keys and popups

	public void setSoftKeys(String left, String right) {
		leftSoftKey = left;
		rightSoftKey = right;
	}

	public void clearSoftKeys() {
		setSoftKeys(null, null);
	}

	/** Shows the loading popup over the named screen, which waits for an answer. */
	public void showLoading(String name) {
		waiting = true;
	}

	/** Shows a popup for two seconds. */
	public void showPopup(String title, String text) {
		popupTitle = title;
		popupText = text;
		popupUntil = System.currentTimeMillis() + 2000;
	}

	/** Closes the popup and the loading popup. */
	public void closePopups() {
		popupUntil = 0;
		waiting = false;
	}

	/** Only these regions are repainted while they are set; null repaints the whole screen. */
	public void setRedrawRegions(int[][] regions) {
		redrawRegions = regions;
	}

	/** The MIDlet was paused or resumed. */
	public void pause(boolean paused) {
		Screen screen = current;
		if (screen != null) {
			screen.pause(paused);
		}
	}
}
