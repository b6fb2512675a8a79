/*
 * Runs each test on one shared game, opening the menu from the map through open(choice). The test
 * drives it with keys and reads menu.mode, the cursor indexes and party stats. @After backs out of
 * any open page and settles, so the next test starts on the map with nothing held. Test order is
 * not fixed, so a test that depends on stock or stats first sets them with a script.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The in-game menu on scene 1 as a player drives it with the hot key 1 and the menu keys: its
 * pages, and the rules of wearing, using items and the volume.
 */
public class MenuTest {

    private static Game game;
    private static MenuScreen menu;

    @BeforeClass
    public static void start() throws Exception {
        game = Emulator.newGame();
        menu = game.scriptEngine.menuScreen;
    }

    @After
    public void closeMenu() throws Exception {
        Emulator.closeMenu(game);
        Emulator.settle(game);
    }

    /** The hot key, then the main menu's choice (0 equipment, 1 status, 2 items, 3 system, 4 save and settings). */
    private static void open(int choice) throws Exception {
        Emulator.press(Emulator.KEY1);
        // The main menu holds the queue, so activeCount 1 shows it has taken over. The loop counts
        // on right moving the cursor around every choice.
        Emulator.waitFor(() -> menu.mode == 15 && game.scriptEngine.activeCount == 1, 3000);
        while (menu.settingsIndex != choice) {
            Emulator.press(Emulator.RIGHT);
        }
        Emulator.press(Emulator.FIRE);
    }

