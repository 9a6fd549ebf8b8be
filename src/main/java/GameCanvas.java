import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Canvas that owns the game state, sprite spawning, music playback and menu drawing. Most state is
 * static and shared by every instance; the screen area is 130x130 pixels.
 * <p>
 * It runs one frame of a state machine per renderFrame call, keyed on gameState and, in
 * state 5, on menuSelection. The playfield is 128x128 at offsetX/offsetY, and the full screen is
 * 130x130.
 */
public class GameCanvas
  extends Canvas
  implements Runnable
{
  public static long startTime = 0L;
  public static long startTime3 = 0L;
  public static boolean paused = false;
  public boolean running;
  public static int frameDelay = 18;
  // x, y, width, height of each glyph in the small font image
  public static byte[] frameRects = { 0, 0, 8, 14, 8, 0, 8, 14, 16, 0, 8, 14, 24, 0, 8, 14, 32, 0, 7, 14, 39, 0, 7, 14, 46, 0, 8, 14, 54, 0, 8, 14, 62, 0, 5, 14, 67, 0, 8, 14, 0, 14, 8, 14, 8, 14, 7, 14, 15, 14, 10, 14, 25, 14, 8, 14, 33, 14, 8, 14, 41, 14, 8, 14, 49, 14, 9, 14, 58, 14, 8, 14, 66, 14, 8, 14, 0, 28, 9, 14, 9, 28, 8, 14, 17, 28, 8, 14, 25, 28, 10, 14, 35, 28, 8, 14, 0, 0, 6, 1, 74, 28, 4, 14, 43, 28, 7, 14, 50, 28, 8, 14, 58, 28, 8, 14, 66, 28, 8, 14 };
  public static int appRunning = 1;
  public static boolean beamFiring = false;
  public boolean running2 = true;
  public boolean showHud = true;
  public boolean menuReady = true;
  public boolean loopMusic = true;
  public boolean gameOver = false;
  public boolean beamCharging = true;
  public static int lastKeyCode = -1;
  public static int lastItem = -1;
  public static boolean enabled = false;
  public static boolean bossFight = false;
  public static Sprite activeSprite = null;
  public static boolean flashing = false;
  public static boolean bossDefeated = false;
  public static boolean soundEnabled = true;
  public static boolean canFire = true;
  public static boolean loaded = false;
  public static long stateStartTime;
  public static boolean exitRequested = false;
  public static byte[] indexData = null;
  public static int[] indexOffsets = null;
  public static short shotCooldown = 0;
  public static boolean busy = false;
  public static short scrollTextY = 120;
  public static boolean gameRunning = false;
  public static boolean bonusMode = false;
  public static boolean autoPilot = false;
  public static boolean abortRequested = false;
  public static String statusText = "";
  public static String debugText = "";
  public static int score;
  public static int level;
  public static int stage;
  public static Image coverImage;
  public static Image seaImage;
  public static Image spriteSheet;
  public static Image hudImage;
  public static Image fontImage;
  public static Image menuImage;
  public static Image logoImage;
  public static boolean paintPending;
  public static long lastFrameTime = 0L;
  public static long lastTickTime = 0L;
  public static long elapsedTime = 0L;
  public static long pauseTime = 0L;
  private static int frameCounter = 0;
  public static boolean soundOn = false;
  public static final byte[] defaultLevels = { 3, 3, 2, 2, 1, 0 };
  public static boolean firstRun = true;
  public static int cursorX;
  public static int cursorY;
  public static int cursorIndex;
  public static short viewX;
  public static short viewY;
  public static short viewWidth;
  public static short viewHeight;
  public static short scrollX;
  public static short scrollY;
  public static short selectedIndex = -1;
  public static short selectionTimer;
  public static Image offscreenImage = Image.createImage(128, 128);
  public static boolean offscreenDirty;
  public static final byte[][] borderTiles = { { 0, 7, 7, 7, 7, 7, 7, 3 }, { 4, 8, 8, 8, 8, 8, 8, 6 }, { 4, 8, 8, 8, 8, 8, 8, 6 },
    { 4, 8, 8, 8, 8, 8, 8, 6 }, { 4, 8, 8, 8, 8, 8, 8, 6 }, { 4, 8, 8, 8, 8, 8, 8, 6 }, { 4, 8, 8, 8, 8, 8, 8, 6 },
    { 1, 5, 5, 5, 5, 5, 5, 2 } };
  public static final byte[][] directionGrid = { { 3, 4, 5 }, { 2, 4, 6 }, { 1, 0, 7 } };
  /**
   * Eight unit steps, going clockwise from (0, -1); on the canvas y grows downward, so (0, -1)
   * points up.
   */
  public static final byte[][] directionOffsets = { { 0, -1 }, { 1, -1 }, { 1, 0 }, { 1, 1 }, { 0, 1 }, { -1, 1 }, { -1, 0 }, { -1, -1 } };
  // 32 points on a circle of radius 16
  public static final byte[][] circleOffsets = { { 0, -16 }, { 3, -15 }, { 6, -14 }, { 8, -13 }, { 11, -11 }, { 13, -8 }, { 14, -6 }, { 15, -3 },
    { 16, 0 }, { 15, 3 }, { 14, 6 }, { 13, 8 }, { 11, 11 }, { 8, 13 }, { 6, 14 }, { 3, 15 }, { 0, 16 }, { -3, 15 }, { -6, 14 },
    { -8, 13 }, { -11, 11 }, { -13, 8 }, { -14, 6 }, { -15, 3 }, { -16, 0 }, { -15, -3 }, { -14, -6 }, { -13, -8 }, { -11, -11 },
    { -8, -13 }, { -6, -14 }, { -3, -15 } };
  /**
   * One full period of 40 samples with an amplitude of about 20: entry 0 is 20, entries 10 and 30
   * are 0, and entries 20 to 22 are -19.
   */
  public static final byte[] waveTable = { 20, 19, 19, 17, 16, 14, 11, 9, 6, 3, 0, -3, -6, -9, -11, -14, -16, -17, -19, -19,
    -19, -19, -19, -17, -16, -14, -11, -9, -6, -3, 0, 3, 6, 9, 11, 14, 16, 17, 19, 19 };
  public static final short[] firstStageImages = { 0, 28, 13, 14, 44, 45, 46, 47, 48, 49, 12, 8, 2, 32, 23, 29, 21, 22 };
  public static final short[] secondStageImages = { 4, 33, 3, 25, 0, 28, 13, 14, 44, 45, 46, 47, 48, 49, 12, 8, 2, 32, 35, 29, 21,
    22, 38 };
  public static final short[] thirdStageImages = { 17, 6, 37, 26, 24, 11, 4, 33, 25, 0, 28, 13, 14, 44, 45, 46, 47, 48, 49, 12, 8,
    2, 32, 29, 21, 22 };
  public static final short[] fourthStageImages = { 9, 27, 18, 17, 6, 37, 26, 24, 11, 4, 33, 25, 0, 28, 13, 14, 44, 45, 46, 47, 48,
    49, 12, 8, 2, 32, 29, 21, 22 };
  public static final short[] fifthStageImages = { 18, 37, 0, 28, 13, 14, 44, 45, 46, 47, 48, 49, 12, 8, 2, 32, 29, 21, 22 };
  public static final short[] sixthStageImages = { 27, 30, 17, 37, 36, 26, 24, 25, 0, 28, 13, 14, 44, 45, 46, 47, 48, 49, 12, 8, 2,
    32, 29, 21, 22 };
  public static final short[] seventhStageImages = { 7, 31, 15, 30, 27, 17, 36, 26, 24, 25, 0, 28, 13, 14, 44, 45, 46, 47, 48, 49, 12,
    8, 2, 32, 29, 21, 22 };
  public static final short[] eighthStageImages = null;
  public static final short[] ninthStageImages = null;
  public static final short[] tenthStageImages = null;
  public static final short[] eleventhStageImages = null;
  /**
   * Indexes 7 to 10 hold null, so any stage index of 7 or more gives no image list.
   */
  public static final short[][] stageImageSets = { firstStageImages, secondStageImages, thirdStageImages, fourthStageImages, fifthStageImages,
    sixthStageImages, seventhStageImages, eighthStageImages, ninthStageImages, tenthStageImages, eleventhStageImages };
  public static final byte[][] levelStagePairs = { { 1, 1 }, { 1, 2 }, { 2, 1 }, { 2, 2 }, { 3, 0 }, { 4, 1 }, { 4, 2 }, { 5, 1 }, { 5, 2 }, { 6, 1 },
    { 6, 2 } };
  public static final short[] specialImageIds = { 23, 35, 37, 36, 54, 10 };
  public static final short[] scoreSteps = { 0, 267, 534, 1313, 3873 };
  public static final byte[] levelStageMap = { 0, 1, 2, 2, 2, 3, 3, 4, 4, 5, 5 };
  /**
   * Maps an entry to its group from 0 to 5; entries 14 to 17 belong to no group (-1).
   */
  public static final byte[] imageGroupMap = { 0, 1, 2, 2, 2, 3, 3, 3, 3, 3, 3, 4, 4, 4, -1, -1, -1, -1, 5, 5 };
  /**
   * Each value is the first index in imageGroupMap that holds that group: group 3 starts at 5 and
   * runs through 10, because group 4 starts at 11.
   */
  public static final byte[] groupOffsets = { 0, 1, 2, 5, 11, 18 };
  public static int imageCount;
  public static short[] groupSizes = new short[6];
  public static short[][][] groupFrames = new short[6][][];
  public static int[] groupWidths = new int[6];
  public static int[] groupHeights = new int[6];
  public static int mapWidth;
  public static int mapHeight;
  public static short[][] mapData;
  public static int mapRows;
  public static int mapColumns;
  public static int mapOffset;
  public static byte[] playerBox = { 11, 15 };
  public static byte[] enemyBox = { 25, 22 };
  public static byte[] bulletBox = { 25, 26 };
  public static String levelFile = "/level_editor1.bin";
  public static short levelIndex;
  public static short maxObjects = 50;
  public static short objectCount;
  /**
   * Sized from maxObjects when the class loads (50 entries); changing maxObjects later does not
   * resize this array.
   */
  public static short[] objectIds = new short[maxObjects];
  public static short[][] objectData = new short[200][16];
  public static final byte[] objectLimits = { 50, 30, 2, 1, 30, 30, 20, 30 };
  public static Sprite[][] spriteGroups;
  public static short[] spriteCounts;
  public static byte[] spriteTypes;
  public static Sprite[][] enemyGroups;
  public static int spriteIndex = 0;
  public static Sprite playerSprite;
  public static short playerX;
  public static short playerY;
  public static long lastShotTime = 0L;
  public static final byte[][][] weaponStats = { { { 44, 9, 12, 2 }, { 45, 17, 12, 2 }, { 46, 19, 22, 3 } },
    { { 44, 9, 12, 2 }, { 47, 13, 12, 3 }, { 48, 19, 17, 4 } }, { { 44, 9, 12, 2 }, { 48, 19, 17, 4 }, { 49, 19, 17, 5 } } };
  public static byte energyLevel = 70;
  public static final byte[][] hitBounds = { { -19, 19, -10, 15 }, { -20, 20, -20, 20 }, { -8, 8, -8, 14 } };
  public static boolean firePressed = false;
  public static boolean bombPressed = false;
  public static boolean playerHit = false;
  public static int targetX;
  public static int targetY;
  public static int targetWidth;
  public static int targetHeight;
  /**
   * Seeded from the clock, so the sequence differs from one run to the next.
   */
  public static Random random = new Random(System.currentTimeMillis());
  public static short[] speedLevels = { 70, 75, 80, 85, 90 };
  public static byte speedIndex;
  public static byte speedStep;
  public static int lives;
  public static int bombs;
  public static int kills;
  public static int hits;
  public static int shots;
  public static int bonusPoints;
  public static int distance;
  public static short cameraX;
  public static short cameraStep;
  public static short scrollDelay;
  public static short scrollCounter;
  public static short[] weaponAmmo = new short[3];
  public static short currentWeapon;
  public static short weaponTimer;
  public static int bonusTimer = 0;
  public static boolean bonusShown = false;
  public static final int[] explosionImages = { 28, 29 };
  public static int explosionFrame = 0;
  public static int explosionTimer = 0;
  public static int menuIndex;
  public static final byte[] menuItems = { 1, 10, 2, 12, 11, 4, 3, -1 };
  /**
   * Counts all 8 entries, including the trailing -1.
   */
  public static final int menuItemCount = menuItems.length;
  public static int menuSelection = 0;
  public static boolean menuVisible = true;
  public static boolean menuOpen = false;
  public static boolean menuLocked = false;
  public static int menuOffset = 0;
  public static boolean upPressed;
  public static boolean downPressed;
  public static boolean leftPressed;
  public static int textX;
  public static int textY;
  public static int textWidth;
  public static Image bannerImage = Image.createImage(128, 27);
  public String message;
  public Sib midlet;
  public static int loadProgress = 0;
  public static Image splashImage = null;
  public static Image loadingImage = null;
  public static Image titleImage = null;
  // x, y, width, height of each glyph in the large font image
  public static byte[] largeGlyphRects = { 0, 0, 5, 1, 0, 0, 5, 16, 73, 61, 5, 10, 78, 61, 7, 12, 5, 0, 6, 16, 11, 0, 9, 16, 20, 0,
    9, 16, 29, 0, 9, 16, 38, 0, 9, 16, 47, 0, 9, 16, 56, 0, 9, 16, 65, 0, 9, 16, 0, 16, 9, 16, 9, 16, 9, 16, 18,
    16, 8, 16, 26, 16, 8, 16, 34, 16, 9, 16, 43, 16, 9, 16, 52, 16, 5, 16, 0, 0, 1, 1, 0, 0, 1, 1, 57, 16, 8,
    16, 65, 16, 10, 16, 75, 16, 9, 16, 0, 32, 9, 16, 9, 32, 9, 16, 0, 0, 1, 1, 18, 32, 9, 16, 27, 32, 9, 16, 36,
    32, 9, 16, 45, 32, 9, 16, 54, 32, 9, 16, 0, 0, 1, 1, 0, 0, 1, 1, 63, 32, 9, 16, 72, 32, 9, 16, 74, 0, 9, 16,
    81, 35, 5, 13, 0, 48, 9, 13, 0, 0, 1, 1, 9, 48, 9, 13, 18, 48, 9, 13, 27, 48, 8, 13, 35, 48, 8, 13, 43, 48,
    9, 13, 52, 48, 9, 13, 61, 48, 5, 13, 66, 48, 8, 13, 0, 0, 1, 1, 74, 48, 8, 13, 0, 61, 10, 13, 10, 61, 9, 13,
    19, 61, 9, 13, 28, 61, 9, 13, 0, 0, 1, 1, 37, 61, 9, 13, 46, 61, 9, 13, 55, 61, 9, 13, 64, 61, 9, 13 };
  /**
   * Byte ranges inside sound.bin. Track n spans soundOffsets[n] up to soundOffsets[n + 1], so
   * valid tracks are 0..6. The last entry matches the 7416-byte read buffer.
   */
  public static short[] soundOffsets = { 0, 153, 354, 1201, 1357, 1697, 3404, 7416 };
  public int soundIndex;
  public byte[] soundData;
  public static boolean soundLoaded = false;
  private int currentSound = -1;
  public static boolean resourcesLoaded = false;
  public static long pauseStart;
  public static long keysHeld = 0L;
  public static int frameCount = 0;
  public static int fps = 0;
  public static boolean fpsVisible = false;
  public static int shakeIndex = 0;
  public static final byte[] shakeOffsets = { 3, 2, 1, 1, 0, 0, 0, 0, 0, 0, 0, 1, 1, 2, 3 };
  public static int shakeTimer = 0;
  public static int beamTimer = 0;
  public static int flashColor = 0;
  public static Image flashImage = null;
  public static int nameCursor;
  public static int nameIndex = 0;
  public static int nameBlink;
  public static char[] playerInitials = new char[3];
  public static int entryRank = 0;
  public static int entryScore = 0;
  public static int entryLevel;
  public static long blinkTime = 0L;
  public static int blinkState = 0;
  public static int keyDelay = 0;
  public static int keyRepeat = 0;
  public static final byte[] charWidths = { 4, 3, 5, 7, 7, 8, 7, 4, 5, 5, 7, 7, 4, 5, 3, 6, 7, 4, 7, 7, 7, 7, 7, 7, 7, 7, 3,
    4, 7, 5, 7, 6, 8, 7, 7, 7, 7, 7, 7, 7, 7, 5, 6, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 4, 6, 4, 7,
    8, 4, 7, 7, 7, 7, 7, 6, 7, 7, 3, 4, 7, 3, 7, 7, 7, 7, 7, 7, 7, 5, 7, 7, 7, 7, 7, 7, 5, 8, 5, 6, 8 };
  public int textOffset = 0;
  public static int lastDrawnX = -1;
  public static int lastDrawnY = -1;
  public static int lastDrawnId = -1;
  public static Graphics screenGraphics;
  public static Font font;
  public static short lineHeight = 20;
	public static Image	frameImages[];
	public static long	keyState			= 0;
	public static long	keysHeldBefore				= 0;
	public static long	keysReleased		= 0;
	private static int	keysDown		= 0;
	public static int	gameState			= 77;
	public static final String[] highScoreNames = new String[5];
	public static int	scrollPosition;
	public static int	scrollSpeed;
	public static int	countC;
	public static short	recordIndex;
	
	
	public static short	score2;
	public static short	segmentCount;
	public static short	spawnTimer;
	public static short	currentLevel;
	public static short	currentStage		= -1;
	/**
	 * The background is drawn once into this 128x128 buffer.
	 */
	public static Image	backBuffer			= Image.createImage( 128, 128 );
	public static boolean backgroundDirty;
	public static final short[] secondStageImageList = { 4, 33, 3, 25, 0, 28, 13, 14, 44, 45, 46, 47, 48, 49, 12, 8, 2, 32, 35,
			29, 21, 22, 38 };
	public static final short stageImageLists[][] =
	{firstStageImages, secondStageImageList, thirdStageImages, fourthStageImages, fifthStageImages, sixthStageImages, seventhStageImages, eighthStageImages, ninthStageImages, tenthStageImages
			, eleventhStageImages};
	// Level number and sub level (0 none, 1 A, 2 B)
	public static final byte stageNumbers[][] =
	{ {1, 1}, {1, 2}, {2, 1}, {2, 2}, {3, 0}, {4, 1}, {4, 2}, {5, 1}, {5, 2}, {6, 1}, {6, 2} };
	public static final short bandImages[] =
	{23, 35, 37, 36, 54, 10};
	public static final short gridOffsets[] =
	{0, 267, 534, 1313, 3873};                           // Grid1.bin
	/**
	 * Indexed by currentLevel, like stageNumbers and stageImageLists.
	 */
	public static final byte levelGridIndex[] =
	{0, 1, 2, 2, 2, 3, 3, 4, 4, 5, 5};                        // Map levels
																			// to
																			// grids
	public static final byte bandIndex[] =
	{0, 1, 2, 2, 2, 3, 3, 3, 3, 3, 3, 4, 4, 4, -1, -1, -1, -1, 5, 5};    // Map
																				// rows
																				// to
																				// bands
	public static final byte bandRowOffsets[] =
	{0, 1, 2, 5, 11, 18};                          // First row of each band
	public static int	currentImageIndex;
	public static short tileCounts[]           = new short[6];           // Tiles
																			// per
																			// grid
	public static short bandTiles[][][]        = new short[6][][];
	public static int	bandColumnCounts[]     = new int[6];
	public static int	bandRowCounts[]        = new int[6];
	public static int	currentColumns;
	public static int	currentRows;
	public static short currentGrid[][];
	public static int	tileWidth;
	public static int	tileHeight;
	public static int	tilesPerRow;
	public static String levelFilePath         = "/level_editor1.bin";
	public static short joystickInput;
	public static short levelWidth;
	public static short levelRowMap[]          = new short[maxObjects];
	public static short recordCount;
	/**
	 * A level may have at most 200 entity records of 16 fields.
	 */
	public static short entityGrid[][]         = new short[200][16];
	/**
	 * Sizes of each sprite pool. Group 3 holds only the player.
	 */
	public static final byte poolSizes[] =
	{50, 30, 2, 1, 30, 30, 20, 30};
	public static short groupCounts[];
	public static byte	countByRow[];
	public static Sprite activeActors[][];
	public static Sprite player;
	public static boolean autoFireEnabled            = false;
	public static boolean autoFireActive             = false;
	public static byte	playerMoveIndex;
	public static int	bombTimer;
	public static int	stageMedals;
	public static int	wingmanCount            = 0;
	public static boolean wingmenActive           = false;
	public static final int siberianFontSheets[] =
	{28, 29};
	public static boolean firstFrame           = true;
	public static boolean tutorialVisible;
	public static boolean inputEnabled;
	public static boolean stageBannerVisible;
	public static int	bannerX;
	public static int	bonus;
	public static int	bannerLine;
	public static int	tickCount              = 0;
	public static Image menuFontImage             = null;
	public static int	animationSeed;
	public static long lastTime = 0L;
	public boolean active = true;
	public static boolean started = false;
	public static boolean effectActive = false;
	public static long effectStartTime;
	public static short nextLevelTicks = 0;
	public static boolean pending = false;
	public static boolean invincible = false;
	public static boolean altFire = false;
	public static Image bulletImage;
	public static Image backgroundImage;
	public static boolean frameReady;
	public static int previousCameraRow;
	public static short segmentOffset;
	public static short previousSegment;
	public static short scrollRate;
	public static short movementSpeed;
	public static short tiltStreak;
	public static long frameTime = 0L;
	/**
	 * Each row is {min velX, max velX, min velY, max velY}, chosen by move index. Row 0 also
	 * bounds the exit flight. Enemies use the same rows as their arrival window.
	 */
	public static final byte[][] velocityLimits = {{-19, 19, -10, 15}, {-20, 20, -20, 20}, {-8, 8, -8, 14}};
	public static boolean shooting = false;
	public static int fireHoldTimer;
	public static int beamCharge;
	public static int beamWidth;
	public static short[] pickupThresholds = {70, 75, 80, 85, 90};
	public static byte weaponLevel;
	public static int megaBombs;
	public static int spareLives;
	public static int levelBonus;
	public static short levelProgress;
	public static short totalBonus;
	public static short levelTally;
	public static short levelTotal;
	public static short holdCounter;
	public static short[] hitTolerance = new short[3];
	public static short forcedVelocity;
	public static short invulnerableTimer;
	public static int gameOverFrames;
	public static int menuCursor = 0;
	public static long frameStamp = 0L;
	public static short lastCommand;
	public static final byte[][] bossMoveTable = {{-19, 19, -10, 15},
		{-20, 20, -20, 20},
		{-8, 8, -8, 14}};
    public static final byte[][] frameTable = {{3, 4, 5}, {2, 4, 6}, {1, 0, 7}};
    public static byte[] enemyWidths = {25, 22};

    public static boolean hudDirty = true;

    public static final short[] scoreTable = {5000, 4500, 4000, 3000, 2000, 1000};
    public static short pendingTurn;
    public static Image boatImage;
    public static boolean vibrateOn = true;
    public static long lastTick = 0L;
    private static int animationOffset = 0;
    public static final String[] messageLines = new String[5];
    public static final byte[][] POINT_PS = {{3, 4, 5}, {2, 4, 6}, {1, 0, 7}};
    public static final short[] AA_TABLE = {4, 33, 3, 25, 0, 28, 13, 14, 44, 45, 46, 47, 48, 49, 12, 8, 2, 32, 35, 29, 21,
            22, 38};
    public static final byte[] AA_TABLE_START = {0, 1, 2, 2, 2, 3, 3, 4, 4, 5, 5};
    /**
     * Parallel arrays indexed by the variant number in a record's field 4: frame, width and height.
     */
    public static byte[] enemyBitmaps = {11, 15};
    public static byte[] enemyHeights = {25, 26};
    public static int idCounter = 0;

    // [playerMoveIndex][weaponLevel][i] = frame, width, height, range factor
    public static final byte[][][] shotTypes = {{{44, 9, 12, 2}, {45, 17, 12, 2}, {46, 19, 22, 3}},
            {{44, 9, 12, 2}, {47, 13, 12, 3}, {48, 19, 17, 4}}, {{44, 9, 12, 2}, {48, 19, 17, 4}, {49, 19, 17, 5}}};
    private Player musicPlayer = null;
	public static int offsetY;
	public static int offsetX;
	public static Image gridImage;
	public static final byte[] bandTypes = { 0, 1, 2, 2, 2, 3, 3, 3, 3, 3, 3, 4, 4, 4, -1, -1, -1, -1, 5, 5 };
	public static byte baseDelay = 70;
	public static int loadPercent = 0;
	public int soundLength;
	public byte[] soundBytes;
	public static boolean musicPlaying = false;
	private int currentTrack = -1;
	public Graphics canvasGraphics;
	/**
	 * Every frame is composed here and then copied to the screen in paint.
	 */
	public static Image frameBuffer = Image.createImage(130, 130);
	
	public static long debriefFrames=0L;
	public static boolean halted=false;
	public static boolean waiting=false;
	public static Image baseImage;
	/**
	 * The four ranking arrays are parallel, indexed by table position 0 to 4.
	 */
	public static short stageType;
	// Horizontal offsets used to make the background wave while bombTimer is up
	public static final byte[] waveOffsets={20,19,19,17,16,14,11,9,6,3,0,-3,-6,-9,-11,-14,-16,-17,-19,-19,
	-19,-19,-19,-17,-16,-14,-11,-9,-6,-3,0,3,6,9,11,14,16,17,19,19};
	public static short[][][] levelBands=new short[6][][];
	public static int enemyCount;
	public static int shotDownCount;
	public static short medalTotal;
	// Menu state reached from each main menu entry
	public static final byte[] menuTargets={1,10,2,12,11,4,3,-1};
	/**
	 * Wrap bound for the menu cursor.
	 */
	public static final int menuTargetCount=menuTargets.length;
	public static boolean needsReload=false;
	public static boolean musicOn=false;
	public String rankText;
	public static int menuDelay=0;
	public static int blinkCounter=0;
	public static boolean gameOverSeen=false;
	public static int levelDoneFrames=0;
	// Rounds off the top of the beam
	public static final byte[] beamTopOffsets={3,2,1,1,0,0,0,0,0,0,0,1,1,2,3};
	public static int creditIndex=0;
	public static int controlIndex=0;
	public static Image baseDialog=null;
	public static int newScoreRow=0;
	public static int letterCursor;
	/**
	 * The three letters of the name being entered.
	 */
	public static char[] entryName=new char[3];
	public static int debriefTimer=0;
	public static int winCounter=0;
	public static int winScroll;
	public static int runFrames=0;
	public static int fontSize=-1;
	public static Graphics activeGraphics;
	public static short labelHeight=20;
    public static final byte[] defaultRanks = { 0, 2, 1, 2, 1, 0 };
    public static final String[] defaultNames = {
        "UAA", "TAA", "TAA", "TAZ", "TAZ", "UAA"
    };
    public static final int[] highScores = new int[5];
    public static final int[] highScoreLevels = new int[5];
    public static final int[] highScoreBonus = new int[5];

    // Set to 0 once a stored score record has been read
    public static int scoreRecordIndex = -1;

    public static long lastScrollTime;
  
  public GameCanvas(Sib midlet)
  {
    this.midlet = midlet;
    gameState = 77;
    paintPending = false;
    canvasGraphics = frameBuffer.getGraphics();
    initCanvas();
  }
  
  // The soft keys are game keys, so the canvas takes the whole screen.
  private void initCanvas()
  {
    setFullScreenMode(true);
    font = Font.getFont(64, 0, 8);
  }
  
  /**
   * Clears the timers and starts over at level 1, stage 1 with a score of 0; always returns 1.
   */
  public int resetGame()
  {
    elapsedTime = 0L;
    lastTickTime = 0L;
    pauseTime = 0L;
    lastFrameTime = 0L;
    frameCounter = 0;
    coverImage = loadImage(10);
    updateTileImage(5, 0);
    updateTileImage(34, 0);
    updateTileImage(44, 0);
    updateTileImage(1, 0);
    updateTileImage(20, 0);
    updateTileImage(29, 0);
    updateTileImage(0, 0);
    menuOffset = 0;
    updateTileImage(19, 0);
    menuVisible = true;
    level = 1;
    stage = 1;
    score = 0;
    // Resources load only on the first reset; later resets reuse them.
    if (!resourcesLoaded) {
      loadScores();
      loadSoundData();
    }
    resourcesLoaded = true;
    selectedIndex = -1;
    menuOffset = 0;
    return 1;
  }
  
  // Reads a little-endian 16-bit value
  public short readShort(InputStream stream)
    throws IOException
  {
    byte[] bs = new byte[2];
    new DataInputStream(stream).readFully(bs);
    // The low byte is masked to 0..255 and the high byte keeps its sign, so the result is signed:
    // bytes 0x34, 0x12 give 0x1234, and bytes 0x00, 0x80 give -32768.
    return (short)((short)(bs[0] & 0xff) | (short)(bs[1] << 8));
  }
  
  public short readByte(InputStream stream)
    throws IOException
  {
    byte[] bs = new byte[1];
    stream.read(bs);
    // The byte is sign-extended, so values 0x80 to 0xFF come back negative, unlike the low byte in
    // readShort.
    return bs[0];
  }
  
  // Reads until the buffer is full or the stream ends, and returns the number of bytes read
  public static int readUpTo(InputStream stream, byte[] buffer)
    throws IOException
  {
    int read = 0;
    int part;
    while ((part = stream.read(buffer, read, buffer.length - read)) > 0) {
      read += part;
    }
    return read;
  }
  
  // Reads a little-endian 32-bit value starting at the given offset
  public static int readInt(byte[] bs, int offset)
  {
    int value = 0;
    for (int i = 3; i >= 0; i--)
    {
      // Bytes are taken from offset+3 down to offset, so the last byte ends up most significant;
      // bytes 0x10, 0x00, 0x00, 0x00 give 16.
      value = (value << 8) + bs[i + offset];
      // A byte of 0x80 or above was added as a negative number; adding 256 restores its unsigned
      // value, so 0xFF counts as 255 rather than -1.
      if (bs[i + offset] < 0) {
        value += 256;
      }
    }
    return value;
  }
  
  // Loads the resource pack once: an entry count followed by the entry offsets
  public static int loadPack(String path)
  {
    // The pack loads only once; later calls return at once, whatever path they pass.
    if (indexData != null) {
      return 0;
    }
    // The pack is read into at most 35500 bytes, so the header and every entry must lie within that
    // many bytes.
    indexData = new byte[35500];
    try
    {
      // path.getClass() is String.class; the leading slash in the path makes the lookup absolute
      // rather than relative to that class's package.
      InputStream resourceAsStream = path.getClass().getResourceAsStream(path);
      readUpTo(resourceAsStream, indexData);
      resourceAsStream.close();
      // Header layout: a 32-bit entry count at byte 0, then one 32-bit offset per entry at bytes
      // 4, 8, 12 and so on.
      int count = readInt(indexData, 0);
      indexOffsets = new int[count];
      for (int i = 0; i < count; i++) {
        indexOffsets[i] = readInt(indexData, 4 * i + 4);
      }
    }
    catch (Exception e)
    {
      // indexData is already set when an error occurs, so later calls do not try to load again.
      e.printStackTrace();
    }
    // Always returns 0, whether or not loading succeeded.
    return 0;
  }
  
  public static Image loadImage(int index)
  {
    Image image = null;
    try
    {
      // Indexes 36, 37 and 38 come from standalone PNG files, not from the pack.
      if (index == 38) {
        image = Image.createImage("/Avion_tuploev_T_sh.png");
      } else if (index == 36) {
        image = Image.createImage("/siberian_foret_neige.png");
      } else if (index == 37) {
        image = Image.createImage("/siberian_sea.png");
        // A second, separate image is created so seaImage is set whenever index 37 is loaded.
        seaImage = Image.createImage("/siberian_sea.png");
      } else {
        // Entry data begins after the header, which is (count + 1) * 4 bytes: the count plus one
        // offset per entry. With count 3, entry 0 starts at byte 16 + indexOffsets[0]. Each length
        // is the next offset minus this one, so index must stay below count - 1.
        image = Image.createImage(indexData, indexOffsets[index] + (indexOffsets.length + 1) * 4, indexOffsets[index + 1] - indexOffsets[index]);
      }
    }
    catch (Exception e)
    {
      // Any failure, including an index outside the pack, sets gameState to 3 and returns null.
      gameState = 3;
      e.printStackTrace();
    }
    return image;
  }

	public void loadLevel( Graphics graphics )
		throws Exception
	{
		firstFrame = true;
		tickCount = 0;
		enabled = false;
		// Pools are built once. Later loads reset every group except group 3, which holds the
		// single player sprite, then re-register the player.
		if ( spriteGroups == null )
		{
			spriteGroups = new Sprite[poolSizes.length][];
			for ( int l1 = 0; l1 < poolSizes.length; l1++ )
			{
				spriteGroups[l1] = new Sprite[poolSizes[l1]];
				for ( int i2 = 0; i2 < poolSizes[l1]; i2++ )
					spriteGroups[l1][i2] = new Sprite();

			}

			groupCounts = new short[poolSizes.length];
			activeActors = new Sprite[9][];
			for ( int i1 = 0; i1 < 9; i1++ )
				activeActors[i1] = new Sprite[50];

			countByRow = new byte[9];
			player = spriteGroups[3][0];
			// The player is spawned only on the first load. Later loads keep the same sprite
			// object.
			spawnSimple( 3 );
		} else
		{
			for ( int j1 = 0; j1 < poolSizes.length; j1++ )
				if ( j1 != 3 )
				{
					groupCounts[j1] = 0;
					for ( int j2 = 0; j2 < poolSizes[j1]; j2++ )
						spriteGroups[j1][j2].dead = true;

				}

			for ( int k1 = 0; k1 < 9; k1++ )
			{
				countByRow[k1] = 0;
				for ( int k2 = 0; k2 < activeActors[k1].length; k2++ )
					activeActors[k1][k2] = null;

			}

			register( player );
		}
		InputStream inputstream = getClass().getResourceAsStream( levelFilePath );
		joystickInput = readShort(inputstream);
		int i = 0;
		i += 2;
		// Earlier levels are read only to reach the current one. Each block is a width, that many
		// row-map shorts, an entity count, then the entity records.
		for (int level = 0; level <= currentLevel; level++)
		{
		    int j;
		    if (level == currentLevel)
		    {
		        levelWidth = readShort(inputstream);
		        i += 2;
		        for (j = 0; j < levelWidth; j++)
		        {
		            levelRowMap[j] = readShort(inputstream);
		            i += 2;
		        }

		        recordCount = readShort(inputstream);
		        i += 2;
		    } else
		    {
		        levelWidth = readShort( inputstream );
		        i += 2;
		        for (j = 0; j < levelWidth; j++)
		        {
		            levelRowMap[j] = readShort( inputstream );
		            i += 2;
		        }

		        recordCount = readShort( inputstream );
		        i += 2;
		    }
		    int pos = 0;
		    if (level == currentLevel)
		    {
		        // Each entity record is 17 little-endian shorts. The first short is skipped and
		        // the other 16 fill one entityGrid row, so 10 records take 340 bytes. recordCount must
		        // not exceed the 200 rows of entityGrid.
		        byte buffer[] = new byte[recordCount * 17 * 2];
		        new DataInputStream( inputstream ).readFully( buffer );
		        for (j = 0; j < recordCount; j++)
		        {
		            pos += 2;
		            i += 2;
		            for (int lim = 0; lim < 16; lim++)
		            {
		                entityGrid[j][lim] = 
		                		(short)(buffer[pos] & 0xff | ( buffer[pos + 1] & 0xff ) << 8);
		                // Levels whose stageNumbers entry starts with 4 (levels 5 and 6) add 8 to
		                // field 6 when it is 64 or more.
		                if (stageNumbers[currentLevel][0] == 4 && lim == 6 && entityGrid[j][lim] >= 64)
		                    entityGrid[j][lim] = 
		                    		(short)(8 + ( buffer[pos] & 0xff | ( buffer[pos + 1] & 0xff ) << 8 ) );
		                pos += 2;
		                i += 2;
		            }

		        }

		    } else
		    {
		        inputstream.skip( recordCount * 17 * 2 );
		        i += recordCount * 17 * 2;
		    }
		}

		inputstream.close();
		for (int tile_index = 0; tile_index < stageImageLists[currentLevel].length; tile_index++)
		    updateTileImage(stageImageLists[currentLevel][tile_index], 0);
		// Image 0, in every stage's list, holds the pieces of the player's shots (44 to 49).
		spriteSheet = frameImages[0];

		loadTileGrid();
		bonus = 0;
		int k2 = -1;
		int i3 = -1;
		for (int row = 0; row < recordCount; row++)
		    if (entityGrid[row][2] == 200)
		    {
		        if (k2 == -1)
		            k2 = row;
		        i3 = row;
		    }

		if (k2 != -1 && i3 != -1)
		{
		    // Distance between the first and last records whose field 2 is 200, with field 0
		    // counting 128 units each. Field 0 going from 1 to 3 and field 1 from 10 to 20 gives 2
		    // * 128 + 10 = 266. Bonus stays 0 when no such record exists.
		    bonus = ( entityGrid[i3][0] - entityGrid[k2][0] ) * 128 + entityGrid[i3][1] - entityGrid[k2][1];
		}
		recordIndex = 0;
		segmentCount = 0;
		spawnTimer = 0;
		score2 = levelRowMap[0];
		scrollPosition = 0;
		countC = 0;
		scrollSpeed = 0;
		wingmanCount = 0;
		bannerX = 0;
		bannerLine = 0;
		wingmenActive = false;
		bombTimer = 0;
		player.phase = 0;
		tutorialVisible = false;
		stageBannerVisible = false;
		inputEnabled = true;
		enemyCount = 0;
		shotDownCount = 0;
		stageMedals = 0;
		// Level 4 never uses autofire. Other levels follow autoFireEnabled.
		if (currentLevel == 4)
		    autoFireActive = false;
		else
		    autoFireActive = autoFireEnabled;
		// Stays in 0 to 2 while the sum is not negative.
		animationSeed = (playerMoveIndex + randomRange(1, 2)) % 3;
		currentStage = currentLevel;
		short spawnParams[] = new short[16];
		if (currentLevel == 0)
		{
		    // The boss spawn copies a fixed entity row of this level, then overrides selected
		    // fields.
		    System.arraycopy(entityGrid[21], 0, spawnParams, 0, spawnParams.length);
		    spawnParams[3] = 1;
		    spawnParams[6] = -200;
		    spawnParams[8] = 0;
		    spawnFromTable(10100, spawnParams);
		}
		if (currentLevel == 1)
		{
		    System.arraycopy(entityGrid[53], 0, spawnParams, 0, spawnParams.length);
		    spawnParams[6] = -200;
		    spawnParams[7] = 200;
		    spawnParams[8] = 0;
		    spawnParams[9] = 0;
		    spawnFromTable(10200, spawnParams);
		}
		if (currentLevel == 2)
		{
		    System.arraycopy(entityGrid[20], 0, spawnParams, 0, spawnParams.length);
		    spawnParams[6] = -200;
		    spawnParams[7] = 200;
		    spawnParams[8] = 0;
		    spawnFromTable(400, spawnParams);
		}
		bossDefeated = false;
		bossFight = false;
		flashing = false;
		activeSprite = null;
		inputstream = null;
	}

	public void loadTileGrid()
		throws Exception
	{
		backgroundDirty = true;
		for ( int i = 0; i < bandTiles.length; i++ )
			if ( currentLevel != 5 || i != 2 )
				bandTiles[i] = (short[][]) null;

		int j = levelGridIndex[currentLevel];
		if ( backgroundDirty && bandTiles[j] == null )
		{
			InputStream inputstream = getClass().getResourceAsStream( "/grid1.bin" );
			// An offset of 0 means the grid starts at the beginning of the file.
			if ( gridOffsets[j] > 0 )
				inputstream.skip( gridOffsets[j] );
			// Header layout: one skipped byte, tile width, tile height, 16-bit tile count, one
			// skipped byte, then 16-bit column and row counts. All multi-byte values are low byte
			// first.
			inputstream.skip( 1L );
			tileWidth = readByte( inputstream );
			tileHeight = readByte( inputstream );
			System.out.println( (new StringBuffer()).append( "tile_x : " ).append( tileWidth ).append(
					"tile_y" ).append( tileHeight ).toString() );
			tileCounts[j] = (short) ( readByte( inputstream ) & 0xff );
			tileCounts[j] |= (short) ( ( readByte( inputstream ) & 0xff ) << 8 );
			System.out.println( (new StringBuffer()).append( "nb_tile[backload] " ).append( tileCounts[j] ).toString() );
			inputstream.skip( 1L );
			bandColumnCounts[j] = readByte( inputstream ) & 0xff;
			bandColumnCounts[j] |= ( readByte( inputstream ) & 0xff ) << 8;
			bandRowCounts[j] = readByte( inputstream ) & 0xff;
			bandRowCounts[j] |= ( readByte( inputstream ) & 0xff ) << 8;
			System.out.println( (new StringBuffer()).append( "grid_w[backload] : " ).append(
					bandColumnCounts[j] ).append( "grid_h[backload]" ).append( bandRowCounts[j] ).toString() );
			tilesPerRow = 32;
			// grid 3 stores two bytes per tile, the others one
			byte data[] = new byte[bandRowCounts[j] * bandColumnCounts[j] * ( j != 3 ? 1 : 2 )];
			new DataInputStream( inputstream ).readFully( data );
			bandTiles[j] = new short[bandRowCounts[j]][bandColumnCounts[j]];
			int k = 0;
			for ( int l = 0; l < bandRowCounts[j]; l++ )
			{
				for ( int i1 = 0; i1 < bandColumnCounts[j]; i1++ )
					if ( j == 3 )
					{
						bandTiles[j][l][i1] = (short) ( data[k] & 0xff | ( data[k + 1] & 0xff ) << 8 );
						k += 2;
					} else
					{
						bandTiles[j][l][i1] = (short) ( data[k] & 0xff );
						k++;
					}

			}

			inputstream.close();
		}
		if ( backgroundDirty )
		{
			// The band is chosen from the first row-map entry, so bandTiles for that band must
			// already be loaded.
			int k1 = bandIndex[levelRowMap[0]];
			currentImageIndex = bandImages[k1];
			debugText = (new StringBuffer()).append( "" ).append( currentImageIndex ).toString();
			currentColumns = bandColumnCounts[k1];
			currentRows = bandRowCounts[k1];
			currentGrid = bandTiles[k1];
			Graphics graphics = backBuffer.getGraphics();
			Image image = frameImages[currentImageIndex];
			if ( image == null )
				debugText = (new StringBuffer()).append( debugText ).append( " is null" ).toString();
			// tileHeight is read from the grid header. 128 / tileHeight rows fill the back buffer,
			// and a zero height would divide by zero.
			int j2 = 128 / tileHeight;
			for ( int i2 = 0; i2 < j2; i2++ )
			{
				// Screen rows are taken from the bottom of the band's grid upwards. With 16-pixel
				// tiles (8 rows on screen), 24 grid rows, row-map value 3 and band 2 starting at
				// row 2, this gives (3 - 2 + 1) * 8 = 16, so grid rows 8 to 15 are drawn.
				int l2 = i2 + currentRows - ( levelRowMap[0] - bandRowOffsets[k1] + 1 ) * j2;
				for ( int i3 = 0; i3 < currentColumns; i3++ )
				{
					// A clip the size of one cell makes the offset drawImage show only that tile
					// of the sheet.
					graphics.setClip( i3 * tileWidth, i2 * tileHeight, tileWidth, tileHeight );
					short tile = currentGrid[l2][i3];
					// The tile sheet is 32 tiles wide. Tile 70 comes from column 6, row 2.
					int j3 = ( tile % tilesPerRow ) * tileWidth;
					int k3 = ( tile / tilesPerRow ) * tileHeight;
					graphics.drawImage( image, i3 * tileWidth - j3, i2 * tileHeight - k3, 0 );
				}

			}
		}
	}

	public void keyPressed( int i )
	{
		lastKeyCode = i;
		keysDown = (int) ( keysDown | keyCodeToMask( i ) );
	}

	/**
	 * Repeats of key code -4 are ignored.
	 */
	public void keyRepeated( int i )
	{
		if ( keyCodeToMask( i ) == 16L )
			return;
		else
		{
			keysDown = (int) ( keysDown | keyCodeToMask( i ) );
			return;
		}
	}

	public void keyReleased( int i )
	{
		keysDown = (int) ( keysDown & ~keyCodeToMask( i ) );
	}

	private long keyCodeToMask( int i )
	{
		switch ( i )
		{
		// These three codes share one bit.
		case -26:
		case 20:
		case -20:
			return 1048576L;

		case -1:
			return 32L;

		case -4:
			return 16L;

		case -60:
			return 2L;

		case -59:
			return 1L;

		case -61:
			return 4L;

		case -62:
			return 8L;

		case 49: // '1'
			return 256L;

		case 50: // '2'
			return 512L;

		case 51: // '3'
			return 1024L;

		case 52: // '4'
			return 2048L;

		case 53: // '5'
			return 4096L;

		case 54: // '6'
			return 8192L;

		case 55: // '7'
			return 16384L;

		case 56: // '8'
			return 32768L;

		case 57: // '9'
			return 65536L;

		case 48: // '0'
			return 131072L;

		case 42: // '*'
			return 262144L;

		case 35: // '#'
			return 524288L;
		}
		// Unmapped keys give 0, so pressing or releasing them changes no bits.
		return 0L;
	}

	public static void updateKeyState()
	{
		keysHeldBefore = keysHeld;
		// Bits set now but not at the last update are new presses. Bits set then but not now are
		// releases. With last 0b11 and now 0b10, nothing is pressed and 0b01 is released.
		keyState = ~keysHeld & keysDown;
		keysReleased = keysHeld & ~keysDown;
		keysHeld = keysDown;
		// Clears bit 16 (key code -4) after every update, so that key counts as one press.
		// keyRepeated never sets it again while the key is held.
		keysDown &= -17;
	}

	public static void drawSprite( Graphics graphics, int imageIndex, int x, int y, int clip_x,
		int clip_y, int clip_w, int clip_h )
	{
		try
		{
			// Exceptions are printed and swallowed, so one bad frame index does not stop the rest
			// of the drawing.
			drawImagePart( graphics, frameImages[imageIndex], x, y, clip_x, clip_y, clip_w, clip_h );
		} catch ( Exception exception )
		{
			exception.printStackTrace();
		}
	}

	public static void drawImagePart( Graphics graphics, Image image, int x, int y, int clip_x,
		int clip_y, int clip_w, int clip_h )
	{
		// In state 5 both the clip and the image move down by offsetY.
		if ( gameState == 5 )
		{
			graphics.setClip( x, y + offsetY, clip_w, clip_h );
			graphics.drawImage( image, x - clip_x, ( y - clip_y ) + offsetY, 0 );
		} else
		{
			// The clip set here stays on the Graphics after the call.
			graphics.setClip( x, y, clip_w, clip_h );
			graphics.drawImage( image, x - clip_x, y - clip_y, 0 );
		}
	}

	public static void drawSiberianText( Graphics graphics, String string, int x, int y, int align )
	{
		// A failed load leaves fontImage null, so it is retried on the next call.
		if ( fontImage == null )
			try
			{
				fontImage = Image.createImage( "/Typo_siberian_2.png" );
			} catch ( Exception ignored )
			{
			}
		int j = x;
		for ( int k = 0; k < string.length(); k++ )
		{
			int l = string.charAt( k );
			if ( align == 0 )
			{
				// Digit mode draws only '0' to '9'. Other characters are clamped into that range,
				// and every glyph advances a fixed 8 pixels.
				int digit = clamp( l, 48, 57 ) - 48;
				drawSprite( graphics, siberianFontSheets[align], x + k * 8, y, 0, digit * 8, 8, 8 );
			} else if ( align == 1 )
			{
				// Code 169 uses its own glyph in the main sheet.
				if ( l == 169 )
				{
					drawSprite( graphics, siberianFontSheets[align], j, y, 24, 240, 8, 12 );
					j += 8;
				} else if ( l == 161 || l == 191 || l == 201 || l == 223 || l == 224 || l == 228
						|| l == 232 || l == 233 || l == 234 || l == 237 || l == 241 || l == 243
						|| l == 251 || l == 252 || l == 191 )
				{
					// accented glyphs come from the separate font image
					switch ( l )
					{
					case 161:
						// Accented glyphs are 15 pixels tall and drawn 3 pixels higher, so they
						// line up with the 12-pixel glyphs.
						drawImagePart( graphics, fontImage, j, y - 3, 0, 0, 8, 15 );
						j += 3;
						break;

					case 201:
						drawImagePart( graphics, fontImage, j, y - 3, 8, 0, 8, 15 );
						j += 7;
						break;

					case 223:
						drawImagePart( graphics, fontImage, j, y - 3, 16, 0, 8, 15 );
						j += 7;
						break;

					case 224:
						drawImagePart( graphics, fontImage, j, y - 3, 24, 0, 8, 15 );
						j += 7;
						break;

					case 228:
						drawImagePart( graphics, fontImage, j, y - 3, 0, 15, 8, 15 );
						j += 7;
						break;

					case 232:
						drawImagePart( graphics, fontImage, j, y - 3, 8, 15, 8, 15 );
						j += 7;
						break;

					case 233:
						drawImagePart( graphics, fontImage, j, y - 3, 16, 15, 8, 15 );
						j += 7;
						break;

					case 234:
						drawImagePart( graphics, fontImage, j, y - 3, 24, 15, 8, 15 );
						j += 7;
						break;

					case 237:
						drawImagePart( graphics, fontImage, j, y - 3, 0, 30, 8, 15 );
						j += 4;
						break;

					case 241:
						drawImagePart( graphics, fontImage, j, y - 3, 8, 30, 8, 15 );
						j += 7;
						break;

					case 243:
						drawImagePart( graphics, fontImage, j, y - 3, 16, 30, 8, 15 );
						j += 7;
						break;

					case 251:
						drawImagePart( graphics, fontImage, j, y - 3, 24, 30, 8, 15 );
						j += 7;
						break;

					case 252:
						drawImagePart( graphics, fontImage, j, y - 3, 0, 45, 8, 15 );
						j += 7;
						break;

					case 191:
						drawImagePart( graphics, fontImage, j, y - 3, 16, 45, 8, 15 );
						j += 7;
						break;
					}
				} else
				{
					// The sheet has four 8-pixel columns of 24 glyphs each, 12 pixels tall. 'A'
					// (33 after the shift) is in column 8 at y = 33 * 12 - 288 = 108.
					l -= 32;
					if ( l < 24 )
						drawSprite( graphics, siberianFontSheets[align], j, y, 0, l * 12, 8, 12 );
					else if ( l < 48 )
						drawSprite( graphics, siberianFontSheets[align], j, y, 8, l * 12 - 288, 8, 12 );
					else if ( l < 72 )
						drawSprite( graphics, siberianFontSheets[align], j, y, 16, l * 12 - 576, 8, 12 );
					else
						drawSprite( graphics, siberianFontSheets[align], j, y, 24, l * 12 - 864, 8, 12 );
					// The advance width comes from charWidths, indexed like the glyph.
					j += charWidths[l];
				}
			}
		}

	}

	public static void drawMenuText( Graphics graphics, String string, int x, int y, int align )
	{
		if ( menuFontImage == null )
			try
			{
				menuFontImage = Image.createImage( "/font_menu.png" );
			} catch ( Exception ignored )
			{
			}
		int j = string.length() - 1;
		int k = x;
		int l = x + textWidth( string );
		int extra = 0;
		for ( int i = 0; i < string.length(); i++ )
		{
			int ch = string.charAt( i );
			int chReverse = string.charAt( j );
			// Letters map to A = 0. '.', space, 'Z' and the listed accented capitals use fixed
			// glyph slots.
			if ( ch == 46 )
				ch = 25;
			else if ( ch == 201 )
				ch = 26;
			else if ( ch == 212 )
				ch = 27;
			else if ( ch == 218 )
				ch = 28;
			else if ( ch == 220 )
				ch = 29;
			else if ( ch == 32 )
				ch = 24;
			else if ( ch == 90 )
				ch = 23;
			else
				ch -= 65;
			if ( chReverse == 46 )
				chReverse = 25;
			else if ( chReverse == 201 )
				chReverse = 26;
			else if ( chReverse == 212 )
				chReverse = 27;
			else if ( chReverse == 218 )
				chReverse = 28;
			else if ( chReverse == 220 )
				chReverse = 29;
			else if ( chReverse == 32 )
				chReverse = 24;
			else if ( chReverse == 90 )
				chReverse = 23;
			else
				chReverse -= 65;
			if ( align == 0 )
			{
				// frameRects holds four values per glyph: source x, source y, width and height.
				int srcX = frameRects[ch * 4];
				int srcY = frameRects[ch * 4 + 1];
				int width = frameRects[ch * 4 + 2];
				int height = frameRects[ch * 4 + 3];
				drawImagePart( graphics, menuFontImage, k, y, srcX, srcY, width, height );
				k += frameRects[ch * 4 + 2] - 2;
			} else if ( align == 1 )
			{
				// right-aligned: walk the string backwards from the right edge
				if ( j == string.length() - 1 )
					l -= frameRects[chReverse * 4 + 2];
				else
					l -= frameRects[chReverse * 4 + 2] - 2;
				int srcX = frameRects[chReverse * 4];
				// The right-aligned glyph set sits 42 pixels lower in the font image.
				int srcY = frameRects[chReverse * 4 + 1] + 42;
				int width = frameRects[chReverse * 4 + 2];
				int height = frameRects[chReverse * 4 + 3];
				drawImagePart( graphics, menuFontImage, l, y, srcX, srcY, width, height );
			}
			j--;
		}

	}

	public static void drawTypoText( Graphics graphics, String string, int x, int y, int align )
	{
		if ( menuImage == null )
			try
			{
				menuImage = Image.createImage( "/typo.png" );
			} catch ( Exception ignored )
			{
			}
		int j = x;
		int k = 0;
		for ( int l = 0; l < string.length(); l++ )
		{
			int ch = string.charAt( l );
			if ( ch < 65 || ch == 193 )
				if ( ch == 32 )
					ch = 0;
				else if ( ch == 33 )
					ch = 1;
				else if ( ch == 39 )
					ch = 2;
				else if ( ch == 45 )
					ch = 3;
				else if ( ch == 193 )
					ch = 31;
				else if ( ch == 46 )
					ch = 32;
				else
					ch -= 45;
			else
				ch -= 55;
			// With align 1 every character is remapped. Letters use glyphs 28 entries further on
			// ('A' gives 38), while space stays 0 and '.' stays 32.
			if ( align == 1 && ( string.charAt( l ) != '.' || string.charAt( l ) != ' ' ) )
			{
				ch = string.charAt( l ) - 55 + 28;
				if ( string.charAt( l ) == ' ' )
					ch = 0;
				else if ( string.charAt( l ) == '.' )
					ch = 32;
			}
			// largeGlyphRects holds four values per glyph: source x, source y, width and height.
			int srcX = largeGlyphRects[ch * 4];
			int srcY = largeGlyphRects[ch * 4 + 1];
			int width = largeGlyphRects[ch * 4 + 2];
			int height = largeGlyphRects[ch * 4 + 3];
			drawImagePart( graphics, menuImage, j, y, srcX, srcY, width, height );
			// Glyphs overlap by 2 pixels.
			j += largeGlyphRects[ch * 4 + 2] - 2;
		}

	}

	/**
	 * Measures text drawn with the bitmap font. A to Y map to glyphs 0 to 24 by subtracting 'A'.
	 * The listed characters get fixed glyph slots. Any other character below 'A' gives a negative
	 * index and throws.
	 */
	public static int textWidth(String text) {
		int length = text.length();
		int width = 0;
		for (int index = 0; index < length; index++) {
			int symbolIndex = text.charAt(index);

			if (symbolIndex == 46) {
				symbolIndex = 25; // '.'
			} else if (symbolIndex == 201) {
				symbolIndex = 26; // 'É'
			} else if (symbolIndex == 212) {
				symbolIndex = 27; // 'Ô'
			} else if (symbolIndex == 218) {
				symbolIndex = 28; // 'Ú'
			} else if (symbolIndex == 220) {
				symbolIndex = 29; // 'Ü'
			} else if (symbolIndex == 32) {
				symbolIndex = 24; // ' '
			} else if (symbolIndex == 90) {
				symbolIndex = 23; // 'Z'
			} else {
				symbolIndex = symbolIndex - 65;
			}
			// Each glyph has four entries in frameRects, and entry 2 is its width.
			width += frameRects[symbolIndex * 4 + 2];
		}

		// Neighbouring glyphs overlap by 2 pixels. So two glyphs of width 8 measure 14. An empty
		// string returns 2, not 0.
		return width - 2 * (length - 1);
	}

	/**
	 * This loop never ends. While paused it spins on yield instead of sleeping.
	 */
	public void run() {
		long previousTime = 0L;
		// Run loop
		while (true) {
			if (paused) {
				Thread.yield();
				continue;
			}

			// Record time
			frameStamp = System.currentTimeMillis();

			// Update screen, but not if the game is paused.
			if (!paused) {
				repaint();
				serviceRepaints();
			}

			// serviceRepaints blocks until paint finishes, so this is the paint time of the frame.
			frameTime = System.currentTimeMillis() - frameStamp;
			// Slow down
			try {
				// The delay is fixed and not shortened by frameTime. So a frame takes paint time
				// plus 40 ms, at most 25 frames a second.
				Thread.sleep(40L);
			} catch (Exception e) {
			}
		} // End of run loop
	}


	public void startGameIfReady() {
		frameReady = false;

		if (gameState == 1) {
			gameState = 6;
			menuCursor = 0;
			keysHeldBefore = 0L;
			keyState = 0L;
			keysReleased = 0L;
			keysHeld = 0L;
			keysDown = 0;
		} else if (gameState == 5 && menuSelection == 5 || gameState == 9) {
			// && binds tighter than ||, so this is state 5 with option 5, or state 9 with any
			// option.
			exitRequested = true;
		}

	}


	// Returns a random number between min and max, inclusive
	public static int randomRange(int min, int max) {
		int result = random.nextInt();
		if (result < 0) {
			result = -result;
		}
		// max must be at least min. With max == min - 1 this divides by zero. randomRange(0, 128)
		// yields 0 to 128.
		return (result % (max - min + 1)) + min;
	}

	/**
	 * Returns 0 for positive, 1 for zero and 2 for negative. So 1 - signOf(x) is the usual sign:
	 * 1, 0 or -1.
	 */
	public static int signOf(int input) {
		return input > 0 ? 0 : input == 0 ? 1 : 2;
	}

	public static int clamp(int input, int min, int max) {
		if (input < min) {
			return min;
		}
		if (input > max) {
			return max;
		}
		return input;
	}

	/**
	 * Returns a direction code from 0 to 7. The steepness |y|*8/|x| picks 0 (18 or more over 8,
	 * about 2.4), 1 (3 to 18) or 2 (below 3). For x=4, y=4 the ratio is 8, giving 1. The signs
	 * then map it: x=4,y=4 gives 3, x=-4,y=4 gives 5, x=-4,y=-4 gives 7, and x=4,y=-4 stays 1.
	 */
	public static byte directionCode(int xc, int yc) {
		byte retVal = 0;

		// First determine the base direction based on the ratio of y diff to x
		// diff.
		if (xc == 0) {
			retVal = 0;
		} else {
			int ratio = Math.abs(yc) * 8 / Math.abs(xc);
			if (ratio >= 19) {
				retVal = 0;
			} else if (ratio < 19 && ratio >= 3) {
				retVal = 1;
			} else {
				retVal = 2;
			}
		}

		// Adjust for the signs of x and y.
		int xSign = 1 - signOf(xc);
		int ySign = 1 - signOf(yc);
		if (xSign < 0) {
			if (ySign > 0) {
				retVal += 4;
			} else {
				retVal = (byte) ((8 - retVal) % 8);
			}
		} else {
			if (ySign > 0) {
				retVal = (byte) (4 - retVal);
			}
		}

		// Return result
		return retVal;
	}

	/**
	 * Boxes are centre plus or minus the radii. Touching edges count as overlapping.
	 */
	public static boolean overlaps(Sprite s1, Sprite s2) {
		int x11 = s1.x - s1.hitW;
		int x12 = s1.x + s1.hitW;
		int y11 = s1.y - s1.hitH;
		int y12 = s1.y + s1.hitH;

		int x21 = s2.x - s2.hitW;
		int x22 = s2.x + s2.hitW;
		int y21 = s2.y - s2.hitH;
		int y22 = s2.y + s2.hitH;

		return x11 <= x22 && x21 <= x12 && y11 <= y22 && y21 <= y12;
	}


	/**
	 * Uses a fixed 23 by 21 window, inclusive, whatever the sprite sizes.
	 */
	public static boolean nearby(Sprite s1, Sprite s2) {
		int dx = s1.x - s2.x;
		if (dx < 0) {
			dx *= -1;
		}
		if (dx > 23) {
			return false;
		}
		int dy = s1.y - s2.y;
		if (dy < 0) {
			dy *= -1;
		}
		if (dy > 21) {
			return false;
		}
		return true;
	}


	public void updateWorld() {
		// Leave the level when the key is held in this mode
		if (autoPilot && (keysHeld & 0x40000L) != 0L) {
			player.phase = 2;
		}

		// ------- Off-screen scrolling ---------

		// Set previous rounded camera position
		previousCameraRow = scrollPosition >> 3;

		// Update camera based on the current offscreen zone header
		if (entityGrid[recordIndex][2] == 100) {
			scrollPosition += scrollRate;
		} else {
			scrollPosition += scrollRate;
		}

		// Save distance scrolled
		scrollSpeed = (scrollPosition >> 3) - previousCameraRow;

		// Load next zone if necessary
		if ((scrollPosition >> 3) > 128) {
			scrollPosition -= 1024;
			previousSegment = segmentCount;
			segmentCount++;
		}

		// Read all zones at the current position along the offscreen tunnel
		// that need to be inserted.
		if (recordIndex < recordCount) {
			if ((segmentCount == entityGrid[recordIndex][0] && (scrollPosition >> 3) >= entityGrid[recordIndex][1]) || segmentCount > entityGrid[recordIndex][0]) {

				// Column 5 is scaled in place on every pass that reads this entry.
				entityGrid[recordIndex][5] *= 16;

				// Types below 100 spawn. Types 100 and above change world settings.
				if (entityGrid[recordIndex][2] < 100) {
					spawnAnimation(entityGrid[recordIndex]);
				} else {
					switch (entityGrid[recordIndex][2]) {
						case 100:
							// scrollRate is added to scrollPosition every frame, so it sets the scroll
							// speed.
							scrollRate = entityGrid[recordIndex][9];
							break;
						case 101:
							scrollRate += entityGrid[recordIndex][9];
							break;
						case 110:
							// Stored one higher than the script value. The death check uses >
							// against these.
							hitTolerance[0] = (short) (entityGrid[recordIndex][10] + 1);
							hitTolerance[1] = (short) (entityGrid[recordIndex][11] + 1);
							hitTolerance[2] = (short) (entityGrid[recordIndex][12] + 1);
							break;
						case 120:
							pickupThresholds[0] = entityGrid[recordIndex][10];
							pickupThresholds[1] = entityGrid[recordIndex][11];
							pickupThresholds[2] = entityGrid[recordIndex][12];
							pickupThresholds[3] = entityGrid[recordIndex][13];
							pickupThresholds[4] = entityGrid[recordIndex][14];
							break;

						case 200:
							tutorialVisible = !tutorialVisible;
							break;
						case 201:
							stageBannerVisible = !stageBannerVisible;
							break;
						case 999:
							// This holds the script until the player is in control. The decrement
							// cancels the increment below, so the same entry is read again next
							// frame.
							if (player.phase == 1)
								player.phase = 2;
							else
								recordIndex--;
							break;
					}
				}

				recordIndex++;

				if (currentLevel == 3 && recordIndex == 44) {
					menuReady = false;
				}
			}
		}

		// Update all game elements
		updatePlayer();
		updateWingmen();
		updateHazards();

		runScriptedEvents();

		updateSprites();

		updateEffects();
		updateEnemyBullets();

		this.updatePickups();
		// Park the sprite off-screen
		if (activeSprite != null) {
			activeSprite.x = -200;
			activeSprite.y = 200;
			activeSprite.dx = 0;
		}
	}

	/**
	 * Phase 0 falls through to 6 and then to 7. A new game resets everything, a new level resets
	 * only the tallies, and both end by placing the player and entering phase 1.
	 */
	public void updatePlayer() {

		if ((keyState & 0x80000L) != 0L) {
			spareLives = 3;
		}


		// Different behaviour depending on player state
		switch (player.phase) {
			case  0: // CRAFT_INIT
				System.out.println("CRAFT_INIT:");
				player.health = 3; // Initial health
				levelProgress = 0;
				shotCooldown = 0;
				tiltStreak = 0;
				forcedVelocity = 0;
				player.frame = 0;
				shooting = false;
				fireHoldTimer = 0;
				beamCharge = 0;
				beamTimer = 0;
				// Fall through
			case  6: // CRAFT_NEWLEVEL
				System.out.println("CRAFT_NEWLEVEL:");
				levelTally = 0;
				levelTotal = 0;
				stageMedals = 0;
				wingmenActive = false;
				// Fall through
			case  7: // CRAFT_PRE_CONTROL
				System.out.println("CRAFT_PRE_CONTROL:");
				player.y = 117;
				player.x = 64;
				player.frame = 0;
				player.dx = 0;
				player.dy = 0;
				invulnerableTimer = 50;
				player.timer = 0;
				holdCounter = 0;
				player.phase = 1;
				break;

			case  1: // CRAFT_CONTROL
				System.out.println("CRAFT_CONTROL");
				// Initial countdown before taking control
				if (invulnerableTimer > 0) {
					invulnerableTimer--;
					if (player.bitmap == -1 || invulnerableTimer == 0) {
						player.bitmap = 5;
					} else {
						player.bitmap = -1;
					}
				} else if (player.timer > hitTolerance[playerMoveIndex]) {
					explodeAt(player.x, player.y);
					invulnerableTimer = 20;
					player.bitmap = -1;
					if (canFire) {
						effectStartTime = System.currentTimeMillis();
						effectActive = true;
					}
					player.phase = 4; // CRAFT_DIE
					break;
				}

				// A bomb needs no bomb already running (bombTimer 0) and one in stock. It clears groups
				// 4 and 5 and starts a 10-frame window.
				if (bombTimer == 0 && megaBombs > 0 && (keyState & 0x20020L) != 0L && (!altFire || (keyState & 0x40000L) == 0L)) {
					// Remove every active sprite of group 4
					short limit = groupCounts[4];
					int count = 0;
					Sprite s;
					for (int i = 0; i < spriteGroups[4].length && count < limit; i++) {
						s = spriteGroups[4][i];
						if (!s.dead) {
							clear(s);
							count++;
						}
					}


					// Remove every active sprite of group 5
					limit = groupCounts[5];
					count = 0;
					for (int i = 0; i < spriteGroups[5].length && count < limit; i++) {
						s = spriteGroups[5][i];
						if (!s.dead) {
							clear(s);
							count++;
						}
					}

					bombTimer = 10;

					--megaBombs;
					hudDirty = true;
				} else if (bombTimer == 0 && megaBombs <= 0 && (keyState & 0x40020L) != 0L && altFire && (keyState & 0x40000L) == 0L) {
				}

				// For the 10 bomb frames, each hittable group-0 sprite loses 16 health per frame,
				// 160 in all.
				if (bombTimer > 0) {
					// Damage hittable sprites of group 0
					int count = 0;
					Sprite s;
					for (int i = 0; i < spriteGroups[0].length && count < groupCounts[0]; i++) {
						s = spriteGroups[0][i];
						if (!s.dead) {
							if (s.firing) {
								s.health -= 16;
							}
							count++;
						}
					}
					tryExplodeAt(randomRange(0, 128), randomRange(0, 128));
				}

				// Overrides input and decays by 1 per frame, so 3 gives velX 3, 2, 1.
				if (forcedVelocity != 0) {
					player.dx = forcedVelocity;
					if (forcedVelocity > 0) {
						forcedVelocity--;
					} else if (forcedVelocity < 0) {
						forcedVelocity++;
					}
				} else {
					// Compute velocities
					if ((keysHeld & 0x4904L) != 0L) {
						if (player.dx < 0) {
							player.dx -= 15;
						} else {
							player.dx = -15;
						}
					} else if ((keysHeld & 0x12408L) != 0L) {
						if (player.dx > 0) {
							player.dx += 15;
						} else {
							player.dx = 15;
						}
					} else {
						player.dx = 0;
					}

					if ((keysHeld & 0x701L) != 0L) {
						if (player.dy < 0) {
							player.dy -= 15;
						} else {
							player.dy = -15;
						}
					} else if ((keysHeld & 0x1c002L) != 0L) {
						if (player.dy > 0) {
							player.dy += 15;
						} else {
							player.dy = 15;
						}
					} else {
						// With no vertical key, velY falls to 40% per frame, truncated: 15, 6, 2,
						// 0.
						player.dy = (short) ((player.dy * 4) / 10);
					}
				}


				// Clamp velocities
				player.dx = (short) clamp(player.dx,
						velocityLimits[playerMoveIndex][0],
						velocityLimits[playerMoveIndex][1]);
				player.dy = (short) clamp(player.dy,
						velocityLimits[playerMoveIndex][2],
						velocityLimits[playerMoveIndex][3]);

				shooting = false;
				// Under 4 held frames acts as a tap. Longer holds charge, and on release beamTimer
				// becomes beamCharge + 15. The charge is capped at 14, so beamTimer is at most 29.
				if (beamCharge < 4 && beamTimer == 0) {
					System.out.println("ban");

					// Accumulate
					if (keysHeldBefore == keysHeld && (keysHeld & 0x101000L) != 0L) {
						beamCharge++;
					}
					// Reset
					else {
						beamCharge = 0;
					}
					if ((keyState & 0x101000L) != 0L && !autoFireActive) {
						// Set to 9 and decremented below. A tap keeps fire on for 9 frames.
						fireHoldTimer = 10 - 1;
					}
					if (fireHoldTimer > 0 || autoFireActive) {
						shooting = true;
						fireHoldTimer--;
					}
				} else if ((keysReleased & 0x101000L) != 0L && beamTimer == 0) {
					// If accumulated over the limit then set to the limit
					if (beamCharge > 14) {
						beamCharge = 14;
					}
					beamTimer = beamCharge + 15;
					beamWidth = beamCharge;
				} else {
					// Reset and clear accumulated value
					fireHoldTimer = 0;
					if (beamTimer == 0) {
						beamCharge++;
					}
				}


				// ----------- Shooting ------------

				// Cooldown timer
				if (shotCooldown < 0) {
					if (shooting) {
						spawnChild(player, playerMoveIndex, weaponLevel, 0);
						shotCooldown = 1;
					}
				} else {
					shotCooldown--;
				}

				// dx moves x and dy moves y. Positions step by (3p + v + 1)/3. For x=64 and dx=15
				// the new x is 69.
				player.x = (short) ((player.x * 3 + player.dx + 1) / 3);
				player.y = (short) ((player.y * 3 + player.dy + scrollSpeed / 3 + 1) / 3);

				// Clamp to playfield area
				player.x = (short) clamp(player.x, 12, 116);
				player.y = (short) clamp(player.y, 12, 116);

				break;

			case  2: // CRAFT_NEXT_LEVEL
				System.out.println("CRAFT_NEXT_LEVEL:");
				// The sound plays only on the first frame, while nextLevelTicks is still 0.
				if (nextLevelTicks == 0 && soundEnabled) {
					playSoundEffect(2, 1);
				}
				nextLevelTicks++;
				// Reset accumulator
				beamTimer = 0;
				beamCharge = 0;
				player.bitmap = 5;
				if (player.y < -20) {
					currentLevel++;
					menuSelection = 6;

					level = 0;
					gameState = 5;

					medalTotal += stageMedals;
				} else { // Flying off-screen after reaching the goal

					// Steer toward the vertical center
					if (player.x < 64) {
						player.dx += 2;
					} else if (player.x > 64) {
						player.dx -= 2;
					} else {
						player.dx = 0;
					}
					player.dx = (short) clamp(player.dx,
							velocityLimits[0][0],
							velocityLimits[0][1]);
					player.x = (short) ((player.x * 3 + player.dx + 1) / 3);

					// Accelerate off-screen
					if (player.dy > 0) {
						player.dy = -1;
					}
					player.dy--;
					player.y += player.dy;

				}
				break;

			case  3: // CRAFT_GO_CENTER
				System.out.println("CRAFT_GO_CENTER:");


				shotCooldown = 0;
				holdCounter = 0;
				beamTimer = 0;
				beamCharge = 0;

				if (Math.abs(64 - player.x) > 8) {
					if (player.x < 64) {
						player.x += 3;
					} else if (player.x > 64) {
						player.x -= 3;
					}
					player.dx = 0;
				} else {
					if (player.x < 64) {
						player.x++;
					} else if (player.x > 64) {
						player.x--;
					}
					player.dx = 0;
				}
				if (Math.abs(117 - player.y) > 8) {
					if (player.y < 117) {
						player.y += 4;
					} else if (player.y > 117) {
						player.y -= 4;
					}
					player.dy = 0;
				} else {
					if (player.y < 117) {
						player.y++;
					} else if (player.y > 117) {
						player.y--;
					}
					player.dy = 0;
				}

				break;

			case  4: // CRAFT_DIE
				System.out.println("CRAFT_DIE:");
				beamCharge = 0;
				beamTimer = 0;
				// Initial brief delay

				if (invulnerableTimer > 0) {
					invulnerableTimer--;
					player.bitmap = -1;
					break;
				}

				// Lose a life unless invincible
				if (!invincible) {
					spareLives--;
				}

				// Game over comes only when attacks drops below zero.
				if (spareLives >= 0) {
					// Respawn off-screen
					player.x = 64;
					player.dy = 24;
					player.y = 140;

					player.phase = 5; // CRAFT_REBORN

				} else {
					// Game over
					gameState = 7;
					gameOverFrames = 0;
					if (soundEnabled) {
						playSoundEffect(6, 1);
					}

				}

				break;

			case  5: // CRAFT_REBORN
				System.out.println("CRAFT_REBORN:");
				beamCharge = 0;
				beamTimer = 0;
				// Slides in 6 per frame from x=140 while blinking. The early return skips tilt and
				// the bomb countdown for that frame.
				if (player.y >= 117) {
					player.y -= 6;
					if (player.bitmap == -1) {
						player.bitmap = 5;
					} else {
						player.bitmap = -1;
					}
				} else {
					megaBombs = 1;
					hudDirty = true;
					player.bitmap = 5;
					if (weaponLevel > 0) {
						weaponLevel = 0; // Reset weapon level
					}
					player.phase = 7; // CRAFT_PRE_CONTROL
					return;
				}

				break;
		}

		// Rotate craft: X displacement determines rotation
		if (player.phase != 2) {
			// tiltStreak counts frames with dx keeping the same nonzero sign.
			if ((player.dx * movementSpeed) > 0) {
				tiltStreak++;
			} else {
				tiltStreak = 0;
			}
			movementSpeed = player.dx;
			if (player.dx == 0) {
				if (player.frame > 0) {
					player.frame--;
				} else if (player.frame < 0) {
					player.frame++;
				}
			} else {
				player.frame += player.dx < 0 ? -1 : 1;
			}
			// Tilt stays within plus or minus 2 until 11 such frames pass. After that it can pass
			// 6 and wrap to the other sign, which rolls the craft.
			if (tiltStreak < 11) {
				player.frame = (short) clamp(player.frame, -2, 2);
			}
			if (player.frame > 6) {
				player.frame = -6;
			}
			if (player.frame < -6) {
				player.frame = 6;
			}
		} else { // Flip while fading away
			player.frame += 1;
			if (player.frame > 6) {
				player.frame = -6;
			}
		}

		// Set player frame to show based on tilt
		player.frameX = (short) ((player.frame / 2 + 3) * player.width);

		player.frameY = 0;

		// Count down the bomb timer
		if (bombTimer > 0) {
			bombTimer--;
		}
	}

	/**
	 * Enemy phases: 0 approaches the player, 1 follows the player, 2 leaves the screen.
	 */
	public static void updateWingmen() {

		short limit = groupCounts[2];
		int count = 0;
		Sprite s;
		for (int i = 0; i < spriteGroups[2].length && count < limit; i++) {
			s = spriteGroups[2][i];

			if(s.dead) continue;

			count++;

			switch (s.phase) {
				case 0:
					if (player.phase != 1) {
						// A wingman leaves at once when the player is not in control.
						s.phase = 2;
						break;
					}

					if (s.timer != 0) {
						if (s.x < player.x + s.offsetX
								+ velocityLimits[player.moveIndex][0]) {
							s.dx++;
						} else if (s.x > player.x + s.offsetX
								+ velocityLimits[player.moveIndex][1]) {
							s.dx--;
						} else {
							s.dx *= 4;
							s.dx /= 5;
							// The timer holds two arrival flags. Its tens digit clears when y is
							// inside the window, and its units digit clears when x is. So 11
							// becomes 1 and then 0. At 0 the wingman follows for 80 frames.
							if (s.timer == 10 || s.timer == 11)
								s.timer -= 10;
						}
						if (s.dx > 0) {
							s.frame = 4;
						} else {
							s.frame = 2;
						}

						if (s.y < player.y + s.offsetY
								+ velocityLimits[player.moveIndex][2]) {
							s.dy++;
						} else if (s.y > player.y + s.offsetY
								+ velocityLimits[player.moveIndex][3]) {
							s.dy--;
						} else {
							s.dy *= 4;
							s.dy /= 5;
							if (s.timer == 11)
								s.timer = 10;
							else if (s.timer == 1)
								s.timer = 0;
						}

						s.dx = (short) clamp(s.dx,
								velocityLimits[player.moveIndex][0],
								velocityLimits[player.moveIndex][1]);
						s.dy = (short) clamp(s.dy,
								velocityLimits[player.moveIndex][2],
								velocityLimits[player.moveIndex][3]);

						s.x = (short) ((s.x * 3 + s.dx + 1) / 3);
						s.y = (short) ((s.y * 3 + s.dy + 1) / 3);
					} else {
						s.timer = 80;
						s.phase++;
					}

					break;

				case 1:
					// Do simple follow the player code.
					if (s.timer > 0 && player.phase == 1) {
						s.dx *= 3;
						// Velocity becomes (3v + distance to target)/4, easing toward the player's
						// position plus the offset.
						s.dx += player.x + s.offsetX - s.x;
						s.dx /= 4;
						s.dy *= 3;
						s.dy += player.y + s.offsetY - s.y;
						s.dy /= 4;
						s.x += s.dx;
						s.y += s.dy;
						s.frame = player.frame;

						// Fire
						if (shooting && shotCooldown < 0) {
							spawnChild(s, s.moveIndex, 0, s.velX);
						}
						s.timer--;
					} else {
						s.dy = 0;
						s.dx = 0;
						s.phase++;
					}
					break;

				case 2: // this code makes the wingmen go away
					// Fly off-screen and die
					s.dy--;
					s.y += s.dy;

					if (s.x > player.x) {
						s.dx++;
						s.frame = 4;
					} else {
						s.dx--;
						s.frame = 2;
					}

					s.x += s.dx;
					// Killed beyond 16 outside the 0 to 128 area. When the last one goes,
					// wingmenActive clears.
					if (s.x < -16 || s.x > 128 + 16 || s.y < -16 || s.y > 128 + 16) {
						clear(s);
						wingmanCount--;
						if (wingmanCount == 0)
							wingmenActive = false;
					}
					break;

			}


			// Cell 3*width is level flight. One width less or more shows the dx direction.
			s.frameX = (short) (3 * s.width);
			if (s.dx < 0) {
				s.frameX -= s.width;
			} else if (s.dx > 0) {
				s.frameX += s.width;
			}
		}
	}

	public static void updateHazards() {
		short limit = groupCounts[5];
		int count = 0;
		Sprite s;
		for (int i = 0; i < spriteGroups[5].length && count < limit; i++) {
			s = spriteGroups[5][i];
			if (!s.dead) {
				count++;

				if (s.y + (s.height / 2) < 0) {
					clear(s);
				} else if (s.x + (s.width / 2) < 0 || s.x - (s.height / 2) > 128) {
					clear(s);
				}
				// Hazards move left 10 per frame.
				s.y -= 10;
				s.x += s.dx;

			}
		}
	}

	// Runs the script entries of group 7: each one fires its command when its counter runs out.
	public static void runScriptedEvents() {
		short limit = groupCounts[7];
		int count = 0;
		// Dead slots are skipped and not counted, and the scan stops once groupCounts[7] live
		// entries have been seen.
		for (int index = 0; index < spriteGroups[7].length && count < limit; index++) {
			Sprite sprite = spriteGroups[7][index];
			if (sprite.dead) {
				continue;
			}
			count++;
			if (sprite.frame == 0) {
				lastCommand = sprite.scriptId;
				switch (sprite.script[2]) {
					case 0:
						flashing = true;
						spawnFromTable(10100, sprite.script);
						break;
					case 1:
						spawnFromTable(20100, sprite.script);
						break;
					case 2:
						spawnFromTable(30100, sprite.script);
						break;
					case 3:
						spawnFromTable(40100, sprite.script);
						break;
					case 4:
						spawnFromTable(50100, sprite.script);
						break;
					case 10:
						spawnFromTable(800, sprite.script);
						break;
					case 20:
						spawnSegment(null, (short) 0, (short) 0, sprite.script);
						break;
					case 21:
						spawnWave(sprite.script);
						break;
					case 22:
						spawnDrone(sprite.script);
						break;
					case 31:
						spawnFromTable(500, sprite.script);
						break;
					case 32:
						bossDefeated = true;
						spawnFromTable(400, sprite.script);
						break;
					case 40:
						spawnFromTable(60100, sprite.script);
						break;
					case 41:
						spawnFromTable(900, sprite.script);
						break;
					case 51:
						bossFight = true;
						spawnFromTable(10200, sprite.script);
						break;
					case 52:
						spawnFromTable(20200, sprite.script);
						break;
					case 53:
						spawnFromTable(30200, sprite.script);
						break;
					case 54:
						spawnFromTable(40200, sprite.script);
						break;
					case 55:
						spawnFromTable(50200, sprite.script);
						break;
					case 60:
						// If script[4] is outside 0..4, slotId stays 0 and spawnPickup is still
						// called with it.
						int slotId = 0;
						switch (sprite.script[4]) {
							case 0:
								slotId = 401;
								break;
							case 1:
								slotId = 101;
								break;
							case 2:
								slotId = 301;
								break;
							case 3:
								slotId = 201;
								break;
							case 4:
								slotId = 501;
								break;
						}
						spawnPickup(slotId, sprite.script[6], sprite.script[7], sprite.script[9]);
						break;
					case 70:
						spawnFromTable(600, sprite.script);
						break;
					case 80:
						spawnFromTable(700, sprite.script);
						break;
				}
				// Each firing uses up one of timer's shots; the entry is killed at zero, and
				// counter is still reloaded from script[10] afterwards.
				sprite.timer--;
				if (sprite.timer <= 0) {
					clear(sprite);
				}
				sprite.frame = sprite.script[10];
			} else {
				sprite.frame--;
			}
		}

	}

	public void updateSprites() {
		short limit = groupCounts[0];
		int count = 0;
		for (int index = 0; index < spriteGroups[0].length && count < limit; index++) {
			Sprite enemy = spriteGroups[0][index];
			if (enemy.dead) {
				continue;
			}
			count++;
			if (enemy.flashTimer > 0) {
				enemy.flashTimer--;
			}
			// Boss types 10200, 20200 and 30200 all reduce to kind 200 and are then told apart by
			// full type; other types ending in 200 get no movement here.
			short kind = (short) (enemy.type % 10000);
			if (kind == 100) {
				updateAircraft(enemy);
			} else if (kind == 300) {
				updateTurret(enemy);
			} else if (kind == 400) {
				updateGroundUnit(enemy);
			} else if (kind == 500) {
				updateTank(enemy);
			} else if (kind == 800) {
				updateChaser(enemy);
			} else if (kind == 600) {
				enemy.y += scrollSpeed;
			} else if (kind == 700) {
				updateEntityPhysics(enemy);
			} else if (kind == 200) {
				if (enemy.type == 10200) {
					updateBossOne(enemy);
				}
				if (enemy.type == 20200) {
					updateBossTwo(enemy);
				}
				if (enemy.type == 30200) {
					updateBossThree(enemy);
				}
			}
			// Offscreen means fully outside the 128x128 area, with 8 extra pixels allowed above;
			// nothing is removed while cooldown is running.
			if (enemy.collidable && enemy.flashTimer <= 0 && (enemy.x > 128 + enemy.width
					|| enemy.y > 128 + enemy.height
					|| enemy.x < -enemy.width || enemy.y < -enemy.height - 8)) {
				clear(enemy);
			}
			// Type 700 contact with the player is handled in updateEntityPhysics instead; level 8
			// exempts the player near the top once recordIndex reaches 55.
			if (player.phase == 1 && invulnerableTimer <= 0 && overlaps(enemy, player) && enemy.damage > 1 && enemy.type != 700 &&
					!(currentLevel == 8 && recordIndex >= 55 && player.y < 17)) {
				tryExplodeAt((player.x + enemy.x) / 2, (player.y + enemy.y) / 2);
				// A negative player.timer is left unchanged.
				if (player.timer >= 0) {
					player.timer++;
				}
				if (enemy.solid) {
					clear(enemy);
				}
			}
			boolean damaged = false;
			if (!enemy.dead && enemy.firing && enemy.x >= 0 && enemy.x <= 128 && enemy.y >= 0 && enemy.y <= 128) {
				short enemyLimit = groupCounts[5];
				int enemyCount = 0;
				for (int otherIndex = 0; otherIndex < spriteGroups[5].length && enemyCount < enemyLimit; otherIndex++) {
					Sprite other = spriteGroups[5][otherIndex];
					if (other.dead) {
						continue;
					}
					if (overlaps(other, enemy)) {
						// damage scales with how much of the target's width the shot covers
						int overlap = 0;
						int left = enemy.x - enemy.width / 2;
						int right = enemy.x + enemy.width / 2;
						int otherLeft = other.x - other.width / 2;
						int otherRight = other.x + other.width / 2;
						if (otherRight >= left && otherRight <= right) {
							if (otherLeft < left) {
								overlap = otherRight - left;
							} else {
								overlap = enemy.width;
							}
						} else if (otherLeft >= left && otherLeft <= right) {
							overlap = right - otherLeft;
						}
						// Example: shot x=50 width 20 spans 40..60, target x=58 width 10 spans
						// 53..63, overlap 60-53=7; with target health 10, damage is 10*7/20=3,
						// raised to the floor of 4. A zero enemy.width would throw here.
						int damage = other.health * overlap / enemy.width;
						if (damage <= 4) {
							damage = 4;
						}
						enemy.health -= damage;
						int centerX = (other.x + enemy.x) / 2;
						int centerY = (other.y + enemy.y) / 2;
						// Only the first hit in a frame spawns an effect at the contact point.
						if (!damaged) {
							tryExplodeAt(centerX, centerY);
						}
						damaged = true;
						clear(other);
					}
					enemyCount++;
				}
				if (beamTimer > 0 && beamFiring) {
					// Blast half-width is a quarter of beamWidth: 64 gives a reach of 16 on each
					// side of the player.
					int reach = beamWidth / 2 / 2;
					if (enemy.x + enemy.hitW >= player.x - reach
							&& player.x + reach >= enemy.x - enemy.hitW) {
						if (!damaged) {
							tryExplodeAt(enemy.x, enemy.y);
						}
						enemy.health -= 32;
					}
				}
			}
			// Zeroing points ensures the score is added only once even though health stays at or
			// below zero.
			if ((enemy.health <= 0) && (enemy.points > 0)) {
				score += enemy.points;
				enemy.points = 0;
				shotDownCount++;
			}
			if ((enemy.health <= 0) && (enemy.homing)) {
				if (enemy.type == 600) {
					spawnPickup(401, enemy.x, enemy.y, 0);
				} else {
					spawnRandomPickup(enemy.x, enemy.y);
				}
				explodeAt(enemy.x, enemy.y);
				clear(enemy);
			}
		}
	}

	public void updateBossOne(Sprite boss) {
		if (!bossFight) {
			boss.collidable = false;
		}
		boss.firing = false;
		switch (boss.phase) {
			case 0:
				if (boss.health > 0) {
					if (boss.timer == 0) {
						boss.firing = true;
					} else {
						// fire the children one after another, every velY ticks
						if (boss.velX <= 0) {
							// frame cycles 0..2, so children needs at least 3 entries; velX
							// counts down to the next shot and is reloaded from velY.
							if (!boss.children[boss.frame].dead) {
								boss.children[boss.frame].velX = -1;
								boss.children[boss.frame].cooldown = (short) (boss.velY * 2);
								boss.children[boss.frame].timer = -1;
							}
							boss.frame++;
							if (boss.frame > 2) {
								boss.frame = 0;
							}
							boss.velX = boss.velY;
						} else {
							boss.velX--;
						}

					}
					boss.x += boss.dx;
					boss.y += boss.dy;

					if (boss.y > 60 && boss.dy > 0) {
						boss.dy *= -1;
					} else if (boss.y < 60 - 28 && boss.dy < 0) {
						boss.dy *= -1;
					}
					if (boss.x > 85 && boss.dx > 0) {
						boss.dx *= -1;
					} else if (boss.x < 64 - 22 && boss.dx < 0) {
						boss.dx *= -1;
					}
				} else {
					boss.dy = 0;
					boss.phase = 10;
				}
				break;
			case 10:
				boss.firing = false;
				boss.y--;
				// dy serves as a tick counter during the death rise: the boss is removed only
				// after dy passes 99 and y is above -50.
				boss.dy += 2;
				tryExplodeAt(boss.x + randomRange(-24, 24), boss.y + randomRange(-24, 24));
				tryExplodeAt(boss.x + randomRange(-48, 48), boss.y + randomRange(-48, 48));
				// Without bossFight the death rise never ends in kill, and collidable was
				// cleared above, so the boss stays.
				if (bossFight) {
					player.y--;
					if (boss.dy <= 99 || boss.y >= -50) {
						player.phase = 3;
					} else {
						player.phase = 2;
						clear(boss);
					}
				}
				break;
		}
	}

	public void updateBossTwo(Sprite boss) {
		switch (boss.phase) {
			case 0:
				if (boss.timer > 2) {
					if (boss.reload <= 0) {
						// frame cycles 0..4, firing children in pairs 0..9; phase 1 later uses
						// 10 and 11, so children needs at least 12 entries.
						boss.children[boss.frame * 2].cooldown = 20;
						boss.children[boss.frame * 2].timer = -1;
						boss.children[boss.frame * 2 + 1].cooldown = 20;
						boss.children[boss.frame * 2 + 1].timer = -1;
						boss.frame++;
						if (boss.frame > 4) {
							boss.frame = 0;
						}
						boss.reload = boss.reloadTime;
					} else {
						boss.reload--;
					}

					if (boss.y > 31 && boss.dy > 0) {
						boss.dy *= -1;
					} else if (boss.y < 22 && boss.dy < 0) {
						boss.dy *= -1;
					}
					if (boss.x > 83 && boss.dx > 0) {
						boss.dx *= -1;
					} else if (boss.x < 109 - 64 && boss.dx < 0) {
						boss.dx *= -1;
					}

					// Position moves by dx/30 with rounding, so a step needs |dx| of about 15:
					// x=50, dx=15 gives (1500+15+15)/30=51, while dx=14 leaves 50 and dx=-15 also
					// leaves 50.
					boss.x = (short) ((boss.x * 30 + boss.dx + 15) / 30);
					boss.y = (short) ((boss.y * 30 + boss.dy + 15) / 30);
				} else {
					boss.reloadTime = 64;
					boss.reload = 5;
					boss.frame = 0;
					boss.dx = 1;
					boss.dy = 1;
					boss.velX = 0;
					boss.phase++;
				}
				break;
			case 1:
				if (boss.timer > 0) {
					// velX is set to -1 only once the boss has reached (64, 45); until then it
					// just walks there a pixel per tick.
					if (boss.velX != -1) {
						// move to the centre first, then start attacking
						if (boss.y < 45) {
							boss.y++;
						} else {
							boss.dy = 0;
						}
						if (boss.x > 64) {
							boss.x--;
						} else if (boss.x < 64) {
							boss.x++;
						} else {
							boss.dx = 0;
						}
						if (boss.dx == 0 && boss.dy == 0) {
							boss.dx = 1;
							boss.dy = 1;
							boss.velX = -1;
						}
					} else {
						if (boss.reload <= 0) {
							if (boss.frame != 10) {
								boss.frame = 10;
							} else {
								boss.frame = 11;
							}
							boss.children[boss.frame].frame = 3;
							boss.children[boss.frame].velX = 16;
							boss.children[boss.frame].cooldown = boss.reloadTime;
							boss.children[boss.frame].timer = -1;
							boss.reload = 64;
						} else {
							if (boss.children[boss.frame].direction < 4) {
								boss.children[boss.frame].velX++;
								if (boss.reload % 5 == 0) {
									boss.children[boss.frame].cooldown--;
									boss.children[boss.frame].timer = -1;
								}
							} else {
								// Once the current child reaches direction 4, the wait to the next
								// shot halves each tick.
								boss.reload /= 2;
							}
							boss.reload--;
						}

						if (boss.y > 44 && boss.dy > 0) {
							boss.dy = -1;
						} else if (boss.y < 39 && boss.dy < 0) {
							boss.dy = 1;
						}
						if (boss.x > 72 && boss.dx > 0) {
							boss.dx = -2;
						} else if (boss.x < 56 && boss.dx < 0) {
							boss.dx = 2;
						}
						if (player.phase == 1) {
							// Subtracting player.dx keeps the boss in place relative to the moving
							// player.
							boss.x = (short) ((boss.x * 30 + boss.dx - player.dx + 15) / 30);
						} else {
							boss.x = (short) ((boss.x * 30 + boss.dx + 15) / 30);
						}
						boss.y += boss.dy;
					}
				} else {
					boss.dy = 0;
					boss.phase = 9;
					boss.firing = true;
				}
				break;
			case 9:
				if (boss.health > 0) {
					boss.dy++;
					// Columns 2 and 3 of the boss's bossMoveTable row are the minimum and maximum
					// for dy.
					boss.dy = (short) clamp(boss.dy, bossMoveTable[playerMoveIndex][2], bossMoveTable[playerMoveIndex][3]);
					// Vertical step is about dy/3: y=20, dy=5 gives (60+5+1)/3=22. playerMoveIndex must
					// be 0..2 to index bossMoveTable.
					boss.y = (short) ((boss.y * 3 + boss.dy + 1) / 3);

					if (boss.y > 64 - 33 && boss.dy > 0) {
						boss.dy *= -1;
					} else if (boss.y < 25 - 32 && boss.dy < 0) {
						boss.dy *= -1;
					}
					if (boss.x > 20 + 64 && boss.dx > 0) {
						boss.dx = -1;
					} else if (boss.x < 64 - 20 && boss.dx < 0) {
						boss.dx = 1;
					}
					boss.x += boss.dx;
				} else {
					boss.dy = 0;
					boss.phase = 10;
					boss.firing = false;
				}
				break;
			case 10:
				boss.y--;
				boss.dy += 2;
				tryExplodeAt(boss.x + randomRange(-24, 24), boss.y + randomRange(-24, 24));
				tryExplodeAt(boss.x + randomRange(-48, 48), boss.y + randomRange(-48, 48));
				player.y--;
				if (!(boss.dy <= 99 || boss.y >= -50)) {
					player.phase = 2;
					clear(boss);
				} else {
					player.phase = 3;
				}

				break;
		}
	}

	public void updateBossThree(Sprite boss) {
		switch (boss.phase) {
			case 0:
				if (boss.health > 0) {
					if (player.phase == 1) {
						boss.x += boss.dx - player.dx / 8;
					} else {
						boss.x += boss.dx;
					}
					boss.y += boss.dy;
					if (boss.timer == 0) {
						boss.firing = true;
					} else {
						boss.firing = false;
					}
					if (boss.dy < 0 && boss.y % 11 == 0) {
						// Rising through a multiple of 11 re-arms fewer children the lower the
						// boss is: y=44 fires 7-2=5 (indices 0..4), y=11 fires all 7, so children
						// needs at least 7 entries.
						for (int z = 0; z < 7 - boss.y / 18; z++) {
							if (boss.children[z].direction < 9) {
								boss.children[z].cooldown = 60;
								boss.children[z].timer = -1;
							}
						}

					}
					if (boss.y > 64 && boss.dy > 0) {
						boss.dy *= -1;
					} else if (boss.y < 10 && boss.dy < 0) {
						boss.dy *= -1;
					}
					if (boss.x > 85 && boss.dx > 0) {
						boss.dx *= -1;
					} else if (boss.x < 64 - 22 && boss.dx < 0) {
						boss.dx *= -1;
					}
				} else {
					boss.dy = 0;
					boss.phase = 10;
				}
				break;
			case 10:
				boss.firing = false;
				tryExplodeAt(boss.x + randomRange(-24, 24), boss.y + randomRange(-24, 24));
				tryExplodeAt(boss.x + randomRange(-48, 48), boss.y + randomRange(-48, 48));
				player.y--;
				// This sequence never kills the boss; it keeps running each frame, setting
				// nextLevelTicks to 0 and player.phase to 2 once y is below -61.
				if (boss.y < -61) {
					nextLevelTicks = 0;
					player.phase = 2;
				} else {
					player.phase = 3;
				}
				boss.y--;
				break;
		}
	}

	public void updateEntityPhysics(Sprite sprite) {
		switch (sprite.phase) {
			case 1:
				sprite.velX = (short) clamp(sprite.velX, -32, 32);
				sprite.velY = (short) clamp(sprite.velY, -48, 48);
				// x moves by dx/12 rounded plus velX/17, so the clamp of 32 gives at most one
				// extra pixel sideways; velY up to 48 gives at most two extra pixels down, on top
				// of scrollSpeed.
				sprite.x = (short) ((sprite.x * 12 + sprite.dx + 6) / 12 + sprite.velX / 17);
				sprite.y = (short) ((sprite.y * 5 + sprite.dy) / 5 + sprite.velY / 17 + scrollSpeed);
				boolean flag = false;
				if (sprite.velX != 0 || sprite.velY != 0) {
					flag = true;
					// knock-back velocity decays towards zero
					if (sprite.velX > 0) {
						sprite.velX--;
					} else if (sprite.velX < 0) {
						sprite.velX++;
					}
					if (sprite.velY > 0) {
						sprite.velY--;
					} else if (sprite.velY < 0) {
						sprite.velY++;
					}
				}
				// Collisions are checked only once the rock's lower half is below the top edge.
				if (sprite.y + sprite.height / 2 > 0) {
					short otherLimit = groupCounts[0];
					int otherCount = 0;
					for (int otherIndex = 0; otherIndex < spriteGroups[0].length && otherCount < otherLimit; otherIndex++) {
						Sprite which = spriteGroups[0][otherIndex];
						if (which.dead) {
							continue;
						}
						if (sprite != which) {
							if ((which.type == 400 && overlaps(sprite, which))) {
								int midX = (which.x + sprite.x) / 2;
								int midY = (which.y + sprite.y) / 2;
								int damageFactor = 8;
								which.health -= damageFactor;

								if (midX > sprite.x) {
									sprite.velX -= 9;
								} else {
									sprite.velX += 9;
								}
								if (midY > sprite.y) {
									sprite.velY -= 6;
								} else {
									sprite.velY += 8;
								}

							} else if (which.type == 700 && nearby(sprite, which)) {
								// two rocks bounce off each other
								System.out.println("collision");
								which.velX += sprite.velX;
								which.velY += sprite.velY;
								if (which.x > sprite.x) {
									if (sprite.velX > 0) {
										sprite.velX *= -1;
									}
									sprite.velX -= 5;

									if (which.velX < 0) {
										which.velX *= -1;
									}
									which.velX += 1;
								} else {
									if (sprite.velX < 0) {
										sprite.velX *= -1;
									}
									sprite.velX += 5;
									if (which.velX > 0) {
										which.velX *= -1;
									}
									which.velX -= 1;
								}
								if (which.y > sprite.y) {
									if (sprite.velY > 0) {
										sprite.velY *= -1;
									}
									sprite.velY -= 5;
									if (which.velY < 0) {
										which.velY *= -1;
									}
									which.velY += 1;
								} else {
									if (sprite.velY < 0) {
										sprite.velY *= -1;
									}
									sprite.velY += 5;
									if (which.velY > 0) {
										which.velY *= -1;
									}
									which.velY -= 1;
								}

							}
						}
						otherCount++;
					}
					// only the first bullet that hits pushes the rock
					short createLimit = groupCounts[5];
					int createCount = 0;
					for (int createIndex = 0; createIndex < spriteGroups[5].length && createCount < createLimit; createIndex++) {
						Sprite lander = spriteGroups[5][createIndex];
						if (lander.dead) {
							continue;
						}
						if ((overlaps(sprite, lander) && menuReady)) {
							tryExplodeAt((lander.x + sprite.x) / 2, (lander.y + sprite.y) / 2);
							if (lander.x < sprite.x) {
								sprite.velX += 9;
							} else {
								sprite.velX -= 9;
							}
							if (lander.y > sprite.y) {
								sprite.velY -= 9;
							} else {
								sprite.velY += 9;
							}
							break;
						}
						createCount++;
					}

					if (player.phase == 1 && invulnerableTimer <= 0 && overlaps(player, sprite)) {
						if (player.timer >= 0) {
							player.timer++;
						}
						if (player.x > sprite.x) {
							if (sprite.velX > 0) {
								sprite.velX *= -1;
							}
							sprite.velX -= 6;
							// The player is pushed away from the rock by 6 sideways and 40
							// vertically while the rock is knocked the other way.
							forcedVelocity = 6;
						} else {
							if (sprite.velX < 0) {
								sprite.velX *= -1;
							}
							sprite.velX += 6;
							forcedVelocity = -6;
						}
						if (player.y > sprite.y) {
							if (sprite.velY > 0) {
								sprite.velY *= -1;
							}
							sprite.velY -= 6;
							player.dy += 40;
						} else {
							if (sprite.velY < 0) {
								sprite.velY *= -1;
							}
							sprite.velY += 6;
							player.dy -= 40;
						}
					}
				}
			// States other than 1 do nothing; state 1 falls through into this empty default.
			default:
		}
	}

    public static void updateAircraft(Sprite s) {
        switch (s.type) {
            case 10100: {
                // Hidden on level 0 unless flashing is set.
                if (currentLevel == 0 && !flashing) {
                    s.collidable = false;
                }
                s.x = (short) (s.x + s.dx);
                s.y = (short) (s.y + s.dy);
                // signOf's results index frameTable directly, so they must lie in 0..2.
                s.frame = frameTable[signOf(s.dy)][signOf(s.dx)];
                break;
            }
            case 20100: {
                // timer holds the y at which the plane stops flying straight; once reached or
                // passed in its travel direction it becomes 0 and stays 0, which switches on
                // steering.
                if ((s.dy < 0 && s.y <= s.timer) || (s.dy > 0 && s.y >= s.timer)) {
                    s.timer = 0;
                }
                if (s.timer == 0) {
                    if (s.aimAtPlayer) {
                        int pdx = clamp(player.x - s.x, -s.dx, s.dx);
                        s.direction = (byte) (1 - signOf(pdx));
                        s.x = (short) (s.x + pdx);
                    } else {
                        s.x = (short) (s.x + s.dx);
                        if (s.dx > 0) {
                            s.direction = 1;
                            // Without aiming, the horizontal speed grows by one each frame in the
                            // direction already taken, so the plane veers off in a widening curve.
                            s.dx = (short) (s.dx + 1);
                        } else if (s.dx < 0) {
                            s.direction = -1;
                            s.dx = (short) (s.dx - 1);
                        } else {
                            s.direction = 0;
                        }
                    }
                }
                s.y = (short) (s.y + s.dy);
                if (s.dy > 0) {
                    // Frames 9 and 12 are the centre frames for up and down flight; adding
                    // direction tilts the plane one frame either way.
                    s.frame = 12;
                } else {
                    s.frame = 9;
                }
                s.frame = (short) (s.frame + s.direction);
                break;
            }
            case 30100: {
                // direction counts half-steps 0..15 and directionOffsets is read at direction / 2,
                // so a turnRate of 1 turns one whole heading. A turn comes every stateTime + 2
                // frames, e.g. every 5 frames for a stateTime of 3. The single wrap holds only
                // while turnRate * 2 stays within ±16.
                if (s.timer > s.stateTime) {
                    s.direction += s.turnRate * 2;
                    if (s.direction < 0) {
                        s.direction += 16;
                    }
                    if (s.direction > 15) {
                        s.direction -= 16;
                    }
                    s.timer = 0;
                } else {
                    s.timer++;
                }
                s.x += s.dx * directionOffsets[s.direction / 2][0];
                s.y += s.dy * directionOffsets[s.direction / 2][1];
                s.frame = (short) (s.direction / 2);
                break;
            }
            case 40100: {
                if (s.phase == 0) {
                    if (s.timer == 0) {
                        s.y = (short) (s.y + (scrollSpeed * 2));
                        if (s.cooldown == 0) {
                            // After the first step direction advances once every burst + 1
                            // frames; at 3 the plane fires if armed and enters phase 1, climbing
                            // away.
                            s.direction++;
                            s.cooldown = s.burst;
                        } else {
                            s.cooldown--;
                        }
                        if (s.direction == 3) {
                            if (s.velX < 0) {
                                spawnProjectile(s.x, s.y, 0, 1, 0);
                            }
                            s.phase++;
                        }
                    } else {
                        s.x += s.dx;
                        short targetY;
                        // A timer of -1 makes the dive track the player's current y; any other
                        // nonzero timer is a fixed target, and setting velX to -1 arms the
                        // single shot fired when direction reaches 3.
                        if (s.timer == -1) {
                            targetY = player.y;
                        } else {
                            targetY = s.timer;
                            s.velX = -1;
                        }
                        if (s.y >= targetY) {
                            s.timer = 0;
                        }
                        s.y += s.dy;
                    }
                } else {
                    s.x += s.dx;
                    s.y -= s.dy;
                }
                if (s.direction == 0) {
                    s.frame = 12;
                } else {
                    s.frame = (short) (13 + s.direction);
                }
                break;
            }
            case 50100: {
                switch (s.phase) {
                    case 0:
                        // Speed falls by one each frame until zero, so the total sideways drift is
                        // dx(dx+1)/2; a starting dx of 4 moves 10 pixels before phase 1.
                        if (s.dx != 0) {
                            s.x = (short) (s.x + s.dx);
                            if (s.dx > 0) {
                                s.dx = (short) (s.dx - 1);
                            } else {
                                s.dx = (short) (s.dx + 1);
                            }
                        } else {
                            s.phase++;
                        }
                        s.y = (short) (s.y + s.dy);
                        break;
                    case 1:
                        s.y = (short) (s.y + s.dy);
                        if (s.dy > 0) {
                            // Both branches subtract the absolute step, so distanceLeft measures
                            // travel whatever the sign of dy.
                            s.distanceLeft -= s.dy;
                        } else {
                            s.distanceLeft += s.dy;
                        }
                        if (s.distanceLeft <= 0) {
                            s.phase++;
                        }
                        break;
                    case 2:
                        s.x = (short) (s.x + s.dx);
                        s.y += s.dy;
                        if (s.dx < s.targetDx) {
                            s.dx++;
                        } else if (s.dx > s.targetDx) {
                            s.dx--;
                        }
                        s.y += s.dy;
                        break;
                }
                // Phase 1 flies straight, so it gets no tilt frame.
                if (s.dy < 0) {
                    s.frame = 9;
                    if (s.phase != 1) {
                        if (s.dx > 0) {
                            s.frame++;
                        } else if (s.dx < 0) {
                            s.frame--;
                        }
                    }
                } else {
                    s.frame = 12;
                    if (s.phase != 1) {
                        if (s.dx > 0) {
                            s.frame++;
                        } else if (s.dx < 0) {
                            s.frame--;
                        }
                    }
                }
                break;
            }
            case 60100: {
                switch (s.phase) {
                    case 0:
                        if ((s.dy < 0 && s.y <= s.timer) || (s.dy > 0 && s.y >= s.timer)) {
                            s.timer = 0;
                        }
                        if (s.timer == 0) {
                            // Integer division truncates toward zero, so a dy of less than 5 in
                            // size adds nothing beyond the scroll; with dy falling by one per
                            // frame the craft slows and then reverses.
                            s.y = (short) (s.y + (s.dy / 5) + scrollSpeed);
                            s.dy = (short) (s.dy - 1);
                            if (s.aimAtPlayer) {
                                s.x = (short) (s.x + clamp(player.x - s.x, -s.dx, s.dx));
                            } else {
                                if (s.dx > 0) {
                                    s.dx = (short) (s.dx + 1);
                                } else if (s.dx < 0) {
                                    s.dx = (short) (s.dx - 1);
                                }
                                s.x = (short) (s.x + s.dx);
                            }
                        } else {
                            s.y = (short) (s.y + (s.dy / 6) + scrollSpeed);
                            s.dy++;
                        }
                        // velX counts frames between volleys; at zero or below a three-shot
                        // spread is fired from one step ahead, with the fourth argument -2 when
                        // the player is above and 2 otherwise, and velX reloads from cooldown.
                        if (s.velX <= 0) {
                            short startX;
                            short startY;
                            if (player.y < s.y) {
                                startX = (short) (s.x + s.dx);
                                startY = (short) (s.y + (s.dy / 5) + scrollSpeed);
                                spawnProjectile(startX, startY, -1, -2, -2);
                                spawnProjectile(startX, startY, 0, -2, -2);
                                spawnProjectile(startX, startY, 1, -2, -2);
                            } else {
                                startX = (short) (s.x + s.dx);
                                startY = (short) (s.y + (s.dy / 5) + scrollSpeed);
                                spawnProjectile(startX, startY, -1, 2, -2);
                                spawnProjectile(startX, startY, 0, 2, -2);
                                spawnProjectile(startX, startY, 1, 2, -2);
                            }
                            s.velX = s.cooldown;
                        } else {
                            s.velX = (short) (s.velX - 1);
                        }
                        break;
                }
                break;
            }
        }
        // Type 60100 never sets frame here, so its frameX is left untouched.
        if (s.type != 60100) {
            s.frameX = (short) (s.frame * s.width);
        }
    }

    public static void updateTurret(Sprite s) {
        if (s.type == 10300) {
            s.x = (short) (s.parent.x + s.dx);
            s.y = (short) (s.parent.y + s.dy);
            if (s.health > 0) {
                s.direction = directionCode(player.x - s.x, player.y - s.y);
                if (s.timer < 0) {
                    // Fires once timer drops below zero and reloads it from cooldown, so a shot
                    // comes every cooldown + 2 frames; a cooldown of 10 fires every 12th frame.
                    spawnProjectile(s.x + directionOffsets[s.direction][0] * s.hitW, s.y + directionOffsets[s.direction][1] * s.hitH, 0, 0, -2);
                    s.timer = s.cooldown;
                } else {
                    s.timer--;
                }
            } else if (s.direction < 8) {
                s.parent.timer--;
                s.parent.cooldown = -1;
                s.direction = 8;
            } else if (s.direction == 8) {
                s.direction = 9;
            } else {
                s.direction = 8;
            }
        } else if (s.type == 20300) {
            switch (s.phase) {
                case 0:
                    s.y += scrollSpeed;
                    if (s.health > 0) {
                        if (s.frame == 0) {
                            if (s.dx == 0 && s.dy == 0) {
                                // dx and dy both zero select aimed fire, both for the heading and
                                // for the shot below.
                                s.direction = directionCode((player.x - s.x) * 8, (player.y - s.y) * 8);
                            }
                            if (s.frameLimit > 0) {
                                if (s.velX < s.frameLimit) {
                                    s.velX++;
                                } else {
                                    s.velX = 0;
                                    s.frame = 8;
                                }
                            }
                            if (s.timer <= 0) {
                                if (s.dx == 0 && s.dy == 0) {
                                    spawnProjectile(s.x + directionOffsets[s.direction][0] * s.hitW, s.y + directionOffsets[s.direction][1] * s.hitH, 0, 0, 1);
                                } else {
                                    spawnProjectile(s.x + directionOffsets[s.direction][0] * s.hitW, s.y + directionOffsets[s.direction][1] * s.hitH, s.dx, s.dy, 1);
                                }
                                s.timer = s.cooldown;
                            } else {
                                s.timer--;
                            }
                            s.flashTimer = 25;
                            s.firing = true;
                        } else {
                            if (s.velX < s.maxFrame) {
                                s.velX++;
                                s.frame = (short) (8 - s.direction);
                            } else {
                                s.velX = 0;
                                s.frame = 0;
                            }
                            s.flashTimer = -1;
                            s.firing = false;
                        }
                    } else if (s.firing) {
                        clear(s);
                    } else {
                        s.firing = false;
                        if (s.direction == 10) {
                            s.direction = 9;
                        } else {
                            s.direction = 10;
                        }
                    }
                    break;
                case 100:
                    if (s.parent != null) {
                        s.x = (short) (s.parent.x + s.dx);
                        s.y = (short) (s.parent.y + s.dy);
                    }
                    if (s.health > 0) {
                        // cooldown here is a firing budget that falls every frame; at zero the
                        // part shows frame 8 and stops.
                        if (s.cooldown > 0) {
                            if (s.velX == -1) {
                                s.direction = directionCode(player.x - s.x, player.y - s.y);
                            } else if (s.velX <= 16) {
                                s.direction = (byte) (s.velX / 4);
                            } else {
                                s.direction = (byte) ((s.velX + 2) / 4);
                            }
                            if (s.timer < 0) {
                                if (s.velX == -1) {
                                    spawnProjectile(s.x + directionOffsets[s.direction][0] * s.hitW, s.y + directionOffsets[s.direction][1] * s.hitH, 0, 0, -2);
                                } else {
                                    spawnProjectile(s.x + directionOffsets[s.direction][0] * s.hitW, s.y + directionOffsets[s.direction][1] * s.hitH, circleOffsets[s.velX][0], circleOffsets[s.velX][1], -2);
                                }
                                s.timer = 1;
                            }
                            s.cooldown--;
                            s.firing = true;
                        } else {
                            s.direction = 8;
                            s.firing = false;
                        }
                    } else {
                        // firing guards the parent's timer so it is decremented only once per
                        // destroyed part.
                        if (s.firing) {
                            s.parent.timer--;
                            s.firing = false;
                        }
                        if (s.direction == 10) {
                            s.direction = 9;
                        } else {
                            s.direction = 10;
                        }
                    }
                    break;
            }
        } else if (s.type == 30300) {
            s.y += scrollSpeed;
            if (s.health > 0) {
                s.direction = directionCode(player.x - s.x, player.y - s.y);
                // With the <= 0 test a shot comes every cooldown + 1 frames, one frame sooner than
                // the fixed turret.
                if (s.timer <= 0) {
                    spawnProjectile(s.x + directionOffsets[s.direction][0] * s.hitW, s.y + directionOffsets[s.direction][1] * s.hitH, 0, 0, -2);
                    s.timer = s.cooldown;
                } else {
                    s.timer--;
                }
            } else {
                // A destroyed turret is removed only if it was firing and frameTime is above zero;
                // otherwise it blinks between the two wreck frames.
                if (s.firing && frameTime > 0) {
                    clear(s);
                } else {
                    s.firing = false;
                    if (s.direction == 9) {
                        s.direction = 8;
                    } else {
                        s.direction = 9;
                    }
                }
            }
        } else if (s.type == 40300) {
            s.y += scrollSpeed;
            if (s.health > 0) {
                s.direction = directionCode(player.x - s.x, player.y - s.y);
                if (s.timer <= 0) {
                    spawnProjectile(s.x + directionOffsets[s.direction][0] * s.hitW, s.y + directionOffsets[s.direction][1] * s.hitH, 0, 0, -2);
                    s.timer = s.cooldown;
                } else {
                    s.timer--;
                }
            } else {
                if (s.firing && frameTime > 0) {
                    clear(s);
                } else {
                    s.firing = false;
                    if (s.direction == 8) {
                        s.direction = 9;
                    } else {
                        s.direction = 8;
                    }
                }
            }
        } else if (s.type == 50300) {
            switch (s.phase) {
                case 0:
                case 1:
                    if (s.health > 0) {
                        if (s.parent != null) {
                            s.x = (short) (s.parent.x + s.dx);
                            s.y = (short) (s.parent.y + s.dy);
                        } else {
                            s.y += scrollSpeed;
                        }
                        if (s.frame > 0) {
                            if (s.timer <= 0) {
                                s.velX += s.frameStep;
                                // After this step velX is at most 24, so the offset index
                                // counter / 4 stays within 0..6 and circleOffsets is read at index
                                // 24 or below.
                                while (s.velX > 24) {
                                    s.velX -= 24;
                                }
                                spawnProjectile(s.x + directionOffsets[s.velX / 4][0] * s.hitW, s.y + directionOffsets[s.velX / 4][1] * s.hitH, circleOffsets[s.velX][0], circleOffsets[s.velX][1], -2);
                                s.timer = s.cooldown;
                            } else {
                                s.timer--;
                            }
                            // Once frame climbs past frameLimit it jumps to -maxFrame and the
                            // quiet branch counts it back up, giving a pause of maxFrame + 1
                            // frames.
                            if (s.frame > s.frameLimit) {
                                s.frame = (short) (-s.maxFrame);
                            } else {
                                s.frame++;
                            }
                            // direction cycles 2, 3, 2, 3 while firing and winds back toward 0
                            // when quiet; 4 marks the destroyed frame.
                            s.direction++;
                            if (s.direction == 4) {
                                s.direction = 2;
                            }
                            s.firing = true;
                        } else {
                            s.firing = false;
                            if (s.direction > 0) {
                                s.direction--;
                            }
                            s.frame++;
                        }
                    } else if (s.direction < 4) {
                        if (s.parent != null) {
                            s.parent.timer--;
                            s.parent.cooldown = -1;
                        }
                        s.firing = false;
                        s.flashTimer = -1;
                        s.direction = 4;
                    }
                    break;
                case 100:
                    if (s.health > 0) {
                        s.x = (short) (s.parent.x + s.dx);
                        s.y = (short) (s.parent.y + s.dy);
                        if (s.cooldown >= 0) {
                            s.firing = true;
                            if (s.timer < 0) {
                                s.velX++;
                                // frame is a divisor here, so it must not be zero in this phase;
                                // with frame 2 the sweep index velX / frame moves on every
                                // second shot.
                                if (s.velX >= 32 * s.frame) {
                                    s.velX = 0;
                                }
                                spawnProjectile(s.x + directionOffsets[s.velX / s.frame / 4][0] * s.hitW, s.y + directionOffsets[s.velX / s.frame / 4][1] * s.hitH, circleOffsets[s.velX / s.frame][0], circleOffsets[s.velX / s.frame][1], -2);
                                s.timer = 1;
                            }
                            s.cooldown--;
                            s.direction++;
                            if (s.direction == 4) {
                                s.direction = 2;
                            }
                        } else {
                            s.firing = false;
                            if (s.direction > 0) {
                                s.direction--;
                            }
                        }
                    } else if (s.parent != null && s.direction < 4) {
                        s.parent.timer--;
                        s.flashTimer = -1;
                        s.direction = 4;
                        s.firing = false;
                    }
                    break;
            }
        }
        // Turret sheet columns are picked by direction, not frame.
        s.frameX = (short) (s.width * s.direction);
    }

    public static void updateGroundUnit(Sprite s) {
        // Hidden on level 2 until the boss is defeated.
        if (currentLevel == 2 && !bossDefeated) {
            s.collidable = false;
        }
        if (s.cooldown < 0) {
            s.cooldown = 0;
        }
        if (s.health > 0) {
            // frame counts moving frames against stateTime; once past it, airborne units turn and
            // restart the count, while grounded units turn at most once and then, with turnRate
            // cleared, only drift with the scroll.
            if (s.frame > s.stateTime) {
                if (s.turnRate != 0 && ((s.onGround && s.canTurn) || !s.onGround)) {
                    // Directions wrap in 0..7; one correction suffices while turnRate stays within
                    // ±8.
                    s.direction += s.turnRate;
                    if (s.direction < 0) {
                        s.direction += 8;
                    }
                    if (s.direction > 7) {
                        s.direction -= 8;
                    }
                }
                if (!s.onGround) {
                    s.frame = 0;
                } else {
                    s.turnRate = 0;
                }
            } else {
                s.frame++;
            }
            if (s.frame <= s.stateTime) {
                s.x += s.dx * directionOffsets[s.direction][0];
                s.y += s.dy * directionOffsets[s.direction][1] + scrollSpeed;
            } else {
                s.y += scrollSpeed;
            }
            if (s.timer <= 0) {
                s.firing = true;
            }
        }
        s.frameX = (short) (s.direction * s.width);
    }


    public static void updateChaser(Sprite s) {
        // timer is the y where chasing starts; until then the sprite falls at dy / 2 and shows the
        // direction-2 frame.
        if (s.y >= s.timer) {
            if (s.x > player.x) {
                s.dx -= 5;
            } else if (s.x < player.x) {
                s.dx = (short) (s.dx + 5);
            }
            if (s.dx > s.maxSpeed) {
                s.dx = s.maxSpeed;
            } else if (s.dx < -s.maxSpeed) {
                s.dx = (short) (-s.maxSpeed);
            }
            // dx is kept at three times position scale: a capped dx of 15 moves 5 pixels per
            // frame.
            s.x = (short) (s.x + (s.dx / 3));
            s.dy++;
            if (s.dy > s.maxDy) {
                s.dy = s.maxDy;
            }
            s.y = (short) (s.y + (s.dy / 2));
            s.frame = (short) (1 - s.frame);
            if (s.direction == 0) {
                s.direction = 1;
            } else {
                s.direction = 0;
            }
        } else {
            s.direction = 2;
            s.y = (short) (s.y + (s.dy / 2));
        }
        s.frameX = (short) (s.width * s.direction);
    }

    public static void updateTank(Sprite s) {
        if (s.cooldown < 0) {
            s.cooldown = 0;
        }
        if (s.health > 0) {
            if (s.frame > s.stateTime) {
                if (s.turnRate != 0 && ((s.onGround && s.canTurn) || !s.onGround)) {
                    s.direction += s.turnRate;
                    if (s.direction < 0) {
                        s.direction += 8;
                    }
                    if (s.direction > 7) {
                        s.direction -= 8;
                    }
                }
                if (!s.onGround) {
                    s.frame = 0;
                } else {
                    s.turnRate = 0;
                }
            } else {
                s.frame++;
            }
            if (s.frame <= s.stateTime) {
                s.x += s.dx * directionOffsets[s.direction][0];
                s.y += s.dy * directionOffsets[s.direction][1] + scrollSpeed;
            } else {
                s.y += scrollSpeed;
            }
            if (s.timer <= 0) {
                s.firing = true;
            }
            // place the mounted gun relative to the hull's heading
            Sprite shot = s.children[0];
            switch (s.direction) {
                case 0:
                    shot.dx = 0;
                    shot.dy = -5;
                    break;
                case 1:
                    shot.dx = -1;
                    shot.dy = -5;
                    break;
                case 2:
                    shot.dx = 0;
                    shot.dy = -5;
                    break;
                case 3:
                    shot.dx = 2;
                    shot.dy = -3;
                    break;
                case 4:
                    shot.dx = 0;
                    shot.dy = -1;
                    break;
                case 5:
                    shot.dx = -2;
                    shot.dy = -3;
                    break;
                case 6:
                    shot.dx = 0;
                    shot.dy = -5;
                    break;
                case 7:
                    shot.dx = 1;
                    shot.dy = -5;
                    break;
            }
        } else {
            // firing doubles as a not-yet-handled flag: gun shutdown and the pickup happen once,
            // only if firing was set while alive, and the hull is removed only when frameTime
            // exceeds 500.
            if (s.firing) {
                s.firing = false;
                s.children[0].flashTimer = -1;
                s.children[0].firing = false;
                spawnRandomPickup(s.x, s.y);
                if (frameTime > 500) {
                    clear(s);
                }
            }
            s.y += scrollSpeed;
            if (s.direction == 8) {
                s.direction = 9;
            } else {
                s.direction = 8;
            }
        }
        s.frameX = (short) (s.width * s.direction);
    }

    public static void updateEnemyBullets() {
        short count = groupCounts[4];
        int found = 0;
        // groupCounts[4] holds the number of live bullets, so the scan stops once all have been
        // seen.
        for (int slot = 0; slot < spriteGroups[4].length && found < count; slot++) {
            Sprite obj = spriteGroups[4][slot];
            if (!obj.dead) {
                found++;
                if (player.phase == 1 && invulnerableTimer <= 0 && overlaps(obj, player)) {
                    // The push away from the bullet is four times the offset plus four times the
                    // bullet velocity.
                    player.dx = (short) (player.dx + ((player.x - obj.x) * 4));
                    player.dy = (short) (player.dy + ((player.y - obj.y) * 4));
                    player.dx = (short) (player.dx + (obj.dx * 4));
                    player.dy = (short) (player.dy + (obj.dy * 4));
                    clear(obj);
                    // A negative player.timer is left unchanged; continue only moves on to the
                    // next slot.
                    if (player.timer < 0) {
                        continue;
                    }
                    player.timer++;
                } else {
                    // fine coordinates are 32 units per pixel
                    obj.fineX += obj.fineXSpeed;
                    obj.fineY += obj.fineYSpeed;
                    // Bullets with frame -2 or lower are not carried by the scroll.
                    if (obj.frame > -2) {
                        obj.fineY += (scrollSpeed * 32);
                    }
                    // Rounds to the nearest pixel: a fine value of 47 gives (47 + 16) / 32 = 1,
                    // while 48 gives 2.
                    obj.x = (short) ((obj.fineX + 16) / 32);
                    obj.y = (short) ((obj.fineY + 16) / 32);
                    // Anything leaving the 0..128 playfield is freed.
                    if (obj.y < 0 || obj.y > 128 || obj.x < 0 || obj.x > 128) {
                        clear(obj);
                    }
                    if (obj.frameX == 0) {
                        obj.frameX = obj.width;
                    } else {
                        obj.frameX = 0;
                    }
                }
            }
        }
    }

    public static void updateEffects() {
        short count = groupCounts[6];
        int found = 0;
        for (int slot = 0; slot < spriteGroups[6].length && found < count; slot++) {
            Sprite obj = spriteGroups[6][slot];
            if (!obj.dead) {
                found++;
                obj.frame++;
                // One-shot effects die after frameStep frames; respawning ones loop through the
                // modulo below, so frameStep must not be zero.
                if (obj.frame == obj.frameStep && !obj.respawns) {
                    clear(obj);
                } else {
                    if (obj.parent != null) {
                        obj.x = (short) (obj.anchorX + obj.parent.x);
                        obj.y = (short) (obj.anchorY + obj.parent.y);
                    }
                    obj.frame %= obj.frameStep;
                    // width serves as the cell step here; effects are kept while any part could
                    // still be on the 128-pixel screen.
                    if (obj.x <= 128 + obj.width && obj.y <= 128 + obj.height && obj.x >= -obj.width && obj.y >= -obj.height) {
                        obj.frameX = (short) (obj.frame * obj.width);
                    } else {
                        clear(obj);
                    }
                }
            }
        }
    }

    public void updatePickups() {
        short groupCount = groupCounts[1];
        int seen = 0;
        // Stops once as many live sprites as groupCounts[1] held at the start have been handled.
        // Sprites cleared during the loop do not shrink that number.
        for (int index = 0; index < spriteGroups[1].length && seen < groupCount; index++) {
            Sprite sprite = spriteGroups[1][index];
            if (!sprite.dead) {
                seen++;
                // Phase flips between an even number and the next odd one, so the sprite
                // alternates between two animation frames.
                if (sprite.frame % 2 == 0) // animate
                {
                    sprite.frame++;
                } else {
                    sprite.frame--;
                }
                // frameX is the offset into the frame strip; frame 3 with width 22 gives 66.
                sprite.frameX = (short) (sprite.frame * sprite.width);
                if (sprite.timer == 1) {
                    sprite.x += sprite.dx / 128;
                    sprite.y += sprite.dy / 128;
                } else {
                    sprite.y += scrollSpeed + sprite.dy;
                    // Pickups are collected only on updates where the player's phase is exactly
                    // 1.
                    if (sprite.timer != 1 && player.phase == 1) {
                        if (overlaps(sprite, player)) // collision between player and pickup
                        {
                            switch (sprite.type) {
                                case 101:
                                    // fly towards the counter in the top left corner
                                    sprite.dx = (short) ((100 - sprite.x) * 128 / 5);
                                    sprite.dy = (short) ((0 - sprite.y) * 128 / 5);
                                    // At the cap of four the pickup just disappears. Below the
                                    // cap, a pickup flying up and right is credited later when it
                                    // leaves the screen, and one flying any other way is credited
                                    // at once.
                                    if (spareLives >= 4) {
                                        clear(sprite);
                                    } else if (!(sprite.dx > 0 && sprite.dy < 0)) {
                                        spareLives++;
                                        hudDirty = true;
                                        clear(sprite);
                                    }
                                    break;
                                case 201:
                                    sprite.dx = (short) ((100 - sprite.x) * 128 / 5);
                                    sprite.dy = (short) ((0 - sprite.y) * 128 / 5);
                                    // Works like the bomb pickup but with a cap of three. It is
                                    // credited at once unless both velocity parts are positive.
                                    if (megaBombs >= 3) {
                                        clear(sprite);
                                    } else if (!(sprite.dx > 0 && sprite.dy > 0)) {
                                        megaBombs++;
                                        hudDirty = true;
                                        clear(sprite);
                                    }
                                    break;
                                case 301:
                                    // spawnWingman sets wingmenActive, so another pickup of this kind
                                    // adds no further pair while it stays set.
                                    if (!wingmenActive) {
                                        spawnWingman(true);
                                        spawnWingman(false);
                                    }
                                    clear(sprite);
                                    break;
                                case 401:
                                    if (weaponLevel < 2) {
                                        weaponLevel++;
                                    }
                                    clear(sprite);
                                    break;
                                case 501:
                                    // -1024/128 is -8 pixels per update on each axis, up and left.
                                    // The sprite stays alive until it leaves the screen.
                                    sprite.dx = -1024;
                                    sprite.dy = -1024;
                                    score += 100;
                                    stageMedals++;
                                    break;
                                default:
                                    break;
                            }
                            // timer 1 marks the pickup as collected. From now on it moves only by
                            // its velocity and never enters the collision branch again.
                            sprite.timer = 1;
                        }
                    }
                }
                // Pickups cleared on collection fail the dead check, so they are not credited
                // twice. A sprite must pass beyond the 128-pixel area by its own size before it is
                // removed.
                if (!sprite.dead && (sprite.y > 128 + sprite.height || sprite.y < -sprite.height || sprite.x > 128 + sprite.width || sprite.x < -sprite.width)) {
                    // a collected pickup that left the screen is credited now
                    if (sprite.timer == 1) {
                        switch (sprite.type) {
                            case 101:
                                if (spareLives < 4) {
                                    spareLives++;
                                    hudDirty = true;
                                }
                                break;
                            case 201:
                                if (megaBombs < 3) {
                                    megaBombs++;
                                    hudDirty = true;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    clear(sprite);
                }
            }
        }
    }

    public static void clear(Sprite sprite) {
        // A sprite whose parent is still alive is never cleared on its own. It goes only when its
        // parent is cleared, which takes its children with it.
        if (sprite.parent != null && !sprite.parent.dead) {
            gameState = 3;
        } else if (!sprite.dead) {
            sprite.dead = true;
            // Uses the same kind modulo 100 rule as acquire, so the count goes back to the group
            // the sprite was drawn from.
            groupCounts[sprite.type % 100]--;
            if (sprite.slot != -1) {
                activeActors[sprite.slot][sprite.index] = null;
                countByRow[sprite.slot]--;
            }
            // dead is set before the children are cleared, so each child finds its owner dead and
            // passes the check above instead of setting gameState to 3.
            for (int i = 0; i < sprite.childCount; i++) {
                clear(sprite.children[i]);
            }
        }
    }

    public static void spawnWingman(boolean fromLeft) {
        Sprite wingman = acquire(2);
        wingman.bitmap = 5;
        wingman.timer = 11;
        if (!fromLeft) {
            // When fromLeft is set the wingman starts off the left edge at x -12 and moves right.
            // Otherwise it starts past the right edge at 128 plus half the player width and moves
            // left.
            wingman.x = (short) (128 + player.width / 2);
            wingman.y = (short) (128 + player.height / 2);
            wingman.offsetX = (short) -player.width;
            wingman.velX = -1;
            wingman.moveIndex = 1;
        } else {
            wingman.x = -12;
            wingman.y = (short) (128 + player.height / 2);
            wingman.offsetX = player.width;
            wingman.velX = 1;
            wingman.moveIndex = 1;
        }
        wingman.phase = 0;
        wingman.health = 8;
        wingman.width = player.width;
        wingman.height = player.height;
        wingman.frameY = 0;
        wingman.collidable = false;
        wingmenActive = true;
        wingmanCount++;
        wingman.slot = 7;
        register(wingman);
    }

    // takes a dead sprite from the pool of the kind's group and resets it
    public static Sprite acquire(int kind) {
        Sprite sprite = null;
        // Pools are picked by kind modulo 100: acquire(20300) and acquire(10200) both draw from
        // group 0, acquire(106) from group 6 and acquire(101) from group 1.
        short group = (short) (kind % 100);
        for (int i = 0; i < spriteGroups[group].length && sprite == null; i++) {
            if (spriteGroups[group][i].dead) {
                sprite = spriteGroups[group][i];
            }
        }
        // Returns null when every sprite of the group is alive. Only kind 106 runs out without
        // setting gameState to 3.
        if (sprite == null) {
            if (kind != 106) {
                gameState = 3;
            }
            return null;
        }
        if (group == 0) {
            enemyCount++;
        }
        // Only these fields are reset. Position, velocity, size, frame, phase, state and flags
        // keep the values from the sprite's last use, so each spawn method sets what it relies on.
        sprite.ownerId = -1;
        sprite.id = idCounter++;
        sprite.dead = false;
        sprite.type = kind;
        sprite.parent = null;
        sprite.childCount = 0;
        // A slot of -1 means the sprite is in no activeActors row. clear skips the row removal for
        // it, and register needs a real slot set first.
        sprite.slot = -1;
        sprite.damage = 0;
        sprite.points = 0;
        groupCounts[group]++;
        return sprite;
    }

    // puts the sprite into the first free place of its slot row
    public static void register(Sprite sprite) {
        int i = 0;
        try {
            // Takes the first empty place in the row. A full row sets gameState to 3 and leaves
            // the sprite unregistered.
            for (; i < activeActors[sprite.slot].length && activeActors[sprite.slot][i] != null; i++) {
            }
            if (i == activeActors[sprite.slot].length) {
                gameState = 3;
                return;
            }
            activeActors[sprite.slot][i] = sprite;
            sprite.index = (byte) i;
            countByRow[sprite.slot]++;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void spawnSimple(int kind) {
        Sprite sprite = acquire(kind);
        sprite.bitmap = 5;
        sprite.frame = -1;
        sprite.frameY = 0;
        sprite.width = 26;
        sprite.height = 23;
        sprite.hitW = 6;
        sprite.hitH = 8;
        sprite.phase = 0;
        sprite.slot = 7;
        register(sprite);
    }

    public static void spawnChild(Sprite parent, int row, int level, int dx) {
        Sprite shot = acquire(5);
        shot.dx = (short) dx;
        shot.bitmap = shotTypes[row][level][0];
        shot.frameX = 0;
        shot.frameY = 0;
        shot.width = shotTypes[row][level][1];
        shot.height = shotTypes[row][level][2];
        shot.x = parent.x;
        // Positions are centres, so moving the child up by half of each height stacks it on the
        // parent's top edge. A parent 26 high and a child 12 high give parent.y - 19.
        shot.y = (short) (parent.y - shot.height / 2 - parent.height / 2);
        shot.hitW = (short) (shot.width / 2);
        shot.hitH = (short) (shot.height / 2);
        // Range is 16 per table unit, so a factor of 3 gives 48.
        shot.health = (short) (16 * shotTypes[row][level][3]);
        shot.slot = 8;
        register(shot);
    }

    public static void spawnFromTable(int kind, short[] record) {
        Sprite sprite = acquire(kind);
        sprite.ownerId = lastCommand;
        // The pool is chosen by kind modulo 100, but the type here is kind modulo 10000: 20100 is
        // type 100 and 10200 is type 200.
        short baseKind = (short) (kind % 10000);
        sprite.firing = true;
        sprite.homing = true;
        sprite.collidable = true;
        sprite.solid = true;
        // record holds health at 5, x and y at 6 and 7, dx and dy at 8 and 9, and kind-specific values
        // from 10 on.
        sprite.x = record[6];
        sprite.y = record[7];
        sprite.dx = record[8];
        sprite.dy = record[9];
        sprite.health = record[5];
        if (currentLevel == 0 && !flashing) {
            sprite.collidable = false;
            activeSprite = sprite;
        }
        if (baseKind == 100) {
            sprite.slot = 3;
            sprite.bitmap = 2;
            sprite.script = record;
            sprite.width = 26;
            sprite.height = 26;
            sprite.hitW = 13;
            sprite.hitH = 13;
            sprite.direction = 0;
            sprite.firing = true;
            sprite.damage = 10;
            sprite.points = 10;
            sprite.frame = 0;
            sprite.timer = 0;
            sprite.phase = 0;
            switch (kind) {
                case 20100:
                    sprite.timer = record[11];
                    sprite.aimAtPlayer = record[12] != 0;
                    break;
                case 30100:
                    sprite.stateTime = record[11];
                    sprite.turnRate = record[12];
                    sprite.direction = (byte) (record[13] * 2);
                    sprite.shooter = record[14] != 0;
                    sprite.timer = 0;
                    break;
                case 40100:
                    sprite.timer = record[11];
                    sprite.burst = record[12];
                    sprite.cooldown = sprite.burst;
                    // Any start state of zero or below is stored as -1.
                    if (sprite.timer <= 0) {
                        sprite.timer = -1;
                    }
                    sprite.phase = 0;
                    sprite.velX = 0;
                    break;
                case 50100:
                    sprite.distanceLeft = record[11];
                    sprite.targetDx = record[12];
                    sprite.shooter = record[13] != 0;
                    break;
                case 60100:
                    sprite.points = 100;
                    sprite.timer = record[11];
                    sprite.aimAtPlayer = record[12] != 0;
                    sprite.cooldown = record[13];
                    // A speed of 0 in the data means 20.
                    if (sprite.cooldown == 0) {
                        sprite.cooldown = 20;
                    }
                    sprite.velX = sprite.cooldown;
                    sprite.bitmap = 4;
                    sprite.phase = 0;
                    sprite.frameX = 0;
                    sprite.frameY = 0;
                    sprite.width = 50;
                    sprite.height = 42;
                    sprite.hitW = 8;
                    sprite.hitH = 12;
                    sprite.solid = false;
                    break;
                default:
                    break;
            }
        } else if (baseKind != 400 && baseKind != 500) {
            if (baseKind == 600) {
                short variantIndex = record[4];
                sprite.points = 40;
                // An index past the end of the enemy tables gives the large 208 by 69 sprite
                // instead.
                if (variantIndex >= enemyBitmaps.length) {
                    sprite.bitmap = 5;
                    sprite.frameX = 0;
                    sprite.frameY = 100;
                    sprite.width = 208;
                    sprite.height = 69;
                    sprite.slot = 0;
                } else {
                    sprite.damage = 15;
                    sprite.bitmap = enemyBitmaps[variantIndex];
                    if (sprite.bitmap == 15 && currentLevel == 8 && recordIndex >= 40) {
                        sprite.slot = 6;
                    } else {
                        sprite.slot = 0;
                    }
                    sprite.width = enemyWidths[variantIndex];
                    sprite.height = enemyHeights[variantIndex];
                    sprite.frameX = 0;
                    sprite.frameY = 0;
                }
                sprite.solid = false;
                sprite.hitW = (short) (sprite.width / 2);
                sprite.hitH = (short) (sprite.height / 2);
                sprite.y -= 7;
            } else if (baseKind == 800) {
                sprite.points = 50;
                sprite.x = record[6];
                sprite.y = record[7];
                sprite.dx = 0;
                sprite.dy = (short) (scrollSpeed * 4);
                sprite.timer = record[10];
                sprite.maxSpeed = 30;
                sprite.maxDy = 30;
                sprite.health = record[5];
                sprite.bitmap = 30;
                sprite.frameY = 0;
                sprite.width = 14;
                sprite.height = 39;
                sprite.hitW = 6;
                sprite.hitH = 12;
                sprite.slot = 7;
            } else if (baseKind == 700) {
                sprite.damage = 15;
                sprite.bitmap = 18;
                sprite.velX = 0;
                sprite.velY = 0;
                sprite.phase = 1;
                sprite.slot = 2;
                sprite.width = 24;
                sprite.height = 24;
                sprite.frameX = 0;
                sprite.frameY = 0;
                sprite.hitW = 11;
                sprite.hitH = 11;
                sprite.homing = false;
                sprite.firing = false;
            } else if (baseKind == 200) {
                // bosses
                sprite.slot = 4;
                sprite.homing = false;
                sprite.solid = false;
                if (kind == 10200) {
                    sprite.points = 1000;
                    sprite.frame = 0;
                    sprite.frameX = 0;
                    sprite.frameY = 0;
                    sprite.velY = 5;
                    sprite.velX = 5;
                    sprite.hitW = 20;
                    sprite.hitH = 30;
                    sprite.health = 640;
                    sprite.bitmap = 3;
                    sprite.width = 95;
                    sprite.height = 62;
                    sprite.timer = 0;
                    sprite.childCount = 0;
                    if (currentLevel == 1 && !bossFight) {
                        activeSprite = sprite;
                    }
                    spawnSegment(sprite, (short) 0, (short) 6, null);
                    spawnSegment(sprite, (short) 30, (short) -7, null);
                    spawnSegment(sprite, (short) -30, (short) -7, null);
                } else if (kind == 20200) {
                    sprite.slot = 0;
                    sprite.points = 1500;
                    sprite.x = 64;
                    sprite.y = record[7];
                    sprite.frame = 0;
                    sprite.dx = 16;
                    sprite.dy = 16;
                    sprite.velX = 1;
                    sprite.health = 640;
                    sprite.reloadTime = 7;
                    sprite.reload = sprite.reloadTime;
                    sprite.bitmap = 9;
                    sprite.frameX = 0;
                    sprite.frameY = 0;
                    sprite.width = 67;
                    sprite.height = 98;
                    sprite.phase = 0;
                    sprite.timer = 0;
                    spawnSegment(sprite, (short) -19, (short) -23, null);
                    spawnSegment(sprite, (short) 20, (short) -23, null);
                    spawnSegment(sprite, (short) -23, (short) -13, null);
                    spawnSegment(sprite, (short) 24, (short) -13, null);
                    spawnSegment(sprite, (short) -19, (short) -3, null);
                    spawnSegment(sprite, (short) 20, (short) -3, null);
                    spawnSegment(sprite, (short) -23, (short) 6, null);
                    spawnSegment(sprite, (short) 24, (short) 6, null);
                    spawnSegment(sprite, (short) -19, (short) 15, null);
                    spawnSegment(sprite, (short) 20, (short) 15, null);
                    spawnSplit(sprite, (short) 0, (short) 3);
                    spawnSplit(sprite, (short) 0, (short) 25);
                    sprite.hitW = 20;
                    sprite.hitH = 30;
                    sprite.firing = false;
                } else if (kind == 30200) {
                    sprite.points = 2000;
                    sprite.x = record[6];
                    sprite.y = record[7];
                    sprite.dx = record[8];
                    sprite.dy = record[9];
                    sprite.frameX = 0;
                    sprite.frameY = 0;
                    sprite.width = 95;
                    sprite.height = 63;
                    sprite.hitW = 15;
                    sprite.hitH = 22;
                    sprite.phase = 0;
                    sprite.health = 640;
                    sprite.bitmap = 7;
                    sprite.timer = 0;
                    spawnSegment(sprite, (short) 18, (short) 21, null);
                    spawnSegment(sprite, (short) -18, (short) 21, null);
                    spawnSegment(sprite, (short) 12, (short) 3, null);
                    spawnSegment(sprite, (short) -12, (short) 3, null);
                    spawnSegment(sprite, (short) 38, (short) -13, null);
                    spawnSegment(sprite, (short) -38, (short) -13, null);
                    spawnSegment(sprite, (short) 0, (short) -13, null);
                    sprite.children[0].velX = 16;
                    sprite.children[1].velX = 16;
                    sprite.children[2].velX = 14;
                    sprite.children[3].velX = 18;
                    sprite.children[4].velX = 18;
                    sprite.children[5].velX = 14;
                    sprite.children[6].velX = 16;
                    sprite.firing = false;
                }
            }
        } else {
            if (currentLevel == 2 && !bossDefeated) {
                activeSprite = sprite;
            }
            if (currentLevel == 6 && sprite.ownerId == 35) {
                sprite.y -= 10;
            }
            sprite.points = 10;
            sprite.slot = 0;
            sprite.firing = false;
            sprite.onGround = record[4] != 0;
            sprite.stateTime = record[11];
            sprite.turnRate = record[12];
            sprite.direction = (byte) record[13];
            sprite.canTurn = record[15] == 1;
            sprite.timer = 0;
            sprite.frame = 0;
            Sprite follower = spawnFollower(sprite);
            follower.cooldown = record[14];
            follower.health = record[5];
            // The parent's health is half its follower's, so 80 gives 40.
            sprite.health = (short) (follower.health / 2);
            sprite.frameY = 0;
            if (baseKind == 500) {
                sprite.bitmap = 24;
                sprite.width = 25;
                sprite.height = 25;
                sprite.homing = false;
            } else {
                sprite.bitmap = 6;
                sprite.width = 26;
                sprite.height = 28;
            }
            sprite.hitW = (short) (sprite.width / 2);
            sprite.hitH = (short) (sprite.height / 2);
        }
        register(sprite);
    }

    // with no parent the segment is built from the level data, else it is attached to the parent
    public static void spawnSegment(Sprite parent, short dx, short dy, short[] record) {
        Sprite sprite = acquire(20300);
        if (parent == null) {
            sprite.ownerId = lastCommand;
            sprite.x = record[6];
            sprite.y = record[7];
            if ((currentLevel == 7 && recordIndex > 25) || (currentLevel == 8 && recordIndex > 26)) {
                sprite.y -= 8;
            }
            sprite.dx = record[8];
            sprite.dy = record[9];
            sprite.health = record[5];
            sprite.cooldown = record[10];
            sprite.frameLimit = record[11];
            sprite.maxFrame = record[12];
            sprite.direction = (byte) record[13];
            sprite.frame = 0;
            sprite.velX = 0;
            sprite.timer = sprite.cooldown;
            // These four checks make the signs of dx and dy follow direction, whatever signs the
            // data holds. Below 2 or above 6 moves up, 3 to 5 down, below 4 right and above 4
            // left. Directions 2 and 6 keep the given dy sign, and 4 keeps the given dx sign.
            if (((sprite.direction > 6) || (sprite.direction < 2)) && (sprite.dy > 0)) {
                sprite.dy *= -1;
            }
            if ((sprite.direction > 2) && (sprite.direction < 6) && (sprite.dy < 0)) {
                sprite.dy *= -1;
            }
            if ((sprite.direction < 4) && (sprite.dx < 0)) {
                sprite.dx *= -1;
            }
            if ((sprite.direction > 4) && (sprite.dx > 0)) {
                sprite.dx *= -1;
            }
            sprite.phase = 0;
            sprite.slot = 1;
        } else {
            // As a part of a parent, dx and dy hold the offset from the parent rather than a
            // speed, and the parent's timer counts its parts.
            addChild(parent, sprite);
            sprite.dx = dx;
            sprite.dy = dy;
            parent.timer++;
            sprite.homing = false;
            sprite.collidable = false;
            sprite.phase = 100;
            sprite.timer = 1;
            sprite.cooldown = -1;
            sprite.health = 192;
            // Parts of a sprite in row 4 go in row 5, and all other parts go in row 1.
            if (parent.slot == 4) {
                sprite.slot = 5;
            } else {
                sprite.slot = 1;
            }
            sprite.frame = 1;
            sprite.velX = 16;
        }
        sprite.solid = false;
        sprite.points = 10;
        sprite.bitmap = 25;
        sprite.frameY = 0;
        sprite.width = 9;
        sprite.height = 9;
        sprite.hitW = 7;
        sprite.hitH = 7;
        register(sprite);
    }

    public static void spawnWave(short[] record) {
        Sprite sprite = acquire(30300);
        sprite.ownerId = lastCommand;
        sprite.points = 20;
        sprite.x = record[6];
        sprite.y = record[7];
        if (currentLevel == 2 && (recordIndex >= 28 && recordIndex <= 37)) {
            sprite.y -= 8;
        }
        sprite.health = record[5];
        sprite.cooldown = record[10];
        sprite.timer = sprite.cooldown;
        sprite.bitmap = 17;
        sprite.frameY = 0;
        sprite.width = 26;
        sprite.height = 25;
        sprite.hitW = (short) (sprite.width / 2);
        sprite.hitH = (short) (sprite.height / 2);
        sprite.firing = true;
        sprite.collidable = true;
        sprite.homing = false;
        sprite.slot = 1;
        register(sprite);
    }

    public static void spawnDrone(short[] record) {
        Sprite sprite = acquire(40300);
        sprite.ownerId = lastCommand;
        sprite.points = 20;
        sprite.x = record[6];
        sprite.y = record[7];
        if (currentLevel == 2 && (recordIndex >= 27 && recordIndex <= 35)) {
            sprite.y -= 7;
        }
        sprite.health = record[5];
        sprite.cooldown = record[10];
        sprite.timer = sprite.cooldown;
        sprite.bitmap = 26;
        sprite.frameY = 0;
        sprite.width = 16;
        sprite.height = 15;
        sprite.hitW = (short) (sprite.width / 2);
        sprite.hitH = (short) (sprite.height / 2);
        sprite.firing = true;
        sprite.collidable = true;
        sprite.homing = false;
        sprite.slot = 1;
        register(sprite);
    }

    public static void spawnSplit(Sprite parent, short dx, short dy) {
        Sprite sprite = acquire(50300);
        addChild(parent, sprite);
        parent.timer++;
        sprite.points = 20;
        sprite.bitmap = 27;
        sprite.frameY = 0;
        sprite.width = 15;
        sprite.height = 15;
        sprite.hitW = (short) (sprite.width / 2);
        sprite.hitH = (short) (sprite.height / 2);
        sprite.firing = false;
        sprite.collidable = false;
        sprite.homing = false;
        sprite.timer = 0;
        sprite.dx = dx;
        sprite.dy = dy;
        sprite.frame = 1;
        sprite.health = 352;
        sprite.velX = -1;
        sprite.cooldown = -1;
        sprite.phase = 100;
        sprite.slot = 1;
        register(sprite);
    }

    public static Sprite spawnFollower(Sprite parent) {
        Sprite follower = acquire(10300);
        addChild(parent, follower);
        parent.timer++;
        follower.points = 10;
        follower.x = parent.x;
        follower.y = parent.y;
        follower.dx = 0;
        follower.dy = 0;
        follower.timer = 0;
        follower.bitmap = 26;
        follower.width = 16;
        follower.height = 15;
        follower.hitW = (short) (follower.width / 2);
        follower.hitH = (short) (follower.height / 2);
        follower.homing = false;
        follower.firing = true;
        follower.collidable = false;
        // A pooled sprite keeps its last flags; a solid child touched by the player would be
        // cleared while its parent lives, which stops the game.
        follower.solid = false;
        follower.damage = 10;
        follower.slot = 1;
        register(follower);
        return follower;
    }

    public void tryExplodeAt(int x, int y) {
        // An explosion starts only while fewer than two sprites of group 6, where kind 106 falls,
        // are alive.
        if (groupCounts[6] < 2) {
            explodeAt(x, y);
        }
    }

    public void explodeAt(int x, int y) {
        addSprite(106, x, y, null, false);
    }

	/**
	 * Attaches a sprite built from image frame sprite.frame. If a parent is given, x and y are
	 * stored as an offset from the parent. If the pool returns null, nothing is spawned.
	 */
	public static void addSprite(int id, int x, int y, Sprite parent, boolean flag) {
		Sprite sprite = acquire(id);
		if (sprite == null) {
			return;
		} else {
			if (id == 106) {
				sprite.frameStep = 6;
				sprite.bitmap = 13;
			}
			sprite.parent = parent;
			sprite.respawns = flag;
			if (parent != null) {
				sprite.anchorX = (short) x;
				sprite.anchorY = (short) y;
			} else {
				sprite.x = (short) x;
				sprite.y = (short) y;
			}
			sprite.frame = -1;
			sprite.frameY = 0;
			// One animation cell is the image width divided by frameStep. For example, a 60-pixel strip
			// with frameStep 6 gives width 10.
			sprite.width = (short) (frameImages[sprite.bitmap].getWidth() / sprite.frameStep);
			sprite.height = (short) frameImages[sprite.bitmap].getHeight();
			sprite.slot = 8;
			register(sprite);
		}
	}

	/**
	 * Spawns a projectile. Passing velX and velY both 0 aims it at spriteGroups[3][0].
	 */
	public static void spawnProjectile(int x, int y, int velX, int velY, int subtype) {
		Sprite sprite = acquire(4);
		sprite.x = (short) x;
		sprite.y = (short) y;
		sprite.frame = (short) subtype;
		if (velX == 0 && velY == 0) {
			sprite.fineXSpeed = spriteGroups[3][0].x - sprite.x;
			sprite.fineYSpeed = spriteGroups[3][0].y - sprite.y;
		} else {
			sprite.fineXSpeed = velX;
			sprite.fineYSpeed = velY;
		}
		// Scales the vector so its larger axis equals baseDelay + currentLevel, rounding by adding
		// half the divisor. For example, (30, -10) at level 2 gives 72 and -23, so dx is 2 and dy
		// is 0.
		int abs = Math.abs(sprite.fineXSpeed);
		if (abs < Math.abs(sprite.fineYSpeed)) {
			abs = Math.abs(sprite.fineYSpeed);
		}
		int half = abs / 2;
		// A zero vector, such as a target at the same spot, leaves velocity 0 and skips the
		// fixed-point setup.
		if (abs > 0) {
			sprite.fineXSpeed = (sprite.fineXSpeed * (baseDelay + currentLevel) + half) / abs;
			sprite.fineYSpeed = (sprite.fineYSpeed * (baseDelay + currentLevel) + half) / abs;
			sprite.dx = (short) (sprite.fineXSpeed / 32);
			sprite.dy = (short) (sprite.fineYSpeed / 32);
			// Positions are fixed point with 5 fractional bits (x * 32).
			sprite.fineX = sprite.x * 32;
			sprite.fineY = sprite.y * 32;
			sprite.hitW = 2;
			sprite.hitH = 2;
		}
		sprite.bitmap = 14;
		sprite.frameX = 0;
		sprite.frameY = 0;
		sprite.width = 6;
		sprite.height = 6;
		sprite.slot = 8;
		register(sprite);
	}

	/**
	 * The sprite is not registered here. script needs at least 4 entries.
	 */
	public static void spawnAnimation(short[] data) {
		Sprite sprite = acquire(7);
		sprite.script = data;
		sprite.frame = 0;
		sprite.timer = data[3];
		sprite.scriptId = (short) (recordIndex + 1);
	}

	/**
	 * Each of spareLives, weaponLevel and megaBombs at 0 adds one to count. This raises the low end of the
	 * roll to 0, 13, 26 or 40. An empty weaponLevel also lowers the top from 100 to 95.
	 */
	public static void spawnRandomPickup(int x, int y) {
		int count = 0;
		int threshold = 100;
		if (spareLives == 0) {
			count++;
		}
		if (weaponLevel == 0) {
			count++;
			threshold -= 5;
		}
		if (megaBombs == 0) {
			count++;
		}
		int roll = randomRange(count * 40 / 3, threshold);
		int id = -1;
		// Rolls below 70 spawn nothing. 70-74 gives 401, 75-79 gives 101, 80-84 gives 301, 85-89
		// gives 201, and 90 or more gives 501.
		if (roll >= pickupThresholds[0]) {
			if (roll >= pickupThresholds[4]) {
				id = 501;
			} else if (roll >= pickupThresholds[3]) {
				id = 201;
			} else if (roll >= pickupThresholds[2]) {
				id = 301;
			} else if (roll >= pickupThresholds[1]) {
				id = 101;
			} else {
				id = 401;
			}
		}
		if (id != -1) {
			spawnPickup(id, x, y, (currentLevel / 3) + 1);
		}
	}

	/**
	 * A request for a pickup whose resource is already at its cap becomes 501 instead.
	 */
	public static void spawnPickup(int type, int x, int y, int param) {
		if (type == 401 && weaponLevel == 2) {
			type = 501;
		}
		if (type == 101 && spareLives >= 4) {
			type = 501;
		}
		if (type == 201 && megaBombs >= 3) {
			type = 501;
		}
		if (type == 301 && wingmenActive) {
			type = 501;
		}
		Sprite sprite = acquire(type);
		// Keeps the sprite 8 pixels inside the 128-pixel play area.
		if (x < 8) {
			x = 8;
		} else if (x > 120) {
			x = 120;
		}
		if (y < 8) {
			y = 8;
		} else if (y > 120) {
			y = 120;
		}
		sprite.x = (short) x;
		sprite.y = (short) y;
		sprite.bitmap = 8;
		sprite.frameY = 0;
		sprite.width = 15;
		sprite.height = 14;
		sprite.hitW = 6;
		sprite.hitH = 6;
		sprite.timer = 0;
		sprite.dy = (short) param;
		// Maps 101, 201, 301, 401 and 501 to frame 0, 2, 4, 6 and 8.
		sprite.frame = (short) ((type / 100 - 1) * 2);
		sprite.slot = 6;
		register(sprite);
	}

	public static void addChild(Sprite parent, Sprite child) {
		// Passing 18 children switches gameState to 3. The child is still appended.
		if (parent.childCount > 18) {
			gameState = 3;
		}
		child.collidable = false;
		child.parent = parent;
		parent.children[parent.childCount] = child;
		parent.childCount++;
	}

	/**
	 * Mode 0 loads the image only if it is not already cached. Mode 1 releases it. Indices 44..49
	 * are never loaded or released here.
	 */
	public static void updateTileImage(int index, int mode) {
		if (frameImages == null) {
			frameImages = new Image[40];
		}
		switch (mode) {
			case 0:
				if (index != 44 && index != 45 && index != 46 && index != 47 && index != 48 && index != 49
						&& frameImages[index] == null) {
					frameImages[index] = loadImage(index);
				}
				break;
			case 1:
				if (index < 44 || index > 49) {
					frameImages[index] = null;
				}
				break;
		}
	}

	public void loadSoundData() {
		soundBytes = new byte[7416];
		lastItem = 1;
		try {
			InputStream resourceAsStream = getClass().getResourceAsStream("/sound.bin");
			// The reads fill the buffer, and soundLength keeps the byte count. Any failure is
			// swallowed and leaves soundBytes as it was.
			soundLength = readUpTo(resourceAsStream, soundBytes);
			resourceAsStream.close();
			Object obj = null;
		} catch (Exception e) {
		}
	}

	/**
	 * Returns null if the slice or player creation fails.
	 */
	private Player createTrack(int track) {
		Player player = null;
		try {
			byte[] data = new byte[soundOffsets[track + 1] - soundOffsets[track]];
			System.arraycopy(soundBytes, soundOffsets[track], data, 0,
					soundOffsets[track + 1] - soundOffsets[track]);
			player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/midi");
			Object obj = null;
			Object obj2 = null;
		} catch (Exception e) {
		}
		return player;
	}

	private void playTrack(int track) {
		if (track != -1) {
			// Asking again for the loaded track only stops it, without recreating the player. A
			// different track, or a player that closed itself at its end (as MicroEmulator's
			// does), closes the old player first.
			if (currentTrack == track && musicPlayer != null && musicPlayer.getState() != Player.CLOSED) {
				try {
					musicPlayer.stop();
				} catch (Exception e) {
				}
			} else {
				try {
					stopMusic();
					if (musicPlayer == null) {
						musicPlayer = createTrack(track);
						musicPlayer.realize();
						musicPlayer.prefetch();
						currentTrack = track;
					}
				} catch (Exception e) {
				}
			}
		} else {
			stopMusic();
		}
	}

	private void playSound(int id, boolean loop) {
		startSound(id, loop, 1);
	}

	/**
	 * 400 is Player.STARTED. A non-looping request does not interrupt music that is playing. The
	 * same track already started is never restarted.
	 */
	private void startSound(int id, boolean loop, int times) {
		if (id == -1) {
			return;
		}
		if (musicPlayer != null) {
			if (!loop && musicPlaying) {
				if (musicPlayer.getState() == 400) {
					return;
				}
				musicPlaying = false;
			}
			if (musicPlayer.getState() == 400 && currentTrack == id) {
				return;
			}
		}
		try {
			playTrack(id);
			if (musicPlayer != null) {
				musicPlaying = true;
				musicPlayer.start();
			}
		} catch (Exception e) {
			System.out.println(new StringBuffer().append("PlaySound Error : ").append(e.toString()).toString());
		}
	}

	private void stopMusic() {
		try {
			if (musicPlayer != null) {
				musicPlayer.stop();
				musicPlayer.close();
			}
			musicPlayer = null;
		} catch (Exception e) {
			// A player that has already closed itself (MicroEmulator closes one at its end)
			// throws here; it is dropped all the same, so the next track gets a new player.
			musicPlayer = null;
		}
	}

	/**
	 * extra is ignored, and loop is always true.
	 */
	public void playSoundEffect(int id, int extra) {
		playSound(id, true);
	}

	/**
	 * Each call within about 1200 ms adds 10 to loadPercent and returns false. Ten such calls
	 * fill the progress bar.
	 */
	public boolean isTimeElapsed(long start) {
		long elapsed = System.currentTimeMillis() - start;
		if (elapsed < 100) {
			loadPercent += 10;
			return false;
		}
		if (elapsed > 100 && elapsed < 200) {
			loadPercent += 10;
			return false;
		}
		if (elapsed > 200 && elapsed < 400) {
			loadPercent += 10;
			return false;
		}
		if (elapsed > 400 && elapsed < 600) {
			loadPercent += 10;
			return false;
		}
		if (elapsed > 600 && elapsed < 800) {
			loadPercent += 10;
			return false;
		}
		if (elapsed > 800 && elapsed < 1000) {
			loadPercent += 10;
			return false;
		}
		if (elapsed > 1000 && elapsed < 1200) {
			loadPercent += 10;
			return false;
		}
		return true;
	}

	public static void drawProgressBar(Graphics graphics) {
		int y = 100;
		// The full-screen image 19 is drawn once per exit request, then the flag is cleared.
		if (exitRequested) {
			updateTileImage(19, 0);
			drawSprite(graphics, 19, 0, 0, 0, 0, 130, 130);
			exitRequested = false;
		}
		drawSprite(graphics, 20, 42, y, 0, 0, 46, 11);
		y += 12;
		if (loadPercent > 100) {
			loadPercent = 100;
		}
		// The bar is at most 82 pixels, from x 24 to 105. Each column fades from red 255 toward
		// about 65.
		int fill = (82 * loadPercent) / 100;
		graphics.setClip(0, 0, 130, 130);
		for (int i = 0; i < fill; i++) {
			graphics.setColor(255 - (190 * i) / fill, 0, 0);
			graphics.fillRect(i + 24, y, 1, 4);
		}
	}

	/**
	 * Here menuCursor is the highlighted item index, from 0 to 6.
	 */
	public void drawMenu(Graphics graphics) {
		int shift = 4;
		drawGrid(graphics);
		drawTypoText(graphics, GameText.messages[3], offsetX + 46, (15 + offsetY) - shift, 0);
		int n = 0;
		int m = 0;
		for (int item = 0; item < 7; item++) {
			if (item != 4) {
				if (item == 0) {
					if (item == menuCursor) {
						drawMenuText(graphics, GameText.pauseMenu[0], (130 - textWidth(GameText.pauseMenu[0])) / 2,
								36 + (item * 12) + offsetY - 7, 1);
					} else {
						drawMenuText(graphics, GameText.pauseMenu[0], (130 - textWidth(GameText.pauseMenu[0])) / 2,
								36 + (item * 12) + offsetY - 7, 0);
					}
				} else if (item == 1) {
					if (item == menuCursor) {
						drawMenuText(graphics, GameText.pauseMenu[1], (130 - textWidth(GameText.pauseMenu[1])) / 2,
								36 + (item * 12) + offsetY - 6, 1);
					} else {
						drawMenuText(graphics, GameText.pauseMenu[1], (130 - textWidth(GameText.pauseMenu[1])) / 2,
								36 + (item * 12) + offsetY - 6, 0);
					}
				} else if (item == 2) {
					if (item == menuCursor) {
						drawMenuText(graphics, new StringBuffer().append(GameText.pauseMenu[2])
								.append(soundEnabled ? GameText.onOff[0] : GameText.onOff[1]).toString(),
								(130 - textWidth(new StringBuffer().append(GameText.pauseMenu[2])
										.append(soundEnabled ? GameText.onOff[0] : GameText.onOff[1]).toString())) / 2,
								36 + (item * 12) + offsetY - 6, 1);
					} else {
						drawMenuText(graphics, new StringBuffer().append(GameText.pauseMenu[2])
								.append(soundEnabled ? GameText.onOff[0] : GameText.onOff[1]).toString(),
								(130 - textWidth(new StringBuffer().append(GameText.pauseMenu[2])
										.append(soundEnabled ? GameText.onOff[0] : GameText.onOff[1]).toString())) / 2,
								36 + (item * 12) + offsetY - 6, 0);
					}
				} else if (item == 3) {
					if (item == menuCursor) {
						drawMenuText(graphics, new StringBuffer().append(GameText.pauseMenu[3])
								.append(autoFireEnabled ? GameText.onOff[0] : GameText.onOff[1]).toString(),
								(130 - textWidth(new StringBuffer().append(GameText.pauseMenu[3])
										.append(autoFireEnabled ? GameText.onOff[0] : GameText.onOff[1]).toString())) / 2,
								36 + (item * 12) + offsetY - 6, 1);
					} else {
						drawMenuText(graphics, new StringBuffer().append(GameText.pauseMenu[3])
								.append(autoFireEnabled ? GameText.onOff[0] : GameText.onOff[1]).toString(),
								(130 - textWidth(new StringBuffer().append(GameText.pauseMenu[3])
										.append(autoFireEnabled ? GameText.onOff[0] : GameText.onOff[1]).toString())) / 2,
								36 + (item * 12) + offsetY - 6, 0);
					}
				} else if (item == 5) {
					if (item == menuCursor) {
						// Rows 5 and 6 use -17 instead of -6, which moves them up by 11 pixels
						// into the space left by the hidden row 4.
						drawMenuText(graphics, GameText.pauseMenu[5], (130 - textWidth(GameText.pauseMenu[5])) / 2,
								36 + (item * 12) + offsetY - 17, 1);
					} else {
						drawMenuText(graphics, GameText.pauseMenu[5], (130 - textWidth(GameText.pauseMenu[5])) / 2,
								36 + (item * 12) + offsetY - 17, 0);
					}
				} else if (item == 6) {
					if (item == menuCursor) {
						drawMenuText(graphics, GameText.pauseMenu[6], (130 - textWidth(GameText.pauseMenu[6])) / 2,
								36 + (item * 12) + offsetY - 17, 1);
					} else {
						drawMenuText(graphics, GameText.pauseMenu[6], (130 - textWidth(GameText.pauseMenu[6])) / 2,
								36 + (item * 12) + offsetY - 17, 0);
					}
				}
			}
		}
		// Item 4 is hidden, so navigation skips between 3 and 5
		if ((keyState & 2) == 0 && (keyState & 32768) == 0) {
			if ((keyState & 1) == 0 && (keyState & 512) == 0) {
				if ((keyState & 1052688) != 0) {
					switch (menuCursor) {
						case 0:
							gameState = 1;
							hudDirty = true;
							frameTime = 0;
							break;
						case 1:
							gameState = 5;
							menuSelection = 10;
							scrollTextY = 120;
							busy = true;
							break;
						case 2:
							soundEnabled = !soundEnabled;
							if (!soundEnabled) {
								stopMusic();
							}
							break;
						case 3:
							autoFireEnabled = !autoFireEnabled;
							autoFireActive = autoFireEnabled;
							if (currentLevel == 4) {
								autoFireActive = false;
							}
							break;
						case 4:
							canFire = !canFire;
							break;
						case 5:
							gameState = 2;
							break;
						case 6:
							busy = true;
							gameState = 2;
							break;
						default:
							break;
					}
				}
			} else if (menuCursor == 5) {
				menuCursor = 3;
			} else {
				menuCursor--;
			}
		} else if (menuCursor == 3) {
			menuCursor = 5;
		} else {
			menuCursor++;
		}
		// The selection wraps around in both directions.
		if (menuCursor >= 7) {
			menuCursor = 0;
		}
		if (menuCursor < 0) {
			menuCursor = 6;
		}
	}

	/**
	 * Levels 3 and 4, and a zero scrollSpeed, leave the back buffer untouched.
	 */
	public void drawLevelBackground() {
		System.out.println(new StringBuffer().append("cur_level : ").append(currentLevel).toString());
		if (currentLevel == 3 || currentLevel == 4) {
			return;
		} else {
			System.out.println("updatebackground");
			if (scrollSpeed == 0) {
				return;
			}
			// Draws the rows that scrolled in into the wrapping back buffer
			if (backgroundDirty) {
				int row = segmentCount + 1;
				// This is the buffer row where new content starts. scrollPosition is measured in eighths
				// of a pixel.
				int y = (128 - (scrollPosition / 8)) % 128;
				int drawn = 0;
				Graphics graphics = backBuffer.getGraphics();
				Image image = frameImages[currentImageIndex];
				// Fills exactly scrollSpeed pixel rows. On wrapping past the bottom of the buffer
				// it moves to the previous map row.
				while (drawn < scrollSpeed) {
					// Clamping keeps row lookups inside the level width.
					int col = clamp(row, 0, levelWidth - 1);
					byte band = bandTypes[levelRowMap[col]];
					currentColumns = bandColumnCounts[band];
					currentRows = bandRowCounts[band];
					currentGrid = bandTiles[band];
					currentImageIndex = bandImages[band];
					image = frameImages[currentImageIndex];
					int bandRow = ((currentRows / (128 / tileHeight)) - 1) - levelRowMap[col] + bandRowOffsets[band];
					int cellRow = y / tileHeight;
					// The chunk stops at the next tile boundary, at scrollSpeed, or at the bottom
					// of the buffer, whichever comes first.
					int rowHeight = ((cellRow + 1) * tileHeight) - y;
					if (rowHeight > scrollSpeed) {
						rowHeight = scrollSpeed;
					}
					if (rowHeight + y > 128) {
						rowHeight = 128 - y;
					}
					int gridRow = cellRow + (bandRow * (128 / tileHeight));
					for (int t = 0; t < currentColumns; t++) {
						short tile = currentGrid[gridRow][t];
						int srcX = (tile % tilesPerRow) * tileWidth;
						int srcY = (tile / tilesPerRow) * tileHeight;
						// Clipping to one tile cell lets the whole tile sheet be drawn, shifted so
						// only the chosen tile shows.
						graphics.setClip(t * tileWidth, y, tileWidth, rowHeight);
						graphics.drawImage(image, (t * tileWidth) - srcX, (cellRow * tileHeight) - srcY, 0);
					}
					drawn += rowHeight;
					y += rowHeight;
					if (y >= 128) {
						y -= 128;
						row--;
					}
				}
			}
		}
	}

	/**
	 * Character codes minus 32 index the charWidths width table. Codes outside the table add
	 * nothing. The listed accented codes use fixed widths: 161 is 3, 237 is 4, and the others are
	 * 7.
	 */
	public static int measureText(String text) {
		int length = text.length();
		int width = 0;
		for (int index = 0; index < length; index++) {
			int ch = text.charAt(index);
			if (ch != 161 && ch != 201 && ch != 223 && ch != 224 && ch != 228 && ch != 232 && ch != 233 && ch != 234
					&& ch != 237 && ch != 241 && ch != 243 && ch != 251 && ch != 252 && ch != 225 && ch != 246
					&& ch != 250) {
				ch -= 32;
				if (ch >= 0 && ch < charWidths.length) {
					width += charWidths[ch];
				}
			} else {
				switch (ch) {
					case 161:
						width += 3;
						break;
					case 201:
					case 223:
					case 224:
					case 225:
					case 228:
					case 232:
					case 233:
					case 234:
					case 241:
					case 243:
					case 246:
					case 250:
					case 251:
					case 252:
						width += 7;
						break;
					case 237:
						width += 4;
						break;
					case 191:
						width += 6;
						break;
				}
			}
		}
		return width;
	}

	public static void drawGrid(Graphics graphics) {
		if (gridImage == null) {
			try {
				gridImage = Image.createImage("/grid.png");
			} catch (Exception e) {
			}
		}
		// An 8x8 grid of 16-pixel tiles at a 1-pixel inset covers pixels 1..128.
		for (int row = 0; row < 8; row++) {
			for (int col = 0; col < 8; col++) {
				drawImagePart(graphics, gridImage,
						(col * 16) + 1, (row * 16) + 1,
						0, 0,
						16, 16);
			}
		}
	}

	public static void drawMetalBackground(Graphics graphics) {
		if (logoImage == null) {
			try {
				logoImage = Image.createImage("/fondmetal.png");
			} catch (Exception e) {
			}
		}
		graphics.setClip(0, 0, 130, 130);
		graphics.setColor(16, 52, 48);
		graphics.drawLine(0, 0, 130, 0);
		graphics.drawLine(0, 129, 130, 129);
		graphics.drawLine(0, 0, 0, 130);
		graphics.drawLine(129, 0, 129, 130);
		for (int row = 0; row < 8; row++) {
			for (int col = 0; col < 8; col++) {
				drawImagePart(graphics, logoImage,
						(col * 16) + 1, (row * 16) + 1,
						borderTiles[row][col] * 16, 0,
						16, 16);
			}
		}

	}

	public static void drawNextButton(Graphics graphics) {
		if (backgroundImage == null) {
			try {
				backgroundImage = Image.createImage("/next.png");
			} catch (Exception e) {
			}
		}
		// The clip matches the image rectangle, anchored at the bottom-right corner 129,129 inside
		// the 1-pixel border.
		graphics.setClip(130 - backgroundImage.getWidth() - 1, 130 - backgroundImage.getHeight() - 1,
				backgroundImage.getWidth(), backgroundImage.getHeight());
		graphics.drawImage(backgroundImage, 129, 129, Graphics.RIGHT | Graphics.BOTTOM);

	}

	public static void drawMenuButton(Graphics graphics) {
		if (titleImage == null) {
			try {
				titleImage = Image.createImage("/menu_button.png");
			} catch (Exception e) {
			}
		}
		graphics.setClip(130 - titleImage.getWidth() - 1, 130 - titleImage.getHeight() - 1, titleImage.getWidth(),
				titleImage.getHeight());
		graphics.drawImage(titleImage, 129, 129, Graphics.RIGHT | Graphics.BOTTOM);

	}

	public static void drawSelectButton(Graphics graphics) {
		if (boatImage == null) {
			try {
				boatImage = Image.createImage("/select.png");
			} catch (Exception e) {
			}
		}
		graphics.setClip(130 - boatImage.getWidth() - 1, 130 - boatImage.getHeight() - 1, boatImage.getWidth(),
				boatImage.getHeight());
		graphics.drawImage(boatImage, 129, 129, Graphics.RIGHT | Graphics.BOTTOM);

	}

	public void paint(Graphics graphics) {
		// The frame is composed through canvasGraphics, then frameBuffer is copied to the screen.
		renderFrame(canvasGraphics);
		graphics.setClip(0, 0, 130, 130);

		graphics.drawImage(frameBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
	}
	
	public void renderFrame(Graphics g)
	{
		// Guards against re-entry. The flag is cleared at the end of the frame and on the early
		// return inside the update loop.
		if(frameReady) {
			return;
		}
		frameReady=true;
		updateKeyState();
		
		switch( gameState )
		{
			case 6:
				System.out.println("Game.STATE_PAUSE:");
				// falls through
			case 1:
			{
				System.out.println("Game.STATE_RUN:");
				
				runFrames++;
				
				// Sets hudDirty every 8th frame, which forces the border redraw further down.
				if(runFrames % 16 == 0|| runFrames % 16 == 8){
					hudDirty=true;
				}
				
				if(gameState!=6) {
					// An even, positive bombTimer runs the world twice per frame. For example, bombTimer 4
					// gives two updates and bombTimer 3 gives one.
					int ticks = 1;
					if(bombTimer > 0 && bombTimer%2 == 0){
						ticks=2;
					}
					
					try {
						// Snapshot of the state before updating. If an update changes state or
						// requests an abort, the frame stops undrawn and frameReady is cleared so
						// the next call can render.
						int stateBefore=gameState;
						for(int t=0;t<ticks;t++){
							updateWorld();
							drawLevelBackground();
							
							if(stateBefore!=gameState || abortRequested)
							{
								frameReady=false;
								return;
							}
						}
						
					}catch(Exception e){
						e.printStackTrace();
					}
				}
				
				///Draw all stripes from back buffer image
				try {
					if(bombTimer>0) {
						// Division binds before the modulo, so this is 128 - (scrollPosition/8)%128. For
						// example, scrollPosition = 80 gives start 118. Two copies 128 apart tile the
						// wrapped background vertically.
						int start=128 - scrollPosition/8 % 128;
						int waveIndex=bombTimer/2;
						// Draws 64 stripes, each 2 px high. Each stripe shifts by the next
						// waveOffsets entry times bombTimer/10, for example 20*5/10 = 10 px at bombTimer 5.
						for(int cy=0;cy<128;cy+=2) {
							int dy;
							if(cy<(128 - start)) {
								dy=offsetY-start; } else {
								dy=offsetY-start+128; }
							// The start index depends on bombTimer, and the index wraps at the table's
							// 40 entries.
							waveIndex=(waveIndex+1)%waveOffsets.length;
							int waveShift=waveOffsets[waveIndex] * bombTimer/10;
							
							g.setClip(offsetX,cy+offsetY,128,2);
							g.drawImage(backBuffer,offsetX+waveShift,dy,0);
							// Fills the gap the shift leaves with a copy 128 px to the side. When
							// waveShift is 0 the else branch clips to zero width and draws nothing.
							if(waveShift>0) {
								g.setClip(offsetX,cy+offsetY,waveShift,2);
								g.drawImage(backBuffer,
								offsetX+waveShift-128,dy,0); }
							else {
								g.setClip(offsetX+waveShift+128,
								cy+offsetY,
								-waveShift,2);
								g.drawImage(backBuffer,
								offsetX+waveShift+128,dy,0); }
							
						}
					}
					else {
						int start=128 - scrollPosition/8 % 128;
						g.setClip(offsetX,offsetY,128,128);
						g.drawImage(backBuffer,offsetX,
						offsetY-start,0);
						g.drawImage(backBuffer,offsetX,
						offsetY-start+128,0); }
					
					// While paused, only the background and the menu are drawn. Sprites and the
					// HUD are skipped.
					if(gameState == 6)
					{
						drawMenu(g);
						drawSelectButton(g);
						break;
					}
					// Bit 0x10 pauses the game. The pause menu's cursor, menuCursor, restarts
					// at entry 0.
					if((keyState & 0x10L)!=0L)
					{
						gameState = 6;
						menuCursor = 0;
					}
					drawMenuButton(g);
					
					Object activeStar=null;
					Image bitmap=null;
					
					// The nine bands are drawn in order, so later bands cover earlier ones. Each
					// band stops after currentNumberCount[band] non-null sprites. Null slots do
					// not count, but hidden sprites with bitmap -1 do.
					for(int band=0;band<9;band++) {
						int cnt=0;
						for(int j=0;j<activeActors[band].length&&
						cnt<countByRow[band]; j++) {
							if(activeActors[band][j]!=null) {
								Sprite s=activeActors[band][j];
								if(s.bitmap!=-1) {
									// Indices below 44 select a frameImages entry. Indices 44 to
									// 49 are built from several spriteSheet pieces at fixed
									// offsets, and any other index draws nothing.
									if(s.bitmap<44) {
										bitmap=frameImages[s.bitmap];
										if(bitmap==null) {
											statusText="bitmap = "+s.bitmap; }
									}
									
									// Sprite x and y are centres. The clip is cut to the 128x128
									// playfield. For example, y = 3 with height 10 gives top -2,
									// clipTop 0 and clipH 8.
									int left=s.x-s.width/2;
									int top=s.y-s.height/2;
									int clipH,clipTop;
									if(top<0) { clipH=s.height+top; clipTop=0; }
									else if(top+s.height>128) {
										clipTop=top; clipH=128-top; }
									else { clipTop=top; clipH=s.height; }
									
									int clipW,clipLeft;
									if(left<0) { clipW=s.width+left; clipLeft=0; }
									else if(left+s.width>128) {
										clipLeft=left; clipW=128-left; }
									else { clipLeft=left; clipW=s.width; }
									
									if(s.bitmap<44) {
										try {
											// Bands 3, 4 and 7 get an overlay under the image. A
											// sprite above the top edge also forces the border
											// redraw.
											if(band==3 || band==7 || band==4) {
												drawSprite(g,s,s.x,s.y);
												if(s.y<0) {
													hudDirty=true;
												}
											}
											
											// Sprites lying fully outside the playfield are
											// skipped.
											if(clipH>0 && clipW>0) {
												g.setClip(clipLeft+offsetX,clipTop+offsetY,clipW,clipH);
												// frameX and frameY shift the image so the chosen
												// frame lands on the clip rectangle.
												g.drawImage(bitmap,offsetX+left-s.frameX,
												top-s.frameY+offsetY,0);
											}
										}catch(Exception e){e.printStackTrace();}
									}
									else {
										g.setClip(clipLeft+offsetX,clipTop+offsetY,clipW,clipH);
										switch(s.bitmap) {
											case 44:
												g.drawImage(spriteSheet,
												offsetX+left-s.frameX+0,
												top-s.frameY+offsetY+0,0);
												g.drawImage(spriteSheet,
												offsetX+left-s.frameX+4,
												top-s.frameY+offsetY+0,0);
												break;
											
											case 45:
												g.drawImage(spriteSheet,
												offsetX+left-s.frameX+1,
												top-s.frameY+offsetY+0,0);
												g.drawImage(spriteSheet,
												offsetX+left-s.frameX+14,
												top-s.frameY+offsetY+0,0);
												break;
											
											case 46:
												g.drawImage(spriteSheet,
												offsetX+left-s.frameX+8,
												top-s.frameY+offsetY+0,0);
												g.drawImage(spriteSheet,
												offsetX+left-s.frameX+1,
												top-s.frameY+offsetY+10,0);
												g.drawImage(spriteSheet,
												offsetX+left-s.frameX+16,
												top-s.frameY+offsetY+10,0);
												break;
											
											case 47:
												g.drawImage(spriteSheet,
												offsetX+left-s.frameX+0,
												top-s.frameY+offsetY+0,0);
												g.drawImage(spriteSheet,
												offsetX+left-s.frameX+5,
												top-s.frameY+offsetY+0,0);
												g.drawImage(spriteSheet,
												offsetX+left-s.frameX+10,
												top-s.frameY+offsetY+0,0);
												break;
											
											case 48:
												g.drawImage(spriteSheet,
												offsetX+left-s.frameX+6,
												top-s.frameY+offsetY+0,0);
												g.drawImage(spriteSheet,
												offsetX+left-s.frameX+11,
												top-s.frameY+offsetY+0,0);
												g.drawImage(spriteSheet,
												offsetX+left-s.frameX+1,
												top-s.frameY+offsetY+5,0);
												g.drawImage(spriteSheet,
												offsetX+left-s.frameX+16,
												top-s.frameY+offsetY+5,0);
												break;
											
											case 49:
												g.drawImage(spriteSheet,
												offsetX+left-s.frameX+5,
												top-s.frameY+offsetY+0,0);
												g.drawImage(spriteSheet,
												offsetX+left-s.frameX+8,
												top-s.frameY+offsetY+0,0);
												g.drawImage(spriteSheet,
												offsetX+left-s.frameX+11,
												top-s.frameY+offsetY+0,0);
												g.drawImage(spriteSheet,
												offsetX+left-s.frameX+1,
												top-s.frameY+offsetY+5,0);
												g.drawImage(spriteSheet,
												offsetX+left-s.frameX+16,
												top-s.frameY+offsetY+5,0);
												break;
											
											default:
												break;
										}
									}
								}
								cnt++;
							}
						}
					}
				}
				catch(Exception e) {
					// Any exception while drawing moves the game to state 3, which only logs.
					gameState=3;
					e.printStackTrace();
				}
				
				// The charge bar is clamped to 14, so its width is (14-4)*18/10 = 18 px at most. It
				// is drawn in 2 px steps fading from yellow toward red.
				if(beamCharge>=4){
					int charge=clamp(beamCharge,0,14);
					g.setClip(offsetX,offsetY,128,128);
					g.setColor(0,0,0);
					g.fillRect(offsetX+3,offsetY+128-10,20,5);
					g.setColor(0,0,0);
					int barWidth=(charge-4)*18/10;
					for(int j=0;j<barWidth;j+=2)
					{
						g.setColor(255,255-255*j/18,0);
						g.fillRect(offsetX+4+j,offsetY+128-9,2,3);
					}
				}
				// The beam width follows beamCharge only while beamCharging is set. Starting the beam
				// clears beamCharging, which freezes the width until the beam ends.
				if(beamTimer>0 && beamCharging)
				{
					beamWidth=beamCharge;
					if(beamWidth>14)
					{
						beamWidth=14;
					}
				}
				// A release of any bit in 0x101000 starts the beam while beamTimer is positive.
				// After that, beamFiring keeps it going without the key.
				if(beamTimer>0 && (beamFiring || (keysReleased & 0x101000L)!=0L))
				{
					beamFiring=true;
					beamCharging=false;
					
					g.setClip(offsetX,offsetY,128,128);
					if(player.y>16){
						// beamWidth is at most 14, so stepX is at most 7 and j+7 stays within
						// beamTopOffsets's 15 entries.
						int stepX=beamWidth/2;
						for(int j=-stepX;j<=stepX;j++)
						{
							int value=Math.abs(j);
							// Columns are white at the centre and fade to (255,169,0) at the outer
							// edge.
							g.setColor(255,255-value*86/stepX,255-value*255/stepX);
							g.fillRect(offsetX+player.x+j,
							offsetY,
							1,player.y-16-beamTopOffsets[j+7]);
						}
					}
					// The beam drains 4 per frame. Running out ends it, clears the charge and lets
					// the width follow beamCharge again.
					beamTimer-=4;
					System.out.println("eh"+beamTimer);
					
					if(beamTimer<=0)
					{
						beamTimer=0;
						beamFiring=false;
						beamCharge=0;
						beamCharging=true;
					}
				}
				else if(beamCharge>=4){
					int frameWidth=18;
					int frameHeight=12;
					// The charging sprite sits player.width above the player. When it would start
					// above the screen, its height shrinks by the overshoot.
					int top=player.y-player.width;
					if(top<0){
						frameHeight+=top;
						top=0;
					}
					drawSprite(g,12,
					offsetX+player.x-frameWidth/2,
					top+offsetY,(3-beamCharge%4)*frameWidth,
					0,frameWidth,frameHeight);
				}
				
				if(tutorialVisible) {
					if (!enabled) {
						enabled = true;
					}
					// lines is the number of two-line pages, rounded up. For example, 5 texts give
					// 3 pages and a step of bonus/3.
					int lines=(GameText.tutorialTexts[currentLevel].length+1)/2;
					int dx=bonus/lines;
					// Each frame with bannerX >= 0 and text left renders the next pair of lines
					// into bannerImage at y 2 and y 14.
					if(bannerX>=0 && bannerLine <  GameText.tutorialTexts[currentLevel].length) {
						bannerX-=dx;
						Graphics bg=bannerImage.getGraphics();
						bg.setColor(0,0,0);
						bg.setClip(0,0,bannerImage.getWidth(),
						bannerImage.getHeight());
						bg.fillRect(0,0,bannerImage.getWidth(),
						bannerImage.getHeight());
						// On levels 1, 3 and 4 the last text is held back. It is drawn centred at
						// y 8 in whichever slot would reach it.
						if(currentLevel != 1 && currentLevel!=3 && currentLevel!=4) {
							drawSiberianText(bg, GameText.tutorialTexts[currentLevel][bannerLine],
							(130- measureText(GameText.tutorialTexts[currentLevel][bannerLine]))/2,2,1);
							if(bannerLine+1 < GameText.tutorialTexts[currentLevel].length) {
								drawSiberianText(bg, GameText.tutorialTexts[currentLevel][bannerLine+1],
								(130-measureText(GameText.tutorialTexts[currentLevel][bannerLine+1]))/2,
								14,1);
							}
						}
						else
						{
							if(bannerLine < GameText.tutorialTexts[currentLevel].length-1) {
								drawSiberianText(bg, GameText.tutorialTexts[currentLevel][bannerLine],
								(130- measureText(GameText.tutorialTexts[currentLevel][bannerLine]))/2,2,1);
							}
							else
							{
								drawSiberianText(bg, GameText.tutorialTexts[currentLevel][GameText.tutorialTexts[currentLevel].length-1],
								(130- measureText(GameText.tutorialTexts[currentLevel][GameText.tutorialTexts[currentLevel].length-1]))/2,8,1);
							}
							
							if(bannerLine+1 < GameText.tutorialTexts[currentLevel].length-1) {
								drawSiberianText(bg, GameText.tutorialTexts[currentLevel][bannerLine+1],
								(130- measureText(GameText.tutorialTexts[currentLevel][bannerLine+1]))/2,14,1);
							}
							else
							{
								drawSiberianText(bg, GameText.tutorialTexts[currentLevel][GameText.tutorialTexts[currentLevel].length-1],
								(130- measureText(GameText.tutorialTexts[currentLevel][GameText.tutorialTexts[currentLevel].length-1]))/2,8,1);
							}
							
						}
						bannerLine+=2;
					}
					g.setClip(offsetX,offsetY,128,128);
					drawImagePart(g,bannerImage,
					offsetX,offsetY+40,0,0,128,128);
					
					bannerX += scrollSpeed;
					
				}
				if(stageBannerVisible) {
					byte door=stageNumbers[currentLevel][1];
					int len=53;
					if(door!=0) len+=14;
					// For example, a sub-level gives len 67 and ofx 30. The number goes at 74 and
					// "- A" or "- B" at 83.
					int ofx=(128-len)/2;
					int ofy=offsetY+60;
					drawTypoText(g,GameText.messages[0], offsetX+31,
					ofy-16-1,0);
					
					drawTypoText(g,GameText.messages[2],
					offsetX+ofx,ofy-1,0);
					if(gameState == 6)
					{
						drawLevelBackground();
					}
					if(currentLevel == 4){
						try {
							// Blocks the rendering thread for 200 ms each frame while this banner
							// shows on level 4.
							Thread.sleep(200L);
						}catch(Exception e)
						{
						}
					}
					ofx+=44;
					if(currentLevel != 5) {
						drawTypoText(g,Integer.toString(stageNumbers[currentLevel][0])
						, offsetX+ofx,
						ofy-1,0); }
					else
					{
						drawTypoText(g,Integer.toString(stageNumbers[currentLevel][0])
						, offsetX+ofx,
						ofy-1,0);
						// Adds 15 on every frame the level 5 banner shows.
						scrollRate += 15;
					}
					ofx+=9;
					
					if(door != 0) {
						
						if(door == 1) {
							
							drawTypoText(g,"- A",offsetX+ofx,
							ofy-1,0); }
						else
						{
							
							drawTypoText(g,"- B",offsetX+ofx,
							ofy-1,0); }
					}
				}
				
				// The black border around the 130x130 screen is drawn only on frames that set
				// hudDirty.
				if(hudDirty){
					
					g.setClip(0,0,130,130);
					g.setColor(0,0,0);
					g.drawLine(0,0,130,0);
					g.drawLine(0,129,130,129);
					g.drawLine(0,0,0,130);
					g.drawLine(129,0,129,130);
					hudDirty=false;
				}
				for(int i=0;i<megaBombs;i++)
					drawSprite(g,22, 3+i*9,
					4, 0,0,10,9);
				for(int i=0;i<spareLives;i++)
					drawSprite(g,21, 130
					-(i+1)*9-6, 4,0,0,12,9);
				break;
			}
				
			case 2:
			{
				System.out.println("Game.STATE_ENDED:");
				
				activeGraphics=g;
				activeGraphics.setColor( 0,0,0);
				activeGraphics.fillRect(0,0,130,130);
				drawOutlinedText(GameText.quitDialog[0],-1, 65-labelHeight+5,
				16777215,-1);
				
				if(menuCursor == 5) {
					drawOutlinedText(GameText.quitDialog[2],
					-1, 70, 16777215,-1); }
				else {
					drawOutlinedText(GameText.quitDialog[1],
					-1, 70, 16777215,-1); }
				
				drawLabels(GameText.quitDialog[3],GameText.quitDialog[4]);
				// In both variants, any of bits 0x10, 0x1000 or 0x100000 cancels. Only with none
				// of them set does bit 0x20 confirm.
				if(menuCursor == 5) {
					if((keyState & 0x10L)==0L &&
					(keyState & 0x1000L)==0L &&
					(keyState & 0x100000L)==0L)  {
						if((keyState & 0x20L)!=0L) {
							gameState=5;
							menuSelection=0;
							menuDelay=3;
							menuCursor = 0;
							needsReload = true;
						}
						break;
					}
					if(!busy){
						gameState=6;
						menuCursor=5;
						hudDirty=true;
						busy=false;
					}
					break;
				}
				if((keyState & 0x10L)==0L &&
				(keyState & 0x1000L)==0L &&
				(keyState & 0x100000L)==0L)
				{
					if((keyState & 0x20L)!=0L)
					{
						// Confirming outside variant 5 saves the rankings before the midlet is
						// destroyed.
						saveScores();
						appRunning = 0;
						midlet.destroyApp(true);
					}
					break;
				}
				
				if(!busy){
					gameState=5;
					menuSelection=0;
					menuCursor = 7;
				}
				else {
					gameState=6;
					menuCursor=6;
					hudDirty=true;
					busy=false;
				}
				baseImage=null;
				break;
			}
			
			case 3:
				System.out.println("Game.STATE_ALERT:");
				break;
			case 5:
				System.out.println("Game.STATE_MENU:");
				
				menuReady=true;
				
				switch( menuSelection )
				{
					case 0:
					{
						int y=103;
						int ox=26;
						
						drawSprite(g,19,0,0,0,0,130,130);
						
						// The two arrows slide apart as frameCount runs from 0 to 10 and then jump
						// back.
						drawSprite(g,1,ox-frameCount/2-10,y,0,0,7,11);
						drawSprite(g,1,130-ox-7+frameCount/2+10,y,7,0,7,11);
						
						frameCount++;
						if(frameCount>10) frameCount=0;
						
						if(soundEnabled && loopMusic) {
							playSoundEffect(5,1);
							loopMusic=false;
						}
						
						y-=3;
						if(menuCursor == 0)
						{
							try{
								drawMenuText(g,GameText.mainMenu[0],
								(130-textWidth(GameText.mainMenu[0]))/2,
								y,0);
							}catch(Exception e){
								e.printStackTrace();
							}
						}
						else if(menuCursor == 1)
						{
							try{
								drawMenuText(g,GameText.mainMenu[1],
								(130-textWidth(GameText.mainMenu[1]))/2,
								y,0);
							}catch(Exception e){
								e.printStackTrace();
							}
						}
						else if(menuCursor == 2)
						{
							try{
								drawMenuText(g,GameText.mainMenu[2]
								+(soundEnabled?GameText.onOff[0]:GameText.onOff[1]),
								(130-textWidth(GameText.mainMenu[2]
								+(soundEnabled?GameText.onOff[0]:GameText.onOff[1])))/2,
								y,0);
							}catch(Exception e){
								e.printStackTrace();
							}
						}
						else if(menuCursor == 3)
						{
							try{
								drawMenuText(g,GameText.mainMenu[3]+ (autoFireEnabled ? GameText.onOff[0] : GameText.onOff[1]),
								(130-textWidth(GameText.mainMenu[3]+ (autoFireEnabled ? GameText.onOff[0] : GameText.onOff[1])))/2
								,y,0);
							}catch(Exception e){
								e.printStackTrace();
							}
						}
						else if(menuCursor != 4)
						{
							if(menuCursor == 5)
							{
								try{
									drawMenuText(g,GameText.mainMenu[5],
									(130-textWidth(GameText.mainMenu[5]))/2,
									y,0);
								}catch(Exception e){
									e.printStackTrace();
								}
							}
							else if(menuCursor == 6)
							{
								try{
									drawMenuText(g,GameText.mainMenu[6],
									(130-textWidth(GameText.mainMenu[6]))/2,
									y,0);
								}catch(Exception e){
									e.printStackTrace();
								}
							}
							else if(menuCursor == 7)
							{
								try{
									drawMenuText(g,GameText.mainMenu[7],
									(130-textWidth(GameText.mainMenu[7]))/2,
									y,0);
								}catch(Exception e){
									e.printStackTrace();
								}
							}
						}
						
						// Bits 8 or 0x2000 move down and bits 4 or 0x800 move up. Selecting
						// requires keyState to equal exactly one of the three confirm values.
						if((keyState & 8L)!=8L && (keyState & 0x2000L)!=8192L) {
							if((keyState & 4L)!=4L && (keyState & 0x800L)!=2048L) {
								if((keyState==16L || keyState==1048576L || keyState==4096L || keyState==1048576L)
								&& keyState!=1L && keyState!=2L) {
									// menuTargets gives the next menu state. Option toggles come back
									// to menu 0 with the cursor left on their entry, and -1 opens
									// the quit dialog.
									menuSelection=menuTargets[menuCursor];
									menuCursor = 0;
									if(menuSelection == 1)
									{
										menuCursor=1;
									}
									else if(menuSelection == 4)
									{
										blinkCounter=0;
										// -1 marks no row to highlight in the ranking table.
										newScoreRow = -1;
									}
									else if(menuSelection == 2)
									{
										soundEnabled = !soundEnabled;
										if(!soundEnabled){
											stopMusic();
										}
										menuSelection = 0;
										menuCursor=2;
									}
									else if(menuSelection == 12)
									{
										autoFireEnabled = !autoFireEnabled;
										menuSelection = 0;
										menuCursor=3;
									}
									else if(menuSelection == 11)
									{
										canFire = !canFire;
										menuSelection = 0;
										menuCursor=4;
									}
									else if(menuSelection==-1)
									{
										gameState=2;
									}
									else if(menuSelection==3)
									{
										creditIndex=0;
										running=false;
										stateStartTime=System.currentTimeMillis();
										scrollTextY=120;
									}
									if(menuSelection == 10)
									{
										running=false;
										controlIndex=0;
										scrollTextY=120;
									}
								}
							}
							else {
								// Up skips the hidden entry 4
								if(menuCursor == 5){
									menuCursor = 3;
								}
								else{
									menuCursor--; }
								if(menuCursor < 0)
									menuCursor=menuTargetCount - 1;
							}
						}
						else {
							// Down skips the hidden entry 4
							if(menuCursor==3){
								menuCursor=5;
							}
							else {
								menuCursor++;
							}
							if(menuCursor == menuTargetCount)
								menuCursor=0;
						}
						
						drawSelectButton(g);
						
						menuDelay--;
						break;
					}
					
					case 1:
						System.out.println("MENU_STATE_PLAYER");
						playerMoveIndex = 1;
						needsReload = true;
						musicOn = true;
						spareLives = 3;
						megaBombs = 1;
						medalTotal = 0;
						stageMedals = 0;
						weaponLevel = 0;
						score = 0;
						loadPercent = 0;
						currentLevel = 0;
						firstFrame = true;
						menuSelection = 5;
						break;
					
					case 3:
					{
						System.out.println("Game.MENU_STATE_CREDITS:");
						drawMetalBackground(g);
						if (creditIndex == GameText.creditsTeam.length - 1)
							drawMenuButton(g);
						else
							drawNextButton(g);
						
						if((keyState & 0x101010L) != 0L)
						{
							if(creditIndex == GameText.creditsTeam.length - 1)
							{
								creditIndex = 0;
								menuCursor = 6;
								menuSelection = 0;
								menuDelay = 3;
								running = false;
								break;
							}
							creditIndex++;
							break;
						}
						int page = creditIndex;
						// Centres the page at 10 px per line. For example, 4 lines start at
						// (130-40)/2-2 = 43.
						int textY  = (130-GameText.creditsTeam[page].length*10)/2 -2;
						for(int i=0;i<GameText.creditsTeam[page].length;i++) {
							String text=GameText.creditsTeam[page][i];
							drawSiberianText(g,text,
							(130- measureText(text))/2,
							textY,1);
							textY+=10;
						}
						break;
					}
					
					case 4:
					{
						System.out.println("Game.MENU_STATE_HIGHSCORES:");
						drawMetalBackground(g);
						
						int textY=7;
						drawTypoText(g,GameText.messages[4],
								26,
								textY,1);
						textY += 22;
						for(int i=0;i<5;i++) {
							// The row at newScoreRow shows only on even blinkCounter values, so it
							// blinks.
							if(i != newScoreRow || i == newScoreRow && blinkCounter%2==0)
							{
								int x = 12;
								String stageName = "lv"+stageNumbers[highScoreLevels[i]][0];
								if(stageNumbers[highScoreLevels[i]][1]==1)
									stageName=stageName+"A";
								else if (stageNumbers[highScoreLevels[i]][1]==2)
									stageName=stageName+"B";
								String scoreText="";
								int remain=highScores[i];
								// Keeps the lowest five digits with leading zeros. For example,
								// 1234 shows "01234" and 123456 shows "23456".
								for(int j=0;j<5;j++) {
									scoreText=(remain%10)+scoreText;
									remain/=10;
								}
								
								drawSiberianText(g,""+highScoreNames[i],
										x,textY,1);
								x += 31;
								
								drawSiberianText(g,stageName,x,
										textY,1);
								x+= 35;
								
								drawSiberianText(g,scoreText,x,
										textY,1);
							}
							textY+=17;
						}
						
						blinkCounter++;
						
						if((keyState & 0x10L) != 0L || (keyState & 0x1000L) != 0L || (keyState & 0x100000L) != 0L)
						{
							gameState = 5;
							menuSelection = 0;
							menuDelay = 3;
							menuCursor = 5;
						}
						drawMenuButton(g);
						break;
					}
					
					case 5:
						System.out.println("Game.MENU_STATE_LOADING:");
						if(firstFrame) {
							// Releases the previous stage's tiles and loads the new level.
							// needsReload is dropped afterwards whether or not the load succeeded.
							if(needsReload) {
								drawSprite(g,19,0,0,0,0,130,130);
								if(currentStage != -1)
								{
									for(int i = 0; i < stageImageSets[currentStage].length; i++)
										updateTileImage(stageImageSets[currentStage][i], 1);
								}
								System.out.println("reinit");
								if(currentLevel == 4)
								{
									updateTileImage(18,0);
								}
								try
								{
									loadLevel(g);
									musicOn=false;
								}
								catch(Exception e)
								{
									gameState = 3;
									e.printStackTrace();
								}
								needsReload = false;
							}
							
							firstFrame = false;
							
							stateStartTime = System.currentTimeMillis();
							break;
						}
						// If loading failed, the state stays 3 instead of switching to the run
						// state.
						if(gameState != 3) {
							if(isTimeElapsed(stateStartTime)) {
								gameState = 1;
								hudDirty  = true;
								if(soundEnabled)
									playSoundEffect(4,1);
							}
							else {
								drawProgressBar(g);
							}
						}
						
						// Set on every later frame, so the next visit with firstFrame set reloads.
						needsReload = true;
						break;
					
					case 6:
						System.out.println("Game.MENU_STATE_LEVEL_DONE:");
						// Tiles are swapped only on the first frame of this state.
						if(levelDoneFrames == 0) {
							if(currentLevel != 6) {
								nextLevelTicks = 0;
							}
							for(int i = 0; i < stageImageSets[currentStage].length; i++)
								updateTileImage(stageImageSets[currentStage][i], 1);
							updateTileImage(29,0);
							updateTileImage(8,0);
						}
						menuSelection = 7;
						levelDoneFrames++;
						break;
					
					case 7:
					{
						System.out.println("Game.MENU_STATE_DEBRIEF:");
						// The background and button are drawn once. The text is redrawn on top
						// every frame.
						if(debriefFrames == 0L) {
							drawMetalBackground(g);
							drawNextButton(g);
						}
						debriefFrames += 1L;
						if((keyState & 0x101010L) != 0L) {
							levelDoneFrames = 0;
							if(currentLevel < 7) {
								menuSelection = 5;
								needsReload = true;
								loadPercent = 0;
								musicOn = true;
								firstFrame = true;
								debriefFrames = 0L;
								break;
							}
							menuSelection = 9;
							running = false;
							scrollTextY = 120;
							debriefTimer = 0;
							winCounter = 0;
							winScroll = 0;
							debriefFrames = 0L;
							break;
						}
						int top = 10;
						int lineH = 12;
						int medalStep = 10;
						int medalSize = 15;
						int margin = 10;
						drawSiberianText(g,"Stage clear !",(130- measureText("Stage clear !"))/2,top-2,1);
						int y = top + lineH;
						drawSiberianText(g,"Congratulations !",(130- measureText("Congratulations !"))/2,y-3,1);
						y += lineH*2 - 6;
						drawSiberianText(g,"* Shot Down:",margin,y-4,1);
						String shotText = ""+shotDownCount;
						drawSiberianText(g,shotText,130-margin-measureText(shotText),y-4,1);
						y += lineH;
						if(enemyCount > 0) {
							drawSiberianText(g,"* Kill Rate:",margin,y-4,1);
							String rateText;
							if(enemyCount == 0) {
								rateText = "0%";
							}
							else {
								rateText = shotDownCount*100/enemyCount+"%";
							}
							drawSiberianText(g,rateText,130-margin-measureText(rateText),y-4,1);
							y += lineH;
						}
						drawSiberianText(g,"* Score:",margin,y-4,1);
						String scoreText = ""+score;
						drawSiberianText(g,scoreText,130-margin-measureText(scoreText),y-4,1);
						y += lineH;
						drawSiberianText(g,"* Rank:",margin,y-4,1);
						int spare = 0;
						int rank;
						// Rank steps every 10 of medalTotal, and 40 or more gives the top rank.
						if(medalTotal < 10) {
							rank = 0;
						}
						else if(medalTotal < 20) {
							rank = 1;
						}
						else if(medalTotal < 30) {
							rank = 2;
						}
						else if(medalTotal < 40) {
							rank = 3;
						}
						else {
							rank = 4;
						}
						String rankName = GameText.ranks[rank];
						drawSiberianText(g,rankName,130-margin-measureText(rankName),y-4,1);
						y += lineH + lineH/4;
						drawSiberianText(g,"* Medals:",margin,y-7,1);
						String medalText = ""+stageMedals;
						drawSiberianText(g,medalText,130-margin-measureText(medalText),y-7,1);
						y += lineH + lineH/6;
						// 110/10 gives 11 medals per row. The count is capped at that, so only one
						// row is drawn, starting at x (130-115)/2 = 7.
						int perRow = (130-margin*2)/medalStep;
						int shown = stageMedals;
						if(shown > perRow) {
							shown = perRow;
						}
						int startX = (130-((perRow-1)*medalStep+medalSize))/2;
						for(int i = 0; i < shown; i++) {
							drawSprite(g,8,startX+i%perRow*medalStep,y+i/perRow*15-7,8*medalSize,0,medalSize,medalSize);
						}
						break;
					}
					
					case 8:
					{
						System.out.println("Game.MENU_STATE_ADD_NAME:");
						int top = 15;
						int lineH = 12;
						int nameY = lineH*7+top+20;
						int y = top;
						int nameX = 37;
						drawMetalBackground(g);
						y += 2*lineH;
						drawSiberianText(g,"Congratulations !",
								(130- measureText("Congratulations !"))/2,
								y-30,1);
						y+=lineH;
						drawSiberianText(g,"Your score is in",(130- measureText("Your score is in"))/2,
								y-30,1);
						y+=lineH;
						
						switch(newScoreRow+1){
							case 1: rankText=""+(newScoreRow+1)+"st";
								break;
							case 2: rankText=""+(newScoreRow+1)+"nd";
								break;
							case 3: rankText=""+(newScoreRow+1)+"rd";
								break;
							default: rankText=""+(newScoreRow+1)+"th";
								break;
						}
						
						drawSiberianText(g,rankText,(130- measureText(rankText))/2,
								y-30,1);
						y+=lineH;
						drawSiberianText(g,"position !",(130- measureText("position !"))/2,
								y-30,1);
						y+=lineH;
						y+=20;
						int belowY = y+lineH;
						int ofy = nameY;
						drawSiberianText(g,"Enter your name:",(130- measureText("Enter your name:"))/2,
								ofy-45,1);
						int ofx=37;
						drawSiberianText(g,"* ",ofx,ofy-30,1);
						drawSiberianText(g," ",ofx+8,ofy-30,1);
						ofx+=16;
						rankText=new String(entryName,0,entryName.length);
						for(int i=0;i<3;i++)
						{
							try {
								// The letter being edited blinks
								if(i != letterCursor || blinkCounter%8<4)
								{
									drawSiberianText(g,rankText.substring(i,i+1),ofx,
											ofy-30,1);
								}
							}catch(Exception e){
								e.printStackTrace();
							}
							ofx+=8;
						}
						drawSiberianText(g," ",ofx-30,ofy-30,1);
						drawSiberianText(g,"*",ofx+8,ofy-30,1);
						drawNextButton(g);
						// Bits 0x804 move the cursor back and bits 0x2008 move it forward within 0
						// to 2. The other two groups step the letter, wrapping between A and Z.
						if((keyState & 0x804L) != 0L){
							if(letterCursor>0) letterCursor--;
						}
						else if((keyState & 0x2008L)!=0L && letterCursor<2){
							letterCursor++;
						}
						else if((keyState & 0x201L)!=0L){
							if(entryName[letterCursor] == 'Z')
								entryName[letterCursor] = 'A';
							else
								entryName[letterCursor]++;
						}
						else if((keyState & 0x8002L)!=0L) {
							if(entryName[letterCursor] == 'A')
								entryName[letterCursor] = 'Z';
							else
								entryName[letterCursor]--;
						}
						else if(keyState == 16L || keyState == 1048576L || keyState == 4096L) {
							// After the third letter the rankings are saved. blinkCounter becomes
							// 0 after the increment below, so the table opens with the new row
							// visible.
							letterCursor++;
							if(letterCursor == 3)
							{
								saveScores();
								menuSelection=4;
								blinkCounter=-1;
							}
						}
						// Written every frame so the table always holds the name being edited.
						highScoreNames[newScoreRow]=new String(entryName);
						blinkCounter++;
						break;
					}
					
					case 9:
					{
						System.out.println("Game.MENU_STATE_YOUWIN:");
						g.setColor(0,0,0);
						g.setClip(0,0,130,130);
						g.fillRect(0,0,130,130);
						int y2 = drawScrollingText(g, GameText.creditsText,
								running,
								20);
						// Once the text has scrolled up to y 65, a 50-frame countdown starts. A
						// confirm key leaves at any time.
						if(y2 <= 65) {
							System.out.println("Y "+y2);
							running=true;
							debriefTimer++;
						}
						drawMenuButton(g);
						if(keyState != 16L &&
								keyState != 1048576L &&
								keyState != 4096L &&
								debriefTimer <= 50)
						{
							break;
						}
						running = false;
						baseDialog = null;
						// A large gameOverFrames makes the game-over state skip its animation and go
						// straight to the ranking.
						gameOverFrames = 10000;
						gameState=7;
						currentLevel = 6;
						break;
					}
					
					case 10:
						System.out.println("Game.MENU_STATE_CONTROLS:");
						try {
							drawMetalBackground(g);
							
							drawTypoText(g,GameText.messages[6],
									offsetX+(130-measureText(GameText.messages[6]))/2, 10,1);
							
							if(controlIndex == GameText.keyHelp.length - 1)
								drawMenuButton(g);
							else
								drawNextButton(g);
							if((keyState & 0x101010L) != 0L)
							{
								if (!busy) {
									if (controlIndex == GameText.keyHelp.length - 1) {
										controlIndex = 0;
										menuSelection = 0;
										menuCursor = 1;
										menuReady = true;
										menuDelay = 3;
									} else
										controlIndex++;
								}
								else if(controlIndex == GameText.keyHelp.length - 1)
								{
									controlIndex = 0;
									gameState = 6;
									menuCursor = 1;
									hudDirty = true;
									busy = false;
								}
								else
									controlIndex++;
								running = false;
								break;
							}
							int page = controlIndex;
							int textY = (130-GameText.keyHelp[page].length*10-16)/2 + 5;
							for(int i=0;i<GameText.keyHelp[page].length;i++) {
								String text=GameText.keyHelp[page][i];
								drawSiberianText(g,text,
										(130- measureText(text))/2,
										textY,1);
								textY+=10;
							}
							break;
						}catch(Exception e){
							e.printStackTrace();
							break;
						}
					default:
						break;
				}
				
				break;
			
			case 7:
				loopMusic = true;
				System.out.println("Game.STATE_GAMEOVER:");
				// The square grows 2 px per frame and stops drawing after frame 32. A confirm key
				// skips the rest after frame 30.
				if(gameOverFrames <= 60 &&
						(keyState != 16L && keyState != 1048576L && keyState != 4096L || gameOverFrames <= 30))
				{
					// Growing white square
					int radius = gameOverFrames*2;
					int center = 65;
					if(radius <= center) {
						g.setColor(255,255,255);
						g.setClip(center-radius,center-radius,radius*2,radius*2);
						g.fillRect(center-radius,center-radius,radius*2,radius*2);
						drawTypoText(g,GameText.messages[1],34,offsetY+64-6,0);
					}
				}
				else
				{
					gameOverSeen=true;
					for(int i=0;i< stageImageSets[currentLevel].length;i++) {
						updateTileImage(stageImageSets[currentLevel][i], 1);
					}
					updateTileImage(0,0);
					updateTileImage(29,0);
					
					gameState = 5;
					int max;
					// Finds the first slot whose score is strictly lower, so a tie ranks below the
					// existing entry. max stays 5 when the score beats nothing.
					for(max = 0; max < 5 && score <= highScores[max]; max++)
					{
					}
					if(max < 5)
					{
						menuSelection = 8;
						newScoreRow = max;
						// Shifts slots max..3 down one place and drops the fifth. Going from 3
						// downward avoids overwriting a row before it is copied.
						for(int i = 3; i >= max; i--)
						{
							highScoreNames[i + 1] = highScoreNames[i];
							highScoreLevels[i + 1] = highScoreLevels[i];
							highScoreBonus[i + 1]   = highScoreBonus[i];
							highScores[i + 1]= highScores[i];
						}
						highScoreNames[max]  = new String(highScoreNames[max]);
						highScoreBonus[max]    = playerMoveIndex;
						highScores[max] = score;
						highScoreLevels[max]  = currentLevel;
						letterCursor=0;
						// Slot max still holds the displaced name here, so editing starts from its
						// first three letters. Names must therefore be at least three characters
						// long.
						entryName[0] = highScoreNames[max].charAt(0);
						entryName[1] = highScoreNames[max].charAt(1);
						entryName[2] = highScoreNames[max].charAt(2);
					}
					else {
						newScoreRow = -1;
						menuSelection = 4;
					}
					
					blinkCounter = 0;
				}
				gameOverFrames++;
				break;
			
			case 8:
				System.out.println("Game.STATE_BRIGHTSOFT:");
				g.setColor(0, 0, 0);
				g.setClip(0,0,130,130);
				g.fillRect(0,0,130,130);
				drawSprite(g,16,10,51, 0, 0, 110, 28);
				fontSize=200;
				if(System.currentTimeMillis() - stateStartTime > 3000L) {
					gameState = 10;
					stateStartTime=System.currentTimeMillis();
				}
				break;
			case 9:
				System.out.println("Game.STATE_QUICKLOAD:");
				if(needsReload)
				{
					needsReload = false;
					loadPercent = 0;
				}
				drawProgressBar(g);
				break;
			
			case 10:
				activeGraphics=g;
				activeGraphics.setColor( 0,0,0);
				activeGraphics.fillRect(0,0,130,130);
				drawOutlinedText("Enable sound ?",-1, 65-labelHeight+5,16777215,-1);
				drawLabels(GameText.quitDialog[3],GameText.quitDialog[4]);
				// Bit 0x10 is tested first, so it wins when both bits are set.
				if((keyState & 0x10L)!=0L)
				{
					gameState=5;
					menuSelection=0;
					menuDelay=3;
					menuCursor = 0;
					soundEnabled = false;
					break;
				}
				if((keyState & 0x20L)!=0L)
				{
					gameState=5;
					menuSelection=0;
					menuDelay=3;
					menuCursor = 0;
					needsReload = true;
					soundEnabled = true;
				}
				break;
			case 77:
			{
				System.out.println("Game.STATE_INIT:");
				// Tile 16 is the splash image drawn by state 8.
				loadPack("/imagebank1.bin");
				updateTileImage(16,0);
				resetGame();
				gameState = 8;
				stateStartTime = System.currentTimeMillis();
				fontSize = 100;
				break;
			}
			default:
				break;
		}
		
		// Cleared so the next call can render.
		frameReady = false;
	}

    public static void drawSprite(
        Graphics canvasGraphics, Sprite sprite, int x, int y)
    {
        int pixelWidth = 16;
        int pixelHeight = 16;
        int srcX = 0;
        int srcY = 0;
        int imageIndex = 0;

        switch (sprite.bitmap) {
            case 2:
                imageIndex = 32;
                pixelWidth = 14;
                pixelHeight = 14;
                srcX = sprite.frame * pixelWidth;
                break;

            case 3:
                imageIndex = 38;
                pixelWidth = 63;
                pixelHeight = 41;
                break;

            case 4:
                imageIndex = 33;
                pixelWidth = 31;
                pixelHeight = 24;
                break;

            case 5:
                imageIndex = 34;
                pixelWidth = 16;
                pixelHeight = 15;
                // Frames advance every second tick starting at the fourth cell: frame 0 gives srcX
                // 48, frame 2 gives 64.
                srcX = (sprite.frame / 2 + 3) * 16;
                break;

            case 7:
                imageIndex = 31;
                pixelWidth = 63;
                pixelHeight = 41;
                break;

            // Sprite types without a case here are never drawn.
            default:
                return;
        }

        int height = pixelHeight;

        // Keeps sprites out of the bottom 10 pixels of a 128-pixel area. Example: y = 110 and
        // height 16 gives 118 - 110 = 8 visible rows; at y >= 118 nothing is drawn.
        if (y + pixelHeight + 10 > 128) {
            height = (128 - y) - 10;
        }

        if (height > 0) {
            canvasGraphics.setClip(
                x + offsetX + 10,
                y + offsetY + 10,
                pixelWidth,
                height
            );
            // Shifting the whole strip left by srcX puts frame srcX under the clip window. Anchor
            // 0 means top-left in MIDP.
            canvasGraphics.drawImage(
                frameImages[imageIndex],
                (x + 10 + offsetX) - srcX,
                (y + 10 + offsetY) - srcY,
                0
            );
        }
    }

    /**
     * Reads record 1 of "SibScores_", or seeds it with the default table when the store is empty.
     * Layout, 48 bytes: five 9-byte entries (4-byte little-endian score, 3 name bytes, level byte,
     * bonus byte), then flag bytes at 45, 46 and 47 for autoFireEnabled, soundEnabled and canFire.
     */
    public static void loadScores() {
        RecordStore recordStore = null;

        try {
            recordStore = RecordStore.openRecordStore("SibScores_", true);

            if (recordStore.getNumRecords() > 0) {
                scoreRecordIndex = 0;
                byte[] recordData = recordStore.getRecord(1);
                int offset = 0;

                for (int i = 0; i < 5; i++) {
                    // Little-endian: bytes 0x88, 0x13, 0, 0 give 0x1388 = 5000.
                    highScores[i] =
                        (recordData[offset] & 0xFF);

                    highScores[i] |=
                        (recordData[offset + 1] & 0xFF) << 8;

                    highScores[i] |=
                        (recordData[offset + 2] & 0xFF) << 16;

                    highScores[i] |=
                        (recordData[offset + 3] & 0xFF) << 24;

                    offset += 4;

                    // Decoded with the platform default encoding; only the low byte of each char
                    // is ever written, so names should stay single-byte characters.
                    highScoreNames[i] = new String(recordData, offset, 3);
                    offset += 3;

                    highScoreLevels[i] = recordData[offset] & 0xFF;
                    offset++;

                    highScoreBonus[i] = recordData[offset] & 0xFF;
                    offset++;
                }

                autoFireEnabled = (recordData[offset] == 0x01);
                soundEnabled = (recordData[++offset] == 0x01);
                canFire = (recordData[++offset] == 0x01);
                offset++;
            } else {
                for (int i = 0; i < 5; i++) {
                    highScores[i] = scoreTable[i];
                    highScoreLevels[i] = defaultLevels[i];
                    highScoreNames[i] = defaultNames[i];
                    highScoreBonus[i] = defaultRanks[i];
                }

                byte[] recordData = new byte[48];
                int offset = 0;

                for (int i = 0; i < 5; i++) {
                    recordData[offset] = (byte)(highScores[i] & 0xFF);
                    recordData[offset + 1] = (byte)((highScores[i] >> 8) & 0xFF);
                    recordData[offset + 2] = (byte)((highScores[i] >> 16) & 0xFF);
                    recordData[offset + 3] = (byte)((highScores[i] >> 24) & 0xFF);
                    offset += 4;

                    // Each name must have at least three chars or charAt throws; only the first
                    // three are stored.
                    recordData[offset] = (byte)highScoreNames[i].charAt(0);
                    recordData[offset + 1] = (byte)highScoreNames[i].charAt(1);
                    recordData[offset + 2] = (byte)highScoreNames[i].charAt(2);
                    offset += 3;

                    recordData[offset] = (byte)highScoreLevels[i];
                    offset++;

                    recordData[offset] = (byte)highScoreBonus[i];
                    offset++;
                }

                if (autoFireEnabled) {
                    recordData[offset] = 0x01;
                } else {
                    recordData[offset] = 0x00;
                }

                offset++;

                if (soundEnabled) {
                    recordData[offset] = 0x01;
                } else {
                    recordData[offset] = 0x00;
                }

                offset++;

                if (canFire) {
                    recordData[offset] = 0x01;
                } else {
                    recordData[offset] = 0x00;
                }

                offset++;
                recordStore.addRecord(recordData, 0, recordData.length);
            }

            recordStore.closeRecordStore();
        } catch (Exception ex) {
            ex.printStackTrace();

            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                    RecordStore.deleteRecordStore("SibScores_");
                } catch (Exception deleteEx) {
                    deleteEx.printStackTrace();
                }
            }

            for (int i = 0; i < 5; i++) {
                highScores[i] = scoreTable[i];
                highScoreLevels[i] = defaultLevels[i];
                highScoreNames[i] = defaultNames[i];
                highScoreBonus[i] = defaultRanks[i];
            }
        }
    }

    /**
     * Writes the same 48-byte layout that loadScores reads. Failures are only printed, so the
     * stored table may lag behind memory.
     */
    public static void saveScores() {
        RecordStore recordStore = null;

        try {
            recordStore = RecordStore.openRecordStore("SibScores_", true);

            byte[] recordData = new byte[48];
            int offset = 0;

            for (int i = 0; i < 5; i++) {
                recordData[offset] = (byte)(highScores[i] & 0xFF);
                recordData[offset + 1] = (byte)((highScores[i] >> 8) & 0xFF);
                recordData[offset + 2] = (byte)((highScores[i] >> 16) & 0xFF);
                recordData[offset + 3] = (byte)((highScores[i] >> 24) & 0xFF);
                offset += 4;

                recordData[offset] = (byte)highScoreNames[i].charAt(0);
                recordData[offset + 1] = (byte)highScoreNames[i].charAt(1);
                recordData[offset + 2] = (byte)highScoreNames[i].charAt(2);
                offset += 3;

                recordData[offset] = (byte)highScoreLevels[i];
                offset++;

                recordData[offset] = (byte)highScoreBonus[i];
                offset++;
            }

            if (autoFireEnabled) {
                recordData[offset] = 0x01;
            } else {
                recordData[offset] = 0x00;
            }

            offset++;

            if (soundEnabled) {
                recordData[offset] = 0x01;
            } else {
                recordData[offset] = 0x00;
            }

            offset++;

            if (canFire) {
                recordData[offset] = 0x01;
            } else {
                recordData[offset] = 0x00;
            }

            offset++;

            if (recordStore.getNumRecords() > 0) {
                recordStore.setRecord(1, recordData, 0, recordData.length);
            } else {
                recordStore.addRecord(recordData, 0, recordData.length);
            }

            recordStore.closeRecordStore();
        } catch (Exception ex) {
            ex.printStackTrace();

            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch (Exception closeEx) {
                }
            }
        }
    }

    public void hideNotify() {
        // Runs before paused is set, so it still sees the unpaused state.
        startGameIfReady();
        paused = true;
    }

    public void showNotify() {
        // Zeroing startTime makes timing restart after the canvas becomes visible again.
        startTime = 0L;
        paused = false;
    }

    public static void drawOutlinedText(
        String text, int x, int y, int fillColor, int borderColor)
    {
        // Proportional face, plain style, small size.
        font = Font.getFont(64, 0, 8);

        // x of -1 centres the text in the 130-pixel width. Example: a 50-pixel string gives x =
        // 40.
        if (x == -1) {
            x = (130 - font.stringWidth(text)) / 2;
            if (text.compareTo("Level 4") == 0) {
                x++;
            }
        }

        activeGraphics.setFont(font);
        activeGraphics.setClip(0, 0, 130, 130);

        // A negative borderColor skips the outline. Otherwise the text is drawn four times, each
        // copy offset by one pixel, to form a border.
        if (borderColor >= 0) {
            activeGraphics.setColor(borderColor);
            int anchor = 20;

            activeGraphics.drawString(text, x + 1, y, anchor);
            activeGraphics.drawString(text, x - 1, y, anchor);
            activeGraphics.drawString(text, x, y + 1, anchor);
            activeGraphics.drawString(text, x, y - 1, anchor);
        }

        activeGraphics.setColor(fillColor);
        // 20 is TOP | LEFT.
        activeGraphics.drawString(text, x, y, 20);
    }

    public void shutdown() {
        appRunning = 0;
        // Scores are saved before the images are released and System.gc() is called.
        saveScores();

        for (int i = 0; i < frameImages.length; i++) {
            frameImages[i] = null;
        }

        System.gc();
    }

    private static void drawLabels(String labelLeft, String labelRight) {
        if (labelLeft != null) {
            drawOutlinedText(labelLeft, 2, 130 - labelHeight, 0xFFFFFF, 0);
        }

        if (labelRight != null) {
            // Measures with the shared font, which initCanvas sets before the first frame.
            drawOutlinedText(
                labelRight,
                (130 - font.stringWidth(labelRight)) - 2,
                130 - labelHeight,
                0xFFFFFF,
                0
            );
        }
    }

    /**
     * Lines are 12 pixels apart and start at scrollTextY. A line is drawn only when its y is
     * strictly between stopAt and 110. Returns the y of the last line.
     */
    private int drawScrollingText(
        Graphics graphics,
        String[][] messages,
        boolean quickScroll,
        int stopAt)
    {
        int offset = 0;
        int y = 0;
        int msg = 0;

        while (msg < messages.length) {
            int line = 0;

            while (line < messages[msg].length) {
                String text = messages[msg][line];

                // Placeholder line replaced by the application's version
                if (text.equals("0.0.1")) {
                    text = midlet.getAppProperty("MIDlet-Version");
                }

                int x = (130 - measureText(text)) / 2;
                y = offset + scrollTextY;

                if (y > stopAt && y < 110) {
                    drawSiberianText(graphics, text, x, y, 1);
                }

                offset += 12;
                line++;
            }

            msg++;
        }

        // Restart the scroll once the last line has passed the top limit
        if (msg >= messages.length && y <= stopAt) {
            scrollTextY = 120;
        }

        // Moves the text up 2 pixels at most once every 5 ms. When quickScroll is true the
        // position does not move.
        if (System.currentTimeMillis() - lastScrollTime > 5L) {
            if (!quickScroll) {
                scrollTextY -= 2;
            }

            lastScrollTime = System.currentTimeMillis();
        }

        return y;
    }
}
