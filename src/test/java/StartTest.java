import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Job 1: the MIDlet loads its data and reaches the prologue with no error form. */
public class StartTest {
    @Test
    public void startReachesThePrologue() {
        Play.start();
        Play.waitFor("the prologue scroll", () -> Play.node(8) != 0 && Game.cellState[Play.node(8)] == 8, 60000);
        assertEquals("the load list has run out", null, Game.screenBuf);
        assertEquals("the first run created the record store", 4, Game.flag);
    }
}
