/*
 * Drives one game on the emulator through its main-menu items, each test starting and ending on
 * the main menu (state 2). The tests run in name order so that the exit test comes last, since it
 * ends the MIDlet that all the earlier tests share.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The main-menu items, each chosen from the main menu as a player does; each test ends on the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    private static Object canvas;

    @BeforeClass
    public static void start() throws Exception {
        canvas = Emu.toMainMenu(Emu.startGame());
    }

    /** Moves the cursor down to the item and picks it: 4 sound, 5 help, 7 exit. */
    private static void choose(int item) throws Exception {
        // The cursor is the menuIndex of the canvas's gameFlow object. Down is pressed at most 8
        // times until it matches the item, then fire picks it.
        Field flow = canvas.getClass().getDeclaredField("gameFlow");
        flow.setAccessible(true);
        Field index = flow.getType().getDeclaredField("menuIndex");
        index.setAccessible(true);
        for (int i = 0; i < 8 && index.getInt(flow.get(canvas)) != item; i++) {
            Emu.press(canvas, Emu.DOWN);
        }
        Emu.press(canvas, Emu.FIRE);
    }

    private static int volume() throws Exception {
        return (Integer) Emu.get("Clock", "volume");
    }

    @Test
    public void helpPagesTurnWithLeftAndRight() throws Exception {
        choose(5);
        assertTrue(Emu.reach(5, 5));
        Emu.press(canvas, Emu.RIGHT);
        assertEquals(2, Emu.get("GameScreen", "pageNumber"));
        Emu.press(canvas, Emu.LEFT);
        // Two lefts from page 2 still leave page 1, so left stops at the first page.
        Emu.press(canvas, Emu.LEFT);
        assertEquals(1, Emu.get("GameScreen", "pageNumber"));
        Emu.press(canvas, Emu.RIGHT_SOFT);
        assertTrue(Emu.reach(2, 5));
    }

    @Test
    public void soundSettingsAreAppliedOrCancelled() throws Exception {
        int before = volume();
        choose(4);
        assertTrue(Emu.reach(25, 5));
        Emu.press(canvas, Emu.LEFT);
        Emu.press(canvas, Emu.FIRE);
        assertTrue(Emu.reach(2, 5));
        // Left lowers the volume by 14, and fire keeps the change.
        assertEquals(before - 14, volume());
        choose(4);
        assertTrue(Emu.reach(25, 5));
        Emu.press(canvas, Emu.LEFT);
        Emu.press(canvas, Emu.RIGHT_SOFT);
        assertTrue(Emu.reach(2, 5));
        // Right soft cancels, so the second left is dropped and the volume stays where the first
        // change left it.
        assertEquals(before - 14, volume());
    }

    @Test
    public void zExitEndsTheGame() throws Exception {
        Object game = MIDletBridge.getCurrentMIDlet();
        choose(7);
        // Polls up to 50 times at 100 ms each for the emulator's current MIDlet to change.
        for (int i = 0; i < 50 && MIDletBridge.getCurrentMIDlet() == game; i++) {
            Thread.sleep(100);
        }
        assertNotEquals(game, MIDletBridge.getCurrentMIDlet());
    }
}
