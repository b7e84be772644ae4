import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameUtil implements GameLayout, ScreenSize, Metrics {
    private static int gameMode;
    public static int state;
    private static boolean pauseBlocked;
    private static boolean menuLocked;
    public static int frameCount;
    private static int introTime;
    private static int loadingType;
    private static int loadingProgress;
    private static int loadingTotal;
    public static int loadingKind;
    public static int nextState;
    private static boolean loadingShowPrompt;
    private static boolean loadingDone;
    private static boolean loadingVisible;
    private static boolean loadingClearScreen;
    private static String loadingMessage = "";
    /**
     * Remembered cursor per menu: slot 0 main, 2 options, 3 on/off, 4 pause, 6 level select, 9
     * language, 10 toggle setting.
     */
    private static int[] menuSelections = new int[11];
    private static int[] menuItems = new int[30];
    private static int menuCursor;
    private static int menuScroll;
    private static int popupMode;
    private static int menuMode;
    private static int[] mainMenuItems = {77, 33, 45, 333, 49, 38, 39, 41, 43};
    /**
     * Levels in play order. An index is a progress position, and saveData[9] stores one. The
     * values are level ids, held in currentLevel and used to index per-level tables and texts.
     * Position 1, for example, is level id 2.
     */
    public static final int[] levelIds = {0, 2, 1, 3, 7, 6, 9, 8, 10, 11, 12, 13, 14, 15, 16, 17, 18};
    private static int[] pauseMenuItems = {78, 38, 39, 31, 43};
    private static int[] secondaryMenuItems;
    private static int[] onOffMenuItems;
    private static int[] optionsMenuItems;
    private static int[] languageMenuItems;
    private static int[] helpPages;
    private static int[] creditLines;
    private static int[] scoreTable;
    private static boolean dialogOpen;
    private static boolean dialogAnswered;
    private static int dialogId;
    private static int dialogChoice;
    private static boolean showFps;
    private static int[] levelTimes;
    private static boolean debugInfo;
    private static int[] levelScores;
    private static int[] levelStars;
    private static int[] levelBonuses;
    private static boolean skipEnabled;
    private static int skipTarget;
    private static Actor focusActor;
    static int qteCooldown;
    static int spawnInterval;
    private static int[] hazardTimes;
    private static int[] flashSequence;
    private static boolean flashActive;
    private static int flashIndex;
    private static int flashTimer;
    private static int flashPhase;
    private static boolean unlockCheatActive;
    private static int unlockCodeProgress;
    private static int[] unlockCode;
    public static boolean secretCheatActive;
    private static int secretCodeProgress;
    private static int[] secretCode;
    private static int levelSkipProgress;
    private static int[] levelSkipCode;
    private static int bonusCodeProgress;
    private static int[] bonusCode;
    private static int toggleCodeProgress;
    private static int[] toggleCode;
    private static int creditsCodeProgress;
    private static int[] creditsCode;
    private static int overlayTimer;
    private static boolean pauseRequested;
    private static boolean instructionsFromMenu;
    public static boolean toggleSetting;
    private static boolean toggleSettingOpen;
    private static byte pendingAction;
    public static boolean gamePaused;
    public static int highScore;
    public static int lastScore;
    private static boolean levelStarted;
    public static int debugMode;
    private static boolean levelSelectFromMenu;
    public static int levelTime;
    private static boolean debugGrid;
    private static boolean levelActive;
    private static int cinematicTimer;
    private static int[] introValues;
    private static Image[] backgrounds;
    public static SpriteSet[] spriteSets;
    private static Sprite menuAnim;
    private static Sprite overlayAnim;
    private static Sprite logoAnim;
    public static boolean endingReached;
    public static boolean introSeen;
    public static boolean hazardsActive;
    public static boolean fallingObjectsActive;
    private static int fallingObjectX;
    private static int fallingObjectTimer;
    public static int ambientTimer;
    public static int statScore;
    public static int statTime;
    public static int statCount;
    public static int statBonus;
    public static String introText;
    public static int textLineHeight;
    private static int menuDirty;
    private static int dialogActorId;
    private static int cinematicStep;
    private static int cinematicFrame;
    public static int targetDepth;
    public static int depthInterval;
    public static int depthStep;
    public static int credits;
    private static int savedScore;
    private static int savedTime;
    private static int savedCount;
    private static int savedBonus;
    private static boolean waitKeyRelease;
    private static int[] levelMusic;
    private static int currentMusic;
    static int[][] levelPreviewFrames;
    private static Sprite previewAnim;
    static boolean overlayActive;
    private static boolean needsRedraw;
    private static int tickAccumulator;
    public static int gamePhase;
    public static int returnPhase;
    private static boolean resumeMusic;
    public static int currentLevel;
    public static Actor cameraActor;
    public static Actor player;
    public static byte[] saveData;
    private static Sprite dialogAnim;
    private static int dialogScroll;
    private static int dialogScrollMax;
    public static short[] introLines;
    public static int dialogScrollStep;
    private static int dialogPhase;
    static int textOffset;
    static short unlockedLevels;
    private static int hintIndex;
    private static int hintTimer;
    private static int shakeAmplitude;
    private static int shakeFrames;
    public static Sprite qteAnim;
    public static int qteKey;
    public static boolean qteActive;
    public static boolean qteSuccess;
    private static int qteHoldTime;

    // Runs one phase of the current state: 0 enter, 1 update, 2 paint, 3 leave.
    private void runState(int phase) {
        // Each state handles phase 0 (enter), 1 (update), 2 (paint) and 3 (leave). A state not
        // listed here does nothing.
        switch (state) {
            case 1:
                {
                    if (phase == 0) {
                        initGraphics();
                        initData();
                        GameUtil.openPackRange("/1", 0, 1);
                        GameUtil.encoding = "UTF-8";
                        backgrounds = new Image[2];
                        spriteSets = new SpriteSet[14];
                        setSoundEnabled(false);
                        pauseRequested = false;
                    }
                    // The boot state moves straight to the logo state on its first update.
                    if (phase == 1) {
                        changeState(2);
                    }
                    return;
                }
            case 2:
                {
                    if (phase == 0) {
                        try {
                            // The language pack is chosen by saveData[0]. If it fails to open,
                            // startup continues.
                            GameUtil.openPackAt("/" + GameUtil.languageSuffix(saveData[0]), 0);
                        } catch (Exception ignored) {}
                        GameUtil.openPack("/4");
                        spriteSets[0] = loadSpriteSet(0, 1, true, true);
                        spriteSets[12] = loadSpriteSet(1, 1, true, true);
                        GameUtil.closePack();
                        GameUtil.openPack("/2");
                        spriteSets[2] = loadSpriteSet(1, 7, false, true);
                        spriteSets[1] = loadSpriteSet(2, 3, false, true);
                        spriteSets[3] = loadSpriteSet(3, 3, false, false);
                        // The character map is read before closePack and shared by sprite sets 1,
                        // 2 and 3.
                        short[] charMap = (short[]) GameUtil.readPackObject(0);
                        spriteSets[1].setCharMap(charMap);
                        spriteSets[2].setCharMap(charMap);
                        spriteSets[3].setCharMap(charMap);
                        spriteSets[1].lineSpacing = 4;
                        spriteSets[3].lineSpacing = 4;
                        spriteSets[2].lineSpacing = 7;
                        spriteSets[1].charSpacing = 2;
                        spriteSets[2].charSpacing = 4;
                        spriteSets[3].charSpacing = 2;
                        GameUtil.closePack();
                        needsRedraw = true;
                        introValues = new int[4];
                        GameUtil.openPackRange("/1", 0, 1);
                        (logoAnim = new Sprite(spriteSets[0], 0, 0)).setAnimation(0, 1);
                        int logoX = GameUtil.screenWidth >> 1;
                        // The subtraction binds before the shift, so this is (screenHeight - frame
                        // height) / 2. With 320 and 60 it gives 130.
                        int logoY = GameUtil.screenHeight - spriteSets[0].getFrameHeight(0) >> 1;
                        logoAnim.x = logoX;
                        logoAnim.y = logoY;
                        prepareMenus();
                    }
                    if (phase == 1) {
                        logoAnim.update(GameUtil.frameTime);
                        // && short-circuits, so finishLoading is only tried after introTime passes
                        // 14500. When it returns false, the loading screen runs with the title
                        // screen (3) as its target.
                        if (introTime > 14500 && !finishLoading()) {
                            nextState = 3;
                            loadingKind = 0;
                            changeState(4);
                        }
                    }
                    if (phase == 2) {
                        // Intro timeline by introTime: below 7000 the animated logo on white, up
                        // to 10500 the second logo on white, then the intro text on black until
                        // loading starts.
                        if (introTime < 7000) {
                            // setColor uses only the low 24 bits, so -1 is white and -16777216 is
                            // black.
                            GameUtil.graphics.setColor(-1);
                            GameUtil.fillRect(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
                            logoAnim.draw();
                            needsRedraw = false;
                        } else if (introTime < 10500) {
                            GameUtil.graphics.setColor(-1);
                            GameUtil.fillRect(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
                            spriteSets[12].drawFrame(GameUtil.graphics, 0, GameUtil.screenWidth >> 1,
                                    GameLayout.LOGO_Y, 0, 0, 0);
                        } else {
                            GameUtil.graphics.setColor(-16777216);
                            GameUtil.fillRect(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
                            // menuMode 66 marks the intro text as already laid out and wrapped, so
                            // that work runs once rather than every frame. The option menus later
                            // reuse menuMode for other values.
                            if (menuMode != 66) {
                                menuMode = 66;
                                introText = getText(27);
                                spriteSets[3].layoutText(introText, null);
                                textLineHeight = spriteSets[1].getLineHeight();
                                introLines = spriteSets[1].wrapText(introText, GameUtil.screenWidth - 30);
                            }
                            spriteSets[3].selectPalette(0);
                            spriteSets[3].drawWrappedText(GameUtil.graphics, introText, introLines,
                                    (GameUtil.screenWidth >> 1) + 10, GameUtil.screenHeight >> 1, 0, 9999, 3, -1);
                        }
                    }
                    // The logo sprite sets are released on leave; only the intro draws them.
                    if (phase == 3) {
                        logoAnim = null;
                        spriteSets[0] = null;
                        spriteSets[12] = null;
                    }
                    return;
                }
            case 3:
                {
                    if (phase == 0) {
                        setSoftKeys(-1, -1, false);
                        popupMode = 2;
                        showDialog(13, 0, false);
                        dialogOpen = true;
                        menuDirty = 1;
                    }
                    if (phase == 1) {
                        if (dialogAnswered) {
                            dialogAnswered = false;
                            if (dialogId == 13) {
                                // Choice 1 of dialog 13 turns sound on and starts music 0. Any
                                // other choice turns sound off.
                                if (dialogChoice == 1) {
                                    setSoundEnabled(true);
                                    playMusic(0, true);
                                } else {
                                    setSoundEnabled(false);
                                }
                            }
                        }
                        int key;
                        // Key 5 or 11 leaves the title screen for the main menu.
                        if ((key = GameUtil.getKeyPressed()) == 5 || key == 11) {
                            changeState(6);
                        }
                    }
                    if (phase == 2) {
                        GameUtil.graphics.drawImage(backgrounds[0], 0, 0, 0);
                        // blinking "press a key" prompt
                        if (!dialogOpen && (System.currentTimeMillis() & 0x200L) != 0L) {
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
                        loadingDone = false;
                        loadingShowPrompt = true;
                        loadingProgress = 0;
                        loadingType = loadingKind;
                        loadingMessage = "";
                        // loadingTotal is the step count that fills the bar: 24 for kind 0, 60 for
                        // the level preview (kind 1), 4 for kind 2. Kind 0 drops the second intro
                        // logo and kind 1 the menu background before loading starts.
                        switch (loadingType) {
                            case 0:
                                spriteSets[12] = null;
                                loadingTotal = 24;
                                loadingClearScreen = true;
                                break;
                            case 1:
                                backgrounds[0] = null;
                                loadingTotal = 60;
                                loadingClearScreen = false;
                                break;
                            case 2:
                                loadingTotal = 4;
                                loadingClearScreen = true;
                                break;
                            default:
                                break;
                        }
                        loadingVisible = true;
                        // The resource cache restarts with 17 fresh slots, and System.gc runs
                        // before loading so that released data can be reclaimed first.
                        Resources.cacheIndex = -1;
                        Resources.streams = new ByteArrayInputStream[17];
                        Resources.sizes = new int[17];
                        System.gc();
                        stopMusic();
                        stopMusic();
                        if (loadingKind == 1 || loadingType == 1) {
                            // The preview sprite is created once and reused. Its animation comes
                            // from levelPreviewFrames for the current level id.
                            if (previewAnim == null) {
                                previewAnim = new Sprite(spriteSets[7], 0, 0);
                            }
                            previewAnim.setAnimation(levelPreviewFrames[currentLevel][0], 1);
                        }
                        spriteSets[1].selectPalette(0);
                    }
                    if (phase == 3) {
                        // Leaving the loading state sets loadingKind to 4, which matches none of
                        // the loading types above.
                        loadingKind = 4;
                    }
                    if (phase == 1) {
                        updateLoading();
                        int key;
                        // On the level preview the update stops here unless 5 or 11 was pressed
                        // this frame. finishLoading therefore waits for the player's confirm even
                        // after loading is done, while updateLoading keeps running every frame.
                        if ((loadingKind == 1 || loadingType == 1) && (key = GameUtil.getKeyPressed()) != 5
                                && key != 11) {
                            return;
                        }
                        if (loadingDone && !GameUtil.interrupted) {
                            finishLoading();
                        }
                    }
                    if (phase == 2 && loadingVisible) {
                        GameUtil.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
                        if (loadingClearScreen || GameUtil.interrupted) {
                            GameUtil.graphics.setColor(0);
                            GameUtil.fillRect(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
                        }
                        if (loadingKind != 1 && loadingType != 1) {
                            if (loadingVisible && loadingKind != 3) {
                                new StringBuffer().append(" loading_Type ").append(loadingKind);
                                int barFill;
                                // Fill width is proportional to progress and clamped to the full
                                // bar if progress passes loadingTotal. Progress 12 of 24 fills
                                // half of BAR_WIDTH.
                                if ((barFill = GameLayout.BAR_WIDTH * loadingProgress / loadingTotal) > GameLayout.BAR_WIDTH) {
                                    barFill = GameLayout.BAR_WIDTH;
                                }
                                int barX = GameLayout.BAR_X;
                                int barY = GameLayout.BAR_Y;
                                int barWidth = GameLayout.BAR_WIDTH;
                                fillGradientRect(barX, barY, barWidth, 8, 5616851, 5616851, 8, 1);
                                fillGradientRect(barX + 1, barY + 1, barWidth - 3, 6, 0, 0, 8, 1);
                                if (barFill > 8) {
                                    fillGradientRect(barX, barY, barFill, 8, 10034432, 10034432, 8, 1);
                                }
                                GameUtil.graphics.setColor(16743201);
                                GameUtil.fillRect(barX + 1, barY + 1, barFill - 30 - 2, 6);
                                GameUtil.setClip(barX + 1, barY, barWidth - 3, 8);
                                // bright tip at the end of the filled part
                                fillGradientRect(barX + (barFill - 30 - 1), barY + 1, 29, 6, 16743201, 16766243, 8, 1);
                                GameUtil.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
                            }
                        } else {
                            GameUtil.graphics.setColor(0);
                            GameUtil.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
                            GameUtil.fillRect(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
                            spriteSets[13].drawFrame(GameUtil.graphics, 7, GameLayout.PREVIEW_FRAME_X, 0, 0, 0, 0);
                            previewAnim.draw();
                            // Title and description texts are indexed by level id: 130 + id and
                            // 274 + id.
                            spriteSets[2].drawTitle(GameUtil.graphics, getText(130 + currentLevel),
                                    GameUtil.screenWidth >> 1, 35, 3, true);
                            String description = spriteSets[1].fitText(getText(274 + currentLevel), 135);
                            spriteSets[1].drawText(GameUtil.graphics, description, GameUtil.screenWidth >> 1,
                                    (GameUtil.screenHeight >> 1) + 10 - 1, 3);
                            GameUtil.graphics.setColor(2856397);
                            GameUtil.fillRect((GameUtil.screenWidth >> 1) - (GameUtil.screenWidth >> 2) + 6, 170,
                                    (GameUtil.screenWidth >> 1) - 6, 14);
                            // Bit 0x100 blinks the prompt at 256 ms on and 256 ms off. On a
                            // visible frame the break ends painting, so the percentage below is
                            // not drawn.
                            if (loadingShowPrompt && loadingDone && (System.currentTimeMillis() & 0x100L) != 0L) {
                                drawLabel(1, 0, getText(48), GameUtil.screenWidth >> 1, 172, 17);
                                break;
                            }
                            if (!loadingDone) {
                                int percent;
                                int shownPercent;
                                // The shown percentage is rounded down to tens and becomes 100
                                // only above 95. With loadingTotal 24, progress 17 shows 70, and
                                // progress 23 gives 95, which still shows 90.
                                if ((percent = 100 * loadingProgress / loadingTotal) > 95) {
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
                        resetMenu();
                        setSoftKeys(-1, 0, false);
                        if (resumeMusic) {
                            playMusic(0, true);
                            resumeMusic = false;
                        }
                        menuDirty = 1;
                        // Promo mode -1 hides entry 49. Modes 0 to 2 replace it with another
                        // flagged entry.
                        switch (Platform.getPromoMode()) {
                            case -1:
                                setMenuItemHidden(49, true);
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
                        if (Platform.hasPromo()) {
                            saveData[48] = 1;
                        } else {
                            saveData[48] = 0;
                        }
                        needsRedraw = true;
                    }
                    if (phase == 3) {
                        menuSelections[0] = menuCursor;
                    }
                    if (phase == 1) {
                        if (dialogAnswered) {
                            dialogAnswered = false;
                            menuDirty = 1;
                            if (dialogId == 25 && dialogChoice == 1) {
                                GameUtil.exitState = -1;
                                // break leaves the switch, so finishMenuUpdate is skipped once
                                // exitState is set.
                                break;
                            }
                            if (dialogId == 71 && dialogChoice == 1) {
                                popupMode = 5;
                                showDialog(383, 0, true);
                                savedScore = 0;
                                statScore = 0;
                                savedTime = 0;
                                statTime = 0;
                                savedCount = 0;
                                statCount = 0;
                                savedBonus = 0;
                                Actor.bonusPoints = 0;
                                statBonus = 0;
                                // saveData[36] holds the lives count and saveData[9] the progress
                                // position in levelIds. Both return to new-game values before
                                // saveGame.
                                saveData[36] = 3;
                                Actor.lives = 3;
                                saveData[9] = 0;
                                // Saved totals are stored big-endian, four bytes each: 20-23
                                // score, 24-27 time, 28-31 count, 32-35 bonus. A value 0x01020304
                                // would be stored as 1, 2, 3, 4. Here all four are zero.
                                saveData[20] = (byte) (savedScore >> 24);
                                saveData[21] = (byte) (savedScore >>> 16);
                                saveData[22] = (byte) (savedScore >>> 8);
                                saveData[23] = (byte) savedScore;
                                saveData[24] = (byte) (savedTime >> 24);
                                saveData[25] = (byte) (savedTime >>> 16);
                                saveData[26] = (byte) (savedTime >>> 8);
                                saveData[27] = (byte) savedTime;
                                saveData[28] = (byte) (savedCount >> 24);
                                saveData[29] = (byte) (savedCount >>> 16);
                                saveData[30] = (byte) (savedCount >>> 8);
                                saveData[31] = (byte) savedCount;
                                saveData[32] = (byte) (savedBonus >> 24);
                                saveData[33] = (byte) (savedBonus >>> 16);
                                saveData[34] = (byte) (savedBonus >>> 8);
                                saveData[35] = (byte) savedBonus;
                                saveGame();
                            } else if (dialogId == 383 && dialogChoice == 1) {
                                currentLevel = levelIds[14];
                                stopMusic();
                                nextState = 14;
                                loadingKind = 1;
                                changeState(4);
                            } else if (dialogId == 383 && dialogChoice == 0) {
                                currentLevel = levelIds[12];
                                stopMusic();
                                nextState = 14;
                                loadingKind = 1;
                                changeState(4);
                            }
                            if (dialogId == 383 && dialogChoice == 2) {
                                resetMenu();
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
                                if ((key = GameUtil.getKeyPressed()) == unlockCode[unlockCodeProgress]) {
                                    if (++unlockCodeProgress == unlockCode.length) {
                                        unlockCodeProgress = 0;
                                        unlockCheatActive = true;
                                        popupMode = 2;
                                        showMessage(getText(72));
                                        cheatUsed = true;
                                        break cheats;
                                    }
                                } else if (key != -1) {
                                    unlockCodeProgress = 0;
                                }
                                if (key == secretCode[secretCodeProgress]) {
                                    if (++secretCodeProgress == secretCode.length) {
                                        secretCodeProgress = 0;
                                        secretCheatActive = true;
                                        popupMode = 2;
                                        showMessage(getText(73));
                                        cheatUsed = true;
                                        break cheats;
                                    }
                                } else if (key != -1) {
                                    secretCodeProgress = 0;
                                }
                                if (key == creditsCode[creditsCodeProgress]) {
                                    if (++creditsCodeProgress == creditsCode.length) {
                                        creditsCodeProgress = 0;
                                        credits = 268435455;
                                        popupMode = 2;
                                        showMessage(getText(74));
                                        cheatUsed = true;
                                    } else {
                                        cheatUsed = false;
                                    }
                                } else {
                                    if (key != -1) {
                                        creditsCodeProgress = 0;
                                    }
                                    cheatUsed = false;
                                }
                            }
                            // A completed code ends the update, so its last key is not also used
                            // as menu navigation. finishMenuUpdate is skipped for this frame too.
                            if (cheatUsed) {
                                return;
                            }
                            updateMenuNavigation();
                            // Confirm is refused while waitKeyRelease is set. The flag and the key
                            // state are cleared only once no key is held, so a key still held down
                            // cannot select an item.
                            if (GameUtil.getHeldKey() == -1 && waitKeyRelease) {
                                waitKeyRelease = false;
                                GameUtil.clearKeys();
                            }
                            int key;
                            if (((key = GameUtil.getKeyPressed()) == 18 || key == 5 || key == 11) && !waitKeyRelease) {
                                // Confirm is ignored until the menu's idle animation 9 is running,
                                // so presses during the opening animation do nothing.
                                if (menuAnim.animation != 9) {
                                    return;
                                }
                                confirmMenuItem();
                                // Menu entries carry flag bits above bit 27. Only the low 28 bits
                                // are the item id, so every comparison masks with 0xfffffff.
                                if ((menuItems[menuCursor] & 0xfffffff) == 33) {
                                    menuSelections[0] = menuCursor;
                                    levelSelectFromMenu = false;
                                    // With no progress (saveData[9] == 0), dialog 71 is skipped;
                                    // its yes-answer wipes the saved totals. The start-level
                                    // choice, dialog 383, comes up directly.
                                    if (saveData[9] == 0) {
                                        popupMode = 5;
                                        showDialog(383, 0, true);
                                    } else {
                                        popupMode = 5;
                                        showDialog(71, 0, true);
                                    }
                                } else if ((menuItems[menuCursor] & 0xfffffff) == 77) {
                                    levelSelectFromMenu = false;
                                    // Continue resumes at the saved progress position.
                                    currentLevel = levelIds[saveData[9]];
                                    stopMusic();
                                    // Seeding from frameCount makes the random sequence depend on
                                    // the moment the player confirmed.
                                    GameUtil.seedRandom(frameCount);
                                    nextState = 14;
                                    loadingKind = 1;
                                    changeState(4);
                                } else if ((menuItems[menuCursor] & 0xfffffff) != 49
                                        && (menuItems[menuCursor] & 0xfffffff) != 50
                                        && (menuItems[menuCursor] & 0xfffffff) != 51) {
                                    if ((menuItems[menuCursor] & 0xfffffff) == 45) {
                                        levelSelectFromMenu = true;
                                        menuSelections[6] = 0;
                                        popupMode = 4;
                                        nextState = 7;
                                        // Leaving a menu only sets nextState, popupMode 4 and the
                                        // leave animation 10. changeState is not called here.
                                        menuAnim.setAnimation(10, 1);
                                    } else if ((menuItems[menuCursor] & 0xfffffff) == 38) {
                                        menuSelections[2] = 0;
                                        popupMode = 4;
                                        nextState = 8;
                                        menuAnim.setAnimation(10, 1);
                                    } else if ((menuItems[menuCursor] & 0xfffffff) == 333) {
                                        menuSelections[9] = 0;
                                        popupMode = 4;
                                        nextState = 23;
                                        menuAnim.setAnimation(10, 1);
                                    } else if ((menuItems[menuCursor] & 0xfffffff) == 39) {
                                        instructionsFromMenu = true;
                                        popupMode = 4;
                                        nextState = 24;
                                        menuAnim.setAnimation(10, 1);
                                    } else if ((menuItems[menuCursor] & 0xfffffff) == 41) {
                                        popupMode = 4;
                                        nextState = 15;
                                        menuAnim.setAnimation(10, 1);
                                    } else if ((menuItems[menuCursor] & 0xfffffff) == 43) {
                                        popupMode = 5;
                                        showDialog(25, 0, true);
                                    } else if ((menuItems[menuCursor] & 0xfffffff) == 44) {
                                        stopMusic();
                                        nextState = 18;
                                        loadingKind = 1;
                                        changeState(4);
                                    } else if ((menuItems[menuCursor] & 0xfffffff) == 46) {
                                        popupMode = 4;
                                        nextState = 13;
                                        menuAnim.setAnimation(10, 1);
                                    } else if ((menuItems[menuCursor] & 0xfffffff) == 47) {
                                        popupMode = 4;
                                        nextState = 21;
                                        menuAnim.setAnimation(10, 1);
                                    }
                                } else {
                                    // The promo entries (49, 50, 51) stop music and save before
                                    // switching to the promo state with pendingAction 1.
                                    stopMusic();
                                    pendingAction = 1;
                                    saveGame();
                                    changeState(27);
                                }
                            }
                        }
                        finishMenuUpdate(true);
                    }
                    if (phase == 2) {
                        boolean promo = Platform.hasPromo();
                        // The menu is repainted only when needsRedraw is set, a promo is present,
                        // or the app was interrupted; otherwise the last frame stays on screen.
                        // Code that changes what a menu shows must set needsRedraw.
                        if (needsRedraw || promo || GameUtil.interrupted) {
                            GameUtil.graphics.drawImage(backgrounds[0], 0, 0, 0);
                            if (!dialogOpen) {
                                drawMenu(GameUtil.graphics, -2135944429, -1);
                                // The cursor appears once the menu is idle (animation 9), or when
                                // the opening animation 8 is past frame 3.
                                if (menuAnim.animation == 9 || menuAnim.animation == 8 && menuAnim.frame > 3) {
                                    drawMenuCursor(GameUtil.graphics, Metrics.MENU_Y + (Metrics.MENU_HEIGHT >> 1));
                                }
                            }
                            needsRedraw = false;
                        }
                    }
                    return;
                }
            case 7:
                runSelectScreen(phase);
                return;
            case 8:
                {
                    if (phase == 0) {
                        buildMenu(2, optionsMenuItems, 7);
                        setSoftKeys(2, 0, false);
                        setMenuItemHidden(21, true);
                        menuDirty = 1;
                        needsRedraw = true;
                    }
                    if (phase == 3) {
                        menuSelections[2] = menuCursor;
                    }
                    if (phase == 1) {
                        if (dialogAnswered) {
                            dialogAnswered = false;
                            menuDirty = 1;
                            // A yes to dialog 69 clears unlocked levels and progress and saves at
                            // once.
                            if (dialogId == 69 && dialogChoice == 1) {
                                unlockedLevels = 0;
                                resetProgress();
                                saveGame();
                                showMessage(getText(70));
                                dialogOpen = true;
                            }
                        } else {
                            updateMenuNavigation();
                            int key;
                            if ((key = GameUtil.getKeyPressed()) != 18 && key != 5 && key != 11) {
                                if (key == 19) {
                                    cancelMenu();
                                    popupMode = 4;
                                    nextState = 6;
                                    menuAnim.setAnimation(10, 1);
                                }
                            } else {
                                confirmMenuItem();
                                if ((menuItems[menuCursor] & 0xfffffff) == 14) {
                                    // The on/off menu lists "on" first, so an enabled setting
                                    // preselects index 0.
                                    menuSelections[3] = isSoundEnabled() ? 0 : 1;
                                    menuMode = 1;
                                    popupMode = 4;
                                    nextState = 9;
                                    menuAnim.setAnimation(10, 1);
                                } else if ((menuItems[menuCursor] & 0xfffffff) == 67) {
                                    menuSelections[3] = isVibrationEnabled() ? 0 : 1;
                                    // menuMode tells the on/off state which setting it edits: 1
                                    // for sound, 2 for vibration.
                                    menuMode = 2;
                                    popupMode = 4;
                                    nextState = 9;
                                    menuAnim.setAnimation(10, 1);
                                } else if ((menuItems[menuCursor] & 0xfffffff) == 66) {
                                    popupMode = 5;
                                    showDialog(69, 0, true);
                                } else if ((menuItems[menuCursor] & 0xfffffff) == 21) {
                                    menuSelections[10] = toggleSetting ? 1 : 0;
                                    popupMode = 4;
                                    nextState = 26;
                                    menuAnim.setAnimation(10, 1);
                                    toggleSettingOpen = true;
                                }
                            }
                        }
                        finishMenuUpdate(true);
                    }
                    if (phase == 2 && (needsRedraw || GameUtil.interrupted)) {
                        GameUtil.graphics.drawImage(backgrounds[0], 0, 0, 0);
                        setOverlayColor(-1879048192);
                        fillOverlay(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
                        // While a dialog is open, or its answer is still unhandled, the dialog is
                        // drawn instead of the menu.
                        if (!dialogOpen && !dialogAnswered) {
                            drawMenu(GameUtil.graphics, -2135944429, -1);
                            spriteSets[2].drawTitle(GameUtil.graphics, getText(38), GameUtil.screenWidth >> 1,
                                    Metrics.TITLE_Y, 3, true);
                            if (menuAnim.animation == 9 || menuAnim.animation == 8 && menuAnim.frame > 3) {
                                drawMenuCursor(GameUtil.graphics, Metrics.MENU_Y + (Metrics.MENU_HEIGHT >> 1));
                            }
                            GameUtil.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
                        } else {
                            drawDialog(GameUtil.graphics);
                        }
                        needsRedraw = false;
                    }
                    return;
                }
            case 9:
                {
                    if (phase == 0) {
                        buildMenu(3, onOffMenuItems, 7);
                        setSoftKeys(2, 0, false);
                        menuDirty = 1;
                        needsRedraw = true;
                    }
                    if (phase == 1) {
                        updateMenuNavigation();
                        int key = GameUtil.getKeyPressed();
                        int keyAgain;
                        if ((keyAgain = GameUtil.getKeyPressed()) != 18 && keyAgain != 5 && keyAgain != 11) {
                            if (key == 19) {
                                cancelMenu();
                                popupMode = 4;
                                nextState = 8;
                                menuAnim.setAnimation(10, 1);
                            }
                        } else {
                            // Item 19 is "on" and 20 is "off". Sound is stored in setting slot 1
                            // and vibration in slot 3. Turning sound on plays music 0, and turning
                            // vibration on vibrates for 300 ms, so the change is noticed at once.
                            if ((menuItems[menuCursor] & 0xfffffff) == 19) {
                                switch (menuMode) {
                                    case 1:
                                        setSoundEnabled(true);
                                        saveSetting(1, 1);
                                        playMusic(0, true);
                                        break;
                                    case 2:
                                        setVibrationEnabled(true);
                                        saveSetting(3, 1);
                                        vibrate(300);
                                        break;
                                    default:
                                        break;
                                }
                            } else if ((menuItems[menuCursor] & 0xfffffff) == 20) {
                                switch (menuMode) {
                                    case 1:
                                        // Music is stopped before sound is disabled.
                                        stopMusic();
                                        setSoundEnabled(false);
                                        saveSetting(1, 0);
                                        break;
                                    case 2:
                                        setVibrationEnabled(false);
                                        saveSetting(3, 0);
                                        break;
                                    default:
                                        break;
                                }
                            }
                            // Either choice returns to the options menu (8).
                            confirmMenuItem();
                            popupMode = 4;
                            nextState = 8;
                            menuAnim.setAnimation(10, 1);
                        }
                        finishMenuUpdate(true);
                    }
                    if (phase == 2 && (needsRedraw || GameUtil.interrupted)) {
                        GameUtil.graphics.drawImage(backgrounds[0], 0, 0, 0);
                        setOverlayColor(-1879048192);
                        fillOverlay(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
                        drawMenu(GameUtil.graphics, -2135944429, -1);
                        if (menuAnim.animation == 9 || menuAnim.animation == 8 && menuAnim.frame > 3) {
                            drawMenuCursor(GameUtil.graphics, Metrics.MENU_Y + (Metrics.MENU_HEIGHT >> 1));
                        }
                        GameUtil.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
                        switch (menuMode) {
                            case 1:
                                spriteSets[2].drawTitle(GameUtil.graphics, getText(14), GameUtil.screenWidth >> 1,
                                        Metrics.TITLE_Y, 3, true);
                                break;
                            case 2:
                                spriteSets[2].drawTitle(GameUtil.graphics, getText(67), GameUtil.screenWidth >> 1,
                                        Metrics.TITLE_Y, 3, true);
                                break;
                            default:
                                break;
                        }
                        needsRedraw = false;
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
                        buildMenuColumns(4, pauseMenuItems, 3, 2);
                        menuAnim.setAnimation(17, 1);
                        setSoftKeys(2, 0, false);
                        stopMusic();
                        stopMusic();
                        menuDirty = 1;
                        needsRedraw = true;
                        setOverlayColor(-1946157056);
                        gamePaused = true;
                        hintIndex = -1;
                        hintTimer = 0;
                    }
                    if (phase == 3) {
                        menuSelections[4] = 0;
                    }
                    if (phase == 1) {
                        if (dialogAnswered) {
                            dialogAnswered = false;
                            menuDirty = 1;
                            // A yes to dialog 80 ends the level and returns to the main menu
                            // through loading kind 2, clearing levelActive first.
                            if (dialogId == 80 && dialogChoice == 1) {
                                loadingKind = 2;
                                nextState = 6;
                                levelActive = false;
                                changeState(4);
                                // break leaves the switch, skipping the rest of this update.
                                break;
                            }
                            if (dialogId == 25 && dialogChoice == 1) {
                                GameUtil.exitState = -1;
                                break;
                            }
                        } else {
                            updateMenuNavigation();
                            int key;
                            if ((key = GameUtil.getKeyPressed()) != 18 && key != 5 && key != 11) {
                                // Back (19) resumes play the same way as the resume entry, with
                                // leave animation 19.
                                if (key == 19) {
                                    cancelMenu();
                                    popupMode = 4;
                                    nextState = 14;
                                    menuAnim.setAnimation(19, 1);
                                    gamePaused = true;
                                }
                            } else {
                                confirmMenuItem();
                                if ((menuItems[menuCursor] & 0xfffffff) == 78) {
                                    popupMode = 4;
                                    nextState = 14;
                                    menuAnim.setAnimation(19, 1);
                                } else if ((menuItems[menuCursor] & 0xfffffff) == 38) {
                                    popupMode = 4;
                                    nextState = 11;
                                    menuAnim.setAnimation(19, 1);
                                } else if ((menuItems[menuCursor] & 0xfffffff) == 39) {
                                    popupMode = 4;
                                    nextState = 24;
                                    // instructionsFromMenu false marks help as opened from the
                                    // pause menu. The main menu sets it true.
                                    instructionsFromMenu = false;
                                    menuAnim.setAnimation(19, 1);
                                } else if ((menuItems[menuCursor] & 0xfffffff) == 31) {
                                    popupMode = 5;
                                    showDialog(80, 0, true);
                                } else if ((menuItems[menuCursor] & 0xfffffff) == 43) {
                                    popupMode = 5;
                                    showDialog(25, 0, true);
                                }
                            }
                            finishMenuUpdate(true);
                        }
                    }
                    if (phase == 2 && (needsRedraw || GameUtil.interrupted)) {
                        drawGame();
                        if (!dialogOpen) {
                            drawMenu(GameUtil.graphics, -2135944429, -1);
                            // The title shows only while the pause menu is idle (animation 18) or
                            // its opening animation 17 is past frame 0.
                            if (menuAnim.animation == 18 || menuAnim.animation == 17 && menuAnim.frame > 0) {
                                spriteSets[2].drawTitle(GameUtil.graphics, getText(75), GameUtil.screenWidth >> 1,
                                        Metrics.PAUSE_TITLE_Y + 10, 17, true);
                                drawMenuDecorations();
                            }
                            GameUtil.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
                        }
                        needsRedraw = false;
                    }
                    return;
                }
            case 11:
                {
                    if (phase == 0) {
                        buildMenuColumns(2, optionsMenuItems, 3, 2);
                        // In-game options hide the progress reset (66) and entry 21, and always
                        // start at the top.
                        setMenuItemHidden(66, true);
                        setMenuItemHidden(21, true);
                        setSoftKeys(2, 0, false);
                        menuDirty = 1;
                        menuCursor = 0;
                        menuScroll = 0;
                        needsRedraw = true;
                    }
                    if (phase == 3) {
                        menuSelections[2] = menuCursor;
                    }
                    if (phase == 1) {
                        updateMenuNavigation();
                        int key;
                        if ((key = GameUtil.getKeyPressed()) != 18 && key != 5 && key != 11) {
                            if (key == 19) {
                                cancelMenu();
                                popupMode = 4;
                                nextState = 10;
                                menuAnim.setAnimation(19, 1);
                            }
                        } else {
                            confirmMenuItem();
                            if ((menuItems[menuCursor] & 0xfffffff) == 14) {
                                menuSelections[3] = isSoundEnabled() ? 0 : 1;
                                menuMode = 1;
                                popupMode = 4;
                                nextState = 12;
                                menuAnim.setAnimation(19, 1);
                            } else if ((menuItems[menuCursor] & 0xfffffff) == 67) {
                                menuSelections[3] = isVibrationEnabled() ? 0 : 1;
                                menuMode = 2;
                                popupMode = 4;
                                nextState = 12;
                                menuAnim.setAnimation(19, 1);
                            }
                        }
                        finishMenuUpdate(true);
                    }
                    if (phase == 2 && (needsRedraw || GameUtil.interrupted)) {
                        drawGame();
                        GameUtil.graphics.setColor(0);
                        // Black bands 40 px high cover the top and bottom of the paused game.
                        GameUtil.fillRect(0, 0, GameUtil.screenWidth, 40);
                        GameUtil.fillRect(0, GameUtil.screenHeight - 40, GameUtil.screenWidth, 40);
                        drawMenu(GameUtil.graphics, -2135944429, -1);
                        if (menuAnim.animation == 18 || menuAnim.animation == 17 && menuAnim.frame > 0) {
                            spriteSets[2].drawTitle(GameUtil.graphics, getText(38), GameUtil.screenWidth >> 1,
                                    Metrics.PAUSE_TITLE_Y + 10, 3, true);
                            drawMenuDecorations();
                        }
                        GameUtil.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
                        needsRedraw = false;
                    }
                    return;
                }
            case 12:
                runPauseToggleMenu(phase);
                return;
            case 13:
                runInfoScreen(phase);
                return;
            case 14:
                {
                    if (phase == 0) {
                        Actor.inputBlocked = false;
                        setSoftKeys(-2, -1, false);
                        loadingKind = 4;
                        cinematicFrame = 0;
                        cinematicTimer = 0;
                        cinematicStep = 0;
                        // In gameMode 10, sound 0 plays and currentMusic keeps its earlier value.
                        // Otherwise the music comes from levelMusic, indexed by level id.
                        if (gameMode == 10) {
                            if (isSoundEnabled()) {
                                Sprite.startSound(0);
                            }
                        } else {
                            currentMusic = levelMusic[currentLevel];
                        }
                        playMusic(currentMusic, true);
                        pauseRequested = false;
                        Actor.levelComplete = false;
                        focusActor = player;
                        // The skip soft key shows only during a cutscene (phase 2) or a dialog
                        // that returns to one.
                        if (skipEnabled && (gamePhase == 2 || gamePhase == 1 && returnPhase == 2)) {
                            setSoftKeys(-2, 5, false);
                        }
                        if (gameMode == 4) {
                            hintIndex = 1;
                        }
                        levelStarted = true;
                    }
                    if (phase == 1) {
                        // move each sorted actor's depth towards the target depth
                        for (int index = 0; index < 44; index++) {
                            if (Actor.active[index] && Actor.depthSorted[index]) {
                                int depth = Actor.actors[index].getDepth();
                                // With depthInterval 0 the depth is only written back unchanged.
                                // Checking it first also keeps the modulo below from dividing by
                                // zero.
                                if (depthInterval == 0) {
                                    Actor.actors[index].setDepth(depth);
                                } else if (frameCount % depthInterval == 0) {
                                    int difference;
                                    // The step is capped at depthStep and at the remaining
                                    // distance, so depth never overshoots the target. With target
                                    // 25 and depthStep 4, depth 10 becomes 14 and depth 23 becomes
                                    // 25.
                                    int step = ((difference = targetDepth - depth) < 0 ? -difference : difference) > depthStep
                                            ? depthStep
                                            : difference < 0 ? -difference : difference;
                                    if (difference > 0) {
                                        Actor.actors[index].setDepth(depth + step);
                                    } else if (difference < 0) {
                                        Actor.actors[index].setDepth(depth - step);
                                    }
                                }
                            }
                        }
                        boolean qteDone = false;
                        if (qteKey > -1 && qteActive) {
                            // A positive qteHoldTime turns the prompt into a hold. Letting go
                            // resets it to 250, and only unbroken holding counts it down to zero;
                            // with frameTime 50 that takes five frames. A release puts it back to
                            // 250 rather than zero, so the prompt stays a hold prompt.
                            if (qteHoldTime > 0) {
                                int heldKey;
                                // A quick-time prompt accepts key code 6 + qteKey or one paired
                                // alternate: qteKey 2 with 1, 6 with 4, 4 with 3, 8 with 2, 5 with
                                // 5. The press check below repeats the same pairs, so both lists
                                // must change together.
                                if ((heldKey = GameUtil.getHeldKey()) != 6 + qteKey && (qteKey != 2 || heldKey != 1)
                                        && (qteKey != 6 || heldKey != 4) && (qteKey != 4 || heldKey != 3)
                                        && (qteKey != 8 || heldKey != 2) && (qteKey != 5 || heldKey != 5)) {
                                    qteHoldTime = 250;
                                } else {
                                    qteHoldTime -= GameUtil.frameTime;
                                    new StringBuffer().append("HOLDING QTEkey. Time left = ").append(qteHoldTime);
                                }
                                if (qteHoldTime <= 0) {
                                    qteDone = true;
                                }
                            } else {
                                int pressedKey;
                                if ((pressedKey = GameUtil.getKeyPressed()) == 6 + qteKey || qteKey == 2 && pressedKey == 1
                                        || qteKey == 6 && pressedKey == 4 || qteKey == 4 && pressedKey == 3
                                        || qteKey == 8 && pressedKey == 2 || qteKey == 5 && pressedKey == 5) {
                                    qteDone = true;
                                }
                            }
                            if (qteDone) {
                                qteSuccess = true;
                                qteAnim.setAnimation(32 + qteKey, -1);
                                qteCooldown = 1500;
                                qteActive = false;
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
                        if ((tickAccumulator += GameUtil.frameTime >> (Actor.slowMotion > 0 ? 1 : 0)) >= 66) {
                            tickAccumulator %= 66;
                            tick = true;
                        }
                        // Ambient events run only on level id levelIds[10] (11), during play or
                        // cutscenes. ambientTimer counts frames and is refilled with a value
                        // between 50 and 150.
                        if (currentLevel == levelIds[10] && (gamePhase == 0 || gamePhase == 2)) {
                            if (ambientTimer > 0) {
                                ambientTimer--;
                            } else {
                                spawnAmbientEvent();
                                ambientTimer = GameUtil.random(50, 150);
                            }
                        }
                        // gamePhase values: 0 and 5 run the world on ticks and the player every
                        // frame, 1 is dialog, 2 cutscene, 3 ending cinematic, and 6 runs the world
                        // only.
                        switch (gamePhase) {
                            case 0:
                                if (tick) {
                                    updateWorld();
                                }
                                updatePlayer();
                                break;
                            case 1:
                                // A positive dialogActorId means an actor's speech that a key
                                // closes. Otherwise the scrolling text box below runs.
                                if (dialogActorId > 0) {
                                    // Holding 18 during speech that returns to a cutscene skips
                                    // the whole scene to skipTarget.
                                    if (returnPhase == 2 && skipEnabled && GameUtil.isKeyHeld(18)) {
                                        Actor speaker = Actor.get(dialogActorId);
                                        speaker.talkState = 0;
                                        speaker.talkTarget = -1;
                                        setGamePhase(returnPhase);
                                        resumeGameplay();
                                        finishCinematic();
                                        jumpToScene(skipTarget, false);
                                        break;
                                    }
                                    if (!GameUtil.wasKeyPressed(11) && !GameUtil.wasKeyPressed(5)) {
                                        break;
                                    }
                                    Actor speaker = Actor.get(dialogActorId);
                                    speaker.talkState = 0;
                                    speaker.talkTarget = -1;
                                    GameUtil.clearKeys();
                                    new StringBuffer().append("Goto to State = ").append(returnPhase);
                                    // Returning to phase 1 would reopen the dialog, so the return
                                    // falls back to phase 0.
                                    if (1 == returnPhase) {
                                        returnPhase = 0;
                                        new StringBuffer().append("Fail Safe from getting stuck in Dialog Mode = ")
                                                .append(returnPhase);
                                    }
                                    setGamePhase(returnPhase);
                                    if (currentLevel == levelIds[14]) {
                                        player.setMode(0);
                                    }
                                    break;
                                }
                                dialogAnim.update(GameUtil.frameTime);
                                switch (dialogPhase) {
                                    case 0:
                                        if (GameUtil.isKeyHeld(11) || GameUtil.isKeyHeld(5)) {
                                            dialogScroll += dialogScrollStep;
                                        }
                                        // Past the end, the scroll steps back once to stay within
                                        // dialogScrollMax, and the box closes with animation 14.
                                        // Phase 2 returns to the game once that animation ends.
                                        if (dialogScroll >= dialogScrollMax) {
                                            dialogScroll -= dialogScrollStep;
                                            dialogPhase = 2;
                                            dialogAnim.setAnimation(14, 1);
                                        }
                                        break;
                                    case 1:
                                        // Phase 1 waits for the opening animation, then loops the
                                        // idle animation 13.
                                        if (dialogAnim.isFinished()) {
                                            dialogPhase = 0;
                                            dialogAnim.setAnimation(13, -1);
                                        }
                                        break;
                                    case 2:
                                        if (dialogAnim.isFinished()) {
                                            setGamePhase(returnPhase);
                                            if (currentLevel == levelIds[14]) {
                                                player.setMode(0);
                                            }
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 2:
                                if (tick) {
                                    updateWorld();
                                    if (skipEnabled && GameUtil.isKeyHeld(18)) {
                                        resumeGameplay();
                                        finishCinematic();
                                        jumpToScene(skipTarget, false);
                                    } else if (isSceneDone()) {
                                        resumeGameplay();
                                    }
                                    // camera shake
                                    if (shakeFrames > 0) {
                                        shakeFrames--;
                                        // The base position is read from layer 1 in pixels on
                                        // every tick and shifted into fixed point. The random
                                        // offset is added to it, and the result is written back to
                                        // the layer through fromFixed.
                                        cameraActor.posX = Sprite.layerData[1][12] << 8;
                                        cameraActor.posY = Sprite.getLayerY(1) << 8;
                                        // The subtraction binds tighter than the shift, so the
                                        // whole pixel offset goes into 8-bit fixed point. With
                                        // shakeAmplitude 3 the draw is 0..6, giving -3..3 pixels,
                                        // or -768..768 after the shift.
                                        int shakeX = GameUtil.random(0, shakeAmplitude << 1) - shakeAmplitude << 8;
                                        int shakeY = GameUtil.random(0, shakeAmplitude << 1) - shakeAmplitude << 8;
                                        cameraActor.posX = cameraActor.posX + shakeX;
                                        cameraActor.posY = cameraActor.posY + shakeY;
                                        Sprite.setLayerPosition(1, GameUtil.fromFixed(cameraActor.posX),
                                                GameUtil.fromFixed(cameraActor.posY));
                                    }
                                }
                                break;
                            case 3:
                                if (tick) {
                                    // On level id levelIds[14], the ending cinematic finishes at
                                    // once.
                                    if (currentLevel == levelIds[14]) {
                                        finishCinematic();
                                        break;
                                    }
                                    new StringBuffer().append("Ending cinematic, ").append(cinematicTimer);
                                    // cinematicTimer counts ticks. At zero the camera plays
                                    // animation 23, control returns to the player, and the phase
                                    // goes back to 0.
                                    if (--cinematicTimer <= 0) {
                                        cinematicTimer = 0;
                                        cameraActor.playAnimation(23, -1);
                                        Actor.removeDead();
                                        setSoftKeys(-2, -1, false);
                                        if (cinematicTimer <= 0) {
                                            if (currentLevel == levelIds[0] && !introSeen) {
                                                player.setMode(0);
                                            }
                                            player.cinematicMode = false;
                                            player.inputLocked = false;
                                            player.scripted = false;
                                            setGamePhase(0);
                                        } else {
                                            new StringBuffer().append("GPS = ").append(gamePhase);
                                        }
                                        player.cinematicMode = false;
                                        // endingReached is set only if the player is in animation
                                        // 110 or 111 at that moment.
                                        if (player.sprite.animation != 110 && player.sprite.animation != 111) {
                                            break;
                                        }
                                        endingReached = true;
                                    }
                                }
                                break;
                            case 5:
                                if (tick) {
                                    updateWorld();
                                }
                                updatePlayer();
                                break;
                            case 6:
                                if (tick) {
                                    updateWorld();
                                }
                                break;
                            default:
                                break;
                        }
                        // Sorting, dead removal, hazards and falling objects are paused during
                        // cutscenes and the ending (phases 2 and 3).
                        if (gamePhase != 2 && gamePhase != 3) {
                            // Clearing the sorted flag makes sortActors re-sort on every frame.
                            Actor.sorted = false;
                            Actor.sortActors();
                            Actor.removeDead();
                            if (hazardsActive) {
                                updateHazards();
                            }
                            if (fallingObjectsActive) {
                                // fallingObjectTimer counts down by frameTime. At zero one object
                                // spawns at fallingObjectX and the timer restarts from
                                // spawnInterval. In the last 1300 before that, while
                                // Actor.activeSpawns <= 0, event 123 is raised and fallingObjectX
                                // keeps following player.targetX.
                                if ((fallingObjectTimer -= GameUtil.frameTime) <= 0) {
                                    Actor.spawn(1, GameUtil.fromFixed(player.posY) + 100,
                                            GameUtil.fromFixed(player.posY + 2) + 100, fallingObjectX,
                                            fallingObjectX + 2, GameUtil.screenHeight + 40 + GameUtil.fromFixed(player.offsetY));
                                    fallingObjectTimer = spawnInterval;
                                } else if (fallingObjectTimer <= 1300 && Actor.activeSpawns <= 0) {
                                    triggerEvent(123, 1300, -1, -1, -1);
                                    fallingObjectX = player.targetX;
                                }
                            }
                        }
                        Actor.updateAll(1);
                        updateEffects();
                        // The overlay animation advances while the overlay is active or
                        // overlayTimer is still positive.
                        if (overlayActive || overlayTimer > 0) {
                            overlayAnim.update(GameUtil.frameTime);
                        }
                        updateCamera();
                        if (flashActive) {
                            // Phase 0 waits 50 once; after that, each further 50 advances
                            // flashIndex until the sequence ends. The first entry therefore lasts
                            // 100 and later ones 50.
                            switch (flashPhase) {
                                case 0:
                                    if ((flashTimer += GameUtil.frameTime) >= 50) {
                                        flashTimer = 0;
                                        flashPhase = 1;
                                    }
                                    break;
                                case 1:
                                    if ((flashTimer += GameUtil.frameTime) >= 50) {
                                        if (++flashIndex >= flashSequence.length) {
                                            flashActive = false;
                                        }
                                        flashTimer = 0;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        // Pause opens on key 19 or when the app is interrupted. pauseRequested
                        // stops an interruption lasting several frames from reopening it, and
                        // entering gameplay clears it again. pauseBlocked suppresses both
                        // triggers. After changeState(10), the rest of this update still runs.
                        if ((GameUtil.getKeyPressed() == 19 || GameUtil.interrupted && !pauseRequested) && !pauseBlocked) {
                            pauseRequested = true;
                            pauseAudio();
                            pauseAudio();
                            GameUtil.clearKeys();
                            // The pause menu always reopens on its first entry.
                            menuSelections[4] = 0;
                            changeState(10);
                        }
                        // key sequences typed during play
                        boolean cheatUsed;
                        // These in-play codes follow the same rules as the menu codes: a matching
                        // key advances, another real key resets, and -1 keeps progress.
                        cheats: {
                            int key;
                            if ((key = GameUtil.getKeyPressed()) == levelSkipCode[levelSkipProgress]) {
                                if (++levelSkipProgress == levelSkipCode.length) {
                                    levelSkipProgress = 0;
                                    // currentLevel holds a level id, so it is mapped back to its
                                    // position in levelIds to find the id of the next level.
                                    triggerEvent(114, levelIds[levelIndexOf(currentLevel) + 1], -1, -1, -1);
                                    cheatUsed = true;
                                    break cheats;
                                }
                            } else if (key != -1) {
                                levelSkipProgress = 0;
                            }
                            // Once the whole bonus code is typed, the next real key picks the
                            // bonus. Keys 7, 8 and 9 give 1000, 2000 and 3000 points, with
                            // statBonus 100, 200 and 300. Any other key just closes the code and
                            // is consumed.
                            if (bonusCodeProgress == bonusCode.length) {
                                if (key != -1) {
                                    bonusCodeProgress = 0;
                                    if (key == 7) {
                                        Actor.bonusPoints = 1000;
                                        statBonus = 100;
                                    } else if (key == 8) {
                                        Actor.bonusPoints = 2000;
                                        statBonus = 200;
                                    } else if (key == 9) {
                                        Actor.bonusPoints = 3000;
                                        statBonus = 300;
                                    }
                                    cheatUsed = true;
                                } else {
                                    cheatUsed = false;
                                }
                            } else {
                                if (key == bonusCode[bonusCodeProgress]) {
                                    new StringBuffer().append("Cheat code: ").append(levelSkipProgress);
                                    bonusCodeProgress++;
                                } else if (key != -1) {
                                    bonusCodeProgress = 0;
                                }
                                if (key == toggleCode[toggleCodeProgress]) {
                                    if (++toggleCodeProgress == levelSkipCode.length) {
                                        toggleCodeProgress = 0;
                                        if (Actor.invincible) {
                                            Actor.invincible = false;
                                        } else {
                                            Actor.invincible = true;
                                        }
                                        cheatUsed = true;
                                    } else {
                                        cheatUsed = false;
                                    }
                                } else {
                                    if (key != -1) {
                                        toggleCodeProgress = 0;
                                    }
                                    cheatUsed = false;
                                }
                            }
                        }
                        // A used code ends the update before the debug toggle below.
                        if (cheatUsed) {
                            return;
                        }
                        // This checks a held key, not a press. debugMode therefore advances once
                        // per update for as long as key 17 is held, cycling 0 (off), 1 (info), 2
                        // (nothing), 3 (grid), then back to 0.
                        if (GameUtil.isKeyHeld(17)) {
                            switch (debugMode) {
                                case 0:
                                    debugMode = 1;
                                    debugInfo = true;
                                    debugGrid = false;
                                    break;
                                case 1:
                                    debugMode = 2;
                                    debugInfo = false;
                                    debugGrid = false;
                                    break;
                                case 2:
                                    debugGrid = true;
                                    debugMode = 3;
                                    debugInfo = false;
                                    break;
                                case 3:
                                    debugMode = 0;
                                    debugInfo = false;
                                    debugGrid = false;
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    if (phase == 2) {
                        drawGame();
                    }
                    return;
                }
            case 15:
                runCreditsScreen(phase);
                return;
            case 19:
                runTransitionScreen(phase);
                return;
            case 20:
                runResultScreen(phase);
                return;
            case 21:
                runExtrasScreen(phase);
                return;
            case 22:
                runGameOverScreen(phase);
                return;
            case 23:
                runLanguageScreen(phase);
                return;
            case 24:
                runInstructionsScreen(phase);
                return;
            case 25:
                runConfirmScreen(phase);
                return;
            case 26:
                runToggleSettingScreen(phase);
                return;
            case 27:
                runPromoScreen(phase);
                return;
            default:
                {
                    new StringBuffer().append("State [").append(state).append("] is undefined.");
                    break;
                }
        }
    }
}
