/*
 * Draws the surfing scene on top of SurfingBase's meter logic. load reads localized texts, then
 * images and a song from the AssetLoader in a fixed order. The constructor reads the level from
 * the loader and resets it, so load reads the stream from its start again. paint uses the
 * inherited tick to choose frames and a four-step jitter, and uses meterPosition to choose which
 * creature, wave pose or splash appears. getExitIndex passes the getStatus result back through
 * keyTable.
 */
package com.al.VGirl3.bullriding;

import com.al.engine.core.AssetLoader;
import com.al.engine.core.BaseCanvas;
import com.al.engine.core.ResourceFile;
import com.al.VGirl3.GameCanvas;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SurfingGame extends SurfingBase {

	public String surfingPlayIntro;
	public String surfingKeyIntro;

	public String surfingWinText;
	public String surfingLoseText;
	private int loadingPercent;
	private Image boardImage;
	private Image surferImage;
	private Image surferSprite;
	private Image cloudImage;
	private Image waveImageA;
	private Image waveImageB;
	private Image sharkImage;
	private Image dolphinImage;
	private Image seagullImage;
	private Image splashImage;
	private Image buoyImage;
	private Image[] waveFrames;
	private int[] surferPos;
	private int[] cloudPos;
	private int[][] surferSrcOffsets;
	/**
	 * Each Pos table pairs by index with its Size table as the top-left and size of a region in a
	 * sheet; surferSrcOffsets holds where the surfer region is drawn.
	 */
	private int[][] surferSrcPos;
	private int[][] surferSrcSize;
	private int[][] buoySrcPos;
	private int[][] buoySrcSize;
	private int[][] buoyPos;
	private int[][] wavePos;
	private int[][] waveSrcPos;
	private int[][] waveSrcSize;
	private int[][] waveDrawPos;
	private int[] sharkPos;
	private int[] dolphinPos;
	private int[] seagullPos;
	private int[][] splashPos;
	public static String[] surfingFrames = {
			"/surfing_1.png", "/surfing_2.png", "/surfing_3.png",
			"/surfing_4.png", "/surfing_5.png", "/surfing_6.png",
			"/surfing_7.png", "/surfing_8.png", "/surfing_9.png",
			"/surfing_10.png", "/surfing_11.png", "/surfing_12.png",
			"/surfing_13.png" };
	public static String[] surfingSongs = { "/surfing_1_background.mid" };

	public SurfingGame(String title, BaseCanvas host, AssetLoader loader) {
		// The first integer from the loader is the level passed to SurfingBase; reading it
		// advances the loader, which is reset below.
		super(host, title, "", "", loader.readInt());
		waveFrames = new Image[3];
		surferPos = new int[] { 44, -2 };
		cloudPos = new int[] { 68, 155 };
		surferSrcOffsets = new int[][] { { 0, 0 }, { 0, 0 }, { 0, 0 } };
		surferSrcPos = new int[][] { { 0, 0 }, { 111, 0 } };
		surferSrcSize = new int[][] { { 111, 218 }, { 113, 218 } };
		buoySrcPos = new int[][] { { 0, 0 }, { 35, 0 }, { 82, 0 } };
		buoySrcSize = new int[][] { { 35, 33 }, { 47, 33 }, { 57, 33 } };
		// Each buoy frame is centred on x = 100: frame 0 is 35 wide, so it starts at 100 - 17 =
		// 83.
		buoyPos = new int[][] {
				{ 100 - buoySrcSize[0][0] / 2, 180 },
				{ 100 - buoySrcSize[1][0] / 2, 180 },
				{ 100 - buoySrcSize[2][0] / 2, 180 } };
		wavePos = new int[][] { { 127, 194 }, { 124, 160 }, { 110, 143 } };
		waveSrcPos = new int[][] { { 0, 0 }, { 58, 0 }, { 0, 0 }, { 56, 0 } };
		waveSrcSize = new int[][] { { 58, 116 }, { 54, 116 }, { 56, 118 }, {74, 118} };
		waveDrawPos = new int[][] { { 34, 63 }, { 37, 63 }, { 43, 63 },
				{ 56, 63 } };
		sharkPos = new int[] { 28, 73 };
		dolphinPos = new int[] { 13, 94 };
		seagullPos = new int[] { 10, 124 };
		splashPos = new int[][] { { 15, 168 }, { 125, 168 } };
		assetLoader = loader;
		// Resetting lets load read from the start, where it discards that first integer again.
		assetLoader.reset();
		setSpeedTable(new int[][] { { 10, 10, 10, 10, 10, 0 },
				{ -10, -10, -10, -10, -10, 0 } });
	}

	private void loadIntroText() {
		ResourceFile intro = getCanvas().getMidlet()
				.getResources();
		try {
			// On an IOException the trace is printed and the getString calls still run against the
			// same resource object.
			intro.open("-girla");
		} catch (IOException e) {
			e.printStackTrace();
		}
		surfingPlayIntro = intro.getString("SURFING_PLAYINTRO");
		surfingKeyIntro = intro.getString("SURFING_KEYINTRO");
		surfingWinText = intro.getString("SURFING_WIN");
		surfingLoseText = intro.getString("SURFING_LOSE");
		intro.close();
	}

	public void load() {
		// Intro texts must be set before super.load() and result texts after it; isRetry selects
		// the alternate result-text setter.
		SurfingGame.this.loadIntroText();
		SurfingGame.this.setIntroTexts(SurfingGame.this.surfingPlayIntro,
				SurfingGame.this.surfingKeyIntro);
		SurfingGame.this.backgroundPath = SurfingGame.surfingSongs[0];
		SurfingGame.this.loadingPercent = 30;
		super.load();
		if (isRetry()) {
			SurfingGame.this.setAltResultTexts(
					SurfingGame.this.surfingWinText,
					SurfingGame.this.surfingLoseText);
		} else {
			SurfingGame.this.setResultTexts(
					SurfingGame.this.surfingWinText,
					SurfingGame.this.surfingLoseText);
		}
		// These reads must follow the stream layout exactly: an integer, a skipped section,
		// another integer, then one byte block per image in the order board, surfer, cloud, wave
		// A, wave B, shark, dolphin, seagull, splash, buoy and three wave frames, then an integer
		// and the song.
		SurfingGame.this.assetLoader.readInt();
		SurfingGame.this.assetLoader.skipSection();
		SurfingGame.this.assetLoader.readInt();
		boardImage = loadImage(SurfingGame.this.assetLoader.readBytes());
		surferImage = loadImage(SurfingGame.this.assetLoader.readBytes());
		// loadingPercent only rises here, from 30 to 100, and is exposed through
		// getLoadingPercent.
		SurfingGame.this.loadingPercent = 40;
		cloudImage = loadImage(SurfingGame.this.assetLoader.readBytes());
		SurfingGame.this.loadingPercent = 50;
		waveImageA = loadImage(SurfingGame.this.assetLoader.readBytes());
		waveImageB = loadImage(SurfingGame.this.assetLoader.readBytes());
		sharkImage = loadImage(SurfingGame.this.assetLoader.readBytes());
		SurfingGame.this.loadingPercent = 70;
		dolphinImage = loadImage(SurfingGame.this.assetLoader.readBytes());
		seagullImage = loadImage(SurfingGame.this.assetLoader.readBytes());
		SurfingGame.this.loadingPercent = 90;
		splashImage = loadImage(SurfingGame.this.assetLoader.readBytes());
		buoyImage = loadImage(SurfingGame.this.assetLoader.readBytes());
		SurfingGame.this.loadingPercent = 100;
		for (int i = 0; i < waveFrames.length; ++i) {
			waveFrames[i] = loadImage(SurfingGame.this.assetLoader
					.readBytes());
		}
		SurfingGame.this.assetLoader.readInt();
		// The song is registered under the same path stored in backgroundPath.
		addMusic(
				SurfingGame.surfingSongs[0],
				createSound(SurfingGame.this.assetLoader
						.readBytes()));
		SurfingGame.this.assetLoader.reset();
		// The loader is dropped after use, so load works once per loader; a second call would
		// dereference null.
		SurfingGame.this.assetLoader = null;
	}

	/**
	 * Drops the image and text references so System.gc can reclaim them; checkExit calls this in
	 * state 10.
	 */
	public void release() {

		boardImage = null;

		surferImage = null;

		surferSprite = null;

		cloudImage = null;

		waveImageA = null;

		waveImageB = null;

		sharkImage = null;

		dolphinImage = null;

		seagullImage = null;

		splashImage = null;

		buoyImage = null;

		surfingPlayIntro = null;

		surfingKeyIntro = null;

		surfingWinText = null;

		surfingLoseText = null;

		System.gc();
	}

	public void paint(Graphics g) {
		// tick % 4 / 2 cycles 0, 0, 1, 1 and tick % 6 / 2 cycles 0, 0, 1, 1, 2, 2, so the surfer
		// and buoy alternate two frames every two ticks while the wave frames step through three.
		int stateA = this.tick % 4 / 2;
		int stateB = this.tick % 4 / 2;
		int stateC = this.tick % 6 / 2;
		// small circular jitter applied to most sprites
		int jitterX = 0;
		int jitterY = 0;
		// The offsets trace a small diamond, one pixel per tick; background objects use them
		// doubled and negated so they sway against the board.
		switch (this.tick % 4) {
		case 0: {
			jitterX = 0;
			jitterY = -1;
			break;
		}
		case 1: {
			jitterX = 1;
			jitterY = 0;
			break;
		}
		case 2: {
			jitterX = 0;
			jitterY = 1;
			break;
		}
		case 3: {
			jitterX = -1;
			jitterY = 0;
			break;
		}
		}
		// 0x10 | 0x4 is Graphics.TOP | LEFT, so every position in this method is a top-left
		// corner.
		g.drawImage(this.boardImage, this.surferPos[0] + jitterX, this.surferPos[1]
				+ jitterY, 0x10 | 0x4);
		if (stateA < 2) {
			g.drawRegion(this.surferImage, this.surferSrcPos[stateA][0],
					this.surferSrcPos[stateA][1],
					this.surferSrcSize[stateA][0],
					this.surferSrcSize[stateA][1], 0,
					this.surferSrcOffsets[stateA][0],
					this.surferSrcOffsets[stateA][1], 0x10 | 0x4);
		} else {
			g.drawRegion(this.surferSprite, this.surferSrcPos[stateA][0],
					this.surferSrcPos[stateA][1],
					this.surferSrcSize[stateA][0],
					this.surferSrcSize[stateA][1], 0,
					this.surferSrcOffsets[stateA][0],
					this.surferSrcOffsets[stateA][1], 0x10 | 0x4);
		}
		g.drawImage(this.cloudImage, this.cloudPos[0] - jitterX * 2,
				this.cloudPos[1] - jitterY * 2, 0x10 | 0x4);
		g.drawImage(this.waveFrames[stateC], this.wavePos[stateC][0],
				this.wavePos[stateC][1], 0x10 | 0x4);
		// This branch covers meter values below -10 or above 70; the else branch covers -10..70.
		if (this.zoneRanges[3][0] > this.meterPosition
				|| this.meterPosition > this.zoneRanges[6][1]) {
			// Bands 2, 1 and 0 show the shark, dolphin and seagull; values below -70 or above 70
			// fall through to the splash.
			if (this.zoneRanges[2][0] <= this.meterPosition
					&& this.meterPosition <= this.zoneRanges[2][1]) {
				g.drawImage(this.sharkImage, this.sharkPos[0] - jitterX * 2,
						this.sharkPos[1] - jitterY * 2, 0x10 | 0x4);
			} else if (this.zoneRanges[1][0] <= this.meterPosition
					&& this.meterPosition <= this.zoneRanges[1][1]) {
				g.drawImage(this.dolphinImage, this.dolphinPos[0] - jitterX * 2,
						this.dolphinPos[1] - jitterY * 2, 0x10 | 0x4);
			} else if (this.zoneRanges[0][0] <= this.meterPosition
					&& this.meterPosition <= this.zoneRanges[0][1]) {
				g.drawImage(this.seagullImage, this.seagullPos[0] - jitterX * 2,
						this.seagullPos[1] - jitterY * 2, 0x10 | 0x4);
			} else {
				int stateD = 0;
				// The fall-through cases give stateD = 1, 2, 3, 4, 4, 3, 2, 1 for tick % 8 = 0..7.
				switch (this.tick % 8) {
				case 3: {
					++stateD;
				}
				case 2: {
					++stateD;
				}
				case 1: {
					++stateD;
				}
				case 0: {
					++stateD;
					break;
				}
				case 4: {
					++stateD;
				}
				case 5: {
					++stateD;
				}
				case 6: {
					++stateD;
				}
				case 7: {
					++stateD;
					break;
				}
				}
				// The region loses 2 * stateD rows at the bottom while its top moves down by the
				// same amount, so the bottom edge stays fixed and the splash sinks and rises. A
				// value of exactly -70 lies in band 0 and shows the seagull, so the left splash
				// needs less than -70.
				if (this.meterPosition <= this.zoneRanges[0][0]) {
					g.drawRegion(
							this.splashImage,
							0,
							0,
							this.splashImage.getWidth(),
							this.splashImage.getHeight() - stateD * 2,
							0,
							this.splashPos[0][0],
							this.splashPos[0][1] + stateD * 2, 0x10 | 0x4);
				} else if (this.zoneRanges[6][0] <= this.meterPosition) {
					g.drawRegion(
							this.splashImage,
							0,
							0,
							this.splashImage.getWidth(),
							this.splashImage.getHeight() - stateD * 2,
							0,
							this.splashPos[1][0],
							this.splashPos[1][1] + stateD * 2, 0x10 | 0x4);
				}
			}
		} else {
			// Bands 3 to 6 cover -10..70 without gaps, so one always matches; bands 3 and 4 use
			// waveImageA and 5 and 6 use waveImageB. For meterPosition 40, band 5 gives index 2,
			// so the 56 x 118 region at (0, 0) of waveImageB is drawn at (43, 63).
			int zoneIndex = 0;
			for (int zone = 3; zone <= 6; ++zone) {
				if (this.zoneRanges[zone][0] <= this.meterPosition
						&& this.meterPosition <= this.zoneRanges[zone][1]) {
					zoneIndex = zone - 3;
					break;
				}
			}
			Image image = null;
			if (zoneIndex <= 1) {
				image = this.waveImageA;
			} else {
				image = this.waveImageB;
			}
			g.drawRegion(image, this.waveSrcPos[zoneIndex][0],
					this.waveSrcPos[zoneIndex][1], this.waveSrcSize[zoneIndex][0],
					this.waveSrcSize[zoneIndex][1], 0, this.waveDrawPos[zoneIndex][0] - jitterX
							* 2, this.waveDrawPos[zoneIndex][1] - jitterY * 2, 0x10 | 0x4);
		}
		g.drawRegion(this.buoyImage, this.buoySrcPos[stateB][0],
				this.buoySrcPos[stateB][1], this.buoySrcSize[stateB][0],
				this.buoySrcSize[stateB][1], 0, this.buoyPos[stateB][0] - jitterX
						* 2, this.buoyPos[stateB][1] - jitterY * 2, 0x10 | 0x4);
		drawMeter(g, this.meterPosition);
		((GameCanvas) this.getCanvas()).drawHud(g);
		drawStatus(g);
	}

	public int getLoadingPercent() {
		return this.loadingPercent;
	}

	protected int getExitIndex() {
		int keyIndex = 1;
		System.out.println(new StringBuffer().append("checkWinLose:")
				.append(getStatus()).toString());
		// Status 1, time run out with lives left, selects row 0 and the next level's levelTimes
		// entry; any other status selects row 1 and the current level's entry.
		keyIndex = (getStatus() == 1 ? 0 : 1);
		keyTable[keyIndex][5] = levelTimes[getLevel()
				+ (getStatus() == 1 ? 1 : 0)];
		return keyIndex;
	}
}
