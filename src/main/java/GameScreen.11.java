import javax.microedition.lcdui.Graphics;

/**
 * Holds the play screen's static state: the camera that follows the player, and up to five
 * achievement popups stacked down the screen. Sprite and camera positions are fixed point with 8
 * fractional bits, so "n << 8" is n pixels.
 */
public final class GameScreen extends GameUtil implements GameLayout, ScreenSize, Metrics {
    public static int battlezoneId;
    public static int bubbleRow;
    public static int unlockMask;
    public static Sprite camera;
    public static Sprite playerEntity;
    public static BitmapFont[] sprites;
    public static boolean followsLeft;
    public static int screenWidth2;
    public static int screenHeight2;
    static short killCount;
    static boolean active;
    static int stateTimer;
    static int rightBound;
    static int leftLimit;
    private static int[] valueTable = {77, 33, 45, 333, 49, 38, 39, 41, 43};
    private static byte[] byteBuffer;
    private static byte[] buffer;
    private static int[] buffer2;
    private static int cameraX;
    private static int cameraX2;
    private static int cameraY2;
    private static int jitterRange;
    private static int jitterCount;
    private static int comicCount;
    private static int coinBase;
    private static int firstAchievementId;
    private static int killLevelId;
    private static int slotIdFirst;
    private static int slotIdMid;
    private static int slotIdHigh;
    private static int slotIdTop;
    private static int slotIdLast;
    private static int comboBase;
    private static int itemCount2;
    private static String[] titles;
    private static String[] descriptions;
    private static int[] slotKind;
    private static int[] slotArg;
    private static int[] slotTimer;
    private static int[] slotState;
    private static int[] slotDisplayY;
    private static int[] slotCurY; // per-slot slide position used for painting
    private static int[] slotStartY;
    private static int[] animTableA;
    private static int[] slotTargetY;
    private static int[] slotEndY;
    private static int maxRandX;
    private static int bottom;
    private static int[] particleX;
    private static int[] particleY;
    private static int[] particleSpeed;
    private static int[] defaultRow;
    private static int[] evenFrameIds;
    private static boolean animating;
    private static int animFrame;
    private static int animTimer;
    private static int animPhase;
    private static int lastStateId;
    private static boolean isBackground;
    private static int[][] backdropTiles;
    private static int levelOffset;
    private static int[] killThresholds;
    private static int[] coinThresholds;
    private static int[] comboThresholds;
    private static int killGoal;
    private static int slotIdBase;
    private static boolean bossSpawned;
    private static String currentText;
    private static int achievedMask;
    private static Sprite focus;
    private static boolean leftHeld;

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
        int targetX = GameUtil.shiftBack(GameScreen.focus.x, cameraX2);
        int targetY = GameUtil.shiftBack(GameScreen.focus.y, cameraY2);
        if (GameScreen.focus == playerEntity) {
            targetY = targetY - GameScreen.focus.jumpHeight;
            targetY = GameUtil.shiftBack(targetY, GameLayout.CAMERA_OFFSET_Y);
            // 180 << 8 is 180 pixels of jump height. During the listed actions, scripted scenes
            // and bonus levels the camera keeps its normal height.
            if ((playerEntity.jumpHeight) > (180 << 8)
                    && playerEntity.action != 99
                    && playerEntity.action != 101
                    && !Sprite.scripted
                    && !isBonusLevel()
                    && playerEntity.velocityY < 0) {
                targetY = targetY + GameLayout.CAMERA_FALL_OFFSET_Y;
                snapshot = 0;
            }
            // The first live sprite in layer 1 with one of these types counts as the boss; only
            // that one is framed.
            Sprite boss = null;
            Sprite boss_ = Sprite.layers[1];
            while (boss_ != null) {
                if (!boss_.removed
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
                targetX = (focus.x + boss.x) >> 1;
                targetX = GameUtil.shiftBack(targetX, GameScreen.cameraX2);
                int margin = 5120;
                if (targetX + (GameUtil.screenWidth << 8) - margin < focus.x) {
                    targetX = focus.x - (GameUtil.screenWidth << 8) + margin;
                } else if (targetX + margin > focus.x) {
                    targetX = focus.x - margin;
                }
            } else {
                if ((playerEntity.action != 101)
                        && (playerEntity.action != 102)) {
                    if (isTimeAttackActive()) {
                        if (Sprite.modeId == 3) {
                            targetX = GameUtil.shiftAhead(targetX, GameLayout.CAMERA_LEAD_X_ALT);
                        } else {
                            targetX = GameUtil.shiftAhead(targetX, GameLayout.CAMERA_LEAD_X_TIMED);
                        }
                    } else if (!playerEntity.dying) {
                        // When the player turns, the lead switches sides only after stateTimer
                        // (300, in frameDelta units) runs out. Until then cameraX keeps its
                        // earlier value, so a quick turn does not swing the camera. bossSpawned
                        // here only marks that hold.
                        if (playerEntity.facing != lastStateId) {
                            if (stateTimer > 0) {
                                stateTimer -= GameUtil.frameDelta;
                                bossSpawned = true;
                            } else {
                                lastStateId = playerEntity.facing;
                                bossSpawned = false;
                            }
                        } else {
                            stateTimer = 300;
                            bossSpawned = false;
                        }
                        if (!bossSpawned) {
                            // Facing 1 leads ahead; any other facing leads behind.
                            if (lastStateId == 1) {
                                cameraX = GameUtil.shiftAhead(targetX, GameLayout.CAMERA_LEAD_X);
                            } else {
                                cameraX = GameUtil.shiftBack(targetX, GameLayout.CAMERA_LEAD_X);
                            }
                        }
                        targetX = cameraX;
                    }
                }
            }
        }
        // Zone bounds are left, top, right, bottom. The right and bottom clamps come last, so they
        // win when the zone is smaller than screenWidth2 by screenHeight2. Without a zone, only
        // the one side chosen by followsLeft is limited.
        if (battlezoneId != -1) {
            Sprite sprite1 = Sprite.findById(battlezoneId);
            if (sprite1 != null) {
                if (targetX < sprite1.bounds[0])
                    targetX = sprite1.bounds[0];
                if (targetX + (screenWidth2 << 8) > sprite1.bounds[2]) {
                    targetX = sprite1.bounds[2] - (screenWidth2 << 8);
                }
                if (targetY < sprite1.bounds[1])
                    targetY = sprite1.bounds[1];
                if (targetY + (screenHeight2 << 8) > sprite1.bounds[3]) {
                    targetY = sprite1.bounds[3] - (screenHeight2 << 8);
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
                    GameLayout.CAMERA_SPEED_TIMED);
        } else if (playerEntity != null && playerEntity.action == 84) {
            camera.moveTowards(targetX + shakeX, targetY + shakeY,
                    GameLayout.CAMERA_SPEED_FAST);
        } else if (GameScreen.isBonusLevel()) {
            camera.moveTowards(targetX + shakeX, targetY + shakeY,
                    GameLayout.CAMERA_SPEED_FAST);
        } else {
            camera.moveTowards(targetX + shakeX, targetY + shakeY,
                    GameLayout.CAMERA_SPEED);
        }
        // Layer-9 blockers run after the smoothing step and override it. Any live blocker
        // overlapping the view pushes the camera out. A blocker wider than tall moves it
        // vertically: below the blocker if the blocker's top lies in the upper half of the view,
        // otherwise above. Any other blocker moves it horizontally by the same rule on the left
        // half.
        Sprite current = Sprite.layers[9];
        Sprite screenBound;
        while (current != null) {
            screenBound = current;
            if (!screenBound.dying
                    && !screenBound.removed
                    && screenBound.bounds[0] < camera.x
                            + (GameUtil.screenWidth << 8)
                    && screenBound.bounds[2] > camera.x
                    && screenBound.bounds[1] < camera.y
                            + (GameUtil.screenHeight << 8)
                    && screenBound.bounds[3] > camera.y) {
                if (screenBound.bounds[2]
                        - screenBound.bounds[0] > screenBound.bounds[3]
                                - screenBound.bounds[1]) {
                    if (screenBound.bounds[1] < camera.y
                            + ((GameUtil.screenHeight >> 1) << 8)) {
                        camera.y = screenBound.bounds[3];
                    } else {
                        camera.y = screenBound.bounds[1] -
                                (GameUtil.screenHeight << 8);
                    }
                } else if (screenBound.bounds[0] < camera.x
                        + ((GameUtil.screenWidth >> 1) << 8)) {
                    camera.x = screenBound.bounds[2];
                } else {
                    camera.x = screenBound.bounds[0] -
                            (GameUtil.screenWidth << 8);
                }
            }
            current = current.next;
        }
        if (snapshot == 0) {
            camera.moveTowards(targetX + shakeX, targetY + shakeY,
                    GameLayout.CAMERA_SPEED);
        }
        // Whole pixels, taken after the blockers and the extra step.
        TileAnimator.setOffset(1, GameUtil.fromFixed(camera.x),
                GameUtil.fromFixed(camera.y));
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
     * slotIdHigh, slotIdMid, slotIdBase) and item ids from itemCount2 up only show text; they
     * never set a bit in achievedMask. Other ids set bit a and save even when index is -1, so the
     * award is kept without a popup. The loop stands in for a call: after slotIdLast it goes on to
     * show slotIdBase in the next free slot.
     */
    static void showAchievement(int a, int b, int index) {
        while (true) {
            if (a == slotIdFirst) {
                GameScreen.slotKind[index] = a;
                GameScreen.slotArg[index] = b;
                // With exactly one collected, the title is two spaces instead of the usual string.
                if (Sprite.collectedCount == 1) {
                    GameScreen.titles[index] = "  ";
                } else {
                    GameScreen.titles[index] = GameUtil.getString(
                            303);
                }
                layoutSlot(index);
                return;
            }
            if (a == GameScreen.slotIdTop) {
                GameScreen.slotKind[index] = a;
                GameScreen.slotArg[index] = b;
                GameScreen.titles[index] = GameUtil.getString(
                        379);
                layoutSlot(index);
                return;
            }
            if (a == GameScreen.slotIdHigh) {
                GameScreen.slotKind[index] = a;
                GameScreen.slotArg[index] = b;
                GameScreen.titles[index] = GameUtil.getString(
                        380);
                layoutSlot(index);
                return;
            }
            if (a == GameScreen.slotIdMid) {
                GameScreen.slotKind[index] = a;
                GameScreen.slotArg[index] = b;
                GameScreen.titles[index] = GameUtil.getString(
                        381);
                layoutSlot(index);
                return;
            }
            if (a == GameScreen.slotIdBase) {
                GameScreen.slotKind[index] = a;
                GameScreen.slotArg[index] = b;
                GameScreen.titles[index] = GameUtil.getString(
                        382);
                layoutSlot(index);
                return;
            }
            if (a < 0)
                return;
            // Item titles count from 1: a equal to itemCount2 shows number 1.
            if (a >= itemCount2) {
                GameScreen.slotKind[index] = a;
                GameScreen.slotArg[index] = b;
                GameScreen.titles[index] = new StringBuffer()
                        .append(GameUtil.getString(217))
                        .append(" ")
                        .append(a + 1 - itemCount2)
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
                GameScreen.titles[index] = GameUtil.getString(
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
            if (a != GameScreen.slotIdLast)
                return;
            a = GameScreen.slotIdBase;
            index = findFreeSlot();
            b = 0;
        }
    }

    /**
     * Checks two kill tiers (thresholds at 0 and levelOffset, bits 0 and levelOffset) and the
     * defeatedCount goal at bit killLevelId. If several are due in one call, only the last is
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
        if ((GameScreen.achievedMask & 1 << (0 + GameScreen.levelOffset)) == 0
                && killCount >= GameScreen.killThresholds[GameScreen.levelOffset]) {
            new StringBuffer().append("---- KILL ACHIEVEMENT LVL 2!!! Killed ")
                    .append(GameScreen.killThresholds[GameScreen.levelOffset])
                    .append(" enemies");
            mask = 0 + GameScreen.levelOffset;
            achIndex = findFreeSlot();
            killAchieved = true;
        }
        if ((GameScreen.achievedMask & 1 << GameScreen.killLevelId) == 0
                && Sprite.defeatedCount >= GameScreen.killGoal) {
            achIndex = findFreeSlot();
            mask = GameScreen.killLevelId;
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
                Sprite.comboCount >= comboThresholds[0]) {
            new StringBuffer().append("---- COMBO ACHIEVEMENT LVL 1!!! Combo of ")
                    .append(comboThresholds[0]).append(" hits");
            mask = comboBase;
            achIndex = findFreeSlot();
            comboAchieved = true;
        }
        if ((GameScreen.achievedMask & 1 << (comboBase + levelOffset)) == 0
                && Sprite.comboCount >= comboThresholds[levelOffset]) {
            new StringBuffer().append("---- COMBO ACHIEVEMENT LVL 2!!! Combo of ")
                    .append(comboThresholds[levelOffset]).append(" hits");
            mask = comboBase + levelOffset;
            achIndex = findFreeSlot();
            comboAchieved = true;
        }
        if (mask >= 0) {
            GameScreen.showAchievement(mask, comboBase, achIndex);
        }
        return comboAchieved;
    }

    /**
     * The same two-tier check, counting bubbleRow against coinThresholds with bits from coinBase.
     */
    static boolean checkCoinAchievements() {
        boolean coinAchieved = false;
        int achIndex = 0;
        int mask = -1;
        if ((achievedMask & 1 << coinBase) == 0
                && bubbleRow >= coinThresholds[0]) {
            mask = coinBase;
            achIndex = findFreeSlot();
            coinAchieved = true;
        }
        if ((achievedMask & 1 << (coinBase + levelOffset)) == 0
                && bubbleRow >= coinThresholds[levelOffset]) {
            mask = coinBase + levelOffset;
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
            GameScreen.descriptions[slot] = new StringBuffer().append(GameUtil.getString(304))
                    .append(Sprite.collectedCount).toString();
        } else if (GameScreen.slotKind[slot] >= itemCount2) {
            GameScreen.descriptions[slot] = GameUtil.getString(216);
        } else {
            GameScreen.descriptions[slot] = GameUtil.getString(183);
        }
        GameScreen.titles[slot] = GameScreen.sprites[3].wrap(GameScreen.titles[slot],
                GameUtil.screenWidth);
        GameScreen.sprites[3].setPalette(0);
        GameScreen.sprites[3].measure(GameScreen.titles[slot], null);
        GameScreen.slotState[slot] = 0;
        GameScreen.slotStartY[slot] = 0;
        GameScreen.animTableA[slot] = 50;
        int i;
        for (i = 0; i < slot; ++i) {
            int blockHeight;
            if (i < 0) {
                blockHeight = 0;
            } else {
                // measure() leaves the measured height in BitmapFont.lastHeight
                GameScreen.sprites[3].measure(GameScreen.descriptions[i], null);
                int descHeight = BitmapFont.lastHeight;
                GameScreen.sprites[3].measure(GameScreen.titles[i], null);
                blockHeight = descHeight + BitmapFont.lastHeight
                        + GameScreen.sprites[3].getLineHeight() + 4;
            }
            GameScreen.animTableA[slot] += 6 + blockHeight;
        }
        // slotEndY keeps the stacked position, which painting uses. The slide runs from slotStartY
        // to slotTargetY.
        GameScreen.slotTargetY[slot] = 135;
        GameScreen.slotEndY[slot] = GameScreen.animTableA[slot];
        GameScreen.slotTimer[slot] = 500;
    }

    /**
     * Each slot runs through slide in (state 0, 500), hold (1, 2000) and slide out (2, 500), then
     * frees itself, all in frameDelta units. Time left over when a timer expires is dropped, not
     * carried into the next state.
     */
    private static void updateSlots() {
        int m = 0;
        while (m < 5) {
            if (GameScreen.slotState[m] != -1) {
                GameScreen.slotTimer[m] -= GameUtil.frameDelta;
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
                int descHeight = BitmapFont.lastHeight;
                GameScreen.sprites[3].measure(GameScreen.titles[m], null);
                h = descHeight + BitmapFont.lastHeight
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
     * from 5 up. Then fills both 4096-entry backdrop rows with their defaultRow value.
     */
    private static void initRandomTables() {
        int n = 0;
        while (n < 64) {
            GameScreen.particleX[n] =
                    GameUtil.random(0, GameScreen.maxRandX + 1);
            GameScreen.particleY[n] =
                    GameUtil.random(0, GameScreen.bottom + 1);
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
                GameScreen.backdropTiles[n2][n3] = GameScreen.defaultRow[n2];
                ++n3;
            }
            ++n2;
        }
    }

    /**
     * Restarts the animation at frame 0 of phase 1.
     */
    static void resetState() {
        GameScreen.animFrame = 0;
        GameScreen.animTimer = 0;
        GameScreen.animating = true;
        GameScreen.animPhase = 1;
    }
}
