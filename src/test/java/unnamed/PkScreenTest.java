package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import com.tencent.mbox.MBoxClient;
import com.tencent.mbox.cp.InfoListener;
import com.tencent.mbox.cp.ResponseInfo;

/**
 * The duel screen opened from the NPC on scene 1 as a player uses it: the uploaded score, the
 * opponent lists, stakes, fights won and lost, too little gold, and the way back to the map. The
 * tests run in order (the platform keeps the best score uploaded).
 */
@org.junit.FixMethodOrder(org.junit.runners.MethodSorters.NAME_ASCENDING)
public class PkScreenTest {

    private static Game game;
    private static ScriptEngine engine;

    @BeforeClass
    public static void start() throws Exception {
        game = Emulator.newGame();
        engine = game.scriptEngine;
        Emulator.run(new String[] {"`27", "2"});
    }

    @After
    public void realRolls() {
        GameUtil.rng = new Random();
    }

    /** Every random pick of the game is this one (randomInt(100) gives roll). */
    private static void roll(int roll) {
        GameUtil.rng = new Random() {
            public int nextInt() {
                return roll * 2;
            }
        };
    }

    /** A private field of the duel screen. */
    private static Object field(String name) throws Exception {
        java.lang.reflect.Field f = PkScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(game.pkScreen);
    }

    /** What the duel screen shows: its state, step or tab. */
    private static int pk(String name) throws Exception {
        return ((Number) field(name)).intValue();
    }

    /** The duel screen is open while it holds the banks its opening loaded. */
    private static boolean open() throws Exception {
        return field("imageBank") != null;
    }

    /** The tab shown lists its opponents. */
    private static boolean listed() throws Exception {
        return ((CharacterSlot[]) field("slots"))[pk("selectedSlot")].selected() != null;
    }

    private static void waitForPk(int state, int subState) throws Exception {
        Emulator.waitFor(() -> open() && pk("state") == state && pk("subState") == subState, 30000);
    }

    /** The best score the platform keeps, asked for as the game asks. */
    private static int bestScore() throws Exception {
        MBoxClient[] client = new MBoxClient[1];
        int[] score = {-1};
        client[0] = new MBoxClient(null, null, null, new InfoListener() {
            public void notify(int type, ResponseInfo info) {
                score[0] = client[0].getUserInfo().score;
            }
        }, 240, 320, -6, -7, (short) 1, (short) 1, null);
        client[0].requestData(1001);
        Emulator.waitFor(() -> score[0] >= 0, 3000);
        return score[0];
    }

    /** The hero's stats, in pairs of stat and value, and the purse. */
    private static void prepare(int gold, int... stats) throws Exception {
        synchronized (game) {
            PlayerRecord hero = (PlayerRecord) engine.partyMembers.elementAt(0);
            for (int i = 0; i < stats.length; i += 2) {
                hero.adjust(stats[i], stats[i + 1], true);
            }
        }
        Emulator.run(new String[] {"`1", "`87 = " + gold});
    }

    private static void talkToTheDuelist() throws Exception {
        synchronized (game) {
            game.map.player.setPosition(168, 72, (byte) 0);
        }
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(() -> !engine.messageBox.isIdle(), 3000);
        Emulator.closeMessages(game);
        waitForPk(1, 0);
    }

    /** Menu item 0; the message it ends with. */
    private static String upload() throws Exception {
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(() -> !engine.messageBox.isIdle(), 3000);
        String text = engine.messageBox.text;
        Emulator.closeMessages(game);
        return text;
    }

    /** Menu item 1, the tab keys, the first opponent listed, yes to the stake. */
    private static void challenge(int... tabKeys) throws Exception {
        // a reply of the platform may still show a message, which takes the keys
        for (int i = 0; i < 5 && pk("menuIndex") != 1; i++) {
            Emulator.closeMessages(game);
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE);
        waitForPk(3, 0);
        assertTrue("the list has come", listed());
        for (int key : tabKeys) {
            Emulator.press(key);
            waitForPk(3, 0);
        }
        Thread.sleep(500);
        Emulator.press(Emulator.FIRE);
        waitForPk(3, 1);
        Emulator.press(Emulator.FIRE);
    }

