/**
 * Runs a per-frame state machine for enemy actors that sit in singly linked lists, along with the
 * shared static state those enemies read and write. updateAI is the per-update entry point. It
 * first looks up cachedPlayer and cachedPlayerY by the keys in params[23] and params[24]. It then
 * applies speeds scaled by GameUtil.frameTime / 1024 and counts cooldown3 down, and once the
 * cooldown runs out in an idle or moving state it calls pickBehavior. pickBehavior rolls a range
 * band into params[20], and chooseMove turns that band plus a weighted roll into a state through
 * setState3. Because both methods read cachedPlayer.params, they rely on updateAI having filled
 * those caches first. Removal is signalled by setting type to -1 or -2, and static fields such as
 * nearbyCount, chainCount, currentTarget and attacker are shared by every actor.
 */
final class Actor implements GameConstants, Drawable, Renderable {
    /**
     * 角色朝向，1 表示朝左
     */
    int facing = 0;

    /**
     * 生命值，最大生命值
     */
    int health;
    /**
     * Compared against health in updateAI: only an actor whose health differs from this value runs
     * the check that can move it to state 86.
     */
    int maxHealth;

    int state;                  // 当前 AI/行为状态机状态

    /**
     * Scratch counter shared by all actors; pickBehavior resets it to zero and recounts it on
     * every call, so it only holds meaning right after that loop.
     */
    private static int nearbyCount;

    /**
     * 链表中的下一个节点
     */
    Actor next;

    static Actor dummy = new Actor();

    /**
     * pickBehavior tests it against 174 to force the close-range band on one level.
     */
    int typeId;               // 类型编号

    // 角色状态字段
    boolean dead = false;
    /**
     * Scans over actorLists[1] skip hidden actors when applying area damage in state 9.
     */
    boolean hidden = false;
    boolean paused = false;
    boolean dead2 = false;

    // 跳跃/飞行
    int height = 0;             // 离地高度
    int verticalSpeed = 0;      // 垂直速度（正=上升）

    boolean active = false;

    static int spawnCounter = 0;

    /**
     * updateAI writes -1 or -2 here to mark the actor for removal; scans treat 6 as a same-kind
     * enemy and 19 as a zone whose bounds gate state 86, and setStateWithTimer acts only on type
     * 6.
     */
    int type;                 // 角色类型

    /**
     * 角色位置
     */
    int posX;                   // 世界坐标 X
    int posY;                   // 世界坐标 Y

    /**
     * In state 5, values above 108 or below 20 change whether the actor keeps closing in
     * horizontally.
     */
    int angle;
    /**
     * Read by the battle-zone block, where it is compared with the Y position saved at the start
     * of the update.
     */
    int baseY;

    /**
     * Indexes used here: 7 hit damage, 9 reload for 15, 10 horizontal margin, 11 spacing, 15
     * update countdown, 20 range band (0 to 2), 23 and 24 lookup keys, 25 combo step, 26 movement
     * speed.
     */
    int[] params;               // 参数
    /**
     * Only bounds[0] and bounds[2] are read, as the left and right X extent of type-19 actors.
     */
    int[] bounds;               // 包围盒
    public TileAnimator sprite;    //动画对象

    static int activeEnemyCount;
    private static boolean[] triggeredFlags = null;
    static boolean[] spawnedFlags = null;

    static int cinematicIndex = 0;

    // 某些类型角色的数组
    static Actor[] actorLists = new Actor[7];

    static boolean bossFight;
    private boolean airborne;
    private static boolean aiDisabled;
    private static int groundLevel;
    /**
     * While this equals the updating actor, updateAI locks its height to the player's until height
     * drops to groundLevel, then clears it.
     */
    private static Actor currentTarget;
    private static boolean isFrozen;
    static int aggression;
    private static boolean deathFlag;
    static boolean freezeEnemies;
    private static boolean spawnLocked;
    static Actor target;
    private static boolean comboActive;
    private static boolean slowMotion;
    private static boolean shakeActive;
    static boolean levelCleared;
    /**
     * Each removal adds 10, and any result of zero or more is clamped to 0, so a negative chain
     * moves toward zero: -25 becomes -15, and -5 becomes 0.
     */
    private static int chainCount;
    static boolean playerHidden;
    private static boolean introPlayed;
    /**
     * Cleared when the actor it refers to finishes state 4, so it never outlives that actor.
     */
    static Actor attacker;
    private static Actor lastTarget;
    /**
     * Used as moveAmount while drifting in states 2 and 36.
     */
    private static int driftSpeed;

