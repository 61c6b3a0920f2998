/*
 * Runs a side-scrolling flying stage on top of GameScene. load reads images and one music track
 * from an AssetLoader in a fixed stream order and builds the sprites. Each updateGame tick then
 * spawns scripted objects, drains energy by height, moves every sprite and wraps two ground
 * strips, counting the wraps in stageProgress. When a stage's count reaches its target, a band
 * drawn by drawBreak closes and reopens while transitionStage and nextStage swap in the next
 * stage's scenery; the third stage ends with a rescue sprite the plane must land on. Hits and
 * falls start a burst through startBomb that updateBurst counts down before resetPlane, and
 * getStatus reports the outcome.
 */
package com.al.VGirl3.scuba;

import com.al.VGirl3.GameCanvas;
import com.al.VGirl3.scene.GameScene;
import com.al.engine.core.AssetLoader;
import com.al.engine.core.BaseCanvas;
import com.al.engine.core.ResourceFile;

import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The tick, key and paint callbacks all work on the fields below; stage starts at the level (0 to
 * 2), runs through the scripted stages and becomes 3 for the final landing phase.
 */
public class SpeedFlyScreen extends GameScene {
	
	/**
	 * Set in steps from 20 to 100 while load runs, and read through getLoadingPercent.
	 */
	private int loadingPercent;

	/**
	 * Resource strings filled by loadSoundNames and passed to the base as intro and result texts;
	 * release sets them to null.
	 */
	public String playIntroSound;
	public String keyIntroSound;
	public String winSound;
	public String loseSound;
	
	/**
	 * Set by getStatus when energy runs out with more than one life left, and cleared by
	 * updateEnergyEffects when deadTimer runs out; while it is set, updateObjects skips collisions
	 * and the script.
	 */
	private boolean finishing = false;
	private int playfieldH;
	private int playfieldY;

	private final int stateNone = -1;
	private final int stateStart = 0;
	private final int stateFlying = 1;
	private final int stateHit = 2;
	private final int stateDone = 3;

	/**
	 * Checked by handleKey and onKeyReleased; cleared for bursts, the shake after a hit and stage
	 * breaks, and set again when each of them ends.
	 */
	private boolean keysEnabled = false;

	/**
	 * Static, so one value is shared by every instance; it is passed to the super constructor.
	 */
	private static int startLives = 3;
	private int stage = 0;
	/**
	 * Wrap counts that end stages 0, 1 and 2. stageProgress starts at getWidth() / scrollGapA[i] +
	 * 2, so on a screen 176 wide stage 0 begins at 176 / 61 + 2 = 4 of 120.
	 */
	private final int[] stageTargets = { 120, 85, 300 };
	private final int[] stageProgress = new int[3];

	/**
	 * Lane ground lines as y values, filled in load; spawnObject puts an object's bottom edge
	 * within 10 pixels of its lane's line.
	 */
	private final int[] laneY = new int[3];
	private final int laneSpacing = 20;

	private final int modeAuto = 0;
	private final int modeManual = 1;
	private final int modeBoost = 2;
	private final int modeCount = 3;

	// each step: object kind, lane, delay before the next step, speed factor
	private final int[][][] scriptSteps = new int[][][] {
	
	/* stage 1 */
	{
		{ 0, 0, 50, 4 },{ 0, 1, 50, 4 },{ 0, 2, 50, 4} ,{ 0, 1, 50, 4} ,{ 0, 2, 50, 4 },{ 2, 0, 50, 5},
		{ 0, 0, 50, 4 },{ 0, 1, 50, 8 },{ 0, 2, 0, 8}  ,{ 0, 0, 50, 8} ,{ 0, 1, 20, 8 },{ 2, 2, 50, 5},
		{ 0, 2, 50, 8 },{ 0, 1, 20, 8 },{ 0, 0, 20, 8} ,{ 0, 2, 20, 8} ,{ 0, 0, 50, 10},{ 2, 0, 50, 5},
		{ 0, 1, 0, 10 },{ 0, 2, 0, 10 },{ 0, 0, 50, 10},{ 0, 1, 0, 10} ,{ 0, 1, 50, 10},{ 2, 0, 50, 5},
		{ 0, 2, 0, 10 },{ 0, 0, 20, 4 },{ 0, 2, 0, 4}  ,{ 0, 1, 30, 10},{ 0, 0, 30, 10},{ 0, 2, 30, 10 },{ 2, 0,  50,  5}
	},
	
	/* stage 2 */
	{
		{ 0, 0, 50, 3 },{ 1, 1, 50, 2 },{ 0, 2, 50, 4 },{ 0, 1, 50, 4 },{ 2, 2, 50,  5},
		{ 0, 0, 50, 5 },{ 0, 2, 50, 6 },{ 1, 1, 50, 4 },{ 1, 0,  0, 3 },{ 0, 2, 50,  8},
		{ 2, 2, 20, 3 },{ 0, 1, 20, 8 },{ 0, 1, 50, 8 },{ 1, 2, 20, 4 },{ 1, 0, 20,  4},
		{ 0, 2, 20, 8 },{ 2, 0, 50, 5 },{ 1, 0, 50, 4 },{ 0, 1,  0,10 },{ 0, 0,  0, 10},
		{ 1, 2, 50, 3 },{ 1, 1,  0, 2 },{ 0, 0, 50,10 },{ 0, 1,  0,10 },{ 2, 0, 50,  3},
		{ 1, 0, 20, 4 },{ 1, 2,  0, 6 },{ 0, 1, 30,10 },{ 1, 0, 40, 3 },{ 1, 1, 30,  3},
		{ 1, 2, 30, 4 },{ 2, 0, 50, 5 }
	},
	
	/* stage 3 */
	{
		{ 1, 2, 50, 3 },{ 1, 0, 50, 2},{ 1, 1,50 ,4},{ 1, 2, 50 , 4 },{ 2 , 2, 50 , 5},
		{ 0, 0, 50 , 5 },{ 1, 0, 50 , 5},{1, 2, 50 , 4},{ 1, 1, 20 , 3 },{ 0 , 0, 50 , 8},
		{ 2, 1, 20 , 3 },{ 1, 0, 20 , 3},{1, 1, 50 , 4},{ 1, 2, 30 , 5 },{ 1 , 0, 30 , 3},
		{ 1, 1, 30 , 3 },{ 2, 0, 50 , 5},{1, 0, 50 , 4},{ 1, 1, 20 , 6 },{ 1 , 2, 20 , 4},
		{ 1, 0, 50 , 3 },{ 1, 1, 20 , 2},{2, 2, 50 , 3},{ 0, 0, 50 , 14},{ 0 , 1, 10 , 13},
		{ 0, 0, 10 , 12 },{ 0, 2, 10 , 14},{0, 1, 10 , 11},{ 1, 0, 40, 3 },{ 1 , 1, 50 , 3},
		{ 1, 2, 30 , 4 },{ 2,0,50,5 }
	}
	};

