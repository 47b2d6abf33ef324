/*
 * Drives the enemy units that fight the player: load and initStats turn a level record and a
 * GameScene.enemyData row into stats, think runs a per-type state machine, update turns the chosen
 * steps into movement and wall handling, and paint draws the sprite, trails, health bar and auras.
 * Most types keep their phase in subState, types 8 and 73 keep it in actionNo and type 51 in
 * actType. Each think call first counts timer down, so a phase that waits on timer lasts that many
 * calls. think only picks stepX and stepY; update copies them into velocity, checks walls and adds
 * velocity to the position, which is fixed point with 10 fractional bits (a shift right by 10
 * gives pixels). Units about to stand next to the player share the static claimedSlots list so
 * that two of them do not pick the same spot.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Each instance is one enemy on the stage, and ActorBase holds the position, box, timer, health
 * and animation fields this class reads and writes. Direction values are four codes, as
 * directionTo and pathTo produce them: 0 for positive x, Integer.MIN_VALUE for negative x, 1 for
 * negative y and 2 for positive y.
 */
public final class Unit extends ActorBase {
    /**
     * 0 or 1, set by initStats for the listed types. It picks which roll table the close-range
     * choice in think uses, and only kind 0 can break off to run home at a fifth of its health.
     * Types whose case leaves it alone keep the value already held: 0 on a new object, or whatever
     * an earlier initStats set.
     */
    private int kind;
    /**
     * Selects one of two behaviours of type 51 in think and update; nothing in this class assigns
     * it.
     */
    public int actType;
    private int timer2;
    /**
     * The actor approached and struck. think sets it to player whenever it is null, and several
     * decision states set it back to player before measuring distances.
     */
    private ActorBase target;
    /**
     * Loaded from record byte 14. While it is true, think returns at once and update only advances
     * the animation, so the unit stands frozen until reset or release clears it.
     */
    private boolean stopped;
    /**
     * Half-width in pixels of the square isTargetNear searches, taken from enemyData column 13;
     * elites ignore it and levels above 3 use one and a half times it.
     */
    private int range;
    public boolean elite;
    /**
     * Movement modes read from record byte 8 and handled by updateChase: stay inside a leash,
     * stand and turn, wander on x around the start point, patrol on y around it.
     */
    private static byte MOVE_STAY = 0;
    private static byte MOVE_CHASE = 1;
    private static byte MOVE_WANDER = 2;
    private static byte MOVE_PATROL = 3;
    private byte moveType;
    /**
     * Fixed-point distance from record byte 9 shifted left by 10, so a byte of 50 gives 51200,
     * which is 50 pixels; wander and patrol pick their turning points this far either side of the
     * start. The byte is signed, so values above 127 arrive negative.
     */
    private int spread;
    /**
     * Only set for MOVE_CHASE; updateChase picks one of its three codes at random every 20 calls
     * when no target is in sight.
     */
    private int[] directions;
    /**
     * Each row holds three of the four direction codes: row 0 omits 0, row 1 omits 2, row 2 omits
     * Integer.MIN_VALUE and row 3 omits 1. load chooses the row from the action value.
     */
    private static int[][] DIRECTION_TABLE = {{Integer.MIN_VALUE, 1, 2}, {Integer.MIN_VALUE, 0, 1}, {0, 1, 2}, {Integer.MIN_VALUE, 0, 2}};
    /**
     * Trail length multiplier. paint draws the ground trail tip 27 times this many pixels away,
     * with one segment per unit of scale, and placeAtEdge stretches the box by the same 27 times
     * scale. It is 8 by default and 16 for type 5.
     */
    private int scale = 8;
    /**
     * Types 8 and 73 go back to their start point after each finished grab until waypointIndex
     * reaches waypointCount minus one, then leave the stage. With a count of 3 and an index
     * starting at 0, the unit runs three times.
     */
    public int waypointIndex;
    public int waypointCount;
    /**
     * Set when an attack starts. While it stays true in subState 2, the first contact with the
     * target lands one hit and clears it, so each swing hits at most once; it is also cleared when
     * the attack timer runs out.
     */
    private boolean engaged;
    /**
     * Set the first time a unit runs home at low health. Once it is set, the low-health checks in
     * subStates 6 and 7 keep the unit fighting, so it flees at most once until initStats clears
     * the flag.
     */
    private boolean fled;
    /**
     * Maps a random(4) roll to a direction code, used when types 4 and 5 pick the side they cross
     * from.
     */
    private static int[] DIRECTION_CODES = {Integer.MIN_VALUE, 0, 1, 2};

    //set while walking back to the start point
    private boolean returningHome;
    /**
     * Leash for MOVE_STAY in fixed point: 163840 is 160 pixels and 655360 is 640 pixels from the
     * start point on either axis before updateChase forces a step back.
     */
    private int roamRange;
    /**
     * Trailing health value for the bar. drawHealthBar lowers it by hpDrainStep per draw until it
     * reaches health, so a hit shows as a second bar shrinking behind the first.
     */
    private int displayHp;
    /**
     * Set by startFlash to a fifth of the gap between displayHp and health, at least 1.
     */
    private int hpDrainStep;
    //distance from edge spawn
    private static byte spawnInset = 40;
    /**
     * Destination of the last pathTo call. subState 9 treats the unit as arrived when it is within
     * one speedScale of this point on both axes.
     */
    private int targetX;
    private int targetY;
    //positions reserved by units moving next to the player: {slot, x, y}
    public static Vector claimedSlots = new Vector(4);
    /**
     * Marks that an elite's one-time low-health boost has been used; initStats clears it. While it
     * is set, paint draws an aura for types 7, 10 and 23.
     */
    private boolean boosted;
    private int attackReach;

    /**
     * Both arguments go straight to ActorBase; the stats are filled in later by load or initStats.
     */
    Unit(int id, ResourceLoader2 rl) {
        super(id, rl);
    }

    /**
     * super.load runs first because the facing choice below reads action as it stands after that
     * call. Record bytes used here: 7 is the level, 8 the movement mode, 9 the spread in pixels
     * and 14 the stopped flag.
     */
    public final void load(byte[] record) {
        super.load(record);
        this.stopped = record[14] != 0;
        this.moveType = record[8];
        this.spread = record[9] << 10;
        // Only chase-mode units need a facing table. A set top bit in action picks row 0, actions
        // 0, 1 and 2 pick rows 2, 3 and 1, and any other action leaves directions as it was.
        if (this.moveType == MOVE_CHASE) {
            if ((this.action & 0x80000000) != 0) {
                this.directions = DIRECTION_TABLE[0];
            } else if (this.action == 0) {
                this.directions = DIRECTION_TABLE[2];
            } else if (this.action == 1) {
                this.directions = DIRECTION_TABLE[3];
            } else if (this.action == 2) {
                this.directions = DIRECTION_TABLE[1];
            }
        }
        // typeId is read after super.load, so the stats match the type and level just loaded.
        initStats(super.typeId, record[7]);
    }

    /**
     * Unlike release, reset also lets ActorBase restore its own state.
     */
    public final void reset() {
        super.reset();
        this.stopped = false;
    }

    /**
     * Only lets a stopped unit move again; nothing else is reset.
     */
    public final void release() {
        this.stopped = false;
    }

    public final boolean isStopped() {
        return this.stopped;
    }

    //enemyData row: base and per-level values for the stats, speed, four drop entries and sight range
    public final void initStats(int type, int level) {
        int offset;
        this.boosted = false;
        this.fled = false;
        // Maps the type to its enemyData row and sets per-type flags. Types 1 and 19 share row 1,
        // and 33 and 75 share row 12. Any unlisted type becomes an elite on row 1 with a 640 pixel
        // leash. The cases only ever set elite, roamRange, kind and scale, never clear them.
        switch (type) {
            case 1:
            case 19:
                offset = 1;
                this.roamRange = 163840;
                this.kind = 0;
                break;
            case 2:
                offset = 3;
                this.roamRange = 163840;
                this.kind = 1;
                break;
            case 3:
                offset = 2;
                this.roamRange = 163840;
                this.kind = 1;
                break;
            case 4:
                offset = 5;
                break;
            case 5:
                offset = 6;
                this.scale = 16;
                this.elite = true;
                break;
            case 6:
                offset = 7;
                this.kind = 1;
                break;
            case 7:
                offset = 4;
                this.elite = true;
                this.roamRange = 655360;
                this.kind = 1;
                break;
            case 8:
                offset = 8;
                break;
            case 9:
                offset = 11;
                this.roamRange = 163840;
                this.kind = 1;
                break;
            case 10:
                offset = 10;
                this.elite = true;
                this.roamRange = 655360;
                this.kind = 1;
                break;
            case 23:
                offset = 9;
                this.elite = true;
                this.roamRange = 655360;
                break;
            case 33:
                offset = 12;
                this.elite = true;
                break;
            case 73:
                offset = 13;
                break;
            case 75:
                offset = 12;
                this.elite = true;
                // Type 75 draws resource 76 on top of its index-4 sprite in paint, so that
                // resource is loaded here along with the stats.
                ResourceLoader2.preload(76, 2);
                break;
            default:
                this.elite = true;
                this.roamRange = 655360;
                offset = 1;
                break;
        }

        // Each stat is the base plus the per-level growth times level minus one: with base 100,
        // growth 20 and level 3, health is 140, and level 1 gives the base values. maxHealth and
        // displayHp start equal to health so the bar begins full.
        int[] data = GameScene.enemyData[offset];
        super.health = data[0] + data[1] * (level - 1);
        super.level = level;
        super.maxHealth = super.health;
        this.displayHp = super.health;
        super.attackPower = data[2] + data[3] * (level - 1);
        super.defence = data[4] + data[5] * (level - 1);
        super.experience = data[6] + data[7] * (level - 1);
        // At least 1 experience is granted even when the row gives 0 at this level.
        if (super.experience == 0) {
            super.experience = 1;
        }

        // Column 8 is pixels per call, and the shift makes it the fixed-point step, so 3 becomes
        // 3072.
        super.speedScale = data[8] << 10;
        // Columns 9 to 12 are the four base item ids that collectDrop picks from.
        super.dropTable = new int[4];

        for (int row = 0; row < super.dropTable.length; ++row) {
            super.dropTable[row] = data[9 + row];
        }

        // dropCount limits which of the four entries collectDrop may choose.
        super.dropCount = this.findEmptySlot();
        this.range = data[13];
        // Grab types reuse column 9 as a grab length. A value of 3 gives 30 calls, during which
        // type 8 strikes on timers 29, 19 and 9, three hits in all.
        if (type == 8 || type == 73) {
            super.stepCount = data[9] * 10;
        }

        // Every stat load starts the state machine in the roam phase.
        this.subState = 0;

    }

    /**
     * A wider sight check than isWithin: a square of spacing pixels each way around the unit.
     * Elites see 640 pixels, levels up to 3 see range, and higher levels see one and a half range,
     * so range 80 at level 5 gives 120. A target with an empty box, an action of 18 or more, or of
     * type 0 in action 26 is never seen.
     */
    private final boolean isTargetNear(ActorBase enemy) {
        if (enemy == null) {
            return false;
        } else if (enemy.boxLeft != enemy.boxRight && enemy.boxTop != enemy.boxBottom && enemy.actionNo < 18) {
            if ((enemy.typeId != 0) || (enemy.actionNo != 26)) {
                int spacing = this.elite ? 640 :
                        level <= 3 ? this.range :
                        this.range * 3 / 2;
                return enemy.overlapsRect((super.posX >> 10) - spacing, (super.posY >> 10) - spacing, (super.posX >> 10) + spacing, (super.posY >> 10) + spacing);
            }
        }
        return false;
    }

    /**
     * Stands still for 5 plus random(5) calls; setAction is skipped when action 0 is already
     * running.
     */
    public final void idle() {
        if (actionNo != 0) {
            setAction(0, direction);
        }

        timer = 5 + DrawUtil.random(5);
    }

