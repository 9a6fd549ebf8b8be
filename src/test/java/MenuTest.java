/*
 * Drives the menus, settings, score table and pause through the emulator's keys, reading and
 * setting GameCanvas fields through Emu. start boots the MIDlet, waits until gameState is neither
 * 77 nor 8, and answers the sound prompt if it shows. mainMenu and play are the shared ways into
 * the main menu and into a stage, and GameTest and EndTest use them too. Tests run in name order,
 * so the a-prefixed menu checks run before the b-prefixed score and store checks.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Menu, settings, score and pause jobs (jobs-list 2 and 11 to 20), played with the phone's keys.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    @BeforeClass
    public static void start() throws Exception {
        Emu.start();
        // Keys sent before this wait could reach the game while it is still in state 77 or 8.
        Emu.waitFor(() -> Emu.num("gameState") != 77 && Emu.num("gameState") != 8);
        if (Emu.num("gameState") == 10) {
            Emu.press(Emu.SOFT_LEFT); // "Enable sound ?" Yes
            Emu.waitFor(() -> Emu.num("gameState") == 5);
        }
    }

    /**
     * Jumps straight to the main menu from any state, with the cursor on the given entry, in one
     * held step. busy is cleared along with the rest.
     */
    static void mainMenu(int cursor) throws Exception {
        Emu.between(() -> {
            Emu.set("gameState", 5);
            Emu.set("menuSelection", 0);
            Emu.set("menuCursor", cursor);
            Emu.set("busy", false);
        });
    }

    /**
     * CENTRE on entry 0 starts a stage. The assertion message carries menuSelection and paused, so
     * a failure shows where the game stopped.
     */
    static void play() throws Exception {
        mainMenu(0);
        Emu.press(Emu.CENTRE);
        Emu.waitFor(() -> Emu.num("gameState") == 1);
        assertEquals("menu " + Emu.num("menuSelection") + " paused " + Emu.get("paused"), 1, Emu.num("gameState"));
    }

    /**
     * Returns -1 while no player exists, otherwise the Player's state constant.
     */
    static int music() throws Exception {
        Object player = Emu.get("musicPlayer");
        return player == null ? -1 : ((javax.microedition.media.Player) player).getState();
    }

    @Test
    public void a02MainMenuCyclesSkippingTheEmptyEntry() throws Exception {
        // From entry 3, RIGHT lands on 5, skipping the empty entry 4. Two LEFT presses go 5, 3, 2.
        // From 0, LEFT wraps to 7, and '6' (code 54) moves right, wrapping 7 back to 0.
        mainMenu(3);
        Emu.press(Emu.RIGHT);
        assertEquals(5, Emu.num("menuCursor"));
        Emu.press(Emu.LEFT, Emu.LEFT);
        assertEquals(2, Emu.num("menuCursor"));
        mainMenu(0);
        Emu.press(Emu.LEFT);
        assertEquals(7, Emu.num("menuCursor"));
        Emu.press('6');
        assertEquals(0, Emu.num("menuCursor"));
    }

    @Test
    public void a12HallOfFameShowsTheStoredTableAndGoesBack() throws Exception {
        // Entry 5 opens the table (menuSelection 4), whose stored top row is 5000 for UAA.
        // SOFT_RIGHT returns to the menu with the cursor still on 5.
        mainMenu(5);
        Emu.press(Emu.CENTRE);
        assertEquals(4, Emu.num("menuSelection"));
        assertEquals(5000, ((int[]) Emu.get("highScores"))[0]);
        assertEquals("UAA", ((String[]) Emu.get("highScoreNames"))[0]);
        Emu.press(Emu.SOFT_RIGHT);
        assertEquals(0, Emu.num("menuSelection"));
        assertEquals(5, Emu.num("menuCursor"));
    }

    @Test
    public void a13ControlsPagesReturnWhereTheyWereOpened() throws Exception {
        // Entry 1 opens the controls (menuSelection 10). Opened from the pause menu's second
        // entry, three CENTRE presses bring back the pause state 6 with the cursor on 1.
        mainMenu(1);
        Emu.press(Emu.CENTRE);
        assertEquals(10, Emu.num("menuSelection"));
        Emu.press(Emu.CENTRE, '5', Emu.SOFT_RIGHT);
        assertEquals(0, Emu.num("menuSelection"));
        assertEquals(1, Emu.num("menuCursor"));
        play();
        Emu.press(Emu.SOFT_RIGHT, Emu.DOWN, Emu.CENTRE);
        assertEquals(10, Emu.num("menuSelection"));
        Emu.press(Emu.CENTRE, Emu.CENTRE, Emu.CENTRE);
        assertEquals(6, Emu.num("gameState"));
        assertEquals(1, Emu.num("menuCursor"));
    }

    @Test
    public void a14AboutHasSixPages() throws Exception {
        // Entry 6 opens About (menuSelection 3). Five CENTRE presses keep it open and the sixth
        // returns, so it has six pages.
        mainMenu(6);
        Emu.press(Emu.CENTRE);
        assertEquals(3, Emu.num("menuSelection"));
        Emu.press(Emu.CENTRE, Emu.CENTRE, Emu.CENTRE, Emu.CENTRE, Emu.CENTRE);
        assertEquals(3, Emu.num("menuSelection"));
        Emu.press(Emu.CENTRE);
        assertEquals(0, Emu.num("menuSelection"));
        assertEquals(6, Emu.num("menuCursor"));
    }

    @Test
    public void a15SoundSettingStartsAndStopsTheMusic() throws Exception {
        mainMenu(0);
        // loopMusic on the menu asks for track 5. The Player must then reach STARTED.
        Emu.between(() -> Emu.set("loopMusic", true));
        Emu.waitFor(() -> Emu.num("currentTrack") == 5);
        assertEquals(5, Emu.num("currentTrack"));
        Emu.waitFor(() -> ((javax.microedition.media.Player) Emu.get("musicPlayer")).getState() == javax.microedition.media.Player.STARTED);
        assertEquals(javax.microedition.media.Player.STARTED, ((javax.microedition.media.Player) Emu.get("musicPlayer")).getState());
        // Entry 2 toggles sound. Turning it off drops the player to null, and a second CENTRE
        // turns sound back on.
        mainMenu(2);
        Emu.press(Emu.CENTRE);
        assertFalse((Boolean) Emu.get("soundEnabled"));
        assertNull(Emu.get("musicPlayer"));
        Emu.press(Emu.CENTRE);
        assertTrue((Boolean) Emu.get("soundEnabled"));
        play();
        // A stage asks for track 4. Once that player is no longer STARTED, a new play() must start
        // music again.
        Emu.waitFor(() -> Emu.num("currentTrack") == 4 && music() == javax.microedition.media.Player.STARTED);
        assertEquals(4, Emu.num("currentTrack"));
        assertEquals(javax.microedition.media.Player.STARTED, music());
        Emu.waitFor(() -> music() != javax.microedition.media.Player.STARTED);
        play();
        Emu.waitFor(() -> music() == javax.microedition.media.Player.STARTED);
        assertEquals(javax.microedition.media.Player.STARTED, music());
    }

    @Test
    public void a16AutofireSettingKeepsThePlaneFiring() throws Exception {
        // Entry 3 turns autofire on, so shots appear in group 5 with no key held. The pause menu's
        // fourth entry (three DOWN presses) turns it off and also clears autoFireActive.
        mainMenu(3);
        Emu.press(Emu.CENTRE);
        assertTrue((Boolean) Emu.get("autoFireEnabled"));
        play();
        Emu.waitFor(() -> ((short[]) Emu.get("groupCounts"))[5] > 0);
        assertTrue(((short[]) Emu.get("groupCounts"))[5] > 0);
        Emu.press(Emu.SOFT_RIGHT, Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.CENTRE);
        assertFalse((Boolean) Emu.get("autoFireEnabled"));
        assertFalse((Boolean) Emu.get("autoFireActive"));
    }

    @Test
    public void a17PauseByKeyOrByThePhoneAndResume() throws Exception {
        play();
        // SOFT_RIGHT pauses (state 6) and CENTRE resumes (state 1).
        Emu.press(Emu.SOFT_RIGHT);
        assertEquals(6, Emu.num("gameState"));
        Emu.press(Emu.CENTRE);
        assertEquals(1, Emu.num("gameState"));
        // pauseApp reaches Engine.pause and the canvas's hideNotify, which leaves the game in
        // state 6. startApp only clears paused through showNotify, so the game stays in state 6
        // until CENTRE.
        org.microemu.MIDletBridge.getMIDletAccess(Emu.midlet).pauseApp();
        Emu.waitFor(() -> Emu.num("gameState") == 6);
        assertEquals(6, Emu.num("gameState"));
        org.microemu.MIDletBridge.getMIDletAccess(Emu.midlet).startApp();
        Emu.waitFor(() -> !(Boolean) Emu.get("paused"));
        assertFalse((Boolean) Emu.get("paused"));
        Emu.press(Emu.CENTRE);
        assertEquals(1, Emu.num("gameState"));
    }

    @Test
    public void a18BackToMenuAsksFirst() throws Exception {
        play();
        // From the pause menu, UP twice reaches the entry that asks first (state 2). No
        // (SOFT_RIGHT) returns to the pause state with the cursor on 5. Yes (SOFT_LEFT) leaves for
        // the main menu.
        Emu.press(Emu.SOFT_RIGHT, Emu.UP, Emu.UP, Emu.CENTRE);
        assertEquals(2, Emu.num("gameState"));
        Emu.press(Emu.SOFT_RIGHT);
        assertEquals(6, Emu.num("gameState"));
        assertEquals(5, Emu.num("menuCursor"));
        Emu.press(Emu.CENTRE, Emu.SOFT_LEFT);
        assertEquals(5, Emu.num("gameState"));
        assertEquals(0, Emu.num("menuSelection"));
    }

    @Test
    public void a19QuitNoReturnsToTheMenu() throws Exception {
        // QUIT GAME on entry 7 asks first. No returns to the menu with the cursor kept on 7;
        // EndTest covers Yes.
        mainMenu(7);
        Emu.press(Emu.CENTRE);
        assertEquals(2, Emu.num("gameState"));
        Emu.press(Emu.SOFT_RIGHT);
        assertEquals(5, Emu.num("gameState"));
        assertEquals(7, Emu.num("menuCursor"));
    }

    @Test
    public void b11NameEntryEditsSavesAndBlinksTheNewRow() throws Exception {
        // A score of 4200 ranks at row 2, so game over opens the name entry (menuSelection 8) with
        // "TAA". RIGHT moves to the next letter, DOWN wraps A to Z, and UP steps A to B to C,
        // giving "TZC". LEFT at the first letter stays there, so the second series gives "SAC".
        Emu.between(() -> {
            Emu.set("score", 4200);
            Emu.set("currentLevel", 2);
            Emu.set("gameState", 7);
            Emu.set("gameOverFrames", 100);
        });
        Emu.waitFor(() -> Emu.num("menuSelection") == 8);
        assertEquals(2, Emu.num("newScoreRow"));
        assertEquals("TAA", new String((char[]) Emu.get("entryName")));
        Emu.press(Emu.RIGHT, Emu.DOWN, Emu.RIGHT, Emu.UP, Emu.UP);
        assertEquals("TZC", new String((char[]) Emu.get("entryName")));
        Emu.press(Emu.LEFT, Emu.UP, Emu.LEFT, Emu.LEFT, Emu.DOWN);
        assertEquals("SAC", new String((char[]) Emu.get("entryName")));
        // Three CENTRE presses save and show the table with row 2 marked. Row 3 then holds 4000.
        Emu.press(Emu.CENTRE, Emu.CENTRE, Emu.CENTRE);
        assertEquals(4, Emu.num("menuSelection"));
        assertEquals("SAC", ((String[]) Emu.get("highScoreNames"))[2]);
        assertEquals(4000, ((int[]) Emu.get("highScores"))[3]);
        assertEquals(2, Emu.num("newScoreRow"));
    }

    @Test
    public void b12RankingTieDoesNotBeatAnEntry() throws Exception {
        Emu.between(() -> {
            // A score equal to row 4 does not enter the table. Game over goes to the table with
            // newScoreRow -1.
            Emu.set("score", ((int[]) Emu.get("highScores"))[4]);
            Emu.set("gameState", 7);
            Emu.set("gameOverFrames", 100);
        });
        Emu.waitFor(() -> Emu.num("gameState") == 5);
        assertEquals(4, Emu.num("menuSelection"));
        assertEquals(-1, Emu.num("newScoreRow"));
    }

    @Test
    public void b20ScoresAndSettingsRoundTripThroughTheStore() throws Exception {
        Emu.between(() -> {
            Emu.set("autoFireEnabled", true);
            Emu.set("soundEnabled", false);
            // The saved record is 48 bytes: byte 45 holds autofire and byte 46 holds sound.
            // Scrambling the fields and reloading must bring back the stored scores, names and
            // settings.
            Emu.call("saveScores");
            javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("SibScores_", false);
            byte[] record = store.getRecord(1);
            store.closeRecordStore();
            assertEquals(48, record.length);
            assertEquals(1, record[45]);
            assertEquals(0, record[46]);
            int[] scores = ((int[]) Emu.get("highScores")).clone();
            ((int[]) Emu.get("highScores"))[0] = 1;
            ((String[]) Emu.get("highScoreNames"))[0] = "XXX";
            Emu.set("autoFireEnabled", false);
            Emu.set("soundEnabled", true);
            Emu.call("loadScores");
            assertEquals(scores[0], ((int[]) Emu.get("highScores"))[0]);
            assertEquals(scores[2], ((int[]) Emu.get("highScores"))[2]);
            assertEquals("UAA", ((String[]) Emu.get("highScoreNames"))[0]);
            assertTrue((Boolean) Emu.get("autoFireEnabled"));
            assertFalse((Boolean) Emu.get("soundEnabled"));
            // Puts sound on and autofire off again for the tests that follow.
            Emu.set("soundEnabled", true);
            Emu.set("autoFireEnabled", false);
        });
    }
}