	/**
	 * scriptIndex is the current step of scriptSteps[stage], and scriptWait is the number of ticks
	 * left before that step spawns. updateObjects decrements first and spawns once the count is
	 * below 0, so a wait of 50 takes 51 ticks and a wait of 0 spawns on the next tick. Each wait
	 * is the third value of the step that has just become current. With both at -1, the first tick
	 * spawns nothing, moves to step 0 and loads its wait.
	 */
	private int scriptIndex = -1;
	private int scriptWait = -1;
	private final int phaseCalm = 0;
	private final int phaseMild = 1;
	private final int phaseHard = 2;

	/**
	 * State of the stage-change band. drawBreak widens breakWidth by breakSpeed on each paint up
	 * to half the screen width, then makes breakSpeed negative until the width is back at 0;
	 * updateGame acts at both ends, and breakColor fills both sides.
	 */
	private boolean inStageBreak = false;
	private int breakColor = 0x000000;
	private int breakSpeed = 5;
	private int breakWidth = 0;

	private SkiSprite backgroundSprite;
	private final int backgroundW = 13;
	private final int backgroundH = 137;
	/**
	 * Front ground strip on the bottom edge. scrollGapA is its cell width per stage, scrollYsA its
	 * height and scrollHideA its base x velocity. Its wraps count toward stageProgress, and its
	 * right end decides when a stage ends.
	 */
	private SkiSprite scrollerA;
	private final int[] scrollGapA = { 61, 75, 18 };
	private final int[] scrollYsA = { 64, 65, 54 };
	private final int scrollHideA = -4000;
	/**
	 * Back strip at scrollBaseY, with per-stage cell widths scrollGapB, heights scrollYsB and base
	 * x velocity scrollHideB.
	 */
	private SkiSprite scrollerB;
	private final int[] scrollGapB = { 31, 74, 23 };
	private final int[] scrollYsB = { 43, 27, 26 };
	private int scrollBaseY;
	private final int scrollHideB = -1600;
	/**
	 * Created near the end of stage 2 and stopped at the right edge in stage 3. rescueBox is set
	 * as its box, and getStatus tests it against the plane's hitBox strip for the landing.
	 */
	private SkiSprite rescueSprite;
	private final int rescueW = 117;
	private final int rescueH = 65;
	private final int[] rescueBox = { 25, 21, 63, 7 };

	/**
	 * planeBox is the plane's box for object collisions. hitBox is a 59 by 3 strip, 29 pixels down
	 * in the 35-pixel plane, used only for landing. planeRaised keeps the last value passed to
	 * layoutPlane.
	 */
	private SkiSprite planeSprite;
	private final int planeW = 62;
	private final int planeH = 35;
	private final int[] planeBox = { 13, 7, 44, 18 };
	private final int[] hitBox = { 2, 29, 59, 3 };
	private int planeStartX;
	private int planeStartY;
	private final int flySpeed = 3600;
	private final int climbSpeed = -1200;
	private int lane;
	private boolean planeRaised;

	/**
	 * Drawn over the plane at the per-lane offsets badgeOffX and badgeOffY, with the plane's
	 * velocity copied in; any code that moves the plane must reposition the badge too.
	 */
	private SkiSprite badgeSprite;
	private final int badgeW = 51;
	private final int badgeH = 15;
	private final int[] badgeOffX = { 11, 13, 21 };
	private final int[] badgeOffY = { -1, -1, 4 };

	/**
	 * Burst data indexed by burst kind: 0 for a crash in the air, 1 for a fall off the bottom.
	 * bombWait is the countdown in ticks and vibrateMs the vibration length.
	 */
	private SkiSprite burstSprite;
	private final int[] bombW = { 62, 56 };
	private final int[] bombH = { 55, 59 };
	private final int[] bombOffX = { 4, 5 };
	private final int[] bombOffY = { -12, -25 };
	private final int[] bombWait = { 20, 20 };
	private int bombCountdown = 0;
	private final int[] vibrateMs = { 1000, 1000 };

	/**
	 * Four object slots, null when free. spawnObject takes the first free slot and drops the spawn
	 * when all four are taken; objectKind and objectSpeed are kept per slot.
	 */
	private final int objectSlots = 4;
	private int lastHitKind = -1;
	private SkiSprite[] objects = new SkiSprite[objectSlots];
	private int[] objectKind = new int[objectSlots];
	private int[] objectSpeed = new int[objectSlots];
	/**
	 * Energy change per object kind, with index 3 for a fall. changeEnergy clamps to 0..maxEnergy,
	 * so a kind 1 hit or a fall always empties energy, and a kind 2 pickup adds half the maximum.
	 */
	private final int[] hitDamage = { -10000, -100000, 50000, -100000 };
	private final int[] spawnSpeedLow = { -800, -1200, -400 };
	private final int[] spawnSpeedHigh = { -400, -600, -400 };
	private final int[] objectW = { 13, 29, 14 };
	private final int[] objectH = { 15, 43, 57 };
	private final int[][][] spawnPatterns = new int[][][] {
		{ { 3 }, { 5 }, { 8 }, { 7 } },
		{ { 4, 9 }, { 3, 31 }, { 18, 5 }, { 24, 12 } },
		{ { 2 }, { 4 }, { 8 }, { 50 } }
	};

	private final int margin = 20;
	private final int maxEnergy = 100000;
	/**
	 * Shown by the gauge and drained each tick in state 2; below lowEnergy the gauge blinks.
	 */
	private int energy = 100000;
	private final int lowEnergy = 30000;
	private final int fallSpeed = -300;
	private final int flapDrop = -50;
	private final int bobRange = 20;
	/**
	 * Ticks left in the death blink, started at 20 by getStatus.
	 */
	private int deadTimer = 0;
	private final int flashCount = 10;
	/**
	 * Ticks left in the shake after a kind 0 hit, started at 10.
	 */
	private int boostTimer = 0;

	private Image gaugeImage;
	private int gaugeX;
	private int gaugeY;
	private final int hudPadding = 11;
	private final int hudSpacing = 14;
	private final int hudSegments = 3;
	private final int hudSegH = 33;
	/**
	 * Colours of the three gauge columns, followed by white, which is drawn in their place while
	 * flashOn is false.
	 */
	private final int[] hudColors = { 0xfdb900, 0xfd8f00, 0xfd5300, 0xffffff };
	private boolean flashOn = true;
	private final int hudRound = 3;
	private int hudX;
	/**
	 * Laid out for a screen 220 pixels tall; load shifts it by the difference in height.
	 */
	private int hudY = 195;
	private final int hudW = 112;
	private final int hudBarH = 11;