    /**
     * Read only as a selector in states 73 and 74; only the value 2 does anything there.
     */
    private int invulnTimer;
    /**
     * State 4 waits until this has counted down to zero or below before the actor is removed.
     */
    private int deathAnimTimer;
    private boolean dashing;
    private int stunTimer;
    /**
     * When set, the dying state moves the actor 48 units per second-scale step in its facing
     * direction.
     */
    private boolean fleeing;
    private int auxSpeedX;
    /**
     * Added to posY in the final collision-checked move, after a shift by 8 like moveAmount.
     */
    private int auxSpeedY;
    /**
     * Reset to false at the start of every updateAI and set true by state changes that play a
     * landing, hit or death animation.
     */
    private boolean dying;
    /**
     * speedX and speedY are applied before the state switch and have no collision
     * rollback of their own, apart from the battle-zone block.
     */
    private int speedX;
    private int speedY;
    /**
     * Zeroed each update before the switch, so a state must set it every update to keep moving;
     * applied at the end with collision rollback.
     */
    private int moveAmount;
    /**
     * Set by setStateWithTimer; when cooldown3 runs out outside the idle states it is cleared, and
     * animFinished is cancelled for that update.
     */
    private boolean isPinned;
    private int phaseCounter;
    /**
     * Shared 6000 timeout for states 2, 9 and 36, so whichever of those states is active reuses
     * the same accumulator.
     */
    private int wanderTimer;
    /**
     * Counted down by GameUtil.frameTime; while it is positive, updateAI does not call pickBehavior.
     */
    int cooldown3;
    private boolean grounded;
    /**
     * Found lazily through findInLayer; its params supply the roll weights in pickBehavior and
     * chooseMove, while cachedPlayerY.params[7] supplies the default cooldown.
     */
    private Actor cachedPlayer = null;
    private Actor cachedPlayerY = null;
    /**
     * Counts landed hits; on the third one it resets, and cooldown4 makes the actor retreat.
     */
    private int attackCount = 0;
    /**
     * Counts updates, not time: for 4 calls of updateAI the actor moves away from the player in
     * state 1.
     */
    private int cooldown4 = 0;
    private boolean grounded2 = false;
    static boolean allowRespawn;

    // -------------------------------------------------------------------------
    // Enemy ground behaviour
    // -------------------------------------------------------------------------
    private void pickBehavior() {
        // Airborne actors go to state 35, which waits for height to reach 0 before choosing
        // anything.
        if (height > 0) {
            setState3(35);
            return;
        }

        int cooldownBase = cachedPlayerY.params[7];
        int roll = GameUtil.random(0, 100);
        // Builds cumulative thresholds from three weights; for weights 30, 30 and 20 they are 30,
        // 60 and 80. A roll of 45 picks band 1 with a 5000 cooldown, while a roll of 90 leaves the
        // band unchanged and uses cooldownBase.
        int w0 = cachedPlayer.params[0];
        int w0Plus1 = w0 + cachedPlayer.params[1];
        int w0Plus1Plus2 = w0Plus1 + cachedPlayer.params[2];

        // Dogpile check: if 2+ same-type enemies are close, back off
        nearbyCount = 0;
        for (Actor a = actorLists[1]; a != null; a = a.next) {
            if (a.type == 6 && a != this && !a.dead && a.health > 0) {
                if (Math.abs(a.posX - GameScreen.playerEntity.posX) < 19200) {
                    if (Math.abs(a.posY - GameScreen.playerEntity.posY) < 19200) {
                        nearbyCount++;
                    }
                }
            }
        }
        // With two or more such actors nearby, the roll is ignored: the actor idles for 2000 and
        // params[20] keeps its old band.
        if (nearbyCount >= 2) {
            setState3(0);
            cooldown3 = 2000;
        } else {
            if (roll < w0) {
                params[20] = 0;
                cooldown3 = 5000;
            } else if (roll < w0Plus1) {
                params[20] = 1;
                cooldown3 = 5000;
            } else if (roll < w0Plus1Plus2) {
                params[20] = 2;
                cooldown3 = 5000;
            } else {
                cooldown3 = cooldownBase;
            }
        }

        if (GameScreen.currentLevel == GameScreen.levelIds[7] && typeId == 174) {
            params[20] = 0;
            cooldown3 = 5000;
        }

        // pickBehavior and chooseMove can call each other, so a roll that breaks out of chooseMove
        // leads to another pickBehavior and a fresh roll.
        if (isPlayerInRange()) {
            chooseMove();
        } else {
            setState3(1);
        }
    }

