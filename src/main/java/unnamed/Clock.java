package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Clock {
    // volume 0..98 in steps of 14 (seven bars); savedVolume is restored when a volume screen is cancelled
    public static int volume = 70;
    public static int savedVolume = 70;

    // item and gem data, loaded by resetTimers: names [kind][id] (string.bin part 9);
    // table (string.bin part 15) rows 0-3 colour [kind][id], rows 4-6 gem effect, boosted stat and value [id],
    // row 7 type code of materials and gems [id], row 8 {minItemId, maxItemId, socketCost, roll range};
    // equipment rows GameScene.unitData [id] = {slot, stat 0, stat 1, stat 2, type code}
    public static int minItemId;
    public static int maxItemId;
    public static int socketCost;
    private static String[][] itemNames;
    private static int[][] itemTable;

    // shared buffers
    public static int[] bufferA;
    public static int[] bufferB;
    public static int[] bufferC;
    public static int[] bufferD;
    public static int[] shadeBuffer;
    public static StringBuffer textBuffer = new StringBuffer();
    // width of a CJK character: the scrolling texts break lines every 180 / cjkWidth characters
    public static int cjkWidth;

    // start, intro and story text: the title decor drifts scrollDir * scrollSpeed px a frame;
    // the scrolling text has risen for introScroll frames, 3 (prologue) or 4 (story) px every introMode frames
    public static int introMode;
    public static int introScroll;
    public static int scrollDir;
    public static int scrollSpeed;
    public static String text;
    private static int decorX;
    private static int startTick;
    public static String pendingTitle;
    public static String pendingLabel;
    public static boolean centered;

    // save and load
    public static int choiceState;
    public static int selectedSlot;
    public static int lastSlot;

    // in-game tabs
    public static int pageTotal;
    public static int itemMode;
    public static int itemSel;
    public static int itemPick;
    public static int itemCursor;
    public static int shopMode;
    public static int taskState;
    public static int phase;
    public static int phaseNext;
    public static boolean itemConfirmed;

    // skills
    public static int skillTab;
    public static int skillState;
    public static int skillCursor;
    public static int skillMessage;
    public static int skillId;
    public static int learnedSkill;
    public static boolean learnEnabled;
    public static int[] skillTabSizes;

    // smithy
    public static int cursorStep;
    public static int cursorPos;
    public static int prevState;
    public static int itemCount;
    public static int unitCost;
    public static int quickCount;
    public static int selectedItem;
    public static int leftOffset;
    public static int itemIndex;
    public static int upgradeLevel;
    public static int upgradeTimer;
    public static int listTop;
    public static int scrollX;
    public static int holdFrames;
    public static int cursorFrame;
    public static int slotCount;
    public static int hoverSlot;
    public static boolean hasSlot;
    public static int[] nextState;
    public static int[] slotFlags;

    // gem inlay
    public static int statSel;
    public static int statPage;
    public static int pickOffset;
    public static long statValue;

    // shop
    public static String[][] textTable;
    public static int pickMode;
    public static int pickIndex;
    public static int pickState;

    // dice
    public static int diceState;
    public static int diceBet;
    public static int diceGuess;
    public static int diceMessage;
    public static int betStep;
    public static int dieOne;
    public static int dieTwo;
    public static int dieThree;
    public static boolean diceWon;

    public static final long now() {
        return System.currentTimeMillis();
    }

    public static final long nowTime() {
        return now();
    }

    public static final void resetTimers() {
        ResourceLoader.instance.load("/res/string.bin", 9);
        itemNames = ResourceLoader.loadStringTable();
        ResourceLoader.instance.load("/res/string.bin", 15);
        itemTable = ResourceLoader.loadIntTable();
        minItemId = itemTable[8][0];
        maxItemId = itemTable[8][1];
        socketCost = itemTable[8][2];
    }

    // guards at method entries: none of them ever holds
    public static final boolean isBusy() {
        return false;
    }

    public static final boolean isClockPaused() {
        return false;
    }

    public static final boolean isClockStopped() {
        return false;
    }

    public static final boolean isFrozen() {
        return false;
    }

    public static final boolean isIdle() {
        return false;
    }

    public static final boolean isLocked() {
        return false;
    }

    public static final boolean isPaused() {
        return false;
    }

    public static final boolean isSpawnBlocked() {
        return false;
    }

    public static final boolean isTimeStopped() {
        return false;
    }

    public static final String itemName(int kind, int id) {
        return itemNames[kind][id];
    }

    public static final int itemColor(int kind, int id) {
        return itemTable[kind][id];
    }

    public static final int itemTypeCode(int category, int id) {
        if (category == 1) {
            return GameScene.unitData[id][4];
        }
        return itemTable[7][id];
    }

    public static final int slotOf(int id) {
        return GameScene.unitData[id][0];
    }

    public static final int primaryStat(int id) {
        return GameScene.unitData[id][1];
    }

    public static final int secondaryStat(int id) {
        return GameScene.unitData[id][2];
    }

    public static final int tertiaryStat(int id) {
        return GameScene.unitData[id][3];
    }

    public static final int gemInfo(int field, int id) {
        return itemTable[4 + field][id];
    }

    public static final int gemRollRange() {
        return itemTable[8][3];
    }

    // whether the player's hit breaks the jar or creature open: a roll of the gems set in the weapon
    // (Hero.rollGemEffect rolls those of equippedCharms[0]) comes up with the gem effect kind
    public static final boolean rollCharm(int kind, long weapon) {
        return Actor.player.rollGemEffect(false) == kind;
    }

    // the full-screen panel of the menus, framed as the tab bar is, with its title centred on titleX
    public static final void drawFrame(Graphics g, int x, int y, int w, int h, String title, int titleX, boolean b) {
        DrawUtil.fill(g, x, y, w, h, 807229);
        g.setColor(0);
        g.drawRect(x, y, w - 1, h - 1);
        g.setColor(13527095);
        g.drawRect(x + 1, y + 1, w - 3, h - 3);
        g.setColor(1129768);
        g.drawRect(x + 2, y + 2, w - 5, h - 5);
        GameScene.frameIcons.drawFrame(g, x, y, 1);
        GameScene.frameIcons.drawFrame(g, x + w, y, -2147483647);
        GameScene.frameIcons.drawFrame(g, x, y + h, 1073741825);
        GameScene.frameIcons.drawFrame(g, x + w, y + h, -1073741823);
        if (title.length() > 0) {
            DrawUtil.drawText(g, title, titleX, y + 6, 17, 7949, 11534197);
        }
    }

    // the soft-key icons (menuIcons frames, 4 confirm, 5 back); -1 draws none
    public static final void drawHeader(Graphics g, int left, int right) {
        if (left >= 0) {
            GameScene.menuIcons.drawFrame(g, 4, 295, left);
        }
        if (right >= 0) {
            GameScene.menuIcons.drawFrame(g, 196, 295, right);
        }
    }

    // s wrapped to the width between x and 240 - x, from its line first
    public static final void drawHint(Graphics g, String s, int x, int y, int color, int first) {
        DrawUtil.drawTextBox(g, s, first, s.length(), x, y, 240 - (x << 1), color, 20);
    }

    // a count in the HUD digits, ending at x
    public static final void drawNumber(Graphics g, int value, int x, int y, int style) {
        DrawUtil.drawNumber(g, GameScene.hudIcons, x, y, value, 9, false, false);
    }

    // the blinking highlight of the rectangle; cursorFrame restarts the blink on each screen
    public static final void drawCursor(Graphics g, int x, int y, int w, int h) {
        g.setColor(71, 58, 78);
        g.drawRect(x - 1, y - 1, w + 2, h + 2);
        if (cursorFrame++ % 6 <= 3) {
            g.setColor(255, 240, 165);
        } else {
            g.setColor(11116915);
        }
        g.drawRect(x, y, w, h);
    }

    // the title decor: cgImageC drifts across the title art and wraps, set 36 plays over it
    public static final void drawDecor(Graphics g) {
        ResourceLoader2 anim = ResourceLoader2.find(36);
        int span = 240 + GameScene.cgImageC.getWidth();
        decorX = (decorX + scrollDir * scrollSpeed + span) % span;
        g.drawImage(GameScene.cgImageC, decorX - GameScene.cgImageC.getWidth(), 0, 20);
        anim.draw(g, 0, 0, 0, GameScreen.frameCounter % anim.frameCount(0), 0);
    }

    // state 24, the opening after the sound prompt: set 15 plays once over cgImageB, then the title
    public static final void drawStartMenu(Graphics g, GameScreen screen) {
        ResourceLoader2 anim = ResourceLoader2.find(15);
        DrawUtil.fill(g, 0, 0, 240, 320, 16777215);
        g.drawImage(GameScene.cgImageB, 0, 0, 0);
        anim.draw(g, 0, 0, 0, startTick, 0);
        if (++startTick >= anim.frameCount(0)) {
            screen.enterIntro();
        }
    }

    // any key skips the opening
    public static final void startMenuKey(GameScreen screen, int key) {
        if (key != 0) {
            screen.enterIntro();
        }
    }

    // sets the title decor drifting, to the left or right, moving or still
    public static final void startLoad(boolean left, boolean move) {
        scrollDir = left ? -1 : 1;
        scrollSpeed = move ? 1 : 0;
    }

    // state 12: the tip and the loading bar of the five loading steps, then "press any key"
    public static final void drawHeadlines(Graphics g, String[] tips) {
        DrawUtil.fill(g, 0, 0, 240, 320, 0);
        DrawUtil.drawTextBox(g, tips[0], 0, tips[0].length(), 30, 140, 180, 16769172, 20);
        DrawUtil.fill(g, 54, 222, 132, 4, 4079166);
        if (GameScene.cachedTick != 0) {
            g.setColor(231, 189, 152);
            g.drawLine(54, 222, 54 + 132 * GameScene.cachedTick / 5 - 1, 222);
        }
        g.setColor(16731991);
        g.fillRect(54, 223, 132 * GameScene.cachedTick / 5, 3);
        if (GameScene.cachedTick == 5 && GameScreen.frameCounter % 9 < 5) {
            DrawUtil.drawText(g, "任意键继续", 120, 317, 33, 16349085, 16777215);
        }
    }

    // state 9: the hero has fallen; 5 or the left soft key loads a save, the right one goes to the title
    public static final void drawTaskView(Graphics g) {
        DrawUtil.fill(g, 0, 0, 240, 320, 0);
        g.drawImage(GameScene.sheetImage, 120, 160, 3);
        drawHeader(g, 4, 5);
    }

    // state 26: the story card of a script, left soft key or 5 goes on
    public static final void drawEnding(Graphics g) {
        drawFrame(g, 0, 0, 240, 320, "", 0, false);
        DrawUtil.drawTextBox(g, text, 0, text.length(), 30, 40, 180, 16769172, 20);
        drawHeader(g, 4, -1);
    }

    // state 27: the prologue rises under cgImageI until GameScreen's scrollLimit runs out
    public static final void drawIntroEnd(Graphics g) {
        DrawUtil.fill(g, 0, 0, 240, 320, 0);
        g.drawImage(GameScene.cgImageI, 120, 0, 17);
        drawScroll(g, 128, 320 - introScroll++ * 3 / introMode);
    }

    // the story text over the map (script op 11 mode 1) until the script's count runs out
    public static final void drawOverlay(Graphics g) {
        drawScroll(g, centered ? 100 : 160, 320 - introScroll++ * 4 / introMode);
    }

    // text in lines of 180 / cjkWidth characters from y down, over the half-darkened rows below top;
    // at top it fades into black through five strips
    private static void drawScroll(Graphics g, int top, int y) {
        int n = 180 / cjkWidth;
        int band = shadeBuffer.length / 240;
        g.setClip(0, top, 240, 320 - top);
        shade(g, 128, top + 5 * band, 320);
        for (int i = 0; i < text.length(); i += n, y += GameCanvas.fontHeight) {
            if (y < 320 && y + GameCanvas.fontHeight > top) {
                DrawUtil.drawText(g, text.substring(i, Math.min(i + n, text.length())), centered ? 120 : 30, y, centered ? 17 : 20, 0, 16769172);
            }
        }
        for (int k = 0; k < 5; k++) {
            shade(g, 255 - 25 * k, top + k * band, top + k * band + band);
        }
        g.setClip(0, 0, 240, 320);
    }

    // black of the given alpha over rows y0 to y1, a shadeBuffer strip at a time
    private static void shade(Graphics g, int alpha, int y0, int y1) {
        int band = shadeBuffer.length / 240;
        for (int i = 0; i < shadeBuffer.length; i++) {
            shadeBuffer[i] = alpha << 24;
        }
        for (; y0 < y1; y0 += band) {
            g.drawRGB(shadeBuffer, 0, 240, 0, y0, 240, Math.min(band, y1 - y0), true);
        }
    }

    public static final void drawSaveList(Graphics g, SaveSlot[] slots) {
    }

    public static final void drawSaveScreen(Graphics g, SaveSlot[] slots) {
    }

    public static final void saveKey(int key) {
    }

    public static final void confirmSave() {
    }

    public static final void selectAttrTab() {
    }

    public static final void selectItemTab() {
    }

    public static final void selectTaskTab(int n) {
    }

    public static final void selectSystemTab(SaveSlot[] slots, GameScreen screen) {
    }

    public static final void drawAttrTab(Graphics g) {
    }

    public static final void drawItemTab(Graphics g) {
    }

    public static final void drawSkillTab(Graphics g) {
    }

    public static final void drawTaskTab(Graphics g) {
    }

    public static final void drawSystemTab(Graphics g, SaveSlot[] slots) {
    }

    public static final void attrTabKey(int key) {
    }

    public static final void itemTabKey(int key) {
    }

    public static final void taskTabKey(int key) {
    }

    public static final void systemTabKey(int key, SaveSlot[] slots, GameScreen screen) {
    }

    public static final void drawSkillTree(Graphics g) {
    }

    public static final void drawItemPanel(Graphics g) {
    }

    public static final void drawBuyPanel(Graphics g) {
    }

    public static final void drawSkillPanel(Graphics g) {
    }

    public static final void drawUpgradePanel(Graphics g) {
    }

    public static final void drawQuickItemPanel(Graphics g) {
    }

    public static final void drawQuickSkillPanel(Graphics g) {
    }

    public static final void itemLeft() {
    }

    public static final void itemRight() {
    }

    public static final void itemUp() {
    }

    public static final void itemDown() {
    }

    public static final void quickRight() {
    }

    public static final void quickDown() {
    }

    public static final void skillLeft() {
    }

    public static final void skillRight() {
    }

    public static final void skillUp() {
    }

    public static final void skillDown() {
    }

    public static final void quickSkillRight() {
    }

    public static final void quickSkillDown() {
    }

    public static final void openItem(int i) {
    }

    public static final void selectItem(int i) {
    }

    public static final void confirmItem() {
    }

    public static final void confirmSkill() {
    }

    public static final boolean canUpgrade(int n) {
        return false;
    }

    public static final boolean hasSpace() {
        return false;
    }

    public static final void drawStatScreen(Graphics g) {
    }

    public static final void statKey(int key) {
    }

    public static final void commitStat() {
    }

    public static final void handleStatTab(GameScreen screen) {
    }

    public static final void drawMapScreen(Graphics g) {
    }

    public static final void mapKey(int key) {
    }

    public static final void setQuantity(int q) {
    }

    public static final void drawShopScreen(Graphics g) {
    }

    public static final void shopKey(int key) {
    }

    public static final void setItemPrice(long item) {
    }

    public static final void drawDiceScreen(Graphics g) {
    }
}
