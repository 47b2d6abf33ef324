package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

public class CodeEntryTest {

    /** The key codes CodeEntry reads as the digits 0-9 (5 is the fire key's 16). */
    private static final int[] DIGIT = {128, 256, 512, 1024, 2048, 16, 4096, 8192, 16384, 32768};

    /**
     * Every digit is sent even after a refusal; the result is true only when all of them were
     * taken.
     */
    private static boolean type(String code) throws Exception {
        boolean all = true;
        for (char c : code.toCharArray()) {
            all &= (Boolean) Emu.call("CodeEntry", "recordCode", DIGIT[c - '0']);
        }
        return all;
    }

    @Test
    public void aKeyThatIsNoDigitIsRefused() throws Exception {
        Emu.call("CodeEntry", "startSession");
        assertFalse((Boolean) Emu.call("CodeEntry", "recordCode", 4));
    }

    /** A code with a 5 is taken, and so is a code typed after a wrong key: the last six keys, in order. */
    @Test
    public void aCodeIsTheLastSixKeysAndTakesAFive() throws Exception {
        Emu.call("CodeEntry", "startSession");
        assertTrue(type("513795"));
        assertEquals(4, Emu.call("CodeEntry", "matchCombo"));
        // The leading 3 falls out of the six-key window, leaving 191900, which matchCombo reads as
        // combo 0.
        assertTrue(type("3191900"));
        assertEquals(0, Emu.call("CodeEntry", "matchCombo"));
    }

    @Test
    public void aCodeTypedAfterTheSessionIsNotTaken() throws Exception {
        Emu.call("CodeEntry", "startSession");
        Field start = Emu.type("CodeEntry").getDeclaredField("sessionStart");
        start.setAccessible(true);
        // Backdates the session start by 50001 ms, so every key below comes after the session and
        // matchCombo finds nothing (-1).
        start.setLong(null, System.currentTimeMillis() - 50001L);
        assertFalse(type("191900"));
        assertEquals(-1, Emu.call("CodeEntry", "matchCombo"));
    }
}
