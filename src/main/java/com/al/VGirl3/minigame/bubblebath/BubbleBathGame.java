/*
 * Runs a bubble-popping round. load reads the chosen girl's texts, then images and a pop sound
 * from the AssetLoader, and fills bubbles with a level-dependent number of randomly placed Bubble
 * objects. In state 2, updateGame adds bubbles at intervals while some remain, advances every
 * bubble and times a blinking marker. handleInput moves a clamped cursor, and handleKey pops the
 * first bubble within reach, moving it to poppedBubbles. getStatus reports a win once both lists
 * are empty and a loss when time runs out with bubbles left.
 */
package com.al.VGirl3.minigame.bubblebath;

import com.al.engine.core.AssetLoader;
import com.al.engine.core.ResourceFile;
import com.al.VGirl3.GameCanvas;
import com.al.VGirl3.scene.GameScene;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Bubble-popping minigame for one of two girls. The girl index (GIRL_A = 0 or GIRL_B = 1) picks
 * the marker position, the song and the text set.
 */
public class BubbleBathGame extends GameScene {
    public String girlAPlayIntro;
    public String girlAKeyIntro;

    public String girlAWinText;
    public String girlALoseText;

    public String girlBPlayIntro;
    public String girlBKeyIntro;

    public String girlBWinText;
    public String girlBLoseText;
    private final int spawnLimit;
    /**
     * Milliseconds between timed spawns, indexed by level.
     */
    private final int[] spawnDelays;

    private final int maxY;

    /**
     * Top-left corner of the blinking marker, indexed by girl.
     */
    private final int[][] markerPos;

    /**
     * Spawn box as {left, top, width, height}: bubble centres fall inside 52..122 horizontally and
     * 59..157 vertically.
     */
    private final int[] spawnRanges;

    private final int bubbleSpeed;
    private final int timeLimitMs;
    private final int[] bubbleCountByLevel;
    private static final int BUBBLE_KINDS = 3;
    public static final int GIRL_A = 0;
    public static final int GIRL_B = 1;
    private Image background;
    private Image bubbleImage;
    private Image markerImage;
    private Image targetImage;
    private Image popupImage;
    private boolean showPopup;
    private int loadingPercent;
    private int[] cursorPos;
    private long nextSpawnTime;
    private Vector bubbles;
    private Vector poppedBubbles;
    /**
     * Squared pop reach, compared with squared distances so no square root is needed.
     */
    private int popRadiusSq;
    private int girlIndex;
    private int minY;
    public static String[][] bubbleFrames = {
            {"/bubble_bath_mira_1.png",
                    "/bubble_bath_mira_2.png",
                    "/bubble_bath_mira_3.png",
                    "/bubble_bath_mira_4.png",
                    "/bubble_bath_mira_5.png",
                    "/bubble_bath_mira_6.png"},
            {"/bubble_bath_tessa_1.png",
                    "/bubble_bath_tessa_2.png",
                    "/bubble_bath_tessa_3.png",
                    "/bubble_bath_tessa_4.png",
                    "/bubble_bath_tessa_5.png",
                    "/bubble_bath_tessa_6.png"}};
    public static String[][] songPaths = {{"/bubble_bath_mira_1.mid"},
            {"/bubble_bath_tessa_1.mid"}
    };
    private int frameCounter;
    /**
     * Bounds, in updates, for the random blink period; the first period is (50 - 30) / 2 = 10.
     */
    private final int[] waveRange;
    private int waveInterval;

    /**
     * girl must be 0 or 1 because it indexes markerPos and songPaths. The loader's first count
     * goes to the super constructor. The loader is then closed here and read again in load().
     */
    public BubbleBathGame(String label, int girl, AssetLoader loader) {
        super(label, "", "", 3, loader.readInt());

        spawnLimit = 7;
        spawnDelays = new int[]{3500, 2800, 2200};
        maxY = 160;
        markerPos = new int[][]{{44, 25},
                {49, 31}};
        spawnRanges = new int[]{52, 59, 70, 98};
        bubbleSpeed = 5;
        timeLimitMs = 45000;
        bubbleCountByLevel = new int[]{40, 55, 70};
        showPopup = false;
        loadingPercent = 0;
        cursorPos = new int[2];
        bubbles = new Vector();
        poppedBubbles = new Vector();
        frameCounter = 0;
        waveRange = new int[]{30, 50};
        waveInterval = (waveRange[1] - waveRange[0]) / 2;
        girlIndex = girl;
        // At level 0 this only sets the time limit; at other levels it places bubbles, which load
        // replaces because spawnBubbles clears both lists first.
        startLevel();
        assetLoader = loader;
        assetLoader.reset();
        setSpeedTable(new int[][]{
                {10, 10, 10, 10, 10, 0},
                {-10, -10, -10, -10, -10, 0}
        });
    }