    private void chooseMove() {
        if (height > 0) {
            setState3(35);
            return;
        }
        // Non-positive health is raised to 1, so the health < 0 check in state 0 does not fire for
        // this actor afterward.
        if (health <= 0) {
            health = 1;
        }

        int roll = GameUtil.random(0, 100);
        cooldown3 = cachedPlayerY.params[7];
        // Each band tests its own cumulative weights from cachedPlayer.params; a roll in an attack
        // slot sets the combo start in params[25] and enters state 5.
        switch (params[20]) {
            case 0: {
                int w0 = 0 + cachedPlayer.params[3];
                if (roll < w0) {
                    params[25] = 0;
                    setState3(5);
                    return;
                }
                int w1 = w0 + cachedPlayer.params[4];
                if (roll < w1) {
                    params[25] = 3;
                    setState3(5);
                    return;
                }
                int w2 = w1 + cachedPlayer.params[5];
                if (roll < w2) {
                    params[25] = 7;
                    setState3(5);
                    return;
                }
                int w3 = w2 + cachedPlayer.params[6];
                // For weights 20, 20, 10, 10, 10 and params[15] of 10, the thresholds are 20, 40,
                // 50, 60 and 70. Rolls from 50 to 69 return with no change, 70 to 79 break to a
                // new pickBehavior, and 80 or more idle in state 0.
                if (roll >= w3) {
                    int w4 = w3 + cachedPlayer.params[7];
                    if (roll >= w4) {
                        if (roll >= w4 + cachedPlayer.params[15]) {
                            setState3(0);
                            return;
                        }
                        break;
                    }
                }
                return;
            }
            case 1: {
                // Band 1 leaves params[25] unchanged, so state 5 goes on with whatever combo step
                // is already stored.
                int w0 = 0 + cachedPlayer.params[10];
                if (roll < w0) {
                    setState3(5);
                    return;
                }
                int w1 = w0 + cachedPlayer.params[11];
                int w2 = w1 + cachedPlayer.params[12];
                if (roll < w2) {
                    if (params[23] == 26) {
                        setState3(5);
                        return;
                    }
                    setState3(5);
                    return;
                }
                if (roll >= w2 + cachedPlayer.params[15]) {
                    setState3(0);
                    return;
                }
                break;
            }
            case 2: {
                int w0 = 0 + cachedPlayer.params[13];
                if (roll < w0) {
                    setState3(5);
                    return;
                }
                int w1 = w0 + cachedPlayer.params[14];
                if (roll >= w1) {
                    if (roll >= w1 + cachedPlayer.params[15]) {
                        setState3(0);
                        return;
                    }
                    break;
                }
                return;
            }
            default:
                break;
        }
        pickBehavior();
    }

