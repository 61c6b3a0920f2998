package com.al.engine;

import javax.microedition.lcdui.Graphics;

import com.al.engine.core.AssetLoader;
import com.al.engine.core.BaseCanvas;

/**
 * A screen of the game, held by the canvas under its name. Subclasses override the protected
 * hooks; the canvas drives them through the public calls at the end of this class.
 */
public class Screen {

	private static BaseCanvas canvas;

	private String screenName;

	private boolean loaded = true;

	private boolean ready = true;

	private boolean active = true;

	private volatile boolean prepared;

	private boolean shown;

	public Screen() {
	}

	public Screen(String name) {
		screenName = name;
	}

	/** The one canvas that all screens draw on. */
	public static void setCanvas(BaseCanvas gameCanvas) {
		canvas = gameCanvas;
	}

	public BaseCanvas getCanvas() {
		return canvas;
	}

	public String getScreenName() {
		return screenName;
	}

	public void setScreenName(String name) {
		screenName = name;
	}

	public int getWidth() {
		return canvas.getWidth();
	}

	public int getHeight() {
		return canvas.getHeight();
	}

	/** Whether the screen's content is complete, so that it is shown as soon as it is opened. */
	public boolean isLoaded() {
		return loaded;
	}

	public void setLoaded(boolean loaded) {
		this.loaded = loaded;
	}

	public void setReady(boolean ready) {
		this.ready = ready;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	/**
	 * 1 waiting (not ready), 2 to be loaded, 3 loaded but not shown, 4 shown, 5 shown and active.
	 */
	public int getState() {
		if (!ready) {
			return 1;
		}
		if (!prepared) {
			return 2;
		}
		if (!shown) {
			return 3;
		}
		return active ? 5 : 4;
	}

	/** Runs once before the screen is first shown. */
	protected void load() {
	}

	/** Runs when the screen is removed. */
	protected void releaseResources() {
	}

	protected void paint(Graphics g) {
	}

	/** Runs once a frame while the screen is shown. */
	protected void update() {
	}

	protected void handleKey(int keyCode, long time) {
	}

	protected void onKeyReleased(int keyCode, long time) {
	}

	/** Runs once a frame with the keys held: 0-9 digits, 10 star, 11 pound, 12-15 up/down/left/right, 16 fire. */
	protected void handleInput(boolean[] keys) {
	}

	/** A soft key: -6 left, -7 right, with its label. */
	protected void handleCommand(int command, String label) {
	}

	protected void onEnter() {
	}

	protected void onExit() {
	}

	protected void onPause() {
	}

	protected void onResume() {
	}

	protected void onRecordLoaded(AssetLoader record) {
	}

	protected void onRecordUpdated(AssetLoader record) {
	}

	// The calls through which the canvas and the request dispatcher drive the hooks.

	/** Loads the screen once; the canvas runs this off its frame thread. */
	public final void prepare() {
		if (!prepared) {
			load();
			prepared = true;
		}
	}

	public final boolean isPrepared() {
		return prepared;
	}

	public final void setShown(boolean shown) {
		if (this.shown != shown) {
			this.shown = shown;
			if (shown) {
				ready = true;
				active = true;
				onEnter();
			} else {
				onExit();
			}
		}
	}

	public final void dispose() {
		setShown(false);
		releaseResources();
	}

	/** One frame: the held keys (none while input is blocked), then update(). */
	public final void tick(boolean[] keys) {
		if (keys != null) {
			handleInput(keys);
		}
		update();
	}

	public final void render(Graphics g) {
		paint(g);
	}

	public final void keyEvent(int keyCode, boolean pressed, String label) {
		long time = System.currentTimeMillis();
		if (!pressed) {
			onKeyReleased(keyCode, time);
		} else if (keyCode == -6 || keyCode == -7) {
			handleCommand(keyCode, label);
		} else {
			handleKey(keyCode, time);
		}
	}

	public void pause(boolean paused) {
		if (paused) {
			onPause();
		} else {
			onResume();
		}
	}

	public final void deliver(AssetLoader record, boolean again) {
		if (again) {
			onRecordUpdated(record);
		} else {
			onRecordLoaded(record);
		}
	}
}
