/*
 * Boots without starting a game, and before each test rebuilds the party with `27, `26 2 and `26
 * 1. run() sends each line through Emulator.runLines, then closes whatever messages the commands
 * show. Emulator.value reads expressions through purchaseResult. Item stock is never reset between
 * tests, so each test compares counts against the value read at its start.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The party and growth commands run through the engine's queue: forming the party (26, 27, 8,
 * 99), levels (71) and their rewards, skills (72), equipment (77, 122), stat raises (114), full
 * recovery (63), items used on a member, and a member saved and loaded.
 */
public class PartyRulesTest {

    private static ScriptEngine engine;

    @BeforeClass
    public static void boot() throws Exception {
        engine = Emulator.boot().scriptEngine;
    }

    @Before
    public void freshParty() throws Exception {
        // Member 2 is added before member 1, yet member 0 is id 1, so the party is sorted by id on
        // insertion.
        run("`27", "`26 2", "`26 1");
    }

    private static void run(String... commands) throws Exception {
        Emulator.runLines(commands);
        Emulator.closeMessages(engine.game);
    }

    private static PlayerRecord member(int index) {
        return (PlayerRecord) engine.partyMembers.elementAt(index);
    }

    @Test
    public void thePartyStaysSortedAndTheReserveKeepsMembers() throws Exception {
        assertEquals(1, member(0).id);
        PlayerRecord mage = member(1);
        // Member 2 leaves for the reserve and returns as the same object, keeping its state.
        run("`71 1 2", "`8 2", "`27 2", "`26 2");
        assertSame("back from the reserve", mage, member(1));
        assertEquals(2, Emulator.value("`71 [ 2 ] + `71 [ 5 ]"));
        // Command 99 removes member 2 for good, leaving one member; `27 then empties the party, so
        // `71 reads 0.
        run("`99 2");
        assertEquals(1, engine.partyMembers.size());
        run("`27");
        assertEquals(0, Emulator.value("`71"));
    }

    @Test
    public void levelsFollowTheLevelTableAndGiveTheirRewards() throws Exception {
        int water = ResourceLoader.getItem(10).count;
        // Stat 2 of member 2 rises by 16 a level: 71 + 16 + 16 = 103.
        run("`71 1", "`71 1 2");
        PlayerRecord hero = member(0);
        short[] expected = {2, 120, 120, 23, 23, 0, 0, 23, 10, 6, 11, 5, 6, 0, 0, 0};
        for (int i = 0; i < expected.length; i++) {
            assertEquals("stat " + i, expected[i], hero.stats[i]);
        }
        assertEquals("member 2 from 71 by 16 twice", 103, member(1).stats[2]);
        assertEquals("the level 2 skill", 1, Emulator.value("`72 [ 1 ] [ 13 ]"));
        assertEquals("the level 3 item", water + 1, ResourceLoader.getItem(10).count);
        // The skills 2, 13 and 2 collapse to two entries kept in ascending order, and member 2 is
        // given 13.
        run("`72 1 2 13 2", "`72 2 13");
        assertEquals("once each, sorted", 2, hero.skills.size);
        assertEquals(2, hero.skills.values[0]);
        assertEquals("an id not in the party knows none", 0, Emulator.value("`72 [ 9 ] [ 13 ]"));
    }

    @Test
    public void equipmentRaisesStatsWhileWornAndComesFromStock() throws Exception {
        PlayerRecord mage = member(1);
        int swords = ResourceLoader.getItem(1).count;
        // Item 1 gains 2 from the script and the mage takes one, a net gain of one. The hero's
        // swap puts his old sword back as he takes a new one, leaving it unchanged.
        run("`29 1 2 11 1", "`77 2 1 11", "`77 1 1");
        assertEquals(15, mage.stats[7]);
        assertEquals(9, mage.stats[8]);
        assertEquals("one sword went to the mage, the hero swapped his", swords + 1, ResourceLoader.getItem(1).count);
        // The second removal finds the slot empty and leaves the stats as they were; stock ends
        // two above the start.
        run("`122 2 1", "`122 2 1");
        assertEquals(10, mage.stats[7]);
        assertEquals(-1, mage.equipment[0]);
        assertEquals(swords + 2, ResourceLoader.getItem(1).count);
    }

    @Test
    public void raisesRecoveryAndItemsChangeStats() throws Exception {
        PlayerRecord hero = member(0);
        // Pairs of stat and change follow the member id: stat 7 rises by 3 to 23, stat 1 falls by
        // 60 to 40, and stat 3 falls by 5.
        run("`114 1 7 3 1 -60 3 -5");
        assertEquals(23, hero.stats[7]);
        assertEquals(40, hero.stats[1]);
        int potions = ResourceLoader.getItem(0).count;
        run("`29 0 1");
        // With false, the use takes the potion just added from stock; with true, it leaves stock
        // alone, and the heal is capped at 100.
        hero.useItem(hero, ResourceLoader.getItem(0), false);
        assertEquals(90, hero.stats[1]);
        assertEquals(potions, ResourceLoader.getItem(0).count);
        hero.useItem(hero, ResourceLoader.getItem(0), true);
        assertEquals("a restore stops at the max", 100, hero.stats[1]);
        // Command 63 restores stat 3 to 20 and clears the changed flag set here.
        hero.changed = true;
        run("`63");
        assertEquals(20, hero.stats[3]);
        assertEquals(false, hero.changed);
    }

    @Test
    public void aSavedMemberLoadsBackWhole() throws Exception {
        // save writes the member to a byte array, and load reads it into a new record, which must
        // match stats, equipment and skill count.
        run("`71 1 1", "`77 1 11", "`72 1 2");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        member(0).save(new DataOutputStream(bytes));
        PlayerRecord copy = new PlayerRecord(1, false);
        copy.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertEquals(java.util.Arrays.toString(member(0).stats), java.util.Arrays.toString(copy.stats));
        assertEquals(11, copy.equipment[1]);
        assertEquals(2, copy.skills.size);
    }
}
