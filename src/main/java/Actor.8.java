/**
 * Drives an actor from key input and resolves its attacks against other actors. steer reads the
 * direction keys into a main and a secondary direction index, sets velocity and facing, tests the
 * target squares with canMoveTo, slides around obstacles and then commits any state queued for
 * this update. handleCommand turns single key presses into attack or turn states, and tryAttack
 * checks the current attack state against the linked list in actorLists[1]. checkBattlezones
 * activates the zone the actor stands in and wakes that zone's members. Most combat fields are
 * static, so every instance shares them, and updateThreat turns hits into a combo count and a
 * capped aggression value.
 */
final class Actor implements GameConstants, Drawable, Renderable {
    /**
     * 1 means the actor faces positive X and 0 negative X: a dash in steer sets velX to +2000 or
     * -2000 from this value, and direction 3 sets it to 1.
     */
    int facing = 0;
    private static int instanceCount = 0;
    private static int minY = 0;
    int health;
    int state;
    Actor next;
    private Actor prev;
    /**
     * Shared instance, created when the class loads.
     */
    static Actor dummy = new Actor();
    int typeId;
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
    int flags;
    /**
     * Per-actor parameter slots read by index; for example [24] names a layer-4 actor holding grab
     * chances, [21] and [0] name a battle zone, and [29] == 1 makes a living type-6 actor
     * unhittable.
     */
    int[] params;
    int[] bounds;
    private int[] polygon;
    public TileAnimator sprite;
    private boolean busy = false;
    private static boolean canJump = false;
    private static boolean canDodge = true;
    static int aggression;
    private static boolean enraged = false;
    static boolean isCutscene;
    static AnimationSet[] spriteTable = null;
    static int cooldown = 0;
    private static boolean fireHeld;
    /**
     * Heads of singly linked lists joined through next; index 1 is walked for attack targets and
     * obstacles, and index 3 holds the battle zones.
     */
    static Actor[] actorLists = new Actor[7];
    private boolean active2 = true;
    static boolean initialized;
    private static boolean hitMarker;
    private static boolean cancelled;
    private static boolean attacked;
    private static int groundLevel;
    private static Actor currentTarget;
    static boolean flying;
    private static boolean deathFlag;
    private static int cooldown2;
    private static boolean isFrozen;
    static int comboCount;
    /**
     * Set to 2000 on each hit counted by updateThreat.
     */
    static int comboTimer;
    private static boolean attacking;
    /**
     * State queued for the end of steer; -1 means none, and steer resets it to -1 every call, so a
     * queued value lasts one update.
     */
    private static int pendingOrder;
    /**
     * Used by steer as the main movement direction index into dirX and dirY.
     */
    private static int bulletCount;
    private static int previousDirection;
    /**
     * Used by steer as the secondary direction index, or -1 when there is none.
     */
    private static int fireCooldown;
    /**
     * -1 means nothing pending; otherwise steer passes it to setCharacter once and resets it.
     */
    private static int chargeLevel;
    private static Actor grappleTarget;
    private static int attackAngle;
    private static int attackDistance;
    private static int attackHorizontalSteps;
    private static int attackHeightStep;
    private static int attackMoveSteps;
    static boolean boss;
    private static int velX;
    private static int velY;
    /**
     * Set to 500 whenever tryAttack tests a non-empty touch box.
     */
    private static int attackDelay;
    private int chargeTime;
    private static boolean canAct;
    Actor attachedTo;
    private static int damage;
    private static int poisonLevel;
    private int poisonRate;
    /**
     * Per-direction unit steps indexed 0 to 3; 0/1 and 2/3 are opposite pairs (index ^ 1), and
     * index ^ 2 gives a perpendicular direction.
     */
    private static int[] dirX;
    private static int[] dirY;
    private int inputX;
    private int inputY;
    private static int[] directionKeys;
    private int stunTimer;
    private boolean isPinned;
    int cooldown3;
    private boolean grounded2 = false;

    /**
     * A pressed direction equal to bulletCount goes to inputX; any other goes to inputY, so with
     * several keys the last non-matching one wins.
     */
    private void recordDirection(int n) {
        if (n == bulletCount) {
            this.inputX = n;
        } else {
            inputY = n;
        }
    }