	/**
	 * Per-stage strip images, indexed by stage 0 to 2: frames for scrollerA and frames2 for
	 * scrollerB.
	 */
	private Image[] frames = new Image[3];
	private Image[] frames2 = new Image[3];
	private Image[] objectImages = new Image[3];
	private Image[] bombImages = new Image[2];
	private Image rescueImage = null;

	public static String[] frameNames = new String[] {
		"/speed_fly_1.png",
		"/speed_fly_2.png",
		"/speed_fly_3.png",
		"/speed_fly_4.png",
		"/speed_fly_5.png",
		"/speed_fly_6.png",
		"/speed_fly_7.png",
		"/speed_fly_8.png",
		"/speed_fly_9.png",
		"/speed_fly_10.png",
		"/speed_fly_11.png",
		"/speed_fly_12.png",
		"/speed_fly_13.png",
		"/speed_fly_14.png",
		"/speed_fly_15.png",
		"/speed_fly_16.png"
	};
	
	/**
	 * load registers the one track it reads from the asset stream under songNames[0].
	 */
	public static String[] songNames = new String[] {
			"/speed_fly_1_background.mid",
			"/speed_fly_2.mid",
			"/speed_fly_3.mid"
		};

	/**
	 * The first int from the loader goes to the base constructor, then the loader is reset, and
	 * load begins by reading an int again. setSpeedTable is static, so its table applies to
	 * GameScene as a whole.
	 */
	public SpeedFlyScreen(String keyData, BaseCanvas gc, AssetLoader al) {
		super(keyData, "", "", startLives, al.readInt());
		setLives(startLives);
		assetLoader = al;
		assetLoader.reset();
		GameScene.setSpeedTable(new int[][] {
			{ 10, 10, 10, 10, 10, 0 },
			{ -10, -10, -10, -10, -10, 0 }
		});
	}
	
	/**
	 * Reads the four sound strings from the "-girla" resource; an IOException on open is printed,
	 * and the reads still run.
	 */
	protected void loadSoundNames() {
		ResourceFile rf = getCanvas().getMidlet().getResources();
		try {
			rf.open("-girla");
		} catch (IOException e) {
			e.printStackTrace();
		}
		playIntroSound= rf.getString("SPEED_PLAYINTRO");
		keyIntroSound = rf.getString("SPEED_KEYINTRO");
		winSound = rf.getString("SPEED_WIN");
		loseSound = rf.getString("SPEED_LOSE");		
		rf.close();
	}
	
	/**
	 * Sets the intro texts, runs the base load, then reads the assets and builds every sprite; the
	 * retry flag chooses the alternate result texts.
	 */
	protected void load() {
		
		loadSoundNames();
		setIntroTexts(playIntroSound,keyIntroSound);
		super.load();
		
		if(isRetry()) {
			setAltResultTexts(winSound,loseSound);
		}else {			
			setResultTexts(winSound,loseSound);
		}
		
		playfieldY = ((GameCanvas)getCanvas()).getMinY();
		playfieldH = getHeight() - playfieldY;
		// Laid out for a screen 220 tall: a height of 240 gives 150 + 240 - 220 = 170.
		scrollBaseY = 150 + getHeight() - 220;
		Image backgroundImage = null;
		Image planeImg = null;
		Image badgeImg = null;
		// One cell per 13-pixel tile, plus one: a width of 176 gives 14 cells, 182 pixels.
		int[][] frameTable = new int[getWidth() / backgroundW + 1][1];
		loadingPercent = 20;
		// Reads must follow the stream order: int, skipped section, int, background, three frame
		// pairs, plane, badge, gaugeImage, three object images, two burst images, rescue image,
		// int, music. One read more or fewer shifts every later read.
		assetLoader.readInt();
		assetLoader.skipSection();
		assetLoader.readInt();
		backgroundImage = GameScene.loadImage(assetLoader.readBytes());
		for (int i = 0; i < frames.length; i++) {
			frames[i] = GameScene.loadImage(assetLoader.readBytes());
			frames2[i] = GameScene.loadImage(assetLoader.readBytes());
		}
		planeImg = GameScene.loadImage(assetLoader.readBytes());
		badgeImg = GameScene.loadImage(assetLoader.readBytes());
		gaugeImage = GameScene.loadImage(assetLoader.readBytes());
		for (int i = 0; i < objectImages.length; i++) {
			objectImages[i] = GameScene.loadImage(assetLoader.readBytes());
		}
		for (int i = 0; i < bombImages.length; i++) {
			bombImages[i] = GameScene.loadImage(assetLoader.readBytes());
		}
		rescueImage = GameScene.loadImage(assetLoader.readBytes());
		assetLoader.readInt();

		((GameCanvas)getCanvas()).log("before sound");
		addMusic(songNames[0], GameScene.createSound(assetLoader.readBytes()));
		((GameCanvas)getCanvas()).log("after sound1");
		
		// The loader is reset and dropped here; no later code reads from it.
		assetLoader.reset();
		assetLoader = null;
		backgroundSprite = new SkiSprite(backgroundImage, backgroundW, backgroundH);
		backgroundSprite.setCells(frameTable);
		backgroundSprite.setPosition(0, playfieldY);
		loadingPercent = 40;
		// The starting stage is the level, so the level must index the three-entry per-stage
		// arrays.
		stage = getLevel();
		scrollerA = createSprite(frames[stage], scrollGapA[stage], scrollYsA[stage], 0, getHeight() - scrollYsA[stage], scrollHideA, 0);
		scrollerB = createSprite(frames2[stage], scrollGapB[stage], scrollYsB[stage], 0, scrollBaseY, scrollHideB, 0);
		loadingPercent = 50;
		planeStartX = getWidth() / 10;
		// With playfieldH 200 the plane starts at y (200 - 35) / 2 = 82.
		planeStartY = (playfieldH - planeH) / 2;
		lane = 1;
		planeSprite = new SkiSprite(planeImg, planeW, planeH);
		planeSprite.setPosition(planeStartX, planeStartY);
		planeSprite.setBox(planeBox[0], planeBox[1], planeBox[2], planeBox[3]);
		badgeSprite = new SkiSprite(badgeImg, badgeW, badgeH);
		badgeSprite.setPosition(planeStartX + badgeOffX[lane], planeStartY + badgeOffY[lane]);
		// setLane(1) sets the frames and repositions the badge; layoutPlane(false) then starts the
		// plane sinking with vx 0 and vy 3600.
		setLane(lane);
		layoutPlane(false);
		loadingPercent = 70;
		for (int i = 0; i < stageProgress.length; i++) {
			stageProgress[i] = getWidth() / scrollGapA[i] + 2;
		}
		loadingPercent = 80;
		gaugeX = 0;
		gaugeY = playfieldY;
		for (int i = 0; i < laneY.length; i++) {
			// laneY holds y coordinates. The playfield splits into four bands and each lane sits
			// 20 pixels below a band edge. With playfieldY 20 and playfieldH 200, lanes are at 90,
			// 140 and 190.
			laneY[i] = playfieldY + playfieldH / (laneY.length + 1) * (i + 1) + 20;
		}
		// Centres the 112-pixel bar; hudY keeps the distance to the bottom it has on a screen 220
		// tall.
		hudX = (getWidth() - hudW) / 2;
		hudY -= 220 - getHeight();
		loadingPercent = 100;
	}

