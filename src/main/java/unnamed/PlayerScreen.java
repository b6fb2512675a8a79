package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The battle screen (state 1). Each round every standing party member chooses attack, skill, item
 * or escape (escape only when canEscape, and it ends the battle at once); then the actions run one
 * after the other, the party's first, then each standing enemy attacks or uses one of its skills.
 * A win gives every standing member the enemies' experience, the party their gold, and levels
 * members up through ScriptEngine.levelUp; the map then comes back. A lost boss battle ends
 * the game on the title; a lost normal battle goes back to the map with the party fallen and
 * revivePending set. Keys: up and down choose, fire confirms, the right soft key goes back.
 * Texts are messages 10 to 19.
 */
public final class PlayerScreen extends Component {

    /** Phases: choosing, a skill or item list, a target, actions running, the outcome shown, the
     * battle over, a new battle's members being added. */
    static final int CHOOSE = 0, LIST = 1, TARGET = 2, ACT = 3, RESULT = 4, OVER = 5, START = 6;
    /** Ticks one action stays on screen. */
    private static final int ACT_TICKS = 12;

    /** Party members first, then enemies (PlayerRecord), as startBattle adds them. The list of the
     * last battle stays (for command 101) until the next battle adds its first member. */
    public Vector members = new Vector();
    public boolean canEscape;
    /** The id the starting command gives the battle (1000 for the chaser's); nothing reads it. */
    public short battleId;
    /** Losing a boss battle ends the game. */
    public boolean bossBattle;
    /** The picture "battle/background" behind the fight; command 108 sets it, a new scene 0. */
    public short background;
    /** Set when a normal battle is lost; command 101 revives the fallen and clears it. */
    public boolean revivePending;
    /** Set by command 102, which strikes every enemy down: the battle is judged at once. */
    public boolean reviveAll;

    int phase = OVER;
    private int partySize;
    /** The member choosing, or the next record to act. */
    private int actor;
    private int cursor;
    /** The command chosen: 1 attack, 2 skill, 3 item. */
    private int command;
    /** The skills or items listed. */
    private Vector choices = new Vector();
    private TextItem chosen;
    /** Candidates for the target cursor (indexes in members). */
    private Vector targets = new Vector();
    /** The last action or refusal shown. */
    String line;
    /** The lines of the outcome. */
    String[] result;
    private boolean lost;
    private int ticks;
    private Image picture;

    public void addMember(PlayerRecord record) {
        if (phase == OVER) {
            phase = START;
            members.removeAllElements();
            revivePending = false;
        }
        members.addElement(record);
    }

    public void activate() {
        partySize = 0;
        for (int i = 0; i < members.size(); i++) {
            PlayerRecord record = member(i);
            record.escaped = false;
            record.hpDelta = 0;
            if (!record.enemy) {
                partySize++;
            }
        }
        reviveAll = false;
        line = null;
        picture = ResourceLoader.getCachedImage("battle/" + background);
        actor = -1;
        nextChooser();
    }

    private PlayerRecord member(int i) {
        return (PlayerRecord) members.elementAt(i);
    }

    private static boolean standing(PlayerRecord record) {
        return !record.changed && !record.escaped;
    }

    /**
     * Moves the choice on to the next standing party member; after the last one the round's
     * actions start.
     */
    private void nextChooser() {
        do {
            actor++;
        } while (actor < partySize && !standing(member(actor)));
        if (actor < partySize) {
            phase = CHOOSE;
            cursor = 0;
        } else if (!judge()) {
            phase = ACT;
            actor = 0;
            ticks = 0;
        }
    }

    public void update() {
        if (reviveAll) {
            reviveAll = false;
            if (phase < RESULT) {
                judge();
            }
        }
        int key = KeyInput.getKey();
        switch (phase) {
            case ACT -> {
                if (--ticks <= 0) {
                    nextAction();
                }
            }
            case RESULT -> {
                if (key == 16) {
                    KeyInput.consume();
                    finish();
                }
            }
            case CHOOSE, LIST, TARGET -> {
                if (key != 0) {
                    KeyInput.consume();
                    choose(key);
                }
            }
            default -> {
            }
        }
    }

