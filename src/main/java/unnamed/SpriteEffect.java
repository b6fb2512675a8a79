package unnamed;

/**
 * An animation of command 126 played at the screen centre until its action ends.
 */
public final class SpriteEffect {

    public Game game;
    public short id;
    /** Set while the effect holds the activeCount that command 126 raised for it. */
    public boolean blocking;
    public ImageBank animation;

    public SpriteEffect(Game game) {
        this.game = game;
    }

    /** Ends the effect: a blocking one gives back its activeCount, once. */
    public void finish() {
        if (blocking) {
            blocking = false;
            game.scriptEngine.activeCount--;
        }
    }

    public void dispose() {
        animation.release();
    }
}
