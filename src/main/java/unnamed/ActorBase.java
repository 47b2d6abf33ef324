/*
 * Shared behaviour for player and enemy actors on top of Actor. It keeps a companion shadow sprite
 * and moves the actor each frame from its velocity. It turns a logical action number plus a facing
 * into a sprite animation index, aims and pushes actors, works out melee and magic hits, and
 * applies damage with its knockback, death and floating-number effects. Positions and velocities
 * are fixed point with 10 fractional bits, so shifting right by 10 gives pixels, while box and hit
 * offsets are in pixels. Facing uses four values throughout: Integer.MIN_VALUE for negative x, 0
 * for positive x, 1 for negative y and 2 for positive y. tryAttack feeds takeDamage, which sets up
 * the animation, timer and number through setAction, approachTarget and startFlash; drawFlash then
 * shows that number.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class ActorBase extends Actor
{

  public int baseStat;
  public int bonusStat;
  public int extraStat;

  protected ActorBase(int aType, ResourceLoader2 aRef)
  {
    super(aType, aRef);
    poisoned = false;
  }

  /**
   * Restarts the base actor and clears the damage-number countdown so drawFlash draws nothing. For
   * types that isAirborne does not list, it asks the stage for a type-63 sprite to act as the
   * shadow. The shadow animation is picked by typeId (33 and 75 use 2; 6, 9, 10 and 23 use 1; the
   * rest 0), and the shadow starts at the actor's position. A null from spawnSprite leaves shadow
   * null, and each later use of shadow here checks for that.
   */
  @Override
  public void reset()
  {
    super.reset();
    flashTimer = 0;
    if (!isAirborne())
    {
      shadow = stage.spawnSprite(63, -1);
      if (shadow != null)
      {
        switch (typeId)
        {
        case 33:
        case 75:
          shadow.setAction(2);
          break;

        case 6:
        case 9:
        case 10:
        case 23:
          shadow.setAction(1);
          break;

        default:
          shadow.setAction(0);
          break;
        }
        shadow.posX = posX;
        shadow.posY = posY;
      }
    }
  }

  /**
   * Takes the shadow off the stage together with this actor and drops the reference, so a second
   * call does not touch it again.
   */
  @Override
  public final void removeFromStage()
  {
    super.removeFromStage();
    if (shadow != null)
    {
      shadow.removeFromStage();
      shadow = null;
    }
  }

  /**
   * Releases this actor but removes, rather than releases, its shadow, then forgets it as
   * removeFromStage does.
   */
  @Override
  public final void releaseFromStage()
  {
    super.releaseFromStage();
    if (shadow != null)
    {
      shadow.removeFromStage();
      shadow = null;
    }
  }

  public int hitLeft2;
  public int defence;
  public int attackPower;
  public int lastAction;
  public int level;
  /**
   * Distance per step used by aimAt, in the same fixed-point units as positions: 4096 is 4 pixels.
   * aimAt replaces 0 with 4096 before dividing by it.
   */
  public int speedScale;
  /**
   * Set on the target by tryAttack when a type-0 attacker hits with action 5 or 7, and cleared for
   * its other actions and when an enemy survives a hit. With isShooterType and zero health it
   * redirects setAction 18, 23 and 28 to animations 30, 31 and 32.
   */
  public boolean isRanged;
  /**
   * Logical action last given to setAction(int, int); the one-argument setAction receives a
   * different number, the animation index derived from this one and the facing.
   */
  public int actionNo;
  /**
   * takeDamage sets 13 on knockback or defeat and 14 on some defeats; tryAttack ignores targets
   * above 13, and canCollide gives subState 19 its own frame rule for type 2.
   */
  public int subState;
  public int maxHealth;
  public int experience;
  public int stepCount;

  /**
   * Clears the action bookkeeping before the base load reads aData, so earlier values do not carry
   * over, then moves any shadow to startX/startY.
   */
  @Override
  public void load(byte aData[])
  {
    actionNo = 0;
    subState = 0;
    lastAction = -1;
    super.load(aData);
    if (shadow != null)
    {
      shadow.posX = startX;
      shadow.posY = startY;
    }
  }

  public boolean poisoned;
  /**
   * Companion sprite made in reset; null for airborne types or when the stage had none to give,
   * and removed with this actor.
   */
  public Actor shadow;

  /**
   * Does nothing while Clock.isFrozen. Otherwise it advances the animation, copies velocity into
   * stepX/stepY, and lets one wall check, chosen by the facing, trim that step before adding it to
   * the position. Because the step is rebuilt from velocity every frame, a trim lasts one frame
   * only; a facing outside the four values skips the wall check.
   */
  @Override
  public void update()
  {
    if (Clock.isFrozen())
    {
      return;
    }
    advanceFrame();
    stepX = velocityX;
    stepY = velocityY;
    switch (direction)
    {
    case Integer.MIN_VALUE:
      hitWallRight();
      break;

    case 0:
      hitWallLeft();
      break;

    case 1:
      hitFloor();
      break;

    case 2:
      hitCeiling();
      break;
    }
    posX += stepX;
    posY += stepY;
  }

  /**
   * Records the logical action and facing, then picks a sprite animation index and hands it to the
   * one-argument setAction. Nothing at all changes while Clock.isTimeStopped. Player, enemy type
   * and some typeIds choose different animations for the same action.
   */
  public final void setAction(int aActionNo, int aDirection)
  {
    if (Clock.isTimeStopped())
    {
      return;
    }
    actionNo = aActionNo;
    direction = aDirection;
    // Most actions follow one pattern with base B: facings 0 and MIN_VALUE give B, facing 2 gives
    // B+1 and facing 1 gives B+2. For MIN_VALUE, & binds before |, so action 1 gives 3 |
    // 0x80000000. Actions 10, 19 and 24 to 26, any other number without a case, unmatched facings,
    // and actors that are neither player nor enemy under the player/enemy-only actions update just
    // actionNo and direction.
    switch (aActionNo)
    {
    // Stopping zeroes velocity before choosing the idle animation. Enemy types 8 and 73 use 0 in
    // every facing, adding the top bit only for MIN_VALUE, and types 33, 75 and 51 use 0 for every
    // facing.
    case 0:
      velocityX = 0;
      velocityY = 0;
      if (isEnemyType())
      {
        switch (typeId)
        {
        case 8:
        case 73:
          switch (direction)
          {
          case Integer.MIN_VALUE:
          case 0:
            setAction(0 | direction & 0xf0000000);
            return;

          case 1:
          case 2:
            setAction(0);
            return;
          }
          return;

        case 33:
        case 75:
          setAction(0);
          return;

        case 51:
          setAction(0);
          return;
        }
      }
      switch (direction)
      {
      case Integer.MIN_VALUE:
      case 0:
        setAction(0 | direction & 0xf0000000);
        return;

      case 1:
        setAction(2);
        return;

      case 2:
        setAction(1);
        return;
      }
      break;

    case 1:
      switch (direction)
      {
      case Integer.MIN_VALUE:
      case 0:
        setAction(3 | direction & 0xf0000000);
        return;

      case 1:
        setAction(5);
        return;

      case 2:
        setAction(4);
        return;
      }
      break;

    // Players use base 10, types 75 and 33 a single animation (4 and 2), and every other actor
    // base 15.
    case 2:
      if (isPlayer())
      {
        switch (direction)
        {
        case 1:
          setAction(12);
          return;

        case 2:
          setAction(11);
          return;

        case Integer.MIN_VALUE:
        case 0:
          setAction(10 | direction & 0xf0000000);
          return;
        }
        break;
      }
      if (typeId == 75)
      {
        setAction(4);
        return;
      }
      if (typeId == 33)
      {
        setAction(2);
        return;
      }
      switch (direction)
      {
      case 1:
        setAction(17);
        return;

      case 2:
        setAction(16);
        return;

      case Integer.MIN_VALUE:
      case 0:
        setAction(15 | direction & 0xf0000000);
        return;
      }
      break;

    // Players use base 13. Enemy types 8 and 73 use animation 1 in every facing, with the top bit
    // for MIN_VALUE. Types 33 and 75 use 3, and other enemy types use base 18.
    case 3:
      if (isPlayer())
      {
        switch (direction)
        {
        case 1:
          setAction(15);
          return;

        case 2:
          setAction(14);
          return;

        case Integer.MIN_VALUE:
        case 0:
          setAction(13 | direction & 0xf0000000);
          return;
        }
        break;
      }
      if (isEnemyType())
      {
        switch (typeId)
        {
        case 8:
        case 73:
          switch (direction)
          {
          case Integer.MIN_VALUE:
            setAction(1 | direction & 0xf0000000);
            return;

          case 0:
            setAction(1);
            return;

          case 1:
          case 2:
            setAction(1);
            return;
          }
          return;

        case 33:
        case 75:
          setAction(3);
          return;

        default:
          switch (direction)
          {
          case 1:
            setAction(20);
            return;

          case 2:
            setAction(19);
            return;

          case Integer.MIN_VALUE:
          case 0:
            setAction(18 | direction & 0xf0000000);
            return;
          }
          return;
        }
      }
      break;

    case 4:
      switch (direction)
      {
      case 1:
        setAction(18);
        return;

      case 2:
        setAction(17);
        return;

      case Integer.MIN_VALUE:
      case 0:
        setAction(16 | direction & 0xf0000000);
        return;
      }
      break;

    case 5:
      switch (direction)
      {
      case 1:
        setAction(21);
        return;

      case 2:
        setAction(20);
        return;

      case Integer.MIN_VALUE:
      case 0:
        setAction(19 | direction & 0xf0000000);
        return;
      }
      break;

    case 6:
      switch (direction)
      {
      case 1:
        setAction(30);
        return;

      case 2:
        setAction(29);
        return;

      case Integer.MIN_VALUE:
      case 0:
        setAction(28 | direction & 0xf0000000);
        return;
      }
      break;

    case 7:
      switch (direction)
      {
      case 1:
        setAction(24);
        return;

      case 2:
        setAction(23);
        return;

      case Integer.MIN_VALUE:
      case 0:
        setAction(22 | direction & 0xf0000000);
        return;
      }
      break;

    case 8:
      switch (direction)
      {
      case 1:
        setAction(36);
        return;

      case 2:
        setAction(35);
        return;

      case Integer.MIN_VALUE:
      case 0:
        setAction(34 | direction & 0xf0000000);
        return;
      }
      break;

    case 9:
      switch (direction)
      {
      case 1:
        setAction(27);
        return;

      case 2:
        setAction(26);
        return;

      case Integer.MIN_VALUE:
      case 0:
        setAction(25 | direction & 0xf0000000);
        return;
      }
      break;

    case 11:
      switch (direction)
      {
      case 1:
        setAction(39);
        return;

      case 2:
        setAction(38);
        return;

      case Integer.MIN_VALUE:
      case 0:
        setAction(37 | direction & 0xf0000000);
        return;
      }
      break;

    case 12:
      switch (direction)
      {
      case 1:
        setAction(42);
        return;

      case 2:
        setAction(41);
        return;

      case Integer.MIN_VALUE:
      case 0:
        setAction(40 | direction & 0xf0000000);
        return;
      }
      break;

    case 13:
      switch (direction)
      {
      case 1:
        setAction(48);
        return;

      case 2:
        setAction(47);
        return;

      case Integer.MIN_VALUE:
      case 0:
        setAction(46 | direction & 0xf0000000);
        return;
      }
      break;

    case 14:
      switch (direction)
      {
      case 1:
        setAction(45);
        return;

      case 2:
        setAction(44);
        return;

      case Integer.MIN_VALUE:
      case 0:
        setAction(43 | direction & 0xf0000000);
        return;
      }
      break;

    // Only type 75 changes animation for this action, to 2.
    case 15:
      switch (typeId)
      {
      case 75:
        setAction(2);
        break;

      default:
        break;
      }
      break;

    // Players and most enemy types use base 6; enemy types 8 and 73 use 2 in every facing, and 33,
    // 75 and 51 use 1.
    case 16:
      if (isPlayer())
      {
        switch (direction)
        {
        case 1:
          setAction(8);
          return;

        case 2:
          setAction(7);
          return;

        case Integer.MIN_VALUE:
        case 0:
          setAction(6 | direction & 0xf0000000);
          return;
        }
        break;
      }
      if (isEnemyType())
      {
        switch (typeId)
        {
        case 8:
        case 73:
          switch (direction)
          {
          case Integer.MIN_VALUE:
            setAction(2 | direction & 0xf0000000);
            return;

          case 0:
            setAction(2);
            return;

          case 1:
          case 2:
            setAction(2);
            return;
          }
          return;

        case 33:
        case 75:
          setAction(1);
          return;

        case 51:
          setAction(1);
          return;

        default:
          switch (direction)
          {
          case 1:
            setAction(8);
            return;

          case 2:
            setAction(7);
            return;

          case Integer.MIN_VALUE:
          case 0:
            setAction(6 | direction & 0xf0000000);
            return;
          }
          return;
        }
      }
      break;

    // Players use base 6 as for action 16; enemy types 33 and 75 use 1 and other enemy types base
    // 9.
    case 17:
      if (isPlayer())
      {
        switch (direction)
        {
        case 1:
          setAction(8);
          return;

        case 2:
          setAction(7);
          return;

        case Integer.MIN_VALUE:
        case 0:
          setAction(6 | direction & 0xf0000000);
          return;
        }
        break;
      }
      if (isEnemyType())
      {
        switch (typeId)
        {
        case 33:
        case 75:
          setAction(1);
          return;

        default:
          switch (direction)
          {
          case 1:
            setAction(11);
            return;

          case 2:
            setAction(10);
            return;

          case Integer.MIN_VALUE:
          case 0:
            setAction(9 | direction & 0xf0000000);
            return;
          }
          return;
        }
      }
      break;

    // Players use base 58. For enemy types 8 and 73 only the two horizontal facings pick an
    // animation (3 and 2); vertical facings keep the current one.
    case 18:
      if (isPlayer())
      {
        switch (direction)
        {
        case 1:
          setAction(60);
          return;

        case 2:
          setAction(59);
          return;

        case Integer.MIN_VALUE:
        case 0:
          setAction(58 | direction & 0xf0000000);
          return;
        }
        break;
      }
      if (isEnemyType())
      {
        // A ranged shooter already at zero health gets animation 30 whatever its type or facing;
        // actions 23 and 28 do the same with 31 and 32.
        if (isShooterType() && isRanged && health <= 0)
        {
          setAction(30);
          return;
        }
        switch (typeId)
        {
        case 8:
          switch (direction)
          {
          case Integer.MIN_VALUE:
            setAction(3 | direction & 0xf0000000);
            return;

          case 0:
            setAction(3);
            return;
          }
          return;

        case 51:
          setAction(2);
          return;

        case 73:
          switch (direction)
          {
          case Integer.MIN_VALUE:
            setAction(2 | direction & 0xf0000000);
            return;

          case 0:
            setAction(2);
            return;
          }
          return;

        default:
          switch (direction)
          {
          case 1:
            setAction(14);
            return;

          case 2:
            setAction(13);
            return;

          case Integer.MIN_VALUE:
          case 0:
            setAction(12 | direction & 0xf0000000);
            return;
          }
          return;
        }
      }
      break;

    case 20:
      switch (direction)
      {
      case 1:
        setAction(51);
        return;

      case 2:
        setAction(50);
        return;

      case Integer.MIN_VALUE:
      case 0:
        setAction(49 | direction & 0xf0000000);
        return;
      }
      break;

    case 21:
      switch (direction)
      {
      case 1:
        setAction(54);
        return;

      case 2:
        setAction(53);
        return;

      case Integer.MIN_VALUE:
      case 0:
        setAction(52 | direction & 0xf0000000);
        return;
      }
      break;

    case 22:
      switch (direction)
      {
      case 1:
        setAction(57);
        return;

      case 2:
        setAction(56);
        return;

      case Integer.MIN_VALUE:
      case 0:
        setAction(55 | direction & 0xf0000000);
        return;
      }
      break;

    // Players use 68 and 67 for facings 1 and 2 but 9 for the horizontal ones; enemies use 4 for
    // type 33, 5 for type 75 and base 21 otherwise.
    case 23:
      if (isPlayer())
      {
        switch (direction)
        {
        case 1:
          setAction(68);
          return;

        case 2:
          setAction(67);
          return;

        case Integer.MIN_VALUE:
        case 0:
          setAction(9 | direction & 0xf0000000);
          return;
        }
        break;
      }
      if (isEnemyType())
      {
        if (isShooterType() && isRanged && health <= 0)
        {
          setAction(31);
          return;
        }
        switch (typeId)
        {
        case 33:
          setAction(4);
          return;

        case 75:
          setAction(5);
          return;

        default:
          switch (direction)
          {
          case 1:
            setAction(23);
            return;

          case 2:
            setAction(22);
            return;

          case Integer.MIN_VALUE:
          case 0:
            setAction(21 | direction & 0xf0000000);
            return;
          }
          return;
        }
      }
      break;

    case 27:
      switch (direction)
      {
      case 1:
        setAction(33);
        return;

      case 2:
        setAction(32);
        return;

      case Integer.MIN_VALUE:
      case 0:
        setAction(31 | direction & 0xf0000000);
        return;
      }
      break;

    // Unlike the player/enemy split above, this applies to any actor: base 24, or 32 for a ranged
    // shooter at zero health.
    case 28:
      if (isShooterType() && isRanged && health <= 0)
      {
        setAction(32);
        return;
      }
      switch (direction)
      {
      case 1:
        setAction(26);
        return;

      case 2:
        setAction(25);
        return;

      case Integer.MIN_VALUE:
      case 0:
        setAction(24 | direction & 0xf0000000);
        return;
      }
      break;

    case 29:
      if (isPlayer())
      {
        switch (direction)
        {
        case 1:
          setAction(63);
          return;

        case 2:
          setAction(62);
          return;

        case Integer.MIN_VALUE:
        case 0:
          setAction(61 | direction & 0xf0000000);
          return;
        }
        break;
      }
      switch (direction)
      {
      case 1:
        setAction(29);
        return;

      case 2:
        setAction(28);
        return;

      case Integer.MIN_VALUE:
      case 0:
        setAction(27 | direction & 0xf0000000);
        return;
      }
      break;

    case 30:
      switch (direction)
      {
      case 1:
        setAction(14);
        return;

      case 2:
        setAction(13);
        return;

      case Integer.MIN_VALUE:
      case 0:
        setAction(12 | direction & 0xf0000000);
        return;
      }
      break;

    case 31:
      switch (direction)
      {
      case 1:
        setAction(23);
        return;

      case 2:
        setAction(22);
        return;

      case Integer.MIN_VALUE:
      case 0:
        setAction(21 | direction & 0xf0000000);
        return;
      }
      break;

    case 32:
      switch (direction)
      {
      case 1:
        setAction(66);
        return;

      case 2:
        setAction(65);
        return;

      case Integer.MIN_VALUE:
      case 0:
        setAction(64 | direction & 0xf0000000);
        return;
      }
      break;

    // Players use 69 for horizontal facings, 70 for facing 1 and 71 for facing 2, the reverse of
    // the usual order. Enemies start from 33 for type 7, 34 for type 10, 27 for type 23 and 0 for
    // any other type, and also add 1 for facing 1 and 2 for facing 2.
    case 33:
      if (isPlayer())
      {
        switch (direction)
        {
        case 1:
          setAction(70);
          return;

        case 2:
          setAction(71);
          return;

        case Integer.MIN_VALUE:
        case 0:
          setAction(69 | direction & 0xf0000000);
          return;
        }
        break;
      }
      if (isEnemyType())
      {
        int firstAction = 0;
        switch (typeId)
        {
        case 7:
          firstAction = 33;
          break;

        case 10:
          firstAction = 34;
          break;

        case 23:
          firstAction = 27;
          break;
        }
        switch (direction)
        {
        case 1:
          setAction(firstAction + 1);
          return;

        case 2:
          setAction(firstAction + 2);
          return;

        case Integer.MIN_VALUE:
        case 0:
          setAction(firstAction | direction & 0xf0000000);
          return;
        }
        return;
      }
      break;
    }
  }

  /**
   * True for typeIds 79, 51, 4 and 5; reset gives these no shadow.
   */
  public final boolean isAirborne()
  {
    if (typeId == 79 || typeId == 51 || typeId == 4 || typeId == 5)
    {
      return true;
    }
    return false;
  }

  @Override
  public void paint(Graphics g, int aX, int aY)
  {
    super.paint(g, aX, aY);
  }

  /**
   * Sets the speed along whichever axis is moving, checking x before y, and zeroes the other axis.
   * A positive aSpeed keeps the current direction and a negative one reverses it. For example,
   * velocityX 3000 with bounce(-6144) becomes -6144. A stationary actor is left unchanged.
   */
  public final void bounce(int aSpeed)
  {
    if (velocityX < 0)
    {
      velocityX = -aSpeed;
      velocityY = 0;
    }
    else if (velocityX > 0)
    {
      velocityX = aSpeed;
      velocityY = 0;
    }
    else if (velocityY < 0)
    {
      velocityY = -aSpeed;
      velocityX = 0;
    }
    else if (velocityY > 0)
    {
      velocityY = aSpeed;
      velocityX = 0;
    }
  }

  /**
   * Points the velocity along aActor's facing at aSpeed and zeroes the other axis. For example,
   * facing 1 with 4096 gives velocityY -4096 and velocityX 0. Passing 0 stops the actor; an
   * unknown facing or a frozen clock leaves velocity unchanged.
   */
  public final void setSpeedFrom(Actor aActor, int aSpeed)
  {
    if (Clock.isFrozen())
    {
      return;
    }
    switch (aActor.direction)
    {
    case Integer.MIN_VALUE:
      velocityX = -aSpeed;
      velocityY = 0;
      return;

    case 0:
      velocityX = aSpeed;
      velocityY = 0;
      return;

    case 1:
      velocityY = -aSpeed;
      velocityX = 0;
      return;

    case 2:
      velocityY = aSpeed;
      velocityX = 0;
      return;
    }

  }

  /**
   * Only a vertical facing (1 or 2) is changed: it becomes the opposite of aActor's facing
   * (MIN_VALUE to 0, 0 to MIN_VALUE, 1 to 2, 2 to 1). The actor is then stopped through
   * setSpeedFrom with speed 0, and the resulting facing is returned.
   */
  public final int turnToward(Actor aActor, int aIndex)
  {
    switch (aActor.direction)
    {
    case Integer.MIN_VALUE:
      switch (direction)
      {
      default:
        break;
      case 1:
      case 2:
        direction = 0;
        break;
      }
      break;

    case 0:
      switch (direction)
      {
      default:
        break;
      case 1:
      case 2:
        direction = Integer.MIN_VALUE;
        break;
      }
      break;

    case 1:
      switch (direction)
      {
      default:
        break;
      case 1:
      case 2:
        direction = 2;
        break;
      }
      break;

    case 2:
      switch (direction)
      {
      default:
        break;
      case 1:
      case 2:
        direction = 1;
        break;
      }
      break;
    }
    setSpeedFrom(aActor, 0);
    return direction;
  }

  /**
   * Sets velocity toward the point (aX, aY), in the same fixed-point units as posX/posY, and
   * returns how many steps the move takes. The longer axis moves speedScale per step and also
   * decides the facing; the shorter axis gets its distance split over those steps. A zero distance
   * on an axis is treated as 1 so the divisions below never hit zero.
   */
  public final int aimAt(int aX, int aY)
  {
    velocityX = aX - posX;
    velocityY = aY - posY;
    int absX = velocityX;
    int absY = velocityY;
    if (absX < 0)
    {
      absX = -absX;
    }
    if (absY < 0)
    {
      absY = -absY;
    }
    if (absX == 0)
    {
      absX = 1;
    }
    if (absY == 0)
    {
      absY = 1;
    }
    // Without this, absX / speedScale would divide by zero, so the fault is printed and 4 pixels
    // per step is used.
    if (speedScale == 0)
    {
      System.out.println("Speed error");
      speedScale = 4096;
    }
    int newDirection;
    int steps;
    // Example: a target 40960 right and 10240 down with speedScale 4096 gives facing 0, steps 10,
    // velocityX 4096 and velocityY 1 * (10240 / 10) = 1024, and returns 10.
    if (absX > absY)
    {
      newDirection = velocityX <= 0 ? Integer.MIN_VALUE : 0;
      steps = absX / speedScale;
      if (steps == 0)
      {
        steps = 1;
      }
      // velocityX / absX is -1, 0 or 1, because absX is |velocityX| or the substituted 1 when
      // velocityX is 0, so only the sign survives and is scaled to speedScale.
      velocityX = speedScale * (velocityX / absX);
      velocityY = velocityY / absY * (absY / steps);
    }
    else
    {
      newDirection = velocityY <= 0 ? 1 : 2;
      steps = absY / speedScale;
      if (steps == 0)
      {
        steps = 1;
      }
      velocityY = speedScale * (velocityY / absY);
      velocityX = velocityX / absX * (absX / steps);
    }
    // The move animation is restarted only when something changed or the actor is not already in
    // logical action 1. When the target is the current position, both velocities come out 0 and
    // facing 1 is chosen. Ground and special types start the move through their own state methods
    // instead of setAction.
    if (velocityX != 0 || velocityY != 0 || newDirection != direction || actionNo != 1)
    {
      direction = newDirection;
      if (isGroundType())
      {
        ((Unit) this).setState(1, direction);
      }
      else if (isSpecialType())
      {
        ((Enemy) this).setMotion(1, direction);
      }
      else
      {
        setAction(1, direction);
      }
    }
    return steps;
  }

  /**
   * Deals one hit to aTarget and returns true, or returns false without effect when the target is
   * at zero health, past subState 13, or in logical action 33. Damage starts from attackPower
   * minus the target's defence; takeDamage replaces a result of 0 or less with a small random
   * amount.
   */
  public final boolean tryAttack(ActorBase aTarget)
  {
    int damage = 0;
    if (aTarget.health <= 0 || aTarget.subState > 13 || aTarget.actionNo == 33)
    {
      return false;
    }
    switch (typeId)
    {
    // Every attacker except type 0 uses the flat difference, with a luck roll per type group: 6, 9
    // and 10 add 10 and effect 20; 4, 5, 33 and 75 add a fifth and effect 17; 7 and 23 only spawn
    // effect 18.
    default:
      damage = attackPower - aTarget.defence;
      switch (typeId)
      {
      case 6:
      case 9:
      case 10:
        if (player.rollLuck(3))
        {
          damage += 10;
          spawnEffect(aTarget.posX, aTarget.posY, 20, this, aTarget);
        }
        aTarget.takeDamage(damage, this, 0, true);
        break;

      case 4:
      case 5:
      case 33:
      case 75:
        if (player.rollLuck(1))
        {
          damage += damage / 5;
          spawnEffect(aTarget.posX, aTarget.posY, 17, this, aTarget);
        }
        aTarget.takeDamage(damage, this, 0, true);
        break;

      case 7:
      case 23:
        if (player.rollLuck(2))
        {
          spawnEffect(aTarget.posX, aTarget.posY, 18, this, null);
        }
        aTarget.takeDamage(damage, this, 0, true);
        break;

      default:
        aTarget.takeDamage(damage, this, 0, true);
        break;
      }
      return true;

    // Type 0 attackers clear the target's isRanged flag, then scale damage by their current
    // logical action; actions without a case leave damage at 0.
    case 0:
      aTarget.isRanged = false;
      switch (actionNo)
      {
      case 3:
        // Example: attackPower 30, defence 10 and skillLevel[23] of 2 give 5 + 20 + 4 = 29;
        // actions 4 and 6 would give 34.
        damage = 5 + (attackPower - aTarget.defence) + 2 * player.skillLevel[23];
        break;

      case 6:
      case 4:
        damage = 10 + (attackPower - aTarget.defence) + 2 * player.skillLevel[23];
        break;

      case 7:
        // learned[16] takes precedence over learned[15]. With a difference of 20, the three
        // branches give 60, 50 or 20; 5 * 20 / 2 multiplies before dividing, so odd differences
        // round down only once.
        if (player.learned[16])
        {
          damage = 3 * (attackPower - aTarget.defence);
        }
        else if (player.learned[15])
        {
          damage = 5 * (attackPower - aTarget.defence) / 2;
        }
        else
        {
          damage = attackPower - aTarget.defence;
        }
        aTarget.isRanged = true;
        break;

      case 5:
        // With a difference of 20, this gives 120 with learned[7], 80 with learned[6] only, or 60
        // otherwise.
        if (player.learned[7])
        {
          damage = 6 * (attackPower - aTarget.defence);
        }
        else if (player.learned[6])
        {
          damage = 4 * (attackPower - aTarget.defence);
        }
        else
        {
          damage = 3 * (attackPower - aTarget.defence);
        }
        aTarget.isRanged = true;
        break;

      default:
        break;
      case 2:
      case 22:
        damage = attackPower - aTarget.defence;
        break;
      }
      // critical hit: doubles the damage and shows the critical marker on the target
      aTarget.criticalHit = aTarget.isEnemyType() && isPlayer()
          && ((player.luck + player.level) - aTarget.level) / 20 + player.skillLevel[34] > DrawUtil
              .random(100);
      // Example: luck 40, level 20 and target level 20 give (60 - 20) / 20 = 2; with
      // skillLevel[34] of 3, a critical happens when DrawUtil.random(100) is below 5. The doubling
      // comes before the drain below, so the drain is taken from the doubled value.
      if (aTarget.criticalHit)
      {
        damage += damage;
      }
      // Only the highest active duration slot from 21 down to 17 counts, returning 1/4, 1/5, 3/20,
      // 1/10 or 1/20 of the damage as both spirit and health. For example, 80 damage under slot 19
      // gives 80 * 3 / 20 = 12 of each.
      if (player.durations[21] > 0)
      {
        player.gainSpirit(damage / 4);
        player.heal(damage / 4);
      }
      else if (player.durations[20] > 0)
      {
        player.gainSpirit(damage / 5);
        player.heal(damage / 5);
      }
      else if (player.durations[19] > 0)
      {
        player.gainSpirit(damage * 3 / 20);
        player.heal(damage * 3 / 20);
      }
      else if (player.durations[18] > 0)
      {
        player.gainSpirit(damage / 10);
        player.heal(damage / 10);
      }
      else if (player.durations[17] > 0)
      {
        player.gainSpirit(damage / 20);
        player.heal(damage / 20);
      }
      // The gem roll uses the same bonuses and effect numbers as the typed attackers: result 1
      // adds a fifth with effect 17, 2 spawns effect 18, and 3 adds 10 with effect 20. This
      // happens after the drain, so these extras are not drained.
      if (((Unit) aTarget).isTargetable())
      {
        switch (player.rollGemEffect(false) + 1)
        {
        default:
          break;

        case 1:
          damage += damage / 5;
          spawnEffect(aTarget.posX, aTarget.posY, 17, this, aTarget);
          break;

        case 2:
          spawnEffect(aTarget.posX, aTarget.posY, 18, this, null);
          break;

        case 3:
          damage += 10;
          spawnEffect(aTarget.posX, aTarget.posY, 20, this, aTarget);
          break;
        }
      }
      aTarget.takeDamage(damage, this, 0, true);
      return true;
    }
  }


  /**
   * Applies aDamage to this actor and starts its reaction. aHitType 0 and 3 make survivors react,
   * and 3 also looks at the attacker's effectKind. If health reaches zero, it picks a death
   * animation, timer and effects by actor kind and typeId.
   */
  public final void takeDamage(int aDamage, Actor aAttacker, int aHitType, boolean aSound)
  {
    int damage = aDamage;
    // A hit never does less than DrawUtil.random(4) + 2, so attacks whose defence-adjusted damage
    // is zero or negative still hurt.
    if (damage <= 0)
    {
      damage = DrawUtil.random(4) + 2;
    }
    health -= damage;
    // Survivors return from this branch after reacting, and the damage number is started through
    // startFlash.
    if (health > 0)
    {
      if (isPlayer())
      {
        if (aHitType == 0)
        {
          player.resetIdle();
          // A player in logical action 8 keeps that action; otherwise a riding player faces 1 and
          // flinches (action 16) for 3 ticks of timer.
          if (player.actionNo != 8)
          {
            if (player.isRiding())
            {
              direction = 1;
              setAction(16, direction);
              timer = 3;
            }
            else
            {
              // A random(4) result of 0 sends the player into approachTarget instead of turning
              // and flinching. Attackers whose isSwitchType is true force a non-zero roll, so they
              // always cause the flinch.
              int roll = DrawUtil.random(4);
              if (aAttacker != null && aAttacker.isSwitchType())
              {
                roll = 1;
              }
              if (roll != 0)
              {
                turnToward(aAttacker, 0);
                setAction(16, direction);
                timer = 3;
              }
              else
              {
                ((ActorBase) player).approachTarget(aAttacker);
              }
            }
          }
        }
        else if (aHitType == 3)
        {
          player.resetIdle();
          if (player.actionNo != 8)
          {
            if (player.isRiding())
            {
              direction = 1;
              setAction(16, direction);
              timer = 3;
            }
            else
            {
              // For hit type 3 the attacker is read as a GameActor. Effect kind 20 pushes the
              // player along its own facing at 7/10 of its speedScale (4096 gives 2867), kind 18
              // stops it, and kind 5 always leads to approachTarget.
              if (((GameActor) aAttacker).effectKind == 20)
              {
                setSpeedFrom(player, player.speedScale * 7 / 10);
              }
              else if (((GameActor) aAttacker).effectKind == 18)
              {
                setSpeedFrom(player, 0);
              }
              GameActor proj = (GameActor) aAttacker;
              if (proj == null || proj.effectKind != 5)
              {
                int roll = DrawUtil.random(4);
                if (aAttacker != null && aAttacker.isSwitchType())
                {
                  roll = 1;
                }
                if (roll != 0)
                {
                  turnToward(aAttacker, 0);
                  setAction(16, direction);
                  timer = 3;
                }
                else
                {
                  ((ActorBase) player).approachTarget(aAttacker);
                }
              }
              else
              {
                ((ActorBase) player).approachTarget(aAttacker);
              }
            }
          }
        }
        if (aSound)
        {
          // The sound effect is placed 0x5000 above the actor, which is 20 pixels in these
          // fixed-point units.
          obtainProjectile(2, 35, posX, posY - 0x5000);
        }
      }
      else if (isEnemyType())
      {
        // Enemies that survive lose isRanged. Projectile types flinch for 3 ticks, and ground
        // types only show the number; both return after starting their own flash, so startFlash
        // runs once per hit.
        isRanged = false;
        ActorBase self = (Unit) this;
        if (isProjectileType())
        {
          timer = 3;
          startFlash(damage);
          setAction(16, direction);
          return;
        }
        if (isGroundType())
        {
          startFlash(damage);
          return;
        }
        // Only hit type 3 knocks back other enemies. Effect kinds 5, 25 and 26 reverse the motion
        // at 6 pixels per step through bounce and start action 18 for the length of animation 12.
        // The other kinds flinch for 5 ticks.
        if (aHitType == 3)
        {
          GameActor proj = (GameActor) aAttacker;
          if (proj != null)
          {
            if (proj.effectKind == 5 || proj.effectKind == 25 || proj.effectKind == 26)
            {
              self.bounce(-6144);
              self.subState = 13;
              timer = spriteSet.frameCount(12);
              setAction(18, direction);
            }
            else if (proj.effectKind == 20)
            {
              // Kind 20 pushes the enemy along its own facing at 7/10 of its speedScale. A null
              // attacker pushes at full speedScale, and other kinds stop it.
              setSpeedFrom(self, self.speedScale * 7 / 10);
              timer = 5;
              setAction(16, direction);
            }
            else if (proj.effectKind == 18)
            {
              setSpeedFrom(self, 0);
              timer = 5;
              setAction(16, direction);
            }
            else
            {
              setSpeedFrom(self, 0);
              timer = 5;
              setAction(16, direction);
            }
          }
          else
          {
            setSpeedFrom(self, self.speedScale);
            timer = 5;
            setAction(16, direction);
          }
        }
      }
      startFlash(damage);
      return;
    }
    // Health is clamped at 0, so later checks of health <= 0 hold.
    if (health < 0)
    {
      health = 0;
    }
    if (isPlayer())
    {
      // A player defeated on tile code 8 plays action 23 without its shadow, for as long as
      // animation 17 of resource 26 lasts. The same resource is used for an effect at its
      // position, and the player is hidden and frozen.
      if (tileMap.hasTileCode(posX, posY, 8))
      {
        setAction(23, direction);
        if (shadow != null)
        {
          shadow.removeFromStage();
          shadow = null;
        }
        timer = ResourceLoader2.find(26).frameCount(17);
        obtainProjectile(17, 26, posX, posY);
        player.hidden = true;
        player.isFrozen = true;
        GameScreen.playSoundEffect(5);
      }
      else
      {
        ((ActorBase) player).approachTarget(aAttacker);
        // approachTarget must run first: it sets timer, which sizes both the slow motion (twice as
        // long) and the screen flash.
        GameScene.startSlowMotion(timer << 1);
        GameScene.startFlash(timer, 0xff0000);
        player.isFrozen = true;
        GameScreen.playSoundEffect(5);
      }
    }
    else if (isEnemyType())
    {
      Unit self = (Unit) this;
      // Weapon types defeated on tile code 8 vanish at once with the same effect, and no kill is
      // recorded for them.
      if (tileMap.hasTileCode(posX, posY, 8) && isWeaponType())
      {
        removeFromStage();
        obtainProjectile(17, 26, posX, posY);
        return;
      }
      // In this method recordKill is reached only for typeIds 5, 7, 10, 23, 33 and 75.
      switch (self.typeId)
      {
      case 7:
      case 10:
        player.recordKill(this);
        ((ActorBase) self).approachTarget(aAttacker);
        self.subState = 13;
        break;

      // Type 5 gets a kill, the defeat push and action 18 through setState. Its timer is read from
      // the animation at index after setState, and it is moved to the screen centre.
      case 5:
        player.recordKill(this);
        ((ActorBase) self).approachTarget(aAttacker);
        subState = 13;
        self.setState(18, direction);
        timer = spriteSet.frameCount(index);
        // re-centre on the screen (camera position plus half the screen size)
        posX = ((layer.getHost().cameraX >> 10) + 120) << 10;
        posY = ((layer.getHost().cameraY >> 10) + 160) << 10;
        break;

      case 33:
      case 75:
      case 23:
        player.recordKill(this);
        ((ActorBase) self).approachTarget(aAttacker);
        self.subState = 14;
        GameScene.onUnitAction((Unit) this);
        break;

      // Remaining enemies: projectile types play action 23 with subState 14, and ground types
      // repeat the type-5 setup without a kill.
      default:
        if (self.typeId == 23 || isProjectileType())
        {
          subState = 14;
          self.setAction(23, direction);
          timer = spriteSet.frameCount(index);
          break;
        }
        if (isGroundType())
        {
          subState = 13;
          self.setState(18, direction);
          timer = spriteSet.frameCount(index);
          posX = ((layer.getHost().cameraX >> 10) + 120) << 10;
          posY = ((layer.getHost().cameraY >> 10) + 160) << 10;
          break;
        }
        // A ranged shooter falls for a fixed 12 ticks. Any other enemy is pushed along the
        // player's facing at 6 pixels per step for the length of animation 12.
        if (isShooterType() && isRanged)
        {
          setAction(18, direction);
          subState = 13;
          timer = 12;
          break;
        }
        self.setSpeedFrom(player, 6144);
        self.subState = 13;
        timer = spriteSet.frameCount(12);
        setAction(18, direction);
        break;
      }
    }
  }


  /**
   * Tells whether this actor's hit box touches aTarget on the frame where its attack lands.
   * Targets that are movable but dead, or in logical action 23, are skipped, as are empty boxes on
   * either side.
   */
  public final boolean canCollide(Actor aTarget)
  {
    if (aTarget.isMovable())
    {
      if (aTarget.health <= 0)
      {
        return false;
      }
      if (((ActorBase) aTarget).actionNo == 23)
      {
        return false;
      }
    }
    if (hitLeft == hitRight || hitTop == hitBottom || aTarget.boxLeft == aTarget.boxRight
        || aTarget.boxTop == aTarget.boxBottom)
    {
      return false;
    }
    if (isPlayer())
    {
      // For players the active frame depends on the logical action: 0 for action 3, 1 for 5 and 7,
      // 3 for 22, 2 for actions 2, 4 and 6, and 1 for anything else.
      switch (actionNo)
      {
      case 3:
        if (frame != 0)
        {
          return false;
        }
        break;

      case 5:
      case 7:
        if (frame != 1)
        {
          return false;
        }
        break;

      case 22:
        if (frame != 3)
        {
          return false;
        }
        break;

      case 4:
      case 6:
      case 2:
        if (frame != 2)
        {
          return false;
        }
        break;

      default:
        if (frame != 1)
        {
          return false;
        }
        break;
      }
    }
    else if (subState == 19)
    {
      // With subState 19 only type 2 is limited, to frame 5; other types in that subState hit on
      // any frame.
      switch (typeId)
      {
      case 2:
        if (frame != 5)
        {
          return false;
        }
        break;
      }
    }
    else if (typeId == 23)
    {
      if (frame != 5)
      {
        return false;
      }
    }
    else if (typeId == 33)
    {
      // Type 33 hits on frames 16 to 18 of animation 3 and frames 5 to 7 of animation 2, and on
      // any frame of other animations. Type 75 hits from frame 5 on, and all other non-players
      // only on frame 3.
      if (index == 3)
      {
        if (frame != 16 && frame != 17 && frame != 18)
        {
          return false;
        }
      }
      else if (index == 2 && frame != 5 && frame != 6 && frame != 7)
      {
        return false;
      }

    }
    else if (typeId == 75)
    {
      if (frame < 5)
      {
        return false;
      }
    }
    else if (frame != 3)
    {
      return false;
    }
    // The hit box offsets are added to the pixel position, posX >> 10, before the overlap test.
    return aTarget.overlapsBox((posX >> 10) + hitLeft, (posY >> 10) + hitTop, (posX >> 10) + hitRight,
        (posY >> 10) + hitBottom);
  }


  /**
   * Tests aTarget's box against a rectangle reaching aRangeX and aRangeY pixels either side of
   * this actor. For example, posX 51200 (50 pixels) with range 16 spans 34 to 66. A target with an
   * empty box is never in range.
   */
  public final boolean inRange(Actor aTarget, int aRangeX, int aRangeY)
  {
    if (aTarget.boxLeft == aTarget.boxRight || aTarget.boxTop == aTarget.boxBottom)
    {
      return false;
    }
    return aTarget.overlapsRect((posX >> 10) - aRangeX, (posY >> 10) - aRangeY, (posX >> 10) + aRangeX,
        (posY >> 10) + aRangeY);
  }
  public int poisonTimer;

  /**
   * Spawns the magic effect for aAttackId, giving each spawned sprite this actor as source and the
   * id as effectKind. A frozen clock spawns nothing; an unknown id is only printed. A null from
   * spawnSprite skips that sprite quietly.
   */
  public final void spawnMagic(int aAttackId)
  {
    if (Clock.isFrozen())
    {
      return;
    }
    switch (aAttackId)
    {
    default:
      System.out.println("magicType Error:" + aAttackId);
      break;

    // Id 2 drops one sprite from the camera's y at the player's x, falling 30 pixels per step
    // toward groundY, the player's y.
    case 2:
      GameActor proj = (GameActor) stage.spawnSprite(26, -1);
      if (proj != null)
      {
        proj.reset();
        proj.posX = player.posX;
        proj.posY = layer.getHost().cameraY;
        proj.groundY = player.posY;
        proj.velocityY = 30720;
        proj.setAction(4);
        proj.source = this;
        proj.effectKind = aAttackId;
      }
      break;

    case 4:
    case 15:
      spawnRing(10, aAttackId);
      break;

    case 6:
      proj = (GameActor) stage.spawnSprite(26, -1);
      if (proj != null)
      {
        proj.reset();
        proj.startX = proj.posX = posX;
        proj.startY = proj.posY = posY;
        // The current sprite animation has bit 31 set for the negative-x facing, so this forces
        // direction to MIN_VALUE. This changes this actor's facing, not only the projectile's.
        if ((action & 0x80000000) != 0)
        {
          direction = Integer.MIN_VALUE;
        }
        // Projectiles move 12 pixels per step. -2147483630 is animation 18 with bit 31 set, the
        // negative-x form of the positive-x animation.
        switch (direction)
        {
        case 1:
          proj.velocityY = -12288;
          proj.setAction(20);
          break;

        case 2:
          proj.velocityY = 12288;
          proj.setAction(19);
          break;

        case Integer.MIN_VALUE:
          proj.velocityX = -12288;
          proj.setAction(-2147483630);
          break;

        case 0:
          proj.velocityX = 12288;
          proj.setAction(18);
          break;
        }
        proj.source = this;
        proj.effectKind = aAttackId;
      }
      break;

    // Id 7 takes a type-48 sprite from the stage and resets it, then places powder 30 pixels from
    // the player along the player's facing. Only the facing axis uses the player's position; the
    // other coordinate stays at this actor's.
    case 7:
      Actor marker = (GameActor) stage.spawnSprite(48, -1);
      if (marker != null)
      {
        marker.reset();
        int powderX = posX;
        int powderY = posY;
        switch (player.direction)
        {
        case 1:
          powderY = player.posY - 30720;
          break;

        case 2:
          powderY = player.posY + 30720;
          break;

        case Integer.MIN_VALUE:
          powderX = player.posX - 30720;
          break;

        case 0:
          powderX = player.posX + 30720;
          break;
        }
        player.placePowder(0, powderX, powderY);
      }
      break;

    case 14:
      proj = (GameActor) stage.spawnSprite(26, -1);
      if (proj != null)
      {
        proj.reset();
        proj.startX = proj.posX = posX;
        proj.startY = proj.posY = posY;
        if ((action & 0x80000000) != 0)
        {
          direction = Integer.MIN_VALUE;
        }
        switch (direction)
        {
        case 1:
          proj.velocityY = -12288;
          proj.setAction(25);
          break;

        case 2:
          proj.velocityY = 12288;
          proj.setAction(3);
          break;

        case Integer.MIN_VALUE:
          proj.velocityX = -12288;
          // -2147483622 is animation 26 with bit 31 set, matching the positive-x case below.
          proj.setAction(-2147483622);
          break;

        case 0:
          proj.velocityX = 12288;
          proj.setAction(26);
          break;
        }
        proj.source = this;
        proj.effectKind = aAttackId;
      }
      break;

    case 13:
    case 16:
      spawnRing(8, aAttackId);
      break;

    // Id 24 always falls at 20 pixels per step and leans sideways toward the player in proportion
    // to dx / dy. For example, dx 10240 and dy 40960 give speedX 5120. When dy is 0, it falls
    // straight down.
    case 24:
      proj = (GameActor) stage.spawnSprite(26, -1);
      if (proj != null)
      {
        proj.reset();
        proj.startX = proj.posX = posX;
        proj.startY = proj.posY = posY;
        int dx = player.posX - posX;
        int dy = player.posY - posY;
        int speedX = 0;
        if (dy != 0)
        {
          // The product is done in long because dx * 20480 passes the int range once dx exceeds
          // about 104 pixels.
          speedX = (int) ((long) dx * 20480 / dy);
        }
        proj.velocityX = speedX;
        proj.velocityY = 20480;
        proj.setAction(29);
        proj.source = this;
        proj.effectKind = aAttackId;
      }
      break;
    }
  }

  /**
   * Spawns aCount falling sprites in a pattern. Ids 4 and 13 centre it on the player, and ids 15
   * and 16 on this actor. warpTo takes pixel coordinates, and each sprite falls at 20 pixels per
   * step toward its own groundY. The offset tables need at least aCount rows: 10 for
   * CROSS_OFFSETS, 8 for SPAWN_OFFSETS.
   */
  private void spawnRing(int aCount, int aAttackId)
  {
    GameActor effect = null;
    for (int i = 0; i < aCount; i++)
    {
      switch (aAttackId)
      {
      case 4:
        effect = (GameActor) stage.spawnSprite(26, -1);
        int j = layer.getHost().cameraY >> 10;
        if (effect != null)
        {
          // Each cross sprite starts 40 pixels higher than the one before, above the camera's y,
          // minus its table height offset; it lands at the centre's y plus that same offset.
          effect.warpTo(3, (player.posX >> 10) + GameActor.CROSS_OFFSETS[i][0], j
              - ((i << 1) * 20 + GameActor.CROSS_OFFSETS[i][1]));
          effect.groundY = player.posY + (GameActor.CROSS_OFFSETS[i][1] << 10);
          effect.velocityY = 20480;
        }
        break;

      case 15:
        effect = (GameActor) stage.spawnSprite(26, -1);
        int k = layer.getHost().cameraY >> 10;
        if (effect != null)
        {
          effect.warpTo(3, (posX >> 10) + GameActor.CROSS_OFFSETS[i][0], k
              - ((i << 1) * 20 + GameActor.CROSS_OFFSETS[i][1]));
          effect.groundY = posY + (GameActor.CROSS_OFFSETS[i][1] << 10);
          effect.velocityY = 20480;
        }
        break;

      case 13:
        effect = (GameActor) stage.spawnSprite(26, -1);
        int l = layer.getHost().cameraY >> 10;
        if (effect != null)
        {
          // The spawn pattern staggers starts by 20 pixels and keeps the start height (column 2)
          // separate from the landing offset (column 1).
          effect.warpTo(3, (player.posX >> 10) + GameActor.SPAWN_OFFSETS[i][0],
              l - (i * 20 + GameActor.SPAWN_OFFSETS[i][2]));
          effect.groundY = player.posY + (GameActor.SPAWN_OFFSETS[i][1] << 10);
          effect.velocityY = 20480;
        }
        break;

      case 16:
        effect = (GameActor) stage.spawnSprite(26, -1);
        int i1 = layer.getHost().cameraY >> 10;
        if (effect != null)
        {
          effect.warpTo(3, (posX >> 10) + GameActor.SPAWN_OFFSETS[i][0],
              i1 - (i * 20 + GameActor.SPAWN_OFFSETS[i][2]));
          effect.groundY = posY + (GameActor.SPAWN_OFFSETS[i][1] << 10);
          effect.velocityY = 20480;
        }
        break;

      default:
        break;
      }
      if (effect != null)
      {
        effect.source = this;
        effect.effectKind = aAttackId;
      }
    }

  }

  /**
   * Probes six points with isBlockedAt: the centre and both box corners, one pixel below the
   * bottom and one pixel above the top. aX and aY are added straight to the box offsets, so they
   * must be in the same units as those offsets. The sides between those rows are not probed.
   */
  public final boolean isClearArea(int aX, int aY)
  {
    if (isBlockedAt(aX, aY + boxBottom + 1)
        || isBlockedAt(aX + boxLeft - 1, aY + boxBottom + 1)
        || isBlockedAt(aX + boxRight + 1, aY + boxBottom + 1)
        || isBlockedAt(aX, aY + boxTop - 1)
        || isBlockedAt(aX + boxLeft - 1, aY + boxTop - 1)
        || isBlockedAt(aX + boxRight + 1, aY + boxTop - 1))
    {
      return false;
    }
    return true;
  }

  /**
   * Handles this actor moving toward negative x against aTarget and returns true when it changed
   * stepX; a positive or zero step returns false at once. The tested area is this actor's box
   * stretched left by the step, from nextLeft to its current right edge, in pixels.
   */
  public final boolean collideRight(Actor aTarget)
  {
    if (stepX > 0)
    {
      return false;
    }
    int left = 0;
    int right = 0;
    int top = 0;
    int bottom = 0;
    int nextLeft = 0;
    int nextRight = 0;
    int otherLeft = 0;
    int otherRight = 0;
    // positions are fixed point with 10 fractional bits
    left = (posX >> 10) + boxLeft;
    right = (posX >> 10) + boxRight;
    top = (posY >> 10) + boxTop;
    bottom = (posY >> 10) + boxBottom;
    nextLeft = left + (stepX >> 10);
    nextRight = right + (stepX >> 10);
    otherLeft = (aTarget.posX >> 10) + aTarget.boxLeft;
    otherRight = (aTarget.posX >> 10) + aTarget.boxRight;
    if (stepX < 0)
    {
      if (aTarget.overlapsRect(nextLeft, top, right, bottom))
      {
        // A target moving the opposite way is stopped. If it is an idle Unit, a DrawUtil.random(2)
        // result of 0 sends it idle with subState 7; any other result calls flankPlayer(61440).
        if (aTarget.stepX > 0 || aTarget.velocityX > 0)
        {
          aTarget.velocityX = 0;
          aTarget.stepX = 0;
          Unit unit;
          if ((aTarget instanceof Unit) && (unit = (Unit) aTarget).isIdle())
          {
            if (DrawUtil.random(2) == 0)
            {
              unit.idle();
              unit.subState = 7;
            }
            else
            {
              unit.flankPlayer(61440);
            }
          }
        }
        // A Unit target that lies to the right of this actor is moved past, not blocked: the step
        // becomes a leftward move of (nextRight - otherLeft + 1) pixels. The shift applies after
        // the addition, so the whole pixel count is scaled by 1024.
        if ((aTarget instanceof Unit) && posX < aTarget.posX)
        {
          stepX = -(nextRight - otherLeft + 1 << 10);
        }
        else
        {
          // Otherwise the step is cut back so the left edge lands one pixel past the target's
          // right edge. Example: left 100, stepX -5120 and otherRight 97 give nextLeft 95 and
          // stepX -5120 + 3072 = -2048, ending at left 98.
          stepX += otherRight - nextLeft + 1 << 10;
        }
        return true;
      }
    }
    return false;
  }

  /**
   * Mirror of collideRight for a positive stepX: the box stretches right to nextRight, a target
   * moving toward negative x is stopped, and the step is trimmed to end one pixel left of the
   * target's left edge. A Unit target to the left is moved past instead.
   */
  public final boolean collideLeft(Actor aTarget)
  {
    if (stepX < 0)
    {
      return false;
    }
    int left = 0;
    int right = 0;
    int top = 0;
    int bottom = 0;
    int nextLeft = 0;
    int nextRight = 0;
    int otherLeft = 0;
    int otherRight = 0;
    left = (posX >> 10) + boxLeft;
    right = (posX >> 10) + boxRight;
    top = (posY >> 10) + boxTop;
    bottom = (posY >> 10) + boxBottom;
    nextLeft = left + (stepX >> 10);
    nextRight = right + (stepX >> 10);
    otherLeft = (aTarget.posX >> 10) + aTarget.boxLeft;
    otherRight = (aTarget.posX >> 10) + aTarget.boxRight;
    if (stepX > 0)
    {
      if (aTarget.overlapsRect(left, top, nextRight, bottom))
      {
        if (aTarget.stepX < 0 || aTarget.velocityX < 0)
        {
          aTarget.velocityX = 0;
          aTarget.stepX = 0;
          Unit unit;
          if ((aTarget instanceof Unit) && (unit = (Unit) aTarget).isIdle())
          {
            if (DrawUtil.random(2) == 0)
            {
              unit.idle();
              unit.subState = 7;
            }
            else
            {
              unit.flankPlayer(61440);
            }
          }
        }
        if ((aTarget instanceof Unit) && posX > aTarget.posX)
        {
          stepX = otherRight - nextLeft + 1 << 10;
        }
        else
        {
          stepX -= nextRight - otherLeft + 1 << 10;
        }
        return true;
      }
    }
    return false;
  }

  /**
   * Same as collideRight on the y axis for a negative stepY: the box stretches up to nextTop, and
   * the trimmed step ends one pixel past the target's bottom edge.
   */
  public final boolean collideDown(Actor aTarget)
  {
    if (stepY > 0)
    {
      return false;
    }
    int left = 0;
    int right = 0;
    int top = 0;
    int bottom = 0;
    int nextTop = 0;
    int nextBottom = 0;
    int otherTop = 0;
    int otherBottom = 0;
    left = (posX >> 10) + boxLeft;
    right = (posX >> 10) + boxRight;
    top = (posY >> 10) + boxTop;
    bottom = (posY >> 10) + boxBottom;
    nextTop = top + (stepY >> 10);
    nextBottom = bottom + (stepY >> 10);
    otherTop = (aTarget.posY >> 10) + aTarget.boxTop;
    otherBottom = (aTarget.posY >> 10) + aTarget.boxBottom;
    if (stepY < 0)
    {
      if (aTarget.overlapsRect(left, nextTop, right, bottom))
      {
        if (aTarget.stepY > 0 || aTarget.velocityY > 0)
        {
          aTarget.velocityY = 0;
          aTarget.stepY = 0;
          Unit unit;
          if ((aTarget instanceof Unit) && (unit = (Unit) aTarget).isIdle())
          {
            if (DrawUtil.random(2) == 0)
            {
              unit.idle();
              unit.subState = 7;
            }
            else
            {
              unit.flankPlayer(61440);
            }
          }
        }
        if ((aTarget instanceof Unit) && posY < aTarget.posY)
        {
          stepY = -(nextBottom - otherTop + 1 << 10);
        }
        else
        {
          stepY += otherBottom - nextTop + 1 << 10;
        }
        return true;
      }
    }
    return false;
  }

  /**
   * Same as collideLeft on the y axis for a positive stepY: the box stretches down to nextBottom,
   * and the trimmed step ends one pixel before the target's top edge.
   */
  public final boolean collideUp(Actor aTarget)
  {
    if (stepY < 0)
    {
      return false;
    }
    int left = 0;
    int right = 0;
    int top = 0;
    int bottom = 0;
    int nextTop = 0;
    int nextBottom = 0;
    int otherTop = 0;
    int otherBottom = 0;
    left = (posX >> 10) + boxLeft;
    right = (posX >> 10) + boxRight;
    top = (posY >> 10) + boxTop;
    bottom = (posY >> 10) + boxBottom;
    nextTop = top + (stepY >> 10);
    nextBottom = bottom + (stepY >> 10);
    otherTop = (aTarget.posY >> 10) + aTarget.boxTop;
    otherBottom = (aTarget.posY >> 10) + aTarget.boxBottom;
    if (stepY > 0)
    {
      if (aTarget.overlapsRect(left, top, right, nextBottom))
      {
        if (aTarget.stepY < 0 || aTarget.velocityY < 0)
        {
          aTarget.velocityY = 0;
          aTarget.stepY = 0;
          Unit unit;
          if ((aTarget instanceof Unit) && (unit = (Unit) aTarget).isIdle())
          {
            if (DrawUtil.random(2) == 0)
            {
              unit.idle();
              unit.subState = 7;
            }
            else
            {
              unit.flankPlayer(61440);
            }
          }
        }
        if ((aTarget instanceof Unit) && posY > aTarget.posY)
        {
          stepY = otherBottom - nextTop + 1 << 10;
        }
        else
        {
          stepY -= nextBottom - otherTop + 1 << 10;
        }
        return true;
      }
    }
    return false;
  }
  /**
   * Countdown for the damage number: startFlash sets it to 6 and drawFlash lowers it on every
   * call, drawing while it is 0 or more.
   */
  private int flashTimer;
  private int flashDamage;
  /**
   * Set on the target by tryAttack and cleared by drawFlash when its last critical number is
   * drawn.
   */
  private boolean criticalHit;

  public void startFlash(int aDamage)
  {
    flashTimer = 6;
    flashDamage = aDamage;
  }

  /**
   * Counts down before drawing, so after startFlash six calls draw, with the timer at 5 down to 0.
   * The y offset steps by 3, from +6 to -9. The style value passed is 62 for a critical hit;
   * otherwise it is 40 for the first three calls and 19 for the last three. Further calls draw
   * nothing until startFlash runs again.
   */
  public final void drawFlash(Graphics g, int aX, int aY)
  {
    flashTimer--;
    if (flashTimer >= 0)
    {
      if (criticalHit)
      {
        DrawUtil.drawNumber(g, GameScene.menuIcons, aX, aY + (flashTimer - 3) * 3, flashDamage, 62, false, true);
        if (flashTimer == 0)
        {
          criticalHit = false;
        }
      }
      else if (flashTimer >= 3)
      {
        DrawUtil.drawNumber(g, GameScene.menuIcons, aX, aY + (flashTimer - 3) * 3, flashDamage, 40, false, true);
      }
      else
      {
        DrawUtil.drawNumber(g, GameScene.menuIcons, aX, aY + (flashTimer - 3) * 3, flashDamage, 19, false, true);
      }
    }
  }
  public int flashState;

  /**
   * Sets the defeat or recoil reaction against target. A player is pushed 4 pixels per step along
   * the target's facing and plays action 33 if dead or 18 if alive. Its timer is the length of
   * animation 69 or 58 of resource 0, the animations its horizontal facings map to. An enemy takes
   * the target's facing, stops, and plays the same actions for 20 ticks; a dead projectile-type
   * enemy plays action 23 instead.
   */
  private void approachTarget(Actor target)
  {
    if (health <= 0)
    {
      if (isPlayer())
      {
        setSpeedFrom(target, 4096);
        setAction(33, direction);
        timer = ResourceLoader2.find(0).frameCount(69);
      }
      else if (isEnemyType())
      {
        if (isProjectileType())
        {
          setAction(23, direction);
          timer = 20;
        }
        else
        {
          direction = target.direction;
          setSpeedFrom(target, 0);
          setAction(33, direction);
          timer = 20;
        }
      }
    }
    else if (isPlayer())
    {
      setSpeedFrom(target, 4096);
      setAction(18, direction);
      timer = ResourceLoader2.find(0).frameCount(58);
    }
    else if (isEnemyType())
    {
      direction = target.direction;
      setSpeedFrom(target, 0);
      setAction(18, direction);
      timer = 20;
    }
  }

}
