package com.al.VGirl3.scuba;

import com.al.VGirl3.scene.GameScene;
import com.al.VGirl3.GameCanvas;
import com.al.engine.core.AssetLoader;
import com.al.engine.core.BaseCanvas;
import com.al.engine.core.ResourceFile;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class ScubaDivingScreen extends GameScene {
	private BaseCanvas canvas;
	
	public String playIntroText;
	public String keyIntroText;
	public String winText;
	public String loseText;

	private int loadingPercent;
	
	public static String[] imagePaths = {
		"/scuba_diving_1.png",
		"/scuba_diving_2.png", 
		"/scuba_diving_3.png", 
		"/scuba_diving_4.png",
		"/scuba_diving_5.png",
		"/scuba_diving_6.png",
		"/scuba_diving_7.png",
		"/scuba_diving_8.png",
		"/scuba_diving_9.png", 
		"/scuba_diving_10.png", 
		"/scuba_diving_11.png", 
		"/scuba_diving_12.png"};
	
	public static String[] music = {
		"/scuba_diving_1_background.mid"};

	private final int NO_ACTION = -1;
	private final int ACTION_SWIM = 0;
	private final int ACTION_HARPOON = 1;
	private final int ACTION_THIRD = 2;
	
	private final int DIR_UP = 0;
	private final int DIR_DOWN = 1;
	private final int DIR_LEFT = 2;
	private final int DIR_RIGHT = 3;

	private final int FRAME_0 = 0;
	private final int FRAME_1 = 1;
	private final int FRAME_2 = 2;
	private final int FRAME_3 = 3;

	private final int DIVER_0 = 0;
	private final int DIVER_1 = 1;
	private final int DIVER_2 = 2;

	private int playerMode;

	private final int WATER_COLOR = 0x2595BA;

	private SkiSprite[] divers = new SkiSprite[3];

	/**
	 * Per-strip values handed to createDiver in this order. See createDiver for how each one is
	 * used. 125 + 2 = 127.
	 */
	private final int []diverWidths = new int[]{176, 105, 125+2};
	private final int []diverHeights = new int[]{54, 34, 104};
	private final int []diverXs = new int[]{0, 0, 0};
	private final int []diverYs = new int[]{18, 55, 116};
	private final int []diverXSpeeds = new int[]{-100, -500, -1500};

	private SkiSprite player;
	private final int playerWidth = 60;
	private final int playerHeight = 22;
	private final int[] startPos = new int[]{14, 140};
	private final int[] startOffset = new int[]{0, 0};
	private final int[][] playerFrames = new int[][]{
			{2, 4, 42, 12}, //swim
			{49, 6, 12, 6}, //shoot
	};
	
	private final int waterTop = 89;
	private final int waterHeight = 30;
	
	private int playerAction;	
	private int []playerPos = new int[] {startPos[0], startPos[1]};
	private boolean playerFalling;
	private boolean hazardHit;
	private int hitIndex = -1;
	private int actionTimer;
	private final int hazardSlotCount = 5;
	private SkiSprite []hazards = new SkiSprite[hazardSlotCount];
	private int []hazardKinds = new int[hazardSlotCount];
	private final int[] hazardWidths = new int[] { 14, 21, 31};
	private final int[] hazardHeights = new int[] { 11, 21, 14};
	/**
	 * Base x velocity range per hazard kind. Min is the more negative value.
	 */
	private final int[] hazardMinSpeeds = new int[] { -1000, -1500, -1000};
	private final int[] hazardMaxSpeeds = new int[] { -500, -750, -500};
	private final int[][] hazardBoxes = new int[][]{
			{1, 1, 13, 8}, 
			{3, 1, 17, 19}, 
			{1, 2, 29, 11},
	};

	private final int stageMax = 3;
	private final int stageSlots = 4;
	private final int[] stageBuffer = new int[stageMax];
	/**
	 * Each row is kind (an index into the hazard tables, 0 to 2), slot (a band from 0 to 3), delay
	 * (ticks before this row spawns), and a multiplier on the base speed.
	 */
	private final int [][][]spawnPattern = new int[][][] {
			//STAGE 1
			{
				{0, 0, 50, 8}, //type, slot, delay, speed multiplier
				{0, 1, 30, 8}, //type, slot, delay, speed multiplier
				{0, 2, 50, 4}, //type, slot, delay, speed multiplier
				{0, 1, 50, 4}, //type, slot, delay, speed multiplier
				{0, 3, 50, 4}, //type, slot, delay, speed multiplier
				{0, 1, 30, 5}, //type, slot, delay, speed multiplier
				{0, 3, 50, 4}, //type, slot, delay, speed multiplier
				{0, 1, 50, 8}, //type, slot, delay, speed multiplier
				{0, 2, 0, 8}, //type, slot, delay, speed multiplier
				{0, 0, 50, 8}, //type, slot, delay, speed multiplier
				{0, 1, 20, 8}, //type, slot, delay, speed multiplier
				{0, 3, 50, 5}, //type, slot, delay, speed multiplier
				{0, 2, 30, 8}, //type, slot, delay, speed multiplier
				{0, 1, 20, 8}, //type, slot, delay, speed multiplier
				{0, 0, 20, 10}, //type, slot, delay, speed multiplier
				{0, 2, 20, 5}, //type, slot, delay, speed multiplier
				{0, 0, 50, 10}, //type, slot, delay, speed multiplier
				{0, 3, 50, 10}, //type, slot, delay, speed multiplier
				{0, 1, 0, 10}, //type, slot, delay, speed multiplier
				{0, 2, 50, 10}, //type, slot, delay, speed multiplier
				{0, 0, 50, 10}, //type, slot, delay, speed multiplier
				{0, 1, 0, 10}, //type, slot, delay, speed multiplier
				{0, 1, 50, 10}, //type, slot, delay, speed multiplier
				{0, 0, 50, 5}, //type, slot, delay, speed multiplier
				{0, 2, 0, 10}, //type, slot, delay, speed multiplier
				{0, 1, 20, 10}, //type, slot, delay, speed multiplier
				{0, 2, 0, 4}, //type, slot, delay, speed multiplier
				{0, 1, 30, 10}, //type, slot, delay, speed multiplier
				{0, 3, 30, 5}, //type, slot, delay, speed multiplier
				{0, 2, 30, 10}, //type, slot, delay, speed multiplier
				{0, 0, 20, 10}, //type, slot, delay, speed multiplier
				{0, 2, 50, 10}, //type, slot, delay, speed multiplier
				{0, 1, 30, 10}, //type, slot, delay, speed multiplier
				{0, 3, 0, 10}, //type, slot, delay, speed multiplier
				{0, 0, 20, 10}, //type, slot, delay, speed multiplier
				{0, 1, 20, 8}, //type, slot, delay, speed multiplier
				{0, 3, 50, 10}, //type, slot, delay, speed multiplier
				{0, 2, 30, 5}, //type, slot, delay, speed multiplier
				{0, 1, 20, 8}, //type, slot, delay, speed multiplier
			},

			//STAGE 2
			{
				{0, 0, 50, 10}, //type, slot, delay, speed multiplier
				{1, 1, 30, 5}, //type, slot, delay, speed multiplier
				{0, 2, 0, 4}, //type, slot, delay, speed multiplier
				{0, 3, 0, 4}, //type, slot, delay, speed multiplier
				{2, 1, 30, 10}, //type, slot, delay, speed multiplier
				{0, 0, 30, 10}, //type, slot, delay, speed multiplier
				{0, 2, 30, 6}, //type, slot, delay, speed multiplier
				{1, 1, 30, 4}, //type, slot, delay, speed multiplier
				{1, 0, 0, 3}, //type, slot, delay, speed multiplier
				{0, 2, 30, 8}, //type, slot, delay, speed multiplier
				{2, 3, 20, 10}, //type, slot, delay, speed multiplier
				{0, 1, 20, 8}, //type, slot, delay, speed multiplier
				{0, 1, 50, 8}, //type, slot, delay, speed multiplier
				{1, 2, 20, 4}, //type, slot, delay, speed multiplier
				{1, 0, 0, 5}, //type, slot, delay, speed multiplier
				{0, 1, 20, 8}, //type, slot, delay, speed multiplier
				{2, 3, 30, 5}, //type, slot, delay, speed multiplier
				{1, 0, 30, 5}, //type, slot, delay, speed multiplier
				{0, 1, 0, 10}, //type, slot, delay, speed multiplier
				{0, 2, 0, 10}, //type, slot, delay, speed multiplier
				{1, 0, 30, 5}, //type, slot, delay, speed multiplier
				{1, 1, 0, 2}, //type, slot, delay, speed multiplier
				{0, 3, 20, 10}, //type, slot, delay, speed multiplier
				{0, 2, 0, 10}, //type, slot, delay, speed multiplier
				{2, 1, 30, 8}, //type, slot, delay, speed multiplier
				{1, 0, 20, 5}, //type, slot, delay, speed multiplier
				{1, 2, 0, 6}, //type, slot, delay, speed multiplier
				{0, 1, 30, 10}, //type, slot, delay, speed multiplier
				{1, 0, 40, 5}, //type, slot, delay, speed multiplier
				{1, 3, 30, 5}, //type, slot, delay, speed multiplier
				{1, 2, 30, 4}, //type, slot, delay, speed multiplier
				{2, 0, 30, 5}, //type, slot, delay, speed multiplier
				{0, 1, 30, 10}, //type, slot, delay, speed multiplier
				{0, 2, 30, 6}, //type, slot, delay, speed multiplier
				{1, 1, 50, 4}, //type, slot, delay, speed multiplier
				{1, 0, 0, 5}, //type, slot, delay, speed multiplier
				{0, 2, 0, 8}, //type, slot, delay, speed multiplier
				{2, 3, 20, 8}, //type, slot, delay, speed multiplier
				{0, 0, 20, 10}, //type, slot, delay, speed multiplier
				{1, 1, 20, 5}, //type, slot, delay, speed multiplier
				{0, 2, 0, 10}, //type, slot, delay, speed multiplier
				{2, 1, 20, 5}, //type, slot, delay, speed multiplier
				{0, 3, 0, 8}, //type, slot, delay, speed multiplier
				{1, 2, 20, 4}, //type, slot, delay, speed multiplier
				{0, 1, 50, 8}, //type, slot, delay, speed multiplier
				{1, 2, 20, 4}, //type, slot, delay, speed multiplier
				{0, 2, 0, 10}, //type, slot, delay, speed multiplier
				{1, 3, 0, 5}, //type, slot, delay, speed multiplier
				{1, 3, 30, 5}, //type, slot, delay, speed multiplier
				{1, 1, 0, 4}, //type, slot, delay, speed multiplier
				{2, 0, 30, 5}, //type, slot, delay, speed multiplier
				{0, 2, 0, 10}, //type, slot, delay, speed multiplier
				{0, 3, 0, 6}, //type, slot, delay, speed multiplier
				{1, 1, 50, 4}, //type, slot, delay, speed multiplier
				{1, 2, 0, 5}, //type, slot, delay, speed multiplier
				{0, 0, 0, 8}, //type, slot, delay, speed multiplier
				{2, 3, 20, 8}, //type, slot, delay, speed multiplier
				{0, 0, 20, 10}, //type, slot, delay, speed multiplier
				{1, 1, 20, 5}, //type, slot, delay, speed multiplier
				{0, 2, 0, 10}, //type, slot, delay, speed multiplier
				{2, 1, 20, 5}, //type, slot, delay, speed multiplier
				{0, 3, 30, 8}, //type, slot, delay, speed multiplier
				{1, 2, 20, 4}, //type, slot, delay, speed multiplier
				{0, 1, 50, 8}, //type, slot, delay, speed multiplier
				{1, 2, 20, 4}, //type, slot, delay, speed multiplier
			},
			
			//STAGE 3
			{
				{1, 0, 0, 6}, //type, slot, delay, speed multiplier
				{1, 1, 0, 6}, //type, slot, delay, speed multiplier
				{1, 2, 0, 6}, //type, slot, delay, speed multiplier
				{1, 3, 0, 6}, //type, slot, delay, speed multiplier

				{2, 2, 30, 5}, //type, slot, delay, speed multiplier
				{0, 0, 30, 8}, //type, slot, delay, speed multiplier
				{1, 3, 30, 6}, //type, slot, delay, speed multiplier
				{1, 2, 0, 4}, //type, slot, delay, speed multiplier
				{1, 1, 0, 4}, //type, slot, delay, speed multiplier
				{0, 0, 0, 8}, //type, slot, delay, speed multiplier
				{2, 1, 20, 7}, //type, slot, delay, speed multiplier
				{1, 3, 0, 3}, //type, slot, delay, speed multiplier
				{1, 0, 20, 4}, //type, slot, delay, speed multiplier
				{2, 2, 0, 5}, //type, slot, delay, speed multiplier
				{1, 3, 0, 4}, //type, slot, delay, speed multiplier
				{1, 1, 0, 3}, //type, slot, delay, speed multiplier
				
				{0, 0, 0, 6}, //type, slot, delay, speed multiplier
				{0, 1, 10, 6}, //type, slot, delay, speed multiplier
				{0, 2, 0, 6}, //type, slot, delay, speed multiplier
				{0, 3, 0, 6}, //type, slot, delay, speed multiplier

				{2, 0, 20, 5}, //type, slot, delay, speed multiplier
				{1, 3, 0, 5}, //type, slot, delay, speed multiplier
				{1, 1, 20, 6}, //type, slot, delay, speed multiplier
				{2, 2, 0, 4}, //type, slot, delay, speed multiplier
				{1, 3, 30, 5}, //type, slot, delay, speed multiplier
				{1, 1, 20, 5}, //type, slot, delay, speed multiplier
				{2, 2, 30, 8}, //type, slot, delay, speed multiplier
				
				{1, 0, 0, 6}, //type, slot, delay, speed multiplier
				{1, 2, 30, 6}, //type, slot, delay, speed multiplier
				{1, 3, 0, 6}, //type, slot, delay, speed multiplier
				{0, 0, 30, 8}, //type, slot, delay, speed multiplier
				{0, 1, 10, 8}, //type, slot, delay, speed multiplier
				{2, 3, 10, 10}, //type, slot, delay, speed multiplier
				{0, 2, 10, 6}, //type, slot, delay, speed multiplier
				{2, 1, 10, 11}, //type, slot, delay, speed multiplier
				{1, 0, 40, 3}, //type, slot, delay, speed multiplier
				{1, 1, 30, 5}, //type, slot, delay, speed multiplier
				{1, 2, 30, 8}, //type, slot, delay, speed multiplier
				{2, 3, 30, 5}, //type, slot, delay, speed multiplier
				{0, 0, 30, 5}, //type, slot, delay, speed multiplier
				
				{0, 2, 30, 6}, //type, slot, delay, speed multiplier
				{1, 1, 30, 4}, //type, slot, delay, speed multiplier

				{1, 0, 0, 6}, //type, slot, delay, speed multiplier
				{1, 2, 0, 6}, //type, slot, delay, speed multiplier
				{1, 3, 0, 6}, //type, slot, delay, speed multiplier

				{0, 2, 30, 8}, //type, slot, delay, speed multiplier
				{2, 3, 20, 8}, //type, slot, delay, speed multiplier
				{0, 0, 20, 10}, //type, slot, delay, speed multiplier
				{1, 3, 20, 5}, //type, slot, delay, speed multiplier
				
				{0, 2, 20, 10}, //type, slot, delay, speed multiplier

				{2, 3, 30, 8}, //type, slot, delay, speed multiplier
				{0, 0, 20, 12}, //type, slot, delay, speed multiplier
				{2, 1, 10, 13}, //type, slot, delay, speed multiplier

				{2, 3, 20, 8}, //type, slot, delay, speed multiplier
				{0, 0, 10, 10}, //type, slot, delay, speed multiplier
				{1, 3, 20, 5}, //type, slot, delay, speed multiplier
				{0, 2, 10, 10}, //type, slot, delay, speed multiplier
			
				{2, 3, 10, 8}, //type, slot, delay, speed multiplier
				{0, 0, 10, 8}, //type, slot, delay, speed multiplier
				{2, 1, 0, 8}, //type, slot, delay, speed multiplier
				
				{2, 3, 20, 8}, //type, slot, delay, speed multiplier
				{0, 0, 20, 10}, //type, slot, delay, speed multiplier
				{1, 3, 20, 5}, //type, slot, delay, speed multiplier
				{0, 2, 20, 10}, //type, slot, delay, speed multiplier
				{2, 3, 10, 8}, //type, slot, delay, speed multiplier
				{0, 0, 20, 8}, //type, slot, delay, speed multiplier
				{2, 1, 10, 8}, //type, slot, delay, speed multiplier
				{2, 3, 10, 5}, //type, slot, delay, speed multiplier
				{0, 0, 10, 5}, //type, slot, delay, speed multiplier
				{0, 2, 10, 6}, //type, slot, delay, speed multiplier
				{1, 1, 30, 8}, //type, slot, delay, speed multiplier
				{1, 0, 0, 8}, //type, slot, delay, speed multiplier
				{0, 2, 30, 8}, //type, slot, delay, speed multiplier
				{1, 1, 20, 8}, //type, slot, delay, speed multiplier
				{0, 0, 20, 10}, //type, slot, delay, speed multiplier
				{2, 1, 20, 5}, //type, slot, delay, speed multiplier
				
				{0, 0, 0, 6}, //type, slot, delay, speed multiplier
				{0, 2, 0, 6}, //type, slot, delay, speed multiplier
				{0, 3, 0, 6}, //type, slot, delay, speed multiplier

				{1, 0, 0, 8}, //type, slot, delay, speed multiplier
				{1, 1, 0, 8}, //type, slot, delay, speed multiplier
				{1, 2, 0, 8}, //type, slot, delay, speed multiplier
				{1, 3, 0, 8}, //type, slot, delay, speed multiplier
				
				{2, 0, 0, 8}, //type, slot, delay, speed multiplier
				{2, 1, 0, 8}, //type, slot, delay, speed multiplier
				{2, 2, 0, 8}, //type, slot, delay, speed multiplier
				{2, 3, 0, 8}, //type, slot, delay, speed multiplier
				
				{1, 0, 0, 6}, //type, slot, delay, speed multiplier
				{1, 1, 0, 6}, //type, slot, delay, speed multiplier
				{2, 3, 0, 8}, //type, slot, delay, speed multiplier
				{2, 2, 0, 8}, //type, slot, delay, speed multiplier
				{0, 1, 0, 8}, //type, slot, delay, speed multiplier
				{0, 0, 0, 6}, //type, slot, delay, speed multiplier
				{1, 2, 0, 6}, //type, slot, delay, speed multiplier
				{1, 3, 0, 6}, //type, slot, delay, speed multiplier

				{2, 1, 0, 8}, //type, slot, delay, speed multiplier
				{0, 0, 0, 6}, //type, slot, delay, speed multiplier
				{0, 2, 0, 6}, //type, slot, delay, speed multiplier

				{2, 3, 10, 8}, //type, slot, delay, speed multiplier
				{2, 1, 10, 8}, //type, slot, delay, speed multiplier
				{0, 0, 10, 6}, //type, slot, delay, speed multiplier
				{0, 2, 10, 6}, //type, slot, delay, speed multiplier
				{0, 3, 10, 6}, //type, slot, delay, speed multiplier
				{1, 1, 10, 10}, //type, slot, delay, speed multiplier
				{1, 2, 10, 6}, //type, slot, delay, speed multiplier
				{0, 1, 10, 6}, //type, slot, delay, speed multiplier
				
				{2, 3, 10, 8}, //type, slot, delay, speed multiplier
				{0, 0, 0, 6}, //type, slot, delay, speed multiplier
				{1, 1, 10, 6}, //type, slot, delay, speed multiplier

				{2, 3, 10, 8}, //type, slot, delay, speed multiplier
				{0, 0, 10, 6}, //type, slot, delay, speed multiplier
				{1, 2, 10, 4}, //type, slot, delay, speed multiplier
				{1, 3, 10, 4}, //type, slot, delay, speed multiplier
				{2, 1, 10, 8}, //type, slot, delay, speed multiplier

				{2, 2, 10, 8}, //type, slot, delay, speed multiplier
				{0, 3, 10, 6}, //type, slot, delay, speed multiplier
				{0, 0, 10, 6}, //type, slot, delay, speed multiplier

				{1, 2, 0, 4}, //type, slot, delay, speed multiplier
				{1, 1, 0, 4}, //type, slot, delay, speed multiplier
				{2, 2, 10, 8}, //type, slot, delay, speed multiplier
				{0, 3, 10, 8}, //type, slot, delay, speed multiplier
				{0, 0, 10, 8}, //type, slot, delay, speed multiplier

				{2, 2, 10, 8}, //type, slot, delay, speed multiplier
				{1, 1, 10, 4}, //type, slot, delay, speed multiplier
				{0, 0, 10, 8}, //type, slot, delay, speed multiplier
				{2, 2, 10, 8}, //type, slot, delay, speed multiplier
				{2, 1, 10, 8}, //type, slot, delay, speed multiplier

				{0, 3, 10, 8}, //type, slot, delay, speed multiplier
				{0, 2, 10, 8}, //type, slot, delay, speed multiplier
				{0, 0, 10, 8}, //type, slot, delay, speed multiplier
				{2, 1, 10, 8}, //type, slot, delay, speed multiplier
			},
	};
	private int spawnIndex = -1;
	private int spawnCountdown = -1;

	private Image introImage;
	private Image spriteSheet;
	private Image boatImage;
	private Image wreckImage;

	private Sprite boatSprite;
	private Sprite wreckSprite;

	private SkiSprite harpoon;

	private int harpoonWidth = 21;
	private int harpoonHeight = 41;

	private int harpoonShotStart[] = {159 - 21, 197 - 41};
	private int harpoonShotBox[] = {3, 3, 15, 32};
	
	private int introPosX = -26;
	private final int diverTop = 55;
	private final int diverBottom = 110;
	private int introTextX = -9;
	private final int shotGap = 54;
	
	private final int introSrcRegion[] = new int[]{11, 19}; 
	private final int introSrcRegionAlt[] = new int[]{11, 0, 10, 21}; 
	private final int introTopY = 64;
	
	private final int wreckStart[] = {130, 90};
	private final int boatStart[] = {158 - 27, 156};
	private int wreckY = wreckStart[1];
	private int boatY = boatStart[1];
	private int swimCounter = 0;
	
	private int introFrames = 0;

	private int stage = 0; //0 to stageMax - 1
	private final int[] stageTargets = new int[]{9, 14, 15};
	private final int[] stageCounts = new int[stageMax];
	private final int stageCount = stageMax;
	private final int hazardSlots = stageSlots;
	private int tickCount;

	//flags
	private boolean levelDone = false;
	private boolean shotFired = false;
	private boolean gameLost = false;
	private boolean harpoonFlying = false;
	private boolean exitHandled = false;
	private boolean exiting;
	private boolean introPlaying = true;
	private boolean swimFlag = true;
	
	private int barX;
	private int waterBarY = 195;

	private final int barHeight = 9;
	private final int oxygenBarWidth = 112;

	private int playerDrawX, playerDrawY;

	private int shotCounter = 0;
	
	private Image[] hazardImages = new Image[3];
	Image[] diverImages = new Image[3];

    public ScubaDivingScreen(String name, BaseCanvas canvas, AssetLoader assetLoader) {
		super(name, "", "", 3, assetLoader.readInt());
		this.canvas = canvas;
		setLives(3);
		this.assetLoader = assetLoader;
		this.assetLoader.reset();
		GameScene.setSpeedTable(new int[][]{{10, 10, 10, 10, 10, 0}, {-10, -10, -10, -10, -10, 0}});
	}

	protected void loadStrings() {
        String stringsPath = "-girlc";
    	
        ResourceFile rFile = getCanvas().getMidlet().getResources();
        try {
			// An IOException is only printed, and the string reads below still run.
			rFile.open(stringsPath);
		} catch (IOException e) {
			e.printStackTrace();
		}
        playIntroText = rFile.getString("SCUBA_PLAYINTRO");
        keyIntroText = rFile.getString("SCUBA_KEYINTRO");
        winText = rFile.getString("SCUBA_WIN");
        loseText = rFile.getString("SCUBA_LOSE");
        rFile.close();
	}

    protected void load() {

		loadStrings();
		setIntroTexts(playIntroText, keyIntroText);
		super.load();
		
		// Centres the 112-pixel bar, for example x 64 on a 240-wide screen.
		barX = (getWidth() - 112) / 2;
		// Keeps the bar 25 pixels above the bottom: 195 at height 220, 295 at height 320. The -=
		// means this must run once per instance, since restart does not reset it.
		waterBarY -= 220 - getHeight();
		
		loadingPercent = 20;
		
		if (isRetry()) setAltResultTexts(winText, loseText); else setResultTexts(winText, loseText);
		
		assetLoader.readInt();
		assetLoader.skipSection();
		assetLoader.readInt();
		
		loadingPercent = 40;
		
		// Each readBytes call takes the next entry, so this order must match the asset stream:
		// three divers, intro, sheet, boat, wreck, three hazards, player, harpoon, then the music
		// after a reopen.
		for (int i = 0; i < 3; i++) {
			diverImages[i] = GameScene.loadImage(assetLoader.readBytes());
		}
		loadingPercent = 50;
		introImage = GameScene.loadImage(assetLoader.readBytes());
		spriteSheet = GameScene.loadImage(assetLoader.readBytes());

		boatImage = GameScene.loadImage(assetLoader.readBytes());
		wreckImage = GameScene.loadImage(assetLoader.readBytes());
		loadingPercent = 70;
		
		// Boat images hold two frames side by side. The wreck is a single frame.
		boatSprite = new Sprite(boatImage, boatImage.getWidth() / 2, boatImage.getHeight());
		wreckSprite = new Sprite(wreckImage, wreckImage.getWidth(), wreckImage.getHeight());

		for (int i = 0; i < hazardImages.length; i++) {
			hazardImages[i] = GameScene.loadImage(assetLoader.readBytes());
		}
		
		loadingPercent = 90;
		for (int i = 0; i < 3; i++) {
			divers[i] = createDiver(diverImages[i], diverWidths[i], diverHeights[i], diverXs[i], diverYs[i], diverXSpeeds[i], 0);
		}

		player = new SkiSprite(GameScene.loadImage(assetLoader.readBytes()), playerWidth, playerHeight);
		player.setPosition(startPos[0], startPos[1]);
		setPlayerAnimating(true);
		player.setAnimation(ACTION_SWIM);
		playerAction = ACTION_SWIM;
		setPlayerFrame();
		playerMode = DIR_DOWN;

		for (int i = 0; i < stageCounts.length; i++) {
			// Starts every stage at width / 127 + 2, which is 3 on screens 127 to 253 wide and 4
			// from 254 up. The oxygen bar subtracts 3, so a 4 start shows the bar already partly
			// filled.
			stageCounts[i] = getWidth() / diverWidths[2] + 2;
		}
		stage = getLevel();

		harpoon = new SkiSprite(GameScene.loadImage(assetLoader.readBytes()), harpoonWidth, harpoonHeight);
		
		assetLoader.readInt();
		addMusic(music[0], GameScene.createSound(assetLoader.readBytes()));
		assetLoader.reset();
		// Nothing after load may use assetLoader, since it is null from here on.
		assetLoader = null;
		
		loadingPercent = 100;
    }
    
    protected void onPause() {
    	setDiversAnimating(false);
    	setPlayerAnimating(false);
    	setHazardsAnimating(false);
    }

    protected void onResume() {
    	setDiversAnimating(true);
    	setHazardsAnimating(true);
    	setPlayerAnimating(true);
    	playerMode = DIR_DOWN;
    }

    protected void onEnter() {
    }
    
    protected void onExit() {
    }

    protected void release() {
    	if (player != null) player.release();
    	
    	if (hazards != null) {
	    	for (int i = 0; i < hazards.length; i++) {
	    		if (hazards[i] != null) {
	    			hazards[i].release();
	    			hazards[i] = null;
	    		}
	    	}
	    	// Most methods index hazards without a null check, so none of them may run after this.
	    	hazards = null;
    	}
    	
    	playIntroText = null;
    	keyIntroText = null;
    	winText = null;
    	loseText = null;

    	System.gc();
    }

    protected void handleInput(boolean[] keys) {
    	// Keys only steer while state is 2. Nothing here selects down; the key releases in onKeyReleased
    	// put it back.
    	if (getState() == 2) {
	    	if (keys[12]) {
	    		playerMode = DIR_UP;
	    	} else if (keys[15]) {
	    		playerMode = DIR_RIGHT;
	    	} else if (keys[14]) {
	    		playerMode = DIR_LEFT;
	    	}
    	}
    }
    
    protected void onKeyReleased(int keyCode, long time) {
    	switch (keyCode) {
	    	case -4:
	    	case -3:
 	    	case -1:
	    		// These key codes return the diver to sinking. onResume and resetPlayer do the
	    		// same.
	    		playerMode = DIR_DOWN;
	    		break;
	    	default:
	    		break;
    	}
    }
    
    protected void handleKey(int code, long time) {
		if (getState() == 2) {
		   	switch (code) {
		    	case -5:
		    		playerAction = ACTION_HARPOON;
		    		break;
		    	default:
		    		break;
			}
		}
 		// Every action code still reaches the base handler after the harpoon check.
 		super.handleKey(code, time);
     }

    /**
     * Tile count is (width - 1) / diverWidth + 2, so a 240-wide screen and width 176 gives 3.
     */
    private SkiSprite createDiver(Image image, int diverWidth, int diverHeight, int diverX, int diverY, int diverXSpeed, int diverYSpeed) {
        int[][] parts = new int[(getWidth() - 1) / diverWidth + 2][1];
        SkiSprite diver = new SkiSprite(image, diverWidth, diverHeight);
        diver.setCells(parts);
		diver.setPosition(diverX, diverY);
		diver.setVelocity(diverXSpeed, diverYSpeed);
		diver.setActive(true);
		return diver;
    }
	
    protected void updateGame() {
    	if (getState() == 2) {
	    	if (getLives() == 0) {
	    		shotCounter++;
	    		// The intro sequence waits 30 ticks before anything moves.
	    		if (shotCounter >= 30) {
		    		swimCounter++;
	    			shotFired = true;
			    	harpoon.setPosition(harpoonShotStart[0], harpoonShotStart[1]);
			    	if (swimCounter % 5 == 0) {
			    		harpoon.advance(1);
			    	}
			    	// Moving 2 per tick from -26 to 110 takes 68 ticks.
			    	if (introPosX < 110) {
			    		introPosX += 2;
			    		introTextX += 2;
			    	} else {
			    		// After the intro slide, the wreck sinks 3 per tick until it reaches 156
			    		// minus half its height. Then the boat rises 3 per tick from 156 until it
			    		// is at or above 89, which takes 23 ticks and ends at 87. Then gameLost is
			    		// set.
			    		if (wreckY < boatStart[1] - wreckImage.getHeight() / 2) {
			    			wreckY += 3;
			    		} else if (boatY > waterTop) {
			    			boatY -= 3;
			    		} else {
			    			gameLost = true;
			    		}
			    	}
	    		}
	    	} else if (!playerFalling) {
		    	updateSprites();
		    	
		    	tickCount++;
		    	
				for (int i = 0; i < 2; i++) {
					// Wraps the first two scrolling strips. When the strip's right edge comes
					// inside the screen, it moves back so the tiles cover the width again. Screen
					// 240, width 176: (239 / 176 + 1) * 176 = 352, so x becomes -112 - getTime() /
					// 1000.
					if (divers[i].getX() + diverWidths[i] * divers[i].getCount() + divers[i].getTime() / 1000 < getWidth()) {
						divers[i].setPosition(getWidth() - ((getWidth() - 1) / diverWidths[i] + 1) * diverWidths[i] - divers[i].getTime() / 1000, divers[i].getY());
					}
				}

				// The third strip's wraps count toward the stage target. Only after the target is
				// reached does the next wrap stop the divers and end the stage.
				if (stageCounts[stage] < stageTargets[stage]) {
					if (divers[2].getX() + diverWidths[2] * divers[2].getCount() + divers[2].getTime() / 1000 < getWidth()) {
						divers[2].setPosition(getWidth() - ((getWidth() - 1) / diverWidths[2] + 1) * diverWidths[2] - divers[2].getTime() / 1000, divers[2].getY());
						stageCounts[stage] += 1;
					}
				} else {
					if (divers[2].getX() + diverWidths[2] * divers[2].getCount() + divers[2].getTime() / 1000 < getWidth()) {
						setDiversAnimating(false);
						// Earlier stages finish at once and advance the stage. The last stage
						// finishes only once the player touches the flying harpoon.
						if (stage < stageMax - 1) {
							levelDone = true;
							stage++;
						} else if (stage == stageMax - 1) {
							harpoonFlying = true;
							harpoon.setPosition(harpoonShotStart[0], harpoonShotStart[1]);
					    	if (tickCount % 5 == 0) {
					    		harpoon.advance(1);
					    	}
					    	
							harpoon.setBox(harpoonShotBox[0], harpoonShotBox[1], harpoonShotBox[2], harpoonShotBox[3]);
							if (player.collidesWith(harpoon)) {
								levelDone = true;
							}
						}
					}
				}
		    	
		    	if (tickCount % 6 == 0) {
			    	// Every 6 ticks the swim animation cycles 0, 1, 2, 1, 0. swimFlag picks the
			    	// direction when the animation is at 1. Harpoon animations 3 and 4 fall back
			    	// to 0.
			    	if (playerAction == ACTION_SWIM) {
			    		if (player.getAnimation() == 0) {
			    			player.setAnimation(1);
			    		} else if (player.getAnimation() == 1) {
			    			if (swimFlag == true) {
			    				player.setAnimation(2);
			    				swimFlag = false;
			    			} else {
			    				player.setAnimation(0);
			    				swimFlag = true;
			    			}
			    		} else if (player.getAnimation() == 2) {
			    			player.setAnimation(1);
			    		} else if (player.getAnimation() > 2) {
			    			player.setAnimation(0);
			    		}
		    			setPlayerFrame();
			    	}
		    	}
		    	
		    	// The harpoon action lasts 4 ticks. Animation 3 plays at timer 1, animation 4 at
		    	// timers 2 and 3, and timer 4 returns to swimming and clears the hit mark.
		    	if (playerAction == ACTION_HARPOON) {
	    			setPlayerFrame();
	    			actionTimer++;
	    			if (actionTimer == 4) {
	    				actionTimer = 0;
	    				playerAction = ACTION_SWIM;
	    				hazardHit = false;
	    				setPlayerFrame();
	    			} else if (actionTimer < 2) {
	    				player.setAnimation(3);
	    			} else if (actionTimer >= 2 && actionTimer < 4) {
	    				player.setAnimation(4);
	    			}
		    	}
		    	if (!playerFalling) {
		    		movePlayer();
		    	}
		    	// Hits must be checked before updateHazards, which removes the struck hazard in
		    	// the same tick.
		    	checkHazardHits();
		    	updateHazards();

		    	// The 22-pixel shift carries over into the falling drawing, which paint applies
		    	// to the sprite.
		    	playerDrawX = player.getX() + 22;
		    	playerDrawY = player.getY();
	    	} else if (playerFalling) {
				// While falling, only the draw position moves, 5 per tick. Once it is past the
				// screen bottom, the exit path in getStatus starts.
				playerDrawY += 5;
				if (playerDrawY > getHeight()) {
					exiting = true;
				}
			}
    	}
	}
    
    private void resetLevel() {
    }

	private void updateSprites() {
        for (int i = 0; i < divers.length; i++) {
            divers[i].update();
        }

        for (int i = 0; i < hazards.length; i++) {
        	if (hazards[i] != null) hazards[i].update();
		}
        if (player != null) player.update();
        
    }

	/**
	 * Only rows 0 and 1 exist, so playerAction must be ACTION_SWIM or ACTION_HARPOON whenever this
	 * runs.
	 */
	private void setPlayerFrame() {
		player.setBox(playerFrames[playerAction][0], playerFrames[playerAction][1], playerFrames[playerAction][2], playerFrames[playerAction][3]);
	}


    private void movePlayer() {
    	switch (playerMode){
			case DIR_UP: //UP
					// Rising stops once the previous y is above waterTop.
					if (player.getY() >= waterTop) {
						playerPos[1] -= 2;
					}
					player.setPosition(playerPos[0], playerPos[1]);
					break;
			case DIR_DOWN: //DOWN
	    			// Down is the default mode and sinks 2 per tick. The depth check reads the
	    			// position before this tick's move, so falling starts one tick after passing
	    			// waterBarY.
	    			playerPos[1] += 2;
	    			if (player.getY() > waterBarY) {
	    				playerFalling = true;
	    			}
	    			player.setPosition(playerPos[0], playerPos[1]);
	    			break;
			case DIR_LEFT: //LEFT
					if (player.getX() > 0) playerPos[0] -= 2;
					// Sideways moves also sink by 2, just like moving down.
					playerPos[1] += 2;
					player.setPosition(playerPos[0], playerPos[1]);
					break;
			case DIR_RIGHT: //RIGHT
					// 60 is the player width, so the right edge stays at least 2 pixels inside the
					// screen.
					if (player.getX() >= 0 && player.getX() < getWidth() - playerWidth - 2) playerPos[0] += 2;
					playerPos[1] += 2;
					player.setPosition(playerPos[0], playerPos[1]);
					break;
			default:
					break;
	    	}
    }
    

    private void setDiversAnimating(boolean flag) {
        for (int i = 0; i < 3; i++) {
           	divers[i].setActive(flag);
        }
	}
    
    private void setPlayerAnimating(boolean flag) {
        player.setActive(flag);
	}
    
    private void setHazardsAnimating(boolean flag) {
    	for (int i = 0; i < hazards.length; i++) {
    		if (hazards[i] != null) hazards[i].setActive(flag);
    	}

    }
    
    private void resetPlayer() {
    	for (int i = 0; i < hazards.length; i++) {
    		if (hazards[i] != null) {
    			hazards[i].release();
    			hazards[i] = null;
    		}
    	}
    	playerPos[0] = startPos[0];
    	playerPos[1] = startPos[1];
    	player.setAnimation(0);
    	player.setPosition(playerPos[0], playerPos[1]);
    	playerAction = ACTION_SWIM;
    	playerMode = DIR_DOWN;
    	setPlayerAnimating(true);
    	playerFalling = false;
    	exitHandled = false;
		exiting = false;
    }

	private void checkHazardHits() {
		for (int i = 0; i < hazards.length; i++) {
			// Touching a hazard while swimming starts the falling sequence and freezes divers
			// and player. Touching one during the harpoon action marks it for removal instead.
			// When several collide, hitIndex keeps only the last.
			if (hazards[i] != null && player.collidesWith(hazards[i])) {
				hitIndex = i;
				if (playerAction == ACTION_SWIM) {
					playerFalling = true;
					hazardHit = false;
					tickCount = 0;
					setDiversAnimating(false);
					setPlayerAnimating(false);
				} else if (playerAction == ACTION_HARPOON) {	
					playerFalling = false;
					hazardHit = true;
				}
			}
		}
		
	}

	private void updateHazards() {
		int count = 1;
		for (int i = 0; i < hazards.length; i++) {
			if (hazards[i] != null) hazards[i].advance(count);
		}

		for (int i = 0; i < hazards.length; i++) {
			// Removes a hazard once its right edge, adjusted by getTime() / 1000, passes x 0, or
			// when it is the one the harpoon struck. This relies on checkHazardHits having run
			// earlier in the same tick.
			if (hazards[i] != null && (hazards[i].getX() + hazardWidths[hazardKinds[i]] + hazards[i].getTime() / 1000 < 0 || hazardHit && hitIndex == i)) {
				hazards[i].release();
				hazards[i] = null;
			}
		}

		// && binds tighter than ||, so spawning keeps running while the player is falling,
		// whatever the stage or state.
		if (stage <= 2 && getState() != 9 || playerFalling) {
			// Each entry's delay is the wait before that same entry. From the starting values of
			// -1 and -1, the first tick only loads entry 0's delay of 50, and entry 0 spawns 51
			// ticks later. A delay of 0 spawns on the very next tick. Past the last entry the
			// index keeps growing and nothing spawns.
			spawnCountdown--;
			if (spawnCountdown < 0) {
				if (spawnIndex >= 0 && spawnIndex < spawnPattern[stage].length) {
					spawnHazard(spawnPattern[stage][spawnIndex][0], spawnPattern[stage][spawnIndex][1], spawnPattern[stage][spawnIndex][3]);
				}

				spawnIndex++;
				if (spawnIndex < spawnPattern[stage].length) {
					spawnCountdown = spawnPattern[stage][spawnIndex][2];
				}
			}
		}
	}
	
	
	private void spawnHazard(int kind, int slot, int speedMultiplier) {
		// Takes the first free slot of five. When all five are busy the entry is dropped, and the
		// spawn index still moves on.
		for (int i = 0; i < hazards.length; i++) {
			if (hazards[i] == null) {
				hazards[i] = new SkiSprite(hazardImages[kind], hazardWidths[kind], hazardHeights[kind]);
				// Band height is a quarter of the span from waterTop to waterBarY, plus a jitter
				// of 3 to 6. With waterBarY 195: (195 - 89) / 4 = 26, so slot 2 lands at y 144 to
				// 147. Math.abs of Integer.MIN_VALUE stays negative, but MIN_VALUE % 4 is 0, so
				// the jitter never leaves 0 to 3.
				hazards[i].setPosition(getWidth(), waterTop + slot * ((waterBarY - waterTop) / 4) + Math.abs(GameScene.random.nextInt()) % 4 + 3);
				// Unary minus binds before %, so the base speed runs from max down to min + 2. For
				// kind 0, |-1000 - -500 + 1| = 499, giving -998 to -500, and multiplier 8 makes
				// that -7984 to -4000.
				hazards[i].setVelocity(speedMultiplier * (-Math.abs(GameScene.random.nextInt()) % Math.abs(hazardMinSpeeds[kind] - hazardMaxSpeeds[kind] + 1) + hazardMaxSpeeds[kind]), 0);
				hazards[i].setActive(true);
				hazards[i].setBox(hazardBoxes[kind][0], hazardBoxes[kind][1], hazardBoxes[kind][2], hazardBoxes[kind][3]);
				hazardKinds[i] = kind;
				return;
			}
		}
	}
	
	protected void checkExit() {
		if (getState() == 10) {
			release();
		} else if (getState() == 2) {
			onResume();
		}
	}
	
    protected void paint(Graphics g) {
    	
    	for (int i = 0; i < 3; i++) {
            divers[i].paint(g);
        }

    	((GameCanvas) getCanvas()).drawHud(g);
    	
		g.setColor(WATER_COLOR);
        g.fillRect(0, waterTop, getWidth(), waterHeight);
        
		if (shotFired) {
    		drawIntro(g);
    	} else if (!playerFalling) {
    		player.paint(g);
    	} else if (playerFalling) {
    		// The sprite is moved to the falling draw position and shown as frame 5, then reset
    		// to frame 0. The position stays changed until resetPlayer.
    		player.setAnimation(ACTION_SWIM);
    		player.setFrame(5);
    		player.setPosition(playerDrawX, playerDrawY);
    		player.paint(g);
    		player.setFrame(FRAME_0);
    	}
        for (int i = 0; i < hazards.length; i++) {
        	if (hazards[i] != null) {
        		hazards[i].paint(g);
        	}
        }

    	drawOxygenBar(g);
		
        if (harpoonFlying) drawHarpoon(g);
    	drawStatus(g);
    }

    private void drawOxygenBar(Graphics g) {
		// Fill width is 108 * (count - 3) / (target - 3), capped at 108. For stage 0 with count 6:
		// 108 * 3 / 6 = 54.
		int diffPixels = stageCounts[stage] - 3;
    	int barPercent = Math.min(108, (108 * diffPixels / (stageTargets[stage] - 3)));
    	
    	g.setColor(0xFFFFFF);
		g.fillRoundRect(barX, waterBarY, 112, 9, 7, 7); //Border
		g.setColor(0x000000);
		g.fillRoundRect(barX + 1, waterBarY + 1, 110, 7, 5, 5); //Background Black
		g.setColor(0xFF0000);
		g.fillRoundRect(barX + 2, waterBarY + 2, 108, 5, 5, 5); //Remaining
		g.setClip(barX + 2, waterBarY + 2, barPercent, 5);
		g.setColor(0x00FF00);
		g.fillRoundRect(barX + 2, waterBarY + 2, 108, 5, 5, 5); //Captured
		// The clip must be restored, or later drawing would be limited to the green fill.
		g.setClip(0, 0, getWidth(), getHeight());

		g.setColor(0x000000);
		// Draws seven tick marks, 14 pixels apart, from offset 13 to offset 97.
		for (int i = 13; i < 98; i+= 14) {
			g.drawLine(barX + 2 + i, waterBarY + 2, barX + 2 + i, waterBarY + 2 + 9 - 6);
		}
		
		g.setColor(0x000000);
		g.fillTriangle(barX + 2 + barPercent - 4, waterBarY + 1, barX + 2 + barPercent+4, waterBarY + 1, barX + 2 + barPercent, waterBarY + 9 - 3);
		g.setColor(0xFFFFFF);
		g.fillTriangle(barX + 2 + barPercent - 2, waterBarY + 2, barX + 2 + barPercent+2, waterBarY + 2, barX + 2 + barPercent, waterBarY + 9 - 5);

	}

    private void drawIntro(Graphics g) {
    	g.drawImage(introImage, introPosX, diverTop, 20);
    	drawHarpoon(g);

    	
    	if (introPosX < 110) {
    		g.drawRegion(spriteSheet, 0, 0, 
    				introSrcRegion[0], introSrcRegion[1], 0, 
    				introTextX, 54, 20);
    	} else {
    		if (introPlaying == true) {
    			introFrames++;
    			g.drawRegion(spriteSheet, 
    					introSrcRegionAlt[0], introSrcRegionAlt[1], introSrcRegionAlt[2], introSrcRegionAlt[3], 0,
    					introTextX, 64, 20);

    			if (introFrames >= 3) {
    				introPlaying = false;
    			}
    		}
    		if (!introPlaying) {
	    		if (wreckY < boatStart[1] - wreckImage.getHeight() / 2) {
	    			// The wreck is mirrored on two of every three swim counts.
	    			if (swimCounter % 3 == 0) {
	    				wreckSprite.setTransform(Sprite.TRANS_NONE);
	    			} else {
	    				wreckSprite.setTransform(Sprite.TRANS_MIRROR);
	    			}
	    			wreckSprite.setPosition(wreckStart[0], wreckY);
	    			wreckSprite.paint(g);
	    		} else {
	    			boatSprite.setPosition(boatStart[0], boatY);
	    			boatSprite.paint(g);
	    			if (swimCounter % 3 == 0) {
	    				boatSprite.nextFrame();
	    			}
	    		}
    		}
    	}
    }

	private void drawHarpoon(Graphics g) {
		// The harpoon is only drawn while the wreck is still sinking.
		if (wreckY < boatStart[1] - wreckImage.getHeight() / 2) {
			harpoon.paint(g);
		}
	}


    public int getLoadingPercent() {
    	return loadingPercent;
    }
    
    public void restart() {
    	// Retry keeps the current stage and its count, rebuilds the divers, and restarts that
    	// stage's spawn list from the beginning.
    	if (stage <= 2) {
	    	setLives(3);
	    	spawnIndex = -1;
	    	spawnCountdown = -1;
	    	resetPlayer();
	    	levelDone = false;
	    	// After a lost game, the diver plays on and the wreck and the boat start over.
	    	gameLost = false;
	    	shotFired = false;
	    	shotCounter = 0;
	    	swimCounter = 0;
	    	introPosX = -38;
	    	introTextX = -19;
	    	wreckY = wreckStart[1];
	    	boatY = boatStart[1];
	    	introPlaying = true;
	    	introFrames = 0;
	    	
	        for (int i = 0; i < 3; i++) {
	           	divers[i].release();
	           	divers[i] = createDiver(diverImages[i], diverWidths[i], diverHeights[i], diverXs[i], diverYs[i], diverXSpeeds[i], 0);
	        }
    	}
    }
    
    /**
     * The next stage after a win, at the level the base has moved on to.
     */
    public void startLevel() {
    	stage = getLevel();
    	restart();
    }
    
    public int getStatus() {
		// gameLost takes priority over levelDone, and both take priority over exiting.
		if (gameLost) {
			return -1;
		} else if (levelDone) {
			return 1;
		} else if (exiting && !exitHandled) {
			// The exit is taken once. With more than one life it returns -2, a life lost. On the
			// last life it sets the lives to 0, which starts the sinking sequence, and clears the
			// hazards.
			if (getLives() > 1) {
				exitHandled = true;
				return -2;
			} else {
				setLives(0);
				for (int i = 0; i < hazards.length; i++) {
		    		if (hazards[i] != null) {
		    			hazards[i].release();
		    			hazards[i] = null;
		    		}
				}
				exitHandled = true;
			}
		}
		return 0;
	}
    
    public void retryLevel() {
    	resetPlayer();
    }

    protected int getExitIndex() {
    	int tableId = 1;
		// getStatus has side effects on the exit path, so calling it twice can give two
		// different results. The second call after a -2 returns 0.
		if (getStatus() == 1) {
			tableId = 0;
		}
		// Column 5 of the chosen key row receives the levelTimes entry for the level, shifted by
		// one when the level is done.
		keyTable[tableId][5] = levelTimes[getLevel() + (getStatus() == 1 ? 1 : 0)];
		return tableId;
    }
    
    /**
     * A full restart goes back to stage 0 with fresh counts, divers, intro positions and flags.
     */
    public void resetGame() {
    	stage = 0;
    	setLives(3);
    	resetPlayer();
    	actionTimer = 0;
    	hitIndex = -1;
    	spawnIndex = -1;
    	spawnCountdown = -1;
    	
    	for (int i = 0; i < stageCounts.length; i++) {
            stageCounts[i] = getWidth() / diverWidths[2] + 2;
        }

        for (int i = 0; i < 3; i++) {
           	divers[i].release();
           	divers[i] = createDiver(diverImages[i], diverWidths[i], diverHeights[i], diverXs[i], diverYs[i], diverXSpeeds[i], 0);
        }

    	// A restart slides in from -38 rather than the field value of -26, so it takes (110 + 38)
    	// / 2 = 74 ticks instead of 68.
    	introPosX = -38;
    	introTextX = -19;
		wreckY = wreckStart[1];
		boatY = boatStart[1];
		swimCounter = 0;
    	
    	tickCount = 0;
    	levelDone = false;
    	shotFired = false;
    	gameLost = false;
    	harpoonFlying = false;
    	exitHandled = false;
    	exiting = false;
    	playerDrawX = 0;
    	playerDrawY = 0;
    	shotCounter = 0;
    	introPlaying = true;
    	introFrames = 0;
    	swimFlag = true;
    }
}
