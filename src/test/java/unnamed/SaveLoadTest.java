/*
 * Saves a game with command 74, changes what was saved, goes back to the title with `40 and loads
 * slot 0 through continue, then checks that position, gold, item count, `13 [ 7 ] and party size
 * all came back. It then tries the empty second slot and, on scene 2, a save that is refused, and
 * loads slot 0 again to show the refusal wrote nothing. continueFromTheTitle relies on the title
 * menu starting on its first entry, since one DOWN then reaches continue.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Saving with command 74 and loading from the title's continue, as a player does it: what was
 * saved comes back on the same spot, an empty slot loads nothing, and a scene that does not allow
 * saving refuses with message 27.
 */
public class SaveLoadTest {

    private static Game game;

    /** Goes back to the title and opens the slot list of continue. */
    private static void continueFromTheTitle() throws Exception {
        Emulator.runLines("`40");
        // Waits until the map is gone and no slot list is open, so the presses below land on the
        // title menu.
        Emulator.waitFor(() -> game.mainScreen.slots == null && !game.map.visible, 3000);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertNotNull(game.mainScreen.slots);
    }

    @Test
    public void aSaveComesBackWholeAnEmptySlotLoadsNothingAndSomeScenesRefuse() throws Exception {
        game = Emulator.newGame();
        int potions = ResourceLoader.getItem(0).count;
        Emulator.runLines("`1 `87 = 555", "`29 0 3", "`1 `13 [ 7 ] = 9", "`27 2");
        // Start (216, 240) plus two 24-pixel steps right puts the save at (264, 240), the spot
        // checked after loading.
        Emulator.walk(Emulator.RIGHT, 2);
        Emulator.runLines("`74 0");
        assertEquals(GameUtil.messages[26], game.scriptEngine.messageBox.text);
        Emulator.closeMessages(game);

        // Each line undoes one change made before the save, so each assert after loading fails
        // unless the slot restored that value.
        Emulator.runLines("`1 `87 = 1", "`29 0 -3", "`1 `13 [ 7 ] = 0", "`26 2");
        Emulator.walk(Emulator.DOWN, 2);
        game.scriptEngine.hotkeyScripts[0] = -1; // key 1 unbound, as a fresh start has it
        continueFromTheTitle();
        assertTrue("the slot shows its save time", game.mainScreen.slots[0].startsWith("\\f"));
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(() -> game.map.visible && game.map.playerControl, 5000);
        Emulator.settle(game);
        assertEquals(264, game.map.player.posX);
        assertEquals(240, game.map.player.posY);
        assertEquals(555, game.scriptEngine.gold);
        assertEquals(potions + 3, ResourceLoader.getItem(0).count);
        assertEquals(9, Emulator.value("`13 [ 7 ]"));
        assertEquals(1, game.scriptEngine.partyMembers.size());
        // Key 1 was unbound before continuing, so menu mode 15 opening here means the binding came
        // back with the slot.
        Emulator.press(Emulator.KEY1);
        Emulator.waitFor(() -> game.scriptEngine.menuScreen.mode == 15, 3000);
        Emulator.closeMenu(game);
        Emulator.settle(game);

        continueFromTheTitle();
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Thread.sleep(5 * Game.TICK);
        assertNotNull("an empty slot loads nothing", game.mainScreen.slots);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(() -> game.map.visible && game.map.playerControl, 5000);

        Emulator.runLines("`6 2 48 312 0", "`5");
        Emulator.waitFor(() -> game.map.mapId == 2 && game.map.playerControl, 5000);
        Emulator.settle(game);
        // Gold becomes 7 just before the refused save: had slot 0 been written, loading it would
        // give 7 and scene 2 instead of 555 and scene 1.
        Emulator.runLines("`1 `87 = 7", "`74 0");
        assertEquals(GameUtil.messages[27], game.scriptEngine.messageBox.text);
        Emulator.closeMessages(game);
        continueFromTheTitle();
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(() -> game.map.visible && game.map.playerControl, 5000);
        assertEquals("the refused save left slot 0 alone", 555, game.scriptEngine.gold);
        assertEquals(1, game.map.mapId);
    }
}
