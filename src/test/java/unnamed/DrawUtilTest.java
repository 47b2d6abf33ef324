/*
 * Builds tiny TileSprite data by hand and checks DrawUtil and TileSprite against the pixels that
 * land in MIDP images from the emulator's loader. It covers numbers drawn from digit modules, text
 * split into lines, dialog pages, tiles read from streams that give few bytes per read, and turned
 * or flipped tiles. Every image is filled black first, so a pixel with zero colour counts as
 * untouched.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class DrawUtilTest {

    private static void writeShort(ByteArrayOutputStream out, int v) {
        out.write(v);
        out.write(v >> 8);
    }

    /** A TileSprite whose modules 9..18 are the digits 0..9, each 2x1 pixels in palette colour d+1. */
    private static Object digits() throws Exception {
        ByteArrayOutputStream s = new ByteArrayOutputStream();
        // Each module record is 7 bytes: a zero byte, little-endian x and y, then width and
        // height. Modules 0 to 8 are 1x1 at the origin, and this test draws only 9 to 18.
        writeShort(s, 19);
        for (int m = 0; m < 19; m++) {
            s.write(0);
            writeShort(s, m < 9 ? 0 : (m - 9) * 2);
            writeShort(s, 0);
            s.write(m < 9 ? 1 : 2);
            s.write(1);
        }
        s.write(1);
        s.write(1);
        for (int k = 0; k < 16; k++) {
            writeShort(s, 0xF000 | k << 8);
        }
        // A 20x1 pixel image follows. Each byte packs two 4-bit pixels, so digit d gets two pixels
        // of index d + 1 at x 2d.
        writeShort(s, 20);
        writeShort(s, 1);
        for (int d = 0; d < 10; d++) {
            s.write((d + 1) << 4 | (d + 1));
        }
        return Emu.call("TileSprite", "load", new ByteArrayInputStream(s.toByteArray()), 0);
    }

    /** Digits found along the one-pixel row of image, '.' where nothing was drawn. */
    private static String row(Object image, int width) throws Exception {
        int[] rgb = new int[width];
        Emu.call(image, "getRGB", rgb, 0, width, 0, 0, width, 1);
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < width; i++) {
            int red = rgb[i] >> 16 & 0xFF;
            // Red 0 means the black fill. Otherwise the red level, scaled down by about 15 and
            // less one, gives the digit, since digit d was drawn in colour d + 1.
            b.append(red == 0 ? '.' : (char) ('0' + Math.round(red / 15.06f) - 1));
        }
        return b.toString();
    }

    @Test
    public void drawsNumbersInSpriteDigitsEndingOrStartingAtX() throws Exception {
        Object sprite = digits();
        Object image = image(34, 1);
        Object g = Emu.call(image, "getGraphics");
        Emu.call("DrawUtil", "fill", g, 0, 0, 34, 1, 0);
        // 305 drawn from digit module 9 ends at x 17: its three digits of two pixels each take x
        // 11 to 16. With the last flag true, 72 starts at x 17 and takes x 17 to 20, which leaves
        // 13 untouched pixels at the end.
        Emu.call("DrawUtil", "drawNumber", g, sprite, 17, 0, 305, 9, false, false);
        Emu.call("DrawUtil", "drawNumber", g, sprite, 17, 0, 72, 9, false, true);
        assertEquals("..........." + "330055" + "7722" + ".............", row(image, 34));
    }

    @Test
    public void laysTextOutIntoLinesAtTheBoxWidthAndAtBreaks() throws Exception {
        Object font = Emu.loader().loadClass("javax.microedition.lcdui.Font")
                .getMethod("getFont", int.class, int.class, int.class).invoke(null, 0, 0, 8);
        // Lines are 228 pixels wide, so 2 * perLine + 1 wide chars fill two lines and spill one
        // char onto a third.
        int perLine = 228 / (Integer) Emu.call(font, "charWidth", '\u4f60');
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < perLine * 2 + 1; i++) {
            s.append('\u4f60');
        }
        assertEquals(3, Emu.call("DrawUtil", "countLines", s.toString()));
        assertEquals(3, Emu.call("DrawUtil", "countLines", "a\nb\nc"));
    }

    @Test
    public void dialogTurnsPagesUntilItsLastPage() throws Exception {
        Class d = Emu.type("DrawUtil");
        d.getField("dialogText").set(null, "1\n2\n3\n4\n5");
        Emu.call("DrawUtil", "layoutText");
        // At 2 lines a page, five lines make three pages. open returns true while pages follow,
        // and nextPage returns false on reaching the last page and keeps returning false after it.
        assertEquals(true, Emu.call("DrawUtil", "open", null, 2));
        assertEquals(true, Emu.call("DrawUtil", "nextPage", null, 2));
        assertEquals(false, Emu.call("DrawUtil", "nextPage", null, 2));
        assertEquals(false, Emu.call("DrawUtil", "nextPage", null, 2));
        d.getField("dialogText").set(null, "1\n2");
        Emu.call("DrawUtil", "layoutText");
        // Two lines fit on one page, so open already reports no further page.
        assertEquals(false, Emu.call("DrawUtil", "open", null, 2));
    }

    /** A TileSprite of one 3x2 module in palette colours 1 2 3 over 4 5 6, read from a stream that gives at most most bytes a read. */
    private static Object tile(final int most) throws Exception {
        ByteArrayOutputStream s = new ByteArrayOutputStream();
        writeShort(s, 1);
        // One 3x2 module sits at the origin. The pixel image is 4 wide at two pixels per byte, and
        // the module covers only its first 3 columns.
        s.write(new byte[] {0, 0, 0, 0, 0, 3, 2, 1, 1});
        for (int k = 0; k < 16; k++) {
            writeShort(s, 0xF000 | k << 8);
        }
        writeShort(s, 4);
        writeShort(s, 2);
        s.write(new byte[] {0x12, 0x30, 0x45, 0x60});
        return Emu.call("TileSprite", "load", new ByteArrayInputStream(s.toByteArray()) {
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, most));
            }
        }, 0);
    }

    private static Object image(int w, int h) throws Exception {
        return Emu.loader().loadClass("javax.microedition.lcdui.Image")
                .getMethod("createImage", int.class, int.class).invoke(null, w, h);
    }

    /** The palette colours that frame of sprite leaves on a black 3x3 image, rows parted by '/'. */
    private static String drawn(Object sprite, int frame) throws Exception {
        Object image = image(3, 3);
        Object g = Emu.call(image, "getGraphics");
        Emu.call("DrawUtil", "fill", g, 0, 0, 3, 3, 0);
        Emu.call(sprite, "draw", g, 0, 0, frame);
        int[] rgb = new int[9];
        Emu.call(image, "getRGB", rgb, 0, 3, 0, 0, 3, 3);
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < rgb.length; i++) {
            // rgb >> 20 & 0xF is the top nibble of red, which the palette entry 0xF000 | k << 8
            // sets to the index k.
            b.append(i > 0 && i % 3 == 0 ? "/" : "").append(rgb[i] >> 20 & 0xF);
        }
        return b.toString();
    }

    @Test
    public void readsATileWhosePixelsComeAFewBytesAtATime() throws Exception {
        assertEquals("123/456/000", drawn(tile(3), 0));
    }

    /** Rotation bits turn a tile clockwise (0x1000 by 270, 0x2000 by 180, 0x3000 by 90), then flips apply, as for a PackedSprite. */
    @Test
    public void turnsATileAsItsRotationBitsSay() throws Exception {
        Object tile = tile(Integer.MAX_VALUE);
        assertEquals("410/520/630", drawn(tile, 0x3000));
        assertEquals("360/250/140", drawn(tile, 0x1000));
        // Flag 0x8000 mirrors left to right after the turn, so the 270-degree result 360/250/140
        // becomes 630/520/410.
        assertEquals("630/520/410", drawn(tile, 0x1000 | 0x8000));
        assertEquals("654/321/000", drawn(tile, 0x2000));
    }

    @Test
    public void aDialogWithoutWordsDrawsItsBox() throws Exception {
        Class d = Emu.type("DrawUtil");
        d.getField("speakerName").set(null, "");
        d.getField("dialogText").set(null, "");
        Emu.call("DrawUtil", "layoutText");
        assertEquals(false, Emu.call("DrawUtil", "open", null, 2));
        // Passes when drawing the box with an empty speaker and empty text throws nothing.
        Emu.call("DrawUtil", "drawDialogBox", Emu.call(image(240, 320), "getGraphics"));
    }
}
