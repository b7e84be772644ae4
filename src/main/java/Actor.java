import javax.microedition.lcdui.Graphics;

/**
 * Models each object of a level, from actors built from level data to short-lived effects, and
 * keeps them in seven linked lists headed by layers, with each actor's list chosen when it is
 * inserted. Positions, heights and bounds are held scaled by 256 and shifted down to pixels when
 * boxes are built. Frame sets are cached in static tables per actor type and per layer.
 * allocTables must run before loadObjectSprite or loadCharacterSprite, and releaseTables frees them again. Trigger
 * areas read their settings from params and test the player against a rectangle or a linked
 * polygon. runActionTrigger fires their game commands once, until a case clears the guard bit.
 */
final class Actor implements GameConstants {
    int facing = 0;
    private static int zoneMaxY = 0;
    private static int zoneMinY = 0;
    int typeId;
    int state;
    private static int nearbyCount;
    /**
     * Forward link in the list of this actor's layer; finishSprites and findTriggerArea walk it until
     * null.
     */
    Actor next;
    static Actor webAnchor = new Actor();
    boolean dead = false;
    boolean hidden = false;
    boolean paused = false;
    boolean switchedOff = false;
    int height = 0;
    int verticalSpeed = 0;
    boolean active = false;
    static boolean freezeAll = false;
    static int globalTimer = 0;
    int type;
    /**
     * Position scaled by 256; the box getters shift it right by 8 to get pixels.
     */
    int posX;
    int posY;
    /**
     * Set to 11 for every effect made by spawn; createEffect leaves it at its default.
     */
    private int priority;
    int baseX;
    int baseY;
    private int prevTileX = -1;
    private int prevTileY = -1;
    /**
     * Bit field; runActionTrigger uses 16384 as a ran-once guard, and when 8192 is set it clears
     * 4096.
     */
    int flags;
    /**
     * Per-actor settings from level data. Trigger code reads the action kind at index 0, area
     * width and height at 1 and 2, a target id at 5, command arguments at 6 to 9, a height or
     * damage value at 7, and linked actor ids at 11 and 13.
     */
    int[] params;
    /**
     * Rectangle as left, top, right, bottom in the same scaled units as x and y, compared with the
     * player position in findTriggerArea.
     */
    /**
     * Flat list of x, y pairs in scaled units, tested by isPointInPolygon and shifted as a whole
     * when its area follows an anchor.
     */
    private int[] polygon;
    /**
     * For effects this holds the index into GameScreen.sprites that their animation was built from, 9 or
     * 4.
     */
    int animId = -1;
    private int animTimer = 0;
    private int animFrame = -99999;
    int flightSpeedX = 0;
    int flightSpeedY = 0;
    private boolean flipped = false;
    int targetId = -1;
    int hitCount = 0;
    private static boolean showDebug = false;
    private static boolean effectsEnabled = true;
    static int frameCount;
    private static boolean levelLoaded = false;
    private static int killCount = 0;
    static boolean bossActive;
    static boolean cutsceneActive;
    static AnimationSet[] spriteTable = null;
    private static boolean[] objectSpriteUsed = null;
    static boolean[] actorFramesLoaded = null;
    static boolean[] actorFramesRecolored = null;
    private static int[] objectSpriteMode = null;
    static AnimationSet[] altFrameTables = null;
    static boolean[] characterSpriteUsed = null;
    static boolean[] layerFramesLoaded = null;
    private static int[] characterSpriteMode = null;
    static int actorCount = 0;
    private static boolean listsDirty;
    // Actor lists, one per layer
    static Actor[] actorLists = new Actor[10];
    private int layer = -1;
    boolean visible = true;
    static Actor cachedSprite = null;
    static int cachedId = Integer.MIN_VALUE;
    private static int searchIndex;
    static boolean initialized;
    static int scrollX;
    private boolean airborne;
    private static int shakeTimer;
    private static int shakeAmount;
    private static boolean playerLocked;
    static boolean inputBlocked;
    private static boolean jumpPressed;
    private static boolean attackPressed;
    /**
     * Scaled height of the highest trigger area the player stands in, or 0; written only by
     * findTriggerArea.
     */
    private static int groundLevel;
    static Actor grabbedActor;
    private static boolean grabActive;
    static boolean stageClear;
    static int stageTimer;
    private static int throwTimer;
    static int score;
    private static int scoreTimer;
    private static boolean bonusActive;
    static boolean gameOver;
    private static int respawnTimer;
    private static int respawnDelay;
    private static Actor lastHitActor;
    private static int lastHitTimer;
    private static int hitStop;
    private static int lockedTargetId;
    private static int lockTimer;
    private static int spawnTimer;
    static int savedX;
    static int savedY;
    private static int savedFlags;
    static Actor currentAnchor;
    private static int anchorTimer;
    private static int anchorOffset;
    private static boolean anchorActive;
    private static int anchorState;
    static Actor pendingAnchor;
    private static boolean doorOpen;
    private static boolean doorLocked;
    static int doorX;
    static int doorY;
    private static boolean warpActive;
    private int warpDelay;
    private static int musicId;
    static int enemyCount;
    private static int enemyLimit;
    static int waveIndex;
    private static int waveTimer;
    private static int waveDelay;
    static int bossHealth;
    private static int bossTimer;
    private static int bossPhase;
    static boolean bossDefeated;
    private static int introTimer;
    private static int outroTimer;
    private static int fadeTimer;
    private static int fadeLevel;
    private static int groundType;
    private static int groundTimer;
    private static Actor followTarget;
    private static int followX;
    private static int followY;
    private static int followTimer;
    private static int followDelay;
    private static int followState;
    static boolean wetGround;
    private static int weatherTimer;
    private static int windX;
    private static int windY;
    private static int windTimer;
    private static boolean windActive;
    private static int quakeTimer;
    private static int quakePower;
    private int hitDamage;
    private int hitDirection;
    static Actor focusActor;
    private int knockbackX;
    private int knockbackY;
    private static int[] tempPoints;
    private static boolean collisionEnabled;
    private static int difficulty;
    static int lives;
    private static int continues;
    private static int bonusTimer;
    private static int bonusValue;
    private static int bonusCount;
    private static boolean bonusShown;
    private static int bonusIndex;
    private static Actor bonusActor;
    Actor attachedTo;
    private static int attachTimer;
    private static int attachOffsetX;
    private static int attachOffsetY;
    private static int moveTimer;
    private static int moveStep;
    private static int moveLimit;
    private int moveAmount;
    private static int[] dirX;
    private static int[] dirY;
    private int dirIndex = 0;
    private int dirTimer = 0;
    private static boolean pathBlocked;
    private static int pathTarget;
    private int pathX;
    private int pathY;
    private static int[] directionKeys;
    private static int pathStep;
    private int speedX;
    private int speedY;
    private boolean invincible;
    private int invincibleTimer;
    private boolean isPinned;
    private int pinTimer;
    boolean dying;
    private int dyingTimer;
    private int lastHitId;
    private int reloadTimer;
    private boolean grounded;
    private boolean landing;
    private int landTimer;
    private int bounceHeight;
    int attackPower;
    private Actor leftNeighbor = null;
    private Actor rightNeighbor = null;
    private int attackCount = 0;
    private boolean blocking = false;
    static boolean bossMode;
    int ageMillis;
    private static int stepSize;
    private static int dashX;
    private static int dashY;
    private static int dashTimer;
    private static int dashSpeed;
    private static int dashDir;
    private static int dashCount;
    private static int dashDelay;
    private static boolean dashActive;
    private static int trailIndex;
    private static int trailTimer;
    private static int[] attackModes;
    private int bounceCount = 0;

    static {
        int[][] spawnPoints = {{3, 100, 0}, {4, -240, 28}, {9, 0, 125}, {10, -300, -33}, {18, -100, 0}, {21, 240, 28},
                {26, 0, 125}, {27, 300, -33}, {31, 100, 0}, {35, -250, 39}, {41, 0, 160}, {43, 0, -40}};
        comboCount = 0;
        playerLocked = false;
        inputBlocked = false;
        groundLevel = 0;
        lockedTargetId = -1;
        lockTimer = 0;
        spawnTimer = 0;
        doorOpen = false;
        followTarget = null;
        followX = 0;
        followY = 0;
        followTimer = 0;
        followDelay = 0;
        followState = 0;
        windActive = false;
        collisionEnabled = true;
        difficulty = 2;
        // Paired by index, these give the four unit steps (0,-1), (0,1), (-1,0) and (1,0).
        dirX = new int[]{0, 0, -1, 1};
        dirY = new int[]{-1, 1, 0, 0};
        pathBlocked = false;
        pathTarget = -1;
        directionKeys = new int[]{1028, 2304, 4112, 8256};
        int[] columnWidths = {59, 22, 59, 59};
        int[] drawOrder = {0, 5, 3, 7, 1, 6, 2, 4};
        int[] noTargets = {-1, -1, -1};
        stepSize = 1;
        dashX = 0;
        dashY = 0;
        dashTimer = 0;
        dashSpeed = 0;
        dashDir = 0;
        dashCount = 0;
        dashDelay = 0;
        dashActive = false;
        trailIndex = 0;
        trailTimer = 0;
        int[] edgeOffsets = {0, -GameConstants.CELL_SIZE, -(GameConstants.CELL_SIZE >> 1), 0, -GameConstants.CELL_SIZE, 0,
                0, -GameConstants.CELL_SIZE, GameConstants.CELL_SIZE >> 1, 1, GameConstants.CELL_SIZE,
                -(GameConstants.CELL_SIZE >> 1), 1, GameConstants.CELL_SIZE, 0, 1, GameConstants.CELL_SIZE,
                GameConstants.CELL_SIZE >> 1};
        attackModes = new int[]{1, 2, 4};
    }

    Actor() {
        this.sprite = null;
    }

    /**
     * Builds an actor from level data via setup and links it into a layer list by type: type 29
     * goes to layer 6, type 7 to layer 3, anything else to layer 1. Setup runs first so that type
     * is known when the layer is chosen.
     */
    static Actor fromArray(int[] data) {
        Actor actor;
        (actor = new Actor()).setup(data);
        if (actor.type == 29) {
            insert(actor, 6);
        } else if (actor.type == 7) {
            insert(actor, 3);
        } else {
            insert(actor, 1);
        }
        return actor;
    }

    /**
     * Places a one-shot effect at the given scaled position in layer 1. Kind 0 draws from sprite
     * set 9 with a random animation starting at 10 and the fixed id 66666. Any other kind is used
     * directly as the animation number in sprite set 4. Both get type -4 and an priority of 11.
     */
    public static void spawn(int kind, int x, int y) {
        if (kind == 0) {
            Actor effect;
            (effect = new Actor()).posX = x;
            effect.posY = y;
            effect.typeId = 66666;
            effect.type = -4;
            effect.animId = 9;
            effect.sprite = new TileAnimator(GameScreen.sprites[9], x, y);
            effect.sprite.start(10 + GameUtil.random(0, 4), 1);
            effect.updateScreenPos();
            insert(effect, 1);
            effect.priority = 11;
            return;
        }
        Actor effect;
        (effect = new Actor()).posX = x;
        effect.posY = y;
        effect.type = -4;
        effect.animId = 4;
        effect.sprite = new TileAnimator(GameScreen.sprites[4], x, y);
        effect.sprite.start(kind, 1);
        effect.updateScreenPos();
        insert(effect, 1);
        effect.priority = 11;
    }

    /**
     * Works like spawn but is anchored to this actor. The effect sits at this x, raised by 10240
     * plus the current height, goes to layer 2 rather than 1, and is returned so the caller can
     * adjust it.
     */
    private Actor createEffect(int kind) {
        Actor effect;
        if (kind == 0) {
            (effect = new Actor()).posX = this.posX;
            effect.posY = this.posY - 10240 - this.height;
            effect.typeId = 66666;
            effect.type = -4;
            effect.animId = 9;
            effect.sprite = new TileAnimator(GameScreen.sprites[9], this.baseX, this.baseY);
            boolean otherGround;
            // Ground types 0, 1, 24 and 25 count as ordinary ground; on any other type, or when
            // wetGround is set, animation 14 replaces the random pick.
            switch (groundType) {
                case 0:
                case 1:
                case 24:
                case 25:
                    otherGround = false;
                    break;
                default:
                    otherGround = true;
                    break;
            }
            if (!otherGround && !wetGround) {
                effect.sprite.start(10 + GameUtil.random(0, 4), 1);
            } else {
                effect.sprite.start(14, 1);
            }
            effect.updateScreenPos();
            insert(effect, 2);
            return effect;
        } else if (kind == 999) {
            (effect = new Actor()).posX = this.posX;
            effect.posY = this.posY - 10240 - this.height;
            effect.typeId = 66666;
            effect.type = -4;
            effect.animId = 9;
            effect.sprite = new TileAnimator(GameScreen.sprites[9], this.baseX, this.baseY);
            effect.sprite.start(15, 1);
            effect.updateScreenPos();
            insert(effect, 2);
            return effect;
        } else {
            (effect = new Actor()).posX = this.posX;
            effect.posY = this.posY - 10240 - this.height;
            effect.updateScreenPos();
            effect.type = -4;
            effect.animId = 4;
            effect.sprite = new TileAnimator(GameScreen.sprites[4], this.baseX, this.baseY);
            effect.sprite.start(kind, 1);
            insert(effect, 2);
            return effect;
        }
    }

    /**
     * Sizes the frame caches for 44 actor types and 4 layers. Every lookup in loadObjectSprite and
     * loadCharacterSprite indexes these arrays, so this must run first, and again after releaseTables has
     * nulled them.
     */
    static void allocTables() {
        spriteTable = new AnimationSet[44];
        objectSpriteUsed = new boolean[44];
        actorFramesLoaded = new boolean[44];
        actorFramesRecolored = new boolean[44];
        objectSpriteMode = new int[44];
        altFrameTables = new AnimationSet[4];
        characterSpriteUsed = new boolean[4];
        layerFramesLoaded = new boolean[4];
        characterSpriteMode = new int[4];
    }

    /**
     * Builds the frame set for an actor type only when it is marked needed and not yet loaded; the
     * loaded flag turns repeated calls into no-ops. Types 7 and 35 never get frames here.
     */
    static void loadObjectSprite(int type) {
        if (type == 7 || type == 35) {
            return;
        }
        if (objectSpriteUsed[type] && !actorFramesLoaded[type]) {
            // Recolored types get a palette applied. Type 3 is built with 9 frames and every other
            // recolored type with 3, ignoring objectSpriteMode.
            if (actorFramesRecolored[type]) {
                if (type == 3) {
                    spriteTable[type] = GameScreen.createSprite(type, 9, false, false);
                    spriteTable[type].applyPalette(spriteTable[type].createPalette(0, 3, 0, true, false));
                } else {
                    spriteTable[type] = GameScreen.createSprite(type, 3, false, false);
                    spriteTable[type].applyPalette(spriteTable[type].createPalette(0, 1, 0, true, false));
                }
            } else if (type == 15) {
                // Type 15 switches both its own frames and the shared GameScreen.sprites[5] to mode 0.
                spriteTable[type] = GameScreen.createSprite(type, objectSpriteMode[type], false, false);
                spriteTable[type].setTransformMode(0);
                GameScreen.sprites[5].setTransformMode(0);
            } else if (type == 16) {
                spriteTable[type] = GameScreen.createSprite(type, objectSpriteMode[type], false, false);
                spriteTable[type].setTransformMode(1);
            } else {
                spriteTable[type] = GameScreen.createSprite(type, objectSpriteMode[type], true, true);
            }
            actorFramesLoaded[type] = true;
        }
    }

    /**
     * Loads a layer image once, when it is needed. Layer 3 skips the clip and prepare steps, while
     * every layer ends in mode 1 and is flagged loaded.
     */
    static void loadCharacterSprite(int type) {
        if (characterSpriteUsed[type] && !layerFramesLoaded[type]) {
            altFrameTables[type] = new AnimationSet();
            altFrameTables[type].load(GameUtil.readResource(type), 0);
            if (type != 3) {
                altFrameTables[type].buildImages(0, 0, -1, -1);
            }
            if (type != 3) {
                altFrameTables[type].finish();
            }
            layerFramesLoaded[type] = true;
            altFrameTables[type].setTransformMode(1);
        }
    }

    /**
     * Releases each cached frame set before dropping its reference, then drops the flag and count
     * arrays. The null checks let it run even if allocTables never did, but afterwards loadObjectSprite
     * and loadCharacterSprite need allocTables again.
     */
    static void releaseTables() {
        if (altFrameTables != null) {
            for (int index = 0; index < 4; index++) {
                if (altFrameTables[index] != null) {
                    altFrameTables[index].release();
                }
                altFrameTables[index] = null;
            }
        }
        characterSpriteUsed = null;
        layerFramesLoaded = null;
        characterSpriteMode = null;
        if (spriteTable != null) {
            for (int index = 0; index < 44; index++) {
                if (spriteTable[index] != null) {
                    spriteTable[index].release();
                }
                spriteTable[index] = null;
            }
        }
        objectSpriteUsed = null;
        actorFramesLoaded = null;
        objectSpriteMode = null;
        actorFramesRecolored = null;
    }

