package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Drawing helpers, the dialog/menu box and the game's random numbers.
 */
public final class DrawUtil {

    /** who speaks; set and cleared by TaskScript */
    public static int speakerId;
    /** the speaker's name, shown on the first row of the dialog box */
    public static String speakerName;
    /** the words of the dialog, laid out by layoutText */
    public static String dialogText;
    /** countLines(speakerName); cleared at the end of a dialog */
    public static int lineCount;
    /** cursor of the choice menu */
    public static int confirmCursor;
    /** kind of the choice menu, as set by TaskScript */
    public static int menuKind;
    /** quest chosen to abandon */
    public static int questId;

    private static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static final int BOX_ROWS = 4;

    private static String[] lines = new String[0];
    private static int firstLine;
    private static int linesPerPage;
    private static int tick;

    private static String boxText;
    private static int boxWidth;
    private static String[] boxLines;

    /** A number in [0, n); 0 when n <= 0. */
    public static final int random(int n) {
        return n <= 0 ? 0 : DataReader.random.nextInt(n);
    }

    public static final void fill(Graphics g, int x, int y, int w, int h, int rgb) {
        g.setColor(rgb);
        g.fillRect(x, y, w, h);
    }

    /** Text with a one-pixel border of outline colour around it. */
    public static final void drawText(Graphics g, String s, int x, int y, int anchor, int outline, int color) {
        g.setColor(outline);
        g.drawString(s, x - 1, y, anchor);
        g.drawString(s, x + 1, y, anchor);
        g.drawString(s, x, y - 1, anchor);
        g.drawString(s, x, y + 1, anchor);
        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }

    /**
     * A number in sprite digits: frame base + d is digit d. It starts at x when leftAlign,
     * otherwise it ends at x.
     */
    public static final void drawNumber(Graphics g, Sprite digits, int x, int y, int value, int base, boolean flag, boolean leftAlign) {
        String s = String.valueOf(value);
        // Right alignment moves x back by the whole width first. For example, 125 in 8-px digits
        // with x 100 starts at 76.
        if (!leftAlign) {
            for (int i = 0; i < s.length(); ++i) {
                x -= digits.getFrameWidth(base + s.charAt(i) - '0');
            }
        }
        for (int i = 0; i < s.length(); ++i) {
            int frame = base + s.charAt(i) - '0';
            digits.draw(g, x, y, frame);
            x += digits.getFrameWidth(frame);
        }
    }

    /** Splits s at '\n' and where a line would grow wider than width pixels. */
    private static String[] wrap(String s, int width) {
        Vector v = new Vector();
        int start = 0;
        int w = 0;
        for (int i = 0; i < s.length(); ++i) {
            char c = s.charAt(i);
            if (c == '\n') {
                v.addElement(s.substring(start, i));
                start = i + 1;
                w = 0;
            } else {
                w += font.charWidth(c);
                // The i > start check keeps at least one character per line, so a glyph wider than
                // width makes a line of its own instead of an empty one.
                if (w > width && i > start) {
                    v.addElement(s.substring(start, i));
                    start = i;
                    // The character that overflowed opens the new line, so its width is counted
                    // there.
                    w = font.charWidth(c);
                }
            }
        }
        // A trailing '\n' adds no empty last line, and an empty string gives no lines at all.
        if (start < s.length()) {
            v.addElement(s.substring(start));
        }
        String[] r = new String[v.size()];
        v.copyInto(r);
        return r;
    }

    /** Help pages: lines start..start+count-1 of text wrapped at width w, from (x, y) one font height apart. */
    public static final void drawTextBox(Graphics g, String s, int start, int count, int x, int y, int w, int color, int anchor) {
        // The cache is keyed on the string's identity, so an equal but distinct string is wrapped
        // again.
        if (s != boxText || w != boxWidth) {
            boxText = s;
            boxWidth = w;
            boxLines = wrap(s, w);
        }
        g.setColor(color);
        for (int i = start; i < start + count && i < boxLines.length; ++i) {
            g.drawString(boxLines[i], x, y + (i - start) * font.getHeight(), anchor);
        }
    }

    /** How many rows of the dialog box s takes. */
    public static final int countLines(String s) {
        // Uses the same width as layoutText, so the count matches the rows the dialog text takes.
        return wrap(s, 228).length;
    }

    /** Lays the dialog words out into the rows of the box. */
    public static final void layoutText() {
        lines = wrap(dialogText, 228);
    }

    /** Shows the first page; true when more text follows it. */
    public static final boolean open(Graphics g, int perPage) {
        // Starting one page before 0 lets nextPage's step land on 0. For example, with perPage 3
        // and 7 lines this shows 0..2 and returns true.
        firstLine = lines.length > 0 ? -perPage : 0;
        return nextPage(g, perPage);
    }

    /** Turns to the next page if there is one; true when more text follows the page shown. */
    public static final boolean nextPage(Graphics g, int perPage) {
        linesPerPage = perPage;
        // On the last page firstLine stays put, so further calls do not scroll past the end.
        if (firstLine + perPage < lines.length) {
            firstLine += perPage;
        }
        return firstLine + perPage < lines.length;
    }

    /** The dialog box at the bottom: name row, a page of text, and a row for the marker or the menu. */
    public static final void drawDialogBox(Graphics g) {
        int h = font.getHeight();
        // The box is BOX_ROWS font heights tall and ends 8 px above the bottom, which leaves room
        // for the marker triangle at 308..314. With h 14, top is 256.
        int top = 312 - BOX_ROWS * h;
        fill(g, 0, top, 240, 320 - top, 9871514);
        // Filling 1 px inside the first fill leaves a one-pixel border of the outer colour.
        fill(g, 1, top + 1, 238, 318 - top, 4362);
        // Anchor 20 is TOP|LEFT.
        drawText(g, speakerName, 6, top + 3, 20, 0, 16769172);
        g.setColor(16777215);
        for (int i = 0; i < linesPerPage && firstLine + i < lines.length; ++i) {
            g.drawString(lines[firstLine + i], 6, top + 3 + (i + 1) * h, 20);
        }
    }

    /** The blinking "press OK" marker. */
    public static final void drawMoreMarker(Graphics g) {
        // Visible on 3 of every 6 ticks; tick advances only while the marker is drawn.
        if (++tick % 6 < 3) {
            g.setColor(16769172);
            g.fillTriangle(224, 308, 234, 308, 229, 314);
        }
    }

    /** The menu items in a row ending at y, the one under the cursor in selColor. */
    public static final void drawMenu(Graphics g, int y, String[] items, int selColor, int color) {
        for (int i = 0; i < items.length; ++i) {
            g.setColor(i == confirmCursor ? selColor : color);
            // Each item is centred in an equal share of the 240-px width with anchor 33
            // (HCENTER|BOTTOM). Two items sit at x 60 and 180.
            g.drawString(items[i], 240 * (2 * i + 1) / (2 * items.length), y, 33);
        }
    }
}
