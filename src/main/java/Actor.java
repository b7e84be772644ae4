/**
 * Models each object of a level, from actors built from level data to short-lived effects, and
 * keeps them in seven linked lists headed by layers, with each actor's list chosen when it is
 * inserted. Positions, heights and bounds are held scaled by 256 and shifted down to pixels when
 * boxes are built. Frame sets are cached in static tables per actor type and per layer.
 * allocTables must run before loadSprite or loadLayer, and releaseTables frees them again. Trigger
 * areas read their settings from params and test the player against a rectangle or a linked
 * polygon. runActionTrigger fires their game commands once, until a case clears the guard bit.
 */
final class Actor implements GameConstants, Drawable, Renderable {
    int facing = 0;
    private static int instanceCount = 0;
    private static int minY = 0;
    int variant;
    int typeId;
    int state;
    private static int nearbyCount;
    /**
     * Forward link in the list of this actor's layer; updateAll and findTriggerArea walk it until
     * null.
     */
    Actor next;
    private Actor prev;
    static Actor dummy = new Actor();
    int id;
    boolean dead = false;
    boolean hidden = false;
    boolean paused = false;
    boolean removed = false;
    int height = 0;
    int verticalSpeed = 0;
    boolean active = false;
    static boolean freezeAll = false;
    static int globalTimer = 0;
    int type;
    /**
     * Position scaled by 256; the box getters shift it right by 8 to get pixels.
     */
    int x;
    int y;
    /**
     * Set to 11 for every effect made by spawn; createEffect leaves it at its default.
     */
    private int effectTimer;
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
    int[] bounds;
    /**
     * Flat list of x, y pairs in scaled units, tested by isPointInPolygon and shifted as a whole
     * when its area follows an anchor.
     */
    private int[] polygon;
    private int[] cachedBox;
    public Animation sprite;
    /**
     * For effects this holds the index into Game.sprites that their animation was built from, 9 or
     * 4.
     */
    int color = -1;
    private int animTimer = 0;
    private int animFrame = 0;
    int speedX = 0;
    int speedY = 0;
    private boolean flipped = false;
    int targetId = -1;
    int hitCount = 0;
    private static boolean showDebug = false;
    private static boolean effectsEnabled = true;
    static int frameCount;
    private static boolean levelLoaded = false;
    private static int spawnCount = 0;
    private static int killCount = 0;
    static boolean bossActive;
    static boolean cutsceneActive;
    static FrameSet[] actorFrames = null;
    private static boolean[] actorFramesNeeded = null;
    private static boolean[] actorFramesLoaded = null;
    private static boolean[] actorFramesRecolored = null;
    private static int[] actorFrameCounts = null;
    static FrameSet[] layerFrames = null;
    static boolean[] layerFramesNeeded = null;
    static boolean[] layerFramesLoaded = null;
    private static int[] layerFrameParams = null;
    static int actorCount = 0;
    private static boolean listsDirty;
    // Actor lists, one per layer
    static Actor[] layers = new Actor[7];
    private int layer = -1;
    private boolean visible = true;
    private static Actor cachedActor = null;
    static int cachedId = Integer.MIN_VALUE;
    private static int searchIndex;
    static boolean initialized;
    static int scrollX;
    private boolean airborne;
    private static int comboCount;
    private static int comboTimer;
    private static int shakeTimer;
    private static int shakeAmount;
    private static boolean playerLocked;
    private static boolean inputBlocked;
    private static boolean jumpPressed;
    private static boolean attackPressed;
    private static int attackTimer;
    /**
     * Scaled height of the highest trigger area the player stands in, or 0; written only by
     * findTriggerArea.
     */
    private static int areaHeight;
    private static Actor grabbedActor;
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
    private static int flashTimer;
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
    private int hitTimer;
    private int hitDamage;
    private int hitDirection;
    private static int hitCounter;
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
    private static int[] pathMasks;
    private static int pathStep;
    private int climbSpeed;
    private int knockY;
    private int comboLock;
    private boolean invincible;
    private int invincibleTimer;
    private boolean isPinned;
    private int pinTimer;
    private int stateTimer;
    private boolean dying;
    private int dyingTimer;
    private int cooldownTimer;
    private int reloadTimer;
    private boolean grounded;
    private boolean landing;
    private int landTimer;
    private int bounceHeight;
    int attackPower;
    private int attackDelay;
    private boolean attacking;
    private Actor leftNeighbor = null;
    private Actor rightNeighbor = null;
    private int attackCount = 0;
    private int attackCooldown = 0;
    private boolean blocking = false;
    private Actor attacker;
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
    private static int[] bitValues;
    private int bounces = 0;

