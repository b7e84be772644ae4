interface GameConstants
{
	/**
	 * Each value is a whole number shifted left 8 bits, that is multiplied by 256: 250 << 8 =
	 * 64000.
	 */
	int valueAlpha = 250 << 8; 	
	int valueBeta = 480 << 8;
	int valueGamma = 60 << 8;
	int valueDelta = 80 << 8;
	int valueEpsilon = 120 << 8;
	int valueZeta = 24 << 8;
	int valueEta = 30 << 8;
	int valueTheta = 13 << 8;
	int valueIota = 10 << 8;
	int valueKappa = 17 << 8;
	int valueLambda = 6 << 8;
	int valueMu = 0 << 8;
	int valueNu = 4 << 8;
	int valueXi = 1 << 8;
	int valueOmicron = 1 << 8;
	/**
	 * Negative values keep their sign when shifted: -1 << 8 = -256.
	 */
	int valuePi = -1 << 8;
	int valueRho = -1 << 8;
	int valueSigma = 3 << 8;
	int valueTau = 1 << 8;
	int valueUpsilon = 1 << 8;
	int valuePhi = 96 << 8;
	int valueChi = 58 << 8;
	int valuePsi = 20 << 8;
	int valueOmega = 146 << 8;
	int valueSecondAlpha = 9 << 8;
	int valueSecondBeta = 10 << 8;
	int valueSecondGamma = 17 << 8;
	int valueSecondDelta = 11 << 8;
	int valueSecondEpsilon = 13 << 8;
	int valueSecondZeta = 65 << 8;
	int valueSecondEta = 23 << 8;
	int valueSecondTheta = 100 << 8;
	int valueSecondIota = 36 << 8;
	int valueSecondKappa = 183 << 8;
	int valueSecondLambda = -8 << 8;
	int valueSecondMu = 10 << 8;
	int valueSecondNu = 40 << 8;
	int valueSecondXi = 13 << 8;
	int valueSecondOmicron = 103 << 8;
	int valueSecondPi = 58 << 8;
	int valueSecondRho = 73 << 8;
	int valueSecondSigma = 103 << 8;
	int valueSecondTau = 20 << 8;
	int valueSecondUpsilon = 34 << 8;
	int valueSecondPhi = 6 << 8;
	int valueSecondChi = 6 << 8;
	int valueSecondPsi = 41 << 8;
	int valueSecondOmega = 30 << 8;
	int valueThirdAlpha = 40 << 8;
	int valueThirdBeta = 200 << 8;
	int valueThirdGamma = 150 << 8;
	int valueThirdDelta = 100 << 8;
	int valueThirdEpsilon = 75 << 8;
	int valueThirdZeta = 10 << 8;
	int valueThirdEta = 250 << 8;
	int valueThirdTheta = 25 << 8;
	int valueThirdIota = 5 << 8;
	int valueThirdKappa = 200 << 8;
	int valueThirdLambda = 20 << 8;
	int valueThirdMu = 60 << 8;
	int valueThirdNu = 30 << 8;
	int valueThirdXi = 700 << 8;
	int valueThirdOmicron = 450 << 8;
	
	// Sounds kept cached in memory, with their MIME types
	int soundIds[] = {11, 12, 14, 15};
    /**
     * Parallel to soundIds: entry i is the MIME type for soundIds[i], so both arrays must keep the
     * same length and order.
     */
    String soundMimeTypes[] = {"audio/wav", "audio/wav", "audio/wav", "audio/midi"};

	/*
	 * Movement constants read by Actor. Units, from the code that reads them:
	 * positions and heights are pixels << 8; "per second" speeds move a position by
	 * speed * frameTime >> 10; vertical speeds move the height by (speed << 4) * frameTime >> 10,
	 * and gravities take (g << 4) * frameTime >> 10 off the vertical speed. The player walks at
	 * velX 1280 (80 px/s, Actor enterPlayerState/applyState), and the special jump of state 107 starts at
	 * verticalSpeed 5000, so the values below sit on that scale.
	 */

	/** Vertical speed lost per second is GRAVITY << 4: a JUMP_SPEED jump peaks after 0.4 s, about 51 px up. */
	int GRAVITY = 640;
	/** Gravity while the jump key (digit 0) is held: lower, so a held jump rises higher. */
	int HOLD_GRAVITY = 384;
	/** Gravity of the encounter (bonus, low-gravity) stages. */
	int BONUS_GRAVITY = 320;
	int JUMP_SPEED = 4096;
	/** Second jump in encounter stages, where BONUS_GRAVITY halves gravity. */
	int ENCOUNTER_JUMP_SPEED = 3072;
	/** Long jump (state 110), above JUMP_SPEED and below the 5000 of state 107. */
	int LONG_JUMP_SPEED = 4608;
	/** Rebound after a hit from the air (state 108). */
	int REBOUND_SPEED = 3072;
	/** Upward speed when the web swing is released. */
	int SWING_RELEASE_SPEED = 3584;
	/** Upward speed when leaving a climb onto the platform above. */
	int PUSH_SPEED = 2048;
	/** Bounce after a successful air hit; moveY 2048 gives the 1024 bounce of state 67. */
	int BOUNCE_SPEED = 2048;
	/**
	 * Airborne animation bands: the apex animation plays while APEX_SPEED_MIN <= verticalSpeed <
	 * APEX_SPEED_MAX, the next one while FALL_ANIM_MIN <= verticalSpeed < FALL_ANIM_MAX, and below
	 * DROP_THRESHOLD the actor enters the fall state 60.
	 */
	int APEX_SPEED_MIN = -1024;
	int APEX_SPEED_MAX = 1024;
	int FALL_ANIM_MIN = -2048;
	int FALL_ANIM_MAX = -1024;
	int DROP_THRESHOLD = -2048;
	/** Heights: 1280 (5 px) is the height the code treats as "high" (isHigh, the double-jump limit). */
	int MIN_BOUNCE_HEIGHT = 5 << 8;
	int JUMP_MIN_HEIGHT = 1 << 8;
	int CLIMB_LOCK_HEIGHT = 10 << 8;
	/** Above this height the fall state shows the long-fall animation. */
	int HIGH_FALL_HEIGHT = 40 << 8;
	/** Homing speed of state 108 (velX/velY, 16ths of a pixel per second): 160 px/s. */
	int HOME_SPEED = 2560;
	/** Scripted walk and climbing speed per second: 80 px/s, the player's walk. */
	int WALK_SPEED = 80 << 8;
	/** Rising text: RISE_SPEED * scrollSpeed >> 10 per frame; with scrollSpeed 60 about half a pixel. */
	int RISE_SPEED = 2048;
	/** Knock-back given to the player: px/s for moveAmount, vertical speed for the lift. */
	int KNOCKBACK_X = 100;
	int KNOCKBACK_UP = 2048;
	int KNOCKBACK_UP_STRONG = 4096;
	/** Goblin boss speeds per second. */
	int APPROACH_SPEED = 60 << 8;
	int GLIDER_SPEED = 40 << 8;
	int DIVE_SPEED = 200 << 8;
	int RETREAT_SPEED = 120 << 8;
	int PROJECTILE_SPEED = 150 << 8;
	/** Goblin vertical speeds (height): hover lift, descent, and a dropped fireball's fall. */
	int HOVER_LIFT = 1024;
	int DESCEND_SPEED = 1024;
	int DROP_SPEED = 2048;
	/** Upward speed of an enemy's drop when it pops out. */
	int DROP_VERTICAL_SPEED = 3072;
	/** Bounces of a pickup stop once the downward speed is at most this. */
	int BOUNCE_MIN_SPEED = 1024;
	/** Distances. ALIGN_* match the 0x0500 (5 px) vertical dead zone of Actor.chasePlayer. */
	int ALIGN_TOLERANCE_Y = 0x0500;
	int ALIGN_DISTANCE = 0x0500;
	int ATTACK_RANGE_X = 40 << 8;
	int ARRIVE_DISTANCE = 4 << 8;
	int NEAR_RANGE = 16 << 8;
	int HIT_RANGE = 24 << 8;
	int ACTOR_SPACING = 20 << 8;
	/** 15 px, the player's clamp inside a battle zone's right edge (3840). */
	int ZONE_MARGIN = 3840;
	int SCREEN_MARGIN = 16 << 8;
	int TARGET_OFFSET_X = 60 << 8;
	int CELL_SIZE = 16 << 8;

	/**
	 * Attack figures of the player's combo states, one row per comboIndex (enterPlayerState loads the row
	 * as the state starts). Columns: 0 lunge in px/s (moveX, signed by facing), 1 lift << 8
	 * (moveY; row 18 sets verticalSpeed from it), 2 push given to the target (doubled, signed),
	 * 3 lift given to the target << 8, 4 damage, 5 stun time in ms, 6 unused, 7 hit effect
	 * (createEffect kind, 0 = random spark), 8 unused, 9 stamina cost. Rows: 0-2 the three ground
	 * hits (states 63-65), 6 state 12, 7-9 states 77, 75, 76, 12-16 the finishers (states 67, 68,
	 * 69 dash, 70 launcher, 66), 18 the back flip (89), 19 the swing kick (85, 86), 20 state 88,
	 * 21 the landing hit of 107 and 108, 24-26 the air hits (71-73), 29 the rage attack (102-104).
	 */
	int[][] comboAttacks = {
		{30, 0, 5, 0, 10, 0, 0, 0, 0, 0},
		{30, 0, 5, 0, 10, 0, 0, 0, 0, 0},
		{40, 0, 10, 0, 15, 0, 0, 0, 0, 0},
		{0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
		{0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
		{0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
		{20, 0, 10, 0, 15, 0, 0, 0, 0, 0},
		{20, 0, 10, 4, 15, 0, 0, 0, 0, 0},
		{20, 8, 10, 4, 15, 0, 0, 0, 0, 0},
		{20, 0, 15, 0, 20, 0, 0, 0, 0, 0},
		{0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
		{0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
		{20, 0, 5, 12, 25, 0, 0, 0, 0, 5},
		{60, 0, 25, 4, 25, 0, 0, 0, 0, 5},
		{0, 0, 20, 0, 20, 500, 0, 0, 0, 5},
		{0, 12, 5, 16, 20, 0, 0, 0, 0, 5},
		{40, 0, 20, 8, 25, 0, 0, 0, 0, 5},
		{0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
		{40, 16, 10, 8, 20, 0, 0, 0, 0, 5},
		{50, 0, 15, 0, 20, 0, 0, 0, 0, 0},
		{30, -16, 10, 8, 20, 0, 0, 0, 0, 0},
		{0, 0, 10, 8, 25, 0, 0, 0, 0, 0},
		{0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
		{0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
		{20, 8, 5, 0, 15, 0, 0, 0, 0, 0},
		{20, 8, 10, 0, 15, 0, 0, 0, 0, 0},
		{30, 8, 15, 4, 20, 0, 0, 0, 0, 0},
		{0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
		{0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
		{0, 0, 30, 12, 50, 1000, 0, 0, 0, 0}
	};
	/** Forward speed in px/s (moveX) of the dash finisher (state 69) while its frames 3 to 5 play, by dashLevel. */
	int[][] dashSpeeds = {{200}};
}
