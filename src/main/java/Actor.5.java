/**
 * Game object with an 8.8 fixed-point position, a type code that picks how its box, messages and
 * ground checks behave, and a next link so actors chain into the lists held in actorLists. The
 * many static fields hold level-wide state shared by every actor; resetLevelState clears them and
 * calls Game.onLevelReset last, so that hook sees the cleared values. updateBounds refills the box
 * that updateGround and hasPositiveArea read, and updateGround keeps the shared static target
 * pointing at the ground piece under the actor. Damage runs applyAttack or applyHit, then
 * hitTarget, then takeDamage, which always hurts Game.player and uses the calling actor's own posX
 * only to choose which way the player faces.
 */
final class Actor implements GameConstants, Drawable, Renderable
{
    public Animation sprite = null;
    private int lastLayer = -1;
    private int[] cachedBox = null;
    /**
     * Reused box array in the order left, top, right, bottom once updateBounds has run; it is
     * allocated on first use and overwritten in place after that.
     */
    int bounds[] = null;
    int facing = 0;
    /**
     * posX and posY are 8.8 fixed point: updateBounds shifts them right by 8 to get whole pixels.
     */
    int posX;
    int posY;
    /**
     * angle and baseY are the offsets added to the box for types 2 and 24, with no shift.
     */
    int baseY;
    int angle;
    int animId = -1;
    private int drawFrame = 0;
    int chaseDelay = 0;
    int flags;

    private static int instanceCount = 0;
    private static int minY = 0;
    /**
     * Link to the following actor in one of the actorLists chains; null ends the chain.
     */
    Actor next;

    boolean dead = false;
    boolean hidden = false;
    boolean paused = false;
    boolean dead2 = false;

    int height = 0;
    boolean active = false;
    static boolean debugMode = false;
    static Actor dummy = new Actor();
    static int globalCounter = 0;
    int typeId;
    int state;
    int type;
    private int actionPhase;
    private Actor linkedActor = null;

    private static boolean levelFlag = false;
    static boolean isBossFight;
    static boolean isCutscene;
    static Sprite[] spriteTable = null;
    private static boolean[] checkFlags = null;
    private static boolean[] clearedFlags = null;
    static boolean[] activeFlags = null;
    private static boolean fireHeld;
    /**
     * Heads of the linked actor chains; updateGround walks only chain 1 when it looks for ground
     * pieces.
     */
    static Actor[] actorLists = new Actor[7];
    private static int maxHeight;
    static boolean initialized;
    private static int difficulty;
    private static int vulnerableTimer;
    private static Actor currentTarget;
    static boolean flying;
    static int currentScene;
    private static int cameraY;
    static int idleTime;
    static boolean cinematicActive;
    private static int idleDelay;
    static int savedX;
    static int savedY;
    private static int hitStop;
    /**
     * Current ground piece. It is static, so every actor that calls updateGround reads and
     * replaces the same reference.
     */
    static Actor target;
    static int hitCount2;
    static int comboWindow;
    private static int attackTimer;
    private static int fastTimer;
    static int keyCount;
    static boolean sceneLocked;
    private static boolean aiDisabled;
    private static int flashTimer;
    private static int focusTimer;
    static Actor attacker;
    private static boolean canAct;
    static int gameMode;
    private static int swimTimer;
    private static boolean attackLocked;
    private static int lastDir;
    static boolean attackEnabled;
    private static int gridSize;
    private static int targetX;
    private static int targetY;
    private static int cellX;
    private static int cellY;
    private static int cellCount;
    private static int deathTimer;
    private static int dropCount;
    private static boolean firing;
    private static int cooldown5;
    private static int retreatCount;