    static {
        int[][] spawnPoints = {{3, 100, 0}, {4, -240, 28}, {9, 0, 125}, {10, -300, -33}, {18, -100, 0}, {21, 240, 28},
                {26, 0, 125}, {27, 300, -33}, {31, 100, 0}, {35, -250, 39}, {41, 0, 160}, {43, 0, -40}};
        comboCount = 0;
        playerLocked = false;
        inputBlocked = false;
        areaHeight = 0;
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
        pathMasks = new int[]{1028, 2304, 4112, 8256};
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
        bitValues = new int[]{1, 2, 4};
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
     * directly as the animation number in sprite set 4. Both get type -4 and an effectTimer of 11.
     */
    public static void spawn(int kind, int x, int y) {
        if (kind == 0) {
            Actor effect;
            (effect = new Actor()).x = x;
            effect.y = y;
            effect.id = 66666;
            effect.type = -4;
            effect.color = 9;
            effect.sprite = new Animation(Game.sprites[9], x, y);
            effect.sprite.play(10 + GameCanvas.random(0, 4), 1);
            effect.updateTile();
            insert(effect, 1);
            effect.effectTimer = 11;
            return;
        }
        Actor effect;
        (effect = new Actor()).x = x;
        effect.y = y;
        effect.type = -4;
        effect.color = 4;
        effect.sprite = new Animation(Game.sprites[4], x, y);
        effect.sprite.play(kind, 1);
        effect.updateTile();
        insert(effect, 1);
        effect.effectTimer = 11;
    }

    /**
     * Works like spawn but is anchored to this actor. The effect sits at this x, raised by 10240
     * plus the current height, goes to layer 2 rather than 1, and is returned so the caller can
     * adjust it.
     */
    private Actor createEffect(int kind) {
        Actor effect;
        if (kind == 0) {
            (effect = new Actor()).x = this.x;
            effect.y = this.y - 10240 - this.height;
            effect.id = 66666;
            effect.type = -4;
            effect.color = 9;
            effect.sprite = new Animation(Game.sprites[9], this.baseX, this.baseY);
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
                effect.sprite.play(10 + GameCanvas.random(0, 4), 1);
            } else {
                effect.sprite.play(14, 1);
            }
            effect.updateTile();
            insert(effect, 2);
            return effect;
        } else if (kind == 999) {
            (effect = new Actor()).x = this.x;
            effect.y = this.y - 10240 - this.height;
            effect.id = 66666;
            effect.type = -4;
            effect.color = 9;
            effect.sprite = new Animation(Game.sprites[9], this.baseX, this.baseY);
            effect.sprite.play(15, 1);
            effect.updateTile();
            insert(effect, 2);
            return effect;
        } else {
            (effect = new Actor()).x = this.x;
            effect.y = this.y - 10240 - this.height;
            effect.updateTile();
            effect.type = -4;
            effect.color = 4;
            effect.sprite = new Animation(Game.sprites[4], this.baseX, this.baseY);
            effect.sprite.play(kind, 1);
            insert(effect, 2);
            return effect;
        }
    }

    /**
     * Sizes the frame caches for 44 actor types and 4 layers. Every lookup in loadSprite and
     * loadLayer indexes these arrays, so this must run first, and again after releaseTables has
     * nulled them.
     */
    static void allocTables() {
        actorFrames = new FrameSet[44];
        actorFramesNeeded = new boolean[44];
        actorFramesLoaded = new boolean[44];
        actorFramesRecolored = new boolean[44];
        actorFrameCounts = new int[44];
        layerFrames = new FrameSet[4];
        layerFramesNeeded = new boolean[4];
        layerFramesLoaded = new boolean[4];
        layerFrameParams = new int[4];
    }

