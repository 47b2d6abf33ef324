/*
 * Runs one loaded level. loadAssets and loadScene read shared art, actor pools and the level's
 * scene data over numbered phases, and resetScene then fills the actor slots. Each frame
 * updateSprites runs before render: it fires one-shot trigger scripts under the trigger actor,
 * ticks actors, moves the camera and, when the camera enters another screen-sized block of the
 * map, unloads the old block's actors and spawns the new block's actors from per-type pools.
 * render draws the map, depth-sorted actors, HUD, dialogs and screen effects back to front. Almost
 * all state is static, so one scene is live at a time through instance.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Only loadScene creates it. render reads activeSprites and visibleCount as updateSprites last
 * left them, so the drawn list is the one packed by the latest update.
 */
public final class GameScene {
    public GameScreen host;
    public TileMap tileMap;
    /**
     * Actor the camera follows in updateSprites and whose paintExtra render calls after the HUD
     * and dialogs; resetScene sets it to the slot 0 actor.
     */
    private Actor selectedSprite;
    public static int loadProgress = 0;
    public static GameScene instance;
    /**
     * Number of screen-sized blocks in the map, computed in loadScene phase 1 as block rows times
     * block columns.
     */
    private int tileCount;
    /**
     * Block size in pixels, read from the scene header; currentTile is the row-major index of the
     * block holding the camera's top-left corner.
     */
    private int tileWidth;
    private int tileHeight;
    /**
     * Block whose actor list is currently loaded; updateSprites compares it against the camera's
     * block each frame and reworks slots only when the two differ.
     */
    private int currentTile;
    /**
     * Scratch queue of slot ids waiting to spawn after a block change; one change can queue at
     * most 50 ids.
     */
    private static byte[] slotsToSpawn = new byte[50];
    /**
     * One record per trigger. Byte 0 selects the action, bytes 14 to 21 hold the trigger rectangle
     * as four two-byte values, and bytes from 22 on are action parameters. Each record is its
     * length byte plus 22 bytes long.
     */
    private static byte[][] sceneScripts;
    /**
     * One record per placed actor, indexed by slot; byte 0 is the actor type spawnSprite uses when
     * called with type -1, and the whole record goes to the actor's load.
     */
    private static byte[][] spawnRecords;
    /**
     * Per block, the indices into sceneScripts of the triggers tested while the camera is in that
     * block; null for blocks without triggers.
     */
    private static byte[][] tileTriggers;
    /**
     * Per block, the slot ids of placed actors kept loaded there; the block-change merge in
     * updateSprites requires each list to be in ascending order.
     */
    private static byte[][] tileSlots;
    /**
     * Count of spawnIds, the slots resetScene spawns whatever block the camera starts in.
     */
    private static int spawnIdCount = 0;
    /**
     * Number of placed actors. Slots below it belong to placed actors, and dynamic spawns search
     * for a free slot starting from it.
     */
    public static int spriteCount = 0;
    /**
     * Live actors by slot, sized spriteCount plus 50 so up to 50 dynamic actors fit above the
     * placed ones.
     */
    public static Actor[] spriteSlots;
    /**
     * Occupied slots packed to the front by each update, then reordered by render's depth sort;
     * only the first visibleCount entries are valid.
     */
    private static Actor[] activeSprites;
    private static int visibleCount = 0;
    /**
     * Number of rows of spawnTable filled by loadScene.
     */
    private static int typeTotal = 0;
    /**
     * One flag per trigger so each fires once; resetScene clears all of them, and a refused level
     * gate clears its own.
     */
    private static boolean[] scriptRan;
    /**
     * Set by releaseSprite for a placed actor, so spawnSprite refuses that slot until resetScene
     * clears it.
     */
    private static boolean[] spawnBlocked;
    private static byte[] spawnIds;
    /**
     * For each actor type the level uses, the type id and how many pooled actors to preallocate;
     * there are 80 rows.
     */
    private static int[][] spawnTable = new int[80][2];
    /**
     * Task id of the loaded scene, set in loadScene phase 2; many checks here compare it against
     * fixed task numbers.
     */
    public static int taskId = -1;
    /**
     * Pool of preallocated actors per type id; spawnSprite hands out the first inactive one, and
     * resetScene marks all of them inactive.
     */
    private static Actor[][] spriteLists = new Actor[80][];
    /**
     * Scene data stream held open from loadScene phase 0 into phase 1, so phase 1 must directly
     * follow phase 0.
     */
    private static InputStream dataStream = null;

    /**
     * Blocking dialog and menu states; render draws and polls keys for whichever is set, and the
     * dialog wins when both are set.
     */
    public static boolean showingDialog;
    public static boolean showingMenu;
    /**
     * Labels shown by the blocking menu, built by setMenuItems.
     */
    public static String[] menuItems;
    /**
     * Lines of the red tooltip drawn by render; messageTimer counts its remaining renders, and
     * messageActive keeps it up with no limit.
     */
    private static String[] messageLines;
    private static int messageTimer = 0;
    public static boolean showingTabBar;
    private static boolean messageActive;
    /**
     * Actor tested against trigger rectangles; updateSprites falls back to the player when it is
     * null, and reset clears it.
     */
    private Actor pendingSprite;
    /**
     * Slide position of the status panel, from 0 (fully shown) to 4 (fully hidden); render moves
     * it one step per frame, 12 pixels per step.
     */
    private int panelStep;
    /**
     * Colour choice for the zone name, 0, 1 or 2, as resetScene compares the zone's level with the
     * player's.
     */
    private int hintState;
    /**
     * Frame of the zone-name animation; resetScene starts it at -3 so the first three renders draw
     * nothing.
     */
    private static int textAnimFrame = 0;
    private String hintText;
    /**
     * Ten rows of 240 ARGB pixels; render fills it with one colour and draws it 32 times to cover
     * the 240 by 320 screen.
     */
    public static int[] pixelBuffer = new int[2400];
    /**
     * Cell coordinates where resetScene places the slot 0 actor; when both are zero the loaded
     * position is kept.
     */
    public static int spawnX;
    public static int spawnY;
    /**
     * Facing passed to faceDirection; a level gate sets it to 0, 1 or 2, or to Integer.MIN_VALUE
     * for any other byte.
     */
    public static int spawnDir;

    public static TaskScript taskScript;

    /**
     * Either flag makes updateSprites only animate most actors instead of updating them.
     */
    public static boolean paused;
    public static boolean actorsFrozen;
    /**
     * Script session started at the end of the pendingReset transition outside boss tasks.
     */
    public static int heroScript;
    /**
     * Alpha of the fade overlay, 0 to 255, changed by fadeDelta once per render.
     */
    private static int fadeAlpha;
    private static int fadeDelta = 0;
    /**
     * Renders left of screen shake; shakeAmount is the pixel offset applied on each of them.
     */
    private static int shakeTimer = 0;
    private static int shakeAmount;
    /**
     * Renders left of screen flash; flashColor is shared with the fade, which sets it to black.
     */
    private static int flashFrames;
    /**
     * Set by onUnitAction to start the three-step transition run near the end of render.
     */
    public static boolean pendingReset;
    private static boolean fadeActive;
    private static boolean fadeOut;
    private static boolean flashActive = false;
    public static int slowMotionTimer;
    private static int flashColor = 0xFFFFFF;
    private static boolean showingHint = false;
    public static boolean showingText = false;
    /**
     * Step of the pendingReset sequence (0, 1 or 2) and the renders spent in step 1.
     */
    private int transitionState;
    private int transitionTimer;
    public static Image cgImageA;
    public static Image cgImageB;
    public static Image cgImageC;
    public static Image cgImageD;
    public static Image cgImageE;
    public static Image cgImageF;
    public static Image cgImageG;
    public static Image cgImageH;
    public static Image cgImageI;
    public static Image spriteSheet;
    public static Image sheetImage;
    public static Sprite hudIcons;
    public static Sprite titleIcons;
    public static Sprite menuIcons;
    public static Sprite coinIcons;
    public static Sprite gemIcons;
    public static Sprite buttonIcons;
    public static Sprite sealIcons;
    public static Sprite slotIcons;
    public static Sprite bannerIcons;
    public static Sprite frameIcons;
    public static Sprite tokenIcons;
    public static Sprite panelIcons;
    /**
     * Loaded in loadAssets phase 16: enemyData from enemy.bin rows 0 to 13, the other tables from
     * string.bin.
     */
    public static int[][] enemyData;
    public static int[][] goldDrops;
    public static int[][] itemData;
    public static int[][] unitData;
    /**
     * Rows with a type id as text in column 0 and a display name in column 1, searched by render
     * for the boss bar.
     */
    private static String[][] bossNames;
    /**
     * While true, render counts the remaining enemies each frame and starts script -1 once none
     * remain.
     */
    public boolean checkingClear;
    /**
     * Unit whose name and health bar render shows at the top of the screen.
     */
    public static Unit focusUnit;
    /**
     * Frame counter of the level-up cinematic, advanced once per render while it plays.
     */
    public static int levelUpFrame = 0;
    /**
     * Makes the next clear end without starting the script, then clears itself.
     */
    public boolean skipClearCheck;
    /**
     * Makes the next render return at once without drawing, and clears itself.
     */
    public static boolean skipRender;

    /**
     * Private, so instances come only from loadScene; panelStep 4 starts the status panel hidden.
     */
    private GameScene() {
        panelStep = 4;
    }

    /**
     * Clears per-visit player flags and scene effects; resetScene calls it after the actors are
     * placed.
     */
    public final void reset() {
        tileMap.refresh();
        Actor.player.resetMovement();
        pendingSprite = null;
        actorsFrozen = false;
        paused = false;
        Actor.player.leveledUp = false;
        panelStep = 4;
        Actor.player.recentlyActive = false;
        focusUnit = null;
        flashFrames = 0;
        shakeTimer = 0;
        Unit.claimedSlots.removeAllElements();
    }

    public final void setSelectedSprite(Actor actor) {
        selectedSprite = actor;
    }

    public final int getMapWidth() {
        return tileMap.getWidth();
    }

    public final int getMapHeight() {
        return tileMap.getHeight();
    }

    public final GameScreen getStage() {
        return host;
    }

    public final TileMap getTileMap() {
        return tileMap;
    }

    /**
     * Returns null for every slot while Clock.isLocked() is true.
     */
    public final Actor getSprite(int slot) {
        return !Clock.isLocked() ? spriteSlots[slot] : null;
    }

