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
import com.syvinex.VGirl3.CharacterSelectScreen;
import com.syvinex.VGirl3.GameState;
import com.syvinex.VGirl3.ItemScreen;
import com.syvinex.VGirl3.LoveLetterScreen;
import com.syvinex.VGirl3.RequestDispatcher;
import com.syvinex.VGirl3.UiUtils;

/** The game's canvas: its shared font, settings and labels, and the HUD and soft keys it draws. */
public class GameCanvas extends BaseCanvas {

	private static final BitmapFont font = new BitmapFont();

	/** The font of what the canvas draws itself, so that the screens' font keeps its settings. */
	private final BitmapFont hudFont = new BitmapFont();

	public static int[] fontSizes = { Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE };

	public static boolean soundOn = true;

	public static boolean vibrateOn = true;

	/** Soft key label that closes a window. */
	public static String closeLabel;

	/** -1 until the player has given a nickname. */
	public static int loginState = -1;

	/** The chosen girl, 1 to 3; 0 before one is chosen. */
	public static int selectedGirl;

	public static String nickName;

	public static String nickNameTitle;

	public static String okLabel;

	/** Font styles: names, then plain text. */
	public static int[] styles = { Font.STYLE_BOLD, Font.STYLE_PLAIN };

	/** Whether the map of the places, or the menu, covers the screen. */
	public static boolean mapOverlay;

	public static String mapTitle;

	public static String menuTitle;

	private static String[] menuLabels;

	/** Soft key labels of content: leave it, and go on to what comes next. */
	public static String leftSoftKeyLabel;

	public static String rightSoftKeyLabel;

	/** Soft key labels and texts of the minigames. */
	public static String leaveLabel;

	public static String playLabel;

	public static String againLabel;

	public static String livesLabel;

	public static String levelLabel;

	public static String lifeLostText;

	/** Soft key labels: back one step, select, done. */
	public static String backLabel;

	public static String selectLabel;

	public static String doneLabel;

	/** Colours of texts on light frames: notes, then letters. */
	public static int[] textColors = { 0, 0x045498 };

	/** Width kept for a scroll bar beside wrapped text. */
	public int scrollBarWidth = 4;

	/** Text colours: on the blue backgrounds, then in white boxes. */
	public static int[] fontColors = { 0xFFFFFF, 0 };

	public static String dayLabel;

	/** Appended to the texts of invitations. */
	public static String messageSuffix;

	public static String popupTitle;

	public static String popupText;

	public static String noticeTitle;

	public static String invitationSentText;

	public static String invitationLockedText;

	public static String scheduleBusyText;

	/** The gallery's hint shows on the first visit. */
	public static boolean galleryHintPending = true;

	public static String galleryHintTitle;

	public static String galleryHintText;

	/** Whether dates cannot be asked for yet; the server says. */
	public static boolean invitationLocked = true;

	/** Whether the last screen asked for was a minigame. */
	public static boolean minigameRequested;

	/** Pixels kept free beside wrapped text. */
	public int textMargin = 10;

	/** The invitation that can be sent, -1 for none, and the date planned, -1 for none. */
	private int invitationIndex = -1;

	private int scheduledEvent = -1;

	/** The dialog's title and wrapped text, null when closed, and its scroll. */
	private String dialogTitle;

	private String[] dialogLines;

	private int dialogScroll;

	private String overlayTitle;

	public static String errorTitle;

	/** The places of the map, a label and a request each, and the one picked. */
	private String[] placeLabels;

	private AssetLoader[] places;

	private int placeIndex;

	private boolean headerVisible;

	/** The last lines of the log, shown with the info line. */
	private final String[] logLines = new String[4];

	/** Height of the soft key bar at the bottom. */
	public int bottomMargin;

	private boolean infoShown;

