/*
 * Checks single game routines by reading and writing fields and calling methods by name through
 * GameHost. One game, started once before all tests, serves the whole class, so a test that
 * changes shared state (the palettes, a held key) restores it in a finally block.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, called in the running game while it idles in the main menu. */
public class RulesTest {
    @BeforeClass
    public static void start() throws Exception {
        GameHost.start();
        // true answers the start-up sound question with yes, while SoundTest passes false to
        // answer no.
        GameHost.toMainMenu(true);
    }

    @Test
    public void aBuiltPngDecodesToTheImageWithIndexZeroTransparent() {
        Object palettes = GameHost.get("palettes");
        try {
            // One palette of three entries; the asserts expect entry 0 to come out transparent and
            // entries 1 and 2 as opaque red and green.
            GameHost.set("palettes", new short[][] {{0, (short) 0xF800, 0x07E0}});
            GameHost.set("paletteIndex", 0);
            GameHost.set("imageWidth", 3);
            GameHost.set("imageHeight", 2);
            GameHost.set("transposed", false);
            // The 3 by 2 index pixels are read from offset 30000 of imageBuffer, while the
            // finished PNG is read back from offset 0 of that same buffer.
            GameHost.set("pixelBase", 30000);
            byte[] buffer = (byte[]) GameHost.get("imageBuffer");
            System.arraycopy(new byte[] {0, 1, 2, 2, 1, 0}, 0, buffer, 30000, 6);
            // buildPng returns the offset just past the pixel bytes: 30000 + 3 × 2 = 30006.
            assertEquals("after the pixels", 30006, GameHost.call("buildPng", 30000));
            Image image = (Image) GameHost.call("decodeImage", buffer, 0, GameHost.i("pngSize"));
            assertEquals(3, image.getWidth());
            assertEquals(2, image.getHeight());
            int[] argb = new int[6];
            // Scan length 3 puts row 1 in argb[3..5], with indices 2, 1, 0, so argb[3] is green
            // and argb[5] is transparent again.
            image.getRGB(argb, 0, 3, 0, 0, 3, 2);
            assertEquals("transparent", 0, argb[0] >>> 24);
            assertEquals(0xFFFF0000, argb[1]);
            assertEquals(0xFF00FF00, argb[2]);
            assertEquals(0xFF00FF00, argb[3]);
            assertEquals(0, argb[5] >>> 24);
        } finally {
            GameHost.set("palettes", palettes);
        }
    }

    @Test
    public void wrapsAtSpacesWithinTheWidthAlignsSplitsColumnsAndPages() {
        // One pixel wider than "aaa bbb ", so "aaa bbb" fits but adding " ccc" does not, and the
        // first line breaks at the second space.
        int width = (Integer) GameHost.call("stringWidth", 0, "aaa bbb ") + 1;
        int lineHeight = (Integer) GameHost.call("getFontHeight", 0);
        // A height of two lines gives pageHeight 2, so the four resulting lines fill two pages.
        // The asserts expect \024 and \025 to split a line into two columns, drawn as "L | R", and
        // \026 to centre the text after it.
        GameHost.call("drawWrappedText", 0, "aaa bbb ccc\n\024L\025R\n\026Mid", width, 2 * lineHeight, false);
        assertEquals("aaa bbb\nccc\nL | R\nMid\n", GameHost.text());
        int[] align = (int[]) GameHost.get("lineAnchors");
        // 17 is Graphics.HCENTER | Graphics.TOP.
        assertEquals("centred", 17, align[1]);
        assertEquals("two columns", -65535, align[2]);
        assertEquals(17, align[3]);
        assertEquals("lines a page", 2, GameHost.i("pageHeight"));
        assertEquals("pages", 2, GameHost.i("pageCount"));
    }

    @Test
    public void setsTheDateOfALeapDay() {
        // The seconds split into 11016 whole days and 45296 seconds of the day. The day count has
        // to land on 29 February of 2000, which is a leap year because it divides by 400.
        GameHost.call("setDateFromSeconds", 951827696); // 2000-02-29 12:34:56 UTC
        assertEquals(2000, GameHost.i("dateYear"));
        assertEquals(2, GameHost.i("dateMonth"));
        assertEquals(29, GameHost.i("dateDay"));
        assertEquals(12 * 3600 + 34 * 60 + 56, GameHost.i("secondOfDay"));
    }

    @Test
    public void replacesNumberedPlaceholders() {
        // Placeholders count from 1, so %1 takes "Leo" at index 0 and %2 takes "Mia".
        assertEquals("Mia and Leo", GameHost.call("replaceAllPlaceholders", "%2 and %1", new String[] {"Leo", "Mia"}));
        assertEquals("only the first", "5-%1", GameHost.call("replacePlaceholder", "%1-%1", "5", 1));
        // Text without the placeholder comes back unchanged.
        assertEquals("Score", GameHost.call("replacePlaceholder", "Score", "5", 1));
    }

    @Test
    public void keyListsMatchTheirKeysAndHeldKeys() {
        // key2 and upKey add 50 to a key code, and the same values index keyHeld below.
        int up = 131072, down = 131074, key2 = '2' + 50, upKey = GameHost.UP + 50;
        assertEquals(true, GameHost.call("matchesCode", key2, up));
        assertEquals(true, GameHost.call("matchesCode", upKey, up));
        assertEquals(false, GameHost.call("matchesCode", key2, down));
        assertEquals("the count bounds the list", false, GameHost.call("matchesCode", key2, 1 << 16));
        // A plain code, unlike a list, matches only an equal code.
        assertEquals("a plain code matches itself", true, GameHost.call("matchesCode", 43, 43));
        assertEquals(false, GameHost.call("matchesCode", 44, 43));
        boolean[] held = (boolean[]) GameHost.get("keyHeld");
        // With key2 held, the asserts expect any list that holds key2, and key2 itself, to count
        // as held.
        held[key2] = true;
        try {
            assertEquals(true, GameHost.call("isActionHeld", up));
            assertEquals(false, GameHost.call("isActionHeld", down));
            assertEquals(false, GameHost.call("isActionHeld", 1 << 16));
            assertEquals(true, GameHost.call("isActionHeld", key2));
        } finally {
            // Releases the key so later tests see no held keys.
            held[key2] = false;
        }
    }
}
