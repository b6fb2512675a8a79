/*
 * Boots the MIDlet, moves the title cursor up and confirms, then waits up to five seconds for the
 * current MIDlet to change.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExitTest {

    @Test
    public void exitOnTheTitleEndsTheMidlet() throws Exception {
        Emulator.boot();
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(Emulator::destroyed, 5000);
        assertTrue(Emulator.destroyed());
    }
}