    private void choose(int key) {
        int count = phase == CHOOSE ? 4 : phase == LIST ? choices.size() : targets.size();
        if (key == 1 || key == 4) {
            cursor = (cursor + count - 1) % count;
        } else if (key == 2 || key == 8) {
            cursor = (cursor + 1) % count;
        } else if (key == 64 && phase != CHOOSE) {
            phase = CHOOSE;
            cursor = command - 1;
        } else if (key == 16 && phase == CHOOSE) {
            command = cursor + 1;
            switch (command) {
                case 1 -> {
                    chosen = null;
                    aim(true);
                }
                case 2, 3 -> listChoices();
                default -> {
                    if (canEscape) {
                        for (int i = 0; i < partySize; i++) {
                            member(i).escaped = standing(member(i));
                        }
                        end(new String[]{GameUtil.messages[13]}, false);
                    } else {
                        line = GameUtil.messages[12];
                    }
                }
            }
        } else if (key == 16 && phase == LIST) {
            chosen = (TextItem) choices.elementAt(cursor);
            if (command == 2 && member(actor).stats[3] < chosen.kinds[3]) {
                line = GameUtil.messages[18];
            } else {
                aim(chosen.kinds[1] == 2 || chosen.kinds[1] == 6);
            }
        } else if (key == 16 && phase == TARGET) {
            member(actor).setAction(command, chosen == null ? 0 : chosen.id, ((Integer) targets.elementAt(cursor)).intValue());
            nextChooser();
        }
    }

    /**
     * Lists the member's skills, or the goods in stock that restore; nothing happens when there
     * are none.
     */
    private void listChoices() {
        choices.removeAllElements();
        if (command == 2) {
            IntStack skills = member(actor).skills;
            for (int i = 0; i < skills.size; i++) {
                choices.addElement(ResourceLoader.getItem(skills.values[i]));
            }
        } else {
            Vector goods = new Vector();
            ResourceLoader.getItems(new short[]{1}, goods);
            for (int i = 0; i < goods.size(); i++) {
                TextItem item = (TextItem) goods.elementAt(i);
                if (item.count > 0 && item.kinds[1] == 1) {
                    choices.addElement(item);
                }
            }
        }
        if (choices.size() > 0) {
            phase = LIST;
            cursor = 0;
        }
    }

    /**
     * Offers the standing enemies (foes) or the standing party members as targets.
     */
    private void aim(boolean foes) {
        targets.removeAllElements();
        for (int i = 0; i < members.size(); i++) {
            if (member(i).enemy == foes && standing(member(i))) {
                targets.addElement(new Integer(i));
            }
        }
        phase = TARGET;
        cursor = 0;
    }

    /**
     * Runs the next standing record's action; after the last one the round ends.
     */
    private void nextAction() {
        for (int i = 0; i < members.size(); i++) {
            member(i).hpDelta = 0;
        }
        while (actor < members.size()) {
            PlayerRecord record = member(actor++);
            if (standing(record)) {
                act(record);
                ticks = ACT_TICKS;
                judge();
                return;
            }
        }
        endRound();
    }

    private void act(PlayerRecord record) {
        if (record.enemy) {
            // an enemy uses its first skill one time in three while its MP lasts, otherwise attacks
            int skill = record.skills.size > 0 ? record.skills.values[0] : 0;
            boolean useSkill = record.skills.size > 0 && GameUtil.randomInt(3) == 0
                    && record.stats[3] >= ResourceLoader.getItem(skill).kinds[3];
            record.setAction(useSkill ? 2 : 1, skill, pick(false));
        }
        PlayerRecord target = member(record.actionTarget);
        if (!standing(target)) {
            // the chosen target has fallen: another one of its side
            target = member(pick(target.enemy));
        }
        if (record.action == 1) {
            int damage = target.takeDamage(damage(record, target));
            line = text(GameUtil.messages[10], record.name, target.name, Integer.toString(damage));
        } else {
            TextItem item = ResourceLoader.getItem(record.actionItem);
            record.useItem(target, item, false);
            line = text(GameUtil.messages[11], record.name, target.name, item.name);
        }
    }

    /**
     * A standing record of the party (or of the enemies when foes), at random; judge has made
     * sure there is one.
     */
    private int pick(boolean foes) {
        Vector side = new Vector();
        for (int i = 0; i < members.size(); i++) {
            if (member(i).enemy == foes && standing(member(i))) {
                side.addElement(new Integer(i));
            }
        }
        return ((Integer) side.elementAt(GameUtil.randomInt(side.size()))).intValue();
    }

