/*
 * Runs a timed ant-squashing minigame on a 3x3 grid of nine holes, built on the GameScene loop.
 * While the scene is in state 2, updateGame spawns ants, ages them, fades spray and ends tap
 * feedback. handleKey turns keys into tapHole calls, which change the shared per-hole arrays
 * (holeStates, holeFrames and their timestamps). An ant must first be sprayed and then wiped with
 * the tissue before it escapes, and an ant that reaches its third escape step ends the game. paint
 * reads the same arrays and draws the layers back to front, shifted down by scrollY, while load
 * reads images and sounds from the asset loader in a fixed order once after construction.
 */
package com.al.VGirl3.ants;

import com.al.VGirl3.GameCanvas;
import com.al.VGirl3.scene.GameScene;
import com.al.engine.core.AssetLoader;
import com.al.engine.core.BitmapFont;
import com.al.engine.core.ResourceFile;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Tool 0 is the tissue and tool 1 the spray throughout; activeTool, lastTool, toolImagesActive,
 * toolImagesIdle and bugBobOffsets are all indexed this way.
 */
public class AntGameScene extends GameScene {
	private int loadingPercent;
	private BitmapFont font;
	private final Random random = new Random();
	public String introText = "Arielle can't stand ants - save her from the ant attack!";
	public String keyIntroText = "Use bug spray to terminate the ants, then use the tissue to wipe them away.\n \nPress the O/DOWN key to switch between the tissue and the spray.\nPRESS THE NUMBER KEYS to reach the different areas.  Hurry!!";
	public String winText = "Congratulations--Super job! You're the ant terminator!";
	public String loseText = "Game Over--Bad job, the ants were faster than you!";
	private final byte trialCount = 3;
	private final byte levelCount = 3;
	/**
	 * Per-level tables like this one are indexed by getLevel() and hold one entry for each of the
	 * three levels 0..2, so a higher level would throw.
	 */
	private final long[] levelTimeLimits = new long[] {
		60000L, 60000L, 60000L
	};
	private final long[] bugWaitDelays = new long[] {
		2000L, 1500L, 1500L
	};
	private final long[] bugEscapeDelays = new long[] {
		2000L, 1750L, 1500L
	};
	private final long[] sprayTimeouts = new long[] {
		5000L, 5000L, 5000L
	};
	private final long messageDelay = 300L;
	/**
	 * Milliseconds between spawn waves; initLevel also copies this value into levelTimeLimit.
	 */
	private final long[] spawnIntervals = new long[] {
		3000L, 8000L, 8000L
	};
	/**
	 * Most ants added per wave; spawnBugs adds fewer when too few holes are free.
	 */
	private final int[] bugsPerWave = new int[] {
		1, 3, 4
	};
	private final byte tissueIndex = 0;
	private final byte sprayIndex = 1;
	private final int wipeIndex = 2;
	/**
	 * A tap spends one charge whether or not it hits, as long as any charges remain.
	 */
	private final int[] tissueChargesPerLevel = new int[] {
		30, 35, 40
	};
	private final int[] sprayChargesPerLevel = new int[] {
		30, 35, 40
	};
	private final long bugStunTime = 2000L;
	private final String gameOverLabel = "Oh no";
	private final int pressOffset = 0;
	private final int WHITE = 16777215;
	private final byte hitOffset = 0;
	private final byte kindAnt = 1;
	private final byte kindSpray = 2;
	private final byte kindBug = 3;
	private final int gridCols = 3;
	private final int gridRows = 3;
	private final long fadeDelay = 400L;
	private final int stepFrames = 4;
	private final int waveDelay = 1000;
	private final int areaWidth = 176;
	private final int areaHeight = 220;
	private final int hitOffsetY = 7;
	/**
	 * Top-left corners of the tissue icon (row 0) and the spray icon (row 1) in the tool bar,
	 * before scrollY and the lift are added.
	 */
	private final int[][] sprayButtonPos = {
		{
			53, 192
		}, {
			100, 186
		}
	};
	private final int hudRowY = 37;
	private final int hudLeftX = 11;
	private final int hudHeight = 29;
	private final int hudMargin = 10;
	/**
	 * Added to the active tool icon's y so that it sits 18 pixels above the other one; for
	 * example, the active spray icon is drawn at 186 - 18 = 168.
	 */
	private final int selectedLift = -18;
	private final int[][] tissueCountPos = {
		{
			44, 179
		}, {
			44, 179
		}
	};
	private final int[][] sprayCountPos = {
		{
			125, 179
		}, {
			125, 179
		}
	};
	private final int[] zeroOffset = {
		0, 0
	};
	private final int[] sprayOffset = {
		17, 22
	};
	/**
	 * Per-tool offset of the icon drawn over a tapped hole: the tissue sits on the hole's corner,
	 * and the spray sits 17 pixels right and 22 pixels down.
	 */
	private final int[][] bugBobOffsets = {
		zeroOffset, sprayOffset
	};
	private final int timerY = 37;
	private final int scoreX = 30;
	private final int promptX = 36;
	private final int promptY = 84;
	/**
	 * Top-left of each hole in row-major order, so hole = row * 3 + column, spaced 37 pixels
	 * across and 30 down. handleKey uses the same numbering, so key '1' is hole 0 at (36, 84) and
	 * key '9' is hole 8 at (110, 144).
	 */
	private final int[][] holePositions = {
		{
			36, 84
		}, {
			73, 84
		}, {
			110, 84
		}, {
			36, 114
		}, {
			73, 114
		}, {
			110, 114
		}, {
			36, 144
		}, {
			73, 144
		}, {
			110, 144
		}
	};
	private final int[] dialogPos = {
		73, 37
	};
	private final int dialogOffsetX = 11;
	private final int dialogWidth = 26;
	private final int dialogHeight = 48;
	private final int dialogRadius = 29;
	private final int dialogBorder = 8;
	private final int[] triangleUp = {
		48, 20
	};
	private final int[] triangleMid = {
		48, 30
	};
	private final int[] triangleDown = {
		63, 40
	};
	/**
	 * Source rectangles in bugSheetImage for escape steps 0..2, laid side by side 12 pixels apart;
	 * holeFrames indexes them, so it must be below 3 whenever an ant is drawn.
	 */
	private final int[][] antFrameSrc = {
		{
			0, 0
		}, {
			12, 0
		}, {
			24, 0
		}
	};
	private final int[][] antFrameSize = {
		{
			12, 15
		}, {
			12, 15
		}, {
			12, 15
		}
	};
	private final int[][] antFrameOffset = {
		{
			5, 5
		}, {
			5, 5
		}, {
			5, 5
		}
	};
	/**
	 * Three 16x21 spray frames side by side in sprayImage, picked by sprayFrameIndex.
	 */
	private final int[][] sprayFrameSrc = {
		{
			0, 0
		}, {
			16, 0
		}, {
			32, 0
		}
	};
	private final int[][] sprayFrameSize = {
		{
			16, 21
		}, {
			16, 21
		}, {
			16, 21
		}
	};
	private final int[][] sprayFrameOffset = {
		{
			5, 2
		}, {
			5, 2
		}, {
			5, 2
		}
	};
	private int[] shakeOffset = {
		0, 0
	};
	private int pendingState;
	private int scrollY;
	private boolean timeUp;
	private boolean finished;
	private int activeTool;
	private long startTime;
	private long elapsedTime;
	private int timerBaseX;
	private int timerBaseY;
	private int pendingLevel;
	private boolean levelJustStarted;
	private int selectedHole;
	/**
	 * Toggled every two painted frames during a hit, which makes the tool icon jump by 2 pixels.
	 */
	private boolean swatFlip;
	private int animTicks;
	private long lastTapTime;
	/**
	 * Set by every accepted tapHole call and cleared by expireMessage after messageDelay; while it
	 * is set, further taps are ignored and drawSwat shows feedback.
	 */
	private boolean tapPending;
	/**
	 * True when the tap changed no hole; drawSwat then shows bugSquashImage instead of the tool.
	 */
	private boolean tapMissed;
	/**
	 * Tool of the pending tap, kept apart from activeTool because '0' can switch tools while the
	 * feedback is still on screen.
	 */
	private int lastTool;
	private int tissueCharges;
	private int sprayCharges;
	/**
	 * Time the game was lost; updateTimeUp then reuses it as the start of its 2000 ms wait.
	 */
	private long timeUpStart;
	private boolean gameLost;
	private long lastSpawnTime;
	private long bugWaitDelay;
	// per hole: 0 = empty, 1 = ant, 2 = sprayed ant, 3 = ant flashing after the game was lost
	private byte[] holeStates = new byte[9];
	/**
	 * Escape step of the ant in each hole, 0..2; a step to 3 loses the game.
	 */
	private int[] holeFrames = new int[9];
	private long[] holeStateTimes = new long[9];
	private long bugEscapeDelay;
	/**
	 * Start time and jitter state for a hole in state 3, used by updateHoleStates and drawBugs.
	 */
	private long[] stunTimes = new long[9];
	private boolean[] stunFlip = new boolean[9];
	private int[] stunTicks = new int[9];
	private long levelTimeLimit;
	private int bugsThisWave;
	private int[] sprayFrameIndex = new int[9];
	private long[] sprayAnimTimes = new long[9];
	private long[] sprayStartTimes = new long[9];
	private long sprayFrameDelay;
	private long sprayDuration;
	private Image backgroundImage;
	private Image holeImage;
	private Image tissueImage;
	private Image bugSheetImage;
	private Image sprayImage;
	private Image dialogImage;
	private Image[] toolImagesActive = new Image[2];
	private Image[] toolImagesIdle = new Image[2];
	private Image bugSquashImage;
	public static String[] bugImagePaths = {
		"/bugs_1.png", "/bugs_2.png", "/bugs_3.png", "/bugs_4.png", "/bugs_5.png", "/bugs_6.png", "/bugs_7.png", "/bugs_8.png", "/bugs_9.png",
		"/bugs_10.png", "/bugs_11.png"
	};
	/**
	 * These names are also keys: load registers the two sounds under them, and tapHole plays [0]
	 * on a wipe and [1] on a spray.
	 */
	public static String[] bugSoundPaths = {
		"/bugs_1.mid", "/bugs_2.mid"
	};

