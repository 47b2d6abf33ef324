/*
 * Starts the game, asserts that Emu.reach reports state 1, then passes it on to the main menu.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void powerOnPassesTheSplashLoadingAndSoundPromptToTheMainMenu() throws Exception {
        Object canvas = Emu.startGame();
        assertTrue(Emu.reach(1, 15));
        Emu.toMainMenu(canvas);
    }
}
