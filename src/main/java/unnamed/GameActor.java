/*
 * Runs short-lived actors whose behaviour effectKind selects: falling objects, projectiles, timed
 * hit areas, placed items that can catch an enemy, and a marker that tracks the player standing on
 * it. Positions are fixed point with 10 fractional bits, so one pixel is 1024 units. update moves
 * the actor and removes it on landing or after a set travel distance. think picks whom it can hit,
 * applies hits through attackTarget and advances each kind's lifecycle, often by rewriting
 * effectKind so that a later call takes another branch.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class GameActor extends Actor {
    /**
     * The actor this effect acts for, and it may be null. think picks targets by its side, and the
     * default damage adds its attackPower.
     */
    public ActorBase source;
    /**
     * Kinds 17, 20 and 27 follow this actor, and kinds 10 and 11 hold it as their enemy. It must
     * be set before those kinds run.
     */
    public ActorBase targetActor;

    public int effectKind;
    /**
     * The fixed-point y at which kinds 2, 4, 13, 15 and 16 land. paint also draws their extra
     * sprite at this y.
     */
    public int groundY;

    /**
     * The item variant for kinds 7 to 9. Type 0 spends powderCount, type 1 depends on canSelect,
     * types 2 and 3 spend trapCount and hold an enemy, and type 3 also poisons on release.
     */
    public int placedType;

    /**
     * One flag shared by every instance. A placedType 1 item is removed while it is false. It is
     * cleared when such an item meets a blocked or special tile, or when a placedType 2 item
     * catches an enemy.
     */
    public static boolean canSelect;

    /**
     * Eight {x, y, third} rows. The x, y pairs ring the origin, and the third column rises by 20
     * from -40 to 100.
     */
    public static final int[][] SPAWN_OFFSETS = {
            {0, -40, -40},
            {-30, -20, -20},
            {-50, 0, 0},
            {-30, 20, 20},
            {0, 40, 40},
            {30, 20, 60},
            {50, 0, 80},
            {30, -20, 100}
    };

    /**
     * Ten {x, y} pairs: five on the x axis from -60 to 60 in steps of 30, then five on the y axis.
     * The origin appears in both halves.
     */
    public static final int[][] CROSS_OFFSETS = {
            {-60, 0},
            {-30, 0},
            {0, 0},
            {30, 0},
            {60, 0},
            {0, -60},
            {0, -30},
            {0, 0},
            {0, 30},
            {0, 60}
    };

    public GameActor(int actorType, ResourceLoader2 animation) {
        super(actorType, animation);
    }

    /**
     * The step starts as the velocity, each kind may change the step or the position, and the step
     * is added last. So a landed actor keeps its x step, and a following kind ends at the target
     * position plus its own velocity.
     */
    public final void update() {
        advanceFrame();
        stepX = velocityX;
        stepY = velocityY;

        switch (effectKind) {
            case 2:
                // Kind 2 clamps to groundY and is replaced by a kind 1 effect at the landing point
                // with the same source. The kinds below do the same with kind 3.
                if (posY >= groundY) {
                    posY = groundY;
                    stepY = 0;
                    removeFromStage();
                    spawnEffect(posX, posY, 1, source, null);
                }
                break;
            case 4:
            case 13:
            case 15:
            case 16:
                if (posY >= groundY) {
                    posY = groundY;
                    stepY = 0;
                    removeFromStage();
                    spawnEffect(posX, posY, 3, source, null);
                }
                break;
            case 6:
            case 14:
                // Removed once it has travelled 320 pixels from its start in its direction of flight
                if (velocityX < 0) {
                    // 320 << 10 is 327680, which is 320 pixels in fixed point. The x distance
                    // decides while velocityX is nonzero, and y is checked only when velocityX is
                    // 0.
                    if (posX <= startX - (320 << 10)) {
                        removeFromStage();
                    }
                } else if (velocityX > 0) {
                    if (posX >= startX + (320 << 10)) {
                        removeFromStage();
                    }
                } else if (velocityY < 0) {
                    if (posY <= startY - (320 << 10)) {
                        removeFromStage();
                    }
                } else if (velocityY > 0 && posY >= startY + (320 << 10)) {
                    removeFromStage();
                }
                break;
            case 17:
            case 20:
            case 27:
                posX = targetActor.posX;
                posY = targetActor.posY;
                break;
            case 24:
                // Kind 24 ends once it is 320 pixels above its start, and no other direction ends
                // it here.
                if (posY <= startY - (320 << 10)) {
                    removeFromStage();
                }
                break;
            default:
                break;
        }

        posX += stepX;
        posY += stepY;
    }

    /**
     * Each call has two stages: first the hits for the kinds listed first, then each kind's own
     * lifecycle step.
     */
    public final void think() {
        boolean canHit = false;

        switch (effectKind) {
            // Kinds 10, 11, 18 and 20 are listed here, but attackTarget gives them zero damage.
            case 1: case 3: case 5:
            case 10: case 11:
            case 18:
            case 24: case 25: case 26:
            case 6: case 14: case 20:
                canHit = true;
                break;
            default:
                break;
        }

        if (canHit) {
            // With no source, the actor hits the player and every living enemy. A non-enemy source
            // hits only enemies, and an enemy source hits only the player.
            if (source == null) {
                attackTarget(player);
                for (int i = 0; i < GameScene.spriteSlots.length; i++) {
                    if (GameScene.spriteSlots[i] != null && GameScene.spriteSlots[i].isEnemyType()) {
                        Unit e = (Unit) GameScene.spriteSlots[i];
                        if (e.health > 0) {
                            attackTarget(e);
                        }
                    }
                }
            } else if (!source.isEnemyType()) {
                for (int i = 0; i < GameScene.spriteSlots.length; i++) {
                    if (GameScene.spriteSlots[i] != null && GameScene.spriteSlots[i].isEnemyType()) {
                        Unit e = (Unit) GameScene.spriteSlots[i];
                        if (e.health > 0) {
                            attackTarget(e);
                        }
                    }
                }
            } else {
                attackTarget(player);
            }
        }

        switch (effectKind) {
            case 19:
                // Kind 19 plays its animation once: when it finishes, frame is set to the last
                // frame and the actor is removed. Kinds 0, 1, 3, 5, 25 and 26 below do the same.
                if (isAnimationDone()) {
                    frame = frameCount - 1;
                    removeFromStage();
                    return;
                }
                break;
            case 21:
            case 22:
                // Kind 21 waits for the player to overlap it, then switches to kind 22 with action
                // 28. Kind 22 calls enterSavePoint on each later call while the overlap lasts.
                // Once the player leaves, it calls leaveSavePoint and returns to kind 21 with
                // action 27.
                switch (effectKind) {
                    case 21:
                        if (collidesWith(player, 0)) {
                            setAction(28);
                            effectKind = 22;
                            return;
                        }
                        break;
                    case 22:
                        if (!collidesWith(player, 0)) {
                            setAction(27);
                            effectKind = 21;
                            player.leaveSavePoint();
                            return;
                        }
                        player.enterSavePoint();
                        break;
                    default:
                        break;
                }
                break;
            case 0: case 1: case 3: case 5:
            case 25: case 26:
                if (isAnimationDone()) {
                    frame = frameCount - 1;
                    removeFromStage();
                    return;
                }
                break;
            case 20:
                // Kinds 20, 18, 17 and 27 count timer down once per call and end at 0 or below. A
                // timer that is not set above 0 ends them on the first call.
                timer--;
                if (isTimerDone()) {
                    removeFromStage();
                    return;
                }
                break;
            case 18:
                timer--;
                if (isTimerDone()) {
                    removeFromStage();
                    obtainProjectile(14, 26, posX, posY);
                    return;
                }
                break;
            case 17:
                timer--;
                if (isTimerDone()) {
                    frame = frameCount - 1;
                    removeFromStage();
                    return;
                }
                break;
            case 27:
                timer--;
                if (isTimerDone()) {
                    frame = frameCount - 1;
                    removeFromStage();
                    return;
                }
                break;
            case 11:
                timer--;
                // This is the hold phase. The target's isRanged is set again on every call during
                // the 50 ticks that kind 10 starts. On release it is cleared only if the target is
                // still alive.
                targetActor.isRanged = true;
                if (isTimerDone()) {
                    if (targetActor.health > 0) {
                        targetActor.isRanged = false;
                    }
                    setAction(2);
                    if (placedType == 3) {
                        for (int i = 0; i < GameScene.spriteSlots.length; i++) {
                            if (GameScene.spriteSlots[i] != null && GameScene.spriteSlots[i].isEnemyType()) {
                                Unit e = (Unit) GameScene.spriteSlots[i];
                                if (e.health > 0 && collidesWith(e, 0)) {
                                    // Only placedType 3 poisons, for 480 ticks, and only living
                                    // enemies that overlap the actor at release.
                                    e.poisonTimer = 480;
                                    e.poisoned = true;
                                }
                            }
                        }
                    }
                    effectKind = 12;
                }
                return;
            case 12:
                if (isAnimationDone()) {
                    // Only placedType 2 and 3 items reach kind 12. It decrements trapCount when
                    // its animation ends.
                    player.trapCount--;
                    frame = frameCount - 1;
                    removeFromStage();
                    return;
                }
                break;
            case 10:
                if (isAnimationDone()) {
                    effectKind = 11;
                    setAction(5);
                    timer = 50;
                    return;
                }
                break;
            case 7: case 8: case 9:
                // Tiles are checked at the pixel position (posX >> 10). A blocked or special tile
                // always ends the item. Type 0 decrements powderCount, types 2 and 3 decrement
                // trapCount, and type 1 clears canSelect.
                if (isBlockedAt(posX >> 10, posY >> 10)
                        || isSpecialTileAt(posX >> 10, posY >> 10)) {
                    switch (placedType) {
                        case 0:
                            player.powderCount--;
                            if (isBlockedAt(posX >> 10, posY >> 10)) {
                                obtainProjectile(2, 26, posX, posY);
                            }
                            break;
                        case 1:
                            canSelect = false;
                            if (isBlockedAt(posX >> 10, posY >> 10)) {
                                obtainProjectile(2, 26, posX, posY);
                            }
                            break;
                        case 2:
                        case 3:
                            player.trapCount--;
                            if (isBlockedAt(posX >> 10, posY >> 10)) {
                                obtainProjectile(2, 48, posX, posY);
                            }
                            break;
                    }
                    // A tile that is both blocked and special gets both obtainProjectile calls.
                    if (isSpecialTileAt(posX >> 10, posY >> 10)) {
                        obtainProjectile(17, 26, posX, posY);
                    }
                    removeFromStage();
                } else {
                    // If findTarget finds nothing, a type 0 item stays in place and is checked
                    // again on the next call. A type 1 item ends whenever canSelect is false, even
                    // with no target.
                    switch (placedType) {
                        case 0:
                            if (findTarget(true) != null) {
                                player.powderCount--;
                                spawnEffect(posX, posY, 5, null, null);
                                removeFromStage();
                            }
                            break;
                        case 1:
                            if (!canSelect || findTarget(true) != null) {
                                spawnEffect(posX, posY, 5, null, null);
                                removeFromStage();
                            }
                            break;
                        case 2:
                            // Types 2 and 3 retry findTarget(false) on each call. When it finds an
                            // actor, they hold it, take the player as source and start kind 10
                            // with action 1. After its animation, kind 10 becomes kind 11 with a
                            // 50-tick timer.
                            targetActor = findTarget(false);
                            if (targetActor != null) {
                                targetActor.isRanged = true;
                                source = player;
                                effectKind = 10;
                                canSelect = false;
                                setAction(1);
                            }
                            break;
                        case 3:
                            targetActor = findTarget(false);
                            if (targetActor != null) {
                                targetActor.isRanged = true;
                                source = player;
                                effectKind = 10;
                                setAction(1);
                            }
                            break;
                    }
                }
                return;
            default:
                break;
        }
    }

    public final void load(byte[] data) {
        super.load(data);
        // index comes from the base load. Index 27 starts the actor as the kind 21 marker.
        if (index == 27) {
            effectKind = 21;
        }
    }

    private boolean isTimerDone() {
        if (timer <= 0) {
            return true;
        }
        return false;
    }

    /**
     * Hits the enemy only if it is alive, its action is outside 16 to 29, and collidesWith mode 1
     * reports overlap. No record of earlier hits is kept, so an effect that stays in place can hit
     * again on later calls.
     */
    private void attackTarget(ActorBase enemy) {
        if (enemy.actionNo >= 16 && enemy.actionNo <= 29 || enemy.health <= 0) {
            return;
        }
        boolean shouldNotify = true;

        if (collidesWith(enemy, 1)) {
            // Base damage is 12 plus DrawUtil.random(8). Kind 1 and the default branch keep it.
            int damage = 12 + DrawUtil.random(8);
            switch (effectKind) {
                case 1:
                    frame = frameCount - 1;
                    removeFromStage();
                    break;
                case 5:
                    spawnEffect(enemy.posX, enemy.posY, 17, enemy, enemy);
                    damage = 0;
                    // Damage is 100 times the highest i from 5 down to 1 for which isLearned(i +
                    // 25) is true, or 0 if there is none. Example: with ids 26 and 28 learned, i
                    // is 3 and damage is 300.
                    for (int i = 5; i >= 1; i--) {
                        if (player.isLearned((i + 26) - 1)) {
                            damage = i * 100;
                            break;
                        }
                    }
                    break;
                case 10:
                case 11:
                    // Kinds 10 and 11 reach takeDamage with zero damage and with notification off.
                    damage = 0;
                    shouldNotify = false;
                    break;
                case 18:
                    damage = 0;
                    break;
                case 20:
                    damage = 0;
                    break;
                case 25:
                    spawnEffect(enemy.posX, enemy.posY, 17, enemy, enemy);
                    // Integer division rounds down, so attackPower 50 gives 16.
                    damage = player.attackPower / 3;
                    break;
                case 26:
                    spawnEffect(enemy.posX, enemy.posY, 27, enemy, enemy);
                    damage = player.attackPower / 3;
                    break;
                default:
                    if (source != null && (source instanceof ActorBase)) {
                        // Only a positive margin is added. attackPower 30 against defence 20 adds
                        // 10, while 15 against 20 adds nothing.
                        int overkill = source.attackPower - enemy.defence;
                        if (overkill > 0) {
                            damage += overkill;
                        }
                    }
                    break;
            }
            enemy.takeDamage(damage, this, 3, shouldNotify);
        }
    }

    public final void paint(Graphics g, int offsetX, int offsetY) {
        int x = (posX >> 10) - offsetX;
        // y uses groundY, not posY, so for falling kinds the extra sprite stays on the landing
        // line while the actor drops. super.paint then draws the actor itself.
        int y = (groundY >> 10) - offsetY;

        switch (effectKind) {
            case 2:
            case 4:
            case 13:
            case 15:
            case 16:
                ResourceLoader2 effect = ResourceLoader2.find(26);
                // The frame follows the global frameCounter, wrapped by this actor's spriteSet
                // frame count for sequence 11.
                effect.draw(g, x, y, 11,
                        GameScreen.frameCounter % spriteSet.frameCount(11),
                        0);
                break;
        }

        super.paint(g, offsetX, offsetY);
    }
}
