/*
 * Builds one stage from its resource bytes and then runs it tick by tick. parseStage turns the
 * bytes into sprites joined in a list by nextSprite and parent, sorts them by type into arrays and
 * a coarse grid, and resets the per-stage counters. In each 50 ms tick, updateGame reads input,
 * moves platforms and the player in four sub-steps, resolves contacts and moves the camera;
 * additions and removals made during those walks wait in queues until the walks are over. The pair
 * state and stateArg picks the phase, and stateTimer keeps elapsedMs from the last setState so
 * each phase times its own delays. paint draws from the same fields, and onTransition acts on
 * codes 10 to 13, the same numbers the phases pass to showPopup.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Owns one stage. It parses the stage, keeps the sprite list and the per-category sprite arrays,
 * runs the per-frame state machine and draws the scene and HUD. Every method first compares one of
 * guardKey0..guardKey7 with Guard.codes at the same index. When they differ it returns at once,
 * with 0, false or null where a value is due, and does nothing else.
 */
public final class GameScene {
  /**
   * bobOffset swings between -bobLimit and +bobLimit, moving by bobStep on every tick of state 3,
   * and it lifts or lowers the spawn marker that paintScene draws in countdown step 1.
   */
  public static final int bobLimit;
  public static final int bobStep;
  /**
   * Phase id. Each value is set by: 0 startDive or the end of free look, 1 startWaiting, 2
   * startFlyover or a skipped flyover, 3 startCountdown, 4 toggleFreeLook, 5 onPlayerCrash, 6
   * onTimeUp, 7 finishStage, 8 offerContinue.
   */
  public int state;
  /**
   * Sub-step within the phase, read through isStateArg and isStateAtLeast; changeState sets it to
   * 0.
   */
  public int stateArg;
  /**
   * elapsedMs at the last setState. A phase waits by comparing elapsedMs with stateTimer plus a
   * delay, for example 300 ms in countdown step 1.
   */
  public int stateTimer;
  /**
   * Gates checkCollisions for the player in each sub-step. startDive turns it on; onPlayerCrash
   * and stage-clear step 2 turn it off.
   */
  public static boolean collisionsOn;
  /**
   * While set, applyPlayerDrift adds 384 to the player's vertical speed each tick.
   */
  public static boolean isDiving;
  /**
   * Gates applyPhysics on the player inside the sub-step loop; parseStage sets it to true.
   */
  public static boolean gravityOn;
  /**
   * Set by offerContinue(false). While it is set, updateCamera does nothing unless it is asked to
   * snap, and paintScene skips every sprite.
   */
  public static boolean levelEnding;
  public int stageCode;
  public int stageIndex;
  public int stageValue;
  /**
   * Theme index read from the stage header. It picks the background layer tables (0 to 3), the
   * effect spawns in updateGame (themes 1 and 2) and the music track.
   */
  public int stageTheme;
  public boolean isBonus;
  /**
   * Raw map size from the stage header. mapWidth and mapHeight hold the same sizes after toFixed,
   * in position units. mapHeightCode is the divisor in computeSpawnDelay.
   */
  public int mapWidthCode;
  public int mapHeightCode;
  public int mapWidth;
  public int mapHeight;
  public static byte[][] listedStages;
  public static byte[][] stageOrder;
  /**
   * Ticks since the stage began and the matching time at 50 ms per tick. Both return to 0 before
   * elapsedMs can overflow.
   */
  public int frameCount;
  public int elapsedMs;
  /**
   * Game mode. In mode 0, progress is restored from and written to savedUnlocks. Modes 1 and 3
   * retry through popup 11 instead of costing a life, and mode 3 runs the clock upward and leaves
   * coins out of the stage.
   */
  public static int playMode;
  public String stageTitle;
  public int worldIndex;
  public static int lastWorldId;
  /**
   * coinCount is the stage's coin worth, summed while parsing: 1 for each kind 4 object and 10 for
   * each kind 5. The results screen shows coinsCollected against it.
   */
  public int coinsCollected;
  public int coinCount;
  /**
   * Clock in milliseconds. It counts down from timeLimit, or up from 0 in mode 3, and the HUD
   * shows it as seconds and hundredths.
   */
  public int timeLeft;
  public int timeLimit;
  public int platformsTouched;
  public int speedSum;
  /**
   * Score per seat. It is kept across stages of this scene and cleared at stage start only in mode
   * 1.
   */
  public static int[] scores;
  public boolean newRecord;
  public boolean highScoreQualified;
  public boolean stageUnlocked;
  public int[] coins;
  /**
   * Character type per seat. It picks the HUD icon and, outside multiplayer, the ball skin.
   */
  public int[] playerTypes;
  public int[] playerHealth;
  /**
   * Lives per seat. -1 marks a seat that is out, which advanceToNextSeat skips; the HUD shows
   * negative counts as 0.
   */
  public int[] playerLives;
  /**
   * Per seat, the index into stageOrder[worldIndex] of the stage that seat plays next; multiplayer
   * reloads read it.
   */
  public int[] playerProgress;
  /**
   * Misses per seat on the current stage. A nonzero count makes parseStage skip the title and
   * flyover and go straight to the countdown.
   */
  public int[] playerRetries;
  public int airTime;
  public int averageSpeed;
  /**
   * The last five speed samples, oldest first; averageSpeed is their mean.
   */
  public int[] speedHistory;
  public int stageAverageSpeed;
  /**
   * Player start in position units, taken from the kind 11 object's x + 18 and y + 24.
   */
  public int spawnX;
  public int spawnY;
  public Sprite goalSprite;
  public int goalGlyphCount;
  public int levelBonus;
  public int scoreMultiplier;
  public int finalScore;
  public int bonusScore;
  public int distanceTravelled;
  public int airTimePercent;
  public int livesBonus;
  /**
   * Screen size in pixels, set to 176 by 208 in the constructor.
   */
  public int viewWidth;
  public int viewHeight;
  /**
   * Top-left of the view in screen pixels, derived from viewPosition at the end of updateCamera.
   */
  public int cameraX;
  public int cameraY;
  /**
   * Cap on each camera velocity component. It changes per phase: 2048 for the flyover, 15360 when
   * the flyover is skipped, 2816 in play, 6400 on the way back from free look.
   */
  public int maxSpeed;
  public int cameraDrop;
  public int hudTop;
  /**
   * Camera centre in position units. cameraVelocity is added to it on every update; velocityDelta
   * is a one-off change added to the velocity and then cleared.
   */
  public Vec2 viewPosition;
  public Vec2 cameraVelocity;
  public Vec2 velocityDelta;
  public int movementMode;
  public int routeIndex;
  /**
   * Flyover points as raw x,y pairs from the kind 12 object. parseStage overwrites the last pair
   * with the spawn point, so the flyover ends at the player's start.
   */
  public int[] routePoints;
  /**
   * Head and tail of the sprite list; nextSprite links forward and parent links back.
   */
  public Sprite firstSprite;
  public Sprite lastSprite;
  /**
   * Sprites waiting to join or leave the list. flushPendingSprites and flushRemovals apply them
   * once the list walks of a tick are done, so a walk never meets a half-linked sprite.
   */
  public Vector pendingSprites;
  public Vector removedSprites;
  /**
   * What the camera chases: a plain Sprite moved between route points during the flyover, then the
   * player from countdown step 1 on.
   */
  public Sprite cameraTarget;
  public Sprite playerSprite;
  /**
   * Arrays filled by sprite type in parseStage: enemySprites holds types 2 and 7, hazardSprites 4,
   * 5 and 6, pickupSprites 8, 10 and 11, bonusSprites 3. effectSprites is a 20-slot pool of type 9
   * that addSprite fills.
   */
  public Sprite[] enemySprites;
  public Sprite[] hazardSprites;
  public Sprite[] pickupSprites;
  public Sprite[] bonusSprites;
  public Sprite[] effectSprites;
  /**
   * Images held in statics, loaded once by loadImages and kept for later scenes.
   */
  public static Frame[] iconImages;
  public static Frame[] numberImages;
  public static Frame backgroundImage;
  public static Frame[] playerIcons;
  public static Frame extraImage;
  public static Frame[] digitImages;
  public static Frame[] letterImages;
  public static Frame[] symbolImages;
  public static Frame[] markerImages;
  public static Frame[] frameImages;
  public static Frame[] titleImages;
  public static Frame[] statusImages;
  public static Frame[] offscreenArrows;
  /**
   * The same eight arrow frames as offscreenArrows, built from resource 0 with resource 1 passed
   * to replacePalette. drawHud uses them on blink frames.
   */
  public static Frame[] offscreenArrowsFlipped;
  /**
   * Screen positions computed by layoutHud and read by drawHud. They depend only on image and font
   * sizes, not on the stage.
   */
  public int hudBaseX;
  public int hudBaseY;
  public int timerX;
  public int timerY;
  public int timerFractionX;
  public int timerFractionY;
  public int timerOffsetY;
  public int characterIconX;
  public int characterIconY;
  public int livesFrameX;
  public int livesFrameY;
  public int livesTextX;
  public int livesTextY;
  public int bonusFrameX;
  public int bonusFrameY;
  public int bonusTextX;
  public int bonusTextY;
  public int scoreFrameX;
  public int scoreFrameY;
  public int scoreTextX;
  public int scoreTextY;
  public int speedFrameX;
  public int speedFrameY;
  public int speedTextX;
  public int speedTextY;
  public int playerLabelX;
  public int playerLabelY;
  /**
   * Animated message position. Each tick, updateGame adds the acceleration to the velocity and the
   * velocity to the position.
   */
  public int messageX;
  public int messageY;
  public int messageVelX;
  public int messageVelY;
  public int messageAccelX;
  public int messageAccelY;
  /**
   * Flags for the 1UP and hurry-up texts. updateGame clears each one once its motion has carried
   * it past its end point.
   */
  public boolean showOneUp;
  public boolean showHurryUp;
  /**
   * Top y of the text block that setupMessages centres between hudTop and the soft-key bar.
   */
  public int hudTextY;
  /**
   * Parallel arrays built by setupMessages. A null line is a spacer that only adds its spacing.
   */
  public String[] textLines;
  public int[] textSpacings;
  public int[] textFonts;
  /**
   * arrowBlink is true for one frame so that drawHud uses the other arrow set. arrowBlinkTimer
   * counts frames down to the next blink, and -1 means no countdown is running.
   */
  public boolean arrowBlink;
  public int arrowBlinkTimer;
  /**
   * Set once the sprite banks are loaded, so that later scenes skip loadImages and the bank loop.
   */
  public static boolean tablesInitialized;
  public int bobOffset;
  public int bobDirection;
  /**
   * Forces bounceOffEdge's push-out normal to (0, -256); parseStage clears it.
   */
  public boolean landedOnGoal;
  /**
   * Wobble of the free-look edge markers: arrowPhase runs between 0 and 3, moving by
   * arrowDirection.
   */
  public int arrowPhase;
  public int arrowDirection;
  /**
   * When false, the copy of the player's velocity into values[5] is skipped for one tick and the
   * flag is set back to true.
   */
  public boolean sampleVelocity;
  /**
   * The frameCount value at which the next theme 1 or theme 2 effect spawns.
   */
  public int nextSpawnTick;
  /**
   * Ball skin bank id per seat, taken from ballSkins in the constructor.
   */
  public byte[] playerSkins;
  /**
   * Best time per seat in multi-seat mode 3; 0 means none yet.
   */
  public int[] bestTimes;
  /**
   * Animation counters, advanced once per updateSprites through SpriteBank.advanceAnim and reset
   * per stage.
   */
  public static int animTickA;
  public static int animTickB;
  /**
   * Sprite bank ids. defaultSkins is indexed by character, and ballSkins by seat or by type.
   */
  public static final byte[] defaultSkins;
  public static final byte[] ballSkins;
  public static final int[][] bankResourceIds;
  public static final int[] playerSpeeds;
  /**
   * Tables filled by loadStageData. parseStage adds tileOffsets entries 4 to 15 to object
   * positions, picked by the object's kind.
   */
  public static byte[] tileOffsets;
  public static byte[] tileData;
  public static byte[] tileLayout;
  public static final int[] stageResourceIds;
  /**
   * Object kinds whose records start with an x,y pair of shorts before any other data.
   */
  public static final byte[] spawnKinds;
  /**
   * Family indexes waiting to be shown as messages; showPendingEvent takes them one at a time.
   */
  private Vector pendingMessages;
  /**
   * The platform the player steers, picked by selectNearbyTarget. It keeps its old value when no
   * candidate is found.
   */
  public Sprite attachedSprite;
  /**
   * Input bits rebuilt every tick: 2 for left, 4 for right. The else-if in updateGame never sets
   * both.
   */
  public int dpadFlags;
  /**
   * Ticks on the way back from free look in which the camera was blocked by a map edge.
   */
  public int stuckCounter;
  /**
   * The map is split into gridSize by gridSize cells, 36 by default, each cellWidth by cellHeight
   * in position units.
   */
  public int gridSize;
  public int gridCells;
  public int cellWidth;
  public int cellHeight;
  /**
   * Per cell, the sprites that buildSpatialGrid placed there; null for an empty cell.
   */
  public Sprite[][] spatialGrid;
  /**
   * Offset between the camera and cameraTarget that updateCamera sets each call: a vertical drop
   * and a horizontal lead.
   */
  public int cameraOffsetX;
  public int cameraOffsetY;
  /**
   * updateCamera clears these when it clamps the view at a map edge. They hide the free-look
   * markers and count as blocked during the free-look return.
   */
  public boolean canMoveUp;
  public boolean canMoveDown;
  public boolean canMoveLeft;
  public boolean canMoveRight;
  /**
   * paintScene sets this, and an overlay clears it when it draws its own soft keys, so paint adds
   * soft-key set 4 only when none was drawn.
   */
  public boolean hudDrawn;
  /**
   * Stage title wrapped to 156 pixels, drawn in states 1 and 2.
   */
  public String[] titleLines;
  private Vector textLinesBuffer;
  private Vector textFontBuffer;
  private Vector textSpacingBuffer;
  private int textHeight;
  /**
   * Images for the current theme's layers; an entry is null where the id is -1.
   */
  public Frame[] backgroundLayers;
  public static int[][] layerImageIds;
  /**
   * Theme 0 scatter data. scatterLayers names the layers that scatter, scatterSlots maps a layer
   * to its scatter entry or -1, and each entry has a tile width and the x,y offsets of its copies.
   */
  public int[] scatterLayers;
  public int[] scatterSlots;
  public int[] scatterWidths;
  public int[][] scatterOffsets;
  /**
   * Per-theme layer tables built by initLayerTables, indexed [theme][layer].
   */
  public static int[][] layerFlags;
  public static int[][] layerSpeedX;
  public static int[][] layerSpeedY;
  public static int[][] layerAnchors;
  /**
   * Start,end pair of the vertical range of each layer, filled by loadBackgroundLayers.
   */
  public static int[] layerRanges;
  /**
   * layerPositions is each layer's current y in position units, eased toward its target in
   * drawBackground. layerScroll is extra horizontal scroll that grows for scatter layers.
   */
  public int[] layerPositions;
  public int[] layerScroll;
  /**
   * Working vectors used while initLayerTables runs; set to null once it has copied them.
   */
  public Vector[][] layerTables;
  /**
   * Wrap period of each theme 3 checker layer. Before scaleDown it is four squares of the matching
   * checkerSizes entry (128 = 4 * 32), so the pattern repeats with no seam.
   */
  private final int[] tileWidths = {MonkeyBallCanvas.scaleDown(128), MonkeyBallCanvas.scaleDown(192), MonkeyBallCanvas.scaleDown(256)};
  private final int[] checkerSizes = {MonkeyBallCanvas.scaleDown(32), MonkeyBallCanvas.scaleDown(48), MonkeyBallCanvas.scaleDown(64)};
  /**
   * Theme 3 colours: entry 0 fills the screen under layer 0, and entries 1 to 3 colour the squares
   * of layers 0 to 2.
   */
  private final int[] checkerColors = {11468605, 7657794, 3912518, 167498};
  public static final byte[] musicTracks;
  public boolean completedRun;
  /**
   * Landing bonuses by tier, chosen in finishStage.
   */
  public static final short[] bonusValues;
  /**
   * Bonus that finishStage picks from hitType, or the top tier on a bonus stage.
   */
  public int landingBonus;
  /**
   * Set when updateUnlocks raises playCounts; onTransition saves once and clears it.
   */
  public boolean pendingStageUpdate;
  /**
   * View rectangle in screen pixels, refreshed by updateVisibleCells and read by isInView.
   */
  public int viewLeft;
  public int viewRight;
  public int viewTop;
  public int viewBottom;
  /**
   * Compared with Guard.codes at the same index at the top of each method.
   */
  public static int guardKey0 = 39211;
  public static int guardKey1 = 29144;
  public static int guardKey2 = 44962;
  public static int guardKey3 = 6176;
  public static int guardKey4 = 6234;
  public static int guardKey5 = 18319;
  public static int guardKey6 = 25037;
  public static int guardKey7 = 3047;

  /**
   * ballSkins ends up {0, 15, 14, 16} because index 0 keeps its default. musicTracks is {0, 1, 1,
   * 2, 2, 3, 3, 4} and is indexed by stageTheme.
   */
  static
  {
    bobLimit = MonkeyBallCanvas.scaleDown(3);
    bobStep = MonkeyBallCanvas.scaleDown(3);
    defaultSkins = new byte[]{1, 6, 12, 13};
    byte skins[] = new byte[4];
    skins[1] = 15;
    skins[2] = 14;
    skins[3] = 16;
    ballSkins = skins;
    // One row per sprite bank, 0 to 19, tried in order by loadBank.
    bankResourceIds = new int[][]{{-1, -1, -1, 30}, {-1, -1, -1, 28}, {34, -1, -1}, {35, -1, -1}, {46, -1, -1}, {38, -1, -1},
        {-1, -1, -1, 45}, {39, -1, -1}, {41, -1, -1}, {40, -1, -1}, {36, -1}, {47, -1, -1}, {-1, -1, -1, 44},
        {-1, -1, -1, 29}, {-1, -1, -1, 32}, {-1, -1, -1, 33}, {-1, -1, -1, 31}, {42, -1}, {43, -1}, {37, -1}};
    playerSpeeds = new int[]{4, 6, 8};
    // Stage code n loads resource 48 + n.
    stageResourceIds = new int[]{48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 63, 64, 65, 66, 67, 68, 69, 70, 71,
        72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 91, 92, 93, 94, 95};
    spawnKinds = new byte[]{4, 5, 6, 9, 8, 11, 7};
    // Filled per theme by initLayerTables; only the outer arrays are made here.
    layerImageIds = new int[4][];
    layerFlags = new int[4][];
    layerSpeedX = new int[4][];
    layerSpeedY = new int[4][];
    layerAnchors = new int[4][];
    byte tracks[] = new byte[8];
    tracks[1] = 1;
    tracks[2] = 1;
    tracks[3] = 2;
    tracks[4] = 2;
    tracks[5] = 3;
    tracks[6] = 3;
    tracks[7] = 4;
    musicTracks = tracks;
    bonusValues = new short[]{1000, 3000, 5000};
  }

  /**
   * Takes the mode, the per-seat character types, the world and the stage index each seat starts
   * at, and loads that stage for seat 0.
   */
  public GameScene(int mode, int[] types, int world, int progress) {
    worldIndex = 1;
    speedHistory = new int[5];
    viewPosition = new Vec2();
    cameraVelocity = new Vec2();
    velocityDelta = new Vec2();
    pendingSprites = new Vector();
    removedSprites = new Vector();
    // 6 by 6 gives the 36 cells that buildSpatialGrid fills.
    gridSize = 6;
    gridCells = gridSize * gridSize;
    try {
      // Static link to this scene, set before any loading below.
      Sprite.game = this;
      viewWidth = 176;
      viewHeight = 208;
      // 208 / playerSpeeds[1] = 208 / 6 = 34, so cameraDrop starts at -34. updateCamera
      // uses it as the vertical camera offset.
      cameraDrop = -(viewHeight / playerSpeeds[1]);
      // Images and sprite banks live in statics and are done once per run. tablesInitialized
      // is set only after the banks are loaded.
      if(!tablesInitialized)
        loadImages();
      // layoutHud reads frameImages, backgroundImage and playerIcons, so it must run after
      // loadImages.
      layoutHud();
      if(!tablesInitialized) {
        SpriteBank.ensureLoaded(20);
        // Loads every sprite bank below 20 except those listed in ballSkins or defaultSkins, which
        // include 0 from ballSkins[0]. Skin banks are loaded per stage in parseStage.
        for(int bank = 0; bank < 20; bank++)
          if(MonkeyBallCanvas.indexOfByte(bank, ballSkins) == -1 && MonkeyBallCanvas.indexOfByte(bank, defaultSkins) == -1)
            loadBank(bank);

        tablesInitialized = true;
      }
      // Runs for every scene, and must come before loadStage because loadBackgroundLayers reads
      // the tables it builds.
      initLayerTables();
      playMode = mode;
      worldIndex = world;
      playerTypes = types;
      // Per-seat arrays, sized by playerCount.
      scores = new int[MonkeyBallCanvas.playerCount];
      coins = new int[MonkeyBallCanvas.playerCount];
      playerHealth = new int[MonkeyBallCanvas.playerCount];
      playerLives = new int[MonkeyBallCanvas.playerCount];
      // A saved mode-0 run restores the current seat from savedUnlocks slots 0, 1, 5 and 6, the
      // same slots parseStage writes back at each stage start.
      if(mode == 0 && MonkeyBallCanvas.savedUnlocks != null) {
        playerHealth[MonkeyBallCanvas.playerIndex] = MonkeyBallCanvas.savedUnlocks[0];
        playerLives[MonkeyBallCanvas.playerIndex] = MonkeyBallCanvas.savedUnlocks[1];
        scores[MonkeyBallCanvas.playerIndex] = MonkeyBallCanvas.savedUnlocks[5];
        coins[MonkeyBallCanvas.playerIndex] = MonkeyBallCanvas.savedUnlocks[6];
      } else {
        // A new run gives each seat 5 health and 2 lives.
        for(int seat = 0; seat < MonkeyBallCanvas.playerCount; seat++) {
          playerHealth[seat] = 5;
          playerLives[seat] = 2;
        }
      }
      playerProgress = new int[MonkeyBallCanvas.playerCount];
      for(int seat = 0; seat < MonkeyBallCanvas.playerCount; seat++)
        playerProgress[seat] = progress;
      playerRetries = new int[MonkeyBallCanvas.playerCount];
      // bestTimes exists only for multi-seat mode 3, the same condition checkBestTime tests before
      // it writes to the array.
      if(mode == 3 && MonkeyBallCanvas.playerCount > 1)
        bestTimes = new int[MonkeyBallCanvas.playerCount];
      // Seat 0 plays first; the stage loaded below is for seat 0.
      MonkeyBallCanvas.playerIndex = 0;
      playerSkins = new byte[MonkeyBallCanvas.playerCount];
      // With isMultiplayer, skins follow seat order; otherwise they follow each player's type.
      // Either way the index must be below ballSkins.length, which is 4.
      for(int seat = 0; seat < MonkeyBallCanvas.playerCount; seat++)
        if(MonkeyBallCanvas.isMultiplayer)
          playerSkins[seat] = ballSkins[seat];
        else
          playerSkins[seat] = ballSkins[types[seat]];

      // The first mode-0 start without Upsell unlocked creates the save record and stores the
      // character type and world in slots 2 and 3.
      if(!Upsell.isUnlocked() && mode == 0 && MonkeyBallCanvas.savedUnlocks == null) {
        MonkeyBallCanvas.savedUnlocks = new int[7];
        MonkeyBallCanvas.savedUnlocks[2] = playerTypes[MonkeyBallCanvas.playerIndex];
        MonkeyBallCanvas.savedUnlocks[3] = world;
      }
      // progress indexes the world's stage list in stageOrder, so loadStageData must have run
      // first. Any exception here leaves the scene partly built.
      loadStage(stageOrder[world][progress]);
    }
    catch(Exception exception) { }
  }

