package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A list panel: rows of text items with a selection (the duel opponent lists, the shop and item
 * lists of the menu, the message box's choice list).
 */
public class CharacterSlot {

    /** x, y, width, height of the list area. */
    public short[] bounds = new short[4];
    /** The selected row. */
    public int index;

    /**
     * r1 and r2 are two layout rects read from a sprite bank; PkScreen passes null for icons.
     */
    public CharacterSlot(short[] r1, short[] r2, ImageBank icons, boolean flag) {
    }

    public void setEntries(Vector entries) {
    }

    public void setItems(Vector items, boolean reset) {
    }

    public void setEmpty(boolean empty) {
    }

    /**
     * The list's state; PkScreen treats 2 as a selectable list of opponents.
     */
    public int getState() {
        return 0;
    }

    public void paint(Graphics g) {
    }

    public void paintMember(Graphics g, int x, int y, Image icon) {
    }

    public void release() {
    }
}
