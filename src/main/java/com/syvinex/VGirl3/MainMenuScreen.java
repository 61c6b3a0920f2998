/*
 * Draws a main menu with five entries and three modal panels (options, about, and help with a
 * detail view), and turns key codes and soft-key commands into selection moves, setting toggles,
 * panel changes and game-start calls on the owning GameCanvas. handleKey and paint both check the
 * help, about and options flags in the same order, so at most one panel receives keys and is
 * drawn, and the plain menu is used only when all three are clear. The label strings are read from
 * two resource sections in onEnter, and painting uses them, so they must be loaded before the
 * first paint. update separately steps an avatar point animation and a value that swings between
 * two integers, then passes that value to transform.
 */
package com.syvinex.VGirl3;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

import com.al.VGirl3.GameCanvas;
import com.al.engine.Screen;
import com.al.engine.core.AssetLoader;
import com.al.engine.core.ResourceFile;

public class MainMenuScreen extends Screen {
    private int menuMargin = 10;
    public static String screenName = "MainMenu";
    private int menuIndex = 0;
    public String menuTitle;
    private final int lineHeight = 20;
    private int[] menuRange = { 55, 190 };
    private final int[] titlePos = { 5, 25 };
    private final int[] titleSize = { 166, 170 };
    /**
     * Row 0 holds the labels painted when isLoggedIn is true, and row 1 holds those painted
     * otherwise; the column is the menuIndex of the entry.
     */
    public String[][] menuItems = new String[2][5];
    private final int modeFirst = 0;
    private final int modeSecond = 1;
    private final int modeThird = 2;
    private final int modeFourth = 3;
    private final int modeFifth = 4;
    private final int modeSixth = 5;
    private final int modeSeventh = 6;
    private final int padding = 2;
    private int menuTop = 50;
    public String helpTitle;
    public String[] helpOptionLabels = new String[8];
    public String[] helpOptionContents = new String[8];
    private boolean optionsOpen = false;
    private int optionIndex = 0;
    public String onLabel;
    public String offLabel;
    public String optionTitle;
    private final int[] optionBoxPos = { 5, 45 };
    private final int[] optionBoxSize = { 166, 100 };
    public String[] optionItems = new String[2];
    private boolean helpOpen = false;
    private boolean helpDetailOpen = false;
    private int helpIndex = 0;
    private Image backgroundImage;
    private Image frameImage;
    private Image avatarImage;
    private Image currentImage;
    private Image nextImage;
    private int[] offset = { 25, 60 };
    /**
     * Ten anchor points indexed 0 to 9, the same range as maxFrame; fromFrame and toFrame store
     * indexes into this table, and positions stores the chosen points shifted by offset.
     */
    private int[][] avatarPoints = { { 85, 200 },
            { 65, 190 },
            { 44, 181 },
            { 58, 168 },
            { 72, 155 },
            { 104, 155 },
            { 135, 155 },
            { 142, 168 },
            { 150, 181 },
            { 129, 190 },
    };
    private int[][] positions = new int[5][2];
    private byte[] fromFrame = { 0, 2, 4, 6, 8 };
    private byte[] toFrame = { 0, 2, 4, 6, 8 };
    private byte frameCount = 5;
    private byte maxFrame = 9;
    private byte[][] frameGroups = { { 4, 5, 6 }, { 2, 3, 7, 8 }, { 1, 9 } };
    private int stepCounter = 0;
    /**
     * Number of update calls one animation hop takes: the first call moves by half the distance
     * and the second snaps to the target.
     */
    private int stepCount = 2;
    private int direction = 0;
    private int colorA = 255;
    private int colorB = 16744512;
    private int blendValue = colorA;
    private int blendTarget = colorB;
    private int blendCounter = 0;
    /**
     * The blend value reaches its target on the third update call and then turns back toward the
     * other colour.
     */
    private int blendSteps = 3;
    private int[][] arrowRegions = { { 22, 0, 33, 47 },
        { 55, 0, 47, 51 },
        { 0, 0, 22, 24 }
    };
    private int[][][] labelRegions = { { { 0, 0, 89, 23 }, { 0, 23, 66, 17 } },
        { { 89, 1, 79, 21 }, { 66, 23, 59, 17 } },
        { { 233, 1, 38, 22 }, { 172, 24, 29, 17 } },
        { { 271, 1, 52, 21 }, { 202, 23, 38, 17 } },
        { { 323, 0, 64, 28 }, { 241, 23, 48, 23 } },
        { { 387, 0, 109, 25 }, { 289, 28, 75, 18 } },
        { { 169, 2, 64, 19 }, { 125, 24, 47, 15 } }
    };
    private int itemHeight;
    private int detailTop;
    /**
     * Rows the help list shows at once, and the most detail lines shown before scrolling starts.
     */
    private final int visibleCount = 8;
    private String[] detailLines;
    private int helpScroll = 0;
    private int detailScroll = 0;