    /**
     * Random roam step. Rolls 1-2 go along negative x, 3-4 along positive x, 5-6 along negative y
     * and 7-8 along positive y; 0 or any other roll stands. avoid is the direction a wall just
     * blocked, and a roll that would head that way takes the opposite direction instead, so with
     * avoid Integer.MIN_VALUE a roll of 1 walks along positive x. updateChase passes -1, which
     * matches no code, so nothing is swapped.
     */
    private void chooseMove(int avoid) {
        int roll = DrawUtil.random(10);
        stepX = 0;
        stepY = 0;
        switch (roll) {
            case 0:
                if (actionNo != 0) {
                    setAction(0, direction);
                }
                break;

            case 1:
            case 2:
                if (avoid != Integer.MIN_VALUE) {
                    setAction(1, Integer.MIN_VALUE);
                    stepX = -speedScale;
                } else {
                    setAction(1, 0);
                    stepX = speedScale;
                }
                break;

            case 3:
            case 4:
                if (avoid != 0) {
                    setAction(1, 0);
                    stepX = speedScale;
                } else {
                    setAction(1, Integer.MIN_VALUE);
                    stepX = -speedScale;
                }
                break;

            case 5:
            case 6:
                if (avoid != 1) {
                    setAction(1, 1);
                    stepY = -speedScale;
                } else {
                    setAction(1, 2);
                    stepY = speedScale;
                }
                break;

            case 7:
            case 8:
                if (avoid != 2) {
                    setAction(1, 2);
                    stepY = speedScale;
                } else {
                    setAction(1, 1);
                    stepY = -speedScale;
                }
                break;
            default:
                if (actionNo != 0) {
                    setAction(0, direction);
                }
                break;
        }

        // Elites hold each roam choice longer: 5 plus random(8) calls, against 2 plus random(4).
        if (!this.elite) {
            timer = 2 + DrawUtil.random(4);
        } else {
            timer = 5 + DrawUtil.random(8);
        }

    }

    /**
     * Forced roam step used by updateChase to bring a MOVE_STAY unit back inside its leash. A roll
     * below threshold takes primary, and updateChase always passes 10 with a random(10) roll.
     * Moves 1 to 4 walk along negative x, positive x, negative y and positive y, and move 0 stands
     * facing secondary.
     */
    private void wander(int avoid, int primary, int threshold, int secondary) {
        int move = DrawUtil.random(10);
        if (move < threshold) {
            move = primary;
        } else if ((move = move % 5) == -1) {
            move = (move + 1) % 5;
        }

        stepX = 0;
        stepY = 0;
        switch (move) {
            case 0:
                if (actionNo != 0) {
                    setAction(0, secondary);
                }
                break;

            case 1:
                setAction(1, Integer.MIN_VALUE);
                stepX = -speedScale;
                break;

            case 2:
                setAction(1, 0);
                stepX = speedScale;
                break;

            case 3:
                setAction(1, 1);
                stepY = -speedScale;
                break;

            case 4:
                setAction(1, 2);
                stepY = speedScale;
        }

        if (!this.elite) {
            timer = 2 + DrawUtil.random(4);
            return;
        }

        timer = 5 + DrawUtil.random(8);
    }

