package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The merchant, the gem setter and the gambler on the row y = 96 of area 0,
 * each reached by talking to them and choosing from their menu; each test
 * ends in play.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest {

    private static Object canvas;
    private static Object hero;

    @BeforeClass
    public static void start() throws Exception {
        canvas = Emu.toPlay(Emu.toMainMenu(Emu.startGame()));
        hero = Emu.get("Actor", "player");
    }

    private static int field(long item, int field) throws Exception {
        return (Integer) Emu.call(hero, "extractField", field, item);
    }

    private static void press(int key, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            Emu.press(canvas, key);
        }
    }

    /**
     * Leaves the last NPC's reach, stands above the NPC at x, talks with 5,
     * reads its words and takes the menu's item, which leads to the state.
     */
    private static void visit(int x, int item, int state) throws Exception {
        // y 240 first takes him out of the last NPC's reach; the loop waits up to 1 s for subState
        // 1 to clear.
        Emu.field(hero, "posY").setInt(hero, 240 << 10);
        for (int i = 0; i < 50 && Emu.intField(hero, "subState") == 1; i++) {
            Thread.sleep(20);
        }
        Emu.field(hero, "posX").setInt(hero, x << 10);
        // 14 px above the row y = 96, within the NPC's reach; the loop waits up to 1 s for
        // subState 1.
        Emu.field(hero, "posY").setInt(hero, 82 << 10);
        for (int i = 0; i < 50 && Emu.intField(hero, "subState") != 1; i++) {
            Thread.sleep(20);
        }
        Emu.press(canvas, Emu.FIRE);
        // Up to 5 more presses page through the NPC's words until its menu shows.
        for (int i = 0; i < 5 && !(Boolean) Emu.get("GameScene", "showingMenu"); i++) {
            Emu.press(canvas, Emu.FIRE);
        }
        press(Emu.RIGHT, item);
        Emu.press(canvas, Emu.FIRE);
        assertTrue(Emu.reach(state, 5));
    }

    /** The right soft key back to play, in the NPC's menu again; its last item leaves it. */
    private static void leave(int item) throws Exception {
        // Up to 3 presses back out of nested screens to play (state 8).
        for (int i = 0; i < 3 && Emu.screenState() != 8; i++) {
            Emu.press(canvas, Emu.RIGHT_SOFT);
        }
        assertTrue((Boolean) Emu.get("GameScene", "showingMenu"));
        press(Emu.RIGHT, item);
        Emu.press(canvas, Emu.FIRE);
        assertFalse((Boolean) Emu.get("GameScene", "showingMenu"));
    }

    /** Bag slot 0 is empty at the start: a potion bought goes there for its price, and sold comes back as gold. */
    @Test
    public void aBuyAndSell() throws Exception {
        int before = Emu.currency(hero)[0];
        visit(112, 0, 21);
        press(Emu.FIRE, 1);
        press(Emu.RIGHT, 2);
        Emu.press(canvas, Emu.LEFT_SOFT);
        long potion = Emu.bag(hero)[0];
        assertEquals(3, field(potion, 2));
        assertEquals(0, field(potion, 0));
        assertEquals(3, field(potion, 1));
        // Three potions at 30 gold: 90 paid.
        assertEquals(before - 3 * 30, Emu.currency(hero)[0]);
        leave(2);

        visit(112, 1, 22);
        press(Emu.FIRE, 1);
        press(Emu.RIGHT, 2);
        Emu.press(canvas, Emu.FIRE);
        assertEquals(0L, Emu.bag(hero)[0]);
        // Sold at 15 each, 45 comes back.
        assertEquals(before - 3 * 30 + 3 * 15, Emu.currency(hero)[0]);
        leave(2);
    }

    /** A blue steel sword (600) is refused on too little gold, a potion on a full bag; nothing is paid. */
    @Test
    public void bBuyRefused() throws Exception {
        int before = Emu.currency(hero)[0];
        visit(112, 0, 21);
        press(Emu.DOWN, 4);
        press(Emu.FIRE, 2);
        assertEquals("\u91d1\u5e01\u4e0d\u8db3", Emu.get("Clock", "notice"));
        assertEquals(0L, Emu.bag(hero)[0]);

        Emu.press(canvas, Emu.RIGHT_SOFT);
        press(Emu.UP, 4);
        long[] bag = Emu.bag(hero);
        // Every slot is non-zero (65536 + 256 + 1 = 65793), so the bag counts as full.
        Arrays.fill(bag, 1L << 16 | 1L << 8 | 1);
        press(Emu.FIRE, 2);
        assertEquals("\u7269\u54c1\u680f\u5df2\u6ee1", Emu.get("Clock", "notice"));
        // Emptied again so later tests start with bag slot 0 free.
        Arrays.fill(bag, 0L);
        // Neither refusal took gold.
        assertEquals(before, Emu.currency(hero)[0]);
        leave(2);
    }

    /**
     * A socketed iron sword bought and a crude ruby set into it: its attack
     * rises by the ruby's, for 200 gold. Refused: the ruby as the equipment
     * (no socket), and too little gold.
     */
    @Test
    public void cSetAGem() throws Exception {
        // 1000 covers the sword, the ruby and the setting.
        Emu.currency(hero)[0] = 1000;
        visit(112, 0, 21);
        press(Emu.DOWN, 3);
        press(Emu.FIRE, 2);
        press(Emu.DOWN, 6);
        press(Emu.FIRE, 2);
        leave(2);
        long sword = Emu.bag(hero)[0];
        assertEquals(1, field(sword, 5));
        assertEquals(2, field(Emu.bag(hero)[1], 2));
        int attack = (Integer) Emu.call(hero, "itemStat", 0, sword);

        visit(256, 0, 20);
        Emu.press(canvas, Emu.RIGHT);
        Emu.press(canvas, Emu.FIRE);
        // gemStep stays at 0 with the ruby as the equipment: it has no socket.
        assertEquals(0, Emu.get("Clock", "gemStep"));
        Emu.press(canvas, Emu.LEFT);
        Emu.press(canvas, Emu.FIRE);
        Emu.press(canvas, Emu.RIGHT);
        press(Emu.FIRE, 1);
        // 100 is below the setting's 200, so it is refused.
        Emu.currency(hero)[0] = 100;
        Emu.press(canvas, Emu.FIRE);
        assertEquals("\u91d1\u5e01\u4e0d\u8db3", Emu.get("Clock", "notice"));
        // 750 - 200 = 550, which equals 1000 - 150 - 100 - 200 as asserted below.
        Emu.currency(hero)[0] = 750;
        Emu.press(canvas, Emu.FIRE);
        sword = Emu.bag(hero)[0];
        // The ruby adds 2 attack.
        assertEquals(attack + 2, (int) (Integer) Emu.call(hero, "itemStat", 0, sword));
        assertEquals(20, field(sword, 6));
        // The ruby left the bag once set.
        assertEquals(0L, Emu.bag(hero)[1]);
        assertEquals(1000 - 150 - 100 - 200, Emu.currency(hero)[0]);
        leave(1);
    }

    /** One round of dice at the least bet: the gold goes up or down by it, as the round was won or lost. */
    @Test
    public void dOneRoundOfDice() throws Exception {
        int before = Emu.currency(hero)[0];
        visit(304, 0, 30);
        press(Emu.FIRE, 2);
        boolean won = (Boolean) Emu.get("Clock", "diceWon");
        // The least bet is 100 gold.
        assertEquals(before + (won ? 100 : -100), Emu.currency(hero)[0]);
        leave(1);
    }
}
