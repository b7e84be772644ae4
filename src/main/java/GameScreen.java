import javax.microedition.lcdui.Image;

public final class GameScreen extends GameUtil implements GameLayout, ScreenSize, Metrics {

    private static int prevState;
    public static int currentState;
    private static int pendingState;
    private static boolean musicOn;
    private static boolean dirtyFlag;
    public static int frameCount;
    private static int elapsedTime2;
    private static int loadPhase;
    private static int loadProgress;
    private static int loadStepCount;
    public static int screenCode;
    public static int lastMenuId;
    private static boolean cinematicFlagSet;
    private static boolean loadDone;
    private static boolean loadActive;
    private static boolean pendingRedraw;
    private static String statusText = "";
    private static int messageTop = -1;
    private static int messageBottom = -1;
    private static boolean hudVisible = false;
    private static int[] cinematicSlots = new int[11];
    private static int[] menuItems = new int[30];
    private static int actionIndex;
    private static int selectedIndex;
    private static int scrollOffset;
    private static int itemCount;
    private static int menuVisibleRows;
    private static int delayTimer;
    private static int modeIndex;
    private static int bubbleExtra = 0;
    private static int scrollAnimOffset = 0;
    private static int[] defaultMenu = { 77, 33, 45, 333, 49, 38, 39, 41, 43 };
    public static final int[] levelIds = { 0, 2, 1, 3, 7, 6, 9, 8, 10, 11, 12, 13, 14, 15, 16, 17, 18 };
    /**
     * Each entry is 130 plus the levelIds entry at the same index, so 7 maps to 137. Both tables
     * must keep the same length and order.
     */
    private static int[] menuItemIds = { 130, 132, 131, 133, 137, 136, 139, 138, 140, 141, 142, 143, 144, 145, 146, 147, 148 };
    /**
     * '\037' is an octal char literal and is stored here as the int 31.
     */
    private static int[] alternateMenu =  { 78, 38, 39, '\037', 43 };
    private static int[] buffer2;
    private static int[] hintIds = { 19, 20 };
    private static int[] musicTrackIds = { 14, 67, 66 };
    private static int[] evenFrameIds = { 184, 186, 188, 190, 192, 194, 196, 198, 200, 204, 206, 210, 212, 214 };
    /**
     * Each entry is one more than the evenFrameIds entry at the same index. Both hold fourteen ids
     * with matching gaps, so 202/203 and 208/209 are absent from the pairs.
     */
    private static int[] oddFrameIds = { 185, 187, 189, 191, 193, 195, 197, 199, 201, 205, 207, 211, 213, 215 };
    /**
     * These are nine consecutive ids from 387 to 395; buffer2 in the static block holds the two
     * ids just below, 385 and 386.
     */
    private static int[] optionTextIds = { 387, 388, 389, 390, 391, 392, 393, 394, 395 };
    private static int[] helpIds = { 334, 46, 47, 331, 332, 351 };
    public static final int[] flagIcons = { 218, 219, 220, 221, 222, 223, 224, 225, 226, 227, 228, 229,
        230, 231, 232, 233, 234, 235, 236, 237,
        238, 239, 240, 241, 242, 243, 244, 245 };
    /**
     * Each entry is the flagIcons entry at the same index plus 28. Both tables hold 28 ids and
     * together form one unbroken range from 218 to 273.
     */
    private static int[] keySeqB = { 246, 247, 248, 249, 250, 251, 252, 253, 254, 255, 256, 257, 258, 259, 260, 261,
        262, 263, 264, 265, 266, 267, 268, 269, 270, 271, 272, 273 };
    private static int[] keySeqC  = { 0 };

    private static boolean busy = false;
    private static boolean bannerShown = false;
    private static int menuMode;

    private static int commandId;
    private static String currentText;
    private static int commandResult;
    private static boolean canSelectAlt;

    private static int panelHeight;
    private static int savedCursor;
    private static int[] checkpointData;

    private static boolean leftHeld = false;

    private static byte[] physicsMap;
    private static byte[] buffer;

    private static int cinematicCount;
    private static short[] cinematicIds;
    private static byte[] trackCounts;
    private static int cinematicCount2;
    private static short[] trackOffsets;
    private static byte[] cinematicData2;
    private static boolean[] cinematicActive;
    private static int[] actionQueueA;
    private static byte[] trackTypes;
    private static byte[] trackFlags;
    private static int[] actionQueueB;
    private static int[] actionQueueC;
    private static int[] trackEnds;
    private static int[] deltaX;
    private static int[] deltaY;

