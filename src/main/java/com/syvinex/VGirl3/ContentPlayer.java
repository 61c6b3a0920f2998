/*
 * A screen that shows a framed video or image area above a scrolling text box. load works out the
 * layout from the screen size. It then either starts a PlayerThread for the url or sets the soft
 * keys, and parses the message script into wrapped lines. The STARTED event from the player
 * narrows the redraw regions and starts an AutoScrollThread, and END_OF_MEDIA stops scrolling
 * again. stopPlayer, releaseResources and handleCommand all wait for startThread to become null
 * before they touch the Player, because PlayerThread writes the player field.
 */
package com.syvinex.VGirl3;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Controllable;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;

import com.al.VGirl3.GameCanvas;
import com.al.engine.Screen;
import com.al.engine.core.AssetLoader;
import com.al.engine.core.BitmapFont;

public class ContentPlayer extends Screen implements PlayerListener {
	/**
	 * Padding between a frame's edge and its contents. load adds one more pixel to each inner
	 * position.
	 */
	private static final int inset = 4;

	/** Width and height of the standard content frame. */
	private final int[] smallFrame = { 174, 132 };

	/** Taller frame for tall images shown without url or script. */
	private final int[] largeFrame = { 174, 184 };

	/**
	 * Counted twice in the inner size and once in the gap above the frame and below it.
	 */
	private final int borderWidth = 2;

	/** Width and height of the text box frame. */
	private final int[] boxSize = { 147, 65 };

	private final int columnCount = 2;

	private final int rowCount = 3;
	private final int bufferLimit = 100;
	/**
	 * Both delimiters are "@@", so parseMessages tells a closing tag from an opening one only by
	 * the "/" after it.
	 */
	public final String openTag = "@@";
	public final String closeTag = "@@";
	private final String tagMark = "@";
	private final String tagMarkEnd = tagMark;

	/**
	 * Encloses the number at the start of a message, as in ||13467||. parseMessages reads it only
	 * when it opens the message.
	 */
	private final String lineSeparator = "||";

	/**
	 * Set by PlayerThread and cleared by stopPlayer. While it is non-null, a new PlayerThread
	 * reuses it and does not create a new player.
	 */
	Player player;

	/**
	 * Non-null while a PlayerThread runs. That thread clears it when it ends or fails, and the
	 * stop and release methods poll every 100 ms until it does.
	 */
	Thread startThread = null;

	/** Shows whether the text is scrolling. */
	private boolean scrolling = false;

	/** Start text position. */
	private final int startOffset = 0;

	/** Lines to scroll in each step. */
	private final int stepSize = 1;

	/** 0: pause after each scroll step,
	 * 1: length of one scroll tick, in milliseconds. */
	final int[] scrollDelays = { 1450, 200 };

	/** Y-offset of the video frame's top border. */
	private int topOffset = 0;

	/** Position of the video frame. */
	private int[] framePosition = new int[2];

	/** Size of the inner (video or image) area without the borders. */
	int[] innerSize = new int[2];

	/** Position of the inner area without the borders. */
	int[] innerPosition = new int[2];

	/** Position of the text box frame. */
	private int[] boxPosition = new int[2];
	/**
	 * Index of the first visible wrapped line. AutoScrollThread reads it and scrollDown advances
	 * it.
	 */
	int scrollIndex = 0;

	/** Position of the text box. */
	private int[] messagePosition = new int[2];

	/** Size of the text box. */
	private int[] messageSize = new int[2];

	/** Size of the video frame. */
	private int[] frameSize = new int[2];

	/** Tick counter for the automatic scroll. */
	int scrollTick = 0;

	/**
	 * Counts paint calls for the image slideshow, which advances on every 50th call.
	 */
	private int frameCounter = 0;
	private int imageIndex = 0;

	private FileConnection fileConnection;
	private InputStream inputStream;
	/**
	 * True makes paint fill the video area black. startPlayer clears it to show "Loading...", and
	 * END_OF_MEDIA and the left soft key set it again.
	 */
	private boolean idle = true;
	private long startTime;
	private boolean autoStarted = false;

	private boolean paused = false;
	/**
	 * Static flag. PlayerThread sets it when it begins, and load and the bufferingStopped event
	 * clear it.
	 */
	public static boolean downloading;
	/**
	 * Time at which a PlayerThread began loading, or 0 when no load is pending. update and
	 * playerUpdate compare the elapsed time with streamTimeout, which is 30 seconds.
	 */
	long streamStart = 0;
	long streamTimeout = 30000;

