/*
 * Runs a fill-in-the-blank letter minigame built from a list of records: record 0 is the letter
 * text with keyword placeholders, and each later record is one option tagged with its question
 * number and a score. The constructor reads only the counts; records then arrive through
 * onRecordLoaded or onRecordUpdated, and the screen is shown once all of them are present. load()
 * reads the display strings, lays out the letter, groups the options by question and shows an
 * intro dialog. While choosing is true, keys step through the questions in a centred box drawn by
 * paintOptions. After the last answer, paint switches to paintLetter, which puts the chosen
 * options into the letter and lets it scroll; the Done command then shows a result dialog whose
 * closing submits the score.
 */
package com.syvinex.VGirl3;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import com.al.engine.Screen;
import com.al.VGirl3.GameCanvas;
import com.al.engine.core.AssetLoader;
import com.al.engine.core.Loadable;
import com.al.engine.core.ResourceFile;
import com.al.VGirl3.scene.GameScene;

/**
 * Shows a fill-in-the-blank love letter. The player picks one option per blank, reads the
 * completed letter, then gets a result message and a score. Until load() runs, only the
 * record counts are known.
 */
public class LoveLetterScreen extends Screen implements Loadable {

	/**
	 * Stepped 0, 30, 60, 100 across the stages of load().
	 */
	private int loadingPercent = 0;

	public int getLoadingPercent() {
		return loadingPercent;
	}

	/**
	 * Filled by addRecord in arrival order; loadChoices treats element 0 as the letter and all
	 * others as options, so that order matters.
	 */
	Vector records = new Vector(); // AssetLoader
	/**
	 * The option arrays get recordCount - 1 slots because record 0 is the letter itself.
	 */
	private int recordCount = 0; // the letter record plus all option records
	private int questionCount = 0;
	public String header;
	public String footer;
	private String[] optionTexts; // strings of options
	/**
	 * Wrapped letter that still has its blanks; it sets the blank bounds and the number of
	 * background frames.
	 */
	private String[] wrappedLines; // strings of wrapped lines
	private int[] answerLines; // line number of answers
	private int[] optionScores; // scores of options
	/**
	 * For each question, indices into optionTexts and optionScores, kept in record order.
	 */
	private int[][] optionIndices; // record numbers of options
	/**
	 * The longest option text of each question, rounded up to an even length in loadChoices.
	 */
	private int[] blankLengths; // lengths of blanks
	private int[][] blankBounds; // bounds of blanks
	public String answerKeyword;
	private String[] blanks; // strings of blanks
	private String letterText = ""; // letter text with blanks
	private String[] letterLines; // strings of wrapped lines
	/**
	 * letterLines is built only once, on the first paintLetter call after choosing ends.
	 */
	private boolean textLaidOut = false; // whether the answered letter is wrapped

	private final String[] imagePaths = { "/ll-bg.png", "/ll-pen.png",
			"/ll-heart.png" }; // background, pen and heart images
	private Sprite backgroundSprite;
	private Image penImage;
	private Image heartImage;
	/**
	 * x and y are set by changeQuestion; width and height come from the image in load().
	 */
	private int[] heartBounds = new int[4]; // bounds of hearts; position,width,height
	private int[] penBounds = new int[4]; // bounds of pen

	public String answerTitle;
	private String[] titleLines;
	private int[] titlePosition = new int[2];
	private final int[] colors = { 0x045498, 0xabcfff, 0x125691, 0x017fb9, 0x89ceff,
			0x7eb8 }; // for different elements
	
	private int currentQuestion = 0; // question that the player is answering
	private int selectedOption = 0; // option that the player selects
	/**
	 * -1 marks an unanswered question, and computeScore skips those.
	 */
	private int[] selections; // options that the player picks for questions
	/**
	 * x, y, width and height of the options box; it is recomputed for each question because its
	 * height depends on how many options that question has.
	 */
	private int[] boxBounds = new int[4];
	/**
	 * Each occurrence in the letter becomes a newline in layoutLetter.
	 */
	private final String lineMarker = "##";
	
	// letter
	private int[] spriteBounds = new int[] { 0, 0, 166, 29 }; // background position; width; height
	private final int[] headerOffset = { 30, 12 }; // relative to spriteBounds
	/**
	 * 5 px of spacing; load() adds the font height to it.
	 */
	private int lineHeight = 5;
	/**
	 * The letter window is maxFrames + 3 frames tall.
	 */
	private final int maxFrames = 3;
	private final int menuLimit = 10;
	private final int maxVisible = 4;
	
