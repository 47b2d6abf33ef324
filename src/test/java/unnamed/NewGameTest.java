package unnamed;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

public class NewGameTest {

    private static int field(Object o, String name) throws Exception {
        Class c = o.getClass();
        for (; c.getSuperclass() != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.getInt(o);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** New game: the prologue, the loading tip, then the hero walks in area 0 with the camera following; a pause resumes play. */
    @Test
    public void aNewGameEndsWithTheHeroWalkingInAreaZero() throws Exception {
        Object canvas = Emu.toMainMenu(Emu.startGame());
        Emu.press(canvas, Emu.FIRE);
        assertTrue(Emu.reach(27, 10));
        Emu.press(canvas, 48);
        assertTrue(Emu.reach(12, 10));
        Thread.sleep(1500);
        Emu.press(canvas, Emu.FIRE);
        assertTrue(Emu.reach(8, 10));
        Object hero = Emu.get("Actor", "player");
        int x = field(hero, "posX");
        int camera = field(canvas, "cameraX");
        Emu.call(canvas, "keyPressed", Emu.RIGHT);
        Thread.sleep(1500);
        Emu.call(canvas, "keyReleased", Emu.RIGHT);
        assertTrue(field(hero, "posX") > x);
        assertTrue(field(canvas, "cameraX") > camera);

        Emu.call(canvas, "hideNotify");
        assertTrue(Emu.reach(32, 5));
        Emu.press(canvas, Emu.RIGHT_SOFT);
        assertTrue(Emu.reach(8, 5));
    }
}
