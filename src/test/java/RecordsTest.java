/*
 * Completes world 1 by winning its last match and derives the world score from saveData bytes 4
 * and 5. The records pages must show it in the per-world totals and as the first world's dated
 * record. Resetting records from options (item 7) asks first: no keeps the 4201 best score, yes
 * zeroes it and the totals.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.time.LocalDate;
import org.junit.Test;

/** Job 5: the records menu (all worlds, the first world's record with its date) and resetting them. */
public class RecordsTest {
    @Test
    public void showsTheRecordsAndResetsThemAfterConfirmation() throws Exception {
        GameHost.start();
        GameHost.toMainMenu(true);
        GameHost.tutorialDone();
        GameHost.newGame(1);
        GameHost.set("matchIndex", 3); // skips three matches: the next win completes the world
        GameHost.winMatch();
        assertEquals(6, GameHost.i("gameState"));
        byte[] save = GameHost.saveData();
        // Each byte holds its half less 127, so adding 127 back rebuilds the score: bytes -127 and
        // -27 give (0 << 8) | 100 = 100.
        int score = (save[4] + 127 << 8) | (save[5] + 127);
        assertTrue(score > 0);
        GameHost.key(GameHost.SELECT);
        GameHost.waitFor("the picker", () -> !GameHost.is("inGame") && GameHost.menu() == 8);
        GameHost.key(GameHost.RIGHT_SOFT);
        assertEquals(0, GameHost.menu());

        // Item 18 opens the records menu and 19 the per-world totals; item 20 there is the first
        // world's record.
        GameHost.choose(18);
        GameHost.choose(19);
        String totals = GameHost.text();
        assertTrue(totals, totals.startsWith("Beach | " + score + "\nHarbour | 0\n"));
        assertTrue(totals, totals.endsWith("\nTotal | " + score + "\n"));
        GameHost.key(GameHost.RIGHT_SOFT);
        GameHost.choose(20);
        LocalDate today = LocalDate.now();
        // The date is written without zero padding, so today is built the same way.
        String date = today.getYear() + "-" + today.getMonthValue() + "-" + today.getDayOfMonth() + " ";
        String record = GameHost.text();
        assertTrue(record, record.startsWith("1 " + date) && record.endsWith(" | " + score + "\n"));

        // Two backs reach the main menu, where item 2 opens options.
        GameHost.key(GameHost.RIGHT_SOFT);
        GameHost.key(GameHost.RIGHT_SOFT);
        GameHost.choose(2);
        GameHost.choose(7);
        assertTrue(GameHost.is("dialogOpen"));
        assertEquals("Reset records?", GameHost.get("dialogText"));
        GameHost.key(GameHost.RIGHT_SOFT);
        assertFalse(GameHost.is("dialogOpen"));
        assertEquals("no keeps the record", score, bestScore());
        GameHost.choose(7);
        GameHost.key(GameHost.SELECT);
        assertFalse(GameHost.is("dialogOpen"));
        assertEquals("yes clears it", 0, bestScore());
        GameHost.key(GameHost.RIGHT_SOFT);
        GameHost.choose(18);
        GameHost.choose(19);
        assertTrue(GameHost.text().endsWith("\nTotal | 0\n"));
    }

    /**
     * The best score is the first int of record 1 in the 4201 store.
     */
    static int bestScore() throws Exception {
        return new DataInputStream(new ByteArrayInputStream(GameHost.record("4201"))).readInt();
    }
}
