import javax.microedition.lcdui.Graphics;

/**
 * Draws the in-game HUD: the health and progress bars, the status gauge, timers, speech bubbles,
 * target markers and the stats panel. All of its state is static.
 */
public final class GameScreen extends GameUtil implements GameLayout, ScreenSize, Metrics
{

    public static int frameCount;

    private static boolean loadActive;

    private static boolean pendingRedraw;

    private static boolean hudVisible;

    private static int[] cinematicSlots;

    public static final int[] levelIds;

    private static int[] bonusLevels;

    private static int[] trapLevels;

    public static int[] flagIcons;

    private static boolean busy;

    private static boolean bannerShown;

    public static boolean canContinue;

    public static int bannerTimer;

    public static Sprites[] sprites;

    private static byte[] byteBuffer;

    public static TileAnimator effectPanel;

    public static int bubbleRow;

    public static int bubbleCol;

    public static int bubbleScale;

    public static int elapsedTime;

    private static int timerTick;

    private static int animIndex;

    public static int unlockMask;

    public static Sprite targetSprite;

    private static boolean flagLevel;

    public static int textIndex;

    private static int[] textIds;

    public static int gameState2;

    public static int gpsSub;

    public static int currentLevel;

    public static Sprite camera;

    public static Sprite playerEntity;

    static long timeLeftMs;

    /**
     * Leaves the player inactive and invisible after its action and mode are reset to 0.
     */
    private static void resetPlayerState()
    {
        camera.setParam(23, -1);
        setMessage(-2, -1, false);
        playerEntity.setAction(0);
        setMode(0);
        playerEntity.active = false;
        playerEntity.visible = false;
    }

    static void sendEntityCommand(int id, int key, int value, int extra)
    {
        Sprite found;
        // An id with no matching sprite is ignored.
        if((found = Sprite.findSprite(id)) != null)
        {
            found.setParam(key, value);
        }
    }

    private static void drawEntityMarkers()
    {
        screenGraphics.setColor(0);
        fillRect(5, screenHeight - 35 + 20, HudMargin.hudTopOffset, 6);
        screenGraphics.setColor(0x55b4d3);
        drawRect(5, screenHeight - 35 + 20, HudMargin.hudTopOffset, 4);
        int scaleFactor;
        int scale;
        int width;
        // The player's radius is scaled into the track's length. The same divisor, width, is
        // reused for every target marker so all markers share one scale. The bar is at least 10
        // wide.
        int barWidth = HudMargin.hudTopOffset * playerEntity.radius / (width = (scaleFactor = 11 * TileAnimator.layerState[1][2]) << 8);
        if(barWidth < (scale = 10))
        {
            barWidth = scale;
        }
        int nearestDist = 0x7fffffff;
        // targetSprite is cleared on each call, so it only ever holds the nearest state-24 sprite
        // whose values[1] is 3 found in this frame's scan.
        targetSprite = null;
        for(Sprite scan = Sprite.spriteHeads[1]; scan != null; scan = scan.next)
        {
            if(scan.state == 24 && scan.values[1] == 3)
            {
                int dx = scan.posX - playerEntity.posX;
                int dy = scan.posY - (playerEntity.posY - heightOffset(playerEntity.height));
                int dist = distance(dx * dx + dy * dy);
                if(dist < nearestDist)
                {
                    targetSprite = scan;
                    nearestDist = dist;
                }
                int barWidth2 = HudMargin.hudTopOffset * scan.radius / width;
                // Frames 67 and 68 alternate with the parity of frameCount, so target markers
                // flicker.
                sprites[5].drawFrame(screenGraphics, 67 + (frameCount % 2), barWidth2, screenHeight - 35 + 20, 0, 0, 0);
            }
        }

        // The player marker is drawn after the loop so it lies on top of any target marker.
        sprites[5].drawFrame(screenGraphics, 66, barWidth, screenHeight - 35 + 20, 0, 0, 0);
    }

