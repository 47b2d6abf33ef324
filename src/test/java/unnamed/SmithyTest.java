package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The smith in area 0 and the smithy (state 17) he opens, played from their
 * keys: forging, synthesis and a refusal.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SmithyTest {

    /**
     * One game runs for the class in name order: b starts on the forge list where a left its
     * cursor, and c relies on a's materials and gold.
     */
    private static Object canvas;
    private static Object hero;

    @BeforeClass
    public static void start() throws Exception {
        canvas = Emu.toPlay(Emu.toMainMenu(Emu.startGame()));
        hero = Emu.get("Actor", "player");
    }

    private static int count(int kind, int id) throws Exception {
        // Kind 0 counts materials: id 5 the crude hides, id 0 the crude iron ore, id 1 the good
        // iron ore, as the asserts read them.
        return (Integer) Emu.call(hero, "countItems", kind, id);
    }

    private static int subState() throws Exception {
        Object scene = Emu.get("GameScene", "instance");
        // The smithy's panel state lives on the scene's host, not on the hero.
        return Emu.intField(Emu.field(scene, "host").get(scene), "subState");
    }

    /** The bag's equipment of the id, or 0. */
    private static long equipment(int id) throws Exception {
        for (long item : Emu.bag(hero)) {
            // An item is a packed long: field 2 equal to 1 marks equipment and field 0 is its id.
            if ((Integer) Emu.call(hero, "extractField", 2, item) == 1 && (Integer) Emu.call(hero, "extractField", 0, item) == id) {
                return item;
            }
        }
        // 0 stands for none, as bAForgeWithoutMaterialsIsRefused reads it.
        return 0L;
    }

    private static void press(int key, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            Emu.press(canvas, key);
        }
    }

    /** Waits for the panel's step. */
    private static void reachStep(int step) throws Exception {
        // Waits up to 250 × 20 ms = 5 s for the panel to step.
        for (int i = 0; i < 250 && (Integer) Emu.get("Clock", "cursorStep") != step; i++) {
            Thread.sleep(20);
        }
        // A timeout fails here with the step that was reached.
        assertEquals(step, ((Integer) Emu.get("Clock", "cursorStep")).intValue());
    }

    /** The first talk to the smith: his materials, then his menu; 5 on forge opens the forge list. */
    @Test
    public void aTheSmithForgesAPieceWithASocket() throws Exception {
        Emu.field(hero, "posX").setInt(hero, 64 << 10);
        Emu.field(hero, "posY").setInt(hero, 82 << 10);
        // Waits up to 1 s for the hero's subState to become 1 before talking.
        for (int i = 0; i < 50 && Emu.intField(hero, "subState") != 1; i++) {
            Thread.sleep(20);
        }
        Emu.press(canvas, Emu.FIRE);
        assertTrue((Boolean) Emu.get("GameScene", "showingDialog"));
        Emu.press(canvas, Emu.FIRE);
        assertTrue((Boolean) Emu.get("GameScene", "showingMenu"));
        // The new hero's stock: two hides for the cap and six crude ore, all of which
        // cTheSmithSynthesisesAQuantity uses.
        assertEquals(2, count(0, 5));
        assertEquals(6, count(0, 0));
        // Gives one rare material, id 91, so that the RIGHT below has one to add.
        Emu.call(hero, "addItem", 0, 91, 1);
        int gold = Emu.currency(hero)[0];
        Emu.press(canvas, Emu.FIRE);
        assertTrue(Emu.reach(17, 5));

        press(Emu.DOWN, 3);                 // the leather cap: 2 crude hides, 40 gold
        Emu.press(canvas, Emu.FIRE);
        // subState 1 is the forge panel of the chosen piece.
        assertEquals(1, subState());
        Emu.press(canvas, Emu.RIGHT);       // one rare material: a socket
        press(Emu.FIRE, 2);
        reachStep(3);
        assertEquals(0, count(0, 5));
        assertEquals(0, count(0, 91));
        assertEquals(gold - 40, Emu.currency(hero)[0]);
        // The cap is equipment id 4; field 5 holds its socket count, 1 from the one rare material.
        long cap = equipment(4);
        assertEquals(1, ((Integer) Emu.call(hero, "extractField", 5, cap)).intValue());
        // Two presses leave the panel back to the forge list, subState 0.
        press(Emu.FIRE, 2);
        assertEquals(0, subState());
    }

    /** Nothing is forged without the materials: the panel shows the refusal and 5 goes back to the list. */
    @Test
    public void bAForgeWithoutMaterialsIsRefused() throws Exception {
        int gold = Emu.currency(hero)[0];
        // Two UPs from the cap, where a left the cursor, reach the sword.
        press(Emu.UP, 2);                   // the blue steel sword: good iron ore and bone
        Emu.press(canvas, Emu.FIRE);
        assertEquals(1, subState());
        // The panel stays at step 0 and shows no slot when the materials are missing.
        assertEquals(0, ((Integer) Emu.get("Clock", "cursorStep")).intValue());
        assertEquals(false, Emu.get("Clock", "hasSlot"));
        Emu.press(canvas, Emu.FIRE);
        assertEquals(0, subState());
        assertEquals(0L, equipment(2));
        assertEquals(gold, Emu.currency(hero)[0]);
    }

    /** Back in play the menu stays; synthesis makes two good iron ore of six crude, for 20 gold each. */
    @Test
    public void cTheSmithSynthesisesAQuantity() throws Exception {
        Emu.press(canvas, Emu.RIGHT_SOFT);
        assertTrue(Emu.reach(8, 5));
        // The second menu item opens the smithy on its synthesis list, subState 2.
        Emu.press(canvas, Emu.RIGHT);
        Emu.press(canvas, Emu.FIRE);
        assertTrue(Emu.reach(17, 5));
        assertEquals(2, subState());
        int gold = Emu.currency(hero)[0];
        Emu.press(canvas, Emu.FIRE);        // the good iron ore: 3 crude a unit
        press(Emu.RIGHT, 2);
        // Each RIGHT adds one unit: 2 units × 3 crude = all 6 ore, and 2 × 20 = 40 gold.
        assertEquals(2, ((Integer) Emu.get("Clock", "synthesisCount")).intValue());
        press(Emu.FIRE, 2);
        reachStep(4);
        assertEquals(0, count(0, 0));
        assertEquals(2, count(0, 1));
        assertEquals(gold - 40, Emu.currency(hero)[0]);
        // One press goes back to the synthesis list.
        Emu.press(canvas, Emu.FIRE);
        assertEquals(2, subState());
        Emu.press(canvas, Emu.RIGHT_SOFT);
        assertTrue(Emu.reach(8, 5));
    }
}
