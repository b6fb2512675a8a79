package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The title screen: new game runs the opening script 0, continue loads a save slot, exit ends the
 * MIDlet. Its first opening reads the sound settings back.
 */
public final class MainScreen extends Component {

    /**
     * Set once the title has opened for the first time.
     */
    public static boolean initDone;
    private static final String SETTINGS = "rpg2_v2_settings";
    int menuIndex;
    /**
     * The save slot labels while a slot is being chosen to continue; null on the main menu.
     */
    String[] slots;
    private int slotIndex;

    public void activate() {
        if (!initDone) {
            initDone = true;
            loadSettings();
        }
        menuIndex = 0;
        slots = null;
    }

    public void update() {
        int key = KeyInput.getKey();
        if (key == 0) {
            return;
        }
        KeyInput.consume();
        if (slots != null) {
            switch (key) {
                case 1 -> slotIndex = (slotIndex + 2) % 3;
                case 2 -> slotIndex = (slotIndex + 1) % 3;
                case 16, 32 -> game.scriptEngine.saveOrLoad(slotIndex, false);
                case 64 -> slots = null;
                default -> {
                }
            }
            return;
        }
        switch (key) {
            case 1 -> menuIndex = (menuIndex + 2) % 3;
            case 2 -> menuIndex = (menuIndex + 1) % 3;
            case 16, 32 -> {
                switch (menuIndex) {
                    case 0 -> game.scriptEngine.callScript(0);
                    case 1 -> {
                        slots = ScriptEngine.getSaveSummaries();
                        slotIndex = 0;
                    }
                    default -> game.exit();
                }
            }
            default -> {
            }
        }
    }

    public void paint(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0x182058);
        g.fillRect(0, 0, 240, 320);
        String title = GameUtil.messages[1];
        GameUtil.drawText(g, "\\b" + title, 120 - (GameUtil.stringWidth(title) >> 1), 80);
        for (int i = 0; i < 3; i++) {
            String label = slots != null ? slots[i] : GameUtil.messages[30 + i];
            boolean chosen = i == (slots != null ? slotIndex : menuIndex);
            int width = GameUtil.stringWidth(label);
            int y = 170 + i * 34;
            if (chosen) {
                GameUtil.drawBox(g, 1, 110 - (width >> 1), y - 6, width + 20, 30);
            }
            GameUtil.drawText(g, chosen ? "\\b" + label : label, 120 - (width >> 1), y);
        }
    }

    /**
     * Keeps the volume and mute in a record store when write is set.
     */
    public void saveSettings(boolean write) {
        if (!write) {
            return;
        }
        Audio audio = game.audio;
        GameUtil.writeRecord(SETTINGS, new byte[] {(byte) audio.volume, (byte) (audio.muted ? 1 : 0)});
    }

    private void loadSettings() {
        byte[] data = GameUtil.readRecord(SETTINGS);
        if (data != null) {
            game.audio.setVolume(data[0]);
            game.audio.setMuted(data[1] == 1);
        }
    }
}
