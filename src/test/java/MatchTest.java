/*
 * Plays the last match of world 1: one real point from the serve, the opponents' serve with the
 * pair moved, then the fast-win code and a final point. It checks the world results page, the
 * unlock bit and the 4201 record (best score, four more ints and a date). It then loses the first
 * match of world 2 from 0-4 down, counts no win and returns to the main menu.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import org.junit.Test;

/** Job 8: a won match (serve, moves, points, summary, world results, record) and a lost one. */
public class MatchTest {
    /** Sends the pair to the net, then back once they are halfway there. */
    static void movePair() {
        // '6' and '3' send the pair towards the net, with posX rising towards 0, and '4' and '1'
        // send them back.
        GameHost.keys("63");
        GameHost.waitFor("the pair running to the net",
                () -> GameHost.actor(1, "posX") >= -10240 && GameHost.actor(2, "posX") >= -10240);
        // Taken at the turn, so running back shows as posX dropping below these.
        int x1 = GameHost.actor(1, "posX"), x2 = GameHost.actor(2, "posX");
        GameHost.keys("41");
        GameHost.waitFor("the pair running back", () -> GameHost.actor(1, "posX") < x1 && GameHost.actor(2, "posX") < x2);
    }

    @Test
    public void playsAWonMatchThatCompletesTheWorldAndALostMatch() throws Exception {
        GameHost.start();
        GameHost.toMainMenu(true);
        GameHost.tutorialDone();
        GameHost.newGame(1);
        GameHost.set("matchIndex", 3); // skips three matches: this win completes the world
        GameHost.startMatch();
        assertEquals("the ball in the server's hand", 1, GameHost.i("serveMode"));
        GameHost.serve();
        GameHost.waitFor("the serve", () -> GameHost.i("serveMode") == 0);
        GameHost.waitFor("a point", 30000, () -> GameHost.i("gameState") == 12);
        assertEquals(1, GameHost.i("playerScore") + GameHost.i("opponentScore"));
        // The point text ends its message with the score after a blank line, such as "\n\n1 - 0".
        String score = "\n\n" + GameHost.i("playerScore") + " - " + GameHost.i("opponentScore");
        GameHost.waitFor("the point text", () -> String.valueOf(GameHost.get("messageText")).contains(score));
        GameHost.pressUntil(GameHost.SELECT, () -> GameHost.i("gameState") == 10);
        // Ball phase 1 is served, so this waits for the opponents to have served.
        GameHost.waitFor("the opponents' serve", () -> GameHost.i("serveMode") == 0 && GameHost.actor(0, "phase") == 1);
        movePair();
        GameHost.keys("847748"); // the fast win: 5 points, the next point ends the match
        GameHost.waitFor("the last point", 30000, () -> GameHost.i("gameState") == 12);
        GameHost.waitFor("the result", () -> String.valueOf(GameHost.get("messageText")).endsWith("You win the match!"));
        GameHost.endMatch();

        assertEquals("the world's results", 6, GameHost.i("gameState"));
        String results = GameHost.text().replace('\n', ' ');
        assertTrue(results, results.contains("You won every match at Beach!"));
        assertTrue(results, results.contains("Harbour is now open."));
        assertTrue(results, results.contains("New record!"));
        // Bit 2 of byte 16 is set once world 1 is completed.
        assertEquals("the next world unlocks", 4, GameHost.saveData()[16] & 4);
        // Read in the order it is stored: the best score as the first int, four more ints, then
        // the date as a UTF string.
        DataInputStream record = new DataInputStream(new ByteArrayInputStream(GameHost.record("4201")));
        int best = record.readInt();
        assertTrue(best > 0);
        assertTrue(results, results.contains("World score: " + best));
        for (int n = 0; n < 4; n++) {
            record.readInt();
        }
        // Month and day are not zero padded, as in "2024-3-7 9:05:01".
        assertTrue("dated", record.readUTF().matches("\\d{4}-\\d+-\\d+ \\d+:\\d+:\\d+"));
        GameHost.key(GameHost.SELECT);
        GameHost.waitFor("the picker", () -> !GameHost.is("inGame") && GameHost.menu() == 8);
        // Harbour, world 2, is where the picker now stands.
        assertEquals(2, GameHost.world());

        GameHost.key(GameHost.SELECT);
        GameHost.waitFor("the match list", () -> GameHost.i("gameState") == 3);
        GameHost.startMatch();
        GameHost.set("opponentScore", 4); // skips four lost points
        GameHost.losePoint();
        GameHost.waitFor("the result", () -> String.valueOf(GameHost.get("messageText")).endsWith("You lose the match."));
        GameHost.endMatch();
        assertEquals("lost", 7, GameHost.i("gameState"));
        // Byte 22, the matches won, stays 0 after this loss.
        assertEquals("no win counted", 0, GameHost.saveData()[22]);
        GameHost.key(GameHost.SELECT);
        GameHost.waitFor("the menu", () -> !GameHost.is("inGame"));
        assertEquals("back at the main menu", 0, GameHost.menu());
    }
}
