/*
 * Checks the title screen in one test: the cursor moves with wrap-around, continue shows message
 * 29 for an empty slot, fire on it keeps the list, SOFT2 closes it, and new game runs the opening
 * script.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The title screen as a player meets it: its menu moves with the arrow keys, continue offers the
 * three empty slots, and new game runs the opening script.
 */
public class TitleTest {

    private static Game game;

    @BeforeClass
    public static void boot() throws Exception {
        game = Emulator.boot();
    }

    @Test
    public void menuMovesContinueListsSlotsAndNewGameRunsTheOpening() throws Exception {
        MainScreen title = game.mainScreen;
        Emulator.press(Emulator.DOWN);
        assertEquals(1, title.menuIndex);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.UP);
        // From 1, two UP presses reach 0 and then wrap to 2.
        assertEquals("up from the first entry wraps to the last", 2, title.menuIndex);

        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        assertNotNull(title.slots);
        assertEquals(GameUtil.messages[29], title.slots[0]);
        Emulator.press(Emulator.FIRE);
        assertNotNull("an empty slot loads nothing", title.slots);
        Emulator.press(Emulator.SOFT2);
        assertNull(title.slots);

        // UP from continue (1) moves to new game (0); the opening leaves two party members and 100
        // gold.
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(() -> game.scriptEngine.partyMembers.size() == 2, 5000);
        assertEquals(100, game.scriptEngine.gold);
        assertTrue(ResourceLoader.getScript(0).flags != 0);
    }
}
