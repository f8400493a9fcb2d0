import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Job 1: the MIDlet loads its data and reaches the prologue with no error form. */
public class StartTest {
    @BeforeClass
    public static void start() {
        Play.start();
    }

    @Test
    public void startReachesThePrologue() {
        Play.waitFor("the prologue scroll", () -> Play.node(8) != 0 && Game.cellState[Play.node(8)] == 8, 60000);
        assertEquals("the load list has run out", null, Game.screenBuf);
        assertEquals("the first run created the record store", 4, Game.flag);
    }

    /** Codes 1 to 12 are a phone's own key codes; 9 to 12 have no key bit and are ignored. */
    @Test
    public void keyCodes9To12AreIgnored() {
        for (int code = 9; code <= 12; code++) {
            Game.canvas.keyPressed(code);
            Game.canvas.keyReleased(code);
        }
        assertEquals("no key held", 0, Game.canvas.pollKeys());
    }
}
