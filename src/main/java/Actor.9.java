/** Game actor with position, state machine and animation. */
final class Actor implements GameConstants, Drawable, Renderable {
   /**
    * Only 0 and 1 are used; updateAngle maps 0 to a step of -1 along x and 1 to +1, and
    * hasNearbyEnemy treats 0 as looking toward lower posX.
    */
   int facing = 0;
   int health;
   int maxHealth;
   int state;
   /**
    * Link to the following actor in the same list; every scan walks these links from an actorLists
    * head until it reaches null.
    */
   Actor next;
   /**
    * The static block creates this scratch actor once, so updateAngle can always use it as a point
    * holder without a null check.
    */
   static Actor dummy;
   static {
      dummy = new Actor();
   }
   boolean dead = false;
   boolean hidden = false;
   boolean paused = false;
   boolean dead2 = false;
   int height = 0;
   int verticalSpeed = 0;
   boolean active = false;
   static boolean debugMode = false;
   static int cinematicIndex = 0;
   int type;
   int posX;
   int posY;
   int angle;
   /**
    * Slots used in this class: 0 holds the zone id for type 8 actors, 21 the zone id for type 6
    * actors, 3 the move mode, 8 a phase counter, 2 and 4 health-percent thresholds, 18 a hit count
    * and 26 a patrol speed.
    */
   int[] params;
   int[] bounds;

   public TileAnimator sprite;

   int animIndex = 0;

   int chaseDelay = 0;

   static int aggression;
   private static boolean enraged = false;
   private static int enemyCount = 0;
   //Enemy spritesheet frames
   static AnimationSet[] spriteTable = null;
   //Player spritesheet frames
   static AnimationSet[] altFrameTables = null;

   static int cooldown = 0;
   private static boolean fireHeld;

   /**
    * Seven list heads; all enemy scans here start from index 1.
    */
   static Actor[] actorLists = new Actor[7];

   private boolean active2 = true;
   static boolean initialized;
   private boolean airborne;
   private static boolean hitMarker;
   private static boolean hudDirty;
   private static boolean cancelled;
   private static boolean attacked;
   private static int idleDelay;
   private static int groundLevel;
   private static Actor currentTarget;
   private static boolean stageLocked;
   static boolean flying;
   static int currentScene;
   private static int killTally;
   private static int driftSpeed;
   static boolean alerted;
   private static int stamina;
   private static Actor bossRef;
   private static int homeX;
   private static int homeY;
   private static int airKills;
   static int savedX;
   static int savedY;
   private static int respawnHeight;
   static Actor respawnGround;
   static Actor target;
   private static boolean isFrozen;
   static int attackStep;
   private static int aggressionFloor;
   static int lives;
   private static int fastTimer;
   static boolean cinematicActive;
   private static int lastHitKind;
   private static int frameTick;
   static boolean boss;
   private static int velX;
   private static int velY;
   private int chargeTime;
   private int armor;
   private static int focusTimer;
   static Actor attacker;
   private int prevX;
   private int prevY;
   private static int maxJumps;
   private static int cameraX;
   private static int angle2;
   private static int angleStep;
   private static boolean attackLocked;
   private static Actor lastHitTarget;
   Actor attachedTo;
   private static int actionIndex;
   private static int knockbackSpeed;
   private static int cooldownValue;
   private static boolean comboQueued;
   private static int inputDir;
   private int invulnTimer;
   private int deathAnimTimer;
   private int stunTimer;
   private boolean fleeing;
   private int auxSpeedX;
   private int auxSpeedY;
   private boolean dying;
   private int speedX;
   private int speedY;
   private int moveAmount;
   /**
    * Holds the frameTick of the last hit taken, so applyDamage can tell whether a second hit lands
    * in the same tick.
    */
   private int cooldownTimer;
   private Actor owner2 = null;
   static boolean cutsceneRespawn;
   private static int goblinHitTimes;

   /**
    * Puts dummy 84 units to the side this actor faces, at posY -10240, with the shift by 8
    * matching the positions' fixed-point scale. cameraX then gets the whole-unit distance to that
    * point, and angle2 gets GameUtil.angleOf scaled by -360 and shifted right by 8. angleStep
    * becomes maxJumps scaled by 256 and signed by facing, and attackLocked flips on every call.
    */
   public final void updateAngle() {
       int i = 1;
       if (facing == 0) i = -1;
       dummy.posX = posX + (i * 84 << 8);
       angleStep *= i;
       dummy.posY = -10240;
       cameraX = approxDistance(posX, posY, dummy.posX, dummy.posY) >> 8;
       angle2 = (-360 * GameUtil.angleOf(
               posX - dummy.posX,
               dummy.posY - posY)) >> 8;

       angleStep = (maxJumps << 8) * i;
       attackLocked = !attackLocked;
   }

