package Engine;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.Game;

/**
 * The MIDlet: it shows the game canvas and starts its loop once.
 */
public final class Midlet extends MIDlet {

    public static Midlet instance;
    public static Game game;

    public Midlet() {
        instance = this;
    }

    protected void startApp() {
        if (game == null) {
            game = new Game(this);
            Display.getDisplay(this).setCurrent(game);
            new Thread(game).start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    /**
     * A JAD or manifest attribute, e.g. SMS-Billing-Code1; null when it is not set.
     */
    public static String getString(String key) {
        return instance.getAppProperty(key);
    }
}