    public String aboutTitle;
    public String aboutContent;
    private int[] aboutTextPos;
    private int[] aboutPos;
    private Image arrowImage;
    private boolean aboutOpen = false;
    private String[] aboutLines;
    private int aboutScroll = 0;
    /**
     * Number of about lines that fit in aboutTextSize[1]; it bounds aboutScroll.
     */
    private int visibleLines = 0;

    private int[] aboutTextSize;

    private final int[] contentSize;
    private boolean isLoggedIn = false;

    public MainMenuScreen(String title, String resourcesFile, String resourcesCacheFile, String profileFile, boolean isLoggedIn) {
        super(screenName);

        aboutTextSize = new int[2];
        listPos = new int[2];
        aboutTextPos = new int[] { 10, 50 };
        aboutPos = new int[] { 4, 20 };
        contentSize = new int[] { 166, 170 };

        this.isLoggedIn = false;

        try {
            arrowImage = Image.createImage("/avatar_arrows.png");
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }

        // itemHeight is the row pitch used by the help list, the highlight bars and the detail
        // box, so changing the font or padding moves all of them.
        itemHeight = GameCanvas.getFont().getHeight() + UiUtils.lineSpacing + padding;
        this.isLoggedIn = isLoggedIn;

        // Centres contentSize on the screen; on a 176x208 screen, for example, this gives
        // (176-166)/2 = 5 and (208-170)/2 = 19.
        listPos[0] = (getWidth() - contentSize[0]) / 2;
        listPos[1] = (getHeight() - contentSize[1]) / 2;
        aboutTextSize[0] = contentSize[0] - 10;
        // listPos[1] appears twice and cancels, so aboutTextSize[1] is always contentSize[1] - 35 = 135,
        // whatever the screen height.
        aboutTextSize[1] = contentSize[1] + listPos[1] - 5 - ((20 + listPos[1] + 10));

        // Seeds each point from its starting frame, for example frame 0 gives {85-25, 200-60} =
        // {60, 140}.
        for (int i = 0; i < fromFrame.length; i++)
            for (int j = 0; j < 2; j++)
                positions[i][j] = avatarPoints[fromFrame[i]][j] - offset[j];

        visibleLines = UiUtils.visibleLineCount(aboutTextSize[1]);
    }

    /**
     * The strings are reloaded on every entry, so labels read by paint come from the current
     * resource sections.
     */
    protected void onEnter() {
        loadStrings();
    }

