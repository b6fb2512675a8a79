package unnamed;

import java.util.Vector;

/**
 * The dialog box of the script engine: message text typed out a character a tick, in pages, with
 * an optional portrait and answer list. ScriptEngine.paint draws it from these fields and, as it
 * draws, ends the typing of a page (typing, visibleChars) when the text or maxLines is reached.
 * <p>
 * Layouts: the box of the menu bank's frame 0 (bottom) or 1 (top, boxStyle 1), whose entry 0 is
 * the text rect (its centre the arrow), entries 1 and 2 the portrait points and entry 3 the box; a
 * box fitted to the text (nameMode, command 76; choiceMode, command 91, with the answers below
 * it); or, after command 92, text without a box at boxX, boxY. While a message is
 * open the box holds one activeCount (the script queue waits) and one pendingCount (the actors
 * wait) and takes every key.
 */
public final class MessageBox {

    /** Ticks the box takes to open; while it opens only its outline grows (compact). */
    private static final int OPEN_TICKS = 4;
    /** Ticks a typed page of an auto-closing message stays when show was given no delay. */
    private static final int AUTO_CLOSE_TICKS = 20;
    private static final int LINE_HEIGHT = 21;
    /** Widest text of a fitted box. */
    private static final int FIT_WIDTH = 198;
    /** Answers are written as one string, split at this character: "yes|no". */
    private static final String ANSWER_SEPARATOR = "|";

    public ScriptEngine host;
    /** The "more" arrow drawn when the page is typed (sprite bank "901"). */
    public ImageBank arrow;
    /** Bank named portraitId, loaded while a message is open; frames 0 and 1 at layout entries 1 and 2. */
    public ImageBank portrait;
    /** Command 123; 0 shows no portrait. */
    public int portraitId;
    /** A message is open. */
    public boolean visible;
    /** Cleared by command 92 (second value 1): the last text stays drawn after the box closes. */
    public boolean hidden = true;
    /** The box is drawn around the text; set while a message is open. */
    public boolean showing;
    public String text = "";
    /** The page is being typed; paint clears it at the end of the page or of the text. */
    public boolean typing;
    /** End of the text paint walks; paint cuts it to the end of a full page. */
    public int visibleChars;
    /** Start of the current page in text. */
    public int firstChar;
    /** firstChar plus the characters typed on the page so far. */
    public int charLimit;
    public int maxLines;
    /** Fitted boxes: x offset of each line, centring it. A fitted box shows its whole text. */
    public short[] lineOffsets;
    /** Commands 92 to 96: text without a box at boxX, boxY. */
    public boolean customPosition;
    public int boxX;
    public int boxY;
    public int boxWidth;
    public int boxHeight;
    /** Command 95: 0 the box at the bottom, 1 at the top. */
    public int boxStyle;
    /** Command 96: wrap width of custom-positioned text; 0 or less wraps at the screen edge. */
    public int lineWidth;
    /** The top layout (frame 1) is used. */
    public boolean alternateLayout;
    /** The box is opening: only its outline is drawn, at compactX, compactY, growing. */
    public boolean compact;
    public int compactX;
    public int compactY;
    public int compactWidth;
    public int compactHeight;
    public boolean choiceMode;
    public boolean nameMode;
    /** Set by command 91: pairs of an answer number and 1 shown / 0 hidden; answers not named are shown. */
    public byte[] choiceFlags;
    public CharacterSlot choiceMenu;
    /** {full height, current height} of the answer box while the box opens. */
    public short[] choiceArea = new short[2];

    private boolean autoClose;
    private int delay;
    /** Ticks the box has been opening, or a typed auto-closing page has waited. */
    private int ticks;
    /** The listed answers; each row's id is its answer number. */
    private Vector answers;
    private final short[] rect = new short[4];

    public MessageBox(ScriptEngine host) {
        this.host = host;
        arrow = new ImageBank();
        arrow.load("901");
    }

