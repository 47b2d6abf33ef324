/*
 * Base game object of a tile-based MIDP scene. create picks the class for a type id, attach binds
 * the actor to a scene and its tile map, and load or warpTo places it. Each tick, think makes
 * type-specific decisions, update advances the animation, lets tile sweeps shorten the step and
 * moves, and paint culls and draws the current frame. Positions are fixed point, while boxes, tile
 * sweeps and culling work in whole pixels. setAction reloads the boxes and frame count from the
 * sprite set, mirrored by the action word's flip bits, and static fields share the player and one
 * ghost actor across all instances.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Actor {
  /**
   * Behaviour state of the inline-coded types: 0 waits out timer, 1 patrols, 2 runs from the
   * player, 3 is the vertical mover's end pause, 4 recoils and 5 waits for the player to collect
   * it.
   */
  private int state;
  /**
   * Travel limits in fixed point. load centres the horizontal span on the start point, the
   * vertical span ends at it, and a patroller that passes a limit goes back to idle.
   */
  private int minX;
  private int maxX;
  private int minY;
  private int maxY;
  /**
   * Half-width of the horizontal span or length of the vertical one, in fixed point; load sets 40,
   * 15 or 30 pixels depending on type.
   */
  private int range;
  /**
   * Cleared by the vertical mover when a pass ends and set again when the next pass starts; paint
   * draws nothing while it is false.
   */
  private boolean visible = true;
  /**
   * Read from byte 9 for type 0x2F. Only variant 0 reacts to the player's charm roll, and variant
   * 1 has action 3 forced at the end of every think.
   */
  private int variant;
  /**
   * Set to 1 when a wall stopped a patrol. While it is set, state 0 ignores a nearby player;
   * update clears it on the next wall-free tick in state 1 or 2.
   */
  private int bumped;
  public boolean isActive;
  /**
   * Type id from the level data; create, the behaviour switches and every type predicate branch on
   * it.
   */
  protected int typeId;
  /**
   * Countdown consumed inside paint; a nonzero value makes the actor flicker, and reset zeroes it.
   */
  private int blinkTimer;
  /**
   * Action word as passed to setAction and to the sprite set's draw; only its low 16 bits select
   * the action, and that index is copied to index.
   */
  protected int action;
  protected int index;
  /**
   * Countdown for the current state. think decrements it, and each state compares it differently
   * (before or after the decrement).
   */
  public int timer;
  /**
   * Spawn position, stored already shifted into fixed point by both load and warpTo.
   */
  public int startX;
  public int startY;
  /**
   * True when any of the top four action bits is set; screenX uses it to pick the parallax factor.
   */
  private boolean flipped;
  /**
   * Set once the last frame has been passed and cleared by setAction, so it describes only the
   * current action.
   */
  protected boolean animDone;
  private boolean looping;
  protected int frame;
  protected short frameCount;
  /**
   * Body box as pixel offsets from the position, used for overlap tests and tile sweeps. A box
   * with zero width or zero height never overlaps anything.
   */
  protected int boxLeft;
  protected int boxRight;
  protected int boxTop;
  protected int boxBottom;
  /**
   * Second box, used only when collidesWith is called with boxType 1.
   */
  protected int hitLeft;
  protected int hitRight;
  protected int hitTop;
  protected int hitBottom;
  /**
   * Index in the scene's sprite slots given by attach; removeFromStage and releaseFromStage pass
   * it back, and isSpawned compares it with GameScene.spriteCount.
   */
  public int slot;
  // positions and speeds are fixed point with 10 fractional bits
  public int posX;
  public int posY;
  /**
   * Displacement for this tick. update copies it from the velocity, the tile sweeps may cut it
   * short, and then it is added to the position.
   */
  public int stepX;
  public int stepY;
  public int velocityX;
  public int velocityY;
  /**
   * Byte 6 of the level record, handed unchanged to the sprite set's draw.
   */
  private int drawParam;
  /**
   * Horizontal movers store 0 (moving right) or Integer.MIN_VALUE (moving left), the same value as
   * the horizontal flip bit of their action. The vertical mover stores 1 for up and 2 for down.
   */
  public int direction;
  /**
   * Shared player built once by create(0). The behaviour code reads it directly, so it must exist
   * before think or update runs on any actor.
   */
  public static Hero player;
  public int startAction;
  /**
   * Set per type by reset, and set to 1 on sprites spawned by obtainProjectile.
   */
  public int priority;
  protected ResourceLoader2 spriteSet;
  protected GameScreen layer;
  protected GameScene stage;
  protected TileMap tileMap;
  /**
   * Filled only for type 0x1E: four item ids from bytes 7 to 10, where zero marks an empty entry.
   */
  public int[] dropTable;
  public int dropCount;
  /**
   * Single ghost actor shared by every instance. paint skips it, and the spawnGhost methods make
   * it the scene's selected sprite.
   */
  public static Actor spawnedActor;
  /**
   * Chooses which parallax factors screenX and screenY apply.
   */
  private static boolean simpleParallax = true;
  /**
   * Code of the last tile probed by either sweep, left for callers to read after a collision or
   * wall query.
   */
  public int lastTile;
  public int health;

  /**
   * Only stores the type and the sprite set; the actor stays inactive until attach runs.
   */
  public Actor(int type, ResourceLoader2 sprite) {
    this.typeId = type;
    this.spriteSet = sprite;
    this.isActive = false;
  }

  /**
   * Maps a type id to the class that implements it. Id 0 yields the single shared Hero, each
   * listed group yields a Unit, Enemy or GameActor, and any other id yields a plain Actor. The
   * Unit group is the same id set that isEnemyType accepts.
   */
  public static final Actor create(int type, ResourceLoader2 sprite) {
    switch (type) {
    case 0x00:
      if (player == null)
        player = new Hero(type, sprite);
      return player;

    case 0x01:
    case 0x02:
    case 0x03:
    case 0x04:
    case 0x05:
    case 0x06:
    case 0x07:
    case 0x08:
    case 0x09:
    case 0x0A:
    case 0x13:
    case 0x17:
    case 0x21:
    case 0x33:
    case 0x49:
    case 0x4B:
      return new Unit(type, sprite);

    case 0x0B:
    case 0x0C:
    case 0x0D:
    case 0x0E:
    case 0x10:
    case 0x11:
    case 0x12:
    case 0x14:
    case 0x15:
    case 0x16:
    case 0x1B:
    case 0x48:
    case 0x4F:
      return new Enemy(type, sprite);

    case 0x1A:
    case 0x23:
    case 0x30:
    case 0x37:
    case 0x38:
    case 0x39:
      return new GameActor(type, sprite);

    default:
      return new Actor(type, sprite);
    }
  }

  /**
   * Returns the index of the first zero entry after entry 0, or the table length if there is none.
   * For example, {5, 9, 0, 0} gives 2 and {5, 9, 3, 7} gives 4. Entry 0 is never tested, so with a
   * four-entry table the result is between 1 and 4.
   */
  public final int findEmptySlot() {
    int e = dropTable.length;
    for (int i = 1; i < dropTable.length; i++) {
      if (dropTable[i] == 0) {
        e = i;
        break;
      }
    }
    return e;
  }

  /**
   * Parses one level record: bytes 1-2 and 3-4 hold the start position in pixels, byte 5 the start
   * action, byte 6 drawParam, and for types 0x1E and 0x2F further bytes hold the drop table or the
   * variant. reset runs first, so old motion and blink state are cleared before the record is
   * applied.
   */
  public void load(byte[] buf) {
    reset();
    int startAction = 0;
    startX = DataReader.bytesToInt(buf, 1, 2);
    // The start position is kept in fixed point as well, so the limits derived from it below
    // compare directly with posX and posY.
    posX = (startX <<= 10);
    startY = DataReader.bytesToInt(buf, 3, 2);
    posY = (startY <<= 10);
    if (typeId == 0x1E) {
      dropTable = new int[4];
      for (int i = 0; i < dropTable.length; i++) {
        dropTable[i] = DataReader.bytesToInt(buf, i + 7, 1);
      }
      // dropCount becomes the number of leading entries that think may draw from; entry 0 always
      // counts.
      dropCount = findEmptySlot();
    }
    drawParam = buf[6];
    // The low six bits give the action index, bit 7 maps to the horizontal flip bit and bit 6 to
    // the vertical one. For example, 0xC3 decodes to action 3 mirrored both ways.
    startAction = (buf[5] & 0x3F);
    if ((buf[5] & 0x80) != 0)
      startAction |= Integer.MIN_VALUE;
    if ((buf[5] & 0x40) != 0)
      startAction |= 0x40000000;
    this.startAction = startAction;
    // setAction also sets index, and the type 0x2A switch below depends on that.
    setAction(this.startAction);

    switch (typeId) {
    case 0x2A:
      switch (index) {
      // Actions 0 to 4 of type 0x2A are static and get no motion.
      case 0x00:
      case 0x01:
      case 0x02:
      case 0x03:
      case 0x04:
        velocityX = 0;
        velocityY = 0;
        break;

      // Actions 5 and 6 make a vertical mover between startY - 30 pixels and startY. It starts
      // idle with direction 2 and a 20-tick wait, so its first move is upward.
      case 0x05:
      case 0x06:
        direction = 2;
        range = (30 << 10);
        minY = startY - range;
        maxY = startY;
        state = 0;
        timer = 20;
        setAction(0x05);
        break;
      }

      break;

    // Patrols 40 pixels either side of the start after an idle wait of 50 ticks.
    case 0x2E:
      range = (40 << 10);
      minX = startX - range;
      maxX = startX + range;
      state = 0;
      timer = 50;
      bumped = 0;
      setAction(0x00);
      break;

    // Same pattern as 0x2E, but with a 15-pixel half-span, a 40-tick idle and the variant from
    // byte 9.
    case 0x2F:
      variant = DataReader.bytesToInt(buf, 9, 1);
      range = (15 << 10);
      minX = startX - range;
      maxX = startX + range;
      state = 0;
      timer = 40;
      setAction(0x00);
      bumped = 0;
      break;
    }
  }

  /**
   * Clears position, motion and blink, turns looping back on, sets the per-type priority and
   * selects action 0. Slot, stage links, state and timer are left as they were.
   */
  public void reset() {
    posX = 0;
    posY = 0;

    drawParam = 0;
    priority = 0;
    stepY = 0;
    stepX = 0;
    velocityY = 0;
    velocityX = 0;
    blinkTimer = 0;
    looping = true;

    switch (typeId) {
    case 0x3F:
      priority = -2;
      break;

    case 0x04:
    case 0x05:
      priority = 1;
      break;

    case 0x3E:
    case 0x4E:
      priority = -2;
      break;

    default:
      priority = 0;
      break;
    }

    setAction(0x00);
  }

  /**
   * Must run before any method that touches stage or tileMap: the tile sweeps, the wall queries
   * and every spawn or removal go through these links. Returns this so the call can be chained.
   */
  public final Actor attach(GameScene m, int s) {
    this.slot = s;
    this.isActive = true;
    this.stage = m;
    layer = m.getStage();
    tileMap = m.getTileMap();
    return this;
  }

  /**
   * removeFromStage and releaseFromStage both pass this actor's slot to the scene. Type 0x1E uses
   * the release path, while the pickups 0x2E and 0x2F use removal.
   */
  public void removeFromStage() {
    stage.removeSprite(this.slot);
  }

  public void releaseFromStage() {
    stage.releaseSprite(this.slot);
  }

  /**
   * An index outside 0..actionCount returns early, having changed only action. Otherwise both
   * boxes are loaded and, where a flip bit is set, mirrored about the origin: a box from -4 to 10
   * becomes -10 to 4. The animation also restarts at frame 0 with animDone cleared.
   */
  public final void setAction(int a) {
    int actionIdx;
    this.action = a;
    // Masking keeps the flip bits out of the index, so 0x80000003 and 3 both select action 3.
    actionIdx = (a & 0xFFFF);
    if (actionIdx < 0 || actionIdx > spriteSet.actionCount())
      return;

    // the top bit mirrors horizontally, the next one vertically
    if ((this.action & 0x80000000) == 0) {
      boxLeft = spriteSet.boxLeftTable[actionIdx];
      boxRight = spriteSet.boxRightTable[actionIdx];
      hitLeft = spriteSet.hitLeftTable[actionIdx];
      hitRight = spriteSet.hitRightTable[actionIdx];
    } else {
      boxLeft = -spriteSet.boxRightTable[actionIdx];
      boxRight = -spriteSet.boxLeftTable[actionIdx];
      hitLeft = -spriteSet.hitRightTable[actionIdx];
      hitRight = -spriteSet.hitLeftTable[actionIdx];
    }

    if ((this.action & 0x40000000) == 0) {
      boxTop = spriteSet.boxTopTable[actionIdx];
      boxBottom = spriteSet.boxBottomTable[actionIdx];
      hitTop = spriteSet.hitTopTable[actionIdx];
      hitBottom = spriteSet.hitBottomTable[actionIdx];
    } else {
      boxTop = -spriteSet.boxBottomTable[actionIdx];
      boxBottom = -spriteSet.boxTopTable[actionIdx];
      hitTop = -spriteSet.hitBottomTable[actionIdx];
      hitBottom = -spriteSet.hitTopTable[actionIdx];
    }

    frameCount = spriteSet.frameCount(actionIdx);
    frame = 0;
    animDone = false;
    index = actionIdx;
    // Set when any of the top four bits is set, not only the two flip bits used above.
    this.flipped = ((this.action & 0xF0000000) != 0);
  }

  /**
   * At the end of an action, a looping animation wraps to frame 0 and a non-looping one holds its
   * last frame. Both cases set animDone, which stays set until the next setAction.
   */
  public final void advanceFrame() {
    frame++;
    if (frame >= frameCount) {
      if (looping)
        frame = 0;
      else
        frame--;

      animDone = true;
    }
  }

  public final boolean isAnimationDone() {
    return animDone;
  }

  /**
   * Copies velocity into the step and lets the tile sweeps rewrite it before the position moves.
   * The sweeps must run after the copy and before the addition, or the clamp they compute is lost.
   * Type 0x2A moves itself and returns early.
   */
  public void update() {
    advanceFrame();
    stepX = velocityX;
    stepY = velocityY;
    switch (typeId) {
    case 0x2A:
      switch (index) {
      case 0x05:
      case 0x06:
        // hitFloor sweeps the box top while the step is not downward. On a block it sends the
        // mover down with action 5 mirrored vertically (0x40000005); the clamped step is still
        // applied this tick.
        if (hitFloor()) {
          velocityY = 1024;
          direction = 2;
          setAction(1073741829);
          posX += stepX;
          posY += stepY;
        } else if (hitCeiling()) {
          velocityY = -1024;
          direction = 1;
          setAction(0x00000005);
          posX += stepX;
          posY += stepY;
        } else {
          posX += stepX;
          posY += stepY;
        }

        return;

      default:
        posX += stepX;
        posY += stepY;
        return;
      }

    case 0x2E:
      // Wall stops only apply while moving. hitWallLeft catches a rightward step and idles with
      // action 0, while hitWallRight catches a leftward one and idles with mirrored action 0
      // (0x80000000). Both wait 50 ticks and set bumped.
      if (state == 1 || state == 2) {
        if (hitWallLeft()) {
          state = 0;
          timer = (50);
          velocityX = 0;
          setAction(0x00);
          bumped = 1;
        } else if (hitWallRight()) {
          state = 0;
          timer = (50);
          velocityX = 0;
          setAction(-2147483648);
          bumped = 1;
        } else
          bumped = 0;
      }

      // In state 5, touching the player pays out 80 through gainSpirit, spawns sprite type 26 with
      // action 7 at the actor, and removes the actor.
      if (state == 5 && collidesWith(Actor.player, 0)) {
        player.gainSpirit(80);
        player.showAmount(80);
        obtainProjectile(7, 26, posX, posY);
        removeFromStage();
      }

      // While the player can collide, each tick a true result from Clock.rollCharm with the first
      // equipped charm starts a recoil. enterRecoil ignores the call in states 4 and 5.
      if (Actor.player.canCollide(this)) {
        if (Clock.rollCharm(2, Actor.player.equippedCharms[0]))
          enterRecoil();
      }
      break;

    case 0x2F:
      // Same wall handling as 0x2E, with a 40-tick idle; the action chosen depends on the variant.
      if (state == 1 || state == 2) {
        if (hitWallLeft()) {
          state = 0;
          timer = (40);
          velocityX = 0;
          bumped = 1;
          if (variant == 0)
            setAction(0x0);
          else
            setAction(0x3);
        } else if (hitWallRight()) {
          bumped = 1;
          state = 0;
          timer = (40);
          velocityX = 0;
          if (variant == 0)
            setAction(-2147483648);
          else
            setAction(-2147483645);
        } else
          bumped = 0;
      }

      // In state 5, touching the player heals 70 and shows the amount, then removes the actor.
      if (state == 5 && collidesWith(Actor.player, 0)) {
        obtainProjectile(7, 26, posX, posY);
        player.showAmount(70);
        player.heal(70);
        removeFromStage();
      }

      if (variant == 0) {
        if (Actor.player.canCollide(this)) {
          if (Clock.rollCharm(0, Actor.player.equippedCharms[0]))
            enterRecoil();
        }
      }
      break;
    }

    // For the other types this applies the step; for 0x2E and 0x2F the wall checks above may
    // already have replaced it.
    posX += stepX;
    posY += stepY;
  }

  /**
   * Stops the patroller and enters state 4 with a countdown of 12 ticks for 0x2E or 10 for 0x2F
   * and action 2, mirrored when facing left. think later turns this into state 5. Other types are
   * unaffected.
   */
  private void enterRecoil() {
    switch (typeId) {
    case 0x2E:
      if (state == 4 || state == 5)
        return;

      if (direction == 0) {
        velocityX = (0);
        state = 4;
        timer = 12;
        setAction(0x2);
      } else {
        velocityX = (0);
        state = 4;
        timer = 12;
        setAction(-2147483646);
      }

      break;

    case 0x2F:
      if (state == 4 || state == 5)
        return;

      if (direction == 0) {
        velocityX = (0);
        state = 4;
        timer = 10;
        setAction(0x2);
      } else {
        velocityX = (0);
        state = 4;
        timer = 10;
        setAction(-2147483646);
      }

      break;
    }
  }

  public void think() {
    int dx;
    int dy;
    switch (typeId) {
    case 0x1E:
      switch (index) {
      case 0x01:
        // Once the opening animation has played through, the last frame is pinned and the slot is
        // released.
        if (animDone) {
          frame = (spriteSet.frameCount(index) - 1);
          releaseFromStage();
        }
        break;

      case 0x00:
        // On contact the box switches to action 1, so index no longer matches this case and the
        // roll runs only once.
        if (player.canCollide(this)) {
          setAction(0x01);
          int itemGroup = 0;
          int itemIndex = 0;
          // Half the time the reward is group 3 with index 0 or 2. Otherwise it stays in group 0,
          // with an item derived from the drop table and a 0..999 roll.
          if (DrawUtil.random(2) == 0) {
            itemGroup = 0x03;
            if (DrawUtil.random(2) == 0)
              itemIndex = 0x00;
            else
              itemIndex = 0x02;
          } else {
            int rndValue = DrawUtil.random(1000);
            int rndIdx = 0;
            // Up to three entries are drawn with dropCount as the bound. A full table first rolls
            // random(5), and a 0 there picks from entries 2 and 3 instead of 0 and 1.
            if (dropCount <= 3)
              rndIdx = DrawUtil.random(dropCount);
            else {
              if (DrawUtil.random(5) == 0)
                rndIdx = (DrawUtil.random(2) + 2);
              else
                rndIdx = DrawUtil.random(2);
            }

            // the roll picks how many grades above the base drop the item is
            int rate[] = GameScene.itemData[0];
            // The bands are tested in order, and a value equal to rate[1] still counts as +1. With
            // rates {600, 800, 900, 950, 990}, a roll of 700 gives dropTable[rndIdx] + 1 and a
            // roll of 995 gives the fixed item 0x5B.
            if (rndValue < rate[0])
              itemIndex = dropTable[rndIdx];
            else if (rndValue >= rate[0] && rndValue <= rate[1])
              itemIndex = dropTable[rndIdx] + 1;
            else if (rndValue > rate[1] && rndValue < rate[2])
              itemIndex = dropTable[rndIdx] + 2;
            else if (rndValue >= rate[2] && rndValue < rate[3])
              itemIndex = dropTable[rndIdx] + 3;
            else if (rndValue >= rate[3] && rndValue < rate[4])
              itemIndex = dropTable[rndIdx] + 4;
            else
              itemIndex = 0x5B;
          }

          // The pickup effect plays at the player even when the item cannot be stored.
          obtainProjectile(7, 0x1A, Actor.player.posX, Actor.player.posY);
          // The popup shows the item name with a count of 1 in the item's colour; when the item
          // does not fit, a fixed message is shown instead.
          if (player.canAddItem(itemGroup, itemIndex, 1)) {
            player.gainItem(itemGroup, itemIndex, 1);
            String name = Clock.itemName(itemGroup, itemIndex);
            int col = Clock.itemColor(itemGroup, itemIndex);
            String text = new StringBuffer().append("获得【").append(name).append("×").append(1).append("】").toString();
            player.showPopup(text, 10, col, false);
          } else {
            player.showPopup("物品栏已满", 10, 0xD4E6C7, false);
          }
        }
        break;
      }

      break;

    case 0x2A:
      switch (index) {
      case 0x05:
      case 0x06:
        switch (state) {
        case 0:
          // Post-decrement: starting from 20, the turn happens on the 22nd tick, when the tested
          // value is -1.
          if (timer-- < 0) {
            state = 1;
            if (direction == 1) {
              direction = 2;
              velocityY = (1024);
              visible = true;
              setAction(1073741829);
            } else if (direction == 2) {
              direction = 1;
              velocityY = -1024;
              visible = true;
              setAction(0x00000005);
            }
          }
          break;

        case 3:
          // Pre-decrement: starting from 20, the mover hides after 9 ticks, then idles again with
          // a fresh 20-tick wait.
          if (--timer == 11) {
            visible = false;
            timer = 20;
            state = 0;
            velocityY = 0;
          }
          break;

        case 1:
          // 9216 is 9 pixels, so the end pause begins 9 pixels short of either limit while the
          // mover keeps its 1 pixel per tick and plays action 6, mirrored vertically (0x40000006)
          // when going down.
          if (direction == 2 && posY > maxY - 9216) {
            velocityY = 1024;
            state = 3;
            timer = 20;
            setAction(1073741830);
          } else if (direction == 1 && posY < minY + 9216) {
            state = 3;
            timer = 20;
            velocityY = -1024;
            setAction(0x06);
          }

          break;

        }

      }

      break;

    case 0x2E:
      // Distances are truncated to whole pixels, so the squared sum below is compared in pixel
      // units.
      dx = Math.abs(player.posX - posX) >> 10;
      dy = Math.abs(player.posY - posY) >> 10;
      // 1600 is a 40 pixel radius around the player
      switch (state) {
      case 0:
        // After the idle countdown, it patrols the other way at 4 pixels per tick (4096) with
        // action 1, mirrored for leftward motion.
        if (timer-- < 0) {
          state = 1;
          if (direction == 0) {
            direction = -2147483648;
            velocityX = (-4096);
            setAction(-2147483647);
          } else {
            direction = 0;
            velocityX = (4096);
            setAction(0x01);
          }
        }
        // A nearby player makes it run away from the player's side. A bumped actor skips this
        // until a wall-free moving tick clears the flag.
        if (dx * dx + dy * dy < 1600 && bumped == 0) {
          state = 2;
          timer = (-1);
          if (player.posX > posX) {
            direction = -2147483648;
            velocityX = -4096;
            setAction(-2147483647);
          } else {
            direction = 0;
            velocityX = 4096;
            setAction(0x01);
          }
        }
        break;

      case 2:
        // While the player stays near and crosses over, the actor turns so it keeps moving away.
        if (dx * dx + dy * dy < 1600) {
          if (player.posX < posX && direction == -2147483648) {
            direction = 0;
            velocityX = 4096;
            setAction(0x01);
          } else if (player.posX >= posX && direction == 0) {
            direction = -2147483648;
            velocityX = -4096;
            setAction(-2147483647);
          }
        }

        // Once the player is farther than 40 pixels, a new span of 2 * range is laid out from the
        // current position in the direction it is fleeing, and it resumes patrolling.
        if (dx * dx + dy * dy > 1600) {
          if (player.posX > posX) {
            maxX = posX;
            minX = posX - 2 * range;
          } else {
            minX = posX;
            maxX = posX + 2 * range;
          }
          state = 1;
        }

        break;

      case 1:
        // Passing a span limit stops it for 50 ticks, facing the way it was going.
        if (direction == 0 && posX > maxX) {
          state = 0;
          timer = (50);
          velocityX = 0;
          setAction(0x00);
        } else if (direction == -2147483648 && posX < minX) {
          state = 0;
          timer = (50);
          velocityX = 0;
          setAction(-2147483648);
        }

        if (dx * dx + dy * dy < 1600) {
          state = 2;
          if (player.posX > posX) {
            direction = -2147483648;
            velocityX = -4096;
            setAction(-2147483647);
          } else {
            direction = 0;
            velocityX = 4096;
            setAction(0x01);
          }
        }

        break;

      case 4:
        // Recoil ends one tick after the timer reaches 0, which is 13 ticks from 12. The actor
        // then jumps 48 pixels (49152) in its facing direction, shows action 3 and waits in state
        // 5.
        if (timer-- == 0) {
          velocityX = (0);
          if (direction == 0)
            posX += 49152;
          else
            posX -= 49152;
          if (direction == 0)
            setAction(0x03);
          else
            setAction(-2147483645);

          state = 5;
        }

        break;

      }
      break;

    case 0x2F:
      dx = Math.abs(player.posX - posX) >> 10;
      dy = Math.abs(player.posY - posY) >> 10;
      switch (state) {
      case 0:
        if (timer-- < 0) {
          state = 1;
          if (direction == 0) {
            direction = -2147483648;
            // This type moves at 2 pixels per tick (2048); otherwise its states mirror those of
            // 0x2E.
            velocityX = -2048;
            setAction(-2147483647);
          } else {
            direction = 0;
            velocityX = 2048;
            setAction(0x01);
          }
        }

        if (dx * dx + dy * dy < 1600 && bumped == 0) {
          state = 2;
          if (player.posX > posX) {
            direction = -2147483648;
            velocityX = -2048;
            setAction(-2147483647);
          } else {
            direction = 0;
            velocityX = (2048);
            setAction(1);
          }
        }

        break;

      case 2:
        if (dx * dx + dy * dy < 1600) {
          if (player.posX < posX && direction == -2147483648) {
            direction = 0;
            velocityX = 2048;
            setAction(1);
          } else if (player.posX >= posX && direction == 0) {
            direction = -2147483648;
            velocityX = (-2048);
            setAction(-2147483647);
          }
        }

        if (dx * dx + dy * dy > 1600) {
          if (player.posX > posX) {
            maxX = posX;
            minX = posX - 2 * range;
          } else {
            minX = posX;
            maxX = posX + 2 * range;
          }
          state = 1;
        }

        break;

      case 4:
        if (timer-- == 0) {
          velocityX = 0;

          if (direction == 0) {
            // The jump after recoil is 44 pixels (45056), and the resting action is 4.
            posX += 45056;
          } else {
            posX -= 45056;
          }

          if (direction == 0) {
            setAction(4);
          } else {
            setAction(-2147483644);
          }

          state = 5;
        }
        break;

      case 1:
        if (direction == 0 && posX > maxX) {
          state = 0;
          timer = (40);
          velocityX = 0;
          setAction(0x00);
        } else if (direction == -2147483648 && posX < minX) {
          state = 0;
          timer = (40);
          velocityX = 0;
          setAction(-2147483648);
        }

        if (dx * dx + dy * dy < 1600) {
          state = 2;
          if (player.posX > posX) {
            direction = -2147483648;
            velocityX = -2048;
            setAction(-2147483647);
          } else {
            direction = 0;
            velocityX = 2048;
            setAction(0x01);
          }
        }

        break;
      }

      // For variant 1, action 3 (mirrored when facing left) replaces whatever action the states
      // chose, and setAction restarts its frame each tick.
      if (variant == 1) {
        if (direction == 0) {
          setAction(0x03);
        } else {
          setAction(-2147483645);
        }
      }

      break;
    }
  }

  /**
   * Returns the first occupied sprite slot, in slot order, whose body box overlaps this actor's
   * body box: any ActorBase when includeAll is set, otherwise only a Unit. Returns null when no
   * slot matches.
   */
  public final ActorBase findTarget(boolean includeAll) {
    for (int i = 0; i < GameScene.spriteSlots.length; i++) {
      if (GameScene.spriteSlots[i] != null)
        if (includeAll) {
          if (GameScene.spriteSlots[i] instanceof ActorBase
              && collidesWith(GameScene.spriteSlots[i], 0))
            return (ActorBase) GameScene.spriteSlots[i];
        } else if (GameScene.spriteSlots[i] instanceof Unit
            && collidesWith(GameScene.spriteSlots[i], 0)) {
          return (ActorBase) GameScene.spriteSlots[i];
        }
    }

    return null;
  }

  /**
   * Asks the scene for a sprite of sprType and places it with warpTo, converting the fixed-point x
   * and y to pixels. The result is cast to GameActor, so sprType must produce one; returns null
   * when the scene supplies none.
   */
  public final GameActor obtainProjectile(int startAction, int sprType, int x, int y) {
    GameActor p = (GameActor) stage.spawnSprite(sprType, -1);
    if (p != null) {
      p.warpTo(startAction, x >> 10, y >> 10);
      p.priority = 1;
      p.effectKind = 0;
    }
    return p;
  }

  /**
   * Takes pixel coordinates and stores both the start and current position in fixed point. The
   * startAction passed in replaces the action 0 that reset selected, and the method always returns
   * true.
   */
  public final boolean warpTo(int startAction, int x, int y) {
    reset();
    setAction(startAction);
    posX = x;
    posX <<= 10;
    startX = posX;
    posY = y;
    posY <<= 10;
    startY = posY;
    stepY = 0;
    stepX = 0;
    velocityY = 0;
    velocityX = 0;
    return true;
  }

  /**
   * Creates the shared ghost on first use with this actor's type and sprite set, and makes it the
   * scene's selected sprite. An x of -1 keeps its current x; y is not applied here.
   */
  public final void spawnGhost(int x, int y) {
    if (spawnedActor == null)
      spawnedActor = new Actor(this.typeId, this.spriteSet);
    stage.setSelectedSprite(spawnedActor);
    if (x != -1)
      spawnedActor.posX = x;
  }

  /**
   * Like spawnGhost, but also applies y unless it is -1 and zeroes the ghost's velocity.
   */
  public final void spawnGhostAt(int x, int y) {
    if (spawnedActor == null)
      spawnedActor = new Actor(this.typeId, this.spriteSet);
    stage.setSelectedSprite(spawnedActor);
    if (x != -1)
      spawnedActor.posX = x;
    if (y != -1)
      spawnedActor.posY = y;
    setGhostVelocity(0, 0);
  }

  /**
   * Both velocity setters do nothing while no ghost exists.
   */
  public final void setGhostVelocity(int x, int y) {
    setGhostVelX(x);
    if (spawnedActor != null) {
      spawnedActor.velocityY = y;
    }
  }

  public final void setGhostVelX(int x) {
    if (spawnedActor != null) {
      spawnedActor.velocityX = x;
    }
  }

  /**
   * Drops the ghost so the next spawnGhost builds a fresh one, and returns the scene's selection
   * to the player.
   */
  public final void clearGhost() {
    spawnedActor = null;
    stage.setSelectedSprite(Actor.player);
  }

  /**
   * Draws only when the actor is not the ghost and is visible. It converts the position to screen
   * pixels and culls against a 240 by 320 area using the sprite set's paint bounds, mirrored like
   * the boxes. A draw exception is printed with type, action and frame and does not propagate.
   */
  public void paint(Graphics g, int scrollX, int scrollY) {
    if (this != spawnedActor && visible) {
      // while blinking, only every other tick is drawn
      if (blinkTimer == 0 || --blinkTimer > 0 && (blinkTimer & 1) != 0) {
        // Blink trace: from 4 the timer steps to 3 (drawn), 2 (skipped), 1 (drawn) and 0
        // (skipped), after which every tick draws.
        int x = (posX >> 10) - scrollX;
        int y = (posY >> 10) - scrollY;
        int flipX = action & 0x80000000;
        int flipY = action & 0x40000000;
        int left;
        int right;
        if (flipX != 0) {
          left = -spriteSet.paintRight;
          right = -spriteSet.paintLeft;
        } else {
          left = spriteSet.paintLeft;
          right = spriteSet.paintRight;
        }
        // Edges are inclusive: a sprite whose right edge sits exactly at x = 0 is still drawn.
        if (x + right >= 0 && x + left <= 240) {
          int top;
          int bottom;
          if (flipY != 0) {
            top = -spriteSet.paintBottom;
            bottom = -spriteSet.paintTop;
          } else {
            top = spriteSet.paintTop;
            bottom = spriteSet.paintBottom;
          }
          if (y + bottom >= 0 && y + top <= 320) {
            try {
              spriteSet.draw(g, x, y, action, frame, drawParam);
            } catch (Exception exception) {
              System.out.println(new StringBuffer().append("Type: ").append(typeId).append("curAction: ")
                  .append(action).append("curFrame: ").append(frame).toString());
              exception.printStackTrace();
            }
          }
        }
      }
    }
  }

  /**
   * Inclusive overlap between the body box in world pixels and the given rectangle, with a
   * degenerate box or rectangle returning false. For example, a box spanning 10..20 meets a
   * rectangle spanning 20..30 because the shared edge counts.
   */
  public final boolean overlapsRect(int ax0, int ay0, int ax1, int ay1) {
    if (boxLeft != boxRight && boxTop != boxBottom && ax0 != ax1 && ay0 != ay1) {
      int left = (posX >> 10) + boxLeft;
      int right = (posX >> 10) + boxRight;
      int top = (posY >> 10) + boxTop;
      int bottom = (posY >> 10) + boxBottom;
      if (right >= ax0 && left <= ax1 && bottom >= ay0 && top <= ay1)
        return true;
      return false;
    }
    return false;
  }

  /**
   * boxType 0 uses the body box and 1 the second box; any other value leaves a zero box and
   * returns false. The chosen box is moved to world pixels and tested against the other actor's
   * body box.
   */
  protected final boolean collidesWith(Actor other, int boxType) {
    int left = 0;
    int right = 0;
    int top = 0;
    int bottom = 0;
    if (boxType == 0) {
      left = boxLeft;
      right = boxRight;
      top = boxTop;
      bottom = boxBottom;
    } else if (boxType == 1) {
      left = hitLeft;
      right = hitRight;
      top = hitTop;
      bottom = hitBottom;
    }
    if (left == right || top == bottom)
      return false;

    int ax0 = left + (posX >> 10);
    int ax1 = right + (posX >> 10);
    int ay0 = top + (posY >> 10);
    int ay1 = bottom + (posY >> 10);
    return other.overlapsRect(ax0, ay0, ax1, ay1);
  }

  /**
   * True for slots at or past GameScene.spriteCount.
   */
  public final boolean isSpawned() {
    if (slot >= GameScene.spriteCount) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Subtracts a fraction of the camera offset from the fixed-point position: a half in simple
   * mode, otherwise a third, or two thirds when flipped. For example, cameraX 900 gives posX - 450
   * in simple mode.
   */
  public int screenX(int cameraX) {
    if (!simpleParallax) {
      if (flipped)
        return (posX - ((cameraX << 1) / 3));
      else
        return (posX - ((cameraX) / 3));
    } else {
      return (posX - ((cameraX) / 2));
    }
  }

  /**
   * Returns 0 while the clock is paused. Otherwise it subtracts three fifths of cameraY in simple
   * mode or three quarters otherwise; for example, cameraY 100 gives posY - 60 in simple mode.
   */
  public int screenY(int cameraY) {
    if (Clock.isClockPaused()) {
      return 0;
    }
    if (!simpleParallax) {
      return posY - ((cameraY * 3) / 4);
    } else {
      return posY - ((cameraY * 3) / 5);
    }
  }

  /**
   * Draws nothing here; it is public and not final, so subclasses can override it.
   */
  public void paintExtra(Graphics g) {
  }

  /**
   * Returns false for a rightward step. For each tile row the box spans after the step, trimmed by
   * 2 pixels at top and bottom, it sweeps the left edge's column from its current cell to its cell
   * after the step. On a solid cell it zeroes velocityX and stepY and resets stepX so the left
   * edge lands on that cell's right boundary. For example, with 16-pixel cells, a solid cell at 32
   * and boxLeft -8, the position ends at 56.
   */
  protected boolean hitWallRight() {
    if (stepX > 0)
      return false;

    int cw = tileMap.cellWidth;
    int ch = tileMap.cellHeight;
    int x0 = ((posX >> 10) + boxLeft) / cw * cw;
    int x1 = ((posX + stepX >> 10) + boxLeft) / cw * cw;
    int y0 = (((posY + stepY >> 10) + boxTop) + 2) / ch * ch;
    int y1 = (((posY + stepY >> 10) + boxBottom) - 2) / ch * ch;
    int[] hit = {
        0
    };
    for (int y = y0; y <= y1; y += ch) {
      // The sweep steps one cell to the left at a time, so x0 lies at or right of x1; when both
      // fall in the same cell, only that cell is probed.
      if (sweepForSolid(x0, y, x1, y, -cw, 0, hit)) {
        velocityX = (0);
        stepY = (0);
        stepX = (hit[0] + cw << 10) - (posX + (boxLeft << 10));
        return true;
      }

    }

    return false;
  }

  /**
   * Mirror of hitWallRight for the right edge and non-leftward steps, and it also reports nothing
   * while the clock is paused. A hit puts the right edge on the last pixel before the solid cell:
   * a cell at 64 with boxRight 8 leaves the position at 55.
   */
  protected boolean hitWallLeft() {
    if (Clock.isClockPaused())
      return false;

    if (stepX < 0)
      return false;

    int cw = tileMap.cellWidth;
    int ch = tileMap.cellHeight;
    int x0 = ((posX >> 10) + boxRight) / cw * cw;
    int x1 = ((posX + stepX >> 10) + boxRight) / cw * cw;
    int y0 = (((posY + stepY >> 10) + boxTop) + 2) / ch * ch;
    int y1 = (((posY + stepY >> 10) + boxBottom) - 2) / ch * ch;
    int[] hit = {
        0
    };

    for (int y = y0; y <= y1; y += ch) {
      if (sweepForSolid(x0, y, x1, y, cw, 0, hit)) {
        velocityX = (0);
        stepY = (0);
        stepX = (hit[0] - 1 << 10) - (posX + (boxRight << 10));

        return true;
      }
    }

    return false;
  }

  /**
   * For a non-upward step, sweeps the box bottom down from its current row to its row after the
   * step, in every column under the box trimmed 2 pixels at each side. On a solid cell it zeroes
   * velocityY and stepX and puts the bottom edge one pixel below the cell's top: a cell at 160
   * with boxBottom 12 leaves the position at 149.
   */
  protected boolean hitCeiling() {
    if (stepY < 0)
      return false;

    int cw = tileMap.cellWidth;
    int ch = tileMap.cellHeight;
    int x0 = (((posX + stepX >> 10) + boxLeft) + 2) / cw * cw;
    int x1 = (((posX + stepX >> 10) + boxRight) - 2) / cw * cw;
    int y0 = ((posY >> 10) + boxBottom) / ch * ch;
    int y1 = ((posY + stepY >> 10) + boxBottom) / ch * ch;
    int[] hit = new int[1];

    for (int x = x0; x <= x1; x += cw) {
      if (sweepForSolid(x, y0, x, y1, 0, ch, hit)) {
        velocityY = (0);
        stepX = (0);
        stepY = (hit[0] + 1 << 10)
            - (posY + (boxBottom << 10));
        return true;
      }
    }

    return false;
  }

  /**
   * Counterpart for a non-downward step using the box top, sweeping upward. A hit puts the top
   * edge one pixel below the solid cell's bottom: with 16-pixel cells, a cell at 48 and boxTop -20
   * give position 85.
   */
  protected boolean hitFloor() {
    if (stepY > 0)
      return false;

    int cw = tileMap.cellWidth;
    int ch = tileMap.cellHeight;
    int x0 = (((posX + stepX >> 10) + boxLeft) + 2) / cw * cw;
    int x1 = (((posX + stepX >> 10) + boxRight) - 2) / cw * cw;
    int y0 = ((posY >> 10) + boxTop) / ch * ch;
    int y1 = ((posY + stepY >> 10) + boxTop) / ch * ch;
    int[] hit = new int[1];

    for (int x = x0; x <= x1; x += cw) {
      if (sweepForSolid(x, y0, x, y1, 0, -ch, hit)) {
        velocityY = (0);
        stepX = (0);
        stepY = (hit[0] + ch + 1 << 10) - (posY + (boxTop << 10));
        return true;
      }
    }

    return false;
  }

  /**
   * Walks pixel coordinates one cell at a time from (px, py) towards (px2, py2) along the axis
   * whose step is nonzero, with the horizontal step taking precedence. It stores the coordinate of
   * the first solid tile in out[0], and every probed tile is recorded in lastTile. A start already
   * past the end probes nothing and returns false.
   */
  protected final boolean sweepForSolid(int px, int py, int px2, int py2,
      int stepXInTiles, int stepYInTiles, int[] out) {
    int tile = 0;

    if (!(stepXInTiles == 0)) {
      if (stepXInTiles < 0) {
        for (int x = px; x >= px2; x += stepXInTiles) {
          tile = tileMap.tileAt(x, py);
          lastTile = tile;
          if (isSolidTile(tile)) {
            out[0] = x;
            return true;
          }
        }

      } else {
        for (int x = px; x <= px2; x += stepXInTiles) {
          tile = tileMap.tileAt(x, py);
          lastTile = tile;
          if (isSolidTile(tile)) {
            out[0] = x;
            return true;
          }
        }

      }
    } else if (stepYInTiles < 0) {
      for (int y = py; y >= py2; y += stepYInTiles) {
        tile = tileMap.tileAt(px, y);
        lastTile = tile;
        if (isSolidTile(tile)) {
          out[0] = y;
          return true;
        }
      }

    } else {
      for (int y = py; y <= py2; y += stepYInTiles) {
        tile = tileMap.tileAt(px, y);
        lastTile = tile;
        if (isSolidTile(tile)) {
          out[0] = y;
          return true;
        }
      }

    }

    return false;
  }

  protected final boolean isBlockedAt(int x, int y) {
    return (isSolidTile(tileMap.tileAt(x, y)));
  }

  /**
   * Tile codes 1, 4 and 10 block movement. sweepForFree stops only at code 0, so any other code is
   * treated as neither blocking nor free.
   */
  private boolean isSolidTile(int tile) {
    return tile == 1 ||
           tile == 10 ||
           tile == 4;
  }

  /**
   * True only for tile code 8 at the given pixel position.
   */
  public final boolean isSpecialTileAt(int x, int y) {
    int tile = tileMap.tileAt(x, y);
    if (tile == 8)
      return true;

    return false;
  }

  public final boolean isPlayer() {
    switch (typeId) {
    case 0x00:
      return true;
    }

    return false;
  }

  public final boolean isProjectileType() {
    switch (typeId) {
    case 0x21:
    case 0x4B:
      return true;
    }

    return false;
  }

  public final boolean isGroundType() {
    return typeId == 4 || typeId == 5;
  }

  public final boolean isSpecialType() {
    return typeId == 72 || typeId == 27;
  }

  public final boolean isShooterType() {
    switch (typeId) {
    case 0x02:
    case 0x03:
    case 0x07:
    case 0x09:
    case 0x0A:
      return true;
    }

    return false;
  }

  /**
   * Accepts exactly the ids that create builds as Unit.
   */
  public final boolean isEnemyType() {
    switch (typeId) {
    case 0x01:
    case 0x02:
    case 0x03:
    case 0x04:
    case 0x05:
    case 0x06:
    case 0x07:
    case 0x08:
    case 0x09:
    case 0x0A:
    case 0x13:
    case 0x17:
    case 0x21:
    case 0x33:
    case 0x49:
    case 0x4B:
      return true;
    }

    return false;
  }

  /**
   * Like overlapsRect, but the box top is raised by 23 pixels, and it reports no overlap at all
   * while the clock is stopped.
   */
  public final boolean overlapsBox(int x0, int y0, int x1, int y1) {
    if (Clock.isClockStopped()) {
      return false;
    }
    if (boxLeft != boxRight && boxTop != boxBottom && x0 != x1 && y0 != y1) {
      int left = (posX >> 10) + boxLeft;
      int right = (posX >> 10) + boxRight;
      int top = ((posY >> 10) + boxTop) - 23;
      int bottom = (posY >> 10) + boxBottom;
      if (right >= x0 && left <= x1 && bottom >= y0 && top <= y1) {
        return true;
      } else {
        return false;
      }
    } else {
      return false;
    }
  }

  /**
   * True for the player id and for every id that create builds as Unit.
   */
  public final boolean isMovable() {
    return isEnemyType() || isPlayer();
  }

  /**
   * Spawns a GameActor for effect kinds 1, 3, 5, 17, 18, 20, 25, 26 and 27, each with its own
   * sprite type, action and, for most kinds, timer; other kinds spawn nothing. x and y are stored
   * as given, so callers pass fixed-point values, unlike obtainProjectile. Only kinds 17, 20 and
   * 27 record the target.
   */
  public final void spawnEffect(int x, int y, int effect, ActorBase source,
      ActorBase target) {
    GameActor effectActor;
    switch (effect) {
    case 1:
      effectActor = (GameActor) stage.spawnSprite(26, -1);
      if (effectActor != null) {
        effectActor.reset();
        effectActor.setAction(5);
        effectActor.posX = x;
        effectActor.posY = y;
        effectActor.effectKind = effect;
        effectActor.source = source;
      }
      break;

    case 3:
      effectActor = (GameActor) stage.spawnSprite(26, -1);
      if (effectActor != null) {
        effectActor.reset();
        effectActor.setAction(0);
        effectActor.posX = x;
        effectActor.posY = y;
        effectActor.effectKind = effect;
        effectActor.source = source;
      }
      break;

    case 5:
      effectActor = (GameActor) stage.spawnSprite(26, -1);
      if (effectActor != null) {
        effectActor.reset();
        effectActor.setAction(2);
        effectActor.posX = x;
        effectActor.posY = y;
        effectActor.effectKind = effect;
        effectActor.source = source;
      }
      break;

    case 17:
      effectActor = (GameActor) stage.spawnSprite(26, -1);
      if (effectActor != null) {
        effectActor.reset();
        effectActor.setAction(12);
        effectActor.posX = x;
        effectActor.posY = y;
        effectActor.effectKind = effect;
        effectActor.source = source;
        effectActor.targetActor = target;
        effectActor.timer = 9;
      }
      break;

    case 18:
      effectActor = (GameActor) stage.spawnSprite(26, -1);
      if (effectActor != null) {
        effectActor.reset();
        effectActor.setAction(13);
        effectActor.posX = x;
        effectActor.posY = y;
        effectActor.timer = 14;
        effectActor.effectKind = effect;
        effectActor.source = source;
      }
      break;

    case 20:
      effectActor = (GameActor) stage.spawnSprite(26, -1);
      if (effectActor != null) {
        effectActor.reset();
        effectActor.setAction(15);
        effectActor.posX = x;
        effectActor.posY = y;
        effectActor.timer = 35;
        effectActor.effectKind = effect;
        effectActor.source = source;
        effectActor.targetActor = target;
      }
      break;

    case 25:
      effectActor = (GameActor) stage.spawnSprite(55, -1);
      if (effectActor != null) {
        effectActor.reset();
        effectActor.setAction(3);
        effectActor.posX = x;
        effectActor.posY = y;
        effectActor.timer = 8;
        effectActor.effectKind = effect;
        effectActor.source = source;
      }
      break;

    case 26:
      effectActor = (GameActor) stage.spawnSprite(56, -1);
      if (effectActor != null) {
        effectActor.reset();
        effectActor.setAction(3);
        effectActor.posX = x;
        effectActor.posY = y;
        effectActor.timer = 8;
        effectActor.effectKind = effect;
        effectActor.source = source;
      }
      break;

    case 27:
      effectActor = (GameActor) stage.spawnSprite(26, -1);
      if (effectActor != null) {
        effectActor.reset();
        effectActor.setAction(31);
        effectActor.posX = x;
        effectActor.posY = y;
        effectActor.timer = 9;
        effectActor.effectKind = effect;
        effectActor.source = source;
        effectActor.targetActor = target;
      }
      break;
    }
  }

  /**
   * Reports false for every type while the clock is paused.
   */
  public final boolean isSwitchType() {
    if (Clock.isClockPaused()) {
      return false;
    }
    switch (typeId) {
    case 0x08:
    case 0x49:
      return true;
    }

    return false;
  }

  public final boolean isWeaponType() {
    switch (typeId) {
    case 0x01:
    case 0x02:
    case 0x03:
    case 0x06:
    case 0x07:
    case 0x09:
    case 0x0A:
    case 0x13:
      return true;
    }

    return false;
  }

  public final boolean isNpcType() {
    switch (typeId) {
    case 0x3A:
    case 0x3C:
      return true;
    }

    return false;
  }

  public final boolean isInteractiveType() {
    switch (typeId) {
    case 0x0B:
    case 0x0C:
    case 0x0D:
    case 0x0E:
    case 0x10:
    case 0x11:
    case 0x12:
    case 0x14:
    case 0x15:
    case 0x16:
    case 0x18:
    case 0x19:
    case 0x1B:
    case 0x1E:
    case 0x25:
    case 0x26:
    case 0x27:
    case 0x29:
    case 0x2B:
    case 0x2D:
    case 0x32:
    case 0x36:
    case 0x3A:
    case 0x3B:
    case 0x3C:
    case 0x3D:
    case 0x3E:
    case 0x48:
    case 0x4E:
      return true;
    }

    return false;
  }

  /**
   * For directions Integer.MIN_VALUE and 0, it scans the column one cell outside the left or right
   * box edge for the nearest tile with code 0: first upward from the row below the box, then
   * downward from the row above it. The upward find is returned as a negative distance and the
   * downward one as positive, and the smaller one wins. With 16-pixel cells, bottomY 80 and topY
   * 32, free cells found at 64 on both scans give result 16 and distUp 32, so -16 is returned.
   */
  public final int distanceToWall(int direction) {
    int result = 0;
    int tw = tileMap.cellWidth;
    int th = tileMap.cellHeight;
    int leftX = ((posX >> 10) + boxLeft) / tw * tw - tw;
    int rightX = ((posX >> 10) + boxRight) / tw * tw + tw;
    // topY and bottomY are the rows one pixel beyond the box's top and bottom; leftX and rightX
    // are the columns one cell outside its sides.
    int topY = ((posY >> 10) + boxTop - 1) / th * th;
    int bottomY = ((posY >> 10) + boxBottom + 1) / th * th;
    int[] found = { 0 };

    switch (direction) {
      case Integer.MIN_VALUE: {
        // Each scan is limited to six cell widths, and cell width is used on the vertical axis as
        // well.
        int scanLen = tw * 6;
        if (sweepForFree(leftX, bottomY, leftX, bottomY - scanLen, 0, -tw, found)) {
          result = bottomY - found[0];
          // A free tile right at the starting row short-circuits the search and returns the span
          // from that row to the opposite side.
          if (result == 0) {
            return found[0] - topY;
          }
        }
        if (sweepForFree(leftX, topY, leftX, topY + scanLen, 0, tw, found)) {
          int distUp = found[0] - topY;
          if (distUp == 0) return bottomY - found[0];
          // If the upward scan found nothing, result is still 0 and wins this comparison.
          if (result < distUp) return -result;
          return distUp;
        }
        return -result;
      }

      case 0: {
        int scanLen = tw * 6;
        if (sweepForFree(rightX, bottomY, rightX, bottomY - scanLen, 0, -tw, found)) {
          result = bottomY - found[0];
          if (result == 0) {
            return found[0] - topY;
          }
        }
        if (sweepForFree(rightX, topY, rightX, topY + scanLen, 0, tw, found)) {
          int distUp = found[0] - topY;
          if (distUp == 0) return bottomY - found[0];
          if (result < distUp) return -result;
          return distUp;
        }
        return -result;
      }

      // Case 1 scans the row above the box and case 2 the row below it, both leftward from rightX.
      // Both then scan the row below rightward from leftX, with a negative result for the leftward
      // find as in the vertical cases.
      case 1: {
        int scanLen = tw * 6;
        if (sweepForFree(rightX, topY, rightX - scanLen, topY, -tw, 0, found)) {
          result = rightX - found[0];
          if (result == 0) {
            return found[0] - leftX + 1;
          }
        }
        if (sweepForFree(leftX, bottomY, leftX + scanLen, bottomY, tw, 0, found)) {
          int distRight = found[0] - leftX;
          if (distRight == 0) return -(rightX - found[0] + 1);
          if (result < distRight) return -result;
          return distRight;
        }
        return -result;
      }

      case 2: {
        int scanLen = tw * 6;
        if (sweepForFree(rightX, bottomY, rightX - scanLen, bottomY, -tw, 0, found)) {
          result = rightX - found[0];
          if (result == 0) {
            return found[0] - leftX + 1;
          }
        }
        if (sweepForFree(leftX, bottomY, leftX + scanLen, bottomY, tw, 0, found)) {
          int distRight = found[0] - leftX;
          if (distRight == 0) return -(rightX - found[0] + 1);
          if (result < distRight) return -result;
          return distRight;
        }
        return -result;
      }
    }
    // Reached only for a direction that no case handles, where found[0] still holds 0.
    return found[0];
  }

  /**
   * Same walk as sweepForSolid, but it stops at the first tile with code 0 and stores that
   * coordinate; each probed tile also updates lastTile.
   */
  private boolean sweepForFree(int px, int py, int px2, int py2, int stepXInTiles, int stepYInTiles, int[] out) {
    int tile = 0;
    if (stepXInTiles != 0) {
      if (stepXInTiles < 0) {
        for (int i = px; i >= px2; i += stepXInTiles) {
          tile = tileMap.tileAt(i, py);
          lastTile = tile;
          if (tile == 0) { out[0] = i; return true; }
        }
      } else {
        for (int i = px; i <= px2; i += stepXInTiles) {
          tile = tileMap.tileAt(i, py);
          lastTile = tile;
          if (tile == 0) { out[0] = i; return true; }
        }
      }
    } else if (stepYInTiles < 0) {
      for (int i = py; i >= py2; i += stepYInTiles) {
        tile = tileMap.tileAt(px, i);
        lastTile = tile;
        if (tile == 0) { out[0] = i; return true; }
      }
    } else {
      for (int i = py; i <= py2; i += stepYInTiles) {
        tile = tileMap.tileAt(px, i);
        lastTile = tile;
        if (tile == 0) { out[0] = i; return true; }
      }
    }
    return false;
  }
}
