/*
 * Starts the game twice with fresh statics. Without the JAD, the more-games item 16 is missing and
 * the main menu has 7 items. With it, 16 is second, and choosing it makes the host report a
 * platform request for the JAD's games address, caught by a Message listener.
 */
import static org.junit.Assert.*;

import java.util.Vector;
import org.junit.Test;
import org.microemu.app.ui.Message;

/** Job 12: "more games" is hidden without X-Mrg-GMG-URL and opens its address with it. */
public class MoreGamesTest {
    @Test
    public void moreGamesNeedsTheAddressAndOpensIt() throws Exception {
        // classes in the host's own loader: each start has fresh statics
        GameHost.start("--appclasspath", "target/classes");
        GameHost.toMainMenu(true);
        assertFalse(GameHost.items().contains(16));
        assertEquals(7, GameHost.items().size());

        GameHost.start("--propertiesjad", GameHost.JAD, "--appclasspath", "target/classes");
        GameHost.toMainMenu(true);
        assertEquals(16, (int) GameHost.items().get(1));
        Vector<String> messages = new Vector<>();
        // The host reports the platform request as a message, so the listener collects the message
        // texts to find the address.
        Message.addListener((level, title, text, cause) -> messages.add(text));
        GameHost.choose(16);
        GameHost.waitFor("the platform request", () -> messages.toString().contains("http://127.0.0.1:8080/games"));
    }
}
