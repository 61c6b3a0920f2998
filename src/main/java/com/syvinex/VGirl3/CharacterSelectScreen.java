/*
 * Shows a stage with three selectable slots and lets the player move a spotlight between them and
 * confirm a choice. load must run before paint: it shifts the slot layout for the canvas height,
 * loads the images, sizes the title box around currentName and reports progress through
 * getLoadingPercent. handleKey moves selectedIndex, paint draws the beam and light over that slot,
 * and handleCommand either requests "Main Menu" or sends the 1-based selection and switches
 * screens based on the response.
 */
package com.syvinex.VGirl3;

import com.al.VGirl3.GameCanvas;
import com.al.engine.core.AssetLoader;
import com.al.engine.Screen;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class CharacterSelectScreen extends Screen implements com.al.engine.core.Loadable
{
	/**
	 * Top-left corners of the three slot images; load subtracts the height adjustment from each y.
	 */
	private int[][] imagePositions = {
		{ 14, 73 },
		{ 80, 74 },
		{ 130, 72 }
	};
	
	private int[][] boxPositions = {
		{ 5, 168 },
		{ 61, 168 },
		{ 117, 168 }
	};
	
	/**
	 * Point relative to a box's corner where each name label is centred.
	 */
	private final int[] labelOffset = { 20, 26 };
	
	private final int[] layoutOffsets = {
  		0,
  		42,
  		54,
  		16
	}; // stand x, y, tile width
	
	private final int[][] lightPositions = {
  		{ 25, 42 },
  		{ 84, 42 },
  		{ 138, 42 }
	};
	
	/**
	 * Beam triangle corners relative to the selected light position plus a quarter of the light
	 * image width: apex, then base left, then base right. For slot 1 and a light width w, the
	 * corners are (84+w/4, 42), (57+w/4, 177) and (111+w/4, 177).
	 */
	private final int[][] triangleOffsets = {
  		{ 0, 0},
  		{ -27, 135},
  		{ 27, 135 },
	};
	
	private final int spacing = 4;
	
	/**
	 * Percentage from 0 to 100, raised in steps as load proceeds.
	 */
	private int loadProgress = 0;
	
	// title box
	private int[] highlightRect = { 4, 18, 0, 0 }; // x, y, width, height
	
	private final int backgroundColor = 0x31a1cf;
	private final int[] colors = { 0, 0xccf0fe, 0x247ca4, 0xffffff, 0x1f5db2 }; // outer border, inner border, fill, line, line shadow
	private final int beamColor = 0x8ed7ef;
	
	private final String[] scoreImagePaths = {
			"/score_arielle.png",
			"/score_bree.png",
			"/score_chloe.png"
	};
	
	private final String stageBoxPath = "/stageBox.png";
	private final String standPath = "/stage_stand.png";
	private final String lightPath = "/stage_light.png";
	
	private Image[] scoreImages = new Image[3];
	private Image boxImage;
	private Image standImage;
	private Image lightImage;
	
	/**
	 * Slot index from 0 to 2, starting at the middle slot; it indexes lightPositions and is sent
	 * 1-based.
	 */
	private int selectedIndex = 1;
	
	public static String currentName;
	public static String[] girlNames = new String[3];
	
	public CharacterSelectScreen(String name) {
	  super(name);
	}
	
	protected void load()
	{
		((GameCanvas)getCanvas()).setHeaderVisible(true);
		// An exception here stops the remaining image loads and leaves progress at its last value,
		// but the title box sizing below still runs.
		try {
  		// shift the layout for screens shorter than 220 pixels
  		int adjust = 220 - getCanvas().getHeight();
  		for (int i = 0; i < imagePositions.length; ++i)
  		{
  			imagePositions[i][1] -= adjust;
  			boxPositions[i][1] -= adjust;
  		}
  		
  		for (int i = 0; i < scoreImages.length; ++i)
  		{
  			scoreImages[i] = Image.createImage(scoreImagePaths[i]);
  		}
  		loadProgress = 30;
  		boxImage = Image.createImage(stageBoxPath);
  		standImage = Image.createImage(standPath);
  		loadProgress = 60;
  		lightImage = Image.createImage(lightPath);
  		loadProgress = 90;
		} catch (Exception e) {
		}
		
		// The title box width is the text width plus padding on both sides, capped at the screen
		// width minus margins. For example, text 60 pixels wide gives a width of 68.
		if (GameCanvas.getFont().stringWidth(currentName) + spacing * 2 > getWidth() - spacing * 2)
		{
			this.highlightRect[2] = getWidth() - spacing * 2;
		} else {
			this.highlightRect[2] = GameCanvas.getFont().stringWidth(currentName) + spacing * 2;
		}
		this.highlightRect[3] = GameCanvas.getFont().getHeight() + spacing * 2;
		loadProgress = 100;
	}
	
  /* (non-Javadoc)
   * @see com.al.framework.Screen#releaseResources()
   */
  protected void releaseResources()
  {
  	for (int i = 0; i < this.scoreImages.length; ++i)
  	{
  		scoreImages[i] = null;
  	}
  	scoreImages = null;
  	this.boxImage = null;
  	this.standImage = null;
  	this.lightImage = null;
  	imagePositions = null;
  	boxPositions = null;
  	this.highlightRect = null;
  }

	protected void handleKey(int keyCode, long holdTime)
	{
		// Selection moves one slot at a time and is clamped to 0..2, so pressing past either end
		// has no effect.
		if (keyCode == -3) {
			selectedIndex = Math.max(0, selectedIndex - 1);
		} else if (keyCode == -4) {
			selectedIndex = Math.min(scoreImages.length-1, selectedIndex + 1);
		}
	}

  protected void handleCommand(int command, String data)
  {
  	AssetLoader req = null;
  	if (command == -6)
  	{
  		req = AssetLoader.forName("Main Menu");
  	}
  	if (command == -7)
  	{
  		// The payload is "0", then the session id, then the slot number from 1 to 3. The canvas
  		// selection is updated before the request is sent.
  		req = new AssetLoader(1, "Request Set Girl", ("0" + AssetLoader.getSessionId() + (selectedIndex+1)).getBytes(), null);
  		((GameCanvas)getCanvas()).resetGirl();
  		((GameCanvas)getCanvas()).selectGirl(selectedIndex+1);
  	}
  	try 
  	{
  		if (req != null)
  		{
  			// A response of 1 clears every screen and reopens the one named by getScreenName; 0
  			// returns to it. Other values and any exceptions change nothing.
  			byte response = RequestDispatcher.send(req, this, getCanvas());
  			if (response == 1)
  			{
  				getCanvas().clearScreens();
  			  getCanvas().showScreen(getScreenName());
  			}
  			else if (response == 0)
  			{
  			  getCanvas().returnToScreen(getScreenName());
  			}
  	  }
  	}
  	catch (Exception e) 
  	{ 
  	}
  }

	/* (non-Javadoc)
	 * @see com.al.framework.Screen#onExit()
	 */
	protected void onExit() {
		
	}

	protected void paint(Graphics g)
	{
		g.setColor(backgroundColor);
		g.fillRect(0, 0, getWidth(), getHeight());
		((GameCanvas)getCanvas()).drawHud(g);
		g.setColor(colors[3]);
		// A connector runs from the title box's right edge to the screen edge at its vertical
		// middle, with a one-pixel shadow line below it.
		g.drawLine(highlightRect[0]+highlightRect[2], highlightRect[1] + highlightRect[3]/2, getWidth(), highlightRect[1] + highlightRect[3]/2);
		g.setColor(colors[4]);
		g.drawLine(highlightRect[0]+highlightRect[2], highlightRect[1] + highlightRect[3]/2 +1, getWidth(), highlightRect[1] + highlightRect[3]/2 + 1);
		g.setColor(colors[0]);
		// Outer border, then an inner border inset by 1 and a fill inset by 2, all layered inside
		// the same box.
		g.drawRect(highlightRect[0], highlightRect[1], highlightRect[2], highlightRect[3]);
		g.setColor(colors[1]);
		g.drawRect(highlightRect[0] + 1, highlightRect[1] + 1, highlightRect[2] - 2, highlightRect[3] - 2);
		g.setColor(colors[2]);
		g.fillRect(highlightRect[0] + 2, highlightRect[1] + 2, highlightRect[2] - 3, highlightRect[3] - 3);
		GameCanvas.getFont().setStyle(GameCanvas.styles[0]);
		GameCanvas.getFont().drawString(g, currentName, highlightRect[0] + (highlightRect[2] - GameCanvas.getFont().stringWidth(currentName))/2, highlightRect[1] + (highlightRect[3] - GameCanvas.getFont().getHeight())/2 + 2, 0);
		
		
		// stand
		for (int i = 0; i < ((getCanvas().getWidth() / (layoutOffsets[2] - 1))+1); ++i)
			g.drawImage(this.standImage, layoutOffsets[0] + (i * (layoutOffsets[2] - 1)), layoutOffsets[1], 0);
		
		// left light
		g.drawRegion(lightImage, 0, 0, lightImage.getWidth() / 2, lightImage.getHeight(), Sprite.TRANS_NONE, 0, layoutOffsets[1], 0);
		
		// right light
		g.drawRegion(lightImage, 0, 0, lightImage.getWidth() / 2, lightImage.getHeight(), Sprite.TRANS_MIRROR, getCanvas().getWidth() - lightImage.getWidth() / 2, layoutOffsets[1], 0);
		
		// beam for selected index
		g.setColor(beamColor);
		g.fillTriangle(lightPositions[selectedIndex][0] + (lightImage.getWidth() / 4) + triangleOffsets[0][0], lightPositions[selectedIndex][1] + triangleOffsets[0][0], 
				lightPositions[selectedIndex][0] + (lightImage.getWidth() / 4) + triangleOffsets[1][0], lightPositions[selectedIndex][1] + triangleOffsets[1][1], lightPositions[selectedIndex][0] + (lightImage.getWidth() / 4) + triangleOffsets[2][0], lightPositions[selectedIndex][1] + triangleOffsets[2][1]);
		
			// light on selected index
		g.drawRegion(lightImage, lightImage.getWidth() / 2, 0, lightImage.getWidth() / 2, lightImage.getHeight(), Sprite.TRANS_MIRROR, lightPositions[selectedIndex][0], lightPositions[selectedIndex][1], 0);
		
		// Each name is centred on the box point given by labelOffset.
		for (int i = 0; i < scoreImages.length; ++i)
		{
			g.drawImage(this.boxImage, this.boxPositions[i][0], this.boxPositions[i][1], 0);
			g.drawImage(this.scoreImages[i], imagePositions[i][0], this.imagePositions[i][1], 0);
		  GameCanvas.getFont().drawString(g, girlNames[i], this.boxPositions[i][0] + labelOffset[0] - GameCanvas.getFont().stringWidth(girlNames[i])/2, 
		  		this.boxPositions[i][1] + labelOffset[1] - GameCanvas.getFont().getHeight()/2, 0);
		}
	}

  /**
   * @see com.al.framework.core.Loadable#getLoadingPercent()
   */
  public int getLoadingPercent()
  {
    return loadProgress;
  }

}
