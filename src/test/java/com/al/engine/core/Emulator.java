package com.al.engine.core;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import standin.ContentServer;

import com.al.VGirl3.GameCanvas;
import com.al.VGirl3.scene.GameScene;
import com.al.engine.ListScreen;
import com.al.engine.Screen;
import com.syvinex.VGirl3.CharacterSelectScreen;
import com.syvinex.VGirl3.MainMenuScreen;
import com.syvinex.VGirl3.RequestDispatcher;
import com.syvinex.VGirl3.SplashScreen;

/** Starts the game headless in MicroEmulator, once per test JVM, and works its keys. */
public final class Emulator {

	private static GameCanvas canvas;

	/** The content server stand-in, at the Server-URL of the test JAD. */
	public static ContentServer server;

	public static synchronized GameCanvas start() {
		if (canvas == null) {
			try {
				server = new ContentServer("stubs/standin/content.txt");
				server.start(Integer.getInteger("standin.port", 18080), 80);
			} catch (java.io.IOException e) {
				throw new AssertionError(e);
			}
			String jad = new File("target/test-classes/game.jad").getAbsolutePath();
			new Thread(() -> Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system",
					"com.al.engine.core.GameMain", "--propertiesjad", jad })).start();
			waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof GameMain
					&& Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof GameCanvas, 20000);
			canvas = (GameCanvas) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
		}
		return canvas;
	}

	/** Starts the game and skips the splash with a key. */
	public static GameCanvas startAtMainMenu() {
		start();
		waitFor(() -> current() != null && !canvas.isBlocked(), 5000);
		if (current() instanceof SplashScreen) {
			press(53);
		}
		waitFor(() -> current() instanceof MainMenuScreen, 2000);
		return canvas;
	}

	/** Starts the game and a session with the second girl; the map shows. */
	public static GameCanvas startDating() {
		startAtMainMenu();
		press(-5);
		waitFor(() -> current() instanceof CharacterSelectScreen, 3000);
		press(-7);
		waitFor(() -> GameCanvas.mapOverlay, 3000);
		return canvas;
	}

	/** Sends a request as the shown screen would, and waits for the screen of that name. */
	public static Screen open(String request, String screenName) {
		canvas.closePopups();
		RequestDispatcher.send(AssetLoader.forName(request), current(), canvas);
		waitFor(() -> showing(screenName) && !canvas.isBlocked(), 3000);
		return current();
	}

	/** Hides the map overlay if it shows. */
	public static void closeMap() {
		if (GameCanvas.mapOverlay) {
			press(-6);
			waitFor(() -> !GameCanvas.mapOverlay, 1000);
		}
	}

	/** Starts a date, opens the phone's Game List and starts that game; returns it once loaded. */
	public static Screen startMinigame(String label) {
		startDating();
		closeMap();
		ListScreen games = (ListScreen) open("Request Game List", "Game List");
		for (int tries = 0; !label.equals(games.getLabels()[games.getSelectedIndex()]); tries++) {
			if (tries == games.getLabels().length) {
				throw new AssertionError("no game " + label);
			}
			int row = games.getSelectedIndex();
			press(-2);
			waitFor(() -> games.getSelectedIndex() != row, 1000);
		}
		press(-5);
		waitFor(() -> current() instanceof GameScene && !canvas.isBlocked(), 5000);
		return current();
	}

	/** Goes through the game's two intro texts and waits until it plays. */
	public static void skipIntro(GameScene game, String intro, String keys) {
		waitFor(() -> shows(intro), 1000);
		press(-5);
		waitFor(() -> shows(keys), 1000);
		press(-5);
		waitFor(() -> game.getState() == 2, 1000);
	}

	/** What the server was asked since it had that many log lines; a copy, as its thread writes on. */
	public static List<String> sentSince(int from) {
		synchronized (server) {
			return new ArrayList<>(server.log.subList(from, server.log.size()));
		}
	}

	/** Opens the box, reads its first two messages and saves their status. */
	public static void readBoth(String box, String first, String second) {
		open("Request " + box, box);
		press(-5);
		waitFor(() -> shows(first), 3000);
		press(53, -2, -5);
		waitFor(() -> shows(second), 3000);
		press(53, -7);
		waitFor(() -> shows("Saved"), 3000);
	}

	/** Whether the shown screen has that name. */
	public static boolean showing(String screenName) {
		Screen shown = current();
		return shown != null && screenName.equals(shown.getScreenName());
	}

	/** Presses and releases each key; the frame thread takes them in order. */
	public static void press(int... keys) {
		for (int key : keys) {
			canvas.keyPressed(key);
			canvas.keyReleased(key);
		}
	}

	public static void hold(int key, boolean down) {
		if (down) {
			canvas.keyPressed(key);
		} else {
			canvas.keyReleased(key);
		}
	}

	/** Picks the command with the label on the shown MIDP screen, a TextBox say. */
	public static void command(String label) {
		try {
			Displayable shown = Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
			Method commands = Displayable.class.getDeclaredMethod("getCommands");
			Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
			commands.setAccessible(true);
			listener.setAccessible(true);
			for (Object command : (Vector<?>) commands.invoke(shown)) {
				if (((Command) command).getLabel().equals(label)) {
					((CommandListener) listener.invoke(shown)).commandAction((Command) command, shown);
					return;
				}
			}
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		throw new AssertionError("no command " + label);
	}

	/** A field of the object, read past its access. */
	public static Object field(Object target, String name) {
		try {
			return declared(target, name).get(target);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Sets a field of the object past its access. */
	public static void setField(Object target, String name, Object value) {
		try {
			declared(target, name).set(target, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private static Field declared(Object target, String name) throws NoSuchFieldException {
		Field field = target.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	public static Screen current() {
		return canvas.getCurrentScreen();
	}

	/** Waits until the condition holds; fails after the timeout. */
	public static void waitFor(BooleanSupplier condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				System.out.println("shown: " + (current() == null ? null : current().getScreenName()) + " " + texts());
				throw new AssertionError("condition not met in " + timeoutMs + " ms");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Lets a few frames pass. */
	public static void frames(int count) {
		try {
			Thread.sleep(count * 60L);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * The texts that the shown screen and the canvas draw in one frame. The frame thread may be
	 * amid a change, as when the phone paints, so a failed paint is tried again once.
	 */
	public static List<String> texts() {
		return capture().texts;
	}

	/** The images that the shown screen and the canvas draw in one frame. */
	public static List<Image> images() {
		return capture().images;
	}

	private static TextCapture capture() {
		TextCapture capture = new TextCapture();
		try {
			canvas.paint(capture);
		} catch (RuntimeException e) {
			frames(1);
			capture = new TextCapture();
			canvas.paint(capture);
		}
		return capture;
	}

	/** The left edge of the first text that contains the part, as the shown screen draws it. */
	public static int leftOf(String part) {
		TextCapture capture = capture();
		for (int i = 0; i < capture.texts.size(); i++) {
			if (capture.texts.get(i).contains(part)) {
				return capture.lefts.get(i);
			}
		}
		throw new AssertionError("no text " + part);
	}

	/** Whether the shown screen draws a text that contains the part. */
	public static boolean shows(String part) {
		for (String text : texts()) {
			if (text.contains(part)) {
				return true;
			}
		}
		return false;
	}

	/** A Graphics that draws nothing and keeps the strings. */
	static final class TextCapture extends Graphics {

		final List<String> texts = new ArrayList<>();

		final List<Integer> lefts = new ArrayList<>();

		final List<Image> images = new ArrayList<>();

		private final Graphics image = Image.createImage(1, 1).getGraphics();

		public void drawString(String text, int x, int y, int anchor) {
			texts.add(text);
			lefts.add(x);
		}

		public void drawSubstring(String text, int offset, int length, int x, int y, int anchor) {
			texts.add(text.substring(offset, offset + length));
			lefts.add(x);
		}

		public void drawChar(char c, int x, int y, int anchor) {
			texts.add(String.valueOf(c));
			lefts.add(x);
		}

		public void setColor(int rgb) {
		}

		public void setColor(int r, int g, int b) {
		}

		public int getColor() {
			return 0;
		}

		public void setFont(Font font) {
		}

		public Font getFont() {
			return Font.getDefaultFont();
		}

		public void setClip(int x, int y, int w, int h) {
		}

		public void clipRect(int x, int y, int w, int h) {
		}

		public int getClipX() {
			return 0;
		}

		public int getClipY() {
			return 0;
		}

		public int getClipWidth() {
			return canvas.getWidth();
		}

		public int getClipHeight() {
			return canvas.getHeight();
		}

		public void translate(int x, int y) {
		}

		public void drawLine(int x1, int y1, int x2, int y2) {
		}

		public void drawRect(int x, int y, int w, int h) {
		}

		public void fillRect(int x, int y, int w, int h) {
		}

		public void drawRoundRect(int x, int y, int w, int h, int aw, int ah) {
		}

		public void fillRoundRect(int x, int y, int w, int h, int aw, int ah) {
		}

		public void drawArc(int x, int y, int w, int h, int start, int arc) {
		}

		public void fillArc(int x, int y, int w, int h, int start, int arc) {
		}

		public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
		}

		public void drawImage(Image img, int x, int y, int anchor) {
			images.add(img);
			image.drawImage(img, x, y, anchor);
		}

		public void drawRegion(Image img, int sx, int sy, int w, int h, int transform, int x, int y, int anchor) {
			images.add(img);
			image.drawRegion(img, sx, sy, w, h, transform, x, y, anchor);
		}

		public void drawRGB(int[] rgb, int offset, int scan, int x, int y, int w, int h, boolean alpha) {
		}
	}
}
