/**
 * Runs each game object through one frame. updateAll walks seven singly linked layer lists,
 * applies the global pause and cutscene gates, dispatches on the numeric type to that kind's
 * behaviour, and finishes with postUpdate. An actor retires by setting its type to -1, which makes
 * the next visit unlink it through remove(). Many fields are static and shared: the type-27
 * routine keeps its mode, waypoint, glide velocities and shot counters there, so every such actor
 * follows one routine, while cooldowns and shake values are global. Timing comes from
 * Main.frameTime, and most motion advances positions by speed * frameTime >> 10.
 */
final class Actor implements GameConstants, Drawable, Renderable {
    int facing = 0;
    int health;
    int maxHealth;
    int state;
    /**
     * Link to the next actor in the same layer list, whose head is layers[layer]. updateAll reads
     * it before running the current actor, because that actor may be unlinked by remove() during
     * its own update.
     */
    Actor nextSlot;
    static Actor defaultActor = new Actor();
    int variant;
    /**
     * When set, types 6, 13 and 27 skip their behaviour and motion, and a type-24 actor can no
     * longer be touched. Animations still advance unless paused.
     */
    boolean dead = false;
    /**
     * Hidden actors still animate in most branches but skip their logic: type 4 tests nothing,
     * type 2 never expires, types 6, 8, 13 and 27 do not act, and the player gets no input outside
     * Game.mode 5.
     */
    boolean hidden = false;
    /**
     * Freezes only the animation clock. The type's logic still runs each frame, so a paused actor
     * can still move, collide and change state, and one-shot types never finish while paused.
     */
    boolean paused = false;
    boolean active = false;
    int posZ = 0;
    int velocityZ = 0;
    boolean pending = false;
    /**
     * While set, the type-5 actor gets no animation, input, movement or HUD animation at all; only
     * postUpdate runs for it.
     */
    static boolean playerFrozen = false;
    static int sharedCounter = 0;
    int type;
    int posX;
    int posY;
    int direction;
    int flags;
    /**
     * Spawn parameters, indexed differently per type. For example, the type-4 branch reads the
     * anchor id at 13, width and height at 1 and 2, a polygon area id at 11, a tracked actor id at
     * 4 and an airborne rule at 12.
     */
    int[] params;
    /**
     * Axis-aligned rectangle stored as left, top, right, bottom in position units. Type 4 uses it
     * when it has no polygon area, and points on the edges count as inside.
     */
    int[] bounds;
    /**
     * Flat list of x, y vertex pairs for an area actor. Type 4 moves the whole list by one offset,
     * so the shape is kept while it follows an anchor.
     */
    private int[] polygon;
    public Animation animation;
    int spriteId = -1;
    int spriteIndex = 0;
    /**
     * Blocks the player's input and updatePlayer, but not animation or applyMovement, so motion
     * that is already set still plays out.
     */
    private boolean controlLocked = false;
    int ownerId = -1;
    int timer = 0;
    private static boolean sceneLocked = false;
    static int shakeIntensity;
    /**
     * While true, the player branch lowers shakeIntensity each frame by frameTime / 15 and clears
     * this flag once the value reaches shakeMinimum.
     */
    private static boolean shakeDecaying = false;
    static SpriteSet[] sprites = null;
    private static boolean[] spriteLoaded = null;
    static SpriteSet[] effectSprites = null;
    /**
     * Counts frames rather than frameTime: it drops by one at the end of every updateAll call
     * until it reaches zero.
     */
    static int globalCooldown = 0;
    /**
     * Heads of seven singly linked lists chained through nextSlot, walked in index order 0 to 6.
     */
    static Actor[] layers = new Actor[7];
    /**
     * Set to true for every actor updateAll visits, before the pause or cutscene checks can skip
     * anything.
     */
    private boolean updatedThisFrame = true;
    static int cachedKey = Integer.MIN_VALUE;
    static boolean loaded;
    static int scrollSpeed;
    /**
     * Height the player is brought down to during the Game.mode 5 scripted walk, before any
     * horizontal walking starts.
     */
    private static int landingHeight;
    static int currentStage;
    private static boolean bossMode;
    static int waveIndex;
    static int hitCounter;
    /**
     * Floor for shakeIntensity while it decays; the decay clamps to this value rather than to
     * zero.
     */
    private static int shakeMinimum;
    private static int grabCooldown;
    /**
     * Counts down by frameTime in the player branch while positive, so it may end slightly below
     * zero. The type-27 routine sets it to 1000 or 500 whenever it commits to an attack.
     */
    static int attackCooldown;
    static boolean suspended;
    /**
     * When true, updateAll reduces most types to an animation step plus postUpdate. Types 5, -6
     * and -4 keep their full behaviour.
     */
    static boolean cutsceneMode;
    /**
     * Per-actor velocity, used by type-13 projectiles and set on fireballs spawned by the type-27
     * routine. Type 24 zeroes both components after its second bounce.
     */
    private int speedX;
    private int speedY;
    private static boolean bossIntroDone;
    private static boolean bossDefeated;
    private boolean grounded;
    /**
     * Cleared at the start of every type-27 frame and set just before some playAnimation calls, so
     * it only holds for the frame that sets it.
     */
    private boolean holdAnimation;
    /**
     * Zeroed each type-27 frame immediately before resolveCollisions, so it reflects contacts at
     * the new position only.
     */
    private int contactCount;
    /**
     * Time left, in frameTime units, before an idle type-27 actor chooses its next attack; state 0
     * counts it down.
     */
    int idleTime;
    private boolean knockedDown;
    private Actor linkedActor = null;
    /**
     * Set on a spawned fireball only for the duration of its changeState call and cleared right
     * after, so the fireball keeps no reference to its spawner.
     */
    private Actor owner;
    static boolean needsRefresh;
    /**
     * Type 24 sets it to 3000 when it settles on the ground, and type 13 clears it on a hit.
     * Nothing in updateAll counts it down.
     */
    int despawnTimer;
    /**
     * Chooses the type-27 routine. 0 lines up on Y and then closes in on X (states 58, 59, 60); 1
     * to 3 glide to the waypoint (63); 4 hovers and drops fire (121). Being static, it is shared
     * by every type-27 actor.
     */
    private static int attackMode;
    /**
     * Target point for the glide and dive states 63, 64 and 83. updateAll only reads it and never
     * assigns it.
     */
    private static int waypointX;
    private static int waypointY;
    /**
     * Static velocity added to the type-27 position every frame. It keeps its value between frames
     * until a state assigns it, so a component set in one state carries into the next.
     */
    private static int glideVelX;
    private static int glideVelY;
    /**
     * Shots fired in the current volley. State 65 repeats until three fireballs and state 123
     * until six drops, and each resets this to zero when it moves on.
     */
    private static int shotCount;
    /**
     * Frames of lift left in hover state 121. Each frame with hover animation 55 or 56 spends one
     * and sets velocityZ to HOVER_LIFT.
     */
    private static int hoverCount;
    /**
     * Armed when the state-65 wind-up animation ends and cleared on the first shot, so each firing
     * animation launches at most one projectile.
     */
    private static boolean fireReady;
    /**
     * Time, in frameTime units, until state 123 drops its next fireball; it is reset to 500 after
     * each drop.
     */
    private static int dropFireTimer;
    /**
     * How many more times the current attackMode is repeated. When it is zero at the end of a
     * routine, attackMode switches instead.
     */
    private static int attackRepeats;
    /**
     * Bounces a type-24 actor has made. Before the first bounce, a falling actor with params[2]
     * zero cannot be touched; from the second bounce on, its horizontal speed is zeroed.
     */
    private int bounceCount = 0;

