import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Canvas that owns the game state, sprite spawning, music playback and menu drawing. Most state is
 * static and shared by every instance; the screen area is 130x130 pixels.
 */
public class GameCanvas extends Canvas implements Runnable {

	public static long startTime = 0;
	public static long startTime3 = 0;
	public static int frameDelay = 18;
	public static int lastItem = -1;
	public static boolean autoFire = true;
	public static boolean canFire = true;
	public static long startTime2;
	public static boolean exitRequested = false;
	public static boolean busy = false;
	public static short idleTimeout = 120;
	public static boolean gameRunning = false;
	public static String statusText = "";
	public static int offsetY;
	public static int offsetX;
	public static Image[] frameImages;
	public static Image titleImage;
	public static Image backgroundImage;
	public static Image boatImage;
	public static Image logoImage;
	public static Image gridImage;
	public static long keyState = 0;
	public static long keysReleased = 0;
	public static int gameState = 77;
	public static boolean alive = true;
	public static int cameraY2;
	public static int scrollSpeed;
	public static short playerDirection;
	public static short playerFrame;
	public static short spawnTimer;
	public static short currentLevel;
	/**
	 * Scrolling background tiles are drawn here. Vertical positions wrap modulo 128.
	 */
	public static Image backBuffer = Image.createImage(128, 128);
	public static boolean backgroundDirty;
	public static final short[] levelCodes = { 4, 33, 3, 25, 0, 28, 13, 14, 44, 45, 46, 47, 48, 49, 12, 8, 2, 32, 35,
			29, 21, 22, 38 };
	public static final short[] animationFrames = { 23, 35, 37, 36, 54, 10 };
	public static final byte[] bandTypes = { 0, 1, 2, 2, 2, 3, 3, 3, 3, 3, 3, 4, 4, 4, -1, -1, -1, -1, 5, 5 };
	public static final byte[] bandRowOffsets = { 0, 1, 2, 5, 11, 18 };
	public static int currentImageIndex;
	public static short[][][] bandTiles = new short[6][][];
	public static int[] bandColumnCounts = new int[6];
	public static int[] bandRowCounts = new int[6];
	public static int currentColumns;
	public static int currentRows;
	public static short[][] currentGrid;
	public static int tileWidth;
	public static int tileHeight;
	public static int tilesPerRow;
	public static String levelFilePath = "/level_editor1.bin";
	public static short levelWidth;
	public static short[] levelRowMap = new short[mapSize];
	public static Sprite[][] spriteGroups;
	public static long frameTime = 0;
	public static byte baseDelay = 70;
	public static boolean hintShown = false;
	public static boolean autoJump = false;
	public static short[] difficultyThresholds = { 70, 75, 80, 85, 90 };
	public static byte ammo2;
	public static int bossHits;
	public static int bombsLeft;
	public static boolean bossActive = false;
	public static int menuSelection = 0;
	public static int deathCount = 0;
	public static int loadingTicks = 0;
	/**
	 * Byte ranges inside sound.bin. Track n spans soundOffsets[n] up to soundOffsets[n + 1], so
	 * valid tracks are 0..6. The last entry matches the 7416-byte read buffer.
	 */
	public static short[] soundOffsets = { 0, 153, 354, 1201, 1357, 1697, 3404, 7416 };
	public int frameIndex;
	public byte[] frameBytes;
	public static boolean musicPlaying = false;
	private Player musicPlayer = null;
	private int currentTrack = -1;
	public Graphics canvasGraphics;
	/**
	 * Every frame is composed here and then copied to the screen in paint.
	 */
	public static Image frameBuffer = Image.createImage(130, 130);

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
				sprite.cols = 6;
				sprite.frame = 13;
			}
			sprite.parent = parent;
			sprite.childFlag = flag;
			if (parent != null) {
				sprite.parentX = (short) x;
				sprite.parentY = (short) y;
			} else {
				sprite.x = (short) x;
				sprite.y = (short) y;
			}
			sprite.subtype = -1;
			sprite.tick = 0;
			// One animation cell is the image width divided by cols. For example, a 60-pixel strip
			// with cols 6 gives width 10.
			sprite.width = (short) (frameImages[sprite.frame].getWidth() / sprite.cols);
			sprite.height = (short) frameImages[sprite.frame].getHeight();
			sprite.type = 8;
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
		sprite.subtype = (short) subtype;
		if (velX == 0 && velY == 0) {
			sprite.velX = spriteGroups[3][0].x - sprite.x;
			sprite.velY = spriteGroups[3][0].y - sprite.y;
		} else {
			sprite.velX = velX;
			sprite.velY = velY;
		}
		// Scales the vector so its larger axis equals baseDelay + currentLevel, rounding by adding
		// half the divisor. For example, (30, -10) at level 2 gives 72 and -23, so dx is 2 and dy
		// is 0.
		int abs = Math.abs(sprite.velX);
		if (abs < Math.abs(sprite.velY)) {
			abs = Math.abs(sprite.velY);
		}
		int half = abs / 2;
		// A zero vector, such as a target at the same spot, leaves velocity 0 and skips the
		// fixed-point setup.
		if (abs > 0) {
			sprite.velX = (sprite.velX * (baseDelay + currentLevel) + half) / abs;
			sprite.velY = (sprite.velY * (baseDelay + currentLevel) + half) / abs;
			sprite.dx = (short) (sprite.velX / 32);
			sprite.dy = (short) (sprite.velY / 32);
			// Positions are fixed point with 5 fractional bits (x * 32).
			sprite.fixedX = sprite.x * 32;
			sprite.fixedY = sprite.y * 32;
			sprite.stepX = 2;
			sprite.stepY = 2;
		}
		sprite.frame = 14;
		sprite.phase = 0;
		sprite.tick = 0;
		sprite.width = 6;
		sprite.height = 6;
		sprite.type = 8;
		register(sprite);
	}

	/**
	 * The sprite is not registered here. data needs at least 4 entries.
	 */
	public static void spawnAnimation(short[] data) {
		Sprite sprite = acquire(7);
		sprite.data = data;
		sprite.subtype = 0;
		sprite.value = data[3];
		sprite.timer = (short) (playerDirection + 1);
	}

	/**
	 * Each of bombsLeft, ammo2 and bossHits at 0 adds one to count. This raises the low end of the
	 * roll to 0, 13, 26 or 40. An empty ammo2 also lowers the top from 100 to 95.
	 */
	public static void spawnRandomPickup(int x, int y) {
		int count = 0;
		int threshold = 100;
		if (bombsLeft == 0) {
			count++;
		}
		if (ammo2 == 0) {
			count++;
			threshold -= 5;
		}
		if (bossHits == 0) {
			count++;
		}
		int roll = randomRange(count * 40 / 3, threshold);
		int id = -1;
		// Rolls below 70 spawn nothing. 70-74 gives 401, 75-79 gives 101, 80-84 gives 301, 85-89
		// gives 201, and 90 or more gives 501.
		if (roll >= difficultyThresholds[0]) {
			if (roll >= difficultyThresholds[4]) {
				id = 501;
			} else if (roll >= difficultyThresholds[3]) {
				id = 201;
			} else if (roll >= difficultyThresholds[2]) {
				id = 301;
			} else if (roll >= difficultyThresholds[1]) {
				id = 101;
			} else {
				id = 401;
			}
		}
		if (id != -1) {
			spawnEnemy(id, x, y, (currentLevel / 3) + 1);
		}
	}

	/**
	 * A request for a pickup whose resource is already at its cap becomes 501 instead.
	 */
	public static void spawnEnemy(int id, int x, int y, int param) {
		int type = id;
		if (type == 401 && ammo2 == 2) {
			type = 501;
		}
		if (type == 101 && bombsLeft >= 4) {
			type = 501;
		}
		if (type == 201 && bossHits >= 3) {
			type = 501;
		}
		if (type == 301 && bossActive) {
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
		sprite.frame = 8;
		sprite.tick = 0;
		sprite.width = 15;
		sprite.height = 14;
		sprite.stepX = 6;
		sprite.stepY = 6;
		sprite.value = 0;
		sprite.dy = (short) param;
		// Maps 101, 201, 301, 401 and 501 to subtype 0, 2, 4, 6 and 8.
		sprite.subtype = (short) ((type / 100 - 1) * 2);
		sprite.type = 6;
		register(sprite);
	}

	public static void addChild(Sprite parent, Sprite child) {
		// Passing 18 children switches gameState to 3. The child is still appended.
		if (parent.childCount > 18) {
			gameState = 3;
		}
		child.owned = false;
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
		frameBytes = new byte[7416];
		lastItem = 1;
		try {
			InputStream resourceAsStream = getClass().getResourceAsStream("/sound.bin");
			// A single read fills the buffer, and frameIndex keeps the byte count. Any failure is
			// swallowed and leaves frameBytes as it was.
			frameIndex = resourceAsStream.read(frameBytes);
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
			System.arraycopy(frameBytes, soundOffsets[track], data, 0,
					soundOffsets[track + 1] - soundOffsets[track]);
			player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/midi");
			Object obj = null;
			Object obj2 = null;
		} catch (Exception e) {
		}
		return player;
	}

	private void playTrack(int track) {
		int id = track;
		if (id != -1) {
			// Asking again for the loaded track only stops it, without recreating the player. A
			// different track closes the old player first.
			if (currentTrack == id && musicPlayer != null) {
				try {
					musicPlayer.stop();
				} catch (Exception e) {
				}
			} else {
				try {
					stopMusic();
					if (musicPlayer == null) {
						musicPlayer = createTrack(id);
						musicPlayer.realize();
						musicPlayer.prefetch();
						currentTrack = id;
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
		}
	}

	/**
	 * extra is ignored, and loop is always true.
	 */
	public void playSoundEffect(int id, int extra) {
		playSound(id, true);
	}

	/**
	 * Each call within about 1200 ms adds 10 to loadingTicks and returns false. Ten such calls
	 * fill the progress bar.
	 */
	public boolean isTimeElapsed(long start) {
		long elapsed = System.currentTimeMillis() - start;
		if (elapsed < 100) {
			loadingTicks += 10;
			return false;
		}
		if (elapsed > 100 && elapsed < 200) {
			loadingTicks += 10;
			return false;
		}
		if (elapsed > 200 && elapsed < 400) {
			loadingTicks += 10;
			return false;
		}
		if (elapsed > 400 && elapsed < 600) {
			loadingTicks += 10;
			return false;
		}
		if (elapsed > 600 && elapsed < 800) {
			loadingTicks += 10;
			return false;
		}
		if (elapsed > 800 && elapsed < 1000) {
			loadingTicks += 10;
			return false;
		}
		if (elapsed > 1000 && elapsed < 1200) {
			loadingTicks += 10;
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
		if (loadingTicks > 100) {
			loadingTicks = 100;
		}
		// The bar is at most 82 pixels, from x 24 to 105. Each column fades from red 255 toward
		// about 65.
		int fill = (82 * loadingTicks) / 100;
		graphics.setClip(0, 0, 130, 130);
		for (int i = 0; i < fill; i++) {
			graphics.setColor(255 - (190 * i) / fill, 0, 0);
			graphics.fillRect(i + 24, y, 1, 4);
		}
	}

	/**
	 * Here deathCount is the highlighted item index, from 0 to 6.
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
					if (item == deathCount) {
						drawMenuText(graphics, GameText.pauseMenu[0], (130 - textWidth(GameText.pauseMenu[0])) / 2,
								36 + (item * 12) + offsetY - 7, 1);
					} else {
						drawMenuText(graphics, GameText.pauseMenu[0], (130 - textWidth(GameText.pauseMenu[0])) / 2,
								36 + (item * 12) + offsetY - 7, 0);
					}
				} else if (item == 1) {
					if (item == deathCount) {
						drawMenuText(graphics, GameText.pauseMenu[1], (130 - textWidth(GameText.pauseMenu[1])) / 2,
								36 + (item * 12) + offsetY - 6, 1);
					} else {
						drawMenuText(graphics, GameText.pauseMenu[1], (130 - textWidth(GameText.pauseMenu[1])) / 2,
								36 + (item * 12) + offsetY - 6, 0);
					}
				} else if (item == 2) {
					if (item == deathCount) {
						drawMenuText(graphics, new StringBuffer().append(GameText.pauseMenu[2])
								.append(autoFire ? GameText.onOff[0] : GameText.onOff[1]).toString(),
								(130 - textWidth(new StringBuffer().append(GameText.pauseMenu[2])
										.append(autoFire ? GameText.onOff[0] : GameText.onOff[1]).toString())) / 2,
								36 + (item * 12) + offsetY - 6, 1);
					} else {
						drawMenuText(graphics, new StringBuffer().append(GameText.pauseMenu[2])
								.append(autoFire ? GameText.onOff[0] : GameText.onOff[1]).toString(),
								(130 - textWidth(new StringBuffer().append(GameText.pauseMenu[2])
										.append(autoFire ? GameText.onOff[0] : GameText.onOff[1]).toString())) / 2,
								36 + (item * 12) + offsetY - 6, 0);
					}
				} else if (item == 3) {
					if (item == deathCount) {
						drawMenuText(graphics, new StringBuffer().append(GameText.pauseMenu[3])
								.append(hintShown ? GameText.onOff[0] : GameText.onOff[1]).toString(),
								(130 - textWidth(new StringBuffer().append(GameText.pauseMenu[3])
										.append(hintShown ? GameText.onOff[0] : GameText.onOff[1]).toString())) / 2,
								36 + (item * 12) + offsetY - 6, 1);
					} else {
						drawMenuText(graphics, new StringBuffer().append(GameText.pauseMenu[3])
								.append(hintShown ? GameText.onOff[0] : GameText.onOff[1]).toString(),
								(130 - textWidth(new StringBuffer().append(GameText.pauseMenu[3])
										.append(hintShown ? GameText.onOff[0] : GameText.onOff[1]).toString())) / 2,
								36 + (item * 12) + offsetY - 6, 0);
					}
				} else if (item == 5) {
					if (item == deathCount) {
						// Rows 5 and 6 use -17 instead of -6, which moves them up by 11 pixels
						// into the space left by the hidden row 4.
						drawMenuText(graphics, GameText.pauseMenu[5], (130 - textWidth(GameText.pauseMenu[5])) / 2,
								36 + (item * 12) + offsetY - 17, 1);
					} else {
						drawMenuText(graphics, GameText.pauseMenu[5], (130 - textWidth(GameText.pauseMenu[5])) / 2,
								36 + (item * 12) + offsetY - 17, 0);
					}
				} else if (item == 6) {
					if (item == deathCount) {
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
					switch (deathCount) {
						case 0:
							gameState = 1;
							alive = true;
							frameTime = 0;
							break;
						case 1:
							gameState = 5;
							menuSelection = 10;
							idleTimeout = 120;
							busy = true;
							break;
						case 2:
							autoFire = !autoFire;
							if (!autoFire) {
								stopMusic();
							}
							break;
						case 3:
							hintShown = !hintShown;
							autoJump = hintShown;
							if (currentLevel == 4) {
								autoJump = false;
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
			} else if (deathCount == 5) {
				deathCount = 3;
			} else {
				deathCount--;
			}
		} else if (deathCount == 3) {
			deathCount = 5;
		} else {
			deathCount++;
		}
		// The selection wraps around in both directions.
		if (deathCount >= 7) {
			deathCount = 0;
		}
		if (deathCount < 0) {
			deathCount = 6;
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
				int row = playerFrame + 1;
				// This is the buffer row where new content starts. cameraY2 is measured in eighths
				// of a pixel.
				int y = (128 - (cameraY2 / 8)) % 128;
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
					currentImageIndex = animationFrames[band];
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
					if (gridRow >= 0 && gridRow >= currentRows) {
					}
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
	 * Character codes minus 32 index the frameDelays width table. Codes outside the table add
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
				if (ch >= 0 && ch < frameDelays.length) {
					width += frameDelays[ch];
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
						playerFrames[row][col] * 16, 0,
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
}
