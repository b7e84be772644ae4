import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏屏幕类，负责游戏界面显示：菜单、游戏进行、关卡等。
 */
public final class GameScreen extends GameUtil implements GameLayout, ScreenSize, Metrics {

    private static int prevState;
    public static int currentState;
    private static int pendingState;
    private static boolean musicOn;
    private static boolean dirtyFlag;
    public static int frameCount;
    private static int elapsedTime2;
    public static int screenCode;
    public static int lastMenuId;
    private static boolean cinematicFlagSet;
    private static int[] cinematicSlots = new int[11];
    private static int[] menuItems = new int[30];
    private static int actionIndex;
    private static int selectedIndex;
    private static int delayTimer;
    private static int[] defaultMenu = {77, 33, 45, 333, 49, 38, 39, 41, 43};
    public static final int[] levelIds = {0, 2, 1, 3, 7, 6, 9, 8, 10, 11, 12, 13, 14, 15, 16, 17, 18};
    private static int[] alternateMenu = {78, 38, 39, 31, 43};
    private static int[] buffer2;
    private static int[] helpIds;
    private static boolean busy;
    private static boolean bannerShown;
    private static int menuMode;
    private static int commandResult;
    private static boolean canSelectAlt;
    private static int panelHeight;
    private static int savedCursor;
    private static int[] actionQueueB;
    private static int[] actionQueueC;
    static int bonusInterval;
    public static int shiftBit;
    private static int[] animTableA;
    public static boolean canContinue;
    private static boolean hasRetry;
    private static String timeText;
    private static Image[] images;
    public static AnimationSet[] sprites;
    private static byte[] byteBuffer;
    private static Animator animatorA;
    private static Animator animatorB;
    public static boolean cameraLocked;
    private static int bonusTimer;
    public static int counterV;
    public static int bestScore;
    private static boolean needsRedraw;
    public static String pageText;
    private static int dirtyTicks;
    private static int achievedMask;
    private static boolean needsRedraw2;
    public static int currentLevel;
    public static Sprite playerEntity;
    private static int[][] scoreThresholds;

    private static void runResultStage(int stage) {
        if (stage == 0) {
            setMessage(31, 9, false);
            needsRedraw2 = true;
            clearSlots();
            needsRedraw = true;
        }

        if (stage == 1) {
            int key;
            if ((key = getKey()) == 18) {
                screenCode = 3;
                setSelection(4);
            } else if (key == 19) {
                screenCode = 2;
                lastMenuId = 6;
                setSelection(4);
            }
        }

        if (stage == 2) {
            // needsRedraw is set in stage 0, so the pattern fill runs once per visit, not every
            // frame.
            if (needsRedraw) {
                fillPattern(1342177280);
                fillAreaPattern(0, 0, screenWidth, screenHeight);
                needsRedraw = false;
            }

            needsRedraw2 = true;
            if (true != false) {
                canvasGraphics.setColor(0);
                fillRect(0, 0, screenWidth, screenHeight);
                needsRedraw2 = false;
                String title;
                if (currentLevel == levelIds[16]) {
                    title = getString(332);
                } else {
                    title = getString(331);
                }

                sprites[5].drawFrame(canvasGraphics, 5, screenWidth >> 1, screenHeight >> 1, 0, 0, 0);
                drawLabel(2, 0, title, Metrics.labelX, 80, 17);
                int starX = labelY - 50;
                int starCount = 0;
                int result;
                if (currentLevel == levelIds[16]) {
                    result = Sprite.coinCount;
                } else {
                    result = Sprite.timeRecord;
                }

                // Five stars 25 pixels apart span 100 pixels from the first.
                for (int index = 0; index < 5; ++index) {
                    int frame;
                    // levelIds[16] is scored by Sprite.coinCount against row 0. levelIds[15] is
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

                    sprites[11].drawFrame(canvasGraphics, frame, starX, 98, 33, 0, 0);
                    starX += 25;
                }

                if (currentLevel == levelIds[16]) {
                    timeText = "" + counterV;
                    sprites[1].drawText(canvasGraphics, getString(335) + " " + timeText, 50, 105, 20, true);
                    sprites[1].drawText(canvasGraphics, getString(336) + " " + result, 50, 118, 20, true);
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

                    int bestSeconds = bestScore / 1000;
                    int bestSec = bestSeconds % 60;
                    int bestMin = bestSeconds / 60;
                    timeText = "" + bestMin + ":";
                    if (bestSec < 10) {
                        timeText = timeText + "0" + bestSec;
                    } else {
                        timeText = timeText + bestSec;
                    }

                    if (playerEntity.lives <= 0) {
                        sprites[1].drawText(canvasGraphics, getString(339), screenWidth >> 1, 118, 17, true);
                    } else {
                        sprites[1].drawText(canvasGraphics, getString(337) + " " + timeText, 50, 105, 20, true);
                        sprites[1].drawText(canvasGraphics, getString(338) + " " + resultText, 50, 118, 20, true);
                    }
                }

                if (playerEntity.lives > 0 || currentLevel == levelIds[16]) {
                    // starCount runs 0 to 5, so one of six consecutive strings from 342 is shown.
                    sprites[1].drawText(canvasGraphics, getString(starCount + 342), screenWidth >> 1, 127, 17, true);
                }

                if (paintSlots(canvasGraphics)) {
                    needsRedraw2 = true;
                }
            }
        }

    }

