package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The cheat code on the first sound prompt, the level selector, and the summit's ending, in one game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelSelectorTest {

    private static Object canvas;

    /**
     * One game serves both tests; name order makes a run before b.
     */
    @BeforeClass
    public static void start() throws Exception {
        canvas = Emu.startGame();
    }

    /** A key press as short as the canvas takes one a frame. */
    private static void tap(int key) throws Exception {
        Emu.call(canvas, "keyPressed", key);
        Thread.sleep(60);
        Emu.call(canvas, "keyReleased", key);
        Thread.sleep(60);
    }

    @Test
    public void aTheCheatCodeOnTheSoundPromptOpensTheLevelSelector() throws Exception {
        assertTrue(Emu.reach(14, 60));
        // Typed while the sound prompt is up; 48-57 are the MIDP codes of 0-9.
        for (int key : new int[] {49, 57, 49, 57, 48, 48}) { // 1 9 1 9 0 0
            tap(key);
        }
        // State 11 is the level selector.
        assertTrue(Emu.reach(11, 5));
    }

    /** Left from level 0 wraps to 60; eight more is the summit, whose story trigger plays the ending, then the main menu. */
    @Test
    public void bTheSummitPickedThereLoadsAndItsEndingReturnsToTheMainMenu() throws Exception {
        // Nine lefts: the first wraps 0 to 60, the other eight go down to 60 - 8 = 52.
        for (int i = 0; i < 9; i++) {
            tap(Emu.LEFT);
        }
        assertEquals(52, Emu.get("GameScreen", "levelIndex"));
        Object hero = Emu.get("Actor", "player");
        // Set before FIRE, so that the level being loaded sees it.
        Emu.field(hero, "storyStage").setInt(hero, 1);  // the story stage of a hero come up from the riverside
        tap(Emu.FIRE);
        Emu.throughLoading(canvas);
        assertEquals(52, Emu.get("GameScene", "taskId"));
        // Waits up to 40 x 50 ms for the text to show before reading Clock.text.
        for (int i = 0; i < 40 && !Emu.get("GameScene", "showingText").equals(true); i++) {
            Thread.sleep(50);
        }
        assertTrue(((String) Emu.get("Clock", "text")).startsWith("\u5996\u9b54\u9000\u53bb")); // the demons withdrew
        // The ending gets up to 30 s to run back to the main menu.
        assertTrue(Emu.reach(2, 30));
    }
}
