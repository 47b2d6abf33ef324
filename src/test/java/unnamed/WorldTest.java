package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The story of MakeData's village and riverside, played in order in one game:
 * the elder's scene, quests, the exits, the world map, the turtle and the
 * fighting master. The hero is put near each place (a short cut), then walks
 * there with the keys.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldTest {

    /**
     * One game runs the story in name order; "cz" sorts after c and "dz" after d, and later tests
     * rely on the quests, gold and place the earlier ones left.
     */
    private static Object canvas;
    private static Object hero;

    @BeforeClass
    public static void start() throws Exception {
        canvas = Emu.toPlay(Emu.toMainMenu(Emu.startGame()));
        hero = Emu.get("Actor", "player");
    }

    /** Puts the hero at (x, y), then holds key for ms. */
    private static void walk(int x, int y, int key, int ms) throws Exception {
        Emu.field(hero, "posX").setInt(hero, x << 10);
        Emu.field(hero, "posY").setInt(hero, y << 10);
        // Lets the game take the new position before the key goes down.
        Thread.sleep(200);
        // keyPressed and keyReleased hold the key for ms; with ms 0 it is only tapped.
        Emu.call(canvas, "keyPressed", key);
        Thread.sleep(ms);
        Emu.call(canvas, "keyReleased", key);
        until(() -> Emu.intField(hero, "actionNo") == 0); // he stands: a key pressed in the frame he stops in can go unheard
        Thread.sleep(100);
    }

    /** Waits up to 10 s for the check to hold; true when it did. */
    private static boolean until(Callable<Boolean> check) throws Exception {
        // 200 × 50 ms = 10 s; the check is called once more on return, so a success on the last
        // try counts.
        for (int i = 0; i < 200 && !check.call(); i++) {
            Thread.sleep(50);
        }
        return check.call();
    }

    private static boolean dialog(final String words) throws Exception {
        // Both are required, so a dialog with other words does not count.
        return until(() -> Emu.get("GameScene", "showingDialog").equals(true) && words.equals(Emu.get("DrawUtil", "dialogText")));
    }

    private static boolean menu() throws Exception {
        return until(() -> Emu.get("GameScene", "showingMenu").equals(true));
    }

    private static boolean message(final String text) throws Exception {
        return until(() -> text.equals(((String[]) Emu.get("GameScene", "messageLines"))[0]));
    }

    private static Object quest(int slot) throws Exception {
        return ((Object[]) Emu.field(hero, "quests").get(hero))[slot];
    }

    /** From (x, y) walks up to an NPC with key, talks with 5 and picks its menu's first item; the title of the quest then in the log's slot. */
    private static Object take(int x, int y, int key, final int slot) throws Exception {
        walk(x, y, key, 400);
        Emu.press(canvas, Emu.FIRE);
        assertTrue(menu());
        Emu.press(canvas, Emu.FIRE);
        // Waits for the slot to fill before its title is read.
        assertTrue(until(() -> quest(slot) != null));
        return Emu.field(quest(slot), "title").get(quest(slot));
    }

    private static Object actor(int slot) throws Exception {
        return ((Object[]) Emu.get("GameScene", "spriteSlots"))[slot];
    }

    /** Through the loading screen of a level change into play in task; true when there. */
    private static boolean arrive(int task) throws Exception {
        Emu.throughLoading(canvas);
        // The level is told by taskId: 0 the village, 9 the riverside, as the tests read it.
        return Emu.get("GameScene", "taskId").equals(task);
    }

    @Test
    public void aTheWestExitRefusesAHeroWithoutTheMainQuest() throws Exception {
        walk(64, 240, Emu.LEFT, 500);
        assertTrue(message("\u6211\u8fd8\u6709\u5176\u5b83\u4e8b\u8981\u505a\uff01")); // I have other things to do!
        // The refused hero stays in the village.
        assertEquals(0, Emu.get("GameScene", "taskId"));
    }

    /** The elder's scene, a script of the hero: the controls lock, he walks up and talks (two pages), the story card shows. */
    @Test
    public void bTheEldersSceneShowsDialogueAndTheStoryCard() throws Exception {
        walk(400, 160, Emu.UP, 500);
        assertTrue(dialog("\u5e74\u8f7b\u4eba\uff0c\u4f60\u7ec8\u4e8e\u6765\u4e86\u3002")); // young man, you have come at last.
        assertEquals(true, Emu.call(hero, "isControlled"));
        // Slot 6 is the elder; >> 10 gives pixels.
        assertTrue(Emu.intField(actor(6), "posY") >> 10 > 96);     // the elder came down
        Emu.press(canvas, Emu.FIRE);
        // The second dialog is told only by its start.
        assertTrue(until(() -> Emu.get("GameScene", "showingDialog").equals(true) && ((String) Emu.get("DrawUtil", "dialogText")).startsWith("\u6cb3\u5bf9\u5cb8")));
        Emu.press(canvas, Emu.FIRE);                // its second page
        assertEquals(true, Emu.get("GameScene", "showingDialog"));
        Emu.press(canvas, Emu.FIRE);
        // State 26 is the story card, 8 is play.
        assertTrue(Emu.reach(26, 5));
        assertTrue(((String) Emu.get("Clock", "text")).startsWith("\u7b2c\u4e00\u7ae0")); // chapter one
        Emu.press(canvas, Emu.FIRE);
        assertTrue(Emu.reach(8, 5));
    }

    /** "Press 2" waits through other keys and passes with 2, which the canvas reads as up. */
    @Test
    public void cTheTutorialPromptPassesWithItsKey() throws Exception {
        assertTrue(message("\u8bf7\u63092\u952e"));
        // Other keys, 5 among them, leave the prompt up.
        Emu.press(canvas, Emu.FIRE);
        assertEquals(true, Emu.get("GameScene", "messageActive"));
        // 50 is the code of key 2 ('0' is 48).
        Emu.press(canvas, 50);
        assertTrue(until(() -> Emu.call(hero, "isControlled").equals(false)));
        assertEquals(false, Emu.get("GameScene", "messageActive"));
    }

    /** A dialog (script command 6) and a dialog with a menu (26) open for a speaker's name of one character or none; 5 closes each. */
    @Test
    public void czDialogsOpenForANameOfOneCharacterOrNone() throws Exception {
        final Object script = Emu.get("GameScene", "taskScript");
        // One name of one character and one empty.
        for (final String name : new String[] {"\u6211", ""}) { // I
            Emu.call(script, "startDialog", 0, name, "\u55ef\u3002"); // hm.
            assertTrue(dialog("\u55ef\u3002"));
            assertEquals(name, Emu.get("DrawUtil", "speakerName"));
            Emu.press(canvas, Emu.FIRE);
            assertTrue(until(() -> Emu.get("GameScene", "showingDialog").equals(false)));
            // Repeated after 5 closed it, the same command returns true.
            assertEquals(true, Emu.call(script, "startDialog", 0, name, "\u55ef\u3002"));
            Emu.call(script, "startMenuDialog", 0, 0, name, "\u55ef\u3002");
            assertTrue(menu());
            // The second choice declines.
            Emu.press(canvas, Emu.RIGHT);
            Emu.press(canvas, Emu.FIRE);            // declined
            assertTrue(until(() -> Emu.get("GameScene", "showingMenu").equals(false)));
            assertEquals(true, Emu.call(script, "startMenuDialog", 0, 0, name, "\u55ef\u3002"));
        }
    }

    /** Declined, then accepted: the elder's main quest; then the quest giver's side quest. */
    @Test
    public void dQuestsAreOfferedAndTakenIntoTheLog() throws Exception {
        walk(400, 140, Emu.UP, 400);
        Emu.press(canvas, Emu.FIRE);
        assertTrue(menu());
        Emu.press(canvas, Emu.RIGHT);
        Emu.press(canvas, Emu.FIRE);
        assertTrue(until(() -> Emu.get("GameScene", "showingMenu").equals(false)));
        // Declining leaves the main quest slot empty; talking again offers it again.
        assertNull(quest(0));
        Emu.press(canvas, Emu.FIRE);
        assertTrue(menu());
        Emu.press(canvas, Emu.FIRE);
        assertTrue(dialog("\u6cb3\u91cc\u7684\u8001\u4e4c\u9f9f\u4f1a\u8f7d\u4f60\u8fc7\u6cb3\u3002")); // the old turtle will carry you across.
        assertEquals("\u62dc\u8bbf\u9690\u58eb", Emu.field(quest(0), "title").get(quest(0))); // visit the hermit
        Emu.press(canvas, Emu.FIRE);

        assertEquals("\u6536\u96c6\u7269\u54c1", take(352, 60, Emu.DOWN, 1)); // collect items
        assertEquals(0, Emu.intField(quest(1), "resultCount"));
        // The fisherman's two items later fill this limit.
        assertEquals(2, Emu.intField(quest(1), "limit"));
        Emu.press(canvas, Emu.FIRE);
    }

    /** A game saved on the pad with the main quest in the log loads in play from the system tab, the quest with it. */
    @Test
    public void dzTheQuestsComeBackWithASaveLoadedInPlay() throws Exception {
        // Tapped for 0 ms: a step onto the pad.
        walk(176, 240, Emu.LEFT, 0);                // onto the save pad
        Emu.press(canvas, Emu.FIRE);
        // State 29 is the save screen.
        assertTrue(Emu.reach(29, 5));
        Emu.press(canvas, Emu.FIRE);
        Emu.press(canvas, Emu.FIRE);                // saved into slot 1
        assertTrue(Emu.reach(8, 5));
        // Four DOWNs on the tab bar reach tab 4, the system tab.
        Emu.press(canvas, Emu.LEFT_SOFT);           // the tab bar, down to the system tab
        for (int i = 0; i < 4; i++) {
            Emu.press(canvas, Emu.DOWN);
        }
        Emu.press(canvas, Emu.FIRE);
        Emu.press(canvas, Emu.FIRE);                // its load list
        Emu.press(canvas, Emu.FIRE);
        Emu.press(canvas, Emu.FIRE);
        // The save was made in the village, so it loads into task 0.
        assertTrue(arrive(0));
        assertEquals("\u62dc\u8bbf\u9690\u58eb", Emu.field(quest(0), "title").get(quest(0))); // visit the hermit
        assertEquals("\u6536\u96c6\u7269\u54c1", Emu.field(quest(1), "title").get(quest(1))); // collect items
    }

    /** The map marks the village where the hero is and the riverside, the main quest's area. */
    @Test
    public void eTheWorldMapMarksTheHerosAreaAndTheMainQuests() throws Exception {
        // 48 is key 0: it opens the map (state 13) and closes it below.
        Emu.press(canvas, 48);
        assertTrue(Emu.reach(13, 5));
        // An image the size of the 240 × 320 screen.
        Image map = Image.createImage(240, 320);
        Object screen = Emu.field(canvas, "gameFlow").get(canvas);
        // Set to 0 so the preview is drawn as at its first frame.
        Emu.type("GameScreen").getField("frameCounter").setInt(null, 0);
        Emu.call(screen, "drawCellPreview", map.getGraphics());
        int[] pixel = new int[1];
        // One pixel read at (134, 157); the mask drops the alpha byte.
        map.getRGB(pixel, 0, 1, 134, 157, 1, 1);     // the village's mark, round (140, 170): red
        assertEquals(0xFF0000, pixel[0] & 0xFFFFFF);
        map.getRGB(pixel, 0, 1, 74, 137, 1, 1);      // the riverside's, round (80, 150): yellow
        assertEquals(0xFFFF00, pixel[0] & 0xFFFFFF);
        Emu.press(canvas, 48);
        assertTrue(Emu.reach(8, 5));
    }

    /** With the main quest the west exit opens: the riverside loads with its banner. */
    @Test
    public void fTheWestExitLeadsToTheRiverside() throws Exception {
        walk(64, 240, Emu.LEFT, 500);
        assertTrue(arrive(9));
        Object scene = Emu.get("GameScene", "instance");
        assertEquals("\u3010\u6cb3\u8fb9\u3011", Emu.field(scene, "hintText").get(scene)); // [riverside]
        // The riverside puts the hero at x = 400.
        assertEquals(400, Emu.intField(hero, "posX") >> 10);
    }

    /** The fisherman gives the two items: the collect quest is done. */
    @Test
    public void gTheFishermansItemsCompleteTheCollectQuest() throws Exception {
        walk(336, 390, Emu.UP, 400);
        Emu.press(canvas, Emu.FIRE);
        assertTrue(dialog("\u6cb3\u91cc\u7684\u8001\u4e4c\u9f9f\u4f1a\u8f7d\u4eba\u8fc7\u6cb3\uff0c\u5bf9\u5b83\u63095\u952e\u3002"));
        Emu.press(canvas, Emu.FIRE);
        assertTrue(dialog("\u8fd9\u4e24\u4ef6\u7269\u54c1\u9001\u7ed9\u4f60\u5427\u3002")); // these two items are yours.
        // Both items counted against the limit of 2 finish the quest.
        assertEquals(2, Emu.intField(quest(1), "resultCount"));
        assertEquals(true, Emu.field(quest(1), "done").get(quest(1)));
        Emu.press(canvas, Emu.FIRE);
    }

    /** The fisherman's quest asks for the river monster: its fall runs the hero's script, he rewards it. */
    @Test
    public void hTheRiverMonstersFallCompletesTheFishermansQuest() throws Exception {
        assertEquals("\u6d88\u706d\u6cb3\u5996", take(336, 390, Emu.UP, 2)); // slay the river monster
        // 999 damage fells slot 4, the river monster, at once.
        Emu.call(actor(4), "takeDamage", 999, hero, 0, false);
        assertTrue(until(() -> "\u6cb3\u5996\u88ab\u6d88\u706d\u4e86\uff01".equals(Emu.field(hero, "popupText").get(hero)))); // the river monster is slain!
        assertEquals(true, Emu.field(quest(2), "done").get(quest(2)));
        final int before = Emu.currency(hero)[0];
        walk(336, 390, Emu.UP, 400);
        Emu.press(canvas, Emu.FIRE);
        assertTrue(dialog("\u591a\u8c22\u52c7\u58eb\uff01")); // thank you, hero!
        Emu.press(canvas, Emu.FIRE);
        // The reward is 300 gold, and the slot is emptied with it.
        assertTrue(until(() -> Emu.currency(hero)[0] == before + 300));
        assertNull(quest(2));
    }

    /** Talked to with 5 the turtle surfaces; 1 jumps on, 5 goes, and at the north bank 1 jumps ashore. */
    @Test
    public void iTheTurtleCarriesTheHeroAcrossTheRiver() throws Exception {
        walk(240, 360, Emu.UP, 0);           // out of the turtle's reach, so that the fisherman lets go first
        walk(240, 316, Emu.UP, 80);          // on the bank, facing the turtle in the water
        Emu.press(canvas, Emu.FIRE);
        assertTrue(message("\u6309" + "1\u952e\u8df3\u4e0a\u9f9f\u80cc"));
        Emu.press(canvas, 49);
        assertTrue(message("\u6309" + "5\u952e\u524d\u8fdb"));
        // subState 4 while he rides the turtle.
        assertEquals(4, Emu.intField(hero, "subState"));
        Emu.press(canvas, Emu.FIRE);
        assertTrue(message("\u6309" + "1\u952e\u8df3\u4e0a\u5cb8"));
        Emu.press(canvas, 49);
        // North of y = 192 and standing means he is ashore.
        assertTrue(until(() -> Emu.intField(hero, "posY") >> 10 < 192 && Emu.intField(hero, "actionNo") == 0));
        Thread.sleep(300);
        // Still alive 300 ms after the jump.
        assertTrue(Emu.intField(hero, "health") > 0);
        assertEquals(0, Emu.intField(hero, "subState"));
    }

    /** The summit gate asks for story level 2, which the hermit gives when the main quest is handed in. */
    @Test
    public void jTheHermitTakesTheMainQuestAndOpensTheSummitGate() throws Exception {
        // Before the hermit, the gate gives the refusal the west exit gave.
        walk(240, 44, Emu.UP, 300);
        assertTrue(message("\u6211\u8fd8\u6709\u5176\u5b83\u4e8b\u8981\u505a\uff01"));
        walk(240, 130, Emu.UP, 400);
        Emu.press(canvas, Emu.FIRE);
        assertTrue(dialog("\u662f\u6751\u957f\u8ba9\u4f60\u6765\u7684\uff1f")); // the elder sent you?
        // Two presses go through the hermit's words and hand the main quest in.
        Emu.press(canvas, Emu.FIRE);
        Emu.press(canvas, Emu.FIRE);
        assertTrue(until(() -> Emu.intField(hero, "storyLevel") == 2));
    }

    /** Back in the village the quest giver still waits for the items (her script kept) and rewards them. */
    @Test
    public void kTheNorthExitLeadsBackAndTheCollectQuestIsRewarded() throws Exception {
        walk(420, 80, Emu.RIGHT, 500);
        assertTrue(arrive(0));
        // Slot 5 is the quest giver; her script index 2 is where she was before the level change.
        Object giver = actor(5);
        assertEquals(2, Emu.intField(Emu.field(giver, "scriptTrack").get(giver), "currentIndex"));
        assertEquals(true, Emu.field(giver, "questDone").get(giver));
        final int before = Emu.currency(hero)[0];
        walk(352, 60, Emu.DOWN, 400);
        Emu.press(canvas, Emu.FIRE);
        assertTrue(dialog("\u592a\u597d\u4e86\uff0c\u8fd9\u662f\u7ed9\u4f60\u7684\u8c22\u793c\uff01")); // wonderful, here is your reward!
        // The slot empties with the reward dialog; the gold comes after 5.
        assertNull(quest(1));
        Emu.press(canvas, Emu.FIRE);
        assertTrue(until(() -> Emu.currency(hero)[0] == before + 300));
    }

    /** With the log full a quest is refused; the next quest is taken once there is room. */
    @Test
    public void lAFullQuestLogRefusesTheNextQuest() throws Exception {
        Object[] log = (Object[]) Emu.field(hero, "quests").get(hero);
        // Fills slots 1 and 2 with slot 0's quest so the log is full.
        log[1] = log[0];
        log[2] = log[0];
        walk(240, 220, Emu.UP, 300);                // to the hunter
        Emu.press(canvas, Emu.FIRE);
        assertTrue(menu());
        Emu.press(canvas, Emu.FIRE);
        assertTrue(until(() -> "\u4efb\u52a1\u680f\u5df2\u6ee1\uff0c\u8bf7\u653e\u5f03\u6216\u5b8c\u6210\u5176\u5b83\u4efb\u52a1".equals(Emu.field(hero, "popupText").get(hero))));
        // The refused quest leaves the log as it was.
        assertEquals(log[0], log[1]);
        // Room is made again for the next test's quest.
        log[1] = null;
        log[2] = null;
    }

    /** "Fight" at the fighting master sends in his pupil; its fall is counted and rewarded. */
    @Test
    public void mTheFightChoiceSendsInAPupilWhoseFallIsRewarded() throws Exception {
        assertEquals("\u5207\u78cb", take(160, 140, Emu.UP, 1)); // sparring
        assertEquals("\u6218\u6597", ((String[]) Emu.get("GameScene", "menuItems"))[0]); // the item taken: fight
        Object pupil = null;
        // Searches upward from spriteCount, where spawned actors go, for the pupil, typeId 1.
        for (int slot = (Integer) Emu.get("GameScene", "spriteCount"); pupil == null; slot++) {  // among the spawned
            if (actor(slot) != null && Emu.intField(actor(slot), "typeId") == 1) {
                pupil = actor(slot);
            }
        }
        Emu.call(pupil, "takeDamage", 999, hero, 0, false);
        assertTrue(until(() -> Emu.field(quest(1), "done").get(quest(1)).equals(true)));
        final int before = Emu.currency(hero)[0];
        walk(160, 140, Emu.UP, 400);                // the level-up that its experience gave plays once he moves
        // Talking waits until the level-up is over and the actors move again.
        assertTrue(until(() -> Emu.field(hero, "leveledUp").get(hero).equals(false) && Emu.get("GameScene", "actorsFrozen").equals(false)));
        // The first walk went to the level-up, so he walks up again.
        walk(160, 140, Emu.UP, 400);
        Emu.press(canvas, Emu.FIRE);
        assertTrue(dialog("\u597d\u8eab\u624b\uff01")); // well fought!
        Emu.press(canvas, Emu.FIRE);
        // This reward is 100 gold.
        assertTrue(until(() -> Emu.currency(hero)[0] == before + 100));
    }

    /** 系统 → 回主菜单 → 新游戏 in the same run: no quest or mark of the last game is left, the elder's scene plays and his quest is taken again. */
    @Test
    public void nANewGameAfterTheMainMenuPlaysTheStoryAfresh() throws Exception {
        Emu.openTab(canvas, 4);
        // UP reaches item 3; the first 5 asks and the second answers yes.
        Emu.press(canvas, Emu.UP);
        Emu.press(canvas, Emu.FIRE);
        Emu.press(canvas, Emu.FIRE);
        assertTrue(Emu.reach(2, 5));
        Emu.press(canvas, Emu.FIRE);                // 新游戏: "load a save?" (dz saved one), no
        assertTrue(Emu.reach(16, 5));
        // RIGHT_SOFT answers no; state 27 then passes with key 0.
        Emu.press(canvas, Emu.RIGHT_SOFT);
        assertTrue(Emu.reach(27, 5));
        Emu.press(canvas, 48);
        Emu.throughLoading(canvas);
        assertNull(quest(0));
        // Nothing from the last game may survive the new game.
        assertNull(Emu.get("Clock", "doneTitle"));  // no quest of the last game listed as handed in
        assertEquals(false, Emu.field(actor(6), "hasNews").get(actor(6))); // no "!" over the elder from the hermit's word
        // The elder's scene and the prompt play again as in b and c.
        bTheEldersSceneShowsDialogueAndTheStoryCard();
        cTheTutorialPromptPassesWithItsKey();
        assertEquals("\u62dc\u8bbf\u9690\u58eb", take(400, 140, Emu.UP, 0)); // visit the hermit
    }

    /** A script's camera move towards the village's south-east corner ends where the map's edges stop the camera. */
    @Test
    public void oACameraMoveToTheMapsCornerEnds() throws Exception {
        Object script = Emu.get("GameScene", "taskScript");
        // 800, 300 lies past the map's edges; the move is called until it reports true.
        assertTrue(until(() -> (Boolean) Emu.call(script, "moveCamera", 800, 300)));
        Emu.call(canvas, "stopFollow");
    }
}
