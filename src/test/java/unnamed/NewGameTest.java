package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest {

    /** New game: the prologue, the loading tip, then the hero walks in area 0 with the camera following; a pause resumes play. */
    @Test
    public void aNewGameEndsWithTheHeroWalkingInAreaZero() throws Exception {
        Object canvas = Emu.toPlay(Emu.toMainMenu(Emu.startGame()));
        Object hero = Emu.get("Actor", "player");
        int x = Emu.intField(hero, "posX");
        int camera = Emu.intField(canvas, "cameraX");
        // Held for 1.5 s instead of pressed, so the hero walks far enough for the camera to move
        // too.
        Emu.call(canvas, "keyPressed", Emu.RIGHT);
        Thread.sleep(1500);
        Emu.call(canvas, "keyReleased", Emu.RIGHT);
        assertTrue(Emu.intField(hero, "posX") > x);
        assertTrue(Emu.intField(canvas, "cameraX") > camera);

        // hideNotify, as on a phone interruption, pauses the game (state 32); the right soft key
        // resumes play.
        Emu.call(canvas, "hideNotify");
        assertTrue(Emu.reach(32, 5));
        Emu.press(canvas, Emu.RIGHT_SOFT);
        assertTrue(Emu.reach(8, 5));
    }
}
