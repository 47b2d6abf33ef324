/*
 * Runs the player character: per-frame input and combat, movement with tile collision and diagonal
 * sliding, and the inventory, equipment, skills, quests and save data that belong to it. think()
 * runs first in a frame and turns polled and held key codes into action numbers and velocities,
 * and ticks cooldowns and timed effects. update() then advances the animation, applies per-frame
 * pushes, lets moveUp/moveDown/moveLeft/moveRight clip the step against tiles and movable sprites,
 * and commits posX/posY. Derived stats such as maxHealth, attackPower and defence are rebuilt from
 * scratch by recalcAllStats, so any change to level, attributes, equipment, skill levels or buff
 * timers must be followed by it. Items live in packed longs read through extractField, and
 * saveState and loadState share one fixed byte layout.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Hero extends ActorBase implements ActorHolder {
    /**
     * Four entries. Indexes 0 to 2 are the attributes named by attributeNames and feed
     * applyStatBonus, computeStatPreview and canLearn. Index 3 is raised by 5 on every levelUp,
     * set to 5 by resetRun, and is not read by applyStatBonus.
     */
    public int[] attributes;
    /**
     * 1 while a script session started by startSession owns the hero, as reported by isControlled;
     * resetMovement and the riding branch of think put it back to 0.
     */
    private int controlMode;
    /**
     * Display names for attributes[0], [1] and [2], in that order.
     */
    public static String[] attributeNames = {"力量", "体魄", "灵性"};
    /**
     * Three quest slots. Slot 0 is reserved for quests whose id is listed in
     * GameScene.unitData[0]; slots 1 and 2 hold the rest and are kept packed to the front by
     * removeQuest.
     */
    public ScriptAction[] quests;
    /**
     * Track advanced once per think() while the hero is controlled; set by bindTrack and
     * repositioned by startSession and applyResult.
     */
    private ScriptTrack scriptTrack;
    /**
     * int[3] entries of task type, sprite slot and track index, queued by addTrigger for tasks
     * that are not loaded and applied later by removeTriggers. Saved as three signed bytes each.
     */
    private Vector linkedTriggers;
    /**
     * int[2] entries of task id and sprite slot; updateQuestActors calls markNews on the Enemy at
     * that slot when the current GameScene.taskId matches.
     */
    private Vector questEvents;
    /**
     * storyStage and storyLevel are only stored to and restored from save bytes 13 and 12 here,
     * and reset to 0 and 1 by resetRun.
     */
    public int storyStage;
    public int storyLevel = 1;
    public boolean isFrozen;
    /**
     * Level table loaded from /res/enemy.bin. recalcAllStats reads pairs of base value and
     * per-level gain at 0/1 for health, 2/3 attack, 4/5 defence and 6/7 spirit, and flat values at
     * 10 knockback, 11 spirit regeneration and 12 luck.
     */
    private int[] baseStats;
    public int[] shadowTable;
    public boolean dialogConfirmed;
    /**
     * Combo step queued while an attack animation plays, or -1. When the animation ends think()
     * maps 1 to 4 onto actions 2 to 5 and 5 onto action 13 (or 14 when already in 14) if skill 5
     * is learned, then resets it to -1.
     */
    private int pendingAction;
    /**
     * Incremented once per think() while the attack key is held in action 8, capped at 16.
     * isRageFull compares it with 5, 10 or 16 depending on which of skills 16, 15, 14 is the
     * highest learned; finishCharge zeroes it.
     */
    private int rage;
    /**
     * Sprite the hero currently touches for interaction. The first setContact call wins and it
     * stays until clearContact is called with the same actor or resetMovement runs.
     */
    private Actor contact;
    /**
     * Set when a Unit is touched during the slide state (subState 6), so the action key collects
     * that Unit's drop instead of attacking and the slide is not interrupted.
     */
    private boolean waitingForTarget;
    /**
     * Five equipped items packed like inventory entries; 0 means empty. The slot comes from
     * Clock.slotOf of the item id. Slot 0 feeds attack and knockback, slots 1 to 4 feed health,
     * defence and luck (see computeEquipStats).
     */
    public long[] equippedCharms = new long[5];
    /**
     * Totals written by computeEquipStats: 0 attack, 1 defence, 2 luck, 3 health, 4 knockback.
     */
    private int[] equipTotals = new int[5];
    /**
     * Additions to attributes 0 to 2 that computeStatPreview turns into stat deltas; only cleared
     * by clearBonusArrays here.
     */
    public int[] extraStats = new int[3];
    /**
     * Stat deltas from computeStatPreview in the statSnapshot order: health, spirit, attack,
     * defence, knockback, spirit regeneration, luck.
     */
    public int[] attributeGains = new int[7];
    /**
     * Stat deltas for equipping or removing one item, in the same seven-entry order, filled by
     * previewEquip and previewUnequip.
     */
    public int[] bonusMods = new int[7];
    /**
     * 42 bag slots, each a packed long decoded by extractField; 0L is an empty slot. Stackable
     * entries hold at most 99.
     */
    public long[] inventory = new long[42];
    /**
     * Frames left on the +20 defence bonus started by useConsumable kind 1. think() decrements it
     * every frame, going negative after expiry, and rebuilds stats once when it is read as 0.
     */
    public int defenceBuffTimer;
    /**
     * Placement counters: placePowder refuses a type 0 placement once powderCount exceeds 9 and
     * placeTrap refuses once trapCount exceeds 2, so these increments stop at 10 and 3.
     */
    public int powderCount = 0;
    public int trapCount = 0;
    /**
     * Per-skill tables, each 35 long and indexed by skill id, loaded from /res/skill.bin by
     * initSkills; a skill id is an index into every one of them.
     */
    private int[] skillCategory;
    private int[] skillIndex;
    public String[] skillNames;
    public String[] skillDescs;
    private int[] reqAttr;
    private int[] reqMoney;
    private int[] prerequisite;
    private int[] reqTier;
    public boolean[] learned;
    private int[] spiritCost;
    public int[] maxLevel;
    /**
     * Number of times learnSkill ran for each skill. isMaxLevel compares it with maxLevel; levels
     * of skills 4 and 22 give 5% per level and skill 13 adds its level to spirit regeneration.
     */
    public int[] skillLevel;
    /**
     * Set when a skill is cast. think() counts tickers[i] down from 15 and clears the flag when it
     * reaches 0, so a cooldown lasts 15 think() passes.
     */
    public boolean[] coolingDown;
    /**
     * Frames left on timed skill effects by skill id: 8 to 12 get 210 and scale attack in
     * applyPercentBonus, 17 to 21 get 420. Stats are rebuilt when one of these counters steps from
     * 1 to 0.
     */
    public int[] durations;
    public int[] tickers;
    /**
     * Set to 15 by useHerb, and tonicCooldown by useTonic; each use is refused while its value is
     * above 0.
     */
    public int herbCooldown;
    public int tonicCooldown;
    /**
     * Index into skillBar, or -1 for none; key 8192 cycles it and key 32768 casts the skill at
     * that index.
     */
    public int selectedSkill = -1;
    /**
     * Skill ids collected by fillSkillBar in ascending id order.
     */
    private int[] skillBar = new int[5];
    /**
     * Popup texts chosen by index. 0 is shown when a skill lacks spirit, 1 for a running cooldown,
     * 2 for too few items, 4 and 5 for the powder and trap caps, 6 and 7 when skills 8-12 and
     * 17-21 are cast, 8 and 9 for no herb or tonic, 10 and 11 for full health or spirit.
     */
    private static String[] messages = {"元神值不足", "冷却时间未到", "数量不够", "正在引爆引线火药",
            "已经放置最大数量的火药", "已经放置最大数量的陷阱", "武神技能，攻击力提升", "对敌人伤害转化为生命值",
            "滋补药剂数量不足", "补气药剂数量不足", "生命值已满", "元神值已满"};
    /**
     * 0 for no gem effect, otherwise 1 plus the value rollGemEffect returned in finishCharge;
     * paint picks the overlay sheet for animation indexes 19 to 21 from it.
     */
    private int gemEffect;
    /**
     * think() passes with the attack key held in actions 12 or 13; hasEnoughHits needs three
     * before a charged skill fires. finishCharge zeroes it.
     */
    private int hitCount;
    /**
     * First text line drawMessageBox shows; it moves on by two lines per press of key 256.
     */
    private int scrollIndex;
    /**
     * Clock.now() at the last resetIdle; checkIdle compares the current time against it.
     */
    private long lastActionTime;
    private long nowTime;
    public boolean recentlyActive;
    /**
     * Copy of the seven derived stats taken at the end of every recalcAllStats: health, spirit,
     * attack, defence, knockback, spirit regeneration, luck.
     */
    public int[] statSnapshot = new int[7];
    public int luck;
    public int knockback;
    /**
     * currency[0] is the gold spent by learnSkill and socketGem and raised by addGold; currency[1]
     * is only saved and loaded here. Each is written as 3 bytes, so values above 16777215 lose
     * their high bits in a save.
     */
    public int[] currency = {0, 0};
    /**
     * Experience for the next level: 200 multiplied by 14/10 once per level above 1, truncating at
     * each step, so levels 1 to 4 need 200, 280, 392 and 548.
     */
    public int expNeeded;
    /**
     * Set by levelUp at the same time as GameScene.levelUpFrame is reset to 0.
     */
    public boolean leveledUp;
    public boolean pendingLevelUp;
    /**
     * Popup state read by paintExtra: popupTimer counts painted frames down, popupColor tints the
     * text, and popupCentered selects the numeric layout that parses popupText as an int.
     */
    private String popupText;
    private int popupColor;
    public int popupTimer;
    /**
     * Derived by recalcAllStats; think() adds half of it to spirit on every 80th frame unless the
     * hero is in action 11.
     */
    private int spiritRegen;
    private boolean popupCentered;
    /**
     * Clock.now() of the last direction tap or held key during the run (action 11); think() ends
     * the run after 700 ms without one, and a turn is only accepted within 700 ms of it.
     */
    private long lastTapTime;
    private long currentTime;
    /**
     * Set by checkPlacement when the landing point of action 20 or 21 is clear; the move methods
     * then skip tile collision for the rest of that action.
     */
    private boolean skipCollision;
    /**
     * While true paint draws nothing; it clears itself once GameScreen.screenState is 9.
     */
    public boolean hidden;
    /**
     * showAmount sets effectFrames to 6 and shownAmount to the value; paint decrements
     * effectFrames each call and draws shownAmount while it is still 0 or more.
     */
    private int effectFrames = 0;
    private int shownAmount = 0;
    /**
     * Current spirit is paid directly by casts and refilled by gainSpirit, which clamps it at
     * maxSpirit; maxSpirit itself is derived in recalcAllStats.
     */
    public int spirit;
    public int maxSpirit;

    /**
     * Needs ResourceLoader able to open /res/enemy.bin and /res/skill.bin. Loads the level table
     * before computeEquipStats and builds all skill tables in initSkills before anything can read
     * them. It also reallocates and refills the static Clock buffers, so building another Hero
     * resets them for everyone.
     */
    public Hero(int id, ResourceLoader2 sprite) {
        super(id, sprite);
        quests = new ScriptAction[3];
        attributes = new int[4];
        linkedTriggers = new Vector(5);
        questEvents = new Vector(5);
        shadowTable = new int[484];
        for (int i = 0; i < shadowTable.length; i++) {
            shadowTable[i] = -1291845632;
        }
        Clock.bufferA = new int[31312];
        for (int i = 0; i < Clock.bufferA.length; i++) {
            Clock.bufferA[i] = Integer.MIN_VALUE;
        }
        Clock.bufferB = new int[11960];
        // bufferC and bufferD are sized from GameCanvas.fontHeight, so the font height must be
        // known before the hero is constructed; e.g. bufferC holds 126 × (fontHeight + 2) ints.
        Clock.bufferC = new int[126 * (GameCanvas.fontHeight + 2)];
        for (int i = 0; i < Clock.bufferB.length; i++) {
            Clock.bufferB[i] = 1929379840;
        }
        for (int i = 0; i < Clock.bufferC.length; i++) {
            Clock.bufferC[i] = 1693909762;
        }
        Clock.bufferD = new int[192 * (GameCanvas.fontHeight + 14)];
        for (int i = 0; i < Clock.bufferD.length; i++) {
            Clock.bufferD[i] = 1711470539;
        }
        ResourceLoader loader = ResourceLoader.getInstance();
        loader.load("/res/enemy.bin", 0);
        baseStats = ResourceLoader.loadIntArray();
        // Nothing is equipped yet, so every equipment total becomes 0; derived stats such as
        // maxHealth stay unset until recalcAllStats runs, as loadState and resetRun do.
        computeEquipStats();
        initSkills();
        popupTimer = 0;
    }

    /**
     * True only when all three slots, including main-quest slot 0, hold a quest.
     */
    public final boolean isQuestLogFull() {
        for (int i = 0; i < quests.length; i++) {
            if (quests[i] == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * A quest whose id appears in GameScene.unitData[0] replaces whatever is in slot 0. Any other
     * quest goes into the first empty slot of 1 and 2 and is not stored when both are taken.
     */
    public final void addQuest(ScriptAction action) {
        boolean isMain = false;
        for (int i = 0; i < GameScene.unitData[0].length; i++) {
            if (action.questId == GameScene.unitData[0][i]) {
                isMain = true;
                break;
            }
        }
        if (isMain) {
            quests[0] = action;
            return;
        }
        for (int i = 1; i < quests.length; i++) {
            if (quests[i] == null) {
                quests[i] = action;
                return;
            }
        }
    }

    /**
     * Refreshes NPC markers for one task id. Each quest that reports to that task sets hasQuest on
     * the Enemy at its reportSlot and copies its done flag into questDone; then each queued quest
     * event for the current GameScene.taskId calls markNews. The sprites at those slots are cast
     * to Enemy.
     */
    public final void updateQuestActors(int id) {
        for (int i = 0; i < quests.length; i++) {
            if (quests[i] != null && quests[i].reportTask == id) {
                Enemy target = (Enemy) stage.getSprite(quests[i].reportSlot);
                target.hasQuest = true;
                if (quests[i].done) {
                    target.questDone = true;
                } else {
                    target.questDone = false;
                }
            }
        }
        for (int i = 0; i < questEvents.size(); i++) {
            int[] event = (int[]) questEvents.elementAt(i);
            if (event[0] == GameScene.taskId) {
                ((Enemy) stage.getSprite(event[1])).markNews();
            }
        }
    }

    /**
     * Removes every enemy-type sprite that is not elite from the stage; enemy-type sprites are
     * cast to Unit to read elite.
     */
    public final void removeCommonEnemies() {
        for (int i = 0; i < GameScene.spriteSlots.length; i++) {
            if (GameScene.spriteSlots[i] != null && GameScene.spriteSlots[i].isEnemyType()
                    && !((Unit) GameScene.spriteSlots[i]).elite) {
                GameScene.spriteSlots[i].removeFromStage();
            }
        }
    }

    /**
     * Tries to hand in the quest with this id. Collect quests (type 0) recount owned items and,
     * only while an inventory slot is still free, mark done and take the items back. Types 1, 3
     * and 4 rely on their done flag. On success the quest's title and label are kept in
     * Clock.doneTitle and doneLabel, the holder Enemy's flags are cleared and the quest is
     * removed. Returns false when no quest has this id or it is not ready.
     */
    public final boolean tryFinishQuest(int id, ActorHolder holder) {
        for (int i = 0; i < quests.length; i++) {
            if (quests[i] != null && quests[i].questId == id) {
                ScriptAction action = quests[i];
                boolean used;
                switch (action.type) {
                    case 0: {
                        if (Actor.player.countItemsOwned(action.slotKind, action.slotIndex) >= action.limit) {
                            // canAddItem(1, 0, 0) asks only whether any bag slot is empty; when
                            // none is, a popup is shown and the quest stays open.
                            if (!Actor.player.canAddItem(1, 0, 0)) {
                                Actor.player.showPopup("物品栏已满，请清理", 5, 13952711, false);
                                used = false;
                                break;
                            }
                            action.done = true;
                        } else {
                            action.done = false;
                        }
                        if (action.done) {
                            // slotKind is the item category and decides how the required items are
                            // taken: 0 and 2 by count through consumeItem, 1 as a single equipment
                            // entry, 3 by count through consumeGoods.
                            switch (action.slotKind) {
                                case 0:
                                case 2:
                                    Actor.player.consumeItem(action.slotIndex, action.limit);
                                    break;
                                // Equipment: the first matching bag entry is cleared. Only if no
                                // bag entry matched is the matching equipped item taken from its
                                // Clock.slotOf slot, and then stats are rebuilt because gear was
                                // removed.
                                case 1: {
                                    Hero hero = Actor.player;
                                    int itemId = action.slotIndex;
                                    int slot = Clock.slotOf(itemId);
                                    int index;
                                    for (index = 0; index < hero.inventory.length; index++) {
                                        if (hero.inventory[index] != 0L && hero.extractField(2, hero.inventory[index]) == 1
                                                && hero.extractField(0, hero.inventory[index]) == itemId) {
                                            hero.inventory[index] = 0L;
                                            break;
                                        }
                                    }
                                    // index equals inventory.length only when the loop above found
                                    // no matching bag entry.
                                    if (index == hero.inventory.length && hero.equippedCharms[slot] != 0L
                                            && hero.extractField(2, hero.equippedCharms[slot]) == 1
                                            && hero.extractField(0, hero.equippedCharms[slot]) == itemId) {
                                        hero.equippedCharms[slot] = 0L;
                                        hero.recalcAllStats(false);
                                    }
                                    // The entry was cleared directly rather than through
                                    // removeFromSlot, so collect-quest counts are refreshed here.
                                    hero.updateItemQuests(1, itemId);
                                    break;
                                }
                                case 3:
                                    Actor.player.consumeGoods(action.slotIndex, action.limit);
                                    break;
                                default:
                                    break;
                            }
                            used = true;
                            break;
                        }
                        used = false;
                        break;
                    }
                    case 1:
                    case 4:
                        used = action.done;
                        break;
                    case 3:
                        used = action.done;
                        break;
                    default:
                        used = false;
                        break;
                }
                if (used) {
                    Clock.doneTitle = quests[i].title;
                    Clock.doneLabel = quests[i].label;
                    ((Enemy) holder).clearFlags();
                    removeQuest(i);
                }
                return used;
            }
        }
        return false;
    }

    /**
     * Closes the gap at index by shifting later quests left and nulling the last filled slot, e.g.
     * [M, A, B] with index 1 becomes [M, B, null]. Index 0 is never cleared, and nothing happens
     * while Clock.isPaused().
     */
    public final void removeQuest(int index) {
        if (Clock.isPaused()) {
            return;
        }
        if (index == 0) {
            return;
        }
        for (int i = index; i < quests.length; i++) {
            if (i == quests.length - 1 || quests[i + 1] == null) {
                quests[i] = null;
                return;
            }
            quests[i] = quests[i + 1];
        }
    }

    /**
     * First per-frame pass, before update(): script control, the tile code 8 check, spirit
     * regeneration, cooldown and effect timers, timed action exits, queued combo steps, then the
     * pressed key and the held key, and last the defence bonus timer. Key handling is skipped
     * while riding, while actors are frozen, when health is 0 or below, and during action 6.
     */
    public final void think() {
        // Under script control the track runs first and finishing it releases control. Outside
        // boss tasks, or while actors are frozen or the scene paused, the rest of the frame is
        // skipped so the script alone moves the hero.
        if (isControlled()) {
            if (scriptTrack != null && scriptTrack.advance(this)) {
                if (!isRiding()) {
                    resetMovement();
                } else {
                    GameScene.actorsFrozen = false;
                    contact = null;
                    controlMode = 0;
                }
            }
            if (!GameScene.isBossTask() || GameScene.actorsFrozen || GameScene.paused) {
                return;
            }
        }
        // Standing on tile code 8 calls fallIntoPit, except during actions 20, 21 and 23. In
        // special tasks contact with the companion in sprite slot 1 prevents it, unless that
        // companion is in action 5.
        if (actionNo != 20 && actionNo != 21 && actionNo != 23 && stage.tileMap.hasTileCode(posX, posY, 8)) {
            if (stage.isSpecialTask()) {
                ActorBase companion = (Enemy) GameScene.spriteSlots[1];
                if (companion == null || !collidesWith(companion, 0) || companion.actionNo == 5) {
                    fallIntoPit();
                }
            } else {
                fallIntoPit();
            }
        }
        // Regeneration happens on every 80th frame of the shared counter and gives half of
        // spiritRegen, e.g. regen 21 adds 10; action 11 suspends it.
        if (actionNo != 11 && GameScreen.frameCounter % 80 == 0) {
            gainSpirit(spiritRegen / 2);
        }
        // timer drops once per think(); actions 16, 18, 23, 29 and 33 and tickBoarding read it.
        timer--;
        // Velocity is rebuilt from keys every frame, so it is cleared here, except while riding
        // and during the first five frames of actions 18 and 33, which keep the velocity they were
        // given.
        if (!isRiding() && (actionNo != 18 && actionNo != 33 || frame >= 5)) {
            velocityX = 0;
            velocityY = 0;
        }
        // With no health left all key state is dropped, so no stale key is acted on.
        if (health <= 0) {
            layer.getHost().clearKey();
            layer.getHost().resetKeys();
        }
        if (health > 0) {
            // Cooldowns end after 15 passes: the ticker runs from 15 down to 0, then the flag
            // clears and the ticker is rearmed at 15 for the next cast.
            for (int i = 0; i < 35; i++) {
                if (coolingDown[i]) {
                    tickers[i]--;
                    if (tickers[i] <= 0) {
                        coolingDown[i] = false;
                        tickers[i] = 15;
                    }
                }
            }
            // Stats are rebuilt when a counter of skills 8 to 12 steps from 1 to 0, so
            // applyPercentBonus stops applying the expired attack multiplier; the 17 to 21
            // counters are handled the same way below.
            if (durations[12]-- == 1 || durations[11]-- == 1 || durations[10]-- == 1 || durations[9]-- == 1
                    || durations[8]-- == 1) {
                recalcAllStats(false);
            }
            if (durations[21]-- == 1 || durations[20]-- == 1 || durations[19]-- == 1 || durations[18]-- == 1
                    || durations[17]-- == 1) {
                recalcAllStats(false);
            }
        }
        // Timed actions fall back when timer runs out: 16 and 29 to idle, 18 and 33 to action 23
        // with motion stopped, and 23 to idle or, with no health left, to the fallen view.
        switch (actionNo) {
            case 16:
            case 29:
                if (timer <= 0) {
                    setAction(0, direction);
                }
                break;
            case 18:
                if (timer <= 0) {
                    setAction(23, direction);
                    velocityX = 0;
                    velocityY = 0;
                }
                break;
            case 23:
                if (timer <= 0) {
                    if (health <= 0) {
                        layer.enterFallenView();
                        break;
                    }
                    setAction(0, direction);
                }
                break;
            case 27:
                if (isAnimationDone()) {
                    // Action 27, started by checkIdle, returns to idle after its last frame.
                    frame = spriteSet.frameCount(0) - 1;
                    setAction(0, direction);
                }
            default:
                // The run ends when 700 ms pass without lastTapTime being refreshed; holding the
                // run direction refreshes it in the held-key code below, so a held key keeps
                // running.
                if (actionNo == 11) {
                    currentTime = Clock.now();
                    if (currentTime - lastTapTime > 700L) {
                        setAction(0, direction);
                        lastTapTime = currentTime;
                    }
                } else if (isAnimationDone()) {
                    switch (pendingAction) {
                        case -1:
                            // With nothing queued, rage or hitCount above 0 keeps the current
                            // action so a held attack is not cut off; leaving actions 20 to 22
                            // also clears skipCollision so the next move collides again.
                            if (rage == 0 && hitCount == 0 && actionNo != 0) {
                                if ((actionNo == 20 || actionNo == 21 || actionNo == 22) && skipCollision) {
                                    skipCollision = false;
                                }
                                setAction(0, direction);
                            }
                            break;
                        case 1:
                            setAction(2, direction);
                            break;
                        case 2:
                            setAction(3, direction);
                            break;
                        case 3:
                            setAction(4, direction);
                            break;
                        case 4:
                            setAction(5, direction);
                            break;
                        case 5:
                            // With skill 5 learned the queued step enters action 13, or 14 when
                            // already in 14; without it the hero returns to idle.
                            if (learned[5]) {
                                if (actionNo != 14) {
                                    setAction(13, direction);
                                    break;
                                }
                                setAction(14, direction);
                                break;
                            }
                            setAction(0, direction);
                        default:
                            pendingAction = -1;
                            break;
                    }
                    pendingAction = -1;
                }
                break;
            case 33:
                if (timer <= 0) {
                    setAction(23, direction);
                    velocityX = 0;
                    velocityY = 0;
                    break;
                }
                if (timer <= 7) {
                    velocityX = 0;
                    velocityY = 0;
                }
                break;
        }
        // The labelled block lets a pressed-key branch end all input handling for the frame with
        // break input, which also skips the held-key switch below.
        input: {
            if (subState != 4 && !GameScene.actorsFrozen) {
                if (isAlive() && actionNo != 6) {
                    GameCanvas keys = layer.getHost();
                    // pollKey returns one pressed key code; the held state is read separately
                    // afterwards. Codes 1, 2, 4 and 8 are left, right, up and down, as the
                    // velocities set for them in the held switch show.
                    pressed: switch (keys.pollKey()) {
                        // Left tap. While running up or down, a tap within 700 ms of the last
                        // turns the run left; while running right it stops the run. A tap while
                        // already walking left starts a run and stamps both times.
                        case 1:
                            if (actionNo == 11) {
                                if (direction != 0 && direction != Integer.MIN_VALUE) {
                                    currentTime = Clock.now();
                                    if (currentTime - lastTapTime < 700L) {
                                        setAction(11, Integer.MIN_VALUE);
                                    }
                                    layer.getHost().resetKeys();
                                    break input;
                                }
                                if (direction == 0) {
                                    setAction(0, direction);
                                    velocityY = 0;
                                    velocityX = 0;
                                    layer.getHost().resetKeys();
                                    break input;
                                }
                            }
                            if (actionNo == 1 && direction == Integer.MIN_VALUE) {
                                long now = Clock.now();
                                currentTime = now;
                                lastTapTime = now;
                                setAction(11, direction);
                                layer.getHost().resetKeys();
                                break input;
                            }
                            break;
                        // Right, up and down taps follow the same pattern, each with its own
                        // opposite direction stopping the run.
                        case 2:
                            if (actionNo == 11) {
                                if (direction != 0 && direction != Integer.MIN_VALUE) {
                                    currentTime = Clock.now();
                                    if (currentTime - lastTapTime < 700L) {
                                        setAction(11, 0);
                                    }
                                    layer.getHost().resetKeys();
                                    break input;
                                }
                                if (direction == Integer.MIN_VALUE) {
                                    setAction(0, direction);
                                    velocityY = 0;
                                    velocityX = 0;
                                    layer.getHost().resetKeys();
                                    break input;
                                }
                            }
                            if (actionNo == 1 && direction == 0) {
                                long now = Clock.now();
                                currentTime = now;
                                lastTapTime = now;
                                setAction(11, direction);
                                layer.getHost().resetKeys();
                                break input;
                            }
                            break;
                        case 4:
                            if (actionNo == 11) {
                                if (direction != 2 && direction != 1) {
                                    currentTime = Clock.now();
                                    if (currentTime - lastTapTime < 700L) {
                                        setAction(11, 1);
                                    }
                                    layer.getHost().resetKeys();
                                    break input;
                                }
                                if (direction == 2) {
                                    setAction(0, direction);
                                    velocityY = 0;
                                    velocityX = 0;
                                    layer.getHost().resetKeys();
                                    break input;
                                }
                            }
                            if (actionNo == 1 && direction == 1) {
                                long now = Clock.now();
                                currentTime = now;
                                lastTapTime = now;
                                setAction(11, direction);
                                layer.getHost().resetKeys();
                                break input;
                            }
                            break;
                        case 8:
                            if (actionNo == 11) {
                                if (direction != 2 && direction != 1) {
                                    currentTime = Clock.now();
                                    if (currentTime - lastTapTime < 700L) {
                                        setAction(11, 2);
                                    }
                                    layer.getHost().resetKeys();
                                    break input;
                                }
                                if (direction == 1) {
                                    setAction(0, direction);
                                    velocityY = 0;
                                    velocityX = 0;
                                    layer.getHost().resetKeys();
                                    break input;
                                }
                            }
                            if (actionNo == 1 && direction == 2) {
                                long now = Clock.now();
                                currentTime = now;
                                lastTapTime = now;
                                setAction(11, direction);
                                layer.getHost().resetKeys();
                                break input;
                            }
                            break;
                        // Action key by subState: 0 and 3 attack, 1 talks to the Enemy in contact,
                        // 2 collects the contact Unit's drop, 5 opens the save screen and leaves
                        // save-point mode, 6 collects if waitingForTarget and otherwise attacks.
                        // Attacks continue to the held keys; the other branches end input
                        // handling.
                        case 16:
                            switch (subState) {
                                case 0:
                                case 3:
                                    handleAttackKey();
                                    break pressed;
                                case 1:
                                    // Talking first returns to idle unless the hero is idle or in
                                    // actions 8 or 14.
                                    if (actionNo != 0 && actionNo != 8 && actionNo != 14) {
                                        setAction(0, direction);
                                    }
                                    ((Enemy) contact).interact();
                                    layer.getHost().resetKeys();
                                    layer.getHost().clearKey();
                                    break;
                                case 2:
                                    setAction(0, direction);
                                    ((Unit) contact).collectDrop();
                                    layer.getHost().resetKeys();
                                    layer.getHost().clearKey();
                                    break;
                                case 5:
                                    setAction(0, direction);
                                    GameScreen.openSaveScreen();
                                    subState = 0;
                                    layer.getHost().resetKeys();
                                    layer.getHost().clearKey();
                                    break;
                                case 6:
                                    if (waitingForTarget) {
                                        setAction(0, direction);
                                        ((Unit) contact).collectDrop();
                                        layer.getHost().resetKeys();
                                        layer.getHost().clearKey();
                                        break;
                                    }
                                    handleAttackKey();
                                    break pressed;
                                default:
                                    break pressed;
                            }
                            break input;
                        // Keys 32 and 64 use a herb or a tonic; resetIdle keeps the idle animation
                        // from starting.
                        case 32:
                            resetIdle();
                            useHerb();
                            break;
                        case 64:
                            resetIdle();
                            useTonic();
                            break;
                        case 128:
                            layer.enterWorldMap();
                            break;
                        // Key 256: from a run it starts action 21, otherwise action 20;
                        // checkPlacement runs right after setAction because it reads the new
                        // actionNo and frame count to choose the distance checked.
                        case 256:
                            if (actionNo == 11) {
                                setAction(21, direction);
                                obtainProjectile(8, 26, posX, posY);
                                checkPlacement();
                                break input;
                            }
                            // A second press during action 20, before its last two frames, spends
                            // 15 spirit to switch into action 22; with less spirit nothing
                            // changes.
                            if (actionNo == 20 && frame <= spriteSet.frameCount(index) - 2) {
                                resetIdle();
                                if (spirit >= 15) {
                                    spirit -= 15;
                                    setAction(22, direction);
                                }
                                break input;
                            }
                            // Actions 16 to 23 ignore the key so those states are not restarted.
                            if (actionNo >= 16 && actionNo <= 23) {
                                break input;
                            }
                            setAction(20, direction);
                            obtainProjectile(8, 26, posX, posY);
                            checkPlacement();
                            break input;
                        // Key 8192 rebuilds the bar and steps the selection around it, e.g. with 3
                        // entries -1 goes to 0, then 1, 2 and back to 0; an empty bar resets it to
                        // -1.
                        case 8192: {
                            int count;
                            if ((count = fillSkillBar()) > 0) {
                                selectedSkill = ++selectedSkill % count;
                                break;
                            }
                            selectedSkill = -1;
                            break;
                        }
                        // Key 32768 casts the selected skill. The bar is rebuilt first so
                        // selectedSkill indexes current entries. Every case checks canCastSkill,
                        // then its cooldown or skillStatus, and shows the matching message when
                        // refused.
                        case 32768:
                            resetIdle();
                            if (selectedSkill != -1) {
                                fillSkillBar();
                                switch (skillBar[selectedSkill]) {
                                    // Skills 8 to 12 pay their spirit, start a 210-frame duration
                                    // and rebuild stats at once so the attack multiplier applies
                                    // from this frame.
                                    case 8:
                                        if (canCastSkill(8)) {
                                            if (!coolingDown[8]) {
                                                coolingDown[8] = true;
                                                durations[8] = 210;
                                                spirit -= spiritCost[8];
                                                spawnEffect(posX, posY, 25, this, null);
                                                recalcAllStats(false);
                                                showPopup(messages[6], 15, 13952711, false);
                                                GameScene.startFlash(1, 16777215);
                                                GameScene.startShake(1, 2);
                                                break;
                                            }
                                            showPopup(messages[1], 15, 13952711, false);
                                            break;
                                        }
                                        showPopup(messages[0], 15, 13952711, false);
                                        break;
                                    case 9:
                                        if (canCastSkill(9)) {
                                            if (!coolingDown[9]) {
                                                coolingDown[9] = true;
                                                durations[9] = 210;
                                                spirit -= spiritCost[9];
                                                spawnEffect(posX, posY, 25, this, null);
                                                recalcAllStats(false);
                                                showPopup(messages[6], 15, 13952711, false);
                                                GameScene.startFlash(1, 16777215);
                                                GameScene.startShake(1, 2);
                                                break;
                                            }
                                            showPopup(messages[1], 15, 13952711, false);
                                            break;
                                        }
                                        showPopup(messages[0], 15, 13952711, false);
                                        break;
                                    case 10:
                                        if (canCastSkill(10)) {
                                            if (!coolingDown[10]) {
                                                coolingDown[10] = true;
                                                durations[10] = 210;
                                                spirit -= spiritCost[10];
                                                spawnEffect(posX, posY, 25, this, null);
                                                recalcAllStats(false);
                                                showPopup(messages[6], 15, 13952711, false);
                                                GameScene.startFlash(1, 16777215);
                                                GameScene.startShake(1, 2);
                                                break;
                                            }
                                            showPopup(messages[1], 15, 13952711, false);
                                            break;
                                        }
                                        showPopup(messages[0], 15, 13952711, false);
                                        break;
                                    case 11:
                                        if (canCastSkill(11)) {
                                            if (!coolingDown[11]) {
                                                coolingDown[11] = true;
                                                durations[11] = 210;
                                                spirit -= spiritCost[11];
                                                spawnEffect(posX, posY, 25, this, null);
                                                recalcAllStats(false);
                                                showPopup(messages[6], 15, 13952711, false);
                                                GameScene.startFlash(1, 16777215);
                                                GameScene.startShake(1, 2);
                                                break;
                                            }
                                            showPopup(messages[1], 15, 13952711, false);
                                            break;
                                        }
                                        showPopup(messages[0], 15, 13952711, false);
                                        break;
                                    case 12:
                                        if (canCastSkill(12)) {
                                            if (!coolingDown[12]) {
                                                coolingDown[12] = true;
                                                durations[12] = 210;
                                                spirit -= spiritCost[12];
                                                spawnEffect(posX, posY, 25, this, null);
                                                recalcAllStats(false);
                                                showPopup(messages[6], 15, 13952711, false);
                                                GameScene.startFlash(1, 16777215);
                                                GameScene.startShake(1, 2);
                                                break;
                                            }
                                            showPopup(messages[1], 15, 13952711, false);
                                            break;
                                        }
                                        showPopup(messages[0], 15, 13952711, false);
                                        break;
                                    // Skills 17 to 21 run for 420 frames; they change no stat
                                    // here, so no rebuild follows.
                                    case 17:
                                        if (canCastSkill(17)) {
                                            if (!coolingDown[17]) {
                                                coolingDown[17] = true;
                                                durations[17] = 420;
                                                spirit -= spiritCost[17];
                                                spawnEffect(posX, posY, 26, this, null);
                                                showPopup(messages[7], 15, 13952711, false);
                                                GameScene.startFlash(1, 16777215);
                                                GameScene.startShake(1, 2);
                                                break;
                                            }
                                            showPopup(messages[1], 15, 13952711, false);
                                            break;
                                        }
                                        showPopup(messages[0], 15, 13952711, false);
                                        break;
                                    case 18:
                                        if (canCastSkill(18)) {
                                            if (!coolingDown[18]) {
                                                coolingDown[18] = true;
                                                durations[18] = 420;
                                                spirit -= spiritCost[18];
                                                spawnEffect(posX, posY, 26, this, null);
                                                showPopup(messages[7], 15, 13952711, false);
                                                GameScene.startFlash(1, 16777215);
                                                GameScene.startShake(1, 2);
                                                break;
                                            }
                                            showPopup(messages[1], 15, 13952711, false);
                                            break;
                                        }
                                        showPopup(messages[0], 15, 13952711, false);
                                        break;
                                    case 19:
                                        if (canCastSkill(19)) {
                                            if (!coolingDown[19]) {
                                                coolingDown[19] = true;
                                                durations[19] = 420;
                                                spirit -= spiritCost[19];
                                                spawnEffect(posX, posY, 26, this, null);
                                                showPopup(messages[7], 15, 13952711, false);
                                                GameScene.startFlash(1, 16777215);
                                                GameScene.startShake(1, 2);
                                                break;
                                            }
                                            showPopup(messages[1], 15, 13952711, false);
                                            break;
                                        }
                                        showPopup(messages[0], 15, 13952711, false);
                                        break;
                                    case 20:
                                        if (canCastSkill(20)) {
                                            if (!coolingDown[20]) {
                                                coolingDown[20] = true;
                                                durations[20] = 420;
                                                spirit -= spiritCost[20];
                                                spawnEffect(posX, posY, 26, this, null);
                                                showPopup(messages[7], 15, 13952711, false);
                                                GameScene.startFlash(1, 16777215);
                                                GameScene.startShake(1, 2);
                                                break;
                                            }
                                            showPopup(messages[1], 15, 13952711, false);
                                            break;
                                        }
                                        showPopup(messages[0], 15, 13952711, false);
                                        break;
                                    case 21:
                                        if (canCastSkill(21)) {
                                            if (!coolingDown[21]) {
                                                coolingDown[21] = true;
                                                durations[21] = 420;
                                                spirit -= spiritCost[21];
                                                spawnEffect(posX, posY, 26, this, null);
                                                showPopup(messages[7], 15, 13952711, false);
                                                GameScene.startFlash(1, 16777215);
                                                GameScene.startShake(1, 2);
                                                break;
                                            }
                                            showPopup(messages[1], 15, 13952711, false);
                                            break;
                                        }
                                        showPopup(messages[0], 15, 13952711, false);
                                        break;
                                    // Skills 26 to 33 play action 32 and mark the cooldown before
                                    // castSkill; if placement then fails, placePowder or placeTrap
                                    // clears the cooldown again. skillStatus is checked first so
                                    // message 2, 4 or 5 explains a refusal.
                                    case 26:
                                        if (canCastSkill(26)) {
                                            if (skillStatus(26) == 0) {
                                                setAction(32, direction);
                                                coolingDown[26] = true;
                                                castSkill(26);
                                                break;
                                            }
                                            showPopup(messages[skillStatus(26)], 15, 13952711, false);
                                            break;
                                        }
                                        showPopup(messages[0], 15, 13952711, false);
                                        break;
                                    case 27:
                                        if (canCastSkill(27)) {
                                            if (skillStatus(27) == 0) {
                                                setAction(32, direction);
                                                coolingDown[27] = true;
                                                castSkill(27);
                                                break;
                                            }
                                            showPopup(messages[skillStatus(27)], 15, 13952711, false);
                                            break;
                                        }
                                        showPopup(messages[0], 15, 13952711, false);
                                        break;
                                    case 28:
                                        if (canCastSkill(28)) {
                                            if (skillStatus(28) == 0) {
                                                setAction(32, direction);
                                                coolingDown[28] = true;
                                                castSkill(28);
                                                break;
                                            }
                                            showPopup(messages[skillStatus(28)], 15, 13952711, false);
                                            break;
                                        }
                                        showPopup(messages[0], 15, 13952711, false);
                                        break;
                                    case 29:
                                        if (canCastSkill(29)) {
                                            if (skillStatus(29) == 0) {
                                                setAction(32, direction);
                                                coolingDown[29] = true;
                                                castSkill(29);
                                                break;
                                            }
                                            showPopup(messages[skillStatus(29)], 15, 13952711, false);
                                            break;
                                        }
                                        showPopup(messages[0], 15, 13952711, false);
                                        break;
                                    case 30:
                                        if (canCastSkill(30)) {
                                            if (skillStatus(30) == 0) {
                                                setAction(32, direction);
                                                coolingDown[30] = true;
                                                castSkill(30);
                                                break;
                                            }
                                            showPopup(messages[skillStatus(30)], 15, 13952711, false);
                                            break;
                                        }
                                        showPopup(messages[0], 15, 13952711, false);
                                        break;
                                    // Skill 31 toggles GameActor.canSelect: pressing it while the
                                    // flag is set clears the flag with no cast and no cost.
                                    case 31:
                                        if (!GameActor.canSelect) {
                                            if (canCastSkill(31)) {
                                                if (skillStatus(31) == 0) {
                                                    setAction(32, direction);
                                                    coolingDown[31] = true;
                                                    GameActor.canSelect = true;
                                                    castSkill(31);
                                                    break;
                                                }
                                                showPopup(messages[skillStatus(31)], 15, 13952711, false);
                                                break;
                                            }
                                            showPopup(messages[0], 15, 13952711, false);
                                            break;
                                        }
                                        GameActor.canSelect = false;
                                        break;
                                    case 32:
                                        if (canCastSkill(32)) {
                                            if (skillStatus(32) == 0) {
                                                setAction(32, direction);
                                                coolingDown[32] = true;
                                                castSkill(32);
                                                break;
                                            }
                                            showPopup(messages[skillStatus(32)], 15, 13952711, false);
                                            break;
                                        }
                                        showPopup(messages[0], 15, 13952711, false);
                                        break;
                                    case 33:
                                        if (canCastSkill(33)) {
                                            if (skillStatus(33) == 0) {
                                                setAction(32, direction);
                                                coolingDown[33] = true;
                                                castSkill(33);
                                                break;
                                            }
                                            showPopup(messages[skillStatus(33)], 15, 13952711, false);
                                            break;
                                        }
                                        showPopup(messages[0], 15, 13952711, false);
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    // Held-key pass: a direction sets a straight velocity of 8192, 8 pixels in the
                    // 1024-per-pixel position units, and walking action 1, or a diagonal velocity
                    // while in the slide state.
                    held: switch (keys.getKeyState()) {
                        case 1: {
                            // In special tasks the hero cannot move left or right while touching
                            // the companion in sprite slot 1 when that companion is in action 2.
                            if (stage.isSpecialTask() && GameScene.spriteSlots[1] != null) {
                                ActorBase companion = (Enemy) GameScene.spriteSlots[1];
                                if (collidesWith(companion, 0) && companion.actionNo == 2) {
                                    break;
                                }
                            }
                            // No walking during actions 15 to 23 or 8, or when isPushedByTile has
                            // already set the velocity for this frame.
                            if (actionNo >= 15 && actionNo <= 23 || actionNo == 8 || isPushedByTile(Integer.MIN_VALUE)) {
                                break;
                            }
                            // Holding the run direction refreshes lastTapTime so the run
                            // continues; outside the slide state nothing more is done for this
                            // key.
                            if (actionNo == 11 && direction == Integer.MIN_VALUE) {
                                long now = Clock.now();
                                currentTime = now;
                                lastTapTime = now;
                                if (subState != 6) {
                                    break;
                                }
                            }
                            // In the slide state, a new direction or a diagonal not matching this
                            // key re-evaluates the slide: on a tile code 4 corner, isOnTile picks
                            // the new lastAction, or the slide ends with subState 0 when the box
                            // is on neither corner.
                            if (isSliding() && (notHeading(3, 0) || direction != Integer.MIN_VALUE
                                    || actionNo != 1 && actionNo != 11)) {
                                if (lastTile == 4) {
                                    if (isOnTile(1)) {
                                        lastAction = 3;
                                    } else if (isOnTile(2)) {
                                        lastAction = 0;
                                    } else {
                                        if (isOnTile(Integer.MIN_VALUE)) {
                                            lastAction = -1;
                                            subState = 0;
                                            break;
                                        }
                                        lastAction = -1;
                                        subState = 0;
                                    }
                                }
                                if (actionNo == 11) {
                                    if (direction != Integer.MIN_VALUE) {
                                        setAction(11, Integer.MIN_VALUE);
                                    }
                                } else if (direction != Integer.MIN_VALUE || actionNo != 1) {
                                    setAction(1, Integer.MIN_VALUE);
                                }
                            }
                            // Slide velocity is a quarter cell across and an eighth of a cell
                            // vertically per frame while walking and twice that while running,
                            // e.g. 16-pixel cells give 4 and 2 pixels; lastAction picks the signs
                            // and break held skips the straight move.
                            if (isSliding()) {
                                if (actionNo == 1) {
                                    switch (lastAction) {
                                        case 0:
                                            velocityX = -(tileMap.cellWidth / 4) << 10;
                                            velocityY = -(tileMap.cellHeight / 8) << 10;
                                            break held;
                                        case 3:
                                            velocityX = -(tileMap.cellWidth / 4) << 10;
                                            velocityY = tileMap.cellHeight / 8 << 10;
                                            break held;
                                        default:
                                            break;
                                    }
                                } else if (actionNo == 11) {
                                    switch (lastAction) {
                                        case 0:
                                            velocityX = -(tileMap.cellWidth / 2) << 10;
                                            velocityY = -(tileMap.cellHeight / 4) << 10;
                                            break held;
                                        case 3:
                                            velocityX = -(tileMap.cellWidth / 2) << 10;
                                            velocityY = tileMap.cellHeight / 4 << 10;
                                            break held;
                                        default:
                                            break;
                                    }
                                }
                            }
                            // No diagonal applies: the hero moves straight, and leaving subState 6
                            // here ends the slide state.
                            lastAction = -1;
                            if (subState == 6) {
                                subState = 0;
                            }
                            // Velocity is set even when the action is already right, so holding
                            // the key moves every frame.
                            velocityX = -8192;
                            if (actionNo == 1 && direction == Integer.MIN_VALUE || actionNo == 11) {
                                break;
                            }
                            setAction(1, Integer.MIN_VALUE);
                            break;
                        }
                        // Right mirrors left with velocity +8192 and direction 0.
                        case 2: {
                            if (stage.isSpecialTask() && GameScene.spriteSlots[1] != null) {
                                ActorBase companion = (Enemy) GameScene.spriteSlots[1];
                                if (collidesWith(companion, 0) && companion.actionNo == 2) {
                                    break;
                                }
                            }
                            if (actionNo >= 15 && actionNo <= 23 || actionNo == 8 || isPushedByTile(0)) {
                                break;
                            }
                            if (actionNo == 11 && direction == 0) {
                                long now = Clock.now();
                                currentTime = now;
                                lastTapTime = now;
                                if (subState != 6) {
                                    break;
                                }
                            }
                            if (isSliding() && (notHeading(2, 1) || direction != 0 || actionNo != 1 && actionNo != 11)) {
                                if (lastTile == 4) {
                                    if (isOnTile(1)) {
                                        lastAction = 2;
                                    } else if (isOnTile(2)) {
                                        lastAction = 1;
                                    } else {
                                        if (isOnTile(0)) {
                                            lastAction = -1;
                                            if (subState == 6) {
                                                subState = 0;
                                            }
                                            break;
                                        }
                                        lastAction = -1;
                                        if (subState == 6) {
                                            subState = 0;
                                        }
                                    }
                                }
                                if (actionNo == 11) {
                                    if (direction != 0) {
                                        setAction(11, 0);
                                    }
                                } else if (direction != 0 || actionNo != 1) {
                                    setAction(1, 0);
                                }
                            }
                            if (isSliding()) {
                                if (actionNo == 1) {
                                    switch (lastAction) {
                                        case 1:
                                            velocityX = tileMap.cellWidth / 4 << 10;
                                            velocityY = -(tileMap.cellHeight / 8) << 10;
                                            break held;
                                        case 2:
                                            velocityX = tileMap.cellWidth / 4 << 10;
                                            velocityY = tileMap.cellHeight / 8 << 10;
                                            break held;
                                        default:
                                            break;
                                    }
                                } else if (actionNo == 11) {
                                    switch (lastAction) {
                                        case 1:
                                            velocityX = tileMap.cellWidth / 2 << 10;
                                            velocityY = -(tileMap.cellHeight / 4) << 10;
                                            break held;
                                        case 2:
                                            velocityX = tileMap.cellWidth / 2 << 10;
                                            velocityY = tileMap.cellHeight / 4 << 10;
                                            break held;
                                        default:
                                            break;
                                    }
                                }
                            }
                            lastAction = -1;
                            if (subState == 6) {
                                subState = 0;
                            }
                            velocityX = 8192;
                            if (actionNo == 1 && direction == 0 || actionNo == 11) {
                                break;
                            }
                            setAction(1, 0);
                            break;
                        }
                        // Up and down use the same scheme on velocityY, without the companion
                        // check.
                        case 4: {
                            if (actionNo >= 15 && actionNo <= 23 || actionNo == 8 || isPushedByTile(1)) {
                                break;
                            }
                            if (actionNo == 11 && direction == 1) {
                                long now = Clock.now();
                                currentTime = now;
                                lastTapTime = now;
                                if (subState != 6) {
                                    break;
                                }
                            }
                            if (isSliding() && (notHeading(3, 2) || direction != 1 || actionNo != 1 && actionNo != 11)) {
                                if (lastTile == 4) {
                                    if (isOnTile(Integer.MIN_VALUE)) {
                                        lastAction = 3;
                                    } else if (isOnTile(0)) {
                                        lastAction = 2;
                                    } else {
                                        if (isOnTile(1)) {
                                            lastAction = -1;
                                            subState = 0;
                                            break;
                                        }
                                        lastAction = -1;
                                        subState = 0;
                                    }
                                }
                                if (actionNo == 11) {
                                    if (direction != 1) {
                                        setAction(11, 1);
                                    }
                                } else if (direction != 1 || actionNo != 1) {
                                    setAction(1, 1);
                                }
                            }
                            if (isSliding()) {
                                if (actionNo == 1) {
                                    switch (lastAction) {
                                        case 2:
                                            velocityX = -(tileMap.cellWidth / 4) << 10;
                                            velocityY = -(tileMap.cellHeight / 8) << 10;
                                            break held;
                                        case 3:
                                            velocityX = tileMap.cellWidth / 4 << 10;
                                            velocityY = -(tileMap.cellHeight / 8) << 10;
                                            break held;
                                        default:
                                            break;
                                    }
                                } else if (actionNo == 11) {
                                    switch (lastAction) {
                                        case 2:
                                            velocityX = -(tileMap.cellWidth / 2) << 10;
                                            velocityY = -(tileMap.cellHeight / 4) << 10;
                                            break held;
                                        case 3:
                                            velocityX = tileMap.cellWidth / 2 << 10;
                                            velocityY = -(tileMap.cellHeight / 4) << 10;
                                            break held;
                                        default:
                                            break;
                                    }
                                }
                            }
                            lastAction = -1;
                            if (subState == 6) {
                                subState = 0;
                            }
                            velocityY = -8192;
                            if (actionNo == 1 && direction == 1 || actionNo == 11) {
                                break;
                            }
                            setAction(1, 1);
                            break;
                        }
                        case 8: {
                            if (actionNo >= 15 && actionNo <= 23 || actionNo == 8 || isPushedByTile(2)) {
                                break;
                            }
                            if (actionNo == 11 && direction == 2) {
                                long now = Clock.now();
                                currentTime = now;
                                lastTapTime = now;
                                if (subState != 6) {
                                    break;
                                }
                            }
                            if (isSliding() && (notHeading(0, 1) || direction != 2 || actionNo != 1 && actionNo != 11)) {
                                if (lastTile == 4) {
                                    if (isOnTile(2)) {
                                        lastAction = -1;
                                        subState = 0;
                                        break;
                                    }
                                    if (isOnTile(1)) {
                                        lastAction = -1;
                                        subState = 0;
                                    } else if (isOnTile(Integer.MIN_VALUE)) {
                                        lastAction = 0;
                                    } else if (isOnTile(0)) {
                                        lastAction = 1;
                                    }
                                }
                                if (actionNo == 11) {
                                    if (direction != 2) {
                                        setAction(11, 2);
                                    }
                                } else if (direction != 2 || actionNo != 1) {
                                    setAction(1, 2);
                                }
                            }
                            if (isSliding()) {
                                if (actionNo == 1) {
                                    switch (lastAction) {
                                        case 0:
                                            velocityX = tileMap.cellWidth / 4 << 10;
                                            velocityY = tileMap.cellHeight / 8 << 10;
                                            break held;
                                        case 1:
                                            velocityX = -(tileMap.cellWidth / 4) << 10;
                                            velocityY = tileMap.cellHeight / 8 << 10;
                                            break held;
                                        default:
                                            break;
                                    }
                                } else if (actionNo == 11) {
                                    switch (lastAction) {
                                        case 0:
                                            velocityX = tileMap.cellWidth / 2 << 10;
                                            velocityY = tileMap.cellHeight / 4 << 10;
                                            break held;
                                        case 1:
                                            velocityX = -(tileMap.cellWidth / 2) << 10;
                                            velocityY = tileMap.cellHeight / 4 << 10;
                                            break held;
                                        default:
                                            break;
                                    }
                                }
                            }
                            lastAction = -1;
                            if (subState == 6) {
                                subState = 0;
                            }
                            velocityY = 8192;
                            if (actionNo == 1 && direction == 2 || actionNo == 11) {
                                break;
                            }
                            setAction(1, 2);
                            break;
                        }
                        // Held action key. From idle, walking or action 27 it starts action 2 when
                        // none of skills 14 to 16 is castable, otherwise action 12, and the key is
                        // cleared for action 2 only.
                        case 16:
                            resetIdle();
                            if (actionNo == 0 || actionNo == 1 || actionNo == 27) {
                                if (!canCastSkill(16) && !canCastSkill(15) && !canCastSkill(14)) {
                                    if (actionNo != 2) {
                                        setAction(2, direction);
                                        keys.clearKey();
                                        break;
                                    }
                                } else if (actionNo != 12) {
                                    setAction(12, direction);
                                }
                            }
                            // In action 12, once hasEnoughHits reports three held passes, the hero
                            // enters action 8 and pays the highest castable of skills 16, 15 and
                            // 14.
                            if (actionNo == 12) {
                                hitCount++;
                                if (hasEnoughHits()) {
                                    if (canCastSkill(16)) {
                                        setAction(8, direction);
                                        spirit -= spiritCost[16];
                                        break;
                                    }
                                    if (canCastSkill(15)) {
                                        setAction(8, direction);
                                        spirit -= spiritCost[15];
                                        break;
                                    }
                                    if (canCastSkill(14)) {
                                        setAction(8, direction);
                                        spirit -= spiritCost[14];
                                    }
                                }
                                break;
                            }
                            // In action 8 each held pass adds one rage point, up to 16.
                            if (actionNo == 8) {
                                rage++;
                                if (rage > 16) {
                                    rage = 16;
                                }
                                break;
                            }
                            // In action 13, after three held passes, the first castable of skills
                            // 7, 6, 5 queues combo step 5 and enters action 14; spirit for these
                            // is paid later in finishCharge. If none is castable, message 0
                            // appears when a learned tier lacks spirit.
                            if (actionNo == 13) {
                                hitCount++;
                                if (hasEnoughHits()) {
                                    if (canCastSkill(7)) {
                                        pendingAction = 5;
                                        setAction(14, direction);
                                        break;
                                    }
                                    if (canCastSkill(6)) {
                                        pendingAction = 5;
                                        setAction(14, direction);
                                        break;
                                    }
                                    if (canCastSkill(5)) {
                                        pendingAction = 5;
                                        setAction(14, direction);
                                        break;
                                    }
                                    if (lacksSpirit(7)) {
                                        showPopup(messages[0], 15, 13952711, false);
                                        break;
                                    }
                                    if (lacksSpirit(6)) {
                                        showPopup(messages[0], 15, 13952711, false);
                                        break;
                                    }
                                    if (lacksSpirit(5)) {
                                        showPopup(messages[0], 15, 13952711, false);
                                    }
                                }
                            }
                            break;
                        case 1024:
                            // The condition reduces to actionNo being 0 or 1, so action 9 only
                            // starts from idle or walking; it pays skill 25 or 24, whichever tier
                            // counts, and update moves it against the facing.
                            if (actionNo >= 15 && actionNo <= 23 || actionNo == 9 || actionNo != 0 && actionNo != 1) {
                                break;
                            }
                            resetIdle();
                            if (canCastSkill(25)) {
                                setAction(9, direction);
                                spirit -= spiritCost[25];
                                break;
                            }
                            if (canCastSkill(24)) {
                                setAction(9, direction);
                                spirit -= spiritCost[24];
                                break;
                            }
                            if (lacksSpirit(25)) {
                                showPopup(messages[0], 15, 13952711, false);
                                break;
                            }
                            if (lacksSpirit(24)) {
                                showPopup(messages[0], 15, 13952711, false);
                            }
                            break;
                        case 8192:
                            break;
                        // With no key held, a walk returns to idle once its animation loop
                        // finishes.
                        default:
                            if (actionNo == 1 && isAnimationDone()) {
                                setAction(0, direction);
                            }
                            break;
                    }
                }
            }
        }
        // Post-decrement: stats are rebuilt on the frame the timer is read as 0 and becomes -1, so
        // applyBuffBonus no longer sees it above 0; later frames keep it negative and never
        // rebuild again.
        if (defenceBuffTimer-- == 0) {
            recalcAllStats(false);
        }
    }

    /**
     * Adds amount up to maxHealth; does nothing for a hero with no health or for an amount of 0 or
     * less.
     */
    public final void heal(int amount) {
        if (health > 0 && amount > 0) {
            if (health + amount > maxHealth) {
                health = maxHealth;
                return;
            }
            health += amount;
        }
    }

    /**
     * Used by actions 18 and 33, whose step need not follow the facing: resolves one axis only,
     * vertical before horizontal, chosen by the sign of the step.
     */
    private void moveByInput() {
        if (stepY < 0) {
            moveUp();
            return;
        }
        if (stepY > 0) {
            moveDown();
            return;
        }
        if (stepX < 0) {
            moveLeft();
            return;
        }
        if (stepX > 0) {
            moveRight();
        }
    }

    /**
     * Second per-frame pass, after think(). Advances the animation, applies frame-specific pushes
     * and spawns, copies velocity into stepX and stepY, lets the move methods clip that step
     * against tiles or start a slide on diagonal tiles, resolves straight steps against movable
     * sprites, then commits the position and moves the shadow. Nothing happens while
     * Clock.isPaused().
     */
    public final void update() {
        if (Clock.isPaused()) {
            return;
        }
        advanceFrame();
        // Pushes are tied to animation frames, e.g. action 5 passes 32768 to setSpeedFrom only on
        // frame 3; none apply in the slide state.
        if (!isSliding()) {
            switch (actionNo) {
                case 2:
                    switch (frame) {
                        case 1:
                            setSpeedFrom(this, 5120);
                            break;
                        default:
                            break;
                    }
                    break;
                case 3:
                    switch (frame) {
                        case 1:
                            setSpeedFrom(this, 5120);
                            break;
                        default:
                            break;
                    }
                    break;
                case 4:
                    switch (frame) {
                        case 2:
                            setSpeedFrom(this, 15360);
                            break;
                        default:
                            break;
                    }
                    break;
                case 5:
                    switch (frame) {
                        case 3:
                            setSpeedFrom(this, 32768);
                            break;
                        default:
                            break;
                    }
                    break;
                // Action 6 speed depends on the learned tier: 16384 with skill 3, otherwise 9830
                // with skill 2. Action 9 below uses the same values negated.
                case 6:
                    if (learned[3]) {
                        setSpeedFrom(this, 16384);
                        break;
                    }
                    if (learned[2]) {
                        setSpeedFrom(this, 9830);
                    }
                    break;
                case 9:
                    if (learned[25]) {
                        setSpeedFrom(this, -16384);
                        break;
                    }
                    if (learned[24]) {
                        setSpeedFrom(this, -9830);
                    }
                    break;
                case 11:
                    setSpeedFrom(this, 12288);
                    break;
                // Actions 18 and 33 spawn projectile 9 on frame 4, unless the hero stands on tile
                // code 8.
                case 18:
                case 33:
                    if (frame == 4 && !stage.tileMap.hasTileCode(posX, posY, 8)) {
                        obtainProjectile(9, 26, posX, posY);
                    }
                    break;
                // Action 20 moves 8 pixels a frame after frame 0 and spawns projectile 9 on its
                // last frame unless on tile code 8.
                case 20:
                    if (frame != 0) {
                        setSpeedFrom(this, 8192);
                        if (frame == spriteSet.frameCount(index) - 1 && !stage.tileMap.hasTileCode(posX, posY, 8)) {
                            obtainProjectile(9, 26, posX, posY);
                        }
                    }
                    break;
                // Action 21 moves 12 pixels a frame except on its first and last frames; its
                // projectile appears three frames before the end, 10 pixels (10240) up when facing
                // left and down when facing right.
                case 21:
                    if (frame != 0) {
                        if (frame < spriteSet.frameCount(index) - 1) {
                            setSpeedFrom(this, 12288);
                        }
                        if (frame == spriteSet.frameCount(index) - 3 && !stage.tileMap.hasTileCode(posX, posY, 8)) {
                            int y = posY;
                            if (direction == Integer.MIN_VALUE) {
                                y = posY - 10240;
                            } else if (direction == 0) {
                                y = posY + 10240;
                            }
                            obtainProjectile(9, 26, posX, y);
                        }
                    }
                    break;
                // Action 22 fires a direction-specific projectile on frame 3; -2147483627 is 21
                // with the sign bit set, the same bit the left direction carries. The upward one
                // gets priority -1.
                case 22:
                    switch (frame) {
                        case 3:
                            switch (direction) {
                                case Integer.MIN_VALUE:
                                    obtainProjectile(-2147483627, 26, posX, posY);
                                    break;
                                case 0:
                                    obtainProjectile(21, 26, posX, posY);
                                    break;
                                case 1:
                                    obtainProjectile(23, 26, posX, posY).priority = -1;
                                    break;
                                case 2:
                                    obtainProjectile(22, 26, posX, posY);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                    // Action 22 moves 8 pixels a frame except on frame 1 and its last four frames.
                    if (frame <= spriteSet.frameCount(index) - 5 && frame != 1) {
                        setSpeedFrom(this, 8192);
                    }
                    break;
                case 29:
                    setSpeedFrom(this, -1024);
                    break;
                default:
                    break;
            }
        }
        // stepX and stepY hold this frame's intended move; the move and collide calls shrink them
        // before they are added to the position.
        stepX = velocityX;
        stepY = velocityY;
        // Riding skips all movement here. Otherwise the facing picks the path: action 9 moves
        // against the facing, actions 18 and 33 use moveByInput, the slide state moves along the
        // facing and calls stopAtWall when blocked, and other actions probe diagonal tiles first.
        if (!isRiding()) {
            switch (direction) {
                case Integer.MIN_VALUE:
                    if (actionNo == 9) {
                        moveRight();
                        break;
                    }
                    if (actionNo != 18 && actionNo != 33) {
                        if (isSliding()) {
                            if (!moveLeft()) {
                                stopAtWall();
                            }
                            break;
                        }
                        boolean slid;
                        // Probes up to three cells leftward in the row of the box top for tile
                        // code 2, or in the bottom row for code 5. The target follows a 2:1
                        // diagonal: each pixel the box sits inside its row shifts the allowed x by
                        // two. When that target is no farther than the planned step (delta at
                        // least stepX, both negative), the step is replaced and the slide starts
                        // with lastAction 3 or 0.
                        leftSlope: {
                            if (stepX <= 0) {
                                int tileW = tileMap.cellWidth;
                                int tileH = tileMap.cellHeight;
                                int col = ((posX + stepX >> 10) + boxLeft) / tileW * tileW;
                                int top = (posY + stepY >> 10) + boxTop;
                                int topRow = ((posY + stepY >> 10) + boxTop) / tileH * tileH;
                                int bottom = (posY + stepY >> 10) + boxBottom;
                                int bottomRow = ((posY + stepY >> 10) + boxBottom) / tileH * tileH;
                                int[] hit = {0, 0};
                                for (int x = col; x >= col - tileW * 2; x -= tileW) {
                                    int found;
                                    if ((found = tileMap.tileAt(x, topRow)) != 0) {
                                        hit[0] = found;
                                        hit[1] = x;
                                        break;
                                    }
                                }
                                int tile = hit[0];
                                if (tile == 2) {
                                    int delta = hit[1] + tileW * 3 - (top - topRow << 1) - ((posX >> 10) + boxLeft) << 10;
                                    if (delta >= stepX) {
                                        stepX = delta;
                                        lastAction = 3;
                                        if (!isSliding()) {
                                            subState = 6;
                                        }
                                        slid = true;
                                    } else {
                                        slid = false;
                                    }
                                } else if (tile == 5 || tile == 0 || tile == 4) {
                                    for (int x = col; x >= col - tileW * 2; x -= tileW) {
                                        int found;
                                        if ((found = tileMap.tileAt(x, bottomRow)) == 5) {
                                            hit[0] = found;
                                            hit[1] = x;
                                            int delta = hit[1] + tileW * 3 - (tileW * 2 - (bottom - bottomRow << 1))
                                                    - ((posX >> 10) + boxLeft) << 10;
                                            if (delta >= stepX) {
                                                stepX = delta;
                                                lastAction = 0;
                                                if (!isSliding()) {
                                                    subState = 6;
                                                }
                                                slid = true;
                                                break leftSlope;
                                            }
                                            break;
                                        }
                                    }
                                    slid = false;
                                } else {
                                    slid = false;
                                }
                            } else {
                                slid = false;
                            }
                        }
                        // No diagonal: an enemy in the way is resolved first and stops a run, then
                        // the tile collision of moveLeft clips the step.
                        if (!slid) {
                            if (collidesWithEnemy()) {
                                if (actionNo == 11) {
                                    setAction(0, direction);
                                }
                                moveRight();
                            }
                            moveLeft();
                        }
                        break;
                    }
                    // Actions 18 and 33 move by the sign of the step rather than the facing.
                    moveByInput();
                    break;
                case 0:
                    if (actionNo == 9) {
                        moveLeft();
                        break;
                    }
                    if (actionNo != 18 && actionNo != 33) {
                        if (isSliding()) {
                            if (!moveRight()) {
                                stopAtWall();
                            }
                            break;
                        }
                        boolean slid;
                        // The right side mirrors this with code 3 in the top row and 6 in the
                        // bottom row, with one difference: a target beyond the planned step starts
                        // a slide without clipping only while running, and otherwise the hero just
                        // walks.
                        rightSlope: {
                            if (stepX >= 0) {
                                int tileW = tileMap.cellWidth;
                                int tileH = tileMap.cellHeight;
                                int col = ((posX + stepX >> 10) + boxRight) / tileW * tileW;
                                int top = (posY + stepY >> 10) + boxTop;
                                int topRow = ((posY + stepY >> 10) + boxTop) / tileH * tileH;
                                int bottom = (posY + stepY >> 10) + boxBottom;
                                int bottomRow = ((posY + stepY >> 10) + boxBottom) / tileH * tileH;
                                int[] hit = {0, 0};
                                for (int x = col; x <= col + tileW * 2; x += tileW) {
                                    int found;
                                    if ((found = tileMap.tileAt(x, topRow)) != 0) {
                                        hit[0] = found;
                                        hit[1] = x;
                                        break;
                                    }
                                }
                                int tile = hit[0];
                                if (tile == 3) {
                                    int delta = hit[1] - (tileW << 1) + (top - topRow << 1) - ((posX >> 10) + boxRight) << 10;
                                    if (delta > stepX) {
                                        if (actionNo == 11) {
                                            lastAction = 2;
                                            if (!isSliding()) {
                                                subState = 6;
                                            }
                                            slid = true;
                                        } else {
                                            slid = false;
                                        }
                                    } else {
                                        stepX = delta;
                                        lastAction = 2;
                                        if (!isSliding()) {
                                            subState = 6;
                                        }
                                        slid = true;
                                    }
                                } else if (tile == 6 || tile == 0 || tile == 4) {
                                    for (int x = col; x <= col + tileW * 2; x += tileW) {
                                        int found;
                                        if ((found = tileMap.tileAt(x, bottomRow)) == 6) {
                                            hit[0] = found;
                                            hit[1] = x;
                                            int delta = hit[1] - (tileW << 1) + (tileW * 2 - (bottom - bottomRow << 1))
                                                    - ((posX >> 10) + boxRight) << 10;
                                            if (delta > stepX) {
                                                if (actionNo == 11) {
                                                    lastAction = 1;
                                                    if (!isSliding()) {
                                                        subState = 6;
                                                    }
                                                    slid = true;
                                                    break rightSlope;
                                                }
                                                slid = false;
                                                break rightSlope;
                                            }
                                            stepX = delta;
                                            lastAction = 1;
                                            if (!isSliding()) {
                                                subState = 6;
                                            }
                                            slid = true;
                                            break rightSlope;
                                        }
                                    }
                                    slid = false;
                                } else {
                                    slid = false;
                                }
                            } else {
                                slid = false;
                            }
                        }
                        if (!slid) {
                            if (collidesWithEnemy()) {
                                if (actionNo == 11) {
                                    setAction(0, direction);
                                }
                                moveLeft();
                            }
                            moveRight();
                        }
                        break;
                    }
                    moveByInput();
                    break;
                case 1:
                    if (actionNo == 9) {
                        moveDown();
                        break;
                    }
                    if (actionNo != 18 && actionNo != 33) {
                        if (isSliding()) {
                            if (!moveUp()) {
                                stopAtWall();
                            }
                            break;
                        }
                        boolean slid;
                        // Upward probing checks the cell above the box's left edge for code 2,
                        // then the right edge for code 3, up to one row higher; the target height
                        // also depends on whether the neighbouring cell beside the diagonal holds
                        // a tile.
                        upSlope: {
                            if (stepY <= 0) {
                                int tileW = tileMap.cellWidth;
                                int tileH = tileMap.cellHeight;
                                int left = (posX + stepX >> 10) + boxLeft;
                                int leftCol = ((posX + stepX >> 10) + boxLeft) / tileW * tileW;
                                int right = (posX + stepX >> 10) + boxRight;
                                int rightCol = ((posX + stepX >> 10) + boxRight) / tileW * tileW;
                                int row = ((posY + stepY >> 10) + boxTop) / tileH * tileH;
                                int[] hit = {0, 0};
                                for (int y = row; y >= row - tileH; y -= tileH) {
                                    int found;
                                    if ((found = tileMap.tileAt(leftCol, y)) != 0) {
                                        hit[0] = found;
                                        hit[1] = y;
                                        break;
                                    }
                                }
                                int tile = hit[0];
                                if (tile == 2) {
                                    int below = hit[1] + tileH;
                                    int side = tileMap.tileAt(leftCol - tileW, below);
                                    int targetY;
                                    if (side != 0) {
                                        targetY = below + tileH - (left - leftCol) / 2;
                                    } else {
                                        targetY = below + (tileW - (left - leftCol)) / 2;
                                    }
                                    int delta = targetY - ((posY >> 10) + boxTop) << 10;
                                    if (delta >= stepY) {
                                        stepY = delta;
                                        lastAction = 3;
                                        if (!isSliding()) {
                                            subState = 6;
                                        }
                                        slid = true;
                                    } else {
                                        slid = false;
                                    }
                                } else if (tile == 3 || tile == 0 || tile == 4) {
                                    for (int y = row; y >= row - tileH; y -= tileH) {
                                        int found;
                                        if ((found = tileMap.tileAt(rightCol, y)) == 3) {
                                            hit[0] = found;
                                            hit[1] = y;
                                            int below = hit[1] + tileH;
                                            int side = tileMap.tileAt(rightCol + tileW, below);
                                            int targetY;
                                            if (side != 0) {
                                                targetY = below + tileH - (tileW - (right - rightCol)) / 2;
                                            } else {
                                                targetY = below + (right - rightCol) / 2;
                                            }
                                            int delta = targetY - ((posY >> 10) + boxTop) << 10;
                                            if (delta >= stepY) {
                                                stepY = delta;
                                                lastAction = 2;
                                                if (!isSliding()) {
                                                    subState = 6;
                                                }
                                                slid = true;
                                                break upSlope;
                                            }
                                            break;
                                        }
                                    }
                                    slid = false;
                                } else {
                                    slid = false;
                                }
                            } else {
                                slid = false;
                            }
                        }
                        if (!slid) {
                            if (collidesWithEnemy()) {
                                if (actionNo == 11) {
                                    setAction(0, direction);
                                }
                                moveDown();
                            }
                            moveUp();
                        }
                        break;
                    }
                    moveByInput();
                    break;
                case 2:
                    if (actionNo == 9) {
                        moveUp();
                        break;
                    }
                    if (actionNo != 18 && actionNo != 33) {
                        if (isSliding()) {
                            if (!moveDown()) {
                                stopAtWall();
                            }
                            break;
                        }
                        boolean slid;
                        // Downward probing is the same with code 5 on the left and 6 on the right;
                        // here the test is delta at most stepY because both are positive.
                        downSlope: {
                            if (stepY >= 0) {
                                int tileW = tileMap.cellWidth;
                                int tileH = tileMap.cellHeight;
                                int row = ((posY + stepY >> 10) + boxBottom) / tileH * tileH;
                                int left = (posX + stepX >> 10) + boxLeft;
                                int leftCol = ((posX + stepX >> 10) + boxLeft) / tileW * tileW;
                                int right = (posX + stepX >> 10) + boxRight;
                                int rightCol = ((posX + stepX >> 10) + boxRight) / tileW * tileW;
                                int[] hit = {0, 0};
                                for (int y = row; y <= row + tileH; y += tileH) {
                                    int found;
                                    if ((found = tileMap.tileAt(leftCol, y)) != 0) {
                                        hit[0] = found;
                                        hit[1] = y;
                                        break;
                                    }
                                }
                                int tile = hit[0];
                                if (tile == 5) {
                                    int above = hit[1] - tileH;
                                    int side = tileMap.tileAt(leftCol - tileW, above);
                                    int targetY;
                                    if (side != 0) {
                                        targetY = above + (left - leftCol) / 2;
                                    } else {
                                        targetY = hit[1] - (tileW - (left - leftCol)) / 2;
                                    }
                                    int delta = targetY - ((posY >> 10) + boxBottom) << 10;
                                    if (delta <= stepY) {
                                        stepY = delta;
                                        lastAction = 0;
                                        if (!isSliding()) {
                                            subState = 6;
                                        }
                                        slid = true;
                                    } else {
                                        slid = false;
                                    }
                                } else if (tile == 6 || tile == 0 || tile == 4) {
                                    for (int y = row; y <= row + tileH; y += tileH) {
                                        int found;
                                        if ((found = tileMap.tileAt(rightCol, y)) == 6) {
                                            hit[0] = found;
                                            hit[1] = y;
                                            int above = hit[1] - tileH;
                                            int side = tileMap.tileAt(rightCol + tileW, above);
                                            int targetY;
                                            if (side != 0) {
                                                targetY = above + (tileW - (right - rightCol)) / 2;
                                            } else {
                                                targetY = hit[1] - (right - rightCol) / 2;
                                            }
                                            int delta = targetY - ((posY >> 10) + boxBottom) << 10;
                                            if (delta <= stepY) {
                                                stepY = delta;
                                                lastAction = 1;
                                                if (!isSliding()) {
                                                    subState = 6;
                                                }
                                                slid = true;
                                                break downSlope;
                                            }
                                            break;
                                        }
                                    }
                                    slid = false;
                                } else {
                                    slid = false;
                                }
                            } else {
                                slid = false;
                            }
                        }
                        if (!slid) {
                            if (collidesWithEnemy()) {
                                if (actionNo == 11) {
                                    setAction(0, direction);
                                }
                                moveUp();
                            }
                            moveDown();
                        }
                        break;
                    }
                    moveByInput();
                    break;
                default:
                    break;
            }
        }
        // Only straight steps are resolved against movable sprites; a step with both axes non-zero
        // skips this.
        if (stepX != 0 || stepY != 0) {
            for (int i = 0; i < GameScene.spriteSlots.length; i++) {
                if (GameScene.spriteSlots[i] != null && GameScene.spriteSlots[i].isMovable()) {
                    if (stepY == 0 && stepX != 0) {
                        if (stepX < 0) {
                            collideLeft(GameScene.spriteSlots[i]);
                        } else if (stepX > 0) {
                            collideRight(GameScene.spriteSlots[i]);
                        }
                    } else if (stepY != 0 && stepX == 0) {
                        if (stepY < 0) {
                            collideUp(GameScene.spriteSlots[i]);
                        } else if (stepY > 0) {
                            collideDown(GameScene.spriteSlots[i]);
                        }
                    }
                }
            }
        }
        // The shadow follows the hero, and is parked at 0,0 while riding.
        posX += stepX;
        posY += stepY;
        if (!isRiding()) {
            if (shadow != null) {
                shadow.posX = posX;
                shadow.posY = posY;
            }
        } else if (shadow != null) {
            shadow.posY = 0;
            shadow.posX = 0;
        }
    }

    /**
     * True only in actions 2 to 7 and 22 when canCollide reports contact with the actor.
     */
    public final boolean hitsTarget(Actor actor) {
        switch (actionNo) {
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 22:
                if (canCollide(actor)) {
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Clamps at maxSpirit; a negative amount lowers spirit without a floor.
     */
    public final void gainSpirit(int amount) {
        spirit += amount;
        if (spirit > maxSpirit) {
            spirit = maxSpirit;
        }
    }

    /**
     * Only the highest learned of skills 16, 15 and 14 sets the threshold: 5, 10 or 16 rage. With
     * none learned it is never full.
     */
    private boolean isRageFull() {
        if (learned[16]) {
            if (rage >= 5) {
                return true;
            }
        } else if (learned[15]) {
            if (rage >= 10) {
                return true;
            }
        } else if (learned[14] && rage >= 16) {
            return true;
        }
        return false;
    }

    /**
     * Tests tile code 4 at the box corners: MIN_VALUE wants it at the top left only, 0 at the top
     * right only, 1 at both top corners, 2 at both bottom corners. The held-key slide logic uses
     * it to choose or end a diagonal.
     */
    private boolean isOnTile(int side) {
        int tileW = tileMap.cellWidth;
        int tileH = tileMap.cellHeight;
        int leftCol = ((posX >> 10) + boxLeft) / tileW * tileW;
        int rightCol = ((posX >> 10) + boxRight) / tileW * tileW;
        int bottomRow = ((posY >> 10) + boxBottom) / tileH * tileH;
        int topRow = ((posY >> 10) + boxTop) / tileH * tileH;
        switch (side) {
            case Integer.MIN_VALUE:
                if (tileMap.tileAt(leftCol, topRow) == 4 && tileMap.tileAt(rightCol, topRow) == 0) {
                    return true;
                }
                break;
            case 0:
                if (tileMap.tileAt(rightCol, topRow) == 4 && tileMap.tileAt(leftCol, topRow) == 0) {
                    return true;
                }
                break;
            case 1:
                if (tileMap.tileAt(leftCol, topRow) == 4 && tileMap.tileAt(rightCol, topRow) == 4) {
                    return true;
                }
                break;
            case 2:
                if (tileMap.tileAt(leftCol, bottomRow) == 4 && tileMap.tileAt(rightCol, bottomRow) == 4) {
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    boolean notHeading(int first, int second) {
        if (lastAction != first && lastAction != second) {
            return true;
        }
        return false;
    }

    public final boolean isAlive() {
        if (health > 0) {
            return true;
        }
        return false;
    }

    /**
     * Marks player activity so checkIdle waits another 3 seconds before the idle animation;
     * ignored while Clock.isPaused().
     */
    public final void resetIdle() {
        if (Clock.isPaused()) {
            return;
        }
        lastActionTime = Clock.now();
        recentlyActive = true;
    }

    /**
     * Draws the popup and counts popupTimer down by one per call, so the popup lasts that many
     * painted frames.
     */
    public final void paintExtra(Graphics graphics) {
        if (popupTimer > 0) {
            popupTimer--;
            if (!popupCentered) {
                String text = popupText;
                // Lines wrap by character count: perLine is 200 divided by the width of one wide
                // character, e.g. width 12 gives 16 per line, so 20 characters take 2 lines and
                // the box grows upward from y 160.
                int perLine = 200 / graphics.getFont().charWidth('你');
                int lines = (text.length() - 1) / perLine + 1;
                int height = lines * GameCanvas.fontHeight + 2;
                graphics.setColor(9871514);
                graphics.fillRect(20, 160 - height, 202, height + 2);
                graphics.setColor(4362);
                graphics.fillRect(21, 160 - height + 1, 200, height);
                for (int line = 0; line < lines; line++) {
                    if (line != lines - 1) {
                        DrawUtil.drawText(graphics, text.substring(perLine * line, perLine * line + perLine), 120,
                                160 - (lines - line - 1) * GameCanvas.fontHeight, 33, 0, popupColor);
                    } else {
                        // The last line sits at y 160 and earlier lines stack upward one font
                        // height each.
                        DrawUtil.drawText(graphics, text.substring(perLine * line), 120,
                                160 + (lines - line - 1) * GameCanvas.fontHeight, 33, 0, popupColor);
                    }
                }
                return;
            }
            // The numeric layout parses popupText with Integer.parseInt, so it needs a number;
            // non-numeric text throws NumberFormatException. Box width grows 6 pixels per
            // character.
            String text = popupText;
            int width = text.length() * 6 + 52;
            int height = GameCanvas.fontHeight + 2;
            graphics.setColor(9871514);
            graphics.fillRect(120 - width / 2, 160 - height, width, height);
            graphics.setColor(4362);
            graphics.fillRect(120 - width / 2 + 1, 160 - height + 1, width - 2, height - 2);
            GameScene.menuIcons.draw(graphics, 120 - width / 2 + 15, 160 - height + 1 + (height - 11) / 2, 73);
            GameScene.menuIcons.draw(graphics, 120 - width / 2 + 27, 160 - height + 2 + (height - 11) / 2, 80);
            DrawUtil.drawNumber(graphics, GameScene.hudIcons, 120 - width / 2 + 37, 160 - height + 1 + (height - 9) / 2,
                    Integer.parseInt(text), 9, false, true);
        }
    }

    /**
     * Returns 0 instead of the inherited conversion while Clock.isPaused().
     */
    public final int screenX(int x) {
        if (Clock.isPaused()) {
            return 0;
        }
        return super.screenX(x);
    }

    public final int screenY(int y) {
        return super.screenY(y);
    }

    /**
     * Restores the hero from the layout saveState writes, clearing timed effects first since they
     * are not saved. Bytes: 0 level, 1-3 experience, 4-11 attributes, 12-13 story, 14-17 position,
     * 18-19 play time, 24-29 two currencies, 30-33 health and spirit, 34 level index, 35-74
     * equipment, 75-410 bag, 411-480 skills, 481-522 quests, then variable-length triggers, events
     * and frame tables. Ends with recalcAllStats so derived stats match.
     */
    public final void loadState(byte[] data) {
        for (int i = 8; i <= 12; i++) {
            durations[i] = 0;
        }
        for (int i = 17; i <= 21; i++) {
            durations[i] = 0;
        }
        for (int i = 26; i <= 30; i++) {
            durations[i] = 0;
        }
        defenceBuffTimer = 0;
        level = DataReader.bytesToInt(data, 0, 1);
        expNeeded = 200;
        // expNeeded is not saved; it is recomputed from level with the same 14/10 rule levelUp
        // uses.
        for (int i = 1; i < level; i++) {
            expNeeded = expNeeded * 14 / 10;
        }
        experience = DataReader.bytesToInt(data, 1, 3);
        for (int i = 0; i < attributes.length; i++) {
            attributes[i] = DataReader.bytesToInt(data, 4 + i * 2, 2);
        }
        // Single bytes read directly from data are signed, so stored values above 127 come back
        // negative.
        storyLevel = data[12];
        storyStage = data[13];
        // The saved position is in pixels; spawnX and spawnY get it divided by 16.
        GameScene.spawnX = DataReader.bytesToInt(data, 14, 2) / 16;
        GameScene.spawnY = DataReader.bytesToInt(data, 16, 2) / 16;
        GameScreen.setPlayTime(data[18], data[19]);
        currency[0] = DataReader.bytesToInt(data, 24, 3);
        currency[1] = DataReader.bytesToInt(data, 27, 3);
        health = DataReader.bytesToInt(data, 30, 2);
        spirit = DataReader.bytesToInt(data, 32, 2);
        GameScreen.levelIndex = data[34];
        for (int i = 0; i < equippedCharms.length; i++) {
            equippedCharms[i] = DataReader.bytesToLong(data, 35 + (i << 3), 8);
        }
        for (int i = 0; i < inventory.length; i++) {
            inventory[i] = DataReader.bytesToLong(data, 75 + (i << 3), 8);
        }
        for (int i = 0; i < learned.length; i++) {
            // learned and skillLevel come from two parallel 35-byte blocks at 411 and 446.
            learned[i] = data[i + 411] != 0;
            skillLevel[i] = DataReader.bytesToInt(data, i + 446, 1);
        }
        for (int i = 0; i < quests.length; i++) {
            // Each quest is a 14-byte record: a presence flag, then ScriptAction.readFrom at the
            // next byte.
            if (data[481 + i * 14] == 0) {
                quests[i] = null;
            } else {
                quests[i] = new ScriptAction();
                quests[i].readFrom(data, 482 + i * 14);
            }
        }
        // Triggers: a count byte at 523, then three signed bytes each. The quest-event count
        // follows right after them, then two bytes per event, then the frame tables, whose
        // readFrom returns the next offset.
        byte triggerCount = data[523];
        linkedTriggers = new Vector(5);
        for (int i = 0; i < triggerCount; i++) {
            int[] trigger = new int[3];
            for (int j = 0; j < 3; j++) {
                trigger[j] = data[524 + i * 3 + j];
            }
            linkedTriggers.addElement(trigger);
        }
        int offset = 524 + data[523] * 3;
        questEvents = new Vector();
        byte eventCount = data[offset];
        offset++;
        for (int i = 0; i < eventCount; i++) {
            int[] event = new int[2];
            for (int j = 0; j < 2; j++) {
                event[j] = data[offset + (i << 1) + j];
            }
            questEvents.addElement(event);
        }
        int pos = offset + (eventCount << 1);
        byte tableCount = data[pos];
        pos++;
        TaskScript.savedStates = new Vector(3);
        for (int i = 0; i < tableCount; i++) {
            FrameTable frameTable = new FrameTable();
            pos = frameTable.readFrom(data, pos);
            TaskScript.savedStates.addElement(frameTable);
        }
        recalcAllStats(false);
    }

    /**
     * Serialises the hero into a new 3072-byte buffer, multi-byte values low byte first, at the
     * offsets loadState reads. Position is stored in pixels (posX >> 10) in two bytes.
     * TaskScript.savedStates is refreshed from the current level via saveActorEntries before being
     * written.
     */
    public final byte[] saveState() {
        byte[] data = new byte[3072];
        data[0] = (byte) level;
        for (int i = 0; i < 3; i++) {
            data[i + 1] = (byte) (experience >> (i << 3));
        }
        for (int i = 0; i < attributes.length; i++) {
            for (int j = 0; j < 2; j++) {
                data[j + 4 + (i << 1)] = (byte) (attributes[i] >> (j << 3));
            }
        }
        data[12] = (byte) storyLevel;
        data[13] = (byte) storyStage;
        for (int i = 0; i < 2; i++) {
            data[i + 14] = (byte) (posX >> 10 >> (i << 3));
            data[i + 16] = (byte) (posY >> 10 >> (i << 3));
        }
        GameScreen.updatePlayTime();
        data[18] = (byte) GameScreen.getPlayHours();
        data[19] = (byte) GameScreen.getPlayMinutes();
        for (int i = 0; i < 3; i++) {
            data[i + 24] = (byte) (currency[0] >> (i << 3));
        }
        for (int i = 0; i < 3; i++) {
            data[i + 27] = (byte) (currency[1] >> (i << 3));
        }
        // Side effect on the live hero: health and spirit are refilled to their maximums when
        // saving at 0 health or below, so the save never holds a dead hero.
        if (health <= 0) {
            health = maxHealth;
            spirit = maxSpirit;
        }
        for (int i = 0; i < 2; i++) {
            data[i + 30] = (byte) (health >> (i << 3));
        }
        for (int i = 0; i < 2; i++) {
            data[i + 32] = (byte) (spirit >> (i << 3));
        }
        data[34] = (byte) GameScreen.levelIndex;
        for (int i = 0; i < equippedCharms.length; i++) {
            for (int j = 0; j < 8; j++) {
                // Each long is written as its eight bytes, lowest first.
                data[j + 35 + (i << 3)] = (byte) (int) (equippedCharms[i] >> (j << 3));
            }
        }
        for (int i = 0; i < inventory.length; i++) {
            for (int j = 0; j < 8; j++) {
                data[j + 75 + (i << 3)] = (byte) (int) (inventory[i] >> (j << 3));
            }
        }
        for (int i = 0; i < learned.length; i++) {
            data[i + 411] = learned[i] ? (byte) 1 : (byte) 0;
            data[i + 446] = (byte) skillLevel[i];
        }
        for (int i = 0; i < quests.length; i++) {
            if (quests[i] != null) {
                data[481 + i * 14] = 1;
                ScriptAction scriptAction = quests[i];
                int base = 482 + i * 14;
                data[base] = (byte) scriptAction.type;
                // Kill-count quests copy their live counter into params[0], so the progress is
                // carried in the params bytes.
                if (scriptAction.isKillCountQuest()) {
                    scriptAction.params[0] = scriptAction.counter;
                }
                data[base + 1] = (byte) scriptAction.giverTask;
                data[base + 2] = (byte) scriptAction.giverSlot;
                data[base + 3] = (byte) scriptAction.giverScript;
                data[base + 4] = scriptAction.done ? (byte) 1 : (byte) 0;
                for (int j = 0; j < scriptAction.params.length; j++) {
                    data[base + 5 + j] = (byte) scriptAction.params[j];
                }
            } else {
                data[481 + i * 14] = 0;
            }
        }
        // The trigger and event counts are single bytes and are read back signed.
        data[523] = (byte) linkedTriggers.size();
        for (int i = 0; i < linkedTriggers.size(); i++) {
            int[] trigger = (int[]) linkedTriggers.elementAt(i);
            for (int j = 0; j < 3; j++) {
                data[524 + i * 3 + j] = (byte) trigger[j];
            }
        }
        int offset = 524 + data[523] * 3;
        data[offset] = (byte) questEvents.size();
        offset++;
        for (int i = 0; i < questEvents.size(); i++) {
            int[] event = (int[]) questEvents.elementAt(i);
            for (int j = 0; j < 2; j++) {
                data[offset + (i << 1) + j] = (byte) event[j];
            }
        }
        int pos = offset + (questEvents.size() << 1);
        GameScene.taskScript.saveActorEntries(GameScreen.levelIndex);
        data[pos] = (byte) TaskScript.savedStates.size();
        pos++;
        for (int i = 0; i < TaskScript.savedStates.size(); i++) {
            FrameTable frameTable = (FrameTable) TaskScript.savedStates.elementAt(i);
            // Each frame table takes a 2-byte header plus 2 bytes per pair, e.g. 3 pairs take 8
            // bytes; next is computed before the writes.
            int next = pos + 2 + (frameTable.pairs.length << 1);
            data[pos] = (byte) frameTable.type;
            data[pos + 1] = (byte) frameTable.pairs.length;
            for (int j = 0; j < frameTable.pairs.length; j++) {
                for (int k = 0; k < 2; k++) {
                    data[pos + 2 + (j << 1) + k] = (byte) frameTable.pairs[j][k];
                }
            }
            pos = next;
        }
        return data;
    }

    /**
     * Registers a touching sprite. Ignored while Clock.isLocked(), and under script control
     * outside boss tasks. With no contact, an Enemy sets subState 1 and stops actions other than
     * idle, walking, 8 and 14; a Unit sets subState 2, or in the slide state only sets
     * waitingForTarget so the slide continues. A repeat call from the current Unit contact asserts
     * the same states again.
     */
    public final void setContact(Actor target) {
        if (Clock.isLocked()) {
            return;
        }
        if (isControlled() && !GameScene.isBossTask()) {
            return;
        }
        if (contact == null) {
            contact = target;
            if (target instanceof Enemy) {
                subState = 1;
                if (actionNo != 0 && actionNo != 1 && actionNo != 8 && actionNo != 14) {
                    setAction(0, direction);
                    return;
                }
            } else if (target instanceof Unit) {
                if (subState == 6) {
                    waitingForTarget = true;
                    return;
                }
                subState = 2;
                return;
            }
        } else if (target == contact && target instanceof Unit) {
            if (subState == 6) {
                waitingForTarget = true;
                return;
            }
            if (subState != 2) {
                subState = 2;
            }
        }
    }

    /**
     * Only the current contact can clear itself; subState returns to 0 even if it was the slide
     * state. Ignored while Clock.isPaused().
     */
    public final void clearContact(Actor actor) {
        if (Clock.isPaused()) {
            return;
        }
        if (actor == contact) {
            subState = 0;
            waitingForTarget = false;
            contact = null;
        }
    }

    /**
     * Save-point mode: the action key opens the save screen while subState is 5.
     */
    public final void enterSavePoint() {
        subState = 5;
    }

    public final void leaveSavePoint() {
        subState = 0;
    }

    /**
     * Moves the bag item into its equipment slot, putting any item already there into the same bag
     * slot, so no free slot is needed. Stats are not rebuilt here.
     */
    public final void equipFromBag(int slot) {
        int charmSlot = Clock.slotOf(extractField(0, inventory[slot]));
        if (equippedCharms[charmSlot] != 0L) {
            long previous = equippedCharms[charmSlot];
            equippedCharms[charmSlot] = inventory[slot];
            inventory[slot] = previous;
            return;
        }
        equippedCharms[charmSlot] = inventory[slot];
        inventory[slot] = 0L;
    }

    /**
     * Moves the equipped item into the first empty bag slot and clears the equipment slot; stats
     * are not rebuilt here.
     */
    public final void unequip(int charmSlot) {
        for (int i = 0; i < inventory.length; i++) {
            if (inventory[i] == 0L) {
                inventory[i] = equippedCharms[charmSlot];
                break;
            }
        }
        equippedCharms[charmSlot] = 0L;
    }

    /**
     * Recomputes equipTotals from zero: slot 0 gives attack (itemStat 0) and knockback (itemStat
     * 4), slots 1 to 4 add health (3), defence (1) and luck (2). While Clock.isLocked() it returns
     * before clearing, leaving the old totals.
     */
    private void computeEquipStats() {
        if (Clock.isLocked()) {
            return;
        }
        equipTotals[0] = 0;
        equipTotals[1] = 0;
        equipTotals[2] = 0;
        equipTotals[3] = 0;
        equipTotals[4] = 0;
        if (equippedCharms[0] != 0L) {
            equipTotals[0] += itemStat(0, equippedCharms[0]);
            equipTotals[4] += itemStat(4, equippedCharms[0]);
        }
        for (int i = 1; i < 5; i++) {
            if (equippedCharms[i] != 0L) {
                equipTotals[3] += itemStat(3, equippedCharms[i]);
                equipTotals[1] += itemStat(1, equippedCharms[i]);
                equipTotals[2] += itemStat(2, equippedCharms[i]);
            }
        }
    }

    /**
     * One stat of one packed item: a base value from Clock by item id plus field 4, plus gem
     * bonuses for stats 0, 1 and 4. Stat 3 weights field 4 by ten, e.g. base 50 with field 4 at 3
     * gives 80.
     */
    public final int itemStat(int stat, long item) {
        int itemId = extractField(0, item);
        switch (stat) {
            case 0:
                return Clock.primaryStat(itemId) + extractField(4, item) + gemBonus(0, item);
            case 1:
                return Clock.secondaryStat(itemId) + extractField(4, item) + gemBonus(1, item);
            case 2:
                return Clock.tertiaryStat(itemId) + extractField(4, item);
            case 3:
                return Clock.primaryStat(itemId) + extractField(4, item) * 10;
            case 4:
                return Clock.tertiaryStat(itemId) + extractField(4, item) + gemBonus(2, item);
            default:
                return 0;
        }
    }

    /**
     * Picks one socketed gem of the slot 0 item by weight gemInfo(2, gem) and returns its
     * gemInfo(0), or -1. Favourable rolls use DrawUtil.random(min(total, 100)), others
     * random(max(total, 100)). With weights 30 and 20, a roll of 35 passes the first sum 30 and
     * stops at 50, the second gem; an unfavourable roll above 50 selects none.
     */
    public final int rollGemEffect(boolean favorable) {
        long charm;
        if ((charm = equippedCharms[0]) == -1L) {
            return -1;
        }
        int[] gems = new int[3];
        gems[0] = extractField(6, charm);
        gems[1] = extractField(7, charm);
        gems[2] = extractField(8, charm);
        int total = 0;
        for (int i = 0; i < 3; i++) {
            if (gems[i] != 0) {
                total += Clock.gemInfo(2, gems[i]);
            }
        }
        int roll;
        if (favorable) {
            roll = DrawUtil.random(Math.min(total, 100));
        } else {
            roll = DrawUtil.random(Math.max(total, 100));
        }
        int sum = 0;
        for (int i = 0; i < 3; i++) {
            if (gems[i] != 0) {
                sum += Clock.gemInfo(2, gems[i]);
                if (roll <= sum) {
                    return Clock.gemInfo(0, gems[i]);
                }
            }
        }
        return -1;
    }

    /**
     * Chance is 20 for kind 1 or 30 for kinds 2 and 3, minus luck/10, and succeeds when it is at
     * least the roll, so more luck lowers it; e.g. luck 50 with kind 2 gives 25. Other kinds use
     * chance 0.
     */
    public final boolean rollLuck(int kind) {
        int chance = 0;
        int roll = DrawUtil.random(100);
        switch (kind) {
            case 1:
                chance = 20 - luck / 10;
                break;
            case 2:
                chance = 30 - luck / 10;
                break;
            case 3:
                chance = 30 - luck / 10;
                break;
            default:
                break;
        }
        if (chance >= roll) {
            return true;
        }
        return false;
    }

    /**
     * Sums gemInfo(2) of the first gemCount sockets (field 5, 0 to 3) whose gemInfo(1) type is 1,
     * 2 or 3 for stat 0, 1 or 2.
     */
    private int gemBonus(int stat, long item) {
        int gemCount = extractField(5, item);
        int[] gems = new int[3];
        gems[0] = extractField(6, item);
        gems[1] = extractField(7, item);
        gems[2] = extractField(8, item);
        int bonus = 0;
        switch (stat) {
            case 0:
                for (int i = 0; i < gemCount; i++) {
                    if (Clock.gemInfo(1, gems[i]) == 1) {
                        bonus += Clock.gemInfo(2, gems[i]);
                    }
                }
                break;
            case 1:
                for (int i = 0; i < gemCount; i++) {
                    if (Clock.gemInfo(1, gems[i]) == 2) {
                        bonus += Clock.gemInfo(2, gems[i]);
                    }
                }
                break;
            case 2:
                for (int i = 0; i < gemCount; i++) {
                    if (Clock.gemInfo(1, gems[i]) == 3) {
                        bonus += Clock.gemInfo(2, gems[i]);
                    }
                }
                break;
            default:
                break;
        }
        return bonus;
    }

    /**
     * Fills bonusMods with the change equipping item would make: its stats minus those of the item
     * in its slot, or its full stats when the slot is empty. Percentage effects are applied to
     * these deltas: 5% per level of skill 4 and the highest active attack buff on attack, 5% per
     * level of skill 22 on health and defence.
     */
    public final void previewEquip(long item) {
        int charmSlot = Clock.slotOf(extractField(0, item));
        for (int i = 0; i < bonusMods.length; i++) {
            bonusMods[i] = 0;
        }
        switch (charmSlot) {
            case 0:
                if (equippedCharms[0] == 0L) {
                    bonusMods[2] = itemStat(0, item);
                    bonusMods[4] = itemStat(4, item);
                    break;
                }
                bonusMods[2] = itemStat(0, item) - itemStat(0, equippedCharms[0]);
                bonusMods[4] = itemStat(4, item) - itemStat(4, equippedCharms[0]);
                break;
            default:
                if (equippedCharms[charmSlot] == 0L) {
                    bonusMods[3] = itemStat(1, item);
                    bonusMods[6] = itemStat(2, item);
                    bonusMods[0] = itemStat(3, item);
                    break;
                }
                bonusMods[3] = itemStat(1, item) - itemStat(1, equippedCharms[charmSlot]);
                bonusMods[6] = itemStat(2, item) - itemStat(2, equippedCharms[charmSlot]);
                bonusMods[0] = itemStat(3, item) - itemStat(3, equippedCharms[charmSlot]);
                break;
        }
        // E.g. an attack delta of 40 with skill 4 at level 2 becomes 44, then 57 while
        // durations[10] runs.
        bonusMods[2] += bonusMods[2] * skillLevel[4] * 5 / 100;
        if (durations[12] > 0) {
            bonusMods[2] += bonusMods[2] * 5 / 10;
        } else if (durations[11] > 0) {
            bonusMods[2] += (bonusMods[2] << 2) / 10;
        } else if (durations[10] > 0) {
            bonusMods[2] += bonusMods[2] * 3 / 10;
        } else if (durations[9] > 0) {
            bonusMods[2] += (bonusMods[2] << 1) / 10;
        } else if (durations[8] > 0) {
            bonusMods[2] += bonusMods[2] / 10;
        }
        bonusMods[0] += bonusMods[0] * skillLevel[22] * 5 / 100;
        bonusMods[3] += bonusMods[3] * skillLevel[22] * 5 / 100;
    }

    /**
     * Same as previewEquip with the slot's item taken off: its stats enter bonusMods negated. An
     * empty slot leaves every entry at 0.
     */
    public final void previewUnequip(int charmSlot) {
        long item = equippedCharms[charmSlot];
        for (int i = 0; i < bonusMods.length; i++) {
            bonusMods[i] = 0;
        }
        if (item == 0L) {
            return;
        }
        switch (charmSlot) {
            case 0:
                bonusMods[2] = -itemStat(0, item);
                bonusMods[4] = -itemStat(4, item);
                break;
            default:
                bonusMods[3] = -itemStat(1, item);
                bonusMods[6] = -itemStat(2, item);
                bonusMods[0] = -itemStat(3, item);
                break;
        }
        bonusMods[2] += bonusMods[2] * skillLevel[4] * 5 / 100;
        if (durations[12] > 0) {
            bonusMods[2] += bonusMods[2] * 5 / 10;
        } else if (durations[11] > 0) {
            bonusMods[2] += (bonusMods[2] << 2) / 10;
        } else if (durations[10] > 0) {
            bonusMods[2] += bonusMods[2] * 3 / 10;
        } else if (durations[9] > 0) {
            bonusMods[2] += (bonusMods[2] << 1) / 10;
        } else if (durations[8] > 0) {
            bonusMods[2] += bonusMods[2] / 10;
        }
        bonusMods[0] += bonusMods[0] * skillLevel[22] * 5 / 100;
        bonusMods[3] += bonusMods[3] * skillLevel[22] * 5 / 100;
    }

    // Unpacks one bit field of a packed inventory entry.
    public final int extractField(int field, long item) {
        // Layout from bit 0: count in bits 0-7 (field 1), item id 8-15 (field 0), category 16-17
        // (field 2), type code 18-25 (field 3), field 4 in bits 26-31 where addEquipment stores
        // quality, socket count 32-33 (field 5), gem ids 34-41, 42-49 and 50-57 (fields 6 to 8).
        // Unknown fields print a message and return 0.
        switch (field) {
            case 0:
                return (int) (item >> 8 & 0xffL);
            case 1:
                return (int) (item & 0xffL);
            case 2:
                return (int) (item >> 16 & 3L);
            case 3:
                return (int) (item >> 18 & 0xffL);
            case 4:
                return (int) (item >> 26 & 0x3fL);
            case 5:
                return (int) (item >> 32 & 3L);
            case 6:
                return (int) (item >> 34 & 0xffL);
            case 7:
                return (int) (item >> 42 & 0xffL);
            case 8:
                return (int) (item >> 50 & 0xffL);
            default:
                System.out.println("提取包裹信息参数不正确");
                return 0;
        }
    }

    /**
     * Sums the counts of bag entries with this category and id; an empty slot reads as category 0,
     * id 0, count 0, so it adds nothing.
     */
    public final int countItems(int category, int itemId) {
        int total = 0;
        for (int i = 0; i < 42; i++) {
            if (extractField(2, inventory[i]) == category && extractField(0, inventory[i]) == itemId) {
                total += extractField(1, inventory[i]);
            }
        }
        return total;
    }

    /**
     * Same as countItems, plus one for the matching equipped item when category is 1.
     */
    public final int countItemsOwned(int category, int itemId) {
        int total = 0;
        for (int i = 0; i < 42; i++) {
            if (extractField(2, inventory[i]) == category && extractField(0, inventory[i]) == itemId) {
                total += extractField(1, inventory[i]);
            }
        }
        int charmSlot = Clock.slotOf(itemId);
        if (equippedCharms[charmSlot] != 0L && 1 == category && extractField(0, equippedCharms[charmSlot]) == itemId) {
            total++;
        }
        return total;
    }

    /**
     * Adds goods (category 3) in stacks of at most 99: existing stacks are topped up first, then
     * empty slots take up to 99 each; e.g. 150 new goods fill one slot with 99 and the next with
     * 51. The type code field is set to the item id. Anything left when no empty slot remains is
     * not stored, and quest counts are refreshed by the caller addItem.
     */
    private void addGoods(int itemId, int count) {
        if (countItems(3, itemId) != 0) {
            for (int i = 0; i < inventory.length; i++) {
                if (extractField(2, inventory[i]) == 3 && extractField(0, inventory[i]) == itemId) {
                    if (extractField(1, inventory[i]) + count <= 99) {
                        inventory[i] += (long) count;
                        return;
                    }
                    count -= 99 - extractField(1, inventory[i]);
                    inventory[i] += (long) (99 - extractField(1, inventory[i]));
                }
            }
        }
        for (int i = 0; i < inventory.length; i++) {
            if (inventory[i] == 0L) {
                if (count <= 99) {
                    inventory[i] = itemId << 18 | 3 << 16 | itemId << 8 | count;
                    return;
                }
                count -= 99;
                inventory[i] = itemId << 18 | 3 << 16 | itemId << 8 | 0x63;
            }
        }
    }

    /**
     * Puts one piece into the first empty slot with count 1, category 1, quality in field 4 and
     * socket count in field 5; nothing is added when the bag has no empty slot.
     */
    public final void addEquipment(int itemId, int sockets, int quality) {
        for (int i = 0; i < inventory.length; i++) {
            if (inventory[i] == 0L) {
                int code = Clock.itemTypeCode(1, itemId);
                inventory[i] = code << 18 | 1 << 16 | itemId << 8 | 1 | (long) quality << 26 | (long) sockets << 32;
                return;
            }
        }
    }

    /**
     * Dry run of addItem's placement, with the same top-up to 99 and then empty slots, without
     * changing the bag; equipment needs one empty slot. Returns false for unknown categories and
     * while Clock.isLocked().
     */
    public final boolean canAddItem(int category, int itemId, int count) {
        if (Clock.isLocked()) {
            return false;
        }
        switch (category) {
            case 0:
            case 2:
            case 3:
                if (countItems(category, itemId) != 0) {
                    for (int i = 0; i < inventory.length; i++) {
                        if (extractField(2, inventory[i]) == category && extractField(0, inventory[i]) == itemId) {
                            if (extractField(1, inventory[i]) + count <= 99) {
                                return true;
                            }
                            count -= 99 - extractField(1, inventory[i]);
                        }
                    }
                }
                for (int i = 0; i < inventory.length; i++) {
                    if (inventory[i] == 0L) {
                        if (count <= 99) {
                            return true;
                        }
                        count -= 99;
                    }
                }
                break;
            case 1:
                for (int i = 0; i < inventory.length; i++) {
                    if (inventory[i] == 0L) {
                        return true;
                    }
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Uses goods from a known bag slot by kind: 0 heals 70, 1 starts the 1260-frame +20 defence
     * bonus and rebuilds stats, 2 restores 80 spirit. The kind is also passed as the goods item id
     * removed from the slot.
     */
    public final void useConsumable(int slot, int kind) {
        switch (kind) {
            case 0:
                heal(70);
                removeGoodsFromSlot(slot, 0, 1);
                return;
            case 1:
                defenceBuffTimer = 1260;
                removeGoodsFromSlot(slot, 1, 1);
                recalcAllStats(false);
                return;
            case 2:
                gainSpirit(80);
                removeGoodsFromSlot(slot, 2, 1);
                break;
            default:
                break;
        }
    }

    /**
     * Quick use: needs missing health, herbCooldown at 0 or below and at least one goods item 0.
     * Heals 70, sets the cooldown to 15, spawns projectile 7, floats the number and uses one item.
     * Refusals show message 10, 1 or 8 in that order of checks.
     */
    public final void useHerb() {
        if (health < maxHealth) {
            if (herbCooldown <= 0) {
                if (Actor.player.countItems(3, 0) > 0) {
                    heal(70);
                    herbCooldown = 15;
                    obtainProjectile(7, 26, posX, posY);
                    Actor.player.showAmount(70);
                    consumeGoods(0, 1);
                    return;
                }
                showPopup(messages[8], 15, 13952711, false);
                return;
            }
            showPopup(messages[1], 15, 13952711, false);
            return;
        }
        showPopup(messages[10], 15, 13952711, false);
    }

    /**
     * Same flow for spirit: goods item 2, 80 spirit, tonicCooldown, and messages 11, 1 and 9.
     */
    public final void useTonic() {
        if (spirit < maxSpirit) {
            if (tonicCooldown <= 0) {
                if (Actor.player.countItems(3, 2) > 0) {
                    gainSpirit(80);
                    tonicCooldown = 15;
                    obtainProjectile(7, 26, posX, posY);
                    Actor.player.showAmount(80);
                    consumeGoods(2, 1);
                    return;
                }
                showPopup(messages[9], 15, 13952711, false);
                return;
            }
            showPopup(messages[1], 15, 13952711, false);
            return;
        }
        showPopup(messages[11], 15, 13952711, false);
    }

    /**
     * Writes gemId into one of three 8-bit gem fields (bits 34, 42 or 50) of the item at itemSlot,
     * keeping the bits below and above that field, then removes one gem from gemSlot and charges
     * Clock.socketCost. The socket count field is not changed. Does nothing while
     * Clock.isLocked().
     */
    public final void socketGem(int gemSlot, int gemId, int itemSlot, int socket) {
        if (Clock.isLocked()) {
            return;
        }
        long item = inventory[itemSlot];
        long gemBits = 0L;
        long lowBits = 0L;
        long highBits = 0L;
        switch (socket) {
            case 0:
                gemBits = (long) gemId << 34;
                lowBits = item & 0x3ffffffffL;
                highBits = item >> 42 << 42;
                break;
            case 1:
                gemBits = (long) gemId << 42;
                lowBits = item & 0x3ffffffffffL;
                highBits = item >> 50 << 50;
                break;
            case 2:
                gemBits = (long) gemId << 50;
                lowBits = item & 0x3ffffffffffffL;
                highBits = item >> 58 << 58;
                break;
            default:
                break;
        }
        long socketed = gemBits | lowBits | highBits;
        removeFromSlot(gemSlot, gemId, 1);
        inventory[itemSlot] = socketed;
        currency[0] -= Clock.socketCost;
    }

    /**
     * Removes count items of category 0, or 2 for ids in Clock's gem range, across stacks in slot
     * order: a larger stack is reduced and smaller ones are emptied with the rest carried on, e.g.
     * stacks 5 and 7 with count 8 become empty and 4.
     */
    public final void consumeItem(int itemId, int count) {
        int category = 0;
        if (itemId >= Clock.firstGemId && itemId <= Clock.lastGemId) {
            category = 2;
        }
        if (count == 0) {
            return;
        }
        for (int i = 0; i < inventory.length; i++) {
            if (inventory[i] != 0L && extractField(2, inventory[i]) == category && extractField(0, inventory[i]) == itemId) {
                if (extractField(1, inventory[i]) > count) {
                    inventory[i] -= (long) count;
                    return;
                }
                count -= extractField(1, inventory[i]);
                inventory[i] = 0L;
            }
        }
    }

    /**
     * Same as consumeItem, for goods (category 3).
     */
    public final void consumeGoods(int itemId, int count) {
        if (count == 0) {
            return;
        }
        for (int i = 0; i < inventory.length; i++) {
            if (inventory[i] != 0L && extractField(2, inventory[i]) == 3 && extractField(0, inventory[i]) == itemId) {
                if (extractField(1, inventory[i]) > count) {
                    inventory[i] -= (long) count;
                    return;
                }
                count -= extractField(1, inventory[i]);
                inventory[i] = 0L;
            }
        }
    }

    /**
     * Takes count from slot slotIndex only if it holds this item: an equal count empties it,
     * otherwise the count is reduced. Collect-quest counts are refreshed even when the slot did
     * not match.
     */
    public final void removeFromSlot(int slotIndex, int itemId, int count) {
        int category = 0;
        if (itemId >= Clock.firstGemId && itemId <= Clock.lastGemId) {
            category = 2;
        }
        if (count == 0) {
            return;
        }
        int slot = 0;
        while (slot < inventory.length) {
            if (slot != slotIndex || inventory[slot] == 0L || extractField(2, inventory[slot]) != category
                    || extractField(0, inventory[slot]) != itemId) {
                slot++;
                continue;
            }
            if (extractField(1, inventory[slot]) == count) {
                inventory[slot] = 0L;
            } else {
                inventory[slot] -= (long) count;
            }
            break;
        }
        updateItemQuests(category, itemId);
    }

    /**
     * Same as removeFromSlot, for goods (category 3).
     */
    public final void removeGoodsFromSlot(int slotIndex, int itemId, int count) {
        if (count == 0) {
            return;
        }
        int slot = 0;
        while (slot < inventory.length) {
            if (slot != slotIndex || inventory[slot] == 0L || extractField(2, inventory[slot]) != 3
                    || extractField(0, inventory[slot]) != itemId) {
                slot++;
                continue;
            }
            if (extractField(1, inventory[slot]) == count) {
                inventory[slot] = 0L;
            } else {
                inventory[slot] -= (long) count;
            }
            break;
        }
        updateItemQuests(3, itemId);
    }

    public final boolean isLearned(int skill) {
        return learned[skill];
    }

    /**
     * Loads nine one-column tables from /res/skill.bin, sections 0 to 8: tier, name, description,
     * category, gold cost, attribute need, prerequisite, maximum level and spirit cost. Each needs
     * at least 35 rows. Each load call selects the section read right after it. All per-skill
     * state starts unlearned, level 0, no cooldown, tickers at 15.
     */
    private void initSkills() {
        skillIndex = new int[35];
        learned = new boolean[35];
        skillDescs = new String[35];
        reqMoney = new int[35];
        skillLevel = new int[35];
        reqTier = new int[35];
        skillNames = new String[35];
        skillCategory = new int[35];
        reqAttr = new int[35];
        prerequisite = new int[35];
        maxLevel = new int[35];
        spiritCost = new int[35];
        coolingDown = new boolean[35];
        durations = new int[35];
        tickers = new int[35];
        ResourceLoader loader = ResourceLoader.getInstance();
        loader.load("/res/skill.bin", 0);
        int[][] tiers = ResourceLoader.loadIntTable();
        loader.load("/res/skill.bin", 1);
        String[][] names = ResourceLoader.loadStringTable();
        loader.load("/res/skill.bin", 2);
        String[][] descs = ResourceLoader.loadStringTable();
        loader.load("/res/skill.bin", 3);
        int[][] categories = ResourceLoader.loadIntTable();
        loader.load("/res/skill.bin", 4);
        int[][] moneys = ResourceLoader.loadIntTable();
        loader.load("/res/skill.bin", 5);
        int[][] attrs = ResourceLoader.loadIntTable();
        loader.load("/res/skill.bin", 6);
        int[][] prereqs = ResourceLoader.loadIntTable();
        loader.load("/res/skill.bin", 7);
        int[][] maxLevels = ResourceLoader.loadIntTable();
        loader.load("/res/skill.bin", 8);
        int[][] costs = ResourceLoader.loadIntTable();
        for (int i = 0; i < 35; i++) {
            reqTier[i] = tiers[i][0];
            skillNames[i] = names[i][0];
            skillDescs[i] = descs[i][0];
            skillCategory[i] = categories[i][0];
            reqMoney[i] = moneys[i][0];
            reqAttr[i] = attrs[i][0];
            prerequisite[i] = prereqs[i][0];
            maxLevel[i] = maxLevels[i][0];
            spiritCost[i] = costs[i][0];
            skillIndex[i] = i;
            learned[i] = false;
            skillLevel[i] = 0;
            coolingDown[i] = false;
            durations[i] = 0;
            tickers[i] = 15;
        }
    }

    /**
     * Learnable when not at maximum level, gold covers reqMoney, the prerequisite is -1 or at its
     * own maximum level, and for categories 0 to 2 the attribute of that index reaches reqAttr;
     * other categories skip the attribute check.
     */
    public final boolean canLearn(int skill) {
        int category = skillCategory[skill];
        if (isMaxLevel(skill)) {
            return false;
        }
        switch (category) {
            case 0:
                if (attributes[0] >= reqAttr[skill] && currency[0] >= reqMoney[skill]
                        && (prerequisite[skill] == -1 || isMaxLevel(prerequisite[skill]))) {
                    return true;
                }
                break;
            case 1:
                if (attributes[1] >= reqAttr[skill] && currency[0] >= reqMoney[skill]
                        && (prerequisite[skill] == -1 || isMaxLevel(prerequisite[skill]))) {
                    return true;
                }
                break;
            case 2:
                if (attributes[2] >= reqAttr[skill] && currency[0] >= reqMoney[skill]
                        && (prerequisite[skill] == -1 || isMaxLevel(prerequisite[skill]))) {
                    return true;
                }
                break;
            default:
                if (currency[0] >= reqMoney[skill] && (prerequisite[skill] == -1 || isMaxLevel(prerequisite[skill]))) {
                    return true;
                }
                break;
        }
        return false;
    }

    // Returns the index of the message explaining why the skill can't be cast, or 0.
    private int skillStatus(int skill) {
        if (Clock.isPaused()) {
            return 0;
        }
        // Checks run in order and later ones override: cooldown gives 1, a missing item 2, then
        // the caps 4 (more than 9 powders) or 5 (more than 2 traps). Skills 26 to 30 need goods 3,
        // skill 31 goods 5, skills 32 and 33 goods 4. Returns 0 while Clock.isPaused().
        int status = 0;
        if (coolingDown[skill]) {
            status = 1;
        }
        switch (skill) {
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
                if (countItems(3, 3) == 0) {
                    status = 2;
                }
                if (powderCount > 9) {
                    status = 4;
                }
                break;
            case 31:
                if (countItems(3, 5) == 0) {
                    status = 2;
                }
                break;
            case 32:
                if (countItems(3, 4) == 0) {
                    status = 2;
                }
                if (trapCount > 2) {
                    status = 5;
                }
                break;
            case 33:
                if (countItems(3, 4) == 0) {
                    status = 2;
                }
                if (trapCount > 2) {
                    status = 5;
                }
                break;
            default:
                break;
        }
        return status;
    }

    /**
     * Places the object 30 pixels (30720) ahead of the player in its facing direction and uses one
     * of the matching goods only when the placement succeeds. Position and facing come from
     * Actor.player.
     */
    private void castSkill(int skill) {
        int x = Actor.player.posX;
        int y = Actor.player.posY;
        switch (Actor.player.direction) {
            case Integer.MIN_VALUE:
                x = Actor.player.posX - 30720;
                break;
            case 0:
                x = Actor.player.posX + 30720;
                break;
            case 1:
                y = Actor.player.posY - 30720;
                break;
            case 2:
                y = Actor.player.posY + 30720;
                break;
            default:
                break;
        }
        switch (skill) {
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
                if (placePowder(0, x, y)) {
                    consumeGoods(3, 1);
                    return;
                }
                break;
            case 31:
                if (placePowder(1, x, y)) {
                    consumeGoods(5, 1);
                    return;
                }
                break;
            case 32:
                if (placeTrap(2, x, y)) {
                    consumeGoods(4, 1);
                    return;
                }
                break;
            case 33:
                if (placeTrap(3, x, y)) {
                    consumeGoods(4, 1);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Spawns sprite 48 as a placed object: type 0 counts toward powderCount with action 3 and
     * effect kind 7, type 1 has no cap and uses action 4 and effect kind 8. When no sprite is
     * available or the cap is reached, the cooldown just set is cleared on the highest castable
     * tier of 26 to 30, or on skill 31 for type 1, so the cast can be tried again at once. Returns
     * false while Clock.isLocked().
     */
    public final boolean placePowder(int type, int x, int y) {
        if (Clock.isLocked()) {
            return false;
        }
        GameActor powder;
        if ((powder = (GameActor) stage.spawnSprite(48, -1)) != null && (powderCount <= 9 || type != 0)) {
            switch (type) {
                case 0:
                    powderCount++;
                    powder.posX = x;
                    powder.posY = y;
                    powder.velocityX = 0;
                    powder.velocityY = 0;
                    powder.setAction(3);
                    powder.placedType = 0;
                    powder.effectKind = 7;
                    break;
                case 1:
                    powder.posX = x;
                    powder.posY = y;
                    powder.velocityX = 0;
                    powder.velocityY = 0;
                    powder.setAction(4);
                    powder.placedType = 1;
                    powder.effectKind = 8;
                    break;
                default:
                    break;
            }
            return true;
        }
        if (type == 0) {
            if (canCastSkill(30)) {
                coolingDown[30] = false;
            } else if (canCastSkill(29)) {
                coolingDown[29] = false;
            } else if (canCastSkill(28)) {
                coolingDown[28] = false;
            } else if (canCastSkill(27)) {
                coolingDown[27] = false;
            } else if (canCastSkill(26)) {
                coolingDown[26] = false;
            }
        } else {
            coolingDown[31] = false;
        }
        return false;
    }

    /**
     * Same for traps: types 2 and 3 use action 0 and effect kind 9 and share trapCount, capped at
     * three. On failure it shows message 5 and clears the cooldown of skill 32 or 33.
     */
    private boolean placeTrap(int type, int x, int y) {
        GameActor trap;
        if ((trap = (GameActor) stage.spawnSprite(48, -1)) != null && trapCount <= 2) {
            switch (type) {
                case 2:
                    trapCount++;
                    trap.posX = x;
                    trap.posY = y;
                    trap.velocityX = 0;
                    trap.velocityY = 0;
                    trap.setAction(0);
                    trap.placedType = 2;
                    trap.effectKind = 9;
                    break;
                case 3:
                    trapCount++;
                    trap.posX = x;
                    trap.posY = y;
                    trap.velocityX = 0;
                    trap.velocityY = 0;
                    trap.setAction(0);
                    trap.placedType = 3;
                    trap.effectKind = 9;
                    break;
                default:
                    break;
            }
            return true;
        }
        showPopup(messages[5], 15, 13952711, false);
        if (type == 2) {
            coolingDown[32] = false;
        } else {
            coolingDown[33] = false;
        }
        return false;
    }

    // Fills skillBar with the castable active skills and returns how many there are.
    public final int fillSkillBar() {
        // A skill is listed when castable now or learned but short of spirit, so unaffordable
        // skills stay selectable and report message 0 when cast. Both tests apply the tier rule,
        // so only the counting tier of each chain is listed.
        int count = 0;
        if (canCastSkill(8) || lacksSpirit(8)) {
            skillBar[count++] = 8;
        }
        if (canCastSkill(9) || lacksSpirit(9)) {
            skillBar[count++] = 9;
        }
        if (canCastSkill(10) || lacksSpirit(10)) {
            skillBar[count++] = 10;
        }
        if (canCastSkill(11) || lacksSpirit(11)) {
            skillBar[count++] = 11;
        }
        if (canCastSkill(12) || lacksSpirit(12)) {
            skillBar[count++] = 12;
        }
        if (canCastSkill(17) || lacksSpirit(17)) {
            skillBar[count++] = 17;
        }
        if (canCastSkill(18) || lacksSpirit(18)) {
            skillBar[count++] = 18;
        }
        if (canCastSkill(19) || lacksSpirit(19)) {
            skillBar[count++] = 19;
        }
        if (canCastSkill(20) || lacksSpirit(20)) {
            skillBar[count++] = 20;
        }
        if (canCastSkill(21) || lacksSpirit(21)) {
            skillBar[count++] = 21;
        }
        if (canCastSkill(26) || lacksSpirit(26)) {
            skillBar[count++] = 26;
        }
        if (canCastSkill(27) || lacksSpirit(27)) {
            skillBar[count++] = 27;
        }
        if (canCastSkill(28) || lacksSpirit(28)) {
            skillBar[count++] = 28;
        }
        if (canCastSkill(29) || lacksSpirit(29)) {
            skillBar[count++] = 29;
        }
        if (canCastSkill(30) || lacksSpirit(30)) {
            skillBar[count++] = 30;
        }
        if (canCastSkill(31) || lacksSpirit(31)) {
            skillBar[count++] = 31;
        }
        if (canCastSkill(32) || lacksSpirit(32)) {
            skillBar[count++] = 32;
        }
        if (canCastSkill(33) || lacksSpirit(33)) {
            skillBar[count++] = 33;
        }
        return count;
    }

    /**
     * Needs the skill learned and enough spirit. Skills other than 0 and 1 must also be the top of
     * their chain or have the next-higher skill unlearned, so with two learned tiers only the
     * higher one counts.
     */
    public final boolean canCastSkill(int skill) {
        if (skill != 0 && skill != 1) {
            if (learned[skill] && spirit >= spiritCost[skill] && (isTopTier(skill) || !learned[skill + 1])) {
                return true;
            }
            return false;
        }
        if (learned[skill] && spirit >= spiritCost[skill]) {
            return true;
        }
        return false;
    }

    /**
     * Counterpart of canCastSkill: true only for a learned, counting tier whose cost exceeds
     * current spirit.
     */
    public final boolean lacksSpirit(int skill) {
        if (!learned[skill]) {
            return false;
        }
        if (skill != 0 && skill != 1) {
            if (!isTopTier(skill) && learned[skill + 1]) {
                return false;
            }
            if (spirit < spiritCost[skill]) {
                return true;
            }
            return false;
        }
        if (spirit < spiritCost[skill]) {
            return true;
        }
        return false;
    }

    public final boolean isMaxLevel(int skill) {
        if (skillLevel[skill] == maxLevel[skill]) {
            return true;
        }
        return false;
    }

    public final boolean canAfford(int skill) {
        if (currency[0] >= reqMoney[skill]) {
            return true;
        }
        return false;
    }

    /**
     * False only when the skill is in this category and the attribute of that index is below
     * reqAttr; skills of other categories pass.
     */
    public final boolean meetsAttribute(int category, int skill) {
        int skillCat;
        if ((skillCat = skillCategory[skill]) == category && attributes[skillCat] < reqAttr[skill]) {
            return false;
        }
        return true;
    }

    /**
     * A prerequisite of -1 means none.
     */
    public final boolean prerequisiteLearned(int skill) {
        if (prerequisite[skill] != -1 && !learned[prerequisite[skill]]) {
            return false;
        }
        return true;
    }

    public final int prerequisiteOf(int skill) {
        return prerequisite[skill];
    }

    /**
     * A skill is the top of its chain unless the next index has a higher reqTier; index 34 counts
     * as top, and the bound check keeps reqTier[35] from being read.
     */
    public final boolean isTopTier(int skill) {
        if (skill < 34 && reqTier[skill] < reqTier[skill + 1]) {
            return false;
        }
        return true;
    }

    /**
     * Within the category, an unlearned skill qualifies at tier 1 or when the previous index is
     * learned; a learned one only when it is the top of its chain.
     */
    public final boolean canUpgrade(int category, int skill) {
        if (skillCategory[skill] == category) {
            if (!learned[skill]) {
                if (reqTier[skill] == 1) {
                    return true;
                }
                if (reqTier[skill] != 1 && learned[skill - 1]) {
                    return true;
                }
            } else if (isTopTier(skill)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The tier rule of canCastSkill without the spirit check, restricted to one category.
     */
    public final boolean isUsable(int category, int skill) {
        if (skillCategory[skill] == category && learned[skill] && (isTopTier(skill) || !learned[skill + 1])) {
            return true;
        }
        return false;
    }

    /**
     * Does not check canLearn. Charges reqMoney, raises the level and rebuilds stats so skills 4,
     * 13 and 22 take effect.
     */
    public final void learnSkill(int skill) {
        learned[skill] = true;
        skillLevel[skill]++;
        currency[0] -= reqMoney[skill];
        recalcAllStats(false);
    }

    /**
     * Layers the hero: sheet 71 behind the body for animation indexes 19-21, 25 and 27 and in
     * front for 26, then weapon sheet 34 mapped onto consecutive entries (10-18 to 0-8, 22-24 to
     * 9-11, 28-30 to 12-14), or a gem overlay sheet for 19-21. Also draws the floating number and
     * the flash. Nothing is drawn while Clock.isPaused().
     */
    public final void paint(Graphics graphics, int camX, int camY) {
        if (Clock.isPaused()) {
            return;
        }
        if (hidden) {
            if (GameScreen.screenState == 9) {
                hidden = false;
            }
            return;
        }
        int x = (posX >> 10) - camX;
        int y = (posY >> 10) - camY;
        // The sign bit of action is OR-ed into each overlay index so overlays mirror with the
        // body.
        int mirror = action & 0x80000000;
        if (index >= 19 && index <= 21) {
            ResourceLoader2.find(71).draw(graphics, x, y, index - 19 | mirror, frame, 0);
        } else if (index == 25 || index == 27) {
            ResourceLoader2.find(71).draw(graphics, x, y, index - 22 | mirror, frame, 0);
        }
        super.paint(graphics, camX, camY);
        if (index == 26) {
            ResourceLoader2.find(71).draw(graphics, x, y, index - 22 | mirror, frame, 0);
        }
        ResourceLoader2 weapon = ResourceLoader2.find(34);
        if (index >= 10 && index <= 18) {
            weapon.draw(graphics, x, y, index - 10 | mirror, frame, 0);
        } else if (index >= 22 && index <= 24) {
            weapon.draw(graphics, x, y, index - 13 | mirror, frame, 0);
        } else if (index >= 28 && index <= 30) {
            weapon.draw(graphics, x, y, index - 16 | mirror, frame, 0);
        } else if (index >= 19 && index <= 21) {
            ResourceLoader2 glow;
            // gemEffect 0 and values outside 1 to 3 use sheet 64; 1, 2 and 3 select sheets 55, 56
            // and 57.
            switch (gemEffect) {
                case 0:
                    glow = ResourceLoader2.find(64);
                    break;
                case 1:
                    glow = ResourceLoader2.find(55);
                    break;
                case 2:
                    glow = ResourceLoader2.find(56);
                    break;
                case 3:
                    glow = ResourceLoader2.find(57);
                    break;
                default:
                    glow = ResourceLoader2.find(64);
                    break;
            }
            glow.draw(graphics, x, y, index - 19 | mirror, frame, 0);
        }
        effectFrames--;
        if (effectFrames >= 0) {
            // After the decrement effectFrames runs 5 down to 0, so the number starts 6 pixels
            // below y - 60 and rises 3 pixels a frame.
            DrawUtil.drawNumber(graphics, GameScene.menuIcons, x - 5, y - 60 + (effectFrames - 3) * 3, shownAmount, 29, false, true);
        }
        drawFlash(graphics, x - 5, y - 60);
    }

    /**
     * Attack key during combat actions: in 2 or 3 it queues the next combo step and pays the
     * spirit of skill 0 or 1 at once; in 4 it queues step 5; while running it starts action 6 with
     * skill 2 or 3, or reports lacking spirit. Without the skill, actions 2 and 3 queue nothing.
     */
    private void handleAttackKey() {
        if (Clock.isPaused()) {
            return;
        }
        switch (actionNo) {
            case 2:
                if (canCastSkill(0)) {
                    pendingAction = 2;
                    spirit -= spiritCost[0];
                }
                return;
            case 3:
                if (canCastSkill(1)) {
                    pendingAction = 3;
                    spirit -= spiritCost[1];
                }
                return;
            case 4:
                pendingAction = 5;
                return;
            case 11:
                if (canCastSkill(2)) {
                    setAction(6, direction);
                    spirit -= spiritCost[2];
                    return;
                }
                if (canCastSkill(3)) {
                    setAction(6, direction);
                    spirit -= spiritCost[3];
                    return;
                }
                if (lacksSpirit(2)) {
                    showPopup(messages[0], 15, 13952711, false);
                    return;
                }
                if (lacksSpirit(3)) {
                    showPopup(messages[0], 15, 13952711, false);
                }
                return;
            default:
                return;
        }
    }

    public final boolean isCharging() {
        if (actionNo == 8) {
            return true;
        }
        return false;
    }

    public final boolean isGuarding() {
        if (actionNo == 14) {
            return true;
        }
        return false;
    }

    /**
     * Resolves a held attack: action 12 becomes action 2; action 8 becomes 7 when rage is full,
     * otherwise idle; action 14 pays the counting tier of skills 7, 6, 5, rolls a favourable gem
     * effect, enters action 5 and starts flash and shake. hitCount and rage are cleared in every
     * case.
     */
    public final void finishCharge() {
        if (actionNo == 12) {
            setAction(2, direction);
        } else if (actionNo == 8) {
            if (isRageFull()) {
                setAction(7, direction);
            } else {
                setAction(0, direction);
            }
        } else if (actionNo == 14) {
            if (canCastSkill(7)) {
                spirit -= spiritCost[7];
            } else if (canCastSkill(6)) {
                spirit -= spiritCost[6];
            } else if (canCastSkill(5)) {
                spirit -= spiritCost[5];
            }
            gemEffect = rollGemEffect(true) + 1;
            setAction(5, direction);
            pendingAction = -1;
            GameScene.startFlash(5, 16777215);
            GameScene.startShake(5, 2);
        }
        hitCount = 0;
        rage = 0;
    }

    private boolean hasEnoughHits() {
        if (hitCount >= 3) {
            return true;
        }
        return false;
    }

    /**
     * Draws a two-line panel at y across 240 pixels. Text of one line or less is centred. Longer
     * text is cut into perLine chunks shown two at a time from scrollIndex. With more than two
     * lines a bobbing arrow appears and the held key is read and cleared here: 256 moves two lines
     * on and wraps to 0, any other key goes back to the first lines.
     */
    public final void drawMessageBox(Graphics graphics, String text, int x, int y, int color) {
        int textY = y + 5;
        int length = text.length();
        int perLine = 200 / graphics.getFont().charWidth('你');
        int lines = (length - 1) / perLine + 1;
        int lineHeight = GameCanvas.fontHeight;
        graphics.setColor(2840136);
        graphics.drawLine(0, y, 240, y);
        graphics.drawLine(0, y + 2 * lineHeight + 9, 240, y + 2 * lineHeight + 9);
        graphics.setColor(533268);
        graphics.fillRect(0, y + 1, 240, 2 * GameCanvas.fontHeight + 8);
        graphics.setColor(color);
        if (length <= perLine) {
            graphics.drawString(text, 120, textY, 1 | 16);
            return;
        }
        // scrollIndex may point past a shorter new text, so it is wrapped before use.
        if (scrollIndex >= lines) {
            scrollIndex = 0;
        }
        graphics.drawString(text.substring(scrollIndex * perLine, Math.min((scrollIndex + 1) * perLine, length)), 20,
                textY, 4 | 16);
        if ((scrollIndex + 1) * perLine < length) {
            graphics.drawString(text.substring((scrollIndex + 1) * perLine, Math.min((scrollIndex + 2) * perLine, length)),
                    20, textY + lineHeight, 4 | 16);
        }
        if (length <= perLine << 1) {
            return;
        }
        if (GameScreen.frameCounter % 6 < 4) {
            GameScene.menuIcons.draw(graphics, 228, y + 2 * lineHeight - 11, 11);
        } else {
            GameScene.menuIcons.draw(graphics, 228, y + 2 * lineHeight - 12, 11);
        }
        GameScene.menuIcons.draw(graphics, 228, y + 2 * lineHeight - 2, 72);
        GameCanvas keys = layer.getHost();
        int held = keys.getKeyState();
        keys.clearKey();
        switch (held) {
            case 256:
                scrollIndex += 2;
                if (scrollIndex >= lines) {
                    scrollIndex = 0;
                    return;
                }
                break;
            default:
                if (held != 0) {
                    scrollIndex = 0;
                }
                break;
        }
    }

    /**
     * Draws one, two or three 5-point bars 45 pixels beside the hero, on the right when it faces
     * left and on the left otherwise, according to whether skill 16, 15 or 14 is the highest
     * learned. Each point fills 12/5 pixels, e.g. rage 3 fills 7. With several bars the lowest
     * fills first. All bars flash white on even frames while isRageFull.
     */
    public final void drawRageGauge(Graphics graphics, int x, int y) {
        if (rage <= 0) {
            return;
        }
        GameCanvas input = layer.getHost();
        int viewX = input.cameraX >> 10;
        int viewY = input.cameraY >> 10;
        int left = (posX >> 10) - viewX - 45;
        switch (direction) {
            case Integer.MIN_VALUE:
                left = (posX >> 10) - viewX + 45;
                break;
            default:
                break;
        }
        int top1 = (posY >> 10) - viewY - 45;
        int top2 = top1 + 14;
        int top3 = top2 + 14;
        if (learned[16]) {
            graphics.setColor(2039583);
            graphics.fillRect(left, top1, 7, 14);
            graphics.setColor(131586);
            graphics.fillRect(left + 1, top1 + 1, 5, 12);
            graphics.setColor(16754758);
            int segment = rage > 5 ? 5 : rage;
            graphics.fillRect(left + 1, top1 + 1 + 14 - 2 - segment * 12 / 5, 5, segment * 12 / 5);
            if (isRageFull() && GameScreen.frameCounter % 2 == 0) {
                graphics.setColor(16777215);
                graphics.fillRect(left + 1, top1 + 1, 5, 12);
                return;
            }
        } else if (learned[15]) {
            graphics.setColor(2039583);
            graphics.fillRect(left, top1, 7, 14);
            graphics.setColor(131586);
            graphics.fillRect(left + 1, top1 + 1, 5, 12);
            graphics.setColor(16754758);
            int segment = rage > 10 ? 5 : rage - 5;
            if (rage > 5 && rage < 10) {
                segment = rage - 5;
            } else if (rage > 10) {
                segment = 5;
            }
            graphics.fillRect(left + 1, top1 + 1 + 14 - 2 - segment * 12 / 5, 5, segment * 12 / 5);
            graphics.setColor(2039583);
            graphics.fillRect(left, top2, 7, 14);
            graphics.setColor(131586);
            graphics.fillRect(left + 1, top2 + 1, 5, 12);
            graphics.setColor(16754758);
            int segment2 = rage > 5 ? 5 : rage;
            if (segment2 > 5) {
                segment2 = 5;
            }
            graphics.fillRect(left + 1, top2 + 1 + 14 - 2 - segment2 * 12 / 5, 5, segment2 * 12 / 5);
            if (isRageFull() && GameScreen.frameCounter % 2 == 0) {
                graphics.setColor(16777215);
                graphics.fillRect(left + 1, top1 + 1, 5, 12);
                graphics.fillRect(left + 1, top2 + 1, 5, 12);
                return;
            }
        } else if (learned[14]) {
            graphics.setColor(2039583);
            graphics.fillRect(left, top1, 7, 14);
            graphics.setColor(131586);
            graphics.fillRect(left + 1, top1 + 1, 5, 12);
            graphics.setColor(16754758);
            int segment = rage - 10 < 0 ? 0 : rage - 10;
            if (segment > 5) {
                segment = 5;
            }
            graphics.fillRect(left + 1, top1 + 1 + 14 - 2 - segment * 12 / 5, 5, segment * 12 / 5);
            graphics.setColor(2039583);
            graphics.fillRect(left, top2, 7, 14);
            graphics.setColor(131586);
            graphics.fillRect(left + 1, top2 + 1, 5, 12);
            graphics.setColor(16754758);
            int segment2 = rage - 5 < 0 ? 0 : rage - 5;
            if (segment2 > 5) {
                segment2 = 5;
            }
            graphics.fillRect(left + 1, top2 + 1 + 14 - 2 - segment2 * 12 / 5, 5, segment2 * 12 / 5);
            graphics.setColor(2039583);
            graphics.fillRect(left, top3, 7, 14);
            graphics.setColor(131586);
            graphics.fillRect(left + 1, top3 + 1, 5, 12);
            graphics.setColor(16754758);
            int segment3 = rage <= 5 ? rage : 5;
            graphics.fillRect(left + 1, top3 + 1 + 14 - 2 - segment3 * 12 / 5, 5, segment3 * 12 / 5);
            if (isRageFull() && GameScreen.frameCounter % 2 == 0) {
                graphics.setColor(16777215);
                graphics.fillRect(left + 1, top1 + 1, 5, 12);
                graphics.fillRect(left + 1, top2 + 1, 5, 12);
                graphics.fillRect(left + 1, top3 + 1, 5, 12);
            }
        }
    }

    /**
     * After 3 seconds without resetIdle, an idle, uncontrolled hero in subState 0 plays action 27.
     * recentlyActive is cleared either way, so the check runs once per idle period.
     */
    public final void checkIdle() {
        if (recentlyActive) {
            nowTime = Clock.now();
            if (nowTime - lastActionTime > 3000L) {
                recentlyActive = false;
                if (actionNo == 0 && subState == 0 && !isControlled()) {
                    setAction(27, direction);
                }
            }
        }
    }

    public final void clearBonusArrays() {
        for (int i = 0; i < extraStats.length; i++) {
            extraStats[i] = 0;
        }
        for (int i = 0; i < attributeGains.length; i++) {
            attributeGains[i] = 0;
        }
        for (int i = 0; i < bonusMods.length; i++) {
            bonusMods[i] = 0;
        }
    }

    /**
     * Predicts stat deltas for adding extraStats to the attributes, using applyStatBonus's
     * formulas on old and new totals so rounding matches; e.g. attribute 0 going from 7 to 9 adds
     * 9/2 - 7/2 = 1 attack.
     */
    public final void computeStatPreview() {
        attributeGains[0] = attributes[1] + extraStats[1] - attributes[1];
        attributeGains[1] = extraStats[0];
        attributeGains[2] = (attributes[0] + extraStats[0]) / 2 - attributes[0] / 2;
        attributeGains[3] = (attributes[1] + extraStats[1] << 1) / 3 - (attributes[1] << 1) / 3;
        attributeGains[4] = extraStats[2];
        attributeGains[5] = (attributes[0] + extraStats[0]) / 2 - attributes[0] / 2;
        attributeGains[6] = (attributes[2] + extraStats[2]) / 2 - attributes[2] / 2;
    }

    /**
     * Rebuilds each derived stat from scratch in a fixed order: level table, attribute bonus,
     * equipment totals, percentage skills and buffs, then the flat defence bonus; percentages come
     * after the equipment totals they scale. Two GameScreen flags override the result with fixed
     * values. The result is copied into statSnapshot, and full also refills health and spirit.
     */
    public final void recalcAllStats(boolean full) {
        // E.g. level 3 gives maxHealth = baseStats[0] + 2 × baseStats[1] before the bonuses.
        maxHealth = baseStats[0] + (level - 1) * baseStats[1];
        maxSpirit = baseStats[6] + (level - 1) * baseStats[7];
        attackPower = baseStats[2] + (level - 1) * baseStats[3];
        defence = baseStats[4] + (level - 1) * baseStats[5];
        knockback = baseStats[10];
        spiritRegen = baseStats[11];
        luck = baseStats[12];
        applyStatBonus();
        applyEquipBonus();
        applyPercentBonus();
        applyBuffBonus();
        // cheatOpened sets fixed values and adds the listed items on every rebuild.
        if (GameScreen.cheatOpened) {
            maxHealth = 9780;
            health = 9780;
            maxSpirit = 1390;
            spirit = 1390;
            attackPower = 800;
            defence = 987;
            knockback = 420;
            spiritRegen = 995;
            luck = 1036;
            attributes[0] = 320;
            attributes[1] = 227;
            attributes[2] = 253;
            currency[0] = 10000;
            addItem(0, 0, 40);
            addItem(0, 24, 40);
            addItem(0, 3, 40);
            addItem(0, 8, 40);
            addItem(0, 13, 40);
            addItem(0, 15, 40);
            addItem(0, 16, 40);
            addItem(0, 20, 40);
            addItem(0, 22, 40);
            addItem(0, 23, 40);
            addItem(0, 48, 40);
            addItem(0, 16, 40);
            addItem(0, 54, 40);
            addItem(0, 55, 40);
            addItem(0, 60, 40);
            addItem(0, 28, 40);
            addItem(0, 65, 40);
            addItem(0, 70, 40);
            addItem(0, 75, 40);
            addItem(0, 91, 40);
            addItem(0, 22, 40);
            addItem(0, 23, 40);
            addItem(0, 55, 40);
        } else if (GameScreen.pauseFlag) {
            level = 1;
            expNeeded = 200;
            experience = 0;
            attributes[0] = 0;
            attributes[1] = 0;
            attributes[2] = 0;
            attributes[3] = 0;
            currency[0] = 1000;
            maxHealth = 9780;
            health = 9780;
            maxSpirit = 1390;
            spirit = 1390;
            attackPower = 350;
            defence = 987;
            knockback = 420;
            spiritRegen = 995;
            luck = 1036;
            applyStatBonus();
            applyEquipBonus();
            applyPercentBonus();
            applyBuffBonus();
            addGoods(3, 99);
            addGoods(4, 99);
            addGoods(5, 99);
            for (int i = 0; i < learned.length; i++) {
                learned[i] = true;
                skillLevel[i] = 1;
            }
        }
        statSnapshot[0] = maxHealth;
        statSnapshot[1] = maxSpirit;
        statSnapshot[2] = attackPower;
        statSnapshot[3] = defence;
        statSnapshot[4] = knockback;
        statSnapshot[5] = spiritRegen;
        statSnapshot[6] = luck;
        if (full) {
            health = maxHealth;
            spirit = maxSpirit;
        }
    }

    /**
     * Returns the hero to a new start: level 1, 500 gold, 5 in attributes[3], no skills, items,
     * quests, triggers, events or timed effects, then rebuilds stats with full health and spirit.
     */
    public final void resetRun() {
        level = 1;
        expNeeded = 200;
        experience = 0;
        attributes[0] = 0;
        attributes[1] = 0;
        attributes[2] = 0;
        attributes[3] = 5;
        currency[0] = 500;
        storyLevel = 1;
        storyStage = 0;
        linkedTriggers.removeAllElements();
        questEvents.removeAllElements();
        Clock.doneTitle = null;
        for (int i = 0; i < learned.length; i++) {
            learned[i] = false;
            skillLevel[i] = 0;
        }
        for (int i = 0; i < inventory.length; i++) {
            inventory[i] = 0L;
        }
        for (int i = 0; i < equippedCharms.length; i++) {
            equippedCharms[i] = 0L;
        }
        for (int i = 0; i < quests.length; i++) {
            quests[i] = null;
        }
        for (int i = 0; i < 35; i++) {
            durations[i] = 0;
        }
        defenceBuffTimer = 0;
        recalcAllStats(true);
    }

    /**
     * Attribute 0 adds to spirit and half to attack and regeneration; attribute 1 adds to health
     * and two thirds to defence; attribute 2 adds to knockback and half to luck.
     */
    private void applyStatBonus() {
        maxHealth += attributes[1];
        maxSpirit += attributes[0];
        attackPower += attributes[0] >> 1;
        defence += (attributes[1] << 1) / 3;
        knockback += attributes[2];
        spiritRegen += attributes[0] >> 1;
        luck += attributes[2] >> 1;
    }

    /**
     * equipTotals is recomputed first so the bonus matches the current equipment.
     */
    private void applyEquipBonus() {
        computeEquipStats();
        maxHealth += equipTotals[3];
        attackPower += equipTotals[0];
        defence += equipTotals[1];
        luck += equipTotals[2];
        knockback += equipTotals[4];
    }

    /**
     * Skill 22 adds 5% per level of equipment health and defence and skill 4 the same of equipment
     * attack, e.g. 40 equipment attack at level 2 adds 4. Then the highest-index running buff of 8
     * to 12 scales all attack by 1.1 to 1.5, only one applying. Skill 13 adds its level to
     * regeneration.
     */
    private void applyPercentBonus() {
        maxHealth += equipTotals[3] * skillLevel[22] * 5 / 100;
        attackPower += equipTotals[0] * skillLevel[4] * 5 / 100;
        if (durations[12] > 0) {
            attackPower = attackPower * 15 / 10;
        } else if (durations[11] > 0) {
            attackPower = attackPower * 14 / 10;
        } else if (durations[10] > 0) {
            attackPower = attackPower * 13 / 10;
        } else if (durations[9] > 0) {
            attackPower = attackPower * 12 / 10;
        } else if (durations[8] > 0) {
            attackPower = attackPower * 11 / 10;
        }
        defence += equipTotals[1] * skillLevel[22] * 5 / 100;
        spiritRegen += skillLevel[13];
    }

    /**
     * +20 defence while the consumable bonus runs.
     */
    private void applyBuffBonus() {
        if (defenceBuffTimer > 0) {
            defence += 20;
        }
    }

    /**
     * Ignored with no health or while GameScreen.pauseFlag is set; reaching expNeeded calls
     * levelUp once, which carries the excess over.
     */
    public final void gainExpFrom(Unit unit) {
        if (health > 0 && !GameScreen.pauseFlag) {
            experience += unit.experience;
            if (experience >= expNeeded) {
                levelUp();
            }
        }
    }

    /**
     * Same as gainExpFrom without the pauseFlag check.
     */
    public final void gainExp(int amount) {
        if (health <= 0) {
            return;
        }
        experience += amount;
        if (experience >= expNeeded) {
            levelUp();
        }
    }

    public final void addGold(int amount) {
        currency[0] += amount;
    }

    /**
     * Carries leftover experience over, recomputes expNeeded for the new level, adds 5 to
     * attributes[3], refills health and spirit through recalcAllStats(true) and flags the level-up
     * display.
     */
    private void levelUp() {
        experience -= expNeeded;
        level++;
        expNeeded = 200;
        for (int i = 1; i < level; i++) {
            expNeeded = expNeeded * 14 / 10;
        }
        attributes[3] += 5;
        recalcAllStats(true);
        leveledUp = true;
        GameScene.levelUpFrame = 0;
    }

    /**
     * Clips an upward step against tiles and returns true when it changed the step. sweepForSolid
     * scans each column the box spans from the current row toward the target row; the tile found
     * is read from lastTile and its position from hit[0]. Codes 1 and 10 stop the box one pixel
     * below the tile; code 4 starts the slide state, turning the hero up and moving it onto the
     * corner. Returns false for a downward step and during action 20 or 21 with skipCollision.
     */
    protected final boolean moveUp() {
        if (stepY > 0) {
            return false;
        }
        if (actionNo != 20 && actionNo != 21 || !skipCollision) {
            int tileW = tileMap.cellWidth;
            int tileH = tileMap.cellHeight;
            int left = (posX >> 10) + boxLeft;
            int fromCol = ((posX + stepX >> 10) + boxLeft) / tileW * tileW;
            int toCol = ((posX + stepX >> 10) + boxRight) / tileW * tileW;
            int fromRow = ((posY >> 10) + boxTop) / tileH * tileH;
            int toRow = ((posY + stepY >> 10) + boxTop) / tileH * tileH;
            int[] hit = {0};
            for (int col = fromCol; col <= toCol; col += tileW) {
                if (sweepForSolid(col, fromRow, col, toRow, 0, -tileH, hit)) {
                    if (lastTile == 4) {
                        // If the box's right edge already stands on code 4, no collision is
                        // reported.
                        if (stage.tileMap.hasTileCode(posX + (boxRight << 10), posY, 4)) {
                            return false;
                        }
                        if (!isSliding()) {
                            subState = 6;
                        }
                        if (actionNo != 0 || direction != 1) {
                            setAction(0, 1);
                        }
                        int offset = tileW - (boxRight - boxLeft) / 2;
                        int lift = (tileW - (boxRight - boxLeft) / 2) / 2;
                        int targetX = col + offset;
                        int targetY = hit[0] + tileH - lift;
                        if (stepX > 0) {
                            stepX = targetX - left << 10;
                        } else if (stepX < 0) {
                            stepX = targetX - left << 10;
                        } else {
                            stepX = 0;
                        }
                        stepY = targetY - ((posY >> 10) + boxTop) << 10;
                        velocityY = 0;
                        return true;
                    }
                    if (lastTile == 1 || lastTile == 10) {
                        velocityY = 0;
                        // E.g. a tile at row 32 with 16-pixel cells and the box top at 50: the
                        // step becomes (49 - 50) × 1024, leaving the top at 49, one pixel below
                        // the tile.
                        stepY = (hit[0] + tileH + 1 << 10) - (posY + (boxTop << 10));
                        return true;
                    }
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Right-hand counterpart scanning each row the box spans; solid tiles put the right edge one
     * pixel before the tile (hit[0] - 1), and code 4 turns the hero right onto the corner.
     */
    public final boolean moveRight() {
        if (stepX < 0) {
            return false;
        }
        if (actionNo != 20 && actionNo != 21 || !skipCollision) {
            int tileW = tileMap.cellWidth;
            int tileH = tileMap.cellHeight;
            int fromCol = ((posX >> 10) + boxRight) / tileW * tileW;
            int toCol = ((posX + stepX >> 10) + boxRight) / tileW * tileW;
            int top = (posY >> 10) + boxTop;
            int fromRow = ((posY + stepY >> 10) + boxTop) / tileH * tileH;
            int toRow = ((posY + stepY >> 10) + boxBottom) / tileH * tileH;
            int[] hit = {0};
            for (int row = fromRow; row <= toRow; row += tileH) {
                if (sweepForSolid(fromCol, row, toCol, row, tileW, 0, hit)) {
                    if (lastTile == 4) {
                        if (stage.tileMap.hasTileCode(posX, posY, 4)) {
                            return false;
                        }
                        if (!isSliding()) {
                            subState = 6;
                        }
                        if (actionNo != 0 || direction != 0) {
                            setAction(0, 0);
                        }
                        int offset = tileH - (boxBottom - boxTop);
                        int lift = (tileH - (boxBottom - boxTop)) / 2;
                        int targetX = hit[0] + offset;
                        int targetY = row + lift;
                        if (stepY > 0) {
                            stepY = targetY - top << 10;
                        } else if (stepY < 0) {
                            stepY = targetY - top << 10;
                        } else {
                            stepY = 0;
                        }
                        stepX = targetX - ((posX >> 10) + boxRight) << 10;
                        velocityX = 0;
                        return true;
                    }
                    if (lastTile == 1 || lastTile == 10) {
                        velocityX = 0;
                        stepX = (hit[0] - 1 << 10) - (posX + (boxRight << 10));
                        return true;
                    }
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Left counterpart; solid tiles put the left edge at the tile's right edge (hit[0] + tileW).
     */
    public final boolean moveLeft() {
        if (stepX > 0) {
            return false;
        }
        if (actionNo != 20 && actionNo != 21 || !skipCollision) {
            int tileW = tileMap.cellWidth;
            int tileH = tileMap.cellHeight;
            int fromCol = ((posX >> 10) + boxLeft) / tileW * tileW;
            int toCol = ((posX + stepX >> 10) + boxLeft) / tileW * tileW;
            int top = (posY >> 10) + boxTop;
            int fromRow = ((posY + stepY >> 10) + boxTop) / tileH * tileH;
            int toRow = ((posY + stepY >> 10) + boxBottom) / tileH * tileH;
            int[] hit = {0};
            for (int row = fromRow; row <= toRow; row += tileH) {
                if (sweepForSolid(fromCol, row, toCol, row, -tileW, 0, hit)) {
                    if (lastTile == 4) {
                        if (stage.tileMap.hasTileCode(posX, posY, 4)) {
                            return false;
                        }
                        if (!isSliding()) {
                            subState = 6;
                        }
                        if (actionNo != 0 || direction != Integer.MIN_VALUE) {
                            setAction(0, Integer.MIN_VALUE);
                        }
                        int offset = tileH - (boxBottom - boxTop);
                        int lift = (tileH - (boxBottom - boxTop)) / 2;
                        int targetX = hit[0] + tileW - offset;
                        int targetY = row + lift;
                        if (stepY > 0) {
                            stepY = targetY - top << 10;
                        } else if (stepY < 0) {
                            stepY = targetY - top << 10;
                        } else {
                            stepY = 0;
                        }
                        stepX = targetX - ((posX >> 10) + boxLeft) << 10;
                        velocityX = 0;
                        return true;
                    }
                    if (lastTile == 1 || lastTile == 10) {
                        velocityX = 0;
                        stepX = (hit[0] + tileW << 10) - (posX + (boxLeft << 10));
                        return true;
                    }
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Downward counterpart; solid tiles put the bottom one pixel above the tile (hit[0] - 1).
     */
    public final boolean moveDown() {
        if (stepY < 0) {
            return false;
        }
        if (actionNo != 20 && actionNo != 21 || !skipCollision) {
            int tileW = tileMap.cellWidth;
            int tileH = tileMap.cellHeight;
            int left = (posX >> 10) + boxLeft;
            int fromCol = ((posX + stepX >> 10) + boxLeft) / tileW * tileW;
            int toCol = ((posX + stepX >> 10) + boxRight) / tileW * tileW;
            int fromRow = ((posY >> 10) + boxBottom) / tileH * tileH;
            int toRow = ((posY + stepY >> 10) + boxBottom) / tileH * tileH;
            int[] hit = {0};
            for (int col = fromCol; col <= toCol; col += tileW) {
                if (sweepForSolid(col, fromRow, col, toRow, 0, tileH, hit)) {
                    if (lastTile == 4) {
                        if (stage.tileMap.hasTileCode(posX + (boxRight << 10), posY + (boxTop << 10), 4)) {
                            return false;
                        }
                        if (!isSliding()) {
                            subState = 6;
                        }
                        if (actionNo != 0 || direction != 2) {
                            setAction(0, 2);
                        }
                        int offset = tileW - (boxRight - boxLeft) / 2;
                        int lift = (tileW - (boxRight - boxLeft) / 2) / 2;
                        int targetX = col + offset;
                        int targetY = hit[0] + lift;
                        if (stepX > 0) {
                            stepX = targetX - left << 10;
                        } else if (stepX < 0) {
                            stepX = targetX - left << 10;
                        } else {
                            stepX = 0;
                        }
                        stepY = targetY - ((posY >> 10) + boxBottom) << 10;
                        velocityY = 0;
                        return true;
                    }
                    if (lastTile == 1 || lastTile == 10) {
                        velocityY = 0;
                        stepY = (hit[0] - 1 << 10) - (posY + (boxBottom << 10));
                        return true;
                    }
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Adds items by kind. Kinds 0 and 2 stack up to 99 under category 0, or 2 for ids in Clock's
     * gem range, so the id and not the kind decides the category. Kind 1 adds one equipment piece
     * with no sockets and a quality from DrawUtil.random(Clock.gemRollRange()). Kind 3 goes to
     * addGoods. Collect-quest counts are refreshed afterwards; items that do not fit are not
     * stored.
     */
    public final void addItem(int kind, int itemId, int count) {
        switch (kind) {
            case 0:
            case 2: {
                int remaining = count;
                int category = 0;
                if (itemId >= Clock.firstGemId && itemId <= Clock.lastGemId) {
                    category = 2;
                }
                if (countItems(category, itemId) != 0) {
                    for (int i = 0; i < inventory.length; i++) {
                        if (extractField(2, inventory[i]) == category && extractField(0, inventory[i]) == itemId) {
                            if (extractField(1, inventory[i]) + remaining <= 99) {
                                inventory[i] += (long) remaining;
                                updateItemQuests(kind, itemId);
                                return;
                            }
                            remaining -= 99 - extractField(1, inventory[i]);
                            inventory[i] += (long) (99 - extractField(1, inventory[i]));
                        }
                    }
                }
                for (int i = 0; i < inventory.length; i++) {
                    if (inventory[i] == 0L) {
                        int code = Clock.itemTypeCode(category, itemId);
                        if (remaining <= 99) {
                            // The type code comes from Clock.itemTypeCode; 0x63 is a full stack of
                            // 99.
                            inventory[i] = code << 18 | category << 16 | itemId << 8 | remaining;
                            break;
                        }
                        remaining -= 99;
                        inventory[i] = code << 18 | category << 16 | itemId << 8 | 0x63;
                    }
                }
                break;
            }
            case 1:
                addEquipment(itemId, 0, DrawUtil.random(Clock.gemRollRange()));
                break;
            case 3:
                addGoods(itemId, count);
                break;
            default:
                break;
        }
        updateItemQuests(kind, itemId);
    }

    /**
     * addItem plus a 24-frame wrapped popup naming the item and count in the item's colour.
     */
    public final void gainItem(int kind, int itemId, int count) {
        addItem(kind, itemId, count);
        popupText = "获得【" + Clock.itemName(kind, itemId) + "×" + count + "】";
        popupTimer = 24;
        popupColor = Clock.itemColor(kind, itemId);
        popupCentered = false;
    }

    public final void showPopup(String text, int timer, int color, boolean centered) {
        this.popupText = text;
        this.popupTimer = timer;
        this.popupColor = color;
        this.popupCentered = centered;
    }

    /**
     * Adds gold and shows it in the same wrapped popup style.
     */
    public final void gainGoldPopup(int amount) {
        currency[0] += amount;
        popupText = "获得【金币×" + amount + "】";
        popupTimer = 24;
        popupColor = 13952711;
        popupCentered = false;
    }

    /**
     * Reads slot 0 of Actor.player, not this instance; false while Clock.isLocked().
     */
    public final boolean hasMainQuest() {
        if (Clock.isLocked()) {
            return false;
        }
        if (Actor.player.quests[0] != null) {
            return true;
        }
        return false;
    }

    /**
     * Offers the kill to quests in slot order and stops at the first whose tryTrigger accepts it,
     * so one kill advances at most one quest; the loop body is empty because the condition does
     * the work.
     */
    public final void recordKill(Actor actor) {
        for (int i = 0; i < quests.length && (quests[i] == null || !quests[i].tryTrigger(actor)); i++) {
        }
    }

    /**
     * Recounts collect quests matching this kind and item: resultCount becomes the owned count,
     * bag plus equipped, capped at limit. Falling below limit clears done and reaching it sets
     * done; both refresh the NPC markers for the current task. Returns after the first quest that
     * reaches its limit.
     */
    public final void updateItemQuests(int kind, int itemId) {
        for (int i = 0; i < quests.length; i++) {
            if (quests[i] != null) {
                ScriptAction action = quests[i];
                boolean completed;
                if (action.isCollectQuest() && kind == action.slotKind && itemId == action.slotIndex) {
                    int owned;
                    if ((owned = Actor.player.countItemsOwned(action.slotKind, action.slotIndex)) >= action.limit) {
                        action.resultCount = action.limit;
                    } else {
                        action.resultCount = owned;
                        if (action.done) {
                            action.done = false;
                            Actor.player.updateQuestActors(GameScene.taskId);
                        }
                    }
                    if (action.resultCount == action.limit) {
                        action.done = true;
                        Actor.player.updateQuestActors(GameScene.taskId);
                        completed = true;
                    } else {
                        completed = false;
                    }
                } else {
                    completed = false;
                }
                if (completed) {
                    return;
                }
            }
        }
    }

    public final void bindTrack(ScriptTrack track) {
        this.scriptTrack = track;
    }

    public final ScriptTrack getTrack() {
        return scriptTrack;
    }

    /**
     * Queues a pending track jump for a task that is not loaded.
     */
    public final void addTrigger(int type, int targetId, int resume) {
        int[] trigger = new int[3];
        trigger[0] = type;
        trigger[1] = targetId;
        trigger[2] = resume;
        linkedTriggers.addElement(trigger);
    }

    /**
     * Applies each queued trigger of this task type to the track whose slot matches and drops it;
     * i-- offsets the shift from removeElementAt. Triggers with no matching track stay queued.
     */
    public final void removeTriggers(int type, ScriptTrack[] tracks) {
        if (linkedTriggers.size() == 0) {
            return;
        }
        for (int i = 0; i < linkedTriggers.size(); i++) {
            int[] trigger;
            if ((trigger = (int[]) linkedTriggers.elementAt(i))[0] == type) {
                for (int j = 0; j < tracks.length; j++) {
                    if (trigger[1] == tracks[j].slot) {
                        tracks[j].currentIndex = trigger[2];
                        linkedTriggers.removeElementAt(i);
                        i--;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Puts the hero under script control: clears on-screen messages, freezes actors, stops the
     * current action and optionally jumps the track. Index -1 keeps the track position; any other
     * index needs a track set by bindTrack.
     */
    public final void startSession(int index) {
        GameScene.clearMessage();
        controlMode = 1;
        if (!GameScene.actorsFrozen) {
            GameScene.actorsFrozen = true;
        }
        if (actionNo != 0) {
            setAction(0, direction);
        }
        if (index != -1) {
            scriptTrack.currentIndex = index;
        }
    }

    /**
     * False whenever Clock.isLocked(), whatever controlMode holds.
     */
    public final boolean isControlled() {
        if (Clock.isLocked()) {
            return false;
        }
        if (controlMode == 1) {
            return true;
        }
        return false;
    }

    /**
     * subState 6 is the slide state; reported false while Clock.isPaused().
     */
    private boolean isSliding() {
        if (Clock.isPaused()) {
            return false;
        }
        if (subState == 6) {
            return true;
        }
        return false;
    }

    /**
     * Extends a run by restarting its 700 ms window; no effect outside action 11.
     */
    public final void restartDashTap() {
        if (actionNo == 11) {
            lastTapTime = Clock.now();
        }
    }

    /**
     * Ends script control and any interaction: clears motion, subState, the actor freeze,
     * waitingForTarget and the contact, telling an Enemy contact that the player has left.
     */
    public final void resetMovement() {
        stepY = 0;
        stepX = 0;
        velocityY = 0;
        velocityX = 0;
        subState = 0;
        GameScene.actorsFrozen = false;
        controlMode = 0;
        waitingForTarget = false;
        if (contact != null) {
            if (contact instanceof Enemy) {
                ((Enemy) contact).playerNear = false;
            }
            contact = null;
        }
    }

    /**
     * Enters riding (subState 4) with the sprite in slot 1, cast to Enemy. When the hero already
     * stands 20 pixels (20480) below it, it faces up and shows the prompt at once; otherwise the
     * result of aimAt goes into timer and tickBoarding finishes the approach.
     */
    public final void boardCarrier() {
        subState = 4;
        Enemy guide = (Enemy) GameScene.spriteSlots[1];
        guide.setState(0, 1);
        guide.startRide();
        boolean arrived;
        if (guide.posX == posX && guide.posY == posY - 20480) {
            arrived = true;
        } else {
            timer = aimAt(guide.posX, guide.posY + 20480);
            arrived = false;
        }
        if (arrived) {
            setAction(0, 1);
            GameScene.showMessage(new String[]{"按5键前进"}, -1);
        }
    }

    /**
     * timer counts down in think(): positive means still approaching, 0 is the frame that turns
     * the hero up and shows the prompt, and true comes back only once it is below 0.
     */
    public final boolean tickBoarding() {
        if (timer > 0) {
            return false;
        }
        if (timer == 0) {
            setAction(0, 1);
            GameScene.showMessage(new String[]{"按5键前进"}, -1);
            return false;
        }
        return true;
    }

    public final boolean isRiding() {
        if (subState == 4) {
            return true;
        }
        return false;
    }

    /**
     * Health is set to 2 and then 10 damage goes through takeDamage with the player as source,
     * instead of setting health to 0 directly.
     */
    private void fallIntoPit() {
        health = 2;
        takeDamage(10, Actor.player, 0, true);
    }

    /**
     * Sets skipCollision for action 20 or 21 when isClearArea accepts the landing point: 8 pixels
     * × (frames - 1) ahead for action 20 and 12 × (frames - 2) for 21, matching the speeds update
     * applies. E.g. 6 frames of action 20 test 40 pixels ahead. Other actions just clear the flag.
     */
    private void checkPlacement() {
        skipCollision = false;
        int x = posX >> 10;
        int y = posY >> 10;
        placement: switch (actionNo) {
            case 20:
                switch (direction) {
                    case Integer.MIN_VALUE:
                        if (isClearArea(x - 8 * (spriteSet.frameCount(index) - 1), y)) {
                            skipCollision = true;
                            break placement;
                        }
                        break;
                    case 0:
                        if (isClearArea(x + 8 * (spriteSet.frameCount(index) - 1), y)) {
                            skipCollision = true;
                            break placement;
                        }
                        break;
                    case 1:
                        if (isClearArea(x, y - 8 * (spriteSet.frameCount(index) - 1))) {
                            skipCollision = true;
                            break placement;
                        }
                        break;
                    case 2:
                        if (isClearArea(x, y + 8 * (spriteSet.frameCount(index) - 1))) {
                            skipCollision = true;
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 21:
                switch (direction) {
                    case Integer.MIN_VALUE:
                        if (isClearArea(x - 12 * (spriteSet.frameCount(index) - 2), y)) {
                            skipCollision = true;
                            return;
                        }
                        break;
                    case 0:
                        if (isClearArea(x + 12 * (spriteSet.frameCount(index) - 2), y)) {
                            skipCollision = true;
                            return;
                        }
                        break;
                    case 1:
                        if (isClearArea(x, y - 12 * (spriteSet.frameCount(index) - 2))) {
                            skipCollision = true;
                            return;
                        }
                        break;
                    case 2:
                        if (isClearArea(x, y + 12 * (spriteSet.frameCount(index) - 2))) {
                            skipCollision = true;
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Spawns projectile 31 46 pixels (47104) above the hero and plays action 29 for its frame
     * count, after which think() returns to idle; update gives it a -1024 speed each frame.
     */
    public final void startParry() {
        obtainProjectile(31, 26, posX, posY - 47104);
        setAction(29, direction);
        timer = spriteSet.frameCount(index);
    }

    /**
     * Turns to a direction in idle; ignored while Clock.isLocked().
     */
    public final void faceDirection(int newDirection) {
        if (Clock.isLocked()) {
            return;
        }
        setAction(0, newDirection);
    }

    /**
     * Applies a quest action's result to the giver's track and, unless selfTargeted, to the report
     * target's track.
     */
    public final void applyActionResult(ScriptAction action) {
        applyResult(action.giverTask, action.giverSlot, action.giverScript, true);
        if (!action.selfTargeted) {
            applyResult(action.reportTask, action.reportSlot, action.reportScript, false);
        }
    }

    /**
     * Jumps the track at once when the task is the loaded one, otherwise queues a trigger that
     * removeTriggers replays later.
     */
    private void applyResult(int type, int index, int value, boolean primary) {
        if (type == GameScene.taskId) {
            ScriptTrack track = ((ActorHolder) stage.getSprite(index)).getTrack();
            track.currentIndex = value;
            return;
        }
        addTrigger(type, index, value);
    }

    /**
     * Ends a blocked slide: from lastAction and the facing it picks a probe point one pixel past a
     * box corner, two cells ahead sideways or one cell ahead vertically, and leaves the slide
     * state (subState 0, idle unless running) when that point has tile code 0.
     */
    private void stopAtWall() {
        int y = posY >> 10;
        int x = posX >> 10;
        switch (lastAction) {
            case 0:
                if (direction == Integer.MIN_VALUE) {
                    x = x + boxLeft - (tileMap.cellWidth << 1) - 1;
                    y = y + boxBottom + 1;
                    break;
                }
                if (direction == 2) {
                    x = x + boxLeft - 1;
                    y = y + boxBottom + 1 + tileMap.cellHeight;
                }
                break;
            case 1:
                if (direction == 0) {
                    x = x + boxRight + (tileMap.cellWidth << 1) + 1;
                    y = y + boxBottom + 1;
                    break;
                }
                if (direction == 2) {
                    x = x + boxRight + 1;
                    y = y + boxBottom + 1 + tileMap.cellHeight;
                }
                break;
            case 2:
                if (direction == 0) {
                    x = x + boxRight + (tileMap.cellWidth << 1) + 1;
                    y = y + boxTop - 1;
                    break;
                }
                if (direction == 1) {
                    x = x + boxRight + 1;
                    y = y + boxTop - 1 - tileMap.cellHeight;
                }
                break;
            case 3:
                if (direction == Integer.MIN_VALUE) {
                    x = x + boxLeft - (tileMap.cellWidth << 1) - 1;
                    y = y + boxTop - 1;
                    break;
                }
                if (direction == 1) {
                    x = x + boxLeft - 1;
                    y = y + boxTop - 1 - tileMap.cellHeight;
                }
                break;
            default:
                break;
        }
        if (stage.tileMap.hasTileCode(x << 10, y << 10, 0)) {
            subState = 0;
            if (actionNo != 11) {
                setAction(0, direction);
            }
        }
    }

    /**
     * True when a straight step runs into an active enemy; stopped, poisoned, subState 15 or 16
     * enemies and dead ones in action 23 are skipped, and steps on both axes are not tested.
     */
    private boolean collidesWithEnemy() {
        for (int i = 0; i < GameScene.spriteSlots.length; i++) {
            Unit unit;
            if (GameScene.spriteSlots[i] != null && GameScene.spriteSlots[i].isEnemyType()
                    && !(unit = (Unit) GameScene.spriteSlots[i]).isStopped() && !unit.poisoned && unit.subState != 15
                    && unit.subState != 16 && (unit.health > 0 || unit.actionNo != 23)) {
                if (stepY == 0 && stepX != 0) {
                    if (stepX < 0) {
                        if (collideLeft(unit)) {
                            return true;
                        }
                    } else if (stepX > 0 && collideRight(unit)) {
                        return true;
                    }
                } else if (stepY != 0 && stepX == 0) {
                    if (stepY < 0) {
                        if (collideUp(unit)) {
                            return true;
                        }
                    } else if (stepY > 0 && collideDown(unit)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Starts the six-frame floating number paint draws.
     */
    public final void showAmount(int value) {
        effectFrames = 6;
        shownAmount = value;
    }

    /**
     * Queues a news marker for a sprite of a task; duplicates are kept and each one is saved.
     * Ignored while Clock.isPaused().
     */
    public final void addQuestEvent(int type, int id) {
        if (Clock.isPaused()) {
            return;
        }
        int[] event = new int[2];
        event[0] = type;
        event[1] = id;
        questEvents.addElement(event);
    }

    /**
     * Removes only the first matching pair and reports whether one was found; false while
     * Clock.isPaused().
     */
    public final boolean removeQuestEvent(int type, int id) {
        if (Clock.isPaused()) {
            return false;
        }
        for (int i = 0; i < questEvents.size(); i++) {
            int[] event;
            if ((event = (int[]) questEvents.elementAt(i))[0] == type && event[1] == id) {
                questEvents.removeElementAt(i);
                return true;
            }
        }
        return false;
    }

    // Conveyor tiles push a sliding hero diagonally.
    private boolean isPushedByTile(int heading) {
        // Acts only in the slide state. Touching NPC sprite type 58 sets a down-left walk and type
        // 60 an up-left walk at slide speed, unless startAction has its sign bit set; either way
        // it returns true, so the held-key code sets no other velocity this frame.
        if (Clock.isPaused()) {
            return false;
        }
        if (!isSliding()) {
            return false;
        }
        for (int i = 0; i < GameScene.spriteSlots.length; i++) {
            if (GameScene.spriteSlots[i] != null && GameScene.spriteSlots[i].isNpcType()
                    && collidesWith(GameScene.spriteSlots[i], 0)) {
                switch (GameScene.spriteSlots[i].typeId) {
                    case 58:
                        if ((startAction & 0x80000000) == 0) {
                            if (actionNo != 1) {
                                setAction(1, direction);
                            }
                            velocityX = -(tileMap.cellWidth / 4) << 10;
                            velocityY = tileMap.cellHeight / 8 << 10;
                        }
                        return true;
                    case 60:
                        if ((startAction & 0x80000000) == 0) {
                            if (actionNo != 1) {
                                setAction(1, direction);
                            }
                            velocityX = -(tileMap.cellWidth / 4) << 10;
                            velocityY = -(tileMap.cellHeight / 8) << 10;
                        }
                        return true;
                    default:
                        break;
                }
            }
        }
        return false;
    }
}
