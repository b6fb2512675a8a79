/*
 * Drives the script engine of one game booted once and shared by five tests that run in name
 * order, so each starts where the last one stopped. Each test queues effect commands through
 * Emulator.run and brackets them with result(n) scripts. purchaseResult moving from n-1 to n shows
 * the queue got past the effect before it. state() reads activeCount, pendingCount and
 * purchaseResult together while holding the game lock, the same lock Emulator.run and waitFor
 * take, so a tick cannot change one count between reads. particles() reads the engine's private
 * particle list by reflection, where null means no list is held.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Screen effects (commands 9, 98, 100, 116, 126): the demo NPC on scene 1, then the rules of
 * blocking, release, expiry, particle arrival and sprite-effect end. Results are read from
 * purchaseResult (command 44), which a script sets after the effect it waits for.
 */
@org.junit.FixMethodOrder(org.junit.runners.MethodSorters.NAME_ASCENDING)
public class EffectsTest {

    private static Game game;
    private static ScriptEngine engine;

    @BeforeClass
    public static void start() throws Exception {
        game = Emulator.newGame();
        engine = game.scriptEngine;
    }

    /**
     * Varargs pass-through, so a command is written as its tokens; the first token, with a
     * backquote, is the command number.
     */
    private static String[] cmd(String... tokens) {
        return tokens;
    }

    /**
     * A command 1 script whose expression stores value in purchaseResult; queued after an effect,
     * it runs only once the queue is no longer held, which is what waitForResult detects.
     */
    private static String[] result(int value) {
        return new String[] {"`1", "`44 = " + value};
    }

    /** activeCount, pendingCount and purchaseResult, read between two ticks. */
    private static String state() {
        synchronized (game) {
            return engine.activeCount + " " + engine.pendingCount + " " + engine.purchaseResult;
        }
    }

    /**
     * Polls every 20 ms through Emulator.waitFor and fails with "timed out" after five seconds.
     */
    private static void waitForResult(int value) throws Exception {
        Emulator.waitFor(() -> engine.purchaseResult == value, 5000);
    }

    /**
     * getDeclaredField only finds a field declared in ScriptEngine itself, and setAccessible lets
     * the private field be read; tests a and d expect null once every particle is gone.
     */
    private static Vector particles() throws Exception {
        Field field = ScriptEngine.class.getDeclaredField("particles");
        field.setAccessible(true);
        return (Vector) field.get(engine);
    }

    @Test
    public void a_theNpcShowsEveryEffectAndTheScriptRunsToItsEnd() throws Exception {
        // Each press is a one-tile step, so this path ends beside the demo NPC, and fire starts
        // its script.
        Emulator.walk(Emulator.RIGHT, 1);
        Emulator.walk(Emulator.UP, 7);
        Emulator.walk(Emulator.LEFT, 7);
        Emulator.walk(Emulator.UP, 1);
        Emulator.press(Emulator.FIRE);
        // the map cover of command 100 type 0 shows half way
        Emulator.waitFor(() -> game.map.effects.size() == 1, 15000);
        // The NPC's last line is the sign that its script has come to its end; settle then waits
        // until the counts are back at zero and actors may move.
        Emulator.waitFor(() -> "演示结束。".equals(engine.messageBox.text), 30000);
        Emulator.settle(game);
        // Every effect the demo showed must have given back its counts and undone its screen
        // state: no cover, no particle list, no shake, HUD on and tint -1.
        assertEquals("0 0", engine.activeCount + " " + engine.pendingCount);
        assertTrue(game.map.effects.isEmpty());
        assertEquals(null, particles());
        assertFalse(engine.shaking);
        assertTrue(engine.showHud);
        assertEquals(-1, game.map.tintColor);
    }