    /**
     * Hits at most one target per call, because the scan breaks after the first overlap. bl
     * selects the tighter depth tolerance. It returns true if the target was damaged or grabbed; a
     * miss that still touched a target returns false.
     */
    private boolean tryAttack(boolean bl) {
        int[] touchBox = getTouchBox();
        int status = 0;
        boolean hit = false;
        boolean grabbed = false;
        // A touch box with no area means the current frame does not strike, so nothing is tested
        // and attackDelay is left unchanged.
        if (hasPositiveArea(touchBox)) {
            int hitType;
            int grabSlot;
            // The attack state picks the hit type passed to applyDamage and which of
            // params[10..12] of the target's layer-4 actor gives the grab chance; grabSlot 3 and
            // the final else path never grab.
            if (state == 16) {
                hitType = 59;
                grabSlot = 1;
            } else if (state == 25 || state == 26) {
                hitType = 55;
                grabSlot = 1;
            } else if (state == 29) {
                hitType = 59;
                grabSlot = 1;
            } else if (state == 66) {
                hitType = 59;
                grabSlot = 0;
            } else if (state == 67) {
                poisonLevel = 0;
                hitType = 57;
                grabSlot = 1;
            } else if (state == 68) {
                hitType = 59;
                grabSlot = 1;
            } else if (state == 69 || state == 84) {
                hitType = 59;
                grabSlot = 1;
            } else if (state == 70) {
                hitType = 78;
                status = 2;
                grabSlot = 1;
            } else if (state == 71 || state == 72 || state == 73) {
                hitType = state == 73 ? 59 : 55;
                grabSlot = 3;
            } else if (state == 85 || state == 86 || state == 88 || state == 84) {
                hitType = 59;
                grabSlot = 2;
            } else {
                hitType = 55;
                grabSlot = 0;
            }
            // An active poison level adds a timed status unless state 70 already set status 2.
            if (status == 0 && poisonLevel > 0) {
                status = 1;
                poisonRate = 32;
            }
            boolean contact = false;
            Actor target = actorLists[1];
            while (target != null) {
                if (target.active2) {
                    boolean hittable;
                    // A target with no health is only hittable if it is type 6 and still above the
                    // ground, so airborne bodies can be juggled.
                    if (target.health <= 0) {
                        hittable = target.type == 6 && target.height > 0;
                    } else {
                        switch (target.type) {
                            case 6:
                                hittable = !(target.state == 71 && target.height == 0 || target.params[29] == 1);
                                break;
                            case 12:
                            case 18:
                            case 25:
                            case 27:
                            case 28:
                            case 31:
                            case 32:
                            case 33:
                                hittable = true;
                                break;
                            default:
                                hittable = false;
                                break;
                        }
                        if (hittable) {
                            hittable = target != this && !target.dead;
                        }
                    }
                    if (hittable) {
                        // Distance in Y between the two actors; type 27 targets skip this test at
                        // either range.
                        int dy = Math.abs(posY - target.posY);
                        // depth tolerance is tighter for the short range check
                        if (bl) {
                            if (target.type != 27 && dy > 2560) {
                                target = target.next;
                                continue;
                            }
                        } else if (target.type != 27 && dy > 4608) {
                            target = target.next;
                            continue;
                        }
                        if (rectsOverlap(touchBox, target.getBodyBox())) {
                            attacked = true;
                            contact = true;
                            boolean heavy;
                            switch (state) {
                                case 66:
                                case 67:
                                case 68:
                                case 69:
                                case 84:
                                case 85:
                                case 88:
                                case 104:
                                case 111:
                                    heavy = true;
                                    break;
                                default:
                                    heavy = false;
                                    break;
                            }
                            // The sound depends on whether the attack state is in the heavy list,
                            // not on the damage dealt.
                            if (heavy) {
                                GameScreen.playSound(16, false);
                            } else {
                                GameScreen.playSound(15, false);
                            }
                            boolean grab;
                            // A grab needs an unattached, living type-6 target with no stun time
                            // left, in a state outside the listed ones; then a roll decides, e.g.
                            // a roll of 25 against a chance of 40 grabs.
                            if (target.attachedTo == null) {
                                if (target.type != 6 || target.health <= 0 || target.stunTimer > 0) {
                                    grab = false;
                                } else {
                                    switch (target.state) {
                                        case 2:
                                        case 3:
                                        case 4:
                                        case 9:
                                        case 10:
                                        case 13:
                                        case 19:
                                        case 20:
                                        case 21:
                                        case 28:
                                        case 30:
                                        case 31:
                                        case 32:
                                        case 33:
                                        case 34:
                                        case 36:
                                        case 39:
                                        case 42:
                                        case 45:
                                        case 47:
                                        case 61:
                                        case 62:
                                        case 72:
                                        case 75:
                                        case 77:
                                            grab = false;
                                            break;
                                        default: {
                                            int roll = GameUtil.random(0, 100);
                                            switch (grabSlot) {
                                                case 0:
                                                    grab = roll < findInLayer(target.params[24], 4).params[10];
                                                    break;
                                                case 1:
                                                    grab = roll < findInLayer(target.params[24], 4).params[11];
                                                    break;
                                                case 2:
                                                    grab = roll < findInLayer(target.params[24], 4).params[12];
                                                    break;
                                                default:
                                                    grab = false;
                                                    break;
                                            }
                                        }
                                    }
                                }
                            } else {
                                grab = false;
                            }
                            // State 68 never grabs, even after a successful roll; the target is
                            // damaged instead.
                            if (grab && state != 68) {
                                target.setState3(71);
                                setFocus(target);
                                target.createEffect(999);
                                grabbed = true;
                            } else {
                                // A state 68 hit on a target behind the actor, relative to facing,
                                // uses hit type 55 instead.
                                if (state == 68 && (target.posX < posX && facing == 1 || target.posX > posX && facing == 0)) {
                                    hitType = 55;
                                }
                                if (state == 67 && target.type == 6) {
                                    currentTarget = target;
                                }
                                new StringBuffer().append("Enemy take damage: ").append(damage);
                                target.applyDamage(damage, hitType);
                                // The status is only applied to targets that survived the damage.
                                if (status > 0 && target.health > 0) {
                                    target.setStateWithTimer(poisonRate, poisonLevel);
                                }
                                // State 67 drags the target along: if they are farther apart than
                                // ACTOR_SPACING, each closes half the excess, e.g. an excess of
                                // 600 moves each by 300 (an odd excess loses one unit to the
                                // shift), and the target takes the actor's height, depth and
                                // vertical speed.
                                if (state == 67 && target.type == 6) {
                                    int gap = Math.abs(posX - target.posX);
                                    if (gap > GameConstants.ACTOR_SPACING) {
                                        int excess = gap - GameConstants.ACTOR_SPACING;
                                        if (posX < target.posX) {
                                            posX += excess >> 1;
                                            target.posX -= excess >> 1;
                                        } else {
                                            posX -= excess >> 1;
                                            target.posX += excess >> 1;
                                        }
                                    }
                                    target.height = height;
                                    target.posY = posY;
                                    target.verticalSpeed = verticalSpeed;
                                }
                                setFocus(target);
                                hit = true;
                            }
                            // Against type 6 the two are pushed apart to ACTOR_SPACING, each
                            // taking half the shortfall; either one whose new spot fails canMoveTo
                            // returns to where it stood before the push.
                            if (target.type == 6) {
                                int savedY = posY;
                                int savedX = posX;
                                int targetY = target.posY;
                                int targetX = target.posX;
                                int gap = Math.abs(posX - target.posX);
                                // push both apart to the minimum spacing
                                if (gap < GameConstants.ACTOR_SPACING) {
                                    int shortfall = GameConstants.ACTOR_SPACING - gap;
                                    if (posX > target.posX) {
                                        posX += shortfall >> 1;
                                        target.posX -= shortfall >> 1;
                                    } else {
                                        posX -= shortfall >> 1;
                                        target.posX += shortfall >> 1;
                                    }
                                }
                                posY += 0 * (posY < target.posY ? 1 : -1);
                                if (!canMoveTo(posX, posY, false)) {
                                    posX = savedX;
                                    posY = savedY;
                                }
                                if (!canMoveTo(target.posX, target.posY, false)) {
                                    target.posX = targetX;
                                    target.posY = targetY;
                                }
                            }
                            attackDelay = 500;
                            break;
                        }
                    }
                }
                target = target.next;
            }
            // A swing that touched nothing plays the miss sound.
            if (!contact) {
                GameScreen.playSound(18, false);
            }
            attackDelay = 500;
        }
        if (hit) {
            isFrozen = true;
        }
        return hit || grabbed;
    }