    /**
     * AI step for one call. After the type switch comes a shared flow: elites claim
     * GameScene.focusUnit and may take a one-time boost, poison ticks, and a hit from the player
     * leads to a parry, a knockback phase or a hit spark. Types 8, 73 and 51 return from the
     * switch and skip all of that.
     */
    public final void think() {
        int dist;
        int offsetY;
        int variant;
        int attackRoll;
        int roll;
        if (this.stopped)
            return;

        // Counting down before the switch means a timer set to n passes a timer <= 0 test on the
        // nth following call; states that test timer < 0 wait one call longer.
        --this.timer;
        --this.timer2;

        if (this.target == null) {
            this.target = player;
        }

        // Types 1, 2, 3, 6, 7, 9, 10 and 19 are melee fighters sharing one machine; within it,
        // kind chooses the roll tables and typeId picks the special move.
        switch (typeId) {
            case 1:
            case 2:
            case 3:
            case 6:
            case 7:
            case 9:
            case 10:
            case 19:
                // Phases seen here: 0 roam, 2 attack, 3 and 5 special attacks, 4 a timed pose, 6
                // stagger, 7 decide, 9 walk to a path point, 13 knocked up, 14 down, 15 body with
                // loot, 16 vanishing, and 20 after a parry.
                switch (this.subState) {
                    case 0:
                        this.updateChase();
                        break;
                    case 2:
                        // While engaged, the swing is live. The first call with the target in
                        // collision range strikes once, unless the target is already at action 18
                        // or above, and then disengages.
                        if (this.engaged) {
                            if (this.timer > 0) {
                                if (this.canCollide(this.target)) {
                                    this.engaged = false;
                                    if (this.target.actionNo < 18) {
                                        this.tryAttack(this.target);
                                    }
                                }
                            } else {
                                this.engaged = false;
                            }
                            break;
                        }

                        // The attack is over, so the next move is chosen by distance. Inside 30
                        // pixels, kind 0 attacks on roll 0, idles on 1, flanks 30 pixels off on 2,
                        // and otherwise flanks 60 pixels off. Kind 1 attacks on 0-1, flanks 30 on
                        // 2-3, idles on 4, and otherwise flanks 60.
                        if (this.timer <= 0) {
                            if (this.isWithin(this.target, 30, 30)) {
                                if (this.kind == 0) {
                                    roll = DrawUtil.random(5);
                                    if (roll == 0) {
                                        this.startAttack();
                                        this.engaged = true;
                                    } else if (roll == 1) {
                                        this.idle();
                                    } else if (roll == 2) {
                                        this.flankPlayer(30720);
                                    } else {
                                        this.flankPlayer(61440);
                                        // flankPlayer goes through pathTo, which sets subState 9.
                                        // Overriding it with 7 makes the unit decide again when
                                        // the walk time ends instead of checking arrival.
                                        this.subState = 7;
                                    }
                                } else if (this.kind == 1) {
                                    roll = DrawUtil.random(6);
                                    if (roll != 0 && roll != 1) {
                                        if (roll != 2 && roll != 3) {
                                            if (roll == 4) {
                                                this.idle();
                                            } else {
                                                this.flankPlayer(61440);
                                                this.subState = 7;
                                            }
                                        } else {
                                            this.flankPlayer(30720);
                                        }
                                    } else {
                                        this.startAttack();
                                        this.engaged = true;
                                    }
                                }
                            } else if (!this.isWithin(this.target, 60, 60)) {
                                if (this.isTargetNear(this.target) || this.elite) {
                                    this.moveTowardTarget(this.target);
                                } else {
                                    this.returnHome();
                                }
                            } else {

                                // Between 30 and 60 pixels, type 1 flanks half the time and
                                // otherwise falls through into the default chase. Type 7 starts
                                // its lunge and type 19 its spell.
                                switch (this.typeId) {
                                    case 1:
                                        if (DrawUtil.random(2) == 0) {
                                            this.flankPlayer(61440);
                                            this.subState = 7;
                                            break;
                                        }
                                    default:
                                        this.moveTowardTarget(this.target);
                                        break;
                                    case 7:
                                        this.startSpecialAttack();
                                        this.subState = 3;
                                        break;
                                    case 19:
                                        this.startSpecialAttack();
                                        this.subState = 5;
                                }
                            }
                        }
                        break;
                    // Type 7 lunge: tryAttack runs on every call with contact while the timer
                    // runs, with no engaged flag limiting it. On frame 5 the unit is given a step
                    // of 20 pixels per call along its facing, and those steps stay in place when
                    // the phase ends.
                    case 3:
                        if (this.timer > 0) {
                            if (this.canCollide(this.target) && this.target.actionNo < 18) {
                                this.tryAttack(this.target);
                            }

                            switch (this.typeId) {
                                default:
                                    break;
                                case 7:
                                    if (this.frame == 5) {
                                        switch (this.direction) {
                                            case Integer.MIN_VALUE:
                                                this.stepX = -20480;
                                                this.stepY = 0;
                                                break;
                                            case 0:
                                                this.stepX = 20480;
                                                this.stepY = 0;
                                                break;
                                            case 1:
                                                this.stepX = 0;
                                                this.stepY = -20480;
                                                break;
                                            case 2:
                                                this.stepX = 0;
                                                this.stepY = 20480;
                                        }
                                    }
                            }
                        } else {
                            this.subState = 7;
                            this.timer = 3;
                        }
                        break;
                    case 4:
                        if (this.timer <= 0) {
                            this.subState = 7;
                        }
                        break;
                    // Type 19 spell: the magic spawns on frame 5, and the phase ends when the
                    // animation-length timer set by startSpecialAttack runs out.
                    case 5:
                        if (this.timer <= 0) {
                            this.subState = 7;
                        } else if (this.frame == 5 && this.typeId == 19) {
                            this.spawnMagic(6);
                        }
                        break;
                    // Stagger after a hit. When it ends, the unit fights on if it is elite, has
                    // fled before, holds more than a third of maxHealth, or stands within 160
                    // pixels of its start on either axis. So only a unit low on health and far
                    // from home on both axes runs: with maxHealth 90 and health 25, 200 pixels off
                    // on x and 170 on y, it flees.
                    case 6:
                        if (this.health <= 0) {
                            System.out.println("hurt error");
                        }

                        if (this.timer <= 0) {
                            if (this.elite || this.fled || this.health > this.maxHealth / 3 || Math.abs(this.startX - this.posX) <= 163840 || Math.abs(this.startY - this.posY) <= 163840) {
                                this.subState = 7;
                                // Turning to face the target and pausing 2 calls in subState 7
                                // lets the unit turn before it decides again.
                                this.setAction(0, this.directionTo(this.target.posX, this.target.posY));
                                this.stepY = 0;
                                this.stepX = 0;
                                this.timer = 2;
                            } else {
                                this.fled = true;
                                this.returnHome();
                            }
                        }
                        break;
                    // Main decision point. A kind-0 unit at a fifth of maxHealth or less that has
                    // never fled runs home instead, while health <= 0 skips the flight. Leaving
                    // this state frees any claimed spot so other units can use it.
                    case 7:
                        if (this.timer <= 0) {
                            if (this.kind != 0 || this.fled || this.health <= 0 || this.health > this.maxHealth / 5) {
                                this.releaseSlot();
                                this.target = player;
                                if ((dist = this.distanceTo(this.target.posX, this.target.posY)) <= 160) {
                                    // Attack reach grows with speed. The sum is taken before the
                                    // shift, so speedScale 4096 gives (30720 + 2048) >> 10 = 32
                                    // pixels.
                                    if (this.isWithin(this.target, 30720 + this.speedScale / 2 >> 10, 30720 + this.speedScale / 2 >> 10)) {
                                        this.startAttack();
                                        this.engaged = true;
                                        this.subState = 2;
                                    } else if (this.isWithin(this.target, 70, 70)) {
                                        switch (this.typeId) {
                                            case 7:
                                                this.startSpecialAttack();
                                                this.subState = 3;
                                                break;
                                            case 19:
                                                if ((roll = DrawUtil.random(3)) == 0) {
                                                    this.startSpecialAttack();
                                                    this.subState = 5;
                                                } else if (this.actionNo != 0 && roll == 1) {
                                                    this.direction = this.directionTo(this.target.posX, this.target.posY);
                                                    this.idle();
                                                } else {
                                                    this.moveTowardTarget(this.target);
                                                }
                                                break;
                                            default:
                                                if (this.actionNo != 0 && DrawUtil.random(3) == 0) {
                                                    this.direction = this.directionTo(this.target.posX, this.target.posY);
                                                    this.idle();
                                                    break;
                                                }
                                                this.moveTowardTarget(this.target);
                                                break;
                                        }
                                    } else {
                                        roll = DrawUtil.random(3);
                                        if (roll == 0 && this.actionNo != 0) {
                                            this.direction = this.directionTo(this.target.posX, this.target.posY);
                                            this.idle();
                                        } else {
                                            this.moveTowardTarget(this.target);
                                        }
                                    }
                                } else if (this.elite) {
                                    this.moveTowardTarget(this.target);
                                } else {
                                    this.returnHome();
                                }
                            } else {
                                this.fled = true;
                                this.returnHome();
                            }
                        }
                        break;
                    // Walking to a pathTo point. When the walk time ends the unit checks arrival;
                    // if it was pushed aside, it walks again to the stored point and waits in
                    // subState 7. On arrival it frees its claimed spot and attacks if the target
                    // is within 30 pixels.
                    case 9:
                        if (this.timer <= 0) {
                            if (Math.abs(this.posX - this.targetX) < this.speedScale && Math.abs(this.posY - this.targetY) < this.speedScale) {
                                this.releaseSlot();
                                if (this.isWithin(this.target, 30, 30)) {
                                    this.startAttack();
                                    this.engaged = true;
                                    this.subState = 2;
                                } else if (this.kind == 0) {
                                    this.direction = this.directionTo(this.target.posX, this.target.posY);
                                    this.idle();
                                    this.subState = 7;
                                } else if (this.kind == 1) {
                                    if (this.isTargetNear(this.target)) {
                                        this.moveTowardTarget(this.target);
                                    } else if ((roll = DrawUtil.random(3)) == 0) {
                                        this.direction = this.directionTo(this.target.posX, this.target.posY);
                                        this.idle();
                                        this.subState = 7;
                                    } else {
                                        this.flankPlayer(61440);
                                    }
                                }
                            } else {
                                this.timer = this.pathTo(this.targetX, this.targetY);
                                this.subState = 7;
                            }
                        }
                        break;
                    // Knocked into the air: each animation frame sets its own bounce speed, and
                    // frame 5 also places an obtainProjectile effect at the unit. When the timer
                    // drops to 1, the unit takes the down pose for 10 calls.
                    case 13:
                        if (this.timer <= 1) {
                            this.setAction(23, this.direction);
                            this.subState = 14;
                            this.timer = 10;
                        } else {
                            switch (this.frame) {
                                case 0:
                                case 6:
                                case 7:
                                    this.bounce(12288);
                                    break;
                                case 1:
                                    // The shift applies to the whole sum: 5 plus random(3), then
                                    // times 1024.
                                    this.bounce(5 + DrawUtil.random(3) << 10);
                                    break;
                                case 2:
                                case 3:
                                case 4:
                                case 5:
                                    if (this.frame == 5) {
                                        this.obtainProjectile(10, 26, this.posX, this.posY);
                                    }
                                    this.bounce(12 + DrawUtil.random(5) << 10);
                                    break;
                                default:
                                    this.stepY = 0;
                                    this.stepX = 0;
                                    break;
                            }
                        }
                        break;
                    // Down on the ground. A dead unit gives experience, clears focusUnit if it is
                    // elite or records the kill otherwise, drops gold, and lies as a body for 240
                    // calls. A living unit gets up when the timer ends; a type 2 under a quarter
                    // of maxHealth takes pose 33 instead on half of those rolls.
                    case 14:
                        if (this.health <= 0) {
                            this.priority = -1;
                            player.gainExpFrom(this);
                            if (this.elite) {
                                GameScene.focusUnit = null;
                            } else {
                                player.recordKill(this);
                            }

                            this.dropLoot();
                            this.subState = 15;
                            this.timer = 240;
                        } else if (this.timer <= 0) {
                            if (this.health < this.maxHealth / 4 && this.typeId == 2 && DrawUtil.random(2) == 0) {
                                this.stepY = 0;
                                this.stepX = 0;
                                this.subState = 4;
                                // -2147483615 is 33 with the top bit set. setState builds the same
                                // form from Integer.MIN_VALUE for the negative-x facing, and it is
                                // used here when the player is not on the unit's positive-x side.
                                if (this.posX < player.posX) {
                                    this.setAction(33);
                                } else {
                                    this.setAction(-2147483615);
                                }

                                // Twice the frame count minus one, so a 6-frame pose gives a
                                // 10-call timer.
                                this.timer = (this.spriteSet.frameCount(33) - 1) << 1;
                            } else {
                                this.stepY = 0;
                                this.stepX = 0;
                                this.subState = 7;
                            }
                        }
                        break;
                    // The body lies with its loot until the timer drops below 10. While the player
                    // is within 20 pixels the body registers as the player's contact, and moving
                    // away clears that. collectDrop ends this phase early by switching to subState
                    // 16 with a timer of 10.
                    case 15:
                        if (this.timer < 10) {
                            this.subState = 16;
                            this.setAction(28, this.direction);
                        } else if (this.inRange(player, 20, 20)) {
                            player.setContact(this);
                        } else {
                            player.clearContact(this);
                        }
                        break;
                    // Elites are released and other units are removed from the stage; either way
                    // the player's contact link to this unit is cleared.
                    case 16:
                        if (this.timer < 0) {
                            if (this.elite) {
                                this.releaseFromStage();
                            } else {
                                this.removeFromStage();
                            }

                            player.clearContact(this);
                        }
                        break;
                    // After a parry the unit counterattacks on half the rolls, and otherwise
                    // pauses 3 calls and decides again.
                    case 20:
                        if (this.timer <= 0) {
                            if (DrawUtil.random(2) == 0) {
                                this.startAttack();
                                this.engaged = true;
                                this.subState = 2;
                            } else {
                                this.timer = 3;
                                this.subState = 7;
                            }
                        }
                }
                break;
            // Types 4 and 5 cross the screen from an edge. subState 7 picks a side, 23 waits in
            // the edge pose, 2 runs across, 5 casts, and 0 waits before the next pass; setState
            // places the unit at the screen edge for each pass.
            case 4:
            case 5:

                switch (this.subState) {
                    case 0:
                        if (this.timer < 0) {
                            this.subState = 7;
                            this.timer = DrawUtil.random(10);
                        }
                        break;
                    case 2: {
                        // Camera position in pixels. The view is taken as 240 by 320 from the
                        // camera, and the trailing box edge must pass 60 pixels beyond it.
                        int camX = this.layer.getHost().cameraX >> 10;
                        int camY = this.layer.getHost().cameraY >> 10;
                        // the charge ends once the unit has run well past the screen edge
                        boolean offScreen;
                        switch (this.direction) {
                            case Integer.MIN_VALUE:
                                offScreen = (this.posX >> 10) + this.boxRight < camX - 60;
                                break;
                            case 0:
                                offScreen = (this.posX >> 10) + this.boxLeft > camX + 240 + 60;
                                break;
                            case 1:
                                offScreen = (this.posY >> 10) + this.boxBottom < camY - 60;
                                break;
                            case 2:
                                offScreen = (this.posY >> 10) + this.boxTop > camY + 320 + 60;
                                break;
                            default:
                                offScreen = false;
                                break;
                        }
                        // Only a living unit stops and waits 10 calls in subState 0. While still
                        // on screen, any contact with a target below action 16 calls tryAttack.
                        if (offScreen) {
                            if (this.health > 0) {
                                this.subState = 0;
                                this.timer = 10;
                                this.stepY = 0;
                                this.stepX = 0;
                            }
                        } else if (this.collidesWith(this.target, 1) && this.target.actionNo < 16) {
                            this.tryAttack(this.target);
                        }
                        break;
                    }
                    // Spell pass: the magic comes when the animation-length timer set in state 7
                    // runs out, after which the unit rests 10 calls.
                    case 5:
                        if (this.timer <= 0) {
                            this.spawnMagic(14);
                            this.subState = 0;
                            this.timer = 10;
                            this.stepY = 0;
                            this.stepX = 0;
                        }
                        break;
                    // With the wait over, the unit picks a side from DIRECTION_CODES. On one roll
                    // in four it casts from that edge; otherwise it holds the edge pose (action
                    // 31) for its frame count minus one before charging.
                    case 7:
                        if (this.timer < 0) {
                            attackRoll = DrawUtil.random(4);
                            roll = DrawUtil.random(4);
                            if (attackRoll == 0) {
                                this.setState(15, DIRECTION_CODES[roll]);
                                this.subState = 5;
                                this.timer = this.spriteSet.frameCount(this.index);
                            } else {
                                this.setState(31, DIRECTION_CODES[roll]);
                                this.subState = 23;
                                this.timer = this.spriteSet.frameCount(this.index) - 1;
                            }
                        }
                        break;
                    // When the knock animation ends, the last frame is held, the steps stop and a
                    // 5-call pause in subState 19 follows; paint hides ground types during that
                    // pause.
                    case 13:
                        if (this.isAnimationDone()) {
                            this.stepY = 0;
                            this.stepX = 0;
                            this.frame = this.spriteSet.frameCount(this.index) - 1;
                            this.subState = 19;
                            this.timer = 5;
                            this.obtainProjectile(30, 26, this.posX, this.posY);
                        }
                        break;
                    // Down: when the timer ends, a dead unit gives experience and loot and becomes
                    // a body for 240 calls, and a living one decides again.
                    case 14:
                        if (this.timer <= 0) {
                            this.stepY = 0;
                            this.stepX = 0;
                            if (this.health <= 0) {
                                player.gainExpFrom(this);
                                this.subState = 15;
                                this.timer = 240;
                                if (this.elite) {
                                    GameScene.focusUnit = null;
                                } else {
                                    player.recordKill(this);
                                }

                                this.dropLoot();
                            } else {
                                this.subState = 7;
                            }
                        }
                        break;
                    case 15:
                        if (this.timer < 10) {
                            this.subState = 16;
                            this.setState(28, this.direction);
                        } else if (this.inRange(player, 20, 20)) {
                            player.setContact(this);
                        } else {
                            player.clearContact(this);
                        }
                        break;
                    case 16:
                        if (this.timer < 0) {
                            if (this.elite) {
                                this.releaseFromStage();
                            } else {
                                this.removeFromStage();
                            }

                            player.clearContact(this);
                        }
                        break;
                    // After the pause the unit takes the down pose through setState 23, which also
                    // sets priority 0, for a single call.
                    case 19:
                        if (this.timer < 0) {
                            this.subState = 14;
                            this.setState(23, this.direction);
                            this.timer = 1;
                        }
                        break;
                    // The edge pose is finished, so the unit switches to the run in subState 2 at
                    // speedScale. setState 1 keeps the position and only stretches the box.
                    case 23:
                        if (this.timer <= 0) {
                            this.subState = 2;
                            this.setState(1, this.direction);
                            this.setSpeedFrom(this, this.speedScale);
                        }
                }
                break;
            // Grab types are driven by actionNo: 0 stands, 3 moves, 16 holds the player and 18
            // lets go. They reset target to the player on every call and return before the shared
            // hit and elite handling.
            case 8:
            case 73:
                this.target = player;
                dist = this.distanceTo(this.target.posX, this.target.posY);
                switch (this.actionNo) {
                    case 0:
                        this.setSpeedFrom(this, 0);
                        // Reacts only on the call where timer is exactly 0.
                        if (this.timer == 0) {
                            this.actionNo = 3;
                            this.setSpeedFrom(this, this.speedScale);
                            this.setAction(3, this.direction);
                        }
                        break;
                    case 3:
                        // Within 20 pixels of a target below action 18 the grab starts. Both sides
                        // take action 16 with the same timer and the target turns toward the unit.
                        // Type 8 holds for stepCount calls, type 73 for the length of its frame-2
                        // animation.
                        if (dist <= 20 && this.target.actionNo < 18) {
                            if (this.typeId == 8) {
                                this.timer = this.stepCount;
                            } else {
                                this.timer = ResourceLoader2.find(73).frameCount(2);
                            }

                            this.target.timer = this.timer;
                            this.setAction(16, this.direction);
                            this.target.turnToward(this, 0);
                            this.target.setAction(16, this.target.direction);
                            this.setSpeedFrom(this, 0);
                            this.actionNo = 16;
                            this.target.actionNo = 16;
                        }
                        break;
                    case 16:
                        if (dist <= 20 && this.target.actionNo < 18) {
                            int savedTimer;
                            // Damage ticks every 10 calls, at timers ending in 9 for type 8 and in
                            // 4 for type 73. The target's timer is saved and restored around
                            // tryAttack so the hit cannot change the shared hold timer.
                            if (this.typeId == 8 && this.timer % 10 == 9 || this.typeId == 73 && this.timer % 10 == 4) {
                                savedTimer = this.target.timer;
                                this.tryAttack(this.target);
                                this.target.timer = savedTimer;
                            }
                        } else if (this.target.actionNo >= 18) {
                            this.target.timer = 0;
                        }

                        // When the hold is over, type 8 lets go with action 18 for the length of
                        // its frame-3 animation. Type 73 sets actionNo 23 and either restarts from
                        // its start point or leaves the stage once the last waypoint is used.
                        if (this.timer == 0) {
                            if (this.typeId == 8) {
                                this.setAction(18, this.direction);
                                this.timer = ResourceLoader2.find(8).frameCount(3);
                            } else {
                                this.actionNo = 23;
                                if (this.waypointIndex < this.waypointCount - 1) {
                                    this.posX = this.startX;
                                    this.posY = this.startY;
                                    this.timer = ResourceLoader2.find(73).frameCount(2);
                                    this.setAction(0, this.direction);
                                    ++this.waypointIndex;
                                } else {
                                    this.removeFromStage();
                                }
                            }
                        }
                        break;
                    case 18:
                        if (this.timer == 0) {
                            this.actionNo = 23;
                            if (this.waypointIndex < this.waypointCount - 1) {
                                this.posX = this.startX;
                                this.posY = this.startY;
                                this.timer = ResourceLoader2.find(8).frameCount(0);
                                this.setAction(0, this.direction);
                                ++this.waypointIndex;
                            } else {
                                this.removeFromStage();
                            }
                        }
                }
                return;
            // Type 23 fights like the melee types but adds a teleport strike: action 30 in
            // subState 12, then it reappears behind the player in subState 11 and attacks when
            // that animation ends.
            case 23:
                switch (this.subState) {
                    case 0:
                        this.updateChase();
                        break;
                    case 2:
                        if (this.engaged) {
                            if (this.timer > 0) {
                                if (this.canCollide(this.target)) {
                                    this.engaged = false;
                                    if (this.target.actionNo < 18) {
                                        this.tryAttack(this.target);
                                    }
                                }
                            } else {
                                this.engaged = false;
                            }
                        } else if (this.timer <= 0) {
                            if (this.isWithin(this.target, 30, 30)) {
                                if (DrawUtil.random(2) == 0) {
                                    this.startAttack();
                                    this.engaged = true;
                                } else {
                                    this.subState = 7;
                                    this.idle();
                                }
                            } else if (this.isWithin(this.target, 60, 60)) {
                                // Between 30 and 60 pixels, one roll in three casts (subState 5,
                                // with the magic on frame 7), one starts the teleport, and one
                                // closes in on the player.
                                roll = DrawUtil.random(3);
                                if (roll == 0) {
                                    this.setAction(3, this.direction);
                                    this.subState = 5;
                                    this.timer = this.spriteSet.frameCount(this.index);
                                    this.stepY = 0;
                                    this.stepX = 0;
                                } else if (roll == 1) {
                                    this.setAction(30, this.direction);
                                    this.subState = 12;
                                    this.timer = this.spriteSet.frameCount(this.index);
                                } else {
                                    this.moveTowardTarget(player);
                                }
                            } else {
                                this.moveTowardTarget(player);
                            }
                        }
                        break;
                    case 5:
                        if (this.timer <= 0) {
                            this.subState = 7;
                            this.timer = 3;
                            this.stepY = 0;
                            this.stepX = 0;
                        } else if (this.frame == 7) {
                            this.spawnMagic(2);
                        }
                        break;
                    case 6:
                        if (this.timer <= 0) {
                            this.subState = 7;
                        }
                        break;
                    case 7:
                        if (this.timer <= 0) {
                            this.target = player;
                            if ((dist = this.distanceTo(this.target.posX, this.target.posY)) <= 160) {
                                // attackReach is added to the target's right box edge plus 2 to
                                // set this type's close range.
                                if (this.isWithin(this.target, this.attackReach + this.target.boxRight + 2, this.attackReach + this.target.boxRight + 2)) {
                                    this.startAttack();
                                    this.engaged = true;
                                    this.subState = 2;
                                } else if (this.isWithin(this.target, 60, 60)) {
                                    if (DrawUtil.random(2) == 0) {
                                        this.setAction(3, this.direction);
                                        this.subState = 5;
                                        this.timer = this.spriteSet.frameCount(this.index);
                                    } else {
                                        this.setAction(30, this.direction);
                                        this.subState = 12;
                                        this.timer = this.spriteSet.frameCount(this.index);
                                    }
                                } else {
                                    roll = DrawUtil.random(3);
                                    switch (roll) {
                                        case 0:
                                            this.idle();
                                            break;
                                        case 1:
                                            this.setAction(30, this.direction);
                                            this.subState = 12;
                                            this.timer = this.spriteSet.frameCount(this.index);
                                            break;
                                        case 2:
                                            this.moveTowardTarget(this.target);
                                    }
                                }
                            } else {
                                this.moveTowardTarget(this.target);
                            }
                        }
                        break;
                    case 9:
                        if (this.timer <= 0) {
                            this.timer = this.pathTo(this.targetX, this.targetY);
                            this.subState = 7;
                        }
                        break;
                    case 11:
                        if (this.isAnimationDone()) {
                            this.startAttack();
                            this.engaged = true;
                            this.subState = 2;
                        }
                        break;
                    case 12:
                        // The unit reappears 30 pixels behind the player: it takes the player's
                        // facing and is placed on the opposite side, so a player facing negative x
                        // gets the unit 30 pixels along positive x.
                        if (this.timer <= 0) {
                            this.subState = 11;
                            this.direction = player.direction;
                            switch (this.direction) {
                                case Integer.MIN_VALUE:
                                    this.posY = player.posY;
                                    this.posX = player.posX + 30720;
                                    break;
                                case 0:
                                    this.posY = player.posY;
                                    this.posX = player.posX - 30720;
                                    break;
                                case 1:
                                    this.posX = player.posX;
                                    this.posY = player.posY + 30720;
                                    break;
                                case 2:
                                    this.posX = player.posX;
                                    this.posY = player.posY - 30720;
                            }

                            this.setAction(31, this.direction);
                            this.timer = this.spriteSet.frameCount(this.index);
                        }
                        break;
                    // Knocked up: type 23 bounces slightly on each call and goes back to deciding
                    // after 3 calls.
                    case 13:
                        if (this.timer <= 0) {
                            if (this.typeId == 23) {
                                this.subState = 7;
                                this.timer = 3;
                            } else {
                                this.setAction(23, this.direction);
                                this.subState = 14;
                                this.timer = 10;
                            }
                        } else if (this.typeId == 23) {
                            this.bounce(2048);
                        }
                        break;
                    // Type 23 has no body phase: a dead unit gives its rewards and is released at
                    // once.
                    case 14:
                        if (this.timer <= 0) {
                            this.stepY = 0;
                            this.stepX = 0;
                            if (this.health <= 0) {
                                player.gainExpFrom(this);
                                if (this.elite) {
                                    GameScene.focusUnit = null;
                                } else {
                                    player.recordKill(this);
                                }

                                this.dropLoot();
                                this.releaseFromStage();
                            }
                        }
                        break;
                    case 16:
                        if (this.timer < 0) {
                            this.releaseFromStage();
                            if (!this.elite) {
                                player.recordKill(this);
                            }
                        }
                }
                break;
            // Types 33 and 75 stand still until the player enters their sight square, then
            // alternate attacks and spells from where they stand. They go back to waiting once the
            // player is more than 320 pixels away.
            case 33:
            case 75:
                switch (this.subState) {
                    case 0:
                        if (this.isTargetNear(this.target)) {
                            this.subState = 7;
                            this.timer = 2;
                        }
                        break;
                    case 2:
                        if (this.engaged) {
                            if (this.timer > 0) {
                                if (this.canCollide(this.target)) {
                                    this.engaged = false;
                                    if (this.target.actionNo < 18) {
                                        this.tryAttack(this.target);
                                    }
                                }
                            } else {
                                this.engaged = false;
                            }
                        } else if (this.timer <= 0) {
                            if (this.isWithin(this.target, 30, 30)) {
                                roll = DrawUtil.random(2);
                                switch (roll) {
                                    case 0:
                                        this.startAttack();
                                        this.engaged = true;
                                        break;
                                    case 1:
                                        this.subState = 7;
                                        this.idle();
                                }
                            } else if (this.isWithin(this.target, 60, 60)) {
                                switch (this.typeId) {
                                    case 33:
                                        this.subState = 5;
                                        this.setAction(3, this.direction);
                                        this.timer = this.spriteSet.frameCount(this.index);
                                        break;
                                    case 75:
                                        if (DrawUtil.random(3) != 0) {
                                            this.setAction(15, this.direction);
                                        } else {
                                            this.setAction(3, this.direction);
                                        }

                                        this.subState = 5;
                                        this.timer = this.spriteSet.frameCount(this.index);
                                }
                            } else {
                                this.subState = 7;
                                this.idle();
                            }
                        }
                        break;
                    // Spell phase. Type 75 places an effect on the player's position at frame 5 of
                    // action 3, or casts one of two spells at random on frame 12 of action 15.
                    // Type 33 hits on contact during action 3 and fires a projectile on frame 17.
                    case 5:
                        if (this.timer <= 0) {
                            this.subState = 7;
                            if (this.actionNo != 0) {
                                this.setAction(0, this.direction);
                            }

                            this.timer = 3;
                            this.stepY = 0;
                            this.stepX = 0;
                        } else if (this.typeId == 75) {
                            switch (this.actionNo) {
                                case 3:
                                    if (this.frame == 5) {
                                        this.spawnEffect(player.posX, player.posY, 5, this, null);
                                    }
                                    break;
                                case 15:
                                    if (this.frame == 12) {
                                        if (DrawUtil.random(2) == 0) {
                                            this.spawnMagic(4);
                                        } else {
                                            this.spawnMagic(13);
                                        }
                                    }
                            }
                        } else if (this.actionNo == 3) {
                            if (this.canCollide(this.target) && this.target.actionNo < 18) {
                                this.tryAttack(this.target);
                            }

                            if (this.frame == 17) {
                                this.obtainProjectile(1, 55, this.posX, this.posY);
                            }
                        }
                        break;
                    case 6:
                        if (this.timer <= 0) {
                            if (this.typeId == 33) {
                                this.subState = 5;
                                this.setAction(3, this.direction);
                                this.timer = this.spriteSet.frameCount(this.index);
                            } else {
                                this.subState = 7;
                            }
                        }
                        break;
                    case 7:
                        if (this.timer <= 0) {
                            this.target = player;
                            if ((dist = this.distanceTo(this.target.posX, this.target.posY)) <= 320) {
                                switch (this.typeId) {
                                    case 33:
                                        if (this.isWithin(this.target, 50, 50)) {
                                            this.startAttack();
                                            this.engaged = true;
                                            this.subState = 2;
                                        } else {
                                            this.idle();
                                        }
                                        break;
                                    // Type 75 attacks inside 100 pixels. When the player is inside
                                    // a 240 by 320 pixel box around it, it casts, using action 15
                                    // on two rolls in three.
                                    case 75:
                                        if (this.isWithin(this.target, 100, 100)) {
                                            this.startAttack();
                                            this.engaged = true;
                                            this.subState = 2;
                                        } else if (this.isWithin(this.target, 240, 320)) {
                                            if (DrawUtil.random(3) != 0) {
                                                this.setAction(15, this.direction);
                                            } else {
                                                this.setAction(3, this.direction);
                                            }

                                            this.subState = 5;
                                            this.timer = this.spriteSet.frameCount(this.index);
                                        } else {
                                            this.idle();
                                        }
                                }
                            } else {
                                this.subState = 0;
                            }
                        }
                        break;
                    // Checks one call early, at timer 1; a dead unit gives its rewards and is
                    // released at once.
                    case 14:
                        if (this.timer <= 1) {
                            this.stepY = 0;
                            this.stepX = 0;
                            if (this.health <= 0) {
                                player.gainExpFrom(this);
                                if (this.elite) {
                                    GameScene.focusUnit = null;
                                } else {
                                    player.recordKill(this);
                                }

                                this.dropLoot();
                                this.releaseFromStage();
                            }
                        }
                        break;
                }
                break;
            // Type 51 runs on actType and actionNo with no health or hit handling. actType 0 holds
            // its last frame after appearing, hits while touching sprite slot 1, and is removed
            // after action 18 ends. actType 1 hits the same way and casts on frame 9.
            case 51:
                switch (this.actType) {
                    case 0:
                        switch (this.actionNo) {
                            case 0:
                                if (this.isAnimationDone()) {
                                    this.setAction(16, 0);
                                    this.frame = this.frameCount - 1;
                                }
                                break;
                            case 16:
                                if (GameScene.spriteSlots[1] != null && this.collidesWith(GameScene.spriteSlots[1], 1)) {
                                    this.tryAttack(this.target);
                                }
                                break;
                            case 18:
                                if (this.isAnimationDone()) {
                                    this.frame = this.frameCount - 1;
                                    this.removeFromStage();
                                }
                        }
                        break;
                    case 1:
                        if (GameScene.spriteSlots[1] != null && this.collidesWith(GameScene.spriteSlots[1], 1)) {
                            this.tryAttack(this.target);
                        }

                        if (this.frame == 9) {
                            this.spawnMagic(24);
                        }
                }
                return;
            default:
        }

        // Elites, except during task 29, take GameScene.focusUnit when it is free and they are not
        // in subState 14, 15 or 16, and get one boost when their health falls low.
        if (this.elite && GameScene.taskId != 29) {
            if (GameScene.focusUnit == null && subState != 14 && subState != 16 && subState != 15) {
                GameScene.focusUnit = this;
            }

            // The boost applies once, never during stagger or knockdown. Type 5 at half health
            // runs 10 pixels per call faster, type 7 at a third gets one and a half times its
            // attack, type 10 at a fifth one and a half times its defence, and type 23 at a third
            // heals a third of maxHealth, so 95 of 300 becomes 195. Other types just mark it used.
            if (!this.boosted && subState != 6 && subState != 13 && subState != 14 && health > 0) {
                switch (typeId) {
                    case 5:
                        if (health <= maxHealth / 2) {
                            speedScale += 10240;
                            boosted = true;
                            player.startSession(2);
                        }
                        break;
                    case 7:
                        if (health <= maxHealth / 3) {
                            attackPower = attackPower * 3 / 2;
                            boosted = true;
                            player.startSession(2);
                        }
                        break;
                    case 10:
                        if (health <= maxHealth / 5) {
                            defence = defence * 3 / 2;
                            boosted = true;
                            player.startSession(2);
                        }
                        break;
                    case 23:
                        if (health <= maxHealth / 3) {
                            health += maxHealth / 3;
                            boosted = true;
                            player.startSession(2);
                        }
                        break;
                    default:
                        boosted = true;
                }
            }
        }

        //damage over time while the flag is set
        if (poisoned) {
            // Ticks only while 0 < poisonTimer <= 480, dealing 5 damage whenever the value before
            // the decrement is a multiple of 40, so a timer of 480 gives 12 hits at 480, 440 and
            // so on down to 40. A timer above 480 neither ticks nor clears, and the flag drops
            // once the timer reaches 0 or the unit has no health.
            if (poisonTimer > 0 && poisonTimer <= 480) {
                if (poisonTimer-- % 40 == 0) {
                    if (health > 0) {
                        takeDamage(5, null, 3, false);
                    } else {
                        poisoned = false;
                        poisonTimer = 0;
                    }
                }
            } else if (poisonTimer <= 0) {
                poisoned = false;
            }
        }

        if (health > 0) {
            // A hit counts only outside the knockdown phases 13 to 17 and outside action 23.
            if ((subState < 13 || subState > 17) && actionNo != 23 && player.hitsTarget(this)) {
                if (this.health <= 0) {
                    System.out.println("hurt error");
                }

                // Type 33 mid-spell, type 75 in subState 2 and switch types take the hit with no
                // reaction and no call to player.tryAttack; ground types react only while in
                // action 1.
                if ((this.typeId != 33 || this.subState != 5) && (this.typeId != 75 || this.subState != 2) && !this.isSwitchType()) {
                    if (!this.isGroundType() || this.actionNo == 1) {
                        if (player.actionNo != 6 && player.actionNo != 22) {
                            // Parry roll: knockback/20 is subtracted from random(100), and only
                            // results from 0 up to the type's limit parry. Knockback 40 shifts raw
                            // rolls 2 to 4 into the 3-in-100 window of types 1, 3 and 19 and
                            // pushes 0 and 1 below it. A roll inside the window ends the hit with
                            // no damage, even when player action 5 or 7 stops the parry pose.
                            roll = DrawUtil.random(100);
                            roll -= player.knockback / 20;
                            switch (this.typeId) {
                                case 1:
                                case 3:
                                case 19:
                                    if (roll < 3 && roll >= 0) {
                                        if (player.actionNo != 5 && player.actionNo != 7) {
                                            this.parry();
                                        }
                                        return;
                                    }
                                    break;
                                case 2:
                                case 6:
                                case 7:
                                    if (roll < 10 && roll >= 0) {
                                        if (player.actionNo != 5 && player.actionNo != 7) {
                                            this.parry();
                                        }
                                        return;
                                    }
                                    break;
                                case 9:
                                case 10:
                                    if (roll < 15 && roll >= 0) {
                                        if (player.actionNo != 5 && player.actionNo != 7) {
                                            this.parry();
                                        }
                                        return;
                                    }
                                    break;
                                // Type 23 answers a hit in its window with the teleport strike
                                // instead of a parry.
                                case 23:
                                    if (roll < 20 && roll >= 0) {
                                        this.setAction(30, this.direction);
                                        this.subState = 12;
                                        this.timer = this.spriteSet.frameCount(this.index);
                                        return;
                                    }
                            }
                        }

                        // The hit spark is offset on y by the unit's facing, with one of two
                        // variants.
                        variant = 0;
                        offsetY = 0;
                        switch (this.direction) {
                            case Integer.MIN_VALUE:
                            case 0:
                                variant = DrawUtil.random(2);
                                offsetY = -(20 + DrawUtil.random(15)) << 10;
                                break;
                            case 1:
                                variant = DrawUtil.random(2);
                                offsetY = (10 + DrawUtil.random(15)) << 10;
                                break;
                            case 2:
                                variant = DrawUtil.random(2);
                                offsetY = -(55 + DrawUtil.random(15)) << 10;
                        }

                        // Ground types show the spark at the player instead of at themselves and
                        // keep their current state.
                        if (this.isGroundType()) {
                            this.obtainProjectile(variant, 35, player.posX, player.posY + offsetY);
                        } else {
                            this.obtainProjectile(variant, 35, this.posX, this.posY + offsetY);
                            if (this.isProjectileType()) {
                                this.subState = 6;
                                this.stepY = 0;
                                this.stepX = 0;
                            } else {
                                // Knockback depends on the player's action. Actions 2 and 4
                                // stagger the unit with action 16 for 5 or 8 calls, with
                                // setSpeedFrom values of 8 and 12 shifted by 10. Action 3 staggers
                                // with action 17 for 6 calls. Actions 5, 6, 7 and 22 knock the
                                // unit up into subState 13 with 9 shifted by 10. Any other player
                                // action leaves the state alone.
                                switch (player.actionNo) {
                                    case 2:
                                        this.timer = 5;
                                        this.setAction(16, this.direction);
                                        this.setSpeedFrom(player, 8192);
                                        this.subState = 6;
                                        break;
                                    case 3:
                                        this.timer = 6;
                                        this.setAction(17, this.direction);
                                        this.setSpeedFrom(player, 8192);
                                        this.subState = 6;
                                        break;
                                    case 4:
                                        this.timer = 8;
                                        this.setAction(16, this.direction);
                                        this.setSpeedFrom(player, 12288);
                                        this.subState = 6;
                                        break;
                                    case 5:
                                    case 6:
                                    case 7:
                                    case 22:
                                        if (this.typeId == 23) {
                                            this.timer = 5;
                                            this.setAction(17, this.direction);
                                            this.setSpeedFrom(player, 9216);
                                            this.subState = 13;
                                        } else {
                                            this.timer = this.spriteSet.frameCount(12);
                                            this.setAction(18, this.direction);
                                            this.setSpeedFrom(player, 9216);
                                            this.subState = 13;
                                        }
                                }
                            }
                        }

                        // The player's damage is applied after the reaction has been set, and only
                        // on this path.
                        player.tryAttack(this);
                    }
                    return;
                }
            }
        } else if (!this.isGroundType() && (this.subState < 13 || this.subState > 17) && this.actionNo != 23) {
            this.removeFromStage();
            System.out.println("enemyDie error!state:" + this.actionNo + "mode:" + this.subState);
        }

    }