	/**
	 * Builds a wrapping strip of cells _w wide. getWidth() / _w + 2 cells always span the screen
	 * plus more than one cell: width 176 and cell width 18 give 11 cells, 198 pixels.
	 */
	private SkiSprite createSprite(Image img, int _w, int _h, int x, int y, int vx, int vy) {
		int[][] tbl = new int[getWidth() / _w + 2][1];
		SkiSprite sk = new SkiSprite(img, _w, _h);
		sk.setCells(tbl);
		sk.setPosition(x, y);
		sk.setVelocity(vx, vy);
		return sk;
	}

	/**
	 * Places a new object at the right edge with x velocity signX * (r + spawnSpeedHigh[kind]),
	 * where r lies from -(|low - high + 1| - 1) to 0. For kind 0 the modulus is 399, so the base
	 * is -798..-400, and a factor of 4 gives -3192..-1600. For kind 2 the modulus is 1, so the
	 * speed is exactly -400 times the factor. The value getTime returns is kept in objectSpeed so
	 * that layoutPlane can restore it.
	 */
	private void spawnObject(int kind, int lane2, int signX) {
		for (int i = 0; i < objects.length; i++) {
			if (objects[i] != null)
				continue;
			objects[i] = new SkiSprite(objectImages[kind], objectW[kind], objectH[kind]);
			objects[i].setPosition(getWidth(), (laneY[lane2] - objectH[kind]) + Math.abs(GameScene.random.nextInt()) % 20 - 10);
			objects[i].setVelocity(signX * (-Math.abs(GameScene.random.nextInt()) % Math.abs(spawnSpeedLow[kind] - spawnSpeedHigh[kind] + 1) + spawnSpeedHigh[kind]), 0);
			objects[i].setActive(true);
			objects[i].setHitboxes(spawnPatterns[kind]);
			objectKind[i] = kind;
			objectSpeed[i] = objects[i].getTime();
			break;
		}
	}

	/**
	 * The plane frame follows the lane. The badge uses frame 0 in lanes 0 and 2 and frame 2 in
	 * lane 1, mirrored in lane 2. layoutPlane keeps the current raised state for the new lane.
	 */
	private void setLane(int nextLane) {
		lane = nextLane;
		planeSprite.setFrame(lane);
		badgeSprite.setFrame(lane * 2 % 4);
		if (lane == 2) {
			badgeSprite.setMirror(2);
		} else {
			badgeSprite.setMirror(0);
		}
		badgeSprite.setPosition(planeSprite.getX() + badgeOffX[lane], planeSprite.getY() + badgeOffY[lane]);
		layoutPlane(planeRaised);
	}

	/**
	 * During a stage break only deactivation passes, so onResume cannot hand keys back before the
	 * break ends.
	 */
	private void setControlsActive(boolean active) {
		if (inStageBreak && !active || !inStageBreak) {
			keysEnabled = active;
			planeSprite.setActive(active);
			badgeSprite.setActive(active);
		}
	}

	/**
	 * Sets the plane velocity from lane and raised state, then copies it to the badge. Raised:
	 * lane 1 climbs at -2400, and lanes 0 and 2 drift at -3600 or 3600 while climbing at -1200.
	 * Lane 0 also slows strips and objects, e.g. scrollerA to -4000 + 666 = -3334. Lowered: vy is
	 * 3600, and vx is 1800, 0 or -1800 for lanes 0, 1 and 2. In stages 0 to 2, every call first
	 * restores the base velocities.
	 */
	private void layoutPlane(boolean raised) {
		planeRaised = raised;
		if (stage <= 2) {
			scrollerA.setVelocity(scrollHideA, 0);
			scrollerB.setVelocity(scrollHideB, 0);
			for (int i = 0; i < objects.length; i++) {
				if (objects[i] == null)
					continue;
				objects[i].setVelocity(objectSpeed[i], 0);
			}
		}
		if (raised) {
			if (lane == 1) {
				planeSprite.setVelocity((lane - 1) * flySpeed, climbSpeed * 2);
			} else {
				planeSprite.setVelocity((lane - 1) * flySpeed, climbSpeed);
				if (lane == 0) {
					scrollerA.setVelocity(scrollHideA + (lane - 1) * scrollHideA / 6, 0);
					scrollerB.setVelocity(scrollHideB + (lane - 1) * scrollHideB / 6, 0);
					for (int i = 0; i < objects.length; i++) {
						if (objects[i] == null)
							continue;
						objects[i].setVelocity(objectSpeed[i] * 5 / 6, 0);
					}
				}
			}
		} else {
			planeSprite.setVelocity(-(lane - 1) * flySpeed / 2, flySpeed);
		}
		badgeSprite.setVelocity(planeSprite.getTime(), planeSprite.getFixedY());
	}

	private void setObjectsVisible(boolean visible) {
		for (int i = 0; i < objects.length; i++) {
			if (objects[i] != null) {
				objects[i].setActive(visible);
			}
		}
	}

	private void setScrollersVisible(boolean visible) {
		scrollerA.setActive(visible);
		scrollerB.setActive(visible);
	}

	/**
	 * Deactivates every sprite group; onResume reverses it.
	 */
	protected void onPause() {
		setControlsActive(false);
		setScrollersVisible(false);
		setObjectsVisible(false);
		if (burstSprite != null) {
			burstSprite.setActive(false);
		}
		if (rescueSprite != null) {
			rescueSprite.setActive(false);
		}
	}

	/**
	 * Does nothing outside state 2. The strips return only in stages 0 to 2, and the plane resumes
	 * sinking. In stage 3 the rescue sprite is reactivated only while its right edge, plus
	 * getTime() / 1000, is inside the screen.
	 */
	protected void onResume() {
		if (getState() != 2) return;
			
			System.out.println("resume() - start");
			setControlsActive(true);
			if (stage <= 2) {
				setScrollersVisible(true);
			}
			setObjectsVisible(true);
			layoutPlane(false);
			if (burstSprite != null) {
				burstSprite.setActive(true);
			}
			if (stage > 2 && rescueSprite != null && rescueSprite.getX() + rescueW + rescueSprite.getTime() / 1000 < getWidth()) {
				rescueSprite.setActive(true);
			}
			System.out.println("resume() - end");
	}

	protected void onEnter() {
	}

	protected void onExit() {
	}

	protected void handleInput(boolean[] keys) {
	}