    /**
     * Girl values other than 0 or 1 get two empty strings.
     */
    private String[] getIntroTexts(int girl) {
        if (girl == 0) {
            return new String[]{girlAPlayIntro, girlAKeyIntro};
        } else if (girl == 1) {
            return new String[]{girlBPlayIntro, girlBKeyIntro};
        }
        return new String[]{"", ""};
    }

    protected void paint(Graphics g) {
        g.drawImage(background, 0, 0, 20);
        // The marker shows during the first half of each blink period: with a period of 40 it is
        // visible for frameCounter 0..19 and hidden for 20..39; waveInterval is at least 10, so
        // the modulo never divides by zero.
        if (frameCounter % waveInterval < waveInterval / 2) {
            g.drawImage(markerImage, markerPos[girlIndex][0], markerPos[girlIndex][1], 20);
        }
        for (int i = 0; i < bubbles.size(); i++) {
            ((Bubble) bubbles.elementAt(i)).draw(g);
        }
        for (int i = 0; i < poppedBubbles.size(); i++) {
            ((Bubble) poppedBubbles.elementAt(i)).draw(g);
        }
        // The pointer sits on the bottom edge, centred on the cursor x; the popup above it lasts
        // one frame per fire press because showPopup is cleared as soon as it is drawn.
        g.drawImage(bubbleImage, cursorPos[0] - bubbleImage.getWidth() / 2, getHeight() - bubbleImage.getHeight(), 20);
        if (showPopup) {
            showPopup = false;
            g.drawImage(popupImage, cursorPos[0] - bubbleImage.getWidth() / 2, getHeight() - bubbleImage.getHeight() - popupImage.getHeight(), 20);
        }
        g.drawImage(targetImage, cursorPos[0] - targetImage.getWidth() / 2, cursorPos[1] - targetImage.getHeight() / 2, 20);
        ((GameCanvas) getCanvas()).drawHud(g);
        drawStatus(g);
    }

    protected void checkExit() {
        if (getState() == 10) {
            release();
        }
    }

    protected void updateGame() {
        if (getState() == 2) {
            // Timed spawns happen only while some bubbles remain, so a cleared field stays
            // cleared. nextSpawnTime starts at the load time, so the first timed spawn comes on
            // the first update in state 2.
            if (System.currentTimeMillis() >= nextSpawnTime && bubbles.size() > 0) {
                spawnBubble();
                nextSpawnTime = System.currentTimeMillis() + spawnDelays[getLevel()];
            }
            for (int i = 0; i < bubbles.size(); i++) {
                ((Bubble) bubbles.elementAt(i)).update();
            }
            for (int i = 0; i < poppedBubbles.size(); i++) {
                ((Bubble) poppedBubbles.elementAt(i)).update();
            }
            if (frameCounter < waveInterval) {
                frameCounter++;
            } else {
                // pick a new random blink interval within waveRange
                waveInterval = Math.abs(random.nextInt()) % (waveRange[1] - waveRange[0]) + waveRange[0];
                frameCounter = 0;
            }
        }
    }

    public int getLoadingPercent() {
        return loadingPercent;
    }

    private void loadIntroText() {
        ResourceFile intro = getCanvas().getMidlet().getResources();
        // Girl 0 reads the -girla resource and girl 1 reads -girlb; an IOException is printed and
        // the keys are still read, and other values load no texts.
        if (girlIndex == 0) {
            try {
                intro.open("-girla");
            } catch (IOException e) {
                e.printStackTrace();
            }
            girlAPlayIntro = intro.getString("BUBBLE_GIRLA_PLAYINTRO");
            girlAKeyIntro = intro.getString("BUBBLE_GIRLA_KEYINTRO");
            girlAWinText = intro.getString("BUBBLE_GIRLA_WIN");
            girlALoseText = intro.getString("BUBBLE_GIRLA_LOSE");
            intro.close();
        } else if (girlIndex == 1) {
            try {
                intro.open("-girlb");
            } catch (IOException e) {
                e.printStackTrace();
            }
            girlBPlayIntro = intro.getString("BUBBLE_GIRLB_PLAYINTRO");
            girlBKeyIntro = intro.getString("BUBBLE_GIRLB_KEYINTRO");
            girlBWinText = intro.getString("BUBBLE_GIRLB_WIN");
            girlBLoseText = intro.getString("BUBBLE_GIRLB_LOSE");
            intro.close();
        }

    }