    /**
     * Types 4, 5, 8, 51 and 73 report false, and every other type reports true.
     */
    public final boolean isTargetable() {
        switch (this.typeId) {
            case 4:
            case 5:
            case 8:
            case 51:
            case 73:
                return false;
            default:
                return true;
        }
    }

    /**
     * The parry pose lasts its animation length in subState 20, after which think rolls for a
     * counterattack; startParry tells the player.
     */
    private void parry() {
        this.setAction(29, this.direction);
        this.subState = 20;
        this.timer = this.spriteSet.frameCount(this.index);
        player.startParry();
    }

    /**
     * The animation always advances; the rest runs only when the unit is not stopped. Velocity is
     * copied from the steps before any wall or player check, so clearing a step here takes effect
     * from the next call.
     */
    public final void update() {
        super.advanceFrame();
        if (!this.stopped) {
            int dist;
            this.velocityX = this.stepX;
            this.velocityY = this.stepY;
            if (this.isWeaponType()) {
                if (!GameScene.actorsFrozen && !GameScene.paused) {
                    // Walking units in any phase except stagger, knockdown or zero health handle
                    // the wall ahead of their facing.
                    if (subState != 6 && subState != 13 && health > 0) {
                        switch (this.direction) {
                            case Integer.MIN_VALUE:
                                // the step is the unit's walk, kept from frame to frame: a push back out of the hero would turn it
                                // round, the wall check below goes by its facing, and it would walk on through the wall
                                if (collideRight(player) && stepX > 0) {
                                    stepX = 0;
                                }
                                // On a blocked path, a roaming unit rerolls with the blocked
                                // direction avoided, and a unit also moving on the other axis
                                // turns its walk animation that way. A unit outside subStates 7
                                // and 9 goes back to roaming. A unit walking to a point slides
                                // sideways by the distanceToWall result in pixels, then decides
                                // one call after that walk ends, or at once when the distance is
                                // 0.
                                if (hitWallRight()) {
                                    if (subState == 0) {
                                        this.chooseMove(Integer.MIN_VALUE);
                                    } else if (this.stepY > 0) {
                                        setAction(1, 2);
                                    } else if (this.stepY < 0) {
                                        setAction(1, 1);
                                    } else if (subState != 7 && subState != 9) {
                                        this.subState = 0;
                                        this.chooseMove(Integer.MIN_VALUE);
                                    } else {
                                        dist = this.distanceToWall(Integer.MIN_VALUE);
                                        this.timer = (this.pathTo(posX, posY + (dist << 10)) + 1);
                                        this.subState = 7;
                                        if (dist == 0) {
                                            this.timer = 0;
                                        }
                                    }
                                }
                                break;
                            case 0:
                                // The same handling as the negative-x case, for a positive-x
                                // facing.
                                if (collideLeft(player) && stepX < 0) {
                                    stepX = 0;
                                }
                                if (hitWallLeft()) {
                                    if (this.subState == 0) {
                                        this.chooseMove(0);
                                    } else if (this.stepY > 0) {
                                        this.setAction(1, 2);
                                    } else if (this.stepY < 0) {
                                        this.setAction(1, 1);
                                    } else if (this.subState != 7 && this.subState != 9) {
                                        this.subState = 0;
                                        this.chooseMove(0);
                                    } else {
                                        dist = this.distanceToWall(0);
                                        this.timer = (this.pathTo(posX, posY + (dist << 10)) + 1);
                                        this.subState = 7;
                                        if (dist == 0) {
                                            this.timer = 0;
                                        }
                                    }
                                }
                                break;
                            case 1:
                                if (collideDown(player) && stepY > 0) {
                                    stepY = 0;
                                }
                                // Vertical facings switch to an x walk animation when already
                                // moving on x, and slide along x when stuck.
                                if (hitFloor()) {
                                    if (this.subState == 0) {
                                        this.chooseMove(1);
                                    } else if (this.stepX > 0) {
                                        setAction(1, 0);
                                    } else if (this.stepX < 0) {
                                        setAction(1, Integer.MIN_VALUE);
                                    } else if (this.subState != 7 && this.subState != 9) {
                                        this.subState = 0;
                                        this.chooseMove(1);
                                    } else {
                                        dist = this.distanceToWall(1);
                                        this.timer = (this.pathTo(posX + (dist << 10), posY) + 1);
                                        this.subState = 7;
                                        if (dist == 0) {
                                            this.timer = 0;
                                        }
                                    }
                                }
                                break;
                            case 2:
                                if (collideUp(player) && stepY < 0) {
                                    stepY = 0;
                                }
                                if (hitCeiling()) {
                                    if (this.subState == 0) {
                                        this.chooseMove(2);
                                    } else if (this.stepX > 0) {
                                        this.setAction(1, 0);
                                    } else if (this.stepX < 0) {
                                        this.setAction(1, Integer.MIN_VALUE);
                                    } else if (this.subState != 7 && this.subState != 9) {
                                        this.subState = 0;
                                        this.chooseMove(2);
                                    } else {
                                        dist = this.distanceToWall(2);
                                        this.timer = (this.pathTo(posX + (dist << 10), posY) + 1);
                                        this.subState = 7;
                                        if (dist == 0) {
                                            this.timer = 0;
                                        }
                                    }
                                }
                        }
                    } else {
                        // Staggered, airborne or dead units are not steered. Their steps are
                        // cleared except during knockdown, where the flight continues, and the
                        // wall test follows the sign of this call's velocity.
                        if (this.subState != 13) {
                            this.stepY = 0;
                            this.stepX = 0;
                        }

                        if (this.velocityX < 0) {
                            hitWallRight();
                        } else if (this.velocityX > 0) {
                            hitWallLeft();
                        } else if (this.velocityY < 0) {
                            hitFloor();
                        } else if (this.velocityY > 0) {
                            hitCeiling();
                        }
                    }
                }
            } else if (this.isSwitchType()) {
                // Grab types stop at walls only while in action 3. Type 8 goes to its release
                // action 18 and type 73 to its hold action 16, each with the matching animation
                // length as its timer.
                if (!GameScene.actorsFrozen && this.actionNo == 3) {
                    boolean blocked = false;
                    switch (this.direction) {
                        case Integer.MIN_VALUE:
                            if (hitWallRight()) {
                                blocked = true;
                            }
                            break;
                        case 0:
                            if (hitWallLeft()) {
                                blocked = true;
                            }
                            break;
                        case 1:
                            if (hitFloor()) {
                                blocked = true;
                            }
                            break;
                        case 2:
                            if (hitCeiling()) {
                                blocked = true;
                            }
                    }

                    if (blocked) {
                        this.setSpeedFrom(this, 0);
                        if (this.typeId == 8) {
                            this.setAction(18, this.direction);
                            this.timer = ResourceLoader2.find(8).frameCount(3);
                        } else {
                            this.setAction(16, this.direction);
                            this.timer = ResourceLoader2.find(73).frameCount(2);
                        }
                    }
                }
            } else if (typeId == 51) {
                if (posY > player.posY && isAnimationDone()) {
                    switch (this.actType) {
                        case 0:
                            if (this.actionNo == 16) {
                                this.setAction(18, 0);
                            }
                            break;
                        case 1:
                            this.frame = this.frameCount - 1;
                            this.removeFromStage();
                    }
                }
            }

            posX += velocityX;
            posY += velocityY;
            // The shadow follows the unit while it is on the ground; while it is airborne the
            // shadow is set to 0, 0.
            if (!isAirborne()) {
                if (shadow != null) {
                    shadow.posX = posX;
                    shadow.posY = posY;
                }
            } else if (shadow != null) {
                shadow.posX = (shadow.posY = 0);
            }
        }
    }

