package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A text panel with a yes/no answer: the text is wrapped in the first rect, the two answers
 * (messages[5] and [6]) are drawn side by side in the second, the chosen one framed. A panel
 * without the second rect has no answers and draws a box of its own (the menu's info and help).
 */
public final class OptionPanel {

    private static final int LINE_HEIGHT = 21;
    /** Ticks between two lines of scroll(). */
    private static final int SCROLL_TICKS = 25;

    private short[] textRect;
    private short[] answerRect;
    /** The text with its line breaks; null until setText. */
    private String text;
    private int lineCount;
    private int firstLine;
    private int ticks;
    /** 0 yes, 1 no: the answer under the cursor, and once answered the answer given. */
    public int choice;

    public OptionPanel(short[] r1, short[] r2) {
        textRect = r1;
        answerRect = r2;
    }

    /** A new text, from its first line, with yes chosen. */
    public void setText(String text) {
        Vector widths = new Vector();
        this.text = MessageBox.wrap(text, textRect[2], widths);
        lineCount = widths.size();
        firstLine = 0;
        ticks = 0;
        choice = 0;
    }

    /**
     * Reads the key of this tick: left, right, up or down switch between yes and no; fire or the
     * left soft key answer the chosen one, back answers no. 1 yes, 2 no, 0 while there is no
     * answer. A key it acts on is consumed.
     */
    public int result() {
        int result = 0;
        switch (KeyInput.getKey()) {
            case 1:
            case 2:
            case 4:
            case 8:
                choice ^= 1;
                break;
            case 16:
            case 32:
                result = choice + 1;
                break;
            case 64:
                choice = 1;
                result = 2;
                break;
            default:
                return 0;
        }
        KeyInput.consume();
        return result;
    }

    /** One tick: a text longer than the panel moves up a line every SCROLL_TICKS, then starts over. */
    public void scroll() {
        int shown = textRect[3] / LINE_HEIGHT;
        if (lineCount > shown && ++ticks >= SCROLL_TICKS) {
            ticks = 0;
            firstLine = firstLine + shown < lineCount ? firstLine + 1 : 0;
        }
    }

    public void paint(Graphics g) {
        if (answerRect == null) {
            GameUtil.drawBox(g, 0, textRect[0] - 4, textRect[1] - 4, textRect[2] + 8, textRect[3] + 8);
        }
        g.setClip(textRect[0], textRect[1], textRect[2], textRect[3]);
        GameUtil.drawText(g, text, textRect[0], textRect[1] - firstLine * LINE_HEIGHT);
        g.setClip(0, 0, 240, 320);
        if (answerRect == null) {
            return;
        }
        int half = answerRect[2] / 2;
        for (int i = 0; i < 2; i++) {
            String answer = GameUtil.messages[5 + i];
            int x = answerRect[0] + i * half;
            GameUtil.drawText(g, answer, x + (half - GameUtil.stringWidth(answer) >> 1), answerRect[1] + (answerRect[3] - 18 >> 1));
            if (i == choice) {
                g.setColor(GameUtil.highlightColor);
                g.drawRect(x, answerRect[1], half - 1, answerRect[3] - 1);
            }
        }
    }

    public void release() {
        text = null;
    }
}