    /**
     * Attack less half the defence, at least 1; doubled when a roll under the luck hits.
     */
    private static int damage(PlayerRecord attacker, PlayerRecord target) {
        int damage = Math.max(1, attacker.stats[7] - target.stats[8] / 2);
        return GameUtil.randomInt(100) < attacker.stats[11] ? damage * 2 : damage;
    }

    /**
     * Poison takes a tenth of the max HP (at least 1, halved by a guard); statuses and guards run
     * down a round; then the next round's choices start.
     */
    private void endRound() {
        for (int i = 0; i < members.size(); i++) {
            PlayerRecord record = member(i);
            if (!standing(record)) {
                continue;
            }
            if (record.stats[13] == 1) {
                record.takeDamage(Math.max(1, record.stats[2] / 10));
            }
            if (record.statusTurns > 0 && --record.statusTurns == 0) {
                record.stats[13] = 0;
            }
            if (record.buffTurns > 0) {
                record.buffTurns--;
            }
        }
        if (!judge()) {
            actor = -1;
            nextChooser();
        }
    }

    /**
     * Ends the battle when one side has no one standing; true when it did.
     */
    private boolean judge() {
        boolean party = false;
        boolean enemies = false;
        for (int i = 0; i < members.size(); i++) {
            if (standing(member(i))) {
                if (member(i).enemy) {
                    enemies = true;
                } else {
                    party = true;
                }
            }
        }
        if (!enemies) {
            win();
        } else if (!party) {
            end(new String[]{GameUtil.messages[17]}, true);
        }
        return !enemies || !party;
    }

    /**
     * Experience and gold of all enemies; every standing member gains the experience and rises a
     * level while it reaches the need in column 8 of its level table row.
     */
    private void win() {
        int experience = 0;
        int gold = 0;
        for (int i = partySize; i < members.size(); i++) {
            experience += member(i).stats[14];
            gold += member(i).stats[15];
        }
        ScriptEngine engine = game.scriptEngine;
        engine.addMoney(gold, false);
        Vector lines = new Vector();
        lines.addElement(GameUtil.messages[14]);
        lines.addElement(text(GameUtil.messages[15], Integer.toString(experience), Integer.toString(gold), null));
        for (int i = 0; i < partySize; i++) {
            PlayerRecord record = member(i);
            if (!standing(record)) {
                continue;
            }
            record.adjust(14, experience, false);
            int need;
            while (record.stats[14] >= (need = experienceNeeded(record))) {
                // levelUp sets stat 14 to minus its argument: here what is left over
                if (!engine.levelUp(record, need - record.stats[14])) {
                    break;
                }
                lines.addElement(text(GameUtil.messages[16], record.name, Integer.toString(record.stats[0]), null));
            }
        }
        String[] texts = new String[lines.size()];
        lines.copyInto(texts);
        end(texts, false);
    }

    /**
     * Column 8 of the level table row levelUp picks: the row whose first value is the max HP.
     */
    private static int experienceNeeded(PlayerRecord record) {
        int row = 0;
        while (GameUtil.levelTable[row][0] != record.getStat(2)) {
            row++;
        }
        return GameUtil.levelTable[row][8];
    }

    private void end(String[] texts, boolean lost) {
        result = texts;
        this.lost = lost;
        phase = RESULT;
    }

    /**
     * After the result is read: statuses end; a lost boss battle goes to the title, anything else
     * back to the map.
     */
    private void finish() {
        phase = OVER;
        for (int i = 0; i < partySize; i++) {
            member(i).resetStatus();
        }
        if (lost && bossBattle) {
            game.scriptEngine.queueScript(new String[]{"`40"}, true);
            return;
        }
        revivePending = lost;
        game.scriptEngine.queueScript(new String[]{"`37", Integer.toString(ScriptEngine.STATE_MAP)}, true);
    }

    private static String text(String message, String a, String b, String c) {
        return GameUtil.replaceToken(GameUtil.replaceToken(GameUtil.replaceToken(message, "%0", a), "%1", b), "%2", c);
    }

