package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * An animation set: per action its frames, body box and hit box, each frame
 * a list of parts cut from one Sprite sheet. Part id of /res/anim.bin = set id
 * = actor type. A part holds: s8 sheet id; s16 left, right, top, bottom of all
 * frames; s8 action count; per action s16 body box (left, right, top, bottom)
 * and hit box, s8 frame count, per frame s8 part count and per part s16 sheet
 * frame (with its rotation and flip bits), s16 dx, s16 dy.
 * 
 * The sets are kept in a cache of 80 with Sprite's states (1 kept for good,
 * 2 used by this scene, 3 wanted by the next, 0 free), and each set passes
 * its state on to its sheet.
 */
public final class ResourceLoader2 {

    private static ResourceLoader2[] cache = new ResourceLoader2[80];
    private static int[] states = new int[80];

    private int sheetId;
    private Sprite sheet;
    public int paintRight, paintLeft, paintBottom, paintTop;
    public short[] boxLeftTable, boxRightTable, boxTopTable, boxBottomTable;
    public short[] hitLeftTable, hitRightTable, hitTopTable, hitBottomTable;
    // [action][frame] = sheet frame, dx, dy of each part in turn
    private short[][][] frames;

    private ResourceLoader2() {
    }

    /**
     * For a set already cached only the state changes. On a failed read the cache is left
     * untouched and null comes back for a new id.
     */
    public static final ResourceLoader2 preload(int id, int state) {
        if (cache[id] != null) {
            setState(id, state);
            return cache[id];
        }
        try {
            InputStream in = DataReader.openStream("/res/anim.bin", id);
            ResourceLoader2 set = new ResourceLoader2();
            set.sheetId = DataReader.readByte(in);
            set.sheet = Sprite.getSprite(set.sheetId, state);
            set.paintLeft = DataReader.readShort(in);
            set.paintRight = DataReader.readShort(in);
            set.paintTop = DataReader.readShort(in);
            set.paintBottom = DataReader.readShort(in);
            int actions = DataReader.readByte(in);
            // Stored as [field][action] so that each box table below is indexed by action.
            short[][] boxes = new short[8][actions];
            set.frames = new short[actions][][];
            for (int a = 0; a < actions; ++a) {
                for (int i = 0; i < 8; ++i) {
                    boxes[i][a] = DataReader.readShort(in);
                }
                set.frames[a] = new short[DataReader.readByte(in)][];
                for (int f = 0; f < set.frames[a].length; ++f) {
                    // Three shorts per part: sheet frame, dx, dy.
                    short[] parts = set.frames[a][f] = new short[DataReader.readByte(in) * 3];
                    for (int i = 0; i < parts.length; ++i) {
                        parts[i] = DataReader.readShort(in);
                    }
                }
            }
            in.close();
            set.boxLeftTable = boxes[0];
            set.boxRightTable = boxes[1];
            set.boxTopTable = boxes[2];
            set.boxBottomTable = boxes[3];
            set.hitLeftTable = boxes[4];
            set.hitRightTable = boxes[5];
            set.hitTopTable = boxes[6];
            set.hitBottomTable = boxes[7];
            // The set is cached only after the whole part was read, so a failed read never leaves
            // half a set.
            cache[id] = set;
            states[id] = state;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cache[id];
    }

    /** The set if it is loaded, else null. */
    public static final ResourceLoader2 find(int id) {
        return cache[id];
    }

    public static final void setState(int id, int state) {
        // State 1 is never overwritten, but the sheet still gets the requested state.
        if (states[id] != 1) {
            states[id] = state;
        }
        if (cache[id] != null) {
            Sprite.setState(cache[id].sheetId, state);
        }
    }

    /**
     * Between scenes, 3 (wanted next) becomes 2 (in use), 2 becomes 0 (free), and 1 stays.
     */
    public static final void flush() {
        for (int i = 0; i < states.length; ++i) {
            if (states[i] != 1) {
                if (states[i] == 3) {
                    states[i] = 2;
                } else {
                    states[i] = 0;
                }
            }
        }
        Sprite.resetStates();
    }

    /**
     * Drops only sets in state 0, so it frees what the last scene used once flush has run.
     */
    public static final void clearCache() {
        for (int i = 0; i < states.length; ++i) {
            if (states[i] == 0) {
                cache[i] = null;
            }
        }
        Sprite.clearUnused();
    }

    public static final boolean isLoaded(int id, int state) {
        return cache[id] != null && states[id] == state;
    }

    /** Frees the set; its sheet stays until Sprite.dispose. */
    public static final void dispose(int id) {
        cache[id] = null;
        states[id] = 0;
    }

    public final int actionCount() {
        return frames.length;
    }

    public final short frameCount(int action) {
        return (short) frames[action].length;
    }

    /**
     * Draws a frame of action & 0xFFFF at (x, y); bits 31 and 30 of action
     * mirror it across x and y.
     */
    public final void draw(Graphics g, int x, int y, int action, int frame, int palette) {
        // Bits 31 and 30 are kept to pass on to the sheet; the low 16 bits pick the action.
        int flip = action & 0xC0000000;
        short[] parts = frames[action & 0xFFFF][frame];
        for (int i = 0; i < parts.length; i += 3) {
            // Offsets are mirrored too, so the parts swap places along with their images.
            int dx = (flip & 0x80000000) != 0 ? -parts[i + 1] : parts[i + 1];
            int dy = (flip & 0x40000000) != 0 ? -parts[i + 2] : parts[i + 2];
            // The mask keeps the short unsigned so its sign does not spill into the flip bits. For
            // example, 0x8005 read as -32763 stays 0x8005.
            sheet.draw(g, x + dx, y + dy, (parts[i] & 0xFFFF) | flip, palette, 0);
        }
    }
}
