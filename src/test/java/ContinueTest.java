/*
 * Wins the first match of world 1 and quits to the main menu. It then checks the ropt record: byte
 * 21 is the world, byte 22 the matches won and byte 17 the 5-1 result. Continue (item 0) is now
 * first, and selecting it reopens the match list at the second match, whose opponents come from
 * levelPairs.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 9: a tournament left after a won match goes on from the next match with "Continue". */
public class ContinueTest {
    @Test
    public void continuesASavedTournamentAtItsNextMatch() throws Exception {
        GameHost.start();
        GameHost.toMainMenu(true);
        // Before any won match is saved, Continue is not offered at all.
        assertFalse("nothing to continue", GameHost.items().contains(0));
        GameHost.tutorialDone();
        GameHost.newGame(1);
        GameHost.winMatch();
        assertEquals("the match list", 3, GameHost.i("gameState"));
        assertEquals(1, GameHost.i("matchIndex"));

        GameHost.quitGame();
        byte[] saved = GameHost.record("ropt");
        assertEquals("world", 1, saved[21]);
        assertEquals("matches won", 1, saved[22]);
        assertEquals("the first result, 5-1", 0x51, saved[17]);
        assertEquals("continue comes first", 0, GameHost.item());

        GameHost.key(GameHost.SELECT);
        assertEquals(9, GameHost.menu());
        assertEquals(3, GameHost.i("gameState"));
        assertEquals(1, GameHost.i("worldIndex"));
        assertEquals("the second match", 1, GameHost.i("matchIndex"));
        GameHost.startMatch();
        byte[] pairs = (byte[]) GameHost.get("levelPairs");
        // For this second match, actors 3 and 4 take entries 4 and 5 of levelPairs.
        assertEquals("its opponents", pairs[4], GameHost.actor(3, "character"));
        assertEquals(pairs[5], GameHost.actor(4, "character"));
    }
}
