package unnamed;

import javax.microedition.lcdui.Image;

/**
 * An item, skill or equipment of the item table, or a row of a list. type: 0 key item, 1 goods,
 * 2 skill, 3 equipment. kinds: [0] group, [1] kind (4 is a gem-shop item), [2] price, then values
 * that depend on the kind. count is the stock the party holds; maxCount its limit.
 */
public final class TextItem {

    public int id;
    public byte type;
    public String name;
    public String description;
    public int count;
    public int maxCount;
    public Image icon;
    public short[] kinds;

    public TextItem(int id, int type, String name, String description, int count, Image icon, short[] kinds) {
        this.id = id;
        this.type = (byte) type;
        this.name = name;
        this.description = description;
        this.count = count;
        this.icon = icon;
        this.kinds = kinds;
    }
}
