package unnamed;

/**
 * The dialog box of the script engine: message text typed out in a box, optional title, portrait
 * and choice list. ScriptEngine.paint draws it from these fields.
 */
public class MessageBox {

    public ScriptEngine host;
    /** The "more" arrow drawn when the text is fully typed (sprite bank "901"). */
    public ImageBank arrow;
    public ImageBank portrait;
    public int portraitId;
    /** The box is drawn while visible is set or hidden is clear. */
    public boolean visible;
    public boolean hidden = true;
    public boolean showing;
    public String text = "";
    public boolean typing;
    public int visibleChars;
    public int firstChar;
    public int charLimit;
    public int maxLines;
    public short[] lineOffsets;
    /** Commands 92 to 96: a box placed by the script at boxX, boxY. */
    public boolean customPosition;
    public int boxX;
    public int boxY;
    public int boxWidth;
    public int boxHeight;
    public int boxStyle;
    public int lineWidth;
    public boolean alternateLayout;
    public boolean compact;
    public int compactX;
    public int compactY;
    public int compactWidth;
    public int compactHeight;
    public boolean choiceMode;
    public boolean nameMode;
    /** Set by command 91 from its tokens after the title. */
    public byte[] choiceFlags;
    public CharacterSlot choiceMenu;
    public short[] choiceArea;

    private int messageId;
    private String title;
    private boolean autoClose;
    /** show's fifth argument: true from runStringCommand (command 76), false from showMessage. */
    private boolean flag;
    private int delay;

    public MessageBox(ScriptEngine host) {
        this.host = host;
        arrow = new ImageBank();
        arrow.load("901");
    }

    /**
     * Keeps the message; the box does not open yet.
     */
    public void show(int id, String text, String title, boolean autoClose, boolean flag, int delay) {
        this.messageId = id;
        this.text = text;
        this.title = title;
        this.autoClose = autoClose;
        this.flag = flag;
        this.delay = delay;
    }

    public void update() {
    }

    /**
     * True when the box is not drawn, the inverse of the test in ScriptEngine.paint.
     */
    public boolean isIdle() {
        return !visible && hidden;
    }
}
