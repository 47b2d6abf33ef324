package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void theGamePassesTheSplashAndLoadingToTheSoundPrompt() throws Exception {
        Emu.startGame();
        assertTrue(Emu.reach(1, 15));
        assertTrue(Emu.reach(14, 60));
    }
}
