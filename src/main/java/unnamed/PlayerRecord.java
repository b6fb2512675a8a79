package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * A party member or an enemy: stats, equipment and learned skills. A new record takes its values
 * from /bin/member.bin or /bin/enemy.bin: a short count, then per record its short id, name, and
 * short arrays of stats, worn equipment (the stats already hold its bonuses) and skills.
 * <p>
 * Stats: 0 level, 1 HP, 2 max HP, 3 MP, 4 max MP, 5 and 6 unused, 7 attack, 8 defence, 9 magic,
 * 10 speed, 11 luck (the chance of a double hit, in percent), 12 magic defence, 13 status (0 well,
 * 1 poisoned), 14 experience (a member's since its last level; the experience an enemy gives),
 * 15 the gold an enemy gives.
 * <p>
 * Item kinds (kinds[1]) and their values: 1 restore, 2 harm (a skill; kinds[4] its power),
 * 3 raise, 5 guard (kinds[4] turns), 6 poison (kinds[4] turns). Restore and raise take pairs of
 * stat and amount from kinds[4] on; a restore stops at the maximum kept in the next stat.
 * Equipment is worn in slot kinds[3] and raises its pairs while worn; a skill costs kinds[3] MP.
 */
public final class PlayerRecord {

    public short id;
    public boolean enemy;
    public String name;
    public short[] stats;
    /** Item id per equipment slot; -1 is an empty slot. */
    public short[] equipment = new short[GameUtil.slotCount];
    /** Ids of the learned skills. */
    public IntStack skills = new IntStack(8);
    /** Fallen: HP reached 0. Cleared when HP is refilled (commands 63, 101, a level up). */
    public boolean changed;
    /** Left the battle by escaping. */
    public boolean escaped;
    /** Rounds left in which damage taken is halved (guard). */
    public byte buffTurns;
    /** Rounds left of the status in stat 13. */
    public byte statusTurns;
    /** The last change of HP, shown over the record in battle. */
    public int hpDelta;
    /** The action chosen for this round (1 attack, 2 skill, 3 item, 9 none: fallen). */
    public int action;
    /** The skill or item of the action. */
    public int actionItem;
    /** The index in PlayerScreen.members the action aims at. */
    public int actionTarget;

    public PlayerRecord(int id, boolean enemy) {
        this.id = (short) id;
        this.enemy = enemy;
        GameUtil.beginRead(enemy ? "/bin/enemy.bin" : "/bin/member.bin");
        for (int i = GameUtil.readShort(); i > 0; i--) {
            short recordId = GameUtil.readShort();
            name = GameUtil.readString();
            stats = GameUtil.readShortArray();
            short[] worn = GameUtil.readShortArray();
            short[] learned = GameUtil.readShortArray();
            if (recordId == id) {
                System.arraycopy(worn, 0, equipment, 0, equipment.length);
                for (int j = 0; j < learned.length; j++) {
                    skills.push(learned[j]);
                }
                break;
            }
        }
        GameUtil.endRead();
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

    /**
     * Adds the skill to skills; unique skips a skill already learned, sorted keeps the ids
     * ascending.
     */
    public void learn(TextItem item, boolean unique, boolean sorted) {
        int at = skills.size;
        for (int i = 0; i < skills.size; i++) {
            if (unique && skills.values[i] == item.id) {
                return;
            }
            if (sorted && at == skills.size && skills.values[i] > item.id) {
                at = i;
            }
        }
        skills.push(item.id);
        System.arraycopy(skills.values, at, skills.values, at + 1, skills.size - 1 - at);
        skills.values[at] = item.id;
    }

    /**
     * This record uses the skill or goods item on target. Unless free, a skill costs this record
     * its MP and a goods item is taken from stock.
     */
    public void useItem(PlayerRecord target, TextItem item, boolean free) {
        short[] kinds = item.kinds;
        if (!free) {
            if (item.type == 2) {
                adjust(3, -kinds[3], false);
            } else {
                ResourceLoader.addValue(item.id, -1);
            }
        }
        int hp = target.stats[1];
        switch (kinds[1]) {
            case 1, 3 -> {
                for (int i = 4; i + 1 < kinds.length; i += 2) {
                    int stat = kinds[i];
                    int amount = kinds[i + 1];
                    if (kinds[1] == 1) {
                        amount = Math.min(amount, target.stats[stat + 1] - target.stats[stat]);
                    }
                    target.adjust(stat, amount, false);
                }
            }
            case 2 -> target.takeDamage(Math.max(1, kinds[4] + stats[9] - target.stats[12] / 2));
            case 5 -> target.buffTurns = (byte) kinds[4];
            case 6 -> {
                target.stats[13] = 1;
                target.statusTurns = (byte) kinds[4];
            }
            default -> {
            }
        }
        target.hpDelta = target.stats[1] - hp;
    }

    /**
     * Lowers HP by damage, halved while guarded, not below 0; at 0 the record falls. Returns the
     * HP taken.
     */
    public int takeDamage(int damage) {
        if (buffTurns > 0) {
            damage = Math.max(1, damage / 2);
        }
        damage = Math.min(damage, stats[1]);
        adjust(1, -damage, false);
        hpDelta = -damage;
        if (stats[1] == 0) {
            changed = true;
            setAction(9, 0, 0);
        }
        return damage;
    }

    /**
     * Equipping wears item in its slot (kinds[3]), taking it from stock and putting back what the
     * slot held; unequipping puts a worn item back in stock. Worn items raise their stat pairs.
     */
    public void setEquipped(TextItem item, boolean equip) {
        int slot = item.kinds[3];
        if (equip) {
            if (equipment[slot] != -1) {
                setEquipped(ResourceLoader.getItem(equipment[slot]), false);
            }
            equipment[slot] = (short) item.id;
            ResourceLoader.addValue(item.id, -1);
        } else {
            if (equipment[slot] != item.id) {
                return;
            }
            equipment[slot] = -1;
            ResourceLoader.addValue(item.id, 1);
        }
        for (int i = 4; i + 1 < item.kinds.length; i += 2) {
            adjust(item.kinds[i], equip ? item.kinds[i + 1] : -item.kinds[i + 1], false);
        }
    }

    /**
     * Sets the action of this round: action (1 attack, 2 skill, 3 item, 9 none), the skill or
     * item id and the target's index in PlayerScreen.members.
     */
    public void setAction(int action, int item, int target) {
        this.action = action;
        this.actionItem = item;
        this.actionTarget = target;
    }

    /**
     * Ends the status and the guard.
     */
    public void resetStatus() {
        stats[13] = 0;
        statusTurns = 0;
        buffTurns = 0;
    }

    /**
     * kind 0 the face (menus, the battle panel), kind 1 the figure on the battle field; null when
     * there is no such picture.
     */
    public Image iconFor(int kind) {
        return ResourceLoader.getCachedImage((enemy ? "enemy/" : "member/") + id + "_" + kind);
    }

    /**
     * Reads what save wrote: stats, equipment, skills and whether the member has fallen.
     */
    public void load(DataInputStream in) throws IOException {
        for (int i = 0; i < stats.length; i++) {
            stats[i] = in.readShort();
        }
        for (int i = 0; i < equipment.length; i++) {
            equipment[i] = in.readShort();
        }
        skills.clear();
        for (int i = in.readByte(); i > 0; i--) {
            skills.push(in.readShort());
        }
        changed = in.readBoolean();
    }

    public void save(DataOutputStream out) throws IOException {
        for (int i = 0; i < stats.length; i++) {
            out.writeShort(stats[i]);
        }
        for (int i = 0; i < equipment.length; i++) {
            out.writeShort(equipment[i]);
        }
        out.writeByte(skills.size);
        for (int i = 0; i < skills.size; i++) {
            out.writeShort(skills.values[i]);
        }
        out.writeBoolean(changed);
    }
}
