import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public class GameCanvas extends Canvas implements Runnable {
    public static long lastUpdate = 0L;
    public static long elapsed = 0L;
    public boolean running2 = true;
    public boolean loopMusic = true;
    public boolean cheatsOn = true;
    public static boolean gameRunning = false;
    public static boolean bossFight = false;
    public static Sprite activeSprite = null;
    public static boolean flashing = false;
    public static boolean bossDefeated = false;
    public static boolean autoFire = true;
    public static boolean vibrateOn = true;
    public static long startTime;
    public static boolean enabled = false;
    public static String statusText = "";
    public static Image[] frameImages;
    public static Image titleImage;
    public static long startTime2 = 0L;
    public static long startTime3 = 0L;
    public static long lastTick = 0L;
    private static int animationOffset = 0;
    public static int gameState = 77;
    public static final String[] messageLines = new String[5];
    public static boolean alive = true;
    public static int scrollSpeed;
    public static short playerDirection;
    public static short lastCommand;
    public static short score2;
    public static short currentLevel;
    public static final byte[][] POINT_PS = {{3, 4, 5}, {2, 4, 6}, {1, 0, 7}};
    public static final short[] AA_TABLE = {4, 33, 3, 25, 0, 28, 13, 14, 44, 45, 46, 47, 48, 49, 12, 8, 2, 32, 35, 29, 21,
            22, 38};
    public static final byte[] AA_TABLE_START = {0, 1, 2, 2, 2, 3, 3, 4, 4, 5, 5};
    /**
     * Parallel arrays indexed by the variant number in enf[4], giving frame, width and height.
     */
    public static byte[] enemyKinds = {11, 15};
    public static byte[] enemyWidths = {25, 22};
    public static byte[] enemyHeights = {25, 26};
    public static Sprite[][] spriteGroups;
    public static short[] groupCounts;
    public static byte[] countByRow;
    public static Sprite[][] activeActors;
    public static int idCounter = 0;
    public static Sprite player;

    // [level][phase][i] = frame, width, height, range factor
    public static final byte[][][] AA_POINTS = {{{44, 9, 12, 2}, {45, 17, 12, 2}, {46, 19, 22, 3}},
            {{44, 9, 12, 2}, {47, 13, 12, 3}, {48, 19, 17, 4}}, {{44, 9, 12, 2}, {48, 19, 17, 4}, {49, 19, 17, 5}}};
    public static byte ammo2;
    public static int score;
    public static int bossHits;
    public static int bombsLeft;
    public static int animStep;
    public static int acquireCount;
    public static int shotCount = 0;
    public static boolean bossActive = false;
    private Player musicPlayer = null;

    public void update() {
        short groupCount = groupCounts[1];
        int seen = 0;
        // Stops once as many live sprites as groupCounts[1] held at the start have been handled.
        // Sprites cleared during the loop do not shrink that number.
        for (int evilVar2 = 0; evilVar2 < spriteGroups[1].length && seen < groupCount; evilVar2++) {
            Sprite evil = spriteGroups[1][evilVar2];
            if (!evil.dead) {
                seen++;
                // Phase flips between an even number and the next odd one, so the sprite
                // alternates between two animation frames.
                if (evil.phase % 2 == 0) // animate
                {
                    evil.phase++;
                } else {
                    evil.phase--;
                }
                // shift is the offset into the frame strip; phase 3 with width 22 gives 66.
                evil.shift = (short) (evil.phase * evil.width);
                if (evil.state == 1) {
                    evil.x += evil.vx / 128;
                    evil.y += evil.vy / 128;
                } else {
                    evil.y += scrollSpeed + evil.vy;
                    // Pickups are collected only on updates where the player's hitTimer is exactly
                    // 1.
                    if (evil.state != 1 && player.hitTimer == 1) {
                        if (overlaps(evil, player)) // collision between player and pickup
                        {
                            switch (evil.kind) {
                                case 101:
                                    // fly towards the counter in the top left corner
                                    evil.vx = (short) ((100 - evil.x) * 128 / 5);
                                    evil.vy = (short) ((0 - evil.y) * 128 / 5);
                                    // At the cap of four the pickup just disappears. Below the
                                    // cap, a pickup flying up and right is credited later when it
                                    // leaves the screen, and one flying any other way is credited
                                    // at once.
                                    if (bombsLeft >= 4) {
                                        clear(evil);
                                    } else if (!(evil.vx > 0 && evil.vy < 0)) {
                                        bombsLeft++;
                                        alive = true;
                                        clear(evil);
                                    }
                                    break;
                                case 201:
                                    evil.vx = (short) ((100 - evil.x) * 128 / 5);
                                    evil.vy = (short) ((0 - evil.y) * 128 / 5);
                                    // Works like the bomb pickup but with a cap of three. It is
                                    // credited at once unless both velocity parts are positive.
                                    if (bossHits >= 3) {
                                        clear(evil);
                                    } else if (!(evil.vx > 0 && evil.vy > 0)) {
                                        bossHits++;
                                        alive = true;
                                        clear(evil);
                                    }
                                    break;
                                case 301:
                                    // fireShot sets bossActive, so another pickup of this kind
                                    // adds no further pair while it stays set.
                                    if (!bossActive) {
                                        fireShot(true);
                                        fireShot(false);
                                    }
                                    clear(evil);
                                    break;
                                case 401:
                                    if (ammo2 < 2) {
                                        ammo2++;
                                    }
                                    clear(evil);
                                    break;
                                case 501:
                                    // -1024/128 is -8 pixels per update on each axis, up and left.
                                    // The sprite stays alive until it leaves the screen.
                                    evil.vx = -1024;
                                    evil.vy = -1024;
                                    score += 100;
                                    animStep++;
                                    break;
                                default:
                                    break;
                            }
                            // state 1 marks the pickup as collected. From now on it moves only by
                            // its velocity and never enters the collision branch again.
                            evil.state = 1;
                            if (autoFire) {
                            }
                        }
                    }
                }
                // Pickups cleared on collection fail the dead check, so they are not credited
                // twice. A sprite must pass beyond the 128-pixel area by its own size before it is
                // removed.
                if (!evil.dead && (evil.y > 128 + evil.height || evil.y < -evil.height || evil.x > 128 + evil.width || evil.x < -evil.width)) {
                    // a collected pickup that left the screen is credited now
                    if (evil.state == 1) {
                        switch (evil.kind) {
                            case 101:
                                if (bombsLeft < 4) {
                                    bombsLeft++;
                                    alive = true;
                                }
                                break;
                            case 201:
                                if (bossHits < 3) {
                                    bossHits++;
                                    alive = true;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    clear(evil);
                }
            }
        }
    }

    public static void clear(Sprite evil) {
        // A sprite whose owner is still alive is never cleared on its own. It goes only when its
        // owner is cleared, which takes its children with it.
        if (evil.owner != null && !evil.owner.dead) {
            gameState = 3;
        } else if (!evil.dead) {
            evil.dead = true;
            // Uses the same kind modulo 100 rule as acquire, so the count goes back to the group
            // the sprite was drawn from.
            groupCounts[evil.kind % 100]--;
            if (evil.slot != -1) {
                activeActors[evil.slot][evil.index] = null;
                countByRow[evil.slot]--;
            }
            // dead is set before the children are cleared, so each child finds its owner dead and
            // passes the check above instead of setting gameState to 3.
            for (int i = 0; i < evil.childCount; i++) {
                clear(evil.children[i]);
            }
        }
    }

    public static void fireShot(boolean typeb) {
        Sprite evil2 = acquire(2);
        evil2.frame = 5;
        evil2.state = 11;
        if (!typeb) {
            // When typeb is set the shot starts off the left edge at x -12 and moves right.
            // Otherwise it starts past the right edge at 128 plus half the player width and moves
            // left.
            evil2.x = (short) (128 + player.width / 2);
            evil2.y = (short) (128 + player.height / 2);
            evil2.dx = (short) -player.width;
            evil2.moveDir = -1;
            evil2.dir = 1;
        } else {
            evil2.x = -12;
            evil2.y = (short) (128 + player.height / 2);
            evil2.dx = player.width;
            evil2.moveDir = 1;
            evil2.dir = 1;
        }
        evil2.hitTimer = 0;
        evil2.health = 8;
        evil2.width = player.width;
        evil2.height = player.height;
        evil2.cooldown = 0;
        evil2.collidable = false;
        bossActive = true;
        shotCount++;
        evil2.slot = 7;
        register(evil2);
    }

    // takes a dead sprite from the pool of the kind's group and resets it
    public static Sprite acquire(int newKind) {
        Sprite evil = null;
        // Pools are picked by kind modulo 100: acquire(20300) and acquire(10200) both draw from
        // group 0, acquire(106) from group 6 and acquire(101) from group 1.
        short newKind2 = (short) (newKind % 100);
        for (int i = 0; i < spriteGroups[newKind2].length && evil == null; i++) {
            if (spriteGroups[newKind2][i].dead) {
                evil = spriteGroups[newKind2][i];
            }
        }
        // Returns null when every sprite of the group is alive. Only kind 106 runs out without
        // setting gameState to 3.
        if (evil == null) {
            if (newKind != 106) {
                gameState = 3;
            }
            return null;
        }
        if (newKind2 == 0) {
            acquireCount++;
        }
        // Only these fields are reset. Position, velocity, size, frame, phase, state and flags
        // keep the values from the sprite's last use, so each spawn method sets what it relies on.
        evil.ownerId = -1;
        evil.id = idCounter++;
        evil.dead = false;
        evil.kind = newKind;
        evil.owner = null;
        evil.childCount = 0;
        // A slot of -1 means the sprite is in no activeActors row. clear skips the row removal for
        // it, and register needs a real slot set first.
        evil.slot = -1;
        evil.timer = 0;
        evil.points = 0;
        groupCounts[newKind2]++;
        return evil;
    }

    // puts the sprite into the first free place of its slot row
    public static void register(Sprite evil) {
        int i = 0;
        try {
            // Takes the first empty place in the row. A full row sets gameState to 3 and leaves
            // the sprite unregistered.
            for (; i < activeActors[evil.slot].length && activeActors[evil.slot][i] != null; i++) {
            }
            if (i == activeActors[evil.slot].length) {
                gameState = 3;
                return;
            }
            activeActors[evil.slot][i] = evil;
            evil.index = (byte) i;
            countByRow[evil.slot]++;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void spawnSimple(int newKind) {
        Sprite evil2 = acquire(newKind);
        evil2.frame = 5;
        evil2.phase = -1;
        evil2.cooldown = 0;
        evil2.width = 26;
        evil2.height = 23;
        evil2.hitW = 6;
        evil2.hitH = 8;
        evil2.hitTimer = 0;
        evil2.slot = 7;
        register(evil2);
    }

    public static void spawnChild(Sprite caller, int points, int d, int wid) {
        Sprite evil2 = acquire(5);
        evil2.vx = (short) wid;
        evil2.frame = (short) AA_POINTS[points][d][0];
        evil2.shift = 0;
        evil2.cooldown = 0;
        evil2.width = (short) AA_POINTS[points][d][1];
        evil2.height = (short) AA_POINTS[points][d][2];
        evil2.x = caller.x;
        // Positions are centres, so moving the child up by half of each height stacks it on the
        // caller's top edge. A caller 26 high and a child 12 high give caller.y - 19.
        evil2.y = (short) (caller.y - evil2.height / 2 - caller.height / 2);
        evil2.hitW = (short) (evil2.width / 2);
        evil2.hitH = (short) (evil2.height / 2);
        // Range is 16 per table unit, so a factor of 3 gives 48.
        evil2.range = (short) (16 * AA_POINTS[points][d][3]);
        evil2.slot = 8;
        register(evil2);
    }

    public static void spawnFromTable(int newKind, short[] enf) {
        Sprite evil2 = acquire(newKind);
        evil2.ownerId = lastCommand;
        // The pool is chosen by kind modulo 100, but the type here is kind modulo 10000: 20100 is
        // type 100 and 10200 is type 200.
        short newKind2 = (short) (newKind % 10000);
        evil2.visible = true;
        evil2.homing = true;
        evil2.collidable = true;
        evil2.solid = true;
        // enf holds range at 5, x and y at 6 and 7, vx and vy at 8 and 9, and kind-specific values
        // from 10 on.
        evil2.x = enf[6];
        evil2.y = enf[7];
        evil2.vx = enf[8];
        evil2.vy = enf[9];
        evil2.range = enf[5];
        if (currentLevel == 0 && !flashing) {
            evil2.collidable = false;
            activeSprite = evil2;
        }
        if (newKind2 == 100) {
            evil2.slot = 3;
            evil2.frame = 2;
            evil2.params = enf;
            evil2.width = 26;
            evil2.height = 26;
            evil2.hitW = 13;
            evil2.hitH = 13;
            evil2.direction = 0;
            evil2.visible = true;
            evil2.timer = 10;
            evil2.points = 10;
            evil2.phase = 0;
            evil2.state = 0;
            evil2.hitTimer = 0;
            switch (newKind) {
                case 20100:
                    evil2.state = enf[11];
                    evil2.bounce = enf[12] != 0;
                    break;
                case 30100:
                    evil2.mode = enf[11];
                    evil2.variant = enf[12];
                    evil2.direction = (byte) (enf[13] * 2);
                    evil2.shooter = enf[14] != 0;
                    evil2.state = 0;
                    break;
                case 40100:
                    evil2.state = enf[11];
                    evil2.burst = enf[12];
                    evil2.speed = evil2.burst;
                    // Any start state of zero or below is stored as -1.
                    if (evil2.state <= 0) {
                        evil2.state = -1;
                    }
                    evil2.hitTimer = 0;
                    evil2.moveDir = 0;
                    break;
                case 50100:
                    evil2.timerB = enf[11];
                    evil2.bonusValue = enf[12];
                    evil2.shooter = enf[13] != 0;
                    break;
                case 60100:
                    evil2.points = 100;
                    evil2.state = enf[11];
                    evil2.bounce = enf[12] != 0;
                    evil2.speed = enf[13];
                    // A speed of 0 in the data means 20.
                    if (evil2.speed == 0) {
                        evil2.speed = 20;
                    }
                    evil2.moveDir = evil2.speed;
                    evil2.frame = 4;
                    evil2.hitTimer = 0;
                    evil2.shift = 0;
                    evil2.cooldown = 0;
                    evil2.width = 50;
                    evil2.height = 42;
                    evil2.hitW = 8;
                    evil2.hitH = 12;
                    evil2.solid = false;
                    break;
                default:
                    break;
            }
        } else if (newKind2 != 400 && newKind2 != 500) {
            if (newKind2 == 600) {
                short variantIndex = enf[4];
                evil2.points = 40;
                // An index past the end of the enemy tables gives the large 208 by 69 sprite
                // instead.
                if (variantIndex >= enemyKinds.length) {
                    evil2.frame = 5;
                    evil2.shift = 0;
                    evil2.cooldown = 100;
                    evil2.width = 208;
                    evil2.height = 69;
                    evil2.slot = 0;
                } else {
                    evil2.timer = 15;
                    evil2.frame = (short) enemyKinds[variantIndex];
                    if (evil2.frame == 15 && currentLevel == 8 && playerDirection >= 40) {
                        evil2.slot = 6;
                    } else {
                        evil2.slot = 0;
                    }
                    evil2.width = (short) enemyWidths[variantIndex];
                    evil2.height = (short) enemyHeights[variantIndex];
                    evil2.shift = 0;
                    evil2.cooldown = 0;
                }
                evil2.solid = false;
                evil2.hitW = (short) (evil2.width / 2);
                evil2.hitH = (short) (evil2.height / 2);
                evil2.y -= 7;
            } else if (newKind2 == 800) {
                evil2.points = 50;
                evil2.x = enf[6];
                evil2.y = enf[7];
                evil2.vx = 0;
                evil2.vy = (short) (scrollSpeed * 4);
                evil2.state = enf[10];
                evil2.maxHealth = 30;
                evil2.armor = 30;
                evil2.range = enf[5];
                evil2.frame = 30;
                evil2.cooldown = 0;
                evil2.width = 14;
                evil2.height = 39;
                evil2.hitW = 6;
                evil2.hitH = 12;
                evil2.slot = 7;
            } else if (newKind2 == 700) {
                evil2.timer = 15;
                evil2.frame = 18;
                evil2.moveDir = 0;
                evil2.wait = 0;
                evil2.hitTimer = 1;
                evil2.slot = 2;
                evil2.width = 24;
                evil2.height = 24;
                evil2.shift = 0;
                evil2.cooldown = 0;
                evil2.hitW = 11;
                evil2.hitH = 11;
                evil2.homing = false;
                evil2.visible = false;
            } else if (newKind2 == 200) {
                // bosses
                evil2.slot = 4;
                evil2.homing = false;
                evil2.solid = false;
                if (newKind == 10200) {
                    evil2.points = 1000;
                    evil2.phase = 0;
                    evil2.shift = 0;
                    evil2.cooldown = 0;
                    evil2.wait = 5;
                    evil2.moveDir = 5;
                    evil2.hitW = 20;
                    evil2.hitH = 30;
                    evil2.range = 640;
                    evil2.frame = 3;
                    evil2.width = 95;
                    evil2.height = 62;
                    evil2.state = 0;
                    evil2.childCount = 0;
                    if (currentLevel == 1 && !bossFight) {
                        activeSprite = evil2;
                    }
                    spawnSegment(evil2, (short) 0, (short) 6, null);
                    spawnSegment(evil2, (short) 30, (short) -7, null);
                    spawnSegment(evil2, (short) -30, (short) -7, null);
                } else if (newKind == 20200) {
                    evil2.slot = 0;
                    evil2.points = 1500;
                    evil2.x = 64;
                    evil2.y = enf[7];
                    evil2.phase = 0;
                    evil2.vx = 16;
                    evil2.vy = 16;
                    evil2.moveDir = 1;
                    evil2.range = 640;
                    evil2.slotCount = 7;
                    evil2.slotsLeft = evil2.slotCount;
                    evil2.frame = 9;
                    evil2.shift = 0;
                    evil2.cooldown = 0;
                    evil2.width = 67;
                    evil2.height = 98;
                    evil2.hitTimer = 0;
                    evil2.state = 0;
                    spawnSegment(evil2, (short) -19, (short) -23, null);
                    spawnSegment(evil2, (short) 20, (short) -23, null);
                    spawnSegment(evil2, (short) -23, (short) -13, null);
                    spawnSegment(evil2, (short) 24, (short) -13, null);
                    spawnSegment(evil2, (short) -19, (short) -3, null);
                    spawnSegment(evil2, (short) 20, (short) -3, null);
                    spawnSegment(evil2, (short) -23, (short) 6, null);
                    spawnSegment(evil2, (short) 24, (short) 6, null);
                    spawnSegment(evil2, (short) -19, (short) 15, null);
                    spawnSegment(evil2, (short) 20, (short) 15, null);
                    spawnSplit(evil2, (short) 0, (short) 3);
                    spawnSplit(evil2, (short) 0, (short) 25);
                    evil2.hitW = 20;
                    evil2.hitH = 30;
                    evil2.visible = false;
                } else if (newKind == 30200) {
                    evil2.points = 2000;
                    evil2.x = enf[6];
                    evil2.y = enf[7];
                    evil2.vx = enf[8];
                    evil2.vy = enf[9];
                    evil2.shift = 0;
                    evil2.cooldown = 0;
                    evil2.width = 95;
                    evil2.height = 63;
                    evil2.hitW = 15;
                    evil2.hitH = 22;
                    evil2.hitTimer = 0;
                    evil2.range = 640;
                    evil2.frame = 7;
                    evil2.state = 0;
                    spawnSegment(evil2, (short) 18, (short) 21, null);
                    spawnSegment(evil2, (short) -18, (short) 21, null);
                    spawnSegment(evil2, (short) 12, (short) 3, null);
                    spawnSegment(evil2, (short) -12, (short) 3, null);
                    spawnSegment(evil2, (short) 38, (short) -13, null);
                    spawnSegment(evil2, (short) -38, (short) -13, null);
                    spawnSegment(evil2, (short) 0, (short) -13, null);
                    evil2.children[0].moveDir = 16;
                    evil2.children[1].moveDir = 16;
                    evil2.children[2].moveDir = 14;
                    evil2.children[3].moveDir = 18;
                    evil2.children[4].moveDir = 18;
                    evil2.children[5].moveDir = 14;
                    evil2.children[6].moveDir = 16;
                    evil2.visible = false;
                }
            }
        } else {
            if (currentLevel == 2 && !bossDefeated) {
                activeSprite = evil2;
            }
            if (currentLevel == 6 && evil2.ownerId == 35) {
                evil2.y -= 10;
            }
            evil2.points = 10;
            evil2.slot = 0;
            evil2.visible = false;
            evil2.ghost = enf[4] != 0;
            evil2.mode = enf[11];
            evil2.variant = enf[12];
            evil2.direction = (byte) enf[13];
            evil2.armed = enf[15] == 1;
            evil2.state = 0;
            evil2.phase = 0;
            Sprite evil3 = spawnFollower(evil2);
            evil3.speed = enf[14];
            evil3.range = enf[5];
            // The parent's range is half its follower's, so 80 gives 40.
            evil2.range = (short) (evil3.range / 2);
            evil2.cooldown = 0;
            if (newKind2 == 500) {
                evil2.frame = 24;
                evil2.width = 25;
                evil2.height = 25;
                evil2.homing = false;
            } else {
                evil2.frame = 6;
                evil2.width = 26;
                evil2.height = 28;
            }
            evil2.hitW = (short) (evil2.width / 2);
            evil2.hitH = (short) (evil2.height / 2);
        }
        register(evil2);
    }

    // with no parent the segment is built from the level data, else it is attached to the parent
    public static void spawnSegment(Sprite fromLord, short s_x, short s_y, short[] enf) {
        Sprite fromMen = acquire(20300);
        if (fromLord == null) {
            fromMen.ownerId = lastCommand;
            fromMen.x = enf[6];
            fromMen.y = enf[7];
            if ((currentLevel == 7 && playerDirection > 25) || (currentLevel == 8 && playerDirection > 26)) {
                fromMen.y -= 8;
            }
            fromMen.vx = enf[8];
            fromMen.vy = enf[9];
            fromMen.range = enf[5];
            fromMen.speed = enf[10];
            fromMen.turn = enf[11];
            fromMen.delay = enf[12];
            fromMen.direction = (byte) enf[13];
            fromMen.phase = 0;
            fromMen.moveDir = 0;
            fromMen.state = fromMen.speed;
            // These four checks make the signs of vx and vy follow direction, whatever signs the
            // data holds. Below 2 or above 6 moves up, 3 to 5 down, below 4 right and above 4
            // left. Directions 2 and 6 keep the given vy sign, and 4 keeps the given vx sign.
            if (((fromMen.direction > 6) || (fromMen.direction < 2)) && (fromMen.vy > 0)) {
                fromMen.vy *= -1;
            }
            if ((fromMen.direction > 2) && (fromMen.direction < 6) && (fromMen.vy < 0)) {
                fromMen.vy *= -1;
            }
            if ((fromMen.direction < 4) && (fromMen.vx < 0)) {
                fromMen.vx *= -1;
            }
            if ((fromMen.direction > 4) && (fromMen.vx > 0)) {
                fromMen.vx *= -1;
            }
            fromMen.hitTimer = 0;
            fromMen.slot = 1;
        } else {
            // As a part of a parent, vx and vy hold the offset from the parent rather than a
            // speed, and the parent's state counts its parts.
            addChild(fromLord, fromMen);
            fromMen.vx = s_x;
            fromMen.vy = s_y;
            fromLord.state++;
            fromMen.homing = false;
            fromMen.collidable = false;
            fromMen.hitTimer = 100;
            fromMen.state = 1;
            fromMen.speed = -1;
            fromMen.range = 192;
            // Parts of a sprite in row 4 go in row 5, and all other parts go in row 1.
            if (fromLord.slot == 4) {
                fromMen.slot = 5;
            } else {
                fromMen.slot = 1;
            }
            fromMen.phase = 1;
            fromMen.moveDir = 16;
        }
        fromMen.solid = false;
        fromMen.points = 10;
        fromMen.frame = 25;
        fromMen.cooldown = 0;
        fromMen.width = 9;
        fromMen.height = 9;
        fromMen.hitW = 7;
        fromMen.hitH = 7;
        register(fromMen);
    }

    public static void spawnWave(short[] enf) {
        Sprite fromMen = acquire(30300);
        fromMen.ownerId = lastCommand;
        fromMen.points = 20;
        fromMen.x = enf[6];
        fromMen.y = enf[7];
        if (currentLevel == 2 && (playerDirection >= 28 && playerDirection <= 37)) {
            fromMen.y -= 8;
        }
        fromMen.range = enf[5];
        fromMen.speed = enf[10];
        fromMen.state = fromMen.speed;
        fromMen.frame = 17;
        fromMen.cooldown = 0;
        fromMen.width = 26;
        fromMen.height = 25;
        fromMen.hitW = (short) (fromMen.width / 2);
        fromMen.hitH = (short) (fromMen.height / 2);
        fromMen.visible = true;
        fromMen.collidable = true;
        fromMen.homing = false;
        fromMen.slot = 1;
        register(fromMen);
    }

    public static void spawnDrone(short[] enf) {
        Sprite fromMen = acquire(40300);
        fromMen.ownerId = lastCommand;
        fromMen.points = 20;
        fromMen.x = enf[6];
        fromMen.y = enf[7];
        if (currentLevel == 2 && (playerDirection >= 27 && playerDirection <= 35)) {
            fromMen.y -= 7;
        }
        fromMen.range = enf[5];
        fromMen.speed = enf[10];
        fromMen.state = fromMen.speed;
        fromMen.frame = 26;
        fromMen.cooldown = 0;
        fromMen.width = 16;
        fromMen.height = 15;
        fromMen.hitW = (short) (fromMen.width / 2);
        fromMen.hitH = (short) (fromMen.height / 2);
        fromMen.visible = true;
        fromMen.collidable = true;
        fromMen.homing = false;
        fromMen.slot = 1;
        register(fromMen);
    }

    public static void spawnSplit(Sprite fromLord, short s_x, short s_y) {
        Sprite fromMen = acquire(50300);
        addChild(fromLord, fromMen);
        fromLord.state++;
        fromMen.points = 20;
        fromMen.frame = 27;
        fromMen.cooldown = 0;
        fromMen.width = 15;
        fromMen.height = 15;
        fromMen.hitW = (short) (fromMen.width / 2);
        fromMen.hitH = (short) (fromMen.height / 2);
        fromMen.visible = false;
        fromMen.collidable = false;
        fromMen.homing = false;
        fromMen.state = 0;
        fromMen.vx = s_x;
        fromMen.vy = s_y;
        fromMen.phase = 1;
        fromMen.range = 352;
        fromMen.moveDir = -1;
        fromMen.speed = -1;
        fromMen.hitTimer = 100;
        fromMen.slot = 1;
        register(fromMen);
    }

    public static Sprite spawnFollower(Sprite fromLord) {
        Sprite fromMen = acquire(10300);
        addChild(fromLord, fromMen);
        fromLord.state++;
        fromMen.points = 10;
        fromMen.x = fromLord.x;
        fromMen.y = fromLord.y;
        fromMen.vx = 0;
        fromMen.vy = 0;
        fromMen.state = 0;
        fromMen.frame = 26;
        fromMen.width = 16;
        fromMen.height = 15;
        fromMen.hitW = (short) (fromMen.width / 2);
        fromMen.hitH = (short) (fromMen.height / 2);
        fromMen.homing = false;
        fromMen.visible = true;
        fromMen.collidable = false;
        fromMen.timer = 10;
        fromMen.slot = 1;
        register(fromMen);
        return fromMen;
    }

    public void pressAt(int topGun, int layer) {
        // A press fires only while fewer than two sprites of group 6, where kind 106 falls, are
        // alive.
        if (groupCounts[6] < 2) {
            fireAt(topGun, layer);
        }
    }

    public void fireAt(int topGun, int layer) {
        if (autoFire) {
        }
        addSprite(106, topGun, layer, null, false);
    }
}