	/**
	 * initLevel runs before assetLoader is assigned, so level setup must not use the loader; reset
	 * is called after the first int is consumed and before load reads the rest.
	 */
	public AntGameScene(String startSceneName, BitmapFont font, AssetLoader loader) {
		// The loader's first int is consumed here, before load reads the rest.
		super(startSceneName, "", "", 3, loader.readInt());
		this.font = font;
		scrollY = 0;
		initState();
		initLevel(getLevel());
		this.assetLoader = loader;
		this.assetLoader.reset();
		// These deltas are static and apply to every GameScene. Column 5 starts at 0 for
		// getExitIndex to fill.
		GameScene.setSpeedTable(new int[][] {
			{
				10, 10, 10, 10, 10, 0
			}, {
				-10, -10, -10, -10, -10, 0
			}
		});
	}

	/**
	 * Layers are drawn back to front: background, game-over bubble, holes, ants, tap feedback and
	 * tool bar, then soft keys and status on top.
	 */
	protected void paint(Graphics g) {
		drawBackground(g);
		drawDialog(g);
		drawHoles(g);
		drawBugs(g);
		drawSwat(g);
		drawToolsAndCounts(g);
		((GameCanvas) getCanvas()).drawSoftKeys(g);
		drawStatus(g);
	}

	/**
	 * State 10 is the exit state; leaving frees the scene's images and texts.
	 */
	protected void checkExit() {
		if (getState() == 10) {
			release();
		}

	}