    /**
     * Handles one update of directional movement; idleState is queued when no direction is held,
     * and moveState is applied while moving. States other than 0, 1, 14, 19 and 80 return before
     * the movement and collision step.
     */
    private void steer(int idleState, int moveState) {
        int previousVelX = velX;
        int previousVelY = velY;
        inputX = -1;
        inputY = -1;
        for (int i = 0; i < 4; ++i) {
            if (GameScreen.isKeyPressed(directionKeys[i])) {
                recordDirection(i);
            }
        }
        // diagonal keys
        if (GameScreen.isKeyPressed(2)) {
            recordDirection(0);
            recordDirection(2);
        } else if (GameScreen.isKeyPressed(8)) {
            recordDirection(0);
            recordDirection(3);
        } else if (GameScreen.isKeyPressed(128)) {
            recordDirection(1);
            recordDirection(2);
        } else if (GameScreen.isKeyPressed(512)) {
            recordDirection(1);
            recordDirection(3);
        }
        int previousMain = bulletCount;
        // With no main direction, a lone secondary direction clears fireCooldown and becomes the
        // applied direction; staying idle passes idleState.
        if (inputX == -1) {
            if (inputY == -1) {
                queueState(idleState);
            } else {
                fireCooldown = -1;
                if (state == idleState) {
                    applyState(inputY, idleState);
                } else {
                    applyState(inputY, moveState);
                }
            }
        } else {
            // Opposite main and secondary directions cancel, leaving only the main one.
            if (inputY == (inputX ^ 1)) {
                inputY = -1;
            }
            // The secondary direction is kept in fireCooldown; horizontal directions 2 and 3 also
            // set facing.
            if ((fireCooldown = inputY) == 2) {
                facing = 0;
            }
            if (fireCooldown == 3) {
                facing = 1;
            }
            applyState(inputX, moveState);
        }
        if (state == idleState) {
            velX = 0;
            velY = 0;
        }
        // previousDirection remembers the last main direction, or the current secondary one, as
        // the first choice for sliding around obstacles.
        if (bulletCount != previousMain) {
            previousDirection = previousMain;
        }
        if (fireCooldown != -1) {
            previousDirection = fireCooldown;
        }
        if (previousVelX == velX && previousVelY == velY) {}
        // Only states 0 and 1 may start a fall (60), a dash (5) or the aggression move; 14, 19, 80
        // and 82 only check the pickup keys, and 0, 14 and 82 stop here.
        if (state != 0 && state != 1) {
            if (state != 14 && state != 19) {
                if (state == 82 || state == 80) {
                    if (GameUtil.wasKeyPressed(5) || GameUtil.wasKeyPressed(11)) {
                        seekPickup();
                    }
                    if (state != 80) {
                        return;
                    }
                }
            } else {
                if (GameUtil.wasKeyPressed(5) || GameUtil.wasKeyPressed(11)) {
                    seekPickup();
                }
                if (state != 19) {
                    return;
                }
            }
        } else {
            if (height > groundLevel) {
                setState2(60);
            }
            if (GameUtil.wasKeyPressed(6)) {
                velX = 2000 * (facing == 1 ? 1 : -1);
                setState2(5);
            }
            if (!GameUtil.wasKeyPressed(5) && !GameUtil.wasKeyPressed(11)) {
                // The move needs aggression of at least 1000; in the air it becomes state 5
                // instead of 98.
                if (GameUtil.wasKeyPressed(16) && aggression >= 1000 && !enraged) {
                    if (height > groundLevel) {
                        setState(5);
                    } else {
                        setState2(98);
                    }
                }
            } else {
                seekPickup();
            }
            if (state != 1) {
                return;
            }
        }
        // Step size per direction unit; shifting by 8 multiplies by 256, so step 5 moves 1280
        // along each non-zero axis of the direction.
        int step = 0;
        switch (state) {
            case 1:
            case 19:
            case 23:
            case 80:
                step = 5;
                break;
            case 11:
                step = 6;
                break;
            default:
                break;
        }
        int nextX = posX + dirX[bulletCount] * (step << 8);
        int nextY = posY + dirY[bulletCount] * (step << 8);
        boolean free = canMoveTo(nextX, nextY, false);
        // When the current spot passes the strict test but the move along X does not, a type-4
        // actor with params[0] 13, flag 0x1000 and a scaled height above this actor's height plus
        // 25 that covers the new X switches to state 110 and ends the update.
        if (canMoveTo(posX, posY, true) && !canMoveTo(nextX, posY, true)) {
            boolean blocked = false;
            for (Actor other = actorLists[1]; other != null; other = other.next) {
                if (other.type == 4 && other.params[0] == 13 && other.params[7] << 8 > height + 25 && (other.flags & 0x1000) != 0) {
                    if (other.params[11] > 0) {
                        Actor linked = findById(other.params[11]);
                        if (isPointInPolygon(nextX, posY, linked.polygon)) {
                            blocked = true;
                            break;
                        }
                    } else if (pointInRect(nextX, posY, other.bounds)) {
                        blocked = true;
                        break;
                    }
                }
            }
            if (blocked) {
                setState2(110);
                return;
            }
        }
        // An actor already standing where the strict test fails may still move, so it is not
        // trapped.
        if (!canMoveTo(posX, posY, true)) {
            free = true;
        }
        // With a secondary direction, the side step and the full diagonal step must also be free;
        // otherwise all three take the main result.
        boolean sideFree = free;
        boolean diagonalFree = free;
        if (fireCooldown != -1) {
            int sideX = posX + dirX[fireCooldown] * (step << 8);
            int sideY = posY + dirY[fireCooldown] * (step << 8);
            int diagonalX = nextX + dirX[fireCooldown] * (step << 8);
            int diagonalY = nextY + dirY[fireCooldown] * (step << 8);
            sideFree = canMoveTo(sideX, sideY, false);
            diagonalFree = canMoveTo(diagonalX, diagonalY, false);
        }
        // A blocked axis has its velocity zeroed: directions 0 and 1 move along Y, 2 and 3 along
        // X.
        if (!free || !sideFree || !diagonalFree) {
            if (!free) {
                if (bulletCount <= 1) {
                    velY = 0;
                } else {
                    velX = 0;
                }
            }
            if (fireCooldown != -1) {
                if (fireCooldown <= 1) {
                    velY = 0;
                } else {
                    velX = 0;
                }
            }
            // on the ground, try to slide around the obstacle
            if (!free && height <= groundLevel) {
                // An unusable slide direction (none, or straight back) is replaced by the
                // perpendicular one, index ^ 2.
                if (previousDirection == -1 || previousDirection == (bulletCount ^ 1)) {
                    previousDirection = bulletCount ^ 2;
                }
                // Slides use half a step (shift by 7 instead of 8), e.g. step 5 gives 640; if that
                // is blocked, a random direction from the other pair is tried once.
                int slideX = step * dirX[previousDirection] << 7;
                int slideY = step * dirY[previousDirection] << 7;
                if (!canMoveTo(posX + slideX, posY + slideY, false)) {
                    if (bulletCount != 2 && bulletCount != 3) {
                        previousDirection = 2 + GameUtil.random(0, 2);
                    } else {
                        previousDirection = 0 + GameUtil.random(0, 2);
                    }
                    slideX = step * dirX[previousDirection] << 7;
                    slideY = step * dirY[previousDirection] << 7;
                }
                if (canMoveTo(posX + slideX, posY + slideY, false)) {
                    velX = slideX;
                    velY = slideY;
                }
            }
            // After a slide the moving states keep their state but face the way velX now points.
            if (state == 19) {
                if (velX > 0) {
                    facing = 1;
                } else if (velX < 0) {
                    facing = 0;
                }
                setState2(19);
            }
            if (state == 80) {
                if (velX > 0) {
                    facing = 1;
                } else if (velX < 0) {
                    facing = 0;
                }
                setState2(80);
            }
            if (state == 11) {
                if (velX > 0) {
                    facing = 1;
                } else if (velX < 0) {
                    facing = 0;
                }
                setState2(11);
            }
            if (state == 1) {
                if (velX > 0) {
                    facing = 1;
                } else if (velX < 0) {
                    facing = 0;
                }
                setState2(1);
            }
        }
        if (chargeLevel != -1) {
            setCharacter(chargeLevel);
        }
        // The state queued during this update overrides the move; a queued 0 while moving in state
        // 11 becomes 59, or 103 while a pickup key is held.
        if (pendingOrder == -1) {
            setState2(idleState);
        } else if (moveState == 11 && pendingOrder == 0) {
            if (!GameUtil.wasKeyPressed(5) && !GameUtil.wasKeyPressed(11)) {
                setState2(59);
            } else {
                setState2(103);
            }
        } else {
            setState2(pendingOrder);
        }
        pendingOrder = -1;
        chargeLevel = -1;
    }

