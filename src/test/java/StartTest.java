import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.app.Headless;

/**
 * Starts Sib in MicroEmulator, in this JVM, with the phone's device profile.
 */
public class StartTest {

    static void start() throws InterruptedException {
        if (Sib.instance == null) {
            Headless.main(new String[] { "--device", "device/siemens130.xml", "--rms", "memory",
                    "--appclassloader", "system", "Sib" });
        }
        for (int i = 0; i < 100 && (Sib.engine == null || Display.getDisplay(Sib.instance).getCurrent() == null); i++) {
            Thread.sleep(50);
        }
    }

    @Test
    public void launchShowsTheCanvasAndRunsItsFrameLoop() throws Exception {
        start();
        assertSame(Sib.engine.canvas, Display.getDisplay(Sib.instance).getCurrent());
        for (int i = 0; i < 100 && GameCanvas.gameState == 77; i++) {
            Thread.sleep(50);
        }
        assertNotEquals(77, GameCanvas.gameState);
    }
}
