/*
 * Plays the game's jobs in MicroEmulator with the phone's key codes, reading and writing
 * GameCanvas and Sprite fields by reflection through Emu. The class-level start boots the MIDlet
 * once, and newGame then puts each test into a fresh stage with the plane in phase 1. Tests run in
 * name order, so the j-prefixed jobs come before the r-prefixed rule checks; several of the rule
 * checks reach later stages through clearStage. Every write to game state goes through
 * Emu.between, which holds the frame loop so that the change lands between two frames.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Game jobs (jobs-list 3 to 10) and the rules they rest on, played with the phone's keys.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {

    /**
     * Shares MenuTest's start, and through it Emu.start, which boots the emulator only while no
     * MIDlet is held. Whichever test class runs first does the boot, and the other reuses that
     * MIDlet.
     */
    @BeforeClass
    public static void start() throws Exception {
        MenuTest.start();
    }

    @Before
    public void newGame() throws Exception {
        // With autofire off, the plane shoots only on the keys a test presses, so a count of shots
        // such as groups()[5] reflects those presses.
        Emu.between(() -> Emu.set("autoFireEnabled", false));
        MenuTest.play();
        // Phase 1 is the state every test waits for before driving the plane. Setting phase 2
        // elsewhere in these tests is what starts a stage end.
        Emu.waitFor(() -> at(player(), "phase") == 1);
    }

    /**
     * Reads the field afresh on each call, so a test always sees the sprite the canvas holds now.
     */
    static Object player() throws Exception {
        return Emu.get("player");
    }

    /**
     * Goes through Number, so byte, short and int members all come back as int.
     */
    static int at(Object sprite, String member) throws Exception {
        return ((Number) Emu.member(sprite, member)).intValue();
    }

    /**
     * Field.set cannot narrow an Integer into a short or byte field, so this goes through
     * Emu.assign, which converts the int to the member's own type first.
     */
    static void put(Object sprite, String member, int value) throws Exception {
        Emu.assign(sprite.getClass().getDeclaredField(member), sprite, value);
    }

    /**
     * Counts per sprite group. The tests read index 5 after firing and index 6 after a kill.
     */
    static short[] groups() throws Exception {
        return (short[]) Emu.get("groupCounts");
    }

    /** The last live sprite of the type in the group, or null. */
    static Object live(int group, int type) throws Exception {
        // Keeps overwriting while it scans, so the last match in pool order wins. Dead slots stay
        // in the array and are skipped.
        Object found = null;
        for (Object s : ((Object[][]) Emu.get("spriteGroups"))[group]) {
            if (!(Boolean) Emu.member(s, "dead") && at(s, "type") == type) {
                found = s;
            }
        }
        return found;
    }

    /** Ends the stage at the level index and goes through the debrief into the next stage's play. */
    static void clearStage(int level) throws Exception {
        // The level and phase 2 are set in one held step, so the stage end sees the chosen level.
        // For example, clearStage(5) takes r5 into currentStage 6.
        Emu.between(() -> {
            Emu.set("currentLevel", level);
            put(player(), "phase", 2);
        });
        // menuSelection 7 is the debrief, and CENTRE leaves it for the next stage's play.
        Emu.waitFor(() -> Emu.num("menuSelection") == 7);
        Emu.press(Emu.CENTRE);
        Emu.waitFor(() -> Emu.num("gameState") == 1 && at(player(), "phase") == 1);
    }

    /** Raises the plane's hit tolerance, a stage script setting, once the script has set it. */
    static void unhittable() throws Exception {
        // The stage script writes hitTolerance as it reads its records. Writing before recordIndex
        // passes 1 would let the script overwrite the raised value.
        Emu.waitFor(() -> Emu.num("recordIndex") > 1);
        // Short.MAX_VALUE is the largest value the short array can hold.
        Emu.between(() -> ((short[]) Emu.get("hitTolerance"))[Emu.num("playerMoveIndex")] = Short.MAX_VALUE);
    }

    @Test
    public void j03StartBeginsStageOneWithThreeLivesAndOneBomb() throws Exception {
        assertEquals(0, Emu.num("currentLevel"));
        assertEquals(3, Emu.num("spareLives"));
        assertEquals(1, Emu.num("megaBombs"));
        // A y above 100 is what these tests take as the bottom of the screen, where a new plane
        // starts; j07 checks the same after a respawn.
        assertTrue(at(player(), "y") > 100);
    }

    @Test
    public void j04MoveFireBeamAndBomb() throws Exception {
        unhittable(); // a hit while the bomb key goes down would lose the press
        int x = at(player(), "x");
        // '4' widens to its char code, 52, which is the code MIDP gives the 4 key, so the number
        // key joins the two LEFT presses.
        Emu.press(Emu.LEFT, Emu.LEFT, '4');
        assertTrue(at(player(), "x") < x);
        // Twenty more presses are more than the distance to the left edge, so x ends at its clamp
        // of 12.
        for (int i = 0; i < 20; i++) {
            Emu.press(Emu.LEFT);
        }
        assertEquals(12, at(player(), "x"));
        Emu.press(Emu.CENTRE);
        assertTrue(groups()[5] > 0);
        // Fire is held for sixteen frames and then released. That must leave beamTimer running two
        // frames later.
        Emu.key(Emu.CENTRE, true);
        Emu.frames(16);
        Emu.key(Emu.CENTRE, false);
        Emu.frames(2);
        assertTrue(Emu.num("beamTimer") > 0);
        // A one-slot array, because a lambda cannot assign to a local variable.
        Object[] bullet = new Object[1];
        int hitW = at(player(), "hitW");
        Emu.between(() -> {
            // The scan after the spawn keeps the last live sprite in group 4 as the shot that the
            // bomb must clear.
            Emu.call("spawnProjectile", 64, 20, 0, 32, -2);
            for (Object s : ((Object[][]) Emu.get("spriteGroups"))[4]) {
                if (!(Boolean) Emu.member(s, "dead")) {
                    bullet[0] = s;
                }
            }
            // A stock of one, and a plane whose negative half-width overlaps nothing, so that no
            // bomb pickup the stage brings or drops onto it adds to the stock around the bomb.
            Emu.set("megaBombs", 1);
            put(player(), "hitW", -1000);
        });
        // The key stays down until bombTimer starts, so the press cannot fall between frames and
        // be lost.
        Emu.key(Emu.SOFT_LEFT, true);
        Emu.waitFor(() -> Emu.num("bombTimer") > 0);
        // The stock is read before the width is restored, so it reflects only the bomb: one goes
        // to zero.
        int left = Emu.num("megaBombs");
        put(player(), "hitW", hitW);
        Emu.key(Emu.SOFT_LEFT, false);
        assertEquals(0, left);
        assertTrue((Boolean) Emu.member(bullet[0], "dead"));
        assertTrue(Emu.num("bombTimer") > 0);
    }

    @Test
    public void j05EnemyShotDownExplodesAndScores() throws Exception {
        Emu.between(() -> {
            // A spawn record built by hand: sixteen entries with only 5 to 7 filled, where entry 6
            // copies the plane's x.
            short[] record = new short[16];
            record[5] = 16;
            record[6] = (short) at(player(), "x");
            record[7] = 60;
            Emu.set("flashing", true);
            Emu.call("spawnFromTable", 10100, record);
            // The score is cleared after the spawn, so only the kill can make it nonzero.
            Emu.set("score", 0);
        });
        // At most ten shots, stopping as soon as the score moves.
        for (int i = 0; i < 10 && Emu.num("score") == 0; i++) {
            Emu.press(Emu.CENTRE);
        }
        assertTrue(Emu.num("score") > 0);
        assertTrue(Emu.num("shotDownCount") > 0);
        assertTrue(groups()[6] > 0);
    }

    @Test
    public void j06PickupsTakeEffectUpToTheirCaps() throws Exception {
        Emu.between(() -> {
            // At two bombs, pickup 201 raises the stock to 3. A second one at 3 leaves the stock
            // at 3 and adds 100 points instead.
            Emu.set("megaBombs", 2);
            Emu.call("spawnPickup", 201, at(player(), "x"), at(player(), "y"), 0);
        });
        Emu.waitFor(() -> Emu.num("megaBombs") == 3);
        assertEquals(3, Emu.num("megaBombs"));
        Emu.between(() -> {
            // The score is zeroed first, so the 100 comes from the capped pickup alone.
            Emu.set("score", 0);
            Emu.call("spawnPickup", 201, at(player(), "x"), at(player(), "y"), 0);
        });
        Emu.waitFor(() -> Emu.num("score") == 100);
        assertEquals(3, Emu.num("megaBombs"));
        assertEquals(100, Emu.num("score"));
        // Pickup 401 raises weaponLevel from 0 to 1.
        Emu.between(() -> Emu.call("spawnPickup", 401, at(player(), "x"), at(player(), "y"), 0));
        Emu.waitFor(() -> Emu.num("weaponLevel") == 1);
        assertEquals(1, Emu.num("weaponLevel"));
    }

    @Test
    public void j07HitCostsALifeAndRespawnsFromTheBottom() throws Exception {
        // Setting the plane's timer to 100 is how these tests set off a hit, as j09 also does.
        // Lives go from 3 to 2, and the plane comes back in phase 1 at the bottom.
        Emu.between(() -> put(player(), "timer", 100));
        Emu.waitFor(() -> Emu.num("spareLives") == 2);
        assertEquals(2, Emu.num("spareLives"));
        Emu.waitFor(() -> at(player(), "phase") == 1);
        assertEquals(1, at(player(), "phase"));
        assertTrue(at(player(), "y") > 100);
    }

    @Test
    public void j08StageEndFliesOffThroughTheDebriefToTheNextStage() throws Exception {
        // Each of the ten pickups is waited for until stageMedals grows, so no two are taken in
        // the same frame.
        for (int i = 0; i < 10; i++) {
            int medals = Emu.num("stageMedals");
            Emu.between(() -> Emu.call("spawnPickup", 501, at(player(), "x"), at(player(), "y"), 0));
            Emu.waitFor(() -> Emu.num("stageMedals") > medals);
        }
        Emu.between(() -> put(player(), "phase", 2));
        Emu.waitFor(() -> Emu.num("menuSelection") == 7);
        assertEquals(1, Emu.num("currentLevel"));
        assertEquals(10, Emu.num("medalTotal")); // ten medals: the rank above the lowest
        Emu.press(Emu.CENTRE);
        Emu.waitFor(() -> Emu.num("gameState") == 1);
        assertEquals(1, Emu.num("gameState"));
        // The first clear moves currentStage from 0 to 1, matching currentLevel 1.
        assertEquals(1, Emu.num("currentStage"));
        // the second and third stage clears ask for the stage-clear track again, and keep the rank
        for (int clear = 2; clear <= 3; clear++) {
            // Track 4 plays during a stage and track 2 at its clear. Waiting for 4 first makes
            // each later wait for 2 prove a fresh request.
            Emu.waitFor(() -> at(player(), "phase") == 1 && Emu.num("currentTrack") == 4);
            Emu.between(() -> put(player(), "phase", 2));
            Emu.waitFor(() -> Emu.num("currentTrack") == 2);
            assertEquals("clear " + clear, 2, Emu.num("currentTrack"));
            Emu.waitFor(() -> Emu.num("menuSelection") == 7);
            assertEquals(10, Emu.num("medalTotal"));
            Emu.press(Emu.CENTRE);
        }
    }

    @Test
    public void j09LosingTheLastLifeEndsTheGame() throws Exception {
        // With no spare lives, the hit ends the game in state 7. A score of 0 ranks nowhere in the
        // table, so the game goes on to state 5 with menuSelection 4, the score table, without the
        // name entry (menuSelection 8) that b11 reaches.
        Emu.between(() -> {
            Emu.set("spareLives", 0);
            Emu.set("score", 0);
            put(player(), "timer", 100);
        });
        Emu.waitFor(() -> Emu.num("gameState") == 7);
        assertEquals(7, Emu.num("gameState"));
        Emu.waitFor(() -> Emu.num("gameState") == 5);
        assertEquals(4, Emu.num("menuSelection"));
    }

    @Test
    public void j10WinningScrollsTheCredits() throws Exception {
        // Clearing at currentLevel 6 leads from the debrief (7) to menuSelection 9. One more
        // CENTRE ends at the table (4), and currentLevel stays 6.
        Emu.between(() -> {
            Emu.set("currentLevel", 6);
            Emu.set("score", 0);
            put(player(), "phase", 2);
        });
        Emu.waitFor(() -> Emu.num("menuSelection") == 7);
        Emu.press(Emu.CENTRE);
        assertEquals(9, Emu.num("menuSelection"));
        Emu.press(Emu.CENTRE);
        Emu.waitFor(() -> Emu.num("menuSelection") == 4);
        assertEquals(6, Emu.num("currentLevel"));
    }

    @Test
    public void r1EveryStageLoadsThroughLoadLevel() throws Exception {
        Emu.between(() -> {
            // Every level from 0 to 6 must load so that entry 2 of its first record is 100 and
            // that of its last record is 999. gameState must also never become 3, the state that
            // r3 shows an exhausted pool sets.
            for (int level = 0; level < 7; level++) {
                Emu.set("currentLevel", level);
                Emu.call("loadLevel", Emu.get("canvasGraphics"));
                short[][] records = (short[][]) Emu.get("entityGrid");
                int count = Emu.num("recordCount");
                assertEquals(100, records[0][2]);
                assertEquals(999, records[count - 1][2]);
                assertNotEquals(3, Emu.num("gameState"));
            }
            // State 5 with selection 0 is the main menu that mainMenu sets. The game is left there
            // rather than in play with the last level's data.
            Emu.set("gameState", 5);
            Emu.set("menuSelection", 0);
        });
    }

    @Test
    public void r2CollisionUsesHalfSizeBoxes() throws Exception {
        Emu.between(() -> {
            Object a = Emu.type("Sprite").newInstance();
            Object b = Emu.type("Sprite").newInstance();
            // Half sizes of 5 each allow centres up to 10 apart. At x 50 and 60 the edges just
            // touch and count as overlapping; at 61 the gap of 11 exceeds 10.
            put(a, "x", 50); put(a, "y", 50); put(a, "hitW", 5); put(a, "hitH", 5);
            put(b, "x", 60); put(b, "y", 50); put(b, "hitW", 5); put(b, "hitH", 5);
            assertTrue((Boolean) Emu.call("overlaps", a, b));
            put(b, "x", 61);
            assertFalse((Boolean) Emu.call("overlaps", a, b));
        });
    }

    @Test
    public void r3AnExhaustedPoolStopsTheGame() throws Exception {
        Emu.between(() -> {
            // Three acquires on group 2 exhaust its pool at the start of a stage, which sets
            // gameState 3. The test then puts the state back to 1.
            for (int i = 0; i < 3; i++) {
                Emu.call("acquire", 2);
            }
            assertEquals(3, Emu.num("gameState"));
            Emu.set("gameState", 1);
        });
    }

    @Test
    public void r4TouchingATanksGunOnAReusedSpriteGoesOn() throws Exception {
        Emu.between(() -> {
            // Marks every group-0 sprite solid, so the tank spawned next reuses a slot that still
            // carries that flag.
            for (Object s : ((Object[][]) Emu.get("spriteGroups"))[0]) {
                s.getClass().getDeclaredField("solid").set(s, true);
            }
            short[] record = new short[16];
            record[5] = 160;
            record[6] = 64;
            record[7] = 60;
            Emu.set("flashing", true);
            Emu.call("spawnFromTable", 500, record);
            for (Object[] group : (Object[][]) Emu.get("spriteGroups")) {
                for (Object s : group) {
                    if (!(Boolean) Emu.member(s, "dead")) {
                        Emu.call("updateTileImage", at(s, "bitmap"), 0); // a tank's images, not stage 1-A's
                    }
                }
            }
        });
        Emu.between(() -> {
            // Puts the plane on the tank (type 10300 in group 0) with invulnerability cleared.
            // Four frames later the game must still be in state 1.
            Object tank = live(0, 10300);
            put(player(), "x", at(tank, "x"));
            put(player(), "y", at(tank, "y"));
            Emu.set("invulnerableTimer", 0);
        });
        Emu.frames(4);
        assertEquals(1, Emu.num("gameState"));
    }

    @Test
    public void r5TheLastBossStaysOnScreenWhileThePlaneIsHeldToOneSide() throws Exception {
        clearStage(5);
        assertEquals(6, Emu.num("currentStage"));
        unhittable();
        Object[] boss = new Object[1];
        // Moves the script to the first record whose entry 2 is 53, taking segmentCount from that
        // record's entry 0.
        Emu.between(() -> { // the script goes on at the stage's boss record
            short[][] records = (short[][]) Emu.get("entityGrid");
            int i = 0;
            while (records[i][2] != 53) {
                i++;
            }
            Emu.set("recordIndex", i);
            Emu.set("segmentCount", records[i][0]);
        });
        Emu.waitFor(() -> (boss[0] = live(0, 30200)) != null);
        // The plane is held at each side for 250 frames. The boss must stay alive with x inside 0
        // to 128 throughout.
        for (int key : new int[] { Emu.LEFT, Emu.RIGHT }) {
            Emu.key(key, true);
            Emu.frames(250);
            Emu.key(key, false);
            assertFalse((Boolean) Emu.member(boss[0], "dead"));
            assertTrue(at(boss[0], "x") >= 0 && at(boss[0], "x") <= 128);
        }
        // Zero health makes the boss fall. The stage then ends at track 2 and the debrief, with
        // currentLevel at 7.
        Emu.between(() -> put(boss[0], "health", 0));
        // the boss falls, the stage ends, and its clear asks for the stage-clear track
        Emu.waitFor(() -> Emu.num("currentTrack") == 2);
        assertEquals(2, Emu.num("currentTrack"));
        Emu.waitFor(() -> Emu.num("menuSelection") == 7);
        assertEquals(7, Emu.num("currentLevel"));
    }

    @Test
    public void r6StageFourABackgroundDrawsEachBandFromItsOwnTileSheet() throws Exception {
        clearStage(3); // through stage 3, which loads 4-A's sea band
        clearStage(4);
        assertEquals(5, Emu.num("currentStage"));
        // Waits until the map scrolls, so the stage's background data is set up before the draw.
        Emu.waitFor(() -> Emu.num("scrollSpeed") > 0);
        Emu.between(() -> { // the map's rows 0-8 are forest, 9-11 sea
            Image[] images = (Image[]) Emu.get("frameImages");
            // Draws the background with index 36, segment 8 and scroll 0. The top-left pixel of
            // the back buffer must then equal that of frameImages[37], the sea sheet, not that of
            // the image at the current index.
            Emu.set("currentImageIndex", 36);
            Emu.set("segmentCount", 8);
            Emu.set("scrollPosition", 0);
            Emu.call("drawLevelBackground");
            int[] drawn = new int[1];
            int[] sea = new int[1];
            ((Image) Emu.get("backBuffer")).getRGB(drawn, 0, 1, 0, 0, 1, 1);
            images[37].getRGB(sea, 0, 1, 0, 0, 1, 1);
            assertEquals(sea[0], drawn[0]);
        });
    }

    @Test
    public void r7ATurretSweepsItsWholeCircleAndStartsAgain() throws Exception {
        // A lone turret whose velX is 32 * 3 - 1, that is 95, the last step of its sweep for frame
        // 3. A single update must wrap velX back to 0.
        Emu.between(() -> {
            Object turret = Emu.type("Sprite").newInstance();
            put(turret, "type", 50300); put(turret, "phase", 100); put(turret, "health", 352);
            Emu.assign(turret.getClass().getDeclaredField("parent"), turret, player());
            put(turret, "frame", 3); put(turret, "velX", 32 * 3 - 1); put(turret, "cooldown", 7); put(turret, "timer", -1);
            Emu.call("updateTurret", turret); // as the 2-B boss sets its turrets going
            assertEquals(0, at(turret, "velX"));
        });
    }
}
