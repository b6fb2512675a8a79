package unnamed;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import Engine.Midlet;

/**
 * Starts the MIDlet once per test JVM in MicroEmulator (headless, on the system class loader) and
 * drives it with the emulator's key codes, as a player would.
 */
final class Emulator {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7, KEY1 = 49;

    private Emulator() {
    }

    static Game boot() throws Exception {
        if (Midlet.game == null) {
            Thread boot = new Thread(() -> org.microemu.app.Headless.main(new String[] {"--appclassloader", "system",
                    "--resizableDevice", "240", "320", "--rms", "memory", "Engine.Midlet"}));
            boot.setDaemon(true);
            boot.start();
            boot.join(20000);
        }
        waitFor(() -> MainScreen.initDone, 10000);
        return Midlet.game;
    }

    /**
     * Boots and starts a new game from the title; returns once the player walks on scene 1.
     */
    static Game newGame() throws Exception {
        Game game = boot();
        press(FIRE);
        waitFor(() -> game.map.mapId == 1 && game.map.playerControl, 5000);
        settle(game);
        return game;
    }

    /**
     * Waits until nothing holds the script queue or the actors (fades, pans).
     */
    static void settle(Game game) throws Exception {
        waitFor(() -> Actor.movementEnabled && game.scriptEngine.activeCount == 0 && game.scriptEngine.pendingCount == 0, 5000);
    }

    static void walk(int keyCode, int tiles) throws Exception {
        for (int i = 0; i < tiles; i++) {
            press(keyCode);
        }
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
    }

    /**
     * Taps a key (a step of one tile on the map), then waits for the game to act on it.
     */
    static void press(int keyCode) throws Exception {
        DisplayAccess display = display();
        display.keyPressed(keyCode);
        display.keyReleased(keyCode);
        sync();
        Thread.sleep(5 * Game.TICK);
    }

    static void sync() throws Exception {
        CountDownLatch latch = new CountDownLatch(1);
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(latch::countDown);
        latch.await(10, TimeUnit.SECONDS);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(Condition condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
        // a condition may hold mid-tick; the tick ends (and may consume keys) before the next key
        synchronized (Midlet.game) {
        }
    }

    /**
     * Queues commands as one script on the game's own tick and waits until the queue has run them.
     */
    static void run(String[]... commands) throws Exception {
        Game game = Midlet.game;
        synchronized (game) {
            game.scriptEngine.queueScript(commands, false);
        }
        Thread.sleep(4 * Game.TICK);
    }

    /** Backs out of the in-game menu, page by page, until it is closed. */
    static void closeMenu(Game game) throws Exception {
        for (int i = 0; i < 10 && game.scriptEngine.menuScreen.open; i++) {
            press(SOFT2);
        }
    }

    /**
     * Closes with fire every message the game shows, as a player would, until none is left.
     */
    static void closeMessages(Game game) throws Exception {
        for (int i = 0; i < 40; i++) {
            Thread.sleep(4 * Game.TICK);
            if (game.scriptEngine.messageBox.isIdle()) {
                return;
            }
            press(FIRE);
        }
    }

    /**
     * Runs commands each written as one line of tokens with spaces; a text command (1) keeps the
     * rest of its line as one token.
     */
    static void runLines(String... lines) throws Exception {
        String[][] script = new String[lines.length][];
        for (int i = 0; i < lines.length; i++) {
            script[i] = lines[i].split(" ", lines[i].startsWith("`1 ") ? 2 : 0);
        }
        run(script);
    }

    /**
     * The value of a script expression, read through purchaseResult (command 44).
     */
    static int value(String expression) throws Exception {
        run(new String[] {"`1", "`44 = " + expression});
        return Midlet.game.scriptEngine.purchaseResult;
    }

    static boolean destroyed() {
        return MIDletBridge.getCurrentMIDlet() != Midlet.instance;
    }
}