    private static Sprite[] objects;
    private static Sprite[] sprites2;
    private static int activeTrackCount;
    private static int activeTrackBase;
    private static boolean isBackground;
    private static int restoreIndex;
    private static Sprite focus;

    private static Sprite grabbedActor;
    static int cooldown;
    static int bonusInterval;
    private static int        lastStateId;
    private static int cameraX;
    static int stateTimer;
    private static boolean bossSpawned;
    static boolean        active;
    private static int    sceneCounter;
    private static int  sceneIndex;
    private static int levelOffset;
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
    private static int slotIdLast;
    private static int spawnSlotB;
    private static int slotA;
    private static int slotB;
    private static int slotC;
    private static int firstAchievementId;

    private static int            killLevelId;
    public static int            shiftBit;
    private static int            coinBase;
    private static int            itemCount2;
    public static int        gameState;
    private static String[]       titles;
    private static String[]       descriptions;
    private static int[]    slotArg;
    private static int[]    slotTimer;
    private static int[]           slotState;
    private static int[]         slotDisplayY;
    private static int[]           slotCurY;
    private static int[]           slotStartY;
    private static int[] animTableA;
    private static int[]           slotTargetY;
    private static int[] slotEndY;
    private static int[] maxRandX;
    private static int viewWidth;
    private static int viewHeight;
    private static int[] particleX;
    private static int[] particleY;
    private static int[] particleSpeed;
    private static int[] animTableB;
    private static int[]           defaultRow;
    private static boolean         animating;
    private static int      animFrame;
    private static int      animTimer;
    private static int     animPhase;
    private static int[][] animFrames;
    private static boolean qteDoneA;
    private static int   sequenceAIndex;
    /**
     * Each key sequence has its own index field, and the static block sets all of them to 0, so
     * matching starts from the first entry.
     */
    private static int[] sequenceA = { 8, 14, 13, 14, 9, 9 };
    public static boolean      sequenceBDone;
    private static int sequenceBIndex;
    private static int[] sequenceB = { 12, 8, 10, 10, 8 };
    private static int cheatIndexR;
    private static int[] cheatSeqR = { 8, 9, 8, 14, 10, 14 };
    private static int cheatIndexS;
    private static int[] cheatSeqS = { 13, 12, 15, 9, 13 };
    private static int cheatIndexT;
    private static int[] cheatSeqT = { 12, 12, 9, 10, 10, 14 };
    private static int cheatIndexU;
    private static int[] cheatSeqU = { 8, 12, 12, 10, 8, 13 };
    private static int animCounter;
    private static int lightingMode;
    private static int dimLevel;
    private static int menuIndex;
    private static boolean actionPending;
    private static boolean pendingSkip;
    private static boolean ghostMode;
    public static boolean      canContinue;
    private static boolean    hasRetry;
    private static byte        bubbleState;

    private static boolean bonusLevel;
    private static Image backgroundImage;
    private static Image fadeBottomImage;
    public static boolean             inCinematic;
    private static String        timeText;
    private static int        cameraX2;
    private static int        cameraY2;
    public static int        battlezoneId;
    public static int               cameraY;
    private static boolean autoPlay;
    public static  int            cheatStage;
    private static boolean       fastStart;
    public static boolean    followsLeft;

    public static int bannerTimer;
    private static boolean cheatPhase;

    private static boolean blinkPhase;
    private static boolean blinkPending;

    private static int blinkTimer;
    private static boolean bonusUnlocked;
    public static boolean cursorActive;

    private static int cinematicStateCount;
    private static int countedItems;
    private static int comicCount;
    private static int[] safeArea;
    private static Image[] images;

    public static LayoutOffsets[] sprites;
    private static LayoutOffsets mainSprite;
    private static LayoutOffsets secondarySprite;
    private static byte[] byteBuffer;

    private static TileAnimator animatorA;
    private static TileAnimator    hintSprite;
    public static TileAnimator arrowEffect;
    private static TileAnimator animatorB;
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
    private static int deathX;
    public static Sprite followTarget;
    private static int bonusTimer;
    private static int       respawnTimer;

