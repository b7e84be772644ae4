/**
 * Holds one game object, linked into per-category lists through next, and runs its state machine.
 * setState2 switches state, picks a facing-adjusted animation and loads attack figures from a row
 * of GameScreen.particleTable into class-wide fields. queueState and applyState sit in front of
 * setState2: they defer a change into pendingOrder unless the current state is 0, 22 or 82, and
 * they derive velocity from the direction tables. seekPickup and isEnemyNear walk actorLists[1] to
 * choose between grabbing a type-13 object, throwing a held one, attacking or calling seekTarget.
 * canMoveTo decides whether a position is passable and records for the player why a move was
 * refused. Most of the mutable fields are static, so every Actor instance shares them.
 */
final class Actor implements GameConstants, Drawable, Renderable {
   /**
    * Link to the following actor in the same list; the scans in seekPickup, isEnemyNear and
    * canMoveTo follow this chain until null.
    */
   Actor next;
   /**
    * Either 0 or 1. It is added to a base animation id, so each pair of ids holds both directions,
    * and facing 1 makes the signed speeds and offsets in setState2 positive.
    */
   int facing = 0;
   int type;
   int health;
   int posX;
   int posY;
   int state;
   int flags;
   /**
    * Per-actor settings read by index: canMoveTo reads entries 0, 7, 11 and 12 of blocking actors,
    * and seekPickup uses entry 0 as the base animation of a picked-up object.
    */
   int[] params;
   int typeId;
   boolean dead = false;
   boolean hidden = false;
   boolean paused = false;
   boolean dead2 = false;
   int height = 0;
   int verticalSpeed = 0;
   /**
    * The object currently held; seekPickup sets it and tests it to choose between picking up and
    * throwing.
    */
   Actor attachedTo;
   public TileAnimator sprite;
   int cooldown3;
   boolean active = false;
   static boolean debugMode = false;
   static int cinematicIndex = 0;
   private static boolean canJump = false;
   static AnimationSet[] spriteTable = null;
   /**
    * Heads of seven linked lists; every scan in this code starts at index 1.
    */
   static Actor[] actorLists = new Actor[7];
   private boolean active2 = true;
   static boolean initialized;
   static boolean bossActive;
   private static boolean alerted;
   static boolean cinematicActive;
   /**
    * canMoveTo reuses animTick and animFrame as the last queried x and y, and a repeated query for
    * the same point returns true at once without running the checks again.
    */
   private int animTick = 0;
   private int animFrame = 0;
   static boolean attackEnabled;
   static Actor dummy = new Actor();
   /**
    * Read as {left, top, right, bottom} by canMoveTo, both for battle-zone limits and for blocking
    * actors that have no polygon.
    */
   int[] bounds;
   /**
    * Polygon that canMoveTo tests when another actor's params[11] names this one through findById.
    */
   private int[] polygon;
   private boolean toggled = false;
   static int aggression;
   private static int[] sharedBuffer = null;
   static int sharedCounter = 0;
   private static boolean fireHeld;
   private static int levelIndex;
   /**
    * Why the player's last move was refused in canMoveTo: 0 for map tiles, 1 for a camera edge, 2
    * for a blocking actor, whose typeId then goes to collisionIndex.
    */
   private static int collisionType;
   private static int collisionIndex;
   private static boolean specialActive;
   private static boolean cancelled;
   private static boolean attacked;
   private static int groundLevel;
   private static int stamina;
   private static int lockedLane;
   private static int bonusTimer;
   private static boolean dashing;
   private static int cooldown2;
   private static boolean isFrozen;
   private static int coinCount;
   private static int fastTimer;
   /**
    * State waiting to be entered, stored by queueState when the current state cannot be
    * interrupted; -1 means nothing is waiting.
    */
   private static int pendingOrder;
   private static int lastHitKind;
   private static int bulletCount;
   private static int fireCooldown;
   private static int chargeLevel;
   private static int lastComboIndex;
   private static int attackId;
   private static int velX;
   private static int velY;
   private int chargeTime;
   private int armor;
   private static int[] hitTable;
   private static boolean canAct;
   static int gameMode;
   private static int gearIndex;
   private static int comboIndex;
   private static int actionIndex;
   private static int knockbackSpeed;
   private static int damage;
   private static int poisonLevel;
   private static int cooldownValue;
   /**
    * Per-direction multipliers indexed by bulletCount and fireCooldown in applyState.
    */
   private static int[] dirX;
   private static int[] dirY;
   private static int inputDir;
   private int phaseCounter;

