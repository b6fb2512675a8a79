/*
 * Buys from the keeper on scene 1 by talking to him, then drives the shop, gem shop and payment
 * directly with script commands and key presses. Each menu test waits with opens for the mode it
 * expects and activeCount 1 before sending keys, and leave closes messages, menu and messages
 * again after each test so the next starts on the map.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import pay.PaySdk;

/**
 * The shop keeper on scene 1 as a player talks to him, then the shops' rules through their
 * commands: gold and gems taken or refused, stock withheld, the payment of a paid item.
 */
public class ShopTest {

    private static Game game;
    private static ScriptEngine engine;
    private static MenuScreen menu;

    @BeforeClass
    public static void start() throws Exception {
        game = Emulator.newGame();
        engine = game.scriptEngine;
        menu = engine.menuScreen;
    }

    @After
    public void leave() throws Exception {
        Emulator.closeMessages(game);
        Emulator.closeMenu(game);
        Emulator.closeMessages(game);
        Emulator.settle(game);
    }

    private static void keys(int... keys) throws Exception {
        for (int key : keys) {
            Emulator.press(key);
        }
    }

    private static void opens(int mode) throws Exception {
        Emulator.waitFor(() -> menu.mode == mode && engine.activeCount == 1, 3000);
    }

    @Test
    public void theKeeperSellsForGoldAndRefusesTooLittle() throws Exception {
        Emulator.runLines("`1 `87 = 100");
        synchronized (game) {
            // The keeper stands below (264, 24); fire is pressed up to eight times so his talk
            // closes before the shop menu opens.
            game.map.player.setPosition(264, 24, (byte) 0);
        }
        Emulator.press(Emulator.DOWN);
        for (int i = 0; i < 8 && !menu.open; i++) {
            Emulator.press(Emulator.FIRE);
        }
        opens(11);
        keys(Emulator.DOWN, Emulator.FIRE, Emulator.FIRE, Emulator.FIRE);
        // 100 − 50: the first item bought costs 50 and the shop stays in mode 11.
        assertEquals(50, engine.gold);
        assertEquals(1, ResourceLoader.getItem(30).count);
        assertEquals(11, menu.mode);
        // The next row costs more than the 50 left, so the shop closes, gold stays 50 and the
        // message is shown.
        keys(Emulator.DOWN, Emulator.FIRE, Emulator.FIRE, Emulator.FIRE);
        assertFalse("too little gold closes the shop", menu.open);
        assertEquals(50, engine.gold);
        assertEquals(0, ResourceLoader.getItem(31).count);
        Emulator.waitFor(() -> !engine.messageBox.isIdle(), 2000);
        assertEquals("金币不足。", engine.messageBox.text);
    }

    @Test
    public void rowsWithholdStockBySwitchAndAvailability() throws Exception {
        // Read against the asserts, the groups after | are row, switch and availability: row 3
        // needs switch 20, row 2 has switch 21 but availability 0.
        Emulator.runLines("`1 `87 = 500", "`1 `28 [ 20 ] = 0", "`1 `28 [ 21 ] = 1", "`46 0 30 31 32 | 3 20 1 2 21 0", "`103");
        opens(11);
        keys(Emulator.DOWN, Emulator.DOWN, Emulator.DOWN);
        // With the helmet row hidden, three DOWN presses stop on item 31.
        assertEquals("switch 20 is clear: the helmet is not listed", 31, menu.itemList.selected().id);
        keys(Emulator.FIRE, Emulator.FIRE);
        assertEquals("availability 0: not for sale", 12, menu.mode);
        keys(Emulator.SOFT2, Emulator.SOFT2);
        // With switch 20 set and only the row 3 group, item 32 is listed and can be bought.
        Emulator.runLines("`1 `28 [ 20 ] = 1", "`46 0 30 31 32 | 3 20 1", "`103");
        opens(11);
        keys(Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.FIRE, Emulator.FIRE, Emulator.FIRE);
        assertEquals(1, ResourceLoader.getItem(32).count);
    }

    @Test
    public void theGemShopRaisesTheMemberChosenForGems() throws Exception {
        PlayerRecord mage = (PlayerRecord) engine.partyMembers.elementAt(1);
        int attack = mage.stats[7];
        Emulator.runLines("`1 `30 = 5", "`120 1", "`121 0", "`103");
        opens(34);
        keys(Emulator.FIRE);
        // DOWN only when the cursor is not already on member 1.
        keys(menu.memberIndex == 1 ? new int[0] : new int[] {Emulator.DOWN});
        keys(Emulator.FIRE);
        assertEquals("variant 1 raises by kinds[7]", attack + 4, mage.stats[7]);
        assertEquals(0, engine.gems);
        assertTrue(engine.messageBox.text, engine.messageBox.text.endsWith("攻击永久提高4点。"));
        Emulator.closeMessages(game);
        // With no gems left the same choice changes nothing and shows message 23.
        keys(Emulator.FIRE, Emulator.FIRE);
        assertEquals(attack + 4, mage.stats[7]);
        assertEquals(GameUtil.messages[23], engine.messageBox.text);
        // Puts the variant back to 0 for the other tests sharing this game.
        Emulator.runLines("`120 0");
    }

    @Test
    public void thePaymentAnswersUnpaidAndOwnedItemsSkipIt() throws Exception {
        Billing billing = Billing.instance;
        Emulator.runLines("`7 51");
        assertTrue("the prompt is up", billing.pending);
        Thread.sleep(1100);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(() -> !engine.messageBox.isIdle(), 2000);
        assertEquals(0, engine.purchaseResult);
        assertEquals("没有付款，下次再来吧。", engine.messageBox.text);
        Emulator.closeMessages(game);
        // With a PaySdk whose update returns {"2"}, `67 34 0 leaves nothing pending and sets bit 8
        // * 1 + 34 = 42 in the billing record.
        billing.payment = new PaySdk() {
            public String[] update() {
                return new String[] {"2"};
            }
        };
        Emulator.runLines("`67 34 0");
        assertFalse(billing.pending);
        assertTrue(GameUtil.isSet(GameUtil.readRecord("rpg2_v2_billing"), 8 * 1 + 34));
        // The default PaySdk again, so the skipped prompt below comes from the record marking item
        // 34 owned.
        billing.payment = new PaySdk();
        Emulator.runLines("`7 51");
        assertFalse("owned: no prompt", billing.pending);
        assertEquals(1, engine.purchaseResult);
        assertEquals(1, ResourceLoader.getItem(34).count);
    }
}