    protected void load() {
        loadIntroText();
        // Intro texts must be set before super.load() and result texts after it.
        String[] introTexts = getIntroTexts(girlIndex);
        setIntroTexts(introTexts[0], introTexts[1]);
        super.load();
        if (isRetry()) {
            if (girlIndex == 0) {
                setAltResultTexts(girlAWinText, girlALoseText);
            } else {
                setAltResultTexts(girlBWinText, girlBLoseText);
            }
        } else if (girlIndex == 0) {
            setResultTexts(girlAWinText, girlALoseText);
        } else {
            setResultTexts(girlBWinText, girlBLoseText);
        }
        // The cursor starts at the screen centre; minY comes from the canvas and is the top clamp
        // in moveCursor.
        cursorPos[0] = getWidth() / 2;
        cursorPos[1] = getHeight() / 2;
        minY = ((GameCanvas) getCanvas()).getMinY();
        loadingPercent = 10;
        // Stream order: an integer, a skipped section, an integer, then the bubble, pointer,
        // popup, background, marker and target images, an integer, and the pop sound.
        assetLoader.readInt();
        assetLoader.skipSection();
        assetLoader.readInt();
        Bubble.setImage(loadImage(assetLoader.readBytes()));
        loadingPercent = 30;
        bubbleImage = loadImage(assetLoader.readBytes());
        popupImage = loadImage(assetLoader.readBytes());
        loadingPercent = 50;
        background = loadImage(assetLoader.readBytes());
        markerImage = loadImage(assetLoader.readBytes());
        loadingPercent = 70;
        targetImage = loadImage(assetLoader.readBytes());
        assetLoader.readInt();
        // The song is registered under the same path that popBubble later passes to
        // playSound.
        addSound(songPaths[girlIndex][0], createSound(assetLoader.readBytes()));
        assetLoader.reset();
        assetLoader = null;
        loadingPercent = 90;
        // spawnBubble reads Bubble.getWidth and getHeight, so it runs after Bubble.setImage.
        spawnBubbles();
        loadingPercent = 100;
        // With a bubble 20 pixels wide the reach is 10 + 5 = 15, so popRadiusSq = 225.
        popRadiusSq = (Bubble.getWidth() / 2 + 5) * (Bubble.getWidth() / 2 + 5);
        nextSpawnTime = System.currentTimeMillis();
    }

    protected void handleKey(int code, long when) {
        // Fire (-5) pops and shows the popup even when nothing is in reach; every key still
        // reaches super.handleKey, in every state.
        if (getState() == 2 && code == -5) {
            popBubble();
            showPopup = true;
        }
        super.handleKey(code, when);
    }

    private void moveCursor(int dx, int dy) {
        cursorPos[0] += dx;
        cursorPos[1] += dy;
        // Y is clamped to minY..maxY and x to 0..width; if minY exceeded 160, the maxY check runs
        // last and wins.
        if (cursorPos[1] < minY) {
            cursorPos[1] = minY;
        }
        if (cursorPos[1] > maxY) {
            cursorPos[1] = maxY;
        }
        if (cursorPos[0] < 0) {
            cursorPos[0] = 0;
        }
        if (cursorPos[0] > getWidth()) {
            cursorPos[0] = getWidth();
        }
    }

    protected void handleInput(boolean[] keyState) {
        // Each held key moves the cursor 7 pixels per update and keys combine: 12 and 14 together
        // move (-7, -7), the same as key 1 alone. super.handleInput runs in every state.
        if (getState() == 2) {
            if (keyState[12]) {
                moveCursor(0, -7);
            }
            if (keyState[13]) {
                moveCursor(0, 7);
            }
            if (keyState[14]) {
                moveCursor(-7, 0);
            }
            if (keyState[15]) {
                moveCursor(7, 0);
            }
            if (keyState[1]) {
                moveCursor(-7, -7);
            }
            if (keyState[3]) {
                moveCursor(7, -7);
            }
            if (keyState[7]) {
                moveCursor(-7, 7);
            }
            if (keyState[9]) {
                moveCursor(7, 7);
            }
        }
        super.handleInput(keyState);
    }