   /**
    * Enters newState and applies that state's side effects. A case that sets comboIndex makes the
    * code after the switch load attack figures from that row of GameScreen.particleTable. Velocity is
    * cleared unless the state is in the moving list further down. The chosen animation then plays
    * once when playOnce is set and loops otherwise; animId -1 leaves the sprite unchanged.
    */
   final void setState2(int newState) {
      boolean playOnce = false;
      // Captured before state is overwritten, so case 0 can test whether the previous state was
      // 33.
      lastHitKind = state;
      state = newState;
      int animId = -1;
      // Reset here so the table load after the switch runs only for cases that name a combo row.
      comboIndex = -1;
      // Most cases leave through break selectAnimation and skip the shared block at the end of
      // this label; the plain breaks in states 33 and 94 run it.
      selectAnimation: {
         switch(newState) {
         case 0:
            if (lastHitKind == 33) {
               animId = 160 + facing;
            } else {
               animId = 1 + facing;
            }
            inputDir = -1;
            break selectAnimation;
         case 1:
            animId = 5 + facing;
            break selectAnimation;
         case 2:
            if (GameScreen.currentLevel == 7) {
               animId = 189 + facing;
            } else {
               animId = 106 + facing;
            }
            playOnce = true;
            break selectAnimation;
         case 4:
            if (bossActive) {
               playOnce = true;
               animId = 128 + facing;
               // A boss-active entry gets cooldown 400 and clears bossActive, so the next entry
               // into state 4 takes the 999999 path.
               cooldown3 = 400;
               bossActive = false;
               break selectAnimation;
            }
            animId = 108 + facing;
            playOnce = true;
            cooldown3 = 999999;
            break selectAnimation;
         case 5:
            GameScreen.cameraY = 0;
            fireHeld = true;
            GameScreen.playSound(18, false);
            velY = 0;
            canJump = true;
            verticalSpeed = GameConstants.JUMP_SPEED;
            // Raises height to at least the jump minimum above groundLevel and never lowers a
            // height that is already above it.
            this.height = Math.max(this.height, GameConstants.JUMP_MIN_HEIGHT + groundLevel);
            animId = 139 + facing;
            playOnce = true;
            break selectAnimation;
         case 7:
            animId = 28 + facing;
            playOnce = true;
            break selectAnimation;
         case 8:
            animId = 30 + facing;
            playOnce = false;
            break selectAnimation;
         case 11:
            animId = 146 + facing;
            break selectAnimation;
         case 12:
            animId = 23 + facing;
            playOnce = true;
            comboIndex = 6;
            break selectAnimation;
         case 13:
            animId = 40 + facing;
            playOnce = true;
            break selectAnimation;
         case 14:
            animId = 51 + facing;
            playOnce = true;
            break selectAnimation;
         case 15:
            animId = 43 + facing;
            playOnce = true;
            break selectAnimation;
         case 17:
            animId = 114 + facing;
            playOnce = true;
            break selectAnimation;
         case 33:
            // Alternates the base between 162 and 158 on each entry into state 33, starting with
            // 162 while lockedLane holds any other value; lockedLane keeps the last base used.
            if (lockedLane == 162) {
               lockedLane = 158;
               animId = 158 + facing;
               break;
            }
            lockedLane = 162;
            animId = 162 + facing;
            break;
         case 35:
            animId = 110 + facing;
            playOnce = true;
            break selectAnimation;
         case 36:
            animId = 119 + facing;
            playOnce = true;
            break selectAnimation;
         case 59:
            animId = 148 + facing;
            playOnce = true;
            break selectAnimation;
         case 60:
            if (this.height > GameConstants.HIGH_FALL_HEIGHT) {
               animId = 96 + facing;
               break selectAnimation;
            }
            animId = 143 + facing;
            break selectAnimation;
         case 61:
            animId = 98 + facing;
            playOnce = true;
            break selectAnimation;
         case 62:
            new StringBuffer().append("DoubleJump  :Speed").append(this.chargeTime);
            GameScreen.playSound(18, false);
            animId = 89 + facing;
            playOnce = true;
            if (GameScreen.isBonusLevel()) {
               canAct = true;
               // Forces the magnitude to at least 150 and gives it the sign of facing: a
               // chargeTime of 90 with facing 0 becomes -150.
               this.chargeTime = Math.max(this.chargeTime, 150) * (facing == 1 ? 1 : -1);
            }
            break selectAnimation;
         case 63:
            attacked = false;
            animId = 9 + facing;
            playOnce = true;
            comboIndex = 0;
            break selectAnimation;
         case 64:
            animId = 11 + facing;
            playOnce = true;
            comboIndex = 1;
            break selectAnimation;
         case 65:
            animId = 13 + facing;
            playOnce = true;
            comboIndex = 2;
            break selectAnimation;
         case 66:
            animId = 62 + facing;
            playOnce = true;
            comboIndex = 16;
            break selectAnimation;
         case 67:
            animId = 54 + facing;
            playOnce = true;
            comboIndex = 12;
            break selectAnimation;
         case 68:
            animId = 56 + facing;
            playOnce = true;
            comboIndex = 13;
            break selectAnimation;
         case 69:
            animId = 58 + facing;
            playOnce = true;
            comboIndex = 14;
            break selectAnimation;
         case 70:
            animId = 60 + facing;
            playOnce = true;
            comboIndex = 15;
            break selectAnimation;
         case 71:
            animId = 83 + facing;
            playOnce = true;
            comboIndex = 24;
            break selectAnimation;
         case 72:
            animId = 85 + facing;
            playOnce = true;
            comboIndex = 25;
            break selectAnimation;
         case 73:
            animId = 87 + facing;
            playOnce = true;
            comboIndex = 26;
            break selectAnimation;
         case 75:
            animId = 34 + facing;
            comboIndex = 8;
            playOnce = true;
            break selectAnimation;
         case 76:
            animId = 36 + facing;
            comboIndex = 9;
            playOnce = true;
            break selectAnimation;
         case 77:
            animId = 32 + facing;
            comboIndex = 7;
            playOnce = true;
            break selectAnimation;
         case 78:
            animId = 38 + facing;
            playOnce = true;
            break selectAnimation;
         case 79:
            animId = 40 + facing;
            playOnce = true;
            break selectAnimation;
         case 81:
            animId = 114 + facing;
            playOnce = true;
            break selectAnimation;
         case 83:
            animId = 43 + facing;
            playOnce = true;
            break selectAnimation;
         case 84:
            specialActive = false;
            cancelled = false;
            cooldown2 = 600;
            bonusTimer = 0;
            // A running fastTimer picks the 92 animation pair instead of 65.
            if (fastTimer > 0) {
               animId = 92 + facing;
            } else {
               animId = 65 + facing;
            }
            gameMode = 0;
            // Allocated only on the first entry; later entries keep the existing array.
            if (hitTable == null) {
               hitTable = new int[4];
            }
            // Flips on every entry into state 84.
            dashing = !dashing;
            damage = 25;
            playOnce = true;
            verticalSpeed = 0;
            canAct = true;
            canJump = true;
            GameScreen.playSound(17, false);
            // A random multiple of 1000 with no combo part added, unlike the combo branch below.
            attackId = 1000 * GameUtil.random(0, 100);
            break selectAnimation;
         case 85:
            GameScreen.playSound(18, false);
            animId = 71 + facing;
            playOnce = true;
            comboIndex = 19;
            break selectAnimation;
         case 86:
            animId = 71 + facing;
            comboIndex = 19;
            break selectAnimation;
         case 87:
            animId = 73 + facing;
            playOnce = true;
            break selectAnimation;
         case 88:
            animId = 75 + facing;
            playOnce = true;
            comboIndex = 20;
            break selectAnimation;
         case 89:
            if (GameScreen.isBonusLevel()) {
               canJump = true;
            }
            GameScreen.playSound(18, false);
            animId = 67 + facing;
            playOnce = true;
            comboIndex = 18;
            // Taken from row 18 before facing is flipped. The animation above uses the old facing,
            // while the combo figures loaded after the switch are signed with the new one.
            verticalSpeed = GameScreen.particleTable[comboIndex][1] << 8;
            facing = facing == 1 ? 0 : 1;
            canAct = false;
            break selectAnimation;
         case 90:
            animId = 17 + facing;
            playOnce = true;
            break selectAnimation;
         case 92:
            animId = 132 + facing;
            playOnce = true;
            alerted = false;
            break selectAnimation;
         case 93:
            cooldown3 = 3000;
            animId = 21 + facing;
            playOnce = true;
            GameScreen.playSound(28, false);
            break selectAnimation;
         case 94:
            break;
         case 95:
            animId = 79 + facing;
            playOnce = true;
            break selectAnimation;
         case 96:
            animId = 81 + facing;
            playOnce = true;
            break selectAnimation;
         case 98:
            // Below 1000 no animation is chosen, so the sprite keeps its current one. Otherwise
            // the excess becomes coinCount, e.g. 1003 gives 3.
            if (aggression >= 1000) {
               playOnce = true;
               animId = 168 + facing;
               coinCount = aggression - 1000;
            }
            clearHits();
            break selectAnimation;
         case 99:
            animId = 126 + facing;
            break selectAnimation;
         case 100:
            animId = 67 + facing;
            playOnce = true;
            break selectAnimation;
         case 101:
            levelIndex = 0;
            animId = 145;
            playOnce = true;
            verticalSpeed = 0;
            break selectAnimation;
         case 102:
            animId = 128 + facing;
            break selectAnimation;
         case 103:
            animId = 154 + facing;
            playOnce = true;
            comboIndex = 29;
            break selectAnimation;
         case 104:
            animId = 154 + facing;
            playOnce = true;
            comboIndex = 29;
            break selectAnimation;
         case 105:
            animId = 54 + facing;
            playOnce = true;
            break selectAnimation;
         case 106:
            animId = 121;
            cooldown3 = 3000;
            playOnce = true;
            break selectAnimation;
         case 107:
            GameScreen.cameraY = 0;
            verticalSpeed = 5000;
            velY = 0;
            // Sign follows facing: 3800 when facing 1, -3800 when facing 0.
            velX = 3800 * (facing == 1 ? 1 : -1);
            animId = 89 + facing;
            playOnce = true;
            if (!GameScreen.isBonusLevel()) {
               canAct = false;
               cancelled = true;
            }
            if (attachedTo != null && (attachedTo.state == 2 || GameScreen.playerEntity.attachedTo.state == 1)) {
               // Pushes the held object 8960 in x against the facing direction.
               attachedTo.posX += facing == 1 ? -8960 : 8960;
            }
            break selectAnimation;
         case 108:
            verticalSpeed = GameConstants.REBOUND_SPEED;
            animId = 87 + facing;
            comboIndex = 0;
            playOnce = true;
            break selectAnimation;
         case 110:
            fireHeld = true;
            GameScreen.playSound(18, false);
            velY = 0;
            canJump = true;
            verticalSpeed = GameConstants.LONG_JUMP_SPEED;
            this.height = Math.max(this.height, GameConstants.JUMP_MIN_HEIGHT + groundLevel);
            animId = 139 + facing;
            playOnce = true;
            // The state field keeps 110; only the checks after the switch see 5.
            newState = 5;
            if (GameScreen.playerEntity.attachedTo != null && (GameScreen.playerEntity.attachedTo.state == 2 || GameScreen.playerEntity.attachedTo.state == 1)) {
            }
            break selectAnimation;
         case 111:
            animId = 0;
            playOnce = true;
            comboIndex = 0;
            break selectAnimation;
         case 112:
            animId = 0;
            playOnce = true;
            break selectAnimation;
         case 113:
            animId = 0;
            phaseCounter = 0;
            playOnce = true;
            break selectAnimation;
         default:
            break selectAnimation;
         }

         // only states 33 and 94 reach this point
         if (newState == 94) {
            // The switch sets no animation for state 94, so its base 77 is chosen here; state 33
            // keeps the base picked above.
            animId = 77 + facing;
         }
         playOnce = true;
         actionIndex = 0;
         knockbackSpeed = 0;
         GameScreen.playSound(17, false);
         // Both states then load row 21 through the combo block below.
         comboIndex = 21;
      }

      if (comboIndex != -1) {
         // Column 0 is doubled and then halved, so the result is the table value signed by facing:
         // 12 with facing 0 gives -24 >> 1 = -12.
         this.chargeTime = 2 * GameScreen.particleTable[comboIndex][0] * (facing == 1 ? 1 : -1) >> 1;
         this.armor = GameScreen.particleTable[comboIndex][1] << 8;
         // Doubled and signed: a value of 5 with facing 1 gives 10.
         actionIndex = 2 * GameScreen.particleTable[comboIndex][2] * (facing == 1 ? 1 : -1);
         knockbackSpeed = GameScreen.particleTable[comboIndex][3];
         damage = GameScreen.particleTable[comboIndex][4];
         // A cinematic replaces the table damage with 100 before the scaling below.
         if (cinematicActive) {
            damage = 100;
         }

         // Bands of GameScreen.scrollA scale damage with truncating integer division: above 89 by 160%,
         // 60 to 89 by 140%, 30 to 59 by 120%, otherwise unchanged. For example, 25 at scrollA 65
         // becomes 35.
         if (GameScreen.scrollA > 89) {
            damage = damage * 160 / 100;
         } else if (GameScreen.scrollA > 59) {
            damage = damage * 140 / 100;
         } else if (GameScreen.scrollA > 29) {
            damage = damage * 120 / 100;
         }

         poisonLevel = GameScreen.particleTable[comboIndex][5];
         cooldownValue = GameScreen.particleTable[comboIndex][7];
         // Reduced by column 9 but never below 0: 5 minus 8 gives 0.
         stamina = Math.max(0, stamina - GameScreen.particleTable[comboIndex][9]);
         isFrozen = false;
         // The low part is the combo row and the high part a random multiple of 1000, e.g. row 13
         // and random 42 give 42013. The parts do not overlap because the rows used here are at
         // most 29.
         attackId = (lastComboIndex = comboIndex) + 1000 * GameUtil.random(0, 100);
      }

      // Only the listed states keep their velocity; any other state starts with both components at
      // zero unless its case set motion itself.
      if (newState != 1 && newState != 11 && newState != 59 && newState != 103 && newState != 19 && newState != 80 && newState != 81 && newState != 110 && newState != 5 && newState != 60 && newState != 107 && newState != 108) {
         velX = 0;
         velY = 0;
      }

      if (animId != -1) {
         if (playOnce) {
            this.sprite.start(animId, 1);
            return;
         }
         this.sprite.start(animId, -1);
      }

   }