   private void clearHits() {
       velX = 0;
       velY = 0;
       chargeTime = 0;
       armor = 0;
      // A state 2 actor keeps its vertical speed; all other states stop vertical motion here.
      if (state != 2) verticalSpeed = 0;
   }

   /**
    * Actors with no health left are ignored, so a dead actor never becomes the focus; a valid one
    * holds the focus for 5000 time units.
    */
   private static void setFocus(Actor focus) {
      if (focus.health <= 0) return;
       attacker = focus;
       focusTimer = 5000;
   }

   /**
    * Counts focusTimer down by the frame time and drops the focus once it reaches zero; with a
    * frameTime of 50, a fresh focus lasts 100 calls.
    */
   private static void tickFocus() {
       if (focusTimer <= 0) attacker = null;
       else focusTimer -= GameUtil.frameTime;
   }

   /**
    * Places the player back into the battle area. It resets health and the hit counters, drops any
    * focus, and restores the saved position only outside cutscenes. It then starts either the
    * cutscene respawn state 101 at respawnHeight or the drop-in state 60 from a fixed height.
    */
   private void enterBattleZone() {
       flying = false;
       lives--;

       // The division is integer division, so health rises in steps every 30 ranks: rank 65 gives
       // 65 / 30 = 2 and health 120 + 120 = 240.
       health = 120 + 60 * (GameScreen.levelB / 30);
       clearHits();

       lastHitTarget = null;
       attacker = null;

       facing = 1;

       new StringBuffer().append(GameScreen.currentLevel).append(" Last Battle Zone ").append(GameScreen.lastBattleZone);

       if (!GameScreen.inCinematic) {
           new StringBuffer().append("Setting X to :").append(savedX >> 8);
           posX = savedX;
           posY = savedY;
       }

       // cutsceneRespawn is cleared as soon as it is used, so only the next respawn gets the
       // stored height.
       if (cutsceneRespawn) {
           height = respawnHeight;
           setState2(101);
           cutsceneRespawn = false;
       } else {
           if (GameScreen.inCinematic) height = 102400;
           else height = 61440;
           setState2(60);
       }

       // After a respawn outside a cutscene, the last attacker becomes the chase target and its
       // typeId seeds the delay.
       if (respawnGround != null && !GameScreen.inCinematic) {
           target = respawnGround;
           chaseDelay = respawnGround.typeId;
       }

       fastTimer = 3000;

       GameScreen.alertShown = false;
       GameScreen.alertTimer = 0;
       GameScreen.arrowShown = false;
       GameScreen.arrowTimer = 0;
   }

   /**
    * Runs while this actor's animation is neither 168 nor 169. aggression drains by the frame
    * time, and each finished animation places the actor beside a spawn point and plays a paired
    * animation on both actors. When aggression falls to aggressionFloor, the actor is pulled back
    * near the camera and returns to state 0. If animation 168 or 169 finishes instead, enraged is
    * set, and applyDamage then doubles later damage.
    */
   private void updateSpawnAnim() {
       TileAnimator sprite;
       if ((sprite = this.sprite).sequence != 168 && sprite.sequence != 169) {

          new StringBuffer().append("Anim = ").append(sprite.sequence);
          aggression -= GameUtil.frameTime;

       attackStep = 0;

       boss = true;

       if (this.sprite.isFinished()) {
           int nextAnim = 0;
           Actor newEnemy = GameScreen.spawnPoints[enemyCount % 7];
           Actor self = this;
           Actor other = newEnemy;

           // One unit further down in y than the other actor, at the same height.
           posY = other.posY + 1;
           self.height = other.height;

           //Stand beside the other actor, facing it
           if (self.posX > other.posX) {
               self.facing = 0;
               // The side is kept from the current relative position, so the actor never crosses
               // over the other actor; 8960 is 35 units at the positions' 256 scale.
               self.posX = other.posX + 8960;
           }
           else {
               self.facing = 1;
               self.posX = other.posX - 8960;
           }

           // The other actor's reaction animation depends on its type, and any type not listed
           // plays 55.
           switch (other.type) {
               case 27:
                   other.playAnimationWithFlag(40, 1);
                   break;

               case 31:
                   other.playAnimationWithFlag(1, 1);
                   break;

               case 32:
                   other.playAnimationWithFlag(10, 1);
                   break;

               default:
                   other.playAnimationWithFlag(55, 1);
                   break;
           }

           self.createEffect(0);

           // enemyCount cycles through seven animation pairs, and adding facing picks one of the
           // two ids: enemyCount 3 with facing 1 gives 55.
           switch (enemyCount % 7) {
               case 0:
                   nextAnim = 13 + facing;
                   break;
               case 1:
                   nextAnim = 58 + facing;
                   break;
               case 2:
                   nextAnim = 11 + facing;
                   break;
               case 3:
                   nextAnim = 54 + facing;
                   break;
               case 4:
                   nextAnim = 154 + facing;
                   break;
               case 5:
                   nextAnim = 56 + facing;
                   break;
               case 6:
                   nextAnim = 62 + facing;
                   break;
               default:
                   break;
           }

           // The count is raised after the choice, so the next finished animation uses the next
           // case of the cycle.
           enemyCount++;
           this.sprite.start(nextAnim, 1);
           GameScreen.playSound(16, false);

       }

       // aggression is clamped so that it never stays below aggressionFloor.
       if (aggression <= aggressionFloor) {
           aggression = aggressionFloor;
           GameScreen.playerEntity.posX = 0;
           GameScreen.playerEntity.posY = 0;
           updateTile();
           // angle comes from updateTile; an actor at 15 or less is moved near the camera's left
           // edge, one above 113 near the right edge, and anything between keeps its x.
           if (angle <= 15) {
               posX = GameScreen.camera.posX + 3840;
           } else if (angle > 113) {
               posX = GameScreen.camera.posX + 28928;
           }
           boss = false;
           setState2(0);
       }
       } else if (this.sprite.isFinished()) {
           enraged = true;
           setState2(0);
           return;
       }
   }

