/*
 * Runs the game with file record stores under a fresh user home and changes the options in menu 4.
 * It checks saveData bytes 0 (sound), 1 (vibration) and 2 (volume), then the 25-byte ropt record.
 * A restart in the same home must read the volume and vibration back.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;
import org.junit.Test;

/** Job 3: sound toggle, volume bar, vibration toggle; saved to "ropt" and read by the next start. */
public class OptionsTest {
    // file record stores under target/, classes in the host's own loader: each start is fresh
    static final String[] HOST = {"--rms", "file", "--appclasspath", "target/classes", "--propertiesjad", GameHost.JAD};

    @Test
    public void changesOptionsAndTheNextStartReadsThem() throws Exception {
        Path home = new File("target/options-home").toPath();
        if (Files.exists(home)) {
            try (Stream<Path> files = Files.walk(home)) {
                // Deleted deepest first, so each directory is already empty when it is deleted.
                files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
        // The file stores go under user.home, so every run of this test starts without a ropt
        // record.
        System.setProperty("user.home", home.toString());
        GameHost.start(HOST);
        GameHost.toMainMenu(true);
        GameHost.choose(2);
        assertEquals(4, GameHost.menu());
        byte[] options = GameHost.saveData();
        assertEquals(32, options[2]);

        GameHost.choose(6);
        assertEquals("sound off", 0, options[0]);
        GameHost.key(GameHost.SELECT);
        assertEquals("sound on", 1, options[0]);

        GameHost.moveTo(10);
        // The volume bar moves in steps of 8: 32 goes to 40, then two lefts reach 24.
        GameHost.key(GameHost.RIGHT);
        assertEquals(40, options[2]);
        GameHost.key(GameHost.LEFT);
        GameHost.key(GameHost.LEFT);
        assertEquals(24, options[2]);
        // Select on the bar mutes: the volume goes to 0 and sound turns off with it.
        GameHost.key(GameHost.SELECT);
        assertEquals("select mutes", 0, options[2]);
        assertEquals("and the sound follows", 0, options[0]);
        GameHost.key(GameHost.LEFT);
        assertEquals("below 0 wraps to full", 64, options[2]);
        assertEquals(1, options[0]);
        GameHost.key(GameHost.RIGHT);
        assertEquals("past full wraps to 0", 0, options[2]);
        // Select on a volume of 0 must give 64 here, since one left then reads 56.
        GameHost.key(GameHost.SELECT);
        GameHost.key(GameHost.LEFT);
        assertEquals(56, options[2]);

        GameHost.choose(8);
        assertEquals("vibration off", 0, options[1]);
        // The record already holds the latest options when the options menu is still open.
        byte[] saved = GameHost.record("ropt");
        assertEquals(25, saved.length);
        assertEquals(1, saved[0]);
        assertEquals(0, saved[1]);
        assertEquals(56, saved[2]);

        // Same home, so the second start finds the ropt record and keeps its volume in savedVolume
        // before the sound question; yes then copies 56 into byte 2.
        GameHost.start(HOST);
        GameHost.waitFor("the sound question", () -> GameHost.is("dialogOpen"));
        assertEquals("the volume is read back", 56, GameHost.i("savedVolume"));
        assertEquals("the vibration is read back", 0, GameHost.saveData()[1]);
        GameHost.toMainMenu(true);
        assertEquals("yes restores the volume", 56, GameHost.saveData()[2]);
    }
}
