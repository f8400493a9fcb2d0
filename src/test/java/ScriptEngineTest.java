import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.Headless;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * Jobs 6, 7, 8, 12, 13 and 14, run by ScriptEngine: walk the field map, talk, the action menu,
 * options, save and quit to the title. One MIDlet runs for the whole class: a new game is started
 * once and the tests run in name order, each ending back on the walking map (the last one at the
 * title).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptEngineTest {
    /** Codes of the action menu items (labels 40 + code). */
    static final int SAVE = 14, QUIT = 24, OPTIONS = 2, VOLUME = 15, YES = 16, NO = 17;

    @BeforeClass
    public static void newGame() throws Exception {
        start(Files.createTempDirectory("scriptengine").toFile());
        toTitle();
        assertEquals("no save yet", 0, Game.sound);
        Play.pressUntil("the town map", Play.FIRE, ScriptEngineTest::walking, 120);
        assertEquals("a new game starts in the town", 0, Game.stage);
    }

    /**
     * The record store is a file store in a home folder of this class's own, so a restarted MIDlet
     * (a second JVM given the same home) finds the save and nothing leaks into other tests.
     */
    static File home;

    @AfterClass
    public static void dropHome() {
        delete(home);
        // The synthesizer and the preferences write into the home again as the JVM ends.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> delete(home)));
    }

    static void delete(File f) {
        File[] inside = f.listFiles();
        if (inside != null) {
            for (File g : inside) {
                delete(g);
            }
        }
        f.delete();
    }

    /** As Play.start, but with the file record store under the given home. */
    static void start(File homeFolder) {
        home = homeFolder;
        System.setProperty("user.home", home.getPath());
        Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "--resizableDevice", "240", "320", "MAKEN_PH3"});
        Play.waitFor("the game canvas", () -> Game.canvas != null, 20000);
    }

    @Test
    public void a_stepMovesOneTileAndAWallBlocks() {
        int[] keys = {Play.LEFT, Play.UP, Play.RIGHT, Play.DOWN};
        int[] dx = {-8, 0, 8, 0};
        int[] dy = {0, -8, 0, 8};
        boolean moved = false;
        boolean blocked = false;
        for (int d = 0; d < 4 && !(moved && blocked); d++) {
            for (int i = 0; i < 40; i++) {
                int x = Game.playerX;
                int y = Game.playerY;
                if (inDoor(x + dx[d], y + dy[d])) {
                    break;
                }
                if (!step(keys[d])) {
                    // Nothing happened: a wall, a solid object or the map edge is in the way.
                    assertEquals(x, Game.playerX);
                    assertEquals(y, Game.playerY);
                    blocked = true;
                    break;
                }
                assertEquals("one tile", x + dx[d], Game.playerX);
                assertEquals("one tile", y + dy[d], Game.playerY);
                moved = true;
            }
        }
        assertTrue("a step moved the player", moved);
        assertTrue("something blocked the player", blocked);
        assertTrue(walking());
    }

    @Test
    public void b_talkingToAnObjectShowsItsText() throws Exception {
        int obj = -1;
        for (int i = 0; Game.objKind[i] != -1 && obj < 0; i++) {
            if (Game.objKind[i] == 0 && Game.objTextId[i] >= 0 && active(i) && scriptOffset(Game.objTextId[i]) > 0) {
                obj = i;
            }
        }
        assertTrue("the town has an object with a script", obj >= 0);
        int found = standBelow(obj);
        Play.press(Play.FIRE);
        Play.waitFor("the text window", () -> live(36) != 0 && live(56) != 0 && Game.cellState[live(56)] == 13, 3000);
        assertEquals("the object's text", firstRow(Game.objTextId[found]), Game.menuLabels[0]);
        Play.pressUntil("the map again", Play.FIRE, ScriptEngineTest::walking, 20);
        assertEquals("the window closed", 0, live(56));
    }

    @Test
    public void c_volumeOptionChangesTheLevel() {
        openMenuItem(OPTIONS);
        Play.waitFor("the options list", () -> live(80) != 0, 3000);
        int options = live(80);
        chooseInBar(VOLUME);
        Play.press(Play.FIRE);
        Play.waitFor("the volume bar", () -> Game.cellState[options] == 137 && activeBar() != 0, 3000);
        int volume = Game.volumeSetting;
        int level = Game.stage;
        Play.press(volume < 5 ? Play.RIGHT : Play.LEFT);
        assertEquals("the volume level changed", volume < 5 ? volume + 1 : volume - 1, Game.volumeSetting);
        assertEquals("the dungeon stage did not", level, Game.stage);
        Play.press(Play.FIRE);
        Play.waitFor("the options list", () -> Game.cellState[options] == 1 && activeBar() != 0, 3000);
        Play.press(Play.RIGHT_SOFT);
        closeMenu();
    }

    @Test
    public void d_saveThenContinueInARestartedMidlet() throws Exception {
        for (int key : new int[] {Play.DOWN, Play.RIGHT, Play.UP, Play.LEFT}) {
            if (!inDoor(Game.playerX + (key == Play.RIGHT ? 8 : key == Play.LEFT ? -8 : 0), Game.playerY + (key == Play.DOWN ? 8 : key == Play.UP ? -8 : 0)) && step(key)) {
                break;
            }
        }
        String expected = place() + " " + party();
        openMenuItem(SAVE);
        chooseInBar(YES);
        Play.press(Play.FIRE);
        int map = mapNode();
        Play.waitFor("the action menu again", () -> Game.cellState[map] == 57 && activeBar() != 0, 3000);
        closeMenu();

        // A second JVM is a restarted MIDlet; it reads the same record store.
        Process child = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-Duser.home=" + home.getPath(), "-cp", System.getProperty("java.class.path"), "ScriptEngineTest$Continue")
                .redirectErrorStream(true).start();
        String found = null;
        StringBuffer log = new StringBuffer();
        BufferedReader out = new BufferedReader(new InputStreamReader(child.getInputStream(), "UTF-8"));
        for (String line; (line = out.readLine()) != null;) {
            if (line.startsWith("RESTORED ")) {
                found = line.substring(9);
            } else if (line.contains("Error") || line.contains("error")) {
                log.append(line).append('\n');
            }
        }
        child.waitFor();
        if (found == null) {
            System.err.println(log);
        }
        assertEquals("place and party after Continue", expected, found);
    }

    @Test
    public void e_quitReturnsToTheTitle() {
        openMenuItem(QUIT);
        chooseInBar(YES);
        Play.press(Play.FIRE);
        int map = mapNode();
        // "Save first?": No.
        Play.waitFor("the save question", () -> Game.cellState[map] == 123 && activeBar() != 0, 3000);
        chooseInBar(NO);
        Play.press(Play.FIRE);
        Play.waitFor("the title scene", () -> Game.cellType[map] == 8 && (Game.cellState[map] == 8 || Game.cellState[map] == 16), 20000);
        if (Game.cellState[map] == 8) {
            Play.press(Play.FIRE);
        }
        Play.waitFor("the title menu", () -> Game.cellType[map] == 8 && Game.cellState[map] == 16, 5000);
    }

    /** The restarted MIDlet: Continue from the title, then print the place and party. */
    public static final class Continue {
        public static void main(String[] args) {
            try {
                start(new File(System.getProperty("user.home")));
                toTitle();
                assertNotEquals("a save exists", 0, Game.sound);
                Play.pressUntil("the saved map", Play.FIRE, ScriptEngineTest::walking, 120);
                System.out.println("RESTORED " + place() + " " + party());
            } catch (Throwable t) {
                t.printStackTrace();
            } finally {
                // The game thread never ends by itself.
                System.exit(0);
            }
        }
    }

    static void toTitle() {
        Play.waitFor("the prologue", () -> live(8) != 0, 60000);
        Play.pressUntil("the title", Play.FIRE, () -> live(8) != 0 && Game.cellState[live(8)] == 16, 40);
    }

    static String place() {
        return "level=" + Game.stage + " room=" + Game.room + " x=" + Game.playerX + " y=" + Game.playerY;
    }

    static String party() {
        StringBuffer s = new StringBuffer("money=" + Game.money);
        for (int i = 0; i < 3; i++) {
            s.append(" hero" + i + "=" + Game.rankLevel[i] + "/" + Game.rankExp[i] + "/" + Game.weaponIds[Game.equipped[i]]);
        }
        s.append(" weapons=");
        for (int i = 0; i < 48; i++) {
            s.append(Game.weaponIds[i]).append(',');
        }
        return s.toString();
    }

    /** The field-map node, which runs as type 48 while walking and 52 while a menu or talk runs. */
    static int mapNode() {
        int n = live(48);
        return n != 0 ? n : live(52);
    }

    static boolean walking() {
        int n = live(48);
        return n != 0 && Game.cellState[n] == 16 && Game.playerX == Game.moveTargetX && Game.playerY == Game.moveTargetY;
    }

    /**
     * Holds a direction until the target tile changes or three frames pass, so at most one step is
     * taken. Returns whether the player moved.
     */
    static boolean step(int key) {
        int x = Game.playerX;
        int y = Game.playerY;
        Game.canvas.keyPressed(key);
        long end = System.currentTimeMillis() + 300;
        while ((Game.moveTargetX == x && Game.moveTargetY == y) && System.currentTimeMillis() < end) {
            Play.sleep(5);
        }
        Game.canvas.keyReleased(key);
        Play.waitFor("the step to end", () -> walking() || live(56) != 0, 2000);
        // Bumping a solid object with a script shows its text; that step is blocked too.
        Play.pressUntil("the map again", Play.FIRE, ScriptEngineTest::walking, 20);
        return Game.playerX != x || Game.playerY != y;
    }

    /** Opens the action menu and picks the item with the given code. */
    static void openMenuItem(int code) {
        assertTrue(walking());
        Play.press(Play.RIGHT_SOFT);
        chooseInBar(code);
        Play.press(Play.FIRE);
    }

    /** Moves the cursor of the bottom bar that waits for input onto the given code. */
    static void chooseInBar(int code) {
        Play.waitFor("a bar", () -> activeBar() != 0, 3000);
        int bar = activeBar();
        for (int i = 0; i < 10 && Game.spriteRefs[bar][Game.cellX[bar]] != code; i++) {
            Play.press(Play.RIGHT);
        }
        assertEquals("the bar shows the item", code, Game.spriteRefs[bar][Game.cellX[bar]]);
    }

    /** The newest bottom bar (type 76) that waits for a key, or 0. */
    static int activeBar() {
        int[] nodes = liveNodes();
        for (int i = nodes.length - 1; i >= 0; i--) {
            if (Game.cellType[nodes[i]] == 76 && Game.cellState[nodes[i]] == 1) {
                return nodes[i];
            }
        }
        return 0;
    }

    static void closeMenu() {
        Play.waitFor("the action menu", () -> activeBar() != 0, 3000);
        Play.press(Play.RIGHT_SOFT);
        Play.waitFor("the map", ScriptEngineTest::walking, 3000);
    }

    /** Whether (x, y) lies in the box of an active door. */
    static boolean inDoor(int x, int y) {
        for (int i = 0; Game.objKind[i] != -1; i++) {
            int mx = (Game.objTileX[i] << 3) + Game.objBoxX[i];
            int my = (Game.objTileY[i] << 3) + Game.objBoxY[i];
            if (Game.objKind[i] == 1 && active(i) && mx <= x && x < mx + Game.objBoxW[i] && my <= y && y < my + Game.objBoxH[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Puts the player just below the object's box, facing up, and returns the object that the
     * examine probe (x - 8, y - 24, 16, 16) meets first: the one the game talks to.
     */
    static int standBelow(int obj) {
        int top = (Game.objTileY[obj] << 3) + Game.objBoxY[obj];
        int left = (Game.objTileX[obj] << 3) + Game.objBoxX[obj];
        int x = (left + Game.objBoxW[obj] / 2 + 4) & ~7;
        int y = ((top + Game.objBoxH[obj] + 7) & ~7) + 8;
        int found = 0;
        while (!(Game.objKind[found] == 0 && active(found) && overlaps(found, x - 8, y - 24, 16, 16))) {
            found++;
        }
        Game.moveTargetX = x;
        Game.moveTargetY = y;
        Game.playerX = x;
        Game.playerY = y;
        Game.facing = 0;
        Play.sleep(300);
        return found;
    }

    static boolean overlaps(int i, int x, int y, int w, int h) {
        int mx = (Game.objTileX[i] << 3) + Game.objBoxX[i];
        int my = (Game.objTileY[i] << 3) + Game.objBoxY[i];
        return x + w > mx && mx + Game.objBoxW[i] > x && y + h > my && my + Game.objBoxH[i] > y;
    }

    /**
     * The first window row of a script: its talk.bin text cut at 5 characters when the id has one,
     * otherwise the glyphs up to the first row or page break.
     */
    static String firstRow(int id) throws Exception {
        int[] textIds = (int[]) field(ScriptEngine.class, "textIds").get(field(Game.class, "scriptEngine").get(null));
        for (int k = 0; k < textIds.length; k++) {
            if (textIds[k] == id) {
                String text = TextTable.getSecondary(k);
                return text.substring(0, Math.min(5, text.length()));
            }
        }
        StringBuffer row = new StringBuffer();
        for (int p = scriptOffset(id);; p++) {
            int op = Game.scriptBytes[p] & 0xff;
            if (op < 15) {
                assertTrue("the script starts with its text", op <= 2);
                return row.toString();
            }
            int g = op == 15 ? 240 + (Game.scriptBytes[++p] & 0xff) : op - 16;
            int at = Game.textBase + g * 2;
            row.append(new String(Game.scriptBytes, Game.scriptBytes[at] != 0 ? at : at + 1, Game.scriptBytes[at] != 0 ? 2 : 1));
        }
    }

    /** The first live node of the given type, or 0; freed nodes keep their type, so Play.node may see them. */
    static int live(int type) {
        for (int n : liveNodes()) {
            if (Game.cellType[n] == type) {
                return n;
            }
        }
        return 0;
    }

    /** The nodes of lists 0 to 7 in update order, read from Game's private list links. */
    static int[] liveNodes() {
        try {
            int[] head = (int[]) field(Game.class, "headLinks").get(null);
            int[] next = (int[]) field(Game.class, "linkNext").get(null);
            int[] found = new int[64];
            int count = 0;
            for (int list = 0; list < 8; list++) {
                for (int n = head[list]; n < 65 && count < 64; n = next[n]) {
                    found[count++] = n;
                }
            }
            return java.util.Arrays.copyOf(found, count);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static boolean active(int i) {
        int on = Game.objOnFlag[i];
        int off = Game.objOffFlag[i];
        return (on < 0 || (Game.items[on / 32] & 1 << (on & 31)) != 0) && (off < 0 || (Game.items[off / 32] & 1 << (off & 31)) == 0);
    }

    static int scriptOffset(int id) {
        for (int i = 2; i < Game.textBase; i += 4) {
            if (Game.readScriptShort(i) == id) {
                return Game.readScriptShort(i + 2);
            }
        }
        return 0;
    }

    static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
