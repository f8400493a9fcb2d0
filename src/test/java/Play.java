import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless host, inside the test's JVM, and plays it: keys go
 * to the game's own canvas, and the game is watched through Game's static state.
 */
final class Play {
    static final int UP = '2', DOWN = '8', LEFT = '4', RIGHT = '6', FIRE = '5';
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private Play() {
    }

    /** Boots MAKEN_PH3 at 240x320 with the record store in memory. */
    static void start() {
        Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "240", "320", "MAKEN_PH3"});
        waitFor("the game canvas", () -> Game.canvas != null, 20000);
    }

    /** Holds a key for three frames, then lets it go and waits two more. */
    static void press(int keyCode) {
        Game.canvas.keyPressed(keyCode);
        sleep(240);
        Game.canvas.keyReleased(keyCode);
        sleep(160);
    }

    static void press(int keyCode, int times) {
        for (int i = 0; i < times; i++) {
            press(keyCode);
        }
    }

    /** The first live node that runs the given handler type, or 0. */
    static int node(int type) {
        for (int i = 1; i < 65; i++) {
            if (Game.cellType[i] == type) {
                return i;
            }
        }
        return 0;
    }

    static boolean errorShown() {
        return Display.getDisplay(GameScreen.getMidlet()).getCurrent() instanceof Form;
    }

    /** Waits until the condition holds; fails at once when the game shows its error form. */
    static void waitFor(String what, BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            if (GameScreen.getMidlet() != null && errorShown()) {
                throw new AssertionError("error form shown while waiting for " + what);
            }
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    /** Presses the key until the condition holds, at most the given number of times. */
    static void pressUntil(String what, int keyCode, BooleanSupplier condition, int times) {
        for (int i = 0; i < times && !condition.getAsBoolean(); i++) {
            press(keyCode);
        }
        waitFor(what, condition, 2000);
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
