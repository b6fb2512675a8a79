/*
 * Shares one new game. Walk and chase rules are called directly on throwaway actors built by
 * actor(), while the bump and script-move tests act on the map through the game tick. Anything the
 * tick also reads is changed only under the game lock.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The movement rules on scene 1 of a new game: walk levels, the reversal after a bump, the
 * chaser's choice of direction and the diagonal moves of actor scripts.
 */
public class MovementRulesTest {

    private static Game game;

    @BeforeClass
    public static void start() throws Exception {
        game = Emulator.newGame();
    }

    /**
     * A speed-dependent actor with id 99, placed at x, y with facing 2.
     */
    private static Actor actor(int speed, int x, int y) {
        Actor actor = new Actor(99, 3, (byte) 0, (byte) 0, "3", null, null, (byte) speed, null);
        actor.setPosition(x, y, (byte) 2);
        return actor;
    }

    @Test
    public void walkLevelsDifferingByMoreThanOneBlock() {
        Behavior still = ResourceLoader.getBehavior("still");
        Actor onLevel1 = actor(2, 360, 288);
        assertTrue("1 to 2", still.isWalkable(onLevel1, 384, 288));
        Actor onLevel0 = actor(2, 384, 264);
        assertFalse("0 to 2", still.isWalkable(onLevel0, 384, 288));
        assertTrue("0 to 0", still.isWalkable(onLevel0, 408, 264));
        assertFalse("a wall", still.isWalkable(onLevel0, 0, 264));
        onLevel0.noClip = true;
        assertTrue("no-clip passes walls", still.isWalkable(onLevel0, 0, 264));
        assertFalse("but not the map's bounds", still.isWalkable(onLevel0, -1, 264));
    }

    @Test
    public void aBumpedPlayerBacksAwayATileFacingTheSameWay() throws Exception {
        Actor player = game.map.player;
        synchronized (game) {
            // Setting moveState 1 marks the player as bumped; once it returns to 0, the player is
            // 24 pixels back from 216, at 192, still facing 1.
            player.setPosition(216, 240, (byte) 1);
            player.moveState = 1;
        }
        Emulator.waitFor(() -> player.moveState == 0, 2000);
        Emulator.settle(game);
        assertEquals(192, player.posX);
        assertEquals(1, player.findFacing());
    }

    /**
     * The player is put at 216,240, one update of the chase behavior runs, and the chaser's chosen
     * direction is returned.
     */
    private static int chase(int x, int y) {
        Actor chaser = actor(1, x, y);
        synchronized (game) {
            game.map.player.setPosition(216, 240, (byte) 2);
            ResourceLoader.getBehavior("chase").update(chaser);
        }
        assertTrue(chaser.alerted);
        return chaser.direction;
    }

    @Test
    public void theChaserTakesTheLargerGapOrADiagonal() {
        assertEquals("dx 60 and dy 50: west", 3, chase(276, 290));
        assertEquals("dx 60 and dy 56, closer than a step: north-west", 4, chase(276, 296));
        assertEquals("within two tiles: both axes, south-east", 7, chase(200, 200));
    }

    /**
     * Actor 30 is created afresh at 120,120 with behavior "still", and command 62 gives it one
     * move to the target. The position is read from the object kept before `20 30 runs.
     */
    private static int[] scriptMove(int toX, int toY) throws Exception {
        Emulator.run(new String[] {"`3", "30", "120", "120", "3", "0", "2", "0", "3", "still"},
                new String[] {"`62", "30", "`90," + toX + "," + toY + ",1/`61", "0"});
        Actor actor = game.map.findSpriteById(30);
        Emulator.waitFor(() -> actor.scriptHalted, 3000);
        Emulator.run(new String[] {"`20", "30"});
        return new int[] {actor.posX, actor.posY};
    }

    @Test
    public void diagonalScriptMovesEndOnTheirTarget() throws Exception {
        // From 120,120 the gaps are 48,48, then 24,48, then 120,24, then -24,48, then -120,24;
        // each target is reached exactly.
        assertEquals("168,168", join(scriptMove(168, 168)));
        assertEquals("steep: one across, two down", "144,168", join(scriptMove(144, 168)));
        assertEquals("flat: long steps across", "240,144", join(scriptMove(240, 144)));
        assertEquals("steep, back across", "96,168", join(scriptMove(96, 168)));
        assertEquals("flat, back across", "0,144", join(scriptMove(0, 144)));
    }

    private static String join(int[] position) {
        return position[0] + "," + position[1];
    }
}
