/**
 * A simple class for player and enemies.
 */
final class Actor implements GameConstants, Drawable, Renderable
{
	/**
	 * Facing direction, 1 when facing towards positive x: the dash, bounce and recoil moves below
	 * all multiply their speed by +1 when dir is 1 and by -1 otherwise.
	 */
	int facing = 0;
	int health;
	int maxHealth;
	int state;
	Actor next;
	private Actor attacker;
	static Actor dummy = new Actor();
	int typeId;
	boolean dead = false;
	boolean hidden = false;
	boolean paused = false;
	boolean dead2 = false;
	/**
	 * Height above the floor in 8-bit fixed point. Gravity and landing clamp it to groundLevel,
	 * and expressions such as y >> 8 turn it into whole screen pixels.
	 */
	int height = 0;
	/**
	 * Vertical velocity in the same fixed point. Each frame y grows by (verticalSpeed << 4) *
	 * frameMs >> 10, so with a 32 ms frame a speed of 1024 lifts y by 512, two pixels.
	 */
	int verticalSpeed = 0;
	boolean active = false;
	static boolean cFireModifier = false;
	static int spawnCount = 0;
	int type;
	int posX;
	int posY;
	int angle;
	int baseY;
	int flags;
	int[] params;
	int[] bounds;
	private int[] polygon;
	public TileAnimator sprite;
	private static boolean canDoubleJump = false;
	private static boolean canAirAttack = true;
	static int stageCounter;
	private static boolean tempFlag = false;
	static boolean timeUp;
	static boolean fallThrough;
	static AnimationSet[] spriteTable = null;
	private static boolean[] visitedFlags = null;
	private static boolean[] collectedFlags = null;
	private static boolean[] triggeredFlags = null;
	static int cTrgHght = 0;
	private static boolean directionLatch;
	/**
	 * Heads of seven singly linked actor lists threaded through next. The update below walks
	 * list 1 for solids and enemies and list 3 for battle zones.
	 */
	static Actor[] actorLists = new Actor[7];
	private boolean enabled = true;
	static int cachedId = Integer.MIN_VALUE;
	private static int climbTop;
	static boolean paused;
	private boolean grounded;
	private static int flyTimer;
	private static int collisionType;
	private static int collisionIndex;
	private static boolean specialClimb;
	private static boolean wallHit;
	private static boolean airLocked;
	private static boolean ceilingHit;
	private static int hurtTimer;
	private static int groundLevel;
	private static Actor lockedTarget;
	private static boolean attackQueued;
	static boolean deathPending;
	static int targetScore;
	static int elapsedMs;
	private static int knockback;
	private static boolean landed;
	static boolean debugMode;
	private static int idleTime;
	private static int stamina;
	private static Actor lastHit;
	private static int homeX;
	private static int homeY;
	private static int airTime;
	private static int airCount;
	/**
	 * savedX, savedY and respawnGround are written by the safe-spot check, the dying state
	 * and flight. respawnHeight is written only when the actor dies while flying.
	 */
	static int savedX;
	static int savedY;
	private static int respawnHeight;
	static Actor respawnGround;
	private static int swingPrevX;
	private static int swingAccel;
	private static boolean bossActive;
	private static int swingCooldown;
	static Actor target;
	private static boolean bossDefeated;
	private static boolean hitFlag;
	static int comboCount;
	static int comboTimer;
	private static boolean airAttackActive;
	private int transformCooldown;
	private static int stumbleTime;
	static int lives;
	private static int deathDelay;
	private static int hoverTimer;
	private static int bodyMode;
	private static Actor attackTarget;
	private static int attackAngle;
	private static int attackDistance;
	private static int attackHorizontalSteps;
	private static int attackHeightStep;
	private static int attackMoveSteps;
	static boolean controlsLocked;
	private static int flashCount;
	private static int velX;
	private static int velY;
	private static int flashDelay;
	private static boolean invulnerable;
	private static int invulnerableTime;
	private static int dashTimer;
	private int moveX;
	private int moveY;
	private int prevX;
	private int prevY;
	private static boolean onGround;
	static int swingPhase;
	private static int swingRadius;
	private static int swingAngle;
	private static boolean shieldUp;
	private static int actionTimer;
	private static Actor contactActor;
	Actor attachedTo;
	private static int dashLevel;
	private static boolean comboQueued;
	private static int inputDir;
	/**
	 * Key codes read by the flight state: index 0 raises, 1 lowers, 2 moves towards negative x and
	 * 3 towards positive x. A later index wins when several are held.
	 */
	private static int[] directionKeys;
	private boolean blocking;
	private boolean timedOut;
	private int pushX;
	private int pushZ;
	private int slideSpeed;
	private boolean stunned;
	private int shockwaveFired;
	/**
	 * Millisecond countdown that the common timer block lowers only while it is non-negative, so
	 * states can test it with <= 0 once it runs out.
	 */
	int stateTimer;
	private Actor child = null;
	private Actor holder;
	static boolean cutsceneRespawn;
	int hitTimer;

