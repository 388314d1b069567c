/*
 * Plays the tutorial from the picker's training entry to its end. At each step it presses the key
 * the text asks for and waits until tutorialStep reaches the next number; a key the step does not
 * ask for leaves the players still. On completion the tutorial sets the bit of value 2 in save
 * byte 16, opens world 1 and returns to the picker with world 1 chosen.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 7: the tutorial's steps advance on the actions they ask for. */
public class TutorialTest {
    static void step(int n) {
        // Waits up to 15 s, since some steps play out over many frames.
        GameHost.waitFor("tutorial step " + n, 15000, () -> GameHost.i("tutorialStep") == n);
    }

    static void text(String start) {
        // String.valueOf turns a null messageText into "null", so polling never throws a
        // NullPointerException.
        GameHost.waitFor(start, () -> String.valueOf(GameHost.get("messageText")).startsWith(start));
    }

    @Test
    public void stepsAdvanceOnTheAskedActions() throws Exception {
        GameHost.start();
        GameHost.toMainMenu(true);
        GameHost.choose(1);
        assertEquals(0, GameHost.world());
        GameHost.key(GameHost.SELECT);
        GameHost.waitFor("the intro", () -> GameHost.i("gameState") == 11);
        text("Welcome to training.");
        GameHost.pressUntil(GameHost.SELECT, () -> GameHost.i("gameState") == 10);
        step(0);
        for (int n = 0; n < 8; n++) {
            GameHost.keys("*#0808#*"); // the speed code, 8 times: the tutorial runs at double speed
        }
        assertEquals(512, GameHost.i("gameSpeed"));
        text("Your pair stands on the left. Press 6");
        GameHost.key(GameHost.SELECT);
        step(1);
        GameHost.key('3');
        GameHost.sleep(100);
        // At step 1 key 3 is ignored: actor 2 still stands at posX -15360 after 100 ms.
        assertEquals("only the asked move works", -15360, GameHost.actor(2, "posX"));
        GameHost.key('6');
        // buttonMask 1 shows the near player at the net; the far player at the net shows 4 below.
        GameHost.waitFor("the near player at the net", () -> GameHost.i("buttonMask") == 1);
        GameHost.key('4');
        step(2);
        GameHost.key(GameHost.SELECT);
        step(3);
        GameHost.key('3');
        GameHost.waitFor("the far player at the net", () -> GameHost.i("buttonMask") == 4);
        GameHost.key('1');
        step(4);
        GameHost.key(GameHost.SELECT);
        step(5);
        step(6); // the far player, under the ball, returns it
        // Actor 0 records hitType 7 for the return made at step 6.
        assertEquals(7, GameHost.actor(0, "hitType"));
        GameHost.key(GameHost.SELECT);
        step(7);
        GameHost.key(GameHost.SELECT);
        step(8);
        GameHost.key('6'); // the near player to the net: the pass reaches him there and he plays it over
        step(9);
        assertEquals("landed on the other side", 1, GameHost.actor(0, "landingType"));
        GameHost.key(GameHost.SELECT);
        step(10);
        GameHost.key('3'); // this ball drops at the net: the far player runs there
        step(11);
        for (int n = 12; n <= 14; n++) {
            GameHost.key(GameHost.SELECT);
            step(n);
        }
        // There is no wait for step 15 here; the serve carries the tutorial on to step 16.
        GameHost.serve();
        step(16);
        text("Training complete!");
        GameHost.key(GameHost.SELECT);
        GameHost.waitFor("the world picker", () -> !GameHost.is("inGame") && GameHost.menu() == 8);
        assertEquals("tutorial flag", 2, GameHost.saveData()[16] & 2);
        assertEquals("the first world is next", 1, GameHost.world());
        // hasFlag(1), false for the locked world 1 in WorldPickerTest, is now true.
        assertEquals(true, GameHost.call("hasFlag", 1));
    }
}
