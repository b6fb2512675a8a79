/*
 * Shares one game across tests that run in name order. talk() places the player beside the elder
 * under the game lock and turns the elder away. It then steps in, starts the dialogue and advances
 * to the question, leaving the answer cursor moved answerMoves rows. typed() waits until a full
 * page is written, fireUntil() pages forward to a given start, and close() fires the box away and
 * settles. Answers and expression values are read from purchaseResult.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The message box: talking to the elder on scene 1 as a player, then the box's rules (pages,
 * codes, placeholders, answers, waiting) through scripts. The tests run in order.
 */
@org.junit.FixMethodOrder(org.junit.runners.MethodSorters.NAME_ASCENDING)
public class MessageBoxTest {

    private static Game game;
    private static MessageBox box;

    @BeforeClass
    public static void start() throws Exception {
        game = Emulator.newGame();
        box = game.scriptEngine.messageBox;
    }

    /** Waits until the page is typed out. */
    private static void typed() throws Exception {
        Emulator.waitFor(() -> box.visible && !box.compact && !box.typing, 5000);
    }

    /** Presses fire until the box shows text starting with start. */
    private static void fireUntil(String start) throws Exception {
        for (int i = 0; i < 10 && !(box.visible && box.text.startsWith(start)); i++) {
            Emulator.press(Emulator.FIRE);
        }
        assertTrue(box.text, box.visible && box.text.startsWith(start));
    }

    private static void close() throws Exception {
        for (int i = 0; i < 10 && box.visible; i++) {
            Emulator.press(Emulator.FIRE);
        }
        Emulator.settle(game);
    }

    private static String[] cmd(String... tokens) {
        return tokens;
    }

    private static void talk(int answerMoves) throws Exception {
        Actor elder = game.map.findSpriteById(2);
        // Position and facing are set between ticks, so no tick sees the player moved but the
        // elder not yet turned.
        synchronized (game) {
            game.map.player.setPosition(168, 216, (byte) 3);
            elder.setFacing(2);
        }
        Emulator.press(Emulator.LEFT);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(() -> box.visible, 3000);
        assertEquals("the elder turns to the player", 1, elder.findFacing());
        typed();
        fireUntil("你要去");
        typed();
        for (int i = 0; i < answerMoves; i++) {
            Emulator.press(Emulator.DOWN);
        }
    }

    @Test
    public void a_theElderTalksAsksAndAnswers() throws Exception {
        talk(0);
        Actor player = game.map.player;
        assertFalse("the player waits", Actor.movementEnabled);
        Emulator.press(Emulator.FIRE);
        fireUntil("好！一路小心");
        assertEquals(0, game.scriptEngine.purchaseResult);
        fireUntil("村长朝你点了点头");
        Emulator.waitFor(() -> box.isIdle(), 5000);
        Emulator.settle(game);
        // One step right moves 24 pixels, a full tile, once the dialogue has let the player go.
        int x = player.posX;
        Emulator.press(Emulator.RIGHT);
        assertEquals("the player walks again", x + 24, player.posX);

        talk(1);
        Emulator.press(Emulator.FIRE);
        fireUntil("那就在村子里");
        assertEquals(1, game.scriptEngine.purchaseResult);
        close();
    }

    @Test
    public void b_pagesCodesAndPlaceholders() throws Exception {
        // %%3 is replaced by 5, the value the first command stored at `13 [ 3 ], and ##0 by a
        // text. The codes stay in text as written.
        Emulator.run(cmd("`1", "`13 [ 3 ] = 5"), cmd("`0", "-1", "一\\b二\\c%%3##0\\n二\\n三\\n四\\n五"));
        typed();
        assertEquals("一\\b二\\c5药草\\n二\\n三\\n四\\n五", box.text);
        // Three lines fill the first page, so it ends just before the fourth line, and fire starts
        // the next page at that line.
        assertEquals("three lines a page, cut at a \\n", box.text.indexOf("\\n四") + 1, box.visibleChars);
        Emulator.press(Emulator.FIRE);
        assertEquals(box.text.indexOf("四"), box.firstChar);
        close();

        StringBuffer line = new StringBuffer();
        // A line of repeated characters wider than three times 212 pixels cannot fit three wrapped
        // lines, so the first page stops inside it and the next page starts there.
        while (GameUtil.stringWidth(line.toString()) < 212 * 3) {
            line.append("字");
        }
        Emulator.run(cmd("`0", "-1", line.toString()));
        typed();
        assertTrue("a long line wraps into a second page", box.visibleChars < line.length());
        int page = box.visibleChars;
        Emulator.press(Emulator.FIRE);
        assertEquals(page, box.firstChar);
        close();

        // Command 76 shows the box in name mode, sized to its widest line. The short first line is
        // centred: if every character were w wide, its offset would be (5w - w) / 2 = 2w.
        Emulator.run(cmd("`76", "\\b短\\c\\n长一点的行"));
        typed();
        assertTrue(box.nameMode);
        int wide = GameUtil.stringWidth("长一点的行");
        assertEquals("codes take no room", wide + 18, box.boxWidth);
        assertEquals((wide - GameUtil.charWidth('短')) / 2, box.lineOffsets[0]);
        close();
    }

    @Test
    public void c_answersCanBeHiddenAndTheQueueWaits() throws Exception {
        // The choice overwrites the 9: options are indexed 0 to 2, with 1 hidden, so one down
        // press moves from 0 to 2. purchaseResult becomes 2, and the next command adds 10 to make
        // 12.
        Emulator.run(cmd("`1", "`44 = 9"), cmd("`91", "-1", "选哪个？", "甲|乙|丙", "1", "0"), cmd("`1", "`44 = `44 + 10"));
        typed();
        assertEquals("the box holds the queue and the actors", 1, game.scriptEngine.activeCount);
        assertEquals(1, game.scriptEngine.pendingCount);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.settle(game);
        assertEquals("answer 2, as answer 1 is hidden; then the queue goes on", 12, game.scriptEngine.purchaseResult);

        // Command 73 shows its text and closes by itself, without fire, within three seconds.
        Emulator.run(cmd("`73", "自己关", "3"));
        assertTrue(box.visible);
        Emulator.waitFor(() -> box.isIdle(), 3000);
        Emulator.settle(game);
    }
}