  /**
   * Tries the bank's resources in bankResourceIds in order and stops at the first one
   * SpriteBank.loadSprite returns true for. Rows hold 2 to 4 entries, many of them -1.
   */
  public final void loadBank(int bank) {
    if(guardKey1 != Guard.codes[1])
      return;
    for(int j = 0; j < bankResourceIds[bank].length; j++)
      if(SpriteBank.loadSprite(bank, bankResourceIds[bank][j]))
        break;
  }

  public final void releaseResources() {
    if(guardKey2 != Guard.codes[2])
      return;
    // loadStage calls this before parsing, so the last stage's sprites and arrays lose their
    // references here and System.gc can reclaim them before the new stage allocates.
    goalSprite = null;
    clearSpriteList();
    cameraTarget = null;
    playerSprite = null;
    enemySprites = null;
    hazardSprites = null;
    pickupSprites = null;
    bonusSprites = null;
    effectSprites = null;
    textLines = null;
    pendingMessages = null;
    spatialGrid = null;
    titleLines = null;
    backgroundLayers = null;
    layerPositions = null;
    layerScroll = null;
    System.gc();
  }

  public final void layoutHud() {
    if(guardKey0 != Guard.codes[0])
      return;
    // Frame 0's size is used for all four frames.
    short frameWidth = frameImages[0].width;
    short frameHeight = frameImages[0].height;
    // 88 is half of the 176-pixel view width, so hudBaseX is the screen centre; drawHud draws the
    // background image there with anchor 17.
    hudBaseX = 88;
    hudBaseY = MonkeyBallCanvas.scaleDown(3);
    timerX = hudBaseX;
    // The timer's y is half plus one fifth of the background height below hudBaseY, less one.
    timerY = hudBaseY + (backgroundImage.height >> 1) + backgroundImage.height / 5;
    timerY--;
    timerFractionX = timerX;
    timerFractionY = timerY;
    // The minus binds tighter than the shift: with font heights 14 and 10, timerOffsetY is -(4 >>
    // 1) = -2. drawHud adds it to the mode 3 timer.
    timerOffsetY = -(GameFont.heights[1] - GameFont.heights[0] >> 1);
    if(!GameScreen.useSystemFont)
      timerOffsetY += 0;
    // The shift binds looser than the minus, so this is (viewWidth - width) / 2. A 120-pixel
    // background leaves 28 on each side, and each frame is centred in that margin.
    int margin = viewWidth - backgroundImage.width >> 1;
    livesFrameX = margin - frameWidth >> 1;
    livesFrameY = hudBaseY + backgroundImage.height / 10;
    // The right frames mirror the left ones. With viewWidth 176, a 28-pixel margin and a 20-pixel
    // frame, bonusFrameX is 172, and drawHud uses it as the right edge through anchor 24.
    bonusFrameX = viewWidth - (margin - frameWidth >> 1);
    bonusFrameY = livesFrameY;
    scoreFrameX = margin - frameWidth >> 1;
    scoreFrameY = hudBaseY + backgroundImage.height - frameHeight;
    speedFrameX = viewWidth - (margin - frameWidth >> 1);
    speedFrameY = scoreFrameY;
    // The right edge of a field as wide as padLeft("", 4), centred in the lives frame. For a
    // 40-pixel frame and a 25-pixel field, the offset is 15 >> 1 = 7, giving livesFrameX + 33.
    livesTextX = livesFrameX + frameWidth - (frameWidth - measureText(false, MonkeyBallCanvas.padLeft("", 4)) >> 1) + 0;
    livesTextY = livesFrameY + (frameHeight >> 1) + 0;
    // The icon sits left of the lives text, by the width of a two-character field, then the icon's
    // own width and a scaleDown(3) gap.
    characterIconX = livesTextX - measureText(false, MonkeyBallCanvas.padLeft("", 2)) - playerIcons[0].width - MonkeyBallCanvas.scaleDown(3);
    characterIconY = livesFrameY + (frameHeight >> 1) - (playerIcons[0].height >> 1);
    bonusTextX = bonusFrameX - (frameWidth - measureText(false, MonkeyBallCanvas.padLeft("", 4)) >> 1);
    bonusTextY = livesTextY;
    scoreTextX = scoreFrameX + frameWidth - (frameWidth - measureText(false, MonkeyBallCanvas.padLeft("", 6)) >> 1);
    scoreTextY = speedFrameY + (frameHeight >> 1) + 0;
    // speedFrameX is the frame's right edge, so this puts the right end of the speed digits 3
    // pixels left of the frame's centre.
    speedTextX = speedFrameX - (frameWidth >> 1) - 3;
    speedTextY = scoreTextY;
    // The bottom of the lower text row. Messages, the goal arrow and the text blocks are kept
    // below it.
    hudTop = scoreTextY + GameFont.heights[0];
    playerLabelX = 3;
    playerLabelY = hudTop;
  }

  /**
   * Returns the width of s in pixels. When GameScreen.useSystemFont is false, the bitmap fonts are used:
   * each glyph is font[0].width wide and neighbours overlap by one pixel. For example, 4 glyphs of
   * width 7 give 28 - 3 = 25, and an empty string gives 1.
   */
  public final int measureText(boolean large, String s) {
    if(guardKey5 != Guard.codes[5])
      return 0;
    if(!GameScreen.useSystemFont) {
      Frame font[] = large ? MonkeyBallCanvas.largeFont : MonkeyBallCanvas.smallFont;
      return s.length() * font[0].width - (s.length() - 1);
    } else {
      return GameFont.measure(large ? 1 : 0, s);
    }
  }

  /**
   * Reads resource 96 in a fixed order: five Sprite count tables, tileData, tileOffsets,
   * tileLayout, then three listedStages rows and three stageOrder rows, one per world. A read
   * failure is swallowed and leaves the later tables unset.
   */
  public static final void loadStageData() {
    if(guardKey4 != Guard.codes[4])
      return;
    try {
      DataInputStream stream;
      Sprite.intCounts = readByteArray(stream = new DataInputStream(new ByteArrayInputStream(ResourceLoader.loadResource(96))));
      Sprite.arrayCounts = readByteArray(stream);
      Sprite.flagCounts = readByteArray(stream);
      Sprite.childCounts = readByteArray(stream);
      Sprite.imageCounts = readByteArray(stream);
      tileData = readByteArray(stream);
      tileOffsets = readByteArray(stream);
      tileLayout = readByteArray(stream);
      listedStages = new byte[3][];
      int i = 0;
      do {
        if(i >= 3)
          break;
        listedStages[i] = readByteArray(stream);
        i++;
      } while(true);
      stageOrder = new byte[3][];
      int j = 0;
      do {
        if(j >= 3)
          break;
        stageOrder[j] = readByteArray(stream);
        j++;
      } while(true);
      stream.close();
    }
    catch(Exception exception) { }
  }

  public static final byte[] readByteArray(DataInputStream stream) throws Exception {
    if(guardKey6 != Guard.codes[6])
      return null;
    // The length is a signed byte, so a length byte above 127 reads as negative and new byte[]
    // throws; loadStageData's catch then ends the whole read.
    byte length;
    byte bytes[] = new byte[length = stream.readByte()];
    for(int i = 0; i < length; i++)
      bytes[i] = stream.readByte();

    return bytes;
  }

  /**
   * code is a stage code. It selects the resource through stageResourceIds (48 entries) and must
   * appear in stageOrder[worldIndex].
   */
  public final void loadStage(int code) {
    if(guardKey0 != Guard.codes[0])
      return;
    releaseResources();
    parseStage(code, ResourceLoader.loadResource(stageResourceIds[code]));
  }

  public final void parseStage(int code, byte data[]) {
    if(guardKey7 != Guard.codes[7])
      return;
    // Music and redraw are stopped while the stage is built; resumeRedraw at the end of this
    // method starts redraw again.
    MonkeyBallCanvas.stopMusicAndRedraw();
    stageCode = code;
    // stageIndex is the stage's position in the world's play order. stageValue is its position in
    // listedStages, or -1 when it is not listed there.
    stageIndex = MonkeyBallCanvas.indexOfByte(stageCode, stageOrder[worldIndex]);
    stageValue = MonkeyBallCanvas.indexOfByte(stageOrder[worldIndex][stageIndex], listedStages[worldIndex]);
    // These totals size the category arrays filled after the read, so each one must equal the
    // number of sprites of the matching types that the read adds to the list.
    int enemyTotal = 0;
    int hazardTotal = 0;
    int pickupTotal = 0;
    int bonusTotal = 0;
    // One flag per family, set when the stage holds that kind of object; after loading, each newly
    // seen family raises an achievement flag and queues a message.
    boolean seenKinds[] = new boolean[5];
    try {
      DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
      // Header order: theme byte, time limit in seconds (60 becomes 60000 ms), bonus flag, then
      // width and height as shorts.
      stageTheme = stream.readByte();
      timeLimit = stream.readByte() * 1000;
      isBonus = stream.readBoolean();
      mapWidthCode = stream.readShort();
      mapHeightCode = stream.readShort();
      mapWidth = MonkeyBallCanvas.toFixed(mapWidthCode);
      mapHeight = MonkeyBallCanvas.toFixed(mapHeightCode);
      // loadBackgroundLayers reads stageTheme, so it must run after the header is read.
      loadBackgroundLayers();
      // roadIndex gives each kind 13 road its own group number in values[34], which buildPartners
      // compares.
      int roadIndex = 0;
      coinCount = 0;
      goalGlyphCount = 0;
      Vector platforms = new Vector();
      Vector tracks = new Vector();
      short objectCount = stream.readShort();
      for(int n = 0; n < objectCount; n++) {
        byte kind;
        // Kinds listed in spawnKinds read their x,y pair before the kind-specific branch, so a
        // skipped kind still keeps the stream in step.
        if(MonkeyBallCanvas.indexOfByte(kind = stream.readByte(), spawnKinds) != -1) {
          short x = stream.readShort();
          short y = stream.readShort();
          if(kind == 4) {
            // Coins are left out in mode 3, but x and y have already been read, so the next record
            // starts where it should.
            if(playMode != 3) {
              addSprite(Sprite.createPickup(0, x + tileOffsets[4], y + tileOffsets[5]));
              coinCount++;
              bonusTotal++;
            }
          } else
          if(kind == 5) {
            if(playMode != 3) {
              addSprite(Sprite.createPickup(1, x + tileOffsets[6], y + tileOffsets[7]));
              coinCount += 10;
              bonusTotal++;
            }
          } else
          if(kind == 6) {
            addSprite(Sprite.createBumper(x + tileOffsets[10], y + tileOffsets[11]));
            seenKinds[4] = true;
            hazardTotal++;
          } else
          if(kind == 9) {
            // createPair returns two sprites, so hazardTotal grows by 2. Kinds 9 and 8 differ only
            // in the last argument, 4 or 8.
            addSprites(Sprite.createPair(x + tileOffsets[14], y + tileOffsets[15], 4));
            seenKinds[3] = true;
            hazardTotal += 2;
          } else
          if(kind == 8) {
            addSprites(Sprite.createPair(x + tileOffsets[14], y + tileOffsets[15], 8));
            seenKinds[3] = true;
            hazardTotal += 2;
          } else
          if(kind == 11) {
            // The spawn is stored in position units; the countdown and the crash checks read it.
            spawnX = MonkeyBallCanvas.toFixed(x + 18);
            spawnY = MonkeyBallCanvas.toFixed(y + 24);
          } else
          if(kind == 7) {
            // readGoal goes on reading its own fields from the stream, so it must be called at
            // this point in the record.
            addSprite(Sprite.readGoal(x, y, stream));
            enemyTotal++;
          }
          continue;
        }
        if(kind == 12) {
          // Route points are stored raw, not through toFixed; startWaiting's flyover converts them
          // when it targets each point.
          int points[] = new int[stream.readByte() << 1];
          for(int p = 0; p < points.length; p += 2) {
            short px = stream.readShort();
            short py = stream.readShort();
            points[p] = px;
            points[p + 1] = py;
          }
          routePoints = points;
          continue;
        }
        // Track record: looped flag, speed, point count, then for each point x, y, a point flag, a
        // rider flag and, when the rider flag is set, the rider's kind, two discarded shorts and
        // the rider's own data.
        if(kind == 3) {
          boolean looped = stream.readBoolean();
          int speed = stream.readInt();
          byte pointCount = stream.readByte();
          Vector riders = new Vector();
          int unusedIndex = 0;
          int unusedCount = 0;
          int points[] = new int[pointCount << 1];
          int pointFlags[] = new int[pointCount];
          for(int p = 0; p < points.length; p += 2) {
            short px = stream.readShort();
            short py = stream.readShort();
            pointFlags[p >> 1] = stream.readBoolean() ? 1 : 0;
            boolean hasRider = stream.readBoolean();
            points[p] = px;
            points[p + 1] = py;
            if(hasRider) {
              byte riderKind = stream.readByte();
              stream.readShort();
              stream.readShort();
              int next;
              // The rider heads for the point after its own. Past the end, a looped track wraps to
              // 0 and an open one turns back: with 4 points and a rider on point 3, next is 0 when
              // looped and 2 when not.
              if((next = (p >> 1) + 1) > pointCount - 1)
                if(looped)
                  next = 0;
                else
                  next = pointCount - 2;
              // A kind 7 rider stores its target point in values[16] and its direction +1 in
              // values[17], the fields that moveAlongPath reads for type 7. Other riders use
              // values[31].
              if(riderKind == 7) {
                Sprite rider;
                (rider = Sprite.readGoal(px, py, stream)).values[16] = next;
                rider.values[17] = 1;
                riders.addElement(rider);
                enemyTotal++;
              } else {
                Sprite rider;
                (rider = Sprite.readPlatform(1, px, py, stream)).values[31] = next;
                riders.addElement(rider);
                seenKinds[0] = true;
                enemyTotal++;
              }
            }
          }

          Sprite track;
          (track = Sprite.createShape(points, pointFlags, speed)).states[0] = looped;
          tracks.addElement(track);
          addSprite(track);
          for(int r = 0; r < riders.size(); r++) {
            Sprite rider;
            if((rider = (Sprite)riders.elementAt(r)).type == 7)
              rider.children[0] = track;
            else
              rider.children[0] = track;
            // Each rider gets its starting velocity toward its next point, through the track it
            // now points to in children[0].
            aimAlongPath(rider);
            addSprite(rider);
          }

          // One pickup slot per track, for the track sprite itself; riders count as enemies.
          pickupTotal++;
          continue;
        }
        if(kind == 13) {
          byte pointCount = stream.readByte();
          // Each point of a road is also a type 2 car: children[1] points to the first car and
          // children[2] to the next, and values[30] holds the angle to the next car.
          // updateAttachedSprite and selectNearbyTarget walk this chain from children[1].
          int group = roadIndex++;
          Sprite first = null;
          Sprite previous = null;
          int points[] = new int[pointCount << 1];
          for(int p = 0; p < points.length; p += 2) {
            short px = stream.readShort();
            short py = stream.readShort();
            points[p] = px;
            points[p + 1] = py;
            stream.readByte();
            stream.readShort();
            stream.readShort();
            Sprite car;
            (car = Sprite.readPlatform(2, px, py, stream)).values[34] = group;
            addSprite(car);
            seenKinds[1] = true;
            enemyTotal++;
            if(previous != null) {
              previous.children[2] = car;
              previous.values[30] = MonkeyBallCanvas.angleDelta(previous.position.x, previous.position.y, car.position.x, car.position.y);
            }
            if(first == null)
              first = car;
            car.children[1] = first;
            previous = car;
          }

          addSprite(Sprite.createRoad(points));
          pickupTotal++;
          continue;
        }
        if(kind == 10) {
          byte pointCount;
          // Unlike tracks and roads, path points go through toFixed as they are read.
          int points[] = new int[(pointCount = stream.readByte()) << 1];
          for(int p = 0; p < pointCount << 1; p += 2) {
            short px = stream.readShort();
            short py = stream.readShort();
            points[p] = MonkeyBallCanvas.toFixed(px);
            points[p + 1] = MonkeyBallCanvas.toFixed(py);
          }

          addSprite(Sprite.createPath(points));
          pickupTotal++;
          continue;
        }
        if(kind == 15) {
          byte pointCount = stream.readByte();
          short lastX = -1;
          short lastY = -1;
          // Each pair of consecutive points becomes one line sprite, so 3 points give 2 lines;
          // lastX of -1 marks that no point has been read yet. Line sprites are counted in no
          // total.
          for(int p = 0; p < pointCount << 1; p += 2) {
            short px = stream.readShort();
            short py = stream.readShort();
            if(lastX != -1)
              addSprite(Sprite.createLine(new int[]{lastX << 8, lastY << 8, px << 8, py << 8}));
            lastX = px;
            lastY = py;
          }

          continue;
        }
        // Any other kind is a platform: kinds 0, 1 and 2 map to platform types 0, 1 and 3, and other
        // kinds read with type -1. Type 1 is read to keep the stream in step but is neither added
        // nor counted.
        short px = stream.readShort();
        short py = stream.readShort();
        int platformType = -1;
        if(kind == 0)
          platformType = 0;
        else
        if(kind == 1) {
          platformType = 1;
          seenKinds[0] = true;
        } else
        if(kind == 2) {
          platformType = 3;
          seenKinds[2] = true;
        }
        Sprite platform = Sprite.readPlatform(platformType, px, py, stream);
        if(platformType != 1) {
          addSprite(platform);
          enemyTotal++;
          platforms.addElement(platform);
        }
      }

      stream.close();
    }
    catch(Exception exception) { }
    // The flyover's last point becomes the spawn, converted back with toInt to the raw units of
    // the other route points.
    routePoints[routePoints.length - 2] = MonkeyBallCanvas.toInt(spawnX);
    routePoints[routePoints.length - 1] = MonkeyBallCanvas.toInt(spawnY);
    routeIndex = 0;
    // The flyover starts by chasing a stand-alone target placed at route point 0.
    cameraTarget = new Sprite(0, MonkeyBallCanvas.toFixed(routePoints[0]), MonkeyBallCanvas.toFixed(routePoints[1]));
    maxSpeed = 2048;
    byte characterSprite;
    // Only one character skin stays loaded. When the needed one is missing, all four defaultSkins
    // are unloaded before it is loaded. The ball skins below follow the same rule.
    if(!SpriteBank.isLoaded(characterSprite = defaultSkins[MonkeyBallCanvas.playerCharacters[MonkeyBallCanvas.playerIndex]])) {
      for(int i = 0; i < 4; i++)
        SpriteBank.unloadSprite(defaultSkins[i]);

      loadBank(characterSprite);
    }
    byte ballSprite;
    if(!SpriteBank.isLoaded(ballSprite = playerSkins[MonkeyBallCanvas.playerIndex])) {
      for(int i = 0; i < playerSkins.length; i++)
        SpriteBank.unloadSprite(playerSkins[i]);

      loadBank(ballSprite);
    }
    // The player starts at -1000,-1000, off the map, and countdown step 1 moves it to the spawn.
    playerSprite = Sprite.createPlayer(MonkeyBallCanvas.playerCharacters[MonkeyBallCanvas.playerIndex], -1000, -1000);
    // The player faces direction 3 when the goal lies more than 2560 units left of the spawn;
    // startDive repeats the same test.
    if(!isBonus && goalSprite.position.x < spawnX - 2560)
      playerSprite.setDirection(3);
    addSprite(playerSprite);
    // Every sprite made while reading was only queued, so this links them into the list in the
    // order they were added, before the sorting loop walks it.
    flushPendingSprites();
    // A fresh 20-slot pool; addSprite fills it with type 9 effects from now on.
    effectSprites = new Sprite[20];
    enemySprites = new Sprite[enemyTotal];
    hazardSprites = new Sprite[hazardTotal];
    pickupSprites = new Sprite[pickupTotal];
    bonusSprites = new Sprite[bonusTotal];
    int enemyCount = 0;
    int hazardCount = 0;
    int pickupCount = 0;
    int bonusCount = 0;
    // slots and slot let each sprite find its own entry in its category array. Types not listed
    // here, such as the player and the line sprites, stay in the list only.
    for(Sprite sprite = firstSprite; sprite != null; sprite = sprite.nextSprite) {
      int slot = -1;
      Sprite group[] = null;
      if(sprite.type == 2 || sprite.type == 7) {
        group = enemySprites;
        slot = enemyCount++;
      } else
      if(sprite.type == 6 || sprite.type == 4 || sprite.type == 5) {
        group = hazardSprites;
        slot = hazardCount++;
      } else
      if(sprite.type == 8 || sprite.type == 11 || sprite.type == 10) {
        group = pickupSprites;
        slot = pickupCount++;
      } else
      if(sprite.type == 3) {
        group = bonusSprites;
        slot = bonusCount++;
      }
      if(group != null) {
        sprite.slots = group;
        sprite.slot = slot;
        group[slot] = sprite;
      }
    }

    // The grid is built from the category arrays and partners from enemySprites, so both must come
    // after the sorting loop.
    buildSpatialGrid();
    buildPartners();
    if(playMode == 1) {
      scores[MonkeyBallCanvas.playerIndex] = 0;
      coins[MonkeyBallCanvas.playerIndex] = 0;
    }
    newRecord = false;
    highScoreQualified = false;
    stageUnlocked = false;
    coinsCollected = 0;
    // Mode 3 times the run upward from 0; other modes count down from the header's limit.
    if(playMode == 3)
      timeLeft = 0;
    else
      timeLeft = timeLimit;
    speedSum = 0;
    platformsTouched = 0;
    airTime = 0;
    landedOnGoal = false;
    bobOffset = 0;
    bobDirection = -bobStep;
    arrowBlink = false;
    // -1 means no blink countdown is running; updateGame starts one on the next frame the arrow is
    // visible.
    arrowBlinkTimer = -1;
    sampleVelocity = true;
    completedRun = false;
    // nextSpawnTick is compared with frameCount: 25 frames ahead in stageTheme 1, computeSpawnDelay
    // frames ahead in stageTheme 2.
    if(stageTheme == 1)
      nextSpawnTick = 25;
    else
    if(stageTheme == 2)
      nextSpawnTick = computeSpawnDelay();
    showHurryUp = false;
    showOneUp = false;
    animTickA = SpriteBank.makeRef(0);
    animTickB = SpriteBank.makeRef(0);
    collisionsOn = false;
    isDiving = false;
    gravityOn = true;
    levelEnding = false;
    // A first attempt shows the title and then the flyover. A retry puts cameraTarget at the
    // spawn, stored as the last route point, and starts the countdown at once.
    if(playerRetries[MonkeyBallCanvas.playerIndex] == 0) {
      startWaiting();
    } else {
      cameraTarget.setPosition(MonkeyBallCanvas.toFixed(routePoints[routePoints.length - 2]), MonkeyBallCanvas.toFixed(routePoints[routePoints.length - 1]));
      startCountdown();
    }
    // Snapping places the camera before the first draw, so the view does not glide in from its
    // old position.
    updateCamera(true);
    updateVisibleCells();
    updateSprites();
    updateLayerPositions();
    MonkeyBallCanvas.startTransition(false, -1);
    // saveNeeded records whether the record store must be saved.
    int saveNeeded = 0;
    // Mode 0 writes the seat's stage index, health, lives, score and coins back to savedUnlocks,
    // so that a restart resumes at this stage.
    if(!Upsell.isUnlocked() && playMode == 0) {
      MonkeyBallCanvas.savedUnlocks[4] = stageIndex;
      MonkeyBallCanvas.savedUnlocks[0] = playerHealth[MonkeyBallCanvas.playerIndex];
      MonkeyBallCanvas.savedUnlocks[1] = playerLives[MonkeyBallCanvas.playerIndex];
      MonkeyBallCanvas.savedUnlocks[5] = scores[MonkeyBallCanvas.playerIndex];
      MonkeyBallCanvas.savedUnlocks[6] = coins[MonkeyBallCanvas.playerIndex];
      saveNeeded = 1;
    }
    for(int family = 0; family < 5; family++)
      if(seenKinds[family] && !MonkeyBallCanvas.achievementFlags[family]) {
        MonkeyBallCanvas.achievementFlags[family] = true;
        saveNeeded = 1;
        if(pendingMessages == null)
          pendingMessages = new Vector();
        pendingMessages.addElement(new Integer(family));
      }

    // Shows the first queued message, or sets currentScreen to 100 when none are queued, which
    // paintScene tests before drawing its overlays.
    showPendingEvent();
    if(saveNeeded != 0)
      MonkeyBallCanvas.saveRecordStore(0);
    playStageMusic();
    MonkeyBallCanvas.resumeRedraw();
  }