    /**
     * Runs one frame of scene logic in a fixed order: fire the current block's triggers, pack and
     * tick actors, tick the spawned actor, move the camera, apply shake, scroll the map, then
     * reload actors if the camera's block changed. Triggers use last frame's block, because
     * currentTile is updated only at the end.
     */
    public final void updateSprites() {
        // Run the scene script triggers placed on the current tile
        if (tileTriggers[currentTile] != null) {
            for (int i = 0; i < tileTriggers[currentTile].length; i++) {
                int trigger = tileTriggers[currentTile][i];
                // Trigger rectangle as left, top, right and bottom from four two-byte fields;
                // pendingSprite, defaulting to the player, is the actor tested against it.
                int left = DataReader.bytesToInt(sceneScripts[trigger], 14, 2);
                int top = DataReader.bytesToInt(sceneScripts[trigger], 16, 2);
                int right = DataReader.bytesToInt(sceneScripts[trigger], 18, 2);
                int bottom = DataReader.bytesToInt(sceneScripts[trigger], 20, 2);
                if (pendingSprite == null) {
                    pendingSprite = Actor.player;
                }
                // A trigger is skipped when the actor is outside it, the player has no health left
                // or it already fired. Setting scriptRan before acting makes it fire once until
                // resetScene clears it.
                if (!pendingSprite.overlapsRect(left, top, right, bottom)
                        || Actor.player.health <= 0 || scriptRan[trigger]) {
                    continue;
                }
                scriptRan[trigger] = true;
                switch (DataReader.bytesToInt(sceneScripts[trigger], 0, 1)) {
                    // Level gate: byte 26 is the minimum storyLevel and byte 27 the number of
                    // accepted quest ids, taken from row 0 of table 10 of string.bin.
                    case 0: { // scene transition / level gate
                        int needLevel = DataReader.bytesToInt(sceneScripts[trigger], 26, 1);
                        int questCount = DataReader.bytesToInt(sceneScripts[trigger], 27, 1);
                        ResourceLoader.instance.load("/res/string.bin", 10);
                        int[][] questTable = ResourceLoader.loadIntTable();
                        boolean questHeld = true;
                        if (questCount != 0) {
                            // the first quest slot must hold one of the listed quests
                            questHeld = false;
                            // Only quest slot 0 is compared; when it is empty the loop body never
                            // runs and questHeld stays false.
                            for (int j = 0; j < questCount && Actor.player.quests[0] != null; j++) {
                                if (Actor.player.quests[0].questId == questTable[0][j]) {
                                    questHeld = true;
                                    break;
                                }
                            }
                        }
                        // On refusal the flag is cleared so the gate is tested again on the next
                        // frame while overlapped, and a fixed text shows for 10 renders;
                        // showMessage ignores it while a persistent message is up.
                        if (Actor.player.storyLevel < needLevel || !questHeld) {
                            scriptRan[trigger] = false;
                            showMessage(new String[]{"\u6211\u8fd8\u6709\u5176\u5b83\u4e8b\u8981\u505a\uff01"}, 10);
                            break;
                        }
                        // Byte 22 is the destination level, bytes 23 and 24 the arrival cell and
                        // byte 25 the arrival facing.
                        int targetLevel = DataReader.bytesToInt(sceneScripts[trigger], 22, 1);
                        spawnX = DataReader.bytesToInt(sceneScripts[trigger], 23, 1);
                        spawnY = DataReader.bytesToInt(sceneScripts[trigger], 24, 1);
                        switch (DataReader.bytesToInt(sceneScripts[trigger], 25, 1)) {
                            case 0:
                            case 1:
                            case 2:
                                spawnDir = DataReader.bytesToInt(sceneScripts[trigger], 25, 1);
                                break;
                            default:
                                spawnDir = Integer.MIN_VALUE;
                                break;
                        }
                        // The leaving level's actor entries are saved under its own index before
                        // levelIndex changes to the destination.
                        taskScript.saveActorEntries(GameScreen.levelIndex);
                        GameScreen.levelIndex = targetLevel;
                        host.startLevelLoad();
                        break;
                    }
                    // Fires only when byte 23 equals the current storyStage, which then advances,
                    // so stage triggers play in order; a trigger met out of order is spent with no
                    // effect.
                    case 1: { // story / dialogue trigger
                        int storyStage = DataReader.bytesToInt(sceneScripts[trigger], 23, 1);
                        if (storyStage == Actor.player.storyStage) {
                            Actor.player.storyStage++;
                            int script = DataReader.bytesToInt(sceneScripts[trigger], 22, 1);
                            Actor.player.startSession(script);
                        }
                        break;
                    }
                    // Spawns a dynamic actor of type byte 22 at level byte 23, at cell (byte 24,
                    // byte 25), with facing byte 26 and waypoint count byte 27; nothing happens
                    // when no pooled actor or slot is free.
                    case 2: { // spawn enemy on trigger
                        int spawnEnemyId = DataReader.bytesToInt(sceneScripts[trigger], 22, 1);
                        int level = DataReader.bytesToInt(sceneScripts[trigger], 23, 1);
                        int col = DataReader.bytesToInt(sceneScripts[trigger], 24, 1);
                        int row = DataReader.bytesToInt(sceneScripts[trigger], 25, 1);
                        int facing = DataReader.bytesToInt(sceneScripts[trigger], 26, 1);
                        int waypoints = DataReader.bytesToInt(sceneScripts[trigger], 27, 1);
                        Unit unit = (Unit) spawnSprite(spawnEnemyId, -1);
                        if (unit == null) {
                            break;
                        }
                        unit.initStats(spawnEnemyId, level);
                        // Cell to fixed point: column 3 with 16-pixel cells gives 48 pixels, and
                        // 48 << 10 = 49152; start and current position match so the unit begins at
                        // its home point.
                        unit.startX = unit.posX = col * tileMap.cellWidth << 10;
                        unit.startY = unit.posY = row * tileMap.cellHeight << 10;
                        ResourceLoader2 spawnAnim = ResourceLoader2.find(8);
                        if (spawnEnemyId == 73) {
                            spawnAnim = ResourceLoader2.find(73);
                        }
                        unit.actionNo = 0;
                        // The timer starts at the length of action 0 of animation 8, or of
                        // animation 73 for type 73.
                        unit.timer = spawnAnim.frameCount(0);
                        unit.waypointCount = waypoints;
                        unit.waypointIndex = 0;
                        // Facing bytes 0 to 3 map to directions 0, Integer.MIN_VALUE, 1 and 2;
                        // other bytes leave the direction unchanged.
                        switch (facing) {
                            case 0: {
                                unit.direction = 0;
                                break;
                            }
                            case 1: {
                                unit.direction = -2147483648;
                                break;
                            }
                            case 2: {
                                unit.direction = 1;
                                break;
                            }
                            case 3: {
                                unit.direction = 2;
                                break;
                            }
                        }
                        unit.setAction(unit.actionNo, unit.direction);
                        break;
                    }
                    // Passes byte 22 as cell rows converted to pixels and byte 23 times 8 to the
                    // actor in slot 1, which must be an Enemy for the cast to succeed.
                    case 3:
                        int offset = DataReader.bytesToInt(sceneScripts[trigger], 22, 1)
                                * tileMap.cellHeight;
                        int delay = DataReader.bytesToInt(sceneScripts[trigger], 23, 1) << 3;
                        Enemy enemy = (Enemy) spriteSlots[1];
                        enemy.spawnAt(offset, delay);
                        break;
                    // Spawns a type 51 unit at the pixel position in bytes 2 to 5, with attack 50;
                    // act type 0 gets action 0 facing 0, and any other act type gets action 3
                    // facing 2.
                    case 4: {
                        int actType = DataReader.bytesToInt(sceneScripts[trigger], 22, 1);
                        Unit unit = (Unit) spawnSprite(51, -1);
                        if (unit == null) {
                            break;
                        }
                        unit.startX = unit.posX = DataReader.bytesToInt(sceneScripts[trigger], 2, 2) << 10;
                        unit.startY = unit.posY = DataReader.bytesToInt(sceneScripts[trigger], 4, 2) << 10;
                        unit.attackPower = 50;
                        unit.actType = actType;
                        if (actType == 0) {
                            unit.setAction(0, 0);
                        } else {
                            unit.setAction(3);
                            unit.direction = 2;
                        }
                        break;
                    }
                }
            }
        }
        // Collect the occupied actor slots
        visibleCount = 0;
        // activeSprites has the same length as spriteSlots, so packing cannot overflow; entries
        // past visibleCount are stale and are not read.
        for (int i = 0; i < spriteSlots.length; i++) {
            if (spriteSlots[i] != null) {
                activeSprites[visibleCount++] = spriteSlots[i];
            }
        }
        for (int i = 0; i < visibleCount; i++) {
            if (!activeSprites[i].isActive) {
                continue;
            }
            // GameActor instances and type 65 update and think even while paused or frozen.
            if (activeSprites[i] instanceof GameActor
                    || activeSprites[i].typeId == 65) {
                activeSprites[i].update();
                activeSprites[i].think();
            } else if (paused || actorsFrozen) {
                if (activeSprites[i].isPlayer()
                        && Actor.player.isControlled()) {
                    activeSprites[i].think();
                }
                if (activeSprites[i] instanceof ActorBase) {
                    ActorBase spr = (ActorBase) activeSprites[i];
                    // While paused, an ActorBase at index 0, type 72 at index 5, 7 or 9, or type
                    // 22 at index 8 or 9 animates. Otherwise index 1 animates unless the type is
                    // 33 or 27, index 2 unless the type is 33, and every other index holds still.
                    if (spr.index != 0
                            && (spr.typeId != 72
                            || spr.index != 5 && spr.index != 7
                            && spr.index != 9)
                            && (spr.typeId != 22
                            || spr.index != 8 && spr.index != 9)) {
                        if (spr.index == 1) {
                            if (spr.typeId != 33 && spr.typeId != 27) {
                                activeSprites[i].advanceFrame();
                            }
                        } else if (spr.index == 2 && spr.typeId != 33) {
                            activeSprites[i].advanceFrame();
                        }
                    } else {
                        activeSprites[i].advanceFrame();
                    }
                } else if (activeSprites[i].index == 0) {
                    activeSprites[i].advanceFrame();
                }
            } else {
                activeSprites[i].update();
                activeSprites[i].think();
            }
        }
        // Projectile / spawned actor
        if (Actor.spawnedActor != null) {
            // The spawned actor thinks before it updates, the reverse of the order used for
            // slotted actors.
            Actor.spawnedActor.think();
            Actor.spawnedActor.update();
        }
        // Camera follow
        host.getHost().followWorld(selectedSprite, tileMap.getWidth(), tileMap.getHeight());
        // Screen shake
        if (shakeTimer > 0) {
            GameCanvas shakeCanvas = host.getHost();
            if ((--shakeTimer & 1) == 0) {
                shakeCanvas.cameraX += shakeAmount << 10;
                tileMap.offsetX += shakeAmount;
                shakeCanvas.cameraY += shakeAmount << 10;
                tileMap.offsetY += shakeAmount;
            } else {
                shakeCanvas.cameraX -= shakeAmount << 10;
                tileMap.offsetX -= shakeAmount;
                shakeCanvas.cameraY -= shakeAmount << 10;
                tileMap.offsetY -= shakeAmount;
            }
        }
        // Scroll the tile map to the camera
        GameCanvas camera = host.getHost();
        // The camera is fixed point with 10 fraction bits; 163840 >> 10 is pixel 160.
        int cameraX = camera.cameraX >> 10;
        int cameraY = camera.cameraY >> 10;
        tileMap.scrollTo(cameraX, cameraY);
        // Determine new current tile
        int newTile = cameraY / tileHeight * (tileMap.getWidth() / tileWidth) + cameraX / tileWidth;
        if (newTile != currentTile) {
            // Unload actors from old tiles not in new tile list
            int oldIdx = 0;
            int newIdx = 0;
            int spawnCount = 0;
            while (tileSlots[currentTile] != null && tileSlots[newTile] != null
                    && oldIdx < tileSlots[currentTile].length
                    && newIdx < tileSlots[newTile].length) {
                byte oldId = tileSlots[currentTile][oldIdx];
                byte newId = tileSlots[newTile][newIdx];
                if (oldId < newId) {
                    if (spriteSlots[oldId] != null && isOutsideView(spriteSlots[oldId])) {
                        // Type 30 actors with a nonzero index leave through releaseFromStage, all
                        // others through removeFromStage.
                        if (spriteSlots[oldId].typeId == 30
                                && spriteSlots[oldId].index != 0) {
                            spriteSlots[oldId].releaseFromStage();
                        } else {
                            spriteSlots[oldId].removeFromStage();
                        }
                        spriteSlots[oldId] = null;
                    }
                    oldIdx++;
                } else if (oldId > newId) {
                    slotsToSpawn[spawnCount++] = tileSlots[newTile][newIdx++];
                } else {
                    oldIdx++;
                    newIdx++;
                    if (spriteSlots[oldId] != null && !spriteSlots[oldId].isActive) {
                        spriteSlots[oldId] = null;
                    }
                }
            }
            // Old ids left after the new list ran out, or all old ids when the new block has no
            // list, get the same unload check.
            while (tileSlots[currentTile] != null
                    && oldIdx < tileSlots[currentTile].length) {
                if (spriteSlots[tileSlots[currentTile][oldIdx]] != null
                        && isOutsideView(spriteSlots[tileSlots[currentTile][oldIdx]])) {
                    if (spriteSlots[tileSlots[currentTile][oldIdx]].typeId == 30
                            && spriteSlots[tileSlots[currentTile][oldIdx]].index != 0) {
                        spriteSlots[tileSlots[currentTile][oldIdx]].releaseFromStage();
                    } else {
                        spriteSlots[tileSlots[currentTile][oldIdx]].removeFromStage();
                    }
                    spriteSlots[tileSlots[currentTile][oldIdx]] = null;
                }
                oldIdx++;
            }
            // Load actors for new tile
            while (tileSlots[newTile] != null
                    && newIdx < tileSlots[newTile].length) {
                if (tileSlots[newTile][newIdx] != 0) {
                    slotsToSpawn[spawnCount++] = tileSlots[newTile][newIdx];
                }
                newIdx++;
            }
            // Only empty slots spawn, so actors kept from the old block are not duplicated; a null
            // from spawnSprite leaves the slot empty until a later block change retries it.
            for (int i = 0; i < spawnCount; i++) {
                if (spriteSlots[slotsToSpawn[i]] == null) {
                    spriteSlots[slotsToSpawn[i]] = spawnSprite(-1, slotsToSpawn[i]);
                }
            }
            // Updated last so the merge above compares the old block with the new one.
            currentTile = newTile;
        }
    }

