import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import org.microemu.MIDletBridge;

/**
 * Job 19, run last as it ends the MIDlet: QUIT GAME and Yes save the scores and end the MIDlet,
 * and the game's code throws nothing (MicroEmulator prints what a paint throws).
 */
public class EndTest {

    @Test
    public void quitYesSavesAndEndsTheMidlet() throws Exception {
        MenuTest.start();
        boolean autofire = !(Boolean) Emu.get("autoFireEnabled");
        MenuTest.mainMenu(7);
        Emu.between(() -> Emu.set("autoFireEnabled", autofire));
        Emu.press(Emu.CENTRE);
        assertEquals(2, Emu.num("gameState"));
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream err = System.err;
        System.setErr(new PrintStream(printed, true));
        try {
            Emu.key(Emu.SOFT_LEFT, true);
            Emu.waitFor(() -> MIDletBridge.getCurrentMIDlet() != Emu.midlet);
            Thread.sleep(500);
        } finally {
            System.setErr(err);
        }
        assertNotSame(Emu.midlet, MIDletBridge.getCurrentMIDlet());
        assertFalse(printed.toString(), printed.toString().contains("Exception"));
        RecordStore store = RecordStore.openRecordStore("SibScores_", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        assertEquals(autofire ? 1 : 0, record[45]);
    }
}