    /**
     * Aims 30720 ahead in the facing direction at the same depth; attackHorizontalSteps is that distance
     * divided by 4096, e.g. 30720 gives 7, and attackMoveSteps counts 4096-unit steps above
     * groundLevel. Returns true when a battle zone is active outside an encounter stage.
     */
    private boolean updateTargetVector() {
        grappleTarget = null;
        int n;
        int n2;
        if (grappleTarget == null) {
            n = posX + (facing == 1 ? 1 : -1) * 30720;
            n2 = posY;
        } else {
            n = grappleTarget.posX;
            n2 = grappleTarget.posY;
        }
        int n3 = n - posX;
        int n4 = n2 - posY;
        attackAngle = GameUtil.angleOf(n3, n4);
        attackHorizontalSteps = (attackDistance = GameUtil.integerSqrt(n3 * n3 + n4 * n4)) / 4096;
        attackMoveSteps = (height - groundLevel) / 4096;
        attackHeightStep = 4096;
        if (GameScreen.battlezoneId != -1 && !GameScreen.isBonusLevel()) {
            return true;
        }
        return false;
    }

    /**
     * Returns true when a key press changed the state, and returns false early while fire is held,
     * during a boss, or while a dragged target is set.
     */
    private boolean handleCommand() {
        if (GameScreen.isBonusLevel()) {
            cancelled = false;
        }
        if (fireHeld || boss) {
            return false;
        }
        if (currentTarget != null) {
            return false;
        }
        int n = GameUtil.getKeyPressed();
        int n2 = state;
        boolean bl = true;
        switch (n) {
            case 1: 
            case 8: {
                // The attack for keys 1 and 8 is blocked while cooldown2 is positive and sets
                // deathFlag, which the keys 2 and 14 attack then requires.
                if (cooldown2 > 0) break;
                attacking = false;
                deathFlag = true;
                setState2(84);
                break;
            }
            case 2: 
            case 14: {
                // The keys 2 and 14 attack needs more than 14 above the ground, a set deathFlag
                // and no running attack; on an encounter stage it ends in state 5 instead.
                if (height <= 14 + groundLevel || attacking || !deathFlag || cancelled) break;
                if (GameScreen.isBonusLevel()) {
                    canJump = true;
                    velX = 0;
                    chargeTime = 0;
                    setState(5);
                    break;
                }
                attacking = true;
                setState2(88);
                deathFlag = false;
                break;
            }
            case 3: 
            case 10: {
                // Keys 3/10 and 4/12 are mirrored: pressing away from facing above 3328 over the
                // ground gives state 89, lower it turns the actor by stepping the sprite frame;
                // pressing toward facing above 3584 starts the aimed attack 86.
                if (facing == 1) {
                    if (!canAct || cancelled || hitMarker) {
                        return false;
                    }
                    attacking = false;
                    if (height > 3328 + groundLevel) {
                        deathFlag = true;
                        setState2(89);
                    } else {
                        sprite.start(sprite.sequence - 1, -1);
                        facing = 0;
                        fireHeld = true;
                    }
                } else {
                    if (height <= 3584 + groundLevel || attacking || cancelled) break;
                    attacking = true;
                    canJump = false;
                    verticalSpeed = 0;
                    updateTargetVector();
                    setState2(86);
                }
                break;
            }
            case 4: 
            case 12: {
                if (facing == 0) {
                    if (!canAct || cancelled) {
                        return false;
                    }
                    attacking = false;
                    if (height > 3328 + groundLevel) {
                        deathFlag = true;
                        setState2(89);
                    } else {
                        sprite.start(sprite.sequence + 1, -1);
                        fireHeld = true;
                        facing = 1;
                    }
                } else {
                    if (height <= 3584 + groundLevel || attacking || cancelled) break;
                    attacking = true;
                    canJump = false;
                    verticalSpeed = 0;
                    updateTargetVector();
                    setState2(86);
                }
                break;
            }
            default:
                break;
        }
        // A new state clears the dragged target; an unchanged one lets the first held direction
        // nudge the actor 1280 in X instead, undone if blocked.
        if (this.state == n2) {
            bl = false;
        } else {
            currentTarget = null;
        }
        if (!bl) {
            int n3 = posX;
            int n4 = posY;
            for (int i = 0; i < 4; ++i) {
                if (!GameScreen.isKeyPressed(directionKeys[i])) continue;
                posX += 5 * dirX[i] << 8;
                break;
            }
            if (!canMoveTo(posX, posY, false)) {
                posX = n3;
                posY = n4;
            }
        }
        return bl;
    }

