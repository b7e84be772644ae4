import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameUtil implements GameLayout, ScreenSize, Metrics {
    private static boolean dirtyFlag = false;

    private static int loadPhase;
    private static int loadProgress;
    private static int loadStepCount;
    public static int lastMenuId;
    private static boolean cinematicFlagSet;
    private static boolean loadDone;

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

    private static int[] defaultMenu = {77, 33, 45, 333, 49, 38, 39, 41, 43};
    public static final int[] levelIds = {0, 2, 1, 3, 7, 6, 9, 8, 10, 11, 12, 13, 14, 15, 16, 17, 18};
    private static int[] alternateMenu = {78, 38, 39, 31, 43};

    private static int[] buffer2;
    private static int[] hintIds;
    static int cooldown;
    private static boolean bossSpawned;
    private static int lightingMode;
    private static boolean actionPending;
    private static int cameraX2;
    private static int cameraY2;
    private static boolean fastStart;
    private static int[] safeArea;
    private static Image[] images;
    public static AnimationSet[] sprites;
    private static AnimationSet mainSprite;
    private static AnimationSet secondarySprite;
    private static byte[] byteBuffer;
    private static TileAnimator animatorA;
    private static TileAnimator hintSprite;
    public static TileAnimator arrowEffect;
    private static TileAnimator animatorB;
    private static TileAnimator glowEffect;
    public static TileAnimator focusSprite;
    public static int bubbleRow;
    public static Sprite[] entityList;
    public static int unlockMask;
    private static int lastSlot;
    private static String[] levelResourcePaths;
    private static String[] mmapPaths;
    private static int[] mmapCounts;
    private static boolean[] levelHasBoss;
    private static int[] levelSpriteIds;
    private static int[] levelShifts;
    static int[][] loadingScreenData;
    static short[][] spawnTable;
    private static boolean pendingReset;
    public static int currentLevel;
    public static Sprite camera;
    public static Sprite playerEntity;
    public static int screenWidth2;
    public static int screenHeight2;
    public static byte[] saveData;
    private static TileAnimator cinemaPlayer;
    public static Sprite[] sceneEntities;
    static int entityCounter;
    public static TileAnimator aimSprite;
    public static int cinematicSlot;
    public static boolean aimActive;
    public static boolean cinemaQueued;
    private static TileAnimator listPanel;
    private static int igpOffset;
    private static int[] keyMap;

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
            // row, 22 and 23 are skipped, and anything else becomes a Sprite.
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
                Sprite sprite = new Sprite();
                sprite.setData(params);
                Sprite.addSprite(sprite, 5);
            }
        }
    }

    private static void loadEmitterData(byte[] data) {
        int offset = 0;
        entityCounter = 0;

        // The camera record has a count word of 0, so it is the bare five-word header, built
        // before any record from data.
        camera = Sprite.createSpriteFrom(new int[]{3, -1, 0, 0, 0});

        while (offset < data.length) {
            int paramCount = ((data[offset + 8] & 255) | ((data[offset + 8 + 1] & 255) << 8)) + 5;
            int[] params = new int[paramCount];

            for (int i = 0; i < paramCount; i++) {
                params[i] = (data[offset + 1] & 255) << 8 | data[offset] & 255;
                offset += 2;
            }

            Sprite.createSpriteFrom(params);
        }
    }

    private static void splitNibbles(byte[] data) {
        // Each byte becomes two entries, high nibble first. The & 15 keeps both in the range 0 to
        // 15 even after sign extension. For example, 0xA3 gives 10 and then 3, and the output is
        // twice the input length.
        byteBuffer = new byte[data.length << 1];

        int idx = 0;
        for (int i = 0; i < data.length; i++) {
            byteBuffer[idx++] = (byte) (data[i] >> 4 & 15);
            byteBuffer[idx++] = (byte) (data[i] & 15);
        }
    }

    private static boolean consumePendingLevel() {
        // A pending selection applies only once both flags are set. Clearing cinematicFlagSet and
        // resetting lastMenuId to -1 stop it from applying again.
        if (cinematicFlagSet && loadDone) {
            setSelection(lastMenuId);
            cinematicFlagSet = false;
            lastMenuId = -1;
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
                        GameUtil.openPack(new StringBuffer().append("/").append(GameUtil.getPackName(saveData[0])).toString(), 1);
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
                    GameUtil.releaseCache();
                    animatorA = new TileAnimator(sprites[5], GameUtil.screenWidth >> 1, GameUtil.screenHeight >> 1);
                    animatorB = new TileAnimator(sprites[5], GameUtil.screenWidth >> 1, GameUtil.screenHeight >> 1);
                    animatorB.start(15, -1);
                    glowEffect = new TileAnimator(sprites[5], GameUtil.screenWidth >> 1, GameUtil.screenHeight >> 1);
                    glowEffect.start(20, -1);
                    cinemaPlayer = new TileAnimator(sprites[5], GameUtil.screenWidth >> 1, GameUtil.screenHeight >> 1);
                    arrowEffect = new TileAnimator(sprites[5], 0, 0);
                    arrowEffect.start(11, -1);
                    break;
                case 5:
                    statusText = "-- LOAD SOUND ENGINE --";
                    try {
                        GameUtil.loadSound("/0");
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

                    sprites[2].setText(GameUtil.getLevelName(arrowId).toUpperCase(), null);

                    byte[] imgData = GameUtil.readResource(1);
                    images[1] = Image.createImage(imgData, 0, imgData.length);
                    GameUtil.releaseCache();
                    break;
                }
                case 23:
                    statusText = "INITIALIZE IGP --";
                    Input.init(GloftSPDN.instance, GameUtil.tileMapData, GameUtil.screenWidth, GameUtil.screenHeight);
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
                        TileAnimator.logEntry("/3", soundId);
                    } catch (Exception ex) {
                    }
                    break;
            }
        } else if (loadPhase == 1) {
            // level data
            switch (loadProgress) {
                case 0:
                    Sprite.clearSprites();
                    break;
                case 1: {
                    GameUtil.openPack("/7");
                    // The frame mask is a single bit, so only frame levelShifts gets a layer. For
                    // example, a shift of 2 gives mask 4, which selects frame 2.
                    mainSprite = createSprite(levelSpriteIds[currentLevel], 1 << levelShifts[currentLevel], true, false);
                    mainSprite.setFrame(levelShifts[currentLevel]);
                    new StringBuffer().append("Gamelevel is ").append(currentLevel);
                    if (levelHasBoss[currentLevel]) {
                        secondarySprite = buildSprite(10, 1, 0, 0, true, true, true);
                    }
                    GameUtil.releaseCache();
                    break;
                }
                case 2: {
                    System.gc();
                    System.gc();
                    // The level pack opened here stays open through steps 3 and 4, and is released
                    // only after resource 5 is read.
                    GameUtil.openPack(levelResourcePaths[currentLevel]);
                    try {
                        screenWidth2 = GameUtil.screenWidth;
                        screenHeight2 = GameUtil.screenHeight;
                        int halfW = screenWidth2 >> 1;
                        // The camera centre is stored in 24.8 fixed point. For example, a width of
                        // 240 gives half 120, and 120 << 8 = 30720.
                        cameraX2 = (halfW) << 8;
                        int halfH = screenHeight2 >> 1;
                        cameraY2 = (halfH) << 8;
                        // The safe area is inset 5 pixels on each side, so width and height shrink
                        // by 10. For example, 240 becomes 230.
                        safeArea[0] = 5;
                        safeArea[1] = 5;
                        safeArea[2] = screenWidth2 - 10;
                        safeArea[3] = screenHeight2 - 10;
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
                    byte[] emitterBytes = GameUtil.readResource(4);
                    loadEmitterData(emitterBytes);
                    break;
                }
                case 4: {
                    byte[] levelBytes = GameUtil.readResource(5);
                    loadData(levelBytes);
                    GameUtil.releaseCache();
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
                    Sprite.loadObjSprites(loadProgress - 6);
                    break;
                // Step 50 swaps to "/9" and loads char sprite 0. Steps 51 to 53 load 1 to 3 from
                // the same pack.
                case 50:
                    System.gc();
                    System.gc();
                    GameUtil.releaseCache();
                    GameUtil.openPack("/9");
                    new StringBuffer().append("load char sprite step ").append(loadProgress - 50);
                    Sprite.loadCharSprites(loadProgress - 50);
                    break;
                // Steps 54 to 57 load mmap tables 0 to 3. A table is filled only when both its
                // sprite and map flags are set, with rows taken from resources 0 to count - 1 of
                // its own pack.
                case 54: {
                    GameUtil.releaseCache();
                    int mapIdx = loadProgress - 54;
                    new StringBuffer().append("load char mmap step ").append(mapIdx);
                    if (Sprite.charSpriteReady[mapIdx] && Sprite.charMapReady[mapIdx]) {
                        GameUtil.openPack(mmapPaths[mapIdx]);
                        for (int i = 0; i < mmapCounts[mapIdx]; i++) {
                            Sprite.mmapTables[mapIdx].loadRow(i, GameUtil.readResource(i));
                        }
                        GameUtil.releaseCache();
                    }
                    break;
                }
                case 58:
                    Sprite.finishSprites();
                    Sprite.releaseSprites();
                    cinematicSlot = 0;
                    cinemaQueued = false;
                    aimActive = false;
                    cooldown = 0;
                    Sprite.pendingCount = 0;
                    bubbleRow = lastSlot;
                    // fastStart fixes the entity limit at 3. Otherwise the limit comes from
                    // saveData[36].
                    if (fastStart) {
                        Sprite.maxEntities = 3;
                    } else {
                        Sprite.maxEntities = saveData[36];
                    }
                    break;
                case 59:
                    // loading next stage sfx
                    try {
                        new StringBuffer().append("Lev : ").append(currentLevel);
                        String packId = new StringBuffer().append("/").append(GameUtil.getPackName(saveData[0])).toString();
                        GameUtil.loadSoundRange(packId, 1, 2 + currentLevel);
                    } catch (Exception ex) {
                    }
                    sceneEntities = ParticleSystem.createEffectPool();
                    entityList = new Sprite[8];
                    initRandomTables();
                    setMode(0);
                    break;
                default:
                    if (loadProgress > 6 && loadProgress < 50) {
                        new StringBuffer().append("load obj sprite step ").append(loadProgress - 6);
                        Sprite.loadObjSprites(loadProgress - 6);
                    } else if (loadProgress > 50 && loadProgress < 54) {
                        new StringBuffer().append("*load char sprite step ").append(loadProgress - 50);
                        Sprite.loadCharSprites(loadProgress - 50);
                    } else if (loadProgress > 54 && loadProgress < 59) {
                        int mapIdx2 = loadProgress - 54;
                        new StringBuffer().append("load char mmap step ").append(mapIdx2);
                        if (Sprite.charSpriteReady[mapIdx2] && Sprite.charMapReady[mapIdx2]) {
                            String mapPack = mmapPaths[mapIdx2];
                            GameUtil.openPack(mapPack);
                            int total = mmapCounts[mapIdx2];
                            for (int i = 0; i < total; i++) {
                                Sprite.mmapTables[mapIdx2].loadRow(i, GameUtil.readResource(i));
                            }
                            GameUtil.releaseCache();
                        }
                    }
                    break;
            }
        } else if (loadPhase == 2 || loadPhase == 3) {
            // unloading; phase 3 continues with loading the next level
            boolean needTransition = (lastMenuId == 6 ? 1 : 0) != 0;
            if (lastMenuId == 27) needTransition = true;
            switch (loadProgress) {
                case 0:
                    statusText = "ENTITIES --";
                    // Any exception here is ignored, including the case where entityList is
                    // already null. The clearing loop assumes 8 slots.
                    try {
                        Sprite.clearEntities();
                        for (int i = 0; i < 8; i++) {
                            entityList[i] = null;
                        }
                        entityList = null;
                    } catch (Exception ex2) {
                    }
                    break;
                case 1:
                    statusText = "SPRITES --";
                    Sprite.freeSprites();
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
                        GameUtil.releaseCache();
                        GameUtil.openPack("/5");
                        sprites[13] = createSprite(8, 1, true, true);
                        GameUtil.releaseCache();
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
                        sprite.setSpeed(frameIdx, param);
                    } else if (mode == 2) {
                        sprite.setLoop(frameIdx);
                    }
                }
                if (withCopy) {
                    sprite.addLayer(frameIdx, 0, -1, -1);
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

    private static void setMessage(int top, int bottom, boolean show) {
        messageBottom = top;
        messageTop = bottom;
        hudVisible = show;
    }

    private static void drawMessages(Graphics g) {
        // Nothing is drawn until sprites 2, 3 and 5 all exist.
        if (sprites == null || sprites[2] == null) return;
        if (sprites[5] == null) return;
        if (sprites[3] == null) return;

        sprites[2].setFrame(0);

        // -1 shows nothing, and -2 draws sprite frame 61 ten pixels above the screen centre. Any
        // other value is a text id drawn 8 pixels in from the bottom-left corner.
        if (messageTop != -1) {
            int centerX;
            int centerY;
            if (messageTop == -2) {
                centerX = GameUtil.screenWidth >> 1;
                centerY = (GameUtil.screenHeight >> 1) - 10;
                sprites[5].drawSprite(GameUtil.mainGraphics, 61, centerX, centerY, 0, 0, 0);
            } else {
                sprites[3].drawText(g, GameUtil.getLevelName(messageTop), 8, GameUtil.screenHeight - 3 + 2, 36, true);
            }
        }

        // Same rules as above, but -2 uses frame 60 and text is drawn 8 pixels in from the
        // bottom-right corner.
        if (messageBottom != -1) {
            if (messageBottom == -2) {
                int centerX2 = GameUtil.screenWidth >> 1;
                int centerY2 = (GameUtil.screenHeight >> 1) - 10;
                sprites[5].drawSprite(GameUtil.mainGraphics, 60, centerX2, centerY2, 0, 0, 0);
            } else {
                sprites[3].drawText(g, GameUtil.getLevelName(messageBottom), GameUtil.screenWidth - 8, GameUtil.screenHeight - 3 + 2, 40, true);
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

}
