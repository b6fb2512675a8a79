/*
 * Reads the packed resource /bin/game.bin into the message, level and reward tables, and provides
 * the integer expression evaluator, string splitting, bit flags, sprite-bank drawing, text drawing
 * with backslash codes, and record-store access that the other classes call. Resource reading goes
 * through one shared stream: beginRead opens it, the read and skip methods take values from it in
 * order, and endRead closes it. So a caller must finish one resource before starting the next. The
 * static initializer follows that pattern at class load, and a failed read leaves all three tables
 * empty.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

/**
 * Shared helpers: the resource reader, script token helpers, sprite-bank drawing, text drawing,
 * and the tables and settings loaded from /bin/game.bin.
 */
public final class GameUtil {

    // settings
    public static final short slotCount = 4;
    /**
     * Fixed values read by other classes; holdValue is the only field in this group that is not
     * final.
     */
    public static final int defaultLineWidth = -1;
    public static final byte defaultMoveType = 0;
    public static final byte defaultSpeed = 2;
    public static final int startEffectKind = 1;
    public static final int insufficientFundsScript = 2;
    public static int holdValue;

    /**
     * One generator shared by randomInt and any class that reads rng directly.
     */
    public static Random rng = new Random();
    /** Scratch rect shared by readRect/moduleRect callers. */
    public static short[] positions = new short[4];

    // text
    public static int textColor = 0xFFFFFF;
    public static int highlightColor = 0xFFE040;
    /**
     * Indexed by the digit codes \0 to \9 in drawText, so \3 selects entry 3.
     */
    public static int[] palette = {
        0xFFFFFF, 0xFF6060, 0x80FF80, 0x80C0FF, 0xFFFF60,
        0xFFA040, 0xFF80FF, 0x60FFFF, 0xC0C0C0, 0xFFC0A0
    };
    /** Fill and border colour of box style 0 (message) and 1 (choice). */
    private static final int[][] BOX_COLORS = {{0x102050, 0xC0C8E0}, {0x183060, 0xF0D060}};
    /**
     * The same font measures and draws, so stringWidth agrees with what drawChar puts on screen
     * for plain characters.
     */
    private static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static Font largeDigitFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
    public static Font smallDigitFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    /**
     * Drawn for \d in text and after gold amounts; stays null when loading fails, and drawing then
     * only advances x.
     */
    public static Image iconD;
    public static Image iconE;

    // tables
    public static String[] messages = new String[0];
    public static short[][] levelTable = new short[0][];
    public static short[][] rewardTable = new short[0][];

    /**
     * The single open resource stream; it is null between endRead and the next beginRead.
     */
    private static DataInputStream in;

    static {
        // The icons load first, so a missing or short game.bin does not affect them.
        iconD = loadIcon("system/gold");
        iconE = loadIcon("system/gem");
        try {
            beginRead("/bin/game.bin");
            // Each table is prefixed by a count byte read as unsigned, so a table holds 0 to 255
            // entries.
            String[] texts = new String[readByte() & 0xFF];
            for (int i = 0; i < texts.length; i++) {
                String s = readString();
                // An empty string comes back from readString as null and is stored as "", so no
                // entry of messages is null.
                texts[i] = s == null ? "" : s;
            }
            short[][] levels = new short[readByte() & 0xFF][];
            for (int i = 0; i < levels.length; i++) {
                levels[i] = readShortArray();
            }
            short[][] rewards = new short[readByte() & 0xFF][];
            for (int i = 0; i < rewards.length; i++) {
                rewards[i] = readShortArray();
            }
            // The tables are assigned only after all three reads succeed; a failure partway leaves
            // every table at its empty default.
            messages = texts;
            levelTable = levels;
            rewardTable = rewards;
        } catch (RuntimeException e) {
            // missing or short file: keep the empty tables
        }
        // Runs on both the success and the failure path, so the stream is never left open after
        // class load.
        endRead();
    }

    private GameUtil() {
    }

