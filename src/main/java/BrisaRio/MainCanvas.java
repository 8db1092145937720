/*
 * Runs the whole game screen on a Nokia full-screen canvas. One background thread (run) ticks the
 * current state and paces repaints, while keyPressed and paint switch on the shared static state
 * field to drive the logo and title intro, the menu, the instruction and info pages, best times,
 * the confirm dialogs and play. setState is the single way to change screens: it blocks painting
 * during the switch, starts a round through startGame when entering GAME, and starts the thread
 * when none exists. Play is handed to a Board, whose tick result triggers the win or lose screen.
 * Best times, settings and a round in progress are packed into one byte stream kept in the
 * "Settings" record store.
 */
package BrisaRio;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

class MainCanvas
	extends FullCanvas implements Runnable {

	private static final String gameTitle = "Rubik's BrisaRio";
	
	private static final byte defaultLevel = 1;
	private static final byte maxSpeed = 3;
	private static final byte defaultDifficulty = 3;

	/**
	 * UI texts addressed by index. loadTexts can replace or extend any entry from the texts.txt
	 * resource. Entries 10..13 are the four difficulty names used by the menu and the best-times
	 * list, and 45 and 46 are the two instruction pages.
	 */
	static String[] strings = {
		"Continue", "New Game", "Instructions", "Best Times", "Speed", "Level", "Sound", "About",
		                "On", "Off", "Easy", "Normal", "Hard", "Master", "", "Select", "Back", "Exit", "More",
		"New Game", "Menu", "Time", "Clear", "", "", "Congratulations", "New Record!",
		"GAME OVER", "Info", "Version", ".", "Developed by","Published by", "", "presents",
		"", "Pause", "", "", "", "Quit Game!", "Reset Best Times!", "Are You sure?", "Yes", "No",
		"Break through the wall and reach the heart with your arrow.\n"+
		 "Players dissolve the wall by positioning the arrow shafts so"+
		 " that three or more balls with the same color adjoin.\n"+
		 "The trick is to dissolve the balls without cutting off your path to the heart.",
		"Controls:\n 1,2,3 = rotate colors\n 4,   6 = move rigth\n 7,   9 = move down\nHold down moving keys to accelerate"
	};


	/**
	 * Raw key codes of the soft keys. keyPressed also maps the FIRE game action outside play onto
	 * KEY_SOFT_LEFT, so it acts as Select.
	 */
	public static final int KEY_SOFT_LEFT = -6;
	public static final int KEY_SOFT_RIGHT = -7;
	public static final int KEY_FIRE = -5;

	private static Image sharedImage;
	private static Graphics currentGraphics;
	
	public static int screenWidth;
	public static int screenHeight;
	public static int centerX;
	public static int centerY;
	
	/**
	 * Number of paints that still owe a full-screen redraw. paint decrements it after each MENU,
	 * INFO or GAME frame. At 0, only the changing parts are drawn.
	 */
	public static int redrawCount;
	/**
	 * Cleared by setState while it switches state. paint draws nothing until it is set again.
	 */
	public static boolean ready;

	static final int COLOR_WHITE = 0xFFFFFF;
	static final int COLOR_RED = 0x800000;
	static final int COLOR_BLACK = 0;
	static final int COLOR_OFF_WHITE = 0xF8EEE4; // almost white (highlight)

	/**
	 * Palette for the "~x" line prefix in drawWrappedText. Entry 0 is left at 0, which is black.
	 */
	static int[] colorTable = new int[5];
	static {
		colorTable[1] = 0xF00000;
		colorTable[2] = 0x00F000;
		colorTable[3] = 0x0000F0;
		colorTable[4] = 0xA0A0A0; // gray

	}

	public static Font smallPlainFont =
		Font.getFont(
			Font.FACE_PROPORTIONAL,
			Font.STYLE_PLAIN,
			Font.SIZE_SMALL);
	public static Font smallBoldFont =
		Font.getFont(
			Font.FACE_PROPORTIONAL,
			Font.STYLE_BOLD,
			Font.SIZE_SMALL);
	public static Font plainFont =
		Font.getFont(
			Font.FACE_PROPORTIONAL,
			Font.STYLE_PLAIN,
			Font.SIZE_MEDIUM);
	public static Font boldFont =
		Font.getFont(
			Font.FACE_PROPORTIONAL,
			Font.STYLE_BOLD,
			Font.SIZE_MEDIUM);
	public static Font titleFont =
		Font.getFont(
			Font.FACE_PROPORTIONAL,
			Font.STYLE_BOLD,
			Font.SIZE_LARGE);

	/**
	 * When true, saveSettings splits its stream into 16-byte records through saveChunked. The
	 * constructor sets it to false.
	 */
	public static boolean useRecordChunks = false;
	
	/**
	 * Vertical padding added around text rows by the label bars, wrapped text and menu rows.
	 */
	public static int padding;
	public static int extraSpace;

	public static int headerHeight;
	public static int rowHeight;
	
	private static Font menuFont;
	private static Font statFont;

	/**
	 * Count of mandatory images that failed to load. loadResources turns a non-zero count into an
	 * exception.
	 */
	private static int loadErrors;

	private Thread gameThread;
	private boolean running;
	private boolean resourcesLoaded;

	/**
	 * Frame counter of the current screen, reset to 0 by setState. START, INSTRUCTIONS and INFO
	 * also use it as a page number or text position.
	 */
	public static int animFrame;
	/**
	 * In START, the loop counts ticks here and advances animFrame once the count passes animLimit.
	 * In INSTRUCTIONS it holds the start position within the second page.
	 */
	public static int stepCounter;
	public static int animLimit;
	private Image logoImage;
	private Image titleImage;
	private Image logoOverlay;
	private Image backImage;
	private Image headerImage;
	private Image rubiksImage;
	public static int backY;

	/**
	 * NONE as nextAction means continue: startGame then calls board.reset instead of starting a
	 * new level.
	 */
	private static final int NONE = -1;
	private static final int START = 0;
	private static final int TITLE = 1;
	private static final int GAME = 10;
	private static final int QUIT_CONFIRM = 11;
	private static final int RESET_CONFIRM = 12;
	private static final int RESULT = 13;

	/**
	 * MENU, INSTRUCTIONS, BEST_TIMES and INFO serve both as state values and as menu item ids.
	 * Items 2 and 3 are passed straight to setState.
	 */
	private static final int LOGO = 0;
	private static final int MENU = 1;
	private static final int INSTRUCTIONS = 2;
	private static final int BEST_TIMES = 3;
	private static final int SETTINGS = 4;
	private static final int OPTIONS = 5;
	private static final int PAUSE = 6;
	private static final int INFO = 7;

	private static Display screen;
	public static int state;
	public static int difficulty;

	public static final int BEST_COUNT = 4;
	/**
	 * Best time per difficulty, in the unit formatTime prints (600 per minute). A value of 0 or
	 * less means no time is recorded. These are stored as shorts.
	 */
	private int[] bestTimes = new int[BEST_COUNT];

	/**
	 * Elapsed play in milliseconds. It is saved in whole seconds, so fractions are lost across a
	 * save.
	 */
	public static long playTime;
	private int extraSetting;

	/**
	 * Argument that setState passes to startGame on entering GAME. 0 starts a new level, NONE
	 * continues, and -10 (which startGame leaves behind) re-enters without resetting the clock or
	 * the round flags.
	 */
	private static int nextAction;
	/**
	 * The value -1 makes the next GAME paint set this to now minus playTime, so the clock resumes
	 * from the stored time.
	 */
	private static long startTime;
	private static long frameStart;

	private static int lastTime;
	/**
	 * Shared by paint and keyPressed. It holds the text position where the last instruction page
	 * stopped, the number of recorded best times, or the last INFO page number.
	 */
	private static int visibleCount;
	/**
	 * True when no round is in progress: either the menu without Continue, or the result screen. A
	 * round is saved only while this is false.
	 */
	public static boolean idle;
	public static boolean newRecord;
	public static boolean won;
	
	private Board board;
	private Image winImage;
	private Image tmpImage;
	private Image extraImage;
	private SpriteSheet roseSprite = new SpriteSheet();

	private static Image boardPic;
	private static Image decoImage;
	public static int boardX;
	public static int boardY;
	
	private long frameTime;
	private long frameDelay;

	/**
	 * Filled by drawWrappedText with each line's start index, plus one entry past the last line.
	 */
	private int[] lineStarts = new int[16];
	private int lineCount;
	
	private DirectGraphics directGraphics;
	private short[] pixels;
	private boolean transparent = true;
	private int imageW;
	private int imageH;
	private Image spriteImage;

	/**
	 * Vertical positions on the win screen for the win image, the rose and the time box.
	 */
	private int[] textY = new int[3];

	private String timeText;

	private String[] menuItems;
	/**
	 * Set to 1 when the menu has 7 slots, so item id 0 (Continue) has no slot. An item id equals
	 * its array index plus this offset.
	 */
	private int menuOffset;
	private int menuCount;
	private int visibleRows;
	/**
	 * selected is the array index of the highlighted row. firstRow is the index shown in the top
	 * visible row.
	 */
	private int selected;
	private int firstRow;

	private String subtitle;

	private int headerArea;
	private int menuAreaH;
	private int menuMarginY;
	private int highlightY;
	
	private Font itemFont;
	private int rowStride;
	private int textOffset;
	private int valueX;
	private int menuPanelH;
	private Image cursorImage;
	private int itemX;
	private int cursorW;
	/**
	 * Set whenever item text or selection changes. drawMenu repaints the rows only while this is
	 * set.
	 */
	private boolean dirty;
	
	private static final String SETTINGS_STORE_NAME = "Settings";

	/**
	 * Next record id to write or read. Record store ids start at 1.
	 */
	private static int recordIndex;


	/**
	 * Prepares only the fonts, header size and intro images. Everything else is loaded by
	 * loadResources the first time run is entered.
	 */
	public MainCanvas(Display display) {
		MainCanvas.screen = display;

		MainCanvas.screenWidth = getWidth();
		MainCanvas.screenHeight = getHeight();
		MainCanvas.centerX = MainCanvas.screenWidth / 2;
		MainCanvas.centerY = MainCanvas.screenHeight / 2;
		state = START;
		animLimit = 5;
		useRecordChunks = false;

		padding = 0;
		// Screens taller than 160 pixels get the medium bold font for menus and bars. Row and
		// header height both follow that font.
		menuFont = screenHeight>160 ? boldFont : smallBoldFont;
		headerHeight = menuFont.getHeight()+1;
		rowHeight = headerHeight;
		extraSpace = 3;
		logoImage = loadImage("wlogo");
		logoOverlay = loadImage("wlogo0");
		rubiksImage = loadImage("rubiks");
		// The medium header is tried only on screens at least 95 pixels high, with the small one
		// as fallback. Whichever loads sets headerHeight.
		if(screenHeight>=95) {
			headerImage = loadImage("hdrm");
		} 
		if(headerImage == null) {
			headerImage = loadImage("hdrs");
		}
		if(headerImage!=null) {
			headerHeight = headerImage.getHeight();
		}
		titleImage = loadImage("title");
		// Failed intro images are forgiven here, so only the images loaded later make
		// loadResources fail.
		loadErrors = 0;
		screen.setCurrent(this);
	}

	
	/**
	 * Writes one record at recordIndex, then advances it, so successive calls fill ids 1, 2, 3 and
	 * so on. When the store holds fewer records than the index, the data is appended; otherwise
	 * that record is overwritten. For example, a new store has 0 records, so index 1 is added.
	 * Errors are dropped.
	 */
	private void saveRecord(RecordStore store, byte[] recordData) {
		try {
			int numRecords = store.getNumRecords();
			if (numRecords < recordIndex) {
				store.addRecord(recordData, 0, recordData.length);
			} else {
				store.setRecord(recordIndex, recordData, 0, recordData.length);
			}
			recordIndex++;
		} catch (Exception e) {
		}
	}

	/**
	 * Data of at most 16 bytes goes into a single record. Longer data is cut into 16-byte pieces
	 * with a shorter tail, each in its own record. For example, 40 bytes become 16, 16 and 8 bytes
	 * in ids 1, 2 and 3, which loadSettings joins back in order.
	 */
	private void saveChunked(RecordStore store, byte[] data) {
		byte[] recordData;
		int length;
		if ((length = data.length) <= 16) {
			saveRecord(store, data);
			return;
		}
		recordData = new byte[16];
		for (int i = 0; i < length; i += recordData.length) {
			if (length - i < 16) {
				recordData = new byte[length - i];
			}
			System.arraycopy(data, i, recordData, 0, recordData.length);
			saveRecord(store, recordData);
		}
	}


	SpriteSheet makeLabel(String text) {
		SpriteSheet label;
		Graphics graphics;
		label = new SpriteSheet();
		label.frameWidth = smallBoldFont.stringWidth(text) + 7;
		label.frameHeight = smallBoldFont.getHeight() + 2;
		label.image = 
			Image.createImage(label.frameWidth, label.frameHeight);
		graphics = label.image.getGraphics();
		graphics.setColor(COLOR_WHITE);
		graphics.fillRect(0, 0, label.frameWidth, label.frameHeight);
		graphics.setColor(COLOR_BLACK);
		graphics.drawString(text, label.frameWidth / 2, 1,
			Graphics.TOP | Graphics.HCENTER);
		return label;
	}


	/**
	 * Rebuilds the item array. Idle gives 7 slots, which sets menuOffset to 1, so setMenuItem
	 * drops the Continue entry (id 0). Otherwise there are 8 slots for ids 0..7.
	 * updateSettingsText fills ids 4..6, and the selection starts on the first shown item.
	 */
	private void initMenu(boolean idle) {
		MainCanvas.idle = idle;
		menuItems = new String[idle ? 7 : 8];
		computeMenuLayout();
		setMenuItem(0, strings[0]);
		setMenuItem(1, strings[1]);
		setMenuItem(INSTRUCTIONS, strings[2]);
		setMenuItem(BEST_TIMES, strings[3]);
		setMenuItem(INFO, strings[7]);
		updateSettingsText();
		selectItem(menuOffset);
	}


	/*
	 * Handle completed game
	 */
	private void updateBestTime() {
		clearCache();
		// The board converts the millisecond playTime into the value kept per difficulty and
		// printed by formatTime.
		lastTime = board.toTenths(playTime);
		timeText = formatTime(lastTime);
		// A record is set when the time beats the stored one, or when no positive time is stored
		// for this level. For example, stored 0 and new 512 makes 512 the record. newRecord later
		// drives the record sprite in paint.
		if (newRecord = (lastTime < bestTimes[board.level] || bestTimes[board.level] <= 0)) {
			bestTimes[board.level] = lastTime;
		}
	}


	/**
	 * Swaps only the style and keeps the face and size of the current font.
	 */
	void setFontStyle(Graphics graphics, int style) {
		Font font;
		font = graphics.getFont();
		graphics.setFont(Font.getFont(font.getFace(), style, font.getSize()));
	}



	/**
	 * Clears the whole screen to white and draws the back picture at the bottom, except on the
	 * GAME screen while the board is in state 100. A title is drawn in red at the top, with the
	 * colour left black afterwards. Without a title, the colour stays red for the caller.
	 */
	private void drawBackground(Graphics graphics, String title) {
		graphics.setClip(0, 0, screenWidth + 1, screenHeight + 1);
		graphics.setColor(COLOR_WHITE);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		graphics.setColor(COLOR_RED);
		if ((state != GAME || board.state != 100) &&
			backImage != null) {
			graphics.drawImage(backImage, centerX, backY,
				Graphics.TOP | Graphics.HCENTER);
		}
		if (screenHeight >= 120) {
			graphics.setFont(boldFont);
			if (title != null) {
				graphics.drawString(title, centerX, 3,
					Graphics.TOP | Graphics.HCENTER);
				graphics.setColor(COLOR_BLACK);
			}
		} else {
			graphics.setFont(smallBoldFont);
			if (title != null) {
				graphics.drawString(title, centerX, padding,
					Graphics.TOP | Graphics.HCENTER);
				graphics.setColor(COLOR_BLACK);
			}
		}
	}



	/**
	 * Also called with null when opening failed. The resulting exception is ignored like any
	 * other.
	 */
	private void closeStore(RecordStore store) {
		try {
			store.closeRecordStore();
		} catch (Exception ignore) {
		}
	}


	/*
	 * Draw image and manipulate pixels if necessary
	 */
	void drawSprite(int x, int y, int anim) {
		int alpha;
		int offsetX;
		int offsetY;
		alpha = 0;
		// A sprite without usable pixel data blinks: it is drawn only while the low 4 bits of anim
		// are 0..5 out of 16.
		if (transparent) {
			if ((anim & 0xf) <= 5) {
				currentGraphics.drawImage(spriteImage, x, y,
					Graphics.VCENTER | Graphics.HCENTER);
			}
			return;
		}
		offsetX = x - imageW / 2;
		offsetY = y - imageH / 2;
		// Bits 4..5 of anim pick the phase and the low 4 bits the step, giving a 4-bit alpha. For
		// example, anim 0x23 means fade out with alpha 15-3=12. Phase 0x30 leaves the alpha at 0.
		switch (anim & 0x30) {
			case 0: // fade in
				alpha = anim & 0xf;
				break;
			case 0x10:  // hold full
				alpha = 0xf;
				break;
			case 0x20: // fade out
				alpha = 0xf - (anim & 0xf);
				break;
			default:
				break;
		}
		// Every non-black pixel gets the new alpha over its unchanged 12-bit colour, and black
		// pixels become fully clear. The array is rewritten in place, so repeated calls never
		// compound the alpha.
		for (int i = 0; i < pixels.length; i++) {
			if ((pixels[i] & 0xfff) != 0) {
				pixels[i] = (short) ((alpha << 12) | (pixels[i] & 0xfff));
			} else {
				pixels[i] = 0;
			}
		}
		DirectUtils.getDirectGraphics(currentGraphics).drawPixels(pixels, true, 0,
			imageW, offsetX, offsetY,
			imageW, imageH, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
	}


	/**
	 * Stacks up to two texts and two images, centred vertically. bottom acts as the area height:
	 * the free space is bottom minus the item heights. Gaps are that space divided by the item
	 * count minus one, capped at 5. For example, 100 minus 70 with three items gives gap 15,
	 * capped to 5, and a start of top+(30-10)/2.
	 */
	private void drawColumn(Graphics graphics, int top, int bottom, String text1,
		Image image1, Image image2, String text2) {
		int posY;
		int minGap = padding * 2;
		int rowH = graphics.getFont().getHeight() + minGap;
		int img1H = 0;
		int img2H = 0;
		int text1H = 0;
		int text2H = 0;
		int gap = 0;
		int available = 0;
		int count = 0;
		if (text1 != null && text1.length() > 0) {
			text1H = rowH;
			count++;
		}
		if (image1 != null) {
			img1H = image1.getHeight();
			count++;
		}
		if (image2 != null) {
			img2H = image2.getHeight();
			count++;
		}
		if (text2 != null && text2.length() > 0) {
			text2H = rowH;
			count++;
		}
		if (count > 0) {
			available = bottom - (text1H + img1H + img2H + text2H);
			if (--count > 0 && (gap = available / count) > 5) {
				gap = 5;
			}
			posY = top + (available - count * gap) / 2;
			if (text1H != 0) {
				drawWrappedText(graphics, text1, 0, centerX, posY + text1H,
					screenWidth, screenHeight, 1,
					Graphics.BOTTOM | Graphics.HCENTER);
				posY += text1H + gap;
			}
			if (img1H != 0) {
				graphics.drawImage(image1, centerX, posY,
					Graphics.TOP | Graphics.HCENTER);
				posY += img1H + gap;
			}
			if (img2H != 0) {
				graphics.drawImage(image2, centerX, posY,
					Graphics.TOP | Graphics.HCENTER);
				posY += img2H + gap;
			}
			if (text2H != 0) {
				drawWrappedText(graphics, text2, 0, centerX, posY,
					screenWidth, screenHeight, 1,
					Graphics.TOP | Graphics.HCENTER);
			}
		}
	}



	/**
	 * Grows the decoration picture with anim and overlays a rose sprite frame. After a win, the
	 * board picture is drawn first.
	 */
	private void drawRose(Graphics graphics, int anim, int x, int y, int anchor) {
		int scale;
		int left;
		int top;
		int right;
		int bottom;
		int width;
		int height;
		if (won && boardPic != null) {
			graphics.drawImage(boardPic, x, y, anchor);
		}
		if (decoImage != null) {
			// Frames above 21 show the full picture: scale then reaches 16, and width*scale/32
			// doubled by the clip equals the picture width.
			if (anim > 21) {
				anim = 21;
			}
			height = decoImage.getHeight();
			// Without VCENTER, y is moved down half the picture height, so the centred drawing
			// lines up with a top anchor.
			if ((anchor & Graphics.VCENTER) == 0) {
				y += height / 2;
			}
			if (anim > 5) {
				// grow the picture with the animation
				scale = anim - 5;
				width = decoImage.getWidth() * scale / 32;
				height = height * scale / 32;
				left = x - width;
				top = y - height;
				graphics.setClip(left, top, width * 2, height * 2);
				graphics.drawImage(decoImage, x, y, Graphics.VCENTER |
					Graphics.HCENTER);
				// While the picture is still growing, a board sprite marks each corner of the
				// clip.
				if (scale < 16) {
					board.drawSprite(graphics, left, top, 7);
					board.drawSprite(graphics, left, bottom = top + height * 2 -
						Board.cell, 7);
					board.drawSprite(graphics, right = left + width * 2 - Board.cell,
						top, 7);
					board.drawSprite(graphics, right, bottom, 7);
				}
			}
			// The rose frame is anim/2 with anim capped at 7, so it runs through frames 0..3.
			if (anim > 7) {
				anim = 7;
			}
			roseSprite.drawClipped(graphics,
				x, y, anim / 2);
			graphics.setClip(0, 0, screenWidth, screenHeight);
		}
	}


	/**
	 * Puts the question just above the centre line and strings[42] just below it. Yes
	 * (strings[43]) goes on the left soft key and No (strings[44]) on the right, matching the
	 * RESET_CONFIRM and QUIT_CONFIRM handling in keyPressed.
	 */
	public void drawConfirmScreen(Graphics graphics, String question) {
		drawBackground(graphics, null);
		if (headerImage != null) {
			graphics.drawImage(headerImage, centerX, 2,
				Graphics.TOP | Graphics.HCENTER);
		}
		graphics.setFont(itemFont);
		drawWrappedText(graphics, question, 0, centerX, centerY,
			screenWidth, centerY - headerHeight/3, 1,
			Graphics.BOTTOM | Graphics.HCENTER);
		graphics.setColor(COLOR_BLACK);
		drawWrappedText(graphics, strings[42], 0, centerX, centerY + headerHeight/3,
			screenWidth, centerY, 1, Graphics.TOP | Graphics.HCENTER);
		drawLabelBar(graphics, strings[43], 1);
		drawLabelBar(graphics, strings[44], 0);
	}


	private void drawLabelBar(Graphics graphics, String text, int y) {
		drawLabelBarBox(graphics, text, y, true);
	}


	/**
	 * A y of 0 puts the bar at the bottom right and 1 at the bottom left. Any other value centres
	 * the bar horizontally with its bottom at that y, because rowHeight is subtracted in every
	 * case.
	 */
	private void drawLabelBarBox(Graphics graphics, String text, int y, boolean redBar) {
		int barWidth = menuFont.stringWidth(text) + 1;
		int x = 0;
		switch (y) {
			case 0:
				x = screenWidth - barWidth;
				y = screenHeight;
				break;
			case 1:
				x = 0;
				y = screenHeight;
				break;
			default:
				x = centerX - barWidth / 2;
				break;
		}
		y -= rowHeight;
		// Red bars have near-white text; the other style is white with red text.
		if (redBar) {
			graphics.setColor(COLOR_RED);
			graphics.fillRect(x, y, barWidth, rowHeight);
			graphics.setColor(COLOR_OFF_WHITE);
		} else {
			graphics.setColor(COLOR_WHITE);
			graphics.fillRect(x, y, barWidth, rowHeight);
			graphics.setColor(COLOR_RED);
		}
		graphics.setFont(menuFont);
		graphics.drawString(text, x + 1, y + padding + 1,
			Graphics.TOP | Graphics.LEFT);
	}


	/* Draw (wrapped) text starting at index.
	 * A line starting with "~x" changes style and color: x{0..9} plain,
	 *   x{a..j} bold, any other x italic; the offset of x selects the palette color.
	 * Returns the text position where painting was stopped.
	 */

	private int drawWrappedText(Graphics graphics, String text, int index,
		int x, int y, int width, int height, int lineH, int anchor) {

		// The first pass only measures: it breaks the text into lines at spaces and newlines and
		// records where each line starts. The second pass draws them.
		Font font = graphics.getFont();
		int lineHeight = font.getHeight() + padding * 2;
		int textLength = text.length();
		int remaining = height;
		int lineEnd = -1;
		int wordEnd;
		int[] starts = lineStarts;
		int lineStart = index;
		starts[0] = index;
		lineCount = 0;
		while (index < textLength) {
			// lineEnd caches the next newline until a line is finished. It is reset to -1 when a
			// line closes, so the search restarts from the new line start.
			if (lineEnd < 0 && (lineEnd = text.indexOf("\n", lineStart)) < 0) {
				lineEnd = textLength;
			}
			if ((wordEnd = text.indexOf(" ", index)) < 0) {
				wordEnd = textLength;
			}
			// The candidate line grows one word at a time, from lineStart to the end of the
			// current word, never beyond the newline.
			if (wordEnd > lineEnd) {
				wordEnd = lineEnd;
			}
			String line = text.substring(lineStart, wordEnd);
			if (line.startsWith("~")) {
				char control = line.charAt(1);
				if (control >= '0' && control <= '9') {
					font = Font.getFont(font.getFace(), Font.STYLE_PLAIN, font.getSize());
				} else if (control >= 'a' && control <= 'j') {
					font = Font.getFont(font.getFace(), Font.STYLE_BOLD, font.getSize());
				} else {
					font = Font.getFont(font.getFace(), Font.STYLE_ITALIC, font.getSize());
				}
				line = line.substring(2);
			}
			// When the candidate fits, index moves past the separator and the next word is tried,
			// unless a newline or the end of text was reached. When it does not fit, index still
			// points at the current word, so the line breaks before it.
			if (font.stringWidth(line) - 1 <= width) {
				if ((index = wordEnd + 1) < textLength && wordEnd < lineEnd) {
					continue;
				}
				lineEnd = -1;
			}
			// Each line drawn later is the range up to one before the next start, which drops the
			// separator.
			starts[++lineCount] = index;
			lineStart = index;
			remaining -= lineHeight;
			// Stops when another line plus the extra gap lineH would not fit. The returned index
			// then tells the caller where to continue on the next page.
			if (remaining < lineHeight + lineH || index >= textLength) {
				break;
			}
			remaining -= lineH;
		}
		// used is the height the lines take. It lets VCENTER and BOTTOM anchors shift the block up
		// by half or all of it, before each line is drawn top-anchored.
		int used = height - remaining;
		int linePos = y;
		if ((anchor & Graphics.VCENTER) != 0) {
			linePos -= used / 2;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			linePos -= used;
		}
		int lineStep = lineH + lineHeight;
		anchor = (anchor & (Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER)) | Graphics.TOP;
		for (int i = 0; i < lineCount; i++) {
			String line = text.substring(starts[i],
				starts[i + 1] - 1);
			if (line.startsWith("~")) {
				Font font2 = graphics.getFont();
				// For example, "~b" selects bold and palette entry 1, and "~3" selects plain and
				// entry 3. The font and colour remain set on graphics for the lines after it.
				int control = line.charAt(1);
				if (control >= '0' && control <= '9') {
					graphics.setFont(Font.getFont(font2.getFace(), Font.STYLE_PLAIN,
						font2.getSize()));
					control -= '0';
				} else if (control >= 'a' && control <= 'j') {
					graphics.setFont(Font.getFont(font2.getFace(), Font.STYLE_BOLD,
						font2.getSize()));
					control -= 'a';
				} else {
					graphics.setFont(Font.getFont(font2.getFace(),
						Font.STYLE_ITALIC, font2.getSize()));
					control -= 'A';
				}
				graphics.setColor(colorTable[control]);
				graphics.drawString(line.substring(2), x, linePos, anchor);
			} else {
				graphics.drawString(line, x, linePos, anchor);
			}
			linePos += lineStep;
		}
		return index;
	}


	/**
	 * The order matters. loadSettings writes into the board, so the board must exist before it.
	 * layoutMenu ends in initMenu, which reads board.speed. An exception makes run show an error
	 * form instead of starting the loop.
	 */
	private void loadResources() throws Exception {

		
		resourcesLoaded = false;
		loadTexts("texts.txt", strings);

		boardY = 0;
		backY = screenHeight;
		// The back picture is aligned to the bottom edge. Without it, backY stays at the screen
		// height.
		if ((backImage = loadImageOptional("mback", false)) != null) {
			backY = screenHeight - backImage.getHeight();
		}
		if ((boardPic = loadImageOptional("pic1", false)) != null) {
			boardY = boardPic.getHeight();
		}

		board = new Board();
		// In board mode 4, the board picture is centred half a cell right of centre, and
		// vertically in the space above the board when there is any.
		if (boardPic != null && 
			board.mode == 4) {
			boardX = centerX + Board.cell / 2;
			if ((boardY = Board.originY - board.gap - boardY) > 0) {
				boardY /= 2;
			} else {
				boardY = 0;
			}
		}
		decoImage = loadImageOptional("pic2", false);
				
		roseSprite.loadImage("rose", 4);
		roseSprite.setOffset(-13, -20);
		loadSettings();
		layoutMenu();
		if (loadErrors > 0) {
			throw new Exception("Could not load componenst");
		} else {
			resourcesLoaded = true;
		}
	}


	static Image loadImage(String filename) {
		return loadImageOptional(filename, true);
	}


	/**
	 * Resources are read as "/name.png". A failed load returns null, and counts as an error only
	 * when mandatory.
	 */
	static Image loadImageOptional(String filename, boolean mandatory) {
		Image image = null;
		try {
			image =
				Image.createImage("/" + filename + ".png");
		} catch (IOException e) {
			if (mandatory) {
				loadErrors++;
			}
		}
		return image;
	}


	public void hideNotify() {
		// Owes two full redraws for when the canvas is shown again.
		redrawCount = 2;
		// After stopGame the MIDlet is ending: the host's last hide must not start the loop again.
		if (running) {
			Game.pauseGame();
		}
	}


	/**
	 * Copies the image onto a black background and reads it back as 4444 ARGB pixels for the
	 * fading done by drawSprite.
	 */
	void setSprite(Image image, String name) {
		Graphics g2;
		SpriteSheet label;
		try {
			transparent = true;
			spriteImage = image;
			imageW = image.getWidth();
			imageH = image.getHeight();
			g2 = Image.createImage(imageW, imageH).getGraphics();
			g2.setColor(COLOR_BLACK);
			g2.fillRect(0, 0, imageW, imageH);
			directGraphics = DirectUtils.getDirectGraphics(g2);
			directGraphics.drawImage(image, 0, 0,
				Graphics.TOP | Graphics.LEFT, 0);
			pixels = new short[imageW *
				imageH];
			directGraphics.getPixels(pixels, 0, imageW, 0, 0,
				imageW, imageH, DirectGraphics.TYPE_USHORT_4444_ARGB);
			// A first pixel of all ones marks the image as one to draw directly, with blinking
			// instead of fading.
			transparent = pixels[0] == -1;
		} catch (Exception e) {
			label = makeLabel(name);
			spriteImage = label.image;
			imageW = label.frameWidth;
			imageH = label.frameHeight;
		}
	}


	/*
	 * show result
	 */
	private void showResult(boolean won) {
		// A loss only loads the lose sprite. A win also lays out the win image, the rose and the
		// time box in textY.
		int decoHeight;
		int tmpHeight;
		int imageHeight;
		idle = true;
		MainCanvas.won = won;
		redrawCount = 2;
		animFrame = 0;
		if (!won) {
			setSprite(loadImage("lose"), strings[27]);
			return;
		}
		setSprite(loadImage("nhs"), strings[26]);
		tmpHeight = 0;
		if ((winImage = loadImageOptional("win", false)) != null) {
			tmpHeight = winImage.getHeight();
		}
		decoHeight = 0;
		if (decoImage != null) {
			decoHeight = decoImage.getHeight();
		}
		imageHeight = spriteImage.getHeight();
		// When everything cannot fit, the win image is pushed off screen. For example, with height
		// 128, decoration 60, sprite 20 and win image 50: 130 > 128, so textY[2]=(128-60-20)/3=16,
		// the rose goes to 64-16=48, and the time to 128-16-10=102.
		if (tmpHeight + decoHeight + imageHeight > screenHeight) {
			textY[0] = -1000;
			if ((textY[2] = (screenHeight - decoHeight - imageHeight) / 3) <= 0) {
				textY[2] = 0;
				textY[1] = decoHeight / 2;
			} else {
				textY[1] = centerY - textY[2];
			}
			textY[2] = screenHeight - textY[2] - imageHeight / 2;
		} else {
			tmpHeight = decoHeight / 2;
			textY[0] = (centerY - tmpHeight) / 2;
			textY[1] = centerY;
			textY[2] = screenHeight - textY[0];
		}
	}


	/**
	 * Sizes the menu area from the screen. The space below the header, minus the soft-key row,
	 * gets the larger bold font once it is 100 pixels or more. visibleRows is how many rows of
	 * rowStride fit under the header.
	 */
	private void layoutMenu() {

		headerArea = headerHeight;
		if(headerImage!=null) {
			headerArea += headerArea/3; // header + ~ 1/3 margin
			subtitle = null;
		} else {
			subtitle = "--- " + gameTitle + " ---";
		}
		itemFont = smallBoldFont;
		textOffset = 1;
		menuAreaH = screenHeight - rowHeight;
		if(menuAreaH>=100) {
			itemFont = boldFont;
			textOffset = 2;
		}
		textOffset += padding;
		rowStride = itemFont.getHeight() + 2*textOffset;
		visibleRows = (menuAreaH-headerArea)/rowStride;
		cursorW = Board.cell+1;
		itemX = cursorW;
		cursorImage = null;

		initMenu(idle);
	}


	/**
	 * Negative codes other than the soft keys become game actions. Digit keys stay positive and
	 * reach the menu as numbers.
	 */
	public void keyPressed(int keyCode) {
		if(keyCode<0 && keyCode!=KEY_SOFT_LEFT && keyCode!=KEY_SOFT_RIGHT) {

			int gameAction = getGameAction(keyCode);

			switch(gameAction) {

			case UP:
			case LEFT:
			case RIGHT:
			case DOWN:
				keyCode = gameAction;
				break;
			case FIRE:
				if(state != GAME) {
					keyCode = KEY_SOFT_LEFT;
					break;
				}
				keyCode = gameAction;
				break;
			default:
				break;
			}
		}
		switch (state) {
			// The first key in the intro skips the logo and jumps to the title frame. Once the
			// title has shown for a couple of ticks, a key opens the menu.
			case START:
				if (animFrame < 3) {
					logoImage = null;
					stepCounter = 0;
					animFrame = 3;
					repaint();
				} else if (stepCounter > 1) {
					goToMenu();
				}
				return;
			// The selected index includes menuOffset, so it matches the item ids used in initMenu.
			case MENU:
				if (keyCode == KEY_SOFT_LEFT) {
					int item = getSelectedIndex();
					switch (item) {
						case 0: // continue
							nextAction = NONE;
							setState(GAME);
							break;
						case 1: // new game
							nextAction = 0;
							setState(GAME);
							break;
						case 2:
						case 3:
							setState(item);
							break;
						case 4: // speed
							// Speed cycles through 1..5.
							if (++board.speed > 5) {
								board.speed = 1;
							}
							updateSettingsText();
							break;
						// Difficulty cycles through 0..3, one per best-time slot.
						case 5: // level
							if (++difficulty >= BEST_COUNT) {
								difficulty = 0;
							}
							// Changing the level during a round marks the game idle and drops the
							// Continue entry, while the selection is kept on the level item.
							if (!idle) {
								initMenu(true);
								selectItem(5);
								break;
							}
							updateSettingsText();
							break;
						case 6: // sound
							Game.soundEnabled = !Game.soundEnabled;
							updateSettingsText();
							break;
						case 7: // about
							showInfo();
							break;
						default:
							break;
					}
				} else {
					handleMenuKey(keyCode);
				}
				repaint();
				return;
			// More pages through the first text from where the last paint stopped. Past its end,
			// animFrame 1000 switches paint to the second text, with stepCounter as the start
			// position. Past that, the info screen opens.
			case INSTRUCTIONS:
				if (keyCode == KEY_SOFT_LEFT) {
					if (animFrame != 1000) {
						if ((animFrame = visibleCount) >=
							strings[45].length()) {
							animFrame = 1000;
							stepCounter = 0;
						}
					} else if ((stepCounter = visibleCount) >= strings[46].length()) {
						showInfo();
					}
					repaint();
					return;
				}
				// fall through
			case INFO:
				// More steps to the next info page while one remains. Keys other than the soft
				// keys fall through until the right soft key reaches goToMenu below.
				if (keyCode == KEY_SOFT_LEFT) {
					if (animFrame < visibleCount) {
						++animFrame;
						redrawCount = 1;
						repaint();
					}
					return;
				}
				// fall through
			case BEST_TIMES:
				// Clear asks for confirmation only when at least one time is recorded.
				if (keyCode == KEY_SOFT_LEFT) {
					if (visibleCount > 0) {
						setState(RESET_CONFIRM);
					}
					return;
				}
				break;
			case GAME:
				// On the result screen, a soft key or FIRE first leaves board state 100 for 300.
				// In state 200 or 300, the right soft key returns to the menu and the other keys
				// start a new level.
				if (idle) {
					if (keyCode == KEY_SOFT_LEFT ||
						keyCode == KEY_SOFT_RIGHT || keyCode == FIRE) {
						if (board.state == 100) {
							board.state = 300;
							redrawCount = 2;
							repaint();
							return;
						}
						if (board.state == 200 ||
							board.state == 300) {
							if (keyCode == KEY_SOFT_RIGHT) {
								endGame(true);
							} else {
								nextAction = 0;
								setState(GAME);
							}
							clearSprites();
						}
					}
					return;
				}
				// During play, every key except the soft keys goes to the board. A soft key ends
				// the round, which saves it and returns to the menu.
				if (keyCode != KEY_SOFT_LEFT && keyCode != KEY_SOFT_RIGHT) {
					try {
						board.onKeyPressed(keyCode);
					} catch (Exception e) {
					}
					return;
				}
				endGame(true);
				return;
			case QUIT_CONFIRM:
				break;
			case RESET_CONFIRM:
				if (keyCode == KEY_SOFT_LEFT) {
					for (int i = 0; i < BEST_COUNT; i++) {
						bestTimes[i] = 0;
					}
					saveSettings();
					setState(BEST_TIMES);
					return;
				}
				if (keyCode == KEY_SOFT_RIGHT) {
					setState(BEST_TIMES);
				}
				return;
			default:
				return;
		}
		// Reached only from QUIT_CONFIRM, and from the right soft key on the information screens.
		// Yes quits and the right soft key returns to the menu.
		if (keyCode == KEY_SOFT_LEFT) {
			Game.exitGame();
			return;
		}
		if (keyCode == KEY_SOFT_RIGHT) {
			goToMenu();
		}
	}


	public void keyReleased(int key) {
		if (state == GAME) {
			board.onKeyReleased(key);
		}
	}


	/**
	 * Ends the loop, releases the display, and saves the settings and any round in progress.
	 */
	public void stopGame() {
		running = false;
		screen.setCurrent(null);
		endGame(false);
	}


	void clearSprites() {
		winImage = null;
		spriteImage = null;
		pixels = null;
	}

	/**
	 * Frees the intro images before the menu. The info screen reloads only the two it needs.
	 */
	private void goToMenu() {
		animFrame = 1000;
		rubiksImage = null;
		logoOverlay = null;
		titleImage = null;
		logoImage = null;
		setState(MENU);
	}

	/**
	 * Reads records 1..19 until one is missing and joins them into one stream. The layout is: four
	 * shorts of best times, sound flag, difficulty, speed, one more byte, and a flag that is
	 * followed by seconds played and the board data. Out-of-range values keep their defaults. Any
	 * read error stops reading, leaving what was read so far.
	 */
	private void loadSettings() {
		RecordStore settingsStore = null;
		idle = true;
		playTime = 0L;
		difficulty = 0;
		try {
			settingsStore = RecordStore.openRecordStore(SETTINGS_STORE_NAME, false);
			byte value;
			byte[] recordBuffer;
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			recordIndex = 1;
			while (recordIndex < 20) {
				try {
					recordBuffer = settingsStore.getRecord(recordIndex);
					output.write(recordBuffer);
				} catch (Exception ignore) {
					break;
				}
				recordIndex++;
			}
			DataInputStream dataStream = new DataInputStream(
				new ByteArrayInputStream(output.toByteArray()));
			bestTimes[0] = dataStream.readShort();
			bestTimes[1] = dataStream.readShort();
			bestTimes[2] = dataStream.readShort();
			bestTimes[3] = dataStream.readShort();
			Game.soundEnabled = dataStream.readBoolean();
			if ((value = dataStream.readByte()) >= 0 &&
				value < BEST_COUNT) {
				difficulty = value;
			}
			board.level = difficulty;
			if ((value = dataStream.readByte()) > 0 && value <= 5) {
				board.speed = value;
			}
			extraSetting = dataStream.readByte();
			if (dataStream.readBoolean()) {
				playTime = dataStream.readInt() * 1000;
				idle = !board.load(dataStream);
			}
		} catch (Exception e) {
		}
		closeStore(settingsStore);
	}


	/**
	 * Skips the first byte, reads the rest into a 1000-byte buffer, and overwrites its first two
	 * bytes with the remaining length, so readUTF decodes the file from its fourth byte on.
	 */
	String loadTexts(String filename, String[] resourceTextArray) {
		try {
			InputStream stream = getClass().getResourceAsStream("/" + filename);
			byte[] buffer = new byte[1000];
			stream.read();
			int bytesRead = Game.readAll(stream, buffer) - 2;
			stream.close();
			// replace the first two bytes by the UTF length
			buffer[0] = (byte) (bytesRead >> 8);
			buffer[1] = (byte) bytesRead;
			DataInputStream dataStream = new DataInputStream(
				new ByteArrayInputStream(buffer));
			String allTexts = dataStream.readUTF();
			int textIndex = -1;
			// Each entry is a two-digit index followed by text up to a carriage return. The byte
			// after the return is skipped by the loop step. For example, "05Level" sets
			// strings[5]. Consecutive lines with the same index are joined with "\n". Unparsable
			// positions are skipped.
			for (int i = 0; i < allTexts.length(); i++) {
				try {
					int index = Integer.parseInt(allTexts.substring(i, i + 2));
					i += 2;
					int endPos;
					if ((endPos = allTexts.indexOf("\r", i)) < 0) {
						endPos = allTexts.length();
					}
					if (index < resourceTextArray.length) {
						if (index == textIndex) {
							resourceTextArray[index] = resourceTextArray[index] +
								"\n" + allTexts.substring(i, endPos);
						} else {
							resourceTextArray[index] = allTexts.substring(i, endPos);
						}
						textIndex = index;
					}
					i = endPos + 1;
				} catch (Exception e) {
				}
			}
			return null;
		} catch (Exception e) {
			System.out.println("TxtErr: " + e.toString());
		}
		return null;
	}


	/**
	 * Centres the visible rows in the menu area. The value column sits 5 pixels from the edge when
	 * a scroll bar is needed; otherwise it leaves room for the right cursor.
	 */
	private void computeMenuLayout() {
		menuOffset = (menuCount = menuItems
			.length) <= 7 ? 1 : 0;
		menuPanelH = Math.min(menuCount, visibleRows) * rowStride;
		menuMarginY = (menuAreaH - headerArea - menuPanelH)/2;
		valueX = screenWidth - (menuCount > visibleRows ? 5 : itemX);
	}


	private int getSelectedIndex() {
		return selected + menuOffset;
	}


	/**
	 * Returns 0 when the key was handled here and the key otherwise. UP and DOWN wrap around.
	 * Digit keys jump to that item id when it is shown.
	 */
	private int handleMenuKey(int key) {
		switch (key) {
			case KEY_SOFT_RIGHT:
				setState(QUIT_CONFIRM);
				return 0;
			case UP:
				if (--selected < 0) {
					selected =
						menuCount - 1;
				}
				scrollTo(selected);
				return 0;
			case DOWN:
				if (++selected >= menuCount) {
					selected = 0;
				}
				scrollTo(selected);
				return 0;
			default:
				if (key >= '0' && key <= '9') {
					key -= '0';
					if (key >= menuOffset && key < menuCount + menuOffset) {
						scrollTo(key - menuOffset);
					}
					return 0;
				}
				return key;
		}
	}


	/**
	 * Redraws the background and header only when a full redraw is owed, and the rows only while
	 * dirty. Otherwise just the cursor column is cleared.
	 */
	private void drawMenu(Graphics g) {
		int posY = headerArea + menuMarginY;
		int barY;
		int barH;
		int row;
		int rowY;
		String item;
		int colonPos;
		if(backImage != null) {
			// When the rows overlap the back picture, every frame gets a full redraw, because
			// filling the rows with white would erase the picture.
			if(posY + menuPanelH > backY) {
				redrawCount = 1;
			}
			if(redrawCount != 0) {
				drawBackground(g, subtitle);
				dirty = true;
				if(headerImage != null) {
					g.drawImage(headerImage, centerX, 2,
					Graphics.TOP|Graphics.HCENTER);
				}
			}
		} else if(redrawCount != 0) { // no picture
			drawBackground(g, subtitle);
			if(headerImage != null) {
				g.drawImage(headerImage, centerX, 2,
					Graphics.TOP|Graphics.HCENTER);
			}
			dirty = true;
		}
		g.setColor(COLOR_WHITE);
		if (dirty) {
			if(redrawCount == 0) {
				g.fillRect(0, posY, screenWidth, menuPanelH);
			}
			// The scroll bar thumb moves in even steps per item, and the last item is pinned to
			// the bottom.
			if (menuCount > visibleRows) {
				barH = rowStride - 2;
				barY = selected == menuCount - 1 ? menuPanelH - barH - 1 :
					1 + selected * ((menuPanelH - 2) / menuCount);
				
				// draw scroll bar
				g.setColor(COLOR_RED);
				g.drawLine(valueX + 2, posY, valueX + 2, posY + menuPanelH - 1);
				g.fillRect(valueX + 1, posY + barY, 3, barH);
			}
			g.setClip(0, posY, valueX - 1, menuPanelH);
			g.setFont(itemFont);
			rowY = firstRow;
			row = 0;
			while (row < visibleRows && row < menuCount) {
				if (rowY == selected) {
					g.setColor(0xE08080); // light red
					g.fillRect(itemX, posY, screenWidth,  rowStride);
					g.setColor(0x700000);  // dark red
					highlightY = posY;
				} else {
					g.setColor(COLOR_BLACK);
				}
				item = menuItems[rowY];
				if ((colonPos = item.indexOf(":")) > 0) {
					g.drawString(item.substring(0, ++colonPos), itemX + 1, posY + textOffset,
						Graphics.LEFT | Graphics.TOP);
					g.setColor(COLOR_RED);
					g.drawString(item.substring(colonPos), valueX - 1, posY + textOffset,
						Graphics.RIGHT | Graphics.TOP);
				} else {
					g.drawString(item, itemX + 1, posY + textOffset,
						Graphics.LEFT | Graphics.TOP);
				}
				posY += rowStride;
				row++;
				rowY++;
			}
			g.setClip(0, 0, screenWidth + 1, screenHeight + 1);
			dirty = false;
		} else {
			g.fillRect(0, posY,
				itemX, menuPanelH);
		}
		// Cursors are board sprites 8..10, cycled by animFrame. A second, phase-shifted one
		// appears at the value column when no scroll bar is shown.
		posY = highlightY + (rowStride - cursorW) / 2 ;
		board.drawSprite(g, 0, posY, 8 + animFrame % 3);
		if (menuCount <= visibleRows) {
			board.drawSprite(g, valueX, posY, 8 +
				(animFrame + 2) % 3);
		}
		g.setClip(0, 0, screenWidth + 1, screenHeight + 1);
		drawLabelBar(g, strings[15], 1);
		drawLabelBar(g, strings[17],	0);
	}


	private void setMenuItem(int itemId, String text) {
		itemId -= menuOffset;
		if (text != null && itemId >= 0 && itemId < menuCount) {
			menuItems[itemId] = text;
			dirty = true;
		}
	}


	/**
	 * Keeps the selected row inside the visible window. For example, with 5 visible rows, firstRow
	 * 0 and selected 6, firstRow becomes 2.
	 */
	private void scrollTo(int index) {
		selected = index;
		if (firstRow > selected) {
			firstRow = selected;
		} else if (firstRow <= selected - visibleRows) {
			firstRow = selected - visibleRows + 1;
		}
		dirty = true;
		repaint();
	}


	private void selectItem(int itemNum) {
		if ((itemNum -= menuOffset) >= 0 && itemNum < menuCount) {
			scrollTo(itemNum);
		}
	}


	/**
	 * Returns the property, or "" when it is missing or cannot be read.
	 */
	public String getSystemProp(String key) {
		try {
			String value =
				System.getProperty(key);
			if (value != null) {
				return value;
			}
		} catch (Exception ignored) {
		}
		return "";
	}


	public void paint(Graphics g) {
		if (!ready) {
			return;
		}
		currentGraphics = g;
		switch (state) {
			case START:
				// Frames 0..2 show the logo with a 10-tick hold. Frame 3 shows the title, then
				// sets animFrame to 99, so the next advance reaches 100 and opens the menu. A
				// missing title image opens the menu at once.
				switch (animFrame) {
					case 0:
					case 1:
					case 2:
						animLimit = 1;
						if (logoImage != null) {
							g.setColor(COLOR_WHITE);
							g.fillRect(0, 0, screenWidth, screenHeight);
							g.setColor(COLOR_RED);
							g.setFont(smallPlainFont);
							drawColumn(g, 2, screenHeight -
								4,  strings[33], null, logoImage,
								strings[34]);
							animLimit =
								10;
						}
						return;
					case 3:
						if (titleImage != null) {
							g.setColor(0x2244EE);
							g.fillRect(0, 0, screenWidth, screenHeight);
							int topY = screenHeight - titleImage.getHeight();
							int overlayY = 0;
							if (rubiksImage != null) {
								int keepH = rubiksImage.getHeight();
								if (topY > keepH) {
									overlayY = (topY - keepH) / 2;
								}
							}
							g.drawImage(titleImage, centerX, topY,
								Graphics.TOP | Graphics.HCENTER);
							if (rubiksImage != null) {
								g.drawImage(rubiksImage, centerX, overlayY,
									Graphics.TOP | Graphics.HCENTER);
							}
							animLimit = 35;
							animFrame = 99;
							return;
						}
						// fall through!
					case 100:
						goToMenu();
						break;
					default:
						break;
				}
				return;
			case MENU:
				drawMenu(currentGraphics);
				break;
			case INSTRUCTIONS: {
				drawBackground(g, strings[2]);
				g.setFont(smallBoldFont);
				int areaHeight = screenHeight -
					(headerHeight + rowHeight * 2);
				int areaY = centerY;
				int indent = 0;
				if (screenHeight > 65) {
					// On screens wider than 96 pixels, an eighth of the extra width indents each
					// side. For example, a width of 176 gives 10.
					indent = (screenWidth - 96) / 8;
				}
				setFontStyle(g, Font.STYLE_PLAIN);
				if (animFrame < strings[45].length()) {
					visibleCount = drawWrappedText(g, strings[45], animFrame, indent, areaY, 
						screenWidth - indent * 2, areaHeight, 1, 
						Graphics.VCENTER | Graphics.LEFT);
				} else {
					visibleCount = drawWrappedText(g, strings[46], stepCounter, indent, areaY, 
					screenWidth - indent * 2, areaHeight, 1,
					Graphics.VCENTER | Graphics.LEFT);
				}
				drawLabelBar(g, strings[18], 1);
				drawLabelBar(g, strings[16], 0);
				return;
			}
			// Lists one time per difficulty. Clear is offered only when at least one is recorded.
			case BEST_TIMES: {
				drawBackground(g, strings[3]);
				statFont = titleFont;
				int areaY = 40;
				int lineStep = 30;
				g.setFont(statFont);
				g.setColor(COLOR_BLACK);
				visibleCount = 0;
				for (int i = 0; i < BEST_COUNT;) {
					g.drawString(strings[10 + i] + ":", 1,
						areaY, Graphics.LEFT | Graphics.TOP);
					if (bestTimes[i] > 0) {
						g.drawString(formatTime(bestTimes[i]), screenWidth -
							1, areaY, Graphics.RIGHT | Graphics.TOP);
						visibleCount++;
					} else {
						g.drawString("-", screenWidth - 1, areaY,
							Graphics.RIGHT | Graphics.TOP);
					}
					areaY += lineStep;
					i++;
				}
				if (visibleCount > 0) {
					drawLabelBar(g, strings[22], 1);
				}
				drawLabelBar(g, strings[16], 0);
				return;
			}
			case INFO:
				if (redrawCount != 0) {
					drawBackground(currentGraphics, strings[28]);
					int areaY = headerHeight;
					switch (animFrame) {
						case 0:
							currentGraphics.setFont(smallBoldFont);
							drawColumn(currentGraphics, areaY, screenHeight -
								areaY - rowHeight,  null, rubiksImage, headerImage,
								strings[29] + ": " + 1 + "." + 3 + strings[30] + 3);
							visibleCount = 1;
							break;
						case 1:
							currentGraphics.setFont(smallPlainFont);
							drawColumn(currentGraphics, areaY, screenHeight -
								areaY - rowHeight,  strings[31],
								logoOverlay, null, logoOverlay != null ? null : "Handset Games (C)2003");
							if (logoImage != null) {
								visibleCount = 2;
							}
							break;
						case 2:
							currentGraphics.setFont(smallPlainFont);
							drawColumn(currentGraphics, areaY, screenHeight -
								areaY - rowHeight,  strings[32], logoImage,
								titleImage, null);
							break;
						default:
							break;
					}
					if (animFrame < visibleCount) {
						drawLabelBar(currentGraphics, strings[18], 1);
					}
					drawLabelBar(currentGraphics, strings[16], 0);
				}
				break;
			case GAME:
				if (redrawCount != 0) {
					drawBackground(currentGraphics, null);
					// Setting startTime here, on the first full GAME paint, makes the clock count
					// from that moment while keeping the time already played.
					if (startTime < 0L) {
						startTime = System.currentTimeMillis() - playTime;
					}
					if(board.mode == 4 && boardPic!=null) {
						if (board.state == 300) {
							drawRose(currentGraphics, 21, boardX,
								boardY, Graphics.TOP | Graphics.HCENTER);
						} else {
							g.drawImage(boardPic, boardX, boardY,
								Graphics.TOP | Graphics.HCENTER);
						}
					}
					// The Pause label appears only while the board state is below 50 and a label
					// row fits under the board.
					if (board.state < 50
						&& screenHeight - Board.originY - Board.boardH >= rowHeight) {
						drawLabelBar(g, strings[36], 0);
					}
				}
				// During play, the clock and the board are updated every frame.
				if (!idle) {
					playTime = System.currentTimeMillis() - startTime;
					board.paint(currentGraphics);
					currentGraphics.setClip(0, 0, screenWidth + 1, screenHeight + 1);
					break;
				}
				if (board.state != 100) {
					if (board.state == 200) {
						redrawCount++;
					}
					board.paint(currentGraphics);
					currentGraphics.setClip(0, 0, screenWidth + 1, screenHeight + 1);
				}
				switch (board.state) {
					case 100:
						drawBackground(currentGraphics, null); 
						drawRose(currentGraphics, animFrame,
							centerX, textY[1], Graphics.VCENTER | Graphics.HCENTER);
						if (winImage != null) {
							currentGraphics.drawImage(winImage, centerX,
								textY[0], Graphics.VCENTER | Graphics.HCENTER);
						}
						// With a fading record sprite, the time box is hidden during steps 15..33
						// of each 64-frame cycle, so the sprite shows alone.
						if (!newRecord || transparent || (animFrame & 0x3f) < 15 || (animFrame & 0x3f) >
							33) {
							board.drawBoxedText(currentGraphics, ";" + timeText + ";",  
								centerX, textY[2], Graphics.VCENTER | Graphics.HCENTER, true);
							currentGraphics.setClip(0, 0, screenWidth, screenHeight);
						}
						if (newRecord) {
							drawSprite(centerX, textY[2], animFrame);
						}
						break;
					case 200:
						drawSprite(centerX,
							Board.originY +
								Board.boardH / 3, animFrame);
						// fall through!
					case 300:
						drawLabelBar(currentGraphics, strings[19], 1);
						drawLabelBar(currentGraphics, strings[20], 0);
						break;
					default:
						break;
				}
				break;
			case QUIT_CONFIRM:
				drawConfirmScreen(g, strings[40]);
				return;
			case RESET_CONFIRM:
				drawConfirmScreen(g, strings[41]);
				return;
			default:
				return;
		}
		// Only screens that leave the switch through break get here. Negative counts, such as
		// after hideNotify, are cleared.
		if (redrawCount > 0) {
			--redrawCount;
		} else if (redrawCount < 0) {
			redrawCount = 0;
		}
	}


	/**
	 * Always saves. It returns to the menu only from GAME, and only when asked to.
	 */
	public void endGame(boolean changeState) {
		Game.stopSound();
		if (state == GAME) {
			if (!idle) {
				clearCache();
			}
			if (changeState) {
				initMenu(idle);
				setState(MENU);
			}
		}
		saveSettings();
	}


	/**
	 * 0 starts a new level at the current difficulty. Other values reset the board for continuing.
	 * Any value above -10 also resets the round flags and has the next paint restart the clock.
	 * Leaving -10 in nextAction makes later setState(GAME) calls skip those resets.
	 */
	private void startGame(int game) {
		Game.stopSound();
		if (game == 0) {
			board.startLevel(difficulty);
			playTime = 0L;
		} else {
			board.reset();
		}
		if (game > -10) {
			won = false;
			idle = false;
			startTime = -1L;
		}
		nextAction = -10;
		redrawCount = 3;
	}



	/**
	 * Loads resources once, then loops until stopGame, pacing each frame to frameDelay
	 * milliseconds after the repaint is serviced.
	 */
	public void run() {
		if (!resourcesLoaded) {
			try {
				loadResources();
			} catch (Exception e) {
				e.printStackTrace();
				Form errorForm = new Form("--- Error ---");
				errorForm.append(e.toString());
				screen.setCurrent(errorForm);
				return;
			}
		}
		running = true;
		while (running) {
			frameStart = System.currentTimeMillis();
			frameDelay = 100;
			switch (state) {
				case START:
					// Intro frames advance after animLimit ticks. paint sets the limit per frame,
					// and 100 is the fallback.
					if (++stepCounter > animLimit) {
						animLimit = 100;
						stepCounter = 0;
						animFrame++;
						repaint();
					}
					break;
				case MENU:
					animFrame++;
					repaint();
					frameDelay = 200;
					break;
				case GAME:
					if (ready) {
						// A tick result of 1 shows the lose screen, and 2 records the time and
						// shows the win screen.
						switch (board.tick()) {
							case 1:
								Game.playSound(3, false);
								showResult(false);
								break;
							case 2:
								updateBestTime();
								Game.playSound(2, false);
								showResult(true);
								break;
							default:
								break;
						}
						frameDelay = board.delay;
						// Board states 100 and 200 run the result animation at a fixed 80 ms per
						// frame.
						if (board.state == 100 ||
							board.state == 200) {
							animFrame++;
							frameDelay = 80;
						}
						repaint();
					}
					break;
				default:
					break;
			}
			try {
				serviceRepaints();
				frameTime = System.currentTimeMillis() - frameStart;
				if (frameTime < frameDelay) {
					synchronized (this) {
						wait(frameDelay - frameTime);
					}
				}
			} catch (InterruptedException e) {
			}
		}
		// Cleared so that setState starts a new thread, and stops waiting for this one.
		gameThread = null;
		running = false;
	}


	/**
	 * Writes the same layout that loadSettings reads. The round data follows only when a round is
	 * in progress.
	 */
	private void saveSettings() {
		RecordStore settingsStore = null;
		try {
			DataOutputStream dataStream;
			settingsStore = RecordStore.openRecordStore(SETTINGS_STORE_NAME, true);
			recordIndex = 1;
			ByteArrayOutputStream output;
			dataStream = new DataOutputStream(output =
				new ByteArrayOutputStream());
			dataStream.writeShort(bestTimes[0]);
			dataStream.writeShort(bestTimes[1]);
			dataStream.writeShort(bestTimes[2]);
			dataStream.writeShort(bestTimes[3]);
			dataStream.writeBoolean(Game.soundEnabled);
			dataStream.writeByte(difficulty);
			dataStream.writeByte(board.speed);
			dataStream.writeByte(extraSetting);

			if (!idle) {
				dataStream.writeBoolean(true);
				dataStream.writeInt((int) (playTime / 1000));
				board.save(dataStream);
			} else {
				dataStream.writeBoolean(false);
			}
			if (useRecordChunks) {
				saveChunked(settingsStore, output.toByteArray());
			} else {
				saveRecord(settingsStore, output.toByteArray());
			}
		} catch (Exception e) {
		}
		closeStore(settingsStore);
	}


	public void setState(int newState) {
		// While the loop is not running, waits until a previous thread has exited before
		// switching.
		if (!running) {
			while (gameThread != null) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
			}
		}
		serviceRepaints();
		ready = false;
		state = newState;
		if (newState == GAME) {
			startGame(nextAction);
		}
		redrawCount = 2;
		animFrame = 0;
		if (gameThread == null) {
			gameThread = new Thread(this);
			gameThread.start();
		}
		ready = true;
		// Asked for once ready: a paint run during the switch draws nothing and would be lost.
		repaint();
	}


	/**
	 * Re-enters the current screen with a full redraw. In GAME, this passes the current nextAction
	 * to startGame again.
	 */
	public void refresh() {
		setState(state);
	}


	private void showInfo() {
		logoOverlay = loadImage("wp2p");
		rubiksImage = loadImage("rubiks");
		setState(INFO);
	}


	/**
	 * For example, ts=1234 gives 1234/600=2 minutes, 34/10=3 seconds and a last digit of 4,
	 * printed as "02:03.4".
	 */
	private String formatTime(int ts) {
		StringBuffer buf = new StringBuffer();
		int position;
		if ((position = ts / 600) < 10) {
			buf.append("0");
		}
		buf.append(Integer.toString(position));
		buf.append(":");
		if ((position = ts % 600 / 10) < 10) {
			buf.append("0");
		}
		buf.append(Integer.toString(position));
		buf.append(".");
		buf.append(Integer.toString(ts % 10));
		return buf.toString();
	}


	/**
	 * Writes the values after a colon, so drawMenu right-aligns them in red.
	 */
	private void updateSettingsText() {
		setMenuItem(4, strings[4] + ":" + board.speed);
		setMenuItem(5, strings[5] + ":" + strings[10 + difficulty]);
		setMenuItem(6, strings[6] + ":" +
			(Game.soundEnabled ? strings[8] : strings[9]));
	}

	private void clearCache() {
	}
}
