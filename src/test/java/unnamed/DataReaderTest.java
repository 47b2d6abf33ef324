/*
 * Builds a three-part container file on disk and registers its folder with the game's class
 * loader. The tests then check that DataReader gives each part back as bytes, as a stream, as text
 * with its header, or as an image. The setup runs once before any test, since every test reads the
 * same file by its resource path. The last test hands readShort a stream that gives out one byte
 * per read.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

public class DataReaderTest {

    private static final String FILE = "/res/parts.bin";

    /** Writes parts in the game's container: count, offsets after the table, data; the last offset ends the data. */
    @BeforeClass
    public static void writeParts() throws Exception {
        BufferedImage png = new BufferedImage(3, 2, BufferedImage.TYPE_INT_ARGB);
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        ImageIO.write(png, "png", image);
        String text = "Hi\u4f60";
        ByteArrayOutputStream textPart = new ByteArrayOutputStream();
        // The text header is 0x34 0x12, the little-endian 0x1234, then 5, 6 and 7, then 0xFF,
        // which loadText gives back as -1, then a little-endian byte count: three chars times two
        // is 6.
        textPart.write(new byte[] {0x34, 0x12, 5, 6, 7, (byte) 0xFF, (byte) (text.length() * 2), 0});
        for (char c : text.toCharArray()) {
            // Each char goes low byte first, so the char above 0xFF needs both of its bytes.
            textPart.write(c & 0xFF);
            textPart.write(c >> 8);
        }
        byte[][] parts = {image.toByteArray(), textPart.toByteArray(), {1, 2, 3}};
        // File joins the leading-slash path below dir, so the res folder must exist before the
        // output stream can open.
        File dir = Files.createTempDirectory("parts").toFile();
        new File(dir, "res").mkdir();
        try (FileOutputStream out = new FileOutputStream(new File(dir, FILE))) {
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            int offset = 0;
            // parts.length + 1 counts offsets, not parts: three parts give four offsets.
            writeInt(head, parts.length + 1);
            for (byte[] p : parts) {
                writeInt(head, offset);
                offset += p.length;
            }
            writeInt(head, offset);
            out.write(head.toByteArray());
            for (byte[] p : parts) {
                out.write(p);
            }
        }
        Emu.addResources(dir);
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        for (int i = 0; i < 4; i++) {
            out.write(v >> (8 * i));
        }
    }

    @Test
    public void readsEachPartAndTheLast() throws Exception {
        assertArrayEquals(new byte[] {1, 2, 3}, (byte[]) Emu.call("DataReader", "readResource", FILE, 2));
        InputStream in = (InputStream) Emu.call("DataReader", "openStream", FILE, 2);
        // Part 2 is 1, 2, 3. readShort takes the first two bytes low first, giving 0x0201, and the
        // same stream then yields 3.
        assertEquals((short) 0x0201, Emu.call("DataReader", "readShort", in));
        assertEquals((byte) 3, Emu.call("DataReader", "readByte", in));
    }

    @Test
    public void loadsTextWithItsHeader() throws Exception {
        int[] attributes = new int[5];
        assertEquals("Hi\u4f60", Emu.call("DataReader", "loadText", FILE, 1, attributes));
        assertArrayEquals(new int[] {0x1234, 5, 6, 7, -1}, attributes);
    }

    @Test
    public void loadsAnImage() throws Exception {
        Object image = Emu.call("DataReader", "loadImage", FILE, 0);
        assertEquals(3, Emu.call(image, "getWidth"));
        assertEquals(2, Emu.call(image, "getHeight"));
    }

    /** A stream may give fewer bytes a read than asked, as a resource stream does at the end of its buffer. */
    @Test
    public void readsAShortThatComesAByteAtATime() throws Exception {
        InputStream in = new ByteArrayInputStream(new byte[] {0x34, 0x12}) {
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 1));
            }
        };
        assertEquals((short) 0x1234, Emu.call("DataReader", "readShort", in));
    }
}
