/**
 * Enemy is one game object whose behaviour depends on its type and state: it can chase the player,
 * act as a battlezone trigger, run a wave spawner, apply a pickup's effect or spawn drop objects.
 * Instances are chained through next, starting at list[1], and methods walk that chain to count
 * live enemies or find matching triggers. Per-object data lives in params, whose slot meanings
 * depend on type; the static fields hold AI state that every instance shares. State changes go
 * through setState3 or setAiState, which set animation and timers first and store the new state
 * last. playAnimation adds one to the animation id when facing is 1, so each animation has a
 * mirrored twin at the next id.
 */
final class Enemy
  implements GameConstants, Drawable, Renderable
{
  /**
   * posX, posY and height are in 1/256 pixel units, as the >> 8 and << 8 conversions below show;
   * facing is 0 or 1 and picks the mirrored animation.
   */
  int           facing = 0, health, state, typeId,
                type,
                posX, posY,
                height = 0, verticalSpeed = 0,
                animId = -1,
                cooldown3;
  /**
   * anchorX is given the drop kind when spawnEnemy builds a drop object.
   */
  private int   priority, anchorX = 0;
  /**
   * Slot meanings depend on type: type 6 uses 21 and 22 as enter and exit ids and 26 as chase
   * speed, type 31 uses 0 and 1, and a wave spawner uses slots 0 to 15.
   */
  int[]         params;
  
  boolean       dead = false, hidden = false, paused = false,
                active = false;
  
  /**
   * Links this object to the next one in its chain; list[1] heads the chain that updateBattlezones
   * and updateWave scan.
   */
  Actor         next;
  
  public
  TileAnimator     sprite;
  
  private
  Actor         prev = null;

  private
  int           jitterX, jitterY,
                invulnTimer, deathAnimTimer,
                auxSpeedY, auxSpeedX,
                speedX, speedY, speedZ,
                phaseCounter,
                chaseDelay = 0;

  /**
   * completed marks a trigger that has already run, which later scans skip, or a wave spawner that
   * has used up its enemies.
   */
  private
  boolean       animationLocked, loopAnimation, completed;

  static
  Actor         dummy = new Actor();
  /**
   * Chain heads indexed by layer; spawnEnemy adds drops with insert(enemy, 1), so they join the
   * same chain as the enemies.
   */
  static
  Actor[]       actorLists = new Actor[7];
  private static
  Actor         cachedSprite;

  static
  boolean       globalFlag = false, sceneFlag, updateFlag, readyFlag, holdFlag, toggleFlag;
  private static
  boolean       drawFlag, lockFlag, skipFlag, waitFlag, resetFlag, inputFlag, doneFlag, pendingFlag,
                specialAttack;
  static
  boolean[]     activeFlags = null;

  static
  int           globalCounter = 0, aggression, frameCounter, attackStep, lives;
  /**
   * Static AI state shared by every instance: readyForDiff sets gridSize from frameDelays, and
   * computeTargetX sets targetX and targetY.
   */
  private static
  int           gridSize, targetX, targetY, aiTimer, aiStepCount, aiPhase, dashStep, hoverCount,
                dashTimer, retreatCount;
  private static
  int[]         frameDelays;

  
  /**
   * Sets per-axis speed toward the player, but only outside a dead zone of 0x0F00 (15 pixels)
   * horizontally and 0x0500 (5 pixels) vertically, using params[26] as speed. Example: posX =
   * player.posX - 0x1000 gives dir 3 and speedX = +params[26].
   */
  private final
  void chasePlayer()
  {
    // dir stays -1 while chaseDelay runs or while the enemy is inside the horizontal dead zone.
    int          dir  = -1;
    if(chaseDelay <= 0)
    {
      if(posX < GameScreen.playerEntity.posX - 0x0F00)
      {
        dir        = 3;
        speedX        = params[26];
      }
      else if(posX > GameScreen.playerEntity.posX + 0x0F00)
      {
        dir        = 2;
        speedX        = -params[26];
      }
      else
      {
        speedX        = 0;
      }
      if(posY > GameScreen.playerEntity.posY + 0x0500)
      {
        speedY        = -params[26];
      }
      else if(posY < GameScreen.playerEntity.posY - 0x0500)
      {
        speedY        = params[26];
      }
      else
      {
        speedY        = 0;
      }
    }
    setMoveMode(dir);
    // While chaseDelay is still running the speeds are not recomputed, so the earlier values carry
    // over and the enemy keeps moving.
    if(speedY == 0 && speedX == 0 && chaseDelay <= 0)
    {
      clearSpeeds();
      setState3(100);
      return;
    }
    // Animation 7, or its twin 8, is in playAnimation's keep-speed list, so the chase speeds set
    // above survive this call.
    playAnimation(7);
  }
  
  /**
   * A trigger closes the zone or fires its exit command only when no other uncompleted trigger of
   * type 6, 8 or 31 shares the same id. Enter ids are params[21] for type 6 and params[0] for
   * types 8 and 31; exit ids are params[22], params[10] and params[1]. So only the last trigger of
   * a group acts.
   */
  private final
  void updateBattlezones()
  {
    boolean      canEnterZone = true,
                 canExitZone   = true;
    Actor        temp;
    for(temp       = actorLists[1]; temp != null; temp       = temp.next)
    {
      if(temp.type == 6 || temp.type == 8 || temp.type == 31)
      {
        if(temp.completed)
        {
          continue;
        }
        if(temp != this)
        {
          if(this.type == 6)
          {
            if((temp.type == 31 && temp.params[0] == params[21]) 
                || (temp.type ==  6 && temp.params[21] == params[21])
                || (temp.type ==  8 && temp.params[0] == params[21]))
            {
              canEnterZone = false;
            }
            if((temp.type == 6 && temp.params[22] == params[22])
                || (temp.type == 8 && temp.params[10] == params[22])
                || (temp.type == 31 && temp.params[1] == params[22]))
            {
              canExitZone = false;
            }
          }
          else if(this.type == 31)
          {
            if((temp.type == 31 && temp.params[0] == params[0]) 
                || (temp.type ==  6 && temp.params[21] == params[0])
                || (temp.type ==  8 && temp.params[0] == params[0]))
            {
              canEnterZone = false;
            }
            if((temp.type == 6 && temp.params[22] == params[1])
                || (temp.type == 8 && temp.params[10] == params[1])
                || (temp.type == 31 && temp.params[1] == params[1]))
            {
              canExitZone = false;
            }
          }
        }
      }
    }
    if(this.type == 6)
    {
      if(canEnterZone)     //params[21] is not an enemy aggro switch, it is a battlezone Id
      {
        // A zone is closed only if one is open (battleZoneId != -1) and this trigger's id is not
        // 0xFFFF.
        if(params[21] != 0xFFFF && GameScreen.battlezoneId != -1)
        {
          if(params[21] != GameScreen.battlezoneId && params[21] != -1)
          {
            new StringBuffer().append("Battlezone ").append(GameScreen.battlezoneId).append("  is not the same as enemy battlezone ").append(params[21]);
          }
          new StringBuffer().append("Disabling battlezone ").append(params[21]);
          // Closing runs the zone object's own command if its params[0] holds one, unlinks that
          // object and sets cinematicStarted; the zone id and attackStep are cleared whether or
          // not an object was present.
          if((temp = GameScreen.battleZone) != null)
          {
            if(temp.params[0] != -1 && temp.params[0] != 0xFFFF)
            {
              GameScreen.runCommand(100, temp.params[1], temp.params[0], -1, -1);
            }
            temp.unlink();
            GameScreen.cinematicStarted = true;
          }
          GameScreen.battleZone = null;
          GameScreen.battlezoneId = -1;
          attackStep = 0;
        }
      }
      if(canExitZone)
      {
        // -1 and 0xFFFF both mean that no exit command is set; type 6 passes params[27] as the
        // second argument, while type 31 passes 1.
        if(params[22] != -1 && params[22] != 0xFFFF)
        {
          GameScreen.runCommand(100, params[27], params[22], -1, -1);
        }
      }
    }
    else
      if(type == 31)
      {
        if(canEnterZone)     //params[0] is a battlezone Id
        {
          if(params[0] != 0xFFFF && GameScreen.battlezoneId != -1)
          {
            if(params[0] != GameScreen.battlezoneId && params[0] != -1)
            {
              new StringBuffer().append("Battlezone ").append(GameScreen.battlezoneId).append("  is not the same as enemy battlezone ").append(params[0]);
            }
            new StringBuffer().append("Disabling battlezone ").append(params[0]);
            if((temp = GameScreen.battleZone) != null)
            {
              if(temp.params[0] != -1 && temp.params[0] != 0xFFFF)
              {
                GameScreen.runCommand(100, temp.params[1], temp.params[0], -1, -1);
              }
              temp.unlink();
              GameScreen.cinematicStarted = true;
            }
            GameScreen.battleZone = null;
            GameScreen.battlezoneId = -1;
            attackStep = 0;
          }
        }
        if(canExitZone)
        {
          if(params[1] != -1 && params[1] != 0xFFFF)
          {
            GameScreen.runCommand(100, 1, params[1], -1, -1);
          }
        }
      }
    // Setting completed here means later scans skip this trigger, so its effects run once.
    completed = true;
  }
  
  /**
   * loopAnimation chooses mode 1, otherwise -1; nothing in this method clears it, so once set it
   * stays on for later calls. Speeds are zeroed unless the resulting animation is one of the
   * movement ids listed below.
   */
  private final
  void playAnimation(int animation)
  {
    if(loopAnimation)
    {
      sprite.start(animation + ((facing == 1)? 1 : 0), 1);
    }
    else
    {
      sprite.start(animation + ((facing == 1)? 1 : 0), -1);
    }
    // Animation 55 is always restarted from frame 0.
    if(animation == 55)
    {
      sprite.seek(0);
    }
    TileAnimator anim;
    if((anim = sprite).sequence != 4 && (anim = sprite).sequence != 5 
        && (anim = sprite).sequence != 9 && (anim = sprite).sequence != 3 && (anim = sprite).sequence != 6 && (anim = sprite).sequence != 10 
        && (anim = sprite).sequence != 7 && (anim = sprite).sequence != 8 && (anim = sprite).sequence != 98 && (anim = sprite).sequence != 99 
        && (anim = sprite).sequence != 113 && (anim = sprite).sequence != 114 && (anim = sprite).sequence != 107 && (anim = sprite).sequence != 108)
    {
      speedY        = 0;
      speedX        = 0;
    }
  }
  
  private final
  void playAnimationWithFlag(int animation, int animMode)
  {
    sprite.start(animation + ((facing == 1)? 1 : 0), animMode);
  }
  
  /**
   * Acts only while a battlezone is open. An enemy outside the camera limits is pulled to at most
   * 0x1E00 (30 pixels) beyond them, reset, and given cooldown3 = 3000. Example: cameraMaxX =
   * 0x10000 and posX = 0x14000 gives posX = 0x11E00. Otherwise the given flag is returned
   * unchanged.
   */
  private final
  boolean checkOffscreen(boolean active)
  {
    if(GameScreen.battlezoneId != -1)
      if(posX < GameScreen.leftLimit || posX > GameScreen.rightBound)
      {
        new StringBuffer().append("OFFSCREEN Enemy ").append(typeId).append("  in state: ").append(state).append(" . X: ").append(posX).append("  spiderX: ").append(GameScreen.playerEntity.posX);
        if(posX > GameScreen.rightBound + 0x1E00)
        {
          posX  = GameScreen.rightBound + 0x1E00;
        }
        else if(posX < GameScreen.leftLimit - 0x1E00)
        {
          posX  = GameScreen.leftLimit - 0x1E00;
        }
        params[20] = 0;
        resetState();
        cooldown3 = 3000;
        return true;
      }
    return active;
  }

  /**
   * States without a case here, such as 61 and 62 used for wave entrances, only store the new
   * state.
   */
  private final
  void setState3(int newState)
  {
    switch(newState)
    {
      case 0:
        idleAnimation();
        break;
      case 3:
        hidden = false;
        if(params[23] == 26 || params[23] == 28 || params[23] == 27)
        {
          clearSpeeds();
          phaseCounter = 0;
          cooldown3 = 3000;
          setState3(108);
        }
        break;
      case 4:
        loopAnimation = true;
        TileAnimator anim;
        // If one of these four animations is already playing it is kept and animationLocked is set
        // instead of starting a new one; deathAnimTimer is reset in both cases.
        if((anim = sprite).sequence != 137 && (anim = sprite).sequence != 138 
            && (anim = sprite).sequence != 145 && (anim = sprite).sequence != 146)
        {
          if(params[23] == 17 || params[23] == 14 || params[23] == 16)
          {
            playAnimation(151);
          }
          else
          {
            playAnimation(73);
          }
        }
        else
        {
          animationLocked = true;
        }
        deathAnimTimer = 1500;
        break;
      case 5:
        playAnimationWithFlag(7, -1);
        break;
      case 6:
        cooldown3 = 4000;
        break;
      case 9:
        loopAnimation = true;
        playAnimation(105);
        break;
      case 10:
        loopAnimation = true;
        playAnimation(65);
        break;
      case 20:
        loopAnimation = true;
        playAnimation(32);
        break;
      case 21:
        loopAnimation = true;
        playAnimation(30);
        break;
      case 35:
        loopAnimation = true;
        playAnimation(76);
        break;
      case 36:
        loopAnimation = true;
        playAnimation(88);
        break;
      case 38:
        loopAnimation = true;
        playAnimation(103);
        break;
      case 46:
        idleAnimation();
        break;
      case 73:
        playAnimation(119);
        break;
      case 74:
        loopAnimation = true;
        playAnimation(121);
        break;
      case 99:
        playAnimation(119);
        break;
      case 100:
        loopAnimation = true;
        playAnimation(17);
        break;
    }
    // state is written after the switch, so anything a case runs sees the old state.
    state      = newState;
  }
  
  /**
   * Only type 6 picks a variant from params[2], in groups matching the three idle ids: 0, 3 and 6
   * give 1; 1, 4 and 7 give 123; 2, 5 and 8 give 125; 9 to 11 give 1. Values outside 0 to 11 start
   * no animation.
   */
  private final
  void idleAnimation()
  {
    if(type != 6)
    {
      playAnimation(1);
      return;
    }
    switch(params[2])
    {
      case 0:
      case 3:
      case 6:
      case 9:
      case 10:
      case 11:
        playAnimation(1);
        return;
      case 1:
      case 4:
      case 7:
        playAnimation(123);
        return;
      case 2:
      case 5:
      case 8:
        playAnimation(125);
        return;
    }
  }
  
  /**
   * Returns true exactly when the current animation is one of the idle animations idleAnimation
   * plays, in either facing.
   */
  private final
  boolean isAirborne()
  {
    TileAnimator anim;
    if((anim = sprite).sequence == 1 || (anim = sprite).sequence == 2 
        || (anim = sprite).sequence == 123 || (anim = sprite).sequence == 124
        || (anim = sprite).sequence == 125 || (anim = sprite).sequence == 126)
    {
      return true;
    }
    return false;
  }
  
  /**
   * verticalSpeed and height are left untouched.
   */
  private final
  void clearSpeeds()
  {
    speedX      = 0;
    speedY      = 0;
    speedZ      = 0;
    auxSpeedX      = 0;
    auxSpeedY     = 0;
  }
  
  private final
  boolean isNearPlayerY()
  {
    // Strict test: within 10 pixels (2560 units) vertically.
    if(Math.abs(posY - GameScreen.playerEntity.posY) < 10 * 256)
    {
      return true;
    }
    return false;
  }

  /* state 1 waits for room on screen and for the timer, state 2 spawns one wave enemy */
  private void updateWave() {
    int          i;
    Actor        enemy;

    switch(state) {
      case 1:
        // params[1] caps live visible type-6 enemies; -1 removes the cap. Example: cap 4, 2 alive
        // and 3 pending in params[14] gives 5 > 4, so the spawner waits.
        if(this.params[1] != -1) {
          i         = 0;
          for(enemy       = actorLists[1]; enemy != null; enemy       = enemy.next)
            if(enemy.type == 6 && !enemy.dead && !enemy.hidden && enemy.health > 0)
              i++;
          if(i >= this.params[1])
            return;
          if(i + this.params[14] > this.params[1]) {
            if(this.params[14] > this.params[1]) {
              new StringBuffer().append("Wave size : ").append(this.params[8]);
              new StringBuffer().append(this.params[14]).append(" : WAVE SIZE BIGGER THAN ENEMIES ALLOWED ON SCREEN! :").append(this.params[1]);
            }
            return;
          }
        }
        // Only once there is room does the delay in cooldown3 count down, by the frame's elapsed
        // time.
        if(cooldown3 > 0) {
          new StringBuffer().append("moveTimer ").append(cooldown3);
          cooldown3         -= GameUtil.frameTime;
          return;
        }
        setState(2);
        // params[14] counts enemies left in this wave. When it reaches 0, the next wave's size is
        // drawn between 1 and params[8], capped by the total remaining in params[13], and a random
        // delay up to params[9] is set.
        this.params[14]--;
        new StringBuffer().append("Wave enemy: ").append(this.params[14]);
        if(this.params[14] == 0) {
          this.params[14] = Math.min(GameUtil.random(1, this.params[8] + 1), this.params[13]);
          new StringBuffer().append("Readying next wave of ").append(this.params[14]);
          cooldown3         = GameUtil.random(0, this.params[9]);
        }
        break;
      case 2:
        // Builds the 17 spawn arguments for fromArray: type 6, a unique id from GameScreen.entityCounter,
        // the variant args[10] picked at random from params[3] to params[5], and args[13] as its
        // group. Example: args[10] = 7 gives args[13] = 2.
        int[] args;
        (args = new int[17])[0] = 6;
        args[1] = GameScreen.entityCounter++;
        args[4] = 17;
        args[7] = 1;
        args[8] = 0;
        args[9] = 1;
        args[11] = this.params[0];
        args[12] = this.params[10];
        args[14] = this.params[15];
        args[10]  = this.params[3 + GameUtil.random(0, 3)];
        args[5] = findInLayer(lookupFrame(args[10]), 4).params[9];
        switch(args[10])
        {
          case 0:
          case 1:
          case 2:
            args[13]         = 0;
            break;
          case 3:
          case 4:
          case 5:
            args[13]         = 1;
            break;
          case 6:
          case 7:
          case 8:
            args[13]         = 2;
            break;
          case 9:
          case 10:
          case 11:
            args[13]         = 3;
            break;
        }
        // pick a random entrance allowed by the bit mask in params[7]
        do
          i         = GameUtil.random(0, 4);
        while((this.params[7] & (1 << i)) == 0);
        new StringBuffer().append("Random Entrance: ").append(i);
        // i is now an entrance 0 to 3 whose bit is set in params[7]; params[7] needs at least one
        // of those low four bits, or the loop above never ends. Spawn positions are in pixels, and
        // camMaxX is 128 pixels past the camera's left edge.
        int camX = GameScreen.camera.posX >> 8;
        int camMaxX = camX + 128;
        int tempDir = 1;
        int side = i;
        switch(i)
        {
          case 0:
          case 1:
            {
              // Side entrances set x to the camera edge only when params[6] is 1 to 3; otherwise
              // args[2] stays 0.
              switch(this.params[6])
              {
                case 1:
                case 2:
                case 3:
                  tempDir = 1;
                  args[2] = camX;
                  break;
              }
              args[3] = GameUtil.random(this.params[12] + 10, this.params[11] + 1);
              new StringBuffer().append("Side enemy!  ").append(args[2]).append(" , ").append(args[3]);
              break;
            }
          case 2:
            {
              args[3] = this.params[11];
              args[2] = GameUtil.random(camX, camMaxX);
              // Facing is worked out from the spawner's position against the player's, not from
              // the new enemy's.
              if(posX < GameScreen.playerEntity.posX)
              {
                tempDir = 1;
              }
              else
              {
                tempDir = 0;
              }
              new StringBuffer().append("Jumping enemy!  ").append(args[2]).append(" , ").append(args[3]);
              break;
            }
          case 3:
            {
              args[3] = GameUtil.random(this.params[12], this.params[11] + 1);
              args[2] = GameUtil.random(camX, camMaxX);
              new StringBuffer().append("Falling enemy!  ").append(args[2]).append(" , ").append(args[3]);
              if(posX < GameScreen.playerEntity.posX)
              {
                tempDir = 1;
              }
              else
              {
                tempDir = 0;
              }
              break;
            }
        }
        args[6] = 1;
        (enemy = fromArray(args)).facing = tempDir;
        enemy.spawnSprite();
        new StringBuffer().append("Enemy added at : ").append(enemy.posX >> 8).append(" , ").append(enemy.posY >> 8);
        // The entrance chooses the starting state: 0 also gets invulnTimer 2, and 3 starts high up
        // with height 0x9500.
        switch(side)
        {
          case 0:
            enemy.setState3(73);
            enemy.invulnTimer         = 0x0002;
            break;
          case 1:
            enemy.setState3(61);
            break;
          case 2:
            enemy.setState3(62);
            break;
          case 3:
            enemy.height = 0x9500;
            enemy.setState3(35);
            break;
        }
        // params[13] is the spawner's total left; at 0 it marks itself completed and idles in
        // state 0, otherwise it goes back to waiting in state 1.
        this.params[13]--;
        new StringBuffer().append("Only : ").append(this.params[13]).append(" enemies left");
        setState(1);
        if(this.params[13] <= 0) {
          completed   = true;
          state    = 0;
        }
        break;
    }
  }

  /**
   * Sets state directly rather than through a state setter, so no entry actions run; params[2] is
   * the total to spawn and params[8] is the maximum wave size.
   */
  final void startWave() {
    params[13]  = params[2];
    params[14]  = GameUtil.random(1, params[8] + 1);
    completed     = false;
    state        = 1;
  }

  private final
  void setAiState(int newAiState)
  {
    // Many cases set facing before playing, so that playAnimation picks the twin that faces the
    // player.
    switch(newAiState) 
    {
    case 0:
      aiTimer = 0;
      aiStepCount = 0;
      facing = (posX < GameScreen.playerEntity.posX)? 1 : 0;
      playAnimation(4);
      cooldown3 = 500;
      break;
    case 2:
      loopAnimation = true;
      playAnimation(40);
      aiTimer = 0;
      break;
    case 3:
      // Falls through into 87 after starting music, so both share the same counter reset and
      // animation.
      GameScreen.playSound(36, false);
      GameScreen.isSoundOn = true;
    case 87:
      aiTimer = 0;
      aiStepCount = 0;
      aiPhase = 0;
      loopAnimation = true;
      playAnimation(42);
      break;
    case 4:
      aiTimer = 0;
      aiStepCount = 0;
      aiPhase = 0;
      break;
    case 57:
      aiTimer = 0;
      aiStepCount = 0;
      loopAnimation = true;
      facing = (posX < GameScreen.playerEntity.posX)? 1 : 0;
      GameScreen.playSound(33, false);
      playAnimation(2);
      break;
    case 58:
      aiTimer = 0;
      aiPhase = 0;
      break;
    case 59:
      aiStepCount = 0;
      aiPhase = 0;
      break;
    case 60:
      aiTimer = 0;
      aiStepCount = 0;
      loopAnimation = true;
      playAnimation(20);
      break;
    case 63:
      aiTimer = 0;
      aiStepCount = 0;
      aiPhase = 0;
      playAnimation(4);
      computeTargetX();
      break;
    // Falls through into 64 after setting hoverCount.
    case 121:
      hoverCount = 10;
    case 64:
      aiTimer = 0;
      aiStepCount = 0;
      loopAnimation = true;
      playAnimation(12);
      break;
    case 65:
      loopAnimation = true;
      facing = (posX < GameScreen.playerEntity.posX)? 1 : 0;
      if(gridSize == 2)
      {
        playAnimation(18);
        specialAttack = true;
      }
      else
      {
        playAnimation(22);
      }
      break;
    case 66:
      loopAnimation = true;
      facing = (posX < GameScreen.playerEntity.posX)? 1 : 0;
      playAnimation(28);
      break;
    case 67:
      loopAnimation = true;
      facing = (posX < GameScreen.playerEntity.posX)? 1 : 0;
      playAnimation(30);
      break;
    case 68:
      loopAnimation = true;
      // Hides the player, snaps them onto this enemy's position at ground level and turns them the
      // opposite way to this enemy.
      GameScreen.playerEntity.hidden = true;
      GameScreen.playerEntity.facing = (facing == 1)? 0 : 1;
      GameScreen.playerEntity.sprite.start(150 + GameScreen.playerEntity.facing, -1);
      GameScreen.playerEntity.posX = posX;
      GameScreen.playerEntity.posY = posY;
      GameScreen.playerEntity.height = 0;
      playAnimation(32);
      break;
    case 70:
      loopAnimation = true;
      facing = (posX < GameScreen.playerEntity.posX) ? 1 : 0;
      GameScreen.playSound(33, false);
      playAnimation(38);
      break;
    case 71:
      aiTimer = 0;
      aiStepCount = 0;
      loopAnimation = true;
      facing = (posX < GameScreen.playerEntity.posX) ? 1 : 0;
      playAnimation(36);
      break;
    case 72:
      loopAnimation = true;
      GameScreen.playerEntity.sprite.start(152 + GameScreen.playerEntity.facing, 1);
      playAnimation(34);
      break;
    case 82:
      aiTimer = 0;
      aiStepCount = 0;
      loopAnimation = true;
      facing = (posX < GameScreen.playerEntity.posX)? 1 : 0;
      GameScreen.playSound(33, false);
      playAnimation(54);
      break;
    case 83:
      aiTimer = 0;
      aiStepCount = 0;
      computeTargetX();
      break;
    case 88:
      aiTimer = 0;
      aiStepCount = 0;
      loopAnimation = true;
      facing = (posX < GameScreen.playerEntity.posX)? 1 : 0;
      playAnimation(46);
      break;
    case 115:
      aiTimer = 0;
      aiStepCount = 0;
      loopAnimation = true;
      facing = (posX < GameScreen.playerEntity.posX)? 1 : 0;
      playAnimation(48);
      break;
    case 122:
      aiTimer = 0;
      aiStepCount = 0;
      verticalSpeed    = 0;
      facing = (posX < GameScreen.playerEntity.posX)? 1 : 0;
      playAnimation(56);
      break;
    case 123:
      dashTimer = 500;
      dashStep = 0;
      break;
    }
    state      = newAiState;
  }
  
  /**
   * With gridSize 3 the target is TARGET_OFFSET_X to the side of the player, away from the half of
   * the screen the player is in. Otherwise it sits where screen x 20 or 108 would be. Example:
   * angle 100 gives posX - 80 pixels, which is screen x 20 if the view does not move.
   */
  private static
  void computeTargetX() {
    targetY = GameScreen.playerEntity.posY;
    if(gridSize == 3)
      if(GameScreen.playerEntity.angle > 64) {
        targetX = GameScreen.playerEntity.posX - TARGET_OFFSET_X;
      } else {
        targetX = GameScreen.playerEntity.posX + TARGET_OFFSET_X;
      } else
    if(GameScreen.playerEntity.angle > 64) {
      targetX = GameScreen.playerEntity.posX + ((20 - GameScreen.playerEntity.angle) << 8);
    } else {
      targetX = GameScreen.playerEntity.posX + ((108 - GameScreen.playerEntity.angle) << 8);
    }
  }

  private final
  void readyForDiff() {
    // frameDelays must already hold an entry for params[8].
    gridSize  = frameDelays[params[8]];
    retreatCount  = GameUtil.random(0, 2);
  }
  
  /**
   * params[1] selects the effect and params[3] indexes a comic bit; an optional command is run
   * afterwards from params[4] and params[5].
   */
  private final
  void applyPowerup()
  {
    setState(1);

    switch(this.params[1])
    {
    case 0:
      GameScreen.playerEntity.health += 30;
      if(GameScreen.playerEntity.health > GameScreen.playerEntity.maxHealth)
      {
        GameScreen.playerEntity.health = GameScreen.playerEntity.maxHealth;
      }
      break;
    case 1:
      lives++;
      break;
    case 2:
      GameScreen.playerEntity.setState2(113);
      break;
    case 3:
      // The cap depends on levelC. Example: levelC 50 with aggression 1500 gives 1000, but levelC
      // 70 with 1500 gives 1500, since 1500 is not above 2000.
      aggression += 75;
      if(GameScreen.levelC < 30)
      {
        aggression = 0;
      }
      else if(aggression > 1000 && GameScreen.levelC < 60)
      {
        aggression = 1000;
      }
      else if(aggression > 2000 && GameScreen.levelC < 90)
      {
        aggression = 2000;
      }
      else if(aggression > 3000)
      {
        aggression = 3000;
      }
      if(++GameScreen.accuracy > 999)
      {
        GameScreen.accuracy = 999;
      }
      GameScreen.checkAccuracyAchievements();
      break;
    case 4:
      GameScreen.unlockMask |= (1 << this.params[3]);
      if(this.params[3] == 0)
      {
        GameScreen.saveData[5] = 1;
      }
      GameScreen.saveData[39] = 0;
      // The count of collected comics in saveData[39] is rebuilt from comicFlags each time rather
      // than incremented, so collecting the same comic again does not add to it.
      for(int l = 0; l < GameScreen.bitOffsets.length; l++)
      {
        if((GameScreen.unlockMask & (1 << l)) != 0)
        {
          GameScreen.saveData[39]++;
        }
      }
      GameScreen.showAchievement(GameScreen.menuIndex + this.params[3], 0, GameScreen.findFreeSlot());
      // True only when all 28 low bits are set.
      if(GameScreen.unlockMask == 0x0FFFFFFF)
      {
        GameScreen.showAchievement(GameScreen.bitIndex, GameScreen.bitIndex, GameScreen.findFreeSlot());
      }
      break;
    case 5:
      GameScreen.playerEntity.health += 5;
      if(GameScreen.playerEntity.health > GameScreen.playerEntity.maxHealth)
      {
        GameScreen.playerEntity.health = GameScreen.playerEntity.maxHealth;
      }
      break;
    }
    if(GameScreen.isTimeAttack())
    {
      GameScreen.elapsedTime += 1L;
      // Kind 3 also counts down GameScreen.count; when it reaches zero, elapsedMillis is set to -9999.
      if(this.params[1] == 3 && --GameScreen.count <= 0)
      {
        GameScreen.elapsedMillis = -9999L;
      }
    }
    if(this.params[4] != -1 && this.params[4] != 0xFFFF)
    {
      GameScreen.runCommand(100, this.params[5], this.params[4], -1, -1);
    }
  }
  
  private final
  void spawnWaveEnemies(int maxEnemies, boolean random)
  {
    int          count = 0,
                 j;
    for(int t = maxEnemies; count < t; count++)
    {
      // j is zero on every pass, so each pass calls spawnEnemy with kind 7 at this object's
      // position.
      j = 0;
      Actor spawner = this;
      if(j != 0)
      {
        spawner.spawnEnemy(3, spawner.posX, spawner.posY);
      }
      else
      {
        spawner.spawnEnemy(7, spawner.posX, spawner.posY);
      }
    }
  }

  /* kind 7 picks a random kind, and sometimes nothing is spawned */
  private final
  void spawnEnemy(int enemyType, int spawnX, int spawnY)
  {
    // Kind 7 walks the roll through bands: under 20 gives 5, then subtracting 20 and testing 5 or
    // less gives 0, then subtracting 5 and testing 75 or less gives 3. Example: a roll of 23
    // leaves 3, so kind 0; a roll of 40 leaves 20, then 15, so kind 3.
    int          j    = GameUtil.random(0, 100);
    int          dropKind   = enemyType;
    if(dropKind == 7)
    {
      if(j < 0)
      {
        dropKind = 1;
      } 
      else if(j < 20)
      {
        dropKind = 5;
      }
      else if( (j = j - 20) <= 5)
      {
        dropKind = 0;
      }
      else if( (j = j - 5) <= 75)
      {
        dropKind = 3;
      }
      else
      {
        return;
      }
    }
    Actor        enemy;
    (enemy        = new Actor()).type     = 24;
    enemy.animId  = 14;
    enemy.priority   = 10;
    enemy.dead   = false;
    enemy.anchorX = dropKind;
    enemy.params  = new int[6];
    enemy.params[0] = enemy.anchorX;
    enemy.params[2] = 0;
    enemy.hidden  = false;
    enemy.params[1] = dropKind;
    enemy.typeId   = GameScreen.entityCounter++;
    enemy.posX        = spawnX;
    enemy.posY        = spawnY;
    enemy.jitterX     = GameUtil.random(0, 35);
    enemy.jitterY       = GameUtil.random(0, 35);
    enemy.height     = Math.max(this.height, 0x1E00);
    // The sprite is created only after the position and kind are set, and the drop is linked into
    // list 1 last.
    enemy.spawnSprite();
    enemy.verticalSpeed   = DROP_VERTICAL_SPEED;
    insert(enemy, 1);
  }
}
