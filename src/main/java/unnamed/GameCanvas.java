/*
 * Full-screen canvas that paints the game through a GameScreen, moves a 240 by 320 camera over the
 * world, and turns key events into bit flags. Camera values are fixed point with 10 fraction bits.
 * attachWorld snaps the camera to an actor, while followWorld moves it toward the actor, or toward
 * a set target, by up to 20 pixels per call; both clamp it to the world. Each press updates the
 * held keyState and is also appended to a three-slot ring queue that pollKey drains. drawIntro
 * moves through the splash screens one call at a time before starting game loading.
 */
package unnamed;

import com.sinaflying.engine.GameMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas {
    /**
     * Fixed point; after each clampCamera call it holds whole pixels between 0 and the world size
     * minus 241 or 321.
     */
    public int cameraX;
    public int cameraY;
    private int viewWidth;
    private int viewHeight;
    /**
     * The step followWorld applies this call: 0 or plus or minus 20480.
     */
    private int stepX;

    private int stepY;
    private int targetX;
    private int targetY;
    /**
     * When set, followWorld aims at targetX and targetY instead of the actor.
     */
    private boolean followTarget;
    private int introStage;
    /**
     * Bit of the last accepted press, cleared to 0 on release.
     */
    private int keyState;
    public static int fontHeight;
    private boolean painting;

    private long nowTime;
    private long stageStartTime;
    private static Image[] splashImages = new Image[4];
    /**
     * Static ring buffer: head is the next slot to read and tail the next to write. Equal means
     * empty, so it holds at most two unread keys.
     */
    private static int[] keyQueue = new int[3];
    private static int keyQueueTail = 0;
    private static int keyQueueHead = 0;
    public GameMIDlet midlet;
    private GameScreen gameFlow;

    public static Graphics currentGraphics;

    public GameCanvas(GameMIDlet midlet) {
        setFullScreenMode(true);
        gameFlow = new GameScreen(this);
        this.midlet = midlet;
        painting = false;
        // 240 and 320 with 10 fraction bits
        viewWidth = 245760;
        viewHeight = 327680;
    }

    public final void setTarget(int x, int y) {
        targetY = y;
        targetX = x;
        followTarget = true;
    }

    public final void stopFollow() {
        followTarget = false;
    }

    /**
     * painting is true only while GameScreen.render runs.
     */
    public final void paint(Graphics g) {
        painting = true;
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        fontHeight = g.getFont().getHeight();
        gameFlow.render(g);
        painting = false;
    }

    /**
     * Snaps without easing and drops any target set by setTarget.
     */
    public final void attachWorld(Actor actor, int width, int height) {
        followTarget = false;
        cameraX = actor.screenX(viewWidth);
        cameraY = actor.screenY(viewHeight);

        stepX = stepY = 0;
        clampCamera(width, height);
    }

    /**
     * Applies the same clamp as clampCamera, so a target near a world edge still counts as reached
     * once followWorld stops; compared in whole pixels.
     */
    public final boolean isCameraAtTarget(int mapWidth, int mapHeight) {
        int camX = cameraX >> 10;
        int camY = cameraY >> 10;
        int goalX = Math.min(targetX >> 10, mapWidth - 240 - 1);
        if (goalX < 0) {
            goalX = 0;
        }

        int goalY = Math.min(targetY >> 10, mapHeight - 320 - 1);
        if (goalY < 0) {
            goalY = 0;
        }

        return camX == goalX && camY == goalY;
    }

    public final void followWorld(Actor actor, int width, int height) {
        int centerX;
        int centerY;
        if (followTarget) {
            centerX = targetX;
            centerY = targetY;
        } else {
            centerX = actor.screenX(viewWidth);
            centerY = actor.screenY(viewHeight);
        }

        stepY = stepX = 0;
        // A gap over 20 pixels moves 20; anything smaller snaps. For example, with the camera at 0
        // and the goal at 50 pixels, it goes to 20, then 40, then 50.
        if (cameraX < centerX) {
            if (centerX - cameraX > 20480) {
                stepX = 20480;
            } else {
                cameraX = centerX;
            }
        } else if (cameraX > centerX) {
            if (cameraX - centerX > 20480) {
                stepX = -20480;
            } else {
                cameraX = centerX;
            }
        }

        if (cameraY < centerY) {
            if (centerY - cameraY > 20480) {
                stepY = 20480;
            } else {
                cameraY = centerY;
            }
        } else if (cameraY > centerY) {
            if (cameraY - centerY > 20480) {
                stepY = -20480;
            } else {
                cameraY = centerY;
            }
        }

        cameraX += stepX;
        cameraY += stepY;
        clampCamera(width, height);
    }

    /**
     * Drops the fraction. In a world 400 wide the largest camX is 400 - 240 - 1 = 159, and a world
     * narrower than 241 gives 0.
     */
    private final void clampCamera(int worldWidth, int worldHeight) {
        int camX = cameraX >> 10;
        int camY = cameraY >> 10;
        int clampedX = Math.min(camX, worldWidth - 240 - 1);
        if (clampedX < 0) {
            clampedX = 0;
        }

        int clampedY = Math.min(camY, worldHeight - 320 - 1);
        if (clampedY < 0) {
            clampedY = 0;
        }

        cameraX = clampedX << 10;
        cameraY = clampedY << 10;
    }

    /**
     * Called each frame. Stage 0 loads the save slots and four images. Stages 1 to 3 each last
     * over 1700 ms by Clock.now and null their images afterward. Stage 4 never advances, so every
     * later call goes to enterBeginLoad.
     */
    public final void drawIntro(Graphics g) {
        currentGraphics = g;
        g.setClip(0, 0, 240, 320);
        if (introStage == 0) {
            gameFlow.loadSaveSlots();
            int index = 0;

            while (index < 4) {
                splashImages[index] = DataReader.loadImage("/res/logo.bin", index);
                ++index;
            }

            ++introStage;
            stageStartTime = Clock.now();
        } else if (introStage == 1) {
            DrawUtil.fill(g, 0, 0, 240, 320, 16777215);
            // Anchor 17 is HCENTER | TOP, centering the image at x 120 and vertically by its
            // height.
            g.drawImage(splashImages[0], 120, (320 - splashImages[0].getHeight()) / 2, 17);
            nowTime = Clock.now();
            if (nowTime - stageStartTime > 1700L) {
                ++introStage;
                stageStartTime = Clock.now();
                splashImages[0] = null;
            }
        } else if (introStage == 2) {
            g.setColor(16777215);
            g.fillRect(0, 0, 240, 320);
            g.drawImage(splashImages[1], 6, 6, 20);
            g.drawImage(splashImages[2], 120, (320 - splashImages[2].getHeight()) / 2, 17);
            g.setColor(155, 166, 173);
            g.drawString("晨星移动代理发行", 120, (320 - splashImages[2].getHeight()) / 2 + splashImages[2].getHeight() + 2, 17);
            nowTime = Clock.now();
            if (nowTime - stageStartTime > 1700L) {
                ++introStage;
                stageStartTime = Clock.now();
                splashImages[1] = null;
                splashImages[2] = null;
            }
        } else if (introStage == 3) {
            g.setColor(16777215);
            g.fillRect(0, 0, 240, 320);
            g.drawImage(splashImages[3], (240 - splashImages[3].getWidth()) / 2, (320 - splashImages[3].getHeight()) / 2, 20);
            nowTime = Clock.now();
            if (nowTime - stageStartTime > 1700L) {
                ++introStage;
                splashImages[3] = null;
            }
        } else if (introStage == 4) {
            gameFlow.enterBeginLoad();
        }
    }

    /**
     * Each key becomes one bit: left 1, right 2, up 4, down 8, select or '5' 16, '*' 32, '#' 64,
     * soft keys 65536 and 131072. Besides digit characters, the negative codes and the Canvas game
     * actions UP 1, LEFT 2, RIGHT 5 and DOWN 6 map to the same bits.
     */
    public final void keyPressed(int code) {
        int key;
        switch(code) {
            case -7:
                key = 131072;
                break;
            case -6:
                key = 65536;
                break;
            case -5:
            case 53:
                key = 16;
                break;
            case -4:
            case 5:
            case 54:
                key = 2;
                break;
            case -3:
            case 2:
            case 52:
                key = 1;
                break;
            case -2:
            case 6:
            case 56:
                key = 8;
                break;
            case -1:
            case 1:
            case 50:
                key = 4;
                break;
            case 35:
                key = 64;
                break;
            case 42:
                key = 32;
                break;
            case 48:
                key = 128;
                break;
            case 49:
                key = 256;
                break;
            case 51:
                key = 1024;
                break;
            case 55:
                key = 8192;
                break;
            case 57:
                key = 32768;
                break;
            default:
                key = 0;
        }

        // While the player charges or guards in screen state 8, any key but 16 is dropped
        // entirely, neither stored nor queued.
        if (key != 16 && GameScreen.screenState == 8 && (Actor.player.isCharging() || Actor.player.isGuarding())) {
            return;
        }

        keyState = key;
        // Soft keys act at once and are still queued like other keys.
        if (keyState == 65536) {
            gameFlow.onLeftSoftKey();
        } else if (keyState == 131072) {
            gameFlow.onRightSoftKey();
        }

        // Unmapped keys are queued as 0, which pollKey returns just as it does for an empty queue.
        // With the queue empty, presses A, B and C fill slots 0 to 2; tail wraps to 0, which
        // equals head, so head moves to 1 and A is lost.
        keyQueue[keyQueueTail] = keyState;
        ++keyQueueTail;
        if (keyQueueTail >= 3) {
            keyQueueTail = 0;
        }

        // queue full: drop the oldest key
        if (keyQueueTail == keyQueueHead) {
            ++keyQueueHead;
            if (keyQueueHead >= 3) {
                keyQueueHead = 0;
            }
        }

    }

    /**
     * Acts on the last stored keyState, not on the released code. In screen state 8, releasing 16
     * ends a charge and releasing a direction restarts the dash tap.
     */
    public final void keyReleased(int code) {
        if (keyState == 16) {
            if (GameScreen.screenState == 8) {
                Actor.player.finishCharge();
            }
        } else if ((keyState == 1 || keyState == 2 || keyState == 4 || keyState == 8) && GameScreen.screenState == 8) {
            Actor.player.restartDashTap();
        }

        keyState = 0;
    }

    public final void resetKeys() {
        // Empties the queue; keyState is left as it is.
        keyQueueHead = 0;
        keyQueueTail = 0;
    }

    public final int pollKey() {
        if (keyQueueTail == keyQueueHead) {
            return 0;
        } else {
            int code = keyQueue[keyQueueHead];
            ++keyQueueHead;
            if (keyQueueHead == 3) {
                keyQueueHead = 0;
            }

            return code;
        }
    }

    public final int getKeyState() {
        return keyState;
    }

    public final void clearKey() {
        keyState = 0;
    }

    public final void hideNotify() {
        // Pauses the game when the canvas is hidden; showNotify hands back to GameScreen.onShow.
        gameFlow.pauseGame();
    }

    protected final void showNotify() {
        gameFlow.onShow();
    }

}
