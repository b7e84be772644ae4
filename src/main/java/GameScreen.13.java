import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// -------------------------------------------------------------------------
// Pantallas del juego: asignación de puntos de estadísticas, diálogo de
// confirmación, menú de selección con barra de progreso y listado de la
// galería de cómics.
//
// Cada pantalla recibe un modo:
//   0 = inicialización, 1 = input, 2 = dibujo (3 = oculta el panel de stats)
// -------------------------------------------------------------------------
public final class GameScreen extends GameUtil implements GameLayout, ScreenSize, Metrics {
    // Pantalla actual y a la que se vuelve
    public static int  screenCode;
    public static int  lastMenuId;

    /**
     * In this class only indices 0 and 7 are written.
     */
    private static int[] slots_3 = new int[11];
    private static int   actionIndex;
    private static int   menuSelectedIndex;    // ítem seleccionado actual (0-based en menú)
    private static int   listStartIndex;       // índice del primer ítem visible (scroll)
    private static int   menuItemCount;        // ítems visibles por página en menú
    private static int   delayTimer;

    /**
     * Positions 3, 5, 7, 8 and 10 are the ones compared against currentLevel in the stats screen.
     */
    public static final int[] levelIds = { 0, 2, 1, 3, 7, 6, 9, 8, 10, 11, 12, 13, 14, 15, 16, 17, 18 };

    private static int[] buffer2;
    private static int[] helpIds;

    // Ítems del menú de selección (uno por bit de unlockMask)
    public static int[] flagIcons;
    private static int[] keySeqA;                   // id de texto de cada ítem del menú
    private static int[] keySeqB;
    private static boolean busy;                    // si es true no se dibuja el contenido

    private static String currentText;
    private static boolean canSelectAlt;
    private static int[] checkpointData;
    private static int[] loaderFrames;
    private static int[] loaderOffsets;
    private static boolean loaderActive;
    private static int achievement_0;
    private static int achievement_1;
    private static int achievement_2;

    // Índice del cómic seleccionado en la galería
    private static int cineIndex;

    private static boolean hiScoreVisible;          // si se muestra el panel de estadísticas
    private static boolean showBackground;          // fondo con imagen (true) o negro (false)
    public static boolean canAca;
    private static boolean blinkOn;
    private static boolean isScreenBlinking;        // pide redibujar el fondo completo
    /**
     * This is also reset to 0 on init so the first blink toggles on the first drawn frame.
     */
    private static int highVisible;                 // ms restantes hasta el siguiente parpadeo
    /**
     * A count of 28 means the bar is full and the label reads 100%.
     */
    private static int progressCount;               // progreso sobre 28

    // -------------------------------------------------------------------------
    // Imágenes compartidas
    // -------------------------------------------------------------------------
    private static Image[] images;
    public static AnimationSet[] sprites;
    private static TileAnimator animatorA;
    public static TileAnimator effectPanel;

    // Puntos disponibles y valores de las tres estadísticas (máximo 300)
    public static int    bubbleRow;
    /**
     * bubbleCol, bubbleScale and elapsedTime are the three stats, each from 0 to 300. bubbleRow is
     * the pool of unspent points, and every spend or refund moves one point between the pool and a
     * stat.
     */
    public static int    bubbleCol;
    public static int    bubbleScale;
    public static int    elapsedTime;

    /**
     * This is kept in 0..2 by the modulo steps. It also picks string 348 plus its value and the
     * cursor row.
     */
    private static int  selectedStat;    // 0=poder, 1=resistencia, 2=vuelo (cursor de asignación)
    private static boolean needsRedraw;
    public static int   unlockMask;
    private static int   achievedMask;
    // Valores guardados de puntos y estadísticas (no se puede bajar de ellos)
    private static int  lastSlot;
    /**
     * posY, posZ and posW hold the three stats as last saved, and lastSlot holds the pool. The
     * stats act as the lower limits for refunds.
     */
    private static int  posY;
    private static int  posZ;
    private static int  posW;
    private static boolean needsRedraw2;

