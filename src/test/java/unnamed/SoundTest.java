package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.Test;

public class SoundTest {

    private static void writeInt(ByteArrayOutputStream out, int v) {
        for (int i = 0; i < 4; i++) {
            out.write(v >> (8 * i));
        }
    }

    /** A short RIFF PCM clip, 8 kHz 8-bit mono. */
    private static byte[] wav() {
        ByteArrayOutputStream w = new ByteArrayOutputStream();
        int n = 800;
        w.write('R'); w.write('I'); w.write('F'); w.write('F');
        writeInt(w, 36 + n);
        w.write('W'); w.write('A'); w.write('V'); w.write('E');
        w.write('f'); w.write('m'); w.write('t'); w.write(' ');
        writeInt(w, 16);
        w.write(1); w.write(0); w.write(1); w.write(0);
        writeInt(w, 8000);
        writeInt(w, 8000);
        w.write(1); w.write(0); w.write(8); w.write(0);
        w.write('d'); w.write('a'); w.write('t'); w.write('a');
        writeInt(w, n);
        for (int i = 0; i < n; i++) {
            w.write(i % 16 < 8 ? 0x60 : 0xA0);
        }
        return w.toByteArray();
    }

    /** sound.bin as the data generator writes it: 9 tracks and the end offset. Generated data, where present, is found first. */
    private static void writeSoundBin() throws Exception {
        File dir = Files.createTempDirectory("sound").toFile();
        new File(dir, "res").mkdir();
        byte[] clip = wav();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeInt(out, 10);
        for (int i = 0; i <= 9; i++) {
            writeInt(out, i * clip.length);
        }
        for (int i = 0; i < 9; i++) {
            out.write(clip);
        }
        try (FileOutputStream f = new FileOutputStream(new File(dir, "res/sound.bin"))) {
            f.write(out.toByteArray());
        }
        Emu.addResources(dir);
    }

    @Test
    public void playsSetsVolumeAndStopsWithoutAnAudioDevice() throws Exception {
        writeSoundBin();
        Object sound = Emu.call("Sound", "load", 1, "/res/sound.bin", 9);
        Field f = sound.getClass().getDeclaredField("tracks");
        f.setAccessible(true);
        byte[][] tracks = (byte[][]) f.get(sound);
        assertEquals("RIFF", new String(tracks[8], 0, 4, "ISO-8859-1"));
        Emu.call(sound, "play", 8, -1);
        Emu.call(sound, "setVolume", 42);
        Emu.call(sound, "play", 5, 1);
        Emu.call(sound, "stop");
        Emu.call(sound, "stop");
    }
}