    /**
     * Faces the target, stops, and sets timer to the attack animation's length, so subState 2
     * keeps the swing live until the animation ends.
     */
    private void startAttack() {
        this.setAction(2, this.directionTo(this.target.posX, this.target.posY));
        this.timer = this.spriteSet.frameCount(this.index);
        this.stepX = 0;
        this.stepY = 0;
    }

    /**
     * Chebyshev distance in whole pixels: the larger axis gap shifted down by 10, so gaps of 50
     * and -120 pixels give 120.
     */
    private int distanceTo(int x, int y) {
        int absX = x - this.posX;
        int absY = y - this.posY;
        if (absX < 0) {
            absX = -absX;
        }

        if (absY < 0) {
            absY = -absY;
        }

        int longer;
        if (absX > absY) {
            longer = absX;
        } else {
            longer = absY;
        }

        return longer >> 10;
    }

    /**
     * Facing toward a point along the larger gap. Equal gaps choose y, so a point 30 pixels away
     * on both axes gives 2 when it lies toward positive y and 1 otherwise.
     */
    private int directionTo(int x, int y) {
        int facing;
        int absX = x - this.posX;
        int absY = y - this.posY;
        int dx = absX;
        int dy = absY;
        if (absX < 0) {
            absX = -absX;
        }

        if (absY < 0) {
            absY = -absY;
        }

        if (absX > absY) {
            facing = (dx > 0) ? 0 : Integer.MIN_VALUE;
        } else {
            facing = (dy > 0) ? 2 : 1;
        }

        return facing;
    }

