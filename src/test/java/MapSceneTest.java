import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Jobs 1, 3, 4, 15 and 18 as MapScene runs them. The MIDlet is started once for the class and the
 * tests play on from one another in name order: title, Continue, New game, ending, maze.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapSceneTest {
    /** The ending stone's talk script, which ends with the ending scroll (`0E 00`). */
    static final int ENDING_STONE = 124;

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
        assertEquals("town", 0, Game.stage);
        assertEquals(0, Game.room);
        assertEquals(1, Game.sound);
        for (int hero = 0; hero < 3; hero++) {
            assertEquals("hero " + hero + " holds weapon " + (hero + 1), hero + 1, Game.weaponIds[Game.equipped[hero]]);
        }
    }

    @Test
    public void step4_theEndingStoneRunsTheEndingScrollBackToTheTown() {
        Play.waitFor("the town map", ScriptEngineTest::walking, 10000);
        talkTo(ENDING_STONE);
        Play.waitFor("the ending scroll", () -> Game.cellType[main] == 16 && Game.cellState[main] == 2, 10000);
        Game.canvas.keyPressed(Play.FIRE);
        try {
            Play.waitFor("the town", () -> Game.cellType[main] == 48, 60000);
        } finally {
            Game.canvas.keyReleased(Play.FIRE);
        }
        assertEquals("town", 0, Game.stage);
        // Flag 255 makes the title show the cleared logo.
        assertTrue("the game is marked cleared", (Game.items[7] & 0x80000000) != 0);
    }

    @Test
    public void step5_theDoorBuildsTheMazeWithStartAndGoalThenHandsOverToTheMap() {
        // From the town's start, straight up into the door to dungeon stage 1.
        Play.waitFor("the town map", ScriptEngineTest::walking, 10000);
        while (!ScriptEngineTest.inDoor(Game.playerX, Game.playerY - 8)) {
            assertTrue("a step up", ScriptEngineTest.step(Play.UP));
        }
        Play.press(Play.UP);
        Play.waitFor("the maze drawing", () -> Game.cellType[main] == 24 && (Game.cellState[main] == 1 || Game.cellState[main] >= 4), 5000);
        Play.pressUntil("the maze build ends", Play.FIRE, () -> Game.cellType[main] == 48, 5);
        assertEquals("dungeon stage 1", 1, Game.stage);
        int starts = 0;
        int goals = 0;
        for (int row = 0; row < 8; row++) {
            for (int col = 0; col < 8; col++) {
                if ((Game.blockLayout[row][col] & 0x10) != 0) {
                    starts++;
                    assertEquals("player at the start tile x", (col << 4) + 8 << 3, Game.playerX);
                    assertEquals("player at the start tile y", (row << 4) + 8 + 2 << 3, Game.playerY);
                }
                if ((Game.blockLayout[row][col] & 0x20) != 0) {
                    goals++;
                    assertEquals((col << 4) + 8 << 3, Game.mazeGoalX);
                    assertEquals((row << 4) + 8 + 2 << 3, Game.mazeGoalY);
                }
            }
        }
        assertEquals("one start", 1, starts);
        assertEquals("one goal", 1, goals);
    }

    /**
     * Stands the player below the town object with the given script, facing it, and talks: 5 opens
     * its one-page text and one more 5 closes it, so the script's result follows.
     */
    static void talkTo(int script) {
        int obj = 0;
        while (!(Game.objKind[obj] == 0 && Game.objTextId[obj] == script)) {
            obj++;
        }
        assertEquals("the probe meets the object first", obj, ScriptEngineTest.standBelow(obj));
        Play.press(Play.FIRE);
        Play.waitFor("the text", () -> ScriptEngineTest.live(56) != 0 && Game.cellState[ScriptEngineTest.live(56)] == 13, 3000);
        Play.press(Play.FIRE);
    }
}
