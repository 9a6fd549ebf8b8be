import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
	public static long startTime = 0;

	public static long startTime3 = 0;

	public static int frameDelay = 18;
	public static boolean bonusActive = false;
	public boolean running2 = true;
	public boolean menuReady = true;
	public boolean cheatsOn = true;
	public static boolean bossFight = false;
	public static Sprite activeSprite = null;
	public static boolean flashing = false;
	public static boolean bossDefeated = false;
	public static boolean canFire = true;
	public static short lifeCount = 0;
	public static boolean gameRunning = false;
	public static boolean autoPilot = false;
	public static String statusText = "";
	public static Image[] frameImages;
	public static Image bulletImage;
	public static Image titleImage;
	public static Image logoImage;
	public static long lastUpdate = 0;
	public static long keyState = 0;
	public static long elapsed = 0;
	private static int animationStep = 0;
	public static int scrollSpeed;
	public static short playerDirection;
	public static short lastCommand;
	public static short score2;
	public static short spawnTimer;
	public static short currentLevel;
	public static boolean backgroundDirty;
	public static final byte[] levelGridIndex = {0, 1, 2, 2, 2, 3, 3, 4, 4, 5, 5};
	public static Sprite[][] spriteGroups;
	public static short[] groupCounts;
	public static Sprite player;
	public static final byte[][] bossMoveTable = {{-19, 19, -10, 15},
		{-20, 20, -20, 20},
		{-8, 8, -8, 14}};
	public static int flashTimer;
	public static int blastWidth;
	public static byte bossIndex;
	public static int score;
	public static int bombsLeft;
	public static int animIndex;
	public static short forcedVelX;
	public static short hitCooldown;
	public static boolean bossActive = false;

	// Runs the script entries of group 7: each one fires its command when its counter runs out.
	public static void runScriptedEvents() {
		short limit = groupCounts[7];
		int count = 0;
		// Dead slots are skipped and not counted, and the scan stops once groupCounts[7] live
		// entries have been seen.
		for (int index = 0; index < spriteGroups[7].length && count < limit; index++) {
			Sprite lb = spriteGroups[7][index];
			if (lb.dead) {
				continue;
			}
			count++;
			if (lb.counter == 0) {
				lastCommand = lb.scriptId;
				switch (lb.script[2]) {
					case 0:
						flashing = true;
						spawnFromTable(10100, lb.script);
						break;
					case 1:
						spawnFromTable(20100, lb.script);
						break;
					case 2:
						spawnFromTable(30100, lb.script);
						break;
					case 3:
						spawnFromTable(40100, lb.script);
						break;
					case 4:
						spawnFromTable(50100, lb.script);
						break;
					case 10:
						spawnFromTable(800, lb.script);
						break;
					case 20:
						spawnSegment(null, (short) 0, (short) 0, lb.script);
						break;
					case 21:
						spawnWave(lb.script);
						break;
					case 22:
						spawnDrone(lb.script);
						break;
					case 31:
						spawnFromTable(500, lb.script);
						break;
					case 32:
						bossDefeated = true;
						spawnFromTable(400, lb.script);
						break;
					case 40:
						spawnFromTable(60100, lb.script);
						break;
					case 41:
						spawnFromTable(900, lb.script);
						break;
					case 51:
						bossFight = true;
						spawnFromTable(10200, lb.script);
						break;
					case 52:
						spawnFromTable(20200, lb.script);
						break;
					case 53:
						spawnFromTable(30200, lb.script);
						break;
					case 54:
						spawnFromTable(40200, lb.script);
						break;
					case 55:
						spawnFromTable(50200, lb.script);
						break;
					case 60:
						// If script[4] is outside 0..4, slotId stays 0 and spawnEnemy is still
						// called with it.
						int slotId = 0;
						switch (lb.script[4]) {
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
						spawnEnemy(slotId, lb.script[6], lb.script[7], lb.script[9]);
						break;
					case 70:
						spawnFromTable(600, lb.script);
						break;
					case 80:
						spawnFromTable(700, lb.script);
						break;
				}
				// Each firing uses up one of timer's shots; the entry is killed at zero, and
				// counter is still reloaded from script[10] afterwards.
				lb.timer--;
				if (lb.timer <= 0) {
					kill(lb);
				}
				lb.counter = lb.script[10];
			} else {
				lb.counter--;
			}
		}

	}

	public void updateSprites() {
		short limit = groupCounts[0];
		int count = 0;
		for (int index = 0; index < spriteGroups[0].length && count < limit; index++) {
			Sprite lb = spriteGroups[0][index];
			if (lb.dead) {
				continue;
			}
			count++;
			if (lb.cooldown > 0) {
				lb.cooldown--;
			}
			// Boss types 10200, 20200 and 30200 all reduce to kind 200 and are then told apart by
			// full type; other types ending in 200 get no movement here.
			short kind = (short) (lb.type % 10000);
			if (kind == 100) {
				updateStraight(lb);
			} else if (kind == 300) {
				updateSine(lb);
			} else if (kind == 400) {
				updateWeave(lb);
			} else if (kind == 500) {
				updateSpin(lb);
			} else if (kind == 800) {
				updateHoming(lb);
			} else if (kind == 600) {
				lb.y += scrollSpeed;
			} else if (kind == 700) {
				updateEntityPhysics(lb);
			} else if (kind == 200) {
				if (lb.type == 10200) {
					updateBossOne(lb);
				}
				if (lb.type == 20200) {
					updateBossTwo(lb);
				}
				if (lb.type == 30200) {
					updateBossThree(lb);
				}
			}
			// Offscreen means fully outside the 128x128 area, with 8 extra pixels allowed above;
			// nothing is removed while cooldown is running.
			if (lb.killOffscreen && lb.cooldown <= 0 && (lb.x > 128 + lb.width
					|| lb.y > 128 + lb.height
					|| lb.x < -lb.width || lb.y < -lb.height - 8)) {
				kill(lb);
			}
			// Type 700 contact with the player is handled in updateEntityPhysics instead; level 8
			// exempts the player near the top once playerDirection reaches 55.
			if (player.state == 1 && hitCooldown <= 0 && overlaps(lb, player) && lb.damage > 1 && lb.type != 700 &&
					!(currentLevel == 8 && playerDirection >= 55 && player.y < 17)) {
				pressAt((player.x + lb.x) / 2, (player.y + lb.y) / 2);
				// A negative player.timer is left unchanged.
				if (player.timer >= 0) {
					player.timer++;
				}
				if (lb.removeOnHit) {
					kill(lb);
				}
			}
			boolean damaged = false;
			if (!lb.dead && lb.attacking && lb.x >= 0 && lb.x <= 128 && lb.y >= 0 && lb.y <= 128) {
				short enemyLimit = groupCounts[5];
				int enemyCount = 0;
				for (int otherIndex = 0; otherIndex < spriteGroups[5].length && enemyCount < enemyLimit; otherIndex++) {
					Sprite other = spriteGroups[5][otherIndex];
					if (other.dead) {
						continue;
					}
					if (overlaps(other, lb)) {
						// damage scales with how much of the target's width the shot covers
						int overlap = 0;
						int left = lb.x - lb.width / 2;
						int right = lb.x + lb.width / 2;
						int otherLeft = other.x - other.width / 2;
						int otherRight = other.x + other.width / 2;
						if (otherRight >= left && otherRight <= right) {
							if (otherLeft < left) {
								overlap = otherRight - left;
							} else {
								overlap = lb.width;
							}
						} else if (otherLeft >= left && otherLeft <= right) {
							overlap = right - otherLeft;
						}
						// Example: shot x=50 width 20 spans 40..60, target x=58 width 10 spans
						// 53..63, overlap 60-53=7; with target health 10, damage is 10*7/20=3,
						// raised to the floor of 4. A zero lb.width would throw here.
						int damage = other.health * overlap / lb.width;
						if (damage <= 4) {
							damage = 4;
						}
						lb.health -= damage;
						int centerX = (other.x + lb.x) / 2;
						int centerY = (other.y + lb.y) / 2;
						// Only the first hit in a frame spawns an effect at the contact point.
						if (!damaged) {
							pressAt(centerX, centerY);
						}
						damaged = true;
						kill(other);
					}
					enemyCount++;
				}
				if (flashTimer > 0 && bonusActive) {
					// Blast half-width is a quarter of blastWidth: 64 gives a reach of 16 on each
					// side of the player.
					int reach = blastWidth / 2 / 2;
					if (lb.x + lb.radius >= player.x - reach
							&& player.x + reach >= lb.x - lb.radius) {
						if (!damaged) {
							pressAt(lb.x, lb.y);
						}
						lb.health -= 32;
					}
				}
			}
			// Zeroing points ensures the score is added only once even though health stays at or
			// below zero.
			if ((lb.health <= 0) && (lb.points > 0)) {
				score += lb.points;
				lb.points = 0;
				animIndex++;
			}
			if ((lb.health <= 0) && (lb.dropsPickup)) {
				short dropX = lb.x;
				short dropY = lb.y;
				if (lb.type == 600) {
					spawnEnemy(401, dropX, dropY, 0);
				} else {
					spawnRandomPickup(dropX, dropY);
				}
				fireAt(lb.x, lb.y);
				kill(lb);
			}
		}
	}

	public void updateBossOne(Sprite lb) {
		if (!bossFight) {
			lb.killOffscreen = false;
		}
		lb.attacking = false;
		switch (lb.state) {
			case 0:
				if (lb.health > 0) {
					if (lb.timer == 0) {
						lb.attacking = true;
					} else {
						// fire the children one after another, every velY ticks
						if (lb.velX <= 0) {
							// counter cycles 0..2, so children needs at least 3 entries; velX
							// counts down to the next shot and is reloaded from velY.
							if (!lb.children[lb.counter].dead) {
								lb.children[lb.counter].velX = -1;
								lb.children[lb.counter].frames = (short) (lb.velY * 2);
								lb.children[lb.counter].timer = -1;
							}
							lb.counter++;
							if (lb.counter > 2) {
								lb.counter = 0;
							}
							lb.velX = lb.velY;
						} else {
							lb.velX--;
						}

					}
					lb.x += lb.dx;
					lb.y += lb.dy;

					if (lb.y > 60 && lb.dy > 0) {
						lb.dy *= -1;
					} else if (lb.y < 60 - 28 && lb.dy < 0) {
						lb.dy *= -1;
					}
					if (lb.x > 85 && lb.dx > 0) {
						lb.dx *= -1;
					} else if (lb.x < 64 - 22 && lb.dx < 0) {
						lb.dx *= -1;
					}
				} else {
					lb.dy = 0;
					lb.state = 10;
				}
				break;
			case 10:
				lb.attacking = false;
				lb.y--;
				// dy serves as a tick counter during the death rise: the boss is removed only
				// after dy passes 99 and y is above -50.
				lb.dy += 2;
				pressAt(lb.x + randomRange(-24, 24), lb.y + randomRange(-24, 24));
				pressAt(lb.x + randomRange(-48, 48), lb.y + randomRange(-48, 48));
				// Without bossFight the death rise never ends in kill, and killOffscreen was
				// cleared above, so the boss stays.
				if (bossFight) {
					player.y--;
					if (lb.dy <= 99 || lb.y >= -50) {
						player.state = 3;
					} else {
						player.state = 2;
						kill(lb);
					}
				}
				break;
		}
	}

	public void updateBossTwo(Sprite lb) {
		switch (lb.state) {
			case 0:
				if (lb.timer > 2) {
					if (lb.reload <= 0) {
						// counter cycles 0..4, firing children in pairs 0..9; state 1 later uses
						// 10 and 11, so children needs at least 12 entries.
						lb.children[lb.counter * 2].frames = 20;
						lb.children[lb.counter * 2].timer = -1;
						lb.children[lb.counter * 2 + 1].frames = 20;
						lb.children[lb.counter * 2 + 1].timer = -1;
						lb.counter++;
						if (lb.counter > 4) {
							lb.counter = 0;
						}
						lb.reload = lb.reloadTime;
					} else {
						lb.reload--;
					}

					if (lb.y > 31 && lb.dy > 0) {
						lb.dy *= -1;
					} else if (lb.y < 22 && lb.dy < 0) {
						lb.dy *= -1;
					}
					if (lb.x > 83 && lb.dx > 0) {
						lb.dx *= -1;
					} else if (lb.x < 109 - 64 && lb.dx < 0) {
						lb.dx *= -1;
					}

					// Position moves by dx/30 with rounding, so a step needs |dx| of about 15:
					// x=50, dx=15 gives (1500+15+15)/30=51, while dx=14 leaves 50 and dx=-15 also
					// leaves 50.
					lb.x = (short) ((lb.x * 30 + lb.dx + 15) / 30);
					lb.y = (short) ((lb.y * 30 + lb.dy + 15) / 30);
				} else {
					lb.reloadTime = 64;
					lb.reload = 5;
					lb.counter = 0;
					lb.dx = 1;
					lb.dy = 1;
					lb.velX = 0;
					lb.state++;
				}
				break;
			case 1:
				if (lb.timer > 0) {
					// velX is set to -1 only once the boss has reached (64, 45); until then it
					// just walks there a pixel per tick.
					if (lb.velX != -1) {
						// move to the centre first, then start attacking
						if (lb.y < 45) {
							lb.y++;
						} else {
							lb.dy = 0;
						}
						if (lb.x > 64) {
							lb.x--;
						} else if (lb.x < 64) {
							lb.x++;
						} else {
							lb.dx = 0;
						}
						if (lb.dx == 0 && lb.dy == 0) {
							lb.dx = 1;
							lb.dy = 1;
							lb.velX = -1;
						}
					} else {
						if (lb.reload <= 0) {
							if (lb.counter != 10) {
								lb.counter = 10;
							} else {
								lb.counter = 11;
							}
							lb.children[lb.counter].counter = 3;
							lb.children[lb.counter].velX = 16;
							lb.children[lb.counter].frames = lb.reloadTime;
							lb.children[lb.counter].timer = -1;
							lb.reload = 64;
						} else {
							if (lb.children[lb.counter].stage < 4) {
								lb.children[lb.counter].velX++;
								if (lb.reload % 5 == 0) {
									lb.children[lb.counter].frames--;
									lb.children[lb.counter].timer = -1;
								}
							} else {
								// Once the current child reaches stage 4, the wait to the next
								// shot halves each tick.
								lb.reload /= 2;
							}
							lb.reload--;
						}

						if (lb.y > 44 && lb.dy > 0) {
							lb.dy = -1;
						} else if (lb.y < 39 && lb.dy < 0) {
							lb.dy = 1;
						}
						if (lb.x > 72 && lb.dx > 0) {
							lb.dx = -2;
						} else if (lb.x < 56 && lb.dx < 0) {
							lb.dx = 2;
						}
						if (player.state == 1) {
							// Subtracting player.dx keeps the boss in place relative to the moving
							// player.
							lb.x = (short) ((lb.x * 30 + lb.dx - player.dx + 15) / 30);
						} else {
							lb.x = (short) ((lb.x * 30 + lb.dx + 15) / 30);
						}
						lb.y += lb.dy;
					}
				} else {
					lb.dy = 0;
					lb.state = 9;
					lb.attacking = true;
				}
				break;
			case 9:
				if (lb.health > 0) {
					lb.dy++;
					// Columns 2 and 3 of the boss's bossMoveTable row are the minimum and maximum
					// for dy.
					lb.dy = (short) clamp(lb.dy, bossMoveTable[bossIndex][2], bossMoveTable[bossIndex][3]);
					// Vertical step is about dy/3: y=20, dy=5 gives (60+5+1)/3=22. bossIndex must
					// be 0..2 to index bossMoveTable.
					lb.y = (short) ((lb.y * 3 + lb.dy + 1) / 3);

					if (lb.y > 64 - 33 && lb.dy > 0) {
						lb.dy *= -1;
					} else if (lb.y < 25 - 32 && lb.dy < 0) {
						lb.dy *= -1;
					}
					if (lb.x > 20 + 64 && lb.dx > 0) {
						lb.dx = -1;
					} else if (lb.x < 64 - 20 && lb.dx < 0) {
						lb.dx = 1;
					}
					lb.x += lb.dx;
				} else {
					lb.dy = 0;
					lb.state = 10;
					lb.attacking = false;
				}
				break;
			case 10:
				lb.y--;
				lb.dy += 2;
				pressAt(lb.x + randomRange(-24, 24), lb.y + randomRange(-24, 24));
				pressAt(lb.x + randomRange(-48, 48), lb.y + randomRange(-48, 48));
				player.y--;
				if (!(lb.dy <= 99 || lb.y >= -50)) {
					player.state = 2;
					kill(lb);
				} else {
					player.state = 3;
				}

				break;
		}
	}

	public void updateBossThree(Sprite lb) {
		switch (lb.state) {
			case 0:
				if (lb.health > 0) {
					if (player.state == 1) {
						lb.x += lb.dx - player.dx / 8;
					} else {
						lb.x += lb.dx;
					}
					lb.y += lb.dy;
					if (lb.timer == 0) {
						lb.attacking = true;
					} else {
						lb.attacking = false;
					}
					if (lb.dy < 0 && lb.y % 11 == 0) {
						// Rising through a multiple of 11 re-arms fewer children the lower the
						// boss is: y=44 fires 7-2=5 (indices 0..4), y=11 fires all 7, so children
						// needs at least 7 entries.
						for (int z = 0; z < 7 - lb.y / 18; z++) {
							if (lb.children[z].stage < 9) {
								lb.children[z].frames = 60;
								lb.children[z].timer = -1;
							}
						}

					}
					if (lb.y > 64 && lb.dy > 0) {
						lb.dy *= -1;
					} else if (lb.y < 10 && lb.dy < 0) {
						lb.dy *= -1;
					}
					if (lb.x > 85 && lb.dx > 0) {
						lb.dx *= -1;
					} else if (lb.x < 64 - 22 && lb.dx < 0) {
						lb.dx *= -1;
					}
				} else {
					lb.dy = 0;
					lb.state = 10;
				}
				break;
			case 10:
				lb.attacking = false;
				pressAt(lb.x + randomRange(-24, 24), lb.y + randomRange(-24, 24));
				pressAt(lb.x + randomRange(-48, 48), lb.y + randomRange(-48, 48));
				player.y--;
				// This sequence never kills the boss; it keeps running each frame, setting
				// lifeCount to 0 and player.state to 2 once y is below -61.
				if (lb.y < -61) {
					lifeCount = 0;
					player.state = 2;
				} else {
					player.state = 3;
				}
				lb.y--;
				break;
		}
	}

	public void updateEntityPhysics(Sprite lb) {
		switch (lb.state) {
			case 1:
				lb.velX = (short) clamp(lb.velX, -32, 32);
				lb.velY = (short) clamp(lb.velY, -48, 48);
				// x moves by dx/12 rounded plus velX/17, so the clamp of 32 gives at most one
				// extra pixel sideways; velY up to 48 gives at most two extra pixels down, on top
				// of scrollSpeed.
				lb.x = (short) ((lb.x * 12 + lb.dx + 6) / 12 + lb.velX / 17);
				lb.y = (short) ((lb.y * 5 + lb.dy) / 5 + lb.velY / 17 + scrollSpeed);
				boolean flag = false;
				if (lb.velX != 0 || lb.velY != 0) {
					flag = true;
					// knock-back velocity decays towards zero
					if (lb.velX > 0) {
						lb.velX--;
					} else if (lb.velX < 0) {
						lb.velX++;
					}
					if (lb.velY > 0) {
						lb.velY--;
					} else if (lb.velY < 0) {
						lb.velY++;
					}
				}
				// Collisions are checked only once the rock's lower half is below the top edge.
				if (lb.y + lb.height / 2 > 0) {
					short otherLimit = groupCounts[0];
					int otherCount = 0;
					for (int otherIndex = 0; otherIndex < spriteGroups[0].length && otherCount < otherLimit; otherIndex++) {
						Sprite which = spriteGroups[0][otherIndex];
						if (which.dead) {
							continue;
						}
						if (lb != which) {
							if ((which.type == 400 && overlaps(lb, which))) {
								int midX = (which.x + lb.x) / 2;
								int midY = (which.y + lb.y) / 2;
								int damageFactor = 8;
								which.health -= damageFactor;

								if (midX > lb.x) {
									lb.velX -= 9;
								} else {
									lb.velX += 9;
								}
								if (midY > lb.y) {
									lb.velY -= 6;
								} else {
									lb.velY += 8;
								}

							} else if (which.type == 700 && nearby(lb, which)) {
								// two rocks bounce off each other
								System.out.println("collision");
								which.velX += lb.velX;
								which.velY += lb.velY;
								if (which.x > lb.x) {
									if (lb.velX > 0) {
										lb.velX *= -1;
									}
									lb.velX -= 5;

									if (which.velX < 0) {
										which.velX *= -1;
									}
									which.velX += 1;
								} else {
									if (lb.velX < 0) {
										lb.velX *= -1;
									}
									lb.velX += 5;
									if (which.velX > 0) {
										which.velX *= -1;
									}
									which.velX -= 1;
								}
								if (which.y > lb.y) {
									if (lb.velY > 0) {
										lb.velY *= -1;
									}
									lb.velY -= 5;
									if (which.velY < 0) {
										which.velY *= -1;
									}
									which.velY += 1;
								} else {
									if (lb.velY < 0) {
										lb.velY *= -1;
									}
									lb.velY += 5;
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
						if ((overlaps(lb, lander) && menuReady)) {
							pressAt((lander.x + lb.x) / 2, (lander.y + lb.y) / 2);
							if (lander.x < lb.x) {
								lb.velX += 9;
							} else {
								lb.velX -= 9;
							}
							if (lander.y > lb.y) {
								lb.velY -= 9;
							} else {
								lb.velY += 9;
							}
							break;
						}
						createCount++;
					}

					if (player.state == 1 && hitCooldown <= 0 && overlaps(player, lb)) {
						if (player.timer >= 0) {
							player.timer++;
						}
						if (player.x > lb.x) {
							if (lb.velX > 0) {
								lb.velX *= -1;
							}
							lb.velX -= 6;
							// The player is pushed away from the rock by 6 sideways and 40
							// vertically while the rock is knocked the other way.
							forcedVelX = 6;
						} else {
							if (lb.velX < 0) {
								lb.velX *= -1;
							}
							lb.velX += 6;
							forcedVelX = -6;
						}
						if (player.y > lb.y) {
							if (lb.velY > 0) {
								lb.velY *= -1;
							}
							lb.velY -= 6;
							player.dy += 40;
						} else {
							if (lb.velY < 0) {
								lb.velY *= -1;
							}
							lb.velY += 6;
							player.dy -= 40;
						}
					}
				}
			// States other than 1 do nothing; state 1 falls through into this empty default.
			default:
		}
	}


}
