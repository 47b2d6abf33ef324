package unnamed;

/**
 * Reads one part of a /res table file (string, skill, enemy .bin) and parses
 * it as a table: s16 row count, then per row s16 cell count and the cells.
 * A string cell is s16 byte length and little-endian 16-bit characters (as in
 * DataReader.loadText); an int cell is s32.
 */
public final class ResourceLoader {

    public static final ResourceLoader instance = new ResourceLoader();

    private static byte[] data;
    private static int position;

    private ResourceLoader() {
    }

    public static final ResourceLoader getInstance() {
        return instance;
    }

    /**
     * The static methods read from the buffer and cursor that this sets, so tables come back in
     * file order from the start of the part.
     */
    public final void load(String file, int part) {
        data = DataReader.readResource(file, part);
        position = 0;
    }

    public static final String[][] loadStringTable() {
        String[][] table = new String[read(2)][];
        for (int i = 0; i < table.length; ++i) {
            table[i] = new String[read(2)];
            for (int j = 0; j < table[i].length; ++j) {
                // The cell length is in bytes, two per character. For example, 6 bytes give 3
                // characters.
                char[] characters = new char[read(2) / 2];
                for (int k = 0; k < characters.length; ++k) {
                    characters[k] = (char) read(2);
                }
                table[i][j] = new String(characters);
            }
        }
        return table;
    }

    public static final int[][] loadIntTable() {
        int[][] table = new int[read(2)][];
        for (int i = 0; i < table.length; ++i) {
            table[i] = new int[read(2)];
            for (int j = 0; j < table[i].length; ++j) {
                table[i][j] = read(4);
            }
        }
        return table;
    }

    /** The first row of an int table. */
    public static final int[] loadIntArray() {
        // Rows after the first are read and dropped.
        return loadIntTable()[0];
    }

    private static int read(int length) {
        // The cursor advances first, so the value is read from the old position.
        position += length;
        return DataReader.bytesToInt(data, position - length, length);
    }
}
