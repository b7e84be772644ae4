import javax.microedition.lcdui.Graphics;

// Main gameplay screen.
public final class GameScreen extends GameUtil implements GameLayout, ScreenSize, Metrics {

    public static int currentState;

    private static boolean hudVisible = false;

    private static int[] cinematicSlots = new int[11];

    public static final int[] levelIds = {0, 2, 1, 3, 7, 6, 9, 8, 10, 11, 12, 13, 14, 15, 16, 17, 18};

    private static int[] buffer2;

    private static boolean inputLocked;
    private static boolean needsRedraw;

    static int cooldown;

    private static int maxRandX;

    private static int bottom;

    private static int[] particleX;
    private static int[] particleY;
    private static int[] particleSpeed;

    private static boolean animating;
    private static int animFrame;
    private static int animPhase;

    private static int[][] backdropTiles;
    private static int animCounter;

    private static boolean bonusLevel;
    public static int battlezoneId;
    private static boolean autoPlay;
    public static boolean followsLeft;
    public static boolean cursorActive;

    private static int[] safeArea;

    public static SpriteSheet[] sprites;

    private static byte[] byteBuffer;

    private static TileAnimator hintSprite;
    public static TileAnimator focusSprite;
    public static int elapsedTime;

    private static int introTimer;
    private static int flashTimer;

    private static int animIndex;

    public static Sprite nearestTarget;

    static boolean cinemaReady;

    public static int gameState2;
    public static int gpsSub;
    public static int currentLevel;

    public static Sprite camera;
    public static Sprite playerEntity;

    private static TileAnimator cinemaPlayer;
    private static int bgIndex;

    public static String cinematicName;

    private static short[] fontData;

    public static int cinemaChannels;

    private static int introStep;

    private static int transitionType;
    private static int transitionStep;
    private static int transitionLength;
    private static int transitionRepeats;

    private static int[] transitionBuffer;

    public static TileAnimator aimSprite;
    public static boolean aimActive;

    private static void drawBar(int i, int j, int k, int l, boolean flag)
    {
        i -= 3;
        // Values above three tiers are capped, so l only ever selects one of three colour tiers.
        if(l > k * 3)
            l = k * 3;
        int i1 = Math.min(100, k) * 112 / 100;
        // Fill width within the current tier, scaled so 100 units span 112 px. An exact multiple
        // shows a full bar rather than an empty one: with k=100, l=150 gives 56 px and l=200 gives
        // 112 px. k=0 yields 0, which avoids a modulo by zero.
        int j1 = k != 0 ? (((l - 1) % Math.min(100, k)) + 1) * 112 / 100 : 0;
        fillGradient(i + 1, j + 1, i1, 8, 0, 0, 8, 1);
        int k1 = 0;
        int l1 = 0;
        // Tier colours: above two caps, above one cap, or within the first cap.
        if(l > Math.min(100, k) * 2)
        {
            if(j1 > 8)
                fillGradient(i, j, j1, 8, 0x1b9900, 0x1b9900, 8, 1);
            k1 = 0x23ff2a;
            l1 = 0x23ffff;

            GameUtil.screenGraphics.setColor(0x23ff2a);
            GameUtil.fillRect(i + 1, j + 1, (j1 - 30) - 2, 6);
        } else
        if(l > Math.min(100, k))
        {
            if(j1 > 8)
                fillGradient(i, j, j1, 8, 0x995700, 0x995700, 8, 1);
            k1 = 0xffce23;
            l1 = 0x749a23;

            GameUtil.screenGraphics.setColor(0xffce23);
            GameUtil.fillRect(i + 1, j + 1, (j1 - 30) - 2, 6);
        } else
        {
            if(j1 > 8)
                fillGradient(i, j, j1, 8, 0x991d00, 0x991d00, 8, 1);
            k1 = 0xff7b21;
            l1 = 0xffd523;

            GameUtil.screenGraphics.setColor(0xff7b21);
            GameUtil.fillRect(i + 1, j + 1, (j1 - 30) - 2, 6);
        }
        // The 29 px gradient tip is placed so that it ends at the fill's right edge.
        int i2 = i + ((j1 - 30) - 1);
        GameUtil.setClip(i + 1, j, i1, 8);
        // While the owner is alive, the player bar's tip never starts left of x=12, so a low value
        // still shows some tip. This applies only to bars at these fixed positions.
        if(playerEntity != null && playerEntity.health > 0 && i2 < 12 && i == 36 && (j == 10 || j == 18))
        {
            i2 = 12;
        }
        // Same floor for the enemy bar drawn at its fixed position, clamped at x=-26.
        if(Sprite.currentEnemy != null && Sprite.currentEnemy.health > 0 && i2 < -26 && i == 10 && j == 193)
        {
            new StringBuffer().append("enemy gradientX = ").append(i2);
            i2 = -26;
        }
        fillGradient(i2, j + 1, 29, 6, k1, l1, 8, 1);
        GameUtil.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
    }

