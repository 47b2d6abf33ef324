package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The level's background, drawn into the view above the HUD, and its
 * collision grid. Part n of /res/map.bin is layer n: s16 columns, s16 rows,
 * s8 cell size in px, s8 id of the Sprite sheet of its tiles, then per cell
 * (row by row) the s8 sheet frame drawn there (-1 none), then per cell its
 * collision code (0 free; 1, 4, 10 solid; 2, 3, 5, 6 slopes; 8 pit).
 */
public final class TileMap {

    public int cellWidth, cellHeight;
    // the map position at the view's top left, px
    public int offsetX, offsetY;
    private int viewWidth, viewHeight;
    private Image buffer;
    private boolean drawn;
    private int drawnX, drawnY;
    private int columns, rows;
    private Sprite[] sheets;
    private byte[][] frames;
    private byte[] codes;
    private int minX = -1, maxX = -1, minY = -1, maxY = -1;

    public TileMap(int viewWidth, int viewHeight) {
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        buffer = Image.createImage(viewWidth, viewHeight);
    }

    /** Loads the layer; with two layers, underLayer is drawn below it. Collisions are the layer's. */
    public final void init(int layer, int underLayer, int layers) {
        // The under layer comes first so the layer is drawn over it.
        int[] ids = layers == 2 ? new int[] {underLayer, layer} : new int[] {layer};
        sheets = new Sprite[ids.length];
        frames = new byte[ids.length][];
        try {
            for (int i = 0; i < ids.length; ++i) {
                InputStream in = DataReader.openStream("/res/map.bin", ids[i]);
                // Size, cell size and codes are overwritten per file, so the values of the last
                // file read, the layer itself, are the ones kept.
                columns = DataReader.readShort(in);
                rows = DataReader.readShort(in);
                cellWidth = cellHeight = DataReader.readByte(in);
                // marked as wanted by the next scene, so the scene change keeps it
                sheets[i] = Sprite.getSprite(DataReader.readByte(in), 3);
                frames[i] = new byte[columns * rows];
                in.read(frames[i]);
                codes = new byte[columns * rows];
                in.read(codes);
                in.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Forces a full redraw with the new layers.
        drawn = false;
    }

    public final int getWidth() {
        return columns * cellWidth;
    }

    public final int getHeight() {
        return rows * cellHeight;
    }

    public final void scrollTo(int x, int y) {
        offsetX = x;
        offsetY = y;
    }

    public final void draw(Graphics g) {
        // The buffer is rebuilt only after a scroll or refresh; otherwise the cached image is
        // copied as it is.
        if (!drawn || drawnX != offsetX || drawnY != offsetY) {
            Graphics bg = buffer.getGraphics();
            bg.setColor(0);
            bg.fillRect(0, 0, viewWidth, viewHeight);
            for (int l = 0; l < frames.length; ++l) {
                // Only the rows and columns in view are drawn. With 16-px cells and offsetY 40,
                // drawing starts at row 2 at y -8.
                for (int row = offsetY / cellHeight; row < rows && row * cellHeight < offsetY + viewHeight; ++row) {
                    for (int col = offsetX / cellWidth; col < columns && col * cellWidth < offsetX + viewWidth; ++col) {
                        int frame = frames[l][row * columns + col];
                        // A negative frame means the cell has no tile.
                        if (frame >= 0) {
                            sheets[l].draw(bg, col * cellWidth - offsetX, row * cellHeight - offsetY, frame);
                        }
                    }
                }
            }
            drawn = true;
            drawnX = offsetX;
            drawnY = offsetY;
        }
        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    public final void refresh() {
        drawn = false;
    }

    public final void release() {
        buffer = null;
        sheets = null;
        frames = null;
        codes = null;
    }

    /** The collision code of the cell at (x, y) px; outside the map, solid. */
    public final int tileAt(int x, int y) {
        if (isBlockedAt(x, y, false)) {
            return 1;
        }
        // Cells are row by row. With 20 columns and 16-px cells, (35, 50) is cell 3 * 20 + 2 = 62.
        return codes[y / cellHeight * columns + x / cellWidth];
    }

    /** Whether the cell at the fixed-point position (fx, fy) has the code. */
    public final boolean hasTileCode(int fx, int fy, int code) {
        // Fixed point with 10 fraction bits, so 240 << 10 is 240 px.
        return tileAt(fx >> 10, fy >> 10) == code;
    }

    /**
     * Whether (x, y) px lies outside the limits set by setLimits, or, when
     * there are none or they are not asked for, outside the map.
     */
    public final boolean isBlockedAt(int x, int y, boolean limited) {
        // maxX below 0 means no limits are set.
        if (limited && maxX >= 0) {
            return x < minX || x > maxX || y < minY || y > maxY;
        }
        // The right and bottom edges lie outside the map.
        return x < 0 || y < 0 || x >= getWidth() || y >= getHeight();
    }

    /** The area, in px, of the screen a script has locked the camera on (-1 for none), for isBlockedAt. */
    public final void setLimits(int minX, int maxX, int minY, int maxY) {
        this.minX = minX;
        this.maxX = maxX;
        this.minY = minY;
        this.maxY = maxY;
    }
}
