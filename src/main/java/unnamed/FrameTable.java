/*
 * Holds a type code and a list of (slot, current index) pairs, filled either from live ScriptTrack
 * objects or from a byte array.
 */
package unnamed;

public final class FrameTable {
    int type;
    public int[][] pairs;

    public FrameTable(int type, ScriptTrack[] tracks) {
        this.type = type;
        fill(tracks);
    }

    public FrameTable() {
    }

    public final void fill(ScriptTrack[] tracks) {
        pairs = new int[tracks.length][2];
        for (int i = 0; i < pairs.length; i++) {
            pairs[i][0] = tracks[i].slot;
            pairs[i][1] = tracks[i].currentIndex;
        }
    }

    /**
     * The layout is a type byte, a pair-count byte, then two bytes per pair. The method returns
     * the offset just past them, so offset 0 with 3 pairs returns 8.
     */
    public final int readFrom(byte[] data, int offset) {
        type = data[offset];
        pairs = new int[data[offset + 1]][2];
        int pos = offset + 2 + (pairs.length << 1);
        for (int i = 0; i < pairs.length; i++) {
            for (int off = 0; off < 2; off++) {
                pairs[i][off] = data[offset + 2 + (i << 1) + off];
            }
        }

        return pos;
    }
}