    public void paint(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0x203020);
        g.fillRect(0, 0, 240, 320);
        if (picture != null) {
            g.drawImage(picture, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        int enemies = members.size() - partySize;
        for (int i = partySize; i < members.size(); i++) {
            PlayerRecord record = member(i);
            int x = (i - partySize) * 240 / enemies + 120 / enemies;
            Image figure = record.iconFor(1);
            if (standing(record)) {
                if (figure != null) {
                    g.drawImage(figure, x, 120, Graphics.BOTTOM | Graphics.HCENTER);
                }
                GameUtil.drawText(g, record.name, x - (GameUtil.stringWidth(record.name) >> 1), 124);
            }
            paintMark(g, i, x, 64);
        }
        GameUtil.drawBox(g, 0, 0, 152, 240, 48);
        if (phase == CHOOSE) {
            // the commands in a row, the last line under them
            String[] commands = GameUtil.split(GameUtil.messages[19], '/', ',')[0];
            for (int i = 0; i < commands.length; i++) {
                GameUtil.drawText(g, i == cursor ? "\\b" + commands[i] : commands[i], 20 + 56 * i, 156);
            }
            g.setColor(GameUtil.highlightColor);
            g.fillTriangle(8 + 56 * cursor, 161, 8 + 56 * cursor, 171, 14 + 56 * cursor, 166);
        }
        if (line != null) {
            GameUtil.drawText(g, line, 8, phase == CHOOSE ? 176 : 166);
        }
        GameUtil.drawBox(g, 0, 0, 200, 240, 120);
        for (int i = 0; i < partySize; i++) {
            PlayerRecord record = member(i);
            int y = 206 + i * 38;
            Image face = record.iconFor(0);
            if (face != null) {
                g.drawImage(face, 6, y, Graphics.TOP | Graphics.LEFT);
            }
            GameUtil.drawText(g, (phase == CHOOSE || phase == LIST || phase == TARGET) && i == actor ? "\\b" + record.name : record.name, 44, y);
            GameUtil.drawText(g, "HP " + record.stats[1] + "/" + record.stats[2], 44, y + 18);
            GameUtil.drawText(g, "MP " + record.stats[3] + "/" + record.stats[4], 150, y + 18);
            paintMark(g, i, 120, y + 10);
        }
        switch (phase) {
            case LIST -> paintList(g);
            case RESULT -> {
                GameUtil.drawBox(g, 1, 20, 60, 200, 24 + 22 * result.length);
                for (int i = 0; i < result.length; i++) {
                    GameUtil.drawText(g, result[i], 32, 72 + 22 * i);
                }
            }
            default -> {
            }
        }
    }

    /**
     * The target cursor, and the HP change shown over a record while its action is on screen.
     */
    private void paintMark(Graphics g, int index, int x, int y) {
        PlayerRecord record = member(index);
        if (phase == TARGET && ((Integer) targets.elementAt(cursor)).intValue() == index) {
            g.setColor(GameUtil.highlightColor);
            g.fillTriangle(x - 6, y - 10, x + 6, y - 10, x, y - 2);
        }
        if (record.hpDelta != 0) {
            GameUtil.drawText(g, (record.hpDelta > 0 ? "\\2+" : "\\1") + record.hpDelta, x - 8, y - 4);
        }
    }

    /**
     * The skills (with their MP cost) or the items (with their stock) in a box above the party
     * panel, the cursor on the chosen row.
     */
    private void paintList(Graphics g) {
        int top = 194 - 22 * choices.size();
        GameUtil.drawBox(g, 1, 100, top - 4, 136, 8 + 22 * choices.size());
        for (int i = 0; i < choices.size(); i++) {
            TextItem item = (TextItem) choices.elementAt(i);
            String value = Integer.toString(command == 2 ? item.kinds[3] : item.count);
            int y = top + 22 * i;
            GameUtil.drawText(g, i == cursor ? "\\b" + item.name : item.name, 116, y);
            GameUtil.drawText(g, value, 226 - GameUtil.stringWidth(value), y);
        }
        g.setColor(GameUtil.highlightColor);
        g.fillTriangle(104, top + 4 + 22 * cursor, 104, top + 14 + 22 * cursor, 110, top + 9 + 22 * cursor);
    }
}