    private static void runTimeResultStage(int mode) {
        if (mode == 0) {
            actionIndex = 0;
            setMessage(2, -1, true);
            needsRedraw2 = true;
        }
        if (mode == 1) {
            int key;
            if ((key = getKey()) == 19) {
                playSound(12, false);
                delayTimer = 4;
                lastMenuId = 23;
                animatorA.start(10, 1);
            }
            handleKeys(true);
        }
        if (mode == 2) {
            if (!needsRedraw2 && !forceRedraw) {
                return;
            }
            canvasGraphics.setColor(0);
            fillRect(0, 0, screenWidth, screenHeight);
            drawMessages(canvasGraphics);
            needsRedraw2 = false;
            sprites[5].drawFrame(canvasGraphics, 13, screenWidth >> 1, screenHeight >> 1, 0, 0, 0);
            sprites[2].drawText(canvasGraphics, getString(351), screenWidth >> 1, titleY + 10 - 2, 3, true);
            sprites[2].drawText(canvasGraphics, getString(331), screenWidth >> 1, titleY + 10 + 42 - 2, 3, true);
            int px = (screenWidth >> 1) - 50;
            int time = bestScore;

            for (int index = 0; index < 5; index++) {
                int tick;
                // A best time of 0 lights no stars, although 0 seconds would pass every threshold.
                if (time / 1000 <= scoreThresholds[1][index] && time != 0) {
                    tick = 6;
                } else {
                    tick = 31;
                }

                sprites[11].drawFrame(canvasGraphics, tick, px, 71, 33, 0, 0);
                px += 25;
            }

            int cx = (screenWidth >> 1) - 50;
            int totalSeconds = time / 1000;
            int seconds = totalSeconds % 60;
            int minutes = totalSeconds / 60;
            String text = "" + minutes + ":";
            String text2;
            if (seconds < 10) {
                text2 = text + "0" + seconds;
            } else {
                text2 = text + seconds;
            }

            drawLabel(1, 0, getString(337) + " " + text2, screenWidth >> 1, 79, 17);
            sprites[2].drawText(canvasGraphics, getString(332), screenWidth >> 1, 121, 3, true);
            int score = counterV;

            for (int index = 0; index < 5; ++index) {
                int tick;
                // A star is lit for each threshold the score reaches; equal counts as reached.
                if (score < scoreThresholds[0][index]) {
                    tick = 31;
                } else {
                    tick = 6;
                }

                sprites[11].drawFrame(canvasGraphics, tick, cx, 138, 33, 0, 0);
                cx += 25;
            }

            timeText = "" + score;
            drawLabel(1, 0, getString(335) + " " + timeText, screenWidth >> 1, 144, 17);
        }

    }

