package unnamed;

/**
 * A text with an id: a scene's marker, whose text is a script run by calling -id, or an actor's
 * text of the actor table. c and b are scene data the engine does not read.
 */
public final class Marker {

    public int id;
    public String text;

    public Marker(int id, int c, int b, int unused, String text) {
        this.id = id;
        this.text = text;
    }

    public String[][] getCommands() {
        return GameUtil.split(text, '/', ',');
    }
}
