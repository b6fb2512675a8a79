package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A list panel: rows of text items in a rect, one of them under the cursor, moved with up and
 * down; the rows scroll to keep it in the rect (the duel opponent lists, the shop and item lists
 * of the menu, the message box's answers).
 */
public final class CharacterSlot {

    /** x, y, width, height of the list area. */
    public short[] bounds;
    /** The row under the cursor. */
    public int index;
    private int rowHeight;
    /** The cursor of a menu list, drawn at the chosen row; null for the other lists. */
    private ImageBank cursor;
    /** A menu list's rows show their price (kinds[2]); otherwise their stock. */
    private boolean prices;
    /** The first row shown. */
    private int top;
    /** TextItem rows; each shows its name. */
    private Vector rows = new Vector();

    /**
     * r1 is the list area, r2 a row (its height is the row step). The menu's lists pass their
     * cursor as icons, and their rows show a number at the right: the price when flag is set,
     * otherwise the stock (none when it is 0). PkScreen and the message box pass null and false.
     */
    public CharacterSlot(short[] r1, short[] r2, ImageBank icons, boolean flag) {
        bounds = r1;
        rowHeight = r2[3];
        cursor = icons;
        prices = flag;
    }

    /**
     * The rows to list; reset puts the cursor on the first row, otherwise it stays (on the last
     * row if the list is now shorter).
     */
    public void setItems(Vector items, boolean reset) {
        rows = items;
        if (reset || index >= rows.size()) {
            index = reset ? 0 : Math.max(0, rows.size() - 1);
        }
        scrollToCursor();
    }

    /** The row under the cursor; null when there are no rows. */
    public TextItem selected() {
        return index < rows.size() ? (TextItem) rows.elementAt(index) : null;
    }

    /** empty drops the rows; a list without rows shows messages[29]. */
    public void setEmpty(boolean empty) {
        if (empty) {
            setItems(new Vector(), true);
        }
    }

    /**
     * Reads the key of this tick: up and down move the cursor (0); 2 when fire or the left soft
     * key picks the row at index, 3 on back (the right soft key); 0 otherwise. A key it acts on is
     * consumed.
     */
    public int getState() {
        int state = 0;
        switch (KeyInput.getKey()) {
            case 1:
                if (index > 0) {
                    index--;
                }
                break;
            case 2:
                if (index < rows.size() - 1) {
                    index++;
                }
                break;
            case 16:
            case 32:
                state = 2;
                break;
            case 64:
                state = 3;
                break;
            default:
                return 0;
        }
        KeyInput.consume();
        scrollToCursor();
        return state;
    }

    private void scrollToCursor() {
        int shown = Math.max(1, bounds[3] / rowHeight);
        if (index < top) {
            top = index;
        } else if (index >= top + shown) {
            top = index - shown + 1;
        }
    }

    public void paint(Graphics g) {
        int x = bounds[0];
        int y = bounds[1];
        g.setClip(x, y, bounds[2], bounds[3]);
        if (rows.size() == 0) {
            String note = GameUtil.messages[29];
            GameUtil.drawText(g, note, x + (bounds[2] - GameUtil.stringWidth(note) >> 1), y + (rowHeight - 18 >> 1));
        }
        int textY = rowHeight - 18 >> 1;
        for (int i = top; i < rows.size() && y < bounds[1] + bounds[3]; i++) {
            TextItem row = (TextItem) rows.elementAt(i);
            if (i == index) {
                g.setColor(GameUtil.highlightColor);
                g.drawRect(x, y, bounds[2] - 1, rowHeight - 1);
                if (cursor != null) {
                    cursor.paint(g, x + 8, y + (rowHeight >> 1));
                }
            }
            GameUtil.drawText(g, row.name, x + (cursor != null ? 16 : 4), y + textY);
            int number = cursor == null ? 0 : prices ? row.kinds[2] : row.count;
            if (number > 0) {
                String text = Integer.toString(number);
                GameUtil.drawText(g, text, x + bounds[2] - 4 - GameUtil.stringWidth(text), y + textY);
            }
            y += rowHeight;
        }
        g.setClip(0, 0, 240, 320);
    }

    /** A member's face at x, y (none when the member has no face picture). */
    public void paintMember(Graphics g, int x, int y, Image icon) {
        if (icon != null) {
            g.drawImage(icon, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    public void release() {
        rows = null;
    }
}
