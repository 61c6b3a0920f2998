package com.al.VGirl3;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import com.al.engine.Screen;
import com.al.engine.core.AssetLoader;
import com.al.engine.core.BaseCanvas;
import com.al.engine.core.BitmapFont;
import com.al.engine.core.GameMain;
import com.al.engine.core.ResourceFile;
import com.syvinex.VGirl3.RequestDispatcher;

/** The game's canvas: its shared font, settings and labels, and the HUD and soft keys it draws. */
public class GameCanvas extends BaseCanvas {

	private static final BitmapFont font = new BitmapFont();

	public static int[] fontSizes = { Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE };

	public static boolean soundOn = true;

	public static boolean vibrateOn = true;

	/** Soft key labels: close a window, and go back one step in it. */
	public static String SCREEN_ID;

	public static String TRANSITION_ID;

	/** -1 until the player has given a nickname. */
	public static int loginState = -1;

	/** The chosen girl, 1 to 3; 0 before one is chosen. */
	public static int selectedGirl;

	public static String nickNameTitle;

	public static String okLabel;

	/** Height of the soft key bar at the bottom. */
	public int bottomMargin;

	private boolean infoShown;

	public GameCanvas(GameMain midlet) {
		super(midlet);
		bottomMargin = font.getHeight() + 2;
		ResourceFile labels = midlet.getResources();
		try {
			labels.open("-label");
		} catch (IOException e) {
			e.printStackTrace();
		}
		SCREEN_ID = labels.getString("SOFTKEY_CLOSE");
		TRANSITION_ID = labels.getString("SOFTKEY_BACK");
		nickNameTitle = labels.getString("NICKNAME_TITLE");
		okLabel = labels.getString("SOFTKEY_OK");
		labels.close();
	}

	public static BitmapFont getFont() {
		return font;
	}

	public void setSoundOn(boolean on) {
		soundOn = on;
	}

	public void setVibrateOn(boolean on) {
		vibrateOn = on;
	}

	/** Shows or hides the info line of the HUD. */
	public void toggleInfo() {
		infoShown = !infoShown;
	}

	/** Whether a session is open that the main menu can go back to. */
	public boolean canContinue() {
		return AssetLoader.getSessionId().length() > 0;
	}

	/** Leaves the main menu for the open session: its current screen is asked for again. */
	public void exitSession() {
		doRequest(getCurrentScreen());
	}

	/** Whether a server is set to play on. */
	public boolean canPlay() {
		return getMidlet().getAppProperty("Server-URL") != null;
	}

	public void startNewSession() {
		RequestDispatcher.send(AssetLoader.forName("Request New Session"), getCurrentScreen(), this);
	}

	/** Asks for the open session's current screen. */
	public void doRequest(Screen from) {
		RequestDispatcher.send(AssetLoader.forName("Request Continue"), from, this);
	}

	/** Asks for the nickname, then sends it as the data of a request of the given type. */
	public void showNickNameInput(final AssetLoader request) {
		final TextBox input = new TextBox(nickNameTitle, "", 16, TextField.ANY);
		final Command ok = new Command(okLabel, Command.OK, 1);
		input.addCommand(ok);
		input.addCommand(new Command(TRANSITION_ID, Command.BACK, 1));
		input.setCommandListener(new CommandListener() {
			public void commandAction(Command command, Displayable displayable) {
				Display.getDisplay(getMidlet()).setCurrent(GameCanvas.this);
				String nickName = input.getString().trim();
				if (command == ok && nickName.length() > 0) {
					loginState = 1;
					RequestDispatcher.send(new AssetLoader(1, request.getType(), (nickName + "\n").getBytes(),
							null), getCurrentScreen(), GameCanvas.this);
				}
			}
		});
		Display.getDisplay(getMidlet()).setCurrent(input);
	}

	/** Turns "\n" written in a text into line breaks. */
	public static String toDisplayText(String text) {
		StringBuffer display = new StringBuffer();
		int start = 0;
		for (int split = text.indexOf("\\n"); split >= 0; split = text.indexOf("\\n", start)) {
			display.append(text.substring(start, split)).append('\n');
			start = split + 2;
		}
		return display.append(text.substring(start)).toString();
	}

	/** The HUD over a screen: the info line with the free memory, when shown. */
	public void drawHud(Graphics g) {
		if (infoShown) {
			Runtime runtime = Runtime.getRuntime();
			font.setSize(fontSizes[0]);
			font.setColor(0xFFFFFF);
			font.drawString(g, runtime.freeMemory() / 1024 + "/" + runtime.totalMemory() / 1024 + "K",
					2, 2, 0);
		}
	}

	/** The labels of the soft keys, left and right, in the bar at the bottom. */
	public void drawSoftKeys(Graphics g) {
		int top = getHeight() - bottomMargin;
		if (leftSoftKey != null || rightSoftKey != null) {
			g.setColor(0x1F5DB2);
			g.fillRect(0, top, getWidth(), bottomMargin);
		}
		font.setSize(fontSizes[0]);
		font.setColor(0xFFFFFF);
		if (leftSoftKey != null) {
			font.drawString(g, leftSoftKey, 2, top + 1, 0);
		}
		if (rightSoftKey != null) {
			font.drawString(g, rightSoftKey, getWidth() - 2, top + 1, Graphics.TOP | Graphics.RIGHT);
		}
	}
}
