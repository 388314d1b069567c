/*
 * Drives the game from tests through MicroEmulator's headless host. start launches the MIDlet and
 * fixes midlet, screen and game, which every later call relies on. key delivers a press and
 * release while the game thread is parked in serviceRepaints, then waits until the game has taken
 * them. get, set, i and call read, write or invoke the screen class's statics by name. The flow
 * helpers (toMainMenu, newGame, startMatch, winMatch, quitGame, endMatch) each wait for their end
 * state, so tests can chain them; any timeout fails with the state() summary.
 */
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real GameMidlet in MicroEmulator's headless host, sends it keys as a device does
 * and reads the game's private statics by reflection (through the class the MIDlet was loaded
 * with, so that it also works with the host's own class loader).
 */
final class GameHost {
    /**
     * Negative codes for the arrows, select and the two soft keys, so they never clash with digit
     * and * # keys, which are sent as their character codes.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    /**
     * Properties file given with --propertiesjad; MoreGamesTest shows that without it the
     * more-games item is missing.
     */
    static final String JAD = "target/game.jad";
    /**
     * Replaced by every start, so a test that starts twice reads the second run.
     */
    static MIDlet midlet;
    static Canvas screen;
    static Class<?> game;

    /** Starts GameMidlet with the JAD properties, classes from the test class path. */
    static void start() throws Exception {
        // With the system class loader, the game's statics live on across starts in one JVM; tests
        // that need fresh statics pass --appclasspath instead.
        start("--propertiesjad", JAD, "--appclassloader", "system");
    }

    static void start(String... options) throws Exception {
        // A resizable 352 by 416 device. The caller's options follow, and the MIDlet class name
        // goes last.
        List<String> args = new ArrayList<>(Arrays.asList("--resizableDevice", "352", "416"));
        args.addAll(Arrays.asList(options));
        args.add("GameMidlet");
        Headless.main(args.toArray(new String[0]));
        // The MIDlet is taken as soon as main returns, but its GameScreen is awaited, since it may
        // not be current yet.
        midlet = MIDletBridge.getCurrentMIDlet();
        waitFor("the GameScreen shown", () -> {
            Displayable d = Display.getDisplay(midlet).getCurrent();
            return d != null && d.getClass().getName().equals("GameScreen");
        });
        screen = (Canvas) Display.getDisplay(midlet).getCurrent();
        // Reflection goes through the shown screen's class, so it reaches the statics of whichever
        // loader loaded the game.
        game = screen.getClass();
    }

    static void waitFor(String what, BooleanSupplier condition) {
        waitFor(what, 10000, condition);
    }