	public GameCanvas(GameMain midlet) {
		super(midlet);
		backgroundColor = 0x5196C7;
		bottomMargin = hudFont.getHeight() + 2;
		ResourceFile labels = midlet.getResources();
		try {
			labels.open("-label");
		} catch (IOException e) {
			e.printStackTrace();
		}
		closeLabel = labels.getString("SOFTKEY_CLOSE");
		backLabel = labels.getString("SOFTKEY_BACK");
		nickNameTitle = labels.getString("NICKNAME_TITLE");
		okLabel = labels.getString("SOFTKEY_OK");
		mapTitle = labels.getString("MAP_TITLE");
		leftSoftKeyLabel = backLabel;
		rightSoftKeyLabel = labels.getString("SOFTKEY_NEXT");
		selectLabel = labels.getString("SOFTKEY_SELECT");
		leaveLabel = labels.getString("SOFTKEY_LEAVE");
		playLabel = labels.getString("SOFTKEY_PLAY");
		againLabel = labels.getString("SOFTKEY_AGAIN");
		livesLabel = labels.getString("GAME_LIVES");
		levelLabel = labels.getString("GAME_LEVEL");
		lifeLostText = labels.getString("GAME_LIFE_LOST");
		doneLabel = labels.getString("SOFTKEY_DONE");
		menuTitle = labels.getString("OVERLAY_MENU_TITLE");
		menuLabels = new String[] { labels.getString("OVERLAY_MAP"), labels.getString("OVERLAY_MAIN_MENU") };
		errorTitle = labels.getString("ERROR_TITLE");
		dayLabel = labels.getString("DAY_LABEL");
		for (int i = 0; i < ItemScreen.labels.length; i++) {
			ItemScreen.labels[i] = labels.getString("LIST_LABEL[" + i + "]");
		}
		popupTitle = labels.getString("POPUP_TITLE");
		popupText = labels.getString("POPUP_TEXT");
		noticeTitle = labels.getString("NOTICE_TITLE");
		galleryHintTitle = labels.getString("GALLERY_HINT_TITLE");
		labels.close();
		try {
			labels.open("-blink");
		} catch (IOException e) {
			e.printStackTrace();
		}
		messageSuffix = toDisplayText(labels.getString("MESSAGE_SUFFIX"));
		invitationSentText = labels.getString("INVITATION_SENT");
		invitationLockedText = labels.getString("INVITATION_LOCKED");
		scheduleBusyText = labels.getString("SCHEDULE_BUSY");
		galleryHintText = labels.getString("GALLERY_HINT_TEXT");
		labels.close();
	}

	public static BitmapFont getFont() {
		return font;
	}

	/** Hands the server's answers on, then runs the frame. */
	protected void frame() {
		RequestDispatcher.handOn(this);
		super.frame();
	}

	protected void paintOver(Graphics g) {
		if (mapOverlay) {
			drawMapOverlay(g);
		}
	}

	public void selectGirl(int girl) {
		selectedGirl = girl;
	}

	/** Forgets the chosen girl and what the client kept of her. */
	public void resetGirl() {
		selectedGirl = 0;
		mapOverlay = false;
		resetMapOverlay();
	}

	/** The "Map" answer: the count, then a label, a request type and its data for each place. */
	public void showMap(AssetLoader map) {
		int count = map.readInt();
		placeLabels = new String[count];
		places = new AssetLoader[count];
		for (int i = 0; i < count; i++) {
			placeLabels[i] = map.readString();
			String type = map.readString();
			places[i] = new AssetLoader(1, type, (map.readString() + "\n").getBytes(), null);
		}
		placeIndex = 0;
		overlayTitle = mapTitle;
		mapOverlay = true;
		closePopups();
	}

	/** The menu over a screen: the map, or the main menu. */
	public void openMenu(Screen from) {
		placeLabels = menuLabels;
		places = new AssetLoader[] { AssetLoader.forName("Map"), AssetLoader.forName("Main Menu") };
		placeIndex = 0;
		overlayTitle = menuTitle;
		mapOverlay = true;
	}

	/** Whether the menu or the map covers the screen. */
	public boolean isDialogOpen() {
		return mapOverlay;
	}