    /**
     * Draws one frame on a 240 by 320 screen back to front, and also advances timed effects, so it
     * must run once per frame after updateSprites. Several overlays read keys. The level-up
     * cinematic may return early, which skips only its own frame counter.
     */
    public final void render(Graphics graphics) {
        if (skipRender) {
            skipRender = false;
            return;
        }
        tileMap.draw(graphics);
        // Screen flash
        if (flashFrames == 0 && flashActive) {
            flashActive = false;
        } else if (flashFrames > 0) {
            if ((--flashFrames & 1) == 0) {
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(flashColor);
                graphics.fillRect(0, 0, 240, 320);
            } else if (Actor.player.health <= 0) {
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, 240, 320);
            }
        }
        // Depth-sort sprites (selection sort by priority, then depth)
        for (int i = 0; i < visibleCount - 1; i++) {
            int first = i;
            for (int j = i + 1; j < visibleCount; j++) {
                Actor actor = activeSprites[j];
                Actor firstActor = activeSprites[first];
                boolean comesFirst = false;
                int depth = 0;
                int firstDepth = 0;
                if (actor != null && firstActor != null) {
                    depth = actor.typeId == 41
                            ? actor.posY + 51200
                            : (actor.typeId == 37 ? actor.posY + 32768 : actor.posY);
                    firstDepth = firstActor.typeId == 41
                            ? firstActor.posY + 51200
                            : (firstActor.typeId == 37 ? firstActor.posY + 32768 : firstActor.posY);
                    comesFirst = actor.priority < firstActor.priority
                            || actor.priority <= firstActor.priority && depth < firstDepth;
                }
                if (comesFirst) {
                    first = j;
                }
            }
            if (i != first) {
                Actor swapped = activeSprites[i];
                activeSprites[i] = activeSprites[first];
                activeSprites[first] = swapped;
            }
        }
        // Actors receive the camera position in pixels to convert their own world positions.
        GameCanvas camera = host.getHost();
        int cx = camera.cameraX >> 10;
        int cy = camera.cameraY >> 10;
        for (int i = 0; i < visibleCount; i++) {
            activeSprites[i].paint(graphics, cx, cy);
        }
        // HUD overlay
        Actor.player.checkIdle();
        Actor.player.drawRageGauge(graphics, 7, 14);
        int hudY = 3;
        int redBarSkill = -1;
        // The red bar shows the highest-indexed skill from 12 down to 8 with time left, scaled
        // against 240 frames into 1024 steps of a 69-pixel bar: duration 120 gives (120 << 10) /
        // 240 = 512, and 512 * 69 >> 10 = 34 pixels. Each bar drawn pushes hudY down for the next.
        for (int i = 12; i >= 8; i--) {
            if (Actor.player.durations[i] > 0) {
                redBarSkill = i;
                break;
            }
        }
        if (redBarSkill != -1) {
            int fill = (Actor.player.durations[redBarSkill] << 10) / 240;
            graphics.setColor(255, 30, 30);
            graphics.drawLine(167, 4, 166 + Math.max(1, (fill * 69 >> 10) - 1), 4);
            graphics.drawLine(167, 5, 166 + Math.max(1, (fill * 69 >> 10) - 1), 5);
            graphics.setColor(22, 27, 23);
            graphics.drawLine(166, 3, 166 + Math.max(1, fill * 69 >> 10), 3);
            graphics.drawLine(166, 6, 166 + Math.max(1, fill * 69 >> 10), 6);
            graphics.drawLine(166, 4, 166, 5);
            graphics.drawLine(166 + Math.max(1, fill * 69 >> 10), 4, 166 + Math.max(1, fill * 69 >> 10), 5);
            hudY = 9;
        }
        int purpleBarSkill = -1;
        for (int i = 21; i >= 17; i--) {
            if (Actor.player.durations[i] > 0) {
                purpleBarSkill = i;
                break;
            }
        }
        // The purple bar does the same for skills 21 down to 17, scaled against 480 frames.
        if (purpleBarSkill != -1) {
            int fill = (Actor.player.durations[purpleBarSkill] << 10) / 480;
            graphics.setColor(179, 0, 255);
            graphics.drawLine(167, hudY + 1, 166 + Math.max(1, (fill * 69 >> 10) - 1), hudY + 1);
            graphics.drawLine(167, hudY + 2, 166 + Math.max(1, (fill * 69 >> 10) - 1), hudY + 2);
            graphics.setColor(22, 27, 23);
            graphics.drawLine(166, hudY, 166 + Math.max(1, fill * 69 >> 10), hudY);
            graphics.drawLine(166, hudY + 3, 166 + Math.max(1, fill * 69 >> 10), hudY + 3);
            graphics.drawLine(166, hudY + 1, 166, hudY + 2);
            graphics.drawLine(166 + Math.max(1, fill * 69 >> 10), hudY + 1, 166 + Math.max(1, fill * 69 >> 10), hudY + 2);
            hudY += 6;
        }
        // The green bar shows the defence buff, scaled against 1260 frames.
        if (Actor.player.defenceBuffTimer > 0) {
            int fill = (Actor.player.defenceBuffTimer << 10) / 1260;
            graphics.setColor(0, 255, 30);
            graphics.drawLine(167, hudY + 1, 166 + Math.max(1, (fill * 69 >> 10) - 1), hudY + 1);
            graphics.drawLine(167, hudY + 2, 166 + Math.max(1, (fill * 69 >> 10) - 1), hudY + 2);
            graphics.setColor(22, 27, 23);
            graphics.drawLine(166, hudY, 166 + Math.max(1, fill * 69 >> 10), hudY);
            graphics.drawLine(166, hudY + 3, 166 + Math.max(1, fill * 69 >> 10), hudY + 3);
            graphics.drawLine(166, hudY + 1, 166, hudY + 2);
            graphics.drawLine(166 + Math.max(1, fill * 69 >> 10), hudY + 1, 166 + Math.max(1, fill * 69 >> 10), hudY + 2);
            hudY += 6;
        }
        // Quest list HUD items (collapsing overlay)
        if (Actor.player.recentlyActive) {
            panelStep--;
            if (panelStep <= 0) {
                panelStep = 0;
            }
            drawStatusPanel(graphics, 0, 0 - panelStep * 48 / 4);
            int lineY = hudY;
            int slotCount = 0;
            // slotCount ends equal to quests.length.
            for (int i = 0; i < Actor.player.quests.length; i++) {
                slotCount++;
            }
            graphics.setClip(120, lineY, 120, graphics.getFont().getHeight() * slotCount * (4 - panelStep) / 4);
            Clock.textBuffer.delete(0, Clock.textBuffer.length());
            // Lines stop at the first empty quest slot. Collect quests add (resultCount/limit) and
            // kill-count quests add (counter/counterMax). Anchor 24 is TOP|RIGHT, which
            // right-aligns each line at x 235.
            for (int i = 0; i < Actor.player.quests.length && Actor.player.quests[i] != null; i++) {
                Clock.textBuffer.append(Actor.player.quests[i].title);
                if (Actor.player.quests[i].isCollectQuest()) {
                    Clock.textBuffer.append("(");
                    Clock.textBuffer.append(Actor.player.quests[i].resultCount);
                    Clock.textBuffer.append("/");
                    Clock.textBuffer.append(Actor.player.quests[i].limit);
                    Clock.textBuffer.append(")");
                } else if (Actor.player.quests[i].isKillCountQuest()) {
                    Clock.textBuffer.append("(");
                    Clock.textBuffer.append(Actor.player.quests[i].counter);
                    Clock.textBuffer.append("/");
                    Clock.textBuffer.append(Actor.player.quests[i].counterMax);
                    Clock.textBuffer.append(")");
                }
                graphics.setColor(16777165);
                graphics.drawString(Clock.textBuffer.toString(), 235, lineY, 24);
                lineY += graphics.getFont().getHeight();
                Clock.textBuffer.delete(0, Clock.textBuffer.length());
            }
            graphics.setClip(0, 0, 240, 320);
        } else {
            panelStep++;
            if (panelStep >= 4) {
                panelStep = 4;
            } else {
                drawStatusPanel(graphics, 0, 0 - panelStep * 48 / 4);
            }
            int lineY = hudY;
            int slotCount = 0;
            for (int i = 0; i < Actor.player.quests.length; i++) {
                slotCount++;
            }
            graphics.setClip(120, lineY, 120, graphics.getFont().getHeight() * slotCount * (4 - panelStep) / 4);
            Clock.textBuffer.delete(0, Clock.textBuffer.length());
            for (int i = 0; i < Actor.player.quests.length && Actor.player.quests[i] != null; i++) {
                Clock.textBuffer.append(Actor.player.quests[i].title);
                if (Actor.player.quests[i].isCollectQuest()) {
                    Clock.textBuffer.append("(");
                    Clock.textBuffer.append(Actor.player.quests[i].resultCount);
                    Clock.textBuffer.append("/");
                    Clock.textBuffer.append(Actor.player.quests[i].limit);
                    Clock.textBuffer.append(")");
                } else if (Actor.player.quests[i].isKillCountQuest()) {
                    Clock.textBuffer.append("(");
                    Clock.textBuffer.append(Actor.player.quests[i].counter);
                    Clock.textBuffer.append("/");
                    Clock.textBuffer.append(Actor.player.quests[i].counterMax);
                    Clock.textBuffer.append(")");
                }
                graphics.setColor(16777165);
                graphics.drawString(Clock.textBuffer.toString(), 235, lineY, 24);
                lineY += graphics.getFont().getHeight();
                Clock.textBuffer.delete(0, Clock.textBuffer.length());
            }
            graphics.setClip(0, 0, 240, 320);
        }
        // Zone name text
        if (showingHint) {
            // textAnimFrame is tested both before and after its increment. From the -3 start
            // nothing draws for three renders, values 1 to 19 animate, and the render after 19
            // hides the hint.
            if (textAnimFrame++ >= 0 && textAnimFrame < 20) {
                if (hintText != null) {
                    int length = hintText.length();
                    int charWidth = graphics.getFont().charWidth('\u4f60');
                    int lineHeight = graphics.getFont().getHeight();
                    // hintState picks one of three colours; 2 marks zones more than three levels
                    // above the player, 0 zones more than three below.
                    if (hintState == 0) {
                        graphics.setColor(9371330);
                    } else if (hintState == 2) {
                        graphics.setColor(16717591);
                    } else {
                        graphics.setColor(255, 224, 180);
                    }
                    // The underline grows by a quarter of the text width per frame over values 1
                    // to 4, stays full from 5 to 18, and is full again at 19.
                    if (textAnimFrame >= 5 && (textAnimFrame < 19 || textAnimFrame >= 23)) {
                        if (textAnimFrame >= 5 && textAnimFrame < 19) {
                            graphics.drawLine(120 - charWidth * length / 2, 110, 120 + charWidth * length / 2, 110);
                        }
                    } else {
                        int step = textAnimFrame >= 19 ? 23 - textAnimFrame : textAnimFrame;
                        graphics.drawLine(120 - charWidth * length / 2, 110, 120 - charWidth * length / 2 + charWidth * step * length / 4, 110);
                    }
                    // Clipping to the box above the underline makes the name rise out of it:
                    // values 5 to 8 lift it 1 to 4 quarter lines, 9 to 14 hold it a full line up,
                    // and 15 to 18 lower it again.
                    graphics.setClip(120 - charWidth * length / 2, 110 - lineHeight, charWidth * length, lineHeight);
                    if (textAnimFrame >= 5 && textAnimFrame < 9 || textAnimFrame >= 15 && textAnimFrame < 19) {
                        int rise = textAnimFrame >= 15 ? 19 - textAnimFrame : textAnimFrame - 4;
                        graphics.drawString(hintText, 120, 110 - rise * lineHeight / 4, 17);
                    } else if (textAnimFrame >= 9 && textAnimFrame < 15) {
                        graphics.drawString(hintText, 120, 110 - lineHeight, 17);
                    }
                }
            } else if (textAnimFrame >= 20) {
                showingHint = false;
            }
            graphics.setClip(0, 0, 240, 320);
        }
        // Cutscene bar / HUD ticker
        if (Actor.player.isControlled() && !isBossTask()) {
            DrawUtil.fill(graphics, 0, 298, 240, 22, 0);
            graphics.setColor(13092807);
            graphics.drawString("\u5267\u60c5\u4e2d", 120, 320 - (22 - graphics.getFont().getHeight()) / 2, 33);
            graphics.setClip(0, 0, 240, 320);
        } else if (!showingDialog && !showingMenu) {
            ResourceLoader2 imageData = ResourceLoader2.find(77);
            // A pending level-up bobs the icon 2 pixels lower on two frames out of every four.
            if (Actor.player.pendingLevelUp
                    && GameScreen.frameCounter % 4 >= 2) {
                imageData.draw(graphics, 11, 289, 4, GameScreen.frameCounter
                        % imageData.frameCount(4), 0);
            } else {
                imageData.draw(graphics, 11, 287, 4, GameScreen.frameCounter
                        % imageData.frameCount(4), 0);
            }
            DrawUtil.fill(graphics, 0, 299, 240, 21, 0);
            // The counts of items (3, 0) and (3, 2) sit next to the left and right buttons.
            int herbCount = Actor.player.countItems(3, 0);
            buttonIcons.draw(graphics, 3, 300, 0);
            Clock.drawNumber(graphics, herbCount, 25, 310, 0);
            hudIcons.draw(graphics, 30, 301, 20);
            int tonicCount = Actor.player.countItems(3, 2);
            buttonIcons.draw(graphics, 215, 300, 2);
            Clock.drawNumber(graphics, tonicCount, 237, 310, 0);
            hudIcons.draw(graphics, 202, 301, 21);
            // The cooldown shade covers 22 * cooldown / 15 pixels from the bottom, and the
            // cooldown drops by one per render: 15 gives the full 22 pixels and 7 gives 10.
            if (Actor.player.herbCooldown > 0) {
                int shadeHeight = 22 * Actor.player.herbCooldown-- / 15;
                graphics.drawRGB(Actor.player.shadowTable, 0, 22, 3, 320 - shadeHeight, 22, shadeHeight, true);
            }
            if (Actor.player.tonicCooldown > 0) {
                int shadeHeight = 22 * Actor.player.tonicCooldown-- / 15;
                graphics.drawRGB(Actor.player.shadowTable, 0, 22, 215, 320 - shadeHeight, 22, shadeHeight, true);
            }
            graphics.setColor(73, 90, 82);
            graphics.drawLine(0, 298, 240, 298);
            int slot = 0;
            // Slot frames are iconSize + 5 apart starting at x 49; the currency figure sits to the
            // right of the fifth slot.
            int iconSize = Sprite.getCached(30).getFrameWidth(0);
            graphics.setColor(16777215);
            for (int i = 0; i < 5; i++) {
                graphics.setColor(3485241);
                graphics.drawRect(49 + i * (iconSize + 5), 302, iconSize + 1, iconSize + 1);
            }
            menuIcons.draw(graphics, 49 + 4 * (iconSize + 5) + 25, 305, 73);
            DrawUtil.drawNumber(graphics, hudIcons, 49 + 4 * (iconSize + 5) + 43, 306, Actor.player.currency[0], 9, false, true);
            // Each skill that canCastSkill or lacksSpirit accepts takes the next slot. Groups 8 to
            // 12, 17 to 21 and 26 to 30 use icons 4, 7 and 11, and skills 31, 32 and 33 use icons
            // 12, 13 and 14. The cooling shade is 14 * tickers / 15 pixels tall.
            for (int skill = 8; skill <= 12; skill++) {
                if (Actor.player.canCastSkill(skill) || Actor.player.lacksSpirit(skill)) {
                    int slotX = 50 + slot++ * (iconSize + 5);
                    slotIcons.draw(graphics, slotX, 303, 4);
                    if (Actor.player.coolingDown[skill]) {
                        int shadeHeight = 14 * Actor.player.tickers[skill] / 15;
                        graphics.drawRGB(Actor.player.shadowTable, 0, 14, slotX, 317 - shadeHeight, 14, shadeHeight, true);
                    }
                }
            }
            for (int skill = 17; skill <= 21; skill++) {
                if (Actor.player.canCastSkill(skill) || Actor.player.lacksSpirit(skill)) {
                    int slotX = 50 + slot++ * (iconSize + 5);
                    slotIcons.draw(graphics, slotX, 303, 7);
                    if (Actor.player.coolingDown[skill]) {
                        int shadeHeight = 14 * Actor.player.tickers[skill] / 15;
                        graphics.drawRGB(Actor.player.shadowTable, 0, 14, slotX, 317 - shadeHeight, 14, shadeHeight, true);
                    }
                }
            }
            for (int skill = 26; skill <= 30; skill++) {
                if (Actor.player.canCastSkill(skill) || Actor.player.lacksSpirit(skill)) {
                    int slotX = 50 + slot++ * (iconSize + 5);
                    slotIcons.draw(graphics, slotX, 303, 11);
                    if (Actor.player.coolingDown[skill]) {
                        int shadeHeight = 14 * Actor.player.tickers[skill] / 15;
                        graphics.drawRGB(Actor.player.shadowTable, 0, 14, slotX, 317 - shadeHeight, 14, shadeHeight, true);
                    }
                }
            }
            if (Actor.player.canCastSkill(31) || Actor.player.lacksSpirit(31)) {
                int slotX = 50 + slot++ * (iconSize + 5);
                slotIcons.draw(graphics, slotX, 303, 12);
                if (Actor.player.coolingDown[31]) {
                    int shadeHeight = 14 * Actor.player.tickers[31] / 15;
                    graphics.drawRGB(Actor.player.shadowTable, 0, 14, slotX, 317 - shadeHeight, 14, shadeHeight, true);
                }
            }
            if (Actor.player.canCastSkill(32) || Actor.player.lacksSpirit(32)) {
                int slotX = 50 + slot++ * (iconSize + 5);
                slotIcons.draw(graphics, slotX, 303, 13);
                if (Actor.player.coolingDown[32]) {
                    int shadeHeight = 14 * Actor.player.tickers[32] / 15;
                    graphics.drawRGB(Actor.player.shadowTable, 0, 14, slotX, 317 - shadeHeight, 14, shadeHeight, true);
                }
            }
            if (Actor.player.canCastSkill(33) || Actor.player.lacksSpirit(33)) {
                int slotX = 50 + slot * (iconSize + 5);
                slotIcons.draw(graphics, slotX, 303, 14);
                if (Actor.player.coolingDown[33]) {
                    int shadeHeight = 14 * Actor.player.tickers[33] / 15;
                    graphics.drawRGB(Actor.player.shadowTable, 0, 14, slotX, 317 - shadeHeight, 14, shadeHeight, true);
                }
            }
            // The selection becomes -1 when the bar is empty, and 0 when the bar has skills but
            // nothing was selected; other values stay.
            int skillCount = Actor.player.fillSkillBar();
            if (skillCount > 0) {
                if (Actor.player.selectedSkill == -1) {
                    Actor.player.selectedSkill = 0;
                }
            } else {
                Actor.player.selectedSkill = -1;
            }
            if (Actor.player.selectedSkill >= 0) {
                Clock.drawCursor(graphics, 49 + Actor.player.selectedSkill * (iconSize + 5), 302, iconSize + 1, iconSize + 1);
            }
        }
        // Tab bar overlay
        if (showingTabBar) {
            if (!actorsFrozen) {
                actorsFrozen = true;
            }
            host.drawTabBar(graphics);
            host.handleTabBarKey();
        }
        // Temporary message (non-blocking tooltip)
        if (messageActive || messageTimer-- > 0) {
            if (GameScreen.frameCounter % 5 != 0) {
                for (int i = 0; i < messageLines.length; i++) {
                    DrawUtil.drawText(graphics, messageLines[i], 120,
                            160 - messageLines.length * GameCanvas.fontHeight / 2
                                    + i * GameCanvas.fontHeight, 17, 0, 16711680);
                }
            }
        }
        // Blocking dialog / menu
        if (showingDialog) {
            DrawUtil.drawDialogBox(graphics);
            DrawUtil.drawMoreMarker(graphics);
            int key = host.host.pollKey();
            if (key == 16) {
                host.host.clearKey();
                host.host.resetKeys();
                if (TaskScript.dialogOpen) {
                    endDialog(false);
                } else if (!DrawUtil.nextPage(graphics, 2)) {
                    TaskScript.dialogOpen = true;
                    if (!taskScript.dialogResult) {
                        endDialog(false);
                    }
                }
            }
        } else if (showingMenu) {
            DrawUtil.drawDialogBox(graphics);
            DrawUtil.drawMenu(graphics, 315, menuItems, 16731991, 7172713);
            int key = host.host.pollKey();
            host.handleConfirm(key, DrawUtil.menuKind);
        }
        // Drawn after the HUD and dialogs, so it sits above them but beneath the boss bar, fade
        // and level-up cinematic.
        selectedSprite.paintExtra(graphics);
        // Level-clear check
        if (checkingClear) {
            int remaining = 0;
            for (int i = 0; i < spriteSlots.length; i++) {
                if (spriteSlots[i] != null && (spriteSlots[i].isEnemyType()
                        && !instance.tileMap.isBlockedAt(spriteSlots[i].posX >> 10,
                        spriteSlots[i].posY >> 10, true) || spriteSlots[i].isProjectileType())
                        && !((Unit) spriteSlots[i]).isStopped()) {
                    remaining++;
                }
            }
            if (remaining == 0) {
                if (!skipClearCheck) {
                    Actor.player.startSession(-1);
                } else {
                    skipClearCheck = false;
                }
                checkingClear = false;
            }
        }
        // Boss HP bar
        if (focusUnit != null && !actorsFrozen && !paused
                && !showingDialog && canShowTask() && !focusUnit.isStopped()) {
            int row = 0;
            int charWidth = graphics.getFont().charWidth('\u4f60');
            while (row < bossNames.length
                    && focusUnit.typeId != Integer.parseInt(bossNames[row][0])) {
                row++;
            }
            DrawUtil.drawText(graphics, bossNames[row][1], 15, 40, 20, 16777215, 16723563);
            focusUnit.drawHealthBar(graphics, 30 + charWidth * bossNames[row][1].length(),
                    40 + (GameCanvas.fontHeight - 6) / 2,
                    240 - (45 + charWidth * bossNames[row][1].length()), 6);
        }
        // Final fade overlay
        if (fadeActive) {
            // Alpha goes in the top byte over flashColor. With 17 steps fadeDelta is 15, so a fade
            // in reaches 255 after 17 renders and stops on the 18th, when 270 is clamped.
            for (int i = 0; i < pixelBuffer.length; i++) {
                pixelBuffer[i] = fadeAlpha << 24 | flashColor;
            }
            for (int i = 0; i < 32; i++) {
                graphics.drawRGB(pixelBuffer, 0, 240, 0, i * 10, 240, 10, true);
            }
            if (fadeOut) {
                fadeAlpha -= fadeDelta;
                if (fadeAlpha < 0) {
                    fadeAlpha = 0;
                    fadeActive = false;
                }
            } else {
                fadeAlpha += fadeDelta;
                if (fadeAlpha > 255) {
                    fadeAlpha = 255;
                    fadeActive = false;
                }
            }
        }
        if (showingText) {
            Clock.drawOverlay(graphics);
        }
        // Zone-transition sequence
        if (pendingReset) {
            // Step 0 sets slow motion to 40, starts a red 20-frame flash and a 20-frame shake, and
            // removes common enemies. Step 1 waits until its timer passes 20, 22 renders. Step 2
            // refreshes quest actors except on task 28, starts heroScript outside boss tasks and
            // ends the sequence.
            switch (transitionState) {
                case 0:
                    slowMotionTimer = 40;
                    startFlash(20, 16711680);
                    Actor.player.removeCommonEnemies();
                    startShake(20, 2);
                    transitionState = 1;
                    transitionTimer = 0;
                    break;
                case 1:
                    if (transitionTimer++ > 20) {
                        transitionState = 2;
                        transitionTimer = 0;
                    }
                    break;
                case 2:
                    if (taskId != 28) {
                        Actor.player.updateQuestActors(taskId);
                    }
                    if (!isBossTask()) {
                        Actor.player.startSession(heroScript);
                    }
                    transitionState = 0;
                    pendingReset = false;
                    break;
            }
        }
        // Level-up cinematic
        if (Actor.player.leveledUp) {
            // In a boss battle the cinematic waits while a dialog, menu, tab bar, player sub-state
            // or transition is active; elsewhere it waits while isControlled() is true or the
            // sub-state is nonzero. Returning skips the levelUpFrame increment, so waiting renders
            // do not advance it.
            if (isBattleActive()) {
                if (showingDialog || showingMenu || showingTabBar
                        || Actor.player.subState != 0 || pendingReset) {
                    return;
                }
            } else if (Actor.player.isControlled() || Actor.player.subState != 0) {
                return;
            }
            if (!actorsFrozen) {
                actorsFrozen = true;
            }
            GameCanvas cinematicCamera = host.getHost();
            int cameraX = cinematicCamera.cameraX;
            int cameraY = cinematicCamera.cameraY;
            // Hero position on screen; the subtraction binds before the shift, so the fixed-point
            // offset from the camera turns into pixels.
            int heroX = Actor.player.posX - cameraX >> 10;
            int heroY = Actor.player.posY - cameraY >> 10;
            // Frame at which the descending beam tip, at y 30 * (frame - 10), reaches 50 pixels
            // above the hero: with heroY 200, beamEnd is 150 / 30 + 10 = 15, and the tip is then
            // at 150.
            int beamEnd = (heroY - 50) / 30 + 10;
            ResourceLoader2 effects = ResourceLoader2.find(26);
            int burstFrames = effects.frameCount(24);
            // Frames 0 to 6 darken the screen, and the seven frames after the burst lighten it;
            // darkness << 5 is the alpha, so frame 6 gives 192 and the lightening runs from 7 down
            // to 1, alpha 224 down to 32.
            if (levelUpFrame <= 6 || levelUpFrame > beamEnd + burstFrames && levelUpFrame <= beamEnd + burstFrames + 7) {
                int darkness = levelUpFrame;
                if (levelUpFrame > beamEnd + burstFrames && levelUpFrame <= beamEnd + burstFrames + 7) {
                    darkness = beamEnd + burstFrames + 8 - levelUpFrame;
                }
                for (int i = 0; i < pixelBuffer.length; i++) {
                    pixelBuffer[i] = darkness << 5 << 24;
                }
                for (int i = 0; i < 32; i++) {
                    graphics.drawRGB(pixelBuffer, 0, 240, 0, i * 10, 240, 10, true);
                }
            } else if (levelUpFrame <= beamEnd) {
                DrawUtil.fill(graphics, 0, 0, 240, 320, 0);
                ResourceLoader2 heroAnim = ResourceLoader2.find(0);
                heroAnim.draw(graphics, heroX, heroY, 41, 0, 0);
                if (levelUpFrame == beamEnd || levelUpFrame == 7 || levelUpFrame == 9) {
                    DrawUtil.fill(graphics, 0, 0, 240, 320, 16777215);
                }
                graphics.setColor(13, 12, 5);
                graphics.drawLine(heroX - 1, 4 + 30 * (levelUpFrame - 10), heroX + 1, 4 + 30 * (levelUpFrame - 10));
                graphics.drawLine(heroX - 2, 3 + 30 * (levelUpFrame - 10), heroX - 2, 3 + 30 * (levelUpFrame - 10));
                graphics.drawLine(heroX + 2, 3 + 30 * (levelUpFrame - 10), heroX + 2, 3 + 30 * (levelUpFrame - 10));
                graphics.drawLine(heroX - 3, 2 + 30 * (levelUpFrame - 10), heroX - 3, 2 + 30 * (levelUpFrame - 10));
                graphics.drawLine(heroX + 3, 2 + 30 * (levelUpFrame - 10), heroX + 3, 2 + 30 * (levelUpFrame - 10));
                graphics.drawLine(heroX - 4, 1 + 30 * (levelUpFrame - 10), heroX - 4, 1 + 30 * (levelUpFrame - 10));
                graphics.drawLine(heroX + 4, 1 + 30 * (levelUpFrame - 10), heroX + 4, 1 + 30 * (levelUpFrame - 10));
                graphics.drawLine(heroX - 4, 0 + 30 * (levelUpFrame - 10), heroX - 4, 0 + 30 * (levelUpFrame - 10));
                graphics.drawLine(heroX + 4, 0 + 30 * (levelUpFrame - 10), heroX + 4, 0 + 30 * (levelUpFrame - 10));
                graphics.setColor(51, 48, 13);
                graphics.drawLine(heroX - 1, 3 + 30 * (levelUpFrame - 10), heroX + 1, 3 + 30 * (levelUpFrame - 10));
                graphics.drawLine(heroX - 2, 2 + 30 * (levelUpFrame - 10), heroX - 2, 2 + 30 * (levelUpFrame - 10));
                graphics.drawLine(heroX + 2, 2 + 30 * (levelUpFrame - 10), heroX + 2, 2 + 30 * (levelUpFrame - 10));
                graphics.drawLine(heroX - 3, 1 + 30 * (levelUpFrame - 10), heroX - 3, 1 + 30 * (levelUpFrame - 10));
                graphics.drawLine(heroX + 3, 1 + 30 * (levelUpFrame - 10), heroX + 3, 1 + 30 * (levelUpFrame - 10));
                graphics.setColor(131, 123, 31);
                graphics.drawLine(heroX - 1, 2 + 30 * (levelUpFrame - 10), heroX - 1, 2 + 30 * (levelUpFrame - 10));
                graphics.drawLine(heroX + 1, 2 + 30 * (levelUpFrame - 10), heroX + 1, 2 + 30 * (levelUpFrame - 10));
                graphics.setColor(209, 196, 50);
                graphics.drawLine(heroX - 0, 2 + 30 * (levelUpFrame - 10), heroX, 2 + 30 * (levelUpFrame - 10));
                graphics.drawLine(heroX - 2, 1 + 30 * (levelUpFrame - 10), heroX - 2, 1 + 30 * (levelUpFrame - 10));
                graphics.drawLine(heroX + 2, 1 + 30 * (levelUpFrame - 10), heroX + 2, 1 + 30 * (levelUpFrame - 10));
                graphics.setColor(255, 239, 61);
                graphics.drawLine(heroX - 1, 1 + 30 * (levelUpFrame - 10), heroX + 1, 1 + 30 * (levelUpFrame - 10));
                graphics.drawLine(heroX - 2, 0 + 30 * (levelUpFrame - 10), heroX + 2, 0 + 30 * (levelUpFrame - 10));
                graphics.setColor(106, 99, 25);
                graphics.drawLine(heroX - 3, 0 + 30 * (levelUpFrame - 10), heroX - 3, 0 + 30 * (levelUpFrame - 10));
                graphics.drawLine(heroX + 3, 0 + 30 * (levelUpFrame - 10), heroX + 3, 0 + 30 * (levelUpFrame - 10));
                graphics.setColor(13, 12, 5);
                graphics.fillRect(heroX - 4, 0, 1, 30 * (levelUpFrame - 10));
                graphics.fillRect(heroX + 4, 0, 1, 30 * (levelUpFrame - 10));
                graphics.setColor(209, 196, 50);
                graphics.fillRect(heroX - 3, 0, 1, 30 * (levelUpFrame - 10));
                graphics.fillRect(heroX + 3, 0, 1, 30 * (levelUpFrame - 10));
                graphics.setColor(255, 239, 61);
                graphics.fillRect(heroX - 2, 0, 5, 30 * (levelUpFrame - 10));
            } else if (levelUpFrame <= beamEnd + burstFrames) {
                DrawUtil.fill(graphics, 0, 0, 240, 320, 0);
                ResourceLoader2 heroAnim = ResourceLoader2.find(0);
                heroAnim.draw(graphics, heroX, heroY, 41, 0, 0);
                if (levelUpFrame <= beamEnd + burstFrames) {
                    if (levelUpFrame == beamEnd + 18 || levelUpFrame == beamEnd + 20
                            || levelUpFrame == beamEnd + 22) {
                        DrawUtil.fill(graphics, 0, 0, 240, 320, 16777215);
                    }
                    effects.draw(graphics, heroX, heroY - 50, 24, levelUpFrame - beamEnd - 1, 0);
                }
            } else {
                // After the lightening the cinematic ends, marks the level-up pending for the HUD
                // icon, unfreezes actors and clears held keys.
                Actor.player.leveledUp = false;
                Actor.player.pendingLevelUp = true;
                actorsFrozen = false;
                host.host.resetKeys();
            }
            levelUpFrame++;
        }
    }

    /**
     * Builds the menu labels for kinds 0 to 6; any other kind keeps the previous menuItems. The
     * cursor restarts on the first item in every case.
     */
    public final void setMenuItems(int kind) {
        switch (kind) {
            case 0:
                menuItems = new String[2];
                menuItems[0] = "\u63a5\u53d7";
                menuItems[1] = "\u653e\u5f03";
                break;
            case 1:
                menuItems = new String[3];
                menuItems[0] = "\u94f8\u9020";
                menuItems[1] = "\u5408\u6210";
                menuItems[2] = "\u79bb\u5f00";
                break;
            case 2:
                menuItems = new String[3];
                menuItems[0] = "\u8d2d\u4e70";
                menuItems[1] = "\u5356\u51fa";
                menuItems[2] = "\u79bb\u5f00";
                break;
            case 3:
                menuItems = new String[2];
                menuItems[0] = "\u6218\u6597";
                menuItems[1] = "\u79bb\u5f00";
                break;
            case 4:
                menuItems = new String[2];
                menuItems[0] = "\u6280\u80fd";
                menuItems[1] = "\u79bb\u5f00";
                break;
            case 5:
                menuItems = new String[2];
                menuItems[0] = "\u9576\u5d4c";
                menuItems[1] = "\u79bb\u5f00";
                break;
            case 6:
                menuItems = new String[2];
                menuItems[0] = "\u8d4c\u535a";
                menuItems[1] = "\u79bb\u5f00";
                break;
        }
        DrawUtil.confirmCursor = 0;
    }

    /**
     * Closes both the dialog and the menu together and unfreezes actors.
     */
    public final void endDialog(boolean flag) {
        TaskScript.dialogOpen = true;
        showingDialog = false;
        showingMenu = false;
        actorsFrozen = false;
    }

    /**
     * False for tasks 29 and 8, which hides the boss bar there.
     */
    public static boolean canShowTask() {
        return taskId != 29 && taskId != 8;
    }

    /**
     * A persistent message blocks new ones, while a timed one can be replaced. A duration of 0 or
     * less makes the message persistent until clearMessage; a positive duration lasts that many
     * renders.
     */
    public static void showMessage(String[] lines, int duration) {
        if (messageActive) {
            return;
        }
        messageLines = lines;
        messageTimer = duration;
        if (duration <= 0) {
            messageActive = true;
        }
    }

    public static void clearMessage() {
        messageActive = false;
        messageTimer = 0;
    }

    /**
     * Prepares the loaded scene for play and needs loadScene's tables and taskScript. Pools are
     * deactivated and flags cleared before anything spawns; slot 0 is placed and the camera
     * attached before the start block is computed, so that block's actors load around the real
     * start position.
     */
    public final void resetScene() {
        for (int i = 0; i < spriteLists.length; i++) {
            for (int j = 0; spriteLists[i] != null && j < spriteLists[i].length; j++) {
                spriteLists[i][j].isActive = false;
            }
        }
        for (int i = 0; i < spawnBlocked.length; i++) {
            spawnBlocked[i] = false;
        }
        for (int i = 0; i < scriptRan.length; i++) {
            scriptRan[i] = false;
        }
        for (int i = 0; i < spriteSlots.length; i++) {
            spriteSlots[i] = null;
        }
        for (int i = 0; i < activeSprites.length; i++) {
            activeSprites[i] = null;
        }
        // Slots listed in spawnIds spawn whatever block the camera starts in.
        for (int i = 0; i < spawnIdCount; i++) {
            spawnSprite(-1, spawnIds[i]);
        }

        // Restores the actor entries stored for this task id.
        taskScript.restoreActorEntries(taskId);

        Actor.player.updateQuestActors(taskId);
        // Slot 0 must hold an actor by this point; it becomes the camera target and is moved to
        // the spawn cell.
        selectedSprite = spriteSlots[0];
        Actor first = spriteSlots[0];
        if (spawnX != 0 || spawnY != 0) {
            // Spawn cell to fixed point, as in the spawn trigger.
            int spawnPosX = spawnX * tileMap.cellWidth << 10;
            int spawnPosY = spawnY * tileMap.cellHeight << 10;
            first.posX = spawnPosX;
            first.posY = spawnPosY;
            Actor.player.faceDirection(spawnDir);
        }

        GameCanvas canvas = host.getHost();
        canvas.attachWorld(spriteSlots[0], tileMap.getWidth(), tileMap.getHeight());
        int cameraX = canvas.cameraX >> 10;
        int cameraY = canvas.cameraY >> 10;
        tileMap.scrollTo(cameraX, cameraY);
        tileMap.refresh();
        // Same block formula as updateSprites, taken from the camera after attachWorld.
        int newTile = cameraY / tileHeight * (tileMap.getWidth() / tileWidth) + cameraX / tileWidth;

        for (int i = 0; tileSlots[newTile] != null && i < tileSlots[newTile].length; i++) {
            spawnSprite(-1, tileSlots[newTile][i]);
        }

        currentTile = newTile;
        reset();
        // Starts the zone-name animation with a three-render delay.
        showingHint = true;
        textAnimFrame = -3;
        GameActor.canSelect = false;
        Actor.player.powderCount = 0;
        Actor.player.trapCount = 0;
        showingTabBar = false;
        GameScreen.subMenuIndex = 0;
        Actor.player.isFrozen = false;
        Actor.player.popupTimer = 0;
        messageActive = false;
        messageTimer = 0;
        ResourceLoader loader = ResourceLoader.getInstance();
        loader.load("/res/string.bin", 4);
        String[][] stageData = ResourceLoader.loadStringTable();
        loader.load("/res/string.bin", 14);
        int[][] taskLevels = ResourceLoader.loadIntTable();

        // Find the zone whose task list contains the current task
        zoneSearch:
        for (int zone = 0; zone < stageData.length; zone++) {
            for (int i = 1; i < stageData[zone].length && !stageData[zone][i].equals(""); i++) {
                if (Integer.parseInt(stageData[zone][i]) == taskId) {
                    hintText = "\u3010" + stageData[zone][0] + "\u3011";
                    break zoneSearch;
                }
            }
        }

        // Row 0 of table 14 lists task ids and row 1 their levels. With player level 10, zone
        // level 14 is above 13 and gives state 2, level 6 is below 7 and gives 0, and 7 to 13 give
        // 1; an unlisted task keeps 0.
        int entry = 0;
        hintState = 0;
        while (entry < taskLevels[0].length && taskLevels[0][entry] != taskId) {
            entry++;
        }
        if (entry < taskLevels[0].length) {
            if (taskLevels[1][entry] > Actor.player.level + 3) {
                hintState = 2;
            } else if (taskLevels[1][entry] < Actor.player.level - 3) {
                hintState = 0;
            } else {
                hintState = 1;
            }
        }

        // These tasks and the boss tasks start script session 0 on entry.
        if (taskId == 0 || taskId == 28 || taskId == 29 || taskId == 51 || taskId == 53 || taskId == 54 || taskId == 55 || taskId == 59 || isBossTask()) {
            Actor.player.startSession(0);
        }
    }

    public static boolean isBattleActive() {
        return Actor.player.isControlled() && isBossTask();
    }

    /**
     * Decides whether a slot may be unloaded on a block change: nothing while Clock is locked, any
     * non-enemy at once, and an enemy only when its pixel position lies outside the 240 by 320
     * view, with the edges counting as inside.
     */
    private boolean isOutsideView(Actor sprite) {
        if (Clock.isLocked()) {
            return false;
        }
        int left = host.host.cameraX >> 10;
        int top = host.host.cameraY >> 10;
        int right = left + 240;
        int bottom = top + 320;
        int x = sprite.posX >> 10;
        int y = sprite.posY >> 10;
        if (sprite.isEnemyType()) {
            return !(x >= left && x <= right && y >= top && y <= bottom);
        }
        return true;
    }

    public final void setPendingSprite(Actor actor) {
        pendingSprite = actor;
    }

    /**
     * Takes the first inactive pooled actor of the type; a type below 0 is read from the slot's
     * spawn record. A slot below 0 puts it in the first empty slot from spriteCount upward and
     * resets it; a placed slot loads its spawn record unless blocked. Returns null when spawning
     * is blocked, the type has no pool, every pooled actor is active, or no slot is free.
     */
    public final Actor spawnSprite(int type, int slot) {
        Actor actor = null;
        if (Clock.isSpawnBlocked()) {
            return null;
        }
        if (type < 0) {
            type = spawnRecords[slot][0];
        }
        if (spriteLists[type] == null) {
            return null;
        }
        int i;
        // Empty body: the loop leaves i at the first inactive actor, or at the pool length when
        // all are active.
        for (i = 0; i < spriteLists[type].length && (actor = spriteLists[type][i]).isActive; i++) {
        }
        if (i < spriteLists[type].length) {
            int freeSlot;
            if (slot < 0) {
                for (freeSlot = spriteCount; freeSlot < spriteSlots.length; freeSlot++) {
                    if (spriteSlots[freeSlot] == null) {
                        spriteSlots[freeSlot] = actor.attach(this, freeSlot);
                        spriteSlots[freeSlot].reset();
                        return actor;
                    }
                }
                return null;
            } else {
                if (!spawnBlocked[slot]) {
                    spriteSlots[slot] = actor.attach(this, slot);
                    spriteSlots[slot].load(spawnRecords[slot]);
                    return actor;
                }
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Deactivates the actor so its pool can reuse it and empties the slot; a later block change
     * can fill the slot again.
     */
    public final void removeSprite(int slot) {
        if (spriteSlots[slot] == null) {
            return;
        } else {
            spriteSlots[slot].isActive = false;
            spriteSlots[slot] = null;
        }
    }

    /**
     * Like removeSprite, but a placed actor (isSpawned false) also blocks its slot, so it does not
     * reappear until resetScene.
     */
    public final void releaseSprite(int slot) {
        if (spriteSlots[slot] == null) {
            return;
        } else {
            spriteSlots[slot].isActive = false;
            if (!spriteSlots[slot].isSpawned()) {
                spawnBlocked[slot] = true;
            }
            spriteSlots[slot] = null;
        }
    }

    /**
     * Drops the level's data. Pools of types that ResourceLoader2 reports loaded at level 1 are
     * kept for the next scene, and the other pools are cleared. Because tileMap and the slot
     * arrays become null, loadScene must rebuild the scene before updateSprites or render runs
     * again.
     */
    public final void dispose() {
        actorsFrozen = false;
        tileMap.release();
        tileMap = null;
        for (int i = 0; i < spriteSlots.length; i++) {
            spriteSlots[i] = null;
        }
        spriteSlots = null;
        for (int i = 0; i < activeSprites.length; i++) {
            activeSprites[i] = null;
        }
        activeSprites = null;
        for (int i = 0; i < spriteLists.length; i++) {
            if (!ResourceLoader2.isLoaded(i, 1) && spriteLists[i] != null) {
                for (int j = 0; j < spriteLists[i].length; j++) {
                    spriteLists[i][j] = null;
                }
                spriteLists[i] = null;
            }
        }
        for (int i = 0; i < tileTriggers.length; i++) {
            tileTriggers[i] = null;
        }
        tileTriggers = null;
        for (int i = 0; i < tileSlots.length; i++) {
            tileSlots[i] = null;
        }
        tileSlots = null;
        for (int i = 0; i < spawnRecords.length; i++) {
            spawnRecords[i] = null;
        }
        spawnRecords = null;
        for (int i = 0; i < sceneScripts.length; i++) {
            sceneScripts[i] = null;
        }
        sceneScripts = null;
        scriptRan = null;
        spawnBlocked = null;
        spawnIds = null;
    }

    /**
     * Keeps an existing pool that already holds at least count actors; otherwise it builds a new
     * pool of exactly count actors from the type's animation data, replacing the smaller one.
     */
    private static void preloadSprites(int type, int count) {
        if (spriteLists[type] != null && spriteLists[type].length >= count) {
            return;
        }

        spriteLists[type] = new Actor[count];
        for (int i = 0; i < count; i++) {
            spriteLists[type][i] = Actor.create(type, ResourceLoader2.find(type));
        }
    }

    /**
     * Runs one loading phase per call, so a loading screen can redraw between calls; phases 0 to
     * 16 each load a fixed group. Only phase 16 returns true, and any other value loads nothing
     * and returns false.
     */
    public static boolean loadAssets(int phase) {
        boolean done = false;
        switch (phase) {
            case 0:
                ResourceLoader2.preload(0, 1);
                GameScene.preloadSprites(0, 1);
                ResourceLoader2.preload(34, 1);
                break;
            case 1:
                ResourceLoader2.preload(64, 1);
                ResourceLoader2.preload(55, 1);
                GameScene.preloadSprites(55, 2);
                ResourceLoader2.preload(56, 1);
                GameScene.preloadSprites(56, 2);
                ResourceLoader2.preload(57, 1);
                GameScene.preloadSprites(57, 2);
                ResourceLoader2.preload(71, 1);
                break;
            case 2:
                ResourceLoader2.preload(63, 1);
                GameScene.preloadSprites(63, 30);
                spriteSheet = DataReader.loadImage("/res/sptpng2.bin", 8);
                sheetImage = DataReader.loadImage("/res/sptpng2.bin", 7);
                hudIcons = Sprite.getSprite(19, 1);
                break;
            case 3:
                titleIcons = Sprite.getSprite(21, 1);
                coinIcons = Sprite.getSprite(18, 1);
                gemIcons = Sprite.getSprite(22, 1);
                break;
            case 4:
                buttonIcons = Sprite.getSprite(20, 1);
                menuIcons = Sprite.getSprite(29, 1);
                break;
            case 5:
                slotIcons = Sprite.getSprite(30, 1);
                tokenIcons = Sprite.getSprite(47, 1);
                bannerIcons = Sprite.getSprite(26, 1);
                break;
            case 6:
                ResourceLoader2.preload(35, 1);
                GameScene.preloadSprites(35, 10);
                break;
            case 7:
                cgImageA = DataReader.loadImage("/res/cg.bin", 0);
                cgImageB = DataReader.loadImage("/res/cg.bin", 1);
                break;
            case 8:
                cgImageC = DataReader.loadImage("/res/cg.bin", 2);
                cgImageD = DataReader.loadImage("/res/cg.bin", 3);
                sealIcons = Sprite.getSprite(46, 1);
                break;
            case 9:
                cgImageE = DataReader.loadImage("/res/cg.bin", 4);
                cgImageF = DataReader.loadImage("/res/cg.bin", 5);
                break;
            case 10:
                ResourceLoader2.preload(15, 2);
                ResourceLoader2.preload(36, 2);
                ResourceLoader2.preload(70, 2);
                break;
            case 11:
                ResourceLoader2.preload(74, 1);
                ResourceLoader2.preload(77, 1);
                ResourceLoader2.preload(74, 1);
                ResourceLoader2.preload(77, 1);
                frameIcons = Sprite.getSprite(74, 1);
                break;
            case 12:
                ResourceLoader2.preload(1, 1);
                ResourceLoader2.preload(2, 1);
                ResourceLoader2.preload(3, 1);
                ResourceLoader2.preload(22, 1);
                ResourceLoader2.preload(72, 1);
                ResourceLoader2.preload(41, 1);
                ResourceLoader2.preload(43, 1);
                ResourceLoader2.preload(12, 1);
                ResourceLoader2.preload(13, 1);
                ResourceLoader2.preload(14, 1);
                ResourceLoader2.preload(62, 1);
                ResourceLoader2.preload(30, 1);
                ResourceLoader2.preload(32, 1);
                ResourceLoader loader;
                (loader = ResourceLoader.getInstance()).load("/res/string.bin", 8);
                GameScreen.cellCoords = ResourceLoader.loadIntTable();
                loader.load("/res/string.bin", 2);
                GameScreen.cellLabels = ResourceLoader.loadStringTable();
                // These two images are loaded only when not already held.
                if (GameScene.cgImageG == null) {
                    GameScene.cgImageG = DataReader.loadImage("/res/cg.bin", 6);
                }
                if (GameScene.cgImageH == null) {
                    GameScene.cgImageH = DataReader.loadImage("/res/cg.bin", 7);
                }
                Clock.loadItemTables();
                break;
            case 13:
                GameScreen.sound = Sound.load(1, "/res/sound.bin", 9);
                break;
            case 14:
                ResourceLoader2.preload(48, 1);
                panelIcons = Sprite.getSprite(34, 1);
                ResourceLoader.instance.load("/res/string.bin", 16);
                bossNames = ResourceLoader.loadStringTable();
                break;
            case 15:
                ResourceLoader2.preload(26, 1);
                GameScene.preloadSprites(26, 20);
                ResourceLoader2.preload(48, 1);
                GameScene.preloadSprites(48, 14);
                break;
            case 16:
                ResourceLoader.instance.load("/res/string.bin", 12);
                goldDrops = ResourceLoader
                        .loadIntTable();
                ResourceLoader.instance.load("/res/string.bin", 13);
                itemData = ResourceLoader
                        .loadIntTable();
                ResourceLoader.instance.load("/res/string.bin", 3);
                unitData = ResourceLoader
                        .loadIntTable();
                // Fourteen rows are read from enemy.bin, then each of the 80 types is preloaded at
                // level 1.
                GameScene.enemyData = new int[14][];
                for (int i = 0; i < 14; i++) {
                    ResourceLoader.instance.load("/res/enemy.bin", i);
                    GameScene.enemyData[i] = ResourceLoader
                            .loadIntArray();
                }
                for (int type = 0; type < 80; type++) {
                    ResourceLoader2.preload(type, 1);
                }
                done = true;
        }
        return done;
    }

    /**
     * Drops the references to images A to F so they can be collected; releasePrologueImage handles
     * image I.
     */
    public static void releaseCgImages() {
        if (cgImageA != null) {
            cgImageA = null;
        }
        if (cgImageB != null) {
            cgImageB = null;
        }
        if (cgImageC != null) {
            cgImageC = null;
        }
        if (cgImageD != null) {
            cgImageD = null;
        }
        if (cgImageE != null) {
            cgImageE = null;
        }
        if (cgImageF != null) {
            cgImageF = null;
        }
    }

    public static void releasePrologueImage() {
        if (cgImageI != null) {
            cgImageI = null;
        }
    }

    /**
     * Builds the scene for taskId over three calls, phases 0, 1 and 2 in that order, because the
     * stream opened in phase 0 is read further in phase 1. Returns true only after phase 2; an
     * exception is printed and gives false.
     */
    public static boolean loadScene(GameScreen host, int taskId, int phase) {
        boolean isDone = false;
        try {
            switch (phase) {
                case 0: {
                    instance = new GameScene();
                    // The map view is 240 by 298, the screen minus the 22-pixel HUD strip at the
                    // bottom.
                    instance.tileMap = new TileMap(240, 298);
                    instance.host = host;
                    dataStream = DataReader.openStream("/res/scene.bin", taskId);
                    instance.tileWidth = DataReader.readShort(dataStream);
                    instance.tileHeight = DataReader.readShort(dataStream);
                    byte underLayer = 0;
                    // Header: block width and height, a layer count, then for two layers a skipped
                    // byte and the under-layer id, then a skipped byte and the main layer id.
                    int layers = dataStream.read();
                    if (layers == 2) {
                        DataReader.readByte(dataStream);
                        underLayer = DataReader.readByte(dataStream);
                    }
                    DataReader.readByte(dataStream);
                    byte layer = DataReader.readByte(dataStream);
                    instance.tileMap.init(layer, underLayer, layers);
                    break;
                }
                case 1: {
                    typeTotal = dataStream.read();
                    for (int i = 0; i < typeTotal; i++) {
                        spawnTable[i][0] = DataReader.readByte(dataStream);
                        // Each listed type is marked with state 3 before flush and clearCache run.
                        ResourceLoader2.setState(spawnTable[i][0], 3);
                        spawnTable[i][1] = DataReader.readByte(dataStream);
                        // Pool counts are stored as signed bytes; adding 256 restores the unsigned
                        // count, so -56 becomes 200.
                        if (spawnTable[i][1] < 0) {
                            spawnTable[i][1] += 256;
                        }
                    }
                    ResourceLoader2.flush();
                    ResourceLoader2.clearCache();
                    byte triggerCount = DataReader.readByte(dataStream);
                    sceneScripts = new byte[triggerCount][];
                    scriptRan = new boolean[triggerCount];
                    for (int i = 0; i < triggerCount; i++) {
                        // Each trigger record is its length byte plus 22 bytes, the fixed header
                        // updateSprites reads.
                        int len = DataReader.readByte(dataStream);
                        len += 22;
                        sceneScripts[i] = new byte[len];
                        dataStream.read(sceneScripts[i]);
                    }
                    spriteCount = dataStream.read();
                    spriteSlots = new Actor[spriteCount + 50];
                    activeSprites = new Actor[spriteCount + 50];
                    spawnRecords = new byte[spriteCount][];
                    spawnBlocked = new boolean[spriteCount];
                    for (int i = 0; i < spriteCount; i++) {
                        // Each spawn record is its length byte plus 7 bytes.
                        int len = DataReader.readByte(dataStream);
                        len += 7;
                        spawnRecords[i] = new byte[len];
                        dataStream.read(spawnRecords[i]);
                    }
                    // A 960 by 960 map with 240 by 320 blocks gives 3 rows times 4 columns, 12
                    // blocks.
                    instance.tileCount = instance.tileMap.getHeight()
                            / instance.tileHeight
                            * (instance.tileMap.getWidth() / instance.tileWidth);
                    tileTriggers = new byte[instance.tileCount][];
                    for (int i = 0; i < instance.tileCount; i++) {
                        // Trigger list lengths are signed bytes, so only 1 to 127 create a list;
                        // the slot list lengths below use read() and range from 0 to 255.
                        byte objLen = DataReader.readByte(dataStream);
                        if (objLen > 0) {
                            tileTriggers[i] = new byte[objLen];
                            dataStream.read(tileTriggers[i]);
                        }
                    }
                    byte idCount = DataReader.readByte(dataStream);
                    spawnIdCount = idCount;
                    spawnIds = new byte[idCount];
                    dataStream.read(spawnIds);
                    tileSlots = new byte[instance.tileCount][];
                    for (int i = 0; i < instance.tileCount; i++) {
                        int slotCount = dataStream.read();
                        if (slotCount > 0) {
                            tileSlots[i] = new byte[slotCount];
                            dataStream.read(tileSlots[i]);
                        }
                    }
                    // Pools are built last, after the type states were set and the stream fully
                    // read.
                    for (int i = 0; i < typeTotal; i++) {
                        ResourceLoader2.preload(spawnTable[i][0], 2);
                        preloadSprites(spawnTable[i][0],
                                spawnTable[i][1]);
                    }
                    dataStream.close();
                    dataStream = null;
                    break;
                }
                case 2:
                    // Stored statically so resetScene and the task checks see the new task.
                    GameScene.taskId = taskId;
                    taskScript = new TaskScript("/res/task.bin", taskId, instance);
                    isDone = true;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return isDone;
    }

    /**
     * Draws the player's level, health, spirit and experience with their meters, all offset by y
     * so render can slide the whole panel.
     */
    private static void drawStatusPanel(Graphics graphics, int x, int y) {
        hudIcons.draw(graphics, 0, y, 0);
        DrawUtil.drawNumber(graphics, hudIcons, 29, y + 28, Actor.player.level, 9, false, false);
        hudIcons.draw(graphics, 37, y + 4, 6);
        drawMeter(graphics, 37, y + 4, 71, 4, Actor.player.health, Actor.player.maxHealth, 256);
        DrawUtil.drawNumber(graphics, hudIcons, 69, y, Actor.player.health, 9, false, false);
        hudIcons.draw(graphics, 69, y, 19);
        DrawUtil.drawNumber(graphics, hudIcons, 78, y, Actor.player.maxHealth, 9, false, true);
        hudIcons.draw(graphics, 37, y + 12, 7);
        drawMeter(graphics, 37, y + 12, 71, 4, Actor.player.spirit, Actor.player.maxSpirit, 256);
        DrawUtil.drawNumber(graphics, hudIcons, 69, y + 8, Actor.player.spirit, 9, false, false);
        hudIcons.draw(graphics, 69, y + 8, 19);
        DrawUtil.drawNumber(graphics, hudIcons, 78, y + 8, Actor.player.maxSpirit, 9, false, true);
        hudIcons.draw(graphics, 37, y + 20, 8);
        drawMeter(graphics, 37, y + 20, 71, 4, Actor.player.experience, Actor.player.expNeeded, 256);
        DrawUtil.drawNumber(graphics, hudIcons, 69, y + 16, Actor.player.experience, 9, false, false);
        hudIcons.draw(graphics, 69, y + 16, 19);
        DrawUtil.drawNumber(graphics, hudIcons, 78, y + 16, Actor.player.expNeeded, 9, false, true);
    }

    /**
     * Draws only the empty part of a meter, from value * w / max to the end. With health 30 of 120
     * on 71 pixels, the fill starts 17 pixels in and is 54 wide; a full meter draws nothing.
     */
    private static void drawMeter(Graphics graphics, int x, int y, int w, int h, int value,
            int max, int color) {
        if (value == max) {
            return;
        }

        graphics.setColor(color);
        graphics.fillRect(x + value * w / max, y, w - value * w / max, h);
    }

    /**
     * Type 33 units set pendingReset, which render turns into the transition sequence.
     */
    public static void onUnitAction(Unit enemy) {
        if (enemy.typeId == 33) {
            pendingReset = true;
        }
    }

    /**
     * Fades toward or from black; fadeDelta is 255 / steps, so 5 steps move alpha 51 per render.
     * Fading out starts opaque and clears, and fading in starts clear.
     */
    public static void startFade(int duration, boolean out, int steps) {
        flashColor = 0;
        fadeActive = true;
        fadeOut = out;
        fadeDelta = 0xFF / steps;
        if (fadeOut) {
            fadeAlpha = 255;
        } else {
            fadeAlpha = 0;
        }
    }

    /**
     * Sets the flash length in renders and its colour; render shows the colour on every other
     * render.
     */
    public static void startFlash(int flashDuration, int flashCol) {
        flashFrames = flashDuration;
        flashColor = flashCol;
        flashActive = true;
    }

    /**
     * Shakes the view by 2 pixels for delay renders.
     */
    public static void startShake(int delay, int interval) {
        shakeTimer = delay;
        shakeAmount = 2;
    }

    /**
     * Tasks 13, 14, 46 and 60 count as boss tasks.
     */
    public static boolean isBossTask() {
        switch (taskId) {
            case 13:
            case 14:
            case 46:
            case 60:
                return true;
            default:
                return false;
        }
    }

    /**
     * True for tasks 9, 10, 22 and 23, and false for every task while Clock is locked.
     */
    public final boolean isSpecialTask() {
        if (Clock.isLocked()) {
            return false;
        }
        switch (taskId) {
            case 9:
            case 10:
            case 22:
            case 23:
                return true;
            default:
                return false;
        }
    }

    /**
     * Replaces any slow-motion count in progress with frames.
     */
    public static void startSlowMotion(int frames) {
        slowMotionTimer = frames;
    }
}
