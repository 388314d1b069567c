/*
 * Follows a cold start on the 352 by 416 screen. The game asks whether to enable sound, and SELECT
 * answers yes by setting save byte 0 to 1. The splash then ignores 9 but leaves on UP for the main
 * menu, whose items and labels are checked in order.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import org.junit.Test;

/** Job 1: loading, the start-up sound question, the splash, a key to the main menu. */
public class StartTest {
    @Test
    public void loadsAsksForSoundShowsTheSplashThenTheMainMenu() throws Exception {
        GameHost.start();
        assertEquals(352, GameHost.screen.getWidth());
        assertEquals(416, GameHost.screen.getHeight());
        GameHost.waitFor("the sound question", () -> GameHost.is("dialogOpen"));
        assertTrue(GameHost.is("initialized"));
        assertEquals("Enable sound?", GameHost.get("dialogText"));
        assertEquals(0, GameHost.saveData()[0]);

        GameHost.key(GameHost.SELECT);
        assertFalse(GameHost.is("dialogOpen"));
        assertEquals(1, GameHost.saveData()[0]);
        GameHost.waitFor("the splash", () -> GameHost.is("splashStarted"));
        GameHost.key('9');
        assertTrue("9 is not a splash key", GameHost.is("showingSplash"));

        GameHost.key(GameHost.UP);
        GameHost.waitFor("the main menu", () -> !GameHost.is("showingSplash") && GameHost.menu() == 0);
        // continue hidden (no tournament saved), more games added, characters greyed
        assertEquals(Arrays.asList(1, 16, 21, 4, 2, 18, 17, 5), GameHost.items());
        StringBuilder shown = new StringBuilder();
        for (int id : GameHost.items()) {
            // Each item's label comes from shortTable entry 325 + 4 × id, so New game, id 1, reads
            // entry 329.
            shown.append(GameHost.label(GameHost.at("shortTable", 325 + 4 * id))).append(',');
        }
        assertEquals("New game,More games,Characters,Help,Options,Records,About,Exit,", shown.toString());
        // New game, the first item, starts selected.
        assertEquals(1, GameHost.item());
    }
}