    private static void keys(int key, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            Emulator.press(key);
        }
    }

    /**
     * Party order, as read from partyMembers; index 1 is the second member.
     */
    private static PlayerRecord member(int index) {
        return (PlayerRecord) game.scriptEngine.partyMembers.elementAt(index);
    }

    @Test
    public void theHotKeyOpensTheMenuAndBackLetsTheGameGoOn() throws Exception {
        open(0);
        assertEquals(16, menu.mode);
        Emulator.press(Emulator.SOFT2);
        Emulator.press(Emulator.SOFT2);
        Emulator.waitFor(menu::isClosed, 3000);
        Emulator.settle(game);
        assertTrue(game.map.playerControl);
    }

    @Test
    public void wearingTakesFromStockAndTakingOffGivesBack() throws Exception {
        // The stock of item 1 is one after this, as the later checks count it down to 0 and back.
        Emulator.run(new String[] {"`29", "1", "1", "11", "1"});
        PlayerRecord mage = member(1);
        int attack = mage.stats[7];
        open(0);
        // Moves the cursor to member 1 from either row: from row 0 it takes (1 - 0 + 2) % 2 = 1
        // press, and from row 1 it takes 0.
        keys(Emulator.DOWN, (1 - menu.memberIndex + 2) % 2);
        // Assumes each left press lowers slotIndex by one, ending on slot 0.
        keys(Emulator.LEFT, menu.slotIndex);
        Emulator.press(Emulator.FIRE);
        assertEquals("an empty slot offers one option", 2, menu.options.length);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertEquals("the slot lists only what fits it", 1, mage.equipment[0]);
        // The sword adds 5 to stat 7 while worn and takes its one piece from stock; taking it off
        // below reverses both.
        assertEquals(attack + 5, mage.stats[7]);
        assertEquals(0, ResourceLoader.getItem(1).count);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertEquals(-1, mage.equipment[0]);
        assertEquals(attack, mage.stats[7]);
        assertEquals(1, ResourceLoader.getItem(1).count);
    }

    @Test
    public void aPotionHealsTheMemberChosenUntilTheStockIsUsedUp() throws Exception {
        // Item 0 loses 99 and gains one back, and stat 1 of member 1 drops by 60; the zero count
        // checked after one use shows one potion was left.
        Emulator.run(new String[] {"`29", "0", "-99", "0", "1"}, new String[] {"`114", "1", "1", "-60"});
        open(2);
        // Left until tab 0; the three fires then reach mode 26, the member choice.
        keys(Emulator.LEFT, menu.tabIndex);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        assertEquals(26, menu.mode);
        keys(Emulator.UP, menu.memberIndex);
        Emulator.press(Emulator.FIRE);
        assertEquals(90, member(0).stats[1]);
        assertEquals(0, ResourceLoader.getItem(0).count);
        assertEquals("back on the list", 24, menu.mode);
    }

    @Test
    public void skillsOfTheStatusPageCostMp() throws Exception {
        Emulator.run(new String[] {"`114", "2", "1", "-50"});
        PlayerRecord mage = member(1);
        open(1);
        keys(Emulator.DOWN, (1 - menu.memberIndex + 2) % 2);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        assertEquals(21, menu.mode);
        Emulator.press(Emulator.FIRE);
        assertEquals("a fireball is not used here", mage.stats[4], mage.stats[3]);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertEquals(mage.stats[2], mage.stats[1]);
        assertEquals(mage.stats[4] - 6, mage.stats[3]);
    }

    @Test
    public void theVolumeStaysWithinItsBoundsAndIsKept() throws Exception {
        Audio audio = game.audio;
        open(4);
        Emulator.waitFor(() -> menu.mode == 6 && game.scriptEngine.activeCount == 1, 3000);
        // Aims for row 1 of nine wrapping rows: from row 0 it takes (10 - 0) % 9 = 1 press, from
        // row 1 it takes 0, and from row 2 it takes 8.
        keys(Emulator.DOWN, (10 - menu.mainIndex) % 9);
        Emulator.press(Emulator.FIRE);
        assertEquals(10, menu.mode);
        // At 10 a press, one more press than needed reaches 0 and tests the floor. Twelve presses
        // from 0 then pass 100 by two, testing the cap.
        keys(Emulator.LEFT, audio.volume / 10 + 1);
        assertEquals(0, audio.volume);
        assertTrue("no sound at 0", audio.muted);
        keys(Emulator.RIGHT, 12);
        assertEquals(100, audio.volume);
        assertFalse(audio.muted);
        Emulator.press(Emulator.FIRE);
        // The first fire stores the volume as byte 0 of the settings record.
        assertEquals(100, GameUtil.readRecord("rpg2_v2_settings")[0]);
        // Fire re-enters the setting, left lowers it, and back restores the value it had on entry.
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.LEFT);
        Emulator.press(Emulator.SOFT2);
        assertEquals("back undoes the change", 100, audio.volume);
        // Up, fire, down, fire saves into slot 2; once the messages are closed, slot 2's summary
        // no longer equals message 29.
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.closeMessages(game);
        assertNotEquals("saved in slot 2", GameUtil.messages[29], ScriptEngine.getSaveSummaries()[1]);
        // The chosen row closes the menu and leaves its number, 2, in purchaseResult for the
        // script.
        keys(Emulator.DOWN, 2);
        Emulator.press(Emulator.FIRE);
        Emulator.settle(game);
        assertEquals("the other rows close it and are left for the script", 2, game.scriptEngine.purchaseResult);
    }

    @Test
    public void theSystemMenuSavesAndHelps() throws Exception {
        // Mode 32 opens on the first row; fire leads to mode 33 and fire again saves into slot 1,
        // whose summary then changes. The next row opens mode 5, and back returns to 32.
        open(3);
        Emulator.waitFor(() -> menu.mode == 32, 3000);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(() -> menu.mode == 33, 3000);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(() -> !GameUtil.messages[29].equals(ScriptEngine.getSaveSummaries()[0]), 3000);
        Emulator.closeMessages(game);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertEquals(5, menu.mode);
        Emulator.press(Emulator.SOFT2);
        assertEquals(32, menu.mode);
    }

    @Test
    public void theMessageDialogLeavesItsAnswer() throws Exception {
        // Command 107 with 2 followed by command 103 opens the dialog (mode 36), holding the
        // queue. Right then fire picks answer 2, which is left in purchaseResult once the menu
        // closes.
        Emulator.run(new String[] {"`107", "2"}, new String[] {"`103"});
        Emulator.waitFor(() -> menu.mode == 36 && game.scriptEngine.activeCount == 1, 3000);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.FIRE);
        Emulator.settle(game);
        assertFalse(menu.open);
        assertEquals(2, game.scriptEngine.purchaseResult);
    }
}