	/**
	 * Game logic runs only in state 2. Because all per-hole timers compare against
	 * System.currentTimeMillis, a long stop lets several delays expire together once updates
	 * resume.
	 */
	protected void updateGame() {
		if (getState() == 2) {
			updateEntities();
			updateTimeUp();
			expireMessage();
		}

	}

	public int getLoadingPercent() {
		return loadingPercent;
	}

	/**
	 * After an ant escapes, keys are swallowed while the state is still 2, and outside state 2
	 * keys go to GameScene. Joystick codes -1, -3, -5, -4 and -2 pick holes 1, 3, 4, 5 and 7,
	 * which are the centre and its four neighbours.
	 */
	protected void handleKey(int code, long currentTime) {
		if (getState() == 2 && gameLost) {
			return;
		}

		switch (getState()) {
		case 2:
			// number keys map onto the 3x3 hole grid, -1..-5 are the joystick keys
			switch (code) {
			case 0x35: // '5'
			case -5:
				tapHole(4);
				break;

			case 0x36: // '6'
			case -4:
				tapHole(5);
				break;

			case 0x34: // '4'
			case -3:
				tapHole(3);
				break;

			case 0x38: // '8'
			case -2:
				tapHole(7);
				break;

			case 0x32: // '2'
			case -1:
				tapHole(1);
				break;

			case 0x30: // '0'
				activeTool = activeTool != 0 ? 0 : 1;
				break;

			case 0x31: // '1'
				tapHole(0);
				break;

			case 0x33: // '3'
				tapHole(2);
				break;

			case 0x37: // '7'
				tapHole(6);
				break;

			case 0x39: // '9'
				tapHole(8);
				break;

			default:
				break;
			}
			break;

		default:
			super.handleKey(code, currentTime);
			break;
		}
	}

