import java.lang.reflect.Field;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Rules of Game that every scene rests on: the draw list and the rank levels. */
public class GameTest {
    /** A frame may queue 64 entries, indices 9 to 72; the walk meets them all in priority order. */
    @Test
    public void aFullDrawListKeepsEveryEntryInPriorityOrder() throws Exception {
        int[] next = (int[]) field("drawNext").get(null);
        // The anchors as each frame sets them: 8 links to 7, and so on down to 1, which ends the walk.
        for (int k = 1; k < 9; k++) {
            next[k] = k - 1;
        }
        field("drawCount").setInt(null, 9);
        for (int i = 0; i < 64; i++) {
            assertFalse("entry " + i + " queued", Game.queueDrawNode(i + 1, 0, i, 8));
        }
        assertTrue("the list is full", Game.queueDrawNode(65, 0, 64, 8));
        // Each entry holds node << 18 | type << 10 | next, as the paint walk reads it.
        int entry = next[1];
        for (int node = 1; node <= 64; node++) {
            assertEquals("node in place " + node, node, next[entry] >> 18);
            assertEquals("type of node " + node, 8, next[entry] >> 10 & 0xFF);
            entry = next[entry] & 0x3FF;
        }
        assertEquals("the walk ends after the last entry", 0, entry);
    }

    /** Exp stops at 99999, which is also the need of level 30, the top level. */
    @Test
    public void expAtTheCapRaisesARankToLevel30AndNoFurther() {
        Game.rankLevel[0] = 1;
        Game.updateRank(0);
        assertTrue(Game.addExp(0, 200000));
        assertEquals(30, Game.rankLevel[0]);
        assertEquals(99999, Game.rankExp[0]);
    }

    private static Field field(String name) throws Exception {
        Field f = Game.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
