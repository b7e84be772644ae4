import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;

public final class GameScreen extends GameUtil implements GameLayout, GameConstants, Metrics {

    private static boolean musicOn;

    private static boolean dirtyFlag;

    /**
     * collideSprites compares currentLevel with entries 10 and 15, so reordering this table moves
     * those collision rules to other levels.
     */
    public static final int[] levelIds = {0, 2, 1, 3, 7, 6, 9, 8, 10, 11, 12, 13, 14, 15, 16, 17, 18};

    private static int[] buffer2;

    private static int[] musicTrackIds;

    private static int[] evenFrameIds;

    private static int[] keySeqB;

    /** Allowed values of saveData[0]; the first one is the fallback. */
    private static int[] keySeqC;

    private static int[] checkpointData;

    /** Physics flags of the current map, one byte per tile. */
    private static byte[] physicsMap;

    /** Working buffer for physics map construction. */
    private static byte[] buffer;

    private static int[] actionQueueA;

    private static int[] actionQueueB;

    private static int[] actionQueueC;

    public static boolean canContinue;

    private static byte bubbleState;

    /** Loaded animation sets. */
    public static AnimationSet[] sprites;

    /** Animation set used to draw map tiles. */
    private static AnimationSet mainSprite;

    /** Physics flags indexed by tile index. */
    private static byte[] byteBuffer;

    public static int counterV;

    public static int bestScore;

    public static int bubbleRow;

    public static int bubbleCol;

    public static int bubbleScale;

    public static int elapsedTime;

    public static int unlockMask;

    private static int achievedMask;

    private static int flagsA;

    private static int lastSlot;

    private static int posY;

    private static int posZ;

    private static int posW;

    public static int currentLevel;

    public static Sprite playerEntity;

    /**
     * Persistent save data byte array.
     *
     * Layout:
     *   [0]     = checked against keySeqC on load
     *   [1]     = music flag
     *   [2]     = cleared on save
     *   [3]     = sfx flag
     *   [10-13] = unlockMask (int, big-endian)
     *   [14-17] = achievedMask (int, big-endian)
     *   [18]    = flagsA (byte)
     *   [20-23] = lastSlot (int, big-endian)
     *   [24-27] = posY (int, big-endian)
     *   [28-31] = posZ (int, big-endian)
     *   [32-35] = posW (int, big-endian)
     *   [36]    = Sprite.cinemaChannels (byte, read on load)
     *   [37]    = set to 1 on load
     *   [38]    = bubbleState (byte)
     *   [40-43] = bestScore (int, big-endian)
     *   [44-47] = counterV (int, big-endian)
     *   [49]    = cleared on save
     */
    public static byte[] saveData;

    /** Current screen transition style (-1 = none). */
    private static int transitionType;

    /** Remaining steps of the current transition. */
    private static int transitionStep;

    /** Total transition animation length. */
    private static int transitionLength;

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

            // Pack lastSlot as big-endian 32-bit int (bytes 20-23)
            saveData[20] = (byte) (lastSlot >> 24);
            saveData[21] = (byte) (lastSlot >>> 16);
            saveData[22] = (byte) (lastSlot >>> 8);
            saveData[23] = (byte) lastSlot;

            // Pack posY as big-endian 32-bit int (bytes 24-27)
            saveData[24] = (byte) (posY >> 24);
            saveData[25] = (byte) (posY >>> 16);
            saveData[26] = (byte) (posY >>> 8);
            saveData[27] = (byte) posY;

            // Pack posZ as big-endian 32-bit int (bytes 28-31)
            saveData[28] = (byte) (posZ >> 24);
            saveData[29] = (byte) (posZ >>> 16);
            saveData[30] = (byte) (posZ >>> 8);
            saveData[31] = (byte) posZ;

            // Pack posW as big-endian 32-bit int (bytes 32-35)
            saveData[32] = (byte) (posW >> 24);
            saveData[33] = (byte) (posW >>> 16);
            saveData[34] = (byte) (posW >>> 8);
            saveData[35] = (byte) posW;

