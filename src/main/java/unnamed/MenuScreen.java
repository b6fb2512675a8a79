package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The in-game menus (main menu, status, items, skills, equipment, shops, save and settings),
 * driven by ScriptEngine.update and drawn by ScriptEngine.paint in modes 2 to 36.
 */
public class MenuScreen {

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
    /** Pairs: option code, then a second value. */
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
    }

    public boolean isClosed() {
        return !open;
    }

    public void close() {
    }

    public void reset() {
    }

    public void refresh() {
    }

    public void setState(int state) {
    }

    public void selectTab(int tab, boolean b) {
    }

    public void updateMainMenu() {
    }

    public void updateShop() {
    }

    public void updateEquipConfirm() {
    }

    public void updateItemMenu() {
    }

    public void updateStatusMenu() {
    }

    public void updateSkillMenu() {
    }

    public void updateTabList() {
    }

    public void updateTabDetail() {
    }

    public void updateItemUse() {
    }

    public void updateEquipList() {
    }

    public void updateSystemMenu() {
    }

    public void updateGemShop() {
    }

    public void paintPage(Graphics g) {
    }

    public void paintShopDetail(Graphics g) {
    }

    public void paintArrows(Graphics g, int frame) {
    }
}
