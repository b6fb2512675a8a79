package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Battles as a player fights them: the chaser on scene 2 starts one, attacks win it with
 * experience, gold and a level up; the damage, skill and level rules; escape; and lost battles.
 * The tests run in order.
 */
@org.junit.FixMethodOrder(org.junit.runners.MethodSorters.NAME_ASCENDING)
public class BattleTest {

    private static Game game;
    private static PlayerScreen screen;

    @BeforeClass
    public static void start() throws Exception {
        game = Emulator.newGame();
        screen = game.playerScreen;
    }

    /**
     * Members of the battle screen: the two party members at 0 and 1, enemies from 2 on.
     */
    private static PlayerRecord record(int index) {
        return (PlayerRecord) screen.members.elementAt(index);
    }

    /**
     * Read from the engine's party rather than the screen, so it still works once the map is back.
     */
    private static PlayerRecord hero() {
        return (PlayerRecord) game.scriptEngine.partyMembers.elementAt(0);
    }

    /**
     * Requiring the map hidden as well keeps the wait from ending on the map while the phase still
     * holds a value from the last battle.
     */
    private static void waitForPhase(int phase) throws Exception {
        Emulator.waitFor(() -> screen.phase == phase && !game.map.visible, 8000);
        // the switch of state ends on this tick
        Thread.sleep(2 * Game.TICK);
    }

    /** Fights with attacks on the first enemy standing until the battle ends. */
    private static void attackUntilTheEnd() throws Exception {
        // After 20 s the loop just returns, and the assertions that follow fail instead of
        // hanging.
        long end = System.currentTimeMillis() + 20000;
        while (screen.phase != PlayerScreen.RESULT && System.currentTimeMillis() < end) {
            // FIRE picks the first command in CHOOSE and the first target in TARGET; other phases
            // are left to play out.
            if (screen.phase == PlayerScreen.CHOOSE || screen.phase == PlayerScreen.TARGET) {
                Emulator.press(Emulator.FIRE);
            } else {
                Thread.sleep(50);
            }
        }
    }

    private static void backToTheMap() throws Exception {
        Emulator.closeMessages(game);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(() -> game.map.visible, 5000);
    }

    @Test
    public void a_touchingTheChaserStartsABattleThatAttacksWin() throws Exception {
        synchronized (game) {
            // Set under the game's lock; one step right from here leads onto map 2, as the wait
            // below expects.
            game.map.player.setPosition(408, 408, (byte) 1);
        }
        Emulator.walk(Emulator.RIGHT, 1);
        Emulator.waitFor(() -> game.map.mapId == 2 && game.map.playerControl, 5000);
        Emulator.settle(game);
        synchronized (game) {
            // The chaser, sprite 2, goes one 24 px cell above the player, so the touch starts the
            // battle.
            game.map.player.setPosition(144, 120, (byte) 0);
            game.map.findSpriteById(2).setPosition(144, 96, (byte) 2);
        }
        waitForPhase(PlayerScreen.CHOOSE);
        assertEquals("the party, then one or two enemies", true, screen.members.size() == 3 || screen.members.size() == 4);
        assertTrue(record(2).enemy && record(2).id == 1);
        int gold = game.scriptEngine.gold;
        attackUntilTheEnd();
        assertEquals(GameUtil.messages[14], screen.result[0]);
        // One enemy gives 15 gold, two give 40.
        int enemyGold = screen.members.size() == 3 ? 15 : 40;
        assertEquals(gold + enemyGold, game.scriptEngine.gold);
        assertEquals(2, hero().stats[0]);
        assertEquals("100 + 20", 120, hero().stats[2]);
        assertEquals("勇者升到了2级！", screen.result[2]);
        assertEquals("the level 2 reward", 13, hero().skills.values[0]);
        backToTheMap();
        assertEquals(2, game.map.mapId);
        synchronized (game) {
            // out of the chaser's reach for the scripted battles that follow
            game.map.player.setPosition(48, 312, (byte) 0);
        }
    }