   /**
    * Runs outside cutscenes and on any level except levelIds[9]. Any living, visible type 6 actor
    * inside the zone bounds whose params[21] matches the current battle zone resets the timer and
    * ends the check. Otherwise the frame time accumulates, and after more than 1000 the zone's
    * type 6 and type 8 actors are retired by setting their type to -1. The trigger's event is then
    * fired, the trigger is unlinked and the zone id returns to -1.
    */
   private static void updateHitTargets() {
       if (!GameScreen.inCinematic && GameScreen.currentLevel != GameScreen.levelIds[9]) {
           Actor cur = actorLists[1];
           while (cur != null) {
               if (cur != null && cur.type == 6 && !cur.dead && !cur.hidden) {
                   if (cur.posX >= GameScreen.leftLimit && cur.posX <= GameScreen.rightBound) {
                       if (cur.params[21] == GameScreen.battlezoneId) {
                           attackStep = 0;
                           return;
                       }
                   }
               }
               cur = cur.next;
           }

           attackStep += GameUtil.frameTime;
           //Player has stayed away from the battle zone too long
           if (attackStep > 1000) {
               Actor cur2;
               if ((cur2 = GameScreen.battleZone) != null) {
                   Actor cur3 = actorLists[1];
                   while (cur3 != null) {
                       // Type 6 actors carry their zone id in params[21] and type 8 actors in
                       // params[0], so each kind is matched through its own slot.
                       if (cur3 != null && (cur3.type == 6 || cur3.type == 8) && !cur3.dead && !cur3.hidden) {
                           if (cur3.type == 6) {
                               if (cur3.params[21] == GameScreen.battlezoneId) {
                                   cur3.type = -1;
                               }
                           }
                           else {
                               if (cur3.params[0] == GameScreen.battlezoneId) {
                                   cur3.type = -1;
                               }
                           }
                       }
                       cur3 = cur3.next;
                   }
                   // Both -1 and 0xFFFF in params[0] suppress the event.
                   if (cur2.params[0] != -1 && cur2.params[0] != 0xFFFF) {
                       GameScreen.runCommand(100, cur2.params[1], cur2.params[0], -1, -1);
                   }
                   cur2.unlink();
                   // freeRoam ends up false only on level 1.
                   if (GameScreen.currentLevel == 1) GameScreen.freeRoam = false;
                   else GameScreen.freeRoam = true;
               }
               // The timer and zone are reset even when no trigger exists, so the scan starts
               // fresh next time.
               attackStep = 0;
               GameScreen.battleZone = null;
               GameScreen.battlezoneId = -1;
           }
       }
   }

