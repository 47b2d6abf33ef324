package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Saving on the save pad, a save that outlasts closing the emulator, loading
 * from Continue, the game-over screen that leads to the load list, and a save
 * that the record store refuses. The
 * emulator keeps its record stores in files, as the README's run command does,
 * under a home folder of the test's own.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {

    private static Object canvas;

    @BeforeClass
    public static void start() throws Exception {
        // Set before the emulator starts, so its record store files land in a fresh folder and the
        // first test finds no save.
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
        canvas = Emu.toMainMenu(Emu.startGame("--rms", "file"));
    }

    /** Picks the main menu's Continue (the item under New game). */
    private static void chooseContinue() throws Exception {
        Emu.press(canvas, Emu.DOWN);
        Emu.press(canvas, Emu.FIRE);
    }

    /** From the load list's first slot: asks, loads, and plays once the level has loaded. */
    private static void loadFirstSlot() throws Exception {
        Emu.press(canvas, Emu.FIRE);
        assertEquals(1, Emu.get("Clock", "choiceState"));
        Emu.press(canvas, Emu.FIRE);
        Emu.throughLoading(canvas);
    }

    @Test
    public void aSaveOnThePadLastsARestartAndLoadsFromContinue() throws Exception {
        chooseContinue();
        assertTrue("no save yet: the no-save notice", Emu.reach(15, 5));
        Emu.press(canvas, Emu.RIGHT_SOFT);
        assertTrue(Emu.reach(2, 5));
        Emu.press(canvas, Emu.UP);
        Emu.toPlay(canvas);

        Object hero = Emu.get("Actor", "player");
        Emu.call(canvas, "keyPressed", Emu.LEFT);
        // Walks left for up to 2 s (100 × 20 ms) until he stands on the pad, subState 5.
        for (int i = 0; i < 100 && Emu.intField(hero, "subState") != 5; i++) {
            Thread.sleep(20);
        }
        Emu.call(canvas, "keyReleased", Emu.LEFT);
        Thread.sleep(300);
        assertEquals("on the pad", 5, Emu.intField(hero, "subState"));
        int x = Emu.intField(hero, "posX") >> 10, y = Emu.intField(hero, "posY") >> 10;
        Emu.currency(hero)[0] = 1234;
        Emu.field(hero, "experience").setInt(hero, 77);
        // 0x123456789 needs more than 32 bits, so only a full long survives the round trip.
        Emu.bag(hero)[0] = 0x123456789L;
        ((boolean[]) Emu.field(hero, "learned").get(hero))[3] = true;
        Emu.press(canvas, Emu.FIRE);
        assertTrue("the save screen", Emu.reach(29, 5));
        Emu.press(canvas, Emu.FIRE);
        assertEquals(1, Emu.get("Clock", "choiceState"));
        Emu.press(canvas, Emu.FIRE);
        // Back in play (state 8) once the save is written.
        assertTrue(Emu.reach(8, 5));

        // close the emulator and start it again
        MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).destroyApp(true);
        // The record store files outlast the destroyed MIDlet, and the new run reads them.
        canvas = Emu.toMainMenu(Emu.startGame("--rms", "file"));
        chooseContinue();
        assertTrue("the load list", Emu.reach(23, 5));
        loadFirstSlot();
        hero = Emu.get("Actor", "player");
        // Loading puts him on the 16 px grid: x 37 comes back as 32.
        assertEquals(x / 16 * 16, Emu.intField(hero, "posX") >> 10);
        assertEquals(y / 16 * 16, Emu.intField(hero, "posY") >> 10);
        assertEquals(1234, Emu.currency(hero)[0]);
        assertEquals(77, Emu.intField(hero, "experience"));
        assertEquals(0x123456789L, Emu.bag(hero)[0]);
        assertTrue(((boolean[]) Emu.field(hero, "learned").get(hero))[3]);
    }

    @Test
    public void bDeathLeadsToGameOverThenToTheLoadList() throws Exception {
        Object hero = Emu.get("Actor", "player");
        // Damage equal to his health kills him.
        Emu.call(hero, "takeDamage", Emu.intField(hero, "health"), hero, 0, true);
        assertTrue("game over", Emu.reach(9, 10));
        Emu.press(canvas, Emu.FIRE);
        assertTrue("the load list", Emu.reach(23, 5));
        // Down to the second slot, which holds no save.
        Emu.press(canvas, Emu.DOWN);
        Emu.press(canvas, Emu.FIRE);
        Emu.press(canvas, Emu.FIRE);
        assertEquals("an empty slot does not load", 23, Emu.screenState());
        // Up to the first slot, which holds the first test's save.
        Emu.press(canvas, Emu.UP);
        loadFirstSlot();
        assertTrue(Emu.intField(hero, "health") > 0);
    }

    /** A save that the first slot's record store refuses (its record 1 is gone) is reported, and the slot keeps its game. */
    @Test
    public void cASaveTheStoreRefusesIsReportedAndTheSlotKeepsItsGame() throws Exception {
        // With false the store must already exist, from the first test's save; openRecordStore
        // throws otherwise.
        RecordStore store = RecordStore.openRecordStore("KillGodA1.0", false);
        store.addRecord(new byte[1], 0, 1);
        // Record 1 is gone, so the next save to this slot fails.
        store.deleteRecord(1);
        store.closeRecordStore();
        Object screen = Emu.field(canvas, "gameFlow").get(canvas);
        Object slot = ((Object[]) Emu.field(screen, "saveSlots").get(screen))[0];
        // A copy, so the comparison after the failed save is against the bytes as they were.
        byte[] kept = ((byte[]) Emu.field(slot, "record").get(slot)).clone();
        // Gold changed, so a save that went through would differ from kept.
        Emu.currency(Emu.get("Actor", "player"))[0] = 4321;
        Emu.press(canvas, Emu.FIRE);              // on the pad, where the save put him
        assertTrue("the save screen", Emu.reach(29, 5));
        Emu.press(canvas, Emu.FIRE);
        Emu.press(canvas, Emu.FIRE);
        assertTrue(Emu.reach(8, 5));
        assertArrayEquals(new String[] {"\u5b58\u6863\u5931\u8d25\uff01"}, (String[]) Emu.get("GameScene", "messageLines")); // saving failed!
        assertArrayEquals(kept, (byte[]) Emu.field(slot, "record").get(slot));
    }
}
