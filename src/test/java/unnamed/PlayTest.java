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

    /**
     * The tests share one game and run in name order, so each starts where the previous one left
     * the hero and the scene. e1 and e2 run before e3, and e0Enemies runs before e0b.
     */
    @BeforeClass
    public static void start() throws Exception {
        canvas = Emu.toPlay(Emu.toMainMenu(Emu.startGame()));
        hero = Emu.get("Actor", "player");
        set(hero, "spiritRegen", 0);          // no spirit comes back by itself: the tests count what moves spend
        set(hero, "expNeeded", 1 << 20); // and no kill levels him up but f1's
    }

    interface Check {
        boolean holds() throws Exception;
    }

    /** Waits up to ms (twice that: a loaded machine draws fewer frames) for the check to hold; whether it did. */
    static boolean until(int ms, Check check) throws Exception {
        // Polls every 20 ms for up to twice ms, so until(500, …) may wait a full second.
        for (long end = System.currentTimeMillis() + 2 * ms; System.currentTimeMillis() < end; Thread.sleep(20)) {
            if (check.holds()) {
                return true;
            }
        }
        // One last check after the deadline, so a check that comes true during the final sleep
        // still passes.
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
            // Slots may be null. The first match in slot order wins, so a later actor of the same
            // type is never returned.
            if (actor != null && get(actor, "typeId") == type) {
                return actor;
            }
        }
        return null;
    }

    /** Directions: Actor.direction's left and right. */
    static final int WEST = Integer.MIN_VALUE, EAST = 0;

    /** Puts the hero, standing, at (x, y) px facing the direction, with no experience yet. */
    static void place(int x, int y, int direction) throws Exception {
        // Positions are in 1/1024 px, so 240 px is 240 << 10 = 245760. In x - 120 << 10 the
        // difference is shifted, because - binds tighter than <<. The wait's result is ignored:
        // after 2 s the fields are set anyway.
        until(1000, () -> hero("actionNo") == 0);
        set(hero, "experience", 0);
        set(hero, "posX", x << 10);
        set(hero, "posY", y << 10);
        set(hero, "direction", direction);
        set(canvas, "cameraX", x - 120 << 10);  // the camera there at once, not 20 px a frame
        set(canvas, "cameraY", y - 150 << 10);
        // Lets a few frames pass so the game reads the new position before the next key.
        Thread.sleep(100);
    }

    /** Puts the hero dx px beside the enemy, facing it, while it stands for 3 s (Unit's state 7). */
    static void beside(Object enemy, int dx) throws Exception {
        // Action 0 in its own direction makes it stand as it faced. Zero steps keep it from
        // drifting while state 7 holds it.
        Emu.call(enemy, "setAction", 0, get(enemy, "direction"));
        set(enemy, "subState", 7);
        set(enemy, "timer", 40);
        set(enemy, "stepX", 0);
        set(enemy, "stepY", 0);
        // A negative dx puts the hero west of it, so he faces east toward it, and the other way
        // round.
        place((get(enemy, "posX") >> 10) + dx, get(enemy, "posY") >> 10, dx < 0 ? EAST : WEST);
    }

    /** Walks on the arrow key and taps it again in the stride: he runs on (Hero's move 11). */
    static void run(int key) throws Exception {
        // The second tap must come inside the stride the first began; the 150, 60 and 100 ms
        // timing keeps it there.
        hold(key, 150);
        Thread.sleep(60);
        hold(key, 100);
        assertTrue(until(500, () -> hero("actionNo") == 11));
    }

    /** Holds the key down for ms. */
    static void hold(int key, int ms) throws Exception {
        Emu.call(canvas, "keyPressed", key);
        Thread.sleep(ms);
        Emu.call(canvas, "keyReleased", key);
    }

    /** Holds 5 down until the hero strikes (or starts to charge, once he has learned to), then lets it go. */
    static void strike() throws Exception {
        // Releasing as soon as move 2 or 12 shows keeps a held key from going on to a full charge.
        Emu.call(canvas, "keyPressed", Emu.FIRE);
        until(1000, () -> hero("actionNo") == 2 || hero("actionNo") == 12);
        Emu.call(canvas, "keyReleased", Emu.FIRE);
    }

    /** Taps 5 early in the hero's move given: the key waits in the canvas's queue for his next frame. */
    static void strikeIn(int move) throws Exception {
        // frame < 2 taps early in the move, so the queued key is read on his next frame.
        assertTrue(until(1500, () -> hero("actionNo") == move && hero("frame") < 2));
        hold(Emu.FIRE, 30);
    }

    static void learn(int... skills) throws Exception {
        // Field.get returns the hero's own array, so marking it teaches the skills. Spirit is then
        // filled, so each test's costs start from maxSpirit.
        boolean[] learned = (boolean[]) Emu.field(hero, "learned").get(hero);
        for (int skill : skills) {
            learned[skill] = true;
        }
        set(hero, "spirit", hero("maxSpirit"));
    }

    /** Presses 7 until the skill bar's cursor is on the skill, then 9 to cast it. */
    static void cast(int skill) throws Exception {
        int[] bar = (int[]) Emu.field(hero, "skillBar").get(hero);
        // At most 6 presses of 7; a selectedSkill below 0 means no cursor yet. The assertion after
        // it fails if the skill is not on the bar.
        for (int i = 0; i < 6 && (hero("selectedSkill") < 0 || bar[hero("selectedSkill")] != skill); i++) {
            hold(K7, 100);
        }
        assertEquals(skill, bar[hero("selectedSkill")]);
        set(hero, "popupText", "");
        // popupText was just cleared, so the text read after this press is this cast's message
        // alone.
        hold(K9, 100);
        Thread.sleep(100);
    }

    /** The gunpowder, trap and fuse charges (GameActor type 48) lying in the scene. */
    static int charges() throws Exception {
        int n = 0;
        for (Object actor : (Object[]) Emu.get("GameScene", "spriteSlots")) {
            // Only effectKind 7 and up count; other type 48 actors are left out.
            n += actor != null && get(actor, "typeId") == 48 && get(actor, "effectKind") >= 7 ? 1 : 0;
        }
        return n;
    }

    /** The enemy decides again now (Unit's state 2 with its timer out) with the hero dx px beside it. */
    static void rouse(Object enemy, int dx) throws Exception {
        // beside parks it in state 7 first; the fields below then send it to decide on its next
        // frame.
        beside(enemy, dx);
        set(enemy, "subState", 2);
        set(enemy, "timer", 0);
        set(enemy, "engaged", false);
    }

    /** Strikes the jar or creature from 20 px to its left, while it keeps still (Actor's state 0, bumped). */
    static void strike(Object actor) throws Exception {
        set(actor, "state", 0);
        set(actor, "timer", 100);
        set(actor, "bumped", 1);
        place((get(actor, "posX") >> 10) - 20, get(actor, "posY") >> 10, EAST);
        strike();
        // The result is not asserted: e2 relies on a stroke with no gem leaving the jar whole.
        until(400, () -> get(actor, "state") == 4);
    }

    /** Brings the enemy to a quiet place, (160, 440), away from the villager, whom 5 would talk to. */
    static Object fetch(Object enemy) throws Exception {
        set(enemy, "posX", 160 << 10);
        set(enemy, "posY", 440 << 10);
        return enemy;
    }

    /** Strikes the enemy from beside it until a stroke lands (an enemy may parry one). */
    static void hit(Object enemy) throws Exception {
        int health = get(enemy, "health");
        // Up to 4 tries, each from 20 px west, stopping as soon as health drops.
        for (int i = 0; i < 4 && get(enemy, "health") == health; i++) {
            beside(enemy, -20);
            strike();
            until(1000, () -> get(enemy, "health") < health);
        }
        assertTrue("health " + get(enemy, "health") + ", state " + get(enemy, "subState"), get(enemy, "health") < health);
    }

    /** Strikes the enemy, left with a stroke's worth of health, until it falls. */
    static void strikeDown(Object enemy) throws Exception {
        hit(enemy);
        // Only one landed stroke is dealt, so callers first set health to a stroke's worth (1 or 8
        // here).
        assertTrue(get(enemy, "health") <= 0);
    }

    /** The shooter's bolts (GameActor type 26 flying with ActorBase.spawnMagic's effectKind 6). */
    static int bolts() throws Exception {
        int n = 0;
        for (Object actor : (Object[]) Emu.get("GameScene", "spriteSlots")) {
            n += actor != null && get(actor, "typeId") == 26 && get(actor, "effectKind") == 6 ? 1 : 0;
        }
        return n;
    }

    static String popup() throws Exception {
        return (String) Emu.field(hero, "popupText").get(hero);
    }

    /** Walking, running on a second tap, and the sloped corners and the brown block that steer him. */
    @Test
    public void a1WalksRunsAndIsSteeredBySlopesAndTheBrownBlock() throws Exception {
        place(240, 380, EAST);
        hold(Emu.RIGHT, 400);
        assertTrue(hero("posX") >> 10 > 260);
        run(Emu.LEFT);
        place(496, 186, WEST);          // beside the rock's bottom-right corner: left slides him down
        hold(Emu.LEFT, 500);
        assertTrue(hero("posY") >> 10 > 190);
        place(508, 296, WEST);          // below the block's left corner: up stops him at its face and pushes him right
        hold(Emu.UP, 800);
        assertTrue(hero("posX") >> 10 > 508);
        assertTrue(hero("posY") >> 10 < 296);
    }

    /** 1 jumps (over the pit); 1 again in the jump strikes from the air for 15 spirit; 1 while running leaps. */
    @Test
    public void a2JumpsOverThePitAndStrikesFromTheAir() throws Exception {
        place(481, 420, EAST);
        hold(K1, 100);
        assertTrue(until(500, () -> hero("actionNo") == 20));
        assertTrue(until(1500, () -> hero("actionNo") == 0));
        // Ending past x 512 from 481 means the jump carried him over the pit.
        assertTrue(hero("posX") >> 10 > 512);
        assertTrue("over the pit, not in it", hero("health") > 0); // a wandering enemy may graze him
        int spirit = hero("spirit");
        hold(K1, 100);
        // The first 1 jumps again; the second, in the air, is the air strike (move 22).
        hold(K1, 100);
        assertTrue(until(500, () -> hero("actionNo") == 22));
        assertEquals(spirit - 15, hero("spirit"));
        place(100, 440, EAST);
        run(Emu.RIGHT);
        // A 30 ms tap while running (move 11) leaps (move 21) rather than jumps.
        hold(K1, 30);
        assertTrue(until(500, () -> hero("actionNo") == 21));
    }

    /** An NPC or enemy with no shadow (the stage had none left for it) stands as any other: the camera follows the hero. */
    @Test
    public void a3ActorsWithoutAShadowLetTheCameraFollow() throws Exception {
        Object villager = actor(11), enemy = actor(1);
        // Kept so the shadows can be put back and later tests see both actors as they were.
        Object shadow = Emu.field(villager, "shadow").get(villager), enemyShadow = Emu.field(enemy, "shadow").get(enemy);
        set(villager, "shadow", null);
        set(enemy, "shadow", null);
        place(240, 380, EAST);
        hold(Emu.RIGHT, 400);
        // 240 - 120 << 10 = 122880 is where place set the camera; any larger value means it
        // followed him east.
        assertTrue(until(500, () -> get(canvas, "cameraX") > 240 - 120 << 10));
        set(villager, "shadow", shadow);
        set(enemy, "shadow", enemyShadow);
    }

    /** 5 strikes; 5 again in the stroke chains the second and the third (skills 0 and 1), for 2 and 3 spirit. */
    @Test
    public void b1ChainsTheCombo() throws Exception {
        learn(0, 1);
        place(100, 440, EAST);
        int spirit = hero("spirit");
        strike();
        strikeIn(2);
        strikeIn(3);
        assertTrue(until(1500, () -> hero("actionNo") == 4));
        // At least the 2 + 3 spirit of the two chained strokes.
        assertTrue(hero("spirit") <= spirit - 5);
    }

    /** After the third stroke, 5 held powers up (skill 5) and its release deals the finisher with a flash. */
    @Test
    public void b2HoldsTheFinisherAfterTheCombo() throws Exception {
        learn(5);
        place(100, 440, EAST);
        strike();
        strikeIn(2);
        strikeIn(3);
        strikeIn(4);
        assertTrue(until(1500, () -> hero("actionNo") == 13));
        int spirit = hero("spirit");
        Emu.call(canvas, "keyPressed", Emu.FIRE);
        assertTrue(until(1500, () -> hero("actionNo") == 14));
        Emu.call(canvas, "keyReleased", Emu.FIRE);
        // Read straight after the release with no wait, so the release itself must switch the
        // move.
        assertEquals(5, hero("actionNo"));
        assertEquals(spirit - 10, hero("spirit"));
    }

    /** 5 while running dashes into a strike (skill 2, 5 spirit). */
    @Test
    public void b3DashesWhileRunning() throws Exception {
        learn(2);
        place(100, 440, EAST);
        int spirit = hero("spirit");
        run(Emu.RIGHT);
        hold(Emu.FIRE, 30);
        assertTrue(until(500, () -> hero("actionNo") == 6));
        assertEquals(spirit - 5, hero("spirit"));
    }

    /** 5 held charges (skill 14) until the gauge is full; released then, a charged slash. */
    @Test
    public void b4ChargesAHeldStroke() throws Exception {
        learn(14);
        place(240, 380, EAST);
        int spirit = hero("spirit");
        Emu.call(canvas, "keyPressed", Emu.FIRE);
        assertTrue(until(1000, () -> hero("actionNo") == 8));
        assertTrue(until(3000, () -> hero("rage") == 16));
        Emu.call(canvas, "keyReleased", Emu.FIRE);
        assertEquals(7, hero("actionNo"));
        assertEquals(spirit - 10, hero("spirit"));
    }

    /** 3 steps back out of the way (skill 24, 5 spirit). */
    @Test
    public void b5StepsBackOn3() throws Exception {
        learn(24);
        place(240, 380, EAST);
        int spirit = hero("spirit");
        Emu.call(canvas, "keyPressed", K3);
        assertTrue(until(500, () -> hero("actionNo") == 9));
        Emu.call(canvas, "keyReleased", K3);
        assertTrue(until(1000, () -> hero("actionNo") == 0));
        // Stepping back from 240 facing east leaves him west of where he began.
        assertTrue(hero("posX") >> 10 < 240);
        assertEquals(spirit - 5, hero("spirit"));
    }

    /** 7 picks the buff (skill 8) on the bar, 9 casts it: attack up for 210 frames; at once again, still cooling down. */
    @Test
    public void c1CastsTheWarGodBuff() throws Exception {
        learn(8);
        int attack = hero("attackPower");
        int spirit = hero("spirit");
        cast(8);
        // Above 190 of its 210 frames, allowing for frames passed since the cast.
        assertTrue(((int[]) Emu.field(hero, "durations").get(hero))[8] > 190);
        // Integer arithmetic: an attack of 25 becomes 25 * 11 / 10 = 27.
        assertEquals(attack * 11 / 10, hero("attackPower"));
        assertEquals(spirit - 10, hero("spirit"));
        assertEquals("\u6b66\u795e\u6280\u80fd\uff0c\u653b\u51fb\u529b\u63d0\u5347", popup()); // war-god skill, attack up
        cast(8);
        assertEquals("\u51b7\u5374\u65f6\u95f4\u672a\u5230", popup());  // still cooling down
        set(hero, "spirit", 0);
        // Long enough for the cooldown to pass, so the refusal that follows comes from spirit 0.
        Thread.sleep(1300);
        cast(8);
        assertEquals("\u5143\u795e\u503c\u4e0d\u8db3", popup());       // not enough spirit
    }

    /** The drain buff (skill 21) turns a quarter of the damage the hero deals into health. */
    @Test
    public void c2DrainsHealthFromStrokes() throws Exception {
        learn(21);
        cast(21);
        // Over 400 frames, long enough for the strokes that follow.
        assertTrue(((int[]) Emu.field(hero, "durations").get(hero))[21] > 400);
        set(hero, "health", 50);
        int knockback = hero("knockback");
        set(hero, "knockback", 2000);   // past Unit's parry roll (0-99 less knockback / 20): no parry, no counter to hurt him
        Object enemy = fetch(actor(3));
        hit(enemy);
        set(hero, "knockback", knockback);
        assertEquals(16, get(enemy, "actionNo"));                        // it flinches
        assertTrue(hero("health") > 50);
    }

    /** Gunpowder (skill 26) lies 30 px ahead and blows up the enemy that comes to it; without any, too few. */
    @Test
    public void c3KillsAnEnemyWithGunpowder() throws Exception {
        learn(26);
        Emu.call(hero, "addItem", 3, 3, 1);
        Object enemy = fetch(actor(3));
        // From 38 px west of the enemy, powder laid 30 px ahead lies 8 px from it.
        beside(enemy, -38);
        cast(26);
        assertEquals(0, Emu.call(hero, "countItems", 3, 3));
        assertTrue(until(1000, () -> get(enemy, "health") <= 0));
        assertTrue(until(3000, () -> get(enemy, "subState") == 15));    // its body lies
        // No gunpowder is left, so this cast is refused.
        cast(26);
        assertEquals("\u6570\u91cf\u4e0d\u591f", popup());              // not enough items
    }

    /** The fuse charge (skill 31) waits where it lies until 9 again sets it off; the trap (skill 32) catches. */
    @Test
    public void c4LaysAFuseChargeAndATrap() throws Exception {
        learn(31, 32);
        Emu.call(hero, "addItem", 3, 5, 1);
        Emu.call(hero, "addItem", 3, 4, 1);
        place(100, 440, EAST);          // out of the enemies' way
        // Counted first, because charges may already lie in the scene.
        int lying = charges();
        cast(31);
        assertEquals(lying + 1, charges());
        // After the fuse charge is laid canSelect is true, and the second 9 sets it off rather
        // than laying another.
        assertEquals(true, Emu.get("GameActor", "canSelect"));
        cast(31);
        assertTrue(until(500, () -> charges() == lying));
        cast(32);
        assertEquals(1, hero("trapCount"));
        assertEquals(0, Emu.call(hero, "countItems", 3, 4));
    }

    /** * drinks a health tonic (+70), # a spirit one (+80); refused while cooling down, when full and when none are left. */
    @Test
    public void d1DrinksPotions() throws Exception {
        java.util.Arrays.fill(Emu.bag(hero), 0L);
        Emu.call(hero, "addItem", 3, 0, 1);
        Emu.call(hero, "addItem", 3, 2, 1);
        place(100, 440, EAST);
        set(hero, "health", 20);
        hold(STAR, 100);
        // 20 + 70 = 90.
        assertTrue(until(500, () -> hero("health") == 90));
        assertEquals(0, Emu.call(hero, "countItems", 3, 0));
        hold(STAR, 100);
        assertEquals("\u51b7\u5374\u65f6\u95f4\u672a\u5230", popup());       // still cooling down
        // The cooldown is waited out, so the next refusal is for the empty stock.
        assertTrue(until(2000, () -> hero("herbCooldown") <= 0));
        hold(STAR, 100);
        assertEquals("\u6ecb\u8865\u836f\u5242\u6570\u91cf\u4e0d\u8db3", popup()); // too few health tonics
        set(hero, "health", hero("maxHealth"));
        hold(STAR, 100);
        assertEquals("\u751f\u547d\u503c\u5df2\u6ee1", popup());              // health full
        set(hero, "spirit", 0);
        hold(POUND, 100);
        // A spirit tonic gives 80, capped at maxSpirit.
        assertTrue(until(500, () -> hero("spirit") == Math.min(80, hero("maxSpirit"))));
        assertEquals(0, Emu.call(hero, "countItems", 3, 2));
    }

    /**
     * Enemies judge the hero's distance in pixels: from 75 px one closes in to a ring of 60 px, from 200 px one
     * goes home, and a bolt falling at him from 100 px above and 150 px west flies east, 1.5 px down for each.
     */
    @Test
    public void e0EnemiesJudgeTheHerosDistance() throws Exception {
        Object enemy = fetch(actor(1));
        // From 75 px east it closes to the 60 px ring, so its target lies 60 px west of the hero,
        // 15 px from where it stood.
        rouse(enemy, 75);
        assertTrue(until(500, () -> get(enemy, "subState") == 9));
        assertEquals(60 << 10, hero("posX") - get(enemy, "targetX"));
        // At 200 px it turns home when its timer next runs out.
        beside(enemy, 200);
        set(enemy, "timer", 0);
        assertTrue(until(500, () -> (Boolean) Emu.field(enemy, "returningHome").get(enemy)));
        place(310, 440, EAST);
        set(fetch(enemy), "posY", 340 << 10);
        Emu.call(enemy, "spawnMagic", 24);
        Object bolt = null;
        for (Object actor : (Object[]) Emu.get("GameScene", "spriteSlots")) {
            // The last bolt of effect 24 in slot order is taken.
            bolt = actor != null && get(actor, "typeId") == 26 && get(actor, "effectKind") == 24 ? actor : bolt;
        }
        // 20480 is 20 px in 1/1024 px. Scaled by 150 / 100 it gives 30720, which is 30 px east,
        // with a tolerance of 2048 (2 px).
        assertEquals(150 * 20480 / 100, get(bolt, "velocityX"), 2048);
        // Removed so it does not fly on into later tests.
        Emu.call(bolt, "removeFromStage");
        set(enemy, "posX", get(enemy, "startX"));   // back east, out of the later tests' way
        set(enemy, "posY", get(enemy, "startY"));
    }

    /** An enemy that walks into the hero stops there: it is not thrown back the other way, on through the wall. */
    @Test
    public void e0bAnEnemyWalkingIntoTheHeroStopsThere() throws Exception {
        Object enemy = actor(1);
        // A dx of 0 puts the hero on the enemy's own spot, facing west.
        beside(enemy, 0);               // the hero on it
        int x = get(enemy, "posX");
        set(enemy, "timer", 20);        // walking west for 20 frames
        set(enemy, "stepX", -get(enemy, "speedScale"));
        Emu.call(enemy, "setAction", 1, WEST);
        set(enemy, "subState", 9);
        // Half a second of walking into him; had it been pushed back east, posX would exceed x.
        Thread.sleep(500);
        assertTrue(get(enemy, "posX") <= x);
    }

    /** An enemy beyond reach comes for the hero, strikes him, and shoots a bolt that hurts him from nearer. */
    @Test
    public void e3EnemiesChaseStrikeAndShoot() throws Exception {
        place(760, 160, EAST);          // the east half: its enemies come in with the camera
        // Up to 2 s for the shooter (type 19) to appear as the camera reaches the east half.
        assertTrue(until(1000, () -> actor(19) != null));
        Object shooter = actor(19);
        rouse(shooter, -70);
        // The hero starts 70 px west of it, so a gap under 70 px means it came for him.
        assertTrue(until(1500, () -> get(shooter, "posX") - hero("posX") < 70 << 10));
        beside(shooter, -20);           // within its reach it strikes when it next decides, not by a roll: now
        set(shooter, "timer", 0);
        set(hero, "health", 100);
        // Health was reset to 100, so any loss is its blow.
        assertTrue(until(1500, () -> hero("health") < 100));
        // From 45 px it shoots.
        rouse(shooter, -45);
        assertTrue(until(1500, () -> bolts() > 0));
        set(hero, "health", 100);
        assertTrue(until(1500, () -> hero("health") < 100));
    }

    /** The charger lunges (its action 3); it and the boss are elites, whose name and health bar the HUD shows. */
    @Test
    public void e4TheChargerLungesAndEliteBarsShow() throws Exception {
        Object charger = actor(7);
        rouse(charger, -45);
        assertTrue(until(2000, () -> get(charger, "actionNo") == 3));
        // A lunging elite becomes the HUD's focus unit.
        assertEquals(charger, Emu.get("GameScene", "focusUnit"));
        set(charger, "health", 1);
        set(hero, "health", 100);
        strikeDown(charger);
        // Once the charger falls, the focus passes to the boss, type 33.
        assertTrue(until(4000, () -> Emu.get("GameScene", "focusUnit") == actor(33)));
    }

    /** The sword kills an enemy: gold and experience at once, an item for 5 beside its body. */
    @Test
    public void e5KillsAnEnemyForGoldAndLoot() throws Exception {
        Object shooter = actor(19);
        set(shooter, "health", 8);
        int gold = Emu.currency(hero)[0];
        // With health 8, one stroke kills.
        strikeDown(shooter);
        assertTrue(until(3000, () -> get(shooter, "subState") == 15));
        // The kill pays 10 gold. place zeroed the experience, so 100 is this kill's alone.
        assertEquals(gold + 10, Emu.currency(hero)[0]);
        assertEquals(100, hero("experience"));
        long[] bag = Emu.bag(hero);
        // Emptied so the loot lands in slot 0.
        java.util.Arrays.fill(bag, 0L);
        assertTrue(until(1000, () -> hero("subState") == 2));
        strike();
        assertTrue(until(1000, () -> bag[0] != 0));
        // The popup names the item by the kind read from bag slot 0.
        String name = (String) Emu.call("Clock", "itemName", 0, Emu.call(hero, "extractField", 0, bag[0]));
        assertEquals("\u83b7\u5f97\u3010" + name + "\u00d71\u3011", popup()); // got [the material x1]
    }

    /** A struck chest opens: a tonic or an item in the bag. */
    @Test
    public void e1OpensAChest() throws Exception {
        long[] bag = Emu.bag(hero);
        java.util.Arrays.fill(bag, 0L);
        Object chest = actor(30);
        place((get(chest, "posX") >> 10) - 20, get(chest, "posY") >> 10, EAST);
        strike();
        assertTrue(until(1000, () -> bag[0] != 0));
    }

    /**
     * The spirit jar and the health creature break open when the hero's stroke rolls, on the gems of his
     * weapon, their effect (Clock.rollCharm: 2 the jar's, 0 the creature's), and leave an orb of 80 spirit
     * or 70 health. With no gem a stroke does nothing to them.
     */
    @Test
    public void e2BreaksJarsForOrbs() throws Exception {
        Object jar = actor(46);
        // Without a gem the stroke must leave the jar whole.
        strike(jar);
        assertTrue(get(jar, "state") != 4);
        int[][] gems = (int[][]) Emu.get("Clock", "itemTable");
        gems[6][1] = 100;               // gem 1 weighs 100: every roll of a weapon that holds it comes up its effect
        // Effect 2 is the jar's; it is set back to 0, the creature's, below.
        gems[4][1] = 2;
        ((long[]) Emu.field(hero, "equippedCharms").get(hero))[0] = 1L << 34;
        // Up to 3 strokes, stopping once it breaks (state 4).
        for (int i = 0; i < 3 && get(jar, "state") != 4; i++) {
            strike(jar);
        }
        assertTrue(until(2000, () -> get(jar, "state") == 5));
        set(hero, "spirit", 0);
        // Standing where the jar was picks up its orb.
        place(get(jar, "posX") >> 10, get(jar, "posY") >> 10, EAST);
        assertTrue(until(500, () -> hero("spirit") == Math.min(80, hero("maxSpirit"))));
        gems[4][1] = 0;
        Object creature = actor(47);
        for (int i = 0; i < 3 && get(creature, "state") != 4; i++) {
            strike(creature);
        }
        assertTrue(until(2000, () -> get(creature, "state") == 5));
        set(hero, "health", 10);
        place(get(creature, "posX") >> 10, get(creature, "posY") >> 10, EAST);
        // 10 + 70 = 80.
        assertTrue(until(500, () -> hero("health") == 80));
        ((long[]) Emu.field(hero, "equippedCharms").get(hero))[0] = 0L;
    }

    /**
     * Killing the boss pays the experience a level needs: 5 attribute points, full health, the pillar of
     * light (the world waits for it), then the HUD's flashing level icon.
     */
    @Test
    public void f1LevelsUpFromTheBoss() throws Exception {
        Object boss = actor(33);
        int level = hero("level");
        int[] attributes = (int[]) Emu.field(hero, "attributes").get(hero);
        int points = attributes[3];
        set(boss, "health", 1);
        set(hero, "expNeeded", 200);    // a first level's need
        // With health 1, one stroke kills.
        strikeDown(boss);
        assertEquals(level, hero("level"));
        set(hero, "spirit", 0);
        assertTrue(until(6000, () -> hero("level") == level + 1));   // the boss's fall is shown slowed
        // attributes was read before the kill; as the hero's own array it shows the 5 new points.
        assertEquals(points + 5, attributes[3]);
        assertEquals(hero("maxSpirit"), hero("spirit"));               // spirit refilled
        // The pillar freezes the actors; after it, pendingLevelUp shows the icon and the actors
        // move again.
        assertTrue(until(500, () -> (Boolean) Emu.get("GameScene", "actorsFrozen")));
        assertTrue(until(5000, () -> (Boolean) Emu.field(hero, "pendingLevelUp").get(hero)));
        assertTrue(until(1000, () -> !(Boolean) Emu.get("GameScene", "actorsFrozen")));
    }

    /** Walking into the pit kills the hero: the game-over screen. The right soft key there quits to the main menu. */
    @Test
    public void g1FallsIntoThePit() throws Exception {
        place(488, 420, EAST);
        hold(Emu.RIGHT, 300);
        assertTrue(until(1000, () -> hero("health") <= 0));
        // Game-over screen (state 9), then the main menu (state 2).
        assertTrue(Emu.reach(9, 3));
        Emu.press(canvas, Emu.RIGHT_SOFT);
        assertTrue(Emu.reach(2, 5));
    }

    /** In a new game, the boss's blows kill the hero: the game-over screen. */
    @Test
    public void g2DiesToTheBoss() throws Exception {
        // A new game from the menu g1 left: level 1 again after f1's level-up.
        Emu.toPlay(canvas);
        assertEquals(1, hero("level"));
        place(850, 352, EAST);
        assertTrue(until(1000, () -> actor(33) != null));
        set(hero, "health", 30);
        // Timer 0 makes the boss decide at once with the hero 30 px west of it.
        beside(actor(33), -30);
        set(actor(33), "timer", 0);
        assertTrue(until(5000, () -> hero("health") <= 0));
        assertTrue(Emu.reach(9, 3));
    }

    /** A hero with no shadow (the stage had none left for him) sinks into the pit as well, then the game-over screen. */
    @Test
    public void g3FallsIntoThePitWithoutAShadow() throws Exception {
        // g2 ended on the game-over screen; the right soft key leads to the main menu.
        Emu.press(canvas, Emu.RIGHT_SOFT);
        assertTrue(Emu.reach(2, 5));
        Emu.toPlay(canvas);
        set(hero, "shadow", null);
        place(488, 420, EAST);
        hold(Emu.RIGHT, 300);
        // hidden: without a shadow he sank from view.
        assertTrue(until(1000, () -> (Boolean) Emu.field(hero, "hidden").get(hero)));
        assertTrue(Emu.reach(9, 3));
    }
}
