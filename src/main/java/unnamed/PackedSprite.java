/*
 * Draws frames cut from PNG sheets that share one set of per-frame rectangles, one sheet per
 * palette. load reads the rectangle table from the sprite stream and fetches the base PNG from a
 * separate sptpng resource. It builds each extra palette by patching a byte range of that PNG.
 * draw decodes the flip, rotation and anchor bits packed into the frame value before calling
 * drawRegion.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PackedSprite extends Sprite {

    // drawRegion transform, by rotation (row) and flip bits (column)
    private static int[][] transforms = {
        {0, 2, 1, 3},
        {5, 4, 7, 6},
        {3, 1, 2, 0},
        {6, 7, 4, 5}
    };

    private Image[] sheets;
    private short flags;

    private PackedSprite() {
    }

    /**
     * The low 12 bits select the rectangle and 0x3000 selects the rotation row. Bit 31 xor bit 15
     * gives a horizontal flip, and bit 30 xor bit 14 a vertical one. Bits 31 and 30 also move the
     * anchor to the right or bottom edge. For example, 0x80001005 gives frame 5, row 3 and flips
     * 1, so transforms[3][1] is used, width and height swap, and x moves left by the swapped
     * width.
     */
    public final void draw(Graphics g, int x, int y, int frame, int palette, int unused) {
        try {
            int flips = 0;
            if ((((frame >> 31) & 0x1) ^ ((frame >> 15) & 0x1)) != 0) {
                flips = 1;
            }
            if ((((frame >> 30) & 0x1) ^ ((frame >> 14) & 0x1)) != 0) {
                flips = flips > 0 ? 3 : 2;
            }
            int fullFrame = frame;
            frame &= 0xFFF;
            int w = widths[frame];
            int h = heights[frame];
            int transformType = 0;
            // Quarter-turn rows swap the width and height, so the anchor shift uses the rotated
            // size.
            switch (fullFrame & 0x3000) {
                case 0x1000:
                    w = heights[frame];
                    h = widths[frame];
                    transformType = transforms[3][flips];
                    break;
                case 0x2000:
                    transformType = transforms[2][flips];
                    break;
                case 0x3000:
                    w = heights[frame];
                    h = widths[frame];
                    transformType = transforms[1][flips];
                    break;
                default:
                    transformType = transforms[0][flips];
                    break;
            }
            if ((fullFrame & 0x80000000) != 0) {
                x -= w;
            }
            if ((fullFrame & 0x40000000) != 0) {
                y -= h;
            }
            int sheetWidth = sheets[0].getWidth();
            int sheetHeight = sheets[0].getHeight();
            // Clamps rectangles that run past the sheet edge and writes the result back, so later
            // draws reuse the clamped size.
            if (xs[frame] + widths[frame] > sheetWidth) {
                widths[frame] = (short)(sheetWidth - xs[frame]);
            }
            if (ys[frame] + heights[frame] > sheetHeight) {
                heights[frame] = (short)(sheetHeight - ys[frame]);
            }
            // Anchor 20 is TOP|LEFT, and the clip is then reset to the full 240 by 320 area.
            g.drawRegion(sheets[palette], xs[frame], ys[frame], widths[frame], heights[frame], transformType, x, y, 20);
            g.setClip(0, 0, 240, 320);
        } catch (Exception e) {
            System.out.println(flags);
            e.printStackTrace();
        }
    }

    public final void release() {
        xs = null;
        ys = null;
        widths = null;
        heights = null;
        for (int i = 0; i < sheets.length; ++i) {
            sheets[i] = null;
        }
        sheets = null;
    }

    /**
     * After the format byte come a flags byte and a frame-count short. Each frame then has x and y
     * shorts plus unsigned width and height bytes. Next is the palette-count byte; with several
     * palettes it is followed by patch offset and length shorts, then one patch per extra palette.
     */
    protected static Sprite load(InputStream in, int id) {
        PackedSprite sprite = new PackedSprite();
        try {
            sprite.flags = DataReader.readByte(in);
            sprite.count = DataReader.readShort(in);
            sprite.xs = new short[sprite.count];
            sprite.ys = new short[sprite.count];
            sprite.widths = new short[sprite.count];
            sprite.heights = new short[sprite.count];
            for (int i = 0; i < sprite.count; ++i) {
                sprite.xs[i] = DataReader.readShort(in);
                sprite.ys[i] = DataReader.readShort(in);
                sprite.widths[i] = (short) DataReader.readByte(in);
                if (sprite.widths[i] < 0) {
                    sprite.widths[i] += 256; // unsigned byte
                }
                sprite.heights[i] = (short) DataReader.readByte(in);
                if (sprite.heights[i] < 0) {
                    sprite.heights[i] += 256;
                }
            }
            sprite.paletteCount = DataReader.readByte(in);
            int dataIdx = 0;
            int length = 0;
            byte[] chunk = null;
            sprite.sheets = new Image[sprite.paletteCount];
            if (sprite.paletteCount > 1) {
                dataIdx = DataReader.readShort(in);
                length = DataReader.readShort(in);
            }
            byte[] data;
            // The PNG comes from a resource chosen by id: ids 0-3 are parts of sptpngX0 and 4-9
            // parts of sptpngX1. Other ids use part id%10 of sptpng(id/10), e.g. id 37 is part 7
            // of sptpng3.bin.
            if (id < 4) {
                data = DataReader.readResource("/res/sptpngX0.bin", id);
            } else if (id < 10) {
                data = DataReader.readResource("/res/sptpngX1.bin", id - 4);
            } else {
                data = DataReader.readResource("/res/sptpng" + (id / 10) + ".bin", id % 10);
            }
            for (int i = 0; i < sprite.paletteCount; ++i) {
                // Each extra palette overwrites the same range of the shared PNG bytes with its
                // own patch, while sheet 0 is decoded before any patch.
                if (i > 0) {
                    if (chunk == null) {
                        chunk = new byte[length];
                    }
                    new DataInputStream(in).readFully(chunk);
                    System.arraycopy(chunk, 0, data, dataIdx, length);
                }
                sprite.sheets[i] = Image.createImage(data, 0, data.length);
            }
            in.close();
            sprite.width = sprite.sheets[0].getWidth();
            sprite.height = sprite.sheets[0].getHeight();
            return sprite;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