    /**
     * Builds the frame set for an actor type only when it is marked needed and not yet loaded; the
     * loaded flag turns repeated calls into no-ops. Types 7 and 35 never get frames here.
     */
    static void loadSprite(int type) {
        if (type == 7 || type == 35) {
            return;
        }
        if (actorFramesNeeded[type] && !actorFramesLoaded[type]) {
            // Recolored types get a palette applied. Type 3 is built with 9 frames and every other
            // recolored type with 3, ignoring actorFrameCounts.
            if (actorFramesRecolored[type]) {
                if (type == 3) {
                    actorFrames[type] = Game.createSprite(type, 9, false, false);
                    actorFrames[type].applyPalette(actorFrames[type].createPalette(0, 3, 0, true, false));
                } else {
                    actorFrames[type] = Game.createSprite(type, 3, false, false);
                    actorFrames[type].applyPalette(actorFrames[type].createPalette(0, 1, 0, true, false));
                }
            } else if (type == 15) {
                // Type 15 switches both its own frames and the shared Game.sprites[5] to mode 0.
                actorFrames[type] = Game.createSprite(type, actorFrameCounts[type], false, false);
                actorFrames[type].setMode(0);
                Game.sprites[5].setMode(0);
            } else if (type == 16) {
                actorFrames[type] = Game.createSprite(type, actorFrameCounts[type], false, false);
                actorFrames[type].setMode(1);
            } else {
                actorFrames[type] = Game.createSprite(type, actorFrameCounts[type], true, true);
            }
            actorFramesLoaded[type] = true;
        }
    }

    /**
     * Loads a layer image once, when it is needed. Layer 3 skips the clip and prepare steps, while
     * every layer ends in mode 1 and is flagged loaded.
     */
    static void loadLayer(int type) {
        if (layerFramesNeeded[type] && !layerFramesLoaded[type]) {
            layerFrames[type] = new FrameSet();
            layerFrames[type].load(GameCanvas.loadLayerImage(type), 0);
            if (type != 3) {
                layerFrames[type].setClip(0, 0, -1, -1);
            }
            if (type != 3) {
                layerFrames[type].prepare();
            }
            layerFramesLoaded[type] = true;
            layerFrames[type].setMode(1);
        }
    }

    /**
     * Releases each cached frame set before dropping its reference, then drops the flag and count
     * arrays. The null checks let it run even if allocTables never did, but afterwards loadSprite
     * and loadLayer need allocTables again.
     */
    static void releaseTables() {
        if (layerFrames != null) {
            for (int index = 0; index < 4; index++) {
                if (layerFrames[index] != null) {
                    layerFrames[index].release();
                }
                layerFrames[index] = null;
            }
        }
        layerFramesNeeded = null;
        layerFramesLoaded = null;
        layerFrameParams = null;
        if (actorFrames != null) {
            for (int index = 0; index < 44; index++) {
                if (actorFrames[index] != null) {
                    actorFrames[index].release();
                }
                actorFrames[index] = null;
            }
        }
        actorFramesNeeded = null;
        actorFramesLoaded = null;
        actorFrameCounts = null;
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
        return this.computeBox(this.x >> 8, this.y >> 8, 1);
    }

    private int[] getBodyBox() {
        return this.computeBox(this.x >> 8, this.y >> 8, 0);
    }