	/**
	 * Per-frame update: timers, handling of the current state, gravity and collision.
	 */
	private void updateLogic()
	{
		preUpdate();

		// Clear the 'on screen' flag.
		flags &= ~1;

		// The subtraction sits inside the condition, so a frame longer than the remaining time
		// leaves a negative value, and the next line clamps it back to zero.
		if (hurtTimer > 0 && (hurtTimer -= GameUtil.frameTime) < 0)
		{
			hurtTimer = 0;
		}

		if (hitTimer > 0)
		{
			hitTimer -= GameUtil.frameTime;
			if (hitTimer < 0)
			{
				hitTimer = 0;
			}
		}

		elapsedMs += GameUtil.frameTime;

		// Standing in state 11 while above groundLevel switches to state 110 before any other
		// handling this frame.
		if (state == 11 && height > groundLevel)
		{
			setState2(110);
		}

		// Ground tracking is skipped inside a battle zone and while controls are locked.
		if (!controlsLocked && GameScreen.battlezoneId == -1)
		{
			updateGround();
		}

		// Remember a safe spot to respawn at while standing or walking on solid ground.
		if ((state == 11 || state == 1) && height == 0 && canMoveTo(posX, posY, false)
			&& (target == null || !target.hidden)
			&& (sprite.sequence == 1 || sprite.sequence == 2 || sprite.sequence == 5 || sprite.sequence == 6
			|| sprite.sequence == 146 || sprite.sequence == 147 || sprite.sequence == 148 || sprite.sequence == 149)
			&& (System.currentTimeMillis() & 0x200L) != 0L)
		{
			cutsceneRespawn = false;
			savedX = posX;
			savedY = posY;
			respawnGround = target;
		}

		if (swingCooldown > 0)
		{
			swingCooldown -= GameUtil.frameTime;
		}

		// Time spent airborne builds up outside the climbing and flying states. From 60000 ms on,
		// the fallback achievement check runs on every frame, and touching the ground clears both
		// counters.
		if (height > groundLevel && state != 101 && state != 99)
		{
			if ((airTime += GameUtil.frameTime) >= 60000)
			{
				GameScreen.checkFallbackAchievement();
			}
		}
		else
		{
			airTime = 0;
			airCount = 0;
		}

		if (GameScreen.battlezoneId != -1 && !GameScreen.isBonusLevel())
		{
			updateHitTargets();
		}

		// Dead or hidden actors still have their timers and respawn bookkeeping above updated, but
		// skip contacts, state handling and physics.
		if (dead)
		{
			return;
		}

		if (hidden)
		{
			return;
		}

		// The contact slot is cleared first so that a contact from the previous frame cannot
		// survive into updateContacts.
		contactActor = null;
		updateContacts();

		comboTimer -= GameUtil.frameTime;

		if (hoverTimer > 0)
		{
			hoverTimer -= GameUtil.frameTime;
		}

		if (transformCooldown > 0)
		{
			transformCooldown -= GameUtil.frameTime;
		}

		// Time spent in animation frames 5 or 6 builds up, and any other frame resets it. After
		// 300 ms outside a battle zone the actor is moved to state 11.
		if (sprite.sequence != 5 && sprite.sequence != 6)
		{
			stumbleTime = 0;
		}
		else
		{
			stumbleTime += GameUtil.frameTime;
		}

		if (stumbleTime >= 300 && GameScreen.battlezoneId == -1)
		{
			setState2(11);
		}

		if (stateTimer >= 0)
		{
			stateTimer -= GameUtil.frameTime;
		}

		// While the combo window is open, more than two hits triggers the achievement check. Once
		// the window closes, the count resets.
		if (comboTimer > 0 && comboCount > 2)
		{
			GameScreen.checkComboAchievements();
		}
		else if (comboTimer <= 0)
		{
			comboCount = 0;
		}

		if (invulnerable && (invulnerableTime -= GameUtil.frameTime) <= 0)
		{
			invulnerable = false;
		}

		if (GameScreen.battlezoneId == -1)
		{
			checkBattlezones();
		}

		if (state != 0 && state != 22 && state != 82)
		{
			idleTime = 0;
		}

		// flashDelay and flashCount count frames, not milliseconds, and the flash count only
		// starts dropping once the delay has reached zero.
		if (flashDelay > 0)
		{
			flashDelay--;
		}
		else if (flashCount > 0)
		{
			flashCount--;
		}

		if (actionTimer > 0)
		{
			actionTimer -= GameUtil.frameTime;
		}

		if (dashTimer > 0)
		{
			dashTimer -= GameUtil.frameTime;
		}

		// The finished flag is read once, before any state change, so every transition below
		// judges the animation as it stood at the start of the frame.
		boolean animDone = sprite.isFinished();
		prevX = posX;
		prevY = posY;

		// Remember whether the actor started the frame in a valid position.
		int startValid = 1;
		int oldCollisionType = -1;
		int oldCollisionIndex = -1;
		// If the actor already starts inside a blocked area, the collision details are kept and
		// the position reset further down is skipped, so an actor that overlaps a solid is not
		// pinned in place forever.
		if (!canMoveTo(prevX, prevY, false))
		{
			oldCollisionType = collisionType;
			oldCollisionIndex = collisionIndex;
			startValid = 0;
		}
		else
		{
			collisionType = -1;
			collisionIndex = -1;
		}

		if (GameUtil.getHeldKey() == 0)
		{
			GameUtil.clearKeys();
		}

		if (directionLatch && GameUtil.getHeldKey() == -1)
		{
			directionLatch = false;
		}

		// States 59 and 103 slide the actor by 192 units in its facing direction on every frame,
		// whatever the frame length, and stop movement in depth.
		if (state == 59 || state == 103)
		{
			if (facing == 1)
			{
				posX += 192;
			}
			else
			{
				posX -= 192;
			}
			velY = 0;
		}

		if (cutsceneRespawn && state == 4)
		{
			slideSpeed = 0;
			moveX = 0;
		}

		// Velocities become distance in proportion to frame time. velX 3800 with a 32 ms frame
		// gives (3800 << 4) * 32 >> 10 = 1900 units. moveX is scaled by << 8, so moveX 40 in the
		// same frame moves 320 units.
		posX += (velX << 4) * GameUtil.frameTime >> 10;
		posY += (velY << 4) * GameUtil.frameTime >> 10;
		posX += (moveX << 8) * GameUtil.frameTime >> 10;

		// Knockback decays towards zero.
		if (knockback != 0)
		{
			posX += (knockback << 8) * GameUtil.frameTime >> 10;
			if (knockback > 0)
			{
				if ((knockback -= 10) < 0)
				{
					knockback = 0;
				}
			}
			else if ((knockback += 10) > 0)
			{
				knockback = 0;
			}
		}

		// A move that ends in a blocked spot is undone on both axes. This does not happen in state
		// 2 or 107, or when the frame began in a blocked spot.
		if (startValid != 0 && state != 2 && state != 107 && !canMoveTo(posX, posY, false))
		{
			new StringBuffer().append("Collision: Resetting! ").append(state);
			new StringBuffer().append("OldColType = ").append(oldCollisionType).append(" newCollType = ").append(collisionType)
				.append("  OldCollNB: ").append(oldCollisionIndex).append(" newCollNB : ").append(collisionIndex);
			posX = prevX;
			posY = prevY;
		}

		// Keep the actor inside the camera bounds.
		if (GameScreen.battlezoneId != -1)
		{
			// Inside a battle zone the actor is pushed 256 units back inside whichever camera edge
			// it has reached, depending on GameScreen.followsLeft.
			if (posX >= GameScreen.rightBound && GameScreen.followsLeft)
			{
				posX = GameScreen.rightBound - 256;
			}
			else if (posX <= GameScreen.leftLimit && !GameScreen.followsLeft)
			{
				posX = GameScreen.leftLimit + 256;
			}
		}

		if (posX <= GameScreen.leftLimit && GameScreen.followsLeft)
		{
			posX = GameScreen.leftLimit + 256;
		}
		else if (posX >= GameScreen.rightBound && !GameScreen.followsLeft)
		{
			posX = GameScreen.rightBound - 256;
		}

		// Encounter time limit.
		if (GameScreen.isBonusLevel() && state != 106)
		{
			// The countdown runs only when timerMode is 0. When time is out and the actor is below
			// screen row 74, the actor enters state 106 with a 1500 ms timer. A remaining time of
			// exactly -9999 is the one case that does not raise timeUp.
			if (GameScreen.timerMode == 0 && GameScreen.elapsedMillis > 0L)
			{
				GameScreen.elapsedMillis -= (long) GameUtil.frameTime;
			}

			if (GameScreen.elapsedMillis <= 0L && baseY > 74)
			{
				if (GameScreen.elapsedMillis != -9999L)
				{
					timeUp = true;
				}

				GameScreen.elapsedMillis = 0L;
				timedOut = true;
				clearHits();
				setState2(106);
				stateTimer = 1500;
			}
		}

		switch (state)
		{
			// Dying state: health is held at zero until the animation ends. After that, the
			// countdown in deathDelay is only lowered after it has been checked, so the first
			// frame that finds it at or below zero acts at once.
			case 2:
				health = 0;
				if (animDone)
				{
					clearHits();
					Actor zone;
					// Inside a battle zone the respawn spot moves to the current position when the
					// stored spot lies outside the zone rectangle. That rectangle starts at
					// bounds[0] and bounds[1] and spans the screen size shifted into fixed point.
					if (GameScreen.battlezoneId != -1 && canMoveTo(posX, posY, false)
						&& (target == null || !target.hidden)
						&& (zone = findById(GameScreen.battlezoneId)) != null
						&& (savedX < zone.bounds[0] || savedX > zone.bounds[0] + (GameUtil.screenWidth << 8)
						|| savedY < zone.bounds[1] || savedY > zone.bounds[1] + (GameUtil.screenHeight << 8)))
					{
						savedX = posX;
						savedY = posY;
						respawnGround = target;
					}

					if (deathDelay <= 0)
					{
						// With lives left the actor respawns. Otherwise music 2 plays and the game
						// moves to stage 20 with nextState 14 and mode 3.
						if (lives > 0)
						{
							enterBattleZone();
							break;
						}

						GameScreen.playSound(2, false);
						GameScreen.lastMenuId = 14;
						GameScreen.gameState2 = 3;
						GameScreen.setPendingState(20);
						break;
					}

					deathDelay -= GameUtil.frameTime;
				}

				break;
			// The dash ends when its animation or timer runs out. Flying actors return to state
			// 101, actors still above the ground fall in state 5, and the rest go to state 0.
			// Every frame in this state reopens the combo window for 2000 ms.
			case 4:
				dashTimer = 0;
				if (animDone || stateTimer <= 0)
				{
					stateTimer = 0;
					slideSpeed = 0;
					moveX = 0;
					if (cutsceneRespawn)
					{
						setState2(101);
						cutsceneRespawn = false;
					}
					else if (height > groundLevel)
					{
						setState(5);
					}
					else
					{
						setState2(0);
					}
				}

				hitFlag = false;
				comboTimer = 2000;
				break;
			// Airborne state. Landing goes to state 61 if animation 96 or 96+dir is playing,
			// otherwise to 0. While animation 137 plays, handleCommand is not consulted.
			case 5:
			{
				if (height <= groundLevel)
				{
					airAttackActive = false;
					onGround = true;
					canDoubleJump = true;
					if (sprite.sequence != 96 && sprite.sequence != 96 + facing)
					{
						setState2(0);
					}
					else
					{
						setState2(61);
					}
				}

				if (sprite.sequence != 137 && sprite.sequence != 137 + facing && handleCommand())
				{
					break;
				}

				if (animDone)
				{
					if (sprite.sequence == 137 || sprite.sequence == 137 + facing)
					{
						sprite.start(139 + facing, -1);
					}
				}
				else if (!controlsLocked && !airLocked && GameUtil.wasKeyPressed(6) && canDoubleJump && isHigh())
				{
					verticalSpeed = GameConstants.JUMP_SPEED;
					airAttackActive = false;
					lockedTarget = null;
					setState2(62);
				}
				else if (!controlsLocked && !airLocked && (GameUtil.wasKeyPressed(11) || GameUtil.wasKeyPressed(5)) && height > 1280 + groundLevel)
				{
					if (canAirAttack)
					{
						canAirAttack = false;
						setState2(71);
						verticalSpeed = GameConstants.JUMP_SPEED >> 1;
					}

					break;
				}

				// Pick the airborne animation from the vertical speed.
				if (verticalSpeed >= GameConstants.APEX_SPEED_MIN && verticalSpeed < GameConstants.APEX_SPEED_MAX)
				{
					sprite.start(141 + facing, -1);
				}
				else if (sprite.sequence != 141 && sprite.sequence != 141 + facing
					|| verticalSpeed < GameConstants.FALL_ANIM_MIN || verticalSpeed >= GameConstants.FALL_ANIM_MAX)
				{
					if (verticalSpeed < GameConstants.DROP_THRESHOLD)
					{
						airAttackActive = false;
						setState2(60);
					}
				}
				else
				{
					airAttackActive = false;
					sprite.start(143 + facing, -1);
				}

				clampToBounds();

				if (height == groundLevel && (sprite.sequence == 128 || sprite.sequence == 129))
				{
					setState2(0);
				}

				break;
			}
			// Attack states 12, 16 and 29 test for hits on every animation frame except frame 0.
			case 12:
				if (0 != sprite.frame)
				{
					tryAttack(true);
				}

				if (animDone)
				{
					setState2(0);
				}

				break;
			// When the animation ends, the linked actor is put in state 2 and records this actor
			// as its holder, so linked must be set before state 13 is entered.
			case 13:
				if (animDone)
				{
					setState2(14);
					attachedTo.setState(2);
					attachedTo.holder = this;
				}

				break;
			case 16:
				if (0 != sprite.frame)
				{
					tryAttack(true);
				}

				break;
			case 27:
				if (animDone)
				{
					setState2(22);
				}

				break;
			case 29:
				if (0 != sprite.frame)
				{
					tryAttack(true);
				}

				if (animDone)
				{
					updateThreat();
					setState2(0);
				}

				break;
			// The x position is pinned to screen columns 15 to 113 through the camera offsets 3840
			// (15 << 8) and 28928 (113 << 8). During frames 0 to 3 the actor drifts one unit
			// against its facing.
			case 35:
				// Scale in 'grow' animation case. It then drops into transform, 36, state.
				updateTile();
				if (angle <= 0)
				{
					posX = GameScreen.camera.posX + 3840;
				}
				else if (angle > 128)
				{
					posX = GameScreen.camera.posX + 28928;
				}

				if (sprite.frame <= 3)
				{
					moveX = 1 * (facing == 1 ? -1 : 1);
				}
				else
				{
					moveX = 0;
				}

				// The grow phase ends when its animation finishes, or once frame 8 is reached if
				// GameScreen.flagG is set. After that the transform state 36 runs, and when it ends, a
				// 750 ms transform cooldown starts.
				if (!animDone && (!GameScreen.flagG || sprite.frame < 8))
				{
					break;
				}

				GameScreen.flagG = false;
				slideSpeed = 0;
				setState2(36);
				break;
			case 36:
				updateTile();
				if (angle <= 0)
				{
					posX = GameScreen.camera.posX + 3840;
				}
				else if (angle > 128)
				{
					posX = GameScreen.camera.posX + 28928;
				}

				if (animDone)
				{
					setState2(0);
					transformCooldown = 750;
				}

				break;
			case 59:
				// An attack key during state 59 moves through state 0 into state 103.
				if (GameUtil.wasKeyPressed(5) || GameUtil.wasKeyPressed(11))
				{
					setState2(0);
					setState2(103);
				}

				if (!animDone && (sprite.sequence == 148 || sprite.sequence == 149))
				{
					break;
				}

				setState2(0);
				break;
			// Falling state. Without hover time left, x is pinned to screen columns 15 to 113, and
			// if clampToBounds reports a change, the rest of the handling is skipped for this
			// frame.
			case 60:
				updateTile();
				if (hoverTimer <= 0)
				{
					if (angle <= 15)
					{
						posX = GameScreen.camera.posX + 3840;
					}
					else if (angle > 113)
					{
						posX = GameScreen.camera.posX + 28928;
					}

					if (clampToBounds())
					{
						break;
					}
				}

				if (!handleCommand())
				{
					// Below 1280 units of height the spare double jump is lost. In encounter
					// stages the second jump uses ENCOUNTER_JUMP_SPEED instead of JUMP_SPEED.
					if (height < 1280 + groundLevel)
					{
						canDoubleJump = false;
					}
					else if (!controlsLocked && GameUtil.wasKeyPressed(6) && canDoubleJump && isHigh() && !airLocked)
					{
						if (GameScreen.isBonusLevel())
						{
							verticalSpeed = GameConstants.ENCOUNTER_JUMP_SPEED;
						}
						else
						{
							verticalSpeed = GameConstants.JUMP_SPEED;
						}

						setState2(62);
						lockedTarget = null;
					}
					else if (!controlsLocked && !airLocked && (GameUtil.wasKeyPressed(11) || GameUtil.wasKeyPressed(5)) && height > 1280 + groundLevel)
					{
						if (canAirAttack)
						{
							canAirAttack = false;
							setState2(71);
							verticalSpeed = GameConstants.JUMP_SPEED >> 1;
						}

						break;
					}

					// If on the ground...
					if (height <= groundLevel)
					{
						airAttackActive = false;
						onGround = true;
						canDoubleJump = true;
						if (sprite.sequence != 96 && sprite.sequence != 96 + facing)
						{
							setState2(0);
							break;
						}

						setState2(61);
					}
				}

				break;
			case 61:
				moveX = 0;
				if (animDone)
				{
					setState2(0);
				}

				break;
			// The double-jump state uses up the spare jump, so a third jump cannot start from
			// here.
			case 62:
				canDoubleJump = false;
				if (!handleCommand())
				{
					if (animDone && verticalSpeed < GameConstants.DROP_THRESHOLD)
					{
						setState2(60);
					}

					clampToBounds();
				}

				break;
			// These attack states test for hits on non-zero frames and leave all input and ending
			// decisions to handleInput.
			case 63:
			case 64:
			case 65:
			case 103:
			case 104:
			case 111:
				if (0 != sprite.frame)
				{
					tryAttack(true);
				}

				handleInput(animDone);
				break;
			case 66:
				break;
			// On touching the ground while falling, the actor is lifted to MIN_BOUNCE_HEIGHT and
			// given half of moveY. With moveY 2048 it bounces up at 1024.
			case 67:
				if (height <= groundLevel)
				{
					if (sprite.frame >= 0 && verticalSpeed <= 0)
					{
						height = GameConstants.MIN_BOUNCE_HEIGHT + groundLevel;
						verticalSpeed = moveY >> 1;
					}

					if (0 != sprite.frame)
					{
						tryAttack(true);
					}
				}

				if (animDone)
				{
					updateThreat();
					setState(5);
				}

				break;
			// Inputs made during the animation are buffered. Keys 3/10 and 4/12 give inputDir 2 or
			// 4 depending on dir, so the move is relative to facing. When several are held, the
			// key checked last wins.
			case 68:
				if (0 != sprite.frame)
				{
					tryAttack(true);
				}

				if (GameUtil.wasKeyPressed(5) || GameUtil.wasKeyPressed(11))
				{
					comboQueued = true;
				}

				if (GameUtil.wasKeyPressed(1) || GameUtil.wasKeyPressed(8))
				{
					inputDir = 1;
				}

				if (GameUtil.wasKeyPressed(3) || GameUtil.wasKeyPressed(10))
				{
					if (facing == 1)
					{
						inputDir = 2;
					}
					else
					{
						inputDir = 4;
					}
				}

				if (GameUtil.wasKeyPressed(4) || GameUtil.wasKeyPressed(12))
				{
					if (facing == 1)
					{
						inputDir = 4;
					}
					else
					{
						inputDir = 2;
					}
				}

				if (GameUtil.wasKeyPressed(2) || GameUtil.wasKeyPressed(14))
				{
					inputDir = 3;
				}

				// At the end of the animation the facing flips first. Then inputDir 1, 3 and 4
				// start states 67, 69 and 70, a queued attack starts 63 if hasNearbyEnemy allows it
				// (otherwise it costs 5 stamina and starts state 33), and anything else returns to
				// 0.
				if (animDone)
				{
					facing = facing == 1 ? 0 : 1;

					if (inputDir != 0 && inputDir == 1)
					{
						updateThreat();
						setState2(67);
						break;
					}

					if (inputDir == 3)
					{
						updateThreat();
						setState2(69);
						break;
					}

					if (inputDir == 4)
					{
						updateThreat();
						setState2(70);
						break;
					}

					if (comboQueued)
					{
						comboQueued = false;
						updateThreat();
						aimAttack();
						if (!hasNearbyEnemy())
						{
							stamina -= 5;
							setState2(33);
							break;
						}

						setState2(63);
						break;
					}

					updateThreat();
					setState2(0);
				}

				break;
			// The dash only moves during animation frames 3 to 5, at the speed stored for the
			// current dashLevel.
			case 69:
				if (sprite.frame >= 3 && sprite.frame < 6)
				{
					moveX = GameScreen.dashSpeeds[dashLevel][0] * (facing == 1 ? 1 : -1);
				}
				else
				{
					moveX = 0;
				}

				if (0 != sprite.frame)
				{
					tryAttack(true);
				}

				if (animDone)
				{
					updateThreat();
					setState2(0);
				}

				break;
			case 70:
				// The jump impulse is two thirds of moveY and applies only on frames 1 to 3 while
				// on the ground. moveY 3000 gives 2000.
				if (sprite.frame >= 1 && sprite.frame <= 3 && height <= groundLevel)
				{
					verticalSpeed = (moveY << 1) / 3;
				}

				if (0 != sprite.frame)
				{
					tryAttack(true);
				}

				if (animDone)
				{
					updateThreat();
					setState2(0);
				}

				break;
			// State 73 clears the locked target and then shares the code of 71 and 72. A queued
			// attack steps 71 to 72 to 73 with half a jump each, and 73 always ends in the falling
			// state 60.
			case 73:
				lockedTarget = null;
			case 71:
			case 72:
				canDoubleJump = false;
				if (0 != sprite.frame)
				{
					tryAttack(true);
				}

				if (GameUtil.wasKeyPressed(5) || GameUtil.wasKeyPressed(11))
				{
					comboQueued = true;
				}

				if (animDone)
				{
					updateThreat();
					if (comboQueued)
					{
						comboQueued = false;
						if (state == 73)
						{
							setState2(60);
						}
						else
						{
							verticalSpeed = GameConstants.JUMP_SPEED >> 1;
							setState2(state + 1);
						}
					}
					else
					{
						setState2(60);
					}
				}

				break;
			// Swing state. A jump releases the actor into the air with a 600 ms cooldown, and its
			// horizontal speed is the distance moved on the last swing step.
			case 84:
				// Swinging around a pivot; jumping releases the swing.
				if (GameUtil.wasKeyPressed(6) && swingCooldown <= 0)
				{
					setState(5);
					verticalSpeed = GameConstants.SWING_RELEASE_SPEED;
					swingCooldown = 600;
					velX = posX - swingPrevX;
					break;
				}

				comboTimer = 2000;
				switch (swingPhase)
				{
					case 0:
						// Phase 0 places the pivot in dummy, 15360 units (60 px) ahead of
						// GameScreen.playerEntity and 66560 units (260 px) above it. It then stores the radius
						// in pixels and the starting angle, which is later converted by fullTurn /
						// 360.
						dummy.posX = GameScreen.playerEntity.posX + 15360 * (facing == 1 ? 1 : -1);
						dummy.posY = GameScreen.playerEntity.posY;
						dummy.type = -5;
						dummy.height = GameScreen.playerEntity.height + 66560;
						swingRadius = approxDistance(posX, height, dummy.posX, dummy.height) >> 8;
						swingAngle = -360 * GameUtil.angleOf(posX - dummy.posX, dummy.height - height) >> 8;
						swingPhase = 2;
						dummy.updateTile();
						break;
					case 2:
					{
						dummy.updateTile();
						// The angle grows by (9984 * frameMs >> 10 plus swingAccel) >> 8 per frame
						// in the facing direction, and swingAccel itself grows every frame, so the
						// swing speeds up. The cosine is taken as the sine of quarterTurn minus
						// the angle.
						int step = 9984 * GameUtil.frameTime >> 10;
						swingAngle += (step + swingAccel >> 8) * (facing == 1 ? 1 : -1);
						swingAccel += 512 * GameUtil.frameTime >> 10;
						swingPrevX = posX;
						posX = dummy.posX + swingRadius * GameUtil.sinFixed(swingAngle * GameUtil.fullAngle / 360);
						height = dummy.height + swingRadius * GameUtil.sinFixed(GameUtil.quarterAngle - swingAngle * GameUtil.fullAngle / 360);

						// Stop swinging when running into a solid area.
						for (Actor actor = actorLists[1]; actor != null; actor = actor.next)
						{
							// Solids are actors of type 4 with params[0] 0, flag 0x1000 and
							// params[12] 0. A positive params[11] names the actor whose polygon is
							// tested, which findById must find. Otherwise the bounds box is used.
							// On a hit the x from before the step is restored and the actor falls.
							if (actor.type == 4 && actor.params[0] == 0 && (actor.flags & 0x1000) != 0)
							{
								if (actor.params[11] > 0)
								{
									Actor shape = findById(actor.params[11]);
									if (isPointInPolygon(posX, posY, shape.polygon) && actor.params[12] == 0)
									{
										posX = swingPrevX;
										setState(5);
									}
								}
								else if (pointInRect(posX, posY, actor.bounds) && actor.params[12] == 0)
								{
									posX = swingPrevX;
									setState(5);
								}
							}
						}

						// The animation is held at frame 6 for as long as the swing lasts.
						if (sprite.frame > 6)
						{
							sprite.seek(6);
						}

						updateTile();
						// The swing also ends once the angle leaves the range -130 to -75 or the
						// actor rises within 27 px of the screen top.
						if (swingAngle > -75 || swingAngle > -50 || swingAngle < -130 || baseY - (height >> 8) - 27 <= 0)
						{
							swingCooldown = 600;
							verticalSpeed = GameConstants.SWING_RELEASE_SPEED;
							setState(5);
							velX = posX - swingPrevX;
						}

						tryAttack(false);
						clampToBounds();
						break;
					}
					default:
						break;
				}

				break;
			case 85:
				if (0 != sprite.frame)
				{
					tryAttack(true);
				}

				if (animDone)
				{
					setState2(86);
					new StringBuffer().append("$$$$$$ Start | ").append(attackDistance).append("/").append(4096)
						.append(" | s_AttackMoveSteps = ").append(attackMoveSteps);
				}

				break;
			case 86:
			{
				// A successful hit bounces the actor up at BOUNCE_SPEED, at least
				// MIN_BOUNCE_HEIGHT above the ground, moving 40 in its facing direction. The
				// stepping below still runs in the same frame.
				if (tryAttack(true))
				{
					setState(5);
					verticalSpeed = GameConstants.BOUNCE_SPEED;
					height = Math.max(height, GameConstants.MIN_BOUNCE_HEIGHT + groundLevel);
					moveX = 40 * (facing == 1 ? 1 : -1);
					sprite.start(139 + facing, -1);
					markHit(true);
				}

				new StringBuffer().append("s_AttackMoveSteps = ").append(attackMoveSteps).append(" s_AttackHeightStep = ")
					.append(attackHeightStep).append(" s_AttackDistance = ").append(attackDistance);
				// Each remaining step lowers y by attackHeightStep and, while horizontal steps
				// remain, moves along attackAngle. Steps are counted only when clampToBounds
				// leaves the position alone, and a blocked spot restores x and z.
				if (attackMoveSteps > 0)
				{
					height -= attackHeightStep;
					int oldX = posX;
					int oldZ = posY;
					if (attackHorizontalSteps > 0)
					{
						posX += GameUtil.sinFixed(attackAngle) << 4;
						posY += GameUtil.sinFixed(GameUtil.quarterAngle - attackAngle) << 4;
					}

					if (!clampToBounds())
					{
						if (!canMoveTo(posX, posY, false))
						{
							posX = oldX;
							posY = oldZ;
						}

						attackMoveSteps--;
						attackHorizontalSteps--;
					}

					break;
				}

				new StringBuffer().append("$$$$$$ End | s_AttackMoveSteps = ").append(attackMoveSteps);
				// When the steps run out, the move ends in state 87 if there was a target,
				// otherwise in state 0.
				if (attackTarget == null)
				{
					setState2(0);
					break;
				}

				setState2(87);
				break;
			}
			case 87:
				if (animDone)
				{
					setState2(60);
				}

				break;
			case 88:
			{
				if (tryAttack(true))
				{
					setState(5);
					verticalSpeed = GameConstants.BOUNCE_SPEED;
					height = Math.max(height, GameConstants.MIN_BOUNCE_HEIGHT + groundLevel);
					moveX = 40 * (facing == 1 ? 1 : -1);
					sprite.start(139 + facing, -1);
					markHit(true);
					break;
				}

				// The target is dropped on frame 0, so homing at 300 << 8 towards the target only
				// happens from frame 1 on. x stays within screen columns 15 to 113, and blocked
				// spots are undone.
				if (sprite.frame == 0)
				{
					attackTarget = null;
				}

				if (attackTarget != null)
				{
					int oldZ = posY;
					int oldX = posX;
					moveTowards(attackTarget.posX, attackTarget.posY, 300 << 8);
					updateTile();
					if (angle <= 15)
					{
						posX = GameScreen.camera.posX + 3840;
					}
					else if (angle > 113)
					{
						posX = GameScreen.camera.posX + 28928;
					}

					if (!canMoveTo(posX, posY, false))
					{
						posX = oldX;
						posY = oldZ;
					}
				}

				if (sprite.sequence < 2)
				{
					verticalSpeed = 0;
				}
				else
				{
					verticalSpeed = moveY;
				}

				// High above the ground the animation is held at frame 3. Within 1280 units of the
				// ground the actor switches to falling.
				if (sprite.sequence > 3 && height > 1280 + groundLevel)
				{
					sprite.seek(3);
					break;
				}

				if (height <= 1280 + groundLevel)
				{
					setState2(60);
				}

				break;
			}
			case 89:
				tryAttack(true);
				updateTile();
				// Leaving the screen on either side sets the facing and puts x at column
				// frameData[1][12], or 128 px further for the right side, then enters state 92. (v
				// + 128) << 8 binds as written, since + comes before <<.
				if (angle < 0)
				{
					facing = 0;
					posX = TileAnimator.layerState[1][12] << 8;
					setState2(92);
					break;
				}

				if (angle > 128)
				{
					facing = 1;
					posX = TileAnimator.layerState[1][12] + 128 << 8;
					setState2(92);
					break;
				}

				if (animDone)
				{
					setState2(60);
				}

				break;
			case 92:
				// Vertical speed is zeroed on every frame, which holds the height. An attack key
				// on frames 0 to 4 is only buffered. From frame 5 on, a press or the buffer flips
				// the facing and starts the attack move in state 86.
				verticalSpeed = 0;
				if (sprite.frame <= 4)
				{
					if (GameUtil.wasKeyPressed(11) || GameUtil.wasKeyPressed(5))
					{
						attackQueued = true;
					}
				}
				else if (GameUtil.wasKeyPressed(11) || GameUtil.wasKeyPressed(5) || attackQueued)
				{
					facing = facing == 1 ? 0 : 1;
					airAttackActive = true;
					canDoubleJump = false;
					verticalSpeed = 0;
					updateTargetVector();
					setState2(86);
				}

				// At the end the actor pushes off at 110 against its facing. With less than 60 px
				// between it and the screen top it gets no upward speed, otherwise 1792. The
				// facing then flips and the actor enters the airborne state.
				if (animDone)
				{
					moveX = 110 * (facing == 1 ? -1 : 1);
					if (baseY - (height >> 8) < 60)
					{
						new StringBuffer().append("Less than! ").append(baseY - (height >> 8));
						verticalSpeed = 0;
					}
					else
					{
						new StringBuffer().append("More than! ").append(baseY - (height >> 8));
						verticalSpeed = 1792;
					}

					facing = facing == 1 ? 0 : 1;
					GameScreen.grabState = 0;
					setState(5);
				}

				break;
			case 98:
				updateSpawnAnim();
				break;
			case 99:
			{
				// Climbing.
				int blocked = 0;
				// On a hidden platform below CLIMB_LOCK_HEIGHT, climbing down and leaving the
				// climb are blocked, but climbing up still works.
				if (target != null && target.hidden && height < GameConstants.CLIMB_LOCK_HEIGHT)
				{
					blocked = 1;
				}

				if (!GameUtil.wasKeyPressed(2) && !GameUtil.wasKeyPressed(14))
				{
					if (!GameUtil.isKeyDown(2) && !GameUtil.isKeyDown(14))
					{
						if (!GameUtil.wasKeyPressed(1) && !GameUtil.wasKeyPressed(8))
						{
							if (!GameUtil.isKeyDown(1) && !GameUtil.isKeyDown(8))
							{
								// With no climb key held, the idle climb animation plays unless an
								// action key or a key pointing away for the current facing is
								// held. That combination leaves the climb into state 92 if not
								// blocked.
								if (!GameUtil.wasKeyPressed(11) && !GameUtil.wasKeyPressed(5) && !GameUtil.wasKeyPressed(6)
									&& (facing != 0 || !GameUtil.wasKeyPressed(12) && !GameUtil.wasKeyPressed(4))
									&& (facing != 1 || !GameUtil.wasKeyPressed(10) && !GameUtil.wasKeyPressed(3)))
								{
									if (sprite.sequence != 126 && sprite.sequence != 127)
									{
										sprite.start(126 + facing, -1);
									}
								}
								else if (blocked == 0)
								{
									setState2(92);
								}
							}
							else
							{
								height += GameConstants.WALK_SPEED * GameUtil.frameTime >> 10;
								if (sprite.sequence != 123 && sprite.sequence != 124)
								{
									sprite.start(123 + facing, -1);
								}

								GameScreen.playSound(35, false);
							}
						}
						else
						{
							sprite.start(123 + facing, -1);
							height += GameConstants.WALK_SPEED * GameUtil.frameTime >> 10;
							GameScreen.playSound(35, false);
						}
					}
					else
					{
						if (blocked == 0)
						{
							height -= GameConstants.WALK_SPEED * GameUtil.frameTime >> 10;
							if (height <= groundLevel)
							{
								setState2(0);
								height = groundLevel;
							}

							if (sprite.sequence != 123 && sprite.sequence != 124)
							{
								sprite.start(123 + facing, -1);
							}
						}

						GameScreen.playSound(35, false);
					}
				}
				else
				{
					if (blocked == 0)
					{
						sprite.start(123 + facing, -1);
						height -= GameConstants.WALK_SPEED * GameUtil.frameTime >> 10;
						if (height <= groundLevel)
						{
							height = groundLevel;
							setState2(0);
						}
					}

					GameScreen.playSound(35, false);
				}

				// Above climbTop the actor either leaves onto the platform with PUSH_SPEED into
				// state 100, or stays pinned at climbTop when no platform is set. Platform type
				// 218 in the seventh listed level also sets specialClimb.
				if (height > climbTop)
				{
					if (target != null)
					{
						verticalSpeed = GameConstants.PUSH_SPEED;
						if (target.typeId == 218 && GameScreen.currentLevel == GameScreen.levelIds[7])
						{
							specialClimb = true;
						}

						setState2(100);
						break;
					}

					sprite.start(126 + facing, -1);
					height = climbTop;
				}

				break;
			}
			// Climbing off keeps the actor moving 53 in its facing direction until its upward
			// speed is used up, then it falls.
			case 100:
				moveX = 53 * (facing == 1 ? 1 : -1);
				if (verticalSpeed <= 0)
				{
					setState(5);
				}

				break;
			case 101:
			{
				// Free movement with the direction keys.
				if (height < 0)
				{
					height = 0;
				}

				if (flyTimer > 0)
				{
					flyTimer -= GameUtil.frameTime;
				}

				// Dying while flying records x, z and height as the respawn point and keeps
				// cutsceneRespawn on.
				if (deathPending)
				{
					setState2(2);
					savedY = posY;
					savedX = posX;
					respawnHeight = height;
					cutsceneRespawn = true;
					deathPending = false;
					break;
				}

				int startY = height;
				moveX = 0;
				moveY = 0;
				if (GameScreen.isKeyPressed(directionKeys[0]))
				{
					moveY = GameConstants.WALK_SPEED;
				}

				if (GameScreen.isKeyPressed(directionKeys[1]))
				{
					moveY = -GameConstants.WALK_SPEED;
				}

				if (GameScreen.isKeyPressed(directionKeys[2]))
				{
					// Horizontal speed is WALK_SPEED >> 8 because moveX is scaled back by << 8
					// when applied. Height is changed directly by moveY, so both axes move at
					// about WALK_SPEED.
					moveX = -(GameConstants.WALK_SPEED >> 8);
				}

				if (GameScreen.isKeyPressed(directionKeys[3]))
				{
					moveX = GameConstants.WALK_SPEED >> 8;
				}

				// Diagonal directions 7, 9, 13 and 15 replace whatever the separate fly keys
				// chose.
				switch (GameUtil.getHeldKey())
				{
					case 7:
						moveY = GameConstants.WALK_SPEED;
						moveX = -(GameConstants.WALK_SPEED >> 8);
						break;
					case 9:
						moveY = GameConstants.WALK_SPEED;
						moveX = GameConstants.WALK_SPEED >> 8;
						break;
					case 13:
						moveY = -GameConstants.WALK_SPEED;
						moveX = -(GameConstants.WALK_SPEED >> 8);
						break;
					case 15:
						moveY = -GameConstants.WALK_SPEED;
						moveX = GameConstants.WALK_SPEED >> 8;
						break;
					default:
						break;
				}

				// No movement while the hit animation plays.
				if ((sprite.sequence == 164 || sprite.sequence == 165) && !sprite.isFinished())
				{
					moveY = 0;
					moveX = 0;
				}

				// Dropping to the floor ends flight, except in the first, fifth and seventh listed
				// levels, where the height just stops at zero. The actor lands in state 0, 2560
				// units (10 px) further in depth.
				if (moveY < 0 && height <= 0 && GameScreen.currentLevel != GameScreen.levelIds[0]
					&& GameScreen.currentLevel != GameScreen.levelIds[4] && GameScreen.currentLevel != GameScreen.levelIds[6])
				{
					moveY = 0;
					setState2(0);
					posY += 2560;
					height = 0;
					GameScreen.flightActive = false;
					break;
				}

				if ((GameScreen.currentLevel == GameScreen.levelIds[0] || GameScreen.currentLevel == GameScreen.levelIds[4] || GameScreen.currentLevel == GameScreen.levelIds[6])
					&& height <= 0 && moveY < 0)
				{
					height = 0;
					moveY = 0;
				}

				if (sprite.sequence != 164 && sprite.sequence != 165
					|| (sprite.sequence == 164 || sprite.sequence == 165) && sprite.isFinished())
				{
					if (moveX == 0 && moveY == 0)
					{
						sprite.start(145, -1);
					}
					else
					{
						GameScreen.playSound(35, false);
						sprite.start(125, -1);
					}

					height += moveY * GameUtil.frameTime >> 10;
					if (GameScreen.currentLevel == GameScreen.levelIds[0] && height <= 0)
					{
						height = 0;
					}
				}

				// Depth minus height is capped at (frameData[1][3] << 3) + 15 in pixels. Going
				// past it puts the actor on that line at zero height.
				if (posY - height > (TileAnimator.layerState[1][3] << 3) + 15 << 8)
				{
					posY = (TileAnimator.layerState[1][3] << 3) + 15 << 8;
					height = 0;
				}

				// A flight step is kept only if the spot at depth z - y can be moved to and the
				// actor stays within screen columns 35 to 93 or is moving back inward. Otherwise
				// x, height and moveX are undone.
				if (canMoveTo(posX, posY - height, false) && (angle >= 35 || moveX >= 0) && (angle <= 93 || moveX <= 0))
				{
					break;
				}

				posX = prevX;
				height = startY;
				moveX = 0;
				break;
			}
			case 106:
				// When the timer runs out, command 100 is run with the parameters of the first
				// type 7 actor in list 3 whose params[0] is neither -1 nor 65535 (only when
				// outside a battle zone), and again for the current battle zone if it meets the
				// same test.
				if (stateTimer <= 0)
				{
					if (GameScreen.battlezoneId == -1)
					{
						Actor actor = actorLists[3];
						while (actor != null)
						{
							if (actor.type != 7)
							{
								actor = actor.next;
								continue;
							}

							new StringBuffer().append("Found BZ ").append(actor.typeId);
							if (actor.params[0] != -1 && actor.params[0] != 65535)
							{
								GameScreen.runCommand(100, actor.params[1], actor.params[0], -1, -1);
								break;
							}

							actor = actor.next;
						}
					}

					Actor zone;
					if ((zone = GameScreen.battleZone) != null && zone.params[0] != -1 && zone.params[0] != 65535)
					{
						GameScreen.runCommand(100, zone.params[1], zone.params[0], -1, -1);
					}

					break;
				}

				stateTimer -= GameUtil.frameTime;
				break;
			case 107:
				// Recoil sets a fixed velX of 3800 in the facing direction each frame until the
				// animation ends, then the actor falls.
				velX = 3800 * (facing == 1 ? 1 : -1);
				if (animDone)
				{
					setState(5);
				}

				break;
			case 108:
				// Move back to the home position.
				tryAttack(true);
				// Returning home snaps the depth once within 1536 units (6 px) and x once within
				// 2048 units (8 px). Farther away, each axis moves at HOME_SPEED towards home.
				if ((homeY - posY < 0 ? -(homeY - posY) : homeY - posY) < 1536)
				{
					velY = 0;
					posY = homeY;
				}
				else
				{
					velY = GameConstants.HOME_SPEED * (homeY > posY ? 1 : -1);
				}

				if ((homeX - posX < 0 ? -(homeX - posX) : homeX - posX) < 2048)
				{
					velX = 0;
					posX = homeX;
				}
				else
				{
					velX = GameConstants.HOME_SPEED * (homeX > posX ? 1 : -1);
				}

				handleInput(animDone);
				break;
			case 113:
				// Shockwave: push nearby enemies away once, release them when the animation ends.
				if (shockwaveFired == 0 && sprite.frame > 5)
				{
					shockwaveFired = 1;
					for (Actor actor = actorLists[1]; actor != null; actor = actor.next)
					{
						if (!actor.dead && !actor.hidden && actor.health > 0 && actor.isOnScreen() && (actor.type == 6 || actor.type == 31))
						{
							if (actor.type != 31)
							{
								actor.setStateWithTimer(29, 5000);
								if (actor.posY > posY)
								{
									actor.pushZ = 10240;
								}
								else
								{
									actor.pushZ = -10240;
								}

								if (actor.posX > posX)
								{
									actor.pushX = 10240;
								}
								else
								{
									actor.pushX = -10240;
								}

								actor.verticalSpeed = 3072;
							}
						}
					}
				}

				if (animDone)
				{
					// When the animation ends, only type 6 enemies have their speeds cleared, and
					// the flag is reset for the next shockwave.
					for (Actor actor = actorLists[1]; actor != null; actor = actor.next)
					{
						if (!actor.dead && !actor.hidden && actor.health > 0 && actor.isOnScreen() && actor.type == 6)
						{
							actor.clearSpeeds();
						}
					}

					setState2(0);
					shockwaveFired = 0;
				}

				break;
			default:
				if (deathPending)
				{
					setState2(2);
					deathPending = false;
					break;
				}

				moveX = 0;
				slideSpeed = 0;
				// Idle time builds up in states 0, 22 and 82 and restarts from zero once it passes
				// 5000 ms. That restart also skips the walk update for the frame.
				if (state == 0 || state == 22 || state == 82)
				{
					if (idleTime > 5000)
					{
						idleTime = 0;
						break;
					}

					if (0L <= 0L)
					{
						idleTime += GameUtil.frameTime;
					}
				}

				// steer gets a matching pair of states: 22 and 23, 82 and 80, 0 and 11 for
				// state 11, and 0 and 1 for everything else.
				if (state != 22 && state != 23)
				{
					if (state != 80 && state != 82)
					{
						if (state == 11)
						{
							steer(0, 11);
						}
						else
						{
							steer(0, 1);
						}
					}
					else
					{
						steer(82, 80);
					}
				}
				else
				{
					steer(22, 23);
				}

				if (state != 1 && state != 11 || bodyMode != 2 && bodyMode != 3)
				{
					break;
				}

				getBodyBox();
				break;
		}

		// The audio flag is cleared every frame and set again only for the states listed.
		GameScreen.soundReady = false;
		switch (state)
		{
			case 0:
			case 1:
			case 5:
			case 11:
			case 14:
			case 19:
			case 23:
			case 29:
			case 31:
			case 55:
			case 56:
			case 59:
			case 60:
			case 61:
			case 62:
			case 63:
			case 64:
			case 65:
			case 66:
			case 67:
			case 68:
			case 69:
			case 70:
			case 71:
			case 72:
			case 73:
			case 80:
			case 84:
			case 85:
			case 86:
			case 87:
			case 88:
			case 89:
			case 90:
			case 99:
			case 100:
			case 101:
			case 102:
			case 103:
			case 104:
			case 107:
			case 109:
				GameScreen.soundReady = true;
				break;
			default:
				break;
		}

		// Screen coordinates are refreshed after movement so that the top-of-screen test uses this
		// frame's position.
		updateTile();

		// Stop rising at the top of the screen.
		if (verticalSpeed > 0 && baseY - (height >> 8) - 27 <= 0)
		{
			verticalSpeed = 0;
		}

		int oldY = height;
		// Gravity is applied only when isStunnable() is false. A landing zeroes the speed, snaps
		// to groundLevel and restores the air attack, unless fallThrough is set or the state is
		// 102.
		if (!isStunnable())
		{
			height += (verticalSpeed << 4) * GameUtil.frameTime >> 10;
			if (!fallThrough && height <= groundLevel && state != 102)
			{
				lockedTarget = null;
				verticalSpeed = 0;
				height = groundLevel;
				canAirAttack = true;
				landed = true;
				airLocked = false;
				specialClimb = false;
			}
			else if (GameUtil.isKeyDown(6))
			{
				verticalSpeed -= (GameConstants.HOLD_GRAVITY << 4) * GameUtil.frameTime >> 10;
			}
			else
			{
				if (hoverTimer > 0 && GameScreen.isBonusLevel())
				{
					verticalSpeed = 0;
				}

				verticalSpeed -= ((GameScreen.isBonusLevel() ? GameConstants.FALL_SPEED : GameConstants.GRAVITY) << 4) * GameUtil.frameTime >> 10;
			}
		}

		// Reaching the floor on a hidden platform in play mode kills the actor. In encounters it
		// instead falls through in state 106, which is set directly without setState2. With
		// lives left GameScreen.playerEntity enters state 2. Otherwise the game-over stage starts.
		if (height <= groundLevel && isInPlayMode() && target != null && target.hidden && state != 106 && state != 2)
		{
			new StringBuffer().append("Fell on ").append(target.typeId).append(" and died");
			clearHits();
			if (GameScreen.isBonusLevel())
			{
				fallThrough = true;
				stateTimer = 1500;
				state = 106;
				return;
			}

			if (lives > 0)
			{
				GameScreen.playerEntity.setState2(2);
				cutsceneRespawn = false;
				return;
			}

			GameScreen.playSound(2, false);
			dead = true;
			GameScreen.lastMenuId = 14;
			GameScreen.gameState2 = 3;
			GameScreen.setPendingState(20);
			return;
		}

		// In state 102, height changes that push depth minus height past the frameData[1][3] << 3
		// line in fixed point are undone.
		if (state == 102 && posY - height > TileAnimator.layerState[1][3] << 3 << 8)
		{
			height = oldY;
		}

		// While flying, a spot blocked at depth z - y undoes this frame's x and height changes.
		if (cutsceneRespawn && !canMoveTo(posX, posY - height, false))
		{
			posX = prevX;
			height = oldY;
		}
	}
}
