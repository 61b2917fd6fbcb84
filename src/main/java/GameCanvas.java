/*
 * Runs a phone game's front end on one full-screen MIDP canvas: two logos, a sound question, an
 * animated title, the main menu and its option pages, story text, then region, level and character
 * pickers. Drawing and keys are handed to a LevelScreen or NameEntryScreen in states 9 and 10. The
 * byte field state selects the screen, and paint and keyPressed both switch on it. Several draw
 * routines advance state themselves, loading the next screen's images and resetting stateTimer,
 * which run() counts up between repaints; state 14 is a fade that ends by switching to nextState.
 * Images come from packed .msr files whose PNG palettes can be recoloured and re-checksummed
 * before decoding. Text is drawn glyph by glyph from those font strips, or paged through the line
 * ranges that layoutText builds.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class GameCanvas extends Canvas implements Runnable
{
	/**
	 * Bar that slides in from x = -240 during the title intro; in the main menu the same Rect is
	 * reused as a one-pixel scan line over the eye image, with height 0 meaning no line is active.
	 */
	public Rect leftBar;
	
	/**
	 * Black rectangles painted over the screen for wipe transitions; each screen moves, shrinks or
	 * grows them per frame and treats height 0 as gone. They are first created when state 2 ends,
	 * so loadStateImages(6) and (8) and layoutPanels depend on that having happened.
	 */
	public Rect topPanel;
	
	public Rect bottomPanel;
	
	/**
	 * Two-pixel line under the splash image in the intro, later reused as the black door rectangle
	 * drawn to the left of selector, doorWidth wide.
	 */
	public Rect dividerBar;
	
	/**
	 * Small coloured block: the cursor beside the PRESS 5 prompt in the title intro, and the wipe
	 * that sweeps right across the main menu text.
	 */
	public Rect selector;
	
	/**
	 * Black box that follows selector.x in the main menu; it is created on the state 3 key press
	 * and sized by layoutPanels.
	 */
	public Rect menuCursorBar;
	
	/**
	 * Shifts the first drawn and selectable main menu entry to 1 - menuBase; at 0, entry 0 is
	 * neither drawn nor reached by up or down.
	 */
	public int menuBase;
	
	/**
	 * When set, drawMenu draws the high score list on top of the option pages.
	 */
	public boolean showOverlay;
	
	/**
	 * Read when a state 14 fade finishes, to pick the screen it leads to.
	 */
	public byte nextState; //used to set the next state as needed.
	
	public Alert exceptionAlert;
	
	public Graphics lastGraphics;
	
	/**
	 * Frame counter for the state 14 fade: the line grows 30 px per frame, and at 10 the fade
	 * switches to nextState; loadStateImages(5) also adds one to it.
	 */
	public int introFrame;
	
	/**
	 * Which of the six contestImages and captions the more-games page shows; keyPressed resets it
	 * to 0 whenever the select key toggles option mode for entries 1 and 6.
	 */
	public int gameIndex = 0;
	
	public GameMidlet midlet; //instance of main midlet
	
	public SoundPlayer sound;
	
	/**
	 * Stream on the current .msr file: openResource creates it, readResource may reopen it to seek
	 * backwards, and closeResource closes it.
	 */
	public DataInputStream resourceStream;
	
	public LevelScreen levelScreen; //instance of level screen
	
	public NameEntryScreen nameEntryScreen;//instance of name entry screen
	
	/**
	 * Colour of the last font loaded with a colour index from 10 to 19; drawTextBox uses it for
	 * the scroll arrows in state 9.
	 */
	public int fontColor;
	
	/**
	 * Screen id read by paint, keyPressed, drawText and run: 0 and 1 logos, 2 sound question, 3
	 * title intro, 4 main menu, 5 story, 6 regions, 7 levels, 8 characters, 9 level screen, 10
	 * name entry, 14 fade.
	 */
	public byte state;
	
	public Thread gameThread;
	
	/**
	 * keyPressed acts on no key while this is false. layoutPanels and loadStateImages(6) and (8)
	 * clear it so no key lands during a panel animation, and the draw code sets it again when that
	 * animation finishes.
	 */
	public boolean canInput = true;
	
	/**
	 * run() caps it at 30 in states 0 and 1 and at 10 in state 2; drawStateScreen moves on when
	 * the cap is reached.
	 */
	public int stateTimer; //counts frames
	
	/**
	 * Starts at 2, which highlights neither answer on the sound question; the answer keys set 0
	 * for NO and 1 for YES.
	 */
	public int soundChoice = 2;
	
	/**
	 * Starts at 500, which matches no key code run() checks, so the state 2 countdown cannot begin
	 * until -6 or -7 has been pressed.
	 */
	public int lastKey = 500;//last keyboard input
	
	public Image logoImage; //image displayed in the opening logo screens
	
	public Image[] fontImages;
	
	/**
	 * loadResourceImage sets it to null first, so it stays null when a load throws before the
	 * image is created.
	 */
	public Image loadedImage;  //used for loading individual images from the resource file
	
	public Image titleImage;
	
	/**
	 * Byte offsets read from the .msr header; item i spans resourceOffsets[i] up to
	 * resourceOffsets[i + 1]. closeResource sets it back to null.
	 */
	public int[] resourceOffsets = null;
	
	/**
	 * Byte position the stream is taken to be at, so readResource knows whether to skip forward or
	 * reopen the file to seek back.
	 */
	public int resourcePos = 0;
	
	/**
	 * Full resource path with the .msr suffix, kept so readResource can reopen the stream.
	 */
	public String resourceName;
	
	public Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	
	public Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	
	/**
	 * Six images loaded in state 4 from /Images/Contest/0.png to 5.png, indexed by gameIndex.
	 */
	public Image[] contestImages;
	
	public Image splashTitle;
	
	public Image splashRam;
	
	public Image ramEyeOpen;
	
	public Image ramEyeClosed;
	
	/**
	 * introDone, introPhase and introSpeed drive the title animation in drawStateScreen. While
	 * introDone is false, introSpeed grows by 4 per frame and moves the bars; once it is true,
	 * introSpeed grows by 1 per frame and introPhase steps through the selector flashes and moves.
	 */
	public boolean introDone;
	
	public int introPhase;
	
	public int introSpeed;
	
	/**
	 * Shared flag whose meaning depends on state: in the title it starts the closing animation, in
	 * the menu it closes the panels over the eye, and on the region screen it shows the
	 * description text instead of the list.
	 */
	public boolean inSubmenu;
	
	/**
	 * Width of the black rectangle drawn left of selector in the title; starts at 66, shrinks by 7
	 * per phase to no less than 7, and grows back to at most 66.
	 */
	public int doorWidth;
	
	public int introColor;
	
	/**
	 * Six recoloured font strips loaded in state 4; drawText picks one by state and fontIndex.
	 */
	public Image[] menuFonts;
	
	/**
	 * Counts frames of a blink; when it passes 2 the eye is drawn open again.
	 */
	public int blinkCounter;
	
	public boolean eyeBlinking;
	
	/**
	 * Paces selector's movement across the main menu text.
	 */
	public int scrollCounter;
	
	/**
	 * Which settings row is focused. Up and down flip this and hintsOptionSelected together, and
	 * handleOption(0, 2) toggles the option whose flag is set.
	 */
	public boolean soundOptionSelected;
	
	public boolean hintsOptionSelected;
	
	/**
	 * Copied to GameMidlet.hintsEnabled when toggled, and again on every frame the story screen is
	 * drawn.
	 */
	public boolean hintsEnabled;
	
	/**
	 * 240 x 70 strips cut from rows 152 to 221 of each region background in loadStateImages(6),
	 * then scrolled sideways by drawRegionSelect.
	 */
	public Image janasthanStrip;
	
	public Image khundgiriStrip;
	
	public Image janasthanBg;
	
	public Image khundgiriBg;
	
	/**
	 * Tile drawn every 8 px across the unselected region strip.
	 */
	public Image dotsOverlay;
	
	public Image lockImage;
	
	/**
	 * Level picked on the level screen, from 0 up to GameMidlet.reachedLevels[region][0]; it is
	 * copied to GameMidlet.regionLevel on confirm.
	 */
	public int regionLevel;
	
	/**
	 * Region picked on the region screen, 0 or 1; it also chooses which pair of characters is
	 * offered.
	 */
	public byte regionIndex;
	
	/**
	 * Horizontal offsets of the two strips, kept from 0 to 239; each strip is drawn at its offset
	 * and again 240 px left of it.
	 */
	public int janasthanScroll;
	
	public int khundgiriScroll;
	
	/**
	 * Cell sizes within the player sprite sheets, one per character. playerOffsetX is the running
	 * sum of the widths (0, 56, 56 + 49 = 105, 105 + 38 = 143), so the cells sit side by side in
	 * the sheet.
	 */
	public final int[] playerWidths;
	
	public final int[] playerHeights;
	
	public final int[] playerOffsetX;
	
	/**
	 * Per-character vertical shift: drawButton draws the sheet that many pixels above its y, and
	 * callers add it to their y, so the sheet's top lands on the caller's base row.
	 */
	public final int[] playerOffsetY;
	
	public Image playerHighlight;
	
	public Image playerPlain;
	
	/**
	 * Four stats per character, in the order of the labels drawn beside the bars: attack, defence,
	 * movement, jump. Entries 0 and 1 go to GameMidlet.attack and defence, and entry 3 sets
	 * maxHealth.
	 */
	public final int[][] characterStats;
	
	public byte characterIndex;
	
	/**
	 * Menu entries parsed by loadMenuText: one row per text line and one column per
	 * comma-separated entry, up to 12 rows of 13 entries.
	 */
	public String[][] menuText;
	
	public String[] currentMenuText;
	
	/**
	 * Number of entries in each menu row, indexed by menuIndex.
	 */
	public byte[] menuItemCounts;
	
	/**
	 * Selected entry per menu row. In the list the range is 1 - menuBase to count - 1. In option
	 * mode, right wraps from count - 2 back to 3, and left steps down to 2 and then wraps to count
	 * - 2.
	 */
	public byte[] menuSelection;
	
	public int menuIndex;
	
	/**
	 * True while an option page (settings, instructions, scores, about or exit) replaces the main
	 * menu list.
	 */
	public boolean inOptionEdit;
	
	/**
	 * Set by handleOption(0, 6); while set, the arrow keys in the menu only flip touchToggle.
	 */
	public boolean touchMode;
	
	public byte touchToggle;
	
	public Font menuFont;
	
	public Font headerFont;
	
	/**
	 * Text box geometry computed by layoutText and read by drawTextBox; resetTextState zeroes it
	 * before each layout.
	 */
	public short titleHeight;
	
	public int textWidth;
	
	public int textHeight;
	
	public int textInnerWidth;
	
	public int textInnerHeight;
	
	public int textPadding;
	
	/**
	 * 1-based scroll position. firstLine is derived from it as (pageNumber - 1) * linesPerPage
	 * when scrollByPage is set and as pageNumber - 1 otherwise, so with the flag off each step
	 * scrolls one line.
	 */
	public int pageNumber;
	
	public int firstLine;
	
	public int linesPerPage;
	
	public boolean scrollByPage;
	
	public short lineHeight;
	
	/**
	 * One String "start,length" per laid-out line, indexing into textChars.
	 */
	public Vector lineRanges;
	
	/**
	 * Set when firstLine + linesPerPage exceeds lineRanges.size() - 1; the down keys then do
	 * nothing and drawTextBox shows only the up arrow.
	 */
	public boolean atLastPage;
	
	public String titleText;
	
	/**
	 * Text read by layoutText, including its closing '#'.
	 */
	public char[] textChars;
	
	/**
	 * These point at the record store's own arrays rather than copies, so the sort in addScore
	 * reorders the stored table itself.
	 */
	public String[] highScoreNames;
	
	public int[] highScoreValues;
	
	public Form nameForm;
	
	public Command submitCommand;
	
	public Command cancelCommand;
	
	public TextField nameField;
	
	public StringItem nameInfo;
	
	public long frameStart;
	
	/**
	 * When set, applyPalette turns each palette entry that has no mapping into the grey average of
	 * its channels.
	 */
	public boolean grayscaleMode;
	
	/**
	 * Parallel 30-slot colour maps: slot k replaces colour paletteFrom[k] with paletteTo[k], and
	 * paletteCount is the number of slots filled.
	 */
	public int[] paletteFrom;
	
	public int[] paletteTo;
	
	public int paletteCount;
	
	/**
	 * CRC-32 lookup table built by buildCrcTable before palette patching.
	 */
	public int[] crcTable;
	
	//x offset of each glyph inside the font image
	public static final int[] glyphX = {
		0, 3, 6, 9, 14, 16, 19, 20, 23, 28, 
		31, 36, 41, 46, 51, 56, 61, 66, 71, 78, 
		84, 91, 98, 104, 109, 116, 123, 124, 129, 136, 
		142, 149, 156, 163, 169, 176, 183, 189, 196, 203, 
		210, 219, 226, 233, 240, 245, 252, 258, 265, 272, 
		278, 283, 290, 297, 298, 303, 310, 316, 323, 330, 
		337, 343, 350, 357, 363, 370, 377, 384, 393, 400, 
		407, 428, 425, 426, 414, 414
	};
	
	//width of each glyph inside the font image
	public static final int[] glyphWidth = {
		3, 3, 3, 5, 2, 3, 1, 3, 5, 3, 
		5, 5, 5, 5, 5, 5, 5, 5, 7, 6, 
		7, 7, 6, 5, 7, 7, 1, 5, 7, 6, 
		7, 7, 7, 6, 7, 7, 6, 7, 7, 7, 
		9, 7, 7, 7, 5, 7, 6, 7, 7, 6, 
		5, 7, 7, 1, 5, 7, 6, 7, 7, 7, 
		6, 7, 7, 6, 7, 7, 7, 9, 7, 7, 
		7, 11, 1, 2, 11, 4
	};
	
	/**
	 * Clip saved by saveClip at the start of drawGlyphs; restoreClip puts it back before each
	 * glyph.
	 */
	public int clipX;
	
	public int clipY;
	
	public int clipW;
	
	public int clipH;
	
	/**
	 * Sets defaults, builds the name entry form and starts the GameTimerTask thread. Everything
	 * after the first font call sits in one try block, so a failure there leaves later fields,
	 * such as sound or gameThread, unset with no report.
	 */
	public GameCanvas(GameMidlet midlet)
	{
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
		introDone = false;
		introPhase = 0;
		introSpeed = 0;
		inSubmenu = false;
		doorWidth = 66;
		soundOptionSelected = true;
		hintsEnabled = true;
		regionLevel = 0;
		playerWidths = new int[]{56, 49, 38, 33};
		playerHeights = new int[]{75, 72, 91, 74};
		playerOffsetX = new int[]{0, 56, 105, 143};
		playerOffsetY = new int[]{16, 19, 0, 17};
		characterStats = new int[][]{{3, 3, 4, 2}, {4, 4, 1, 4}, {4, 3, 3, 3}, {3, 4, 4, 3}};
		menuText = new String[12][13];
		menuItemCounts = new byte[]{7, 3, 2};
		menuSelection = new byte[]{0, 0, 0};
		titleHeight = 0;
		textWidth = 0;
		textHeight = 0;
		textInnerWidth = 0;
		textInnerHeight = 0;
		textPadding = 0;
		pageNumber = 1;
		firstLine = 0;
		scrollByPage = false;
		lineHeight = 0;
		atLastPage = false;
		titleText = "";
		
		//initialize the game - set the midlet and our canvas to full screen mode.
		try
		{
			this.midlet = midlet;
			exceptionAlert = new Alert("exception");
			exceptionAlert.setString("exception check");
			exceptionAlert.setTimeout(2000);
			sound = new SoundPlayer(this);
			setFullScreenMode(true);

			new Rect(5, 5, 1, 16);
			
			fontImages = new Image[2];
			
			nameForm = new Form(""); //name entry screen
			// The TextField caps the name at 5 characters; constraint 0 is TextField.ANY, which
			// allows any text.
			nameField = new TextField("Enter Your Name", "", 5, 0);
			nameInfo = new StringItem("", "");
			
			submitCommand = new Command("Submit", Command.OK, 1);
			cancelCommand = new Command("Cancel", Command.CANCEL, 2);
			
			nameForm.append(nameField);
			nameForm.append(nameInfo);
			nameForm.addCommand(submitCommand);
			nameForm.addCommand(cancelCommand);
			// The midlet receives Submit and Cancel from this form.
			nameForm.setCommandListener(midlet);
			
			contestImages = new Image[6];
			
			gameThread = new Thread(new GameTimerTask(this));
			gameThread.start();
		}
		catch(Exception error)
		{
		}
	}
	
	/**
	 * Saves a score under name and reorders the top entries, highest first; an empty name saves
	 * and sorts nothing.
	 */
	public final void addScore(String name)
	{
		if(!name.equals(""))
		{
			// GameMidlet.totalScore is the value being recorded.
			midlet.recordStore.addScore(name, GameMidlet.totalScore);
			highScoreNames = midlet.recordStore.playerNames;
			highScoreValues = midlet.recordStore.scores;
			
			// Counts the leading non-null names, up to 5; names A, B, C followed by null give
			// rankCount 3. The break at 5 stops before index 5 is read.
			int rankCount = 0;
			//count the existing records, at most 5
			while(highScoreNames[rankCount] != null)
			{
				if(++rankCount == 5)
				{
					break;
				}
			}
			
			//sort the scores, highest first
			for(int i = 0; i < rankCount - 1; i++)
			{
				// Exchange sort: any later entry with a strictly higher score swaps into slot i.
				// Scores 50, 80, 20 become 80, 50, 20 on the first pass and need no further swaps;
				// equal scores are never swapped.
				for(int j = i + 1; j < rankCount; j++)
				{
					if(highScoreValues[j] > highScoreValues[i])
					{
						int scoreTemp = highScoreValues[i];
						highScoreValues[i] = highScoreValues[j];
						highScoreValues[j] = scoreTemp;
						
						// The name swap mirrors the score swap so each name stays with its score.
						String nameTemp = highScoreNames[i];
						highScoreNames[i] = highScoreNames[j];
						highScoreNames[j] = nameTemp;
					}
				}
			}
		}
	}
	
	/**
	 * Frame loop: advances stateTimer for the timed screens, busy-waits until the frame's minimum
	 * time has passed, then requests a repaint. Drawing and most state changes happen in paint,
	 * and any exception ends the loop silently.
	 */
	public final void run()
	{
		try
		{
			do
			{
				frameStart = System.currentTimeMillis();
				switch(state)
				{
				// Logo screens: with 80 ms frames, 30 ticks is at least 2.4 s before
				// drawStateScreen moves on.
				case 0:
				case 1:
					if(++stateTimer >= 30)
					{
						stateTimer = 30;
					}
					break;
				case 2:
					// The sound question counts only while the last key is -6 or -7; 10 ticks, at
					// least 0.8 s, keeps the chosen answer highlighted before the title loads.
					if(lastKey == -6 || lastKey == -7)
					{
						if(++stateTimer >= 10)
						{
							stateTimer = 10;
						}
					}
					break;
				default:
					break;
				}
				// State 4 uses a 2 ms minimum frame instead of 80 ms, so the menu repaints as fast
				// as the loop allows. The wait yields rather than sleeps, so the thread stays
				// busy.
				if(state == 4)
				{
					while(System.currentTimeMillis() - frameStart < 2L)
					{
						Thread.yield();
					}
				}
				else
				{
					while(System.currentTimeMillis() - frameStart < 80L)
					{
						Thread.yield();
					}
				}
				// repaint only queues a request; paint runs later on the UI thread.
				repaint();
			} while(true);
		}
		catch(Exception error)
		{
		}
	}
	
	/**
	 * Reads comma separated menu entries, one menu per line, until a '#' is reached.
	 * The first character of each line is skipped.
	 */
	private void loadMenuText(String path)
	{
		int currentPartition = 0; //content count
		int currentMenuUnit = 0;
		InputStream Stream = getClass().getResourceAsStream("/" + path);
		try
		{
			// The character already in read when a line starts is tested for '#' but never
			// appended, because the inner loop reads the next character before appending; this is
			// how the first character of each line is skipped.
			int read = Stream.read();
			while((char)read != '#')
			{
				// Entry 0 is seeded with an empty string so += has text to append to; without it
				// the first append would produce "null" followed by the text. Later entries are
				// seeded when their comma is read.
				menuText[currentMenuUnit][0] = "";
				
				//read characters until the end of the line
				while((char)read != '\n')
				{
					// The '\n' that ends a line is appended to that row's last entry before the
					// loop condition sees it; drawGlyphs draws nothing for it.
					char character = (char)(read = Stream.read());
					
					//a comma starts the next menu entry
					if((char)read == ',')
					{
						// A comma moves to the next column and seeds it, so a line "xA,B" fills
						// entry 0 with "A" and entry 1 with "B" plus the line ending.
						++currentPartition;
						menuText[currentMenuUnit][currentPartition] = "";
						continue;
					}
					
					menuText[currentMenuUnit][currentPartition] += character;
				}
				
				// Reads the next line's first character, which the outer loop checks for the
				// closing '#'.
				read = Stream.read();
				currentPartition = 0;
				currentMenuUnit++;
			}
			
			Stream.close();
		}
		catch(Exception error)
		{
		}
		
		System.gc();
	}
	
	/**
	 * Loads what a screen needs just before it is entered; each case matches the state it
	 * prepares. Exceptions are swallowed, so a missing resource leaves its field null and only
	 * shows up when something is drawn.
	 */
	public final void loadStateImages(byte state)
	{
		try
		{
			switch(state)
			{
			//first logo
			case 0:
				logoImage = Image.createImage("/Images/virginlogo.png");
				return;
			
			//second logo
			case 1:
				logoImage = Image.createImage("/Images/Jumplogo.png");
				return;
			
			case 2:
				// Font item 0 is decoded twice, with colour indices 0 and 1, giving the normal and
				// selected answer fonts that drawText uses in state 2.
				loadResourceImage("/Images/font", 0, 0);
				fontImages[0] = loadedImage;
				loadResourceImage("/Images/font", 0, 1);
				fontImages[1] = loadedImage;
				return;
			
			case 3:
				loadResourceImage("/Images/font", 0, 2);
				titleImage = loadedImage;
				splashTitle = Image.createImage("/Images/Splash_title.png");
				splashRam = Image.createImage("/Images/Splash_Ram.png");
				return;
			
			case 4:
			{
				// Each menu font is font item 0 recoloured with colour index 3, 4, 5, 2, 7 and 8
				// in turn; drawText's fontIndex 0 to 5 selects among them.
				menuFonts = new Image[6];
				ramEyeOpen = Image.createImage("/Images/RamEye01.png");
				ramEyeClosed = Image.createImage("/Images/RamEye02.png");
				loadResourceImage("/Images/font", 0, 3);
				menuFonts[0] = loadedImage;
				loadResourceImage("/Images/font", 0, 4);
				menuFonts[1] = loadedImage;
				loadResourceImage("/Images/font", 0, 5);
				menuFonts[2] = loadedImage;
				loadResourceImage("/Images/font", 0, 2);
				menuFonts[3] = loadedImage;
				loadResourceImage("/Images/font", 0, 7);
				menuFonts[4] = loadedImage;
				loadResourceImage("/Images/font", 0, 8);
				menuFonts[5] = loadedImage;
				
				for(int loop = 0; loop <= 5; loop++)
				{
					contestImages[loop] = Image.createImage("/Images/Contest/" + loop + ".png");
				}
				
				Image.createImage("/arrow1.png");
				return;
			}
			
			case 5:
				splashTitle = null;
				splashRam = null;
				// Lays the story out in a 240 px wide box whose height leaves the font height plus
				// 20 px free at the bottom. The introFrame++ makes the state 14 fade that calls
				// this finish one frame sooner.
				layoutText("GameStoryText.txt", largeFont, 240, 320 - largeFont.getHeight() - 20, 5, "STORY", false);
				introFrame++;
				return;
			
			case 6:
			{
				// The region list starts on region 0 with input off; drawRegionSelect turns input
				// back on once the bottom panel has slid off screen.
				regionIndex = 0;
				canInput = false;
				
				lockImage = Image.createImage("/Images/lock.png");
				dotsOverlay = Image.createImage("/Images/dotsoverlay.png");
				janasthanBg = Image.createImage("/Images/Bg/janasthan_bg1.png");
				khundgiriBg = Image.createImage("/Images/Bg/khundgiri_bg1.png");
				
				//cut a strip out of each background
				janasthanStrip = Image.createImage(240, 70);
				// Drawing the background at y = -152 into a 70 px tall image copies its rows 152
				// to 221 into the strip.
				Graphics janasthanG = janasthanStrip.getGraphics();
				janasthanG.drawImage(janasthanBg, 0, -152, Graphics.LEFT | Graphics.TOP);
				khundgiriStrip = Image.createImage(240, 70);
				Graphics khundgiriG = khundgiriStrip.getGraphics();
				khundgiriG.drawImage(khundgiriBg, 0, -152, Graphics.LEFT | Graphics.TOP);
				
				// Panels cover the top and bottom halves of the screen; drawRegionSelect slides
				// them apart 5 px per frame.
				topPanel.set(0, 0, 240, 160);
				bottomPanel.set(0, 160, 240, 160);
				System.gc();
				return;
			}
			
			case 7:
				return;
			
			case 8:
				canInput = false;
				// Region assets are dropped and collected before the character sheets are created,
				// so both sets are not held at once.
				lockImage = null;
				janasthanBg = null;
				khundgiriBg = null;
				janasthanStrip = null;
				khundgiriStrip = null;
				System.gc();
				playerHighlight = Image.createImage("/Images/players_highlighted.png");
				playerPlain = Image.createImage("/Images/players_unhighlighted.png");
				topPanel.set(0, 0, 240, 160);
				bottomPanel.set(0, 160, 240, 160);
				return;
			
			case 9:
				// Case 9 clears the character sheets.
				playerHighlight = null;
				playerPlain = null;
				break;
			
			default:
				break;
			}
		}
		catch(Exception error)
		{
		}
	}
	
	/**
	 * Drops logoImage after either logo screen and runs the garbage collector; for any other state
	 * it returns without doing anything.
	 */
	private void releaseStateImages(byte state)
	{
		try
		{
			switch(state)
			{
			case 0:
				logoImage = null;
				break;
			
			case 1:
				break;
			
			default:
				return;
			}
			logoImage = null;
			System.gc();
		}
		catch(Exception error)
		{
		}
	}
	
	/**
	 * Puts the text box fields back to the constructor's values, so a new layout does not inherit
	 * the previous page position or title.
	 */
	private void resetTextState()
	{
		titleHeight = 0;
		textWidth = 0;
		textHeight = 0;
		textInnerWidth = 0;
		textInnerHeight = 0;
		textPadding = 0;
		pageNumber = 1;
		firstLine = 0;
		scrollByPage = false;
		lineHeight = 0;
		atLastPage = false;
		titleText = "";
	}
	
	/**
	 * Loads a text resource (terminated by '#', '|' forces a line break) and splits it into lines
	 * that fit the given box.
	 */
	private void layoutText(String path, Font font, int tw, int th, int pad, String title, boolean isScroll)
	{
		// Counting pass: eofReach ends as the number of characters before '#' plus one, so the
		// second read brings in the text together with its '#'. The resource is opened twice
		// because the first pass has consumed its stream.
		resetTextState();
		InputStream Stream = getClass().getResourceAsStream("/" + path);
		int eofReach = 1;
		textChars = new char[1];
		
		try
		{
			while(Stream.read() != '#')
			{
				eofReach++;
			}
			Stream.close();
			InputStreamReader r = new InputStreamReader(getClass().getResourceAsStream("/" + path));
			textChars = new char[eofReach];
			r.read(textChars, 0, eofReach);
			r.close();
		}
		catch(IOException stringerror)
		{
		}
		
		//store the menu font
		menuFont = font;
		
		//the line height is the height of the font plus one.
		lineHeight = (short)(menuFont.getHeight() + 1);
		
		headerFont = font;
		
		//get the header text height
		short menuTextHeight = (short)headerFont.getHeight();
		
		//set the title text
		titleText = title;
		short titleWidth = 0;
		
		//if there is a title, get the height and width.
		titleHeight = 0;
		// A title adds one header font height plus 2 px above the text.
		if(titleText != "")
		{
			titleHeight = (short)(menuTextHeight + 2);
			titleWidth = (short)(headerFont.stringWidth(titleText) + (textPadding << 1));
		}
		else
		{
			titleHeight = 0;
		}
		
		//set the items width & height
		textWidth = tw;
		textHeight = th;
		
		//scroll by page vs. scroll by line
		scrollByPage = isScroll;
		
		//set the text padding
		textPadding = pad;
		
		//the box is at least four wide characters wide
		if(textWidth < (menuFont.charWidth('W') << 2) + (textPadding << 1))
		{
			textWidth = (menuFont.charWidth('W') << 2) + (textPadding << 1);
		}
		
		//if the height can't fit even one line of text adjust the height to compensate
		if(textHeight < lineHeight + (textPadding << 1) + titleHeight)
		{
			textHeight = lineHeight + (textPadding << 1) + titleHeight;
		}
		
		//if the box is smaller than the title text then widen it to the title text
		if(textWidth <= titleWidth)
		{
			textWidth = titleWidth;
		}
		
		int pageCount = 1;
		int length = textChars.length;
		
		//calculate line layout, ranges and offsets.
		textInnerWidth = textWidth - (textPadding << 1);
		textInnerHeight = textHeight - (textPadding << 1) - titleHeight;
		// Example: a font height of 13 gives lineHeight 14; with th = 320 - 13 - 20 = 287, padding
		// 5 and a title (titleHeight 15), textInnerHeight is 287 - 10 - 15 = 262 and linesPerPage
		// is 262 / 14 = 18.
		linesPerPage = textInnerHeight / lineHeight;
		
		int firstLinePlace = 0;
		int lineWidth = 0;
		// A finished line is stored in lineRanges when lineCount equals pageCount; the page
		// boundary below raises both counters together.
		int lineCount = 1;
		int pageLines = 0;
		lineRanges = new Vector(1);
		
		//calculate the line ranges for the entire text.
		for(int index = 0; index < length; index++)
		{
			// '|' adds no width; every other character's width accumulates until the line
			// overflows textInnerWidth.
			if(textChars[index] != '|')
			{
				lineWidth += menuFont.charWidth(textChars[index]);
			}
			
			//a '|' ends the line.
			if(textChars[index] == '|')
			{
				if(lineCount == pageCount)
				{
					// The range stops before the '|', so the bar itself is never drawn.
					lineRanges.addElement(new String(firstLinePlace + "," + (index - firstLinePlace)));
					pageLines++;
				}
				else
				{
					lineCount++;
				}
				
				firstLinePlace = index + 1;
				// Advancing index skips measuring the character after '|'. That character still
				// opens the next range, and drawTextBox's trim drops it when it is whitespace.
				index++;
				
				//reset the line width
				lineWidth = 0;
			}
			else if(lineWidth > textInnerWidth)
			{
				//inside a word step back to its start
				if(textChars[index] != ' ' && textChars[index] != '#')
				{
					// Overflow inside a word: walk index back to the space before the word, adding
					// widths in currIncre. The line then breaks at that space and the word moves
					// to the next line, where trim removes the leading space.
					short currIncre = (short)(0 + menuFont.charWidth(textChars[index]));
					int startD = index;
					
					for(; textChars[index] != ' ' && currIncre < textInnerWidth; currIncre += menuFont.charWidth(textChars[index]))
					{
						menuFont.charWidth(textChars[index - 1]);
						menuFont.charWidth(textChars[index]);
						if(index > 0)
						{
							index--;
						}
					}
					
					//the word is wider than a line, so break it
					if(currIncre >= textInnerWidth)
					{
						// The walk reached textInnerWidth without finding a space, so the word
						// cannot fit on any line. Return to where the overflow happened and, when
						// the two characters before it belong to the word, break two characters
						// earlier.
						index = startD;
						if(startD > 1 && textChars[index - 2] != ' ')
						{
							menuFont.charWidth(textChars[index - 2]);
							menuFont.charWidth(textChars[index - 1]);
							menuFont.charWidth(textChars[index]);
							if(index > 1)
							{
								index -= 2;
							}
						}
					}
				}
				
				//obtain the length of the line
				int lineLength = index - firstLinePlace;
				
				// The line covers firstLinePlace up to, but not including, index.
				if(lineCount == pageCount)
				{
					lineRanges.addElement(new String(firstLinePlace + "," + lineLength));
					pageLines++;
				}
				else
				{
					lineCount++;
				}
				
				//reset first line marker
				firstLinePlace = index;
				
				//reset the line width
				lineWidth = 0;
				
				// Stepping back one lets the loop's index++ land on the break character again, so
				// it is measured as the start of the new line.
				if(index > 0)
				{
					index--;
				}
				menuFont.charWidth(textChars[index]);
			}
			
			// A full page raises pageCount and lineCount together and restarts the per-page count.
			if(pageLines == linesPerPage)
			{
				pageCount++;
				lineCount++;
				pageLines = 0;
			}
		}
		
		// The last range stops one character short of the end, which leaves out the closing '#'.
		if(lineCount == pageCount)
		{
			lineRanges.addElement(new String(firstLinePlace + "," + (length - firstLinePlace - 1)));
		}
		firstLine = 0;
		if(scrollByPage)
			firstLine = (pageNumber - 1) * linesPerPage;
		else
			firstLine = pageNumber - 1;
		// Example with 25 lines, 18 per page and scrolling by line: pageNumber 8 gives firstLine
		// 7, and 7 + 18 = 25 > 24 marks the last position.
		if(firstLine + linesPerPage > lineRanges.size() - 1)
		{
			atLastPage = true;
			return;
		}
		atLastPage = false;
	}

	/**
	 * Draws the current layoutText result: the title in the header font, scroll arrows when there
	 * are more lines than fit, then up to linesPerPage lines from firstLine. itemWidth and
	 * itemHeight are the box's left and top; the codes 4, 1 and 8, which are MIDP's LEFT, HCENTER
	 * and RIGHT values, shift the title or the lines by 0, half or all of textInnerWidth.
	 */
	public final void drawTextBox(Graphics graphics, int itemWidth, int itemHeight, int alignment, int htmode, int color)
	{
		int titleOffset = 0;
		
		switch(htmode)
		{
		//horizontal alignment center.
		case 1:
			titleOffset = textInnerWidth >> 1;
			break;
		
		//horizontal alignment left
		case 4:
			titleOffset = 0;
			break;
		
		//horizontal alignment right
		case 8:
			titleOffset = textInnerWidth;
			break;
		
		default:
			break;
		}
		
		graphics.setColor(255, 0, 0);
		graphics.setFont(headerFont);
		// The title is drawn 14 px above itemHeight (3 - 17).
		drawText(graphics, titleText, itemWidth + titleOffset + textPadding, itemHeight + 3 - 17, (byte)0);
		graphics.setFont(menuFont);
		
		//draw the scroll arrows
		if(lineRanges.size() > linesPerPage)
		{
			if(!atLastPage && pageNumber - 1 == 0)
			{
				// Arrows use 0x82B3 outside state 9; in state 9 they use the fontColor of the
				// recoloured font.
				if(state != 9)
					graphics.setColor(0x82B3);
				else
					graphics.setColor(fontColor);
				int arrowY = itemHeight + textHeight - textPadding;
				int arrowX = itemWidth + (textWidth >> 1) - 4;
				if(state == 9)
					arrowY += 10;
				
				//down arrow
				graphics.drawRect(arrowX + 1, arrowY + 1, 5, 1);
				graphics.drawRect(arrowX + 2, arrowY + 2, 3, 1);
				graphics.drawRect(arrowX + 3, arrowY + 3, 1, 1);
			}
			else if(!atLastPage && pageNumber - 1 != 0)
			{
				if(state != 9)
					graphics.setColor(0x82B3);
				else
					graphics.setColor(fontColor);
				int arrowY = itemHeight - textPadding + 10;
				if(state == 9)
					arrowY += 18;
				if(state == 4)
					arrowY -= 20;
				int arrowX = itemWidth + (textWidth >> 1) - 4;
				
				//up arrow
				graphics.drawRect(arrowX - 1, arrowY + 1, 1, 1);
				graphics.drawRect(arrowX - 2, arrowY + 2, 3, 1);
				graphics.drawRect(arrowX - 3, arrowY + 3, 5, 1);
				
				int arrowX1 = itemWidth + (textWidth >> 1) - 4;
				int arrowY1 = itemHeight + textHeight - textPadding;
				if(state == 9)
					arrowY1 += 10;
				
				//down arrow
				graphics.drawRect(arrowX1 + 1, arrowY1 + 1, 5, 1);
				graphics.drawRect(arrowX1 + 2, arrowY1 + 2, 3, 1);
				graphics.drawRect(arrowX1 + 3, arrowY1 + 3, 1, 1);
			}
			else if(atLastPage)
			{
				if(state != 9)
					graphics.setColor(0x82B3);
				else
					graphics.setColor(fontColor);
				int arrowY = itemHeight - textPadding + 10;
				if(state == 9)
					arrowY += 18;
				if(state == 4)
					arrowY -= 20;
				int arrowX = itemWidth + (textWidth >> 1) - 4;
				
				//up arrow
				graphics.drawRect(arrowX - 1, arrowY + 1, 1, 1);
				graphics.drawRect(arrowX - 2, arrowY + 2, 3, 1);
				graphics.drawRect(arrowX - 3, arrowY + 3, 5, 1);
			}
		}
		
		// Lines start at the box's left edge plus padding and below the title area.
		int increment = itemWidth + textPadding;
		int offsetHeight = itemHeight + textPadding + titleHeight;
		
		int lineOffset = 0;
		switch(alignment)
		{
		//horizontal alignment center.
		case 1:
			lineOffset = textInnerWidth >> 1;
			break;
		
		//horizontal alignment left
		case 4:
			lineOffset = 0;
			break;
		
		//horizontal alignment right
		case 8:
			lineOffset = textInnerWidth;
			break;
		
		default:
			break;
		}
		
		for(int l = 0; l < linesPerPage; l++)
		{
			// Rows past the end of lineRanges are skipped, so a short final page just leaves blank
			// space.
			if(firstLine + l < lineRanges.size())
			{
				//each range is stored as "start,length"
				String range = lineRanges.elementAt(firstLine + l).toString();
				int comma = range.indexOf(",");
				int start = Integer.parseInt(range.substring(0, comma));
				int count = Integer.parseInt(range.substring(comma + 1, range.length()));
				// trim removes the space or line-break character that a wrapped line can start or
				// end with.
				StringBuffer temp = new StringBuffer(new String(textChars, start, count).trim());
				graphics.setColor(color);
				
				// The style depends on the screen: 4 in the menu, 0 in the story and region
				// screens, and 3, drawn 10 px lower, in state 9; other states draw no lines.
				if(state == 4)
					drawText(graphics, temp.toString(), increment + lineOffset, offsetHeight, (byte)4);
				if(state == 5)
					drawText(graphics, temp.toString(), increment + lineOffset, offsetHeight, (byte)0);
				if(state == 6)
					drawText(graphics, temp.toString(), increment + lineOffset, offsetHeight, (byte)0);
				if(state == 9)
					drawText(graphics, temp.toString(), increment + lineOffset, offsetHeight + 10, (byte)3);
				
				offsetHeight += lineHeight;
			}
		}
	}
	
	public final void paint(Graphics gr)
	{
		// The clip is reset to the full 240 x 320 screen each frame, because some draw code leaves
		// a narrower clip behind.
		gr.setClip(0, 0, 240, 320);
		switch(state)
		{
			case 0:
			case 1:
			case 2:
			case 3:
				drawStateScreen(gr);
				break;
			case 4:
				drawMenu(gr);
				break;
			case 5:
				drawStory(gr);
				break;
			case 6:
				drawRegionSelect(gr);
				break;
			case 7:
				drawLevelSelect(gr);
				break;
			case 8:
				drawCharacterSelect(gr);
				break;
			case 9:
				// Nothing is drawn until levelScreen exists; the fade creates it, and exceptions
				// from its paint are dropped so painting carries on.
				if(levelScreen == null)
				{
					break;
				}
				try
				{
					levelScreen.paint(gr);
				}
				catch(Exception e)
				{
				}
				break;
			case 10:
				if(nameEntryScreen != null)
				{
					gr.setColor(0);
					gr.fillRect(0, 0, 240, 320);
					nameEntryScreen.paint(gr);
				}
				break;
			case 14:
				drawFadeIn(gr);
				break;
			default:
				break;
		}
		lastGraphics = gr;
		gr.setColor(0xFF);
	}
	
	/**
	 * Draws the logos, the sound question and the title intro. It advances to the next screen when
	 * stateTimer reaches its cap or the intro finishes, so these state changes happen during
	 * painting.
	 */
	private void drawStateScreen(Graphics gr)
	{
		int x;
		int y;
		switch(state)
		{
			//first logo
			case 0:
			{
				//center of screen - appropriate image's size.
				x = 120 - (logoImage.getWidth() >> 1);
				y = 160 - (logoImage.getHeight() >> 1);
				
				//draw the background and the current state image
				gr.setColor(0, 0, 0);
				gr.fillRect(0, 0, 240, 320);
				gr.drawImage(logoImage, x, y, Graphics.LEFT | Graphics.TOP);
				
				//wait for the state frames and move to the next state.
				if(stateTimer >= 30)
				{
					// The old logo is released before the next one is created, so the two images
					// are never held together.
					state = 1;
					
					//release the last set of images.
					releaseStateImages((byte)0);
					
					//load the next set of state images.
					loadStateImages((byte)1);
					
					//reset the state timer.
					stateTimer = 0;
				}
				return;
			}
			
			//second logo
			case 1:
			{
				//center of screen - appropriate image's size.
				x = 120 - (logoImage.getWidth() >> 1);
				y = 160 - (logoImage.getHeight() >> 1);
				
				//draw the background and the current state image
				gr.setColor(0, 0, 0);
				gr.fillRect(0, 0, 240, 320);
				gr.drawImage(logoImage, x, y, Graphics.LEFT | Graphics.TOP);
				if(stateTimer >= 30)
				{
					state = 2;
					
					//release the last set of images.
					releaseStateImages((byte)1);
					
					//load the next set of state images.
					loadStateImages((byte)2);
					
					//reset the state timer.
					stateTimer = 0;
				}
				return;
			}
			
			//sound question
			case 2:
			{
				gr.setClip(0, 0, 240, 320);
				gr.setColor(0);
				gr.fillRect(0, 0, 240, 320);
				
				gr.setFont(largeFont);
				largeFont.stringWidth("Do you want to play sound?");
				largeFont.getHeight();
				
				gr.setColor(0x255971);
				
				drawText(gr, "Do you want", 80, 245, (byte)0);
				drawText(gr, "to play sound?", 70, 260, (byte)0);
				
				drawText(gr, "NO", 2, 307, (byte)0);
				drawText(gr, "YES", 215, 307, (byte)0);
				
				gr.setColor(255, 255, 255);
				if(soundChoice == 0)
					drawText(gr, "NO", 2, 307, (byte)1);
				if(soundChoice == 1)
					drawText(gr, "YES", 215, 307, (byte)1);
				
				// Once ten ticks have been counted after an answer key, the title assets load. The
				// intro rectangles are built from splashRam's height, which is why
				// loadStateImages(3) must run first.
				if(stateTimer >= 10)
				{
					state = 3;
					
					//release the last set of images.
					releaseStateImages((byte)2);
					
					//load the next set of state images.
					loadStateImages((byte)3);
					
					introDone = false;
					introPhase = 0;
					
					//reset the state timer.
					stateTimer = 0;
					
					introDone = false;
					introPhase = 0;
					introSpeed = 0;
					inSubmenu = false;
					doorWidth = 66;
					
					new Rect();
					// leftBar starts one screen width to the left, at the bottom edge of the
					// splash image; topPanel covers down to that bar and bottomPanel covers the
					// rest of the screen.
					leftBar = new Rect(-240, splashRam.getHeight(), 240, 2);
					
					topPanel = new Rect(0, 0, 240, leftBar.y + leftBar.height);
					
					bottomPanel = new Rect(0, leftBar.y, 240, 320 - topPanel.height);
					
					dividerBar = new Rect(0, splashRam.getHeight(), 240, 2);
					
					// A 3 x 13 block at the bottom right, beside where PRESS 5 is later drawn.
					selector = new Rect(233, 309, 3, 13);
				}
				return;
			}
			
			//title intro animation
			case 3:
				gr.setColor(0);
				gr.fillRect(0, 0, 240, 320);
				
				//draw the splash ram
				gr.drawImage(splashRam, 0, 0, Graphics.LEFT | Graphics.TOP);
				
				//draw the panels
				gr.fillRect(topPanel.x, topPanel.y, topPanel.width, topPanel.height);
				gr.drawImage(splashTitle, 240 - splashTitle.getWidth(), splashRam.getHeight(), Graphics.LEFT | Graphics.TOP);
				gr.fillRect(bottomPanel.x, bottomPanel.y, bottomPanel.width, bottomPanel.height);
				
				// First stage: the bar slides in, then the top panel and the bar move up and the
				// bottom panel slides down, all speeding up because introSpeed grows by 4 per
				// frame.
				if(!introDone && introPhase == 0)
				{
					//the left bar moves in from the left of the screen.
					if(leftBar.x < 0)
					{
						gr.setColor(45, 45, 45);
						gr.fillRect(leftBar.x, leftBar.y, leftBar.width, leftBar.height);
					}
					
					//the bar has arrived, make it lighter.
					else if(leftBar.x == 0 && leftBar.y == splashRam.getHeight())
					{
						gr.setColor(88, 88, 88);
						gr.fillRect(leftBar.x, leftBar.y, leftBar.width, leftBar.height);
					}
					else if(leftBar.y <= splashRam.getHeight())
					{
						gr.setColor(45, 45, 45);
						gr.fillRect(leftBar.x, leftBar.y, leftBar.width, leftBar.height);
					}
					
					//the bar is flying to the top, keep the divider in place.
					if(leftBar.x == 0 && leftBar.y < splashRam.getHeight())
					{
						dividerBar.set(0, splashRam.getHeight(), 240, 2);
						gr.setColor(45, 45, 45);
						gr.fillRect(dividerBar.x, dividerBar.y, dividerBar.width, dividerBar.height);
					}
					
					//slide the bottom panel away
					if(topPanel.height <= 0 && bottomPanel.height != 0)
					{
						// Once the top panel is gone, the bottom panel moves down by introSpeed +
						// 2 and shrinks by 2 * introSpeed + 3 per frame. When it reaches zero
						// height the speed resets, and the stage ends once the speed passes 20
						// again, about six frames later.
						bottomPanel.y += introSpeed + 2;
						bottomPanel.height -= introSpeed * 2 + 3;
						if(bottomPanel.height < 0)
						{
							bottomPanel.height = 0;
							
							//reset the speed to 0
							introSpeed = 0;
						}
					}
					else if(bottomPanel.height == 0 && introSpeed > 20)
					{
						introDone = true;
						introSpeed = 0;
						introPhase = 0;
					}
					
					//slide the top panel away
					if(leftBar.x == 0 && topPanel.height != 0)
					{
						// While the bar is in place, the top panel shrinks by 2 * introSpeed and
						// the bar rises by 3 * introSpeed per frame; the bar is then clamped to
						// sit just above the screen.
						topPanel.height -= introSpeed * 2;
						leftBar.y -= introSpeed * 3;
						if(topPanel.height < 0)
						{
							topPanel.height = 0;
							
							//reset the speed to 0
							introSpeed = 0;
						}
						
						if(leftBar.y + leftBar.height < 0)
						{
							leftBar.y = -1 * leftBar.height;
						}
					}
					if(leftBar.x != 0)
					{
						// Slide-in trace: introSpeed is 0, 4, 8, 12, 16, 20 on successive frames,
						// so x runs -240, -224, -192, -144, -80 and then 0. A step past 0 is
						// clamped and restarts the speed.
						leftBar.x += introSpeed * 4;
						if(leftBar.x > 0)
						{
							leftBar.x = 0;
							
							//reset the speed to 0
							introSpeed = 0;
						}
					}
				}
				else if(introDone)
				{
					// Second stage, with introSpeed growing by 1 per frame: phases 0 to 2 flash
					// the selector grey; 3 to 9 move it and the door 7 px left, taking doorWidth
					// from 66 to 17; 10 and 11 flash it red. It then rests at phase 12 until a key
					// sets inSubmenu.
					dividerBar.set(0, splashRam.getHeight(), 240, 2);
					gr.setColor(45, 45, 45);
					gr.fillRect(dividerBar.x, dividerBar.y, dividerBar.width, dividerBar.height);
					dividerBar.set(selector.x - doorWidth, selector.y, doorWidth, selector.height);
					
					if(introPhase <= 2)
					{
						if(introSpeed <= 1)
						{
							introColor = 0x666666;
						}
						else if(introSpeed <= 2)
						{
							introColor = 0x999999;
							introSpeed = 0;
							introPhase++;
						}
					}
					else if(introPhase <= 9)
					{
						//move the selector to the left
						introColor = 0x666666;
						introSpeed = 0;
						introPhase++;
						selector.x -= 7;
						doorWidth -= 7;
						if(doorWidth < 7)
						{
							doorWidth = 7;
						}
					}
					else if(introPhase <= 11)
					{
						if(introSpeed <= 1)
						{
							introColor = 0xFF9999;
						}
						else if(introSpeed <= 2)
						{
							introColor = 0xFF3300;
						}
						else if(introSpeed <= 3)
						{
							introColor = 0xCE0000;
							introSpeed = 0;
							introPhase++;
						}
					}
					else if(introPhase <= 19 && inSubmenu)
					{
						//move the selector back to the right
						introColor = 0x666666;
						introSpeed = 0;
						introPhase++;
						// Eight steps back to the right would take doorWidth to 73, so the clamp
						// holds it at 66.
						selector.x += 7;
						doorWidth += 7;
						if(doorWidth > 66)
						{
							doorWidth = 66;
						}
					}
					else if(introPhase <= 20 && inSubmenu)
					{
						// Phase 20 ends the second stage: bottomPanel becomes a zero-height band
						// across the middle of the title image, ready to grow in the closing block
						// below.
						introSpeed = 0;
						introDone = false;
						bottomPanel.y = splashRam.getHeight() + 6 + splashTitle.getHeight() / 2;
						bottomPanel.height = 0;
					}
					
					drawText(gr, "PRESS 5", 190, 309, (byte)2);
					
					gr.setColor(introColor);
					gr.fillRect(selector.x, selector.y, selector.width, selector.height);
					
					dividerBar.set(selector.x - doorWidth, selector.y, doorWidth, selector.height);
					
					gr.setColor(0);
					gr.fillRect(dividerBar.x, dividerBar.y, dividerBar.width, dividerBar.height);
				}
				
				//close the panels over the screen and go to the menu
				if(introPhase >= 20 && !introDone && inSubmenu)
				{
					// Closing: the band grows 16 px per frame while rising 8, so it spreads both
					// ways. Once it covers the area below the splash image it is pinned at y 114,
					// topPanel grows 14 px per frame up to 55, and when both are in place the menu
					// layout is set and state becomes 4.
					dividerBar.height = 0;
					bottomPanel.y -= 8;
					bottomPanel.height += 16;
					if(bottomPanel.height >= 320 - splashRam.getHeight() + 2)
					{
						if(bottomPanel.y < 114)
						{
							bottomPanel.y = 114;
							bottomPanel.height = 320 - bottomPanel.y;
						}
						topPanel.height += 14;
						if(topPanel.height > 55)
						{
							topPanel.height = 55;
						}
						if(bottomPanel.y == 114 && topPanel.height == 55)
						{
							layoutPanels();
							state = 4;
							inSubmenu = false;
						}
					}
				}
				// introSpeed grows by 4 per frame while the panels slide and by 1 per frame while
				// introDone is set, which sets the pace of each phase.
				if(!introDone)
				{
					introSpeed += 4;
					return;
				}
				introSpeed++;
				break;
			
			default:
				break;
		}
	}
	
	/**
	 * This method is used to layout the GUI for the menus - set out the correct coordinates to display
	 * GUI panels and bars etc.
	 */
	public final void layoutPanels()
	{
		// The panels sit one eye-image height above and below y 92, around the eye drawn at y 89;
		// drawMenu slides them toward each other to close over it.
		topPanel.set(0, 92 - ramEyeOpen.getHeight(), 240, ramEyeOpen.getHeight());
		bottomPanel.set(0, 92 + ramEyeOpen.getHeight(), 240, ramEyeOpen.getHeight());
		largeFont.getHeight();
		// selector returns to x 178 and input is disabled; drawMenu re-enables input once the
		// selector's sweep has passed the item text.
		selector.set(178, 0, 4, 13);
		menuCursorBar.set(selector.x, selector.y - 1, 54, selector.height + 2);
		menuBase = 0;
		canInput = false;
	}
	
	/**
	 * Main menu draw handling
	 * @param gr
	 */
	private void drawMenu(Graphics gr)
	{
		gr.setColor(0, 0, 0);
		gr.fillRect(0, 0, 240, 320);
		
		gr.setFont(largeFont);
		
		if(!inOptionEdit)
		{
			// Centres the items vertically: with 7 items and a 13 px font, (320 - (91 + 14)) / 2 -
			// 10 = 97.
			int j = (320 - (largeFont.getHeight() * menuItemCounts[menuIndex] + menuItemCounts[menuIndex] * 2)) / 2 - 10;
			
			// Starts at 1 - menuBase, so entry 0 is hidden while menuBase is 0.
			for(int i = 1 - menuBase; i < menuItemCounts[menuIndex]; i++)
			{
				if(j <= 0)
				{
					j = 0;
				}
				
				//randomly start a blink of the eye
				if(!eyeBlinking && GameMidlet.randomInt(4) == 0)
				{
					// The blink and scan-line code runs inside the item loop, so its chances and
					// movement apply once per drawn item, not once per frame.
					eyeBlinking = true;
					blinkCounter = 0;
				}
				
				// Rows are the font height plus 3 px apart and lifted 27 px; from entry 2 on they
				// also skip past the eye image and a 6 px gap.
				int YIncre = j + (largeFont.getHeight() + 3) * i - 27;
				
				//items below the eye are moved down
				if(i >= 2)
				{
					YIncre += ramEyeOpen.getHeight() + 6;
				}
				
				if(i == menuSelection[menuIndex])
				{
					gr.setColor(255, 0, 0);
				}
				else
				{
					gr.setColor(255, 255, 255);
				}
				
				if(menuIndex == 0)
				{
					if(!inSubmenu)
					{
						if(i == menuSelection[menuIndex])
							drawText(gr, currentMenuText[i], 110, YIncre, (byte)1);
						else
							drawText(gr, currentMenuText[i], 110, YIncre, (byte)0);
					}
					
					gr.setColor(0, 0, 0);
					gr.fillRect(menuCursorBar.x, menuCursorBar.y + YIncre, menuCursorBar.width, menuCursorBar.height);
					gr.setColor(37, 89, 113);
					
					//the selector wipes across the item text, input is enabled once it is past it
					if(selector.x - 240 + 60 < currentMenuText[i].length() * 6)
					{
						// The test amounts to selector.x < 180 + 6 px per character, so for a
						// 4-character item input stays off until selector.x reaches 204.
						gr.fillRect(selector.x, selector.y + YIncre, selector.width, selector.height);
					}
					else
					{
						canInput = true;
					}
					
					gr.drawImage(ramEyeOpen, 0, 89, Graphics.LEFT | Graphics.TOP);
					if(eyeBlinking)
					{
						gr.drawImage(ramEyeClosed, 0, 89, Graphics.LEFT | Graphics.TOP);
						blinkCounter++;
					}
					
					gr.setColor(0);
					if(inSubmenu)
					{
						gr.fillRect(topPanel.x, topPanel.y, topPanel.width, topPanel.height);
						gr.fillRect(bottomPanel.x, bottomPanel.y, bottomPanel.width, bottomPanel.height);
					}
					
					if(blinkCounter > 2)
					{
						blinkCounter = 0;
						eyeBlinking = false;
					}
					
					//randomly start a scan line over the eye
					if(leftBar.height == 0 && GameMidlet.randomInt(251) % 17 == 1)
					{
						// A new scan line starts at the eye's top row, y 89, and moves down one
						// pixel per drawn item until it passes the eye's bottom, where height 0
						// frees the bar.
						leftBar.set(0, 89, 240, 1);
					}
					
					gr.setColor(23, 68, 87);
					if(!inSubmenu)
						gr.fillRect(leftBar.x, leftBar.y, leftBar.width, leftBar.height);
					if(leftBar.height != 0)
					{
						leftBar.y++;
						if(leftBar.y > ramEyeOpen.getHeight() + 89)
						{
							leftBar.height = 0;
						}
					}
					
					//close the panels, then fade into the story
					if(inSubmenu)
					{
						// The panels slide toward each other one pixel per drawn item. When they
						// meet near the eye's middle, the screen is cleared and the fade to the
						// story starts (state 14, then 5).
						if(topPanel.height != 0 || bottomPanel.height != 0)
						{
							topPanel.y++;
							bottomPanel.y--;
						}
						if(bottomPanel.y + 5 < 89 + ramEyeOpen.getHeight() / 2)
						{
							topPanel.height = 0;
							bottomPanel.height = 0;
							gr.setColor(0);
							gr.fillRect(0, 0, 240, 320);
							state = 14;
							nextState = 5;
						}
					}
					// selector advances one pixel per pass here, and menuCursorBar follows it.
					// Once the bar passes x 234 (180 plus its 54 px width), both are hidden by
					// setting their heights to 0.
					if(scrollCounter >= 1)
					{
						if(menuCursorBar.x < 180 + menuCursorBar.width)
						{
							selector.x++;
						}
						else
						{
							selector.height = 0;
							menuCursorBar.height = 0;
						}
						menuCursorBar.x = selector.x;
						scrollCounter = 0;
					}
					scrollCounter++;
				}
			}
		}
		int nextIncre = 12;
		
		if(inOptionEdit)
		{
			gr.setColor(0);
			gr.fillRect(0, 0, 240, 320);
			// Tab headers for entries 3 to count - 2 (3, 4 and 5 with 7 entries) are laid out left
			// to right, 7 px per character plus a 10 px gap. The selected tab sits on a grey box
			// kept in bottomPanel.
			for(int nexti = 3; nexti < menuItemCounts[menuIndex] - 1; nexti++)
			{
				if(nexti == menuSelection[menuIndex])
				{
					gr.setColor(255, 0, 0);
				}
				else
				{
					gr.setColor(255, 255, 255);
				}
				if(menuIndex == 0)
				{
					//tab headers along the top
					if(nexti == menuSelection[menuIndex])
					{
						gr.setColor(102, 102, 102);
						gr.fillRect(0, 28, 240, 2);
						bottomPanel.set(nextIncre - 2, 13, currentMenuText[nexti].length() * 7 + 6, 15);
						gr.setColor(102, 102, 102);
						gr.fillRect(bottomPanel.x, bottomPanel.y, bottomPanel.width, bottomPanel.height);
						drawText(gr, currentMenuText[nexti], nextIncre, 16, (byte)5);
					}
					else
					{
						drawText(gr, currentMenuText[nexti], nextIncre, 16, (byte)4);
					}
					
					drawText(gr, "MENU", 205, 307, (byte)4);
					
					nextIncre += currentMenuText[nexti].length() * 7 + 10;
					
					//settings
					if(menuSelection[menuIndex] == 2)
					{
						// Settings page: each row shows the current state of its option, in style
						// 5 when it is the focused row and style 4 otherwise.
						if(soundOptionSelected)
						{
							gr.setColor(0xFF0000);
							if(SoundPlayer.soundEnabled)
							{
								drawText(gr, "SOUND ON", 95, 160, (byte)5);
							}
							else
							{
								drawText(gr, "SOUND OFF", 95, 160, (byte)5);
							}
						}
						
						if(!soundOptionSelected)
						{
							if(SoundPlayer.soundEnabled)
							{
								drawText(gr, "SOUND ON", 95, 160, (byte)4);
							}
							else
							{
								drawText(gr, "SOUND OFF", 95, 160, (byte)4);
							}
						}
						if(hintsOptionSelected)
						{
							if(hintsEnabled)
							{
								drawText(gr, "HINTS On", 95, 180, (byte)5);
							}
							if(!hintsEnabled)
							{
								drawText(gr, "HINTS Off", 95, 180, (byte)5);
							}
						}
						if(!hintsOptionSelected)
						{
							if(hintsEnabled)
							{
								drawText(gr, "HINTS On", 95, 180, (byte)4);
							}
							if(!hintsEnabled)
							{
								drawText(gr, "HINTS Off", 95, 180, (byte)4);
							}
						}
					}
					// About (entry 5) and instructions (entry 3) show the text laid out by
					// handleOption, with the box top 45 and 35 px down respectively.
					if(menuSelection[menuIndex] == 5)
					{
						gr.setClip(0, 0, 240, 320);
						drawTextBox(gr, 0, 45, 4, 4, 0x7F92BA);
					}
					if(menuSelection[menuIndex] == 3)
					{
						drawTextBox(gr, 0, 35, 4, 4, 0x7F92BA);
					}
					
					//more games screen
					if(menuSelection[menuIndex] == 20)
					{
						// The more-games page takes its caption from gameIndex 0 to 5 and centres
						// contestImages[gameIndex] 20 px above the middle of the screen, leaving a
						// clip that paint resets on the next frame.
						String whisples = "abc";
						gr.setColor(0);
						gr.fillRect(0, 0, 240, 332);
						
						//right arrow
						gr.setColor(141, 189, 217);
						gr.drawRect(235, 140, 1, 2);
						gr.drawRect(234, 139, 1, 4);
						gr.drawRect(233, 138, 1, 6);
						gr.drawRect(232, 137, 1, 8);
						gr.drawRect(231, 136, 1, 10);
						gr.drawRect(230, 135, 1, 12);
						
						//left arrow
						gr.drawRect(5, 140, 1, 2);
						gr.drawRect(6, 139, 1, 4);
						gr.drawRect(7, 138, 1, 6);
						gr.drawRect(8, 137, 1, 8);
						gr.drawRect(9, 136, 1, 10);
						gr.drawRect(10, 135, 1, 12);
						
						try
						{
							if(gameIndex == 0)
								whisples = "Traps, Mines And A Sheep";
							else if(gameIndex == 1)
								whisples = "GAMEZONE Word Hunt";
							else if(gameIndex == 2)
								whisples = "GAMEZONE Jumble Rumble";
							else if(gameIndex == 3)
								whisples = "GAMEZONE Sudoku";
							else if(gameIndex == 4 || gameIndex == 5)
							{
								if(gameIndex == 4)
									whisples = "Get More Puzzles";
								else
									whisples = "Operator Games Deck";
							}
						}
						catch(Exception e)
						{
						}
						gr.setColor(141, 189, 217);
						gr.setFont(smallFont);
						gr.drawString(whisples, 120, 13, 17);
						
						gr.setFont(smallFont);
						gr.drawString("Use 4 & 6 to scroll through", 120, 250, 17);
						gr.drawString("more Games", 120, 268, 17);
						gr.drawString("Press 5 to Buy the Game", 120, 286, 17);
						
						gr.setClip(120 - (contestImages[gameIndex].getWidth() >> 1), 160 - (contestImages[gameIndex].getHeight() >> 1) - 20, 220, 300);
						gr.drawImage(contestImages[gameIndex], 120 - (contestImages[gameIndex].getWidth() >> 1), 160 - (contestImages[gameIndex].getHeight() >> 1) - 20, 0);
						
						drawText(gr, "MENU", 202, 305, (byte)4);
					}
				}
			}
			
			if(showOverlay)
			{
				drawScoreList(gr);
			}
			
			//exit confirmation
			if(menuSelection[menuIndex] == 6)
			{
				// The exit confirmation covers whatever was drawn above it; keyPressed's -7 closes
				// the app only while this page is up.
				gr.setColor(0);
				gr.fillRect(0, 0, 240, 320);
				drawText(gr, "DO YOU REALLY WANT", 63, 245, (byte)0);
				drawText(gr, "TO EXIT ?", 100, 260, (byte)0);
				drawText(gr, "NO", 2, 307, (byte)5);
				drawText(gr, "YES", 212, 307, (byte)5);
			}
		}
	}
	
	/**
	 * method to draw the story
	 * 
	 * @param gr the graphics to draw to
	 */
	private void drawStory(Graphics gr)
	{
		// Drawing the story also zeroes the run's scores and publishes the hints setting on every
		// frame it is shown, so a run begun from the story starts from zero.
		GameMidlet.hintsEnabled = hintsEnabled;
		GameMidlet.previousScore = 0;
		GameMidlet.levelScore = 0;
		GameMidlet.bonusScore = 0;
		GameMidlet.totalScore = 0;
		gr.setColor(0);
		gr.fillRect(0, 0, 240, 320);
		
		drawTextBox(gr, 0, 25, 4, 4, 0x7F92BA);
		
		gr.setColor(0x666666);
		gr.fillRect(0, 25, 240, 1);
		
		drawText(gr, "NEXT", 2, 307, (byte)0);
	}
	
	private void drawRegionSelect(Graphics gr)
	{
		gr.setColor(0);
		gr.fillRect(0, 0, 240, 320);
		
		//scrolling background strips
		gr.drawImage(janasthanStrip, janasthanScroll, 76, Graphics.LEFT | Graphics.TOP);
		// Each strip is drawn at its offset and again 240 px to the left, so while the offset runs
		// from 0 to 239 the two copies fill the 240 px row without a gap.
		gr.drawImage(janasthanStrip, -240 + janasthanScroll, 76, Graphics.LEFT | Graphics.TOP);
		gr.drawImage(khundgiriStrip, khundgiriScroll, 184, Graphics.LEFT | Graphics.TOP);
		gr.drawImage(khundgiriStrip, -240 + khundgiriScroll, 184, Graphics.LEFT | Graphics.TOP);
		
		drawText(gr, "REGIONS", 13, 22, (byte)0);
		gr.setColor(0x666666);
		gr.fillRect(0, 42, 240, 1);
		
		drawText(gr, "SELECT", 2, 307, (byte)0);
		drawText(gr, "MENU", 210, 307, (byte)0);
		
		if(regionIndex == 0 && !inSubmenu)
		{
			drawText(gr, "JANASTHAN", 13, 56, (byte)1);
			drawText(gr, "KHUNDGIRI", 13, 159, (byte)0);
			
			// The selected strip scrolls only once both panels have slid away.
			if(topPanel.height == 0 && bottomPanel.height == 0)
			{
				janasthanScroll++;
				if(janasthanScroll >= 240)
				{
					janasthanScroll = 0;
				}
			}
			
			//darken the unselected region
			for(int i = 0; i <= 248; i += 8)
			{
				// Dots tiles from x 0 to 248 in 8 px steps cover the other strip's full width.
				gr.drawImage(dotsOverlay, i, 184, Graphics.LEFT | Graphics.TOP);
			}
			gr.setColor(0xFFFFFF);
			gr.drawRect(0, 76, 239, 71);
		}
		if(regionIndex == 1 && !inSubmenu)
		{
			drawText(gr, "JANASTHAN", 13, 56, (byte)0);
			drawText(gr, "KHUNDGIRI", 13, 159, (byte)1);
			
			if(topPanel.height == 0 && bottomPanel.height == 0)
			{
				khundgiriScroll++;
				if(khundgiriScroll >= 240)
				{
					khundgiriScroll = 0;
				}
			}
			
			//darken the unselected region
			for(int i = 0; i <= 248; i += 8)
			{
				gr.drawImage(dotsOverlay, i, 76, Graphics.LEFT | Graphics.TOP);
			}
			gr.setColor(0xFFFFFF);
			gr.drawRect(0, 183, 239, 71);
		}
		
		//the second region is locked until the first is complete
		if(GameMidlet.reachedLevels[0][0] != 4)
		{
			// The lock is drawn, and the list cannot switch region, until
			// GameMidlet.reachedLevels[0][0] is 4.
			gr.drawImage(lockImage, 81, 160, Graphics.LEFT | Graphics.TOP);
		}
		
		//open the panels
		if(!inSubmenu)
		{
			// The panels move 5 px per frame away from each other; input returns once the bottom
			// panel passes y 320, which takes 33 frames from y 160.
			if(topPanel.height != 0)
			{
				gr.setColor(0);
				gr.fillRect(topPanel.x, topPanel.y, topPanel.width, topPanel.height);
				topPanel.y -= 5;
				if(topPanel.y + topPanel.height < 0)
				{
					topPanel.height = 0;
				}
			}

			if(bottomPanel.height != 0)
			{
				gr.setColor(0);
				gr.fillRect(bottomPanel.x, bottomPanel.y, bottomPanel.width, bottomPanel.height);
				bottomPanel.y += 5;
				if(bottomPanel.y > 320)
				{
					bottomPanel.height = 0;
					canInput = true;
				}
			}
		}
		
		//region description
		if(regionIndex == 0 && inSubmenu)
		{
			// The description pages show the layoutText result set up by the select key in
			// keyPressed; both regions are drawn the same way.
			gr.setColor(0);
			gr.fillRect(0, 0, 240, 320);
			gr.setClip(0, 0, 240, 320);
			drawTextBox(gr, 0, 25, 4, 4, 0x7F92BA);
			gr.setColor(0x666666);
			gr.fillRect(0, 25, 240, 1);
			drawText(gr, "NEXT", 2, 307, (byte)0);
			drawText(gr, "BACK", 210, 307, (byte)0);
		}
		if(regionIndex == 1 && inSubmenu)
		{
			gr.setColor(0);
			gr.fillRect(0, 0, 240, 320);
			gr.setClip(0, 0, 240, 320);
			drawTextBox(gr, 0, 25, 4, 4, 0x7F92BA);
			gr.setColor(0x666666);
			gr.fillRect(0, 25, 240, 1);
			drawText(gr, "NEXT", 2, 307, (byte)0);
			drawText(gr, "BACK", 210, 307, (byte)0);
		}
	}
	
	private void drawScoreList(Graphics gr)
	{
		// Draws nothing while the best score is 0; otherwise it draws up to five name and score
		// rows, 54 px apart from y 47, skipping empty slots.
		if(midlet.recordStore.scores[0] != 0)
		{
			for(int i = 0; i < 5; i++)
			{
				if(midlet.recordStore.playerNames[i] != null)
				{
					drawText(gr, midlet.recordStore.playerNames[i], 5, 20 + 54 * i + 27, (byte)2);
					drawText(gr, "" + midlet.recordStore.scores[i], 211, 20 + 54 * i + 27, (byte)2);
				}
			}
		}
	}
	
	private void drawLevelSelect(Graphics gr)
	{
		gr.setColor(0);
		gr.fillRect(0, 0, 240, 320);
		gr.setColor(0x666666);
		gr.fillRect(0, 40, 240, 1);
		drawText(gr, "LEVELS", 13, 23, (byte)0);
		for(int i = 0; i < 5; i++)
		{
			//unlocked levels use a different font
			int styleIncre = (50 + 25 * i) * 320 / 208;
			// Rows sit at (50 + 25 * i) * 320 / 208, for example 76 for level 1 and 115 for level
			// 2; levels up to reachedLevels[region][0] use style 2 and the rest style 0.
			if(i <= GameMidlet.reachedLevels[GameMidlet.region][0])
			{
				drawText(gr, "LEVEL " + (i + 1), 95, styleIncre, (byte)2);
			}
			else
			{
				drawText(gr, "LEVEL " + (i + 1), 95, styleIncre, (byte)0);
			}
			drawText(gr, "SELECT", 2, 307, (byte)0);
			drawText(gr, "BACK", 205, 307, (byte)0);
		}
		// The chosen level is drawn again on top of its row in style 1.
		int styleIncre = (50 + 25 * regionLevel) * 320 / 208;
		drawText(gr, "LEVEL " + (regionLevel + 1), 95, styleIncre, (byte)1);
	}
	
	/**
	 * Draws one character cell from a sprite sheet: the clip is set to the cell's size at (x, y),
	 * and the sheet is shifted so that cell lands there. Character 1, for example, draws the sheet
	 * at x - 56 so its cell, which starts at sheet x 56, appears at x.
	 */
	private void drawButton(Graphics graphics, Image image, int x, int y, byte index)
	{
		//set clip to button location and dimensions
		graphics.setClip(x, y, playerWidths[index], playerHeights[index]);
		graphics.drawImage(image, x - playerOffsetX[index], y - playerOffsetY[index], Graphics.LEFT | Graphics.TOP);
		
		//restore clip
		graphics.setClip(0, 0, 240, 320);
	}
	
	/**
	 * Draws a growing line on a black screen, then switches to the next state.
	 */
	private void drawFadeIn(Graphics gr)
	{
		// Frames 0 to 5 draw a grey line across the middle, growing 30 px per frame. From frame 6
		// the line keeps being drawn while the next screen is prepared, and at 10 the counter
		// resets and state becomes nextState.
		if(introFrame < 10)
		{
			gr.setColor(0);
			gr.fillRect(0, 0, 240, 320);
			
			gr.setColor(45, 45, 45);
			gr.fillRect(0, 159, introFrame * 30, 2);
			if(introFrame < 6)
				introFrame++;
		}
		if(introFrame == 6 && nextState == 9)
		{
			// For level play, levelScreen and nameEntryScreen are built at frame 6, before state
			// switches to 9, so paint and keyPressed find them set.
			levelScreen = new LevelScreen(this);
			nameEntryScreen = new NameEntryScreen(this);
			levelScreen.loadLevelResources();
			if(SoundPlayer.soundEnabled)
				sound.playSound((byte)1);
		}
		
		if(introFrame == 6 && nextState == 5)
		{
			// loadStateImages(5) also adds one to introFrame, so the fade into the story reaches
			// 10 one frame sooner.
			loadStateImages((byte)5);
		}
		
		if(introFrame >= 6)
		{
			introFrame++;
			if(introFrame == 10)
			{
				introFrame = 0;
				state = nextState;
			}
		}
	}
	
	private void drawCharacterSelect(Graphics graphics)
	{
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
		graphics.setColor(0x666666);
		graphics.fillRect(0, 40, 240, 1);
		
		//draw the background of the 4 stat bars
		for(int row = 0; row < 4; row++)
		{
			graphics.setColor(0x333333);
			// Bar rows sit at (129 + 15 * row) * 320 / 208, which gives 198, 221, 244 and 267, the
			// same y values as the four labels drawn below.
			graphics.fillRect(109, (129 + 15 * row) * 320 / 208, 109, 6);
		}
		
		//draw the stat values
		for(int alignment = 0; alignment < 4; alignment++)
		{
			graphics.setColor(51, 153, 204);
			// Bar length is stat * 20 * 240 / 176: a 4 fills the whole 109 px background (19200 /
			// 176 = 109), and a 3 gives 81.
			graphics.fillRect(109, (129 + 15 * alignment) * 320 / 208, characterStats[characterIndex][alignment] * 20 * 240 / 176, 6);
		}
		
		// Region 0 offers characters 0 and 1, and region 1 offers 2 and 3. The chosen character is
		// drawn from the highlighted sheet with a blue frame, the other from the plain sheet with
		// a dark frame.
		if(characterIndex == 0)
		{
			drawText(graphics, "NAME :  RAMA", 13, 23, (byte)0);
			drawButton(graphics, playerHighlight, 43, 78 + playerOffsetY[0], (byte)0);
			drawButton(graphics, playerPlain, 150, 78 + playerOffsetY[1], (byte)1);
			graphics.setColor(51, 153, 204);
			graphics.drawRect(41, 76 + playerOffsetY[0] - 1, playerWidths[0] + 4, playerHeights[0] + 4);
			graphics.setColor(0x1A1A1A);
			graphics.drawRect(147, 76 + playerOffsetY[1] - 1, playerWidths[1] + 4, playerHeights[1] + 4);
		}
		if(characterIndex == 1)
		{
			drawText(graphics, "NAME :  LAKSHMAN", 13, 23, (byte)0);
			drawButton(graphics, playerPlain, 43, 78 + playerOffsetY[0], (byte)0);
			drawButton(graphics, playerHighlight, 150, 78 + playerOffsetY[1], (byte)1);
			graphics.setColor(51, 153, 204);
			graphics.drawRect(147, 76 + playerOffsetY[1] - 1, playerWidths[1] + 4, playerHeights[1] + 4);
			graphics.setColor(0x1A1A1A);
			graphics.drawRect(41, 76 + playerOffsetY[0] - 1, playerWidths[0] + 4, playerHeights[0] + 4);
		}
		if(characterIndex == 2)
		{
			drawText(graphics, "NAME :  BHARAT", 13, 23, (byte)0);
			drawButton(graphics, playerHighlight, 43, 78 + playerOffsetY[2], (byte)2);
			drawButton(graphics, playerPlain, 150, 78 + playerOffsetY[3], (byte)3);
			graphics.setColor(51, 153, 204);
			graphics.drawRect(41, 76 + playerOffsetY[2] - 1, playerWidths[2] + 4, playerHeights[2] + 4);
			graphics.setColor(0x1A1A1A);
			graphics.drawRect(147, 76 + playerOffsetY[3] - 1, playerWidths[3] + 4, playerHeights[3] + 4);
		}
		if(characterIndex == 3)
		{
			drawText(graphics, "NAME :  SHATRUGHANA", 13, 23, (byte)0);
			drawButton(graphics, playerPlain, 43, 78, (byte)2);
			drawButton(graphics, playerHighlight, 150, 96, (byte)3);
			graphics.setColor(51, 153, 204);
			graphics.drawRect(147, 76 + playerOffsetY[3] - 1, playerWidths[3] + 4, playerHeights[3] + 4);
			graphics.setColor(0x1A1A1A);
			graphics.drawRect(41, 76 + playerOffsetY[2] - 1, playerWidths[2] + 4, playerHeights[2] + 4);
		}
		
		//draw the attack, defence etc.
		drawText(graphics, "ATTACK :", 13, 198, (byte)0);
		drawText(graphics, "DEFENCE :", 13, 221, (byte)0);
		drawText(graphics, "MOVEMENT :", 13, 244, (byte)0);
		drawText(graphics, "JUMP :", 13, 267, (byte)0);
		
		drawText(graphics, "START", 2, 307, (byte)0);
		drawText(graphics, "BACK", 205, 307, (byte)0);
		
		//open the panels
		if(topPanel.height != 0)
		{
			// Same panel opening as the region screen; input returns when the bottom panel passes
			// y 320.
			graphics.setColor(0);
			graphics.fillRect(topPanel.x, topPanel.y, topPanel.width, topPanel.height);
			topPanel.y -= 5;
			if(topPanel.y + topPanel.height < 0)
			{
				topPanel.height = 0;
			}
		}

		if(bottomPanel.height != 0)
		{
			graphics.setColor(0);
			graphics.fillRect(bottomPanel.x, bottomPanel.y, bottomPanel.width, bottomPanel.height);
			bottomPanel.y += 5;
			if(bottomPanel.y > 320)
			{
				bottomPanel.height = 0;
				canInput = true;
			}
		}
	}
	
	/**
	 * The event handler for user key presses to the midlet
	 * @param key
	 */
	public final void keyPressed(int key)
	{
		// Stored before the canInput test, so run() sees the key even while input is disabled.
		lastKey = key;
		//only handle keys when input is enabled.
		if(canInput)
		{
			switch(state)
			{
			//sound question
			case 2:
				// On the sound question, -7 turns sound on and plays sound 0 and -6 turns it off;
				// either key also starts run()'s 10-tick countdown.
				switch(key)
				{
				//enable sound
				case -7:
					SoundPlayer.soundEnabled = true;
					sound.playSound((byte)0);
					soundChoice = 1;
					break;
				
				//disable sound
				case -6:
					SoundPlayer.soundEnabled = false;
					soundChoice = 0;
					break;
				
				default:
					break;
				}
				break;
			
			//title screen
			case 3:
				switch(key)
				{
				case -6:
				case -5:
				case Canvas.KEY_NUM5:
					// Leaving the title: the menu text and state 4 images are loaded before the
					// closing animation runs, inSubmenu starts that animation, and menuCursorBar
					// is created here so layoutPanels can size it later.
					inSubmenu = true;
					loadMenuText("menu.txt");
					menuIndex = 0;
					currentMenuText = menuText[menuIndex];
					loadStateImages((byte)4);
					leftBar.set(0, 60, 240, 1);
					menuSelection[menuIndex] = 1;
					menuCursorBar = new Rect(0, 0, 0, 0);
					soundOptionSelected = true;
					break;
				
				default:
					break;
				}
				break;
			
			//main menu
			case 4:
				switch(key)
				{
				// -7 leaves an option page, except on the exit page, where it closes the app while
				// option mode is on.
				case -7:
					if(menuSelection[menuIndex] != 6)
					{
						inOptionEdit = false;
						break;
					}
					if(menuSelection[menuIndex] == 6 && inOptionEdit)
					{
						midlet.destroyApp(false);
						midlet.notifyDestroyed();
					}
					break;
				
				case -6:
				case -5:
				case Canvas.KEY_NUM5:
					// The select keys open an option page from the list, act on the page's content
					// when one is already open, and for entries 1 and 6 flip option mode at the
					// end.
					if(inOptionEdit)
					{
						if(menuSelection[menuIndex] == 2 || menuSelection[menuIndex] == 3 || menuSelection[menuIndex] == 5)
						{
							handleOption(menuIndex, menuSelection[menuIndex]);
						}
						if(menuSelection[menuIndex] == 4)
						{
							showOverlay = true;
						}
					}
					if(!inOptionEdit)
					{
						// Entry 0 jumps straight to state 9 and entry 1 sets inSubmenu; entries 2
						// to 5 switch into option mode instead.
						if(menuSelection[menuIndex] != 2 && menuSelection[menuIndex] != 3 && menuSelection[menuIndex] != 4 && menuSelection[menuIndex] != 5)
						{
							if(menuSelection[menuIndex] == 1)
							{
								inSubmenu = true;
							}
							if(menuSelection[menuIndex] == 0)
							{
								if(SoundPlayer.soundEnabled)
								{
									sound.playSound((byte)1);
								}
								state = 9;
							}
						}
						else
						{
							inOptionEdit = true;
							
							// Settings (2) are not toggled on entry and scores (4) only raise the
							// overlay; instructions and about have their text laid out at this
							// point.
							if(menuSelection[menuIndex] != 2 && menuSelection[menuIndex] != 4)
								handleOption(menuIndex, menuSelection[menuIndex]);
							if(menuSelection[menuIndex] == 4)
							{
								showOverlay = true;
							}
							else
							{
								showOverlay = false;
							}
						}
					}
					if(menuSelection[menuIndex] != 6 && menuSelection[menuIndex] != 1)
					{
						break;
					}
					// For entries 1 and 6, option mode flips after the handling above, so the exit
					// page opens on the first press and closes on the second.
					gameIndex = 0;
					inOptionEdit = !inOptionEdit;
					break;
				
				//next tab
				case -4:
				case Canvas.KEY_NUM6:
					if(inOptionEdit)
					{
						// In touch mode the arrow keys only flip touchToggle and skip the rest of
						// their handling.
						if(touchMode)
						{
							if(touchToggle == 0)
							{
								touchToggle = 1;
							}
							else
							{
								touchToggle = 0;
							}
							break;
						}
						// Right moves to the next tab and wraps from count - 2 back to 3; scores
						// raise the overlay, and instructions or about are laid out again.
						if(menuSelection[menuIndex] < (byte)(menuItemCounts[menuIndex] - 2))
							menuSelection[menuIndex]++;
						else
							menuSelection[menuIndex] = 3;
						if(menuSelection[menuIndex] == 3 || menuSelection[menuIndex] == 5)
						{
							handleOption(menuIndex, menuSelection[menuIndex]);
						}
						if(menuSelection[menuIndex] == 4)
						{
							showOverlay = true;
						}
						else
						{
							showOverlay = false;
						}
					}
					break;
				
				//previous tab
				case -3:
				case Canvas.KEY_NUM4:
					if(inOptionEdit)
					{
						if(touchMode)
						{
							if(touchToggle == 0)
							{
								touchToggle = 1;
							}
							else
							{
								touchToggle = 0;
							}
							break;
						}
						if(menuSelection[menuIndex] > 2)
							menuSelection[menuIndex]--;
						else
							menuSelection[menuIndex] = (byte)(menuItemCounts[menuIndex] - 2);
						if(menuSelection[menuIndex] == 3 || menuSelection[menuIndex] == 5)
						{
							handleOption(menuIndex, menuSelection[menuIndex]);
						}
						if(menuSelection[menuIndex] == 4)
						{
							showOverlay = true;
						}
						else
						{
							showOverlay = false;
						}
					}
					break;
				
				//down
				case -2:
				case Canvas.KEY_NUM8:
					if(inOptionEdit)
					{
						// On the settings page, up and down switch the focused row; on the
						// instructions and about pages they scroll the laid-out text one step.
						if(menuSelection[menuIndex] == 2 || menuSelection[menuIndex] == 3 || menuSelection[menuIndex] == 4 || menuSelection[menuIndex] == 5)
						{
							if(menuSelection[menuIndex] == 2)
							{
								soundOptionSelected = !soundOptionSelected;
								hintsOptionSelected = !hintsOptionSelected;
							}
							if(menuSelection[menuIndex] == 3)
							{
								showOverlay = true;
							}
						}
						if(menuSelection[menuIndex] == 3 || menuSelection[menuIndex] == 5)
						{
							// pageNumber + 1 < lineRanges.size() keeps the step inside the text,
							// and once atLastPage is set the key returns at once.
							if(!atLastPage && pageNumber + 1 < lineRanges.size())
								pageNumber++;
							else if(atLastPage)
							{
								return;
							}
							if(scrollByPage)
								firstLine = (pageNumber - 1) * linesPerPage;
							else
								firstLine = pageNumber - 1;
							if(firstLine + linesPerPage > lineRanges.size() - 1)
							{
								atLastPage = true;
							}
							else
								atLastPage = false;
						}
					}
					if(!inOptionEdit)
					{
						if(touchMode)
						{
							if(touchToggle == 0)
							{
								touchToggle = 1;
							}
							else
							{
								touchToggle = 0;
							}
							break;
						}
						// In the list, down wraps from the last entry to 1 - menuBase, and up
						// wraps the other way.
						if(menuSelection[menuIndex] < (byte)(menuItemCounts[menuIndex] - 1))
							menuSelection[menuIndex]++;
						else
							menuSelection[menuIndex] = (byte)(1 - menuBase);
					}
					break;
				
				//up
				case -1:
				case Canvas.KEY_NUM2:
					if(inOptionEdit && (menuSelection[menuIndex] == 2 || menuSelection[menuIndex] == 3 || menuSelection[menuIndex] == 4 || menuSelection[menuIndex] == 5))
					{
						if(menuSelection[menuIndex] == 2)
						{
							soundOptionSelected = !soundOptionSelected;
							hintsOptionSelected = !hintsOptionSelected;
						}
						if((menuSelection[menuIndex] == 3 || menuSelection[menuIndex] == 5) && pageNumber > 1)
						{
							pageNumber--;
							atLastPage = false;
							if(scrollByPage)
								firstLine = (pageNumber - 1) * linesPerPage;
							else
								firstLine = pageNumber - 1;
						}
					}
					if(!inOptionEdit)
					{
						if(touchMode)
						{
							if(touchToggle == 0)
							{
								touchToggle = 1;
							}
							else
							{
								touchToggle = 0;
							}
							break;
						}
						if(menuSelection[menuIndex] > (byte)(1 - menuBase))
							menuSelection[menuIndex]--;
						else
							menuSelection[menuIndex] = (byte)(menuItemCounts[menuIndex] - 1);
					}
					break;
				
				default:
					break;
				}
				break;
			
			//story text
			case 5:
				switch(key)
				{
				case -6:
				case -5:
				case Canvas.KEY_NUM5:
					// Confirming the story loads the region assets, which also turns input off
					// until the panels have opened.
					loadStateImages((byte)6);
					state = 6;
					inSubmenu = false;
					break;
				
				//down
				case -2:
				case Canvas.KEY_NUM8:
					if(!atLastPage && pageNumber + 1 < lineRanges.size())
						pageNumber++;
					else if(atLastPage)
					{
						return;
					}
					if(scrollByPage)
						firstLine = (pageNumber - 1) * linesPerPage;
					else
						firstLine = pageNumber - 1;
					if(firstLine + linesPerPage > lineRanges.size() - 1)
					{
						atLastPage = true;
					}
					else
						atLastPage = false;
					break;
				
				//up
				case -1:
				case Canvas.KEY_NUM2:
					if(pageNumber > 1)
					{
						pageNumber--;
						atLastPage = false;
						if(scrollByPage)
							firstLine = (pageNumber - 1) * linesPerPage;
						else
							firstLine = pageNumber - 1;
					}
					break;
				
				default:
					break;
				}
				break;
			
			//region select
			case 6:
				switch(key)
				{
				case -7:
					// -7 goes back from the description to the list, or from the list to the main
					// menu with its panel layout restored.
					if(!inSubmenu)
					{
						layoutPanels();
						state = 4;
					}
					if(inSubmenu)
					{
						inSubmenu = false;
					}
					break;
				
				case -6:
				case -5:
				case Canvas.KEY_NUM5:
					// Second press: go to level select for this region, starting at the first
					// level. First press: show the region's description, laid out from
					// janasthan.txt or khundgiri.txt.
					if(inSubmenu)
					{
						regionLevel = 0;
						state = 7;
						GameMidlet.region = regionIndex;
					}
					if(!inSubmenu)
					{
						inSubmenu = true;
						if(regionIndex == 0)
							layoutText("janasthan.txt", largeFont, 240, 320 - largeFont.getHeight() - 20, 5, "JANASTHAN", false);
						if(regionIndex == 1)
							layoutText("khundgiri.txt", largeFont, 240, 320 - largeFont.getHeight() - 20, 5, "KHUNDGIRI", false);
						GameMidlet.region = regionIndex;
					}
					break;
				
				//down
				case -2:
				case Canvas.KEY_NUM8:
					// Up and down swap regions only once the second region is unlocked; while the
					// description is shown they scroll the text instead.
					if(!inSubmenu && GameMidlet.reachedLevels[0][0] == 4)
					{
						if(regionIndex == 1)
						{
							regionIndex = 0;
						}
						else
						{
							regionIndex = 1;
						}
					}
					
					if(inSubmenu)
					{
						if(!atLastPage && pageNumber + 1 < lineRanges.size())
							pageNumber++;
						else if(atLastPage)
						{
							return;
						}
						if(scrollByPage)
							firstLine = (pageNumber - 1) * linesPerPage;
						else
							firstLine = pageNumber - 1;
						if(firstLine + linesPerPage > lineRanges.size() - 1)
						{
							atLastPage = true;
						}
						else
							atLastPage = false;
					}
					break;
				
				//up
				case -1:
				case Canvas.KEY_NUM2:
					if(!inSubmenu && GameMidlet.reachedLevels[0][0] == 4)
					{
						if(regionIndex == 1)
						{
							regionIndex = 0;
						}
						else
						{
							regionIndex = 1;
						}
					}
					
					if(inSubmenu && pageNumber > 1)
					{
						pageNumber--;
						atLastPage = false;
						if(scrollByPage)
							firstLine = (pageNumber - 1) * linesPerPage;
						else
							firstLine = pageNumber - 1;
					}
					break;
				
				default:
					break;
				}
				break;
			
			//level select
			case 7:
				switch(key)
				{
				case -7:
					inSubmenu = false;
					loadStateImages((byte)6);
					state = 6;
					break;
				
				case -6:
				case -5:
				case Canvas.KEY_NUM5:
					inSubmenu = false;
					// Confirming a level loads the character sheets and preselects the first
					// character of the region's pair, 0 or 2.
					loadStateImages((byte)8);
					state = 8;
					if(regionIndex == 0)
					{
						characterIndex = 0;
					}
					else
					{
						characterIndex = 2;
					}
					GameMidlet.regionLevel = regionLevel;
					break;
				
				//down
				case -2:
				case Canvas.KEY_NUM8:
					// Down wraps after the highest reached level back to the first, and up wraps
					// from the first to the highest reached.
					if(regionIndex == 0)
					{
						if(regionLevel < GameMidlet.reachedLevels[0][0])
							regionLevel++;
						else
							regionLevel = 0;
					}
					if(regionIndex == 1)
					{
						if(regionLevel < GameMidlet.reachedLevels[1][0])
							regionLevel++;
						else
							regionLevel = 0;
					}
					break;
				
				//up
				case -1:
				case Canvas.KEY_NUM2:
					if(regionLevel > 0)
						regionLevel--;
					else if(regionIndex == 0)
						regionLevel = GameMidlet.reachedLevels[0][0];
					else if(regionIndex == 1)
						regionLevel = GameMidlet.reachedLevels[1][0];
					break;
				
				default:
					break;
				}
				break;
			
			//character select
			case 8:
				switch(key)
				{
				case -7:
					inSubmenu = false;
					loadStateImages((byte)6);
					state = 6;
					break;

				case -6:
				case -5:
				case Canvas.KEY_NUM5:
					inSubmenu = false;
					// The pick is copied to GameMidlet: attack and defence come from stats 0 and
					// 1, and maxHealth is 65 + 5 * stat 3, so character 0, whose stat 3 is 2, gets
					// 75. Sound stops and the fade leads to level play.
					GameMidlet.characterIndex = characterIndex;
					GameMidlet.attack = characterStats[characterIndex][0];
					GameMidlet.defence = characterStats[characterIndex][1];
					GameMidlet.maxHealth = 65 + 5 * characterStats[characterIndex][3];
					sound.stopSound();
					state = 14;
					nextState = 9;
					break;
				
				//scroll to the right
				case -4:
					// -4 and -3 both just swap within the region's pair, so left and right act the
					// same.
					if(regionIndex == 0)
					{
						if(characterIndex == 0)
							characterIndex = 1;
						else
							characterIndex = 0;
					}
					if(regionIndex == 1)
					{
						if(characterIndex == 3)
							characterIndex = 2;
						else
							characterIndex = 3;
					}
					break;
				
				//scroll to the left
				case -3:
					if(regionIndex == 0)
					{
						if(characterIndex == 0)
							characterIndex = 1;
						else
							characterIndex = 0;
					}
					if(regionIndex == 1)
					{
						if(characterIndex == 3)
							characterIndex = 2;
						else
							characterIndex = 3;
					}
					break;
				
				default:
					break;
				}
				break;
			
			case 9:
				if(levelScreen != null)
				{
					// The level screen receives the press and an immediate release, since this
					// canvas's keyReleased does nothing.
					levelScreen.onKeyPressed(key);
					levelScreen.onKeyReleased(key);
				}
				break;
			
			case 10:
				if(nameEntryScreen != null)
				{
					nameEntryScreen.onKey(key);
				}
				break;
			
			default:
				break;
			}
		}
	}
	
	/**
	 * This method handles user selection of a menu
	 * @param menu the level of the menu
	 * @param option the user's option on that menu level
	 */
	private void handleOption(int menu, byte option)
	{
		// Any option except the score list hides the overlay first.
		if(option != 4)
		{
			showOverlay = false;
		}
		switch(menu)
		{
			//main options
			case 0:
				switch(option)
				{
					case 0:
						return;
	
					//name input
					case 1:
						// Switches the display to the name form; its commands go to the midlet.
						midlet.display.setCurrent(nameForm);
						repaint();
						return;
					
					//enable/disable sound and hints
					case 2:
						// Toggles whichever settings row is focused: enabling sound plays sound 0,
						// disabling it stops playback, and the hints setting is copied to
						// GameMidlet.
						if(soundOptionSelected)
						{
							if(!SoundPlayer.soundEnabled)
							{
								SoundPlayer.soundEnabled = true;
								sound.playSound((byte)0);
							}
							else
							{
								SoundPlayer.soundEnabled = false;
								sound.stopSound();
							}
						}
						if(hintsOptionSelected)
						{
							hintsEnabled = !hintsEnabled;
							GameMidlet.hintsEnabled = hintsEnabled;
						}
						return;
					
					//instructions
					case 3:
						// Instructions use a box 13 px shorter than the story's and no title;
						// about uses a fixed 270 px height.
						layoutText("instructions.txt", largeFont, 240, 320 - largeFont.getHeight() - 13, 5, "", false);
						return;
					
					//high score
					case 4:
						showOverlay = true;
						
						//set the current high scores from the records store
						highScoreNames = midlet.recordStore.playerNames;
						highScoreValues = midlet.recordStore.scores;
						return;
					
					//about
					case 5:
						Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
						layoutText("about.txt", largeFont, 240, 270, 5, "", false);
						return;
					
					case 6:
						touchMode = true;
						return;
					
					default:
						return;
				}
			default:
				break;
		}
	}
	
	/**
	 * Does nothing on release; the level screen gets its release from keyPressed.
	 */
	public final void keyReleased(int s)
	{
	}
	
	/**
	 * Loads an individual image from a packed resource file, recolouring the font images.
	 */
	public final void loadResourceImage(String name, int index, int color)
	{
		//set the current loaded image to null
		loadedImage = null;
		
		//open the image resource.
		openResource(name);
		
		//if the font is being used alter the palette.
		if(name.equals("/Images/font"))
		{
			// For the font file, each case clears any earlier mapping and maps white to one
			// colour, so one stored font yields many coloured fonts; indices with no case, such as
			// 6, keep the stored colours.
			switch(color)
			{
			case 0:
				beginPaletteSwap(false);
				addPaletteEntry(0xFFFFFF, 0x255971);
				break;
			case 1:
				beginPaletteSwap(false);
				addPaletteEntry(0xFFFFFF, 0x65ABC7);
				break;
			case 2:
				beginPaletteSwap(false);
				addPaletteEntry(0xFFFFFF, 0x4D4E4F);
				break;
			case 3:
				beginPaletteSwap(false);
				addPaletteEntry(0xFFFFFF, 0x255971);
				break;
			case 4:
				beginPaletteSwap(false);
				addPaletteEntry(0xFFFFFF, 0x8DBDD9);
				break;
			case 5:
				beginPaletteSwap(false);
				addPaletteEntry(0xFFFFFF, 0x797979);
				break;
			case 7:
				beginPaletteSwap(false);
				addPaletteEntry(0xFFFFFF, 0x666666);
				break;
			case 8:
				beginPaletteSwap(false);
				addPaletteEntry(0xFFFFFF, 0x0082B3);
				break;
			case 9:
				beginPaletteSwap(false);
				addPaletteEntry(0xFFFFFF, 0x44B0C4);
				break;
			case 10:
				beginPaletteSwap(false);
				addPaletteEntry(0xFFFFFF, 0xF2EDEC);
				fontColor = 0xF2EDEC;
				break;
			case 11:
			case 13:
				beginPaletteSwap(false);
				addPaletteEntry(0xFFFFFF, 0xE9EBCF);
				fontColor = 0xE9EBCF;
				break;
			case 12:
			case 15:
				beginPaletteSwap(false);
				addPaletteEntry(0xFFFFFF, 0xFFFFFF);
				fontColor = 0xFFFFFF;
				break;
			case 14:
				beginPaletteSwap(false);
				addPaletteEntry(0xFFFFFF, 0xCEA088);
				fontColor = 0xCEA088;
				break;
			case 16:
				beginPaletteSwap(false);
				addPaletteEntry(0xFFFFFF, 0xEAC49C);
				fontColor = 0xEAC49C;
				break;
			case 17:
				beginPaletteSwap(false);
				addPaletteEntry(0xFFFFFF, 0x000000);
				fontColor = 0;
				break;
			case 18:
				beginPaletteSwap(false);
				addPaletteEntry(0xFFFFFF, 0xC5BFA9);
				fontColor = 0xC5BFA9;
				break;
			case 19:
				beginPaletteSwap(false);
				addPaletteEntry(0xFFFFFF, 0x9DA76D);
				fontColor = 0x9DA76D;
				break;
			default:
				break;
			}
		}
		
		// The item size is the gap between consecutive offsets; offsets 20 and 520 give a 500-byte
		// item.
		byte[] data = new byte[resourceOffsets[index + 1] - resourceOffsets[index]];
		readResource(index, data);
		// The PNG bytes are patched only when a mapping was added or grayscale is on.
		if(paletteCount > 0 || grayscaleMode)
		{
			applyPalette(data);
		}
		
		loadedImage = Image.createImage(data, 0, data.length);
		System.gc();
		// Cleared after each load so a later non-font load is not recoloured.
		resetPalette();
		closeResource();
	}
	
	private void addPaletteEntry(int c1, int c2)
	{
		// The arrays are made on first use with room for 30 mappings; paletteCount is the next
		// free slot.
		if(paletteFrom == null)
		{
			paletteFrom = new int[30];
			paletteTo = new int[30];
		}
		paletteFrom[paletteCount] = c1;
		paletteTo[paletteCount++] = c2;
	}
	
	private void beginPaletteSwap(boolean grey)
	{
		// Starts a fresh mapping and builds the CRC table that applyPalette needs to re-checksum
		// the patched chunk.
		grayscaleMode = grey;
		resetPalette();
		buildCrcTable();
	}
	
	private void resetPalette()
	{
		paletteFrom = null;
		paletteTo = null;
		paletteCount = 0;
		crcTable = null;
		grayscaleMode = false;
	}
	
	private void buildCrcTable()
	{
		// Standard reflected CRC-32 table with polynomial 0xEDB88320, the checksum PNG stores
		// after each chunk; entry n is n after eight shift-and-xor steps.
		crcTable = new int[256];
		for(int n = 0; n < 256; n++)
		{
			int c = n;
			for(int k = 0; k < 8; k++)
			{
				if((c & 1) == 1)
					c = 0xEDB88320 ^ (c >>> 1);
				else
					c = c >>> 1;
			}
			crcTable[n] = c;
		}
	}
	
	/**
	 * Replaces colours in the PNG palette chunk and rewrites its CRC.
	 */
	private void applyPalette(byte[] data)
	{
		// Finds the first "PLTE" tag; the four bytes before it hold the chunk length, so a 48-byte
		// palette gives 16 colours, read three bytes at a time after the tag.
		int index = indexOfString(data, "PLTE");
		int i1 = index;
		int numColors = PngChunks.readInt(data, i1 - 4) / 3;
		i1 += 4;
		for(int i2 = 0; i2 < numColors; i2++)
		{
			boolean found = false;
			int c = PngChunks.readInt(data, i1) >>> 8;
			for(int k = 0; k < paletteCount; ++k)
			{
				// A match overwrites the entry's three bytes with the high, middle and low bytes
				// of paletteTo[k], in that order.
				if(c == paletteFrom[k])
				{
					data[i1] = (byte)((paletteTo[k] >>> 16) & 0xFF);
					data[i1 + 1] = (byte)((paletteTo[k] >>> 8) & 0xFF);
					data[i1 + 2] = (byte)(paletteTo[k] & 0xFF);
					found = true;
					break;
				}
			}
			if(!found && grayscaleMode)
			{
				// Grayscale: each unmatched entry gets the average of its three channels, so 30,
				// 60, 90 become 60, 60, 60.
				int v = (((c >>> 16) & 0xFF) + ((c >>> 8) & 0xFF) + (c & 0xFF)) / 3;
				data[i1] = (byte)v;
				data[i1 + 1] = (byte)v;
				data[i1 + 2] = (byte)v;
			}
			i1 += 3;
		}
		// PNG's CRC covers the chunk type and data, so it is computed over numColors * 3 + 4 bytes
		// from the tag and written right after the data. For 16 colours that is 52 bytes, stored
		// at index + 52, which keeps the patched chunk's checksum matching.
		PngChunks.writeInt(data, index + numColors * 3 + 4, computeCrc(data, index, numColors * 3 + 4));
	}
	
	private int computeCrc(byte[] data, int off, int len)
	{
		// Starts from all ones and inverts the result, as CRC-32 specifies.
		int crc = updateCrc(0xFFFFFFFF, data, off, len);
		return (crc ^= 0xFFFFFFFF);
	}
	
	private int updateCrc(int crc, byte[] data, int off, int len)
	{
		// One table step per byte: the low byte of the running value xor the data byte picks a
		// table entry, which is xored with the value shifted right by 8.
		int c = crc;
		for(int n = 0; n < len; n++)
			c = crcTable[(c ^ data[n + off]) & 0xFF] ^ (c >>> 8);
		return c;
	}
	
	private int indexOfString(byte[] data, String s)
	{
		return indexOfBytes(data, s.getBytes());
	}
	
	private static int indexOfBytes(byte[] data, byte[] seq)
	{
		// Returns the first position where seq matches in full, or -1; a partial match moves on to
		// the next start position.
		for(int i = 0; i < data.length; i++)
		{
			for(int j = 0; ; j++)
			{
				if(data[i + j] == seq[j])
				{
					if(j + 1 == seq.length)
						return i;
				}
				else
					break;
			}
		}
		return -1;
	}
	
	private int readLittleEndianInt() throws Exception
	{
		// Least significant byte first: the bytes 0x10, 0x02, 0, 0 give 0x0210, which is 528.
		byte bo[] = new byte[4];
		resourceStream.readFully(bo);
		return (bo[0] & 0xff) + ((bo[1] & 0xff) << 8) + ((bo[2] & 0xff) << 16) + ((bo[3] & 0xff) << 24);
	}
	
	private void readResource(int index, byte[] dest)
	{
		try
		{
			//reopen the stream when seeking backwards
			if(resourcePos > resourceOffsets[index])
			{
				// The stream can only move forward, so seeking back opens a fresh one and skips
				// the whole offset from its start; moving forward only skips the gap.
				resourceStream.close();
				resourceStream = new DataInputStream(getClass().getResourceAsStream(resourceName));
				skipBytes(resourceOffsets[index]);
			}
			else if(resourcePos < resourceOffsets[index])
			{
				skipBytes(resourceOffsets[index] - resourcePos);
			}
			resourceStream.readFully(dest);
			// After the read the stream sits at the next item's start, so reading items in order
			// never reopens the file.
			resourcePos = resourceOffsets[index + 1];
		}
		catch(Exception ex)
		{
		}
	}
	
	private void skipBytes(int n)
	{
		// Skips by reading into a 1000-byte buffer, since readFully consumes exactly count bytes;
		// 2500 bytes go as 1000, 1000 and 500.
		byte dummy[] = new byte[1000];
		try
		{
			int count;
			for(; n > 0; n -= count)
			{
				count = (n > 1000 ? 1000 : n);
				resourceStream.readFully(dummy, 0, count);
			}
		}
		catch(Exception exception)
		{
		}
	}
	
	private void closeResource()
	{
		resourceOffsets = null;
		try
		{
			resourceStream.close();
		}
		catch(Exception e)
		{
		}
	}
	
	/**
	 * Opens a packed resource and reads its table of offsets.
	 */
	private void openResource(String name)
	{
		// Header layout: a little-endian count, then count + 1 offsets, so item i spans offsets i
		// and i + 1; a count of 3 reads 4 offsets.
		resourceName = name + ".msr";
		try
		{
			resourceStream = new DataInputStream(getClass().getResourceAsStream(resourceName));
			int n = readLittleEndianInt() + 1;
			resourceOffsets = new int[n];
			for(int i = 0; i < n; i++)
				resourceOffsets[i] = readLittleEndianInt();
		}
		catch(Exception e)
		{
		}
		// resourcePos starts at offsets[0], the position readResource then treats the stream as
		// being at.
		resourcePos = resourceOffsets[0];
	}
	
	/**
	 * Draws text with the font image matching the current state and the given style.
	 */
	public final void drawText(Graphics gr, String text, int dx, int dy, byte fontIndex)
	{
		// Picks a font image by state and fontIndex. The sound question, title, menu, story,
		// picker screens, level screen and name entry each have their own set, and combinations
		// not listed draw nothing.
		if(state == 2)
		{
			if(fontIndex == 0)
				drawGlyphs(fontImages[0], gr, dx, dy, text);
			else if(fontIndex == 1)
				drawGlyphs(fontImages[1], gr, dx, dy, text);
		}
		if(state == 3)
		{
			drawGlyphs(titleImage, gr, dx, dy, text);
		}
		if(state == 4)
		{
			if(fontIndex == 0)
				drawGlyphs(menuFonts[0], gr, dx, dy, text);
			if(fontIndex == 1)
				drawGlyphs(menuFonts[1], gr, dx, dy, text);
			if(fontIndex == 2)
				drawGlyphs(menuFonts[2], gr, dx, dy, text);
			if(fontIndex == 3)
				drawGlyphs(menuFonts[3], gr, dx, dy, text);
			if(fontIndex == 4)
				drawGlyphs(menuFonts[4], gr, dx, dy, text);
			if(fontIndex == 5)
				drawGlyphs(menuFonts[5], gr, dx, dy, text);
		}
		if(state == 5 && fontIndex == 0)
		{
			drawGlyphs(menuFonts[4], gr, dx, dy, text);
		}
		// States 6, 7 and 8 share the menu fonts: style 0 for normal text, 1 for the selected item
		// and 2 for reached levels.
		if(state == 6 || state == 7 | state == 8)
		{
			if(fontIndex == 0)
				drawGlyphs(menuFonts[4], gr, dx, dy, text);
			if(fontIndex == 1)
				drawGlyphs(menuFonts[5], gr, dx, dy, text);
			if(fontIndex == 2)
				drawGlyphs(menuFonts[2], gr, dx, dy, text);
		}
		if(state == 9 && levelScreen != null)
		{
			if(fontIndex == 0)
				drawGlyphs(levelScreen.fontImages[0], gr, dx, dy, text);
			if(fontIndex == 1)
				drawGlyphs(levelScreen.fontImages[1], gr, dx, dy, text);
			if(fontIndex == 2)
				drawGlyphs(levelScreen.fontImages[2], gr, dx, dy, text);
			if(fontIndex == 3)
				drawGlyphs(levelScreen.fontImages[3], gr, dx, dy, text);
			if(fontIndex == 4)
				drawGlyphs(levelScreen.fontImages[4], gr, dx, dy, text);
		}
		if(state == 10)
		{
			if(fontIndex == 0)
				drawGlyphs(menuFonts[5], gr, dx, dy, text);
			// Name entry style 1 uses levelScreen's font, so it depends on the level screen having
			// been built first.
			if(fontIndex == 1)
				drawGlyphs(levelScreen.fontImages[1], gr, dx, dy, text);
			if(fontIndex == 2)
				drawGlyphs(menuFonts[3], gr, dx, dy, text);
		}
	}
	
	/**
	 * Draws each character by clipping its glyph out of the font image.
	 */
	private void drawGlyphs(Image imageText, Graphics graphics, int x, int y, String text)
	{
		try
		{
			// The clip is saved once and restored before each glyph, so each clipRect narrows the
			// caller's clip to one glyph rather than the previous glyph's clip.
			saveClip(graphics);
			for(int i = 0; i < text.length(); i++)
			{
				char c = text.charAt(i);
				int gx = -1;
				
				// Maps characters to glyph indices: 40 to 57 give 0 to 17, 'a' to 'z' give 18 to
				// 43, and 64 to 91 give 44 to 71. The single-character checks below run afterwards
				// and override these, and unmapped characters are skipped without moving x.
				if(c >= 40 && c <= 57)
					gx = c - 40;
				else if(c >= 97 && c <= 122)
					gx = (c - 97) + 18;
				else if(c >= 64 && c <= 91)
					gx = (c - 64) + 44;
				
				if(c == '@')
					gx = 71;
				if(c == '`')
					gx = 4;
				if(c == ':')
					gx = 73;
				if(c == ' ')
					gx = 75;
				if(c == '?')
					gx = 44;
				if(c == '@')
					gx = 74;
				if(gx >= 0)
				{
					//a space only advances the position
					if(gx == 75)
					{
						// A space draws nothing and advances by glyphWidth[75], 4 px, without the
						// 1 px gap.
						x += glyphWidth[gx];
					}
					else
					{
						restoreClip(graphics);
						if(gx >= 0)
						{
							// Glyphs are 12 px tall, and the strip is drawn shifted left by the
							// glyph's x so only that glyph shows through the clip. 'A' maps to 45,
							// so the strip is drawn at x - 245 behind a 7 px clip and x then
							// advances by 8.
							graphics.clipRect(x, y, glyphWidth[gx], 12);
							// '-' is drawn 2 px lower, and '`' reuses glyph 4 drawn 6 px higher.
							if(c == '-')
								graphics.drawImage(imageText, x - glyphX[gx], y + 2, Graphics.LEFT | Graphics.TOP);
							else if(c == '`')
								graphics.drawImage(imageText, x - glyphX[4], y - 6, Graphics.LEFT | Graphics.TOP);
							else
								graphics.drawImage(imageText, x - glyphX[gx], y, Graphics.LEFT | Graphics.TOP);
							x = x + glyphWidth[gx] + 1;
						}
					}
				}
			}
			restoreClip(graphics);
		}
		catch(Exception error)
		{
		}
	}

	private void saveClip(Graphics g)
	{
		clipX = g.getClipX();
		clipY = g.getClipY();
		clipW = g.getClipWidth();
		clipH = g.getClipHeight();
	}

	private void restoreClip(Graphics g)
	{
		g.setClip(clipX, clipY, clipW, clipH);
	}
	
	public final void showNotify()
	{
		// When the canvas is shown in state 9, the level is paused and sound 0 is played if sound
		// is on.
		if(state == 9)
		{
			if(levelScreen != null)
			{
				levelScreen.pauseGame();
			}
			if(SoundPlayer.soundEnabled)
			{
				sound.playSound((byte)0);
			}
		}
	}
	
	public final void hideNotify()
	{
	}
}