            // Pack counterV as big-endian 32-bit int (bytes 44-47)
            saveData[44] = (byte) (counterV >> 24);
            saveData[45] = (byte) (counterV >>> 16);
            saveData[46] = (byte) (counterV >>> 8);
            saveData[47] = (byte) counterV;

            // Pack bestScore as big-endian 32-bit int (bytes 40-43)
            saveData[40] = (byte) (bestScore >> 24);
            saveData[41] = (byte) (bestScore >>> 16);
            saveData[42] = (byte) (bestScore >>> 8);
            saveData[43] = (byte) bestScore;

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
            resetState2();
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

            // lastSlot from bytes 20-23 — stored in both lastSlot and bubbleRow
            bubbleRow = lastSlot = (saveData[20] & 0xFF) << 24
                                | (saveData[21] & 0xFF) << 16
                                | (saveData[22] & 0xFF) << 8
                                | (saveData[23] & 0xFF);

            // posY from bytes 24-27 — stored in both posY and bubbleCol
            bubbleCol = posY = (saveData[24] & 0xFF) << 24
                            | (saveData[25] & 0xFF) << 16
                            | (saveData[26] & 0xFF) << 8
                            | (saveData[27] & 0xFF);

            // posZ from bytes 28-31 — stored in both posZ and bubbleScale
            bubbleScale = posZ = (saveData[28] & 0xFF) << 24
                              | (saveData[29] & 0xFF) << 16
                              | (saveData[30] & 0xFF) << 8
                              | (saveData[31] & 0xFF);

            // posW from bytes 32-35 — stored in both posW and elapsedTime
            elapsedTime = posW = (saveData[32] & 0xFF) << 24
                              | (saveData[33] & 0xFF) << 16
                              | (saveData[34] & 0xFF) << 8
                              | (saveData[35] & 0xFF);

            // bestScore from bytes 40-43
            bestScore = (saveData[40] & 0xFF) << 24
                      | (saveData[41] & 0xFF) << 16
                      | (saveData[42] & 0xFF) << 8
                      | (saveData[43] & 0xFF);

            // counterV from bytes 44-47
            counterV = (saveData[44] & 0xFF) << 24
                     | (saveData[45] & 0xFF) << 16
                     | (saveData[46] & 0xFF) << 8
                     | (saveData[47] & 0xFF);

            // byte 36 into Sprite.cinemaChannels
            Sprite.cinemaChannels = saveData[36];

