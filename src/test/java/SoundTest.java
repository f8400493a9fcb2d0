import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 19: the title's music plays from its MIDI file, at the level of the volume setting. */
public class SoundTest {
    @Test
    public void theTitleMusicPlaysAtTheSetVolume() throws Exception {
        Play.start();
        Play.waitFor("the prologue scroll", () -> Play.node(8) != 0 && Game.cellState[Play.node(8)] == 8, 60000);
        Play.press(Play.FIRE);
        Play.waitFor("the title menu", () -> Game.cellState[Play.node(8)] == 16, 10000);
        Player[] players = (Player[]) field("players").get(null);
        Play.waitFor("the title music started", () -> players[0] != null && players[0].getState() == Player.STARTED, 5000);
        int[] thresholds = (int[]) thresholds();
        assertTrue(thresholds[Game.stage] > 0);
        assertEquals("the level of volume setting " + Game.stage, thresholds[Game.stage], field("volume").getInt(null));
    }

    private static int[] thresholds() throws Exception {
        Field f = Game.class.getDeclaredField("thresholds");
        f.setAccessible(true);
        return (int[]) f.get(null);
    }

    private static Field field(String name) throws Exception {
        Field f = SoundManager.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