    private static void drawEntityLabels()
    {
        Sprite entity = Sprite.spriteHeads[1];
        // On flag levels a bubble shows whenever bubbleType is set, with no countdown.
        if(flagLevel)
        {
            for(; entity != null; entity = entity.next)
            {
                int offset = 41;
                // && binds tighter than ||, so the timer test applies only to state 2.
                if(entity.state == 27 || entity.state == 18 || entity.state == 2 && (entity.timer == 16 || entity.timer == 9))
                {
                    offset += 15;
                }
                if(entity.state == 2 && entity.timer == 15)
                {
                    offset += 0;
                }
                if(entity.state == 5)
                {
                    offset += 10;
                }
                if(entity.bubbleType >= 0)
                {
                    drawBubble(entity.bubbleType, entity.facing, entity.posX, entity.posY - offset - heightOffset(entity.height) - 7);
                }
            }

        } else
        {
            for(; entity != null; entity = entity.next)
            {
                if(entity.bubbleTimer > 0)
                {
                    // The bubble is still drawn on the frame its timer reaches zero or below.
                    entity.bubbleTimer -= frameDelta;
                    int offset = 41;
                    if(entity.state == 27 || entity.state == 18)
                    {
                        offset += 15;
                    }
                    if(entity.state == 5)
                    {
                        offset += 10;
                    }
                    drawBubble(entity.bubbleType, entity.facing, entity.posX, entity.posY - offset - heightOffset(entity.height) - 7);
                    // In game state 1, the end of a bubble clears it and returns to mode gpsSub.
                    if(gameState2 == 1 && entity.bubbleTimer <= 0)
                    {
                        entity.bubbleType = -1;
                        setMode(gpsSub);
                    }
                }
            }

        }
    }