  /**
   * For each road car (type 2 with values[16] of 2), collects the other cars of the same road
   * group whose arrays[0] point lists match value for value. updateGame clears states[6] and
   * states[7] of every sprite with partners each tick. With n enemies this costs n * (n - 1)
   * checks.
   */
  public final void buildPartners() {
    if(guardKey4 != Guard.codes[4])
      return;
    for(int i = 0; i < enemySprites.length; i++) {
      Sprite sprite = enemySprites[i];
      Vector partners = new Vector();
      for(int j = 0; j < enemySprites.length; j++)
        if(i != j) {
          Sprite other = enemySprites[j];
          if(sprite.type == 2 && sprite.values[16] == 2 && other.type == 2 && other.values[16] == 2 && sprite.values[34] == other.values[34]) {
            boolean samePoints = sprite.arrays[0].length == other.arrays[0].length;
            if(samePoints)
              for(int k = 0; k < sprite.arrays[0].length; k++)
                if(sprite.arrays[0][k] != other.arrays[0][k]) {
                  samePoints = false;
                  break;
                }

            if(samePoints)
              partners.addElement(other);
          }
        }

      if(partners.size() > 0) {
        sprite.partners = new Sprite[partners.size()];
        partners.copyInto(sprite.partners);
      }
    }

  }

  /**
   * Returns the number of frames until the next stageTheme 2 spawn. The shift binds after the minus:
   * (100 - 100 * y / mapHeightCode) >> 4. At the top of the map this is 100 >> 4 = 6; from about
   * halfway down it stays at the floor of 3. mapHeightCode must not be 0.
   */
  public final int computeSpawnDelay() {
    if(guardKey6 != Guard.codes[6])
      return 0;
    return Math.max(3, 100 - 100 * MonkeyBallCanvas.toInt(viewPosition.y) / mapHeightCode >> 4);
  }

  /**
   * Takes the oldest queued family index and shows its message with messageType 9, setting the
   * queue to null once it is empty. With nothing queued, it returns currentScreen to 100, the game
   * view.
   */
  public final void showPendingEvent() {
    if(guardKey1 != Guard.codes[1])
      return;
    if(pendingMessages != null && pendingMessages.size() > 0) {
      int i = ((Integer)pendingMessages.elementAt(0)).intValue();
      pendingMessages.removeElementAt(0);
      if(pendingMessages.size() == 0)
        pendingMessages = null;
      MonkeyBallCanvas.messageType = 9;
      MenuScreen.showMessage(null, MonkeyBallCanvas.getString(36 + i + 1), 10, -1, -1);
      MenuScreen.flags[14] = true;
    } else {
      pendingMessages = null;
      MonkeyBallCanvas.currentScreen = 100;
    }
  }

  private final void clearSpriteList() {
    if(guardKey0 != Guard.codes[0])
      return;
    // next is read first because the loop clears nextSprite. Every link a sprite holds, in the
    // list, its category array and its grid cell, is cleared, so no sprite keeps the old stage
    // reachable.
    for(Sprite sprite = firstSprite; sprite != null;) {
      Sprite next = sprite.nextSprite;
      sprite.parent = null;
      sprite.nextSprite = null;
      sprite.slots = null;
      sprite.pool = null;
      sprite = next;
    }

    firstSprite = null;
    lastSprite = null;
  }

  private final void loadImages() {
    if(guardKey2 != Guard.codes[2])
      return;
    // split(n) cuts an image into n frames; the counts here match how the frames are indexed, for
    // example 8 arrow frames for 8 directions.
    playerIcons = new Frame(11).split(4);
    offscreenArrows = new Frame(0).split(8);
    offscreenArrowsFlipped = new Frame(MonkeyBallCanvas.replacePalette(ResourceLoader.loadResource(0), ResourceLoader.loadResource(1))).split(8);
    markerImages = new Frame(2).split(4);
    frameImages = new Frame(112).split(4);
    titleImages = new Frame(17).split(3);
    iconImages = new Frame(19).split(7);
    numberImages = new Frame(20).split(4);
    statusImages = new Frame(18).split(3);
    digitImages = new Frame(23).split(4);
    letterImages = new Frame(24).split(10);
    symbolImages = new Frame(22).split(8);
    backgroundImage = new Frame(25);
    extraImage = new Frame(27);
  }

  /**
   * Maps one glyph index over three strips: 0 to 9 digits, 10 to 19 letters, 20 and up symbols.
   * For example, 23 returns symbolImages[3].
   */
  public static final Frame getGlyphImage(int i) {
    if(guardKey5 != Guard.codes[5])
      return null;
    if(i < 10)
      return digitImages[i];
    if(i < 20)
      return letterImages[i - 10];
    else
      return symbolImages[i - 20];
  }

  public final void changeState(int newState) {
    if(guardKey3 != Guard.codes[3])
      return;
    setState(newState, 0);
  }

  /**
   * Changing phase always stamps stateTimer with elapsedMs, so each phase's delay counts from its
   * own start.
   */
  public final void setState(int newState, int step) {
    if(guardKey4 != Guard.codes[4])
      return;
    state = newState;
    stateArg = step;
    stateTimer = elapsedMs;
  }

  public final boolean isState(int id) {
    if(guardKey1 != Guard.codes[1])
      return false;
    return state == id;
  }

  public final boolean isStateArg(int id, int step) {
    if(guardKey3 != Guard.codes[3])
      return false;
    return state == id && stateArg == step;
  }

  public final boolean isStateAtLeast(int id, int step) {
    if(guardKey0 != Guard.codes[0])
      return false;
    return state == id && stateArg >= step;
  }

  /**
   * True when some seat after the current one still has lives of at least 0 while the current
   * seat's progress is within the world's stage list. Seats before the current one are not
   * checked.
   */
  public final boolean hasNextSeat() {
    if(guardKey6 != Guard.codes[6])
      return false;
    for(int i = MonkeyBallCanvas.playerIndex + 1; i < MonkeyBallCanvas.playerCount; i++)
      if(playerLives[i] >= 0 && playerProgress[MonkeyBallCanvas.playerIndex] <= stageOrder[worldIndex].length - 1)
        return true;

    return false;
  }

  /**
   * Rotates playerIndex to the next seat that is not out and still has a stage to play. For
   * example, with 3 seats, current seat 0 and seat 1 at -1 lives, seat 1 is skipped and seat 2 is
   * taken. After playerCount + 1 rejected seats it returns false, with playerIndex left wherever
   * the rotation stopped.
   */
  public final boolean advanceToNextSeat() {
    if(guardKey5 != Guard.codes[5])
      return false;
    int i = 0;
    do {
      MonkeyBallCanvas.playerIndex = (MonkeyBallCanvas.playerIndex + 1) % MonkeyBallCanvas.playerCount;
      if(i++ > MonkeyBallCanvas.playerCount)
        return false;
    } while(playerLives[MonkeyBallCanvas.playerIndex] == -1 || playerProgress[MonkeyBallCanvas.playerIndex] > stageOrder[worldIndex].length - 1);
    return true;
  }

