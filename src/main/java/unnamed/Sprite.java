/*
 * Base sprite type plus an 80-slot cache that loads, shares and frees sprites by id. getSprite
 * returns the cached instance, or opens the id's part and hands it to TileSprite or PackedSprite
 * by format byte. Freeing runs in order: resetStates, then marking through getSprite or setState,
 * then clearUnused releases ids left at 0.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public abstract class Sprite {

    protected int paletteCount;
    protected int width, height;
    protected short count;
    protected short[] xs;
    protected short[] ys;
    protected short[] widths;
    protected short[] heights;

    private static Sprite[] cache = new Sprite[80];
    private static int[] states = new int[80];

    public boolean isPacked;

    protected Sprite() {
    }

    public final int getFrameWidth(int frame){
        return (int) widths[frame];
    }

    public final int getFrameHeight(int frame){
        return (int) heights[frame];
    }

    public final void draw(Graphics g, int x, int y, int frame) {
        draw(g, x, y, frame, 0, 0);
    }

    public void draw(Graphics g, int x, int y, int frame, int palette, int unused){}

    public void release(){}

    public static final Sprite getCached(int index){
        return cache[index];
    }


    /**
     * State 1 is never overwritten here or by resetStates, so clearUnused never frees it.
     */
    public static final void setState(int id, int state) {
        if (states[id] != 1) {
            states[id] = state;
        }
    }

    /**
     * State 3 drops to 2 and any other state except 1 drops to 0, so a 3 survives one extra cycle:
     * reset to 2, reset to 0, then freed unless marked again.
     */
    public static final void resetStates() {
        for (int i = 0; i < states.length; ++i) {
            if (states[i] != 1) {
                if (states[i] == 3) {
                    states[i] = 2;
                } else {
                    states[i] = 0;
                }
            }
        }
    }

    public static final void clearUnused() {
        for (int i = 0; i < states.length; ++i) {
            if (states[i] == 0 && cache[i] != null) {
                cache[i].release();
                cache[i] = null;
            }
        }
    }

    public static final void dispose(int id) {
        cache[id].release();
        cache[id] = null;
    }

    /**
     * Ids 24-25 are parts 0-1 of spt0.bin; 57-59 are parts 0-2 of spt1.bin, 66 part 3 and 72 part
     * 4. Any other id is part id of spt.bin.
     */
    public static Sprite getSprite(int id, int state) {
        if (cache[id] != null) {
            setState(id, state);
            return cache[id];
        }
        try {
            InputStream in;
            if (id == 24 || id == 25) {
                in = DataReader.openStream("/res/spt0.bin", id - 24);
            } else if (id != 57 && id != 58 && id != 59 && id != 66 && id != 72) {
                in = DataReader.openStream("/res/spt.bin", id);
            } else {
                if(id < 66){
                    in = DataReader.openStream("/res/spt1.bin", id - 57);
                }else if(id == 66){
                    in = DataReader.openStream("/res/spt1.bin", 3);
                }else{
                    in = DataReader.openStream("/res/spt1.bin", 4);
                }
            }

            // Format bit 0x4 picks TileSprite. If a loader returns null, the isPacked write
            // throws, and the catch returns null.
            int format = DataReader.readByte(in);
            if ((format & 0x4) != 0) {
                cache[id] = TileSprite.load(in, id);
                cache[id].isPacked = false;
            } else {
                cache[id] = PackedSprite.load(in, id);
                cache[id].isPacked = true;
            }
            states[id] = state;
            return cache[id];
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