    private static void backToTheMap() throws Exception {
        Emulator.press(Emulator.SOFT2);
        waitForPk(1, 0);
        Emulator.press(Emulator.SOFT2);
        Emulator.waitFor(() -> !open() && game.map.visible, 3000);
        Emulator.settle(game);
    }

    @Test
    public void a_theScoreIsUploadedAndAFarWeakerPartyLoses() throws Exception {
        // 250 / 10 + 1234 / 100 * 5 + (87 / 10 << 1) + 45 / 10 * 5 + 3 + 4 + 5; luck (11) not counted
        prepare(1000, 2, 250, 4, 1234, 7, 87, 8, 45, 11, 999, 12, 3, 10, 4, 9, 5);
        talkToTheDuelist();
        assertEquals("积分上传成功。", upload());
        assertEquals(133, bestScore());

        // 133 against the top score 900: a chance of 0; even the lowest roll loses
        roll(0);
        challenge(Emulator.LEFT, Emulator.RIGHT, Emulator.RIGHT);
        assertEquals("the top three", 3, pk("selectedSlot"));
        waitForPk(5, 1);
        assertEquals("the stake is taken", 1000 - 300, engine.gold);
        waitForPk(6, 1);
        Emulator.press(Emulator.FIRE);
        Thread.sleep(1000);
        assertTrue("nothing is paid", engine.messageBox.isIdle());
        assertEquals(700, engine.gold);
        Emulator.press(Emulator.SOFT2);
        waitForPk(3, 0);
        backToTheMap();
    }

    @Test
    public void b_theDuelFromTheNpcToTheMap() throws Exception {
        prepare(1000, 2, 30000, 4, 30000, 7, 30000, 8, 30000, 9, 30000, 10, 30000, 12, 30000);
        talkToTheDuelist();
        upload();
        assertEquals("the local score is capped", 99999, bestScore());

        // against anyone the chance is 100: the highest roll wins
        roll(99);
        challenge();
        waitForPk(5, 1);
        assertEquals(1000 - 399, engine.gold);
        waitForPk(6, 1);
        Emulator.press(Emulator.FIRE);
        // each message of the result stays until fire
        for (String text : new String[] {"您的积分已经达到最大值", "恭喜你赢得了这场对决！", "获得:\\n798\\d\\n锁子甲"}) {
            Emulator.waitFor(() -> !engine.messageBox.isIdle(), 3000);
            Thread.sleep(10 * Game.TICK);
            assertEquals(text, engine.messageBox.text);
            while (!engine.messageBox.isIdle() && text.equals(engine.messageBox.text)) {
                Emulator.press(Emulator.FIRE);
            }
        }
        assertEquals("twice the stake back", 1000 + 399, engine.gold);
        assertEquals(1, ResourceLoader.getItem(43).count);
        waitForPk(3, 0);
        backToTheMap();

        // the queue runs the talk again
        talkToTheDuelist();
        Emulator.press(Emulator.SOFT2);
        Emulator.waitFor(() -> !open() && game.map.visible, 3000);
        Emulator.settle(game);
    }

    @Test
    public void c_tooLittleGoldRunsScriptTwo() throws Exception {
        prepare(100);
        talkToTheDuelist();
        challenge();
        Emulator.waitFor(() -> !engine.messageBox.isIdle(), 3000);
        assertEquals("金币不足。", engine.messageBox.text);
        Emulator.closeMessages(game);
        Emulator.waitFor(() -> !open() && game.map.visible, 3000);
        Emulator.settle(game);
        assertEquals(100, engine.gold);
        Emulator.run(new String[] {"`1", "`44 = 7"});
        assertEquals("the queue runs", 7, engine.purchaseResult);
    }
}
