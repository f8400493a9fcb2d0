import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Job 16: the grid battle. A new game reaches the town once; each test then talks to the fighter,
 * whose script starts battle block 1 (one enemy of type 1, 15 turns, 15 exp and 7 money), and ends
 * back on the town map.
 */
public class BattleScreenTest {
    /** The fighter's talk script: `07 01 FFFF`, a battle with block 1. */
    private static final int FIGHTER = 123;
    private static final int EXP = 15;
    private static final int MONEY = 7;

    private int map;

    /** The MIDlet runs once per class: every test starts on the town map and ends there. */
    @BeforeClass
    public static void newGame() {
        Play.start();
        ScriptEngineTest.toTitle();
        Play.pressUntil("the town map", Play.FIRE, ScriptEngineTest::walking, 120);
    }

    /** Talks to the fighter; his script hands the map node to the battle. */
    private void startBattle() {
        Play.waitFor("the town map", ScriptEngineTest::walking, 60000);
        map = ScriptEngineTest.mapNode();
        MapSceneTest.talkTo(FIGHTER);
    }

    private int state() {
        return Game.cellState[map];
    }

    /** Waits for a hero's command menu (state 37) and returns the hero. */
    private int heroTurn() {
        Play.waitFor("a hero's command menu", () -> Game.cellType[map] == 128 && state() == 37 && Game.hitCount < 3, 120000);
        Play.sleep(200);
        return Game.hitCount;
    }

    /**
     * Forced by the test, not played: puts enemy 3 on a free cell of the acting hero's attack area
     * with the given HP, so the attack surely hits and its result is known.
     */
    private void placeEnemyInReach(int hp) {
        for (int row = 0; row < 6; row++) {
            for (int col = 0; col < 5; col++) {
                if ((Game.itemSlots[row][col] & 0x10) != 0 && unitAt(col, row) < 0) {
                    BattleScreen.unitX[3] = col;
                    BattleScreen.unitY[3] = row;
                    BattleScreen.hp[3] = hp;
                    return;
                }
            }
        }
        throw new AssertionError("the hero's weapon reaches no free cell");
    }

    private static int unitAt(int x, int y) {
        for (int i = 0; i < Game.cashTotal; i++) {
            if (BattleScreen.unitX[i] == x && BattleScreen.unitY[i] == y && BattleScreen.hp[i] > 0) {
                return i;
            }
        }
        return -1;
    }

    /** Menu entry 0 is move, 1 the attack, 2 guard. */
    private void choose(int entry) {
        Play.press(Play.RIGHT, entry);
        Play.press(Play.FIRE);
    }

    @Test
    public void aWonBattleGivesExpAndMoneyAndReturnsToTheMap() {
        startBattle();
        int money = Game.money;
        int[] exp = Game.rankExp.clone();
        heroTurn();
        placeEnemyInReach(1);
        choose(1);
        Play.waitFor("the victory", () -> state() >= 144 && state() <= 151, 20000);
        Play.waitFor("the map again", () -> Game.cellType[map] == 48 && state() == 16, 60000);
        assertEquals("money", money + MONEY, Game.money);
        int alive = 0;
        for (int hero = 0; hero < 3; hero++) {
            if (BattleScreen.hp[hero] > 0) {
                alive++;
            }
        }
        for (int hero = 0; hero < 3; hero++) {
            assertEquals("exp of hero " + hero, exp[hero] + (BattleScreen.hp[hero] > 0 ? EXP / alive : 0), Game.rankExp[hero]);
        }
    }

    @Test
    public void runningOutOfTurnsLosesWithoutRewards() {
        startBattle();
        int money = Game.money;
        int[] exp = Game.rankExp.clone();
        heroTurn();
        // Forced by the test: the last turn, so the round ends with the counter at 0.
        Game.bestScore = 1;
        while (true) {
            Play.waitFor("a hero's turn or the time-up line",
                    () -> state() == 73 || state() == 164 || state() == 168
                            || state() == 37 && Game.hitCount < 3, 120000);
            if (state() != 37) {
                break;
            }
            Play.sleep(200);
            choose(2);
            Play.waitFor("the guard", () -> state() != 37, 5000);
        }
        assertEquals(TextTable.getPrimary(27), Game.menuLabels[3]);
        Play.waitFor("the map again", () -> Game.cellType[map] == 48 && state() == 16, 60000);
        assertEquals("money", money, Game.money);
        for (int hero = 0; hero < 3; hero++) {
            assertEquals("exp of hero " + hero, exp[hero], Game.rankExp[hero]);
        }
    }

    @Test
    public void anAttackLowersTheTargetsHpByTheWeaponAndStats() {
        startBattle();
        int hero = heroTurn();
        placeEnemyInReach(999);
        int slot = Game.equipped[hero];
        int kind = Game.weaponKinds[slot];
        assertTrue("the hero's weapon deals damage", kind == 0 || kind == 1);
        // Kind 0: base + (level - 1) * power, once. Kind 1: base, level * power times.
        int level = Game.weaponLevels[slot];
        int damage = kind == 0 ? Game.weaponBase[slot] + (level - 1) * Game.weaponPowers[slot] : Game.weaponBase[slot];
        int hits = kind == 0 ? 1 : level * Game.weaponPowers[slot];
        int attack = Game.weaponElements[slot];
        int defence = Game.scriptData[23 * BattleScreen.unitTypes[3] + 2];
        if ((attack + 1) % 3 == defence) {
            damage = damage * 13 / 10;
        } else if ((defence + 1) % 3 == attack) {
            damage = damage * 7 / 10;
        }
        if ((BattleScreen.statusFlags[3] & 0x80) != 0) {
            damage /= 2;
        }
        damage = Math.max(1, Math.min(999, damage));
        choose(1);
        Play.waitFor("the attack's end", () -> state() == 101 || state() == 105 || state() == 140, 30000);
        assertEquals(Math.max(0, 999 - hits * damage), BattleScreen.hp[3]);
        // Flee (menu entry 5 outside the last stage) back to the map.
        heroTurn();
        choose(5);
        Play.waitFor("the map again", () -> Game.cellType[map] == 48 && state() == 16, 60000);
    }
}
