package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A text panel with a yes/no answer.
 */
public class OptionPanel {

    public OptionPanel(short[] r1, short[] r2) {
    }

    public void setText(String text) {
    }

    /**
     * 1 yes, 2 no, 0 while there is no answer.
     */
    public int result() {
        return 0;
    }

    /** Scrolls a text longer than the panel. */
    public void scroll() {
    }

    public void paint(Graphics g) {
    }

    public void release() {
    }
}
