package unnamed;

import javax.microedition.lcdui.Image;

/**
 * An image of command 116 drawn on the screen, resting or moving towards a target; ScriptEngine
 * moves and draws it.
 */
public class Particle {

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
     * a and b are command 116's fifth and eighth tokens; they are not read yet.
     */
    public Particle(int id, String image, int x, int y, String a, int tx, int ty, String b, boolean moving, int speed) {
        this.id = id;
        this.image = ResourceLoader.getCachedImage(image);
        this.x = (short) x;
        this.y = (short) y;
        this.targetX = (short) tx;
        this.targetY = (short) ty;
        this.moving = moving;
        this.speed = (short) speed;
    }

    public void dispose() {
    }
}