    /**
     * Opens the box on text (its placeholders already replaced). title, when given, is the list
     * of answers and makes this a question; flag (command 76) fits the box to the text. An
     * autoClose message turns its pages by itself delay ticks (0: a default) after each is typed.
     * id names the speaker; the box does not use it.
     */
    public void show(int id, String text, String title, boolean autoClose, boolean flag, int delay) {
        if (!visible) {
            host.activeCount++;
            host.pendingCount++;
        }
        visible = true;
        showing = true;
        this.autoClose = autoClose;
        this.delay = delay > 0 ? delay : AUTO_CLOSE_TICKS;
        choiceMode = title != null;
        nameMode = !choiceMode && flag;
        alternateLayout = boxStyle == 1;
        choiceMenu = null;
        if (portrait != null && (portraitId == 0 || !portrait.name.equals(String.valueOf(portraitId)))) {
            portrait.release();
            portrait = null;
        }
        if (portraitId != 0 && portrait == null) {
            portrait = new ImageBank();
            portrait.load(String.valueOf(portraitId));
        }
        if (choiceMode || nameMode) {
            fit(text, title);
        } else {
            this.text = text;
            if (customPosition) {
                boxWidth = 240 - boxX;
                maxLines = (320 - boxY) / LINE_HEIGHT;
            } else {
                ImageBank bank = host.menuScreen.bank;
                int frame = alternateLayout ? 1 : 0;
                GameUtil.readRect(bank, frame, 0, rect);
                int top = rect[1];
                GameUtil.readRect(bank, frame, 3, rect);
                maxLines = (rect[1] + rect[3] - top) / LINE_HEIGHT;
            }
        }
        firstChar = 0;
        visibleChars = this.text.length();
        charLimit = 0;
        typing = true;
        ticks = 0;
        compact = !customPosition;
        if (compact) {
            grow();
        }
    }

    /**
     * Breaks the text of a fitted box into lines and sizes the box; unless the position is the
     * script's own it is centred near the bottom (the top with boxStyle 1). A question gets its
     * answer list below.
     */
    private void fit(String text, String title) {
        Vector widths = new Vector();
        this.text = wrap(text, FIT_WIDTH, widths);
        int lines = this.text.length() == 0 ? 0 : widths.size();
        int widest = 0;
        for (int i = 0; i < lines; i++) {
            widest = Math.max(widest, ((Integer) widths.elementAt(i)).intValue());
        }
        lineOffsets = new short[Math.max(1, lines)];
        for (int i = 0; i < lines; i++) {
            lineOffsets[i] = (short) ((widest - ((Integer) widths.elementAt(i)).intValue()) / 2);
        }
        maxLines = lines;
        boxWidth = widest + 18;
        // the arrow of a fitted message sits in the bottom right corner, below the last line
        boxHeight = lines == 0 ? 0 : lines * LINE_HEIGHT + (nameMode ? 12 : 8);
        int height = boxHeight;
        if (choiceMode) {
            answers = new Vector();
            Vector names = new Vector();
            GameUtil.splitInto(title, ANSWER_SEPARATOR, names);
            int answerWidth = 0;
            for (int i = 0; i < names.size(); i++) {
                String name = (String) names.elementAt(i);
                boolean shown = true;
                for (int j = 0; j + 1 < choiceFlags.length; j += 2) {
                    if (choiceFlags[j] == i) {
                        shown = choiceFlags[j + 1] != 0;
                    }
                }
                if (shown) {
                    answers.addElement(new TextItem(i, 0, name, null, 0, null, null));
                    answerWidth = Math.max(answerWidth, GameUtil.stringWidth(name) + 8);
                }
            }
            // the answer box is drawn 10 px around bounds, 23 px on the right
            short[] bounds = {0, 0, (short) answerWidth, (short) (answers.size() * LINE_HEIGHT)};
            choiceMenu = new CharacterSlot(bounds, new short[]{0, 0, (short) answerWidth, LINE_HEIGHT}, null, false);
            choiceMenu.setItems(answers, true);
            choiceArea[0] = (short) (bounds[3] + 20);
            height += (lines == 0 ? 0 : 6) + choiceArea[0];
        }
        if (!customPosition) {
            boxX = (240 - boxWidth) / 2;
            boxY = alternateLayout ? 8 : 312 - height;
        }
        if (choiceMode) {
            choiceMenu.bounds[0] = (short) ((240 - choiceMenu.bounds[2] - 33) / 2 + 10);
            choiceMenu.bounds[1] = (short) (boxY + height - choiceArea[0] + 10);
        }
    }