   /**
    * Enters nextState at once only from states 0, 22 or 82 and then clears pendingOrder. From any
    * other state it only stores nextState in pendingOrder and leaves the current state as it is.
    */
   private void queueState(int nextState) {
      if (state != 0 && state != 22 && state != 82) {
         pendingOrder = nextState;
         return;
      }
      this.setState2(nextState);
      pendingOrder = -1;

   }

   /**
    * Sets facing from direction, enters newState and sets velocity from the direction tables.
    * State 11 moves at 1536, every other state at 1280. When fireCooldown holds a second direction
    * (not -1), both parts are scaled by 71%, e.g. 1536 * 71 / 100 = 1090; 0.71 is close to 1/√2,
    * so two perpendicular unit parts add up to about the straight speed.
    */
   private void applyState(int direction, int newState) {
      this.setCharacter(direction);
      this.setState2(newState);
      chargeLevel = direction;
      // Because setState2 has just set state to newState, this enters it a second time only when
      // newState is 0, 22 or 82; any other newState is stored in pendingOrder.
      this.queueState(newState);
      int speed = newState == 11 ? 1536 : 1280;
      int diagonalSpeed = 0;
      if (fireCooldown != -1) {
         diagonalSpeed = speed = speed * 71 / 100;
      }

      velX = dirX[bulletCount] * speed;
      velY = dirY[bulletCount] * speed;
      if (fireCooldown != -1) {
         velX += dirX[fireCooldown] * diagonalSpeed;
         velY += dirY[fireCooldown] * diagonalSpeed;
      }

   }

