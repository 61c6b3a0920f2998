package com.syvinex.VGirl3;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.al.engine.Screen;
import com.al.engine.core.AssetLoader;

public class SplashScreen extends Screen {

	private Image backgroundImage, copyrightImage;

	private AssetLoader nextScreenLoader;

	private boolean finished = false;

	private long startTime;

	private final int[] imageOffset = { 0, 170 };

	public SplashScreen(String imageName, AssetLoader screenLoader) {
		super("Splash");
		try {
			// On a load failure the exception is swallowed; a null background makes paint draw
			// nothing.
			backgroundImage = Image.createImage("/" + imageName);
			copyrightImage = Image.createImage("/splash_copyright.jpg");
		} catch (Exception e) {
		}
		nextScreenLoader = screenLoader;
		startTime = System.currentTimeMillis();
	}

	public SplashScreen(byte[] imageData, AssetLoader asset) {
		super("Splash");
		try {
			backgroundImage = Image.createImage(imageData, 0, imageData.length);
		} catch (Exception e) {
		}
		nextScreenLoader = asset;
		startTime = System.currentTimeMillis();
	}

	public void releaseResources() {
		super.releaseResources();
		backgroundImage = null;
		copyrightImage = null;
		nextScreenLoader = null;
		System.gc();
	}

	public void handleKey(int eventType, long param) {
		try {
			// Every key event triggers a dispatch attempt, whatever its type.
			if (RequestDispatcher.send(nextScreenLoader, this, getCanvas()) == 1) {
				getCanvas().clearSoftKeys();
				getCanvas().closeScreen(getScreenName());
			}
		} catch (Exception e) {
		}
	}

	public void paint(Graphics g) {
		if (backgroundImage != null) {
			g.drawImage(backgroundImage, (getCanvas().getWidth() - backgroundImage
					.getWidth()) / 2, (getCanvas().getHeight() - backgroundImage
					.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
			try {
				g.drawImage(copyrightImage, imageOffset[0], imageOffset[1],
						Graphics.TOP | Graphics.LEFT);
			} catch (Exception e) {
			}
		}
	}

	public void update() {
		// Once the time is up, each update call tries the dispatch again until it returns 1.
		if (System.currentTimeMillis() - startTime > 5000) {
			// continue automatically after five seconds
			handleKey(42, 0);
		}
	}
}