	/** The "Status" message: unread email and SMS, locked invitations, the invitation and the date planned. */
	public void setStatus(AssetLoader status) {
		GameState.hasUnreadEmail = status.readBoolean();
		GameState.hasUnreadSms = status.readBoolean();
		invitationLocked = status.readBoolean();
		invitationIndex = status.readInt();
		scheduledEvent = status.readInt();
	}

	public int getInvitationIndex() {
		return invitationIndex;
	}

	public int getScheduledEvent() {
		return scheduledEvent;
	}

	/** Opens the dialog, a box with a title and the text, which up and down scroll. */
	public void showDialog(String title, String text) {
		dialogTitle = title;
		dialogLines = font.wrapText(text, getWidth() - 20 - textMargin);
		dialogScroll = 0;
	}

	public void closeDialog() {
		dialogLines = null;
	}

	public void drawDialog(Graphics g) {
		if (dialogLines != null) {
			int lineHeight = font.getHeight() + UiUtils.lineSpacing;
			int rows = Math.min(dialogLines.length, 6);
			int top = (getHeight() - rows * lineHeight - 30) / 2;
			UiUtils.drawTextBox(g, dialogTitle, new int[] { 5, top }, new int[] { getWidth() - 10, rows * lineHeight + 30 }, 20);
			UiUtils.drawTextList(g, dialogLines, dialogScroll, new int[] { 10, top + 25 }, new int[] { getWidth() - 20, rows * lineHeight });
		}
	}

	public void handleDialogKey(int keyCode, long time) {
		if (dialogLines != null) {
			if (keyCode == -1 && dialogScroll > 0) {
				dialogScroll--;
			} else if (keyCode == -2 && dialogScroll + 6 < dialogLines.length) {
				dialogScroll++;
			}
		}
	}

	/** Game time, in minutes from the first day's start, as "Day 2, 14:05". */
	public String formatTime(long minutes) {
		int hour = (int) (minutes / 60 % 24);
		int minute = (int) (minutes % 60);
		return dayLabel + " " + (minutes / 1440 + 1) + ", " + (hour < 10 ? "0" : "") + hour + ":"
				+ (minute < 10 ? "0" : "") + minute;
	}

	/** The map over the whole screen: its places, the picked one marked. */
	public void drawMapOverlay(Graphics g) {
		g.setColor(0x5196C7);
		g.fillRect(0, 0, getWidth(), getHeight());
		hudFont.setSize(fontSizes[1]);
		int rowHeight = hudFont.getHeight() + 6;
		// the box holds the title, then a row for each place
		int rows = placeLabels == null ? 0 : placeLabels.length;
		UiUtils.drawTextBox(g, overlayTitle, new int[] { 5, 25 }, new int[] { getWidth() - 10, 31 + rows * rowHeight }, 20);
		for (int i = 0; placeLabels != null && i < placeLabels.length; i++) {
			if (i == placeIndex) {
				g.setColor(0xC2C2CE);
				g.fillRoundRect(11, 50 + i * rowHeight, getWidth() - 22, rowHeight, 3, 3);
			}
			hudFont.setColor(0);
			hudFont.drawString(g, placeLabels[i], getWidth() / 2, 53 + i * rowHeight, Graphics.TOP | Graphics.HCENTER);
		}
		hudFont.setSize(fontSizes[0]);
	}

	public void resetMapOverlay() {
		placeLabels = null;
		places = null;
		placeIndex = 0;
	}

	/** While the map shows, up and down choose a place, fire goes there and a soft key hides it. */
	protected boolean overlayKey(int keyCode) {
		if (!mapOverlay) {
			return false;
		}
		if (keyCode == -6 || keyCode == -7) {
			mapOverlay = false;
			resetMapOverlay();
		} else if (places != null) {
			if (keyCode == -1 || keyCode == -2) {
				placeIndex = (placeIndex + places.length + (keyCode == -1 ? -1 : 1)) % places.length;
			} else if (keyCode == -5) {
				AssetLoader place = places[placeIndex];
				mapOverlay = false;
				resetMapOverlay();
				RequestDispatcher.send(place, getCurrentScreen(), this);
			}
		}
		return true;
	}