    /**
     * Activates only the first zone in actorLists[3] whose bounds strictly contain the actor; on
     * encounter stages height is subtracted from posY first.
     */
    private void checkBattlezones() {
        Actor actor2 = actorLists[3];
        while (actor2 != null) {
            if (posX <= actor2.bounds[0] || posX >= actor2.bounds[2] || posY - (GameScreen.isBonusLevel() ? height : 0) <= actor2.bounds[1] || posY - (GameScreen.isBonusLevel() ? height : 0) >= actor2.bounds[3]) {
                actor2 = actor2.next;
                continue;
            }
            GameScreen.currentZoneId = GameScreen.battlezoneId = actor2.typeId;
            GameScreen.battleZone = findInLayer(GameScreen.battlezoneId, 3);
            new StringBuffer().append("Activating battlezone: ").append(actor2.typeId);
            if (actor2.params[3] != 0) {
                instanceCount = actor2.params[3];
            } else {
                instanceCount = 0;
            }
            if (actor2.params[2] != 0) {
                minY = actor2.params[2];
            } else {
                minY = 0;
            }
            // The left edge moves out by ZONE_MARGIN and becomes the camera's lower X limit; the
            // player is then clamped to 3840 inside the right edge.
            actor2.bounds[0] -= GameConstants.ZONE_MARGIN;
            GameScreen.leftLimit = actor2.bounds[0];
            GameScreen.rightBound = actor2.bounds[2];
            if (GameScreen.playerEntity.posX > GameScreen.rightBound - 3840) {
                GameScreen.playerEntity.posX = GameScreen.rightBound - 3840;
            }
            break;
        }
        // Runs whenever a zone is active, even if none matched in this call: living type-6 members
        // are shown and reset to state 0 with cooldown3 5, and type 8 and 31 members are revived
        // and shown.
        if (GameScreen.battlezoneId != -1) {
            actor2 = actorLists[1];
            while (actor2 != null) {
                if (actor2.type == 6 || actor2.type == 8 || actor2.type == 31) {
                    if (actor2.type == 6) {
                        if (actor2.health <= 0) {
                            actor2 = actor2.next;
                            continue;
                        }
                        if (actor2.params[21] == GameScreen.battlezoneId) {
                            actor2.hidden = false;
                            actor2.setState(0);
                            actor2.cooldown3 = 5;
                        }
                    } else if (actor2.type == 8) {
                        if (actor2.params[0] == GameScreen.battlezoneId) {
                            actor2.dead = false;
                            actor2.hidden = false;
                        }
                    } else if (actor2.params[0] == GameScreen.battlezoneId) {
                        actor2.dead = false;
                        actor2.hidden = false;
                    }
                }
                actor2 = actor2.next;
            }
        }
    }

