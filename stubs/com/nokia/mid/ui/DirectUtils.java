/*
 * Stand-in for the Nokia UI API's DirectUtils (com.nokia.mid.ui), which no
 * package registry serves. It holds only the member the game calls: the
 * direct graphics of a Graphics is here the Graphics itself.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public final class DirectUtils {

    /**
     * Nokia's real method returns a DirectGraphics, not the Graphics passed in.
     */
    public static Graphics getDirectGraphics(final Graphics g) {
        return g;
    }

    private DirectUtils() {
    }
}
