/*
 * Drives a non-player actor that either stands still, patrols back and forth along one axis, or,
 * for type 79, runs a ride sequence that the hero boards and steers. load reads the patrol setup
 * from the actor record. think runs once per tick as a state machine on subState: 0 is idle or
 * patrol with player detection, 1 is scripted talk through a bound ScriptTrack, and 2 is the ride.
 * update then turns velocities into steps and position. setMotion picks patrol animations relative
 * to startAction, while setState picks fixed ride animations, and paint draws a marker chosen from
 * the quest, news and nearby flags.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Enemy extends ActorBase implements ActorHolder {
    /**
     * Together with questDone, this picks the marker that paint draws; markQuest and markNews keep
     * hasQuest and hasNews from both being set.
     */
    public boolean hasQuest;
    public boolean questDone;
    private boolean hasNews;
    /**
     * Drives the actor while subState is 1; think advances it once per tick.
     */
    private ScriptTrack scriptTrack;
    private boolean patrolling;
    /**
     * Patrol bounds are fixed point with 10 fraction bits and are set by load; only the pair on
     * the patrol axis is filled in.
     */
    private int patrolMinX;
    private int patrolMaxX;
    private int patrolMinY;
    private int patrolMaxY;
    /**
     * Phase 0 pauses before moving, 1 moves toward the far bound, and 2 stands facing the player
     * while the player is in sight.
     */
    private int patrolPhase;
    /**
     * Static, so one value is shared by every Enemy; think rewrites it before each use, 70 for
     * type 79 and 15 otherwise.
     */
    private static int sightRange = 15;
    /**
     * Set once the player comes within sight and this actor registers as the player's contact;
     * paint shows marker 9 for it.
     */
    public boolean playerNear;

    /**
     * Pixels subtracted from the height when the ride comes back after sinking; given by spawnAt.
     */
    private int returnOffset;
    /**
     * Copy of velocityX taken at the start of update, used to restore stepX after a floor hit.
     */
    private int prevSpeedX;

    public Enemy(int id, ResourceLoader2 layer) {
        super(id, layer);
    }

    public final void bindTrack(ScriptTrack handler) {
        scriptTrack = handler;
    }

    public final ScriptTrack getTrack() {
        return scriptTrack;
    }

    /**
     * Other types switch to the scripted state 1, which think leaves once the bound track reports
     * it has finished.
     */
    public final void interact() {
        if (typeId == 79) { // the turtle surfaces for the hero to jump on (think, states 4 and 3)
            startRide();
            setState(4, 1);
            return;
        }
        subState = 1;
    }

    public final void startRide() {
        subState = 2;
    }

    /**
     * Record bytes 7 to 10 hold the patrol setup: the flag, the speed in pixels per tick, the end
     * cell, and the axis, where 0 means horizontal.
     */
    public final void load(byte[] record) {
        super.load(record);
        switch(typeId) {
            case 79:
                setState(0, 1);
                lastAction = -1;
                subState = 0;
                break;
            default:
                patrolling = record[7] == 1;
                if (patrolling) {
                    // The speed goes to fixed point, so record[8] = 3 gives 3072 per tick.
                    speedScale = record[8] << 10;
                    boolean horizontal = record[10] == 0;
                    // The end cell times cellWidth, then shifted as a whole; for example, cell 5
                    // with 16-pixel cells gives 80 pixels, which is 81920.
                    int patrolEnd = record[9] * tileMap.cellWidth << 10;
                    if (horizontal) {
                        // Start and end are ordered into min and max, and direction points at the
                        // far end so the first move leaves the start: 0 right, Integer.MIN_VALUE
                        // left, 2 down, 1 up.
                        if (patrolEnd >= startX) {
                            patrolMinX = startX;
                            patrolMaxX = patrolEnd;
                            direction = 0;
                        } else {
                            patrolMinX = patrolEnd;
                            patrolMaxX = startX;
                            direction = Integer.MIN_VALUE;
                        }
                    } else if (patrolEnd >= startY) {
                        patrolMinY = startY;
                        patrolMaxY = patrolEnd;
                        direction = 2;
                    } else {
                        patrolMinY = patrolEnd;
                        patrolMaxY = startY;
                        direction = 1;
                    }

                    velocityY = velocityX = 0;
                    // The first phase-0 pause uses 30, the same value used after each turn.
                    timer = 30;
                    patrolPhase = 0;
                }
        }

        clearFlags();
    }

    /**
     * Actions 0 and 2 use the base animation, and action 1 uses the moving set. Left facing reuses
     * the right-facing index with the sign bit ORed in. For example, with startAction 4, moving up
     * gives setAction(7) and moving left gives 5 | Integer.MIN_VALUE. A direction outside the four
     * leaves the animation as it was.
     */
    public final void setMotion(int newAction, int newDirection) {
        actionNo = newAction;
        direction = newDirection;
        switch(actionNo) {
            case 0:
                switch(direction) {
                    case Integer.MIN_VALUE:
                        setAction(startAction | Integer.MIN_VALUE);
                        break;
                    case 0:
                        setAction(startAction);
                        break;
                    case 1:
                        setAction(startAction + 1);
                        break;
                    case 2:
                        setAction(startAction);
                }
                break;
            case 1:
                switch(direction) {
                    case Integer.MIN_VALUE:
                        setAction(startAction + 1 | Integer.MIN_VALUE);
                        break;
                    case 0:
                        setAction(startAction + 1);
                        break;
                    case 1:
                        setAction(startAction + 3);
                        break;
                    case 2:
                        setAction(startAction + 2);
                }
                break;
            case 2:
                switch(direction) {
                    case Integer.MIN_VALUE:
                        setAction(startAction | Integer.MIN_VALUE);
                        break;
                    case 0:
                        setAction(startAction);
                        break;
                    case 1:
                        setAction(startAction + 1);
                        break;
                    case 2:
                        setAction(startAction);
                        break;
                    default:
                        break;
                }
        }

    }

    /**
     * The speed is placed on one axis only, with left and up negative; an unknown direction stops
     * the actor.
     */
    private void setVelocityFor(int speed, int dir) {
        switch(dir) {
            case Integer.MIN_VALUE:
                velocityX = -speed;
                velocityY = 0;
                break;
            case 0:
                velocityX = speed;
                velocityY = 0;
                break;
            case 1:
                velocityX = 0;
                velocityY = -speed;
                break;
            case 2:
                velocityX = 0;
                velocityY = speed;
                break;
            default:
                velocityX = 0;
                velocityY = 0;
        }

    }

    public final void think() {
        switch(subState) {
            case 0:
                if (patrolling) {
                    switch(patrolPhase) {
                        case 0:
                            // The post-decrement test fires only once the count is already below
                            // zero, so a start value of 30 lets 31 calls pass before the move
                            // begins.
                            if (timer-- < 0) {
                                patrolPhase = 1;
                                if (direction == 0) {
                                    // The timer is the distance to the bound rounded up to whole
                                    // ticks: 10 pixels left at 3 pixels per tick gives 10239 /
                                    // 3072 + 1 = 4.
                                    timer = (patrolMaxX - posX - 1) / speedScale + 1;
                                } else if (direction == Integer.MIN_VALUE) {
                                    timer = (posX - patrolMinX - 1) / speedScale + 1;
                                } else if (direction == 2) {
                                    timer = (patrolMaxY - posY - 1) / speedScale + 1;
                                } else if (direction == 1) {
                                    timer = (posY - patrolMinY - 1) / speedScale + 1;
                                }

                                setMotion(1, direction);
                                setVelocityFor(speedScale, direction);
                            }
                            break;
                        case 1:
                            if (timer-- < 0) {
                                // The direction is reversed when the move ends, so after the
                                // 30-tick pause the next move heads back toward the opposite
                                // bound.
                                if (direction == Integer.MIN_VALUE) {
                                    direction = 0;
                                } else if (direction == 0) {
                                    direction = Integer.MIN_VALUE;
                                } else if (direction == 1) {
                                    direction = 2;
                                } else if (direction == 2) {
                                    direction = 1;
                                }

                                setMotion(0, direction);
                                setVelocityFor(0, direction);
                                timer = 30;
                                patrolPhase = 0;
                            }
                            break;
                        case 2:
                            // This repeats every tick while the player stays in sight, holding the
                            // actor still; phase 0 resumes only after the player leaves range,
                            // below.
                            setMotion(2, direction);
                            setVelocityFor(0, direction);
                            break;
                        default:
                            break;
                    }
                }

                // Patrol still runs while the player is controlled, but detection and contact
                // changes are skipped.
                if (player.isControlled()) {
                    return;
                }

                if (typeId == 79) {
                    sightRange = 70;
                } else {
                    sightRange = 15;
                }

                if (inRange(player, sightRange, sightRange)) {
                    if (patrolling) {
                        patrolPhase = 2;
                    }

                    if (!playerNear) {
                        // The contact is registered only on the tick the player enters range.
                        // While stage.checkingClear is set, entry is put off, and because
                        // playerNear stays false it is tried again the next tick.
                        if (stage.checkingClear) {
                            return;
                        }

                        playerNear = true;
                        player.setContact(this);
                        return;
                    }
                    break;
                }

                // actionNo 2 here means phase 2 stopped the actor, so patrolling restarts from a
                // pause once the player is gone.
                if (patrolling && actionNo == 2) {
                    patrolPhase = 0;
                }

                playerNear = false;
                // This runs on every out-of-range tick, not only on leaving.
                player.clearContact(this);
                return;
            case 1:
                // The track is advanced once per tick with this actor, and true ends the script.
                // With no track bound, the actor stays in this state until subState is set
                // elsewhere.
                if (scriptTrack != null && scriptTrack.advance(this)) {
                    subState = 0;
                    playerNear = false;
                    return;
                }
                break;
            case 2:
                // The ride runs through actionNo. State 4 counts down and then shows a prompt.
                // State 3 plays an animation and boards an overlapping player. State 0 waits for
                // boarding input. State 1 is ridden. State 2 sinks. State 5 rises away.
                switch(typeId) {
                    case 79:
                        switch(actionNo) {
                            case 0:
                                // Input is read only on ticks where player.tickBoarding() returns
                                // true.
                                if (player.tickBoarding()) {
                                    handleInput();
                                    return;
                                }
                                break;
                            case 1:
                                setGhostVelocity(velocityX, velocityY);
                                handleInput();
                                if (player.isRiding()) {
                                    // The rider is pinned to this actor, 15 pixels (15360) below
                                    // it, on each riding tick.
                                    player.posX = posX;
                                    player.posY = posY + 15360;
                                    return;
                                }
                                break;
                            case 2:
                                setGhostVelocity(0, 0);
                                if (isAnimationDone()) {
                                    // Holds the final frame so the finished animation stays on
                                    // screen.
                                    frame = spriteSet.frameCount(index) - 1;
                                    // The timer comes from spawnAt: a positive delay waits in
                                    // state 4 and comes back, while zero or less removes the
                                    // actor.
                                    if (timer > 0) {
                                        setState(4, 1);
                                        // The shift is done in whole pixels. Since << binds more
                                        // loosely than + and -, the whole sum is shifted back, and
                                        // any fraction of posY is dropped.
                                        posY = (posY >> 10) + boxTop - boxBottom - returnOffset << 10;
                                        return;
                                    }

                                    removeFromStage();
                                    return;
                                }
                                break;
                            case 3:
                                if (isAnimationDone()) {
                                    frame = spriteSet.frameCount(index) - 1;
                                    // If the player overlaps when the animation ends, the player
                                    // boards; otherwise the actor moves off as state 5 with an
                                    // 80-tick timer.
                                    if (player.collidesWith(this, 0)) {
                                        player.boardCarrier();
                                        return;
                                    }

                                    setState(5, 1);
                                    stage.setPendingSprite(player);
                                    timer = 80;
                                    return;
                                }
                                break;
                            case 4:
                                // Counts down the timer left by spawnAt or the last state, then
                                // shows the prompt for 30 and starts state 3.
                                timer--;
                                if (timer < 0) {
                                    GameScene.showMessage(new String[]{"按1键跳上龟背"}, 30);
                                    setState(3, 1);
                                }
                                break;
                            case 5:
                                velocityX = 0;
                                // Rises at 2 pixels per tick; starting from 80, the timer goes
                                // below zero on the 81st call and the actor is released.
                                velocityY = -2048;
                                timer--;
                                if (timer < 0) {
                                    releaseFromStage();
                                    return;
                                }
                                break;
                            default:
                                break;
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

    public final void update() {
        advanceFrame();
        // Each tick starts from the current velocities; hit tests below may change stepX and stepY
        // before the position moves.
        prevSpeedX = stepX = velocityX;
        stepY = velocityY;
        switch(typeId) {
            case 79:
                if (subState == 2) {
                    // On floor contact the ride stops, but this tick's horizontal step is reset to
                    // prevSpeedX. Every fifth frame a riding player takes damage unless the
                    // player's action is 16.
                    if (hitFloor()) {
                        velocityY = 0;
                        velocityX = 0;
                        stepX = prevSpeedX;
                        if (player.actionNo != 16 && GameScreen.frameCounter % 5 == 0 && player.isRiding()) {
                            player.takeDamage(1 + DrawUtil.random(3), this, 0, true);
                        }
                    } else if (velocityY == 0 && actionNo == 1) {
                        velocityY = -2048;
                        spawnGhost(posX, -1);
                    }

                    // 15 pixels above posY, the same offset used to pin the rider.
                    int headY = posY - 15360;
                    int cameraTop = layer.getHost().cameraY >> 10;
                    // sank below the bottom of the screen
                    if ((headY >> 10) + boxBottom >= cameraTop + 320) {
                        velocityY = 0;
                        velocityX = 0;
                        // Checked so the sink state is not set again on each tick spent below the
                        // screen.
                        if (actionNo != 2) {
                            setState(2, 1);
                        }
                    }

                    switch(direction) {
                        case Integer.MIN_VALUE:
                            hitWallRight();
                            break;
                        case 0:
                            hitWallLeft();
                            break;
                        default:
                            break;
                    }
                }
                break;
            default:
                break;
        }

        // Applies the step after any wall or floor test has adjusted it.
        posX += stepX;
        posY += stepY;
        // The shadow follows on the ground and is parked at 0,0 while airborne.
        if (!isAirborne()) {
            if (shadow != null) {
                shadow.posX = posX;
                shadow.posY = posY;
            }
        } else if (shadow != null) {
            shadow.posY = 0;
            shadow.posX = 0;
        }

    }

    public final void paint(Graphics g, int scrollX, int scrollY) {
        switch(typeId) {
            case 79:
                // Type 79 is not drawn during the state-4 countdown.
                if (actionNo != 4) {
                    super.paint(g, scrollX, scrollY);
                }
                break;
            default:
                super.paint(g, scrollX, scrollY);
        }

        // Markers are skipped while actors are frozen, while the player is controlled, and while a
        // type-79 ride is running.
        if (!GameScene.actorsFrozen && !player.isControlled() && (typeId != 79 || subState != 2)) {
            ResourceLoader2 res = ResourceLoader2.find(74);
            int drawX = (posX >> 10) - scrollX;
            int drawY = (posY >> 10) - scrollY;
            // Pixels above the actor: 45 by default, 30 for type 21, and 20 for type 72 when index
            // is 2, 3 or 4.
            int offset = 45;
            switch(typeId) {
                case 21:
                    offset = 30;
                    break;
                case 72:
                    if (index != 2 && index != 3 && index != 4) {
                        break;
                    }
                    offset = 20;
                    break;
                default:
                    break;
            }

            // At most one marker is drawn, in this priority: finished quest (7), open quest (10),
            // news (8), player near (9). Each animates by frameCounter modulo its frame count.
            if (hasQuest) {
                if (questDone) {
                    res.draw(g, drawX, drawY - offset, 7, GameScreen.frameCounter % res.frameCount(7), 0);
                    return;
                }
                res.draw(g, drawX, drawY - offset, 10, GameScreen.frameCounter % res.frameCount(10), 0);
                return;
            }

            if (hasNews) {
                res.draw(g, drawX, drawY - offset, 8, GameScreen.frameCounter % res.frameCount(8), 0);
                return;
            }

            if (playerNear) {
                res.draw(g, drawX, drawY - offset, 9, GameScreen.frameCounter % res.frameCount(9), 0);
            }
        }
    }

    public final void clearFlags() {
        questDone = hasQuest = hasNews = false;
    }

    /**
     * Does nothing while the player is dead. In action 0 it consumes one queued key, and 16
     * (select or '5' in GameCanvas.keyPressed) launches the ride upward at 2 pixels per tick. In
     * action 1 it reads the held key instead: 1 and 2 steer left and right at 4 pixels per tick,
     * calling setState only when the facing changes; 32 ('*') and 64 ('#') use items.
     */
    private void handleInput() {
        if (!player.isAlive()) {
            return;
        }

        GameCanvas canvas = layer.getHost();
        switch(actionNo) {
            case 0:
                switch(canvas.pollKey()) {
                    case 16:
                        stage.setPendingSprite(this);
                        velocityX = 0;
                        velocityY = -2048;
                        setState(1, 1);
                        spawnGhostAt(posX, posY);
                        GameScene.clearMessage();
                        break;
                    default:
                        break;
                }
                return;
            case 1:
                switch(canvas.getKeyState()) {
                    case 1:
                        velocityX = -4096;
                        setGhostVelX(velocityX);
                        if (actionNo == 1 && direction == Integer.MIN_VALUE) {
                            return;
                        }

                        setState(1, Integer.MIN_VALUE);
                        return;
                    case 2:
                        velocityX = 4096;
                        setGhostVelX(velocityX);
                        if (actionNo == 1 && direction == 0) {
                            return;
                        }

                        setState(1, 0);
                        return;
                    case 32:
                        player.resetIdle();
                        player.useHerb();
                        return;
                    case 64:
                        player.resetIdle();
                        player.useTonic();
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    /**
     * Animation indexes here are absolute, not offset by startAction. Action 5 shares animation 1,
     * and action 4 matches no case, so it keeps the current animation.
     */
    public final void setState(int newAction, int newDirection) {
        actionNo = newAction;
        direction = newDirection;
        switch(actionNo) {
            case 0:
                setAction(0);
                break;
            case 1:
            case 5:
                setAction(1);
                break;
            case 2:
                setAction(2);
                break;
            case 3:
                setAction(3);
        }

    }

    /**
     * Starts the sink and stores the offset and delay; think later uses the same timer both to
     * decide whether the ride returns and as the state-4 countdown.
     */
    public final void spawnAt(int offset, int delay) {
        setState(2, 1);
        returnOffset = offset;
        timer = delay;
        GameScene.showMessage(new String[]{"按1键跳上岸"}, 30);
        stepY = 0;
        stepX = 0;
        velocityY = 0;
        velocityX = 0;
        stage.setPendingSprite(player);
        player.resetMovement();
        clearGhost();
    }

    public final void markNews() {
        hasQuest = false;
        hasNews = true;
    }

    /**
     * Also removes the player's quest event for the current GameScene.taskId and this actor's
     * slot.
     */
    public final void markQuest() {
        hasQuest = true;
        hasNews = false;
        player.removeQuestEvent(GameScene.taskId, slot);
    }

}