    /**
     * Runs one frame for all actors, walking each layer in list order. A branch that ends with
     * plain break falls through to the shared type-24 check and then postUpdate. Continue skips
     * both, and break refresh goes straight to postUpdate.
     */
    static void updateAll() {
        // Cleared every frame so that only a live type-27 actor outside Game.bossLevels[0] sets it
        // again below; if none does, it stays null for the frame.
        Game.bossActor = null;
        for (int layer = 0; layer < 7; layer++) {
            // Layer 4 is skipped entirely: its actors get neither behaviour nor postUpdate from
            // this loop.
            if (layer != 4) {
                Actor next;
                for (Actor actor = layers[layer]; actor != null; actor = next) {
                    // Taken before the actor runs, because types -1 and -11 call remove(), which
                    // may rewrite nextSlot. The walk then continues from the saved successor.
                    next = actor.nextSlot;
                    actor.updatedThisFrame = true;
                    // Labelled so that a branch can jump straight to postUpdate with break
                    // refresh, bypassing the type-24 state check after the switch.
                    refresh: {
                        // While Game.isPaused, no type logic runs, but every actor still gets
                        // postUpdate. Otherwise, in cutsceneMode, all types except 5, -6 and -4
                        // are reduced to an animation step and postUpdate.
                        if (!Game.isPaused) {
                            // during cutscenes most actors only advance their animation
                            if (cutsceneMode && actor.type != 5 && actor.type != -6 && actor.type != -4) {
                                // Only these types have their animation advanced during a
                                // cutscene; every other type is held on its current frame.
                                if (actor.type == 6 || actor.type == 18 || actor.type == 25 || actor.type == 27
                                        || actor.type == 30 || actor.type == 28 || actor.type == 32
                                        || actor.type == 31) {
                                    actor.animation.update(Main.frameTime);
                                }
                                // Called here and followed by continue, so the postUpdate at the
                                // bottom of the loop is not reached a second time.
                                actor.postUpdate();
                                continue;
                            }
                            dispatch: switch (actor.type) {
                                // Rising text block. It moves up each frame in proportion to
                                // scrollSpeed and, once past the exit limit, removes itself and
                                // returns Game to previousState. It always leaves through
                                // continue, so postUpdate never runs for it.
                                case -11:
                                    if (!actor.hidden) {
                                        // The font measurements of Game.refText are recomputed
                                        // only when textSizeDirty is set, and are then cached in
                                        // gameRefSizes until it is set again.
                                        if (Game.textSizeDirty) {
                                            Game.gameRefSizes = Game.fonts[3].getSizes(Game.refText, 124);
                                            Game.textSizeDirty = false;
                                        }
                                        // The step is per frame and not scaled by frameTime, so
                                        // the rise follows the frame rate. Example: a product
                                        // RISE_SPEED * scrollSpeed of 2048 moves 2 units per
                                        // frame.
                                        actor.posY -= GameConstants.RISE_SPEED * scrollSpeed >> 10;
                                        // Exit limit: the block height (string height times
                                        // gameRefSizes[0], shifted left 8 into position units)
                                        // made negative, minus a fixed margin. Example: height 20
                                        // with 10 lines gives 200 << 8 = 51200, so the limit is
                                        // -51200 - 55875 = -107075.
                                        long limit = -(Game.genericStringHeight * Game.gameRefSizes[0] << 8) - 55875;
                                        if (actor.posY < limit) {
                                            new StringBuffer().append("Y ").append(actor.posY);
                                            new StringBuffer()
                                                    .append("-I2F(cGame.m_genericStringHeight * cGame.gameRefSizes[0]) ")
                                                    .append(-(Game.genericStringHeight * Game.gameRefSizes[0] << 8));
                                            actor.remove();
                                            Game.setState(Game.previousState);
                                        }
                                    }
                                    continue;
                                // Plays its animation once, then marks itself type -1 for removal
                                // on its next visit. While animation 45 shows, it hurts a grounded
                                // player within HIT_RANGE and pushes them along its facing: facing
                                // 1 gives +KNOCKBACK_X, otherwise -KNOCKBACK_X.
                                case -8:
                                    {
                                        actor.animation.update(Main.frameTime);
                                        if (actor.animation.isFinished()) {
                                            actor.type = -1;
                                            break;
                                        }
                                        // posZ must be exactly 0, so a player in the air at any
                                        // height is not hit.
                                        if (actor.animation.currentAnim == 45
                                                && actor.isNear(Game.player.posX, Game.player.posY, GameConstants.HIT_RANGE)
                                                && Game.player.posZ == 0) {
                                            actor.damagePlayer(7, GameConstants.KNOCKBACK_X * (actor.facing == 1 ? 1 : -1), 0,
                                                    true, true);
                                        }
                                        break;
                                    }
                                // One-shot effect that keeps running during cutscenes. Pausing
                                // stops its animation, so a paused one never finishes or leaves.
                                case -4:
                                    if (!actor.paused) {
                                        actor.animation.update(Main.frameTime);
                                    }
                                    if (actor.animation.isFinished()) {
                                        actor.type = -1;
                                    }
                                    break;
                                // Deferred removal: other branches only set type -1, and the
                                // unlink happens when the list walk next reaches the actor,
                                // normally on the following frame.
                                case -1:
                                    actor.remove();
                                    break;
                                // No behaviour of its own. spriteId 42 skips even postUpdate
                                // through continue; any other sprite just gets postUpdate, whether
                                // on screen or not.
                                case 1:
                                    if (actor.spriteId != 42) {
                                        if (!actor.isOnScreen()) {
                                            break refresh;
                                        }
                                        break;
                                    }
                                    continue;
                                // Plays its animation and becomes type -1 once it has finished,
                                // but only while visible and on screen. Off screen the finish test
                                // is skipped, so it waits there.
                                case 2:
                                    if (!actor.paused) {
                                        actor.animation.update(Main.frameTime);
                                    }
                                    if (actor.isOnScreen()) {
                                        if (!actor.hidden && actor.animation.isFinished()) {
                                            actor.type = -1;
                                        }
                                        break;
                                    }
                                    break refresh;
                                case 4:
                                    // trigger area: fires when the tracked actor is inside it
                                    if (!actor.hidden) {
                                        // The checks run only with flag 0x1000 set and params[0]
                                        // not 6, 7 or 8. Each pass moves the area onto its anchor,
                                        // picks the target point and tests containment, clearing
                                        // flag 0x4000 whenever the target is outside.
                                        if (actor.params[0] != 6 && actor.params[0] != 7 && actor.params[0] != 8
                                                && (actor.flags & 0x1000) != 0) {
                                            int targetX = 0;
                                            int targetY = 0;
                                            Actor anchor;
                                            // If no actor has the anchor id in params[13], the
                                            // area keeps its last position and the test still
                                            // runs.
                                            if ((anchor = findById(actor.params[13])) != null) {
                                                // params[1] and params[2] are full width and height
                                                // in pixels; >> 1 << 8 halves them and converts to
                                                // position units. Example: width 64 gives 32 << 8 =
                                                // 8192, so posX sits 8192 left of the anchor. An odd
                                                // width such as 65 also gives 32.
                                                actor.posX = anchor.posX - (actor.params[1] >> 1 << 8);
                                                actor.posY = anchor.posY - (actor.params[2] >> 1 << 8);
                                                if (actor.params[11] > 0) {
                                                    // The polygon is translated by the gap between the
                                                    // new posX, posY and its first vertex. That vertex
                                                    // lands on the actor's corner and all other vertices
                                                    // keep their offsets from it.
                                                    Actor area = findById(actor.params[11]);
                                                    int shiftX = actor.posX - area.polygon[0];
                                                    int shiftY = actor.posY - area.polygon[1];
                                                    int length = area.polygon.length;
                                                    for (int index = 0; index < length; index += 2) {
                                                        area.polygon[index] = area.polygon[index] + shiftX;
                                                        area.polygon[index + 1] = area.polygon[index + 1] + shiftY;
                                                    }
                                                } else {
                                                    // With no polygon, the rectangle is centred on the
                                                    // anchor and spans the anchor position plus and
                                                    // minus half the width and half the height.
                                                    actor.bounds[0] = anchor.posX - (actor.params[1] >> 1 << 8);
                                                    actor.bounds[1] = anchor.posY - (actor.params[2] >> 1 << 8);
                                                    actor.bounds[2] = anchor.posX + (actor.params[1] >> 1 << 8);
                                                    actor.bounds[3] = anchor.posY + (actor.params[2] >> 1 << 8);
                                                }
                                            }
                                            // A positive params[4] tests that actor's position;
                                            // zero or less tests the player. If no actor has that
                                            // id, the target stays at 0, 0.
                                            if (actor.params[4] > 0) {
                                                Actor tracked;
                                                if ((tracked = findById(actor.params[4])) != null) {
                                                    targetX = tracked.posX;
                                                    targetY = tracked.posY;
                                                    // With params[12] equal to 1, an airborne target
                                                    // ends the test without touching flag 0x4000, so an
                                                    // earlier inside result is kept.
                                                    if (actor.params[12] == 1 && tracked.posZ > 0) {
                                                        break;
                                                    }
                                                }
                                            } else {
                                                targetX = Game.player.posX;
                                                // In player states 101 and 99 the height is
                                                // subtracted, so the tested point is the raised
                                                // position rather than the ground position.
                                                if (Game.player.state != 101 && Game.player.state != 99) {
                                                    targetY = Game.player.posY;
                                                } else {
                                                    targetY = Game.player.posY - Game.player.posZ;
                                                }
                                                if (actor.params[12] == 1 && Game.player.posZ > 0) {
                                                    break;
                                                }
                                            }
                                            // Area mode: the target must lie inside the polygon of
                                            // the actor whose id is in params[11]. The height
                                            // check that follows reads the player even when
                                            // params[4] tracks another actor.
                                            if (actor.params[11] > 0) {
                                                if (!pointInPolygon(targetX, targetY, findById(actor.params[11]).polygon)) {
                                                    actor.flags &= ~0x4000;
                                                    break;
                                                }
                                                if (actor.params[12] == 1 && Game.player.posZ > 0) {
                                                    actor.flags &= ~0x4000;
                                                    break;
                                                }
                                            } else {
                                                // Rectangle mode: each side is tested on its own. A
                                                // point exactly on an edge counts as inside, because
                                                // only strictly smaller or larger values reject it.
                                                if (targetX < actor.bounds[0]) {
                                                    actor.flags &= ~0x4000;
                                                    break;
                                                }
                                                if (targetX > actor.bounds[2]) {
                                                    actor.flags &= ~0x4000;
                                                    break;
                                                }
                                                if (targetY < actor.bounds[1]) {
                                                    actor.flags &= ~0x4000;
                                                    break;
                                                }
                                                if (targetY > actor.bounds[3]) {
                                                    actor.flags &= ~0x4000;
                                                    break;
                                                }
                                            }
                                            // Fires only outside Game.mode 1 and 2, and when the
                                            // target is the player, the player must also have
                                            // health left. activateTrigger is then called on every
                                            // frame the target stays inside.
                                            if (Game.mode != 2 && Game.mode != 1
                                                    && (actor.params[4] > 0 || Game.player.health > 0)) {
                                                actor.activateTrigger();
                                            }
                                        }
                                    }
                                    break;
                                // Player actor. At Game.levelId 14 in mode 0 the hint is hidden
                                // every frame. Game.hudAnimation advances only here, so it stops
                                // whenever playerFrozen is set.
                                case 5:
                                    if (Game.mode == 0 && Game.levelId == 14) {
                                        Game.showHint = false;
                                    }
                                    if (!playerFrozen) {
                                        if (!actor.paused) {
                                            actor.animation.update(Main.frameTime);
                                        }
                                        Game.hudAnimation.update(Main.frameTime);
                                        // Normal control needs a visible, unlocked player outside
                                        // Game.mode 1, 2, 3 and 5. Mode 5 takes the scripted path
                                        // below even when the player is hidden or locked; in the
                                        // remaining cases only applyMovement runs.
                                        if (!actor.hidden && !actor.controlLocked && Game.mode != 1 && Game.mode != 5
                                                && Game.mode != 2 && Game.mode != 3) {
                                            // Input is read before updatePlayer, so the player
                                            // update acts on this frame's input.
                                            handleInput();
                                            actor.updatePlayer();
                                            // Game.playerCooldown counts frames, while
                                            // attackCooldown below counts down by frameTime.
                                            if (Game.playerCooldown > 0) {
                                                Game.playerCooldown--;
                                            }
                                            // The scroll lock is released once the player moves
                                            // past scrollLockX; the type-27 routine turns it on
                                            // again in its state 3.
                                            if (Game.scrollLocked && actor.posX > Game.scrollLockX) {
                                                Game.scrollLocked = false;
                                            }
                                            if (attackCooldown > 0) {
                                                attackCooldown -= Main.frameTime;
                                            }
                                            // Example: frameTime 45 lowers the shake by 3 per
                                            // frame, while a frameTime below 15 gives a step of 0,
                                            // so the shake holds. Once the value reaches or passes
                                            // shakeMinimum, it is set to that value and decay
                                            // stops.
                                            if (shakeDecaying && (shakeIntensity -= Main.frameTime / 15) <= shakeMinimum) {
                                                shakeIntensity = shakeMinimum;
                                                shakeDecaying = false;
                                            }
                                        } else if (Game.mode == 5) {
                                            // scripted walk: land first, then walk to the target
                                            Game.inputLocked = true;
                                            // Falling phase: posZ moves by (velocityZ << 4) *
                                            // frameTime >> 10, and gravity is subtracted only
                                            // while the player is still above landingHeight. On
                                            // reaching it the player is snapped to that height and
                                            // set idle, and walking starts on the next frame.
                                            if (actor.posZ > landingHeight) {
                                                actor.posZ += (actor.velocityZ << 4) * Main.frameTime >> 10;
                                                actor.animation.setAnimation(96 + actor.facing, -1);
                                                if (actor.posZ > landingHeight) {
                                                    actor.velocityZ -= (GameConstants.GRAVITY << 4) * Main.frameTime >> 10;
                                                } else {
                                                    actor.velocityZ = 0;
                                                    actor.posZ = landingHeight;
                                                    actor.animation.setAnimation(1 + actor.facing, -1);
                                                    actor.setIdleState(0);
                                                }
                                            } else {
                                                // Walking phase: each axis moves by one step of
                                                // WALK_SPEED * frameTime >> 10, but only while the
                                                // gap left is larger than a step. Example with a
                                                // step of 100 and deltaX -250: it moves -100, then
                                                // -100, and with 50 left stepX becomes 0.
                                                int stepX = 0;
                                                int stepY = 0;
                                                int deltaX = Game.walkTarget.posX - actor.posX;
                                                int deltaY = Game.walkTarget.posY - actor.posY;
                                                if (Math.abs(deltaX) > GameConstants.WALK_SPEED * Main.frameTime >> 10) {
                                                    stepX = (deltaX < 0 ? -1 : 1)
                                                            * (GameConstants.WALK_SPEED * Main.frameTime >> 10);
                                                }
                                                if (Math.abs(deltaY) > GameConstants.WALK_SPEED * Main.frameTime >> 10) {
                                                    stepY = (deltaY < 0 ? -1 : 1)
                                                            * (GameConstants.WALK_SPEED * Main.frameTime >> 10);
                                                }
                                                // facing is 1 when the target is to the right and 0
                                                // otherwise. Animations come in pairs, so adding
                                                // facing picks the matching side: 5 or 6 here, 1 or
                                                // 2 for idle, 96 or 97 for falling.
                                                actor.facing = actor.posX < Game.walkTarget.posX ? 1 : 0;
                                                actor.animation.setAnimation(5 + actor.facing, -1);
                                                actor.posX += stepX;
                                                actor.posY += stepY;
                                                // When neither axis needs a full step, the player is
                                                // snapped onto the target, made idle, and Game goes
                                                // back to previousState.
                                                if (stepX == 0 && stepY == 0) {
                                                    actor.posX = Game.walkTarget.posX;
                                                    actor.posY = Game.walkTarget.posY;
                                                    actor.animation.setAnimation(1 + actor.facing, -1);
                                                    actor.setIdleState(0);
                                                    new StringBuffer().append("!!!!!!!!!!!! Set state back to ")
                                                            .append(Game.previousState);
                                                    Game.setState(Game.previousState);
                                                }
                                            }
                                        }
                                        // Runs for the player whenever playerFrozen is clear,
                                        // including the scripted walk and the hidden or locked
                                        // cases.
                                        actor.applyMovement();
                                    }
                                    break;
                                // Generic AI actor. Its animation advances unless paused, but
                                // updateAI and then applyMovement run only for a visible, living
                                // actor.
                                case 6:
                                    if (!actor.paused) {
                                        actor.animation.update(Main.frameTime);
                                    }
                                    if (!actor.hidden && !actor.dead) {
                                        actor.updateAI();
                                        actor.applyMovement();
                                    }
                                    break;
                                // Only updatePlatform runs, and only while visible; this branch
                                // does not advance the animation.
                                case 8:
                                    if (!actor.hidden) {
                                        actor.updatePlatform();
                                    }
                                    break;
                                // Projectile. Only states 9 and 13 move and collide; any other
                                // state leaves the dispatch at once, with the actor standing
                                // still.
                                case 13:
                                    if (!actor.paused) {
                                        actor.animation.update(Main.frameTime);
                                    }
                                    if (!actor.hidden && !actor.dead) {
                                        switch (actor.state) {
                                            case 9:
                                                // State 9 falls: posZ is integrated, gravity applies
                                                // while it is above zero, and any dip below zero is
                                                // clamped back to 0. Horizontal flight below
                                                // continues after landing.
                                                actor.posZ += (actor.velocityZ << 4) * Main.frameTime >> 10;
                                                if (actor.posZ > 0) {
                                                    actor.velocityZ -= (GameConstants.GRAVITY << 4) * Main.frameTime >> 10;
                                                    break;
                                                }
                                                if (actor.posZ < 0) {
                                                    actor.posZ = 0;
                                                }
                                                break;
                                            case 13:
                                                break;
                                            default:
                                                break dispatch;
                                        }
                                        // Motion is applied in both moving states before the hit
                                        // test, so collisions use this frame's position.
                                        actor.posX += actor.speedX * Main.frameTime >> 10;
                                        actor.posY += actor.speedY * Main.frameTime >> 10;
                                        int hit;
                                        // No hit is possible while the player is in state 105, or
                                        // when direction lies outside 0 to 128 inclusive.
                                        if (Game.player.state == 105) {
                                            hit = 0;
                                        } else {
                                            int result = 0;
                                            if (actor.direction >= 0 && actor.direction <= 128) {
                                                int[] playerBox = Game.player.getBodyBox();
                                                // Unless the player is in state 101, a vertical gap
                                                // above 2816 position units rules out a hit, even if
                                                // the boxes would overlap.
                                                if (Game.player.state != 101 && (actor.posY - Game.player.posY < 0
                                                        ? -(actor.posY - Game.player.posY)
                                                        : actor.posY - Game.player.posY) > 2816) {
                                                    hit = 0;
                                                } else {
                                                    // The result depends on this actor's state. In state
                                                    // 11 it takes 25 damage itself; in state 13 it deals
                                                    // 25 to the player; otherwise it calls onImpact(15),
                                                    // first setting needsRefresh if the player is in
                                                    // state 101 and grabCooldown is not positive.
                                                    if (intersects(playerBox, actor.getAttackBox())) {
                                                        result = 1;
                                                        if (actor.state == 11) {
                                                            actor.takeHit(25, 0, true);
                                                        } else if (actor.state == 13) {
                                                            actor.damagePlayer(25, 0, 0, true, true);
                                                        } else {
                                                            if (Game.player.state == 101 && grabCooldown <= 0) {
                                                                needsRefresh = true;
                                                            }
                                                            actor.onImpact(15);
                                                        }
                                                    }
                                                    hit = result;
                                                }
                                            } else {
                                                hit = 0;
                                            }
                                        }
                                        // After any hit, despawnTimer is cleared, a projectile
                                        // showing animation 26 switches to falling state 9, and
                                        // animation 50 or 51 is chosen by facing, with facing 1
                                        // giving 50.
                                        if (hit != 0) {
                                            actor.despawnTimer = 0;
                                            if (actor.animation.currentAnim == 26) {
                                                actor.changeState(9);
                                            }
                                            if (actor.facing == 1) {
                                                actor.animation.setAnimation(50, 1);
                                                break;
                                            }
                                            actor.animation.setAnimation(51, 1);
                                        }
                                    }
                                    break;
                                case 19:
                                    if (actor.variant == 31) {}
                                    break;
                                case 24:
                                    {
                                        // An actor with params[1] equal to 4, whose bit params[3]
                                        // is set in Game.collectedFlags, does nothing at all: no
                                        // animation, no touch test, no bouncing. Example:
                                        // params[3] 2 checks mask 4.
                                        if (actor.params[1] == 4 && (Game.collectedFlags & 1 << actor.params[3]) != 0) {
                                            break;
                                        }
                                        if (!actor.paused) {
                                            actor.animation.update(Main.frameTime);
                                        }
                                        switch (actor.state) {
                                            // State 0 waits for contact, 1 and 2 are single-frame
                                            // steps, and 3 retires the actor. From state 1 it
                                            // takes three frames to reach type -1, or two when
                                            // params[1] is not 0, 1, 3 or 5.
                                            case 0:
                                                {
                                                    // While a first fall is still in progress (vertical
                                                    // speed not zero, params[2] zero, no bounce yet),
                                                    // the actor cannot be touched.
                                                    if (actor.velocityZ != 0 && actor.params[2] == 0 && actor.bounceCount <= 0) {
                                                        break;
                                                    }
                                                    boolean touched;
                                                    // A touch is refused when the player has no health
                                                    // left or this actor is dead.
                                                    if (Game.player.health <= 0) {
                                                        touched = false;
                                                    } else if (actor.dead) {
                                                        touched = false;
                                                    } else {
                                                        boolean overlap;
                                                        // For params[2] zero, outside cutscenes and unless
                                                        // the player is in state 99, the test uses the
                                                        // player's feet box; every other case uses the
                                                        // player's full body box.
                                                        if (actor.params[2] == 0 && !Game.isCutscene() && actor.params[2] == 0
                                                                && Game.player.state != 99) {
                                                            overlap = intersects(actor.getBodyBox(), Game.player.getFeetBox());
                                                        } else {
                                                            overlap = intersects(actor.getBodyBox(), Game.player.getBodyBox());
                                                        }
                                                        // For params[2] above 1, a vertical gap greater than
                                                        // 4608 units cancels any overlap.
                                                        if (actor.params[2] > 1 && (actor.posY - Game.player.posY < 0
                                                                ? -(actor.posY - Game.player.posY)
                                                                : actor.posY - Game.player.posY) > 4608) {
                                                            overlap = false;
                                                        }
                                                        touched = overlap;
                                                    }
                                                    if (touched) {
                                                        actor.onTouched();
                                                    }
                                                    break;
                                                }
                                            case 1:
                                                actor.state = 2;
                                                break;
                                            case 2:
                                                // Only params[1] values 0, 1, 3 and 5 spend a frame
                                                // in state 3. Others become type -1 here, and break
                                                // dispatch skips the bounce physics below.
                                                if (actor.params[1] != 3 && actor.params[1] != 1 && actor.params[1] != 5
                                                        && actor.params[1] != 0) {
                                                    actor.type = -1;
                                                    break dispatch;
                                                }
                                                actor.state = 3;
                                                break;
                                            case 3:
                                                actor.type = -1;
                                                break;
                                            default:
                                                break;
                                        }
                                        // Bouncing runs only outside cutscenes, and only for
                                        // params[2] zero while in the air, independently of the
                                        // state machine above.
                                        if (!Game.isCutscene()) {
                                            // bouncing pickup
                                            if (actor.posZ > 0 && actor.params[2] == 0) {
                                                // A bounce needs a downward speed above
                                                // BOUNCE_MIN_SPEED. The speed is halved with >> 1
                                                // and reversed, and posZ is set to 256 so the next
                                                // frame starts in the air. Example: velocityZ -4000
                                                // becomes 2000, while -4001 >> 1 is -2001, giving
                                                // 2001.
                                                actor.posZ += (actor.velocityZ << 4) * Main.frameTime >> 10;
                                                if (actor.posZ > 0) {
                                                    actor.velocityZ -= (GameConstants.GRAVITY << 4) * Main.frameTime >> 10;
                                                } else if (-actor.velocityZ > GameConstants.BOUNCE_MIN_SPEED) {
                                                    actor.bounceCount++;
                                                    actor.velocityZ = actor.velocityZ >> 1 < 0 ? -(actor.velocityZ >> 1)
                                                            : actor.velocityZ >> 1;
                                                    actor.posZ = 256;
                                                } else {
                                                    // A slow landing ends the motion: the actor rests at
                                                    // height 0 and despawnTimer starts at 3000.
                                                    actor.despawnTimer = 3000;
                                                    actor.velocityZ = 0;
                                                    actor.posZ = 0;
                                                }
                                            }
                                            // From the second bounce on, both horizontal speed
                                            // components are cleared.
                                            if (actor.bounceCount > 1) {
                                                actor.speedX = 0;
                                                actor.speedY = 0;
                                            }
                                        }
                                        break;
                                    }
                                case 27:
                                    // goblin boss
                                    if (!actor.paused) {
                                        actor.animation.update(Main.frameTime);
                                    }
                                    if (!actor.hidden && !actor.dead) {
                                        // Registers as Game.bossActor only while alive and not on
                                        // the level in Game.bossLevels[0]. Because the field is
                                        // cleared each frame, this must hold on every frame.
                                        if (actor.health > 0 && Game.currentLevel != Game.bossLevels[0]) {
                                            Game.bossActor = actor;
                                        }
                                        // Motion is applied before the state logic, so velocities
                                        // chosen below take effect on the next frame.
                                        actor.holdAnimation = false;
                                        actor.posX += glideVelX * Main.frameTime >> 10;
                                        actor.posY += glideVelY * Main.frameTime >> 10;
                                        actor.posZ += actor.velocityZ * Main.frameTime >> 10;
                                        actor.contactCount = 0;
                                        // contactCount is zeroed before resolveCollisions and
                                        // hitCounter after it, both following the move, so
                                        // collision handling sees this frame's position.
                                        resolveCollisions(actor);
                                        hitCounter = 0;
                                        // States 2, 57, 70 and 82 break out to the shared check
                                        // after this switch, which resets the attack and returns
                                        // to state 0 when their animation ends. All other states
                                        // leave through break dispatch and manage their own exits.
                                        switch (actor.state) {
                                            case 0:
                                                {
                                                    // Idle: the actor faces the player and plays
                                                    // animation 4 while idleTime counts down by
                                                    // frameTime. At zero or below, attackMode picks the
                                                    // opening state; a value outside 0 to 4 leaves it
                                                    // idle.
                                                    if (actor.idleTime <= 0) {
                                                        switch (attackMode) {
                                                            case 0:
                                                                actor.enterState(58);
                                                                break;
                                                            case 1:
                                                            case 2:
                                                            case 3:
                                                                actor.enterState(63);
                                                                break;
                                                            case 4:
                                                                actor.enterState(121);
                                                                break;
                                                            default:
                                                                break;
                                                        }
                                                        break dispatch;
                                                    }
                                                    actor.facing = actor.posX < Game.player.posX ? 1 : 0;
                                                    actor.playAnimation(4);
                                                    new StringBuffer().append("Goblin Idle Time ").append(actor.idleTime);
                                                    actor.idleTime -= Main.frameTime;
                                                    break dispatch;
                                                }
                                            case 2:
                                            case 57:
                                            case 82:
                                                break;
                                            // When the animation ends, event params[1] is queued
                                            // unless it is -1 or 65535, Game.linkedActor is
                                            // removed and the link cleared, scrolling is locked,
                                            // and state 4 begins. Until then nothing else happens.
                                            case 3:
                                                if (actor.animation.isFinished()) {
                                                    if (actor.params[1] != -1 && actor.params[1] != 65535) {
                                                        Game.queueEvent(100, 0, actor.params[1], -1, -1);
                                                    }
                                                    Actor linked;
                                                    if ((linked = Game.linkedActor) != null) {
                                                        linked.remove();
                                                    }
                                                    Game.linkedActor = null;
                                                    Game.linkedActorId = -1;
                                                    Game.scrollLocked = true;
                                                    actor.enterState(4);
                                                }
                                                break dispatch;
                                            case 58:
                                                {
                                                    // Aligned when the Y gap is at most
                                                    // ALIGN_TOLERANCE_Y. Mode 0 moves on to 59 and mode
                                                    // 3 to 63; other modes stay in 58 and repeat this
                                                    // branch, sound included, on every frame.
                                                    if ((Game.player.posY - actor.posY < 0 ? -(Game.player.posY - actor.posY)
                                                            : Game.player.posY - actor.posY) <= GameConstants.ALIGN_TOLERANCE_Y) {
                                                        new StringBuffer().append("Execute Attack Mode = ").append(attackMode);
                                                        Game.playSound(27, false);
                                                        attackCooldown = 1000;
                                                        switch (attackMode) {
                                                            case 0:
                                                                actor.enterState(59);
                                                                break;
                                                            case 3:
                                                                actor.enterState(63);
                                                                break;
                                                            default:
                                                                break;
                                                        }
                                                        break dispatch;
                                                    }
                                                    new StringBuffer().append("Try to Lineup with Spiderman = ")
                                                            .append(attackMode);
                                                    actor.facing = actor.posX < Game.player.posX ? 1 : 0;
                                                    actor.playAnimation(10);
                                                    // Not aligned: glideVelY is set toward the player.
                                                    // glideVelX keeps its earlier value, so any
                                                    // horizontal glide continues.
                                                    if (Game.player.posY - actor.posY > GameConstants.ALIGN_TOLERANCE_Y) {
                                                        glideVelY = GameConstants.GLIDER_SPEED;
                                                        break dispatch;
                                                    }
                                                    if (actor.posY - Game.player.posY > GameConstants.ALIGN_TOLERANCE_Y) {
                                                        glideVelY = -GameConstants.GLIDER_SPEED;
                                                    }
                                                    break dispatch;
                                                }
                                            case 59:
                                                {
                                                    // Closes in on X the same way and enters melee state
                                                    // 60 within ATTACK_RANGE_X. glideVelY is left as it
                                                    // was.
                                                    if ((Game.player.posX - actor.posX < 0 ? -(Game.player.posX - actor.posX)
                                                            : Game.player.posX - actor.posX) <= GameConstants.ATTACK_RANGE_X) {
                                                        actor.enterState(60);
                                                        break dispatch;
                                                    }
                                                    new StringBuffer().append("Try to move towards Spiderman = ")
                                                            .append(attackMode);
                                                    actor.facing = actor.posX < Game.player.posX ? 1 : 0;
                                                    actor.playAnimation(10);
                                                    if (Game.player.posX - actor.posX > GameConstants.ATTACK_RANGE_X) {
                                                        glideVelX = GameConstants.APPROACH_SPEED;
                                                        break dispatch;
                                                    }
                                                    if (actor.posX - Game.player.posX > GameConstants.ATTACK_RANGE_X) {
                                                        glideVelX = -GameConstants.APPROACH_SPEED;
                                                    }
                                                    break dispatch;
                                                }
                                            case 60:
                                                {
                                                    // Finishing the animation switches to 57, but the
                                                    // hit test below still runs in the same frame.
                                                    if (actor.animation.isFinished()) {
                                                        actor.enterState(57);
                                                    }
                                                    // Deals damage only after animation frame 0, when
                                                    // the attack box meets the player's body and the Y
                                                    // gap is under 2560 units.
                                                    if (0 != actor.animation.frame
                                                            && intersects(actor.getAttackBox(), Game.player.getBodyBox())
                                                            && (actor.posY - Game.player.posY < 0
                                                                    ? -(actor.posY - Game.player.posY)
                                                                    : actor.posY - Game.player.posY) < 2560) {
                                                        actor.damagePlayer(7,
                                                                GameConstants.KNOCKBACK_X * (actor.facing == 1 ? 1 : -1),
                                                                GameConstants.KNOCKBACK_UP, true, true);
                                                    }
                                                    break dispatch;
                                                }
                                            // Both glide velocities are zeroed first, so the actor
                                            // stops on an axis unless that gap is still larger
                                            // than one frame's travel.
                                            case 63:
                                                {
                                                    glideVelX = 0;
                                                    glideVelY = 0;
                                                    int deltaX = waypointX - actor.posX;
                                                    int deltaY = waypointY - actor.posY;
                                                    int distanceX = deltaX;
                                                    // Arrival is judged on X alone, so the Y gap can
                                                    // still be large. The waypoint is mapped to screen
                                                    // coordinates and tested against a fixed rectangle;
                                                    // if it lies outside, state 63 is entered again.
                                                    if (Math.abs(deltaX) < GameConstants.ARRIVE_DISTANCE) {
                                                        if (!pointInRect(Main.toScreen(waypointX) - Animation.frameOffsets[1][12],
                                                                Main.toScreen(waypointY) - Animation.offsetY(1),
                                                                new int[]{-30, 0, 158, 149})) {
                                                            actor.enterState(63);
                                                            break dispatch;
                                                        }
                                                        // When within NEAR_RANGE of the waypoint and
                                                        // attackMode is not 2, it attacks at once: mode 3
                                                        // through 66, others through 65. Otherwise mode 3
                                                        // approaches through 83 and the rest dive through
                                                        // 64.
                                                        if (actor.isNear(waypointX, waypointY, GameConstants.NEAR_RANGE)
                                                                && attackMode != 2) {
                                                            if (attackMode == 3) {
                                                                actor.enterState(66);
                                                                break dispatch;
                                                            }
                                                            actor.enterState(65);
                                                            break dispatch;
                                                        }
                                                        if (attackMode == 3) {
                                                            actor.enterState(83);
                                                            break dispatch;
                                                        }
                                                        actor.enterState(64);
                                                        break dispatch;
                                                    }
                                                    // Each axis glides at GLIDER_SPEED only while its
                                                    // gap exceeds one frame's travel, GLIDER_SPEED *
                                                    // frameTime >> 10; a smaller gap leaves that
                                                    // component at 0.
                                                    if (Math.abs(distanceX) > GameConstants.GLIDER_SPEED * Main.frameTime >> 10) {
                                                        glideVelX = (deltaX < 0 ? -1 : 1) * GameConstants.GLIDER_SPEED;
                                                    }
                                                    if (Math.abs(deltaY) > GameConstants.GLIDER_SPEED * Main.frameTime >> 10) {
                                                        glideVelY = (deltaY < 0 ? -1 : 1) * GameConstants.GLIDER_SPEED;
                                                    }
                                                    actor.facing = actor.posX < waypointX ? 1 : 0;
                                                    actor.playAnimation(10);
                                                    break dispatch;
                                                }
                                            case 64:
                                                {
                                                    // Animation 12 or 13 hands over to 14 when it
                                                    // finishes, while the dive carries on.
                                                    if ((actor.animation.currentAnim == 12 || actor.animation.currentAnim == 13)
                                                            && actor.animation.isFinished()) {
                                                        actor.playAnimation(14);
                                                    }
                                                    glideVelX = 0;
                                                    glideVelY = 0;
                                                    int deltaX = waypointX - actor.posX;
                                                    int deltaY = waypointY - actor.posY;
                                                    // Each axis moves at DIVE_SPEED or, once within one
                                                    // frame's travel, is snapped onto the waypoint. Both
                                                    // velocities are 0 only after both axes have been
                                                    // snapped.
                                                    if (Math.abs(deltaX) > GameConstants.DIVE_SPEED * Main.frameTime >> 10) {
                                                        glideVelX = (deltaX < 0 ? -1 : 1) * GameConstants.DIVE_SPEED;
                                                    } else {
                                                        actor.posX = waypointX;
                                                    }
                                                    if (Math.abs(deltaY) > GameConstants.DIVE_SPEED * Main.frameTime >> 10) {
                                                        glideVelY = (deltaY < 0 ? -1 : 1) * GameConstants.DIVE_SPEED;
                                                    } else {
                                                        actor.posY = waypointY;
                                                    }
                                                    // After arrival, during animation 14 or 15, mode 2
                                                    // attacks at once with 65 and other modes start
                                                    // animation 16 with holdAnimation. When 16 or 17
                                                    // finishes, the attack starts with 66 for mode 3 or
                                                    // 65 otherwise. Each attack start plays sound 27 and
                                                    // sets attackCooldown to 1000.
                                                    if (glideVelX == 0 && glideVelY == 0) {
                                                        if (actor.animation.currentAnim != 14 && actor.animation.currentAnim != 15) {
                                                            if ((actor.animation.currentAnim == 16 || actor.animation.currentAnim == 17)
                                                                    && actor.animation.isFinished()) {
                                                                Game.playSound(27, false);
                                                                attackCooldown = 1000;
                                                                if (attackMode == 3) {
                                                                    actor.enterState(66);
                                                                } else {
                                                                    actor.enterState(65);
                                                                }
                                                            }
                                                        } else if (attackMode == 2) {
                                                            Game.playSound(27, false);
                                                            attackCooldown = 1000;
                                                            actor.enterState(65);
                                                        } else {
                                                            actor.holdAnimation = true;
                                                            actor.playAnimation(16);
                                                        }
                                                    }
                                                    break dispatch;
                                                }
                                            case 65:
                                                {
                                                    // The same contact damage as state 60, checked on
                                                    // every frame of this state after frame 0.
                                                    if (0 != actor.animation.frame
                                                            && intersects(actor.getAttackBox(), Game.player.getBodyBox())
                                                            && (actor.posY - Game.player.posY < 0
                                                                    ? -(actor.posY - Game.player.posY)
                                                                    : actor.posY - Game.player.posY) < 2560) {
                                                        actor.damagePlayer(7,
                                                                GameConstants.KNOCKBACK_X * (actor.facing == 1 ? 1 : -1),
                                                                GameConstants.KNOCKBACK_UP, true, true);
                                                    }
                                                    // When wind-up animation 22 or 23 ends, the actor
                                                    // turns to the player, starts firing animation 24
                                                    // and arms fireReady.
                                                    if ((actor.animation.currentAnim == 22 || actor.animation.currentAnim == 23)
                                                            && actor.animation.isFinished()) {
                                                        actor.holdAnimation = true;
                                                        actor.facing = actor.posX < Game.player.posX ? 1 : 0;
                                                        actor.playAnimation(24);
                                                        fireReady = true;
                                                    }
                                                    new StringBuffer().append("animationPlayer.GetFrame() = ")
                                                            .append(actor.animation.frame).append(" fire ").append(fireReady);
                                                    // With fireReady set, animation 18 or 19 past frame
                                                    // 5 only plays sound 32 and disarms, while animation
                                                    // 24 or 25 past frame 1 launches a projectile.
                                                    // Either way fireReady is cleared, so each animation
                                                    // fires once.
                                                    if (actor.animation.currentAnim != 18 && actor.animation.currentAnim != 19
                                                            || actor.animation.frame <= 5 || !fireReady) {
                                                        if ((actor.animation.currentAnim == 24 || actor.animation.currentAnim == 25)
                                                                && actor.animation.frame > 1 && fireReady) {
                                                            // launch a fireball towards the player
                                                            Game.playSound(32, false);
                                                            // Spawn parameters for create(). Slot 1 takes a
                                                            // fresh id from Game.nextActorId, and slots 2 and 3
                                                            // place the shot 50 units ahead of the actor's >> 8
                                                            // position, on the side it faces.
                                                            int[] spawnParams = new int[12];
                                                            spawnParams[0] = 13;
                                                            spawnParams[1] = Game.nextActorId++;
                                                            spawnParams[2] = (actor.posX >> 8) + 50 * (actor.facing == 1 ? 1 : -1);
                                                            spawnParams[3] = actor.posY >> 8;
                                                            spawnParams[4] = 12;
                                                            spawnParams[5] = 16;
                                                            spawnParams[6] = 26;
                                                            spawnParams[7] = 1;
                                                            spawnParams[8] = 0;
                                                            spawnParams[9] = 1;
                                                            spawnParams[10] = 11520;
                                                            spawnParams[11] = 50;
                                                            Actor fireball;
                                                            (fireball = create(spawnParams)).spawn();
                                                            fireball.velocityZ = 0;
                                                            fireball.state = 13;
                                                            fireball.facing = actor.facing;
                                                            fireball.speedX = GameConstants.PROJECTILE_SPEED * (actor.facing == 1 ? 1 : -1);
                                                            // Aims at the player: the vertical speed is |dy| *
                                                            // PROJECTILE_SPEED / (|dx| + 1), capped at
                                                            // PROJECTILE_SPEED and signed toward the player. The
                                                            // + 1 keeps the division defined when dx is 0.
                                                            // Example: dx 10000 and dy 5000 give about half of
                                                            // PROJECTILE_SPEED.
                                                            fireball.speedY = (Game.player.posY - actor.posY < 0 ? -1 : 1)
                                                                    * (GameConstants.PROJECTILE_SPEED < (Game.player.posY - actor.posY < 0
                                                                            ? -(Game.player.posY - actor.posY)
                                                                            : Game.player.posY - actor.posY) * GameConstants.PROJECTILE_SPEED
                                                                            / ((Game.player.posX - actor.posX < 0
                                                                                    ? -(Game.player.posX - actor.posX)
                                                                                    : Game.player.posX - actor.posX) + 1)
                                                                            ? GameConstants.PROJECTILE_SPEED
                                                                            : (Game.player.posY - actor.posY < 0
                                                                                    ? -(Game.player.posY - actor.posY)
                                                                                    : Game.player.posY - actor.posY) * GameConstants.PROJECTILE_SPEED
                                                                                    / ((Game.player.posX - actor.posX < 0
                                                                                            ? -(Game.player.posX - actor.posX)
                                                                                            : Game.player.posX - actor.posX) + 1));
                                                            fireball.owner = actor;
                                                            fireball.changeState(13);
                                                            fireball.owner = null;
                                                            fireReady = false;
                                                            shotCount++;
                                                        }
                                                    } else {
                                                        Game.playSound(32, false);
                                                        fireReady = false;
                                                    }
                                                    // When firing animation 24 or 25 finishes, state 65
                                                    // restarts until three shots are fired, then
                                                    // shotCount resets and 82 follows. When 18 or 19
                                                    // finishes, one repeat is spent or attackMode
                                                    // becomes 1, and the actor goes idle.
                                                    if (actor.animation.currentAnim != 24 && actor.animation.currentAnim != 25
                                                            || !actor.animation.isFinished()) {
                                                        if (actor.animation.currentAnim != 18 && actor.animation.currentAnim != 19
                                                                || !actor.animation.isFinished()) {
                                                            break dispatch;
                                                        }
                                                        fireReady = false;
                                                        if (attackRepeats > 0) {
                                                            attackRepeats--;
                                                        } else {
                                                            attackMode = 1;
                                                        }
                                                        actor.enterState(0);
                                                        break dispatch;
                                                    }
                                                    fireReady = false;
                                                    if (shotCount < 3) {
                                                        actor.enterState(65);
                                                        break dispatch;
                                                    }
                                                    shotCount = 0;
                                                    actor.enterState(82);
                                                    break dispatch;
                                                }
                                            case 66:
                                                // Grab attempt: contact with a Y gap under 2560
                                                // turns the actor to the player and leads to 68.
                                                // Without contact, the end of the animation leads to
                                                // 67, and from there to 57 after resetAttack.
                                                if (intersects(actor.getAttackBox(), Game.player.getBodyBox())
                                                        && (actor.posY - Game.player.posY < 0
                                                                ? -(actor.posY - Game.player.posY)
                                                                : actor.posY - Game.player.posY) < 2560) {
                                                    actor.facing = actor.posX < Game.player.posX ? 1 : 0;
                                                    actor.enterState(68);
                                                    break dispatch;
                                                }
                                                if (actor.animation.isFinished()) {
                                                    actor.enterState(67);
                                                }
                                                break dispatch;
                                            case 67:
                                                if (actor.animation.isFinished()) {
                                                    actor.resetAttack();
                                                    actor.enterState(57);
                                                }
                                                break dispatch;
                                            // States 68 and 72 set Game.inputLocked on every frame
                                            // until their animations end.
                                            case 68:
                                                Game.inputLocked = true;
                                                if (actor.animation.isFinished()) {
                                                    actor.enterState(72);
                                                }
                                                break dispatch;
                                            case 70:
                                                {
                                                    // Contact damage with the strong upward knockback.
                                                    // The plain break leads to the shared
                                                    // end-of-animation reset after the switch.
                                                    if (0 != actor.animation.frame
                                                            && intersects(actor.getAttackBox(), Game.player.getBodyBox())
                                                            && (actor.posY - Game.player.posY < 0
                                                                    ? -(actor.posY - Game.player.posY)
                                                                    : actor.posY - Game.player.posY) < 2560) {
                                                        actor.damagePlayer(7,
                                                                GameConstants.KNOCKBACK_X * (actor.facing == 1 ? 1 : -1),
                                                                GameConstants.KNOCKBACK_UP_STRONG, true, true);
                                                    }
                                                    break;
                                                }
                                            // 71 leads into 70 when its animation ends.
                                            case 71:
                                                if (actor.animation.isFinished()) {
                                                    actor.enterState(70);
                                                }
                                                break dispatch;
                                            case 72:
                                                // release the grabbed player with a throw
                                                Game.inputLocked = true;
                                                if (actor.animation.isFinished()) {
                                                    Game.player.hidden = false;
                                                    Game.player.setIdleState(0);
                                                    // Release: the player is shown again, made idle,
                                                    // moved 20480 units in the facing direction, and
                                                    // damaged with half of KNOCKBACK_UP_STRONG.
                                                    Game.player.posX += (actor.facing == 1 ? 1 : -1) * 20480;
                                                    actor.damagePlayer(7,
                                                            GameConstants.KNOCKBACK_X * (actor.facing == 1 ? 1 : -1),
                                                            GameConstants.KNOCKBACK_UP_STRONG >> 1, true, true);
                                                    actor.resetAttack();
                                                    actor.enterState(0);
                                                }
                                                break dispatch;
                                            // Approach for mode 3: the actor moves at
                                            // APPROACH_SPEED on each axis while that gap exceeds
                                            // one DIVE_SPEED frame step, faces the player rather
                                            // than the waypoint, and on arrival snaps onto the
                                            // waypoint and tries the grab in 66.
                                            case 83:
                                                {
                                                    glideVelX = 0;
                                                    glideVelY = 0;
                                                    int deltaX = waypointX - actor.posX;
                                                    int deltaY = waypointY - actor.posY;
                                                    if (Math.abs(deltaX) > GameConstants.DIVE_SPEED * Main.frameTime >> 10) {
                                                        glideVelX = (deltaX < 0 ? -1 : 1) * GameConstants.APPROACH_SPEED;
                                                    }
                                                    if (Math.abs(deltaY) > GameConstants.DIVE_SPEED * Main.frameTime >> 10) {
                                                        glideVelY = (deltaY < 0 ? -1 : 1) * GameConstants.APPROACH_SPEED;
                                                    }
                                                    if (glideVelX == 0 && glideVelY == 0) {
                                                        actor.posX = waypointX;
                                                        actor.posY = waypointY;
                                                        actor.enterState(66);
                                                        break dispatch;
                                                    }
                                                    actor.facing = actor.posX < Game.player.posX ? 1 : 0;
                                                    actor.playAnimation(10);
                                                    break dispatch;
                                                }
                                            // 87 leads into 88 when its animation ends, and 88
                                            // checks the health thresholds when its own animation
                                            // ends.
                                            case 87:
                                                if (actor.animation.isFinished()) {
                                                    actor.enterState(88);
                                                }
                                                break dispatch;
                                            case 88:
                                                if (actor.animation.isFinished()) {
                                                    new StringBuffer().append("EXECUTE CINE WITH BEHAVIOUR ")
                                                            .append(actor.params[8]);
                                                    // params[8] of 1 or 2 selects the threshold pair
                                                    // (params[2], params[3]) or (params[4], params[5]).
                                                    // The event is queued when health as a whole-number
                                                    // percentage falls below the threshold. Example:
                                                    // health 30 of 120 gives 25, below a threshold of
                                                    // 50. maxHealth must not be zero here.
                                                    switch (actor.params[8] - 1) {
                                                        case 0:
                                                            if (100 * actor.health / actor.maxHealth < actor.params[2]) {
                                                                Game.queueEvent(100, 1, actor.params[3], -1, -1);
                                                            }
                                                            break;
                                                        case 1:
                                                            if (100 * actor.health / actor.maxHealth < actor.params[4]) {
                                                                Game.queueEvent(100, 1, actor.params[5], -1, -1);
                                                            }
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                    actor.resetAttack();
                                                    actor.enterState(0);
                                                }
                                                break dispatch;
                                            // Retreat: glideVelX points away from the player on
                                            // every frame. When the animation ends, the actor
                                            // switches to attackMode 3 and glides to the waypoint
                                            // in 63, with a cooldown of 500.
                                            case 115:
                                                glideVelX = Game.player.posX < actor.posX ? GameConstants.RETREAT_SPEED
                                                        : -GameConstants.RETREAT_SPEED;
                                                if (actor.animation.isFinished()) {
                                                    attackCooldown = 500;
                                                    Game.playSound(27, false);
                                                    attackMode = 3;
                                                    actor.enterState(63);
                                                }
                                                break dispatch;
                                            case 121:
                                                {
                                                    // After animation 12 or 13 ends, hover animation 56
                                                    // starts and shotCount resets. While 55 or 56 plays,
                                                    // each frame spends one hoverCount on lift; at zero
                                                    // the actor stops rising and starts dropping fire in
                                                    // 123.
                                                    if (actor.animation.currentAnim != 12 && actor.animation.currentAnim != 13
                                                            || !actor.animation.isFinished()) {
                                                        if (actor.animation.currentAnim != 56 && actor.animation.currentAnim != 55) {
                                                            break dispatch;
                                                        }
                                                        if (hoverCount > 0) {
                                                            hoverCount--;
                                                            actor.velocityZ = GameConstants.HOVER_LIFT;
                                                            break dispatch;
                                                        }
                                                        actor.velocityZ = 0;
                                                        actor.enterState(123);
                                                        break dispatch;
                                                    }
                                                    actor.playAnimation(56);
                                                    shotCount = 0;
                                                    break dispatch;
                                                }
                                            case 122:
                                                {
                                                    // Descends at DESCEND_SPEED until posZ reaches 0,
                                                    // then plays animation 16 with holdAnimation until
                                                    // it ends. After that one repeat is spent or
                                                    // attackMode becomes 2, and the actor goes idle.
                                                    if (actor.posZ > 0) {
                                                        actor.velocityZ = -GameConstants.DESCEND_SPEED;
                                                        break dispatch;
                                                    }
                                                    actor.velocityZ = 0;
                                                    actor.posZ = 0;
                                                    if (actor.animation.currentAnim != 16 && actor.animation.currentAnim != 17
                                                            || !actor.animation.isFinished()) {
                                                        actor.holdAnimation = true;
                                                        actor.playAnimation(16);
                                                        break dispatch;
                                                    }
                                                    if (attackRepeats > 0) {
                                                        attackRepeats--;
                                                    } else {
                                                        attackMode = 2;
                                                    }
                                                    actor.enterState(0);
                                                    break dispatch;
                                                }
                                            case 123:
                                                {
                                                    // Drops up to six fireballs at the player's current
                                                    // position, one every 500 frameTime units, then
                                                    // resets shotCount and descends through 122.
                                                    if (dropFireTimer <= 0) {
                                                        if (shotCount < 6) {
                                                            // drop a fireball onto the player's position
                                                            shotCount++;
                                                            dropFireTimer = 500;
                                                            int[] spawnParams = new int[12];
                                                            spawnParams[0] = 13;
                                                            spawnParams[1] = Game.nextActorId++;
                                                            spawnParams[2] = Game.player.posX >> 8;
                                                            spawnParams[3] = Game.player.posY >> 8;
                                                            spawnParams[4] = 12;
                                                            spawnParams[5] = 16;
                                                            spawnParams[6] = 26;
                                                            spawnParams[7] = 1;
                                                            spawnParams[8] = 0;
                                                            spawnParams[9] = 1;
                                                            spawnParams[10] = 81920;
                                                            spawnParams[11] = 50;
                                                            Actor fireball;
                                                            (fireball = create(spawnParams)).spawn();
                                                            // Spawned at the player with a downward velocityZ
                                                            // and no horizontal speed; its state is set to 5
                                                            // before changeState(11) runs.
                                                            fireball.velocityZ = -GameConstants.DROP_SPEED;
                                                            fireball.facing = actor.facing;
                                                            fireball.speedX = 0;
                                                            fireball.speedY = 0;
                                                            fireball.state = 5;
                                                            fireball.owner = actor;
                                                            fireball.changeState(11);
                                                            fireball.owner = null;
                                                            break dispatch;
                                                        }
                                                        shotCount = 0;
                                                        actor.enterState(122);
                                                        break dispatch;
                                                    }
                                                    new StringBuffer().append("Goblin DropFire Time ").append(dropFireTimer);
                                                    // The timer counts down only between drops, so each
                                                    // drop happens on the first frame it is at or below
                                                    // zero.
                                                    dropFireTimer -= Main.frameTime;
                                                    break dispatch;
                                                }
                                            // States not listed, such as 4, do nothing and also
                                            // skip the shared end-of-animation check.
                                            default:
                                                break dispatch;
                                        }
                                        // Shared end for the states that leave with plain break:
                                        // when the animation ends, resetAttack runs and the actor
                                        // returns to idle state 0.
                                        if (actor.animation.isFinished()) {
                                            actor.resetAttack();
                                            actor.enterState(0);
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
                            // A type-24 actor that has just reached state 3 skips postUpdate for
                            // this frame. The next frame sets type -1, and the frame after that
                            // removes it.
                            if (actor.type == 24 && actor.state == 3) {
                                continue;
                            }
                        }
                    }
                    // Runs for every visited actor that did not leave through continue, including
                    // paused ones and all actors while Game.isPaused.
                    actor.postUpdate();
                }
            }
        }
        // Decremented once per updateAll call, after all layers, so it counts frames.
        if (globalCooldown > 0) {
            globalCooldown--;
        }
    }
}