  public final void updateGame() {
    if(guardKey3 != Guard.codes[3])
      return;
    // Cheat keys. 16384 skips a stage: multiplayer bumps the seat's progress, single play shows
    // popup 10 unless this is the world's last stage, which is finished on the spot. 4096 shows
    // popup 11, and 512 finishes the stage.
    if(MonkeyBallCanvas.cheatEnabled) {
      if(MonkeyBallCanvas.wasKeyHeld(16384))
        if(MonkeyBallCanvas.isMultiplayer) {
          playerProgress[MonkeyBallCanvas.playerIndex]++;
        } else {
          if(nextStageValue(stageIndex) != -1) {
            MonkeyBallCanvas.showPopup(false, 10);
            return;
          }
          if(!isState(7)) {
            playerSprite.resetMotion();
            isDiving = false;
            finishStage(0);
          }
        }
      if(MonkeyBallCanvas.wasKeyHeld(4096)) {
        MonkeyBallCanvas.showPopup(false, 11);
        return;
      }
      if(MonkeyBallCanvas.wasKeyHeld(512) && !isState(7)) {
        playerSprite.resetMotion();
        isDiving = false;
        finishStage(0);
      }
    }
    // Steering exists only while a platform is attached and its values[16] is not 3; left wins
    // when both keys are held.
    dpadFlags = 0;
    if(attachedSprite != null && attachedSprite.values[16] != 3)
      if(MonkeyBallCanvas.isKeyHeld(4))
        dpadFlags |= 2;
      else
      if(MonkeyBallCanvas.isKeyHeld(8))
        dpadFlags |= 4;
    // Key 128 toggles free look in play or free look. In free-look step 2 the camera comes back,
    // and play resumes once it has been blocked more than 3 ticks or sits within toFixed(5) of the
    // player, counting cameraDrop.
    if(isState(0) || isState(4)) {
      if(MonkeyBallCanvas.wasKeyHeld(128))
        toggleFreeLook();
      if(isStateArg(4, 2)) {
        boolean blocked = !(canMoveLeft && canMoveRight && canMoveDown);
        if(blocked)
          stuckCounter++;
        if(stuckCounter > 3 || Math.abs(viewPosition.x - playerSprite.position.x) < MonkeyBallCanvas.toFixed(5) && Math.abs(viewPosition.y - playerSprite.position.y + MonkeyBallCanvas.toFixed(cameraDrop)) < MonkeyBallCanvas.toFixed(5)) {
          maxSpeed = 2816;
          changeState(0);
        }
      }
    }
    // states[0] on the player marks a tick with steering. Steering starts 500 ms after the time in
    // the player's values[0], and each tick nudges speed by 32.
    playerSprite.states[0] = false;
    if(isState(0) && elapsedMs >= playerSprite.values[0] + 500) {
      if((dpadFlags & 2) != 0) {
        playerSprite.speed.x -= 32;
        playerSprite.states[0] = true;
      } else
      if((dpadFlags & 4) != 0) {
        playerSprite.speed.x += 32;
        playerSprite.states[0] = true;
      }
    }
    // 1UP hides once its upward motion stops (messageVelY has reached 0); hurry-up hides once it
    // has slid past the right edge by scaleDown(50).
    if(showOneUp && messageVelY >= 0)
      showOneUp = false;
    if(showHurryUp && messageX >= viewWidth + MonkeyBallCanvas.scaleDown(50))
      showHurryUp = false;
    // While the goal arrow shows, it switches to the flipped set for one frame about every
    // arrowBlinkTimer frames. That is distance / 20000, at least 1, and above 20 the blinking
    // stops. For example, a distance of 100000 blinks every 5 frames.
    if(!isBonus && (isState(3) || isState(0) || isState(4)))
      if(arrowBlink) {
        arrowBlink = false;
      } else
      if(arrowBlinkTimer > 0) {
        arrowBlinkTimer--;
        if(arrowBlinkTimer == 0) {
          arrowBlinkTimer = -1;
          arrowBlink = true;
        }
      } else {
        arrowBlinkTimer = Math.max(1, MonkeyBallCanvas.distance(viewPosition.x, viewPosition.y, goalSprite.position.x, goalSprite.position.y) / 20000);
        if(arrowBlinkTimer > 20)
          arrowBlinkTimer = -1;
      }
    // Message motion: acceleration is added to velocity, then velocity to position, and messageY
    // is kept below the HUD and one large-font line height.
    if(messageAccelX != 0)
      messageVelX += messageAccelX;
    if(messageAccelY != 0)
      messageVelY += messageAccelY;
    if(messageVelX != 0)
      messageX += messageVelX;
    if(messageVelY != 0)
      messageY += messageVelY;
    if(messageY < hudTop + GameFont.heights[1])
      messageY = hudTop + GameFont.heights[1];
    // Partner flags are cleared at the start of each tick, before any movement or contact for this
    // tick.
    for(int i = 0; i < enemySprites.length; i++) {
      Sprite sprite;
      if((sprite = enemySprites[i]).partners != null) {
        sprite.states[6] = false;
        sprite.states[7] = false;
      }
    }

    if(isState(0))
      updateAttachedSprite();
    // Free look (state 4) freezes the world: the else branch moves only the camera and refreshes
    // visibility.
    if(!isState(4)) {
      updateEnemyVelocities();
      applyPlayerDrift();
      updateEffectSprites();
      // The player's horizontal velocity from before this tick's physics is copied into values[5].
      if(sampleVelocity)
        playerSprite.values[5] = playerSprite.offset.x;
      else
        sampleVelocity = true;
      // Four sub-steps of 64 each: platforms move, then the player falls, then contacts are
      // resolved. Together they equal the single step of 256 that updateEffectSprites uses for
      // effects.
      for(int j = 0; j < 4; j++) {
        if(isState(0))
          updateEnemies(64);
        if(gravityOn)
          applyPhysics(playerSprite, 64);
        if(collisionsOn)
          checkCollisions(playerSprite, 64);
      }

      // A crash needs the player to have made no contact in the last sub-step (active is false)
      // and to be below the map or more than 46080 units past either side.
      if(state == 0 && !playerSprite.active && (playerSprite.top > mapHeight || playerSprite.left < -46080 || playerSprite.left + playerSprite.width > mapWidth + 46080))
        onPlayerCrash();
      // Outlines are rebuilt before the camera and sprites update. The queued removals and
      // additions are applied only after updateSprites, and visibility is refreshed last so the
      // grid sees the new camera.
      refreshFlaggedPlatforms();
      updateCamera(false);
      updateSprites();
      flushRemovals();
      flushPendingSprites();
      updateVisibleCells();
      if(isState(0))
        selectNearbyTarget();
      // Theme 1 tries a spawn every 25 frames. 70% of the time an effect rises from below the
      // view, a quarter view ahead of the player's horizontal motion; with the default cameraDrop
      // of -34, its y is toFixed(104 + 34) below the camera centre.
      if(stageTheme == 1) {
        if(frameCount >= nextSpawnTick) {
          nextSpawnTick = frameCount + 25;
          if(MonkeyBallCanvas.randomAbs(100) < 70) {
            int centerX = viewPosition.x;
            int baseX;
            if(playerSprite.offset.x > 0)
              baseX = centerX + MonkeyBallCanvas.toFixed(MonkeyBallCanvas.scaleUp(viewWidth >> 2));
            else
              baseX = centerX - MonkeyBallCanvas.toFixed(MonkeyBallCanvas.scaleUp(viewWidth >> 2));
            Sprite sprite;
            (sprite = Sprite.createEffect(1, 10, baseX + MonkeyBallCanvas.randomInt(MonkeyBallCanvas.toFixed(viewWidth << 1)), viewPosition.y + MonkeyBallCanvas.toFixed((viewHeight >> 1) - cameraDrop))).explodes = false;
            sprite.offset.y = -(256 + MonkeyBallCanvas.randomAbs(256));
            addSprite(sprite);
          } else {
            // The other 30% is a sideways effect using bank 17 or 18 at a random height. It enters
            // from the right, moving left, when the player's velocity is at least -1280 and a coin
            // flip allows it; otherwise it enters from the left.
            Sprite sprite;
            (sprite = Sprite.createEffect(4, MonkeyBallCanvas.randomAbs(100) >= 50 ? 18 : 17, 0, viewPosition.y + MonkeyBallCanvas.toFixed(viewHeight / 3) + MonkeyBallCanvas.randomInt(MonkeyBallCanvas.toFixed(2 * viewHeight / 3)) - MonkeyBallCanvas.toFixed(cameraDrop))).explodes = false;
            if(playerSprite.offset.x >= -1280 && MonkeyBallCanvas.randomAbs(100) >= 50) {
              sprite.setX(viewPosition.x + MonkeyBallCanvas.toFixed(MonkeyBallCanvas.scaleUp(viewWidth >> 1) + SpriteBank.getFrameWidth(17)));
              sprite.offset.x = -(256 + MonkeyBallCanvas.randomAbs(512));
              sprite.setDirection(0);
            } else {
              sprite.setX(viewPosition.x - MonkeyBallCanvas.toFixed(MonkeyBallCanvas.scaleUp(viewWidth >> 1) + SpriteBank.getFrameWidth(17)));
              sprite.offset.x = 256 + MonkeyBallCanvas.randomAbs(512);
              sprite.setDirection(1);
            }
            addSprite(sprite);
          }
        }
      } else
      if(stageTheme == 2 && frameCount >= nextSpawnTick) {
        nextSpawnTick = frameCount + computeSpawnDelay();
        int centerX = viewPosition.x;
        int baseX;
        if(playerSprite.offset.x > 0)
          baseX = centerX + MonkeyBallCanvas.toFixed(MonkeyBallCanvas.scaleUp(viewWidth >> 2));
        else
          baseX = centerX - MonkeyBallCanvas.toFixed(MonkeyBallCanvas.scaleUp(viewWidth >> 2));
        Sprite sprite;
        (sprite = Sprite.createEffect(3, -1, baseX + MonkeyBallCanvas.randomInt(MonkeyBallCanvas.toFixed(viewWidth << 1)), viewPosition.y + MonkeyBallCanvas.toFixed((viewHeight >> 1) - cameraDrop))).explodes = false;
        // pending stops updateSprites from zeroing speed, so the starting drift holds. For
        // example, offset.x -768 gives speed.x 192, which slows the drift each physics step.
        sprite.states[0] = true;
        sprite.values[1] = sprite.position.x;
        sprite.pending = true;
        sprite.offset.x = -(256 + MonkeyBallCanvas.randomAbs(5) * 256);
        sprite.speed.x = -(sprite.offset.x >> 2);
        sprite.offset.y = -256 - MonkeyBallCanvas.randomAbs(768);
        sprite.values[2] = 1 + MonkeyBallCanvas.randomAbs(3);
        // Lifetime is 1500 to 4499 ms. lifetimeFrames is that lifetime in 50 ms frames (30 to 89),
        // and values[4] and values[5] are per-frame steps sized from it. For example, 3000 ms gives
        // lifetimeFrames = 60 and 135 / 60 = 2.
        int lifetime = 1500 + MonkeyBallCanvas.randomAbs(3000);
        sprite.expireAt = elapsedMs + lifetime;
        int lifetimeFrames = lifetime / 50;
        sprite.values[3] = 16762880;
        sprite.values[4] = -(135 / lifetimeFrames << 16);
        sprite.values[5] = -(174 / lifetimeFrames << 8);
        addSprite(sprite);
      }
    } else {
      updateCamera(false);
      // In free look, moving sprites are refreshed by this walk: types 8, 10 and 11, riders on a
      // track and track platforms with values[16] of 1. These are the sprites that
      // buildSpatialGrid leaves out of the grid.
      for(Sprite sprite = firstSprite; sprite != null; sprite = sprite.nextSprite)
        if((sprite.type == 2 || sprite.type == 8 || sprite.type == 10 || sprite.type == 11 || sprite.type == 7) && (sprite.type != 7 || sprite.children[0] != null) && (sprite.type != 2 || sprite.values[16] == 1))
          sprite.triggered = sprite.inView();

      updateVisibleCells();
    }
    frameCount++;
    elapsedMs += 50;
    // Both counters go back to 0 before 50 ms steps could overflow elapsedMs.
    if(elapsedMs > 2147483547) {
      frameCount = 0;
      elapsedMs = 0;
    }
    if(state == 0) {
      int previousTime = timeLeft;
      // Mode 3 counts up and stops at 599990 with time up. Other modes count down; crossing 10000
      // (for example 10020 to 9970) starts hurry-up once, sliding in from the left with sound 7,
      // and going below 0 ends in time up.
      if(playMode == 3) {
        timeLeft += 50;
        if(timeLeft > 599990) {
          timeLeft = 599990;
          onTimeUp();
        }
      } else {
        timeLeft -= 50;
        if(previousTime >= 10000 && timeLeft < 10000) {
          showHurryUp = true;
          messageX = -MonkeyBallCanvas.scaleDown(50);
          messageAccelX = 0;
          messageVelX = MonkeyBallCanvas.scaleDown(13);
          GameScreen.soundCommand(3, 7);
        }
        if(timeLeft < 0) {
          timeLeft = 0;
          onTimeUp();
        }
      }
    }
    updateSpeedSample();
    // During the title or the flyover, fire or key 64 skips ahead. The target jumps to the spawn,
    // the camera speeds up to 15360, and step (2, 3) waits for it to arrive. Key 64 also reaches
    // the menu check at the end of this tick.
    if((isStateArg(2, 1) || isState(1)) && (MonkeyBallCanvas.isFirePressed() || MonkeyBallCanvas.wasKeyHeld(64))) {
      cameraTarget.setPosition(MonkeyBallCanvas.toFixed(routePoints[routePoints.length - 2]), MonkeyBallCanvas.toFixed(routePoints[routePoints.length - 1]));
      maxSpeed = 15360;
      movementMode = 0;
      setState(2, 3);
    }
    if(isState(3)) {
      // From countdown step 2 on, fire or key 64 dives early.
      if(isStateAtLeast(3, 2) && (MonkeyBallCanvas.isFirePressed() || MonkeyBallCanvas.wasKeyHeld(64)))
        startDive();
      // Every other frame until step 3, an effect is thrown out from the spawn point with a random
      // height and a leftward drift that slows down.
      if(!isStateArg(3, 3) && frameCount % 2 == 0) {
        Sprite sprite;
        (sprite = Sprite.createEffect(0, MonkeyBallCanvas.randomAbs(2) != 0 ? 11 : 4, spawnX, spawnY + 2048 + MonkeyBallCanvas.randomInt(10240))).states[0] = true;
        sprite.states[1] = MonkeyBallCanvas.randomAbs(2) == 0;
        sprite.values[1] = spawnX;
        sprite.alive = false;
        sprite.pending = true;
        sprite.offset.x = -(5120 + MonkeyBallCanvas.randomAbs(5) * 256);
        sprite.speed.x = -(sprite.offset.x >> 2);
        sprite.offset.y = -MonkeyBallCanvas.randomAbs(768);
        addSprite(sprite);
      }
      switch(stateArg) {
      default:
        break;

      case 1:
        // After 300 ms, step 1 places the player at the spawn, and the camera now follows it
        // because cameraTarget becomes the player. The message slides in from the left and
        // decelerates.
        if(elapsedMs > stateTimer + 300) {
          playerSprite.moveStep = 8;
          playerSprite.values[2] = 6;
          playerSprite.setDirection(6);
          playerSprite.setPosition(spawnX, spawnY);
          cameraTarget = playerSprite;
          messageX = 0;
          messageVelX = MonkeyBallCanvas.scaleDown(26);
          messageAccelX = -2;
          messageY = viewHeight >> 1;
          messageVelY = 0;
          messageAccelY = 0;
          MonkeyBallCanvas.releaseKey(16);
          MonkeyBallCanvas.releaseKey(65536);
          MonkeyBallCanvas.releaseKey(64);
          setState(3, 2);
        }
        break;

      case 2:
        // The message eases toward the screen centre at half the remaining distance, at least 4:
        // from messageX 40 that is |88 - 40| >> 1 = 24.
        messageVelX = Math.max(4, Math.abs((viewWidth >> 1) - messageX) >> 1);
        playerSprite.speed.y = -8;
        // After one second, step 3 splits the text: paintScene draws the halves at 88 - messageX
        // and 88 + messageX, and messageX falls from 88 under acceleration -8, so the halves slide
        // in from the edges toward the centre.
        if(elapsedMs > stateTimer + 1000) {
          messageX = viewWidth >> 1;
          messageVelX = 0;
          messageAccelX = -8;
          messageY = 0;
          messageVelY = 0;
          messageAccelY = 0;
          setState(3, 3);
        }
        break;

      case 3:
        if(messageX < 0) {
          messageX = 0;
          messageVelX = 0;
        }
        if(elapsedMs > stateTimer + 600)
          startDive();
        break;
      }
      // The bob reverses at each limit, so bobOffset runs back and forth between -bobLimit and
      // +bobLimit.
      bobOffset += bobDirection;
      if(bobOffset < -bobLimit) {
        bobOffset = -bobLimit;
        bobDirection = bobStep;
      } else
      if(bobOffset > bobLimit) {
        bobOffset = bobLimit;
        bobDirection = -bobStep;
      }
    } else
    if(isState(7)) {
      switch(stateArg) {
      default:
        break;

      // Stage-clear step 1 shows the clear text for 800 ms, then turns the player to direction 5.
      case 1:
        if(elapsedMs > stateTimer + 800) {
          playerSprite.setDirection(5);
          MonkeyBallCanvas.resetInput();
          setState(7, 2);
        }
        break;

      // Step 2 waits for fire or 1500 ms, then launches the player upward at -6144. applyPhysics
      // does not cap speed in state 7, so the launch keeps its full size.
      case 2:
        if(MonkeyBallCanvas.isFirePressed() || MonkeyBallCanvas.wasKeyHeld(64) || elapsedMs > stateTimer + 1500) {
          playerSprite.offset.y = -6144;
          maxSpeed = 12288;
          playerSprite.setDirection(6);
          isDiving = false;
          collisionsOn = false;
          setState(7, 3);
        }
        break;

      // Step 3 goes on to the results once fire is pressed or the player has risen a full screen
      // height above the top, adding bonusScore to the score first.
      case 3:
        if(MonkeyBallCanvas.isFirePressed() || MonkeyBallCanvas.wasKeyHeld(64)) {
          MonkeyBallCanvas.resetInput();
          addScore(bonusScore);
          setupMessages(7, 5);
          setState(7, 5);
        } else
        if(playerSprite.screenY - playerSprite.anchorY < -viewHeight) {
          addScore(bonusScore);
          setupMessages(7, 5);
          setState(7, 5);
        }
        break;

      case 5:
        if(MonkeyBallCanvas.isFirePressed() || MonkeyBallCanvas.wasKeyHeld(64)) {
          setupMessages(7, 6);
          setState(7, 6);
        }
        break;

      // Step 6: modes 1 and 3 go to popup 10 or 11. Otherwise, the last stage checks the high
      // score; an unlock shows step 7, the last stage offers the completed ending, and any other
      // stage shows popup 10.
      case 6:
        if(MonkeyBallCanvas.isFirePressed() || MonkeyBallCanvas.wasKeyHeld(64))
          if(playMode == 1 || playMode == 3) {
            if(MonkeyBallCanvas.isMultiplayer)
              MonkeyBallCanvas.showPopup(false, 10);
            else
              MonkeyBallCanvas.showPopup(false, 11);
          } else {
            int nextStage;
            if((nextStage = nextStageValue(stageIndex)) == -1)
              checkHighScore();
            if(stageUnlocked) {
              setupMessages(7, 7);
              setState(7, 7);
            } else
            if(nextStage == -1)
              offerContinue(true);
            else
              MonkeyBallCanvas.showPopup(false, 10);
          }
        break;

      case 7:
        if(MonkeyBallCanvas.isFirePressed() || MonkeyBallCanvas.wasKeyHeld(64))
          if(nextStageValue(stageIndex) == -1)
            offerContinue(true);
          else
            MonkeyBallCanvas.showPopup(false, 10);
        break;
      }
    } else
    if(isState(2)) {
      if(isStateArg(2, 1)) {
        // lastLeg is true while heading for the final point: with 5 points (10 ints), that is once
        // routeIndex is above 3. The final point then needs the tighter radius 5120 instead of
        // 12800.
        boolean lastLeg = routeIndex > (routePoints.length >> 1) - 2;
        int arrivalRadius = lastLeg ? 5120 : 12800;
        if(Math.abs(viewPosition.x - cameraTarget.position.x) < arrivalRadius && Math.abs(viewPosition.y - cameraTarget.position.y) < arrivalRadius) {
          // After the last point, the flyover ends in step 2, and 400 ms later the countdown
          // starts.
          routeIndex++;
          if(routeIndex > (routePoints.length >> 1) - 1) {
            movementMode = 0;
            setState(2, 2);
          } else {
            cameraTarget.setPosition(MonkeyBallCanvas.toFixed(routePoints[routeIndex << 1]), MonkeyBallCanvas.toFixed(routePoints[(routeIndex << 1) + 1]));
          }
        }
      } else
      if(isStateArg(2, 2)) {
        if(elapsedMs > stateTimer + 400)
          startCountdown();
      } else
      if(isStateArg(2, 3) && Math.abs(viewPosition.x + cameraOffsetX - cameraTarget.position.x) <= 2560 && Math.abs(viewPosition.y + cameraOffsetY - cameraTarget.position.y) <= 2560) {
        // After a skip, the camera must come within 2560 of the spawn, offsets included, before
        // step 2.
        setState(2, 2);
      }
    } else
    if(isState(1)) {
      if(elapsedMs > stateTimer + 500)
        startFlyover();
    } else
    if(isState(5)) {
      // The crash text falls until mid-screen; if it arrives faster than scaleDown(8), it bounces
      // back up once at scaleDown(5), otherwise it stops there.
      if(messageY > viewHeight >> 1) {
        messageY = viewHeight >> 1;
        if(messageVelY > MonkeyBallCanvas.scaleDown(8)) {
          messageVelY = -MonkeyBallCanvas.scaleDown(5);
        } else {
          messageAccelY = 0;
          messageVelY = 0;
        }
      }
      // Crash and time-up both end after 2000 ms or on fire, but never while a transition is
      // running.
      if(!MonkeyBallCanvas.isTransitioning() && (MonkeyBallCanvas.isFirePressed() || MonkeyBallCanvas.wasKeyHeld(64) || elapsedMs > stateTimer + 2000))
        onPlayerMissed();
    } else
    if(isState(6)) {
      if(!MonkeyBallCanvas.isTransitioning() && (MonkeyBallCanvas.isFirePressed() || MonkeyBallCanvas.wasKeyHeld(64) || elapsedMs > stateTimer + 2000))
        onPlayerMissed();
    } else
    if(isState(8))
      if(isStateArg(8, 1)) {
        // Game-over steps: step 1, the run not completed, shows the ranking only when
        // highScoreQualified; step 3, the run completed, always shows it; fire on the ranking
        // shows popup 13.
        if(MonkeyBallCanvas.isFirePressed() || MonkeyBallCanvas.wasKeyHeld(64))
          if(highScoreQualified) {
            setupMessages(8, 2);
            setState(8, 2);
          } else {
            MonkeyBallCanvas.showPopup(false, 13);
          }
      } else
      if(isStateArg(8, 3)) {
        if(MonkeyBallCanvas.isFirePressed() || MonkeyBallCanvas.wasKeyHeld(64)) {
          setupMessages(8, 2);
          setState(8, 2);
        }
      } else
      if(isStateArg(8, 2) && (MonkeyBallCanvas.isFirePressed() || MonkeyBallCanvas.wasKeyHeld(64)))
        MonkeyBallCanvas.showPopup(false, 13);
    // The free-look markers wobble between arrowPhase 0 and 3.
    if(movementMode == 2) {
      arrowPhase += arrowDirection;
      if(arrowPhase >= 3)
        arrowDirection = -1;
      else
      if(arrowPhase <= 0)
        arrowDirection = 1;
    }
    // Key 64 opens the pause menu: menu 5 in modes 1 and 3, menu 4 in modes 0 and 2.
    if(MonkeyBallCanvas.wasKeyHeld(64))
      if(playMode == 1 || playMode == 3) {
        MenuScreen.showMenuAt(5, 0);
      } else
      if(playMode == 0 || playMode == 2)
        MenuScreen.showMenuAt(4, 0);
  }

  public final void buildSpatialGrid() {
    if(guardKey6 != Guard.codes[6])
      return;
    // The grid takes fixed or self-moving things: platforms not on a track (values[16] other than
    // 1), type 7 sprites with no track, and every hazard and bonus sprite. Riders on tracks move
    // too far to stay in one cell.
    Sprite candidates[] = new Sprite[enemySprites.length + hazardSprites.length + bonusSprites.length];
    int count = 0;
    for(int j = 0; j < enemySprites.length; j++) {
      Sprite sprite;
      if((sprite = enemySprites[j]).type == 2 && sprite.values[16] != 1 || sprite.type == 7 && sprite.children[0] == null)
        candidates[count++] = enemySprites[j];
    }

    for(int k = 0; k < hazardSprites.length; k++)
      candidates[count++] = hazardSprites[k];

    for(int l = 0; l < bonusSprites.length; l++)
      candidates[count++] = bonusSprites[l];

    // For example, a mapWidth of 60000 gives cells 10000 wide, and a sprite at (25000, 41000) on a
    // map 60000 high lands in column 2, row 4, cell 4 * 6 + 2 = 26.
    cellWidth = mapWidth / gridSize;
    cellHeight = mapHeight / gridSize;
    spatialGrid = new Sprite[gridCells][];
    Vector cellLists[] = new Vector[gridCells];
    // candidates may end with unused null entries, so the loop stops at the first null.
    for(int n = 0; n < candidates.length && candidates[n] != null; n++) {
      int column = candidates[n].position.x / cellWidth;
      int row = candidates[n].position.y / cellHeight;
      int cell = row * gridSize + column;
      if(cellLists[cell] == null)
        cellLists[cell] = new Vector();
      cellLists[cell].addElement(candidates[n]);
    }

    for(int cell = 0; cell < gridCells; cell++)
      if(cellLists[cell] != null) {
        spatialGrid[cell] = new Sprite[cellLists[cell].size()];
        cellLists[cell].copyInto(spatialGrid[cell]);
        for(int slot = 0; slot < spatialGrid[cell].length; slot++) {
          // poolIndex and pool let a sprite find its own slot in its grid cell.
          spatialGrid[cell][slot].poolIndex = slot;
          spatialGrid[cell][slot].pool = spatialGrid[cell];
        }

      }

  }

  public final void updateVisibleCells() {
    if(guardKey1 != Guard.codes[1])
      return;
    viewLeft = cameraX;
    viewRight = cameraX + viewWidth;
    viewTop = cameraY;
    viewBottom = cameraY + viewHeight;
    // When the camera moves 6400 or more in a tick on either axis, every cell is tested. Otherwise
    // only cells that overlap a box twice the view's size, centred on viewPosition, are tested.
    boolean checkAll = Math.abs(cameraVelocity.x) >= 6400 || Math.abs(cameraVelocity.y) >= 6400;
    int boxWidth = 0;
    int boxHeight = 0;
    int boxX = 0;
    int boxY = 0;
    if(!checkAll) {
      boxWidth = MonkeyBallCanvas.scaleUp(viewWidth << 1 << 8);
      boxHeight = MonkeyBallCanvas.scaleUp(viewBottom - viewTop << 1 << 8);
      boxX = viewPosition.x - (boxWidth >> 1);
      boxY = viewPosition.y - (boxHeight >> 1);
    }
    for(int cell = 0; cell < gridCells; cell++)
      if(spatialGrid[cell] != null) {
        int cellX = cell % gridSize * cellWidth;
        int cellY = cell / gridSize * cellHeight;
        // Sprites in cells that are not tested keep the triggered value they had before.
        if(checkAll || MonkeyBallCanvas.rectsOverlap(boxX, boxY, boxWidth, boxHeight, cellX, cellY, cellWidth, cellHeight))
          for(int n = 0; n < spatialGrid[cell].length; n++)
            if(spatialGrid[cell][n] != null)
              spatialGrid[cell][n].triggered = spatialGrid[cell][n].inView();

      }

  }

  public final void updateSprites() {
    if(guardKey6 != Guard.codes[6])
      return;
    animTickA = SpriteBank.advanceAnim(2, animTickA, 1);
    animTickB = SpriteBank.advanceAnim(3, animTickB, 1);
    for(Sprite sprite = firstSprite; sprite != null; sprite = sprite.nextSprite) {
      // Speed is cleared every tick unless pending is set, so forces such as drift and dive must
      // be added again each tick. Type 3 sprites are not updated here.
      if(!sprite.pending)
        sprite.speed.set(0, 0);
      if(sprite.type != 3)
        sprite.update();
    }

  }

  public final void startDive() {
    if(guardKey3 != Guard.codes[3])
      return;
    // The facing uses the same goal-left-of-spawn test as parseStage.
    if(!isBonus && goalSprite.position.x < spawnX - 2560)
      playerSprite.setDirection(3);
    else
      playerSprite.setDirection(2);
    isDiving = true;
    collisionsOn = true;
    changeState(0);
  }

  public final void onPlayerMissed() {
    if(guardKey6 != Guard.codes[6])
      return;
    // Every miss counts as a retry, so the next load of this stage skips the title and flyover.
    playerRetries[MonkeyBallCanvas.playerIndex]++;
    if(playMode == 1 || playMode == 3) {
      MonkeyBallCanvas.showPopup(false, 11);
    } else {
      // On the last life, lives drops to -1, which marks the seat as out. Without Upsell unlocked
      // and with health above 0, popup 4 follows with retries reset; otherwise the run ends
      // without completion.
      if(!isBonus && playerLives[MonkeyBallCanvas.playerIndex] == 0) {
        playerLives[MonkeyBallCanvas.playerIndex]--;
        if(!Upsell.isUnlocked() && playerHealth[MonkeyBallCanvas.playerIndex] > 0) {
          playerRetries[MonkeyBallCanvas.playerIndex] = 0;
          MonkeyBallCanvas.showPopup(false, 4);
        } else {
          offerContinue(false);
        }
        return;
      }
      // A missed bonus stage moves on through popup 10; a normal stage goes to popup 12, which
      // onTransition answers by taking a life and reloading.
      if(isBonus) {
        playerProgress[MonkeyBallCanvas.playerIndex]++;
        MonkeyBallCanvas.showPopup(false, 10);
      } else {
        MonkeyBallCanvas.showPopup(false, 12);
      }
    }
  }

  public final void updateEnemyVelocities() {
    if(guardKey2 != Guard.codes[2])
      return;
    for(int i = 0; i < enemySprites.length; i++) {
      Sprite sprite;
      // values[16] selects the platform's motion. Road cars (2) lose spin by their own values[17]
      // each tick, unless they are the steered platform with input held, and stop below 10. Type 3
      // loses half as much.
      if((sprite = enemySprites[i]).type == 2) {
        if(sprite.values[16] == 2) {
          if(sprite != attachedSprite || dpadFlags == 0) {
            sprite.values[18] += -sprite.values[17];
            if(Math.abs(sprite.values[17]) < 10) {
              sprite.values[17] = 0;
              sprite.values[18] = 0;
            }
          }
        } else
        if(sprite.values[16] == 3) {
          sprite.values[18] += -(sprite.values[17] >> 1);
        } else
        if(!sprite.states[0] || dpadFlags == 0) {
          // Types 0 and 1 take their spin from values[21], which updateEnemies reduces by each
          // turn. At most 256 is used as is; above that a quarter is used, plus values[26] while
          // values[29] is 2, capped at |values[21]|. For example, 2000 gives 500, or 564 with a
          // boost of 64.
          if(Math.abs(sprite.values[21]) > 0) {
            if(Math.abs(sprite.values[21]) <= 256) {
              sprite.values[17] = sprite.values[21];
            } else {
              sprite.values[17] = sprite.values[21] >> 2;
              if(sprite.values[29] == 2)
                if(sprite.values[21] < 0)
                  sprite.values[17] -= sprite.values[26];
                else
                  sprite.values[17] += sprite.values[26];
              sprite.values[17] = MonkeyBallCanvas.clampSigned(sprite.values[17], Math.abs(sprite.values[21]));
            }
          } else {
            sprite.values[17] = 0;
          }
        }
      }
    }

  }

