import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/**
 * Job 1: Sib starts in MicroEmulator, shows the canvas, and its frame loop runs through the splash
 * to the sound prompt.
 */
public class StartTest {

    @Test
    public void launchShowsTheCanvasAndRunsItsFrameLoop() throws Exception {
        Emu.start();
        assertEquals("GameCanvas", Emu.canvas().getClass().getName());
        Emu.waitFor(() -> Emu.num("gameState") == 10 || Emu.num("gameState") == 5);
        assertNotNull(Emu.get("indexOffsets"));
    }
}