	/**
	 * Ignored while the previous tap's feedback is pending, so taps are accepted at most once per
	 * messageDelay while play runs. The tissue clears only a sprayed ant, while the spray turns a
	 * live or sprayed ant into a sprayed one. Any other tap spends a charge if one is left and
	 * counts as a miss; a tap on a target with no charges left is also a miss but costs nothing.
	 */
	public void tapHole(int hole) {
		if (tapPending) {
			return;
		}

		selectedHole = hole;
		swatFlip = true;
		lastTapTime = System.currentTimeMillis();
		lastTool = activeTool;
		long currentTime = System.currentTimeMillis();
		if (activeTool == 0) {
			if (holeStates[hole] == kindSpray) {
				if (tissueCharges > 0) {
					tissueCharges--;
					// Wiping empties the hole; spawnBugs resets the step and timestamp when a new
					// ant lands there.
					holeStates[hole] = 0;
					tapPending = true;
					tapMissed = false;
					playSound(bugSoundPaths[0]);
				} else {
					tapPending = true;
					tapMissed = true;
				}
			} else {
				if (tissueCharges > 0) {
					tissueCharges--;
				}
				tapPending = true;
				tapMissed = true;
			}
		} else if (activeTool == 1) {
			if (holeStates[hole] == kindAnt || holeStates[hole] == kindSpray) {
				if (sprayCharges > 0) {
					sprayCharges--;
					// Spraying an ant that is already sprayed restarts sprayDuration from now and
					// sets its escape step back to 0.
					holeStates[hole] = kindSpray;
					sprayStartTimes[hole] = currentTime;
					sprayFrameIndex[hole] = 0;
					sprayAnimTimes[hole] = currentTime;
					holeFrames[hole] = 0;
					tapPending = true;
					tapMissed = false;
					playSound(bugSoundPaths[1]);
				} else {
					tapPending = true;
					tapMissed = true;
				}
			} else {
				if (sprayCharges > 0) {
					sprayCharges--;
				}
				tapPending = true;
				tapMissed = true;
			}
		}
	}

	protected void onAnimate(int frames[], long curAnims[], int s) {
	}

	protected void handleInput(boolean flags[]) {
		super.handleInput(flags);
	}

	/**
	 * Replaces the built-in English texts with those from the "-girla" resource; if opening it
	 * fails, the error is only printed and getString is still called.
	 */
	private void loadStrings() {
		ResourceFile resources = getCanvas().getMidlet().getResources();
		try {
			resources.open("-girla");
		} catch (IOException e) {
			e.printStackTrace();
		}
		introText = resources.getString("BUG_PLAYINTRO");
		keyIntroText = resources.getString("BUG_KEYINTRO");
		winText = resources.getString("BUG_WIN");
		loseText = resources.getString("BUG_LOSE");
		resources.close();
	}

	/**
	 * loadingPercent is raised as assets arrive so that a loading screen can read it through
	 * getLoadingPercent. The reads follow the asset data layout: an int, a skipped section and an
	 * int, then eleven images in the order assigned below, another int and two sounds. Moving any
	 * read shifts every asset after it.
	 */
	protected void load() {
		loadStrings();
		setIntroTexts(introText, keyIntroText);
		loadingPercent = 10;
		super.load();
		if (isRetry()) {
			setAltResultTexts(winText, loseText);
		} else {
			setResultTexts(winText, loseText);
		}
		loadingPercent = 30;
		assetLoader.readInt();
		assetLoader.skipSection();
		assetLoader.readInt();
		byte[] assetId = assetLoader.readBytes();
		backgroundImage = GameScene.loadImage(assetId);
		loadingPercent = 50;
		assetId = assetLoader.readBytes();
		bugSheetImage = GameScene.loadImage(assetId);

		assetId = assetLoader.readBytes();
		sprayImage = GameScene.loadImage(assetId);
		loadingPercent = 60;
		assetId = assetLoader.readBytes();
		holeImage = GameScene.loadImage(assetId);
		assetId = assetLoader.readBytes();
		tissueImage = GameScene.loadImage(assetId);
		assetId = assetLoader.readBytes();
		dialogImage = GameScene.loadImage(assetId);
		loadingPercent = 80;
		assetId = assetLoader.readBytes();
		bugSquashImage = GameScene.loadImage(assetId);
		assetId = assetLoader.readBytes();
		toolImagesActive[0] = GameScene.loadImage(assetId);
		assetId = assetLoader.readBytes();
		toolImagesActive[1] = GameScene.loadImage(assetId);
		loadingPercent = 100;
		assetId = assetLoader.readBytes();
		toolImagesIdle[0] = GameScene.loadImage(assetId);
		assetId = assetLoader.readBytes();
		toolImagesIdle[1] = GameScene.loadImage(assetId);
		assetLoader.readInt();
		assetId = assetLoader.readBytes();
		Player bytes = GameScene.createSound(assetId);
		addSound(bugSoundPaths[0], bytes);
		assetId = assetLoader.readBytes();
		bytes = GameScene.createSound(assetId);
		addSound(bugSoundPaths[1], bytes);
		assetLoader.reset();
		// The loader is dropped after loading, so load can run only once per scene.
		assetLoader = null;
		// Aligns the 220-pixel-high play area with the bottom of the screen; on a 240-pixel-high
		// screen scrollY is 20, so everything is drawn 20 pixels lower.
		scrollY = getHeight() - 220;
	}

