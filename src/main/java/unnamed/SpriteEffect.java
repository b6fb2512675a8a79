package unnamed;

/**
 * An animation of command 126 played at the screen centre until its action ends.
 */
public class SpriteEffect {

    public Game game;
    public short id;
    /** Set when command 126 raised the engine's activeCount for it. */
    public boolean blocking;
    public ImageBank animation;

    public SpriteEffect(Game game) {
        this.game = game;
    }

    public void finish() {
    }

    public void dispose() {
    }
}
