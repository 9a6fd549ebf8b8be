import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
	public static long startTime = 0L;
	public static long lastTime = 0L;
	public static boolean paused = false;
	public boolean active = true;
	public boolean menuReady = true;
	public boolean enabled = true;
	public static boolean started = false;
	public static Sprite hiddenSprite = null;
	public static boolean soundEnabled = true;
	public static boolean effectEnabled = true;
	public static boolean effectActive = false;
	public static long effectStartTime;
	public static boolean exitRequested = false;
	public static short nextLevelTicks = 0;
	public static boolean pending = false;
	public static boolean invincible = false;
	public static boolean altFire = false;
	public static boolean autoPilot = false;
	public static String message = "";
	public static Image[] frameImages;
	public static Image bulletImage;
	public static Image backgroundImage;
	public static Image logoImage;
	public static boolean frameDone;
	public static long lastUpdate = 0L;
	public static long keyState = 0L;
	public static long elapsed = 0L;
	public static long keysReleased = 0L;
	private static int animationStep = 0;
	public static int gameState = 77;
	public static boolean bombsChanged = true;
	public static int cameraY2;
	public static int scrollSpeed;
	public static int previousCameraRow;
	public static short playerDirection;
	public static short segmentOffset;
	public static short howMuchDirection;
	public static short previousSegment;
	public static short currentLevel;
	public static short bonusCounter;
	public static short difficulty;
	public static short[][] entityGrid = new short[200][16];
	public static Sprite[][] spriteGroups;
	public static short[] groupCounts;
	public static Sprite player;
	public static short movementSpeed;
	public static short tiltStreak;
	public static long frameTime = 0L;
	/**
	 * Each row is {min velX, max velX, min velY, max velY}, chosen by move index. Row 0 also
	 * bounds the exit flight. Enemies use the same rows as their arrival window.
	 */
	public static final byte[][] velocityLimits = {{-19, 19, -10, 15}, {-20, 20, -20, 20}, {-8, 8, -8, 14}};
	public static boolean inputLeft = false;
	public static boolean jump = false;
	public static int fireHoldTimer;
	public static int comboCount;
	public static int flash;
	public static int savedCombo;
	public static Random random = new Random(System.currentTimeMillis());
	public static short[] difficultyThresholds = {70, 75, 80, 85, 90};
	public static byte playerMoveIndex;
	public static byte weaponLevel;
	public static int bombCount;
	public static int hudW;
	public static int attacks;
	public static int levelBonus;
	public static short levelProgress;
	public static short totalBonus;
	public static short levelTally;
	public static short levelTotal;
	public static short holdCounter;
	public static short lifeCount;
	public static short[] pickupCounts = new short[3];
	public static short forcedVelocity;
	public static short controlDelay;
	public static int activeCount = 0;
	public static boolean bossActive = false;
	public static int selectedOption = 0;
	public static int gameOverCounter;
	public static int deathCount = 0;
	public static boolean fullscreen;
	public static boolean isCompleted;
	public static long frameStamp = 0L;
	public static int level = 0;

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
			// Each glyph has four entries in charWidths, and entry 2 is its width.
			width += charWidths[symbolIndex * 4 + 2];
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
		frameDone = false;

		if (gameState == 1) {
			gameState = 6;
			deathCount = 0;
			elapsed = 0L;
			keyState = 0L;
			keysReleased = 0L;
			lastUpdate = 0L;
			animationStep = 0;
		} else if (gameState == 5 && selectedOption == 5 || gameState == 9) {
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
		int x11 = s1.x - s1.horizontalRadius;
		int x12 = s1.x + s1.horizontalRadius;
		int y11 = s1.y - s1.verticalRadius;
		int y12 = s1.y + s1.verticalRadius;

		int x21 = s2.x - s2.horizontalRadius;
		int x22 = s2.x + s2.horizontalRadius;
		int y21 = s2.y - s2.verticalRadius;
		int y22 = s2.y + s2.verticalRadius;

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
		if (autoPilot && (lastUpdate & 0x40000L) != 0L) {
			player.phase = 2;
		}

		// ------- Off-screen scrolling ---------

		// Set previous rounded camera position
		previousCameraRow = cameraY2 >> 3;

		// Update camera based on the current offscreen zone header
		if (entityGrid[playerDirection][2] == 100) {
			cameraY2 += bonusCounter;
		} else {
			cameraY2 += bonusCounter;
		}

		// Save distance scrolled
		scrollSpeed = (cameraY2 >> 3) - previousCameraRow;

		// Load next zone if necessary
		if ((cameraY2 >> 3) > 128) {
			cameraY2 -= 1024;
			previousSegment = howMuchDirection;
			howMuchDirection++;
		}

		// Read all zones at the current position along the offscreen tunnel
		// that need to be inserted.
		if (playerDirection < difficulty) {
			if ((howMuchDirection == entityGrid[playerDirection][0] && (cameraY2 >> 3) >= entityGrid[playerDirection][1]) || howMuchDirection > entityGrid[playerDirection][0]) {

				// Column 5 is scaled in place on every pass that reads this entry.
				entityGrid[playerDirection][5] *= 16;

				// Types below 100 spawn. Types 100 and above change world settings.
				if (entityGrid[playerDirection][2] < 100) {
					spawnAnimation(entityGrid[playerDirection]);
				} else {
					switch (entityGrid[playerDirection][2]) {
						case 100:
							// bonusCounter is added to cameraY2 every frame, so it sets the scroll
							// speed.
							bonusCounter = entityGrid[playerDirection][9];
							break;
						case 101:
							bonusCounter += entityGrid[playerDirection][9];
							break;
						case 110:
							// Stored one higher than the script value. The death check uses >
							// against these.
							pickupCounts[0] = (short) ((int) entityGrid[playerDirection][10] + 1);
							pickupCounts[1] = (short) ((int) entityGrid[playerDirection][11] + 1);
							pickupCounts[2] = (short) ((int) entityGrid[playerDirection][12] + 1);
							break;
						case 120:
							difficultyThresholds[0] = entityGrid[playerDirection][10];
							difficultyThresholds[1] = entityGrid[playerDirection][11];
							difficultyThresholds[2] = entityGrid[playerDirection][12];
							difficultyThresholds[3] = entityGrid[playerDirection][13];
							difficultyThresholds[4] = entityGrid[playerDirection][14];
							break;

						case 200:
							fullscreen = !fullscreen;
							break;
						case 201:
							isCompleted = !isCompleted;
							break;
						case 999:
							// This holds the script until the player is in control. The decrement
							// cancels the increment below, so the same entry is read again next
							// frame.
							if (player.phase == 1)
								player.phase = 2;
							else
								playerDirection--;
							break;
					}
				}

				playerDirection++;
				if (playerDirection > 36 && playerDirection < 45) {

				}

				if (currentLevel == 3 && playerDirection == 44) {
					menuReady = false;
				}
			}
		}

		// Update all game elements
		updatePlayer();
		updateEnemies();
		updateHazards();

		runScriptedEvents();

		updateSprites();

		advanceAnimations();
		updateBullets();

		this.update();
		// Park the sprite off-screen
		if (hiddenSprite != null) {
			hiddenSprite.y = -200;
			hiddenSprite.x = 200;
			hiddenSprite.velX = 0;
		}
	}

	/**
	 * Phase 0 falls through to 6 and then to 7. A new game resets everything, a new level resets
	 * only the tallies, and both end by placing the player and entering phase 1.
	 */
	public void updatePlayer() {

		if ((keyState & 0x80000L) != 0L) {
			attacks = 3;
		}


		// Different behaviour depending on player state
		switch (player.phase) {
			case  0: // CRAFT_INIT
				System.out.println("CRAFT_INIT:");
				player.health = 3; // Initial health
				levelProgress = 0;
				lifeCount = 0;
				tiltStreak = 0;
				forcedVelocity = 0;
				player.tilt = 0;
				inputLeft = false;
				fireHoldTimer = 0;
				comboCount = 0;
				flash = 0;
				// Fall through
			case  6: // CRAFT_NEWLEVEL
				System.out.println("CRAFT_NEWLEVEL:");
				levelTally = 0;
				levelTotal = 0;
				levelBonus = 0;
				bossActive = false;
				// Fall through
			case  7: // CRAFT_PRE_CONTROL
				System.out.println("CRAFT_PRE_CONTROL:");
				player.x = 117;
				player.y = 64;
				player.tilt = 0;
				player.velX = 0;
				player.velY = 0;
				controlDelay = 50;
				player.timer = 0;
				holdCounter = 0;
				player.phase = 1;
				break;

			case  1: // CRAFT_CONTROL
				System.out.println("CRAFT_CONTROL");
				// Initial countdown before taking control
				if (controlDelay > 0) {
					controlDelay--;
					if (player.jumpState == -1 || controlDelay == 0) {
						player.jumpState = 5;
					} else {
						player.jumpState = -1;
					}
				} else if (player.timer > pickupCounts[playerMoveIndex]) {
					fireAt(player.y, player.x);
					controlDelay = 20;
					player.jumpState = -1;
					if (soundEnabled) {

					}
					if (effectEnabled) {
						effectStartTime = System.currentTimeMillis();
						effectActive = true;
					}
					player.phase = 4; // CRAFT_DIE
					break;
				}

				// A bomb needs no bomb already running (hudW 0) and one in stock. It clears groups
				// 4 and 5 and starts a 10-frame window.
				if (hudW == 0 && bombCount > 0 && (keyState & 0x20020L) != 0L && (!altFire || (keyState & 0x40000L) == 0L)) {
					// Remove every active sprite of group 4
					short limit = groupCounts[4];
					int count = 0;
					Sprite s;
					for (int i = 0; i < spriteGroups[4].length && count < limit; i++) {
						s = spriteGroups[4][i];
						if (!s.removed) {
							kill(s);
							count++;
						}
					}


					// Remove every active sprite of group 5
					limit = groupCounts[5];
					count = 0;
					for (int i = 0; i < spriteGroups[5].length && count < limit; i++) {
						s = spriteGroups[5][i];
						if (!s.removed) {
							kill(s);
							count++;
						}
					}

					hudW = 10;

					--bombCount;
					bombsChanged = true;
				} else if (hudW == 0 && bombCount <= 0 && (keyState & 0x40020L) != 0L && altFire && (keyState & 0x40000L) == 0L) {
				}

				// For the 10 bomb frames, each hittable group-0 sprite loses 16 health per frame,
				// 160 in all.
				if (hudW > 0) {
					// Damage hittable sprites of group 0
					int count = 0;
					Sprite s;
					for (int i = 0; i < spriteGroups[0].length && count < groupCounts[0]; i++) {
						s = spriteGroups[0][i];
						if (!s.removed) {
							if (s.hittable) {
								s.health -= 16;
							}
							count++;
						}
					}
					pressAt(randomRange(0, 128), randomRange(0, 128));
				}

				// Overrides input and decays by 1 per frame, so 3 gives velX 3, 2, 1.
				if (forcedVelocity != 0) {
					player.velX = forcedVelocity;
					if (forcedVelocity > 0) {
						forcedVelocity--;
					} else if (forcedVelocity < 0) {
						forcedVelocity++;
					}
				} else {
					// Compute velocities
					if ((lastUpdate & 0x4904L) != 0L) {
						if (player.velX < 0) {
							player.velX -= 15;
						} else {
							player.velX = -15;
						}
					} else if ((lastUpdate & 0x12408L) != 0L) {
						if (player.velX > 0) {
							player.velX += 15;
						} else {
							player.velX = 15;
						}
					} else {
						player.velX = 0;
					}

					if ((lastUpdate & 0x701L) != 0L) {
						if (player.velY < 0) {
							player.velY -= 15;
						} else {
							player.velY = -15;
						}
					} else if ((lastUpdate & 0x1c002L) != 0L) {
						if (player.velY > 0) {
							player.velY += 15;
						} else {
							player.velY = 15;
						}
					} else {
						// With no vertical key, velY falls to 40% per frame, truncated: 15, 6, 2,
						// 0.
						player.velY = (short) ((player.velY * 4) / 10);
					}
				}


				// Clamp velocities
				player.velX = (short) clamp(player.velX,
						velocityLimits[playerMoveIndex][0],
						velocityLimits[playerMoveIndex][1]);
				player.velY = (short) clamp(player.velY,
						velocityLimits[playerMoveIndex][2],
						velocityLimits[playerMoveIndex][3]);

				inputLeft = false;
				// Under 4 held frames acts as a tap. Longer holds charge, and on release flash
				// becomes combo + 15. The combo is capped at 14, so flash is at most 29.
				if (comboCount < 4 && flash == 0) {
					System.out.println("ban");

					// Accumulate
					if (elapsed == lastUpdate && (lastUpdate & 0x101000L) != 0L) {
						comboCount++;
					}
					// Reset
					else {
						comboCount = 0;
					}
					if ((keyState & 0x101000L) != 0L && !jump) {
						// Set to 9 and decremented below. A tap keeps fire on for 9 frames.
						fireHoldTimer = 10 - 1;
					}
					if (fireHoldTimer > 0 || jump) {
						inputLeft = true;
						fireHoldTimer--;
					}
				} else if ((keysReleased & 0x101000L) != 0L && flash == 0) {
					// If accumulated over the limit then set to the limit
					if (comboCount > 14) {
						comboCount = 14;
					}
					flash = comboCount + 15;
					savedCombo = comboCount;
				} else {
					// Reset and clear accumulated value
					fireHoldTimer = 0;
					if (flash == 0) {
						comboCount++;
					}
				}


				// ----------- Shooting ------------

				// Cooldown timer
				if (lifeCount < 0) {
					if (inputLeft) {
						spawnChild(player, playerMoveIndex, weaponLevel, 0);
						lifeCount = 1;
					}
				} else {
					lifeCount--;
				}

				// velX moves y and velY moves x. Positions step by (3p + v + 1)/3. For y=64 and
				// velX=15 the new y is 69.
				player.y = (short) ((player.y * 3 + player.velX + 1) / 3);
				player.x = (short) ((player.x * 3 + player.velY + scrollSpeed / 3 + 1) / 3);

				// Clamp to playfield area
				player.y = (short) clamp(player.y, 12, 116);
				player.x = (short) clamp(player.x, 12, 116);

				break;

			case  2: // CRAFT_NEXT_LEVEL
				System.out.println("CRAFT_NEXT_LEVEL:");
				// The sound plays only on the first frame, while nextLevelTicks is still 0.
				if (nextLevelTicks == 0 && soundEnabled) {
					playSoundEffect(2, 1);
				}
				nextLevelTicks++;
				// Reset accumulator
				flash = 0;
				comboCount = 0;
				player.jumpState = 5;
				if (player.x < -20) {
					currentLevel++;
					selectedOption = 6;

					level = 0;
					gameState = 5;

					totalBonus += levelBonus;
				} else { // Flying off-screen after reaching the goal

					// Steer toward the vertical center
					if (player.y < 64) {
						player.velX += 2;
					} else if (player.y > 64) {
						player.velX -= 2;
					} else {
						player.velX = 0;
					}
					player.velX = (short) clamp(player.velX,
							velocityLimits[0][0],
							velocityLimits[0][1]);
					player.y = (short) ((player.y * 3 + player.velX + 1) / 3);

					// Accelerate off-screen
					if (player.velY > 0) {
						player.velY = -1;
					}
					player.velY--;
					player.x += player.velY;

				}
				break;

			case  3: // CRAFT_GO_CENTER
				System.out.println("CRAFT_GO_CENTER:");


				lifeCount = 0;
				holdCounter = 0;
				flash = 0;
				comboCount = 0;

				if (Math.abs(64 - player.y) > 8) {
					if (player.y < 64) {
						player.y += 3;
					} else if (player.y > 64) {
						player.y -= 3;
					}
					player.velX = 0;
				} else {
					if (player.y < 64) {
						player.y++;
					} else if (player.y > 64) {
						player.y--;
					}
					player.velX = 0;
				}
				if (Math.abs(117 - player.x) > 8) {
					if (player.x < 117) {
						player.x += 4;
					} else if (player.x > 117) {
						player.x -= 4;
					}
					player.velY = 0;
				} else {
					if (player.x < 117) {
						player.x++;
					} else if (player.x > 117) {
						player.x--;
					}
					player.velY = 0;
				}

				break;

			case  4: // CRAFT_DIE
				System.out.println("CRAFT_DIE:");
				comboCount = 0;
				flash = 0;
				// Initial brief delay

				if (controlDelay > 0) {
					controlDelay--;
					player.jumpState = -1;
					break;
				}

				// Lose a life unless invincible
				if (!invincible) {
					attacks--;
				}

				// Game over comes only when attacks drops below zero.
				if (attacks >= 0) {
					// Respawn off-screen
					player.y = 64;
					player.velY = 24;
					player.x = 140;

					player.phase = 5; // CRAFT_REBORN

				} else {
					// Game over
					gameState = 7;
					gameOverCounter = 0;
					if (soundEnabled) {
						playSoundEffect(6, 1);
					}

				}

				break;

			case  5: // CRAFT_REBORN
				System.out.println("CRAFT_REBORN:");
				comboCount = 0;
				flash = 0;
				// Slides in 6 per frame from x=140 while blinking. The early return skips tilt and
				// the bomb countdown for that frame.
				if (player.x >= 117) {
					player.x -= 6;
					if (player.jumpState == -1) {
						player.jumpState = 5;
					} else {
						player.jumpState = -1;
					}
				} else {
					bombCount = 1;
					bombsChanged = true;
					player.jumpState = 5;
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
			// tiltStreak counts frames with velX keeping the same nonzero sign.
			if ((player.velX * movementSpeed) > 0) {
				tiltStreak++;
			} else {
				tiltStreak = 0;
			}
			movementSpeed = player.velX;
			if (player.velX == 0) {
				if (player.tilt > 0) {
					player.tilt--;
				} else if (player.tilt < 0) {
					player.tilt++;
				}
			} else {
				player.tilt += player.velX < 0 ? -1 : 1;
			}
			// Tilt stays within plus or minus 2 until 11 such frames pass. After that it can pass
			// 6 and wrap to the other sign, which rolls the craft.
			if (tiltStreak < 11) {
				player.tilt = (short) clamp(player.tilt, -2, 2);
			}
			if (player.tilt > 6) {
				player.tilt = -6;
			}
			if (player.tilt < -6) {
				player.tilt = 6;
			}
		} else { // Flip while fading away
			player.tilt += 1;
			if (player.tilt > 6) {
				player.tilt = -6;
			}
		}

		// Set player frame to show based on tilt
		player.frame = (short) ((player.tilt / 2 + 3) * player.size);

		player.flip = 0;

		// Count down the bomb timer
		if (hudW > 0) {
			hudW--;
		}
	}

	/**
	 * Enemy phases: 0 approaches the player, 1 follows the player, 2 leaves the screen.
	 */
	public static void updateEnemies() {

		short limit = groupCounts[2];
		int count = 0;
		Sprite s;
		for (int i = 0; i < spriteGroups[2].length && count < limit; i++) {
			s = spriteGroups[2][i];

			if(s.removed) continue;

			count++;

			switch (s.phase) {
				case 0:
					if (player.phase != 1) {
						// An enemy leaves at once when the player is not in control.
						s.phase = 2;
						break;
					}

					if (s.timer != 0) {
						if (s.y < player.y + s.offsetX
								+ velocityLimits[player.moveIndex][0]) {
							s.velX++;
						} else if (s.y > player.y + s.offsetX
								+ velocityLimits[player.moveIndex][1]) {
							s.velX--;
						} else {
							s.velX *= 4;
							s.velX /= 5;
							// The timer holds two arrival flags. Its tens digit clears when y is
							// inside the window, and its units digit clears when x is. So 11
							// becomes 1 and then 0. At 0 the enemy follows for 80 frames.
							if (s.timer == 10 || s.timer == 11)
								s.timer -= 10;
						}
						if (s.velX > 0) {
							s.tilt = 4;
						} else {
							s.tilt = 2;
						}

						if (s.x < player.x + s.offsetY
								+ velocityLimits[player.moveIndex][2]) {
							s.velY++;
						} else if (s.x > player.x + s.offsetY
								+ velocityLimits[player.moveIndex][3]) {
							s.velY--;
						} else {
							s.velY *= 4;
							s.velY /= 5;
							if (s.timer == 11)
								s.timer = 10;
							else if (s.timer == 1)
								s.timer = 0;
						}

						s.velX = (short) clamp(s.velX,
								velocityLimits[player.moveIndex][0],
								velocityLimits[player.moveIndex][1]);
						s.velY = (short) clamp(s.velY,
								velocityLimits[player.moveIndex][2],
								velocityLimits[player.moveIndex][3]);

						s.y = (short) ((s.y * 3 + s.velX + 1) / 3);
						s.x = (short) ((s.x * 3 + s.velY + 1) / 3);
					} else {
						s.timer = 80;
						s.phase++;
					}

					break;

				case 1:
					// Do simple follow the player code.
					if (s.timer > 0 && player.phase == 1) {
						s.velX *= 3;
						// Velocity becomes (3v + distance to target)/4, easing toward the player's
						// position plus the offset.
						s.velX += player.y + s.offsetX - s.y;
						s.velX /= 4;
						s.velY *= 3;
						s.velY += player.x + s.offsetY - s.x;
						s.velY /= 4;
						s.y += s.velX;
						s.x += s.velY;
						s.tilt = player.tilt;

						// Fire
						if (inputLeft && lifeCount < 0) {
							spawnChild(s, s.moveIndex, (byte) 0, s.spawnId);
						}
						s.timer--;
					} else {
						s.velY = 0;
						s.velX = 0;
						s.phase++;
					}
					break;

				case 2: // this code makes the enemies go away
					// Fly off-screen and die
					s.velY--;
					s.x += s.velY;

					if (s.y > player.y) {
						s.velX++;
						s.tilt = 4;
					} else {
						s.velX--;
						s.tilt = 2;
					}

					s.y += s.velX;
					// Killed beyond 16 outside the 0 to 128 area. When the last one goes, the boss
					// flag clears.
					if (s.y < -16 || s.y > 128 + 16 || s.x < -16 || s.x > 128 + 16) {
						kill(s);
						activeCount--;
						if (activeCount == 0)
							bossActive = false;
					}
					break;

			}


			// Frame 3*size is level flight. One size less or more shows the velX direction.
			s.frame = (short) (3 * s.size);
			if (s.velX < 0) {
				s.frame -= s.size;
			} else if (s.velX > 0) {
				s.frame += s.size;
			}
		}
	}

	public static void updateHazards() {
		short limit = groupCounts[5];
		int count = 0;
		Sprite s;
		for (int i = 0; i < spriteGroups[5].length && count < limit; i++) {
			s = spriteGroups[5][i];
			if (!s.removed) {
				count++;

				if (s.x + (s.width / 2) < 0) {
					kill(s);
				} else if (s.y + (s.size / 2) < 0 || s.y - (s.width / 2) > 128) {
					kill(s);
				}
				// Hazards move left 10 per frame.
				s.x -= 10;
				s.y += s.velX;

			}
		}
	}

}
