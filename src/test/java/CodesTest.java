/*
 * Types both in-match codes as digit and * # keys during the first match of world 1. A broken
 * speed sequence leaves gameSpeed at 256, while the full one sets it to 288 and stamps
 * speedCodeTime near the clock. The fast-win code adds five points, and a dropped ball then ends
 * the match 5-1.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 15: the in-match codes: 8 4 7 7 4 8 wins the match, * # 0 8 0 8 # * speeds the game up. */
public class CodesTest {
    @Test
    public void fastWinAndSpeedCodes() throws Exception {
        GameHost.start();
        GameHost.toMainMenu(true);
        GameHost.tutorialDone();
        GameHost.newGame(1);
        GameHost.startMatch();
        assertEquals(256, GameHost.i("gameSpeed"));
        GameHost.keys("*#0880");
        assertEquals("a wrong key breaks the code", 256, GameHost.i("gameSpeed"));
        GameHost.keys("*#0808#*");
        assertEquals(288, GameHost.i("gameSpeed"));
        assertEquals(GameHost.i("speedCodeTime"), GameHost.i("clock"), 1000);

        // An unfinished code broken by a stray 0 does nothing, and the full code typed after it
        // counts once, giving five points, not ten.
        GameHost.keys("84774");
        GameHost.keys("0847748");
        assertEquals("5 points at once", 5, GameHost.i("playerScore"));
        assertEquals(0, GameHost.i("opponentScore"));
        GameHost.losePoint();
        GameHost.waitFor("the result", () -> String.valueOf(GameHost.get("messageText")).endsWith("You win the match!"));
        GameHost.endMatch();
        assertEquals("the next match", 3, GameHost.i("gameState"));
        // Byte 17 keeps the result of the first match, 5-1 showing as 0x51.
        assertEquals(0x51, GameHost.saveData()[17]);
    }
}
