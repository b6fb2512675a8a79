package unnamed;

import Engine.Midlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The full-screen canvas and its loop: one tick updates the script engine and repaints. Keys go to
 * KeyInput and to the engine.
 */
public final class Game extends Canvas implements Runnable {

    /**
     * Milliseconds one tick takes at the least.
     */
    static final int TICK = 60;

    public ScriptEngine scriptEngine;
    public GameMap map;
    public Audio audio;
    public MainScreen mainScreen;
    public PlayerScreen playerScreen;
    public PkScreen pkScreen;
    private Midlet midlet;
    private boolean started;
    private boolean running = true;
    private boolean loading;
    private boolean busy;
    private int ticks;

    public Game(Midlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        audio = new Audio();
        scriptEngine = new ScriptEngine();
        scriptEngine.game = this;
    }

    public void run() {
        scriptEngine.activate();
        started = true;
        while (running) {
            long start = System.currentTimeMillis();
            // another thread that changes the engine holds the game while it does
            synchronized (this) {
                KeyInput.tick();
                scriptEngine.update();
            }
            ticks++;
            repaint();
            serviceRepaints();
            long rest = TICK - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(Math.max(1, rest));
            } catch (InterruptedException e) {
            }
        }
    }

    protected void paint(Graphics g) {
        if (!started) {
            return;
        }
        if (loading) {
            g.setClip(0, 0, 240, 320);
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            GameUtil.drawText(g, GameUtil.messages[0], 120 - (GameUtil.stringWidth(GameUtil.messages[0]) >> 1), 150);
            return;
        }
        scriptEngine.paint(g);
        g.setClip(0, 0, 240, 320);
        if (busy) {
            // three dots in the corner, one lit after the other
            for (int i = 0; i < 3; i++) {
                g.setColor(i == (ticks >> 2) % 3 ? GameUtil.highlightColor : GameUtil.textColor);
                g.fillRect(212 + i * 8, 308, 5, 5);
            }
        }
    }

    protected void keyPressed(int keyCode) {
        KeyInput.press(keyOf(keyCode));
        if (started) {
            scriptEngine.keyPressed(keyCode);
        }
    }

    protected void keyReleased(int keyCode) {
        KeyInput.release(keyOf(keyCode));
    }

    /**
     * The KeyInput code of a key: the soft keys, the number keys 1, 3, 7 and 9, then the game
     * actions; 0 for any other key.
     */
    private int keyOf(int keyCode) {
        switch (keyCode) {
            case -6:
                return 32;
            case -7:
                return 64;
            case KEY_NUM1:
                return 256;
            case KEY_NUM3:
                return 512;
            case KEY_NUM7:
                return 1024;
            case KEY_NUM9:
                return 2048;
            default:
                break;
        }
        switch (getGameAction(keyCode)) {
            case UP:
                return 1;
            case DOWN:
                return 2;
            case LEFT:
                return 4;
            case RIGHT:
                return 8;
            case FIRE:
                return 16;
            default:
                return 0;
        }
    }

    /**
     * Shows the loading screen at once, since the load runs inside a tick.
     */
    public void setLoading(boolean loading) {
        this.loading = loading;
        if (loading && started) {
            repaint();
            serviceRepaints();
        }
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    /**
     * There is no network connection open for payments.
     */
    public boolean isConnected() {
        return false;
    }

    public void exit() {
        running = false;
        audio.stop();
        midlet.notifyDestroyed();
    }
}
