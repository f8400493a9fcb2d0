import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.device.MutableImage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Jobs 9, 10, 11 and 17, run by CardScreen: the party's equip grid and view, the weapon list with
 * discard, the album, and the blacksmith shop (buy, sell, upgrade). One MIDlet runs for the whole
 * class: a new game is started once and the tests run in name order, each ending back on the
 * walking map. The map, menu and key helpers are ScriptEngineTest's.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CardScreenTest {
    /** Action menu, hero sub-menu, shop menu and yes/no codes (labels 40 + code). */
    static final int PARTY = 6, WEAPONS = 11, ALBUM = 13, EQUIP = 5, VIEW = 11;
    static final int BUY = 7, SELL = 8, UPGRADE = 12, YES = 16;
    /** The smith's talk script, which opens the shop. */
    static final int SMITH_TEXT = 122;

    @BeforeClass
    public static void newGame() {
        Play.start();
        ScriptEngineTest.toTitle();
        if (Game.sound != 0) {
            Play.press(Play.UP);
        }
        Play.pressUntil("the town map", Play.FIRE, ScriptEngineTest::walking, 120);
    }

    @Test
    public void a_equipOffersOnlyUsableWeaponsAndEquipsThePick() {
        int hero = 0;
        // As a script's gift does: one weapon hero 0 can use and one of another class.
        int good = Game.addWeapon(weaponFor(hero, true));
        int bad = Game.addWeapon(weaponFor(hero, false));
        assertTrue(good > 0 && bad > 0);
        ScriptEngineTest.openMenuItem(PARTY);
        Play.waitFor("the hero list", () -> live(84) != 0 && Game.cellState[live(84)] == 1, 3000);
        int list = live(84);
        for (int i = 0; i < 3 && Game.cellX[list] != hero; i++) {
            Play.press(Play.UP);
        }
        Play.press(Play.FIRE);
        ScriptEngineTest.chooseInBar(EQUIP);
        Play.press(Play.FIRE);
        int grid = grid();
        assertEquals("equip mode", 1, CardScreen.modes[grid]);
        assertEquals(hero, CardScreen.subKind[grid]);

        moveTo(grid, bad);
        Play.press(Play.FIRE);
        Play.sleep(300);
        assertEquals("a weapon of another class is refused", 1, Game.cellState[grid]);
        assertEquals(96, Game.cellType[grid]);

        moveTo(grid, good);
        Play.press(Play.FIRE);
        Play.waitFor("the equip question", () -> Game.cellType[grid] == 100 && ScriptEngineTest.activeBar() != 0, 3000);
        ScriptEngineTest.chooseInBar(YES);
        Play.press(Play.FIRE);
        Play.waitFor("the grid again", () -> live(96) == grid && Game.cellState[grid] == 1, 3000);
        assertEquals("the hero holds the new weapon", good, Game.equipped[hero]);

        Play.press(Play.RIGHT_SOFT);
        ScriptEngineTest.chooseInBar(VIEW);
        Play.press(Play.FIRE);
        Play.waitFor("the weapon view", () -> live(100) != 0 && Game.cellState[live(100)] == 32, 3000);
        assertEquals("view shows the equipped weapon", good, Game.cellX[live(100)]);
        Play.press(Play.RIGHT_SOFT);
        Play.waitFor("the hero bar", () -> live(100) == 0 && ScriptEngineTest.activeBar() != 0, 3000);
        Play.press(Play.RIGHT_SOFT);
        Play.waitFor("the hero list", () -> live(84) != 0 && Game.cellState[live(84)] == 1, 3000);
        Play.press(Play.RIGHT_SOFT);
        ScriptEngineTest.closeMenu();
    }

    @Test
    public void b_weaponListDiscardsOnlyAPricedWeapon() {
        int priced = Game.addWeapon(7);
        assertTrue(Game.weaponPrices[priced] > 0);
        int unpriced = Game.equipped[1];
        assertEquals(-1, Game.weaponPrices[unpriced]);
        ScriptEngineTest.openMenuItem(WEAPONS);
        int grid = grid();
        assertEquals("list mode", 0, CardScreen.modes[grid]);

        moveTo(grid, unpriced);
        Play.press(Play.FIRE);
        Play.waitFor("the weapon's data", () -> Game.cellType[grid] == 100 && Game.cellState[grid] == 8, 3000);
        Play.press(Play.FIRE);
        Play.sleep(300);
        assertEquals("no discard question", 8, Game.cellState[grid]);
        Play.press(Play.RIGHT_SOFT);
        Play.waitFor("the grid again", () -> Game.cellType[grid] == 96 && Game.cellState[grid] == 1, 3000);

        moveTo(grid, priced);
        Play.press(Play.FIRE);
        Play.waitFor("the weapon's data", () -> Game.cellType[grid] == 100 && Game.cellState[grid] == 8, 3000);
        Play.press(Play.FIRE);
        answerYes(grid);
        assertEquals("the weapon is gone", -1, Game.weaponIds[priced]);
        Play.press(Play.RIGHT_SOFT);
        ScriptEngineTest.closeMenu();
    }

    @Test
    public void c_albumNamesASeenWeaponAndOnlyTheTypeOfAnUnseenOne() throws Exception {
        int weapon = unseenWeapon();
        int[] unseen = hoverInAlbum(weapon);
        // As a script's gift does: the weapon is obtained, so it counts as seen.
        Game.addWeapon(weapon);
        int[] seen = hoverInAlbum(weapon);
        assertFalse("the label over a seen weapon differs", java.util.Arrays.equals(unseen, seen));
    }

    @Test
    public void d_shopBuyLowersMoneyAndAddsTheWeaponSellDoesTheReverse() {
        enterShop();
        int money = Game.money;
        int free = Game.findFreeWeaponSlot();
        ScriptEngineTest.chooseInBar(BUY);
        Play.press(Play.FIRE);
        int grid = grid();
        assertEquals("buy mode", 4, CardScreen.modes[grid]);
        // Shop cell 1 is the cheapest weapon on sale.
        int id = Game.weaponIds[49];
        int price = Game.weaponPrices[49];
        assertTrue("the new game can pay for it", price <= money);
        moveTo(grid, 1);
        Play.press(Play.FIRE);
        answerYes(grid);
        assertEquals("paid", money - price, Game.money);
        assertEquals("the weapon is in the first free slot", id, Game.weaponIds[free]);
        Play.press(Play.RIGHT_SOFT);

        ScriptEngineTest.chooseInBar(SELL);
        Play.press(Play.FIRE);
        int sell = grid();
        assertEquals("sell mode", 5, CardScreen.modes[sell]);
        moveTo(sell, free);
        Play.press(Play.FIRE);
        answerYes(sell);
        assertEquals("half the price back", money - price + price / 2, Game.money);
        assertEquals("the weapon is gone", -1, Game.weaponIds[free]);
        Play.press(Play.RIGHT_SOFT);
        leaveShop();
    }

    @Test
    public void e_upgradeUsesAPartAndRaisesTheLevel() {
        enterShop();
        int parts = Game.steps;
        int cell = Game.equipped[0];
        int level = Game.weaponLevels[cell];
        assertTrue(parts > 0 && level < Game.weaponMaxLevels[cell]);
        ScriptEngineTest.chooseInBar(UPGRADE);
        Play.press(Play.FIRE);
        int grid = grid();
        assertEquals("upgrade mode", 3, CardScreen.modes[grid]);
        moveTo(grid, cell);
        Play.press(Play.FIRE);
        Play.waitFor("the upgrade question", () -> Game.cellType[grid] == 100 && ScriptEngineTest.activeBar() != 0, 3000);
        ScriptEngineTest.chooseInBar(YES);
        Play.press(Play.FIRE);
        // The smith works for 56 frames, then the done text waits for a key.
        Play.waitFor("the upgrade done", () -> Game.cellState[grid] == 25, 10000);
        assertEquals("one level up", level + 1, Game.weaponLevels[cell]);
        assertEquals("one part used", parts - 1, Game.steps);
        Play.press(Play.FIRE);
        Play.waitFor("the grid again", () -> Game.cellType[grid] == 96 && Game.cellState[grid] == 1, 3000);
        Play.press(Play.RIGHT_SOFT);
        leaveShop();
    }

    /** The first weapon id whose class the hero can (or cannot) use at his level. */
    static int weaponFor(int hero, boolean usable) {
        for (int id = 4; id < 52; id++) {
            boolean fits = Game.weaponData[id * 27] == Game.heroElements[hero] && Game.weaponData[id * 27 + 1] <= Game.rankLevel[hero];
            if (fits == usable) {
                return id;
            }
        }
        throw new AssertionError("no such weapon");
    }

    /** Waits for the weapon grid (type 96) to take keys, and returns its node. */
    static int grid() {
        Play.waitFor("the weapon grid", () -> live(96) != 0 && Game.cellState[live(96)] == 1, 3000);
        return live(96);
    }

    /** Moves the grid cursor onto the cell: rows with up/down, then columns with left/right. */
    static void moveTo(int grid, int cell) {
        for (int i = 0; i < 16 && CardScreen.cursorRow[grid] != cell / 6; i++) {
            Play.press(CardScreen.cursorRow[grid] < cell / 6 ? Play.DOWN : Play.UP);
        }
        for (int i = 0; i < 16 && Game.cellX[grid] != cell; i++) {
            Play.press(CardScreen.cursorCol[grid] < cell % 6 ? Play.RIGHT : Play.LEFT);
        }
        assertEquals("the cursor is on the cell", cell, Game.cellX[grid]);
    }

    /** From a picked cell: answers Yes to the question, then closes the notice that follows. */
    static void answerYes(int grid) {
        Play.waitFor("the question", () -> Game.cellType[grid] == 100 && ScriptEngineTest.activeBar() != 0, 3000);
        ScriptEngineTest.chooseInBar(YES);
        Play.press(Play.FIRE);
        Play.waitFor("the notice", () -> Game.cellState[grid] == 25, 3000);
        Play.press(Play.FIRE);
        Play.waitFor("the grid again", () -> Game.cellType[grid] == 96 && Game.cellState[grid] == 1, 3000);
    }

    /** Talks to the smith in the town; his script turns the map node into the shop (type 112). */
    static void enterShop() {
        MapSceneTest.talkTo(SMITH_TEXT);
        Play.waitFor("the shop menu", () -> live(112) != 0 && Game.cellState[live(112)] == 17 && ScriptEngineTest.activeBar() != 0, 10000);
    }

    static void leaveShop() {
        Play.waitFor("the shop menu", () -> live(112) != 0 && Game.cellState[live(112)] == 17 && ScriptEngineTest.activeBar() != 0, 3000);
        Play.press(Play.RIGHT_SOFT);
        Play.waitFor("the map", ScriptEngineTest::walking, 10000);
    }

    /** A weapon not seen yet whose album picture is the first under its own centre. */
    static int unseenWeapon() {
        for (int id = 51; id > 0; id--) {
            int[] c = albumCentre(id);
            if ((Game.flags[id / 32] & 1 << id % 32) == 0 && albumHit(c[0], c[1]) == id) {
                return id;
            }
        }
        throw new AssertionError("no unseen weapon");
    }

    /** The centre of the weapon's album area, as CardScreen places it. */
    static int[] albumCentre(int id) {
        int x = Game.weaponData[id * 27 + 24] << 1;
        int y = Game.weaponData[id * 27 + 25] << 1;
        int w = Game.weaponData[id * 27 + 22] << 1;
        int h = Game.weaponData[id * 27 + 23] << 1;
        if (y + h > 224) {
            y -= y + h - 240 + 16;
        }
        return new int[] {x + w / 2, y + h / 2};
    }

    /** The first id whose album area strictly holds the point, or 0. */
    static int albumHit(int px, int py) {
        for (int i = 1; i < 52; i++) {
            int[] c = albumCentre(i);
            int w = Game.weaponData[i * 27 + 22] << 1;
            int h = Game.weaponData[i * 27 + 23] << 1;
            int x = c[0] - w / 2;
            int y = c[1] - h / 2;
            if (x < px && px < x + w && y < py && py < y + h) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Opens the album, steers the pointer onto the weapon, and returns the screen pixels of the
     * label box (drawn in the half away from the pointer); then closes the album.
     */
    static int[] hoverInAlbum(int weapon) throws Exception {
        ScriptEngineTest.openMenuItem(ALBUM);
        Play.waitFor("the album", () -> live(104) != 0 && Game.cellState[live(104)] == 1, 3000);
        int album = live(104);
        int[] c = albumCentre(weapon);
        for (int i = 0; i < 200 && albumHit(Game.cellX[album], Game.cellY[album]) != weapon; i++) {
            int dx = c[0] - Game.cellX[album];
            int dy = c[1] - Game.cellY[album];
            Play.press(Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? Play.RIGHT : Play.LEFT) : (dy > 0 ? Play.DOWN : Play.UP));
        }
        assertEquals("the pointer is on the weapon", weapon, albumHit(Game.cellX[album], Game.cellY[album]));
        Play.sleep(400);
        // The box as CardScreen.tickTooltip sizes and places it.
        int w = Game.charWidth * 9 + 8;
        int h = (Game.rowHeight << 2) + 6;
        int[] box = screen((240 - w) / 2, (120 - h) / 2 + (Game.cellY[album] < 128 ? 120 : 0), w, h);
        Play.press(Play.RIGHT_SOFT);
        ScriptEngineTest.closeMenu();
        return box;
    }

    /** What the phone's display shows in the given part of the 240x240 game area. */
    static int[] screen(int x, int y, int w, int h) throws Exception {
        Field context = Common.class.getDeclaredField("emulatorContext");
        context.setAccessible(true);
        EmulatorContext emulator = (EmulatorContext) context.get(MIDletBridge.getMicroEmulator());
        MutableImage display = emulator.getDisplayComponent().getDisplayImage();
        int[] rgb = new int[w * h];
        display.getRGB(rgb, 0, w, x + GameScreen.offsetX, y + GameScreen.offsetY, w, h);
        return rgb;
    }

    static int live(int type) {
        return ScriptEngineTest.live(type);
    }
}
