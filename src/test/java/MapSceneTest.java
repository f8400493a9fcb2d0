import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * Jobs 1, 3, 4, 15 and 18 as MapScene runs them. The MIDlet is started once for the class and the
 * tests play on from one another in name order: title, Continue, New game, maze, ending.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapSceneTest {
    /** The node that runs the loader, the title and then the map. */
    private static int main;

    @BeforeClass
    public static void startTheMidlet() {
        Play.start();
    }

    @Test
    public void step1_startReachesTheTitle() {
        Play.waitFor("the prologue", () -> Play.node(8) != 0 && Game.cellState[Play.node(8)] == 8, 60000);
        main = Play.node(8);
        Play.pressUntil("the title menu", Play.FIRE, () -> Game.cellState[main] == 16, 3);
        assertEquals(1, Game.screenMode);
        for (int id = 128; id < 132; id++) {
            assertNotNull("title menu text " + id, TextTable.getPrimary(id));
        }
    }

    @Test
    public void step2_continueIsRefusedWithoutASave() {
        assertEquals("no save yet", 0, Game.sound);
        Play.press(Play.DOWN);
        assertEquals("the cursor is on Continue", 1, MapScene.taskChoice[main]);
        Play.press(Play.FIRE);
        Play.sleep(1000);
        assertEquals("still the title menu", 16, Game.cellState[main]);
        assertEquals(8, Game.cellType[main]);
        Play.press(Play.UP);
        assertEquals("the cursor is on New game", 0, MapScene.taskChoice[main]);
    }

    @Test
    public void step3_newGameReachesTheMapWithWeapons1To3() {
        Play.press(Play.FIRE);
        Play.waitFor("the story", () -> Game.cellState[main] == 25, 5000);
        Play.pressUntil("the map node", Play.FIRE, () -> Game.cellType[main] == 48, 5);
        assertEquals("town", 0, Game.level);
        assertEquals(0, Game.hp);
        assertEquals(1, Game.sound);
        for (int hero = 0; hero < 3; hero++) {
            assertEquals("hero " + hero + " holds weapon " + (hero + 1), hero + 1, Game.monsterIds[Game.equipped[hero]]);
        }
    }

    @Test
    public void step4_mazeBuildMarksStartAndGoalThenHandsOverToTheMap() {
        // As a door into dungeon stage 1 does: the map node turns into the maze builder (type 24).
        handOver(24, 1, 0);
        Play.waitFor("the maze drawing", () -> Game.cellState[main] == 1 || Game.cellState[main] >= 4, 5000);
        Play.pressUntil("the maze build ends", Play.FIRE, () -> Game.cellType[main] == 48, 5);
        int starts = 0;
        int goals = 0;
        for (int row = 0; row < 8; row++) {
            for (int col = 0; col < 8; col++) {
                if ((Game.tileMap[row][col] & 0x10) != 0) {
                    starts++;
                    assertEquals("player at the start tile x", (col << 4) + 8 << 3, Game.gold);
                    assertEquals("player at the start tile y", (row << 4) + 8 + 2 << 3, Game.exp);
                }
                if ((Game.tileMap[row][col] & 0x20) != 0) {
                    goals++;
                    assertEquals((col << 4) + 8 << 3, Game.dirX);
                    assertEquals((row << 4) + 8 + 2 << 3, Game.dirY);
                }
            }
        }
        assertEquals("one start", 1, starts);
        assertEquals("one goal", 1, goals);
    }

    @Test
    public void step5_endingScrollReturnsToTheTown() {
        // As the ending script does: stage 0, room 0, then the ending (type 16).
        handOver(16, 0, 0);
        Play.waitFor("the ending scroll", () -> Game.cellState[main] == 2, 10000);
        Game.canvas.keyPressed(Play.FIRE);
        try {
            Play.waitFor("the town", () -> Game.cellType[main] == 48, 60000);
        } finally {
            Game.canvas.keyReleased(Play.FIRE);
        }
        assertEquals("town", 0, Game.level);
    }

    /**
     * Gives the map node to another handler with state 0, as ScriptEngine's stepMenu states 40 and
     * 48 do: the map's own nodes are told to go (field 24 = 2), then the stage, room and type are
     * set. State 1000 is one that no handler acts on, so the game thread never sees a half-made
     * change.
     */
    private static void handOver(int type, int stage, int room) {
        Play.waitFor("the map", () -> Game.cellType[main] == 48 && Game.screenBuf == null, 10000);
        Play.sleep(500);
        Game.cellState[main] = 1000;
        Game.screenMode = 0;
        Game.setBits(main + 1572864, 2);
        Play.sleep(400);
        Game.level = stage;
        Game.hp = room;
        Game.cellType[main] = type;
        Play.sleep(200);
        Game.cellState[main] = 0;
    }
}