    /**
     * Stores the new state; only a type 6 actor reacts, playing animation 7 when it enters state
     * 5.
     */
    final void setState(int state) {
        this.state = state;
        if (this.type == 6) {
            switch (state) {
                case 5:
                    this.playAnimation(7);
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Three views of one box at the current pixel position: mode 1 is the hit box, 0 the body box
     * and 2 the touch box.
     */
    private int[] getHitBox() {
        return this.computeBox(this.posX >> 8, this.posY >> 8, 1);
    }

    private int[] getBodyBox() {
        return this.computeBox(this.posX >> 8, this.posY >> 8, 0);
    }

    private int[] getTouchBox() {
        return this.computeBox(this.posX >> 8, this.posY >> 8, 2);
    }

    /**
     * Returns left, top, right, bottom in pixels. Mode 1 boxes for types other than 33 come from a
     * fixed table per type, with types 12 and 13 taken from updateBounds and any other type giving
     * a zero-size box at the point. Otherwise the sprite's current frame supplies x, y, width and
     * height, which are turned into right and bottom. Example: frame box {-8, -20, 16, 20} at left
     * 100, top 200, height 0 gives {92, 180, 108, 200}.
     */
    private int[] computeBox(int left, int top, int mode) {
        int[] box = new int[4];
        // A type 5 actor in state 70 has no hit box: every side becomes -id and the position
        // offset is skipped.
        if (mode == 1 && this.type == 5 && this.state == 70) {
            box[0] = -this.typeId;
            box[1] = -this.typeId;
            box[2] = -this.typeId;
            box[3] = -this.typeId;
            return box;
        }
        // The box rises with the actor's height above the ground, which the shift turns into
        // pixels.
        int baseTop = top - (this.height >> 8);
        if (this.type == 5 && this.state == 84) {
            baseTop -= 65;
        }
        if (mode == 1 && this.type != 33) {
            switch (this.type) {
                case 5:
                    box[0] = -12;
                    box[1] = -6;
                    box[2] = 12;
                    box[3] = 8;
                    break;
                case 6:
                    box[0] = -12;
                    box[1] = -12;
                    box[2] = 12;
                    box[3] = 12;
                    break;
                case 12:
                case 13:
                    box = this.updateBounds();
                    break;
                case 27:
                    box[0] = -20;
                    box[1] = -20;
                    box[2] = 20;
                    box[3] = 20;
                    break;
                default:
                    break;
            }
        } else if (this.sprite != null) {
            this.sprite.animSet.getBox(this.sprite.sequence, this.sprite.frame, mode, box, this.flags);
            // An empty frame box is pushed out of reach
            if (box[2] + box[3] <= 0) {
                box[0] = -this.typeId;
                box[2] = -this.typeId;
            }
            // Width and height become right and bottom edges here; for an emptied box, left is -id
            // and right is -2 times id before the offset.
            box[2] = box[0] + box[2];
            box[3] = box[1] + box[3];
        }
        box[0] += left;
        box[1] += baseTop;
        box[2] += left;
        box[3] += baseTop;
        return box;
    }

    /**
     * Fires a trigger's action the first time it is reached. Bit 16384 stays set afterwards, so
     * later calls return at once unless the chosen case clears it. Kinds 0 and 2 clear it and do
     * nothing else, so they stay armed.
     */
    private void runActionTrigger() {
        if ((this.flags & 16384) != 0) {
            return;
        }
        this.flags |= 16384;
        // When bit 8192 is set, entering the trigger also clears bit 4096.
        if ((this.flags & 8192) != 0) {
            this.flags &= -4097;
        }
        switch (this.params[0]) {
            case 0:
                this.flags &= -16385;
                return;
            case 1:
            case 2:
            case 5:
            case 6:
            case 7:
                boolean fire = true;
                if (this.params[0] == 2) {
                    fire = false;
                    this.flags &= -16385;
                }
                if (!fire) {
                    return;
                }
                // Without a positive target id in params[5], the command in params[6] to params[9]
                // runs globally; otherwise the entity with that id gets params[6] to params[8].
                if (this.params[5] <= 0) {
                    new StringBuffer("Execute Action Trigger Event ").append(this.typeId);
                    GameScreen.runCommand(this.params[6], this.params[7], this.params[8], this.params[9], -1);
                    return;
                }
                new StringBuffer("Execute Action Trigger Event for ID = ").append(this.params[5]);
                GameScreen.sendEntityCommand(this.params[5], this.params[6], this.params[7], this.params[8]);
                return;
            case 3:
            case 4:
            case 8:
            case 10:
            case 11:
            case 12:
            case 13:
            default:
                return;
            case 9:
                new StringBuffer("DAMAGE TRIGGER! (").append(this.params[7]).append(")");
                // Kind 9 deals params[7] as damage to the player.
                GameScreen.playerEntity.applyAttack(this.params[7]);
                return;
            case 14:
                // Kind 14 lifts the player into state 101 only if the player is not already
                // raised, not in that state and on the ground. The player moves up 2560, while an
                // attached actor, unless it is in state 3 or 6, moves down by the same amount.
                if (!GameScreen.playerRaised && GameScreen.playerEntity.state != 101 && GameScreen.playerEntity.height <= 0) {
                    GameScreen.playerRaised = true;
                    GameScreen.playerEntity.enterPlayerState(101);
                    GameScreen.playerEntity.height = 1280;
                    if (GameScreen.playerEntity.attachedTo != null && GameScreen.playerEntity.attachedTo.state != 3 && GameScreen.playerEntity.attachedTo.state != 6) {
                        GameScreen.playerEntity.attachedTo.posY += 2560;
                    }
                    GameScreen.playerEntity.posY -= 2560;
                    return;
                }
                return;
            case 15:
                // Kind 15 undoes kind 14. The player is moved up by its height plus 12800, set to
                // state 5, and its position is saved into savedX and savedY. Command 129 then runs
                // with params[7], and currentAnchor takes pendingAnchor after that command
                // returns.
                if (GameScreen.playerRaised && GameScreen.playerEntity.state == 101) {
                    GameScreen.playerEntity.clearHits();
                    GameScreen.playerEntity.posY -= GameScreen.playerEntity.height + 12800;
                    GameScreen.playerEntity.enterPlayerState(5);
                    savedX = GameScreen.playerEntity.posX;
                    savedY = GameScreen.playerEntity.posY;
                    GameScreen.runCommand(129, this.params[7], -1, -1, -1);
                    currentAnchor = pendingAnchor;
                    GameScreen.playerEntity.height = 256;
                    GameScreen.playerRaised = false;
                    return;
                }
                return;
        }
    }

    /**
     * Finds the highest kind 13 trigger area in layer 1 that contains the player and records its
     * height in groundLevel. Each area first re-centers on the actor named by params[13]: width 40
     * gives a half width of 20 pixels, or 5120 scaled, so an anchor at x 25600 puts the area at
     * 20480. Returns false, with groundLevel 0, when the player is more than 25 pixels below that
     * area's height. An area of height 40 needs the player at 15 pixels or higher, since 15 + 25
     * is not below 40.
     */
    private static boolean findTriggerArea() {
        Actor best = null;
        int bestHeight = 0;
        Actor area = actorLists[1];

        while (area != null) {
            if (area.type == 4 && !area.hidden && area.params[0] == 13) {
                Actor anchor;
                if ((anchor = findById(area.params[13])) != null) {
                    area.posX = anchor.posX - (area.params[1] >> 1 << 8);
                    area.posY = anchor.posY - (area.params[2] >> 1 << 8);
                    if (area.params[11] > 0) {
                        // Move the linked polygon along with the area
                        Actor shape = findById(area.params[11]);
                        // Every vertex shifts by the gap between the new area origin and the first
                        // vertex, so the shape keeps its form while its first point lands on
                        // area.x, area.y.
                        int dx = area.posX - shape.polygon[0];
                        int dy = area.posY - shape.polygon[1];
                        int length = shape.polygon.length;

                        for (int index = 0; index < length; index += 2) {
                            shape.polygon[index] = shape.polygon[index] + dx;
                            shape.polygon[index + 1] = shape.polygon[index + 1] + dy;
                        }
                    } else {
                        // Rectangular areas get their bounds rebuilt around the anchor instead of
                        // moving a polygon.
                        area.bounds[0] = anchor.posX - (area.params[1] >> 1 << 8);
                        area.bounds[1] = anchor.posY - (area.params[2] >> 1 << 8);
                        area.bounds[2] = anchor.posX + (area.params[1] >> 1 << 8);
                        area.bounds[3] = anchor.posY + (area.params[2] >> 1 << 8);
                    }
                }

                int playerX = GameScreen.playerEntity.posX;
                int playerY = GameScreen.playerEntity.posY;
                if (area.params[11] > 0) {
                    if (!isPointInPolygon(playerX, playerY, findById(area.params[11]).polygon)) {
                        area = area.next;
                        continue;
                    }
                } else {
                    // Edges are inclusive: a player exactly on a bound still counts as inside.
                    if (playerX < area.bounds[0]) {
                        area = area.next;
                        continue;
                    }

                    if (playerX > area.bounds[2]) {
                        area = area.next;
                        continue;
                    }

                    if (playerY < area.bounds[1]) {
                        area = area.next;
                        continue;
                    }

                    if (playerY > area.bounds[3]) {
                        area = area.next;
                        continue;
                    }
                }

                // Ties keep the first area found, since only a strictly greater height replaces
                // it.
                if (area.params[7] << 8 > bestHeight) {
                    best = area;
                    bestHeight = area.params[7] << 8;
                }
            }

            area = area.next;
        }

        Actor found;
        if ((found = best) != null) {
            if ((GameScreen.playerEntity.height >> 8) + 25 < found.params[7]) {
                groundLevel = 0;
                return false;
            }

            groundLevel = found.params[7] << 8;
        } else {
            groundLevel = 0;
        }

        return true;
    }

    /**
     * Calls spawnSprite on every actor in all seven layer lists, layer 0 first, following next
     * links within each list.
     */
    static void finishSprites() {
        for (int index = 0; index < 7; index++) {
            Actor actor = actorLists[index];

            while (actor != null) {
                actor.spawnSprite();
                actor = actor.next;
            }
        }
    }
/**
 * Runs each game object through one frame. updateAll walks seven singly linked layer lists,
 * applies the global pause and cutscene gates, dispatches on the numeric type to that kind's
 * behaviour, and finishes with postUpdate. An actor retires by setting its type to -1, which makes
 * the next visit unlink it through remove(). Many fields are static and shared: the type-27
 * routine keeps its mode, waypoint, glide velocities and shot counters there, so every such actor
 * follows one routine, while cooldowns and shake values are global. Timing comes from
 * GameUtil.frameTime, and most motion advances positions by speed * frameTime >> 10.
 */
    int health;
    int maxHealth;
    /**
     * Link to the next actor in the same layer list, whose head is layers[layer]. updateAll reads
     * it before running the current actor, because that actor may be unlinked by remove() during
     * its own update.
     */
    /**
     * When set, types 6, 13 and 27 skip their behaviour and motion, and a type-24 actor can no
     * longer be touched. Animations still advance unless paused.
     */
    /**
     * Hidden actors still animate in most branches but skip their logic: type 4 tests nothing,
     * type 2 never expires, types 6, 8, 13 and 27 do not act, and the player gets no input outside
     * GameScreen.playMode 5.
     */
    /**
     * Freezes only the animation clock. The type's logic still runs each frame, so a paused actor
     * can still move, collide and change state, and one-shot types never finish while paused.
     */
    boolean pending = false;
    /**
     * While set, the type-5 actor gets no animation, input, movement or HUD animation at all; only
     * postUpdate runs for it.
     */
    static boolean playerFrozen = false;
    static int sharedCounter = 0;
    /**
     * Spawn parameters, indexed differently per type. For example, the type-4 branch reads the
     * anchor id at 13, width and height at 1 and 2, a polygon area id at 11, a tracked actor id at
     * 4 and an airborne rule at 12.
     */
    /**
     * Axis-aligned rectangle stored as left, top, right, bottom in position units. Type 4 uses it
     * when it has no polygon area, and points on the edges count as inside.
     */
    /**
     * Flat list of x, y vertex pairs for an area actor. Type 4 moves the whole list by one offset,
     * so the shape is kept while it follows an anchor.
     */
    int drawFrame = 0;
    /**
     * Blocks the player's input and updatePlayer, but not animation or carryHeld, so motion
     * that is already set still plays out.
     */
    int bubbleType = -1;
    int timer = 0;
    static int shakeIntensity;
    /**
     * While true, the player branch lowers shakeIntensity each frame by frameTime / 15 and clears
     * this flag once the value reaches shakeMinimum.
     */
    private static boolean shakeDecaying = false;
    private static boolean[] spriteLoaded = null;
    /**
     * Counts frames rather than frameTime: it drops by one at the end of every updateAll call
     * until it reaches zero.
     */
    static int globalCooldown = 0;
    /**
     * Heads of seven singly linked lists chained through next, walked in index order 0 to 6.
     */
    /**
     * Set to true for every actor updateAll visits, before the pause or cutscene checks can skip
     * anything.
     */
    private boolean active2 = true;
    static boolean loaded;
    static int scrollSpeed;
    /**
     * Height the player is brought down to during the GameScreen.playMode 5 scripted walk, before any
     * horizontal walking starts.
     */
    static int currentStage;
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
    static boolean isCutscene;
    /**
     * Per-actor velocity, used by type-13 projectiles and set on fireballs spawned by the type-27
     * routine. Type 24 zeroes both components after its second bounce.
     */
    private static boolean bossIntroDone;
    /**
     * Zeroed each type-27 frame immediately before resolveCollisions, so it reflects contacts at
     * the new position only.
     */
    private int contactCount;
    /**
     * Time left, in frameTime units, before an idle type-27 actor chooses its next attack; state 0
     * counts it down.
     */
    int waitTimer;
    private boolean knockedDown;
    private Actor linkedActor = null;
    /**
     * Set on a spawned fireball only for the duration of its setState call and cleared right
     * after, so the fireball keeps no reference to its spawner.
     */
    private Actor spawner;
    static boolean needsRefresh;
    /**
     * Type 24 sets it to 3000 when it settles on the ground, and type 13 clears it on a hit.
     * Nothing in updateAll counts it down.
     */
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
    static int targetX;
    private static int targetY;
    /**
     * Static velocity added to the type-27 position every frame. It keeps its value between frames
     * until a state assigns it, so a component set in one state carries into the next.
     */
    private static int aiStepCount;
    private static int aiTimer;
    /**
     * Shots fired in the current volley. State 65 repeats until three fireballs and state 123
     * until six drops, and each resets this to zero when it moves on.
     */
    private static int aiPhase;
    /**
     * Frames of lift left in hover state 121. Each frame with hover animation 55 or 56 spends one
     * and sets verticalSpeed to HOVER_LIFT.
     */
    private static int hoverCount;
    /**
     * Armed when the state-65 wind-up animation ends and cleared on the first shot, so each firing
     * animation launches at most one projectile.
     */
    private static boolean specialAttack;
    /**
     * Time, in frameTime units, until state 123 drops its next fireball; it is reset to 500 after
     * each drop.
     */
    /**
     * How many more times the current attackMode is repeated. When it is zero at the end of a
     * routine, attackMode switches instead.
     */
    private static int retreatCount;
    /**
     * Bounces a type-24 actor has made. Before the first bounce, a falling actor with params[2]
     * zero cannot be touched; from the second bounce on, its horizontal speed is zeroed.
     */

    /**
     * Runs one frame for all actors, walking each layer in list order. A branch that ends with
     * plain break falls through to the shared type-24 check and then postUpdate. Continue skips
     * both, and break refresh goes straight to postUpdate.
     */
    static void updateAll() {
        // Cleared every frame so that only a live type-27 actor outside GameScreen.levelIds[0] sets it
        // again below; if none does, it stays null for the frame.
        GameScreen.bossActor = null;
        for (int layer = 0; layer < 7; layer++) {
            // Layer 4 is skipped entirely: its actors get neither behaviour nor postUpdate from
            // this loop.
            if (layer != 4) {
                Actor next;
                for (Actor actor = actorLists[layer]; actor != null; actor = next) {
                    // Taken before the actor runs, because types -1 and -11 call remove(), which
                    // may rewrite next. The walk then continues from the saved successor.
                    next = actor.next;
                    actor.active2 = true;
                    // Labelled so that a branch can jump straight to postUpdate with break
                    // refresh, bypassing the type-24 state check after the switch.
                    refresh: {
                        // While GameScreen.inCinematic, no type logic runs, but every actor still gets
                        // postUpdate. Otherwise, in isCutscene, all types except 5, -6 and -4
                        // are reduced to an animation step and postUpdate.
                        if (!GameScreen.inCinematic) {
                            // during cutscenes most actors only advance their animation
                            if (isCutscene && actor.type != 5 && actor.type != -6 && actor.type != -4) {
                                // Only these types have their animation advanced during a
                                // cutscene; every other type is held on its current frame.
                                if (actor.type == 6 || actor.type == 18 || actor.type == 25 || actor.type == 27
                                        || actor.type == 30 || actor.type == 28 || actor.type == 32
                                        || actor.type == 31) {
                                    actor.sprite.advance(GameUtil.frameTime);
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
                                        // The font measurements of GameScreen.dialogText are recomputed
                                        // only when textSizeDirty is set, and are then cached in
                                        // gameRefSizes until it is set again.
                                        if (GameScreen.textRewrap) {
                                            GameScreen.textLines = GameScreen.sprites[3].wrapLines(GameScreen.dialogText, 124);
                                            GameScreen.textRewrap = false;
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
                                        long limit = -(GameScreen.pageWidth * GameScreen.textLines[0] << 8) - 55875;
                                        if (actor.posY < limit) {
                                            new StringBuffer().append("Y ").append(actor.posY);
                                            new StringBuffer()
                                                    .append("-I2F(cGame.m_genericStringHeight * cGame.gameRefSizes[0]) ")
                                                    .append(-(GameScreen.pageWidth * GameScreen.textLines[0] << 8));
                                            actor.unlink();
                                            GameScreen.setMode(GameScreen.prevPlayMode);
                                        }
                                    }
                                    continue;
                                // Plays its animation once, then marks itself type -1 for removal
                                // on its next visit. While animation 45 shows, it hurts a grounded
                                // player within HIT_RANGE and pushes them along its facing: facing
                                // 1 gives +KNOCKBACK_X, otherwise -KNOCKBACK_X.
                                case -8:
                                    {
                                        actor.sprite.advance(GameUtil.frameTime);
                                        if (actor.sprite.isFinished()) {
                                            actor.type = -1;
                                            break;
                                        }
                                        // height must be exactly 0, so a player in the air at any
                                        // height is not hit.
                                        if (actor.sprite.sequence == 45
                                                && actor.isNear(GameScreen.playerEntity.posX, GameScreen.playerEntity.posY, GameConstants.HIT_RANGE)
                                                && GameScreen.playerEntity.height == 0) {
                                            actor.hurtPlayer(7, GameConstants.KNOCKBACK_X * (actor.facing == 1 ? 1 : -1), 0,
                                                    true, true);
                                        }
                                        break;
                                    }
                                // One-shot effect that keeps running during cutscenes. Pausing
                                // stops its animation, so a paused one never finishes or leaves.
                                case -4:
                                    if (!actor.paused) {
                                        actor.sprite.advance(GameUtil.frameTime);
                                    }
                                    if (actor.sprite.isFinished()) {
                                        actor.type = -1;
                                    }
                                    break;
                                // Deferred removal: other branches only set type -1, and the
                                // unlink happens when the list walk next reaches the actor,
                                // normally on the following frame.
                                case -1:
                                    actor.unlink();
                                    break;
                                // No behaviour of its own. animId 42 skips even postUpdate
                                // through continue; any other sprite just gets postUpdate, whether
                                // on screen or not.
                                case 1:
                                    if (actor.animId != 42) {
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
                                        actor.sprite.advance(GameUtil.frameTime);
                                    }
                                    if (actor.isOnScreen()) {
                                        if (!actor.hidden && actor.sprite.isFinished()) {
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
                                                    if (actor.params[12] == 1 && tracked.height > 0) {
                                                        break;
                                                    }
                                                }
                                            } else {
                                                targetX = GameScreen.playerEntity.posX;
                                                // In player states 101 and 99 the height is
                                                // subtracted, so the tested point is the raised
                                                // position rather than the ground position.
                                                if (GameScreen.playerEntity.state != 101 && GameScreen.playerEntity.state != 99) {
                                                    targetY = GameScreen.playerEntity.posY;
                                                } else {
                                                    targetY = GameScreen.playerEntity.posY - GameScreen.playerEntity.height;
                                                }
                                                if (actor.params[12] == 1 && GameScreen.playerEntity.height > 0) {
                                                    break;
                                                }
                                            }
                                            // Area mode: the target must lie inside the polygon of
                                            // the actor whose id is in params[11]. The height
                                            // check that follows reads the player even when
                                            // params[4] tracks another actor.
                                            if (actor.params[11] > 0) {
                                                if (!isPointInPolygon(targetX, targetY, findById(actor.params[11]).polygon)) {
                                                    actor.flags &= ~0x4000;
                                                    break;
                                                }
                                                if (actor.params[12] == 1 && GameScreen.playerEntity.height > 0) {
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
                                            // Fires only outside GameScreen.playMode 1 and 2, and when the
                                            // target is the player, the player must also have
                                            // health left. runActionTrigger is then called on every
                                            // frame the target stays inside.
                                            if (GameScreen.playMode != 2 && GameScreen.playMode != 1
                                                    && (actor.params[4] > 0 || GameScreen.playerEntity.health > 0)) {
                                                actor.runActionTrigger();
                                            }
                                        }
                                    }
                                    break;
                                // Player actor. At GameScreen.currentLevel 14 in mode 0 the hint is hidden
                                // every frame. GameScreen.playerOverlay advances only here, so it stops
                                // whenever playerFrozen is set.
                                case 5:
                                    if (GameScreen.playMode == 0 && GameScreen.currentLevel == 14) {
                                        GameScreen.cinemaReady = false;
                                    }
                                    if (!playerFrozen) {
                                        if (!actor.paused) {
                                            actor.sprite.advance(GameUtil.frameTime);
                                        }
                                        GameScreen.playerOverlay.advance(GameUtil.frameTime);
                                        // Normal control needs a visible, unlocked player outside
                                        // GameScreen.playMode 1, 2, 3 and 5. Mode 5 takes the scripted path
                                        // below even when the player is hidden or locked; in the
                                        // remaining cases only carryHeld runs.
                                        if (!actor.hidden && !actor.controlsLocked && GameScreen.playMode != 1 && GameScreen.playMode != 5
                                                && GameScreen.playMode != 2 && GameScreen.playMode != 3) {
                                            // Input is read before updatePlayer, so the player
                                            // update acts on this frame's input.
                                            handleInput();
                                            actor.updatePlayer();
                                            // GameScreen.playerCooldown counts frames, while
                                            // attackCooldown below counts down by frameTime.
                                            if (GameScreen.playerCooldown > 0) {
                                                GameScreen.playerCooldown--;
                                            }
                                            // The scroll lock is released once the player moves
                                            // past scrollLockX; the type-27 routine turns it on
                                            // again in its state 3.
                                            if (GameScreen.scrollLocked && actor.posX > GameScreen.scrollLockX) {
                                                GameScreen.scrollLocked = false;
                                            }
                                            if (attackCooldown > 0) {
                                                attackCooldown -= GameUtil.frameTime;
                                            }
                                            // Example: frameTime 45 lowers the shake by 3 per
                                            // frame, while a frameTime below 15 gives a step of 0,
                                            // so the shake holds. Once the value reaches or passes
                                            // shakeMinimum, it is set to that value and decay
                                            // stops.
                                            if (shakeDecaying && (shakeIntensity -= GameUtil.frameTime / 15) <= shakeMinimum) {
                                                shakeIntensity = shakeMinimum;
                                                shakeDecaying = false;
                                            }
                                        } else if (GameScreen.playMode == 5) {
                                            // scripted walk: land first, then walk to the target
                                            GameScreen.inputLocked = true;
                                            // Falling phase: height moves by (verticalSpeed << 4) *
                                            // frameTime >> 10, and gravity is subtracted only
                                            // while the player is still above groundLevel. On
                                            // reaching it the player is snapped to that height and
                                            // set idle, and walking starts on the next frame.
                                            if (actor.height > groundLevel) {
                                                actor.height += (actor.verticalSpeed << 4) * GameUtil.frameTime >> 10;
                                                actor.sprite.start(96 + actor.facing, -1);
                                                if (actor.height > groundLevel) {
                                                    actor.verticalSpeed -= (GameConstants.GRAVITY << 4) * GameUtil.frameTime >> 10;
                                                } else {
                                                    actor.verticalSpeed = 0;
                                                    actor.height = groundLevel;
                                                    actor.sprite.start(1 + actor.facing, -1);
                                                    actor.setState(0);
                                                }
                                            } else {
                                                // Walking phase: each axis moves by one step of
                                                // WALK_SPEED * frameTime >> 10, but only while the
                                                // gap left is larger than a step. Example with a
                                                // step of 100 and deltaX -250: it moves -100, then
                                                // -100, and with 50 left stepX becomes 0.
                                                int stepX = 0;
                                                int stepY = 0;
                                                int deltaX = GameScreen.cinemaTarget.posX - actor.posX;
                                                int deltaY = GameScreen.cinemaTarget.posY - actor.posY;
                                                if (Math.abs(deltaX) > GameConstants.WALK_SPEED * GameUtil.frameTime >> 10) {
                                                    stepX = (deltaX < 0 ? -1 : 1)
                                                            * (GameConstants.WALK_SPEED * GameUtil.frameTime >> 10);
                                                }
                                                if (Math.abs(deltaY) > GameConstants.WALK_SPEED * GameUtil.frameTime >> 10) {
                                                    stepY = (deltaY < 0 ? -1 : 1)
                                                            * (GameConstants.WALK_SPEED * GameUtil.frameTime >> 10);
                                                }
                                                // facing is 1 when the target is to the right and 0
                                                // otherwise. Animations come in pairs, so adding
                                                // facing picks the matching side: 5 or 6 here, 1 or
                                                // 2 for idle, 96 or 97 for falling.
                                                actor.facing = actor.posX < GameScreen.cinemaTarget.posX ? 1 : 0;
                                                actor.sprite.start(5 + actor.facing, -1);
                                                actor.posX += stepX;
                                                actor.posY += stepY;
                                                // When neither axis needs a full step, the player is
                                                // snapped onto the target, made idle, and Game goes
                                                // back to previousState.
                                                if (stepX == 0 && stepY == 0) {
                                                    actor.posX = GameScreen.cinemaTarget.posX;
                                                    actor.posY = GameScreen.cinemaTarget.posY;
                                                    actor.sprite.start(1 + actor.facing, -1);
                                                    actor.setState(0);
                                                    new StringBuffer().append("!!!!!!!!!!!! Set state back to ")
                                                            .append(GameScreen.prevPlayMode);
                                                    GameScreen.setMode(GameScreen.prevPlayMode);
                                                }
                                            }
                                        }
                                        // Runs for the player whenever playerFrozen is clear,
                                        // including the scripted walk and the hidden or locked
                                        // cases.
                                        actor.carryHeld();
                                    }
                                    break;
                                // Generic AI actor. Its animation advances unless paused, but
                                // updateAI and then carryHeld run only for a visible, living
                                // actor.
                                case 6:
                                    if (!actor.paused) {
                                        actor.sprite.advance(GameUtil.frameTime);
                                    }
                                    if (!actor.hidden && !actor.dead) {
                                        actor.updateAI();
                                        actor.carryHeld();
                                    }
                                    break;
                                // Only updateWave runs, and only while visible; this branch
                                // does not advance the animation.
                                case 8:
                                    if (!actor.hidden) {
                                        actor.updateWave();
                                    }
                                    break;
                                // Projectile. Only states 9 and 13 move and collide with the
                                // player, and a thrown object (3) with enemies; any other state
                                // leaves the dispatch at once, with the actor standing still.
                                case 13:
                                    if (!actor.paused) {
                                        actor.sprite.advance(GameUtil.frameTime);
                                    }
                                    if (!actor.hidden && !actor.dead) {
                                        switch (actor.state) {
                                            case 9:
                                                // State 9 falls: height is integrated, gravity applies
                                                // while it is above zero, and any dip below zero is
                                                // clamped back to 0. Horizontal flight below
                                                // continues after landing.
                                                actor.height += (actor.verticalSpeed << 4) * GameUtil.frameTime >> 10;
                                                if (actor.height > 0) {
                                                    actor.verticalSpeed -= (GameConstants.GRAVITY << 4) * GameUtil.frameTime >> 10;
                                                    break;
                                                }
                                                if (actor.height < 0) {
                                                    actor.height = 0;
                                                }
                                                break;
                                            case 13:
                                                break;
                                            // Thrown by the player: flies at enemies instead.
                                            case 3:
                                                actor.updateThrown();
                                                break dispatch;
                                            default:
                                                break dispatch;
                                        }
                                        // Motion is applied in both moving states before the hit
                                        // test, so collisions use this frame's position.
                                        actor.posX += actor.flightSpeedX * GameUtil.frameTime >> 10;
                                        actor.posY += actor.flightSpeedY * GameUtil.frameTime >> 10;
                                        int hit;
                                        // No hit is possible while the player is in state 105, or
                                        // when direction lies outside 0 to 128 inclusive.
                                        if (GameScreen.playerEntity.state == 105) {
                                            hit = 0;
                                        } else {
                                            int result = 0;
                                            if (actor.baseX >= 0 && actor.baseX <= 128) {
                                                int[] playerBox = GameScreen.playerEntity.getBodyBox();
                                                // Unless the player is in state 101, a vertical gap
                                                // above 2816 position units rules out a hit, even if
                                                // the boxes would overlap.
                                                if (GameScreen.playerEntity.state != 101 && (actor.posY - GameScreen.playerEntity.posY < 0
                                                        ? -(actor.posY - GameScreen.playerEntity.posY)
                                                        : actor.posY - GameScreen.playerEntity.posY) > 2816) {
                                                    hit = 0;
                                                } else {
                                                    // The result depends on this actor's state. In state
                                                    // 11 it takes 25 damage itself; in state 13 it deals
                                                    // 25 to the player; otherwise it calls applyAttack(15),
                                                    // first setting needsRefresh if the player is in
                                                    // state 101 and grabCooldown is not positive.
                                                    if (rectsOverlap(playerBox, actor.getTouchBox())) {
                                                        result = 1;
                                                        if (actor.state == 11) {
                                                            actor.applyHit(25, 0, true);
                                                        } else if (actor.state == 13) {
                                                            actor.hurtPlayer(25, 0, 0, true, true);
                                                        } else {
                                                            if (GameScreen.playerEntity.state == 101 && grabCooldown <= 0) {
                                                                needsRefresh = true;
                                                            }
                                                            actor.applyAttack(15);
                                                        }
                                                    }
                                                    hit = result;
                                                }
                                            } else {
                                                hit = 0;
                                            }
                                        }
                                        // After any hit, ageMillis is cleared, a projectile
                                        // showing animation 26 switches to falling state 9, and
                                        // animation 50 or 51 is chosen by facing, with facing 1
                                        // giving 50.
                                        if (hit != 0) {
                                            actor.ageMillis = 0;
                                            if (actor.sprite.sequence == 26) {
                                                actor.setState(9);
                                            }
                                            if (actor.facing == 1) {
                                                actor.sprite.start(50, 1);
                                                break;
                                            }
                                            actor.sprite.start(51, 1);
                                        }
                                    }
                                    break;
                                case 19:
                                    if (actor.variant == 31) {}
                                    break;
                                case 24:
                                    {
                                        // An actor with params[1] equal to 4, whose bit params[3]
                                        // is set in GameScreen.unlockMask, does nothing at all: no
                                        // animation, no touch test, no bouncing. Example:
                                        // params[3] 2 checks mask 4.
                                        if (actor.params[1] == 4 && (GameScreen.unlockMask & 1 << actor.params[3]) != 0) {
                                            break;
                                        }
                                        if (!actor.paused) {
                                            actor.sprite.advance(GameUtil.frameTime);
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
                                                    if (actor.verticalSpeed != 0 && actor.params[2] == 0 && actor.bounceCount <= 0) {
                                                        break;
                                                    }
                                                    boolean touched;
                                                    // A touch is refused when the player has no health
                                                    // left or this actor is dead.
                                                    if (GameScreen.playerEntity.health <= 0) {
                                                        touched = false;
                                                    } else if (actor.dead) {
                                                        touched = false;
                                                    } else {
                                                        boolean overlap;
                                                        // For params[2] zero, outside cutscenes and unless
                                                        // the player is in state 99, the test uses the
                                                        // player's feet box; every other case uses the
                                                        // player's full body box.
                                                        if (actor.params[2] == 0 && !GameScreen.inCinematic && actor.params[2] == 0
                                                                && GameScreen.playerEntity.state != 99) {
                                                            overlap = rectsOverlap(actor.getBodyBox(), GameScreen.playerEntity.getHitBox());
                                                        } else {
                                                            overlap = rectsOverlap(actor.getBodyBox(), GameScreen.playerEntity.getBodyBox());
                                                        }
                                                        // For params[2] above 1, a vertical gap greater than
                                                        // 4608 units cancels any overlap.
                                                        if (actor.params[2] > 1 && (actor.posY - GameScreen.playerEntity.posY < 0
                                                                ? -(actor.posY - GameScreen.playerEntity.posY)
                                                                : actor.posY - GameScreen.playerEntity.posY) > 4608) {
                                                            overlap = false;
                                                        }
                                                        touched = overlap;
                                                    }
                                                    if (touched) {
                                                        actor.applyPowerup();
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
                                        if (!GameScreen.inCinematic) {
                                            // bouncing pickup
                                            if (actor.height > 0 && actor.params[2] == 0) {
                                                // A bounce needs a downward speed above
                                                // BOUNCE_MIN_SPEED. The speed is halved with >> 1
                                                // and reversed, and height is set to 256 so the next
                                                // frame starts in the air. Example: verticalSpeed -4000
                                                // becomes 2000, while -4001 >> 1 is -2001, giving
                                                // 2001.
                                                actor.height += (actor.verticalSpeed << 4) * GameUtil.frameTime >> 10;
                                                if (actor.height > 0) {
                                                    actor.verticalSpeed -= (GameConstants.GRAVITY << 4) * GameUtil.frameTime >> 10;
                                                } else if (-actor.verticalSpeed > GameConstants.BOUNCE_MIN_SPEED) {
                                                    actor.bounceCount++;
                                                    actor.verticalSpeed = actor.verticalSpeed >> 1 < 0 ? -(actor.verticalSpeed >> 1)
                                                            : actor.verticalSpeed >> 1;
                                                    actor.height = 256;
                                                } else {
                                                    // A slow landing ends the motion: the actor rests at
                                                    // height 0 and ageMillis starts at 3000.
                                                    actor.ageMillis = 3000;
                                                    actor.verticalSpeed = 0;
                                                    actor.height = 0;
                                                }
                                            }
                                            // From the second bounce on, both horizontal speed
                                            // components are cleared.
                                            if (actor.bounceCount > 1) {
                                                actor.flightSpeedX = 0;
                                                actor.flightSpeedY = 0;
                                            }
                                        }
                                        break;
                                    }
                                case 27:
                                    // goblin boss
                                    if (!actor.paused) {
                                        actor.sprite.advance(GameUtil.frameTime);
                                    }
                                    if (!actor.hidden && !actor.dead) {
                                        // Registers as GameScreen.bossActor only while alive and not on
                                        // the level in GameScreen.levelIds[0]. Because the field is
                                        // cleared each frame, this must hold on every frame.
                                        if (actor.health > 0 && GameScreen.currentLevel != GameScreen.levelIds[0]) {
                                            GameScreen.bossActor = actor;
                                        }
                                        // Motion is applied before the state logic, so velocities
                                        // chosen below take effect on the next frame.
                                        actor.playAnimOnce = false;
                                        actor.posX += aiStepCount * GameUtil.frameTime >> 10;
                                        actor.posY += aiTimer * GameUtil.frameTime >> 10;
                                        actor.height += actor.verticalSpeed * GameUtil.frameTime >> 10;
                                        actor.contactCount = 0;
                                        // contactCount is zeroed before resolveCollisions and
                                        // goblinHitTimes after it, both following the move, so
                                        // collision handling sees this frame's position.
                                        resolveCollisions(actor);
                                        goblinHitTimes = 0;
                                        // States 2, 57, 70 and 82 break out to the shared check
                                        // after this switch, which resets the attack and returns
                                        // to state 0 when their animation ends. All other states
                                        // leave through break dispatch and manage their own exits.
                                        switch (actor.state) {
                                            case 0:
                                                {
                                                    // Idle: the actor faces the player and plays
                                                    // animation 4 while waitTimer counts down by
                                                    // frameTime. At zero or below, attackMode picks the
                                                    // opening state; a value outside 0 to 4 leaves it
                                                    // idle.
                                                    if (actor.waitTimer <= 0) {
                                                        switch (attackMode) {
                                                            case 0:
                                                                actor.setAiState(58);
                                                                break;
                                                            case 1:
                                                            case 2:
                                                            case 3:
                                                                actor.setAiState(63);
                                                                break;
                                                            case 4:
                                                                actor.setAiState(121);
                                                                break;
                                                            default:
                                                                break;
                                                        }
                                                        break dispatch;
                                                    }
                                                    actor.facing = actor.posX < GameScreen.playerEntity.posX ? 1 : 0;
                                                    actor.playAnimation(4);
                                                    new StringBuffer().append("Goblin Idle Time ").append(actor.waitTimer);
                                                    actor.waitTimer -= GameUtil.frameTime;
                                                    break dispatch;
                                                }
                                            case 2:
                                            case 57:
                                            case 82:
                                                break;
                                            // When the animation ends, event params[1] is queued
                                            // unless it is -1 or 65535, GameScreen.linkedActor is
                                            // removed and the link cleared, scrolling is locked,
                                            // and state 4 begins. Until then nothing else happens.
                                            case 3:
                                                if (actor.sprite.isFinished()) {
                                                    if (actor.params[1] != -1 && actor.params[1] != 65535) {
                                                        GameScreen.runCommand(100, 0, actor.params[1], -1, -1);
                                                    }
                                                    Actor linked;
                                                    if ((linked = GameScreen.linkedActor) != null) {
                                                        linked.unlink();
                                                    }
                                                    GameScreen.linkedActor = null;
                                                    GameScreen.linkedActorId = -1;
                                                    GameScreen.scrollLocked = true;
                                                    actor.setAiState(4);
                                                }
                                                break dispatch;
                                            case 58:
                                                {
                                                    // Aligned when the Y gap is at most
                                                    // ALIGN_TOLERANCE_Y. Mode 0 moves on to 59 and mode
                                                    // 3 to 63; other modes stay in 58 and repeat this
                                                    // branch, sound included, on every frame.
                                                    if ((GameScreen.playerEntity.posY - actor.posY < 0 ? -(GameScreen.playerEntity.posY - actor.posY)
                                                            : GameScreen.playerEntity.posY - actor.posY) <= GameConstants.ALIGN_TOLERANCE_Y) {
                                                        new StringBuffer().append("Execute Attack Mode = ").append(attackMode);
                                                        GameScreen.playSound(27, false);
                                                        attackCooldown = 1000;
                                                        switch (attackMode) {
                                                            case 0:
                                                                actor.setAiState(59);
                                                                break;
                                                            case 3:
                                                                actor.setAiState(63);
                                                                break;
                                                            default:
                                                                break;
                                                        }
                                                        break dispatch;
                                                    }
                                                    new StringBuffer().append("Try to Lineup with Spiderman = ")
                                                            .append(attackMode);
                                                    actor.facing = actor.posX < GameScreen.playerEntity.posX ? 1 : 0;
                                                    actor.playAnimation(10);
                                                    // Not aligned: aiTimer is set toward the player.
                                                    // aiStepCount keeps its earlier value, so any
                                                    // horizontal glide continues.
                                                    if (GameScreen.playerEntity.posY - actor.posY > GameConstants.ALIGN_TOLERANCE_Y) {
                                                        aiTimer = GameConstants.GLIDER_SPEED;
                                                        break dispatch;
                                                    }
                                                    if (actor.posY - GameScreen.playerEntity.posY > GameConstants.ALIGN_TOLERANCE_Y) {
                                                        aiTimer = -GameConstants.GLIDER_SPEED;
                                                    }
                                                    break dispatch;
                                                }
                                            case 59:
                                                {
                                                    // Closes in on X the same way and enters melee state
                                                    // 60 within ATTACK_RANGE_X. aiTimer is left as it
                                                    // was.
                                                    if ((GameScreen.playerEntity.posX - actor.posX < 0 ? -(GameScreen.playerEntity.posX - actor.posX)
                                                            : GameScreen.playerEntity.posX - actor.posX) <= GameConstants.ATTACK_RANGE_X) {
                                                        actor.setAiState(60);
                                                        break dispatch;
                                                    }
                                                    new StringBuffer().append("Try to move towards Spiderman = ")
                                                            .append(attackMode);
                                                    actor.facing = actor.posX < GameScreen.playerEntity.posX ? 1 : 0;
                                                    actor.playAnimation(10);
                                                    if (GameScreen.playerEntity.posX - actor.posX > GameConstants.ATTACK_RANGE_X) {
                                                        aiStepCount = GameConstants.APPROACH_SPEED;
                                                        break dispatch;
                                                    }
                                                    if (actor.posX - GameScreen.playerEntity.posX > GameConstants.ATTACK_RANGE_X) {
                                                        aiStepCount = -GameConstants.APPROACH_SPEED;
                                                    }
                                                    break dispatch;
                                                }
                                            case 60:
                                                {
                                                    // Finishing the animation switches to 57, but the
                                                    // hit test below still runs in the same frame.
                                                    if (actor.sprite.isFinished()) {
                                                        actor.setAiState(57);
                                                    }
                                                    // Deals damage only after animation frame 0, when
                                                    // the attack box meets the player's body and the Y
                                                    // gap is under 2560 units.
                                                    if (0 != actor.sprite.frame
                                                            && rectsOverlap(actor.getTouchBox(), GameScreen.playerEntity.getBodyBox())
                                                            && (actor.posY - GameScreen.playerEntity.posY < 0
                                                                    ? -(actor.posY - GameScreen.playerEntity.posY)
                                                                    : actor.posY - GameScreen.playerEntity.posY) < 2560) {
                                                        actor.hurtPlayer(7,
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
                                                    aiStepCount = 0;
                                                    aiTimer = 0;
                                                    int deltaX = targetX - actor.posX;
                                                    int deltaY = targetY - actor.posY;
                                                    int distanceX = deltaX;
                                                    // Arrival is judged on X alone, so the Y gap can
                                                    // still be large. The waypoint is mapped to screen
                                                    // coordinates and tested against a fixed rectangle;
                                                    // if it lies outside, state 63 is entered again.
                                                    if (Math.abs(deltaX) < GameConstants.ARRIVE_DISTANCE) {
                                                        if (!pointInRect(GameUtil.fromFixed(targetX) - TileAnimator.layerState[1][12],
                                                                GameUtil.fromFixed(targetY) - TileAnimator.getScrollY(1),
                                                                new int[]{-30, 0, 158, 149})) {
                                                            actor.setAiState(63);
                                                            break dispatch;
                                                        }
                                                        // When within NEAR_RANGE of the waypoint and
                                                        // attackMode is not 2, it attacks at once: mode 3
                                                        // through 66, others through 65. Otherwise mode 3
                                                        // approaches through 83 and the rest dive through
                                                        // 64.
                                                        if (actor.isNear(targetX, targetY, GameConstants.NEAR_RANGE)
                                                                && attackMode != 2) {
                                                            if (attackMode == 3) {
                                                                actor.setAiState(66);
                                                                break dispatch;
                                                            }
                                                            actor.setAiState(65);
                                                            break dispatch;
                                                        }
                                                        if (attackMode == 3) {
                                                            actor.setAiState(83);
                                                            break dispatch;
                                                        }
                                                        actor.setAiState(64);
                                                        break dispatch;
                                                    }
                                                    // Each axis glides at GLIDER_SPEED only while its
                                                    // gap exceeds one frame's travel, GLIDER_SPEED *
                                                    // frameTime >> 10; a smaller gap leaves that
                                                    // component at 0.
                                                    if (Math.abs(distanceX) > GameConstants.GLIDER_SPEED * GameUtil.frameTime >> 10) {
                                                        aiStepCount = (deltaX < 0 ? -1 : 1) * GameConstants.GLIDER_SPEED;
                                                    }
                                                    if (Math.abs(deltaY) > GameConstants.GLIDER_SPEED * GameUtil.frameTime >> 10) {
                                                        aiTimer = (deltaY < 0 ? -1 : 1) * GameConstants.GLIDER_SPEED;
                                                    }
                                                    actor.facing = actor.posX < targetX ? 1 : 0;
                                                    actor.playAnimation(10);
                                                    break dispatch;
                                                }
                                            case 64:
                                                {
                                                    // Animation 12 or 13 hands over to 14 when it
                                                    // finishes, while the dive carries on.
                                                    if ((actor.sprite.sequence == 12 || actor.sprite.sequence == 13)
                                                            && actor.sprite.isFinished()) {
                                                        actor.playAnimation(14);
                                                    }
                                                    aiStepCount = 0;
                                                    aiTimer = 0;
                                                    int deltaX = targetX - actor.posX;
                                                    int deltaY = targetY - actor.posY;
                                                    // Each axis moves at DIVE_SPEED or, once within one
                                                    // frame's travel, is snapped onto the waypoint. Both
                                                    // velocities are 0 only after both axes have been
                                                    // snapped.
                                                    if (Math.abs(deltaX) > GameConstants.DIVE_SPEED * GameUtil.frameTime >> 10) {
                                                        aiStepCount = (deltaX < 0 ? -1 : 1) * GameConstants.DIVE_SPEED;
                                                    } else {
                                                        actor.posX = targetX;
                                                    }
                                                    if (Math.abs(deltaY) > GameConstants.DIVE_SPEED * GameUtil.frameTime >> 10) {
                                                        aiTimer = (deltaY < 0 ? -1 : 1) * GameConstants.DIVE_SPEED;
                                                    } else {
                                                        actor.posY = targetY;
                                                    }
                                                    // After arrival, during animation 14 or 15, mode 2
                                                    // attacks at once with 65 and other modes start
                                                    // animation 16 with playAnimOnce. When 16 or 17
                                                    // finishes, the attack starts with 66 for mode 3 or
                                                    // 65 otherwise. Each attack start plays sound 27 and
                                                    // sets attackCooldown to 1000.
                                                    if (aiStepCount == 0 && aiTimer == 0) {
                                                        if (actor.sprite.sequence != 14 && actor.sprite.sequence != 15) {
                                                            if ((actor.sprite.sequence == 16 || actor.sprite.sequence == 17)
                                                                    && actor.sprite.isFinished()) {
                                                                GameScreen.playSound(27, false);
                                                                attackCooldown = 1000;
                                                                if (attackMode == 3) {
                                                                    actor.setAiState(66);
                                                                } else {
                                                                    actor.setAiState(65);
                                                                }
                                                            }
                                                        } else if (attackMode == 2) {
                                                            GameScreen.playSound(27, false);
                                                            attackCooldown = 1000;
                                                            actor.setAiState(65);
                                                        } else {
                                                            actor.playAnimOnce = true;
                                                            actor.playAnimation(16);
                                                        }
                                                    }
                                                    break dispatch;
                                                }
                                            case 65:
                                                {
                                                    // The same contact damage as state 60, checked on
                                                    // every frame of this state after frame 0.
                                                    if (0 != actor.sprite.frame
                                                            && rectsOverlap(actor.getTouchBox(), GameScreen.playerEntity.getBodyBox())
                                                            && (actor.posY - GameScreen.playerEntity.posY < 0
                                                                    ? -(actor.posY - GameScreen.playerEntity.posY)
                                                                    : actor.posY - GameScreen.playerEntity.posY) < 2560) {
                                                        actor.hurtPlayer(7,
                                                                GameConstants.KNOCKBACK_X * (actor.facing == 1 ? 1 : -1),
                                                                GameConstants.KNOCKBACK_UP, true, true);
                                                    }
                                                    // When wind-up animation 22 or 23 ends, the actor
                                                    // turns to the player, starts firing animation 24
                                                    // and arms specialAttack.
                                                    if ((actor.sprite.sequence == 22 || actor.sprite.sequence == 23)
                                                            && actor.sprite.isFinished()) {
                                                        actor.playAnimOnce = true;
                                                        actor.facing = actor.posX < GameScreen.playerEntity.posX ? 1 : 0;
                                                        actor.playAnimation(24);
                                                        specialAttack = true;
                                                    }
                                                    new StringBuffer().append("animationPlayer.GetFrame() = ")
                                                            .append(actor.sprite.frame).append(" fire ").append(specialAttack);
                                                    // With specialAttack set, animation 18 or 19 past frame
                                                    // 5 only plays sound 32 and disarms, while animation
                                                    // 24 or 25 past frame 1 launches a projectile.
                                                    // Either way specialAttack is cleared, so each animation
                                                    // fires once.
                                                    if (actor.sprite.sequence != 18 && actor.sprite.sequence != 19
                                                            || actor.sprite.frame <= 5 || !specialAttack) {
                                                        if ((actor.sprite.sequence == 24 || actor.sprite.sequence == 25)
                                                                && actor.sprite.frame > 1 && specialAttack) {
                                                            // launch a fireball towards the player
                                                            GameScreen.playSound(32, false);
                                                            // Spawn parameters for create(). Slot 1 takes a
                                                            // fresh id from GameScreen.entityCounter, and slots 2 and 3
                                                            // place the shot 50 units ahead of the actor's >> 8
                                                            // position, on the side it faces.
                                                            int[] spawnParams = new int[12];
                                                            spawnParams[0] = 13;
                                                            spawnParams[1] = GameScreen.entityCounter++;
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
                                                            (fireball = fromArray(spawnParams)).spawnSprite();
                                                            fireball.verticalSpeed = 0;
                                                            fireball.state = 13;
                                                            fireball.facing = actor.facing;
                                                            fireball.flightSpeedX = GameConstants.PROJECTILE_SPEED * (actor.facing == 1 ? 1 : -1);
                                                            // Aims at the player: the vertical speed is |dy| *
                                                            // PROJECTILE_SPEED / (|dx| + 1), capped at
                                                            // PROJECTILE_SPEED and signed toward the player. The
                                                            // + 1 keeps the division defined when dx is 0.
                                                            // Example: dx 10000 and dy 5000 give about half of
                                                            // PROJECTILE_SPEED.
                                                            fireball.flightSpeedY = (GameScreen.playerEntity.posY - actor.posY < 0 ? -1 : 1)
                                                                    * (GameConstants.PROJECTILE_SPEED < (GameScreen.playerEntity.posY - actor.posY < 0
                                                                            ? -(GameScreen.playerEntity.posY - actor.posY)
                                                                            : GameScreen.playerEntity.posY - actor.posY) * GameConstants.PROJECTILE_SPEED
                                                                            / ((GameScreen.playerEntity.posX - actor.posX < 0
                                                                                    ? -(GameScreen.playerEntity.posX - actor.posX)
                                                                                    : GameScreen.playerEntity.posX - actor.posX) + 1)
                                                                            ? GameConstants.PROJECTILE_SPEED
                                                                            : (GameScreen.playerEntity.posY - actor.posY < 0
                                                                                    ? -(GameScreen.playerEntity.posY - actor.posY)
                                                                                    : GameScreen.playerEntity.posY - actor.posY) * GameConstants.PROJECTILE_SPEED
                                                                                    / ((GameScreen.playerEntity.posX - actor.posX < 0
                                                                                            ? -(GameScreen.playerEntity.posX - actor.posX)
                                                                                            : GameScreen.playerEntity.posX - actor.posX) + 1));
                                                            fireball.spawner = actor;
                                                            fireball.setState(13);
                                                            fireball.spawner = null;
                                                            specialAttack = false;
                                                            aiPhase++;
                                                        }
                                                    } else {
                                                        GameScreen.playSound(32, false);
                                                        specialAttack = false;
                                                    }
                                                    // When firing animation 24 or 25 finishes, state 65
                                                    // restarts until three shots are fired, then
                                                    // aiPhase resets and 82 follows. When 18 or 19
                                                    // finishes, one repeat is spent or attackMode
                                                    // becomes 1, and the actor goes idle.
                                                    if (actor.sprite.sequence != 24 && actor.sprite.sequence != 25
                                                            || !actor.sprite.isFinished()) {
                                                        if (actor.sprite.sequence != 18 && actor.sprite.sequence != 19
                                                                || !actor.sprite.isFinished()) {
                                                            break dispatch;
                                                        }
                                                        specialAttack = false;
                                                        if (retreatCount > 0) {
                                                            retreatCount--;
                                                        } else {
                                                            attackMode = 1;
                                                        }
                                                        actor.setAiState(0);
                                                        break dispatch;
                                                    }
                                                    specialAttack = false;
                                                    if (aiPhase < 3) {
                                                        actor.setAiState(65);
                                                        break dispatch;
                                                    }
                                                    aiPhase = 0;
                                                    actor.setAiState(82);
                                                    break dispatch;
                                                }
                                            case 66:
                                                // Grab attempt: contact with a Y gap under 2560
                                                // turns the actor to the player and leads to 68.
                                                // Without contact, the end of the animation leads to
                                                // 67, and from there to 57 after pickAttackMode.
                                                if (rectsOverlap(actor.getTouchBox(), GameScreen.playerEntity.getBodyBox())
                                                        && (actor.posY - GameScreen.playerEntity.posY < 0
                                                                ? -(actor.posY - GameScreen.playerEntity.posY)
                                                                : actor.posY - GameScreen.playerEntity.posY) < 2560) {
                                                    actor.facing = actor.posX < GameScreen.playerEntity.posX ? 1 : 0;
                                                    actor.setAiState(68);
                                                    break dispatch;
                                                }
                                                if (actor.sprite.isFinished()) {
                                                    actor.setAiState(67);
                                                }
                                                break dispatch;
                                            case 67:
                                                if (actor.sprite.isFinished()) {
                                                    actor.pickAttackMode();
                                                    actor.setAiState(57);
                                                }
                                                break dispatch;
                                            // States 68 and 72 set GameScreen.inputLocked on every frame
                                            // until their animations end.
                                            case 68:
                                                GameScreen.inputLocked = true;
                                                if (actor.sprite.isFinished()) {
                                                    actor.setAiState(72);
                                                }
                                                break dispatch;
                                            case 70:
                                                {
                                                    // Contact damage with the strong upward knockback.
                                                    // The plain break leads to the shared
                                                    // end-of-animation reset after the switch.
                                                    if (0 != actor.sprite.frame
                                                            && rectsOverlap(actor.getTouchBox(), GameScreen.playerEntity.getBodyBox())
                                                            && (actor.posY - GameScreen.playerEntity.posY < 0
                                                                    ? -(actor.posY - GameScreen.playerEntity.posY)
                                                                    : actor.posY - GameScreen.playerEntity.posY) < 2560) {
                                                        actor.hurtPlayer(7,
                                                                GameConstants.KNOCKBACK_X * (actor.facing == 1 ? 1 : -1),
                                                                GameConstants.KNOCKBACK_UP_STRONG, true, true);
                                                    }
                                                    break;
                                                }
                                            // 71 leads into 70 when its animation ends.
                                            case 71:
                                                if (actor.sprite.isFinished()) {
                                                    actor.setAiState(70);
                                                }
                                                break dispatch;
                                            case 72:
                                                // release the grabbed player with a throw
                                                GameScreen.inputLocked = true;
                                                if (actor.sprite.isFinished()) {
                                                    GameScreen.playerEntity.hidden = false;
                                                    GameScreen.playerEntity.setState(0);
                                                    // Release: the player is shown again, made idle,
                                                    // moved 20480 units in the facing direction, and
                                                    // damaged with half of KNOCKBACK_UP_STRONG.
                                                    GameScreen.playerEntity.posX += (actor.facing == 1 ? 1 : -1) * 20480;
                                                    actor.hurtPlayer(7,
                                                            GameConstants.KNOCKBACK_X * (actor.facing == 1 ? 1 : -1),
                                                            GameConstants.KNOCKBACK_UP_STRONG >> 1, true, true);
                                                    actor.pickAttackMode();
                                                    actor.setAiState(0);
                                                }
                                                break dispatch;
                                            // Approach for mode 3: the actor moves at
                                            // APPROACH_SPEED on each axis while that gap exceeds
                                            // one DIVE_SPEED frame step, faces the player rather
                                            // than the waypoint, and on arrival snaps onto the
                                            // waypoint and tries the grab in 66.
                                            case 83:
                                                {
                                                    aiStepCount = 0;
                                                    aiTimer = 0;
                                                    int deltaX = targetX - actor.posX;
                                                    int deltaY = targetY - actor.posY;
                                                    if (Math.abs(deltaX) > GameConstants.DIVE_SPEED * GameUtil.frameTime >> 10) {
                                                        aiStepCount = (deltaX < 0 ? -1 : 1) * GameConstants.APPROACH_SPEED;
                                                    }
                                                    if (Math.abs(deltaY) > GameConstants.DIVE_SPEED * GameUtil.frameTime >> 10) {
                                                        aiTimer = (deltaY < 0 ? -1 : 1) * GameConstants.APPROACH_SPEED;
                                                    }
                                                    if (aiStepCount == 0 && aiTimer == 0) {
                                                        actor.posX = targetX;
                                                        actor.posY = targetY;
                                                        actor.setAiState(66);
                                                        break dispatch;
                                                    }
                                                    actor.facing = actor.posX < GameScreen.playerEntity.posX ? 1 : 0;
                                                    actor.playAnimation(10);
                                                    break dispatch;
                                                }
                                            // 87 leads into 88 when its animation ends, and 88
                                            // checks the health thresholds when its own animation
                                            // ends.
                                            case 87:
                                                if (actor.sprite.isFinished()) {
                                                    actor.setAiState(88);
                                                }
                                                break dispatch;
                                            case 88:
                                                if (actor.sprite.isFinished()) {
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
                                                                GameScreen.runCommand(100, 1, actor.params[3], -1, -1);
                                                            }
                                                            break;
                                                        case 1:
                                                            if (100 * actor.health / actor.maxHealth < actor.params[4]) {
                                                                GameScreen.runCommand(100, 1, actor.params[5], -1, -1);
                                                            }
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                    actor.pickAttackMode();
                                                    actor.setAiState(0);
                                                }
                                                break dispatch;
                                            // Retreat: aiStepCount points away from the player on
                                            // every frame. When the animation ends, the actor
                                            // switches to attackMode 3 and glides to the waypoint
                                            // in 63, with a cooldown of 500.
                                            case 115:
                                                aiStepCount = GameScreen.playerEntity.posX < actor.posX ? GameConstants.RETREAT_SPEED
                                                        : -GameConstants.RETREAT_SPEED;
                                                if (actor.sprite.isFinished()) {
                                                    attackCooldown = 500;
                                                    GameScreen.playSound(27, false);
                                                    attackMode = 3;
                                                    actor.setAiState(63);
                                                }
                                                break dispatch;
                                            case 121:
                                                {
                                                    // After animation 12 or 13 ends, hover animation 56
                                                    // starts and aiPhase resets. While 55 or 56 plays,
                                                    // each frame spends one hoverCount on lift; at zero
                                                    // the actor stops rising and starts dropping fire in
                                                    // 123.
                                                    if (actor.sprite.sequence != 12 && actor.sprite.sequence != 13
                                                            || !actor.sprite.isFinished()) {
                                                        if (actor.sprite.sequence != 56 && actor.sprite.sequence != 55) {
                                                            break dispatch;
                                                        }
                                                        if (hoverCount > 0) {
                                                            hoverCount--;
                                                            actor.verticalSpeed = GameConstants.HOVER_LIFT;
                                                            break dispatch;
                                                        }
                                                        actor.verticalSpeed = 0;
                                                        actor.setAiState(123);
                                                        break dispatch;
                                                    }
                                                    actor.playAnimation(56);
                                                    aiPhase = 0;
                                                    break dispatch;
                                                }
                                            case 122:
                                                {
                                                    // Descends at DESCEND_SPEED until height reaches 0,
                                                    // then plays animation 16 with playAnimOnce until
                                                    // it ends. After that one repeat is spent or
                                                    // attackMode becomes 2, and the actor goes idle.
                                                    if (actor.height > 0) {
                                                        actor.verticalSpeed = -GameConstants.DESCEND_SPEED;
                                                        break dispatch;
                                                    }
                                                    actor.verticalSpeed = 0;
                                                    actor.height = 0;
                                                    if (actor.sprite.sequence != 16 && actor.sprite.sequence != 17
                                                            || !actor.sprite.isFinished()) {
                                                        actor.playAnimOnce = true;
                                                        actor.playAnimation(16);
                                                        break dispatch;
                                                    }
                                                    if (retreatCount > 0) {
                                                        retreatCount--;
                                                    } else {
                                                        attackMode = 2;
                                                    }
                                                    actor.setAiState(0);
                                                    break dispatch;
                                                }
                                            case 123:
                                                {
                                                    // Drops up to six fireballs at the player's current
                                                    // position, one every 500 frameTime units, then
                                                    // resets aiPhase and descends through 122.
                                                    if (dashTimer <= 0) {
                                                        if (aiPhase < 6) {
                                                            // drop a fireball onto the player's position
                                                            aiPhase++;
                                                            dashTimer = 500;
                                                            int[] spawnParams = new int[12];
                                                            spawnParams[0] = 13;
                                                            spawnParams[1] = GameScreen.entityCounter++;
                                                            spawnParams[2] = GameScreen.playerEntity.posX >> 8;
                                                            spawnParams[3] = GameScreen.playerEntity.posY >> 8;
                                                            spawnParams[4] = 12;
                                                            spawnParams[5] = 16;
                                                            spawnParams[6] = 26;
                                                            spawnParams[7] = 1;
                                                            spawnParams[8] = 0;
                                                            spawnParams[9] = 1;
                                                            spawnParams[10] = 81920;
                                                            spawnParams[11] = 50;
                                                            Actor fireball;
                                                            (fireball = fromArray(spawnParams)).spawnSprite();
                                                            // Spawned at the player with a downward verticalSpeed
                                                            // and no horizontal speed; its state is set to 5
                                                            // before setState(11) runs.
                                                            fireball.verticalSpeed = -GameConstants.DROP_SPEED;
                                                            fireball.facing = actor.facing;
                                                            fireball.flightSpeedX = 0;
                                                            fireball.flightSpeedY = 0;
                                                            fireball.state = 5;
                                                            fireball.spawner = actor;
                                                            fireball.setState(11);
                                                            fireball.spawner = null;
                                                            break dispatch;
                                                        }
                                                        aiPhase = 0;
                                                        actor.setAiState(122);
                                                        break dispatch;
                                                    }
                                                    new StringBuffer().append("Goblin DropFire Time ").append(dashTimer);
                                                    // The timer counts down only between drops, so each
                                                    // drop happens on the first frame it is at or below
                                                    // zero.
                                                    dashTimer -= GameUtil.frameTime;
                                                    break dispatch;
                                                }
                                            // States not listed, such as 4, do nothing and also
                                            // skip the shared end-of-animation check.
                                            default:
                                                break dispatch;
                                        }
                                        // Shared end for the states that leave with plain break:
                                        // when the animation ends, pickAttackMode runs and the actor
                                        // returns to idle state 0.
                                        if (actor.sprite.isFinished()) {
                                            actor.pickAttackMode();
                                            actor.setAiState(0);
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
                    // paused ones and all actors while GameScreen.inCinematic.
                    actor.postUpdate();
                }
            }
        }
        // Decremented once per updateAll call, after all layers, so it counts frames.
        if (globalCooldown > 0) {
            globalCooldown--;
        }
    }
/*
 * Draws each actor kind in layers 1 and 2 and keeps the seven per-layer actor lists, each a doubly
 * linked list chained through next and owner. insert places an actor in a list (sorted by
 * getSortKey in layer 1), unlink removes it, and relinkMoved re-sorts layer 1 after actors move.
 * findById and findInLayer share one static cache of the last lookup. renderLayer walks a list and
 * picks drawing code by type, positioning sprites from baseX, baseY and the fixed-point height.
 */

// Handles the per-layer rendering of actors and their sprites, and the
// linked lists that hold the actors in each layer.
	/** 1 = right, 0 = left */




	/**
	 * Previous node in the same list; null means this actor is the list head, so unlink must
	 * update actorLists instead.
	 */






	/** z-height */


	static boolean debugMode = false;

	static int cinematicIndex = 0;

	/** Actor kind. */





	/**
	 * Holds the posX seen at the last relinkMoved pass; -1 before the first pass, so almost any
	 * actor is re-sorted on its first pass.
	 */
	private int lastSortX = -1;

	/**
	 * Holds the posY seen at the last relinkMoved pass, paired with lastSortX to detect movement.
	 */
	private int lastSortY = -1;






	private int anchorX = 0;

	int variant = 0;

	int attackIndex = -1;


	private static boolean[] blockedTiles = null;


	/**
	 * Heads of the seven actor lists, indexed by layer number.
	 */

	/**
	 * List index this actor is linked into, set by insert; -1 once unlinked, and unlink relies on
	 * it to find the right head.
	 */

	// Result of the last id lookup.

	/**
	 * Id of the last lookup; Integer.MIN_VALUE marks an empty cache, while a failed findById
	 * stores the id with a null actor.
	 */




	private static boolean dashing;

	private static int graceTimer;

	static int keyCount;

	static int gameMode;

	private static int aimDegrees;



	static void drawLayers() {
		renderLayer(1);
		renderLayer(2);
	}

	private static void renderLayer(final int layerIndex) {
		for(Actor actor = Actor.actorLists[layerIndex]; actor != null; actor = actor.next) {
			final Actor current = actor;
			// Dead or off-screen actors are skipped, except types 3, 4 and -11, which always draw.
			final boolean bool = !actor.dead && actor.isOnScreen() || actor.type == 3 || actor.type == 4 || actor.type == -11;
			if(!bool) {
				continue;
			}
			switch(actor.type) {
				case -11:
					if(GameScreen.currentState == 14) {
						// Wrapping the text to width 124 is done once while textRewrap is
						// set and cached in GameScreen.textLines, so later frames reuse it.
						if(GameScreen.textRewrap) {
							GameScreen.textLines = GameScreen.sprites[3].wrapLines(GameScreen.dialogText, 124);
							GameScreen.textRewrap = false;
						}
						final AnimationSet decodedLevel = GameScreen.sprites[3];
						final Graphics graphics = GameUtil.graphics;
						final String levelName = GameScreen.dialogText;
						final short[] decodedLevelData = GameScreen.textLines;
						final int y = current.posY >> 8;
						final int visibleWindowCount = GameScreen.linesPerPage;
						decodedLevel.drawText(graphics, levelName, decodedLevelData, 64, y, 0, visibleWindowCount, 17, -1);
					}
					break;
				case -8:
				case 2:
					if(actor.sprite != null) {
						// With params[0] > 0, this kind draws only when the player is inside a
						// square of that half-width; e.g. params[0] = 20, actor x 100, player x
						// 115 gives 15 <= 20, so the y test decides.
						if(actor.type == 2 && actor.params[0] > 0) {
							final int playerX = GameScreen.playerEntity.baseX;
							final int playerBaseY = GameScreen.playerEntity.baseY;
							final int playerHeight = GameScreen.playerEntity.height;
							// height is fixed point with 8 fractional bits; e.g. 0x500 >> 8 = 5
							// pixels.
							final int playerY = playerBaseY - (playerHeight >> 8);
							final int playerBoxR = actor.params[0];
							if(Math.abs(actor.baseX - playerX) <= playerBoxR) {
								if(Math.abs(actor.baseY - playerY) <= playerBoxR) {
								} else {
									break;
								}
							} else {
								break;
							}
						}
						final TileAnimator sprite = actor.sprite;
						final int x = actor.baseX;
						sprite.posX = x;
						final TileAnimator positioned = sprite;
						final int baseY = actor.baseY;
						positioned.posY = baseY;
						actor.sprite.draw();
					} else {
						break;
					}
					break;
				case -4: {
					final TileAnimator sprite = actor.sprite;
					final int x = actor.baseX;
					sprite.posX = x;
					final TileAnimator positioned = sprite;
					final int baseY = actor.baseY;
					positioned.posY = baseY;
					actor.sprite.draw();
					break;
				}
				case 1:
					if(actor.animId != 42) {
						if(Actor.spriteTable[actor.animId] != null) {
							Actor.spriteTable[actor.animId].drawFrame(GameUtil.graphics, actor.drawFrame, actor.baseX, actor.baseY, 0, 0, 0);
						}
					}
					break;
				case 3:
					TileAnimator.paint(GameUtil.graphics, 0, 0, -1);
					break;
				case 4:
					// Only params[0] == 16 draws a filled rectangle, colored from params[7..9] and
					// sized params[1] by params[2].
					if(actor.params[0] == 16) {
						GameUtil.setColor(actor.params[7], actor.params[8], actor.params[9]);
						GameUtil.graphics.fillRect(actor.baseX, actor.baseY, actor.params[1], actor.params[2]);
					}
					break;
				case 5: {
					if(Actor.debugMode) {
						actor.sprite.start(Actor.cinematicIndex, -1);
					}
					// The sprite is made on first draw from altFrameTables[animId] and started on
					// animation anchorX.
					if(actor.sprite == null) {
						actor.sprite = new TileAnimator(Actor.altFrameTables[actor.animId], actor.baseX, actor.baseY);
						actor.sprite.start(actor.anchorX, -1);
					}
					if(actor.state == 84 || GameScreen.actorFollow) {
						final Actor lineActor = actor;
						if(GameScreen.actorFollow && GameScreen.followTarget != null) {
							GameScreen.followTarget.updateAngle();
							GameUtil.graphics.setColor(12968179);
							GameUtil.drawLine(Actor.webAnchor.baseX, -5, GameScreen.playerEntity.baseX, GameScreen.playerEntity.baseY - 43 - (lineActor.height >> 8) + 15);
						} else if((Actor.webAnchor != null) && (Actor.gameMode == 2)) {
							GameUtil.graphics.setColor(12968179);
							GameUtil.drawLine(Actor.webAnchor.baseX, -5, GameScreen.playerEntity.baseX, GameScreen.playerEntity.baseY - 43 - (lineActor.height >> 8) + 15);
						}
					}
					actor.sprite.flipFlags = actor.flags;
					final TileAnimator sprite = actor.sprite;
					final int actorX = actor.baseX;
					sprite.posX = actorX;
					final TileAnimator positioned = sprite;
					final int actorBaseY = actor.baseY;
					final int actorHeight = actor.height;
					// Subtracting the z-height lifts the sprite above its ground line baseY.
					final int drawY = actorBaseY - (actorHeight >> 8);
					positioned.posY = drawY;
					if(Actor.graceTimer <= 0 && actor.ageMillis <= 0 || (System.currentTimeMillis() & 0x40) != 0L || GameScreen.playMode != 0 || GameScreen.currentState != 14) {
						if(GameScreen.isBonusLevel() && actor.state == 84 && Actor.gameMode == 2) {
							final Actor facingActor = actor;
							int aimAngle;
							// Adding 360 until the angle is non-negative, so -90 becomes 270.
							for(aimAngle = Actor.aimDegrees; aimAngle < 0; aimAngle += 360) {}
							int faceFrame;
							// Five aim frames come from angle bands that mirror with facing; 270
							// gives frame 3 either way (270 < 277 facing right, 270 > 262 facing
							// left).
							if(facingActor.facing == 1) {
								if(aimAngle < 260)
									faceFrame = 1;
								else if(aimAngle < 268)
									faceFrame = 2;
								else if(aimAngle < 277)
									faceFrame = 3;
								else if(aimAngle < 286)
									faceFrame = 4;
								else
									faceFrame = 5;
							} else if(aimAngle > 280)
								faceFrame = 1;
							else if(aimAngle > 271)
								faceFrame = 2;
							else if(aimAngle > 262)
								faceFrame = 3;
							else if(aimAngle > 253)
								faceFrame = 4;
							else
								faceFrame = 5;
							new StringBuffer().append("LevelFaceRight = ").append(facingActor.facing).append("  rightArm = ")
									.append(Actor.dashing ? 2 : 0).append("   = ")
									.append(92 + facingActor.facing + (Actor.dashing ? 2 : 0));
							// Animation 92 to 95: facing adds 1 and dashing adds 2.
							facingActor.sprite.start(92 + facingActor.facing + (Actor.dashing ? 2 : 0), 1);
							facingActor.sprite.seek(faceFrame);
						}
						actor.sprite.draw();
					}
					if(Actor.keyCount > 0) {
						final TileAnimator bodySprite = actor.sprite;
						final int frameIdx = bodySprite.sequence;
						int yOffset = 0;
						if(GameScreen.playerEntity.state == 84) {
							yOffset -= 66;
						}
						TileAnimator panel = GameScreen.playerOverlay;
						final int panelBaseX = actor.baseX;
						// The panel sits 5 pixels right of the actor when facing left and 5 pixels
						// left when facing right, and 66 pixels higher while the player is in
						// state 84.
						int tmp = 5;
						if(actor.facing != 0)
							tmp = -5;
						final int xPos = panelBaseX + tmp;
						final int panelBaseY = actor.baseY;
						final int yPos = panelBaseY + yOffset;
						final int panelHeight = actor.height;
						final int y = yPos - (panelHeight >> 8);
						panel.posX = xPos;
						panel.posY = y;
						// Flag bit 0 is set to mirror the panel when the actor does not face
						// right.
						if(actor.facing == 1)
							GameScreen.playerOverlay.flipFlags &= ~0x1;
						else
							GameScreen.playerOverlay.flipFlags |= 0x1;
						// The panel is hidden during animations 110, 111, 119 and 120 and once the
						// player's health reaches 0.
						if(frameIdx != 110 && frameIdx != 111 && frameIdx != 119 && frameIdx != 120 && GameScreen.playerEntity.health > 0)
							GameScreen.playerOverlay.draw();
					}
					break;
				}
				case 6:
				case 27:
				case 30: {
					if(actor.sprite == null) {
						actor.sprite = new TileAnimator(Actor.altFrameTables[actor.animId], actor.baseX, actor.baseY);
						actor.sprite.start(actor.anchorX, -1);
					}
					actor.sprite.flipFlags = actor.flags;
					if(actor.type == 6) {
						final TileAnimator animated = actor.sprite;
						// Only type 6 selects variant on the shared sheet before drawing.
						animated.animSet.setPalette(actor.variant);
					}
					final TileAnimator sprite = actor.sprite;
					final int x = actor.baseX;
					final int actorBaseY = actor.baseY;
					final int actorHeight = actor.height;
					final int y = actorBaseY - (actorHeight >> 8);
					sprite.posX = x;
					sprite.posY = y;
					// A stunned actor blinks: while bit 0x40 of the clock is clear in phase 0 of
					// state 14 it is not drawn, so it toggles about every 64 ms.
					if(!actor.isPinned || (System.currentTimeMillis() & 0x40) != 0 || GameScreen.playMode != 0 || GameScreen.currentState != 14)
						actor.sprite.draw();
					break;
				}
				case 12: {
					final TileAnimator sprite = actor.sprite;
					final int x = actor.baseX;
					final int actorBaseY = actor.baseY;
					final int actorHeight = actor.height;
					final int y = actorBaseY - (actorHeight >> 8);
					sprite.posX = x;
					sprite.posY = y;
					// In state 3 the actor blinks for its first 4000 ms of age, then draws
					// steadily.
					if(actor.state == 3)
						if(actor.ageMillis < 4000) {
							if(!((System.currentTimeMillis() & 0x40) == 0L && GameScreen.playMode == 0 && GameScreen.currentState == 14))
								actor.sprite.draw();
						} else {
							actor.sprite.draw();
						}
					else
						actor.sprite.draw();
					break;
				}
				case 13: {
					final TileAnimator sprite = actor.sprite;
					final int x = actor.baseX;
					final int actorBaseY = actor.baseY;
					final int actorHeight = actor.height;
					final int y = actorBaseY - (actorHeight >> 8);
					sprite.posX = x;
					// This kind is drawn 10 pixels below its computed position.
					sprite.posY = y + 10;
					if(actor.state == 0 || actor.state == 9) {
						if(actor.ageMillis < 2000) {
							if((System.currentTimeMillis() & 0x40) != 0 || GameScreen.playMode != 0 || GameScreen.currentState != 14)
								actor.sprite.draw();
						} else {
							actor.sprite.draw();
						}
					} else {
						actor.sprite.draw();
					}
					int[] bounds = new int[4];
					actor.sprite.animSet.getBounds(bounds, actor.sprite.sequence, actor.sprite.frame, actor.baseX, actor.baseY - (actor.height >> 8), actor.flags);
					break;
				}
				case 24: {
					int[] bounds = new int[4];
					actor.sprite.animSet.getBounds(bounds, actor.sprite.sequence, actor.sprite.frame, actor.baseX, actor.baseY - (actor.height >> 8), actor.flags);
					// Hidden when params[1] is 4 and the GameScreen.unlockMask bit numbered params[3] is
					// set; otherwise it blinks while its age is between 1 and 1500 ms.
					if(actor.params[1] != 4 || (GameScreen.unlockMask & 1 << actor.params[3]) == 0)
						if(!(actor.ageMillis != 0 && actor.ageMillis <= 1500 && (System.currentTimeMillis() & 0x40) == 0L && GameScreen.playMode == 0 && GameScreen.currentState == 14)) {
							final TileAnimator sprite = actor.sprite;
							final int x = actor.baseX;
							final int actorBaseY = actor.baseY;
							final int actorHeight = actor.height;
							final int y = actorBaseY - (actorHeight >> 8);
							sprite.posX = x;
							sprite.posY = y;
							actor.sprite.draw();
						}
					break;
				}
				default:
					break;
			}
		}
	}

	/**
	 * Empties every list except layer 4 by unlinking the head until none is left; each unlink
	 * moves actorLists to the next node.
	 */
	static void clearLayers() {
		for(int layer = 0; layer < 7; ++layer) {
			if(layer != 4) {
				int current = layer;
				while(Actor.actorLists[current] != null) {
					Actor.actorLists[current].unlink();
				}
			}
		}
	}

	static void insert(final Actor actor, final int targetLayer) {
		actor.layer = targetLayer;
		Actor previous = null;
		Actor following = Actor.actorLists[targetLayer];
		// Only layer 1 is kept sorted ascending by sort key; an equal key goes before the existing
		// actor, and other layers push at the head.
		if(targetLayer == 1) {
			final int sortKey = actor.getSortKey();
			while(following != null) {
				if(sortKey > following.getSortKey()) {
					previous = following;
					following = following.next;
				} else {
					break;
				}
			}
		}
		actor.prev = previous;
		actor.next = following;
		if(previous == null) {
			Actor.actorLists[targetLayer] = actor;
		} else {
			previous.next = actor;
		}
		// Back-link the follower so later unlinks can reach this actor as its owner.
		if(following != null) {
			following.prev = actor;
		}
	}

	static Actor findById(final int wantedId) {
		// A repeated id, including one that was not found, is answered from the cache without
		// walking the lists.
		if(Actor.cachedId == wantedId) {
			return Actor.cachedSprite;
		}
		int index = 0;
		// Layers are searched from 0 to 6, so the lowest layer holding the id wins.
		while(index < 7) {
			Actor actor = findInLayer(wantedId, index);
			if(actor != null) {
				Actor.cachedSprite = actor;
				Actor.cachedId = wantedId;
				return actor;
			}
			index++;
		}
		Actor.cachedId = wantedId;
		Actor.cachedSprite = null;
		return null;
	}

	static Actor findInLayer(int wantedId, int layer) {
		if(Actor.cachedId == wantedId) {
			return Actor.cachedSprite;
		}
		Actor actor = Actor.actorLists[layer];
		while(actor != null) {
			if(actor.typeId == wantedId) {
				Actor.cachedId = wantedId;
				Actor.cachedSprite = actor;
				return actor;
			}
			actor = actor.next;
		}
		// A miss clears the cache so a later lookup in another layer is not answered with null.
		Actor.cachedId = Integer.MIN_VALUE;
		return null;
	}

	static void relinkMoved(int ignored) {
		Actor moving = Actor.actorLists[1];
		Actor tmp = null;
		while(moving != null) {
			// next is saved before unlink, which clears it.
			Actor nextActor = moving.next;
			if((moving.lastSortX != moving.posX || moving.lastSortY != moving.posY)) {
				// Type 3 actors are never re-sorted.
				if(moving.type != 3) {
					moving.lastSortX = moving.posX;
					moving.lastSortY = moving.posY;
					moving.unlink();
					if(tmp == null) {
						tmp = moving;
					} else {
						// Moved actors are pushed onto a temporary stack through next, which
						// reverses their order; insert restores the sort.
						moving.next = tmp;
						tmp = moving;
					}
				}
			}
			moving = nextActor;
		}
		moving = tmp;
		while(moving != null) {
			Actor nextActor = moving.next;
			// Each moved actor goes back into layer 1 by its new sort key.
			insert(moving, 1);
			moving = nextActor;
		}
	}

	final void unlink() {
		if(prev != null) {
			prev.next = next;
		} else {
			actorLists[layer] = next;
		}
		if(next != null)
			next.prev = prev;
		// Resetting layer, next and owner leaves the actor detached, ready for a fresh insert.
		layer = -1;
		next = null;
		prev = null;
	}
/**
 * Represents one level entity whose kind comes from its type field, decoded from an int record by
 * setup. Positions and bounds are fixed-point values with eight fraction bits. setup fills
 * per-kind fields and the params array, and records in the static usage tables which sprite sets
 * the level needs and in which mode. updateScreenPos then turns the fixed-point position into screen
 * coordinates (baseX, baseY). spawnSprite builds each drawable kind's Animation at that screen
 * position, links actors found by id, and copies template values, so it should run after
 * updateScreenPos. The geometry helpers compare positions, rectangles and distances for these actors.
 */
  static boolean frozen = false;
  static int spawnCount = 0;
  /**
   * posX and posY hold pixels shifted left by 8, so 0x6400 is pixel 100.
   */
  /**
   * Screen x, recomputed by updateScreenPos from posX and the layer scroll; spawnSprite places new
   * animations here.
   */
  /**
   * Per-kind data whose length and slot meanings depend on type; some kinds get an empty array,
   * others keep null.
   */
  /**
   * Rectangle as left, top, right, bottom in fixed point; rectsOverlap and pointInRect read it in
   * that order.
   */
  /**
   * Flat list of x,y pairs, so its length is twice the point count.
   */
  /**
   * Pixel rectangle snapped outward to a 16-pixel grid, filled only for type 4 records whose
   * params[0] is 10 or 11.
   */
  private boolean busy = false;
  /**
   * Indexed by the low 28 bits of animId; setup marks an entry and stores the chosen mode beside
   * it in objectSpriteMode.
   */
  /**
   * Same role as the object tables, but filled for types 5 and 6 only.
   */
  static int slowdown = 0;
  static boolean sceneFlag;
  static boolean stageFlag;
  private Actor partner = null;
  private Actor holder;

  /**
   * Decodes one record: data[0] is the type, data[1] the id, data[2] and data[3] the pixel
   * position; the meaning of the later entries depends on the type. The static usage tables must
   * already be allocated for any kind that ends with animId above -1.
   */
  final void setup(int[] data)
  {
    // Sprite mode stored in the usage tables at the end; 1 unless a stage rule below picks 2 or 4.
    int i = 1;
    this.type = data[0];
    this.posX = (data[2] << 8);
    this.posY = (data[3] << 8);
    this.animId = -1;
    this.typeId = data[1];

    switch (this.type)
    {
    case 4:
      int k;
      // data[4] gives how many values follow, at most 15; a count of zero leaves params as it
      // already was, and params[0..3] are read right after.
      if ((k = data[4]) > 0) {
        this.params = new int[15];
        for (int m = 0; m < k; m++) {
          this.params[m] = data[(5 + m)];
        }
      }
      if (this.params[0] == 16)
        this.priority = 100;
      else {
        this.priority = 0;
      }
      // params[3] goes into the flag bits from bit 12 upward, and the bits already set are kept.
      this.flags |= this.params[3] << 12;
      if (this.bounds == null) {
        this.bounds = new int[4];
      }
      if ((this.params[0] != 10) && (this.params[0] != 11))
      {
        this.bounds[0] = (data[2] << 8);
        this.bounds[1] = (data[3] << 8);
        // Addition binds tighter than the shift, so the width in pixels is added first and the sum
        // is then scaled to fixed point.
        this.bounds[2] = ((data[2] + this.params[1] << 8));
        this.bounds[3] = ((data[3] + this.params[2] << 8));
      } else {
        this.cachedBox = new int[4];
        this.cachedBox[0] = data[2];
        this.cachedBox[1] = data[3];
        this.cachedBox[2] = (data[2] + this.params[1]);
        this.cachedBox[3] = (data[3] + this.params[2]);
        // Left and top round down to a multiple of 16, right and bottom round up past the next
        // one: x 37 with width 10 gives 32..48, and a right edge already at 48 becomes 64.
        this.cachedBox[0] = (this.cachedBox[0] >> 4 << 4);
        this.cachedBox[1] = (this.cachedBox[1] >> 4 << 4);
        this.cachedBox[2] = ((this.cachedBox[2] >> 4) + 1 << 4);
        this.cachedBox[3] = ((this.cachedBox[3] >> 4) + 1 << 4);
      }

      this.params[13] = -20;
      break;
    case 2:
      // The values 7 and 20 become the negative markers -1000 and -1001, which spawnSprite turns
      // into character sprite sets 1 and 2; a negative id also skips the usage tables at the end.
      if (data[5] == 7)
      {
        this.animId = -1000;
      } else if (data[5] == 20)
      {
        this.animId = -1001;
      } else {
        this.animId = data[5];
        // Encounter stages, and the level at levelIndexMap[2], use mode 4 for these ids; final
        // stages use mode 2.
        if (((GameScreen.isBonusLevel()) && ((this.animId == 12) || (this.animId == 3))) || ((GameScreen.currentLevel == GameScreen.levelIds[2]) && (this.animId == 37)))
        {
          i = 4;
        } else if ((GameScreen.isSpecialLevel()) && ((this.animId == 12) || (this.animId == 3) || (this.animId == 1) || (this.animId == 37))) {
          i = 2;
        }
      }

      // States for placed objects start at 10, so data[8] is an offset from that base.
      this.priority = (10 + data[8]);
      if (data[7] == 0) {
        this.dead = true;
      }
      this.anchorX = data[6];
      this.params = new int[1];
      this.params[0] = data[9];
      break;
    case 12:
      this.animId = data[5];
      this.priority = (10 + data[8]);
      if (data[7] == 0) {
        this.dead = true;
      }
      if (((GameScreen.isBonusLevel()) && ((this.animId == 12) || (this.animId == 3))) || ((GameScreen.currentLevel == GameScreen.levelIds[2]) && (this.animId == 37)))
      {
        i = 4;
      } else if ((GameScreen.isSpecialLevel()) && ((this.animId == 12) || (this.animId == 3) || (this.animId == 1) || (this.animId == 37))) {
        i = 2;
      }
      this.anchorX = data[6];
      this.params = new int[1];
      this.health = data[10];
      this.params[0] = this.anchorX;

      if (data[9] == 0) this.hidden = true;
      break;
    case 13:
      this.animId = data[5];
      this.priority = (10 + data[8]);
      if (data[7] == 0) {
        this.dead = true;
      }
      if (((GameScreen.isBonusLevel()) && ((this.animId == 12) || (this.animId == 3))) || ((GameScreen.currentLevel == GameScreen.levelIds[2]) && (this.animId == 37)))
      {
        i = 4;
      } else if ((GameScreen.isSpecialLevel()) && ((this.animId == 12) || (this.animId == 3) || (this.animId == 1) || (this.animId == 37))) {
        i = 2;
      }
      this.height = data[10];
      this.anchorX = data[6];
      this.params = new int[2];
      this.params[0] = this.anchorX;
      this.params[1] = data[11];

      if (data[9] == 0) this.hidden = true;
      // A positive height starts the actor in state 5 instead of state 0.
      if (this.height > 0) {
        setState(5);
        break;
      }
      setState(0);
      break;
    case 34:
      if (GameScreen.currentLevel == GameScreen.levelIds[2]) {
        i = 4;
      }
      else if (GameScreen.isSpecialLevel())
        i = 2;
      else {
        i = 1;
      }
      this.animId = 37;
      this.drawFrame = data[5];
      break;
    case 20:
      // data[5] is the number of points; only the first point (the actor itself) is known here,
      // and spawnSprite fills the rest by following the id chain that starts at params[0].
      this.polygon = new int[data[5] << 1];
      this.params = new int[1];
      this.params[0] = data[6];

      this.polygon[0] = this.posX;
      this.polygon[1] = this.posY;
      break;
    case -6:
      this.priority = 11;
      this.params = new int[1];
      this.params[0] = -1;
      break;
    case 21:
      this.params = new int[1];
      this.params[0] = data[5];
      break;
    case 29:
      this.bounds = new int[4];
      this.bounds[0] = this.posX;
      this.bounds[1] = this.posY;
      this.bounds[2] = (this.posX + (data[5] << 8));
      this.bounds[3] = (this.posY + (data[6] << 8));
      break;
    case -11:
      this.priority = 20;
      this.posY = 38144;
      GameScreen.currentText = GameUtil.getText(122);
      // Fills the message with the MIDlet-Version application property and string 28, then lays it
      // out with font sprite 3 to measure its width plus 4 pixels of padding.
      GameScreen.currentText = GameScreen.formatString(GameScreen.currentText, new String[] { GameUtil.midlet.getAppProperty("MIDlet-Version"), GameUtil.getText(28) });
      GameScreen.sprites[3].measure(GameScreen.currentText, null);

      GameScreen.pageWidth = (GameScreen.sprites[3].getTextWidth() + 4);
      GameScreen.dialogText = GameScreen.currentText;
      GameScreen.linesPerPage = 9999;

      GameScreen.textRewrap = true;
      break;
    case 14:
      this.params = new int[16];

      this.params[0] = data[5];
      this.params[1] = data[6];
      this.params[2] = data[7];
      this.params[3] = data[8];
      this.params[4] = data[9];
      this.params[5] = data[10];
      this.params[6] = data[11];
      this.params[7] = data[12];
      this.params[8] = data[13];
      this.params[9] = data[14];
      this.params[10] = data[15];
      this.params[11] = data[16];
      this.params[12] = data[17];
      this.params[13] = data[18];
      this.params[14] = data[19];
      this.params[15] = data[20];
      break;
    case 7:
      this.bounds = new int[4];
      this.bounds[0] = this.posX;
      this.bounds[1] = this.posY;
      this.bounds[2] = (this.posX + (data[5] << 8));
      this.bounds[3] = (this.posY + (data[6] << 8));

      this.params = new int[4];
      this.params[0] = data[7];
      this.params[1] = data[8];
      this.params[2] = (data[9] << 8);
      this.params[3] = (data[10] << 8);
      break;
    case 15:
      this.params = new int[14];

      this.params[0] = data[5];
      this.params[1] = data[6];
      this.params[2] = data[7];
      this.params[3] = data[8];
      this.params[4] = data[9];
      this.params[5] = data[10];
      this.params[6] = data[11];
      this.params[7] = data[12];
      this.params[8] = data[13];
      this.params[9] = data[14];
      this.params[10] = data[15];
      this.params[11] = data[16];
      this.params[12] = data[17];
      this.params[13] = data[18];
      break;
    case 26:
      this.polygon = new int[8];

      for (int m = 0; m < 4; m++) {
        this.polygon[(m << 1)] = (this.posX + (data[(5 + (m << 1))] << 8));
        this.polygon[((m << 1) + 1)] = (this.posY + (data[(5 + (m << 1) + 1)] << 8));
      }

      break;
    case 19:
      this.bounds = new int[4];
      this.bounds[0] = this.posX;
      this.bounds[1] = this.posY;
      this.bounds[2] = (this.posX + (data[5] << 8));
      this.bounds[3] = (this.posY + (data[6] << 8));
      this.dead = (data[7] == 1);
      this.hidden = (data[8] == 1);
      // data[8] of 1 or 2 sets airborne and 1 also hides it; params[0] becomes 1 for values 1, 2
      // or 3 and 0 otherwise.
      this.airborne = ((data[8] == 1) || (data[8] == 2));

      this.params = new int[3];
      this.params[0] = (((!this.airborne) && (data[8] != 3)) ? 0 : 1);

      this.switchedOff = (data[9] == 0);
      // The two optional values are read only when the record has at least 12 entries; otherwise
      // params[1] and params[2] stay 0.
      if ((data.length > 10) && (data.length > 11)) {
        this.params[1] = (data[10] << 8);
        this.params[2] = (data[11] << 8);
      }

      break;
    case 24:
      this.animId = data[5];
      this.priority = (10 + data[8]);
      if (data[7] == 0) {
        this.dead = true;
      }
      // Clamps only from above: 9 becomes 5, but a negative value passes through and maps
      // params[1] to 6 below.
      this.anchorX = Math.min(5, data[6]);
      this.params = new int[6];
      this.params[0] = this.anchorX;

      if (data[9] == 0) this.hidden = true;
      switch (this.anchorX)
      {
      case 0:
        this.params[1] = 0;
        break;
      case 1:
        this.params[1] = 1;
        break;
      case 2:
        this.params[1] = 2;
        break;
      case 3:
        this.params[1] = 3;
        break;
      case 4:
        this.params[1] = 4;
        break;
      case 5:
        this.params[1] = 5;
        break;
      default:
        this.params[1] = 6;
      }

      this.params[2] = data[10];
      this.params[3] = data[11];
      this.params[4] = data[12];
      this.params[5] = data[13];
      // A value of 99 means no height; any other value is taken as pixels and stored in fixed
      // point.
      if (this.params[2] == 99)
        this.height = 0;
      else this.height = (this.params[2] << 8);
      // Every actor of this kind with anchor 3 adds one to GameScreen.count.
      if (this.params[1] == 3) {
        GameScreen.tokensLeft += 1;
      }
      break;
    // An unknown type is marked -1; the case order does not matter, since later cases are still
    // matched by value.
    default:
      this.type = -1;
      break;
    case 33:
      this.animId = 30;
      this.priority = (10 + data[7]);
      if (data[6] == 0) {
        this.dead = true;
      }
      if (data[8] == 0) {
        this.hidden = true;
      }
      this.anchorX = data[5];

      this.params = new int[9];
      this.params[0] = data[9];
      this.params[1] = data[10];
      this.params[2] = data[11];
      this.params[3] = data[12];
      this.params[4] = data[13];
      this.params[5] = data[14];
      this.params[6] = data[15];
      this.params[7] = data[16];
      this.params[8] = 0;

      // Types 33 and 27 get fixed health (100 and 85), while type 31 takes its health from the
      // record.
      this.maxHealth = 100;
      this.health = this.maxHealth;
      this.facing = 0;
      break;
    case 31:
      this.animId = 27;
      this.priority = (10 + data[7]);
      if (data[6] == 0) {
        this.dead = true;
      }
      if (data[8] == 0) {
        this.hidden = true;
      }
      this.anchorX = data[5];

      this.params = new int[4];
      this.params[0] = data[9];
      this.params[1] = data[10];
      this.params[3] = data[12];
      this.health = data[11];
      this.maxHealth = this.health;
      break;
    case 27:
      this.animId = 16;
      this.priority = (10 + data[7]);
      if (data[6] == 0) {
        this.dead = true;
      }
      if (data[8] == 0) {
        this.hidden = true;
      }
      this.anchorX = data[5];
      this.params = new int[9];
      this.params[0] = data[9];
      this.params[1] = data[10];
      this.params[2] = data[11];
      this.params[3] = data[12];
      this.params[4] = data[13];
      this.params[5] = data[14];
      this.params[6] = data[15];
      this.params[7] = data[16];
      this.params[8] = 0;

      this.maxHealth = 85;
      this.health = this.maxHealth;
      this.facing = 0;
      break;
    case 8:
      this.hidden = true;
      this.params = new int[16];

      this.params[0] = data[5];
      this.params[1] = data[6];
      this.params[2] = data[7];
      this.params[3] = data[8];
      this.params[4] = data[9];
      this.params[5] = data[10];
      this.params[6] = data[11];
      this.params[7] = data[12];
      this.params[8] = data[13];
      this.params[9] = data[14];
      this.params[10] = data[15];

      this.params[12] = data[17];
      this.params[11] = data[16];
      this.params[13] = this.params[2];
      this.params[15] = data[18];
      // Swaps if needed so that params[11] always holds the larger of the two values and
      // params[12] the smaller.
      if (this.params[12] > this.params[11]) {
        int n = this.params[11];
        this.params[11] = this.params[12];
        this.params[12] = n;
      }

      // Rolled once at setup from params[8]; params[13] keeps a copy of params[2].
      this.params[14] = GameUtil.random(1, 1 + this.params[8]);
      setState(1);
      break;
    case 3:
      this.priority = -1;
      break;
    case 5:
      this.animId = 0;
      this.priority = (10 + data[8]);
      if (data[7] == 0) {
        this.dead = true;
      }
      this.anchorX = data[6];
      this.variant = data[5];
      // With GameScreen.hasRetry set, every variant other than 1 is forced to 3.
      if ((this.variant != 1) && (GameScreen.hasRetry)) {
        this.variant = 3;
      }
      if (data[9] == 0) {
        // A record with data[9] of 0 stays hidden and busy, gets no health and does not become
        // GameScreen.playerEntity.
        this.busy = true;
        this.hidden = true;
      } else {
        // Integer division steps the health every 30 levels: healthRank 65 gives 65/30 = 2, so 120 +
        // 120 = 240.
        this.maxHealth = (120 + 60 * (GameScreen.healthRank / 30));
        this.health = this.maxHealth;

        GameScreen.playerEntity = this;
      }
      this.params = new int[0];

      break;
    case 6:
      // Character sprite ids for this type start at 1.
      this.animId = (1 + data[13]);
      this.priority = (10 + data[8]);
      if (data[7] == 0) {
        this.dead = true;
      }
      this.anchorX = data[6];
      this.variant = data[5];

      // Variant is limited to 0 or 1, and sprite set 3 allows only 0.
      if (this.variant >= 2) {
        this.variant = 1;
      }
      if ((this.animId == 3) && (this.variant >= 1)) {
        this.variant = 0;
      }
      this.params = new int[31];

      if (data[9] == 0)
        this.hidden = true;
      else {
        this.hidden = false;
      }
      this.params[21] = data[11];
      this.params[22] = data[12];

      this.params[14] = -1;
      this.params[2] = data[10];
      this.params[27] = data[14];

      // Stores the looked-up pair in params[23] and params[24]; spawnSprite later uses params[24]
      // to find its template actor.
      lookupTemplate(this.params[2]);

      this.params[16] = 100;
      this.params[28] = data[15];
      this.params[29] = data[16];

      setState(0);
      break;
    case 1:
      this.animId = data[5];
      this.drawFrame = data[6];
      this.priority = (10 + data[8]);
      if (data[7] == 0) {
        this.dead = true;
      }
      this.params = new int[0];
      spawnSprite();
      break;
    }

    // The upper four bits of the id select the sprite source, the rest index it.
    if (this.animId > -1) {
      if ((this.type == 5) || (this.type == 6)) {
        // Character ids are masked to the low 28 bits; the method returns here so these kinds
        // never touch the object tables.
        characterSpriteUsed[this.animId & 0xFFFFFFF] = true;
        characterSpriteMode[this.animId & 0xFFFFFFF] = i;
        return;
      }
      // Only object indexes below 44 are recorded; larger ones leave the tables unchanged.
      if ((this.animId & 0xFFFFFFF) < 44) {
        objectSpriteUsed[this.animId & 0xFFFFFFF] = true;
        objectSpriteMode[this.animId & 0xFFFFFFF] = i;
      }
    }
  }

  // Approximates the distance between two points without a square root.
  private static int approxDistance(int x1, int y1, int x2, int y2)
  {
    int i = x1 - x2;
    int m = y1 - y2;
    if (i < 0) {
      i = -i;
    }
    if (m < 0) {
      m = -m;
    }

    // Adds about 0.43 of min squared over max to the larger axis: dx 30, dy 40 gives 40 +
    // (900*110/40 >> 8) = 40 + 9 = 49, where the exact distance is 50.
    if (m >= i) {
      if (m != 0) {
        return m + (i * i * 110 / m >> 8);
      }
      return 0;
    }
    if (i != 0) {
      return i + (m * m * 110 / i >> 8);
    }
    return 0;
  }

  final void moveTowards(int targetX, int targetY, int speed)
  {
    int i = targetX - this.posX;
    int j = targetY - this.posY;

    // frameTime is halved while slowdown is positive, and speed is scaled by 1/1024: frameTime 50
    // and speed 1024 give a step of 50, or 25 during a slowdown.
    int k = GameUtil.frameTime >> (slowdown > 0 ? 1 : 0);
    k = speed * k >> 10;

    // Each axis is clamped on its own, so a diagonal move can cover up to the step on both axes in
    // one frame; a target closer than the step is reached exactly.
    if (Math.abs(i) > k) {
      i = (i < 0 ? -1 : 1) * k;
    }

    if (Math.abs(j) > k) {
      j = (j < 0 ? -1 : 1) * k;
    }
    this.posX += i;
    this.posY += j;
  }

  private static boolean rectsOverlap(int[] first, int[] second)
  {
    // Touching edges count as overlap because every comparison is strict.
    if (first[0] > second[2])
      return false;
    if (first[2] < second[0])
      return false;
    if (first[1] > second[3])
      return false;
    if (first[3] < second[1])
      return false;
    return true;
  }

  static boolean pointInRect(int x, int y, int[] rect)
  {
    if (x < rect[0])
      return false;
    if (x > rect[2])
      return false;
    if (y < rect[1])
      return false;
    if (y > rect[3])
      return false;
    return true;
  }

  private boolean isNear(int x, int y, int range)
  {
    int i;
    // Tests a square of half-width range, not a circle; the edges themselves count as near.
    if (Math.abs(i = this.posX - x) > range)
      return false;
    int j;
    if (Math.abs(j = this.posY - y) > range)
      return false;
    return true;
  }

  final void updateScreenPos()
  {
    // Converts fixed point to pixels and subtracts the scroll of layer 1, giving coordinates
    // relative to the screen.
    this.baseX = ((this.posX >> 8) - TileAnimator.layerState[1][12]);
    this.baseY = ((this.posY >> 8) - TileAnimator.getScrollY(1));
  }

  private int getSortKey() {
    // The state dominates, then the pixel y, then typeId modulo 50: state 10, y 100, id 73 gives
    // 10485760 + 102400 + 23. The state still dominates only while the pixel y stays below 1024.
    return (this.priority << 20) + (this.posY >> 8 << 10) + this.typeId % 50;
  }

  private boolean isOnScreen() {
    // An id of exactly 1 << 28 always counts as visible.
    if (this.animId == 268435456) return true;
    if ((this.type == 1) || (this.type == 2)) {
      // Types 1 and 2 may sit up to 240 pixels below the bottom edge instead of 120; height raises
      // the drawn position, so it is subtracted from baseY.
      if ((this.baseY + 120 - (this.height >> 8) < 0) || (this.baseY - 240 - (this.height >> 8) > GameUtil.screenHeight) || (this.baseX + 120 < 0) || (this.baseX - 120 > GameUtil.screenWidth))
      {
        return false;
      }
    }
    else if ((this.baseY + 120 - (this.height >> 8) < 0) || (this.baseY - 120 - (this.height >> 8) > GameUtil.screenHeight) || (this.baseX + 120 < 0) || (this.baseX - 120 > GameUtil.screenWidth))
    {
      return false;
    }
    return true;
  }

  private int lookupTemplate(int index) {
    int i = 22;
    int j = 8;

    // An index outside 0..11 keeps the pair 22 and 8.
    switch (index) {
    case 0:
      i = 22;
      j = 8;
      break;
    case 1:
      i = 23;
      j = 9;
      break;
    case 2:
      i = 29;
      j = 13;
      break;
    case 3:
      i = 28;
      j = 11;
      break;
    case 4:
      i = 26;
      j = 12;
      break;
    case 5:
      i = 27;
      j = 3;
      break;
    case 6:
      i = 14;
      j = 19;
      break;
    case 7:
      i = 17;
      j = 18;
      break;
    case 8:
      i = 16;
      j = 4;
      break;
    case 9:
      i = 15;
      j = 7;
      break;
    case 10:
      i = 20;
      j = 5;
      break;
    case 11:
      i = 21;
      j = 6;
    }

    // Only type 6 stores the pair; every type gets the second value returned.
    if (this.type == 6) {
      this.params[23] = i;
      this.params[24] = j;
    }
    return j;
  }

  private void spawnSprite()
  {
    switch (this.type)
    {
    case 1:
      return;
    case 24:
      if (this.sprite == null)
      {
        // The top four bits choose spriteTable (0) or GameScreen.sprites (1); any other source leaves
        // sprite null before setAnimation.
        int j = (this.animId & 0xF0000000) >>> 28;
        int k = this.animId & 0xFFFFFFF;

        if (j == 0) {
          this.sprite = new TileAnimator(spriteTable[k], this.baseX, this.baseY);
        } else {
          if (j == 1) {
            this.sprite = new TileAnimator(GameScreen.sprites[k], this.baseX, this.baseY);
          }
        }
        this.sprite.start(this.anchorX, -1);

        setState(0);
        updateBounds();
      }
      break;
    case 4:
      return;
    case 3:
      GameScreen.battleZone = null;
      GameScreen.battlezoneId = -1;
      return;
    case 20:
    {
      // Point count is half the array: with data[5] = 3 the array holds 6 entries, point 0 is this
      // actor and points 1 and 2 come from the first and second linked actors. Each link must
      // exist and have params.
      int i = this.polygon.length >> 1;

      Actor link = findById(this.params[0]);

      for (int m = 1; m < i; m++) {
        this.polygon[(m << 1)] = link.posX;
        this.polygon[((m << 1) + 1)] = link.posY;
        link = findById(link.params[0]);
      }

      break;
    }
    case 6:
    {
      if (this.sprite == null) {
        this.sprite = new TileAnimator(altFrameTables[this.animId], this.baseX, this.baseY);
      }

      Actor template = findInLayer(this.params[24], 4);

      // params[3] keeps facing only when posX is less than GameScreen.playerEntity.posX; otherwise it is 0.
      this.params[3] = ((this.posX < GameScreen.playerEntity.posX) ? this.facing : 0);

      this.params[4] = template.params[0];
      this.params[6] = template.params[1];
      this.params[7] = template.params[2];
      this.params[8] = template.params[3];
      this.params[9] = template.params[4];
      // The sum is taken before the shift, so template value 4 gives (4 + 6) << 8 = 2560.
      this.params[10] = (template.params[5] + 6 << 8);
      this.params[11] = (template.params[6] << 8);
      this.params[12] = 0;
      this.params[26] = (template.params[8] << 8);

      playAnimationWithFlag(this.anchorX, -1);
      this.health = (this.maxHealth = this.params[6]);
      updateBounds();
      this.state = 0;
      this.waitTimer = 500;

      // A non-zero params[28] names an actor of type 13 to attach to; the method returns here
      // whether or not it is found.
      if (this.params[28] != 0) {
        this.attachedTo = findById(this.params[28]);
        if ((this.attachedTo == null) || (this.attachedTo.type != 13))
        {
          new StringBuffer().append("Enemy: ").append(this.typeId).append(" has an invalid object ID: ").append(this.params[28]);
        }
        else
        {
          // On a match, the owner's animation advances to its anchor plus one, it records this
          // actor as holder, and it moves to state 2.
          enterEnemyState(75);

          this.attachedTo.sprite.start(this.attachedTo.params[0] + 1, 1);

          this.attachedTo.holder = this;
          this.attachedTo.setState(2);
        }
        return;
      }
      break;
    }
    case 8:
      return;
    case 13:
      // Type 13 sets ageMillis and then falls through to the shared sprite creation used by types
      // 12 and 2.
      this.ageMillis = 999999;
    case 12:
    case 2:
      if (this.sprite == null) {
        // Replaces the negative markers set in setup with real character set indexes, so the
        // markers never reach the rest of the game.
        if (this.animId == -1001) {
          this.sprite = new TileAnimator(altFrameTables[2], this.baseX, this.baseY);
          this.animId = 2;
        }
        else if (this.animId == -1000) {
          this.sprite = new TileAnimator(altFrameTables[1], this.baseX, this.baseY);
          this.animId = 1;
        }
        else {
          int j = (this.animId & 0xF0000000) >>> 28;
          int k = this.animId & 0xFFFFFFF;

          if (j == 0) {
            new StringBuffer().append(k).append(" Object: ").append(this.typeId);
            // Object index 35 draws from GameScreen.sprites[10] instead of spriteTable.
            if (k == 35) {
              this.sprite = new TileAnimator(GameScreen.sprites[10], this.baseX, this.baseY);
            }
            else
            {
              this.sprite = new TileAnimator(spriteTable[k], this.baseX, this.baseY);
            }

          }
          else if (j == 1) {
            this.sprite = new TileAnimator(GameScreen.sprites[k], this.baseX, this.baseY);
          }
        }

        this.sprite.start(this.anchorX, -1);

        updateBounds();
        return;
      }
      break;
    case 27:
    {
      // Unlike the other kinds, this case has no null check, so every call builds a fresh
      // animation and resets the AI state to 0.
      int j = (this.animId & 0xF0000000) >>> 28;
      int k = this.animId & 0xFFFFFFF;

      if (j == 0) {
        this.sprite = new TileAnimator(spriteTable[k], this.baseX, this.baseY);
      } else {
        if (j == 1) {
          this.sprite = new TileAnimator(GameScreen.sprites[k], this.baseX, this.baseY);
        }
      }
      this.sprite.start(this.anchorX, -1);
      updateBounds();
      setAiState(0);
      return;
    }
    case 5:
      this.facing = 1;
      if (this.sprite == null)
      {
        // The player kind also replaces GameScreen.playerOverlay with a second animation of the same sprite
        // set, fixed at screen position 90,66 and playing animation 0; this only happens while the
        // actor has no sprite yet.
        GameScreen.playerOverlay = null;

        GameScreen.playerOverlay = new TileAnimator(altFrameTables[this.animId], 90, 66);

        this.sprite = new TileAnimator(altFrameTables[this.animId], this.baseX, this.baseY);

        this.sprite.start(this.anchorX, -1);

        GameScreen.playerOverlay.start(0, -1);
      }

      updateBounds();
      return;
    default:
      break;
    }
  }
/**
 * Game object with an 8.8 fixed-point position, a type code that picks how its box, messages and
 * ground checks behave, and a next link so actors chain into the lists held in actorLists. The
 * many static fields hold level-wide state shared by every actor; resetLevelState clears them and
 * calls GameScreen.resetPlayerState last, so that hook sees the cleared values. updateBounds refills the box
 * that updateGround and hasPositiveArea read, and updateGround keeps the shared static currentGround
 * pointing at the ground piece under the actor. Damage runs applyAttack or applyHit, then
 * hitTarget, then hurtPlayer, which always hurts GameScreen.playerEntity and uses the calling actor's own posX
 * only to choose which way the player faces.
 */
    public TileAnimator sprite = null;
    int[] cachedBox = null;
    /**
     * Reused box array in the order left, top, right, bottom once updateBounds has run; it is
     * allocated on first use and overwritten in place after that.
     */
    int bounds[] = null;
    /**
     * posX and posY are 8.8 fixed point: updateBounds shifts them right by 8 to get whole pixels.
     */
    /**
     * baseX and baseY are the offsets added to the box for types 2 and 24, with no shift.
     */
    int groundId = 0;

    /**
     * Link to the following actor in one of the actorLists chains; null ends the chain.
     */


    static int globalCounter = 0;

    private static boolean[] checkFlags = null;
    private static boolean[] clearedFlags = null;
    static boolean[] activeFlags = null;
    private static boolean fireHeld;
    /**
     * Heads of the linked actor chains; updateGround walks only chain 1 when it looks for ground
     * pieces.
     */
    private static int maxHeight;
    private static int vulnerableTimer;
    private static Actor currentTarget;
    static boolean flying;
    static int currentScene;
    private static int cameraY;
    static int idleTime;
    static boolean cinematicActive;
    private static int idleDelay;
    /**
     * Current ground piece. It is static, so every actor that calls updateGround reads and
     * replaces the same reference.
     */
    static Actor currentGround;
    static int comboCount;
    static int comboTimer;
    static boolean sceneLocked;
    private static int focusTimer;
    static Actor attacker;
    private static boolean canAct;
    private static int swimTimer;
    private static boolean attackLocked;
    private static int lastDir;
    static boolean attackEnabled;
    private static int dashStep;

    /**
     * Allocates the box once, and only when animId is set, rebuilds it from the current frame;
     * when animId is -1 it returns the old contents, or zeros on the first call. Types 2, 12, 13
     * and 24 call updateScreenPos before their frame box is read.
     */
    private int[] updateBounds() {
        if (bounds == null)
            bounds = new int[4];
        if (animId != -1) {
            switch (type) {
                default:
                    break;

                case 2: // '\002'
                case 12: // '\f'
                case 13: // '\r'
                case 24: // '\030'
                    updateScreenPos();
                    break;
            }
            switch (type) {
                case 1: // '\001'
                    spriteTable[animId].getBounds(drawFrame, 0, bounds, flags);
                    // An empty frame box (width plus height not above zero) becomes a degenerate
                    // one: with typeId 5, left is -5, and after the right-edge step below right is
                    // -5 + -5 = -10, so right lies left of left and hasPositiveArea rejects it.
                    if (bounds[2] + bounds[3] <= 0) {
                        bounds[0] = -typeId;
                        bounds[2] = -typeId;
                    }
                    // Turns width and height into right and bottom edges, then moves the box from
                    // sprite-local to world pixels. Example: offsets 2,3 with size 10,20 and posX
                    // 1280 (5 px) give left 7 and right 17.
                    bounds[2] = bounds[0] + bounds[2];
                    bounds[3] = bounds[1] + bounds[3];
                    bounds[0] += posX >> 8;
                    bounds[1] += posY >> 8;
                    bounds[2] += posX >> 8;
                    bounds[3] += posY >> 8;
                    break;

                case 2: // '\002'
                case 24: // '\030'
                    sprite.animSet.getBox(sprite.sequence, 0, 0, bounds, flags);
                    if (bounds[2] + bounds[3] <= 0) {
                        bounds[0] = -typeId;
                        bounds[2] = -typeId;
                    }
                    bounds[2] = bounds[0] + bounds[2];
                    bounds[3] = bounds[1] + bounds[3];
                    bounds[0] += baseX;
                    bounds[1] += baseY;
                    bounds[2] += baseX;
                    bounds[3] += baseY;
                    break;

                case 12: // '\f'
                case 13: // '\r'
                    // Types 12 and 13 read the box with flags 0 and get no position offset, so
                    // their box stays in sprite-local coordinates.
                    sprite.animSet.getBox(sprite.sequence, 0, 1, bounds, 0);
                    if (bounds[2] + bounds[3] <= 0) {
                        bounds[0] = -typeId;
                        bounds[2] = -typeId;
                    }
                    bounds[2] = bounds[0] + bounds[2];
                    bounds[3] = bounds[1] + bounds[3];
                    break;
            }
        }
        return bounds;
    }

    // Tests whether a fixed-point (8.8) position lies inside a convex polygon given as x/y pairs.
    private static boolean isPointInPolygon(int x, int y, int points[]) {
        // Coordinates are cut to whole pixels before the test, so sub-pixel parts are ignored.
        // Each edge runs from one pair to the next, and the modulo joins the last pair back to the
        // first. Any negative cross product puts the point outside. A zero value means the point
        // lies on that edge, which counts as inside, and an empty array returns true.
        int cx = x >> 8;
        int cy = y >> 8;
        for (int idx = 0; idx < points.length; idx += 2) {
            int x1 = points[idx] >> 8;
            int y1 = points[idx + 1] >> 8;
            int cross = (cy - y1) * ((points[(idx + 2) % points.length] >> 8) - x1)
                    - ((points[(idx + 3) % points.length] >> 8) - y1) * (cx - x1);
            if (cross < 0)
                return false;
        }

        return true;
    }

    /**
     * Type 4 actors handle messages 10, 11 and 12 and return at once. Any other message, for type
     * 4 or any other type, falls to the shared switch below, and ids it does not list are ignored.
     */
    final void handleMessage(int msgId, int param) {
        if (type == 4) {
            switch (msgId) {
                case 10: // '\n'
                    StringBuffer activatedLog = new StringBuffer();
                    activatedLog.append("trigger #").append(typeId).append(" activated");
                    // 0xffffbfff clears bit 0x4000 and leaves every other bit alone; 0xffffefff in
                    // message 12 clears bit 0x1000, which message 11 sets.
                    flags &= 0xffffbfff;
                    runActionTrigger();
                    return;

                case 11: // '\013'
                    StringBuffer enabledLog = new StringBuffer();
                    enabledLog.append("trigger #").append(typeId).append(" enabled");
                    flags |= 0x1000;
                    flags &= 0xffffbfff;
                    return;

                case 12: // '\f'
                    StringBuffer disabledLog = new StringBuffer();
                    disabledLog.append("trigger #").append(typeId).append(" disabled");
                    flags &= 0xffffefff;
                    return;
            }
        }
        switch (msgId) {
            case 20: // '\024'
                dead = false;
                break;

            case 21: // '\025'
                dead = true;
                break;

            case 22: // '\026'
                hidden = true;
                break;

            case 23: // '\027'
                hidden = false;
                switch (type) {
                    case 27: // '\033'
                        setAiState(0);
                        break;
                }
                break;

            case 24: // '\030'
                // With type -1 no case in the type switches of this class matches, so updateBounds
                // does no work and no type-specific branch runs.
                type = -1;
                break;

            case 25: // '\031'
                priority = param;
                // Replaces lastSortX with -99999 so it no longer equals whatever value was held
                // before.
                lastSortX = -99999;
                break;

            case 26: // '\032'
                break;
        }
    }

    /**
     * Expects the edge form from updateBounds. A zero-width or zero-height box returns false, as
     * does the degenerate box made for an empty frame.
     */
    private static boolean hasPositiveArea(int r[]) {
        if (r[2] - r[0] <= 0)
            return false;
        return r[3] - r[1] > 0;
    }

    /**
     * Dereferences GameScreen.playerEntity, so the player must exist before this is called. Timed mode also
     * sets facing, a time limit of 90000 and a zero elapsed time.
     */
    public static void resetLevelState() {
        attackEnabled = false;
        GameScreen.levelReset = true;
        GameScreen.levelTimer = 0;
        comboTimer = 0;
        comboCount = 0;
        idleDelay = 100;
        currentGround = null;

        focusTimer = 0;
        attacker = null;
        GameScreen.messageShown = false;
        cinematicActive = false;
        GameScreen.hudHidden = false;
        GameScreen.inputLocked = false;
        GameScreen.scrollLocked = false;
        GameScreen.groundDisabled = false;
        GameScreen.cameraLocked = false;
        GameScreen.levelDelay = 4000;
        currentTarget = null;
        Actor actor = GameScreen.playerEntity;
        actor.dead = false;
        isCutscene = false;
        timeUp = false;
        currentScene = 0;
        cameraY = 0;
        idleTime = 0;
        flying = false;
        lastDir = 0;
        keyCount = 0;
        enraged = false;
        GameScreen.eventCount = 0;
        initialized = false;
        difficulty = 0;
        graceTimer = 0;

        GameScreen.playerEntity.stateTimer = 0;
        GameScreen.playerEntity.hitTimer= 0;
        canAct = true;
        attackMode = 1;
        targetX = 0;
        targetY = 0;
        aiTimer = 0;
        aiStepCount = 0;
        aiPhase = 0;
        dashStep = 0;
        hoverCount = 0;
        specialAttack = false;
        dashTimer = 0;
        retreatCount = 0;

        if(GameScreen.isTimeAttack()) {
            gameMode = 1;
            GameScreen.playerEntity.facing = 1;
            attackLocked = true;
            swimTimer = 0;
            GameScreen.timeLeftMillis = 90000L;
            GameScreen.tokensTaken = 0L;
        }
        GameScreen.resetPlayerState();
    }

    /**
     * True only for states 6, 27, 31, 32 and 33.
     */
    public static boolean isDamageState(int st) {
        switch (st) {
            case 6: // '\006'
            case 27: // '\033'
            case 31: // '\037'
            case 32: // ' '
            case 33: // '!'
                return true;
        }
        return false;
    }

    /**
     * Returns false only when a type 5 actor meets a wall; in every other case it returns true,
     * even if no ground piece was found. It skips all work outside play mode or while ground is
     * turned off.
     */
    private boolean updateGround()
    {
        if (!isInPlayMode())
            return true;
        if (GameScreen.groundDisabled)
        {
            return true;
        } else
        {
            int noGround = 0;
            int x;
            if (currentGround == null)
            {
                noGround = 1;
                x = posX;
            } else
            {
                int groundY = currentGround.posY;
                // Projects the actor onto the ground plane along a slope set by
                // getGroundSlope. Example: with direction -2 and the actor 256 units (one
                // pixel) above the ground's posY, x = posX + 512.
                x = posX - getGroundSlope() * (groundY - posY);
            }
            // Looks for new ground only when none is held or the projected x has left the held
            // piece's left-to-right span; currentGround.bounds must already be filled.
            if (currentGround == null || x < currentGround.bounds[0] || x > currentGround.bounds[2])
            {
                if (currentGround != null)
                {
                    StringBuffer oldGroundLog = new StringBuffer();
                    oldGroundLog.append("getting new ground. Old ground ID: ").append(currentGround.typeId);
                }
                // Only type 19 actors that do not have switchedOff set are candidates. Once currentGround is
                // set, a later candidate is adopted straight away only when there was no ground at
                // entry and that candidate is dead.
                for (Actor actor = actorLists[1]; actor != null; actor = actor.next)
                {
                    if (actor.type == 19 && !actor.switchedOff)
                    {
                        if (noGround != 0 && actor.dead || currentGround == null)
                        {
                            // groundId records the typeId of the adopted ground piece.
                            groundId = actor.typeId;
                            currentGround = actor;
                            int groundY = actor.posY;
                            x = posX - getGroundSlope() * (groundY - posY);
                        }
                        if (x >= actor.bounds[0] && x <= actor.bounds[2])
                        {
                            if (type == 5)
                            {
                                int topDist;
                                // topDist is the new piece's top minus the held piece's top; a
                                // piece adopted in the step above is both, so topDist is 0 and
                                // neither the wall nor the drop branch runs. The wall branch runs
                                // when the new piece is higher by more than the actor's height,
                                // outside state 100.
                                if ((topDist = actor.bounds[1] - currentGround.bounds[1]) < 0 && topDist + height < 0 && state != 100)
                                {
                                    clearHits();
                                    int groundY = currentGround.posY;
                                    StringBuffer groundEdgeLog;
                                    StringBuffer groundNewXLog;
                                    if (actor.bounds[0] < currentGround.bounds[0])
                                    {
                                        groundEdgeLog = new StringBuffer();
                                        groundEdgeLog.append("X = ").append(posX >> 8).append("  m_currentGround.m_rect[0]:").append(currentGround.bounds[0] >> 8).append("   (groundLevel - Y) : ").append(groundY - posY >> 8);
                                        // Pushes the actor back one pixel (256) outside the edge
                                        // it crossed, keeping the slope offset, so it stays on the
                                        // held ground.
                                        posX = currentGround.bounds[0] + 256 + getGroundSlope() * (groundY - posY);
                                        groundNewXLog = new StringBuffer();
                                        groundNewXLog.append("NEW X = ").append(posX >> 8);
                                    } else
                                    {
                                        StringBuffer overlapEdgeLog = new StringBuffer();
                                        overlapEdgeLog.append("X = ").append(posX >> 8).append("  ovl.m_rect[0]:").append(actor.bounds[0] >> 8).append("   (groundLevel - Y) : ").append(groundY - posY >> 8);
                                        posX = actor.bounds[0] - 256 + getGroundSlope() * (groundY - posY);
                                        StringBuffer overlapNewXLog = new StringBuffer();
                                        overlapNewXLog.append("NEW X = ").append(posX >> 8);
                                    }
                                    // Example: a wall 12800 above gives maxHeight 12800 - 8704 =
                                    // 4096.
                                    maxHeight = (topDist < 0 ? -topDist : topDist) - 8704;
                                    StringBuffer wallTopLog = new StringBuffer();
                                    wallTopLog.append("topOfWall = ").append(maxHeight);
                                    if (actor.bounds[0] > currentGround.bounds[0])
                                        facing = 1;
                                    else
                                        facing = 0;
                                    enterPlayerState(99);
                                    return false;
                                }
                                // A lower piece starts state 107, but only while GameScreen.cameraTarget
                                // is -1 and the state or level type is one of those listed.
                                if (topDist > 0 && GameScreen.cameraTarget == -1 && (state == 1 || state == 11 || state == 19 || state == 59 || state == 14 || GameScreen.currentLevel == 0 || GameScreen.currentLevel == 5))
                                {
                                    clearHits();
                                    enterPlayerState(107);
                                }
                            }
                            fireHeld = true;
                            // Announces the change of ground with the actor's id and the new
                            // piece's id before currentGround is replaced.
                            GameScreen.runCommand(125, typeId, actor.typeId, -1, -1);
                            currentGround = actor;
                            return true;
                        }
                    }
                }

            }
            return true;
        }
    }

    public static boolean isInPlayMode() {
        // False only for level types 4 and 6 of GameScreen.levelIds.
        return GameScreen.currentLevel != GameScreen.levelIds[4] && GameScreen.currentLevel != GameScreen.levelIds[6];
    }


    /**
     * Slope factor for the ground projection in updateGround: -1 on level type 9 and -2 on all
     * others.
     */
    private static int getGroundSlope() {
        if (GameScreen.currentLevel == GameScreen.levelIds[9])
            return -1;
        else
            return -2;
    }

    /**
     * zoneMaxY acts here as an upper limit and zoneMinY as a lower limit on posY, and a value of
     * 0 turns either limit off. Example: with zoneMaxY 51200, posY 52000 becomes 51200.
     * Nothing is clamped while GameScreen.cameraTarget is -1 or the actor is hidden, dead or paused.
     */
    private void clampY() {
        if (GameScreen.cameraTarget == -1 || hidden || dead || paused)
            return;
        // A type 6 actor in state 62 may go past the upper limit.
        if (zoneMaxY != 0 && posY > zoneMaxY && (type != 6 || state != 62)) {
            StringBuffer maxYLog = new StringBuffer();
            maxYLog.append("Adjusting ").append(typeId).append("'s Y to ").append(zoneMaxY >> 8);
            posY = zoneMaxY;
        }
        if (zoneMinY != 0 && posY < zoneMinY) {
            StringBuffer minYLog = new StringBuffer();
            minYLog.append("Adjusting ").append(typeId).append("'s Y to ").append(zoneMinY >> 8);
            posY = zoneMinY;
        }
    }

    final void applyAttack(int damage) {
        hitTarget(damage, 0, 0, false);
    }

    private void applyHit(int damage, int stagger, boolean stun) {
        hitTarget(damage, stagger, 0, stun);
    }

    /**
     * Always forwards 0 as lockHits and false as alt, so this path never changes verticalSpeed and
     * is always blocked in the states that need alt.
     */
    final void hitTarget(int damage, int stagger, int lockHits, boolean stun) {
        hurtPlayer(damage, stagger, 0, stun, false);
    }

    private void hurtPlayer(int baseDamage, int stagger, int lockHits, boolean stun, boolean alt) {
        // Scales by scene: with currentScene 2 and baseDamage 50, (100 + 40) * 50 / 100 = 70.
        // Integer division rounds down.
        int damage = (100 + (currentScene * 20)) * baseDamage / 100;
        if (GameScreen.invincible)
            return;
        if (GameScreen.playerEntity.state == 2 || damage <= 0)
            return;
        if (GameScreen.playerEntity.state == 4 || GameScreen.playerEntity.state == 17)
            return;
        // Any time on graceTimer, or any ammo held by the player, blocks the hit.
        if (graceTimer > 0 || GameScreen.playerEntity.hitTimer > 0)
            return;
        switch (GameScreen.playerEntity.state) {
            default:
                break;

            case 7: // '\007'
            case 8: // '\b'
            case 10: // '\n'
            case 79: // 'O'
            case 80: // 'P'
            case 82: // 'R'
            case 83: // 'S'
                return;

            // State 63 takes the hit while vulnerableTimer is above zero; otherwise it falls
            // through to the states below, which take a hit only when alt is true.
            case 63: // '?'
                if (vulnerableTimer > 0)
                    break;
                // fall through

            case 15: // '\017'
            case 64: // '@'
            case 65: // 'A'
            case 66: // 'B'
            case 67: // 'C'
            case 68: // 'D'
            case 69: // 'E'
            case 70: // 'F'
            case 71: // 'G'
            case 72: // 'H'
            case 73: // 'I'
            case 75: // 'K'
            case 76: // 'L'
            case 77: // 'M'
            case 78: // 'N'
            case 85: // 'U'
            case 86: // 'V'
            case 87: // 'W'
            case 88: // 'X'
            case 91: // '['
            case 93: // ']'
            case 103: // 'g'
            case 104: // 'h'
            case 105: // 'i'
            case 111: // 'o'
                if (!alt)
                    return;
                break;
        }
        StringBuffer hurtLog = new StringBuffer();
        hurtLog.append("Hurt in state ").append(GameScreen.playerEntity.state);
        if (GameScreen.playerEntity.state == 101)
            attackEnabled = true;
        GameScreen.eventFlags |= 0x20;
        // For invulnerableTime after a hit (500 ms) invulnerable is true, so later hits of 100 or less take away no
        // health, yet the effect and the hurt reaction below still run.
        if (invulnerable && damage <= 100)
            damage = 0;
        GameScreen.playerEntity.createEffect(0);
        GameScreen.playerEntity.knockback = stagger;
        GameScreen.playerEntity.verticalSpeed += lockHits;
        StringBuffer damageLog = new StringBuffer();
        damageLog.append("Taking damage ").append(damage);
        GameScreen.playerEntity.health -= damage;
        invulnerable = true;
        invulnerableTime = 500;
        // On death, health is clamped to 0, the position and height are stored only when
        // attackEnabled is set (state 101 sets it above), and the player turns to face this actor.
        // State 2 then blocks any further damage.
        if (GameScreen.playerEntity.health <= 0) {
            GameScreen.playerEntity.health = 0;
            if (attackEnabled) {
                savedX = GameScreen.playerEntity.posX;
                savedY = GameScreen.playerEntity.posY;
                hitStop = GameScreen.playerEntity.height;
            }
            deathDelay = 3000;
            if (posX < GameScreen.playerEntity.posX) {
                GameScreen.playerEntity.facing = 0;
            } else {
                GameScreen.playerEntity.facing = 1;
            }
            GameScreen.playerEntity.enterPlayerState(2);
            flying = true;
            return;
        }
        // The && binds tighter than ||, so state 15 counts only when the attached actor is not in
        // state 3 or 6, while states 14, 17, 18 and 19 count on their own.
        if (GameScreen.playerEntity.attachedTo != null && (GameScreen.playerEntity.state == 14 || GameScreen.playerEntity.state == 18 || GameScreen.playerEntity.state == 19 || GameScreen.playerEntity.state == 17 || GameScreen.playerEntity.state == 15 && GameScreen.playerEntity.attachedTo.state != 3 && GameScreen.playerEntity.attachedTo.state != 6)) {
            GameScreen.playerEntity.enterPlayerState(17);
        } else
        if (GameScreen.playerEntity.state == 80 || GameScreen.playerEntity.state == 82) {
            GameScreen.playerEntity.enterPlayerState(81);
        } else
        if (stun) {
            if (posX < GameScreen.playerEntity.posX) {
                GameScreen.playerEntity.facing = 0;
                GameScreen.playerEntity.knockback = 100;
            } else {
                GameScreen.playerEntity.facing = 1;
                GameScreen.playerEntity.knockback = -100;
            }
            GameScreen.playerEntity.enterPlayerState(35);
            GameScreen.playSound(30, false);
        } else {
            GameScreen.playerEntity.enterPlayerState(4);
            GameScreen.playSound(14, false);
        }
        return;
    }

    /**
     * State 106 counts as stunnable only outside cutscenes; during a cutscene the break leads to
     * the final false.
     */
    private boolean isStunnable()
    {
        switch (state)
        {
        default:
            return false;

        case 106: // 'j'
            if (isCutscene)
                break;
            // fall through

        case 84: // 'T'
        case 85: // 'U'
        case 86: // 'V'
        case 87: // 'W'
        case 95: // '_'
        case 96: // '`'
        case 99: // 'c'
        case 101: // 'e'
            return true;
        }
        return false;
    }

/**
 * Holds one game object, linked into per-category lists through next, and runs its state machine.
 * enterPlayerState switches state, picks a facing-adjusted animation and loads attack figures from a row
 * of GameConstants.comboAttacks into class-wide fields. queueState and applyState sit in front of
 * enterPlayerState: they defer a change into deferredState unless the current state is 0, 22 or 82, and
 * they derive velocity from the direction tables. seekPickup and isEnemyNear walk actorLists[1] to
 * choose between grabbing a type-13 object, throwing a held one, attacking or calling seekTarget.
 * canMoveTo decides whether a position is passable and records for the player why a move was
 * refused. Most of the mutable fields are static, so every Actor instance shares them.
 */
   /**
    * Link to the following actor in the same list; the scans in seekPickup, isEnemyNear and
    * canMoveTo follow this chain until null.
    */
   /**
    * Either 0 or 1. It is added to a base animation id, so each pair of ids holds both directions,
    * and facing 1 makes the signed speeds and offsets in enterPlayerState positive.
    */
   /**
    * Per-actor settings read by index: canMoveTo reads entries 0, 7, 11 and 12 of blocking actors,
    * and seekPickup uses entry 0 as the base animation of a picked-up object.
    */
   /**
    * The object currently held; seekPickup sets it and tests it to choose between picking up and
    * throwing.
    */
   private static boolean canJump = false;
   /**
    * Heads of seven linked lists; every scan in this code starts at index 1.
    */
   /**
    * canMoveTo reuses animTick and animFrame as the last x and y that passed all its checks, and a
    * repeated query for the same point returns true at once without running the checks again.
    * animFrame starts at -99999, a y that no query reaches, so no point passes unchecked.
    */
   private int animTick = 0;
   /**
    * Read as {left, top, right, bottom} by canMoveTo, both for battle-zone limits and for blocking
    * actors that have no polygon.
    */
   /**
    * Polygon that canMoveTo tests when another actor's params[11] names this one through findById.
    */
   private boolean toggled = false;
   static int aggression;
   private static int[] sharedBuffer = null;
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
   private static int stamina;
   private static int alternatingAnim;
   private static boolean attackConnected;
   static int coinCount;
   /**
    * State waiting to be entered, stored by queueState when the current state cannot be
    * interrupted; -1 means nothing is waiting.
    */
   private static int deferredState;
   private static int priorState;
   private static int bulletCount;
   private static int fireCooldown;
   private static int chargeLevel;
   private static int lastComboIndex;
   private static int attackId;
   private static int velX;
   private static int velY;
   private int moveX;
   private int moveY;
   private static int[] hitTable;
   private static int gearIndex;
   private static int comboIndex;
   private static int knockbackSpeedX;
   private static int knockbackSpeed;
   private static int damage;
   private static int hitStunTime;
   private static int hitEffectKind;
   /**
    * Per-direction multipliers indexed by bulletCount and fireCooldown in applyState.
    */
   private static int inputDir;
   private int phaseCounter;

   /**
    * Enters newState and applies that state's side effects. A case that sets comboIndex makes the
    * code after the switch load attack figures from that row of GameConstants.comboAttacks. Velocity is
    * cleared unless the state is in the moving list further down. The chosen animation then plays
    * once when playOnce is set and loops otherwise; animId -1 leaves the sprite unchanged.
    */
   final void enterPlayerState(int newState) {
      boolean playOnce = false;
      // Captured before state is overwritten, so case 0 can test whether the previous state was
      // 33.
      priorState = state;
      state = newState;
      int animId = -1;
      // Reset here so the table load after the switch runs only for cases that name a combo row.
      comboIndex = -1;
      // Most cases leave through break selectAnimation and skip the shared block at the end of
      // this label; the plain breaks in states 33 and 94 run it.
      selectAnimation: {
         switch(newState) {
         case 0:
            if (priorState == 33) {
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
               // A boss-active entry gets waitTimer 400 and clears bossActive, so the next entry
               // into state 4 takes the 999999 path.
               waitTimer = 400;
               bossActive = false;
               break selectAnimation;
            }
            animId = 108 + facing;
            playOnce = true;
            waitTimer = 999999;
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
            // 162 while alternatingAnim holds any other value; alternatingAnim keeps the last base used.
            if (alternatingAnim == 162) {
               alternatingAnim = 158;
               animId = 158 + facing;
               break;
            }
            alternatingAnim = 162;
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
            new StringBuffer().append("DoubleJump  :Speed").append(this.moveX);
            GameScreen.playSound(18, false);
            animId = 89 + facing;
            playOnce = true;
            if (GameScreen.isBonusLevel()) {
               canAct = true;
               // Forces the magnitude to at least 150 and gives it the sign of facing: a
               // moveX of 90 with facing 0 becomes -150.
               this.moveX = Math.max(Math.abs(this.moveX), 150) * (facing == 1 ? 1 : -1);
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
            swingCooldown = 600;
            bonusTimer = 0;
            // A running graceTimer picks the 92 animation pair instead of 65.
            if (graceTimer > 0) {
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
            verticalSpeed = GameConstants.comboAttacks[comboIndex][1] << 8;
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
            waitTimer = 3000;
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
            // the excess becomes aggressionFloor, e.g. 1003 gives 3: the special uses one bar.
            if (aggression >= 1000) {
               playOnce = true;
               animId = 168 + facing;
               aggressionFloor = aggression - 1000;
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
            waitTimer = 3000;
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
         knockbackSpeedX = 0;
         knockbackSpeed = 0;
         GameScreen.playSound(17, false);
         // Both states then load row 21 through the combo block below.
         comboIndex = 21;
      }

      if (comboIndex != -1) {
         // Column 0 is doubled and then halved, so the result is the table value signed by facing:
         // 12 with facing 0 gives -24 >> 1 = -12.
         this.moveX = 2 * GameConstants.comboAttacks[comboIndex][0] * (facing == 1 ? 1 : -1) >> 1;
         this.moveY = GameConstants.comboAttacks[comboIndex][1] << 8;
         // Doubled and signed: a value of 5 with facing 1 gives 10.
         knockbackSpeedX = 2 * GameConstants.comboAttacks[comboIndex][2] * (facing == 1 ? 1 : -1);
         knockbackSpeed = GameConstants.comboAttacks[comboIndex][3];
         damage = GameConstants.comboAttacks[comboIndex][4];
         // A cinematic replaces the table damage with 100 before the scaling below.
         if (cinematicActive) {
            damage = 100;
         }

         // Bands of GameScreen.attackRank scale damage with truncating integer division: above 89 by 160%,
         // 60 to 89 by 140%, 30 to 59 by 120%, otherwise unchanged. For example, 25 at attackRank 65
         // becomes 35.
         if (GameScreen.attackRank > 89) {
            damage = damage * 160 / 100;
         } else if (GameScreen.attackRank > 59) {
            damage = damage * 140 / 100;
         } else if (GameScreen.attackRank > 29) {
            damage = damage * 120 / 100;
         }

         hitStunTime = GameConstants.comboAttacks[comboIndex][5];
         hitEffectKind = GameConstants.comboAttacks[comboIndex][7];
         // Reduced by column 9 but never below 0: 5 minus 8 gives 0.
         stamina = Math.max(0, stamina - GameConstants.comboAttacks[comboIndex][9]);
         attackConnected = false;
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
    * Enters nextState at once only from states 0, 22 or 82 and then clears deferredState. From any
    * other state it only stores nextState in deferredState and leaves the current state as it is.
    */
   private void queueState(int nextState) {
      if (state != 0 && state != 22 && state != 82) {
         deferredState = nextState;
         return;
      }
      this.enterPlayerState(nextState);
      deferredState = -1;

   }

   /**
    * Sets facing from direction, enters newState and sets velocity from the direction tables.
    * State 11 moves at 1536, every other state at 1280. When fireCooldown holds a second direction
    * (not -1), both parts are scaled by 71%, e.g. 1536 * 71 / 100 = 1090; 0.71 is close to 1/√2,
    * so two perpendicular unit parts add up to about the straight speed.
    */
   private void applyState(int direction, int newState) {
      this.setMoveDirection(direction);
      this.enterPlayerState(newState);
      chargeLevel = direction;
      // Because enterPlayerState has just set state to newState, this enters it a second time only when
      // newState is 0, 22 or 82; any other newState is stored in deferredState.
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
                  this.enterPlayerState(13);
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
         this.enterPlayerState(15);
         return;
      }
      if (isEnemyNear()) {
         this.enterPlayerState(12);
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
      int currentTile;
      // The tile checks are skipped only for the player when attackEnabled is set or the state is
      // 101.
      if (!attackEnabled && state != 101 || this != GameScreen.playerEntity) {
         // On the ground the tile must be free and not solid. In the air only freeness counts, and
         // on encounter stages that check is skipped too.
         if (this.height <= groundLevel && (GameScreen.isBlocked(x >> 8, y >> 8) || GameScreen.isClimbable(x >> 8, y >> 8))) {
            if (this == GameScreen.playerEntity) {
               collisionType = 0;
            }
            return false;
         }

         if (this.height > groundLevel && GameScreen.isBlocked(x >> 8, y >> 8) && !GameScreen.isBonusLevel()) {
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
      this.animTick = x;
      this.animFrame = y;
      return true;
   }

   /**
    * Stores direction in bulletCount for applyState. Direction 3 sets facing 1 and direction 2
    * sets facing 0, each also setting gearIndex to 600; any other direction keeps the current
    * facing.
    */
   private void setMoveDirection(int direction) {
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
/**
 * A simple class for player and enemies.
 */
	/**
	 * Facing direction, 1 when facing towards positive x: the dash, bounce and recoil moves below
	 * all multiply their speed by +1 when dir is 1 and by -1 otherwise.
	 */
	/**
	 * Height above the floor in 8-bit fixed point. Gravity and landing clamp it to groundLevel,
	 * and expressions such as y >> 8 turn it into whole screen pixels.
	 */
	/**
	 * Vertical velocity in the same fixed point. Each frame y grows by (verticalSpeed << 4) *
	 * frameMs >> 10, so with a 32 ms frame a speed of 1024 lifts y by 512, two pixels.
	 */
	static boolean cFireModifier = false;
	private static boolean canDoubleJump = false;
	private static boolean canAirAttack = true;
	static int stageCounter;
	private static boolean tempFlag = false;
	static boolean timeUp;
	static boolean fallThrough;
	private static boolean[] visitedFlags = null;
	private static boolean[] collectedFlags = null;
	private static boolean[] triggeredFlags = null;
	static int cTrgHght = 0;
	private static boolean directionLatch;
	/**
	 * Heads of seven singly linked actor lists threaded through next. The update below walks
	 * list 1 for solids and enemies and list 3 for battle zones.
	 */
	private boolean enabled = true;
	private static int flyTimer;
	private static boolean specialClimb;
	private static boolean wallHit;
	private static boolean airLocked;
	private static boolean ceilingHit;
	private static int hurtTimer;
	private static Actor lockedTarget;
	private static boolean attackQueued;
	static boolean deathPending;
	static int targetScore;
	static int elapsedMs;
	private static int knockback;
	private static boolean landed;
	private static Actor lastHit;
	private static int homeX;
	private static int homeY;
	private static int airTime;
	private static int airCount;
	/**
	 * savedX, savedY and respawnGround are written by the safe-spot check, the dying state
	 * and flight. respawnHeight is written only when the actor dies while flying.
	 */
	private static int respawnHeight;
	static Actor respawnGround;
	private static int swingPrevX;
	private static int swingAccel;
	private static int swingCooldown;
	static boolean hitFlag;
	private int transformCooldown;
	private static int stumbleTime;
	private static int deathDelay;
	private static int bodyMode;
	private static Actor attackTarget;
	private static int attackAngle;
	private static int attackDistance;
	private static int attackHorizontalSteps;
	private static int attackHeightStep;
	private static int attackMoveSteps;
	static boolean controlsLocked;
	private static int flashCount;
	private static int flashDelay;
	private static boolean invulnerable;
	private static int invulnerableTime;
	private int prevX;
	private int prevY;
	static int swingPhase;
	private static int swingRadius;
	private static int swingAngle;
	private static boolean shieldUp;
	private static int actionTimer;
	private static Actor contactActor;
	private static int dashLevel;
	private static boolean comboQueued;
	/**
	 * Key codes read by the flight state: index 0 raises, 1 lowers, 2 moves towards negative x and
	 * 3 towards positive x. A later index wins when several are held.
	 */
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
	Actor child = null;
	static boolean cutsceneRespawn;
	int hitTimer;

	/**
	 * Per-frame update: timers, handling of the current state, gravity and collision.
	 */
	private void updatePlayer()
	{
		tickFocus();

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
			enterPlayerState(110);
		}

		// Ground tracking is skipped inside a battle zone and while controls are locked.
		if (!controlsLocked && GameScreen.battlezoneId == -1)
		{
			updateGround();
		}

		// Remember a safe spot to respawn at while standing or walking on solid ground.
		if ((state == 11 || state == 1) && height == 0 && canMoveTo(posX, posY, false)
			&& (currentGround == null || !currentGround.hidden)
			&& (sprite.sequence == 1 || sprite.sequence == 2 || sprite.sequence == 5 || sprite.sequence == 6
			|| sprite.sequence == 146 || sprite.sequence == 147 || sprite.sequence == 148 || sprite.sequence == 149)
			&& (System.currentTimeMillis() & 0x200L) != 0L)
		{
			cutsceneRespawn = false;
			savedX = posX;
			savedY = posY;
			respawnGround = currentGround;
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
				GameScreen.checkFirstAchievement();
			}
		}
		else
		{
			airTime = 0;
			airCount = 0;
		}

		if (GameScreen.battlezoneId != -1 && !GameScreen.isBonusLevel())
		{
			closeEmptyZone();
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

		if (graceTimer > 0)
		{
			graceTimer -= GameUtil.frameTime;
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
			enterPlayerState(11);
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

		if (fireHeld && GameUtil.getHeldKey() == -1)
		{
			fireHeld = false;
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
			if (GameScreen.timerMode == 0 && GameScreen.timeLeftMillis > 0L)
			{
				GameScreen.timeLeftMillis -= (long) GameUtil.frameTime;
			}

			if (GameScreen.timeLeftMillis <= 0L && baseY > 74)
			{
				if (GameScreen.timeLeftMillis != -9999L)
				{
					timeUp = true;
				}

				GameScreen.timeLeftMillis = 0L;
				timedOut = true;
				clearHits();
				enterPlayerState(106);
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
						&& (currentGround == null || !currentGround.hidden)
						&& (zone = findById(GameScreen.battlezoneId)) != null
						&& (savedX < zone.bounds[0] || savedX > zone.bounds[0] + (GameUtil.screenWidth << 8)
						|| savedY < zone.bounds[1] || savedY > zone.bounds[1] + (GameUtil.screenHeight << 8)))
					{
						savedX = posX;
						savedY = posY;
						respawnGround = currentGround;
					}

					if (deathDelay <= 0)
					{
						// With lives left the actor respawns. Otherwise music 2 plays and the game
						// moves to stage 20 with nextState 14 and mode 3.
						if (lives > 0)
						{
							respawnPlayer();
							break;
						}

						GameScreen.playSound(2, false);
						GameScreen.targetState = 14;
						GameScreen.playMode = 3;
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
						enterPlayerState(101);
						cutsceneRespawn = false;
					}
					else if (height > groundLevel)
					{
						setState(5);
					}
					else
					{
						enterPlayerState(0);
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
					attacking = false;
					canAct = true;
					canDoubleJump = true;
					if (sprite.sequence != 96 && sprite.sequence != 96 + facing)
					{
						enterPlayerState(0);
					}
					else
					{
						enterPlayerState(61);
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
					attacking = false;
					lockedTarget = null;
					enterPlayerState(62);
				}
				else if (!controlsLocked && !airLocked && (GameUtil.wasKeyPressed(11) || GameUtil.wasKeyPressed(5)) && height > 1280 + groundLevel)
				{
					if (canAirAttack)
					{
						canAirAttack = false;
						enterPlayerState(71);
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
						attacking = false;
						enterPlayerState(60);
					}
				}
				else
				{
					attacking = false;
					sprite.start(143 + facing, -1);
				}

				clampToBounds();

				if (height == groundLevel && (sprite.sequence == 128 || sprite.sequence == 129))
				{
					enterPlayerState(0);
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
					enterPlayerState(0);
				}

				break;
			// When the animation ends, the linked actor is put in state 2 and records this actor
			// as its holder, so linked must be set before state 13 is entered.
			case 13:
				if (animDone)
				{
					enterPlayerState(14);
					attachedTo.setState(2);
					attachedTo.holder = this;
				}

				break;
			// The throw lets the held object go as its animation ends: it flies off in the facing
			// direction (state 3, updateThrown) and the hands are free again.
			case 15:
				if (animDone)
				{
					if (attachedTo != null)
					{
						attachedTo.facing = facing;
						attachedTo.flightSpeedX = GameConstants.PROJECTILE_SPEED * (facing == 1 ? 1 : -1);
						attachedTo.verticalSpeed = GameConstants.KNOCKBACK_UP;
						attachedTo.setState(3);
						attachedTo = null;
					}

					enterPlayerState(0);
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
					enterPlayerState(22);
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
					enterPlayerState(0);
				}

				break;
			// The x position is pinned to screen columns 15 to 113 through the camera offsets 3840
			// (15 << 8) and 28928 (113 << 8). During frames 0 to 3 the actor drifts one unit
			// against its facing.
			case 35:
				// Scale in 'grow' animation case. It then drops into transform, 36, state.
				updateScreenPos();
				if (baseX <= 0)
				{
					posX = GameScreen.camera.posX + 3840;
				}
				else if (baseX > 128)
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
				enterPlayerState(36);
				break;
			case 36:
				updateScreenPos();
				if (baseX <= 0)
				{
					posX = GameScreen.camera.posX + 3840;
				}
				else if (baseX > 128)
				{
					posX = GameScreen.camera.posX + 28928;
				}

				if (animDone)
				{
					enterPlayerState(0);
					transformCooldown = 750;
				}

				break;
			case 59:
				// An attack key during state 59 moves through state 0 into state 103.
				if (GameUtil.wasKeyPressed(5) || GameUtil.wasKeyPressed(11))
				{
					enterPlayerState(0);
					enterPlayerState(103);
				}

				if (!animDone && (sprite.sequence == 148 || sprite.sequence == 149))
				{
					break;
				}

				enterPlayerState(0);
				break;
			// Falling state. Without graceTimer left (the 3 s after a respawn), x is pinned to screen columns 15 to 113, and
			// if clampToBounds reports a change, the rest of the handling is skipped for this
			// frame.
			case 60:
				updateScreenPos();
				if (graceTimer <= 0)
				{
					if (baseX <= 15)
					{
						posX = GameScreen.camera.posX + 3840;
					}
					else if (baseX > 113)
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

						enterPlayerState(62);
						lockedTarget = null;
					}
					else if (!controlsLocked && !airLocked && (GameUtil.wasKeyPressed(11) || GameUtil.wasKeyPressed(5)) && height > 1280 + groundLevel)
					{
						if (canAirAttack)
						{
							canAirAttack = false;
							enterPlayerState(71);
							verticalSpeed = GameConstants.JUMP_SPEED >> 1;
						}

						break;
					}

					// If on the ground...
					if (height <= groundLevel)
					{
						attacking = false;
						canAct = true;
						canDoubleJump = true;
						if (sprite.sequence != 96 && sprite.sequence != 96 + facing)
						{
							enterPlayerState(0);
							break;
						}

						enterPlayerState(61);
					}
				}

				break;
			case 61:
				moveX = 0;
				if (animDone)
				{
					enterPlayerState(0);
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
						enterPlayerState(60);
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
						enterPlayerState(67);
						break;
					}

					if (inputDir == 3)
					{
						updateThreat();
						enterPlayerState(69);
						break;
					}

					if (inputDir == 4)
					{
						updateThreat();
						enterPlayerState(70);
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
							enterPlayerState(33);
							break;
						}

						enterPlayerState(63);
						break;
					}

					updateThreat();
					enterPlayerState(0);
				}

				break;
			// The dash only moves during animation frames 3 to 5, at the speed stored for the
			// current dashLevel.
			case 69:
				if (sprite.frame >= 3 && sprite.frame < 6)
				{
					moveX = GameConstants.dashSpeeds[dashLevel][0] * (facing == 1 ? 1 : -1);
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
					enterPlayerState(0);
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
					enterPlayerState(0);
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
							enterPlayerState(60);
						}
						else
						{
							verticalSpeed = GameConstants.JUMP_SPEED >> 1;
							enterPlayerState(state + 1);
						}
					}
					else
					{
						enterPlayerState(60);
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
						// Phase 0 places the pivot in webAnchor, 15360 units (60 px) ahead of
						// GameScreen.playerEntity and 66560 units (260 px) above it. It then stores the radius
						// in pixels and the starting angle, which is later converted by fullTurn /
						// 360.
						webAnchor.posX = GameScreen.playerEntity.posX + 15360 * (facing == 1 ? 1 : -1);
						webAnchor.posY = GameScreen.playerEntity.posY;
						webAnchor.type = -5;
						webAnchor.height = GameScreen.playerEntity.height + 66560;
						swingRadius = approxDistance(posX, height, webAnchor.posX, webAnchor.height) >> 8;
						swingAngle = -360 * GameUtil.angleOf(posX - webAnchor.posX, webAnchor.height - height) >> 8;
						swingPhase = 2;
						webAnchor.updateScreenPos();
						break;
					case 2:
					{
						webAnchor.updateScreenPos();
						// The angle grows by (9984 * frameMs >> 10 plus swingAccel) >> 8 per frame
						// in the facing direction, and swingAccel itself grows every frame, so the
						// swing speeds up. The sine is taken as the cosine of quarterTurn minus
						// the angle.
						int step = 9984 * GameUtil.frameTime >> 10;
						swingAngle += (step + swingAccel >> 8) * (facing == 1 ? 1 : -1);
						swingAccel += 512 * GameUtil.frameTime >> 10;
						swingPrevX = posX;
						posX = webAnchor.posX + swingRadius * GameUtil.cos(swingAngle * GameUtil.fullAngle / 360);
						height = webAnchor.height + swingRadius * GameUtil.cos(GameUtil.quarterAngle - swingAngle * GameUtil.fullAngle / 360);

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

						updateScreenPos();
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
					enterPlayerState(86);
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
						posX += GameUtil.cos(attackAngle) << 4;
						posY += GameUtil.cos(GameUtil.quarterAngle - attackAngle) << 4;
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
					enterPlayerState(0);
					break;
				}

				enterPlayerState(87);
				break;
			}
			case 87:
				if (animDone)
				{
					enterPlayerState(60);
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
					updateScreenPos();
					if (baseX <= 15)
					{
						posX = GameScreen.camera.posX + 3840;
					}
					else if (baseX > 113)
					{
						posX = GameScreen.camera.posX + 28928;
					}

					if (!canMoveTo(posX, posY, false))
					{
						posX = oldX;
						posY = oldZ;
					}
				}

				if (sprite.frame < 2)
				{
					verticalSpeed = 0;
				}
				else
				{
					verticalSpeed = moveY;
				}

				// High above the ground the animation is held at frame 3. Within 1280 units of the
				// ground the actor switches to falling.
				if (sprite.frame > 3 && height > 1280 + groundLevel)
				{
					sprite.seek(3);
					break;
				}

				if (height <= 1280 + groundLevel)
				{
					enterPlayerState(60);
				}

				break;
			}
			case 89:
				tryAttack(true);
				updateScreenPos();
				// Leaving the screen on either side sets the facing and puts x at column
				// frameData[1][12], or 128 px further for the right side, then enters state 92. (v
				// + 128) << 8 binds as written, since + comes before <<.
				if (baseX < 0)
				{
					facing = 0;
					posX = TileAnimator.layerState[1][12] << 8;
					enterPlayerState(92);
					break;
				}

				if (baseX > 128)
				{
					facing = 1;
					posX = TileAnimator.layerState[1][12] + 128 << 8;
					enterPlayerState(92);
					break;
				}

				if (animDone)
				{
					enterPlayerState(60);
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
					attacking = true;
					canDoubleJump = false;
					verticalSpeed = 0;
					updateTargetVector();
					enterPlayerState(86);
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
				updateSpecialAttack();
				break;
			case 99:
			{
				// Climbing.
				int blocked = 0;
				// On a hidden platform below CLIMB_LOCK_HEIGHT, climbing down and leaving the
				// climb are blocked, but climbing up still works.
				if (currentGround != null && currentGround.hidden && height < GameConstants.CLIMB_LOCK_HEIGHT)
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
									enterPlayerState(92);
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
								enterPlayerState(0);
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
							enterPlayerState(0);
						}
					}

					GameScreen.playSound(35, false);
				}

				// Above maxHeight the actor either leaves onto the platform with PUSH_SPEED into
				// state 100, or stays pinned at maxHeight when no platform is set. Platform type
				// 218 in the seventh listed level also sets specialClimb.
				if (height > maxHeight)
				{
					if (currentGround != null)
					{
						verticalSpeed = GameConstants.PUSH_SPEED;
						if (currentGround.typeId == 218 && GameScreen.currentLevel == GameScreen.levelIds[7])
						{
							specialClimb = true;
						}

						enterPlayerState(100);
						break;
					}

					sprite.start(126 + facing, -1);
					height = maxHeight;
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
					enterPlayerState(2);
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
				if (GameScreen.isActionDown(directionKeys[0]))
				{
					moveY = GameConstants.WALK_SPEED;
				}

				if (GameScreen.isActionDown(directionKeys[1]))
				{
					moveY = -GameConstants.WALK_SPEED;
				}

				if (GameScreen.isActionDown(directionKeys[2]))
				{
					// Horizontal speed is WALK_SPEED >> 8 because moveX is scaled back by << 8
					// when applied. Height is changed directly by moveY, so both axes move at
					// about WALK_SPEED.
					moveX = -(GameConstants.WALK_SPEED >> 8);
				}

				if (GameScreen.isActionDown(directionKeys[3]))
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
					enterPlayerState(0);
					posY += 2560;
					height = 0;
					GameScreen.playerRaised = false;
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
				if (canMoveTo(posX, posY - height, false) && (baseX >= 35 || moveX >= 0) && (baseX <= 93 || moveX <= 0))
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
				// outside a battle zone). Inside one, the zone's own cinematic runs if it meets the
				// same test, and the zone closes as it does when its enemies are beaten, so the
				// next pass runs the first one's.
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

					if (zone != null)
					{
						zone.unlink();
						GameScreen.battleZone = null;
						GameScreen.battlezoneId = -1;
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

					enterPlayerState(0);
					shockwaveFired = 0;
				}

				break;
			default:
				if (deathPending)
				{
					enterPlayerState(2);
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
				// state 11, 14 and 19 while carrying, and 0 and 1 for everything else.
				if (state != 22 && state != 23)
				{
					if (state != 80 && state != 82)
					{
						if (state == 11)
						{
							steer(0, 11);
						}
						else if (state == 14 || state == 19)
						{
							steer(14, 19);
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
		updateScreenPos();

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
				if (graceTimer > 0 && GameScreen.isBonusLevel())
				{
					verticalSpeed = 0;
				}

				verticalSpeed -= ((GameScreen.isBonusLevel() ? GameConstants.BONUS_GRAVITY : GameConstants.GRAVITY) << 4) * GameUtil.frameTime >> 10;
			}
		}

		// Reaching the floor on a hidden platform in play mode kills the actor. In encounters it
		// instead falls through in state 106, which is set directly without enterPlayerState. With
		// lives left GameScreen.playerEntity enters state 2. Otherwise the game-over stage starts.
		if (height <= groundLevel && isInPlayMode() && currentGround != null && currentGround.hidden && state != 106 && state != 2)
		{
			new StringBuffer().append("Fell on ").append(currentGround.typeId).append(" and died");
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
				GameScreen.playerEntity.enterPlayerState(2);
				cutsceneRespawn = false;
				return;
			}

			GameScreen.playSound(2, false);
			dead = true;
			GameScreen.targetState = 14;
			GameScreen.playMode = 3;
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
    /**
     * 1 means the actor faces positive X and 0 negative X: a dash in steer sets velX to +2000 or
     * -2000 from this value, and direction 3 sets it to 1.
     */
    /**
     * Shared instance, created when the class loads.
     */
    /**
     * Per-actor parameter slots read by index; for example [24] names a layer-4 actor holding grab
     * chances, [21] and [0] name a battle zone, and [29] == 1 makes a living type-6 actor
     * unhittable.
     */
    private static boolean canDodge = true;
    private static boolean enraged = false;
    /**
     * Heads of singly linked lists joined through next; index 1 is walked for attack targets and
     * obstacles, and index 3 holds the battle zones.
     */
    private static boolean hitMarker;
    private static boolean deathFlag;
    /**
     * Set to 2000 on each hit counted by updateThreat.
     */
    private static boolean attacking;
    /**
     * State queued for the end of steer; -1 means none, and steer resets it to -1 every call, so a
     * queued value lasts one update.
     */
    /**
     * Used by steer as the main movement direction index into dirX and dirY.
     */
    private static int previousDirection;
    /**
     * Used by steer as the secondary direction index, or -1 when there is none.
     */
    /**
     * -1 means nothing pending; otherwise steer passes it to setMoveDirection once and resets it.
     */
    private static Actor grappleTarget;
    static boolean boss;
    /**
     * Set to 500 whenever tryAttack tests a non-empty touch box.
     */
    private static int attackDelay;
    private int chargeTime;
    private int hitStunState;
    /**
     * Per-direction unit steps indexed 0 to 3; 0/1 and 2/3 are opposite pairs (index ^ 1), and
     * index ^ 2 gives a perpendicular direction.
     */
    private int mainDir;
    private int sideDir;
    int stunTimer;
    private boolean aiTickParity = false;

    /**
     * A pressed direction equal to bulletCount goes to mainDir; any other goes to sideDir, so with
     * several keys the last non-matching one wins.
     */
    private void recordDirection(int n) {
        if (n == bulletCount) {
            this.mainDir = n;
        } else {
            sideDir = n;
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
                hitStunTime = 0;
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
            if (status == 0 && hitStunTime > 0) {
                status = 1;
                hitStunState = 32;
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
                                target.enterEnemyState(71);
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
                                    target.setStateWithTimer(hitStunState, hitStunTime);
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
            attackConnected = true;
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
        mainDir = -1;
        sideDir = -1;
        for (int i = 0; i < 4; ++i) {
            if (GameScreen.isActionDown(directionKeys[i])) {
                recordDirection(i);
            }
        }
        // diagonal keys
        if (GameScreen.isActionDown(2)) {
            recordDirection(0);
            recordDirection(2);
        } else if (GameScreen.isActionDown(8)) {
            recordDirection(0);
            recordDirection(3);
        } else if (GameScreen.isActionDown(128)) {
            recordDirection(1);
            recordDirection(2);
        } else if (GameScreen.isActionDown(512)) {
            recordDirection(1);
            recordDirection(3);
        }
        int previousMain = bulletCount;
        // With no main direction, a lone secondary direction clears fireCooldown and becomes the
        // applied direction; staying idle passes idleState.
        if (mainDir == -1) {
            if (sideDir == -1) {
                queueState(idleState);
            } else {
                fireCooldown = -1;
                if (state == idleState) {
                    applyState(sideDir, idleState);
                } else {
                    applyState(sideDir, moveState);
                }
            }
        } else {
            // Opposite main and secondary directions cancel, leaving only the main one.
            if (sideDir == (mainDir ^ 1)) {
                sideDir = -1;
            }
            // The secondary direction is kept in fireCooldown; horizontal directions 2 and 3 also
            // set facing.
            if ((fireCooldown = sideDir) == 2) {
                facing = 0;
            }
            if (fireCooldown == 3) {
                facing = 1;
            }
            applyState(mainDir, moveState);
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
                enterPlayerState(60);
            }
            if (GameUtil.wasKeyPressed(6)) {
                velX = 2000 * (facing == 1 ? 1 : -1);
                enterPlayerState(5);
            }
            if (!GameUtil.wasKeyPressed(5) && !GameUtil.wasKeyPressed(11)) {
                // The move needs aggression of at least 1000; in the air it becomes state 5
                // instead of 98.
                if (GameUtil.wasKeyPressed(16) && aggression >= 1000 && !enraged) {
                    if (height > groundLevel) {
                        setState(5);
                    } else {
                        enterPlayerState(98);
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
                enterPlayerState(110);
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
                enterPlayerState(19);
            }
            if (state == 80) {
                if (velX > 0) {
                    facing = 1;
                } else if (velX < 0) {
                    facing = 0;
                }
                enterPlayerState(80);
            }
            if (state == 11) {
                if (velX > 0) {
                    facing = 1;
                } else if (velX < 0) {
                    facing = 0;
                }
                enterPlayerState(11);
            }
            if (state == 1) {
                if (velX > 0) {
                    facing = 1;
                } else if (velX < 0) {
                    facing = 0;
                }
                enterPlayerState(1);
            }
        }
        if (chargeLevel != -1) {
            setMoveDirection(chargeLevel);
        }
        // The state queued during this update overrides the move; a queued 0 while moving in state
        // 11 becomes 59, or 103 while a pickup key is held.
        if (deferredState == -1) {
            enterPlayerState(idleState);
        } else if (moveState == 11 && deferredState == 0) {
            if (!GameUtil.wasKeyPressed(5) && !GameUtil.wasKeyPressed(11)) {
                enterPlayerState(59);
            } else {
                enterPlayerState(103);
            }
        } else {
            enterPlayerState(deferredState);
        }
        deferredState = -1;
        chargeLevel = -1;
    }

    /**
     * Aims 30720 ahead in the facing direction at the same depth; attackHorizontalSteps is that distance
     * divided by 4096, e.g. 30720 gives 7, and attackMoveSteps counts 4096-unit steps above
     * groundLevel. Returns true when a battle zone is active outside an encounter stage.
     */
    private boolean updateTargetVector() {
        grappleTarget = null;
        int aimX;
        int aimY;
        if (grappleTarget == null) {
            aimX = posX + (facing == 1 ? 1 : -1) * 30720;
            aimY = posY;
        } else {
            aimX = grappleTarget.posX;
            aimY = grappleTarget.posY;
        }
        int dx = aimX - posX;
        int dy = aimY - posY;
        attackAngle = GameUtil.angleOf(dx, dy);
        attackHorizontalSteps = (attackDistance = GameUtil.integerSqrt(dx * dx + dy * dy)) / 4096;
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
        int key = GameUtil.getKeyPressed();
        int oldState = state;
        boolean bl = true;
        switch (key) {
            case 1: 
            case 8: {
                // The attack for keys 1 and 8 is blocked while swingCooldown is positive and sets
                // deathFlag, which the keys 2 and 14 attack then requires.
                if (swingCooldown > 0) break;
                attacking = false;
                deathFlag = true;
                enterPlayerState(84);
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
                enterPlayerState(88);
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
                        enterPlayerState(89);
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
                    enterPlayerState(86);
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
                        enterPlayerState(89);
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
                    enterPlayerState(86);
                }
                break;
            }
            default:
                break;
        }
        // A new state clears the dragged target; an unchanged one lets the first held direction
        // nudge the actor 1280 in X instead, undone if blocked.
        if (this.state == oldState) {
            bl = false;
        } else {
            currentTarget = null;
        }
        if (!bl) {
            int startX = posX;
            int startY = posY;
            for (int i = 0; i < 4; ++i) {
                if (!GameScreen.isActionDown(directionKeys[i])) continue;
                posX += 5 * dirX[i] << 8;
                break;
            }
            if (!canMoveTo(posX, posY, false)) {
                posX = startX;
                posY = startY;
            }
        }
        return bl;
    }

    /**
     * Activates only the first zone in actorLists[3] whose bounds strictly contain the actor; on
     * encounter stages height is subtracted from posY first.
     */
    private void checkBattlezones() {
        Actor zoneEntry = actorLists[3];
        while (zoneEntry != null) {
            if (posX <= zoneEntry.bounds[0] || posX >= zoneEntry.bounds[2] || posY - (GameScreen.isBonusLevel() ? height : 0) <= zoneEntry.bounds[1] || posY - (GameScreen.isBonusLevel() ? height : 0) >= zoneEntry.bounds[3]) {
                zoneEntry = zoneEntry.next;
                continue;
            }
            GameScreen.lastBattleZone = GameScreen.battlezoneId = zoneEntry.typeId;
            GameScreen.battleZone = findInLayer(GameScreen.battlezoneId, 3);
            new StringBuffer().append("Activating battlezone: ").append(zoneEntry.typeId);
            if (zoneEntry.params[3] != 0) {
                zoneMaxY = zoneEntry.params[3];
            } else {
                zoneMaxY = 0;
            }
            if (zoneEntry.params[2] != 0) {
                zoneMinY = zoneEntry.params[2];
            } else {
                zoneMinY = 0;
            }
            // The left edge moves out by ZONE_MARGIN and becomes the camera's lower X limit; the
            // player is then clamped to 3840 inside the right edge.
            zoneEntry.bounds[0] -= GameConstants.ZONE_MARGIN;
            GameScreen.leftLimit = zoneEntry.bounds[0];
            GameScreen.rightBound = zoneEntry.bounds[2];
            if (GameScreen.playerEntity.posX > GameScreen.rightBound - 3840) {
                GameScreen.playerEntity.posX = GameScreen.rightBound - 3840;
            }
            break;
        }
        // Runs whenever a zone is active, even if none matched in this call: living type-6 members
        // are shown and reset to state 0 with waitTimer 5, and type 8 and 31 members are revived
        // and shown.
        if (GameScreen.battlezoneId != -1) {
            zoneEntry = actorLists[1];
            while (zoneEntry != null) {
                if (zoneEntry.type == 6 || zoneEntry.type == 8 || zoneEntry.type == 31) {
                    if (zoneEntry.type == 6) {
                        if (zoneEntry.health <= 0) {
                            zoneEntry = zoneEntry.next;
                            continue;
                        }
                        if (zoneEntry.params[21] == GameScreen.battlezoneId) {
                            zoneEntry.hidden = false;
                            zoneEntry.setState(0);
                            zoneEntry.waitTimer = 5;
                        }
                    } else if (zoneEntry.type == 8) {
                        if (zoneEntry.params[0] == GameScreen.battlezoneId) {
                            zoneEntry.dead = false;
                            zoneEntry.hidden = false;
                        }
                    } else if (zoneEntry.params[0] == GameScreen.battlezoneId) {
                        zoneEntry.dead = false;
                        zoneEntry.hidden = false;
                    }
                }
                zoneEntry = zoneEntry.next;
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
        attackConnected = true;
        updateThreat();
    }

    /**
     * attackConnected is not cleared here, so every call while it stays set counts another hit. The
     * bonuses stack: with comboCount at 9, aggression gains 3 + 5 + 6 + 7 = 21.
     */
    private static void updateThreat() {
        if (attackConnected) {
            ++comboCount;
            comboFrame = 0;
            comboTimer = 2000;
        }
        if (GameScreen.rageRank >= 30) {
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
        if (GameScreen.rageRank < 30) {
            aggression = 0;
        }
        // The cap grows with GameScreen.rageRank: 1000 below 60, 2000 below 90, otherwise 3000.
        if (aggression > 1000 && GameScreen.rageRank < 60) {
            aggression = 1000;
        } else if (aggression > 2000 && GameScreen.rageRank < 90) {
            aggression = 2000;
        } else if (aggression > 3000) {
            aggression = 3000;
        }
    }
/** Game actor with position, state machine and animation. */
   /**
    * Only 0 and 1 are used; updateAngle maps 0 to a step of -1 along x and 1 to +1, and
    * hasNearbyEnemy treats 0 as looking toward lower posX.
    */
   /**
    * Link to the following actor in the same list; every scan walks these links from an actorLists
    * head until it reaches null.
    */
   /**
    * The static block creates this scratch actor once, so updateAngle can always use it as a point
    * holder without a null check.
    */
   static {
      webAnchor = new Actor();
   }
   /**
    * Slots used in this class: 0 holds the zone id for type 8 actors, 21 the zone id for type 6
    * actors, 3 the move mode, 8 a phase counter, 2 and 4 health-percent thresholds, 18 a hit count
    * and 26 a patrol speed.
    */


   int animIndex = 0;


   //Enemy spritesheet frames
   //Player spritesheet frames


   /**
    * Seven list heads; all enemy scans here start from index 1.
    */

   private static boolean hudDirty;
   private static boolean stageLocked;
   static int killTally;
   private static int driftSpeed;
   static boolean alerted;
   private static Actor bossRef;
   private static int airKills;
   static int zoneClearTime;
   private static int aggressionFloor;
   private static int maxJumps;
   private static int aimDistance;
   private static int angleStep;
   private static Actor lastHitTarget;
   private int entranceMode;
   private int deathAnimTimer;
   private boolean fleeing;
   private int auxSpeedX;
   private int auxSpeedY;
   /**
    * Holds the attackId of the last hit taken, so applyDamage can tell whether a second hit comes
    * from the same attack.
    */
   private Actor owner2 = null;
   private static int goblinHitTimes;

   /**
    * Puts webAnchor 84 units to the side this actor faces, at posY -10240, with the shift by 8
    * matching the positions' fixed-point scale. aimDistance then gets the whole-unit distance to that
    * point, and aimDegrees gets GameUtil.angleOf scaled by -360 and shifted right by 8. angleStep
    * becomes maxJumps scaled by 256 and signed by facing, and attackLocked flips on every call.
    */
   public final void updateAngle() {
       int i = 1;
       if (facing == 0) i = -1;
       webAnchor.posX = posX + (i * 84 << 8);
       angleStep *= i;
       webAnchor.posY = -10240;
       aimDistance = approxDistance(posX, posY, webAnchor.posX, webAnchor.posY) >> 8;
       aimDegrees = (-360 * GameUtil.angleOf(
               posX - webAnchor.posX,
               webAnchor.posY - posY)) >> 8;

       angleStep = (maxJumps << 8) * i;
       attackLocked = !attackLocked;
   }

   void clearHits() {
       velX = 0;
       velY = 0;
       moveX = 0;
       moveY = 0;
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
   private void respawnPlayer() {
       flying = false;
       lives--;

       // The division is integer division, so health rises in steps every 30 ranks: rank 65 gives
       // 65 / 30 = 2 and health 120 + 120 = 240.
       health = 120 + 60 * (GameScreen.healthRank / 30);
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
           enterPlayerState(101);
           cutsceneRespawn = false;
       } else {
           if (GameScreen.inCinematic) height = 102400;
           else height = 61440;
           enterPlayerState(60);
       }

       // After a respawn outside a cutscene, the last attacker becomes the chase target and its
       // typeId seeds the delay.
       if (respawnGround != null && !GameScreen.inCinematic) {
           currentGround = respawnGround;
           groundId = respawnGround.typeId;
       }

       graceTimer = 3000;

       GameScreen.alertShown = false;
       GameScreen.alertTimer = 0;
       GameScreen.arrowShown = false;
       GameScreen.arrowTimer = 0;
   }

   /**
    * Runs while this actor's animation is neither 168 nor 169, and from the end of the wind-up
    * (168 or 169) when enemiesInPlay finds enemies for spawnPoints. aggression drains by the frame
    * time, and each finished animation places the actor beside a spawn point, strikes it and plays
    * a paired animation on both actors. When aggression falls to aggressionFloor, the actor is
    * pulled back near the camera and returns to state 0. If animation 168 or 169 finishes with no
    * enemy in play instead, enraged is set, and applyDamage then doubles later damage.
    */
   private void updateSpecialAttack() {
       TileAnimator sprite;
       if ((sprite = this.sprite).sequence != 168 && sprite.sequence != 169
               || sprite.isFinished() && (GameScreen.spawnPoints = enemiesInPlay()) != null) {

          new StringBuffer().append("Anim = ").append(sprite.sequence);
          aggression -= GameUtil.frameTime;

       zoneClearTime = 0;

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
           // two ids: enemyCount 3 with facing 1 gives 55. Each pair is an attack's of enterPlayerState
           // (65, 69, 64, 67, 104, 68, 66), and the strike has that attack's damage, its combo row.
           switch (enemyCount % 7) {
               case 0:
                   nextAnim = 13 + facing;
                   damage = GameConstants.comboAttacks[2][4];
                   break;
               case 1:
                   nextAnim = 58 + facing;
                   damage = GameConstants.comboAttacks[14][4];
                   break;
               case 2:
                   nextAnim = 11 + facing;
                   damage = GameConstants.comboAttacks[1][4];
                   break;
               case 3:
                   nextAnim = 54 + facing;
                   damage = GameConstants.comboAttacks[12][4];
                   break;
               case 4:
                   nextAnim = 154 + facing;
                   damage = GameConstants.comboAttacks[29][4];
                   break;
               case 5:
                   nextAnim = 56 + facing;
                   damage = GameConstants.comboAttacks[13][4];
                   break;
               case 6:
                   nextAnim = 62 + facing;
                   damage = GameConstants.comboAttacks[16][4];
                   break;
               default:
                   break;
           }
           other.applyDamage(damage, 55);

           // The count is raised after the choice, so the next finished animation uses the next
           // case of the cycle.
           enemyCount++;
           this.sprite.start(nextAnim, 1);
           GameScreen.playSound(16, false);

       }

       // aggression is clamped so that it never stays below aggressionFloor.
       if (aggression <= aggressionFloor) {
           aggression = aggressionFloor;
           updateScreenPos();
           // baseX comes from updateScreenPos; an actor at 15 or less is moved near the camera's left
           // edge, one above 113 near the right edge, and anything between keeps its x.
           if (baseX <= 15) {
               posX = GameScreen.camera.posX + 3840;
           } else if (baseX > 113) {
               posX = GameScreen.camera.posX + 28928;
           }
           boss = false;
           enterPlayerState(0);
       }
       } else if (this.sprite.isFinished()) {
           enraged = true;
           enterPlayerState(0);
           return;
       }
   }

   /**
    * The enemies in play for the flurry of updateSpecialAttack, which takes spawnPoints[enemyCount % 7]
    * in turn: the living, shown type 6, 27, 31 and 32 actors on screen (at most seven), repeated
    * to fill the seven slots; null when there is none.
    */
   private static Actor[] enemiesInPlay() {
       Actor[] found = new Actor[7];
       int n = 0;
       for (Actor a = actorLists[1]; a != null && n < 7; a = a.next) {
           if ((a.type == 6 || a.type == 27 || a.type == 31 || a.type == 32) && !a.dead && !a.hidden && a.health > 0 && a.isOnScreen()) {
               found[n++] = a;
           }
       }
       if (n == 0) {
           return null;
       }
       for (int i = n; i < 7; i++) {
           found[i] = found[i - n];
       }
       return found;
   }

   /**
    * Runs outside cutscenes and on any level except levelIds[9]. Any living, visible type 6 actor
    * inside the zone bounds whose params[21] matches the current battle zone resets the timer and
    * ends the check. Otherwise the frame time accumulates, and after more than 1000 the zone's
    * type 6 and type 8 actors are retired by setting their type to -1. The trigger's event is then
    * fired, the trigger is unlinked and the zone id returns to -1.
    */
   private static void closeEmptyZone() {
       if (!GameScreen.inCinematic && GameScreen.currentLevel != GameScreen.levelIds[9]) {
           Actor cur = actorLists[1];
           while (cur != null) {
               if (cur != null && cur.type == 6 && !cur.dead && !cur.hidden) {
                   if (cur.posX >= GameScreen.leftLimit && cur.posX <= GameScreen.rightBound) {
                       if (cur.params[21] == GameScreen.battlezoneId) {
                           zoneClearTime = 0;
                           return;
                       }
                   }
               }
               cur = cur.next;
           }

           zoneClearTime += GameUtil.frameTime;
           //Player has stayed away from the battle zone too long
           if (zoneClearTime > 1000) {
               Actor zoneActor;
               if ((zoneActor = GameScreen.battleZone) != null) {
                   Actor enemy = actorLists[1];
                   while (enemy != null) {
                       // Type 6 actors carry their zone id in params[21] and type 8 actors in
                       // params[0], so each kind is matched through its own slot.
                       if (enemy != null && (enemy.type == 6 || enemy.type == 8) && !enemy.dead && !enemy.hidden) {
                           if (enemy.type == 6) {
                               if (enemy.params[21] == GameScreen.battlezoneId) {
                                   enemy.type = -1;
                               }
                           }
                           else {
                               if (enemy.params[0] == GameScreen.battlezoneId) {
                                   enemy.type = -1;
                               }
                           }
                       }
                       enemy = enemy.next;
                   }
                   // Both -1 and 0xFFFF in params[0] suppress the event.
                   if (zoneActor.params[0] != -1 && zoneActor.params[0] != 0xFFFF) {
                       GameScreen.runCommand(100, zoneActor.params[1], zoneActor.params[0], -1, -1);
                   }
                   zoneActor.unlink();
                   // cinemaReady (the go hint) ends up false only on level 1.
                   if (GameScreen.currentLevel == 1) GameScreen.cinemaReady = false;
                   else GameScreen.cinemaReady = true;
               }
               // The timer and zone are reset even when no trigger exists, so the scan starts
               // fresh next time.
               zoneClearTime = 0;
               GameScreen.battleZone = null;
               GameScreen.battlezoneId = -1;
           }
       }
   }

   /**
    * Returns false and snaps back to the last position, with state 5, when findTriggerArea fails.
    * Otherwise it checks the zone edges: a scrolling zone tests posX against zoneLeft, or baseX
    * above 127, and a fixed zone tests baseX below 5, or posX against zoneRight. During a battle a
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

       if ((GameScreen.followsLeft && posX < GameScreen.leftLimit) || (
               !GameScreen.followsLeft && baseX < 5) || (
                GameScreen.battlezoneId != -1 && posX < (GameScreen.leftLimit + 256))) {
           // Left entry lands 3 units right of the column in levelData[1][12]; if that column is
           // 10, posX becomes 2560 + 768 = 3328.
           posX = (TileAnimator.layerState[1][12] << 8) + 768;
           facing = 0;
           enterPlayerState(92);
           return true;
       } else if ((GameScreen.followsLeft && (baseX > 127 || (GameScreen.battlezoneId != -1 &&
                posX > GameScreen.rightBound - 256))) || (
                !GameScreen.followsLeft && posX > GameScreen.rightBound - 256)) {
           facing = 1;
           // Right entry is 128 columns further, less one unit; with a column of 10 that is 138 *
           // 256 - 256 = 35072.
           posX = (TileAnimator.layerState[1][12] + 128 << 8) - 0x0100;
           enterPlayerState(92);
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
               enterPlayerState(108);
           } else enterPlayerState(63);
       } else enterPlayerState(63);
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
       // Arms a slowdown of 5 on frame 4 of the animation, but only if none is already running.
       if ((sprite = this.sprite).frame == 4
               && slowdown == 0) {
           slowdown = 5;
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
                enterPlayerState(0);
           } else if (inputDir != 0) {
               if (inputDir == 1) {
                   updateThreat();
                   enterPlayerState(67);
               } else if (inputDir == 2) {
                   updateThreat();
                   enterPlayerState(68);
               } else if (inputDir == 3) {
                   updateThreat();
                   enterPlayerState(69);
               } else if (inputDir == 4) {
                   updateThreat();
                   enterPlayerState(70);
               } else if (comboQueued) {
                   comboQueued = false;
                   updateThreat();
                   // With no enemy close, the attack turns into state 33 and lowers stamina by 5;
                   // otherwise the combo advances.
                   if (!hasNearbyEnemy()) {
                       stamina -= 5;
                       enterPlayerState(33);
                   } else {
              //Advance the attack combo
              switch (state) {
                  // The combo cycles 63 or 108, then 64, 65, 104 and back to 63, and any other
                  // state leaves it unchanged.
                  case 63:
                  case 108:
                      enterPlayerState(64);
                      break;

                  case 64:
                      enterPlayerState(65);
                      break;

                  case 65:
                      enterPlayerState(104);
                      break;

                  case 104:
                      enterPlayerState(63);
                      break;

                  default:
                      break;
              }
                   }
               } else {
                   updateThreat();
                   enterPlayerState(0);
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
               enemy.updateScreenPos();

               pushPlayer: {
               // The push runs only while updateScreenPos leaves baseX between 0 and 128; pushDist is
               // in whole units, and driftSpeed gets ±10 pointing away from the enemy in the
               // listed states.
               if (enemy.baseX >= 0 && enemy.baseX <= 128) {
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
                       player.updateScreenPos();
                   //If player is going off-screen to the left side
                       if (player.baseX <= 0) {
                           //send him to the right side
                           player.posX = GameScreen.camera.posX + (0xF00);
                       //If player is going off-screen to the right side
                       } else if (player.baseX > 128) {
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
           if ((enemy.lastHitId != attackId && enemy.state != 2 && enemy.state != 65 &&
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
           if (enemy.lastHitId != attackId)
               enemy.createEffect(hitEffectKind);

           if (enemy.health <= 0) {
               enemy.setAiState(3);
           } else if (enemy.lastHitId != attackId && enemy.state != 2 && enemy.state != 65 &&
                   enemy.state != 102 && enemy.state != 71 && enemy.state != 87 && enemy.state != 88
                   && enemy.state != 115 && enemy.state != 70 && enemy.state != 57
                   && enemy.state != 67 && enemy.state != 121 && enemy.state != 122
                   && enemy.state != 60 && enemy.state != 83 && enemy.state != 59 && enemy.state != 64
                   || boss)
           {

               // Only light hits, priorState 0, on an actor with no running death timer count
               // toward goblinHitTimes.
               if (enemy.deathAnimTimer <= 0 && priorState == 0)
                   goblinHitTimes++;

              new StringBuffer().append("goblinHitTimes = ").append(goblinHitTimes);
           if (goblinHitTimes <= 1 &&
                   !isHeavyHit(priorState) && !boss) {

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
           enemy.lastHitId = attackId;
           return;
           }

       default:
           // Parsed as (no positive body box and not boss) or dead; a dead actor always returns
           // here, even for boss.
           if (!hasPositiveArea(getBodyBox()) && !boss || dead) {
               return;
           }

           //An actor in states 2, 78 or 32 is hit only once per attack
           if (state != 2 && state != 78 && state != 32 || lastHitId != attackId ||
                   GameScreen.playerEntity.state == 111 || boss) {

               lastHitId = attackId;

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
                       && GameScreen.playerEntity.state == 109) GameScreen.playerEntity.enterPlayerState(0);

               params[18]++;

               health -= damage;

               createEffect(0);

               if (GameScreen.playerEntity.state == 84) {
                   attackConnected = true;
                   updateThreat();
               }

               // Heavy hits on actors whose params[23] is 26 to 28 spawn actor 13 above them when
               // GameUtil.random(0, 2) returns 0. Adding 3 takes animIndex to 3 or more, which
               // closes this branch on later hits.
               if ((params[23] == 26 || params[23] == 27 ||
                       params[23] == 28) && isHeavyHit(priorState) && animIndex < 3 &&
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
                       enterEnemyState(35);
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
                       enterEnemyState(21);
                   }
                   else {
                       if (params[14] != -1) {
                           params[14] = -1;
                       }
                       playAnimOnce = true;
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
                           // Types 88 and 57 use their own animation and take knockbackSpeedX as
                           // knockback, with no wave spawn.
                           fleeing = false;
                           playAnimation(type);
                           auxSpeedX = knockbackSpeedX;
                           auxSpeedY = 0;
                       }

                       verticalSpeed = knockbackSpeed << 8;
                       enterEnemyState(3);
                   }
                   GameScreen.killCount++;

                   // A kill counts as an air kill when the player is above groundLevel at the
                   // time.
                   if (GameScreen.playerEntity.height > groundLevel) {
                       airKills++;
                       new StringBuffer().append("Air killed = ").append(airKills);
                   }
                   new StringBuffer().append("Killed :").append(GameScreen.killCount);
                   GameScreen.checkKillAchievements();
                   createEffect(hitEffectKind);
                   // Returning here keeps the non-fatal reactions below from also running on the
                   // killed actor.
                   return;
               }

                   // Non-fatal reactions depend on height and type: airborne actors enter 35,
                   // types 59 and 86 enter 9, 88 enters 36, and 30 is removed at once.
                   if (height > 0) {
                       enterEnemyState(35);
                   } else if (type != 59 && type != 86) {
                       if (type == 88) {
                           enterEnemyState(36);
                       } else if (type == 30) {
                           enterEnemyState(19);
                           health = 0;
                           unlink();
                       } else {
                           playAnimOnce = true;
                           if (attachedTo != null) {
                               if (type == 55) {
                                    enterEnemyState(78);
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
                                       enterEnemyState(2);
                                       playAnimation(type);
                                   }
                                   stunTimer = 1000;
                               }
                           } else {
                               setStateWithTimer(29, 3000);
                               entranceMode = 0;
                           }
                       }
                   } else {
                       enterEnemyState(9);
                       playAnimOnce = true;
                       playAnimation(type);
                   }
                   createEffect(hitEffectKind);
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

/**
 * Runs a per-frame state machine for enemy actors that sit in singly linked lists, along with the
 * shared static state those enemies read and write. updateAI is the per-update entry point. It
 * first looks up behaviorConfig and timingConfig by the keys in params[23] and params[24]. It then
 * applies speeds scaled by GameUtil.frameTime / 1024 and counts waitTimer down, and once the
 * cooldown runs out in an idle or moving state it calls pickBehavior. pickBehavior rolls a range
 * band into params[20], and chooseMove turns that band plus a weighted roll into a state through
 * enterEnemyState. Because both methods read behaviorConfig.params, they rely on updateAI having filled
 * those caches first. Removal is signalled by setting type to -1 or -2, and static fields such as
 * nearbyCount, chainCount, currentTarget and attacker are shared by every actor.
 */
    /**
     * Facing of the actor, 0 or 1; 1 faces right, toward positive x (the lunge moves +93)
     */

    /**
     * Health and maximum health
     */
    /**
     * Compared against health in updateAI: only a living actor whose health differs from this value
     * runs the check that can move it to state 86.
     */


    /**
     * Scratch counter shared by all actors; pickBehavior resets it to zero and recounts it on
     * every call, so it only holds meaning right after that loop.
     */

    /**
     * Next node in the linked list
     */


    /**
     * pickBehavior tests it against 174 to force the close-range band on one level.
     */

    // Actor state fields
    /**
     * Scans over actorLists[1] skip hidden actors when applying area damage in state 9.
     */

    // Jumping / flying


    static int spawnCounter = 0;

    /**
     * updateAI writes -1 or -2 here to mark the actor for removal; scans treat 6 as a same-kind
     * enemy and 19 as a zone whose bounds gate state 86, and setStateWithTimer acts only on type
     * 6.
     */

    /**
     * Position of the actor
     */

    /**
     * In state 5, values above 108 or below 20 change whether the actor keeps closing in
     * horizontally.
     */
    /**
     * Read by the battle-zone block, where it is compared with the Y position saved at the start
     * of the update.
     */

    /**
     * Indexes used here: 7 hit damage, 9 reload for 15, 10 horizontal margin, 11 spacing, 15
     * update countdown, 20 range band (0 to 2), 23 and 24 lookup keys, 25 combo step, 26 movement
     * speed.
     */
    /**
     * Only bounds[0] and bounds[2] are read, as the left and right X extent of type-19 actors.
     */

    static int activeEnemyCount;
    static boolean[] spawnedFlags = null;


    // Arrays for some actor types

    static boolean bossFight;
    /**
     * While this equals the updating actor, updateAI locks its height to the player's until height
     * drops to groundLevel, then clears it.
     */
    static boolean freezeEnemies;
    private static boolean spawnLocked;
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
    private static Actor lastTarget;
    /**
     * Used as moveAmount while drifting in states 2 and 36.
     */

    /**
     * Read only as a selector in states 73 and 74; only the value 2 does anything there.
     */
    /**
     * State 4 waits until this has counted down to zero or below before the actor is removed.
     */
    /**
     * When set, the dying state moves the actor 48 units per second-scale step in its facing
     * direction.
     */
    /**
     * Added to posY in the final collision-checked move, after a shift by 8 like moveAmount.
     */
    /**
     * Reset to false at the start of every updateAI and set true by state changes that play a
     * landing, hit or death animation.
     */
    /**
     * speedX and speedY are applied before the state switch and have no collision
     * rollback of their own, apart from the battle-zone block.
     */
    /**
     * Zeroed each update before the switch, so a state must set it every update to keep moving;
     * applied at the end with collision rollback.
     */
    /**
     * Set by setStateWithTimer; when waitTimer runs out outside the idle states it is cleared, and
     * animFinished is cancelled for that update.
     */
    /**
     * Shared 6000 timeout for states 2, 9 and 36, so whichever of those states is active reuses
     * the same accumulator.
     */
    private int wanderTimer;
    /**
     * Counted down by GameUtil.frameTime; while it is positive, updateAI does not call pickBehavior.
     */
    /**
     * Found lazily through findInLayer; its params supply the roll weights in pickBehavior and
     * chooseMove, while timingConfig.params[7] supplies the default cooldown.
     */
    private Actor behaviorConfig = null;
    private Actor timingConfig = null;
    /**
     * Counts landed hits; on the third one it resets, and retreatSteps makes the actor retreat.
     */
    /**
     * Counts updates, not time: for 4 calls of updateAI a living actor moves away from the player in
     * state 1.
     */
    private int retreatSteps = 0;
    static boolean allowRespawn;

    // -------------------------------------------------------------------------
    // Enemy ground behaviour
    // -------------------------------------------------------------------------
    private void pickBehavior() {
        // Airborne actors go to state 35, which waits for height to reach 0 before choosing
        // anything.
        if (height > 0) {
            enterEnemyState(35);
            return;
        }

        int cooldownBase = timingConfig.params[7];
        int roll = GameUtil.random(0, 100);
        // Builds cumulative thresholds from three weights; for weights 30, 30 and 20 they are 30,
        // 60 and 80. A roll of 45 picks band 1 with a 5000 cooldown, while a roll of 90 leaves the
        // band unchanged and uses cooldownBase.
        int w0 = behaviorConfig.params[0];
        int w0Plus1 = w0 + behaviorConfig.params[1];
        int w0Plus1Plus2 = w0Plus1 + behaviorConfig.params[2];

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
            enterEnemyState(0);
            waitTimer = 2000;
            return;
        } else {
            if (roll < w0) {
                params[20] = 0;
                waitTimer = 5000;
            } else if (roll < w0Plus1) {
                params[20] = 1;
                waitTimer = 5000;
            } else if (roll < w0Plus1Plus2) {
                params[20] = 2;
                waitTimer = 5000;
            } else {
                waitTimer = cooldownBase;
            }
        }

        if (GameScreen.currentLevel == GameScreen.levelIds[7] && typeId == 174) {
            params[20] = 0;
            waitTimer = 5000;
        }

        // pickBehavior and chooseMove can call each other, so a roll that breaks out of chooseMove
        // leads to another pickBehavior and a fresh roll.
        if (isPlayerInRange()) {
            chooseMove();
        } else {
            enterEnemyState(1);
        }
    }

    private void chooseMove() {
        if (height > 0) {
            enterEnemyState(35);
            return;
        }
        // Non-positive health is raised to 1, so the health < 0 check in state 0 does not fire for
        // this actor afterward.
        if (health <= 0) {
            health = 1;
        }

        int roll = GameUtil.random(0, 100);
        waitTimer = timingConfig.params[7];
        // Each band tests its own cumulative weights from behaviorConfig.params; a roll in an attack
        // slot sets the combo start in params[25] and enters state 5.
        switch (params[20]) {
            case 0: {
                int w0 = 0 + behaviorConfig.params[3];
                if (roll < w0) {
                    params[25] = 0;
                    enterEnemyState(5);
                    return;
                }
                int w1 = w0 + behaviorConfig.params[4];
                if (roll < w1) {
                    params[25] = 3;
                    enterEnemyState(5);
                    return;
                }
                int w2 = w1 + behaviorConfig.params[5];
                if (roll < w2) {
                    params[25] = 7;
                    enterEnemyState(5);
                    return;
                }
                int w3 = w2 + behaviorConfig.params[6];
                // For weights 20, 20, 10, 10, 10 and params[15] of 10, the thresholds are 20, 40,
                // 50, 60 and 70. Rolls from 50 to 69 return with no change, 70 to 79 break to a
                // new pickBehavior, and 80 or more idle in state 0.
                if (roll >= w3) {
                    int w4 = w3 + behaviorConfig.params[7];
                    if (roll >= w4) {
                        if (roll >= w4 + behaviorConfig.params[15]) {
                            enterEnemyState(0);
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
                int w0 = 0 + behaviorConfig.params[10];
                if (roll < w0) {
                    enterEnemyState(5);
                    return;
                }
                int w1 = w0 + behaviorConfig.params[11];
                int w2 = w1 + behaviorConfig.params[12];
                if (roll < w2) {
                    if (params[23] == 26) {
                        enterEnemyState(5);
                        return;
                    }
                    enterEnemyState(5);
                    return;
                }
                if (roll >= w2 + behaviorConfig.params[15]) {
                    enterEnemyState(0);
                    return;
                }
                break;
            }
            case 2: {
                int w0 = 0 + behaviorConfig.params[13];
                if (roll < w0) {
                    enterEnemyState(5);
                    return;
                }
                int w1 = w0 + behaviorConfig.params[14];
                if (roll >= w1) {
                    if (roll >= w1 + behaviorConfig.params[15]) {
                        enterEnemyState(0);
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

    	// While retreatSteps lasts, a living actor moves away from the player each update: when the
    	// player is to its right the speed is negative, so it moves left.
    	if (retreatSteps > 0 && health > 0) {

    		retreatSteps--;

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

            enterEnemyState(1);

    	}
    	else if ((GameScreen.playerEntity.state == 61
                || GameScreen.playerEntity.state == 2
                || GameScreen.playerEntity.state == 35
                || GameScreen.playerEntity.state == 36) && health > 0) {
            waitTimer = 800;
            enterEnemyState(46);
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

    	// Looked up by the params on the first update and cached
        if (behaviorConfig == null) {

            behaviorConfig = Actor.findInLayer(params[23], 4);

        }

        if (timingConfig == null) {

            timingConfig = Actor.findInLayer(params[24], 4);

        }

        aiTickParity = !aiTickParity;
        playAnimOnce = false;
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
        if (waitTimer > 0) {
            waitTimer -= GameUtil.frameTime;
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
                                    waitTimer = 3000;
                                }
                            }
                        }
                    }
                }
            }
        }

        // A hurt, living actor enters state 86 unless a type-19 actor covering the check position
        // is not airborne
        if (state != 86) {
            boolean enterDash = false;
            if (isOnScreen()) {
                if (isInPlayMode()) {
                    if (health != maxHealth && health > 0) {

                    	int checkX;

                    	if (currentGround == null) {

                    		checkX = posX;

                    	}else {

                    		int targetY = currentGround.posY;

                    		// Projects a check column from the vertical distance to currentGround; with a
                    		// scroll direction of 1 and currentGround.posY - posY = 1000, checkX = posX -
                    		// 1000.
                    		checkX = posX - getGroundSlope() * (targetY - posY);

                    	}

                    	// Defaults to entering state 86; only the first type-19 actor whose X
                    	// extent holds checkX is examined, and it blocks the change only if it is
                    	// not airborne.
                    	enterDash = true;
                    	for (Actor blocker = actorLists[1]; blocker != null; blocker = blocker.next) {
                            if (blocker.type != 19) {
                                continue;
                            }
                            if (checkX < blocker.bounds[0] || checkX > blocker.bounds[2]) {
                                continue;
                            }
                            if (!blocker.airborne) {
                                enterDash = false;
                            }
                            break;
                        }

                    }
                }
            }
            if (enterDash) enterEnemyState(86);
        }

        switch (state) {
            case 0:
                // A strict test: health of exactly 0 does not start dying from this state.
                if (health < 0) {
                    playAnimOnce = true;
                    updateBattlezones();
                    enterEnemyState(4);
                }
                if (height > 0) {
                    enterEnemyState(35);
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
                        enterEnemyState(35);
                    } else {
                        enterEnemyState(0);
                        waitTimer = 1000;
                    }
                } else {
                    if (isPlayingIdle()) {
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
                    enterEnemyState(108);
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
                        playAnimOnce = true;
                        playAnimation(61);// plays the death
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
                        enterEnemyState(4);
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
                if (posX + params[10] >= GameScreen.playerEntity.posX && baseX <= 108) {
                    if (posX - params[10] > GameScreen.playerEntity.posX || baseX < 20) {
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
                if (isPlayingIdle() && grounded) {
                    enterEnemyState(6);
                    playAnimOnce = true;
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
                        || waitTimer <= 0
                        || sprite.sequence == 1
                        || sprite.sequence == 2) {
                    waitTimer = 1000;
                    enterEnemyState(1);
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
                            retreatSteps = 4;
                        }
                    }
                }

                // The combo chains 0 to 1 to 2 through state 5 re-approaches, while step 2 or 3
                // ends it. params[15] is reloaded from params[9] to delay the next approach.
                if (animFinished) {
                    switch (params[25]) {
                        case 0:
                            params[25] = 1;
                            enterEnemyState(5);
                            break;
                        case 1:
                            params[25] = 2;
                            enterEnemyState(5);
                            break;
                        case 2:
                        case 3:
                            params[25] = -1;
                            enterEnemyState(0);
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
                for (Actor victim = actorLists[1]; victim != null; victim = victim.next) {
                    if (victim.type != 6
                            || victim == this
                            || victim.dead
                            || victim.hidden) {
                        continue;
                    }
                    if (victim.state == 9
                            || victim.state == 3
                            || victim.state == 4
                            || victim.state == 2
                            || victim.state == 10
                            || victim.state == 124
                            || Math.abs(posY - victim.posY) >= 2560) {
                        continue;
                    }
                    if (rectsOverlap(myBox, victim.getBodyBox())) {
                        victim.applyDamage(10, 59);
                    }
                }
                wanderTimer += GameUtil.frameTime;
                if (animFinished || wanderTimer > 6000) {
                    wanderTimer = 0;
                    enterEnemyState(10);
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
                    playAnimOnce = true;
                    if (health > 0) {
                        enterEnemyState(38);
                        waitTimer = 1000;
                        break;
                    } else {
                        playAnimation(107);
                        enterEnemyState(3);
                    }
                }
                break;

            case 36:
                wanderTimer += GameUtil.frameTime;
                if (animFinished || wanderTimer > 6000) {
                    wanderTimer = 0;
                    enterEnemyState(10);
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
                    enterEnemyState(0);
                }
                break;

            case 38:
                if (animFinished) {
                    playAnimOnce = true;
                    enterEnemyState(0);
                }
                break;

            case 46:
                if (waitTimer <= 0) {
                    pickBehavior();
                }
                break;

            case 73:
                // Only entranceMode 2 acts: the actor runs at double params[26] until it passes the
                // margin from its side of the camera, then switches to state 74.
                switch (entranceMode) {
                    case 2:
                        if (facing == 1) {
                            speedX = params[26] * 200 / 100;
                            if (posX > GameScreen.camera.posX + GameConstants.SCREEN_MARGIN) {
                                enterEnemyState(74);
                            }
                        } else {
                            speedX = -(params[26] * 200 / 100);
                            if (posX < GameScreen.camera.posX + 32768 - GameConstants.SCREEN_MARGIN) {
                                enterEnemyState(74);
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
                    switch (entranceMode) {
                        case 2:
                            enterEnemyState(0);
                            waitTimer = 0;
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

                if (isPlayingIdle()) {
                    enterEnemyState(1);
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
                        enterEnemyState(100);
                    } else {
                        new StringBuffer().append("run to Kicking!").append(GameScreen.playerEntity.posX - posX >> 8);
                        speedX = params[26] * 200 / 100;
                    }
                } else if (posX - GameScreen.playerEntity.posX < 5376) {
                    clearSpeeds();
                    enterEnemyState(100);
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
                            retreatSteps = 4;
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
                waitTimer = 1000;
                enterEnemyState(1);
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
                enterEnemyState(3);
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
        waitTimer = timer;
        enterEnemyState(newState);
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

/**
 * Enemy is one game object whose behaviour depends on its type and state: it can chase the player,
 * act as a battlezone trigger, run a wave spawner, apply a pickup's effect or spawn drop objects.
 * Instances are chained through next, starting at list[1], and methods walk that chain to count
 * live enemies or find matching triggers. Per-object data lives in params, whose slot meanings
 * depend on type; the static fields hold AI state that every instance shares. State changes go
 * through enterEnemyState or setAiState, which set animation and timers first and store the new state
 * last. playAnimation adds one to the animation id when facing is 1, so each animation has a
 * mirrored twin at the next id.
 */
  /**
   * posX, posY and height are in 1/256 pixel units, as the >> 8 and << 8 conversions below show;
   * facing is 0 or 1 and picks the mirrored animation.
   */
  /**
   * anchorX is given the drop kind when spawnEnemy builds a drop object.
   */
  /**
   * Slot meanings depend on type: type 6 uses 21 and 22 as enter and exit ids and 26 as chase
   * speed, type 31 uses 0 and 1, and a wave spawner uses slots 0 to 15.
   */
  
  
  /**
   * Links this object to the next one in its chain; list[1] heads the chain that updateBattlezones
   * and updateWave scan.
   */
  
  
  private
  Actor         prev = null;

  private
  int           speedZ;

  /**
   * completed marks a trigger that has already run, which later scans skip, or a wave spawner that
   * has used up its enemies.
   */
  private
  boolean       animationLocked, playAnimOnce, completed;

  /**
   * Chain heads indexed by layer; spawnEnemy adds drops with insert(enemy, 1), so they join the
   * same chain as the enemies.
   */

  static
  boolean       globalFlag = false, updateFlag, readyFlag, holdFlag, toggleFlag;
  private static
  boolean       drawFlag, lockFlag, skipFlag, waitFlag, resetFlag, inputFlag, doneFlag, pendingFlag;

  static
  int           frameCounter;
  /**
   * Static AI state shared by every instance: pickAttackMode sets attackMode from attackModes, and
   * computeTargetX sets targetX and targetY.
   */

  
  /**
   * Sets per-axis speed toward the player, but only outside a dead zone of 0x0F00 (15 pixels)
   * horizontally and 0x0500 (5 pixels) vertically, using params[26] as speed. Example: posX =
   * player.posX - 0x1000 gives dir 3 and speedX = +params[26].
   */
  private final
  void chasePlayer()
  {
    // dir stays -1 while groundId runs or while the enemy is inside the horizontal dead zone.
    int          dir  = -1;
    if(groundId <= 0)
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
    // While groundId is still running the speeds are not recomputed, so the earlier values carry
    // over and the enemy keeps moving.
    if(speedY == 0 && speedX == 0 && groundId <= 0)
    {
      clearSpeeds();
      enterEnemyState(100);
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
          // object and sets cinemaReady (the go hint); the zone id and zoneClearTime are cleared whether or
          // not an object was present.
          if((temp = GameScreen.battleZone) != null)
          {
            if(temp.params[0] != -1 && temp.params[0] != 0xFFFF)
            {
              GameScreen.runCommand(100, temp.params[1], temp.params[0], -1, -1);
            }
            temp.unlink();
            GameScreen.cinemaReady = true;
          }
          GameScreen.battleZone = null;
          GameScreen.battlezoneId = -1;
          zoneClearTime = 0;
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
              GameScreen.cinemaReady = true;
            }
            GameScreen.battleZone = null;
            GameScreen.battlezoneId = -1;
            zoneClearTime = 0;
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
   * playAnimOnce chooses mode 1 (played once), otherwise -1 (looped); updateAI clears it at the
   * start of every update. Speeds are zeroed unless the resulting animation is one of the
   * movement ids listed below.
   */
  private final
  void playAnimation(int animation)
  {
    if(playAnimOnce)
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
  
  final
  void playAnimationWithFlag(int animation, int animMode)
  {
    sprite.start(animation + ((facing == 1)? 1 : 0), animMode);
  }
  
  /**
   * Acts only while a battlezone is open. An enemy outside the camera limits is pulled to at most
   * 0x1E00 (30 pixels) beyond them, reset, and given waitTimer = 3000. Example: cameraMaxX =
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
        waitTimer = 3000;
        return true;
      }
    return active;
  }

  /**
   * States without a case here, such as 61 and 62 used for wave entrances, only store the new
   * state.
   */
  private final
  void enterEnemyState(int newState)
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
          waitTimer = 3000;
          enterEnemyState(108);
          return;
        }
        break;
      case 4:
        playAnimOnce = true;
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
        waitTimer = 4000;
        break;
      case 9:
        playAnimOnce = true;
        playAnimation(105);
        break;
      case 10:
        playAnimOnce = true;
        playAnimation(65);
        break;
      case 20:
        playAnimOnce = true;
        playAnimation(32);
        break;
      case 21:
        playAnimOnce = true;
        playAnimation(30);
        break;
      case 35:
        playAnimOnce = true;
        playAnimation(76);
        break;
      case 36:
        playAnimOnce = true;
        playAnimation(88);
        break;
      case 38:
        playAnimOnce = true;
        playAnimation(103);
        break;
      case 46:
        idleAnimation();
        break;
      case 73:
        playAnimation(119);
        break;
      case 74:
        playAnimOnce = true;
        playAnimation(121);
        break;
      case 99:
        playAnimation(119);
        break;
      case 100:
        playAnimOnce = true;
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
  boolean isPlayingIdle()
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
        // Only once there is room does the delay in waitTimer count down, by the frame's elapsed
        // time.
        if(waitTimer > 0) {
          new StringBuffer().append("moveTimer ").append(waitTimer);
          waitTimer         -= GameUtil.frameTime;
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
          waitTimer         = GameUtil.random(0, this.params[9]);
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
        args[5] = findInLayer(lookupTemplate(args[10]), 4).params[9];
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
        // The entrance chooses the starting state: 0 also gets entranceMode 2, and 3 starts high up
        // with height 0x9500.
        switch(side)
        {
          case 0:
            enemy.enterEnemyState(73);
            enemy.entranceMode         = 0x0002;
            break;
          case 1:
            enemy.enterEnemyState(61);
            break;
          case 2:
            enemy.enterEnemyState(62);
            break;
          case 3:
            enemy.height = 0x9500;
            enemy.enterEnemyState(35);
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
      waitTimer = 500;
      break;
    case 2:
      playAnimOnce = true;
      playAnimation(40);
      aiTimer = 0;
      break;
    case 3:
      // Falls through into 87 after starting music, so both share the same counter reset and
      // animation.
      GameScreen.playSound(36, false);
      GameScreen.bossMusicStarted = true;
    case 87:
      aiTimer = 0;
      aiStepCount = 0;
      aiPhase = 0;
      playAnimOnce = true;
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
      playAnimOnce = true;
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
      playAnimOnce = true;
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
      playAnimOnce = true;
      playAnimation(12);
      break;
    case 65:
      playAnimOnce = true;
      facing = (posX < GameScreen.playerEntity.posX)? 1 : 0;
      if(attackMode == 2)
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
      playAnimOnce = true;
      facing = (posX < GameScreen.playerEntity.posX)? 1 : 0;
      playAnimation(28);
      break;
    case 67:
      playAnimOnce = true;
      facing = (posX < GameScreen.playerEntity.posX)? 1 : 0;
      playAnimation(30);
      break;
    case 68:
      playAnimOnce = true;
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
      playAnimOnce = true;
      facing = (posX < GameScreen.playerEntity.posX) ? 1 : 0;
      GameScreen.playSound(33, false);
      playAnimation(38);
      break;
    case 71:
      aiTimer = 0;
      aiStepCount = 0;
      playAnimOnce = true;
      facing = (posX < GameScreen.playerEntity.posX) ? 1 : 0;
      playAnimation(36);
      break;
    case 72:
      playAnimOnce = true;
      GameScreen.playerEntity.sprite.start(152 + GameScreen.playerEntity.facing, 1);
      playAnimation(34);
      break;
    case 82:
      aiTimer = 0;
      aiStepCount = 0;
      playAnimOnce = true;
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
      playAnimOnce = true;
      facing = (posX < GameScreen.playerEntity.posX)? 1 : 0;
      playAnimation(46);
      break;
    case 115:
      aiTimer = 0;
      aiStepCount = 0;
      playAnimOnce = true;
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
   * With attackMode 3 the target is TARGET_OFFSET_X to the side of the player, away from the half of
   * the screen the player is in. Otherwise it sits where screen x 20 or 108 would be. Example:
   * baseX 100 gives posX - 80 pixels, which is screen x 20 if the view does not move.
   */
  private static
  void computeTargetX() {
    targetY = GameScreen.playerEntity.posY;
    if(attackMode == 3)
      if(GameScreen.playerEntity.baseX > 64) {
        targetX = GameScreen.playerEntity.posX - TARGET_OFFSET_X;
      } else {
        targetX = GameScreen.playerEntity.posX + TARGET_OFFSET_X;
      } else
    if(GameScreen.playerEntity.baseX > 64) {
      targetX = GameScreen.playerEntity.posX + ((20 - GameScreen.playerEntity.baseX) << 8);
    } else {
      targetX = GameScreen.playerEntity.posX + ((108 - GameScreen.playerEntity.baseX) << 8);
    }
  }

  private final
  void pickAttackMode() {
    // attackModes must already hold an entry for params[8].
    attackMode  = attackModes[params[8]];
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
      GameScreen.playerEntity.enterPlayerState(113);
      break;
    case 3:
      // The cap depends on rageRank. Example: rageRank 50 with aggression 1500 gives 1000, but rageRank
      // 70 with 1500 gives 1500, since 1500 is not above 2000.
      aggression += 75;
      if(GameScreen.rageRank < 30)
      {
        aggression = 0;
      }
      else if(aggression > 1000 && GameScreen.rageRank < 60)
      {
        aggression = 1000;
      }
      else if(aggression > 2000 && GameScreen.rageRank < 90)
      {
        aggression = 2000;
      }
      else if(aggression > 3000)
      {
        aggression = 3000;
      }
      if(++GameScreen.statPoints > 999)
      {
        GameScreen.statPoints = 999;
      }
      GameScreen.checkCoinAchievements();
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
      for(int l = 0; l < GameScreen.flagIcons.length; l++)
      {
        if((GameScreen.unlockMask & (1 << l)) != 0)
        {
          GameScreen.saveData[39]++;
        }
      }
      GameScreen.showAchievement(GameScreen.achievementCount + this.params[3], 0, GameScreen.findFreeSlot());
      // True only when all 28 low bits are set.
      if(GameScreen.unlockMask == 0x0FFFFFFF)
      {
        GameScreen.showAchievement(GameScreen.allComicsAward, GameScreen.allComicsAward, GameScreen.findFreeSlot());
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
    if(GameScreen.isBonusLevel())
    {
      GameScreen.tokensTaken += 1L;
      // Kind 3 also counts down GameScreen.count; when it reaches zero, timeLeftMillis is set to -9999.
      if(this.params[1] == 3 && --GameScreen.tokensLeft <= 0)
      {
        GameScreen.timeLeftMillis = -9999L;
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
    enemy.flightSpeedX     = GameUtil.random(0, 35);
    enemy.flightSpeedY       = GameUtil.random(0, 35);
    enemy.height     = Math.max(this.height, 0x1E00);
    // The sprite is created only after the position and kind are set, and the drop is linked into
    // list 1 last.
    enemy.spawnSprite();
    enemy.verticalSpeed   = DROP_VERTICAL_SPEED;
    insert(enemy, 1);
  }

    /**
     * Per-frame tail of updateAll for every visited actor. ageMillis counts down by frameTime while
     * positive; a landed drop (type 24, started at 3000 and blinking from 1500 on) retires as type
     * -1 when it runs out. The screen position is then refreshed and posY is kept inside the zone
     * limits.
     */
    final void postUpdate() {
        if (ageMillis > 0 && (ageMillis -= GameUtil.frameTime) <= 0) {
            ageMillis = 0;
            if (type == 24) {
                type = -1;
            }
        }
        updateScreenPos();
        clampY();
    }

    /**
     * Runs after updatePlayer or updateAI have moved the actor: an object it holds (state 2) is
     * carried at the pick-up offset of seekPickup, 11008 above the holder and 3072 behind it when
     * facing 0, following the holder's height.
     */
    final void carryHeld() {
        Actor held = attachedTo;
        if (held != null && held.state == 2) {
            held.posX = posX - (facing == 0 ? 3072 : 0);
            held.posY = posY;
            held.height = 11008 + height;
        }
    }

    /**
     * A thrown object (state 3): it moves at flightSpeedX and falls from the height it was carried at.
     * The first living enemy whose body its touch box spans in x, within tryAttack's depth
     * tolerance, takes 25 as a heavy hit (at any height of the arc), and the object drops straight
     * down, as it does where canMoveTo refuses its next step (a wall, the map's edge); on the
     * ground it rests in state 0, where seekPickup can take it again.
     */
    private void updateThrown() {
        if (canMoveTo(posX + (flightSpeedX * GameUtil.frameTime >> 10), posY, false)) {
            posX += flightSpeedX * GameUtil.frameTime >> 10;
        } else {
            flightSpeedX = 0;
        }
        height += (verticalSpeed << 4) * GameUtil.frameTime >> 10;
        verticalSpeed -= (GameConstants.GRAVITY << 4) * GameUtil.frameTime >> 10;
        if (flightSpeedX != 0) {
            int[] box = getTouchBox();
            for (Actor enemy = actorLists[1]; enemy != null; enemy = enemy.next) {
                int[] body;
                if (enemy.type == 6 && !enemy.dead && !enemy.hidden && enemy.health > 0
                        && Math.abs(posY - enemy.posY) <= 2560 && box[0] <= (body = enemy.getBodyBox())[2] && body[0] <= box[2]) {
                    enemy.applyDamage(25, 59);
                    flightSpeedX = 0;
                    break;
                }
            }
        }
        if (height <= 0) {
            height = 0;
            verticalSpeed = 0;
            flightSpeedX = 0;
            setState(0);
            sprite.start(params[0], -1);
        }
    }

    /**
     * Called for the type-27 actor right after its position moved by aiStepCount and aiTimer: an
     * axis whose step leads onto a position canMoveTo refuses is stepped back, and each such
     * contact counts in contactCount.
     */
    private static void resolveCollisions(Actor actor) {
        int stepX = aiStepCount * GameUtil.frameTime >> 10;
        int stepY = aiTimer * GameUtil.frameTime >> 10;
        if (stepX != 0 && !actor.canMoveTo(actor.posX, actor.posY - stepY, false)) {
            actor.posX -= stepX;
            actor.contactCount++;
        }
        if (stepY != 0 && !actor.canMoveTo(actor.posX, actor.posY, false)) {
            actor.posY -= stepY;
            actor.contactCount++;
        }
    }

    /**
     * Start of the player's frame, before updatePlayer. GameUtil has latched this frame's keys
     * already, so nothing is left to read here.
     */
    private static void handleInput() {
    }

    /**
     * Fills contactActor with the first other visible, living actor of list 1 whose body box
     * overlaps the player's body box.
     */
    private void updateContacts() {
        int[] body = getBodyBox();
        for (Actor other = actorLists[1]; other != null; other = other.next) {
            if (other != this && !other.dead && !other.hidden && rectsOverlap(body, other.getBodyBox())) {
                contactActor = other;
                return;
            }
        }
    }

    /**
     * Before a combo step: with no enemy in front but one behind (the box of hasNearbyEnemy), the
     * player turns around to face it.
     */
    private void aimAttack() {
        if (hasNearbyEnemy()) {
            return;
        }
        facing ^= 1;
        if (!hasNearbyEnemy()) {
            facing ^= 1;
        }
    }

    /**
     * Back to idle after checkOffscreen pulled the enemy inside the camera limits: speeds cleared,
     * state 0 entered through enterEnemyState.
     */
    final void resetState() {
        clearSpeeds();
        enterEnemyState(0);
    }


    /** Scene flags that the script commands and menus set. */
    static int eventCode;
    static int gravityState;
    static boolean overrideEnabled;
    static int overrideValue;
    static int pendingCount;
    static boolean fromExtras;
    static boolean levelFailed;
    static boolean bobVisible;
    static boolean isOriented;
    static int modeId;
    static boolean unlocked;
    /**
     * Frame (0..3) of the combo digits, restarted at each new combo hit; drawing the combo counter
     * advances it.
     */
    static int comboFrame;
    /** Cleared each play frame before relinkMoved. */
    static boolean sorted;
    /** Falling objects (spawn with six arguments) still in the lists. */
    static int activeSpawns;
    /** Per-actor flags the cinematic tracks and script commands set. */
    boolean layerFlag;
    boolean aiming;
    int controlMode;
    boolean hideShadow;
    int bubbleScale;
    int elapsedTime;
    /** Time (ms) left on the speech bubble bubbleType. */
    int bubbleTimer;

    /** Unlinks at once every actor that has become type -1, and counts the falling objects left. */
    static void removeDead() {
        activeSpawns = 0;
        for (int layer = 0; layer < 7; layer++) {
            Actor next;
            for (Actor actor = actorLists[layer]; actor != null; actor = next) {
                next = actor.next;
                if (actor.type == -1) {
                    actor.unlink();
                } else if (actor.typeId == 77777) {
                    activeSpawns++;
                }
            }
        }
    }

    /**
     * Drops object kind (an animation of the effect set 4) at a random point of minX..maxX x
     * minY..maxY in pixels, dropHeight pixels above the ground.
     */
    static void spawn(int kind, int minY, int maxY, int minX, int maxX, int dropHeight) {
        Actor drop;
        (drop = new Actor()).posX = GameUtil.random(minX, maxX) << 8;
        drop.posY = GameUtil.random(minY, maxY) << 8;
        drop.height = dropHeight << 8;
        drop.typeId = 77777;
        drop.type = -4;
        drop.animId = 4;
        drop.sprite = new TileAnimator(GameScreen.sprites[4], drop.posX >> 8, drop.posY >> 8);
        drop.sprite.start(kind, 1);
        drop.updateScreenPos();
        insert(drop, 1);
        drop.priority = 11;
        activeSpawns++;
    }

    /** True while enemies are out (the target arrow shows then). */
    static boolean anyActive() {
        return activeEnemyCount > 0;
    }

    /** Start of a painted game frame. */
    static void beginFrame() {
        frameCount++;
    }

    /** Idle actors can also be taken out of their own control by a cinematic track. */
    static boolean isLockableState(int state) {
        return state == 0;
    }

    /** The camera was placed directly: every actor's screen position follows. */
    static void onCameraMoved() {
        for (int layer = 0; layer < 7; layer++) {
            for (Actor actor = actorLists[layer]; actor != null; actor = actor.next) {
                actor.updateScreenPos();
            }
        }
    }

    /** Script command 122: moves actor id to x, y (fixed point). */
    static void placeActor(int id, int x, int y) {
        Actor actor;
        if ((actor = findById(id)) != null) {
            actor.posX = x;
            actor.posY = y;
            actor.updateScreenPos();
        }
    }

    /** Script command 133 off: the hidden enemies come back. */
    static void respawnAll() {
        for (Actor actor = actorLists[1]; actor != null; actor = actor.next) {
            if (actor.type == 6 && actor.hidden && !actor.dead) {
                actor.hidden = false;
            }
        }
    }

    /** Script command 138: actor id stands at x (pixels) kept inside min..max of the screen, at y. */
    static void showInBounds(int id, int x, int y, int min, int max) {
        Actor actor;
        if ((actor = findById(id)) != null) {
            int screenX = x - TileAnimator.layerState[1][12];
            screenX = screenX < min ? min : screenX > max ? max : screenX;
            actor.posX = screenX + TileAnimator.layerState[1][12] << 8;
            actor.posY = y << 8;
            actor.hidden = false;
            actor.updateScreenPos();
        }
    }

    /** Script command 140: the actors move again. */
    static void unfreezeAll() {
        freezeAll = false;
        freezeEnemies = false;
    }

    /** A cinematic step that kept the camera still: the player's idle time does not run. */
    static void resetIdleTime() {
        idleTime = 0;
    }

    /** End of level loading: the id look-up cache of the load goes. */
    static void clearIdCache() {
        cachedSprite = null;
        cachedId = Integer.MIN_VALUE;
    }

    /** Holds the actor's animation on its first frame. */
    void stopAnimation() {
        sprite.seek(0);
    }
}