    private void renderFrame()
    {
        setClip(0, 0, screenWidth, screenHeight);
        // Step the panel animation forward in states 1, 2 and 5, back again in state 0
        if(gameState2 == 2 || gameState2 == 1 || gameState2 == 5)
        {
            if(timerTick == 0)
            {
                timerTick = 1;
            }
            // timerTick 1 means sliding in and 2 means sliding out. animIndex stays within 0 to 5.
            // Other game states leave the animation where it is.
            if(timerTick == 1)
            {
                if(animIndex < 5)
                {
                    animIndex++;
                }
            }
        } else
        if(gameState2 == 0)
        {
            if(timerTick == 1)
            {
                timerTick = 2;
            }
            if(timerTick == 2)
            {
                if(animIndex > 0)
                {
                    animIndex--;
                } else
                {
                    // The HUD comes back one frame after animIndex reaches 0.
                    timerTick = 0;
                }
            }
        }
        // The HUD is drawn only while timerTick is 0, that is once the panel has fully slid back.
        // It vanishes on the first frame of states 1, 2 or 5.
        if(timerTick == 0)
        {
            if(isTimeAttack())
            {
                sprites[3].drawText(screenGraphics, GameUtil.getString(341), 36, 10, 36, true);
                sprites[5].drawFrame(screenGraphics, 124, 109, 8, 0, 0, 0);
                sprites[3].drawText(screenGraphics, "x " + Sprite.coinCount, 109, 10, 36, true);
            } else
            {
                sprites[3].drawText(screenGraphics, GameUtil.getString(340), 36, 10, 36, true);
                if(currentLevel != levelIds[16] && currentLevel != levelIds[15])
                {
                    sprites[3].drawText(screenGraphics, "x" + Sprite.coinCount, 109, 10, 36, true);
                }
            }
            // Integer division makes bubbleScale count only in whole hundreds. A value of 250
            // gives total 240 and a bar width of 80.
            playerEntity.total = 120 + 60 * (bubbleScale / 100);
            int barWidth = 40 + 20 * (bubbleScale / 100);
            int barValue = barWidth * playerEntity.progress / playerEntity.total;
            // Progress past 180 or 240 adds one or two whole bar widths. For example, with total
            // 120 and width 40, progress 200 gives 40 * 200 / 120 + 40 = 106.
            if(playerEntity.progress > 240)
            {
                barValue += barWidth << 1;
            } else
            if(playerEntity.progress > 180)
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
            sprites[11].drawFrame(screenGraphics, 14, screenWidth - 18 + 5, 10, 33, 0, 0);
            sprites[3].drawText(screenGraphics, bubbleRow + "", screenWidth - 18 + 5, 18, 17, true);
            // A set 64 bit makes the status blink: it is shown for alternate 64 ms spans. It stays
            // fully shown while progress is above zero.
            if(Sprite.statusSprite != null && Sprite.statusSprite.state != -1 && (Sprite.statusSprite.progress > 0 || (System.currentTimeMillis() & 64L) != 0L))
            {
                int yStatus = 193;
                // Unknown states draw no label
                labelBlock:
                {
                    String label = "";
                    switch(Sprite.statusSprite.state)
                    {
                    case 18:
                        label = GameUtil.getString(179);
                        Sprite.statusSprite.animator.data.drawFrame(screenGraphics, 54, screenWidth >> 1, screenHeight >> 1, 0, 0, 0);
                        break;

                    case 25:
                        label = GameUtil.getString(178);
                        Sprite.statusSprite.animator.data.drawFrame(screenGraphics, 84, screenWidth >> 1, screenHeight >> 1, 0, 0, 0);
                        break;

                    case 27:
                        label = GameUtil.getString(177);
                        Sprite.statusSprite.animator.data.drawFrame(screenGraphics, 102, screenWidth >> 1, screenHeight >> 1, 0, 0, 0);
                        break;

                    case 28:
                        label = GameUtil.getString(176);
                        Sprite.statusSprite.animator.data.drawFrame(screenGraphics, 132, screenWidth >> 1, screenHeight >> 1, 0, 0, 0);
                        break;

                    case 30:
                        label = GameUtil.getString(180);
                        Sprite.statusSprite.animator.data.drawFrame(screenGraphics, 73, screenWidth >> 1, screenHeight >> 1, 0, 0, 0);
                        break;

                    case 6:
                        label = GameUtil.getString(156 + Sprite.statusSprite.values[2]);
                        break;

                    case 31:
                        label = GameUtil.getString(166);
                        break;

                    case 32:
                        label = GameUtil.getString(165);
                        Sprite.statusSprite.animator.data.drawFrame(screenGraphics, 260, screenWidth >> 1, screenHeight >> 1, 0, 0, 0);
                        break;

                    case 33:
                        label = GameUtil.getString(181);
                        Sprite.statusSprite.animator.data.drawFrame(screenGraphics, 0, screenWidth >> 1, screenHeight >> 1, 0, 0, 0);
                        break;

                    default:
                        break labelBlock;
                    }
                    // Labels for states 6 and 31 sit at the left; all other labels are placed
                    // against x 114, the right end of the gauge.
                    if(Sprite.statusSprite.state != 6 && Sprite.statusSprite.state != 31)
                    {
                        sprites[3].drawText(screenGraphics, label, 114, yStatus, 40, true);
                    } else
                    {
                        sprites[3].drawText(screenGraphics, label, 10, yStatus, 36, true);
                    }
                }
                // This runs even when an unknown state skipped the label. Such a state can still
                // draw its gauge or bar.
                if(Sprite.statusSprite.state != 6 && Sprite.statusSprite.state != 31)
                {
                    if(Sprite.showsGauge(Sprite.statusSprite.state))
                    {
                        int total = Sprite.statusSprite.total;
                        int progress = Sprite.statusSprite.progress;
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
                        if(Sprite.statusSprite.values[8] < 2)
                        {
                            if(segW > 8)
                            {
                                fillGradient(xSeg2, yStatus, segW, 8, 0x1b9900, 0x1b9900, 4, 2);
                            }
                            screenGraphics.setColor(0x23ff2a);
                            fillRect(barY, yStatus + 1, (segW - 30) - 2, 6);
                            fullTop = 0x23ff2a;
                            segTop = 0x23ffff;
                        } else
                        if(Sprite.statusSprite.values[8] == 2)
                        {
                            if(segW > 8)
                            {
                                fillGradient(xSeg2, yStatus, segW, 8, 0x995700, 0x995700, 4, 2);
                            }
                            screenGraphics.setColor(0xffce23);
                            fillRect(barY, yStatus + 1, (segW - 30) - 2, 6);
                            fullTop = 0xffce23;
                            segTop = 0x749a23;
                        } else
                        {
                            if(segW > 8)
                            {
                                fillGradient(xSeg2, yStatus, segW, 8, 0x991d00, 0x991d00, 4, 2);
                            }
                            screenGraphics.setColor(0xff7b21);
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
                    drawBar(10, 193, Sprite.statusSprite.total, Sprite.statusSprite.progress, true);
                }
            }
            if(isBonusLevel())
            {
                drawEntityMarkers();
                try
                {
                    // The remaining milliseconds become m:ss. For example, 125000 gives "2:05".
                    int second = (int)(timeLeftMs / 1000L) % 60;
                    int minute = (int)(timeLeftMs / 1000L) / 60;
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
                drawSegments(36, 25, Sprite.pageWidth);
            }
            if(currentLevel == levelIds[15])
            {
                try
                {
                    int second = (Sprite.timeLeft / 1000) % 60;
                    int minute = (Sprite.timeLeft / 1000) / 60;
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
            if((System.currentTimeMillis() & 64L) != 0L && Sprite.anyActive() && Sprite.targetSprite != null && Sprite.targetSprite.active && playerEntity.menuId != 101 && playerEntity.menuId != 102 && playerEntity.menuId != 4)
            {
                screenGraphics.setColor(0xffff00);
                if(!isBonusLevel())
                {
                    int indicatorX = GameLayout.indicatorX;
                    screenGraphics.setColor(0xffff00);
                    screenGraphics.fillTriangle(indicatorX, 183, indicatorX - 10, 200, indicatorX + 10, 200);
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
                        screenGraphics.setColor(0xffff00);
                        screenGraphics.fillTriangle(indicatorX, 183, indicatorX - 10, 200, indicatorX + 10, 200);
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
                playerEntity.animator.data.drawFrame(screenGraphics, 50, screenWidth >> 1, screenHeight >> 1, 0, 0, 0);
            } else
            {
                if(currentLevel == levelIds[16] || currentLevel == levelIds[15])
                {
                    // On these two levels the clip keeps frame 59 inside the top-left 60 by 60
                    // corner. The clip is then restored for everything drawn after.
                    setClip(0, 0, 60, 60);
                }
                sprites[5].drawFrame(screenGraphics, 59, (screenWidth >> 1) - 1, (screenHeight >> 1) + 13, 0, 0, 0);
                setClip(0, 0, screenWidth, screenHeight);
            }
        }
        if(bannerTimer > 0)
        {
            // The banner timer counts down on every level, but the text is only shown on
            // levelIds[1].
            bannerTimer -= frameDelta;
            if(currentLevel == levelIds[1])
            {
                try
                {
                    int textId = 0x18d;
                    drawLabel(2, 0, GameUtil.getString(textId), screenWidth >> 1, 140, 3);
                }
                catch(Exception e) { }
            }
        }
        // textIndex counts down once per frame, so textIds entries are shown from textIndex down
        // to 0, one per frame. It stops at -1.
        if(textIndex > -1)
        {
            sprites[5].drawFrame(screenGraphics, textIds[textIndex], screenWidth >> 1, screenHeight >> 1, 0, 0, 0);
            textIndex--;
        }
        if(isTimeAttackActive())
        {
            playerEntity.refresh();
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
        drawMenuItems(screenGraphics, 0, 168, 3);
        sprites[6].drawFrame(screenGraphics, 0, 125, 94, 0, 0, 0);
        // Level levelIds[9] keeps whatever animation was last set. Levels 13, 2 and 11 always use
        // animation 1. Elsewhere canContinue picks 3, otherwise 0 or 2.
        if(currentLevel == levelIds[10])
        {
            if(canContinue)
            {
                effectPanel.data.setAnimation(3);
            } else
            {
                effectPanel.data.setAnimation(2);
            }
        } else
        if(currentLevel == levelIds[13] || currentLevel == levelIds[2] || currentLevel == levelIds[11])
        {
            effectPanel.data.setAnimation(1);
        } else
        if(currentLevel == levelIds[9])
        {
        } else
        if(canContinue)
        {
            effectPanel.data.setAnimation(3);
        } else
        {
            effectPanel.data.setAnimation(0);
        }
        effectPanel.advance(frameDelta);
        effectPanel.draw();
        try
        {
            drawLabel(1, 0, GameUtil.getString(52), 33, 44, 6);
            drawLabel(1, 0, scaleRating(bubbleCol) + "", 106, 44, 10);
            drawLabel(1, 0, GameUtil.getString(53), 33, 70, 6);
            drawLabel(1, 0, scaleRating(bubbleScale) + "", 106, 70, 10);
            drawLabel(1, 0, GameUtil.getString(54), 33, 95, 6);
            drawLabel(1, 0, scaleRating(elapsedTime) + "", 106, 95, 10);
        }
        catch(Exception e) { }
        // The bars use the uncapped percentage scaled to 58 pixels, while the number beside each
        // bar is capped by scaleRating.
        drawBar(33, 49, 58, (58 * bubbleCol) / 100, true);
        drawBar(33, 75, 58, (58 * bubbleScale) / 100, true);
        drawBar(33, 100, 58, (58 * elapsedTime) / 100, true);
        sprites[11].drawFrame(screenGraphics, 14, (screenWidth - 18 - 8) - 3, 48, 33, 0, 0);
        sprites[1].drawText(screenGraphics, bubbleRow + "", (screenWidth - 18 - 8) - 3, 56, 17, true);
        for(int i = 0; i < flagIcons.length; i++)
        {
            // Bit i of unlockMask shows icon frame 93 + i. All icons share one position, so higher
            // bits draw over lower ones.
            if((unlockMask & (1 << i)) != 0)
            {
                sprites[5].drawFrame(screenGraphics, 93 + i, (screenWidth >> 1) + 0, (screenHeight >> 1) + 8, 0, 0, 0);
            }
        }

    }

    static
    {
        hudVisible = false;
        cinematicSlots = new int[11];
        // Levels are compared by levelIds[i], not by i, because the ids are not in index order.
        // For example, index 1 holds 2 and index 15 holds 17.
        levelIds = (new int[] {
            0, 2, 1, 3, 7, 6, 9, 8, 10, 11, 
            12, 13, 14, 15, 16, 17, 18
        });
        bonusLevels = (new int[] {
            78, 38, 39, 31, 43
        });
    }
}