    private void runPauseMenu(int mode) {
        if (mode == 0) {
            initMenuAt(10, buffer2, 2, 0);
            setMessage(2, 0, false);
            dirtyTicks = 1;
            needsRedraw2 = true;
            // Item 386 is offered only when bit shiftBit of achievedMask is set.
            if ((achievedMask >> shiftBit & 1) == 0) {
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
            if ((key = getKey()) == 18 || key == 5 || key == 11) {
                // The low 28 bits hold the item's string id; the top four bits are masked off
                // before comparing. Only item 385 clears canContinue.
                if ((menuItems[selectedIndex] & 0xfffffff) == 385) {
                    canContinue = false;
                } else {
                    canContinue = true;
                }

                // The game is saved before the exit sound and animation start.
                saveGame();
                playSound(12, false);
                delayTimer = 4;
                lastMenuId = 8;
                animatorA.start(10, 1);
            } else if (key == 19 && hasRetry) {
                playSound(12, false);
                delayTimer = 4;
                lastMenuId = 8;
                animatorA.start(10, 1);
            }

            handleKeys(true);
        }

        if (mode == 2 && (needsRedraw2 || forceRedraw)) {
            canvasGraphics.drawImage(images[0], 0, 0, 0);
            fillPattern(-1879048192);
            fillAreaPattern(0, 0, screenWidth, screenHeight);
            if (busy || bannerShown) {
                render(canvasGraphics);
            } else {
                resetCursor(canvasGraphics, -2135944429, -1);
                sprites[2].drawText(canvasGraphics, getString(384), screenWidth >> 1, titleY + 10, 3, true);
                // Menu items are drawn only while animatorA plays sequence 9.
                if (animatorA.sequence == 9) {
                    drawMenuItems(canvasGraphics, 0, hudY + (hudWidth >> 1), 3);
                }

                clearRect(0, 0, screenWidth, screenHeight);
            }

            needsRedraw2 = false;
        }

    }

    private static void runMenuSelect(int mode) {
        if (mode == 0) {
            setMessage(-1, -1, false);
            Input.showPrompt(getString(0x16), 0);
        }
        if (mode == 1) {
            int key;
            int type;
            // Each direction or confirm key has two codes, and both map to the same Input type.
            // Unlisted keys send type 0.
            switch (key = getKey()) {
                case 1:
                case 8:
                    type = 21;
                    break;
                case 2:
                case 14:
                    type = 32;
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

            boolean done = Input.isKeyPressed(type);
            if (done) {
                lastMenuId = 6;
                setSelection(6);
                animatorA.start(8, 1);
            }
        }

        if (mode == 2) {
            Input.draw(canvasGraphics);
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
        musicOn = false;
        // dirtyFlag starts true, so the first update runs the entry step of state 1.
        dirtyFlag = true;
        frameCount = 0;
        elapsedTime2 = 0;
        currentState = 1;
    }

    final void update() {
        // Tracks 1 to 4 are stopped 11000 ms after they started.
        if (SoundPlayer.trackIndex > 0 && SoundPlayer.trackIndex <= 4 && System.currentTimeMillis() - SoundPlayer.lastPlayTime > 11000L) {
            SoundPlayer.stop();
        }

        // Entering a state clears frameCount and elapsedTime2, so both count from the first frame
        // of the current state.
        if (dirtyFlag) {
            dirtyFlag = false;
            frameCount = 0;
            elapsedTime2 = 0;
            handleState(0);
        }

        if (busy) {
            int key = getKey();
            if (menuMode == 1 && (key == 2 || key == 14 || key == 1 || key == 8)) {
                // Adding one modulo 2 flips the cursor between the two options, whichever
                // direction key was pressed.
                commandResult = (commandResult + 1) % 2;
                needsRedraw2 = true;
            }

            if (key == 18 || key == 5 || key == 11) {
                delayTimer = 3;
                bannerShown = true;
                playMenuSounds();
                switch (menuMode) {
                    case 0:
                        animatorA.start(7, 1);
                        break;
                    case 1:
                        animatorA.start(4, 1);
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
                        animatorA.start(7, 1);
                        break;
                    case 1:
                        animatorA.start(4, 1);
                        break;
                    default:
                        break;
                }
            }

            handleKeys(true);
            // A forced redraw puts the cursor back to savedCursor.
            if (forceRedraw) {
                commandResult = savedCursor;
            }

            if (needsRedraw2 || forceRedraw) {
                handleState(2);
                needsRedraw2 = false;
                if (busy) {
                    Graphics g = canvasGraphics;
                    clearRect(0, 0, screenWidth, screenHeight);
                    int baseLine = baseY;
                    int boxHeight = panelHeight + 24;
                    animatorA.draw();
                    if (menuMode == 0) {
                        sprites[2].drawText(g, pageText, screenWidth >> 1, baseLine, 3);
                    } else if (menuMode == 1 && (animatorA.sequence == 3 || animatorA.sequence == 2 && animatorA.frame > 3)) {
                        boxHeight += 58;
                        // With panelHeight 40: boxHeight is 64 + 58 = 122, so top is baseLine - 61
                        // + 10 + 20 = baseLine - 31.
                        int top = baseLine - (boxHeight >> 1) + 12 - 2 + (panelHeight >> 1);
                        sprites[2].setPose(0);
                        sprites[2].drawText(g, pageText, screenWidth >> 1, top + 15 + 9, 3);
                        int optionY = top + ((panelHeight >> 1) + 16 + 13);
                        sprites[2].setCaption(getString(6), null);
                        int fontHeight = AnimationSet.fontHeight;
                        canvasGraphics.setColor(7721215);
                        // highlight bar moves down one line when the first option is chosen
                        int highlightY = optionY + 8 - 2 - fontHeight + (commandResult == 0 ? 13 : 0);
                        fillRect(26, highlightY, 126, fontHeight + 1);
                        fillRect(26, highlightY, 126, fontHeight + 2);
                        sprites[5].drawFrame(canvasGraphics, 72, 25, highlightY, 0, 0, 0);
                        animatorB.x = 152;
                        animatorB.y = highlightY;
                        animatorB.advance(frameTime);
                        animatorB.draw();
                        sprites[2].setPose(0);
                        sprites[2].drawText(g, getString(6), GameLayout.hudX, optionY + 5, 3, true);
                        optionY += 13;
                        sprites[2].setPose(0);
                        sprites[2].drawText(g, getString(7), GameLayout.hudX, optionY + 5, 3, true);
                    }

                    render(canvasGraphics);
                }
            }

            // If the dialog closed during this frame, the state underneath gets its input step in
            // the same frame.
            if (!busy) {
                refresh();
                handleState(1);
            }
        } else {
            handleState(1);
            // The state is drawn only if its input step did not open the dialog.
            if (!busy) {
                handleState(2);
                drawMessages(canvasGraphics);
            }
        }

        // The exit step (3) runs while currentState still holds the old state; the next update
        // then runs step 0 for the new state, because dirtyFlag is set here.
        if (musicOn) {
            handleState(3);
            musicOn = false;
            dirtyFlag = true;
            prevState = currentState;
            currentState = pendingState;
            pendingState = -1;
        }

        ++frameCount;
        elapsedTime2 += frameTime;
    }

    private static void updateBonusTimer() {
        // Nothing counts down once the player has no lives left.
        if (playerEntity.lives <= 0) {
            return;
        }

        // frameTime is subtracted every frame; on expiry the sprites are reset and the timer
        // reloads from bonusInterval, so no marker is spawned that frame.
        if ((bonusTimer -= frameTime) <= 0) {
            Sprite.resetSprites();
            bonusTimer = bonusInterval;
            return;
        }

        // In the last 1300 ms before expiry, a marker is spawned over the player each time
        // Sprite.cooldown is not positive.
        if (bonusTimer <= 1300 && Sprite.cooldown <= 0) {
            runCommand(123, 1300, -1, -1, -1);
            AnimationSet animationSet = null;
            // Takes the animation data of the first kind-25 sprite in list 1; if none exists, or
            // it has no animator, the marker is built with a null set.
            Sprite current = Sprite.spriteHeads[1];

            while (current != null) {
                if (current.kind != 25) {
                    current = current.next;
                    continue;
                }
                if (current.anim != null) {
                    animationSet = current.anim.data;
                }
                break;
            }

            Sprite marker = new Sprite();
            marker.posX = playerEntity.posX;
            marker.posY = playerEntity.posY - playerEntity.height;
            marker.posZ = playerEntity.posZ;
            marker.anim = new Animator(animationSet, 0, 0);
            marker.anim.start(33, -1);
            marker.update();
            marker.state = 0;
            marker.kind = -7;
            marker.child = new Sprite();
            // The child sits twice the screen height above the marker, scaled by 256 like the
            // other position shifts; with screenHeight 208 that is 106496 units.
            marker.child.posY = marker.posY - ((screenHeight << 1) << 8);
            marker.child.posX = marker.posX;
            marker.child.update();
            marker.child.kind = -9;
            Sprite.add(marker, 1);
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

}