    public static int counterV;
    public static int bestScore;
    public static int         encounterTimer;
    public static int        bubbleRow;
    public static int             bubbleCol;
    public static int              bubbleScale;
    public static int             elapsedTime;
    private static int             selectedStat;
    public static Sprite[]     entityList;

    private static boolean        needsRedraw;
    public static String adTag;
    public static int  adChannel;

    private static int             dirtyTicks;
    private static int             introTimer;

    private static int             flashTimer;

    private static int             animIndex;
    public static int             posX;
    public static int               fogR;
    public static int               fogG;
    public static int               fogB;
    private static int          unlockMask;

    private static int   achievedMask;
    private static int  flagsA;
    private static int             lastSlot;
    private static int              posY;
    private static int            posZ;
    private static boolean        victory;
    public static Sprite cinemaTarget;
    public static Sprite nearestTarget;
    private static boolean   loadingLevel;
    public static int          floatTextIndex;
    private static int[] floatTextFrames = { 85, 86, 87 };
    private static boolean           mapReady;

    private static String[] levelResourcePaths;
    private static String[] mmapPaths;
    private static int[]        mmapCounts;
    private static boolean[] levelHasBoss;
    private static int[] cameraPresets;
    private static int[] levelSpriteIds;
    private static int[] levelTable;
    private static int[] levelShifts;
    private static int[] levelIcons;
    private static int levelIndex;
    public static int             pendingLevel;
    static int[][] loadingScreenData;

    static short[][] spawnTable;
    private static TileAnimator minimapPanel;
    static boolean cinemaReady;
    static int pendingTicks;
    static int     pendingDelay;
    private static boolean        needsRedraw2;
    private static int levelTimer;
    public static int levelWidth;
    public static int levelHeight;
    private static boolean soundReady;
    public static boolean musicPaused;
    private static boolean        pendingReset;
    private static boolean          cameraMoved;
    public static int currentLevel;
    public static Sprite                 camera;
    public static Sprite                 playerEntity;
    public static int    screenWidth2;
    public static int          screenHeight2;

    public static byte[]         saveData;
    private static boolean conditionFlag;
    private static boolean conditionAndMode;
    private static int condValue1;
    private static int condValue2;
    private static TileAnimator cinemaPlayer;
    private static int    bgIndex;
    private static int bgValue;
    public static  String        cinematicName;
    private static short[] fontData;
    public static short[] cinematicData;
    public static int cinemaChannels;

    private static int    introStep;
    public static Sprite[] sceneEntities;
    static int      stepCooldown;
    static int    cameraMinY;
    static short                 spawnDelay;
    private static  int            transitionType;
    private static int            transitionStep;
    private static int           transitionLength;
    private static int        transitionRepeat;
    private static int[]           transitionBuffer;
    static long   elapsedMillis;
    static long    elapsedMillis2;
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

