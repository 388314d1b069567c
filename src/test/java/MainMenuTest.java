/*
 * Walks the main menu. Up from the top wraps to exit (5), '8' and '2' move like DOWN and UP, and
 * the greyed characters item is passed over. Select on options (2) opens menu 4 at depth 1 on its
 * first item (6), and back returns to menu 0 on the item it left, as it does from help (4).
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 2: up and down with wrap and skipped items, select, back. */
public class MainMenuTest {
    @Test
    public void movesWrapsSkipsSelectsAndGoesBack() throws Exception {
        GameHost.start();
        GameHost.toMainMenu(true);
        assertEquals(1, GameHost.item());
        GameHost.key(GameHost.UP);
        assertEquals("up from the top wraps to exit", 5, GameHost.item());
        // '8' moves down like DOWN, and from the last item it wraps to the first.
        GameHost.key('8');
        assertEquals("down from the bottom wraps", 1, GameHost.item());
        GameHost.key(GameHost.DOWN);
        assertEquals(16, GameHost.item());
        GameHost.key(GameHost.DOWN);
        assertEquals("characters (greyed) is skipped", 4, GameHost.item());
        GameHost.key('2');
        assertEquals(16, GameHost.item());
        GameHost.key(GameHost.DOWN);
        // From 16 the first down lands on 4 and the second on 2.
        GameHost.key(GameHost.DOWN);
        assertEquals(2, GameHost.item());

        GameHost.key(GameHost.SELECT);
        assertEquals("options open", 4, GameHost.menu());
        assertEquals(1, GameHost.i("menuDepth"));
        assertEquals(6, GameHost.item());
        GameHost.key(GameHost.RIGHT_SOFT);
        assertEquals("back returns to the main menu", 0, GameHost.menu());
        assertEquals("on the item it left", 2, GameHost.item());
        GameHost.choose(4);
        assertEquals(5, GameHost.menu());
        GameHost.key(GameHost.RIGHT_SOFT);
        assertEquals(0, GameHost.menu());
        assertEquals(4, GameHost.item());
    }
}