	/**
	 * Drops the image and text references, including the two tool image arrays themselves, then
	 * asks the VM to collect garbage; paint depends on these references.
	 */
	protected void release() {
		super.release();
		backgroundImage = null;
		bugSheetImage = null;
		sprayImage = null;
		holeImage = null;
		tissueImage = null;
		dialogImage = null;
		bugSquashImage = null;
		toolImagesActive[0] = null;
		toolImagesActive[1] = null;
		toolImagesActive = null;
		toolImagesIdle[0] = null;
		toolImagesIdle[1] = null;
		toolImagesIdle = null;
		introText = null;
		keyIntroText = null;
		winText = null;
		loseText = null;
		System.gc();
	}

	/**
	 * Stops only the level timer; the per-hole timers keep counting wall-clock time.
	 */
	protected void onPause() {
		getTimer().stop();
	}

	/**
	 * Anchor 20 is TOP | LEFT, which every image in this class uses; the background is placed 7
	 * pixels below scrollY.
	 */
	private void drawBackground(Graphics g) {
		g.drawImage(backgroundImage, 0, 0 + scrollY + 7, 20);
	}

	private void drawHoles(Graphics g) {
		for (int i = 0; i < holeStates.length; i++) {
			g.drawImage(holeImage, holePositions[i][0], holePositions[i][1] + scrollY, 20);
		}

	}

	/**
	 * The icon of the tool used by a successful pending tap is left out of the bar, because
	 * drawSwat draws it over the hole instead; after a miss, or for the other tool, the icon stays
	 * in the bar.
	 */
	private void drawToolsAndCounts(Graphics g) {
		int tissueLift = 0;
		int sprayLift = 0;

		if (activeTool == 0) {
			tissueLift = selectedLift;
		} else if (activeTool == 1) {
			sprayLift = selectedLift;
		}

		if (!tapPending || (tapPending && lastTool == 0 && tapMissed) || (tapPending && lastTool != 0)) {
			if (activeTool == 0) {
				g.drawImage(toolImagesActive[0], sprayButtonPos[0][0], sprayButtonPos[0][1] + tissueLift + scrollY, 20);
			} else {
				g.drawImage(toolImagesIdle[0], sprayButtonPos[0][0], sprayButtonPos[0][1] + tissueLift + scrollY, 20);
			}
		}

		if (!tapPending || (tapPending && lastTool == 1 && tapMissed) || (tapPending && lastTool != 1)) {
			if (activeTool == 1) {
				g.drawImage(toolImagesActive[1], sprayButtonPos[1][0], sprayButtonPos[1][1] + sprayLift + scrollY, 20);
			} else {
				g.drawImage(toolImagesIdle[1], sprayButtonPos[1][0], sprayButtonPos[1][1] + sprayLift + scrollY, 20);
			}
		}
		// Both rows of each count position table hold the same coordinates, so the counts stay in
		// place whichever tool is active; nothing is drawn if activeTool is neither 0 nor 1.
		if (activeTool == 0) {
			font.setColor(GameCanvas.fontColors[0]);
			font.drawString(g, Integer.toString(tissueCharges), tissueCountPos[0][0], tissueCountPos[0][1] + scrollY, 20);
			font.setColor(GameCanvas.fontColors[0]);
			font.drawString(g, Integer.toString(sprayCharges), sprayCountPos[1][0], sprayCountPos[1][1] + scrollY, 20);
		} else if (activeTool == 1) {
			font.setColor(GameCanvas.fontColors[0]);
			font.drawString(g, Integer.toString(tissueCharges), tissueCountPos[1][0], tissueCountPos[1][1] + scrollY, 20);
			font.setColor(GameCanvas.fontColors[0]);
			font.drawString(g, Integer.toString(sprayCharges), sprayCountPos[0][0], sprayCountPos[0][1] + scrollY, 20);
		}
	}

