/*
 * Runs a pipe mini-game scene in which pipes appear in nine slots, every open pipe makes the water
 * climb the screen, and the player picks a slot with keypad digits to use one of two tools, each
 * with a limited number of uses. updateGame advances spawning, pipe timers, water drainage and the
 * animation phase on each call in scene state 2. handleKey and chooseSlot apply the player's
 * choice. paint draws everything back to front, and several of its draw helpers also step their
 * own animations. pipeState is the per-slot record shared by updating, input and drawing. The
 * constructor sets the constants and the first level, load reads images and sounds from the asset
 * loader in a fixed order, and getStatus reports whether the level goes on or how it ended.
 */
package com.al.VGirl3.pipegame;

import com.al.VGirl3.scene.GameScene;
import com.al.VGirl3.GameCanvas;
import com.al.engine.core.ResourceFile;
import com.al.engine.core.AssetLoader;
import com.al.engine.core.BitmapFont;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class PipeGameScreen extends GameScene {
	public static String[] pipeImagePaths = { "/pipes_1.png", "/pipes_2.png",
			"/pipes_3.png", "/pipes_4.png", "/pipes_5.png", "/pipes_6.png",
			"/pipes_7.png", "/pipes_8.png", "/pipes_9.png", "/pipes_10.png",
			"/pipes_11.png", "/pipes_12.png", "/pipes_13.png", "/pipes_14.png",
			"/pipes_15.png", "/pipes_16.png", "/pipes_17.png", "/pipes_18.png",
			"/pipes_19.png", "/pipes_20.png", "/pipes_21.png", "/pipes_22.png",
			"/pipes_23.png" };
	/**
	 * Sounds are registered under these keys in load and played by index: 0 when a closed pipe
	 * opens by itself, 1 for a missed or refused choice, 2 when updateGame spawns a pipe.
	 */
	public static String[] pipeMusicPaths = { "/pipes_1.mid", "/pipes_2.mid",
			"/pipes_3.mid" };
	public String playIntroMessage;
	public String keyIntroMessage;
	public String winMessage;
	public String loseMessage;
	/**
	 * Rises from 10 to 100 while load runs and is reported through getLoadingPercent.
	 */
	private int loadingPercent;
	private BitmapFont textDrawer;
	private final Random random = new Random();
	private final byte lifeLimit;
	private final byte stageCount;
	private final long[] timeLimits;
	private final int[] leftQuotas;
	private final int[] rightQuotas;
	private final long fadeDelay;
	private final long[] spawnIntervals;
	private final long[] pipeLifetimes;
	private final int hudColor;
	private final int whiteColor;
	private final byte leftSide;
	private final byte rightSide;
	private final int modeCount;
	private final int[] rightFlashOffset;
	private final int flashLift;
	private final byte unusedByteA;
	private final byte unusedByteB;
	private final int[] baseSpeeds;
	private final int[] fastSpeeds;
	private final int[] frameCounts;
	private final int unusedCount;
	private final long unusedDelay2;
	private final int[] maxActivePipes;
	private final byte unusedByteC;
	private final byte unusedByteD;
	private final byte unusedByteE;
	private final int unusedWidth;
	private final int screenRefHeight;
	private final int[] startWaterLevels;
	private final long[] waterDrains;
	private final int retryThreshold;
	private final int highWaterMark;
	private final int midWaterMark;
	private final int lowWaterMark;
	private final int[] hudBaseOffset;
	private final int[] hudBarPos;
	private final int[] leftIconPos;
	private final int[] leftCountPos;
	private final int[] rightIconPos;
	private final int[] rightCountPos;
	private final int[] counterIconPos;
	private final int[][] modeButtonPos;
	private final int hudBarWidth;
	private final int hudBarHeight;
	private final int unusedHudGap;
	private final long unusedPeriod;
	private final int[][] phase0Pos;
	private final int[][] phase0Src;
	private final int[][] phase0Size;
	private final int[][] phase1Pos;
	private final int[][] phase1Src;
	private final int[][] phase1Size;
	private final int[][] pipeOffsets;
	private final int[][] pipeNumberPos;
	private final int[] pipeNumberOffset;
	private final int[][] splashSrc;
	private final int[][] splashSize;
	private final int[][] splashOffset;
	private final int[][] splashPos;
	private final int[][] characterPos;
	private final int[][] splashPosAlias;
	private final int[] characterOffset;
	private final int unusedOne;
	private final int characterStartX;
	private final int unusedZero;
	private final int unusedScore;
	private final int unusedOneB;
	private final int unusedMinus;
	private int resetCounter;
	private int screenOffsetY;
	/**
	 * Tool chosen with key 0, either leftSide (0) or rightSide (1). displayedSide copies it only
	 * once any running feedback has ended, so the HUD and feedback keep showing the tool that was
	 * actually used.
	 */
	private int selectedSide;
	/**
	 * 0 until the water passes above midWaterMark, 1 after that; selects the strip image, its
	 * frame tables and the entry of baseSpeeds, fastSpeeds and frameCounts.
	 */
	private byte phase;
	private int stripFrame;
	private long stripTime;
	private long stripDelay;
	private int stripDirection;
	private long unusedTime;
	/**
	 * Screen y of the water surface before screenOffsetY is added; play only ever lowers it, so
	 * the water climbs while pipes stay open.
	 */
	private int waterLevel;
	private int[] frameIndex;
	private long waterDrain;
	/**
	 * Per slot: 0 empty, 1 shown and closed, 2 open. Open slots are drawn with a splash and drive
	 * drainage and the wobble.
	 */
	private int[] pipeState;
	private int activePipeLimit;
	private int selectedSlot;
	private boolean flashing;
	private int flashTicks;
	private long feedbackStart;
	private boolean feedbackActive;
	private boolean wrongAnswer;
	private int rightCount;
	private int leftCount;
	private int displayedSide;
	/**
	 * Per-slot time of the last splash frame step, compared with frameDelay.
	 */
	private long[] frameTimes;
	private long frameDelay;
	private long spawnInterval;
	private long lastSpawnTime;
	/**
	 * Time each slot entered state 1, checked against pipeLifetimes to reopen it.
	 */
	private long[] pipeStartTimes;
	private long[] pipeActionTimes;
	private long lastTick;
	/**
	 * Carries leftover drain from one second to the next; each full 1000 gathered lowers
	 * waterLevel by one pixel.
	 */
	private long drainAccum;
	private long unusedTimeB;
	private int blinkTick;
	private boolean blinkOn;
	private int characterX;
	private byte characterDir;
	private long unusedTimeC;
	private int waterWobble;
	private int wobbleDir;
	private Image backgroundImage;
	private Image modeImageLeft;
	private Image leftIcon;
	private Image modeImageRight;
	private Image rightIcon;
	private Image phase0Strip;
	private Image phase1Strip;
	private Image waterTop;
	private Image waterTile;
	private Image[] pipeImages;
	private Image[] splashImages;
	private Image characterImage;
	private Image warningImage;
	private Image counterImage;
	private Sprite characterSprite;

	public PipeGameScreen(String name, BitmapFont renderer,
			AssetLoader loader) {
		// One int is read from the loader for the superclass before the loader is stored and reset
		// below.
		super(name, "", "", 3, loader.readInt());
		this.lifeLimit = 3;
		this.stageCount = 3;
		// Arrays with three entries are per level and indexed by getLevel() or the level argument,
		// so levels run from 0 to 2.
		this.timeLimits = new long[] { 60000L, 60000L, 60000L };
		this.leftQuotas = new int[] { 25, 35, 50 };
		this.rightQuotas = new int[] { 25, 35, 50 };
		this.fadeDelay = 300L;
		this.spawnIntervals = new long[] { 2500L, 2250L, 2000L };
		this.pipeLifetimes = new long[] { 5000L, 5000L, 5000L };
		this.hudColor = 1141863;
		this.whiteColor = 16777215;
		this.leftSide = 0;
		this.rightSide = 1;
		this.modeCount = 2;
		this.rightFlashOffset = new int[] { -2, -2 };
		this.flashLift = -3;
		this.unusedByteA = 0;
		this.unusedByteB = 1;
		// These two-entry tables are indexed by phase: strip frame delay in ms at normal speed, at
		// fast speed, and the number of strip frames.
		this.baseSpeeds = new int[] { 1000, 250 };
		this.fastSpeeds = new int[] { 500, 80 };
		this.frameCounts = new int[] { 2, 3 };
		this.unusedCount = 4;
		this.unusedDelay2 = 250L;
		this.maxActivePipes = new int[] { 4, 5, 6 };
		this.unusedByteC = 0;
		this.unusedByteD = 1;
		this.unusedByteE = 2;
		this.unusedWidth = 176;
		this.screenRefHeight = 220;
		// Water starts at y 170 on level 0 and y 150 on level 2, so later levels leave less room
		// before retryThreshold.
		this.startWaterLevels = new int[] { 170, 160, 150 };
		// Drain per open pipe per second in thousandths of a pixel: at 800, one open pipe lowers
		// waterLevel by 4 pixels every 5 seconds.
		this.waterDrains = new long[] { 800L, 700L, 700L };
		// Thresholds compared with waterLevel: below 18 getStatus returns -2, below 110 phase 1
		// starts, and the range 111 to 150 or anything at or under 70 speeds up the strip.
		this.retryThreshold = 18;
		this.highWaterMark = 150;
		this.midWaterMark = 110;
		this.lowWaterMark = 70;
		// Each HUD y below adds hudBaseOffset[1], so changing it moves the whole bar; with 10 the
		// bar itself sits at y 180.
		this.hudBaseOffset = new int[] { 0, 10 };
		this.hudBarPos = new int[] {
				4,
				170 + this.hudBaseOffset[1] } ;
		this.leftIconPos = new int[] {
				9,
				174 + this.hudBaseOffset[1] };
		this.leftCountPos = new int[] {
				32,
				177 + this.hudBaseOffset[1] };
		this.rightIconPos = new int[] {
				84,
				174 + this.hudBaseOffset[1] };
		this.rightCountPos = new int[] {
				111,
				177 + this.hudBaseOffset[1] };
		this.counterIconPos = new int[] {
				57,
				168 + this.hudBaseOffset[1] };
		this.modeButtonPos = new int[][] { { 48, 152 + this.hudBaseOffset[1] },
				{ 48, 158 + this.hudBaseOffset[1] } } ;
		this.hudBarWidth = 133;
		this.hudBarHeight = 22;
		this.unusedHudGap = 5;
		this.unusedPeriod = 1000L;
		// Frame tables indexed by stripFrame: phase 0 draws one of two 66x52 cells and phase 1 one
		// of three 74x114 cells, each at its own screen spot.
		this.phase0Pos = new int[][] { { 18, 80 }, { 18, 80 } } ;
		this.phase0Src = new int[][] { { 0, 0 }, { 66, 0 } } ;
		this.phase0Size = new int[][] { { 66, 52 }, { 66, 52 } } ;
		this.phase1Pos = new int[][] { { 18, 18 }, { 22, 14 }, { 25, 19 } } ;
		this.phase1Src = new int[][] { { 0, 0 }, { 74, 0 }, { 148, 0 } } ;
		this.phase1Size = new int[][] { { 74, 114 }, { 74, 114 },
				{ 74, 114 } } ;
		// per-pipe corrections applied to the pipe, splash and feedback positions
		this.pipeOffsets = new int[][] { { -1, 0 }, { 4, 0 }, { 0, 5 },
				{ 0, 11 }, { -3, 11 }, { -4, 15 }, { 16, -18 }, { 8, 2 },
				{ 0, 9 } } ;
		// Top-left of each slot's pipe image, also the base for its level-0 number; slot 0 lands
		// at (23, 47).
		this.pipeNumberPos = new int[][] {
				{ 24 + this.pipeOffsets[0][0], 47 + this.pipeOffsets[0][1] },
				{ 73 + this.pipeOffsets[1][0], 44 + this.pipeOffsets[1][1] },
				{ 148 + this.pipeOffsets[2][0], 37 + this.pipeOffsets[2][1] },
				{ 19 + this.pipeOffsets[3][0], 83 + this.pipeOffsets[3][1] },
				{ 83 + this.pipeOffsets[4][0], 79 + this.pipeOffsets[4][1] },
				{ 154 + this.pipeOffsets[5][0], 74 + this.pipeOffsets[5][1] },
				{ 8 + this.pipeOffsets[6][0], 170 + this.pipeOffsets[6][1] },
				{ 70 + this.pipeOffsets[7][0], 143 + this.pipeOffsets[7][1] },
				{ 147 + this.pipeOffsets[8][0], 135 + this.pipeOffsets[8][1] } } ;
		this.pipeNumberOffset = new int[] { -6, 0 };
		// Rows 0 and 1 are cells of splashImages[0], rows 2 and 3 of splashImages[1]. splashOffset
		// is subtracted from splashPos, so row 2 at slot 0 draws at (30 - 28, 54 - 25) = (2, 29).
		this.splashSrc = new int[][] { { 0, 0 }, { 14, 0 }, { 0, 0 },
				{ 49, 0 } } ;
		this.splashSize = new int[][] { { 15, 13 }, { 36, 36 }, { 50, 54 },
				{ 72, 69 } } ;
		this.splashOffset = new int[][] { { 9, 5 }, { 23, 18 }, { 28, 25 },
				{ 42, 38 } } ;
		this.splashPos = new int[][] {
				{ 31 + this.pipeOffsets[0][0], 54 + this.pipeOffsets[0][1] },
				{ 80 + this.pipeOffsets[1][0], 53 + this.pipeOffsets[1][1] },
				{ 153 + this.pipeOffsets[2][0], 46 + this.pipeOffsets[2][1] },
				{ 22 + this.pipeOffsets[3][0], 91 + this.pipeOffsets[3][1] },
				{ 87 + this.pipeOffsets[4][0], 84 + this.pipeOffsets[4][1] },
				{ 158 + this.pipeOffsets[5][0], 80 + this.pipeOffsets[5][1] },
				{ 12 + this.pipeOffsets[6][0], 172 + this.pipeOffsets[6][1] },
				{ 75 + this.pipeOffsets[7][0], 149 + this.pipeOffsets[7][1] },
				{ 151 + this.pipeOffsets[8][0], 139 + this.pipeOffsets[8][1] } } ;
		// Anchor for the tool image drawn as feedback on the chosen slot.
		this.characterPos = new int[][] {
				{ 24 + this.pipeOffsets[0][0], 45 + this.pipeOffsets[0][1] },
				{ 73 + this.pipeOffsets[1][0], 45 + this.pipeOffsets[1][1] },
				{ 148 + this.pipeOffsets[2][0], 41 + this.pipeOffsets[2][1] },
				{ 15 + this.pipeOffsets[3][0], 82 + this.pipeOffsets[3][1] },
				{ 82 + this.pipeOffsets[4][0], 79 + this.pipeOffsets[4][1] },
				{ 154 + this.pipeOffsets[5][0], 74 + this.pipeOffsets[5][1] },
				{ 7 + this.pipeOffsets[6][0], 169 + this.pipeOffsets[6][1] },
				{ 74 + this.pipeOffsets[7][0], 142 + this.pipeOffsets[7][1] },
				{ 147 + this.pipeOffsets[8][0], 134 + this.pipeOffsets[8][1] } } ;
		// Refers to the same array as splashPos, not a copy.
		this.splashPosAlias = splashPos;
		this.characterOffset = new int[] { -7, -4 };
		this.unusedOne = 1;
		this.characterStartX = 37;
		this.unusedZero = 0;
		this.unusedScore = 500;
		this.unusedOneB = 1;
		this.unusedMinus = -5;
		// Every per-slot array holds nine entries, one for each keypad digit 1 to 9.
		this.frameIndex = new int[9];
		this.pipeState = new int[9];
		this.frameTimes = new long[9];
		this.pipeStartTimes = new long[9];
		this.pipeActionTimes = new long[9];
		this.pipeImages = new Image[9];
		this.splashImages = new Image[2];
		this.textDrawer = renderer;
		this.screenOffsetY = 0;
		// resetState must run before startLevel so that getLevel() is 0 when the first level's
		// values are read.
		resetState();
		startLevel(getLevel());
		this.assetLoader = loader;
		this.assetLoader.reset();
		// Column 5 of each row is overwritten in getExitIndex.
		setSpeedTable(new int[][] { { 10, 10, 10, 10, 10, 0 },
				{ -10, -10, -10, -10, -10, 0 } } );
	}

	/**
	 * Later calls draw over earlier ones, so the water covers pipes and splashes below its
	 * surface, while numbers, feedback and the HUD stay on top. drawWaterStrip, drawSplashes,
	 * drawWater, drawCharacter and drawFeedback also step their animations, so each paint changes
	 * state.
	 */
	protected void paint(Graphics graphics) {
		drawBackground(graphics);
		drawPipes(graphics);
		drawWaterStrip(graphics);
		drawSplashes(graphics);
		drawWater(graphics);
		drawCharacter(graphics);
		drawPipeNumbers(graphics);
		drawFeedback(graphics);
		drawHud(graphics);
		((GameCanvas) getCanvas()).drawSoftKeys(graphics);
		drawStatus(graphics);
	}

	/**
	 * Scene state 10 drops all loaded images through release.
	 */
	protected void checkExit() {
		if (getState() == 10)
			release();
	}

	/**
	 * Does nothing outside scene state 2, so drainage, spawning and pipe timers stop whenever the
	 * scene leaves that state.
	 */
	protected void updateGame() {
		if (getState() == 2) {
			long now = System.currentTimeMillis();
			// every open pipe drains water once per second
			if (now - this.lastTick > 1000L) {
				// Example with two open pipes at drain 800 and drainAccum 0: the first adds 800,
				// the second reaches 1600 and keeps 600 while waterLevel drops by 1. In the next
				// second, 1400 and then 1200 each drop it again.
				for (int k = 0; k < 9; k++)
					if (this.pipeState[k] == 2) {
						this.drainAccum += this.waterDrain;
						if (this.drainAccum > 1000L) {
							this.drainAccum -= 1000L;
							this.waterLevel -= 1;
						}
					}
				this.lastTick = now;
			}
			// adjustSpeed runs before the phase check, so on the call where the water crosses
			// midWaterMark, setPhase replaces any fast delay with baseSpeeds[1].
			adjustSpeed();
			updateFeedback();
			if ((this.waterLevel < this.midWaterMark) && (this.phase != 1)) {
				setPhase((byte) 1);
			}
			// Counts slots in state 1 or 2 against activePipeLimit.
			int j = 0;
			for (int i = 0; i < 9; i++) {
				if (this.pipeState[i] <= 0)
					continue;
				j++;
			}
			if ((j < this.activePipeLimit)
					&& (now - this.lastSpawnTime > this.spawnInterval)) {
				// If the random slot is taken, this call spawns nothing and lastSpawnTime stays
				// put, so another slot is tried on the next call.
				int m = Math.abs(this.random.nextInt()) % 9;
				if (this.pipeState[m] == 0) {
					// On level 0 new pipes appear closed and give the player pipeLifetimes before
					// opening; on later levels they open at once.
					if (getLevel() == 0)
						this.pipeState[m] = 1;
					else {
						this.pipeState[m] = 2;
					}
					this.pipeStartTimes[m] = now;
					this.lastSpawnTime = now;
					playSound(pipeMusicPaths[2]);
				}
			}
			long elapsed;
			// Closed pipes reopen by themselves 5000 ms after pipeStartTimes. The left tool resets
			// that time through setPipeState, so a pipe closed with it opens again 5 s later.
			for (int n = 0; n < 9; n++) {
				if (this.pipeState[n] != 1)
					continue;
				elapsed = now - this.pipeStartTimes[n];
				if (elapsed > this.pipeLifetimes[getLevel()]) {
					setPipeState(n, (byte) 2);
					playSound(pipeMusicPaths[0]);
				}
			}
		}
	}

	public int getLoadingPercent() {
		return this.loadingPercent;
	}

	/**
	 * Keys are handled here only in scene state 2; other states pass to the superclass. Digits 1
	 * to 9 (codes 49 to 57) pick slots 0 to 8, the numbers drawn on level 0, and the negative
	 * codes share slots 1, 7, 3, 4 and 5 with digits 2, 8, 4, 5 and 6.
	 */
	protected void handleKey(int keyCode, long time) {
		switch (getState()) {
		case 2:
			switch (keyCode) {
			case 50:
			case -1:
				chooseSlot(1);
				break;
			case 56:
			case -2:
				chooseSlot(7);
				break;
			case 52:
			case -3:
				chooseSlot(3);
				break;
			case 53:
			case -5:
				chooseSlot(4);
				break;
			case 54:
			case -4:
				chooseSlot(5);
				break;
			// Key 0 switches the tool. While feedback shows, displayedSide keeps the old one until
			// updateFeedback copies the new value.
			case 48:
				if (selectedSide == 0)
					selectedSide = 1;
				else {
					selectedSide = 0;
				}
				if (this.feedbackActive == true)
					break;
				this.displayedSide = selectedSide;
				break;
			case 49:
				chooseSlot(0);
				break;
			case 51:
				chooseSlot(2);
				break;
			case 55:
				chooseSlot(6);
				break;
			case 57:
				chooseSlot(8);
			}

			break;
		default:
			super.handleKey(keyCode, time);
		}
	}

	/**
	 * Accepts one choice per feedback period; while feedbackActive is set, calls return at once
	 * for fadeDelay (300 ms). The left tool closes an open pipe (2 to 1) and the right tool
	 * removes a closed one (1 to 0). A miss plays the error sound and still spends a use, while a
	 * tool with no uses left only plays the sound. Example: left tool, leftCount 25, open slot 4
	 * becomes state 1, leaving 24 and playing nothing.
	 */
	public void chooseSlot(int slot) {
		if (this.feedbackActive)
			return;
		this.selectedSlot = slot;
		// flashing starts true, so the first feedback frame uses the flashing layout and drawHud
		// lifts the button by flashLift.
		this.flashing = true;
		this.feedbackStart = System.currentTimeMillis();
		this.displayedSide = selectedSide;
		if (selectedSide == 0)
			if (leftCount <= 0) {
				playSound(pipeMusicPaths[1]);
				this.feedbackActive = true;
				this.wrongAnswer = true;
			} else if (pipeState[slot] == 2) {
				setPipeState(slot, (byte) 1);
				this.feedbackActive = true;
				this.wrongAnswer = false;
				leftCount -= 1;
			} else {
				playSound(pipeMusicPaths[1]);
				this.feedbackActive = true;
				this.wrongAnswer = true;
				leftCount -= 1;
			}
		else if (this.selectedSide == 1)
			if (rightCount <= 0) {
				playSound(pipeMusicPaths[1]);
				this.feedbackActive = true;
				this.wrongAnswer = true;
			} else if (pipeState[slot] == 1) {
				setPipeState(slot, (byte) 0);
				this.feedbackActive = true;
				this.wrongAnswer = false;
				rightCount -= 1;
			} else {
				playSound(pipeMusicPaths[1]);
				this.feedbackActive = true;
				this.wrongAnswer = true;
				rightCount -= 1;
			}
	}

	protected void onTimerTick(int[] values, long[] times,
			int count) {
	}

	protected void handleInput(boolean[] keys) {
		super.handleInput(keys);
	}

	/**
	 * An IOException from open is only printed; the getString calls and close still run
	 * afterwards.
	 */
	protected void loadStrings() {
		ResourceFile resourceFile = getCanvas().getMidlet().getResources();
		try {
			resourceFile.open("-girlc");
		} catch (IOException e) {
			e.printStackTrace();
		}
		this.playIntroMessage = resourceFile.getString("PIPE_PLAYINTRO");
		this.keyIntroMessage = resourceFile.getString("PIPE_KEYINTRO");
		this.winMessage = resourceFile.getString("PIPE_WIN");
		this.loseMessage = resourceFile.getString("PIPE_LOSE");
		resourceFile.close();
	}

	/**
	 * Progress climbs from 10 to 100 as groups of assets arrive, and a retry gets the other pair
	 * of result texts. The loader is reset and its reference cleared at the end, so every asset
	 * read has to happen inside this method.
	 */
	protected void load() {
		loadStrings();
		setIntroTexts(this.playIntroMessage, this.keyIntroMessage);
		this.loadingPercent = 10;
		super.load();
		if (isRetry())
			setAltResultTexts(this.winMessage, this.loseMessage);
		else
			setResultTexts(this.winMessage, this.loseMessage);
		this.loadingPercent = 30;
		this.assetLoader.readInt();
		this.assetLoader.skipSection();
		// The readBytes calls below must follow the order of entries in the asset pack. Inserting
		// or dropping one shifts every later image.
		this.assetLoader.readInt();
		this.backgroundImage = loadImage(this.assetLoader.readBytes());
		this.loadingPercent = 40;
		this.modeImageLeft = loadImage(this.assetLoader.readBytes());
		this.leftIcon = loadImage(this.assetLoader.readBytes());
		this.modeImageRight = loadImage(this.assetLoader.readBytes());
		this.rightIcon = loadImage(this.assetLoader.readBytes());
		this.loadingPercent = 50;
		this.phase0Strip = loadImage(this.assetLoader.readBytes());
		this.phase1Strip = loadImage(this.assetLoader.readBytes());
		this.loadingPercent = 60;
		// Source for the water surface, turned into the translucent waterTop below.
		Image image = loadImage(this.assetLoader.readBytes());
		int[] pixels = new int[image.getWidth()
				* image.getHeight()];
		image.getRGB(pixels, 0,
				image.getWidth(), 0, 0,
				image.getWidth(), image
						.getHeight());
		// lower the alpha so the water surface is drawn translucent
		for (int i = 0; i < pixels.length; i++)
			pixels[i] &= 0xe0ffffff;
		// After the mask, alpha is at most 0xE0: an opaque pixel (0xFF) becomes 0xE0 and a
		// transparent one stays 0, with colour bits untouched. The final true keeps that alpha
		// when drawing.
		this.waterTop = Image.createRGBImage(pixels,
				image.getWidth(), image
						.getHeight(), true);
		this.waterTile = loadImage(this.assetLoader.readBytes());
		this.loadingPercent = 80;
		// Nine pipe images, read in slot order.
		for (int j = 0; j < this.pipeImages.length; j++)
			this.pipeImages[j] = loadImage(this.assetLoader.readBytes());
		this.loadingPercent = 90;
		this.splashImages[0] = loadImage(this.assetLoader.readBytes());
		this.splashImages[1] = loadImage(this.assetLoader.readBytes());
		this.warningImage = loadImage(this.assetLoader.readBytes());
		this.loadingPercent = 100;
		this.characterImage = loadImage(this.assetLoader.readBytes());
		this.counterImage = loadImage(this.assetLoader.readBytes());
		// The frame size is the whole image, so the sprite has one frame and only its transform
		// changes.
		this.characterSprite = new Sprite(this.characterImage,
				this.characterImage.getWidth(), this.characterImage.getHeight());
		// Layout coordinates assume a 220-pixel-high screen, and the difference is added to every
		// y: on a 208-pixel screen all drawing moves up 12 pixels.
		this.screenOffsetY = (getHeight() - this.screenRefHeight);
		this.assetLoader.readInt();
		// Sounds are stored under the pipeMusicPaths keys that playSound later looks up.
		addSound(pipeMusicPaths[0], createSound(this.assetLoader.readBytes()));
		addSound(pipeMusicPaths[1], createSound(this.assetLoader.readBytes()));
		addSound(pipeMusicPaths[2], createSound(this.assetLoader.readBytes()));
		this.assetLoader.reset();
		this.assetLoader = null;
	}

	/**
	 * Clears the references to every image, the image arrays, the sprite and the strings so they
	 * can be collected, then requests garbage collection.
	 */
	protected void release() {
		super.release();
		this.backgroundImage = null;
		this.modeImageLeft = null;
		this.leftIcon = null;
		this.modeImageRight = null;
		this.rightIcon = null;
		this.phase0Strip = null;
		this.phase1Strip = null;
		this.waterTop = null;
		this.waterTile = null;
		this.pipeImages[0] = null;
		this.pipeImages[1] = null;
		this.pipeImages[2] = null;
		this.pipeImages[3] = null;
		this.pipeImages[4] = null;
		this.pipeImages[5] = null;
		this.pipeImages[6] = null;
		this.pipeImages[7] = null;
		this.pipeImages[8] = null;
		this.pipeImages = null;
		this.splashImages[0] = null;
		this.splashImages[1] = null;
		this.splashImages = null;
		this.characterImage = null;
		this.counterImage = null;
		this.characterSprite = null;
		this.playIntroMessage = null;
		this.keyIntroMessage = null;
		this.winMessage = null;
		this.loseMessage = null;
		System.gc();
	}

	/**
	 * Stops the scene timer, whose remaining time getStatus reads.
	 */
	protected void onPause() {
		getTimer().stop();
	}

	/**
	 * Anchor 20 is Graphics.TOP | Graphics.LEFT, used by every draw call here, so all positions
	 * are top-left corners.
	 */
	private void drawBackground(Graphics graphics) {
		graphics.drawImage(this.backgroundImage, 0, 0 + this.screenOffsetY,
				20);
	}

	private void drawHud(Graphics graphics) {
		graphics.setColor(this.hudColor);
		// Flashing lifts the mode button and counter icon by flashLift (3 px) while feedback
		// blinks.
		graphics.fillRoundRect(this.hudBarPos[0],
				this.hudBarPos[1] + this.screenOffsetY, this.hudBarWidth, this.hudBarHeight, 5, 5);
		int i = 0;
		if (this.flashing == true) {
			i = this.flashLift;
		}
		// displayedSide chooses which tool image sits on the button; a value other than 0 or 1
		// draws none.
		if (this.displayedSide == 0) {
			graphics.drawImage(modeImageLeft,
					this.modeButtonPos[0][0],
					this.modeButtonPos[0][1] + i + this.screenOffsetY, 20);
		} else if (this.displayedSide == 1) {
			graphics.drawImage(modeImageRight,
					this.modeButtonPos[1][0],
					this.modeButtonPos[1][1] + i + this.screenOffsetY, 20);
		}
		graphics.drawImage(counterImage,
				this.counterIconPos[0], this.counterIconPos[1] + i
						+ this.screenOffsetY, 20);
		graphics.drawImage(leftIcon, this.leftIconPos[0],
				this.leftIconPos[1] + this.screenOffsetY, 20);
		graphics.drawImage(rightIcon,
				this.rightIconPos[0], this.rightIconPos[1]
						+ this.screenOffsetY, 20);
		this.textDrawer.setStyle(GameCanvas.styles[0]);
		// Remaining uses are drawn as "x" followed by the count, e.g. "x24".
		this.textDrawer.drawString(graphics,
				new StringBuffer().append("x")
						.append(Integer.toString(leftCount)).toString(),
				this.leftCountPos[0], this.leftCountPos[1]
						+ this.screenOffsetY, 20);
		this.textDrawer
				.drawString(graphics,
						new StringBuffer().append("x")
								.append(Integer.toString(rightCount))
								.toString(), this.rightCountPos[0],
						this.rightCountPos[1] + this.screenOffsetY, 20);
	}

	/**
	 * setPhase and startLevel reset stripFrame to 0 when the phase is set, keeping it inside the
	 * two-row phase 0 tables and the three-row phase 1 tables.
	 */
	private void drawWaterStrip(Graphics graphics) {
		if (getState() == 2) {
			advanceAnimation();
		}
		if (this.phase == 0)
			graphics.drawRegion(this.phase0Strip,
					this.phase0Src[this.stripFrame][0],
					this.phase0Src[this.stripFrame][1],
					this.phase0Size[this.stripFrame][0],
					this.phase0Size[this.stripFrame][1], 0,
					this.phase0Pos[this.stripFrame][0],
					this.phase0Pos[this.stripFrame][1] + this.screenOffsetY, 20);
		else if (this.phase == 1)
			graphics.drawRegion(this.phase1Strip,
					this.phase1Src[this.stripFrame][0],
					this.phase1Src[this.stripFrame][1],
					this.phase1Size[this.stripFrame][0],
					this.phase1Size[this.stripFrame][1], 0,
					this.phase1Pos[this.stripFrame][0],
					this.phase1Pos[this.stripFrame][1] + this.screenOffsetY, 20);
	}

	/**
	 * Steps one frame each time stripDelay ms have passed. Phase 1 goes back and forth as 0, 1, 2,
	 * 1, 0 using stripDirection, and phase 0 cycles 0, 1, 0 by modulo frameCounts[0].
	 */
	private void advanceAnimation() {
		long now = System.currentTimeMillis();
		if (now - this.stripTime > this.stripDelay) {
			if (this.phase == 1) {
				// phase 1 frames play back and forth
				this.stripFrame += this.stripDirection;
				if (this.stripFrame >= this.frameCounts[1] - 1) {
					this.stripFrame = (this.frameCounts[1] - 1);
					this.stripDirection = -1;
				} else if (this.stripFrame <= 0) {
					this.stripFrame = 0;
					this.stripDirection = 1;
				}
			} else {
				this.stripFrame += 1;
				this.stripFrame %= this.frameCounts[this.phase];
			}
			this.stripTime = now;
		}
	}

	/**
	 * Restarts the strip at frame 0 with the new phase's base delay; stripDirection keeps its
	 * value from startLevel.
	 */
	private void setPhase(byte newPhase) {
		this.phase = newPhase;
		this.stripFrame = 0;
		this.stripTime = System.currentTimeMillis();
		this.stripDelay = this.baseSpeeds[this.phase];
	}

	/**
	 * Sets the fast delay when waterLevel is 111 to 150 or at most 70, and never slows down again;
	 * only setPhase and startLevel restore baseSpeeds. On level 0, water starts at 170 with 1000
	 * ms, switches to 500 ms at 150, gets 250 ms from setPhase below 110, then 80 ms at 70.
	 */
	private void adjustSpeed() {
		if (((this.highWaterMark >= this.waterLevel) && (this.waterLevel > this.midWaterMark))
				|| (this.waterLevel <= this.lowWaterMark))
			this.stripDelay = this.fastSpeeds[this.phase];
	}

	/**
	 * The surface image sits just above waterLevel and shifts one pixel sideways every four paints
	 * through blinkOn, while waterWobble moves surface and tiles together.
	 */
	private void drawWater(Graphics graphics) {
		int i = waterTile.getHeight();
		this.blinkTick += 1;
		if (this.blinkTick > 3) {
			this.blinkTick = 0;
			this.blinkOn = !this.blinkOn;
		}
		int j = 0;
		if (this.blinkOn == true) {
			j = 1;
		}
		graphics.drawImage(this.waterTop, 0
				+ this.waterWobble - 1 + j, this.waterLevel
				+ this.waterWobble + this.screenOffsetY - this.waterTop.getHeight(), 20);
		// Tiles are stacked down from the surface until one would start at or below the screen
		// bottom. With level 170, offset 0, a 220-pixel screen and 10-pixel tiles, five tiles are
		// drawn, from y 170 to y 210.
		for (int k = 0; this.waterLevel + k * i + this.screenOffsetY < getHeight();k++) {
			graphics.drawImage(this.waterTile, 0, this.waterLevel + k
					* i + this.waterWobble + this.screenOffsetY, 20);
		}
	}

	/**
	 * Slots in state 1 or 2 show their pipe; empty slots show nothing.
	 */
	private void drawPipes(Graphics graphics) {
		for (int i = 0; i < 9; i++) {
			if (this.pipeState[i] < 1)
				continue;
			graphics.drawImage(pipeImages[i],
					this.pipeNumberPos[i][0], this.pipeNumberPos[i][1]
							+ this.screenOffsetY, 20);
		}
	}

	/**
	 * Only level 0 labels visible pipes with their numbers 1 to 9, placed 6 px left of the pipe
	 * image.
	 */
	private void drawPipeNumbers(Graphics graphics) {
		if (getLevel() == 0)
			for (int i = 0; i < 9; i++) {
				if (this.pipeState[i] < 1)
					continue;
				this.textDrawer.setStyle(GameCanvas.styles[0]);
				this.textDrawer.drawString(graphics, Integer.toString(i + 1),
						this.pipeNumberPos[i][0] + this.pipeNumberOffset[0],
						this.pipeNumberPos[i][1] + this.pipeNumberOffset[1]
								+ this.screenOffsetY, 20);
			}
	}

	/**
	 * Every slot advances each frameDelay (250 ms), open or not: frames 0 and 1 play once, then 2
	 * and 3 loop. setPipeState resets the index to 0 so a pipe that opens through it starts from
	 * the first frame.
	 */
	private void animateSplashes() {
		long now = System.currentTimeMillis();
		for (int i = 0; i < 9; i++) {
			if (now - this.frameTimes[i] > this.frameDelay) {
				this.frameIndex[i] += 1;
				if (this.frameIndex[i] >= 4) {
					this.frameIndex[i] = 2;
				}
				this.frameTimes[i] = now;
			}
		}
	}

	/**
	 * Only open pipes show a splash. The frame index picks the row of the splash tables and which
	 * of the two images is used.
	 */
	private void drawSplashes(Graphics graphics) {
		if (getState() == 2) {
			animateSplashes();
		}
		for (int i = 0; i < 9; i++)
			if (this.pipeState[i] == 2)
				switch (this.frameIndex[i]) {
				case 0:
					graphics.drawRegion(this.splashImages[0],
							this.splashSrc[0][0], this.splashSrc[0][1],
							this.splashSize[0][0], this.splashSize[0][1], 0,
							this.splashPos[i][0] - this.splashOffset[0][0],
							this.splashPos[i][1] - this.splashOffset[0][1]
									+ this.screenOffsetY, 20);
					break;
				case 1:
					graphics.drawRegion(this.splashImages[0],
							this.splashSrc[1][0], this.splashSrc[1][1],
							this.splashSize[1][0], this.splashSize[1][1], 0,
							this.splashPos[i][0] - this.splashOffset[1][0],
							this.splashPos[i][1] - this.splashOffset[1][1]
									+ this.screenOffsetY, 20);
					break;
				case 2:
					graphics.drawRegion(this.splashImages[1],
							this.splashSrc[2][0], this.splashSrc[2][1],
							this.splashSize[2][0], this.splashSize[2][1], 0,
							this.splashPos[i][0] - this.splashOffset[2][0],
							this.splashPos[i][1] - this.splashOffset[2][1]
									+ this.screenOffsetY, 20);
					break;
				case 3:
					graphics.drawRegion(this.splashImages[1],
							this.splashSrc[3][0], this.splashSrc[3][1],
							this.splashSize[3][0], this.splashSize[3][1], 0,
							this.splashPos[i][0] - this.splashOffset[3][0],
							this.splashPos[i][1] - this.splashOffset[3][1]
									+ this.screenOffsetY, 20);
				}
	}

	/**
	 * Ends feedback once fadeDelay has passed, clearing flashing and applying any tool switch made
	 * in the meantime.
	 */
	private void updateFeedback() {
		if ((this.feedbackActive)
				&& (System.currentTimeMillis() - this.feedbackStart > this.fadeDelay)) {
			this.feedbackActive = false;
			this.flashing = false;
			this.displayedSide = this.selectedSide;
		}
	}

	/**
	 * A miss draws warningImage at the slot's splash point, moved up and left by half of
	 * splashSize row displayedSide: (7, 6) for the left tool, (18, 18) for the right. It returns
	 * before the flash toggle, so flashing stays true and the HUD stays lifted for the whole miss.
	 */
	private void drawFeedback(Graphics graphics) {
		if (this.feedbackActive) {
			if (this.wrongAnswer == true) {
				graphics.drawImage(warningImage,
						this.splashPos[this.selectedSlot][0]
								- this.splashSize[this.displayedSide][0] / 2,
						this.splashPos[this.selectedSlot][1]
								+ this.screenOffsetY
								- this.splashSize[this.displayedSide][1] / 2, 20);
				return;
			}
			// A hit alternates two layouts. While flashing, the left tool is drawn rotated by
			// transform 6 (TRANS_ROT270) and raised by half its height, and the right tool gets
			// rightFlashOffset added.
			if (this.flashing == true) {
				if (this.displayedSide == 0)
					graphics.drawRegion(this.modeImageLeft, 0, 0,
							this.modeImageLeft.getWidth(),
							this.modeImageLeft.getHeight(), 6,
							this.characterPos[this.selectedSlot][0],
							this.characterPos[this.selectedSlot][1]
									- this.modeImageLeft.getHeight() / 2
									+ this.screenOffsetY, 20);
				else if (this.displayedSide == 1)
					graphics.drawImage(modeImageRight,
							this.characterPos[this.selectedSlot][0]
									+ this.characterOffset[0]
									+ this.rightFlashOffset[0],
							this.characterPos[this.selectedSlot][1]
									+ this.characterOffset[1]
									+ this.rightFlashOffset[1]
									+ this.screenOffsetY, 20);
			} else if (this.displayedSide == 0)
				graphics.drawImage(modeImageLeft,
						this.characterPos[this.selectedSlot][0],
						this.characterPos[this.selectedSlot][1]
								+ this.screenOffsetY, 20);
			else if (this.displayedSide == 1) {
				graphics.drawImage(modeImageRight,
						this.characterPos[this.selectedSlot][0]
								+ this.characterOffset[0],
						this.characterPos[this.selectedSlot][1]
								+ this.characterOffset[1]
								+ this.screenOffsetY, 20);
			}
			// flashing flips every second paint, but only in scene state 2.
			if (getState() == 2) {
				this.flashTicks += 1;
				if (this.flashTicks >= 2) {
					this.flashing = !this.flashing;
					this.flashTicks = 0;
				}
			}
		}
	}

	/**
	 * Records when the slot entered state 1 or 2 and restarts its splash at frame 0; for state 0
	 * only the state is stored.
	 */
	private void setPipeState(int slot, byte state) {
		this.pipeState[slot] = state;
		if (this.pipeState[slot] == 1) {
			this.pipeStartTimes[slot] = System.currentTimeMillis();
			this.frameIndex[slot] = 0;
		} else if (this.pipeState[slot] == 2) {
			this.pipeActionTimes[slot] = System.currentTimeMillis();
			this.frameIndex[slot] = 0;
		}
	}

	/**
	 * Restores every per-level value from the tables at index level, so level must be 0 to 2, then
	 * clears all slots and places level + 1 closed pipes. The spawn count comes from getLevel(),
	 * not the argument; every caller here passes getLevel(), so the two agree.
	 */
	private void startLevel(int level) {
		this.phase = 0;
		this.stripFrame = 0;
		this.stripDirection = 1;
		this.stripTime = System.currentTimeMillis();
		this.stripDelay = this.baseSpeeds[0];
		this.unusedTimeB = 0L;
		this.waterLevel = this.startWaterLevels[level];
		this.lastTick = System.currentTimeMillis();
		this.drainAccum = 0L;
		this.waterDrain = this.waterDrains[level];
		this.blinkTick = 0;
		this.blinkOn = true;
		this.selectedSide = this.leftSide;
		this.selectedSlot = 0;
		this.feedbackActive = false;
		this.displayedSide = this.selectedSide;
		this.flashing = false;
		this.leftCount = this.leftQuotas[level];
		this.rightCount = this.rightQuotas[level];
		// Each level gets 60000 ms.
		setTimeLimit(this.timeLimits[level]);
		for (int i = 0; i < 9; i++) {
			this.frameIndex[i] = 0;
			this.pipeState[i] = 0;
		}
		this.frameDelay = 250L;
		this.spawnInterval = this.spawnIntervals[level];
		this.lastSpawnTime = System.currentTimeMillis();
		this.activePipeLimit = this.maxActivePipes[level];
		this.characterDir = 0;
		this.characterX = this.characterStartX;
		this.unusedTimeC = System.currentTimeMillis();
		this.waterWobble = 0;
		this.wobbleDir = 1;
		if (getLevel() == 0) {
			spawnPipes(1);
		} else if (getLevel() == 1) {
			spawnPipes(2);
		} else if (getLevel() == 2) {
			spawnPipes(3);
		}
	}

	/**
	 * Puts count pipes in state 1 at distinct empty slots, retrying random slots until each one
	 * lands; a count of 9 or more returns at once. Pipes placed here start closed on every level.
	 */
	private void spawnPipes(int count) {
		if (count >= 9)
			return;
		long now = System.currentTimeMillis();
		for (int i = 0; i < count;) {
			int j = Math.abs(this.random.nextInt()) % 9;
			if (this.pipeState[j] != 0)
				continue;
			this.pipeState[j] = 1;
			this.pipeStartTimes[j] = now;
			this.lastSpawnTime = now;

			i++;
		}
	}

	/**
	 * Moves the character first, then draws it with its bottom 5 px above the wobbling surface.
	 * Transform 0 is used while characterDir is 1 (moving left) and TRANS_MIRROR (2) while it
	 * moves right.
	 */
	private void drawCharacter(Graphics graphics) {
		updateCharacter();
		if (this.characterDir == 1) {
			characterSprite.setTransform(0);
			characterSprite.setPosition(this.characterX, this.waterLevel
					+ this.waterWobble - 5 + this.screenOffsetY
					- characterImage.getHeight());
			characterSprite.paint(graphics);
		} else {
			characterSprite.setTransform(2);
			characterSprite.setPosition(this.characterX, this.waterLevel
					+ this.waterWobble - 5 + this.screenOffsetY
					- characterImage.getHeight());
			characterSprite.paint(graphics);
		}
	}

	/**
	 * Moves one pixel per paint in scene state 2 and turns past the right edge (width minus image
	 * width) or below x 0. While any pipe is open, the wobble runs 0, 1, 1, 0, -1, -1, 0, because
	 * a step past ±1 is clamped and reverses.
	 */
	private void updateCharacter() {
		if (getState() == 2) {
			if (this.characterDir == 0)
				this.characterX += 1;
			else {
				this.characterX -= 1;
			}
			if (this.characterX > getWidth() - characterImage.getWidth())
				this.characterDir = 1;
			else if (this.characterX < 0) {
				this.characterDir = 0;
			}
			// the water only wobbles while some pipe is open
			boolean flowing = false;
			for (int i = 0; i < 9; i++) {
				if (this.pipeState[i] != 2)
					continue;
				flowing = true;
			}
			if (flowing == true) {
				this.waterWobble += this.wobbleDir;
				if (this.waterWobble > 1) {
					this.waterWobble = 1;
					this.wobbleDir = -1;
				}
				if (this.waterWobble < -1) {
					this.waterWobble = -1;
					this.wobbleDir = 1;
				}
			}
		}
	}

	/**
	 * Back to the first level with 3 lives. restart then rebuilds the board.
	 */
	public void resetState() {
		setLevel(0);
		setLives(this.lifeLimit);
		this.resetCounter = 0;
	}

	/**
	 * Returns 0 while time and lives remain and waterLevel is at least 18, and -2 as soon as the
	 * water goes below retryThreshold with time left. It returns -1 when lives are gone and 1 when
	 * time runs out with lives left; -2 and -1 also stop the timer. Example: 60000 ms pass with
	 * waterLevel 40 and 3 lives, giving 1.
	 */
	public int getStatus() {
		if ((getTimer().getRemaining() > 0L) && (getLives() > 0)) {
			if (this.waterLevel < this.retryThreshold) {
				getTimer().stop();
				return -2;
			}
			return 0;
		}
		if (getLives() <= 0) {
			getTimer().stop();
			return -1;
		}
		return 1;
	}

	/**
	 * Refills lives to lifeLimit and rebuilds the current level.
	 */
	public void restart() {
		setLives(this.lifeLimit);
		startLevel(getLevel());
	}

	public void startLevel() {
		startLevel(getLevel());
	}

	/**
	 * Rebuilds the level only while lives remain; lives are not changed here.
	 */
	public void retryLevel() {
		if (getLives() > 0)
			startLevel(getLevel());
	}

	protected int getExitIndex() {
		// Row 1 is used for every status other than 1, including 0 while the level is still
		// running.
		int i = 1;
		if (getStatus() == 1)
			i = 0;
		// Row 0 is used after a win, row 1 otherwise. Column 5 of that row gets levelTimes at
		// the current level, or at the next level after a win.
		GameScene.keyTable[i][5] = levelTimes[(getLevel() + (getStatus() == 1 ? 1 : 0))];
		return i;
	}

	/**
	 * resetState must come first, because restart rebuilds whatever level getLevel() returns.
	 */
	public void resetGame() {
		resetState();
		restart();
	}
}
