package unnamed;

import Engine.Midlet;

import javax.microedition.lcdui.Image;

/**
 * An image of command 116 drawn on the screen (/particle/&lt;name&gt;.png, top left at x, y),
 * resting or moving towards a target; ScriptEngine moves and draws it. A moving particle holds
 * the engine's pendingCount and activeCount (it is blocking) until it arrives or is dropped.
 */
public final class Particle {

    public int id;
    public Image image;
    public short x;
    public short y;
    public short targetX;
    public short targetY;
    /** The last step, at most speed pixels per axis. */
    public short dx;
    public short dy;
    public short speed;
    public int ticks;
    public boolean moving;
    public boolean paused;
    public boolean blocking;

    /**
     * a and b are command 116's fifth and eighth tokens (the same token for a resting
     * particle); nothing reads them.
     */
    public Particle(int id, String image, int x, int y, String a, int tx, int ty, String b, boolean moving, int speed) {
        this.id = id;
        this.image = ResourceLoader.getCachedImage("particle/" + image);
        this.x = (short) x;
        this.y = (short) y;
        this.targetX = (short) tx;
        this.targetY = (short) ty;
        this.moving = moving;
        this.speed = (short) speed;
        if (moving) {
            blocking = true;
            ScriptEngine engine = Midlet.game.scriptEngine;
            engine.activeCount++;
            engine.pendingCount++;
        }
    }

    /** Drops the image; a particle still on its way gives back the counts its arrival would. */
    public void dispose() {
        if (moving) {
            moving = false;
            ScriptEngine engine = Midlet.game.scriptEngine;
            if (blocking) {
                engine.activeCount--;
            }
            engine.pendingCount--;
        }
        image = null;
    }
}
