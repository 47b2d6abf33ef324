/*
 * Runs the game as a MIDlet. startApp shows one GameCanvas and starts a loop thread that repaints
 * it about every 80 ms. Pausing or destroying clears loop so the thread stops at its next check,
 * and destroying also stops GameScreen.sound.
 */
package com.sinaflying.engine;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;
import unnamed.GameScreen;

public final class GameMIDlet extends MIDlet implements Runnable {
    // all game logic runs in GameCanvas.paint, one frame per repaint
    private static final long FRAME_TIME = 80L;
    private GameCanvas canvas;
    /**
     * Volatile so the loop thread sees it cleared. After a quick pause and resume, the old thread
     * finds loop is no longer itself and exits, leaving only the new one.
     */
    private volatile Thread loop;

    public GameMIDlet() {
    }

    protected final void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas(this);
        }
        Display.getDisplay(this).setCurrent(canvas);
        if (loop == null) {
            loop = new Thread(this);
            loop.start();
        }
    }

    protected final void pauseApp() {
        loop = null;
        if (canvas != null) {
            canvas.hideNotify();
        }
    }

    protected final void destroyApp(boolean unconditional) {
        loop = null;
        if (GameScreen.sound != null) {
            GameScreen.sound.stop();
        }
    }

    public final void run() {
        Thread self = Thread.currentThread();
        while (loop == self) {
            long start = System.currentTimeMillis();
            canvas.repaint();
            canvas.serviceRepaints();
            long used = System.currentTimeMillis() - start;
            try {
                // A 30 ms frame sleeps 50 ms; a 90 ms frame still sleeps 1 ms.
                Thread.sleep(used < FRAME_TIME ? FRAME_TIME - used : 1L);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
