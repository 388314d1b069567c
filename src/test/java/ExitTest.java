/*
 * Opens the exit dialog with main menu item 5; the right soft key refuses it, and the MIDlet stays
 * current. At the top level the right soft key asks the same question. Select then ends the
 * MIDlet: MicroEmulator's launcher becomes current, GameMidlet.display and GameScreen.gameThread
 * are cleared, and the ropt record holds volume 32.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 13: exit asks first; no stays, yes ends the MIDlet. */
public class ExitTest {
    @Test
    public void exitsOnlyAfterYes() throws Exception {
        GameHost.start();
        GameHost.toMainMenu(true);
        GameHost.choose(5);
        assertTrue(GameHost.is("dialogOpen"));
        assertEquals("Exit?", GameHost.get("dialogText"));
        GameHost.key(GameHost.RIGHT_SOFT);
        assertFalse(GameHost.is("dialogOpen"));
        assertSame(GameHost.midlet, MIDletBridge.getCurrentMIDlet());

        GameHost.key(GameHost.RIGHT_SOFT); // back at the top level is exit too
        assertEquals("Exit?", GameHost.get("dialogText"));
        // No store exists until the yes, so the ropt record read below can only have been written
        // by the exit.
        assertNull("no options saved yet", RecordStore.listRecordStores());
        GameHost.key(GameHost.SELECT);
        GameHost.waitFor("the MIDlet gone", () -> MIDletBridge.getCurrentMIDlet() != GameHost.midlet);
        assertEquals("org.microemu.app.launcher.Launcher", MIDletBridge.getCurrentMIDlet().getClass().getName());
        assertNull(GameMidlet.display);
        assertNull("the game thread stops", GameScreen.gameThread);
        assertEquals("exit saves the options", 32, GameHost.record("ropt")[2]);
    }
}