    private int[] getTouchBox() {
        return this.computeBox(this.x >> 8, this.y >> 8, 2);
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
            box[0] = -this.id;
            box[1] = -this.id;
            box[2] = -this.id;
            box[3] = -this.id;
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
            this.sprite.frames.getBox(this.sprite.animation, this.sprite.frame, mode, box, this.flags);
            // An empty frame box is pushed out of reach
            if (box[2] + box[3] <= 0) {
                box[0] = -this.id;
                box[2] = -this.id;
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
                    new StringBuffer("Execute Action Trigger Event ").append(this.id);
                    Game.execCommand(this.params[6], this.params[7], this.params[8], this.params[9], -1);
                    return;
                }
                new StringBuffer("Execute Action Trigger Event for ID = ").append(this.params[5]);
                Game.setEntityState(this.params[5], this.params[6], this.params[7], this.params[8]);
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
                Game.player.applyAttack(this.params[7]);
                return;
            case 14:
                // Kind 14 lifts the player into state 101 only if the player is not already
                // raised, not in that state and on the ground. The player moves up 2560, while an
                // attached actor, unless it is in state 3 or 6, moves down by the same amount.
                if (!Game.playerRaised && Game.player.state != 101 && Game.player.height <= 0) {
                    Game.playerRaised = true;
                    Game.player.switchState(101);
                    Game.player.height = 1280;
                    if (Game.player.attachedTo != null && Game.player.attachedTo.state != 3 && Game.player.attachedTo.state != 6) {
                        Game.player.attachedTo.y += 2560;
                    }
                    Game.player.y -= 2560;
                    return;
                }
                return;
            case 15:
                // Kind 15 undoes kind 14. The player is moved up by its height plus 12800, set to
                // state 5, and its position is saved into savedX and savedY. Command 129 then runs
                // with params[7], and currentAnchor takes pendingAnchor after that command
                // returns.
                if (Game.playerRaised && Game.player.state == 101) {
                    Game.player.clearHits();
                    Game.player.y -= Game.player.height + 12800;
                    Game.player.switchState(5);
                    savedX = Game.player.x;
                    savedY = Game.player.y;
                    Game.execCommand(129, this.params[7], -1, -1, -1);
                    currentAnchor = pendingAnchor;
                    Game.player.height = 256;
                    Game.playerRaised = false;
                    return;
                }
                return;
        }
    }

    /**
     * Finds the highest kind 13 trigger area in layer 1 that contains the player and records its
     * height in areaHeight. Each area first re-centers on the actor named by params[13]: width 40
     * gives a half width of 20 pixels, or 5120 scaled, so an anchor at x 25600 puts the area at
     * 20480. Returns false, with areaHeight 0, when the player is more than 25 pixels below that
     * area's height. An area of height 40 needs the player at 15 pixels or higher, since 15 + 25
     * is not below 40.
     */
    private static boolean findTriggerArea() {
        Actor best = null;
        int bestHeight = 0;
        Actor area = layers[1];

        while (area != null) {
            if (area.type == 4 && !area.hidden && area.params[0] == 13) {
                Actor anchor;
                if ((anchor = findById(area.params[13])) != null) {
                    area.x = anchor.x - (area.params[1] >> 1 << 8);
                    area.y = anchor.y - (area.params[2] >> 1 << 8);
                    if (area.params[11] > 0) {
                        // Move the linked polygon along with the area
                        Actor shape = findById(area.params[11]);
                        // Every vertex shifts by the gap between the new area origin and the first
                        // vertex, so the shape keeps its form while its first point lands on
                        // area.x, area.y.
                        int dx = area.x - shape.polygon[0];
                        int dy = area.y - shape.polygon[1];
                        int length = shape.polygon.length;

                        for (int index = 0; index < length; index += 2) {
                            shape.polygon[index] = shape.polygon[index] + dx;
                            shape.polygon[index + 1] = shape.polygon[index + 1] + dy;
                        }
                    } else {
                        // Rectangular areas get their bounds rebuilt around the anchor instead of
                        // moving a polygon.
                        area.bounds[0] = anchor.x - (area.params[1] >> 1 << 8);
                        area.bounds[1] = anchor.y - (area.params[2] >> 1 << 8);
                        area.bounds[2] = anchor.x + (area.params[1] >> 1 << 8);
                        area.bounds[3] = anchor.y + (area.params[2] >> 1 << 8);
                    }
                }

                int playerX = Game.player.x;
                int playerY = Game.player.y;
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
            if ((Game.player.height >> 8) + 25 < found.params[7]) {
                areaHeight = 0;
                return false;
            }

            areaHeight = found.params[7] << 8;
        } else {
            areaHeight = 0;
        }

        return true;
    }

    /**
     * Calls spawnSprite on every actor in all seven layer lists, layer 0 first, following next
     * links within each list.
     */
    static void updateAll() {
        for (int index = 0; index < 7; index++) {
            Actor actor = layers[index];

            while (actor != null) {
                actor.spawnSprite();
                actor = actor.next;
            }
        }
    }
}
