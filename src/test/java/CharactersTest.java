/*
 * Checks that the greyed characters item is passed over in the main menu before any win. It then
 * wins the first match of world 1 and quits, after which item 21 opens the characters menu (10).
 * That menu lists the first pair (22, 23) and back (13); select opens a character's page (11), and
 * the right soft key returns to the list on the same item.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import org.junit.Test;

/** Job 10: the characters met so far, opened once the first world is, and each one's page. */
public class CharactersTest {
    @Test
    public void listsTheMetCharactersOnceOpenAndShowsTheirPages() throws Exception {
        GameHost.start();
        GameHost.toMainMenu(true);
        GameHost.moveTo(16);
        GameHost.key(GameHost.DOWN);
        assertEquals("characters (greyed) is skipped", 4, GameHost.item());
        GameHost.tutorialDone();
        GameHost.newGame(1);
        GameHost.winMatch();
        GameHost.quitGame();

        // Item 21 is only reachable once a match has been won; choose fails with the shown items
        // if it is missing.
        GameHost.choose(21);
        assertEquals(10, GameHost.menu());
        assertEquals("the first pair and back", Arrays.asList(22, 23, 13), GameHost.items());
        GameHost.key(GameHost.SELECT);
        assertEquals("Mia's page", 11, GameHost.menu());
        assertTrue(GameHost.text(), GameHost.text().startsWith("Mia is a calm player who likes long rallies.\n"));
        GameHost.key(GameHost.RIGHT_SOFT);
        assertEquals(10, GameHost.menu());
        assertEquals(22, GameHost.item());
    }
}