	private Image[] images;

	private String headerText;
	private String url;
	private String messageText;
	private int[] messageColors;
	private String messageScript =
		"@@1@@" +
		lineSeparator			+ "13467"		+ lineSeparator + "Maya: " + "Welcome to the V-girl demo, I'm Maya Lee." +
		openTag						+ "/1"			+ closeTag					+
		openTag						+ "24" 			+ closeTag					+
		lineSeparator			+ "25767"		+ lineSeparator + "Jasmine: " + "I'm Jasmine.  You can get to know me." +
		openTag						+ "/24"			+ closeTag					+
		openTag						+ "25" 			+ closeTag 					+
		lineSeparator			+ "40367"		+ lineSeparator + "Nicole: " + "I'm Nicole.  I'd love to get to know you." +
		openTag						+ "/25"			+ closeTag					+
		openTag						+ "1" 			+ closeTag					+
		lineSeparator			+ "48733"		+ lineSeparator + "Maya: " + "Are you ready to begin?  I am.  See you soon." +
		openTag						+ "/1"			+ closeTag;

	/**
	 * Wrapped message lines built by parseMessages. Null until then and after releaseResources.
	 */
	private String[] lines;
	private AssetLoader[] navItems;
	private String[] softKeyLabels;
	private Sprite cursorSprite;

	/**
	 * The current AutoScrollThread. Replacing or clearing this reference is what makes the running
	 * thread stop.
	 */
	Thread scrollThread;

	/** Number of wrapped message lines. */
	int totalLines;

	/** Number of lines that fit in the visible frame. */
	private int visibleLines;

	/** Rendering surface for the lines. */
	private BitmapFont textRenderer;

	public ContentPlayer() {
		// The screen id is the creation time in milliseconds. handleCommand later removes the
		// screen by this id.
		super(Long.toString(System.currentTimeMillis()));
		try{
			// Ten slots cycle the three loaded images, because paint steps through the whole
			// array. If any load throws, no slot is filled.
			images=new Image[10];
			Image faceImage=Image.createImage("/face.png");
			Image fontImage=Image.createImage("/image_font.png");
			Image mapItemImage=Image.createImage("/MapItemName.png");
			images[0] = faceImage;
			images[1] = fontImage;
			images[2] = mapItemImage;
			images[3] = faceImage;
			images[4] = fontImage;
			images[5] = mapItemImage;
			images[6] = faceImage;
			images[7] = fontImage;
			images[8] = mapItemImage;
			images[9] = faceImage;
		}catch (IOException e) {
			e.printStackTrace();
		}	
	}
	
	/**
	 * ContentParser supplies the header, url, script, images and navigation items. The first soft
	 * key label is then overwritten with the canvas's right soft key label.
	 */
	public ContentPlayer(AssetLoader content) {
		super(Long.toString(System.currentTimeMillis()));
		
		ContentParser parser = new ContentParser(content);

		headerText = parser.getHeader();
		this.url = parser.getUrl();
		this.messageScript = parser.getScript();
		this.images = parser.getImages();
		this.navItems = parser.getNavItems();

		this.softKeyLabels = parser.getSoftKeyLabels();
		this.softKeyLabels[0] = GameCanvas.rightSoftKeyLabel;
	}
	