  public final void updateAttachedSprite() {
    if(guardKey6 != Guard.codes[6])
      return;
    if(attachedSprite != null) {
      // Left input spins positive and right negative: spin values[17] jumps to plus or minus
      // values[22] if it points the other way, and values[24] is added to values[18]. A road
      // applies this to every car, from the first car along children[2].
      if(attachedSprite.values[16] != 3)
        if((dpadFlags & 2) != 0) {
          if(attachedSprite.values[16] == 2) {
            for(Sprite sprite = attachedSprite.children[1]; sprite != null; sprite = sprite.children[2]) {
              if(sprite.values[17] <= 0)
                sprite.values[17] = sprite.values[22];
              sprite.values[18] += sprite.values[24];
            }

          } else {
            if(attachedSprite.values[17] <= 0)
              attachedSprite.values[17] = attachedSprite.values[22];
            attachedSprite.values[18] += attachedSprite.values[24];
            // Steering against a boosted swing, or the side recorded in values[27], cancels the
            // boost.
            if(attachedSprite.values[29] == 2 || attachedSprite.values[27] == 8) {
              attachedSprite.values[29] = 0;
              attachedSprite.values[26] = 0;
            }
          }
        } else
        if((dpadFlags & 4) != 0) {
          if(attachedSprite.values[16] == 2) {
            for(Sprite sprite = attachedSprite.children[1]; sprite != null; sprite = sprite.children[2]) {
              if(sprite.values[17] >= 0)
                sprite.values[17] = -sprite.values[22];
              sprite.values[18] += -sprite.values[24];
            }

          } else {
            if(attachedSprite.values[17] >= 0)
              attachedSprite.values[17] = -attachedSprite.values[22];
            attachedSprite.values[18] += -attachedSprite.values[24];
            if(attachedSprite.values[29] == 2 || attachedSprite.values[27] == 4) {
              attachedSprite.values[29] = 0;
              attachedSprite.values[26] = 0;
            }
          }
        } else
        if(attachedSprite.values[29] == 1)
          attachedSprite.values[29] = 2;
      // Tilting types 0 and 1 stop at an angle limit: holding left inside [8960, 23040) pins the
      // angle at 8960, and holding right inside (69120, 83200] pins it at 83200, which is 92160 -
      // 8960, the mirror of the left limit within a full turn.
      if(attachedSprite.values[16] == 0 || attachedSprite.values[16] == 1)
        if(dpadFlags == 2) {
          if(attachedSprite.values[19] < 23040 && attachedSprite.values[19] >= 8960) {
            // When states[4] is set, hitting the limit arms a boost: values[29] is 1, values[26]
            // grows by 64, and values[27] records the side.
            if(attachedSprite.states[4]) {
              attachedSprite.values[29] = 1;
              attachedSprite.values[26] += 64;
              attachedSprite.values[27] = 4;
            }
            attachedSprite.values[19] = 8960;
            attachedSprite.values[21] = -8960;
            attachedSprite.values[17] = 0;
            attachedSprite.values[18] = 0;
          }
        } else
        if(dpadFlags == 4) {
          if(attachedSprite.values[19] > 69120 && attachedSprite.values[19] <= 83200) {
            if(attachedSprite.states[4]) {
              attachedSprite.values[29] = 1;
              attachedSprite.values[26] += 64;
              attachedSprite.values[27] = 8;
            }
            attachedSprite.values[19] = 83200;
            attachedSprite.values[21] = 8960;
            attachedSprite.values[17] = 0;
            attachedSprite.values[18] = 0;
          }
        }
    }
  }

  public final void updateSpeedSample() {
    if(guardKey0 != Guard.codes[0])
      return;
    if(!isState(0)) {
      averageSpeed = 0;
      return;
    }
    int sample;
    // applyPhysics copies the position into extent before moving, so equal values mean the player
    // did not move, and the sample is 0.
    if(playerSprite.position.isSameAs(playerSprite.extent))
      sample = 0;
    else
      sample = playerSprite.offset.length() / 5;
    // shift the sample window left by one before appending the newest sample
    for(int j = 0; j < speedHistory.length - 1; j++)
      speedHistory[j] = speedHistory[j + 1];

    speedHistory[4] = sample;
    // Moving average over five ticks: history 12, 14, 0, 9, 5 gives 40 / 5 = 8.
    int total = 0;
    for(int l = 0; l < 5; l++)
      total += speedHistory[l];

    averageSpeed = total / 5;
    // While moveStep is set, a moving player never shows a speed of 0.
    if(averageSpeed == 0 && playerSprite.moveStep > 0)
      averageSpeed = 1;
    // speedSum feeds finishStage's distance (speedSum / 3600) and average speed (speedSum /
    // frameCount).
    speedSum += sample;
  }

  /**
   * Steps platforms and riders by step. Path riders move; spin values[17] gains values[18] * step and is
   * clamped to values[23], or four times that after a release. The angle values[19] wraps into [0,
   * 92160). Road cars with states[5] copy the first car's spin and angle instead.
   */
  public final void updateEnemies(int step) {
    if(guardKey5 != Guard.codes[5])
      return;
    for(int j = 0; j < enemySprites.length; j++) {
      Sprite sprite = enemySprites[j];
      boolean moved = false;
      if(sprite.type == 2) {
        // Track platforms move along their track first; their spin is handled the same way as the
        // others'.
        if(sprite.values[16] == 1)
          moved = moveAlongPath(sprite, step);
        if(sprite.values[17] != 0 || sprite.values[18] != 0) {
          if(sprite.values[16] != 2 || !sprite.states[5]) {
            sprite.values[17] += MonkeyBallCanvas.multiplyFixed(sprite.values[18], step);
            if(sprite.values[29] == 2)
              sprite.values[17] = MonkeyBallCanvas.clampSigned(sprite.values[17], 4 * sprite.values[23]);
            else
              sprite.values[17] = MonkeyBallCanvas.clampSigned(sprite.values[17], sprite.values[23]);
            int turn = MonkeyBallCanvas.multiplyFixed(sprite.values[17], step);
            sprite.values[19] = sprite.values[19] + turn;
            // The angle wraps into [0, 92160): 500 with a turn of -1200 gives -700 and then 91460,
            // and 92500 becomes 340.
            while(sprite.values[19] < 0)
              sprite.values[19] += 92160;
            sprite.values[19] %= 92160;
            sprite.values[21] -= turn;
          } else {
            sprite.values[17] = sprite.children[1].values[17];
            sprite.values[19] = sprite.children[1].values[19];
            sprite.values[21] = sprite.children[1].values[21];
          }
          // values[18] is spin change for one sub-step only and is cleared once applied.
          sprite.values[18] = 0;
          if((sprite.values[16] == 0 || sprite.values[16] == 1) && sprite.values[19] == 0) {
            sprite.values[29] = 0;
            sprite.values[26] = 0;
          }
        }
        // values[20] holds the angle from the last step; the shape is rebuilt only when the angle
        // changed.
        if(sprite.values[20] != sprite.values[19]) {
          sprite.updateShape(false);
          moved = true;
        }
        sprite.values[20] = sprite.values[19];
      } else
      if(sprite.type == 7 && isState(0) && sprite.children[0] != null && (moved = moveAlongPath(sprite, step)))
        sprite.updateShape(false);
      // Bounds are refreshed only for sprites that moved or turned in this sub-step.
      if(moved)
        sprite.updateBounds();
    }

  }

  public final void refreshFlaggedPlatforms() {
    if(guardKey3 != Guard.codes[3])
      return;
    for(int i = 0; i < enemySprites.length; i++) {
      Sprite sprite;
      // states[3] asks for the outline to be rebuilt; it is done once per tick, then cleared.
      if((sprite = enemySprites[i]).type == 2 && sprite.states[3]) {
        sprite.buildOutline();
        sprite.states[3] = false;
      }
    }

  }

  public final boolean moveAlongPath(Sprite sprite, int step) {
    if(guardKey5 != Guard.codes[5])
      return false;
    Sprite path;
    int pointIndex;
    int direction;
    // Type 7 keeps its target point and direction in values[16] and values[17]; other riders use
    // values[31] and values[28].
    if(sprite.type == 7) {
      path = sprite.children[0];
      pointIndex = sprite.values[16];
      direction = sprite.values[17];
    } else {
      path = sprite.children[0];
      pointIndex = sprite.values[31];
      direction = sprite.values[28];
    }
    int targetX = path.arrays[0][pointIndex << 1];
    int targetY = path.arrays[0][(pointIndex << 1) + 1];
    // The point counts as reached unless the sprite is still short of it along the first axis it
    // is moving on. For example, moving right at x 900 toward 1000 is not yet reached, so
    // applyPhysics moves it.
    boolean reached = true;
    if(sprite.offset.x > 0 && sprite.position.x < targetX)
      reached = false;
    else
    if(sprite.offset.x < 0 && sprite.position.x > targetX)
      reached = false;
    else
    if(sprite.offset.y > 0 && sprite.position.y < targetY)
      reached = false;
    else
    if(sprite.offset.y < 0 && sprite.position.y > targetY)
      reached = false;
    // On arrival the sprite snaps onto the point and turns toward the next one, and the sub-step
    // does not move it.
    if(reached) {
      sprite.setPosition(targetX, targetY);
      int next = pointIndex + direction;
      if(direction > 0) {
        // Past the end, a looped track wraps to 0; an open one turns back. With 4 points, arriving
        // at point 3 going forward sets next to 2 and the direction to -1.
        if(next > path.arrays[0].length / 2 - 1)
          if(path.states[0]) {
            next = 0;
          } else {
            next = path.arrays[0].length / 2 - 2;
            direction = -1;
          }
      } else
      if(next < 0)
        if(path.states[0]) {
          next = path.arrays[0].length / 2 - 1;
        } else {
          next = 0;
          direction = 1;
        }
      if(sprite.type == 7) {
        sprite.values[16] = next;
        sprite.values[17] = direction;
      } else {
        sprite.values[31] = next;
        sprite.values[28] = direction;
      }
      aimAlongPath(sprite);
      return false;
    }
    applyPhysics(sprite, step);
    return true;
  }

  /**
   * Sets the velocity toward the target at the path's speed values[16] per axis. When both axes
   * move, each component is replaced by sqrtFixed of that speed, keeping its sign.
   */
  public final void aimAlongPath(Sprite sprite) {
    if(guardKey3 != Guard.codes[3])
      return;
    Sprite path;
    int pointIndex;
    if(sprite.type == 7) {
      path = sprite.children[0];
      pointIndex = sprite.values[16];
    } else {
      path = sprite.children[0];
      pointIndex = sprite.values[31];
    }
    int targetX = path.arrays[0][pointIndex << 1];
    int targetY = path.arrays[0][(pointIndex << 1) + 1];
    int vx = 0;
    int vy = 0;
    if(targetX > sprite.position.x)
      vx = path.values[16];
    else
    if(targetX < sprite.position.x)
      vx = -path.values[16];
    if(targetY > sprite.position.y)
      vy = path.values[16];
    else
    if(targetY < sprite.position.y)
      vy = -path.values[16];
    if(vx != 0 && vy != 0) {
      boolean negativeX = vx < 0;
      boolean negativeY = vy < 0;
      int diagonal = MonkeyBallCanvas.sqrtFixed(Math.abs(vx));
      vx = negativeX ? -diagonal : diagonal;
      vy = negativeY ? -diagonal : diagonal;
    }
    sprite.offset.set(vx, vy);
  }

  public final void releasePlatforms() {
    if(guardKey1 != Guard.codes[1])
      return;
    // Lets go of every held platform, clearing its hold flag, its boost state and values[32].
    for(Sprite sprite = firstSprite; sprite != null; sprite = sprite.nextSprite)
      if(sprite.type == 2 && sprite.states[0]) {
        sprite.values[29] = 0;
        sprite.states[0] = false;
        sprite.values[32] = 0;
      }

  }

  public final void selectNearbyTarget() {
    if(guardKey4 != Guard.codes[4])
      return;
    // Candidates are platforms (type 2, values[16] not 3) whose box, values[0] left, values[1]
    // right, values[3] top and values[2] bottom, is below the top of the player's reach and
    // overlaps it horizontally by the player's width.
    Sprite previous = attachedSprite;
    Sprite best = null;
    int bestOverlap = 0;
    for(int i = 0; i < enemySprites.length; i++) {
      Sprite candidate;
      if((candidate = enemySprites[i]).type == 2 && candidate.values[16] != 3 && playerSprite.position.y - playerSprite.height < candidate.values[2]
          && playerSprite.position.x + playerSprite.width >= candidate.values[0] && playerSprite.position.x - playerSprite.width <= candidate.values[1]) {
        int overlapX;
        // The score adds horizontal and vertical overlap, measured on the side the player is on.
        // The largest score wins, and an earlier candidate keeps a tie.
        if(playerSprite.position.x < candidate.position.x)
          overlapX = 0 + (playerSprite.position.x + (playerSprite.width >> 1) - candidate.values[0]);
        else
          overlapX = 0 + (candidate.values[1] - (playerSprite.position.x - (playerSprite.width >> 1)));
        int overlap;
        if(playerSprite.position.y < candidate.position.y)
          overlap = overlapX + (playerSprite.position.y + (playerSprite.height >> 1) - candidate.values[3]);
        else
          overlap = overlapX + (candidate.values[2] - (playerSprite.position.y - (playerSprite.height >> 1)));
        if(overlap > bestOverlap) {
          best = candidate;
          bestOverlap = overlap;
        }
      }
    }

    if(best != null) {
      // When the choice changes, the old platform is let go; for a road car, the whole chain is
      // let go.
      if(previous != null && best != previous)
        if(previous.values[16] == 2) {
          for(Sprite sprite = previous.children[1]; sprite != null; sprite = sprite.children[2]) {
            sprite.states[0] = false;
            sprite.values[32] = 0;
          }

        } else {
          previous.states[0] = false;
          previous.values[26] = 0;
          previous.values[29] = 0;
          previous.values[32] = 0;
        }
      // A road car holds the whole chain, so steering turns every car together.
      if(best.values[16] == 2) {
        for(Sprite sprite = best.children[1]; sprite != null; sprite = sprite.children[2]) {
          sprite.states[0] = true;
          sprite.values[32] = 1;
        }

      } else {
        best.states[0] = true;
      }
      // values[32] is set to 1 only when the target changed; the chain loop above also sets it for
      // road cars.
      if(previous != best)
        best.values[32] = 1;
      attachedSprite = best;
    }
  }

  /**
   * Moves the camera (viewPosition). Free look (mode 2) sets the velocity straight from the d-pad.
   * Mode 0 chases cameraTarget. Mode 1 steers along the route with small accelerations. A true snap
   * snaps directly to the target and clears all motion.
   */
  public final void updateCamera(boolean snap) {
    if(guardKey7 != Guard.codes[7])
      return;
    // At a run's end the camera freezes unless it is told to snap.
    if(!snap && levelEnding)
      return;
    if(movementMode == 2) {
      if(MonkeyBallCanvas.isKeyHeld(4))
        cameraVelocity.x = -maxSpeed;
      else
      if(MonkeyBallCanvas.isKeyHeld(8))
        cameraVelocity.x = maxSpeed;
      else
        cameraVelocity.x = 0;
      if(MonkeyBallCanvas.isKeyHeld(1))
        cameraVelocity.y = -maxSpeed;
      else
      if(MonkeyBallCanvas.isKeyHeld(2))
        cameraVelocity.y = maxSpeed;
      else
        cameraVelocity.y = 0;
    } else
    if(cameraTarget != null) {
      cameraOffsetX = 0;
      cameraOffsetY = 0;
      // The camera drops by cameraDrop while following a type 1 target outside stage clear and the
      // countdown, and in the countdown after step 1.
      if(cameraTarget.type == 1 && !isState(7) && !isState(3) || isState(3) && !isStateArg(3, 1))
        cameraOffsetY = cameraDrop;
      // In play the camera leads the player: a velocity whose toInt is 3 gives cameraOffsetX -12,
      // putting the view toFixed(12) ahead of the player in the direction it moves.
      if(isState(0))
        cameraOffsetX -= MonkeyBallCanvas.toInt(playerSprite.offset.x) << 2;
      if(snap) {
        viewPosition.x = cameraTarget.position.x - MonkeyBallCanvas.toFixed(cameraOffsetX);
        viewPosition.y = cameraTarget.position.y - MonkeyBallCanvas.toFixed(cameraOffsetY);
        cameraVelocity.set(0, 0);
        velocityDelta.set(0, 0);
      } else
      if(movementMode == 0) {
        int dx = cameraTarget.position.x - (viewPosition.x + MonkeyBallCanvas.toFixed(cameraOffsetX));
        int dy = cameraTarget.position.y - (viewPosition.y + MonkeyBallCanvas.toFixed(cameraOffsetY));
        // From stage-clear step 2 on, the camera closes half the gap per tick.
        if(isState(7) && !isStateArg(7, 1)) {
          cameraVelocity.x = MonkeyBallCanvas.clampSigned(dx >> 1, maxSpeed);
          cameraVelocity.y = MonkeyBallCanvas.clampSigned(dy >> 1, maxSpeed);
        } else {
          // Otherwise a quarter of the gap, but at least min(512, gap) for a positive gap: a gap
          // of 1000 gives 512, 300 closes in one tick, and 4000 gives 1000.
          cameraVelocity.x = Math.max(Math.min(512, dx), MonkeyBallCanvas.clampSigned(dx >> 2, maxSpeed));
          cameraVelocity.y = Math.max(Math.min(512, dy), MonkeyBallCanvas.clampSigned(dy >> 2, maxSpeed));
        }
      } else {
        // The route glide waits while a transition is running.
        if(MonkeyBallCanvas.transitionState != 0)
          return;
        int vx = cameraVelocity.x;
        int vy = cameraVelocity.y;
        int ax = 0;
        int ay = 0;
        int dx = cameraTarget.position.x - viewPosition.x;
        int dy = cameraTarget.position.y - viewPosition.y;
        int targetVx = MonkeyBallCanvas.mulNibbles(MonkeyBallCanvas.divideFixed(dx, Math.abs(dx) + Math.abs(dy)), 2048);
        int targetVy = MonkeyBallCanvas.mulNibbles(MonkeyBallCanvas.divideFixed(dy, Math.abs(dx) + Math.abs(dy)), 2048);
        // The same lastLeg test as the flyover in updateGame: near the current point velocity
        // damps by 1/32 per tick; elsewhere it turns toward the target direction by an eighth of
        // the difference.
        boolean lastLeg = routeIndex > (routePoints.length >> 1) - 2;
        int arrivalRadius = lastLeg ? 5120 : 12800;
        if(Math.abs(dx) < arrivalRadius)
          ax = -(vx >> 5);
        else
        if(vx != targetVx)
          ax = (targetVx - vx) / 8;
        if(Math.abs(dy) < arrivalRadius)
          ay = -(vy >> 5);
        else
        if(vy != targetVy)
          ay = (targetVy - vy) / 8;
        velocityDelta.set(ax, ay);
      }
    }
    // The change is applied once and cleared, then each axis is capped at maxSpeed before the
    // camera moves.
    cameraVelocity = cameraVelocity.add(velocityDelta);
    velocityDelta.set(0, 0);
    if(Math.abs(cameraVelocity.x) > maxSpeed)
      cameraVelocity.x = MonkeyBallCanvas.clampSigned(cameraVelocity.x, maxSpeed);
    if(Math.abs(cameraVelocity.y) > maxSpeed)
      cameraVelocity.y = MonkeyBallCanvas.clampSigned(cameraVelocity.y, maxSpeed);
    viewPosition = viewPosition.add(cameraVelocity);
    canMoveUp = true;
    canMoveDown = true;
    canMoveLeft = true;
    canMoveRight = true;
    // The view may pass the map by 51200 on each side and no further; a clamped side clears its
    // canMove flag.
    if(viewPosition.x - MonkeyBallCanvas.toFixed(viewWidth >> 1) <= -51200) {
      viewPosition.x = MonkeyBallCanvas.toFixed(viewWidth >> 1) - 51200;
      canMoveLeft = false;
    } else
    if(viewPosition.x + MonkeyBallCanvas.toFixed(viewWidth >> 1) >= mapWidth + 51200) {
      viewPosition.x = mapWidth + 51200 - MonkeyBallCanvas.toFixed(viewWidth >> 1);
      canMoveRight = false;
    }
    if(viewPosition.y - MonkeyBallCanvas.toFixed(viewHeight >> 1) <= -51200) {
      viewPosition.y = MonkeyBallCanvas.toFixed(viewHeight >> 1) - 51200;
      canMoveUp = false;
    } else
    if(viewPosition.y + MonkeyBallCanvas.toFixed(viewHeight >> 1) >= mapHeight + 51200) {
      viewPosition.y = mapHeight + 51200 - MonkeyBallCanvas.toFixed(viewHeight >> 1);
      canMoveDown = false;
    }
    // Screen coordinates of the view's top-left, read by paintScene and the visibility checks.
    cameraX = MonkeyBallCanvas.toInt(MonkeyBallCanvas.scaleDown(viewPosition.x)) - (viewWidth >> 1);
    cameraY = MonkeyBallCanvas.toInt(MonkeyBallCanvas.scaleDown(viewPosition.y)) - (viewHeight >> 1);
  }