	/**
	 * The height grows by lineHeight for each wrapped title line in load().
	 */
	private int[] paperSize = { 170, 8 }; // width; height
	private final int[] paperPadding = { 6, 12 }; // blank around the paper
	/**
	 * The width is set in moveSelection to fit the selected option's text.
	 */
	private int[] optionSize = { 0, 15 }; // width=length of the chosen options
	private final int[] optionGap = { 5, 5 };
	private final int[] cornerInset = { 5, 5 };
	private final int gutter = 8;
	private final int borderWidth = 8;
	private final int indent = 10;
	

	private int animationTick = 0;
	/**
	 * Index 0 is the tip of the up arrow and index 1 the tip of the down arrow, both horizontally
	 * centred.
	 */
	private int[][] arrowPositions = new int[2][2];
	private boolean[] arrowVisible = new boolean[2];
	/**
	 * Y of the top background frame; scrollBy keeps it between spriteBounds[1] and that value
	 * minus the rows that do not fit.
	 */
	private int scrollY;
	private final int maxSceneCount = 3;
	/**
	 * Sprite frame number for each background row of the letter.
	 */
	private int[] frameIndices;
	/**
	 * True from load() until the last question is answered; it selects between paintOptions and
	 * paintLetter.
	 */
	private boolean choosing = false;

	public String[] girlNames = new String[3];

	/**
	 * While this or showingIntro is set, handleKey routes keys to the dialog and handleInput does
	 * nothing.
	 */
	private boolean showingResult = false;
	public String resultTitle;
	public String[] resultContent = new String[2];

	private boolean showingIntro = false;

	public String introTitle;
	public String introContent; 

	private final int upArrowIndex = 0;
	private final int downArrowIndex = 1;
	private final int pageStep = 1;
	
	/**
	 * Reads the header only to size the arrays; the letter and options themselves are read later
	 * in loadChoices.
	 */
	public LoveLetterScreen(AssetLoader data, String theme) {
		super(theme);
		data.reset();
		// The leading string is skipped so the two counts can be read.
		data.readString();

		recordCount = data.readInt(); // the letter plus all options
		questionCount = data.readInt();
		// Rewinds the loader so it can be read again.
		data.reset();

		optionTexts = new String[recordCount - 1];
		optionScores = new int[recordCount - 1];
		// Empty placeholders; loadChoices replaces each row with an array sized to that question's
		// options.
		optionIndices = new int[questionCount][0];
		blankLengths = new int[questionCount];
		blankBounds = new int[questionCount][4];
		// position+width+height
		answerLines = new int[questionCount];
		blanks = new String[questionCount];
		selections = new int[questionCount];
		for (int i = 0; i < selections.length; i++) {
			selections[i] = -1; // not answered yet
		}
		// The screen counts as loaded only after every record has arrived.
		setLoaded(false);
	}