    /**
     * Allocates the box once, and only when animId is set, rebuilds it from the current frame;
     * when animId is -1 it returns the old contents, or zeros on the first call. Types 2, 12, 13
     * and 24 call updateTile before their frame box is read.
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
                    updateTile();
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
                    sprite.frames.getBounds(sprite.frameIndex, 0, 0, bounds, flags);
                    if (bounds[2] + bounds[3] <= 0) {
                        bounds[0] = -typeId;
                        bounds[2] = -typeId;
                    }
                    bounds[2] = bounds[0] + bounds[2];
                    bounds[3] = bounds[1] + bounds[3];
                    bounds[0] += angle;
                    bounds[1] += baseY;
                    bounds[2] += angle;
                    bounds[3] += baseY;
                    break;

                case 12: // '\f'
                case 13: // '\r'
                    // Types 12 and 13 read the box with flags 0 and get no position offset, so
                    // their box stays in sprite-local coordinates.
                    sprite.frames.getBounds(sprite.frameIndex, 0, 1, bounds, 0);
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
                    StringBuffer stringbuffer = new StringBuffer();
                    stringbuffer.append("trigger #").append(typeId).append(" activated");
                    // 0xffffbfff clears bit 0x4000 and leaves every other bit alone; 0xffffefff in
                    // message 12 clears bit 0x1000, which message 11 sets.
                    flags &= 0xffffbfff;
                    runActionTrigger();
                    return;

                case 11: // '\013'
                    StringBuffer stringbuffer1 = new StringBuffer();
                    stringbuffer1.append("trigger #").append(typeId).append(" enabled");
                    flags |= 0x1000;
                    flags &= 0xffffbfff;
                    return;

                case 12: // '\f'
                    StringBuffer stringbuffer2 = new StringBuffer();
                    stringbuffer2.append("trigger #").append(typeId).append(" disabled");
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
                actionPhase = param;
                // Replaces lastLayer with -99999 so it no longer equals whatever value was held
                // before.
                lastLayer = -99999;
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
     * Dereferences Game.player, so the player must exist before this is called. Timed mode also
     * sets facing, a time limit of 90000 and a zero elapsed time.
     */
    public static void resetLevelState() {
        attackEnabled = false;
        Game.levelReset = true;
        Game.levelTimer = 0;
        comboWindow = 0;
        hitCount2 = 0;
        idleDelay = 100;
        target = null;

        focusTimer = 0;
        attacker = null;
        Game.messageShown = false;
        cinematicActive = false;
        Game.hudHidden = false;
        Game.inputLocked = false;
        Game.scrollLocked = false;
        Game.groundDisabled = false;
        Game.cameraLocked = false;
        Game.levelDelay = 4000;
        currentTarget = null;
        Actor actor = Game.player;
        actor.dead = false;
        isCutscene = false;
        isBossFight = false;
        currentScene = 0;
        cameraY = 0;
        idleTime = 0;
        flying = false;
        lastDir = 0;
        keyCount = 0;
        levelFlag = false;
        Game.eventCount = 0;
        initialized = false;
        difficulty = 0;
        fastTimer = 0;

        Game.player.stateCounter = 0;
        Game.player.ammo= 0;
        canAct = true;
        gridSize = 1;
        targetX = 0;
        targetY = 0;
        cellX = 0;
        cellY = 0;
        cellCount = 0;
        deathTimer = 0;
        dropCount = 0;
        firing = false;
        cooldown5 = 0;
        retreatCount = 0;

        if(Game.isTimedMode()) {
            gameMode = 1;
            Game.player.facing = 1;
            attackLocked = true;
            swimTimer = 0;
            Game.timeLimit = 90000L;
            Game.elapsedTime = 0L;
        }
        Game.onLevelReset();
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
        if (Game.groundDisabled)
        {
            return true;
        } else
        {
            int noGround = 0;
            int x;
            if (target == null)
            {
                noGround = 1;
                x = posX;
            } else
            {
                int groundY = target.posY;
                // Projects the actor onto the ground plane along a slope set by
                // getScrollDirection. Example: with direction -2 and the actor 256 units (one
                // pixel) above the ground's posY, x = posX + 512.
                x = posX - getScrollDirection() * (groundY - posY);
            }
            // Looks for new ground only when none is held or the projected x has left the held
            // piece's left-to-right span; target.bounds must already be filled.
            if (target == null || x < target.bounds[0] || x > target.bounds[2])
            {
                if (target != null)
                {
                    StringBuffer stringbuffer = new StringBuffer();
                    stringbuffer.append("getting new ground. Old ground ID: ").append(target.typeId);
                }
                // Only type 19 actors that do not have dead2 set are candidates. Once target is
                // set, a later candidate is adopted straight away only when there was no ground at
                // entry and that candidate is dead.
                for (Actor actor = actorLists[1]; actor != null; actor = actor.next)
                {
                    if (actor.type == 19 && !actor.dead2)
                    {
                        if (noGround != 0 && actor.dead || target == null)
                        {
                            // chaseDelay records the typeId of the adopted ground piece.
                            chaseDelay = actor.typeId;
                            target = actor;
                            int groundY = actor.posY;
                            x = posX - getScrollDirection() * (groundY - posY);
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
                                if ((topDist = actor.bounds[1] - target.bounds[1]) < 0 && topDist + height < 0 && state != 100)
                                {
                                    clearHits();
                                    int groundY = target.posY;
                                    StringBuffer stringbuffer3;
                                    StringBuffer stringbuffer5;
                                    if (actor.bounds[0] < target.bounds[0])
                                    {
                                        stringbuffer3 = new StringBuffer();
                                        stringbuffer3.append("X = ").append(posX >> 8).append("  m_currentGround.m_rect[0]:").append(target.bounds[0] >> 8).append("   (groundLevel - Y) : ").append(groundY - posY >> 8);
                                        // Pushes the actor back one pixel (256) outside the edge
                                        // it crossed, keeping the slope offset, so it stays on the
                                        // held ground.
                                        posX = target.bounds[0] + 256 + getScrollDirection() * (groundY - posY);
                                        stringbuffer5 = new StringBuffer();
                                        stringbuffer5.append("NEW X = ").append(posX >> 8);
                                    } else
                                    {
                                        StringBuffer stringbuffer2 = new StringBuffer();
                                        stringbuffer2.append("X = ").append(posX >> 8).append("  ovl.m_rect[0]:").append(actor.bounds[0] >> 8).append("   (groundLevel - Y) : ").append(groundY - posY >> 8);
                                        posX = actor.bounds[0] - 256 + getScrollDirection() * (groundY - posY);
                                        StringBuffer stringbuffer4 = new StringBuffer();
                                        stringbuffer4.append("NEW X = ").append(posX >> 8);
                                    }
                                    // Example: a wall 12800 above gives maxHeight 12800 - 8704 =
                                    // 4096.
                                    maxHeight = (topDist < 0 ? -topDist : topDist) - 8704;
                                    StringBuffer stringbuffer6 = new StringBuffer();
                                    stringbuffer6.append("topOfWall = ").append(maxHeight);
                                    if (actor.bounds[0] > target.bounds[0])
                                        facing = 1;
                                    else
                                        facing = 0;
                                    setState2(99);
                                    return false;
                                }
                                // A lower piece starts state 107, but only while Game.cameraTarget
                                // is -1 and the state or level type is one of those listed.
                                if (topDist > 0 && Game.cameraTarget == -1 && (state == 1 || state == 11 || state == 19 || state == 59 || state == 14 || Game.levelType == 0 || Game.levelType == 5))
                                {
                                    clearHits();
                                    setState2(107);
                                }
                            }
                            fireHeld = true;
                            // Announces the change of ground with the actor's id and the new
                            // piece's id before target is replaced.
                            Game.execCommand(125, typeId, actor.typeId, -1, -1);
                            target = actor;
                            return true;
                        }
                    }
                }

            }
            return true;
        }
    }

    public static boolean isInPlayMode() {
        // False only for level types 4 and 6 of Game.levelTypes.
        return Game.levelType != Game.levelTypes[4] && Game.levelType != Game.levelTypes[6];
    }


    /**
     * Slope factor for the ground projection in updateGround: -1 on level type 9 and -2 on all
     * others.
     */
    private static int getScrollDirection() {
        if (Game.levelType == Game.levelTypes[9])
            return -1;
        else
            return -2;
    }

    /**
     * instanceCount acts here as an upper limit and minY as a lower limit on posY, and a value of
     * 0 turns either limit off. Example: with instanceCount 51200, posY 52000 becomes 51200.
     * Nothing is clamped while Game.cameraTarget is -1 or the actor is hidden, dead or paused.
     */
    private void clampY() {
        if (Game.cameraTarget == -1 || hidden || dead || paused)
            return;
        // A type 6 actor in state 62 may go past the upper limit.
        if (instanceCount != 0 && posY > instanceCount && (type != 6 || state != 62)) {
            StringBuffer stringbuffer = new StringBuffer();
            stringbuffer.append("Adjusting ").append(typeId).append("'s Y to ").append(instanceCount >> 8);
            posY = instanceCount;
        }
        if (minY != 0 && posY < minY) {
            StringBuffer stringbuffer1 = new StringBuffer();
            stringbuffer1.append("Adjusting ").append(typeId).append("'s Y to ").append(minY >> 8);
            posY = minY;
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
        takeDamage(damage, stagger, 0, stun, false);
    }

    private void takeDamage(int baseDamage, int stagger, int lockHits, boolean stun, boolean alt) {
        // Scales by scene: with currentScene 2 and baseDamage 50, (100 + 40) * 50 / 100 = 70.
        // Integer division rounds down.
        int damage = (100 + (currentScene * 20)) * baseDamage / 100;
        if (Game.invincible)
            return;
        if (Game.player.state == 2 || damage <= 0)
            return;
        if (Game.player.state == 4 || Game.player.state == 17)
            return;
        // Any time on fastTimer, or any ammo held by the player, blocks the hit.
        if (fastTimer > 0 || Game.player.ammo > 0)
            return;
        switch (Game.player.state) {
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
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append("Hurt in state ").append(Game.player.state);
        if (Game.player.state == 101)
            attackEnabled = true;
        Game.eventFlags |= 0x20;
        // Once a hit has landed, aiDisabled is true, so later hits of 100 or less take away no
        // health, yet the effect and the hurt reaction below still run.
        if (aiDisabled && damage <= 100)
            damage = 0;
        Game.player.createEffect(0);
        Game.player.comboLock = stagger;
        Game.player.verticalSpeed += lockHits;
        StringBuffer stringbuffer1 = new StringBuffer();
        stringbuffer1.append("Taking damage ").append(damage);
        Game.player.health -= damage;
        aiDisabled = true;
        flashTimer = 500;
        // On death, health is clamped to 0, the position and height are stored only when
        // attackEnabled is set (state 101 sets it above), and the player turns to face this actor.
        // State 2 then blocks any further damage.
        if (Game.player.health <= 0) {
            Game.player.health = 0;
            if (attackEnabled) {
                savedX = Game.player.posX;
                savedY = Game.player.posY;
                hitStop = Game.player.height;
            }
            attackTimer = 3000;
            if (posX < Game.player.posX) {
                Game.player.facing = 0;
            } else {
                Game.player.facing = 1;
            }
            Game.player.setState2(2);
            flying = true;
            return;
        }
        // The && binds tighter than ||, so state 15 counts only when the attached actor is not in
        // state 3 or 6, while states 14, 17, 18 and 19 count on their own.
        if (Game.player.attachedTo != null && (Game.player.state == 14 || Game.player.state == 18 || Game.player.state == 19 || Game.player.state == 17 || Game.player.state == 15 && Game.player.attachedTo.state != 3 && Game.player.attachedTo.state != 6)) {
            Game.player.setState2(17);
        } else
        if (Game.player.state == 80 || Game.player.state == 82) {
            Game.player.setState2(81);
        } else
        if (stun) {
            if (posX < Game.player.posX) {
                Game.player.facing = 0;
                Game.player.comboLock = 100;
            } else {
                Game.player.facing = 1;
                Game.player.comboLock = -100;
            }
            Game.player.setState2(35);
            Game.playMusic(30, false);
        } else {
            Game.player.setState2(4);
            Game.playMusic(14, false);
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

}