    private void popBubble() {
        // only the first bubble within reach of the cursor is considered
        for (int i = 0; i < bubbles.size(); i++) {
            Bubble b = (Bubble) bubbles.elementAt(i);
            int dx = cursorPos[0] - b.getX();
            int dy = cursorPos[1] - b.getY();
            // For example, a cursor 9 pixels right of and 12 below a bubble gives 81 + 144 = 225,
            // which is within reach when popRadiusSq is 225.
            if (dx * dx + dy * dy <= popRadiusSq) {
                // A bubble in reach moves to poppedBubbles only when pop() returns true. Otherwise
                // the press changes nothing. Removing while iterating is harmless because the loop
                // breaks right after.
                if (b.pop()) {
                    bubbles.removeElement(b);
                    poppedBubbles.addElement(b);
                    playSound(songPaths[girlIndex][0]);
                }
                break;
            }
        }

    }

    /**
     * Vector.removeElement leaves the list unchanged if the bubble is not in it.
     */
    void removePopped(Bubble bubble) {
        poppedBubbles.removeElement(bubble);

    }

    /**
     * super.release runs first; Bubble.releaseImages drops the shared bubble image.
     */
    protected void release() {
        super.release();
        background = null;

        bubbleImage = null;

        markerImage = null;

        targetImage = null;

        popupImage = null;

        Bubble.releaseImages();
        girlAPlayIntro = null;

        girlAKeyIntro = null;

        girlAWinText = null;

        girlALoseText = null;

        girlBPlayIntro = null;

        girlBKeyIntro = null;

        girlBWinText = null;

        girlBLoseText = null;

        System.gc();
    }

    public int getStatus() {
        // Both lists must be empty, so the win waits until the last popped bubble is removed from
        // poppedBubbles; a timeout with only popped bubbles left returns 0.
        if (bubbles.size() == 0 && poppedBubbles.size() == 0) {
            return 1;

        }
        if (getTimer().getRemaining() <= 0 && bubbles.size() > 0) {
            return -1;

        }
        return 0;

    }

    public void onPause() {
    }

    public void startLevel() {
        // At level 0 no bubbles are placed here.
        if (getLevel() != 0) {
            spawnBubbles();

        }
        setTimeLimit(timeLimitMs);

    }

    protected void resetTimer() {
        super.resetTimer();
        getTimer().reset();

    }

    private void spawnBubble() {
        // Offsets come from random.nextInt() % span, folded to 0..span-1 by Math.abs, so the
        // bubble must be narrower than 70 and shorter than 98 for a positive span. With a 20 x 20
        // bubble, x falls in 62..111 and y in 69..146.
        int vpWidth = spawnRanges[2] - Bubble.getWidth();
        int x = Math.abs(random.nextInt() % vpWidth) + Bubble.getWidth() / 2 + spawnRanges[0];
        int vpHeight = spawnRanges[3] - Bubble.getHeight();
        int y = Math.abs(random.nextInt() % vpHeight) + Bubble.getHeight() / 2 + spawnRanges[1];
        bubbles.addElement(new Bubble(x, y, this));
    }

    private void spawnBubbles() {
        // Clearing first makes repeated calls replace rather than add; the counts are 40, 55 and
        // 70 for levels 0 to 2.
        bubbles.removeAllElements();
        poppedBubbles.removeAllElements();
        for (int i = 0; i < bubbleCountByLevel[getLevel()]; i++) {
            spawnBubble();
        }

    }

    protected int getExitIndex() {
        // A win, status 1, selects row 0 and the next level's levelTimes entry; anything else
        // selects row 1 and the current level's entry.
        boolean idx = getStatus() != 1;
        keyTable[(idx ? 1 : 0)][5] = levelTimes[getLevel() + (getStatus() == 1 ? 1 : 0)];
        return idx ? 1 : 0;

    }

    public void restart() {
        // Resets the time, the spawn clock, the cursor and the bubbles, but not the blink counter
        // or the popup flag.
        setTimeLimit(timeLimitMs);
        nextSpawnTime = System.currentTimeMillis();
        cursorPos[0] = getWidth() / 2;
        cursorPos[1] = getHeight() / 2;
        spawnBubbles();

    }
}