   /**
    * Returns false and snaps back to the last position, with state 5, when findTriggerArea fails.
    * Otherwise it checks the zone edges: a scrolling zone tests posX against zoneLeft, or angle
    * above 127, and a fixed zone tests angle below 5, or posX against zoneRight. During a battle a
    * 256 margin, one whole unit, is added at both edges. A hit moves the actor to a fixed column,
    * turns it and starts walk-in state 92, returning true.
    */
   private boolean clampToBounds() {
       Actor entity = this;
       boolean valid = true;

       if (!findTriggerArea()) {
           entity.posX = entity.prevX;
           entity.posY = entity.prevY;
           entity.clearHits();
           entity.setState(5);
           valid = false;
       }
       //If the player is outside the battle zone, have him walk inside
       if (!valid) return false;

       if ((GameScreen.scrollingZone && posX < GameScreen.leftLimit) || (
               !GameScreen.scrollingZone && angle < 5) || (
                GameScreen.battlezoneId != -1 && posX < (GameScreen.leftLimit + 256))) {
           // Left entry lands 3 units right of the column in levelData[1][12]; if that column is
           // 10, posX becomes 2560 + 768 = 3328.
           posX = (TileAnimator.layerState[1][12] << 8) + 768;
           facing = 0;
           setState2(92);
           return true;
       } else if ((GameScreen.scrollingZone && (angle > 127 || (GameScreen.battlezoneId != -1 &&
                posX > GameScreen.rightBound - 256))) || (
                !GameScreen.scrollingZone && posX > GameScreen.rightBound - 256)) {
           facing = 1;
           // Right entry is 128 columns further, less one unit; with a column of 10 that is 138 *
           // 256 - 256 = 35072.
           posX = (TileAnimator.layerState[1][12] + 128 << 8) - 0x0100;
           setState2(92);
           return true;
       }

       return false;
   }

   /**
    * Used only when hasNearbyEnemy finds nothing close. It searches list 1 for the first living,
    * visible, damageable enemy in front that canMoveTo can reach and that lies within 12288 on x
    * and 10496 on y. A match is stored in bossRef and the actor heads for it in state 108;
    * otherwise state 63 is used directly.
    */
   private void seekTarget() {
       if (!hasNearbyEnemy()) {
           Actor self = this;
           Actor cur = actorLists[1];
           boolean isValid;

           while (true) {
               isValid = false;

               if (cur != null) {
                   if (cur != null && isDamageState(cur.type) && !cur.dead && !cur.hidden && cur.health > 0) {
                       // Skips enemies behind the actor: facing 0 rejects those at a higher posX,
                       // and facing 1 rejects those at the same or a lower posX.
                       if ((!(cur.posX > self.posX) || self.facing != 0)
                               && (!(cur.posX <= self.posX) || self.facing != 1)) {
                           if (self.canMoveTo(cur.posX, cur.posY, false)) {
                               int dx = cur.posX - self.posX >= 0 ? cur.posX - self.posX : -(cur.posX - self.posX);
                               int dy = cur.posY - self.posY >= 0 ? cur.posY - self.posY : -(cur.posY - self.posY);
                               if (dx <= 12288 && dy <= 10496) {
                                   bossRef = cur;
                                   isValid = true;
                               }
                           }
                       }
                   }

                   // Advances only on a miss, so the loop ends either at a match with isValid true
                   // or at the list's end with it false.
                   if (!isValid) {
                       cur = cur.next;
                       continue;
                   }
               }
               break;
           }
           //if enemy was found
           if (isValid) {
               // The goal point stops 24 units short of the enemy on the near side: an enemy to
               // the right gives -24, placing the goal to its left.
               int offsetX = bossRef.posX > posX ? -24 : 24;
               homeX = bossRef.posX + (offsetX << 8);
               homeY = bossRef.posY;
               setState2(108);
           } else setState2(63);
       } else setState2(63);
   }

/**
 * Uses the same living, visible, damageable and in-front tests as seekTarget, in a smaller box of
 * 8192 by 2816 and with no reachability check. It returns true at the first actor that fits.
 */
private boolean hasNearbyEnemy() {
   Actor cursor = actorLists[1];

   while (cursor != null) {
       if (cursor != null && isDamageState(cursor.type) && !cursor.dead && !cursor.hidden && cursor.health > 0) {
           if ((cursor.posX > posX && facing == 0) || (cursor.posX <= posX && facing == 1))
               ;
           else {
               int dx = cursor.posX - posX < 0 ? -(cursor.posX - posX) : cursor.posX - posX;
               int dy = cursor.posY - posY < 0 ? -(cursor.posY - posY) : cursor.posY - posY;
               if (dx <= 8192 && dy <= 2816) return true;
           }
       }

       cursor = cursor.next;
   }
   return false;
}