   /**
    * Finds the closest type-13 object that is neither dead nor hidden and overlaps this actor's
    * hit box while height is at most 0. The object must be in state 0 or showing animation 28. If
    * such an object exists and nothing is held, it is picked up. Otherwise a held object leads to
    * state 15, an enemy found by isEnemyNear leads to state 12, and failing both, seekTarget runs.
    */
   private void seekPickup() {
      Actor nearest = null;
      int nearestDist = 0;
      Actor candidate = actorLists[1];

      while (candidate != null) {
         boolean reachable = false;
         if (candidate != null && candidate.type == 13 && !candidate.dead && !candidate.hidden) {
            if ((candidate.state == 0 || candidate.sprite.sequence == 28) && rectsOverlap(this.getHitBox(), candidate.getBodyBox()) && this.height <= 0) {
               reachable = true;
            }

            if (reachable) {
               int dx = this.posX - candidate.posX;
               int dy = this.posY - candidate.posY;
               // Squared distance ranks candidates without a square root; the strict comparison
               // keeps the first one found when distances tie.
               int dist = dx * dx + dy * dy;
               if (nearest == null || dist < nearestDist) {
                  nearest = candidate;
                  nearestDist = dist;
               }
            }
         }

         candidate = candidate.next;
      }

      if (nearest != null) {
         switch (nearest.type) {
            case 13:
               if (this.attachedTo == null) {
                  new StringBuffer().append("Rhino Tutorial: ").append(false).append(" slammedCount: ").append(0);
                  new StringBuffer().append("Picked up object ").append(nearest.typeId);
                  this.attachedTo = nearest;
                  this.setState2(13);
                  this.attachedTo.setState(1);
                  // The object shows its own params[0] + 1 animation once, is raised to 11008
                  // above groundLevel and placed at the carrier's position, 3072 lower in x when
                  // facing 0.
                  this.attachedTo.sprite.start(this.attachedTo.params[0] + 1, 1);
                  this.attachedTo.height = 11008 + groundLevel;
                  this.attachedTo.posX = this.posX - (this.facing == 0 ? 3072 : 0);
                  this.attachedTo.posY = this.posY;
                  return;
               }
               break;
            default:
               break;
         }
      }

      if (this.attachedTo != null) {
         // Cleared before entering state 15 while holding an object.
         lastComboIndex = -1;
         this.setState2(15);
         return;
      }
      if (isEnemyNear()) {
         this.setState2(12);
         return;
      }
      this.seekTarget();
   }