    /**
     * Must run before paint, because paint reads the positions and sizes set here. It must also
     * run before parseMessages, which needs textRenderer and messageSize.
     */
    public void load() {
		int imageHeight = smallFrame[1];

    	try {
    		// A missing or empty images array leaves the height at 132, so the large frame can't
    		// be chosen.
    		imageHeight = images[0].getHeight();
    	} catch (Exception e) {
    		// fail silently
    	}
		// The large frame is used only for an image taller than 132 pixels when there is neither a
		// script nor a url. Both other branches use the small frame.
		if (messageScript == null && url == null && imageHeight > smallFrame[1]) {
			frameSize = largeFrame;
		} else if (url == null) {
			frameSize = smallFrame;
		} else {
			frameSize = smallFrame;
		}

		framePosition[1] = borderWidth + topOffset;
		// Centres the frame horizontally. On a 240-pixel-wide screen its left edge is (240 - 174)
		// / 2 = 33.
		framePosition[0] = (getWidth() - frameSize[0]) / 2;
		// For the small frame the inner width is 174 - (4 + 4) - 1 = 165 and the inner height is
		// 132 - 8 = 124. PlayerThread sizes the video to this area.
		innerSize[0] = frameSize[0] - (2 * borderWidth + inset) - 1;
		innerSize[1] = frameSize[1] - (2 * borderWidth + inset);
		// With the frame at x 33 and y 2, the inner area starts at (38, 7).
		innerPosition[0] = framePosition[0] + inset + 1;
		innerPosition[1] = framePosition[1] + inset + 1;
		
		// Shrinks the text box by however much the screen is shorter than 220 pixels, or grows it
		// if the screen is taller. On a 208-pixel screen the height becomes 65 - 12 = 53.
		boxSize[1] -= 220 - getHeight();
		boxPosition[0] = (getWidth() - boxSize[0]) / 2;
		// Places the box directly under the frame plus one border: with the small frame that is y
		// 2 + 132 + 2 = 136.
		boxPosition[1] = framePosition[1] + frameSize[1] + borderWidth;
		messagePosition[0] = boxPosition[0] + inset + 1;
		messagePosition[1] = boxPosition[1] + inset + 1;
		// The text area is 10 pixels narrower and 10 pixels shorter than its box.
		messageSize[0] = boxSize[0] - 10;
		messageSize[1] = boxSize[1] - 10;
		// visibleLines caps how far scrollDown can move the text.
		visibleLines = UiUtils.visibleLineCount(messageSize[1]);
		
		textRenderer = GameCanvas.getFont();

    	System.out.println("url:" + url);
    	
		// For video the soft keys are set later, when the STARTED event arrives. Without a url
		// they are set here.
		if (url != null) {
			startPlayer(url,this);
		} else {
			getCanvas().clearSoftKeys();
			getCanvas().setSoftKeys(GameCanvas.leftSoftKeyLabel, GameCanvas.rightSoftKeyLabel);
		}
		// Parsing runs after the layout because wrapping depends on messageSize and textRenderer.
		if (messageScript != null) parseMessages(messageScript);
		
        startTime = System.currentTimeMillis();
		downloading=false;
    }

    /**
     * Waits for any PlayerThread to finish, so the player isn't swapped while it is being closed.
     * Then it stops, deallocates and closes the player, each in its own try so that one failure
     * doesn't skip the rest. Afterwards it drops all content and layout references.
     */
    public void releaseResources() {
    	if (player != null) {
	    	try {
	    		while (startThread != null) {
	    			try {
	    				Thread.sleep(100);
	    			} catch (Exception e) {
	    			}
	    		}
	    		player.stop();
	    	} catch (Exception e) {
	    		// fail silently
	    	}
	    	try {
	    		player.deallocate();
	    	} catch (Exception e) {
	    		// fail silently
	    	}
	    	try {
	    		player.close();
	    	} catch (Exception e) {
	    		// fail silently
	    	}
    	}
		
		getCanvas().setRedrawRegions((int[][]) null);
		
        messageText = null;
        messageColors = null;
        
        if (images != null) {
	        for (int i = 0; i < images.length; i++) {
	        	images[i] = null;
	        }
	        
	        images = null;
        }
        lines = null;
        messageScript = null;
        headerText = null;
        url = null;
        if (navItems != null) {
	        for (int i = 0; i < navItems.length; i++) {
	        	navItems[i] = null;
	        }
        }
        
    	navItems = null;

    	cursorSprite = null;
    	framePosition = null;
    	innerSize = null;
    	innerPosition = null;
    	boxPosition = null;
    	messagePosition = null;
    	messageSize = null;
    	frameSize = null;
    }

	public void onEnter() {
	}

	public void onExit() {
	}

	/**
	 * Restarts scrolling from the top and, for video, loads the player again in a new
	 * PlayerThread.
	 */
	public void onResume() {
		restartPlayback();
		((GameCanvas) getCanvas()).log("ContentPlay - resume");
	}
	
	/**
	 * stopPlayer also runs the STOPPED handling, which resets the redraw regions.
	 */
	public void onPause() {
		stopPlayer();
		((GameCanvas) getCanvas()).log("ContentPlay - pause");
	}

	public static boolean isSupported() {
		return false;
	}