   /**
    * Samples the keys every call but acts only when attack is true. Key pairs map to inputDir, and
    * a pair read later in the method overrides an earlier one in the same call. Key 3 gives 2 when
    * facing is 1 and 4 when facing is 0, and key 4 gives the reverse, so 2 and 4 are relative to
    * the facing.
    */
   private void handleInput(boolean attack) {
       TileAnimator sprite;
       // Arms a cooldown of 5 on frame 4 of the animation, but only if none is already running.
       if ((sprite = this.sprite).frame == 4
               && cooldown == 0) {
           cooldown = 5;
       }

       if (GameUtil.wasKeyPressed(5) || GameUtil.wasKeyPressed(11)) {
           // comboQueued stays set across calls until a combo step consumes it.
           comboQueued = true;
       }
       if (GameUtil.wasKeyPressed(1) || GameUtil.wasKeyPressed(8)) {
           inputDir = 1;
       }
       if (GameUtil.wasKeyPressed(3) || GameUtil.wasKeyPressed(10)) {
           inputDir = (facing == 1) ? 2 : 4;
       }
       if (GameUtil.wasKeyPressed(4) || GameUtil.wasKeyPressed(12)) {
           inputDir = (facing == 1) ? 4 : 2;
       }
       if (GameUtil.wasKeyPressed(2) || GameUtil.wasKeyPressed(14)) {
           inputDir = 3;
       }

       if (attack) {
           if (state == 108) height = 0;

           // Until attacked is set, the action ends in state 0 after a 500 idle delay.
           if (!attacked) {
                idleDelay = 500;
                setState2(0);
           } else if (inputDir != 0) {
               if (inputDir == 1) {
                   updateThreat();
                   setState2(67);
               } else if (inputDir == 2) {
                   updateThreat();
                   setState2(68);
               } else if (inputDir == 3) {
                   updateThreat();
                   setState2(69);
               } else if (inputDir == 4) {
                   updateThreat();
                   setState2(70);
               } else if (comboQueued) {
                   comboQueued = false;
                   updateThreat();
                   // With no enemy close, the attack turns into state 33 and lowers stamina by 5;
                   // otherwise the combo advances.
                   if (!hasNearbyEnemy()) {
                       stamina -= 5;
                       setState2(33);
                   } else {
              //Advance the attack combo
              switch (state) {
                  // The combo cycles 63 or 108, then 64, 65, 104 and back to 63, and any other
                  // state leaves it unchanged.
                  case 63:
                  case 108:
                      setState2(64);
                      break;

                  case 64:
                      setState2(65);
                      break;

                  case 65:
                      setState2(104);
                      break;

                  case 104:
                      setState2(63);
                      break;

                  default:
                      break;
              }
                   }
               } else {
                   updateThreat();
                   setState2(0);
               }
           }
           // Setting -1 rather than 0 means the next attack call with no new key still enters the
           // branch above and ends in state 0, unless an attack is queued.
           inputDir = -1;
       }
   }

/**
 * The player's states 104 and 111 make every hit heavy whatever the kind; otherwise only kinds 12
 * to 15 are heavy.
 */
static private boolean isHeavyHit(int type) {
   if (GameScreen.playerEntity.state == 104 || GameScreen.playerEntity.state == 111) {
        return true;
   }

   switch (type) {
       case 12:
       case 13:
       case 14:
       case 15:
           return true;

       default:
           return false;
   }
}

