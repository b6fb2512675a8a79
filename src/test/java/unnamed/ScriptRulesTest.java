/*
 * Feeds short scripts to the engine's queue through Emulator.run, each script a list of token
 * arrays whose first token is a command code, and reads the outcome from engine fields or
 * Emulator.value. text wraps an expression in command `1; cmd passes tokens as they are. All tests
 * share one booted engine, so each sets the values it checks before reading them.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The script rules the game's jobs rest on, run through the engine's own queue. Results are read
 * from purchaseResult (command 44), gold (87), gems (30) and the switches.
 */
public class ScriptRulesTest {

    private static ScriptEngine engine;

    @BeforeClass
    public static void boot() throws Exception {
        engine = Emulator.boot().scriptEngine;
        Emulator.run(text("`13 [ 20 ]"), text("`28 [ 16 ]"), text("`104 [ 4 ]"));
    }

    private static String[] text(String command) {
        return new String[] {"`1", command};
    }

    private static String[] cmd(String... tokens) {
        return tokens;
    }


    @Test
    public void expressionsFollowPrecedenceAndNameValues() throws Exception {
        // (2 + 3) * 4 − 7 % 4 = 20 − 3 = 17: parentheses first, then * and % before −.
        assertEquals(17, Emulator.value("( 2 + 3 ) * 4 - 7 % 4"));
        assertEquals(1, Emulator.value("3 > 2 && 2 >= 3 || 1 == 1"));
        assertEquals(0, Emulator.value("1 != 1 || 2 < 1"));
        assertEquals("`65 and `66 are the screen size", 560, Emulator.value("`65 + `66"));
        // The middle line has no backquoted code, so the queue skips it and 3 + 1 = 4.
        Emulator.run(text("`44 = 3"), cmd("44", "drop me"), text("`44 = `44 + 1"));
        assertEquals("a command without a code is dropped", 4, engine.purchaseResult);
    }

    @Test
    public void variablesSwitchesAndTextVariables() throws Exception {
        // `13 [ 5 ] − 3 = 4, so the second line writes `13 [ 4 ].
        Emulator.run(text("`13 [ 5 ] = 7"), text("`13 [ `13 [ 5 ] - 3 ] = 9"), text("`13 [ -1 ] = 4"));
        assertEquals(7, Emulator.value("`13 [ 5 ]"));
        assertEquals("the index is an expression", 9, Emulator.value("`13 [ 4 ]"));
        assertEquals(14, Emulator.value("`13 [ 2 + 3 ] * 2"));

        // A nonzero value sets the switch bit and zero clears it; a set switch reads back as 1,
        // not 5, so the sum is 1.
        Emulator.run(text("`28 [ 3 ] = 5"), text("`28 [ 4 ] = 0"));
        assertTrue(GameUtil.isSet(engine.switchBits, 3));
        assertFalse(GameUtil.isSet(engine.switchBits, 4));
        assertEquals(1, Emulator.value("`28 [ 3 ] + `28 [ 4 ]"));

        // In the message, AA2 and AA3 are replaced by text variables 2 and 3: 123, the value of
        // `87, and 7, matching `13 [ 5 ].
        Emulator.run(text("`87 = 123"), text("`104 [ 2 ] = `87 and more"), text("`104 [ 3 ] = %%5"),
                cmd("`0", "-1", "gold AA2 AA3"));
        assertEquals("gold 123 7", engine.messageBox.text);
        for (int i = 0; i < 10 && !engine.messageBox.isIdle(); i++) {
            Emulator.press(Emulator.FIRE);
        }
    }

    @Test
    public void goldAndGemsStayInTheirBounds() throws Exception {
        Emulator.run(text("`87 = 99999999"), text("`30 = 100000"));
        assertEquals(9999999, engine.gold);
        assertEquals(99999, engine.gems);
        Emulator.run(text("`87 = 0 - 5"), text("`30 = 0 - 1"));
        assertEquals(0, engine.gold);
        assertEquals(0, engine.gems);
    }

    @Test
    public void conditionalBlocksSkipToTheirMatchingEnd() throws Exception {
        // The outer `47 0 is false, so everything up to its own `48 is skipped, inner block
        // included; stopping at the first `48 would run `44 = 2 and give 12, not 10.
        Emulator.run(text("`44 = 0"), cmd("`47", "0"), cmd("`47", "1"), text("`44 = 1"), cmd("`48"), text("`44 = 2"),
                cmd("`48"), text("`44 = `44 + 10"));
        assertEquals(10, engine.purchaseResult);
        Emulator.run(cmd("`47", "2 > 1"), text("`44 = 5"), cmd("`48"), text("`44 = `44 + 1"));
        assertEquals(6, engine.purchaseResult);
    }

    @Test
    public void switchBlocksPickTheirCase() throws Exception {
        String[][] block = {cmd("`19", "1"), text("`44 = 10"), cmd("`24"), cmd("`19", "2"), text("`44 = 20"), cmd("`24"),
                cmd("`22"), text("`44 = 30"), cmd("`23"), text("`87 = 7")};
        for (int value = 1; value <= 3; value++) {
            String[][] script = new String[block.length + 1][];
            // `49 opens the block with 1, 2 or 3; 3 matches no `19 case and runs the `22 part,
            // giving 30.
            script[0] = cmd("`49", "1 + " + (value - 1));
            System.arraycopy(block, 0, script, 1, block.length);
            Emulator.run(text("`87 = 0"));
            Emulator.run(script);
            assertEquals(value * 10, engine.purchaseResult);
            assertEquals("the script goes on after the block", 7, engine.gold);
        }
        // Case 1 has no `24, so after `44 = 1 it runs through case 2's line and gold ends at 3.
        Emulator.run(cmd("`49", "1"), cmd("`19", "1"), text("`44 = 1"), cmd("`19", "2"), text("`87 = 3"), cmd("`23"));
        assertEquals("a matched case runs on into the next one", 3, engine.gold);
    }

    @Test
    public void callsRunMarkersBeforeTheRestAndClearingEndsTheQueue() throws Exception {
        engine.game.map.markers.addElement(new Marker(7, 0, 0, 0, "`1,`44 = 77"));
        // Marker 7's script runs first, setting 77, and the queued line then adds 1: 78.
        Emulator.run(cmd("`7", "-7"), text("`44 = `44 + 1"));
        assertEquals(78, engine.purchaseResult);

        // `4 clears the queue, so `44 = 2 never runs; the `49 block left open is checked by the
        // next line.
        Emulator.run(text("`44 = 1"), cmd("`49", "1"), cmd("`4"), text("`44 = 2"));
        assertEquals(1, engine.purchaseResult);
        Emulator.run(cmd("`49", "2"), cmd("`19", "2"), text("`44 = 42"), cmd("`23"));
        assertEquals("a cleared queue leaves no open block behind", 42, engine.purchaseResult);
    }
}