	/** Scrolls the text with the down (-2) and up (-1) keys. */
	protected void handleKey(int keyCode, long currentTime) {
		switch (keyCode) {
			case -2:
				scrollDown();
				break;
			
			case -1:
				// The up key moves back one line and never goes below 0.
				scrollIndex = (scrollIndex == 0) ? 0 : (scrollIndex - stepSize);
				break;

			default:
				break;
		}
	}
	
	/** Scrolls text upwards. */
	final void scrollDown() {
		// Does nothing when all lines fit. Otherwise it advances one line at a time until the last
		// page. With 10 lines and 4 visible, it stops at index 6.
		if (lines != null && visibleLines < lines.length) {
			scrollIndex = (scrollIndex == lines.length - visibleLines) ? 
				lines.length - visibleLines : (scrollIndex + stepSize);
		}
	}
	
	public void paint(Graphics aGraphics) {
		// While the map overlay is active, only the overlay is drawn.
		if (GameCanvas.mapOverlay) {
			((GameCanvas) getCanvas()).drawMapOverlay(aGraphics);
			return;
		}

		UiUtils.drawTextBox(aGraphics, null, framePosition, frameSize, 0);
		// The text box is drawn only when there is a video or some text. The outer frame is always
		// drawn.
		if (url != null || lines != null) 
			UiUtils.drawTextBox(aGraphics,null, boxPosition, boxSize, 0);

		if (lines != null) {
			UiUtils.drawTextList(aGraphics, lines, scrollIndex, messagePosition, messageSize);
		}

		// Without a url the images play as a slideshow. Every 50th paint moves one slot forward
		// until the last slot, where it stays. With the default constructor's ten slots, that
		// happens after 9 × 50 = 450 paints.
		if (url == null) {
			frameCounter ++;
			if (frameCounter % 50 == 0)
				imageIndex = (imageIndex == images.length-1) ? images.length-1 : (imageIndex + stepSize);
			aGraphics.drawImage(images[imageIndex], innerPosition[0], innerPosition[1], Graphics.TOP | Graphics.LEFT);
		} else if (idle) {
			aGraphics.setColor(0x000000);
			aGraphics.fillRect(innerPosition[0], innerPosition[1], innerSize[0], innerSize[1]);
		} else {
			textRenderer.setColor(GameCanvas.textColors[0]);
			// Centres "Loading..." horizontally on the screen and vertically within the frame.
			textRenderer.drawString(aGraphics, "Loading...", (getWidth() - textRenderer.stringWidth("Loading...")) / 2, (frameSize[1] - textRenderer.getHeight()) / 2 + framePosition[1], Graphics.TOP | Graphics.LEFT);
		}
	}

	public void update() {
		// For video content, auto-scroll starts once, 2 seconds after load, even if the
		// player hasn't started yet.
		if (url != null) {
				if (System.currentTimeMillis()-startTime > 2000
					&& !autoStarted)
				{
					if (messageScript != null)
						startScrolling();
					autoStarted = true;
				}
		}

		// Reports a timeout on each update call once a load has been pending for 30 seconds. The
		// report repeats until streamStart is reset.
		if (streamStart != 0) {
			if (System.currentTimeMillis()-streamStart >= streamTimeout) {
				((GameCanvas) getCanvas()).reportError(null, "Streaming loading timeout");
			}
		}

	}

	/**
	 * Handles player events. stopPlayer also calls this directly, passing STOPPED and a null
	 * player.
	 */
	public void playerUpdate(Player player, String event, Object eventData) {
		((GameCanvas) getCanvas()).log("->" + event );
		if (event.equals(PlayerListener.STARTED)) {
			
				setPlayerVisible(true);
				// Two bands are redrawn: from the top of the screen down to the video's inner top,
				// and from the text box down to the bottom. The video rows between them are left
				// out.
				int redraw[][] = new int[][] {
						{ 0, 0, getWidth(), innerPosition[1] }, 
						{ 0, boxPosition[1] , getWidth(), getHeight() - boxPosition[1] },
					};
				getCanvas().clearSoftKeys();
				getCanvas().setSoftKeys(GameCanvas.leftSoftKeyLabel, GameCanvas.rightSoftKeyLabel);
				getCanvas().setRedrawRegions(redraw);
				// Restarts auto-scrolling from the first line, replacing any thread that update
				// may already have started.
				startScrolling();
				((GameCanvas) getCanvas()).log("C:" + System.currentTimeMillis()%100000);
				((GameCanvas) getCanvas()).log("C:" + streamStart%100000);
				// A player that started only after the timeout is stopped again.
				if (streamStart != 0) {
					if (System.currentTimeMillis()-streamStart >= streamTimeout) {
						stopPlayer();
					}
				}
				streamStart = 0;
		} else if (event.equals("bufferingStopped")) { // BUFFERING_STOPPED, absent from MIDP's media subset
			((GameCanvas) getCanvas()).log("->FINISH DL MOVIE 2");
			downloading=false;

		} else if (event.equals(PlayerListener.STOPPED)) {
			getCanvas().setRedrawRegions((int[][])null);

		} else if (event.equals(PlayerListener.END_OF_MEDIA)) {
			// Stops auto-scrolling once the media has ended.
			stopScrolling();
			// Makes paint fill the video area black.
			idle = true;
			getCanvas().setRedrawRegions((int[][])null);
        }
	}

