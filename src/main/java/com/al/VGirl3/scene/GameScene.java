package com.al.VGirl3.scene;

import java.io.ByteArrayInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import com.al.VGirl3.GameCanvas;
import com.al.engine.Screen;
import com.al.engine.core.AssetLoader;
import com.al.engine.core.BaseCanvas;
import com.al.engine.core.Loadable;
import com.syvinex.VGirl3.RequestDispatcher;

/**
 * The base of the minigames: the intro, the play and the result of each level, lives, a level
 * timer, images and sounds, and the results that they and the love letter hand on. Game states:
 * 0 the play intro, 1 the key intro, 2 playing, 3 a life lost, 9 the level ending, 10 over (the
 * scene releases its assets and leaves).
 */
public abstract class GameScene extends Screen implements Loadable {

	/** The result table: row 0 after a win, row 1 otherwise, six values each. */
	public static int[][] keyTable = new int[2][6];

	public static Random random = new Random();

	/** The names of the games played in this run, so that a game played again skips its intro. */
	private static final Hashtable played = new Hashtable();

	/** The scene's asset stream. */
	protected AssetLoader assetLoader;

	/** The value of a result's slot 5, by the level reached. */
	protected int[] levelTimes = { 0, 10, 20, 30 };

	private final Timer timer = new Timer();

	private final int maxLives;

	private int lives;

	private int level;

	private int score;

	private int state;

	private long stateTime;

	private long lastFrame;

	private boolean won;

	private boolean skipIntro;

	private String playIntro;

	private String keyIntro;

	private String winText;

	private String loseText;

	/** Background music, by path, and sound effects, by path. */
	private final Hashtable music = new Hashtable();

	private final Hashtable sounds = new Hashtable();

	/** A level timer that counts down while the game is played. */
	public static class Timer {

		private long limit;

		private long remaining;

		private boolean stopped;

		public long getRemaining() {
			return remaining;
		}

		public void reset() {
			remaining = limit;
			stopped = false;
		}

		public void stop() {
			stopped = true;
		}

		void tick(long ms) {
			if (!stopped) {
				remaining = Math.max(0, remaining - ms);
			}
		}
	}

	public GameScene(String name, String playIntro, String keyIntro, int lives, int level) {
		super(name);
		this.playIntro = playIntro;
		this.keyIntro = keyIntro;
		this.maxLives = lives;
		this.lives = lives;
		this.level = level;
	}

	public static void setSpeedTable(int[][] table) {
		keyTable = table;
	}

	/**
	 * Hands the result row on to the server as a "Request Result": the screen it comes from, its
	 * six values, then whether the game ends with it.
	 */
	public static void show(int row, Screen from, BaseCanvas canvas, boolean last) {
		StringBuffer result = new StringBuffer(from.getScreenName()).append('\n');
		for (int i = 0; i < keyTable[row].length; i++) {
			result.append(keyTable[row][i]).append('\n');
		}
		result.append(last ? 1 : 0).append('\n');
		RequestDispatcher.send(new AssetLoader(1, "Request Result", result.toString().getBytes(), null), null, canvas);
	}

	// States

	public int getState() {
		return state;
	}

	/** Sets the game state, shows its message and soft keys, and runs checkExit(). */
	public void setState(int state) {
		this.state = state;
		stateTime = System.currentTimeMillis();
		GameCanvas canvas = (GameCanvas) getCanvas();
		String message = state == 0 ? playIntro : state == 1 ? keyIntro : state == 3 ? GameCanvas.lifeLostText
				: state == 9 ? (won ? winText : loseText) : null;
		if (message == null) {
			canvas.closeDialog();
			canvas.setSoftKeys(GameCanvas.leaveLabel, null);
		} else {
			canvas.showDialog(getScreenName(), message);
			canvas.setSoftKeys(GameCanvas.leaveLabel, state == 9 && !won ? GameCanvas.againLabel : GameCanvas.playLabel);
		}
		playMusic(state == 2);
		checkExit();
		if (state == 10) {
			closeSounds();
			canvas.closeScreen(getScreenName());
		}
	}

	/** Runs after every state change: at 10 the assets are released. */
	protected void checkExit() {
		if (state == 10) {
			release();
		}
	}

	/**
	 * One frame: the timer, the game's logic, then the result of the play. The first frame shows
	 * the play intro, unless the player knows the game, who plays at once.
	 */
	protected void update() {
		long now = System.currentTimeMillis();
		if (stateTime == 0) {
			resetTimer();
			setState(skipIntro ? 2 : 0);
		}
		if (state == 2 && lastFrame > 0) {
			timer.tick(now - lastFrame);
		}
		lastFrame = now;
		updateGame();
		if (state == 2) {
			int status = getStatus();
			if (status == -2) {
				setLives(lives - 1);
			}
			// A lost life is played again while lives are left; the last one loses the game.
			if (status == -2 && lives > 0) {
				onPause();
				setState(3);
			} else if (status != 0) {
				won = status == 1;
				setState(9);
				played.put(getScreenName(), getScreenName());
				show(getExitIndex(), this, getCanvas(), !won || level == 2);
			}
		} else if (state == 3 && now - stateTime > 2000) {
			goOn();
		}
	}