	/**
	 * Releasing key -5 or -1 ends the climb, so the plane climbs only while one of them is held.
	 */
	protected void onKeyReleased(int key, long held) {
		if (getState() == 2) {
			if (keysEnabled && (key == -5 || key == -1)) {
				layoutPlane(false);
			}
		}
	}


	/**
	 * The base handles the key first. The rest applies only in state 2 with keys enabled: keys -3
	 * and -4 move one lane, clamped to 0 and 2.
	 */
	protected void handleKey(int key, long held) {
		
		super.handleKey(key, held);
		
		if (getState() != 2) {
			return;
		}
			System.out.println("key00");
			if (!keysEnabled) {
				return;
			}
			System.out.println("key01");
			if (key == -5 || key == -1) {
				layoutPlane(true);
			} else if (key == -3) {
				setLane(Math.max(0, lane - 1));
			} else if (key == -4) {
				setLane(Math.min(2, lane + 1));
			}
		
	}

	private void updateSprites() {
		scrollerB.update();
		scrollerA.update();
		if (rescueSprite != null) {
			rescueSprite.update();
		}
		for (int i = 0; i < objects.length; i++) {
			if (objects[i] == null)
				continue;
			objects[i].update();
		}
		if (planeSprite != null) {
			planeSprite.update();
			badgeSprite.update();
		}
		if (burstSprite != null) {
			burstSprite.update();
		}
	}

	/**
	 * Collisions and the script run only in state 2, but energy, movement, strip wraps and burst
	 * timing run every tick. Stages 0 and 1 end through the band; stage 2 ends when scrollerA runs
	 * out.
	 */
	protected void updateGame() {
		
		if (getState() == 2) {
			updateObjects();
		}
		updateEnergyEffects();
		updateSprites();
		// Flips the low bit each tick over the lane's base frame: lane 1 alternates frames 2 and
		// 3, and lanes 0 and 2 alternate frames 0 and 1.
		badgeSprite.setFrame(((badgeSprite.getFrame() % 2 + 1) % 2 + lane * 2) % 4);
		if (stage < 3) {
			// Once x + cell width * count + getTime() / 1000 falls below the width, the strip
			// jumps back by whole cells. Width 176 and cell width 31 give x = 176 - 6 * 31 = -10,
			// less the getTime term. Wraps of strip B also count toward stageProgress.
			if (scrollerB.getX() + scrollGapB[stage] * scrollerB.getCount() + scrollerB.getTime() / 1000 < getWidth()) {
				scrollerB.setPosition((getWidth() - (getWidth() / scrollGapB[stage] + 1) * scrollGapB[stage]) - scrollerB.getTime() / 1000, scrollerB.getY());
				stageProgress[stage]++;
			}
			// scrollerA keeps wrapping only below the target; after that it runs out, and that
			// ends the stage.
			if (stageProgress[stage] < stageTargets[stage]) {
				if (scrollerA.getX() + scrollGapA[stage] * scrollerA.getCount() + scrollerA.getTime() / 1000 < getWidth()) {
					scrollerA.setPosition((getWidth() - (getWidth() / scrollGapA[stage] + 1) * scrollGapA[stage]) - scrollerA.getTime() / 1000, scrollerA.getY());
					stageProgress[stage]++;
				}
				// In stage 2 the rescue appears once stageProgress passes 300 - 117 / 18 = 294 and
				// the strip's end, less rescueW, reaches the screen. It starts past the right edge
				// at -4000, scrollerA's base velocity.
				if (stage >= 2 && stageProgress[stage] > stageTargets[stage] - rescueW / scrollGapA[stage] && rescueSprite == null) {
					if (scrollerA.getX() + scrollGapA[stage] * scrollerA.getCount() + scrollerA.getTime() / 1000 - rescueW < getWidth()) {
						rescueSprite = new SkiSprite(rescueImage, rescueW, rescueH);
						rescueSprite.setPosition(getWidth() + scrollerA.getTime() / 1000, getHeight() - rescueH);
						rescueSprite.setVelocity(-4000, 0);
						rescueSprite.setActive(true);
						rescueSprite.setBox(rescueBox[0], rescueBox[1], rescueBox[2], rescueBox[3]);
					}
				}
			} else if (stage < 2) {
				// The break starts once the unwrapped strip has run out: lane 2, climbing, keys
				// off, any shake cancelled. breakWidth changes only in drawBreak, during paint.
				if (!inStageBreak) {
					if (scrollerA.getX() + scrollerA.getCount() * scrollerA.frameStep + scrollerA.getTime() / 1000 < getWidth()) {
						inStageBreak = true;
						setLane(2);
						layoutPlane(true);
						keysEnabled = false;
						boostTimer = 0;
						lastHitKind = -1;
						flashOn = true;
					}
				} else if (breakWidth >= (getWidth() + 1) / 2) {
					transitionStage();
					setControlsActive(false);
				} else if (breakWidth <= 0) {
					nextStage();
					setScrollersVisible(false);
					inStageBreak = false;
					setControlsActive(false);
					keysEnabled = true;
				}
			} else if (scrollerA.getX() + scrollGapA[stage] * scrollerA.getCount() + scrollerA.getTime() / 1000 < getWidth()) {
				nextStage();
				setScrollersVisible(false);
			}
		}
		// In stage 3 the rescue stops with its right edge on the screen edge and is deactivated in
		// place.
		if (stage > 2 && rescueSprite.getX() + rescueW + rescueSprite.getTime() / 1000 < getWidth()) {
			rescueSprite.setPosition(getWidth() - rescueW, rescueSprite.getY());
			rescueSprite.setVelocity(0, 0);
			rescueSprite.setActive(false);
		}
		updateBomb();
		updateBurst();
	}

	/**
	 * Stages 0 to 2 restart the script at step 0 with wait -1, so step 0 spawns on the next tick;
	 * stage 3 halts both strips.
	 */
	private void nextStage() {
		
		stage++;
		if (stage <= 2) {
			scriptIndex = 0;
			scriptWait = -1;
		} else {
			scrollerA.setVelocity(0, 0);
			scrollerB.setVelocity(0, 0);
		}
		deadTimer = 0;
		setLives(3);
	}

	/**
	 * Runs while stage still holds the old value, so it builds the strips of stage + 1. It also
	 * refills energy, gives back one life up to 3, recentres the plane and frees every object.
	 */
	private void transitionStage() {
		scrollerA.release();
		scrollerA = createSprite(frames[stage + 1], scrollGapA[stage + 1], scrollYsA[stage + 1], 0, getHeight() - scrollYsA[stage + 1], scrollHideA, 0);
		scrollerB.release();
		scrollerB = createSprite(frames2[stage + 1], scrollGapB[stage + 1], scrollYsB[stage + 1], 0, scrollBaseY, scrollHideB, 0);
		scriptIndex = 0;
		setLives(Math.min(3, getLives() + 1));
		energy = maxEnergy;
		resetPlane();
		for (int i = 0; i < objects.length; i++) {
			if (objects[i] != null) {
				objects[i].release();
				objects[i] = null;
			}
		}
	}

