package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The in-game menus, driven by ScriptEngine.update and drawn by ScriptEngine.paint in modes 2 to
 * 36; ScriptEngine handles some modes itself and calls this class for the rest. A script opens the
 * menu (commands 107, 46, 121) and waits on it with command 103, which raises activeCount to 1:
 * the menu runs only then, and closing it lowers activeCount again so that the script goes on.
 * <p>
 * Modes: 13 opening, 15 main menu, 14 closing; 16 equipment (3 its options, 17 the choice of what
 * to wear); 19 status (2 the member's menu, 21 its skills, 18 its items); 22 items in tabs (24, 27,
 * 31 the lists, 25, 28, 30 an item's details, 26 used on a member, 29 worn by a member); 32 system
 * (33 save, 5 help, 9 exit); 6 the page-0 menu (8 save slots, 10 volume); 36 message dialog; 11,
 * 12, 23 the shop; 34, 35 the gem shop.
 * <p>
 * Layouts are frames of the menu bank "900": 10 the page-0 menu, 14 and 15 the member slots, 16
 * the pages drawn here, 21 and 22 the save slots, 23 the volume, 24 the shop, 27 the gem shop, 28
 * the message dialog, 39 the main menu; its actions: 0 opening, 1 closing, 2 and 3 the slot
 * pictures, 4 to 9 the main menu's choices, 10 the page-0 menu's row.
 */
public final class MenuScreen {

    /**
     * The frame of the pages drawn here: 0, 1 arrow points, 2 title, 3 member, 4 list, 5 list row,
     * 6 info, 7 stats, 8 popup, 9 and 10 its text and answers, 11 help.
     */
    private static final int PAGE = 16;
    private static final int OPENING = 0;
    private static final int CLOSING = 1;
    private static final int FIRST_CHOICE = 4;
    private static final int ROW = 10;
    /** The item types of the item page's tabs: goods, equipment, key items. */
    private static final short[] TAB_TYPES = {1, 3, 0};
    /** The stats shown on the equipment page (messages[57] names them). */
    private static final int[] STATS = {7, 8, 9, 10, 11, 12};

    public ScriptEngine host;
    /** The menu layout bank ("900"). */
    public ImageBank bank;
    public ImageBank cursor;
    public ImageBank leftArrow;
    public ImageBank rightArrow;
    public ImageBank volumeBar;
    public CharacterSlot itemList;
    public CharacterSlot gemItemList;
    public CharacterSlot memberPanel;
    public OptionPanel confirmDialog;
    public OptionPanel messageDialog;
    public OptionPanel infoText;
    public OptionPanel helpView;
    public boolean open;
    public byte mode;
    /** The party shown in the member pages. */
    public PlayerRecord[] members;
    public byte memberIndex;
    public byte mainIndex;
    /** Pairs: option code (29 or 33 choose what to wear, 35 take it off), then its label's message. */
    public byte[] options;
    public byte optionIndex;
    public byte saveIndex;
    public String[] saveLabels;
    public short[] saveLabelWidths;
    public byte settingsIndex;
    public short slotIndex;
    public short tabIndex;
    /** Shop rows {list position, switch bit, availability}, or null. */
    public Vector rows;
    public short shopTag;
    /** The closed-menu hud slides down by slideOffset (0 to 28). */
    public short slideOffset;
    public byte slideStep;
    public boolean sliding;
    public int savedVolume;
    public boolean savedMuted;
    /** The list of the pages drawn here; its rows are TextItems (a label row's id is the mode it opens). */
    private CharacterSlot list;
    /** The item of a detail page and the pages after it (use, wear, buy), or of the gem shop. */
    private TextItem item;

    public MenuScreen(ScriptEngine host) {
        this.host = host;
        bank = new ImageBank();
        bank.load("900");
        cursor = new ImageBank();
        cursor.load("902");
        leftArrow = new ImageBank();
        leftArrow.load("902");
        rightArrow = new ImageBank();
        rightArrow.load("902");
        volumeBar = new ImageBank();
        volumeBar.load("903");
        itemList = new CharacterSlot(rect(24, 0), rect(24, 1), cursor, true);
        gemItemList = new CharacterSlot(rect(27, 0), rect(27, 1), cursor, true);
        memberPanel = new CharacterSlot(rect(14, 0), rect(15, 0), null, false);
        list = new CharacterSlot(rect(PAGE, 4), rect(PAGE, 5), cursor, false);
        confirmDialog = new OptionPanel(rect(PAGE, 9), rect(PAGE, 10));
        messageDialog = new OptionPanel(rect(28, 0), rect(28, 1));
        infoText = new OptionPanel(rect(PAGE, 6), null);
        helpView = new OptionPanel(rect(PAGE, 11), null);
    }

    private short[] rect(int frame, int i) {
        short[] r = new short[4];
        GameUtil.readRect(bank, frame, i, r);
        return r;
    }

    public boolean isClosed() {
        return !open;
    }

    /**
     * Closes the menu. The main menu plays its closing first (mode 14, whose end calls this
     * again); then the script waiting on the menu goes on. The message dialog leaves its answer
     * in purchaseResult (1 yes, 2 no).
     */
    public void close() {
        if (mode == 15) {
            setState(14);
            return;
        }
        if (mode == 36) {
            host.purchaseResult = messageDialog.choice + 1;
        }
        open = false;
        host.activeCount--;
    }

    /** A new scene: the hud is back in place. */
    public void reset() {
        slideOffset = 0;
        sliding = false;
    }

    /** Takes the party as it is now for the member pages. */
    public void refresh() {
        members = new PlayerRecord[host.partyMembers.size()];
        host.partyMembers.copyInto(members);
        if (memberIndex >= members.length) {
            memberIndex = 0;
        }
    }

    /**
     * Opens the menu in a mode and sets up its page. A list page entered from the page above it
     * starts on its first row; one returned to keeps its row.
     */
    public void setState(int state) {
        int from = mode;
        open = true;
        mode = (byte) state;
        switch (state) {
            case 2 -> show(labels(36, new int[]{21, 18}), from == 19);
            case 3 -> {
                optionIndex = 0;
                options = members[memberIndex].equipment[slotIndex] < 0 ? new byte[]{29, 33} : new byte[]{33, 34, 35, 35};
            }
            case 5 -> helpView.setText(GameUtil.messages[59]);
            case 6 -> play(ROW, -1);
            case 8 -> setSaveLabels(ScriptEngine.getSaveSummaries());
            case 9 -> {
                setSaveLabels(split(GameUtil.messages[56], "|"));
                saveIndex = 0;
            }
            case 10 -> {
                savedVolume = host.game.audio.volume;
                savedMuted = host.game.audio.muted;
            }
            case 12 -> {
                item = itemList.selected();
                infoText.setText(item.description);
            }
            case 13 -> play(OPENING, 1);
            case 14 -> play(CLOSING, 1);
            case 15 -> play(FIRST_CHOICE + settingsIndex, -1);
            case 16 -> {
                play(slotIndex == 0 ? 2 : 3, -1);
                short worn = members[memberIndex].equipment[slotIndex];
                infoText.setText(worn < 0 ? "" : ResourceLoader.getItem(worn).description);
            }
            case 17 -> show(stock(3, slotIndex), true);
            case 18 -> show(usable(), from == 2);
            case 21 -> {
                Vector skills = new Vector();
                PlayerRecord member = members[memberIndex];
                for (int i = 0; i < member.skills.size; i++) {
                    skills.addElement(ResourceLoader.getItem(member.skills.values[i]));
                }
                show(skills, true);
            }
            case 22 -> selectTab(tabIndex, from == 15);
            case 23 -> confirmDialog.setText(GameUtil.replaceToken(GameUtil.messages[24], "%0", item.name));
            case 24, 27, 31 -> {
                selectTab((state - 24) / 3, false);
                describe();
            }
            case 25, 28, 30 -> {
                item = list.selected();
                describe();
            }
            case 32 -> {
                // back from the save question: yes saves into the slot last used
                if (from == 33 && confirmDialog.choice == 0) {
                    host.saveOrLoad(-1, true);
                }
                show(labels(53, new int[]{33, 5, 9}), from == 15);
            }
            case 33 -> confirmDialog.setText(GameUtil.messages[38]);
            case 35 -> item = gemItemList.selected();
            case 36 -> messageDialog.setText(host.messageBox.text);
            default -> {
            }
        }
    }

    private void play(int action, int loops) {
        bank.setLoops(loops);
        bank.setAction(action);
    }

    private void setSaveLabels(String[] labels) {
        saveLabels = labels;
        saveLabelWidths = new short[labels.length];
        for (int i = 0; i < labels.length; i++) {
            saveLabelWidths[i] = (short) GameUtil.stringWidth(labels[i]);
        }
    }

    private static String[] split(String text, String separator) {
        Vector parts = new Vector();
        GameUtil.splitInto(text, separator, parts);
        String[] strings = new String[parts.size()];
        parts.copyInto(strings);
        return strings;
    }

    /** Label rows: messages[first + i], each opening modes[i]. */
    private static Vector labels(int first, int[] modes) {
        Vector labels = new Vector();
        for (int i = 0; i < modes.length; i++) {
            labels.addElement(new TextItem(modes[i], 0, GameUtil.messages[first + i], null, 0, null, null));
        }
        return labels;
    }

    /** The items of a type the party holds; equipment only for slot when slot is not -1. */
    private static Vector stock(int type, int slot) {
        Vector items = new Vector();
        ResourceLoader.getItems(new short[]{(short) type}, items);
        for (int i = items.size() - 1; i >= 0; i--) {
            TextItem stocked = (TextItem) items.elementAt(i);
            if (stocked.count == 0 || slot != -1 && stocked.kinds[3] != slot) {
                items.removeElementAt(i);
            }
        }
        return items;
    }

    /** The goods held that restore a member. */
    private static Vector usable() {
        Vector items = stock(1, -1);
        for (int i = items.size() - 1; i >= 0; i--) {
            if (((TextItem) items.elementAt(i)).kinds[1] != 1) {
                items.removeElementAt(i);
            }
        }
        return items;
    }

    private void show(Vector rows, boolean reset) {
        list.setItems(rows, reset);
        describe();
    }

    private void describe() {
        TextItem row = list.selected();
        infoText.setText(row == null || row.description == null ? "" : row.description);
    }

    /** The list's keys: 2 picked, 3 back, 0 otherwise; a move of the cursor shows the new row's text. */
    private int pick() {
        int index = list.index;
        int state = list.getState();
        if (list.index != index) {
            describe();
        }
        return state;
    }

    /** Lists the stock of a tab of the item page (0 goods, 1 equipment, 2 key items); reset starts on the first row. */
    public void selectTab(int tab, boolean reset) {
        tabIndex = (short) tab;
        list.setItems(stock(TAB_TYPES[tab], -1), reset);
    }

    private void animate() {
        cursor.update();
        leftArrow.update();
        rightArrow.update();
    }

    /** Up and down move memberIndex round the party; true when the key was one of them. */
    private boolean moveMember() {
        int key = KeyInput.getKey();
        if (key != 1 && key != 2) {
            return false;
        }
        memberIndex = (byte) ((memberIndex + (key == 1 ? members.length - 1 : 1)) % members.length);
        KeyInput.consume();
        return true;
    }

    /** Mode 2: the menu of the member on the status page: skills or items. */
    public void updateMainMenu() {
        animate();
        switch (pick()) {
            case 2 -> setState(list.selected().id);
            case 3 -> setState(19);
            default -> {
            }
        }
    }

    /**
     * Modes 11 (the shop's list), 12 (an item's details) and 23 (buying it). An item is bought one
     * at a time with gold; with too little gold the shop closes and GameUtil.insufficientFundsScript
     * runs.
     */
    public void updateShop() {
        animate();
        infoText.scroll();
        switch (mode) {
            case 11 -> shopList(itemList);
            case 12 -> {
                switch (KeyInput.getKey()) {
                    case 16, 32 -> {
                        if (!withheld(item)) {
                            setState(23);
                        }
                    }
                    case 64 -> setState(11);
                    default -> {
                        return;
                    }
                }
                KeyInput.consume();
            }
            default -> {
                switch (confirmDialog.result()) {
                    case 1 -> {
                        if (host.gold < item.kinds[2]) {
                            close();
                            host.callScript(GameUtil.insufficientFundsScript);
                        } else {
                            host.addMoney(-item.kinds[2], false);
                            ResourceLoader.addValue(item.id, 1);
                            setState(11);
                        }
                    }
                    case 2 -> setState(12);
                    default -> {
                    }
                }
            }
        }
    }

    /** A shop's list (modes 11 and 34): fire opens the next page on the row picked, back closes the shop. */
    private void shopList(CharacterSlot shop) {
        switch (shop.getState()) {
            case 2 -> {
                if (shop.selected() != null) {
                    setState(mode + 1);
                }
            }
            case 3 -> close();
            default -> {
            }
        }
    }

    /** A row that openShop kept (its switch is set) keeps its item from sale while its availability is 0. */
    private boolean withheld(TextItem shopItem) {
        for (int i = 0; rows != null && i < rows.size(); i++) {
            short[] row = (short[]) rows.elementAt(i);
            if (row[0] == shopItem.id && row[2] == 0) {
                return true;
            }
        }
        return false;
    }

    /** Mode 17: what the slot can wear; fire wears the chosen item. */
    public void updateEquipConfirm() {
        animate();
        infoText.scroll();
        switch (pick()) {
            case 2 -> {
                if (list.selected() != null) {
                    members[memberIndex].setEquipped(list.selected(), true);
                    setState(16);
                }
            }
            case 3 -> setState(16);
            default -> {
            }
        }
    }

    /** Mode 18: the goods that restore; fire uses one on the member. */
    public void updateItemMenu() {
        animate();
        infoText.scroll();
        switch (pick()) {
            case 2 -> {
                if (list.selected() != null) {
                    members[memberIndex].useItem(members[memberIndex], list.selected(), false);
                    show(usable(), false);
                }
            }
            case 3 -> setState(2);
            default -> {
            }
        }
    }

    /** Mode 19: a member's stats; up and down go through the party, fire opens the member's menu. */
    public void updateStatusMenu() {
        animate();
        if (moveMember()) {
            return;
        }
        switch (KeyInput.getKey()) {
            case 16, 32 -> setState(2);
            case 64 -> setState(15);
            default -> {
                return;
            }
        }
        KeyInput.consume();
    }

    /** Mode 21: the member's skills; fire uses a restoring skill on the member, for its MP. */
    public void updateSkillMenu() {
        animate();
        infoText.scroll();
        switch (pick()) {
            case 2 -> {
                PlayerRecord member = members[memberIndex];
                TextItem skill = list.selected();
                if (skill != null && skill.kinds[1] == 1 && member.stats[3] >= skill.kinds[3]) {
                    member.useItem(member, skill, false);
                }
            }
            case 3 -> setState(2);
            default -> {
            }
        }
    }

    /** Modes 24, 27, 31: a tab's list; fire opens the item's details. */
    public void updateTabList() {
        animate();
        switch (pick()) {
            case 2 -> {
                if (list.selected() != null) {
                    setState(mode + 1);
                }
            }
            case 3 -> setState(22);
            default -> {
            }
        }
    }

    /** Modes 25, 28, 30: an item's details; fire uses goods that restore (26) or wears equipment (29). */
    public void updateTabDetail() {
        animate();
        infoText.scroll();
        switch (KeyInput.getKey()) {
            case 16, 32 -> {
                if (mode == 25 && item.kinds[1] == 1) {
                    setState(26);
                } else if (mode == 28) {
                    setState(29);
                }
            }
            case 64 -> setState(mode - 1);
            default -> {
                return;
            }
        }
        KeyInput.consume();
    }

    /** Mode 26: the member to use the item on; the list comes back when the stock is used up. */
    public void updateItemUse() {
        animate();
        if (moveMember()) {
            return;
        }
        switch (KeyInput.getKey()) {
            case 16, 32 -> {
                members[memberIndex].useItem(members[memberIndex], item, false);
                if (item.count == 0) {
                    setState(24);
                }
            }
            case 64 -> setState(25);
            default -> {
                return;
            }
        }
        KeyInput.consume();
    }

    /** Mode 29: the member to wear the item. */
    public void updateEquipList() {
        animate();
        if (moveMember()) {
            return;
        }
        switch (KeyInput.getKey()) {
            case 16, 32 -> {
                members[memberIndex].setEquipped(item, true);
                setState(27);
            }
            case 64 -> setState(28);
            default -> {
                return;
            }
        }
        KeyInput.consume();
    }

    /** Mode 32: save, help, exit; mode 5: the help, which any of fire and back leaves. */
    public void updateSystemMenu() {
        animate();
        if (mode == 5) {
            helpView.scroll();
            int key = KeyInput.getKey();
            if (key == 16 || key == 32 || key == 64) {
                KeyInput.consume();
                setState(32);
            }
            return;
        }
        switch (pick()) {
            case 2 -> setState(list.selected().id);
            case 3 -> setState(15);
            default -> {
            }
        }
    }

    /**
     * Modes 34 (the gem shop's list) and 35 (the member it is bought for). The item costs kinds[2]
     * gems and raises the member's stat kinds[4 + 2v] by kinds[5 + 2v], v being the text variant
     * (command 120) that localize shows; a message tells what it did, or that the gems are short.
     */
    public void updateGemShop() {
        animate();
        if (mode == 34) {
            shopList(gemItemList);
            return;
        }
        if (moveMember()) {
            return;
        }
        switch (KeyInput.getKey()) {
            case 16, 32 -> {
                if (host.gems < item.kinds[2]) {
                    host.showMessage(-1, GameUtil.messages[23], null, true, 0);
                } else {
                    PlayerRecord member = members[memberIndex];
                    host.addGems(-item.kinds[2], false);
                    int pair = 4 + 2 * host.textVariant;
                    member.adjust(item.kinds[pair], item.kinds[pair + 1], false);
                    host.showMessage(-1, member.name + "：" + host.localize(item, item.description), null, true, 0);
                    setState(34);
                }
            }
            case 64 -> setState(34);
            default -> {
                return;
            }
        }
        KeyInput.consume();
    }

    public void paintPage(Graphics g) {
        GameUtil.drawSprite(g, bank, PAGE, 12);
        short[] r = GameUtil.positions;
        switch (mode) {
            case 3, 16, 17 -> {
                PlayerRecord member = members[memberIndex];
                paintArrows(g, PAGE);
                paintMember(g, member);
                GameUtil.readRect(bank, PAGE, 3, r);
                bank.paint(g, r[0] + r[2] - 16, r[1] + (r[3] >> 1));
                if (mode == 17) {
                    list.paint(g);
                } else {
                    GameUtil.readRect(bank, PAGE, 4, r);
                    for (int i = 0; i < GameUtil.slotCount; i++) {
                        short worn = member.equipment[i];
                        int y = r[1] + i * 21;
                        if (i == slotIndex) {
                            g.setColor(GameUtil.highlightColor);
                            g.drawRect(r[0], y, r[2] - 1, 20);
                        }
                        GameUtil.drawText(g, GameUtil.messages[46 + i] + "  " + (worn < 0 ? "-" : ResourceLoader.getItem(worn).name),
                                r[0] + 4, y + 1);
                    }
                }
                infoText.paint(g);
                paintStats(g, member, mode == 17 ? list.selected() : null);
                if (mode == 3) {
                    GameUtil.readRect(bank, PAGE, 8, r);
                    GameUtil.drawBox(g, 1, r[0], r[1], r[2], r[3]);
                    for (int i = 0; i < options.length >> 1; i++) {
                        GameUtil.drawText(g, GameUtil.messages[options[2 * i + 1]], r[0] + 24, r[1] + 8 + 21 * i);
                    }
                    cursor.paint(g, r[0] + 12, r[1] + 17 + 21 * optionIndex);
                }
            }
            case 2, 18, 19, 21 -> {
                PlayerRecord member = members[memberIndex];
                title(g, GameUtil.messages[41]);
                paintMember(g, member);
                if (mode == 19) {
                    paintStatus(g, member);
                } else {
                    list.paint(g);
                    if (mode != 2) {
                        infoText.paint(g);
                    }
                }
            }
            case 23 -> {
                title(g, host.gold + "\\d");
                paintShopDetail(g);
                GameUtil.readRect(bank, PAGE, 8, r);
                GameUtil.drawBox(g, 1, r[0], r[1], r[2], r[3]);
                confirmDialog.paint(g);
            }
            case 32, 33 -> {
                title(g, GameUtil.messages[43]);
                list.paint(g);
                if (mode == 33) {
                    GameUtil.readRect(bank, PAGE, 8, r);
                    GameUtil.drawBox(g, 1, r[0], r[1], r[2], r[3]);
                    confirmDialog.paint(g);
                }
            }
            default -> {
                // the item page: 22 to 31
                paintArrows(g, PAGE);
                list.paint(g);
                if (mode != 22 && mode != 24 && mode != 27 && mode != 31) {
                    infoText.paint(g);
                }
                if (mode == 26 || mode == 29) {
                    paintParty(g);
                }
            }
        }
    }

    private void title(Graphics g, String text) {
        short[] r = GameUtil.positions;
        GameUtil.readRect(bank, PAGE, 2, r);
        GameUtil.drawText(g, text, r[0] + (r[2] - GameUtil.stringWidth(text) >> 1), r[1] + (r[3] - 18 >> 1));
    }

    /** Face, name, level, HP and MP in the member rect. */
    private void paintMember(Graphics g, PlayerRecord member) {
        short[] r = GameUtil.positions;
        GameUtil.readRect(bank, PAGE, 3, r);
        memberPanel.paintMember(g, r[0], r[1] + 4, member.iconFor(0));
        short[] s = member.stats;
        GameUtil.drawText(g, member.name + "  Lv" + s[0] + "\\nHP " + s[1] + "/" + s[2] + "  MP " + s[3] + "/" + s[4],
                r[0] + 40, r[1]);
    }

    /** The party in rows under the list, the chosen member framed. */
    private void paintParty(Graphics g) {
        short[] r = GameUtil.positions;
        GameUtil.readRect(bank, PAGE, 6, r);
        GameUtil.drawBox(g, 1, r[0] - 4, r[1] - 4, r[2] + 8, 8 + 21 * members.length);
        for (int i = 0; i < members.length; i++) {
            short[] s = members[i].stats;
            int y = r[1] + 21 * i;
            if (i == memberIndex) {
                g.setColor(GameUtil.highlightColor);
                g.drawRect(r[0], y, r[2] - 1, 20);
            }
            GameUtil.drawText(g, members[i].name + " HP " + s[1] + "/" + s[2] + " MP " + s[3] + "/" + s[4], r[0] + 4, y + 1);
        }
    }

    /** HP, MP, experience and the stats below the member rect. */
    private void paintStatus(Graphics g, PlayerRecord member) {
        short[] r = GameUtil.positions;
        GameUtil.readRect(bank, PAGE, 4, r);
        int x = r[0] + 8;
        int y = r[1] + 4;
        String[] names = split(GameUtil.messages[58], ",");
        short[] s = member.stats;
        GameUtil.drawText(g, names[0] + "  " + s[1] + "/" + s[2] + "\\n" + names[1] + "  " + s[3] + "/" + s[4]
                + "\\n" + names[2] + "  " + s[14], x, y);
        names = split(GameUtil.messages[57], ",");
        for (int i = 0; i < STATS.length; i++) {
            GameUtil.drawText(g, names[i] + "  " + s[STATS[i]], x + (i & 1) * 108, y + 72 + 21 * (i >> 1));
        }
    }

    /**
     * The equipment page's stats; with a candidate, each one it changes shows its value once the
     * candidate is worn in place of what the slot holds.
     */
    private void paintStats(Graphics g, PlayerRecord member, TextItem candidate) {
        short[] r = GameUtil.positions;
        GameUtil.readRect(bank, PAGE, 7, r);
        String[] names = split(GameUtil.messages[57], ",");
        short worn = member.equipment[slotIndex];
        for (int i = 0; i < 4; i++) {
            int stat = STATS[i];
            String text = names[i] + " " + member.stats[stat];
            if (candidate != null) {
                int after = member.stats[stat] + bonus(candidate, stat) - (worn < 0 ? 0 : bonus(ResourceLoader.getItem(worn), stat));
                if (after != member.stats[stat]) {
                    text += (after > member.stats[stat] ? "\\2>" : "\\1>") + after;
                }
            }
            GameUtil.drawText(g, text, r[0] + 4 + (i & 1) * 108, r[1] + 4 + 21 * (i >> 1));
        }
    }

    /** What wearing equipment adds to a stat. */
    private static int bonus(TextItem equipment, int stat) {
        int sum = 0;
        for (int i = 4; i + 1 < equipment.kinds.length; i += 2) {
            if (equipment.kinds[i] == stat) {
                sum += equipment.kinds[i + 1];
            }
        }
        return sum;
    }

    /** The shop item's description, price and stock held, and whether it is withheld. */
    public void paintShopDetail(Graphics g) {
        short[] r = GameUtil.positions;
        GameUtil.readRect(bank, 24, 2, r);
        GameUtil.drawBox(g, 1, r[0], r[1], r[2], r[3]);
        int x = r[0] + 8;
        int y = r[1] + 52;
        infoText.paint(g);
        String[] m = GameUtil.messages;
        String withheld = withheld(item) ? "\\n\\1" + m[22] : "";
        GameUtil.drawText(g, m[20] + " " + item.kinds[2] + "\\d  " + m[21] + " " + item.count + withheld, x, y);
    }

    /**
     * The arrows at entries 0 and 1 of frame, and between them, in entry 2, the name of what left
     * and right choose: the main menu's choice, the equipment slot or the item tab.
     */
    public void paintArrows(Graphics g, int frame) {
        short[] r = GameUtil.positions;
        GameUtil.readRect(bank, frame, 0, r);
        leftArrow.paint(g, r[0], r[1]);
        GameUtil.readRect(bank, frame, 1, r);
        rightArrow.paint(g, r[0], r[1]);
        String name = GameUtil.messages[mode == 15 ? 40 + settingsIndex : mode <= 17 ? 46 + slotIndex : 50 + tabIndex];
        GameUtil.readRect(bank, frame, 2, r);
        GameUtil.drawText(g, name, r[0] + (r[2] - GameUtil.stringWidth(name) >> 1), r[1] + (r[3] - 18 >> 1));
    }
}