	/** Writes a line to the log; the last lines show with the info line. */
	public void log(String line) {
		System.out.println(line);
		System.arraycopy(logLines, 1, logLines, 0, logLines.length - 1);
		logLines[logLines.length - 1] = line;
	}

	/**
	 * Logs the error and shows it in a popup, in place of any loading popup; the left soft key
	 * gets the back label, so that the screen can be left.
	 */
	public void reportError(Screen from, String message) {
		log((from == null ? "" : from.getScreenName() + ": ") + message);
		closePopups();
		showPopup(errorTitle, message);
		setSoftKeys(leftSoftKeyLabel, rightSoftKey);
	}

	public void setHeaderVisible(boolean visible) {
		headerVisible = visible;
	}

	/** The header's height: a line of the HUD's font, as the soft key bar, and 2 more. */
	public int getHeaderHeight() {
		return headerVisible ? bottomMargin + 2 : 0;
	}

	/** The top of a minigame's play area, under the header and the status line. */
	public int getMinY() {
		return getHeaderHeight() + bottomMargin;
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
		input.addCommand(new Command(backLabel, Command.BACK, 1));
		input.setCommandListener(new CommandListener() {
			public void commandAction(Command command, Displayable displayable) {
				Display.getDisplay(getMidlet()).setCurrent(GameCanvas.this);
				String nickName = input.getString().trim();
				if (command == ok && nickName.length() > 0) {
					loginState = 1;
					GameCanvas.nickName = nickName;
					RequestDispatcher.send(new AssetLoader(1, request.getType(), (nickName + "\n").getBytes(),
							null), getCurrentScreen(), GameCanvas.this);
				}
			}
		});
		Display.getDisplay(getMidlet()).setCurrent(input);
	}

	/** Turns "\n" written in a text into line breaks. */
	public static String toDisplayText(String text) {
		return LoveLetterScreen.replaceAll(text, "\\n", "\n");
	}

	/**
	 * The HUD over a screen: the header with the nickname and the chosen girl, when it is shown,
	 * and the info lines (free memory and the last log lines), when they are shown.
	 */
	public void drawHud(Graphics g) {
		if (headerVisible) {
			drawBar(g, 0, getHeaderHeight(), nickName, selectedGirl > 0 ? CharacterSelectScreen.girlNames[selectedGirl - 1] : null);
		}
		if (infoShown) {
			Runtime runtime = Runtime.getRuntime();
			hudFont.setColor(0xFFFF00);
			int y = getHeaderHeight() + 2;
			hudFont.drawString(g, runtime.freeMemory() / 1024 + "/" + runtime.totalMemory() / 1024 + "K", 2, y, 0);
			for (int i = 0; i < logLines.length; i++) {
				if (logLines[i] != null) {
					y += hudFont.getHeight();
					hudFont.drawString(g, logLines[i], 2, y, 0);
				}
			}
		}
	}

	/** The labels of the soft keys, left and right, in the bar at the bottom. */
	public void drawSoftKeys(Graphics g) {
		if (leftSoftKey != null || rightSoftKey != null) {
			drawBar(g, getHeight() - bottomMargin, bottomMargin, leftSoftKey, rightSoftKey);
		}
	}

	/** A bar across the screen, its texts at its left and its right (either may be null), in the HUD's font. */
	public void drawBar(Graphics g, int top, int height, String left, String right) {
		g.setColor(0x1F5DB2);
		g.fillRect(0, top, getWidth(), height);
		hudFont.setColor(0xFFFFFF);
		int y = top + (height - hudFont.getHeight()) / 2;
		if (left != null) {
			hudFont.drawString(g, left, 2, y, 0);
		}
		if (right != null) {
			hudFont.drawString(g, right, getWidth() - 2, y, Graphics.TOP | Graphics.RIGHT);
		}
	}
}