	private void updateObjects() {
		if (boostTimer > 0) {
			if (boostTimer == 10) {
				// For ten ticks after a kind 0 hit, the plane jumps to random lanes and the gauge
				// blinks; at 0, keys return and the plane sinks again.
				lane = Math.abs(GameScene.random.nextInt()) % 2 * 2;
				layoutPlane(false);
			}
			boostTimer--;
			if (boostTimer == 0) {
				keysEnabled = true;
				lastHitKind = -1;
				flashOn = true;
				layoutPlane(false);
			} else {
				flashOn = !flashOn;
				setLane(Math.abs(GameScene.random.nextInt()) % 3);
			}
		}
		for (int i = 0; i < objects.length; i++) {
			if (objects[i] == null) continue;
			objects[i].advance(1);
		}
		// No collisions or spawning while finishing, deadTimer or boostTimer is set.
		if (finishing || deadTimer != 0 || boostTimer != 0) return;
		
		for (int i = 0; i < objects.length; i++) {
			if (objects[i] == null) 	continue;
			
			if (objects[i].getX() + objectW[objectKind[i]] + objects[i].getTime() / 1000 < 0) {
				objects[i].release();
				objects[i] = null;
				
			} else if (objects[i].collidesWith(planeSprite)) {
				// The slot is freed first; objectKind is a separate array, so objectKind[i] still
				// holds the kind.
				objects[i].release();
				objects[i] = null;
				lastHitKind = objectKind[i];
				changeEnergy(hitDamage[lastHitKind]);
				// Kind 0 costs 10000. If that empties energy, it turns into a kind 1 crash;
				// otherwise it starts the ten-tick shake without a burst. Kind 2 only adds energy.
				if (lastHitKind == 0) {
					if (energy <= 0) {
						lastHitKind = 1;
						startBomb(0, 0, 0);
					} else {
						flashOn = true;
						keysEnabled = false;
						boostTimer = 10;
						vibrate(vibrateMs[0]);
						bombCountdown = 0;
					}
				} else if (lastHitKind == 1) {
					startBomb(0, 0, 0);
				
				} else if (lastHitKind == 2) {
				
				}
			}
		}
		if (stage <= 2 && getState() != 9) {
			scriptWait--;
			if (scriptWait < 0) {
				if (scriptIndex >= 0 && scriptIndex < scriptSteps[stage].length) {
					spawnObject(scriptSteps[stage][scriptIndex][0], scriptSteps[stage][scriptIndex][1], scriptSteps[stage][scriptIndex][3]);
				}
				scriptIndex++;
				if (scriptIndex < scriptSteps[stage].length) {
					scriptWait = scriptSteps[stage][scriptIndex][2];
				}
			}
		}
	}

	/**
	 * Puts the plane back at the start in lane 1, visible and sinking, and reloads the current
	 * step's wait so that the next spawn waits its full delay.
	 */
	private void resetPlane() {
		planeSprite.setPosition(planeStartX, planeStartY);
		badgeSprite.setPosition(planeStartX + badgeOffX[lane], planeStartY + badgeOffY[lane]);
		setLane(1);
		layoutPlane(false);
		planeSprite.setVisible(true);
		badgeSprite.setVisible(true);
		boostTimer = 0;
		flashOn = true;
		if (stage <= 2 && scriptIndex < scriptSteps[stage].length) {
			scriptWait = scriptSteps[stage][scriptIndex][2];
		}
	}

	/**
	 * Keeps the pair in bounds. The badge may not rise above playfieldY, and the plane may not go
	 * more than margin pixels past the left edge or within 41 pixels of the right. A plane whose y
	 * plus 23 passes the screen height starts a kind 1 burst.
	 */
	private void updateBomb() {
		if (badgeSprite.getY() < playfieldY) {
			badgeSprite.setPosition(badgeSprite.getX(), playfieldY);
			// At the top, vertical motion stops and the plane is placed from the badge position,
			// so the two stay aligned.
			planeSprite.setVelocity(planeSprite.getTime(), 0);
			planeSprite.setPosition(badgeSprite.getX() - badgeOffX[lane], badgeSprite.getY() - badgeOffY[lane]);
		}
		if (planeSprite.getX() + margin < 0) {
			planeSprite.setPosition(-margin, planeSprite.getY());
			badgeSprite.setPosition(planeSprite.getX() + badgeOffX[lane], planeSprite.getY() + badgeOffY[lane]);
		}
		if (planeSprite.getX() + 41 > getWidth()) {
			planeSprite.setVelocity(0, planeSprite.getFixedY());
			planeSprite.setPosition(getWidth() - 41, planeSprite.getY());
			badgeSprite.setVelocity(0, badgeSprite.getFixedY());
			badgeSprite.setPosition(planeSprite.getX() + badgeOffX[lane], planeSprite.getY() + badgeOffY[lane]);
		}
		// plane dropped to the bottom of the screen
		if (burstSprite == null && !inStageBreak && planeSprite.getY() + 23 > getHeight()) {
			planeSprite.setVisible(false);
			badgeSprite.setVisible(false);
			if (stage <= 2) {
				startBomb(1, scrollerA.getTime(), scrollerA.getFixedY());
			} else {
				startBomb(1, 0, 0);
			}
			changeEnergy(hitDamage[3]);
			lastHitKind = 3;
			// Moved only after startBomb has placed the burst at the crash point.
			planeSprite.setPosition(0, 0);
			setScrollersVisible(false);
		}
		if (getState() != 2 && getStatus() == 1) {
			planeSprite.setActive(false);
			badgeSprite.setActive(false);
			keysEnabled = false;
		}
	}

	/**
	 * Places the burst at the plane with the kind's offset and arms the countdown; keys stay off
	 * until updateBurst ends it.
	 */
	private void startBomb(int kind, int dx, int dy) {
		setControlsActive(false);
		burstSprite = new SkiSprite(bombImages[kind], bombW[kind], bombH[kind]);
		burstSprite.setPosition(planeSprite.getX() + bombOffX[kind], planeSprite.getY() + bombOffY[kind]);
		keysEnabled = false;
		vibrate(vibrateMs[kind]);
		bombCountdown = bombWait[kind];
	}

	/**
	 * Runs only with a burst present and lastHitKind 1, 3 or -1. The frame advances on even
	 * counts, so a countdown of 20 gives 10 frame steps, at 20 down to 2, before the burst is
	 * released and the plane reset.
	 */
	private void updateBurst() {
		if ((lastHitKind == 3 || lastHitKind == 1 || lastHitKind == -1) && burstSprite != null) {
			if (bombCountdown % 2 == 0) {
				burstSprite.advance(1);
			}
			bombCountdown--;
			if (bombCountdown <= 0) {
				bombCountdown = 0;
				burstSprite.release();
				burstSprite = null;
				lastHitKind = -1;
				keysEnabled = true;
				resetPlane();
			}
		}
	}

