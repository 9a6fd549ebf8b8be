import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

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
  public static boolean bonusActive = false;
  public boolean running2 = true;
  public boolean showHud = true;
  public boolean menuReady = true;
  public boolean loopMusic = true;
  public boolean gameOver = false;
  public boolean cheatsOn = true;
  public static int lastKeyCode = -1;
  public static int lastItem = -1;
  public static boolean enabled = false;
  public static boolean bossFight = false;
  public static Sprite activeSprite = null;
  public static boolean flashing = false;
  public static boolean bossDefeated = false;
  public static boolean autoFire = true;
  public static boolean canFire = true;
  public static boolean loaded = false;
  public static long startTime2;
  public static boolean exitRequested = false;
  public static byte[] indexData = null;
  public static int[] indexOffsets = null;
  public static short lifeCount = 0;
  public static boolean busy = false;
  public static short idleTimeout = 120;
  public static boolean gameRunning = false;
  public static boolean bonusMode = false;
  public static boolean autoPilot = false;
  public static boolean abortRequested = false;
  public static String statusText = "";
  public static String debugText = "";
  public static int score;
  public static int level;
  public static int stage;
  public static Image[] images;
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
  public static int appState = 77;
  public static boolean soundOn = false;
  public static final short[] defaultScores = { 5000, 4500, 4000, 3000, 2000, 1000 };
  public static final byte[] defaultLevels = { 3, 3, 2, 2, 1, 0 };
  public static final byte[] defaultStages = { 0, 2, 1, 2, 1, 0 };
  public static final String[] defaultInitials = { "UAA", "TAA", "TAA", "TAZ", "TAZ", "UAA" };
  public static final int[] scoreTable = new int[5];
  public static final int[] levelTable = new int[5];
  public static final int[] stageTable = new int[5];
  public static final String[] initialsTable = new String[5];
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
  public static short activeCount;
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
  public static short cameraY;
  public static short cameraStep;
  public static short scrollSpeed;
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
  public static short[] soundOffsets = { 0, 153, 354, 1201, 1357, 1697, 3404, 7416 };
  public int soundIndex;
  public byte[] soundData;
  public static boolean soundLoaded = false;
  private Player player = null;
  private int currentSound = -1;
  public static boolean resourcesLoaded = false;
  public static long pauseStart;
  public static long lastUpdate = 0L;
  public static int frameCount = 0;
  public static int fps = 0;
  public static boolean fpsVisible = false;
  public static int shakeIndex = 0;
  public static final byte[] shakeOffsets = { 3, 2, 1, 1, 0, 0, 0, 0, 0, 0, 0, 1, 1, 2, 3 };
  public static int shakeTimer = 0;
  public static int flashTimer = 0;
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
  public Graphics bufferGraphics;
  public static Image bufferImage = Image.createImage(130, 130);
  public static int lastDrawnX = -1;
  public static int lastDrawnY = -1;
  public static int lastDrawnId = -1;
  public static Graphics screenGraphics;
  public static Font font;
  public static short lineHeight = 20;
  
  public GameCanvas(Sib midlet)
  {
    this.midlet = midlet;
    appState = 77;
    paintPending = false;
    bufferGraphics = bufferImage.getGraphics();
    initCanvas();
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
    prepareImage(5, 0);
    prepareImage(34, 0);
    prepareImage(44, 0);
    prepareImage(1, 0);
    prepareImage(20, 0);
    prepareImage(29, 0);
    prepareImage(0, 0);
    menuOffset = 0;
    prepareImage(19, 0);
    menuVisible = true;
    level = 1;
    stage = 1;
    score = 0;
    // Resources load only on the first reset; later resets reuse them.
    if (!resourcesLoaded) {
      loadResources();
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
    stream.read(bs);
    // The low byte is masked to 0..255 and the high byte keeps its sign, so the result is signed:
    // bytes 0x34, 0x12 give 0x1234, and bytes 0x00, 0x80 give -32768.
    return (short)((short)((short)bs[0] & 0xff) | (short)(bs[1] << 8));
  }
  
  public short readByte(InputStream stream)
    throws IOException
  {
    byte[] bs = new byte[1];
    stream.read(bs);
    // The byte is sign-extended, so values 0x80 to 0xFF come back negative, unlike the low byte in
    // readShort.
    return (short)bs[0];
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
    // A single read fills at most 35500 bytes, so the header and every entry must lie within that
    // many bytes.
    indexData = new byte[35500];
    try
    {
      // path.getClass() is String.class; the leading slash in the path makes the lookup absolute
      // rather than relative to that class's package.
      InputStream resourceAsStream = path.getClass().getResourceAsStream(path);
      resourceAsStream.read(indexData);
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
      // Any failure, including an index outside the pack, sets appState to 3 and returns null.
      appState = 3;
      e.printStackTrace();
    }
    return image;
  }
}