	/**
	 * A hit alternates every two paints between the tool icon nudged 2 pixels up and left and its
	 * resting place, and with the spray the resting phase also draws tissueImage beneath it.
	 * animTicks advances only in state 2, so the animation holds still otherwise, and its speed
	 * follows the paint rate rather than the clock.
	 */
	private void drawSwat(Graphics g) {
		if (tapPending) {
			if (tapMissed) {
				g.drawImage(bugSquashImage, holePositions[selectedHole][0], holePositions[selectedHole][1] + scrollY, 20);
				return;
			}
			if (swatFlip) {
				g.drawImage(toolImagesActive[lastTool], holePositions[selectedHole][0] - 2 + bugBobOffsets[lastTool][0], (holePositions[selectedHole][1] - 2)
						+ bugBobOffsets[lastTool][1] + scrollY, 20);
			} else {
				if (lastTool == 1) {
					g.drawImage(tissueImage, holePositions[selectedHole][0] + shakeOffset[0], holePositions[selectedHole][1] + shakeOffset[1] + scrollY, 20);
				}
				g.drawImage(toolImagesActive[lastTool], holePositions[selectedHole][0] + bugBobOffsets[lastTool][0], holePositions[selectedHole][1] + bugBobOffsets[lastTool][1]
						+ scrollY, 20);
			}
			if (getState() == 2) {
				animTicks++;
				if (animTicks >= 2) {
					swatFlip = !swatFlip;
					animTicks = 0;
				}
			}
		}
	}

	private void updateEntities() {
		spawnBugs();
		updateHoleStates();
		updateSprayStates();
	}

	/**
	 * Every spawnIntervals[level] ms, adds up to bugsPerWave[level] ants, capped so that occupied
	 * plus new ants never exceed nine. With four per wave and seven holes taken, spawnCount 1 and
	 * 2 pass (8 and 9) and 3 stops the loop. lastSpawnTime starts at 0, so the first update after
	 * construction spawns at once.
	 */
	private void spawnBugs() {
		if (gameLost) {
			return;
		}

		int occupied = 0;
		for (int i = 0; i < holeStates.length; i++) {
			if (holeStates[i] != 0) {
				occupied++;
			}
		}

		long currentTime = System.currentTimeMillis();
		if (currentTime - lastSpawnTime > spawnIntervals[getLevel()]) {
			for (int spawnCount = 1; spawnCount <= bugsPerWave[getLevel()] && spawnCount + occupied <= holeStates.length; spawnCount++) {
				// a few random tries to find a free hole
				for (int i = 0; i < holeStates.length; i++) {
					// The remainder lies in -8..8, so its absolute value is a hole index 0..8; if
					// all nine picks land on busy holes, that ant is skipped for this wave.
					int slotIndex = Math.abs(random.nextInt() % holeStates.length);
					if (holeStates[slotIndex] == 0) {
						holeStates[slotIndex] = 1;
						holeFrames[slotIndex] = 0;
						holeStateTimes[slotIndex] = currentTime;
						break;
					}
				}
			}
			lastSpawnTime = currentTime;
		}
	}

	/**
	 * A live ant takes one escape step each time bugEscapeDelay passes. At level 0 (2000 ms) it
	 * reaches step 1 after just over 2 s, step 2 after 4 s and step 3 after 6 s, which loses the
	 * game. The losing ant moves to state 3 with step 2, the last frame in antFrameSrc, and
	 * jitters for 1000 ms. It then shows as a live ant at step 0 and stays there, because gameLost
	 * stops further steps.
	 */
	private void updateHoleStates() {
		long currentTime = System.currentTimeMillis();
		for (int i = 0; i < holeStates.length; i++) {
			if (holeStates[i] == 1 && !gameLost) {
				if (currentTime - holeStateTimes[i] > bugEscapeDelay) {
					holeFrames[i]++;
					if (holeFrames[i] >= 3) {
						getTimer().stop();
						gameLost = true;
						timeUpStart = currentTime;
						holeStates[i] = 3;
						holeFrames[i] = 2;
						stunTimes[i] = currentTime;
						stunFlip[i] = true;
						stunTicks[i] = 0;
					}
					holeStateTimes[i] = currentTime;
				}
			} else if (holeStates[i] == 3) {
				if (currentTime - stunTimes[i] > 1000L) {
					holeStates[i] = 1;
					holeFrames[i] = 0;
					holeStateTimes[i] = currentTime;
				} else {
					stunTicks[i]++;
					// stunFlip flips every four updates, and drawBugs shifts the ant 2 pixels
					// right while it is set.
					if (stunTicks[i] >= 4) {
						stunTicks[i] = 0;
						stunFlip[i] = !stunFlip[i];
					}
				}
			}
		}
	}