    private static void drawSegments(int x, int y, int width)
    {
        // One segment per 100 units of elapsedTime, at most three.
        int seg = elapsedTime / 100;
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
                GameUtil.screenGraphics.setColor(fillColor1);
                GameUtil.fillRect(cachedX + 1, 26, fillPart - 2, 4);
                int n = cachedX + (fillPart - 1);
                int k11 = 25;
                GameUtil.setClip(cachedX + 1, k11, 29, 6);
                int l11 = k11 + 1;
                fillGradient(n, l11, 29, 4, fillColor1, fillColor2, 8, distortionStrength);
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
    private void renderFrame2()
    {
        GameUtil.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
        Sprite.beginFrame();

        if(currentLevel == levelIds[10])
        {
            Graphics g1 = GameUtil.screenGraphics;
            g1.setColor(0x7f969c);
            // Snow for one level only. The particle arrays must hold at least 64 entries.
            for(int i = 0; i < 64; i++)
            {
                // A particle past the bottom respawns at a random x, placed above the top by its
                // own speed. Otherwise it falls 4 px per unit of speed each frame.
                if(particleY[i] > bottom)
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
        final Graphics g = GameUtil.screenGraphics;
        if(animating && animPhase == 1)
        {
            int w = GameUtil.screenWidth;
            int h = GameUtil.screenHeight;
            // Each backdrop tile frame is held for two animation frames.
            int row = animFrame >> 1;

        int x = GameUtil.screenGraphics.getClipX();
        int y = GameUtil.screenGraphics.getClipY();
        int width = GameUtil.screenGraphics.getClipWidth();
        int height = GameUtil.screenGraphics.getClipHeight();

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
                g.drawRGB(backdropTiles[row], 0, 64, i2, j2, 64, 64, true);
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
                aimSprite.advance(GameUtil.frameDelta);
        aimSprite.draw();

        cooldown = 0;
    }

    if(aimSprite != null && cooldown > 0)
    {
        // Keeps drawing the aim sprite until cooldown drops to 0 or below.
        cooldown -= GameUtil.frameDelta;
        aimSprite.posX = GameUtil.screenWidth >> 1;
                aimSprite.posY = GameUtil.screenHeight >> 1;
                aimSprite.advance(GameUtil.frameDelta);
                aimSprite.draw();
    }

    if(cursorActive)
    {
        focusSprite.posX = GameUtil.screenWidth >> 1;
                focusSprite.posY = GameUtil.screenHeight >> 1;
                focusSprite.advance(GameUtil.frameDelta);
                focusSprite.draw();
        // The player and visible enemies in list 1 are redrawn on top of the focus sprite.
        // playerEntity must be non-null here.
        playerEntity.animator.draw();
        Sprite bullet = Sprite.lists[1];
                while(bullet != null)
        {
            if(bullet != null && Sprite.isEnemyType(bullet.kind) &&
                    !bullet.removed &&
                    !bullet.hidden)

            {
                bullet.animator.draw();
            }

                bullet = bullet.next;
        }
        // Focus mode ends by itself once its animation finishes.
        if(focusSprite.isFinished())
        {
            cursorActive = false;
        }
    }

    if(gameState2 == 0 || gameState2 == 2 || gameState2 == 1 || gameState2 == 5)
    {
        if(currentState == 14)
        {
            new StringBuffer().append("gameLevel = ").append(currentLevel);
                    renderFrame();
        }

    }

    // Off-screen target: draw an arrow at the screen edge pointing towards it
    if(nearestTarget != null
            && !Sprite.isOnScreen(nearestTarget.x, nearestTarget.y - GameUtil.heightOffset(nearestTarget.z), safeArea))
    {
        int offsetX = nearestTarget.x - playerEntity.x;
                int offsetY = (nearestTarget.y - GameUtil.heightOffset(nearestTarget.z))
                        - (playerEntity.y - GameUtil.heightOffset(playerEntity.z));

                int frameIdx = -1;
                int dispX = -1;
                int dispY = -1;

                // The central band is (w-146)/2 to (w+146)/2 because subtraction binds tighter
                // than the shift; with w=240 that is 47 to 193. A target inside the band gets a
                // top or bottom arrow chosen by its height relative to the player. Otherwise a
                // target in the vertical band gets a side arrow, and anything else gets a corner
                // arrow.
                if(nearestTarget.x >= GameUtil.screenWidth - 146 >> 1
                        && nearestTarget.x <= GameUtil.screenWidth + 146 >> 1)
        {
            if(offsetY < 0)
            {
                frameIdx = 89;
                        dispX = nearestTarget.x;
                        dispY = IndicatorLayout.topY;
            } else
            {
                frameIdx = 93;
                        dispX = nearestTarget.x;
                        dispY = IndicatorLayout.bottomY;
            }
        } else
        if(nearestTarget.y - GameUtil.heightOffset(nearestTarget.z) >= GameUtil.screenHeight - 115 >> 1
                && nearestTarget.y - GameUtil.heightOffset(nearestTarget.z) <= GameUtil.screenHeight + 115 >> 1)
        {
            if(offsetX < 0)
            {
                frameIdx = 95;
                        dispX = IndicatorLayout.leftX;
                        dispY = nearestTarget.y - GameUtil.heightOffset(nearestTarget.z);
            } else
            {
                frameIdx = 91;
                        dispX = IndicatorLayout.rightX;
                        dispY = nearestTarget.y - GameUtil.heightOffset(nearestTarget.z);
            }
        } else
        if(nearestTarget.x < GameUtil.screenWidth - 146 >> 1
                && nearestTarget.y - GameUtil.heightOffset(nearestTarget.z) < GameUtil.screenHeight - 115 >> 1)
        {
            frameIdx = 96;
                    dispX = IndicatorLayout.topLeftX;
                    dispY = IndicatorLayout.topLeftY;
        } else
        if(nearestTarget.x > GameUtil.screenWidth + 146 >> 1
                && nearestTarget.y - GameUtil.heightOffset(nearestTarget.z) < GameUtil.screenHeight - 115 >> 1)
        {
            frameIdx = 90;
                    dispX = IndicatorLayout.topRightX;
                    dispY = IndicatorLayout.topRightY;
        } else
        if(nearestTarget.x < GameUtil.screenWidth - 146 >> 1
                && nearestTarget.y - GameUtil.heightOffset(nearestTarget.z) > GameUtil.screenHeight + 115 >> 1)
        {
            frameIdx = 94;
                    dispX = IndicatorLayout.bottomLeftX;
                    dispY = IndicatorLayout.bottomLeftY;
        } else
        if(nearestTarget.x > GameUtil.screenWidth + 146 >> 1
                && nearestTarget.y - GameUtil.heightOffset(nearestTarget.z) > GameUtil.screenHeight + 115 >> 1)
        {
            frameIdx = 92;
                    dispX = IndicatorLayout.bottomRightX;
                    dispY = IndicatorLayout.bottomRightY;
        }

        sprites[10].drawFrame(GameUtil.screenGraphics, frameIdx, dispX, dispY, 0, 0, 0);

        // The extra overlay frame blinks every 256 ms for enemies, kinds 13 and -9, or time
        // attack, but never in state 0.
        if((Sprite.isEnemyType(nearestTarget.kind)
                || nearestTarget.kind == 13
                || nearestTarget.kind == -9
                || isTimeAttackActive())
                && (System.currentTimeMillis() & 256L) != 0L
                && gameState2 != 0)
        {
            sprites[10].drawFrame(GameUtil.screenGraphics, 97, dispX, dispY, 0, 0, 0);
        }
    }

    if(flashTimer != 0 && autoPlay)
    {
        // Letterbox bars are 8 px per animIndex step minus 12. At animIndex 5 each bar is 28 px,
        // and the prompt appears only then.
        int clean = 40 * animIndex / 5;
        GameUtil.screenGraphics.setColor(0);
        GameUtil.fillRect(0, 0, GameUtil.screenWidth, clean - 12);
        GameUtil.fillRect(0, GameUtil.screenHeight - clean + 12, GameUtil.screenWidth, clean - 12);
        if(gameState2 == 1 && introTimer > 0 && animIndex == 5)
            drawLabel(3, 0, GameUtil.getText(24), GameUtil.screenWidth >> 1, GameUtil.screenHeight - 20, 17);
    }

    if(gameState2 == 1 && introTimer == 0)
    {
        if(!bonusLevel)
            cinemaPlayer.draw();
        if(introStep == 0)
        {
            if(bonusLevel)
            {
                sprites[2].measure(cinematicName, null);
                drawLabel(2, 0, cinematicName, GameUtil.screenWidth >> 1, GameUtil.screenHeight >> 1, 3);
                drawLabel(3, 0, GameUtil.getText(24), GameUtil.screenWidth >> 1, GameUtil.screenHeight - 20, 17);
            } else
            {
                sprites[1].setColorIndex(0);
                sprites[1].drawText(GameUtil.screenGraphics, cinematicName, fontData, 14, BottomMargin.hudBottomOffset, bgIndex, cinemaChannels, 20, -1);
            }

        }

    }

    if(gameState2 == 2)
    {
        Sprite.comboCount = 0;
                Sprite.comboTimer = 0;
    }

    if(Sprite.comboTimer > 0 && Sprite.comboCount > 2)
    {
        int combo = Sprite.comboCount;
                // Colour tiers: 3-6 -> 0, 7-8 -> 1, 9-10 -> 2, 11-12 -> 3, 13+ -> 4, selecting
                // texts 125 to 129.
                int colorIndex = combo > 12 ? 4 : combo > 10 ? 3 : combo > 8 ? 2 : combo > 6 ? 1 : 0;
                String comboText = GameUtil.getText(125 + colorIndex);

                sprites[2].measure(GameUtil.getText(396), null);
                // Right-aligns the label 10 px from the screen edge, using the width just
                // measured.
                int x = GameUtil.screenWidth - (SpriteSheet.lastWidth + 10);

                if(Sprite.comboCount > 99)
        {
            drawLabel(2, 0, GameUtil.getText(396), x, 110, 6);
                    drawLabel(2, 0, "100+", x - 4, 110, 10);
        } else
        {
            drawLabel(2, 0, GameUtil.getText(396), x, 110, 6);

            int tens = (Sprite.comboCount % 100) / 10;
                    int units = Sprite.comboCount % 10;

            if(tens > 0)
            {
                // Four frames per digit, starting at frame 17. comboFrame picks the frame within
                // the digit.
                sprites[5].drawFrame(GameUtil.screenGraphics, 17 + (tens << 2) + Sprite.comboFrame, x - 21 - 14, 110, 8, 0, 0);
            }

            sprites[5].drawFrame(GameUtil.screenGraphics, 17 + (units << 2) + Sprite.comboFrame, x - 21, 110, 8, 0, 0);
        }
        drawLabel(3, 0, comboText, GameUtil.screenWidth - 10, 110 + 10, 10);
        // The digit animation advances once per frame and then holds on its last frame.
        if(++Sprite.comboFrame > 3)
            Sprite.comboFrame = 3;
    }

    // Parsed as (cinemaReady && battlezoneId == -1) || animCounter > 0.
    if(cinemaReady && battlezoneId == -1 || animCounter > 0)
    {
        // State 6 cancels the hint immediately.
        if(gameState2 == 6)
        {
            animCounter = 0;
                    cinemaReady = false;

        } else
        {
            if((animCounter -= GameUtil.frameDelta) < 0)
            {
                animCounter = 0;
            }
            hintSprite.posX = followsLeft ? Metrics.hintX : 35;
                    hintSprite.posY = 70;
            hintSprite.draw();
        }
    }

    drawEntityLabels();
    Graphics g2 = GameUtil.screenGraphics;
    switch(transitionType)
    {
        case 3: // '\003'
        case 4: // '\004'
        case 14: // '\016'
            // Type 4 opens the bars as the step counts down, while 3 and 14 close them. Bar height
            // reaches half the screen at full. transitionLength must be nonzero.
            int i1 = transitionType != 4 ? transitionLength - transitionStep : transitionStep;
                    int j1 = (i1 * (GameUtil.screenHeight >> 1)) / transitionLength;
                    g2.setColor(0);
            g2.fillRect(0, 0, GameUtil.screenWidth, j1);
            g2.fillRect(0, GameUtil.screenHeight - j1, GameUtil.screenWidth, j1);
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
            int k1 = (255 * (transitionType != 6 ? transitionStep : transitionLength - transitionStep)) / transitionLength;
                    transitionStep--;
            int l1 = k1 << 24;
            // An 8-row strip is allocated once at the screen width of that time and blitted down
            // the screen with alpha.
            if(transitionBuffer == null)
                transitionBuffer = new int[GameUtil.screenWidth << 3];
            for(int i2 = 0; i2 < GameUtil.screenWidth << 3; i2++)
                transitionBuffer[i2] = l1;

            for(int j2 = 0; j2 < GameUtil.screenHeight; j2 += 8)
            {
                g2.drawRGB(transitionBuffer, 0, GameUtil.screenWidth, 0, j2, GameUtil.screenWidth, 8, true);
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
            int k2 = (transitionType != 10 ? transitionLength - transitionStep : transitionStep);
            // Type 9 divides by length-1 so its last frame (step 1) reaches the full width. Type
            // 10 reaches the full width on its first frame.
            k2 = (k2 * GameUtil.screenWidth) / (transitionLength - (transitionType != 9 ? 0 : 1));
                    g2.setColor(0);
            g2.fillRect(0, 0, k2, GameUtil.screenHeight);
            if(--transitionStep == 0)
                transitionType = -1;
            break;

        case 11: // '\013'
            // Halfway through, the screen may be cleared a number of extra times
            if(transitionStep == transitionLength >> 1 && transitionRepeats > 0)
            {
                clearScreen(g2);
                transitionRepeats--;
                break;
            }
            int m1;
            // Bars close during the first half and reopen during the second. With length 20, step
            // 15 gives a quarter of the screen height.
            if(transitionStep > transitionLength >> 1)
                m1 = ((transitionLength - transitionStep) * (GameUtil.screenHeight >> 1)) / (transitionLength >> 1);
            else
                m1 = (transitionStep * (GameUtil.screenHeight >> 1)) / (transitionLength >> 1);
            g2.setColor(0);
            g2.fillRect(0, 0, GameUtil.screenWidth, m1);
            g2.fillRect(0, GameUtil.screenHeight - m1, GameUtil.screenWidth, m1);
            if(--transitionStep == 0)
            {
                transitionType = -1;
                transitionRepeats = 0;
            }
            break;

        case 12: // '\f'
        case 13: // '\r'
            int l2 = (transitionType != 13 ? transitionLength - transitionStep : transitionStep);
            l2 = (l2 * GameUtil.screenHeight) / (transitionLength - (transitionType != 12 ? 0 : 1));
                    // A circle only as wide as the screen height leaves the corners uncovered, so
                    // the fully closed frame clears the whole screen instead.
                    if((transitionType == 13 && transitionStep == transitionLength)
                    || (transitionType == 12 && transitionStep == 1))
            clearScreen(g2);
            else
            {
                g2.setColor(0);
                g2.fillRoundRect((GameUtil.screenWidth >> 1) - (l2 >> 1), (GameUtil.screenHeight >> 1) - (l2 >> 1), l2, l2, l2, l2);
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
            int i3 = (progress * GameUtil.screenWidth) / (transitionLength - (transitionType != 17 ? 0 : 1));
            int j3 = (progress * GameUtil.screenHeight) / (transitionLength - (transitionType != 17 ? 0 : 1));
                    if((transitionType == 18 && transitionStep == transitionLength)
                    || (transitionType == 17 && transitionStep == 1))
            clearScreen(g2);
            else
            {
                g2.setColor(0);
                // At full size the legs are 2w and 2h, so the hypotenuse passes through (w,h) and
                // the screen is covered.
                g2.fillTriangle(0, 0, i3 << 1, 0, 0, j3 << 1);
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
            int l3 = (transitionType != 22 ? transitionLength - transitionStep : transitionStep);
            l3 = (l3 * GameUtil.screenWidth) / (transitionLength - (transitionType != 21 ? 0 : 1));
            int i4 = (transitionType != 22 ? transitionLength - transitionStep : transitionStep);
                    i4 = (i4 * GameUtil.screenHeight) / (transitionLength - (transitionType != 21 ? 0 : 1));
            // Four corner rectangles, each half the wipe size, that tile the screen at full size.
            int j4 = l3 >> 1;
            int k4 = i4 >> 1;
            if((transitionType == 22 && transitionStep == transitionLength)
                    || (transitionType == 21 && transitionStep == 1))
            {
                clearScreen(g2);
            } else
            {
                g2.setColor(0);
                g2.fillRect(0, 0, j4, k4);
                g2.fillRect(GameUtil.screenWidth - j4, 0, j4, k4);
                g2.fillRect(0, GameUtil.screenHeight - k4, j4, k4);
                g2.fillRect(GameUtil.screenWidth - j4, GameUtil.screenHeight - k4, j4, k4);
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
    paintSlots(GameUtil.screenGraphics);

    if(currentState != 14)
        fillAreaPattern(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
}

static void setMode(int newState)
{
    // Remembers the previous state, except when entering state 3 or re-entering the same state.
    if(newState != 3
            && gameState2 != newState)
    {
        gpsSub = gameState2;
    }
    switch(newState)
    {
        case 2:
            camera.setAnimation(22, -1);
            break;
    }

    gameState2 = newState;
}
}