    /**
     * aimAt supplies the walk time, and subState 0 with returningHome set makes updateChase wait
     * that long before roaming again.
     */
    private void returnHome() {
        this.timer = this.aimAt(this.startX, this.startY);
        this.returningHome = true;
        this.subState = 0;
    }

    /**
     * Reserves a point beside the player for this unit. It is refused when another unit's entry
     * lies within 5 pixels (5120) on both axes, so a claim at 103, 199 pixels fails next to one at
     * 100, 200. On success the unit's older entry is dropped first, which keeps one entry per
     * unit.
     */
    private boolean claimSlot(int x, int y, int radius) {
        for (int index = 0; index < claimedSlots.size(); index++) {
            int[] entry = (int[]) claimedSlots.elementAt(index);
            if (entry[0] != this.slot && Math.abs(entry[1] - x) < 5120 && Math.abs(entry[2] - y) < 5120) {
                return false;
            }
        }
        int[] entry = new int[3];
        entry[0] = this.slot;
        entry[1] = x;
        entry[2] = y;
        this.releaseSlot();
        claimedSlots.addElement(entry);
        return true;
    }

    /**
     * The standing distance depends on the current gap. At 100 pixels or more the unit aims for a
     * point 100 pixels off; from 31 to 99, for 60 pixels; and at 30 or closer, for 30 pixels less
     * half a step, which is 28 pixels at speedScale 4096.
     */
    private void moveTowardTarget(ActorBase other) {
        int dist;
        if ((dist = this.distanceTo(other.posX, other.posY)) >= 100) {
            this.moveAroundTarget(other, 102400);
        } else if (dist <= 100 && dist > 30) {
            this.moveAroundTarget(other, 61440);
        } else {
            this.moveAroundTarget(other, 30720 - this.speedScale / 2);
        }
    }

    /**
     * Tries up to three points at offset beside the target, each taken only if the tile there has
     * code 0 and claimSlot succeeds. The first point is on the unit's own side along the larger
     * gap, and the other two lie across the other axis. If none works, the unit flanks 60 pixels
     * off on two rolls in three, or idles. A unit 80 pixels toward negative x and 20 toward
     * negative y of its target first tries the point offset along negative x.
     */
    private void moveAroundTarget(ActorBase other, int offset) {
        this.subState = 9;
        int dx = this.posX - other.posX;
        int dy = this.posY - other.posY;
        int absX = dx > 0 ? dx : -dx;
        int absY = dy > 0 ? dy : -dy;
        if (dx < 0) {
            if (dy < 0) {
                if (absX > absY) {
                    if (stage.tileMap.hasTileCode(other.posX - offset, other.posY, 0) && this.claimSlot(other.posX - offset, other.posY, offset)) {
                        this.timer = this.pathTo(other.posX - offset, other.posY);
                    } else if (stage.tileMap.hasTileCode(other.posX, other.posY + offset, 0) && this.claimSlot(other.posX, other.posY + offset, offset)) {
                        this.timer = this.pathTo(other.posX, other.posY + offset);
                    } else if (stage.tileMap.hasTileCode(other.posX, other.posY - offset, 0) && this.claimSlot(other.posX, other.posY - offset, offset)) {
                        this.timer = this.pathTo(other.posX, other.posY - offset);
                    } else if (DrawUtil.random(3) != 0) {
                        this.flankPlayer(61440);
                    } else {
                        this.idle();
                    }
                } else if (stage.tileMap.hasTileCode(other.posX, other.posY - offset, 0) && this.claimSlot(other.posX, other.posY - offset, offset)) {
                    this.timer = this.pathTo(other.posX, other.posY - offset);
                } else if (stage.tileMap.hasTileCode(other.posX + offset, other.posY, 0) && this.claimSlot(other.posX + offset, other.posY, offset)) {
                    this.timer = this.pathTo(other.posX + offset, other.posY);
                } else if (stage.tileMap.hasTileCode(other.posX - offset, other.posY, 0) && this.claimSlot(other.posX - offset, other.posY, offset)) {
                    this.timer = this.pathTo(other.posX - offset, other.posY);
                } else if (DrawUtil.random(3) != 0) {
                    this.flankPlayer(61440);
                } else {
                    this.idle();
                }
            } else if (absX > absY) {
                if (stage.tileMap.hasTileCode(other.posX - offset, other.posY, 0) && this.claimSlot(other.posX - offset, other.posY, offset)) {
                    this.timer = this.pathTo(other.posX - offset, other.posY);
                } else if (stage.tileMap.hasTileCode(other.posX, other.posY + offset, 0) && this.claimSlot(other.posX, other.posY + offset, offset)) {
                    this.timer = this.pathTo(other.posX, other.posY + offset);
                } else if (stage.tileMap.hasTileCode(other.posX, other.posY - offset, 0) && this.claimSlot(other.posX, other.posY - offset, offset)) {
                    this.timer = this.pathTo(other.posX, other.posY - offset);
                } else if (DrawUtil.random(3) != 0) {
                    this.flankPlayer(61440);
                } else {
                    this.idle();
                }
            } else if (stage.tileMap.hasTileCode(other.posX, other.posY + offset, 0) && this.claimSlot(other.posX, other.posY + offset, offset)) {
                this.timer = this.pathTo(other.posX, other.posY + offset);
            } else if (stage.tileMap.hasTileCode(other.posX - offset, other.posY, 0) && this.claimSlot(other.posX - offset, other.posY, offset)) {
                this.timer = this.pathTo(other.posX - offset, other.posY);
            } else if (stage.tileMap.hasTileCode(other.posX + offset, other.posY, 0) && this.claimSlot(other.posX + offset, other.posY, offset)) {
                this.timer = this.pathTo(other.posX + offset, other.posY);
            } else if (DrawUtil.random(3) != 0) {
                this.flankPlayer(61440);
            } else {
                this.idle();
            }
        } else if (dy < 0) {
            if (absX > absY) {
                if (stage.tileMap.hasTileCode(other.posX + offset, other.posY, 0) && this.claimSlot(other.posX + offset, other.posY, offset)) {
                    this.timer = this.pathTo(other.posX + offset, other.posY);
                } else if (stage.tileMap.hasTileCode(other.posX, other.posY + offset, 0) && this.claimSlot(other.posX, other.posY + offset, offset)) {
                    this.timer = this.pathTo(other.posX, other.posY + offset);
                } else if (stage.tileMap.hasTileCode(other.posX, other.posY - offset, 0) && this.claimSlot(other.posX, other.posY - offset, offset)) {
                    this.timer = this.pathTo(other.posX, other.posY - offset);
                } else if (DrawUtil.random(3) != 0) {
                    this.flankPlayer(61440);
                } else {
                    this.idle();
                }
            } else if (stage.tileMap.hasTileCode(other.posX, other.posY - offset, 0) && this.claimSlot(other.posX, other.posY - offset, offset)) {
                this.timer = this.pathTo(other.posX, other.posY - offset);
            } else if (stage.tileMap.hasTileCode(other.posX + offset, other.posY, 0) && this.claimSlot(other.posX + offset, other.posY, offset)) {
                this.timer = this.pathTo(other.posX + offset, other.posY);
            } else if (stage.tileMap.hasTileCode(other.posX - offset, other.posY, 0) && this.claimSlot(other.posX - offset, other.posY, offset)) {
                this.timer = this.pathTo(other.posX - offset, other.posY);
            } else if (DrawUtil.random(3) != 0) {
                this.flankPlayer(61440);
            } else {
                this.idle();
            }
        } else if (absX > absY) {
            if (stage.tileMap.hasTileCode(other.posX + offset, other.posY, 0) && this.claimSlot(other.posX + offset, other.posY, offset)) {
                this.timer = this.pathTo(other.posX + offset, other.posY);
            } else if (stage.tileMap.hasTileCode(other.posX, other.posY + offset, 0) && this.claimSlot(other.posX, other.posY + offset, offset)) {
                this.timer = this.pathTo(other.posX, other.posY + offset);
            } else if (stage.tileMap.hasTileCode(other.posX, other.posY - offset, 0) && this.claimSlot(other.posX, other.posY - offset, offset)) {
                this.timer = this.pathTo(other.posX, other.posY - offset);
            } else if (DrawUtil.random(3) != 0) {
                this.flankPlayer(61440);
            } else {
                this.idle();
            }
        } else if (stage.tileMap.hasTileCode(other.posX, other.posY + offset, 0) && this.claimSlot(other.posX, other.posY + offset, offset)) {
            this.timer = this.pathTo(other.posX, other.posY + offset);
        } else if (stage.tileMap.hasTileCode(other.posX - offset, other.posY, 0) && this.claimSlot(other.posX - offset, other.posY, offset)) {
            this.timer = this.pathTo(other.posX - offset, other.posY);
        } else if (stage.tileMap.hasTileCode(other.posX + offset, other.posY, 0) && this.claimSlot(other.posX + offset, other.posY, offset)) {
            this.timer = this.pathTo(other.posX + offset, other.posY);
        } else if (DrawUtil.random(3) != 0) {
            this.flankPlayer(61440);
        } else {
            this.idle();
        }

    }

