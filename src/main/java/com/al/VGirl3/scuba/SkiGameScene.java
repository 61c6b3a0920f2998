/*
 * Runs a side-scrolling game scene in which the player steers a hero sprite past pooled hazards.
 * load reads images and sounds from the asset stream in a fixed order, then builds a backdrop, a
 * chain of up to five stage sprites, the hero with its shadow and three decoration sprites. Each
 * tick in state 2, updateGame moves every sprite, advances the stage chain, spawns hazards from a
 * per-level plan, tests hits and clamps the hero to the sloped line. handleKey steers the hero and
 * starts a timed hop, paint draws everything in depth order with a progress bar, and getStatus,
 * retryLevel and resetGame drive the win, crash and retry flow.
 */
package com.al.VGirl3.scuba;

import com.al.VGirl3.GameCanvas;
import com.al.VGirl3.scene.GameScene;
import com.al.engine.core.AssetLoader;
import com.al.engine.core.BaseCanvas;
import com.al.engine.core.ResourceFile;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SkiGameScene extends GameScene {

    /**
     * Filled by loadTrackNames from the resource bundle and passed to the intro and result text
     * setters in load; release sets all four back to null.
     */
    public String introTrackName;
    public String keyIntroTrackName;
    public String winTrackName;
    public String loseTrackName;

	public static String[] FRAME_PATHS = new String[]{"/sking_1.png","/sking_2.png","/sking_3.png","/sking_4.png","/sking_5.png","/sking_6.png","/sking_7.png","/sking_8.png","/sking_9.png","/sking_10.png","/sking_11.png","/sking_12.png","/sking_13.png","/sking_14.png"};
	/**
	 * Index 0 is registered as music and index 1 as a sound in load, and checkHit plays index 1 by
	 * the same key, so the two uses must stay aligned.
	 */
	public static String[] MUSIC_PATHS = new String[]{"/sking_1_background.mid","/sking_2.mid"};
	
	/**
	 * Progress reported by getLoadingPercent, stepped through 30, 50, 70, 90 and 100 as load gets
	 * further.
	 */
	private int loadingPercent;
	
	/**
	 * Top edge of the play area, taken from GameCanvas.getMinY; gameHeight is the rest of the
	 * screen below it, and together they bound the sky fill in paint.
	 */
	private int gameTop;
	private int gameHeight;
	
	/**
	 * True only while the player controls the hero: set when the second stage sprite leaves the
	 * left edge, cleared five repeats before stage 2 ends, on a hit and on reset. Keys, clamping,
	 * hazard spawning and hit tests all check it.
	 */
	private boolean inPlay = false;
	/**
	 * Set by checkHit so onResume keeps a crashed scene still; retryLevel and resetGame clear it.
	 */
	private boolean frozen = false;

	/**
	 * Index of the stage sprite now in front, 0 to 4; it picks the column in enemyQuotas and the
	 * entry in every per-stage array.
	 */
	private int stage = 0;

	private final int TYPE_RUNNER = 0;
	private final int TYPE_JUMPER = 1;
	private final int TYPE_FLYER = 2;
	private final int TYPE_HEAVY = 3;
	
	private final int STATE_IDLE = 0;
	private final int STATE_RUN = 1;
	private final int STATE_JUMP = 2;
	
	/**
	 * One row per level from getLevel and one column per stage. A stage keeps repeating its sprite
	 * while enemyCounts[stage] is below this quota; drawHud uses column 2 as the progress total
	 * and getStatus uses column 4 for the win.
	 */
	private final int[][] enemyQuotas = new int[][]{
			{4, 1, 240, 1, 20},
			{4, 1, 250, 1, 20},
			{4, 1, 270, 1, 20}
	};
	/**
	 * Each reset starts these at min(enemyQuotas[level][0], width/enemyWidths[i] + 2). On a screen
	 * at least 124 pixels wide all five start at 4, so stages 0, 1 and 3, with quotas of 4 or 1,
	 * are already complete when reached.
	 */
	private final int[] enemyCounts = new int[5];
	private final int enemyTypeCount = 5;
	private final int LANE_LOW = 0;
	private final int LANE_MID = 1;
	private final int LANE_HIGH = 2;
	private final int LANE_TOP = 3;
	
	// each entry: hazard type, lane, delay before the next entry, extra value
	private final int[][][] spawnPlan = new int[][][]{
			{{1, 0, 50, 0}, {2, 1, 50, 0}, {2, 2, 50, 0}, {2, 1, 50, 0}, {2, 1, 50, 0}, {1, 0, 50, 0},
			{2, 2, 50, 0}, {2, 1, 0, 0}, {2, 0, 0, 0}, {2, 1, 50, 0}, {2, 0, 50, 0}, {2, 1, 50, 0}, {1, 2, 50, 0},
			{2, 2, 50, 0}, {2, 0, 50, 0}, {2, 1, 0, 0}, {2, 2, 0, 0}, {2, 1, 50, 0}, {2, 1, 50, 0}, {2, 2, 50, 0},
			{1, 0, 50, 0}},
			{{2, 1, 50, 0}, {1, 2, 35, 0}, {2, 0, 35, 0}, {2, 1, 35, 0}, {2, 1, 5, 0}, {1, 0, 35, 0}, {2, 2, 50, 0},
			{2, 2, 35, 0}, {1, 1, 50, 0}, {1, 0, 0, 0}, {1, 2, 0, 0}, {2, 2, 35, 0}, {1, 0, 35, 0}, {1, 0, 5, 0},
			{2, 1, 35, 0}, {2, 2, 35, 0}, {1, 2, 35, 0}, {1, 2, 5, 0}, {1, 1, 50, 0}, {2, 1, 35, 0}, {2, 0, 0, 0},
			{2, 2, 0, 0}, {1, 0, 35, 0}, {1, 2, 0, 0}, {1, 1, 5, 0}, {1, 1, 35, 0}, {1, 1, 5, 0}, {1, 2, 45, 0},
			{2, 0, 35, 0}, {2, 1, 0, 0}, {2, 2, 0, 0}, {1, 0, 50, 0}, {1, 1, 0, 0}, {1, 2, 0, 0}, {1, 0, 35, 0},
			{1, 1, 0, 0}, {1, 2, 0, 0}, {2, 0, 35, 0}, {2, 1, 0, 0}, {2, 2, 0, 0}, {0, 1, 35, 0}},
			{{2, 1, 40, 3}, {2, 0, 40, 3}, {2, 1, 0, 3}, {2, 2, 0, 3}, {2, 0, 40, 3}, {2, 2, 0, 3}, {0, 1, 30, 3},
			{0, 1, 10, 3}, {0, 1, 10, 3}, {0, 1, 10, 3}, {2, 0, 20, 3}, {2, 2, 0, 3}, {0, 0, 30, 3}, {0, 2, 0, 3},
			{0, 0, 10, 3}, {0, 2, 0, 3}, {0, 0, 10, 3}, {0, 1, 0, 3}, {0, 1, 25, 3}, {0, 2, 0, 3}, {0, 1, 10, 3},
			{0, 1, 10, 3}, {0, 1, 10, 3}, {2, 0, 10, 3}, {2, 2, 0, 3}, {2, 0, 20, 3}, {0, 2, 0, 3}, {0, 0, 10, 3},
			{0, 2, 0, 3}, {0, 0, 10, 3}, {0, 2, 0, 3}, {0, 0, 10, 3}, {0, 2, 0, 3}, {0, 0, 10, 3}, {0, 2, 0, 3},
			{0, 1, 10, 3}, {0, 1, 10, 3}, {0, 1, 10, 3}, {0, 1, 10, 3}, {0, 0, 10, 3}, {0, 2, 0, 3}, {0, 0, 10, 3},
			{0, 2, 0, 3}, {0, 0, 10, 3}, {0, 2, 0, 3}, {0, 0, 10, 3}, {0, 2, 0, 3}, {0, 0, 10, 3}, {0, 1, 0, 3},
			{0, 0, 10, 3}, {0, 1, 0, 3}, {2, 2, 0, 3}, {0, 0, 10, 3}, {0, 1, 0, 3}, {0, 0, 10, 3}, {0, 2, 0, 3},
			{0, 2, 25, 3}, {0, 2, 0, 3}, {0, 0, 10, 3}, {0, 2, 0, 3}, {2, 1, 0, 3}, {0, 0, 10, 3}, {0, 2, 0, 3},
			{2, 1, 20, 3}, {0, 0, 10, 3}, {0, 2, 0, 3}, {0, 1, 10, 3}, {0, 0, 0, 3}, {0, 0, 25, 3}, {0, 2, 0, 3},
			{0, 1, 10, 3}, {0, 2, 0, 3}, {2, 0, 0, 3}, {0, 1, 10, 3}, {0, 2, 0, 3}, {0, 1, 10, 3}, {0, 1, 10, 3},
			{2, 0, 10, 3}, {0, 1, 0, 3}, {0, 1, 10, 3}, {0, 0, 10, 3}, {0, 2, 0, 3}, {0, 0, 10, 3}, {2, 1, 0, 3},
			{0, 2, 20, 3}, {0, 0, 10, 3}, {0, 2, 0, 3}, {0, 0, 10, 3}, {2, 1, 0, 3}, {0, 2, 20, 3}, {0, 0, 10, 3},
			{0, 2, 0, 3}, {0, 0, 10, 3}, {0, 2, 0, 3}, {0, 0, 10, 3}, {2, 1, 0, 3}, {0, 2, 20, 3}, {0, 0, 10, 3},
			{0, 2, 0, 3}, {0, 0, 10, 3}, {0, 2, 0, 3}, {0, 0, 10, 3}, {0, 2, 0, 3}, {2, 1, 0, 3}, {2, 1, 10, 3},
			{0, 0, 10, 3}, {0, 2, 0, 3}, {0, 1, 10, 3}, {0, 1, 10, 3}, {2, 0, 20, 3}, {2, 2, 0, 3}, {0, 1, 10, 3},
			{0, 1, 10, 3}, {0, 1, 10, 3}, {0, 1, 10, 3}, {2, 0, 0, 3}, {2, 2, 0, 3}, {2, 0, 30, 3}, {2, 2, 0, 3},
			{0, 1, 0, 3}, {0, 1, 10, 3}, {0, 0, 40, 3}, {0, 2, 0, 3}}
	};
	/**
	 * Position in spawnPlan[level]; it wraps to 0 after the last entry, so a level's plan repeats
	 * for as long as play lasts.
	 */
	private int spawnIndex = 0;
	/**
	 * Ticks left before the next spawn. After entry i spawns, it is loaded with the third value of
	 * entry i+1, so a value d makes that entry appear d+1 ticks later, and 0 puts it one tick
	 * after the previous one.
	 */
	private int spawnTimer = 0;
	
	/**
	 * One sprite per stage, created by spawnEnemy when the stage is reached; slots 0 to 3 are
	 * released by the nextEnemyIndex sweep once fully past the left edge.
	 */
	private SkiSprite[] enemies = new SkiSprite[5];
	private final int[] enemyWidths = new int[]{55,56,32,62,55};
	private final int[] enemyHeights = new int[]{150,170,170,100,150};
	private final int[] enemyBounce = new int[]{0,0,14,0,0};
	/**
	 * Works out to -150, -170, -154, -82 and -150. Adding enemyHeights gives 0, 0, 16, 18 and 0,
	 * the drop per repeat that ties y velocity to x velocity for stages 2 and 3.
	 */
	private final int[] enemyStartY = new int[]{(-1)*enemyHeights[0],(-1)*enemyHeights[1],(16)-enemyHeights[2],(18)-enemyHeights[3],(-1)*enemyHeights[4]};
	/**
	 * Initial x velocity given by spawnEnemy for each stage; for stage 4 it is also the bound that
	 * its next x value is compared against to end the stage.
	 */
	private final int[] enemyLimitY = new int[]{-4000,-4000,-4000,0,-2000};
	/**
	 * Floor for the per-repeat speed-up: a new x velocity is applied only while it stays above
	 * -8001. The hero's y velocity at the end of stage 2 is also derived from it.
	 */
	private final int offscreenY = -8001;
	/**
	 * Only stage 2 is non-zero: (16 × -4000)/32 = -2000, half its x velocity, matching a 16-pixel
	 * drop over a 32-pixel width.
	 */
	private final int[] enemyLaneY = new int[]{0,0,((enemyStartY[2]+enemyHeights[2])*enemyLimitY[2])/enemyWidths[2],0,0};
	/**
	 * Added to the x value on each repeat (stage 2 adds -1000) or when entering a stage above 2
	 * (stage 3 adds 1000, stage 4 adds 2000).
	 */
	private final int[] enemyVelocity = new int[]{0,0,-1000,1000,2000};
	/**
	 * Next stage sprite waiting to be removed once past the left edge; the departure of sprite 0
	 * sets up the hazard lanes and that of sprite 1 starts play.
	 */
	private int nextEnemyIndex = 0;
	/**
	 * Vertical middle of the play area; the first stage sprite and the hero are placed there on
	 * every reset.
	 */
	private int screenMidY;
	
	private final int heroLaneCount = 3;
	
	private final int skyColor = 9751547;
	private Image backgroundImage;
	private SkiSprite backdrop;
	private final int backdropWidth = 176;
	private final int backdropHeight = 106;
	private final int backdropSpeed = -1000;
	/**
	 * 33 pixels below gameTop; the backdrop's y in load and resetGame.
	 */
	private int heroStartY;
	
	private SkiSprite heroShadow;
	private SkiSprite hero;
	private final int heroBodyWidth = 59;
	private final int heroBodyHeight = 43;
	private final int hudGap = 8;
	private final int offscreenLeft = -8000;
	
	private final int jumpPower = 10;
	
	/**
	 * Hop countdown: -1 when idle, set to 10 by key -5, then lowered once per tick by decayScroll.
	 * checkHit ignores type 1 and 2 hazards while it lies between 2 and 7.
	 */
	private int scrollState = -1;
	private final int maxLives = 2;
	/**
	 * Vertical shift on top of the hero and shadow, scrollMotion/1000. updateGame removes the old
	 * shift before moving and testing and adds the new one at the end, so hits and clamping see
	 * the unshifted position.
	 */
	private int scrollOffset = 0;
	private int scrollMotion = 0;
	/**
	 * X part of the hero velocity for keys -1, -4, -2 and -3 in that order. The constructor fills
	 * scrollSpeeds with the y part, odd entries limit × 16/32 and even entries -limit × 32/16,
	 * giving the pairs (2000,-4000), (4000,2000), (-2000,4000) and (-2000,-1000).
	 */
	private final int[] scrollLimits = new int[]{2000,4000,-2000,-2000};
	private final int[] scrollSpeeds = new int[4];
	private final int[] heroBox = new int[]{28,30,12,12};
	/**
	 * Reference height for the sloped line in clampHero: 10 pixels below the hero's feet at the
	 * moment the first stage sprite leaves.
	 */
	private int gameScrollBase = 0;
	private int sidebarGap = 10;
	
	private final int heroIdleWidth = 58;
	private final int shadowWidth = 48;

	private final int shadowHeight = 23;
	private final int heroSlideHeight = 12;
	private final int heroSlideOffset = 29;

	private Image finishImage;
	
	private final int frameCountA = 4;
	private final int frameCountB = 4;
	
	private boolean finishing = false;
	
	private final int shotInterval = 10;
	private int shotTimer = 0;
	
	private final int bulletSlots = 4;
	/**
	 * Pool of four hazard sprites where a null slot is free; bulletTypes and bulletLanes hold each
	 * slot's hazard type and lane at the same index.
	 */
	private SkiSprite[] bullets = new SkiSprite[bulletSlots];
	
	private int[] bulletTypes = new int[bulletSlots];
	private int[] bulletLanes = new int[bulletSlots];
	/**
	 * Per hazard type 0 to 2: size, x offset from the right screen edge and vertical adjustment
	 * used by spawnHazard; widths and heights also drive removal and depth sorting in paint.
	 */
	private final int[] hazardWidths = new int[]{45,29,29};
	private final int[] hazardHeights = new int[]{49,25,23};
	private final int[] hazardX = new int[]{-22,-14,-15};
	private final int[] hazardY = new int[]{-27,-12,-11};
	private final int hazardFrames = 8;
	private final int hazardFrameHeight = 11;

	/**
	 * Per hazard type, passed to setHitboxes on every spawned hazard.
	 */
	private final int[][][] hazardAnimations = new int[][][]{
			{{27},{39},{11},{11}},
			{{13},{10},{11},{11}},
			{{15},{10},{11},{11}}
	};
	/**
	 * Baseline y of lanes 0 to 2, filled when the first stage sprite leaves; before that all three
	 * are 0.
	 */
	private int[] hazardLaneY = new int[3];
	
	/**
	 * Three decoration sprites placed at the far end of the stage sprite when stage 0 or 3 ends;
	 * slots 0 and 2 share one image.
	 */
	private SkiSprite[] hazardSprites = new SkiSprite[3];
	
	private final int[] spriteWidths = new int[]{11,20,11};
	private final int[] spriteHeights = new int[]{51,68,51};
	private final int[] spriteOffsetX = new int[]{(-9),0,10};
	private final int[] spriteOffsetY = new int[]{46,0,0};
	private final int[] enemyOffsetY = new int[]{(-36),0,0,(-26),0};
	/**
	 * Left edge of the centred progress bar: (176 - 112)/2 = 32 on a 176-pixel screen.
	 */
	private int hudX;
	/**
	 * load shifts this by the screen's difference from 220, so a 208-pixel-high screen puts the
	 * bar at 195 - 12 = 183.
	 */
	private int hudY = 195;
	private final int hudBarWidth = 112;
	private final int hudBarHeight = 11;
	private final int hudTextHeight = 40;
	/**
	 * Counts ticks spent after stage 4's count reached its quota; getStatus needs 40 of them to
	 * report a win.
	 */
	private int survivedCount = 0;
	
	private Image[] frameImages = new Image[4];
	private Image[] hazardImages = new Image[3];
	
	/**
	 * Latched by checkHit and kept until retryLevel or resetGame, so getStatus keeps returning -2
	 * in between.
	 */
	private boolean crashed = false;
	
	/**
	 * Reads one int from the asset stream for the base class, then resets the loader before load
	 * reads from it.
	 */
	public SkiGameScene(String name, BaseCanvas game, AssetLoader asset) {
			super(name, "", "", 3, asset.readInt());

			setLives(3);
		for(int i=0;i<scrollSpeeds.length;++i){
			if((i%2)==1){
				scrollSpeeds[i]=(((enemyStartY[2]+enemyHeights[2])*scrollLimits[i])/enemyWidths[2]);
			}else{
				scrollSpeeds[i]=(((-1)*(enemyWidths[2])*scrollLimits[i])/(enemyStartY[2]+enemyHeights[2]));
			}
		}

		hudX = (getWidth()-hudBarWidth)/2;
		this.assetLoader=asset;
		assetLoader.reset();

		GameScene.setSpeedTable(new int[][]{{10,10,10,10,10,0},{(-1)*10,(-1)*10,(-1)*10,(-1)*10,(-1)*10,0}});
	}
	
	/**
	 * An IOException from open is printed and not rethrown; the four getString calls and close
	 * still run.
	 */
	protected void loadTrackNames(){
		ResourceFile bundle = getCanvas().getMidlet().getResources();
		try {
			bundle.open("-girla");
		} catch (IOException e) {
			e.printStackTrace();
		}
		introTrackName=bundle.getString("SKI_PLAYINTRO");
		keyIntroTrackName=bundle.getString("SKI_KEYINTRO");
		winTrackName=bundle.getString("SKI_WIN");
		loseTrackName=bundle.getString("SKI_LOSE");

		bundle.close();
	}
	/**
	 * The reads below must follow the asset stream's layout exactly: an int, a skipped section, an
	 * int, then background, backdrop, hero, shadow, two slide images, the finish image, four frame
	 * images, three hazard images, another int and two sounds. Changing the order or count shifts
	 * every later read.
	 */
	protected void load() {
		loadTrackNames();
		setIntroTexts(introTrackName,keyIntroTrackName);
		super.load();
		// A retry installs the alternate result texts instead of the normal ones; both get the
		// same win and lose strings.
		if(isRetry()) {
			setAltResultTexts(winTrackName,loseTrackName);
		}else{
			setResultTexts(winTrackName,loseTrackName);
		}
		loadingPercent=30;
		Image backdropImage=null;
		Image heroJump=null;
		Image shadowImage=null;
		Image[] slide=new Image[2];
		assetLoader.readInt();
		assetLoader.skipSection();
		assetLoader.readInt();
		backgroundImage=loadImage(assetLoader.readBytes());
		backdropImage=loadImage(assetLoader.readBytes());
		heroJump=loadImage(assetLoader.readBytes());
		shadowImage=loadImage(assetLoader.readBytes());
		loadingPercent=50;
		for(int i=0;i<slide.length;++i){
			slide[i]=loadImage(assetLoader.readBytes());
		}
		finishImage=loadImage(assetLoader.readBytes());

		for(int q=0;q<frameImages.length;++q){
			frameImages[q]=loadImage(assetLoader.readBytes());
		}
		for(int i=0;i<hazardImages.length;++i){
			hazardImages[i]=loadImage(assetLoader.readBytes());
		}
		loadingPercent=70;

		assetLoader.readInt();
		((GameCanvas)getCanvas()).log("before sound");
		addMusic(MUSIC_PATHS[0],createSound(assetLoader.readBytes()));
		((GameCanvas)getCanvas()).log("after sound1");
		addSound(MUSIC_PATHS[1],createSound(assetLoader.readBytes()));
		((GameCanvas)getCanvas()).log("after sound2");
		
		assetLoader.reset();
		// The field is null after this, so the reads above only work on a first load unless
		// assetLoader is set again.
		assetLoader=null;
		
		// Must run before any sprite is placed, since spawnEnemy and the hero position use
		// screenMidY.
		gameTop=(((GameCanvas)getCanvas()).getMinY());
		gameHeight=(getHeight()-gameTop);
		heroStartY=33+gameTop;
		screenMidY=gameTop+(gameHeight/2);
		
		// The stage 0 sprite must exist before the hero, whose y is copied from it below.
		spawnEnemy(0,0,screenMidY);

		for(int i=0;i<enemyCounts.length;++i){
			enemyCounts[i]=Math.min(enemyQuotas[getLevel()][0], (getWidth()/enemyWidths[i])+(2));
		}

		loadingPercent=90;
		int[][] collision=new int[2][1];
		
		backdrop=new SkiSprite(backdropImage,backdropWidth,backdropHeight);
		backdrop.setCells(collision);
		backdrop.setPosition(0, heroStartY);
		backdrop.setVelocity(backdropSpeed,0);
		backdrop.setActive(true);
		
		hero=new SkiSprite(heroJump,heroBodyWidth,heroBodyHeight);
		hero.setPosition(8,enemies[0].getY());
		hero.setBox(heroBox[0], heroBox[1], heroBox[2], heroBox[3]);
		heroShadow=new SkiSprite(shadowImage,shadowWidth,shadowHeight);
		// The shadow sits 12 right of and 29 below the hero; every clamp reapplies the same
		// offset.
		heroShadow.setPosition(hero.getX()+heroSlideHeight,hero.getY()+heroSlideOffset);
		heroShadow.setFrame(1);
		hazardSprites[0]=new SkiSprite(slide[0],spriteWidths[0],spriteHeights[0]);
		hazardSprites[1]=new SkiSprite(slide[1],spriteWidths[1],spriteHeights[1]);
		hazardSprites[2]=new SkiSprite(slide[0],spriteWidths[2],spriteHeights[2]);
		setHazardSpritesVisible(false);
		loadingPercent=100;
		hudX=(getWidth()-hudBarWidth)/2;
		hudY-=(220-getHeight());
	}
	
	/**
	 * Builds the sprite for one stage. The cell matrix is n by n, n = min(quota, width/width of
	 * that type + 2), with 0 on the diagonal and -1 elsewhere; stage 0 on level 0 with a 176-pixel
	 * screen gives min(4, 3 + 2) = 4. Image and frame size come from stage, so stage must already
	 * hold the new value; offset, position and starting velocity come from enemyType.
	 */
	private void spawnEnemy(int enemyType, int enemyX, int enemyY){
		int[][] collision=new int[Math.min(enemyQuotas[getLevel()][enemyType], (getWidth()/enemyWidths[enemyType])+(2))][Math.min(enemyQuotas[getLevel()][enemyType], (getWidth()/enemyWidths[enemyType])+(2))];
		for(int i=0;i<collision.length;++i){
			for(int j=0;j<collision[0].length;++j){
				if(i!=j){
					collision[i][j]=-1;
				}
			}
		}

		enemies[enemyType]=new SkiSprite(frameImages[stage%frameImages.length],enemyWidths[stage],enemyHeights[stage]);
		enemies[enemyType].setCells(collision);
		enemies[enemyType].setOffset(0,enemyStartY[enemyType]);
		enemies[enemyType].setPosition(enemyX,enemyY);
		enemies[enemyType].setVelocity(enemyLimitY[enemyType],enemyLaneY[enemyType]);
		enemies[enemyType].setActive(true);
	}
	/**
	 * Skips null slots, which are stages not yet reached or already swept out.
	 */
	private void setEnemiesEnabled(boolean enabled){
		for(int i=0;i<enemies.length;++i){
			if(enemies[i]!=null){
				enemies[i].setActive(enabled);
			}
		}
	}
	/**
	 * Places the three decorations around one anchor, shifted by (-9,46), (0,0) and (10,0).
	 */
	private void moveHazards(int newX, int newY){
		for(int i=0;i<hazardSprites.length;++i){
			hazardSprites[i].setPosition(newX+spriteOffsetX[i], newY+spriteOffsetY[i]);
		}
	}
	private void setHazardSpritesVelocity(int fixedX, int fixedY){
		for(int i=0;i<hazardSprites.length;++i){
			hazardSprites[i].setVelocity(fixedX,fixedY);
		}
	}
	private void setHazardSpritesActive(boolean enabled){
		for(int i=0;i<hazardSprites.length;++i){
			hazardSprites[i].setActive(enabled);
		}
	}
	private void setHazardSpritesVisible(boolean visible){
		for(int i=0;i<hazardSprites.length;++i){
			hazardSprites[i].setVisible(visible);
		}
	}
	/**
	 * Hero and shadow velocities are zeroed as well, so after resume the hero stands still until a
	 * key sets a new velocity.
	 */
	protected void onPause() {
		setEnemiesEnabled(false);
		backdrop.setActive(false);

		hero.setActive(false);
		hero.setVelocity(0,0);
		heroShadow.setActive(false);
		heroShadow.setVelocity(0,0);

		for(int i=0;i<bullets.length;++i){
			if(bullets[i]!=null){
				bullets[i].setActive(false);
			}
		}
		for(int i=0;i<hazardSprites.length;++i){
			if(hazardSprites[i]!=null){
				hazardSprites[i].setActive(false);
			}
		}
	}
	/**
	 * Does nothing while frozen, so a pause during the crash freeze leaves the scene still;
	 * otherwise every existing sprite is reactivated.
	 */
	protected void onResume() {
		if(!frozen) {
			setEnemiesEnabled(true);
			backdrop.setActive(true);

			hero.setActive(true);
			heroShadow.setActive(true);

			for (int i = 0; i < bullets.length; ++i) {
				if (bullets[i] != null) {
					bullets[i].setActive(true);
				}
			}
			for (int i = 0; i < hazardSprites.length; ++i) {
				if (hazardSprites[i] != null) {
					hazardSprites[i].setActive(true);
				}
			}
		}
	}
	protected void onEnter() {
	}
	protected void onExit() {
	}
	/**
	 * Frees sprites and drops references, and runs when checkExit sees state 10.
	 */
	protected void release() {
		if(enemies!=null){
			for(int i=0;i<enemies.length;++i){
				if(enemies[i]!=null){
					enemies[i].release();
					enemies[i]=null;
				}
			}
			enemies=null;
		}
		backgroundImage=null;
		if(backdrop!=null){
			backdrop.release();
			backdrop=null;
		}
		if(hero!=null){
			hero.release();
			hero=null;
		}
		if(heroShadow!=null){
			heroShadow.release();
			heroShadow=null;
		}
		finishImage=null;
		if(bullets!=null){
			for(int i=0;i<bullets.length;++i){
				if(bullets[i]!=null){
					bullets[i].release();
					bullets[i]=null;
				}
			}
			bullets=null;
		}
		bulletTypes=null;
		bulletLanes=null;
		hazardLaneY=null;

		introTrackName=null;
		keyIntroTrackName=null;
		winTrackName=null;
		loseTrackName=null;
		System.gc();
	}
 	protected void handleInput(boolean[] keyStates) {
	}
	/**
	 * Only releases of keys -1 and -2 stop the hero and shadow; moves from keys -3 and -4 continue
	 * until clampHero or another key changes them.
	 */
	protected void onKeyReleased(int keyStates, long deltaTime) {
		if(inPlay){
			if((keyStates==-1)||(keyStates==-2)){
				hero.setActive(false);
				heroShadow.setActive(false);
			}
		}
	}
	/**
	 * Each of keys -1, -4, -2 and -3 gives the hero one velocity pair from scrollLimits and
	 * scrollSpeeds, then passes the hero's getTime and getFixedY values to the shadow so both move
	 * together. Key -5 starts a hop only in state 2 and only when none is running.
	 */
	protected void handleKey(int keyCode, long timeSinceLastUpdate) {
		super.handleKey(keyCode, timeSinceLastUpdate);

		if(inPlay) {
			if (keyCode == -1) {
				hero.setVelocity(scrollLimits[0], scrollSpeeds[0]);
				hero.setActive(true);
				heroShadow.setVelocity(hero.getTime(), hero.getFixedY());
				heroShadow.setActive(true);
			} else if (keyCode == -4) {
				hero.setVelocity(scrollLimits[1], scrollSpeeds[1]);
				hero.setActive(true);
				heroShadow.setVelocity(hero.getTime(), hero.getFixedY());
				heroShadow.setActive(true);
			} else if (keyCode == -2) {
				hero.setVelocity(scrollLimits[2], scrollSpeeds[2]);
				hero.setActive(true);
				heroShadow.setVelocity(hero.getTime(), hero.getFixedY());
				heroShadow.setActive(true);
			} else if (keyCode == -3) {
				hero.setVelocity(scrollLimits[3], scrollSpeeds[3]);
				hero.setActive(true);
				heroShadow.setVelocity(hero.getTime(), hero.getFixedY());
				heroShadow.setActive(true);
			} else if (keyCode == -5) {
				if (getState() == 2) {
					if (scrollState < 0) {
						scrollState = 10;
						scrollMotion = 0;
						scrollOffset = 0;
					}
				}
			}
		}
	}
	
	private void updateSprites() {
		backdrop.update();
		for (int i = 0; i < enemies.length; i++) {
			if(enemies[i]!=null){
				enemies[i].update();
			}
		}
		hero.update();
		heroShadow.update();
		for (int i = 0; i < bullets.length; i++) {
			if(bullets[i]!=null){
				bullets[i].update();
			}
		}
		for (int i = 0; i < hazardSprites.length; i++) {
			if(hazardSprites[i]!=null){
				hazardSprites[i].update();
			}
		}
	}
	/**
	 * States 10 to 6 lower scrollMotion by 8000 each and states 5 to 0 raise it, so offsets run
	 * -8, -16, -24, -32, -40, -32, -24, -16, -8, 0. The final step computes +8, but once the state
	 * passes below 0 both values are forced back to 0, so it is discarded.
	 */
	private void decayScroll() {
		if(scrollState>5){
			scrollMotion -=8000;
			scrollOffset=(scrollMotion/1000);
			--scrollState;
		}else if(scrollState>=0){
			scrollMotion -=-8000;
			scrollOffset=(scrollMotion/1000);
			--scrollState;
			if(scrollState<0){
				scrollMotion=0;
				scrollOffset=0;
			}
		}
	}
	protected void updateGame() {
		if(getState()==2) {

			// The old hop offset comes off first so hit tests, stage advance and clamping use the
			// unshifted position; the new offset is added back at the end.
			if(scrollState>=0) {
				hero.setPosition(hero.getX(),hero.getY()-scrollOffset);
				heroShadow.setPosition(heroShadow.getX(),heroShadow.getY()-scrollOffset);
			}
			if(!crashed){
				crashed=checkHit();
			}

			decayScroll();

			updateSprites();

			// When the backdrop's right end comes inside the screen it jumps back to x 0, so the
			// strip keeps tiling as it moves left.
			if(backdrop.getX()+((backdrop.getCount())*backdropWidth)-1 < getWidth()){
				backdrop.setPosition(0, backdrop.getY());
			}

			// During stages 0 to 2, and never during a hop, hero.advance(1) runs once every 10
			// ticks.
			if(stage<=2&&(enemies[0]!=null)){
				--shotTimer;
				if((shotTimer<=0)&&(scrollState<0)){
					shotTimer=shotInterval;
					hero.advance(1);
				}
			}
			// Repeat branch. Each time the sprite's far end plus one tick of motion comes inside
			// the screen, it is moved back by whole widths, y is shifted by width × getFixedY /
			// getTime, and the count rises; on level 0 stage 2 goes from 4 to 240.
			if (enemyCounts[stage] < enemyQuotas[getLevel()][stage]) {
				if((enemies[stage].getX()+(enemyWidths[stage]*enemies[stage].getCount())+(enemies[stage].getTime()/1000)) < getWidth()){
					enemies[stage].setPosition(getWidth()-(((getWidth()/enemyWidths[stage])+1)*enemyWidths[stage]),enemies[stage].getY()+((enemyWidths[stage]*enemies[stage].getFixedY())/enemies[stage].getTime()));
					++enemyCounts[stage];
					// Stage 4 ends at once when its next x value would exceed enemyLimitY[4].
					// Otherwise the stage speeds up by enemyVelocity while above -8001, and live
					// hazards take the same pair so they keep pace.
					if((stage>=4)&&(enemies[stage].getTime()+enemyVelocity[stage]>enemyLimitY[stage])){
						enemyCounts[stage] = enemyQuotas[getLevel()][stage];
					} else if(enemies[stage].getTime()+enemyVelocity[stage]>offscreenY){
						enemies[stage].setVelocity(enemies[stage].getTime()+enemyVelocity[stage],((enemyStartY[stage]+enemyHeights[stage])*(enemies[stage].getTime()+enemyVelocity[stage]))/enemyWidths[stage]);
						for(int i=0;i<bullets.length;++i){
							if(bullets[i]!=null){
								bullets[i].setVelocity(enemies[stage].getTime(),enemies[stage].getFixedY());
							}
						}
					}
					// Five repeats before stage 2's quota the player loses control and the hero
					// stops; on level 0 that happens at count 235.
					if(stage==2&&enemyCounts[2]==enemyQuotas[getLevel()][2]-5){
						inPlay=false;
						hero.setVelocity(0, 0);
						hero.setActive(false);
						heroShadow.setVelocity(0, 0);
						heroShadow.setActive(false);
					}
					hero.advance(1);
				}
			}else if(((enemies[stage].getX()+(enemyWidths[stage]*enemies[stage].getCount())+(enemies[stage].getTime()/1000)) < getWidth())){
				if(stage<4){
					if(stage==0||stage==3){
						// Stages 0 and 3 place the decorations at the sprite's far end with its
						// velocity; slot 1 shows frame 0 after stage 0 and frame 1 after stage 3.
						setHazardSpritesVisible(true);
						moveHazards(enemies[stage].getX()+(enemies[stage].getCount()*enemyWidths[stage]),enemies[stage].getY()+enemyOffsetY[stage]);
						setHazardSpritesVelocity(enemies[stage].getTime(),enemies[stage].getFixedY());
						setHazardSpritesActive(true);
						hazardSprites[1].setFrame(Math.min(1, stage));
					}
					++stage;
					// The next stage starts where this one ends: x at its far end, y lowered by
					// rows × (height + startY) plus the new stage's bounce, which is non-zero (14)
					// only for stage 2.
					spawnEnemy(stage, (enemies[stage-1].getX()+(enemies[stage-1].getCount()*enemyWidths[stage-1])),(enemies[stage-1].getY()+(enemies[stage-1].getRowCount()*(enemyHeights[stage-1]+enemyStartY[stage-1])))+enemyBounce[stage]);
					if(stage>2){
						// Stages 3 and 4 start from the previous x value plus enemyVelocity, with
						// y from enemyLaneY, which is 0 for both.
						enemies[stage].setVelocity(enemies[stage-1].getTime()+enemyVelocity[stage],enemyLaneY[stage]);
					}
					// Earlier sprites and the decorations take the new stage's pair so the whole
					// chain scrolls as one.
					for(int i=0;i<stage;++i){
						if(enemies[i]!=null){
							enemies[i].setVelocity(enemies[stage].getTime(),enemies[stage].getFixedY());
						}
					}
					setHazardSpritesVelocity(enemies[stage].getTime(),enemies[stage].getFixedY());
					// Leaving stage 1 gives the hero the new stage's y part; leaving stage 2 gives
					// it x 0 and y -((16 × -8001))/32 = 4000.
					if((stage-1)==1){
						hero.setVelocity(0, enemies[stage].getFixedY());
						hero.setActive(true);
						heroShadow.setVelocity(hero.getTime(), hero.getFixedY());
						heroShadow.setActive(true);
					}else if((stage-1)==2){
						hero.setVelocity(0, (-1)*((enemyStartY[2]+enemyHeights[2])*offscreenY)/enemyWidths[2]);
						hero.setActive(true);
						heroShadow.setVelocity(hero.getTime(), hero.getFixedY());
						heroShadow.setActive(true);
					}
				}else{
					// Past stage 4 all scrolling stops and the decorations are switched off and
					// hidden.
					backdrop.setActive(false);
					setEnemiesEnabled(false);
					setHazardSpritesActive(false);
					setHazardSpritesVisible(false);
				}
			}
			// The hero stops once its next y step would pass below the top of stage 4's sprite.
			if ((stage==4)&&(enemies[4]!=null)&&((hero.getY()+(hero.getFixedY()/1000)>enemies[4].getY()))){//finish
				hero.setVelocity(0, 0);
				hero.setActive(false);
				heroShadow.setVelocity(hero.getTime(), hero.getFixedY());
				heroShadow.setActive(false);
				heroShadow.setFrame(1);
			}

			// Only indices 0 to 3 are swept; the stage 4 sprite is never released here.
			if((nextEnemyIndex>=0)&&(nextEnemyIndex<enemies.length-1)&&((enemies[nextEnemyIndex]!=null)&&((enemies[nextEnemyIndex].getX()+(enemyWidths[nextEnemyIndex]*enemies[nextEnemyIndex].getCount())) < 0))){
				if(nextEnemyIndex==0){
					hero.setVelocity(0, 0);
					hero.setActive(false);
					heroShadow.setVelocity(hero.getTime(), hero.getFixedY());
					heroShadow.setActive(false);
					heroShadow.setFrame(0);
					// Lanes come from where the hero stops: base = feet + 10, and the local shift
					// is width × 2000/4000, half the screen width. Lanes are base - 29, base and
					// base + 29 plus that shift, so on a 176-pixel screen lane 1 is base + 88.
					gameScrollBase=(hero.getY()+heroBodyHeight)+sidebarGap;
					int gameTop = ((getWidth()*scrollSpeeds[1])/scrollLimits[1]);
					for(int i=0;i<hazardLaneY.length;++i){
						hazardLaneY[i] = gameScrollBase+(i-1)*heroIdleWidth/2+gameTop;
					}
				}else if(nextEnemyIndex==1){
					inPlay=true;
					setHazardSpritesActive(false);
					setHazardSpritesVisible(false);
				}
				enemies[nextEnemyIndex].release();
				enemies[nextEnemyIndex]=null;
				++nextEnemyIndex;
			}
			if(enemyCounts[4]>=enemyQuotas[getLevel()][4]){
				++survivedCount;
			}
			removeDeadAndSpawn();

			clampHero();
			if(scrollState>=0) {
				hero.setPosition(hero.getX(), hero.getY() + scrollOffset);
				heroShadow.setPosition(heroShadow.getX(), heroShadow.getY() + scrollOffset);
			}
		}
	}
	
	/**
	 * Takes the first free pool slot; when all four are in use, the plan entry is dropped. Y is
	 * the lane baseline minus the height plus hazardY plus a random 0 to 7, so type 1 in lane 1
	 * lands at laneY - 25 - 12 + 0..7. It moves with the current stage's velocity pair.
	 */
	private void spawnHazard(int spawnType, int laneId, int spawnTiming){
		for(int i=0;i<bullets.length;++i){
			if(bullets[i]==null){
				bullets[i]=new SkiSprite(hazardImages[spawnType],hazardWidths[spawnType],hazardHeights[spawnType]);
				bullets[i].setPosition(getWidth()+hazardX[spawnType],hazardLaneY[laneId]-hazardHeights[spawnType]+((Math.abs(GameScene.random.nextInt())%(hazardFrameHeight-3))+hazardY[spawnType]));
				bullets[i].setVelocity(enemies[stage].getTime(),enemies[stage].getFixedY());
				bullets[i].setActive(true);
				bullets[i].setHitboxes(hazardAnimations[spawnType]);
				bulletTypes[i]=spawnType;
				bulletLanes[i]=laneId;
				return;
			}
		}
	}
	/**
	 * A hazard is freed once its right edge is left of 0; spawning then runs only during play and
	 * outside state 9.
	 */
	private void removeDeadAndSpawn() {
		for(int i=0;i<bullets.length;++i){
			if(bullets[i]!=null&&(bullets[i].getX()+hazardWidths[bulletTypes[i]] < 0)){
				bullets[i].release();
				bullets[i]=null;
			}
		}
		if(inPlay&&(getState()!=9)){
			--spawnTimer;
			if(spawnTimer<0){
				System.out.println("GENERATE ENEMY: "+getLevel()+" "+spawnIndex+" "+spawnPlan[getLevel()][spawnIndex][0]+" "+spawnPlan[getLevel()][spawnIndex][1]+" "+spawnPlan[getLevel()][spawnIndex][3]);
				spawnHazard(spawnPlan[getLevel()][spawnIndex][0], spawnPlan[getLevel()][spawnIndex][1], spawnPlan[getLevel()][spawnIndex][3]);
				spawnIndex=(spawnIndex+1)%(spawnPlan[getLevel()].length);
				spawnTimer=spawnPlan[getLevel()][spawnIndex][2];
			}

		}
	}
	// keeps the hero inside the screen and close to the slope line
	private void clampHero() {
		// If the next step would push the right edge off screen the hero is pinned at width - 59,
		// and if x + 29 would drop below 0 it is pinned at -29. The line is (x - 8)/2 + 8 +
		// gameScrollBase and the feet must stay within 29 of it, so at x 48 they are kept between
		// base - 1 and base + 57. Any clamp stops hero and shadow.
		if(inPlay) {
			if ((hero.getX() + heroBodyWidth + (hero.getTime() / 1000)) > getWidth()) {
				hero.setPosition(getWidth() - heroBodyWidth, hero.getY());
				hero.setVelocity(0, 0);
				hero.setActive(false);
				heroShadow.setPosition(hero.getX() + heroSlideHeight, hero.getY() + heroSlideOffset);
				heroShadow.setVelocity(hero.getTime(), hero.getFixedY());
				heroShadow.setActive(false);
			} else if ((hero.getX() + heroSlideOffset + (hero.getTime() / 1000) < 0)) {
				hero.setPosition(-heroSlideOffset, hero.getY());
				hero.setVelocity(0, 0);
				hero.setActive(false);
				heroShadow.setPosition(hero.getX() + heroSlideHeight, hero.getY() + heroSlideOffset);
				heroShadow.setVelocity(hero.getTime(), hero.getFixedY());
				heroShadow.setActive(false);
			}
			if ((hero.getY() + heroBodyHeight) < (((hero.getX() - 8) * scrollSpeeds[1]) / scrollLimits[1] + 8 + gameScrollBase - heroSlideOffset)) {
				hero.setPosition(hero.getX(), ((hero.getX() - 8) * scrollSpeeds[1]) / scrollLimits[1] + 8 + gameScrollBase - heroSlideOffset - heroBodyHeight);
				hero.setVelocity(0, 0);
				hero.setActive(false);
				heroShadow.setPosition(hero.getX() + heroSlideHeight, hero.getY() + heroSlideOffset);
				heroShadow.setVelocity(hero.getTime(), hero.getFixedY());
				heroShadow.setActive(false);
			} else if ((hero.getY() + heroBodyHeight) > (((hero.getX() - 8) * scrollSpeeds[1]) / scrollLimits[1] + 8 + gameScrollBase + heroSlideOffset)) {
				hero.setPosition(hero.getX(), ((hero.getX() - 8) * scrollSpeeds[1]) / scrollLimits[1] + 8 + gameScrollBase + heroSlideOffset - heroBodyHeight);
				hero.setVelocity(0, 0);
				hero.setActive(false);
				heroShadow.setPosition(hero.getX() + heroSlideHeight, hero.getY() + heroSlideOffset);
				heroShadow.setVelocity(hero.getTime(), hero.getFixedY());
				heroShadow.setActive(false);
			}
		}
	}
	/**
	 * Type 0 hazards always hit, and types 1 and 2 hit only outside hop states 2 to 7. On the
	 * first hit all hazards are cleared, the timer reloads from the entry at spawnIndex so that
	 * entry comes next, the world stops, hero and shadow hide, and the hit sound plays.
	 */
	private boolean checkHit() {
		if(inPlay) {
			for (int i = 0; i < bullets.length; i++) {
				if (bullets[i] != null) {
					if((scrollState<2)||(scrollState>=8)||(bulletTypes[i]==0)){
						if (hero.collidesWith(bullets[i])) {
							for (int j = 0; j < bullets.length; j++) {
								if (bullets[j] != null) {
									bullets[j].release();
									bullets[j] = null;
								}
							}
							spawnTimer=spawnPlan[getLevel()][spawnIndex][2];
							backdrop.setActive(false);
							enemies[stage].setActive(false);

							hero.setActive(false);
							heroShadow.setActive(false);


							hero.setVisible(false);
							heroShadow.setVisible(false);
							hero.setFrame(0);
							heroShadow.setFrame((stage == 2) ? (0) : (1));
							frozen=true;
							finishing = true;
							inPlay = false;
							playSound(MUSIC_PATHS[1]);
							return true;
						}
					}
				}
			}
		}
		return false;
	}
	/**
	 * State 2 resumes the scene and state 10 releases it.
	 */
	protected void checkExit(){
		if(getState()==2){
			onResume();
		} else if(getState()==10){
			release();
		}
	}
	/**
	 * Sky, background, backdrop, stage sprites and decoration 2 form the back. Hazards whose
	 * bottom is above the hero's unshifted feet are drawn behind the hero and the rest in front;
	 * decoration 1 goes behind once x + 29 of the hero reaches its centre, and decoration 0 is
	 * always in front.
	 */
	protected void paint(Graphics graphics) {
		graphics.setColor(skyColor);
		graphics.fillRect(0, gameTop, getWidth(), gameHeight);
		graphics.drawImage(backgroundImage,0,gameTop,0);
		backdrop.paint(graphics);
		for(int i=0;i<enemies.length;++i){
			if(enemies[i]!=null){
				enemies[i].paint(graphics);
			}
		}
		hazardSprites[2].paint(graphics);
		if((hero.getX()+heroSlideOffset)>=hazardSprites[1].getX()+(spriteWidths[1]/2)){
			hazardSprites[1].paint(graphics);
		}
		for(int i=0;i<bullets.length;++i){
			if(bullets[i]!=null&&(bullets[i].getY()+hazardHeights[bulletTypes[i]] < hero.getY()+heroBodyHeight-scrollOffset)){
				bullets[i].paint(graphics);
			}
		}
		heroShadow.paint(graphics);
		hero.paint(graphics);
		if(finishing){
			// Drawn over the hero whenever finishing is set, which checkHit does on a hit; it uses
			// the unshifted y.
			graphics.drawImage(finishImage, hero.getX()+4, hero.getY()+4-scrollOffset,0);
		}
		for(int i=0;i<bullets.length;++i){
			if(bullets[i]!=null&&(bullets[i].getY()+hazardHeights[bulletTypes[i]] >= hero.getY()+heroBodyHeight-scrollOffset)){
				bullets[i].paint(graphics);
			}
		}
		if((hero.getX()+heroSlideOffset)<hazardSprites[1].getX()+(spriteWidths[1]/2)){
			hazardSprites[1].paint(graphics);
		}
		hazardSprites[0].paint(graphics);

		drawHud(graphics);
		((GameCanvas)getCanvas()).drawHud(graphics);
		drawStatus(graphics);
	}

	/**
	 * Fill width is 108 × count / quota of stage 2, capped at 108 and full at stage 4; level 0
	 * with count 120 gives 54. Green is clipped over full red, the clip is then reset to the whole
	 * screen, seven dividers sit at 13 to 97, and two triangles mark the fill end.
	 */
	private void drawHud(Graphics graphics) {
		int currentWidth = Math.min(hudBarWidth - 4, ((hudBarWidth - 4) * enemyCounts[2]) / enemyQuotas[getLevel()][2]);
		if (stage == 4) {
			currentWidth = (hudBarWidth - 4);
		}
		graphics.setColor(0xffffff);
		graphics.fillRoundRect(hudX, hudY, hudBarWidth, hudBarHeight, 7, 7);
		graphics.setColor(0x000000);
		graphics.fillRoundRect(hudX + 1, hudY + 1, hudBarWidth - 2, hudBarHeight - 2, 5, 5);
		graphics.setColor(0xff0000);
		graphics.fillRoundRect(hudX + 2, hudY + 2, hudBarWidth - 4, hudBarHeight - 4, 5, 5);
		graphics.setClip(hudX + 2, hudY + 2, currentWidth, hudBarHeight - 4);
		graphics.setColor(0x00ff00);
		graphics.fillRoundRect(hudX + 2, hudY + 2, hudBarWidth - 4, hudBarHeight - 4, 5, 5);
		graphics.setClip(0, 0, getWidth(), getHeight());
		graphics.setColor(0x000000);
		for (int gx = 13; gx < (hudBarWidth - 14); gx += 14) {
			graphics.drawLine(hudX + 2 + gx, hudY + 2, hudX + 2 + gx, hudY + 2 + hudBarHeight - 6);
		}
		graphics.setColor(0x000000);
		graphics.fillTriangle(hudX + 2 + currentWidth - 4, hudY + 1, hudX + 2 + currentWidth + 4, hudY + 1, hudX + 2 + currentWidth, hudY + hudBarHeight - 3);
		graphics.setColor(0xffffff);
		graphics.fillTriangle(hudX + 2 + currentWidth - 2, hudY + 2, hudX + 2 + currentWidth + 2, hudY + 2, hudX + 2 + currentWidth, hudY + hudBarHeight - 5);
	}

	public int getLoadingPercent() {
		return loadingPercent;
	}
	
	public void restart() {
		// The crash of the lost run (crashed, frozen, finishing, the hidden skier) is cleared too.
		resetGame();
		stage = 0;
		nextEnemyIndex = 0;
		survivedCount=0;
		// Releases the stage 0 sprite resetGame just created, so the spawnEnemy below makes a
		// fresh one.
		for (int i = 0; i < enemies.length; i++) {
			if(enemies[i]!=null){
				enemies[i].release();
				enemies[i]=null;
			}
		}
		spawnEnemy(0,0,screenMidY);
		backdrop.setActive(true);
		setLives(3);
		hero.setPosition(8,screenMidY);
		heroShadow.setPosition(hero.getX()+heroSlideHeight,hero.getY()+heroSlideOffset);
		heroShadow.setFrame(1);
		spawnIndex=0;
		spawnTimer=0;
		for (int i = 0; i < enemyCounts.length; i++) {
			enemyCounts[i]=Math.min(enemyQuotas[getLevel()][0], (getWidth()/enemyWidths[i])+(2));
		}
		backdrop.setPosition(0,backdrop.getY());
	}

	public int getStatus() {
		// 1 is a win. -1 is returned once the lives are 0. -2 follows a hit while lives are
		// left, since checkHit sets crashed when the hero is struck. 0 means the run is still going.
		if (((enemyCounts[4] >= enemyQuotas[getLevel()][4])&& survivedCount>=40)) {
			return 1;
		} else if(getLives()==0) return -1;
		else if((getLives()>0)&&crashed) return -2;
		return 0;
	}
	
	/**
	 * Only with lives left: shows the hero again, restarts the current stage sprite at its initial
	 * velocity, ends any hop and removes its offset, and adds 20 ticks before the pending plan
	 * entry. The hero stays inactive until a key moves it.
	 */
	public void retryLevel() {
		if(getLives()>0){
			hero.setVisible(true);
			heroShadow.setVisible(true);
			finishing=false;

			hero.setActive(false);
			heroShadow.setActive(false);
			enemies[stage].setVelocity(enemyLimitY[stage],enemyLaneY[stage]);
			enemies[stage].setActive(true);

			backdrop.setActive(true);
			inPlay = true;
			frozen=false;
			crashed=false;
			scrollState=-1;
			hero.setVelocity(0,0);
			heroShadow.setVelocity(0,0);
			hero.setPosition(hero.getX(),hero.getY()-scrollOffset);
			heroShadow.setPosition(heroShadow.getX(),heroShadow.getY()-scrollOffset);
			scrollOffset = 0;
			scrollMotion = 0;
			spawnTimer=spawnPlan[getLevel()][spawnIndex][2]+20;
		}
	}
	
	/**
	 * Returns 0 on a win and 1 otherwise, and writes into slot 5 of that keyTable row the
	 * levelTimes entry for the next level on a win, or for the current level otherwise.
	 */
	protected int getExitIndex() {
		int choice=1;
		if(getStatus()==1){
			choice=0;
		}
		GameScene.keyTable[choice][5]=levelTimes[getLevel()+((getStatus()==1)?(1):(0))];
		return choice;
	}
	
	/**
	 * Used by startLevel and restart: lives back to 3, counters and the hop cleared, stage sprites
	 * released and stage 0 respawned at the middle, backdrop moving again, hero and shadow shown
	 * at (8, middle) but inactive. Counters and the first sprite depend on getLevel at the moment
	 * of the call.
	 */
	public void resetGame() {
		setLives(3);
		inPlay = false;
		frozen = false;
		stage = 0;
		for(int i=0;i<enemyCounts.length;++i){
			enemyCounts[i]=Math.min(enemyQuotas[getLevel()][0], (getWidth()/enemyWidths[i])+(2));
		}
		spawnIndex=0;
		spawnTimer=0;
		nextEnemyIndex=0;
		screenMidY=gameTop+(gameHeight/2);
		scrollOffset = 0;
		scrollMotion = 0;
		finishing = false;
		scrollState=-1;
		shotTimer=0;
		survivedCount=0;
		crashed=false;
		for(int i=0;i<enemies.length;++i){
			if(enemies[i]!=null){
				enemies[i].release();
				enemies[i]=null;
			}
		}
		spawnEnemy(0,0,screenMidY);
		backdrop.setPosition(0, heroStartY);
		backdrop.setVelocity(backdropSpeed,0);
		backdrop.setActive(true);
		hero.setPosition(8,screenMidY);
		heroShadow.setPosition(hero.getX()+heroSlideHeight,hero.getY()+heroSlideOffset);
		heroShadow.setFrame(1);
		hero.setVisible(true);
		heroShadow.setVisible(true);
		finishing = false;
		hero.setActive(false);
		heroShadow.setActive(false);
		setHazardSpritesVisible(false);
		hero.setVelocity(0,0);
		heroShadow.setVelocity(0,0);
	}
	public void startLevel() {
		resetGame();
	}
}