	private void loadStrings() {

		// If opening the label file throws, the trace is printed and the getString calls still
		// run.
		ResourceFile rf = getCanvas().getMidlet()
				.getResources();
		try {
			rf.open("-label");
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		header = rf.getString("LOVE_LETTER_HEADER");
		footer = rf.getString("LOVE_LETTER_FOOTER");
		answerKeyword = rf.getString("LETTER_ANSWER_KEYWORD");
		answerTitle = rf.getString("LOVE_LETTER_ANSWER_TITLE");
		girlNames[0] = rf.getString("GIRLA_NAME");
		girlNames[1] = rf.getString("GIRLB_NAME");
		girlNames[2] = rf.getString("GIRLC_NAME");
		resultTitle = rf.getString("LOVER_LETTER_RESULT_TITLE");
		resultContent[0] = rf.getString("LOVE_LETTER_RESULT_CONTENT[0]"); 
		resultContent[1] = rf.getString("LOVE_LETTER_RESULT_CONTENT[1]"); 
		introContent = rf.getString("LOVE_LETTER_INTRO_CONTENT");
		introTitle = rf.getString("LOVE_LETTER_INTRO_TITLE");
		rf.close(); // release all data
	}

	/**
	 * The order of steps matters: lineHeight must be final before layoutLetter and
	 * buildScrollFrames use it, loadChoices must fill wrappedLines before the frame count is
	 * computed, and changeQuestion needs optionIndices and titleLines.
	 */
	protected void load() {

		loadStrings();
		
		loadingPercent = 0;
        
        // Uses += on the field, so each call adds the font height again.
        lineHeight += GameCanvas.getFont().getHeight();
        titleLines = GameCanvas.getFont().wrapText(answerTitle, paperSize[0] - ((GameCanvas)getCanvas()).textMargin);
        paperSize[1] += lineHeight * titleLines.length; 
        
        spriteBounds[0] = (getWidth() - spriteBounds[2]) / 2;
        // Centres the window of maxFrames + 3 frames vertically, but never above y = 22. Example:
        // screen height 320 and frame height 29 give (320 - 174) / 2 = 73.
        spriteBounds[1] = Math.max(22, (getHeight() - spriteBounds[3]
                * (maxFrames + 3)) / 2);
        
        scrollY = spriteBounds[1];
        // selectedGirl is read as a 1-based index into girlNames.
        header += (girlNames[GameCanvas.selectedGirl - 1] + ",");

        arrowPositions[0][0] = getWidth() / 2;
        arrowPositions[1][0] = arrowPositions[0][0];
        // Both arrow tips sit 5 px inside the top and bottom edges of the letter window.
        arrowPositions[0][1] = spriteBounds[1] + 5;
        arrowPositions[1][1] = spriteBounds[1] + spriteBounds[3]
                * (maxFrames + 3) - 5;

        // If an image fails to load, the exception is swallowed and the matching size fields stay
        // 0.
        try {
            backgroundSprite = new Sprite(Image.createImage(imagePaths[0]),
                    spriteBounds[2], spriteBounds[3]);

            penImage = Image.createImage(imagePaths[1]);
            heartImage = Image.createImage(imagePaths[2]);
            heartBounds[2] = heartImage.getWidth();
            heartBounds[3] = heartImage.getHeight();
            penBounds[2] = penImage.getWidth();
            penBounds[3] = penImage.getHeight();
        } catch (Exception e) {
        }
        loadingPercent += 30;
        loadChoices();
        loadingPercent += 30;
        buildScrollFrames();
        loadingPercent += 40;
        
        // A step of 0 stays on question 0 but still places the box, title, heart and pen;
        // scrollBy(0) clamps scrollY and sets the arrow flags.
        changeQuestion(0);
        scrollBy(0);
       
        ((GameCanvas)getCanvas()).showDialog(introTitle, introContent);
        showingIntro = true;

        getCanvas().clearSoftKeys();
        getCanvas().setSoftKeys(GameCanvas.backLabel, null);
        choosing = true;
    }

    /**
     * Works in three passes: it replaces each keyword with a numbered blank, turns markers into
     * newlines, then wraps the text and records the screen bounds of each blank.
     */
    private void layoutLetter(String letterSource) {

        String source = letterSource;
        int width = spriteBounds[2] - 20;

        StringBuffer buffer = new StringBuffer();
        int start = 0;

        // The i-th keyword found, from left to right, becomes blank i; stops early if there are
        // fewer keywords than questions.
        for (int i = 0; i < questionCount; i++) {
            int index = source.indexOf(answerKeyword, start);
            if (index == -1) {
                break;
            }
            try {

				buffer.append(source.substring(start, index));

				blanks[i] = "";
				// Builds blankLengths[i] underscores and puts the "(n)" label before the middle
				// one. Example: length 4 puts the label before the third underscore, so two
				// underscores come on each side.
				for (int j = 0; j < blankLengths[i]; j++) {
					if (j == blankLengths[i] / 2) {
						blanks[i] += (GameCanvas.toDisplayText("(") + (i + 1) + GameCanvas.toDisplayText(")"));
					}
					blanks[i] += (GameCanvas.toDisplayText("_"));
				}
				buffer.append(blanks[i]);

				start = index + answerKeyword.length();
            } catch (Exception e) {
                System.out.println(e);
            }
        }

		// Appends the text after the last keyword, or the whole source if none was found.
		buffer.append(source.substring(start, source.length()));

		source = buffer.toString();

		// replace ## as new line
		buffer.setLength(0);
		start = 0;
		// The length bound is only a cap; the loop ends at the first index of -1.
		for (int i = 0; i < source.length(); i++) {
			int index = source.indexOf(lineMarker, start);
			if (index == -1) {
				break;
			}

			buffer.append(source.substring(start, index));
			buffer.append('\n');

			start = index + lineMarker.length();
		}
		buffer.append(source.substring(start, source.length()));

		source = buffer.toString();
		buffer.setLength(0);

		letterText = source;

		// wrap text into multiple lines
		wrappedLines = wrapText(source, width);

		// bounds of answer blanks
		int previousBlanks = -1;

		// x is the width of the text before the blank, plus the frame x and the 10 px indent; y
		// starts one frame below the top. A blank split by wrapping matches no line and keeps its
		// earlier bounds.
		for (int j = 0; j < wrappedLines.length; j++) {
			for (int i = 0; i < blanks.length; i++) {
				int index = wrappedLines[j].indexOf(blanks[i]);
				if (index == -1) {
					continue;
				}

				answerLines[i] = j;
				blankBounds[i][0] = GameCanvas.getFont().stringWidth(wrappedLines[j]
						.substring(0, index))
						+ spriteBounds[0] + 10; // 10 is a fixed text indent
				blankBounds[i][1] = spriteBounds[3] + 10 + j * lineHeight;
				blankBounds[i][2] = GameCanvas.getFont().stringWidth(blanks[i]);
				blankBounds[i][3] = lineHeight;

			}
		}

	}

	/**
	 * Replaces matches from left to right without overlap by cutting the source after each one.
	 * Example: ("a-b-c", "-", "+") gives "a+b+c".
	 */
	public static String replaceAll(String source, String from, String to) {

        StringBuffer buffer = new StringBuffer();

        int i = source.indexOf(from);

        while (i != -1) {
            buffer.append(source.substring(0, i)).append(to);
            source = source.substring(i + from.length());
            i = source.indexOf(from);
        }

        buffer.append(source);

        return buffer.toString();
    }

    private String[] wrapText(String source, int width) {
        return GameCanvas.getFont().wrapText(source, width);
    }

    /**
     * Each record holds an int question index, a string and an int score. Rows in nChoices get the
     * worst-case size and are trimmed to the real option count.
     */
    private void loadChoices() {

        int index = -1;
        String questionText = "";
        int score = 0;
        int[] possibleOptions = new int[questionCount];
        int[][] nChoices = new int[questionCount][recordCount - 1];
        String letterSource = "";

		for (int i = 0; i < recordCount; i++) {
			AssetLoader data = (AssetLoader) records.elementAt(i); // get
																	// records
			data.reset();
			index = data.readInt(); // question number
			questionText = data.readString(); // option or letter
			score = data.readInt(); // score
			data.reset();
			if (i == 0) {
				letterSource = questionText;
			} else {
				optionTexts[i - 1] = questionText;
				optionScores[i - 1] = score;
				// possibleOptions[index] is the next free slot for that question.
				nChoices[index][possibleOptions[index]] = i - 1; // option indices for each question
				blankLengths[index] = Math.max(blankLengths[index], questionText.length()); // get
																							// the
																							// longest
				// one in question options
				possibleOptions[index]++; // possible choices++
			}
		}

        for (int k = 0; k < questionCount; k++) {
            int[] chosenOptions = new int[possibleOptions[k]];
            System.arraycopy(nChoices[k], 0, chosenOptions, 0,
                    possibleOptions[k]);
            optionIndices[k] = chosenOptions;
            // Rounds an odd length up to even. Example: 7 becomes 8, while 8 stays 8.
            blankLengths[k] += (blankLengths[k] % 2);
        }
        nChoices = null;
        possibleOptions = null;

        layoutLetter(letterSource);
    }

	private void buildScrollFrames() {
		// Frame count is max(maxFrames, textHeight / frameHeight + 1) + 3. Example: 12 lines with
		// lineHeight 17 give (204 + 20) / 29 + 1 = 8, so there are 11 frames.
		frameIndices = new int[Math
				.max(
						maxFrames,
						(wrappedLines.length * lineHeight
								+ 20) / spriteBounds[3] + 1) + 3];
		// Frame 0 is the top piece, frame 1 repeats through the middle, frame 2 is second-to-last
		// and frame 3 closes the letter.
		frameIndices[0] = 0;
		for (int i = 1; i < frameIndices.length - 2; i++) {
			frameIndices[i] = 1;
		}
		frameIndices[frameIndices.length - 2] = 2;
		frameIndices[frameIndices.length - 1] = 3;
	}

    private void scrollBy(int y) {
        // The window shows maxFrames + 3 frames, so the lowest scrollY hides the rest. Example: 11
        // frames of 29 px give a lower limit of spriteBounds[1] - 5 * 29.
        scrollY = Math.max(spriteBounds[1]
                - (frameIndices.length - 3 - maxFrames) * spriteBounds[3],
                Math.min(spriteBounds[1], scrollY + y));

        // The up arrow shows once the letter has moved up, and the down arrow shows while more
        // remains below.
        if (scrollY < spriteBounds[1]) {
            arrowVisible[0] = true;
        } else {
            arrowVisible[0] = false;
        }

        if (scrollY > spriteBounds[1]
                - (frameIndices.length - 3 - maxFrames) * spriteBounds[3]) {
            arrowVisible[1] = true;
        } else {
            arrowVisible[1] = false;
        }
    }

	private void changeQuestion(int i) { // current = q +i
		// Adding questionCount keeps the sum non-negative before the modulo, so a step of -1 from
		// question 0 goes to the last question.
		currentQuestion = (currentQuestion + questionCount + i)
				% questionCount;

		boxBounds[2] = paperSize[0];
		// Height is the paper plus the top and bottom padding plus the option rows, minus one
		// trailing gap. Example: paper 42, padding 24 and 3 options give 42 + 24 + 3 * 20 - 5 =
		// 121.
		boxBounds[3] = paperSize[1] + // bg
				paperPadding[1] * 2 + (optionSize[1] + optionGap[1])
				* optionIndices[currentQuestion].length - optionGap[1]; // question
		// height=paper+padding+optionsSize[]+gaps[]
		boxBounds[0] = (getWidth() - boxBounds[2]) / 2;
		boxBounds[1] = (getHeight() - boxBounds[3]) / 2;

		// Places the heart in the box's bottom-right corner, inset by cornerInset.
		heartBounds[0] = boxBounds[0] + boxBounds[2] - cornerInset[0]
				- heartBounds[2];
		heartBounds[1] = boxBounds[1] + boxBounds[3] - cornerInset[1]
				- heartBounds[3];

		// Centres horizontally by the first title line's width and vertically within the paper
		// strip.
		titlePosition[0] = boxBounds[0]
				+ (boxBounds[2] - GameCanvas.getFont().stringWidth(titleLines[0])) / 2;
		titlePosition[1] = boxBounds[1]
				+ (paperSize[1] - titleLines.length * GameCanvas.getFont().getHeight()) / 2;
		// The pen is placed from the new question's box.
		moveSelection(0);
	}

    private void moveSelection(int i) { // select=s+i
        
        // A step of 0 resets to the first option; other steps wrap around the current question's
        // option count.
        if(i==0){
        	selectedOption = 0;
        }
        else{
        	selectedOption = (selectedOption + i + optionIndices[currentQuestion].length)
            		% optionIndices[currentQuestion].length;
        }
      
        // width of the selected option text
        optionSize[0] = GameCanvas.getFont().stringWidth((char) ('a' + selectedOption)
                + ".  " + optionTexts[optionIndices[currentQuestion][selectedOption]]) + 15;
        // The pen sits right of the selector bar, with its bottom level with the bottom of the
        // selected option row.
        penBounds[0] = boxBounds[0] + paperPadding[0] + optionSize[0]
                + optionGap[0];
        penBounds[1] = boxBounds[1] + paperSize[1] + paperPadding[1]
                + selectedOption * (optionSize[1] + optionGap[1]) + optionSize[1] - penBounds[3];

    }

    private void recordAnswer(int index) {
        selections[currentQuestion] = index;
    }

    private int computeScore() {

        int score =0;
        for (int i = 0; i < selections.length; i++) {
        	if(selections[i]!= -1){
        		// Looks up the chosen option through the question's index list to find its score.
        		score += optionScores[optionIndices[i][selections[i]]]; // score of the chosen option
        	}
        }
        return score;
    }

    protected void releaseResources() {

        records.removeAllElements();
        records = null;

        backgroundSprite = null;
        heartImage = null;
        penImage = null;

        header = null;
        wrappedLines = null;

        optionTexts = null;
        answerLines = null;
        optionScores = null;
        optionIndices = null;
        blankLengths = null;
        blankBounds = null;
        blanks = null;

        heartBounds = null;
        penBounds = null;
        titlePosition = null;
        boxBounds = null;
        
        selections = null;
        spriteBounds = null;
        optionSize = null;
        arrowPositions = null;
        arrowVisible = null;
        frameIndices = null;

        header = null;
        footer = null;
        answerKeyword = null;
        answerTitle = null;
        girlNames = null;
        resultTitle = null;
        resultContent = null;
        introContent = null;
        introTitle = null;
    }

    /**
     * When the count reaches recordCount, the screen is marked loaded and ready and is shown;
     * every delivery, even a repeated one, counts toward that total.
     */
    protected void onRecordLoaded(AssetLoader data) {
        addRecord(data);

        if (records.size() == recordCount) {
            setLoaded(true);
            setReady(true);

            getCanvas().showScreen(getScreenName());
        }
    }

    /**
     * Has the same effect as onRecordLoaded.
     */
    protected void onRecordUpdated(AssetLoader data) {
        addRecord(data);

        if (records.size() == recordCount) {
            setLoaded(true);
            setReady(true);

            getCanvas().showScreen(getScreenName());
        }
    }

    public void addRecord(AssetLoader data) {
        records.addElement(data);
    }

	protected void onEnter() {

	}

	protected void onExit() {

	}

	protected void update() {
	}

	private void paintLetter(Graphics g) {

		GameCanvas.getFont().setColor(GameCanvas.textColors[1]);

		// Clips drawing to the letter window, so rows outside it are cut off.
		g.setClip(0, spriteBounds[1], getWidth(), spriteBounds[3] * (maxFrames + 3));

		for (int i = 0; i < frameIndices.length; i++) {
			int rowY = scrollY + i * spriteBounds[3];
			// Skips frames lying wholly outside the window.
			if (rowY > spriteBounds[1] - spriteBounds[3]
					&& rowY < spriteBounds[1] + (maxFrames + 3)
							* spriteBounds[3]) {
				backgroundSprite.setFrame(frameIndices[i]);
				backgroundSprite.setPosition(spriteBounds[0], rowY);
				backgroundSprite.paint(g);
			}
		}

		// Cycles 0 to 9; the arrows are drawn only while it is below 5, so they blink.
		animationTick = (animationTick + 1) % 10;

		GameCanvas.getFont().drawString(g, header, spriteBounds[0] + headerOffset[0],
                scrollY + headerOffset[1], 0);
		
		// Puts each question's chosen option text in place of its blank, then rewraps; the width
		// also takes off the canvas textMargin.
		if (!textLaidOut) {
			String finalText = letterText;
			for (int j = 0; j < questionCount; j++) {
				finalText = replaceAll(finalText, blanks[j],
						optionTexts[optionIndices[j][selections[j]]]);
			}

			letterLines = wrapText(finalText, spriteBounds[2] - 20
					- ((GameCanvas) getCanvas()).textMargin);
			textLaidOut = true;
		}

		for (int i = 0; i < letterLines.length; i++) {
			int rowY = scrollY + spriteBounds[3] + 10 + i * lineHeight;
			// Draws only lines that fall within the window.
			if (rowY > spriteBounds[1] - lineHeight
					&& rowY < spriteBounds[1] + (maxFrames + 3)
							* spriteBounds[3]) {

				GameCanvas.getFont().drawString(g, letterLines[i], spriteBounds[0] + 10, rowY, 0); // 10
																						// is
																						// a
																						// fixed
																						// indentation
			}
		}

		// The footer goes on the second-to-last background frame.
		GameCanvas.getFont().drawString(
                g,
                footer,
                spriteBounds[0] + 10,
                scrollY + (frameIndices.length - 2) * spriteBounds[3], 0);

        // Each arrow is drawn twice, as an outer triangle and then a second triangle inset by 1
        // px.
        if (animationTick < 5) {
            if (arrowVisible[0]) {
                g.setColor(colors[1]);
                g.fillTriangle(arrowPositions[0][0], arrowPositions[0][1],
                        arrowPositions[0][0] - 4, arrowPositions[0][1] + 8,
                        arrowPositions[0][0] + 4, arrowPositions[0][1] + 8);

                g.setColor(colors[5]);
                g.fillTriangle(arrowPositions[0][0], arrowPositions[0][1] + 1,
                        arrowPositions[0][0] - 4 + 1, arrowPositions[0][1] + 8 - 1,
                        arrowPositions[0][0] + 4 - 1, arrowPositions[0][1] + 8 - 1);
            }

            if (arrowVisible[1]) {
                g.setColor(colors[1]);
                g.fillTriangle(arrowPositions[1][0], arrowPositions[1][1],
                        arrowPositions[1][0] - 4, arrowPositions[1][1] - 8,
                        arrowPositions[1][0] + 4, arrowPositions[1][1] - 8);

                g.setColor(colors[5]);
                g.fillTriangle(arrowPositions[1][0], arrowPositions[1][1] - 1,
                        arrowPositions[1][0] - 4 + 1, arrowPositions[1][1] - 8 + 1,
                        arrowPositions[1][0] + 4 - 1, arrowPositions[1][1] - 8 + 1);
            }
        }

        // Resets the clip so later drawing such as the dialog covers the whole screen.
        g.setClip(0, 0, getWidth(), getHeight());
	}

    /**
     * Draws the box fill, a two-pixel border, a divider below the paper strip, the paper, the
     * selector bar, the pen, the heart, the title and options labelled a., b. and so on.
     */
    private void paintOptions(Graphics g) {
		
		GameCanvas.getFont().setColor(GameCanvas.textColors[0]);

		g.setColor(colors[5]);
		
		g.fillRect(boxBounds[0], boxBounds[1], boxBounds[2], boxBounds[3]); // fill
		// letter box
		g.setColor(colors[2]);
		g.drawRect(boxBounds[0], boxBounds[1], boxBounds[2] - 1, boxBounds[3] - 1);
		g.setColor(colors[1]);
		g.drawRect(boxBounds[0] + 1, boxBounds[1] + 1, boxBounds[2] - 3, boxBounds[3] - 3);
		g.drawLine(boxBounds[0] + 1, boxBounds[1] + paperSize[1],
                boxBounds[0] + boxBounds[2] - 2, boxBounds[1] + paperSize[1]);

		g.setColor(colors[0]);

        g.fillRect(boxBounds[0] + borderWidth / 4, boxBounds[1]
                + borderWidth / 4, paperSize[0] - borderWidth / 2, paperSize[1]
                - borderWidth / 4); // paper
        
        // The selector's width comes from moveSelection, so it covers only the selected option's
        // text.
        g.fillRect(boxBounds[0] + paperPadding[0],
                boxBounds[1] + paperSize[1] + paperPadding[1]
                        + selectedOption
                        * (optionSize[1] + optionGap[1]), optionSize[0],
                optionSize[1]); // selector

        g.drawImage(penImage, penBounds[0], penBounds[1], 0);
        g.drawImage(heartImage, heartBounds[0], heartBounds[1], 0);

        for (int i = 0; i < titleLines.length; i++) {
        	GameCanvas.getFont().drawString(g, titleLines[i], titlePosition[0],
                    titlePosition[1] + i * lineHeight,
                    0);
        }

		for (int i = 0; i < optionIndices[currentQuestion].length; i++) {
			GameCanvas.getFont().drawString(
                    g,
                    (char) ('a' + i)
                            + ".  "
                            + optionTexts[optionIndices[currentQuestion][i]],
                    boxBounds[0] + paperPadding[0] * 2,
                    boxBounds[1] + paperSize[1] + paperPadding[1]
                            + i
                            * (optionSize[1] + optionGap[1])
                            + (optionSize[1] - GameCanvas.getFont().getHeight())
                            / 2, 0); // vertically centered in the option row
        }
    }

    protected void paint(Graphics g) {
		
		g.setColor(0x5196c7); // fill blank zone
		g.fillRect(0, 0, getCanvas().getWidth(), getCanvas().getHeight());
        
		// paint commands
        ((GameCanvas)getCanvas()).drawSoftKeys(g);
       
		if (choosing) {
			// Adds "n/total" to the last title line only for this paint call and restores it
			// after, so the suffix never builds up.
			String title = titleLines[titleLines.length - 1];
			titleLines[titleLines.length - 1] += 	
					(" " + (currentQuestion + 1) + "/" + questionCount); // add
																			// question number
			paintOptions(g);
			titleLines[titleLines.length - 1] = title;
		} else {

			paintLetter(g);
		}
		
		if(showingResult||showingIntro){
			((GameCanvas)getCanvas()).drawDialog(g);
		}
	}

	/**
	 * Scrolling by held keys happens only while the finished letter is shown with no dialog open.
	 */
	protected void handleInput(boolean[] keys) {
		// scroll the letter
		if (showingResult || showingIntro) {

		} else if (!choosing) {
			if (keys[12]) {
				scrollBy(4);
			} else if (keys[13]) {
				scrollBy(-4);
			}
		}
	}

	/**
	 * While a dialog is open, every key is passed to it, and only -5 closes it.
	 */
	protected void handleKey(int eventType, long param) {
		if (showingIntro) {
			
			((GameCanvas) getCanvas()).handleDialogKey(eventType, param); // let
																			// text
																			// scroll
			if (eventType == -5) {
				showingIntro = false;
				((GameCanvas) getCanvas()).closeDialog();

				getCanvas().clearSoftKeys();
				getCanvas().setSoftKeys(GameCanvas.backLabel,
                        GameCanvas.selectLabel);
			}
		} else if (showingResult) {
			((GameCanvas) getCanvas()).handleDialogKey(eventType, param); // let
																			// text
																			// scroll
			if (eventType == -5) {
				showingResult = false;
				((GameCanvas) getCanvas()).closeDialog();

				// The score is submitted before the next screen is requested and this one is
				// closed.
				submitScore();

				RequestDispatcher.send(AssetLoader.forName("Score"), this, getCanvas());
				// load a scene screen
				getCanvas().closeScreen(getScreenName());
			}

		} else if (choosing) {
			// Both pairs of keys move the selection, with -1 and -3 going back and -2 and -4 going
			// forward.
			if (eventType == -1 || eventType == -3)
				moveSelection(-1);
			else if (eventType == -2 || eventType == -4)
				moveSelection(1);
			else if (eventType == -5) {

				recordAnswer(selectedOption);

				// next question or now showing the result
				if (currentQuestion < questionCount - 1) {
					changeQuestion(1);
				} else {
					// After the last question this wraps currentQuestion to 0 and switches to the
					// letter view.
					changeQuestion(1); // to show the letterScreen after
										// choosing
					choosing = false;
					((GameCanvas)getCanvas()).clearSoftKeys();
					((GameCanvas)getCanvas()).setSoftKeys(GameCanvas.backLabel,
                            GameCanvas.doneLabel);
				}
			}
		} else {
			// In the letter view these keys change currentQuestion only.
			if (eventType == -3)
				changeQuestion(-1);
			else if (eventType == -4)
				changeQuestion(1);
		}
	}

	protected void handleCommand(int commandType, String label) {
		// -6 closes the screen from any state.
		if (commandType == -6)
			getCanvas().closeScreen(getScreenName());

		else if (choosing) {
			// The select soft key works the same as key -5.
			if (commandType == -7 && GameCanvas.selectLabel.equals(label)) {
				// A Simulated KEY_SELECT.
				handleKey(-5, 0);
			}
		} else if (commandType == -7 && GameCanvas.doneLabel.equals(label)) {
						
			// The result index is score / questionCount / 2, capped at the last entry. Example: 3
			// questions with a total of 9 give 9 / 3 / 2 = 1, and a total of 5 gives 0.
			showingResult = true;

			getCanvas().clearSoftKeys();
			getCanvas().setSoftKeys(GameCanvas.backLabel, null);
			
			((GameCanvas)getCanvas()).showDialog(resultTitle,
					resultContent[Math.min(resultContent.length-1, computeScore() / questionCount/2)]);
		}
	}

	private void submitScore() {
		// Passes the average score per question times two as one table entry. Example: 9 * 2 / 3 =
		// 6.
		GameScene.setSpeedTable(new int[][] { { 0, 0, 0, 0, computeScore() * 2 / questionCount, 100 } });
		GameScene.show(0, this, getCanvas(), true);
	}
}