    @Test
    public void b_damageSkillsEscapeRefusalAndLevelsFollowTheRules() throws Exception {
        // Command 70 starts a scripted battle; a second argument of 0 refuses escape, while test
        // c's 1 allows it.
        Emulator.run(new String[] {"`70", "0", "5", "0", "1"});
        waitForPhase(PlayerScreen.CHOOSE);
        PlayerRecord hero = record(0);
        PlayerRecord mage = record(1);
        PlayerRecord slime = record(2);
        hero.stats[11] = 0;
        // stats[14] is the experience toward the next level, set so this win crosses two levels.
        hero.stats[14] = 85;
        mage.stats[14] = 0;
        int mp = mage.stats[3];
        Emulator.walk(Emulator.UP, 1);
        Emulator.press(Emulator.FIRE);
        assertEquals("escape is refused", GameUtil.messages[12], screen.line);
        Emulator.walk(Emulator.DOWN, 1);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        Emulator.walk(Emulator.DOWN, 1);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(() -> slime.stats[1] < 30, 3000);
        // 23 - 4 / 2 = 21 damage, so the slime's 30 HP falls to 9.
        assertEquals("attack 23 less half the defence 4", 30 - 21, slime.stats[1]);
        waitForPhase(PlayerScreen.RESULT);
        assertTrue("the fire ball felled it", slime.changed);
        assertEquals(mp - 8, mage.stats[3]);
        // 85 + 20 = 105; level 3 takes 40 and level 4 takes 60, leaving 5.
        assertEquals("105 experience: levels 3 (40) and 4 (60), 5 left", 4, hero.stats[0]);
        assertEquals(5, hero.stats[14]);
        backToTheMap();
    }

    @Test
    public void c_escapeEndsTheBattleWhenAllowedAndCommand102WinsIt() throws Exception {
        int gold = game.scriptEngine.gold;
        Emulator.run(new String[] {"`70", "1", "5", "0", "2"});
        waitForPhase(PlayerScreen.CHOOSE);
        Emulator.walk(Emulator.UP, 1);
        Emulator.press(Emulator.FIRE);
        assertEquals(GameUtil.messages[13], screen.result[0]);
        backToTheMap();
        // An escape gives no gold.
        assertEquals(gold, game.scriptEngine.gold);

        Emulator.run(new String[] {"`70", "1", "5", "0", "2", "1"});
        waitForPhase(PlayerScreen.CHOOSE);
        // Command 102 ends the battle as a win, paying the 40 gold of two enemies.
        Emulator.run(new String[] {"`102"});
        waitForPhase(PlayerScreen.RESULT);
        assertEquals(gold + 40, game.scriptEngine.gold);
        backToTheMap();
    }

    @Test
    public void d_aLostBattleRevivesBy101OrEndsOnTheTitle() throws Exception {
        // Both members drop to 1 HP, so attacking until the end loses the battle.
        Emulator.run(new String[] {"`70", "0", "5", "0", "2", "2", "2"});
        synchronized (game) {
            hero().stats[1] = 1;
            ((PlayerRecord) game.scriptEngine.partyMembers.elementAt(1)).stats[1] = 1;
        }
        attackUntilTheEnd();
        assertEquals(GameUtil.messages[17], screen.result[0]);
        backToTheMap();
        assertTrue(screen.revivePending);
        assertTrue(hero().changed);
        // Command 101 clears the pending revive and restores HP to its maximum.
        Emulator.run(new String[] {"`101"});
        assertFalse(screen.revivePending);
        assertEquals(hero().stats[2], hero().stats[1]);

        // With 1 as the fourth argument, a loss leads to the over phase instead of back to the
        // map.
        Emulator.run(new String[] {"`70", "0", "5", "1", "2", "2", "2"});
        synchronized (game) {
            hero().stats[1] = 1;
            ((PlayerRecord) game.scriptEngine.partyMembers.elementAt(1)).stats[1] = 1;
        }
        attackUntilTheEnd();
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(() -> screen.phase == PlayerScreen.OVER, 5000);
        Thread.sleep(10 * Game.TICK);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(() -> game.map.mapId == 1 && game.map.playerControl, 5000);
        // The new game brings back the two starting members at level 1.
        assertEquals("a new game starts afresh", 2, game.scriptEngine.partyMembers.size());
        assertEquals(1, hero().stats[0]);
    }
}
