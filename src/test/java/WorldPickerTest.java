/*
 * Checks the world picker, menu 8. It opens on training, world 0, and SELECT on a locked world
 * stays put. The unlock code does nothing before the tutorial is done; afterwards it sets save
 * byte 16 to -1 and adds the hidden world. SELECT on an open world shows that world's match list,
 * menu 9, at match 0.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 6: the world picker (locked and unlocked worlds, the unlock code) and the match list. */
public class WorldPickerTest {
    @Test
    public void picksUnlockedWorldsOnlyAndTheCodeUnlocksAllAfterTheTutorial() throws Exception {
        GameHost.start();
        GameHost.toMainMenu(true);
        GameHost.choose(1);
        assertEquals(8, GameHost.menu());
        assertEquals("training first", 0, GameHost.world());
        GameHost.key(GameHost.RIGHT);
        assertEquals(1, GameHost.world());
        assertEquals(false, GameHost.call("hasFlag", 1));
        GameHost.key(GameHost.SELECT);
        assertEquals("a locked world is not entered", 8, GameHost.menu());
        GameHost.keys("*#674#");
        assertEquals("the code needs the tutorial", 0, GameHost.saveData()[16]);
        assertEquals(6, GameHost.i("worldCount"));

        GameHost.tutorialDone();
        // The tutorial opens world 1 but not world 2, so world 2 stays locked until the code is
        // entered.
        while (GameHost.world() != 2) {
            GameHost.key(GameHost.RIGHT);
        }
        GameHost.key(GameHost.SELECT);
        assertEquals("world 2 is still locked", 8, GameHost.menu());
        GameHost.keys("*#674#");
        // -1 sets every bit of the byte.
        assertEquals("every world unlocked", -1, GameHost.saveData()[16]);
        assertEquals("the hidden world joins", 7, GameHost.i("worldCount"));
        while (GameHost.world() != 0) {
            GameHost.key(GameHost.RIGHT);
        }
        GameHost.key(GameHost.LEFT);
        assertEquals("left from the first wraps to the last", 6, GameHost.world());
        GameHost.key(GameHost.SELECT);
        assertEquals("the match list", 9, GameHost.menu());
        assertEquals(3, GameHost.i("gameState"));
        assertEquals("first match", 0, GameHost.i("matchIndex"));
        // The right soft key backs out of the match list to the picker.
        GameHost.key(GameHost.RIGHT_SOFT);
        assertEquals("back to the picker", 8, GameHost.menu());
    }
}