  public final void addSprite(Sprite sprite) {
    if(guardKey4 != Guard.codes[4])
      return;
    // A null sprite is ignored, which covers failed creations in parseStage.
    if(sprite == null)
      return;
    if(sprite.type == 9) {
      // effects live in a fixed pool; when it is full the oldest one is replaced
      int oldestAge = -1;
      int oldestSlot = -1;
      boolean placed = false;
      int slot = 0;
      while(slot < 20) {
        Sprite existing;
        // The pool is scanned for a free slot, tracking the oldest occupant by age along the way;
        // a full pool evicts that oldest one.
        if((existing = effectSprites[slot]) != null) {
          if(existing.age > oldestAge) {
            oldestAge = existing.age;
            oldestSlot = slot;
          }
          slot++;
          continue;
        }
        sprite.slots = effectSprites;
        sprite.slot = slot;
        effectSprites[slot] = sprite;
        placed = true;
        break;
      }
      if(!placed) {
        effectSprites[oldestSlot].remove();
        sprite.slots = effectSprites;
        sprite.slot = oldestSlot;
        effectSprites[oldestSlot] = sprite;
      }
    }
    // A sprite that is already linked is not queued again.
    if(sprite.nextSprite == null && sprite.parent == null)
      pendingSprites.addElement(sprite);
  }

  public final void addSprites(Sprite sprites[]) {
    if(guardKey7 != Guard.codes[7])
      return;
    for(int i = 0; i < sprites.length; i++)
      addSprite(sprites[i]);

  }

  public final void flushPendingSprites() {
    if(guardKey4 != Guard.codes[4])
      return;
    // Sprites are appended in the order they were added; the first one also becomes the head.
    Enumeration enumeration = pendingSprites.elements();
    while(enumeration.hasMoreElements()) {
      Sprite sprite = (Sprite)enumeration.nextElement();
      if(firstSprite == null) {
        firstSprite = sprite;
        lastSprite = sprite;
      } else {
        lastSprite.nextSprite = sprite;
        sprite.parent = lastSprite;
        lastSprite = sprite;
      }
      // Re-applies each sprite's own position through setX and setY once it is linked.
      sprite.setX(sprite.position.x);
      sprite.setY(sprite.position.y);
    }
    pendingSprites.removeAllElements();
  }

  public final void queueRemoval(Sprite sprite) {
    if(guardKey4 != Guard.codes[4])
      return;
    // Removal waits until flushRemovals so that a walk over the list is not broken while it runs.
    removedSprites.addElement(sprite);
  }

  public final void flushRemovals() {
    if(guardKey7 != Guard.codes[7])
      return;
    Enumeration enumeration = removedSprites.elements();
    while(enumeration.hasMoreElements()) {
      Sprite sprite;
      // Unlinks in both directions, moving the head or tail when the sprite is at an end.
      if((sprite = (Sprite)enumeration.nextElement()).parent != null)
        sprite.parent.nextSprite = sprite.nextSprite;
      if(sprite.nextSprite != null)
        sprite.nextSprite.parent = sprite.parent;
      if(sprite == firstSprite)
        firstSprite = sprite.nextSprite;
      if(sprite == lastSprite)
        lastSprite = sprite.parent;
      sprite.parent = null;
      sprite.nextSprite = null;
    }
    removedSprites.removeAllElements();
  }

  public final void paint(Graphics graphics) {
    if(guardKey0 != Guard.codes[0])
      return;
    paintScene(graphics);
    // Soft-key set 4 is drawn only when no overlay drew its own and no transition is running.
    if(!MonkeyBallCanvas.isTransitioning() && hudDrawn)
      MonkeyBallCanvas.drawSoftKeys(graphics, 4);
  }

  public final void paintScene(Graphics graphics) {
    if(guardKey1 != Guard.codes[1])
      return;
    // Assumed true until an overlay below draws its own soft keys and clears it.
    hudDrawn = true;
    int offsetX = -cameraX;
    int offsetY = -cameraY;
    drawBackground(graphics);
    // Draw order: effects without states[1], pickups, enemies, hazards, bonus sprites, the player,
    // then effects with states[1], so the latter appear in front.
    if(!levelEnding) {
      drawSprites(effectSprites, 1, graphics, offsetX, offsetY);
      drawSprites(pickupSprites, 0, graphics, offsetX, offsetY);
      drawSprites(enemySprites, 0, graphics, offsetX, offsetY);
      drawSprites(hazardSprites, 0, graphics, offsetX, offsetY);
      drawSprites(bonusSprites, 0, graphics, offsetX, offsetY);
      playerSprite.draw(graphics, offsetX, offsetY);
      drawSprites(effectSprites, 2, graphics, offsetX, offsetY);
    }
    // The overlays appear only while currentScreen is 100, the game view.
    if(MonkeyBallCanvas.currentScreen == 100) {
      if(isState(3)) {
        if(isStateArg(3, 1)) {
          // The spawn marker bobs by bobOffset above the player's start, with string 93 above it.
          int x = MonkeyBallCanvas.scaleDown(MonkeyBallCanvas.toInt(spawnX)) + offsetX;
          int y = MonkeyBallCanvas.scaleDown(MonkeyBallCanvas.toInt(spawnY)) - (playerSprite.drawHeight >> 1) + bobOffset + offsetY;
          markerImages[2].draw(graphics, x, y, 33);
          GameFont.drawText(0, graphics, MonkeyBallCanvas.getString(93), x, y - markerImages[0].height + 3, 65);
        } else
        if(isStateArg(3, 2)) {
          GameFont.drawText(1, graphics, MonkeyBallCanvas.getString(94), messageX, messageY, MonkeyBallCanvas.isMultiplayer ? 65 : 3);
          if(MonkeyBallCanvas.isMultiplayer)
            GameFont.drawText(0, graphics, MonkeyBallCanvas.playerNames[MonkeyBallCanvas.playerIndex], messageX, messageY, 17);
        } else
        if(isStateArg(3, 3)) {
          // The text is split in half by length; step 3 slides the halves toward the centre.
          String s = MonkeyBallCanvas.getString(95);
          GameFont.drawText(1, graphics, s.substring(0, s.length() >> 1), (viewWidth >> 1) - messageX, viewHeight >> 1, 10);
          GameFont.drawText(1, graphics, s.substring(s.length() >> 1, s.length()), (viewWidth >> 1) + messageX, viewHeight >> 1, 6);
        }
        if(isStateAtLeast(3, 2)) {
          MonkeyBallCanvas.drawSoftKeys(graphics, 2);
          hudDrawn = false;
        }
      }
      if(showOneUp)
        GameFont.drawText(1, graphics, "1UP", viewWidth >> 1, messageY, 3);
      if(showHurryUp)
        GameFont.drawText(1, graphics, MonkeyBallCanvas.getString(91), messageX, viewHeight >> 1, 3);
      if(isState(5))
        GameFont.drawText(1, graphics, MonkeyBallCanvas.getString(90), viewWidth >> 1, messageY, 3);
      else
      if(isState(6))
        GameFont.drawText(1, graphics, MonkeyBallCanvas.getString(92), viewWidth >> 1, viewHeight >> 1, 3);
      if(isState(8))
        drawTextLines(graphics);
      // The title is centred vertically, one large-font line height per line.
      if(isState(1) || isState(2)) {
        int blockHeight = titleLines.length * GameFont.heights[1];
        int y = viewHeight - blockHeight >> 1;
        for(int i = 0; i < titleLines.length; i++) {
          GameFont.drawText(1, graphics, titleLines[i], viewWidth >> 1, y, 17);
          y += GameFont.heights[1];
        }

      }
      if(isState(7)) {
        if(isStateArg(7, 1)) {
          GameFont.drawText(1, graphics, isBonus ? MonkeyBallCanvas.getString(97) : MonkeyBallCanvas.getString(96), viewWidth >> 1, messageY, 65);
          if(landingBonus > 0)
            GameFont.drawText(1, graphics, new StringBuffer().append(landingBonus).toString(), viewWidth >> 1, messageY + 1, 17);
        } else
        if(isStateAtLeast(7, 5))
          drawTextLines(graphics);
        if(!MonkeyBallCanvas.isTransitioning())
          if(!isStateArg(7, 2) && !isStateArg(7, 3)) {
            if(isStateArg(7, 5) || isStateArg(7, 6) || isStateArg(7, 7)) {
              MonkeyBallCanvas.drawSoftKeys(graphics, 2);
              hudDrawn = false;
            }
          } else {
            MonkeyBallCanvas.drawSoftKeys(graphics, 2);
            hudDrawn = false;
          }
      }
      // The title and flyover always show soft-key set 2; after them, the end screens (states 8, 5
      // and 6) do.
      if(!MonkeyBallCanvas.isTransitioning())
        if(!isState(1) && !isStateArg(2, 1) && !isState(1)) {
          if(isState(8) || isState(5) || isState(6)) {
            MonkeyBallCanvas.drawSoftKeys(graphics, 2);
            hudDrawn = false;
          }
        } else {
          MonkeyBallCanvas.drawSoftKeys(graphics, 2);
          hudDrawn = false;
        }
    }
    MonkeyBallCanvas.sharedCounter = 0;
    // The HUD is drawn last, over everything else.
    drawHud(graphics);
  }

  public final void drawSprites(Sprite sprites[], int layer, Graphics graphics, int offsetX, int offsetY) {
    if(guardKey2 != Guard.codes[2])
      return;
    for(int i = 0; i < sprites.length; i++) {
      Sprite sprite;
      // Layer 0 draws every triggered sprite; layers 1 and 2 draw only type 9 effects, split by
      // states[1].
      if((sprite = sprites[i]) != null && sprite.triggered
          && (layer == 0 || layer == 1 && sprite.type == 9 && !sprite.states[1] || layer == 2 && sprite.type == 9 && sprite.states[1]))
        sprite.draw(graphics, offsetX, offsetY);
    }

  }

  public final void setupMessages(int stateId, int step) {
    if(guardKey6 != Guard.codes[6])
      return;
    // Rebuilds the buffers for one screen; null lines are spacers, and textHeight sums heights and
    // spacings for centring.
    textLinesBuffer = new Vector();
    textFontBuffer = new Vector();
    textSpacingBuffer = new Vector();
    textHeight = 0;
    if(stateId == 7 && step == 5) {
      addWrappedText(MonkeyBallCanvas.getString(100), 1, 2);
      addTextLine(null, -1, 8);
      if(playMode == 3) {
        addWrappedText(MonkeyBallCanvas.getString(106), 0, 3);
        addWrappedText(MonkeyBallCanvas.formatTime(finalScore, true), 1, 3);
      } else {
        // levelBonus is shown as whole and hundredths: 3456 reads 34.56.
        addWrappedText(new StringBuffer(String.valueOf(MonkeyBallCanvas.getString(107))).append(" ").append(levelBonus / 100).append(".")
            .append(MonkeyBallCanvas.padLeft(new StringBuffer().append(levelBonus % 100).toString(), 2)).append(" ")
            .append(MonkeyBallCanvas.getString(108)).toString(), 0, 3);
        addWrappedText(new StringBuffer(String.valueOf(MonkeyBallCanvas.getString(109))).append(" ").append(levelBonus).toString(), 0, 3);
        // With the multiplier, a third line shows the doubled level bonus, marked with * under the
        // system font and x otherwise.
        if(scoreMultiplier > 1) {
          String s = GameScreen.useSystemFont ? "*" : "x";
          addWrappedText(new StringBuffer("2 ").append(s).append(" ").append(MonkeyBallCanvas.getString(109)).append(" ").append(scoreMultiplier * levelBonus)
              .toString(), 0, 3);
        }
        if(isBonus)
          addWrappedText(new StringBuffer(String.valueOf(MonkeyBallCanvas.getString(105))).append(" ").append(landingBonus).toString(), 0, 3);
        addTextLine(null, -1, 9);
        addWrappedText(MonkeyBallCanvas.getString(104), 0, 3);
        addWrappedText(new StringBuffer().append(finalScore).toString(), 1, 3);
      }
      if(newRecord) {
        addTextLine(null, -1, 4);
        addWrappedText(MonkeyBallCanvas.getString(55), 0, 0);
      }
    } else
    if(stateId == 7 && step == 6) {
      if(playMode != 3)
        addTextLine(new StringBuffer(String.valueOf(MonkeyBallCanvas.getString(110))).append(" ").append(coinsCollected).append("/").append(coinCount)
            .toString(), 0, 3);
      addWrappedText(new StringBuffer(String.valueOf(MonkeyBallCanvas.getString(111))).append(" ").append(platformsTouched).toString(), 0, 3);
      addWrappedText(new StringBuffer(String.valueOf(MonkeyBallCanvas.getString(112))).append(" ")
          .append(MonkeyBallCanvas.fillPlaceholders(113, new String[]{new StringBuffer().append(distanceTravelled).toString()})).toString(), 0, 3);
      addWrappedText(new StringBuffer(String.valueOf(MonkeyBallCanvas.getString(114))).append(" ")
          .append(MonkeyBallCanvas.fillPlaceholders(115, new String[]{new StringBuffer().append(stageAverageSpeed).toString()})).toString(), 0, 3);
      addWrappedText(new StringBuffer(String.valueOf(MonkeyBallCanvas.getString(116))).append(" ").append(airTimePercent).append("%").toString(), 0, 0);
    } else
    if(stateId == 7 && step == 7) {
      addWrappedText(MonkeyBallCanvas.getString(85), 0, 3);
    } else
    if(stateId == 8 && step == 1) {
      addWrappedText(MonkeyBallCanvas.getString(98), 1, 0);
    } else
    if(stateId == 8 && step == 3) {
      addWrappedText(MonkeyBallCanvas.getString(23 + worldIndex + 1), 1, 0);
      addWrappedText(MonkeyBallCanvas.getString(99), 1, 0);
    } else
    if(stateId == 8 && step == 2) {
      // livesBonus of -1, set for a run that was not completed, leaves out the lives lines.
      if(livesBonus >= 0) {
        addWrappedText(MonkeyBallCanvas.getString(102), 0, 4);
        addWrappedText(new StringBuffer().append(livesBonus).toString(), 1, 10);
      }
      addWrappedText(MonkeyBallCanvas.getString(55), 1, 10);
      addWrappedText(MonkeyBallCanvas.getString(101), 0, 4);
      // Rank is the slot findScoreSlot returns plus one.
      addWrappedText(new StringBuffer().append(MonkeyBallCanvas.findScoreSlot(MonkeyBallCanvas.triple(worldIndex), scores[MonkeyBallCanvas.playerIndex]) + 1).toString(), 1, 10);
      addWrappedText(MonkeyBallCanvas.getString(103), 0, 4);
      addWrappedText(new StringBuffer().append(scores[MonkeyBallCanvas.playerIndex]).toString(), 1, 0);
    }
    textLines = new String[textLinesBuffer.size()];
    textLinesBuffer.copyInto(textLines);
    textFonts = MonkeyBallCanvas.toIntArray(textFontBuffer);
    textSpacings = MonkeyBallCanvas.toIntArray(textSpacingBuffer);
    // centre the text block between the HUD and the softkey bar
    hudTextY = hudTop + (viewHeight - hudTop - MonkeyBallCanvas.footerY >> 1) - (textHeight >> 1);
    textLinesBuffer = null;
    textFontBuffer = null;
    textSpacingBuffer = null;
  }

  public final void addWrappedText(String s, int font, int spacing) {
    if(guardKey2 != Guard.codes[2])
      return;
    // Wraps to 168 pixels, the 176-pixel screen less a margin.
    addTextLines(MonkeyBallCanvas.wrapText(s, 168, font), font, spacing);
  }

  public final void addTextLines(String lines[], int font, int spacing) {
    if(guardKey6 != Guard.codes[6])
      return;
    // Lines in a block are 1 pixel apart, and a spacer adds spacing - 1 after the last, so the
    // block's total gap is spacing: with spacing 3, that is 1 then 2.
    for(int i = 0; i < lines.length; i++)
      addTextLine(lines[i], font, 1);

    addTextLine(null, -1, spacing - 1);
  }

  public final void addTextLine(String s, int font, int spacing) {
    if(guardKey4 != Guard.codes[4])
      return;
    textLinesBuffer.addElement(s);
    textFontBuffer.addElement(new Integer(font));
    textSpacingBuffer.addElement(new Integer(spacing));
    // textHeight counts a font height only for real lines; spacers add only their spacing.
    if(s != null)
      textHeight += GameFont.heights[font];
    textHeight += spacing;
  }

  public final void drawTextLines(Graphics graphics) {
    if(guardKey2 != Guard.codes[2])
      return;
    int y = hudTextY;
    for(int i = 0; i < textLines.length; i++) {
      if(textLines[i] != null) {
        // Each line is centred at x 88 with anchor 17; spacers only move y.
        GameFont.drawText(textFonts[i], graphics, textLines[i], 88, y, 17);
        y += GameFont.heights[textFonts[i]];
      }
      y += textSpacings[i];
    }

  }

  /**
   * Builds per-theme background tables, indexed later by stageTheme. For each layer, in the order
   * added, they hold the image id, scatter flag, x and y scroll speeds and vertical anchor. An id
   * of -1 loads no image, as on theme 3, which is drawn as checkerboards.
   */
  public final void initLayerTables() {
    if(guardKey0 != Guard.codes[0])
      return;
    // layerTables is null again after each run, so these vectors are rebuilt on every call.
    if(layerTables == null)
      layerTables = new Vector[4][5];
    for(int i = 0; i < 4; i++) {
      for(int j = 0; j < 5; j++)
        layerTables[i][j] = new Vector();

    }

    // Theme 0 has a base layer (anchor 1), three scatter layers (anchors 2 to 4) and a front layer
    // (anchor 0); themes 1 and 2 have a base and a front layer.
    addLayer(0, 4, 0, 85, -1, 1);
    addLayer(1, 15, 0, 85, -1, 1);
    addLayer(2, 9, 0, 85, -1, 1);
    addLayer(0, 6, 1, 105, -1, 2);
    addLayer(0, 7, 1, 125, -1, 3);
    addLayer(0, 8, 1, 145, -1, 4);
    addLayer(0, 5, 0, 256, -1, 0);
    addLayer(1, 16, 0, 170, -1, 0);
    addLayer(2, 10, 0, 170, -1, 0);
    // Theme 3 has three checker layers with no image, tiled in both directions; only anchor 7
    // layers use the y speed, so the others carry -1.
    addLayer(3, -1, 0, 85, 85, 7);
    addLayer(3, -1, 0, 170, 170, 7);
    addLayer(3, -1, 0, 256, 256, 7);
    for(int k = 0; k < 4; k++) {
      layerImageIds[k] = MonkeyBallCanvas.toIntArray(layerTables[k][0]);
      layerFlags[k] = MonkeyBallCanvas.toIntArray(layerTables[k][1]);
      layerSpeedX[k] = MonkeyBallCanvas.toIntArray(layerTables[k][2]);
      layerSpeedY[k] = MonkeyBallCanvas.toIntArray(layerTables[k][3]);
      layerAnchors[k] = MonkeyBallCanvas.toIntArray(layerTables[k][4]);
    }

    // Only the copied arrays remain after this.
    layerTables = null;
  }

  private final void addLayer(int theme, int imageId, int flag, int speedX, int speedY, int anchor) {
    if(guardKey2 != Guard.codes[2])
      return;
    // One entry in each of the five vectors, so index i in every table describes the same layer.
    layerTables[theme][0].addElement(new Integer(imageId));
    layerTables[theme][1].addElement(new Integer(flag));
    layerTables[theme][2].addElement(new Integer(speedX));
    layerTables[theme][3].addElement(new Integer(speedY));
    layerTables[theme][4].addElement(new Integer(anchor));
  }

  /**
   * Loads the layer images for stageTheme, which must be 0 to 3. Except in stageTheme 3, it stores
   * each layer's vertical range as a start,end pair in layerRanges. Anchor 1 runs from 0 to where
   * its bottom meets 208. Anchor 0 starts scaleDown(100) below the screen. Anchors 2, 3 and 4 run
   * from 0 to minus 50%, 69% and 88% of layer 0's height.
   */
  public final void loadBackgroundLayers() {
    if(guardKey1 != Guard.codes[1])
      return;
    int count = layerImageIds[stageTheme].length;
    backgroundLayers = new Frame[layerImageIds[stageTheme].length];
    for(int i = 0; i < count; i++)
      if(layerImageIds[stageTheme][i] != -1)
        backgroundLayers[i] = new Frame(layerImageIds[stageTheme][i]);

    // layerScroll starts at 0 for each stage.
    layerScroll = new int[backgroundLayers.length];
    if(stageTheme != 3) {
      layerPositions = new int[backgroundLayers.length];
      // Pairs start at 0, so only anchor 0 sets a start; the other anchors set only an end.
      layerRanges = new int[count << 1];
      for(int j = 0; j < layerRanges.length; j += 2) {
        int layer = j >> 1;
        if(layerAnchors[stageTheme][layer] == 1) {
          layerRanges[j + 1] = viewHeight - backgroundLayers[layer].height;
        } else
        if(layerAnchors[stageTheme][layer] == 0) {
          layerRanges[j] = viewHeight + MonkeyBallCanvas.scaleDown(100);
          layerRanges[j + 1] = viewHeight - backgroundLayers[layer].height;
        } else
        if(layerAnchors[stageTheme][layer] == 2)
          layerRanges[j + 1] = -(backgroundLayers[0].height >> 1);
        else
        if(layerAnchors[stageTheme][layer] == 3)
          layerRanges[j + 1] = -(69 * backgroundLayers[0].height / 100);
        else
        if(layerAnchors[stageTheme][layer] == 4)
          layerRanges[j + 1] = -(88 * backgroundLayers[0].height / 100);
      }

    } else {
      layerPositions = null;
      layerRanges = null;
    }
    if(stageTheme == 0) {
      // stageTheme 0 scatters layers 1, 2 and 3. scatterSlots maps layers 1, 2 and 3 to scatter
      // entries 0, 1 and 2, and other layers to -1.
      scatterLayers = new int[]{1, 2, 3};
      int scatterCount = scatterLayers.length;
      int slots[] = new int[5];
      slots[0] = -1;
      slots[2] = 1;
      slots[3] = 2;
      slots[4] = -1;
      scatterSlots = slots;
      scatterWidths = new int[scatterCount];
      scatterOffsets = new int[scatterCount][];
      // Copies are spread over an area two screens wide and two thirds of layer 0's height. Each
      // cell is (4 + k) times the image size, capped by the screen: a 20-pixel image at k = 0
      // gives cells 80 wide and 352 / 80 = 4 columns.
      for(int k = 0; k < scatterCount; k++) {
        int areaWidth = viewWidth << 1;
        int areaHeight = 2 * backgroundLayers[0].height / 3;
        int cellW = Math.min(viewWidth, (4 + k) * backgroundLayers[scatterLayers[k]].width);
        int cellH = Math.min(2 * viewHeight / 3, (4 + k) * backgroundLayers[scatterLayers[k]].height);
        int columns = areaWidth / cellW;
        int rows = areaHeight / cellH;
        scatterWidths[k] = areaWidth;
        scatterOffsets[k] = new int[2 * rows * columns];
        for(int l = 0; l < scatterOffsets[k].length; l += 2) {
          int column = (l >> 1) % columns;
          int row = (l >> 1) / columns;
          int centerX = column * cellW + (cellW >> 1);
          int centerY = row * cellH + (cellH >> 1);
          // Each copy sits at its cell centre plus randomInt of a third of the cell, chosen once
          // per stage.
          scatterOffsets[k][l] = centerX + MonkeyBallCanvas.randomInt(cellW / 3);
          scatterOffsets[k][l + 1] = centerY + MonkeyBallCanvas.randomInt(cellH / 3);
        }

      }

    }
  }