    private void updateAI() {

    	// While cooldown4 lasts, the actor moves away from the player each update: when the player
    	// is to its right the speed is negative, so it moves left.
    	if (cooldown4 > 0) {

    		cooldown4--;

    		// Back away from the player
    		int dir;
            if (posX < GameScreen.playerEntity.posX) {
                dir = 2;
                speedX = -params[26];
            } else {
                dir = 3;
                speedX = params[26];
            }
            setMoveMode(dir);

            setState3(1);

    	}
    	else if ((GameScreen.playerEntity.state == 61
                || GameScreen.playerEntity.state == 2
                || GameScreen.playerEntity.state == 35
                || GameScreen.playerEntity.state == 36) && health > 0) {
            cooldown3 = 800;
            setState3(46);
        }
    	// A dead actor is removed at once in state 4 or on level 7; otherwise removal waits for
    	// the death animation states.
    	if (health <= 0) {
            if (state == 4) {
                type = -1;
            }
        }

    	if (health <= 0) {
            if (GameScreen.currentLevel == 7) {
                type = -1;
            }
        }

    	// 首次更新时按参数查找并缓存
        if (cachedPlayer == null) {

            cachedPlayer = Actor.findInLayer(params[23], 4);

        }

        if (cachedPlayerY == null) {

            cachedPlayerY = Actor.findInLayer(params[24], 4);

        }

        grounded2 = !grounded2;
        dying = false;
        if (stunTimer > 0) {
            stunTimer -= GameUtil.frameTime;
        }

        // The position and ground test are taken before any speed is applied, so the battle-zone
        // block can roll back each axis on its own.
        int savedX = posX;
        int savedY = posY;
        boolean isOnSolidGround = canMoveTo(posX, posY, false);

        // Sampled before the states run; some states replace it with the checkOffscreen result.
        boolean animFinished = sprite.isFinished();

        // For speedX 512 and frameTime 50, the step is 512 * 50 >> 10 = 25.
        posX += (speedX * GameUtil.frameTime) >> 10;
        posY += (speedY * GameUtil.frameTime) >> 10;
        moveAmount = 0;

        // The cooldown only counts down; once it runs out, a new behaviour is picked only in
        // states 28, 1, 37, 18, 5 and 0.
        if (cooldown3 > 0) {
            cooldown3 -= GameUtil.frameTime;
        } else if (state == 28 || state == 1 || state == 37
				|| state == 18 || state == 5 || state == 0) {

			pickBehavior();
		} else if (isPinned) {
			isPinned = false;
			animFinished = false;
		}

        // Enforce battle zone position limits
        if (isOnSolidGround && state != 20) {
            if (state != 3 && state != 61 && state != 62) {
                if (GameScreen.battlezoneId != -1) {
                    if (posX > GameScreen.leftLimit && posX < GameScreen.rightBound) {
                        if (!canMoveTo(posX, posY, false)) {
                            // If the X move is blocked even at the old Y, the actor is nudged down
                            // 512 when that spot is free and it has no vertical knock, and its X
                            // is restored.
                            if (!canMoveTo(posX, savedY, false)) {
                                if (speedY == 0) {
                                    if (canMoveTo(savedX, posY + 512, false)) {
                                        posY += 512;
                                    }
                                }
                                posX = savedX;
                            }
                            if (!canMoveTo(savedX, posY, false)) {
                                posY = savedY;
                            }
                            if (posX == savedX && baseY == savedY) {
                                if (params[20] != params[20]) {
                                    params[20] = 0;
                                    chooseMove();
                                    cooldown3 = 3000;
                                }
                            }
                        }
                    }
                }
            }
        }

        // Enter state 86 unless a type-19 actor covering the check position is not airborne
        if (state != 86) {
            boolean enterDash = false;
            if (isOnScreen()) {
                if (isInPlayMode()) {
                    if (health != maxHealth) {

                    	int checkX;

                    	if (target == null) {

                    		checkX = posX;

                    	}else {

                    		int targetY = target.posY;

                    		// Projects a check column from the vertical distance to target; with a
                    		// scroll direction of 1 and target.posY - posY = 1000, checkX = posX -
                    		// 1000.
                    		checkX = posX - getScrollDirection() * (targetY - posY);

                    	}

                    	// Defaults to entering state 86; only the first type-19 actor whose X
                    	// extent holds checkX is examined, and it blocks the change only if it is
                    	// not airborne.
                    	enterDash = true;
                    	for (Actor obj3 = actorLists[1]; obj3 != null; obj3 = obj3.next) {
                            if (obj3.type != 19) {
                                continue;
                            }
                            if (checkX < obj3.bounds[0] || checkX > obj3.bounds[2]) {
                                continue;
                            }
                            if (!obj3.airborne) {
                                enterDash = false;
                            }
                            break;
                        }

                    }
                }
            }
            if (enterDash) setState3(86);
        }

        switch (state) {
            case 0:
                // A strict test: health of exactly 0 does not start dying from this state.
                if (health < 0) {
                    dying = true;
                    updateBattlezones();
                    setState3(4);
                }
                if (height > 0) {
                    setState3(35);
                }
                break;
            case 1:
            case 71:

            	// States 1 and 71 chase until isPlayerInRange holds, then choose a move right
            	// away.
            	checkOffscreen(false);
                if (!isPlayerInRange()) {
                    chasePlayer();
                } else {
                    chooseMove();
                }
                break;

            case 2: {
                // Drifting ends when checkOffscreen reports true or after 6000; an airborne actor
                // picks a new behaviour instead.
                boolean flag = checkOffscreen(animFinished);
                wanderTimer += GameUtil.frameTime;
                if (flag || wanderTimer > 6000) {
                    wanderTimer = 0;
                    if (height > 0) {
                        setState3(35);
                    } else {
                        setState3(0);
                        cooldown3 = 1000;
                    }
                } else {
                    if (isAirborne()) {
                        pickBehavior();
                    }
                    moveAmount = driftSpeed;
                }
                break;
            }

            // State 21 folds the offscreen result into animFinished and then shares state 3's
            // logic, which always sends it on to state 4 because of the state == 21 test.
            case 21:
                animFinished = checkOffscreen(animFinished);
                // fall through
            case 3:
                // Actors keyed 26, 27 or 28 skip the death animation; their speeds are cleared and
                // they go to state 108.
                if (params[23] == 26
                        || params[23] == 27
                        || params[23] == 28) {
                    clearSpeeds();
                    phaseCounter = 0;
                    setState3(108);
                    break;
                } else {
                    int deadAnim = sprite.sequence;
                    // An actor not in one of the listed dying animations is forced into animation
                    // 61 before the movement rules below run.
                    boolean isDeadConditional = deadAnim != 57 && deadAnim != 58
                            && deadAnim != 59 && deadAnim != 60 && deadAnim != 61
                            && deadAnim != 62 && deadAnim != 63 && deadAnim != 64
                            && deadAnim != 88 && deadAnim != 89 && deadAnim != 90
                            && deadAnim != 91 && deadAnim != 107 && deadAnim != 108
                            && deadAnim != 137 && deadAnim != 138 && deadAnim != 145
                            && deadAnim != 146;
                    if (isDeadConditional) {
                        new StringBuffer().append("DYING ENEMY NOT IN VALID DYING ANIMATION!!! ")
                                .append(sprite.sequence);
                        moveAmount = 0;
                        dying = true;
                        playAnimation(61);// 播放死亡
                    }
                    deadAnim = sprite.sequence;
                    // Animations 137 and 138 hold the actor still; otherwise fleeing pushes it 48
                    // units, or auxSpeedX moves it during frames 0 to 6.
                    if (deadAnim == 137 || deadAnim == 138) {
                        moveAmount = 0;
                    } else if (fleeing) {
                        moveAmount = ((facing == 1) ? -1 : 1) * 48;
                    } else if (sprite.frame < 7) {
                        moveAmount = auxSpeedX;
                    }
                    if (animFinished || state == 21) {
                        updateBattlezones();
                        setState3(4);
                    }
                }
                break;

            case 4:
                // Removal waits for both the animation and deathAnimTimer; the timer keeps counting
                // down every update until then.
                if (animFinished && deathAnimTimer <= 0) {
                    chainCount += 10;
                    if (chainCount >= 0) {
                        chainCount = 0;
                    }
                    if (this == attacker) {
                        attacker = null;
                    }
                    type = -1;
                }
                deathAnimTimer -= GameUtil.frameTime;
                break;

            case 5: {
                checkOffscreen(false);

                // params[15] is an update countdown: starting at 3, the actor waits two updates
                // and moves on the third, and starting at 0 it moves at once.
                if (params[15] > 0) {
                    params[15]--;
                    if (params[15] > 0) {
                        break;
                    }
                }

                // dirX 2 means left and 3 means right; dirY 0 means up and 1 means down, aimed at
                // 2816 above the player's Y with a 1536 dead zone.
                int dirX = -1;
                int dirY = -1;
                if (posX + params[10] >= GameScreen.playerEntity.posX && angle <= 108) {
                    if (posX - params[10] > GameScreen.playerEntity.posX || angle < 20) {
                        dirX = 2;
                    }
                } else {
                    dirX = 3;
                }
                if (posY - (GameScreen.playerEntity.posY - 2816) >= 1536) {
                    dirY = 0;
                } else if (GameScreen.playerEntity.posY - 2816 - posY >= 1536) {
                    dirY = 1;
                }

                // Facing is set toward the player before any axis is chosen.
                if (posX < GameScreen.playerEntity.posX) {
                    setMoveMode(3);
                } else {
                    setMoveMode(2);
                }

                // Each chosen axis is probed one frame ahead at params[26]; a blocked axis is
                // dropped to -1.
                if (dirX == 3) {
                    int timeDelta = GameUtil.frameTime;
                    if (!canMoveTo(posX + (params[26] * timeDelta >> 10), posY, false)) {

                        dirX = -1;

                    }
                } else if (dirX == 2) {
                    int timeDelta = GameUtil.frameTime;
                    if (!canMoveTo(posX - (params[26] * timeDelta >> 10), posY, false)) {
                        dirX = -1;
                    }
                }

                if (dirY == 0) {
                    int timeDelta = GameUtil.frameTime;
                    if (!canMoveTo(posX, posY - (params[26] * timeDelta >> 10), false)) {
                        dirY = -1;
                    }
                } else if (dirY == 1) {
                    int timeDelta = GameUtil.frameTime;
                    if (!canMoveTo(posX, posY + (params[26] * timeDelta >> 10), false)) {
                        dirY = -1;
                    }
                }

                // With no axis left to move on, the actor counts as in position and idles, which
                // lets the check below start the attack.
                if (dirX == -1 && dirY == -1) {
                    grounded = true;
                    idleAnimation();
                } else {
                    grounded = false;
                    // A combo at step 1 or 2 that still has to move gives up and picks a fresh
                    // behaviour.
                    if (params[25] == 1 || params[25] == 2) {
                        params[25] = -1;
                        pickBehavior();
                        break;
                    }
                    // When both axes are usable, a random pick chooses between them, and only 1
                    // prefers X.
                    int pick = GameUtil.random(0, 2);
                    if (pick == 1) {
                        if (dirX == -1) {
                            setMoveMode(dirY);
                        } else {
                            setMoveMode(dirX);
                        }
                    } else if (dirY != -1) {
                        setMoveMode(dirY);
                    } else {
                        setMoveMode(dirX);
                    }
                    patrol();
                }

                // The attack animation comes from the combo step: 0 plays 20, 1 plays 22, and 2 or
                // 3 play 28 or 24 depending on params[23].
                if (isAirborne() && grounded) {
                    setState3(6);
                    dying = true;
                    switch (params[25]) {
                        case 0:
                            playAnimation(20);
                            break;
                        case 1:
                            playAnimation(22);
                            break;
                        case 2:
                        case 3:
                            if (params[23] == 23) {
                                playAnimation(28);
                            } else {
                                playAnimation(24);
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;
            }

            case 6: {
                // The attack is abandoned for state 1 if the player is beyond 15360, the cooldown
                // has run out, or the sprite is in animation 1 or 2.
                if (approxDistance(posX, posY, GameScreen.playerEntity.posX, GameScreen.playerEntity.posY) > 15360
                        || cooldown3 <= 0
                        || sprite.sequence == 1
                        || sprite.sequence == 2) {
                    cooldown3 = 1000;
                    setState3(1);
                }

                animFinished = checkOffscreen(animFinished);
                // Frame 0 never hits. Every later update with overlap and vertical closeness
                // counts as a hit, and steps 2 and 3 deal double params[7] with knockback.
                if (0 != sprite.frame) {
                    int[] myHitbox = getTouchBox();
                    int[] playerHitbox = GameScreen.playerEntity.getBodyBox();
                    if (rectsOverlap(myHitbox, playerHitbox) && isNearPlayerY()) {
                        boolean knockback;
                        switch (params[25]) {
                            case 2:
                            case 3:
                                knockback = true;
                                break;
                            default:
                                knockback = false;
                                break;
                        }
                        applyHit(params[7]
                                        * ((params[25] != 2
                                                && params[25] != 3)
                                                        ? 1
                                                        : 2),
                                20 * ((facing == 1) ? 1 : -1), knockback);
                        attackCount++;
                        if (attackCount > 2) {
                            attackCount = 0;
                            cooldown4 = 4;
                        }
                    }
                }

                // The combo chains 0 to 1 to 2 through state 5 re-approaches, while step 2 or 3
                // ends it. params[15] is reloaded from params[9] to delay the next approach.
                if (animFinished) {
                    switch (params[25]) {
                        case 0:
                            params[25] = 1;
                            setState3(5);
                            break;
                        case 1:
                            params[25] = 2;
                            setState3(5);
                            break;
                        case 2:
                        case 3:
                            params[25] = -1;
                            setState3(0);
                            pickBehavior();
                            break;
                        default:
                            break;
                    }
                    idleAnimation();
                    params[15] = params[9];
                }
                break;
            }

            // A sliding actor hits other type-6 actors it overlaps within 2560 vertically with 10
            // damage, skipping those already sliding, dying or recovering.
            case 9: {
                int[] myBox = getBodyBox();
                for (Actor obj = actorLists[1]; obj != null; obj = obj.next) {
                    if (obj.type != 6
                            || obj == this
                            || obj.dead
                            || obj.hidden) {
                        continue;
                    }
                    if (obj.state == 9
                            || obj.state == 3
                            || obj.state == 4
                            || obj.state == 2
                            || obj.state == 10
                            || obj.state == 124
                            || Math.abs(posY - obj.posY) >= 2560) {
                        continue;
                    }
                    if (rectsOverlap(myBox, obj.getBodyBox())) {
                        obj.applyDamage(10, 59);
                    }
                }
                wanderTimer += GameUtil.frameTime;
                if (animFinished || wanderTimer > 6000) {
                    wanderTimer = 0;
                    setState3(10);
                } else if (sprite.frame < 7) {
                    moveAmount = ((facing == 1) ? -1 : 1) * 48;
                }
                break;
            }

            case 10:
                if (animFinished) {
                    pickBehavior();
                    idleAnimation();
                } else if (sprite.frame >= 5 && sprite.frame <= 7) {
                    // The lunge happens only on frames 5 to 7, at 93 in the facing direction.
                    moveAmount = 93 * ((facing == 1) ? 1 : -1);
                }
                break;

            case 20:
                if (animFinished) {
                    chainCount += 10;
                    if (chainCount >= 0) {
                        chainCount = 0;
                    }
                    updateBattlezones();
                    // Unlike the other removal paths, this one marks the actor with -2.
                    type = -2;
                }
                break;

            case 35:
                // On landing, a living actor recovers in state 38 with a 1000 cooldown, while a
                // dead one plays animation 107 and starts dying in state 3.
                if (height <= 0) {
                    dying = true;
                    if (health > 0) {
                        setState3(38);
                        cooldown3 = 1000;
                        break;
                    } else {
                        playAnimation(107);
                        setState3(3);
                    }
                }
                break;

            case 36:
                wanderTimer += GameUtil.frameTime;
                if (animFinished || wanderTimer > 6000) {
                    wanderTimer = 0;
                    setState3(10);
                } else {
                    moveAmount = driftSpeed;
                }
                break;

            case 37:
                // Move vertically until aligned with the player
                if (posY - GameScreen.playerEntity.posY >= GameConstants.ALIGN_DISTANCE) {
                    speedY = -params[26];
                } else if (GameScreen.playerEntity.posY - posY >= GameConstants.ALIGN_DISTANCE) {
                    speedY = params[26];
                }
                if (Math.abs(posY - GameScreen.playerEntity.posY) <= GameConstants.ALIGN_DISTANCE) {
                    setState3(0);
                }
                break;

            case 38:
                if (animFinished) {
                    dying = true;
                    setState3(0);
                }
                break;

            case 46:
                if (cooldown3 <= 0) {
                    pickBehavior();
                }
                break;

            case 73:
                // Only invulnTimer 2 acts: the actor runs at double params[26] until it passes the
                // margin from its side of the camera, then switches to state 74.
                switch (invulnTimer) {
                    case 2:
                        if (facing == 1) {
                            speedX = params[26] * 200 / 100;
                            if (posX > GameScreen.camera.posX + GameConstants.SCREEN_MARGIN) {
                                setState3(74);
                            }
                        } else {
                            speedX = -(params[26] * 200 / 100);
                            if (posX < GameScreen.camera.posX + 32768 - GameConstants.SCREEN_MARGIN) {
                                setState3(74);
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;

            case 74:
                if (facing == 1) {
                    speedX = params[26];
                } else {
                    speedX = -params[26];
                }
                if (animFinished) {
                    switch (invulnTimer) {
                        case 2:
                            setState3(0);
                            cooldown3 = 0;
                            break;
                        default:
                            break;
                    }
                }
                break;

            case 98: {
                checkOffscreen(false);

                GameUtil.random(0, 100);
                if (params[15] > 0) {
                    params[15]--;
                    if (params[15] > 0) {
                        break;
                    }
                }

                if (state == 76 ||
                		state == 28 ||
                		state == 98) {
                    break;
                }

                if (posX - GameScreen.playerEntity.posX > params[11] + 2560
                        && posX > GameScreen.playerEntity.posX
                        || posX + GameScreen.camera.posX + 2048 > 32768) {
                    setMoveMode(2);
                    patrol();
                } else if (GameScreen.playerEntity.posX - posX > params[11] + 2560
                        && posX < GameScreen.playerEntity.posX
                        || posX + GameScreen.camera.posX - 2048 < 0) {
                    setMoveMode(3);
                    patrol();
                } else if (posY - GameScreen.playerEntity.posY > 2560) {
                    setMoveMode(0);
                    patrol();
                } else if (GameScreen.playerEntity.posY - posY > 2560) {
                    setMoveMode(1);
                    patrol();
                } else {
                    if (posX > GameScreen.playerEntity.posX) {
                        setMoveMode(2);
                    } else {
                        setMoveMode(3);
                    }
                    idleAnimation();
                }

                if (isAirborne()) {
                    setState3(1);
                }
                break;
            }

            // The actor runs at double speed toward the player until within 5376, then stops and
            // jump-kicks in state 100.
            case 99:
                if (posX < GameScreen.playerEntity.posX) {
                    if (GameScreen.playerEntity.posX - posX < 5376) {
                        new StringBuffer().append("Jump Kicking! ").append(GameScreen.playerEntity.posX - posX >> 8);
                        clearSpeeds();
                        setState3(100);
                    } else {
                        new StringBuffer().append("run to Kicking!").append(GameScreen.playerEntity.posX - posX >> 8);
                        speedX = params[26] * 200 / 100;
                    }
                } else if (posX - GameScreen.playerEntity.posX < 5376) {
                    clearSpeeds();
                    setState3(100);
                } else {
                    speedX = -(params[26] * 200 / 100);
                }
                break;

            case 100:
                if (0 != sprite.frame) {
                    int[] myBox = getTouchBox();
                    int[] playerBox = GameScreen.playerEntity.getBodyBox();
                    if (rectsOverlap(myBox, playerBox) && isNearPlayerY()) {
                        // The kick always deals double params[7] with knockback and shares the
                        // three-hit retreat counter with state 6.
                        applyHit(
                                2 * params[7],
                                20 * ((facing == 1) ? 1 : -1),
                                true);
                        attackCount++;
                        if (attackCount > 2) {
                            attackCount = 0;
                            cooldown4 = 4;
                        }
                    }
                }
                if (animFinished) {
                    pickBehavior();
                }
                break;

            // Any state not listed falls back to chasing with a 1000 cooldown in state 1.
            default:

                chasePlayer();
                cooldown3 = 1000;
                setState3(1);
                break;
        }

        {
            int oldX = posX;
            int oldY = posY;
            // moveAmount is shifted by 8 before scaling: 48 with frameTime 50 gives 12288 * 50 >>
            // 10 = 600. The whole move is undone if canMoveTo fails.
            posX += ((moveAmount << 8) * GameUtil.frameTime) >> 10;
            posY += ((auxSpeedY << 8) * GameUtil.frameTime) >> 10;
            if (!canMoveTo(posX, posY, true)) {
                posX = oldX;
                posY = oldY;
            }
        }

        {
            // Height uses a shift of 4 and gravity pulls it down each update; only state 86 may go
            // below 0 without being clamped.
            height += ((verticalSpeed << 4) * GameUtil.frameTime) >> 10;
            if (height <= 0 && state != 86) {
                verticalSpeed = 0;
                height = 0;
            } else {
                verticalSpeed -= ((GameConstants.GRAVITY << 4) * GameUtil.frameTime) >> 10;
            }
        }

        // The remaining code runs only for the actor recorded as currentTarget.
        if (currentTarget != this) return;

        if (height > groundLevel) {
            height = GameScreen.playerEntity.height;
            verticalSpeed = GameScreen.playerEntity.verticalSpeed;
        } else {
            currentTarget = null;
            if (health <= 0) {
                setState3(3);
            }
        }
    }

    /**
     * Speeds are cleared for every actor, but only type 6 is pinned, given the timer and moved to
     * the new state.
     */
    private void setStateWithTimer(int newState, int timer) {
        clearSpeeds();
        if (type != 6) return;
        isPinned = true;
        cooldown3 = timer;
        setState3(newState);
    }

    /**
     * The range test is horizontal only and exclusive at both ends: band 0 is 0 to 15360, band 1
     * is 12800 to 30720 and band 2 is 23040 to 38400. A distance of 20000 passes band 1 only, and
     * any other band value returns false.
     */
    private boolean isPlayerInRange() {
        if (!isOnScreen()) {
            return false;
        }
        switch (params[20]) {
            case 0:
                if ((((posX - GameScreen.playerEntity.posX) < 0 ? -(posX - GameScreen.playerEntity.posX) : posX - GameScreen.playerEntity.posX) < 15360)
                        && (((posX - GameScreen.playerEntity.posX) < 0 ? -(posX - GameScreen.playerEntity.posX) : posX - GameScreen.playerEntity.posX) > 0)) {
                    return true;
                }
                return false;
            case 1:
                if ((((posX - GameScreen.playerEntity.posX) < 0 ? -(posX - GameScreen.playerEntity.posX) : posX - GameScreen.playerEntity.posX) < 30720)
                        && (((posX - GameScreen.playerEntity.posX) < 0 ? -(posX - GameScreen.playerEntity.posX) : posX - GameScreen.playerEntity.posX) > 12800)) {
                    return true;
                }
                return false;
            case 2:
                if ((((posX - GameScreen.playerEntity.posX) < 0 ? -(posX - GameScreen.playerEntity.posX) : posX - GameScreen.playerEntity.posX) < 38400)
                        && (((posX - GameScreen.playerEntity.posX) < 0 ? -(posX - GameScreen.playerEntity.posX) : posX - GameScreen.playerEntity.posX) > 23040)) {
                    return true;
                }
                return false;
        }
        return false;
    }

}
