/*
 * Drives the game through its menus with a recording device and checks the sound and vibration
 * that follow each option change. With both options on, a new game plays jingle 1, and a lost
 * point plays tone 9 and vibrates for 125. After both are switched off in the in-game options, the
 * same steps produce neither, and the log keeps only the earlier two vibrations.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Vector;
import javax.microedition.media.Player;
import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDevice;

/** Job 14: sounds play and the device vibrates on their events while on, and not while off. */
public class SoundTest {
    /**
     * DeviceImpl.create builds the device from its class, so the test holds no instance and reads
     * the durations through this static list.
     */
    static final Vector<Integer> VIBRATIONS = new Vector<>();

    public static class RecordingDevice extends J2SEDevice {
        /**
         * Logs each duration and reports success without calling the emulator's own vibrate.
         */
        public boolean vibrate(int duration) {
            VIBRATIONS.add(duration);
            return true;
        }
    }

    /**
     * True only when sound is the current player index and its Player, found through shortTable
     * entry 158 + sound, is STARTED.
     */
    static boolean playing(int sound) {
        Player p = ((Player[]) GameHost.get("players"))[GameHost.at("shortTable", 158 + sound)];
        return GameHost.i("currentPlayerIndex") == sound && p.getState() == Player.STARTED;
    }

    @Test
    public void soundsAndVibrationFollowTheOptions() throws Exception {
        GameHost.start();
        DeviceImpl device = DeviceImpl.create(DeviceImpl.getEmulatorContext(), SoundTest.class.getClassLoader(),
                DeviceImpl.RESIZABLE_LOCATION, RecordingDevice.class);
        ((DeviceDisplayImpl) device.getDeviceDisplay()).setDisplayRectangle(new Rectangle(0, 0, 352, 416));
        DeviceFactory.setDevice(device);
        GameHost.toMainMenu(false);
        assertEquals("no title music after no", -1, GameHost.i("currentPlayerIndex"));

        // Item 2 is Options in the main menu, and its item 8 toggles vibration.
        GameHost.choose(2);
        GameHost.choose(8);
        assertEquals("vibration off", 0, GameHost.saveData()[1]);
        assertTrue(VIBRATIONS.isEmpty());
        GameHost.key(GameHost.SELECT);
        assertEquals("turning it on vibrates", Arrays.asList(350), VIBRATIONS);
        GameHost.choose(6);
        assertEquals("sound on", 1, GameHost.saveData()[0]);
        // Back to the main menu, where item 1 is New game.
        GameHost.key(GameHost.RIGHT_SOFT);
        GameHost.choose(1);
        assertTrue("the new-game jingle", playing(1));
        GameHost.key(GameHost.RIGHT_SOFT);
        GameHost.tutorialDone();
        GameHost.newGame(1);
        GameHost.startMatch();
        GameHost.losePoint();
        assertEquals("the point tone", 9, GameHost.i("currentSoundIndex"));
        assertEquals("and a vibration", Arrays.asList(350, 125), VIBRATIONS);

        // The right soft key opens the in-game menu. Its item 2 leads to the options again, where
        // 6 turns sound off and stops the current tone, and 8 turns vibration off.
        GameHost.key(GameHost.RIGHT_SOFT);
        GameHost.waitFor("the in-game menu", () -> GameHost.menu() == 2);
        GameHost.choose(2);
        GameHost.choose(6);
        assertEquals(-1, GameHost.i("currentSoundIndex"));
        GameHost.choose(8);
        GameHost.key(GameHost.RIGHT_SOFT);
        // Item 12, then SELECT, leaves the game for the main menu.
        GameHost.choose(12);
        GameHost.key(GameHost.SELECT);
        GameHost.waitFor("the main menu", () -> !GameHost.is("gameStarted") && GameHost.menu() == 0);
        GameHost.newGame(1);
        assertEquals("no jingle", -1, GameHost.i("currentPlayerIndex"));
        GameHost.startMatch();
        GameHost.losePoint();
        assertEquals("no point tone", -1, GameHost.i("currentSoundIndex"));
        assertEquals("no vibration", Arrays.asList(350, 125), VIBRATIONS);
    }
}