	/**
	 * Skipped when GameCanvas.vibrateOn is false; Display.vibrate takes milliseconds.
	 */
	private void vibrate(int ms) {
		if (!GameCanvas.vibrateOn) return;	
		Display.getDisplay(getCanvas().getMidlet()).vibrate(ms);
	}

	/**
	 * Clamps to 0..maxEnergy: 5000 - 10000 gives 0, and 80000 + 50000 gives 100000.
	 */
	private void changeEnergy(int delta) {
		energy = Math.max(0, Math.min(maxEnergy, energy + delta));
	}

	/**
	 * In state 2, energy drains each tick by 250 times the plane's height share plus 50. In a
	 * playfield 200 high that is 300 at the top, 175 halfway and 50 at the bottom.
	 */
	private void updateEnergyEffects() {
		if (getState() == 2) {
			changeEnergy(-250 * (playfieldH - planeSprite.getY() + playfieldY) / playfieldH - 50);
		}
		if (energy < lowEnergy) {
			flashOn = !flashOn;
		} else if (boostTimer <= 0) {
			flashOn = true;
		}
		// The death blink waits for any burst to finish. On its first tick, at deadTimer 20, the
		// plane resets with controls and strips off. It then toggles visibility on even counts
		// and, at 0, refills energy and ends.
		if (finishing && bombCountdown == 0) {
			if (deadTimer == 20) {
				resetPlane();
				setControlsActive(false);
				setScrollersVisible(false);
			}
			deadTimer--;
			if (deadTimer % 2 == 0) {
				planeSprite.setVisible(!planeSprite.isVisible());
				badgeSprite.setVisible(planeSprite.isVisible());
			}
			if (deadTimer <= 0) {
				finishing = false;
				deadTimer = 0;
				energy = maxEnergy;
				flashOn = true;
				lastHitKind = -1;
			}
		}
	}

	/**
	 * State 2 resumes the scene; state 10 releases it.
	 */
	protected void checkExit() {
		if (getState() == 2) {
			onResume();
		} else if (getState() == 10) {
			release();
		}
	}

	/**
	 * Draws back to front: background, back strip, front strip, rescue, objects, plane, badge and
	 * burst, then the band and overlays. drawBreak also advances the band, so the break moves at
	 * the paint rate.
	 */
	protected void paint(Graphics g) {
		backgroundSprite.paint(g);
		scrollerB.paint(g);
		scrollerA.paint(g);
		if (rescueSprite != null) {
			rescueSprite.paint(g);
		}
		for (int i = 0; i < objects.length; i++) {
			if (objects[i] == null) {
				continue;
			}
			objects[i].paint(g);
		}
		if (planeSprite != null) {
			planeSprite.paint(g);
			badgeSprite.paint(g);
		}
		if (burstSprite != null) {
			burstSprite.paint(g);
		}
		drawBreak(g);
		drawGauge(g);
		((GameCanvas)getCanvas()).drawHud(g);
		drawStatus(g);
		drawProgressBar(g);
	}

	/**
	 * With width 176 the band stops growing at (176 + 1) / 2 = 88. It reaches 90 after 18 paints,
	 * reverses, and the next paint takes it to 85. At 0 it is clamped, and breakSpeed is made
	 * positive again.
	 */
	private void drawBreak(Graphics g) {
		if (inStageBreak) {
			breakWidth += breakSpeed;
			if (breakWidth >= (getWidth() + 1) / 2) {
				breakSpeed = -breakSpeed;
			}
			if (breakWidth <= 0) {
				breakWidth = 0;
				breakSpeed = Math.abs(breakSpeed);
			}
			g.setColor(breakColor);
			g.fillRect(0, playfieldY, breakWidth, playfieldH);
			g.fillRect(getWidth() - breakWidth, playfieldY, breakWidth, playfieldH);
		}
	}

	/**
	 * The 3-pixel-wide clip keeps only the filled part of the bar, measured from its bottom.
	 * Energy 50000 gives an offset of (100000 - 50000) * 33 / 100000 = 16 and a height of 16.
	 */
	private void drawGauge(Graphics g) {
		g.drawImage(gaugeImage, gaugeX, gaugeY, 0);
		g.setClip(hudPadding, playfieldY + hudSpacing + (maxEnergy - energy) * hudSegH / maxEnergy, 3, energy * hudSegH / maxEnergy);
		g.setColor(flashOn ? hudColors[0] : hudColors[3]);
		g.drawLine( hudPadding,  playfieldY + hudSpacing + 1,  hudPadding,  playfieldY + hudSpacing + hudSegH - 2);
		g.setColor(flashOn ? hudColors[1] : hudColors[3]);
		g.fillRect( hudPadding + 1, playfieldY + hudSpacing, 2, hudSegH);
		g.setColor(flashOn ? hudColors[2] : hudColors[3]);
		g.drawLine( hudPadding + 3,  playfieldY +  hudSpacing + 1, hudPadding + 3,  playfieldY + hudSpacing + hudSegH - 2);
		g.setClip(0, 0, getWidth(), getHeight());
	}

	/**
	 * prog is the green width: stageProgress 60 of 120 in stage 0 gives 108 * 60 / 120 = 54. Stage
	 * 3 reuses the counts of stage 2, capped at 108.
	 */
	private void drawProgressBar(Graphics g) {
		int prog = Math.min(hudW - 4, (hudW - 4) * stageProgress[Math.min(2, stage)] / stageTargets[Math.min(2, stage)]);
		
		g.setColor(0xffffff);
		g.fillRoundRect(hudX, hudY, hudW, hudBarH, 7, 7);
		g.setColor(0x000000);
		g.fillRoundRect(hudX + 1, hudY + 1, hudW - 2, hudBarH - 2, 5, 5);
		g.setColor(0xff0000);
		g.fillRoundRect(hudX + 2, hudY + 2, hudW - 4, hudBarH - 4, 5, 5);

		g.setClip(hudX + 2, hudY + 2, prog, hudBarH - 4);
		g.setColor(0x00ff00);
		g.fillRoundRect(hudX + 2, hudY + 2, hudW - 4, hudBarH - 4, 5, 5);
		g.setClip(0, 0, getWidth(), getHeight());
		
		g.setColor(0x000000);
		// Seven dividers, 14 pixels apart, from 13 to 97.
		for (int x = 13; x < 98; x += 14) {
			g.drawLine(hudX + 2 + x, hudY + 2, hudX + 2 + x, hudY + 2 + hudBarH - 6);
		}
		g.setColor(0x000000);
		g.fillTriangle(hudX + 2 + prog - 4, hudY + 1, hudX + 2 + prog + 4, hudY + 1, hudX + 2 + prog, hudY + hudBarH - 3);
		g.setColor(0xffffff);
		g.fillTriangle(hudX + 2 + prog - 2, hudY + 2, hudX + 2 + prog + 2, hudY + 2, hudX + 2 + prog, hudY + hudBarH - 5);
	}

