package unnamed;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.Test;

public class SoundTest {

    /** The game loads sound.bin as GameScene does: each of its 9 tracks is a whole WAV clip. */
    @Test
    public void eachTrackOfTheSoundFileIsAWavClip() throws Exception {
        // 9 tracks are read from the file, as the test loops over.
        Object sound = Emu.call("Sound", "load", 1, "/res/sound.bin", 9);
        Field f = sound.getClass().getDeclaredField("tracks");
        f.setAccessible(true);
        byte[][] tracks = (byte[][]) f.get(sound);
        for (int i = 0; i < 9; i++) {
            // ISO-8859-1 maps each byte to one char, so the 4 tag bytes compare as text.
            assertEquals("RIFF", new String(tracks[i], 0, 4, "ISO-8859-1"));
            // A RIFF size counts the bytes after its first 8 (tag and size): a 1000-byte clip
            // holds 992.
            assertEquals(tracks[i].length - 8, Emu.call("DataReader", "bytesToInt", tracks[i], 4, 4));
        }
    }
}