	final void applyVolume() {
		// Full volume when sound is on, muted otherwise.
		try {
			VolumeControl vc = (VolumeControl) ((Controllable) player)
					.getControl("VolumeControl");
	
			if (vc != null) {
				if (GameCanvas.soundOn) {vc.setLevel(100);}
								else {vc.setMute(true);}
			}
		} catch (Exception e) {
		    // fail silently
	    }

	}
    
    /** Starts up the player.
     * @param url
     * @param listener
     */
    public void startPlayer(final String url, final PlayerListener listener) {
    	// Creating and starting the player happen on a PlayerThread, so this returns at once. In
    	// both calls shown here the listener is this screen.
    	System.gc();

    	try {
    		// Used only for the log. With no '/', lastIndexOf returns -1 and the whole url is
    		// kept.
    		String movieName = url.substring(url.lastIndexOf('/')+1);
    		((GameCanvas) getCanvas()).log("Player - start(" + movieName + ")");
    	} catch (Exception e) {
    	}

    	// Makes paint show "Loading..." until the video covers it.
    	idle = false;

    	try {
    		// startThread stays set until the thread ends, and the stop and release methods wait
    		// on that.
    		startThread = new PlayerThread(this, url, listener);
    		startThread.start();
 		} catch (Exception e) {
 			System.out.println("Exception of MoviePlayer2's thread -> " + e);
 			((GameCanvas) getCanvas()).reportError(this, "[ContentPlayer]startPlayer - " + e.toString());
		}

    	((GameCanvas) getCanvas()).log("Player - end");
    }
    
	/**
	 * Scrolling restarts from the first line.
	 */
	public void restartPlayback() {
		resetScroll();
		
		if (url != null)
			startPlayer(url, this);
	}

    /**
     * Waits for PlayerThread, then stops, deallocates and closes the player, reporting each
     * failure separately.
     */
    public void stopPlayer() {
        if (player != null) {
			while (startThread != null) {
				try {
	    			Thread.sleep(100);
	    		} catch (Exception e) {
	    		}
			}

	    	try {
				player.stop();
			} catch (MediaException e) {
			    ((GameCanvas) getCanvas()).reportError(null, "[ContentPlayer]stopPlayer.stop - " + e.toString());
			}
	        
	        try {
		        player.deallocate();
	        } catch (Exception e) {
			    ((GameCanvas) getCanvas()).reportError(null, "[ContentPlayer]stopPlayer.deallocate - " + e.toString());
	        }
	        
	        try {
		        player.close();
	        } catch (Exception e) {
			    ((GameCanvas) getCanvas()).reportError(null, "[ContentPlayer]stopPlayer.close - " + e.toString());
	        }
			// Clearing the field makes the next PlayerThread create a new player rather than reuse
			// the closed one.
			player = null;
			
			// Runs the STOPPED handling directly, which resets the redraw regions.
			playerUpdate(null,PlayerListener.STOPPED,null);
        }
        
        System.gc();
    }
    
