/*
 * Opens help (main item 4, menu 5) and about (item 17, menu 3) and checks their text. Every
 * wrapped line must be narrower than 264 pixels and must not start or end with a space. The arrows
 * and the 2 key must scroll one line at a time and stop at both ends.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 4: the help and about pages, wrapped into the page; up and down scroll within it. */
public class HelpPagesTest {
    @Test
    public void showsHelpAndAboutWrappedAndScrollsWithinThePage() throws Exception {
        GameHost.start();
        GameHost.toMainMenu(true);
        GameHost.choose(4);
        assertEquals(5, GameHost.menu());
        assertEquals(1, GameHost.i("menuType"));
        String help = GameHost.text();
        assertTrue(help, help.startsWith("Your pair plays on the left side of the net.\n\n4 and 6 send"));
        assertTrue(help, help.contains("than three touches on one side lose the point.\n"));
        assertWrapped(264);
        pageKeys();

        GameHost.key(GameHost.RIGHT_SOFT);
        GameHost.choose(17);
        assertEquals(3, GameHost.menu());
        String about = GameHost.text();
        assertTrue(about, about.startsWith("Beach volley\n\nA two-a-side beach volleyball tournament."));
        assertTrue("the version is appended", about.endsWith("\n\nVersion 1.0\n"));
        assertWrapped(264);
        pageKeys();
        GameHost.key(GameHost.RIGHT_SOFT);
        assertEquals(0, GameHost.menu());
    }

    /** Every line fits the width and no word is cut. */
    static void assertWrapped(int width) {
        String[] lines = (String[]) GameHost.get("lineTexts");
        for (int n = 0; n < GameHost.i("lineCount"); n++) {
            // Measured with the game's own stringWidth, so the check uses the same widths as its
            // wrapping.
            int w = (Integer) GameHost.call("stringWidth", 512, lines[n]);
            assertTrue(lines[n] + " is " + w + " wide", w < width);
            assertFalse(lines[n], lines[n].startsWith(" ") || lines[n].endsWith(" "));
        }
    }

    /** Down scrolls a line while lines remain below the page, up scrolls back, both stop at the ends. */
    static void pageKeys() {
        // last is the highest scroll position: 30 lines on a 20-line page give 10, and a page that
        // fits gives 0.
        int last = Math.max(0, GameHost.i("lineCount") - GameHost.i("pageHeight"));
        // The extra press past last checks that the cursor stays at last.
        for (int n = 1; n <= last + 1; n++) {
            GameHost.key(GameHost.DOWN);
            assertEquals(Math.min(n, last), GameHost.i("sliderCursor"));
        }
        GameHost.key(GameHost.UP);
        assertEquals(Math.max(0, last - 1), GameHost.i("sliderCursor"));
        // The '2' key scrolls up as UP does; last+1 presses are more than enough to reach 0 from
        // last-1.
        for (int n = 0; n <= last; n++) {
            GameHost.key('2');
        }
        assertEquals(0, GameHost.i("sliderCursor"));
    }
}