    /**
     * A walk home started by returnHome first runs out its timer. After that each mode roams its
     * own way, and every mode closes in once isTargetNear sees the target.
     */
    private void updateChase() {
        int roll;
        if (this.returningHome) {
            if (this.timer <= 0) {
                this.returningHome = false;
            }

        } else if (this.moveType == MOVE_STAY) {
            // MOVE_STAY rerolls a random step when the timer runs out. If the target is out of
            // sight and the unit has left its leash, a forced step points it back: with startX
            // 100, roamRange 160 and posX 270 pixels, it walks along negative x.
            if (this.timer <= 0) {
                this.chooseMove(-1);
            }

            if (this.isTargetNear(this.target)) {
                this.moveTowardTarget(this.target);
            } else {
                if (this.posX > this.startX + this.roamRange) {
                    this.wander(-1, 1, 10, Integer.MIN_VALUE);
                } else if (this.posX < this.startX - this.roamRange) {
                    this.wander(-1, 2, 10, 0);
                } else if (this.posY > this.startY + this.roamRange) {
                    this.wander(-1, 3, 10, 1);
                } else if (this.posY < this.startY - this.roamRange) {
                    this.wander(-1, 4, 10, 2);
                }

            }
        } else if (this.moveType == MOVE_CHASE) {
            // MOVE_CHASE stands and turns to a random facing from its table every 20 calls.
            if (this.isTargetNear(this.target)) {
                this.moveTowardTarget(this.target);
            } else if (this.timer <= 0) {
                this.timer = 20;
                this.setAction(0, this.directions[DrawUtil.random(3)]);
            }

        } else if (this.moveType == MOVE_WANDER) {
            // MOVE_WANDER: at the start point, meaning within one speedScale on both axes, the
            // unit idles or walks spread along negative or positive x. Away from it and outside
            // the spread band on x, it walks home on half the rolls and idles otherwise.
            if (this.isTargetNear(this.target)) {
                this.moveTowardTarget(this.target);
            } else if (this.timer > 0) {
            } else if (Math.abs(this.startX - this.posX) > this.speedScale || Math.abs(this.startY - this.posY) > this.speedScale) {
                if (!(this.posX > this.startX - this.spread) || !(this.posX < this.startX + this.spread)) {
                    if (DrawUtil.random(2) == 0) {
                        this.timer = this.aimAt(this.startX, this.startY);
                    } else {
                        this.idle();
                    }
                } else {
                    this.idle();
                }
            } else {
                roll = DrawUtil.random(3);
                if (roll == 0) {
                    this.idle();
                } else {
                    if (roll == 1) {
                        this.timer = this.aimAt(this.startX - this.spread, this.startY);
                        return;
                    }

                    if (roll == 2) {
                        this.timer = this.aimAt(this.startX + this.spread, this.startY);
                        return;
                    }
                }

            }
        } else if (this.moveType == MOVE_PATROL) {
            // MOVE_PATROL mirrors MOVE_WANDER along y.
            if (this.isTargetNear(this.target)) {
                this.moveTowardTarget(this.target);
            } else if (this.timer > 0) {
            } else if (Math.abs(this.startX - this.posX) <= this.speedScale && Math.abs(this.startY - this.posY) <= this.speedScale) {
                roll = DrawUtil.random(3);
                if (roll == 0) {
                    this.idle();
                } else {
                    if (roll == 1) {
                        this.timer = this.aimAt(this.startX, this.startY - this.spread);
                        return;
                    }

                    if (roll == 2) {
                        this.timer = this.aimAt(this.startX, this.startY + this.spread);
                        return;
                    }
                }

            } else {
                if (!(this.posY > this.startY - this.spread) || !(this.posY < this.startY + this.spread)) {
                    if (DrawUtil.random(2) == 0) {
                        this.timer = this.aimAt(this.startX, this.startY);
                    } else {
                        this.idle();
                    }
                } else {
                    this.idle();
                }

            }
        }
    }

    /**
     * True when the other actor's box overlaps a rectangle reaching rangeX and rangeY pixels each
     * way around this unit; an empty box, or type 0 in action 26, never counts.
     */
    private boolean isWithin(ActorBase other, int rangeX, int rangeY) {
        if (other.boxLeft != other.boxRight && other.boxTop != other.boxBottom) {
            if (other.typeId == 0 && other.actionNo == 26) {
                return false;
            }

            return other.overlapsRect((this.posX >> 10) - rangeX, (this.posY >> 10) - rangeY, (this.posX >> 10) + rangeX, (this.posY >> 10) + rangeY);
        } else {
            return false;
        }
    }

    /**
     * Does nothing while Clock.isFrozen(); callers still set their subState, which then runs on
     * the timer already in place.
     */
    private void startSpecialAttack() {
        if (Clock.isFrozen()) {
        } else {
            if (this.target == null) {
                this.target = player;
            }

            this.setAction(3, this.directionTo(this.target.posX, this.target.posY));
            this.timer = this.spriteSet.frameCount(this.index);
            this.stepY = 0;
            this.stepX = 0;
        }
    }

    public final void paint(Graphics g, int scrollX, int scrollY) {
        // The screen position is the pixel position minus the scroll.
        int x = (this.posX >> 10) - scrollX;
        int y = (this.posY >> 10) - scrollY;
        if (this.isGroundType()) {
            if (super.subState == 19) {
                return;
            }

            // Ground types moving in action 1, 15 or 16 draw a trail behind them: a tip sprite 27
            // times scale pixels back, and scale jittered segments from there toward the unit.
            // Scale 8 puts the tip 216 pixels back and draws 8 segments. -2147483630 is 18 with
            // the top bit set, the negative-x form of the tip.
            if (actionNo == 1 || actionNo == 15 || actionNo == 16) {
                int dx = 0, dy = 0, tipAction = 18;

                switch (direction) {
                    case Integer.MIN_VALUE: // Left
                        dx = 27;
                        tipAction = -2147483630;
                        break;
                    case 0: // Right
                        dx = -27;
                        tipAction = 18;
                        break;
                    case 1: // Up
                        dy = 27;
                        tipAction = 20;
                        break;
                    case 2: // Down
                        dy = -27;
                        tipAction = 19;
                        break;
                }
                spriteSet.draw(g, x + dx * scale, y + dy * scale, tipAction,
                        GameScreen.frameCounter % spriteSet.frameCount(18), 0);
                for (int z = scale; z > 0; z--) {
                    spriteSet.draw(g, x + dx * z + DrawUtil.random(3),
                            y + dy * z + DrawUtil.random(3), 3,
                            GameScreen.frameCounter % spriteSet.frameCount(3), 0);
                }
            }
        }

        super.paint(g, scrollX, scrollY);

        // Health bars show for the melee and charging types unless the unit is a body or
        // vanishing, and are hidden when no battle is active while the player is controlled; a
        // body draws resource 77 on top.
        switch (typeId) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 9:
            case 10:
            case 19:
                if (subState != 15 && subState != 16) {
                    if (!GameScene.isBattleActive() && player.isControlled()) {
                        break;
                    }

                    drawHealthBar(g, x - 18, y - 60, 36, 4);
                } else if (subState == 15) {
                    ResourceLoader2 anim = ResourceLoader2.find(77);
                    anim.draw(g, x, y, 0, GameScreen.frameCounter % anim.frameCount(0), 0);
                }
                break;
            // Type 75 draws the overlay loaded in initStats, in step with its own frame, only
            // while sprite index 4 is shown.
            case 75:
                if (this.index == 4) {
                    ResourceLoader2.find(76).draw(g, x, y, 0, frame, 0);
                }
        }

        // Aura for a used boost on types 7, 10 and 23.
        if ((typeId == 7 || typeId == 23 || typeId == 10) && boosted) {
            ResourceLoader2 anim = ResourceLoader2.find(26);
            anim.draw(g, x, y, 32, GameScreen.frameCounter % anim.frameCount(32), 0);
        }

