package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * A party member or an enemy: stats, equipment and learned skills.
 */
public class PlayerRecord {

    public short id;
    public boolean enemy;
    public String name;
    /** 0 level, 1 HP, 2 max HP, 3 MP, 4 max MP, ..., 14 experience. */
    public short[] stats = new short[16];
    /** Item id per equipment slot; a negative id is an empty slot. */
    public short[] equipment;
    /** Ids of the learned skills. */
    public IntStack skills = new IntStack(8);
    public boolean changed;
    public boolean escaped;
    public byte buffTurns;
    public byte statusTurns;
    public int hpDelta;

    public PlayerRecord(int id, boolean enemy) {
        this.id = (short) id;
        this.enemy = enemy;
        equipment = new short[GameUtil.slotCount];
        for (int i = 0; i < equipment.length; i++) {
            equipment[i] = -1;
        }
    }

    /**
     * set replaces stat i with v; otherwise v is added.
     */
    public void adjust(int i, int v, boolean set) {
        if (set) {
            stats[i] = (short) v;
        } else {
            stats[i] = (short) (stats[i] + v);
        }
    }

    public int getStat(int i) {
        return stats[i];
    }

    public void learn(TextItem item, boolean b1, boolean b2) {
    }

    public void useItem(PlayerRecord target, TextItem item, boolean b) {
    }

    public void setEquipped(TextItem item, boolean equip) {
    }

    public void setAction(int action, int a, int b) {
    }

    public void resetStatus() {
    }

    public Image iconFor(int kind) {
        return null;
    }

    public void load(DataInputStream in) throws IOException {
    }

    public void save(DataOutputStream out) throws IOException {
    }
}
