/*
 * Reads little-endian numbers and packed resource files. A packed file holds a 4-byte part count,
 * then one 4-byte offset per part, then the part data, and the offsets count from the end of that
 * table. readResource and openStream both walk the offset table, and loadImage and loadText build
 * on readResource. Small static buffers are reused by every read, so each result must be taken
 * before the next call.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;

public final class DataReader {
	
    /** byte */
    private static byte[] byteBuffer = new byte[1];
    /** 2 bytes */
    private static byte[] shortBuffer = new byte[2];
    /** 4 bytes */
    private static byte[] intBuffer = new byte[4];

    static Random random;

    static {
        DataReader.random = new Random();
        DataReader.random.setSeed(System.currentTimeMillis());
    }

    public static byte readByte(final InputStream in) throws IOException {
        in.read(byteBuffer);
        return byteBuffer[0];
    }

    public static short readShort(final InputStream in) throws IOException {
        new DataInputStream(in).readFully(shortBuffer);
        // The second byte is the high one, e.g. bytes 0x34, 0x12 give 0x1234, and the high byte
        // keeps its sign.
        return (short)(shortBuffer[1] << 8 | shortBuffer[0] & 0xFF);
    }

    /**
     * Builds a little-endian value from length bytes and sign-extends only the last byte. So
     * {0xFF, 0xFF} with length 2 gives -1, while a single byte 0x80 gives -128.
     */
    public static int bytesToInt(final byte[] buffer, final int index, final int length) {
        int r = 0;
        for (int i = length - 1; i >= 0; --i) {
            r <<= 8;
            if (i == length - 1) {
                r |= buffer[i + index];
            } else {
                r |= (buffer[i + index] & 0xFF);
            }
        }
        return r;
    }

    /**
     * Reads eight bytes from index, little-endian, taking the sign from the last byte.
     */
    public static long bytesToLong(final byte[] buffer, final int index, final int length) {
        long r = 0L;
        for (int i = 7; i >= 0; --i) {
            r <<= 8;
            if (i == 7) {
                r |= buffer[i + index];
            } else {
                r |= (buffer[i + index] & 0xFF);
            }
        }
        return r;
    }

    public static Image loadImage(final String file, final int index) {
        byte[] buffer;
        return Image.createImage(buffer = readResource(file, index), 0, buffer.length);
    }

    /**
     * Loads a resource part holding five header values followed by
     * little-endian 16-bit characters.
     * 
     * @param file resource path
     * @param index part index
     * @param attributes receives the five header values
     */
    public static String loadText(final String file, final int index, final int[] attributes) {
        // Bytes 0-1 hold a 16-bit value, bytes 2-5 one signed byte each, and bytes 6-7 the text
        // size in bytes, followed by the characters, so a size of 10 yields 5 chars. When the part
        // cannot be read, this returns null and leaves attributes untouched.
        final byte[] data = readResource(file, index);
        String text = null;
        if (data != null) {
            attributes[0] = bytesToInt(data, 0, 2);
            attributes[1] = bytesToInt(data, 2, 1);
            attributes[2] = bytesToInt(data, 3, 1);
            attributes[3] = bytesToInt(data, 4, 1);
            attributes[4] = bytesToInt(data, 5, 1);
            final char[] characters = new char[bytesToInt(data, 6, 2) / 2];
            for (int i = 0; i < characters.length; ++i) {
                characters[i] = (char) bytesToInt(data, (i << 1) + 8, 2);
            }
            text = new String(characters);
        }
        return text;
    }

    /**
     * Open a separate input stream to the specified resource, and seek to the
     * specified part.
     * 
     * @param filename resource path
     * @param index part index
     */
    public static InputStream openStream(final String filename, final int index) {
        // Returns the stream still open at the part's first byte; the caller reads and closes it.
        // An index outside the table skips nothing and leaves the stream just past the offset
        // table.
        try {
            int currentPosition = 0;
            final DataInputStream stream = new DataInputStream(filename.getClass().getResourceAsStream(filename));
            stream.readFully(DataReader.intBuffer);
            // number of parts in the file
            int packets = bytesToInt(DataReader.intBuffer, 0, 4);
            for (int i = 0; i < packets; ++i) {
                stream.readFully(DataReader.intBuffer);
                if (i == index) { // found target
                    currentPosition = bytesToInt(DataReader.intBuffer, 0, 4);
                }
            }
            stream.skipBytes(currentPosition);
            return stream;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * A part's length is the next offset minus its own, e.g. offsets 0 and 500 give 500 bytes for
     * part 0. The last part has no following offset, so its length stays 0 and an empty array is
     * returned. Any exception returns null.
     */
    public static byte[] readResource(final String file, final int index) {
        int position = 0;
        int length = 0;
        try {
            final DataInputStream in = new DataInputStream(file.getClass().getResourceAsStream(file));
            in.readFully(intBuffer);
            int partCount = bytesToInt(intBuffer, 0, 4);
            for (int i = 0; i < partCount; ++i) {
                in.readFully(intBuffer);
                if (i == index) {
                    position = bytesToInt(intBuffer, 0, 4);
                } else if (i == index + 1) {
                    length = bytesToInt(intBuffer, 0, 4) - position;
                }
            }
            in.skipBytes(position);
            byte[] data = new byte[length];
            in.readFully(data);
            in.close();
            return data;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private DataReader() {
    }
}
