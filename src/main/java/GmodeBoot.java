/*
 * Boots the MIDlet: the constructor makes a GameScreen current, lets the subclass's initialize
 * register its scenes, and only then starts the game thread, so run finds slot 0 filled. Resuming
 * after pauseApp clears held keys.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public abstract class GmodeBoot extends MIDlet {
    private GameScreen canvas;
    private static boolean paused;

    public GmodeBoot() {
        // Get display, create the canvas, and make it current
        Display display = Display.getDisplay(this);
        canvas = new GameScreen(this);
        display.setCurrent(canvas);
        initialize();
        new Thread(canvas).start();
    }

    public abstract void initialize();

    public final void showScene(Scene scene, int index) {
        // Always stores into slot 0, the one run activates, whatever index is passed.
        canvas.setScene(scene, 0);
    }

    public final void startApp() {
        if (paused) {
            canvas.pause();
        }
    }

    public final void pauseApp() {
        paused = true;
    }

    public final void destroyApp(boolean unconditional) {
    }
}