    /**
     * Reads two sections in turn, closing the first before opening the second, because both reads
     * go through the one ResourceFile instance.
     */
    private void loadStrings() {
        ResourceFile resources = getCanvas().getMidlet().getResources();
        try {
            // If opening fails, the stack trace is printed and the getString calls still run
            // against the same object.
            resources.open("-blink");
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        helpTitle = resources.getString("HELP_TITLE");
        helpOptionLabels[0] = resources.getString("HELP_OPTION_LABEL[0]");
        helpOptionLabels[1] = resources.getString("HELP_OPTION_LABEL[1]");
        helpOptionLabels[2] = resources.getString("HELP_OPTION_LABEL[2]");
        helpOptionLabels[3] = resources.getString("HELP_OPTION_LABEL[3]");
        helpOptionLabels[4] = resources.getString("HELP_OPTION_LABEL[4]");
        helpOptionLabels[5] = resources.getString("HELP_OPTION_LABEL[5]");
        helpOptionLabels[6] = resources.getString("HELP_OPTION_LABEL[6]");
        helpOptionLabels[7] = resources.getString("HELP_OPTION_LABEL[7]");

        helpOptionContents[0] = resources.getString("HELP_OPTION_CONTENT[0]");
        helpOptionContents[1] = resources.getString("HELP_OPTION_CONTENT[1]");
        helpOptionContents[2] = resources.getString("HELP_OPTION_CONTENT[2]");
        helpOptionContents[3] = resources.getString("HELP_OPTION_CONTENT[3]");
        helpOptionContents[4] = resources.getString("HELP_OPTION_CONTENT[4]");
        helpOptionContents[5] = resources.getString("HELP_OPTION_CONTENT[5]");
        helpOptionContents[6] = resources.getString("HELP_OPTION_CONTENT[6]");
        helpOptionContents[7] = resources.getString("HELP_OPTION_CONTENT[7]");

        aboutTitle = resources.getString("ABOUT_TITLE");
        aboutContent = resources.getString("ABOUT_CONTENT");

        resources.close();

        try {
            resources.open("-label");
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }

        onLabel = resources.getString("MENU_ON_LABEL");
        offLabel = resources.getString("MENU_OFF_LABEL");
        optionTitle = resources.getString("MENU_OPTION_TITLE");
        optionItems[0] = resources.getString("MENU_OPTION_ITEM[0]");
        optionItems[1] = resources.getString("MENU_OPTION_ITEM[1]");

        menuTitle = resources.getString("MENU_TITLE");
        menuItems[0][0] = resources.getString("MENU_ITEM[0]");
        menuItems[0][1] = resources.getString("MENU_ITEM[1]");
        menuItems[0][2] = resources.getString("MENU_ITEM[2]");
        menuItems[0][3] = resources.getString("MENU_ITEM[3]");
        // Only the first entry differs between the two rows: row 1 takes MENU_ITEM[6], while row 0
        // takes MENU_ITEM[0].
        menuItems[1][0] = resources.getString("MENU_ITEM[6]");
        menuItems[1][1] = resources.getString("MENU_ITEM[1]");
        menuItems[1][2] = resources.getString("MENU_ITEM[2]");
        menuItems[1][3] = resources.getString("MENU_ITEM[3]");

        // Both rows share MENU_ITEM[5] for the last entry, which handleKey treats as exit at
        // menuIndex 4.
        menuItems[0][4] = resources.getString("MENU_ITEM[5]");
        menuItems[1][4] = resources.getString("MENU_ITEM[5]");

        resources.close();
    }

    /**
     * Drops the references to images, wrapped text and strings so they can be collected, then
     * requests a collection; paint and handleKey read these fields, so the screen must not be
     * drawn or given keys after this call.
     */
    public void releaseResources() {
        super.releaseResources();
        backgroundImage = null;
        frameImage = null;
        avatarImage = null;
        currentImage = null;
        nextImage = null;
        arrowImage = null;

        fromFrame = null;
        toFrame = null;

        detailLines = null;
        aboutLines = null;

        aboutTextSize = null;
        listPos = null;
        aboutTextPos = null;
        aboutPos = null;

        helpTitle = null;
        helpOptionLabels = null;
        helpOptionContents = null;

        aboutTitle = null;
        aboutContent = null;

        onLabel = null;
        offLabel = null;
        optionTitle = null;
        optionItems = null;

        menuTitle = null;
        System.gc();
    }

    /**
     * Centres the detail box vertically, with the height capped at nine rows. With a 320-pixel
     * screen and itemHeight 20, more than eight lines give 160 - 90 - 10 = 60, and three lines
     * give 160 - 30 - 10 = 120. detailLines must already be wrapped.
     */
    public void updateDetailTop() {
        if (detailLines.length > 8)
            detailTop = (getHeight() / 2) - ((8 + 1) * itemHeight) / 2 - menuMargin;
        else
            detailTop = (getHeight() / 2) - ((detailLines.length) * itemHeight) / 2 - menuMargin;

    }

    /**
     * Routes a key to whichever panel is open, checking options first, then help, then about; only
     * when none is open does it move through or act on the main menu.
     */
    public void handleKey(int key, long state) {
        if (helpOpen || aboutOpen || optionsOpen) {
            if (optionsOpen) {
                switch (key) {
                    case -5:
                        // Flips the static sound or vibrate flag through the canvas setter, so
                        // paintOptions shows the new on/off label on the next frame.
                        if (optionIndex == 0)
                            ((GameCanvas) getCanvas()).setSoundOn(!(GameCanvas.soundOn));
                        else if (optionIndex == 1)
                            ((GameCanvas) getCanvas()).setVibrateOn(!(GameCanvas.vibrateOn));
                    break;

                    case -2:
                        optionIndex++;
                        // Clamps the index to 0..optionItems.length-1, so extra presses at either
                        // end do nothing.
                        if (optionIndex >= optionItems.length)
                            optionIndex = optionItems.length - 1;
                    break;

                    case -1:
                        optionIndex--;
                        if (optionIndex < 0)
                            optionIndex = 0;
                    break;
                }
            } else if (helpOpen) {
                switch (key) {
                    case -5:
                        if (!helpDetailOpen) {
                            helpDetailOpen = true;
                            // Wraps the selected content 40 pixels narrower than the screen, then
                            // sets the box top from the line count and swaps the soft keys to
                            // close and back.
                            detailLines = GameCanvas.getFont().wrapText(helpOptionContents[helpIndex],
                                getWidth() - 40);

                            updateDetailTop();
                            getCanvas().clearSoftKeys();
                            getCanvas().setSoftKeys(GameCanvas.closeLabel, GameCanvas.backLabel);
                        }
                    break;

                    case -2:
                        if (!helpDetailOpen) {
                            // In the list, the index stops at the last label. In the detail view,
                            // scrolling stops once detailScroll + 8 reaches the line count, so
                            // with 11 lines the largest scroll is 3. With eight labels and eight
                            // rows, helpIndex - helpScroll stays below 8 and helpScroll stays 0.
                            helpIndex = helpIndex == (helpOptionLabels.length - 1) ? (helpOptionLabels.length - 1) : helpIndex + 1;
                            if (helpIndex - helpScroll >= visibleCount)
                                helpScroll++;

                        } else if (detailScroll + visibleCount < detailLines.length)
                            detailScroll++;

                    break;

                    case -1:
                        if (!helpDetailOpen) {
                            helpIndex = helpIndex == 0 ? 0 : helpIndex - 1;
                            if (helpScroll > helpIndex)
                                helpScroll--;
                        } else if (detailScroll > 0)
                            detailScroll--;

                    break;
                }
            } else if (aboutOpen) {
                // Scrolling moves only when the text is longer than the window, and it stops at
                // aboutLines.length - visibleLines; for example, 20 lines with 7 visible allow
                // scrolls 0 to 13.
                if (key == -1)
                    aboutScroll = (aboutScroll == 0) ? (0) : aboutScroll - 1;
                else if (key == -2 && visibleLines < aboutLines.length)
                    aboutScroll = (aboutScroll == (aboutLines.length - visibleLines)) ? (aboutLines.length - visibleLines) : aboutScroll + 1;
            }

        } else {
            // Entries map as 0 play, 1 options, 2 about, 3 help, 4 exit.
            if (key == -5) {
                if (menuIndex == 0) {
                    // Any exception while starting is caught and reported, which leaves the menu as
                    // it was.
                    try {
                        // A logged-in user with loginState -1 is asked for a nickname first; any
                        // other state sends the request straight away.
                        if (isLoggedIn) {
                            if (GameCanvas.loginState == -1) {
                                ((GameCanvas) getCanvas()).showNickNameInput(AssetLoader.forName("Nick Name"));
                            } else {
                                ((GameCanvas) getCanvas()).doRequest(MainMenuScreen.this);
                            }
                        } else {
                            // A session is tried in order: continue if possible, otherwise start a
                            // new one, otherwise dispatch a request, and the screen switches only
                            // when that dispatch returns 1. The first branch switches screens
                            // before calling exitSession.
                            if (((GameCanvas) getCanvas()).canContinue()) {
                                getCanvas().clearSoftKeys();
                                getCanvas().switchScreen(getScreenName());
                                ((GameCanvas) getCanvas()).exitSession();

                            } else if (((GameCanvas) getCanvas()).canPlay()) {
                                ((GameCanvas) getCanvas()).startNewSession();
                                getCanvas().switchScreen(getScreenName());

                            } else if (RequestDispatcher.send(AssetLoader.forName("Map"), MainMenuScreen.this, getCanvas()) == 1) {
                                getCanvas().clearSoftKeys();
                                getCanvas().switchScreen(getScreenName());
                            }
                        }
                    } catch (Exception exc) {
                        ((GameCanvas) getCanvas()).reportError(this, "[MainMenuScreen]play - " + exc.toString());
                    }
                } else if (menuIndex == 4) {
                    ((MIDlet) getCanvas().getMidlet()).notifyDestroyed();
                }
                else if(menuIndex == 3)
                {
                    helpOpen = true;
                    getCanvas().clearSoftKeys();
                    getCanvas().setSoftKeys(GameCanvas.closeLabel, null);
                }
                else if(menuIndex == 2) {
                    getCanvas().clearSoftKeys();
                    getCanvas().setSoftKeys(GameCanvas.closeLabel, null);
                    aboutOpen = true;
                    String versionLabel = "";
                    try {
                        // The version suffix is built from the MIDlet-Version application
                        // property; if reading it throws, the about text is shown without it.
                        versionLabel = "\n \n Version: " + ((MIDlet) getCanvas().getMidlet()).getAppProperty("MIDlet-Version");
                    } catch (Exception e) {
                        versionLabel = "";
                    }
                    // The wrap width also subtracts the canvas bottomMargin, so the about text is
                    // narrower than the help detail text.
                    aboutLines = GameCanvas.getFont().wrapText(GameCanvas.toDisplayText(aboutContent + "\n" + versionLabel), getWidth() - 40 - ((GameCanvas) getCanvas()).bottomMargin);
                }
                else if(menuIndex == 1)
                {
                    optionsOpen = true;
                    getCanvas().clearSoftKeys();
                    getCanvas().setSoftKeys(GameCanvas.closeLabel, null);
                }
            } else if (key == -1) {
                // Together with the check below, this keeps menuIndex within 0..4, matching the
                // five columns of menuItems.
                if (menuIndex >= 1)
                    menuIndex--;
            } else if (key == -2){
                if (menuIndex <= 3)
                    menuIndex++;
            }
            else if (key == Canvas.KEY_STAR)
                ((GameCanvas) getCanvas()).toggleInfo();
        }
    }

    protected void handleCommand(int command, String label) {
        // Command -7 leaves the help detail and returns to the help list without closing help,
        // resetting its scroll and restoring the single close soft key.
        if (command == -7 && helpOpen && helpDetailOpen) {
            detailScroll = 0;
            helpDetailOpen = false;
            getCanvas().clearSoftKeys();
            getCanvas().setSoftKeys(GameCanvas.closeLabel, null);
        } else if (command == -6 && (helpOpen || helpDetailOpen || aboutOpen || optionsOpen)) {
            getCanvas().clearSoftKeys();
            aboutOpen = false;
            optionsOpen = false;
            helpOpen = false;
            helpDetailOpen = false;
            helpIndex = 0;
            helpScroll = 0;
            detailScroll = 0;
            aboutScroll = 0;
        }
    }

    // Returns the source image unchanged.
    public Image transform(Image src, int transform) {
        return src;
    }

    /**
     * Both animations advance one step per call, so their speed follows how often the caller runs
     * update.
     */
    public void update() {
        // Move the avatar points toward their target frames.
        if (direction != 0) {
            // The counter runs from 1 to stepCount; on every call before the last, each point
            // moves by the whole delta divided by stepCount, using integer division.
            stepCounter++;
            if (stepCounter != stepCount) {
                for (int i = 0; i < frameCount; i++) {
                    positions[i][0] += (avatarPoints[toFrame[i]][0] - avatarPoints[fromFrame[i]][0]) / stepCount;
                    positions[i][1] += (avatarPoints[toFrame[i]][1] - avatarPoints[fromFrame[i]][1]) / stepCount;
                }
            } else {
                stepCounter = 0;
                for (int i = 0; i < frameCount; i++) {
                    fromFrame[i] = toFrame[i];
                    positions[i][0] = avatarPoints[toFrame[i]][0] - offset[0];
                    positions[i][1] = avatarPoints[toFrame[i]][1] - offset[1];
                    // After a hop lands on an odd frame, the point continues in the same
                    // direction, wrapping 9 to 0 or 0 to 9. Landing on an even frame sets
                    // direction to 0, so later points in this loop do not advance, and on the next
                    // call update does not move any point.
                    if (toFrame[i] % 2 == 1) {
                        if (direction == 1) {
                            if (toFrame[i] == maxFrame)
                                toFrame[i] = 0;
                            else
                                toFrame[i]++;
                        } else if (direction == -1) {
                            if (toFrame[i] == 0)
                                toFrame[i] = maxFrame;
                            else
                                toFrame[i]--;
                        }
                    } else
                        direction = 0;
                }
            }
        }
        // Step the blend value back and forth between the two colours.
        blendCounter++;
        // From 255 toward 16744512, each step adds (16744512-255)/3 = 5581419, giving 5581674 and
        // then 11163093, and the third call snaps to 16744512. The return trip subtracts the same
        // amount.
        if (blendCounter != blendSteps) {
            if (blendTarget == colorA)
                blendValue += (blendTarget - colorB) / blendSteps;
            else
                blendValue += (blendTarget - colorA) / blendSteps;
        } else {
            blendCounter = 0;
            blendValue = blendTarget;
            if (blendValue == colorA)
                blendTarget = colorB;
            else
                blendTarget = colorA;
        }
        currentImage = transform(avatarImage, blendValue);
    }

    /**
     * Uses the same priority as handleKey, so the panel that gets keys is the one drawn.
     */
    public void paint(Graphics g) {
        if (helpOpen) {
            paintHelp(g);
        } else if (aboutOpen) {
            paintAbout(g);
        } else if (optionsOpen) {
            paintOptions(g);
        } else {
            paintMenu(g);
        }
    }
    /**
     * Top-left corner that centres contentSize on the screen; it is assigned in the constructor.
     */
    private int[] listPos;

    /**
     * Fills the background, draws the titled box, then draws one centred row per option with the
     * current on/off label appended.
     */
    private void paintOptions(Graphics g) {
        g.setColor(0x5196C7);
        g.fillRect(0, 0, getWidth(), getHeight());

        UiUtils.drawTextBox(g, optionTitle, optionBoxPos, optionBoxSize, lineHeight);
        for (int i = 0; i < optionItems.length; i++) {

            if (i == optionIndex) {
                g.setColor(0xC2C2CE);
                // Each row is (100-20)/2 = 40 pixels below the previous one, so text sits at y 75
                // and 115 and the highlight starts padding pixels higher.
                g.fillRoundRect(optionBoxPos[0] + 5 + 1, optionBoxPos[1] + i * (optionBoxSize[1] - lineHeight) / optionItems.length + lineHeight + 10 - padding, optionBoxSize[0] - (10) - padding, itemHeight, 3, 3);
            }

            // Row 0 reflects GameCanvas.soundOn and row 1 reflects GameCanvas.vibrateOn, both read
            // at paint time so toggles show immediately.
            if (GameCanvas.soundOn && i == 0) {
                GameCanvas.getFont().setSize(GameCanvas.fontSizes[1]);
                GameCanvas.getFont().drawString(g, optionItems[i] + onLabel,
                        optionBoxPos[0] + 5 + 1 + optionBoxSize[0] / 2 - GameCanvas.getFont().stringWidth(optionItems[i] + onLabel) / 2,
                        optionBoxPos[1] + i * (optionBoxSize[1] - lineHeight) / optionItems.length + lineHeight + 10, lineHeight);

            } else if (!GameCanvas.soundOn && i == 0) {
                GameCanvas.getFont().setSize(GameCanvas.fontSizes[1]);
                GameCanvas.getFont().drawString(g, optionItems[i] + offLabel,
                        optionBoxPos[0] + 5 + 1 + optionBoxSize[0] / 2 - GameCanvas.getFont().stringWidth(optionItems[i] + offLabel) / 2,
                        optionBoxPos[1] + i * (optionBoxSize[1] - lineHeight) / optionItems.length + lineHeight + 10, lineHeight);

            } else if (GameCanvas.vibrateOn && i == 1) {
                GameCanvas.getFont().setSize(GameCanvas.fontSizes[1]);
                GameCanvas.getFont().drawString(g, optionItems[i] + onLabel,
                        optionBoxPos[0] + 5 + 1 + optionBoxSize[0] / 2 - GameCanvas.getFont().stringWidth(optionItems[i] + onLabel) / 2,
                        optionBoxPos[1] + i * (optionBoxSize[1] - lineHeight) / optionItems.length + lineHeight + 10, lineHeight);

            } else if (!GameCanvas.vibrateOn && i == 1) {
                GameCanvas.getFont().setSize(GameCanvas.fontSizes[1]);
                GameCanvas.getFont().drawString(g, optionItems[i] + offLabel,
                        optionBoxPos[0] + 5 + 1 + optionBoxSize[0] / 2 - GameCanvas.getFont().stringWidth(optionItems[i] + offLabel) / 2,
                        optionBoxPos[1] + i * (optionBoxSize[1] - lineHeight) / optionItems.length + lineHeight + 10, lineHeight);

            } else {
                GameCanvas.getFont().setSize(GameCanvas.fontSizes[1]);
                GameCanvas.getFont().drawString(g, optionItems[i],
                        optionBoxPos[0] + 5 + 1 + optionBoxSize[0] / 2 - GameCanvas.getFont().stringWidth(optionItems[i]) / 2,
                        optionBoxPos[1] + i * (optionBoxSize[1] - lineHeight) / optionItems.length + lineHeight + 10, lineHeight);
            }       
        }
    }

    /**
     * Lays five entries evenly over the range 55..190, one every (190-55)/5 = 27 pixels;
     * frameCount, which is 5, serves as the entry count.
     */
    private void paintMenu(Graphics g) {
        g.setColor(0x5196C7);
        g.fillRect(0, 0, getWidth(), getHeight());

        UiUtils.drawTextBox(g, menuTitle, titlePos, titleSize, lineHeight);

        // Vertically centres the text inside each 27-pixel slot, for example (27-13)/2 = 7 with a
        // 13-pixel font.
        int textOffset = ((menuRange[1] - menuRange[0]) / (5) - GameCanvas.getFont().getHeight()) / 2;

        for (int i = 0; i < frameCount; i++) {
            if (i == menuIndex) {
                g.setColor(0xC2C2CE);
                // The highlight bar starts at menuTop + 10 + 27*i - padding, which is 58, 85 and
                // so on, independent of the text offset.
                g.fillRoundRect(titlePos[0] + 5 + 1, menuTop + 10 + (i * (menuRange[1] - menuRange[0]) / frameCount) - padding, titleSize[0] - (10) - padding, itemHeight, 3, 3);
            }

            GameCanvas.getFont().setSize(GameCanvas.fontSizes[1]);
            // The row chosen here must match the row filled in loadStrings for the same login
            // state.
            if (!isLoggedIn) {
                GameCanvas.getFont().drawString(g, menuItems[1][i], (titleSize[0] - titlePos[0] - GameCanvas.getFont().stringWidth(menuItems[1][i])) / 2 + titlePos[0], menuRange[0] + textOffset + (menuRange[1] - menuRange[0]) / frameCount * (i), lineHeight);
            } else {
                GameCanvas.getFont().drawString(g, menuItems[0][i], (titleSize[0] - titlePos[0] - GameCanvas.getFont().stringWidth(menuItems[0][i])) / 2 + titlePos[0], menuRange[0] + textOffset + (menuRange[1] - menuRange[0]) / frameCount * (i), lineHeight);
            }
        }
    }

    /**
     * Draws the titled box, then the wrapped lines starting at aboutScroll inside aboutTextSize,
     * then the soft keys.
     */
    private void paintAbout(Graphics g) {
        GameCanvas.getFont().setSize(GameCanvas.fontSizes[0]);
        UiUtils.drawTextBox(g, aboutTitle, aboutPos, contentSize, lineHeight);

        UiUtils.drawTextList(g, aboutLines, aboutScroll, aboutTextPos, aboutTextSize);

        ((GameCanvas) getCanvas()).drawSoftKeys(g);
    }

    /**
     * Draws eight label rows with a scroll track, then, when the detail view is open, a box over
     * the list holding up to eight wrapped lines with arrows for hidden text.
     */
    private void paintHelp(Graphics g) 
    {
        UiUtils.drawTextBox(g, helpTitle, titlePos, titleSize, lineHeight);

        for (int i = 0; i < visibleCount; i++) {
            // The selected row gets a filled bar and a white outline; the labels are centred on
            // the full screen width rather than the box.
            if (helpScroll + i == helpIndex) {
                g.setColor(0xC2C2CE);
                g.fillRoundRect(titlePos[0] + 5 + 1, menuTop + 10 + i * itemHeight - padding, titleSize[0] - 10 - padding, itemHeight, 3, 3);

                g.setColor(0xFFFFFF);
                g.drawRoundRect(titlePos[0] + 5 + 1, menuTop + 10 + i * itemHeight - padding, titleSize[0] - 10 - padding, itemHeight, 3, 3);
            }

            GameCanvas.getFont().setSize(GameCanvas.fontSizes[1]);
            GameCanvas.getFont().drawString(g, helpOptionLabels[helpScroll + i], (getWidth() - GameCanvas.getFont().stringWidth(helpOptionLabels[helpScroll + i])) / 2, menuTop + 10 + i * itemHeight, lineHeight);

        }
        // With eight labels the thumb is exactly one itemHeight tall and moves one row per index,
        // reaching the bottom of the track at index 7.
        int scrollerSize = (itemHeight * visibleCount) / helpOptionLabels.length;
        int scrollerPos = helpIndex * scrollerSize;

        g.setColor(0xFFFFFF);
        g.fillRect(titlePos[0] + titleSize[0] - 3 - 5, menuTop + 10, 3, itemHeight * visibleCount);
        g.setColor(0x5A94F9);
        g.fillRect(titlePos[0] + titleSize[0] - 3 - 5, menuTop + 10 + scrollerPos, 3, scrollerSize);

        if (helpDetailOpen) {
            // The box grows with the line count up to eight rows, plus lineHeight + 20 for the
            // title area, matching the height used in updateDetailTop.
            if (detailLines.length > visibleCount)
                UiUtils.drawTextBox(g, helpOptionLabels[helpIndex], new int[] { 10, detailTop }, new int[] { getWidth() - 20, (visibleCount * itemHeight) + lineHeight + 20 }, lineHeight);
            else
                UiUtils.drawTextBox(g, helpOptionLabels[helpIndex], new int[] { 10, detailTop }, new int[] { getWidth() - 20, (detailLines.length * itemHeight) + lineHeight + 20 }, lineHeight);

            for (int i = 0; i < detailLines.length; i++) {
                if (i < visibleCount) {

                    // lineHeight is passed as the anchor, and its value 20 equals Graphics.TOP |
                    // Graphics.LEFT, so changing it changes how the arrows are anchored.
                    if (detailScroll > 0)
                        g.drawImage(arrowImage, getWidth() / 2 - arrowImage.getWidth() / 2, detailTop - (arrowImage.getHeight()), lineHeight);

                    // The lower arrow is the same image drawn with TRANS_MIRROR_ROT180, placed
                    // just below the box, and only while lines remain below the window.
                    if ((detailScroll + visibleCount) < detailLines.length)
                        g.drawRegion(arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), Sprite.TRANS_MIRROR_ROT180, getWidth() / 2 - arrowImage.getWidth() / 2, detailTop + (visibleCount * itemHeight) + lineHeight + 20, lineHeight);

                    GameCanvas.getFont().setSize(GameCanvas.fontSizes[1]);
                    // detailScroll + i stays in range: when there are at most eight lines the
                    // scroll is 0 and i stays below the line count, and otherwise handleKey keeps
                    // detailScroll + 8 within the line count.
                    GameCanvas.getFont().drawString(g, detailLines[detailScroll + i], 20, detailTop + lineHeight + 10 + i * itemHeight + padding, lineHeight);
                }
            }
        }
        ((GameCanvas) getCanvas()).drawHud(g);
        ((GameCanvas) getCanvas()).drawSoftKeys(g);
    }
}