   /**
     * Parses a group of messages. Messages are divided by two
     * pound signs (##); a message may start with a color number
     * enclosed in "||". Groups may be wrapped in @@n@@ ... @@/n@@ tags.
     * @param fullScript
     */
    public void parseMessages(String fullScript) {
			// Index of the next "##". The loop ends once it is negative and no saved afterTag text
			// is left.
			int divider = 0;
			int lineIndex = 0;
			int colorNum = 0;
			int mnLength = 0; 
			Vector lineGroups = new Vector();
			Vector colors = new Vector();
	    	messageText = "";
	    	scrollIndex = 0;
			totalLines = 0;
	    	
	    	Font font = Font.getFont(0,0,8);
			String re = fullScript;
			String afterTag = null;
			Hashtable colorNums = new Hashtable();
			int colorCount = 2;
			int getColorNum = 3;
			int currentTagNum = 0;

			// Each pass does one of two things. It either enters a tag group, replacing re with
			// the group's body and keeping the text after the closing tag in afterTag, or it takes
			// one "##"-separated message from re.
			while(divider >= 0 && !re.equals("")) {
				String mnBody;
				int tagType = -1;
               	int ts;

      				// When re contains a tag, it must begin with that tag, because the body
      				// offsets below are counted from index 0.
      				ts = re.indexOf(openTag);
      				if (ts >= 0) {
      					int tagOpenEnd = re.indexOf(closeTag, ts + openTag.length());
      					try {
      						// Reads the number between the two "@@". If it is not a number, or the
      						// closing "@@" is missing, tagType stays -1.
      						tagType = Integer.parseInt(re.substring(ts + openTag.length(), tagOpenEnd));
							String tagTypeStr = "" + tagType;
      						mnLength = tagTypeStr.length();
      					} catch (Exception e) {
      						tagType = -1;
      					}
      				} 

      				if (tagType != 1 && tagType != 2) {
      					if (tagType != -1) {
							try {
								((Integer)colorNums.get(new Integer(tagType))).intValue();
							} catch (Exception e) {
								// First occurrence of this tag: assigns it a color.
								colorCount++;
								// colorCount starts at 2 and is capped at 3, so every tag stored
								// here maps to 3.
								if (colorCount >= 3)
									colorCount = 3;
								colorNums.put(new Integer(tagType), new Integer(colorCount));
							}
      					}
					}

					try {
						if (ts >= 0) {
							// Continues with the tag's body; the text after the closing tag follows later.
							ts = re.indexOf(openTag + "/", openTag.length() + openTag.length() + mnLength);
							// For "@@24@@body@@/24@@rest", mnLength is 2, so the body starts at 2
							// + 2 + 2 = 6.
							mnBody = re.substring(openTag.length() + openTag.length() + mnLength, ts);
							// The rest starts 7 characters after the "@@/" index, which is the
							// length of "@@/24@@".
							afterTag = re.substring(ts + closeTag.length() + openTag.length() + 1 + mnLength);
							re = mnBody;
							continue;
						}

			            	// Without a "##", the rest of re is the last message of the current
			            	// body.
			            	divider = re.indexOf("##");
			            	
			            	if (divider >= 0) {
			            		mnBody = re.substring(0,divider);
			            		re = re.substring(divider + "##".length());
			            		mnLength = 0;
			            	} else {
			            		mnBody = re;
			            	}
			            	
			            	// Parses the color number.
			            	int colorDivider = mnBody.indexOf(lineSeparator);
			            	// A ||number|| prefix is read only at the very start. Its number then
			            	// applies to this message and every later one until another prefix
			            	// appears. For example, "||13467||Maya: ..." gives 13467 and the body
			            	// "Maya: ...".
			            	if (colorDivider == 0) {
			            		int colorDivider2 = mnBody.indexOf(lineSeparator, 1);
				            	currentTagNum = Integer.parseInt(mnBody.substring(colorDivider + lineSeparator.length(), colorDivider2));
				            	mnBody = mnBody.substring(colorDivider2 + lineSeparator.length());
			            	}
			            	
			            	// Wraps to the text width less 10 pixels and the scroll bar width.
			            	String[] wrappedLines = 
				            	textRenderer.wrapText(mnBody, messageSize[0] - 10- ((GameCanvas) getCanvas()).scrollBarWidth);
			            	
			            	Vector lineGroup = new Vector();

			            	for (int i = 0; i < wrappedLines.length; i++) {
			            		lineGroup.addElement(wrappedLines[i]);
			            	}
			            	for (int i = 0; i < lineGroup.size(); i++) {
			            	}
			            	
			            	lineGroups.addElement(lineGroup);
			            	// One number per message group, kept at the same index as its group in
			            	// lineGroups.
			            	colors.addElement(new Integer(currentTagNum));
		            		totalLines += wrappedLines.length;

						// When the current body has no messages left, parsing resumes with the
						// text after the closing tag.
						if (divider < 0 && afterTag != null) {
							re = afterTag;
							afterTag = null;
							divider = 0;
							getColorNum = 3;
						}
					} catch (Exception e) {
						((GameCanvas) getCanvas()).reportError(this, "[ContentPlayer]createMessageText - " + e.toString());
					}
		}

		int globalLineNum = 0;

		// Flattens the groups into lines and messageColors at matching indices, so each line
		// carries its group's number. messageText is the lines joined with no separator.
		lines = new String[totalLines];
		messageColors = new int[totalLines];
		
		font.stringWidth(" ");
		for (int i = 0; i < lineGroups.size(); i++) {
			Vector lgs = (Vector)lineGroups.elementAt(i);
			int colorIndex = ((Integer)colors.elementAt(i)).intValue();
			
			for (int l = 0; l < lgs.size(); l++) {
				lines[globalLineNum] = (String)lgs.elementAt(l);
				messageColors[globalLineNum] = colorIndex;
				messageText=messageText+((String)lgs.elementAt(l));
				globalLineNum++;
			}
		}
    }
    
