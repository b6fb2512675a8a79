package unnamed;

/**
 * The one key the game reads: 1 up, 2 down, 4 left, 8 right, 16 fire, 32 and 64 the left and
 * right soft keys, 256, 512, 1024 and 2048 the number keys 1, 3, 7 and 9. It stays set while the
 * key is held, until it is released or consumed.
 */
public final class KeyInput {

    private static int key;
    private static boolean seen = true;
    private static boolean released;

    public static int getKey() {
        return key;
    }

    public static void consume() {
        key = 0;
    }

    static synchronized void press(int code) {
        key = code;
        seen = false;
        released = false;
    }

    /**
     * A key let go before a tick has read it stays for that tick.
     */
    static synchronized void release(int code) {
        if (key == code) {
            if (seen) {
                key = 0;
            } else {
                released = true;
            }
        }
    }

    /**
     * Called before each tick's update, which reads the key.
     */
    static synchronized void tick() {
        if (released && seen) {
            released = false;
            key = 0;
        }
        seen = true;
    }
}
