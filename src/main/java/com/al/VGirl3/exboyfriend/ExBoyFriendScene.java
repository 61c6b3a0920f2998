/*
 * Runs a timed fight round. The player charges a strike by holding one key and lets it go with
 * another, while the opposing figure attacks on randomly spaced beats of the countdown timer.
 * handleInput and handleKey turn key presses into the hold meter and a player pose. updateGame
 * then advances poses, beats, damage, flash and timer blink once per frame, and paint draws the
 * result from the same shared fields. load must run before play because it fills the images,
 * sprites and sounds that every update and draw uses, and resetState re-arms one round. getStatus
 * reports win, loss or ongoing play and keeps the round counters that getExitIndex and the life
 * icons read.
 */
package com.al.VGirl3.exboyfriend;

import com.al.VGirl3.GameCanvas;
import com.al.VGirl3.scene.GameScene;
import com.al.engine.core.AssetLoader;
import com.al.engine.core.BitmapFont;
import com.al.engine.core.ResourceFile;

import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class ExBoyFriendScene extends GameScene {
	public Image hitImage;
	public Image idleImage;
	public Image punchImage;
	public Image backgroundImage;
	public Image attackImage;
	public Image torsoImage;
	public Image hurtFaceImage;
	public Image faceImage;
	public Image flashImage;
	public Image headImage;
	public Image legsImage;
	public Image handImage;
	public Image lifeIcon;
	/**
	 * Three single-frame sprites, each the full size of its image and mirrored with transform 2
	 * (Sprite.TRANS_MIRROR): index 0 idle, 1 hit, 2 punch. drawPlayer paints them on the left as
	 * mirror copies of the images it draws on the right.
	 */
	public Sprite[] sprites;
	public Sprite attackSprite;
	public BitmapFont font;
	/**
	 * Indexed by getLevel(), so the level must be 0–2. Each limit is 99 s.
	 */
	public final int[] timeLimits = { 99000, 99000, 99000 };
	/**
	 * Milliseconds of countdown that the damage flash stays on; updateGame compares it with
	 * flashStartTime minus the time remaining.
	 */
	public final int flashDuration = 500;
	public static String[] imagePaths = { "/ex_boy_friend_1.png",
			"/ex_boy_friend_2.png", "/ex_boy_friend_3.png",
			"/ex_boy_friend_4.png", "/ex_boy_friend_5.png",
			"/ex_boy_friend_6.png", "/ex_boy_friend_7.png",
			"/ex_boy_friend_8.png", "/ex_boy_friend_9.png",
			"/ex_boy_friend_10.png", "/ex_boy_friend_11.png",
			"/ex_boy_friend_12.png" };
	/**
	 * Sound keys for addSound and playSound: index 0 plays on each player strike, index 1 when the
	 * player takes an unguarded hit.
	 */
	public static String[] midiPaths = { "/ex_boy_friend_1.mid", "/ex_boy_friend_2.mid" };
	public String introPlayText;
	public String introKeyText;
	public String winText;
	public String loseText;
	public int[] torsoPos = { 36, 163 };
	public int[] headPos = { 54, 85 };
	public int[] legsPos = { 36, 113 };
	public int[] handPos = { 89, 85 };
	public int[] attackPos = { 45, 79 };
	public int[] attackSpritePos = { 67, 82 };
	/**
	 * Two x,y pairs: the first places faceImage, the second hurtFaceImage.
	 */
	public int[] faceRects = { 89, 110, 82, 105 };
	/**
	 * Width and height of the health bars; the meter bars under them are two thirds of this width.
	 */
	private final int[] barSize = { 70, 10 };
	/**
	 * Pixels that the left punch sprite is pushed past the left edge in poses 10 and 11.
	 */
	public int slideOffset = 15;
	private final int lineWidth = 2;
	private final int arcRadius = 10;
	private final int arcSize = 3;
	private final int barHeightUnit = 25;
	private final int barGap = 10;
	/**
	 * beatInterval is (random % delayRange[0] + delayRange[1]) * 1000, so with {3, 3} each gap
	 * between enemy beats is 3000, 4000 or 5000 ms.
	 */
	public final int[] delayRange = { 3, 3 };
	public final int cornerSize = 3;
	private final int shadowSize = 5;
	public final int overlaySize = 3;
	/**
	 * hitFrames[0] is the tick after which a guarded hit lands; hitFrames[1] is the tick at which
	 * an attack-stage cycle ends and steps down.
	 */
	private final int[] hitFrames = { 6, 12 };
	/**
	 * Player pose values held in state: 7 idle, 8 guard (incoming damage drops from 5 to 2), 9
	 * light strike, 10 heavy strike, 11 full attack. The code mostly compares state with these
	 * literals.
	 */
	public final byte STATE_IDLE = 7;
	private final byte STATE_HIT = 8;
	private final byte STATE_SLAP_LIGHT = 9;
	private final byte STATE_SLAP_HEAVY = 10;
	private final byte STATE_ATTACK = 11;
	/**
	 * Enemy stage values held in stage: 12 waits for the next beat, and 13 is set when a combo
	 * completes and makes strikes deal no damage. Stages 14 to 16 hit the player once per 12-tick
	 * cycle and step down one level each cycle.
	 */
	public final byte STAGE_READY = 12;
	private final byte STAGE_SUCCESS = 13;
	private final byte STAGE_WARN1 = 14;
	private final byte STAGE_WARN2 = 15;
	private final byte STAGE_WARN3 = 16;
	private final int idleFrames = 6;
	private final int hitFramesMax = 6;
	private final int slapFrames = 5;
	private final int meterLow = 20;
	private final int meterMid = 60;
	private final int meterHigh = 90;
	private final int meterMax = 100;
	private final int grayColor = 11842997;
	private final int zeroValue = 0;
	private final int greenColor = 2817925;
	private final int whiteColor = 16777215;
	private final int yellowColor = 16776498;
	private final int paleColor = 12582765;
	private final int redColor = 16733525;
	/**
	 * Current player pose, one of the 7–11 values.
	 */
	private byte state;
	/**
	 * Current enemy stage, 12–16.
	 */
	private byte stage;
	/**
	 * Set to 14 when an attack stage ends, so that the next charged release can measure how soon
	 * it followed; handleKey sets it back to 12.
	 */
	private byte previousStage;
	/**
	 * Remaining time in ms from which the next beat is measured. A beat is due when the remaining
	 * time reaches nextBeatTime - beatInterval, because the timer counts down.
	 */
	private long nextBeatTime = 0;
	/**
	 * Remaining time when the last stage 14 ended; handleKey turns it into elapsed ms by
	 * subtracting the remaining time at release.
	 */
	private long lastHitTime;
	public int loadingPercent;
	private int playerHealth = 100;
	private int enemyHealth = 100;
	/**
	 * Strike charge, 0–100. It rises by one per handleInput call while keys[13] is held and is
	 * cleared on release.
	 */
	private int holdMeter = 0;
	/**
	 * Charge of the enemy's next attack, 0–100. It rises by one per frame while the player is idle
	 * or guarding and the enemy waits, and its level at the beat picks the attack stage.
	 */
	private int timingMeter = 0;
	/**
	 * Vertical shake of the enemy figure, subtracted from its y: -3 on every third frame and 1 on
	 * the others. It is 0 just before a beat or while anyone attacks.
	 */
	private int bounceOffset;
	private int frameCounter = 0;
	/**
	 * Frames spent in the current attack-stage cycle, 1–12.
	 */
	private int stageTicks = 0;
	/**
	 * Frames since a strike began; poses 9 and 10 end at 6, pose 11 at 12.
	 */
	private int attackTicks = 0;
	private int beatInterval = 0;
	/**
	 * Horizontal shift of the enemy figure: 0 while waiting, +60 or -60 while a combo-completed
	 * stage 13 shows.
	 */
	private int bodyOffsetX;
	/**
	 * Number of charged releases needed to reach stage 13. It is 1–3 after resetState, 2–4 after
	 * each completed combo, and forced to 1 after a quick counter.
	 */
	private int comboLimit;
	private int comboCount = 0;
	private int hitLimit = 0;
	/**
	 * Top of the HUD boxes: one font line plus 2 px, so the bars and timer sit under the name
	 * text.
	 */
	private int boxTop;
	/**
	 * Remaining time in ms when the damage flash began.
	 */
	private int flashStartTime;
	/**
	 * roundsWon counts rounds won and roundsLost rounds lost. getStatus stops both at 2.
	 */
	protected int roundsWon;
	protected int roundsLost;
	public int rightOffset;
	/**
	 * True from a beat that starts an attack stage until the stage returns to 12 or a strike
	 * postpones the beat. While it is true, handleKey ignores releases.
	 */
	private boolean stageStarted;
	private boolean resultShown;
	private boolean flashing;
	private boolean pendingReset;
	/**
	 * Set while keys[13] is held, and cleared on key release -2 or on pause. While it is set,
	 * handleInput will not enter pose 8.
	 */
	private boolean keyHeld;
	private boolean timerVisible;
	/**
	 * Every key press in play first clears it, and an accepted release sets it, so the next
	 * handleInput call cannot switch to pose 8.
	 */
	private boolean released;
	private String enemyName;

	/**
	 * Reads the first int of the asset stream for the superclass and sets the level's time limit.
	 * It then calls reset() on the loader, whose stream load() later reads starting with an int it
	 * discards.
	 */
	public ExBoyFriendScene(String name, BitmapFont font, AssetLoader loader) {
		super(name, "", "", 3, loader.readInt());
		this.font = font;
		this.setTimeLimit(this.timeLimits[this.getLevel()]);
		this.assetLoader = loader;
		this.assetLoader.reset();
		// Row 0 is used on a win and row 1 on a loss (see getExitIndex), which overwrites
		// slot 5.
		GameScene.setSpeedTable(new int[][] { { 10, 10, 10, 10, 10, 0 }, { -10, -10, -10, -10, -10, 0 } });
	}

	/**
	 * Passes its arguments straight to the superclass and leaves font, loader and speed table as
	 * they are.
	 */
	public ExBoyFriendScene(String name, String message1, String message2, int flag) {
		super(name, message1, message2, 3, flag);
	}

	/**
	 * Keeps the win and loss counters, which resetGame clears.
	 */
	public void retryLevel() {
		this.setTimeLimit(this.timeLimits[this.getLevel()]);
		this.resetState();
	}

	/**
	 * Opens the text resource and reads the four intro and result strings. An IOException from
	 * open is only printed, and reading continues on the same ResourceFile.
	 */
	protected void loadTexts() {
		ResourceFile textFile = this.getCanvas().getMidlet().getResources();

		try {
			textFile.open("-girlc");
		} catch (IOException e) {
			e.printStackTrace();
		}

		this.introPlayText = textFile.getString("EXBOY_PLAYINTRO");
		this.introKeyText = textFile.getString("EXBOY_KEYINTRO");
		this.winText = textFile.getString("EXBOY_WIN");
		this.loseText = textFile.getString("EXBOY_LOSE");
		textFile.close();
	}

	protected void load() {
		this.loadTexts();
		this.setIntroTexts(this.introPlayText, this.introKeyText);
		// loadingPercent is read through getLoadingPercent and climbs 10, 30, 50, 70, 80, 100 as
		// loading proceeds.
		this.loadingPercent = 10;
		super.load();
		// A retry sets the alternative result texts and a first run the normal ones, both with the
		// same win and loss strings.
		if (this.isRetry()) {
			this.setAltResultTexts(this.winText, this.loseText);
		} else {
			this.setResultTexts(this.winText, this.loseText);
		}

		this.loadingPercent = 30;
		// An int is discarded, a section skipped and another int discarded before the first image.
		this.assetLoader.readInt();
		this.assetLoader.skipSection();
		this.assetLoader.readInt();
		// Each readBytes takes the next stream entry, so the order is fixed: hit, idle, punch,
		// background, attack, torso, hurt face, face, flash, head, legs, hand, then after another
		// int the two sounds in midiPaths order.
		this.hitImage = GameScene.loadImage(this.assetLoader.readBytes());
		this.idleImage = GameScene.loadImage(this.assetLoader.readBytes());
		this.punchImage = GameScene.loadImage(this.assetLoader.readBytes());
		this.loadingPercent = 50;
		this.backgroundImage = GameScene.loadImage(this.assetLoader.readBytes());
		this.attackImage = GameScene.loadImage(this.assetLoader.readBytes());
		this.loadingPercent = 70;
		this.torsoImage = GameScene.loadImage(this.assetLoader.readBytes());
		this.hurtFaceImage = GameScene.loadImage(this.assetLoader.readBytes());
		this.faceImage = GameScene.loadImage(this.assetLoader.readBytes());
		this.loadingPercent = 80;
		this.flashImage = GameScene.loadImage(this.assetLoader.readBytes());
		this.headImage = GameScene.loadImage(this.assetLoader.readBytes());
		this.loadingPercent = 100;
		this.legsImage = GameScene.loadImage(this.assetLoader.readBytes());
		this.handImage = GameScene.loadImage(this.assetLoader.readBytes());
		// The life icon comes from a JAR resource rather than the asset stream; a failure is
		// printed and lifeIcon stays null.
		try {
			this.lifeIcon = Image.createImage("/ex_boy_friend_life.png");
		} catch (IOException e) {
			e.printStackTrace();
		}

		this.sprites = new Sprite[3];
		this.sprites[0] = new Sprite(this.idleImage, this.idleImage.getWidth(), this.idleImage.getHeight());
		this.sprites[1] = new Sprite(this.hitImage, this.hitImage.getWidth(), this.hitImage.getHeight());
		this.sprites[2] = new Sprite(this.punchImage, this.punchImage.getWidth(), this.punchImage.getHeight());
		this.sprites[0].setTransform(2);
		this.sprites[1].setTransform(2);
		this.sprites[2].setTransform(2);
		this.attackSprite = new Sprite(this.attackImage, this.attackImage.getWidth(), this.attackImage.getHeight());
		this.attackSprite.setTransform(2);
		this.assetLoader.readInt();
		this.addSound(midiPaths[0], GameScene.createSound(this.assetLoader.readBytes()));
		this.addSound(midiPaths[1], GameScene.createSound(this.assetLoader.readBytes()));
		// The loader is reset and released once the sounds are read; nothing after this point
		// reads from it.
		this.assetLoader.reset();
		this.assetLoader = null;
		this.enemyName = "Enemy";
		this.rightOffset = 0;
		// Ends with resetState, so the first round starts at full health with a freshly drawn
		// beat.
		this.resetState();
	}

	/**
	 * Puts one round back to its start without touching roundsWon and roundsLost.
	 */
	public void resetState() {
		this.boxTop = this.font.getHeight() + 2;
		// The first beat is measured from now. With 99000 ms left and a 4000 ms interval, the
		// first beat falls at 95000 ms remaining.
		this.nextBeatTime = this.getTimer().getRemaining();
		this.state = 7;
		this.stage = this.STAGE_READY;
		this.enemyHealth = 100;
		this.timingMeter = 0;
		this.playerHealth = 100;
		this.holdMeter = 0;
		this.pendingReset = false;
		this.resultShown = false;
		this.stageStarted = false;
		this.flashing = false;
		this.keyHeld = false;
		this.released = false;
		this.timerVisible = true;
		this.beatInterval = (Math.abs(GameScene.random.nextInt()) % this.delayRange[0] + this.delayRange[1]) * 1000;
		// comboLimit and hitLimit each draw 1–3.
		this.comboLimit = Math.abs(GameScene.random.nextInt()) % 3 + 1;
		this.hitLimit = Math.abs(GameScene.random.nextInt()) % 3 + 1;
		this.comboCount = 0;
	}

	protected void loadBase() {
		super.load();
	}

	/**
	 * Drops the scene's images and texts and requests a garbage collection; checkExit calls it
	 * when the game state reaches 10.
	 */
	protected void release() {
		this.hitImage = null;
		this.idleImage = null;
		this.punchImage = null;
		this.backgroundImage = null;
		this.attackImage = null;
		this.torsoImage = null;
		this.hurtFaceImage = null;
		this.faceImage = null;
		this.flashImage = null;
		this.headImage = null;
		this.legsImage = null;
		this.handImage = null;
		this.introPlayText = null;
		this.introKeyText = null;
		this.winText = null;
		this.loseText = null;
		System.gc();
	}

	protected void onEnter() {
	}

	protected void onExit() {
	}

	protected void resetTimer() {
		this.getTimer().reset();
	}

	/**
	 * The guard pose does not survive a pause. keyHeld is cleared so that pose 8 can be entered
	 * after resume without waiting for a key release.
	 */
	protected void onPause() {
		if (this.state == 8) {
			this.state = 7;
		}

		this.keyHeld = false;
	}

	/**
	 * Only key code -5 during play (game state 2) is handled here, and every key still goes on to
	 * super.handleKey.
	 */
	protected void handleKey(int keyCode, long time) {
		if (this.getState() == 2) {
			this.released = false;
			switch (keyCode) {
				case -5:
					// A release counts only while no attack stage has started, the player is idle
					// and some charge exists; otherwise the charge is kept.
					if (!this.stageStarted && this.state != 9 && this.state != 10 && this.state != 11
							&& this.state != 8 && this.holdMeter > 0) {
						this.released = true;
						// The charge picks the pose: below 20 nothing, 20–59 light strike 9, 60–89
						// heavy strike 10, 90 and up full attack 11. For example, 75 calls of
						// holding give pose 10.
						if (this.holdMeter < 20) {
							this.state = 7;
						} else if (this.holdMeter >= 20 && this.holdMeter < 60) {
							this.state = 9;
						} else if (this.holdMeter >= 60 && this.holdMeter < 90) {
							this.state = 10;
						} else if (this.holdMeter >= 90) {
							this.state = 11;
						}

						// Only a real strike, with a charge of 20 or more, counts toward the
						// combo.
						if (this.holdMeter >= 20) {
							++this.comboCount;
							// After stage 14 ends, lastHitTime minus the remaining time is the ms
							// elapsed since then. Ending at 60000 and releasing at 59600 gives
							// 400, which is within 500, so this strike completes the combo.
							if (this.previousStage == 14) {
								this.lastHitTime = this.lastHitTime - this.getTimer().getRemaining();
								if (this.lastHitTime <= 500L) {
									this.comboLimit = 1;
									this.comboCount = 1;
								}

								this.previousStage = 12;
							}

							// Reaching the limit sets stage 13, which makes updateGame skip this
							// strike's damage and shift the enemy figure, then draws a new limit
							// of 2–4.
							if (this.comboCount == this.comboLimit) {
								this.comboCount = 0;
								this.stage = 13;
								this.comboLimit = Math.abs(GameScene.random.nextInt()) % 3 + 2;
							}
						}

						// The charge is spent even when it was under 20.
						this.holdMeter = 0;
					}
					break;
			}
		}
		super.handleKey(keyCode, time);
	}

	/**
	 * Pressing keys[12] switches to guard pose 8 unless keyHeld or released is set or a strike is
	 * running. Otherwise, holding keys[13] raises holdMeter by one per call up to 100, but not
	 * during a strike.
	 */
	protected void handleInput(boolean[] keys) {
		if (getState() == 2) {
			if (!keys[12] || keyHeld || released || this.state == 9 || this.state == 10 || this.state == 11) {
				if (keys[13]) {
					this.keyHeld = true;
					if (this.state != 9 && this.state != 10 && this.state != 11 && this.holdMeter < 100) {
						++this.holdMeter;
					}

					if (this.holdMeter >= 100) {
						this.holdMeter = 100;
					}
				}
			} else {
				if (this.state != 9 && this.state != 10 && this.state != 11) {
					this.state = 8;
				}

			}
		}
	}

	/**
	 * Key -2 clears the charge-hold flag, and key -1 drops guard pose 8 back to idle.
	 */
	protected void onKeyReleased(int keyCode, long time) {
		if (this.getState() == 2) {
			if (keyCode == -2) {
				this.keyHeld = false;
			}

			if (keyCode == -1 && this.state == 8) {
				this.state = 7;
			}
		}
	}

	public int getLoadingPercent() {
		return this.loadingPercent;
	}

	/**
	 * Advances one frame of play in a fixed order: enemy bounce and charge, beat check,
	 * attack-stage damage, player strike, enemy offset, flash expiry and timer blink. Later steps
	 * read values that earlier steps set in the same frame.
	 */
	protected void updateGame() {
		if (this.getState() == 2) {
			++this.frameCounter;
			// The enemy stays still while the player strikes or an attack stage runs, and its
			// charge is reset during attack stages.
			if ((this.state != 7 && this.state != 8) || this.stage == 14 || this.stage == 15
					|| this.stage == 16) {
				if (this.stage == 14 || this.stage == 15 || this.stage == 16) {
					this.timingMeter = 0;
				}

				this.bounceOffset = 0;
			} else {
				// Times are compared in tenths of a second. In the last 0.5 s before a beat the
				// figure holds still; otherwise it drops 3 px every third frame and rises 1 px on
				// the others.
				if (this.getTimer().getRemaining() / 100L >= (this.nextBeatTime - this.beatInterval) / 100L
						&& this.getTimer().getRemaining() / 100L <= (this.nextBeatTime - this.beatInterval) / 100L
								+ 5L) {
					this.bounceOffset = 0;
				} else if (this.frameCounter % 3 == 0) {
					this.bounceOffset = -3;
					// frameCounter is reset here, and the timer blink below also depends on it.
					this.frameCounter = 0;
				} else {
					this.bounceOffset = 1;
				}

				if (this.timingMeter < 100) {
					++this.timingMeter;
				}
			}

			// A beat fires while the remaining time is within 0.5 s either side of nextBeatTime -
			// beatInterval, only in stage 12 with no strike running. The charge picks the outcome:
			// under 20 no attack, 20–59 stage 14, 60–89 stage 15, 90 and up stage 16. Example:
			// nextBeatTime 99000, interval 4000 and charge 70 at 95300 ms remaining give stage 15.
			if (this.getTimer().getRemaining() / 100L >= (this.nextBeatTime - this.beatInterval) / 100L
					- 5L && this.getTimer().getRemaining() / 100L <= (this.nextBeatTime - this.beatInterval) / 100L
							+ 5L && this.state != 9 && this.state != 10 && this.state != 11 && this.stage == 12) {
				if (this.timingMeter < 20) {
					this.stage = 12;
					this.stageStarted = false;
					// Moving nextBeatTime to the beat just passed and drawing a new interval moves
					// the window past the current time, so the same beat cannot fire twice.
					this.nextBeatTime -= this.beatInterval;
					this.beatInterval = (Math.abs(GameScene.random.nextInt()) % this.delayRange[0] + this.delayRange[1]) * 1000;
				} else if (this.timingMeter >= 20 && this.timingMeter < 60) {
					this.stage = 14;
				} else if (this.timingMeter >= 60 && this.timingMeter < 90) {
					this.stage = 15;
				} else if (this.timingMeter >= 90) {
					this.stage = 16;
				}

				if (this.timingMeter >= 20) {
					this.stageStarted = true;
					this.timingMeter = 0;
					this.nextBeatTime -= this.beatInterval;
					this.beatInterval = (Math.abs(GameScene.random.nextInt()) % this.delayRange[0] + this.delayRange[1]) * 1000;
				}
			} else if ((this.state == 9 || this.state == 10 || this.state == 11)
					&& this.getTimer().getRemaining() / 100L == (this.nextBeatTime - this.beatInterval)
							/ 100L) {
				this.beatInterval = 1000;
				this.nextBeatTime = (int) this.getTimer().getRemaining();
				this.stageStarted = false;
			}

			// Each attack stage runs in 12-tick cycles. At tick 7 the player loses 5, with flash,
			// vibration and sound 1, or only 2 with no flash in guard pose 8. Stage 14 then
			// returns to 12 while 15 and 16 step down, so an unguarded 16 costs 15 health over 36
			// frames.
			if (this.stage == 14 || this.stage == 15 || this.stage == 16) {
				++this.stageTicks;
				if (this.state != 8 && this.stageTicks > 6) {
					if (this.stageTicks == 7) {
						this.playerHealth -= 5;
						this.flashing = true;
						this.flashStartTime = (int) this.getTimer().getRemaining();
						if (GameCanvas.vibrateOn) {
							Display.getDisplay(this.getCanvas().getMidlet()).vibrate(500);
						}

						this.playSound(midiPaths[1]);
					}
				} else if (this.state == 8 && this.stageTicks > this.hitFrames[0]
						&& this.stageTicks == 7) {
					this.playerHealth -= 2;
				}

				// Ending stage 14 records previousStage and the remaining time for the
				// quick-counter test in handleKey, and draws a new hitLimit of 1–3.
				if (this.stageTicks == this.hitFrames[1]) {
					this.stageTicks = 0;
					if (this.stage == 14) {
						this.previousStage = this.stage;
						this.stage = 12;
						this.stageStarted = false;
						this.lastHitTime = this.getTimer().getRemaining();
						this.hitLimit = Math.abs(GameScene.random.nextInt()) % 3 + 1;
					} else if (this.stage == 15) {
						this.stage = 14;
					} else if (this.stage == 16) {
						this.stage = 15;
					}
				}
			}

			// A full attack (pose 11) lasts 12 frames with sound 0 every third frame. It deals 25
			// at frame 12 unless the stage is 13, which then returns to 12.
			if (this.state != 9 && this.state != 10) {
				if (this.state == 11) {
					++this.attackTicks;
					if (this.attackTicks == 3 || this.attackTicks == 6 || this.attackTicks == 9
							|| this.attackTicks == 12) {
						this.playSound(midiPaths[0]);
						if (this.attackTicks == 12) {
							if (this.stage != 13) {
								this.enemyHealth -= 25;
								if (GameCanvas.vibrateOn) {
									Display.getDisplay(this.getCanvas().getMidlet()).vibrate(500);
								}
							}

							this.state = 7;
							this.attackTicks = 0;
							if (this.stage == 13 && this.state != 9 && this.state != 10
									&& this.state != 11) {
								this.stage = 12;
							}
						} else {
							this.state = 11;
						}
					}
				}
			} else {
				// A light or heavy strike lands at frame 6 for 5 or 10 damage and halves the
				// enemy's charge, so 80 becomes 40. In stage 13 it deals nothing and the stage
				// returns to 12.
				++this.attackTicks;
				if (this.attackTicks == 6) {
					this.playSound(midiPaths[0]);
					if (this.stage != 13) {
						if (this.state == 10) {
							this.enemyHealth -= 10;
							if (GameCanvas.vibrateOn) {
								Display.getDisplay(this.getCanvas().getMidlet()).vibrate(500);
							}

							this.timingMeter /= 2;
						} else {
							this.enemyHealth -= 5;
							if (GameCanvas.vibrateOn) {
								Display.getDisplay(this.getCanvas().getMidlet()).vibrate(500);
							}

							this.timingMeter /= 2;
						}
					}

					this.attackTicks = 0;
					this.state = 7;
					if (this.stage == 13) {
						this.stage = 12;
					}
				}
			}

			// bodyOffsetX follows the stage: 0 while waiting, +60 for a heavy or full strike in
			// stage 13, -60 for a light one. During attack stages it keeps its last value.
			if (this.stage == 12) {
				this.bodyOffsetX = 0;
				if (!this.stageStarted) {
					this.stage = 12;
				}
			} else if ((this.state == 10 || this.state == 11) && this.stage == 13) {
				this.bodyOffsetX = 60;
			} else if (this.state == 9 && this.stage == 13) {
				this.bodyOffsetX = -60;
			}

			// Both times are remaining ms, so the start minus now is the flash's age; the flash
			// ends once 500 ms have passed.
			if (this.flashing && this.flashStartTime - (int) this.getTimer().getRemaining() >= this.flashDuration) {
				this.flashing = false;
			}

			// In the last 10 seconds the digits show only on frames where frameCounter is a
			// multiple of 3, which makes them blink.
			if (this.getTimer().getRemaining() / 1000L <= 10L) {
				if (this.frameCounter % 3 == 0) {
					this.timerVisible = true;
				} else {
					this.timerVisible = false;
				}
			} else {
				this.timerVisible = true;
			}
		}
	}

	protected void checkExit() {
		if (this.getState() == 10) {
			this.release();
		}

	}

	/**
	 * load() sets the name back to "Enemy", so a name set before load is replaced.
	 */
	public void setEnemyName(String name) {
		this.enemyName = name;
	}

	/**
	 * Draws in layers: background, HUD, enemy, bars, timer, names, then the player pose and flash
	 * on top.
	 */
	protected void paint(Graphics g) {
		g.drawImage(this.backgroundImage, 0, 0, 20);
		((GameCanvas) this.getCanvas()).drawHud(g);
		this.drawCharacters(g);
		this.drawHealthBars(g);
		this.drawTimer(g);
		this.font.setColor(GameCanvas.fontColors[0]);
		// Names sit at (header height + 3 bar heights) / 2, the same base the bars add boxTop to,
		// so each name is one font line above its bar: "You" right-aligned over the player's bar,
		// the enemy name over the left bar.
		this.font.drawString(g, "You", this.getWidth() - 10 - this.font.stringWidth("You"), (((GameCanvas) this.getCanvas())
				.getHeaderHeight() + this.barSize[1] * 3) / 2, 20);
		this.font.drawString(g, this.enemyName, 10, (((GameCanvas) this.getCanvas()).getHeaderHeight() + this.barSize[1] * 3) / 2,
				20);
		this.drawPlayer(g);
		// The intro and result messages and their soft keys, over the round.
		if (this.getState() != 2) {
			this.drawStatus(g);
		}
	}

	/**
	 * Both rows share the top y = boxTop + (header height + 30) / 2. Each bar is a gray frame, a
	 * black inner field inset 2 px, then a colored fill, with the enemy on the left and the player
	 * on the right.
	 */
	private void drawHealthBars(Graphics graphics) {
		graphics.setColor(11842997);
		graphics.fillRoundRect(10, this.boxTop
				+ (((GameCanvas) this.getCanvas()).getHeaderHeight() + this.barSize[1] * 3) / 2, this.barSize[0],
				this.barSize[1], 3, 3);
		graphics.fillRoundRect(
				this.getWidth() - 10 - this.barSize[0],
				this.boxTop + (((GameCanvas) this.getCanvas()).getHeaderHeight() + this.barSize[1] * 3) / 2,
				this.barSize[0], this.barSize[1], 3, 3);
		graphics.setColor(0);
		graphics.fillRoundRect(12, this.boxTop
				+ (((GameCanvas) this.getCanvas()).getHeaderHeight() + this.barSize[1] * 3) / 2 + 2,
				this.barSize[0] - 4, this.barSize[1] - 4, 3, 3);
		graphics.fillRoundRect(
				this.getWidth() - 10 - this.barSize[0] + 2,
				this.boxTop + (((GameCanvas) this.getCanvas()).getHeaderHeight() + this.barSize[1] * 3) / 2 + 2,
				this.barSize[0] - 4, this.barSize[1] - 4, 3, 3);
		graphics.setColor(2817925);
		// The enemy bar empties from the left. With an inner width of 66, health 75 gives an
		// offset of 66 * 25 / 100 = 16 and a fill 50 wide that stays flush right.
		graphics.fillRoundRect(
				12 + (this.barSize[0] - 4) * (100 - this.enemyHealth) / 100,
				this.boxTop + (((GameCanvas) this.getCanvas()).getHeaderHeight() + this.barSize[1] * 3) / 2 + 2,
				this.barSize[0] - 4 - (this.barSize[0] - 4) * (100 - this.enemyHealth) / 100,
				this.barSize[1] - 4, 3, 3);
		// The player's fill grows from the left edge in proportion to playerHealth.
		graphics.fillRoundRect(this.getWidth() - 10 - this.barSize[0] + 2, this.boxTop
				+ (((GameCanvas) this.getCanvas()).getHeaderHeight() + this.barSize[1] * 3) / 2 + 2, (this.barSize[0] - 4)
				* this.playerHealth / 100, this.barSize[1] - 4, 3, 3);
		graphics.setColor(11842997);
		// The second row holds meter frames two thirds wide (46 px) and 14 px lower, placed under
		// the centre-facing ends of the two bars above.
		graphics.fillRoundRect(10 + this.barSize[0] / 3, this.boxTop
				+ (((GameCanvas) this.getCanvas()).getHeaderHeight() + this.barSize[1] * 3) / 2 + this.barSize[1] + 4,
				this.barSize[0] * 2 / 3, this.barSize[1], 3, 3);
		graphics.fillRoundRect(
				this.getWidth() - 10 - this.barSize[0],
				this.boxTop + (((GameCanvas) this.getCanvas()).getHeaderHeight() + this.barSize[1] * 3) / 2
						+ this.barSize[1] + 4, this.barSize[0] * 2 / 3, this.barSize[1], 3, 3);
		graphics.setColor(0);
		graphics.fillRoundRect(10 + this.barSize[0] / 3 + 2, this.boxTop
				+ (((GameCanvas) this.getCanvas()).getHeaderHeight() + this.barSize[1] * 3) / 2 + this.barSize[1] + 4 + 2,
				this.barSize[0] * 2 / 3 - 4, this.barSize[1] - 4, 3, 3);
		graphics.fillRoundRect(
				this.getWidth() - 10 - this.barSize[0] + 2,
				this.boxTop + (((GameCanvas) this.getCanvas()).getHeaderHeight() + this.barSize[1] * 3) / 2
						+ this.barSize[1] + 6, this.barSize[0] * 2 / 3 - 4, this.barSize[1] - 4, 3, 3);
		// The meter color steps at the same 20, 60 and 90 bounds that pick the enemy stage and the
		// player pose.
		if (this.timingMeter < 20) {
			graphics.setColor(16777215);
		} else if (this.timingMeter >= 20 && this.timingMeter < 60) {
			graphics.setColor(16776498);
		} else if (this.timingMeter >= 60 && this.timingMeter < 90) {
			graphics.setColor(12582765);
		} else if (this.timingMeter >= 90) {
			graphics.setColor(16733525);
		}

		// The enemy meter grows leftward from x 78. At 50 the width is 42 * 50 / 100 = 21 and x is
		// 8 + 70 - 21 = 57.
		graphics.fillRoundRect(
				8 + (this.barSize[0] - (this.barSize[0] * 2 / 3 - 4) * this.timingMeter / 100),
				this.boxTop + (((GameCanvas) this.getCanvas()).getHeaderHeight() + this.barSize[1] * 3) / 2
						+ this.barSize[1] + 4 + 2, (this.barSize[0] * 2 / 3 - 4) * this.timingMeter
						/ 100, this.barSize[1] - 4, 3, 3);
		if (this.holdMeter < 20) {
			graphics.setColor(16777215);
		} else if (this.holdMeter >= 20 && this.holdMeter < 60) {
			graphics.setColor(16776498);
		} else if (this.holdMeter >= 60 && this.holdMeter < 90) {
			graphics.setColor(12582765);
		} else if (this.holdMeter >= 90) {
			graphics.setColor(16733525);
		}

		// The player's hold meter grows rightward from the inner left edge of its frame.
		graphics.fillRoundRect(this.getWidth() - 10 - this.barSize[0] + 2, this.boxTop
				+ (((GameCanvas) this.getCanvas()).getHeaderHeight() + this.barSize[1] * 3) / 2 + this.barSize[1] + 6,
				(this.barSize[0] * 2 / 3 - 4) * this.holdMeter / 100, this.barSize[1] - 4, 3, 3);
		// Life icons sit at the header line. The player shows two, one or none as roundsLost goes
		// 0, 1, 2; the enemy shows them by roundsWon, placed right to left from the centre-facing
		// end of its bar.
		if (this.roundsLost == 0) {
			graphics.drawImage(this.lifeIcon, this.getWidth() - 10 - this.barSize[0],
					((GameCanvas) this.getCanvas()).getHeaderHeight(), 20);
			graphics.drawImage(this.lifeIcon, this.getWidth() - 10 - this.barSize[0]
					+ this.lifeIcon.getWidth(), ((GameCanvas) this.getCanvas()).getHeaderHeight(), 20);
		} else if (this.roundsLost == 1) {
			graphics.drawImage(this.lifeIcon, this.getWidth() - 10 - this.barSize[0],
					((GameCanvas) this.getCanvas()).getHeaderHeight(), 20);
		}

		if (this.roundsWon == 0) {
			graphics.drawImage(this.lifeIcon, 10 + this.barSize[0] - this.lifeIcon.getWidth(),
					((GameCanvas) this.getCanvas()).getHeaderHeight(), 20);
			graphics.drawImage(this.lifeIcon, 10 + this.barSize[0] - this.lifeIcon.getWidth()
					* 2, ((GameCanvas) this.getCanvas()).getHeaderHeight(), 20);
		} else if (this.roundsWon == 1) {
			graphics.drawImage(this.lifeIcon, 10 + this.barSize[0] - this.lifeIcon.getWidth(),
					((GameCanvas) this.getCanvas()).getHeaderHeight(), 20);
		}

	}

	/**
	 * Draws three nested rounded squares of 25, 23 and 21 px, centred across the screen on the
	 * bars' top line. When timerVisible is set, the remaining whole seconds are centred inside
	 * them, so 9999 ms shows as 9.
	 */
	protected void drawTimer(Graphics g) {
		g.setColor(0);
		g.fillRoundRect((this.getWidth() - 25) / 2, this.boxTop
				+ (((GameCanvas) this.getCanvas()).getHeaderHeight() + this.barSize[1] * 3) / 2, 25, 25, 3, 3);
		g.setColor(11842997);
		g.fillRoundRect((this.getWidth() - 25) / 2 + 1, this.boxTop
				+ (((GameCanvas) this.getCanvas()).getHeaderHeight() + this.barSize[1] * 3) / 2 + 1, 23, 23, 3, 3);
		g.setColor(0);
		g.fillRoundRect((this.getWidth() - 25) / 2 + 2, this.boxTop
				+ (((GameCanvas) this.getCanvas()).getHeaderHeight() + this.barSize[1] * 3) / 2 + 2, 21, 21, 3, 3);
		if (this.timerVisible) {
			this.font.setColor(GameCanvas.fontColors[0]);
			this.font.drawString(g, Long.toString(this.getTimer().getRemaining() / 1000L),
					(this.getWidth() - this.font.stringWidth(Long.toString(this.getTimer().getRemaining() / 1000L))) / 2, this.boxTop
							+ (((GameCanvas) this.getCanvas()).getHeaderHeight() + this.barSize[1] * 3) / 2 + 2
							+ (25 - this.font.getHeight()) / 2, 20);
		}

	}

	/**
	 * Enemy torso, head and legs move together by bodyOffsetX and vertically by minus
	 * bounceOffset. The hand shows only in stage 12 or 13.
	 */
	private void drawCharacters(Graphics g) {
		g.drawImage(this.torsoImage, this.torsoPos[0] + this.bodyOffsetX, this.torsoPos[1]
				- this.bounceOffset, 20);
		g.drawImage(this.headImage, this.headPos[0] + this.bodyOffsetX, this.headPos[1]
				- this.bounceOffset, 20);
		g.drawImage(this.legsImage, this.legsPos[0] + this.bodyOffsetX, this.legsPos[1]
				- this.bounceOffset, 20);
		if (this.stage == 12 || this.stage == 13) {
			g.drawImage(this.handImage, this.handPos[0] + this.bodyOffsetX, this.handPos[1]
					- this.bounceOffset, 20);
		}

		// During attack stages the face swaps at tick 6 from faceImage to hurtFaceImage, one tick
		// before damage lands.
		if (this.stage == 14 || this.stage == 15 || this.stage == 16) {
			if (this.stageTicks < 6) {
				g.drawImage(this.faceImage, this.faceRects[0], this.faceRects[1], 20);
			} else {
				g.drawImage(this.hurtFaceImage, this.faceRects[2], this.faceRects[3], 20);
			}
		}

		// Strike effects are hidden in stage 13. Poses 9 and 10 always draw attackImage. Pose 11
		// shows the mirrored attackSprite, or attackImage if the sprite is null, at frames 3–5 and
		// from 9, and attackImage at frames 0–2 and 6–8.
		if (this.stage != 13) {
			if (this.state != 9 && this.state != 10) {
				if (this.state == 11) {
					if (this.attackTicks >= 3 && (this.attackTicks < 6 || this.attackTicks >= 9)) {
						if ((this.attackTicks < 3 || this.attackTicks >= 12)
								&& this.attackTicks < 9) {
							;
						} else {
							if (this.attackSprite == null) {
								g.drawImage(this.attackImage, this.attackPos[0], this.attackPos[1],
										20);
							} else {
								this.attackSprite.setPosition(this.attackSpritePos[0],
										this.attackSpritePos[1]);
								this.attackSprite.paint(g);
							}
						}
					} else {
						g.drawImage(this.attackImage, this.attackPos[0], this.attackPos[1], 20);
					}
				}
			} else {
				g.drawImage(this.attackImage, this.attackPos[0], this.attackPos[1], 20);
			}
		}

	}

	/**
	 * Each pose is a pair: the right image is drawn as is and the left is a mirrored sprite. Idle
	 * puts both idle images at the bottom corners with the left 10 px lower, and pose 8 sets
	 * hitImage and its mirror edge to edge at the centre. Pose 10 punches on both sides with the
	 * left pushed out by slideOffset; pose 9 punches only on the right.
	 */
	private void drawPlayer(Graphics g) {
		if (this.state == 7) {
			g.drawImage(this.idleImage, this.getWidth() - this.idleImage.getWidth(),
					this.getHeight() - this.idleImage.getHeight(), 20);
			this.sprites[0].setPosition(0, this.getHeight() - this.idleImage.getHeight() + 10);
			this.sprites[0].paint(g);
		} else if (this.state == 8) {
			g.drawImage(this.hitImage, this.getWidth() / 2, this.getHeight() - this.hitImage.getHeight(), 20);
			this.sprites[1].setPosition(this.getWidth() / 2 - this.hitImage.getWidth(), this.getHeight()
					- this.hitImage.getHeight());
			this.sprites[1].paint(g);
		} else if (this.state == 9) {
			this.sprites[0].setPosition(0, this.getHeight() - this.idleImage.getHeight() + 10);
			this.sprites[0].paint(g);
			if (this.attackTicks < 6) {
				g.drawImage(this.punchImage, this.getWidth() - this.punchImage.getWidth()
						+ this.rightOffset, this.getHeight() - this.punchImage.getHeight(), 20);
			}
		} else if (this.state == 10) {
			if (this.attackTicks < 6) {
				this.sprites[2].setPosition(0 - this.slideOffset, this.getHeight()
						- this.sprites[2].getHeight());
				this.sprites[2].paint(g);
				g.drawImage(this.punchImage, this.getWidth() - this.punchImage.getWidth()
						+ this.rightOffset, this.getHeight() - this.punchImage.getHeight(), 20);
			}
		} else if (this.state == 11) {
			// Pose 11 swaps sides every three frames: at frames 3–5 and from 9 the left punches
			// and the right is idle, and at frames 0–2 and 6–8 the reverse.
			if (this.attackTicks >= 3 && (this.attackTicks < 6 || this.attackTicks >= 9)) {
				if (this.attackTicks >= 3 && this.attackTicks < 6 || this.attackTicks >= 9) {
					this.sprites[2].setPosition(0 - this.slideOffset, this.getHeight()
							- this.sprites[2].getHeight());
					this.sprites[2].paint(g);
					g.drawImage(this.idleImage, this.getWidth() - this.idleImage.getWidth()
							+ this.rightOffset, this.getHeight() - this.idleImage.getHeight() + 10, 20);
				}
			} else {
				this.sprites[0].setPosition(0, this.getHeight() - this.idleImage.getHeight() + 10);
				this.sprites[0].paint(g);
				g.drawImage(this.punchImage, this.getWidth() - this.punchImage.getWidth()
						+ this.rightOffset, this.getHeight() - this.punchImage.getHeight(), 20);
			}
		}

		// The flash is tiled down the full height with height / tile height + 1 copies; for
		// example, 320 / 50 + 1 = 7 tiles cover 350 px.
		if (this.flashing) {
			for (int i = 0; i < this.getHeight() / this.flashImage.getHeight() + 1; ++i) {
				g.drawImage(this.flashImage, 0, i * this.flashImage.getHeight(), 20);
			}
		}

	}

	// Returns 1 when the player wins, 0 while the round goes on, and a negative value when the player loses.
	public int getStatus() {
		// A win is an enemy knocked out while the player has health, or a time-out with the player
		// ahead.
		if ((this.enemyHealth <= 0 && this.playerHealth > 0)
				|| (this.getTimer().getRemaining() == 0L && this.playerHealth > this.enemyHealth)) {
			// The counters only move while the game state is 2, and they stop at 2.
			if ((this.roundsWon == 0 || this.roundsWon == 1) && this.getState() == 2) {
				++this.roundsWon;
			}

			// On a win the state is set to 2 except in level 0, and in level 1 while roundsWon is
			// 1.
			if ((this.getLevel() != 1 || this.roundsWon != 1) && this.getLevel() != 0) {
				this.setState(2);
			}

			return 1;
		}

		// Play goes on while the player has health and time remains. A player at 0, or a time-out
		// tie, falls through to a loss.
		if (this.playerHealth > 0
				&& (this.getTimer().getRemaining() != 0L || this.playerHealth > this.enemyHealth)) {
			return 0;
		}

		if ((this.roundsLost == 0 || this.roundsLost == 1) && this.getState() == 2) {
			++this.roundsLost;
		}

		// -2 is returned in mode 0, or in mode 1 once roundsWon is 1. Otherwise the state goes
		// back to 2 and -1 is returned.
		if (this.getLevel() == 1 && this.roundsWon == 1 || this.getLevel() == 0) {
			return -2;
		}

		this.setState(2);
		return -1;
	}

	/**
	 * Only returns the player to the idle pose.
	 */
	protected void goToNextScene() {
		this.setPose(7);
	}

	/** Sets the player pose (7-11). */
	private void setPose(int pose) {
		this.state = (byte) pose;
	}

	protected int getExitIndex() {
		// A superclass result of 0 maps to row 0, and anything else to row 1.
		int index = 1;
		if (super.getExitIndex() == 0) {
			index = 0;
		}

		// The levelTimes index is roundsWon, plus 1 when no round was lost, so it is 0–3; two
		// wins with no loss pick index 3. The value goes into slot 5 of the shared static table.
		GameScene.keyTable[index][5] = this.levelTimes[this.roundsWon + (this.roundsLost == 0 ? 1 : 0)];
		return index;
	}

	/**
	 * Unlike retryLevel, this also clears both round counters, so the life icons are full again.
	 */
	public void resetGame() {
		this.setTimeLimit(this.timeLimits[this.getLevel()]);
		this.resetState();
		this.roundsWon = 0;
		this.roundsLost = 0;
	}

	/**
	 * Same as retryLevel, so the round counters carry over.
	 */
	public void startLevel() {
		this.retryLevel();
	}
}
