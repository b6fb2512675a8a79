/*
 * Starts a new game, opens the main menu with key 1 (mode 15), and moves right three times to the
 * fourth page. Two rows down reaches mode 9, where fire is pressed until the MIDlet is gone.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MenuExitTest {

    @Test
    public void exitInTheSystemMenuEndsTheMidlet() throws Exception {
        MenuScreen menu = Emulator.newGame().scriptEngine.menuScreen;
        Emulator.press(Emulator.KEY1);
        Emulator.waitFor(() -> menu.mode == 15, 3000);
        for (int key : new int[] {Emulator.RIGHT, Emulator.RIGHT, Emulator.RIGHT, Emulator.FIRE, Emulator.DOWN, Emulator.DOWN,
                Emulator.FIRE}) {
            Emulator.press(key);
        }
        assertEquals(9, menu.mode);
        // The loop stops as soon as the MIDlet is gone; waitFor then gives the last press five
        // seconds to take effect.
        for (int i = 0; i < 3 && !Emulator.destroyed(); i++) {
            Emulator.press(Emulator.FIRE);
        }
        Emulator.waitFor(Emulator::destroyed, 5000);
    }
}
