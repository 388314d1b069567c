/*
 * Jumps to the last world with the unlock code and wins its final match. It then follows the
 * results screen (gameState 6) and the credits (gameState 10) back to the main menu, checking that
 * tournamentOver stays set until the main menu is reached.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 10: completing the last world ends the tournament; the credits run, then the main menu. */
public class TournamentEndTest {
    @Test
    public void theLastWorldEndsTheTournamentWithTheCredits() throws Exception {
        GameHost.start();
        GameHost.toMainMenu(true);
        GameHost.tutorialDone();
        GameHost.choose(1);
        // Once the tutorial is done, this code unlocks every world, and LEFT then steps back until
        // world 6, the last one.
        GameHost.keys("*#674#");
        while (GameHost.world() != 6) {
            GameHost.key(GameHost.LEFT);
        }
        GameHost.key(GameHost.SELECT);
        GameHost.set("matchIndex", 3); // skips three matches: this win completes the world
        GameHost.winMatch();
        assertEquals(6, GameHost.i("gameState"));
        String results = GameHost.text().replace('\n', ' ');
        assertTrue(results, results.contains("You won every match at Storm Bay!"));
        assertFalse("no world after the last", results.contains("is now open"));
        assertTrue(GameHost.is("tournamentOver"));

        GameHost.key(GameHost.SELECT);
        GameHost.waitFor("the credits", () -> GameHost.i("gameState") == 10 && GameHost.is("inGame"));
        // A SELECT while the credit pages are still due does not end them.
        GameHost.key(GameHost.SELECT);
        assertTrue("the credits run to their end", GameHost.is("tournamentOver"));
        // Once resultTime lies 46 s in the past, the credit pages count as shown, so the next
        // SELECT returns to the main menu.
        GameHost.set("resultTime", GameHost.i("clock") - 46000); // skips the 45 s of credit pages
        GameHost.key(GameHost.SELECT);
        GameHost.waitFor("the main menu", () -> !GameHost.is("inGame") && GameHost.menu() == 0);
        assertFalse(GameHost.is("tournamentOver"));
        assertFalse(GameHost.is("gameStarted"));
    }
}
