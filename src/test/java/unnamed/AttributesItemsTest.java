/*
 * Plays the running game through its keys and checks the hero's fields, read and set through Emu.
 * All tests share one game, started once in start, and run in name order because each builds on
 * the last: the chest's items from the first test include the sword worn in the third and the
 * potion drunk in the fourth. Field 2 of an item, read with extractField, is its kind, 0 to 3.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The chest south of the hero's start, and the in-game menu's attributes and
 * items tabs, played from their keys; each test ends in play.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AttributesItemsTest {

    private static Object canvas;
    private static Object hero;

    @BeforeClass
    public static void start() throws Exception {
        canvas = Emu.toPlay(Emu.toMainMenu(Emu.startGame()));
        hero = Emu.get("Actor", "player");
    }

    private static long[] worn() throws Exception {
        return (long[]) Emu.field(hero, "equippedCharms").get(hero);
    }

    private static int field(long item, int field) throws Exception {
        return (Integer) Emu.call(hero, "extractField", field, item);
    }

    private static int[] attributes() throws Exception {
        return ((int[]) Emu.field(hero, "attributes").get(hero)).clone();
    }

    private static int stat(String name) throws Exception {
        return Emu.intField(hero, name);
    }

    private static void press(int key, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            Emu.press(canvas, key);
        }
    }

    /** Talks to the chest with 5 and reads its words to the end. */
    private static void talkToChest() throws Exception {
        // Positions are fixed point with 10 fraction bits, so this is pixel (240, 306), by the
        // chest; the loop then waits at most 50 × 20 ms for subState 1 before talking.
        Emu.field(hero, "posX").setInt(hero, 240 << 10);
        Emu.field(hero, "posY").setInt(hero, 306 << 10);
        for (int i = 0; i < 50 && stat("subState") != 1; i++) {
            Thread.sleep(20);
        }
        Emu.press(canvas, Emu.FIRE);
        assertTrue((Boolean) Emu.get("GameScene", "showingDialog"));
        // Each further 5 turns a page, and five presses must be enough to reach the end of the
        // words.
        for (int i = 0; i < 5 && (Boolean) Emu.get("GameScene", "showingDialog"); i++) {
            Emu.press(canvas, Emu.FIRE);
        }
        assertFalse((Boolean) Emu.get("GameScene", "showingDialog"));
    }

    /** The chest hands over equipment, potions, materials and gems once; then it is empty. */
    @Test
    public void aTheChestHoldsItemsOfEachKind() throws Exception {
        talkToChest();
        boolean[] kinds = new boolean[4];
        int held = 0;
        for (long item : Emu.bag(hero)) {
            if (item != 0L) {
                kinds[field(item, 2)] = true;
                held++;
            }
        }
        assertTrue(kinds[0] && kinds[1] && kinds[2] && kinds[3]);
        talkToChest();
        int after = 0;
        for (long item : Emu.bag(hero)) {
            after += item != 0L ? 1 : 0;
        }
        assertEquals(held, after);
    }

    /** A point put on physique and committed raises life; one put on and refunded changes nothing. */
    @Test
    public void bPointsAreCommittedOrRefunded() throws Exception {
        int[] before = attributes();
        int life = stat("maxHealth");
        // Down moves to physique and right puts a point on it; the left soft key commits, moving
        // one point from attributes[3], the unspent pool, into attributes[1].
        Emu.openTab(canvas, 0);
        Emu.press(canvas, Emu.DOWN);
        Emu.press(canvas, Emu.RIGHT);
        Emu.press(canvas, Emu.LEFT_SOFT);
        int[] after = attributes();
        assertEquals(before[1] + 1, after[1]);
        assertEquals(before[3] - 1, after[3]);
        assertEquals(life + 1, stat("maxHealth"));

        // This point is only pending, so closing the tab refunds it and the committed values
        // stand.
        Emu.press(canvas, Emu.RIGHT);
        Emu.closeTab(canvas);
        assertEquals(after[1], attributes()[1]);
        assertEquals(after[3], attributes()[3]);
        assertEquals(life + 1, stat("maxHealth"));
    }

    /** The sword in bag slot 0 is equipped and unequipped, and attack follows; unequipping into a full bag is refused. */
    @Test
    public void cEquipmentIsPutOnAndTakenOff() throws Exception {
        long sword = Emu.bag(hero)[0];
        assertEquals(1, field(sword, 2));
        int attack = stat("attackPower");
        // itemStat 0 gives the attack the sword adds, expected on top of attackPower once the
        // sword sits in worn slot 0.
        int gain = (Integer) Emu.call(hero, "itemStat", 0, sword);
        Emu.openTab(canvas, 1);
        press(Emu.FIRE, 3);
        assertEquals(sword, worn()[0]);
        assertEquals(attack + gain, stat("attackPower"));

        // From the bag, up reaches the worn sword, and three presses take it off, back into bag
        // slot 0.
        Emu.press(canvas, Emu.UP);
        press(Emu.FIRE, 3);
        assertEquals(0L, worn()[0]);
        assertEquals(sword, Emu.bag(hero)[0]);
        assertEquals(attack, stat("attackPower"));

        // The sword is put back on, then every empty slot gets a filler item so that taking the
        // sword off finds no room.
        Emu.press(canvas, Emu.DOWN);
        press(Emu.FIRE, 3);
        long[] bag = Emu.bag(hero);
        for (int i = 0; i < bag.length; i++) {
            bag[i] = bag[i] == 0L ? 1L << 16 | 1L << 8 | 1 : bag[i];
        }
        Emu.press(canvas, Emu.UP);
        press(Emu.FIRE, 3);
        assertTrue((Boolean) Emu.get("Clock", "bagFullShown"));
        assertEquals(sword, worn()[0]);
        // The filler is taken out again so the next test sees the bag as it was, with the sword
        // still worn.
        for (int i = 0; i < bag.length; i++) {
            bag[i] = bag[i] == (1L << 16 | 1L << 8 | 1) ? 0L : bag[i];
        }
        Emu.closeTab(canvas);
    }

    /** A life potion drunk from the bag heals 70 and is used up. */
    @Test
    public void dAPotionIsDrunkFromTheBag() throws Exception {
        // Health 10 plus the potion's 70 gives the 80 checked below.
        Emu.field(hero, "health").setInt(hero, 10);
        long[] bag = Emu.bag(hero);
        int slot = 0;
        // Finds the first slot holding kind 3 with field 0 equal to 0, the life potion; field 1 is
        // how many it holds.
        while (bag[slot] == 0L || field(bag[slot], 2) != 3 || field(bag[slot], 0) != 0) {
            slot++;
        }
        int count = field(bag[slot], 1);
        Emu.openTab(canvas, 1);
        // The bag has seven slots a row, so slot 9 is two presses right and one down from slot 0.
        press(Emu.RIGHT, slot % 7);
        press(Emu.DOWN, slot / 7);
        press(Emu.FIRE, 2);
        assertEquals(80, stat("health"));
        assertEquals(count - 1, field(Emu.bag(hero)[slot], 1));
        Emu.closeTab(canvas);
    }
}