    public static int    currentLevel;
    public static byte[]   saveData;
    private static TileAnimator listPanel;

    private void handleStatAllocation(int mode) {    // asignación de puntos de stats
        if (mode == 0) {
            setMessage(-1, 1, true);
            needsRedraw = true;
            needsRedraw2 = true;
            highVisible = 0;
            blinkOn = true;
        }
        if (mode == 3) {
            hiScoreVisible = false;
        }
        if (mode == 1) {
            int key;
            // Keys 18, 5 and 11 leave the screen and save. Any other key does nothing while the
            // stats panel is hidden, and the early return also skips updateSlots.
            if ((key = readKey()) != 18 && key != 5 && key != 11) {
                if (!hiScoreVisible) {
                    return;
                }
                if (key != 8 && key != 1) {
                    if (key != 14 && key != 2) {
                        // Devolver un punto del stat seleccionado
                        if (keyHeld(10) || keyHeld(3)) {
                            switch (selectedStat) {
                                // A refund is allowed only above the value saved in posY, posZ or
                                // posW, so points confirmed by the last save can never be taken
                                // back. Each refund returns one point to bubbleRow, so a stat plus
                                // bubbleRow stays constant.
                                case 0:  if (bubbleCol > 0 && bubbleCol > posY) { bubbleCol--;   bubbleRow++; } break;
                                case 1:  if (bubbleScale > 0 && bubbleScale > posZ) { bubbleScale--; bubbleRow++; } break;
                                case 2:  if (elapsedTime > 0 && elapsedTime > posW) { elapsedTime--; bubbleRow++; } break;
                                default: break;
                            }
                            needsRedraw2 = true;
                        } else if (keyHeld(12) || keyHeld(4)) {
                            // Gastar punto en el stat seleccionado
                            if (bubbleRow > 0) {
                                switch (selectedStat) {
                                    case 0:
                                        if (bubbleCol < 300) {
                                            bubbleCol++;
                                            bubbleRow--;
                                            // Reaching 300 records the achievement only if its bit
                                            // in achievedMask is still clear. It then snapshots
                                            // and saves at once, so the maxed stat becomes the new
                                            // refund floor.
                                            if (bubbleCol == 300) {
                                                // Registrar logro (máximo poder)
                                                if ((achievedMask >> achievement_0 & 1) == 0)
                                                    showAchievement(achievement_0, achievement_0, findFreeSlot());
                                                lastSlot = bubbleRow;
                                                posY = bubbleCol;
                                                posZ = bubbleScale;
                                                posW = elapsedTime;
                                                saveGame();
                                            }
                                        }
                                        break;
                                    case 1:
                                        if (bubbleScale < 300) {
                                            bubbleScale++;
                                            bubbleRow--;
                                            if (bubbleScale == 300) {
                                                if ((achievedMask >> achievement_1 & 1) == 0)
                                                    showAchievement(achievement_1, achievement_1, findFreeSlot());
                                                lastSlot = bubbleRow;
                                                posY = bubbleCol;
                                                posZ = bubbleScale;
                                                posW = elapsedTime;
                                                saveGame();
                                            }
                                        }
                                        break;
                                    case 2:
                                        if (elapsedTime < 300) {
                                            elapsedTime++;
                                            bubbleRow--;
                                            if (elapsedTime == 300) {
                                                if ((achievedMask >> achievement_2 & 1) == 0)
                                                    showAchievement(achievement_2, achievement_2, findFreeSlot());
                                                lastSlot = bubbleRow;
                                                posY = bubbleCol;
                                                posZ = bubbleScale;
                                                posW = elapsedTime;
                                                saveGame();
                                            }
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                            needsRedraw2 = true;
                        }
                    } else {
                        selectedStat = (selectedStat + 1) % 3;
                        needsRedraw2 = true;
                    }
                } else {
                    // Adding 2 modulo 3 steps the cursor back by one without going negative, for
                    // example 0 goes to 2.
                    selectedStat = (selectedStat + 2) % 3;
                    needsRedraw2 = true;
                }
            } else {
                // Salir guardando los puntos asignados
                if (Sprite.returnToMenu) {
                    Sprite.returnToMenu = false;
                    lastMenuId = 14;
                    screenCode = 3;
                    setSelection(22);
                } else {
                    screenCode = 3;
                    setSelection(4);
                }
                lastSlot = bubbleRow;
                posY = bubbleCol;
                posZ = bubbleScale;
                posW = elapsedTime;
                saveGame();
            }
            updateSlots();
        }
        if (mode == 2) {
            if (isScreenBlinking) {
                isScreenBlinking = false;
                renderFrame2();
                needsRedraw = true;
            }
            if (needsRedraw) {
                // The overlay is painted once after init or after a blink repaint, not every
                // frame, so the darkening does not build up.
                fillPattern(0x50000000); // negro con alpha 0x50
                fillAreaPattern(0, 0, screenWidth, screenHeight);
                needsRedraw = false;
            }

            // This is forced to true every frame. Each branch below clears it again, and only
            // paintSlots can leave it set.
            needsRedraw2 = true;

            if (hiScoreVisible) {
                setClipRect(0, 0, screenWidth, screenHeight);
                screenGraphics.setColor(0);
                fillRect(0, screenHeight - 30, screenWidth, 30);
                sprites[5].drawFrame(screenGraphics, 122, screenWidth >> 1, screenHeight >> 1, 0, 0, 0);
            }
            String hiScoreMode = getString(300);
            // bobVisible is checked first, so string 302 wins even when isOriented is also set.
            if (Sprite.bobVisible) hiScoreMode = getString(302);
            else if (Sprite.isOriented) hiScoreMode = getString(301);
            if (hiScoreVisible) {
                sprites[6].drawFrame(screenGraphics, 0, 125, 94, 0, 0, 0);
                // These entries of levelIds are levels 6, 10, 3 and 8. They show string 398 and
                // set effectPanel state 1. Level 12 (levelIds[10]) shows the same text but keeps
                // the panel's current state.
                if (currentLevel == levelIds[5] || currentLevel == levelIds[8] || currentLevel == levelIds[3] || currentLevel == levelIds[7]) {
                    effectPanel.data.setState(1);
                    drawLabel(2, 0, getString(398), screenWidth >> 1, lineHeight + 10, 17);
                    needsRedraw2 = false;
                } else if (currentLevel == levelIds[10]) {
                    drawLabel(2, 0, getString(398), screenWidth >> 1, lineHeight + 10 + 5, 17);
                    needsRedraw2 = false;
                } else {
                    if (!canAca) {
                        effectPanel.data.setState(0);
                    } else {
                        effectPanel.data.setState(3);
                    }
                    drawLabel(2, 0, hiScoreMode, screenWidth >> 1, lineHeight + 10 + 5, 17);
                    needsRedraw2 = false;
                }
                effectPanel.advance(frameTicks);
                effectPanel.draw();
                // Barras de estadísticas y puntos disponibles
                try {
                    drawLabel(1, 0, getString(52),                 33,  44, 6);
                    drawLabel(1, 0, "" + formatValue(bubbleCol),   106,  44, 10);
                    drawLabel(1, 0, getString(53),                 33,  70, 6);
                    drawLabel(1, 0, "" + formatValue(bubbleScale), 106,  70, 10);
                    drawLabel(1, 0, getString(54),                 33,  95, 6);
                    drawLabel(1, 0, "" + formatValue(elapsedTime), 106,  95, 10);
                } catch (Exception ignored) {}
                // The fill width is value*58/100. For example, a stat of 50 gives 29 px.
                drawBar(33,  49, 58,  bubbleCol * 58 / 100, true);
                drawBar(33,  75, 58, bubbleScale * 58 / 100, true);
                drawBar(33, 100, 58, elapsedTime   * 58 / 100, true);
                sprites[11].drawFrame(screenGraphics, 14, screenWidth - 30, 70, 33, 0, 0);
                sprites[1].drawString(screenGraphics, bubbleRow + "", screenWidth - 30, 78, 17, true);
                String statName = sprites[1].wrapText(getString(348 + selectedStat), fontId);
                sprites[1].drawString(screenGraphics, statName, screenWidth >> 1, 148, 3);
                // The cursor rows are 51, 77 and 103, each 2 px below the bar of the stat it
                // marks.
                int barY = 51 + 26 * selectedStat;
                // Bit 0x200 of the clock flips every 512 ms, which alternates the two cursor
                // frames.
                if ((System.currentTimeMillis() & 0x200L) != 0L) // cursor parpadeante
                    sprites[5].drawFrame(screenGraphics, 132, 28, barY, 0, 0, 0);
                else
                    sprites[5].drawFrame(screenGraphics, 133, 28, barY, 0, 0, 0);
                if (paintSlots(screenGraphics))
                    needsRedraw2 = true;
            } else {
                drawLabel(2, 0, hiScoreMode, screenWidth >> 1, lineHeight + 10 + 5, 17);
                needsRedraw2 = false;
            }

            // Bit 0x100 flips every 256 ms, so these hints blink twice as fast as the cursor.
            if ((System.currentTimeMillis() & 0x100L) != 0L && hiScoreVisible) {
                drawLabel(3, 0, getString(24), (screenWidth >> 1) - 32, 115, 3);
                drawLabel(3, 0, getString(29), (screenWidth >> 1) + 20, 115, 3);
            }
            // Texto parpadeante cada 500 ms mientras el panel está oculto
            if (!hiScoreVisible && highVisible <= 0) {
                blinkOn = !blinkOn;
                highVisible = 500;
                if (blinkOn) {
                    drawLabel(2, 0, getString(24), screenWidth >> 1, 142, 3);
                    drawLabel(2, 0, getString(29), screenWidth >> 1, 161, 3);
                    return;
                }
                // On the off phase nothing is drawn here. The flag makes the next frame repaint
                // the background with renderFrame2 and darken it again, which erases the blinking
                // text.
                isScreenBlinking = true;
                return;
            }
            highVisible -= frameTicks;
        }
    }

    // -------------------------------------------------------------------------
    // Diálogo de confirmación
    // -------------------------------------------------------------------------
    private void handleConfirmDialog(int mode) {
        if (mode == 0) {
            setMessage(7, 6, false);
            needsRedraw2 = true;
            needsRedraw = true;
            highVisible = 0;
            blinkOn = true;
            // This is written and saved as soon as the dialog opens, before the player answers, so
            // leaving with the back keys keeps the change.
            saveData[36] = 3;
            Sprite.cinemaChannels = 3;
            saveGame();
        }

        if (mode == 1) {
            int key;
            if ((key = readKey()) != 18 && key != 5 && key != 11) {
                // Key 19 resets slots_3[0] to 0 before switching to screen 2 with menu 6. Other
                // keys leave the dialog open.
                if (key == 19) {
                    animatorA.start(10, 1);
                    slots_3[0] = 0;
                    screenCode = 2;
                    lastMenuId = 6;
                    setSelection(4);
                }
            } else {
                screenCode = 3;
                setSelection(4);
            }
        }

        if (mode == 2) {
            if (isScreenBlinking) {
                isScreenBlinking = false;
                renderFrame2();
                needsRedraw = true;
                needsRedraw2 = true;
            }
            if (needsRedraw) {
                fillPattern(0x50000000); // negro con alpha 0x50
                fillAreaPattern(0, 0, screenWidth, screenHeight);
                needsRedraw = false;
            }
            // Mensaje de pregunta centrado
            if (needsRedraw2) {
                drawLabel(2, 0, getString(30), screenWidth >> 1, 147, 3);
                needsRedraw2 = false;
            }
            // Texto superior parpadea cada 500 ms
            if (highVisible <= 0) {
                blinkOn = !blinkOn;
                highVisible = 500;
                if (blinkOn) {
                    drawLabel(2, 0, getString(26), screenWidth >> 1, 55, 3);
                    return;
                }
                isScreenBlinking = true;
                return;
            }
            highVisible -= frameTicks;
        }
    }

    // -------------------------------------------------------------------------
    private void handleLevelChoice(int mode) {
        // Menú de selección con texto del ítem y barra de progreso.
        if (mode == 0) {
            // Quita los ítems no desbloqueados (bit en unlockMask) y selecciona el primero libre
            initMenuAt(7, flagIcons, 4, 5);
            boolean isFirstUnlocked = true;
            for (int i = 0; i < flagIcons.length; i++) {
                // Bit i of unlockMask unlocks flagIcons[i]. The first set bit becomes the
                // selection, and its index is also kept in slots_3[7].
                if ((unlockMask & 1 << i) == 0) {
                    removeMenuItem(flagIcons[i], false);
                } else if (isFirstUnlocked) {
                    isFirstUnlocked = false;
                    menuSelectedIndex = i;

                    slots_3[7] = menuSelectedIndex;
                    // This scrolls so the selection is the last visible row. For example, index 9
                    // with 4 rows per page gives listStartIndex 6.
                    if (menuSelectedIndex > menuItemCount - 1)
                        listStartIndex = menuSelectedIndex - (menuItemCount - 1);
                }
            }
            updateProgress();
            setMessage(2, -1, false);
            needsRedraw2 = true;
        }
        if (mode == 1) {
            updateInput();
            // Confirming plays the sound, sets delayTimer, sets the target menu to 23 and starts
            // sequence 29. handleKeys still runs afterwards on the same frame.
            if (readKey() == 19) {
                playSIAplause(12, false);
                delayTimer = 4;
                lastMenuId = 23;
                animatorA.start(29, 1);
            }
            handleKeys(true);
        }
        // This redraws only when content changed or the frame is marked dirty, so the darkened
        // background is not stacked every frame.
        if (mode == 2 && (needsRedraw2 || dirty)) {
            screenGraphics.drawImage(images[0], 0, 0, 0);
            fillPattern(0x90000000);
            fillAreaPattern(0, 0, screenWidth, screenHeight);
            if (!busy) {
                setCursorPosition(screenWidth >> 1, topRowY);
                sprites[2].drawString(screenGraphics, getString(47), screenWidth >> 1, lineHeight + 10 - 4, 3, true);
                drawMenuItems(screenGraphics, 0, 57, 3);
                sprites[1].setStartLine(0);
                String text = sprites[1].wrapText(getString(keySeqA[menuSelectedIndex]), menuTextWidth);
                sprites[1].drawString(screenGraphics, text, screenWidth >> 1, 120, 3);
                // 28 steps of 5 px fill the 140 px bar. The percentage uses integer division, so
                // 14 gives 50% and 27 gives 96%.
                drawBar(50, 163, 140, progressCount * 5, true);
                text = 100 * progressCount / 28 + "%";
                sprites[1].drawString(screenGraphics, text, 23, 167, 6, true);
                setClipRect(0, 0, screenWidth, screenHeight);
            }
            needsRedraw2 = false;
        }
    }

    // -------------------------------------------------------------------------
    // Galería de cómics: 12 ítems, arriba/abajo cambia de ítem
    private void handleMenuList(int mode) {
        if (mode == 0) {
            actionIndex = 0;
            setMessage(2, -1, false);
            needsRedraw2 = true;
            cineIndex = 0;

            listPanel.start(44, -1);
            // posiciona el panel lateral al centro
            listPanel.posX = (screenWidth >> 1) + 2;
            listPanel.posY = 47;
        }
        if (mode == 1) {
            updateInput();
            int key;
            if ((key = readKey()) != 18 && key != 5 && key != 11) {
                if (key == 19) {
                    // The exit target follows the background mode: 6 with the image background, 10
                    // with the black one.
                    if (showBackground)
                        lastMenuId = 6;
                    else
                        lastMenuId = 10;
                    delayTimer = 4;
                    playSIAplause(12, false);
                    animatorA.start(10, 1);
                } else if (key != 3 && key != 10) {
                    if (key == 4 || key == 12) {
                        needsRedraw2 = true;
                        cineIndex = (cineIndex + 1) % 12;
                        playSIAplause(6, false);
                    }
                } else {
                    needsRedraw2 = true;
                    // Adding 11 modulo 12 steps back one item and wraps 0 to 11 without going
                    // negative.
                    cineIndex = (cineIndex + 11) % 12;
                    playSIAplause(6, false);
                }
            }
            handleKeys(true);
        }
        if (mode == 2 && (needsRedraw2 || dirty)) {
            if (showBackground) {
                screenGraphics.drawImage(images[0], 0, 0, 0);
                fillPattern(0x90000000);
                fillAreaPattern(0, 0, screenWidth, screenHeight);
            } else {
                screenGraphics.setColor(0);
                fillRect(0, 0, screenWidth, screenHeight);
            }
            if (!busy) {
                setCursorPosition(screenWidth >> 1, screenHeight >> 1);

                // Text is drawn only once animatorA is in sequence 9, or in sequence 8 past its
                // first frame. Until then only the background is shown.
                if (animatorA.sequence == 9 || (animatorA.sequence == 8 && animatorA.frame > 0)) {
                    sprites[2].drawString(screenGraphics, getString(39), screenWidth >> 1, lineHeight + 10 + 40, 3, true);
                    // Each comic uses a pair of strings: a title at 355+2i and a body at 356+2i.
                    // For example, item 11 uses 377 and 378.
                    sprites[1].drawString(screenGraphics, getString(355 + (cineIndex << 1)), (screenWidth >> 1) + 3, 64, 3);
                    sprites[1].setStartLine(0);
                    String text = sprites[1].wrapText(getString(356 + (cineIndex << 1)), cineTextWidth);
                    sprites[1].drawString(screenGraphics, text, cineTextX, 89, 17);
                    switch (cineIndex) {
                        case 6:
                            sprites[11].drawFrame(screenGraphics, 14, (screenWidth >> 1), 79, 17, 0, 0);
                            break;
                        case 7:
                            sprites[11].drawFrame(screenGraphics, 25, (screenWidth >> 1) - 20, 79, 17, 0, 0);
                            sprites[11].drawFrame(screenGraphics, 0, (screenWidth >> 1), 79, 17, 0, 0);
                            sprites[11].drawFrame(screenGraphics, 10, (screenWidth >> 1) + 23, 79, 17, 0, 0);
                            break;
                        case 8:
                            sprites[11].drawFrame(screenGraphics, 6, (screenWidth >> 1), 79, 17, 0, 0);
                            break;
                        case 9:
                            sprites[11].drawFrame(screenGraphics, 22, (screenWidth >> 1), 79, 17, 0, 0);
                            break;
                        default:
                            break;
                    }
                    text = (cineIndex + 1) + "/" + 12;
                    sprites[1].drawString(screenGraphics, text, 154, 188, 40, true);
                    listPanel.advance(frameTicks);
                    listPanel.draw();
                }
                setClipRect(0, 0, screenWidth, screenHeight);
            }
            needsRedraw2 = false;
        }
    }
}