            // Clear runtime flags after loading
            canContinue = false;
            // Only the in-memory copy changes. Byte 37 reaches storage with the next saveGame.
            saveData[37] = 1;
        }

        // Validate saveData[0] against the allowed values
        boolean validSlot = false;
        // saveData[0] is a signed byte, so keySeqC entries outside -128..127 never match. The
        // check runs for fresh and loaded records alike.
        for (int i = 0; i < keySeqC.length; i++) {
            if (keySeqC[i] == saveData[0]) {
                validSlot = true;
                break;
            }
        }
        if (!validSlot) {
            saveData[0] = (byte) keySeqC[0];
        }
    }

    private static void writeSaveByte(int index, int value) {
        // Edits the stored record directly, so the in-memory saveData keeps its old byte and the
        // next saveGame writes that old value back. A record must already exist here.
        byte[] record = GameUtil.loadRecord("Spidey5");
        record[index] = (byte) value;
        GameUtil.saveRecord("Spidey5", record);
    }

    private static void syncSave() {
        try {
            // Bytes 0 to 5 hold the slot byte and the music and sfx flags. They survive the reset
            // while everything else returns to defaults. The reload brings the fields back in line
            // with the stored record.
            byte[] slot = new byte[6];
            for (int i = 0; i < 6; i++) {
                slot[i] = saveData[i];
            }
            resetState2();
            for (int i = 0; i < 6; i++) {
                saveData[i] = slot[i];
            }
            saveGame();
            loadGame();
        } catch (Exception e) {
        }
    }

    private static void drawGradientLine(int x, int y, int width, int height, int color1, int color2,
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
                GameUtil.screenGraphics.setColor(cr, cg, cb);

                // Columns within height pixels of the left edge start lower the nearer they are,
                // cutting the top-left corner off diagonally.
                if (style == 2 && px - x < height) {
                    dispOffX = drawEndY - (px - x);
                } else {
                    dispOffX = y;
                }

                GameUtil.screenGraphics.drawLine(px, dispOffX, px, drawEndY);
                step++;
            }
        } else if (direction == 8) {
            int step2 = 0;
            for (int px = x; px < drawEndX; px++) {
                dispOffX = 0;
                cr = r1 + dr * step2 / totalDeltaX;
                cg = g1 + dg * step2 / totalDeltaX;
                cb = b1 + db * step2 / totalDeltaX;
                GameUtil.screenGraphics.setColor(cr, cg, cb);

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

                GameUtil.screenGraphics.drawLine(px + dispOffX, y, px, drawEndY);
                step2++;
            }
        } else if (direction == 16) {
            int step3 = 0;
            for (int py = drawEndY - 1; py >= y; py--) {
                cr = r1 + dr * step3 / totalDeltaY;
                cg = g1 + dg * step3 / totalDeltaY;
                cb = b1 + db * step3 / totalDeltaY;
                GameUtil.screenGraphics.setColor(cr, cg, cb);
                GameUtil.screenGraphics.drawLine(x, py, drawEndX, py);
                step3++;
            }
        } else if (direction == 32) {
            int step4 = 0;
            for (int py = y; py < drawEndY; py++) {
                cr = r1 + dr * step4 / totalDeltaY;
                cg = g1 + dg * step4 / totalDeltaY;
                cb = b1 + db * step4 / totalDeltaY;
                GameUtil.screenGraphics.setColor(cr, cg, cb);
                GameUtil.screenGraphics.drawLine(x, py, drawEndX, py);
                step4++;
            }
        }
    }

    public static void drawLabel(int def, int animIdx, String s, int x, int y, int flags) {
        sprites[def].selectFrame(animIdx);
        sprites[def].drawText(GameUtil.screenGraphics, s, x, y, flags, true);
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
            || transitionType == 23 && transitionStep == 0) {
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

    public static void checkCollisionRect(int x, int y, int w, int h, boolean useType8, Sprite host) {
        int[] cols = new int[]{x, y, w, h};
        collideSprites(cols, false, host);
    }

    public static boolean collideSprites(int[] a, boolean useType8, Sprite host) {
        boolean hitResult = false;

        Sprite iter;
        if (useType8) {
            iter = Sprite.spriteLists[8];
        } else {
            iter = Sprite.spriteLists[6];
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
            if (useType8 && (Sprite.isCameraLocked()
                    && ((host.gameState == 5 || host.gameState == 13 || host.gameState == 24)
                            && Sprite.activeSprite != null && Sprite.activeSprite.flags[0] == 0
                        || host.gameState == 6 && host.lastMenuId != 86)
                    || a[1] > iter.bounds[3] || a[3] < iter.bounds[1]
                    || a[0] > iter.bounds[2] || a[2] < iter.bounds[0]
                    || a[0] < iter.bounds[0] && currentLevel != levelIds[10] && currentLevel != levelIds[15])) {
                iter = iter.next;
                continue;
            }

            // On this level, the items 335, 316 and 334 only collide once unlocked
            if (currentLevel == levelIds[10] && useType8
                    && (iter.cooldown == 335 || iter.cooldown == 316 || iter.cooldown == 334)
                    && !Sprite.unlocked) {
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
            if (host.gameState != 13 && host.gameState != 24) {
                // Standard collision — check if top of host is near enough to the entry
                if (useType8 && iter.bounds[2] - a[0] > 26
                        && host.baseY
                           - GameUtil.toPixels(host.bonusInterval)
                           - 44
                           > iter.bounds[1] + GameUtil.toPixels(host.battlezoneId - iter.battlezoneId) / 2
                        && (iy1 - iy2 < 0 ? -(iy1 - iy2) : iy1 - iy2) > 40
                        && ix2 > 0
                        && host.gameState == 5
                        && host.bannerTimer < iter.bounds[2]) {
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
        for (Sprite e = Sprite.spriteLists[6]; e != null; e = e.next) {
            e.bounds[0] = e.rect[0] - offX;
            e.bounds[1] = e.rect[1] - offY;
            e.bounds[2] = e.rect[2] - offX;
            e.bounds[3] = e.rect[3] - offY;
        }

        // Update list 8 collision bounds with layer offset
        for (Sprite w = Sprite.spriteLists[8]; w != null; w = w.next) {
            w.bounds[0] = w.rect[0] - offX;
            w.bounds[1] = w.rect[1] - offY;
            w.bounds[2] = w.rect[2] - offX;
            w.bounds[3] = w.rect[3] - offY;
        }
    }

    public static void fillRectColor(int x, int y, int w, int h, int color, boolean applyOffset, int alpha) {
        GameUtil.screenGraphics.setColor(color);
        for (int i = 0; i <= 0; i++) {
            GameUtil.fillRect(x, y, w, h);
        }
    }

    private static void setMusicFlag(boolean on) {
        saveData[1] = (byte) (on ? 1 : 0);
    }

    private static boolean isMusicEnabled() {
        return saveData[1] == 1;
    }

    static void playSound(int trackId, boolean skipIfPlaying) {
        if (trackId < 0) return;
        // Every sound routed through here is gated by the music flag in byte 1.
        if (!isMusicEnabled()) return;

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
        switch (SoundPlayer.clipSizes[clipIdx]) {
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
        if (!isMusicEnabled()) return;
        SoundPlayer.stop();
    }

    private static void stopMusicOnPause() {
        if (!isMusicEnabled()) return;
        SoundPlayer.stop();
    }

    private static void playMenuSounds() {
        // Track 12 is outside the protected 0-4 range. If it starts, the next call stops it, and
        // track 5 is the one left playing.
        playSound(12, false);
        playSound(5, false);
    }

    private static void playIntroMusic() {
        playSound(12, false);
    }

    private static void setSfxFlag(boolean on) {
        saveData[3] = (byte) (on ? 1 : 0);
    }

    private static boolean isSfxEnabled() {
        return saveData[3] == 1;
    }

    public static void playSfx(int id) {
        if (!isSfxEnabled()) return;
        GameUtil.playEffect(id);
    }

    private static void buildPhysicsMap() {
        int numTiles = TileAnimator.layerState[1][2];
        int tilesY = TileAnimator.layerState[1][3];
        // One spare row and column are allocated, so the array is longer than width * height.
        buffer = new byte[(tilesY + 1) * (numTiles + 1)];

        // Build the collision tile map from the packed physics data table
        for (int ty = 0; ty < numTiles; ty++) {
            for (int tx = 0; tx < tilesY; tx++) {
                int tileIdx = TileAnimator.getTileIndex(1, ty, tx);
                // Cells are stored row by row as row * width + column, the order hasTileFlag
                // reads; the outer loop walks columns and the inner one rows. On a map 20 tiles
                // wide, column 3 of row 2 lands at index 43. Tile indices of 65535 or more get no
                // flags.
                buffer[tx * numTiles + ty] = tileIdx >= 65535 ? (byte) 0 : byteBuffer[tileIdx];
            }
        }

        physicsMap = buffer;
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
        repaintArea(a[0], a[1], a[2], a[3], true);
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
                        mainSprite.drawFrame(GameUtil.screenGraphics,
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

}