    /**
     * True only more than 1280 above groundLevel; exactly 1280 counts as low.
     */
    private boolean isHigh() {
        if (height > 1280 + groundLevel) {
            return true;
        }
        return false;
    }

    private void markHit(boolean bl) {
        isFrozen = true;
        updateThreat();
    }

    /**
     * isFrozen is not cleared here, so every call while it stays set counts another hit. The
     * bonuses stack: with comboCount at 9, aggression gains 3 + 5 + 6 + 7 = 21.
     */
    private static void updateThreat() {
        if (isFrozen) {
            ++comboCount;
            comboTimer = 2000;
        }
        if (GameScreen.levelC >= 30) {
            aggression += 3;
            if (comboCount > 2) {
                aggression += 5;
            }
            if (comboCount > 6) {
                aggression += 6;
            }
            if (comboCount > 8) {
                aggression += 7;
            }
            if (comboCount > 10) {
                aggression += 8;
            }
            if (comboCount > 12) {
                aggression += 10;
            }
        }
        // Below 30, aggression is reset each call rather than frozen.
        if (GameScreen.levelC < 30) {
            aggression = 0;
        }
        // The cap grows with GameScreen.levelC: 1000 below 60, 2000 below 90, otherwise 3000.
        if (aggression > 1000 && GameScreen.levelC < 60) {
            aggression = 1000;
        } else if (aggression > 2000 && GameScreen.levelC < 90) {
            aggression = 2000;
        } else if (aggression > 3000) {
            aggression = 3000;
        }
    }
}