   /**
    * Doubles the damage when enraged, unless it is -1; when not enraged, the player's state 111
    * sets it to 100. Actors of type 27 take the first path, which pushes the player away, scales
    * the damage down and moves through hit phases. All other types take the default path, which
    * handles death, launch and stun reactions.
    */
   private void applyDamage(int damage, int type) {
       if (enraged && damage != -1) {
           damage <<= 1;
       }
         else if (GameScreen.playerEntity.state == 111) damage = 100;
       switch (this.type) {
           case 27: {
               Actor enemy = this;
               Actor player = GameScreen.playerEntity;
               enemy.updateTile();

               pushPlayer: {
               // The push runs only while updateTile leaves angle between 0 and 128; pushDist is
               // in whole units, and driftSpeed gets ±10 pointing away from the enemy in the
               // listed states.
               if (enemy.angle >= 0 && enemy.angle <= 128) {
                   int pushDist;
                   switch (enemy.type) {
                       case 18:
                           pushDist = 55;
                           if (enemy.state == 71 || enemy.state == 6 || enemy.state == 44 || enemy.state == 40) {
                               if (player.posX < enemy.posX) {
                                   driftSpeed = -10;
                               } else {
                                   driftSpeed = 10;
                               }
                           }
                           break;
                       case 25:
                           pushDist = 45;
                           break;
                       case 27:
                           pushDist = 55;
                           if (enemy.state == 71 || enemy.state == 60 || enemy.state == 57 ||
                                   enemy.state == 65 || enemy.state == 66 || enemy.state == 67 ||
                                   enemy.state == 66 || enemy.state == 83) {
                               if (player.posX < enemy.posX) {
                                   driftSpeed = -10;
                               } else {
                                   driftSpeed = 10;
                               }
                           }
                           break;

                       case 28:
                           pushDist = 35;
                           if (enemy.state == 71 || enemy.state == 103 || enemy.state == 65 || enemy.state == 79) {
                               if (player.posX < enemy.posX) {
                                   driftSpeed = -10;
                               } else {
                                   driftSpeed = 10;
                               }
                           }
                           break;

                       case 30:
                           pushDist = 45;
                           break;

                       case 32:
                           pushDist = 40;
                           break;

                       case 33:
                           pushDist = 35;
                           break;

                       default:
                           break pushPlayer;
                   }
                   // The player is first moved one unit below the enemy on y, then pushDist units
                   // to their own side on x, and each move happens only if canMoveTo allows it.
                   int newY = enemy.posY + 256;
                   if (player.canMoveTo(player.posX, newY, false)) {
                       player.posY = newY;
                   }
                   int newX = enemy.posX + (player.posX < enemy.posX ? -(pushDist << 8) : pushDist << 8);
                   if (player.canMoveTo(newX, player.posY, false)) {
                       player.posX = newX;
                       player.updateTile();
                   //If player is going off-screen to the left side
                       if (player.angle <= 0) {
                           //send him to the right side
                           player.posX = GameScreen.camera.posX + (0xF00);
                       //If player is going off-screen to the right side
                       } else if (player.angle > 128) {
                           //send him to the other side
                           player.posX = GameScreen.camera.posX + (0x7100);
                       }
                   }
               }
               }

               //This actor takes only part of the damage
            if (GameScreen.currentLevel == 7) {
               // Integer percentages: a damage of 50 becomes 13 on level 7 and 15 elsewhere.
               damage = 26 * damage / 100;
           } else {
               damage = 30 * damage / 100;
           }

           // Since && binds tighter than ||, the first group is the full state test or boss;
           // health falls only on the first hit in a tick outside the listed states, and only
           // while goblinHitTimes is at most 1, with boss overriding both.
           if ((enemy.cooldownTimer != frameTick && enemy.state != 2 && enemy.state != 65 &&
                   enemy.state != 102 && enemy.state != 71 && enemy.state != 87 && enemy.state != 88
                   && enemy.state != 115 && enemy.state != 70 && enemy.state != 57
                 && enemy.state != 67 && enemy.state != 121 && enemy.state != 122
                   && enemy.state != 60 && enemy.state != 83 && enemy.state != 59 && enemy.state != 64
                   || boss) && (goblinHitTimes <= 1 || boss)) {
               enemy.health -= damage;

               //Spawn pot effect
               if (GameScreen.playerEntity.health <= 25) {
                   enemy.spawnEnemy(5, enemy.posX, enemy.posY);
               }
           }

           // The hit effect plays once per tick even when no health was removed.
           if (enemy.cooldownTimer != frameTick)
               enemy.createEffect(cooldownValue);

           if (enemy.health <= 0) {
               enemy.setAiState(3);
           } else if (enemy.cooldownTimer != frameTick && enemy.state != 2 && enemy.state != 65 &&
                   enemy.state != 102 && enemy.state != 71 && enemy.state != 87 && enemy.state != 88
                   && enemy.state != 115 && enemy.state != 70 && enemy.state != 57
                   && enemy.state != 67 && enemy.state != 121 && enemy.state != 122
                   && enemy.state != 60 && enemy.state != 83 && enemy.state != 59 && enemy.state != 64
                   || boss)
           {

               // Only light hits, lastHitKind 0, on an actor with no running death timer count
               // toward goblinHitTimes.
               if (enemy.deathAnimTimer <= 0 && lastHitKind == 0)
                   goblinHitTimes++;

              new StringBuffer().append("goblinHitTimes = ").append(goblinHitTimes);
           if (goblinHitTimes <= 1 &&
                   !isHeavyHit(lastHitKind) && !boss) {

               //Goblin steps back
               enemy.setAiState(2);
               // params[8] is the phase: phase 0 compares against params[2], and phase 1 against
               // params[4]. With maxHealth 400 and health 150 the percentage is 37, so a threshold
               // of 40 starts state 87 and moves to phase 1.
               switch (enemy.params[8]) {
                   case 0:
                       if (100 * enemy.health / enemy.maxHealth < enemy.params[2]) {
                           //Next boss animation!
                           enemy.setAiState(87);
                           enemy.params[8]++;
                       }
                       break;

                   case 1:
                       if (100 * enemy.health / enemy.maxHealth < enemy.params[4]) {
                           //Next boss animation!
                           enemy.setAiState(87);
                           enemy.params[8]++;
                       }
                       break;

                   default:
                       break;
               }
           } else {
               //Throw goblin in the air
               enemy.setAiState(115);
           }

           } else if (enemy.state == 57 || enemy.state == 0) {
               enemy.setAiState(71);
           }

           // Recording the tick makes further hits in this same tick skip the health loss and the
           // effect.
           enemy.cooldownTimer = frameTick;
           return;
           }

       default:
           // Parsed as (no positive body box and not boss) or dead; a dead actor always returns
           // here, even for boss.
           if (!hasPositiveArea(getBodyBox()) && !boss || dead) {
               return;
           }

           //An actor in states 2, 78 or 32 is hit only once per attack
           if (state != 2 && state != 78 && state != 32 || cooldownTimer != frameTick ||
                   GameScreen.playerEntity.state == 111 || boss) {

               cooldownTimer = frameTick;

               //If actor is not dying or respawning
               if (state != 3
                   && state != 21
                   && state != 4
                   && state != 9
                   && state != 36
                   && state != 19
                   && state != 20
                   && state != 61
                   && state != 62
                   && state != 71
                   && state != 108
                   && (state != 109 || boss)
                   && state != 113) {

               // A hit on an actor in state 110, 111 or 112 drops the player out of state 109.
               if ((state == 111 || state == 112 || state == 110)
                       && GameScreen.playerEntity.state == 109) GameScreen.playerEntity.setState2(0);

               params[18]++;

               health -= damage;

               createEffect(0);

               if (GameScreen.playerEntity.state == 84) {
                   isFrozen = true;
                   updateThreat();
               }

               // Heavy hits on actors whose params[23] is 26 to 28 spawn actor 13 above them when
               // GameUtil.random(0, 2) returns 0. Adding 3 takes animIndex to 3 or more, which
               // closes this branch on later hits.
               if ((params[23] == 26 || params[23] == 27 ||
                       params[23] == 28) && isHeavyHit(lastHitKind) && animIndex < 3 &&
                       GameUtil.random(0, 2) == 0) {
                spawn(13, posX, posY - 20480);
                   animIndex += 3;
               }

               //If player is jumping
               if (state != 16 && state != 17) {

               // The actor that is currentTarget is never handled as killed here, even at zero
               // health.
               if (health <= 0 && currentTarget != this) {
                   killTally++;
                   if (height > 0) {
                       setState3(35);
                       if (type != 59) {
                           type = 105;
                       }
                   }
                   // With params[17] set and params[2] not 3 or 4, the death goes through state
                   // 21; all other deaths go through state 3 with a knockback.
                   if (params[17] != 0 && params[2] != 3 && params[2] != 4) {
                       // If the player is in state 68 and this actor is behind the player, it
                       // takes the player's facing; otherwise it faces the opposite way.
                       if (GameScreen.playerEntity.state == 68 && ((posX < GameScreen.playerEntity.posX && GameScreen.playerEntity.facing == 1) || (posX > GameScreen.playerEntity.posX && GameScreen.playerEntity.facing == 0))) {
                           facing = (GameScreen.playerEntity.facing == 1) ? 1 : 0;
                       } else {
                           facing = (GameScreen.playerEntity.facing == 1) ? 0 : 1;
                       }
                       setState3(21);
                   }
                   else {
                       if (params[14] != -1) {
                           params[14] = -1;
                       }
                       dying = true;
                       if (GameScreen.playerEntity.state == 68 && ((posX < GameScreen.playerEntity.posX && GameScreen.playerEntity.facing == 1) || (posX > GameScreen.playerEntity.posX && GameScreen.playerEntity.facing == 0))) {
                           facing = (GameScreen.playerEntity.facing == 1) ? 1 : 0;
                       } else {
                           facing = (GameScreen.playerEntity.facing == 1) ? 0 : 1;
                       }

                       if (type != 88 && type != 57) {
                           fleeing = true;
                           auxSpeedX = 0;
                           if (GameUtil.random(0, 100) < 100) {
                               spawnWaveEnemies(GameUtil.random(1, 4), false);
                           }
                           auxSpeedY = 0;
                           // The vertical offset from the player sets auxSpeedY: under 256 apart
                           // gives 0, below -1280 gives -16, and -1280 to -256 gives -7. Over 1280
                           // gives 7, and 256 to 1280 gives 16, so an offset of -2000 gives -16
                           // and one of 500 gives 16.
                           if ((posY - GameScreen.playerEntity.posY < 0 ? -(posY - GameScreen.playerEntity.posY) : posY - GameScreen.playerEntity.posY) >= 256) {
                               if (posY - GameScreen.playerEntity.posY < -1280) {
                                   auxSpeedY = -16;
                               } else if (posY - GameScreen.playerEntity.posY < 0) {
                                   auxSpeedY = -7;
                               } else if (posY - GameScreen.playerEntity.posY > 1280) {
                                   auxSpeedY = 7;
                               } else {
                                   auxSpeedY = 16;
                               }
                           }
                           playAnimation(61);
                       } else {
                           // Types 88 and 57 use their own animation and take actionIndex as
                           // knockback, with no wave spawn.
                           fleeing = false;
                           playAnimation(type);
                           auxSpeedX = actionIndex;
                           auxSpeedY = 0;
                       }

                       verticalSpeed = knockbackSpeed << 8;
                       setState3(3);
                   }
                   GameScreen.killCount++;

                   // A kill counts as an air kill when the player is above groundLevel at the
                   // time.
                   if (GameScreen.playerEntity.height > groundLevel) {
                       airKills++;
                       new StringBuffer().append("Air killed = ").append(airKills);
                   }
                   new StringBuffer().append("Killed :").append(GameScreen.killCount);
                   GameScreen.onEnemyKilled();
                   createEffect(cooldownValue);
                   // Returning here keeps the non-fatal reactions below from also running on the
                   // killed actor.
                   return;
               }

                   // Non-fatal reactions depend on height and type: airborne actors enter 35,
                   // types 59 and 86 enter 9, 88 enters 36, and 30 is removed at once.
                   if (height > 0) {
                       setState3(35);
                   } else if (type != 59 && type != 86) {
                       if (type == 88) {
                           setState3(36);
                       } else if (type == 30) {
                           setState3(19);
                           health = 0;
                           unlink();
                       } else {
                           dying = true;
                           if (attachedTo != null) {
                               if (type == 55) {
                                    setState3(78);
                               } else {
                                   playAnimation(type);
                               }
                           } else if (findInLayer(params[24], 4).params[13] > 0 && state != 29) {
                               // A damage of exactly 1 lowers health but starts no reaction and
                               // leaves stunTimer alone.
                               if (damage != 1) {
                                   // stunTimer is set to 1000 after each such hit, so a grounded
                                   // actor hit again while it is positive and below half health is
                                   // stunned for 1500 with its motion zeroed.
                                   if (stunTimer > 0 && (health * 100 / maxHealth) < 50 && type != 57 && height <= 0) {
                                       setStateWithTimer(32, 1500);
                                       speedY = 0;
                                       speedX = 0;
                                       moveAmount = 0;
                                   } else {
                                       setState3(2);
                                       playAnimation(type);
                                   }
                                   stunTimer = 1000;
                               }
                           } else {
                               setStateWithTimer(29, 3000);
                               invulnTimer = 0;
                           }
                       }
                   } else {
                       setState3(9);
                       dying = true;
                       playAnimation(type);
                   }
                   createEffect(cooldownValue);
                   verticalSpeed = knockbackSpeed << 8;
                   // A grounded actor sent upward has its height pinned at 0 before the vertical
                   // speed applies.
                   if (height <= 0 && verticalSpeed > 0) {
                       height = 0;
                   }
               }
               return;
               }
               return;
           }
           return;
       }
   }

