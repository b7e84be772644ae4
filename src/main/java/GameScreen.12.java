import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen
        extends GameUtil
        implements GameLayout, ScreenSize, Metrics {

    private static int loadProgress;
    public static int screenCode;
    public static int lastMenuId;
    /**
     * Indexed by the menu id passed to initMenuAt (6, 8 and 9 here); each screen stores its
     * selection here when it leaves.
     */
    private static int[] cinematicSlots = new int[11];
    // menu entries; the low 28 bits hold the text id
    private static int[] menuItems = new int[30];
    private static int selectedIndex;
    private static int itemCount;
    private static int delayTimer;
    private static int modeIndex;
    /**
     * Parallel to menuItemIds: entry i of menuItemIds is 130 plus levelIds[i], so reorder both
     * arrays together.
     */
    public static final int[] levelIds = new int[]{0, 2, 1, 3, 7, 6, 9, 8, 10, 11, 12, 13, 14, 15, 16, 17, 18};
    private static int[] menuItemIds = new int[]{130, 132, 131, 133, 137, 136, 139, 138, 140, 141, 142, 143, 144, 145, 146, 147, 148};
    private static int[] buffer2;
    private static int[] hintIds;
    private static int[] evenFrameIds;
    private static int[] oddFrameIds;
    private static int[] optionTextIds;
    private static int[] helpIds;
    private static int[] keySeqB;
    private static boolean busy;
    private static boolean bannerShown;
    private static String currentText;
    private static boolean canSelectAlt;
    private static int[] actionQueueC;
    private static int coinBase;
    private static int itemCount2;
    private static boolean qteDoneA;
    private static Image backgroundImage;
    private static Image fadeBottomImage;
    private static boolean bonusUnlocked;
    private static int countedItems;
    private static Image[] images;
    public static AnimationSet[] sprites;
    private static TileAnimator animatorA;
    public static String pageText;
    public static int pageWidth;
    private static int dirtyTicks;
    private static int achievedMask;
    private static boolean victory;
    private static int[] levelIcons;
    private static boolean needsRedraw2;
    public static int currentLevel;
    public static byte[] saveData;
    private static int bgValue;
    public static String cinematicName;
    public static short[] cinematicData;
    public static int cinemaChannels;
    private static TileAnimator listPanel;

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
                    g.drawRGB(buffer, 0, 1, x, row, 1, 2, true);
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
                    g.drawRGB(buffer, 0, 2, column, y, 2, 1, true);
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
            if (!GameScreen.qteDoneA) {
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
            GameScreen.setMessage(2, 0, false);
            GameScreen.listPanel.start(44, -1);
            GameScreen.listPanel.posX = (GameUtil.screenWidth >> 1) + 3;
            GameScreen.listPanel.posY = 53;
            GameScreen.needsRedraw2 = true;
        }
        if (n == 3) {
            GameScreen.cinematicSlots[6] = GameScreen.selectedIndex;
        }
        if (n == 1) {
            GameScreen.updateInput();
            n2 = GameUtil.getPressedKey();
            // Keys 18, 5 and 11 confirm; 19 goes back.
            if (n2 != 18 && n2 != 5 && n2 != 11) {
                if (n2 == 19) {
                    GameScreen.playSound(12, false);
                    GameScreen.delayTimer = 4;
                    GameScreen.lastMenuId = 6;
                    GameScreen.animatorA.start(23, 1);
                }
            } else {
                GameScreen.playMenuSounds();
                // selectedIndex indexes levelIds, which relies on no entry before it having been
                // removed; only trailing entries are removed.
                currentLevel = levelIds[GameScreen.selectedIndex];
                GameScreen.stopMusic();
                GameScreen.lastMenuId = 14;
                GameScreen.screenCode = 1;
                GameScreen.setSelection(4);
            }
            handleKeys(true);
        }
        if (n == 2 && (GameScreen.needsRedraw2 || GameUtil.forceRedraw)) {
            GameUtil.graphics.drawImage(GameScreen.images[0], 0, 0, 0);
            GameScreen.fillPattern(-1879048192);
            GameScreen.fillAreaPattern(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
            if (!GameScreen.busy) {
                GameScreen.setCursorPosition(GameLayout.STAGE_CURSOR_X, GameLayout.STAGE_CURSOR_Y);
                n2 = GameScreen.animatorA.currentAnimation;
                // Text appears only once the opening animation has advanced past its first frame.
                if (n2 == 22 || n2 == 21 && GameScreen.animatorA.currentFrame > 0) {
                    GameScreen.sprites[2].drawString(GameUtil.graphics, GameUtil.getText(45), GameUtil.screenWidth >> 1, 53, 17, true);
                    n2 = GameScreen.saveData[9] + 1;
                    // n is reused here as the constant 1. The list panel is drawn only when more
                    // than one stage is unlocked.
                    n = 1;
                    if (n2 > n) {
                        GameScreen.listPanel.advance(GameUtil.frameTime);
                        GameScreen.listPanel.draw();
                    }
                    // The counter shows all entries after qteDoneA; otherwise it shows the
                    // unlocked count, saveData[9] + 1.
                    if (GameScreen.qteDoneA) {
                        GameScreen.sprites[1].drawString(GameUtil.graphics, "" + (GameScreen.selectedIndex + 1) + "/" + GameScreen.itemCount, Metrics.COUNTER_X, 37, 24, true);
                    } else {
                        GameScreen.sprites[1].drawString(GameUtil.graphics, "" + (GameScreen.selectedIndex + 1) + "/" + (GameScreen.saveData[9] + n), Metrics.COUNTER_X, 37, 24, true);
                    }
                    String text = GameUtil.getText(GameScreen.menuItems[GameScreen.selectedIndex] & 268435455);
                    GameScreen.sprites[1].setPalette(0);
                    GameScreen.sprites[1].drawString(GameUtil.graphics, text, (GameUtil.screenWidth >> 1) + 1, 63, 17, true);
                    GameScreen.sprites[13].drawFrame(GameUtil.graphics, GameScreen.levelIcons[levelIds[GameScreen.selectedIndex]], GameUtil.screenWidth >> 1, 96, 0, 0, 0);
                    // Each level's description text sits at 305 plus its level id.
                    String string2 = GameScreen.sprites[1].wrapText(GameUtil.getText(305 + levelIds[GameScreen.selectedIndex]), GameUtil.screenWidth - 60);
                    GameScreen.sprites[1].drawParagraph(GameUtil.graphics, string2, GameUtil.screenWidth >> 1, 149, 3);
                    GameUtil.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
                }
            }
            // Paint runs only when flagged or forced; clearing the flag skips later frames until
            // something marks it again.
            GameScreen.needsRedraw2 = false;
        }
    }

    private void runResultScreen(int n) {
        int n2;
        if (n == 0) {
            initMenuAt(9, helpIds, 5, 3);
            GameScreen.setMessage(2, 0, false);
            GameScreen.dirtyTicks = 1;
            GameScreen.needsRedraw2 = true;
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
                    GameScreen.setMessage(2, 0, false);
                } else {
                    // The -1 message variant is shown while the highlighted entry cannot be
                    // entered.
                    GameScreen.setMessage(2, -1, false);
                }
                n2 = GameUtil.getPressedKey();
                if (n2 != 18 && n2 != 5 && n2 != 11) {
                    if (n2 == 19) {
                        GameScreen.playSound(12, false);
                        GameScreen.delayTimer = 4;
                        GameScreen.lastMenuId = 6;
                        GameScreen.animatorA.start(23, 1);
                    }
                } else {
                    GameScreen.playMenuSounds();
                    // Confirming a locked entry does nothing beyond the menu sound; each branch
                    // repeats its unlock test.
                    if ((GameScreen.menuItems[GameScreen.selectedIndex] & 268435455) == 334) {
                        bonusUnlocked = true;
                        currentLevel = levelIds[14];
                        GameScreen.stopMusic();
                        GameScreen.lastMenuId = 14;
                        GameScreen.screenCode = 1;
                        GameScreen.setSelection(4);
                    } else if ((GameScreen.menuItems[GameScreen.selectedIndex] & 268435455) == 46) {
                        GameScreen.delayTimer = 4;
                        GameScreen.lastMenuId = 13;
                        GameScreen.animatorA.start(23, 1);
                    } else if ((GameScreen.menuItems[GameScreen.selectedIndex] & 268435455) == 47) {
                        if (GameScreen.countComics() != 0) {
                            GameScreen.delayTimer = 4;
                            GameScreen.lastMenuId = 21;
                            GameScreen.animatorA.start(23, 1);
                        }
                    } else if ((GameScreen.menuItems[GameScreen.selectedIndex] & 268435455) == 331) {
                        if ((GameScreen.achievedMask >> 1 & 1) != 0) {
                            GameScreen.playMenuSounds();
                            currentLevel = levelIds[15];
                            GameScreen.stopMusic();
                            GameScreen.lastMenuId = 14;
                            GameScreen.screenCode = 1;
                            GameScreen.animatorA.start(23, 1);
                            GameScreen.setSelection(4);
                        }
                    } else if ((GameScreen.menuItems[GameScreen.selectedIndex] & 268435455) == 332) {
                        if ((GameScreen.achievedMask >> GameScreen.coinBase + 1 & 1) != 0) {
                            GameScreen.playMenuSounds();
                            currentLevel = levelIds[16];
                            GameScreen.stopMusic();
                            GameScreen.lastMenuId = 14;
                            GameScreen.screenCode = 1;
                            GameScreen.animatorA.start(23, 1);
                            GameScreen.setSelection(4);
                        }
                    } else if ((GameScreen.menuItems[GameScreen.selectedIndex] & 268435455) == 351) {
                        if ((GameScreen.achievedMask >> GameScreen.coinBase + 1 & 1) != 0 || (GameScreen.achievedMask >> 1 & 1) != 0) {
                            GameScreen.delayTimer = 4;
                            GameScreen.lastMenuId = 25;
                            GameScreen.animatorA.start(23, 1);
                        }
                    }
                }
            }
            handleKeys(true);
        }
        if (n != 2) return;
        if (!GameScreen.needsRedraw2 && !GameUtil.forceRedraw) return;
        GameUtil.graphics.drawImage(GameScreen.images[0], 0, 0, 0);
        GameScreen.fillPattern(-1879048192);
        GameScreen.fillAreaPattern(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
        if (!GameScreen.busy) {
            resetCursor(GameUtil.graphics, -2135944429, -1);
            GameScreen.sprites[2].drawString(GameUtil.graphics, GameUtil.getText(333), GameUtil.screenWidth >> 1, Metrics.TITLE_Y + 10, 3, true);
            drawMenuList(GameUtil.graphics, 0, 78, 3);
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
            String string2 = GameScreen.sprites[1].wrapText(GameUtil.getText(n2), GameUtil.screenWidth - 60);
            GameScreen.sprites[1].drawParagraph(GameUtil.graphics, string2, (GameUtil.screenWidth >> 1) + 3, 150, 3);
            GameUtil.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
        } else {
            GameScreen.render(GameUtil.graphics);
        }
        GameScreen.needsRedraw2 = false;
    }

    private void runMenuScreen(int n) {
        if (n == 0) {
            initMenuAt(3, hintIds, 3, 2);
            GameScreen.setMessage(2, 0, false);
        }
        if (n == 1) {
            GameScreen.updateInput();
            int n2 = GameUtil.getPressedKey();
            if (n2 != 18 && n2 != 5 && n2 != 11) {
                if (n2 == 19) {
                    GameScreen.playSound(12, false);
                    GameScreen.delayTimer = 4;
                    GameScreen.lastMenuId = 11;
                    GameScreen.animatorA.start(19, 1);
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
                            GameScreen.setSfxFlag(true);
                            GameScreen.writeSaveByte(3, 1);
                            GameScreen.playSfx(300);
                            break;
                        }
                        case 1: {
                            GameScreen.setMusicFlag(true);
                            GameScreen.writeSaveByte(1, 1);
                        }
                    }
                } else if ((GameScreen.menuItems[GameScreen.selectedIndex] & 268435455) == 20) {
                    switch (modeIndex) {
                        default: {
                            break;
                        }
                        case 2: {
                            GameScreen.setSfxFlag(false);
                            GameScreen.writeSaveByte(3, 0);
                            break;
                        }
                        case 1: {
                            // Music is stopped before its flag is cleared.
                            GameScreen.stopMusic();
                            GameScreen.setMusicFlag(false);
                            GameScreen.writeSaveByte(1, 0);
                        }
                    }
                }
                // Every confirm returns to menu 11, whichever entry was chosen.
                GameScreen.playMenuSounds();
                GameScreen.delayTimer = 4;
                GameScreen.lastMenuId = 11;
                GameScreen.animatorA.start(19, 1);
            }
            handleKeys(true);
        }
        if (n != 2) return;
        if (!GameScreen.needsRedraw2 && !GameUtil.forceRedraw) return;
        this.renderFrame2();
        GameUtil.graphics.setColor(0);
        // Black bands, 40 pixels high, at the top and bottom frame the panel.
        GameUtil.fillRect(0, 0, GameUtil.screenWidth, 40);
        GameUtil.fillRect(0, GameUtil.screenHeight - 40, GameUtil.screenWidth, 40);
        resetCursor(GameUtil.graphics, -2135944429, -1);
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
        GameScreen.needsRedraw2 = false;
    }

    private void runTallyScreen(int n) {
        if (n == 0) {
            initMenuAt(8, evenFrameIds, 6, 4);
            int n2 = 0;
            int n3 = 0;
            while (true) {
                // Counts the set bits of achievedMask below itemCount2. Java masks int shift
                // distances to five bits, so itemCount2 above 32 would count bits twice.
                if (n3 >= itemCount2) {
                    countedItems = n2;
                    new StringBuffer().append("Count: ").append(countedItems);
                    GameScreen.setMessage(2, -1, false);
                    GameScreen.needsRedraw2 = true;
                    break;
                }
                if ((GameScreen.achievedMask >> n3 & 1) == 1) {
                    ++n2;
                }
                ++n3;
            }
        }
        if (n == 3) {
            GameScreen.cinematicSlots[8] = GameScreen.selectedIndex;
        }
        if (n == 1) {
            GameScreen.updateInput();
            int key = GameUtil.getPressedKey();
            // Confirm keys have no action here; only 19 leaves.
            if (key != 18 && key != 5 && key != 11) {
                if (key == 19) {
                    GameScreen.playSound(12, false);
                    GameScreen.delayTimer = 4;
                    GameScreen.lastMenuId = 23;
                    GameScreen.animatorA.start(26, 1);
                }
            }
            handleKeys(true);
        }
        if (n != 2) return;
        if (!GameScreen.needsRedraw2 && !GameUtil.forceRedraw) return;
        GameUtil.graphics.drawImage(GameScreen.images[0], 0, 0, 0);
        GameScreen.fillPattern(-1879048192);
        GameScreen.fillAreaPattern(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
        if (!GameScreen.busy) {
            GameScreen.setCursorPosition(GameLayout.TALLY_CURSOR_X, GameLayout.TALLY_CURSOR_Y);
            GameScreen.sprites[2].drawString(GameUtil.graphics, GameUtil.getText(46), GameUtil.screenWidth >> 1, Metrics.TITLE_Y + 10, 3, true);
            drawMenuList(GameUtil.graphics, 0, 79, 3);
            GameScreen.sprites[1].setPalette(0);
            String string2 = GameScreen.sprites[1].wrapText(GameUtil.getText(GameScreen.oddFrameIds[GameScreen.selectedIndex]), GameLayout.TALLY_TEXT_WIDTH);
            GameScreen.sprites[1].drawParagraph(GameUtil.graphics, string2, (GameUtil.screenWidth >> 1) + 3, 143, 3);
            // The bar is 5 pixels per item. itemCount2 must be nonzero, because the percentage
            // divides by it. For example, 3 of 12 gives a 15-of-60 bar and "25%".
            GameScreen.drawBar(65, 172, GameScreen.itemCount2 * 5, GameScreen.countedItems * 5, true);
            GameScreen.sprites[1].drawString(GameUtil.graphics, "" + GameScreen.countedItems * 100 / GameScreen.itemCount2 + "%", 32, 176, 6, true);
            GameUtil.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
        }
        GameScreen.needsRedraw2 = false;
    }

    private static void runTitleScreen(int n) {
        int n2;
        if (n == 0) {
            pageText = GameUtil.getText(122);
            pageText = GameScreen.formatMessage(pageText, new String[]{GameUtil.midlet.getAppProperty("MIDlet-Version"), GameUtil.getText(28)});
            GameScreen.setMessage(2, -1, false);
            sprites[3].setText(pageText, null);
            // Line spacing is the font line height plus 4.
            pageWidth = sprites[3].getLineHeight() + 4;
            cinematicName = pageText;
            cinemaChannels = 9999;
            cinematicData = sprites[3].wrapLines(cinematicName, GameUtil.screenWidth - 30);
            // The first element of the wrapLines result is used as the line count.
            bgValue = cinematicData[0];
            // Scroll position in 8-bit fixed point, starting with the text just below the screen.
            loadProgress = GameUtil.screenHeight << 8;
            // fade masks for the top and bottom edges of the scrolling text
            n2 = GameUtil.screenWidth * 40;
            int[] nArray = new int[n2];
            int[] nArray2 = new int[n2];
            int n3 = 0;
            n = 0;
            while (n < 40) {
                // Row n of the top mask has alpha 255 - n*255/40, and the bottom mask has the
                // complement. At row 20 that is 128 and 127, so the top fades out going down and
                // the bottom fades in.
                int n4 = n * 255 / 40;
                int n5 = 255 - n4 << 24;
                int n6 = n4 << 24;
                for (n2 = 0; n2 < GameUtil.screenWidth; ++n2) {
                    nArray[n3 + n2] = n5;
                    nArray2[n3 + n2] = n6;
                }
                n3 += GameUtil.screenWidth;
                ++n;
            }
            // The 40-row height must match the clip and draw rows used in the paint phase.
            backgroundImage = Image.createRGBImage(nArray, GameUtil.screenWidth, 40, true);
            fadeBottomImage = Image.createRGBImage(nArray2, GameUtil.screenWidth, 40, true);
        }
        if (n == 3) {
            // The masks are dropped on leave and rebuilt on every enter.
            backgroundImage = null;
            fadeBottomImage = null;
        }
        if (n == 1) {
            int n7 = GameUtil.getKey();
            int speed = GameLayout.SCROLL_SPEED;
            if (n7 == 19) {
                GameScreen.playSound(12, false);
                // Leaving while 11 or 5 is held sets victory.
                if (GameUtil.isKeyDown(11) || GameUtil.isKeyDown(5)) {
                    victory = true;
                }
                GameScreen.setSelection(6);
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
            if (loadProgress < -(pageWidth * bgValue << 8)) {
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
        GameScreen.sprites[3].drawLines(GameUtil.graphics, cinematicName, cinematicData, GameUtil.screenWidth >> 1, GameUtil.fromFixed(loadProgress), 0, cinemaChannels, 17, -1);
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

}
