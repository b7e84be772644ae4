import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameUtil implements GameLayout, ScreenSize, Metrics {
    /**
     * Remembered cursor per menu: slot 0 main, 2 options, 3 on/off, 4 pause, 6 level select, 9
     * language, 10 toggle setting.
     */
    private static int[] cinematicSlots = new int[11];
    /**
     * Levels in play order. An index is a progress position, and saveData[9] stores one. The
     * values are level ids, held in currentLevel and used to index per-level tables and texts.
     * Position 1, for example, is level id 2.
     */
    public static final int[] levelIds = {0, 2, 1, 3, 7, 6, 9, 8, 10, 11, 12, 13, 14, 15, 16, 17, 18};
    private static int[] levelScores;
    private static int[] levelStars;
    private static int[] levelBonuses;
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
                        GameUtil.openPackRange("/1", 0, 1);
                        GameUtil.encoding = "UTF-8";
                        images = new Image[2];
                        sprites = new AnimationSet[14];
                        setMusicFlag(false);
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
                            GameUtil.openPackAt("/" + GameUtil.getPackName(saveData[0]), 0);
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
                        needsRedraw2 = true;
                        safeArea = new int[4];
                        GameUtil.openPackRange("/1", 0, 1);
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
                        // && short-circuits, so consumePendingLevel is only tried after elapsedTime2 passes
                        // 14500. When it returns false, the loading screen runs with the title
                        // screen (3) as its target.
                        if (elapsedTime2 > 14500 && !consumePendingLevel()) {
                            lastMenuId = 3;
                            screenCode = 0;
                            setPendingState(4);
                        }
                    }
                    if (phase == 2) {
                        // Intro timeline by elapsedTime2: below 7000 the animated logo on white, up
                        // to 10500 the second logo on white, then the intro text on black until
                        // loading starts.
                        if (elapsedTime2 < 7000) {
                            // setColor uses only the low 24 bits, so -1 is white and -16777216 is
                            // black.
                            GameUtil.graphics.setColor(-1);
                            GameUtil.fillRect(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
                            mapPanel.draw();
                            needsRedraw2 = false;
                        } else if (elapsedTime2 < 10500) {
                            GameUtil.graphics.setColor(-1);
                            GameUtil.fillRect(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
                            sprites[12].drawFrame(GameUtil.graphics, 0, GameUtil.screenWidth >> 1,
                                    GameLayout.LOGO_Y, 0, 0, 0);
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
                                cinematicData = sprites[1].wrapLines(pageText, GameUtil.screenWidth - 30);
                            }
                            sprites[3].setPalette(0);
                            sprites[3].drawText(GameUtil.graphics, pageText, cinematicData,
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
                        setMessage(-1, -1, false);
                        delayTimer = 2;
                        showMenu(13, 0, false);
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
                                    setMusicFlag(true);
                                    playSound(0, true);
                                } else {
                                    setMusicFlag(false);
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
                        setMessage(-1, -1, false);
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
                        // The resource cache restarts with 17 fresh slots, and System.gc runs
                        // before loading so that released data can be reclaimed first.
                        SoundPlayer.trackIndex = -1;
                        SoundPlayer.clips = new ByteArrayInputStream[17];
                        SoundPlayer.clipSizes = new int[17];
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
                        // this frame. consumePendingLevel therefore waits for the player's confirm even
                        // after loading is done, while runLoadStep keeps running every frame.
                        if ((screenCode == 1 || loadPhase == 1) && (key = GameUtil.getKeyPressed()) != 5
                                && key != 11) {
                            return;
                        }
                        if (loadDone && !GameUtil.interrupted) {
                            consumePendingLevel();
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
                                if ((barFill = GameLayout.BAR_WIDTH * loadProgress / loadStepCount) > GameLayout.BAR_WIDTH) {
                                    barFill = GameLayout.BAR_WIDTH;
                                }
                                int barX = GameLayout.BAR_X;
                                int barY = GameLayout.BAR_Y;
                                int barWidth = GameLayout.BAR_WIDTH;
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
                            sprites[13].drawFrame(GameUtil.graphics, 7, GameLayout.PREVIEW_FRAME_X, 0, 0, 0, 0);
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
                        setupTitleMenu();
                        setMessage(-1, 0, false);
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
                        needsRedraw2 = true;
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
                                showMenu(383, 0, true);
                                lastSlot = 0;
                                bubbleRow = 0;
                                posY = 0;
                                bubbleCol = 0;
                                posZ = 0;
                                bubbleScale = 0;
                                posW = 0;
                                Actor.score = 0;
                                elapsedTime = 0;
                                // saveData[36] holds the lives count and saveData[9] the progress
                                // position in levelIds. Both return to new-game values before
                                // saveGame.
                                saveData[36] = 3;
                                Actor.lives = 3;
                                saveData[9] = 0;
                                // Saved totals are stored big-endian, four bytes each: 20-23
                                // score, 24-27 time, 28-31 count, 32-35 bonus. A value 0x01020304
                                // would be stored as 1, 2, 3, 4. Here all four are zero.
                                saveData[20] = (byte) (lastSlot >> 24);
                                saveData[21] = (byte) (lastSlot >>> 16);
                                saveData[22] = (byte) (lastSlot >>> 8);
                                saveData[23] = (byte) lastSlot;
                                saveData[24] = (byte) (posY >> 24);
                                saveData[25] = (byte) (posY >>> 16);
                                saveData[26] = (byte) (posY >>> 8);
                                saveData[27] = (byte) posY;
                                saveData[28] = (byte) (posZ >> 24);
                                saveData[29] = (byte) (posZ >>> 16);
                                saveData[30] = (byte) (posZ >>> 8);
                                saveData[31] = (byte) posZ;
                                saveData[32] = (byte) (posW >> 24);
                                saveData[33] = (byte) (posW >>> 16);
                                saveData[34] = (byte) (posW >>> 8);
                                saveData[35] = (byte) posW;
                                saveGame();
                            } else if (commandId == 383 && commandResult == 1) {
                                currentLevel = levelIds[14];
                                stopMusic();
                                lastMenuId = 14;
                                screenCode = 1;
                                setPendingState(4);
                            } else if (commandId == 383 && commandResult == 0) {
                                currentLevel = levelIds[12];
                                stopMusic();
                                lastMenuId = 14;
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
                                if ((key = GameUtil.getKeyPressed()) == sequenceA[sequenceAIndex]) {
                                    if (++sequenceAIndex == sequenceA.length) {
                                        sequenceAIndex = 0;
                                        qteDoneA = true;
                                        delayTimer = 2;
                                        showText(getText(72));
                                        cheatUsed = true;
                                        break cheats;
                                    }
                                } else if (key != -1) {
                                    sequenceAIndex = 0;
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
                                if (key == cheatSeqU[cheatIndexU]) {
                                    if (++cheatIndexU == cheatSeqU.length) {
                                        cheatIndexU = 0;
                                        unlockMask = 268435455;
                                        delayTimer = 2;
                                        showText(getText(74));
                                        cheatUsed = true;
                                    } else {
                                        cheatUsed = false;
                                    }
                                } else {
                                    if (key != -1) {
                                        cheatIndexU = 0;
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
                            // Confirm is refused while victory is set. The flag and the key
                            // state are cleared only once no key is held, so a key still held down
                            // cannot select an item.
                            if (GameUtil.getHeldKey() == -1 && victory) {
                                victory = false;
                                GameUtil.clearKeys();
                            }
                            int key;
                            if (((key = GameUtil.getKeyPressed()) == 18 || key == 5 || key == 11) && !victory) {
                                // Confirm is ignored until the menu's idle animation 9 is running,
                                // so presses during the opening animation do nothing.
                                if (animatorA.sequence != 9) {
                                    return;
                                }
                                playMenuSounds();
                                // Menu entries carry flag bits above bit 27. Only the low 28 bits
                                // are the item id, so every comparison masks with 0xfffffff.
                                if ((menuItems[selectedIndex] & 0xfffffff) == 33) {
                                    cinematicSlots[0] = selectedIndex;
                                    fastStart = false;
                                    // With no progress (saveData[9] == 0), dialog 71 is skipped;
                                    // its yes-answer wipes the saved totals. The start-level
                                    // choice, dialog 383, comes up directly.
                                    if (saveData[9] == 0) {
                                        delayTimer = 5;
                                        showMenu(383, 0, true);
                                    } else {
                                        delayTimer = 5;
                                        showMenu(71, 0, true);
                                    }
                                } else if ((menuItems[selectedIndex] & 0xfffffff) == 77) {
                                    fastStart = false;
                                    // Continue resumes at the saved progress position.
                                    currentLevel = levelIds[saveData[9]];
                                    stopMusic();
                                    // Seeding from frameCount makes the random sequence depend on
                                    // the moment the player confirmed.
                                    GameUtil.seedRandom(frameCount);
                                    lastMenuId = 14;
                                    screenCode = 1;
                                    setPendingState(4);
                                } else if ((menuItems[selectedIndex] & 0xfffffff) != 49
                                        && (menuItems[selectedIndex] & 0xfffffff) != 50
                                        && (menuItems[selectedIndex] & 0xfffffff) != 51) {
                                    if ((menuItems[selectedIndex] & 0xfffffff) == 45) {
                                        fastStart = true;
                                        cinematicSlots[6] = 0;
                                        delayTimer = 4;
                                        lastMenuId = 7;
                                        // Leaving a menu only sets lastMenuId, delayTimer 4 and the
                                        // leave animation 10. setPendingState is not called here.
                                        animatorA.start(10, 1);
                                    } else if ((menuItems[selectedIndex] & 0xfffffff) == 38) {
                                        cinematicSlots[2] = 0;
                                        delayTimer = 4;
                                        lastMenuId = 8;
                                        animatorA.start(10, 1);
                                    } else if ((menuItems[selectedIndex] & 0xfffffff) == 333) {
                                        cinematicSlots[9] = 0;
                                        delayTimer = 4;
                                        lastMenuId = 23;
                                        animatorA.start(10, 1);
                                    } else if ((menuItems[selectedIndex] & 0xfffffff) == 39) {
                                        ghostMode = true;
                                        delayTimer = 4;
                                        lastMenuId = 24;
                                        animatorA.start(10, 1);
                                    } else if ((menuItems[selectedIndex] & 0xfffffff) == 41) {
                                        delayTimer = 4;
                                        lastMenuId = 15;
                                        animatorA.start(10, 1);
                                    } else if ((menuItems[selectedIndex] & 0xfffffff) == 43) {
                                        delayTimer = 5;
                                        showMenu(25, 0, true);
                                    } else if ((menuItems[selectedIndex] & 0xfffffff) == 44) {
                                        stopMusic();
                                        lastMenuId = 18;
                                        screenCode = 1;
                                        setPendingState(4);
                                    } else if ((menuItems[selectedIndex] & 0xfffffff) == 46) {
                                        delayTimer = 4;
                                        lastMenuId = 13;
                                        animatorA.start(10, 1);
                                    } else if ((menuItems[selectedIndex] & 0xfffffff) == 47) {
                                        delayTimer = 4;
                                        lastMenuId = 21;
                                        animatorA.start(10, 1);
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
                        // The menu is repainted only when needsRedraw2 is set, a promo is present,
                        // or the app was interrupted; otherwise the last frame stays on screen.
                        // Code that changes what a menu shows must set needsRedraw2.
                        if (needsRedraw2 || promo || GameUtil.interrupted) {
                            GameUtil.graphics.drawImage(images[0], 0, 0, 0);
                            if (!busy) {
                                resetCursor(GameUtil.graphics, -2135944429, -1);
                                // The cursor appears once the menu is idle (animation 9), or when
                                // the opening animation 8 is past frame 3.
                                if (animatorA.sequence == 9 || animatorA.sequence == 8 && animatorA.frame > 3) {
                                    drawMenuList(GameUtil.graphics, Metrics.MENU_Y + (Metrics.MENU_HEIGHT >> 1));
                                }
                            }
                            needsRedraw2 = false;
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
                        setMessage(2, 0, false);
                        removeMenuItem(21, true);
                        dirtyTicks = 1;
                        needsRedraw2 = true;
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
                                syncSave();
                                saveGame();
                                showText(getText(70));
                                busy = true;
                            }
                        } else {
                            updateInput();
                            int key;
                            if ((key = GameUtil.getKeyPressed()) != 18 && key != 5 && key != 11) {
                                if (key == 19) {
                                    playIntroMusic();
                                    delayTimer = 4;
                                    lastMenuId = 6;
                                    animatorA.start(10, 1);
                                }
                            } else {
                                playMenuSounds();
                                if ((menuItems[selectedIndex] & 0xfffffff) == 14) {
                                    // The on/off menu lists "on" first, so an enabled setting
                                    // preselects index 0.
                                    cinematicSlots[3] = isMusicEnabled() ? 0 : 1;
                                    modeIndex = 1;
                                    delayTimer = 4;
                                    lastMenuId = 9;
                                    animatorA.start(10, 1);
                                } else if ((menuItems[selectedIndex] & 0xfffffff) == 67) {
                                    cinematicSlots[3] = isSfxEnabled() ? 0 : 1;
                                    // modeIndex tells the on/off state which setting it edits: 1
                                    // for sound, 2 for vibration.
                                    modeIndex = 2;
                                    delayTimer = 4;
                                    lastMenuId = 9;
                                    animatorA.start(10, 1);
                                } else if ((menuItems[selectedIndex] & 0xfffffff) == 66) {
                                    delayTimer = 5;
                                    showMenu(69, 0, true);
                                } else if ((menuItems[selectedIndex] & 0xfffffff) == 21) {
                                    cinematicSlots[10] = canContinue ? 1 : 0;
                                    delayTimer = 4;
                                    lastMenuId = 26;
                                    animatorA.start(10, 1);
                                    hasRetry = true;
                                }
                            }
                        }
                        updateDialog(true);
                    }
                    if (phase == 2 && (needsRedraw2 || GameUtil.interrupted)) {
                        GameUtil.graphics.drawImage(images[0], 0, 0, 0);
                        fillPattern(-1879048192);
                        fillAreaPattern(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
                        // While a dialog is open, or its answer is still unhandled, the dialog is
                        // drawn instead of the menu.
                        if (!busy && !bannerShown) {
                            resetCursor(GameUtil.graphics, -2135944429, -1);
                            sprites[2].drawString(GameUtil.graphics, getText(38), GameUtil.screenWidth >> 1,
                                    Metrics.TITLE_Y, 3, true);
                            if (animatorA.sequence == 9 || animatorA.sequence == 8 && animatorA.frame > 3) {
                                drawMenuList(GameUtil.graphics, Metrics.MENU_Y + (Metrics.MENU_HEIGHT >> 1));
                            }
                            GameUtil.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
                        } else {
                            render(GameUtil.graphics);
                        }
                        needsRedraw2 = false;
                    }
                    return;
                }
            case 9:
                {
                    if (phase == 0) {
                        initMenu(3, hintIds, 7);
                        setMessage(2, 0, false);
                        dirtyTicks = 1;
                        needsRedraw2 = true;
                    }
                    if (phase == 1) {
                        updateInput();
                        int key = GameUtil.getKeyPressed();
                        int keyAgain;
                        if ((keyAgain = GameUtil.getKeyPressed()) != 18 && keyAgain != 5 && keyAgain != 11) {
                            if (key == 19) {
                                playIntroMusic();
                                delayTimer = 4;
                                lastMenuId = 8;
                                animatorA.start(10, 1);
                            }
                        } else {
                            // Item 19 is "on" and 20 is "off". Sound is stored in setting slot 1
                            // and vibration in slot 3. Turning sound on plays music 0, and turning
                            // vibration on vibrates for 300 ms, so the change is noticed at once.
                            if ((menuItems[selectedIndex] & 0xfffffff) == 19) {
                                switch (modeIndex) {
                                    case 1:
                                        setMusicFlag(true);
                                        writeSaveByte(1, 1);
                                        playSound(0, true);
                                        break;
                                    case 2:
                                        setSfxFlag(true);
                                        writeSaveByte(3, 1);
                                        playSfx(300);
                                        break;
                                    default:
                                        break;
                                }
                            } else if ((menuItems[selectedIndex] & 0xfffffff) == 20) {
                                switch (modeIndex) {
                                    case 1:
                                        // Music is stopped before sound is disabled.
                                        stopMusic();
                                        setMusicFlag(false);
                                        writeSaveByte(1, 0);
                                        break;
                                    case 2:
                                        setSfxFlag(false);
                                        writeSaveByte(3, 0);
                                        break;
                                    default:
                                        break;
                                }
                            }
                            // Either choice returns to the options menu (8).
                            playMenuSounds();
                            delayTimer = 4;
                            lastMenuId = 8;
                            animatorA.start(10, 1);
                        }
                        updateDialog(true);
                    }
                    if (phase == 2 && (needsRedraw2 || GameUtil.interrupted)) {
                        GameUtil.graphics.drawImage(images[0], 0, 0, 0);
                        fillPattern(-1879048192);
                        fillAreaPattern(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
                        resetCursor(GameUtil.graphics, -2135944429, -1);
                        if (animatorA.sequence == 9 || animatorA.sequence == 8 && animatorA.frame > 3) {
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
                        needsRedraw2 = false;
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
                        animatorA.start(17, 1);
                        setMessage(2, 0, false);
                        stopMusic();
                        stopMusic();
                        dirtyTicks = 1;
                        needsRedraw2 = true;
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
                                lastMenuId = 6;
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
                                    playIntroMusic();
                                    delayTimer = 4;
                                    lastMenuId = 14;
                                    animatorA.start(19, 1);
                                    inCinematic = true;
                                }
                            } else {
                                playMenuSounds();
                                if ((menuItems[selectedIndex] & 0xfffffff) == 78) {
                                    delayTimer = 4;
                                    lastMenuId = 14;
                                    animatorA.start(19, 1);
                                } else if ((menuItems[selectedIndex] & 0xfffffff) == 38) {
                                    delayTimer = 4;
                                    lastMenuId = 11;
                                    animatorA.start(19, 1);
                                } else if ((menuItems[selectedIndex] & 0xfffffff) == 39) {
                                    delayTimer = 4;
                                    lastMenuId = 24;
                                    // ghostMode false marks help as opened from the
                                    // pause menu. The main menu sets it true.
                                    ghostMode = false;
                                    animatorA.start(19, 1);
                                } else if ((menuItems[selectedIndex] & 0xfffffff) == 31) {
                                    delayTimer = 5;
                                    showMenu(80, 0, true);
                                } else if ((menuItems[selectedIndex] & 0xfffffff) == 43) {
                                    delayTimer = 5;
                                    showMenu(25, 0, true);
                                }
                            }
                            updateDialog(true);
                        }
                    }
                    if (phase == 2 && (needsRedraw2 || GameUtil.interrupted)) {
                        renderFrame2();
                        if (!busy) {
                            resetCursor(GameUtil.graphics, -2135944429, -1);
                            // The title shows only while the pause menu is idle (animation 18) or
                            // its opening animation 17 is past frame 0.
                            if (animatorA.sequence == 18 || animatorA.sequence == 17 && animatorA.frame > 0) {
                                sprites[2].drawString(GameUtil.graphics, getText(75), GameUtil.screenWidth >> 1,
                                        Metrics.PAUSE_TITLE_Y + 10, 17, true);
                                drawStatsPanel();
                            }
                            GameUtil.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
                        }
                        needsRedraw2 = false;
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
                        setMessage(2, 0, false);
                        dirtyTicks = 1;
                        selectedIndex = 0;
                        scrollOffset = 0;
                        needsRedraw2 = true;
                    }
                    if (phase == 3) {
                        cinematicSlots[2] = selectedIndex;
                    }
                    if (phase == 1) {
                        updateInput();
                        int key;
                        if ((key = GameUtil.getKeyPressed()) != 18 && key != 5 && key != 11) {
                            if (key == 19) {
                                playIntroMusic();
                                delayTimer = 4;
                                lastMenuId = 10;
                                animatorA.start(19, 1);
                            }
                        } else {
                            playMenuSounds();
                            if ((menuItems[selectedIndex] & 0xfffffff) == 14) {
                                cinematicSlots[3] = isMusicEnabled() ? 0 : 1;
                                modeIndex = 1;
                                delayTimer = 4;
                                lastMenuId = 12;
                                animatorA.start(19, 1);
                            } else if ((menuItems[selectedIndex] & 0xfffffff) == 67) {
                                cinematicSlots[3] = isSfxEnabled() ? 0 : 1;
                                modeIndex = 2;
                                delayTimer = 4;
                                lastMenuId = 12;
                                animatorA.start(19, 1);
                            }
                        }
                        updateDialog(true);
                    }
                    if (phase == 2 && (needsRedraw2 || GameUtil.interrupted)) {
                        renderFrame2();
                        GameUtil.graphics.setColor(0);
                        // Black bands 40 px high cover the top and bottom of the paused game.
                        GameUtil.fillRect(0, 0, GameUtil.screenWidth, 40);
                        GameUtil.fillRect(0, GameUtil.screenHeight - 40, GameUtil.screenWidth, 40);
                        resetCursor(GameUtil.graphics, -2135944429, -1);
                        if (animatorA.sequence == 18 || animatorA.sequence == 17 && animatorA.frame > 0) {
                            sprites[2].drawString(GameUtil.graphics, getText(38), GameUtil.screenWidth >> 1,
                                    Metrics.PAUSE_TITLE_Y + 10, 3, true);
                            drawStatsPanel();
                        }
                        GameUtil.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
                        needsRedraw2 = false;
                    }
                    return;
                }
            case 12:
                runMenuScreen(phase);
                return;
            case 13:
                runTallyScreen(phase);
                return;
            case 14:
                {
                    if (phase == 0) {
                        Actor.inputBlocked = false;
                        setMessage(-2, -1, false);
                        screenCode = 4;
                        animIndex = 0;
                        cinematicStateCount = 0;
                        introTimer = 0;
                        // In prevState 10, sound 0 plays and levelIndex keeps its earlier value.
                        // Otherwise the music comes from levelTable, indexed by level id.
                        if (prevState == 10) {
                            if (isMusicEnabled()) {
                                TileAnimator.logInt(0);
                            }
                        } else {
                            levelIndex = levelTable[currentLevel];
                        }
                        playSound(levelIndex, true);
                        actionPending = false;
                        Actor.levelCleared = false;
                        focus = playerEntity;
                        // The skip soft key shows only during a cutscene (phase 2) or a dialog
                        // that returns to one.
                        if (isBackground && (gameState2 == 2 || gameState2 == 1 && gpsSub == 2)) {
                            setMessage(-2, 5, false);
                        }
                        if (prevState == 4) {
                            transitionType = 1;
                        }
                        autoPlay = true;
                    }
                    if (phase == 1) {
                        // move each sorted actor's depth towards the target depth
                        for (int index = 0; index < 44; index++) {
                            if (Actor.actorFramesLoaded[index] && Actor.actorFramesRecolored[index]) {
                                int depth = Actor.spriteTable[index].getDepth();
                                // With fogG 0 the depth is only written back unchanged.
                                // Checking it first also keeps the modulo below from dividing by
                                // zero.
                                if (fogG == 0) {
                                    Actor.spriteTable[index].setDepth(depth);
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
                                        Actor.spriteTable[index].setDepth(depth + step);
                                    } else if (difference < 0) {
                                        Actor.spriteTable[index].setDepth(depth - step);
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
                        if ((levelTimer += GameUtil.frameTime >> (Actor.cooldown > 0 ? 1 : 0)) >= 66) {
                            levelTimer %= 66;
                            tick = true;
                        }
                        // Ambient events run only on level id levelIds[10] (11), during play or
                        // cutscenes. encounterTimer counts frames and is refilled with a value
                        // between 50 and 150.
                        if (currentLevel == levelIds[10] && (gameState2 == 0 || gameState2 == 2)) {
                            if (encounterTimer > 0) {
                                encounterTimer--;
                            } else {
                                spawnAmbientEvent();
                                encounterTimer = GameUtil.random(50, 150);
                            }
                        }
                        // gameState2 values: 0 and 5 run the world on ticks and the player every
                        // frame, 1 is dialog, 2 cutscene, 3 ending cinematic, and 6 runs the world
                        // only.
                        switch (gameState2) {
                            case 0:
                                if (tick) {
                                    updateWorld();
                                }
                                updatePlayer();
                                break;
                            case 1:
                                // A positive platformId means an actor's speech that a key
                                // closes. Otherwise the scrolling text box below runs.
                                if (platformId > 0) {
                                    // Holding 18 during speech that returns to a cutscene skips
                                    // the whole scene to restoreIndex.
                                    if (gpsSub == 2 && isBackground && GameUtil.isKeyDown(18)) {
                                        Actor speaker = Actor.findById(platformId);
                                        speaker.bubbleTimer = 0;
                                        speaker.bubbleType = -1;
                                        setMode(gpsSub);
                                        resumeGameplay();
                                        finishCinematic();
                                        jumpToScene(restoreIndex, false);
                                        break;
                                    }
                                    if (!GameUtil.wasKeyPressed(11) && !GameUtil.wasKeyPressed(5)) {
                                        break;
                                    }
                                    Actor speaker = Actor.findById(platformId);
                                    speaker.bubbleTimer = 0;
                                    speaker.bubbleType = -1;
                                    GameUtil.clearKeys();
                                    new StringBuffer().append("Goto to State = ").append(gpsSub);
                                    // Returning to phase 1 would reopen the dialog, so the return
                                    // falls back to phase 0.
                                    if (1 == gpsSub) {
                                        gpsSub = 0;
                                        new StringBuffer().append("Fail Safe from getting stuck in Dialog Mode = ")
                                                .append(gpsSub);
                                    }
                                    setMode(gpsSub);
                                    if (currentLevel == levelIds[14]) {
                                        playerEntity.setState2(0);
                                    }
                                    break;
                                }
                                cinemaPlayer.advance(GameUtil.frameTime);
                                switch (introStep) {
                                    case 0:
                                        if (GameUtil.isKeyDown(11) || GameUtil.isKeyDown(5)) {
                                            bgIndex += cinemaChannels;
                                        }
                                        // Past the end, the scroll steps back once to stay within
                                        // bgValue, and the box closes with animation 14.
                                        // Phase 2 returns to the game once that animation ends.
                                        if (bgIndex >= bgValue) {
                                            bgIndex -= cinemaChannels;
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
                                            setMode(gpsSub);
                                            if (currentLevel == levelIds[14]) {
                                                playerEntity.setState2(0);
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
                                    if (isBackground && GameUtil.isKeyDown(18)) {
                                        resumeGameplay();
                                        finishCinematic();
                                        jumpToScene(restoreIndex, false);
                                    } else if (checkLockedDone()) {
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
                                    // once.
                                    if (currentLevel == levelIds[14]) {
                                        finishCinematic();
                                        break;
                                    }
                                    new StringBuffer().append("Ending cinematic, ").append(cinematicStateCount);
                                    // cinematicStateCount counts ticks. At zero the camera plays
                                    // animation 23, control returns to the player, and the phase
                                    // goes back to 0.
                                    if (--cinematicStateCount <= 0) {
                                        cinematicStateCount = 0;
                                        camera.playAnimationWithFlag(23, -1);
                                        Actor.removeDead();
                                        setMessage(-2, -1, false);
                                        if (cinematicStateCount <= 0) {
                                            if (currentLevel == levelIds[0] && !flagReady) {
                                                playerEntity.setState2(0);
                                            }
                                            Actor.isCutscene = false;
                                            Actor.controlsLocked = false;
                                            Actor.scripted = false;
                                            setMode(0);
                                        } else {
                                            new StringBuffer().append("GPS = ").append(gameState2);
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
                        if (gameState2 != 2 && gameState2 != 3) {
                            // Clearing the sorted flag makes sortActors re-sort on every frame.
                            Actor.sorted = false;
                            Actor.relinkMoved(0);
                            Actor.removeDead();
                            if (needsRefresh) {
                                updateHazards();
                            }
                            if (freezeActors) {
                                // bonusTimer counts down by frameTime. At zero one object
                                // spawns at deathX and the timer restarts from
                                // bonusInterval. In the last 1300 before that, while
                                // Actor.activeSpawns <= 0, event 123 is raised and deathX
                                // keeps following player.targetX.
                                if ((bonusTimer -= GameUtil.frameTime) <= 0) {
                                    Actor.spawn(1, GameUtil.fromFixed(playerEntity.posY) + 100,
                                            GameUtil.fromFixed(playerEntity.posY + 2) + 100, deathX,
                                            deathX + 2, GameUtil.screenHeight + 40 + GameUtil.fromFixed(playerEntity.height));
                                    bonusTimer = bonusInterval;
                                } else if (bonusTimer <= 1300 && Actor.activeSpawns <= 0) {
                                    runCommand(123, 1300, -1, -1, -1);
                                    deathX = playerEntity.targetX;
                                }
                            }
                        }
                        Actor.updateAll();
                        updateEffects();
                        // The overlay animation advances while the overlay is active or
                        // animCounter is still positive.
                        if (cinemaReady || animCounter > 0) {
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
                                        if (++animFrame >= defaultRow.length) {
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
                        // entering gameplay clears it again. musicOn suppresses both
                        // triggers. After setPendingState(10), the rest of this update still runs.
                        if ((GameUtil.getKeyPressed() == 19 || GameUtil.interrupted && !actionPending) && !musicOn) {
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
                            if ((key = GameUtil.getKeyPressed()) == cheatSeqR[cheatIndexR]) {
                                if (++cheatIndexR == cheatSeqR.length) {
                                    cheatIndexR = 0;
                                    // currentLevel holds a level id, so it is mapped back to its
                                    // position in levelIds to find the id of the next level.
                                    runCommand(114, levelIds[indexOfKey(currentLevel) + 1], -1, -1, -1);
                                    cheatUsed = true;
                                    break cheats;
                                }
                            } else if (key != -1) {
                                cheatIndexR = 0;
                            }
                            // Once the whole bonus code is typed, the next real key picks the
                            // bonus. Keys 7, 8 and 9 give 1000, 2000 and 3000 points, with
                            // elapsedTime 100, 200 and 300. Any other key just closes the code and
                            // is consumed.
                            if (cheatIndexS == cheatSeqS.length) {
                                if (key != -1) {
                                    cheatIndexS = 0;
                                    if (key == 7) {
                                        Actor.score = 1000;
                                        elapsedTime = 100;
                                    } else if (key == 8) {
                                        Actor.score = 2000;
                                        elapsedTime = 200;
                                    } else if (key == 9) {
                                        Actor.score = 3000;
                                        elapsedTime = 300;
                                    }
                                    cheatUsed = true;
                                } else {
                                    cheatUsed = false;
                                }
                            } else {
                                if (key == cheatSeqS[cheatIndexS]) {
                                    new StringBuffer().append("Cheat code: ").append(cheatIndexR);
                                    cheatIndexS++;
                                } else if (key != -1) {
                                    cheatIndexS = 0;
                                }
                                if (key == cheatSeqT[cheatIndexT]) {
                                    if (++cheatIndexT == cheatSeqR.length) {
                                        cheatIndexT = 0;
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
                                        cheatIndexT = 0;
                                    }
                                    cheatUsed = false;
                                }
                            }
                        }
                        // A used code ends the update before the debug toggle below.
                        if (cheatUsed) {
                            return;
                        }
                        // This checks a held key, not a press. cheatStage therefore advances once
                        // per update for as long as key 17 is held, cycling 0 (off), 1 (info), 2
                        // (nothing), 3 (grid), then back to 0.
                        if (GameUtil.isKeyDown(17)) {
                            switch (cheatStage) {
                                case 0:
                                    cheatStage = 1;
                                    leftHeld = true;
                                    cheatPhase = false;
                                    break;
                                case 1:
                                    cheatStage = 2;
                                    leftHeld = false;
                                    cheatPhase = false;
                                    break;
                                case 2:
                                    cheatPhase = true;
                                    cheatStage = 3;
                                    leftHeld = false;
                                    break;
                                case 3:
                                    cheatStage = 0;
                                    leftHeld = false;
                                    cheatPhase = false;
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    if (phase == 2) {
                        renderFrame2();
                    }
                    return;
                }
            case 15:
                runTitleScreen(phase);
                return;
            case 19:
                handleStatAllocation(phase);
                return;
            case 20:
                runResultStage(phase);
                return;
            case 21:
                handleLevelChoice(phase);
                return;
            case 22:
                handleConfirmDialog(phase);
                return;
            case 23:
                runResultScreen(phase);
                return;
            case 24:
                handleMenuList(phase);
                return;
            case 25:
                runTimeResultStage(phase);
                return;
            case 26:
                runPauseMenu(phase);
                return;
            case 27:
                runMenuSelect(phase);
                return;
            default:
                {
                    new StringBuffer().append("State [").append(currentState).append("] is undefined.");
                    break;
                }
        }
    }
}