   /**
    * Modes 2 and 3 also turn the actor, 2 to facing 0 and 3 to facing 1, while modes 0 and 1 keep
    * the current facing.
    */
   private void setMoveMode(int i) {
       if (i == 3) facing = 1;
       if (i == 2) facing = 0;
      params[3] = i;
   }

   /**
    * Chooses the velocity and animation from the move mode. Modes 0 and 1 walk along y at
    * params[26]. Otherwise an actor that has walked past the player turns back toward them, and
    * any other walks forward on x. The step is only tested with canMoveTo, and a blocked step
    * hands control to pickBehavior.
    */
   private void patrol() {
       int rand;
       if (params[3] == 0) {
           rand = 4;
           speedY = -params[26];
           speedX = 0;
       } else if (params[3] == 1) {
           rand = 5;
           speedY = params[26];
           speedX = 0;
       } else if (facing == 1 && posX > GameScreen.playerEntity.posX) {
           setMoveMode(2);
           rand = 9;
           speedX = -params[26];
           speedY = 0;
       } else if (facing == 0 && posX < GameScreen.playerEntity.posX) {
           setMoveMode(3);
           rand = 9;
           speedX = params[26];
           speedY = 0;
       } else {
           rand = 7;
           speedX = params[26] * ((facing == 0) ? -1 : 1);
           speedY = 0;
       }

       // State 76 replaces whichever animation was chosen with 113.
       if (state == 76) rand = 113;

       // Speeds are scaled by frameTime and shifted right by 10: a speed of 512 with a frameTime
       // of 40 tests a step of 20.
       if (!canMoveTo(posX + (speedX * GameUtil.frameTime >> 10), posY + (speedY * GameUtil.frameTime >> 10), false)) {
           pickBehavior();
       }

       //Play animation
       playAnimationWithFlag(rand, -1);
   }

}