    private static Image loadIcon(String name) {
        try {
            // Any RuntimeException from the cache gives null, so a missing icon never stops the
            // class from loading.
            return ResourceLoader.getCachedImage(name);
        } catch (RuntimeException e) {
            return null;
        }
    }

    // ---- reader over one resource at a time ----

    /** Opens a class path resource; throws a RuntimeException when it is missing. */
    public static void beginRead(String path) {
        // Closing the previous stream first means an unfinished earlier read is simply abandoned.
        endRead();
        InputStream stream = GameUtil.class.getResourceAsStream(path);
        if (stream == null) {
            throw new RuntimeException("missing resource " + path);
        }
        in = new DataInputStream(stream);
    }

    public static void endRead() {
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
            }
            in = null;
        }
    }

    public static byte readByte() {
        try {
            return in.readByte();
        } catch (IOException e) {
            // The IOException, including the EOFException at the end of a short file, becomes a
            // RuntimeException so callers such as the static initializer can catch it in one
            // place.
            throw new RuntimeException(e.toString());
        }
    }

    public static short readShort() {
        try {
            return in.readShort();
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    /** A byte count, then that many shorts. */
    public static short[] readShortArray() {
        // For example, count byte 2 followed by shorts 0x0005 and 0xFFFF gives {5, -1}; a count of
        // 0 gives an empty array.
        short[] values = new short[readByte() & 0xFF];
        for (int i = 0; i < values.length; i++) {
            values[i] = readShort();
        }
        return values;
    }

    /** A writeUTF string; the empty string reads as null. */
    public static String readString() {
        try {
            // readUTF expects an unsigned two-byte length followed by modified UTF-8 bytes.
            String s = in.readUTF();
            return s.length() == 0 ? null : s;
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    /** A string split into rows by '/' and fields by ','; null when the string is empty. */
    public static String[][] readStrings() {
        String s = readString();
        // For example, "a,b/c" gives {{"a","b"},{"c"}}.
        return s == null ? null : split(s, '/', ',');
    }

    public static void skip(int n) {
        try {
            in.skipBytes(n);
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    public static void skipString() {
        try {
            // Skips a writeUTF string without decoding it: it reads the two-byte length, then
            // skips that many bytes.
            in.skipBytes(in.readUnsignedShort());
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    // ---- script helpers ----

    /** "`N" is command N; anything else is -1. */
    public static int commandCode(String token) {
        // For example, "`12" gives 12, while "`", "12" and "`x" each give -1.
        if (token == null || token.length() < 2 || token.charAt(0) != '`') {
            return -1;
        }
        try {
            return Integer.parseInt(token.substring(1));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Evaluates integer infix tokens: || && (== != < > <= >=) (+ -) (* / %), unary - and !,
     * parentheses. Comparisons give 1 or 0; division by zero gives 0.
     */
    public static int evalList(Vector tokens) {
        if (tokens.size() == 0) {
            return 0;
        }
        String[] t = new String[tokens.size()];
        tokens.copyInto(t);
        // The position lives in a one-element array so that every recursive level advances the
        // same cursor; tokens left over after a complete expression are ignored.
        return evalOr(t, new int[1]);
    }

    private static boolean accept(String[] t, int[] pos, String op) {
        // An op matches only when the whole token equals it, so "<=" never matches "<".
        if (pos[0] < t.length && t[pos[0]].equals(op)) {
            pos[0]++;
            return true;
        }
        return false;
    }

    private static int evalOr(String[] t, int[] pos) {
        int v = evalAnd(t, pos);
        while (accept(t, pos, "||")) {
            // Both sides are always evaluated; there is no short-circuit, and the result is
            // normalised to 1 or 0.
            int r = evalAnd(t, pos);
            v = v != 0 || r != 0 ? 1 : 0;
        }
        return v;
    }

    private static int evalAnd(String[] t, int[] pos) {
        int v = evalCompare(t, pos);
        while (accept(t, pos, "&&")) {
            int r = evalCompare(t, pos);
            v = v != 0 && r != 0 ? 1 : 0;
        }
        return v;
    }

    private static int evalCompare(String[] t, int[] pos) {
        int v = evalSum(t, pos);
        // Comparisons chain left to right on the previous 0 or 1: "3 > 2 > 1" becomes (3 > 2) = 1,
        // then 1 > 1 = 0.
        while (pos[0] < t.length) {
            String op = t[pos[0]];
            boolean result;
            if (op.equals("==")) {
                pos[0]++;
                result = v == evalSum(t, pos);
            } else if (op.equals("!=")) {
                pos[0]++;
                result = v != evalSum(t, pos);
            } else if (op.equals("<")) {
                pos[0]++;
                result = v < evalSum(t, pos);
            } else if (op.equals(">")) {
                pos[0]++;
                result = v > evalSum(t, pos);
            } else if (op.equals("<=")) {
                pos[0]++;
                result = v <= evalSum(t, pos);
            } else if (op.equals(">=")) {
                pos[0]++;
                result = v >= evalSum(t, pos);
            } else {
                break;
            }
            v = result ? 1 : 0;
        }
        return v;
    }

    private static int evalSum(String[] t, int[] pos) {
        int v = evalProduct(t, pos);
        while (true) {
            if (accept(t, pos, "+")) {
                v += evalProduct(t, pos);
            } else if (accept(t, pos, "-")) {
                v -= evalProduct(t, pos);
            } else {
                return v;
            }
        }
    }

    private static int evalProduct(String[] t, int[] pos) {
        int v = evalUnary(t, pos);
        while (true) {
            if (accept(t, pos, "*")) {
                v *= evalUnary(t, pos);
            } else if (accept(t, pos, "/")) {
                int r = evalUnary(t, pos);
                // Java division truncates toward zero, so -7 / 2 gives -3 and -7 % 2 gives -1.
                v = r == 0 ? 0 : v / r;
            } else if (accept(t, pos, "%")) {
                int r = evalUnary(t, pos);
                v = r == 0 ? 0 : v % r;
            } else {
                return v;
            }
        }
    }

    private static int evalUnary(String[] t, int[] pos) {
        if (accept(t, pos, "-")) {
            return -evalUnary(t, pos);
        }
        if (accept(t, pos, "!")) {
            return evalUnary(t, pos) == 0 ? 1 : 0;
        }
        if (accept(t, pos, "(")) {
            int v = evalOr(t, pos);
            // A missing closing parenthesis is accepted, so "( 1 + 2" evaluates to 3.
            accept(t, pos, ")");
            return v;
        }
        if (pos[0] >= t.length) {
            // Raised when an operator has no operand after it, for example "1 +".
            throw new RuntimeException("expression ends early");
        }
        // Any token that is not an operator is parsed as a decimal int; a word throws
        // NumberFormatException.
        return Integer.parseInt(t[pos[0]++]);
    }

    /** Appends the non-empty pieces of s between occurrences of delim. */
    public static void splitInto(String s, String delim, Vector out) {
        int start = 0;
        int end;
        // Empty pieces are skipped: "a;;b;" split on ";" appends "a" and "b".
        while ((end = s.indexOf(delim, start)) != -1) {
            if (end > start) {
                out.addElement(s.substring(start, end));
            }
            start = end + delim.length();
        }
        if (start < s.length()) {
            out.addElement(s.substring(start));
        }
    }

    /** Rows separated by row, fields by col; empty rows are dropped, empty fields kept. */
    public static String[][] split(String s, char row, char col) {
        if (s == null) {
            return null;
        }
        Vector rows = new Vector();
        int start = 0;
        // The loop runs to i == length as a sentinel so the last row is closed without a trailing
        // separator; "x//y" gives two rows.
        for (int i = 0; i <= s.length(); i++) {
            if (i == s.length() || s.charAt(i) == row) {
                if (i > start) {
                    rows.addElement(splitFields(s.substring(start, i), col));
                }
                start = i + 1;
            }
        }
        String[][] result = new String[rows.size()][];
        rows.copyInto(result);
        return result;
    }

    private static String[] splitFields(String s, char col) {
        Vector fields = new Vector();
        int start = 0;
        for (int i = 0; i <= s.length(); i++) {
            if (i == s.length() || s.charAt(i) == col) {
                // Empty fields are kept: "a,,b" gives {"a", "", "b"}.
                fields.addElement(s.substring(start, i));
                start = i + 1;
            }
        }
        String[] result = new String[fields.size()];
        fields.copyInto(result);
        return result;
    }

    public static boolean isSet(byte[] bits, int i) {
        // Bit i is stored in byte i / 8 at bit i % 8; for example, i = 10 reads bits[1] & 4.
        return (bits[i >> 3] & (1 << (i & 7))) != 0;
    }

    public static void setBit(byte[] bits, int i, int value) {
        if (value != 0) {
            // A non-zero value sets the bit and zero clears it; an index past bits.length * 8
            // throws.
            bits[i >> 3] |= (byte) (1 << (i & 7));
        } else {
            bits[i >> 3] &= (byte) ~(1 << (i & 7));
        }
    }

    public static int sign(int v) {
        return v > 0 ? 1 : v < 0 ? -1 : 0;
    }

    public static boolean contains(int px, int py, int x, int y, int w, int h) {
        // The right and bottom edges are excluded, so a point at x + w lies outside.
        return px >= x && px < x + w && py >= y && py < y + h;
    }

    public static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // Rectangles that only touch do not overlap: two 24-wide cells at x 0 and x 24 give false.
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    /** 0 .. n-1 (0 when n <= 0). */
    public static int randomInt(int n) {
        // The unsigned shift drops the sign bit so the remainder is never negative; n = 4 gives 0
        // to 3.
        return n <= 0 ? 0 : (rng.nextInt() >>> 1) % n;
    }

    /** Sorts a Vector of TextItem by id, ascending. */
    public static void sortItems(Vector items) {
        // Insertion sort moves an item only past larger ids, so items with equal ids keep their
        // order.
        for (int i = 1; i < items.size(); i++) {
            TextItem item = (TextItem) items.elementAt(i);
            int j = i - 1;
            while (j >= 0 && ((TextItem) items.elementAt(j)).id > item.id) {
                items.setElementAt(items.elementAt(j), j + 1);
                j--;
            }
            items.setElementAt(item, j + 1);
        }
    }

    public static String replaceToken(String text, String token, String value) {
        if (text == null) {
            return null;
        }
        // A null value removes each occurrence of the token; for example, "a$b$" with "$" and "x"
        // gives "axbx".
        if (value == null) {
            value = "";
        }
        StringBuffer sb = new StringBuffer();
        int start = 0;
        int at;
        while ((at = text.indexOf(token, start)) != -1) {
            sb.append(text.substring(start, at)).append(value);
            start = at + token.length();
        }
        return sb.append(text.substring(start)).toString();
    }

    /** The run of digits in sb starting at from (may be empty). */
    public static String readDigits(StringBuffer sb, int from) {
        int end = from;
        // Stops at the first non-digit; for "ab12c" from 2 the result is "12", and from 0 it is
        // "".
        while (end < sb.length() && sb.charAt(end) >= '0' && sb.charAt(end) <= '9') {
            end++;
        }
        return sb.toString().substring(from, end);
    }

    /** "yyyy-MM-dd HH:mm". */
    public static String formatTime(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTime(new Date(millis));
        StringBuffer sb = new StringBuffer();
        sb.append(c.get(Calendar.YEAR)).append('-');
        // Calendar.MONTH counts from 0, hence the + 1; pad2 turns 7 into "07".
        pad2(sb, c.get(Calendar.MONTH) + 1).append('-');
        pad2(sb, c.get(Calendar.DAY_OF_MONTH)).append(' ');
        pad2(sb, c.get(Calendar.HOUR_OF_DAY)).append(':');
        return pad2(sb, c.get(Calendar.MINUTE)).toString();
    }

    private static StringBuffer pad2(StringBuffer sb, int v) {
        if (v < 10) {
            sb.append('0');
        }
        return sb.append(v);
    }

    public static String soundImagePath(String name) {
        return "sprite/" + name;
    }

    // ---- sprite banks ----

    /** Draws entries from..n-1 of the frame at (0, 0); earlier entries are layout rects. */
    public static void drawSprite(Graphics g, ImageBank bank, int frame, int from) {
        drawSpriteAt(g, bank, frame, from, false, 0, 0);
    }

    public static void drawSpriteAt(Graphics g, ImageBank bank, int frame, int from, boolean flip, int x, int y) {
        if (bank == null || bank.image == null) {
            return;
        }
        // A frame is laid out as f[0] = entry count, then 4 shorts per entry starting at index 8:
        // module index, dx, dy and a fourth value not read here. A module is {x, y, w, h} in the
        // bank image.
        short[] f = bank.frames[frame];
        for (int i = from; i < f[0]; i++) {
            int base = 8 + 4 * i;
            short[] m = bank.modules[f[base]];
            // Mirroring reflects each entry about x: dx 5 and width 10 place it at -15.
            int dx = flip ? -f[base + 1] - m[2] : f[base + 1];
            g.drawRegion(bank.image, m[0], m[1], m[2], m[3], flip ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE,
                    x + dx, y + f[base + 2], Graphics.TOP | Graphics.LEFT);
        }
    }

    public static void readRect(ImageBank bank, int frame, int i, short[] r) {
        readRect(bank, frame, i, r, false);
    }

    /** r = {dx, dy, w, h} of entry i; flipped, dx = -dx - w. */
    public static void readRect(ImageBank bank, int frame, int i, short[] r, boolean flip) {
        short[] f = bank.frames[frame];
        // Reads the same entry layout as drawSpriteAt; only the module width and height are taken
        // from the module.
        int base = 8 + 4 * i;
        short[] m = bank.modules[f[base]];
        r[0] = flip ? (short) (-f[base + 1] - m[2]) : f[base + 1];
        r[1] = f[base + 2];
        r[2] = m[2];
        r[3] = m[3];
    }

    public static void moduleRect(ImageBank bank, int frame, int i, short[] r) {
        moduleRect(bank, frame, i, r, false);
    }

    /** r = {centre x, centre y, w, h} of entry i. */
    public static void moduleRect(ImageBank bank, int frame, int i, short[] r, boolean flip) {
        readRect(bank, frame, i, r, flip);
        // Converts a top-left corner to a centre; dx 4 with w 10 gives centre x 9, and integer
        // halving drops the odd pixel.
        r[0] += r[2] / 2;
        r[1] += r[3] / 2;
    }

    // ---- text ----

    public static int charWidth(char ch) {
        return font.charWidth(ch);
    }

    /** Width of s without its backslash codes; \d and \e are icons 19 and 16 wide, \" a quote. */
    public static int stringWidth(String s) {
        if (s == null) {
            return 0;
        }
        int w = 0;
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            // Colour, bold and \n codes add no width, and a backslash at the end of s is measured
            // as an ordinary character.
            if (ch == '\\' && i + 1 < s.length()) {
                char code = s.charAt(++i);
                if (code == 'd') {
                    w += 19;
                } else if (code == 'e') {
                    w += 16;
                } else if (code == '"') {
                    w += font.charWidth(code);
                }
            } else {
                w += font.charWidth(ch);
            }
        }
        return w;
    }

    /** Draws one char in the current colour; bold draws it again 1 px right. Returns its advance. */
    public static int drawChar(Graphics g, char ch, int x, int y, boolean bold) {
        // The font is set on every call, so a caller's earlier setFont does not carry into text
        // drawn here.
        g.setFont(font);
        Component.drawChar(g, ch, x, y);
        if (bold) {
            Component.drawChar(g, ch, x + 1, y);
            return font.charWidth(ch) + 1;
        }
        return font.charWidth(ch);
    }

    /** Draws text with the message box's backslash codes, starting in textColor. */
    public static void drawText(Graphics g, String s, int x, int y) {
        if (s == null) {
            return;
        }
        g.setColor(textColor);
        boolean bold = false;
        int left = x;
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            // A lone backslash at the end of s is drawn as an ordinary character; unknown codes
            // are dropped without moving x.
            if (ch == '\\' && i + 1 < s.length()) {
                char code = s.charAt(++i);
                if (code >= '0' && code <= '9') {
                    g.setColor(palette[code - '0']);
                    continue;
                }
                switch (code) {
                    case 'b' -> g.setColor(highlightColor);
                    case 'c' -> g.setColor(textColor);
                    case 'f' -> bold = true;
                    case 'g' -> bold = false;
                    case 'd' -> {
                        if (iconD != null) {
                            g.drawImage(iconD, x, y + 3, Graphics.TOP | Graphics.LEFT);
                        }
                        x += 19;
                    }
                    case 'e' -> {
                        if (iconE != null) {
                            g.drawImage(iconE, x, y + 1, Graphics.TOP | Graphics.LEFT);
                        }
                        x += 16;
                    }
                    case 'n' -> {
                        // Returns to the starting x and moves down 21 px, so a line's height is
                        // fixed regardless of the font.
                        x = left;
                        y += 21;
                    }
                    case '"' -> x += drawChar(g, code, x, y, bold);
                    default -> {
                    }
                }
                continue;
            }
            x += drawChar(g, ch, x, y, bold);
        }
    }

    /** A filled box with a 1-px border; style 0 message box, 1 choice box. */
    public static void drawBox(Graphics g, int style, int x, int y, int w, int h) {
        // Any style other than 0 uses the choice colours; the border is drawn at w - 1 and h - 1
        // so it stays inside the w by h fill.
        int[] colors = BOX_COLORS[style == 0 ? 0 : 1];
        g.setColor(colors[0]);
        g.fillRect(x, y, w, h);
        g.setColor(colors[1]);
        g.drawRect(x, y, w - 1, h - 1);
    }

    /** Draws value in textColor at x (its right edge when alignRight), with the gold icon after it. */
    public static void drawNumber(Graphics g, Font font, int x, int y, int value, boolean alignRight, boolean goldIcon) {
        String text = Integer.toString(value);
        // The icon's 19 px are included before aligning, so with right alignment the icon ends at
        // x: text width 20 plus the icon moves x back by 39.
        int width = font.stringWidth(text) + (goldIcon ? 19 : 0);
        if (alignRight) {
            x -= width;
        }
        g.setFont(font);
        g.setColor(textColor);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
        if (goldIcon && iconD != null) {
            g.drawImage(iconD, x + font.stringWidth(text), y + 3, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** Draws value, clamped to digits digits, right-aligned and vertically centred in rect. */
    public static void drawNumberInRect(Graphics g, Font font, int digits, int value, short[] rect) {
        // Builds 10 to the power digits; for example, 3 gives 1000, so values are clamped to 0 to
        // 999 and negatives show as 0.
        int max = 1;
        for (int i = 0; i < digits; i++) {
            max *= 10;
        }
        value = Math.max(0, Math.min(value, max - 1));
        // The right edge of rect becomes the alignment point, and (height - font height) >> 1
        // centres the text vertically.
        drawNumber(g, font, rect[0] + rect[2], rect[1] + (rect[3] - font.getHeight() >> 1), value, true, false);
    }

    /**
     * The first record of a record store; null when there is none.
     */
    public static byte[] readRecord(String name) {
        try {
            // Opening with false throws when the store does not exist; that and any other failure
            // return null, and record id 1 is read as the first record.
            RecordStore store = RecordStore.openRecordStore(name, false);
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Writes data as the first record of a record store, made when missing.
     */
    public static void writeRecord(String name, byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            // A new store gets its first record from addRecord; otherwise record 1 is overwritten.
            // Every exception is ignored, so a failed write leaves the old data.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }
}