	/** Fire goes on from an intro, a lost life or a result. */
	protected void handleKey(int keyCode, long time) {
		if (keyCode == -5 && state != 2) {
			goOn();
		}
	}

	/** The left soft key leaves the game, the right one goes on. */
	protected void handleCommand(int command, String label) {
		if (command == -6) {
			setState(10);
		} else if (command == -7 && label != null) {
			goOn();
		}
	}

	private void goOn() {
		if (state == 0) {
			setState(1);
		} else if (state == 1) {
			resetTimer();
			setState(2);
		} else if (state == 3) {
			retryLevel();
			setState(2);
		} else if (state == 9) {
			if (!won) {
				restart();
			} else if (level < 2) {
				setLevel(level + 1);
				startLevel();
			} else {
				setLevel(0);
				resetGame();
			}
			resetTimer();
			setState(2);
		}
	}

	// Hooks of the games

	/** The game's logic, once a frame; it acts in state 2. */
	protected void updateGame() {
	}

	/** @return 1 won, 0 going on, -1 lost, -2 lost a life */
	public int getStatus() {
		return 0;
	}

	/** @return the result row, 0 won or 1 lost, after writing its slot 5 */
	protected int getExitIndex() {
		return won ? 0 : 1;
	}

	/** Sets up the level after a win. */
	public void startLevel() {
	}

	/** Plays the level again after a lost life. */
	public void retryLevel() {
	}

	/** Plays the level again with full lives. */
	public void restart() {
		setLives(maxLives);
		startLevel();
	}

	/** Plays again from level 0, after the last level is won. */
	public void resetGame() {
		restart();
	}

	protected void resetTimer() {
		timer.reset();
	}

	/** Releases the game's assets at state 10. */
	protected void release() {
	}

	/** The MIDlet was paused or resumed: the music follows, whatever the game's own hooks do. */
	public void pause(boolean paused) {
		super.pause(paused);
		playMusic(!paused && state == 2);
	}

	// Texts

	public void setIntroTexts(String play, String keys) {
		playIntro = play;
		keyIntro = keys;
	}

	/** Whether the player has played this game before in this run. */
	public boolean isRetry() {
		return played.containsKey(getScreenName());
	}

	/** The result texts for a player who knows the game, who goes straight to the play. */
	public void setAltResultTexts(String win, String lose) {
		setResultTexts(win, lose);
		skipIntro = true;
	}

	public void setResultTexts(String win, String lose) {
		winText = win;
		loseText = lose;
	}

	// Lives, level, score, timer

	public void setLives(int lives) {
		this.lives = lives;
	}

	public int getLives() {
		return lives;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public void setScore(int score) {
		this.score = score;
	}

	/** Sets the level's time and starts it again. */
	public void setTimeLimit(long ms) {
		timer.limit = ms;
		timer.reset();
	}

	public Timer getTimer() {
		return timer;
	}

	/** The status line under the header (lives, level, score, time) and the message of the state. */
	protected void drawStatus(Graphics g) {
		GameCanvas canvas = (GameCanvas) getCanvas();
		// the games' texts and their dialogs are drawn in the shared font, small
		GameCanvas.getFont().setSize(GameCanvas.fontSizes[0]);
		int top = canvas.getHeaderHeight();
		canvas.drawBar(g, top, canvas.getMinY() - top, GameCanvas.livesLabel + lives + "  " + GameCanvas.levelLabel
				+ (level + 1) + "  " + score, Long.toString((timer.getRemaining() + 999) / 1000));
		if (state != 2) {
			canvas.drawDialog(g);
			canvas.drawSoftKeys(g);
		}
	}

	// Images and sounds

	public static Image loadImage(byte[] png) {
		return Image.createImage(png, 0, png.length);
	}

	/** @return a player of the MIDI bytes, or null where the phone plays no sound */
	public static Player createSound(byte[] midi) {
		try {
			Player player = Manager.createPlayer(new ByteArrayInputStream(midi), "audio/midi");
			player.realize();
			return player;
		} catch (Exception e) {
			return null;
		}
	}

	/** Background music, which loops while the game is played. */
	public void addMusic(String path, Player sound) {
		if (sound != null) {
			sound.setLoopCount(-1);
			music.put(path, sound);
		}
	}

	public void addSound(String path, Player sound) {
		if (sound != null) {
			sounds.put(path, sound);
		}
	}

	public void playSound(String path) {
		Player sound = (Player) sounds.get(path);
		if (sound != null && GameCanvas.soundOn) {
			try {
				sound.stop();
				sound.setMediaTime(0);
				sound.start();
			} catch (Exception e) {
				// the phone cannot play it now
			}
		}
	}

	private void playMusic(boolean on) {
		for (Enumeration players = music.elements(); players.hasMoreElements();) {
			Player player = (Player) players.nextElement();
			try {
				if (on && GameCanvas.soundOn) {
					player.start();
				} else {
					player.stop();
				}
			} catch (Exception e) {
				// the phone cannot play it now
			}
		}
	}

	private void closeSounds() {
		Hashtable[] tables = { music, sounds };
		for (int i = 0; i < tables.length; i++) {
			for (Enumeration players = tables[i].elements(); players.hasMoreElements();) {
				((Player) players.nextElement()).close();
			}
			tables[i].clear();
		}
	}
}
