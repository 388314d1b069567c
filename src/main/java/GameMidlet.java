/*
 * Runs the MIDlet lifecycle: the constructor builds the game canvas and starts its thread,
 * startApp shows it, pauseApp hides it, and destroyApp shuts the game down and clears both
 * statics.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMidlet extends MIDlet {
    public static Display display;
    private static GameScreen mainCanvas;

    public final void startApp() {
        display.setCurrent(mainCanvas);
    }

    public final void pauseApp() {
        mainCanvas.hideNotify();
        notifyPaused();
    }

    public final void destroyApp(boolean unconditional) {
        if (mainCanvas != null) {
            // Shutdown runs only if the canvas was built.
            GameScreen.shutdown();
        }
        mainCanvas = null;
        if (display != null) {
            display.setCurrent(null);
        }
        display = null;
        notifyDestroyed();
    }

    public GameMidlet() {
        display = Display.getDisplay(this);
        try {
            mainCanvas = new GameScreen(this);
            GameScreen.gameThread.start();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
}