        this.drawFlash(g, x - 5, y - 60);
    }

    /**
     * Clips to the 240 by 320 screen, then draws a border, a background, the trailing displayHp
     * bar and the health bar on top. Bar widths scale to the inner width: at width 36 the inner
     * width is 34, so health 100 of 200 fills 17 pixels and displayHp 140 fills 23. displayHp
     * steps down on each draw and snaps to health once it is no longer above it, including after a
     * heal.
     */
    public final void drawHealthBar(Graphics graphics, int x, int y, int width, int height) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(4617);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(3737095);
        graphics.fillRect(x + 1, y + 1, width - 2, height - 2);
        if (this.displayHp > this.health) {
            this.displayHp -= this.hpDrainStep;
        } else {
            this.displayHp = this.health;
        }

        graphics.setColor(13636354);
        graphics.fillRect(x + 1, y + 1, this.displayHp * (width - 2) / this.maxHealth, height - 2);
        graphics.setColor(16756296);
        graphics.fillRect(x + 1, y + 1, this.health * (width - 2) / this.maxHealth, height - 2);
    }

    /**
     * Gold comes from the first goldDrops row whose column 0 matches typeId: column 1 plus
     * random(column 2). Type 19 always gets 10. A total of 0 adds nothing and shows no popup.
     */
    private void dropLoot() {
        int amount = 0;

        for (int row = 0; row < GameScene.goldDrops.length; ++row) {
            if (typeId == GameScene.goldDrops[row][0]) {
                amount = GameScene.goldDrops[row][1] + DrawUtil.random(GameScene.goldDrops[row][2]);
                break;
            }
        }

        if (typeId == 19) {
            amount = 10;
        }

        if (amount != 0) {
            player.addGold(amount);
            player.showPopup("" + amount, 10, 13952711, true);
        }

    }

    /**
     * Collects the body's item. The body switches to vanishing in subState 16 until its timer of
     * 10 runs below zero, and one item is picked from dropTable.
     */
    public final void collectDrop() {
        this.timer = 10;
        this.subState = 16;
        int itemId;
        if (this.isGroundType()) {
            this.setState(28, this.direction);
        } else {
            this.setAction(28, this.direction);
        }

        itemId = 0;
        int roll = DrawUtil.random(1000);
        int slotIndex;
        // With dropCount up to 3, any of the first dropCount slots can come; otherwise slots 2-3
        // come on one roll in five and slots 0-1 on the rest.
        if (dropCount <= 3) {
            slotIndex = DrawUtil.random(dropCount);
        } else if (DrawUtil.random(5) == 0) {
            slotIndex = DrawUtil.random(2) + 2;
        } else {
            slotIndex = DrawUtil.random(2);
        }

        // The grade is level / 3 capped at 7, and it picks an itemData threshold row. A
        // random(1000) roll below column 0 gives the base item, columns 1 to 4 step it up by 1 to
        // 4, and any higher roll gives item 91: with a row of 600, 850, 950, 990, 999, a roll of
        // 900 gives base plus 2. Only weapon and ground types get an item; others, and levels of 0
        // or less, keep item id 0.
        if (super.level > 0) {
            int gradeIndex;
            if ((gradeIndex = super.level / 3) > 7) {
                gradeIndex = 7;
            }

            int[] thresholds = GameScene.itemData[gradeIndex];
            if (this.isWeaponType() || this.isGroundType()) {
                if (roll < thresholds[0]) {
                    itemId = dropTable[slotIndex];
                } else if (roll >= thresholds[0] && roll <= thresholds[1]) {
                    itemId = dropTable[slotIndex] + 1;
                } else if (roll > thresholds[1] && roll < thresholds[2]) {
                    itemId = dropTable[slotIndex] + 2;
                } else if (roll >= thresholds[2] && roll < thresholds[3]) {
                    itemId = dropTable[slotIndex] + 3;
                } else if (roll >= thresholds[3] && roll < thresholds[4]) {
                    itemId = dropTable[slotIndex] + 4;
                } else {
                    itemId = 91;
                }
            }
        } else {
            System.out.println("_grade error" + super.level);
        }

        // The effect plays even when the item cannot be added. canAddItem decides between adding
        // the item with a popup naming it and showing a fixed message.
        this.obtainProjectile(7, 26, this.posX, this.posY);
        if (player.canAddItem(0, itemId, 1)) {
            player.gainItem(0, itemId, 1);
            player.showPopup("获得【" + Clock.itemName(0, itemId) + "×" + 1 + "】", 10, Clock.itemColor(0, itemId), false);
        } else {
            player.showPopup("物品栏已满", 10, 13952711, false);
        }
        player.clearContact(this);
    }

    /**
     * Moves to a point distance away from the player across the unit's main axis. A unit mainly
     * toward negative x goes to negative y, mainly positive x to positive y, mainly negative y to
     * positive x, and otherwise to negative x. If claimSlot refuses, the unit heads for the same
     * side at 60 pixels without a claim.
     */
    public final void flankPlayer(int distance) {
        int dx = this.posX - player.posX;
        int dy = this.posY - player.posY;
        if (Math.abs(dx) > Math.abs(dy)) {
            if (dx < 0) {
                if (this.claimSlot(player.posX, player.posY - distance, distance)) {
                    this.timer = this.pathTo(player.posX, player.posY - distance);
                } else {
                    this.timer = this.pathTo(player.posX, player.posY - 61440);
                }
            } else if (this.claimSlot(player.posX, player.posY + distance, distance)) {
                this.timer = this.pathTo(player.posX, player.posY + distance);
            } else {
                this.timer = this.pathTo(player.posX, player.posY + 61440);
            }
        } else if (dy < 0) {
            if (this.claimSlot(player.posX + distance, player.posY, distance)) {
                this.timer = this.pathTo(player.posX + distance, player.posY);
            } else {
                this.timer = this.pathTo(player.posX + 61440, player.posY);
            }
        } else if (this.claimSlot(player.posX - distance, player.posY, distance)) {
            this.timer = this.pathTo(player.posX - distance, player.posY);
        } else {
            this.timer = this.pathTo(player.posX - 61440, player.posY);
        }

    }

    /**
     * Types 4 and 5 map an action and a facing onto sprite animations and edge positions, keeping
     * actionNo and direction as given.
     */
    public final void setState(int newAction, int newDirection) {
        this.actionNo = newAction;
        this.direction = newDirection;

        switch (this.actionNo) {
            case 1:
                switch (this.direction) {
                    case Integer.MIN_VALUE:
                    case 0:
                        // & binds before |, so only Integer.MIN_VALUE adds its top bit to the x
                        // animation, while 0 leaves the plain number.
                        this.setAction(0 | this.direction & 0xf0000000);
                        break;
                    case 1:
                        this.setAction(2);
                        break;
                    case 2:
                        this.setAction(1);
                }

                // Action 1 keeps the position and only stretches the box.
                this.placeAtEdge(false);
                return;
            case 15:
                switch (this.direction) {
                    case Integer.MIN_VALUE:
                    case 0:
                        this.setAction(6 | this.direction & 0xf0000000);
                        break;
                    case 1:
                        this.setAction(8);
                        break;
                    case 2:
                        this.setAction(7);
                }

                // Actions 15 and 31 also move the unit to the screen edge, lined up with the
                // player.
                this.placeAtEdge(true);
                return;
            case 18:
                switch (this.direction) {
                    case Integer.MIN_VALUE:
                    case 0:
                        this.setAction(13);
                        break;
                    case 1:
                    case 2:
                        this.setAction(14);
                }

                // Action 18 places the unit at the screen edge on the middle line. The sum is
                // taken before the shift, so facing Integer.MIN_VALUE with camX 1000 pixels gives
                // posX (1000 + 240 - 40) << 10, which is 1200 pixels.
                if (!GameScene.actorsFrozen && !GameScene.paused) {
                    int camX = this.layer.getHost().cameraX >> 10;
                    int camY = this.layer.getHost().cameraY >> 10;
                    switch (this.direction) {
                        case Integer.MIN_VALUE:
                            this.posY = camY + 160 << 10;
                            this.posX = camX + 240 - spawnInset << 10;
                            break;
                        case 0:
                            this.posY = camY + 160 << 10;
                            this.posX = camX + spawnInset << 10;
                            break;
                        case 1:
                            this.posX = camX + 120 << 10;
                            this.posY = camY + 320 - spawnInset << 10;
                            break;
                        case 2:
                            this.posX = camX + 120 << 10;
                            this.posY = camY + spawnInset << 10;
                    }

                }
                break;
            case 23:
                this.priority = 0;
                this.setAction(4);
                break;
            case 28:
                this.setAction(5);
                break;
            case 31:
                switch (this.direction) {
                    case Integer.MIN_VALUE:
                    case 0:
                        this.setAction(0xf | this.direction & 0xf0000000);
                        break;
                    case 1:
                        this.setAction(17);
                        break;
                    case 2:
                        this.setAction(16);
                }

                this.placeAtEdge(true);
        }
    }

    /**
     * Stretches the trailing box edge to 27 times scale pixels, the same length paint uses for the
     * trail, so the whole trail collides. With placeNow set, the unit also moves to spawnInset
     * pixels inside the screen edge opposite its run, on the player's line. Nothing happens while
     * actors are frozen or the game is paused.
     */
    private void placeAtEdge(boolean placeNow) {
        if (!GameScene.actorsFrozen && !GameScene.paused) {
            int camX = this.layer.getHost().cameraX >> 10;
            int camY = this.layer.getHost().cameraY >> 10;
            switch (direction) {
                case Integer.MIN_VALUE:
                    this.boxRight = 27 * this.scale;
                    if (placeNow) {
                        this.posY = player.posY;
                        this.posX = camX + 240 - spawnInset << 10;
                    }
                    break;
                case 0:
                    this.boxLeft = -27 * this.scale;
                    if (placeNow) {
                        this.posY = player.posY;
                        this.posX = camX + spawnInset << 10;
                    }
                    break;
                case 1:
                    this.boxBottom = 27 * this.scale;
                    if (placeNow) {
                        this.posX = player.posX;
                        this.posY = camY + 320 - spawnInset << 10;
                    }
                    break;
                case 2:
                    this.boxTop = -27 * this.scale;
                    if (placeNow) {
                        this.posX = player.posX;
                        this.posY = camY + spawnInset << 10;
                    }
            }

        }
    }

    // starts a straight walk along the longer axis and returns the number of steps it takes
    private int pathTo(int x, int y) {
        // subState 9 marks the walk, and callers may overwrite it. Zero gaps become 1 so the
        // divisions below cannot divide by zero, and a speed of 0 is replaced by 4096.
        this.subState = 9;
        this.targetX = x;
        this.targetY = y;
        this.stepX = x - this.posX;
        this.stepY = y - this.posY;
        int absX = this.stepX;
        int absY = this.stepY;
        if (absX < 0) {
            absX = -absX;
        }
        if (absY < 0) {
            absY = -absY;
        }
        if (absX == 0) {
            absX = 1;
        }
        if (absY == 0) {
            absY = 1;
        }
        if (this.speedScale == 0) {
            System.out.println("Speed error type is: " + this.typeId);
            this.speedScale = 4096;
        }
        int newDirection;
        int steps;
        // stepX / absX is -1, 0 or 1 by integer division, so the step is a full speedScale along
        // the larger gap. A gap of 51200 on x and 10240 on y at speed 4096 gives 12 steps of 4096,
        // ending 2048 short, which subState 9 still accepts as arrived because it is less than
        // speedScale.
        if (absX >= absY) {
            newDirection = this.stepX > 0 ? 0 : Integer.MIN_VALUE;
            if ((steps = absX / this.speedScale) == 0) {
                steps = 1;
            }
            this.stepX = this.speedScale * (this.stepX / absX);
            this.stepY = 0;
        } else {
            newDirection = this.stepY > 0 ? 2 : 1;
            if ((steps = absY / this.speedScale) == 0) {
                steps = 1;
            }
            this.stepY = this.speedScale * (this.stepY / absY);
            this.stepX = 0;
        }
        // A zero gap on both axes gives no step, so facing and animation stay as they are; at
        // least 1 step is still returned.
        if (this.stepX != 0 || this.stepY != 0) {
            this.direction = newDirection;
            this.setAction(1, this.direction);
        }
        return steps;
    }

    /**
     * The trailing bar drains a fifth of the current gap per draw, at least 1: displayHp 100 and
     * health 70 give 6, about five draws.
     */
    public final void startFlash(int duration) {
        super.startFlash(duration);
        this.hpDrainStep = Math.max(1, (this.displayHp - this.health) / 5);
    }

    /**
     * Removes this unit's first entry from claimedSlots; claimSlot keeps at most one per unit.
     */
    private void releaseSlot() {
        int index = 0;

        while (index < claimedSlots.size()) {
            int[] entry;
            if ((entry = (int[]) claimedSlots.elementAt(index))[0] != super.slot) {
                ++index;
            } else {
                claimedSlots.removeElement(entry);
                break;
            }
        }

    }

    /**
     * True in the roam, decide and walk phases.
     */
    public final boolean isIdle() {
        return this.subState == 0 || this.subState == 9 || this.subState == 7;
    }
}
