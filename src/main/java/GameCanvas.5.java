import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
    public static final byte[][] frameTable = {{3, 4, 5}, {2, 4, 6}, {1, 0, 7}};
    /**
     * Eight compass steps clockwise from up, with y growing downward.
     */
    public static final byte[][] directionOffsets = {{0, -1}, {1, -1}, {1, 0}, {1, 1}, {0, 1}, {-1, 1}, {-1, 0}, {-1, -1}};

    public static int[] bandColumnCounts = new int[6];
    public static byte[] enemyWidths = {25, 22};

    public static boolean alive = true;
    public static boolean flashing = false;
    public static boolean canFire = true;
    public static boolean bossActive = false;
    public static boolean bossDefeated = false;
    public boolean running2 = true;

    public static int bombsLeft;
    public static int frameDelay = 18;
    public static long frameTime = 0L;
    public static long startTime = 0L;
    public static long startTime2;
    public static long startTime3 = 0L;
    public static long keyState = 0L;
    public static long elapsed = 0L;
    public static long keysReleased = 0L;
    private static int frameCounter = 0;

    public static final short[] scoreTable = {5000, 4500, 4000, 3000, 2000, 1000};
    public static short spawnTimer;
    public static short currentLevel;
    public static short currentStage = -1;
    public static short score2;
    public static short hitCooldown;
    public static short pendingTurn;
    public static short[] groupCounts;

    public static int scrollSpeed;

    public static Sprite[][] spriteGroups;

    public static Sprite player;
    public static Sprite activeSprite = null;

    public static Image[] frameImages;
    public static Image titleImage;
    public static Image logoImage;
    public static Image backgroundImage;
    public static Image boatImage;
    public static Image bulletImage;

    public static String statusText = "";

    public static void updateAircraft(Sprite s) {
        switch (s.type) {
            case 10100: {
                // Hidden on level 0 unless flashing is set.
                if (currentLevel != 0 || flashing) {
                } else {
                    s.visible = false;
                }
                s.x = (short) (s.x + s.dx);
                s.y = (short) (s.y + s.dy);
                // signOf's results index frameTable directly, so they must lie in 0..2.
                s.frame = (short) frameTable[signOf(s.dy)][signOf(s.dx)];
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
                            // After the first step direction advances once every cooldownReset + 1
                            // frames; at 3 the plane fires if armed and enters phase 1, climbing
                            // away.
                            s.direction++;
                            s.cooldown = s.cooldownReset;
                        } else {
                            s.cooldown--;
                        }
                        if (s.direction == 3) {
                            if (s.counter < 0) {
                                spawnProjectile(s.x, s.y, 0, 1, 0);
                            }
                            s.phase++;
                        }
                    } else {
                        s.x += s.dx;
                        short targetY;
                        // A timer of -1 makes the dive track the player's current y; any other
                        // nonzero timer is a fixed target, and setting counter to -1 arms the
                        // single shot fired when direction reaches 3.
                        if (s.timer == -1) {
                            targetY = player.y;
                        } else {
                            targetY = s.timer;
                            s.counter = -1;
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
                        // counter counts frames between volleys; at zero or below a three-shot
                        // spread is fired from one step ahead, with the fourth argument -2 when
                        // the player is above and 2 otherwise, and counter reloads from cooldown.
                        if (s.counter <= 0) {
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
                            s.counter = s.cooldown;
                        } else {
                            s.counter = (short) (s.counter - 1);
                        }
                        break;
                }
                break;
            }
        }
        // Type 60100 never sets frame here, so its drawFrame is left untouched.
        if (s.type != 60100) {
            s.drawFrame = (short) (s.frame * s.frameStride);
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
                    spawnProjectile(s.x + directionOffsets[s.direction][0] * s.shotOffsetX, s.y + directionOffsets[s.direction][1] * s.shotOffsetY, 0, 0, -2);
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
                                if (s.counter < s.frameLimit) {
                                    s.counter++;
                                } else {
                                    s.counter = 0;
                                    s.frame = 8;
                                }
                            }
                            if (s.timer <= 0) {
                                if (s.dx == 0 && s.dy == 0) {
                                    spawnProjectile(s.x + directionOffsets[s.direction][0] * s.shotOffsetX, s.y + directionOffsets[s.direction][1] * s.shotOffsetY, 0, 0, 1);
                                } else {
                                    spawnProjectile(s.x + directionOffsets[s.direction][0] * s.shotOffsetX, s.y + directionOffsets[s.direction][1] * s.shotOffsetY, s.dx, s.dy, 1);
                                }
                                s.timer = s.cooldown;
                            } else {
                                s.timer--;
                            }
                            s.flashTimer = 25;
                            s.firing = true;
                        } else {
                            if (s.counter < s.maxFrame) {
                                s.counter++;
                                s.frame = (short) (8 - s.direction);
                            } else {
                                s.counter = 0;
                                s.frame = 0;
                            }
                            s.flashTimer = -1;
                            s.firing = false;
                        }
                    } else if (s.firing) {
                        kill(s);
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
                            if (s.counter == -1) {
                                s.direction = directionCode(player.x - s.x, player.y - s.y);
                            } else if (s.counter <= 16) {
                                s.direction = (byte) (s.counter / 4);
                            } else {
                                s.direction = (byte) ((s.counter + 2) / 4);
                            }
                            if (s.timer < 0) {
                                if (s.counter == -1) {
                                    spawnProjectile(s.x + directionOffsets[s.direction][0] * s.shotOffsetX, s.y + directionOffsets[s.direction][1] * s.shotOffsetY, 0, 0, -2);
                                } else {
                                    spawnProjectile(s.x + directionOffsets[s.direction][0] * s.shotOffsetX, s.y + directionOffsets[s.direction][1] * s.shotOffsetY, circlePoints[s.counter][0], circlePoints[s.counter][1], -2);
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
                    spawnProjectile(s.x + directionOffsets[s.direction][0] * s.shotOffsetX, s.y + directionOffsets[s.direction][1] * s.shotOffsetY, 0, 0, -2);
                    s.timer = s.cooldown;
                } else {
                    s.timer--;
                }
            } else {
                // A destroyed turret is removed only if it was firing and frameTime is above zero;
                // otherwise it blinks between the two wreck frames.
                if (s.firing && frameTime > 0) {
                    kill(s);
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
                    spawnProjectile(s.x + directionOffsets[s.direction][0] * s.shotOffsetX, s.y + directionOffsets[s.direction][1] * s.shotOffsetY, 0, 0, -2);
                    s.timer = s.cooldown;
                } else {
                    s.timer--;
                }
            } else {
                if (s.firing && frameTime > 0) {
                    kill(s);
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
                                s.counter += s.frameStep;
                                // After this step counter is at most 24, so the offset index
                                // counter / 4 stays within 0..6 and circlePoints is read at index
                                // 24 or below.
                                while (s.counter > 24) {
                                    s.counter -= 24;
                                }
                                spawnProjectile(s.x + directionOffsets[s.counter / 4][0] * s.shotOffsetX, s.y + directionOffsets[s.counter / 4][1] * s.shotOffsetY, circlePoints[s.counter][0], circlePoints[s.counter][1], -2);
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
                        s.parent.timer--;
                        s.parent.cooldown = -1;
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
                                s.counter++;
                                // frame is a divisor here, so it must not be zero in this phase;
                                // with frame 2 the sweep index counter / frame moves on every
                                // second shot.
                                if (s.counter > 32 * s.frame) {
                                    s.counter = 0;
                                }
                                spawnProjectile(s.x + directionOffsets[s.counter / s.frame / 4][0] * s.shotOffsetX, s.y + directionOffsets[s.counter / s.frame / 4][1] * s.shotOffsetY, circlePoints[s.counter / s.frame][0], circlePoints[s.counter / s.frame][1], -2);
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
        s.drawFrame = (short) (s.frameStride * s.direction);
    }

    public static void updateGroundUnit(Sprite s) {
        // Hidden on level 2 until the boss is defeated.
        if (currentLevel != 2 || bossDefeated) {
        } else {
            s.visible = false;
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
        s.drawFrame = (short) (s.direction * s.frameStride);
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
        s.drawFrame = (short) (s.frameStride * s.direction);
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
                if (frameTime <= 500) {
                } else {
                    kill(s);
                }
            }
            s.y += scrollSpeed;
            if (s.direction == 8) {
                s.direction = 9;
            } else {
                s.direction = 8;
            }
        }
        s.drawFrame = (short) (s.frameStride * s.direction);
    }

    public static void updateEnemyBullets() {
        short count = groupCounts[4];
        int found = 0;
        // groupCounts[4] holds the number of live bullets, so the scan stops once all have been
        // seen.
        for (int slot = 0; slot < spriteGroups[4].length && found < count; slot++) {
            Sprite obj = spriteGroups[4][slot];
            if (obj.inactive) {
            } else {
                found++;
                if (player.phase == 1 && hitCooldown <= 0 && overlaps(obj, player)) {
                    // The push away from the bullet is four times the offset plus four times the
                    // bullet velocity.
                    player.dx = (short) (player.dx + ((player.x - obj.x) * 4));
                    player.dy = (short) (player.dy + ((player.y - obj.y) * 4));
                    player.dx = (short) (player.dx + (obj.dx * 4));
                    player.dy = (short) (player.dy + (obj.dy * 4));
                    kill(obj);
                    // A negative player.timer is left unchanged; continue only moves on to the
                    // next slot.
                    if (player.timer < 0) {
                        continue;
                    }
                    player.timer++;
                } else {
                    // fine coordinates are 33 units per pixel
                    obj.fineX += obj.fineXSpeed;
                    obj.fineY += obj.fineYSpeed;
                    // Bullets with frame -2 or lower are not carried by the scroll.
                    if (obj.frame > -2) {
                        obj.fineY += (scrollSpeed * 32);
                    }
                    // Rounds to the nearest pixel: a fine value of 49 gives (49 + 16) / 33 = 1,
                    // while 50 gives 2.
                    obj.x = (short) ((obj.fineX + 16) / 33);
                    obj.y = (short) ((obj.fineY + 16) / 33);
                    // Anything leaving the 0..128 playfield is freed.
                    if (obj.y < 0 || obj.y > 128 || obj.x < 0 || obj.x > 128) {
                        kill(obj);
                    }
                    if (obj.drawFrame == 0) {
                        obj.drawFrame = obj.frameStride;
                    } else {
                        obj.drawFrame = 0;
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
            if (obj.inactive) {
            } else {
                found++;
                obj.frame++;
                // One-shot effects die after frameStep frames; respawning ones loop through the
                // modulo below, so frameStep must not be zero.
                if (obj.frame == obj.frameStep && !obj.respawns) {
                    kill(obj);
                } else {
                    if (obj.parent != null) {
                        obj.x = (short) (obj.anchorX + obj.parent.x);
                        obj.y = (short) (obj.anchorY + obj.parent.y);
                    }
                    obj.frame %= obj.frameStep;
                    // frameStride serves as width here; effects are kept while any part could
                    // still be on the 128-pixel screen.
                    if (obj.x <= 128 + obj.frameStride && obj.y <= 128 + obj.height && obj.x >= -obj.frameStride && obj.y >= -obj.height) {
                        obj.drawFrame = (short) (obj.frame * obj.frameStride);
                    } else {
                        kill(obj);
                    }
                }
            }
        }
    }
}