	/**
	 * A sprayed ant turns back into a live ant once sprayDuration has passed since its last spray,
	 * unless it is wiped first; until then its spray frame cycles 0, 1, 2 every sprayFrameDelay
	 * (400 ms).
	 */
	private void updateSprayStates() {
		long currentTime = System.currentTimeMillis();
		for (int i = 0; i < holeStates.length; i++) {
			if (holeStates[i] == kindSpray) {
				if (currentTime - sprayStartTimes[i] > sprayDuration) {
					holeStates[i] = 1;
				} else if (currentTime - sprayAnimTimes[i] > sprayFrameDelay) {
					sprayFrameIndex[i]++;
					if (sprayFrameIndex[i] >= 3) {
						sprayFrameIndex[i] = 0;
					}
					sprayAnimTimes[i] = currentTime;
				}
			}
		}
	}

	/**
	 * Ends the tap feedback once more than messageDelay has passed, which also lets tapHole accept
	 * the next tap.
	 */
	private void expireMessage() {
		if (tapPending && System.currentTimeMillis() - lastTapTime > messageDelay) {
			tapPending = false;
		}
	}

	/**
	 * Live ants are drawn from bugSheetImage at their escape step, sprayed ants from sprayImage at
	 * their spray frame, and state-3 ants at step 2 with the jitter; empty holes draw nothing.
	 */
	private void drawBugs(Graphics g) {
		for (int i = 0; i < holeStates.length; i++) {
			if (holeStates[i] == kindAnt) {
				g
						.drawRegion(bugSheetImage, antFrameSrc[holeFrames[i]][0], antFrameSrc[holeFrames[i]][1], antFrameSize[holeFrames[i]][0],
								antFrameSize[holeFrames[i]][1], 0, holePositions[i][0] + antFrameOffset[holeFrames[i]][0], holePositions[i][1]
										+ antFrameOffset[holeFrames[i]][1] + scrollY, 20);
			} else if (holeStates[i] == kindSpray) {
				g.drawRegion(sprayImage, sprayFrameSrc[sprayFrameIndex[i]][0], sprayFrameSrc[sprayFrameIndex[i]][1], sprayFrameSize[sprayFrameIndex[i]][0],
						sprayFrameSize[sprayFrameIndex[i]][1], 0, holePositions[i][0] + sprayFrameOffset[sprayFrameIndex[i]][0], holePositions[i][1]
								+ sprayFrameOffset[sprayFrameIndex[i]][1] + scrollY, 20);
			} else if (holeStates[i] == 3) {
				if (stunFlip[i]) {
					g.drawRegion(bugSheetImage, antFrameSrc[holeFrames[i]][0], antFrameSrc[holeFrames[i]][1], antFrameSize[holeFrames[i]][0],
							antFrameSize[holeFrames[i]][1], 0, holePositions[i][0] + antFrameOffset[holeFrames[i]][0] + 2, holePositions[i][1]
									+ antFrameOffset[holeFrames[i]][1] + scrollY, 20);
				} else {
					g
							.drawRegion(bugSheetImage, antFrameSrc[holeFrames[i]][0], antFrameSrc[holeFrames[i]][1], antFrameSize[holeFrames[i]][0],
									antFrameSize[holeFrames[i]][1], 0, holePositions[i][0] + antFrameOffset[holeFrames[i]][0], holePositions[i][1]
											+ antFrameOffset[holeFrames[i]][1] + scrollY, 20);
				}
			}
		}

	}

	private void updateTimeUp() {
		if (!gameLost) {
			return;
		}

		long currentTime = System.currentTimeMillis();
		// Setting timeUp makes getStatus return -2, which leaves the escaped ant on screen for
		// 2000 ms first.
		if (currentTime - timeUpStart > 2000L) {
			timeUpStart = currentTime;
			timeUp = true;
		}
	}

	/**
	 * The bubble stays on screen while gameLost is set, until initLevel clears it.
	 */
	private void drawDialog(Graphics g) {
		if (gameLost) {
			g.drawImage(dialogImage, dialogPos[0], dialogPos[1] + 7 + scrollY, 20);
			drawGameOverBox(g);
		}
	}