  public final void updateLayerPositions() {
    if(guardKey0 != Guard.codes[0])
      return;
    // Theme 3 layers tile and have no vertical range.
    if(stageTheme == 3)
      return;
    // Percent of the way down the map, for example 30 of 120 gives 25.
    int percent = 100 * MonkeyBallCanvas.toInt(viewPosition.y) / MonkeyBallCanvas.toInt(mapHeight);
    for(int i = 0; i < layerPositions.length; i++) {
      int range = layerRanges[(i << 1) + 1] - layerRanges[i << 1];
      // Places each layer straight at its target: a range from 0 to -80 at 25% gives -20.
      // startCountdown and parseStage call this so the layers do not ease in after a snap.
      layerPositions[i] = MonkeyBallCanvas.toFixed(layerRanges[i << 1] + percent * range / 100);
    }

  }

  /**
   * Draws each layer tiled horizontally from startX, which equals -wrapMod(...) because the two
   * tileWidth terms cancel. Anchor 7 layers tile in both directions; in stageTheme 3 they are
   * checkerboards drawn with fillRect. Other layers sit at their eased layerPositions.
   */
  public final void drawBackground(Graphics graphics) {
    if(guardKey6 != Guard.codes[6])
      return;
    for(int i = 0; i < backgroundLayers.length; i++) {
      int maxY = -1;
      // Anchor 1 layers stay between 0 and bottom alignment; anchor 0 layers are kept no higher
      // than bottom alignment.
      if(layerAnchors[stageTheme][i] == 1)
        maxY = 0;
      int minY = -1;
      if(layerAnchors[stageTheme][i] == 1)
        minY = viewHeight - backgroundLayers[i].height;
      else
      if(layerAnchors[stageTheme][i] == 0)
        minY = viewHeight - backgroundLayers[i].height;
      int tileWidth;
      // The tile period is the scatter area width for scatter layers, the tileWidths entry on
      // theme 3, and the image width otherwise.
      if(layerFlags[stageTheme][i] == 1)
        tileWidth = scatterWidths[scatterSlots[i]];
      else
      if(stageTheme == 3)
        tileWidth = tileWidths[i];
      else
        tileWidth = backgroundLayers[i].width;
      int startX = tileWidth - MonkeyBallCanvas.wrapMod(MonkeyBallCanvas.toInt(MonkeyBallCanvas.mulNibbles(MonkeyBallCanvas.toFixed(cameraX), layerSpeedX[stageTheme][i]) + layerScroll[i]), tileWidth) - tileWidth;
      // Anchor 7 layers also scroll vertically, by layerSpeedY times cameraY.
      if(layerAnchors[stageTheme][i] == 7) {
        int tileHeight;
        if(stageTheme == 3)
          tileHeight = tileWidths[i];
        else
          tileHeight = backgroundLayers[i].height;
        int startY = tileHeight - MonkeyBallCanvas.wrapMod(MonkeyBallCanvas.toInt(MonkeyBallCanvas.mulNibbles(MonkeyBallCanvas.toFixed(cameraY), layerSpeedY[stageTheme][i])), tileHeight) - tileHeight;
        if(stageTheme == 3) {
          // checkerboard layers drawn as filled rectangles
          if(i == 0)
            MonkeyBallCanvas.fillBackground(graphics, checkerColors[0]);
          int step = checkerSizes[i];
          graphics.setColor(checkerColors[i + 1]);
          // Each row starts with the opposite fill of the row above, so filled squares alternate
          // into a checkerboard.
          int rowFilled = 1;
          for(int y = startY; y < viewHeight; y += step) {
            int filled = rowFilled;
            rowFilled = rowFilled != 0 ? 0 : 1;
            for(int x = startX; x < viewWidth; x += step) {
              if(filled != 0)
                graphics.fillRect(x, y, checkerSizes[i], checkerSizes[i]);
              filled = filled != 0 ? 0 : 1;
            }

          }

          continue;
        }
        for(int y = startY; y < viewHeight; y += tileHeight) {
          for(int x = startX; x < viewWidth; x += tileWidth)
            backgroundLayers[i].draw(graphics, x, y);

        }

      } else {
        // Other layers sit at their eased y, clamped by the anchor limits above.
        int y = MonkeyBallCanvas.toInt(layerPositions[i]);
        if(maxY != -1)
          y = Math.min(maxY, y);
        if(minY != -1)
          y = Math.max(minY, y);
        if(layerFlags[stageTheme][i] == 1) {
          for(int x = startX; x < viewWidth; x += tileWidth)
            drawScatter(graphics, scatterSlots[i], x, y);

          continue;
        }
        for(int x = startX; x < viewWidth; x += tileWidth)
          backgroundLayers[i].draw(graphics, x, y);

      }
    }

    // After drawing, scatter layers drift by j * 64 per frame outside free look, and every layer
    // eases halfway to its target. From 900 toward 1000 that is 950, then 975; a half step below 4
    // is doubled to about the full gap.
    if(stageTheme != 3) {
      int percent = 100 * MonkeyBallCanvas.toInt(viewPosition.y) / MonkeyBallCanvas.toInt(mapHeight);
      for(int j = 0; j < layerPositions.length; j++) {
        if(layerFlags[stageTheme][j] == 1 && !isState(4))
          layerScroll[j] += j * 64;
        int current = layerPositions[j];
        int range = layerRanges[(j << 1) + 1] - layerRanges[j << 1];
        int delta;
        if(Math.abs(delta = MonkeyBallCanvas.toFixed(layerRanges[j << 1] + percent * range / 100) - current >> 1) < 4)
          delta <<= 1;
        layerPositions[j] = current + delta;
      }

    }
  }

  public final void drawScatter(Graphics graphics, int slot, int x, int y) {
    if(guardKey2 != Guard.codes[2])
      return;
    // Draws the layer's image once per stored offset, with anchor 3.
    for(int i = 0; i < scatterOffsets[slot].length; i += 2)
      backgroundLayers[scatterLayers[slot]].draw(graphics, x + scatterOffsets[slot][i], y + scatterOffsets[slot][i + 1], 3);

  }

  public final void drawHud(Graphics graphics) {
    if(guardKey7 != Guard.codes[7])
      return;
    // The background is centred at hudBaseX, and the four frames and the character icon sit on it.
    backgroundImage.draw(graphics, hudBaseX, hudBaseY, 17);
    frameImages[0].draw(graphics, livesFrameX, livesFrameY);
    playerIcons[playerTypes[MonkeyBallCanvas.playerIndex]].draw(graphics, characterIconX, characterIconY);
    frameImages[1].draw(graphics, scoreFrameX, scoreFrameY);
    frameImages[2].draw(graphics, bonusFrameX, bonusFrameY, 24);
    frameImages[3].draw(graphics, speedFrameX, speedFrameY, 24);
    // Mode 3 shows formatted elapsed time. Other modes show the two seconds digits on either side
    // of timerX with anchors 72 and 68, then hundredths below: 9370 gives seconds 9 and hundredths
    // 37.
    if(playMode == 3) {
      if(!GameScreen.useSystemFont)
        MonkeyBallCanvas.drawDigits(graphics, MonkeyBallCanvas.formatTime(timeLeft, false), false, timerX, timerY + timerOffsetY, 65);
      else
        GameFont.drawText(0, graphics, MonkeyBallCanvas.formatTime(timeLeft, false), timerX, timerY + timerOffsetY, 65);
    } else {
      String seconds = MonkeyBallCanvas.padLeft(new StringBuffer().append(timeLeft / 1000).toString(), 2);
      if(!GameScreen.useSystemFont) {
        MonkeyBallCanvas.drawDigits(graphics, new StringBuffer().append(seconds.charAt(0)).toString(), true, timerX, timerY, 72);
        MonkeyBallCanvas.drawDigits(graphics, new StringBuffer().append(seconds.charAt(1)).toString(), true, timerX, timerY, 68);
      } else {
        GameFont.drawText(1, graphics, new StringBuffer().append(seconds.charAt(0)).toString(), timerX, timerY, 72);
        GameFont.drawText(1, graphics, new StringBuffer().append(seconds.charAt(1)).toString(), timerX, timerY, 68);
      }
    }
    if(!GameScreen.useSystemFont)
      MonkeyBallCanvas.drawDigits(graphics, MonkeyBallCanvas.padLeft(new StringBuffer().append(timeLeft % 1000 / 10).toString(), 2), false, timerX,
          timerFractionY + (playMode != 3 ? 0 : timerOffsetY), 17);
    else
      GameFont.drawText(0, graphics, MonkeyBallCanvas.padLeft(new StringBuffer().append(timeLeft % 1000 / 10).toString(), 2), timerFractionX,
          timerFractionY + (playMode != 3 ? 0 : timerOffsetY), 17);
    // Lives are hidden in modes 1 and 3, score and coins in mode 3; speed always shows.
    if(playMode != 1 && playMode != 3)
      if(!GameScreen.useSystemFont)
        MonkeyBallCanvas.drawDigits(graphics, new StringBuffer().append(Math.max(0, playerLives[MonkeyBallCanvas.playerIndex])).toString(), false, livesTextX, livesTextY, 10);
      else
        GameFont.drawTextPlain(0, graphics, new StringBuffer().append(Math.max(0, playerLives[MonkeyBallCanvas.playerIndex])).toString(), livesTextX, livesTextY, 10, false);
    if(playMode != 3)
      if(!GameScreen.useSystemFont)
        MonkeyBallCanvas.drawDigits(graphics, new StringBuffer().append(scores[MonkeyBallCanvas.playerIndex]).toString(), false, scoreTextX, scoreTextY, 10);
      else
        GameFont.drawText(0, graphics, new StringBuffer().append(scores[MonkeyBallCanvas.playerIndex]).toString(), scoreTextX, scoreTextY, 10);
    if(playMode != 3)
      if(!GameScreen.useSystemFont)
        MonkeyBallCanvas.drawDigits(graphics, new StringBuffer().append(coins[MonkeyBallCanvas.playerIndex]).toString(), false, bonusTextX, bonusTextY, 10);
      else
        GameFont.drawTextPlain(0, graphics, new StringBuffer().append(coins[MonkeyBallCanvas.playerIndex]).toString(), bonusTextX, bonusTextY, 10, false);
    if(!GameScreen.useSystemFont)
      MonkeyBallCanvas.drawDigits(graphics, new StringBuffer().append(averageSpeed).toString(), false, speedTextX, speedTextY, 10);
    else
      GameFont.drawText(0, graphics, new StringBuffer().append(averageSpeed).toString(), speedTextX, speedTextY, 10);
    // In multiplayer, a label such as 2P names the seat playing.
    if(MonkeyBallCanvas.isMultiplayer)
      GameFont.drawText(0, graphics, new StringBuffer(String.valueOf(MonkeyBallCanvas.playerIndex + 1)).append("P").toString(), playerLabelX, playerLabelY, 20);
    if(!isBonus && (isState(3) || isState(0) || isState(4))) {
      // arrow at the screen edge pointing towards the off-screen goal
      short arrowWidth = offscreenArrows[0].width;
      short arrowHeight = offscreenArrows[0].height;
      boolean top = false;
      boolean bottom = false;
      boolean left = false;
      boolean right = false;
      // The goal's screen position, from its offset from the camera centre.
      int x = (viewWidth >> 1) + MonkeyBallCanvas.toInt(MonkeyBallCanvas.scaleDown(goalSprite.position.x - viewPosition.x));
      int y = (viewHeight >> 1) + MonkeyBallCanvas.toInt(MonkeyBallCanvas.scaleDown(goalSprite.position.y - viewPosition.y));
      // An off-screen goal is pinned to the nearest edge, below the HUD and above the soft-key
      // bar, and each pinned side sets a flag.
      if(x < 0) {
        left = true;
        x = 0;
      } else
      if(x > viewWidth - arrowWidth) {
        right = true;
        x = viewWidth - arrowWidth;
      }
      if(y < hudTop + 3) {
        top = true;
        y = hudTop + 3;
      } else
      if(y > viewHeight - MonkeyBallCanvas.footerY - arrowHeight) {
        bottom = true;
        y = viewHeight - MonkeyBallCanvas.footerY - arrowHeight;
      }
      // The flags pick one of eight frames: top-left 7, top 6, top-right 5, right 4, bottom-right
      // 3, bottom 2, bottom-left 1, left 0. An on-screen goal gives -1, and no arrow is drawn.
      int arrow;
      if(top) {
        if(left)
          arrow = 7;
        else
        if(right)
          arrow = 5;
        else
          arrow = 6;
      } else
      if(bottom) {
        if(left)
          arrow = 1;
        else
        if(right)
          arrow = 3;
        else
          arrow = 2;
      } else
      if(left)
        arrow = 0;
      else
      if(right)
        arrow = 4;
      else
        arrow = -1;
      if(arrow >= 0)
        if(arrowBlink)
          offscreenArrowsFlipped[arrow].draw(graphics, x, y);
        else
          offscreenArrows[arrow].draw(graphics, x, y);
    }
    // In free look, a marker is drawn for each direction the camera can still move, wobbling by
    // arrowPhase, with soft-key set 64. Play and free-look step 1 otherwise show set 32.
    if(isState(0) || isStateArg(4, 1)) {
      if(movementMode == 2) {
        if(canMoveUp)
          markerImages[0].draw(graphics, viewWidth >> 1, hudTop + MonkeyBallCanvas.scaleDown(1) + arrowPhase, 17);
        if(canMoveRight)
          markerImages[1].draw(graphics, viewWidth - 2 - arrowPhase, hudTop + (viewHeight - hudTop >> 1), 10);
        if(canMoveDown)
          markerImages[2].draw(graphics, viewWidth >> 1, viewHeight - 2 - arrowPhase, 33);
        if(canMoveLeft)
          markerImages[3].draw(graphics, 2 + arrowPhase, hudTop + (viewHeight - hudTop >> 1), 6);
        MonkeyBallCanvas.drawSoftKeys(graphics, 64);
        return;
      }
      MonkeyBallCanvas.drawSoftKeys(graphics, 32);
    }
  }

  /**
   * With under 10000 left at stage start, sound 7 plays as the timer warning; otherwise the
   * musicTracks entry for stageTheme.
   */
  public final void playStageMusic() {
    if(guardKey6 != Guard.codes[6])
      return;
    if(playMode != 3 && timeLeft < 10000) {
      GameScreen.soundCommand(3, 7);
      return;
    }
    GameScreen.soundCommand(3, MonkeyBallCanvas.lookupByteTable(musicTracks, stageTheme));
  }

  public final void applyPlayerDrift() {
    if(guardKey4 != Guard.codes[4])
      return;
    // With no input, a drag of 1/30 of the velocity applies, at least 5 while above 5: 600 gives
    // -20, 90 gives -3 raised to -5, and 4 gives 0.
    if(dpadFlags == 0) {
      int drift = -playerSprite.offset.x / 30;
      if(Math.abs(playerSprite.offset.x) > 5 && Math.abs(drift) < 5)
        if(playerSprite.offset.x > 0)
          drift = -5;
        else
        if(playerSprite.offset.x < 0)
          drift = 5;
      playerSprite.speed.x += drift;
    }
    if(isDiving)
      playerSprite.speed.y += 384;
  }

  public final void updateEffectSprites() {
    if(guardKey3 != Guard.codes[3])
      return;
    // Effects take one step of 256, the same total as the four player sub-steps.
    for(int i = 0; i < effectSprites.length; i++)
      if(effectSprites[i] != null)
        applyPhysics(effectSprites[i], 256);

  }

  public final void applyPhysics(Sprite sprite, int step) {
    if(guardKey6 != Guard.codes[6])
      return;
    // A sprite with no velocity and no speed is skipped, and extent keeps its old value.
    if(sprite.offset.isZero() && sprite.speed.isZero())
      return;
    // extent keeps the position from before this move; updateSpeedSample compares them.
    sprite.extent.copyFrom(sprite.position);
    // Platforms and riders (types 2 and 7) use mulNibbles; everything else uses multiplyFixed.
    if(sprite.type != 2 && sprite.type != 7) {
      sprite.offset.x += MonkeyBallCanvas.multiplyFixed(sprite.speed.x, step);
      sprite.offset.y += MonkeyBallCanvas.multiplyFixed(sprite.speed.y, step);
    } else {
      sprite.offset.x += MonkeyBallCanvas.mulNibbles(sprite.speed.x, step);
      sprite.offset.y += MonkeyBallCanvas.mulNibbles(sprite.speed.y, step);
    }
    if(sprite.type == 9) {
      if(Math.abs(sprite.offset.x) > 3840)
        sprite.offset.x = MonkeyBallCanvas.clampSigned(sprite.offset.x, 3840);
    } else
    if(sprite.type != 2 && sprite.type != 7 && sprite.hasFlag(1) && !isState(7)) {
      // Sprites with flag 1 are capped at 3072 per axis, except during stage clear, so the launch
      // in state 7 keeps its speed.
      if(Math.abs(sprite.offset.x) > 3072)
        sprite.offset.x = MonkeyBallCanvas.clampSigned(sprite.offset.x, 3072);
      if(Math.abs(sprite.offset.y) > 3072)
        sprite.offset.y = MonkeyBallCanvas.clampSigned(sprite.offset.y, 3072);
    }
    // With flag 16, horizontal velocity under 25 snaps to 0, for the player only when there is no
    // input.
    if(sprite.hasFlag(16) && (sprite.type != 1 || dpadFlags == 0) && Math.abs(sprite.offset.x) < 25)
      sprite.offset.x = 0;
    // active is cleared before moving; a contact in checkCollisions sets it again, so after the
    // sub-step it tells whether the sprite touched anything.
    sprite.active = false;
    if(sprite.type != 2 && sprite.type != 7) {
      sprite.moveX(MonkeyBallCanvas.multiplyFixed(sprite.offset.x, step));
      sprite.moveY(MonkeyBallCanvas.multiplyFixed(sprite.offset.y, step));
      return;
    }
    sprite.moveX(MonkeyBallCanvas.mulNibbles(sprite.offset.x, step));
    sprite.moveY(MonkeyBallCanvas.mulNibbles(sprite.offset.y, step));
  }

  public final void spawnBurst(int spriteId, int count, int x, int y, int angle, int angleStep, int speed) {
    if(guardKey0 != Guard.codes[0])
      return;
    // Fires count particles from x,y, each angleStep apart: with 3 particles at angle 0 and step
    // 120, they go at 0, 120 and 240. sin is negated because y grows downward.
    int currentAngle = angle;
    for(int i = 0; i < count; i++) {
      Sprite particle = Sprite.createEffect(0, spriteId, x, y);
      int vx = MonkeyBallCanvas.mulNibbles(speed, MonkeyBallCanvas.cos(currentAngle));
      int vy = MonkeyBallCanvas.mulNibbles(speed, -MonkeyBallCanvas.sin(currentAngle));
      currentAngle += angleStep;
      particle.offset.set(vx, vy);
      addSprite(particle);
    }

  }

  public final void checkCollisions(Sprite sprite, int step) {
    if(guardKey0 != Guard.codes[0])
      return;
    // Only visible (triggered) sprites with flag 1 are tested, each first through a cheap box
    // test.
    for(Sprite other = firstSprite; other != null; other = other.nextSprite)
      if(sprite != other && other.triggered && other.hasFlag(1))
        if(sprite.sizeClass == 1 && other.sizeClass == 1) {
          // Circle pair: the point test uses the other's box grown by half the sprite's width on
          // each side.
          int left = other.left - (sprite.width >> 1);
          int top = other.top - (sprite.width >> 1);
          int size = other.width + sprite.width;
          if(MonkeyBallCanvas.pointInRect(sprite.position.x, sprite.position.y, left, top, size, size))
            collideCircles(sprite, other);
        } else
        if(sprite.sizeClass == 1 && other.sizeClass == 2) {
          // Polygon: the same growth applied to the outline box held in values[0] to values[3].
          int left = other.values[0] - (sprite.width >> 1);
          int top = other.values[3] - (sprite.width >> 1);
          int width = other.values[1] - other.values[0] + sprite.width;
          int height = other.values[2] - other.values[3] + sprite.width;
          if(MonkeyBallCanvas.pointInRect(sprite.position.x, sprite.position.y, left, top, width, height))
            collidePolygon(sprite, other, step);
        }

  }

