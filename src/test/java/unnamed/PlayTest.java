package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Play in area 0, from the phone's keys: moving, the sword, the skill bar,
 * potions, enemies and loot, levelling up and death. The hero is put next to
 * what each test needs; skills a new hero learns at the master are set learned.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {

    /** MIDP key codes of the keys 1, 3, 7, 9, * and #. */
    static final int K1 = 49, K3 = 51, K7 = 55, K9 = 57, STAR = 42, POUND = 35;

    private static Object canvas;
    private static Object hero;

    @BeforeClass
    public static void start() throws Exception {
        canvas = Emu.toPlay(Emu.toMainMenu(Emu.startGame()));
        hero = Emu.get("Actor", "player");
    }

    interface Check {
        boolean holds() throws Exception;
    }

    /** Waits up to ms for the check to hold; whether it did. */
    static boolean until(int ms, Check check) throws Exception {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(20)) {
            if (check.holds()) {
                return true;
            }
        }
        return check.holds();
    }

    static int get(Object actor, String field) throws Exception {
        return Emu.intField(actor, field);
    }

    static void set(Object actor, String field, Object value) throws Exception {
        Emu.field(actor, field).set(actor, value);
    }

    static int hero(String field) throws Exception {
        return get(hero, field);
    }

    /** The first actor of the type in the scene's slots. */
    static Object actor(int type) throws Exception {
        for (Object actor : (Object[]) Emu.get("GameScene", "spriteSlots")) {
            if (actor != null && get(actor, "typeId") == type) {
                return actor;
            }
        }
        return null;
    }

    /** Puts the hero, standing, at (x, y) px. */
    static void place(int x, int y) throws Exception {
        until(1000, () -> hero("action2") == 0);
        set(hero, "posX", x << 10);
        set(hero, "posY", y << 10);
        Thread.sleep(100);
    }

    /** Puts the hero dx px beside the actor, facing it. */
    static void beside(Object actor, int dx) throws Exception {
        place((get(actor, "posX") >> 10) + dx, get(actor, "posY") >> 10);
        hold(dx < 0 ? Emu.RIGHT : Emu.LEFT, 20);
    }

    /** Holds the key down for ms. */
    static void hold(int key, int ms) throws Exception {
        Emu.call(canvas, "keyPressed", key);
        Thread.sleep(ms);
        Emu.call(canvas, "keyReleased", key);
    }

    /** Presses 5 (held for two frames) once the hero's move is the one given. */
    static void strikeIn(int move) throws Exception {
        assertTrue(until(1500, () -> hero("action2") == move));
        hold(Emu.FIRE, 160);
    }

    static void learn(int... skills) throws Exception {
        boolean[] learned = (boolean[]) Emu.field(hero, "learned").get(hero);
        for (int skill : skills) {
            learned[skill] = true;
        }
        set(hero, "animTimer", hero("maxHp2"));
    }

    static String popup() throws Exception {
        return (String) Emu.field(hero, "popupText").get(hero);
    }

    /** Walking, running on a second tap, and the sloped corners and stairs that steer him. */
    @Test
    public void a1WalksRunsAndFollowsSlopesAndStairs() throws Exception {
        place(240, 380);
        hold(Emu.RIGHT, 400);
        assertTrue(hero("posX") >> 10 > 260);
        hold(Emu.LEFT, 150);
        Thread.sleep(60);
        Emu.call(canvas, "keyPressed", Emu.LEFT);
        assertTrue(until(500, () -> hero("action2") == 11));
        Emu.call(canvas, "keyReleased", Emu.LEFT);
        place(496, 186);                // beside the rock's bottom-right corner: left slides him down
        hold(Emu.LEFT, 500);
        assertTrue(hero("posY") >> 10 > 190);
        place(508, 296);                // below the stairs' left edge: up steps him onto their line
        hold(Emu.UP, 800);
        assertTrue(hero("posX") >> 10 > 508);
        assertTrue(hero("posY") >> 10 < 296);
    }

    /** 1 jumps (over the pit), 1 again in the jump strikes from the air for 15 spirit. */
    @Test
    public void a2JumpsOverThePitAndStrikesFromTheAir() throws Exception {
        place(481, 420);
        hold(Emu.RIGHT, 20);
        hold(K1, 100);
        assertTrue(until(1500, () -> hero("action2") == 0));
        assertTrue(hero("posX") >> 10 > 512);
        assertEquals(100, hero("spare"));
        int spirit = hero("animTimer");
        hold(K1, 100);
        hold(K1, 100);
        assertTrue(until(500, () -> hero("action2") == 22));
        assertEquals(spirit - 15, hero("animTimer"));
    }
}