	/**
	 * Draws a white rounded box with a black border and a speech-bubble tail, and centres the
	 * label inside it. With these constants the box is 48 x 29 at (11, 33 + scrollY) with corner
	 * arcs of 8, and the tail points lie at x 59, 59 and 74. The white triangle is moved one pixel
	 * so that the black one beneath it shows as an outline.
	 */
	private void drawGameOverBox(Graphics g) {
		int x = dialogOffsetX;
		int y = 37 - 4 + scrollY;
		int w = dialogWidth + 22;
		int h = dialogHeight - 19;
		int arc = dialogBorder;
		int leftX = x + triangleUp[0];
		int leftY = y + triangleUp[1];
		int midX = x + triangleMid[0];
		int midY = y + triangleMid[1];
		int rightX = x + triangleDown[0];
		int rightY = y + triangleDown[1];

		g.setColor(WHITE);
		g.fillRoundRect(x, y, w, h, arc, arc);
		g.setColor(0);
		g.drawRoundRect(x, y, w, h, arc, arc);
		g.setColor(0);
		g.fillTriangle(leftX, leftY, midX, midY, rightX, rightY);
		g.setColor(WHITE);
		g.fillTriangle(leftX - 1, leftY + 1, midX - 1, midY - 1, rightX - 1, rightY - 1);
		font.setColor(GameCanvas.fontColors[1]);
		int label_width = font.stringWidth(gameOverLabel);
		int labelX = x + (w - label_width) / 2;
		int labelY = y + (h - font.getHeight()) / 2;
		font.setColor(GameCanvas.fontColors[1]);
		font.drawString(g, gameOverLabel, labelX, labelY, 20);
	}

	/**
	 * Resets the per-level state from the tables for level 0..2 (time limit, delays, charges and
	 * selected tool) and empties every hole. The other per-hole arrays are not cleared, because
	 * each is set again when a hole enters the state that uses it. levelTimeLimit receives the
	 * spawn interval, not the time limit.
	 */
	private void initLevel(int level) {
		setTimeLimit(levelTimeLimits[level]);
		levelTimeLimit = spawnIntervals[level];
		bugsThisWave = bugsPerWave[level];
		startTime = System.currentTimeMillis();
		elapsedTime = 0L;
		timerBaseX = hudRowY;
		timerBaseY = hudHeight - 18;
		levelJustStarted = true;
		activeTool = 0;
		selectedHole = 0;
		tapPending = false;
		tissueCharges = tissueChargesPerLevel[level];
		sprayCharges = sprayChargesPerLevel[level];
		gameLost = false;
		for (int i = 0; i < holeStates.length; i++) {
			holeStates[i] = 0;
		}

		bugEscapeDelay = bugEscapeDelays[level];
		bugWaitDelay = bugWaitDelays[level];
		sprayFrameDelay = fadeDelay;
		sprayDuration = sprayTimeouts[level];
		timeUp = false;
		finished = false;
	}

	/**
	 * Sets the score to zero and the lives to three; the level itself is not reset here.
	 */
	public void initState() {
		setScore(0);
		setLives(trialCount);
		pendingState = 0;
	}

	/**
	 * The checks run in this order, so a timer at zero reports a win (1) ahead of lost lives (-1)
	 * or an escaped ant (-2); 0 means play goes on.
	 */
	public int getStatus() {
		if (getTimer().getRemaining() == 0L) {
			return 1;
		}
		if (getLives() <= 0) {
			return -1;
		}
		if (timeUp) {
			return -2;
		}
		return 0;
	}

	/**
	 * retryLevel and startLevel only rebuild the level, restart also refills the lives, and
	 * resetGame zeroes the score as well through initState.
	 */
	public void retryLevel() {
		initLevel(getLevel());
	}

	public void restart() {
		setLives(trialCount);
		initLevel(getLevel());
	}

	/**
	 * Returns row 0 after a win and row 1 otherwise, and writes a levelTimes value into column 5
	 * of that keyTable row. After a win it takes the next level's entry, so a win on level 1
	 * stores levelTimes[2].
	 */
	protected int getExitIndex() {
		int row = 1;
		if (getStatus() == 1) {
			row = 0;
		}
		GameScene.keyTable[row][5] = levelTimes[getLevel() + (getStatus() == 1 ? 1 : 0)];
		return row;
	}

	public void resetGame() {
		initState();
		restart();
	}

	public void startLevel() {
		initLevel(getLevel());
	}

}