    static void waitFor(String what, long ms, BooleanSupplier condition) {
        // Polls every 5 ms until the condition holds; past the deadline it fails with state(), so
        // a 10000 ms wait makes about 2000 tries.
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + "; " + state());
            }
            sleep(5);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Used only in failure messages, to show where the game was stuck.
     */
    static String state() {
        return "gameState " + i("gameState") + ", menu " + menu() + ", depth " + i("menuDepth") + ", inGame "
                + get("inGame") + ", dialog " + get("dialogOpen") + ", splash " + get("showingSplash");
    }

    /**
     * One key press and release, then waits until the game loop has taken them. They are sent
     * while the game thread waits in serviceRepaints, held there by its lock: an event that
     * arrives between the end of the loop's pass over the queue and its emptying is lost.
     */
    static void key(int code) {
        waitFor("the game thread painting", () -> {
            // Holding the dispatcher's repaint lock keeps the game thread inside serviceRepaints
            // while both events go in. Without it, the loop could empty its queue between them.
            synchronized (paintLock()) {
                Thread thread = (Thread) get("gameThread");
                // A null game thread has no frames, so nothing is sent and the wait times out.
                for (StackTraceElement e : thread == null ? new StackTraceElement[0] : thread.getStackTrace()) {
                    if (e.getMethodName().equals("serviceRepaints")) {
                        try {
                            // Invoked directly on the canvas, not through the emulator's event
                            // queue.
                            MethodHandles.lookup().unreflect(game.getMethod("keyPressed", int.class)).invoke(screen, code);
                            MethodHandles.lookup().unreflect(game.getMethod("keyReleased", int.class)).invoke(screen, code);
                        } catch (Throwable t) {
                            throw new RuntimeException(t);
                        }
                        return true;
                    }
                }
                return false;
            }
        });
        // activeKeyCount back at 0 shows that the loop has handled both the press and the release.
        waitFor("key " + code + " handled", () -> i("activeKeyCount") == 0);
    }

    static Object paintLock() {
        try {
            // Both are private fields of MicroEmulator's Display internals, reached by reflection.
            Object dispatcher = field(Display.class, "eventDispatcher").get(Display.getDisplay(midlet));
            return field(dispatcher.getClass(), "serviceRepaintsLock").get(dispatcher);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void keys(String digits) {
        for (char c : digits.toCharArray()) {
            // Each char is sent as its own code, so '5' sends 53, the code of the 5 key.
            key(c);
        }
    }

    static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(String name) {
        try {
            return field(game, name).get(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static int i(String name) {
        Object v = get(name);
        // A flag reads as 1 or 0 and any number is narrowed to int, so flags, bytes and ints can
        // all be compared as ints.
        return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : ((Number) v).intValue();
    }

    static boolean is(String name) {
        return (Boolean) get(name);
    }

    static void set(String name, Object value) {
        try {
            field(game, name).set(null, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static int at(String array, int index) {
        // Array.getInt widens byte and short elements, so it also reads byte arrays such as
        // saveData.
        return java.lang.reflect.Array.getInt(get(array), index);
    }

    static byte[] saveData() {
        return (byte[]) get("saveData");
    }

    static String label(int n) {
        return ((String[]) get("labels"))[n];
    }

    /** A field of actor n (0 the ball, 1 and 2 the player's pair, 3 and 4 the opponents). */
    static int actor(int n, String name) {
        try {
            Object a = ((Object[]) get("actors"))[n];
            return field(a.getClass(), name).getInt(a);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static Object call(String name, Object... args) {
        try {
            // Takes the first declared method with that name and argument count. The arguments are
            // passed as they are, so only a static method can be called without putting a receiver
            // first.
            for (Method m : game.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return MethodHandles.lookup().unreflect(m).invokeWithArguments(args);
                }
            }
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
        // Reached only when no method matched by name and count.
        throw new IllegalArgumentException(name);
    }

    static int menu() {
        // A menuDepth below 0 reads the bottom of the stack, so menu() gives the top menu then
        // too.
        return at("menuStack", Math.max(0, i("menuDepth")));
    }

    static int item() {
        return at("choiceIds", i("menuSelection"));
    }

    /** The item ids of the current list menu, as shown. */
    static List<Integer> items() {
        List<Integer> ids = new ArrayList<>();
        for (int n = 0; n < i("choiceCount"); n++) {
            ids.add(at("choiceIds", n));
        }
        return ids;
    }

    /** The wrapped lines of the current page or dialog. */
    static String text() {
        String[] lines = (String[]) get("lineTexts");
        String[] right = (String[]) get("lineRightTexts");
        StringBuilder b = new StringBuilder();
        for (int n = 0; n < i("lineCount"); n++) {
            // Right-hand text follows " | " when set, as in a records line "Harbour | 0".
            b.append(lines[n]).append(right[n] == null ? "" : " | " + right[n]).append('\n');
        }
        return b.toString();
    }

    static byte[] record(String store) throws Exception {
        // Opens without creating, so a missing store throws; only record 1 is read.
        RecordStore rs = RecordStore.openRecordStore(store, false);
        try {
            return rs.getRecord(1);
        } finally {
            rs.closeRecordStore();
        }
    }

    /** Answers the start-up sound question and dismisses the splash once it has started. */
    static void toMainMenu(boolean sound) {
        waitFor("the sound question", () -> is("dialogOpen"));
        // SELECT answers yes to sound and RIGHT_SOFT no; OptionsTest shows yes restores the saved
        // volume.
        key(sound ? SELECT : RIGHT_SOFT);
        // The splash takes its dismissing key only after it has started, so this waits first.
        waitFor("the splash", () -> is("splashStarted"));
        key(SELECT);
        waitFor("the main menu", () -> !is("showingSplash") && i("menuDepth") == 0);
    }

    /** Moves down the current list menu to the item and selects it. */
    static void choose(int id) {
        moveTo(id);
        key(SELECT);
    }

    static void moveTo(int id) {
        // Gives up after 12 downs and fails with the shown items; the game passes over greyed
        // items itself.
        for (int n = 0; n < 12 && item() != id; n++) {
            key(DOWN);
        }
        if (item() != id) {
            throw new AssertionError("item " + id + " not in menu " + items());
        }
    }

    /** The world shown in the world picker, once it has settled. */
    static int world() {
        waitFor("the picker settled", () -> i("worldIndex") == i("displayedWorld"));
        // Taken modulo worldCount, so an index that has gone round the picker still names one of
        // the worlds.
        return i("worldIndex") % i("worldCount");
    }

    /** Sets the tutorial-done flag: skips playing the tutorial (the tutorial test plays it). */
    static void tutorialDone() {
        // Bit 1 of byte 16. Completing a world sets bit 2 of the same byte, as MatchTest checks.
        saveData()[16] |= 2;
    }

    /** From the main menu: a new tournament, to the match list of the world. */
    static void newGame(int world) {
        // Item 1 opens the world picker (menu 8); RIGHT steps it until world() matches, and SELECT
        // opens the match list (state 3).
        choose(1);
        waitFor("the world picker", () -> menu() == 8);
        while (world() != world) {
            key(RIGHT);
        }
        key(SELECT);
        waitFor("the match list", () -> i("gameState") == 3);
    }

    /** From the match list: the versus page, the intro popup, up to the serve. */
    static void startMatch() {
        // The first SELECT shows the versus page (state 4), the next the intro (11), and further
        // presses page through it to the serve (10).
        key(SELECT);
        waitFor("the versus page", () -> is("inGame") && i("gameState") == 4);
        key(SELECT);
        waitFor("the intro", () -> i("gameState") == 11);
        pressUntil(SELECT, () -> i("gameState") == 10);
    }

    static void pressUntil(int code, BooleanSupplier done) {
        // Presses every 50 ms on top of key's own wait, for at most 15 s.
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("pressing " + code + " did not get there; " + state());
            }
            key(code);
            sleep(50);
        }
    }

    /** Serves: tosses, jumps as the ball comes down from its top, and hits it out of the aim. */
    static void serve() {
        // The first 5 tosses. The second is sent once the ball falls while still above posY 8000,
        // and it jumps. The third hits, once autoPilot and serveMode 2 show the aim.
        key('5');
        // A one-element array lets the lambda keep the last height between polls.
        int[] lastY = {0};
        waitFor("the ball coming down", () -> {
            int y = actor(0, "posY");
            boolean down = y < lastY[0] && y > 8000;
            lastY[0] = y;
            return down;
        });
        key('5');
        waitFor("the aim", () -> is("autoPilot") && i("serveMode") == 2);
        key('5');
    }

    /** Tosses the ball and lets it drop: the point goes to the opponents. */
    static void losePoint() {
        // A toss that is never hit drops, and the point (state 12) goes to the opponents.
        key('5');
        waitFor("the point", () -> i("gameState") == 12);
    }

    /** Starts the match and wins it: the fast-win code gives 5 points, a dropped ball ends it 5-1. */
    static void winMatch() {
        startMatch();
        // Five points from the code, then the dropped toss gives the opponents 1, ending the match
        // 5-1.
        keys("847748");
        losePoint();
        endMatch();
    }

    /** From a running game: the in-game menu's quit game, confirmed, to the main menu. */
    static void quitGame() {
        // The right soft key opens the in-game menu (2); item 12 is quit game, and the following
        // SELECT confirms its dialog.
        key(RIGHT_SOFT);
        waitFor("the in-game menu", () -> !is("inGame") && menu() == 2);
        choose(12);
        key(SELECT);
        waitFor("the main menu", () -> !is("gameStarted") && menu() == 0);
    }

    /** Pages through the point text to the match summary, then through the summary. */
    static void endMatch() {
        // State 5 is the summary. The second loop leaves it for the match list (3), a world's
        // results (6) or a lost match (7), as the tests show.
        pressUntil(SELECT, () -> i("gameState") == 5);
        pressUntil(SELECT, () -> i("gameState") != 5);
    }
}
