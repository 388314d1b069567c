/*
 * Pauses a match of world 1 and checks the in-game menu (2) and its items. Resume returns to the
 * serve where the match was. Another displayable taking the display also drops the game into this
 * menu, and it stays there when the screen comes back. Refusing quit keeps the menu open. Quitting
 * from the summary of a won match leaves gameState 2, so the next new game opens the picker.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import org.junit.Test;

/** Job 11: the in-game menu (resume, quit) and losing the display during a match. */
public class InGameMenuTest {
    @Test
    public void pausesResumesLosesTheDisplayAndQuits() throws Exception {
        GameHost.start();
        GameHost.toMainMenu(true);
        GameHost.tutorialDone();
        GameHost.newGame(1);
        GameHost.startMatch();
        GameHost.key(GameHost.RIGHT_SOFT);
        GameHost.waitFor("the in-game menu", () -> !GameHost.is("inGame") && GameHost.menu() == 2);
        // Resume (11) comes first, so SELECT right after opening resumes.
        assertEquals(Arrays.asList(11, 2, 4, 12), GameHost.items());
        GameHost.key(GameHost.SELECT);
        GameHost.waitFor("the match again", () -> GameHost.is("inGame"));
        assertEquals("where it was", 10, GameHost.i("gameState"));
        assertEquals(1, GameHost.i("serveMode"));

        Display display = Display.getDisplay(GameHost.midlet);
        // A Form takes the display as a call would, and the game answers by leaving play for its
        // menu.
        display.setCurrent(new Form("Incoming call"));
        GameHost.waitFor("the in-game menu", () -> !GameHost.is("inGame") && GameHost.menu() == 2);
        display.setCurrent(GameHost.screen);
        GameHost.waitFor("the game shown", () -> display.getCurrent() == GameHost.screen);
        // Getting the display back does not resume play.
        assertFalse("still in the menu", GameHost.is("inGame"));

        GameHost.choose(12);
        assertEquals("Quit game?", GameHost.get("dialogText"));
        GameHost.key(GameHost.RIGHT_SOFT);
        assertFalse(GameHost.is("dialogOpen"));
        assertEquals(2, GameHost.menu());
        // In the in-game menu, the right soft key also resumes the match.
        GameHost.key(GameHost.RIGHT_SOFT);
        GameHost.waitFor("the match again", () -> GameHost.is("inGame"));
        GameHost.serve();
        GameHost.keys("847748");
        // The rally after the serve can run for a while, hence the longer wait.
        GameHost.waitFor("the last point", 30000, () -> GameHost.i("gameState") == 12);
        // Stops on the summary (5) without leaving it, so the quit happens from there.
        GameHost.pressUntil(GameHost.SELECT, () -> GameHost.i("gameState") == 5);
        GameHost.quitGame();
        assertFalse(GameHost.is("inGame"));
        assertEquals("the next new game opens the picker, not the summary", 2, GameHost.i("gameState"));
    }
}
