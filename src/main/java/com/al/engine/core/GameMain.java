/*
 * Runs the canvas through the MIDlet's lifecycle: the first startApp builds it and starts the
 * frame loop behind the splash, later calls resume or pause the shown screen, and destroyApp ends
 * the loop.
 */
package com.al.engine.core;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import com.al.VGirl3.GameCanvas;
import com.syvinex.VGirl3.SplashScreen;

/** The MIDlet: creates the game canvas, shows the splash and keeps the game's strings. */
public class GameMain extends MIDlet {

	private final ResourceFile resources = new ResourceFile();

	private GameCanvas canvas;

	protected void startApp() {
		// A null canvas marks the first start; after a pause startApp runs again and must only
		// resume.
		if (canvas == null) {
			canvas = new GameCanvas(this);
			Display.getDisplay(this).setCurrent(canvas);
			SplashScreen splash = new SplashScreen("splash.png", AssetLoader.forName("Main Menu"));
			canvas.addScreen(splash);
			canvas.showScreen(splash.getScreenName());
			canvas.start();
		} else {
			canvas.pause(false);
		}
	}

	protected void pauseApp() {
		canvas.pause(true);
	}

	protected void destroyApp(boolean unconditional) {
		canvas.stop();
	}

	public ResourceFile getResources() {
		return resources;
	}
}
