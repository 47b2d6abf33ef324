package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Clock {
    // volume 0..98 in steps of 14 (seven bars); savedVolume is restored when a volume screen is cancelled
    public static int volume = 70;
    public static int savedVolume = 70;

    // item and gem data, loaded by loadItemTables: names [kind][id] (string.bin part 9);
    // table (string.bin part 15) rows 0-3 colour [kind][id], rows 4-6 gem effect, boosted stat and value [id],
    // row 7 type code of materials and gems [id], row 8 {firstGemId, lastGemId, socketCost, roll range};
    // equipment rows GameScene.unitData [id] = {slot, stat 0, stat 1, stat 2, type code}
    public static int firstGemId;
    public static int lastGemId;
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
    // the scrolling text has risen for introScroll frames, 3 (prologue) or 4 (story) px every scrollDelay frames
    public static int scrollDelay;
    public static int introScroll;
    public static int scrollDir;
    public static int scrollSpeed;
    public static String text;
    private static int decorX;
    private static int startTick;
    public static String doneTitle;
    public static String doneLabel;
    public static boolean centered;

    // save and load
    public static int choiceState;
    public static int selectedSlot;
    public static int lastSlot;
    // the slots the save screen shows, kept for confirmSave; the zone names and task ids (string.bin part 4)
    private static SaveSlot[] saveSlots;
    private static String[][] areaNames;

    // in-game tabs
    public static int attrCursor;
    public static int itemMode;
    public static int itemSel;
    public static int itemPick;
    public static int itemCursor;
    public static int questMode;
    public static int questCursor;
    public static int systemMode;
    public static int systemCursor;
    public static boolean bagFullShown;

    // the attributes tab: attrCursor is the attribute under the cursor, the only one holding points not yet
    // committed (Hero.extraStats). The items tab: itemMode 1 the bag, 2 the action of the item under the
    // cursor (itemSel on it), 3 and 4 the change that equipping or unequipping it makes; the cursor is on the
    // piece equipped in slot itemPick, or on bag slot itemCursor when itemPick is -1; bagFullShown shows the
    // refusal of a full bag.

    // the hero's stats in Hero.statSnapshot order: life, spirit, attack, defence, knockback, spirit regained, luck
    private static final String[] statNames = {"生命", "元神", "攻击", "防御", "击退", "回气", "幸运"};
    // the equipment slots (Hero.equippedCharms), the kinds of the other items (0 material, 2 gem, 3 potion),
    // what the potions do (Hero.useConsumable), and the actions of the items: equip, unequip, use
    private static final String[] slotNames = {"武器", "头盔", "铠甲", "护腕", "靴子"};
    private static final String[] kindNames = {"材料", "", "宝石", "药剂"};
    private static final String[] potionUses = {"恢复生命70", "防御+20，持续一段时间", "恢复元神80", "火药技能所用", "陷阱技能所用",
        "引线技能所用"};
    private static final String[] itemActions = {"装备", "卸下", "使用"};

    // skills
    public static int skillTab;
    public static int skillState;
    public static int skillCursor;
    public static int skillMessage;
    public static int skillId;
    public static int learnedSkill;
    public static boolean learnEnabled;
    public static int[] skillTabSizes = new int[3];

    // skills, in the tab (learnEnabled false) and at the master (state 28): page skillTab lists the skills
    // that ask for attribute skillTab, skillCursor is the row of skillId under the cursor; skillState 1 asks
    // before learning it; skillMessage 10 says why it cannot be learned, 20 that learnedSkill was learned,
    // until the next key (then -1)

    // smithy
    public static int cursorStep;
    public static int rareCount;
    public static int prevState;
    public static int rareChoices;
    public static int unitCost;
    public static int quickCount;
    public static int selectedItem;
    public static int forgeFramesLeft;
    public static int cursorRecipe;
    public static int synthesisCount;
    public static int synthesisFrames;
    public static int listTop;
    public static int scrollX;
    public static int holdFrames;
    public static int cursorFrame;
    public static int listSize;
    public static int hoverSlot;
    public static boolean hasSlot;
    public static int[] quickRecipes;
    public static int[] slotFlags;
    // the recipes (string.bin parts 17 forge, 18 synthesis): a row each, the product's id, its gold, then each
    // material's id and count; the recipe of the panel open, and what it made
    private static int[][] forgeRecipes;
    private static int[][] synthesisRecipes;
    private static int[] recipe;
    private static long product;
    // the rare material, a socket for each added at the forge; the frames the work takes
    private static final int RARE = 91;
    private static final int WORK = 16;

    // state 17, the smithy: the forge's list (subState 0), panel (1) and list of what the hero can make now (4);
    // the same of synthesis (2, 3, 5). selectedItem is the cursor of the list shown, listSize its rows and
    // listTop the first on its page; quickRecipes holds the recipes of lists 4 and 5, quickCount of them. In the
    // forge panel selectedItem is the recipe; in synthesis synthesisIndex. cursorStep: 0 choose, 1 confirm, 2 work,
    // 3 and 4 the result. The forge adds rareCount rare materials; the synthesis makes synthesisCount units.

    // gem inlay: gemStep 0 picks equipment with sockets in the bag, 1 a gem (itemCursor), 2 the socket;
    // gemTargetSlot is the equipment's bag slot, gemTarget the equipment
    public static int gemTargetSlot;
    public static int gemStep;
    public static int pickOffset;
    public static long gemTarget;
    private static int socket;

    // shop: the merchant's goods (string.bin part 19) by field: rows 0-3 kind, id, price and sockets of
    // each of his goods, rows 4-7 what he pays for one item of kind 0-3 by id. pickIndex is the goods
    // under the cursor, pickOffset the first shown; pickState 1 asks to buy or sell dealCount items
    public static String[][] goodsTable;
    public static int dealCount;
    public static int pickIndex;
    public static int pickState;
    // a refusal under the question of the shop or the step of the gem setter, until the next key
    private static String notice;

    // dice: the rules stand in GameScreen.diceScreen and handleRandomDraw; diceMessage counts down the
    // frames of "too little gold"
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

    public static final void loadItemTables() {
        ResourceLoader.instance.load("/res/string.bin", 9);
        itemNames = ResourceLoader.loadStringTable();
        ResourceLoader.instance.load("/res/string.bin", 15);
        itemTable = ResourceLoader.loadIntTable();
        firstGemId = itemTable[8][0];
        lastGemId = itemTable[8][1];
        socketCost = itemTable[8][2];
        ResourceLoader.instance.load("/res/string.bin", 17);
        forgeRecipes = ResourceLoader.loadIntTable();
        ResourceLoader.instance.load("/res/string.bin", 18);
        synthesisRecipes = ResourceLoader.loadIntTable();
        ResourceLoader.instance.load("/res/string.bin", 19);
        goodsTable = ResourceLoader.loadStringTable();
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
        GameScene.frameIcons.draw(g, x, y, 1);
        GameScene.frameIcons.draw(g, x + w, y, -2147483647);
        GameScene.frameIcons.draw(g, x, y + h, 1073741825);
        GameScene.frameIcons.draw(g, x + w, y + h, -1073741823);
        if (title.length() > 0) {
            DrawUtil.drawText(g, title, titleX, y + 6, 17, 7949, 11534197);
        }
    }

    // the soft-key icons (menuIcons frames, 4 confirm, 5 back); -1 draws none
    public static final void drawSoftKeys(Graphics g, int left, int right) {
        if (left >= 0) {
            GameScene.menuIcons.draw(g, 4, 295, left);
        }
        if (right >= 0) {
            GameScene.menuIcons.draw(g, 196, 295, right);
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
    public static final void drawOpening(Graphics g, GameScreen screen) {
        ResourceLoader2 anim = ResourceLoader2.find(15);
        DrawUtil.fill(g, 0, 0, 240, 320, 16777215);
        g.drawImage(GameScene.cgImageB, 0, 0, 0);
        anim.draw(g, 0, 0, 0, startTick, 0);
        if (++startTick >= anim.frameCount(0)) {
            screen.enterIntro();
        }
    }

    // any key skips the opening
    public static final void openingKey(GameScreen screen, int key) {
        if (key != 0) {
            screen.enterIntro();
        }
    }

    // sets the title decor drifting, to the left or right, moving or still
    public static final void setDecorDrift(boolean left, boolean move) {
        scrollDir = left ? -1 : 1;
        scrollSpeed = move ? 1 : 0;
    }

    // state 12: the tip and the loading bar of the five loading steps, then "press any key"
    public static final void drawLoading(Graphics g, String[] tips) {
        DrawUtil.fill(g, 0, 0, 240, 320, 0);
        DrawUtil.drawTextBox(g, tips[0], 0, tips[0].length(), 30, 140, 180, 16769172, 20);
        DrawUtil.fill(g, 54, 222, 132, 4, 4079166);
        if (GameScene.loadProgress != 0) {
            g.setColor(231, 189, 152);
            g.drawLine(54, 222, 54 + 132 * GameScene.loadProgress / 5 - 1, 222);
        }
        g.setColor(16731991);
        g.fillRect(54, 223, 132 * GameScene.loadProgress / 5, 3);
        if (GameScene.loadProgress == 5 && GameScreen.frameCounter % 9 < 5) {
            DrawUtil.drawText(g, "任意键继续", 120, 317, 33, 16349085, 16777215);
        }
    }

    // state 9: the hero has fallen; 5 or the left soft key loads a save, the right one goes to the title
    public static final void drawFallen(Graphics g) {
        DrawUtil.fill(g, 0, 0, 240, 320, 0);
        g.drawImage(GameScene.sheetImage, 120, 160, 3);
        drawSoftKeys(g, 4, 5);
    }

    // state 26: the story card of a script, left soft key or 5 goes on
    public static final void drawStoryCard(Graphics g) {
        drawFrame(g, 0, 0, 240, 320, "", 0, false);
        DrawUtil.drawTextBox(g, text, 0, text.length(), 30, 40, 180, 16769172, 20);
        drawSoftKeys(g, 4, -1);
    }

    // state 27: the prologue rises under cgImageI until GameScreen's scrollLimit runs out
    public static final void drawPrologue(Graphics g) {
        DrawUtil.fill(g, 0, 0, 240, 320, 0);
        g.drawImage(GameScene.cgImageI, 120, 0, 17);
        drawScroll(g, 128, 320 - introScroll++ * 3 / scrollDelay);
    }

    // the story text over the map (script op 11 mode 1) until the script's count runs out
    public static final void drawOverlay(Graphics g) {
        drawScroll(g, centered ? 100 : 160, 320 - introScroll++ * 4 / scrollDelay);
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

    // state 23, the load list: the slots, and when choiceState is 1 the question on the chosen one
    public static final void drawLoadList(Graphics g, SaveSlot[] slots) {
        DrawUtil.drawText(g, GameScreen.menuItems[0], 120, 6, 17, 7949, 11534197);
        drawSlots(g, slots, slots[selectedSlot].isReady() ? "是否读取存档？" : "暂无存档。");
    }

    // state 29, the save screen: the slots, and when choiceState is 1 the question on the chosen one
    public static final void drawSaveScreen(Graphics g, SaveSlot[] slots) {
        saveSlots = slots;
        drawSlots(g, slots, slots[selectedSlot].isReady() ? "是否覆盖存档？" : "是否保存游戏？");
    }

    // the three slots, each empty or with the level, area and play time it holds, the cursor on selectedSlot
    private static void drawSlots(Graphics g, SaveSlot[] slots, String question) {
        int fh = GameCanvas.fontHeight;
        for (int i = 0; i < 3; i++) {
            int y = 30 + i * 76;
            DrawUtil.fill(g, 20, y, 200, 66, 4079166);
            DrawUtil.drawText(g, "档案" + (i + 1), 30, y + 6, 20, 7949, 16769172);
            if (slots[i].isReady()) {
                byte[] r = slots[i].record;
                DrawUtil.drawText(g, "等级 " + DataReader.bytesToInt(r, 0, 1) + "  " + areaName(r[34]), 30, y + 10 + fh, 20, 0, 16777215);
                DrawUtil.drawText(g, "时间 " + DataReader.bytesToInt(r, 20, 2) + (r[22] < 10 ? ":0" : ":") + r[22], 30, y + 14 + 2 * fh, 20, 0, 16777215);
            } else {
                DrawUtil.drawText(g, "空档案", 30, y + 10 + fh, 20, 0, 11116915);
            }
        }
        drawCursor(g, 20, 30 + selectedSlot * 76, 200, 66);
        if (choiceState == 1) {
            g.setColor(13527095);
            g.drawRect(20, 254, 199, 32);
            DrawUtil.drawText(g, question, 120, 270 - fh / 2, 17, 0, 16731991);
        }
    }

    // the name of the zone whose task list holds the task (string.bin part 4), as GameScene's hint finds it
    private static String areaName(int task) {
        if (areaNames == null) {
            ResourceLoader.instance.load("/res/string.bin", 4);
            areaNames = ResourceLoader.loadStringTable();
        }
        for (int i = 0; i < areaNames.length; i++) {
            for (int j = 1; j < areaNames[i].length && !areaNames[i][j].equals(""); j++) {
                if (Integer.parseInt(areaNames[i][j]) == task) {
                    return areaNames[i][0];
                }
            }
        }
        return "";
    }

    // state 29 keys: up and down move over the slots as on the load list, 5 acts as the left soft key
    public static final void saveKey(int key) {
        switch (key) {
            case 4:
                selectedSlot = (selectedSlot + 2) % 3;
                choiceState = 0;
                break;
            case 8:
                selectedSlot = (selectedSlot + 1) % 3;
                choiceState = 0;
                break;
            case 16:
                confirmSave();
                break;
        }
    }

    // the first press asks, the second writes the hero's game into the slot and goes back to play,
    // saying so when the slot could not keep it
    public static final void confirmSave() {
        if (choiceState == 0) {
            choiceState = 1;
            return;
        }
        if (!saveSlots[selectedSlot].write(Actor.player.saveState())) {
            GameScene.showMessage(new String[]{"存档失败！"}, 30);
        }
        lastSlot = selectedSlot;
        choiceState = 0;
        GameScreen.screenState = 8;
    }

    // left soft key: the points put on become the hero's; the level-up sign goes once none are left
    public static final void selectAttrTab() {
        Hero h = Actor.player;
        for (int i = 0; i < 3; i++) {
            h.attributes[i] += h.extraStats[i];
        }
        h.clearBonusArrays();
        h.recalcAllStats(false);
        if (h.attributes[3] == 0) {
            h.pendingLevelUp = false;
        }
    }

    // left soft key or 5: shows the action of the equipment or potion under the cursor; then equips (after
    // the change it makes), unequips (the same, refused when the bag is full) or drinks it
    public static final void selectItemTab() {
        Hero h = Actor.player;
        long item = cursorItem();
        int kind = h.extractField(2, item);
        if (bagFullShown) {
            bagFullShown = false;
            return;
        }
        switch (itemMode) {
            case 1:
                if (item != 0L && (kind == 1 || kind == 3)) {
                    itemMode = 2;
                    itemSel = 0;
                }
                break;
            case 2:
                if (itemPick >= 0) {
                    h.previewUnequip(itemPick);
                    itemMode = 4;
                } else if (kind == 1) {
                    h.previewEquip(item);
                    itemMode = 3;
                } else {
                    h.useConsumable(itemCursor, h.extractField(0, item));
                    itemMode = 1;
                }
                break;
            case 3:
                h.equipFromBag(itemCursor);
                h.recalcAllStats(false);
                itemMode = 1;
                break;
            case 4:
                if (h.canAddItem(1, 0, 0)) {
                    h.unequip(itemPick);
                    h.recalcAllStats(false);
                } else {
                    bagFullShown = true;
                }
                itemMode = 1;
                break;
            default:
                break;
        }
    }

    // left soft key or 5 in the quests tab (n side quests): opens the quest under the cursor; there, asks
    // to give up a side quest (the main quest cannot be); then gives it up
    public static final void selectTaskTab(int n) {
        switch (questMode) {
            case 1:
                questMode = 2;
                break;
            case 2:
                if (questCursor > 0) {
                    questMode = 3;
                }
                break;
            case 3:
                Actor.player.removeQuest(questCursor);
                questCursor = Math.min(questCursor, n - 1);
                if (questCursor == 0 && !Actor.player.hasMainQuest()) {
                    questCursor = -1;
                }
                questMode = 1;
                break;
            default:
                break;
        }
    }

    // left soft key or 5 in the system tab: opens the item under the cursor: the load list, the volume or the
    // help pages (GameScreen shows those two while subMode is 2 or 1), or the question before the main menu;
    // in the load list, the title's load list goes on; after the question, the game goes to the main menu
    public static final void selectSystemTab(SaveSlot[] slots, GameScreen screen) {
        switch (systemMode) {
            case 1:
                savedVolume = volume;
                switch (systemCursor) {
                    case 0:
                        systemMode = 2;
                        choiceState = 0;
                        selectedSlot = lastSlot;
                        break;
                    case 1:
                        GameScreen.subMode = 2;
                        break;
                    case 2:
                        GameScreen.subMode = 1;
                        systemMode = 4;
                        break;
                    default:
                        systemMode = 5;
                        break;
                }
                break;
            case 2:
                screen.loadSelectedSlot();
                break;
            case 5:
                screen.resetGame();
                break;
            default:
                break;
        }
    }

    // tab 0: level, gold and experience; the attributes with the points put on the one under the cursor, the
    // points left; the hero's stats with what those points would add
    public static final void drawAttrTab(Graphics g) {
        Hero h = Actor.player;
        int fh = GameCanvas.fontHeight + 3;
        int y = 30;
        drawValue(g, "等级", String.valueOf(h.level), 30, y, 16777215);
        drawValue(g, "金币", String.valueOf(h.currency[0]), 130, y, 16777215);
        drawValue(g, "经验", h.experience + "/" + h.expNeeded, 30, y += fh, 16777215);
        y += fh + 6;
        for (int i = 0; i < 3; i++, y += fh) {
            if (i == attrCursor) {
                drawCursor(g, 24, y - 2, 192, fh - 1);
            }
            drawValue(g, Hero.attributeNames[i], String.valueOf(h.attributes[i]), 30, y, 16777215);
            if (h.extraStats[i] > 0) {
                DrawUtil.drawText(g, "+" + h.extraStats[i], 150, y, 20, 7949, 6348896);
            }
        }
        drawValue(g, "剩余点数", String.valueOf(h.attributes[3]), 30, y, 16777215);
        y += fh + 6;
        for (int i = 0; i < 7; i++, y += fh) {
            drawValue(g, statNames[i], String.valueOf(h.statSnapshot[i]), 30, y, 16777215);
            if (h.attributeGains[i] != 0) {
                DrawUtil.drawText(g, "+" + h.attributeGains[i], 150, y, 20, 7949, 6348896);
            }
        }
        DrawUtil.drawText(g, "上下选择  左右加减点数", 120, 282, 17, 7949, 8555132);
    }

    // a label and, 60 px to its right, its value in colour
    private static void drawValue(Graphics g, String label, String value, int x, int y, int color) {
        DrawUtil.drawText(g, label, x, y, 20, 7949, 16769172);
        DrawUtil.drawText(g, value, x + 60, y, 20, 7949, color);
    }

    // the item under the cursor: the piece equipped in slot itemPick, or bag slot itemCursor
    private static long cursorItem() {
        return itemPick >= 0 ? Actor.player.equippedCharms[itemPick] : Actor.player.inventory[itemCursor];
    }

    // tab 1: the five equipment slots over the 42 bag slots, each item as the first character of its name in
    // its colour with its count; below, the item under the cursor, its action (mode 2), or what equipping or
    // unequipping it changes (modes 3, 4)
    public static final void drawItemTab(Graphics g) {
        drawBag(g);
        drawItemInfo(g, Actor.player, cursorItem());
    }

    // the equipment slots and the bag of the items tab
    private static void drawBag(Graphics g) {
        Hero h = Actor.player;
        for (int i = 0; i < 47; i++) {
            boolean worn = i < 5;
            int x = worn ? 24 + i * 39 : 15 + (i - 5) % 7 * 30;
            int y = worn ? 26 : 56 + (i - 5) / 7 * 22;
            int w = worn ? 36 : 28;
            long item = worn ? h.equippedCharms[i] : h.inventory[i - 5];
            DrawUtil.fill(g, x, y, w, 20, worn ? 1071184 : 405550);
            if (item != 0L) {
                int kind = h.extractField(2, item);
                int id = h.extractField(0, item);
                DrawUtil.drawText(g, itemName(kind, id).substring(0, 1), x + 3, y + 3, 20, 0, itemColor(kind, id));
                if (h.extractField(1, item) > 1) {
                    DrawUtil.drawText(g, String.valueOf(h.extractField(1, item)), x + w - 2, y + 6, 24, 0, 16777215);
                }
            } else if (worn) {
                DrawUtil.drawText(g, slotNames[i], x + w / 2, y + 3, 17, 0, 8555132);
            }
            if (worn ? itemPick == i : itemPick < 0 && itemCursor == i - 5) {
                drawCursor(g, x, y, w, 20);
            }
        }
    }

    // the panel under the slots
    private static void drawItemInfo(Graphics g, Hero h, long item) {
        int fh = GameCanvas.fontHeight + 3;
        int y = 196;
        if (bagFullShown) {
            DrawUtil.drawText(g, "物品栏已满", 120, y + fh, 17, 0, 16731991);
            return;
        }
        if (item == 0L) {
            if (itemPick >= 0) {
                DrawUtil.drawText(g, slotNames[itemPick] + "：无", 24, y, 20, 7949, 8555132);
            }
            return;
        }
        int kind = h.extractField(2, item);
        int id = h.extractField(0, item);
        int count = h.extractField(1, item);
        String name = itemName(kind, id);
        if (kind == 1 && h.extractField(4, item) > 0) {
            name += " +" + h.extractField(4, item);
        }
        DrawUtil.drawText(g, name, 24, y, 20, 7949, itemColor(kind, id));
        DrawUtil.drawText(g, kind == 1 ? slotNames[slotOf(id)] : kindNames[kind] + " ×" + count, 216, y, 24, 7949, 16769172);
        y += fh;
        if (itemMode == 3 || itemMode == 4) {
            DrawUtil.drawText(g, itemMode == 3 ? "装备后：" : "卸下后：", 24, y, 20, 7949, 16769172);
            for (int i = 0; i < 7; i++) {
                if (h.bonusMods[i] != 0) {
                    drawValue(g, statNames[i], h.statSnapshot[i] + " → " + (h.statSnapshot[i] + h.bonusMods[i]), 36, y += fh,
                            h.bonusMods[i] > 0 ? 6348896 : 16731991);
                }
            }
            DrawUtil.drawText(g, "按5键确定", 216, 196 + 5 * fh, 24, 7949, 8555132);
            return;
        }
        switch (kind) {
            case 1:
                if (slotOf(id) == 0) {
                    drawValue(g, statNames[2], "+" + h.itemStat(0, item), 24, y, 16777215);
                    drawValue(g, statNames[4], "+" + h.itemStat(4, item), 124, y, 16777215);
                } else {
                    drawValue(g, statNames[0], "+" + h.itemStat(3, item), 24, y, 16777215);
                    drawValue(g, statNames[3], "+" + h.itemStat(1, item), 124, y, 16777215);
                    drawValue(g, statNames[6], "+" + h.itemStat(2, item), 24, y += fh, 16777215);
                }
                for (int i = 0; i < h.extractField(5, item); i++) {
                    int gem = h.extractField(6 + i, item);
                    drawValue(g, "孔" + (i + 1), gem == 0 ? "空" : itemName(2, gem), 24, y += fh, gem == 0 ? 8555132 : itemColor(2, gem));
                }
                break;
            case 2:
                drawValue(g, "镶嵌", statNames[gemInfo(1, id) + 1] + "+" + gemInfo(2, id), 24, y, 16777215);
                break;
            case 3:
                DrawUtil.drawText(g, potionUses[id], 24, y, 20, 7949, 16777215);
                break;
            default:
                break;
        }
        if (itemMode == 2) {
            int action = itemPick >= 0 ? 1 : kind == 1 ? 0 : 2;
            DrawUtil.fill(g, 168, 196 + 3 * fh, 48, fh + 4, 1071184);
            DrawUtil.drawText(g, itemActions[action], 192, 198 + 3 * fh, 17, 7949, 11534197);
            drawCursor(g, 168, 196 + 3 * fh, 48, fh + 4);
        }
    }

    // the skills a page lists: in the tab those learned, each chain of tiers at its highest (Hero.isUsable);
    // at the master the one of each chain to learn or raise next (Hero.canUpgrade)
    private static boolean listed(Hero h, int page, int skill) {
        return learnEnabled ? h.canUpgrade(page, skill) : h.isUsable(page, skill);
    }

    // tab 2, the skills learned, only viewed; and the master's: the three pages, named by the attribute their
    // skills ask for; the skills of page skillTab with their levels; the one under the cursor with its
    // description and what learning it asks; the gold, and the question or the message
    public static final void drawSkillTab(Graphics g) {
        Hero h = Actor.player;
        int fh = GameCanvas.fontHeight + 3;
        for (int t = 0; t < 3; t++) {
            skillTabSizes[t] = 0;
            for (int s = 0; s < 35; s++) {
                skillTabSizes[t] += listed(h, t, s) ? 1 : 0;
            }
            DrawUtil.fill(g, 24 + t * 66, 26, 60, fh + 2, t == skillTab ? 1071184 : 405550);
            DrawUtil.drawText(g, Hero.attributeNames[t], 54 + t * 66, 28, 17, 7949, t == skillTab ? 11534197 : 8555132);
        }
        skillId = -1;
        int y = 34 + fh;
        for (int s = 0, row = 0; s < 35; s++) {
            if (listed(h, skillTab, s)) {
                if (row++ == skillCursor) {
                    drawCursor(g, 24, y - 2, 192, fh - 1);
                    skillId = s;
                }
                DrawUtil.drawText(g, h.skillNames[s], 30, y, 20, 7949, 16777215);
                DrawUtil.drawText(g, "等级 " + h.skillLevel[s] + "/" + h.maxLevel[s], 210, y, 24, 7949, 16769172);
                y += fh;
            }
        }
        if (skillTabSizes[skillTab] == 0) {
            DrawUtil.drawText(g, learnEnabled ? "没有可学的技能" : "尚未学会技能", 120, y, 17, 7949, 8555132);
        }
        y = 180;
        if (skillId >= 0) {
            DrawUtil.drawText(g, h.skillNames[skillId], 24, y, 20, 7949, 11534197);
            drawHint(g, h.skillDescs[skillId], 24, y + fh, 16777215, 0);
            boolean can = h.canLearn(skillId);
            DrawUtil.drawText(g, can ? "可以学习" : refusal(h, skillId), 24, y + 3 * fh, 20, 7949, can ? 6348896 : 16731991);
        }
        drawValue(g, "金币", String.valueOf(h.currency[0]), 24, y + 4 * fh, 16777215);
        if (skillMessage == 0) {
            skillMessage = -1;
        }
        String line = skillState == 1 ? "学习" + h.skillNames[skillId] + "？按5键确定"
                : skillMessage == 20 ? "学会了" + h.skillNames[learnedSkill] + "，等级" + h.skillLevel[learnedSkill]
                : skillMessage == 10 ? (learnEnabled ? refusal(h, skillId) : "请到技能导师处学习") : "";
        DrawUtil.drawText(g, line, 120, 270, 17, 7949, skillMessage == 10 ? 16731991 : 16769172);
    }

    // why the master will not teach the skill: the refusals in the order Hero.canLearn meets them
    private static String refusal(Hero h, int skill) {
        if (h.isMaxLevel(skill)) {
            return "已达最高等级";
        }
        if (!h.meetsAttribute(skillTab, skill)) {
            return Hero.attributeNames[skillTab] + "不足";
        }
        if (!h.canAfford(skill)) {
            return "金币不足";
        }
        if (!h.prerequisiteLearned(skill)) {
            return "需先学会" + h.skillNames[h.prerequisiteOf(skill)];
        }
        return "无法学习";
    }

    // tab 3: questMode 1 the quests, the main one in slot 0 of Hero.quests, the side ones after it, each
    // with its progress as the HUD shows it, and the quest last handed in; 2 the quest under the cursor
    // (slot questCursor) in full; 3 the question before giving it up. It draws its own soft keys.
    public static final void drawTaskTab(Graphics g) {
        ScriptAction[] quests = Actor.player.quests;
        int fh = GameCanvas.fontHeight + 3;
        int y = 34;
        if (questCursor < 0) {
            DrawUtil.drawText(g, "暂无任务", 120, y, 17, 7949, 8555132);
        } else if (questMode == 1) {
            for (int i = 0; i < quests.length; i++) {
                if (quests[i] != null) {
                    if (i == questCursor) {
                        drawCursor(g, 24, y - 2, 192, fh - 1);
                    }
                    DrawUtil.drawText(g, i == 0 ? "主线" : "支线", 30, y, 20, 7949, i == 0 ? 16731991 : 6348896);
                    DrawUtil.drawText(g, quests[i].title + progress(quests[i]), 70, y, 20, 7949, 16777215);
                    y += fh;
                }
            }
        } else {
            ScriptAction quest = quests[questCursor];
            DrawUtil.drawText(g, (questCursor == 0 ? "主线：" : "支线：") + quest.title, 24, y, 20, 7949, 11534197);
            drawHint(g, quest.label, 24, y + fh, 16777215, 0);
            DrawUtil.drawText(g, quest.done ? "已完成" : "进行中" + progress(quest), 24, y + 4 * fh, 20, 7949, 16769172);
            if (questMode == 3) {
                DrawUtil.drawText(g, "是否放弃该任务？", 120, 200, 17, 7949, 16731991);
            } else if (questCursor > 0) {
                DrawUtil.drawText(g, "按左软键放弃任务", 120, 200, 17, 7949, 8555132);
            }
        }
        if (questMode == 1 && doneTitle != null) {
            DrawUtil.drawText(g, "已完成：" + doneTitle, 24, 230, 20, 7949, 8555132);
            drawHint(g, doneLabel, 24, 230 + fh, 8555132, 0);
        }
        drawSoftKeys(g, questCursor < 0 || questMode == 2 && questCursor == 0 ? -1 : 4, 5);
    }

    // a quest's count, "(n/m)", when it collects items or defeats enemies
    private static String progress(ScriptAction quest) {
        if (quest.isCollectQuest()) {
            return "(" + quest.resultCount + "/" + quest.limit + ")";
        }
        return quest.isKillCountQuest() ? "(" + quest.counter + "/" + quest.counterMax + ")" : "";
    }

    // tab 4: systemMode 1 the menu of GameScreen.menuItems, the cursor on systemCursor; 2 the title's load list;
    // 5 the question before going back to the main menu
    public static final void drawSystemTab(Graphics g, SaveSlot[] slots) {
        if (systemMode == 2) {
            drawFrame(g, 0, 0, 240, 320, "", 0, false);
            drawLoadList(g, slots);
            return;
        }
        for (int i = 0; i < 4; i++) {
            DrawUtil.fill(g, 60, 50 + i * 40, 120, 28, 1071184);
            DrawUtil.drawText(g, GameScreen.menuItems[i], 120, 64 + i * 40 - GameCanvas.fontHeight / 2, 17, 7949,
                    i == systemCursor ? 11534197 : 16777215);
        }
        drawCursor(g, 60, 50 + systemCursor * 40, 120, 28);
        if (systemMode == 5) {
            DrawUtil.drawText(g, "是否回到主菜单？", 120, 230, 17, 7949, 16731991);
            DrawUtil.drawText(g, "未保存的进度将会丢失", 120, 234 + GameCanvas.fontHeight, 17, 7949, 8555132);
        }
    }

    // up and down move the cursor, the points put on the attribute it leaves going back; left and right
    // take a point back or put one on; 5 commits them
    public static final void attrTabKey(int key) {
        Hero h = Actor.player;
        switch (key) {
            case 4:
            case 8:
                h.attributes[3] += h.extraStats[attrCursor];
                h.extraStats[attrCursor] = 0;
                attrCursor = (attrCursor + (key == 4 ? 2 : 1)) % 3;
                break;
            case 1:
                if (h.extraStats[attrCursor] > 0) {
                    h.extraStats[attrCursor]--;
                    h.attributes[3]++;
                }
                break;
            case 2:
                if (h.attributes[3] > 0) {
                    h.attributes[3]--;
                    h.extraStats[attrCursor]++;
                }
                break;
            case 16:
                selectAttrTab();
                return;
            default:
                return;
        }
        h.computeStatPreview();
    }

    // arrows move the cursor over the bag, and from its top or bottom row onto the equipment slot nearest
    // above or below it and back; 5 acts as the left soft key; any of them closes the refusal
    public static final void itemTabKey(int key) {
        switch (key) {
            case 16:
                selectItemTab();
                return;
            case 1:
            case 2:
            case 4:
            case 8:
                break;
            default:
                return;
        }
        if (bagFullShown || itemMode != 1) {
            bagFullShown = false;
            return;
        }
        if (itemPick >= 0) {
            switch (key) {
                case 1:
                    itemPick = (itemPick + 4) % 5;
                    break;
                case 2:
                    itemPick = (itemPick + 1) % 5;
                    break;
                default:
                    itemCursor = (key == 4 ? 35 : 0) + (itemPick * 39 + 27) / 30;
                    itemPick = -1;
                    break;
            }
            return;
        }
        if (key == 4 && itemCursor < 7 || key == 8 && itemCursor >= 35) {
            itemPick = (itemCursor % 7 * 30 + 5) / 39;
        } else {
            moveBag(key);
        }
    }

    // up and down move over the quests of the list, 5 acts as the left soft key
    public static final void taskTabKey(int key) {
        ScriptAction[] quests = Actor.player.quests;
        int n = 0;
        int first = Actor.player.hasMainQuest() ? 0 : 1;
        while (n < quests.length - 1 && quests[n + 1] != null) {
            n++;
        }
        if (questCursor < 0) {
            return;
        }
        switch (key) {
            case 4:
                if (questMode == 1) {
                    questCursor = questCursor > first ? questCursor - 1 : n;
                }
                break;
            case 8:
                if (questMode == 1) {
                    questCursor = questCursor < n ? questCursor + 1 : first;
                }
                break;
            case 16:
                selectTaskTab(n);
                break;
            default:
                break;
        }
    }

    // up and down move over the menu, or over the slots of the load list as on the save screen; 5 acts as
    // the left soft key
    public static final void systemTabKey(int key, SaveSlot[] slots, GameScreen screen) {
        if (key == 16) {
            selectSystemTab(slots, screen);
        } else if (systemMode == 2) {
            saveKey(key);
        } else if (systemMode == 1 && (key == 4 || key == 8)) {
            systemCursor = (systemCursor + (key == 4 ? 3 : 1)) % 4;
        }
    }

    // subState 0: the forge's recipes
    public static final void drawForgeList(Graphics g) {
        drawRecipes(g, "铸造", forgeRecipes, null, forgeRecipes.length, true);
    }

    // subState 1, the forge panel: the materials and gold, the rare materials added, the refusal or the step,
    // over the piece it makes; step 2 forges it, step 3 shows the forging (forgeFramesLeft) and then the piece made
    public static final void drawForgePanel(Graphics g) {
        Hero h = Actor.player;
        int fh = GameCanvas.fontHeight + 3;
        drawFrame(g, 0, 0, 240, 320, "铸造", 120, false);
        rareCount = Math.min(rareCount, rareChoices - 1);
        if (cursorStep == 2) {
            pay(1);
            h.consumeItem(RARE, rareCount);
            int slot = 0;
            while (h.inventory[slot] != 0L) {
                slot++;
            }
            h.addEquipment(recipe[0], rareCount, DrawUtil.random(gemRollRange()));
            product = h.inventory[slot];
            cursorStep = 3;
            forgeFramesLeft = WORK;
        }
        drawMaterials(g, recipe, 1, 30);
        if (rareChoices > 1) {
            drawValue(g, itemName(0, RARE), cursorStep == 0 ? "< " + rareCount + " >" : String.valueOf(rareCount), 30, 30 + 3 * fh, 16777215);
        }
        String refusal = refusal(canForge(), 1);
        int y = 40 + 4 * fh;
        switch (cursorStep) {
            case 0:
                if (refusal != null) {
                    DrawUtil.drawText(g, refusal, 120, y, 17, 7949, 16731991);
                } else {
                    drawHint(g, (rareChoices > 1 ? "左右键选择加入的" + itemName(0, RARE) + "，\n每个开一个孔。" : "") + "按5键确定", 30, y, 16769172, 0);
                }
                break;
            case 1:
                DrawUtil.drawText(g, "按5键开始铸造", 120, y, 17, 7949, 16769172);
                break;
            default:
                if (forgeFramesLeft >= 0) {
                    DrawUtil.drawText(g, "铸造中", 120, y, 17, 7949, 16769172);
                    drawProgress(g, y + fh, WORK - forgeFramesLeft--);
                } else {
                    DrawUtil.drawText(g, "铸造成功！按5键返回", 120, y, 17, 7949, 6348896);
                }
                break;
        }
        drawItemInfo(g, h, cursorStep == 3 && forgeFramesLeft < 0 ? product
                : (long) itemTypeCode(1, recipe[0]) << 18 | 1L << 16 | recipe[0] << 8 | 1 | (long) rareCount << 32);
        drawSoftKeys(g, 4, 5);
    }

    // subState 2: the synthesis recipes
    public static final void drawSynthesisList(Graphics g) {
        drawRecipes(g, "合成", synthesisRecipes, null, synthesisRecipes.length, false);
    }

    // subState 3, the synthesis panel: the materials and gold of synthesisCount units, the quantity, the refusal
    // or the step, over the product; step 2 works for synthesisFrames frames and then makes them, step 3 shows
    // them and 5 starts again, step 4 (nothing more to make) shows them and 5 goes back
    public static final void drawSynthesisPanel(Graphics g) {
        Hero h = Actor.player;
        int fh = GameCanvas.fontHeight + 3;
        int kind = kindOf(recipe[0]);
        drawFrame(g, 0, 0, 240, 320, "合成", 120, false);
        if (cursorStep == 2 && ++synthesisFrames > WORK) {
            pay(synthesisCount);
            h.addItem(kind, recipe[0], synthesisCount);
            product = (long) kind << 16 | recipe[0] << 8 | synthesisCount;
            cursorStep = canSynthesize(1) && h.currency[0] >= unitCost ? 3 : 4;
        }
        drawMaterials(g, recipe, synthesisCount, 30);
        drawValue(g, "数量", cursorStep == 0 ? "< " + synthesisCount + " >" : String.valueOf(synthesisCount), 30, 30 + 3 * fh, 16777215);
        String refusal = refusal(canSynthesize(synthesisCount), synthesisCount);
        int y = 40 + 4 * fh;
        switch (cursorStep) {
            case 0:
                DrawUtil.drawText(g, refusal != null ? refusal : "左右键选择数量，按5键确定", 120, y, 17, 7949, refusal != null ? 16731991 : 16769172);
                break;
            case 1:
                DrawUtil.drawText(g, "按5键开始合成", 120, y, 17, 7949, 16769172);
                break;
            case 2:
                DrawUtil.drawText(g, "合成中", 120, y, 17, 7949, 16769172);
                drawProgress(g, y + fh, synthesisFrames);
                break;
            default:
                DrawUtil.drawText(g, cursorStep == 3 ? "合成成功！按5键再合成" : "合成成功！按5键返回", 120, y, 17, 7949, 6348896);
                break;
        }
        drawItemInfo(g, h, cursorStep >= 3 ? product : (long) kind << 16 | recipe[0] << 8 | synthesisCount);
        drawSoftKeys(g, 4, 5);
    }

    // subState 4: the forge's recipes that the hero can make now
    public static final void drawQuickForgeList(Graphics g) {
        drawRecipes(g, "铸造", forgeRecipes, quickRecipes, quickCount, true);
    }

    // subState 5: the synthesis recipes that the hero can make now
    public static final void drawQuickSynthesisList(Graphics g) {
        drawRecipes(g, "合成", synthesisRecipes, quickRecipes, quickCount, false);
    }

    // a list of count recipes of the table (list maps a row to its recipe, null: row i is recipe i): their
    // products in their colours and their gold, grey where the hero cannot pay for them, a page at a time;
    // under it what the recipe under the cursor (synthesisIndex) takes and what the hero has
    private static void drawRecipes(Graphics g, String title, int[][] table, int[] list, int count, boolean forge) {
        int fh = GameCanvas.fontHeight;
        int rows = pageRows();
        drawFrame(g, 0, 0, 240, 320, title, 120, false);
        listSize = count;
        listTop = selectedItem - selectedItem % rows;
        if (count == 0) {
            DrawUtil.drawText(g, "没有可以制作的物品", 120, 60, 17, 7949, 8555132);
        } else {
            DrawUtil.drawText(g, (listTop / rows + 1) + "/" + ((count - 1) / rows + 1), 214, 8, 24, 7949, 8555132);
            cursorRecipe = list == null ? selectedItem : list[selectedItem];
            drawMaterials(g, table[cursorRecipe], 1, 34 + rows * fh);
        }
        for (int i = listTop; i < count && i < listTop + rows; i++) {
            int[] row = table[list == null ? i : list[i]];
            int kind = forge ? 1 : kindOf(row[0]);
            int y = 30 + (i - listTop) * fh;
            if (i == selectedItem) {
                drawCursor(g, 20, y - 1, 200, fh - 1);
            }
            DrawUtil.drawText(g, itemName(kind, row[0]), 26, y, 20, 0, itemColor(kind, row[0]));
            DrawUtil.drawText(g, row[1] + "金币", 214, y, 24, 0, canMake(row, 1) ? 16769172 : 8555132);
        }
        DrawUtil.drawText(g, list == null ? "0键：只看能做的" : "0键：看全部", 120, 282, 17, 7949, 8555132);
        drawSoftKeys(g, 4, 5);
    }

    // each material of n units of the recipe and the gold from y down: what the hero has, over what it takes
    private static void drawMaterials(Graphics g, int[] row, int n, int y) {
        int fh = GameCanvas.fontHeight + 3;
        for (int i = 2; i < row.length; i += 2, y += fh) {
            int kind = kindOf(row[i]);
            int have = Actor.player.countItems(kind, row[i]);
            DrawUtil.drawText(g, itemName(kind, row[i]), 30, y, 20, 7949, itemColor(kind, row[i]));
            DrawUtil.drawText(g, have + "/" + row[i + 1] * n, 210, y, 24, 7949, have >= row[i + 1] * n ? 6348896 : 16731991);
        }
        int gold = Actor.player.currency[0];
        DrawUtil.drawText(g, "金币", 30, y, 20, 7949, 16769172);
        DrawUtil.drawText(g, gold + "/" + row[1] * n, 210, y, 24, 7949, gold >= row[1] * n ? 6348896 : 16731991);
    }

    // the bar of the work, done of WORK frames
    private static void drawProgress(Graphics g, int y, int done) {
        DrawUtil.fill(g, 54, y, 132, 4, 4079166);
        DrawUtil.fill(g, 54, y, 132 * done / WORK, 4, 16731991);
    }

    // why n units of the panel's recipe cannot be made (ok: the materials are there and the bag has room), or null
    private static String refusal(boolean ok, int n) {
        if (!hasMaterials(recipe, n)) {
            return "材料不足";
        }
        if (Actor.player.currency[0] < recipe[1] * n) {
            return "金币不足";
        }
        return ok ? null : "物品栏已满";
    }

    // materials are kind 0, gems kind 2 (Hero.addItem)
    private static int kindOf(int id) {
        return id >= firstGemId && id <= lastGemId ? 2 : 0;
    }

    // the hero has the materials of n units of the recipe
    private static boolean hasMaterials(int[] row, int n) {
        for (int i = 2; i < row.length; i += 2) {
            if (Actor.player.countItems(kindOf(row[i]), row[i]) < row[i + 1] * n) {
                return false;
            }
        }
        return true;
    }

    // ... and their gold
    private static boolean canMake(int[] row, int n) {
        return hasMaterials(row, n) && Actor.player.currency[0] >= row[1] * n;
    }

    // takes the materials and the gold of n units of the panel's recipe
    private static void pay(int n) {
        for (int i = 2; i < recipe.length; i += 2) {
            Actor.player.consumeItem(recipe[i], recipe[i + 1] * n);
        }
        Actor.player.currency[0] -= recipe[1] * n;
    }

    // the rows of a list's page, those that leave room under it for three rows of text (GameScreen.openSmithy)
    private static int pageRows() {
        int fh = GameCanvas.fontHeight;
        return (226 - fh * 3 - 10) / fh;
    }

    // the cursor of the list shown, step rows on, within its n rows
    private static void moveCursor(int step, int n) {
        selectedItem = Math.max(0, Math.min(n - 1, selectedItem + step));
    }

    // left and up move in lists 0 and 4, right and down in list 0 (the quick movers in list 4): a page or a row
    public static final void forgeLeft() {
        moveCursor(-pageRows(), listSize);
    }

    public static final void forgeRight() {
        moveCursor(pageRows(), forgeRecipes.length);
    }

    public static final void forgeUp() {
        moveCursor(-1, listSize);
    }

    public static final void forgeDown() {
        moveCursor(1, forgeRecipes.length);
    }

    public static final void quickForgeRight() {
        moveCursor(pageRows(), quickCount);
    }

    public static final void quickForgeDown() {
        moveCursor(1, quickCount);
    }

    // the same in the synthesis lists 2 and 5
    public static final void synthesisLeft() {
        moveCursor(-pageRows(), listSize);
    }

    public static final void synthesisRight() {
        moveCursor(pageRows(), synthesisRecipes.length);
    }

    public static final void synthesisUp() {
        moveCursor(-1, listSize);
    }

    public static final void synthesisDown() {
        moveCursor(1, synthesisRecipes.length);
    }

    public static final void quickSynthesisRight() {
        moveCursor(pageRows(), quickCount);
    }

    public static final void quickSynthesisDown() {
        moveCursor(1, quickCount);
    }

    // the forge panel of recipe r: its gold, the rare materials the hero may add (rareChoices - 1, a socket each,
    // three at most), whether its materials and a free bag slot are there; the items tab's refusal is put away
    public static final void openForge(int r) {
        recipe = forgeRecipes[r];
        unitCost = recipe[1];
        rareChoices = Math.min(Actor.player.countItems(0, RARE), 3) + 1;
        hasSlot = canForge();
        bagFullShown = false;
    }

    // the synthesis panel of recipe r: its gold a unit
    public static final void openSynthesis(int r) {
        recipe = synthesisRecipes[r];
        unitCost = recipe[1];
        bagFullShown = false;
    }

    // list 4: the forge recipes the hero can pay for now; the cursor stays on the recipe it was on
    public static final void listForgeable() {
        filter(forgeRecipes, selectedItem);
    }

    // list 5: the same of the synthesis recipes
    public static final void listSynthesizable() {
        filter(synthesisRecipes, cursorRecipe);
    }

    // quickRecipes: the quickCount recipes of the table that the hero can pay for now; the cursor on recipe current
    // if it is one of them, else on the first
    private static void filter(int[][] table, int current) {
        quickRecipes = new int[table.length];
        quickCount = 0;
        selectedItem = 0;
        for (int r = 0; r < table.length; r++) {
            if (canMake(table[r], 1)) {
                if (r == current) {
                    selectedItem = quickCount;
                }
                quickRecipes[quickCount++] = r;
            }
        }
    }

    // the materials of n units of the synthesis panel's recipe are there, and room in the bag for them
    public static final boolean canSynthesize(int n) {
        return hasMaterials(recipe, n) && Actor.player.canAddItem(kindOf(recipe[0]), recipe[0], n);
    }

    // the materials of the forge panel's recipe are there, and a free bag slot
    public static final boolean canForge() {
        return hasMaterials(recipe, 1) && Actor.player.canAddItem(1, recipe[0], 1);
    }

    // the panel of the gem setter, shop and dice screens: its title, the hero's gold and the soft keys. Their
    // item panel is the items tab's, showing a bag slot or goods, never a refusal of that tab; a screen just
    // opened (cursorFrame 0) shows no refusal of the last one
    private static void drawShop(Graphics g, String title) {
        if (cursorFrame == 0) {
            notice = null;
        }
        drawFrame(g, 0, 0, 240, 320, title, 120, false);
        DrawUtil.drawText(g, "金币 " + Actor.player.currency[0], 232, 6, 24, 7949, 16769172);
        drawSoftKeys(g, 4, 5);
        itemPick = -1;
        itemMode = 1;
        bagFullShown = false;
    }

    // the line above the soft keys: the refusal, else the hint
    private static void drawNote(Graphics g, String hint) {
        DrawUtil.drawText(g, notice != null ? notice : hint, 120, 282, 17, 7949, notice != null ? 16731991 : 8555132);
    }

    // arrows move the cursor over the 42 bag slots, round its rows and columns
    private static void moveBag(int key) {
        int column = itemCursor % 7;
        switch (key) {
            case 1:
                itemCursor += column == 0 ? 6 : -1;
                break;
            case 2:
                itemCursor += column == 6 ? -6 : 1;
                break;
            case 4:
                itemCursor = (itemCursor + 35) % 42;
                break;
            case 8:
                itemCursor = (itemCursor + 7) % 42;
                break;
            default:
                break;
        }
    }

    // state 20, the gem setter: the bag as the items tab shows it, the chosen equipment framed; below, the item
    // under the cursor, or at the last step the equipment with the cursor on its socket; the step's hint
    public static final void drawGemScreen(Graphics g) {
        Hero h = Actor.player;
        drawShop(g, "镶嵌");
        drawBag(g);
        if (gemTargetSlot >= 0) {
            g.setColor(16769172);
            g.drawRect(14 + gemTargetSlot % 7 * 30, 55 + gemTargetSlot / 7 * 22, 29, 21);
        }
        if (gemStep < 2) {
            drawItemInfo(g, h, h.inventory[itemCursor]);
        } else {
            int fh = GameCanvas.fontHeight + 3;
            drawItemInfo(g, h, gemTarget);
            drawCursor(g, 20, 195 + fh * (socket + (slotOf(h.extractField(0, gemTarget)) == 0 ? 2 : 3)), 140, fh - 1);
        }
        String[] hints = {"选择有孔的装备", "选择要镶嵌的宝石", "左右选孔，镶嵌费" + socketCost + "金币"};
        drawNote(g, hints[gemStep]);
    }

    // arrows move over the bag, or left and right over the sockets at the last step; 5 acts as the left soft key
    public static final void gemKey(int key) {
        if (key != 0) {
            notice = null;
        }
        int sockets = Actor.player.extractField(5, gemTarget);
        if (key == 16) {
            setGem();
        } else if (gemStep < 2) {
            moveBag(key);
        } else if (key == 1 || key == 2) {
            socket = (socket + (key == 1 ? sockets - 1 : 1)) % sockets;
        }
    }

    // the left soft key takes the equipment (it must have sockets), then the gem, then sets the gem into the
    // socket for socketCost gold, and the cursor goes back to the equipment
    public static final void setGem() {
        Hero h = Actor.player;
        long item = h.inventory[itemCursor];
        int kind = h.extractField(2, item);
        notice = null;
        switch (gemStep) {
            case 0:
                if (kind == 1 && h.extractField(5, item) > 0) {
                    gemTargetSlot = itemCursor;
                    gemTarget = item;
                    gemStep = 1;
                } else {
                    notice = "这件物品没有孔";
                }
                break;
            case 1:
                if (kind == 2) {
                    socket = 0;
                    gemStep = 2;
                } else {
                    notice = "请选择宝石";
                }
                break;
            default:
                if (h.currency[0] < socketCost) {
                    notice = "金币不足";
                    return;
                }
                h.socketGem(itemCursor, h.extractField(0, item), gemTargetSlot, socket);
                itemCursor = gemTargetSlot;
                gemTargetSlot = -1;
                gemTarget = 0L;
                gemStep = 0;
                notice = "镶嵌成功";
                break;
        }
    }

    // the right soft key steps back: from the socket to the gem, from the gem to the equipment, then to play
    public static final void gemBack(GameScreen screen) {
        notice = null;
        switch (gemStep) {
            case 0:
                GameScreen.screenState = 8;
                screen.host.resetKeys();
                return;
            case 1:
                itemCursor = gemTargetSlot;
                gemTargetSlot = -1;
                gemTarget = 0L;
                break;
            default:
                break;
        }
        gemStep--;
    }

    // a field of the merchant's goods entry i
    private static int goods(int field, int i) {
        return Integer.parseInt(goodsTable[field][i]);
    }

    // what the merchant pays for one of the item
    private static int sellPrice(long item) {
        return Integer.parseInt(goodsTable[4 + Actor.player.extractField(2, item)][Actor.player.extractField(0, item)]);
    }

    // the shop's question: the item, how many (left and right change it), the gold it comes to
    private static void drawDeal(Graphics g, String verb, long item, int price) {
        Hero h = Actor.player;
        int fh = GameCanvas.fontHeight + 3;
        int kind = h.extractField(2, item);
        int id = h.extractField(0, item);
        DrawUtil.drawText(g, verb + "【" + itemName(kind, id) + "】", 24, 196, 20, 7949, itemColor(kind, id));
        drawValue(g, "数量", "< " + dealCount + " >", 24, 196 + fh, 16777215);
        drawValue(g, "金币", String.valueOf(price * dealCount), 24, 196 + 2 * fh, 16777215);
        drawNote(g, "左右改数量，按5键确定");
    }

    // left and right take one from or add one to how many the question is on, from 1 to most
    private static void count(int key, int most) {
        if (pickState == 1 && (key == 1 || key == 2)) {
            notice = null;
            dealCount = Math.max(1, Math.min(most, dealCount + (key == 1 ? -1 : 1)));
        }
    }

    // state 21, the buy list: eight of the merchant's goods from pickOffset, with their sockets and prices; below,
    // the goods under the cursor as the items tab shows an item, or the question
    public static final void drawBuyScreen(Graphics g) {
        drawShop(g, "购买");
        for (int i = pickOffset; i < pickOffset + 8 && i < goodsTable[0].length; i++) {
            int y = 30 + (i - pickOffset) * 20;
            int kind = goods(0, i);
            int id = goods(1, i);
            String name = itemName(kind, id) + (goods(3, i) > 0 ? "（" + goods(3, i) + "孔）" : "");
            DrawUtil.drawText(g, name, 24, y + 2, 20, 7949, itemColor(kind, id));
            DrawUtil.drawText(g, goods(2, i) + "金", 216, y + 2, 24, 7949, 16769172);
            if (i == pickIndex) {
                drawCursor(g, 20, y, 200, 18);
            }
        }
        long item = (long) goods(3, pickIndex) << 32 | goods(0, pickIndex) << 16 | goods(1, pickIndex) << 8 | 1;
        if (pickState == 0) {
            drawItemInfo(g, Actor.player, item);
            drawNote(g, "上下选择，按5键购买");
        } else {
            drawDeal(g, "购买", item, goods(2, pickIndex));
        }
    }

    // up and down move over the goods, left and right change how many to buy; 5 acts as the left soft key
    public static final void buyKey(int key) {
        int n = goodsTable[0].length;
        switch (key) {
            case 4:
            case 8:
                if (pickState == 0) {
                    pickIndex = (pickIndex + (key == 4 ? n - 1 : 1)) % n;
                    pickOffset = Math.max(Math.min(pickOffset, pickIndex), pickIndex - 7);
                }
                break;
            case 16:
                buy(goods(2, pickIndex));
                break;
            default:
                count(key, goods(0, pickIndex) == 1 ? 1 : 99);
                break;
        }
    }

    // the left soft key asks how many of the goods to buy, then buys them at the price each, refused for too
    // little gold or a full bag
    public static final void buy(int price) {
        Hero h = Actor.player;
        int kind = goods(0, pickIndex);
        int id = goods(1, pickIndex);
        notice = null;
        if (pickState == 0) {
            pickState = 1;
            dealCount = 1;
        } else if (h.currency[0] < price * dealCount) {
            notice = "金币不足";
        } else if (!h.canAddItem(kind, id, dealCount)) {
            notice = "物品栏已满";
        } else {
            h.currency[0] -= price * dealCount;
            if (kind == 1) {
                h.addEquipment(id, goods(3, pickIndex), 0);
            } else {
                h.addItem(kind, id, dealCount);
            }
            pickState = 0;
        }
    }

    // state 22, the sell screen: the bag as the items tab shows it, the item under the cursor and what the
    // merchant pays for it, or the question
    public static final void drawSellScreen(Graphics g) {
        long item = Actor.player.inventory[itemCursor];
        drawShop(g, "卖出");
        drawBag(g);
        if (pickState == 0) {
            drawItemInfo(g, Actor.player, item);
            drawNote(g, item == 0L ? "" : "售价 " + sellPrice(item) + " 金币，按5键卖出");
        } else {
            drawDeal(g, "卖出", item, sellPrice(item));
        }
    }

    // arrows move over the bag, left and right change how many to sell; 5 acts as the left soft key
    public static final void sellKey(int key) {
        long item = Actor.player.inventory[itemCursor];
        if (key == 16) {
            sell(item);
        } else if (pickState == 0) {
            moveBag(key);
        } else {
            count(key, Actor.player.extractField(1, item));
        }
    }

    // the left soft key asks how many of the item under the cursor to sell, then sells them for gold
    public static final void sell(long item) {
        Hero h = Actor.player;
        int kind = h.extractField(2, item);
        int id = h.extractField(0, item);
        if (item == 0L) {
            return;
        }
        if (pickState == 0) {
            pickState = 1;
            dealCount = 1;
            return;
        }
        h.currency[0] += sellPrice(item) * dealCount;
        if (kind == 1) {
            h.inventory[itemCursor] = 0L;
        } else if (kind == 3) {
            h.removeGoodsFromSlot(itemCursor, id, dealCount);
        } else {
            h.removeFromSlot(itemCursor, id, dealCount);
        }
        pickState = 0;
    }

    // state 30, the dice: the rule, the three dice rolling (state 3) or as thrown (4), the guess and the bet with
    // the cursor on the row that left and right change (states 1, 2), the outcome or the keys; "too little gold"
    // for diceMessage frames
    public static final void drawDiceScreen(Graphics g) {
        ResourceLoader2 dice = ResourceLoader2.find(29);
        int fh = GameCanvas.fontHeight + 3;
        int sum = dieOne + dieTwo + dieThree;
        drawShop(g, "赌博");
        DrawUtil.drawText(g, "三颗骰子点数和10至18为大", 120, 34, 17, 7949, 16769172);
        DrawUtil.drawText(g, "3至9为小，猜中赢得赌注", 120, 34 + fh, 17, 7949, 16769172);
        int[] faces = {dieOne, dieTwo, dieThree};
        for (int i = 0; i < 3 && diceState >= 3; i++) {
            dice.draw(g, 72 + i * 48, 110, 0, diceState == 3 ? (GameScreen.frameCounter + i * 2) % 6 : faces[i] - 1, 0);
        }
        DrawUtil.drawText(g, "押", 60, 150, 20, 7949, 16769172);
        DrawUtil.drawText(g, "大", 120, 150, 20, 7949, diceGuess == 0 ? 16777215 : 8555132);
        DrawUtil.drawText(g, "小", 160, 150, 20, 7949, diceGuess == 1 ? 16777215 : 8555132);
        drawValue(g, "赌注", diceBet + (diceState == 2 ? "  ±" + (betStep == 0 ? 100 : 1000) : ""), 60, 150 + 2 * fh, 16777215);
        if (diceState == 1) {
            drawCursor(g, 116 + diceGuess * 40, 148, fh, fh);
        } else if (diceState == 2) {
            drawCursor(g, 116, 148 + 2 * fh, 100, fh);
        }
        String[] hints = {"金币不足100，不能下注", "左右选大小，下键改赌注，5键摇骰", "左右改赌注，0键换±100/±1000，5键摇骰",
            "5键开骰", "点数" + sum + (sum >= 10 ? "，大！" : "，小！") + (diceWon ? "赢了" : "输了") + diceBet + "金币，5键再来"};
        drawHint(g, hints[diceState], 32, 150 + 4 * fh, diceState == 4 && diceWon ? 6348896 : 16777215, 0);
        if (diceMessage > 0) {
            diceMessage--;
            DrawUtil.drawText(g, "金币不足", 120, 282, 17, 7949, 16731991);
        }
    }
}
