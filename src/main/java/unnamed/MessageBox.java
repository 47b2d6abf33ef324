/*
 * Holds a message and its lines copied from tokens, with row height 24 and max width 251.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MessageBox {

    public String text = " ";
    public String[] lines;
    public int rowHeight;
    public int maxWidth;
    private int cursor = -1;

    public final void setMessage(Graphics g, String message, String[] tokens, int tag, int currRow, int sectionID) {
        // Copies into a fresh array, so later changes to tokens do not reach lines.
        lines = new String[tokens.length];
        for (int i = 0; i < tokens.length; ++i) {
            lines[i] = tokens[i];
        }
        rowHeight = 24;
        maxWidth = 251;
        text = message;
        cursor = 192;
    }
}