    @Test
    public void b_aBlockingEffectHoldsTheScriptUntilItIsUpOrEnds() throws Exception {
        // result(0) comes first so that purchaseResult 0 in the next check proves result(1) has
        // not run yet.
        Emulator.run(result(0), cmd("`9", "40", "0", "1", "1"), result(1));
        assertEquals("a fade to black holds both counts", "1 1 0", state());
        assertFalse(Actor.movementEnabled);
        waitForResult(1);
        assertEquals("it is black and stays: released once", "0 0 1", state());

        // After the fade is released, the screen stays black until command 98 removes it, and 98
        // holds both counts again until its fade is done.
        Emulator.run(cmd("`98", "40", "1"), result(2));
        assertEquals("98 fades it away and waits", "1 1 1", state());
        waitForResult(2);
        Emulator.settle(game);
        assertEquals("0 0 2", state());

        Emulator.run(cmd("`100", "1", "255", "0", "0", "15", "41"), result(3));
        assertEquals("a layer fading in to its alpha", "1 1 2", state());
        waitForResult(3);
        // Two commands with `69 end the two layers: 41 here and 42 after result 4; the final state
        // shows neither leaves a count held.
        Emulator.run(cmd("`100", "`69", "0", "41"), cmd("`100", "2", "0", "0", "255", "6", "42"), result(4));
        waitForResult(4);
        Emulator.run(cmd("`100", "`69", "0", "42"));
        assertEquals("0 0 4", state());
    }

    @Test
    public void c_effectsEndByThemselvesAndGiveBackTheirCounts() throws Exception {
        Emulator.run(result(0), cmd("`9", "43", "0", "0", "1", "0", "3"), result(1));
        // a fade to black never ends by itself: its duration of 3 ends it
        waitForResult(1);
        assertTrue(game.map.effects.isEmpty());
        // Unlike the fade to black, this one lets result(2) run within Emulator.run's four-tick
        // wait while its effect is still listed, then removes itself within two seconds.
        Emulator.run(cmd("`9", "44", "1", "0", "0", "16777215"), result(2));
        assertEquals("a fade in does not block", 2, engine.purchaseResult);
        assertEquals(1, game.map.effects.size());
        Emulator.waitFor(() -> game.map.effects.isEmpty(), 2000);
        Emulator.run(cmd("`9", "45", "8", "1", "1"), result(3));
        assertEquals("the battle transition holds the script", "1 1 2", state());
        waitForResult(3);
        assertEquals("0 0 3", state());
    }

    @Test
    public void d_aMovingParticleHoldsTheScriptUntilItArrives() throws Exception {
        // Particle 5 moves to 30,12 and holds the queue; the `18 command sits between it and
        // result(1), so result(1) runs only after both.
        Emulator.run(result(0), cmd("`116", "5", "21", "0", "0", "0", "30", "12", "0", "1", "0", "4"), cmd("`18", "1"),
                result(1));
        assertEquals("1 1 0", state());
        // The particle is read before it arrives; it is element 0 because it is the only one in
        // the list.
        Particle particle = (Particle) particles().elementAt(0);
        waitForResult(1);
        // It ends exactly on its target, so a step of up to 4 pixels never carries it past the
        // point.
        assertEquals("at most 4 pixels a step on each axis", "30 12", particle.x + " " + particle.y);
        assertFalse(particle.moving);
        // After these two commands the list holds one particle and no count is held.
        Emulator.run(cmd("`116", "5"), cmd("`116", "6", "20", "8", "8", "0"));
        assertEquals("released once; a resting particle holds nothing", "0 0 1", state());
        assertEquals(1, particles().size());

        // Particle 7 is still far from 200,0 when the bare `116 runs; result(2) still runs, and
        // the list is gone afterwards.
        Emulator.run(cmd("`116", "7", "21", "0", "0", "0", "200", "0", "0", "1", "0", "1"), cmd("`116"), result(2));
        assertEquals("one dropped on its way gives its counts back", "0 0 2", state());
        assertEquals(null, particles());
    }

    @Test
    public void e_aBlockingSpriteEffectHoldsTheScriptUntilItsAnimationEnds() throws Exception {
        // bank 20 action 0: four frames of three ticks, played once
        Emulator.run(result(0), cmd("`126", "1", "20", "0", "1", "1"), result(1));
        // A blocking sprite effect raises activeCount only, while fades and particles also raise
        // pendingCount.
        assertEquals("1 0 0", state());
        waitForResult(1);
        assertEquals("0 0 1", state());
        // Action 1 with -1 loops and does not block, so result(2) runs at once; the bare `126 2
        // that follows leaves no count held.
        Emulator.run(cmd("`126", "2", "20", "1", "-1", "0"), result(2));
        assertEquals("a looping one that does not block", "0 0 2", state());
        Emulator.run(cmd("`126", "2"), result(3));
        assertEquals("0 0 3", state());
    }
}
