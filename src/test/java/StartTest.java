import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 1: Sib starts in MicroEmulator, shows the canvas, and its frame loop runs through the splash
 * to the sound prompt, whose left soft key turns the sound on and opens the main menu.
 */
public class StartTest {

    @Test
    public void launchShowsTheCanvasAndRunsItsFrameLoop() throws Exception {
        Emu.start();
        assertEquals("GameCanvas", Emu.canvas().getClass().getName());
        MenuTest.start();
        assertNotNull(Emu.get("indexOffsets"));
        assertEquals(5, Emu.num("gameState"));
        assertEquals(0, Emu.num("menuSelection"));
        assertTrue((Boolean) Emu.get("soundEnabled"));
    }
}