    static
    {
        int[] hintPair = {19, 20};
        buffer2 = new int[]{385, 386};
        int[] indexPair = {6, 7};
        isBackground = false;
        bossSpawned = false;
        // Offsets are in 8-bit fixed point. The division runs first and drops any remainder, then
        // the shift multiplies by 256; for the negated terms the minus is applied before the
        // shift. A width of 240 gives 240 / 8 = 30, stored as 7680. Entry i here pairs with entry
        // i of offsetsY, and both hold twelve entries.
        int[] offsetsX = {0, -(GameLayout.AREA_WIDTH / 8) << 8, GameLayout.AREA_WIDTH / 8 << 8, 0,
                -(GameLayout.AREA_WIDTH / 8) << 8, GameLayout.AREA_WIDTH / 8 << 8, -(GameLayout.AREA_WIDTH / 3) << 8,
                -(GameLayout.AREA_WIDTH / 4) << 8, -(GameLayout.AREA_WIDTH / 4) << 8, GameLayout.AREA_WIDTH / 3 << 8,
                GameLayout.AREA_WIDTH / 4 << 8, GameLayout.AREA_WIDTH / 4 << 8};
        // Uses the same 8-bit fixed-point form as offsetsX; a height of 320 gives 320 / 4 = 80,
        // stored as 20480.
        int[] offsetsY = {-(GameLayout.AREA_HEIGHT / 3) << 8, -(GameLayout.AREA_HEIGHT / 4) << 8,
                -(GameLayout.AREA_HEIGHT / 4) << 8, GameLayout.AREA_HEIGHT / 3 << 8, GameLayout.AREA_HEIGHT / 4 << 8,
                GameLayout.AREA_HEIGHT / 4 << 8, 0, -(GameLayout.AREA_HEIGHT / 8) << 8,
                GameLayout.AREA_HEIGHT / 8 << 8, 0, -(GameLayout.AREA_HEIGHT / 8) << 8,
                GameLayout.AREA_HEIGHT / 8 << 8};
        active = false;
        sceneCounter = 0;
        sceneIndex = 0;
        levelOffset = 1;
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
        gameState = itemCount2 = (coinBase = (shiftBit = (killLevelId = (firstAchievementId = (slotC = (slotB
                = (slotA = (spawnSlotB = (slotIdLast = (comboBase = 0 + killThresholds.length)
                + comboThresholds.length) + 1) + 1) + 1) + 1) + 1) + 1) + 1) + 1) + coinThresholds.length;
        // The chained assignment above numbers the remaining slot ids upward from the threshold
        // table lengths. With two-entry tables this gives comboBase 2, slotIdLast 4, spawnSlotB 5,
        // slotA 6, slotB 7, slotC 8, firstAchievementId 9, killLevelId 10, shiftBit 11, coinBase
        // 12, and 14 for both itemCount2 and gameState. Changing the length of any threshold table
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
        animTableA = new int[5];
        slotTargetY = new int[5];
        slotEndY = new int[5];
        maxRandX = new int[5];
        // These values are captured once when the class initializes, so later changes to
        // GameUtil.screenWidth or screenHeight do not reach these copies. Because GameScreen
        // extends GameUtil, GameUtil's static initializer has already run by this point.
        viewWidth = GameUtil.screenWidth;
        viewHeight = GameUtil.screenHeight;
        // The three particle arrays share 64 entries, with one index per particle.
        particleX = new int[64];
        particleY = new int[64];
        particleSpeed = new int[64];
        animTableB = new int[]{10790052, 6052956, 4079166, 2368548};
        defaultRow = new int[]{-1996488705, -1426063361};
        animating = false;
        animFrame = 0;
        animTimer = 0;
        animPhase = 0;
        qteDoneA = false;
        sequenceAIndex = 0;
        sequenceBDone = false;
        sequenceBIndex = 0;
        cheatIndexR = 0;
        cheatIndexS = 0;
        cheatIndexT = 0;
        cheatIndexU = 0;
        lightingMode = 0;
        dimLevel = 0;
        menuIndex = 0;
        bubbleState = 0;
        bonusLevel = false;
        battlezoneId = -1;
        cameraY = 0;
        autoPlay = true;
        fastStart = false;
        cursorActive = false;
        byteBuffer = null;
        mapPanel = null;
        encounterTimer = 50;
        posX = 0;
        fogR = 1;
        fogG = 1;
        fogB = 0;
        unlockMask = 0;
        achievedMask = 0;
        cinemaTarget = null;
        nearestTarget = null;
        loadingLevel = false;
        floatTextIndex = -1;
        mapReady = false;
        // This table, levelHasBoss, levelSpriteIds, levelTable, levelShifts and levelIcons each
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
        levelTable = new int[]{1, 3, 1, 3, 1, 1, 1, 1, 1, 1, 1, 1, 1, 3, 1, 1, 0, 1, 1};
        levelShifts = new int[]{0, 0, 2, 0, 0, 0, 1, 2, 0, 2, 1, 1, 3, 0, 0, 0, 0, 0, 0};
        levelIcons = new int[]{2, 5, 0, 3, 2, 1, 4, 0, 5, 0, 6, 0, 5, 0, 0, 0, 0, 0, 0};
        needsRedraw2 = false;
        soundReady = false;
        musicPaused = false;
        pendingReset = false;
        cameraMoved = false;
        currentLevel = 0;
        cinematicName = null;
        fontData = new short[100];
        cinematicData = null;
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
            // Any exception from Engine.stop is swallowed, so the stopped flag below is set even
            // when stopping the engine fails.
            Engine.stop();
        } catch (Exception e) {}
        GameUtil.stopped = true;
    }

    public static void setPendingState(int state) {
        // Only the pending state is recorded here; currentState is left unchanged.
        pendingState = state;
        // Every call sets musicOn back to true, whatever its previous value.
        musicOn = true;
    }
}
