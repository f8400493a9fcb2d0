/*
 * Drives the game from launch to the title menu once, then inspects sound state through reflection
 * on the private players and volume fields of SoundManager and the thresholds table of Game. Both
 * tests first wait up to five seconds for the player in slot 0 to reach STARTED, so each check
 * runs only once the title music is playing.
 */
import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Job 19: the title's music plays from its MIDI file, at the level of the volume setting. */
public class SoundTest {
    @BeforeClass
    public static void toTitle() {
        Play.start();
        // Node 8 is nonzero once its cell exists; state 8 there marks the prologue, and the fire
        // press moves it to state 16, the title menu.
        Play.waitFor("the prologue scroll", () -> Play.node(8) != 0 && Game.cellState[Play.node(8)] == 8, 60000);
        Play.press(Play.FIRE);
        Play.waitFor("the title menu", () -> Game.cellState[Play.node(8)] == 16, 10000);
    }

    @Test
    public void theTitleMusicPlaysAtTheSetVolume() throws Exception {
        Player[] players = (Player[]) field("players").get(null);
        Play.waitFor("the title music started", () -> players[0] != null && players[0].getState() == Player.STARTED, 5000);
        int[] thresholds = (int[]) thresholds();
        // A zero threshold would let the equality below pass even with no volume applied, so the
        // level must first be positive.
        assertTrue(thresholds[Game.volumeSetting] > 0);
        assertEquals("the level of volume setting " + Game.volumeSetting, thresholds[Game.volumeSetting], field("volume").getInt(null));
    }

    /** Slot 0 holds the title music; slot 3, for effects, is still empty. */
    @Test
    public void aMissingTrackLeavesItsSlotEmptyAndSilent() throws Exception {
        Player[] players = (Player[]) field("players").get(null);
        Play.waitFor("the title music started", () -> players[0] != null && players[0].getState() == Player.STARTED, 5000);
        assertFalse("the effect slot is not playing", SoundManager.isReady(3));
        // Loading a file that does not exist into slot 3 and then playing it must not throw or
        // disturb slot 0.
        new SoundManager().loadTrack(3, "/SE99.mid");
        SoundManager.play(3, 1);
        assertNull("a file that is not there leaves the slot empty", players[3]);
        assertTrue("the title music plays on", SoundManager.isReady(0));
    }

    private static int[] thresholds() throws Exception {
        Field f = Game.class.getDeclaredField("thresholds");
        f.setAccessible(true);
        return (int[]) f.get(null);
    }

    /**
     * Callers read the returned field with null as the instance, so it must be a static field.
     */
    private static Field field(String name) throws Exception {
        Field f = SoundManager.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
