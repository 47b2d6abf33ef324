package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The skill master north of the hero's start, the hunter's side quest, and
 * the in-game menu's skills, quests and system tabs, played from their keys.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SkillsQuestsSystemTest {

    /**
     * One game runs for the whole class, and the tests run in name order because each starts where
     * the last one left the hero, his gold and the menus.
     */
    private static Object canvas;
    private static Object hero;

    @BeforeClass
    public static void start() throws Exception {
        // Every test uses this game in play, so the splash, main menu and new game are gone
        // through once here.
        canvas = Emu.toPlay(Emu.toMainMenu(Emu.startGame()));
        hero = Emu.get("Actor", "player");
    }

    private static int level(int skill) throws Exception {
        // Indexed by skill id, as the asserts read it: id 0 is the skill learned first and id 2
        // the one refused.
        return ((int[]) Emu.field(hero, "skillLevel").get(hero))[skill];
    }

    private static Object[] quests() throws Exception {
        return (Object[]) Emu.field(hero, "quests").get(hero);
    }

    private static Object clock(String field) throws Exception {
        return Emu.get("Clock", field);
    }

    /** Puts the hero beside the NPC at (x, y) and, once that NPC is in reach, talks to it with 5: its menu opens. */
    private static void talkTo(int x, int y) throws Exception {
        // Positions carry 10 fractional bits, so pixel 208 is stored as 208 << 10 = 212992.
        Emu.field(hero, "posX").setInt(hero, x << 10);
        // Addition binds tighter than the shift, so this is (y + 14) << 10: 14 pixels below the
        // NPC, e.g. 110 << 10 for y = 96.
        Emu.field(hero, "posY").setInt(hero, y + 14 << 10);
        Object npc = null;
        // Waits up to 50 × 20 ms = 1 s for the hero's contact to be the NPC at x; a 5 pressed
        // earlier would reach no one or another NPC.
        for (int i = 0; i < 50 && (npc == null || Emu.intField(npc, "posX") != x << 10); i++) {
            Thread.sleep(20);
            npc = Emu.field(hero, "contact").get(hero);
        }
        Emu.press(canvas, Emu.FIRE);
        assertTrue((Boolean) Emu.get("GameScene", "showingMenu"));
    }

    /** At the master a new hero learns 连斩 for 50 gold; 冲刺斩, asking 3 strength, is refused; the tab shows 连斩 at level 1. */
    @Test
    public void aASkillLearnedAtTheMasterShowsInTheSkillsTab() throws Exception {
        talkTo(208, 96);
        // The first menu item opens the master, state 28.
        Emu.press(canvas, Emu.FIRE);
        assertTrue("the skill master", Emu.reach(28, 5));
        // Read after the master opens, so only the learning changes it.
        int gold = Emu.currency(hero)[0];
        Emu.press(canvas, Emu.FIRE);
        // The first 5 only asks; the second confirms and spends the gold.
        assertEquals("asks first", 1, clock("skillState"));
        Emu.press(canvas, Emu.FIRE);
        assertEquals(1, level(0));
        assertEquals(gold - 50, Emu.currency(hero)[0]);
        // 20 after the skill is learned, against 10 for the refusal below.
        assertEquals(20, clock("skillMessage"));

        Emu.press(canvas, Emu.DOWN);
        Emu.press(canvas, Emu.FIRE);
        assertEquals(2, clock("skillId"));
        assertEquals("refused", 10, clock("skillMessage"));
        assertEquals(0, level(2));
        // The refusal costs nothing.
        assertEquals(gold - 50, Emu.currency(hero)[0]);

        // The first RIGHT_SOFT leaves the master for play (state 8), where the NPC menu is still
        // open; the second closes it.
        Emu.press(canvas, Emu.RIGHT_SOFT);
        assertTrue(Emu.reach(8, 5));
        Emu.press(canvas, Emu.RIGHT_SOFT);
        assertFalse((Boolean) Emu.get("GameScene", "showingMenu"));
        Emu.openTab(canvas, 2);
        // Gives the tab time to count the learned skills.
        Thread.sleep(200);
        assertEquals("one skill learned", 1, ((int[]) clock("skillTabSizes"))[0]);
        assertEquals(0, clock("skillId"));
        // 5 on a skill in the tab must not teach it again.
        Emu.press(canvas, Emu.FIRE);
        assertEquals("the tab does not teach", 1, level(0));
        Emu.closeTab(canvas);
    }

    /** The hunter's quest shows in the quests tab; the main quest cannot be given up, the side quest can. */
    @Test
    public void bAnAcceptedQuestShowsInTheQuestsTabAndIsGivenUp() throws Exception {
        talkTo(240, 176);
        Emu.press(canvas, Emu.FIRE);
        // Waits up to 1 s for the accepted quest to land in slot 1; slot 0 is the main quest's.
        for (int i = 0; i < 50 && quests()[1] == null; i++) {
            Thread.sleep(20);
        }
        Object quest = quests()[1];
        assertNotNull("accepted", quest);
        assertEquals("\u6e05\u9664\u5996\u602a", Emu.field(quest, "title").get(quest));
        // Slot 0 is filled without the elder so the tab lists a main quest; it is cleared again at
        // the end of this test.
        quests()[0] = quest;  // the same quest as the main one too
        Emu.openTab(canvas, 3);
        assertEquals(0, clock("questCursor"));
        // 5 then LEFT_SOFT asks to give up the quest under the cursor; on the main quest this
        // gives mode 2, not the question of mode 3.
        Emu.press(canvas, Emu.FIRE);
        Emu.press(canvas, Emu.LEFT_SOFT);
        assertEquals("the main quest cannot be given up", 2, clock("questMode"));
        // Leaves the refusal before the cursor moves.
        Emu.press(canvas, Emu.RIGHT_SOFT);
        Emu.press(canvas, Emu.DOWN);
        assertEquals("the side quest under the cursor", 1, clock("questCursor"));
        Emu.press(canvas, Emu.FIRE);
        Emu.press(canvas, Emu.LEFT_SOFT);
        assertEquals(3, clock("questMode"));
        // The second LEFT_SOFT answers the question.
        Emu.press(canvas, Emu.LEFT_SOFT);
        assertNull("given up", quests()[1]);
        // Only the slot under the cursor is emptied, though slot 0 holds the same object.
        assertEquals(quest, quests()[0]);
        // With its row gone the cursor goes back to the top.
        assertEquals(0, clock("questCursor"));
        Emu.closeTab(canvas);
        // Leaves the main quest slot empty as a new hero has it.
        quests()[0] = null;
    }

    /** The system tab's help pages go back to their first page. */
    @Test
    public void cTheSystemTabShowsTheHelp() throws Exception {
        Emu.openTab(canvas, 4);
        // Two DOWNs from the top reach the help item; subMode 1 is its pages.
        Emu.press(canvas, Emu.DOWN);
        Emu.press(canvas, Emu.DOWN);
        Emu.press(canvas, Emu.FIRE);
        assertEquals(1, Emu.get("GameScreen", "subMode"));
        Emu.press(canvas, Emu.RIGHT);
        assertEquals(2, Emu.get("GameScreen", "pageNumber"));
        // Leaving the help puts the page back to 1.
        Emu.press(canvas, Emu.RIGHT_SOFT);
        assertEquals("back on the menu", 1, clock("systemMode"));
        assertEquals(1, Emu.get("GameScreen", "pageNumber"));
        Emu.closeTab(canvas);
    }

    /** Back to the main menu: the question is cancelled once, then answered. */
    @Test
    public void eTheSystemTabGoesBackToTheMainMenu() throws Exception {
        Emu.openTab(canvas, 4);
        // Named to sort last, since going to the main menu ends the play the other tests need; one
        // UP brings the cursor to item 3.
        Emu.press(canvas, Emu.UP);
        assertEquals(3, clock("systemCursor"));
        Emu.press(canvas, Emu.FIRE);
        assertEquals(5, clock("systemMode"));
        // RIGHT_SOFT cancels the question of mode 5 and stays in the tab.
        Emu.press(canvas, Emu.RIGHT_SOFT);
        assertEquals(1, clock("systemMode"));
        // The item is chosen again and the question answered yes; state 2 is the main menu.
        Emu.press(canvas, Emu.FIRE);
        Emu.press(canvas, Emu.FIRE);
        assertTrue("the main menu", Emu.reach(2, 5));
    }
}
