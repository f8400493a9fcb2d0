/*
 * Runs the game on its own thread as a full-screen canvas. run activates the scene in slot 0,
 * calls its load once, then calls its update every 80 ms frame, and paint draws the scene plus a
 * white soft-key bar. Key events arrive on the UI thread and are mapped to small codes. Those
 * codes are kept both as bits in keyState and in a 32-slot ring queue, which pollKeys and
 * clearKeys read or reset under the canvas lock. An exception in paint or in a frame is stored,
 * and the display is swapped to an error form.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends Canvas implements Runnable, CommandListener {
    private final static Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);

    private static boolean paused;
    private static MIDlet midlet;

    /**
     * 1 while a frame loop runs, and -2 after an exception in paint or gameLoop, which ends that
     * loop; it is volatile because paint and the game thread both touch it.
     */
    private static volatile int frameState;
    public static int screenWidth;
    public static int screenHeight;
    public static int offsetX;
    public static int offsetY;

    private static boolean ready;
    private static Scene[] scenes;
    private static volatile int sceneIndex;
    private static volatile int savedIndex;
    private static Exception error;
    private static boolean finished;
    private static Command[] softKeys = new Command[2];
    private static Scene currentScene;
    /**
     * 0 until run finishes its warm-up refreshes; paint draws nothing while it is 0.
     */
    private static int phase;

    /**
     * Ring buffer of mapped key codes; writeIndex and readIndex wrap with & 31, and clearKeys
     * empties it by moving readIndex up to writeIndex.
     */
    private volatile int[] keyQueue;
    /**
     * Bit n is set while mapped key n is held, from keyPressed until keyReleased.
     */
    private volatile int keyState;
    private volatile int readIndex;
    private volatile int writeIndex;

    /**
     * Indexed by keyCode - 1 for raw codes 1 to 12: codes 1, 2, 5, 6 and 8 give 12, 13, 14, 15 and
     * 16, the same values mapKey gives the game actions UP, LEFT, RIGHT, DOWN and FIRE.
     */
    private final int[] keyCodeMap = new int[]{12, 13, -1, -1, 14, 15, -1, 16, -1, -1, -1, -1};
    /**
     * Indexed by keyCode - 35: '#' (35) gives 11, '*' (42) gives 10, and '0' to '9' (48 to 57)
     * give 0 to 9; other characters give -1.
     */
    private final int[] keyCodeMapExt = new int[]{11, -1, -1, -1, -1, -1, -1, 10, -1, -1, -1, -1, -1, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9};

    static MIDlet getMidlet() {
        return midlet;
    }

    public GameScreen(MIDlet game) {
        midlet = game;
        phase = 0;
        ready = false;
        keyQueue = new int[32];
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        offsetX = 0;
        offsetY = 0;
        // Centers a 240 by 265 play area; e.g. a 320-wide screen gives offsetX (320 - 240) / 2 =
        // 40, while a screen no wider than 240 keeps 0.
        if (screenWidth - 240 > 0) {
            offsetX = (screenWidth - 240) / 2;
        }
        if (screenHeight - 265 > 0) {
            offsetY = (screenHeight - 265) / 2;
        }
        scenes = new Scene[2];
        sceneIndex = -1;
        savedIndex = -1;
    }

    /**
     * Draws nothing before the warm-up ends or after an error. The bar is clipped to 240 by 40 at
     * y 290 - offsetY, so with offsetY 0 it covers 290 to 330; labels sit 5 pixels below its top,
     * left-aligned at x 2 and right-aligned at x 230.
     */
    public final void paint(Graphics g) {
        if (phase == 0) {
            return;
        }
        if (frameState == -2) {
            return;
        }
        try {
            currentScene.paint(g);
            g.setFont(font);
            g.setClip(0, 290 - offsetY, 240, 40);
            g.setColor(0xFFFFFF);
            g.fillRect(0, 290 - offsetY, 240, 40);
            g.setColor(0);
            if (softKeys[0] != null) {
                g.drawString(softKeys[0].getLabel(), 2, 295 - offsetY, Graphics.LEFT | Graphics.TOP);
            }
            if (softKeys[1] != null) {
                g.drawString(softKeys[1].getLabel(), 230, 295 - offsetY, Graphics.RIGHT | Graphics.TOP);
            }
        } catch (Exception e) {
            // Setting frameState to -2 ends the frame loop on the game thread, and run then shows
            // the error form.
            error = e;
            frameState = -2;
        }
    }

    /**
     * serviceRepaints blocks until the pending paint has run, so a scene's update continues only
     * after its frame is drawn.
     */
    public final void refresh() {
        repaint();
        serviceRepaints();
    }

    /**
     * Synchronized with the key handlers, while paint reads the array without the lock; a null
     * entry leaves that side of the bar blank.
     */
    public final synchronized void setSoftKeys(Command left, Command right) {
        softKeys[0] = left;
        softKeys[1] = right;
    }

    public final void showPage(Command left, Command right) {
        setSoftKeys(left, right);
    }

    public final void flush() {
        clearKeys();
    }

    public final void clearSoftKeys() {
        clearKeys();
    }

    public final void clearKeys() {
        // Locks the canvas, as keyPressed and keyReleased do.
        synchronized (this) {
            readIndex = writeIndex;
            keyState = 0;
        }
    }

    /**
     * Returns -1 when no scene is active, otherwise the held-key bits. It then clears bits 17 and
     * 18, which keyPressed sets for raw codes -6 and -7, so those two keys show up in one poll per
     * press while other bits stay set until release.
     */
    public final int pollKeys() {
        int result = -1;
        if (currentScene != null) {
            synchronized (this) {
                result = keyState;
                keyState = keyState & -131073;
                keyState &= -262145;
            }
        }
        return result;
    }

    public final void commandAction(Command cmd, Displayable d) {
    }

    public final synchronized void keyPressed(int keyCode) {
        int remapped = mapKey(keyCode);
        if (remapped != -1) {
            // Counts the entries between the read and write positions; e.g. writeIndex 3 and
            // readIndex 30 give (3 - 30) & 31 = 5. At 30 entries a new key is dropped from the
            // queue, but its held bit is still set.
            int queueCount = (writeIndex - (readIndex & 31)) & 31;
            if (queueCount < 30) {
                keyQueue[writeIndex] = remapped;
                writeIndex = (writeIndex + 1) & 31;
            }
            keyState |= 1 << remapped;
        }
    }

    public final synchronized void keyReleased(int keyCode) {
        int remapped = mapKey(keyCode);
        if (remapped != -1) {
            keyState &= ~(1 << remapped);
        }
    }

    /**
     * A code from 1 to 12 or 35 to 57 returns its table value, even -1, without reaching
     * getGameAction; anything unmatched returns -1 and is ignored by the key handlers.
     */
    private int mapKey(int keyCode) {
        if (keyCode == -7) return 18;
        if (keyCode == -6) return 17;
        if (keyCode >= 1 && keyCode <= 12) {
            return keyCodeMap[keyCode - 1];
        }
        if (keyCode >= 35 && keyCode <= 57) {
            return keyCodeMapExt[keyCode - 35];
        }
        int gameAction = getGameAction(keyCode);
        if (8 == gameAction) return 16;
        if (1 == gameAction) return 12;
        if (6 == gameAction) return 15;
        if (2 == gameAction) return 13;
        if (5 == gameAction) return 14;
        return -1;
    }

    /**
     * Drops and collects the old scene before the slot takes the new one, so both are not held at
     * once.
     */
    public final void setScene(Scene scene, int index) {
        clearScene(index);
        scenes[index] = scene;
    }

    private synchronized void clearScene(int index) {
        if (scenes[index] != null) {
            scenes[index] = null;
            System.gc();
        }
    }

    /**
     * Game-thread body, started by GmodeBoot after initialize has filled scene slot 0.
     */
    public final void run() {
        // Warm-up frames (refresh 5 times)
        for (int i = 0; i < 5; i++) {
            refresh();
        }

        // Enter main loop
        phase = 1;
        sceneIndex = 0;
        finished = false;

        int result;
        while (true) {
            // Activate the scene at sceneIndex
            Scene scene = scenes[sceneIndex];
            currentScene = scene;
            // Set before gameLoop calls load, so the scene can use refresh, setSoftKeys and
            // pollKeys from load and update.
            scene.screen = this;
            result = gameLoop();

            // gameLoop returns the frameState that ended its loop: Integer.MIN_VALUE leaves and
            // destroys the MIDlet, -2 shows the error, and any other value reloads the scene at
            // sceneIndex.
            if (result == Integer.MIN_VALUE) {
                break;
            }

            if (result == -2) {
                // Error occurred
                setSoftKeys(null, null);
                Exception err = error;
                Form errorForm = new Form("taro's form");
                errorForm.append(new StringItem(null, "222this is a stupid error and occured at \n" + err));
                Display.getDisplay(midlet).setCurrent(errorForm);
                // Wait forever
                while (true) {
                    // The game thread parks here for good while the form stays on screen.
                    try {
                        Thread.sleep(100L);
                    } catch (Exception ignored) {
                    }
                }
            }
        }

        // Scene signaled exit
        midlet.notifyDestroyed();
        // notifyDestroyed only informs the platform; the thread then yields forever instead of
        // returning.
        while (true) {
            Thread.yield();
        }
    }

    private int gameLoop() {
        try {
            // Keys left over from the previous scene are dropped before load.
            clearKeys();
            currentScene.load();
            frameState = 1;
            while (frameState == 1) {
                long deadline = System.currentTimeMillis() + 80L;
                currentScene.update();
                // Sleep for the remaining frame time
                long sleepTime = deadline - System.currentTimeMillis();
                // e.g. an update taking 30 ms leaves 50 ms of sleep, and one past 80 ms gives a
                // negative value and no sleep; a value above 80 can only come from the clock
                // moving backwards.
                if (sleepTime > 0L && sleepTime <= 80L) {
                    Thread.sleep(sleepTime);
                }
            }
        } catch (Exception e) {
            error = e;
            frameState = -2;
        }
        return frameState;
    }

    /**
     * Replaces the display with a form showing the message and exception, then sleeps forever, so
     * it never returns to its caller.
     */
    public static final void showError(String message, Exception e) {
        Form errorForm = new Form("taro's form");
        errorForm.append(new StringItem(null, "111this is a stupid error and occured at \n" + message + " " + e));
        Display.getDisplay(midlet).setCurrent(errorForm);
        while (true) {
            try {
                Thread.sleep(100L);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Keys held when the app was paused are forgotten.
     */
    public final void pause() {
        paused = true;
        clearKeys();
    }

    public static void setPaused(boolean value) {
        paused = value;
    }

    public static boolean isPaused() {
        return paused;
    }

    public static Font getFont(int size) {
        return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }
}