	/** Stops autoscrolling. */
	public void stopScrolling() {
		// Clearing scrollThread stops AutoScrollThread at its next check. The thread is neither
		// interrupted nor joined.
		scrolling = false;
		scrollThread = null;
	}

	/** Resets the scroll position. */ 
	public void resetScroll() {
		stopScrolling();
		scrollIndex = 0;
	}

	/** Starts scrolling from the beginning. */
	public void startScrolling() {
		// Dropping the old reference first stops any running AutoScrollThread before a new one
		// starts. No thread starts when there are no lines.
		resetScroll();
		
		scrollIndex = startOffset;
		scrolling = true;
		
		if (totalLines > 0) {
			try {
				scrollThread = new AutoScrollThread(this);
				scrollThread.start();
			} catch (Exception e) {
				((GameCanvas)getCanvas()).reportError(this, "[ContentPlayer]startAutoScrolling - " + e.toString());
			}
		}
	}

	/** Handles the left (-6) and right (-7) soft keys. */
	protected void handleCommand(int softkeyIndex, String action) {
		super.handleCommand(softkeyIndex, action);

		// The left soft key acts only when its label matches leftSoftKeyLabel. It stops playback
		// and scrolling, then closes this screen by its name.
		if (softkeyIndex == -6) {
			if (GameCanvas.leftSoftKeyLabel.equals(action)) {
				stopPlayer();
				stopScrolling();
				((GameCanvas) getCanvas()).closeScreen(getScreenName());
				idle = true;
				getCanvas().setRedrawRegions((int[][])null);
			}
		} else if (softkeyIndex == -7 && navItems != null) {
			AssetLoader target = null;

			// A first navigation item of type "Restart" toggles the map overlay. In both
			// directions the Map item is dispatched, and turning the overlay off also resets it.
			if ("Restart".equals(navItems[0].getType()))
			{
				if(!GameCanvas.mapOverlay)
				{	
					GameCanvas.mapOverlay = true;
					target = AssetLoader.forName("Map");
				}
				else
				{
					GameCanvas.mapOverlay = false;
					((GameCanvas) getCanvas()).resetMapOverlay();
					target = AssetLoader.forName("Map");

				}
				
			}
			else {
				target = navItems[0];
				
			}

			
			if (target != null) {
				
				// The target is dispatched before this screen stops playback and closes.
				RequestDispatcher.send(target, this, getCanvas());

				try {
					this.stopPlayer();
					stopScrolling();
		    		// stopPlayer waits only when a player exists, so this loop also covers a
		    		// PlayerThread that hasn't created one yet.
		    		while (this.startThread != null) {
		    			try {
		    				Thread.sleep(100);
		    			} catch (Exception e) {
		    			}
		    		}

					getCanvas().clearSoftKeys();
					getCanvas().closeScreen(getScreenName());
				} catch (Exception e) {
					((GameCanvas) getCanvas()).reportError(this, "[ContentPlayer]dispatchSoftKey - " + e.toString());
				}
			}
		}
	}

	public void setPlayerVisible(boolean visible) {
		// Does nothing without a player or a video control, and any error is ignored.
		if (player != null) {
	    	try {
	    		VideoControl vc = (VideoControl) ((Controllable) player).getControl("VideoControl");

	    		if (vc != null) {
					((GameCanvas) getCanvas()).log("playerVisible:" + visible);
	    			vc.setVisible(visible);
	    		}
	    	} catch (Exception e) {
	    		// fail silently
	    	}
		}
	}


}