  /**
   * Circle against circle. They touch when the squared distance is at most (r + R) squared, taken
   * through multiplyFixed so both sides share one scale. Only flag 4 makes the other sprite solid;
   * interact still runs for any overlap.
   */
  public final void collideCircles(Sprite sprite, Sprite other) {
    if(guardKey6 != Guard.codes[6])
      return;
    int radius = sprite.width >> 1;
    int otherRadius = other.width >> 1;
    Vec2 offset;
    long distanceSquared = MonkeyBallCanvas.lengthSquared(offset = new Vec2(sprite.position.x - other.position.x, sprite.position.y - other.position.y));
    if(distanceSquared <= MonkeyBallCanvas.multiplyFixed(radius + otherRadius, radius + otherRadius)) {
      if(other.hasFlag(4)) {
        sprite.active = true;
        Vec2 normal = MonkeyBallCanvas.normalize(offset);
        // Type 6 throws the sprite off along the normal at a fixed size: 4096 in play, 128
        // otherwise. Any other solid sprite removes the normal part of the velocity and adds it
        // back reversed and scaled by other.scale.
        if(other.type == 6) {
          Vec2 bounce = normal.copy();
          if(isState(0))
            bounce.scaleBy(4096);
          else
            bounce.scaleBy(128);
          sprite.offset = bounce;
        } else {
          Vec2 along = MonkeyBallCanvas.scale(normal, MonkeyBallCanvas.dot(normal, sprite.offset));
          sprite.offset = MonkeyBallCanvas.subtract(MonkeyBallCanvas.subtract(sprite.offset, along), MonkeyBallCanvas.scale(along, other.scale));
        }
        // The contact point is on the other's rim facing the sprite; on a bumper in play, two
        // bursts of three sparks fire from there.
        Vec2 contact = MonkeyBallCanvas.add(other.position, MonkeyBallCanvas.scale(normal, otherRadius));
        if(isState(0) && other.type == 6) {
          spawnBurst(4, 3, contact.x, contact.y, 0, 120, 1280);
          spawnBurst(11, 3, contact.x, contact.y, 60, 120, 1280);
        }
        // The sprite is pushed out by the overlap along the normal: radii 10 and 20 at distance 25
        // push it 5. setPosition then refreshes its derived state.
        int distance = (int)MonkeyBallCanvas.sqrtLong(distanceSquared);
        Vec2 resolved = MonkeyBallCanvas.add(sprite.position, MonkeyBallCanvas.scale(normal, radius + otherRadius - distance));
        sprite.position.copyFrom(resolved);
        sprite.setPosition(sprite.position.x, sprite.position.y);
      }
      sprite.interact(other);
    }
  }

  /**
   * Tests each edge between consecutive points of arrays[0], offset by the other sprite's
   * position, against the sprite's circle. Every edge that hits calls bounceOffEdge and interact,
   * so a corner can respond twice in one step. On type 2 with states[2], a vertex that equals the
   * sprite's own position (but the last) is skipped and the edge runs on to the following vertex.
   */
  public final void collidePolygon(Sprite sprite, Sprite other, int step) {
    if(guardKey7 != Guard.codes[7])
      return;
    int px = sprite.position.x;
    int py = sprite.position.y;
    int radius = sprite.width >> 1;
    int points[] = other.arrays[0];
    int startX = other.position.x + points[0];
    int startY = other.position.y + points[1];
    for(int i = 2; i < points.length; i += 2) {
      int endX = other.position.x + points[i];
      int endY = other.position.y + points[i + 1];
      if(other.type == 2 && other.states[2] && i < points.length - 2 && endX == other.position.x && endY == other.position.y) {
        i += 2;
        endX = other.position.x + points[i];
        endY = other.position.y + points[i + 1];
      }
      if(MonkeyBallCanvas.isWithinRadius(startX, startY, endX, endY, px, py, radius)) {
        if(other.hasFlag(4))
          bounceOffEdge(sprite, other, step);
        sprite.interact(other);
      }
      // Each edge starts where the last one ended.
      startX = endX;
      startY = endY;
    }

  }

  /**
   * Pushes the sprite out of the edge found by isWithinRadius, whose closestX, closestY and
   * closestDistSq it reads, plus 64 more so the next test does not hit again at once. With
   * landedOnGoal the normal is forced to (0, -256).
   */
  public final void bounceOffEdge(Sprite sprite, Sprite other, int step) {
    if(guardKey7 != Guard.codes[7])
      return;
    int px = sprite.position.x;
    int py = sprite.position.y;
    int radius = sprite.width >> 1;
    Vec2 normal;
    if(landedOnGoal)
      normal = new Vec2(0, -256);
    else
      MonkeyBallCanvas.normalize(normal = new Vec2(px - MonkeyBallCanvas.closestX, py - MonkeyBallCanvas.closestY));
    // The push uses closestDistSq left by isWithinRadius, so it must run straight after that test.
    Vec2 push = MonkeyBallCanvas.scale(normal, radius - MonkeyBallCanvas.sqrtFixed(MonkeyBallCanvas.closestDistSq) + 64);
    Vec2 moved = MonkeyBallCanvas.add(sprite.position, push);
    sprite.position.copyFrom(moved);
    sprite.setPosition(sprite.position.x, sprite.position.y);
    sprite.active = true;
    // approach is the velocity along the normal, used for splitting the velocity and for the spark
    // test.
    int approach = MonkeyBallCanvas.dot(normal, sprite.offset);
    Vec2 normalPart = MonkeyBallCanvas.scale(normal, approach);
    Vec2 tangentPart = MonkeyBallCanvas.subtract(sprite.offset, normalPart);
    Vec2 carry;
    if(other.type == 2 && other.values[16] != 3 && MonkeyBallCanvas.toInt(other.values[17]) != 0) {
      // a spinning platform drags the ball along its rim
      int distance = MonkeyBallCanvas.distance(other.position.x, other.position.y, MonkeyBallCanvas.closestX, MonkeyBallCanvas.closestY);
      int spin = MonkeyBallCanvas.toInt(other.values[17]);
      int tangential = MonkeyBallCanvas.multiplyFixed((int)MonkeyBallCanvas.multiplyLong(distance, MonkeyBallCanvas.cos(spin)), MonkeyBallCanvas.sin(spin));
      int toContactX = MonkeyBallCanvas.closestX - other.position.x;
      int toContactY = MonkeyBallCanvas.closestY - other.position.y;
      Vec2 tangent;
      MonkeyBallCanvas.normalize(tangent = new Vec2(-toContactY, toContactX));
      tangent.scaleBy(-tangential);
      carry = MonkeyBallCanvas.scale(normal, MonkeyBallCanvas.dot(normal, tangent));
    } else {
      carry = new Vec2(0, 0);
    }
    int restitution = 256;
    // The bounce applies only when the normal part points into the surface. It is then reversed
    // and scaled by other.scale; a velocity already moving away keeps its full normal part
    // (restitution 256).
    if(MonkeyBallCanvas.dot(normal, normalPart) < 0) {
      normalPart = MonkeyBallCanvas.scale(normalPart, -256);
      restitution = other.scale;
    }
    sprite.offset = MonkeyBallCanvas.add(tangentPart, MonkeyBallCanvas.scale(normalPart, restitution));
    // Spinning platforms add a fraction, 85, of the rim carry; track platforms at angle 0 also
    // pull the ball a quarter of the velocity difference per step.
    if(other.type == 2 && other.values[16] != 3) {
      Vec2 boost = MonkeyBallCanvas.scale(carry, 85);
      sprite.offset = MonkeyBallCanvas.add(sprite.offset, boost);
    }
    if(other.type == 2 && other.values[16] == 1 && other.values[19] == 0 && Math.abs(sprite.offset.x) < Math.abs(other.offset.x))
      sprite.offset.x += MonkeyBallCanvas.multiplyFixed(other.offset.x - sprite.offset.x >> 2, step);
    // A change of 5120 or more in the normal velocity throws two sparks, at 65 on either side of
    // the normal.
    if(Math.abs(approach - normalPart.length()) >= 5120) {
      int angle = normal.angle();
      spawnBurst(4, 1, MonkeyBallCanvas.closestX, MonkeyBallCanvas.closestY, MonkeyBallCanvas.normalizeAngle(angle + 65), 0, 1280);
      spawnBurst(4, 1, MonkeyBallCanvas.closestX, MonkeyBallCanvas.closestY, MonkeyBallCanvas.normalizeAngle(angle - 65), 0, 1280);
    }
  }

  public final void addScore(int amount) {
    if(guardKey7 != Guard.codes[7])
      return;
    // The score goes to the current seat only.
    scores[MonkeyBallCanvas.playerIndex] += amount;
  }

  public final void startWaiting() {
    if(guardKey6 != Guard.codes[6])
      return;
    // The flyover uses route mode, and the title is string 89 for a bonus stage, otherwise the
    // stage's label from its listed position.
    movementMode = 1;
    if(isBonus)
      stageTitle = MonkeyBallCanvas.getString(89);
    else
      stageTitle = MonkeyBallCanvas.stageLabel(worldIndex, MonkeyBallCanvas.indexOfByte(stageOrder[worldIndex][stageIndex], listedStages[worldIndex]));
    titleLines = MonkeyBallCanvas.wrapText(stageTitle, 156, 1);
    changeState(1);
  }

  public final void startFlyover() {
    if(guardKey2 != Guard.codes[2])
      return;
    // Step 1 follows the route from its first point; updateGame moves on point by point.
    setState(2, 1);
  }

  public final void startCountdown() {
    if(guardKey1 != Guard.codes[1])
      return;
    // Countdown: the camera snaps to cameraTarget, which is at the spawn by now, and the layers
    // jump with it.
    maxSpeed = 2816;
    setState(3, 1);
    movementMode = 0;
    updateCamera(true);
    updateLayerPositions();
    // Key 128 is released so the press that may have skipped here does not also open free look.
    MonkeyBallCanvas.releaseKey(128);
  }

  public final void toggleFreeLook() {
    if(guardKey1 != Guard.codes[1])
      return;
    // Leaving free look: the camera chases its target at 6400 and updateGame ends step 2. Entering
    // it: the camera stops, the d-pad drives it at 2560 and the markers start wobbling.
    if(isState(4)) {
      movementMode = 0;
      maxSpeed = 6400;
      stuckCounter = 0;
      setState(4, 2);
      return;
    }
    cameraVelocity.set(0, 0);
    movementMode = 2;
    maxSpeed = 2560;
    arrowPhase = 0;
    arrowDirection = 1;
    setState(4, 1);
  }

  public final void onTimeUp() {
    if(guardKey5 != Guard.codes[5])
      return;
    // Input is dropped and held platforms are let go before the time-up phase.
    MonkeyBallCanvas.resetInput();
    releasePlatforms();
    changeState(6);
    GameScreen.soundCommand(1, 0);
  }

  public final void onPlayerCrash() {
    if(guardKey5 != Guard.codes[5])
      return;
    MonkeyBallCanvas.resetInput();
    releasePlatforms();
    // The falling player no longer collides; the camera slows to 1536 and the crash text drops in
    // from the top.
    collisionsOn = false;
    playerSprite.setDirection(4);
    maxSpeed = 1536;
    changeState(5);
    messageY = 0;
    messageAccelY = MonkeyBallCanvas.scaleDown(3);
    messageVelY = MonkeyBallCanvas.scaleDown(8);
    GameScreen.soundCommand(3, 6);
  }

  public final void offerContinue(boolean completed) {
    if(guardKey6 != Guard.codes[6])
      return;
    completedRun = completed;
    MonkeyBallCanvas.resetInput();
    if(completed) {
      // A completed run adds 10000 per life left (2 lives give 20000) before checkHighScore, so
      // the bonus counts toward qualifying.
      livesBonus = playerLives[MonkeyBallCanvas.playerIndex] * 100 * 100;
      addScore(livesBonus);
      checkHighScore();
      setupMessages(8, 3);
      setState(8, 3);
    } else {
      // -1 hides the lives lines in the ranking. A run that is not completed also stops the camera
      // and hides the sprites.
      livesBonus = -1;
      checkHighScore();
      setupMessages(8, 1);
      setState(8, 1);
    }
    if(!completed) {
      showHurryUp = false;
      showOneUp = false;
      levelEnding = true;
    }
  }

  public final void finishStage(int hitType) {
    if(guardKey6 != Guard.codes[6])
      return;
    showHurryUp = false;
    showOneUp = false;
    // Outside mode 1 retries reset, so the next stage shows its title.
    if(playMode != 1)
      playerRetries[MonkeyBallCanvas.playerIndex] = 0;
    if(MonkeyBallCanvas.isMultiplayer && playMode != 3 && playMode != 1)
      playerProgress[MonkeyBallCanvas.playerIndex]++;
    landingBonus = 0;
    scoreMultiplier = 1;
    // Landing tiers: hitType 1, 10, 11, 20 or 21 gives 1000; 2, 12, 13, 22 or 23 gives 3000; 3, 24
    // or 25 gives 5000; any other value gives 0. A bonus stage always gets 5000, and mode 3 none.
    if(isBonus) {
      landingBonus = bonusValues[2];
    } else
    if(playMode != 3)
      if(hitType != 3 && hitType != 24 && hitType != 25) {
        if(hitType != 2 && hitType != 12 && hitType != 13 && hitType != 22 && hitType != 23) {
          if(hitType == 1 || hitType == 10 || hitType == 11 || hitType == 20 || hitType == 21)
            landingBonus = bonusValues[0];
        } else {
          landingBonus = bonusValues[1];
        }
      } else {
        landingBonus = bonusValues[2];
      }
    // Mode 3 scores the time taken; lower is better in checkBestTime.
    if(playMode == 3) {
      finalScore = timeLeft;
    } else {
      // Half the time limit or more left doubles levelBonus (timeLeft / 10). For example, limit
      // 60000, 35000 left and landing 1000 give 1000 + 2 * 3500 = 8000, plus 100 per
      // coinsCollected.
      if(timeLeft >= timeLimit >> 1)
        scoreMultiplier = 2;
      levelBonus = timeLeft / 10;
      bonusScore = landingBonus + scoreMultiplier * levelBonus;
      finalScore = bonusScore + coinsCollected * 100;
    }
    // checkBestTime reads finalScore, so it runs after finalScore is set.
    checkBestTime();
    distanceTravelled = speedSum / 3600;
    stageAverageSpeed = speedSum / frameCount;
    airTimePercent = 100 * airTime / frameCount;
    updateUnlocks();
    // The clear text starts scaleDown(30) above mid-screen and creeps upward by 1 per tick.
    messageY = (viewHeight >> 1) - MonkeyBallCanvas.scaleDown(30);
    messageAccelY = 0;
    messageVelY = -1;
    releasePlatforms();
    MonkeyBallCanvas.resetInput();
    GameScreen.soundCommand(3, 5);
    setState(7, 1);
  }

  public final void updateUnlocks() {
    if(guardKey3 != Guard.codes[3])
      return;
    // Unlocks are tracked only without Upsell unlocked and not for bonus stages.
    if(Upsell.isUnlocked())
      return;
    if(isBonus)
      return;
    // For example, with a play order of a, b, c and listed stages a and c, finishing a skips b and
    // finds c at listed position 1.
    if(nextStageValue(stageIndex) != -1) {
      int offset = 0;
      int unlockValue;
      // Finds the nearest later stage listed in listedStages and raises playCounts to its
      // position. The save happens on the next transition.
      while((unlockValue = MonkeyBallCanvas.indexOfByte(stageOrder[worldIndex][stageIndex + ++offset], listedStages[worldIndex])) == -1) {}
      if(MonkeyBallCanvas.playCounts[worldIndex] < unlockValue) {
        MonkeyBallCanvas.playCounts[worldIndex] = unlockValue;
        stageUnlocked = true;
      }
    }
    // The save waits for onTransition, so it happens once the screen changes.
    if(stageUnlocked)
      pendingStageUpdate = true;
  }

  public final boolean isInView(int x, int y, int width, int height) {
    if(guardKey1 != Guard.codes[1])
      return false;
    // Inclusive overlap of the given rectangle with the view, in screen pixels.
    return y <= viewBottom && y + height >= viewTop && x <= viewRight && x + width >= viewLeft;
  }

  /**
   * In multi-seat mode 3, the lowest time per seat is kept, with 0 meaning none yet. newRecord
   * checks the stage table at triple(worldIndex) + 1 for scores or + 2 for times.
   */
  public final void checkBestTime() {
    if(guardKey6 != Guard.codes[6])
      return;
    if(Upsell.isUnlocked())
      return;
    if(isBonus)
      return;
    if(playMode == 3 && MonkeyBallCanvas.playerCount > 1 && (bestTimes[MonkeyBallCanvas.playerIndex] == 0 || finalScore < bestTimes[MonkeyBallCanvas.playerIndex]))
      bestTimes[MonkeyBallCanvas.playerIndex] = finalScore;
    int recordType = playMode != 3 ? 1 : 2;
    newRecord = MonkeyBallCanvas.isQualifying(MonkeyBallCanvas.triple(worldIndex) + (byte)recordType, stageValue, finalScore);
  }

  public final void saveBestTime() {
    if(guardKey4 != Guard.codes[4])
      return;
    // Writes the record and saves only when checkBestTime flagged a new record.
    if(newRecord) {
      MonkeyBallCanvas.setScore(MonkeyBallCanvas.triple(worldIndex) + (playMode != 3 ? 1 : 2), stageValue, MonkeyBallCanvas.playerNames[MonkeyBallCanvas.playerIndex], finalScore);
      MonkeyBallCanvas.saveRecordStore(0);
    }
  }

  public final void checkHighScore() {
    if(guardKey7 != Guard.codes[7])
      return;
    if(Upsell.isUnlocked())
      return;
    if(playMode == 3)
      return;
    // Compares the seat's running score with the world's table; mode 3 has no score table.
    highScoreQualified = MonkeyBallCanvas.isNewScore(MonkeyBallCanvas.triple(worldIndex), scores[MonkeyBallCanvas.playerIndex]);
  }

  public final int nextStageValue(int index) {
    if(guardKey3 != Guard.codes[3])
      return 0;
    int next;
    // Returns the next stage's code, or -1 past the end of the world's list.
    if((next = index + 1) > stageOrder[worldIndex].length - 1)
      return -1;
    return stageOrder[worldIndex][next];
  }

  public final void onTransition(int from, int transition) {
    if(guardKey2 != Guard.codes[2])
      return;
    // A pending unlock from updateUnlocks is saved here, once.
    if(pendingStageUpdate) {
      pendingStageUpdate = false;
      MonkeyBallCanvas.saveRecordStore(0);
    }
    // Code 10 moves on. With Upsell unlocked on stage index 1, it leaves for the menu; otherwise
    // it saves any record, then single play loads the next stage and multiplayer loads the next
    // seat's stage.
    if(transition == 10) {
      if(Upsell.isUnlocked() && stageIndex == 1) {
        if(MonkeyBallCanvas.leaveToMenu()) {
          MenuScreen.showMenu(0, true);
          return;
        }
      } else {
        if(isBonus && playMode != 1)
          playerRetries[MonkeyBallCanvas.playerIndex] = 0;
        saveBestTime();
        if(!MonkeyBallCanvas.isMultiplayer) {
          loadStage(nextStageValue(stageIndex));
          return;
        }
        if(advanceToNextSeat()) {
          stageCode = stageOrder[worldIndex][playerProgress[MonkeyBallCanvas.playerIndex]];
          loadStage(stageCode);
          return;
        }
      }
    } else {
      // Codes 11 and 12 replay: 12 first takes a life. In multiplayer the next playable seat's
      // stage loads, otherwise the same stage.
      if(transition == 11 || transition == 12) {
        if(transition == 12)
          playerLives[MonkeyBallCanvas.playerIndex]--;
        if(playMode == 1)
          saveBestTime();
        if(MonkeyBallCanvas.isMultiplayer && advanceToNextSeat())
          stageCode = stageOrder[worldIndex][playerProgress[MonkeyBallCanvas.playerIndex]];
        loadStage(stageCode);
        return;
      }
      // Code 13 ends the run. Mode 0 drops its save, the score goes into the table when it
      // qualified, and multiplayer hands over to any seat still playing before the menu.
      if(transition == 13) {
        if(playMode == 0) {
          MonkeyBallCanvas.savedUnlocks = null;
          MonkeyBallCanvas.saveRecordStore(0);
        }
        if(completedRun)
          saveBestTime();
        lastWorldId = MonkeyBallCanvas.triple(worldIndex);
        if(highScoreQualified) {
          MonkeyBallCanvas.insertScore(lastWorldId, scores[MonkeyBallCanvas.playerIndex], MonkeyBallCanvas.playerNames[MonkeyBallCanvas.playerIndex]);
          if(playMode == 0 && MonkeyBallCanvas.leaveToMenu())
            MonkeyBallCanvas.showScoreDetail(lastWorldId, -1, 0);
        } else
        if(playMode == 0 && MonkeyBallCanvas.leaveToMenu())
          MenuScreen.showMenu(0, true);
        if(MonkeyBallCanvas.isMultiplayer) {
          if(advanceToNextSeat()) {
            stageCode = stageOrder[worldIndex][playerProgress[MonkeyBallCanvas.playerIndex]];
            loadStage(stageCode);
            return;
          }
          if(MonkeyBallCanvas.leaveToMenu())
            MonkeyBallCanvas.showScoreDetail(lastWorldId, -1, 0);
        }
      }
    }
  }
}
