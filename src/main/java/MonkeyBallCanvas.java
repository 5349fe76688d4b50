/*
 * Runs the game's main loop on its own thread. Each pass ticks the screen selected by
 * currentScreen, repaints synchronously, then sleeps to a 50 ms frame, and screen changes go
 * through fade transitions that end in onTransitionDone. Menu rows come back through
 * handleCommand, which sets the session fields (modeIndex, subMode, playerCount, startStage)
 * before a transition to target 3 builds a GameScene. Scores live in static arrays that
 * loadRecordStore and saveRecordStore write in one fixed field order, and uploadScores fills
 * request buffers that a second thread on this same Runnable posts in finishUpload. The class also
 * holds the shared helpers for strings, text wrapping, key state and 8-bit fixed-point math, and
 * almost every method first compares a guard field with Guard.codes and returns 0, false or null
 * when they differ.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class MonkeyBallCanvas extends GameScreen implements Runnable, CommandListener {
	// integrity values compared against Guard.codes; declared first so they are set before any static initializer below runs
	public static int guard8 = 0x90b8;
	public static int guard9 = 0xaf6e;
	public static int guard10 = 0xbe7;
	public static int guard11 = 0x6feb;
	public static int guard12 = 0x42ae;
	public static int guard13 = 0x11c8;

	// lookup tables and data arrays
	public static final char[] scaleChars = new char[]{'2', 'K', 'd'};
	/**
	 * Key masks from keyToAction that must arrive in this order while the main menu is open;
	 * twelve matches in a row toggle cheatEnabled, and any other key restarts the count at the
	 * first entry.
	 */
	public static final int[] cheatSequence = new int[]{1, 8, 2, 4, 1, 8, 2, 4, 1, 8, 2, 4};
	/**
	 * A 10 by 10 table read only by angle(), which picks a row and a column (each 0..9) from how
	 * the offset splits between the x and y axes and reads entry row*10+column.
	 */
	private static final byte[] angleTable = new byte[]{45, 27, 18, 14, 11, 9, 8, 7, 6, 6, 63, 45, 34, 27, 22, 18, 16, 14, 13, 11, 72, 56, 45, 37, 31, 27, 23, 21, 18, 17, 76, 63, 53, 45, 39, 34, 30, 27, 24, 22, 79, 68, 59, 51, 45, 40, 36, 32, 29, 27, 81, 72, 63, 56, 50, 45, 41, 37, 34, 31, 82, 74, 67, 60, 54, 49, 45, 41, 38, 35, 83, 76, 69, 63, 58, 53, 49, 45, 42, 39, 84, 77, 72, 66, 61, 56, 52, 48, 45, 42, 84, 79, 73, 68, 63, 59, 55, 51, 48, 45};

	/**
	 * Polled by tick through runSound(2); tick keeps waiting while that call returns 0.
	 */
	private boolean waitingForMusic;
	/**
	 * Set from outside the loop. run clears it and calls pauseGame, but while an upload runs the
	 * request is simply dropped, not deferred.
	 */
	public static boolean pauseRequested;
	/**
	 * The first thread to run sets this and becomes the frame loop; any thread started later sees
	 * it true and performs an upload instead. exitGame clears it to end the loop.
	 */
	public static boolean running;
	/**
	 * While true the loop neither ticks nor repaints; keyPressed clears it only while the pause
	 * screen (4) is shown.
	 */
	public static boolean paused;
	/**
	 * True from uploadScores until finishUpload succeeds or the user backs out; pauseGame refuses
	 * to pause during this time.
	 */
	public boolean uploading;
	/**
	 * Track that soundCommand(3, ...) restarts when the pause screen is left; -1 means nothing is
	 * restarted.
	 */
	public static int pendingTrack = -1;

	// loading and state
	public int loadedState = -1;
	/**
	 * The running game. It is null outside a game, which is how showSoundMenu decides to offer the
	 * extra reset entry.
	 */
	public GameScene stage;

	// core state
	public static boolean soundEffectsOn = false;
	/**
	 * Toggled in the sound menu and saved implicitly through the menu labels; the first sound
	 * prompt sets it false when answered with string 44.
	 */
	public static boolean musicOn = true;
	public static Random random = new Random();
	/**
	 * Incremented once per tick; drawTitle shows its prompt only while bit 2 is set, so it blinks
	 * four frames on and four off.
	 */
	public static int frameCounter;
	/**
	 * Time the current splash image appeared; handleTimeout moves on to the next splash once 2000
	 * ms have passed since then.
	 */
	private long lastUpdateTime;

	// singletons
	public static Display display;
	public static Main midlet;
	/**
	 * Set by the constructor so the static helpers can reach the canvas, its stage and its
	 * instance fields.
	 */
	public static MonkeyBallCanvas instance;

	// sprites
	public static Frame titleSprite;
	public static Frame backgroundSprite;
	public static Frame[] menuIcons;
	public static Frame[] ballSprites;
	public static Frame[] hudSprites;
	public static Frame[] hudIcons;
	public static Frame titleBackground;
	/**
	 * Ten frames per font, indexed by digit value in drawDigits; both stay null when the system
	 * font is in use.
	 */
	public static Frame[] smallFont;
	public static Frame[] largeFont;
	/**
	 * Current splash image, or null, in which case the splash screen is only a white fill.
	 */
	private Frame brandSprite;
	/**
	 * Number of the next brandN.png that onTransitionDone tries to load.
	 */
	private int brandIndex;

	public static String appVersion;

	// layout
	public static int buttonGap;
	/**
	 * This and the other layout fields here are computed by initLayout from the font height, the
	 * HUD sprite size and the title sprite; the screen is treated as a fixed 176 by 208.
	 */
	public static int titleX;
	public static int titleY;
	public static int headerBottom;
	public static int menuY;
	public static int rowStart;
	public static int footerY;
	public static int rowY;
	public static int rowEnd;
	public static int listY;
	public static int visibleRows;

	// display state
	public static int currentScreen = -1;
	/**
	 * Screen restored when the pause screen (4) is dismissed by any key.
	 */
	public static int backupScreen;
	/**
	 * While true, paint draws only a white screen with a loading text; stopMusicAndRedraw sets it
	 * and resumeRedraw clears it around long loads.
	 */
	public static boolean loading;
	/**
	 * Toggled by the key sequence; it also switches drawStripes to the alternative colours and
	 * lets showStageList list every stage.
	 */
	public static boolean cheatEnabled = false;
	/**
	 * When set, one loop pass skips its repaint and its sleep; run clears it again after every
	 * pass.
	 */
	public static boolean skipSleep;
	/**
	 * How many entries of cheatSequence have matched so far.
	 */
	public static int cheatIndex;
	/**
	 * Action mask of the latest key press, or -1 once tick has examined it, so every press is
	 * checked exactly once.
	 */
	public static int cheatKey;
	/**
	 * Wrapped prompt shown above the name entry field; paint for screen 20 requires it to be
	 * non-null.
	 */
	private String[] infoLines;
	/**
	 * Scroll offset of the checkerboard, running from 0 to stripeSize - 1.
	 */
	private static int stripeOffset;
	/**
	 * Evaluated during class initialisation, after the guard fields and scaleChars declared above;
	 * with the scale factor of 75 it is 22 pixels.
	 */
	private static final int stripeSize = scaleDown(30);
	public static int sharedCounter = 0;

	// language selection
	public static int languageCount;
	/**
	 * Filled from multi.dat in the same order as languageNames, so one index names both the entry
	 * and its file.
	 */
	public String[] languageFiles;
	public String[] languageNames;
	/**
	 * Row chosen in the language menu; onTransitionDone target 0 loads languageFiles at this
	 * index.
	 */
	public static int langIndex;
	/**
	 * True while a newly chosen language file is loading, so paint shows a fixed placeholder
	 * instead of reading the string table.
	 */
	public static boolean stringsLoading;
	/**
	 * True when ms-skPos is "1"; drawSoftKeys then swaps the left and right soft key positions.
	 */
	public static boolean mirrorLayout;
	/**
	 * From ms-upSell; 0 hides the extra main menu entry, 1 shows the URL in a message, and 2 opens
	 * the URL, which requires ms-upSellUrl.
	 */
	public static int upsellType;
	public static String upsellUrl;

	/**
	 * Index is the character id chosen in menu 9; the names also seed fresh score tables.
	 */
	public static final String[] characterNames = new String[]{"Aiai", "Meemee", "Gongon", "Baby"};

	// message and dialog state
	public static int messageType;
	/**
	 * Which question showConfirm put up; the confirmation branch of handleCommand acts on it.
	 */
	public static int confirmType;
	/**
	 * Score slot currently shown by showScoreDetail; left and right in moveSelection page from it.
	 */
	public static int detailSlot;

	// score storage
	private static int[][] scoreValues;
	/**
	 * Parallel to scoreValues: nine local slots, three per area group. Slot 3g is a ten-entry
	 * table, 3g+1 holds per-stage scores and 3g+2 per-stage times, as initScoreTables lays out.
	 */
	private static String[][] scoreNames;
	/**
	 * Five names: index 0 for single-player modes and 1..4 for players of multiplayer modes, as
	 * scoreIndex maps them.
	 */
	public static String[] playerNames;
	/**
	 * One count per area; showStageList lists playCounts[area] + 1 stages unless cheat mode is on.
	 */
	public static int[] playCounts;
	/**
	 * Twelve entries, one per score slot; slots 9..11 are remote tables of kind 3 for groups 0..2.
	 */
	public static int[] slotKinds;
	public static int[] slotGroups;
	/**
	 * Seven saved ints of a game that can be resumed, or null; the resume answer reads entries 2,
	 * 3 and 4 as character, area and start stage.
	 */
	public static int[] savedUnlocks;
	public static boolean[] achievementFlags;

	// highscore uploading
	private String gameCode;
	/**
	 * Upload target and the two codes written into every request header, all read from MIDlet
	 * properties.
	 */
	private String uploadUrl;
	private String portalCode;
	private boolean highscoreUploadEnabled;
	/**
	 * Static so the value read from the record store outlives initScores; loadHighscoreSettings
	 * generates one only when it is still empty.
	 */
	private static String userId = new String();
	/**
	 * Byte size of the leading int and two UTF codes; finishUpload leaves these bytes unmasked and
	 * masks everything after them.
	 */
	private int headerLength;
	/**
	 * After one successful upload, the online-table entry shows slot 11 directly instead of
	 * fetching again.
	 */
	private boolean remoteScoresLoaded;
	/**
	 * Request type per buffer: 1 submits a group's best score, 2 only fetches tables, and 0 marks
	 * a group that was skipped.
	 */
	private int[] uploadKinds;
	/**
	 * One flag per group; inserting a new first place clears it, and a successful submit of that
	 * group sets it again.
	 */
	public static boolean[] scoreUploaded;
	private ByteArrayOutputStream[] uploadBuffers;
	private DataOutputStream[] uploadStreams;
	/**
	 * Rank the server returned per group: -1 means unknown, and -2, set after a fetch-only
	 * request, hides the rank line.
	 */
	private static int[] scoreRanks = new int[3];
	/**
	 * Per group, the names (at most six characters) and scores from the latest server reply.
	 */
	private static String[][] remoteNames = new String[3][];
	private static int[][] remoteScores = new int[3][];
	/**
	 * Group names sent as scoreGroup, indexed like the areas.
	 */
	public static String[] scoreGroups = new String[]{"beginner", "advanced", "expert"};
	/**
	 * 1 for a fetch and 3 for a submit, one buffer per group.
	 */
	public int uploadCount;
	/**
	 * Set when the user backs out of the upload message; finishUpload then ends without showing a
	 * result or an error, and clears it.
	 */
	public boolean cancelUpload;
	/**
	 * Type of the last upload, reused when the user confirms the error screen to retry.
	 */
	public int uploadMode;

	// strings
	public static String[] strings;
	/**
	 * Path of the table in strings; loadStrings skips a reload when the same path is asked for
	 * again.
	 */
	public static String loadedStringsFile;

	// key handling
	private static int heldKeys;
	/**
	 * Action bits set by keyPressed that stay set after release until a consume call clears them;
	 * heldKeys keeps a bit only while the key is down, so a quick tap is still seen.
	 */
	public static int pressedKeys;
	public static int lastKey;
	/**
	 * True right after a press, so the first repeat of consumeKey waits 300 ms and later repeats
	 * 150 ms.
	 */
	public static boolean firstRepeat;
	/**
	 * Milliseconds left before consumeKey may fire again; tick lowers it by 50 each frame.
	 */
	public static int repeatDelay;

	// math
	public static int[] sineTable = null;
	/**
	 * Degrees per turn; sineTable has one entry per degree, each scaled so that 1.0 is about 256.
	 */
	public static int fullCircle = 360;
	/**
	 * Set to 180 and 90 by initSineTable and 0 until then.
	 */
	public static int halfCircle = 0;
	public static int quarterCircle = 0;

	// result of the last closestPointDistance call
	public static int closestX;
	public static int closestY;
	public static int closestDistSq;

	// transition effects
	public static int transitionState;
	/**
	 * Fade step, 0..8, while transitionState is 1 or 2; transitionState is 0 when idle, 1 or 2
	 * while fading, and 3 while the screen is held white.
	 */
	public static int transitionStep;
	/**
	 * Target passed to onTransitionDone when a state-2 fade ends.
	 */
	public static int transitionTarget;

	// session data
	public static int playerIndex;
	/**
	 * Number of players in this session, 1..4; playerIndex is the player currently choosing a
	 * character or name.
	 */
	public static int playerCount;
	/**
	 * Names of this session's players by player index, copied from playerNames when each name is
	 * confirmed.
	 */
	public static String[] slotNames;
	/**
	 * Character ids, indexes into characterNames, by player index.
	 */
	public static int[] playerCharacters;
	/**
	 * Position in GameScene.stageOrder[subMode] where the game starts.
	 */
	public int startStage;
	/**
	 * 0..3 in the order of strings 9, 10, 11 and 12 in menu 15; modes 2 and 3 set isMultiplayer.
	 */
	public int modeIndex;
	/**
	 * Chosen area 0..2, which is also the score group.
	 */
	public int subMode;
	public static boolean isMultiplayer;

	/**
	 * Publishes the singletons, shows the canvas and starts the loop thread; running is still
	 * false then, so that thread takes the frame-loop path of run.
	 */
	public MonkeyBallCanvas(Main main) {
		midlet = main;
		instance = this;
		display = Display.getDisplay(main);
		display.setCurrent(this);
		new Thread(this).start();
	}

	/**
	 * Serves two roles chosen by the static running flag: the first thread becomes the frame loop,
	 * and any thread started while running is true performs one upload and ends.
	 */
	public final void run() {
		if (guard11 != Guard.codes[11]) return;
		if (running) {
			// a second thread performs the highscore upload
			int attempts = 60;
			try {
				// Waits at least 60 rounds of 10 ms (about 0.6 s), and after that until
				// MenuScreen.idleFrames reaches 2.
				while (attempts-- > 0 || MenuScreen.idleFrames != 2) {
					Thread.sleep(10L);
					Thread.yield();
				}
			} catch (Exception ignored) { }
			// finishUpload reads the buffers and kinds that uploadScores stored in fields, so
			// these must be complete before that thread is started.
			finishUpload();
			return;
		}

		// Set before the loop so that any later thread on this Runnable takes the upload branch
		// above.
		running = true;
		// Screen 0 makes the first tick call init.
		currentScreen = 0;

		while (running) {
			long startTime = System.currentTimeMillis();
			try {
				// A pause request arriving during an upload is discarded here rather than kept for
				// later.
				if (pauseRequested) {
					if (uploading) pauseRequested = false;
					else pauseGame();
				}
				if (!paused) {
					tick();
					// repaintNow paints synchronously, so each frame is fully drawn before the
					// loop sleeps.
					if (!skipSleep) repaintNow();
				}
				if (!skipSleep) {
					long elapsed;
					// Frames aim at 50 ms: a pass that took 12 ms sleeps 38 ms, while one that
					// took 45 ms or more still sleeps 5 ms so other threads get time.
					if ((elapsed = System.currentTimeMillis() - startTime) < 45L) {
						Thread.sleep(50L - elapsed);
					} else {
						Thread.sleep(5L);
					}
				}
				skipSleep = false;
			} catch (Exception ignored) { }
		}

		// The loop ends only after exitGame clears running; sound is stopped before the MIDlet is
		// destroyed.
		runSound(1);
		midlet.destroyApp(true);
		midlet.notifyDestroyed();
	}

	/**
	 * One frame of logic: music wait, key-repeat countdown, the cheat check, the current screen's
	 * update, then one transition step and the frame count. Exceptions are swallowed so a failing
	 * frame does not end the loop.
	 */
	private final void tick() {
		if (guard13 != Guard.codes[13]) return;
		try {
			if (waitingForMusic) {
				waitingForMusic = runSound(2) == 0;
			}

			if (repeatDelay > 0) {
				// Each tick counts as 50 ms, the loop's target frame time, so 300 ms is six
				// frames.
				repeatDelay = Math.max(0, repeatDelay - 50);
			}

			// key sequence on the main menu toggles the cheat mode
			if (!Upsell.isAvailable() && currentScreen == 10 && MenuScreen.current == 0 && cheatKey != -1) {
				if (cheatKey == cheatSequence[cheatIndex]) {
					cheatIndex++;
					// cheatIndex reaches 12 only after all twelve keys matched in turn; input is
					// then cleared so the final key does not also act on the menu.
					if (cheatIndex >= cheatSequence.length) {
						cheatEnabled = !cheatEnabled;
						cheatIndex = 0;
						resetInput();
					}
				} else {
					// A wrong key restarts the sequence and is not itself tested as a first entry.
					cheatIndex = 0;
				}
				// Marks the key as examined until keyPressed stores a new mask.
				cheatKey = -1;
			}

			// currentScreen ids: 0 runs init, 2 the title, 4 the pause screen, 5 the splash
			// images, 6 the upsell, 10 the menus, 20 the name entry and 100 the game.
			switch (currentScreen) {
				case 0:
					init();
					break;
				case 2:
					updateTitle();
					break;
				case 4:
					// Any key leaves the pause screen and returns to the saved screen.
					if (consumeHeld()) {
						currentScreen = backupScreen;
						if (pendingTrack != -1) soundCommand(3, pendingTrack);
					}
					break;
				case 5:
					handleTimeout(false);
					break;
				case 6:
					Upsell.update();
					break;
				case 10:
					MenuScreen.update();
					break;
				case 20:
					String typed;
					// pollText returns null until the user confirms a name; the name then goes to
					// this player's playerNames slot and to slotNames.
					if (!isTransitioning() && null != (typed = TextInput.pollText())) {
						infoLines = null;

						int slot = scoreIndex(playerIndex);
						playerNames[slot] = typed;
						slotNames[playerIndex] = playerNames[slot];

						// In multiplayer each player chooses character and name in turn;
						// afterwards modes 0 and 2 go to the area menu 11, and modes 1 and 3 to
						// the stage list of area 0.
						if (isMultiplayer && playerIndex < playerCount - 1) {
							playerIndex++;
							MenuScreen.showMenu(9, true);
						} else if (modeIndex == 0 || modeIndex == 2) {
							MenuScreen.showMenu(11, true);
						} else {
							subMode = 0;
							showStageList(subMode);
							MenuScreen.showMenu(10, true);
						}
					}
					break;
				case 100:
					stage.updateGame();
					break;
			}

			// The transition advances after the screen update on every frame, in menus and in the
			// game alike.
			updateTransition();
			frameCounter++;
		} catch (Exception ignored) { }
	}

	/**
	 * Draws the frame for currentScreen, then any transition overlay on top; while loading it
	 * draws only a white screen with a loading text.
	 */
	public final void paint(Graphics graphics) {
		if (guard12 != Guard.codes[12]) return;
		try {
			if (loading) {
				fillBackground(graphics, 16777215);
				// The placeholder is used while the string table is missing or being replaced.
				String text = !stringsLoading && strings != null ? getString(75) : "...";
				// Font 0 is used when the system font is on and loaded, and font 4 otherwise.
				GameFont.drawText(useSystemFont && GameFont.fonts[0] != null ? 0 : 4, graphics, text, 88, 104, 3);
			} else {
				switch (currentScreen) {
					case 2:
						drawTitle(graphics);
						break;
					case 4:
						fillBackground(graphics, 0);
						// Minus binds tighter than shift, so this is (208 - height) / 2, which
						// centres one text line vertically.
						GameFont.drawText(0, graphics, getString(76), 88, 208 - GameFont.heights[0] >> 1, 17);
						break;
					case 5:
						drawBrandScreen(graphics);
						break;
					case 6:
						Upsell.paint(graphics);
						break;
					case 10:
						MenuScreen.paint(graphics);
						break;
					case 20:
						drawStripes(graphics);
						titleSprite.draw(graphics, titleX, titleY);
						backgroundSprite.draw(graphics, 1, 1);

						// The info lines start above rowY by one line more than their count, and
						// each line advances by the font height plus 3.
						int lineY = rowY - (1 + infoLines.length) * GameFont.heights[0];
						for (int lineIdx = 0; lineIdx < infoLines.length; lineIdx++) {
							GameFont.drawText(0, graphics, infoLines[lineIdx], 88, lineY, 17);
							lineY += GameFont.heights[0] + 3;
						}

						int inputY = lineY + scaleDown(6);
						// Centres the trimmed typed text: (176 - width) >> 1, so a 40-pixel name
						// starts at x 68.
						TextInput.paint(graphics, 176 - GameFont.measure(0, new String(TextInput.textBuffer).trim()) >> 1, inputY);

						if (isMultiplayer) {
							GameFont.drawText(0, graphics, new StringBuffer(String.valueOf(getString(54))).append(" ").append(playerIndex + 1).toString(), 88, 206, 65);
						}

						// An empty field shows soft key 1 only; once a character exists, keys 2
						// and 16 are shown instead.
						if (TextInput.textLength == 0 && TextInput.textBuffer[0] == 0) {
							drawSoftKeys(graphics, 1);
						} else if (TextInput.textBuffer[0] != 0) {
							drawSoftKeys(graphics, 2);
							drawSoftKeys(graphics, 16);
						}
						break;
					case 100:
						stage.paint(graphics);
						break;
				}

				// The transition is drawn last so it covers the whole screen.
				if (transitionState != 0) {
					drawTransition(graphics);
				}
			}
		} catch (Exception ignored) { }
	}

	// checkerboard background, scrolling by one pixel per frame
	public static final void drawStripes(Graphics graphics) {
		if (guard11 != Guard.codes[11]) return;
		// In cheat mode the screen is filled once and one colour serves every square; otherwise
		// each row is refilled with the base colour and its squares drawn in the second colour.
		if (cheatEnabled) {
			fillBackground(graphics, cheatEnabled ? 15172997 : 10155353);
			graphics.setColor(cheatEnabled ? 12012363 : 5361457);
		}

		// Rows alternate which column starts filled, giving a checkerboard; starting at
		// -stripeOffset shifts the whole pattern up and left by the scroll amount.
		int nextRowFilled = 1;
		for (int y = -stripeOffset; y < 208; y += stripeSize) {
			int filled = nextRowFilled;
			nextRowFilled = nextRowFilled != 0 ? 0 : 1;
			if (!cheatEnabled) {
				graphics.setColor(10155353);
				graphics.fillRect(0, y, 176, stripeSize);
				graphics.setColor(5361457);
			}

			for (int x = -stripeOffset; x < 176; x += stripeSize) {
				if (filled != 0) graphics.fillRect(x, y, stripeSize, stripeSize);
				filled = filled != 0 ? 0 : 1;
			}
		}

		// The offset wraps at stripeSize (0..21 for 22-pixel squares), so the pattern repeats
		// without a jump.
		stripeOffset = (stripeOffset + 1) % stripeSize;
	}

	/**
	 * Runs on the first tick only: shows the loading screen, loads the minimal menu sprites,
	 * builds the sine table, reads the MIDlet properties and then the language.
	 */
	private final void init() {
		if (guard10 != Guard.codes[10]) return;
		stopMusicAndRedraw();
		setState(0);
		initSineTable();

		appVersion = readAppProperty("MIDlet-Version");

		String skPos;
		if (null != (skPos = readAppProperty("ms-skPos"))) {
			mirrorLayout = skPos.equals("1");
		}

		String upsell;
		if (null != (upsell = readAppProperty("ms-upSell"))) {
			upsellType = Integer.valueOf(upsell);
		}

		// Type 2 cannot work without a URL, so it falls back to 0; type 1 may keep a null URL, and
		// showScreen(10) then uses string 123.
		if (upsellType != 0) {
			upsellUrl = readAppProperty("ms-upSellUrl");
			if (upsellType == 2 && upsellUrl == null) upsellType = 0;
		}

		loadLanguage();
		resumeRedraw();
	}

	/**
	 * Loads assets in levels and only upwards: loadedState keeps the highest level loaded, and a
	 * call with a level not above it returns at once. Level 0 loads the menu sprites; any higher
	 * level loads stage data, scores, menus, saved data, sound and the title art.
	 */
	public final void setState(int state) {
		if (guard13 != Guard.codes[13]) return;
		if (loadedState >= state) return;
		loadedState = state;

		if (state == 0) {
			// minimal init for menus
			menuIcons = new Frame(12).split(GameData.valueTable.length);
			ballSprites = new Frame(13).split(8);
			hudIcons = new Frame(14).split(4);
			hudSprites = new Frame(26).split(11);
			initLayout();
		} else {
			// full game assets
			stopMusicAndRedraw();
			GameScene.loadStageData();
			// Order matters: loadStageData supplies the stage counts that initScores sizes tables
			// by, initScores reads the highscore flag that buildMainMenu needs, and it allocates
			// the arrays that loadRecordStore(0) fills.
			initScores();
			buildMainMenu();
			loadRecordStore(0);
			Resources.reset();
			runSound(0);

			titleBackground = new Frame(109);
			titleSprite = new Frame(Resources.loadBytes("title.png"));
			backgroundSprite = new Frame(21);

			// The bitmap digit fonts are loaded only when useSystemFont is false, and drawDigits needs
			// them.
			if (!useSystemFont) {
				smallFont = new Frame(110).split(10);
				largeFont = new Frame(111).split(10);
			}

			// Recomputed now that titleSprite exists, since initLayout positions the title and
			// menu from its size.
			initLayout();

			if (GameData.resources.length > 0) {
				for (int i = 0; i < GameData.resources.length; i++) {
					Resources.preload(GameData.resources[i]);
				}
			}

			resumeRedraw();
		}
	}

	// draws a string of digits with the bitmap number font
	public static final void drawDigits(Graphics graphics, String text, boolean large, int x, int y, int align) {
		if (guard8 != Guard.codes[8]) return;
		// Digits overlap by one pixel: three 8-pixel digits take 3*8 - 2 = 22 pixels. Bit 1
		// centres and bit 8 right-aligns on x; bit 2 centres on y, and bits 32 or 64 put the
		// bottom at y.
		Frame[] font = large ? largeFont : smallFont;
		int textWidth = ((text.length() * font[0].width) - (text.length() - 1));

		// align
		if ((align & 1) > 0) x -= (textWidth >> 1);
		else if ((align & 8) > 0) x -= textWidth;

		// vertical align
		if ((align & 2) > 0) y -= (font[0].height >> 1);
		else if ((align & 32) > 0 || (align & 64) > 0) y -= font[0].height;

		int charX = x;

		for (int i = 0; i < text.length(); i++) {
			// Every character is parsed as a number, so text must contain only the digits 0 to 9
			// or parseInt throws.
			font[Integer.parseInt(new StringBuffer().append(text.charAt(i)).toString())].draw(graphics, charX, y);
			charX += (font[0].width - 1);
		}
	}

	/**
	 * Derives the vertical layout from the font height, the HUD sprite size and, once loaded, the
	 * title sprite; it is called again whenever fonts or sprites change.
	 */
	public final void initLayout() {
		if (guard9 != Guard.codes[9]) return;
		buttonGap = 3 * hudSprites[0].height / 2;
		if (titleSprite != null) {
			int margin;
			// margin is (176 - width) / 2, and adding a third of it moves the title right of
			// centre: a 120-pixel title gives margin 28 and titleX 37.
			titleX = (margin = 176 - titleSprite.width >> 1) + margin / 3;
			titleY = scaleDown(8);
		}
		if (titleSprite != null) {
			menuY = titleY + titleSprite.height + 3;
		} else {
			menuY = titleY + scaleDown(90) + 3;
		}
		menuY -= 5;
		rowStart = menuY + GameFont.heights[0] + 3;
		headerBottom = menuY + GameFont.heights[0] + 3;
		footerY = hudSprites[0].height + 3;
		// rowY lies midway between headerBottom and footerY above the bottom: a header ending at
		// 60 and a footer of 20 give 60 + 64 = 124.
		rowY = headerBottom + (208 - headerBottom - footerY >> 1);
		rowEnd = rowStart + GameFont.heights[0] + 3;
		listY = rowEnd + (208 - rowEnd - buttonGap >> 1);
		// Rows that fit between header and footer after reserving space for two HUD sprite
		// heights, each row being one font line plus 3 pixels.
		visibleRows = (208 - footerY - headerBottom - 8 - 2 * hudSprites[0].height + 3) / (GameFont.heights[0] + 3);
	}

	/**
	 * The loading screen stays up while the GameScene is built.
	 */
	private final void openStage(int mode, int[] characters, int startStage) {
		if (guard11 != Guard.codes[11]) return;
		stopMusicAndRedraw();
		stage = new GameScene(mode, characters, subMode, startStage);
		resumeRedraw();
	}

	private final void clearBrandSprite() {
		if (guard8 != Guard.codes[8]) return;
		brandSprite = null;
	}

	/**
	 * On the splash screen, fire or action 64 skips all remaining splashes (target 2); otherwise,
	 * once no fade is running and 2000 ms have passed, the next splash is shown (target 1). force
	 * skips both the key test and the wait.
	 */
	private final void handleTimeout(boolean force) {
		if (guard9 != Guard.codes[9]) return;
		if (force || (!isFirePressed() && !wasKeyHeld(64))) {
			if (!force && (isTransitioning() || System.currentTimeMillis() - lastUpdateTime <= 2000L)) return;
			showPopup(false, 1);
		} else showPopup(false, 2);
	}

	/**
	 * Soft key 8 appears only once the fade has finished.
	 */
	private final void drawBrandScreen(Graphics graphics) {
		if (guard13 != Guard.codes[13]) return;
		fillBackground(graphics, 16777215);
		if (null != brandSprite) brandSprite.draw(graphics, 88, 104, 3);
		if (!isTransitioning()) drawSoftKeys(graphics, 8);
	}

	public static final void fillBackground(Graphics graphics, int color) {
		if (guard11 != Guard.codes[11]) return;
		graphics.setColor(color);
		graphics.fillRect(0, 0, 176, 208);
	}

	/**
	 * Rebuilds the sound question in the current language before showing it.
	 */
	private final void showSoundPrompt() {
		if (guard11 != Guard.codes[11]) return;
		defineSoundPrompt();
		MenuScreen.showMenuAt(6, 1);
	}

	/**
	 * Starts the title music and clears keys, so a key held from the splash does not skip the
	 * title too.
	 */
	private final void showTitle() {
		if (guard8 != Guard.codes[8]) return;
		soundCommand(3, 0);
		resetInput();
		currentScreen = 2;
	}

	/**
	 * Any key, once the fade is over, leads to target 6, which frees the title art and opens the
	 * main menu.
	 */
	private final void updateTitle() {
		if (guard12 != Guard.codes[12]) return;
		if (!isTransitioning() && consumeHeld()) showPopup(false, 6);
	}

	private final void drawTitle(Graphics graphics) {
		if (guard13 != Guard.codes[13]) return;
		titleBackground.draw(graphics, 0, 0);
		titleSprite.draw(graphics, titleX, 208 - titleY, 36);
		backgroundSprite.draw(graphics, 1, 1);

		// blinking prompt
		if ((frameCounter & 4) != 0) {
			GameFont.drawText(0, graphics, getString(76), 88, 3 * GameFont.heights[0], 65);
		}

		if (Upsell.isAvailable())
			GameFont.drawText(0, graphics, getString(118), 175, 1, 24);
	}

	/**
	 * Drops the splash and title background images once the main menu takes over.
	 */
	private final void releaseTitle() {
		if (guard12 != Guard.codes[12]) return;
		brandSprite = null;
		titleBackground = null;
	}

	/**
	 * ms-multiLang of "1" loads the bundled list strings and shows the language menu 16; any other
	 * value names the single language file; without the property lang.dat is used. The
	 * single-language paths go straight to the sound question, while the menu path waits until
	 * onTransitionDone target 0 loads the chosen file.
	 */
	private final void loadLanguage() {
		if (guard12 != Guard.codes[12]) return;
		String multiLang;
		if (null != (multiLang = readAppProperty("ms-multiLang"))) {
			if (multiLang.equals("1")) {
				stopMusicAndRedraw();
				loadStrings("/lang.dat");

				try {
					// Failures of this platform call are ignored so loading continues.
					platformCommand(1, strings[0]);
				} catch (Exception ignored) { }

				GameFont.loadFont(0);
				initLayout();

				try {
					byte[] data = Resources.loadBytes("multi.dat");
					DataInputStream stream;
					// multi.dat holds an int count, then that many names, then that many file
					// names, all as UTF strings.
					languageCount = (stream = new DataInputStream(new ByteArrayInputStream(data))).readInt();
					languageNames = new String[languageCount];
					languageFiles = new String[languageCount];

					for (int i = 0; i < languageCount; i++) {
						languageNames[i] = stream.readUTF();
					}

					for (int i = 0; i < languageCount; i++) {
						languageFiles[i] = stream.readUTF();
					}

					showLanguageList();
					MenuScreen.showMenu(16, true);
				} catch (Exception ignored) { }
			} else {
				loadLanguageFile(multiLang);
				showSoundPrompt();
			}
		} else {
			loadLanguageFile("lang.dat");
			showSoundPrompt();
		}
	}

	/**
	 * Loads the strings and the fonts they need, then recomputes layout, since the font heights
	 * drive it.
	 */
	private final void loadLanguageFile(String fileName) {
		if (guard13 != Guard.codes[13]) return;
		stopMusicAndRedraw();
		loadStrings(new StringBuffer("/").append(fileName).toString());

		try {
			platformCommand(1, strings[0]);
		} catch (Exception ignored) { }

		GameFont.loadFont(0);
		GameFont.loadFont(1);
		if (!useSystemFont) GameFont.loadFont(4);
		initLayout();
		Upsell.start(1);
	}

	/**
	 * Resets all score state to defaults; loadRecordStore(0) fills it afterwards, and the data
	 * reset calls it after deleting the store.
	 */
	public final void initScores() {
		if (guard9 != Guard.codes[9]) return;
		initScoreTables();

		// Every group starts as already sent, so nothing is uploaded until a new first place is
		// set.
		scoreUploaded = new boolean[3];

		for (int i = 0; i < 3; i++) {
			scoreUploaded[i] = true;
		}

		loadHighscoreSettings();
		playerNames = new String[5];
		playCounts = new int[3];
		savedUnlocks = null;
		achievementFlags = new boolean[5];
	}

	/**
	 * keys is a bit set: bits 1, 16, 32 and 64 draw on the right side and bits 2, 4 and 8 on the
	 * left, swapped when mirrorLayout is set. Several right-side bits draw over the same spot, and
	 * bit 2 wins over bit 8.
	 */
	public static final void drawSoftKeys(Graphics graphics, int keys) {
		if (guard11 != Guard.codes[11]) return;
		int rightX = 176 - hudSprites[0].width - 1;
		int bottomY = 208 - hudSprites[0].height - 1;

		if ((keys & 1) != 0)
			hudSprites[1].draw(graphics, mirrorLayout ? 1 : rightX, bottomY);
		if ((keys & 16) != 0)
			hudSprites[9].draw(graphics, mirrorLayout ? 1 : rightX, bottomY);
		if ((keys & 4) != 0)
			hudSprites[2].draw(graphics, mirrorLayout ? rightX : 1, bottomY);
		if ((keys & 32) != 0)
			hudSprites[7].draw(graphics, mirrorLayout ? 1 : rightX, bottomY);
		if ((keys & 64) != 0)
			hudSprites[8].draw(graphics, mirrorLayout ? 1 : rightX, bottomY);
		if ((keys & 2) != 0)
			hudSprites[0].draw(graphics, mirrorLayout ? rightX : 1, bottomY);
		else if ((keys & 8) != 0)
			hudSprites[10].draw(graphics, mirrorLayout ? rightX : 1, bottomY);
	}

	/**
	 * Defines the static menus. handleCommand compares labels with == against getString results,
	 * so every label here must be the very String object from strings; menus are rebuilt here
	 * after the strings load.
	 */
	private final void buildMainMenu() {
		if (guard9 != Guard.codes[9]) return;
		Vector labels = new Vector();
		Vector values = new Vector();

		// With an upsell, one play entry (string 119) replaces the play and highscore entries.
		if (Upsell.isAvailable()) {
			labels.addElement(getString(119));
			values.addElement(new Integer(lookupValue(16)));
		} else {
			labels.addElement(getString(3));
			values.addElement(new Integer(lookupValue(16)));
			labels.addElement(getString(4));
			values.addElement(new Integer(lookupValue(8)));
		}

		String[] mainItems = new String[]{getString(5), getString(6), getString(7), getString(8)};
		int[] mainValues = new int[]{lookupValue(17), lookupValue(20), lookupValue(19), lookupValue(18)};

		for (int i = 0; i < mainItems.length; i++) {
			labels.addElement(mainItems[i]);
			values.addElement(new Integer(mainValues[i]));
		}

		String upsellLabel;
		// The upsell option goes to the top, and the upsellType entry to position 1, after any
		// insertion at 0.
		if (Upsell.isAvailable() && (upsellLabel = Upsell.optionLabel(0)) != null) {
			labels.insertElementAt(upsellLabel, 0);
			values.insertElementAt(new Integer(lookupValue(10)), 0);
		}

		if (upsellType != 0) {
			labels.insertElementAt(getString(121), 1);
			values.insertElementAt(new Integer(lookupValue(25)), 1);
		}

		String[] labelArray = new String[labels.size()];
		labels.copyInto(labelArray);
		int[] valueArray = new int[values.size()];

		for (int i = 0; i < valueArray.length; i++) {
			valueArray[i] = (Integer) values.elementAt(i);
		}

		MenuScreen.defineMenu(0, null, labelArray, valueArray, 0, 1, 5);

		MenuScreen.defineMenu(15, getString(3), new String[]{getString(9), getString(10), getString(12), getString(11)},
			new int[]{lookupValue(13), lookupValue(15), lookupValue(24), lookupValue(14)}, 1, 1, 5);

		MenuScreen.defineMenu(17, getString(6), new String[]{getString(28), getString(30), getString(32), getString(34)}, null, 1, 2, 5);

		MenuScreen.defineMenu(4, null, new String[]{getString(16), getString(5), getString(6), getString(2)},
			new int[]{lookupValue(22), lookupValue(17), lookupValue(20), lookupValue(18)}, 0, 1, 5);

		MenuScreen.defineMenu(5, null, new String[]{getString(16), getString(13), getString(5), getString(6), getString(2)},
			new int[]{lookupValue(22), lookupValue(23), lookupValue(17), lookupValue(20), lookupValue(18)}, 0, 1, 5);

		// Menu 13 exists only with uploads enabled; otherwise the highscore entry opens slot 3
		// directly.
		if (highscoreUploadEnabled) {
			MenuScreen.defineMenu(13, getString(4), new String[]{getString(51), getString(52), getString(53)},
				new int[]{lookupValue(8), lookupValue(9), lookupValue(10)}, 1, 1, 5);
		}

		MenuScreen.defineMenu(11, getString(15), new String[]{getString(24), getString(25), getString(26)},
			new int[]{202, 204, 206}, 1, 1, 5);

		// The labels are parsed as the player count by handleCommand.
		MenuScreen.defineMenu(12, getString(17), new String[]{"1", "2", "3", "4"},
			new int[]{lookupValue(0), lookupValue(1), lookupValue(2), lookupValue(3)}, 1, 1, 5);

		// handleCommand uses the extra value for this menu as an index into characterNames.
		MenuScreen.defineMenu(9, getString(14), characterNames,
			new int[]{100, 101, 102, 103}, 1, 1, 13);
	}

	public static final int lookupValue(int value) {
		// Returns -1 when value does not occur in the table.
		if (guard11 != Guard.codes[11]) return 0;
		return indexOfByte(value, GameData.valueTable);
	}

	/**
	 * Labels come from multi.dat; the chosen row becomes langIndex through handleCommand.
	 */
	public final void showLanguageList() {
		if (guard13 != Guard.codes[13]) return;
		MenuScreen.defineMenu(16, null, languageNames, null, 0, 2, 5);
	}

	public final void defineSoundPrompt() {
		if (guard10 != Guard.codes[10]) return;
		MenuScreen.defineMenu(6, getString(42), new String[]{getString(43), getString(44)},
				new int[]{lookupValue(11), lookupValue(12)}, 0, 1, 5);
	}

	/**
	 * Rebuilds menu 10 for an area; it is rebuilt whenever the area changes on the list.
	 */
	public final void showStageList(int area) {
		if (guard9 != Guard.codes[9]) return;
		// Without cheat mode only stages reached so far are listed: playCounts[area] + 1, capped
		// at the stage count. Two plays show 3 stages.
		String[] lines = new String[cheatEnabled ? GameScene.listedStages[area].length : Math.min(GameScene.listedStages[area].length, playCounts[area] + 1)];

		for (int i = 0; i < lines.length; i++) {
			lines[i] = stageLabel(area, i);
		}

		int flags = 13;
		if (modeIndex == 1 || modeIndex == 3) flags = 15;

		MenuScreen.defineMenu(10, getString(13), lines, null, 1, 2, flags);
	}

	/**
	 * Stage names start at string 126: stage id s uses string 126 + s.
	 */
	public static final String stageLabel(int area, int index) {
		if (guard8 != Guard.codes[8]) return null;
		return getString(125 + GameScene.listedStages[area][index] + 1);
	}

	/**
	 * The first label flips between strings 18 and 19 with musicOn, and handleCommand treats
	 * either as the toggle. Outside a game a second entry (string 22) leads to the data reset
	 * question.
	 */
	public final void showSoundMenu() {
		if (guard11 != Guard.codes[11]) return;
		String[] labels;
		int[] values;

		if (stage == null) {
			labels = new String[]{getString(musicOn ? 18 : 19), getString(22)};
			values = new int[]{musicOn ? lookupValue(6) : lookupValue(7),
							   lookupValue(21)};
		} else {
			labels = new String[]{getString(musicOn ? 18 : 19)};
			values = new int[]{musicOn ? lookupValue(6) : lookupValue(7)};
		}

		MenuScreen.defineMenu(7, getString(5), labels, values, 1, 1, 5);
	}

	/**
	 * Shows an info screen by id and stores the id in messageType, which decides what confirming
	 * does in handleCommand. Ids 0..3 are the help pages of menu 17.
	 */
	public static final void showScreen(int screenId) {
		if (guard9 != Guard.codes[9]) return;
		messageType = screenId;
		if (screenId == 0 || screenId == 1 || screenId == 2 || screenId == 3) {
			int titleIdx;
			String message;
			if (screenId == 0) {
				titleIdx = 28;
				message = fillPlaceholders(29, new String[]{getLeftKeyLabel(), getRightKeyLabel(), getSoftKeyHelp()});
			} else if (screenId == 1) {
				titleIdx = 30;
				message = getString(31);
			} else if (screenId == 2) {
				titleIdx = 32;
				message = getString(33);
			} else {
				titleIdx = 34;
				message = "";
				for (int i = 0; i < 5; i++) {
					// Page 3 joins strings 37 to 41 with a blank line between each pair.
					message = new StringBuffer(String.valueOf(message)).append(getString(36 + i + 1)).toString();
					if (i < 4) message = new StringBuffer(String.valueOf(message)).append("\n\n").toString();
				}
			}
			MenuScreen.showMessage(getString(titleIdx), message, 10, MenuScreen.current, -1);
		} else if (screenId == 4) {
			String text = fillPlaceholders(35, new String[]{getString(1), appVersion});
			MenuScreen.showMessage(getString(7), text, 10, 0, -1);
		} else if (screenId == 7) {
			MenuScreen.showMessage(null, getString(58), 10, 13, -1);
		} else if (screenId == 8) {
			MenuScreen.showMessage(null, getString(59), 10, 13, -1);
			MenuScreen.flags[14] = true;
		} else if (screenId == 13) {
			MenuScreen.showMessage(getString(22), getString(49), 10, 7, -1);
			MenuScreen.flags[14] = true;
		} else if (screenId == 11) {
			MenuScreen.showMessage(null, getString(79), 10, -1, -1);
			MenuScreen.flags[14] = true;
		} else if (screenId == 12) {
			// sort players by their recorded times; players without a time go last
			int[] bestTimes = instance.stage.bestTimes;
			int[] remainingTimes = new int[playerCount];

			for (int i = 0; i < playerCount; i++) remainingTimes[i] = bestTimes[i];
			int[] order = new int[playerCount];

			int pos = 0;
			// Repeatedly takes the smallest positive time still left. Times 0, 5000 and 3000 for
			// players 0..2 give the order 2, 1, 0: player 0 has no time and is appended last.
			while (pos < playerCount) {
				int bestIdx = -1;
				int bestValue = Integer.MAX_VALUE;
				for (int j = 0; j < playerCount; j++) {
					if (remainingTimes[j] > 0 && remainingTimes[j] < bestValue) {
						bestIdx = j;
						bestValue = remainingTimes[j];
					}
				}
				if (bestIdx != -1) {
					remainingTimes[bestIdx] = -1;
					order[pos++] = bestIdx;
				} else {
					for (int j = 0; j < playerCount; j++) {
						if (remainingTimes[j] != -1) order[pos++] = j;
					}
					break;
				}
			}

			String[] placeLabels = new String[playerCount];
			String[] emptyVals = new String[playerCount];

			for (int i = 0; i < playerCount; i++) {
				String prefix;
				// When useSystemFont is set, the first three places get the prefixes "> ", "= " and "<
				// ".
				if (useSystemFont) {
					switch (i) {
						case 0: prefix = "> "; break;
						case 1: prefix = "= "; break;
						case 2: prefix = "< "; break;
						default: prefix = ""; break;
					}
				} else prefix = "";
				placeLabels[i] = new StringBuffer(String.valueOf(i + 1)).append(". ").append(prefix).append(playerNames[scoreIndex(order[i])]).toString();
			}

			String[] timeValues = new String[playerCount];

			for (int i = 0; i < playerCount; i++) {
				int time = instance.stage.bestTimes[order[i]];
				// A time of 0 means no recorded time and shows as a dash.
				timeValues[i] = (time != 0) ? formatTime(time, true) : "-";
			}

			MenuScreen.showChoiceMenu(getString(117), placeLabels, emptyVals, timeValues, 10, -1, -1);
			MenuScreen.flags[14] = true;
		} else if (screenId == 10) {
			String text;
			// Type 1 fills the URL into string 122; otherwise string 123 is shown.
			if (upsellType == 1 && upsellUrl != null) text = fillPlaceholders(122, new String[]{upsellUrl});
			else text = getString(123);
			MenuScreen.showMessage(getString(121), text, 14, 0, -1);
			if (upsellUrl != null && upsellType == 2) MenuScreen.flags[MenuScreen.current] = true;
		}
	}

	/**
	 * Wraps the text to 146 pixels and shows it as an untitled screen.
	 */
	public static final void showMessage(String text, int backTarget, int confirmTarget) {
		if (guard13 != Guard.codes[13]) return;
		messageType = 6;
		MenuScreen.showChoiceMenu(null, null, wrapText(text, 146, 0), null, 10, backTarget, confirmTarget);
	}

	/**
	 * Yes/no question using strings 43 and 44; confirmType tells the confirmation branch of
	 * handleCommand how to act on the answer.
	 */
	public final void showConfirm(int type, int target) {
		if (guard8 != Guard.codes[8]) return;
		confirmType = type;
		String[] options = new String[]{getString(43), getString(44)};
		int[] values = new int[]{lookupValue(11), lookupValue(12)};
		int showCancel = 1;

		String title = null;
		switch (type) {
			case 0:
				title = getString(46);
				break;
			case 1:
				title = getString(45);
				break;
			case 2:
				title = getString(48);
				break;
			case 3: // continue
				// Shows the count left after spending one: health 3 reads as (2).
				title = new StringBuffer(String.valueOf(getString(47))).append(" (").append(stage.playerHealth[playerIndex] - 1).append(")").toString();
				showCancel = 0;
				break;
			case 4:
				title = getString(124);
				break;
			case 5:
				title = getString(50);
				break;
		}

		MenuScreen.defineMenu(1, title, options, values, 1, 1, 5);
		MenuScreen.showMenuAt(1, target);
		// Clearing the back target leaves the continue question without a way back.
		if (showCancel == 0) MenuScreen.targets[1] = -1;
	}

	/**
	 * Builds a score table as three parallel columns (left label, right label, right value) for
	 * showChoiceMenu, one element per screen row.
	 */
	public static final void showScoreDetail(int slot, int backTarget, int confirmTarget) {
		if (guard13 != Guard.codes[13]) return;
		messageType = 5;
		detailSlot = slot;

		int kind = slotKinds[slot];
		int group = slotGroups[slot];
		// Kinds: 0 is a local top-ten table, 1 per-stage scores, 2 per-stage times, 3 a remote
		// table. isRemote selects the remote arrays and isTopTen the ten-row layout.
		int isRemote = kind != 3 && kind != 4 ? 0 : 1;
		int isTopTen = kind != 0 && kind != 3 ? 0 : 1;
		int isScore = kind == 1 ? 1 : 0;

		// With the system font, groups 0, 1 and 2 are framed by the markers "{", "}" and "[".
		String bullet = useSystemFont ? group != 0 ? group != 1 ? "[" : "}" : "{" : "";
		String space = " ";

		String title;
		// Titles use strings 63, 66, 64 and 65 for kinds 0, 3, 1 and 2, each filled with the group
		// name from string 24 + group.
		if (kind == 0) title = new StringBuffer(String.valueOf(bullet)).append(space).append(fillPlaceholders(63, new String[]{getString(23 + group + 1)})).append(space).append(bullet).toString();
		else if (kind == 3) title = new StringBuffer(String.valueOf(bullet)).append(space).append(fillPlaceholders(66, new String[]{getString(23 + group + 1)})).append(space).append(bullet).toString();
		else if (kind == 1) title = new StringBuffer(String.valueOf(bullet)).append(space).append(fillPlaceholders(64, new String[]{getString(23 + group + 1)})).append(space).append(bullet).toString();
		else title = new StringBuffer(String.valueOf(bullet)).append(space).append(fillPlaceholders(65, new String[]{getString(23 + group + 1)})).append(space).append(bullet).toString();

		Vector nameLeft = new Vector();
		Vector nameRight = new Vector();
		Vector valueRight = new Vector();
		Vector rankLines = new Vector();

		if (isTopTen != 0) {
			// A rank line appears only on remote tables after a submit; rank -1 shows string 62
			// instead of a number.
			if (isRemote != 0 && scoreRanks[group] != -2) {
				String[] lines;
				if (scoreRanks[group] != -1) lines = wrapText(new StringBuffer(String.valueOf(getString(61))).append(scoreRanks[group]).toString(), 136, 0);
				else lines = wrapText(getString(62), 136, 0);

				for (int i = 0; i < lines.length; i++) rankLines.addElement(lines[i]);
			}

			// Rank lines fill only the middle column.
			for (int i = 0; i < rankLines.size(); i++) {
				nameLeft.addElement(null);
				nameRight.addElement(rankLines.elementAt(i));
				valueRight.addElement(null);
			}

			// narrow screens put each value on its own row
			boolean wide = GameFont.measure(0, padLeft("", 17)) > 130;
			// A remote table lists only the groups and entries the server sent, at most ten.
			int rows = isRemote == 0 ? 10 : remoteNames[group] == null ? 0 : Math.min(10, remoteNames[group].length);

			for (int i = 0; i < rows; i++) {
				String prefix;
				if (useSystemFont) {
					switch (i) {
						case 0: prefix = "> "; break;
						case 1: prefix = "= "; break;
						case 2: prefix = "< "; break;
						default: prefix = ""; break;
					}
				} else prefix = "";
				nameLeft.addElement(new StringBuffer(String.valueOf(i + 1)).append(". ").append(prefix).append(isRemote != 0 ? remoteNames[group][i] : scoreNames[slot][i]).toString());
				nameRight.addElement(null);
				// When seventeen zeros measure over 130 pixels, a blank row follows each name row,
				// so the value lands on a row of its own below the name.
				if (wide) {
					valueRight.addElement(null);
					nameLeft.addElement(null);
					nameRight.addElement(null);
				}
				// Local zeros mean an empty place and show as a dash; remote scores are shown as
				// the server sent them.
				valueRight.addElement(isRemote != 0 ? new StringBuffer().append(remoteScores[group][i]).toString() : scoreValues[slot][i] != 0 ? new StringBuffer().append(scoreValues[slot][i]).toString() : "-");
			}
		} else {
			// Per-stage kinds give each stage its wrapped name, then a row with the holder's name
			// and the score or time.
			int count = GameScene.listedStages[group].length;
			for (int i = 0; i < count; i++) {
				String[] lines = wrapText(stageLabel(group, i), 116, 0);
				for (int j = 0; j < lines.length; j++) {
					nameLeft.addElement(lines[j]);
					nameRight.addElement(null);
					valueRight.addElement(null);
				}
				nameLeft.addElement(new StringBuffer(String.valueOf(useSystemFont ? "> " : " ")).append(isRemote != 0 ? remoteNames[group][i] : scoreNames[slot][i]).toString());
				nameRight.addElement(null);

				int value = isRemote != 0 ? remoteScores[group][i] : scoreValues[slot][i];
				if (isScore != 0) valueRight.addElement(value != 0 ? new StringBuffer().append(value).toString() : "-");
				else valueRight.addElement(value != 0 ? formatTime(value, true) : "-");
			}
		}

		String[] labelArray = new String[nameLeft.size()];
		nameLeft.copyInto(labelArray);
		String[] nameArray = new String[nameRight.size()];
		nameRight.copyInto(nameArray);
		String[] valueArray = new String[valueRight.size()];
		valueRight.copyInto(valueArray);
		MenuScreen.showChoiceMenu(title, labelArray, nameArray, valueArray, 20, backTarget, confirmTarget);
	}

	/**
	 * Left and right on two screens: score details page through slots 0..8 locally or 9..11
	 * remotely, wrapping at both ends, and the stage list cycles subMode through 0..2.
	 */
	public final void moveSelection(int menuId) {
		if (guard13 != Guard.codes[13]) return;
		if (menuId == 14) {
			if (messageType == 5) {
				if (consumeKey(4)) { // left
					// Slots from 9 up are remote, so paging stays within the same set: left from 0
					// goes to 8, right from 11 goes to 9.
					int isRemote = detailSlot >= 9 ? 1 : 0;
					int newSlot = detailSlot - 1;

					if (isRemote != 0) {
						if (newSlot < 9) newSlot = 11;
					} else {
						if (newSlot < 0) newSlot = 8;
					}

					showScoreDetail(newSlot, MenuScreen.targets[MenuScreen.current], MenuScreen.confirmTargets[MenuScreen.current]);
					MenuScreen.bounce = 1;
				} else if (consumeKey(8)) { // right
					int isRemote = detailSlot >= 9 ? 1 : 0;
					int newSlot = detailSlot + 1;

					if (isRemote != 0) {
						if (newSlot > 11) newSlot = 9;
					} else {
						if (newSlot > 8) newSlot = 0;
					}

					showScoreDetail(newSlot, MenuScreen.targets[MenuScreen.current], MenuScreen.confirmTargets[MenuScreen.current]);
					MenuScreen.bounce = 1;
				}
			}
		} else if (menuId == 10) {
			if (consumeKey(4)) { // left
				subMode--;
				if (subMode < 0) subMode = 2;
				showStageList(subMode);
				// The back target of the current menu is carried over to the rebuilt stage list.
				int savedTarget = MenuScreen.targets[MenuScreen.current];
				MenuScreen.showMenu(10, true);
				MenuScreen.targets[MenuScreen.current] = savedTarget;
			} else if (consumeKey(8)) { // right
				subMode++;
				if (subMode > 2) subMode = 0;
				showStageList(subMode);
				int savedTarget = MenuScreen.targets[MenuScreen.current];
				MenuScreen.showMenu(10, true);
				MenuScreen.targets[MenuScreen.current] = savedTarget;
			}
		}
	}

	/**
	 * Extra drawing per menu: the player number on character selection, bouncing paging arrows on
	 * score details, and the area name with arrows on the stage list.
	 */
	public final void drawMenuRow(Graphics graphics, int menuId, int rowPos) {
		if (guard9 != Guard.codes[9]) return;
		if (menuId == 9) {
			if (isMultiplayer) {
				GameFont.drawText(0, graphics, new StringBuffer(String.valueOf(getString(54))).append(" ").append(playerIndex + 1).toString(), 88, 206, 65);
			}
		} else if (menuId == 14) {
			if (messageType == 5) {
				hudSprites[5].draw(graphics, 10 - MenuScreen.bounce, rowY, 3);
				hudSprites[6].draw(graphics, 167 + MenuScreen.bounce, rowY, 3);
			}
		} else if (menuId == 10) {
			String bracket = useSystemFont ? subMode != 0 ? subMode != 1 ? "[" : "}" : "{" : "";
			GameFont.drawText(0, graphics, new StringBuffer(String.valueOf(bracket)).append("  ").append(getString(23 + subMode + 1)).append("  ").append(bracket).toString(), 88, rowStart, 17);

			// Mode 0 does not show the arrows, though moveSelection still responds to left and
			// right.
			if (modeIndex != 0) {
				hudSprites[5].draw(graphics, 20 - MenuScreen.bounce, rowStart + (hudSprites[0].height >> 1) - 1, 3);
				hudSprites[6].draw(graphics, 157 + MenuScreen.bounce, rowStart + (hudSprites[0].height >> 1) - 1, 3);
			}
		}
	}

	/**
	 * Acts on a chosen menu row: commandId is the menu id, label the row text and extra a value
	 * from that menu. Labels are compared by reference with getString results.
	 */
	public final void handleCommand(int commandId, String label, int extra) {
		if (guard11 != Guard.codes[11]) return;
		switch (commandId) {
			case 0: // main menu
				// The upsell play entry skips all setup menus: one player with character 0 starts
				// area 0 at stage 0.
				if (Upsell.isAvailable() && label == getString(119)) {
					playerCount = 1;
					playerIndex = 0;
					slotNames = new String[]{""};
					playerCharacters = new int[1];
					modeIndex = 0;
					subMode = 0;
					startStage = 0;
					showPopup(false, 3);
				} else if (label == getString(3)) {
					MenuScreen.showMenu(15, true);
				} else if (label == getString(4)) {
					if (highscoreUploadEnabled) MenuScreen.showMenu(13, true);
					else showScoreDetail(3, 0, -1);
				} else if (label == getString(5)) {
					showSoundMenu();
					MenuScreen.showMenu(7, true);
				} else if (label == getString(6)) {
					MenuScreen.showMenu(17, true);
				} else if (label == getString(7)) {
					showScreen(4);
				} else if (label == getString(8)) {
					showConfirm(0, 1);
				}
				break;

			case 13: // highscores
				if (label == getString(51)) {
					showScoreDetail(3, 13, -1);
				} else if (label == getString(52)) {
					if (remoteScoresLoaded) showScoreDetail(11, 13, -1);
					else uploadScores(2);
				} else if (label == getString(53)) {
					// If every group is already sent, string 57 is shown instead of starting an
					// upload.
					int allUploaded = 1;
					for (int i = 0; i < scoreUploaded.length; i++) {
						if (!scoreUploaded[i]) {
							allUploaded = 0;
							break;
						}
					}

					if (allUploaded != 0) {
						showMessage(getString(57), 13, -1);
					} else {
						uploadScores(1);
					}
				}
				break;

			case 7: // sound options
				// Strings 18 and 19 toggle music, 20 and 21 sound effects, and 22 opens the reset
				// question; both toggles rebuild the menu and save.
				if (label != getString(18) && label != getString(19)) {
					if (label != getString(20) && label != getString(21)) {
						if (label == getString(22)) {
							showScreen(13);
						}
					} else {
						soundEffectsOn = !soundEffectsOn;
						showSoundMenu();
						saveRecordStore(0);
					}
				} else {
					musicOn = !musicOn;
					if (musicOn) {
						if (stage != null) {
							stage.playStageMusic();
						} else {
							soundCommand(3, 0);
						}
					} else {
						soundCommand(1, 0);
					}
					showSoundMenu();
					saveRecordStore(0);
				}
				break;

			case 9: // character selection
				// extra is the character index of the chosen row.
				playerCharacters[playerIndex] = extra;
				String name;

				// A saved name equal to any character name, in any case, is replaced by the newly
				// chosen character's name, so default names follow the choice; with no saved name
				// the character's name is used. The result is upper-cased for editing.
				if (null != (name = playerNames[scoreIndex(playerIndex)])) {
					for (int i = 0; i < 4; i++) {
						if (name.toUpperCase().equals(characterNames[i].toUpperCase())) {
							name = characterNames[playerCharacters[playerIndex]];
							break;
						}
					}
				} else {
					name = characterNames[extra].toUpperCase();
				}

				infoLines = wrapText(getString(56), 176, 0);
				TextInput.setText(name.toUpperCase());
				resetInput();
				currentScreen = 20;
				break;

			case 10: // stage list
				// startStage is the chosen stage's position in the area's stageOrder, or -1 if
				// the id is missing.
				startStage = indexOfByte(GameScene.listedStages[subMode][extra], GameScene.stageOrder[subMode]);
				// Starts the game through a fade to target 3.
				showPopup(false, 3);
				break;

			case 11: // area selection
				subMode = extra;
				// Mode 2 starts the area at its first stage without a stage list.
				if (modeIndex == 2) {
					startStage = 0;
					showPopup(false, 3);
				} else {
					showStageList(subMode);
					MenuScreen.showMenu(10, true);
				}
				break;

			case 12: // player count
				// The row label itself is the number, from menu 12's labels "1" to "4".
				playerCount = Integer.parseInt(label);
				slotNames = new String[playerCount];
				playerCharacters = new int[playerCount];
				playerIndex = 0;
				MenuScreen.showMenu(9, true);
				break;

			case 15: // single/multiplayer
				if (label == getString(9)) {
					modeIndex = 0;
					isMultiplayer = false;
					playerCount = 1;
					playerIndex = 0;
					slotNames = new String[playerCount];
					playerCharacters = new int[playerCount];

					// Single play with a saved game first asks whether to resume it.
					if (savedUnlocks != null) showConfirm(2, 1);
					else MenuScreen.showMenu(9, true);
				} else if (label == getString(10)) {
					modeIndex = 1;
					isMultiplayer = false;
					playerCount = 1;
					slotNames = new String[playerCount];
					playerCharacters = new int[playerCount];
					subMode = 0;
					MenuScreen.showMenu(9, true);
				} else if (label == getString(11)) {
					modeIndex = 2;
					isMultiplayer = true;
					MenuScreen.showMenu(12, true);
				} else if (label == getString(12)) {
					modeIndex = 3;
					isMultiplayer = true;
					MenuScreen.showMenu(12, true);
				}
				break;

			case 17: // help and about pages
				showScreen(extra);
				break;

			case 1: // confirmation
				// Resuming restores area, character and start stage from the saved ints; declining
				// clears the saved game, saves, and goes to character selection.
				if (confirmType == 2) {
					if (label == getString(43)) {
						subMode = savedUnlocks[3];
						playerCharacters[0] = savedUnlocks[2];
						startStage = savedUnlocks[4];
						slotNames[scoreIndex(playerIndex)] = playerNames[scoreIndex(playerIndex)];
						showPopup(false, 3);
					} else {
						savedUnlocks = null;
						saveRecordStore(0);
						MenuScreen.showMenu(9, true);
						MenuScreen.targets[9] = 15;
					}
				} else if (confirmType == 3) {
					// Continuing spends one health, refills lives to 2 and clears score and coins,
					// then goes to target 11, which the stage handles.
					if (label == getString(43)) {
						stage.playerHealth[playerIndex]--;
						stage.playerLives[playerIndex] = 2;
						GameScene.scores[playerIndex] = 0;
						stage.coins[playerIndex] = 0;
						showPopup(false, 11);
					} else {
						showPopup(false, 5);
					}
				} else if (confirmType == 1) {
					if (label == getString(43)) {
						if (leaveToMenu()) MenuScreen.showMenu(0, true);
					} else {
						MenuScreen.goBack();
					}
				} else if (confirmType == 0) {
					if (label == getString(43)) {
						exitGame();
					} else {
						MenuScreen.goBack();
					}
				} else if (confirmType == 5) {
					if (label == getString(43)) {
						// The reset deletes the whole record store, rebuilds default scores, saves
						// them and shows string 79.
						deleteRecordStore("monkeyball");
						initScores();
						saveRecordStore(0);
						showSoundMenu();
						showScreen(11);
					} else {
						MenuScreen.showMenu(7, false, false);
					}
				} else if (confirmType == 4) {
					if (label == getString(43)) {
						if (upsellUrl != null) openUrl(upsellUrl);
					} else {
						MenuScreen.showMenu(0, false);
					}
				}
				break;

			case 14: // info screen exit
				// messageType 8 is the upload error; confirming it retries with uploadMode.
				if (messageType == 8) {
					uploadScores(uploadMode);
				} else if (messageType == 9) {
					stage.showPendingEvent();
				} else if (messageType == 11) {
					MenuScreen.showMenu(7, false, false);
				} else if (messageType == 12) {
					showPopup(false, 10, true);
				} else if (messageType == 13) {
					showConfirm(5, 1);
				}
				if (messageType == 10) openUrl(upsellUrl);
				break;

			case 6: // sound prompt
				// Any answer other than string 44 keeps musicOn as it was.
				if (label == getString(44)) musicOn = false;
				showSoundMenu();
				showPopup(false, 1);
				break;

			case 16: // language selection
				langIndex = extra;
				showPopup(false, 0);
				break;

			case 4:
			case 5: // in-game pause menu
				if (label == getString(16)) {
					currentScreen = 100;
				} else if (label == getString(13)) {
					showStageList(subMode);
					MenuScreen.showMenu(10, false, true);
				} else if (label == getString(5)) {
					showSoundMenu();
					MenuScreen.showMenu(7, true);
				} else if (label == getString(6)) {
					MenuScreen.showMenu(17, true);
				} else if (label == getString(2)) {
					showConfirm(1, 1);
				}
				break;
		}

		// upsell entry
		if (label == getString(121)) showScreen(10);

		// Upsell rows may come from any menu; commandId 3 is handed to Upsell with its label.
		if (Upsell.isAvailable()) {
			if (label == Upsell.optionLabel(0)) Upsell.command(0, null);
			else if (commandId == 3) Upsell.command(1, label);
		}
	}

	/**
	 * The game quits only when the platform call did not throw.
	 */
	public final void openUrl(String url) {
		if (guard12 != Guard.codes[12]) return;
		boolean ok = true;
		try {
			platformCommand(0, url);
		} catch (Exception ignored) { ok = false; }
		if (ok) exitGame();
	}

	/**
	 * Drops the game and its sprite link so they can be collected. With an upsell it shows upsell
	 * screen 4 (when leaving from the quit question) or 3 and returns false, so the caller does
	 * not open the menu.
	 */
	public static final boolean leaveToMenu() {
		if (guard13 != Guard.codes[13]) return false;
		instance.stage = null;
		Sprite.game = null;
		System.gc();

		byte upsellCode = (byte) (MenuScreen.current == 1 && confirmType == 1 ? 4 : 3);

		if (Upsell.isAvailable() && upsellCode != -1) {
			soundCommand(1, 0);
			Upsell.show(upsellCode);
			return false;
		}

		soundCommand(3, 0);
		return true;
	}

	/**
	 * Maps a player to a playerNames index: modes 2 and 3 with more than one player use index + 1,
	 * so player 2 uses index 3; every other case shares index 0.
	 */
	public static final int scoreIndex(int index) {
		if (guard11 != Guard.codes[11]) return 0;
		if (instance.modeIndex != 0 && instance.modeIndex != 1 && playerCount != 1) return index + 1;
		return 0;
	}

	/**
	 * Back navigation: character selection returns to the previous player's choice, or for the
	 * first player to the player count or mode menu; the pause menus return to play; on an upload
	 * message it cancels the upload.
	 */
	public final void handleNavigation(int menuId, int target) {
		if (guard12 != Guard.codes[12]) return;
		switch (menuId) {
			case 100:
				MenuScreen.showMenuAt(9, playerCharacters[playerIndex], false);
				break;
			case 4:
			case 5: // pause menu
				if (stage != null) currentScreen = 100;
				break;
			case 9: // character selection
				if (playerIndex == 0) {
					if (isMultiplayer) MenuScreen.showMenuAt(12, playerCount - 1, false);
					else MenuScreen.showMenuAt(15, modeIndex, false);
				} else if (playerIndex > 0) {
					playerIndex--;
					MenuScreen.showMenuAt(9, playerCharacters[playerIndex], false);
				}
				break;
			case 14: // cancel a running highscore upload
				if (messageType == 7) {
					uploading = false;
					cancelUpload = true;
				}
				break;
		}

		if (target == 14) {
			boolean savedFlag = MenuScreen.flags[14];
			MenuScreen.showChoiceMenu(MenuScreen.titles[target], null, MenuScreen.optionLists[target], null, 10, MenuScreen.targets[target], MenuScreen.confirmTargets[target]);
			MenuScreen.flags[14] = savedFlag;
		}
	}

	/**
	 * Draws a framed button centred on (x, y): an outline with cut corners, a filled face, and
	 * single pixels in two shades at the inner corners.
	 */
	public static final void drawButton(Graphics graphics, int x, int y, int width, int height) {
		if (guard13 != Guard.codes[13]) return;
		int x1;
		int y1;
		graphics.setColor(10957568);
		graphics.drawLine((x1 = x - (width >> 1)) + 1, (y1 = y - (height >> 1)), x1 + width - 1, y1);
		graphics.drawLine(x1, y1 + 1, x1, y1 + height - 1);
		graphics.drawLine(x1 + width, y1 + 1, x1 + width, y1 + height - 1);
		graphics.drawLine(x1, y1 + height, x1 + width, y1 + height);
		graphics.drawLine(x1 + 1, y1 + height + 1, x1 + width - 1, y1 + height + 1);
		graphics.setColor(16769024);
		graphics.fillRect(x1 + 1, y1 + 1, width - 1, height - 1);
		graphics.setColor(16737792);
		graphics.fillRect(x1 + 1, y1 + 1, 1, 1);
		graphics.fillRect(x1 + width - 1, y1 + 1, 1, 1);
		graphics.fillRect(x1 + 1, y1 + height - 1, 1, 1);
		graphics.fillRect(x1 + width - 1, y1 + height - 1, 1, 1);
		graphics.setColor(16753408);
		graphics.fillRect(x1 + 1, y1 + 2, 1, 1);
		graphics.fillRect(x1 + 2, y1 + 1, 1, 1);
		graphics.fillRect(x1 + width - 1, y1 + 2, 1, 1);
		graphics.fillRect(x1 + width - 2, y1 + 1, 1, 1);
		graphics.fillRect(x1 + 1, y1 + height - 2, 1, 1);
		graphics.fillRect(x1 + 2, y1 + height - 1, 1, 1);
		graphics.fillRect(x1 + width - 1, y1 + height - 2, 1, 1);
		graphics.fillRect(x1 + width - 2, y1 + height - 1, 1, 1);
	}

	/**
	 * Only the guard check; menu input arrives through handleCommand instead.
	 */
	public final void commandAction(Command command, Displayable displayable) {
		if (guard11 != Guard.codes[11]) return;
	}

	/**
	 * Slot i belongs to group i / 3, so slot 4 holds group 1's per-stage scores; per-stage slots
	 * have one entry per listed stage of their group.
	 */
	private final void initScoreTables() {
		if (guard9 != Guard.codes[9]) return;
		scoreValues = new int[9][];
		scoreNames = new String[9][];
		slotKinds = new int[12];
		slotGroups = new int[12];

		for (int i = 0; i < scoreValues.length; i++) {
			int group = i / 3;
			slotGroups[i] = group;
			int count;

			if (i % 3 == 0) {
				slotKinds[i] = 0;
				count = 10;
			} else if (i % 3 == 1) {
				slotKinds[i] = 1;
				count = GameScene.listedStages[group].length;
			} else {
				slotKinds[i] = 2;
				count = GameScene.listedStages[group].length;
			}

			scoreValues[i] = new int[count];
			scoreNames[i] = new String[count];

			for (int j = 0; j < count; j++) {
				// Default names cycle through the four characters; all values start at 0.
				scoreNames[i][j] = characterNames[j % 4];
			}
		}

		// Remote slots have no local arrays; their rows come from remoteNames and remoteScores.
		for (int i = 9; i < 12; i++) {
			slotKinds[i] = 3;
			slotGroups[i] = (i - 9) % 3;
		}
	}

	/**
	 * True when score beats the last, lowest entry of the table.
	 */
	public static final boolean isNewScore(int slotIndex, int score) {
		if (guard13 != Guard.codes[13]) return false;
		int length = scoreValues[slotIndex].length;
		return score > scoreValues[slotIndex][length - 1];
	}

	public static final int triple(int value) {
		if (guard10 != Guard.codes[10]) return 0;
		return value * 3;
	}

	/**
	 * Per-stage times count as better when lower, with 0 meaning no time yet; every other kind
	 * needs a higher score. A 45000 ms time beats 50000 and any empty place.
	 */
	public static final boolean isQualifying(int slotIndex, int rank, int score) {
		if (guard12 != Guard.codes[12]) return false;
		if (slotKinds[slotIndex] == 2) {
			return scoreValues[slotIndex][rank] == 0 || score < scoreValues[slotIndex][rank];
		}
		return score > scoreValues[slotIndex][rank];
	}

	/**
	 * Shifts the lower entries down one place, dropping the last, writes the entry and saves. A
	 * new first place in a ten-entry slot (0, 3 or 6) marks that group as unsent.
	 */
	public static final void insertScore(int slotIndex, int score, String name) {
		if (guard9 != Guard.codes[9]) return;
		int slot = findScoreSlot(slotIndex, score);
		int last = scoreValues[slotIndex].length;

		for (int i = last - 1; i > slot; i--) {
			scoreValues[slotIndex][i] = scoreValues[slotIndex][i - 1];
			scoreNames[slotIndex][i] = scoreNames[slotIndex][i - 1];
		}

		scoreValues[slotIndex][slot] = score;
		scoreNames[slotIndex][slot] = name;
		saveRecordStore(0);

		if (slotIndex % 3 == 0 && slot == 0) {
			scoreUploaded[slotIndex / 3] = false;
		}
	}

	public static final void setScore(int slotIndex, int slot, String name, int score) {
		if (guard11 != Guard.codes[11]) return;
		scoreNames[slotIndex][slot] = name;
		scoreValues[slotIndex][slot] = score;
	}

	/**
	 * Scans from the bottom for the place i where score beats entry i but not entry i - 1. With
	 * scores 900, 800, ..., 0, a score of 750 returns 2; it also returns 0 both for a new best and
	 * for a score that fits nowhere.
	 */
	public static final int findScoreSlot(int slotIndex, int score) {
		if (guard9 != Guard.codes[9]) return 0;
		int last = scoreValues[slotIndex].length;

		for (int i = last - 1; i > 0; i--) {
			if (score > scoreValues[slotIndex][i] && score <= scoreValues[slotIndex][i - 1]) {
				return i;
			}
		}

		return 0;
	}

	/**
	 * Upload settings come from MIDlet properties; with uploads on, every group starts as sent and
	 * every rank as unknown.
	 */
	private final void loadHighscoreSettings() {
		if (guard9 != Guard.codes[9]) return;
		String highscoreFlag;
		if (null != (highscoreFlag = readAppProperty("ms-highscoreUpload"))) {
			highscoreUploadEnabled = highscoreFlag.equals("1");
		}

		if (highscoreUploadEnabled) {
			for (int i = 0; i < scoreUploaded.length; i++) {
				scoreUploaded[i] = true;
			}

			scoreRanks = new int[3];

			for (int i = 0; i < 3; i++) {
				scoreRanks[i] = -1;
			}

			uploadUrl = readAppProperty("ProvisionX-Highscore-Url");
			gameCode = readAppProperty("ProvisionX-Highscore-gameCode");
			portalCode = readAppProperty("ProvisionX-Highscore-portalCode");

			// userId is still empty here before the record store is read; a stored id later
			// replaces whatever is set here.
			if (userId.length() == 0) {
				boolean needId = true;
				String uidKey;
				// ms-uid names another property that holds the user id
				if (null != (uidKey = readAppProperty("ms-uid"))) {
					userId = readAppProperty(uidKey);
					if (userId != null) needId = false;
					if (userId == null) userId = new String();
				}
				if (needId && userId.length() == 0) {
					// Eight random characters with codes 65 to 121 form the id.
					for (int remaining = 8; remaining-- != 0;) {
						char letter = (char) (65 + randomAbs(57));
						userId = new StringBuffer(String.valueOf(userId)).append(letter).toString();
					}
				}
			}
		}
	}

	/**
	 * Fills one request body per group for a submit (type 1) or a single one for a fetch (type 2),
	 * then starts the upload thread. Each body is a type int and two codes, followed by UTF
	 * key/value pairs.
	 */
	private final void uploadScores(int type) {
		if (guard13 != Guard.codes[13]) return;
		// While a cancelled upload is still finishing, string 60 is shown instead of starting
		// another.
		if (cancelUpload) {
			showMessage(getString(60), 13, -1);
			return;
		}

		uploading = true;
		showScreen(7);
		uploadMode = type;
		uploadCount = type != 1 ? 1 : 3;
		uploadKinds = new int[uploadCount];
		uploadBuffers = new ByteArrayOutputStream[uploadCount];
		uploadStreams = new DataOutputStream[uploadCount];
		int slotIdx = 0;

		try {
			for (; slotIdx < uploadCount; slotIdx++) {
				// groups whose best score was already sent are skipped
				if (type != 1 || !scoreUploaded[slotIdx]) {
					uploadKinds[slotIdx] = type;
					uploadBuffers[slotIdx] = new ByteArrayOutputStream();
					uploadStreams[slotIdx] = new DataOutputStream(uploadBuffers[slotIdx]);
					uploadStreams[slotIdx].writeInt(uploadKinds[slotIdx]);
					uploadStreams[slotIdx].writeUTF(portalCode);
					uploadStreams[slotIdx].writeUTF(gameCode);
					// Masking in finishUpload starts at this offset.
					headerLength = uploadBuffers[slotIdx].size();

					if (uploadKinds[slotIdx] == 1) {
						uploadStreams[slotIdx].writeUTF("playerName");
						// Only the first place of the group's ten-entry table is sent.
						uploadStreams[slotIdx].writeUTF(scoreNames[slotIdx * 3][0]);
						uploadStreams[slotIdx].writeUTF("scoreGroup");
						uploadStreams[slotIdx].writeUTF(scoreGroups[slotIdx]);
						uploadStreams[slotIdx].writeUTF("score");
						uploadStreams[slotIdx].writeUTF(new StringBuffer().append(scoreValues[slotIdx * 3][0]).toString());
					}

					// Every request asks for all score groups back.
					uploadStreams[slotIdx].writeUTF("ap-returnScoreGroup");
					uploadStreams[slotIdx].writeUTF("All");

					if (userId != null) {
						uploadStreams[slotIdx].writeUTF("ep-ms-uid");
						uploadStreams[slotIdx].writeUTF(userId);
					}
				}
			}

			// the new thread sees running == true and performs finishUpload
			new Thread(this).start();
		} catch (Exception e) {
			// A failure while building marks the group being built as unsent and shows the error
			// screen.
			if (type == 1) scoreUploaded[slotIdx] = false;
			showScreen(8);
		}
	}

	/**
	 * Runs on the upload thread: posts each filled buffer, stores the returned rank and remote
	 * tables, then saves and shows a remote table. resultSlot stays 1 unless a submit is sent, so
	 * a fetch shows slot 10.
	 */
	private final void finishUpload() {
		if (guard13 != Guard.codes[13]) return;
		int resultSlot = 1;
		HttpConnection connection = null;
		DataInputStream inStream = null;

		try {
			for (int slotIdx = 0; slotIdx < uploadCount; slotIdx++) {
				// Kind 0 marks a group skipped while building.
				if (uploadKinds[slotIdx] <= 0) continue;

				if (uploadKinds[slotIdx] == 1) {
					resultSlot = slotIdx;
				}

				byte[] payload = uploadBuffers[slotIdx].toByteArray();
				// everything after the header is XOR-masked
				if ("UPLOAD_KEY_PLACEHOLDER".length() > 0) {
					byte[] keyBytes = "UPLOAD_KEY_PLACEHOLDER".getBytes();

					// The key position follows the absolute byte index, not the offset past the
					// header.
					for (int i = headerLength; i < payload.length; i++) {
						payload[i] ^= keyBytes[i % keyBytes.length];
					}
				}

				uploadBuffers[slotIdx].close();
				uploadStreams[slotIdx].close();

				(connection = (HttpConnection) Connector.open(uploadUrl)).setRequestMethod("POST");
				connection.setRequestProperty("Content-Length", Integer.toString(payload.length));
				connection.setRequestProperty("Connection", "close");
				OutputStream outStream = connection.openOutputStream();
				outStream.write(payload);
				outStream.flush();
				outStream.close();

				inStream = connection.openDataInputStream();

				// Any answer other than 200 closes the connection and fails the whole upload.
				if (connection.getResponseCode() == 200) {
					ByteArrayOutputStream responseBuffer = new ByteArrayOutputStream();
					int readByte;
					while ((readByte = inStream.read()) != -1) {
						responseBuffer.write(readByte);
					}

					byte[] responseBytes = responseBuffer.toByteArray();
					responseBuffer.close();
					inStream.close();

					ByteArrayInputStream responseInput = new ByteArrayInputStream(responseBytes);
					DataInputStream responseData;
					(responseData = new DataInputStream(responseInput)).readLong();
					// The reply is a long that is skipped and a status int; only status 3 carries
					// the rank, a group count and, per group, a skipped name, an entry count and
					// name/score string pairs.
					int status;
					if ((status = responseData.readInt()) == 3) {
						int rank = responseData.readInt();
						if (uploadKinds[slotIdx] == 2) {
							for (int i = 0; i < 3; i++)
								scoreRanks[i] = -2;
						} else {
							scoreRanks[slotIdx] = rank;
						}

						int groupCount = responseData.readInt();
						// More than three groups would overrun remoteNames.
						if (groupCount < 0 || groupCount > remoteNames.length) {
							throw new Exception();
						}

						for (int group = 0; group < groupCount; group++) {
							responseData.readUTF();
							// With 40 bytes left, at most 10 entries are accepted.
							int entryCount = responseData.readInt();
							// each entry holds at least two UTF length fields
							if (entryCount < 0 || entryCount > responseData.available() / 4) {
								throw new Exception();
							}
							remoteNames[group] = new String[entryCount];
							remoteScores[group] = new int[entryCount];

							for (int entry = 0; entry < entryCount; entry++) {
								String entryName;
								if ((entryName = responseData.readUTF()).length() > 6) {
									entryName = entryName.substring(0, 6);
								}
								String entryValue = responseData.readUTF();

								remoteNames[group][entry] = entryName;
								// A non-numeric score throws and fails the whole upload.
								remoteScores[group][entry] = Integer.parseInt(entryValue);
							}
						}
					}

					if (uploadKinds[slotIdx] == 1) scoreUploaded[slotIdx] = true;
					if (connection != null) connection.close();
				} else {
					if (connection != null) connection.close();
					throw new Exception();
				}
			}

			// Saves the updated sent flags.
			saveRecordStore(0);
			remoteScoresLoaded = true;
			uploading = false;
			if (cancelUpload) {
				cancelUpload = false;
			} else {
				showScoreDetail(9 + resultSlot, 13, -1);
			}
		} catch (Exception ex) {
			try {
				if (inStream != null) inStream.close();
				if (connection != null) connection.close();
			} catch (Exception ignored) { }
			// A cancelled upload ends silently; otherwise the error screen offers a retry.
			if (cancelUpload) {
				cancelUpload = false;
			} else {
				showScreen(8);
			}
		}
	}

	// save data serialization
	public final void loadRecordStore(int slot) {
		if (guard9 != Guard.codes[9]) return;
		String storeName = "monkeyball";
		RecordStore store = null;

		try {
			// Record ids start at 1, so slot 0 is record 1; a store with too few records keeps the
			// defaults.
			if ((store = RecordStore.openRecordStore(storeName, true)).getNumRecords() > slot) {
				byte[] record = store.getRecord(slot + 1);
				ByteArrayInputStream recordIn = new ByteArrayInputStream(record);
				DataInputStream recordData = new DataInputStream(recordIn);

				// Field order must match saveRecordStore exactly: sound flag, all score names and
				// values, sent flags, user id, five names, three play counts, an optional
				// seven-int saved game and five flags.
				if (slot == 0) {
					soundEffectsOn = recordData.readBoolean();
					// Table sizes come from the current arrays, so the stage counts must match
					// those used when the record was written.
					for (int i = 0; i < scoreNames.length; i++) {
						for (int j = 0; j < scoreNames[i].length; j++) {
							scoreNames[i][j] = recordData.readUTF();
							scoreValues[i][j] = recordData.readInt();
						}
					}

					for (int i = 0; i < scoreUploaded.length; i++) {
						scoreUploaded[i] = recordData.readBoolean();
					}

					userId = recordData.readUTF();

					for (int i = 0; i < playerNames.length; i++) {
						String name = recordData.readUTF();
						// Empty strings stand for names never set, which stay null.
						if (!"".equals(name)) {
							playerNames[i] = name;
						}
					}

					for (int i = 0; i < 3; i++) {
						playCounts[i] = recordData.readInt();
					}

					if (recordData.readBoolean()) {
						savedUnlocks = new int[7];
						for (int i = 0; i < 7; i++) {
							savedUnlocks[i] = recordData.readInt();
						}
					}

					for (int i = 0; i < 5; i++) {
						achievementFlags[i] = recordData.readBoolean();
					}
				}

				recordData.close();
				recordIn.close();
			}

			store.closeRecordStore();
		} catch (Exception ignored) {
			try {
				if (store != null) store.closeRecordStore();
			} catch (Exception e) { }
		}
	}

	/**
	 * Returns true when the record was written; the first save adds a record, and later saves
	 * overwrite record slot + 1.
	 */
	public static boolean saveRecordStore(int slot) {
		if (guard9 != Guard.codes[9]) return false;
		String storeName = "monkeyball";
		RecordStore store = null;

		try {
			store = RecordStore.openRecordStore(storeName, true);
			ByteArrayOutputStream recordOut = new ByteArrayOutputStream();
			DataOutputStream recordData = new DataOutputStream(recordOut);

			if (slot == 0) {
				recordData.writeBoolean(soundEffectsOn);
				for (int i = 0; i < scoreNames.length; i++) {
					for (int j = 0; j < scoreNames[i].length; j++) {
						recordData.writeUTF(scoreNames[i][j]);
						recordData.writeInt(scoreValues[i][j]);
					}
				}

				for (int i = 0; i < scoreUploaded.length; i++) {
					recordData.writeBoolean(scoreUploaded[i]);
				}

				recordData.writeUTF(userId);

				for (int i = 0; i < playerNames.length; i++) {
					// A null name is written as an empty string, which loadRecordStore reads back
					// as null.
					if (playerNames[i] == null) recordData.writeUTF("");
					else recordData.writeUTF(playerNames[i]);
				}

				for (int i = 0; i < 3; i++) {
					recordData.writeInt(playCounts[i]);
				}

				if (savedUnlocks != null) {
					recordData.writeBoolean(true);
					for (int i = 0; i < 7; i++) {
						recordData.writeInt(savedUnlocks[i]);
					}
				} else {
					recordData.writeBoolean(false);
				}

				for (int i = 0; i < 5; i++) {
					recordData.writeBoolean(achievementFlags[i]);
				}
			}

			byte[] bytes = recordOut.toByteArray();
			recordData.close();
			recordOut.close();

			if (store.getNumRecords() <= slot) {
				store.addRecord(bytes, 0, bytes.length);
			} else {
				store.setRecord(slot + 1, bytes, 0, bytes.length);
			}

			store.closeRecordStore();
			return true;
		} catch (Exception ex) {
			try {
				if (store != null) store.closeRecordStore();
			} catch (Exception e) { }
		}
		return false;
	}

	/**
	 * Failures such as a missing store are ignored.
	 */
	private static final void deleteRecordStore(String storeName) {
		if (guard11 != Guard.codes[11]) return;
		try {
			RecordStore.deleteRecordStore(storeName);
		} catch (Exception ignored) { }
	}

	// strings
	public static final void loadStrings(String fileName) {
		if (guard13 != Guard.codes[13]) return;
		// Asking for the file already loaded does nothing.
		if (loadedStringsFile != null && loadedStringsFile.equals(fileName)) return;

		try {
			InputStream resourceStream = instance.getClass().getResourceAsStream(fileName);
			DataInputStream stream;
			// The file is an int count followed by that many UTF strings.
			strings = new String[(stream = new DataInputStream(resourceStream)).readInt()];
			for (int i = 0; i < strings.length; i++) {
				strings[i] = stream.readUTF();
			}
			stream.close();
		} catch (Exception ignored) { }
		// Set even when reading fails, so the same path is not tried again.
		loadedStringsFile = fileName;
	}

	/**
	 * Indexes past the table give null; the table must be loaded first.
	 */
	public static final String getString(int index) {
		if (guard9 != Guard.codes[9]) return null;
		if (index < strings.length) return strings[index];
		return null;
	}

	// replaces each "%U" in the string with the given values in turn
	public static final String fillPlaceholders(int index, String[] values) {
		if (guard12 != Guard.codes[12]) return null;
		String text = new String(getString(index));
		// Each value replaces the first remaining %U, so values fill in order: "Press %U or %U"
		// with "4" and "6" gives "Press 4 or 6"; surplus values are ignored.
		if (values.length != 1) {
			for (int i = 0; i < values.length; i++) {
				text = replaceFirst(text, "%U", values[i]);
			}
			return text;
		}
		text = replaceFirst(text, "%U", values[0]);
		return text;
	}

	/**
	 * Replaces only the first occurrence and returns text unchanged when token is absent.
	 */
	public static final String replaceFirst(String text, String token, String value) {
		if (guard8 != Guard.codes[8]) return null;
		int index;
		String result;
		if ((index = text.indexOf(token)) != -1) {
			result = new StringBuffer(String.valueOf(text.substring(0, index))).append(value)
					.append(text.substring(index + token.length())).toString();
		} else {
			result = text;
		}
		return result;
	}

	// splits text into lines no wider than maxWidth in the given font
	public static final String[] wrapText(String text, int maxWidth, int font) {
		if (guard13 != Guard.codes[13]) return null;
		Vector lines = new Vector();
		int lineStart = 0;
		int length = text.length();
		String line = null;
		int end;
		// The outer loop emits one line per pass; the inner loop extends the line break by break
		// until it would overflow, reaches a newline or ends the text. "ab cd" with room only for
		// "ab" yields "ab", then "cd".
		do {
			end = lineStart;
			int newline = text.indexOf(10, end);
			do {
				int prevEnd = end;
				String prevLine = line;
				end = nextBreak(text, end);
				// A newline before the next break ends the line there.
				if (newline > -1 && newline < end) {
					end = newline;
				}
				line = text.substring(lineStart, end).trim();
				if (GameFont.measure(font, line) > maxWidth) {
					// Overflow on the first word of a line cuts it at the longest prefix that
					// fits; otherwise the line falls back to the previous break.
					if (prevEnd == lineStart) {
						// a single word is too wide: cut it
						int cut = line.length() - 1;
						// If not even one character fits, the whole overlong word becomes the
						// line.
						while (cut > 0) {
							String part = line.substring(0, cut);
							if (GameFont.measure(font, part) <= maxWidth) {
								end = prevEnd + cut;
								line = part;
								break;
							}
							cut--;
						}
						break;
					}
					end = prevEnd;
					line = prevLine;
					break;
				}
				// Steps over the newline so the next line starts after it.
				if (end == newline) {
					end++;
					break;
				}
			} while (end < length);
			lines.addElement(line);
			lineStart = end;
		} while (end < length);
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	/**
	 * Returns the end of the next word including its trailing space, or the text end; a CJK
	 * character ends a word before it, and one at pos is a word by itself. For "ab cd" from 0 it
	 * returns 3.
	 */
	private static final int nextBreak(String text, int pos) {
		if (guard9 != Guard.codes[9]) return 0;
		if (isCjk(text.charAt(pos))) {
			return pos + 1;
		}
		int space;
		for (; (space = text.indexOf(32, pos)) == 0; pos++) {}
		int end = space;
		if (end == -1) {
			end = text.length();
		} else {
			end++;
		}
		for (int i = pos + 1; i < end; i++) {
			if (isCjk(text.charAt(i))) {
				return i;
			}
		}
		return end;
	}

	// characters that may break a line anywhere
	private static final boolean isCjk(int c) {
		if (guard9 != Guard.codes[9]) return false;
		// In hex the ranges are 2E80 to ABFF, F900 to FAFF and FF00 to FFDF.
		if (c >= 11904 && c < 44032 || c >= 63744 && c < 64256 || c >= 65280 && c < 65504) {
			return true;
		}
		return false;
	}

	/**
	 * Values are trimmed; missing keys give null.
	 */
	public static final String readAppProperty(String key) {
		if (guard11 != Guard.codes[11]) return null;
		String value;
		if ((value = midlet.getAppProperty(key)) != null) {
			return value.trim();
		}
		return null;
	}

	/**
	 * The sign follows nextInt, so results run from -(range - 1) to range - 1.
	 */
	public static final int randomInt(int range) {
		if (guard11 != Guard.codes[11]) return 0;
		return random.nextInt() % range;
	}

	/**
	 * Results run from 0 to range - 1.
	 */
	public static final int randomAbs(int range) {
		if (guard13 != Guard.codes[13]) return 0;
		return Math.abs(random.nextInt() % range);
	}

	// input
	public static final boolean isKeyHeld(int mask) {
		// No key counts as held while a fade runs.
		if (guard10 != Guard.codes[10]) return false;
		if (isTransitioning()) return false;
		return (heldKeys & mask) != 0;
	}

	// held key with auto-repeat delay
	public static final boolean consumeKey(int mask) {
		if (guard8 != Guard.codes[8]) return false;
		// A held key fires at once, then after 300 ms, then every 150 ms, since tick lowers
		// repeatDelay by 50 per frame.
		if (repeatDelay == 0) {
			boolean held;
			if (held = isKeyHeld(mask)) {
				if (firstRepeat) {
					repeatDelay = 300;
					firstRepeat = false;
				} else {
					repeatDelay = 150;
				}
			}
			return held;
		}
		return false;
	}

	/**
	 * On a match it clears every pressed bit, not only those in mask.
	 */
	public static final boolean wasKeyHeld(int mask) {
		if (guard8 != Guard.codes[8]) return false;
		if (isTransitioning()) return false;
		if ((pressedKeys & mask) != 0) {
			pressedKeys = 0;
			return true;
		}
		return false;
	}

	/**
	 * Fire is action 16 or 65536; the check consumes the pressed bits.
	 */
	public static final boolean isFirePressed() {
		if (guard10 != Guard.codes[10]) return false;
		if (!wasKeyHeld(16) && !wasKeyHeld(65536)) return false;
		return true;
	}

	/**
	 * True if any key was pressed since the last consume; clears them all.
	 */
	public static final boolean consumeHeld() {
		if (guard11 != Guard.codes[11]) return false;
		if (pressedKeys != 0) {
			pressedKeys = 0;
			return true;
		}
		return false;
	}

	public static final void releaseKey(int mask) {
		if (guard10 != Guard.codes[10]) return;
		heldKeys &= ~mask;
		pressedKeys &= ~mask;
	}

	public static final void resetInput() {
		if (guard8 != Guard.codes[8]) return;
		heldKeys = 0;
		pressedKeys = 0;
		repeatDelay = 0;
		firstRepeat = false;
	}

	/**
	 * Records the action mask in both key sets and for the cheat check. On the pause screen any
	 * key except -10 and -11 clears paused.
	 */
	public final synchronized void keyPressed(int keyCode) {
		if (guard10 != Guard.codes[10]) return;
		try {
			int mask = keyToAction(keyCode);
			heldKeys |= mask;
			pressedKeys |= mask;
			lastKey = keyCode;
			cheatKey = mask;
			firstRepeat = true;
			if (currentScreen != 4) return;
			if (keyCode == -10 || keyCode == -11) return;
		} catch (Exception e) {
			return;
		}
		paused = false;
	}

	/**
	 * Clears only the held bit; the pressed bit stays until consumed, so a quick tap is not lost.
	 */
	public final synchronized void keyReleased(int keyCode) {
		if (guard8 != Guard.codes[8]) return;
		try {
			int mask = keyToAction(keyCode);
			heldKeys &= ~mask;
			repeatDelay = 0;
			firstRepeat = false;
		} catch (Exception ignored) { }
	}

	/**
	 * serviceRepaints blocks until paint has run.
	 */
	public static final void repaintNow() {
		if (guard11 != Guard.codes[11]) return;
		instance.repaint();
		instance.serviceRepaints();
	}

	/**
	 * Saves the screen and shows pause screen 4 unless it is already up; before the strings are
	 * loaded only the sound is stopped, since the pause screen needs string 76.
	 */
	private final void pauseGame() {
		if (guard9 != Guard.codes[9]) return;
		pauseRequested = false;
		if (uploading) return;
		resetInput();
		if (currentScreen != 4) {
			runSound(1);
			if (strings != null) {
				backupScreen = currentScreen;
				currentScreen = 4;
			}
		}
	}

	/**
	 * The loop ends after the current pass, and run then destroys the MIDlet.
	 */
	public final void exitGame() {
		if (guard12 != Guard.codes[12]) return;
		running = false;
	}

	// screen scaling; 'd' (100) means no scaling
	public static final int scaleDown(int input) {
		if (guard9 != Guard.codes[9]) return 0;
		// scaleChars[1] is 'K', 75, so scaleDown(8) is 6 and scaleUp(6) is 8.
		int factor = scaleChars[1];
		if (factor == 'd') {
			return input;
		}
		return factor * input / 100;
	}

	public static final int scaleUp(int input) {
		if (guard8 != Guard.codes[8]) return 0;
		int factor = scaleChars[1];
		if (factor == 'd') {
			return input;
		}
		return 100 * input / factor;
	}

	// fixed point math (8 fractional bits)
	public static final int mulNibbles(int x, int y) {
		if (guard13 != Guard.codes[13]) return 0;
		// Drops four fraction bits from each factor so the product keeps eight: 2.0 (512) times
		// 1.5 (384) is 32 * 24 = 768, which is 3.0.
		return (x >> 4) * (y >> 4);
	}

	/**
	 * Multiplies 8-bit fixed values through four partial products so the full 16-bit-fraction
	 * product is never formed; signs are handled separately. 1.5 (384) times 2.0 (512): 2 << 8 =
	 * 512, plus 128 * 2 = 256, gives 768.
	 */
	public static final int multiplyFixed(int x, int y) {
		if (guard11 != Guard.codes[11]) return 0;
		if (x == 0 || y == 0) {
			return 0;
		}
		boolean xneg = false;
		boolean yneg = false;
		if (x < 0) {
			xneg = true;
			x = -x;
		}
		if (y < 0) {
			yneg = true;
			y = -y;
		}
		int output = (x >> 8) * (y >> 8);
		output <<= 8;
		output += (x & 0xFF) * (y >> 8) + (x >> 8) * (y & 0xFF);
		output += ((x & 0xFF) * (y & 0xFF) >> 8);
		if (xneg ^ yneg) {
			output = -output;
		}
		return output;
	}

	/**
	 * The same split multiplication on long values.
	 */
	public static final long multiplyLong(long x, long y) {
		if (guard8 != Guard.codes[8]) return 0L;
		if (x == 0L || y == 0L) {
			return 0L;
		}
		boolean xneg = false;
		boolean yneg = false;
		if (x < 0L) {
			xneg = true;
			x = -x;
		}
		if (y < 0L) {
			yneg = true;
			y = -y;
		}
		long output = (x >> 8) * (y >> 8);
		output <<= 8;
		output += (x & 0xFFL) * (y >> 8) + (x >> 8) * (y & 0xFFL);
		output += ((x & 0xFFL) * (y & 0xFFL) >> 8);
		if (xneg ^ yneg) {
			output = -output;
		}
		return output;
	}

	/**
	 * Returns (x << 8) / y, so 3.0 (768) / 2.0 (512) is 384, 1.5; a divisor from 0 to 255 returns
	 * x unchanged.
	 */
	public static final int divideFixed(int x, int y) {
		if (guard8 != Guard.codes[8]) return 0;
		int output;
		if (y >> 8 == 0) {
			output = x;
		} else {
			output = (x << 8) / y;
		}
		return output;
	}

	/**
	 * Only a divisor of exactly 0 returns x unchanged.
	 */
	public static final long divideLong(long x, long y) {
		if (guard9 != Guard.codes[9]) return 0L;
		long output;
		if (y == 0L) {
			output = x;
		} else {
			output = (x << 8) / y;
		}
		return output;
	}

	/**
	 * Shifts x up until bit 30 is set and drops y's trailing zero bits, divides, then shifts back
	 * by 8 minus both shifts. 2.0 (512) / 1.0 (256): shifts 21 and 8, quotient 2^30, shifted right
	 * 21 gives 512. A zero divisor saturates to plus or minus 2147483647.
	 */
	public static final long divideLongFixed(long x, long y) {
		if (guard8 != Guard.codes[8]) return 0L;
		if (x == 0L) {
			return 0L;
		}
		if (y == 0L) {
			return x >= 0L ? 2147483647L : -2147483647L;
		}
		boolean xneg = false;
		boolean yneg = false;
		if (x < 0L) {
			xneg = true;
			x = -x;
		}
		if (y < 0L) {
			yneg = true;
			y = -y;
		}

		// normalise both operands before dividing to keep precision
		long xShiftCount = 0L;
		long yShiftCount = 0L;
		while ((x & 1 << (int) (30L - xShiftCount)) == 0L) {
			xShiftCount += 1L;
		}
		while ((y & 1 << (int) yShiftCount) == 0L) {
			yShiftCount += 1L;
		}
		long shift = 8L - (xShiftCount + yShiftCount);
		long quotient = (x << (int) xShiftCount) / (y >> (int) yShiftCount);
		long result;
		if (shift > 0L) {
			result = quotient << (int) shift;
		} else {
			result = quotient >> (int) -shift;
		}
		if (xneg ^ yneg) {
			result = -result;
		}
		return result;
	}

	/**
	 * Limits the magnitude to max, keeping the sign: -500 with max 300 gives -300.
	 */
	public static final int clampSigned(int input, int max) {
		if (guard13 != Guard.codes[13]) return 0;
		if (input < 0) {
			return Math.max(input, -max);
		}
		if (input > 0) {
			return Math.min(input, max);
		}
		return input;
	}

	/**
	 * For positive b the result is 0..b-1: -30 mod 360 is 330.
	 */
	public static final int wrapMod(int a, int b) {
		if (guard9 != Guard.codes[9]) return 0;
		while (a < 0) {
			a += b;
		}
		return a % b;
	}

	/**
	 * Newton iteration on 8-bit fixed values, starting at (value + 1.0) / 2: sqrt of 4.0 (1024)
	 * starts at 640, then 524, 512.
	 */
	public static final int sqrtFixed(int value) {
		if (guard11 != Guard.codes[11]) return 0;
		int result = value + 256 >> 1;
		for (int i = 0; i < 8; i++) {
			result = result + divideFixed(value, result) >> 1;
		}
		return result;
	}

	/**
	 * The same iteration on longs with sixteen steps.
	 */
	public static final long sqrtLong(long value) {
		if (guard11 != Guard.codes[11]) return 0L;
		long result = value + 256L >> 1;
		for (int i = 0; i < 16; i++) {
			result = result + divideLong(value, result) >> 1;
		}
		return result;
	}

	/**
	 * Coordinates and result are 8-bit fixed point; offsets 3.0 and 4.0 give 25.0 (6400).
	 */
	public static final long distanceSquared(int x1, int y1, int x2, int y2) {
		if (guard11 != Guard.codes[11]) return 0L;
		return multiplyFixed(x2 - x1, x2 - x1) + multiplyFixed(y2 - y1, y2 - y1);
	}

	/**
	 * Offsets 3.0 and 4.0 give 5.0 (1280).
	 */
	public static final int distance(int x1, int y1, int x2, int y2) {
		if (guard11 != Guard.codes[11]) return 0;
		return (int) sqrtLong(distanceSquared(x1, y1, x2, y2));
	}

	/**
	 * Converts angle's result as (450 - a) % 360: a = 90 gives 0, and a = 0 gives 90.
	 */
	public static final int angleDelta(int x1, int y1, int x2, int y2) {
		if (guard12 != Guard.codes[12]) return 0;
		return (450 - angle(x1, y1, x2, y2)) % 360;
	}

	/**
	 * Fills the first quarter with a recurrence that steps sine and cosine together, mirrors it
	 * for the second quarter and negates it for the second half. increment is 360 * 10000 / 2 /
	 * 31415 = 57, close to 180/π, and sin 90 comes out near 256.
	 */
	public static final void initSineTable() {
		if (guard10 != Guard.codes[10]) return;
		halfCircle = fullCircle >> 1;
		quarterCircle = halfCircle >> 1;
		sineTable = new int[fullCircle];
		int increment = fullCircle * 10000 / 2 / 31415;
		int cosValue = 256 * increment;
		int sinValue = 0;
		for (int i = 0; i <= quarterCircle; i++) {
			int value = sinValue / increment;
			sineTable[i] = value;
			cosValue -= value;
			sinValue += cosValue / increment;
		}
		for (int i = 1; i <= quarterCircle; i++) {
			sineTable[i + quarterCircle] = sineTable[quarterCircle - i];
		}
		for (int i = 1; i < halfCircle; i++) {
			sineTable[i + halfCircle] = -sineTable[i];
		}
	}

	/**
	 * Any integer degree works; negatives are wrapped up first.
	 */
	public static final int sin(int x) {
		if (guard11 != Guard.codes[11]) return 0;
		while (x < 0) {
			x += fullCircle;
		}
		return sineTable[x % fullCircle];
	}

	/**
	 * Reads 90 degrees ahead: cos(0) is sineTable[90].
	 */
	public static final int cos(int x) {
		if (guard12 != Guard.codes[12]) return 0;
		while (x < 0) {
			x += fullCircle;
		}
		return sineTable[(x + quarterCircle) % fullCircle];
	}

	// approximate angle in degrees between two points, from the angle table
	public static final int angle(int x1, int y1, int x2, int y2) {
		if (guard11 != Guard.codes[11]) return 0;
		boolean xpos = true;
		boolean ypos = true;
		int dx = x1 - x2;
		int dy;
		if ((dy = y1 - y2) < 0) {
			ypos = false;
		}
		if (dx < 0) {
			xpos = false;
		}
		// Offsets along one axis return 0, 90, 180 or 270 directly.
		if (dx == 0) {
			return dy < 0 ? 180 : 0;
		}
		if (dy == 0) {
			return dx < 0 ? 90 : 270;
		}
		int absX = Math.abs(dx);
		int absY = Math.abs(dy);
		int sum = absX + absY;
		// Each share is in tenths of |dx| + |dy|: dx 30 and dy 10 give xPart 7 and yPart 2. Both
		// parts stay below 10 since neither offset is zero here.
		int xPart = absX * 10 / sum;
		int yPart = absY * 10 / sum;
		// The four sign cases select a 90-degree base and whether the x or y share picks the row.
		if (!xpos && ypos) return angleTable[xPart * 10 + yPart];
		if (!xpos && !ypos) return 90 + angleTable[yPart * 10 + xPart];
		if (xpos && !ypos) return 180 + angleTable[xPart * 10 + yPart];
		if (xpos && ypos) return 270 + angleTable[yPart * 10 + xPart];

		return -1;
	}

	/**
	 * Maps any int into 0..359: -30 becomes 330 and 725 becomes 5.
	 */
	public static final int normalizeAngle(int x) {
		if (guard13 != Guard.codes[13]) return 0;
		if (x < 0) {
			while (x < 0) {
				x += 360;
			}
			return x;
		}
		if (x > 359) {
			return x % 360;
		}
		return x;
	}

	// Utilities
	public static final int indexOfByte(int b, byte[] bArray) {
		// First position of b, or -1 when absent.
		if (guard11 != Guard.codes[11]) return 0;
		for (int i = 0; i < bArray.length; i++) {
			if (b == bArray[i]) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * The table holds key/value pairs at even and odd positions; it returns the value after the
	 * first matching key, or -1.
	 */
	public static final int lookupByteTable(byte[] bArray, int b) {
		if (guard11 != Guard.codes[11]) return 0;
		for (int v = 0; v < bArray.length; v += 2) {
			if (b == bArray[v]) {
				return bArray[v + 1];
			}
		}
		return -1;
	}

	/**
	 * Same key/value pair lookup over a char table.
	 */
	public static final int lookupCharTable(char[] cArray, int c) {
		if (guard10 != Guard.codes[10]) return 0;
		for (int v = 0; v < cArray.length; v += 2) {
			if (c == cArray[v]) {
				return cArray[v + 1];
			}
		}

		return -1;
	}

	/**
	 * Stops music and paints the loading screen at once so it stays visible during the blocking
	 * load that follows; pair each call with resumeRedraw.
	 */
	public static final void stopMusicAndRedraw() {
		if (guard10 != Guard.codes[10]) return;
		soundCommand(1, 0);
		loading = true;
		repaintNow();
	}

	public static final void resumeRedraw() {
		if (guard9 != Guard.codes[9]) return;
		loading = false;
	}

	/**
	 * Compares the squared distance from the third point to the segment with size squared, all in
	 * 8-bit fixed point.
	 */
	public static final boolean isWithinRadius(int x1, int y1, int x2, int y2, int x3, int y3, int size) {
		if (guard8 != Guard.codes[8]) return false;
		if (closestPointDistance(x1, y1, x2, y2, x3, y3) < multiplyFixed(size, size)) return true;
		return false;
	}

	/**
	 * Touching edges count as overlap.
	 */
	public static final boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
		if (guard12 != Guard.codes[12]) return false;
		return y2 + h2 >= y1 && y2 <= y1 + h1 && x2 + w2 >= x1 && x2 <= x1 + w1;
	}

	/**
	 * Inclusive on all four sides.
	 */
	public static final boolean pointInRect(int x, int y, int x2, int y2, int w, int h) {
		if (guard9 != Guard.codes[9]) return false;
		return x >= x2 && x <= x2 + w && y >= y2 && y <= y2 + h;
	}

	// squared distance from (x3, y3) to the segment (x1, y1)-(x2, y2); the closest point is kept in closestX/closestY
	public static final int closestPointDistance(int x1, int y1, int x2, int y2, int x3, int y3) {
		if (guard13 != Guard.codes[13]) return 0;
		long acx = x3 - x1;
		long acy = y3 - y1;
		long abx = x2 - x1;
		long aby = y2 - y1;

		// Segment length in fixed point; dividing by it gives the unit direction, and a
		// zero-length segment gives a zero direction.
		long lineLength = (int) sqrtLong(multiplyLong(abx, abx) + multiplyLong(aby, aby));

		long unitX = divideLong(abx, lineLength);
		long unitY = divideLong(aby, lineLength);

		long projection;
		long rx;
		long ry;
		long result;

		// The projection decides: at or before the start the start point is used, at or past the
		// length the end point, otherwise the foot point on the segment.
		if ((projection = multiplyLong(acx, unitX) + multiplyLong(acy, unitY)) <= 0L) {
			rx = x1;
			ry = y1;
			long deltaX = x3 - rx;
			long deltaY = y3 - ry;
			result = multiplyLong(deltaX, deltaX) + multiplyLong(deltaY, deltaY);
		} else if (projection >= lineLength) {
			rx = x2;
			ry = y2;
			long deltaX = x3 - rx;
			long deltaY = y3 - ry;
			result = multiplyLong(deltaX, deltaX) + multiplyLong(deltaY, deltaY);
		} else {
			long offsetX = multiplyLong(unitX, projection);
			long offsetY = multiplyLong(unitY, projection);
			rx = x1 + offsetX;
			ry = y1 + offsetY;
			long deltaX = x3 - rx;
			long deltaY = y3 - ry;
			result = multiplyLong(deltaX, deltaX) + multiplyLong(deltaY, deltaY);
		}

		closestX = (int) rx;
		closestY = (int) ry;
		closestDistSq = (int) result;

		return (int) result;
	}

	/**
	 * Integer part; negatives round towards minus infinity.
	 */
	public static final int toInt(int x) {
		if (guard12 != Guard.codes[12]) return 0;
		return x >> 8;
	}

	/**
	 * toFixed(3) is 768.
	 */
	public static final int toFixed(int x) {
		if (guard10 != Guard.codes[10]) return 0;
		return x << 8;
	}

	public static final long lengthSquared(Vec2 v) {
		if (guard12 != Guard.codes[12]) return 0L;
		return multiplyLong(v.x, v.x) + multiplyLong(v.y, v.y);
	}

	/**
	 * Scales v in place to length 1.0 (256) and returns the same object; zero components stay 0.
	 */
	public static final Vec2 normalize(Vec2 v) {
		if (guard10 != Guard.codes[10]) return null;
		long length = (int) sqrtLong(lengthSquared(v));
		v.x = (int) divideLongFixed(v.x, length);
		v.y = (int) divideLongFixed(v.y, length);
		return v;
	}

	/**
	 * Returns a new vector and leaves v unchanged.
	 */
	public static final Vec2 scale(Vec2 v, int scale) {
		if (guard8 != Guard.codes[8]) return null;
		Vec2 output = new Vec2();
		output.x = multiplyFixed(v.x, scale);
		output.y = multiplyFixed(v.y, scale);
		return output;
	}

	public static final long mulShift(long x, long y) {
		if (guard13 != Guard.codes[13]) return 0L;
		return (x >> 4) * (y >> 4);
	}

	/**
	 * Squared length with four fraction bits dropped from each factor, as in mulShift.
	 */
	public static final long dot(Vec2 a) {
		if (guard11 != Guard.codes[11]) return 0L;
		return mulShift(a.x, a.x) + mulShift(a.y, a.y);
	}

	/**
	 * Returns a new vector.
	 */
	public static final Vec2 add(Vec2 left, Vec2 right) {
		if (guard13 != Guard.codes[13]) return null;
		Vec2 output = new Vec2();
		output.x = left.x + right.x;
		output.y = left.y + right.y;
		return output;
	}

	public static final int dot(Vec2 left, Vec2 right) {
		if (guard9 != Guard.codes[9]) return 0;
		return multiplyFixed(left.x, right.x) + multiplyFixed(left.y, right.y);
	}

	/**
	 * Returns a new vector.
	 */
	public static final Vec2 subtract(Vec2 left, Vec2 right) {
		if (guard8 != Guard.codes[8]) return null;
		Vec2 output = new Vec2();
		output.x = left.x - right.x;
		output.y = left.y - right.y;
		return output;
	}

	// replaces the PLTE chunk of PNG data with the given chunk bytes
	public static final byte[] replacePalette(byte[] png, byte[] palette) {
		if (guard10 != Guard.codes[10]) return null;
		int chunkStart = 37;
		for (int i = 0; i < png.length - 4; i++) {
			// Looks for the four chunk type bytes; the big-endian length field sits in the four
			// bytes before them.
			if (png[i] == 80 && png[i + 1] == 76 && png[i + 2] == 84 && png[i + 3] == 69) {
				chunkStart = i;
				break;
			}
		}
		int lengthPos = chunkStart - 4;
		int chunkLength = (png[lengthPos] & 0xff) << 24 | (png[lengthPos + 1] & 0xff) << 16 | (png[lengthPos + 2] & 0xff) << 8 | png[lengthPos + 3] & 0xff;
		// length, type and CRC fields
		chunkLength += 12;
		// palette must be a complete chunk (length, type, data and CRC), since it replaces all of
		// the old one.
		byte[] output = new byte[png.length - chunkLength + palette.length];
		System.arraycopy(png, 0, output, 0, lengthPos);
		System.arraycopy(palette, 0, output, lengthPos, palette.length);
		System.arraycopy(png, lengthPos + chunkLength, output, lengthPos + palette.length, png.length - (lengthPos + chunkLength));
		return output;
	}

	/**
	 * Pads with leading zeros: padLeft("7", 2) is "07"; longer text is returned unchanged.
	 */
	public static final String padLeft(String text, int width) {
		if (guard9 != Guard.codes[9]) return null;
		if (text.length() < width) {
			int missing = width - text.length();
			for (int i = 0; i < missing; i++) {
				text = new StringBuffer("0").append(text).toString();
			}
			return text;
		}
		return text;
	}

	// formats milliseconds as m:ss or m:ss:hh
	public static final String formatTime(int millis, boolean withHundredths) {
		if (guard12 != Guard.codes[12]) return null;
		// 75230 ms gives 1:15, or 1:15:23 with hundredths.
		int hundredths = millis % 1000 / 10;
		int seconds;
		int minutes = (seconds = millis / 1000) / 60;
		String text = new StringBuffer(String.valueOf(minutes)).append(":")
				.append(padLeft(new StringBuffer().append(seconds - 60 * minutes).toString(), 2)).toString();
		if (withHundredths) {
			text = new StringBuffer(String.valueOf(text)).append(":")
					.append(padLeft(new StringBuffer().append(hundredths).toString(), 2)).toString();
		}
		return text;
	}

	/**
	 * Every element must be an Integer.
	 */
	public static final int[] toIntArray(Vector vector) {
		if (guard9 != Guard.codes[9]) return null;
		int[] values = new int[vector.size()];
		for (int i = 0; i < values.length; i++) {
			values[i] = (Integer) vector.elementAt(i);
		}
		return values;
	}

	// transitions
	public static final void showPopup(boolean immediate, int target) {
		// Delegates with the ranking check enabled.
		if (guard10 != Guard.codes[10]) return;
		showPopup(immediate, target, false);
	}

	/**
	 * Starts a fade towards target; immediate only sets state 3 and the target without fading.
	 */
	public static final void showPopup(boolean immediate, int target, boolean skipRanking) {
		if (guard8 != Guard.codes[8]) return;
		if (immediate) {
			transitionState = 3;
			transitionTarget = target;
			return;
		}
		initPixels(176, 208, -1, null);
		transitionStep = 0;
		transitionState = 2;
		// multiplayer rounds show the ranking before moving on
		if (!skipRanking && GameScene.playMode == 3 && playerCount > 1 && (target == 10 || target == 11) && !instance.stage.hasNextSeat()) {
			transitionTarget = 7;
			return;
		}
		// After the ranking, confirming calls showPopup(false, 10, true), which skips the ranking
		// check.
		transitionTarget = target;
	}

	/**
	 * Starts a fade that ends without a callback; immediate just clears the state.
	 */
	public static final void startTransition(boolean immediate, int target) {
		if (guard10 != Guard.codes[10]) return;
		if (immediate) {
			transitionState = 0;
		} else {
			initPixels(176, 208, -1, null);
			transitionStep = 0;
			transitionState = 1;
		}
		transitionTarget = target;
	}

	public static final void updateTransition() {
		if (guard10 != Guard.codes[10]) return;
		// One fade step per frame for eight frames; on the ninth, state 1 ends, and state 2
		// switches to state 1 before calling onTransitionDone, so the new screen is set up while
		// the next fade runs. Keys are reset at each end, so input during a fade is dropped.
		for (int i = 0; i < 1; i++) {
			if (transitionState == 1 || transitionState == 2) {
				if (transitionStep > 7) {
					resetInput();
					if (transitionState == 1) {
						transitionState = 0;
						return;
					}
					if (transitionState == 2) {
						transitionState = 3;
						int target = transitionTarget;
						startTransition(false, -1);
						instance.onTransitionDone(3, target);
					}
					return;
				}
				applyFade(transitionStep, 8);
				transitionStep++;
			}
		}
	}

	public static final boolean isTransitioning() {
		if (guard11 != Guard.codes[11]) return false;
		if (transitionState != 0) return true;
		return false;
	}

	/**
	 * State 3 paints the whole screen white; states 1 and 2 draw the fade buffer over the screen.
	 */
	public final void drawTransition(Graphics graphics) {
		if (guard12 != Guard.codes[12]) return;
		if (transitionState == 3) {
			fillBackground(graphics, 16777215);
			return;
		}
		if (transitionState == 1 || transitionState == 2) {
			drawBuffer(graphics);
		}
	}

	/**
	 * Finishes a screen change: targets 10 and up belong to the stage, lower ones switch language,
	 * splashes, menus or start a game.
	 */
	public final void onTransitionDone(int state, int target) {
		if (guard9 != Guard.codes[9]) return;
		if (target >= 10) {
			stage.onTransition(state, target);
			return;
		}
		switch (target) {
			case 0:
				// Keeps paint from reading the string table while it is replaced.
				stringsLoading = true;
				loadLanguageFile(languageFiles[langIndex]);
				showSoundPrompt();
				resumeRedraw();
				stringsLoading = false;
				return;
			case 1:
			case 2: {
				// splash screens: brand0.png, brand1.png, ... then the title
				boolean skip = false;
				if (target == 2) {
					skip = true;
				} else {
					try {
						// The first splash call loads the full assets; later calls find that level
						// already loaded.
						setState(1);
						if (currentScreen != 5) {
							brandIndex = 0;
							resetInput();
							currentScreen = 5;
						}
						brandSprite = null;
						byte[] brandData;
						// The first missing file, or any failure, ends the splashes and shows the
						// title.
						if ((brandData = Resources.loadBytes(new StringBuffer("brand").append(brandIndex).append(".png").toString())) != null) {
							brandSprite = new Frame(brandData);
						}
						if (brandSprite == null) {
							skip = true;
						}
						brandIndex++;
						lastUpdateTime = System.currentTimeMillis();
						startTransition(false, -1);
					} catch (Exception e) {
						skip = true;
					}
				}
				if (skip) {
					clearBrandSprite();
					showTitle();
					return;
				}
				break;
			}
			case 3:
				// Saves names and settings before the game starts.
				saveRecordStore(0);
				openStage(modeIndex, playerCharacters, startStage);
				return;
			case 4:
				showConfirm(3, 0);
				return;
			case 5:
				stage.offerContinue(false);
				currentScreen = 100;
				return;
			case 6:
				releaseTitle();
				MenuScreen.showMenu(0, true);
				return;
			case 7:
				showScreen(12);
				break;
			default:
				break;
		}
	}
}
