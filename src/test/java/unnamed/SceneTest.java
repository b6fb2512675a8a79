/*
 * Plays one new game through five tests that share it and run in name order. Moves go through
 * Emulator.walk, one 24-pixel step per press, so a blocked step shows up as a position one step
 * short. Scripts run on the game's own threads, so checks wait with waitFor before reading what a
 * script changed.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A new game walked as a player walks it: scene 1, its walls, walk levels and scrolling, the
 * guide's command script, a scene loaded again on its own map, the trigger into scene 2 and the
 * chaser there. The tests run in order.
 */
@org.junit.FixMethodOrder(org.junit.runners.MethodSorters.NAME_ASCENDING)
public class SceneTest {

    private static Game game;

    @BeforeClass
    public static void start() throws Exception {
        game = Emulator.newGame();
    }

    private static Actor player() {
        return game.map.player;
    }

    private static void assertAt(int x, int y) {
        assertEquals("x", x, player().posX);
        assertEquals("y", y, player().posY);
    }

    @Test
    public void a_newGameShowsSceneOneAndTheViewFollowsThePlayer() throws Exception {
        assertTrue(game.map.visible);
        assertAt(216, 240);
        // The view's left edge is the player's centre, 12 pixels in, minus 120: 216 + 12 − 120 =
        // 108.
        assertEquals("the camera is centred on the player", 216 + 12 - 120, game.map.viewport.offsetX);
        Emulator.walk(Emulator.RIGHT, 2);
        assertAt(264, 240);
        assertEquals(264 + 12 - 120, game.map.viewport.offsetX);
        Emulator.walk(Emulator.LEFT, 2);
    }

    @Test
    public void b_wallsStepsAndEdgesBlock() throws Exception {
        Emulator.walk(Emulator.LEFT, 1);
        // Only three of the four steps up go through: 240 − 3 × 24 = 168.
        Emulator.walk(Emulator.UP, 4);
        assertAt(192, 168);
        Emulator.walk(Emulator.DOWN, 3);
        Emulator.walk(Emulator.RIGHT, 8);
        Emulator.walk(Emulator.DOWN, 2);
        assertAt(384, 264);
        Emulator.walk(Emulator.LEFT, 1);
        Emulator.walk(Emulator.DOWN, 1);
        assertEquals("level 0 to 1 passes", 288, player().posY);
        Emulator.walk(Emulator.RIGHT, 2);
        assertEquals("level 1 to 2 passes", 408, player().posX);
        Emulator.walk(Emulator.RIGHT, 1);
        assertEquals("level 2 to 0 blocks", 408, player().posX);
        Emulator.walk(Emulator.LEFT, 2);
        // From y 288, eleven steps reach 24; the twelfth is stopped by the scene's top edge.
        Emulator.walk(Emulator.UP, 12);
        assertAt(360, 24);
    }

    @Test
    public void c_theGuideRunsTheCommandScript() throws Exception {
        Actor crate = game.map.findSpriteById(4);
        assertNotNull(crate);
        synchronized (game) {
            player().setPosition(216, 120, (byte) 0);
        }
        // One step up from (216, 120) and fire start the guide's script; sprite 20 appearing is
        // the first sign it runs.
        Emulator.walk(Emulator.UP, 1);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(() -> game.map.findSpriteById(20) != null, 3000);
        assertNull("20 removes the crate", game.map.findSpriteById(4));
        Actor shown = game.map.findSpriteById(20);
        assertTrue("10 marks", shown.marked);
        // The tile change comes later in the script, hence the longer wait; index 12 * 20 + 5 =
        // 245 is read in both tiles and layer0.
        Emulator.waitFor(() -> game.map.viewport.tiles[12 * 20 + 5] == -1, 8000);
        assertEquals("45 changes the drawn tile", 1, game.map.viewport.layer0[12 * 20 + 5]);
        assertFalse("21 disables", game.map.findSpriteById(3).enabled);
        // The mark clears near the end of the script, so the checks after this wait read its final
        // state.
        Emulator.waitFor(() -> !shown.marked, 20000);
        assertEquals("83 moved it", 120, shown.posX);
        assertEquals("105 changed its bank", "4", shown.sprite.name);
        int kinds = 0;
        for (int i = 0; i < game.map.triggers.size(); i++) {
            kinds += ((Trigger) game.map.triggers.elementAt(i)).kind;
        }
        // The triggers sum to 1 before the script; adding kinds 9 and 8 and removing 8 leaves 1 +
        // 9.
        assertEquals("86 added 9 and 8, 36 took 8 away", 1 + 9, kinds);
        assertEquals(-1, game.map.tintColor);
        assertTrue(game.map.findSpriteById(3).enabled);
    }

    @Test
    public void d_aSceneLoadedAgainOnItsOwnMapKeepsItsTriggersAndMarkers() throws Exception {
        Emulator.settle(game);
        // the test scene 3 has two triggers and two markers
        for (int x = 216; x <= 240; x += 24) {
            Emulator.run(new String[] {"`6", "3", "" + x, "240", "2"}, new String[] {"`5"});
            Emulator.waitFor(() -> game.map.mapId == 3 && game.map.playerControl, 5000);
        }
        Emulator.settle(game);
        assertAt(240, 240);
        assertEquals(2, game.map.triggers.size());
        // A negative argument to `7 runs the marker with that id, so 32 in purchaseResult shows
        // marker 2 survived the reload.
        Emulator.run(new String[] {"`7", "-2"});
        assertEquals(32, game.scriptEngine.purchaseResult);
        Emulator.run(new String[] {"`6", "1", "216", "240", "2"}, new String[] {"`5"});
        Emulator.waitFor(() -> game.map.mapId == 1 && game.map.playerControl, 5000);
        Emulator.settle(game);
    }

    @Test
    public void e_theDoorLeadsToSceneTwoWhereTheChaserComes() throws Exception {
        // the guide's last message closes by itself
        Emulator.settle(game);
        synchronized (game) {
            // Next to the door: one step right crosses the trigger that loads scene 2, where the
            // player arrives at (48, 312).
            player().setPosition(408, 408, (byte) 1);
        }
        Emulator.walk(Emulator.RIGHT, 1);
        Emulator.waitFor(() -> game.map.mapId == 2 && game.map.playerControl, 5000);
        Emulator.settle(game);
        assertAt(48, 312);
        Actor chaser = game.map.findSpriteById(2);
        assertEquals(2, chaser.kind);
        synchronized (game) {
            // Player and chaser share column 144 with the chaser three steps above, so it should
            // turn south (direction 2) toward the player.
            player().setPosition(144, 120, (byte) 0);
            chaser.setPosition(144, 48, (byte) 0);
        }
        Emulator.waitFor(() -> chaser.alerted, 3000);
        assertEquals("it heads south, to the player", 2, chaser.direction);
        Emulator.waitFor(() -> chaser.posY > 60, 3000);
    }
}
