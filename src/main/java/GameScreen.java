import javax.microedition.lcdui.Image;
import java.io.ByteArrayInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;

public final class GameScreen extends GameUtil implements GameLayout, ScreenSize, Metrics {

    static int prevState;
    public static int currentState;
    private static int pendingState;
    private static boolean stateChangePending;
    private static boolean stateEntryDue;
    public static int frameCount;
    private static int stateMillis;
    private static int loadPhase;
    private static int loadProgress;
    private static int loadStepCount;
    // Current screen and the one to return to
    public static int screenCode;
    public static int targetState;
    private static boolean cinematicFlagSet;
    private static boolean loadDone;
    private static boolean loadActive;
    private static boolean pendingRedraw;
    private static String statusText = "";
    private static int messageTop = -1;
    private static int messageBottom = -1;
    private static boolean hudVisible = false;
    // Entries with the top bit set are disabled; the low 28 bits hold the text id.
    // menu entries; the low 28 bits hold the text id
    private static int[] menuItems = new int[30];
    private static int actionIndex;
    // selected entry of the menu (0-based)
    private static int selectedIndex;
    // index of the first visible entry (scroll)
    private static int scrollOffset;
    private static int itemCount;
    // entries visible per menu page
    private static int menuVisibleRows;
    private static int delayTimer;
    private static int modeIndex;
    private static int lineOverflow = 0;
    private static int scrollAnimOffset = 0;
    private static int[] defaultMenu = { 77, 33, 45, 333, 49, 38, 39, 41, 43 };
    /**
     * Each entry is 130 plus the levelIds entry at the same index, so 7 maps to 137. Both tables
     * must keep the same length and order.
     */
    private static int[] menuItemIds = { 130, 132, 131, 133, 137, 136, 139, 138, 140, 141, 142, 143, 144, 145, 146, 147, 148 };
    /**
     * '\037' is an octal char literal and is stored here as the int 31.
     */
    private static int[] alternateMenu =  { 78, 38, 39, '\037', 43 };
    private static int[] paletteMenuIds;
    private static int[] hintIds = { 19, 20 };
    private static int[] musicTrackIds = { 14, 67, 66 };
    private static int[] evenFrameIds = { 184, 186, 188, 190, 192, 194, 196, 198, 200, 204, 206, 210, 212, 214 };
    /**
     * Each entry is one more than the evenFrameIds entry at the same index. Both hold fourteen ids
     * with matching gaps, so 202/203 and 208/209 are absent from the pairs.
     */
    private static int[] achievementDescIds = { 185, 187, 189, 191, 193, 195, 197, 199, 201, 205, 207, 211, 213, 215 };
    /**
     * These are nine consecutive ids from 387 to 395; paletteMenuIds in the static block holds the two
     * ids just below, 385 and 386.
     */
    private static int[] optionTextIds = { 387, 388, 389, 390, 391, 392, 393, 394, 395 };
    private static int[] helpIds = { 334, 46, 47, 331, 332, 351 };
    public static final int[] flagIcons = { 218, 219, 220, 221, 222, 223, 224, 225, 226, 227, 228, 229,
        230, 231, 232, 233, 234, 235, 236, 237,
        // Entries of the comics list (one per bit of unlockMask)
        238, 239, 240, 241, 242, 243, 244, 245 };
    /**
     * Each entry is the flagIcons entry at the same index plus 28. Both tables hold 28 ids and
     * together form one unbroken range from 218 to 273.
     */
    private static int[] comicDescIds = { 246, 247, 248, 249, 250, 251, 252, 253, 254, 255, 256, 257, 258, 259, 260, 261,
        // text id of each comic's description
        262, 263, 264, 265, 266, 267, 268, 269, 270, 271, 272, 273 };
    /** Allowed values of saveData[0]; the first one is the fallback. */
    private static int[] supportedLanguages  = { 0 };

    // while true the content is not drawn
    private static boolean busy = false;
    private static boolean bannerShown = false;
    private static int menuMode;

    private static int commandId;
    static String currentText;
    private static int commandResult;
    private static boolean canSelectAlt;

    private static int panelHeight;
    private static int savedCursor;
    private static int[] patternTile;

    private static boolean debugInfo = false;

    /** Physics flags of the current map, one byte per tile. */
    private static byte[] physicsMap;
    /** Working buffer for physics map construction. */
    private static byte[] newPhysicsMap;

    /**Number of cinematics*/
    private static int cinematicCount;
    /**Identifies cinema tracks data*/
    static short[] cinematicIds;
    /**The cinema descriptions have specific number of tracks for every cinema, so this array stores how many tracks a specific cinema has.*/
    static byte[] trackCounts;
    /**Number of tracks over all cinematics*/
    private static int trackCountTotal;
    /**Start position of every track in the data, plus one more entry holding the end of the last track*/
    static short[] trackOffsets;
    static byte[] cinemaBytes;
    private static boolean[] trackRunning;
    private static int[] trackFrame;
    private static byte[] trackTypes;
    private static byte[] trackFlags;
    private static int[] trackPrevRecord;
    private static int[] trackNextRecord;
    private static int[] trackEnds;
    private static int[] deltaX;
    private static int[] deltaY;

    private static Actor[] scriptedObjects;
    private static Actor[] scriptedActors;
    private static int activeTrackCount;
    private static int activeTrackBase;
    private static boolean cinematicSkippable;
    private static int skipCinematicId;
    private static Actor focus;

    private static Actor grabbedActor;
    static int cooldown;
    static int bonusInterval;
    private static int        lastFacing;
    private static int leadTargetX;
    static int stateTimer;
    private static boolean leadHeld;
    static boolean        active;
    private static int    sceneCounter;
    private static int  sceneIndex;
    private static int secondTier;
    private static int[] killThresholds;
    private static int[] comboThresholds;
    private static int[] coinThresholds;
    private static int killGoal;
    private static int slotIdBase;
    private static int slotIdMid;
    private static int slotIdHigh;
    private static int slotIdTop;
    private static int slotIdFirst;
    private static int slotIdNone;
    private static int comboBase;
    private static int comicsAward;
    private static int zeroStatsAward;
    private static int maxAttackAward;
    private static int maxHealthAward;
    private static int maxRageAward;
    private static int firstAchievementId;

    private static int            killGoalAward;
    public static int            allComicsAward;
    private static int            coinBase;
    static int            achievementCount;
    public static int        gameState;
    private static String[]       titles;
    private static String[]       descriptions;
    private static int[]    slotArg;
    private static int[]    slotTimer;
    private static int[]           slotState;
    private static int[]         slotDisplayY;
    // per-slot slide position used for painting
    private static int[]           slotCurY;
    private static int[]           slotStartY;
    private static int[] slotStackY;
    private static int[]           slotTargetY;
    private static int[] slotEndY;
    private static int[] slotKind;
    private static int maxRandX;
    private static int particleBottom;
    private static int[] particleX;
    private static int[] particleY;
    private static int[] particleSpeed;
    private static int[] greyShades;
    private static int[]           backdropColors;
    private static boolean         animating;
    private static int      animFrame;
    private static int      animTimer;
    private static int     animPhase;
    private static int[][] backdropTiles;
    private static boolean levelsUnlocked;
    private static int   unlockLevelsIndex;
    /**
     * Each key sequence has its own index field, and the static block sets all of them to 0, so
     * matching starts from the first entry.
     */
    private static int[] unlockLevelsSeq = { 8, 14, 13, 14, 9, 9 };
    public static boolean      sequenceBDone;
    private static int sequenceBIndex;
    private static int[] sequenceB = { 12, 8, 10, 10, 8 };
    private static int skipCodeIndex;
    private static int[] skipCode = { 8, 9, 8, 14, 10, 14 };
    private static int rageCodeIndex;
    private static int[] rageCode = { 13, 12, 15, 9, 13 };
    private static int godCodeIndex;
    private static int[] godCode = { 12, 12, 9, 10, 10, 14 };
    private static int unlockCodeIndex;
    private static int[] unlockCode = { 8, 12, 12, 10, 8, 13 };
    private static int hintTimer;
    private static int lightingMode;
    private static int dimLevel;
    // Page shown on the help screen
    static int helpPage;
    private static boolean actionPending;
    // whether the stat panel is shown
    private static boolean pendingSkip;
    // image background (true) or black (false)
    private static boolean ghostMode;
    public static boolean      altPalette;
    static boolean    hasRetry;
    private static byte        bubbleState;

    private static boolean bonusLevel;
    private static Image backgroundImage;
    private static Image fadeBottomImage;
    public static boolean             inCinematic;
    private static String        timeText;
    private static int        halfViewWidth;
    private static int        halfViewHeight;
    public static int        battlezoneId;
    public static int               cameraY;
    private static boolean letterboxOn;
    public static  int            debugView;
    private static boolean       fromLevelSelect;
    public static boolean    followsLeft;

    public static int bannerTimer;
    private static boolean debugGrid;

    private static boolean blinkPhase;
    // asks for the whole background to be redrawn
    private static boolean blinkPending;

    /**
     * This is also reset to 0 on init so the first blink toggles on the first drawn frame.
     */
    // ms restantes hasta el siguiente parpadeo
    private static int blinkTimer;
    private static boolean bonusUnlocked;
    public static boolean cursorActive;

    private static int cinematicStateCount;
    private static int countedItems;
    /**
     * A count of 28 means the bar is full and the label reads 100%.
     */
    // progreso sobre 28
    private static int comicCount;
    private static int[] safeArea;
    // -------------------------------------------------------------------------
    // Shared images
    // -------------------------------------------------------------------------
    private static Image[] images;

    /** Loaded animation sets. */
    public static AnimationSet[] sprites;
    /** Animation set used to draw map tiles. */
    private static AnimationSet mainSprite;
    private static AnimationSet secondarySprite;
    /** Physics flags indexed by tile index. */
    private static byte[] tilePhysics;

    private static TileAnimator menuAnim;
    private static TileAnimator    hintSprite;
    public static TileAnimator arrowEffect;
    private static TileAnimator cursorAnim;
    private static TileAnimator glowEffect;
    private static TileAnimator mapPanel;
    public static TileAnimator effectPanel;
    public static TileAnimator focusSprite;
    public static boolean      triggerEnd;
    public static boolean    gravityFlipped;
    public static boolean               flagReady;
    public static boolean    actorFollow;
    public static boolean        needsRefresh;
    public static boolean       freezeActors;
    public static boolean        cameraLocked;
    private static int bonusSpawnX;
    // Actor the web line is anchored to while actorFollow is on (command 132).
    public static Actor followTarget;
    private static int bonusTimer;
    private static int       respawnTimer;

    public static int bestTokens;
    public static int bestTime;
    public static int         encounterTimer;
    // Points available and the values of the three stats (300 at most)
    public static int        statPoints;
    /**
     * attackStat, healthStat and rageStat are the three stats, each from 0 to 300. statPoints is
     * the pool of unspent points, and every spend or refund moves one point between the pool and a
     * stat.
     */
    public static int             attackStat;
    public static int              healthStat;
    public static int             rageStat;
    /**
     * This is kept in 0..2 by the modulo steps. It also picks string 348 plus its value and the
     * cursor row.
     */
    // 0 attack, 1 health, 2 rage (the allocation cursor)
    private static int             selectedStat;
    public static Actor[]     entityList;

    private static boolean        dimPending;
    public static String pageText;
    public static int  pageWidth;

    private static int             dirtyTicks;
    private static int             introTimer;

    private static int             letterboxState;

    private static int             letterboxStep;
    public static int             speakerId;
    public static int               fogR;
    public static int               fogG;
    public static int               fogB;
    static int          unlockMask;

    static int   achievedMask;
    private static int  flagsA;
    // Saved points and stats (a refund cannot go below them)
    private static int             savedPoints;
    /**
     * savedAttack, savedHealth and savedRage hold the three stats as last saved, and savedPoints holds the pool. The
     * stats act as the lower limits for refunds.
     */
    private static int              savedAttack;
    private static int            savedHealth;
    private static boolean        awaitingKeyRelease;
    // Target of the player's scripted walk (game phase 5).
    public static Actor cinemaTarget;
    public static Actor nearestTarget;
    private static boolean   untimedBubble;
    public static int          floatTextIndex;
    private static int[] floatTextFrames = { 85, 86, 87 };
    private static boolean           mapReady;

    private static String[] levelResourcePaths;
    private static String[] mmapPaths;
    private static int[]        mmapCounts;
    private static boolean[] levelHasBoss;
    private static int[] cameraPresets;
    private static int[] levelSpriteIds;
    private static int[] levelMusic;
    private static int[] levelShifts;
    private static int[] levelIcons;
    private static int musicTrack;
    public static int             pendingLevel;
    static int[][] loadingScreenData;

    static short[][] spawnTable;
    private static TileAnimator minimapPanel;
    static boolean cinemaReady;
    static int rightBound;
    static int     leftLimit;
    private static boolean        screenDirty;
    static int levelTimer;
    public static int playMode;
    public static int prevPlayMode;
    static boolean soundReady;
    public static boolean musicPaused;
    private static boolean        pendingReset;
    private static boolean          cameraMoved;
    public static int currentLevel;
    public static Actor                 camera;
    public static Actor                 playerEntity;
    /*
     * Screen size, used to center the camera on a point
     */
    public static int    viewportWidth;
    public static int          viewportHeight;

    /**
     * Persistent save data byte array.
     *
     * Layout:
     *   [0]     = checked against supportedLanguages on load
     *   [1]     = sound flag
     *   [2]     = cleared on save
     *   [3]     = vibration flag
     *   [10-13] = unlockMask (int, big-endian)
     *   [14-17] = achievedMask (int, big-endian)
     *   [18]    = flagsA (byte)
     *   [20-23] = savedPoints (int, big-endian)
     *   [24-27] = savedAttack (int, big-endian)
     *   [28-31] = savedHealth (int, big-endian)
     *   [32-35] = savedRage (int, big-endian)
     *   [36]    = Actor.lives (byte, read on load)
     *   [37]    = set to 1 on load
     *   [38]    = bubbleState (byte)
     *   [40-43] = bestTime (int, big-endian)
     *   [44-47] = bestTokens (int, big-endian)
     *   [49]    = cleared on save
     */
    public static byte[]         saveData;
    private static boolean conditionFlag;
    private static boolean conditionAndMode;
    private static int condValue1;
    private static int condValue2;
    // Temp values of the level scripts: command 119 sets them, 104, 105 and 112 read them with
    // form 5. Indexed like saveData.
    private static int[] tempValues = new int[50];
    private static TileAnimator cinemaPlayer;
    private static int    dialogTopLine;
    private static int lineTotal;
    public static  String        dialogText;
    private static short[] dialogLines;
    public static short[] textLines;
    public static int linesPerPage;

    private static int    introStep;
    public static Actor[] sceneEntities;
    static int      stepCooldown;
    static int    cameraMinY;
    static short                 killCount;
    /** Current screen transition style (-1 = none). */
    private static  int            transitionType;
    /** Remaining steps of the current transition. */
    private static int            transitionStep;
    /** Total transition animation length. */
    private static int           transitionLength;
    private static int        transitionRepeat;
    private static int[]           transitionBuffer;
    static long   timeLeftMillis;
    static long    tokensTaken;
    static int         entityCounter;
    private static int       jitterRange;
    private static int              jitterCount;
    public static TileAnimator         aimSprite;
    public static  int                cinematicSlot;
    public static         boolean aimActive;
    public static  boolean                cinemaQueued;
    private static TileAnimator        listPanel;
    private static      int             cinemaDelay;

    private static int igpOffset;
    private static int[] keyMap;
    private static int[][]       scoreThresholds;
    // GameLayout and GameUtil both declare screenWidth/screenHeight; these hide both for GameScreen.
    static final int screenWidth = GameUtil.screenWidth, screenHeight = GameUtil.screenHeight;
    // Lives and collected pick-ups of a new game, set by resetGame.
    static int lives;
    static int collected;
    // Game state that Actor reads and writes.
    static boolean alertShown;
    static int alertTimer;
    static boolean arrowShown;
    static int arrowTimer;
    // The active battle zone (a type 7 actor) and the living boss, or null.
    static Actor battleZone;
    static Actor bossActor;
    // -1 while no camera target is set.
    static int cameraTarget = -1;
    // The cinematic caption needs wrapping again.
    static boolean textRewrap;
    // Tokens (type 24, kind 3) left in the level: counted from 0 as its records are read, counted
    // down on pickup in a bonus level.
    static int tokensLeft;
    static int eventCount;
    static int eventFlags;
    static boolean flagG;
    static int grabState;
    static boolean groundDisabled;
    // Panel animation beside the player (built by an actor, drawn and advanced with the player).
    static TileAnimator playerOverlay;
    static boolean hudHidden;
    // Set once the boss music has started.
    static boolean bossMusicStarted;
    static int lastBattleZone;
    // Player stats read by Actor: health (healthRank), the rage meter's bands (rageRank) and damage
    // (attackRank), set from the stat screen's values at each level load.
    static int healthRank;
    static int rageRank;
    static int attackRank;
    static int levelDelay;
    static boolean levelReset;
    static Actor linkedActor;
    static int linkedActorId;
    static boolean messageShown;
    static int playerCooldown;
    static boolean playerRaised;
    // The scroll stays locked until the player passes scrollLockX (24.8).
    static int scrollLockX;
    static boolean scrollLocked;
    static Actor[] spawnPoints;
    // 0 = the time limit counts down.
    static int timerMode;

    static
    {
        int[] hintPair = {19, 20};
        paletteMenuIds = new int[]{385, 386};
        int[] indexPair = {6, 7};
        cinematicSkippable = false;
        leadHeld = false;
        // Offsets are in 8-bit fixed point. The division runs first and drops any remainder, then
        // the shift multiplies by 256; for the negated terms the minus is applied before the
        // shift. A width of 240 gives 240 / 8 = 30, stored as 7680. Entry i here pairs with entry
        // i of offsetsY, and both hold twelve entries.
        int[] offsetsX = {0, -(Metrics.AREA_WIDTH / 8) << 8, Metrics.AREA_WIDTH / 8 << 8, 0,
                -(Metrics.AREA_WIDTH / 8) << 8, Metrics.AREA_WIDTH / 8 << 8, -(Metrics.AREA_WIDTH / 3) << 8,
                -(Metrics.AREA_WIDTH / 4) << 8, -(Metrics.AREA_WIDTH / 4) << 8, Metrics.AREA_WIDTH / 3 << 8,
                Metrics.AREA_WIDTH / 4 << 8, Metrics.AREA_WIDTH / 4 << 8};
        // Uses the same 8-bit fixed-point form as offsetsX; a height of 320 gives 320 / 4 = 80,
        // stored as 20480.
        int[] offsetsY = {-(Metrics.AREA_HEIGHT / 3) << 8, -(Metrics.AREA_HEIGHT / 4) << 8,
                -(Metrics.AREA_HEIGHT / 4) << 8, Metrics.AREA_HEIGHT / 3 << 8, Metrics.AREA_HEIGHT / 4 << 8,
                Metrics.AREA_HEIGHT / 4 << 8, 0, -(Metrics.AREA_HEIGHT / 8) << 8,
                Metrics.AREA_HEIGHT / 8 << 8, 0, -(Metrics.AREA_HEIGHT / 8) << 8,
                Metrics.AREA_HEIGHT / 8 << 8};
        active = false;
        sceneCounter = 0;
        sceneIndex = 0;
        secondTier = 1;
        killThresholds = new int[]{100, 200};
        comboThresholds = new int[]{25, 50};
        coinThresholds = new int[]{100, 200};
        killGoal = 20;
        // These five ids are fixed negatives counting up to slotIdNone at 0, so they never collide
        // with the non-negative ids assigned by the chain below.
        slotIdBase = -5;
        slotIdMid = -4;
        slotIdHigh = -3;
        slotIdTop = -2;
        slotIdFirst = -1;
        slotIdNone = 0;
        // consecutive slot indices laid out after the threshold tables
        gameState = achievementCount = (coinBase = (allComicsAward = (killGoalAward = (firstAchievementId = (maxRageAward = (maxHealthAward
                = (maxAttackAward = (zeroStatsAward = (comicsAward = (comboBase = 0 + killThresholds.length)
                + comboThresholds.length) + 1) + 1) + 1) + 1) + 1) + 1) + 1) + 1) + coinThresholds.length;
        // The chained assignment above numbers the remaining slot ids upward from the threshold
        // table lengths. With two-entry tables this gives comboBase 2, comicsAward 4, zeroStatsAward 5,
        // maxAttackAward 6, maxHealthAward 7, maxRageAward 8, firstAchievementId 9, killGoalAward 10, allComicsAward 11, coinBase
        // 12, and 14 for both achievementCount and gameState. Changing the length of any threshold table
        // moves every id assigned after it.
        titles = new String[5];
        descriptions = new String[5];
        // The title, description and per-slot arrays all share the size 5, so one index addresses
        // the same slot in each.
        slotArg = new int[5];
        slotTimer = new int[5];
        slotState = new int[5];
        slotDisplayY = new int[5];
        slotCurY = new int[5];
        slotStartY = new int[5];
        slotStackY = new int[5];
        slotTargetY = new int[5];
        slotEndY = new int[5];
        slotKind = new int[5];
        // These values are captured once when the class initializes, so later changes to
        // GameUtil.screenWidth or screenHeight do not reach these copies. Because GameScreen
        // extends GameUtil, GameUtil's static initializer has already run by this point.
        maxRandX = GameUtil.screenWidth;
        particleBottom = GameUtil.screenHeight;
        // The three particle arrays share 64 entries, with one index per particle.
        particleX = new int[64];
        particleY = new int[64];
        particleSpeed = new int[64];
        greyShades = new int[]{10790052, 6052956, 4079166, 2368548};
        backdropColors = new int[]{-1996488705, -1426063361};
        animating = false;
        animFrame = 0;
        animTimer = 0;
        animPhase = 0;
        levelsUnlocked = false;
        unlockLevelsIndex = 0;
        sequenceBDone = false;
        sequenceBIndex = 0;
        skipCodeIndex = 0;
        rageCodeIndex = 0;
        godCodeIndex = 0;
        unlockCodeIndex = 0;
        lightingMode = 0;
        dimLevel = 0;
        helpPage = 0;
        bubbleState = 0;
        bonusLevel = false;
        battlezoneId = -1;
        cameraY = 0;
        letterboxOn = true;
        fromLevelSelect = false;
        cursorActive = false;
        tilePhysics = null;
        mapPanel = null;
        encounterTimer = 50;
        speakerId = 0;
        fogR = 1;
        fogG = 1;
        fogB = 0;
        unlockMask = 0;
        achievedMask = 0;
        cinemaTarget = null;
        nearestTarget = null;
        untimedBubble = false;
        floatTextIndex = -1;
        mapReady = false;
        // This table, levelHasBoss, levelSpriteIds, levelMusic, levelShifts and levelIcons each
        // hold 19 entries, one per position. Adding an entry to one means extending all six to
        // keep them the same length.
        levelResourcePaths = new String[]{"/14", "/15", "/16", "/17", "/18", "/19", "/20", "/21", "/22", "/23",
                "/24", "/25", "/26", "/27", "/28", "/29", "/30", "/31", "/32"};
        mmapPaths = new String[]{"/10", "/11", "/12", "/13"};
        // Holds one count for each path in mmapPaths, matched by index; both have four entries.
        mmapCounts = new int[]{8, 3, 6, 3};
        levelHasBoss = new boolean[]{false, false, false, false, true, true, false, false, false, false, false,
                false, false, false, false, true, false, false, false};
        // Holds 37 entries, so unlike the 19-entry tables around it, it is not sized to
        // levelResourcePaths.
        cameraPresets = new int[]{0, 1, -1, 2, 12, 6, 8, 9, 10, 11, 12, 16, -1, -1, 9, 13, -1, -1, 9, -1, 14, 12,
                -1, 9, 3, 3, 4, 0, 4, -1, -1, 15, -1, -1, -1, -1, -1};
        levelSpriteIds = new int[]{0, 3, 2, 2, 4, 4, 0, 0, 5, 0, 2, 0, 2, 3, 5, 6, 1, 1, 1};
        levelMusic = new int[]{1, 3, 1, 3, 1, 1, 1, 1, 1, 1, 1, 1, 1, 3, 1, 1, 0, 1, 1};
        levelShifts = new int[]{0, 0, 2, 0, 0, 0, 1, 2, 0, 2, 1, 1, 3, 0, 0, 0, 0, 0, 0};
        levelIcons = new int[]{2, 5, 0, 3, 2, 1, 4, 0, 5, 0, 6, 0, 5, 0, 0, 0, 0, 0, 0};
        screenDirty = false;
        soundReady = false;
        musicPaused = false;
        pendingReset = false;
        cameraMoved = false;
        currentLevel = 0;
        dialogText = null;
        dialogLines = new short[100];
        textLines = null;
        cameraMinY = -50000;
        transitionType = -1;
        transitionStep = 0;
        transitionLength = 0;
        transitionRepeat = 0;
        aimSprite = null;
        listPanel = null;
        keyMap = null;
        // Both rows hold five entries. The first rises by 10 per step and the second falls by 30
        // per step.
        scoreThresholds = new int[][]{{10, 20, 30, 40, 50}, {360, 330, 300, 270, 240}};
    }

    protected final void stop() {
        try {
            // Any exception from SoundPlayer.stop is swallowed, so the stopped flag below is set even
            // when stopping the engine fails.
            SoundPlayer.stop();
        } catch (Exception e) {}
        GameUtil.stopped = true;
    }

    public static void setPendingState(int state) {
        // Only the pending state is recorded here; currentState is left unchanged.
        pendingState = state;
        // Every call sets stateChangePending back to true, whatever its previous value.
        stateChangePending = true;
    }

    /**
     * Remembered cursor per menu: slot 0 main, 2 options, 3 on/off, 4 pause, 6 level select, 9
     * language, 10 toggle setting.
     */
    /**
     * Indexed by the menu id passed to initMenuAt (6, 8 and 9 here); each screen stores its
     * selection here when it leaves.
     */
    /**
     * In this class only indices 0 and 7 are written.
     */
    private static int[] cinematicSlots = new int[11];
    /**
     * Levels in play order. An index is a progress position, and saveData[9] stores one. The
     * values are level ids, held in currentLevel and used to index per-level tables and texts.
     * Position 1, for example, is level id 2.
     */
    /**
     * collideSprites compares currentLevel with entries 10 and 15, so reordering this table moves
     * those collision rules to other levels.
     */
    /**
     * Parallel to menuItemIds: entry i of menuItemIds is 130 plus levelIds[i], so reorder both
     * arrays together.
     */
    /**
     * Positions 3, 5, 7, 8 and 10 are the ones compared against currentLevel in the stats screen.
     */
    public static final int[] levelIds = {0, 2, 1, 3, 7, 6, 9, 8, 10, 11, 12, 13, 14, 15, 16, 17, 18};
    static boolean invincible;

    // Runs one phase of the current state: 0 enter, 1 update, 2 paint, 3 leave.
    private void runState(int phase) {
        // Each state handles phase 0 (enter), 1 (update), 2 (paint) and 3 (leave). A state not
        // listed here does nothing.
        switch (currentState) {
            case 1:
                {
                    if (phase == 0) {
                        initGraphics();
                        initData();
                        GameUtil.loadTextEntries("/1", 0, 1);
                        GameUtil.encoding = "UTF-8";
                        images = new Image[2];
                        sprites = new AnimationSet[14];
                        setSoundFlag(false);
                        actionPending = false;
                    }
                    // The boot state moves straight to the logo state on its first update.
                    if (phase == 1) {
                        setPendingState(2);
                    }
                    return;
                }
            case 2:
                {
                    if (phase == 0) {
                        try {
                            // The language pack is chosen by saveData[0]. If it fails to open,
                            // startup continues.
                            GameUtil.loadTextEntry("/" + GameUtil.getPackName(saveData[0]), 0);
                        } catch (Exception ignored) {}
                        GameUtil.openPack("/4");
                        sprites[0] = createSprite(0, 1, true, true);
                        sprites[12] = createSprite(1, 1, true, true);
                        GameUtil.closePack();
                        GameUtil.openPack("/2");
                        sprites[2] = createSprite(1, 7, false, true);
                        sprites[1] = createSprite(2, 3, false, true);
                        sprites[3] = createSprite(3, 3, false, false);
                        // The character map is read before closePack and shared by sprite sets 1,
                        // 2 and 3.
                        short[] charMap = (short[]) GameUtil.readPackObject(0);
                        sprites[1].setCharMap(charMap);
                        sprites[2].setCharMap(charMap);
                        sprites[3].setCharMap(charMap);
                        sprites[1].lineSpacing = 4;
                        sprites[3].lineSpacing = 4;
                        sprites[2].lineSpacing = 7;
                        sprites[1].charSpacing = 2;
                        sprites[2].charSpacing = 4;
                        sprites[3].charSpacing = 2;
                        GameUtil.closePack();
                        screenDirty = true;
                        safeArea = new int[4];
                        GameUtil.loadTextEntries("/1", 0, 1);
                        (mapPanel = new TileAnimator(sprites[0], 0, 0)).start(0, 1);
                        int logoX = GameUtil.screenWidth >> 1;
                        // The subtraction binds before the shift, so this is (screenHeight - frame
                        // height) / 2. With 320 and 60 it gives 130.
                        int logoY = GameUtil.screenHeight - sprites[0].getFrameHeight(0) >> 1;
                        mapPanel.posX = logoX;
                        mapPanel.posY = logoY;
                        prepareMenus();
                    }
                    if (phase == 1) {
                        mapPanel.advance(GameUtil.frameTime);
                        // && short-circuits, so finishLoading is only tried after stateMillis passes
                        // 14500. When it returns false, the loading screen runs with the title
                        // screen (3) as its target.
                        if (stateMillis > 14500 && !finishLoading()) {
                            targetState = 3;
                            screenCode = 0;
                            setPendingState(4);
                        }
                    }
                    if (phase == 2) {
                        // Intro timeline by stateMillis: below 7000 the animated logo on white, up
                        // to 10500 the second logo on white, then the intro text on black until
                        // loading starts.
                        if (stateMillis < 7000) {
                            // setColor uses only the low 24 bits, so -1 is white and -16777216 is
                            // black.
                            GameUtil.graphics.setColor(-1);
                            GameUtil.fillRect(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
                            mapPanel.draw();
                            screenDirty = false;
                        } else if (stateMillis < 10500) {
                            GameUtil.graphics.setColor(-1);
                            GameUtil.fillRect(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
                            sprites[12].drawFrame(GameUtil.graphics, 0, GameUtil.screenWidth >> 1,
                                    Metrics.LOGO_Y, 0, 0, 0);
                        } else {
                            GameUtil.graphics.setColor(-16777216);
                            GameUtil.fillRect(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
                            // modeIndex 66 marks the intro text as already laid out and wrapped, so
                            // that work runs once rather than every frame. The option menus later
                            // reuse modeIndex for other values.
                            if (modeIndex != 66) {
                                modeIndex = 66;
                                pageText = getText(27);
                                sprites[3].measure(pageText, null);
                                pageWidth = sprites[1].getLineHeight();
                                textLines = sprites[1].wrapLines(pageText, GameUtil.screenWidth - 30);
                            }
                            sprites[3].setPalette(0);
                            sprites[3].drawText(GameUtil.graphics, pageText, textLines,
                                    (GameUtil.screenWidth >> 1) + 10, GameUtil.screenHeight >> 1, 0, 9999, 3, -1);
                        }
                    }
                    // The logo sprite sets are released on leave; only the intro draws them.
                    if (phase == 3) {
                        mapPanel = null;
                        sprites[0] = null;
                        sprites[12] = null;
                    }
                    return;
                }
            case 3:
                {
                    if (phase == 0) {
                        setSoftKeys(-1, -1, false);
                        delayTimer = 2;
                        showQuestion(13, 0, false);
                        busy = true;
                        dirtyTicks = 1;
                    }
                    if (phase == 1) {
                        if (bannerShown) {
                            bannerShown = false;
                            if (commandId == 13) {
                                // Choice 1 of dialog 13 turns sound on and starts music 0. Any
                                // other choice turns sound off.
                                if (commandResult == 1) {
                                    setSoundFlag(true);
                                    playSound(0, true);
                                } else {
                                    setSoundFlag(false);
                                }
                            }
                        }
                        int key;
                        // Key 5 or 11 leaves the title screen for the main menu.
                        if ((key = GameUtil.getKeyPressed()) == 5 || key == 11) {
                            setPendingState(6);
                        }
                    }
                    if (phase == 2) {
                        GameUtil.graphics.drawImage(images[0], 0, 0, 0);
                        // blinking "press a key" prompt
                        if (!busy && (System.currentTimeMillis() & 0x200L) != 0L) {
                            drawLabel(2, 0, getText(24), GameUtil.screenWidth >> 1, GameUtil.screenHeight - 36, 3);
                            drawLabel(2, 0, getText(29), GameUtil.screenWidth >> 1, GameUtil.screenHeight - 18, 3);
                        }
                    }
                    return;
                }
            case 4:
                {
                    if (phase == 0) {
                        setSoftKeys(-1, -1, false);
                        loadDone = false;
                        cinematicFlagSet = true;
                        loadProgress = 0;
                        loadPhase = screenCode;
                        statusText = "";
                        // loadStepCount is the step count that fills the bar: 24 for kind 0, 60 for
                        // the level preview (kind 1), 4 for kind 2. Kind 0 drops the second intro
                        // logo and kind 1 the menu background before loading starts.
                        switch (loadPhase) {
                            case 0:
                                sprites[12] = null;
                                loadStepCount = 24;
                                pendingRedraw = true;
                                break;
                            case 1:
                                images[0] = null;
                                loadStepCount = 60;
                                pendingRedraw = false;
                                break;
                            case 2:
                                loadStepCount = 4;
                                pendingRedraw = true;
                                break;
                            default:
                                break;
                        }
                        loadActive = true;
                        // The resource cache restarts with 37 fresh slots, and System.gc runs
                        // before loading so that released data can be reclaimed first.
                        SoundPlayer.trackIndex = -1;
                        SoundPlayer.clips = new ByteArrayInputStream[37];
                        SoundPlayer.clipTypes = new int[37];
                        System.gc();
                        stopMusic();
                        stopMusic();
                        if (screenCode == 1 || loadPhase == 1) {
                            // The preview sprite is created once and reused. Its animation comes
                            // from loadingScreenData for the current level id.
                            if (minimapPanel == null) {
                                minimapPanel = new TileAnimator(sprites[7], 0, 0);
                            }
                            minimapPanel.start(loadingScreenData[currentLevel][0], 1);
                        }
                        sprites[1].setPalette(0);
                    }
                    if (phase == 3) {
                        // Leaving the loading state sets screenCode to 4, which matches none of
                        // the loading types above.
                        screenCode = 4;
                    }
                    if (phase == 1) {
                        runLoadStep();
                        int key;
                        // On the level preview the update stops here unless 5 or 11 was pressed
                        // this frame. finishLoading therefore waits for the player's confirm even
                        // after loading is done, while runLoadStep keeps running every frame.
                        if ((screenCode == 1 || loadPhase == 1) && (key = GameUtil.getKeyPressed()) != 5
                                && key != 11) {
                            return;
                        }
                        if (loadDone && !GameUtil.interrupted) {
                            finishLoading();
                        }
                    }
                    if (phase == 2 && loadActive) {
                        GameUtil.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
                        if (pendingRedraw || GameUtil.interrupted) {
                            GameUtil.graphics.setColor(0);
                            GameUtil.fillRect(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
                        }
                        if (screenCode != 1 && loadPhase != 1) {
                            if (loadActive && screenCode != 3) {
                                new StringBuffer().append(" loading_Type ").append(screenCode);
                                int barFill;
                                // Fill width is proportional to progress and clamped to the full
                                // bar if progress passes loadStepCount. Progress 12 of 24 fills
                                // half of BAR_WIDTH.
                                if ((barFill = Metrics.BAR_WIDTH * loadProgress / loadStepCount) > Metrics.BAR_WIDTH) {
                                    barFill = Metrics.BAR_WIDTH;
                                }
                                int barX = Metrics.BAR_X;
                                int barY = Metrics.BAR_Y;
                                int barWidth = Metrics.BAR_WIDTH;
                                fillGradient(barX, barY, barWidth, 8, 5616851, 5616851, 8, 1);
                                fillGradient(barX + 1, barY + 1, barWidth - 3, 6, 0, 0, 8, 1);
                                if (barFill > 8) {
                                    fillGradient(barX, barY, barFill, 8, 10034432, 10034432, 8, 1);
                                }
                                GameUtil.graphics.setColor(16743201);
                                GameUtil.fillRect(barX + 1, barY + 1, barFill - 30 - 2, 6);
                                GameUtil.setClip(barX + 1, barY, barWidth - 3, 8);
                                // bright tip at the end of the filled part
                                fillGradient(barX + (barFill - 30 - 1), barY + 1, 29, 6, 16743201, 16766243, 8, 1);
                                GameUtil.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
                            }
                        } else {
                            GameUtil.graphics.setColor(0);
                            GameUtil.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
                            GameUtil.fillRect(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
                            sprites[13].drawFrame(GameUtil.graphics, 7, Metrics.PREVIEW_FRAME_X, 0, 0, 0, 0);
                            minimapPanel.draw();
                            // Title and description texts are indexed by level id: 130 + id and
                            // 274 + id.
                            sprites[2].drawString(GameUtil.graphics, getText(130 + currentLevel),
                                    GameUtil.screenWidth >> 1, 35, 3, true);
                            String description = sprites[1].wrapText(getText(274 + currentLevel), 135);
                            sprites[1].drawString(GameUtil.graphics, description, GameUtil.screenWidth >> 1,
                                    (GameUtil.screenHeight >> 1) + 10 - 1, 3);
                            GameUtil.graphics.setColor(2856397);
                            GameUtil.fillRect((GameUtil.screenWidth >> 1) - (GameUtil.screenWidth >> 2) + 6, 170,
                                    (GameUtil.screenWidth >> 1) - 6, 14);
                            // Bit 0x100 blinks the prompt at 256 ms on and 256 ms off. On a
                            // visible frame the break ends painting, so the percentage below is
                            // not drawn.
                            if (cinematicFlagSet && loadDone && (System.currentTimeMillis() & 0x100L) != 0L) {
                                drawLabel(1, 0, getText(48), GameUtil.screenWidth >> 1, 172, 17);
                                break;
                            }
                            if (!loadDone) {
                                int percent;
                                int shownPercent;
                                // The shown percentage is rounded down to tens and becomes 100
                                // only above 95. With loadStepCount 24, progress 17 shows 70, and
                                // progress 23 gives 95, which still shows 90.
                                if ((percent = 100 * loadProgress / loadStepCount) > 95) {
                                    shownPercent = 100;
                                } else {
                                    shownPercent = percent / 10 * 10;
                                }
                                drawLabel(1, 0, getText(22) + " " + shownPercent + "%",
                                        GameUtil.screenWidth >> 1, 172, 17);
                                break;
                            }
                        }
                    }
                    return;
                }
            case 6:
                {
                    if (phase == 0) {
                        // A time challenge sets fromExtras for its own restarts; back at the menu,
                        // a level from the level select ends at the menu again.
                        Actor.fromExtras = false;
                        setupTitleMenu();
                        setSoftKeys(-1, 0, false);
                        if (pendingReset) {
                            playSound(0, true);
                            pendingReset = false;
                        }
                        dirtyTicks = 1;
                        // Promo mode -1 hides entry 49. Modes 0 to 2 replace it with another
                        // flagged entry.
                        switch (Input.readMode()) {
                            case -1:
                                removeMenuItem(49, true);
                                break;
                            case 0:
                                replaceMenuItem(49, 1073741873);
                                break;
                            case 1:
                                replaceMenuItem(49, 1073741860);
                                break;
                            case 2:
                                replaceMenuItem(49, 1073741859);
                                break;
                            default:
                                break;
                        }
                        // saveData[48] is rewritten each time the main menu opens, to record
                        // whether a promo is present.
                        if (Input.hasPromo()) {
                            saveData[48] = 1;
                        } else {
                            saveData[48] = 0;
                        }
                        screenDirty = true;
                    }
                    if (phase == 3) {
                        cinematicSlots[0] = selectedIndex;
                    }
                    if (phase == 1) {
                        if (bannerShown) {
                            bannerShown = false;
                            dirtyTicks = 1;
                            if (commandId == 25 && commandResult == 1) {
                                GameUtil.runState = -1;
                                // break leaves the switch, so updateDialog is skipped once
                                // exitState is set.
                                break;
                            }
                            if (commandId == 71 && commandResult == 1) {
                                delayTimer = 5;
                                showQuestion(383, 0, true);
                                savedPoints = 0;
                                statPoints = 0;
                                savedAttack = 0;
                                attackStat = 0;
                                savedHealth = 0;
                                healthStat = 0;
                                savedRage = 0;
                                Actor.aggression = 0;
                                rageStat = 0;
                                // saveData[36] holds the lives count and saveData[9] the progress
                                // position in levelIds. Both return to new-game values before
                                // saveGame.
                                saveData[36] = 3;
                                Actor.lives = 3;
                                saveData[9] = 0;
                                // Saved totals are stored big-endian, four bytes each: 20-23
                                // score, 24-27 time, 28-31 count, 32-35 bonus. A value 0x01020304
                                // would be stored as 1, 2, 3, 4. Here all four are zero.
                                saveData[20] = (byte) (savedPoints >> 24);
                                saveData[21] = (byte) (savedPoints >>> 16);
                                saveData[22] = (byte) (savedPoints >>> 8);
                                saveData[23] = (byte) savedPoints;
                                saveData[24] = (byte) (savedAttack >> 24);
                                saveData[25] = (byte) (savedAttack >>> 16);
                                saveData[26] = (byte) (savedAttack >>> 8);
                                saveData[27] = (byte) savedAttack;
                                saveData[28] = (byte) (savedHealth >> 24);
                                saveData[29] = (byte) (savedHealth >>> 16);
                                saveData[30] = (byte) (savedHealth >>> 8);
                                saveData[31] = (byte) savedHealth;
                                saveData[32] = (byte) (savedRage >> 24);
                                saveData[33] = (byte) (savedRage >>> 16);
                                saveData[34] = (byte) (savedRage >>> 8);
                                saveData[35] = (byte) savedRage;
                                saveGame();
                            } else if (commandId == 383 && commandResult == 1) {
                                currentLevel = levelIds[14];
                                stopMusic();
                                targetState = 14;
                                screenCode = 1;
                                setPendingState(4);
                            } else if (commandId == 383 && commandResult == 0) {
                                currentLevel = levelIds[12];
                                stopMusic();
                                targetState = 14;
                                screenCode = 1;
                                setPendingState(4);
                            }
                            if (commandId == 383 && commandResult == 2) {
                                setupTitleMenu();
                            }
                        } else {
                            // key sequences typed on the main menu
                            boolean cheatUsed;
                            cheats: {
                                int key;
                                // Each code keeps its own progress counter. A matching key
                                // advances it, any other real key resets it to 0, and -1 (no key
                                // this frame) leaves it alone. A wrong key is not re-tested
                                // against the first element, so it cannot start a new attempt. All
                                // three codes see the same key in one frame.
                                if ((key = GameUtil.getKeyPressed()) == unlockLevelsSeq[unlockLevelsIndex]) {
                                    if (++unlockLevelsIndex == unlockLevelsSeq.length) {
                                        unlockLevelsIndex = 0;
                                        levelsUnlocked = true;
                                        delayTimer = 2;
                                        showText(getText(72));
                                        cheatUsed = true;
                                        break cheats;
                                    }
                                } else if (key != -1) {
                                    unlockLevelsIndex = 0;
                                }
                                if (key == sequenceB[sequenceBIndex]) {
                                    if (++sequenceBIndex == sequenceB.length) {
                                        sequenceBIndex = 0;
                                        sequenceBDone = true;
                                        delayTimer = 2;
                                        showText(getText(73));
                                        cheatUsed = true;
                                        break cheats;
                                    }
                                } else if (key != -1) {
                                    sequenceBIndex = 0;
                                }
                                if (key == unlockCode[unlockCodeIndex]) {
                                    if (++unlockCodeIndex == unlockCode.length) {
                                        unlockCodeIndex = 0;
                                        unlockMask = 268435455;
                                        delayTimer = 2;
                                        showText(getText(74));
                                        cheatUsed = true;
                                    } else {
                                        cheatUsed = false;
                                    }
                                } else {
                                    if (key != -1) {
                                        unlockCodeIndex = 0;
                                    }
                                    cheatUsed = false;
                                }
                            }
                            // A completed code ends the update, so its last key is not also used
                            // as menu navigation. updateDialog is skipped for this frame too.
                            if (cheatUsed) {
                                return;
                            }
                            updateInput();
                            // Confirm is refused while awaitingKeyRelease is set. The flag and the key
                            // state are cleared only once no key is held, so a key still held down
                            // cannot select an item.
                            if (GameUtil.getHeldKey() == -1 && awaitingKeyRelease) {
                                awaitingKeyRelease = false;
                                GameUtil.clearKeys();
                            }
                            int key;
                            if (((key = GameUtil.getKeyPressed()) == 18 || key == 5 || key == 11) && !awaitingKeyRelease) {
                                // Confirm is ignored until the menu's idle animation 9 is running,
                                // so presses during the opening animation do nothing.
                                if (menuAnim.sequence != 9) {
                                    return;
                                }
                                playConfirmSound();
                                // Menu entries carry flag bits above bit 27. Only the low 28 bits
                                // are the item id, so every comparison masks with 0xfffffff.
                                if ((menuItems[selectedIndex] & 0xfffffff) == 33) {
                                    cinematicSlots[0] = selectedIndex;
                                    fromLevelSelect = false;
                                    // With no progress (saveData[9] == 0), dialog 71 is skipped;
                                    // its yes-answer wipes the saved totals. The start-level
                                    // choice, dialog 383, comes up directly.
                                    if (saveData[9] == 0) {
                                        delayTimer = 5;
                                        showQuestion(383, 0, true);
                                    } else {
                                        delayTimer = 5;
                                        showQuestion(71, 0, true);
                                    }
                                } else if ((menuItems[selectedIndex] & 0xfffffff) == 77) {
                                    fromLevelSelect = false;
                                    // Continue resumes at the saved progress position.
                                    currentLevel = levelIds[saveData[9]];
                                    stopMusic();
                                    // Seeding from frameCount makes the random sequence depend on
                                    // the moment the player confirmed.
                                    GameUtil.seedRandom(frameCount);
                                    targetState = 14;
                                    screenCode = 1;
                                    setPendingState(4);
                                } else if ((menuItems[selectedIndex] & 0xfffffff) != 49
                                        && (menuItems[selectedIndex] & 0xfffffff) != 50
                                        && (menuItems[selectedIndex] & 0xfffffff) != 51) {
                                    if ((menuItems[selectedIndex] & 0xfffffff) == 45) {
                                        fromLevelSelect = true;
                                        cinematicSlots[6] = 0;
                                        delayTimer = 4;
                                        targetState = 7;
                                        // Leaving a menu only sets targetState, delayTimer 4 and the
                                        // leave animation 10. setPendingState is not called here.
                                        menuAnim.start(10, 1);
                                    } else if ((menuItems[selectedIndex] & 0xfffffff) == 38) {
                                        cinematicSlots[2] = 0;
                                        delayTimer = 4;
                                        targetState = 8;
                                        menuAnim.start(10, 1);
                                    } else if ((menuItems[selectedIndex] & 0xfffffff) == 333) {
                                        cinematicSlots[9] = 0;
                                        delayTimer = 4;
                                        targetState = 23;
                                        menuAnim.start(10, 1);
                                    } else if ((menuItems[selectedIndex] & 0xfffffff) == 39) {
                                        ghostMode = true;
                                        delayTimer = 4;
                                        targetState = 24;
                                        menuAnim.start(10, 1);
                                    } else if ((menuItems[selectedIndex] & 0xfffffff) == 41) {
                                        delayTimer = 4;
                                        targetState = 15;
                                        menuAnim.start(10, 1);
                                    } else if ((menuItems[selectedIndex] & 0xfffffff) == 43) {
                                        delayTimer = 5;
                                        showQuestion(25, 0, true);
                                    } else if ((menuItems[selectedIndex] & 0xfffffff) == 44) {
                                        stopMusic();
                                        targetState = 18;
                                        screenCode = 1;
                                        setPendingState(4);
                                    } else if ((menuItems[selectedIndex] & 0xfffffff) == 46) {
                                        delayTimer = 4;
                                        targetState = 13;
                                        menuAnim.start(10, 1);
                                    } else if ((menuItems[selectedIndex] & 0xfffffff) == 47) {
                                        delayTimer = 4;
                                        targetState = 21;
                                        menuAnim.start(10, 1);
                                    }
                                } else {
                                    // The promo entries (49, 50, 51) stop music and save before
                                    // switching to the promo state with bubbleState 1.
                                    stopMusic();
                                    bubbleState = 1;
                                    saveGame();
                                    setPendingState(27);
                                }
                            }
                        }
                        updateDialog(true);
                    }
                    if (phase == 2) {
                        boolean promo = Input.hasPromo();
                        // The menu is repainted only when screenDirty is set, a promo is present,
                        // or the app was interrupted; otherwise the last frame stays on screen.
                        // Code that changes what a menu shows must set screenDirty.
                        if (screenDirty || promo || GameUtil.interrupted) {
                            GameUtil.graphics.drawImage(images[0], 0, 0, 0);
                            if (!busy) {
                                drawMenuPanel(GameUtil.graphics, -2135944429, -1);
                                // The cursor appears once the menu is idle (animation 9), or when
                                // the opening animation 8 is past frame 3.
                                if (menuAnim.sequence == 9 || menuAnim.sequence == 8 && menuAnim.frame > 3) {
                                    drawMenuList(GameUtil.graphics, Metrics.MENU_Y + (Metrics.MENU_HEIGHT >> 1));
                                }
                            }
                            screenDirty = false;
                        }
                    }
                    return;
                }
            case 7:
                runStageScreen(phase);
                return;
            case 8:
                {
                    if (phase == 0) {
                        initMenu(2, musicTrackIds, 7);
                        setSoftKeys(2, 0, false);
                        removeMenuItem(21, true);
                        dirtyTicks = 1;
                        screenDirty = true;
                    }
                    if (phase == 3) {
                        cinematicSlots[2] = selectedIndex;
                    }
                    if (phase == 1) {
                        if (bannerShown) {
                            bannerShown = false;
                            dirtyTicks = 1;
                            // A yes to dialog 69 clears unlocked levels and progress and saves at
                            // once.
                            if (commandId == 69 && commandResult == 1) {
                                killCount = 0;
                                resetProgress();
                                saveGame();
                                showText(getText(70));
                                busy = true;
                            }
                        } else {
                            updateInput();
                            int key;
                            if ((key = GameUtil.getKeyPressed()) != 18 && key != 5 && key != 11) {
                                if (key == 19) {
                                    playBackSound();
                                    delayTimer = 4;
                                    targetState = 6;
                                    menuAnim.start(10, 1);
                                }
                            } else {
                                playConfirmSound();
                                if ((menuItems[selectedIndex] & 0xfffffff) == 14) {
                                    // The on/off menu lists "on" first, so an enabled setting
                                    // preselects index 0.
                                    cinematicSlots[3] = isSoundEnabled() ? 0 : 1;
                                    modeIndex = 1;
                                    delayTimer = 4;
                                    targetState = 9;
                                    menuAnim.start(10, 1);
                                } else if ((menuItems[selectedIndex] & 0xfffffff) == 67) {
                                    cinematicSlots[3] = isVibrationEnabled() ? 0 : 1;
                                    // modeIndex tells the on/off state which setting it edits: 1
                                    // for sound, 2 for vibration.
                                    modeIndex = 2;
                                    delayTimer = 4;
                                    targetState = 9;
                                    menuAnim.start(10, 1);
                                } else if ((menuItems[selectedIndex] & 0xfffffff) == 66) {
                                    delayTimer = 5;
                                    showQuestion(69, 0, true);
                                } else if ((menuItems[selectedIndex] & 0xfffffff) == 21) {
                                    cinematicSlots[10] = altPalette ? 1 : 0;
                                    delayTimer = 4;
                                    targetState = 26;
                                    menuAnim.start(10, 1);
                                    hasRetry = true;
                                }
                            }
                        }
                        updateDialog(true);
                    }
                    if (phase == 2 && (screenDirty || GameUtil.interrupted)) {
                        GameUtil.graphics.drawImage(images[0], 0, 0, 0);
                        fillPattern(-1879048192);
                        fillAreaPattern(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
                        // While a dialog is open, or its answer is still unhandled, the dialog is
                        // drawn instead of the menu.
                        if (!busy && !bannerShown) {
                            drawMenuPanel(GameUtil.graphics, -2135944429, -1);
                            sprites[2].drawString(GameUtil.graphics, getText(38), GameUtil.screenWidth >> 1,
                                    Metrics.TITLE_Y, 3, true);
                            if (menuAnim.sequence == 9 || menuAnim.sequence == 8 && menuAnim.frame > 3) {
                                drawMenuList(GameUtil.graphics, Metrics.MENU_Y + (Metrics.MENU_HEIGHT >> 1));
                            }
                            GameUtil.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
                        } else {
                            drawDialogKeys(GameUtil.graphics);
                        }
                        screenDirty = false;
                    }
                    return;
                }
            case 9:
                {
                    if (phase == 0) {
                        initMenu(3, hintIds, 7);
                        setSoftKeys(2, 0, false);
                        dirtyTicks = 1;
                        screenDirty = true;
                    }
                    if (phase == 1) {
                        updateInput();
                        int key = GameUtil.getKeyPressed();
                        int keyAgain;
                        if ((keyAgain = GameUtil.getKeyPressed()) != 18 && keyAgain != 5 && keyAgain != 11) {
                            if (key == 19) {
                                playBackSound();
                                delayTimer = 4;
                                targetState = 8;
                                menuAnim.start(10, 1);
                            }
                        } else {
                            // Item 19 is "on" and 20 is "off". Sound is stored in setting slot 1
                            // and vibration in slot 3. Turning sound on plays music 0, and turning
                            // vibration on vibrates for 300 ms, so the change is noticed at once.
                            if ((menuItems[selectedIndex] & 0xfffffff) == 19) {
                                switch (modeIndex) {
                                    case 1:
                                        setSoundFlag(true);
                                        writeSaveByte(1, 1);
                                        playSound(0, true);
                                        break;
                                    case 2:
                                        setVibrationFlag(true);
                                        writeSaveByte(3, 1);
                                        vibrateFor(300);
                                        break;
                                    default:
                                        break;
                                }
                            } else if ((menuItems[selectedIndex] & 0xfffffff) == 20) {
                                switch (modeIndex) {
                                    case 1:
                                        // Music is stopped before sound is disabled.
                                        stopMusic();
                                        setSoundFlag(false);
                                        writeSaveByte(1, 0);
                                        break;
                                    case 2:
                                        setVibrationFlag(false);
                                        writeSaveByte(3, 0);
                                        break;
                                    default:
                                        break;
                                }
                            }
                            // Either choice returns to the options menu (8).
                            playConfirmSound();
                            delayTimer = 4;
                            targetState = 8;
                            menuAnim.start(10, 1);
                        }
                        updateDialog(true);
                    }
                    if (phase == 2 && (screenDirty || GameUtil.interrupted)) {
                        GameUtil.graphics.drawImage(images[0], 0, 0, 0);
                        fillPattern(-1879048192);
                        fillAreaPattern(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
                        drawMenuPanel(GameUtil.graphics, -2135944429, -1);
                        if (menuAnim.sequence == 9 || menuAnim.sequence == 8 && menuAnim.frame > 3) {
                            drawMenuList(GameUtil.graphics, Metrics.MENU_Y + (Metrics.MENU_HEIGHT >> 1));
                        }
                        GameUtil.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
                        switch (modeIndex) {
                            case 1:
                                sprites[2].drawString(GameUtil.graphics, getText(14), GameUtil.screenWidth >> 1,
                                        Metrics.TITLE_Y, 3, true);
                                break;
                            case 2:
                                sprites[2].drawString(GameUtil.graphics, getText(67), GameUtil.screenWidth >> 1,
                                        Metrics.TITLE_Y, 3, true);
                                break;
                            default:
                                break;
                        }
                        screenDirty = false;
                    }
                    return;
                }
            case 10:
                {
                    if (phase == 0) {
                        System.out.println("Sleep for a bit");
                        try {
                            // This blocks the thread for 250 ms. clearKeys then drops any key
                            // pressed before or during the wait, so the press that paused play
                            // cannot pick a pause entry.
                            Thread.sleep(250L);
                        } catch (Exception ignored) {}
                        GameUtil.clearKeys();
                        initMenuAt(4, alternateMenu, 3, 2);
                        menuAnim.start(17, 1);
                        setSoftKeys(2, 0, false);
                        stopMusic();
                        stopMusic();
                        dirtyTicks = 1;
                        screenDirty = true;
                        fillPattern(-1946157056);
                        inCinematic = true;
                        transitionType = -1;
                        transitionStep = 0;
                    }
                    if (phase == 3) {
                        cinematicSlots[4] = 0;
                    }
                    if (phase == 1) {
                        if (bannerShown) {
                            bannerShown = false;
                            dirtyTicks = 1;
                            // A yes to dialog 80 ends the level and returns to the main menu
                            // through loading kind 2, clearing bonusUnlocked first.
                            if (commandId == 80 && commandResult == 1) {
                                screenCode = 2;
                                targetState = 6;
                                bonusUnlocked = false;
                                setPendingState(4);
                                // break leaves the switch, skipping the rest of this update.
                                break;
                            }
                            if (commandId == 25 && commandResult == 1) {
                                GameUtil.runState = -1;
                                break;
                            }
                        } else {
                            updateInput();
                            int key;
                            if ((key = GameUtil.getKeyPressed()) != 18 && key != 5 && key != 11) {
                                // Back (19) resumes play the same way as the resume entry, with
                                // leave animation 19.
                                if (key == 19) {
                                    playBackSound();
                                    delayTimer = 4;
                                    targetState = 14;
                                    menuAnim.start(19, 1);
                                    inCinematic = true;
                                }
                            } else {
                                playConfirmSound();
                                if ((menuItems[selectedIndex] & 0xfffffff) == 78) {
                                    delayTimer = 4;
                                    targetState = 14;
                                    menuAnim.start(19, 1);
                                } else if ((menuItems[selectedIndex] & 0xfffffff) == 38) {
                                    delayTimer = 4;
                                    targetState = 11;
                                    menuAnim.start(19, 1);
                                } else if ((menuItems[selectedIndex] & 0xfffffff) == 39) {
                                    delayTimer = 4;
                                    targetState = 24;
                                    // ghostMode false marks help as opened from the
                                    // pause menu. The main menu sets it true.
                                    ghostMode = false;
                                    menuAnim.start(19, 1);
                                } else if ((menuItems[selectedIndex] & 0xfffffff) == 31) {
                                    delayTimer = 5;
                                    showQuestion(80, 0, true);
                                } else if ((menuItems[selectedIndex] & 0xfffffff) == 43) {
                                    delayTimer = 5;
                                    showQuestion(25, 0, true);
                                }
                            }
                            updateDialog(true);
                        }
                    }
                    if (phase == 2 && (screenDirty || GameUtil.interrupted)) {
                        drawGameFrame();
                        if (!busy) {
                            drawMenuPanel(GameUtil.graphics, -2135944429, -1);
                            // The title shows only while the pause menu is idle (animation 18) or
                            // its opening animation 17 is past frame 0.
                            if (menuAnim.sequence == 18 || menuAnim.sequence == 17 && menuAnim.frame > 0) {
                                sprites[2].drawString(GameUtil.graphics, getText(75), GameUtil.screenWidth >> 1,
                                        Metrics.PAUSE_TITLE_Y + 10, 17, true);
                                drawStatsPanel();
                            }
                            GameUtil.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
                        }
                        screenDirty = false;
                    }
                    return;
                }
            case 11:
                {
                    if (phase == 0) {
                        initMenuAt(2, musicTrackIds, 3, 2);
                        // In-game options hide the progress reset (66) and entry 21, and always
                        // start at the top.
                        removeMenuItem(66, true);
                        removeMenuItem(21, true);
                        setSoftKeys(2, 0, false);
                        dirtyTicks = 1;
                        selectedIndex = 0;
                        scrollOffset = 0;
                        screenDirty = true;
                    }
                    if (phase == 3) {
                        cinematicSlots[2] = selectedIndex;
                    }
                    if (phase == 1) {
                        updateInput();
                        int key;
                        if ((key = GameUtil.getKeyPressed()) != 18 && key != 5 && key != 11) {
                            if (key == 19) {
                                playBackSound();
                                delayTimer = 4;
                                targetState = 10;
                                menuAnim.start(19, 1);
                            }
                        } else {
                            playConfirmSound();
                            if ((menuItems[selectedIndex] & 0xfffffff) == 14) {
                                cinematicSlots[3] = isSoundEnabled() ? 0 : 1;
                                modeIndex = 1;
                                delayTimer = 4;
                                targetState = 12;
                                menuAnim.start(19, 1);
                            } else if ((menuItems[selectedIndex] & 0xfffffff) == 67) {
                                cinematicSlots[3] = isVibrationEnabled() ? 0 : 1;
                                modeIndex = 2;
                                delayTimer = 4;
                                targetState = 12;
                                menuAnim.start(19, 1);
                            }
                        }
                        updateDialog(true);
                    }
                    if (phase == 2 && (screenDirty || GameUtil.interrupted)) {
                        drawGameFrame();
                        GameUtil.graphics.setColor(0);
                        // Black bands 40 px high cover the top and bottom of the paused game.
                        GameUtil.fillRect(0, 0, GameUtil.screenWidth, 40);
                        GameUtil.fillRect(0, GameUtil.screenHeight - 40, GameUtil.screenWidth, 40);
                        drawMenuPanel(GameUtil.graphics, -2135944429, -1);
                        if (menuAnim.sequence == 18 || menuAnim.sequence == 17 && menuAnim.frame > 0) {
                            sprites[2].drawString(GameUtil.graphics, getText(38), GameUtil.screenWidth >> 1,
                                    Metrics.PAUSE_TITLE_Y + 10, 3, true);
                            drawStatsPanel();
                        }
                        GameUtil.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
                        screenDirty = false;
                    }
                    return;
                }
            case 12:
                runOnOffScreen(phase);
                return;
            case 13:
                runAwardsScreen(phase);
                return;
            case 14:
                {
                    if (phase == 0) {
                        Actor.inputBlocked = false;
                        setSoftKeys(-2, -1, false);
                        screenCode = 4;
                        letterboxStep = 0;
                        cinematicStateCount = 0;
                        introTimer = 0;
                        // In prevState 10, sound 0 plays and musicTrack keeps its earlier value.
                        // Otherwise the music comes from levelMusic, indexed by level id.
                        if (prevState == 10) {
                            if (isSoundEnabled()) {
                                TileAnimator.logInt(0);
                            }
                        } else {
                            musicTrack = levelMusic[currentLevel];
                        }
                        playSound(musicTrack, true);
                        actionPending = false;
                        Actor.levelCleared = false;
                        focus = playerEntity;
                        // The skip soft key shows only during a cutscene (phase 2) or a dialog
                        // that returns to one.
                        if (cinematicSkippable && (playMode == 2 || playMode == 1 && prevPlayMode == 2)) {
                            setSoftKeys(-2, 5, false);
                        }
                        if (prevState == 4) {
                            transitionType = 1;
                        }
                        letterboxOn = true;
                        active = true;
                        inCinematic = false;
                    }
                    if (phase == 1) {
                        // move each sorted actor's depth towards the target depth
                        for (int index = 0; index < 44; index++) {
                            if (Actor.actorFramesLoaded[index] && Actor.actorFramesRecolored[index]) {
                                int depth = Actor.spriteTable[index].getTintLevel();
                                // With fogG 0 the depth is only written back unchanged.
                                // Checking it first also keeps the modulo below from dividing by
                                // zero.
                                if (fogG == 0) {
                                    Actor.spriteTable[index].setTintLevel(depth);
                                } else if (frameCount % fogG == 0) {
                                    int difference;
                                    // The step is capped at fogB and at the remaining
                                    // distance, so depth never overshoots the target. With target
                                    // 25 and fogB 4, depth 10 becomes 14 and depth 23 becomes
                                    // 25.
                                    int step = ((difference = fogR - depth) < 0 ? -difference : difference) > fogB
                                            ? fogB
                                            : difference < 0 ? -difference : difference;
                                    if (difference > 0) {
                                        Actor.spriteTable[index].setTintLevel(depth + step);
                                    } else if (difference < 0) {
                                        Actor.spriteTable[index].setTintLevel(depth - step);
                                    }
                                }
                            }
                        }
                        boolean qteDone = false;
                        if (cinematicSlot > -1 && aimActive) {
                            // A positive cinemaDelay turns the prompt into a hold. Letting go
                            // resets it to 250, and only unbroken holding counts it down to zero;
                            // with frameTime 50 that takes five frames. A release puts it back to
                            // 250 rather than zero, so the prompt stays a hold prompt.
                            if (cinemaDelay > 0) {
                                int heldKey;
                                // A quick-time prompt accepts key code 6 + cinematicSlot or one paired
                                // alternate: cinematicSlot 2 with 1, 6 with 4, 4 with 3, 8 with 2, 5 with
                                // 5. The press check below repeats the same pairs, so both lists
                                // must change together.
                                if ((heldKey = GameUtil.getHeldKey()) != 6 + cinematicSlot && (cinematicSlot != 2 || heldKey != 1)
                                        && (cinematicSlot != 6 || heldKey != 4) && (cinematicSlot != 4 || heldKey != 3)
                                        && (cinematicSlot != 8 || heldKey != 2) && (cinematicSlot != 5 || heldKey != 5)) {
                                    cinemaDelay = 250;
                                } else {
                                    cinemaDelay -= GameUtil.frameTime;
                                    new StringBuffer().append("HOLDING QTEkey. Time left = ").append(cinemaDelay);
                                }
                                if (cinemaDelay <= 0) {
                                    qteDone = true;
                                }
                            } else {
                                int pressedKey;
                                if ((pressedKey = GameUtil.getKeyPressed()) == 6 + cinematicSlot || cinematicSlot == 2 && pressedKey == 1
                                        || cinematicSlot == 6 && pressedKey == 4 || cinematicSlot == 4 && pressedKey == 3
                                        || cinematicSlot == 8 && pressedKey == 2 || cinematicSlot == 5 && pressedKey == 5) {
                                    qteDone = true;
                                }
                            }
                            if (qteDone) {
                                cinemaQueued = true;
                                aimSprite.start(32 + cinematicSlot, -1);
                                cooldown = 1500;
                                aimActive = false;
                                // Keys are cleared so the press that answered the prompt is not
                                // read again later in this update.
                                GameUtil.clearKeys();
                            }
                        }
                        // fixed 66 ms game ticks, half speed in slow motion
                        boolean tick = false;
                        // frameTime is halved while Actor.slowMotion > 0, and the accumulator
                        // keeps the remainder. With frameTime 40 it reads 40, then 80, which gives
                        // a tick and leaves 14. At most one tick runs per frame. With frameTime
                        // 150 the modulo leaves 18, so the second full 66 is dropped rather than
                        // run.
                        if ((levelTimer += GameUtil.frameTime >> (Actor.slowdown > 0 ? 1 : 0)) >= 66) {
                            levelTimer %= 66;
                            tick = true;
                        }
                        // Ambient events run only on level id levelIds[10] (11), during play or
                        // cutscenes. encounterTimer counts frames and is refilled with a value
                        // between 50 and 150.
                        if (currentLevel == levelIds[10] && (playMode == 0 || playMode == 2)) {
                            if (encounterTimer > 0) {
                                encounterTimer--;
                            } else {
                                startFlash();
                                encounterTimer = GameUtil.random(50, 150);
                            }
                        }
                        // playMode values: 0 and 5 run the world on ticks and the player every
                        // frame, 1 is dialog, 2 cutscene, 3 ending cinematic, and 6 runs the world
                        // only.
                        switch (playMode) {
                            case 0:
                                if (tick) {
                                    advanceBackgroundTracks();
                                }
                                updateBounds();
                                break;
                            case 1:
                                // A positive speakerId means an actor's speech that a key
                                // closes. Otherwise the scrolling text box below runs.
                                if (speakerId > 0) {
                                    // Holding 18 during speech that returns to a cutscene skips
                                    // the whole scene to skipCinematicId.
                                    if (prevPlayMode == 2 && cinematicSkippable && GameUtil.isKeyDown(18)) {
                                        Actor speaker = Actor.findById(speakerId);
                                        speaker.bubbleTimer = 0;
                                        speaker.bubbleType = -1;
                                        setMode(prevPlayMode);
                                        resumeGameplay();
                                        finishCinematic();
                                        startBackgroundCinematic(skipCinematicId, false);
                                        break;
                                    }
                                    if (!GameUtil.wasKeyPressed(11) && !GameUtil.wasKeyPressed(5)) {
                                        break;
                                    }
                                    Actor speaker = Actor.findById(speakerId);
                                    speaker.bubbleTimer = 0;
                                    speaker.bubbleType = -1;
                                    GameUtil.clearKeys();
                                    new StringBuffer().append("Goto to State = ").append(prevPlayMode);
                                    // Returning to phase 1 would reopen the dialog, so the return
                                    // falls back to phase 0.
                                    if (1 == prevPlayMode) {
                                        prevPlayMode = 0;
                                        new StringBuffer().append("Fail Safe from getting stuck in Dialog Mode = ")
                                                .append(prevPlayMode);
                                    }
                                    setMode(prevPlayMode);
                                    if (currentLevel == levelIds[14]) {
                                        playerEntity.enterPlayerState(0);
                                    }
                                    break;
                                }
                                cinemaPlayer.advance(GameUtil.frameTime);
                                switch (introStep) {
                                    case 0:
                                        if (GameUtil.isKeyDown(11) || GameUtil.isKeyDown(5)) {
                                            dialogTopLine += linesPerPage;
                                        }
                                        // Past the end, the scroll steps back once to stay within
                                        // lineTotal, and the box closes with animation 14.
                                        // Phase 2 returns to the game once that animation ends.
                                        if (dialogTopLine >= lineTotal) {
                                            dialogTopLine -= linesPerPage;
                                            introStep = 2;
                                            cinemaPlayer.start(14, 1);
                                        }
                                        break;
                                    case 1:
                                        // Phase 1 waits for the opening animation, then loops the
                                        // idle animation 13.
                                        if (cinemaPlayer.isFinished()) {
                                            introStep = 0;
                                            cinemaPlayer.start(13, -1);
                                        }
                                        break;
                                    case 2:
                                        if (cinemaPlayer.isFinished()) {
                                            setMode(prevPlayMode);
                                            if (currentLevel == levelIds[14]) {
                                                playerEntity.enterPlayerState(0);
                                            }
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 2:
                                if (tick) {
                                    advanceBackgroundTracks();
                                    if (cinematicSkippable && GameUtil.isKeyDown(18)) {
                                        resumeGameplay();
                                        finishCinematic();
                                        startBackgroundCinematic(skipCinematicId, false);
                                    } else if (advanceLockedTracks()) {
                                        resumeGameplay();
                                    }
                                    // camera shake
                                    if (jitterCount > 0) {
                                        jitterCount--;
                                        // The base position is read from layer 1 in pixels on
                                        // every tick and shifted into fixed point. The random
                                        // offset is added to it, and the result is written back to
                                        // the layer through fromFixed.
                                        camera.posX = TileAnimator.layerState[1][12] << 8;
                                        camera.posY = TileAnimator.getScrollY(1) << 8;
                                        // The subtraction binds tighter than the shift, so the
                                        // whole pixel offset goes into 8-bit fixed point. With
                                        // jitterRange 3 the draw is 0..6, giving -3..3 pixels,
                                        // or -768..768 after the shift.
                                        int shakeX = GameUtil.random(0, jitterRange << 1) - jitterRange << 8;
                                        int shakeY = GameUtil.random(0, jitterRange << 1) - jitterRange << 8;
                                        camera.posX = camera.posX + shakeX;
                                        camera.posY = camera.posY + shakeY;
                                        TileAnimator.setOffset(1, GameUtil.fromFixed(camera.posX),
                                                GameUtil.fromFixed(camera.posY));
                                    }
                                }
                                break;
                            case 3:
                                if (tick) {
                                    // On level id levelIds[14], the ending cinematic finishes at
                                    // once: its countdown is skipped.
                                    if (currentLevel == levelIds[14]) {
                                        finishCinematic();
                                        cinematicStateCount = 0;
                                    }
                                    new StringBuffer().append("Ending cinematic, ").append(cinematicStateCount);
                                    // cinematicStateCount counts ticks. At zero the camera plays
                                    // animation 23, control returns to the player, and the phase
                                    // goes back to 0.
                                    if (--cinematicStateCount <= 0) {
                                        cinematicStateCount = 0;
                                        camera.handleMessage(23, -1);
                                        Actor.removeDead();
                                        setSoftKeys(-2, -1, false);
                                        if (cinematicStateCount <= 0) {
                                            if (currentLevel == levelIds[0] && !flagReady) {
                                                playerEntity.enterPlayerState(0);
                                            }
                                            Actor.isCutscene = false;
                                            Actor.controlsLocked = false;
                                            Actor.isCutscene = false;
                                            setMode(0);
                                        } else {
                                            new StringBuffer().append("GPS = ").append(playMode);
                                        }
                                        Actor.isCutscene = false;
                                        // triggerEnd is set only if the player is in animation
                                        // 110 or 111 at that moment.
                                        if (playerEntity.sprite.sequence != 110 && playerEntity.sprite.sequence != 111) {
                                            break;
                                        }
                                        triggerEnd = true;
                                    }
                                }
                                break;
                            case 5:
                                if (tick) {
                                    advanceBackgroundTracks();
                                }
                                updateBounds();
                                break;
                            case 6:
                                if (tick) {
                                    advanceBackgroundTracks();
                                }
                                break;
                            default:
                                break;
                        }
                        // Sorting, dead removal, hazards and falling objects are paused during
                        // cutscenes and the ending (phases 2 and 3).
                        if (playMode != 2 && playMode != 3) {
                            // Clearing the sorted flag makes sortActors re-sort on every frame.
                            Actor.sorted = false;
                            Actor.relinkMoved(0);
                            Actor.removeDead();
                            if (needsRefresh) {
                                updateBonusTimer();
                            }
                            if (freezeActors) {
                                // bonusTimer counts down by frameTime. At zero one object
                                // spawns at bonusSpawnX and the timer restarts from
                                // bonusInterval. In the last 1300 before that, while
                                // Actor.activeSpawns <= 0, event 123 is raised and bonusSpawnX
                                // keeps following player.targetX.
                                if ((bonusTimer -= GameUtil.frameTime) <= 0) {
                                    Actor.spawn(1, GameUtil.fromFixed(playerEntity.posY) + 100,
                                            GameUtil.fromFixed(playerEntity.posY + 2) + 100, bonusSpawnX,
                                            bonusSpawnX + 2, GameUtil.screenHeight + 40 + GameUtil.fromFixed(playerEntity.height));
                                    bonusTimer = bonusInterval;
                                } else if (bonusTimer <= 1300 && Actor.activeSpawns <= 0) {
                                    runCommand(123, 1300, -1, -1, -1);
                                    bonusSpawnX = playerEntity.targetX;
                                }
                            }
                        }
                        Actor.updateAll();
                        updateEffects();
                        // The overlay animation advances while the overlay is active or
                        // hintTimer is still positive.
                        if (cinemaReady || hintTimer > 0) {
                            hintSprite.advance(GameUtil.frameTime);
                        }
                        updateCamera();
                        if (animating) {
                            // Phase 0 waits 50 once; after that, each further 50 advances
                            // animFrame until the sequence ends. The first entry therefore lasts
                            // 100 and later ones 50.
                            switch (animPhase) {
                                case 0:
                                    if ((animTimer += GameUtil.frameTime) >= 50) {
                                        animTimer = 0;
                                        animPhase = 1;
                                    }
                                    break;
                                case 1:
                                    if ((animTimer += GameUtil.frameTime) >= 50) {
                                        if (++animFrame >= backdropColors.length) {
                                            animating = false;
                                        }
                                        animTimer = 0;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        // Pause opens on key 19 or when the app is interrupted. actionPending
                        // stops an interruption lasting several frames from reopening it, and
                        // entering gameplay clears it again. stateChangePending suppresses both
                        // triggers. After setPendingState(10), the rest of this update still runs.
                        if ((GameUtil.getKeyPressed() == 19 || GameUtil.interrupted && !actionPending) && !stateChangePending) {
                            actionPending = true;
                            stopMusicOnPause();
                            stopMusicOnPause();
                            GameUtil.clearKeys();
                            // The pause menu always reopens on its first entry.
                            cinematicSlots[4] = 0;
                            setPendingState(10);
                        }
                        // key sequences typed during play
                        boolean cheatUsed;
                        // These in-play codes follow the same rules as the menu codes: a matching
                        // key advances, another real key resets, and -1 keeps progress.
                        cheats: {
                            int key;
                            if ((key = GameUtil.getKeyPressed()) == skipCode[skipCodeIndex]) {
                                if (++skipCodeIndex == skipCode.length) {
                                    skipCodeIndex = 0;
                                    // currentLevel holds a level id, so it is mapped back to its
                                    // position in levelIds to find the id of the next level.
                                    runCommand(114, levelIds[levelIndexOf(currentLevel) + 1], -1, -1, -1);
                                    cheatUsed = true;
                                    break cheats;
                                }
                            } else if (key != -1) {
                                skipCodeIndex = 0;
                            }
                            // Once the whole bonus code is typed, the next real key picks the
                            // bonus. Keys 7, 8 and 9 fill the rage meter to 1000, 2000 and 3000, with
                            // rageStat 100, 200 and 300. Any other key just closes the code and
                            // is consumed.
                            if (rageCodeIndex == rageCode.length) {
                                if (key != -1) {
                                    rageCodeIndex = 0;
                                    if (key == 7) {
                                        Actor.aggression = 1000;
                                        rageStat = 100;
                                    } else if (key == 8) {
                                        Actor.aggression = 2000;
                                        rageStat = 200;
                                    } else if (key == 9) {
                                        Actor.aggression = 3000;
                                        rageStat = 300;
                                    }
                                    cheatUsed = true;
                                } else {
                                    cheatUsed = false;
                                }
                            } else {
                                if (key == rageCode[rageCodeIndex]) {
                                    new StringBuffer().append("Cheat code: ").append(skipCodeIndex);
                                    rageCodeIndex++;
                                } else if (key != -1) {
                                    rageCodeIndex = 0;
                                }
                                if (key == godCode[godCodeIndex]) {
                                    if (++godCodeIndex == skipCode.length) {
                                        godCodeIndex = 0;
                                        if (invincible) {
                                            invincible = false;
                                        } else {
                                            invincible = true;
                                        }
                                        cheatUsed = true;
                                    } else {
                                        cheatUsed = false;
                                    }
                                } else {
                                    if (key != -1) {
                                        godCodeIndex = 0;
                                    }
                                    cheatUsed = false;
                                }
                            }
                        }
                        // A used code ends the update before the debug toggle below.
                        if (cheatUsed) {
                            return;
                        }
                        // This checks a held key, not a press. debugView therefore advances once
                        // per update for as long as key 17 is held, cycling 0 (off), 1 (info), 2
                        // (nothing), 3 (grid), then back to 0.
                        if (GameUtil.isKeyDown(17)) {
                            switch (debugView) {
                                case 0:
                                    debugView = 1;
                                    debugInfo = true;
                                    debugGrid = false;
                                    break;
                                case 1:
                                    debugView = 2;
                                    debugInfo = false;
                                    debugGrid = false;
                                    break;
                                case 2:
                                    debugGrid = true;
                                    debugView = 3;
                                    debugInfo = false;
                                    break;
                                case 3:
                                    debugView = 0;
                                    debugInfo = false;
                                    debugGrid = false;
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    if (phase == 2) {
                        drawGameFrame();
                    }
                    return;
                }
            case 15:
                runAboutScreen(phase);
                return;
            case 19:
                handleStatAllocation(phase);
                return;
            case 20:
                runResultStage(phase);
                return;
            case 21:
                runComicsScreen(phase);
                return;
            case 22:
                handleConfirmDialog(phase);
                return;
            case 23:
                runExtrasScreen(phase);
                return;
            case 24:
                runHelpScreen(phase);
                return;
            case 25:
                runRecordsScreen(phase);
                return;
            case 26:
                runPaletteScreen(phase);
                return;
            case 27:
                runPromoScreen(phase);
                return;
            default:
                {
                    new StringBuffer().append("State [").append(currentState).append("] is undefined.");
                    break;
                }
        }
    }

    private static void loadParticleParams(byte[] data) {
        int offset = 0;

        while (offset < data.length) {
            // A record starts with five 16-bit header words, and the word at byte offset 8
            // (params[4]) holds the number of extra words. For example, bytes 0x03,0x00 there give
            // 3 + 5 = 8 words, so the record uses 16 bytes and the next record starts right after
            // it.
            int paramCount = ((data[offset + 8] & 255) | ((data[offset + 8 + 1] & 255) << 8)) + 5;
            int[] params = new int[paramCount];

            for (int i = 0; i < paramCount; i++) {
                int type = params[0];
                if (type == 23 || type == 22) {
                    int paramIdx = i;
                    new StringBuffer().append("Loading params for particle or emitter ").append(paramIdx);
                }

                // Each word is an unsigned little-endian 16-bit value from 0 to 65535, and offset
                // moves 2 bytes per word. The loop must read exactly paramCount words, or the next
                // record header is read from the wrong place.
                int param = (data[offset + 1] & 255) << 8 | data[offset] & 255;
                params[i] = param;
                offset += 2;
            }

            // params[0] selects the record kind: 16 is a loading-screen row, 17 is a spawn-table
            // row, 22 and 23 are skipped, and anything else becomes an Actor.
            int spriteId = params[0];
            if (spriteId == 16) { // loading screen params
                if (loadingScreenData == null) {
                    // The table is allocated on the first record and keeps rows across calls.
                    // params[5] must be below 28, and a record needs at least 15 words.
                    loadingScreenData = new int[28][9];
                }
                loadingScreenData[params[5]][0] = params[6];
                loadingScreenData[params[5]][1] = params[7];
                loadingScreenData[params[5]][2] = params[8];
                loadingScreenData[params[5]][3] = params[9];
                loadingScreenData[params[5]][4] = params[10];
                loadingScreenData[params[5]][5] = params[11];
                loadingScreenData[params[5]][6] = params[12];
                loadingScreenData[params[5]][8] = params[14];
                loadingScreenData[params[5]][7] = params[13];
                new StringBuffer().append("Loaded loading screen for level ").append(params[5]);
            } else if (spriteId == 17) { // spawn table
                if (spawnTable == null) {
                    // There are 30 rows indexed by params[6], each filled from params[7] to
                    // params[17], so a record needs at least 18 words. The cast to short turns
                    // values above 32767 negative.
                    spawnTable = new short[30][11];
                }
                spawnTable[params[6]][0] = (short) params[7];
                spawnTable[params[6]][1] = (short) params[8];
                spawnTable[params[6]][2] = (short) params[9];
                spawnTable[params[6]][3] = (short) params[10];
                spawnTable[params[6]][4] = (short) params[11];
                spawnTable[params[6]][5] = (short) params[12];
                spawnTable[params[6]][6] = (short) params[13];
                spawnTable[params[6]][7] = (short) params[14];
                spawnTable[params[6]][8] = (short) params[15];
                spawnTable[params[6]][9] = (short) params[16];
                spawnTable[params[6]][10] = (short) params[17];
            } else if (spriteId != 23 && spriteId != 22) {
                // particle and emitter records are skipped here
                Actor sprite = new Actor();
                sprite.setup(params);
                Actor.insert(sprite, 4);
            }
        }
    }

    private static void loadLevelActors(byte[] data) {
        int offset = 0;
        entityCounter = 0;

        // The camera record has a count word of 0, so it is the bare five-word header, built
        // before any record from data.
        camera = Actor.fromArray(new int[]{3, -1, 0, 0, 0});

        while (offset < data.length) {
            int paramCount = ((data[offset + 8] & 255) | ((data[offset + 8 + 1] & 255) << 8)) + 5;
            int[] params = new int[paramCount];

            for (int i = 0; i < paramCount; i++) {
                params[i] = (data[offset + 1] & 255) << 8 | data[offset] & 255;
                offset += 2;
            }

            Actor.fromArray(params);
        }
    }

    private static void splitNibbles(byte[] data) {
        // Each byte becomes two entries, high nibble first. The & 15 keeps both in the range 0 to
        // 15 even after sign extension. For example, 0xA3 gives 10 and then 3, and the output is
        // twice the input length.
        tilePhysics = new byte[data.length << 1];

        int idx = 0;
        for (int i = 0; i < data.length; i++) {
            tilePhysics[idx++] = (byte) (data[i] >> 4 & 15);
            tilePhysics[idx++] = (byte) (data[i] & 15);
        }
    }

    private static boolean finishLoading() {
        // A pending selection applies only once both flags are set. Clearing cinematicFlagSet and
        // resetting targetState to -1 stop it from applying again.
        if (cinematicFlagSet && loadDone) {
            setPendingState(targetState);
            cinematicFlagSet = false;
            targetState = -1;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Runs one load step per call. loadPhase picks the sequence and loadProgress is the step
     * within it. After the switch, progress advances until it reaches loadStepCount, and then
     * loadDone is set.
     */
    private void runLoadStep() {
        if (loadPhase == 0) {
            // system resources
            switch (loadProgress) {
                case 0:
                    statusText = "COMMON TEXT --";
                    try {
                        GameUtil.loadTextEntry(new StringBuffer().append("/").append(GameUtil.getPackName(saveData[0])).toString(), 1);
                    } catch (Exception ex) {
                    }
                    break;
                case 1:
                    statusText = "OPEN SYSTEM PACK --";
                    // The system pack stays open from this step until step 4 releases it. Steps 2
                    // and 3 read resources 0 to 10 from it, so these steps must stay in this
                    // order.
                    GameUtil.openPack("/5");
                    break;
                case 2:
                    statusText = "SPRITES --";
                    sprites[4] = createSprite(0, 1, true, true);
                    sprites[5] = createSprite(1, 1, true, true);
                    sprites[6] = createSpriteScaled(2, 1, 1, 96, true, true);
                    sprites[7] = createSprite(3, 1, true, true);
                    sprites[8] = createSprite(4, 3, true, true);
                    sprites[9] = createSprite(5, 1, true, true);
                    sprites[10] = createSprite(6, 1, true, true);
                    sprites[11] = createSprite(7, 1, true, true);
                    sprites[13] = createSprite(8, 1, true, true);
                    break;
                case 3:
                    statusText = "PARTICLES TABLE --";
                    // Uses sprites[10], which is built in step 2, so this step must come after
                    // step 2.
                    aimSprite = new TileAnimator(sprites[10], GameUtil.screenWidth >> 1, GameUtil.screenHeight >> 1);
                    listPanel = new TileAnimator(sprites[10], GameUtil.screenWidth >> 1, GameUtil.screenHeight >> 1);
                    loadParticleParams(GameUtil.readResource(9));
                    ParticleSystem.loadTemplates(GameUtil.readResource(10));
                    break;
                case 4:
                    statusText = "CLOSE SYSTEM PACK --";
                    GameUtil.closePack();
                    menuAnim = new TileAnimator(sprites[5], GameUtil.screenWidth >> 1, GameUtil.screenHeight >> 1);
                    cursorAnim = new TileAnimator(sprites[5], GameUtil.screenWidth >> 1, GameUtil.screenHeight >> 1);
                    cursorAnim.start(15, -1);
                    glowEffect = new TileAnimator(sprites[5], GameUtil.screenWidth >> 1, GameUtil.screenHeight >> 1);
                    glowEffect.start(20, -1);
                    cinemaPlayer = new TileAnimator(sprites[5], GameUtil.screenWidth >> 1, GameUtil.screenHeight >> 1);
                    arrowEffect = new TileAnimator(sprites[5], 0, 0);
                    arrowEffect.start(11, -1);
                    // The pause and results panels draw it over frame 0 of sprites[6], recoloured
                    // by the level's state (palettes 0 to 3).
                    effectPanel = new TileAnimator(sprites[6], 125, 94);
                    break;
                case 5:
                    statusText = "-- LOAD SOUND ENGINE --";
                    try {
                        GameUtil.loadSoundTypes("/0");
                    } catch (Exception ex) {
                    }
                    break;
                case 22: {
                    statusText = "LOAD SPLASH IMAGE --";
                    GameUtil.openPack("/6");
                    byte[] splashData = GameUtil.readResource(0);
                    images[0] = Image.createImage(splashData, 0, splashData.length);
                    statusText = "LOAD ARROW IMAGE --";

                    int arrowId;
                    // Modes -1 and 0, and any unknown mode, use text 49, while modes 1 and 2 use
                    // 50 and 51. These are the same ids the title menu shows for each mode.
                    switch (Input.readMode()) {
                        case -1:
                            arrowId = 49;
                            break;
                        case 0:
                            arrowId = 49;
                            break;
                        case 1:
                            arrowId = 50;
                            break;
                        case 2:
                            arrowId = 51;
                            break;
                        default:
                            arrowId = 49;
                            break;
                    }

                    sprites[2].measure(GameUtil.getText(arrowId).toUpperCase(), null);

                    byte[] imgData = GameUtil.readResource(1);
                    images[1] = Image.createImage(imgData, 0, imgData.length);
                    GameUtil.closePack();
                    break;
                }
                case 23:
                    statusText = "INITIALIZE IGP --";
                    Input.init(GloftSPDN.instance, GameUtil.promoData, GameUtil.screenWidth, GameUtil.screenHeight);
                    // init key mapping
                    keyMap = new int[20];
                    keyMap[0] = 0;
                    keyMap[1] = 21;
                    keyMap[2] = 32;
                    keyMap[3] = 23;
                    keyMap[4] = 24;
                    keyMap[5] = 25;
                    keyMap[16] = 0;
                    keyMap[18] = 25;
                    keyMap[19] = 26;
                    break;
                // Steps with no case of their own (6 to 21, and any step after 23) load sound
                // loadProgress - 5. For example, step 6 loads sound 1 and step 21 loads sound 16.
                // A failure is ignored and the next step still runs.
                default:
                    try {
                        int soundId = loadProgress - 5;
                        new StringBuffer().append("********* LOAD SOUND ").append(soundId);
                        SoundPlayer.loadClip("/3", soundId);
                    } catch (Exception ex) {
                    }
                    break;
            }
        } else if (loadPhase == 1) {
            // level data
            switch (loadProgress) {
                case 0:
                    Actor.allocTables();
                    break;
                case 1: {
                    GameUtil.openPack("/7");
                    // The frame mask is a single bit, so only frame levelShifts gets a layer. For
                    // example, a shift of 2 gives mask 4, which selects frame 2.
                    mainSprite = createSprite(levelSpriteIds[currentLevel], 1 << levelShifts[currentLevel], true, false);
                    mainSprite.setPalette(levelShifts[currentLevel]);
                    new StringBuffer().append("Gamelevel is ").append(currentLevel);
                    if (levelHasBoss[currentLevel]) {
                        secondarySprite = buildSprite(10, 1, 0, 0, true, true, true);
                    }
                    GameUtil.closePack();
                    break;
                }
                case 2: {
                    System.gc();
                    System.gc();
                    // The level pack opened here stays open through steps 3 and 4, and is released
                    // only after resource 5 is read.
                    GameUtil.openPack(levelResourcePaths[currentLevel]);
                    try {
                        viewportWidth = GameUtil.screenWidth;
                        viewportHeight = GameUtil.screenHeight;
                        int halfW = viewportWidth >> 1;
                        // The camera centre is stored in 24.8 fixed point. For example, a width of
                        // 240 gives half 120, and 120 << 8 = 30720.
                        halfViewWidth = (halfW) << 8;
                        int halfH = viewportHeight >> 1;
                        halfViewHeight = (halfH) << 8;
                        // The safe area is inset 5 pixels on each side, so width and height shrink
                        // by 10. For example, 240 becomes 230.
                        safeArea[0] = 5;
                        safeArea[1] = 5;
                        safeArea[2] = viewportWidth - 10;
                        safeArea[3] = viewportHeight - 10;
                        TileAnimator.init(ScreenSize.screenWidthConst, ScreenSize.screenHeightConst, 11, 11);
                        if (isTimeAttack()) {
                            TileAnimator.loadLayer(1, GameUtil.readResource(0), GameUtil.readResource(1), GameUtil.readResource(2), mainSprite, true, 16, 1, 0);
                            TileAnimator.setOffset(1, 0, 0);
                        } else {
                            TileAnimator.loadLayer(1, GameUtil.readResource(0), GameUtil.readResource(1), GameUtil.readResource(2), mainSprite, true, 16, 0, 0);
                            TileAnimator.setOffset(1, 0, 0);
                        }
                        // Boss levels add layer 2 from resources 6 to 8 using the sprite built in
                        // step 1, and highlight layers 1 and 2. Other levels pass -1, -1 with mode
                        // 0.
                        if (levelHasBoss[currentLevel]) {
                            TileAnimator.loadLayer(2, GameUtil.readResource(6), GameUtil.readResource(7), GameUtil.readResource(8), secondarySprite, false, 16, 0, 0);
                            TileAnimator.setOffset(2, 0, 0);
                            lightingMode = 2;
                            TileAnimator.setHighlight(1, 2, lightingMode);
                        } else {
                            lightingMode = 0;
                            TileAnimator.setHighlight(-1, -1, lightingMode);
                        }
                        splitNibbles(GameUtil.readResource(3));
                        buildPhysicsMap();
                    } catch (Exception ex) {
                    }
                    break;
                }
                case 3: {
                    playerEntity = null;
                    tokensLeft = 0;
                    Actor.elapsedMs = 0;
                    byte[] emitterBytes = GameUtil.readResource(4);
                    loadLevelActors(emitterBytes);
                    break;
                }
                case 4: {
                    byte[] levelBytes = GameUtil.readResource(5);
                    loadCinematicsData(levelBytes);
                    GameUtil.closePack();
                    break;
                }
                case 5:
                    hintSprite = new TileAnimator(sprites[4], Metrics.hintX, 70);
                    hintSprite.start(29, -1);
                    break;
                // Step 6 opens "/8" and loads object sprite 0. The default branch then loads
                // sprites 1 to 43 for steps 7 to 49 while the pack stays open, until step 50
                // releases it.
                case 6:
                    GameUtil.openPack("/8");
                    new StringBuffer().append("load obj sprite step ").append(loadProgress - 6);
                    Actor.loadObjectSprite(loadProgress - 6);
                    break;
                // Step 50 swaps to "/9" and loads char sprite 0. Steps 51 to 53 load 1 to 3 from
                // the same pack.
                case 50:
                    System.gc();
                    System.gc();
                    GameUtil.closePack();
                    GameUtil.openPack("/9");
                    new StringBuffer().append("load char sprite step ").append(loadProgress - 50);
                    Actor.loadCharacterSprite(loadProgress - 50);
                    break;
                // Steps 54 to 57 load mmap tables 0 to 3. A table is filled only when both its
                // sprite and map flags are set, with rows taken from resources 0 to count - 1 of
                // its own pack.
                case 54: {
                    GameUtil.closePack();
                    int mapIdx = loadProgress - 54;
                    new StringBuffer().append("load char mmap step ").append(mapIdx);
                    if (Actor.characterSpriteUsed[mapIdx] && Actor.layerFramesLoaded[mapIdx]) {
                        GameUtil.openPack(mmapPaths[mapIdx]);
                        for (int i = 0; i < mmapCounts[mapIdx]; i++) {
                            Actor.altFrameTables[mapIdx].loadRow(i, GameUtil.readResource(i));
                        }
                        GameUtil.closePack();
                    }
                    break;
                }
                case 58:
                    Actor.finishSprites();
                    Actor.clearIdCache();
                    Actor.resetLevelState();
                    // Actor reads the three stats on its own scale, a band every 30 where the stat
                    // screen counts 100 (health 120 + 60 a band in both, the rage code's meter
                    // 1000 a band of rageStat).
                    attackRank = attackStat * 3 / 10;
                    healthRank = healthStat * 3 / 10;
                    rageRank = rageStat * 3 / 10;
                    cinematicSlot = 0;
                    cinemaQueued = false;
                    aimActive = false;
                    cooldown = 0;
                    Actor.pendingCount = 0;
                    statPoints = savedPoints;
                    // fromLevelSelect fixes the entity limit at 3. Otherwise the limit comes from
                    // saveData[36].
                    if (fromLevelSelect) {
                        Actor.lives = 3;
                    } else {
                        Actor.lives = saveData[36];
                    }
                    break;
                case 59:
                    // loading next stage sfx
                    try {
                        new StringBuffer().append("Lev : ").append(currentLevel);
                        String packId = new StringBuffer().append("/").append(GameUtil.getPackName(saveData[0])).toString();
                        GameUtil.loadTextEntries(packId, 1, 2 + currentLevel);
                    } catch (Exception ex) {
                    }
                    sceneEntities = ParticleSystem.createEffectPool();
                    entityList = new Actor[8];
                    initRandomTables();
                    setMode(0);
                    break;
                default:
                    if (loadProgress > 6 && loadProgress < 50) {
                        new StringBuffer().append("load obj sprite step ").append(loadProgress - 6);
                        Actor.loadObjectSprite(loadProgress - 6);
                    } else if (loadProgress > 50 && loadProgress < 54) {
                        new StringBuffer().append("*load char sprite step ").append(loadProgress - 50);
                        Actor.loadCharacterSprite(loadProgress - 50);
                    } else if (loadProgress > 54 && loadProgress < 59) {
                        int mapIdx2 = loadProgress - 54;
                        new StringBuffer().append("load char mmap step ").append(mapIdx2);
                        if (Actor.characterSpriteUsed[mapIdx2] && Actor.layerFramesLoaded[mapIdx2]) {
                            String mapPack = mmapPaths[mapIdx2];
                            GameUtil.openPack(mapPack);
                            int total = mmapCounts[mapIdx2];
                            for (int i = 0; i < total; i++) {
                                Actor.altFrameTables[mapIdx2].loadRow(i, GameUtil.readResource(i));
                            }
                            GameUtil.closePack();
                        }
                    }
                    break;
            }
        } else if (loadPhase == 2 || loadPhase == 3) {
            // unloading; phase 3 continues with loading the next level
            boolean needTransition = (targetState == 6 ? 1 : 0) != 0;
            if (targetState == 27) needTransition = true;
            switch (loadProgress) {
                case 0:
                    statusText = "ENTITIES --";
                    // Any exception here is ignored, including the case where entityList is
                    // already null. The clearing loop assumes 8 slots.
                    try {
                        Actor.clearLayers();
                        for (int i = 0; i < 8; i++) {
                            entityList[i] = null;
                        }
                        entityList = null;
                    } catch (Exception ex2) {
                    }
                    break;
                case 1:
                    statusText = "SPRITES --";
                    Actor.releaseTables();
                    hintSprite = null;
                    break;
                case 2:
                    statusText = "TILESETS --";
                    mainSprite.release();
                    mainSprite = null;
                    TileAnimator.clearLayer(1);
                    if (secondarySprite != null) {
                        secondarySprite.release();
                        secondarySprite = null;
                        TileAnimator.clearLayer(2);
                    }
                    focusSprite = null;
                    // Phase 3 switches to level loading and sets progress to -1. The increment at
                    // the end of this method makes it 0, so the next call runs phase 1 from step
                    // 0.
                    if (loadPhase == 3) {
                        loadPhase = 1;
                        loadProgress = -1;
                    }
                    // Reloads the splash image and sprites[13] from "/6" and "/5" with the same
                    // resources as phase 0 steps 22 and 2, releasing each pack after use.
                    if (needTransition) {
                        GameUtil.openPack("/6");
                        byte[] imgData2 = GameUtil.readResource(0);
                        images[0] = Image.createImage(imgData2, 0, imgData2.length);
                        GameUtil.closePack();
                        GameUtil.openPack("/5");
                        sprites[13] = createSprite(8, 1, true, true);
                        GameUtil.closePack();
                    }
                    break;
                case 3:
                    if (needTransition) {
                        actionPending = false;
                        pendingReset = true;
                    }
                    break;
                default:
                    break;
            }
        }

        // Once loadDone is set, progress stops advancing until it is reset.
        if (!loadDone) {
            loadProgress++;
            if (loadProgress >= loadStepCount) {
                loadDone = true;
            }
        }
    }

    static AnimationSet createSprite(int spriteId, int frameMask, boolean withCopy, boolean withFinish) {
        return buildSprite(spriteId, frameMask, 0, 0, withCopy, withFinish, false);
    }

    static AnimationSet createSpriteScaled(int spriteId, int baseDelay, int frameStep, int frameEnd, boolean withCopy, boolean withFinish) {
        // Forwards baseDelay as the frame mask and frameEnd as the speed for mode 1. Layers are
        // always added and finished.
        return buildSprite(spriteId, baseDelay, 1, frameEnd, true, true, false);
    }

    private static AnimationSet buildSprite(int spriteId, int frameMask, int mode, int param, boolean withCopy, boolean withFinish, boolean setCyclic) {
        System.gc();
        AnimationSet sprite = new AnimationSet();
        sprite.load(GameUtil.readResource(spriteId), 0);

        if (setCyclic) {
            sprite.setCyclic(true);
        }

        int frameIdx = 0;
        // Walks the mask bits from bit 0 until no higher bits remain. For example, mask 5 selects
        // frames 0 and 2, and mask 0 selects none. frameMask must be non-negative, or the shifted
        // value never reaches 0.
        while (frameMask >> frameIdx != 0) {
            boolean hasFrame = ((frameMask >> frameIdx) & 1) != 0;
            if (hasFrame) {
                // Mode 1 sets each selected frame's speed to param, mode 2 marks the frame as
                // looping, and any other mode changes neither.
                if (mode != 0) {
                    if (mode == 1) {
                        sprite.setPaletteAlpha(frameIdx, param);
                    } else if (mode == 2) {
                        sprite.setLoop(frameIdx);
                    }
                }
                if (withCopy) {
                    sprite.buildImages(frameIdx, 0, -1, -1);
                }
            }
            frameIdx++;
        }

        // finish() runs only when layers were added.
        if (withCopy && withFinish) {
            sprite.finish();
        }

        return sprite;
    }

    public static boolean isBonusLevel() {
        // These are levels 2, 7 and 9, taken from levelIds[1], levelIds[4] and levelIds[6].
        return currentLevel == levelIds[1] || currentLevel == levelIds[4] || currentLevel == levelIds[6];
    }

    public static boolean isSpecialLevel() {
        // These are levels 6, 10 and 11, taken from levelIds[5], levelIds[8] and levelIds[9].
        return currentLevel == levelIds[5] || currentLevel == levelIds[8] || currentLevel == levelIds[9];
    }

    private static void setSoftKeys(int rightKey, int leftKey, boolean show) {
        messageBottom = rightKey;
        messageTop = leftKey;
        hudVisible = show;
    }

    private static void drawSoftKeys(Graphics g) {
        // Nothing is drawn until sprites 2, 3 and 5 all exist.
        if (sprites == null || sprites[2] == null) return;
        if (sprites[5] == null) return;
        if (sprites[3] == null) return;

        sprites[2].setPalette(0);

        // -1 shows nothing, and -2 draws sprite frame 61 ten pixels above the screen centre. Any
        // other value is a text id drawn 8 pixels in from the bottom-left corner.
        if (messageTop != -1) {
            int centerX;
            int centerY;
            if (messageTop == -2) {
                centerX = GameUtil.screenWidth >> 1;
                centerY = (GameUtil.screenHeight >> 1) - 10;
                sprites[5].drawFrame(GameUtil.graphics, 61, centerX, centerY, 0, 0, 0);
            } else {
                sprites[3].drawString(g, GameUtil.getText(messageTop), 8, GameUtil.screenHeight - 3 + 2, 36, true);
            }
        }

        // Same rules as above, but -2 uses frame 60 and text is drawn 8 pixels in from the
        // bottom-right corner.
        if (messageBottom != -1) {
            if (messageBottom == -2) {
                int centerX2 = GameUtil.screenWidth >> 1;
                int centerY2 = (GameUtil.screenHeight >> 1) - 10;
                sprites[5].drawFrame(GameUtil.graphics, 60, centerX2, centerY2, 0, 0, 0);
            } else {
                sprites[3].drawString(g, GameUtil.getText(messageBottom), GameUtil.screenWidth - 8, GameUtil.screenHeight - 3 + 2, 40, true);
            }
        }
    }

    private static void initMenu(int slotIndex, int[] items, int visibleRows) {
        initMenuAt(slotIndex, items, visibleRows, 0);
    }

    /**
     * menuItems holds 30 entries, so items must not be longer than that.
     */
    private static void initMenuAt(int slotIndex, int[] items, int visibleRows, int selOffset) {
        itemCount = items.length;
        actionIndex = selOffset;

        for (int i = 0; i < itemCount; i++) {
            menuItems[i] = items[i];
        }

        scrollOffset = 0;
        menuVisibleRows = visibleRows;

        // restore the selection remembered for this menu slot
        selectedIndex = slotIndex < 0 ? 0 : cinematicSlots[slotIndex];
        if (selectedIndex > itemCount) {
            selectedIndex = 0;
        }
        // Scrolls so the restored row is the last visible one. For example, row 10 with 9 visible
        // rows gives scrollOffset 2.
        if (selectedIndex > menuVisibleRows - 1) {
            scrollOffset = selectedIndex - (menuVisibleRows - 1);
        }
    }

    /**
     * Starts from defaultMenu with 9 visible rows and then drops or swaps items based on the save
     * data, the unlock mask and the input mode.
     */
    private static void setupTitleMenu() {
        initMenuAt(0, defaultMenu, 9, 0);
        igpOffset = 0;

        if (saveData[9] == 0) {
            removeMenuItem(77, true);
        }
        if (unlockMask == 0) {
            removeMenuItem(47, false);
        }

        int inputMode = Input.readMode();
        switch (inputMode) {
            case 0:
                break;
            case -1:
                removeMenuItem(49, true);
                break;
            case 1:
                replaceMenuItem(49, 50);
                break;
            case 2:
                replaceMenuItem(49, 51);
                break;
        }
    }

    /**
     * With removeNext set, every later entry moves down one place, overwriting the match, and the
     * count drops by one. Without it, the match stays in place with its sign bit set. The shift
     * reads index i + 1, so itemCount must stay below 30.
     */
    private static void removeMenuItem(int itemId, boolean removeNext) {
        boolean shifting = false;
        for (int i = 0; i < itemCount; i++) {
            if (menuItems[i] == itemId) {
                menuItems[i] |= Integer.MIN_VALUE;
                if (removeNext) {
                    shifting = true;
                }
            }
            if (shifting) {
                menuItems[i] = menuItems[i + 1];
            }
        }

        if (shifting) {
            itemCount--;
            if (selectedIndex > itemCount) {
                selectedIndex = 0;
            }
            if (selectedIndex > menuVisibleRows - 1) {
                scrollOffset = selectedIndex - (menuVisibleRows - 1);
            }
        }
    }

    private static void replaceMenuItem(int oldId, int newId) {
        for (int i = 0; i < itemCount; i++) {
            if (menuItems[i] == 49) {
                menuItems[i] = newId;
                return;
            }
        }
    }

	private static int savedRage;

	private static void updateInput() {
		if (lineOverflow > 0) {
			// The offset grows by 100 per 1024 units of frameTime (frameTime 51 adds 5100 >> 10
			// = 4) and restarts at -100 once it passes lineOverflow + 100.
			scrollAnimOffset += 100 * frameTime >> 10;
			if (scrollAnimOffset > lineOverflow + 100) {
				scrollAnimOffset = -100;
			}
			screenDirty = true;
		} else {
			scrollAnimOffset = 0;
		}
		// The sequence for the current action is only restarted from these finished or idle
		// states; the second case below then follows each one.
		if (menuAnim.sequence == 4
				|| (menuAnim.sequence == 10 && menuAnim.isFinished())
				|| (menuAnim.sequence == 19 && menuAnim.isFinished())
				|| (menuAnim.sequence == 23 && menuAnim.isFinished())
				|| menuAnim.sequence == 7
				|| (menuAnim.sequence == 26 && menuAnim.isFinished())
				|| (menuAnim.sequence == 29 && menuAnim.isFinished())) {
			switch (actionIndex) {
			case 0:
				if (commandId == 383) {
					menuAnim.start(2, 1);
				} else {
					menuAnim.start(8, 1);
				}
				break;
			case 1:
				menuAnim.start(5, 1);
				break;
			case 2:
				menuAnim.start(17, 1);
				break;
			case 3:
				menuAnim.start(21, 1);
				break;
			case 4:
				menuAnim.start(24, 1);
				break;
			case 5:
				menuAnim.start(27, 1);
				break;
			}
		} else if (menuAnim.sequence == 2 || menuAnim.sequence == 8
				|| menuAnim.sequence == 5 || menuAnim.sequence == 21
				|| menuAnim.sequence == 17 || menuAnim.sequence == 24
				|| menuAnim.sequence == 27) {
			if (menuAnim.isFinished()) {
				switch (actionIndex) {
				case 0:
					menuAnim.start(9, -1);
					break;
				case 1:
					menuAnim.start(6, -1);
					break;
				case 2:
					menuAnim.start(18, -1);
					break;
				case 3:
					menuAnim.start(22, -1);
					break;
				case 4:
					menuAnim.start(25, -1);
					break;
				case 5:
					menuAnim.start(28, -1);
					break;
				}
			}
			screenDirty = true;
		}
		int i = getKeyPressed();
		// In state 7 movement uses keys 3 and 10 instead of 1 and 8.
		if ((currentState != 7 && (i == 1 || i == 8))
				|| (currentState == 7 && (i == 3 || i == 10))) {
			if (currentState != 24) {
				playSound(6, false);
			}
			scrollAnimOffset = -100;
			// Disabled entries are skipped, so at least one entry must be enabled or this loop
			// never ends.
			do {
				selectedIndex--;
				if (selectedIndex < scrollOffset) {
					scrollOffset--;
				}
				if (selectedIndex < 0) {
					selectedIndex = itemCount - 1;
					// Wrapping to the last entry scrolls so it sits on the bottom row, never below
					// zero; 7 items in 5 rows give an offset of 2.
					scrollOffset = 0 > itemCount - menuVisibleRows ? 0
							: itemCount - menuVisibleRows;
				}
			} while ((menuItems[selectedIndex] & 0x80000000) == Integer.MIN_VALUE);
			screenDirty = true;
		}
		if ((currentState != 7 && (i == 2 || i == 14))
				|| (currentState == 7 && (i == 4 || i == 12))) {
			scrollAnimOffset = -100;
			if (currentState != 24) {
				playSound(6, false);
			}
			do {
				selectedIndex++;
				if (selectedIndex > scrollOffset + menuVisibleRows - 1) {
					scrollOffset++;
				}
				if (selectedIndex == itemCount) {
					selectedIndex = 0;
					scrollOffset = 0;
				}
			} while ((menuItems[selectedIndex] & 0x80000000) == Integer.MIN_VALUE);
			screenDirty = true;
		}
	}

	private static boolean updateDialog(boolean flag) {
		// Any pending delay code first moves a resting transition to -1, so the code below runs
		// without waiting on the animation.
		if (delayTimer != 0 && dimLevel == 0) {
			dimLevel = -1;
		}
		menuAnim.advance(frameTime);
		if (!menuAnim.isFinished() && dimLevel != -1) {
			screenDirty = true;
		} else if (delayTimer == 4) {
			setPendingState(targetState);
			delayTimer = 0;
		} else if (delayTimer == 1) {
			setPendingState(4);
			delayTimer = 0;
		} else if (delayTimer == 2) {
			new StringBuffer().append(" gameMenus.GetAnim() ").append(menuAnim.sequence);
			if (menuAnim.sequence != 10 && menuAnim.sequence != 4) {
				busy = true;
				switch (menuMode) {
				case 0:
					menuAnim.start(6, -1);
					break;
				case 1:
					menuAnim.start(3, -1);
					break;
				default:
					break;
				}
				dimLevel = 1;
				delayTimer = 0;
			} else {
				busy = true;
				switch (menuMode) {
				case 0:
					menuAnim.start(5, 1);
					break;
				case 1:
					menuAnim.start(2, 1);
					break;
				default:
					break;
				}
				dimLevel = 1;
			}
		} else if (delayTimer == 3) {
			busy = false;
			dimLevel = 1;
			screenDirty = true;
			delayTimer = 0;
		}
		return false;
	}

	private static void drawMenuPanel(Graphics graphics, int i, int j) {
		drawMenuPanelAt(cursorX, cursorY);
	}

	private static void drawMenuPanelAt(int i, int j) {
		setClip(0, 0, screenWidth, screenHeight);
		menuAnim.posX = i;
		menuAnim.posY = j;
		menuAnim.draw();
	}

	private static void showText(String s) {
		menuMode = 0;
		commandId = -1;
		currentText = s;
		pageText = sprites[2].wrapText(currentText, pageWidthLimit - 20);
		sprites[2].measure(pageText, null);
		panelHeight = AnimationSet.lastHeight;
		switch (delayTimer) {
		default:
			break;

		case 2: // '\002'
			menuAnim.start(2, 1);
			break;

		case 5: // '\005'
			menuAnim.start(10, 1);
			delayTimer = 2;
			break;
		}
		screenDirty = true;
	}

	private static void showQuestion(int i, int j, boolean flag) {
		menuMode = 1;
		canSelectAlt = flag;
		commandId = i;
		currentText = textForId(i);
		commandResult = 0;
		savedCursor = 0;
		pageText = sprites[2].wrapText(currentText, pageWidthLimit - 20);
		sprites[2].measure(pageText, null);
		panelHeight = AnimationSet.lastHeight;
		switch (delayTimer) {
		default:
			break;

		case 2: // '\002'
			menuAnim.start(2, 1);
			break;

		case 5: // '\005'
			// Command 383 opens with sequence 4 instead of 10; delayTimer 5 then becomes 2.
			if (i == 383) {
				menuAnim.start(4, 1);
			} else {
				menuAnim.start(10, 1);
			}
			delayTimer = 2;
			break;
		}
		screenDirty = true;
	}

	private static void drawDialogKeys(Graphics graphics) {
		// The message settings are copied here and put back after drawing, so the dialog leaves
		// them as they were.
		int messageTop = GameScreen.messageTop;
		int messageBottom = GameScreen.messageBottom;
		boolean hudVisible = GameScreen.hudVisible;
		if (menuMode == 1) {
			if (canSelectAlt) {
				setSoftKeys(2, 0, true);
			} else {
				setSoftKeys(-1, 0, true);
			}
			if (menuAnim.sequence == 4 || menuAnim.sequence == 7) {
				setSoftKeys(-1, -1, false);
			}
		} else {
			setSoftKeys(-1, 1, true);
		}
		drawSoftKeys(graphics);
		setSoftKeys(messageBottom, messageTop, hudVisible);
	}

	// Replaces each "%sN" (N a digit) with args[N].
	public static String formatString(String s, String[] args) {
		String result = "";
		if (s.indexOf('%') < 0) {
			return s;
		}
		int start = 0;
		int pos = 0;
		do {
			if ((pos = s.indexOf('%', pos)) >= 0 && pos < s.length() - 2) {
				if (s.charAt(pos + 1) != 's') {
					new StringBuffer().append("Invalid string format pattern '").append(s).append("'");
				}
				int argIndex;
				if ((argIndex = s.charAt(pos + 2) - 48) >= 0 && argIndex <= 9) {
					String prefix = new StringBuffer().append(result).append(s.substring(start, pos)).toString();
					result = new StringBuffer().append(prefix).append(args[argIndex]).toString();
					pos = start = pos + 3;
				} else {
					pos++;
				}
			} else {
				result = new StringBuffer().append(result).append(s.substring(start)).toString();
				pos = -1;
			}
		} while (pos >= 0);
		return result;
	}

	static String textForId(int i) {
		return getText(i);
	}

	/**
	 * Each code accepts one or two key indices; any code not listed gives false.
	 */
	public static boolean isActionDown(int i) {
		boolean flag = false;
		switch (i) {
		default:
			break;

		case 2:
			if (isKeyDown(7)) {
				flag = true;
			}
			break;

		case 512:
			if (isKeyDown(15)) {
				flag = true;
			}
			break;

		case 4112:
			if (isKeyDown(3) || isKeyDown(10)) {
				flag = true;
			}
			if (isKeyDown(7)) {
				flag = true;
			}
			break;

		case 128:
			if (isKeyDown(13)) {
				flag = true;
			}
			break;

		case 8:
			if (isKeyDown(9)) {
				flag = true;
			}
			break;

		case 1028:
			if (isKeyDown(1) || isKeyDown(8)) {
				flag = true;
			}
			break;

		case 2304:
			if (isKeyDown(2) || isKeyDown(14)) {
				flag = true;
			}
			break;

		case 8256:
			if (isKeyDown(4) || isKeyDown(12)) {
				flag = true;
			}
			break;
		}
		return flag;
	}

	/**
	 * Multiplies before dividing to keep integer precision; i must not be zero. (10, 3, 5, 7)
	 * gives 21 / 10 + 5 = 7.
	 */
	static int scaleValue(int i, int j, int k, int l) {
		return j * l / i + k;
	}

	/**
	 * The 256 entries form one 16x16 ARGB tile. It is only refilled when the first entry differs,
	 * which relies on all entries sharing one value.
	 */
	private static void fillPattern(int i) {
		if (patternTile == null) {
			patternTile = new int[256];
		}
		if (patternTile[0] != i) {
			for (int j = 0; j < patternTile.length; j++) {
				patternTile[j] = i;
			}

		}
	}

	/**
	 * fillPattern must have run first. The clip is narrowed to the overlap of this area and the
	 * current clip so the whole 16-pixel tiles at the edges are cut off, and it is restored
	 * afterwards.
	 */
	private static void fillAreaPattern(int areaX, int areaY, int areaW, int areaH) {
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipW = graphics.getClipWidth();
		int clipH = graphics.getClipHeight();
		setClip(areaX <= clipX ? clipX : areaX, areaY <= clipY ? clipY : areaY,
				(areaX + areaW < clipX + clipW ? areaX + areaW : clipX + clipW) - (areaX > clipX ? areaX : clipX),
				(areaY + areaH < clipY + clipH ? areaY + areaH : clipY + clipH) - (areaY > clipY ? areaY : clipY));
		for (int tileX = areaX; tileX < areaX + areaW; tileX += 16) {
			for (int tileY = areaY; tileY < areaY + areaH; tileY += 16) {
				GameUtil.drawRGB(graphics, patternTile, 0, 16, tileX, tileY, 16,
						16, true);
			}

		}

		setClip(clipX, clipY, clipW, clipH);
	}

	private static void resetGame() {
		// Lives start at 3 both in saveData[36] and in lives; the two must agree.
		saveData = new byte[50];
		saveData[7] = 1;
		saveData[3] = 1;
		saveData[6] = 0;
		saveData[9] = 0;
		saveData[0] = (byte) supportedLanguages[0];
		saveData[38] = 0;
		saveData[44] = 0;
		saveData[40] = 0;
		saveData[49] = 0;
		achievedMask = 0;
		unlockMask = 0;
		flagsA = 0;
		bestTime = 0;
		bestTokens = 0;
		altPalette = false;
		savedPoints = 0;
		statPoints = 0;
		savedAttack = 0;
		attackStat = 0;
		savedHealth = 0;
		healthStat = 0;
		saveData[36] = 3;
		lives = 3;
		savedRage = 0;
		collected = 0;
		rageStat = 0;
		saveData[37] = 1;
	}

	private static void drawMenuList(Graphics graphics, int i) {
		drawMenuItems(graphics, 0, i, 3);
	}

	private static void drawMenuItems(Graphics graphics, int i, int rowY, int k) {
		int markerX = -1;
		int markerY = -1;
		// Centres the visible rows on rowY at a 13-pixel pitch; 5 rows move the first up by (4 * 13)
		// >> 1 = 26.
		rowY -= (((itemCount < menuVisibleRows ? itemCount : menuVisibleRows) - 1) * 13) >> 1;
		for (int row = 0; row < (itemCount < menuVisibleRows ? itemCount
				: menuVisibleRows); row++) {
			int itemIndex;
			if ((itemIndex = (scrollOffset + row) % itemCount) >= 0) {
				String s = getText(menuItems[itemIndex] & 0xfffffff);
				sprites[2].measure(s.toUpperCase(), null);
				int textWidth = AnimationSet.lastWidth;
				int rowHeight = AnimationSet.lastHeight;
				rowHeight += 3;
				if ((menuItems[itemIndex] & 0x80000000) == Integer.MIN_VALUE) {
					sprites[2].setPalette(1);
				} else if (row + scrollOffset == selectedIndex) {
					// Width beyond the 113-pixel clip set below; positive values get 10 extra
					// pixels and make the selected line scroll.
					if ((lineOverflow = textWidth + 5 - 113) > 0) {
						lineOverflow += 10;
					}
					sprites[2].setPalette(0);
					if (menuAnim.sequence == 3 || menuAnim.sequence == 6
							|| menuAnim.sequence == 9
							|| menuAnim.sequence == 22
							|| menuAnim.sequence == 25
							|| menuAnim.sequence == 28
							|| menuAnim.sequence == 18) {
						graphics.setColor(7721215);
						fillRect(21, rowY + 4 - rowHeight, 138, rowHeight - 1);
						sprites[5].drawFrame(graphics, 72, 20, rowY + 4 - rowHeight, 0, 0,
								0);
						cursorAnim.posX = 159;
						cursorAnim.posY = rowY + 4 - rowHeight;
						cursorAnim.advance(frameTime);
						cursorAnim.draw();
					}
				} else {
					sprites[2].setPalette(0);
				}
				if (currentState == 23
						&& ((itemIndex == 2 && countComics() == 0)
								|| (itemIndex == 3 && ((achievedMask >> 1) & 1) == 0)
								|| (itemIndex == 4 && ((achievedMask >> coinBase + 1) & 1) == 0)
								|| (itemIndex == 5
										&& ((achievedMask >> coinBase + 1) & 1) == 0 && ((achievedMask >> 1) & 1) == 0))) {
					sprites[2].setPalette(1);
				}
				if (currentState == 13 && (achievedMask & (1 << itemIndex)) == 0) {
					sprites[2].setPalette(1);
				}

				boolean flag = false;
				int savedOffsetY = sprites[2].getOffsetY();
				if ((menuItems[itemIndex] & 0xfffffff) == 49
						|| (menuItems[itemIndex] & 0xfffffff) == 50
						|| (menuItems[itemIndex] & 0xfffffff) == 51) {
					flag = true;
					sprites[2].setPalette(2);
					// Compared without the mask, so only an enabled item 51 gets the shifted
					// offset.
					if (menuItems[itemIndex] == 51) {
						sprites[2].offsetY = savedOffsetY - 2;
					}
				}
				if (flag && textWidth > panelLimit) {
					setClip(11, 0, panelLimit, screenHeight);
					int textScrollX = screenWidth - 42 - textWidth;
					int j3 = igpOffset;
					textScrollX = Math.min(0, Math.max(textScrollX, j3));
					sprites[2].drawString(graphics, s.toUpperCase(), textScrollX + 21, rowY, 6,
							true);
					setClip(0, 0, screenWidth, screenHeight);
					igpOffset -= 40 * frameTime >> 10;
					// Once the end of the scrolling text passes the panel edge, the scroll
					// restarts at 30.
					if (10 + igpOffset + textWidth + 30 < panelLimit) {
						igpOffset = 30;
						new StringBuffer().append("igpOffset :").append(
								igpOffset);
					}
				} else {
					int l2 = lineOverflow;
					// The offset is clamped to [0, lineOverflow], so the text holds still while it
					// climbs from -100 to 0 and again after it passes lineOverflow.
					int k3 = scrollAnimOffset;
					l2 = Math.min(l2, k3);
					l2 = Math.max(0, l2);
					setClip(33, 0, 113, screenHeight);
					if (row + scrollOffset == selectedIndex) {
						if (lineOverflow > 0) {
							sprites[2].drawString(graphics, s.toUpperCase(),
									38 - l2, rowY, 6, true);
						} else {
							sprites[2].drawString(graphics, s.toUpperCase(),
									screenWidth >> 1, rowY, 3, true);
						}
					} else if (textWidth + 5 - 113 > 0) {
						int cutLength;
						// This needs at least 10 characters; the text is cut at 9 when the tenth
						// is a space, else at 10, and "..." is appended.
						if (s.charAt(9) == ' ') {
							cutLength = 9;
						} else {
							cutLength = 10;
						}
						s = new StringBuffer().append(s.substring(0, cutLength))
								.append("...").toString();
						sprites[2].drawString(graphics, s.toUpperCase(), 38, rowY, 6, true);
					} else {
						sprites[2].drawString(graphics, s.toUpperCase(),
								screenWidth >> 1, rowY, 3, true);
					}
					setClip(0, 0, screenWidth, screenHeight);
				}
				sprites[2].offsetY = savedOffsetY;
				if (Input.isTapped()
						&& flag
						&& bubbleState == 0
						&& row + scrollOffset != selectedIndex) {
					if (textWidth <= 155) {
						markerX = ((screenWidth + textWidth) >> 1) - 25;
						markerY = rowY - 2;
					} else {
						markerX = Math.min(190, ((screenWidth + textWidth) >> 1) - 22);
						markerY = rowY + 18;
					}
				}
			}
			rowY += 13;
		}

		// Bit 0x100 of the clock flips every 256 ms, which makes the marker blink.
		if ((markerX != -1 || markerY != -1) && (System.currentTimeMillis() & 0x100L) != 0L) {
			graphics.drawImage(images[1], markerX, markerY, 6);
		}
	}

	private static void drawBubble(int textId, int arrowSide, int anchorX, int anchorY) {
		String s = textForId(textId);
		String shownText = "";
		int shiftX = 0;
		try {
			sprites[1].measure(s, null);
			int bubbleW = AnimationSet.lastWidth + 12;
			int bubbleH = AnimationSet.lastHeight + 12;
			// The bubble is at least 64 pixels wide, and longer text is truncated to 160 pixels
			// and measured again.
			if (bubbleW < 64) {
				bubbleW = 64;
				shownText = s;
			} else if (bubbleW > 160) {
				shownText = sprites[1].wrapText(s, 160);
				sprites[1].measure(shownText, null);
				bubbleW = AnimationSet.lastWidth + 12;
				bubbleH = AnimationSet.lastHeight + 12;
			}
			// Shifts the bubble back inside the screen on either side; the arrow keeps pointing at
			// anchorX.
			if (anchorX - (bubbleW >> 1) < 0) {
				shiftX = -(anchorX - (bubbleW >> 1));
			}
			if (anchorX + (bubbleW >> 1) > screenWidth) {
				shiftX = screenWidth - (anchorX + (bubbleW >> 1));
			}
			graphics.setColor(16777215);
			fillRoundRect(anchorX - (bubbleW >> 1) + shiftX, anchorY - bubbleH - 8, bubbleW + 2, bubbleH, 16, 16);
			graphics.setColor(0);
			drawRoundRect(anchorX - (bubbleW >> 1) + shiftX, anchorY - bubbleH - 8, bubbleW + 2, bubbleH, 16, 16);
			int frame = 0;
			int arrowBase = anchorX;
			int arrowX = anchorX;
			if (arrowSide == 1) {
				arrowBase -= 28;
				frame = 1;
			}
			if (arrowBase < 6) {
				arrowX = anchorX + (-arrowBase + 6);
			}
			// Keeps the arrow at or left of x 171; for arrowSide 1 the arrow base sits 28 pixels left of
			// anchorX.
			if (anchorX + (1 - arrowSide) * 28 > 171) {
				arrowX = 171 - (1 - arrowSide) * 28;
			}
			sprites[5].drawFrame(graphics, 0, arrowX, anchorY - 8, frame, 0, 0);
			// This compares references, so it is true only while shownText still holds the starting
			// literal.
			if (shownText == "") {
				shownText = s;
			}
			drawLabel(1, 1, shownText, anchorX + shiftX + 2, anchorY - (bubbleH >> 1) - 8, 3);
		} catch (Exception exception) {
			new StringBuffer().append("Bubble Draw Failed ").append(exception);
		}
	}

	/**
	 * An id that isn't found also gives 0, the same as a match on levelIds[0].
	 */
	public static int levelIndexOf(int i) {
		for (int j = 0; j < levelIds.length; j++) {
			if (levelIds[j] == i) {
				return j;
			}
		}

		return 0;
	}

    /**
     * Writes all persistent game state fields into the saveData byte array
     * and flushes the record to persistent storage.
     */
    public static void saveGame() {
        // Failures are swallowed, so a failed write leaves storage unchanged without notice. Bytes
        // 0, 1, 3, 36 and 37 are not packed here and go out as they stand in saveData.
        try {
            saveData[2] = 0;

            // Pack unlockMask as big-endian 32-bit int (bytes 10-13)
            saveData[10] = (byte) (unlockMask >> 24);
            saveData[11] = (byte) (unlockMask >>> 16);
            saveData[12] = (byte) (unlockMask >>> 8);
            saveData[13] = (byte) unlockMask;

            // Pack achievedMask as big-endian 32-bit int (bytes 14-17)
            saveData[14] = (byte) (achievedMask >> 24);
            saveData[15] = (byte) (achievedMask >>> 16);
            saveData[16] = (byte) (achievedMask >>> 8);
            saveData[17] = (byte) achievedMask;

            // flagsA byte (byte 18)
            saveData[18] = (byte) flagsA;

            // bubbleState byte (byte 38)
            saveData[38] = bubbleState;

            // Pack savedPoints as big-endian 32-bit int (bytes 20-23)
            saveData[20] = (byte) (savedPoints >> 24);
            saveData[21] = (byte) (savedPoints >>> 16);
            saveData[22] = (byte) (savedPoints >>> 8);
            saveData[23] = (byte) savedPoints;

            // Pack savedAttack as big-endian 32-bit int (bytes 24-27)
            saveData[24] = (byte) (savedAttack >> 24);
            saveData[25] = (byte) (savedAttack >>> 16);
            saveData[26] = (byte) (savedAttack >>> 8);
            saveData[27] = (byte) savedAttack;

            // Pack savedHealth as big-endian 32-bit int (bytes 28-31)
            saveData[28] = (byte) (savedHealth >> 24);
            saveData[29] = (byte) (savedHealth >>> 16);
            saveData[30] = (byte) (savedHealth >>> 8);
            saveData[31] = (byte) savedHealth;

            // Pack savedRage as big-endian 32-bit int (bytes 32-35)
            saveData[32] = (byte) (savedRage >> 24);
            saveData[33] = (byte) (savedRage >>> 16);
            saveData[34] = (byte) (savedRage >>> 8);
            saveData[35] = (byte) savedRage;

            // Pack bestTokens as big-endian 32-bit int (bytes 44-47)
            saveData[44] = (byte) (bestTokens >> 24);
            saveData[45] = (byte) (bestTokens >>> 16);
            saveData[46] = (byte) (bestTokens >>> 8);
            saveData[47] = (byte) bestTokens;

            // Pack bestTime as big-endian 32-bit int (bytes 40-43)
            saveData[40] = (byte) (bestTime >> 24);
            saveData[41] = (byte) (bestTime >>> 16);
            saveData[42] = (byte) (bestTime >>> 8);
            saveData[43] = (byte) bestTime;

            // Persist the record
            saveData[49] = 0;
            GameUtil.saveRecord("Spidey5", saveData);

        } catch (Exception e) {
        }
    }

    /**
     * Loads the persistent save record. If no record exists, resets to defaults
     * and creates the initial save. Otherwise unpacks all save fields from the
     * byte array.
     */
    private static void loadGame() {
        saveData = GameUtil.loadRecord("Spidey5");

        // A missing record is rebuilt from defaults and written once, so later single-byte writes
        // find a record.
        if (saveData == null) {
            // No save data — create fresh defaults
            resetGame();
            saveGame();
        } else {
            // Unpack all fields from the byte array

            // unlockMask from bytes 10-13
            unlockMask = (saveData[10] & 0xFF) << 24
                       | (saveData[11] & 0xFF) << 16
                       | (saveData[12] & 0xFF) << 8
                       | (saveData[13] & 0xFF);

            // achievedMask from bytes 14-17
            achievedMask = (saveData[14] & 0xFF) << 24
                         | (saveData[15] & 0xFF) << 16
                         | (saveData[16] & 0xFF) << 8
                         | (saveData[17] & 0xFF);

            // A single signed byte: stored values 128 to 255 come back negative.
            flagsA = saveData[18];

            // bubbleState from byte 38
            bubbleState = saveData[38];

            // savedPoints from bytes 20-23 — stored in both savedPoints and statPoints
            statPoints = savedPoints = (saveData[20] & 0xFF) << 24
                                | (saveData[21] & 0xFF) << 16
                                | (saveData[22] & 0xFF) << 8
                                | (saveData[23] & 0xFF);

            // savedAttack from bytes 24-27 — stored in both savedAttack and attackStat
            attackStat = savedAttack = (saveData[24] & 0xFF) << 24
                            | (saveData[25] & 0xFF) << 16
                            | (saveData[26] & 0xFF) << 8
                            | (saveData[27] & 0xFF);

            // savedHealth from bytes 28-31 — stored in both savedHealth and healthStat
            healthStat = savedHealth = (saveData[28] & 0xFF) << 24
                              | (saveData[29] & 0xFF) << 16
                              | (saveData[30] & 0xFF) << 8
                              | (saveData[31] & 0xFF);

            // savedRage from bytes 32-35 — stored in both savedRage and rageStat
            rageStat = savedRage = (saveData[32] & 0xFF) << 24
                              | (saveData[33] & 0xFF) << 16
                              | (saveData[34] & 0xFF) << 8
                              | (saveData[35] & 0xFF);

            // bestTime from bytes 40-43
            bestTime = (saveData[40] & 0xFF) << 24
                      | (saveData[41] & 0xFF) << 16
                      | (saveData[42] & 0xFF) << 8
                      | (saveData[43] & 0xFF);

            // bestTokens from bytes 44-47
            bestTokens = (saveData[44] & 0xFF) << 24
                     | (saveData[45] & 0xFF) << 16
                     | (saveData[46] & 0xFF) << 8
                     | (saveData[47] & 0xFF);

            // byte 36 into Actor.lives
            Actor.lives = saveData[36];

            // Clear runtime flags after loading
            altPalette = false;
            // Only the in-memory copy changes. Byte 37 reaches storage with the next saveGame.
            saveData[37] = 1;
        }

        // Validate saveData[0] against the allowed values
        boolean validSlot = false;
        // saveData[0] is a signed byte, so supportedLanguages entries outside -128..127 never match. The
        // check runs for fresh and loaded records alike.
        for (int i = 0; i < supportedLanguages.length; i++) {
            if (supportedLanguages[i] == saveData[0]) {
                validSlot = true;
                break;
            }
        }
        if (!validSlot) {
            saveData[0] = (byte) supportedLanguages[0];
        }
    }

    private static void writeSaveByte(int index, int value) {
        // Edits the stored record directly, so the in-memory saveData keeps its old byte and the
        // next saveGame writes that old value back. A record must already exist here.
        byte[] record = GameUtil.loadRecord("Spidey5");
        record[index] = (byte) value;
        GameUtil.saveRecord("Spidey5", record);
    }

    private static void resetProgress() {
        try {
            // Bytes 0 to 5 hold the slot byte and the sound and vibration flags. They survive the reset
            // while everything else returns to defaults. The reload brings the fields back in line
            // with the stored record.
            byte[] slot = new byte[6];
            for (int i = 0; i < 6; i++) {
                slot[i] = saveData[i];
            }
            resetGame();
            for (int i = 0; i < 6; i++) {
                saveData[i] = slot[i];
            }
            saveGame();
            loadGame();
        } catch (Exception e) {
        }
    }

    private static void fillGradient(int x, int y, int width, int height, int color1, int color2,
                                          int direction, int style) {
        int r1 = (color1 >> 16) & 0xFF;
        int g1 = (color1 >> 8) & 0xFF;
        int b1 = (color1) & 0xFF;
        int r2 = (color2 >> 16) & 0xFF;
        int g2 = (color2 >> 8) & 0xFF;
        int b2 = (color2) & 0xFF;

        int dr = r2 - r1;
        int dg = g2 - g1;
        int db = b2 - b1;

        int drawEndX = x + width - 1;
        int drawEndY = y + height - 1;
        int totalDeltaX = drawEndX - x;
        int totalDeltaY = drawEndY - y;

        // A width or height of 1 gives a zero span, and forcing 1 avoids division by zero.
        if (totalDeltaX == 0) totalDeltaX = 1;
        if (totalDeltaY == 0) totalDeltaY = 1;

        int cr, cg, cb;
        int dispOffX;

        // 4 draws right to left, 8 left to right, 16 bottom to top and 32 top to bottom. color1 is
        // at the starting edge, and any other direction draws nothing.
        if (direction == 4) {
            int step = 0;
            for (int px = drawEndX - 1; px >= x; px--) {
                // Each channel moves from color1 toward color2 in proportion to step. Red from 0
                // to 255 over a span of 10 gives 127 at step 5, because the division truncates.
                cr = r1 + dr * step / totalDeltaX;
                cg = g1 + dg * step / totalDeltaX;
                cb = b1 + db * step / totalDeltaX;
                GameUtil.graphics.setColor(cr, cg, cb);

                // Columns within height pixels of the left edge start lower the nearer they are,
                // cutting the top-left corner off diagonally.
                if (style == 2 && px - x < height) {
                    dispOffX = drawEndY - (px - x);
                } else {
                    dispOffX = y;
                }

                GameUtil.graphics.drawLine(px, dispOffX, px, drawEndY);
                step++;
            }
        } else if (direction == 8) {
            int step2 = 0;
            for (int px = x; px < drawEndX; px++) {
                dispOffX = 0;
                cr = r1 + dr * step2 / totalDeltaX;
                cg = g1 + dg * step2 / totalDeltaX;
                cb = b1 + db * step2 / totalDeltaX;
                GameUtil.graphics.setColor(cr, cg, cb);

                if (style == 1) {
                    // drawEndY rises once per column within height of the right edge and stays
                    // raised, cutting the bottom-right corner diagonally.
                    if (drawEndX - px < height) drawEndY--;
                } else if (style == 3) {
                    // The top end of each line is offset by the height span, so every line slants.
                    if (drawEndY - y < 0) {
                        dispOffX = -(drawEndY - y);
                    } else {
                        dispOffX = drawEndY - y;
                    }
                }

                GameUtil.graphics.drawLine(px + dispOffX, y, px, drawEndY);
                step2++;
            }
        } else if (direction == 16) {
            int step3 = 0;
            for (int py = drawEndY - 1; py >= y; py--) {
                cr = r1 + dr * step3 / totalDeltaY;
                cg = g1 + dg * step3 / totalDeltaY;
                cb = b1 + db * step3 / totalDeltaY;
                GameUtil.graphics.setColor(cr, cg, cb);
                GameUtil.graphics.drawLine(x, py, drawEndX, py);
                step3++;
            }
        } else if (direction == 32) {
            int step4 = 0;
            for (int py = y; py < drawEndY; py++) {
                cr = r1 + dr * step4 / totalDeltaY;
                cg = g1 + dg * step4 / totalDeltaY;
                cb = b1 + db * step4 / totalDeltaY;
                GameUtil.graphics.setColor(cr, cg, cb);
                GameUtil.graphics.drawLine(x, py, drawEndX, py);
                step4++;
            }
        }
    }

    public static void drawLabel(int def, int animIdx, String s, int x, int y, int flags) {
        sprites[def].setPalette(animIdx);
        sprites[def].drawString(GameUtil.graphics, s, x, y, flags, true);
    }

    private static void clearScreen(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
    }

    private static void wipeHorizontal(Graphics g) {
        int progress, barW;

        // Type 16 bars shrink as the step counts down, while type 15 bars grow.
        if (transitionType == 16) {
            progress = transitionStep;
        } else {
            progress = transitionLength - transitionStep;
        }

        // The divisor is one shorter for type 15 so the bars reach full width on the last step.
        // With length 10 and step 4, type 15 gives 6 * width / 9. Type 15 needs a length above 1,
        // and type 16 a nonzero length.
        barW = progress * GameUtil.screenWidth / (transitionLength - (transitionType == 15 ? 1 : 0));

        // The last frame of a grow and the first frame of a shrink clear the whole screen instead.
        if (transitionType == 16 && transitionStep == transitionLength
            || transitionType == 15 && transitionStep == 1) {
            clearScreen(g);
        } else {
            // Eight 40-pixel bands alternate between growing from the left and from the right
            // edge.
            for (int row = 0; row < 8; row++) {
                g.setColor(0);
                if (row % 2 == 0) {
                    g.fillRect(0, row * 40, barW, 40);
                } else {
                    g.fillRect(GameUtil.screenWidth - barW, row * 40, barW, 40);
                }
            }
        }

        // The step drops once per drawn frame, and reaching zero ends the transition.
        if (--transitionStep == 0) {
            transitionType = -1;
        }
    }

    private static void wipeTiles(Graphics g) {
        int progress = transitionType == 20
                ? transitionStep
                : transitionLength - transitionStep;

        int tileW = progress * GameUtil.screenWidth / (transitionLength - (transitionType == 19 ? 1 : 0));
        int tileH = progress * GameUtil.screenHeight / (transitionLength - (transitionType == 19 ? 1 : 0));
        // Each of the 6 by 8 cells of 40 pixels gets a black rectangle centred on it. At full
        // progress it is screenWidth / 6 by screenHeight / 8, exactly one cell on a 240 by 320
        // screen.
        int hw = tileW / 6;
        int hh = tileH / 8;

        if (transitionType == 20 && transitionStep == transitionLength
            || transitionType == 19 && transitionStep == 1) {
            clearScreen(g);
        } else {
            g.setColor(0);
            for (int col = 0; col < 6; col++) {
                for (int row = 0; row < 8; row++) {
                    g.fillRect(col * 40 + 20 - (hw >> 1), row * 40 + 20 - (hh >> 1), hw, hh);
                }
            }
        }

        if (--transitionStep == 0) {
            transitionType = -1;
        }
    }

    private static void wipeDiagonal(Graphics g) {
        if (transitionType == 24 && transitionStep == transitionLength
            || transitionType == 23 && transitionStep == 1) {
            clearScreen(g);
        } else {
            g.setColor(0);
            // Cells accumulate, with every frame redrawing all columns reached so far. With length
            // 6 the first half fills columns 0, 2, 4 on even rows and 5, 3, 1 on odd rows. The
            // second half fills 1, 3, 5 and 4, 2, 0, so the rows zig-zag in opposite directions.
            for (int i = 0; i <= transitionLength - transitionStep; i++) {
                if (i < transitionLength / 2) {
                    for (int row = 0; row < 8; row += 2) {
                        g.fillRect((i << 1) * 40, row * 40, 40, 40);
                        g.fillRect((((transitionLength / 2 - i << 1) - 1) * 40), (row + 1) * 40, 40, 40);
                    }
                } else {
                    for (int row = 0; row < 8; row += 2) {
                        g.fillRect((((i - transitionLength / 2 << 1) + 1) * 40), row * 40, 40, 40);
                        g.fillRect((((transitionLength - i - 1) << 1) * 40), (row + 1) * 40, 40, 40);
                    }
                }
            }
        }

        if (--transitionStep == 0) {
            transitionType = -1;
        }
    }

    public static boolean checkCollisionRect(int x, int y, int w, int h, boolean useType8, Actor host) {
        int[] cols = new int[]{x, y, w, h};
        return collideSprites(cols, useType8, host);
    }

    public static boolean collideSprites(int[] a, boolean useType8, Actor host) {
        boolean hitResult = false;

        Actor iter;
        if (useType8) {
            iter = Actor.actorLists[8];
        } else {
            iter = Actor.actorLists[6];
        }

        // a holds left, top, right, bottom in screen pixels. For list 6 only the bottom edge a[3]
        // has to fall inside the entry's vertical span.
        while (iter != null) {
            // List 6: skip entries whose vertical span misses the rectangle's bottom edge
            // or that do not overlap horizontally
            if (!useType8 && (a[3] > iter.bounds[3] || a[3] < iter.bounds[1]
                    || a[0] > iter.bounds[2] || a[2] < iter.bounds[0])) {
                iter = iter.next;
                continue;
            }

            // List 8: skip entries the host ignores in its current state or that do not overlap
            if (useType8 && (Actor.sceneLocked
                    && ((host.type == 5 || host.type == 13 || host.type == 24)
                            && Actor.currentAnchor != null && (Actor.currentAnchor.flags & 1) == 0
                        || host.type == 6 && host.state != 86)
                    || a[1] > iter.bounds[3] || a[3] < iter.bounds[1]
                    || a[0] > iter.bounds[2] || a[2] < iter.bounds[0]
                    || a[0] < iter.bounds[0] && currentLevel != levelIds[10] && currentLevel != levelIds[15])) {
                iter = iter.next;
                continue;
            }

            // On this level, the items 335, 316 and 334 only collide once unlocked
            if (currentLevel == levelIds[10] && useType8
                    && (iter.typeId == 335 || iter.typeId == 316 || iter.typeId == 334)
                    && !Actor.unlocked) {
                iter = iter.next;
                continue;
            }

            // Compute intersection rectangle coordinates
            int ix1 = a[0] > iter.bounds[0] ? a[0] : iter.bounds[0];
            // The intersection's right and bottom are exclusive, so one is taken off each before
            // the inclusive repaint below. That repaint redraws every tile in the area, not only
            // flagged ones.
            int iy1 = a[1] > iter.bounds[1] ? a[1] : iter.bounds[1];
            int ix2 = a[2] < iter.bounds[2] ? a[2] : iter.bounds[2];
            int iy2 = a[3] < iter.bounds[3] ? a[3] : iter.bounds[3];

            // In ordinary states a list 8 hit needs host state 5, the host's top high enough above
            // the entry, the entry reaching more than 26 pixels past the rectangle's left edge,
            // and an overlap more than 40 pixels tall. In states 13 and 24 any overlap with a
            // positive right edge counts.
            if (host.type != 13 && host.type != 24) {
                // Standard collision — check if top of host is near enough to the entry
                if (useType8 && iter.bounds[2] - a[0] > 26
                        && host.baseY
                           - GameUtil.fromFixed(host.height)
                           - 44
                           > iter.bounds[1] + GameUtil.fromFixed(host.posY - iter.posY) / 2
                        && (iy1 - iy2 < 0 ? -(iy1 - iy2) : iy1 - iy2) > 40
                        && ix2 > 0
                        && host.type == 5
                        && host.baseX < iter.bounds[2]) {
                    hitResult = true;
                }
            } else if (ix2 > 0) {
                hitResult = true;
            }

            // Repaint the intersection area
            repaintArea(ix1, iy1, ix2 - 1, iy2 - 1, false);

            // Only the player keeps scanning the list and can touch several entries in one call.
            // Any other host stops after the first entry that passes the skip tests, hit or not.
            if (host == playerEntity) {
                iter = iter.next;
                continue;
            }
            iter = null;
        }

        return hitResult;
    }

    private static void updateBounds() {
        // Bounds are the map rectangles shifted into screen space by layer 1's scroll. This must
        // run after the scroll changes and before collideSprites compares against bounds.
        int offX = TileAnimator.layerState[1][12];
        int offY = TileAnimator.getScrollY(1);

        // Update list 6 collision bounds with layer offset
        for (Actor e = Actor.actorLists[6]; e != null; e = e.next) {
            e.bounds[0] = e.cachedBox[0] - offX;
            e.bounds[1] = e.cachedBox[1] - offY;
            e.bounds[2] = e.cachedBox[2] - offX;
            e.bounds[3] = e.cachedBox[3] - offY;
        }

        // Update list 8 collision bounds with layer offset
        for (Actor w = Actor.actorLists[8]; w != null; w = w.next) {
            w.bounds[0] = w.cachedBox[0] - offX;
            w.bounds[1] = w.cachedBox[1] - offY;
            w.bounds[2] = w.cachedBox[2] - offX;
            w.bounds[3] = w.cachedBox[3] - offY;
        }
    }

    public static void fillRectColor(int x, int y, int w, int h, int color, boolean applyOffset, int alpha) {
        GameUtil.graphics.setColor(color);
        for (int i = 0; i <= 0; i++) {
            GameUtil.fillRect(x, y, w, h);
        }
    }

    private static void setSoundFlag(boolean on) {
        saveData[1] = (byte) (on ? 1 : 0);
    }

    private static boolean isSoundEnabled() {
        return saveData[1] == 1;
    }

    static void playSound(int trackId, boolean skipIfPlaying) {
        if (trackId < 0) return;
        // Every sound routed through here is gated by the music flag in byte 1.
        if (!isSoundEnabled()) return;

        int clipIdx = trackId;
        if (SoundPlayer.player != null && SoundPlayer.trackIndex >= 0) {
            // Tracks 0-4 are not interrupted while still playing
            if (SoundPlayer.trackIndex <= 4) {
                // 400 is the Player started state. A request is dropped while track 0 to 4 is
                // still playing, and any other current track is stopped first.
                if (SoundPlayer.player.getState() == 400) {
                    return;
                }
            }
            SoundPlayer.stop();
        }

        String mimeType = "";
        // Load the sound clip from the resource bundle if not already in memory
        if (SoundPlayer.clips[clipIdx] == null) {
            SoundPlayer.loadClip("/3", clipIdx);
        }

        // The stored type picks the MIME type. Type 3 plays nothing.
        switch (SoundPlayer.clipTypes[clipIdx]) {
            case 0: mimeType = "audio/x-wav"; break;
            case 1: mimeType = "audio/midi";  break;
            case 2: mimeType = "audio/amr";   break;
            case 3: return;
        }

        try {
            if (SoundPlayer.clips[clipIdx] != null) {
                SoundPlayer.clips[clipIdx].reset();

                SoundPlayer.player = Manager.createPlayer(SoundPlayer.clips[clipIdx], mimeType);
                // The clip stream is handed to the player and released, so every later play of
                // this track reloads it from the resource.
                SoundPlayer.clips[clipIdx] = null;
                System.gc();

                SoundPlayer.player.start();

                SoundPlayer.lastPlayTime = System.currentTimeMillis();
                SoundPlayer.trackIndex = clipIdx;
            }
        } catch (Exception ioe) {
        }
    }

    static void stopMusic() {
        if (!isSoundEnabled()) return;
        SoundPlayer.stop();
    }

    private static void stopMusicOnPause() {
        if (!isSoundEnabled()) return;
        SoundPlayer.stop();
    }

    private static void playConfirmSound() {
        // Track 12 is outside the protected 0-4 range. If it starts, the next call stops it, and
        // track 5 is the one left playing.
        playSound(12, false);
        playSound(5, false);
    }

    private static void playBackSound() {
        playSound(12, false);
    }

    private static void setVibrationFlag(boolean on) {
        saveData[3] = (byte) (on ? 1 : 0);
    }

    private static boolean isVibrationEnabled() {
        return saveData[3] == 1;
    }

    public static void vibrateFor(int durationMs) {
        if (!isVibrationEnabled()) return;
        GameUtil.vibrate(durationMs);
    }

    private static void buildPhysicsMap() {
        int numTiles = TileAnimator.layerState[1][2];
        int tilesY = TileAnimator.layerState[1][3];
        // One spare row and column are allocated, so the array is longer than width * height.
        newPhysicsMap = new byte[(tilesY + 1) * (numTiles + 1)];

        // Build the collision tile map from the packed physics data table
        for (int ty = 0; ty < numTiles; ty++) {
            for (int tx = 0; tx < tilesY; tx++) {
                int tileIdx = TileAnimator.getTileIndex(1, ty, tx);
                // Cells are stored row by row as row * width + column, the order hasTileFlag
                // reads; the outer loop walks columns and the inner one rows. On a map 20 tiles
                // wide, column 3 of row 2 lands at index 43. Tile indices of 65535 or more get no
                // flags.
                newPhysicsMap[tx * numTiles + ty] = tileIdx >= 65535 ? (byte) 0 : tilePhysics[tileIdx];
            }
        }

        physicsMap = newPhysicsMap;
    }

    /**
     * Pixels map to 11-pixel tiles. Division truncates toward zero, so x or y from -10 to -1 still
     * lands in tile 0 instead of counting as off-map.
     */
    public static boolean isBlocked(int x, int y) {
        // True when the tile under the pixel position lacks physics flag 8
        return !hasTileFlag(x / 11, y / 11, 8);
    }

    public static boolean isClimbable(int x, int y) {
        int mask = 0x2;
        int i = x / 11;
        int j = y / 11;
        return hasTileFlag(i, j, mask);
    }

    private static boolean hasTileFlag(int x, int y, int mask) {
        if (x < 0 || y < 0 || x >= TileAnimator.layerState[1][2] || y >= TileAnimator.layerState[1][3]) {
            // Tiles outside the map report flags 4 and 8 set and every other flag clear, so
            // off-map positions are never blocked and never climbable.
            return (0xc & mask) != 0;
        }
        int index = x + TileAnimator.layerState[1][2] * y;
        return (physicsMap[index] & mask) != 0;
    }

    public static void repaintRect(int[] a, boolean dirtyOnly) {
        // a holds left, top, right, bottom in screen pixels, with inclusive edges.
        repaintArea(a[0], a[1], a[2], a[3], dirtyOnly);
    }

    private static void repaintArea(int left, int top, int right, int bottom, boolean dirtyOnly) {
        int tileW = 11;
        int tileH = 11;

        int camX = TileAnimator.layerState[1][12];
        int camY = TileAnimator.getScrollY(1);

        left += camX;
        top += camY;
        right += camX;
        bottom += camY;

        // Screen coordinates become map tiles through the camera. The range is inclusive and
        // clamped, so an area wholly off the map still repaints the nearest edge tile.
        int tileL = left / tileW;
        int tileT = top / tileH;
        int tileR = right / tileW;
        int tileB = bottom / tileH;

        // Clamp the tile range to the map
        if (tileL > TileAnimator.layerState[1][2] - 1) tileL = TileAnimator.layerState[1][2] - 1;
        if (tileL < 0) tileL = 0;
        if (tileT > TileAnimator.layerState[1][3] - 1) tileT = TileAnimator.layerState[1][3] - 1;
        if (tileT < 0) tileT = 0;
        if (tileR > TileAnimator.layerState[1][2] - 1) tileR = TileAnimator.layerState[1][2] - 1;
        if (tileR < 0) tileR = 0;
        if (tileB > TileAnimator.layerState[1][3] - 1) tileB = TileAnimator.layerState[1][3] - 1;
        if (tileB < 0) tileB = 0;

        int mapW = TileAnimator.layerState[1][2];
        for (int row = tileT; row <= tileB; row++) {
            int idx2 = tileL + row * mapW;
            for (int col = tileL; col <= tileR; col++) {
                int mirrorX = 0;
                int mirrorY = 0;
                // Bit 1 of the tile flags shifts the draw origin one tile right, and bit 2 one
                // tile down.
                int tileId = TileAnimator.getTileFlags(1, col, row);

                if ((tileId & 1) != 0) mirrorX = tileW;
                if ((tileId & 2) != 0) mirrorY = tileH;

                if (idx2 > physicsMap.length) {
                    new StringBuffer()
                        .append("index out of bounds in repaint physics map! index: ")
                        .append(idx2)
                        .append("  map_phyData.length : ")
                        .append(physicsMap.length);
                    return;
                }

                // With dirtyOnly set, only tiles whose physics byte has bit 1 are redrawn.
                if (!dirtyOnly || (physicsMap[idx2] & 1) != 0) {
                    // A tile that fails to draw is skipped and the rest still draw.
                    try {
                        mainSprite.drawFrame(GameUtil.graphics,
                            TileAnimator.getTileIndex(1, col, row),
                            col * tileW - camX + mirrorX,
                            row * tileH - camY + mirrorY,
                            tileId, 0, 0);
                    } catch (Exception e) {
                        new StringBuffer().append("Exception ").append(e);
                    }
                }
                idx2++;
            }
        }
    }

    private static void loadCinematicsData(byte[] data) {
        trackCountTotal = 0;
        short pos = 1;
        // The first byte is the cinematic count, read unsigned, so 0 to 255. A count of 0 leaves
        // every per-track array empty, but the track position array still gets its one end entry.
        cinematicIds = new short[cinematicCount = data[0] & 0xff];
        trackCounts = new byte[cinematicCount];
        new StringBuffer().append("_nCinematicsCount=").append(cinematicCount);

        /**Stores the cinema id, and the number of tracks each cinematic has*/
        for(int i = 0; i< cinematicIds.length; i++){
            // Ids are stored low byte first. For example, the bytes 0x34, 0x12 give the id 0x1234.
            cinematicIds[i] = (short)(((data[pos+1] & 0xff) << 8) | (data[pos] & 0xff));
            pos+=2;
            trackCounts[i] = data[pos++];
            trackCountTotal+= trackCounts[i];
        }

        new StringBuffer().append("total tracks: ").append(trackCountTotal);

        /**Used for getting next track pos*/
        trackOffsets = new short[trackCountTotal + 1];
        // All per-track arrays are indexed by a global track id. A cinematic's tracks are a
        // contiguous run that starts at the sum of the track counts of the cinematics before it.
        trackRunning = new boolean[trackCountTotal];
        trackFrame = new int[trackCountTotal];
        trackTypes = new byte[trackCountTotal];
        trackFlags = new byte[trackCountTotal];
        trackPrevRecord = new int[trackCountTotal];
        trackNextRecord = new int[trackCountTotal];
        trackEnds = new int[trackCountTotal];
        deltaX = new int[trackCountTotal];
        deltaY = new int[trackCountTotal];
        scriptedObjects = new Actor[trackCountTotal];
        scriptedActors = new Actor[trackCountTotal];
        cinemaBytes = data;

        int trackId =0;
        /**For every loaded cinematic and for every track in a cinematic, get the track data*/
        for(int c=0; c< cinematicIds.length; c++){
            for(int t=0; t< trackCounts[c]; t++) {
                byte currType;
                // Each track starts with a type byte and a loop byte. Types 2 and 3 follow these
                // with a two-byte target id. Then come a two-byte low-first entry count and the
                // entries themselves.
                trackOffsets[trackId] = pos;
                trackTypes[trackId] = currType = data[pos];
                trackFlags[trackId] = data[pos+1];
                pos += 2; //Increment by 2 for track type and loop

                if (currType == 2 || currType == 3) pos+=2; //Two more bytes holding the target id
                // The entry count is read but not kept. The loop below only walks past the entries
                // so that pos lands on the next track.
                short entries = (short)(((data[pos + 1] & 0xff) << 8) | ((data[pos] & 0xff)));
                pos += 2;
                for(int entry = 0; entry < entries; entry++){
                    pos += 2; //Two bytes before the operation count
                    byte opCount = data[pos++];
                    //Skip the arguments of every operation
                    for(int o = 0; o< opCount; o++){
                        // Each operation is an opcode byte followed by a fixed number of argument
                        // bytes that depends on the opcode. For example, opcode 13 takes 1 + 5 = 6
                        // bytes. An opcode without a case here is treated as having no arguments.
                        // A wrong size for any opcode shifts the start of every later track.
                        switch(data[pos++]){
                            case 11:
                                pos+=4;
                                break;
                            case 12:
                                pos+=4;
                                break;
                            case 13:
                                pos+=5;
                                break;
                            case 21:
                                pos+=4;
                                break;
                            case 22:
                                pos++;
                                break;
                            case 23:
                                pos+=4;
                                break;
                            case 24:
                                pos+=4;
                                break;
                            case 31:
                                pos+=4;
                                break;
                            case 32:
                                pos+=2;
                                break;
                            case 34:
                                pos+=4;
                                break;
                            case 35:
                                pos+=6;
                                break;
                            case 36:
                                pos+=8;
                                break;
                            case 37:
                                pos+=2;
                                break;
                            case 38:
                                pos+=4;
                                break;
                            case 39:
                                pos+=6;
                                break;
                            case 41:
                                pos+=4;
                                break;
                            case 42:
                                pos++;
                                break;
                            case 43:
                                pos+=4;
                                break;
                            case 44:
                                pos+=4;
                                break;
                            case 50:
                                pos+=4;
                                break;
                            case 51:
                                pos+=4;
                                break;
                            case 52:
                                pos+=4;
                                break;
                            case 53:
                                pos+=2;
                                break;
                            case 54:
                                pos+=2;
                                break;
                            case 55:
                                pos+=10;
                                break;
                            case 56:
                                pos+=4;
                                break;
                            case 57:
                                pos+=8;
                                break;
                            case 58:
                                pos+=4;
                                break;
                            case 59:
                                pos+=8;
                                break;
                            case 60:
                                pos+=6;
                                break;
                            case 61:
                                pos+=6;
                                break;
                            case 62:
                                pos+=2;
                                break;
                            case 63:
                                pos+=8;
                                break;
                            case 64:
                                pos+=2;
                                break;
                            case 65:
                                pos+=6;
                                break;
                            case 66:
                                pos+=6;
                                break;
                            case 67:
                                pos += 4;
                                break;
                            case 68:
                                pos += 6;
                                break;
                            case 69:
                                pos += 2;
                                break;
                            case 70:
                                pos += 2;
                                break;
                            case 71:
                                pos += 2;
                                break;
                            case 72:
                                pos += 6;
                                break;
                            case 73:
                                pos += 2;
                                break;
                            case 74:
                                pos += 4;
                                break;
                            default:
                                break;
                        }
                    }
                }//end for entry
                trackId++;
            } //end for cinema track
        }
        // This closing entry lets startTrack read trackId + 1 as the end of any track, including
        // the last one.
        trackOffsets[trackCountTotal] = pos;
    }

    /** Set all track data to default values */
    private static void startTrack(int trackId, boolean loop) {
        new StringBuffer().append("Starting track ").append(trackId);

        // Stopping first releases any sprite the track held from an earlier run before the track
        // claims its target again.
        stopTrack(trackId);

        trackRunning[trackId] = true;
        trackFrame[trackId] = -1;
        trackPrevRecord[trackId] = -1;
        // A track ends where the next track's data begins.
        trackEnds[trackId] = trackOffsets[trackId+1];
        deltaX[trackId] = 0;
        deltaY[trackId] = 0;
        int position = trackOffsets[trackId];
        // Skips the type and loop bytes. For types 2 and 3, the target id follows.
        position+=2; //track type and loop

        switch (trackTypes[trackId]) {
            case 2:
                short id = (short)(((cinemaBytes[position + 1] & 0xff) << 8) | (cinemaBytes[position] & 0xff));
                position+=2;
                Actor sprite = Actor.findById(id);
                new StringBuffer().append("Getting actor = ").append(id);
                if (sprite != null){
                    scriptedObjects[trackId] = sprite;
                    // Action 22 is queued only for a sprite in one of these states. stopTrack
                    // later queues action 23 on the same sprite.
                    if (sprite.state == 3 || sprite.state == 1 || sprite.state == 6 || sprite.state == 5
                            || sprite.state == 2 || Actor.isLockableState(sprite.state)) {
                        sprite.handleMessage(22, -1);
                    }
                }
                break;
            case 3:
                scriptedActors[trackId] = Actor.findById((short)(((cinemaBytes[position + 1] & 0xff) << 8) | (cinemaBytes[position] & 0xff)));
                position+=2;
                break;
            default:
                break;
        }

        // Skips the entry count, so the current position points at the first entry.
        position+=2;
        trackNextRecord[trackId] = position;
        if(loop){
            // Only bit 2 of the loop byte is changed. The other bits keep the value loaded from
            // the data.
            trackFlags[trackId] |= 2;
            return;
        }
        trackFlags[trackId] &= ~2;
    }

    /** Stop track and release its sprites
     * @param trackId  */
    private static void stopTrack(int trackId) {
        trackRunning[trackId] = false;

        Actor sprite = scriptedObjects[trackId];
        // Action 23 is skipped only for a sprite in state 6 whose flags[29] is 1. The reference is
        // cleared either way.
        if(sprite != null && (sprite.state != 6 || (sprite.flags >> 29 & 1) != 1)){
            sprite.handleMessage(23, -1);
        }
        scriptedObjects[trackId] = null;
        scriptedActors[trackId] = null;
    }

    /** mode 0 stops the tracks, 1 disables them, 2 enables them */
    private static boolean stopCinematicTracks(int cinematicId, int mode) {
        for(int i=0; i< cinematicCount; i++){
            if(cinematicIds[i] == cinematicId){
                int n=0;
                for(int p=0; p< i; p++) n+= trackCounts[p];
                // These two fields are overwritten as a side effect, and finishCinematic later
                // stops exactly this range. An unknown mode changes no track but still returns
                // true.
                activeTrackBase = n;
                activeTrackCount = trackCounts[i];

                for(int id=0; id<activeTrackCount; id++){
                    switch (mode) {
                        case 0:
                            stopTrack(activeTrackBase + id);
                            break;
                        case 1:
                            trackRunning[activeTrackBase + id] = false;
                            break;
                        case 2:
                            trackRunning[activeTrackBase + id] = true;
                            break;
                        default:
                            break;
                    }
                }

                new StringBuffer().append("Stop Cinematic Track ").append(i);
                return true;
            }
        }
        // Returned when no cinematic has this id.
        return false;
    }

    private static boolean clearLoopFlag(int cinematicId) {
        for(int i=0; i< cinematicCount; i++){
            if(cinematicIds[i] == cinematicId) {
                int n=0;
                for(int p=0; p< i; p++) n += trackCounts[p];
                for(int t=0; t< trackCounts[i]; t++)
                    trackFlags[n+t] &=~2;
                return true;
            }
        }
        return false;
    }

    private static boolean startCinematicId(int recordID, boolean clean) {
        cinematicSkippable = clean;
        // The message call happens before the id lookup, so it runs even when the id is not found.
        if(clean){
            setSoftKeys(-2, 5, false);
        }
        for(int i=0; i< cinematicIds.length; i++){
            if(cinematicIds[i] != recordID)continue;

            new StringBuffer().append("StartCinematicID    CINE ID STORAGE   ").append(recordID);
            startCinematicAt(i);
            return true;
        }
        new StringBuffer().append("Fail to Start Cinematic  : ").append(recordID);
        return false;
    }

    private static void startCinematicAt(int cinematicIndex) {
        // Walks the sprite list that starts at Actor.actorLists[1] and resets each sprite's bubble
        // scale and elapsed time.
        Actor p = Actor.actorLists[1];
        while(p != null) {
            p.bubbleScale = -1;
            p.elapsedTime = 0;
            p= p.next;
        }

        setMode(2);
        sceneCounter++;
        new StringBuffer().append("Set Game State to Cinematic ").append(sceneCounter);
        grabbedActor = null;

        // The frame is reset only when the player has an animation.
        if(playerEntity != null) {
            Actor.isCutscene = true;
            if(playerEntity.sprite != null) {
                playerEntity.sprite.seek(0);
                playerEntity.updateScreenPos();
            }
        }

        int n=0, i;
        for(i=0; i< cinematicIndex; i++) n+= trackCounts[i];

        // finishCinematic relies on these fields to know which tracks to stop.
        activeTrackBase = n;
        activeTrackCount = trackCounts[cinematicIndex];
        for(i =0; i< activeTrackCount; i++){
            // Tracks started from here never loop.
            startTrack(activeTrackBase + i, false);
        }
    }

    /** Starts every track of the cinematic with the given id
     * @param cinematicId Id
     * @param loop whether the tracks loop */
    private static void startBackgroundCinematic(int cinematicId, boolean loop) {
        new StringBuffer().append("_nCinematicsCount = ").append(cinematicCount);
        for(int i=0; i< cinematicCount; i++){
            // An unknown id starts nothing and reports nothing to the caller.
            if(cinematicIds[i] != cinematicId)continue;

            new StringBuffer().append("StartBackGroundCinematicID ").append(cinematicId);
            // Unlike startCinematicId, this path leaves the mode and the current-cinematic range
            // unchanged, so finishCinematic does not stop these tracks.
            startCinematicTracks(i, loop);
            return;
        }
    }

    private static void startCinematicTracks(int cinemIndex, boolean loop) {
        int n = 0;
        for(int i=0; i< cinemIndex; i++){
            n+= trackCounts[i];
        }
        new StringBuffer().append("Num of tracks in : ").append(cinemIndex).append(" = ").append(trackCounts[cinemIndex]);

        //Start all the tracks inside the cinema with this index
        for(int i =0; i< trackCounts[cinemIndex]; i++){
            startTrack(i+n, loop);
        }
    }

    private static void finishCinematic() {
        // player is used without a null check, so it must be set before this call.
        playerEntity.handleMessage(23, -1);
        // Stops only the range recorded by the last cinematic started with startCinematicId or
        // looked up with stopCinematicTracks.
        for(int i= 0; i< activeTrackCount; i++){
            stopTrack(activeTrackBase + i);
        }
        setMode(3);
    }
    // Track advance logic: steps a track's script, dispatches its commands to the
    // camera, the scripted objects and sprites, and updates the per-track deltas.

	/**
	 * Advances one track by one frame. When the frame counter reaches the current record's key, it
	 * runs that record's actions and plans the per-frame motion toward the next record. On other
	 * frames it applies that motion if the low bit of trackFlags is set. Returns true only once
	 * the track has no records left.
	 */
	private static boolean advanceTrack(int trackIndex) {

		// -1 marks a finished track. The caller gets true, and no state changes.
		if (trackNextRecord[trackIndex] == -1) {
			return true;
		}

		// Frame counter for this track, advanced once per call before the key comparison.
		trackFrame[trackIndex]++;

		//Read the key frame of this action list
		int actionListSize = (short)((cinemaBytes[trackNextRecord[trackIndex] + 1] & 0xFF) << 8 | cinemaBytes[trackNextRecord[trackIndex] + 0] & 0xFF);

		if (trackFrame[trackIndex] == actionListSize) {

			int frameData = trackNextRecord[trackIndex] + 2;
			//Read Actions Amount
			int actionAmt = cinemaBytes[frameData++] & 0xFF;

			int action;
			for (int a = 0; a < actionAmt; a++) {
				action = cinemaBytes[frameData++] & 0xFF;
				short shortA;
				short shortB;
				switch (action) {
				case 11: // 0xB - Process Camera at key - Set Position
					//Read X Position
					shortA = (short)((cinemaBytes[frameData + 1] & 0xFF)<<8 | cinemaBytes[frameData + 0] & 0xFF);
					frameData += 2;
	
					//Read Y Position
					shortB = (short)((cinemaBytes[frameData + 1] & 0xFF)<<8 | cinemaBytes[frameData + 0] & 0xFF);
					frameData += 2;
	
					TileAnimator.setOffset(1, shortA, shortB);
	
					// camera.posX and posY are synced from the layer after setOffset rather than
					// from shortA and shortB, so they match the scroll actually in effect.
					camera.posX = TileAnimator.layerState[1][12] << 8;
					camera.posY = TileAnimator.getScrollY(1) << 8;
	
					Actor.onCameraMoved();
	
					cameraMoved = true;
	
					// Placing the camera directly drops grabbedActor.
					grabbedActor = null;
					break;
				case 12: // 0xC - Process Camera at key - Center Camera on Point
					//Read X Position
					shortA = (short)((cinemaBytes[frameData + 1] & 0xFF)<<8 | cinemaBytes[frameData + 0] & 0xFF);
					frameData += 2;
	
					//Read Y Position
					shortB = (short)((cinemaBytes[frameData + 1] & 0xFF)<<8 | cinemaBytes[frameData + 0] & 0xFF);
					frameData += 2;
	
					// Converts the point to a top-left scroll. With viewportWidth = 240 and X =
					// 400, the layer is set to 280.
					TileAnimator.setOffset(1, shortA - viewportWidth/2, shortB - viewportHeight/2);
	
					camera.posX = TileAnimator.layerState[1][12] << 8;
					camera.posY = TileAnimator.getScrollY(1) << 8;

					Actor.onCameraMoved();

					cameraMoved = true;

					grabbedActor = null;
					break;
				// Unused arguments still have to be consumed: 1 + 2 + 2 = 5 bytes. Otherwise every
				// following opcode in this record would be read from the wrong offset.
				case 13: // 0xD - arguments are skipped
					frameData++;
					frameData += 2;
					frameData += 2;
					break;
				case 21: // 0x15 - Process Scripted Object at key - Set Position
					new StringBuffer().append("Object Track Index ").append(trackIndex);

					//Read X Position
					shortA = (short)((cinemaBytes[frameData + 1] & 0xFF)<<8 | cinemaBytes[frameData + 0] & 0xFF);
					frameData += 2;

					//Read Y Position
					shortB = (short)((cinemaBytes[frameData + 1] & 0xFF)<<8 | cinemaBytes[frameData + 0] & 0xFF);
					frameData += 2;

					new StringBuffer().append("Object SetPos ").append(trackIndex).append(", ").append(shortA).append(", ").append(shortB);

					// Positions are kept shifted left by 8, so X = 10 is stored as 2560.
					scriptedObjects[trackIndex].posX = shortA << 8;
					scriptedObjects[trackIndex].posY = shortB << 8;
					break;
				case 22: // 0x16 - Process Scripted Object at Key - Set Anim
					//Read Anim ID
					int objectAnimID = cinemaBytes[frameData++] & 0xFF;

					new StringBuffer().append("Object ").append(scriptedObjects[trackIndex].typeId).append(" SetAnim ").append(objectAnimID);

					scriptedObjects[trackIndex].sprite.start(objectAnimID, -1);
					break;
				case 23: // 0x17 - Process Scripted Object at key - AddFlags
					//Read Flags
					int objectFlags = (cinemaBytes[frameData + 3] & 0xFF) << 24 | (cinemaBytes[frameData + 2] & 0xFF) << 16 | (cinemaBytes[frameData + 1] & 0xFF) << 8 | cinemaBytes[frameData + 0] & 0xFF;
					frameData +=4;

					new StringBuffer().append("Sprite ").append(scriptedObjects[trackIndex].animId).append(" mmap ").append(scriptedObjects[trackIndex].variant).append(" Object AddFlags ").append(objectFlags);

					if((objectFlags & 0x800000) != 0) {
						scriptedObjects[trackIndex].layerFlag = true;
					}
					
					if((objectFlags & 0x20000000) != 0) {
						new StringBuffer().append("Stop the Object Anim at Index = ").append(trackIndex);
						scriptedObjects[trackIndex].paused = true;
					}
						
					// Object AddFlags ORs the bits in and keeps the rest of the flag word, as
					// RemoveFlags in case 24 clears only its own bits.
					scriptedObjects[trackIndex].flags |= objectFlags;
					break;
				case 24: // 0x18 - Process Scripted Object at key - RemoveFlags
					//Read Remove Flags
					objectFlags = (cinemaBytes[frameData + 3] & 0xFF) << 24 | (cinemaBytes[frameData + 2] & 0xFF) << 16 | (cinemaBytes[frameData + 1] & 0xFF) << 8 | cinemaBytes[frameData + 0] & 0xFF;
					frameData +=4;

					new StringBuffer().append("Sprite ").append(scriptedObjects[trackIndex].animId).append(" mmap ").append(scriptedObjects[trackIndex].variant).append(" Object RemoveFlags ").append(objectFlags);

					if((objectFlags & 0x800000) != 0) {
						scriptedObjects[trackIndex].layerFlag = false;
					}
					
					//Resume the anim
					if((objectFlags & 0x20000000) != 0) {
						new StringBuffer().append("Resume the Object Anim  at Index = ").append(trackIndex);
						scriptedObjects[trackIndex].paused = false;
					}
						
					// Only the bits present in this word are cleared, and the rest of the flag
					// word is kept.
					scriptedObjects[trackIndex].flags &= ~objectFlags;
					break;
				case 31: // 0x1F - arguments are skipped
					frameData += 2;
					frameData += 2;
					break;
				case 32: // 0x20 - argument is skipped
					frameData += 2;
					break;
				case 34: // 0x22 - Process Entity at Key
					//Read CMD
					shortA = (short)((cinemaBytes[frameData + 1] & 0xFF)<<8 | cinemaBytes[frameData + 0] & 0xFF);
					frameData += 2;

					//Read STATE
					shortB = (short)((cinemaBytes[frameData + 1] & 0xFF)<<8 | cinemaBytes[frameData + 0] & 0xFF);
					frameData += 2;

					sendEntityCommand(shortA, shortB, -1, -1);
					break;
				case 35: // 0x23 - Process Entity at Key
					//Read CMD
					shortA = (short)((cinemaBytes[frameData + 1] & 0xFF)<<8 | cinemaBytes[frameData + 0] & 0xFF);
					frameData += 2;

					//Read STATE
					shortB = (short)((cinemaBytes[frameData + 1] & 0xFF)<<8 | cinemaBytes[frameData + 0] & 0xFF);
					frameData += 2;

					//Read Entity ID
					int entityID = (short)((cinemaBytes[frameData + 1] & 0xFF)<<8 | cinemaBytes[frameData + 0] & 0xFF);
					frameData += 2;

					sendEntityCommand(shortA, shortB, entityID, -1);
					break;
				case 36: // 0x24 - Process Entity at Key
					//Read CMD_A
					shortA = (short)((cinemaBytes[frameData + 1] & 0xFF)<<8 | cinemaBytes[frameData + 0] & 0xFF);
					frameData += 2;

					//Read CMD_B
					shortB = (short)((cinemaBytes[frameData + 1] & 0xFF)<<8 | cinemaBytes[frameData + 0] & 0xFF);
					frameData += 2;

					//Read STATE_A
					int CMD_A_STATE = (short)((cinemaBytes[frameData + 1] & 0xFF)<<8 | cinemaBytes[frameData + 0] & 0xFF);
					frameData += 2;

					//Read STATE_B
					int CMD_B_STATE = (short)((cinemaBytes[frameData + 1] & 0xFF)<<8 | cinemaBytes[frameData + 0] & 0xFF);
					frameData += 2;

					sendEntityCommand(shortA, shortB, CMD_A_STATE, CMD_B_STATE);
					break;
				case 37: // 0x25 - Process Entity at Key - Command 1
					//Read CMD
					shortA = (short)((cinemaBytes[frameData + 1] & 0xFF)<<8 | cinemaBytes[frameData + 0] & 0xFF);
					frameData += 2;

					runCommand(shortA, -1, -1, -1, -1);
					break;
				case 38: // 0x26 - Process Entity at Key - Command 2
					//Read CMD
					shortA = (short)((cinemaBytes[frameData + 1] & 0xFF)<<8 | cinemaBytes[frameData + 0] & 0xFF);
					frameData += 2;

					//Read STATE
					shortB = (short)((cinemaBytes[frameData + 1] & 0xFF)<<8 | cinemaBytes[frameData + 0] & 0xFF);
					frameData += 2;

					runCommand(shortA, shortB, -1, -1, -1);
					break;
				case 39: // 0x27 - Process Entity at Key - Command 3
					//Read CMD
					shortA = (short)((cinemaBytes[frameData + 1] & 0xFF)<<8 | cinemaBytes[frameData + 0] & 0xFF);
					frameData += 2;

					//Read NPC STATE
					shortB = (short)((cinemaBytes[frameData + 1] & 0xFF)<<8 | cinemaBytes[frameData + 0] & 0xFF);
					frameData += 2;

					//Read NPC TYPE
					int npcType = (short)((cinemaBytes[frameData + 1] & 0xFF)<<8 | cinemaBytes[frameData + 0] & 0xFF);
					frameData += 2;

					runCommand(shortA, shortB, npcType, -1, -1);
					break;
				case 41: // 0x29 - Process Scripted Actor at key - Set Position
					//Read X Position
					shortA = (short)((cinemaBytes[frameData + 1] & 0xFF)<<8 | cinemaBytes[frameData + 0] & 0xFF);
					frameData += 2;

					//Read Y Position
					shortB = (short)((cinemaBytes[frameData + 1] & 0xFF)<<8 | cinemaBytes[frameData + 0] & 0xFF);
					frameData += 2;

					scriptedActors[trackIndex].posX = shortA << 8;
					scriptedActors[trackIndex].posY = shortB << 8;
					break;
				case 42: // 0x2A - Process Scripted Actor at Key - Set Anim
					//Read Anim ID
					objectAnimID = cinemaBytes[frameData++] & 0xFF;
					scriptedActors[trackIndex].sprite.start(objectAnimID, -1);
					break;
				case 43: // 0x2B - Process Scripted Actor at key - AddFlags
					//Read Flags
					objectFlags = (cinemaBytes[frameData + 3] & 0xFF) << 24 | (cinemaBytes[frameData + 2] & 0xFF) << 16 | (cinemaBytes[frameData + 1] & 0xFF) << 8 | cinemaBytes[frameData + 0] & 0xFF;
					frameData +=4;
					
					// For sprites, bit 0x800000 only toggles layerFlag. When it is present, the
					// other bits in this word are not applied to flags.
					if((objectFlags & 0x800000) != 0) {
						scriptedActors[trackIndex].layerFlag = true;
					}else {
						scriptedActors[trackIndex].flags |= objectFlags;
					}
					break;
				case 44: // 0x2C - Process Scripted Actor at key - RemoveFlags
					//Read Flags
					objectFlags = (cinemaBytes[frameData + 3] & 0xFF) << 24 | (cinemaBytes[frameData + 2] & 0xFF) << 16 | (cinemaBytes[frameData + 1] & 0xFF) << 8 | cinemaBytes[frameData + 0] & 0xFF;
					frameData +=4;

					if((objectFlags & 0x800000) != 0) {
						scriptedActors[trackIndex].layerFlag = false;
					}else {
						scriptedActors[trackIndex].flags &= ~objectFlags;
					}
					break;
				case 50: // 0x32 - Process Track - Play Token
					//Read MMAP
					shortA = (short)((cinemaBytes[frameData + 1] & 0xFF)<<8 | cinemaBytes[frameData + 0] & 0xFF);
					frameData += 2;

					//Read VALUE_A
					int VALUE_A = (short)((cinemaBytes[frameData + 1] & 0xFF)<<8 | cinemaBytes[frameData + 0] & 0xFF);
					frameData += 2;
					
					new StringBuffer().append("START CINEMATIC CCMD CALL  ").append(shortA).append("   ").append(VALUE_A);
					
					new StringBuffer().append("Starting ").append(VALUE_A);
					runCommand(100, shortA, VALUE_A, -1, -1);
					break;
				case 51: // 0x33 - Process Entity at Key - Command 1
					//Read MMAP
					shortA = (short)((cinemaBytes[frameData + 1] & 0xFF)<<8 | cinemaBytes[frameData + 0] & 0xFF);
					frameData += 2;

					//Read VALUE_A
					VALUE_A = (short)((cinemaBytes[frameData + 1] & 0xFF)<<8 | cinemaBytes[frameData + 0] & 0xFF);
					frameData += 2;

					runCommand(104, shortA, VALUE_A, -1, -1);
					break;
				case 52: // 0x34 - Process Entity at Key - Command 1
					//Read MMAP
					shortA = (short)((cinemaBytes[frameData + 1] & 0xFF)<<8 | cinemaBytes[frameData + 0] & 0xFF);
					frameData += 2;

					//Read VALUE_A
					VALUE_A = (short)((cinemaBytes[frameData + 1] & 0xFF)<<8 | cinemaBytes[frameData + 0] & 0xFF);
					frameData += 2;

					runCommand(105, shortA, VALUE_A, -1, -1);
					break;
				case 53: // 0x35 - Process Entity at Key - Command 1
					//Read MMAP
					shortA = (short)((cinemaBytes[frameData + 1] & 0xFF)<<8 | cinemaBytes[frameData + 0] & 0xFF);
					frameData += 2;

					runCommand(103, shortA, -1, -1, -1);
					break;
				case 54: // 0x36 - Process Entity at Key - Command 1
					//Read MMAP
					shortA = (short)((cinemaBytes[frameData + 1] & 0xFF)<<8 | cinemaBytes[frameData + 0] & 0xFF);
					frameData += 2;

					runCommand(106, shortA, -1, -1, -1);
					break;
				case 55: // 0x37 - Process Entity at Key - Command 1
					//Read MMAP
					shortA = (short)((cinemaBytes[frameData + 1] & 0xFF)<<8 | cinemaBytes[frameData + 0] & 0xFF);
					frameData += 2;

					VALUE_A = (short)((cinemaBytes[frameData + 1] & 0xFF)<<8 | cinemaBytes[frameData + 0] & 0xFF);
					frameData += 2;

					shortB = (short)((cinemaBytes[frameData + 1] & 0xFF)<<8 | cinemaBytes[frameData + 0] & 0xFF);
					frameData += 2;

					int locationID = (short)((cinemaBytes[frameData + 1] & 0xFF)<<8 | cinemaBytes[frameData + 0] & 0xFF);
					frameData += 2;

					int locationValue = (short)((cinemaBytes[frameData + 1] & 0xFF)<<8 | cinemaBytes[frameData + 0] & 0xFF);
					frameData += 2;

					// Three commands run in this order from one record: 104 and 105 with two
					// arguments each, then 106 with one.
					runCommand(104, shortA, VALUE_A, -1, -1);
					runCommand(105, locationID, locationValue, -1, -1);
					runCommand(106, shortB, -1, -1, -1);
					break;
				case 56: // 0x38 - Process Entity at Key - Command 1
					//Read MMAP
					shortA = (short)((cinemaBytes[frameData + 1] & 0xFF)<<8 | cinemaBytes[frameData + 0] & 0xFF);
					frameData += 2;

					//Read VALUE_A
					VALUE_A = (short)((cinemaBytes[frameData + 1] & 0xFF)<<8 | cinemaBytes[frameData + 0] & 0xFF);
					frameData += 2;

					runCommand(107, shortA, VALUE_A, -1, -1);
					break;
				case 57: // 0x39 - Process Entity at Key - runs only when conditionFlag is set
					//Read NPC TYPE
					locationID = (short)((cinemaBytes[frameData + 1] & 0xFF)<<8 | cinemaBytes[frameData + 0] & 0xFF);
					frameData += 2;

					//Read CMD_A
					shortA = (short)((cinemaBytes[frameData + 1] & 0xFF)<<8 | cinemaBytes[frameData + 0] & 0xFF);
					frameData += 2;

					//Read STATE_A
					VALUE_A = (short)((cinemaBytes[frameData + 1] & 0xFF)<<8 | cinemaBytes[frameData + 0] & 0xFF);
					frameData += 2;

					//STATE_B
					shortB = (short)((cinemaBytes[frameData + 1] & 0xFF)<<8 | cinemaBytes[frameData + 0] & 0xFF);
					frameData += 2;

					// All four arguments are read before the test, so the stream stays aligned
					// whether or not the command runs.
					if(conditionFlag) {
						runCommand(locationID, shortA, VALUE_A, shortB, -1);
					}
					break;
				case 58: // 0x3A - Process Entity at Key
					//Read CMD
					shortA = (short)((cinemaBytes[frameData + 1] & 0xFF)<<8 | cinemaBytes[frameData + 0] & 0xFF);
					frameData += 2;

					//Read STATE_A
					VALUE_A = (short)((cinemaBytes[frameData + 1] & 0xFF)<<8 | cinemaBytes[frameData + 0] & 0xFF);
					frameData += 2;

					runCommand(109, shortA, VALUE_A, -1, -1);
					break;
				case 59: // 0x3B - Process Entity at Key - runs only when conditionFlag is clear
					//Read NPC TYPE
					locationID = (short)((cinemaBytes[frameData + 1] & 0xFF)<<8 | cinemaBytes[frameData + 0] & 0xFF);
					frameData += 2;

					//Read CMD_A
					shortA = (short)((cinemaBytes[frameData + 1] & 0xFF)<<8 | cinemaBytes[frameData + 0] & 0xFF);
					frameData += 2;

					//Read STATE_A
					VALUE_A = (short)((cinemaBytes[frameData + 1] & 0xFF)<<8 | cinemaBytes[frameData + 0] & 0xFF);
					frameData += 2;

					//Read CMD_B
					shortB = (short)((cinemaBytes[frameData + 1] & 0xFF)<<8 | cinemaBytes[frameData + 0] & 0xFF);
					frameData += 2;

					// As in case 57, the arguments are consumed before the condition so the next
					// opcode is read from the right offset.
					if(!conditionFlag) {
						runCommand(110, locationID, shortA, VALUE_A, shortB);
					}
					break;
				case 60: // 0x3C - Process Entity at Key
					//Read CMD_A
					shortA = (short)((cinemaBytes[frameData + 1] & 0xFF)<<8 | cinemaBytes[frameData + 0] & 0xFF);
					frameData += 2;

					//Read STATE_A
					VALUE_A = (short)((cinemaBytes[frameData + 1] & 0xFF)<<8 | cinemaBytes[frameData + 0] & 0xFF);
					frameData += 2;

					shortB = (short)((cinemaBytes[frameData + 1] & 0xFF)<<8 | cinemaBytes[frameData + 0] & 0xFF);
					frameData += 2;

					runCommand(111, shortA, VALUE_A, shortB, -1);
					break;
				case 61: // 0x3D - Process Entity at Key
					//Read NPC TYPE
					locationID = (short)((cinemaBytes[frameData + 1] & 0xFF)<<8 | cinemaBytes[frameData + 0] & 0xFF);
					frameData += 2;

					//Read CMD_A
					shortA = (short)((cinemaBytes[frameData + 1] & 0xFF)<<8 | cinemaBytes[frameData + 0] & 0xFF);
					frameData += 2;

					VALUE_A = (short)((cinemaBytes[frameData + 1] & 0xFF)<<8 | cinemaBytes[frameData + 0] & 0xFF);
					frameData += 2;

					runCommand(112, locationID, shortA, VALUE_A, -1);
					break;
				case 62: // 0x3E - Process Entity at Key
					//Read NPC TYPE
					locationID = (short)((cinemaBytes[frameData + 1] & 0xFF)<<8 | cinemaBytes[frameData + 0] & 0xFF);
					frameData += 2;

					runCommand(113, locationID, -1, -1, -1);
					break;
				case 63: // 0x3F - Process Entity at Key
					//Read NPC TYPE
					locationID = (short)((cinemaBytes[frameData + 1] & 0xFF)<<8 | cinemaBytes[frameData + 0] & 0xFF);
					frameData += 2;

					shortA = (short)((cinemaBytes[frameData + 1] & 0xFF)<<8 | cinemaBytes[frameData + 0] & 0xFF);
					frameData += 2;

					//Read VALUE_A
					VALUE_A = (short)((cinemaBytes[frameData + 1] & 0xFF)<<8 | cinemaBytes[frameData + 0] & 0xFF);
					frameData += 2;

					//Read VALUE_B
					shortB = (short)((cinemaBytes[frameData + 1] & 0xFF)<<8 | cinemaBytes[frameData + 0] & 0xFF);
					frameData += 2;

					runCommand(locationID, shortA, VALUE_A, shortB, -1);
					break;
				case 64: // 0x40 - Process Entity at Key
					//Read VALUE_A
					locationID = (short)((cinemaBytes[frameData + 1] & 0xFF)<<8 | cinemaBytes[frameData + 0] & 0xFF);
					frameData += 2;

					runCommand(116, locationID, -1, -1, -1);
					break;
				case 65: // 0x41 - Process Entity at Key
					//Read CMD_A
					shortA = (short)((cinemaBytes[frameData + 1] & 0xFF)<<8 | cinemaBytes[frameData + 0] & 0xFF);
					frameData += 2;

					//Read CMD_B
					VALUE_A = (short)((cinemaBytes[frameData + 1] & 0xFF)<<8 | cinemaBytes[frameData + 0] & 0xFF);
					frameData += 2;

					//Read STATE_A
					shortB = (short)((cinemaBytes[frameData + 1] & 0xFF)<<8 | cinemaBytes[frameData + 0] & 0xFF);
					frameData += 2;

					runCommand(118, shortA, VALUE_A, shortB, -1);
					break;
				case 66: // 0x42 - Process Entity at Key
					//Read CMD_A
					shortA = (short)((cinemaBytes[frameData + 1] & 0xFF)<<8 | cinemaBytes[frameData + 0] & 0xFF);
					frameData += 2;

					//Read CMD_B
					VALUE_A = (short)((cinemaBytes[frameData + 1] & 0xFF)<<8 | cinemaBytes[frameData + 0] & 0xFF);
					frameData += 2;

					shortB = (short)((cinemaBytes[frameData + 1] & 0xFF)<<8 | cinemaBytes[frameData + 0] & 0xFF);
					frameData += 2;

					runCommand(119, shortA, VALUE_A, shortB, -1);
					break;
				case 67: // 0x43 - Process Entity at Key
					//Read NPC TYPE
					locationID = (short)((cinemaBytes[frameData + 1] & 0xFF)<<8 | cinemaBytes[frameData + 0] & 0xFF);
					frameData += 2;

					//Read CMD_A
					shortA = (short)((cinemaBytes[frameData + 1] & 0xFF)<<8 | cinemaBytes[frameData + 0] & 0xFF);
					frameData += 2;

					runCommand(121, locationID, shortA, -1, -1);
					break;
				case 68: // 0x44 - Process Entity at Key
					//Read NPC TYPE
					locationID = (short)((cinemaBytes[frameData + 1] & 0xFF)<<8 | cinemaBytes[frameData + 0] & 0xFF);
					frameData += 2;

					//Read CMD_A
					shortA = (short)((cinemaBytes[frameData + 1] & 0xFF)<<8 | cinemaBytes[frameData + 0] & 0xFF);
					frameData += 2;

					VALUE_A = (short)((cinemaBytes[frameData + 1] & 0xFF)<<8 | cinemaBytes[frameData + 0] & 0xFF);
					frameData += 2;

					runCommand(122, locationID, shortA, VALUE_A, -1);
					break;
				case 69: // 0x45 - Process Entity at Key
					//Read NPC TYPE
					locationID = (short)((cinemaBytes[frameData + 1] & 0xFF)<<8 | cinemaBytes[frameData + 0] & 0xFF);
					frameData += 2;

					runCommand(123, locationID, -1, -1, -1);
					break;
				case 70: // 0x46 - Process Entity at Key
					//Read NPC TYPE
					locationID = (short) ((cinemaBytes[frameData + 1] & 0xFF) << 8 | cinemaBytes[frameData + 0] & 0xFF);
					frameData += 2;

					runCommand(124, locationID, -1, -1, -1);
					break;
				case 71: // 0x47 - Process Entity at Key
					//Read NPC TYPE
					locationID = (short) ((cinemaBytes[frameData + 1] & 0xFF) << 8 | cinemaBytes[frameData + 0] & 0xFF);
					frameData += 2;

					runCommand(129, locationID, -1, -1, -1);
					break;
				case 72: // 0x48 - Process Entity at key
					//Read NPC TYPE
					locationID = (short) ((cinemaBytes[frameData + 1] & 0xFF) << 8 | cinemaBytes[frameData + 0] & 0xFF);
					frameData += 2;

					//Read ACTION TYPE
					VALUE_A = (short) ((cinemaBytes[frameData + 1] & 0xFF) << 8 | cinemaBytes[frameData + 0] & 0xFF);
					frameData += 2;

					shortB = (short) ((cinemaBytes[frameData + 1] & 0xFF) << 8 | cinemaBytes[frameData + 0] & 0xFF);
					frameData += 2;

					runCommand(134, locationID, VALUE_A, shortB, -1);
					break;
				case 73: // 0x49 - Process Entity at Key
					//Read NPC TYPE
					locationID = (short) ((cinemaBytes[frameData + 1] & 0xFF) << 8 | cinemaBytes[frameData + 0] & 0xFF);
					frameData += 2;

					runCommand(135, locationID, -1, -1, -1);
					break;
				case 74: // 0x4A - Process Entity at key
					//Read NPC TYPE
					locationID = (short) ((cinemaBytes[frameData + 1] & 0xFF) << 8 | cinemaBytes[frameData + 0] & 0xFF);
					frameData += 2;

					//Read SUB CMD
					VALUE_A = (short) ((cinemaBytes[frameData + 1] & 0xFF) << 8 | cinemaBytes[frameData + 0] & 0xFF);
					frameData += 2;

					runCommand(136, locationID, VALUE_A, -1, -1);
					break;
				// Unknown opcodes consume no argument bytes, so a record may only hold opcodes
				// handled above, or the rest of it is misread.
				default:
					break;
				}
			}

			// Deltas are cleared at every key, so a track whose next record does not start with a
			// move opcode stays still until that key. They are computed after this key's actions
			// ran, so a Set Position here becomes the starting point of the next glide.
			deltaX[trackIndex] = 0;
			deltaY[trackIndex] = 0;
			// trackPrevRecord keeps the start of the record just executed, while trackNextRecord moves
			// to the next record or to -1.
			trackPrevRecord[trackIndex] = trackNextRecord[trackIndex];

			// A record that ends at or past trackEnds is the last one. The track is marked
			// finished, and the next call returns true without touching anything.
			if (frameData >= trackEnds[trackIndex]) {
				trackNextRecord[trackIndex] = -1;
			}else {
				trackNextRecord[trackIndex] = frameData;

				int actionKey = trackFrame[trackIndex];

				int curPosX = 0;
				int curPosY = 0;

				// The next record begins here with its own 16-bit key frame, then a count byte at
				// +2 and its first opcode at +3. Only that first action is inspected to plan the
				// motion toward it.
				short nextActionKeyShort = (short) ((cinemaBytes[frameData + 1] & 0xFF) << 8 | cinemaBytes[frameData + 0] & 0xFF);

				switch (trackTypes[trackIndex]) {
				//Camera
				case 1:
					if (cinemaBytes[frameData + 3] == 11) {
						//Set Camera Position
						curPosX = (short)((cinemaBytes[frameData + 4 + 1] & 0xFF)<<8 | cinemaBytes[frameData + 4] & 0xFF);
						curPosY = (short)((cinemaBytes[frameData + 6 + 1] & 0xFF)<<8 | cinemaBytes[frameData + 6] & 0xFF);

						// The camera interpolates from the scroll read back from TileAnimator, the
						// same value camera.posX was last synced to.
						int dtX = curPosX - TileAnimator.layerState[1][12];
						int dtY = nextActionKeyShort - actionKey;

						// Step per frame = distance / frames to the next key. For example, a
						// scroll of 100, a target of 200 and the next key 20 frames away give 5
						// pixels per frame. The animate branch adds that step to camera.posX in
						// its <<8 units. The next key must be later than trackFrame, or the
						// divisor is zero or negative.
						deltaX[trackIndex] = GameUtil.fixedDiv(dtX<<8, dtY<<8);

						dtX = curPosY - TileAnimator.getScrollY(1);
						dtY = nextActionKeyShort - actionKey;

						deltaY[trackIndex] = GameUtil.fixedDiv(dtX<<8, dtY<<8);
					}else if (cinemaBytes[frameData + 3] == 12) {
						//Center Camera On Point
						curPosX = (short)((cinemaBytes[frameData + 4 + 1] & 0xFF)<<8 | cinemaBytes[frameData + 4] & 0xFF) - viewportWidth/2;
						curPosY = (short)((cinemaBytes[frameData + 6 + 1] & 0xFF)<<8 | cinemaBytes[frameData + 6] & 0xFF) - viewportHeight/2;

						int dtX = curPosX - TileAnimator.layerState[1][12];
						int dtY = nextActionKeyShort - actionKey;

						deltaX[trackIndex] = GameUtil.fixedDiv(dtX<<8, dtY<<8);

						dtX = curPosY - TileAnimator.getScrollY(1);
						dtY = nextActionKeyShort - actionKey;

						deltaY[trackIndex] = GameUtil.fixedDiv(dtX<<8, dtY<<8);
					}
					break;
				case 2:
					//Scripted Object
					if (cinemaBytes[frameData + 3] == 21) {
						//Move Actor to Position at key frame
						curPosX = (short)((cinemaBytes[frameData + 4 + 1] & 0xFF)<<8 | cinemaBytes[frameData + 4] & 0xFF);
						curPosY = (short)((cinemaBytes[frameData + 6 + 1] & 0xFF)<<8 | cinemaBytes[frameData + 6] & 0xFF);

						// Objects interpolate from their own position, which is already shifted by
						// 8, so only the frame count is shifted before the division.
						int dX = GameUtil.fixedSub(curPosX<<8, scriptedObjects[trackIndex].posX);
						int dY = nextActionKeyShort - actionKey;

						deltaX[trackIndex] = GameUtil.fixedDiv(dX, dY<<8);

						dX = GameUtil.fixedSub(curPosY<<8, scriptedObjects[trackIndex].posY);
						dY = nextActionKeyShort - actionKey;

						deltaY[trackIndex] = GameUtil.fixedDiv(dX, dY<<8);
					}
					break;
				case 3:
					//Scripted Actor
					if (cinemaBytes[frameData + 3] == 41) {
						//Move Actor to Position at key frame
						curPosX = (short)((cinemaBytes[frameData + 4 + 1] & 0xFF)<<8 | cinemaBytes[frameData + 4] & 0xFF);
						curPosY = (short)((cinemaBytes[frameData + 6 + 1] & 0xFF)<<8 | cinemaBytes[frameData + 6] & 0xFF);

						int dX = GameUtil.fixedSub(curPosX<<8, scriptedActors[trackIndex].posX);
						int dY = nextActionKeyShort - actionKey;

						deltaX[trackIndex] = GameUtil.fixedDiv(dX, dY<<8);

						dX = GameUtil.fixedSub(curPosY<<8, scriptedActors[trackIndex].posY);
						dY = nextActionKeyShort - actionKey;

						deltaY[trackIndex] = GameUtil.fixedDiv(dX, dY<<8);
					}
					break;
				default:
					break;
				}
			}
		}else {
			//Animate
			if((trackFlags[trackIndex]&1) != 0) {
				switch (trackTypes[trackIndex]) {
				case 1:
					//Animate Camera
					camera.posX = (TileAnimator.layerState[1][12]<<8) + (camera.posX & 0xFF) + deltaX[trackIndex];
					camera.posY = (TileAnimator.getScrollY(1)<<8) + (camera.posY & 0xFF) + deltaY[trackIndex];

					TileAnimator.setOffset(1, GameUtil.fromFixed(camera.posX), GameUtil.fromFixed(camera.posY));

					// Re-read after setOffset so camera.posX holds in whole pixels what the layer
					// scroll now is. The low 8 bits keep the fraction of a step, which carries
					// over to the next frame.
					camera.posX = (TileAnimator.layerState[1][12] << 8) + (camera.posX & 0xFF);
					camera.posY = (TileAnimator.getScrollY(1) << 8) + (camera.posY & 0xFF);

					Actor.onCameraMoved();

					cameraMoved = true;
					break;
				case 2:
					//Animate Actor
					scriptedObjects[trackIndex].posX += deltaX[trackIndex];
					scriptedObjects[trackIndex].posY += deltaY[trackIndex];

					scriptedObjects[trackIndex].updateScreenPos();
					break;
				case 3:
					scriptedActors[trackIndex].posX += deltaX[trackIndex];
					scriptedActors[trackIndex].posY += deltaY[trackIndex];
					break;
				default:
					break;
				}
			}
		}

		return false;
	}

	private static boolean advanceLockedTracks() {
		// Cleared before the loop so that advanceTrack can set it. Actor.resetIdleTime runs only
		// when no track moved the camera this call.
		cameraMoved = false;
		boolean result = true;
		for (int i = 0; i < activeTrackCount; i++) {
			int idx = activeTrackBase + i;
			// The &= never short-circuits, so every track in the locked range advances on each
			// call even after one reports unfinished. The result is true only when all of them
			// finish, and true when activeTrackCount is 0.
			result &= advanceTrack(idx);
		}
		if (!cameraMoved) {
			Actor.resetIdleTime();
		}
		return result;
	}
	
	private static void advanceBackgroundTracks() {
		for (int i = 0; i < trackCountTotal; i++) {
			// Tracks inside the locked range are skipped because advanceLockedTracks already advances
			// them; stepping them here too would advance them twice per frame.
			if ((trackRunning[i])
					&& ((i < activeTrackBase) || (i >= activeTrackBase + activeTrackCount))) {
				boolean finished = advanceTrack(i);
				if (finished) {
					// Bit 0x2 marks a looping track, which restarts when it finishes. Any other
					// finished track is stopped.
					if ((trackFlags[i] & 0x2) != 0) {
						startTrack(i, true);
					} else {
						stopTrack(i);
						new StringBuffer().append("Background Cinematic ").append(i).append(" Stopped");
					}
				}
			}
		}
	}
	
	// Runs one script command: cmd picks the action, arg1..arg4 are its parameters.
	static void runCommand(int cmd, int arg1, int arg2, int arg3, int arg4) {
		switch (cmd) {

		case 10:
		case 11:
		case 12:
		case 20:
		case 21:
		case 22:
		case 23:
		case 24:
		case 25:
		case 26:
			sendEntityCommand(arg1, cmd, -1, -1);
			break;

		case 100: // Start Cinematic
			cinemaReady = false;
			if (arg1 == 0) {
				new StringBuffer().append("Start a Regular Cinematic form with cinematic Id = ").append(arg2);
				startCinematicId(arg2, false);
				break;
			} 
			if (arg1 == 1) {
				new StringBuffer().append("Start a play once Background Cinematic form with cinematic Id = ").append(arg2);
				startBackgroundCinematic(arg2, false);
				break;
			} 
			if (arg1 == 2) {
				new StringBuffer().append("Start a loop Background Cinematic form with cinematic Id = ").append(arg2);
				startBackgroundCinematic(arg2, true);
				break;
			} 
			// Skippable form: the thousands are dropped to give skipCinematicId, e.g. 1003 gives 3.
			// Form values 3..999 and negatives start nothing, though cinemaReady is still cleared.
			if (arg1 >= 1000) {
				new StringBuffer().append("Start a Regular Skippable Cinematic form with cinematic Id = ").append(arg2);
				skipCinematicId = arg1 % 1000;
				startCinematicId(arg2, true);
				break;
			}
			break;

		case 101: // Stop Cinematic
			new StringBuffer().append("Hey Stop Cinematic ID ").append(arg1).append(" cmd ").append(arg2);
			stopCinematicTracks(arg1, arg2);
			break;

		case 102: // Stop Cinematic when it has finished running
			new StringBuffer().append("Stop Cinematic when its finished running ID ").append(arg1);
			clearLoopFlag(arg1);
			break;

		case 103: // Init Condition Mode
			new StringBuffer().append("INIT CONDITION MODE ").append(arg1);
			switch (arg1) {
			case 0:
				conditionFlag = true;
				conditionAndMode = false;
				break;

			case 1:
				conditionFlag = false;
				conditionAndMode = true;
				break;
			}
			break;

		case 104: // Set condition Value 1
			if (arg1 < 2) {
				new StringBuffer().append("Set false/true Condition Value 1 = ").append(arg1);
				condValue1 = arg1;
			} else if (arg1 == 2) {
				new StringBuffer().append("Set variable Condition Value 1 = ").append(arg2);
				condValue1 = arg2;
			} else if (arg1 == 3) {
				if (conditionFlag) {
					condValue1 = 1;
				} else {
					condValue1 = 0;
				}
			} else if (arg1 == 4) {
				new StringBuffer().append(arg2).append(" Set data Condition Value 1 = ").append(saveData[arg2]);
				// saveData holds signed bytes, so stored values above 127 read back negative.
				condValue1 = saveData[arg2];
			} else if (arg1 == 5) {
				new StringBuffer().append("Set temp Condition Value 1 = ").append(tempValues[arg2]);
				condValue1 = tempValues[arg2];
			}
			break;

		case 105: // Set condition Value 2
			if (arg1 < 2) {
				new StringBuffer().append("Set false/true Condition Value 2 = ").append(arg1);
				condValue2 = arg1;
			} else if (arg1 == 2) {
				new StringBuffer().append("Set variable Condition Value 2 = ").append(arg2);
				condValue2 = arg2;
			} else if (arg1 == 3) {
				if (conditionFlag) {
					condValue2 = 1;
				} else {
					condValue2 = 0;
				}
			} else if (arg1 == 4) {
				new StringBuffer().append("Set data Condition Value 2 = ").append(saveData[arg2]);
				condValue2 = saveData[arg2];
			} else if (arg1 == 5) {
				new StringBuffer().append("Set temp Condition Value 2 = ").append(tempValues[arg2]);
				condValue2 = tempValues[arg2];
			}
			break;

		case 106: // Compare condition values
			// An unknown comparison code leaves conditionFlag unchanged.
			switch (arg1) {
			case 0:
				// With conditionAndMode set (command 103 with 1), the flag starts false and a
				// passing test sets it while a failing one leaves it. The result is true if any
				// test since 103 passed.
				if (conditionAndMode) {
					if (condValue1 == condValue2) {
						conditionFlag = true;
					}
				} else if ((condValue1 == condValue2) && (conditionFlag)) {
					conditionFlag = true;
				} else {
					conditionFlag = false;
				}
				break;

			case 1:
				if (conditionAndMode) {
					if (condValue1 != condValue2) {
						conditionFlag = true;
					}
				} else if ((condValue1 != condValue2) && (conditionFlag)) {
					conditionFlag = true;
				} else {
					conditionFlag = false;
				}
				break;

			case 2:
				if (conditionAndMode) {
					if (condValue1 < condValue2) {
						conditionFlag = true;
					}
				} else if ((condValue1 < condValue2) && (conditionFlag)) {
					conditionFlag = true;
				} else {
					conditionFlag = false;
				}
				break;

			case 3:
				if (conditionAndMode) {
					if (condValue1 > condValue2) {
						conditionFlag = true;
					}
				} else if ((condValue1 > condValue2) && (conditionFlag)) {
					conditionFlag = true;
				} else {
					conditionFlag = false;
				}
				break;

			case 4:
				if (conditionAndMode) {
					if (condValue1 >= condValue2) {
						conditionFlag = true;
					}
				} else if ((condValue1 >= condValue2) && (conditionFlag)) {
					conditionFlag = true;
				} else {
					conditionFlag = false;
				}
				break;

			case 5:
				if (conditionAndMode) {
					if (condValue1 <= condValue2) {
						conditionFlag = true;
					}
				} else if ((condValue1 <= condValue2) && (conditionFlag)) {
					conditionFlag = true;
				} else {
					conditionFlag = false;
				}
				break;
			}
			new StringBuffer().append("New Condition Result = ").append(conditionFlag);
			break;

		case 107: // Start Cinematic (condition met)
			if (conditionFlag) {
				if (arg1 == 0) {
					new StringBuffer().append("Conditions Regular Cinematic Id = ").append(arg2);
					startCinematicId(arg2, false);
					break;
				}  
				if (arg1 == 1) {
					new StringBuffer().append("Conditions play once Background Cinematic Id = ").append(arg2);
					startBackgroundCinematic(arg2, false);
					break;
				}  
				if (arg1 == 2) {
					new StringBuffer().append("Conditions loop Background Cinematic Id = ").append(arg2);
					startBackgroundCinematic(arg2, true);
					break;
				} 
				if (arg1 >= 1000) {
					new StringBuffer().append("Conditions  a Regular Skippable Cinematic form with cinematic Id = ").append(arg2);
					skipCinematicId = arg1 % 1000;
					startCinematicId(arg2, true);
					break;
				}
			}
			break;

		case 108: // Run Command on condition true
			if (conditionFlag) {
				int nextCmd = arg1;
				int a1 = arg2;
				int a2 = arg3;
				int a3 = arg4;
				// The nested command takes arg2..arg4 as its arguments and gets -1 as its fourth,
				// so it can use at most three. It may itself be 108 or 110.
				runCommand(nextCmd, a1, a2, a3, -1);
			}
			break;

		case 109: // Start Cinematic (condition not met)
			if (!conditionFlag) {
				if (arg1 == 0) {
					new StringBuffer().append("Conditions Regular Cinematic Id = ").append(arg2);
					startCinematicId(arg2, false);
					break;
				}  
				if (arg1 == 1) {
					new StringBuffer().append("Conditions play once Background Cinematic Id = ").append(arg2);
					startBackgroundCinematic(arg2, false);
					break;
				}  
				if (arg1 == 2) {
					new StringBuffer().append("Conditions loop Background Cinematic Id = ").append(arg2);
					startBackgroundCinematic(arg2, true);
					break;
				} 
				if (arg1 >= 1000) {
					new StringBuffer().append("Conditions  Regular Skippable Cinematic form with cinematic Id = ").append(arg2);
					skipCinematicId = arg1 % 1000;
					startCinematicId(arg2, true);
					break;
				}
			}
			break;

		case 110: // Run Command on condition false
			if (!conditionFlag) {
				int nextCmd = arg1;
				int a1 = arg2;
				int a2 = arg3;
				int a3 = arg4;
				runCommand(nextCmd, a1, a2, a3, -1);
			}
			break;

		case 111:
			untimedBubble = false;
			bonusLevel = false;
			if (arg2 > 0) {
				Actor plat = null;
				if ((plat = Actor.findById(arg2)) == null) {
					// Returning here skips setMode(1). untimedBubble and bonusLevel are already
					// cleared by then.
					return;
				}
				// With arg3 0, every sprite in list 1 loses its script first, so only this
				// platform keeps one.
				if (arg3 == 0) {
					untimedBubble = true;
					for (Actor obj = Actor.actorLists[1]; obj != null; obj = obj.next) {
						obj.bubbleType = -1;
						obj.bubbleTimer = 0;
					}
				}
				plat = Actor.findById(arg2);
				// The resource index is 400 plus the last three digits, e.g. 16018 gives 418.
				plat.bubbleType = (400 + arg1 % 1000);
				plat.bubbleTimer = arg3;
				speakerId = plat.typeId;
			} else {
				speakerId = 0;
				new StringBuffer().append("param2 = ").append(arg1).append(" ").append(currentLevel);
				dialogText = GameUtil.getText(400 + arg1 % 1000);
				linesPerPage = 3;
				
				// load the cinematic data and lay it out for drawing
				textLines = sprites[1].wrapLines(dialogText, 128);
				wrapText(dialogText, textLines, dialogLines, linesPerPage);
				
				lineTotal = dialogLines[0];
				dialogTopLine = 0;
				introStep = 1;
				
				cinemaPlayer.start(12, 1);
				if (currentLevel == levelIds[11]) {
					// This test uses the full arg1, not the value reduced by % 1000.
					if ((arg1 == 16018) || (arg1 == 16019)) {
						bonusLevel = true;
					}
				}
			}
			setMode(1);
			break;

		case 112: // Set save data value
			if (arg1 < 2) {
				new StringBuffer().append("Set false/true RMS Value  = ").append(arg1);
				// Values are stored as bytes, so anything outside -128..127 wraps.
				saveData[arg3] = (byte) arg1;
			} else if (arg1 == 2) {
				new StringBuffer().append("Set variable RMS").append(arg3).append("Value  = ").append(arg2);
				saveData[arg3] = (byte) arg2;
			} else if (arg1 == 3) {

				if (conditionFlag)
					saveData[arg3] = 1;
				else
					saveData[arg3] = 0;

			} else if (arg1 == 4) {
				new StringBuffer().append("Set RMS data RMS Value = ").append(saveData[arg2]);
				saveData[arg3] = saveData[arg2];
			} else if (arg1 == 5) {
				new StringBuffer().append("Set RMS data temp value = ").append(tempValues[arg2]);
				saveData[arg3] = (byte) tempValues[arg2];
			}
			// Slot 9 only ever rises: it is raised to the level index stored in slot 19 when that
			// index is higher and below 11, and then saved.
			if ((arg3 == 19) && (levelIndexOf(saveData[arg3]) > saveData[9]) && (levelIndexOf(saveData[arg3]) < 11)) {
				saveData[9] = (byte) levelIndexOf(saveData[arg3]);
				saveGame();
			}
			break;

		case 113: // Center camera on actor
			if (Actor.findById(arg1) == null) {
				return;
			}
			Actor target = null;
			if ((target = Actor.findById(arg1)) != null) {
				int sX = GameUtil.fromFixed(target.posX);
				int sY = GameUtil.fromFixed(target.posY);
				// The offset subtracts half the screen so that the actor lands at the screen
				// centre.
				TileAnimator.setOffset(1, sX - viewportWidth / 2, sY - viewportHeight / 2);
				
				// Camera positions are fixed point with 8 fractional bits, so tile-layer scroll
				// values are shifted left by 8.
				camera.posX = (TileAnimator.layerState[1][12] << 8);
				camera.posY = (TileAnimator.getScrollY(1) << 8);
				grabbedActor = null;
			}
			break;
			
		case 114: // Load Next level
					new StringBuffer().append("Load next level called ").append(arg1);
					new StringBuffer().append(" GetLevelIndex(param2) : ")
							.append(levelIndexOf(arg1)).append(" gameRMSData[RMS.LAST_LEVEL] ")
							.append(saveData[9]).append(" gameMissionMode : ")
							.append(fromLevelSelect);
					// Progress is saved only outside fromLevelSelect, and only when it moves forward
					// below 11 or for index 13. Index 13 saves lives but leaves slot 9 as it is.
					if ((((levelIndexOf(arg1) > saveData[9]) && (levelIndexOf(arg1) < 11))
							|| (levelIndexOf(arg1) == 13)) && (!fromLevelSelect)) {
						if (levelIndexOf(arg1) != 13) {
							saveData[9] = (byte) levelIndexOf(arg1);
						}
						saveData[36] = (byte) Actor.lives;
						new StringBuffer().append("TRACE SET SPIDEY LIVES ").append(Actor.lives);
						new StringBuffer().append("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!! Save Last Level = ").append(saveData[9]);
						saveGame();
					}
					
					new StringBuffer().append("tutorial from extras: ").append(bonusUnlocked).append("  cActor.fromExtras: ").append(Actor.fromExtras);
					
					if (currentLevel == levelIds[15]) {
						// A bestTime of 0 means no record yet. A time counts only when the player
						// finished with health left.
						if ((bestTime == 0) || (Actor.elapsedMs < bestTime)) {
							if (playerEntity.health > 0) {
								bestTime = Actor.elapsedMs;
								saveGame();
							}
						}
						// This level always goes back to itself through the level-select branch
						// with pendingSkip set.
						arg2 = 1;
						arg1 = currentLevel;
						Actor.fromExtras = true;
					}
					if (arg1 == 51) {
						targetState = 27;
						screenCode = 2;
						setPendingState(4);
						bubbleState = 1;
						saveGame();
					} else if (((arg1 != 50) && (!fromLevelSelect)
									&& (!bonusUnlocked))
									|| (Actor.fromExtras)) {
						// Only arg2 values -1, 1 and 0 change state in this branch; other values
						// fall through with nothing set.
						if (arg2 == -1) {
							currentLevel = arg1;
							targetState = 14;
							screenCode = 3;
							setPendingState(19);
							pendingSkip = false;
						} else if (arg2 == 1) {
							pendingSkip = true;
							currentLevel = arg1;
							targetState = 14;
							screenCode = 3;
							setPendingState(19);
						} else if (arg2 == 0) {
							currentLevel = arg1;
							targetState = 14;
							screenCode = 3;
							setPendingState(4);
						}
					} else {
						bonusUnlocked = false;
						if ((fromLevelSelect) && (!Actor.levelFailed)) {
							savedPoints = statPoints;
							saveGame();
						}
						cinematicSlots[0] = 0;
						screenCode = 2;
						targetState = 6;
						setPendingState(4);
						menuAnim.start(10, 1);
						if ((currentLevel == levelIds[11]) && (Input.checkComplete())) {
							targetState = 27;
							bubbleState = 1;
							saveGame();
						} else {
							targetState = 6;
						}
					}
					break;
												 
				 case 116: 
					playSound(cameraPresets[arg1], false);
					break;

		case 117:
			vibrateFor(arg1);
			break;
			
		case 118: // Assign a cinematic to an actor
			if (Actor.findById(arg2) == null) {
				return;
			}
			Actor plat;
			if ((plat = Actor.findById(arg2)) != null) {
				plat.bubbleType = (400 + arg1 % 1000);
				plat.bubbleTimer = arg3;
			}
			
			break;
			
		case 119: // Set temp value
			if (arg1 < 2) {
				new StringBuffer().append("Set false/true TEMP Value  = ").append(arg1);
				tempValues[arg3] = (byte) arg1;
			} else if (arg1 == 2) {
				new StringBuffer().append("Set variable TEMP").append(arg3).append("Value  = ").append(arg2);
				tempValues[arg3] = (byte) arg2;
			} else if (arg1 == 3) {

				if (conditionFlag)
					tempValues[arg3] = 1;
				else
					tempValues[arg3] = 0;

			} else if (arg1 == 4) {
				new StringBuffer().append("Set TEMP data TEMP Value = ").append(tempValues[arg2]);
				tempValues[arg3] = (byte) tempValues[arg2];
			} else if (arg1 == 5) {
				new StringBuffer().append("Set TEMP data temp value = ").append(tempValues[arg2]);
				tempValues[arg3] = (byte) tempValues[arg2];
			}
			break;

		case 120: // Remove Battlezone
			new StringBuffer().append("Remove battlezone ").append(battlezoneId);
			Actor bzone = null;
			if ((bzone = Actor.findInLayer(battlezoneId, 4)) != null) {
				// A params[0] of -1 or 65535 means the zone has no cinematic. Otherwise the
				// cinematic with id params[0] and form params[1] starts before the zone is
				// destroyed.
				if ((bzone.params[0] != -1) && (bzone.params[0] != 65535)) {
					runCommand(100, bzone.params[1], bzone.params[0], -1, -1);
				}
				bzone.unlink();
			}
			// Reset even when no zone was found.
			battlezoneId = -1;
			Actor.zoneClearTime = 0;
			break;

		case 121: // Transition in/out

			new StringBuffer().append("CALLING TRANSITION IN/OUT ? ").append(arg1);
			new StringBuffer().append("CALLING TRANSITION EFFECT ").append(arg2);

			switch (arg1) {
			case 0: // IN
				switch (arg2) {
				case 0:
					// Effect 0 leaves transitionStep and transitionLength at their earlier values.
					transitionType = 0;
					break;

				case 1:
					transitionType = 3;
					transitionStep = (transitionLength = 10);
					break;

				case 2:
					transitionType = 5;
					transitionStep = (transitionLength = 4);
					break;

				case 3:
					transitionType = 9;
					transitionStep = (transitionLength = 5);
					break;

				case 4:
					transitionType = 5;
					transitionStep = (transitionLength = 5);
					break;

				case 5:
					transitionType = 15;
					transitionStep = 4;
					transitionLength = 5;
					break;

				case 6:
					transitionType = 17;
					transitionStep = 4;
					transitionLength = 5;
					break;

				case 7:
					transitionType = 19;
					transitionStep = 4;
					transitionLength = 5;
					break;

				case 8:
					// Effect 8 sets only the step; transitionLength keeps its earlier value.
					transitionType = 21;
					transitionStep = 4;
					break;

				case 9:
					transitionType = 23;
					transitionStep = (transitionLength = 6);
					break;

				default:
					new StringBuffer().append("INVALID EFFECT # SPECIFIED FOR TRANSITION IN ").append(arg3);
					break;
				}
				break;

			case 1: // OUT
				switch (arg2) {
				case 0:
					transitionType = 1;
					break;

				case 1:
					transitionType = 4;
					transitionStep = (transitionLength = 10);
					break;

				case 2:
					transitionType = 6;
					transitionStep = (transitionLength = 4);
					break;

				case 3:
					transitionType = 10;
					transitionStep = (transitionLength = 5);
					break;

				case 4:
					transitionType = 13;
					transitionStep = (transitionLength = 5);
					break;

				case 5:
					transitionType = 16;
					transitionStep = 4;
					transitionLength = 5;
					break;

				case 6:
					transitionType = 18;
					transitionStep = 4;
					transitionLength = 5;
					break;

				case 7:
					transitionType = 20;
					transitionStep = 4;
					transitionLength = 5;
					break;

				case 8:
					transitionType = 22;
					transitionStep = 4;
					break;

				case 9:
					transitionType = 24;
					transitionStep = (transitionLength = 6);
					break;

				default:
					new StringBuffer().append("INVALID EFFECT # SPECIFIED FOR TRANSITION OUT ").append(arg3);
					break;
				}
				break;

			case 2: // IN/OUT
				// transitionRepeat is set only by the in/out form. An invalid direction or effect
				// leaves all transition fields untouched.
				transitionType = 11;
				transitionStep = (transitionLength = 10);
				transitionRepeat = arg3;
				break;

			default:
				new StringBuffer().append("MUST BE IN (0), OUT (1) or IN/OUT (for transition IN/OUT ").append(arg1);
				break;
			}

			break;

		case 122:
			// Tile coordinates become fixed point here, e.g. 10 gives 2560.
			Actor.placeActor(arg1, arg2 << 8, arg3 << 8);
			break;

		case 123:
			playSound(14, false);
			Actor.eventCode = arg1;
			break;

		case 124:
			if (Actor.findById(arg1) == null) {
				return;
			}
			Actor.findById(arg1).setState(1);
			break;

		case 125: // Set Ground
			new StringBuffer().append("Setting ground, ").append(arg1).append(" ").append(arg2);
			if ((Actor.findById(arg1) == null) || (Actor.findById(arg2) == null)) {
				return;
			}
			Actor sign = Actor.findById(arg1);
			Actor ent = Actor.findById(arg2);
			Actor old = null;
			// With no previous ground the old ground is the new one, so oldheight is 0 and y does
			// not move.
			if (sign.groundId == 0) {
				old = ent;
			} else {
				old = Actor.findById(sign.groundId);
			}
			// Example: old origin y 100, new origin y 160, sign.y 120 gives oldheight 60, yO 20,
			// newy 180, h 60, and sign.y ends at 180.
			int oldheight = ent.bounds[1] - old.bounds[1];
			int yO = sign.posY - old.bounds[1];
			int newy = ent.bounds[1] + yO;
			int h = newy - sign.posY;
			sign.groundId = ent.typeId;
			if ((sign.type == 5) && (sign.variant == 84)) {
				new StringBuffer().append(ent.typeId).append(" Set Y = ").append(GameUtil.fromFixed(newy)).append(" Height = ").append(GameUtil.fromFixed(h));

				sign.posY += oldheight;
				// A negative h shrinks the height; otherwise the height is replaced by h.
				if (h < 0) {
					sign.height += h;
				} else {
					sign.height = h;
				}
			} else {
				sign.posY += oldheight;
				sign.height += oldheight;
			}
			if ((sign.type == 5) && (sign.variant == 84)) {
				Actor.grabbedActor.height += h;
			}

			new StringBuffer().append("Y = ").append(GameUtil.fromFixed(sign.posY)).append("  Min : ").append(GameUtil.fromFixed(ent.params[1])).append("  max: ")
					.append(GameUtil.fromFixed(ent.params[2]));

			// A bound of 0 in params[1] or params[2] means that side is not clamped.
			if ((ent.params[1] != 0) && (sign.posY < ent.params[1])) {
				new StringBuffer().append("Spidermans Y is too low! (Y = ").append(sign.posY).append("   Min : ").append(ent.params[1]);
				sign.posY = ent.params[1];
			}

			if ((ent.params[2] != 0) && (sign.posY > ent.params[2])) {
				new StringBuffer().append("Spidermans Y is too high! (Y = ").append(sign.posY).append("   Max : ").append(ent.params[2]);
				sign.posY = ent.params[2];
			}

			Actor.currentGround = ent;
			break;

		case 126:
			Actor heatz = Actor.findById(arg1);
			// Only type 4 sprites get params[13] set.
			if (heatz != null && heatz.type == 4) {
				heatz.params[13] = arg2;
			}
			break;
			
		case 127:
			// Slots outside 0..9 are ignored. With arg2 1 the animation index is shifted by 21,
			// e.g. slot 3 plays 24, and a 250 delay is set.
			if (arg1 >= 0 && arg1 <= 9) {
				aimActive = true;
				cinemaQueued = false;
				cinematicSlot = arg1;
				aimSprite.start(arg1 + (arg2 == 1 ?  21 : 0), -1);
				playerEntity.aiming = true;
				if (arg2 == 1) {
					cinemaDelay = 250;
				} else {
					cinemaDelay = 0;
				}
			}
			break;
		case 128:
			playerEntity.aiming = false;
			aimActive = false;
			if (playMode == 2) {
				finishCinematic();
				resumeGameplay();
			}
			// A queued cinematic starts with arg1; otherwise arg2 starts. Both use the regular
			// form.
			if (cinemaQueued) {
				runCommand(100, 0, arg1, -1, -1);
				cinemaQueued = false;
			} else {
				runCommand(100, 0, arg2, -1, -1);
			}
			cooldown = 1500;
			break;	

		case 129: // Set Ground Floor
			new StringBuffer().append("Setting ground, ").append(arg1);
			if (Actor.findById(arg1) == null) {
				return;
			}
			Actor groundActor = Actor.findById(arg1);
			playerEntity.height = 0;
			Actor.currentGround = groundActor;
			playerEntity.groundId = groundActor.typeId;
			break;

		case 130:
			gravityFlipped = !gravityFlipped;
			// y drops by the current height before gravity flips, so the player starts from the
			// ground line.
			playerEntity.posY -= playerEntity.height;
			playerEntity.updateScreenPos();
			Actor.gravityState = 2;
			if (isBonusLevel()) {
				timeLeftMillis = 90000L;
				tokensTaken = 0L;
			}
			break;

		case 131:
			flagReady = !flagReady;
			if (flagReady) {
				playerEntity.enterPlayerState(101);
			} else {
				playerEntity.height = 0;
				playerEntity.setState(0);
			}
			break;

		case 132: // Toggle Follow Actor
			actorFollow = !actorFollow;
			if (arg2 == 1) {
				actorFollow = false;
			}
			if (actorFollow) {
				followTarget = Actor.findById(arg1);
			} else {
				followTarget = null;
			}
			break;

		case 133:
			bonusInterval = 3000;
			needsRefresh = !needsRefresh;
			// Returning here ends the command the same way break does; respawnAll runs only when
			// the flag is turned off.
			if (needsRefresh) {
				return;
			}
			Actor.respawnAll();
			break;

		case 134:
			fogR = arg1;
			fogG = arg2;
			fogB = arg3;
			// Only red is clamped to 255; green and blue are stored as given.
			if (fogR <= 255) {
				return;
			}
			fogR = 255;
			break;

		case 135:
			cinemaTarget = Actor.findById(arg1);
			if (cinemaTarget != null) {
				setMode(5);
			}
			break;

		case 136:
			startShake();
			break;

		case 137:
			playerEntity.stopAnimation();
			playerEntity.clearHits();
			// Damage at or above current health is cut to leave 1 health and marks the player as
			// dying. The respawn point is the current spot unless arg2 is 1.
			if (arg1 >= playerEntity.health) {
				arg1 = playerEntity.health - 1;
				Actor.deathPending = true;
				if (arg2 != 1) {
					Actor.savedX = playerEntity.posX;
					Actor.savedY = playerEntity.posY;
					Actor.respawnGround = Actor.currentGround;
				}
			}
			if (arg2 == 2) {
				Actor.hitFlag = true;
			}
			// arg2 4 applies the damage through hit; every other mode uses damage.
			if (arg2 == 4) {
				playerEntity.hitTarget(arg1, 0, 0, true);
			} else {
					playerEntity.applyAttack(arg1);
			}
			if (arg2 == 1) {
				playerEntity.enterPlayerState(102);
				playerEntity.stunTimer = 200;
			}
			playerEntity.hitTimer = 500;
			break;

		case 138:
			// The actor is kept 10 pixels inside each side of the display.
			Actor.showInBounds(arg1, arg2, arg3, 10, GameUtil.screenWidth - 10);
			break;

		case 139:
			// Asking for the direction already in effect returns before the limits are reset.
			if (((arg1 == 0) && (followsLeft)) || ((!followsLeft) && (arg1 == 1))) {
				return;
			}
			if (arg1 == 0) {
				followsLeft = true;
			} else if (arg1 == 1) {
				followsLeft = false;
				new StringBuffer().append("Setting rightX : ").append(GameUtil.fromFixed(rightBound)).append("  spideyX = ").append(GameUtil.fromFixed(playerEntity.posX));
			}
			leftLimit = 0;
			// Multiplication binds before the shift: a layer value of 20 gives 220 << 8 = 56320.
			rightBound = (TileAnimator.layerState[1][2] * 11 << 8);
			break;

		case 140:
			bonusInterval = 3000;
			bonusTimer = 3000;
			freezeActors = arg1 == 1;
			// unfreezeAll runs only when freezing is turned off.
			if (freezeActors) {
				return;
			}
			Actor.unfreezeAll();
			break;

		case 141:
			if (arg1 == 1) {
				letterboxOn = true;
			} else {
				letterboxOn = false;
			}
			break;

		case 142: // Remove an actor
			Actor obj = null;
			if ((obj = Actor.findById(arg1)) != null) {
				new StringBuffer().append("removing ").append(obj);
				// The actor is marked with type -1 rather than destroyed here.
				obj.type = -1;
			} else {
				new StringBuffer().append("Enemy : ").append(arg1).append(" does not exist. But..at least the game didnt crash, right?");
			}
			break;

		case 143:
			playerEntity.height = 0;
			break;

		case 144:
			cameraLocked = true;
			break;

		case 145:
			// arg1 0 clears both freeze and refresh; any other value only sets bonusInterval.
			if (arg1 == 0) {
				freezeActors = false;
				needsRefresh = false;
			} else {
				bonusInterval = arg1;
			}
			break;

		case 146:
		
			break;

		case 147:
			// Each achievement has one bit in achievedMask, so it is shown only while its bit is
			// clear.
			if ((achievedMask & 1 << comicsAward) == 0 && countComics() >= 15) {
				showAchievement(comicsAward, comicsAward, findFreeSlot());
			}
			if (attackStat == 0 && healthStat == 0 && rageStat == 0 && (achievedMask & 1 << zeroStatsAward) == 0) {
				showAchievement(zeroStatsAward, zeroStatsAward, findFreeSlot());
				return;
			}
			break;

		case 148: // Disable/enable a ground marker
			Actor marker;
			new StringBuffer().append("Disable/enable ground: param2: ").append(arg1).append(" pram3:").append(arg2);
			// Only type 19 sprites are treated as ground markers. arg2 0 disables the marker and
			// any other value enables it.
			if (((marker = Actor.findById(arg1)) != null) && (marker.type == 19)) {
				new StringBuffer().append("ground : ").append(marker.typeId).append(" disabled? ").append(arg2 == 0);
				marker.switchedOff = (arg2 == 0);
			} else {
				new StringBuffer().append("Bad parameter sent to change groundMarker! ").append(arg1).append(" is null or not a ground marker object");
				
			}
			break;

		case 149:
			Actor.scrollSpeed = GameUtil.speedSetting;
			// Speed settings outside 40..80 fall back to 60.
			if ((Actor.scrollSpeed < 40) || (Actor.scrollSpeed > 80)) {
				Actor.scrollSpeed = 60;
			}
			
			Actor.fromArray(new int[] {
					-11, 0, 0, 0
			});
			
			setMode(6);
			break;

		case 150: // Load Next level
			// Same as 114, with -1 for the unused arguments.
			runCommand(114, arg1, arg2, -1, -1);
			break;

		case 151:
			Actor door;
			if (((door = Actor.findById(arg1)) != null) && (door.type == 8))
				{
					door.startWave();
				}
			break;

		case 152:
			Actor.coinCount += 1;
			new StringBuffer().append("Level = ").append(Actor.coinCount);
			showAchievement(slotIdFirst, 0, findFreeSlot());
			break;

		case 153:
			hintTimer = arg1;
			break;

		case 154:
			playerEntity.controlMode = arg1;
			break;
			
		case 155: // Hide shadow
			Actor obja;
			if ((obja = Actor.findById(arg1)) != null) {
				obja.hideShadow = (arg2 == 0);
				new StringBuffer().append("Hide Shadow = ").append(obja.hideShadow);
			}
			break;
			
		case 156: // Make a drone leave
			Actor drone;
			// Only a living type 31 sprite is sent away.
			if((drone = Actor.findById(arg1)) != null && drone.type == 31 && drone.health > 0){
				new StringBuffer().append("Setting ").append(arg1).append(" to leave");
				drone.setState(125);
			} else {
				new StringBuffer().append("Object ").append(arg1).append(" is null or not a drone!");
			}
			break;
		
		case 157: 
			if(arg1 == 1){
				Actor.overrideEnabled = true;
				Actor.overrideValue = arg2;
			} else {
				Actor.overrideEnabled = false;
			}
			break;
			
		case 158: // Remove a battlezone
			// Unlike command 120, this starts no cinematic and leaves battlezoneId as it is.
			if (Actor.findInLayer(arg1, 4) != null) {
				Actor.findInLayer(arg1, 4).unlink();
			} else {
				new StringBuffer().append(arg1).append(" IS NOT A BATTLEZONE OR IS ALREADY GONE!!!!!!!!!!!");
			}
			break; 
		}
	}
    /*
     * Draws the in-game HUD: the health and progress bars, the status gauge, timers, speech bubbles,
     * target markers and the stats panel. All of its state is static.
     */

    /**
     * Leaves the player inactive and invisible after its action and mode are reset to 0.
     */
    static void resetPlayerState()
    {
        camera.handleMessage(23, -1);
        setSoftKeys(-2, -1, false);
        playerEntity.enterPlayerState(0);
        setMode(0);
        playerEntity.active = false;
        playerEntity.visible = false;
    }

    static void sendEntityCommand(int id, int key, int value, int extra)
    {
        Actor found;
        // An id with no matching sprite is ignored.
        if((found = Actor.findById(id)) != null)
        {
            found.handleMessage(key, value);
        }
    }

    private static void drawEntityMarkers()
    {
        graphics.setColor(0);
        fillRect(5, screenHeight - 35 + 20, HudMargin.markerBarWidth, 6);
        graphics.setColor(0x55b4d3);
        drawRect(5, screenHeight - 35 + 20, HudMargin.markerBarWidth, 4);
        int scaleFactor;
        int scale;
        int width;
        // The player's radius is scaled into the track's length. The same divisor, width, is
        // reused for every target marker so all markers share one scale. The bar is at least 10
        // wide.
        int barWidth = HudMargin.markerBarWidth * playerEntity.posX / (width = (scaleFactor = 11 * TileAnimator.layerState[1][2]) << 8);
        if(barWidth < (scale = 10))
        {
            barWidth = scale;
        }
        int nearestDist = 0x7fffffff;
        // nearestTarget is cleared on each call, so it only ever holds the nearest state-24 sprite
        // whose values[1] is 3 found in this frame's scan.
        nearestTarget = null;
        for(Actor scan = Actor.actorLists[1]; scan != null; scan = scan.next)
        {
            if(scan.type == 24 && scan.params[1] == 3)
            {
                int dx = scan.posX - playerEntity.posX;
                int dy = scan.posY - (playerEntity.posY - fromFixed(playerEntity.height));
                int dist = integerSqrt(dx * dx + dy * dy);
                if(dist < nearestDist)
                {
                    nearestTarget = scan;
                    nearestDist = dist;
                }
                int markerScreenX = HudMargin.markerBarWidth * scan.posX / width;
                // Frames 67 and 68 alternate with the parity of frameCount, so target markers
                // flicker.
                sprites[5].drawFrame(graphics, 67 + (frameCount % 2), markerScreenX, screenHeight - 35 + 20, 0, 0, 0);
            }
        }

        // The player marker is drawn after the loop so it lies on top of any target marker.
        sprites[5].drawFrame(graphics, 66, barWidth, screenHeight - 35 + 20, 0, 0, 0);
    }

    private static void drawEntityBubbles()
    {
        Actor entity = Actor.actorLists[1];
        // On flag levels a bubble shows whenever bubbleType is set, with no countdown.
        if(untimedBubble)
        {
            for(; entity != null; entity = entity.next)
            {
                int offset = 41;
                // && binds tighter than ||, so the timer test applies only to state 2.
                if(entity.type == 27 || entity.type == 18 || entity.type == 2 && (entity.timer == 16 || entity.timer == 9))
                {
                    offset += 15;
                }
                if(entity.type == 2 && entity.timer == 15)
                {
                    offset += 0;
                }
                if(entity.type == 5)
                {
                    offset += 10;
                }
                if(entity.bubbleType >= 0)
                {
                    drawBubble(entity.bubbleType, entity.facing, entity.baseX, entity.baseY - offset - fromFixed(entity.height) - 7);
                }
            }

        } else
        {
            for(; entity != null; entity = entity.next)
            {
                if(entity.bubbleTimer > 0)
                {
                    // The bubble is still drawn on the frame its timer reaches zero or below.
                    entity.bubbleTimer -= frameTime;
                    int offset = 41;
                    if(entity.type == 27 || entity.type == 18)
                    {
                        offset += 15;
                    }
                    if(entity.type == 5)
                    {
                        offset += 10;
                    }
                    drawBubble(entity.bubbleType, entity.facing, entity.baseX, entity.baseY - offset - fromFixed(entity.height) - 7);
                    // In game state 1, the end of a bubble clears it and returns to mode prevPlayMode.
                    if(playMode == 1 && entity.bubbleTimer <= 0)
                    {
                        entity.bubbleType = -1;
                        setMode(prevPlayMode);
                    }
                }
            }

        }
    }

    private void drawHud()
    {
        setClip(0, 0, screenWidth, screenHeight);
        // Step the panel animation forward in states 1, 2 and 5, back again in state 0
        if(playMode == 2 || playMode == 1 || playMode == 5)
        {
            if(letterboxState == 0)
            {
                letterboxState = 1;
            }
            // letterboxState 1 means sliding in and 2 means sliding out. letterboxStep stays within 0 to 5.
            // Other game states leave the animation where it is.
            if(letterboxState == 1)
            {
                if(letterboxStep < 5)
                {
                    letterboxStep++;
                }
            }
        } else
        if(playMode == 0)
        {
            if(letterboxState == 1)
            {
                letterboxState = 2;
            }
            if(letterboxState == 2)
            {
                if(letterboxStep > 0)
                {
                    letterboxStep--;
                } else
                {
                    // The HUD comes back one frame after letterboxStep reaches 0.
                    letterboxState = 0;
                }
            }
        }
        // The HUD is drawn only while letterboxState is 0, that is once the panel has fully slid back.
        // It vanishes on the first frame of states 1, 2 or 5.
        if(letterboxState == 0)
        {
            if(isTimeAttack())
            {
                sprites[3].drawString(graphics, GameUtil.getText(341), 36, 10, 36, true);
                sprites[5].drawFrame(graphics, 124, 109, 8, 0, 0, 0);
                sprites[3].drawString(graphics, "x " + Actor.coinCount, 109, 10, 36, true);
            } else
            {
                sprites[3].drawString(graphics, GameUtil.getText(340), 36, 10, 36, true);
                if(currentLevel != levelIds[16] && currentLevel != levelIds[15])
                {
                    sprites[3].drawString(graphics, "x" + Actor.coinCount, 109, 10, 36, true);
                }
            }
            // Integer division makes bubbleScale count only in whole hundreds. A value of 250
            // gives total 240 and a bar width of 80.
            playerEntity.maxHealth = 120 + 60 * (healthStat / 100);
            int barWidth = 40 + 20 * (healthStat / 100);
            int barValue = barWidth * playerEntity.health / playerEntity.maxHealth;
            // Progress past 180 or 240 adds one or two whole bar widths. For example, with total
            // 120 and width 40, progress 200 gives 40 * 200 / 120 + 40 = 106.
            if(playerEntity.health > 240)
            {
                barValue += barWidth << 1;
            } else
            if(playerEntity.health > 180)
            {
                barValue += barWidth;
            }
            if(isTimeAttack())
            {
                drawBar(36, 18, barWidth, barValue, true);
            } else
            {
                drawBar(36, 10, barWidth, barValue, true);
            }
            sprites[11].drawFrame(graphics, 14, screenWidth - 18 + 5, 10, 33, 0, 0);
            sprites[3].drawString(graphics, statPoints + "", screenWidth - 18 + 5, 18, 17, true);
            // A set 64 bit makes the status blink: it is shown for alternate 64 ms spans. It stays
            // fully shown while progress is above zero.
            if(Actor.attacker != null && Actor.attacker.type != -1 && (Actor.attacker.health > 0 || (System.currentTimeMillis() & 64L) != 0L))
            {
                int yStatus = 193;
                // Unknown states draw no label
                labelBlock:
                {
                    String label = "";
                    switch(Actor.attacker.type)
                    {
                    case 18:
                        label = GameUtil.getText(179);
                        Actor.attacker.sprite.animSet.drawFrame(graphics, 54, screenWidth >> 1, screenHeight >> 1, 0, 0, 0);
                        break;

                    case 25:
                        label = GameUtil.getText(178);
                        Actor.attacker.sprite.animSet.drawFrame(graphics, 84, screenWidth >> 1, screenHeight >> 1, 0, 0, 0);
                        break;

                    case 27:
                        label = GameUtil.getText(177);
                        Actor.attacker.sprite.animSet.drawFrame(graphics, 102, screenWidth >> 1, screenHeight >> 1, 0, 0, 0);
                        break;

                    case 28:
                        label = GameUtil.getText(176);
                        Actor.attacker.sprite.animSet.drawFrame(graphics, 132, screenWidth >> 1, screenHeight >> 1, 0, 0, 0);
                        break;

                    case 30:
                        label = GameUtil.getText(180);
                        Actor.attacker.sprite.animSet.drawFrame(graphics, 73, screenWidth >> 1, screenHeight >> 1, 0, 0, 0);
                        break;

                    case 6:
                        label = GameUtil.getText(156 + Actor.attacker.params[2]);
                        break;

                    case 31:
                        label = GameUtil.getText(166);
                        break;

                    case 32:
                        label = GameUtil.getText(165);
                        Actor.attacker.sprite.animSet.drawFrame(graphics, 260, screenWidth >> 1, screenHeight >> 1, 0, 0, 0);
                        break;

                    case 33:
                        label = GameUtil.getText(181);
                        Actor.attacker.sprite.animSet.drawFrame(graphics, 0, screenWidth >> 1, screenHeight >> 1, 0, 0, 0);
                        break;

                    default:
                        break labelBlock;
                    }
                    // Labels for states 6 and 31 sit at the left; all other labels are placed
                    // against x 114, the right end of the gauge.
                    if(Actor.attacker.type != 6 && Actor.attacker.type != 31)
                    {
                        sprites[3].drawString(graphics, label, 114, yStatus, 40, true);
                    } else
                    {
                        sprites[3].drawString(graphics, label, 10, yStatus, 36, true);
                    }
                }
                // This runs even when an unknown state skipped the label. Such a state can still
                // draw its gauge or bar.
                if(Actor.attacker.type != 6 && Actor.attacker.type != 31)
                {
                    if(Actor.isDamageState(Actor.attacker.type))
                    {
                        int total = Actor.attacker.maxHealth;
                        int progress = Actor.attacker.health;
                        int maxWidth = 112;
                        int xRight = 114;
                        int dispPerc;
                        // The gauge shows at most three segments, so progress is capped at three
                        // times total before the segment fill is worked out.
                        if(progress > total * 3)
                        {
                            progress = total * 3;
                        }
                        // Each segment of the gauge holds up to 100 units
                        dispPerc = 100;
                        // A total under 100 shrinks the whole gauge rather than the scale. With a
                        // total of 50, fullW is 112 * 50 / 100 = 56.
                        if(total < dispPerc)
                        {
                            dispPerc = total;
                        }
                        int fullW = maxWidth * dispPerc / 100;
                        // Within one segment the fill wraps. With progress 250 the fill is (249 %
                        // 100) + 1 = 50, so segW is 112 * 50 / 100 = 56. With progress 200 it is a
                        // full 112, not zero. With progress 0 the Java remainder is -1, so the
                        // fill is 0.
                        int segW = total == 0 ? 0 : (maxWidth * (((progress - 1) % dispPerc) + 1)) / 100;
                        int xLeft;
                        int xSeg = xLeft = xRight - fullW;
                        fillGradient(xLeft + 1, yStatus + 1, fullW, 8, 0, 0, 4, 2);
                        int xSeg2 = xSeg + (fullW - segW);
                        int barY = xSeg2 + 30;
                        int fullTop;
                        int segTop;
                        int clipLeft = xSeg2 + 2;
                        // values[8] picks the colour scheme: below 2 is green, exactly 2 is
                        // yellow, anything higher is orange.
                        if(Actor.attacker.params[8] < 2)
                        {
                            if(segW > 8)
                            {
                                fillGradient(xSeg2, yStatus, segW, 8, 0x1b9900, 0x1b9900, 4, 2);
                            }
                            graphics.setColor(0x23ff2a);
                            fillRect(barY, yStatus + 1, (segW - 30) - 2, 6);
                            fullTop = 0x23ff2a;
                            segTop = 0x23ffff;
                        } else
                        if(Actor.attacker.params[8] == 2)
                        {
                            if(segW > 8)
                            {
                                fillGradient(xSeg2, yStatus, segW, 8, 0x995700, 0x995700, 4, 2);
                            }
                            graphics.setColor(0xffce23);
                            fillRect(barY, yStatus + 1, (segW - 30) - 2, 6);
                            fullTop = 0xffce23;
                            segTop = 0x749a23;
                        } else
                        {
                            if(segW > 8)
                            {
                                fillGradient(xSeg2, yStatus, segW, 8, 0x991d00, 0x991d00, 4, 2);
                            }
                            graphics.setColor(0xff7b21);
                            fillRect(barY, yStatus + 1, (segW - 30) - 2, 6);
                            fullTop = 0xff7b21;
                            segTop = 0xffd523;
                        }
                        // The clip keeps the highlight gradient inside the gauge. It must be reset
                        // afterwards, or every later HUD draw would be clipped too.
                        setClip(xLeft + 1, yStatus, fullW - 3, 8);
                        if(segW > 0)
                        {
                            // The highlight's left edge is limited to x 112 so it stays within the
                            // gauge, whose right end is at x 114.
                            if(clipLeft > 112)
                            {
                                clipLeft = 112;
                            }
                        }
                        fillGradient(clipLeft, yStatus + 1, 29, 6, fullTop, segTop, 4, 2);
                        setClip(0, 0, screenWidth, screenHeight);
                    }
                } else
                {
                    // States 6 and 31 show a plain bar with the raw total and progress instead of
                    // the segmented gauge.
                    drawBar(10, 193, Actor.attacker.maxHealth, Actor.attacker.health, true);
                }
            }
            if(isBonusLevel())
            {
                drawEntityMarkers();
                try
                {
                    // The remaining milliseconds become m:ss. For example, 125000 gives "2:05".
                    int second = (int)(timeLeftMillis / 1000L) % 60;
                    int minute = (int)(timeLeftMillis / 1000L) / 60;
                    String text = minute + ":";
                    // Seconds below 10 are zero-padded so the field stays two digits.
                    if(second < 10)
                    {
                        text += "0" + second;
                    } else
                    {
                        text += second;
                    }
                    drawLabel(2, 0, text, screenWidth - 5, screenHeight - 22, 40);
                }
                catch(Exception e) { }
            } else
            if(currentLevel != levelIds[9])
            {
                drawSegments(36, 25, Actor.aggression);
            }
            if(currentLevel == levelIds[15])
            {
                try
                {
                    int second = (Actor.elapsedMs / 1000) % 60;
                    int minute = (Actor.elapsedMs / 1000) / 60;
                    String text = minute + ":";
                    if(second < 10)
                    {
                        text += "0" + second;
                    } else
                    {
                        text += second;
                    }
                    drawLabel(2, 0, text, screenWidth >> 1, screenHeight - 20, 33);
                }
                catch(Exception e) { }
            }
            if((System.currentTimeMillis() & 64L) != 0L && Actor.anyActive() && Actor.attacker != null && Actor.attacker.active && playerEntity.state != 101 && playerEntity.state != 102 && playerEntity.state != 4)
            {
                graphics.setColor(0xffff00);
                if(!isBonusLevel())
                {
                    int indicatorX = Metrics.indicatorX;
                    graphics.setColor(0xffff00);
                    graphics.fillTriangle(indicatorX, 183, indicatorX - 10, 200, indicatorX + 10, 200);
                    try
                    {
                        drawLabel(2, 0, "!", indicatorX - 2, 192, 17);
                    }
                    catch(Exception e) { }
                } else
                if(playerEntity.height < ((screenHeight >> 1) << 8))
                {
                    int xPropMarker = 0;
                    // Markers start at x 12, are spaced every 24 pixels, and stop before
                    // screenWidth - 80.
                    while(xPropMarker < screenWidth - 80)
                    {
                        int indicatorX = xPropMarker + 12;
                        graphics.setColor(0xffff00);
                        graphics.fillTriangle(indicatorX, 183, indicatorX - 10, 200, indicatorX + 10, 200);
                        try
                        {
                            drawLabel(2, 0, "!", indicatorX - 2, 192, 17);
                        }
                        catch(Exception e) { }
                        xPropMarker += 24;
                    }
                }
            }
            if(currentLevel == levelIds[9])
            {
                playerEntity.sprite.animSet.drawFrame(graphics, 50, screenWidth >> 1, screenHeight >> 1, 0, 0, 0);
            } else
            {
                if(currentLevel == levelIds[16] || currentLevel == levelIds[15])
                {
                    // On these two levels the clip keeps frame 59 inside the top-left 60 by 60
                    // corner. The clip is then restored for everything drawn after.
                    setClip(0, 0, 60, 60);
                }
                sprites[5].drawFrame(graphics, 59, (screenWidth >> 1) - 1, (screenHeight >> 1) + 13, 0, 0, 0);
                setClip(0, 0, screenWidth, screenHeight);
            }
        }
        if(bannerTimer > 0)
        {
            // The banner timer counts down on every level, but the text is only shown on
            // levelIds[1].
            bannerTimer -= frameTime;
            if(currentLevel == levelIds[1])
            {
                try
                {
                    int textId = 0x18d;
                    drawLabel(2, 0, GameUtil.getText(textId), screenWidth >> 1, 140, 3);
                }
                catch(Exception e) { }
            }
        }
        // floatTextIndex counts down once per frame, so floatTextFrames entries are shown from floatTextIndex down
        // to 0, one per frame. It stops at -1.
        if(floatTextIndex > -1)
        {
            sprites[5].drawFrame(graphics, floatTextFrames[floatTextIndex], screenWidth >> 1, screenHeight >> 1, 0, 0, 0);
            floatTextIndex--;
        }
        if(isTimeAttackActive())
        {
            playerEntity.updateScreenPos();
        }
    }

    /**
     * The rating is capped at 300 and reported in hundreds. So 250 gives 2, and any value from 0
     * to 300 gives 0 to 3.
     */
    private static int scaleRating(int percent)
    {
        if(percent > 300)
        {
            percent = 300;
        }
        return percent / 100;
    }

    private void drawStatsPanel()
    {
        drawMenuItems(graphics, 0, 168, 3);
        sprites[6].drawFrame(graphics, 0, 125, 94, 0, 0, 0);
        // Level levelIds[9] keeps whatever animation was last set. Levels 13, 2 and 11 always use
        // animation 1. Elsewhere altPalette picks 3, otherwise 0 or 2.
        if(currentLevel == levelIds[10])
        {
            if(altPalette)
            {
                effectPanel.animSet.setPalette(3);
            } else
            {
                effectPanel.animSet.setPalette(2);
            }
        } else
        if(currentLevel == levelIds[13] || currentLevel == levelIds[2] || currentLevel == levelIds[11])
        {
            effectPanel.animSet.setPalette(1);
        } else
        if(currentLevel == levelIds[9])
        {
        } else
        if(altPalette)
        {
            effectPanel.animSet.setPalette(3);
        } else
        {
            effectPanel.animSet.setPalette(0);
        }
        effectPanel.advance(frameTime);
        effectPanel.draw();
        try
        {
            drawLabel(1, 0, GameUtil.getText(52), 33, 44, 6);
            drawLabel(1, 0, scaleRating(attackStat) + "", 106, 44, 10);
            drawLabel(1, 0, GameUtil.getText(53), 33, 70, 6);
            drawLabel(1, 0, scaleRating(healthStat) + "", 106, 70, 10);
            drawLabel(1, 0, GameUtil.getText(54), 33, 95, 6);
            drawLabel(1, 0, scaleRating(rageStat) + "", 106, 95, 10);
        }
        catch(Exception e) { }
        // The bars use the uncapped percentage scaled to 58 pixels, while the number beside each
        // bar is capped by scaleRating.
        drawBar(33, 49, 58, (58 * attackStat) / 100, true);
        drawBar(33, 75, 58, (58 * healthStat) / 100, true);
        drawBar(33, 100, 58, (58 * rageStat) / 100, true);
        sprites[11].drawFrame(graphics, 14, (screenWidth - 18 - 8) - 3, 48, 33, 0, 0);
        sprites[1].drawString(graphics, statPoints + "", (screenWidth - 18 - 8) - 3, 56, 17, true);
        for(int i = 0; i < flagIcons.length; i++)
        {
            // Bit i of unlockMask shows icon frame 93 + i. All icons share one position, so higher
            // bits draw over lower ones.
            if((unlockMask & (1 << i)) != 0)
            {
                sprites[5].drawFrame(graphics, 93 + i, (screenWidth >> 1) + 0, (screenHeight >> 1) + 8, 0, 0, 0);
            }
        }

    }
    // Main gameplay screen.

    static boolean inputLocked;

    private static void drawBar(int barX, int barY, int tierMax, int amount, boolean flag)
    {
        barX -= 3;
        // Values above three tiers are capped, so amount only ever selects one of three colour tiers.
        if(amount > tierMax * 3)
            amount = tierMax * 3;
        int trackWidth = Math.min(100, tierMax) * 112 / 100;
        // Fill width within the current tier, scaled so 100 units span 112 px. An exact multiple
        // shows a full bar rather than an empty one: with tierMax 100, amount 150 gives 56 px and amount 200 gives
        // 112 px. tierMax 0 yields 0, which avoids a modulo by zero.
        int fillWidth = tierMax != 0 ? (((amount - 1) % Math.min(100, tierMax)) + 1) * 112 / 100 : 0;
        fillGradient(barX + 1, barY + 1, trackWidth, 8, 0, 0, 8, 1);
        int tipColorFrom = 0;
        int tipColorTo = 0;
        // Tier colours: above two caps, above one cap, or within the first cap.
        if(amount > Math.min(100, tierMax) * 2)
        {
            if(fillWidth > 8)
                fillGradient(barX, barY, fillWidth, 8, 0x1b9900, 0x1b9900, 8, 1);
            tipColorFrom = 0x23ff2a;
            tipColorTo = 0x23ffff;

            GameUtil.graphics.setColor(0x23ff2a);
            GameUtil.fillRect(barX + 1, barY + 1, (fillWidth - 30) - 2, 6);
        } else
        if(amount > Math.min(100, tierMax))
        {
            if(fillWidth > 8)
                fillGradient(barX, barY, fillWidth, 8, 0x995700, 0x995700, 8, 1);
            tipColorFrom = 0xffce23;
            tipColorTo = 0x749a23;

            GameUtil.graphics.setColor(0xffce23);
            GameUtil.fillRect(barX + 1, barY + 1, (fillWidth - 30) - 2, 6);
        } else
        {
            if(fillWidth > 8)
                fillGradient(barX, barY, fillWidth, 8, 0x991d00, 0x991d00, 8, 1);
            tipColorFrom = 0xff7b21;
            tipColorTo = 0xffd523;

            GameUtil.graphics.setColor(0xff7b21);
            GameUtil.fillRect(barX + 1, barY + 1, (fillWidth - 30) - 2, 6);
        }
        // The 29 px gradient tip is placed so that it ends at the fill's right edge.
        int tipX = barX + ((fillWidth - 30) - 1);
        GameUtil.setClip(barX + 1, barY, trackWidth, 8);
        // While the owner is alive, the player bar's tip never starts left of x=12, so a low value
        // still shows some tip. This applies only to bars at these fixed positions.
        if(playerEntity != null && playerEntity.health > 0 && tipX < 12 && barX == 36 && (barY == 10 || barY == 18))
        {
            tipX = 12;
        }
        // Same floor for the enemy bar drawn at its fixed position, clamped at x=-26.
        if(Actor.attacker != null && Actor.attacker.health > 0 && tipX < -26 && barX == 10 && barY == 193)
        {
            new StringBuffer().append("enemy gradientX = ").append(tipX);
            tipX = -26;
        }
        fillGradient(tipX, barY + 1, 29, 6, tipColorFrom, tipColorTo, 8, 1);
        GameUtil.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
    }

    private static void drawSegments(int x, int y, int width)
    {
        // One segment per 100 units of elapsedTime, at most three.
        int seg = rageStat / 100;
        // Blinks with a period of 1024 ms
        boolean flash = (System.currentTimeMillis() & 512L) != 0L;
        if(seg > 3)
            seg = 3;
        for(int i = 0; i < seg; i++)
        {
            // Each segment holds 1000 units. This is the part of width falling in segment i, never
            // negative.
            int currentMax = (i + 1) * 1000 <= width ? 1000 : width - i * 1000;
            if(currentMax < 0)
                currentMax = 0;
            // Pixel fill of this segment out of 29. An empty segment gives 0, because -1 % 1000 is
            // -1 in Java. With width 2500 the segments fill 29, 29 and 14 px.
            int k = (((currentMax - 1) % 1000) + 1) * 29 / 1000;
            int distortionStrength = 1;
            if(i > 0)
                distortionStrength = 3;
            GameUtil.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
            int cachedX = x;
            int bgColor = 0;
            // Only a completely filled segment blinks its background and border.
            boolean isFull = currentMax >= 1000;
            if(isFull)
            {
                bgColor = flash ? 0xffffff : 0;
            }
            
            fillGradient(cachedX, 25, 29, 6, 0x656a, 0x656a, 8, distortionStrength);
            fillGradient(cachedX + 1, 26, 26, 4, bgColor, bgColor, 8, distortionStrength);
            
            if(k > 6)
            {
                int borderColor = 0x888888;
                if(isFull)
                {
                    borderColor = flash ? 0xffffff : 0x888888;
                }
                int k5 = borderColor;
                int k6 = borderColor;
                fillGradient(cachedX, 25, k, 6, k5, k6, 8, distortionStrength);
            }
            
            int fillPart = k - 30;
            int fillColor1 = 0xc9d2;
            int fillColor2 = 0xcf5ff;
            
            if(i == 0)
            {
                GameUtil.graphics.setColor(fillColor1);
                GameUtil.fillRect(cachedX + 1, 26, fillPart - 2, 4);
                int n = cachedX + (fillPart - 1);
                int clipTop = 25;
                GameUtil.setClip(cachedX + 1, clipTop, 29, 6);
                int tipTop = clipTop + 1;
                fillGradient(n, tipTop, 29, 4, fillColor1, fillColor2, 8, distortionStrength);
            } else
            {
                fillGradient(cachedX + 2, 26, k - 2 - 1, 4, fillColor1, fillColor2, 8, distortionStrength);
            }
            
            // Segments after the first get a 3 px gap.
            if(i > 0)
                x += 29 + 3;
            else
                x += 29;
            }
            GameUtil.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
        }
    private void drawGameFrame()
    {
        GameUtil.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
        Actor.drawLayers();

        if(currentLevel == levelIds[10])
        {
            Graphics g1 = GameUtil.graphics;
            g1.setColor(0x7f969c);
            // Snow for one level only. The particle arrays must hold at least 64 entries.
            for(int i = 0; i < 64; i++)
            {
                // A particle past the bottom respawns at a random x, placed above the top by its
                // own speed. Otherwise it falls 4 px per unit of speed each frame.
                if(particleY[i] > particleBottom)
                {
                    particleX[i] = GameUtil.random(0, maxRandX + 1);
                    particleY[i] = 0 - particleSpeed[i];
                } else
                {
                    particleY[i] += particleSpeed[i] << 2;
                }
                // Wrap horizontally across 0..maxRandX.
                if(particleX[i] > maxRandX)
                    particleX[i] = 0;
                else
                if(particleX[i] < 0)
                    particleX[i] = maxRandX;
                // Streak length equals the particle's speed.
                g1.drawLine(particleX[i], particleY[i], particleX[i], particleY[i] + particleSpeed[i]);
            }
        }
        final Graphics g = GameUtil.graphics;
        if(animating && animPhase == 1)
        {
            int w = GameUtil.screenWidth;
            int h = GameUtil.screenHeight;
            // Each backdrop tile frame is held for two animation frames.
            int row = animFrame >> 1;

        int x = GameUtil.graphics.getClipX();
        int y = GameUtil.graphics.getClipY();
        int width = GameUtil.graphics.getClipWidth();
        int height = GameUtil.graphics.getClipHeight();

        // Limit the clip to the screen while tiling the backdrop
        int left = x < 0 ? 0 : x;
        int top = y < 0 ? 0 : y;

        int right = x + width;
        if (w < x + width) {
            right = w;
        }

        int clipBottom = y + height;
        if (h < y + height) {
            clipBottom = h;
        }

        GameUtil.setClip(left, top, right - left, clipBottom - top);

        for(int i2 = 0; i2 < w; i2+=64)
        {
            for(int j2 = 0; j2 < h; j2+=64)
            {
                // backdropTiles[row] must hold at least 64*64 pixels. Tiles repeat every 64 px.
                GameUtil.drawRGB(g, backdropTiles[row], 0, 64, i2, j2, 64, 64, true);
            }

        }
        // Restore the caller's clip after tiling.
        GameUtil.setClip(x, y, width, height);
    }

    // While aiming, cooldown is held at 0. The linger below therefore only runs when cooldown is
    // set after aiming has stopped.
    if(aimSprite != null && aimActive)
    {
        aimSprite.posX = GameUtil.screenWidth >> 1;
                aimSprite.posY = GameUtil.screenHeight >> 1;
                aimSprite.advance(GameUtil.frameTime);
        aimSprite.draw();

        cooldown = 0;
    }

    if(aimSprite != null && cooldown > 0)
    {
        // Keeps drawing the aim sprite until cooldown drops to 0 or below.
        cooldown -= GameUtil.frameTime;
        aimSprite.posX = GameUtil.screenWidth >> 1;
                aimSprite.posY = GameUtil.screenHeight >> 1;
                aimSprite.advance(GameUtil.frameTime);
                aimSprite.draw();
    }

    if(cursorActive)
    {
        focusSprite.posX = GameUtil.screenWidth >> 1;
                focusSprite.posY = GameUtil.screenHeight >> 1;
                focusSprite.advance(GameUtil.frameTime);
                focusSprite.draw();
        // The player and visible enemies in list 1 are redrawn on top of the focus sprite.
        // playerEntity must be non-null here.
        playerEntity.sprite.draw();
        Actor bullet = Actor.actorLists[1];
                while(bullet != null)
        {
            if(bullet != null && Actor.isDamageState(bullet.type) &&
                    !bullet.switchedOff &&
                    !bullet.hidden)

            {
                bullet.sprite.draw();
            }

                bullet = bullet.next;
        }
        // Focus mode ends by itself once its animation finishes.
        if(focusSprite.isFinished())
        {
            cursorActive = false;
        }
    }

    if(playMode == 0 || playMode == 2 || playMode == 1 || playMode == 5)
    {
        if(currentState == 14)
        {
            new StringBuffer().append("gameLevel = ").append(currentLevel);
                    drawHud();
        }

    }

    // Off-screen target: draw an arrow at the screen edge pointing towards it
    if(nearestTarget != null
            && !Actor.pointInRect(nearestTarget.baseX, nearestTarget.baseY - GameUtil.fromFixed(nearestTarget.height), safeArea))
    {
        int offsetX = nearestTarget.baseX - playerEntity.baseX;
                int offsetY = (nearestTarget.baseY - GameUtil.fromFixed(nearestTarget.height))
                        - (playerEntity.baseY - GameUtil.fromFixed(playerEntity.height));

                int frameIdx = -1;
                int dispX = -1;
                int dispY = -1;

                // The central band is (w-146)/2 to (w+146)/2 because subtraction binds tighter
                // than the shift; with w=240 that is 47 to 193. A target inside the band gets a
                // top or bottom arrow chosen by its height relative to the player. Otherwise a
                // target in the vertical band gets a side arrow, and anything else gets a corner
                // arrow.
                if(nearestTarget.baseX >= GameUtil.screenWidth - 146 >> 1
                        && nearestTarget.baseX <= GameUtil.screenWidth + 146 >> 1)
        {
            if(offsetY < 0)
            {
                frameIdx = 89;
                        dispX = nearestTarget.baseX;
                        dispY = LayoutOffsets.panelTop;
            } else
            {
                frameIdx = 93;
                        dispX = nearestTarget.baseX;
                        dispY = LayoutOffsets.panelBottom;
            }
        } else
        if(nearestTarget.baseY - GameUtil.fromFixed(nearestTarget.height) >= GameUtil.screenHeight - 115 >> 1
                && nearestTarget.baseY - GameUtil.fromFixed(nearestTarget.height) <= GameUtil.screenHeight + 115 >> 1)
        {
            if(offsetX < 0)
            {
                frameIdx = 95;
                        dispX = LayoutOffsets.middleLeftX;
                        dispY = nearestTarget.baseY - GameUtil.fromFixed(nearestTarget.height);
            } else
            {
                frameIdx = 91;
                        dispX = LayoutOffsets.middleRightX;
                        dispY = nearestTarget.baseY - GameUtil.fromFixed(nearestTarget.height);
            }
        } else
        if(nearestTarget.baseX < GameUtil.screenWidth - 146 >> 1
                && nearestTarget.baseY - GameUtil.fromFixed(nearestTarget.height) < GameUtil.screenHeight - 115 >> 1)
        {
            frameIdx = 96;
                    dispX = LayoutOffsets.panelLeft;
                    dispY = LayoutOffsets.topLeftY;
        } else
        if(nearestTarget.baseX > GameUtil.screenWidth + 146 >> 1
                && nearestTarget.baseY - GameUtil.fromFixed(nearestTarget.height) < GameUtil.screenHeight - 115 >> 1)
        {
            frameIdx = 90;
                    dispX = LayoutOffsets.panelRight;
                    dispY = LayoutOffsets.topRightY;
        } else
        if(nearestTarget.baseX < GameUtil.screenWidth - 146 >> 1
                && nearestTarget.baseY - GameUtil.fromFixed(nearestTarget.height) > GameUtil.screenHeight + 115 >> 1)
        {
            frameIdx = 94;
                    dispX = LayoutOffsets.bottomLeftX;
                    dispY = LayoutOffsets.bottomLeftY;
        } else
        if(nearestTarget.baseX > GameUtil.screenWidth + 146 >> 1
                && nearestTarget.baseY - GameUtil.fromFixed(nearestTarget.height) > GameUtil.screenHeight + 115 >> 1)
        {
            frameIdx = 92;
                    dispX = LayoutOffsets.bottomRightX;
                    dispY = LayoutOffsets.bottomRightY;
        }

        sprites[10].drawFrame(GameUtil.graphics, frameIdx, dispX, dispY, 0, 0, 0);

        // The extra overlay frame blinks every 256 ms for enemies, kinds 13 and -9, or time
        // attack, but never in state 0.
        if((Actor.isDamageState(nearestTarget.type)
                || nearestTarget.type == 13
                || nearestTarget.type == -9
                || isTimeAttackActive())
                && (System.currentTimeMillis() & 256L) != 0L
                && playMode != 0)
        {
            sprites[10].drawFrame(GameUtil.graphics, 97, dispX, dispY, 0, 0, 0);
        }
    }

    if(letterboxState != 0 && letterboxOn)
    {
        // Letterbox bars are 8 px per letterboxStep step minus 12. At letterboxStep 5 each bar is 28 px,
        // and the prompt appears only then.
        int clean = 40 * letterboxStep / 5;
        GameUtil.graphics.setColor(0);
        GameUtil.fillRect(0, 0, GameUtil.screenWidth, clean - 12);
        GameUtil.fillRect(0, GameUtil.screenHeight - clean + 12, GameUtil.screenWidth, clean - 12);
        if(playMode == 1 && introTimer > 0 && letterboxStep == 5)
            drawLabel(3, 0, GameUtil.getText(24), GameUtil.screenWidth >> 1, GameUtil.screenHeight - 20, 17);
    }

    if(playMode == 1 && introTimer == 0)
    {
        if(!bonusLevel)
            cinemaPlayer.draw();
        if(introStep == 0)
        {
            if(bonusLevel)
            {
                sprites[2].measure(dialogText, null);
                drawLabel(2, 0, dialogText, GameUtil.screenWidth >> 1, GameUtil.screenHeight >> 1, 3);
                drawLabel(3, 0, GameUtil.getText(24), GameUtil.screenWidth >> 1, GameUtil.screenHeight - 20, 17);
            } else
            {
                sprites[1].setPalette(0);
                sprites[1].drawText(GameUtil.graphics, dialogText, dialogLines, 14, BottomMargin.captionY, dialogTopLine, linesPerPage, 20, -1);
            }

        }

    }

    if(playMode == 2)
    {
        Actor.comboCount = 0;
                Actor.comboTimer = 0;
    }

    if(Actor.comboTimer > 0 && Actor.comboCount > 2)
    {
        int combo = Actor.comboCount;
                // Colour tiers: 3-6 -> 0, 7-8 -> 1, 9-10 -> 2, 11-12 -> 3, 13+ -> 4, selecting
                // texts 125 to 129.
                int colorIndex = combo > 12 ? 4 : combo > 10 ? 3 : combo > 8 ? 2 : combo > 6 ? 1 : 0;
                String comboText = GameUtil.getText(125 + colorIndex);

                sprites[2].measure(GameUtil.getText(396), null);
                // Right-aligns the label 10 px from the screen edge, using the width just
                // measured.
                int x = GameUtil.screenWidth - (AnimationSet.lastWidth + 10);

                if(Actor.comboCount > 99)
        {
            drawLabel(2, 0, GameUtil.getText(396), x, 110, 6);
                    drawLabel(2, 0, "100+", x - 4, 110, 10);
        } else
        {
            drawLabel(2, 0, GameUtil.getText(396), x, 110, 6);

            int tens = (Actor.comboCount % 100) / 10;
                    int units = Actor.comboCount % 10;

            if(tens > 0)
            {
                // Four frames per digit, starting at frame 17. comboFrame picks the frame within
                // the digit.
                sprites[5].drawFrame(GameUtil.graphics, 17 + (tens << 2) + Actor.comboFrame, x - 21 - 14, 110, 8, 0, 0);
            }

            sprites[5].drawFrame(GameUtil.graphics, 17 + (units << 2) + Actor.comboFrame, x - 21, 110, 8, 0, 0);
        }
        drawLabel(3, 0, comboText, GameUtil.screenWidth - 10, 110 + 10, 10);
        // The digit animation advances once per frame and then holds on its last frame.
        if(++Actor.comboFrame > 3)
            Actor.comboFrame = 3;
    }

    // Parsed as (cinemaReady && battlezoneId == -1) || hintTimer > 0.
    if(cinemaReady && battlezoneId == -1 || hintTimer > 0)
    {
        // State 6 cancels the hint immediately.
        if(playMode == 6)
        {
            hintTimer = 0;
                    cinemaReady = false;

        } else
        {
            if((hintTimer -= GameUtil.frameTime) < 0)
            {
                hintTimer = 0;
            }
            hintSprite.posX = followsLeft ? Metrics.hintX : 35;
                    hintSprite.posY = 70;
            hintSprite.draw();
        }
    }

    drawEntityBubbles();
    Graphics g2 = GameUtil.graphics;
    switch(transitionType)
    {
        case 3: // '\003'
        case 4: // '\004'
        case 14: // '\016'
            // Type 4 opens the bars as the step counts down, while 3 and 14 close them. Bar height
            // reaches half the screen at full. transitionLength must be nonzero.
            int barProgress = transitionType != 4 ? transitionLength - transitionStep : transitionStep;
                    int barHeight = (barProgress * (GameUtil.screenHeight >> 1)) / transitionLength;
                    g2.setColor(0);
            g2.fillRect(0, 0, GameUtil.screenWidth, barHeight);
            g2.fillRect(0, GameUtil.screenHeight - barHeight, GameUtil.screenWidth, barHeight);
            if(--transitionStep == 0)
            {
                // Type 3 ends in type 1, which keeps clearing the screen every frame, instead of
                // finishing.
                if(transitionType == 3)
                {
                    transitionType = 1;
                    break;
                }
                transitionType = -1;
            }
            break;

        case 1: // '\001'
            clearScreen(g2);
            break;

        case 5: // '\005'
        case 6: // '\006'
            // Overlay alpha 0..255. Type 5 fades out as the step decreases and type 6 fades in.
            // Step 64 of 128 gives alpha 127, i.e. 0x7F000000.
            int fadeAlpha = (255 * (transitionType != 6 ? transitionStep : transitionLength - transitionStep)) / transitionLength;
                    transitionStep--;
            int overlayColor = fadeAlpha << 24;
            // An 8-row strip is allocated once at the screen width of that time and blitted down
            // the screen with alpha.
            if(transitionBuffer == null)
                transitionBuffer = new int[GameUtil.screenWidth << 3];
            for(int i2 = 0; i2 < GameUtil.screenWidth << 3; i2++)
                transitionBuffer[i2] = overlayColor;

            for(int j2 = 0; j2 < GameUtil.screenHeight; j2 += 8)
            {
                GameUtil.drawRGB(g2, transitionBuffer, 0, GameUtil.screenWidth, 0, j2, GameUtil.screenWidth, 8, true);
            }

            if(transitionStep == 0)
                transitionType = -1;
            new StringBuffer().append("ROOM_SPECIALEFFECT_DRAW = ").append(transitionType);
            break;

        case 0: // '\0'
            transitionType = -1;
            break;

        case 9: // '\t'
        case 10: // '\n'
            int wipeWidth = (transitionType != 10 ? transitionLength - transitionStep : transitionStep);
            // Type 9 divides by length-1 so its last frame (step 1) reaches the full width. Type
            // 10 reaches the full width on its first frame.
            wipeWidth = (wipeWidth * GameUtil.screenWidth) / (transitionLength - (transitionType != 9 ? 0 : 1));
                    g2.setColor(0);
            g2.fillRect(0, 0, wipeWidth, GameUtil.screenHeight);
            if(--transitionStep == 0)
                transitionType = -1;
            break;

        case 11: // '\013'
            // Halfway through, the screen may be cleared a number of extra times
            if(transitionStep == transitionLength >> 1 && transitionRepeat > 0)
            {
                clearScreen(g2);
                transitionRepeat--;
                break;
            }
            int blinkBarHeight;
            // Bars close during the first half and reopen during the second. With length 20, step
            // 15 gives a quarter of the screen height.
            if(transitionStep > transitionLength >> 1)
                blinkBarHeight = ((transitionLength - transitionStep) * (GameUtil.screenHeight >> 1)) / (transitionLength >> 1);
            else
                blinkBarHeight = (transitionStep * (GameUtil.screenHeight >> 1)) / (transitionLength >> 1);
            g2.setColor(0);
            g2.fillRect(0, 0, GameUtil.screenWidth, blinkBarHeight);
            g2.fillRect(0, GameUtil.screenHeight - blinkBarHeight, GameUtil.screenWidth, blinkBarHeight);
            if(--transitionStep == 0)
            {
                transitionType = -1;
                transitionRepeat = 0;
            }
            break;

        case 12: // '\f'
        case 13: // '\r'
            int circleSize = (transitionType != 13 ? transitionLength - transitionStep : transitionStep);
            circleSize = (circleSize * GameUtil.screenHeight) / (transitionLength - (transitionType != 12 ? 0 : 1));
                    // A circle only as wide as the screen height leaves the corners uncovered, so
                    // the fully closed frame clears the whole screen instead.
                    if((transitionType == 13 && transitionStep == transitionLength)
                    || (transitionType == 12 && transitionStep == 1))
            clearScreen(g2);
            else
            {
                g2.setColor(0);
                g2.fillRoundRect((GameUtil.screenWidth >> 1) - (circleSize >> 1), (GameUtil.screenHeight >> 1) - (circleSize >> 1), circleSize, circleSize, circleSize, circleSize);
            }
            if(--transitionStep == 0)
                transitionType = -1;
            break;

        case 15: // '\017'
        case 16: // '\020'
            wipeHorizontal(g2);
            break;

        case 17: // '\021'
        case 18: // '\022'
            int progress = (transitionType != 18 ? transitionLength - transitionStep : transitionStep);
            int triangleW = (progress * GameUtil.screenWidth) / (transitionLength - (transitionType != 17 ? 0 : 1));
            int triangleH = (progress * GameUtil.screenHeight) / (transitionLength - (transitionType != 17 ? 0 : 1));
                    if((transitionType == 18 && transitionStep == transitionLength)
                    || (transitionType == 17 && transitionStep == 1))
            clearScreen(g2);
            else
            {
                g2.setColor(0);
                // At full size the legs are 2w and 2h, so the hypotenuse passes through (w,h) and
                // the screen is covered.
                g2.fillTriangle(0, 0, triangleW << 1, 0, 0, triangleH << 1);
            }
            if(--transitionStep == 0)
                transitionType = -1;
            break;

        case 19: // '\023'
        case 20: // '\024'
            wipeTiles(g2);
            break;

        case 21: // '\025'
        case 22: // '\026'
            int cornerWipeW = (transitionType != 22 ? transitionLength - transitionStep : transitionStep);
            cornerWipeW = (cornerWipeW * GameUtil.screenWidth) / (transitionLength - (transitionType != 21 ? 0 : 1));
            int cornerWipeH = (transitionType != 22 ? transitionLength - transitionStep : transitionStep);
                    cornerWipeH = (cornerWipeH * GameUtil.screenHeight) / (transitionLength - (transitionType != 21 ? 0 : 1));
            // Four corner rectangles, each half the wipe size, that tile the screen at full size.
            int cornerW = cornerWipeW >> 1;
            int cornerH = cornerWipeH >> 1;
            if((transitionType == 22 && transitionStep == transitionLength)
                    || (transitionType == 21 && transitionStep == 1))
            {
                clearScreen(g2);
            } else
            {
                g2.setColor(0);
                g2.fillRect(0, 0, cornerW, cornerH);
                g2.fillRect(GameUtil.screenWidth - cornerW, 0, cornerW, cornerH);
                g2.fillRect(0, GameUtil.screenHeight - cornerH, cornerW, cornerH);
                g2.fillRect(GameUtil.screenWidth - cornerW, GameUtil.screenHeight - cornerH, cornerW, cornerH);
            }
            if(--transitionStep == 0)
                transitionType = -1;
            break;

        case 23: // '\027'
        case 24: // '\030'
            wipeDiagonal(g2);
            break;

        default:
            break;
    }

    // Slots are drawn after transitions, so they stay visible over them.
    paintSlots(GameUtil.graphics);

    if(currentState != 14)
        fillAreaPattern(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
}

static void setMode(int newState)
{
    // Remembers the previous state, except when entering state 3 or re-entering the same state.
    if(newState != 3
            && playMode != newState)
    {
        prevPlayMode = playMode;
    }
    switch(newState)
    {
        case 2:
            camera.handleMessage(22, -1);
            break;
    }

    playMode = newState;
}
    /*
     * Holds the play screen's static state: the camera that follows the player, and up to five
     * achievement popups stacked down the screen. Actor and camera positions are fixed point with 8
     * fractional bits, so "n << 8" is n pixels.
     */

    /**
     * Copies the line table srcOffsets into outOffsets. Each table keeps its line count at [0],
     * then two shorts per line at 2*i+1 and 2*i+2. Only entries whose second short is non-zero are
     * copied. A zero entry that follows "\n\n" in source is a paragraph break. It moves the
     * previous line's first short past the two newlines, then adds blank lines until the count is
     * a multiple of minLines, so the next paragraph starts a fresh group. For example, with
     * minLines 4 and two lines copied, two blank lines are added and the count rises by one (minus
     * one for the break, plus two).
     */
    private static void wrapText(String source, short[] srcOffsets,
            short[] outOffsets, int minLines) {
        int wrapIdx = srcOffsets[0];
        int outIdx = 0;
        short baseOffset = 0;
        for (int i = 0; i < srcOffsets[0]; ++i) {
            if (srcOffsets[i * 2 + 2] == 0) {
                // baseOffset is the previous entry's first short, or 0 before any entry.
                if (source.charAt(baseOffset) == '\n'
                        && source.charAt(baseOffset + 1) == '\n') {
                    int prevRef = 2 * (outIdx - 1);
                    outOffsets[prevRef + 1] = (short) (outOffsets[prevRef + 1] + 2);
                    wrapIdx -= 1;
                    // Each padding line points just past the break and has a zero second short.
                    while (outIdx % minLines != 0) {
                        int curRef = outIdx * 2;
                        outOffsets[curRef + 1] = (short) (baseOffset + 2);
                        outOffsets[curRef + 2] = 0;
                        outIdx += 1;
                        wrapIdx += 1;
                    }
                }
            } else {
                outOffsets[outIdx * 2 + 1] = srcOffsets[i * 2 + 1];
                outOffsets[outIdx * 2 + 2] = srcOffsets[i * 2 + 2];
                outIdx += 1;
            }
            baseOffset = srcOffsets[i * 2 + 1];
        }
        outOffsets[0] = (short) wrapIdx;
    }

    /**
     * Steps the camera towards a target derived from focus, then applies zone limits, shake and
     * layer-9 blockers, and hands the result to tile layer 1 in pixels. It does nothing without a
     * focus. While inactive it runs only to finish a shake.
     */
    private static void updateCamera() {
        // Cleared during a high fall, so the camera takes a second step towards the target after
        // the blockers.
        int snapshot = 1;
        if (GameScreen.focus == null)
            return;
        if (!GameScreen.active && jitterCount <= 0)
            return;
        int targetX = GameUtil.shiftBack(GameScreen.focus.posX, halfViewWidth);
        int targetY = GameUtil.shiftBack(GameScreen.focus.posY, halfViewHeight);
        if (GameScreen.focus == playerEntity) {
            targetY = targetY - GameScreen.focus.height;
            targetY = GameUtil.shiftBack(targetY, Metrics.CAMERA_OFFSET_Y);
            // 180 << 8 is 180 pixels of jump height. During the listed actions, scripted scenes
            // and bonus levels the camera keeps its normal height.
            if ((playerEntity.height) > (180 << 8)
                    && playerEntity.state != 99
                    && playerEntity.state != 101
                    && !Actor.isCutscene
                    && !isBonusLevel()
                    && playerEntity.verticalSpeed < 0) {
                targetY = targetY + Metrics.CAMERA_FALL_OFFSET_Y;
                snapshot = 0;
            }
            // The first live sprite in layer 1 with one of these types counts as the boss; only
            // that one is framed.
            Actor boss = null;
            Actor boss_ = Actor.actorLists[1];
            while (boss_ != null) {
                if (!boss_.switchedOff
                        && !boss_.dying
                        && boss_.health > 0
                        && (boss_.type == 18
                                || boss_.type == 25
                                || boss_.type == 30
                                || boss_.type == 32
                                || boss_.type == 27
                                || boss_.type == 33)) {
                    boss = boss_;
                    break;
                }
                boss_ = boss_.next;
            }
            if (boss != null) {
                // Frames the midpoint between player and boss, but keeps the player at least 5120
                // (20 pixels) inside either screen edge.
                targetX = (focus.posX + boss.posX) >> 1;
                targetX = GameUtil.shiftBack(targetX, GameScreen.halfViewWidth);
                int margin = 5120;
                if (targetX + (GameUtil.screenWidth << 8) - margin < focus.posX) {
                    targetX = focus.posX - (GameUtil.screenWidth << 8) + margin;
                } else if (targetX + margin > focus.posX) {
                    targetX = focus.posX - margin;
                }
            } else {
                if ((playerEntity.state != 101)
                        && (playerEntity.state != 102)) {
                    if (isTimeAttackActive()) {
                        if (Actor.modeId == 3) {
                            targetX = GameUtil.shiftAhead(targetX, Metrics.CAMERA_LEAD_X_ALT);
                        } else {
                            targetX = GameUtil.shiftAhead(targetX, Metrics.CAMERA_LEAD_X_TIMED);
                        }
                    } else if (!playerEntity.dying) {
                        // When the player turns, the lead switches sides only after stateTimer
                        // (300, in frameTime units) runs out. Until then leadTargetX keeps its
                        // earlier value, so a quick turn does not swing the camera. leadHeld
                        // here only marks that hold.
                        if (playerEntity.facing != lastFacing) {
                            if (stateTimer > 0) {
                                stateTimer -= GameUtil.frameTime;
                                leadHeld = true;
                            } else {
                                lastFacing = playerEntity.facing;
                                leadHeld = false;
                            }
                        } else {
                            stateTimer = 300;
                            leadHeld = false;
                        }
                        if (!leadHeld) {
                            // Facing 1 leads ahead; any other facing leads behind.
                            if (lastFacing == 1) {
                                leadTargetX = GameUtil.shiftAhead(targetX, Metrics.CAMERA_LEAD_X);
                            } else {
                                leadTargetX = GameUtil.shiftBack(targetX, Metrics.CAMERA_LEAD_X);
                            }
                        }
                        targetX = leadTargetX;
                    }
                }
            }
        }
        // Zone bounds are left, top, right, bottom. The right and bottom clamps come last, so they
        // win when the zone is smaller than viewportWidth by viewportHeight. Without a zone, only
        // the one side chosen by followsLeft is limited.
        if (battlezoneId != -1) {
            Actor activeZone = Actor.findById(battlezoneId);
            if (activeZone != null) {
                if (targetX < activeZone.bounds[0])
                    targetX = activeZone.bounds[0];
                if (targetX + (viewportWidth << 8) > activeZone.bounds[2]) {
                    targetX = activeZone.bounds[2] - (viewportWidth << 8);
                }
                if (targetY < activeZone.bounds[1])
                    targetY = activeZone.bounds[1];
                if (targetY + (viewportHeight << 8) > activeZone.bounds[3]) {
                    targetY = activeZone.bounds[3] - (viewportHeight << 8);
                }
            }
        } else if (followsLeft && targetX < leftLimit) {
            targetX = leftLimit;
        } else if (!followsLeft
                && targetX > rightBound - (GameUtil.screenWidth << 8)) {
            targetX = rightBound - (GameUtil.screenWidth << 8);
        }
        int shakeX, shakeY;
        // Each call uses up one shake frame and offsets the target by up to jitterRange pixels on
        // each axis. The offset is added after the limits above, so it can reach past them.
        if (jitterCount > 0) {
            --jitterCount;
            shakeX = GameUtil.random(0, jitterRange << 1) - jitterRange;
            shakeX <<= 8;
            shakeY = GameUtil.random(0, jitterRange << 1) - jitterRange;
            shakeY <<= 8;
        } else {
            shakeX = 0;
            shakeY = 0;
        }
        if (isTimeAttackActive()) {
            camera.moveTowards(targetX + shakeX, targetY + shakeY,
                    Metrics.CAMERA_SPEED_TIMED);
        } else if (playerEntity != null && playerEntity.state == 84) {
            camera.moveTowards(targetX + shakeX, targetY + shakeY,
                    Metrics.CAMERA_SPEED_FAST);
        } else if (GameScreen.isBonusLevel()) {
            camera.moveTowards(targetX + shakeX, targetY + shakeY,
                    Metrics.CAMERA_SPEED_FAST);
        } else {
            camera.moveTowards(targetX + shakeX, targetY + shakeY,
                    Metrics.CAMERA_SPEED);
        }
        // Layer-9 blockers run after the smoothing step and override it. Any live blocker
        // overlapping the view pushes the camera out. A blocker wider than tall moves it
        // vertically: below the blocker if the blocker's top lies in the upper half of the view,
        // otherwise above. Any other blocker moves it horizontally by the same rule on the left
        // half.
        Actor current = Actor.actorLists[9];
        Actor screenBound;
        while (current != null) {
            screenBound = current;
            if (!screenBound.dying
                    && !screenBound.switchedOff
                    && screenBound.bounds[0] < camera.posX
                            + (GameUtil.screenWidth << 8)
                    && screenBound.bounds[2] > camera.posX
                    && screenBound.bounds[1] < camera.posY
                            + (GameUtil.screenHeight << 8)
                    && screenBound.bounds[3] > camera.posY) {
                if (screenBound.bounds[2]
                        - screenBound.bounds[0] > screenBound.bounds[3]
                                - screenBound.bounds[1]) {
                    if (screenBound.bounds[1] < camera.posY
                            + ((GameUtil.screenHeight >> 1) << 8)) {
                        camera.posY = screenBound.bounds[3];
                    } else {
                        camera.posY = screenBound.bounds[1] -
                                (GameUtil.screenHeight << 8);
                    }
                } else if (screenBound.bounds[0] < camera.posX
                        + ((GameUtil.screenWidth >> 1) << 8)) {
                    camera.posX = screenBound.bounds[2];
                } else {
                    camera.posX = screenBound.bounds[0] -
                            (GameUtil.screenWidth << 8);
                }
            }
            current = current.next;
        }
        if (snapshot == 0) {
            camera.moveTowards(targetX + shakeX, targetY + shakeY,
                    Metrics.CAMERA_SPEED);
        }
        // Whole pixels, taken after the blockers and the extra step.
        TileAnimator.setOffset(1, GameUtil.fromFixed(camera.posX),
                GameUtil.fromFixed(camera.posY));
        // Re-read, as the cinematic camera does, so camera.posX is the scroll in effect.
        camera.posX = TileAnimator.layerState[1][12] << 8;
    }

    /**
     * Shakes by 4 pixels for the next 7 camera updates. Calling again restarts the count instead
     * of adding to it.
     */
    static void startShake() {
        jitterRange = 4;
        jitterCount = 7;
    }

    /**
     * Fills popup slot index for id a and lays it out. The fixed ids (slotIdFirst, slotIdTop,
     * slotIdHigh, slotIdMid, slotIdBase) and item ids from achievementCount up only show text; they
     * never set a bit in achievedMask. Other ids set bit a and save even when index is -1, so the
     * award is kept without a popup. The loop stands in for a call: after comicsAward it goes on to
     * show slotIdBase in the next free slot. With index -1 the text-only ids show nothing.
     */
    static void showAchievement(int a, int b, int index) {
        while (true) {
            if (index < 0 && (a < 0 || a >= achievementCount))
                return;
            if (a == slotIdFirst) {
                GameScreen.slotKind[index] = a;
                GameScreen.slotArg[index] = b;
                // With exactly one collected, the title is two spaces instead of the usual string.
                if (Actor.coinCount == 1) {
                    GameScreen.titles[index] = "  ";
                } else {
                    GameScreen.titles[index] = GameUtil.getText(
                            303);
                }
                layoutSlot(index);
                return;
            }
            if (a == GameScreen.slotIdTop) {
                GameScreen.slotKind[index] = a;
                GameScreen.slotArg[index] = b;
                GameScreen.titles[index] = GameUtil.getText(
                        379);
                layoutSlot(index);
                return;
            }
            if (a == GameScreen.slotIdHigh) {
                GameScreen.slotKind[index] = a;
                GameScreen.slotArg[index] = b;
                GameScreen.titles[index] = GameUtil.getText(
                        380);
                layoutSlot(index);
                return;
            }
            if (a == GameScreen.slotIdMid) {
                GameScreen.slotKind[index] = a;
                GameScreen.slotArg[index] = b;
                GameScreen.titles[index] = GameUtil.getText(
                        381);
                layoutSlot(index);
                return;
            }
            if (a == GameScreen.slotIdBase) {
                GameScreen.slotKind[index] = a;
                GameScreen.slotArg[index] = b;
                GameScreen.titles[index] = GameUtil.getText(
                        382);
                layoutSlot(index);
                return;
            }
            if (a < 0)
                return;
            // Item titles count from 1: a equal to achievementCount shows number 1.
            if (a >= achievementCount) {
                GameScreen.slotKind[index] = a;
                GameScreen.slotArg[index] = b;
                GameScreen.titles[index] = new StringBuffer()
                        .append(GameUtil.getText(217))
                        .append(" ")
                        .append(a + 1 - achievementCount)
                        .toString();
                layoutSlot(index);
                return;
            }
            // An index of 5 or more returns before the bit is set, so the award stays open.
            if (index >= 5)
                return;
            // a must be below 32 to get its own bit in the int mask.
            achievedMask |= 1 << a;
            saveGame();
            if (index >= 0) {
                GameScreen.slotKind[index] = a;
                GameScreen.slotArg[index] = b;
                GameScreen.titles[index] = GameUtil.getText(
                        evenFrameIds[a]);
                layoutSlot(index);
            }
            // Some awards bring a follow-up popup: id 1 brings slotIdTop, and coinBase + 1 brings
            // slotIdHigh.
            if (a == 1) {
                showAchievement(GameScreen.slotIdTop, 0, findFreeSlot());
            }
            if (a == GameScreen.coinBase + 1) {
                showAchievement(GameScreen.slotIdHigh, 0, findFreeSlot());
            }
            if (a != GameScreen.comicsAward)
                return;
            a = GameScreen.slotIdBase;
            index = findFreeSlot();
            b = 0;
        }
    }

    /**
     * Checks two kill tiers (thresholds at 0 and secondTier, bits 0 and secondTier) and the
     * defeatedCount goal at bit killGoalAward. If several are due in one call, only the last is
     * shown and saved. The others keep their bits clear and come up on a later call. Returns true
     * if any was due.
     */
    static boolean checkKillAchievements() {
        boolean killAchieved = false;
        int achIndex = -1;
        int mask = -1;
        if ((GameScreen.achievedMask & 1) == 0
                && killCount >= GameScreen.killThresholds[0]) {
            new StringBuffer().append("---- KILL ACHIEVEMENT LVL 1!!! Killed ")
                    .append(GameScreen.killThresholds[0]).append(" enemies");
            mask = 0;
            achIndex = findFreeSlot();
            killAchieved = true;
        }
        if ((GameScreen.achievedMask & 1 << (0 + GameScreen.secondTier)) == 0
                && killCount >= GameScreen.killThresholds[GameScreen.secondTier]) {
            new StringBuffer().append("---- KILL ACHIEVEMENT LVL 2!!! Killed ")
                    .append(GameScreen.killThresholds[GameScreen.secondTier])
                    .append(" enemies");
            mask = 0 + GameScreen.secondTier;
            achIndex = findFreeSlot();
            killAchieved = true;
        }
        if ((GameScreen.achievedMask & 1 << GameScreen.killGoalAward) == 0
                && Actor.killTally >= GameScreen.killGoal) {
            achIndex = findFreeSlot();
            mask = GameScreen.killGoalAward;
            killAchieved = true;
        }
        if (mask >= 0 && killAchieved) {
            GameScreen.showAchievement(mask, 0, achIndex);
        }
        return killAchieved;
    }

    /**
     * The same two-tier check for comboCount, with bits counted from comboBase. Only the last tier
     * due is shown.
     */
    static boolean checkComboAchievements() {
        boolean comboAchieved = false;
        int achIndex = 0;
        int mask = -1;
        if ((achievedMask & 1 << comboBase) == 0 &&
                Actor.comboCount >= comboThresholds[0]) {
            new StringBuffer().append("---- COMBO ACHIEVEMENT LVL 1!!! Combo of ")
                    .append(comboThresholds[0]).append(" hits");
            mask = comboBase;
            achIndex = findFreeSlot();
            comboAchieved = true;
        }
        if ((GameScreen.achievedMask & 1 << (comboBase + secondTier)) == 0
                && Actor.comboCount >= comboThresholds[secondTier]) {
            new StringBuffer().append("---- COMBO ACHIEVEMENT LVL 2!!! Combo of ")
                    .append(comboThresholds[secondTier]).append(" hits");
            mask = comboBase + secondTier;
            achIndex = findFreeSlot();
            comboAchieved = true;
        }
        if (mask >= 0) {
            GameScreen.showAchievement(mask, comboBase, achIndex);
        }
        return comboAchieved;
    }

    /**
     * The same two-tier check, counting statPoints against coinThresholds with bits from coinBase.
     */
    static boolean checkCoinAchievements() {
        boolean coinAchieved = false;
        int achIndex = 0;
        int mask = -1;
        if ((achievedMask & 1 << coinBase) == 0
                && statPoints >= coinThresholds[0]) {
            mask = coinBase;
            achIndex = findFreeSlot();
            coinAchieved = true;
        }
        if ((achievedMask & 1 << (coinBase + secondTier)) == 0
                && statPoints >= coinThresholds[secondTier]) {
            mask = coinBase + secondTier;
            achIndex = findFreeSlot();
            coinAchieved = true;
        }
        if (mask >= 0) {
            showAchievement(mask, comboBase, achIndex);
        }
        return coinAchieved;
    }

    /**
     * Shows the award and returns true whenever its bit in achievedMask is clear.
     */
    static boolean checkFirstAchievement() {
        if ((achievedMask & 1 << firstAchievementId) == 0) {
            int slot = findFreeSlot();
            showAchievement(firstAchievementId, firstAchievementId, slot);
            return true;
        }
        return false;
    }

    /**
     * Frees all five slots; slotState -1 marks a free slot.
     */
    static void clearSlots() {
        int m = 0;
        while (m < 5) {
            GameScreen.titles[m] = "";
            GameScreen.descriptions[m] = "";
            GameScreen.slotKind[m] = -1;
            GameScreen.slotArg[m] = -1;
            GameScreen.slotTimer[m] = 0;
            GameScreen.slotState[m] = -1;
            ++m;
        }
    }

    /**
     * Returns the first free slot, or -1 when all five are busy. It does not reserve the slot;
     * layoutSlot does that by setting state 0.
     */
    static int findFreeSlot() {
        int m = 0;
        while (m < 5) {
            if (GameScreen.slotState[m] == -1)
                return m;
            ++m;
        }
        return -1;
    }

    /**
     * Stacks the popup below the lower-numbered slots. Each of those adds 6, plus its description
     * height, title height, one line height and 4. For example, heights 10, 10 and 12 put slot 1
     * at 50 + 6 + 36 = 92.
     */
    private static void layoutSlot(int slot) {
        // showAchievement populated slotKind[slot], slotArg[slot] (metadata), and
        // titles[slot] (title text); the popup description is set here based on the kind.
        if (GameScreen.slotKind[slot] == slotIdFirst) {
            GameScreen.descriptions[slot] = new StringBuffer().append(GameUtil.getText(304))
                    .append(Actor.coinCount).toString();
        } else if (GameScreen.slotKind[slot] >= achievementCount) {
            GameScreen.descriptions[slot] = GameUtil.getText(216);
        } else {
            GameScreen.descriptions[slot] = GameUtil.getText(183);
        }
        GameScreen.titles[slot] = GameScreen.sprites[3].wrapText(GameScreen.titles[slot],
                GameUtil.screenWidth);
        GameScreen.sprites[3].setPalette(0);
        GameScreen.sprites[3].measure(GameScreen.titles[slot], null);
        GameScreen.slotState[slot] = 0;
        GameScreen.slotStartY[slot] = 0;
        GameScreen.slotStackY[slot] = 50;
        int i;
        for (i = 0; i < slot; ++i) {
            int blockHeight;
            if (i < 0) {
                blockHeight = 0;
            } else {
                // measure() leaves the measured height in AnimationSet.lastHeight
                GameScreen.sprites[3].measure(GameScreen.descriptions[i], null);
                int descHeight = AnimationSet.lastHeight;
                GameScreen.sprites[3].measure(GameScreen.titles[i], null);
                blockHeight = descHeight + AnimationSet.lastHeight
                        + GameScreen.sprites[3].getLineHeight() + 4;
            }
            GameScreen.slotStackY[slot] += 6 + blockHeight;
        }
        // slotEndY keeps the stacked position, which painting uses. The slide runs from slotStartY
        // to slotTargetY.
        GameScreen.slotTargetY[slot] = 135;
        GameScreen.slotEndY[slot] = GameScreen.slotStackY[slot];
        GameScreen.slotTimer[slot] = 500;
    }

    /**
     * Each slot runs through slide in (state 0, 500), hold (1, 2000) and slide out (2, 500), then
     * frees itself, all in frameTime units. Time left over when a timer expires is dropped, not
     * carried into the next state.
     */
    private static void updateSlots() {
        int m = 0;
        while (m < 5) {
            if (GameScreen.slotState[m] != -1) {
                GameScreen.slotTimer[m] -= GameUtil.frameTime;
                if (GameScreen.slotTimer[m] <= 0) {
                    switch (GameScreen.slotState[m]) {
                        case 0:
                            GameScreen.slotState[m] = 1;
                            GameScreen.slotTimer[m] = 2000;
                            break;
                        case 1:
                            GameScreen.slotState[m] = 2;
                            GameScreen.slotTimer[m] = 500;
                            break;
                        case 2:
                            GameScreen.slotState[m] = -1;
                            GameScreen.slotTimer[m] = 0;
                            GameScreen.slotKind[m] = -1;
                            GameScreen.slotArg[m] = -1;
                            GameScreen.titles[m] = "";
                            GameScreen.descriptions[m] = "";
                            break;
                        default:
                            GameScreen.slotState[m] = -1;
                            GameScreen.slotTimer[m] = 0;
                            break;
                    }
                } else {
                    switch (GameScreen.slotState[m]) {
                        case 0:
                            // Integer percentage of the slide. With timer 250, (500 - 250) * 100 /
                            // 500 = 50, giving 0 + 135 * 50 / 100 = 67.
                            GameScreen.slotDisplayY[m] = GameScreen.slotStartY[m]
                                    + (GameScreen.slotTargetY[m]
                                            - GameScreen.slotStartY[m])
                                            * ((500 - GameScreen.slotTimer[m]) * 100 / 500) / 100;
                            GameScreen.slotCurY[m] = GameScreen.slotEndY[m];
                            break;
                        case 1:
                            GameScreen.slotDisplayY[m] = GameScreen.slotTargetY[m];
                            GameScreen.slotCurY[m] = GameScreen.slotEndY[m];
                            break;
                        case 2:
                            GameScreen.slotDisplayY[m] = GameScreen.slotStartY[m]
                                    + (GameScreen.slotTargetY[m]
                                            - GameScreen.slotStartY[m])
                                            * (GameScreen.slotTimer[m] * 100 / 500) / 100;
                            GameScreen.slotCurY[m] = GameScreen.slotEndY[m];
                            break;
                    }
                }
            }
            ++m;
        }
    }

    /**
     * Draws each active popup as a blue band with a one-pixel white edge above and below. The
     * description sits over the title, both centred (anchor 17 is HCENTER | TOP), with frames 127
     * and 128 at the left and right edges. Returns true if any slot was drawn.
     */
    private static boolean paintSlots(Graphics g) {
        boolean painted = false;
        int m = 0;
        while (m < 5) {
            boolean visible = GameScreen.slotState[m] != -1;
            int h = 0;
            if (visible) {
                GameScreen.sprites[3].measure(GameScreen.descriptions[m], null);
                int descHeight = AnimationSet.lastHeight;
                GameScreen.sprites[3].measure(GameScreen.titles[m], null);
                h = descHeight + AnimationSet.lastHeight
                        + GameScreen.sprites[3].getLineHeight();
                g.setColor(0xFFFFFF);
                g.fillRect(0, GameScreen.slotCurY[m] - 1,
                        GameUtil.screenWidth, h + 2);
                g.setColor(0x228CD6);
                g.fillRect(0, GameScreen.slotCurY[m],
                        GameUtil.screenWidth, h + 2 - 2);
                GameScreen.sprites[3].setPalette(0);
                GameScreen.sprites[3].drawString(g, GameScreen.descriptions[m],
                        GameUtil.screenWidth >> 1,
                        (GameScreen.slotCurY[m] + 2) - 2, 17, true);
                GameScreen.sprites[3].setPalette(0);
                GameScreen.sprites[3].drawString(g, GameScreen.titles[m],
                        GameUtil.screenWidth >> 1,
                        (GameScreen.slotCurY[m] + 2 + descHeight) - 4, 17, true);
                GameScreen.sprites[5].drawFrame(GameUtil.graphics, 127, 0,
                        GameScreen.slotCurY[m] + 4, 0, 0, 0);
                GameScreen.sprites[5].drawFrame(GameUtil.graphics, 128,
                        GameUtil.screenWidth, GameScreen.slotCurY[m] + 4, 0, 0,
                        0);
            }
            if (visible && !painted) {
                painted = true;
            }
            ++m;
        }
        return painted;
    }

    /**
     * Counts set bits 0 to 27 of unlockMask, stores the count in comicCount and returns it.
     */
    private static int countComics() {
        int count = 0;
        int i = 0;
        while (i < 28) {
            if ((GameScreen.unlockMask >> i & 1) == 1) {
                ++count;
            }
            ++i;
        }
        comicCount = count;
        new StringBuffer().append("Comic Count: ").append(count);
        return count;
    }

    /**
     * Scatters 64 particles with random positions bounded by maxRandX and bottom and random speeds
     * from 5 up. Then fills both 4096-entry backdrop rows with their backdropColors value.
     */
    private static void initRandomTables() {
        int n = 0;
        while (n < 64) {
            GameScreen.particleX[n] =
                    GameUtil.random(0, GameScreen.maxRandX + 1);
            GameScreen.particleY[n] =
                    GameUtil.random(0, GameScreen.particleBottom + 1);
            GameScreen.particleSpeed[n] =
                    GameUtil.random(5, 18);
            ++n;
        }
        GameScreen.backdropTiles = new int[2][];
        int n2 = 0;
        while (n2 < 2) {
            GameScreen.backdropTiles[n2] = new int[4096];
            int n3 = 0;
            while (n3 < 4096) {
                GameScreen.backdropTiles[n2][n3] = GameScreen.backdropColors[n2];
                ++n3;
            }
            ++n2;
        }
    }

    /**
     * Restarts the animation at frame 0 of phase 1.
     */
    static void startFlash() {
        GameScreen.animFrame = 0;
        GameScreen.animTimer = 0;
        GameScreen.animating = true;
        GameScreen.animPhase = 1;
    }

    // Draws an anti-aliased line in the given RGB colour, its alpha running from startAlpha to endAlpha.
    static void drawGradientLine(Graphics g, int x1, int y1, int x2, int y2, int rgb, int startAlpha, int endAlpha) {
        // Fixed-point 16.16 walk along the major axis. Each step blends two neighbouring pixels by
        // the fractional position. The rgb argument is ORed over the computed alpha byte, so it
        // must be a plain 0xRRGGBB value with a zero top byte.
        int dx = x2 - x1;
        int dy = y2 - y1;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipRight = clipX + g.getClipWidth();
        int clipBottom = clipY + g.getClipHeight();
        if (Math.abs(dx) > Math.abs(dy)) {
            // Swapping the ends keeps the loop running upward; the alphas swap too, so each alpha
            // stays with its own end.
            if (x2 < x1) {
                int tmp = x1;
                x1 = x2;
                x2 = tmp;
                tmp = y1;
                y1 = y2;
                y2 = tmp;
                tmp = startAlpha;
                startAlpha = endAlpha;
                endAlpha = tmp;
            }
            int width = x2 - x1;
            int height = y2 - y1;
            int slope = 0;
            // A zero-length run leaves slope and alphaStep at 0 and the loop body never runs.
            if (width != 0) {
                slope = (height << 16) / width;
            }
            // The walk starts one step past the first endpoint and stops before x2, so neither
            // endpoint gets the exact start position.
            int y = (y1 << 16) + slope;
            int alphaStep = 0;
            if (width != 0) {
                // Subtraction binds before the shift, so this is (endAlpha - startAlpha) << 16.
                alphaStep = (endAlpha - startAlpha << 16) / width;
            }
            // Shared two-entry scratch buffer, overwritten for every pixel pair.
            int[] buffer = AnimationSet.rgbBuffer;
            int alpha = startAlpha << 16;
            for (int x = x1; x < x2; x++) {
                int row = y >> 16;
                if (row >= clipY && clipBottom >= row && x >= clipX && clipRight >= x) {
                    int frac = y & 0xffff;
                    // Coverage (0..256) times 16.16 alpha lands the blended alpha in the top byte.
                    // For example, frac 0x8000 gives coverage 128, and alpha 200 gives 128*200<<16
                    // = 100<<24, so alpha 100.
                    buffer[0] = ((65536 - frac) >> 8) * alpha & ~0xffffff | rgb;
                    buffer[1] = (frac >> 8) * alpha & ~0xffffff | rgb;
                    // Scanlength 1 with a 1x2 area draws buffer[0] and buffer[1] as a vertical
                    // pair straddling the line.
                    GameUtil.drawRGB(g, buffer, 0, 1, x, row, 1, 2, true);
                }
                y += slope;
                alpha += alphaStep;
            }
        } else {
            if (y2 < y1) {
                int tmp = x1;
                x1 = x2;
                x2 = tmp;
                tmp = y1;
                y1 = y2;
                y2 = tmp;
                tmp = startAlpha;
                startAlpha = endAlpha;
                endAlpha = tmp;
            }
            int width = x2 - x1;
            int height = y2 - y1;
            int slope = 0;
            if (height != 0) {
                slope = (width << 16) / height;
            }
            int x = (x1 << 16) + slope;
            int alphaStep = 0;
            if (height != 0) {
                alphaStep = (endAlpha - startAlpha << 16) / height;
            }
            int alpha = startAlpha << 16;
            int[] buffer = AnimationSet.rgbBuffer;
            for (int y = y1; y < y2; y++) {
                int column = x >> 16;
                if (y >= clipY && clipBottom >= y && column >= clipX && clipRight >= column) {
                    int frac = x & 0xffff;
                    buffer[0] = ((65536 - frac) >> 8) * alpha & ~0xffffff | rgb;
                    buffer[1] = (frac >> 8) * alpha & ~0xffffff | rgb;
                    // Scanlength 2 with a 2x1 area draws the pair side by side for steep lines.
                    GameUtil.drawRGB(g, buffer, 0, 2, column, y, 2, 1, true);
                }
                x += slope;
                alpha += alphaStep;
            }
        }
    }

    // phase: 0 enter, 1 update, 2 paint, 3 leave
    private void runStageScreen(int n) {
        int n2;
        if (n == 0) {
            initMenuAt(6, menuItemIds, 1, 3);
            if (!GameScreen.levelsUnlocked) {
                // Removes entries past saveData[9], the highest unlocked index. The loop leaves n
                // at menuItemIds.length, so the update and paint branches are skipped on this
                // call.
                n = 0;
                while (n < menuItemIds.length) {
                    if (n > saveData[9]) {
                        GameScreen.removeMenuItem(menuItemIds[n], false);
                    }
                    ++n;
                }
            }
            GameScreen.setSoftKeys(2, 0, false);
            GameScreen.listPanel.start(44, -1);
            GameScreen.listPanel.posX = (GameUtil.screenWidth >> 1) + 3;
            GameScreen.listPanel.posY = 53;
            GameScreen.screenDirty = true;
        }
        if (n == 3) {
            GameScreen.cinematicSlots[6] = GameScreen.selectedIndex;
        }
        if (n == 1) {
            GameScreen.updateInput();
            n2 = GameUtil.getKeyPressed();
            // Keys 18, 5 and 11 confirm; 19 goes back.
            if (n2 != 18 && n2 != 5 && n2 != 11) {
                if (n2 == 19) {
                    GameScreen.playSound(12, false);
                    GameScreen.delayTimer = 4;
                    GameScreen.targetState = 6;
                    GameScreen.menuAnim.start(23, 1);
                }
            } else {
                GameScreen.playConfirmSound();
                // selectedIndex indexes levelIds, which relies on no entry before it having been
                // removed; only trailing entries are removed.
                currentLevel = levelIds[GameScreen.selectedIndex];
                GameScreen.stopMusic();
                GameScreen.targetState = 14;
                GameScreen.screenCode = 1;
                GameScreen.setPendingState(4);
            }
            updateDialog(true);
        }
        if (n == 2 && (GameScreen.screenDirty || GameUtil.forceRedraw)) {
            GameUtil.graphics.drawImage(GameScreen.images[0], 0, 0, 0);
            GameScreen.fillPattern(-1879048192);
            GameScreen.fillAreaPattern(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
            if (!GameScreen.busy) {
                GameScreen.drawMenuPanelAt(Metrics.STAGE_CURSOR_X, Metrics.STAGE_CURSOR_Y);
                n2 = GameScreen.menuAnim.sequence;
                // Text appears only once the opening animation has advanced past its first frame.
                if (n2 == 22 || n2 == 21 && GameScreen.menuAnim.frame > 0) {
                    GameScreen.sprites[2].drawString(GameUtil.graphics, GameUtil.getText(45), GameUtil.screenWidth >> 1, 53, 17, true);
                    n2 = GameScreen.saveData[9] + 1;
                    // n is reused here as the constant 1. The list panel is drawn only when more
                    // than one stage is unlocked.
                    n = 1;
                    if (n2 > n) {
                        GameScreen.listPanel.advance(GameUtil.frameTime);
                        GameScreen.listPanel.draw();
                    }
                    // The counter shows all entries after levelsUnlocked; otherwise it shows the
                    // unlocked count, saveData[9] + 1.
                    if (GameScreen.levelsUnlocked) {
                        GameScreen.sprites[1].drawString(GameUtil.graphics, "" + (GameScreen.selectedIndex + 1) + "/" + GameScreen.itemCount, Metrics.COUNTER_X, 37, 24, true);
                    } else {
                        GameScreen.sprites[1].drawString(GameUtil.graphics, "" + (GameScreen.selectedIndex + 1) + "/" + (GameScreen.saveData[9] + n), Metrics.COUNTER_X, 37, 24, true);
                    }
                    String text = GameUtil.getText(GameScreen.menuItems[GameScreen.selectedIndex] & 268435455);
                    GameScreen.sprites[1].setPalette(0);
                    GameScreen.sprites[1].drawString(GameUtil.graphics, text, (GameUtil.screenWidth >> 1) + 1, 63, 17, true);
                    GameScreen.sprites[13].drawFrame(GameUtil.graphics, GameScreen.levelIcons[levelIds[GameScreen.selectedIndex]], GameUtil.screenWidth >> 1, 96, 0, 0, 0);
                    // Each level's description text sits at 305 plus its level id.
                    String levelDesc = GameScreen.sprites[1].wrapText(GameUtil.getText(305 + levelIds[GameScreen.selectedIndex]), GameUtil.screenWidth - 60);
                    GameScreen.sprites[1].drawString(GameUtil.graphics, levelDesc, GameUtil.screenWidth >> 1, 149, 3);
                    GameUtil.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
                }
            }
            // Paint runs only when flagged or forced; clearing the flag skips later frames until
            // something marks it again.
            GameScreen.screenDirty = false;
        }
    }

    private void runExtrasScreen(int n) {
        int n2;
        if (n == 0) {
            initMenuAt(9, helpIds, 5, 3);
            GameScreen.setSoftKeys(2, 0, false);
            GameScreen.dirtyTicks = 1;
            GameScreen.screenDirty = true;
        }
        if (n == 3) {
            GameScreen.cinematicSlots[9] = GameScreen.selectedIndex;
        }
        if (n == 1) {
            // The tick after a banner only clears it and requests a repaint; input is not read.
            if (GameScreen.bannerShown) {
                GameScreen.bannerShown = false;
                GameScreen.dirtyTicks = 1;
            } else {
                boolean bl;
                GameScreen.updateInput();
                bl = true;
                // Entry 47 needs at least one comic. Entry 331 needs achievedMask bit 1, entry 332
                // needs bit coinBase + 1, and entry 351 needs either of them.
                if ((GameScreen.menuItems[GameScreen.selectedIndex] & 268435455) == 47) {
                    if (GameScreen.countComics() == 0) {
                        bl = false;
                    }
                } else if ((GameScreen.menuItems[GameScreen.selectedIndex] & 268435455) == 331) {
                    if ((GameScreen.achievedMask >> 1 & 1) == 0) {
                        bl = false;
                    }
                } else if ((GameScreen.menuItems[GameScreen.selectedIndex] & 268435455) == 332) {
                    if ((GameScreen.achievedMask >> GameScreen.coinBase + 1 & 1) == 0) {
                        bl = false;
                    }
                } else if ((GameScreen.menuItems[GameScreen.selectedIndex] & 268435455) == 351) {
                    if ((GameScreen.achievedMask >> GameScreen.coinBase + 1 & 1) == 0 && (GameScreen.achievedMask >> 1 & 1) == 0) {
                        bl = false;
                    }
                }
                if (bl) {
                    GameScreen.setSoftKeys(2, 0, false);
                } else {
                    // The -1 message variant is shown while the highlighted entry cannot be
                    // entered.
                    GameScreen.setSoftKeys(2, -1, false);
                }
                n2 = GameUtil.getKeyPressed();
                if (n2 != 18 && n2 != 5 && n2 != 11) {
                    if (n2 == 19) {
                        GameScreen.playSound(12, false);
                        GameScreen.delayTimer = 4;
                        GameScreen.targetState = 6;
                        GameScreen.menuAnim.start(23, 1);
                    }
                } else {
                    GameScreen.playConfirmSound();
                    // Confirming a locked entry does nothing beyond the menu sound; each branch
                    // repeats its unlock test.
                    if ((GameScreen.menuItems[GameScreen.selectedIndex] & 268435455) == 334) {
                        bonusUnlocked = true;
                        currentLevel = levelIds[14];
                        GameScreen.stopMusic();
                        GameScreen.targetState = 14;
                        GameScreen.screenCode = 1;
                        GameScreen.setPendingState(4);
                    } else if ((GameScreen.menuItems[GameScreen.selectedIndex] & 268435455) == 46) {
                        GameScreen.delayTimer = 4;
                        GameScreen.targetState = 13;
                        GameScreen.menuAnim.start(23, 1);
                    } else if ((GameScreen.menuItems[GameScreen.selectedIndex] & 268435455) == 47) {
                        if (GameScreen.countComics() != 0) {
                            GameScreen.delayTimer = 4;
                            GameScreen.targetState = 21;
                            GameScreen.menuAnim.start(23, 1);
                        }
                    } else if ((GameScreen.menuItems[GameScreen.selectedIndex] & 268435455) == 331) {
                        if ((GameScreen.achievedMask >> 1 & 1) != 0) {
                            GameScreen.playConfirmSound();
                            currentLevel = levelIds[15];
                            GameScreen.stopMusic();
                            GameScreen.targetState = 14;
                            GameScreen.screenCode = 1;
                            GameScreen.menuAnim.start(23, 1);
                            GameScreen.setPendingState(4);
                        }
                    } else if ((GameScreen.menuItems[GameScreen.selectedIndex] & 268435455) == 332) {
                        if ((GameScreen.achievedMask >> GameScreen.coinBase + 1 & 1) != 0) {
                            GameScreen.playConfirmSound();
                            currentLevel = levelIds[16];
                            GameScreen.stopMusic();
                            GameScreen.targetState = 14;
                            GameScreen.screenCode = 1;
                            GameScreen.menuAnim.start(23, 1);
                            GameScreen.setPendingState(4);
                        }
                    } else if ((GameScreen.menuItems[GameScreen.selectedIndex] & 268435455) == 351) {
                        if ((GameScreen.achievedMask >> GameScreen.coinBase + 1 & 1) != 0 || (GameScreen.achievedMask >> 1 & 1) != 0) {
                            GameScreen.delayTimer = 4;
                            GameScreen.targetState = 25;
                            GameScreen.menuAnim.start(23, 1);
                        }
                    }
                }
            }
            updateDialog(true);
        }
        if (n != 2) return;
        if (!GameScreen.screenDirty && !GameUtil.forceRedraw) return;
        GameUtil.graphics.drawImage(GameScreen.images[0], 0, 0, 0);
        GameScreen.fillPattern(-1879048192);
        GameScreen.fillAreaPattern(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
        if (!GameScreen.busy) {
            drawMenuPanel(GameUtil.graphics, -2135944429, -1);
            GameScreen.sprites[2].drawString(GameUtil.graphics, GameUtil.getText(333), GameUtil.screenWidth >> 1, Metrics.TITLE_Y + 10, 3, true);
            drawMenuItems(GameUtil.graphics, 0, 78, 3);
            GameScreen.sprites[1].setPalette(0);
            n2 = 0;
            n = GameScreen.selectedIndex;
            // locked entries show the text three slots further on
            switch (n) {
                default: {
                    break;
                }
                case 5: {
                    if ((GameScreen.achievedMask >> 1 & 1) != 0 || (GameScreen.achievedMask >> GameScreen.coinBase + 1 & 1) != 0) break;
                    n2 = 3;
                    break;
                }
                case 4: {
                    if ((GameScreen.achievedMask >> GameScreen.coinBase + 1 & 1) != 0) break;
                    n2 = 3;
                    break;
                }
                case 3: {
                    if ((GameScreen.achievedMask >> 1 & 1) != 0) break;
                    n2 = 3;
                }
            }
            n2 = GameScreen.optionTextIds[GameScreen.selectedIndex + n2];
            String optionDesc = GameScreen.sprites[1].wrapText(GameUtil.getText(n2), GameUtil.screenWidth - 60);
            GameScreen.sprites[1].drawString(GameUtil.graphics, optionDesc, (GameUtil.screenWidth >> 1) + 3, 150, 3);
            GameUtil.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
        } else {
            GameScreen.drawDialogKeys(GameUtil.graphics);
        }
        GameScreen.screenDirty = false;
    }

    private void runOnOffScreen(int n) {
        if (n == 0) {
            initMenuAt(3, hintIds, 3, 2);
            GameScreen.setSoftKeys(2, 0, false);
        }
        if (n == 1) {
            GameScreen.updateInput();
            int menuKey = GameUtil.getKeyPressed();
            if (menuKey != 18 && menuKey != 5 && menuKey != 11) {
                if (menuKey == 19) {
                    GameScreen.playSound(12, false);
                    GameScreen.delayTimer = 4;
                    GameScreen.targetState = 11;
                    GameScreen.menuAnim.start(19, 1);
                }
            } else {
                if ((GameScreen.menuItems[GameScreen.selectedIndex] & 268435455) == 19) {
                    switch (modeIndex) {
                        default: {
                            break;
                        }
                        case 2: {
                            // modeIndex 1 edits music and persists it to save byte 1; modeIndex 2
                            // edits sound effects and persists them to save byte 3.
                            GameScreen.setVibrationFlag(true);
                            GameScreen.writeSaveByte(3, 1);
                            GameScreen.vibrateFor(300);
                            break;
                        }
                        case 1: {
                            GameScreen.setSoundFlag(true);
                            GameScreen.writeSaveByte(1, 1);
                        }
                    }
                } else if ((GameScreen.menuItems[GameScreen.selectedIndex] & 268435455) == 20) {
                    switch (modeIndex) {
                        default: {
                            break;
                        }
                        case 2: {
                            GameScreen.setVibrationFlag(false);
                            GameScreen.writeSaveByte(3, 0);
                            break;
                        }
                        case 1: {
                            // Music is stopped before its flag is cleared.
                            GameScreen.stopMusic();
                            GameScreen.setSoundFlag(false);
                            GameScreen.writeSaveByte(1, 0);
                        }
                    }
                }
                // Every confirm returns to menu 11, whichever entry was chosen.
                GameScreen.playConfirmSound();
                GameScreen.delayTimer = 4;
                GameScreen.targetState = 11;
                GameScreen.menuAnim.start(19, 1);
            }
            updateDialog(true);
        }
        if (n != 2) return;
        if (!GameScreen.screenDirty && !GameUtil.forceRedraw) return;
        this.drawGameFrame();
        GameUtil.graphics.setColor(0);
        // Black bands, 40 pixels high, at the top and bottom frame the panel.
        GameUtil.fillRect(0, 0, GameUtil.screenWidth, 40);
        GameUtil.fillRect(0, GameUtil.screenHeight - 40, GameUtil.screenWidth, 40);
        drawMenuPanel(GameUtil.graphics, -2135944429, -1);
        switch (modeIndex) {
            case 1: {
                GameScreen.sprites[2].drawString(GameUtil.graphics, GameUtil.getText(14), GameUtil.screenWidth >> 1, Metrics.TITLE_Y + 10, 3, true);
                break;
            }
            case 2: {
                GameScreen.sprites[2].drawString(GameUtil.graphics, GameUtil.getText(67), GameUtil.screenWidth >> 1, Metrics.TITLE_Y + 10, 3, true);
                break;
            }
        }
        this.drawStatsPanel();
        GameUtil.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
        GameScreen.screenDirty = false;
    }

    private void runAwardsScreen(int n) {
        if (n == 0) {
            initMenuAt(8, evenFrameIds, 6, 4);
            int setBits = 0;
            int bitIndex = 0;
            while (true) {
                // Counts the set bits of achievedMask below achievementCount. Java masks int shift
                // distances to five bits, so achievementCount above 32 would count bits twice.
                if (bitIndex >= achievementCount) {
                    countedItems = setBits;
                    new StringBuffer().append("Count: ").append(countedItems);
                    GameScreen.setSoftKeys(2, -1, false);
                    GameScreen.screenDirty = true;
                    break;
                }
                if ((GameScreen.achievedMask >> bitIndex & 1) == 1) {
                    ++setBits;
                }
                ++bitIndex;
            }
        }
        if (n == 3) {
            GameScreen.cinematicSlots[8] = GameScreen.selectedIndex;
        }
        if (n == 1) {
            GameScreen.updateInput();
            int key = GameUtil.getKeyPressed();
            // Confirm keys have no action here; only 19 leaves.
            if (key != 18 && key != 5 && key != 11) {
                if (key == 19) {
                    GameScreen.playSound(12, false);
                    GameScreen.delayTimer = 4;
                    GameScreen.targetState = 23;
                    GameScreen.menuAnim.start(26, 1);
                }
            }
            updateDialog(true);
        }
        if (n != 2) return;
        if (!GameScreen.screenDirty && !GameUtil.forceRedraw) return;
        GameUtil.graphics.drawImage(GameScreen.images[0], 0, 0, 0);
        GameScreen.fillPattern(-1879048192);
        GameScreen.fillAreaPattern(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
        if (!GameScreen.busy) {
            GameScreen.drawMenuPanelAt(Metrics.TALLY_CURSOR_X, Metrics.TALLY_CURSOR_Y);
            GameScreen.sprites[2].drawString(GameUtil.graphics, GameUtil.getText(46), GameUtil.screenWidth >> 1, Metrics.TITLE_Y + 10, 3, true);
            drawMenuItems(GameUtil.graphics, 0, 79, 3);
            GameScreen.sprites[1].setPalette(0);
            String tallyDesc = GameScreen.sprites[1].wrapText(GameUtil.getText(GameScreen.achievementDescIds[GameScreen.selectedIndex]), Metrics.TALLY_TEXT_WIDTH);
            GameScreen.sprites[1].drawString(GameUtil.graphics, tallyDesc, (GameUtil.screenWidth >> 1) + 3, 143, 3);
            // The bar is 5 pixels per item. achievementCount must be nonzero, because the percentage
            // divides by it. For example, 3 of 12 gives a 15-of-60 bar and "25%".
            GameScreen.drawBar(65, 172, GameScreen.achievementCount * 5, GameScreen.countedItems * 5, true);
            GameScreen.sprites[1].drawString(GameUtil.graphics, "" + GameScreen.countedItems * 100 / GameScreen.achievementCount + "%", 32, 176, 6, true);
            GameUtil.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
        }
        GameScreen.screenDirty = false;
    }

    private static void runAboutScreen(int n) {
        int n2;
        if (n == 0) {
            pageText = GameUtil.getText(122);
            pageText = GameScreen.formatString(pageText, new String[]{GameUtil.midlet.getAppProperty("MIDlet-Version"), GameUtil.getText(28)});
            GameScreen.setSoftKeys(2, -1, false);
            sprites[3].measure(pageText, null);
            // Line spacing is the font line height plus 4.
            pageWidth = sprites[3].getLineHeight() + 4;
            dialogText = pageText;
            linesPerPage = 9999;
            textLines = sprites[3].wrapLines(dialogText, GameUtil.screenWidth - 30);
            // The first element of the wrapLines result is used as the line count.
            lineTotal = textLines[0];
            // Scroll position in 8-bit fixed point, starting with the text just below the screen.
            loadProgress = GameUtil.screenHeight << 8;
            // fade masks for the top and bottom edges of the scrolling text
            n2 = GameUtil.screenWidth * 40;
            int[] topMask = new int[n2];
            int[] bottomMask = new int[n2];
            int rowStart = 0;
            n = 0;
            while (n < 40) {
                // Row n of the top mask has alpha 255 - n*255/40, and the bottom mask has the
                // complement. At row 20 that is 128 and 127, so the top fades out going down and
                // the bottom fades in.
                int bottomAlpha = n * 255 / 40;
                int topPixel = 255 - bottomAlpha << 24;
                int bottomPixel = bottomAlpha << 24;
                for (n2 = 0; n2 < GameUtil.screenWidth; ++n2) {
                    topMask[rowStart + n2] = topPixel;
                    bottomMask[rowStart + n2] = bottomPixel;
                }
                rowStart += GameUtil.screenWidth;
                ++n;
            }
            // The 40-row height must match the clip and draw rows used in the paint phase.
            backgroundImage = Image.createRGBImage(topMask, GameUtil.screenWidth, 40, true);
            fadeBottomImage = Image.createRGBImage(bottomMask, GameUtil.screenWidth, 40, true);
        }
        if (n == 3) {
            // The masks are dropped on leave and rebuilt on every enter.
            backgroundImage = null;
            fadeBottomImage = null;
        }
        if (n == 1) {
            int titleKey = GameUtil.getKeyPressed();
            int speed = Metrics.SCROLL_SPEED;
            if (titleKey == 19) {
                GameScreen.playSound(12, false);
                // Leaving while 11 or 5 is held sets victory.
                if (GameUtil.isKeyDown(11) || GameUtil.isKeyDown(5)) {
                    awaitingKeyRelease = true;
                }
                GameScreen.setPendingState(6);
            } else if (GameUtil.isKeyDown(11) || GameUtil.isKeyDown(5)) {
                // Holding 11 or 5 pauses, 14 or 2 scrolls four times faster, and 8 or 1 scrolls
                // backward.
                speed = 0;
            } else if (GameUtil.isKeyDown(14) || GameUtil.isKeyDown(2)) {
                speed <<= 2;
            } else if (GameUtil.isKeyDown(8) || GameUtil.isKeyDown(1)) {
                speed = -speed;
            }
            // speed * frameTime is scaled down by 1024 into the 8-bit fixed position.
            loadProgress -= speed * GameUtil.frameTime >> 10;
            // Once every line has passed above the top, the text restarts from below. Scrolling
            // backward stops at the bottom edge.
            if (loadProgress < -(pageWidth * lineTotal << 8)) {
                loadProgress = GameUtil.screenHeight << 8;
            } else if (loadProgress > GameUtil.screenHeight << 8) {
                loadProgress = GameUtil.screenHeight << 8;
            }
        }
        if (n != 2) return;
        GameUtil.graphics.setColor(0);
        GameUtil.fillRect(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
        // Scrolling text is clipped to the first 190 rows.
        GameUtil.setClip(0, 0, GameUtil.screenWidth, 190);
        GameScreen.sprites[3].drawText(GameUtil.graphics, dialogText, textLines, GameUtil.screenWidth >> 1, GameUtil.fromFixed(loadProgress), 0, linesPerPage, 17, -1);
        GameUtil.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
        GameUtil.setClip(0, 39, GameUtil.screenWidth, 40);
        GameUtil.graphics.drawImage(backgroundImage, 0, 39, 20);
        GameUtil.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
        GameUtil.graphics.drawImage(fadeBottomImage, 0, 152, 20);
        GameUtil.graphics.setColor(0);
        // Solid black is drawn above row 39 after the text, so the title sits on a plain band.
        GameUtil.fillRect(0, 0, GameUtil.screenWidth, 39);
        GameScreen.sprites[2].drawString(GameUtil.graphics, GameUtil.getText(41), GameUtil.screenWidth >> 1, 23, 3, true);
    }
    // -------------------------------------------------------------------------
    // Game screens: stat point allocation, the confirm
    // dialog, the comics list with its progress bar and the help
    // pages.
    //
    // Each screen takes a mode:
    //   0 = setup, 1 = input, 2 = drawing (3 = hides the stat panel)
    // -------------------------------------------------------------------------

    private void handleStatAllocation(int mode) {    // stat point allocation
        if (mode == 0) {
            setSoftKeys(-1, 1, true);
            dimPending = true;
            screenDirty = true;
            blinkTimer = 0;
            blinkPhase = true;
        }
        if (mode == 3) {
            pendingSkip = false;
        }
        if (mode == 1) {
            int key;
            // Keys 18, 5 and 11 leave the screen and save. Any other key does nothing while the
            // stats panel is hidden, and the early return also skips updateSlots.
            if ((key = getKeyPressed()) != 18 && key != 5 && key != 11) {
                if (!pendingSkip) {
                    return;
                }
                if (key != 8 && key != 1) {
                    if (key != 14 && key != 2) {
                        // Devolver un punto del stat seleccionado
                        if (isKeyDown(10) || isKeyDown(3)) {
                            switch (selectedStat) {
                                // A refund is allowed only above the value saved in posY, posZ or
                                // posW, so points confirmed by the last save can never be taken
                                // back. Each refund returns one point to statPoints, so a stat plus
                                // statPoints stays constant.
                                case 0:  if (attackStat > 0 && attackStat > savedAttack) { attackStat--;   statPoints++; } break;
                                case 1:  if (healthStat > 0 && healthStat > savedHealth) { healthStat--; statPoints++; } break;
                                case 2:  if (rageStat > 0 && rageStat > savedRage) { rageStat--; statPoints++; } break;
                                default: break;
                            }
                            screenDirty = true;
                        } else if (isKeyDown(12) || isKeyDown(4)) {
                            // Gastar punto en el stat seleccionado
                            if (statPoints > 0) {
                                switch (selectedStat) {
                                    case 0:
                                        if (attackStat < 300) {
                                            attackStat++;
                                            statPoints--;
                                            // Reaching 300 records the achievement only if its bit
                                            // in achievedMask is still clear. It then snapshots
                                            // and saves at once, so the maxed stat becomes the new
                                            // refund floor.
                                            if (attackStat == 300) {
                                                // Record the award (attack at its maximum)
                                                if ((achievedMask >> maxAttackAward & 1) == 0)
                                                    showAchievement(maxAttackAward, maxAttackAward, findFreeSlot());
                                                savedPoints = statPoints;
                                                savedAttack = attackStat;
                                                savedHealth = healthStat;
                                                savedRage = rageStat;
                                                saveGame();
                                            }
                                        }
                                        break;
                                    case 1:
                                        if (healthStat < 300) {
                                            healthStat++;
                                            statPoints--;
                                            if (healthStat == 300) {
                                                if ((achievedMask >> maxHealthAward & 1) == 0)
                                                    showAchievement(maxHealthAward, maxHealthAward, findFreeSlot());
                                                savedPoints = statPoints;
                                                savedAttack = attackStat;
                                                savedHealth = healthStat;
                                                savedRage = rageStat;
                                                saveGame();
                                            }
                                        }
                                        break;
                                    case 2:
                                        if (rageStat < 300) {
                                            rageStat++;
                                            statPoints--;
                                            if (rageStat == 300) {
                                                if ((achievedMask >> maxRageAward & 1) == 0)
                                                    showAchievement(maxRageAward, maxRageAward, findFreeSlot());
                                                savedPoints = statPoints;
                                                savedAttack = attackStat;
                                                savedHealth = healthStat;
                                                savedRage = rageStat;
                                                saveGame();
                                            }
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                            screenDirty = true;
                        }
                    } else {
                        selectedStat = (selectedStat + 1) % 3;
                        screenDirty = true;
                    }
                } else {
                    // Adding 2 modulo 3 steps the cursor back by one without going negative, for
                    // example 0 goes to 2.
                    selectedStat = (selectedStat + 2) % 3;
                    screenDirty = true;
                }
            } else {
                // Leave, keeping the points allocated
                if (Actor.timeUp) {
                    Actor.timeUp = false;
                    targetState = 14;
                    screenCode = 3;
                    setPendingState(22);
                } else {
                    screenCode = 3;
                    setPendingState(4);
                }
                savedPoints = statPoints;
                savedAttack = attackStat;
                savedHealth = healthStat;
                savedRage = rageStat;
                saveGame();
            }
            updateSlots();
        }
        if (mode == 2) {
            if (blinkPending) {
                blinkPending = false;
                drawGameFrame();
                dimPending = true;
            }
            if (dimPending) {
                // The overlay is painted once after init or after a blink repaint, not every
                // frame, so the darkening does not build up.
                fillPattern(0x50000000); // black at alpha 0x50
                fillAreaPattern(0, 0, screenWidth, screenHeight);
                dimPending = false;
            }

            // This is forced to true every frame. Each branch below clears it again, and only
            // paintSlots can leave it set.
            screenDirty = true;

            if (pendingSkip) {
                setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(0);
                fillRect(0, screenHeight - 30, screenWidth, 30);
                sprites[5].drawFrame(graphics, 122, screenWidth >> 1, screenHeight >> 1, 0, 0, 0);
            }
            String hiScoreMode = getText(300);
            // bobVisible is checked first, so string 302 wins even when isOriented is also set.
            if (Actor.bobVisible) hiScoreMode = getText(302);
            else if (Actor.isOriented) hiScoreMode = getText(301);
            if (pendingSkip) {
                sprites[6].drawFrame(graphics, 0, 125, 94, 0, 0, 0);
                // These entries of levelIds are levels 6, 10, 3 and 8. They show string 398 and
                // set effectPanel state 1. Level 12 (levelIds[10]) shows the same text but keeps
                // the panel's current state.
                if (currentLevel == levelIds[5] || currentLevel == levelIds[8] || currentLevel == levelIds[3] || currentLevel == levelIds[7]) {
                    effectPanel.animSet.setPalette(1);
                    drawLabel(2, 0, getText(398), screenWidth >> 1, TITLE_Y + 10, 17);
                    screenDirty = false;
                } else if (currentLevel == levelIds[10]) {
                    drawLabel(2, 0, getText(398), screenWidth >> 1, TITLE_Y + 10 + 5, 17);
                    screenDirty = false;
                } else {
                    if (!altPalette) {
                        effectPanel.animSet.setPalette(0);
                    } else {
                        effectPanel.animSet.setPalette(3);
                    }
                    drawLabel(2, 0, hiScoreMode, screenWidth >> 1, TITLE_Y + 10 + 5, 17);
                    screenDirty = false;
                }
                effectPanel.advance(frameTime);
                effectPanel.draw();
                // Stat bars and points available
                try {
                    drawLabel(1, 0, getText(52),                 33,  44, 6);
                    drawLabel(1, 0, "" + scaleRating(attackStat),   106,  44, 10);
                    drawLabel(1, 0, getText(53),                 33,  70, 6);
                    drawLabel(1, 0, "" + scaleRating(healthStat), 106,  70, 10);
                    drawLabel(1, 0, getText(54),                 33,  95, 6);
                    drawLabel(1, 0, "" + scaleRating(rageStat), 106,  95, 10);
                } catch (Exception ignored) {}
                // The fill width is value*58/100. For example, a stat of 50 gives 29 px.
                drawBar(33,  49, 58,  attackStat * 58 / 100, true);
                drawBar(33,  75, 58, healthStat * 58 / 100, true);
                drawBar(33, 100, 58, rageStat   * 58 / 100, true);
                sprites[11].drawFrame(graphics, 14, screenWidth - 30, 70, 33, 0, 0);
                sprites[1].drawString(graphics, statPoints + "", screenWidth - 30, 78, 17, true);
                String statName = sprites[1].wrapText(getText(348 + selectedStat), statNameWidth);
                sprites[1].drawString(graphics, statName, screenWidth >> 1, 148, 3);
                // The cursor rows are 51, 77 and 103, each 2 px below the bar of the stat it
                // marks.
                int barY = 51 + 26 * selectedStat;
                // Bit 0x200 of the clock flips every 512 ms, which alternates the two cursor
                // frames.
                if ((System.currentTimeMillis() & 0x200L) != 0L) // blinking cursor
                    sprites[5].drawFrame(graphics, 132, 28, barY, 0, 0, 0);
                else
                    sprites[5].drawFrame(graphics, 133, 28, barY, 0, 0, 0);
                if (paintSlots(graphics))
                    screenDirty = true;
            } else {
                drawLabel(2, 0, hiScoreMode, screenWidth >> 1, TITLE_Y + 10 + 5, 17);
                screenDirty = false;
            }

            // Bit 0x100 flips every 256 ms, so these hints blink twice as fast as the cursor.
            if ((System.currentTimeMillis() & 0x100L) != 0L && pendingSkip) {
                drawLabel(3, 0, getText(24), (screenWidth >> 1) - 32, 115, 3);
                drawLabel(3, 0, getText(29), (screenWidth >> 1) + 20, 115, 3);
            }
            // Text blinking every 500 ms while the panel is hidden
            if (!pendingSkip && blinkTimer <= 0) {
                blinkPhase = !blinkPhase;
                blinkTimer = 500;
                if (blinkPhase) {
                    drawLabel(2, 0, getText(24), screenWidth >> 1, 142, 3);
                    drawLabel(2, 0, getText(29), screenWidth >> 1, 161, 3);
                    return;
                }
                // On the off phase nothing is drawn here. The flag makes the next frame repaint
                // the background with drawGameFrame and darken it again, which erases the blinking
                // text.
                blinkPending = true;
                return;
            }
            blinkTimer -= frameTime;
        }
    }

    // -------------------------------------------------------------------------
    // Confirm dialog
    // -------------------------------------------------------------------------
    private void handleConfirmDialog(int mode) {
        if (mode == 0) {
            setSoftKeys(7, 6, false);
            screenDirty = true;
            dimPending = true;
            blinkTimer = 0;
            blinkPhase = true;
            // This is written and saved as soon as the dialog opens, before the player answers, so
            // leaving with the back keys keeps the change.
            saveData[36] = 3;
            Actor.lives = 3;
            saveGame();
        }

        if (mode == 1) {
            int key;
            if ((key = getKeyPressed()) != 18 && key != 5 && key != 11) {
                // Key 19 resets cinematicSlots[0] to 0 before switching to screen 2 with menu 6. Other
                // keys leave the dialog open.
                if (key == 19) {
                    menuAnim.start(10, 1);
                    cinematicSlots[0] = 0;
                    screenCode = 2;
                    targetState = 6;
                    setPendingState(4);
                }
            } else {
                screenCode = 3;
                setPendingState(4);
            }
        }

        if (mode == 2) {
            if (blinkPending) {
                blinkPending = false;
                drawGameFrame();
                dimPending = true;
                screenDirty = true;
            }
            if (dimPending) {
                fillPattern(0x50000000); // black at alpha 0x50
                fillAreaPattern(0, 0, screenWidth, screenHeight);
                dimPending = false;
            }
            // Mensaje de pregunta centrado
            if (screenDirty) {
                drawLabel(2, 0, getText(30), screenWidth >> 1, 147, 3);
                screenDirty = false;
            }
            // Texto superior parpadea cada 500 ms
            if (blinkTimer <= 0) {
                blinkPhase = !blinkPhase;
                blinkTimer = 500;
                if (blinkPhase) {
                    drawLabel(2, 0, getText(26), screenWidth >> 1, 55, 3);
                    return;
                }
                blinkPending = true;
                return;
            }
            blinkTimer -= frameTime;
        }
    }

    // -------------------------------------------------------------------------
    private void runComicsScreen(int mode) {
        // Comics list with the entry's text and a progress bar.
        if (mode == 0) {
            // Hides the entries not unlocked (bit in unlockMask) and selects the first unlocked one
            initMenuAt(7, flagIcons, 4, 5);
            boolean isFirstUnlocked = true;
            for (int i = 0; i < flagIcons.length; i++) {
                // Bit i of unlockMask unlocks flagIcons[i]. The first set bit becomes the
                // selection, and its index is also kept in cinematicSlots[7].
                if ((unlockMask & 1 << i) == 0) {
                    removeMenuItem(flagIcons[i], false);
                } else if (isFirstUnlocked) {
                    isFirstUnlocked = false;
                    selectedIndex = i;

                    cinematicSlots[7] = selectedIndex;
                    // This scrolls so the selection is the last visible row. For example, index 9
                    // with 4 rows per page gives scrollOffset 6; on the first page, no scroll.
                    if (selectedIndex > menuVisibleRows - 1)
                        scrollOffset = selectedIndex - (menuVisibleRows - 1);
                    else scrollOffset = 0;
                }
            }
            countComics();
            setSoftKeys(2, -1, false);
            screenDirty = true;
        }
        if (mode == 1) {
            updateInput();
            // Confirming plays the sound, sets delayTimer, sets the target menu to 23 and starts
            // sequence 29. updateDialog still runs afterwards on the same frame.
            if (getKeyPressed() == 19) {
                playSound(12, false);
                delayTimer = 4;
                targetState = 23;
                menuAnim.start(29, 1);
            }
            updateDialog(true);
        }
        // This redraws only when content changed or the frame is marked dirty, so the darkened
        // background is not stacked every frame.
        if (mode == 2 && (screenDirty || forceRedraw)) {
            graphics.drawImage(images[0], 0, 0, 0);
            fillPattern(0x90000000);
            fillAreaPattern(0, 0, screenWidth, screenHeight);
            if (!busy) {
                drawMenuPanelAt(screenWidth >> 1, comicCursorY);
                sprites[2].drawString(graphics, getText(47), screenWidth >> 1, TITLE_Y + 10 - 4, 3, true);
                drawMenuItems(graphics, 0, 57, 3);
                sprites[1].setPalette(0);
                String text = sprites[1].wrapText(getText(comicDescIds[selectedIndex]), menuTextWidth);
                sprites[1].drawString(graphics, text, screenWidth >> 1, 120, 3);
                // 28 steps of 5 px fill the 140 px bar. The percentage uses integer division, so
                // 14 gives 50% and 27 gives 96%.
                drawBar(50, 163, 140, comicCount * 5, true);
                text = 100 * comicCount / 28 + "%";
                sprites[1].drawString(graphics, text, 23, 167, 6, true);
                setClip(0, 0, screenWidth, screenHeight);
            }
            screenDirty = false;
        }
    }

    // -------------------------------------------------------------------------
    // Help: 12 pages, left/right turns the page
    private void runHelpScreen(int mode) {
        if (mode == 0) {
            actionIndex = 0;
            setSoftKeys(2, -1, false);
            screenDirty = true;
            helpPage = 0;

            listPanel.start(44, -1);
            // posiciona el panel lateral al centro
            listPanel.posX = (screenWidth >> 1) + 2;
            listPanel.posY = 47;
        }
        if (mode == 1) {
            updateInput();
            int key;
            if ((key = getKeyPressed()) != 18 && key != 5 && key != 11) {
                if (key == 19) {
                    // The exit target follows the background mode: 6 with the image background, 10
                    // with the black one.
                    if (ghostMode)
                        targetState = 6;
                    else
                        targetState = 10;
                    delayTimer = 4;
                    playSound(12, false);
                    menuAnim.start(10, 1);
                } else if (key != 3 && key != 10) {
                    if (key == 4 || key == 12) {
                        screenDirty = true;
                        helpPage = (helpPage + 1) % 12;
                        playSound(6, false);
                    }
                } else {
                    screenDirty = true;
                    // Adding 11 modulo 12 steps back one item and wraps 0 to 11 without going
                    // negative.
                    helpPage = (helpPage + 11) % 12;
                    playSound(6, false);
                }
            }
            updateDialog(true);
        }
        if (mode == 2 && (screenDirty || forceRedraw)) {
            if (ghostMode) {
                graphics.drawImage(images[0], 0, 0, 0);
                fillPattern(0x90000000);
                fillAreaPattern(0, 0, screenWidth, screenHeight);
            } else {
                graphics.setColor(0);
                fillRect(0, 0, screenWidth, screenHeight);
            }
            if (!busy) {
                drawMenuPanelAt(screenWidth >> 1, screenHeight >> 1);

                // Text is drawn only once menuAnim is in sequence 9, or in sequence 8 past its
                // first frame. Until then only the background is shown.
                if (menuAnim.sequence == 9 || (menuAnim.sequence == 8 && menuAnim.frame > 0)) {
                    sprites[2].drawString(graphics, getText(39), screenWidth >> 1, TITLE_Y + 10 + 40, 3, true);
                    // Each comic uses a pair of strings: a title at 355+2i and a body at 356+2i.
                    // For example, item 11 uses 377 and 378.
                    sprites[1].drawString(graphics, getText(355 + (helpPage << 1)), (screenWidth >> 1) + 3, 64, 3);
                    sprites[1].setPalette(0);
                    String text = sprites[1].wrapText(getText(356 + (helpPage << 1)), cineTextWidth);
                    sprites[1].drawString(graphics, text, cineTextX, 89, 17);
                    switch (helpPage) {
                        case 6:
                            sprites[11].drawFrame(graphics, 14, (screenWidth >> 1), 79, 17, 0, 0);
                            break;
                        case 7:
                            sprites[11].drawFrame(graphics, 25, (screenWidth >> 1) - 20, 79, 17, 0, 0);
                            sprites[11].drawFrame(graphics, 0, (screenWidth >> 1), 79, 17, 0, 0);
                            sprites[11].drawFrame(graphics, 10, (screenWidth >> 1) + 23, 79, 17, 0, 0);
                            break;
                        case 8:
                            sprites[11].drawFrame(graphics, 6, (screenWidth >> 1), 79, 17, 0, 0);
                            break;
                        case 9:
                            sprites[11].drawFrame(graphics, 22, (screenWidth >> 1), 79, 17, 0, 0);
                            break;
                        default:
                            break;
                    }
                    text = (helpPage + 1) + "/" + 12;
                    sprites[1].drawString(graphics, text, 154, 188, 40, true);
                    listPanel.advance(frameTime);
                    listPanel.draw();
                }
                setClip(0, 0, screenWidth, screenHeight);
            }
            screenDirty = false;
        }
    }
    /*
     * The game screen class: shows the game's interface, menus, play and levels.
     */

    private static void runResultStage(int stage) {
        if (stage == 0) {
            setSoftKeys(31, 9, false);
            screenDirty = true;
            clearSlots();
            dimPending = true;
            // The token challenge keeps its best count, as the time challenge keeps bestTime.
            if (currentLevel == levelIds[16] && Actor.coinCount > bestTokens) {
                bestTokens = Actor.coinCount;
                saveGame();
            }
        }

        if (stage == 1) {
            int key;
            if ((key = getKeyPressed()) == 18) {
                screenCode = 3;
                setPendingState(4);
            } else if (key == 19) {
                screenCode = 2;
                targetState = 6;
                setPendingState(4);
            }
        }

        if (stage == 2) {
            // dimPending is set in stage 0, so the pattern fill runs once per visit, not every
            // frame.
            if (dimPending) {
                fillPattern(1342177280);
                fillAreaPattern(0, 0, screenWidth, screenHeight);
                dimPending = false;
            }

            screenDirty = true;
            if (true != false) {
                graphics.setColor(0);
                fillRect(0, 0, screenWidth, screenHeight);
                screenDirty = false;
                String title;
                if (currentLevel == levelIds[16]) {
                    title = getText(332);
                } else {
                    title = getText(331);
                }

                sprites[5].drawFrame(graphics, 5, screenWidth >> 1, screenHeight >> 1, 0, 0, 0);
                drawLabel(2, 0, title, Metrics.labelX, 80, 17);
                int starX = starsCenterX - 50;
                int starCount = 0;
                int result;
                if (currentLevel == levelIds[16]) {
                    result = Actor.coinCount;
                } else {
                    result = Actor.elapsedMs;
                }

                // Five stars 25 pixels apart span 100 pixels from the first.
                for (int index = 0; index < 5; ++index) {
                    int frame;
                    // levelIds[16] is scored by Actor.coinCount against row 0. levelIds[15] is
                    // scored by whole seconds against row 1, where taking longer than a threshold
                    // loses that star. Any other level with no lives left lights none.
                    if (currentLevel == levelIds[16] && result < scoreThresholds[0][index]) {
                        frame = 31;
                    } else if (currentLevel == levelIds[15] && result / 1000 > scoreThresholds[1][index] || currentLevel != levelIds[16] && playerEntity.lives <= 0) {
                        frame = 31;
                    } else {
                        ++starCount;
                        frame = 6;
                    }

                    sprites[11].drawFrame(graphics, frame, starX, 98, 33, 0, 0);
                    starX += 25;
                }

                if (currentLevel == levelIds[16]) {
                    timeText = "" + bestTokens;
                    sprites[1].drawString(graphics, getText(335) + " " + timeText, 50, 105, 20, true);
                    sprites[1].drawString(graphics, getText(336) + " " + result, 50, 118, 20, true);
                } else {
                    // result is in milliseconds and shown as m:ss; 125000 gives 125 s, shown as
                    // "2:05".
                    int totalSeconds = result / 1000;
                    int seconds = totalSeconds % 60;
                    int minutes = totalSeconds / 60;
                    String prefix = "" + minutes + ":";
                    String resultText;
                    if (seconds < 10) {
                        resultText = prefix + "0" + seconds;
                    } else {
                        resultText = prefix + seconds;
                    }

                    int bestSeconds = bestTime / 1000;
                    int bestSec = bestSeconds % 60;
                    int bestMin = bestSeconds / 60;
                    timeText = "" + bestMin + ":";
                    if (bestSec < 10) {
                        timeText = timeText + "0" + bestSec;
                    } else {
                        timeText = timeText + bestSec;
                    }

                    if (playerEntity.lives <= 0) {
                        sprites[1].drawString(graphics, getText(339), screenWidth >> 1, 118, 17, true);
                    } else {
                        sprites[1].drawString(graphics, getText(337) + " " + timeText, 50, 105, 20, true);
                        sprites[1].drawString(graphics, getText(338) + " " + resultText, 50, 118, 20, true);
                    }
                }

                if (playerEntity.lives > 0 || currentLevel == levelIds[16]) {
                    // starCount runs 0 to 5, so one of six consecutive strings from 342 is shown.
                    sprites[1].drawString(graphics, getText(starCount + 342), screenWidth >> 1, 127, 17, true);
                }

                if (paintSlots(graphics)) {
                    screenDirty = true;
                }
            }
        }

    }

    private static void runRecordsScreen(int mode) {
        if (mode == 0) {
            actionIndex = 0;
            setSoftKeys(2, -1, true);
            screenDirty = true;
        }
        if (mode == 1) {
            int key;
            if ((key = getKeyPressed()) == 19) {
                playSound(12, false);
                delayTimer = 4;
                targetState = 23;
                menuAnim.start(10, 1);
            }
            updateDialog(true);
        }
        if (mode == 2) {
            if (!screenDirty && !forceRedraw) {
                return;
            }
            graphics.setColor(0);
            fillRect(0, 0, screenWidth, screenHeight);
            drawSoftKeys(graphics);
            screenDirty = false;
            sprites[5].drawFrame(graphics, 13, screenWidth >> 1, screenHeight >> 1, 0, 0, 0);
            sprites[2].drawString(graphics, getText(351), screenWidth >> 1, TITLE_Y + 10 - 2, 3, true);
            sprites[2].drawString(graphics, getText(331), screenWidth >> 1, TITLE_Y + 10 + 42 - 2, 3, true);
            int px = (screenWidth >> 1) - 50;
            int time = bestTime;

            for (int index = 0; index < 5; index++) {
                int tick;
                // A best time of 0 lights no stars, although 0 seconds would pass every threshold.
                if (time / 1000 <= scoreThresholds[1][index] && time != 0) {
                    tick = 6;
                } else {
                    tick = 31;
                }

                sprites[11].drawFrame(graphics, tick, px, 71, 33, 0, 0);
                px += 25;
            }

            int cx = (screenWidth >> 1) - 50;
            int totalSeconds = time / 1000;
            int seconds = totalSeconds % 60;
            int minutes = totalSeconds / 60;
            String text = "" + minutes + ":";
            String clockText;
            if (seconds < 10) {
                clockText = text + "0" + seconds;
            } else {
                clockText = text + seconds;
            }

            drawLabel(1, 0, getText(337) + " " + clockText, screenWidth >> 1, 79, 17);
            sprites[2].drawString(graphics, getText(332), screenWidth >> 1, 121, 3, true);
            int score = bestTokens;

            for (int index = 0; index < 5; ++index) {
                int tick;
                // A star is lit for each threshold the score reaches; equal counts as reached.
                if (score < scoreThresholds[0][index]) {
                    tick = 31;
                } else {
                    tick = 6;
                }

                sprites[11].drawFrame(graphics, tick, cx, 138, 33, 0, 0);
                cx += 25;
            }

            timeText = "" + score;
            drawLabel(1, 0, getText(335) + " " + timeText, screenWidth >> 1, 144, 17);
        }

    }

    private void runPaletteScreen(int mode) {
        if (mode == 0) {
            initMenuAt(10, paletteMenuIds, 2, 0);
            setSoftKeys(2, 0, false);
            dirtyTicks = 1;
            screenDirty = true;
            // Item 386 is offered only when bit allComicsAward of achievedMask is set.
            if ((achievedMask >> allComicsAward & 1) == 0) {
                removeMenuItem(386, false);
            }
        }

        if (mode == 3) {
            // Keeps the cursor position in cinematicSlots[2].
            cinematicSlots[2] = selectedIndex;
        }

        if (mode == 1) {
            updateInput();
            int key;
            if ((key = getKeyPressed()) == 18 || key == 5 || key == 11) {
                // The low 28 bits hold the item's string id; the top four bits are masked off
                // before comparing. Only item 385 clears altPalette.
                if ((menuItems[selectedIndex] & 0xfffffff) == 385) {
                    altPalette = false;
                } else {
                    altPalette = true;
                }

                // The game is saved before the exit sound and animation start.
                saveGame();
                playSound(12, false);
                delayTimer = 4;
                targetState = 8;
                menuAnim.start(10, 1);
            } else if (key == 19 && hasRetry) {
                playSound(12, false);
                delayTimer = 4;
                targetState = 8;
                menuAnim.start(10, 1);
            }

            updateDialog(true);
        }

        if (mode == 2 && (screenDirty || forceRedraw)) {
            graphics.drawImage(images[0], 0, 0, 0);
            fillPattern(-1879048192);
            fillAreaPattern(0, 0, screenWidth, screenHeight);
            if (busy || bannerShown) {
                drawDialogKeys(graphics);
            } else {
                drawMenuPanel(graphics, -2135944429, -1);
                sprites[2].drawString(graphics, getText(384), screenWidth >> 1, TITLE_Y + 10, 3, true);
                // Menu items are drawn only while menuAnim plays sequence 9.
                if (menuAnim.sequence == 9) {
                    drawMenuItems(graphics, 0, MENU_Y + (MENU_HEIGHT >> 1), 3);
                }

                restoreClip(0, 0, screenWidth, screenHeight);
            }

            screenDirty = false;
        }

    }

    private static void runPromoScreen(int mode) {
        if (mode == 0) {
            setSoftKeys(-1, -1, false);
            Input.showPrompt(getText(0x16), 0);
        }
        if (mode == 1) {
            int key;
            int type;
            // Each direction or confirm key has two codes, and both map to the same Input type.
            // Unlisted keys send type 0.
            switch (key = getKeyPressed()) {
                case 1:
                case 8:
                    type = 21;
                    break;
                case 2:
                case 14:
                    type = 22;
                    break;
                case 3:
                case 10:
                    type = 23;
                    break;
                case 4:
                case 12:
                    type = 24;
                    break;
                case 5:
                case 11:
                case 18:
                    type = 25;
                    break;
                case 19:
                    type = 26;
                    playSound(0, true);
                    break;
                default:
                    type = 0;
            }

            boolean done = Input.handleKey(type);
            if (done) {
                targetState = 6;
                setPendingState(6);
                menuAnim.start(8, 1);
            }
        }

        if (mode == 2) {
            Input.draw(graphics);
        }

        if (mode == 4) {
            Input.setEnabled(false);
        }

        if (mode == 5) {
            Input.setEnabled(true);
        }

    }

    GameScreen(Object callback, Object args) {
        super(callback, args);
        // Digit keys 2, 4, 6, 8 and 5 (MIDP codes 50 to 56) get codes 8, 10, 12, 14 and 11. The
        // menus treat these the same as 1, 3, 4, 2 and 5.
        setKeyMap(false, 50, 8);
        setKeyMap(false, 52, 10);
        setKeyMap(false, 54, 12);
        setKeyMap(false, 56, 14);
        setKeyMap(false, 53, 11);
        prevState = -1;
        pendingState = -1;
        stateChangePending = false;
        // stateEntryDue starts true, so the first update runs the entry step of state 1.
        stateEntryDue = true;
        frameCount = 0;
        stateMillis = 0;
        currentState = 1;
    }

    final void update() {
        // Tracks 1 to 4 are stopped 11000 ms after they started.
        if (SoundPlayer.trackIndex > 0 && SoundPlayer.trackIndex <= 4 && System.currentTimeMillis() - SoundPlayer.lastPlayTime > 11000L) {
            SoundPlayer.stop();
        }

        // Entering a state clears frameCount and stateMillis, so both count from the first frame
        // of the current state.
        if (stateEntryDue) {
            stateEntryDue = false;
            frameCount = 0;
            stateMillis = 0;
            runState(0);
        }

        if (busy) {
            int key = getKeyPressed();
            if (menuMode == 1 && (key == 2 || key == 14 || key == 1 || key == 8)) {
                // Adding one modulo 2 flips the cursor between the two options, whichever
                // direction key was pressed.
                commandResult = (commandResult + 1) % 2;
                screenDirty = true;
            }

            if (key == 18 || key == 5 || key == 11) {
                delayTimer = 3;
                bannerShown = true;
                playConfirmSound();
                switch (menuMode) {
                    case 0:
                        menuAnim.start(7, 1);
                        break;
                    case 1:
                        menuAnim.start(4, 1);
                        break;
                    default:
                        break;
                }
            }

            // Key 19 picks a third result, 2, and only while canSelectAlt holds.
            if (menuMode == 1 && canSelectAlt && key == 19) {
                playSound(12, false);
                bannerShown = true;
                delayTimer = 3;
                commandResult = 2;
                switch (menuMode) {
                    case 0:
                        menuAnim.start(7, 1);
                        break;
                    case 1:
                        menuAnim.start(4, 1);
                        break;
                    default:
                        break;
                }
            }

            updateDialog(true);
            // A forced redraw puts the cursor back to savedCursor.
            if (forceRedraw) {
                commandResult = savedCursor;
            }

            if (screenDirty || forceRedraw) {
                runState(2);
                screenDirty = false;
                if (busy) {
                    Graphics g = graphics;
                    restoreClip(0, 0, screenWidth, screenHeight);
                    int baseLine = dialogCenterY;
                    int boxHeight = panelHeight + 24;
                    menuAnim.draw();
                    if (menuMode == 0) {
                        sprites[2].drawString(g, pageText, screenWidth >> 1, baseLine, 3);
                    } else if (menuMode == 1 && (menuAnim.sequence == 3 || menuAnim.sequence == 2 && menuAnim.frame > 3)) {
                        boxHeight += 58;
                        // With panelHeight 40: boxHeight is 64 + 58 = 122, so top is baseLine - 61
                        // + 10 + 20 = baseLine - 31.
                        int top = baseLine - (boxHeight >> 1) + 12 - 2 + (panelHeight >> 1);
                        sprites[2].setPalette(0);
                        sprites[2].drawString(g, pageText, screenWidth >> 1, top + 15 + 9, 3);
                        int optionY = top + ((panelHeight >> 1) + 16 + 13);
                        sprites[2].measure(getText(6), null);
                        int fontHeight = AnimationSet.lastHeight;
                        graphics.setColor(7721215);
                        // highlight bar moves down one line when the first option is chosen
                        int highlightY = optionY + 8 - 2 - fontHeight + (commandResult == 0 ? 13 : 0);
                        fillRect(26, highlightY, 126, fontHeight + 1);
                        fillRect(26, highlightY, 126, fontHeight + 2);
                        sprites[5].drawFrame(graphics, 72, 25, highlightY, 0, 0, 0);
                        cursorAnim.posX = 152;
                        cursorAnim.posY = highlightY;
                        cursorAnim.advance(frameTime);
                        cursorAnim.draw();
                        sprites[2].setPalette(0);
                        sprites[2].drawString(g, getText(6), Metrics.dialogOptionX, optionY + 5, 3, true);
                        optionY += 13;
                        sprites[2].setPalette(0);
                        sprites[2].drawString(g, getText(7), Metrics.dialogOptionX, optionY + 5, 3, true);
                    }

                    drawDialogKeys(graphics);
                }
            }

            // If the dialog closed during this frame, the state underneath gets its input step in
            // the same frame.
            if (!busy) {
                refresh();
                runState(1);
            }
        } else {
            runState(1);
            // The state is drawn only if its input step did not open the dialog.
            if (!busy) {
                runState(2);
                drawSoftKeys(graphics);
            }
        }

        // The exit step (3) runs while currentState still holds the old state; the next update
        // then runs step 0 for the new state, because stateEntryDue is set here.
        if (stateChangePending) {
            runState(3);
            stateChangePending = false;
            stateEntryDue = true;
            prevState = currentState;
            currentState = pendingState;
            pendingState = -1;
        }

        ++frameCount;
        stateMillis += frameTime;
    }

    private static void updateBonusTimer() {
        // Nothing counts down once the player has no lives left.
        if (playerEntity.lives <= 0) {
            return;
        }

        // frameTime is subtracted every frame; on expiry the sprites are reset and the timer
        // reloads from bonusInterval, so no marker is spawned that frame.
        if ((bonusTimer -= frameTime) <= 0) {
            Actor.clearLayers();
            bonusTimer = bonusInterval;
            return;
        }

        // In the last 1300 ms before expiry, a marker is spawned over the player each time
        // Actor.slowdown is not positive.
        if (bonusTimer <= 1300 && Actor.slowdown <= 0) {
            runCommand(123, 1300, -1, -1, -1);
            AnimationSet animationSet = null;
            // Takes the animation data of the first kind-25 sprite in list 1; if none exists, or
            // it has no animator, the marker is built with a null set.
            Actor current = Actor.actorLists[1];

            while (current != null) {
                if (current.type != 25) {
                    current = current.next;
                    continue;
                }
                if (current.sprite != null) {
                    animationSet = current.sprite.animSet;
                }
                break;
            }

            Actor marker = new Actor();
            marker.posX = playerEntity.posX;
            marker.posY = playerEntity.posY - playerEntity.height;
            marker.height = playerEntity.height;
            marker.sprite = new TileAnimator(animationSet, 0, 0);
            marker.sprite.start(33, -1);
            marker.updateScreenPos();
            marker.state = 0;
            marker.type = -7;
            marker.child = new Actor();
            // The child sits twice the screen height above the marker, scaled by 256 like the
            // other position shifts; with screenHeight 208 that is 106496 units.
            marker.child.posY = marker.posY - ((screenHeight << 1) << 8);
            marker.child.posX = marker.posX;
            marker.child.updateScreenPos();
            marker.child.type = -9;
            Actor.insert(marker, 1);
        }

    }

    public static boolean isTimeAttack() {
        if (currentLevel == levelIds[9]) {
            return true;
        }
        return false;
    }

    public static boolean isTimeAttackActive() {
        if (!cameraLocked) {
            return false;
        }
        // Unlike isTimeAttack, this also requires cameraLocked.
        if (currentLevel == levelIds[9]) {
            return true;
        }
        return false;
    }

    /**
     * Boot step (state 1), before any pack is open: the off-screen picture starts black.
     */
    private static void initGraphics() {
        GameUtil.graphics.setColor(0);
        GameUtil.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * Boot step (state 1): the save is read (state 2 opens the language pack by saveData[0] at
     * once), and the achievement pop-up slots start free (slotState -1), as paintSlots expects.
     */
    private static void initData() {
        loadGame();
        clearSlots();
    }

    /**
     * Boot step (state 2) once the fonts are in: every menu opens with its cursor on the first
     * entry.
     */
    private static void prepareMenus() {
        for (int i = 0; i < cinematicSlots.length; i++) {
            cinematicSlots[i] = 0;
        }
        selectedIndex = 0;
        scrollOffset = 0;
    }

    /**
     * Play step of every frame after the actors: particles and the achievement pop-ups.
     */
    private static void updateEffects() {
        ParticleSystem.updateParticles();
        updateSlots();
    }

    /**
     * Ends the locked part of a cinematic: the skip key stops working and the game phase moves to
     * the ending (3), which hands control back to the player.
     */
    private static void resumeGameplay() {
        cinematicSkippable = false;
        setMode(3);
    }

    /**
     * A dialog closed during this frame: the key that closed it is used up, and the state under
     * it repaints.
     */
    private static void refresh() {
        GameUtil.clearKeys();
        screenDirty = true;
    }
}