	public int getLoadingPercent() {
		return loadingPercent;
	}
	
	/**
	 * Calls getStatus, so it takes that method's side effects.
	 */
	protected String getEndSound() {
		if (getStatus() == 1) {
			return winSound;
		} else {
			return loseSound;
		}
	}
	
	public void restart() {
		resetGame();
	}
	
	/**
	 * This is not a pure query. When energy has run out outside a death sequence, it starts the
	 * death sequence or locks the keys, clears all objects, hides the scrollers and returns -2,
	 * on which the base takes a life. updateBomb calls it only outside play, so that in play the
	 * -2 reaches the base; getEndSound and getExitIndex call it too. Otherwise it returns -1 with
	 * no lives left, 1 at the end of a scrolling stage or on landing, and 0 while play goes on.
	 */
	public int getStatus() {
		if (getLives() == 0) {
			return -1;
		}
		if (finishing || energy > 0) {
			if ((stage != 0 && stage != 1) || scrollerA.getX() + scrollerA.getCount() * scrollerA.frameStep + scrollerA.getTime() / 1000 >= getWidth() || stageProgress[stage] < stageTargets[stage]) {
				if (stage != 3 || rescueSprite == null) {
					return 0;
				}
				if (lane != 1 || planeRaised || !rescueSprite.overlapsRect(planeSprite.getX() + hitBox[0], planeSprite.getY() + hitBox[1], hitBox[2], hitBox[3])) {
					return 0;
				}
			}
			return 1;
		}
		if (getLives() > 1) {
			finishing = true;
			if (lastHitKind == -1) {
				startBomb(0, 0, 0);
			}
			deadTimer = 20;
		} else {
			keysEnabled = false;
		}
		for (int i = 0; i < objects.length; i++) {
			if (objects[i] != null) {
				objects[i].release();
				objects[i] = null;
			}
		}
		setScrollersVisible(false);
		return -2;
	}

	/**
	 * Releases every sprite, drops the images and sound names, then asks for garbage collection.
	 */
	protected void release() {
		if (backgroundSprite != null) {
			backgroundSprite.release();
			backgroundSprite = null;
		}
		if (scrollerA != null) {
			scrollerA.release();
			scrollerA = null;
		}
		if (scrollerB != null) {
			scrollerB.release();
			scrollerB = null;
		}
		if (rescueSprite != null) {
			rescueSprite.release();
			rescueSprite = null;
		}
		if (planeSprite != null) {
			planeSprite.release();
			planeSprite = null;
		}
		if (badgeSprite != null) {
			badgeSprite.release();
			badgeSprite = null;
		}
		if (burstSprite != null) {
			burstSprite.release();
			burstSprite = null;
		}
		if (objects != null) {
			for (int i = 0; i < objects.length; i++) {
				if (objects[i] != null) {
					objects[i].release();
					objects[i] = null;
				}
			}
			objects = null;
		}
		objectKind = null;
		gaugeImage = null;
		if (frames != null) {
			for (int i = 0; i < stage; i++) {
				frames[i] = null;
			}
			frames = null;
		}
		if (frames2 != null) {
			for (int i = 0; i < stage; i++) {
				frames2[i] = null;
			}
			frames2 = null;
		}
		if (objectImages != null) {
			for (int i = 0; i < objectImages.length; i++) {
				objectImages[i] = null;
			}
			objectImages = null;
		}
		if (bombImages != null) {
			for (int i = 0; i < bombImages.length; i++) {
				bombImages[i] = null;
			}
			bombImages = null;
		}
		rescueImage = null;
		playIntroSound=null;
		keyIntroSound=null;
		winSound=null;
		loseSound=null;
		System.gc();
	}

	/**
	 * Play goes on after a lost life, maybe before the crash sequence has run out: it ends here as
	 * it would after its ticks, so that nothing it does later stops the new round.
	 */
	public void retryLevel() {
		if (burstSprite != null) {
			burstSprite.release();
			burstSprite = null;
		}
		bombCountdown = 0;
		finishing = false;
		deadTimer = 0;
		energy = maxEnergy;
		lastHitKind = -1;
		resetPlane();
	}

	/** The stage follows the level, after a win even while the stage break still runs. */
	public void startLevel() {
		resetGame();
	}

	protected int getExitIndex() {
		int index = 1;
		if (getStatus() == 1) {
			index = 0;
		}
		// Both getStatus calls may take its side effects. A win uses index 0 and
		// levelTimes[level + 1].
		GameScene.keyTable[index][5] = levelTimes[getLevel() + (getStatus() == 1 ? 1 : 0)];
		return index;
	}
	
	/**
	 * Rebuilds the scene for the current level without reading assets. It makes new strips for
	 * that stage and restores three lives, full energy and lane 1. It also resets the objects,
	 * burst counters, band and progress counts.
	 */
	public void resetGame() {
		stage = getLevel();
		setLives(3);
		if (rescueSprite != null) {
			rescueSprite.release();
			rescueSprite = null;
		}
		scrollerA.release();
		scrollerA = createSprite(frames[stage], scrollGapA[stage], scrollYsA[stage], 0, getHeight() - scrollYsA[stage], scrollHideA, 0);
		scrollerB.release();
		scrollerB = createSprite(frames2[stage], scrollGapB[stage], scrollYsB[stage], 0, scrollBaseY, scrollHideB, 0);
		// -1 gives one idle tick before step 0's wait starts.
		scriptIndex = -1;
		energy = maxEnergy;
		planeSprite.setPosition(planeStartX, planeStartY);
		badgeSprite.setPosition(planeStartX + badgeOffX[lane], planeStartY + badgeOffY[lane]);
		setLane(lane = 1);
		layoutPlane(false);
		boostTimer = 0;
		flashOn = true;
		for (int i = 0; i < objects.length; i++) {
			if (objects[i] != null) {
				objects[i].release();
				objects[i] = null;
			}
		}
		finishing = false;
		// Keys stay locked here; onResume can turn them back on through setControlsActive(true).
		keysEnabled = false;
		scriptWait = -1;
		inStageBreak = false;
		breakWidth = 0;
		breakSpeed = 5;
		planeRaised = false;
		bombCountdown = 0;
		lastHitKind = -1;
		deadTimer = 0;
		planeSprite.setVisible(true);
		badgeSprite.setVisible(true);
		for (int i = 0; i < stageProgress.length; i++) {
			stageProgress[i] = getWidth() / scrollGapA[i] + 2;
		}
	}

}