    /** Sizes the outline of the opening box: ticks + 1 of OPEN_TICKS of its height. */
    private void grow() {
        int part = ticks + 1;
        if (choiceMode || nameMode) {
            rect[0] = (short) boxX;
            rect[1] = (short) boxY;
            rect[2] = (short) boxWidth;
            rect[3] = (short) boxHeight;
        } else {
            GameUtil.readRect(host.menuScreen.bank, alternateLayout ? 1 : 0, 3, rect);
        }
        compactX = rect[0];
        compactWidth = rect[2];
        compactHeight = rect[3] * part / OPEN_TICKS;
        compactY = rect[1] + (rect[3] - compactHeight) / 2;
        choiceArea[1] = (short) (choiceArea[0] * part / OPEN_TICKS);
    }

    /**
     * One tick: the box opens, then types a character; fire shows the rest of the page, then the
     * next page, then closes; a question takes up, down and fire on its answers and leaves the
     * answer's number in purchaseResult.
     */
    public void update() {
        if (!visible) {
            return;
        }
        if (compact) {
            if (++ticks >= OPEN_TICKS) {
                compact = false;
                ticks = 0;
            } else {
                grow();
            }
        } else if (typing) {
            int key = KeyInput.getKey();
            charLimit = key == 16 || key == 32 ? text.length() + 1 : charLimit + 1;
        } else if (choiceMode) {
            if (choiceMenu.getState() == 2) {
                host.purchaseResult = ((TextItem) answers.elementAt(choiceMenu.index)).id;
                close();
            }
        } else {
            arrow.update();
            int key = KeyInput.getKey();
            if (key == 16 || key == 32 || autoClose && ++ticks >= delay) {
                nextPage();
            }
        }
        KeyInput.consume();
    }

    private void nextPage() {
        int next = visibleChars;
        // a page cut at a \n code ends on its backslash
        if (next > 0 && text.charAt(next - 1) == '\\' && text.charAt(next) == 'n') {
            next++;
        }
        if (next >= text.length()) {
            close();
            return;
        }
        firstChar = next;
        visibleChars = text.length();
        charLimit = next;
        typing = true;
        ticks = 0;
    }

    private void close() {
        visible = false;
        showing = false;
        choiceMenu = null;
        if (portrait != null) {
            portrait.release();
            portrait = null;
        }
        host.activeCount--;
        host.pendingCount--;
    }

    /**
     * No message is open.
     */
    public boolean isIdle() {
        return !visible;
    }

    /**
     * s with a \n code put before every character that would pass width; widths gets the width
     * of each line. Widths follow paint: \d and \e are icons 19 and 16 wide, bold (\f to \g)
     * draws each character 1 px wider, other codes take no room.
     */
    static String wrap(String s, int width, Vector widths) {
        StringBuffer out = new StringBuffer();
        boolean bold = false;
        int x = 0;
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            int w;
            int start = out.length();
            if (ch == '\\') {
                char code = s.charAt(++i);
                out.append(ch).append(code);
                if (code == 'n') {
                    widths.addElement(new Integer(x));
                    x = 0;
                    continue;
                }
                if (code == 'f' || code == 'g') {
                    bold = code == 'f';
                }
                w = code == 'd' ? 19 : code == 'e' ? 16 : code == '"' ? GameUtil.charWidth(code) + (bold ? 1 : 0) : 0;
            } else {
                out.append(ch);
                w = GameUtil.charWidth(ch) + (bold ? 1 : 0);
            }
            if (w > 0 && x > 0 && x + w > width) {
                out.insert(start, "\\n");
                widths.addElement(new Integer(x));
                x = 0;
            }
            x += w;
        }
        widths.addElement(new Integer(x));
        return out.toString();
    }
}
