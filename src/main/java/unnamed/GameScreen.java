/*
 * Runs a screen state machine keyed by the static screenState. Each frame, render() draws the
 * current screen and polls its input, while onLeftSoftKey and onRightSoftKey apply the confirm and
 * back actions for that same state. Most screen bodies are delegated to static helpers on Clock,
 * DrawUtil and GameScene, and screens share data through their static fields. Callers therefore
 * have to set those fields before they change screenState. Level loading advances one stage per
 * frame through GameScene.loadProgress, then hands control to the loaded GameScene panel in state
 * 8. The class also runs the title menu animation, save-slot selection, smithy, tab menu, volume
 * settings, dice game, pause and resume with a music restart, and a play-time clock.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Most fields are public or private static, so screenState, levelIndex, subMenuIndex and similar
 * values persist across instances and can be reached without this object.
 */
public final class GameScreen {

    // record store names of the three save slots
    private static String[] slotStoreNames = {"KillGodA1.0", "KillGodB1.0", "KillGodC1.0"};
    /**
     * Set true when the load list, the save screen or the system tab is opened, and set false when
     * a slot is actually loaded by loadSelectedSlot.
     */
    public static boolean       fadeRequested;
    /**
     * Play time in whole hours and minutes. sessionStartTime marks the instant from which
     * updatePlayTime counts further minutes, so setPlayTime and resetPlayTime always write all
     * three together.
     */
    private static int          playHours;
    private static int          playMinutes;
    private static long         sessionStartTime;
    /**
     * Upper bound for the level selector; drawLevelSelector assigns 60 on every frame before it
     * uses the value for wrapping.
     */
    private int                 levelCount;
    /**
     * Level to load next. drawLevelLoading passes it to GameScene.loadScene and compares it with
     * GameScene.taskId; 0 is the level that the prologue and a normal new game load.
     */
    public static int           levelIndex;
    /**
     * True once a level has finished loading into panel. drawLevelLoading uses it to either reset
     * the existing scene, when the same level is requested again, or dispose it before loading
     * another.
     */
    private boolean             sceneLoaded;
    /**
     * Title menu selection, kept in 1..7 with 3 skipped by the key handling in drawOpeningMenu;
     * menuMinIndex is the lower wrap point.
     */
    private int                 menuIndex;
    private int                 menuMinIndex;
    /**
     * Text shown by drawPager. scrollOffset is the index of its first visible line, moves by
     * pageInfo[1] per page turn, and is reset to 0 whenever the pager is entered or left.
     */
    private String              pageText;
    private int                 scrollOffset;
    /**
     * Current screen. render chooses the drawing routine from it and the soft-key handlers choose
     * their action from it; 8 is the running scene, 32 the pause screen.
     */
    public static int           screenState;
    /**
     * Incremented once per render call; drives blinking text and arrows and picks the visible
     * frame of map markers.
     */
    public static int           frameCounter;
    protected GameCanvas        host;
    /**
     * Scene that state 8 updates and draws; assigned only when GameScene.loadScene reports
     * completion during level loading, so it is unset before the first level load.
     */
    private GameScene           panel;
    public static Sound         sound;
    public static boolean       soundOn;
    /**
     * Three save slots filled by loadSaveSlots, which must run before checkSaves, the title menu
     * or the load list call isReady on them.
     */
    private SaveSlot[]          saveSlots = new SaveSlot[3];
    /**
     * Indexed by the prompt screens: 0 and 1 label the soft keys, 5 is the load question and 6 the
     * empty-save notice.
     */
    private String[]            dialogTexts = {"是", "否", "继续", "返回", "是否开启声音？", "是否读取存档？", "暂无存档。"};
    /**
     * Titles of the five tab entries, indexed by subMenuIndex, which handleTabBarKey wraps within
     * 0..4.
     */
    private static final String[] tabNames = {"属性", "物品", "技能", "任务", "系统"};
    public static final String[] menuItems = {"读取档案", "声音设置", "游戏帮助", "回主菜单"};
    /**
     * Filled by DataReader.loadText. Element 0 is the total and element 1 the amount per page, in
     * the same unit, for the page count; elements 1..4 go to DrawUtil.drawTextBox.
     */
    private static int[]        pageInfo = new int[5];
    /**
     * Opening screen phase (0 waiting for a key, 1 sliding images, 2 revealing menu rows) and the
     * frame counter within that phase.
     */
    private static int          introPhase = 0;
    private static int          introTick = 0;
    private static boolean      debugFlag = false;
    /**
     * 0 while the title menu waits for input. confirmMenuChoice sets it to 1, drawOpeningMenu then
     * advances it once per frame, and at 13 the chosen entry is acted on and it returns to 0.
     */
    private static int          choiceStep = 0;
    /**
     * Alpha of the white overlay drawn over the title menu while choiceStep runs, kept in 0..255.
     */
    private static int          fadeAlpha = 0;
    /**
     * Animation indices for the six title-menu rows, three per row: the idle row, the highlighted
     * row, and the pressed animation used while choiceStep is 1..5.
     */
    private static final int[]  layerOrderA = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17};
    private static final int[]  layerOrderB = {0, 1, 2, 3, 4, 5, 18, 19, 20, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17};
    /**
     * One-element array holding the tip shown on the level loading screen, picked at random by
     * startLevelLoad.
     */
    private static String[]     loadingTips = new String[1];
    /**
     * cellCoords rows hold a marker x and y in columns 0 and 1, followed by the task ids that map
     * cell covers; cellLabels[0] holds one label per row.
     */
    public static String[][]    cellLabels;
    public static int[][]       cellCoords;
    /**
     * One colour per volume bar; drawVolume draws up to seven bars, so the array length matches
     * the bar count.
     */
    private int[]               volumeColors = {3161577, 3170025, 3182569, 3195369, 3203817, 8191733, 12189438};
    /**
     * 1-based page shown by drawPager; reset to 1 whenever the pager is left.
     */
    private static int          pageNumber = 1;
    /**
     * Set when the code combo is entered on the volume screen; a new game then opens the level
     * selector instead of the prologue.
     */
    public static boolean       cheatOpened;
    /**
     * Set while level 60 is loaded; leaving that level clears it and calls Actor.player.resetRun
     * in startLevelLoad.
     */
    public static boolean       pauseFlag;
    /**
     * Screen to return to from the pause screen; pauseGame stores it and the right soft key in
     * state 32 restores it.
     */
    private int                 savedState;
    /**
     * Smithy sub-screen: 0 forge list, 1 forge panel, 2 synthesis list, 3 synthesis panel, 4 quick
     * forge list, 5 quick synthesis list.
     */
    private int                 subState;
    /**
     * Selected tab, 0..4, shared by the tab bar, the tab menu and the soft-key handlers.
     */
    public static int           subMenuIndex;
    /**
     * Content of state 18: 0 shows the tab selected by subMenuIndex, 1 the paged help text, 2 the
     * volume control.
     */
    public static int           subMode = 0;
    /**
     * Frames left before the prologue ends by itself; set by startPrologue and decremented by
     * drawPrologue.
     */
    private static int          scrollLimit = 0;

    /**
     * Starts in state 0, so the first render calls host.drawIntro.
     */
    public GameScreen(final GameCanvas gameCanvas) {
        this.host = gameCanvas;
        GameScreen.screenState = 0;
    }

    public final GameCanvas getHost() {
        return this.host;
    }

    /**
     * Starts the confirm animation only from idle. Presses made while choiceStep is already
     * counting are ignored, so a choice cannot be restarted or changed mid-animation.
     */
    private void confirmMenuChoice() {
        if ( choiceStep == 0 ) {
            choiceStep++;
        }
    }

    /**
     * Opens the load list (state 23) when at least one slot is ready, with the cursor placed on
     * the last used slot; otherwise shows the no-save notice (state 15).
     */
    private void checkSaves() {
        int i;
        for ( i = 0; i < 3; i++ ) {
            if ( saveSlots[i].isReady() ) {
                Clock.choiceState = 0;
                fadeRequested = true;
                screenState = 23;
                Clock.selectedSlot = Clock.lastSlot;
                break;
            }
        }
        // i reaches 3 only when the loop finished without breaking, meaning no slot is ready.
        if ( i == 3 ) {
            screenState = 15;
        }
    }

    /**
     * Draws the world map with an animated marker on the cell containing the current task, plus a
     * second marker for the main quest's map task when one exists. It searches cellCoords for each
     * id, then draws one animation frame per call.
     */
    private void drawCellPreview(final Graphics g) {
        final int colorLightBg = 16052452;
        g.setColor(colorLightBg);
        g.fillRect(0, 0, 240, 320);
        // Element 0 is the current task id and element 1 the main quest target; -1 means no
        // target, and cellIndex keeps -1 when no row matches.
        final int[] cellCurrent = {GameScene.taskId, -1};
        final int[] cellIndex = {-1, -1};
        if ( Actor.player.hasMainQuest() ) {
            cellCurrent[1] = Actor.player.quests[0].mapTask;
        }
        for ( int i = 0; i < cellCurrent.length; i++ ) {
            if ( cellCurrent[i] != -1 ) {
                for ( int j = 0; j < cellCoords.length; j++ ) {
                    // The search starts at column 2 because columns 0 and 1 of each row are the
                    // marker coordinates, not task ids.
                    for ( int k = 2; k < cellCoords[j].length; k++ ) {
                        if ( cellCoords[j][k] == cellCurrent[i] ) {
                            cellIndex[i] = j;
                            break;
                        }
                    }
                    // The inner break only leaves the column loop; this check stops the row scan
                    // once a match is found, so the first matching row wins.
                    if ( cellIndex[i] != -1 ) {
                        break;
                    }
                }
            }
        }
        g.drawImage(GameScene.cgImageG, 0, 30, 0);
        // Cell 12 gets an extra overlay image when either the player or the quest target is in it.
        if ( cellIndex[0] == 12 || cellIndex[1] == 12 ) {
            g.drawImage(GameScene.cgImageH, 120, 67, 17);
        }
        GameScene.menuIcons.draw(g, 215, 300, 5);
        final int tint = 0x00FFFFFF;
        // The label and the position marker both index by cellIndex[0], so the current task id is
        // expected to appear in some cellCoords row.
        Actor.player.drawMessageBox(g, cellLabels[0][cellIndex[0]], 200, 290 - (GameCanvas.fontHeight << 1) - 14, tint);
        final ResourceLoader2 mapMarks = ResourceLoader2.find(74);
        final ResourceLoader2 questMarks = ResourceLoader2.find(77);
        // Loops over every frame but draws only the one equal to frameCounter modulo the frame
        // count, so exactly one frame is shown per call. With 4 frames, frameCounter 10 shows
        // frame 2 and frameCounter 11 shows frame 3.
        for ( int l = 0; l < mapMarks.frameCount(4); l++ ) {
            if ( ( frameCounter % mapMarks.frameCount(4) ) == l ) {
                mapMarks.draw(g, cellCoords[cellIndex[0]][0], cellCoords[cellIndex[0]][1], 4, l, 0);
            }
        }
        // Quest markers, layer 5 of one resource plus layer 1 of another, are drawn only when
        // hasMainQuest gave a target.
        if ( cellCurrent[1] != -1 ) {
            for ( int i = 0; i < mapMarks.frameCount(5); i++ ) {
                if ( ( frameCounter % mapMarks.frameCount(5) ) == i ) {
                    mapMarks.draw(g, cellCoords[cellIndex[1]][0], cellCoords[cellIndex[1]][1], 5, i, 0);
                }
            }
            for ( int l = 0; l < questMarks.frameCount(1); l++ ) {
                if ( ( frameCounter % questMarks.frameCount(1) ) == l ) {
                    questMarks.draw(g, cellCoords[cellIndex[1]][0], cellCoords[cellIndex[1]][1], 1, l, 0);
                }
            }
        }
    }

    /**
     * Draws the volume bars and applies one key code: 1 lowers by 14, 2 raises by 14, and 16
     * applies the setting in the way that fits the calling state (14, 18 or 25). framed selects a
     * framed background over a plain fill.
     */
    private void drawVolume(final Graphics g, final int key, final boolean framed) {
        // Clock.cjkWidth is measured here from the current font, and startPrologue divides by it;
        // the loading screen always passes through this routine in state 14 before a new game can
        // start.
        Clock.cjkWidth = g.getFont().charWidth('你');
        if ( framed ) {
            Clock.drawFrame(g, 0, 0, 240, 320, "", 0, false);
        } else {
            DrawUtil.fill(g, 0, 0, 240, 320, 0);
        }
        DrawUtil.drawText(g, "音量", 70, 160, 33, 7949, 3203817);
        g.setColor(255, 255, 255);
        if ( Clock.volume != 0 ) {
            // Bar count is the volume rounded up in steps of 14. Volume 14 gives (13)/14+1 = 1
            // bar, 15 gives 2, and the maximum 98 gives 97/14+1 = 7 bars, matching the seven
            // entries of volumeColors.
            int i = ( Clock.volume - 1 ) / 14 + 1;
            for ( int j = 0; j < 7; ++j ) {
                if ( j < i ) {
                    g.setColor(this.volumeColors[j]);
                    // Bar j is 11 px right of the previous one and grows by 8 px, with its bottom
                    // fixed near y 160: bar 0 is 6 px high at y 154, bar 6 is 54 px high at y 106.
                    g.fillRect(100 + j * 11, 154 - j * 7 - j, 3, 6 + j * 7 + j);
                }
            }
        } else {
            DrawUtil.drawText(g, "关闭", 100, 160, 36, 7949, 16731991);
        }
        Clock.drawSoftKeys(g, 4, 5);
        Clock.drawHint(g, "左右（4，6）调节音量大小，关闭声音可提高游戏运行速度。", 32, 180, 16762738, 0);
        switch ( key ) {
        case 1: {
            if ( Clock.volume > 0 ) {
                // Lowering from 98 goes 84, 70, ... 14, 0; the max keeps any value below 14 from
                // going negative.
                Clock.volume -= 14;
                Clock.volume = Math.max(0, Clock.volume);
            }
            break;
        }
        case 2: {
            if ( Clock.volume < 100 ) {
                Clock.volume += 14;
                // Raising is capped at 98, a multiple of 14, rather than 100, so from 84 the next
                // step stops at 98 and further presses keep it there.
                Clock.volume = Math.min(98, Clock.volume);
            }
            break;
        }
        case 16: {
            // The same screen serves three callers, and each applies the volume differently: the
            // first-run setting, the in-game system tab, and the title menu entry.
            switch ( GameScreen.screenState ) {
            case 14: {
                this.applyVolume();
                break;
            }
            case 18: {
                this.applyVolumeForSub();
                break;
            }
            case 25: {
                this.applyVolumeAndReturn();
                break;
            }
            }
            this.host.resetKeys();
            break;
        }
        }
    }

    /**
     * Draws one page of pageText with a page counter and handles page turns: key 1 goes back and
     * key 2 goes forward, each moving scrollOffset by the lines per page.
     */
    private void drawPager(final Graphics g) {
        Clock.drawFrame(g, 0, 0, 240, 320, "", 0, false);
        // Ceiling division: a total of 25 with 10 per page gives 24/10+1 = 3 pages, and exactly 20
        // gives 19/10+1 = 2.
        final int pageCount = ( GameScreen.pageInfo[0] - 1 ) / GameScreen.pageInfo[1] + 1;
        DrawUtil.drawText(g, new StringBuffer().append(GameScreen.pageNumber).append("/").append(pageCount).toString(), 120, 285, 17, 7949, 12604238);
        Clock.drawSoftKeys(g, -1, 5);
        DrawUtil.drawTextBox(g, this.pageText, this.scrollOffset, GameScreen.pageInfo[1], GameScreen.pageInfo[2], GameScreen.pageInfo[3], GameScreen.pageInfo[4], 16769172, 20);
        final int key = this.host.pollKey();
        if ( key == 1 ) {
            if ( GameScreen.pageNumber > 1 ) {
                this.scrollOffset -= GameScreen.pageInfo[1];
                --GameScreen.pageNumber;
            }
        } else if ( key == 2 && GameScreen.pageNumber < pageCount ) {
            this.scrollOffset += GameScreen.pageInfo[1];
            ++GameScreen.pageNumber;
        }
        // The two arrows alternate between 3 and 6 px further apart every three frames to make
        // them pulse; 6 frames per cycle.
        if ( GameScreen.frameCounter % 6 > 2 ) {
            GameScene.menuIcons.draw(g, 103, 290, -2147483635);
            GameScene.menuIcons.draw(g, 137, 290, 13);
            return;
        }
        GameScene.menuIcons.draw(g, 100, 290, -2147483635);
        GameScene.menuIcons.draw(g, 140, 290, 13);
    }

    /**
     * Switches to the level loading screen (state 12) and restarts the staged load at progress 0.
     * It also picks one random loading tip from the first row of string table 9.
     */
    public final void startLevelLoad() {
        // Level 60 sets pauseFlag, and the first load of any other level afterwards clears it and
        // resets the player's run.
        if ( levelIndex == 60 ) {
            pauseFlag = true;
        } else if ( pauseFlag ) {
            pauseFlag = false;
            Actor.player.resetRun();
        }
        screenState = 12;
        ResourceLoader.getInstance().load("/res/skill.bin", 9);
        final String[][] table = ResourceLoader.loadStringTable();
        for ( int i = 0; i < 1; i++ ) {
            final int index = DrawUtil.random(table[0].length);
            GameScreen.loadingTips[0] = table[0][index];
        }
        GameScene.loadProgress = 0;
    }

    public final void enterIntro() {
        GameScreen.screenState = 31;
        this.host.resetKeys();
    }

    private void showMainMenu() {
        GameScreen.screenState = 2;
        this.host.resetKeys();
    }

    /**
     * Confirm soft key. It dispatches on screenState to the confirm action of the current screen,
     * often the same method the screen's own key 16 handler calls.
     */
    public final void onLeftSoftKey() {
        switch ( GameScreen.screenState ) {
        case 2: {
            this.confirmMenuChoice();
            return;
        }
        case 8: {
            // The tab bar opens only when no level-up, dialog, menu, tab bar, freeze or pending
            // reset is in progress, and not while the player is controlled outside battle.
            if ( !Actor.player.leveledUp && !GameScene.showingDialog && !GameScene.showingMenu && !GameScene.showingTabBar
                && !Actor.player.isFrozen && !GameScene.pendingReset ) {
                if ( Actor.player.isControlled() && !GameScene.isBattleActive() ) {
                    break;
                }
                openTabBar();
                this.host.resetKeys();
                // A riding player is stopped with notHeading(0, 0) as the bar opens.
                if ( Actor.player.isRiding() ) {
                    Actor.player.notHeading(0, 0);
                    return;
                }
                break;
            }
            // With the tab bar already open, this key enters the highlighted tab, the same as key
            // 16 in handleTabBarKey.
            if ( GameScene.showingTabBar ) {
                this.confirmSubMenu();
                return;
            }
            break;
        }
        case 9: {
            this.checkSaves();
            this.host.resetKeys();
            return;
        }
        case 14: {
            this.applyVolume();
            return;
        }
        case 16: {
            this.openLoadScreen();
            return;
        }
        case 17: {
            // Each smithy sub-screen maps this key to the action its key 16 handler performs in
            // smithyScreen.
            switch ( this.subState ) {
            case 0: {
                this.openForgePanel();
                break;
            }
            case 1: {
                this.advanceForge();
                break;
            }
            case 2: {
                this.openSynthesisPanel();
                break;
            }
            case 3: {
                this.advanceSynthesis();
                break;
            }
            case 4: {
                this.openQuickForgePanel();
                break;
            }
            case 5: {
                this.openQuickSynthesisPanel();
                break;
            }
            }
            return;
        }
        case 18: {
            if ( subMode == 0 ) {
                switch ( subMenuIndex ) {
                case 0: {
                    Clock.selectAttrTab();
                    break;
                }
                case 1: {
                    Clock.selectItemTab();
                    break;
                }
                case 3: {
                    int count;
                    // Counts consecutive non-null quests from index 1, index 0 being the main
                    // quest slot: quests [main, a, b, null] give count 2.
                    for ( count = 0; count < Actor.player.quests.length - 1 && Actor.player.quests[count + 1] != null; ++count ) {}
                    // With neither a main quest nor other quests, the key is ignored and the keys
                    // are not reset.
                    if ( !Actor.player.hasMainQuest() && count == 0 ) {
                        return;
                    }
                    Clock.selectTaskTab(count);
                    break;
                }
                case 4: {
                    Clock.selectSystemTab(this.saveSlots, this);
                    break;
                }
                default: {
                    break;
                }
                }
            } else if ( subMode == 2 ) {
                this.applyVolumeForSub();
            }
            this.host.resetKeys();
            return;
        }
        case 20: {
            Clock.setGem();
            return;
        }
        case 21: {
            // The price or id column of goodsTable (row 2) is stored as text, so it is parsed for
            // the current pickIndex.
            Clock.buy(Integer.parseInt(Clock.goodsTable[2][Clock.pickIndex]));
            return;
        }
        case 22: {
            Clock.sell(Actor.player.inventory[Clock.itemCursor]);
            return;
        }
        case 23: {
            this.loadSelectedSlot();
            return;
        }
        case 25: {
            this.applyVolumeAndReturn();
            return;
        }
        case 26: {
            GameScreen.screenState = 8;
            this.host.resetKeys();
            break;
        }
        case 28: {
            this.learnSelectedSkill();
            return;
        }
        case 29: {
            Clock.confirmSave();
            return;
        }
        case 30: {
            this.handleRandomDraw();
            return;
        }
        default: {
            break;
        }
        }
    }

    /**
     * Back soft key. Each state leaves to its parent screen or steps back one level in its own
     * sub-state. Cases that end with break fall through to a final resetKeys; cases that return
     * handle keys themselves.
     */
    public final void onRightSoftKey() {
        switch ( GameScreen.screenState ) {
        case 5:
        case 6: {
            this.showMainMenu();
            GameScreen.pageNumber = 1;
            this.scrollOffset = 0;
            break;
        }
        case 8: {
            if ( GameScene.showingTabBar ) {
                GameScene.showingTabBar = false;
                GameScreen.subMenuIndex = 0;
                // Closing the tab bar unfreezes actors unless the player is controlled outside
                // battle, mirroring the check that opened it.
                if ( !Actor.player.isControlled() || GameScene.isBattleActive() ) {
                    GameScene.actorsFrozen = false;
                }
            }
            if ( GameScene.showingMenu ) {
                this.panel.endDialog(false);
                return;
            }
            return;
        }
        case 9: {
            this.resetGame();
            return;
        }
        case 13: {
            GameScreen.screenState = 8;
            if ( GameScene.cgImageG != null ) {
                GameScene.cgImageG = null;
            }
            if ( GameScene.cgImageH != null ) {
                GameScene.cgImageH = null;
            }
            this.host.resetKeys();
            return;
        }
        case 14: {
            GameScreen.screenState = 24;
            // Cancelling the first-run volume screen restores the volume saved when loading
            // finished and still moves on to state 24.
            Clock.volume = Clock.savedVolume;
            break;
        }
        case 15: {
            // A frozen player, set on the death path, goes back through a full title reset instead
            // of just the main menu.
            if ( Actor.player.isFrozen ) {
                this.resetGame();
                Actor.player.isFrozen = false;
            } else {
                this.showMainMenu();
            }
            this.host.resetKeys();
            return;
        }
        case 16: {
            this.startNewGame();
            this.resetPlayTime();
            break;
        }
        case 17: {
            switch ( this.subState ) {
            case 0: {
                GameScreen.screenState = 8;
                this.host.clearKey();
                return;
            }
            case 1: {
                // Leaving the forge panel returns to whichever list opened it (prevState), and the
                // quick forge list is rebuilt when that was state 4.
                Clock.cursorStep = 0;
                this.subState = Clock.prevState;
                if ( this.subState == 4 ) {
                    Clock.listForgeable();
                    return;
                }
                break;
            }
            case 2: {
                GameScreen.screenState = 8;
                this.host.clearKey();
                return;
            }
            case 3: {
                Clock.cursorStep = 0;
                this.subState = Clock.prevState;
                if ( this.subState == 5 ) {
                    Clock.listSynthesizable();
                    return;
                }
                break;
            }
            case 4: {
                GameScreen.screenState = 8;
                this.host.clearKey();
                return;
            }
            case 5: {
                GameScreen.screenState = 8;
                this.host.clearKey();
                break;
            }
            default: {
                break;
            }
            }
            return;
        }
        case 18: {
            if ( subMode != 2 ) {
                switch ( GameScreen.subMenuIndex ) {
                case 0: {
                    // Backing out of the attribute tab adds extraStats at the attribute cursor
                    // into attributes[3] and then clears the bonus arrays, before it returns to
                    // the scene.
                    Actor.player.attributes[3] += Actor.player.extraStats[Clock.attrCursor];
                    Actor.player.clearBonusArrays();
                    GameScreen.screenState = 8;
                    break;
                }
                case 1: {
                    // Item, skill, quest and system tabs step back one mode at a time; only from
                    // their first mode (itemMode 1, skillState 0, questMode 1, systemMode 1) does
                    // the key leave to the scene.
                    switch ( Clock.itemMode ) {
                    case 1: {
                        GameScreen.screenState = 8;
                        break;
                    }
                    case 2: {
                        Clock.itemMode = 1;
                        Clock.itemSel = 0;
                        break;
                    }
                    case 3: {
                        Clock.itemMode = 2;
                        break;
                    }
                    case 4: {
                        Clock.itemMode = 2;
                        break;
                    }
                    }
                    break;
                }
                case 2: {
                    switch ( Clock.skillState ) {
                    case 0: {
                        GameScreen.screenState = 8;
                        break;
                    }
                    case 1: {
                        Clock.skillState--;
                        break;
                    }
                    }
                    break;
                }
                case 3: {
                    switch ( Clock.questMode ) {
                    case 1: {
                        GameScreen.screenState = 8;
                        break;
                    }
                    case 2: {
                        Clock.questMode = 1;
                        break;
                    }
                    case 3: {
                        Clock.questMode = 2;
                        break;
                    }
                    }
                    break;
                }
                case 4: {
                    switch ( Clock.systemMode ) {
                    case 1: {
                        GameScreen.screenState = 8;
                        break;
                    }
                    case 2: {
                        // In the system confirm step, choiceState 1 cancels only the pending
                        // yes/no; choiceState 0 returns to the system list.
                        switch ( Clock.choiceState ) {
                        case 0: {
                            Clock.systemMode = 1;
                            Clock.systemCursor = 0;
                            break;
                        }
                        case 1: {
                            Clock.choiceState = 0;
                            break;
                        }
                        }
                        break;
                    }
                    // Leaving the help pager resets paging and puts the system cursor back on the
                    // help entry, index 2.
                    case 4: {
                        this.scrollOffset = 0;
                        GameScreen.subMode = 0;
                        GameScreen.pageNumber = 1;
                        Clock.systemMode = 1;
                        Clock.systemCursor = 2;
                        break;
                    }
                    case 5: {
                        Clock.systemMode = 1;
                        Clock.systemCursor = 3;
                        // Leaving the volume entry with sound off forces the volume to 0.
                        if ( !GameScreen.soundOn ) {
                            Clock.volume = 0;
                        }
                        break;
                    }
                    }
                    break;
                }
                }
            } else {
                // Cancelling the volume sub-mode restores savedVolume and puts the system cursor
                // on the volume entry, index 1.
                GameScreen.subMode = 0;
                Clock.systemMode = 1;
                Clock.systemCursor = 1;
                Clock.volume = Clock.savedVolume;
            }
            this.host.clearKey();
            return;
        }
        case 20: {
            Clock.gemBack(this);
            return;
        }
        case 21:
        case 22: {
            // Shop pick state 1 steps back to 0; from 0 the shop closes.
            switch ( Clock.pickState ) {
            case 0: {
                GameScreen.screenState = 8;
                return;
            }
            case 1: {
                Clock.pickState = 0;
                break;
            }
            }
            return;
        }
        case 23: {
            switch ( Clock.choiceState ) {
            case 0: {
                if ( Actor.player.isFrozen ) {
                    this.resetGame();
                    Actor.player.isFrozen = false;
                    break;
                }
                this.showMainMenu();
                break;
            }
            case 1: {
                Clock.choiceState = 0;
                break;
            }
            }
            this.host.resetKeys();
            return;
        }
        case 25: {
            this.showMainMenu();
            Clock.volume = Clock.savedVolume;
            break;
        }
        case 28: {
            switch ( Clock.skillState ) {
            case 0: {
                GameScreen.screenState = 8;
                return;
            }
            case 1: {
                Clock.skillState = 0;
                break;
            }
            }
            return;
        }
        case 29: {
            switch ( Clock.choiceState ) {
            case 0: {
                GameScreen.screenState = 8;
                break;
            }
            case 1: {
                Clock.choiceState = 0;
                break;
            }
            }
            this.host.resetKeys();
            return;
        }
        case 30: {
            GameScreen.screenState = 8;
            if ( ResourceLoader2.find(29) != null ) {
                ResourceLoader2.dispose(29);
                Sprite.dispose(15);
            }
            break;
        }
        case 32: {
            // Music is restarted only if sound is on. Title-side states replay track 8 and every
            // other state replays its map track, then the stored state is restored.
            if ( GameScreen.sound != null && GameScreen.soundOn ) {
                GameScreen.sound.stop();
                switch ( this.savedState ) {
                case 2:
                case 5:
                case 6:
                case 11:
                case 15:
                case 16:
                case 23:
                case 24:
                case 25:
                case 27:
                case 31: {
                    GameScreen.sound.play(8, -1);
                    break;
                }
                default: {
                    GameScreen.sound.play(this.trackForMap(GameScene.taskId), -1);
                    break;
                }
                }
            }
            this.host.resetKeys();
            GameScreen.screenState = this.savedState;
            this.host.clearKey();
            return;
        }
        default: {
            return;
        }
        }
        // Reached only by cases that break out of the switch.
        this.host.resetKeys();
    }

    public final void enterBeginLoad() {
        GameScreen.screenState = 1;
        GameScene.loadProgress = 0;
    }

    /**
     * Opens the three slots, passing 3072 to SaveSlot.open with each store name.
     */
    public final void loadSaveSlots() {
        this.saveSlots[0] = SaveSlot.open(slotStoreNames[0], 3072);
        this.saveSlots[1] = SaveSlot.open(slotStoreNames[1], 3072);
        this.saveSlots[2] = SaveSlot.open(slotStoreNames[2], 3072);
    }

    /**
     * Per-frame entry point: counts the frame, then draws and handles input for the current
     * screenState. Any exception from a screen is printed and swallowed, so one failing frame does
     * not propagate out of the paint cycle.
     */
    public final void render(final Graphics g) {
        ++GameScreen.frameCounter;
        try {
            switch ( GameScreen.screenState ) {
            case 0: {
                this.host.drawIntro(g);
                break;
            }
            case 1: {
                this.onLoading(g);
                break;
            }
            case 2: {
                this.drawOpeningMenu(g);
                break;
            }
            case 5:
            case 6: {
                this.drawPager(g);
                break;
            }
            case 8: {
                // During slow motion every other frame is skipped. The timer is decremented first
                // and frames with an odd result are dropped, so a timer of 4 gives skip, draw,
                // skip, draw.
                if ( GameScene.slowMotionTimer > 0 && ( --GameScene.slowMotionTimer & 1 ) != 0 ) {
                    return;
                }
                this.panel.updateSprites();
                this.panel.render(g);
                break;
            }
            case 9: {
                this.fallenScreen(g);
                break;
            }
            case 11: {
                this.drawLevelSelector(g);
                break;
            }
            case 12: {
                this.drawLevelLoading(g);
                break;
            }
            case 13: {
                this.drawWorldMap(g);
                break;
            }
            case 14: {
                this.drawVolumeScreen(g);
                break;
            }
            case 15: {
                this.drawSaveNotFoundView(g);
                break;
            }
            case 16: {
                this.drawLoadPrompt(g);
                break;
            }
            case 17: {
                this.smithyScreen(g);
                break;
            }
            case 18: {
                this.tabMenuScreen(g);
                break;
            }
            case 20: {
                Clock.drawGemScreen(g);
                Clock.gemKey(this.host.pollKey());
                break;
            }
            case 21: {
                Clock.drawBuyScreen(g);
                Clock.buyKey(this.host.pollKey());
                break;
            }
            case 22: {
                Clock.drawSellScreen(g);
                Clock.sellKey(this.host.pollKey());
                break;
            }
            case 23: {
                this.loadListScreen(g);
                break;
            }
            case 24: {
                Clock.drawOpening(g, this);
                Clock.openingKey(this, this.host.pollKey());
                this.host.resetKeys();
                break;
            }
            case 25: {
                this.drawVolume(g, this.host.pollKey(), true);
                break;
            }
            case 26: {
                Clock.drawStoryCard(g);
                if ( this.host.pollKey() == 16 ) {
                    GameScreen.screenState = 8;
                    this.host.resetKeys();
                }
                break;
            }
            case 27: {
                this.drawPrologue(g);
                break;
            }
            case 28: {
                this.drawSkillScreen(g);
                break;
            }
            case 29: {
                this.goSaveView(g);
                break;
            }
            case 30: {
                this.diceScreen(g);
                break;
            }
            case 31: {
                this.openingScreen(g);
                break;
            }
            case 32: {
                this.pausedScreen(g);
                break;
            }
            default: {
                return;
            }
            }
        } catch ( Exception ex ) {
            ex.printStackTrace();
        }
    }

    /**
     * Draws a 132 px progress bar and runs one asset loading stage per frame. When
     * GameScene.loadAssets reports completion, the title menu state is reset and the volume screen
     * (state 14) is shown.
     */
    private void onLoading(final Graphics g) {
        DrawUtil.fill(g, 0, 0, 240, 320, 0);
        DrawUtil.fill(g, 54, 222, 132, 4, 4079166);
        if ( GameScene.loadProgress != 0 ) {
            g.setColor(231, 189, 152);
            // Filled width is 132 * progress / 16, so 16 stages fill the bar; progress 8 gives 66
            // px.
            g.drawLine(54, 222, 54 + 132 * GameScene.loadProgress / 16 - 1, 222);
        }
        g.setColor(16731991);
        g.fillRect(54, 223, 132 * GameScene.loadProgress / 16, 3);
        // loadAssets receives the current stage and the counter is incremented after the call, so
        // stages are 0, 1, 2, and so on.
        if ( GameScene.loadAssets(GameScene.loadProgress++) ) {
            this.host.resetKeys();
            GameScreen.levelIndex = 0;
            this.sceneLoaded = false;
            this.menuMinIndex = 1;
            this.menuIndex = 1;
            GameScreen.screenState = 14;
            // The volume at this point is saved so cancelling on the next screen can restore it.
            Clock.savedVolume = Clock.volume;
            // CodeEntry starts recording here so the volume screen can match a key combination.
            CodeEntry.startSession();
        }
    }

    /**
     * Title menu: draws six animated rows with the selected one highlighted, moves the selection
     * with key codes 4 and 8, and on confirm plays a 13-frame press and white fade before acting
     * on the entry.
     */
    private void drawOpeningMenu(final Graphics g) {
        final ResourceLoader2 menuAnim = ResourceLoader2.find(70);
        DrawUtil.fill(g, 0, 0, 240, 320, 16777215);
        g.drawImage(GameScene.cgImageA, 0, 0, 0);
        Clock.drawDecor(g);
        g.drawImage(GameScene.cgImageD, 116, 31, 17);
        // Entry 3 is never selected, so entries 4..7 are shifted down one row: menuIndex 1, 2, 4,
        // 5, 6, 7 map to rows 1..6 and row index i = row - 1.
        int row = this.menuIndex;
        if ( this.menuIndex > 2 ) {
            row--;
        }
        for ( int i = 0; i < 6; ++i ) {
            if ( row - 1 != i ) {
                for ( int j = 0; j < menuAnim.frameCount(GameScreen.layerOrderA[i * 3]); ++j ) {
                    // Row i is drawn at y 300 - 25 * (5 - i), so row 0 is at y 175 and row 5 at y
                    // 300.
                    menuAnim.draw(g, 120, 300 - 25 * ( 5 - i ), GameScreen.layerOrderA[i * 3], j, 0);
                }
            } else if ( GameScreen.choiceStep == 0 || GameScreen.choiceStep >= 6 ) {
                for ( int j = 0; j < menuAnim.frameCount(GameScreen.layerOrderA[i * 3 + 1]); ++j ) {
                    menuAnim.draw(g, 120, 300 - 25 * ( 5 - i ), GameScreen.layerOrderA[i * 3 + 1], j, 0);
                }
            } else if ( GameScreen.choiceStep < 8 ) {
                for ( int j = 0; j < menuAnim.frameCount(GameScreen.layerOrderA[i * 3 + 2]); ++j ) {
                    menuAnim.draw(g, 120, 300 - 25 * ( 5 - i ), GameScreen.layerOrderA[i * 3 + 2], GameScreen.choiceStep % menuAnim.frameCount(GameScreen.layerOrderA[i * 3 + 2]), 0);
                }
            }
        }
        // Overlay timeline: step 1 draws fully opaque white, step 2 resets to 0, and each later
        // step adds 25. Step k draws alpha 25*(k-2), so step 12 draws 250 and step 13 draws the
        // clamped 255.
        if ( GameScreen.choiceStep >= 1 && GameScreen.choiceStep <= 13 ) {
            if ( GameScreen.choiceStep == 1 ) {
                GameScreen.fadeAlpha = 255;
            } else if ( GameScreen.choiceStep == 2 ) {
                GameScreen.fadeAlpha = 0;
            }
            for ( int i = 0; i < GameScene.pixelBuffer.length; ++i ) {
                GameScene.pixelBuffer[i] = ( GameScreen.fadeAlpha << 24 | 0xFFFFFF );
            }
            // The buffer is drawn as 32 strips of 10 rows, 240 px wide, to cover 320 rows, so
            // pixelBuffer must hold at least 2400 values.
            for ( int k = 0; k < 32; ++k ) {
                g.drawRGB(GameScene.pixelBuffer, 0, 240, 0, k * 10, 240, 10, true);
            }
            if ( GameScreen.choiceStep != 1 ) {
                GameScreen.fadeAlpha += 0x19;
            }
            if ( GameScreen.fadeAlpha > 255 ) {
                GameScreen.fadeAlpha = 255;
            }
        }
        if ( GameScreen.choiceStep == 13 ) {
            GameScreen.fadeAlpha = 0;
        }
        final int key = this.host.pollKey();
        switch ( key ) {
        // Moving up from 4 lands on 2, skipping 3; going below menuMinIndex wraps to 7.
        case 4: {
            if ( this.menuIndex == 4 ) {
                this.menuIndex -= 2;
            } else {
                --this.menuIndex;
            }
            if ( this.menuIndex < this.menuMinIndex ) {
                this.menuIndex = 7;
            }
            break;
        }
        case 8: {
            // Moving down from 2 lands on 4; passing 7 wraps to 1.
            if ( this.menuIndex == 2 ) {
                this.menuIndex += 2;
            } else {
                ++this.menuIndex;
            }
            if ( this.menuIndex >= 8 ) {
                this.menuIndex = 1;
            }
            break;
        }
        case 16: {
            this.confirmMenuChoice();
            break;
        }
        }
        // While the animation runs, the step advances every frame and keys are discarded so no
        // other input is taken.
        if ( GameScreen.choiceStep > 0 && GameScreen.choiceStep < 13 ) {
            ++GameScreen.choiceStep;
            this.host.resetKeys();
            return;
        }
        // At step 13 the overlay has reached full white; the step returns to idle and the selected
        // entry is acted on in this same frame.
        if ( GameScreen.choiceStep == 13 ) {
            GameScreen.choiceStep = 0;
            this.host.resetKeys();
            switch ( this.menuIndex ) {
            case 0: {
                GameScreen.screenState = 8;
                break;
            }
            case 1: {
                // The first entry opens the load prompt when any slot is ready; with no saves it
                // goes straight to a new game with the play clock reset.
                int i;
                for ( i = 0; i < 3; ++i ) {
                    if ( this.saveSlots[i].isReady() ) {
                        GameScreen.screenState = 16;
                        break;
                    }
                }
                if ( i == 3 ) {
                    this.startNewGame();
                    this.resetPlayTime();
                }
                break;
            }
            case 2: {
                this.checkSaves();
                break;
            }
            case 3: {
                break;
            }
            case 4: {
                GameScreen.screenState = 25;
                Clock.savedVolume = Clock.volume;
                break;
            }
            case 5: {
                // Entries 5 and 6 load text pages 0 and 1 of the string resource, filling
                // pageInfo, and show them in pager states 5 and 6.
                this.pageText = DataReader.loadText("/res/string.bin", 0, GameScreen.pageInfo);
                this.scrollOffset = 0;
                GameScreen.screenState = 5;
                break;
            }
            case 6: {
                this.pageText = DataReader.loadText("/res/string.bin", 1, GameScreen.pageInfo);
                this.scrollOffset = 0;
                GameScreen.screenState = 6;
                break;
            }
            case 7: {
                this.host.midlet.notifyDestroyed();
                break;
            }
            }
        }
    }

    /**
     * Defeat screen: key 16 goes to the load list, or to the no-save notice when no slot is ready.
     */
    private void fallenScreen(final Graphics g) {
        Clock.drawFallen(g);
        final int key = this.host.pollKey();
        switch ( key ) {
        case 16: {
            this.checkSaves();
            this.host.resetKeys();
            break;
        }
        }
    }

    /**
     * Level selector shown after a new game with the cheat on. Key codes 1 and 2 step levelIndex
     * and wrap between 0 and 60; key 16 loads the level, and level 0 goes through the prologue.
     */
    private void drawLevelSelector(final Graphics g) {
        DrawUtil.fill(g, 0, 0, 240, 320, 0);
        g.setColor(255);
        g.drawRect(30, 20, 180, 270);
        if ( GameScreen.frameCounter % 6 > 2 ) {
            g.drawString("<  Level " + levelIndex + "   >", 120, 160, 17);
        } else {
            g.drawString("<   Level " + levelIndex + "    >", 120, 160, 17);
        }
        levelCount = 60;
        final int key = this.host.pollKey();
        switch ( key ) {
        case 1: {
            if ( GameScreen.levelIndex > 0 ) {
                --GameScreen.levelIndex;
                return;
            }
            GameScreen.levelIndex = levelCount;
            return;
        }
        case 2: {
            if ( GameScreen.levelIndex < levelCount ) {
                ++GameScreen.levelIndex;
                return;
            }
            GameScreen.levelIndex = 0;
            return;
        }
        case 16: {
            if ( GameScreen.levelIndex == 0 ) {
                this.startPrologue();
            } else {
                this.startLevelLoad();
            }
            // The spawn point is cleared so the chosen level starts from its default position.
            GameScene.spawnX = 0;
            GameScene.spawnY = 0;
            break;
        }
        }
    }

    /**
     * Staged level load, one stage per frame: 0 decides between reuse and reload, 1..3 call
     * loadScene stages 0..2, 4 resets the scene and starts its music, and 5 waits for any key to
     * enter state 8.
     */
    private void drawLevelLoading(final Graphics g) {
        final int key = this.host.pollKey();
        // The key is checked before the stage runs, so entering state 8 takes a key press in a
        // frame that starts at progress 5.
        if ( GameScene.loadProgress == 5 && key != 0 ) {
            GameScreen.screenState = 8;
            this.host.resetKeys();
            this.host.clearKey();
        }
        Clock.drawLoading(g, GameScreen.loadingTips);
        switch ( GameScene.loadProgress ) {
        case 0: {
            // The same level already loaded skips straight to stage 4 after panel.reset; a
            // different level disposes the old panel first.
            if ( this.sceneLoaded ) {
                if ( GameScene.taskId == GameScreen.levelIndex ) {
                    GameScene.loadProgress = 4;
                    this.panel.reset();
                    break;
                }
                this.panel.dispose();
                ++GameScene.loadProgress;
                break;
            }
            ++GameScene.loadProgress;
            break;
        }
        case 4: {
            GameScene.instance.resetScene();
            if ( GameScreen.soundOn ) {
                // Music for the level is picked by trackForMap from GameScene.taskId, set by the
                // load.
                GameScreen.sound.stop();
                GameScreen.sound.play(this.trackForMap(GameScene.taskId), -1);
            }
            this.sceneLoaded = true;
            this.host.clearKey();
            ++GameScene.loadProgress;
            break;
        }
        // Covers progress 1..3 and any value above 4. Values above 4 do nothing, so the screen
        // rests at 5 until a key is pressed.
        default: {
            if ( GameScene.loadProgress <= 4 ) {
                if ( GameScene.loadScene(this, GameScreen.levelIndex, GameScene.loadProgress - 1) ) {
                    this.panel = GameScene.instance;
                }
                ++GameScene.loadProgress;
            }
            break;
        }
        }
    }

    /**
     * World map view; key code 128 closes it and drops the two map images that enterWorldMap
     * loaded.
     */
    private void drawWorldMap(final Graphics g) {
        this.drawCellPreview(g);
        final int key = this.host.pollKey();
        switch ( key ) {
        case 128: {
            GameScreen.screenState = 8;
            if ( GameScene.cgImageG != null ) {
                GameScene.cgImageG = null;
            }
            if ( GameScene.cgImageH != null ) {
                GameScene.cgImageH = null;
            }
            this.host.resetKeys();
            break;
        }
        }
    }

    /**
     * First-run volume screen (state 14). It also feeds each key to CodeEntry, and combo 0 turns
     * the cheat on and starts a new game with a reset clock.
     */
    private void drawVolumeScreen(final Graphics g) {
        final int key = this.host.pollKey();
        this.drawVolume(g, key, false);
        if ( GameScreen.cheatOpened ) {
            g.setClip(0, 0, 240, 320);
            g.setColor(0);
            g.fillRect(0, 20, 240, 30);
            g.setColor(255, 0, 0);
            g.drawString("作弊器已打开 主角能力增强。", 0, 30, 20);
        }
        CodeEntry.recordCode(key);
        final int combo = CodeEntry.matchCombo();
        switch ( combo ) {
        case 0: {
            GameScreen.cheatOpened = true;
            this.resetPlayTime();
            this.startNewGame();
            break;
        }
        }
    }

    private void drawSaveNotFoundView(final Graphics g) {
        Clock.drawFrame(g, 0, 0, 240, 320, "", 0, false);
        g.setColor(12945233);
        g.drawString(this.dialogTexts[6], 120, 160, 17);
        GameScene.menuIcons.draw(g, 196, 295, 5);
    }

    /**
     * Asks whether to load a save; key 16 opens the load list, and the soft keys are handled by
     * the soft-key methods in state 16.
     */
    private void drawLoadPrompt(final Graphics g) {
        Clock.drawFrame(g, 0, 0, 240, 320, "", 0, false);
        DrawUtil.drawText(g, this.dialogTexts[0], 20, 300, 36, 0, 13601056);
        DrawUtil.drawText(g, this.dialogTexts[1], 220, 300, 40, 0, 13601056);
        g.setColor(16731991);
        g.drawString(this.dialogTexts[5], 120, 160, 17);
        DrawUtil.drawText(g, this.dialogTexts[5], 120, 160, 17, 0, 16731991);
        final int key = this.host.pollKey();
        switch ( key ) {
        case 16: {
            this.openLoadScreen();
            break;
        }
        }
    }

    /**
     * Smithy: draws the current sub-screen, then routes the key to it. In the two lists key code
     * 128 switches between the full and quick variant, and key 16 opens the matching panel.
     */
    private void smithyScreen(final Graphics g) {
        switch ( this.subState ) {
        case 0: {
            Clock.drawForgeList(g);
            break;
        }
        case 1: {
            Clock.drawForgePanel(g);
            break;
        }
        case 2: {
            Clock.drawSynthesisList(g);
            break;
        }
        case 3: {
            Clock.drawSynthesisPanel(g);
            break;
        }
        case 4: {
            Clock.drawQuickForgeList(g);
            break;
        }
        case 5: {
            Clock.drawQuickSynthesisList(g);
            break;
        }
        }
        final int key = this.host.pollKey();
        switch ( this.subState ) {
        case 0: {
            switch ( key ) {
            case 1: {
                Clock.forgeLeft();
                break;
            }
            case 2: {
                Clock.forgeRight();
                break;
            }
            case 4: {
                Clock.forgeUp();
                break;
            }
            case 8: {
                Clock.forgeDown();
                break;
            }
            case 16: {
                this.openForgePanel();
                break;
            }
            case 128: {
                this.subState = 4;
                this.openSmithy(this.subState);
                Clock.listForgeable();
                break;
            }
            }
            break;
        }
        case 1: {
            switch ( key ) {
            case 1: {
                // Forge panel: key codes 1 and 2 change the number of extra items used, between 0
                // and the player's count of item 91, only while cursorStep is 0.
                if ( Clock.cursorStep == 0 && Clock.rareCount > 0 ) {
                    --Clock.rareCount;
                }
                break;
            }
            case 2: {
                if ( Clock.cursorStep == 0 && Clock.rareCount < Actor.player.countItems(0, 91) ) {
                    ++Clock.rareCount;
                }
                break;
            }
            case 16: {
                this.advanceForge();
                break;
            }
            }
            break;
        }
        case 2: {
            switch ( key ) {
            case 1: {
                Clock.synthesisLeft();
                break;
            }
            case 2: {
                Clock.synthesisRight();
                break;
            }
            case 4: {
                Clock.synthesisUp();
                break;
            }
            case 8: {
                Clock.synthesisDown();
                break;
            }
            case 16: {
                this.openSynthesisPanel();
                break;
            }
            case 128: {
                this.subState = 5;
                this.openSmithy(this.subState);
                Clock.listSynthesizable();
                break;
            }
            }
            break;
        }
        case 3: {
            switch ( key ) {
            case 1: {
                if ( Clock.cursorStep == 0 && Clock.synthesisCount > 1 ) {
                    --Clock.synthesisCount;
                }
                break;
            }
            case 2: {
                // Synthesis count only rises when one more is possible and affordable: with
                // unitCost 50 and count 2, going to 3 needs 150 currency.
                if ( Clock.cursorStep == 0 && Clock.canSynthesize(Clock.synthesisCount + 1) && Actor.player.currency[0] >= ( Clock.synthesisCount + 1 ) * Clock.unitCost ) {
                    ++Clock.synthesisCount;
                }
                break;
            }
            case 16: {
                this.advanceSynthesis();
                break;
            }
            }
            break;
        }
        case 4: {
            switch ( key ) {
            case 1: {
                Clock.forgeLeft();
                break;
            }
            case 2: {
                Clock.quickForgeRight();
                break;
            }
            case 4: {
                Clock.forgeUp();
                break;
            }
            case 8: {
                Clock.quickForgeDown();
                break;
            }
            case 16: {
                this.openQuickForgePanel();
                break;
            }
            case 128: {
                this.subState = 0;
                this.openSmithy(this.subState);
                break;
            }
            }
            break;
        }
        case 5: {
            switch ( key ) {
            case 1: {
                Clock.synthesisLeft();
                break;
            }
            case 2: {
                Clock.quickSynthesisRight();
                break;
            }
            case 4: {
                Clock.synthesisUp();
                break;
            }
            case 8: {
                Clock.quickSynthesisDown();
                break;
            }
            case 16: {
                this.openQuickSynthesisPanel();
                break;
            }
            case 128: {
                this.subState = 2;
                this.openSmithy(this.subState);
                break;
            }
            }
            break;
        }
        }
    }

    /**
     * Tab menu (state 18). The labeled block draws the selected tab, or the help pager or volume
     * control when subMode is 1 or 2; the key is then routed by subMenuIndex whatever subMode is.
     */
    private void tabMenuScreen(final Graphics g) {
        tabs: {
            if ( GameScreen.subMode == 0 ) {
                Clock.drawFrame(g, 0, 0, 240, 320, GameScreen.tabNames[GameScreen.subMenuIndex], 120, false);
                switch ( GameScreen.subMenuIndex ) {
                case 0: {
                    Clock.drawAttrTab(g);
                    break;
                }
                case 1: {
                    Clock.drawItemTab(g);
                    break;
                }
                case 2: {
                    Clock.drawSkillTab(g);
                    break;
                }
                case 3: {
                    Clock.drawTaskTab(g);
                    // The quest tab leaves the block here, so it skips the shared soft-key labels
                    // and the subMode checks.
                    break tabs;
                }
                case 4: {
                    Clock.drawSystemTab(g, this.saveSlots);
                    break;
                }
                }
                Clock.drawSoftKeys(g, 4, 5);
            }
            if ( GameScreen.subMode == 1 ) {
                // The help text is reloaded from the resource every frame while the pager is open.
                this.pageText = DataReader.loadText("/res/string.bin", 0, GameScreen.pageInfo);
                this.drawPager(g);
            } else if ( GameScreen.subMode == 2 ) {
                this.drawVolume(g, this.host.pollKey(), true);
            }
        }
        final int key = this.host.pollKey();
        switch ( GameScreen.subMenuIndex ) {
        case 0: {
            Clock.attrTabKey(key);
            break;
        }
        case 1: {
            Clock.itemTabKey(key);
            break;
        }
        case 2: {
            this.selectSkillSlot(key);
            break;
        }
        case 3: {
            Clock.taskTabKey(key);
            break;
        }
        case 4: {
            Clock.systemTabKey(key, this.saveSlots, this);
            break;
        }
        }
    }

    /**
     * Load list: key codes 4 and 8 move through slots 0..2 with wrap and cancel any pending
     * confirmation; key 16 confirms in two steps through loadSelectedSlot.
     */
    private void loadListScreen(final Graphics g) {
        Clock.drawFrame(g, 0, 0, 240, 320, "", 0, false);
        Clock.drawSoftKeys(g, 4, 5);
        Clock.drawLoadList(g, this.saveSlots);
        final int key = this.host.pollKey();
        switch ( key ) {
        case 4: {
            if ( Clock.selectedSlot > 0 ) {
                Clock.selectedSlot--;
                Clock.choiceState = 0;
                break;
            }
            Clock.selectedSlot = 2;
            Clock.choiceState = 0;
            break;
        }
        case 8: {
            if ( Clock.selectedSlot < 2 ) {
                Clock.selectedSlot++;
                Clock.choiceState = 0;
                break;
            }
            Clock.selectedSlot = 0;
            Clock.choiceState = 0;
            break;
        }
        case 16: {
            this.loadSelectedSlot();
            break;
        }
        }
    }

    /**
     * Scrolling prologue: key code 128 skips it. Otherwise it ends when scrollLimit, counted down
     * once per frame, reaches 0, and in both cases level 0 is loaded and the prologue image freed.
     */
    private void drawPrologue(final Graphics g) {
        Clock.drawPrologue(g);
        final int key = this.host.pollKey();
        switch ( key ) {
        case 128: {
            GameScreen.levelIndex = 0;
            this.startLevelLoad();
            GameScene.loadProgress = 0;
            GameScene.releasePrologueImage();
            this.host.resetKeys();
            break;
        }
        }
        // Post-decrement: with scrollLimit 192 the check fails for 192 frames and passes on the
        // 193rd.
        if ( GameScreen.scrollLimit-- <= 0 ) {
            GameScreen.levelIndex = 0;
            this.startLevelLoad();
            GameScene.loadProgress = 0;
            GameScene.releasePrologueImage();
            this.host.resetKeys();
        }
    }

    private void drawSkillScreen(final Graphics g) {
        Clock.drawFrame(g, 0, 0, 240, 320, "技能", 120, false);
        Clock.drawSkillTab(g);
        Clock.drawSoftKeys(g, 4, 5);
        selectSkillSlot(this.host.pollKey());
    }

    private void goSaveView(final Graphics g) {
        Clock.drawFrame(g, 0, 0, 240, 320, "存档", 120, false);
        Clock.drawSoftKeys(g, 4, 5);
        Clock.drawSaveScreen(g, this.saveSlots);
        Clock.saveKey(this.host.pollKey());
    }

    /**
     * Dice screen input. diceState 1 chooses the guess with key codes 1 and 2, and state 2 sets
     * the bet; key codes 4 and 8 switch between the two. Key 16 advances the round and 128 toggles
     * the bet step between 100 and 1000.
     */
    private void diceScreen(final Graphics g) {
        Clock.drawDiceScreen(g);
        final int key = this.host.pollKey();
        switch ( key ) {
        case 1: {
            switch ( Clock.diceState ) {
            case 1: {
                if ( Clock.diceGuess == 1 ) {
                    Clock.diceGuess = 0;
                    Clock.diceBet = 100;
                }
                break;
            }
            case 2: {
                if ( Clock.betStep == 0 ) {
                    // Lowering stops at the step size, so the bet never goes below 100: with step
                    // 1000 a bet of 1100 may drop to 100, but 1000 cannot.
                    if ( Clock.diceBet > 100 ) {
                        Clock.diceBet -= 100;
                        Clock.diceMessage = 0;
                    }
                } else if ( Clock.diceBet > 1000 ) {
                    Clock.diceBet -= 1000;
                    Clock.diceMessage = 0;
                }
                break;
            }
            }
            break;
        }
        case 2: {
            switch ( Clock.diceState ) {
            case 1: {
                if ( Clock.diceGuess == 0 ) {
                    Clock.diceGuess = 1;
                    Clock.diceBet = 100;
                }
                break;
            }
            case 2: {
                if ( Clock.betStep == 0 ) {
                    // Raising never exceeds the player's currency; when it would, message 12 is
                    // shown instead.
                    if ( Clock.diceBet + 100 <= Actor.player.currency[0] ) {
                        Clock.diceBet += 100;
                    } else {
                        Clock.diceMessage = 12;
                    }
                } else if ( Clock.diceBet + 1000 <= Actor.player.currency[0] ) {
                    Clock.diceBet += 1000;
                } else {
                    Clock.diceMessage = 12;
                }
                break;
            }
            }
            break;
        }
        case 4: {
            if ( Clock.diceState == 2 ) {
                Clock.diceState = 1;
                Clock.betStep = 0;
            }
            break;
        }
        case 8: {
            if ( Clock.diceState == 1 ) {
                Clock.diceState = 2;
                Clock.betStep = 0;
            }
            break;
        }
        case 16: {
            this.handleRandomDraw();
            break;
        }
        case 128: {
            // betStep alternates 0, 1, 0, selecting the 100 or 1000 increment.
            Clock.betStep = ( Clock.betStep + 1 ) % 2;
            break;
        }
        }
    }

    /**
     * Opening screen (state 31) in three phases. It waits for any key with a blinking prompt, then
     * slides two images off over 3 frames, then reveals the six menu rows before switching to the
     * title menu.
     */
    private void openingScreen(final Graphics g) {
        final ResourceLoader2 menuAnim = ResourceLoader2.find(70);
        if ( GameScreen.introPhase == 0 ) {
            DrawUtil.fill(g, 0, 0, 240, 320, 16777215);
            g.drawImage(GameScene.cgImageA, 0, 0, 0);
            g.drawImage(GameScene.cgImageE, 165, 320, 40);
            g.drawImage(GameScene.cgImageF, 5, 320, 36);
            g.drawImage(GameScene.cgImageD, 116, 31, 17);
            ++GameScreen.introTick;
            g.setColor(192, 80, 70);
            // The prompt is visible 5 of every 9 frames.
            if ( GameScreen.introTick % 9 < 5 ) {
                DrawUtil.drawText(g, "任意键继续", 120, 317, 33, 16349085, 16777215);
            }
        } else if ( GameScreen.introPhase == 1 ) {
            DrawUtil.fill(g, 0, 0, 240, 320, 16777215);
            g.drawImage(GameScene.cgImageA, 0, 0, 0);
            // At tick 0..3 the left image moves 165, 110, 55, 0 and the right one moves 5, 83,
            // 161, 240; at tick 3 phase 2 starts.
            g.drawImage(GameScene.cgImageE, 165 * ( 3 - GameScreen.introTick ) / 3, 320, 40);
            g.drawImage(GameScene.cgImageF, 5 + 235 * GameScreen.introTick / 3, 320, 36);
            g.drawImage(GameScene.cgImageD, 116, 31, 17);
            if ( GameScreen.introTick == 3 ) {
                GameScreen.introPhase = 2;
                GameScreen.introTick = 0;
            }
            Clock.drawDecor(g);
            ++GameScreen.introTick;
        } else if ( GameScreen.introPhase == 2 ) {
            DrawUtil.fill(g, 0, 0, 240, 320, 16777215);
            g.drawImage(GameScene.cgImageA, 0, 0, 0);
            g.drawImage(GameScene.cgImageD, 116, 31, 17);
            for ( int i = 0; i < 6; ++i ) {
                // Tick starts at 1 in phase 2. Row 0 shows during ticks up to 3, and row i appears
                // once tick - 3 >= i, so all six rows are visible from tick 8 and the menu opens
                // at tick 10.
                if ( ( GameScreen.introTick / 4 == 0 ) & ( i == 0 ) ) {
                    for ( int j = 0; j < menuAnim.frameCount(GameScreen.layerOrderA[i * 3]); ++j ) {
                        menuAnim.draw(g, 120, 300 - 25 * ( 5 - i ), GameScreen.layerOrderA[i * 3], j, 0);
                    }
                } else if ( GameScreen.introTick - 3 >= i ) {
                    for ( int j = 0; j < menuAnim.frameCount(GameScreen.layerOrderA[i * 3]); ++j ) {
                        menuAnim.draw(g, 120, 300 - 25 * ( 5 - i ), GameScreen.layerOrderA[i * 3], j, 0);
                    }
                }
            }
            if ( GameScreen.introTick == 10 ) {
                this.showMainMenu();
                this.host.resetKeys();
            }
            Clock.drawDecor(g);
            ++GameScreen.introTick;
        }

        final int key = this.host.pollKey();
        // Only phase 0 reacts to a key; later phases run to completion without input.
        if ( key != 0 ) {
            if ( GameScreen.introPhase == 0 ) {
                GameScreen.introPhase = 1;
                GameScreen.introTick = 0;
                Clock.setDecorDrift(true, true);
            }
        }
    }

    /**
     * Shown in state 32; the back soft key resumes, restoring savedState and the music.
     */
    private void pausedScreen(final Graphics g) {
        DrawUtil.fill(g, 0, 0, 240, 320, 0);
        DrawUtil.drawText(g, "游戏暂停中。", 120, 160, 65, 7949, 6246231);
        g.setColor(5698646);
        g.drawString("返回", 220, 300, 40);
    }

    /**
     * Two-step confirmation: the first call only arms choiceState 1. The second loads the selected
     * slot if it is ready, releases title resources and starts the level load; either way it
     * disarms afterwards.
     */
    final void loadSelectedSlot() {
        switch ( Clock.choiceState ) {
        case 0: {
            Clock.choiceState = 1;
            return;
        }
        case 1: {
            if ( this.saveSlots[Clock.selectedSlot].isReady() ) {
                Clock.lastSlot = Clock.selectedSlot;
                GameScreen.fadeRequested = false;
                this.releaseTitleResources();
                this.saveSlots[Clock.selectedSlot].setMode(0);
                this.startLevelLoad();
            }
            Clock.choiceState = 0;
            break;
        }
        }
    }

    /**
     * Same entry to the load list as checkSaves uses, without the slot check, plus a key reset.
     */
    private void openLoadScreen() {
        Clock.choiceState = 0;
        GameScreen.fadeRequested = true;
        GameScreen.screenState = 23;
        Clock.selectedSlot = Clock.lastSlot;
        this.host.resetKeys();
    }

    /**
     * Enters the pause screen unless Clock.isLocked, stopping any sound.
     */
    public final void pauseGame() {
        if ( Clock.isLocked() ) {
            return;
        }
        if ( GameScreen.sound != null ) {
            GameScreen.sound.stop();
        }
        // Pausing again while already paused must not overwrite savedState with 32, or resuming
        // would stay on the pause screen.
        if ( GameScreen.screenState != 32 ) {
            this.savedState = GameScreen.screenState;
        }
        GameScreen.screenState = 32;
        this.host.resetKeys();
    }

    public final void onShow() {
        this.host.resetKeys();
    }

    /**
     * Opens the forge panel for the selected item, remembering the list to return to. It skips the
     * extra-item step (cursorStep 1) when there is at most one choice, a slot is available and the
     * cost is affordable.
     */
    private void openForgePanel() {
        if ( Clock.isBusy() ) {
            return;
        }
        Clock.openForge(Clock.selectedItem);
        Clock.rareCount = 0;
        Clock.prevState = this.subState;
        this.subState = 1;
        if ( Clock.rareChoices <= 1 && Clock.hasSlot && Actor.player.currency[0] >= Clock.unitCost ) {
            Clock.cursorStep = 1;
            return;
        }
        Clock.cursorStep = 0;
    }

    private void openQuickForgePanel() {
        if ( Clock.isBusy() ) {
            return;
        }
        if ( Clock.quickCount <= 0 ) {
            return;
        }
        // Quick lists index into quickRecipes, so selectedItem is replaced by the real recipe
        // before the panel opens.
        Clock.openForge(Clock.selectedItem = Clock.quickRecipes[Clock.selectedItem]);
        Clock.rareCount = 0;
        Clock.prevState = this.subState;
        this.subState = 1;
        if ( Clock.rareChoices <= 1 && Clock.hasSlot && Actor.player.currency[0] >= Clock.unitCost ) {
            Clock.cursorStep = 1;
            return;
        }
        Clock.cursorStep = 0;
    }

    /**
     * Advances the forge panel on confirm. Step 0 goes on only if forging is possible and
     * affordable, else it returns to the list; step 3 either ends, once forgeFramesLeft is below
     * 0, or sets it to 0.
     */
    private void advanceForge() {
        switch ( Clock.cursorStep ) {
        case 0: {
            if ( Clock.canForge() && Actor.player.currency[0] >= Clock.unitCost ) {
                ++Clock.cursorStep;
                return;
            }
            Clock.cursorStep = 0;
            this.subState = Clock.prevState;
            // Returning to the quick forge list (4) rebuilds it, since its contents depend on what
            // can still be forged.
            if ( this.subState == 4 ) {
                Clock.listForgeable();
                return;
            }
            break;
        }
        case 1: {
            ++Clock.cursorStep;
            return;
        }
        case 3: {
            if ( Clock.forgeFramesLeft < 0 ) {
                Clock.cursorStep = 0;
                this.subState = Clock.prevState;
                if ( this.subState == 4 ) {
                    Clock.listForgeable();
                    return;
                }
                break;
            }
            Clock.forgeFramesLeft = 0;
            return;
        }
        case 4: {
            Clock.cursorStep = 0;
            this.subState = Clock.prevState;
            if ( this.subState == 4 ) {
                Clock.listForgeable();
            }
            break;
        }
        default: {
            break;
        }
        }
    }

    /**
     * Opens the synthesis panel for cursorRecipe with a count of 1, remembering the list to return
     * to; blocked while Clock.isLocked.
     */
    private void openSynthesisPanel() {
        if ( Clock.isLocked() ) {
            return;
        }
        Clock.openSynthesis(Clock.cursorRecipe);
        Clock.synthesisCount = 1;
        Clock.prevState = this.subState;
        this.subState = 3;
    }

    private void openQuickSynthesisPanel() {
        Clock.openSynthesis(Clock.cursorRecipe);
        Clock.synthesisCount = 1;
        Clock.prevState = this.subState;
        this.subState = 3;
    }

    /**
     * Advances the synthesis panel. Step 0 goes on if one unit is possible and affordable, else it
     * returns to the list; step 1 starts the frame count, step 2 ignores input, step 3 starts a
     * new round in the same panel, and step 4 returns.
     */
    private void advanceSynthesis() {
        switch ( Clock.cursorStep ) {
        case 0: {
            if ( Clock.canSynthesize(1) && Actor.player.currency[0] >= Clock.unitCost ) {
                Clock.cursorStep = 1;
                return;
            }
            this.subState = Clock.prevState;
            if ( this.subState == 5 ) {
                Clock.listSynthesizable();
                return;
            }
            break;
        }
        case 1: {
            Clock.cursorStep = 2;
            Clock.synthesisFrames = 0;
            return;
        }
        case 2: {
            return;
        }
        case 3: {
            Clock.synthesisCount = 1;
            Clock.cursorStep = 0;
            return;
        }
        case 4: {
            Clock.cursorStep = 0;
            this.subState = Clock.prevState;
            if ( this.subState == 5 ) {
                Clock.listSynthesizable();
            }
            break;
        }
        default: {
            break;
        }
        }
    }

    /**
     * Learns the skill under the cursor in two steps. State 0 asks for confirmation when the skill
     * is below max level, learnable and learning is enabled, and otherwise sets a message; state 1
     * learns it if still allowed and sets message 20.
     */
    private void learnSelectedSkill() {
        if ( Clock.skillId < 0 ) {
            return;
        }
        switch ( Clock.skillState ) {
        case 0: {
            if ( !Actor.player.isMaxLevel(Clock.skillId) && Actor.player.canLearn(Clock.skillId) && Clock.learnEnabled ) {
                Clock.skillState = 1;
                return;
            }
            // When learning is refused, a message at 0 or above is reset to 0 and 10 is set only
            // from a negative message.
            if ( Clock.skillMessage >= 0 ) {
                Clock.skillMessage = 0;
                return;
            }
            Clock.skillMessage = 10;
            return;
        }
        case 1: {
            Clock.skillState = 0;
            if ( Actor.player.canLearn(Clock.skillId) ) {
                Actor.player.learnSkill(Clock.skillId);
                Clock.skillMessage = 20;
                Clock.learnedSkill = Clock.skillId;
            }
            break;
        }
        default: {
            break;
        }
        }
    }

    /**
     * Skill screen keys. Key codes 1 and 2 move between tabs 0..2 and 4 and 8 move the cursor with
     * wrap inside skillTabSizes for the tab, all only while no confirmation is pending; key 16
     * learns.
     */
    private void selectSkillSlot(final int key) {
        switch ( key ) {
        case 1: {
            if ( Clock.skillTab > 0 && Clock.skillState == 0 ) {
                Clock.skillTab--;
                Clock.skillCursor = 0;
                Clock.skillState = 0;
                Clock.skillMessage = 0;
                return;
            }
            break;
        }
        case 2: {
            if ( Clock.skillTab < 2 && Clock.skillState == 0 ) {
                Clock.skillTab++;
                Clock.skillCursor = 0;
                Clock.skillState = 0;
                Clock.skillMessage = 0;
            }
            break;
        }
        case 4: {
            if ( Clock.skillState == 0 ) {
                if ( Clock.skillCursor > 0 ) {
                    Clock.skillCursor--;
                } else {
                    Clock.skillCursor = Clock.skillTabSizes[Clock.skillTab] - 1;
                }
                Clock.skillMessage = 0;
                return;
            }
            break;
        }
        case 8: {
            if ( Clock.skillState == 0 ) {
                if ( Clock.skillCursor < Clock.skillTabSizes[Clock.skillTab] - 1 ) {
                    Clock.skillCursor++;
                } else {
                    Clock.skillCursor = 0;
                }
                Clock.skillMessage = 0;
                return;
            }
            break;
        }
        case 16: {
            this.learnSelectedSkill();
            return;
        }
        default: {
            break;
        }
        }
    }

    /**
     * Opens the smithy on the given sub-screen with the list cursor, scroll and selection reset.
     * It also sizes slotFlags to one entry per list page, so Clock.listSize must already be set.
     */
    private void openSmithy(final int subState) {
        GameScreen.screenState = 17;
        this.subState = subState;
        Clock.itemCursor = -1;
        Clock.listTop = 0;
        Clock.scrollX = 0;
        Clock.holdFrames = 0;
        Clock.selectedItem = 0;
        Clock.cursorFrame = 0;
        // Rows per page: with fontHeight 16, (226 - 48 - 10) / 16 = 10 rows, and a listSize of 25
        // then gives 24/10+1 = 3 entries.
        final int rows = ( 226 - GameCanvas.fontHeight * 3 - 10 ) / GameCanvas.fontHeight;
        Clock.slotFlags = new int[(Clock.listSize - 1) / rows + 1];
        Clock.hoverSlot = -1;
    }

    /**
     * Initializes the state of the selected tab and enters the tab menu (state 18); reached from
     * the tab bar and the left soft key.
     */
    private void confirmSubMenu() {
        // Every tab but the skill tab, which overrides it to 0, leaves skillTab at 1.
        Clock.skillTab = 1;
        switch ( GameScreen.subMenuIndex ) {
        case 0: {
            Clock.attrCursor = 0;
            break;
        }
        case 1: {
            Clock.itemCursor = 0;
            Clock.itemMode = 1;
            Clock.itemPick = -1;
            Clock.bagFullShown = false;
            Clock.cursorFrame = 0;
            break;
        }
        case 2: {
            Clock.skillTab = 0;
            Clock.skillState = 0;
            Clock.skillCursor = 0;
            Clock.skillMessage = 0;
            Clock.learnEnabled = false;
            Clock.skillId = -1;
            break;
        }
        case 3: {
            int count;
            // Quest cursor starts on the main quest (0) when there is one, otherwise on the first
            // other quest (1), or -1 when there are none.
            for ( count = 0; count < Actor.player.quests.length - 1 && Actor.player.quests[count + 1] != null; ++count ) {}
            if ( !Actor.player.hasMainQuest() ) {
                if ( count == 0 ) {
                    Clock.questCursor = -1;
                } else {
                    Clock.questCursor = 1;
                }
            } else {
                Clock.questCursor = 0;
            }
            Clock.questMode = 1;
            break;
        }
        case 4: {
            Clock.systemCursor = 0;
            Clock.systemMode = 1;
            Clock.choiceState = 0;
            GameScreen.fadeRequested = true;
            break;
        }
        default: {
            break;
        }
        }
        GameScreen.screenState = 18;
    }

    /**
     * Enters the defeat screen, loading its sheet image on first use.
     */
    public final void enterFallenView() {
        GameScreen.screenState = 9;
        if ( GameScene.sheetImage == null ) {
            GameScene.sheetImage = DataReader.loadImage("/res/sptpng2.bin", 7);
        }
    }

    /**
     * Opens the world map unless Clock.isBusy, loading its two images only if not already held;
     * drawWorldMap and the back key release them.
     */
    public final void enterWorldMap() {
        if ( Clock.isBusy() ) {
            return;
        }
        GameScreen.screenState = 13;
        if ( GameScene.cgImageG == null ) {
            GameScene.cgImageG = DataReader.loadImage("/res/cg.bin", 6);
        }
        if ( GameScene.cgImageH == null ) {
            GameScene.cgImageH = DataReader.loadImage("/res/cg.bin", 7);
        }
    }

    /**
     * Draws the five-entry tab bar at the bottom left, highlighting subMenuIndex with a blinking
     * border over a shade drawn from Clock.shadeBuffer.
     */
    public final void drawTabBar(final Graphics g) {
        final int border = GameScene.frameIcons.getFrameHeight(1);
        final int halfWidth = GameScene.frameIcons.getFrameWidth(1);
        // Height fits five rows of fontHeight+4 plus a border top and bottom: with fontHeight 16
        // and border 8, 5*20+16 = 116, so the bar spans y 204..320.
        final int height = ( GameCanvas.fontHeight + 4 ) * 5 + ( border << 1 );
        final int width = halfWidth << 1;
        DrawUtil.fill(g, 2, 320 - height, width, height, 807229);
        g.setColor(0);
        g.drawLine(2, 320 - height, 2, 320);
        g.drawLine(width + 1, 320 - height, width + 1, 320);
        g.setColor(13527095);
        g.drawLine(3, 320 - height, 3, 320);
        g.drawLine(width, 320 - height, width, 320);
        g.setColor(1129768);
        g.drawLine(4, 320 - height, 4, 320);
        g.drawLine(5, 320 - height, 5, 320);
        g.drawLine(width - 1, 320 - height, width - 1, 320);
        g.drawLine(width - 2, 320 - height, width - 2, 320);
        GameScene.frameIcons.draw(g, 2, 320 - height, 1);
        GameScene.frameIcons.draw(g, width + 2, 320 - height, -2147483647);
        GameScene.frameIcons.draw(g, 2, 320, 1073741825);
        GameScene.frameIcons.draw(g, width + 2, 320, -1073741823);
        for ( int i = 0; i < 5; i++ ) {
            // Rows start below the top border and are fontHeight+4 apart, matching the height
            // computed above.
            final int y = 320 - height + border + ( GameCanvas.fontHeight + 4 ) * i;
            if ( GameScreen.subMenuIndex != i ) {
                DrawUtil.drawText(g, GameScreen.tabNames[i], width + 4 >> 1, y, 17, 7949, 8555132);
            } else {
                g.setColor(71, 58, 78);
                g.drawRect(2, y - 3, width - 1, GameCanvas.fontHeight + 5);
                if ( GameScreen.frameCounter % 6 <= 3 ) {
                    g.setColor(255, 240, 165);
                } else {
                    g.setColor(11116915);
                }
                g.drawRect(3, y - 2, width - 3, GameCanvas.fontHeight + 3);
                g.setColor(53, 46, 57);
                g.drawRect(4, y - 1, width - 5, GameCanvas.fontHeight + 1);
                g.setColor(59, 25, 35);
                // Draws width-6 columns and fontHeight rows from shadeBuffer with scan length
                // width-4, which fits the buffer openTabBar allocates.
                g.drawRGB(Clock.shadeBuffer, 0, width - 4, 5, y, width - 6, GameCanvas.fontHeight, true);
                DrawUtil.drawText(g, GameScreen.tabNames[i], width + 4 >> 1, y, 17, 7949, 11534197);
            }
        }
    }

    /**
     * Shows the tab bar, freezes actors, and fills Clock.shadeBuffer with one constant colour
     * value sized for the highlight in drawTabBar.
     */
    public static void openTabBar() {
        Clock.shadeBuffer = new int[((GameScene.frameIcons.getFrameWidth(1) << 1) - 4) * (GameCanvas.fontHeight + 1)];
        for ( int i = 0; i < Clock.shadeBuffer.length; i++ ) {
            Clock.shadeBuffer[i] = -2143610589;
        }
        GameScene.showingTabBar = true;
        GameScene.actorsFrozen = true;
        Actor.player.recentlyActive = false;
    }

    /**
     * Moves the tab selection with key codes 4 and 8, wrapping within 0..4, or enters the tab on
     * 16, then resets keys whatever the key was.
     */
    public final void handleTabBarKey() {
        final int key = this.host.pollKey();
        switch ( key ) {
        case 4: {
            if ( GameScreen.subMenuIndex > 0 ) {
                GameScreen.subMenuIndex--;
                break;
            }
            GameScreen.subMenuIndex = 4;
            break;
        }
        case 8: {
            if ( GameScreen.subMenuIndex < 4 ) {
                GameScreen.subMenuIndex++;
                break;
            }
            GameScreen.subMenuIndex = 0;
            break;
        }
        case 16: {
            this.confirmSubMenu();
            break;
        }
        default: {
            break;
        }
        }
        this.host.resetKeys();
    }

    /**
     * Frees title resources and saved task-script states, then opens the level selector when the
     * cheat is on, or the prologue for level 0 otherwise.
     */
    private void startNewGame() {
        this.releaseTitleResources();
        TaskScript.clearSavedStates();
        if ( GameScreen.cheatOpened ) {
            GameScreen.screenState = 11;
        } else {
            GameScreen.levelIndex = 0;
            this.startPrologue();
        }
        // Clearing sceneLoaded makes the next level load start fresh instead of reusing or
        // disposing a panel.
        this.sceneLoaded = false;
        Actor.player.resetRun();
    }

    /**
     * Releases the title images and, for each title animation still loaded, disposes the resource
     * together with its sprite.
     */
    private void releaseTitleResources() {
        GameScene.releaseCgImages();
        final ResourceLoader2 menuAnim = ResourceLoader2.find(70);
        final ResourceLoader2 openingAnim = ResourceLoader2.find(15);
        final ResourceLoader2 decorAnim = ResourceLoader2.find(36);
        if ( menuAnim != null ) {
            ResourceLoader2.dispose(70);
            Sprite.dispose(35);
        }
        if ( openingAnim != null ) {
            ResourceLoader2.dispose(15);
            Sprite.dispose(37);
        }
        if ( decorAnim != null ) {
            ResourceLoader2.dispose(36);
            Sprite.dispose(36);
        }
    }

    /**
     * Prepares the prologue (state 27): loads its text and image, computes how many frames it
     * runs, and allocates Clock.shadeBuffer with one 240-wide band per 5 rows of font height.
     */
    private void startPrologue() {
        Clock.scrollDelay = 2;
        ResourceLoader.getInstance().load("/res/string.bin", 5);
        final String text = ResourceLoader.loadStringTable()[0][0];
        Clock.text = text;
        Clock.introScroll = 0;
        // Chars per 180 px line and lines needed: cjkWidth 12 gives 15 per line, so a 100-char
        // text takes 99/15+1 = 7 lines.
        final int charsPerLine = 180 / Clock.cjkWidth;
        final int lines = ( text.length() - 1 ) / charsPerLine + 1;
        final int textHeight = lines * GameCanvas.fontHeight;
        final int scrollHeight = textHeight + 320 - 128 - GameCanvas.fontHeight;
        // With fontHeight 16 the 7 lines are 112 px tall, the scroll height 112+320-128-16 = 288,
        // and the limit 576/3 = 192 frames.
        GameScreen.scrollLimit = ( scrollHeight << 1 ) / 3;
        if ( GameScene.cgImageI == null ) {
            GameScene.cgImageI = DataReader.loadImage("/res/cg.bin", 8);
        }
        // For fontHeight 16 this is (15/5+1)*240 = 960 values.
        Clock.shadeBuffer = new int[((GameCanvas.fontHeight - 1) / 5 + 1) * 240];
        GameScreen.screenState = 27;
    }

    /**
     * Handles keys for the in-scene choice dialogs. Key codes 1 and 2 move DrawUtil.confirmCursor,
     * clamped to the GameScene.menuItems range, and 16 acts on the cursor for dialog ids 0..6;
     * each id's last listed option closes the dialog.
     */
    public final void handleConfirm(final int key, final int dialog) {
        switch ( key ) {
        case 1: {
            if ( --DrawUtil.confirmCursor < 0 ) {
                DrawUtil.confirmCursor = 0;
                return;
            }
            break;
        }
        case 2: {
            if ( ++DrawUtil.confirmCursor >= GameScene.menuItems.length ) {
                DrawUtil.confirmCursor = GameScene.menuItems.length - 1;
                return;
            }
            break;
        }
        case 16: {
            switch ( dialog ) {
            case 0: {
                switch ( DrawUtil.confirmCursor ) {
                case 0: {
                    // Accepting a quest is refused with a popup when the quest log is full; the
                    // dialog closes either way.
                    if ( Actor.player.isQuestLogFull() ) {
                        Actor.player.showPopup("任务栏已满，请放弃或完成其它任务", 10, 13952711, false);
                    } else {
                        Actor.player.dialogConfirmed = true;
                    }
                    this.panel.endDialog(false);
                    return;
                }
                case 1: {
                    this.panel.endDialog(false);
                    return;
                }
                default: {
                    System.out.println("conFirmPos error");
                    return;
                }
                }
            }
            case 1: {
                switch ( DrawUtil.confirmCursor ) {
                case 0: {
                    this.openSmithy(0);
                    return;
                }
                case 1: {
                    this.openSmithy(2);
                    return;
                }
                case 2: {
                    this.panel.endDialog(false);
                    return;
                }
                default: {
                    System.out.println("conFirmPos error");
                    return;
                }
                }
            }
            case 2: {
                switch ( DrawUtil.confirmCursor ) {
                case 0: {
                    GameScreen.screenState = 21;
                    Clock.dealCount = 1;
                    Clock.pickIndex = 0;
                    Clock.pickState = 0;
                    Clock.pickOffset = 0;
                    Clock.cursorFrame = 0;
                    return;
                }
                case 1: {
                    GameScreen.screenState = 22;
                    Clock.bagFullShown = false;
                    Clock.dealCount = 1;
                    Clock.pickState = 0;
                    Clock.itemCursor = 0;
                    Clock.pickOffset = 0;
                    Clock.cursorFrame = 0;
                    return;
                }
                case 2: {
                    this.panel.endDialog(false);
                    return;
                }
                default: {
                    System.out.println("conFirmPos error");
                    return;
                }
                }
            }
            case 3: {
                switch ( DrawUtil.confirmCursor ) {
                case 0: {
                    this.panel.endDialog(false);
                    // The dialog is closed before the quest is removed and the confirmation flag
                    // set.
                    Actor.player.removeQuest(DrawUtil.questId);
                    Actor.player.dialogConfirmed = true;
                    return;
                }
                case 1: {
                    this.panel.endDialog(false);
                    return;
                }
                default: {
                    System.out.println("conFirmPos error");
                    return;
                }
                }
            }
            case 4: {
                switch ( DrawUtil.confirmCursor ) {
                case 0: {
                    GameScreen.screenState = 28;
                    Clock.skillTab = 0;
                    Clock.skillState = 0;
                    Clock.skillCursor = 0;
                    Clock.skillMessage = 0;
                    Clock.learnEnabled = true;
                    Clock.skillId = 0;
                    // The skill screen gets its own shade buffer before entering state 28.
                    Clock.shadeBuffer = new int[11960];
                    return;
                }
                case 1: {
                    this.panel.endDialog(false);
                    return;
                }
                default: {
                    System.out.println("conFirmPos error");
                    return;
                }
                }
            }
            case 5: {
                switch ( DrawUtil.confirmCursor ) {
                case 0: {
                    GameScreen.screenState = 20;
                    Clock.bagFullShown = false;
                    Clock.itemCursor = 0;
                    Clock.gemTargetSlot = -1;
                    Clock.gemStep = 0;
                    Clock.gemTarget = 0L;
                    Clock.pickOffset = 0;
                    Clock.cursorFrame = 0;
                    return;
                }
                case 1: {
                    this.panel.endDialog(false);
                    return;
                }
                default: {
                    System.out.println("conFirmPos error");
                    return;
                }
                }
            }
            case 6: {
                switch ( DrawUtil.confirmCursor ) {
                case 0: {
                    // The dice game only allows betting (state 1) when the player holds at least
                    // 100, the minimum bet; otherwise it opens in state 0, where confirm does
                    // nothing.
                    if ( 100 <= Actor.player.currency[0] ) {
                        Clock.diceState = 1;
                    } else {
                        Clock.diceState = 0;
                    }
                    Clock.diceBet = 100;
                    Clock.diceGuess = 0;
                    Clock.diceMessage = 0;
                    Clock.betStep = 0;
                    if ( ResourceLoader2.find(29) == null ) {
                        ResourceLoader2.preload(29, 2);
                    }
                    GameScreen.screenState = 30;
                    return;
                }
                case 1: {
                    this.panel.endDialog(false);
                    return;
                }
                default: {
                    System.out.println("conFirmPos error");
                    return;
                }
                }
            }
            default: {
                return;
            }
            }
        }
        default: {
            break;
        }
        }
    }

    /**
     * Returns to the title: reloads the title animations and images that releaseTitleResources
     * frees, opens the main menu at entry 1, restarts track 8 when sound is on, and clears the
     * spawn point.
     */
    public final void resetGame() {
        ResourceLoader2.preload(70, 2);
        ResourceLoader2.preload(36, 2);
        GameScene.cgImageA = DataReader.loadImage("/res/cg.bin", 0);
        GameScene.cgImageC = DataReader.loadImage("/res/cg.bin", 2);
        GameScene.cgImageD = DataReader.loadImage("/res/cg.bin", 3);
        this.showMainMenu();
        GameScreen.pauseFlag = false;
        this.menuIndex = 1;
        if ( GameScreen.soundOn ) {
            GameScreen.sound.stop();
            GameScreen.sound.play(8, -1);
        }
        GameScene.spawnX = 0;
        GameScene.spawnY = 0;
    }

    // background music track for a map
    private int trackForMap(final int mapId) {
        // Any map returns track 0 while Clock.isBusy; otherwise map ids are grouped into tracks,
        // with 4 as the default.
        if ( Clock.isBusy() ) {
            return 0;
        }
        switch ( mapId ) {
        case 0:
        case 21:
        case 22:
        case 23:
        case 24:
        case 25:
            return 6;
        case 17:
        case 18:
        case 19:
        case 31:
        case 32:
        case 33:
        case 34:
        case 35:
        case 36:
            return 2;
        case 20:
        case 46:
        case 59:
            return 1;
        case 28:
        case 51:
        case 53:
        case 55:
        case 60:
            return 7;
        case 29:
            return 3;
        case 39:
            return 0;
        case 52:
            return 8;
        default:
            return 4;
        }
    }

    /**
     * Restarts the player on track 5 with count 1, where the music calls in this class pass -1;
     * nothing plays when sound is off.
     */
    public static void playSoundEffect(final int id) {
        if ( GameScreen.soundOn ) {
            GameScreen.sound.stop();
            GameScreen.sound.play(5, 1);
        }
    }

    /**
     * Applies the first-run volume and moves on to state 24. A zero volume turns sound off; a
     * nonzero volume turns it on and always restarts track 8.
     */
    private void applyVolume() {
        GameScreen.screenState = 24;
        if ( GameScreen.sound != null ) {
            GameScreen.sound.setVolume(Clock.volume);
        }
        if ( Clock.volume == 0 ) {
            if ( GameScreen.soundOn ) {
                GameScreen.soundOn = false;
                if ( GameScreen.sound != null ) {
                    GameScreen.sound.stop();
                }
            }
        } else {
            if ( !GameScreen.soundOn ) {
                GameScreen.soundOn = true;
            }
            if ( GameScreen.sound != null ) {
                GameScreen.sound.stop();
                GameScreen.sound.play(8, -1);
            }
        }
        this.host.resetKeys();
    }

    /**
     * Like applyVolume but returns to the main menu, and restarts track 8 only when sound was off
     * before, so music already playing continues.
     */
    private void applyVolumeAndReturn() {
        if ( GameScreen.sound != null ) {
            GameScreen.sound.setVolume(Clock.volume);
        }
        if ( Clock.volume == 0 ) {
            if ( GameScreen.soundOn ) {
                GameScreen.soundOn = false;
                if ( GameScreen.sound != null ) {
                    GameScreen.sound.stop();
                }
            }
        } else if ( !GameScreen.soundOn ) {
            GameScreen.soundOn = true;
            if ( GameScreen.sound != null ) {
                GameScreen.sound.stop();
                GameScreen.sound.play(8, -1);
            }
        }
        this.showMainMenu();
        this.host.resetKeys();
    }

    /**
     * Applies the volume from the system tab. Turning sound back on restarts the current map's
     * track, and the tab then returns to the system list on the volume entry.
     */
    private void applyVolumeForSub() {
        if ( GameScreen.sound != null ) {
            GameScreen.sound.setVolume(Clock.volume);
        }
        if ( Clock.volume == 0 ) {
            if ( GameScreen.soundOn ) {
                GameScreen.soundOn = false;
                if ( GameScreen.sound != null ) {
                    GameScreen.sound.stop();
                }
            }
        } else if ( !GameScreen.soundOn ) {
            GameScreen.soundOn = true;
            if ( GameScreen.sound != null ) {
                GameScreen.sound.stop();
                GameScreen.sound.play(this.trackForMap(GameScene.taskId), -1);
            }
        }
        GameScreen.subMode = 0;
        Clock.systemMode = 1;
        Clock.systemCursor = 1;
    }

    /**
     * Adds whole elapsed minutes to the clock and moves sessionStartTime forward by exactly those
     * minutes, so leftover seconds carry into the next call. 150000 ms elapsed adds 2 minutes and
     * keeps 30000 ms pending; 59 + 2 minutes becomes 1 hour 1 minute.
     */
    public static void updatePlayTime() {
        final int elapsed = (int)( ( System.currentTimeMillis() - GameScreen.sessionStartTime ) / 60000L );
        GameScreen.sessionStartTime += elapsed * 60000L;
        GameScreen.playMinutes += elapsed;
        GameScreen.playHours += GameScreen.playMinutes / 60;
        GameScreen.playMinutes = GameScreen.playMinutes % 60;
    }

    public static int getPlayHours() {
        return GameScreen.playHours;
    }

    public static int getPlayMinutes() {
        return GameScreen.playMinutes;
    }

    /**
     * Restores a saved play time and restarts minute counting from now.
     */
    public static void setPlayTime(final int hours, final int minutes) {
        GameScreen.playHours = hours;
        GameScreen.playMinutes = minutes;
        GameScreen.sessionStartTime = System.currentTimeMillis();
    }

    private void resetPlayTime() {
        GameScreen.playMinutes = 0;
        GameScreen.playHours = 0;
        GameScreen.sessionStartTime = Clock.now();
    }

    /**
     * Opens the save screen (state 29) with the cursor on the last used slot.
     */
    public static void openSaveScreen() {
        GameScreen.screenState = 29;
        GameScreen.fadeRequested = true;
        Clock.pickOffset = 0;
        Clock.selectedSlot = Clock.lastSlot;
    }

    /**
     * Advances the dice round. States 1 and 2 start a roll (3), state 3 settles it, and state 4
     * starts a new round only if the player still holds 100. Settling decides win or loss first
     * and then picks dice values that agree with the player's guess.
     */
    private void handleRandomDraw() {
        switch ( Clock.diceState ) {
        case 0: {
            return;
        }
        case 1:
        case 2: {
            Clock.diceState = 3;
            return;
        }
        case 3: {
            Clock.diceState = 4;
            final int roll = DrawUtil.random(10);
            final int first = DrawUtil.random(6) + 1;
            int second = DrawUtil.random(6) + 1;
            int third = DrawUtil.random(6) + 1;
            // higher bets lower the chance of winning
            final boolean win;
            // One draw of random(10) is compared with a threshold set by the bet: 500 or less wins
            // on 4 or below, 1000 wins on 3 or below, 2000 on 2 or below, 4000 on 1 or below, and
            // anything above 5000 only on 0.
            if ( Clock.diceBet <= 500 ) {
                win = roll <= 4;
            } else if ( Clock.diceBet <= 1500 ) {
                win = roll <= 3;
            } else if ( Clock.diceBet <= 3000 ) {
                win = roll <= 2;
            } else if ( Clock.diceBet <= 5000 ) {
                win = roll <= 1;
            } else {
                win = roll <= 0;
            }
            if ( win ) {
                // The second die is drawn from a range shifted by the first die: with guess 0, a
                // first die of 1 gives random(4)+3, keeping the pair high, while guess 1 uses
                // random(8 - first)+1 to keep it low.
                if ( Clock.diceGuess == 0 ) {
                    if ( first >= 3 ) {
                        second = DrawUtil.random(6) + 1;
                    } else {
                        second = DrawUtil.random(first + 3) + ( 4 - first );
                    }
                } else if ( first <= 2 ) {
                    second = DrawUtil.random(6) + 1;
                } else {
                    second = DrawUtil.random(8 - first) + 1;
                }
            }
            if ( !win ) {
                if ( Clock.diceGuess == 0 ) {
                    if ( first <= 2 ) {
                        second = DrawUtil.random(6) + 1;
                    } else {
                        second = DrawUtil.random(8 - first) + 1;
                    }
                } else if ( first >= 3 ) {
                    second = DrawUtil.random(6) + 1;
                } else {
                    second = DrawUtil.random(first + 3) + ( 4 - first );
                }
            }
            final int sum = first + second;
            // The third die closes the total. For guess 0 with a pair sum of 5, it is random(2)+5,
            // so a non-negative draw makes the total at least 10; for guess 1 it is random(9 -
            // sum)+1.
            if ( win ) {
                if ( Clock.diceGuess == 0 ) {
                    if ( sum >= 9 ) {
                        third = DrawUtil.random(6) + 1;
                    } else {
                        third = DrawUtil.random(sum - 3) + 10 - sum;
                    }
                } else if ( sum <= 3 ) {
                    third = DrawUtil.random(6) + 1;
                } else {
                    third = DrawUtil.random(9 - sum) + 1;
                }
            }
            if ( !win ) {
                if ( Clock.diceGuess == 0 ) {
                    if ( sum <= 3 ) {
                        third = DrawUtil.random(6) + 1;
                    } else {
                        third = DrawUtil.random(9 - sum) + 1;
                    }
                } else if ( sum >= 9 ) {
                    third = DrawUtil.random(6) + 1;
                } else {
                    third = DrawUtil.random(sum - 3) + 10 - sum;
                }
            }
            // A win adds the bet to currency and a loss subtracts it; the three dice are stored
            // for the result display.
            if ( win ) {
                Clock.diceWon = true;
                Actor.player.currency[0] += Clock.diceBet;
            } else {
                Clock.diceWon = false;
                Actor.player.currency[0] -= Clock.diceBet;
            }
            Clock.dieOne = first;
            Clock.dieTwo = second;
            Clock.dieThree = third;
            return;
        }
        case 4: {
            if ( 100 <= Actor.player.currency[0] ) {
                Clock.diceState = 1;
                Clock.betStep = 0;
                Clock.diceGuess = 0;
                Clock.diceBet = 100;
                return;
            }
            Clock.diceState = 0;
            break;
        }
        default: {
            break;
        }
        }
    }
}