   /**
    * A candidate is a type-6 actor that is not dead, has health above 0, is within 1536 in y and
    * 2560 in x, and is not in state 2, 3, 4 or 9. A candidate with a larger posX while facing 1,
    * or a smaller one while facing 0, makes the method return false at once, even after an earlier
    * match. Any other candidate, including one level in x, sets the result to true.
    */
   private boolean isEnemyNear() {
      boolean found = false;
      Actor enemy = actorLists[1];

      while (enemy != null) {
         if (enemy.type == 6 && !enemy.dead && enemy.health > 0) {
            if ((this.posY - enemy.posY < 0 ? -(this.posY - enemy.posY) : this.posY - enemy.posY) <= 1536
                  && (this.posX - enemy.posX < 0 ? -(this.posX - enemy.posX) : this.posX - enemy.posX) <= 2560
                  && enemy.state != 2 && enemy.state != 9 && enemy.state != 3 && enemy.state != 4) {
               if (this.facing == 1 && this.posX < enemy.posX || this.facing == 0 && this.posX > enemy.posX) {
                  return false;
               }
               found = true;
            }
         }
         enemy = enemy.next;
      }
      return found;

   }

   /**
    * Checks whether x, y may be occupied, in the units of posX and posY; tile queries use the
    * values shifted right by 8. Checks run in order and the first refusal wins: map tiles, camera
    * edges, the map's y range, the battle-zone box, then blocking actors. For the player, a
    * refusal by tiles, a camera edge or an actor is recorded in collisionType.
    */
   private boolean canMoveTo(int x, int y, boolean includeBarriers) {
      if (this.animTick == x && this.animFrame == y) {
         return true;
      }
      this.animTick = x;
      this.animFrame = y;
      int currentTile;
      // The tile checks are skipped only for the player when attackEnabled is set or the state is
      // 101.
      if (!attackEnabled && state != 101 || this != GameScreen.playerEntity) {
         // On the ground the tile must be free and not solid. In the air only freeness counts, and
         // on encounter stages that check is skipped too.
         if (this.height <= groundLevel && (!GameScreen.isBlocked(x >> 8, y >> 8) || GameScreen.isClimbable(x >> 8, y >> 8))) {
            if (this == GameScreen.playerEntity) {
               collisionType = 0;
            }
            return false;
         }

         if (this.height > groundLevel && !GameScreen.isBlocked(x >> 8, y >> 8) && !GameScreen.isBonusLevel()) {
            if (this == GameScreen.playerEntity) {
               collisionType = 0;
            }

            return false;
         }
      }

      // Only type 5 is held back: past cameraMinXLimit when GameScreen.followsLeft is set, past
      // cameraMaxX otherwise.
      if (x < GameScreen.leftLimit && GameScreen.followsLeft || x > GameScreen.rightBound && !GameScreen.followsLeft) {
         if (this.type == 5) {
            if (this == GameScreen.playerEntity) {
               collisionType = 1;
            }

            return false;
         }
      }

      if (y < 0) {
         return false;
      }
      // Map height comes from layerInfo[1][3] shifted by 3 and then by 8; a value of 40 gives 40 *
      // 8 * 256 = 81920, and y at or past it is refused.
      currentTile = TileAnimator.layerState[1][3];
      currentTile <<= 3;
      currentTile <<= 8;
      if (y >= currentTile) {
         return false;
      }
      if (GameScreen.battlezoneId != -1 && this.type == 5) {
         Actor battleZone = GameScreen.battleZone;
         if (battleZone != null) {
            // Keeps 1792 of clearance from the zone's left and right edges, while top and bottom
            // are checked at the point itself.
            if (x - 1792 < battleZone.bounds[0]) {
               return false;
            }
            if (y < battleZone.bounds[1]) {
               return false;
            }
            if (x + 1792 > battleZone.bounds[2]) {
               return false;
            }
            if (y > battleZone.bounds[3]) {
               return false;
            }

            if (x < GameScreen.camera.posX || x > GameScreen.camera.posX + 32768) {
               if (this.type == 6 && this.state == 2) {
                  return false;
               }
            }
         }
      }


      Actor actor = actorLists[1];

      while (actor != null) {
         // Only active type-4 actors are tested as blockers.
         if (!actor.active2) {
            actor = actor.next;
            continue;
         }
         if (actor.type != 4) {
            actor = actor.next;
            continue;
         }
         // A params[0] of 0 always blocks. A value of 12 blocks type 6 only when includeBarriers
         // is set. A value of 13 blocks types 5 and 6 while params[7] << 8 exceeds this actor's
         // height plus 25. Any other value never blocks.
         if (actor.params[0] != 0) {
            if (actor.params[0] == 12 && includeBarriers && this.type == 6 || (actor.params[0] == 13 && (this.type == 6 || this.type == 5) && (actor.params[7] << 8) > (this.height + 25))) {
            } else {
               actor = actor.next;
               continue;
            }
         }
         // Only actors with flag 0x1000 set can block.
         if ((actor.flags & 0x1000) == 0) {
            actor = actor.next;
            continue;
         }
         // A positive params[11] names another actor whose footprint polygon is tested; otherwise
         // the blocker's own bounds are used.
         if (actor.params[11] > 0) {
            int[] shape = findById(actor.params[11]).polygon;

            if (isPointInPolygon(x, y, shape)) {
               // When params[12] is 1 an airborne actor may pass, and this true result ends the
               // whole scan, so blockers later in the list are not checked.
               if (actor.params[12] == 1 && this.height > groundLevel) {
                  return true;
               }
               if (this == GameScreen.playerEntity) {
                  collisionType = 2;
                  collisionIndex = actor.typeId;
               }

               return false;
            }
         } else {
            if (pointInRect(x, y, actor.bounds)) {
               if (actor.params[12] == 1 && this.height > groundLevel) {
                  return true;
               }
               if (this == GameScreen.playerEntity) {
                  collisionType = 2;
                  collisionIndex = actor.typeId;
               }
               return false;
            }
         }

         actor = actor.next;
      }
      return true;
   }

   /**
    * Stores direction in bulletCount for applyState. Direction 3 sets facing 1 and direction 2
    * sets facing 0, each also setting gearIndex to 600; any other direction keeps the current
    * facing.
    */
   private void setCharacter(int direction) {
      bulletCount = direction;
      if (direction == 3) {
         this.facing = 1;
         gearIndex = 600;
      }

      if (bulletCount == 2) {
         this.facing = 0;
         gearIndex = 600;
      }

   }
}
