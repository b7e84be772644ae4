import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameUtil implements GameLayout, ScreenSize, Metrics {
	public static int currentState;
	public static int lastMenuId;

	private static int messageTop = -1;

	private static int messageBottom = -1;

	private static boolean savedFlag = false;

	// Entries with the top bit set are disabled; the low 28 bits hold the text id.
	private static int[] menuItems = new int[30];

	private static int actionIndex;

	private static int selectedIndex;

	private static int scrollOffset;

	private static int itemCount;

	private static int menuVisibleRows;

	private static int delayTimer;

	private static boolean busy;

	private static int menuMode;

	private static int commandId;

	private static String currentText;

	private static int commandResult;

	private static boolean canSelectAlt;

	private static int panelHeight;
	public static boolean canContinue;

	private static Image[] images;

	public static AnimationSet[] sprites;

	private static TileAnimator animatorA;

	private static TileAnimator animatorB;

	public static int counterV;

	public static int bestScore;

	public static int unlockMask;

	private static boolean needsRedraw2;

	public static byte[] saveData;

	private static int transitionState;

	public static int currentMoves;

	private static int lastBest;

	private static int lastRow;

	private static int lastCol;

	private static int lastScale;

	private static int lastExtra;

	private static void updateInput() {
		if (bubbleExtra > 0) {
			// The offset grows by 100 per 1024 units of frameDelta (frameDelta 51 adds 5100 >> 10
			// = 4) and restarts at -100 once it passes bubbleExtra + 100.
			scrollAnimOffset += 100 * frameDelta >> 10;
			if (scrollAnimOffset > bubbleExtra + 100) {
				scrollAnimOffset = -100;
			}
			needsRedraw2 = true;
		} else {
			scrollAnimOffset = 0;
		}
		// The sequence for the current action is only restarted from these finished or idle
		// states; the second case below then follows each one.
		if (animatorA.sequence == 4
				|| (animatorA.sequence == 10 && animatorA.isFinished())
				|| (animatorA.sequence == 19 && animatorA.isFinished())
				|| (animatorA.sequence == 23 && animatorA.isFinished())
				|| animatorA.sequence == 7
				|| (animatorA.sequence == 26 && animatorA.isFinished())
				|| (animatorA.sequence == 29 && animatorA.isFinished())) {
			switch (actionIndex) {
			case 0:
				if (commandId == 383) {
					animatorA.start(2, 1);
				} else {
					animatorA.start(8, 1);
				}
				break;
			case 1:
				animatorA.start(5, 1);
				break;
			case 2:
				animatorA.start(17, 1);
				break;
			case 3:
				animatorA.start(21, 1);
				break;
			case 4:
				animatorA.start(24, 1);
				break;
			case 5:
				animatorA.start(27, 1);
				break;
			}
		} else if (animatorA.sequence == 2 || animatorA.sequence == 8
				|| animatorA.sequence == 5 || animatorA.sequence == 21
				|| animatorA.sequence == 17 || animatorA.sequence == 24
				|| animatorA.sequence == 27) {
			if (animatorA.isFinished()) {
				switch (actionIndex) {
				case 0:
					animatorA.start(9, -1);
					break;
				case 1:
					animatorA.start(6, -1);
					break;
				case 2:
					animatorA.start(18, -1);
					break;
				case 3:
					animatorA.start(22, -1);
					break;
				case 4:
					animatorA.start(25, -1);
					break;
				case 5:
					animatorA.start(28, -1);
					break;
				}
			}
			needsRedraw2 = true;
		}
		int i = readKey();
		// In state 7 movement uses keys 3 and 10 instead of 1 and 8.
		if ((currentState != 7 && (i == 1 || i == 8))
				|| (currentState == 7 && (i == 3 || i == 10))) {
			if (currentState != 24) {
				playSound(6, false);
			}
			scrollAnimOffset = -100;
			// Disabled entries are skipped, so at least one entry must be enabled or this loop
			// never ends.
			do {
				selectedIndex--;
				if (selectedIndex < scrollOffset) {
					scrollOffset--;
				}
				if (selectedIndex < 0) {
					selectedIndex = itemCount - 1;
					// Wrapping to the last entry scrolls so it sits on the bottom row, never below
					// zero; 7 items in 5 rows give an offset of 2.
					scrollOffset = 0 > itemCount - menuVisibleRows ? 0
							: itemCount - menuVisibleRows;
				}
			} while ((menuItems[selectedIndex] & 0x80000000) == Integer.MIN_VALUE);
			needsRedraw2 = true;
		}
		if ((currentState != 7 && (i == 2 || i == 14))
				|| (currentState == 7 && (i == 4 || i == 12))) {
			scrollAnimOffset = -100;
			if (currentState != 24) {
				playSound(6, false);
			}
			do {
				selectedIndex++;
				if (selectedIndex > scrollOffset + menuVisibleRows - 1) {
					scrollOffset++;
				}
				if (selectedIndex == itemCount) {
					selectedIndex = 0;
					scrollOffset = 0;
				}
			} while ((menuItems[selectedIndex] & 0x80000000) == Integer.MIN_VALUE);
			needsRedraw2 = true;
		}
	}

	private static boolean updateDialog(boolean flag) {
		// Any pending delay code first moves a resting transition to -1, so the code below runs
		// without waiting on the animation.
		if (delayTimer != 0 && transitionState == 0) {
			transitionState = -1;
		}
		animatorA.advance(frameDelta);
		if (!animatorA.isFinished() && transitionState != -1) {
			needsRedraw2 = true;
		} else if (delayTimer == 4) {
			switchScreen(lastMenuId);
			delayTimer = 0;
		} else if (delayTimer == 1) {
			switchScreen(4);
			delayTimer = 0;
		} else if (delayTimer == 2) {
			new StringBuffer().append(" gameMenus.GetAnim() ").append(animatorA.sequence);
			if (animatorA.sequence != 10 && animatorA.sequence != 4) {
				busy = true;
				switch (menuMode) {
				case 0:
					animatorA.start(6, -1);
					break;
				case 1:
					animatorA.start(3, -1);
					break;
				default:
					break;
				}
				transitionState = 1;
				delayTimer = 0;
			} else {
				busy = true;
				switch (menuMode) {
				case 0:
					animatorA.start(5, 1);
					break;
				case 1:
					animatorA.start(2, 1);
					break;
				default:
					break;
				}
				transitionState = 1;
			}
		} else if (delayTimer == 3) {
			busy = false;
			transitionState = 1;
			needsRedraw2 = true;
			delayTimer = 0;
		}
		return false;
	}

	private static void resetCursor(Graphics graphics, int i, int j) {
		setCursorPosition(cursorX, cursorY);
	}

	private static void setCursorPosition(int i, int j) {
		setClip(0, 0, screenWidth, screenHeight);
		animatorA.x = i;
		animatorA.y = j;
		animatorA.draw();
	}

	private static void showText(String s) {
		menuMode = 0;
		commandId = -1;
		currentText = s;
		pageText = sprites[2].truncateText(currentText, pageWidthLimit - 20);
		sprites[2].setText(pageText, null);
		panelHeight = AnimationSet.textHeight;
		switch (delayTimer) {
		default:
			break;

		case 2: // '\002'
			animatorA.start(2, 1);
			break;

		case 5: // '\005'
			animatorA.start(10, 1);
			delayTimer = 2;
			break;
		}
		needsRedraw2 = true;
	}

	private static void showMenu(int i, int j, boolean flag) {
		menuMode = 1;
		canSelectAlt = flag;
		commandId = i;
		currentText = textForId(i);
		commandResult = 0;
		savedCursor = 0;
		pageText = sprites[2].truncateText(currentText, pageWidthLimit - 20);
		sprites[2].setText(pageText, null);
		panelHeight = AnimationSet.textHeight;
		switch (delayTimer) {
		default:
			break;

		case 2: // '\002'
			animatorA.start(2, 1);
			break;

		case 5: // '\005'
			// Command 383 opens with sequence 4 instead of 10; delayTimer 5 then becomes 2.
			if (i == 383) {
				animatorA.start(4, 1);
			} else {
				animatorA.start(10, 1);
			}
			delayTimer = 2;
			break;
		}
		needsRedraw2 = true;
	}

	private static void render(Graphics graphics) {
		// The message settings are copied here and put back after drawing, so the dialog leaves
		// them as they were.
		int messageTop = GameScreen.messageTop;
		int messageBottom = GameScreen.messageBottom;
		boolean savedFlag = GameScreen.savedFlag;
		if (menuMode == 1) {
			if (canSelectAlt) {
				setMessage(2, 0, true);
			} else {
				setMessage(-1, 0, true);
			}
			if (animatorA.sequence == 4 || animatorA.sequence == 7) {
				setMessage(-1, -1, false);
			}
		} else {
			setMessage(-1, 1, true);
		}
		drawMessages(graphics);
		setMessage(messageBottom, messageTop, savedFlag);
	}

	// Replaces each "%sN" (N a digit) with args[N].
	public static String formatString(String s, String[] args) {
		String result = "";
		if (s.indexOf('%') < 0) {
			return s;
		}
		int start = 0;
		int pos = 0;
		do {
			if ((pos = s.indexOf('%', pos)) >= 0 && pos != s.length() - 1) {
				if (s.charAt(pos + 1) != 's') {
					new StringBuffer().append("Invalid string format pattern '").append(s).append("'");
				}
				int argIndex;
				if ((argIndex = s.charAt(pos + 2) - 48) >= 0 && argIndex <= 9) {
					String s1 = new StringBuffer().append(result).append(s.substring(start, pos)).toString();
					result = new StringBuffer().append(s1).append(args[argIndex]).toString();
					pos = start = pos + 3;
				} else {
					pos++;
				}
			} else {
				result = new StringBuffer().append(result).append(s.substring(start)).toString();
				pos = -1;
			}
		} while (pos >= 0);
		return result;
	}

	static String textForId(int i) {
		return getText(i);
	}

	/**
	 * Each code accepts one or two key indices; any code not listed gives false.
	 */
	public static boolean isKeyPressed(int i) {
		boolean flag = false;
		switch (i) {
		default:
			break;

		case 2:
			if (isKeyDown(7)) {
				flag = true;
			}
			break;

		case 512:
			if (isKeyDown(15)) {
				flag = true;
			}
			break;

		case 4112:
			if (isKeyDown(3) || isKeyDown(10)) {
				flag = true;
			}
			if (isKeyDown(7)) {
				flag = true;
			}
			break;

		case 128:
			if (isKeyDown(13)) {
				flag = true;
			}
			break;

		case 8:
			if (isKeyDown(9)) {
				flag = true;
			}
			break;

		case 1028:
			if (isKeyDown(1) || isKeyDown(8)) {
				flag = true;
			}
			break;

		case 2304:
			if (isKeyDown(2) || isKeyDown(14)) {
				flag = true;
			}
			break;

		case 8256:
			if (isKeyDown(4) || isKeyDown(12)) {
				flag = true;
			}
			break;
		}
		return flag;
	}

	/**
	 * Multiplies before dividing to keep integer precision; i must not be zero. (10, 3, 5, 7)
	 * gives 21 / 10 + 5 = 7.
	 */
	static int scaleValue(int i, int j, int k, int l) {
		return j * l / i + k;
	}

	private static int[] checkpointData;

	/**
	 * The 256 entries form one 16x16 ARGB tile. It is only refilled when the first entry differs,
	 * which relies on all entries sharing one value.
	 */
	private static void fillPattern(int i) {
		if (checkpointData == null) {
			checkpointData = new int[256];
		}
		if (checkpointData[0] != i) {
			for (int j = 0; j < checkpointData.length; j++) {
				checkpointData[j] = i;
			}

		}
	}

	/**
	 * fillPattern must have run first. The clip is narrowed to the overlap of this area and the
	 * current clip so the whole 16-pixel tiles at the edges are cut off, and it is restored
	 * afterwards.
	 */
	private static void fillAreaPattern(int i, int j, int k, int l) {
		int i1 = canvasGraphics.getClipX();
		int j1 = canvasGraphics.getClipY();
		int k1 = canvasGraphics.getClipWidth();
		int l1 = canvasGraphics.getClipHeight();
		setClip(i <= i1 ? i1 : i, j <= j1 ? j1 : j,
				(i + k < i1 + k1 ? i + k : i1 + k1) - (i > i1 ? i : i1),
				(j + l < j1 + l1 ? j + l : j1 + l1) - (j > j1 ? j : j1));
		for (int i2 = i; i2 < i + k; i2 += 16) {
			for (int j2 = j; j2 < j + l; j2 += 16) {
				canvasGraphics.drawRGB(checkpointData, 0, 16, i2, j2, 16,
						16, true);
			}

		}

		setClip(i1, j1, k1, l1);
	}

	private static void resetGame() {
		// Lives start at 3 both in saveData[36] and in GameSession.lives; the two must agree.
		saveData = new byte[50];
		saveData[7] = 1;
		saveData[3] = 1;
		saveData[6] = 0;
		saveData[9] = 0;
		saveData[0] = (byte) initialValues[0];
		saveData[38] = 0;
		saveData[44] = 0;
		saveData[40] = 0;
		saveData[49] = 0;
		currentMoves = 0;
		unlockMask = 0;
		lastBest = 0;
		bestScore = 0;
		counterV = 0;
		canContinue = false;
		lastRow = 0;
		bubbleRow = 0;
		lastCol = 0;
		bubbleCol = 0;
		lastScale = 0;
		bubbleScale = 0;
		saveData[36] = 3;
		GameSession.lives = 3;
		lastExtra = 0;
		GameSession.collected = 0;
		bubbleScale = 0;
		saveData[37] = 1;
	}

	private static void drawMenuList(Graphics graphics, int i) {
		drawMenuItems(graphics, 0, i, 3);
	}

	private static void drawMenuItems(Graphics graphics, int i, int j, int k) {
		int l = -1;
		int i1 = -1;
		// Centres the visible rows on j at a 13-pixel pitch; 5 rows move the first up by (4 * 13)
		// >> 1 = 26.
		j -= (((itemCount < menuVisibleRows ? itemCount : menuVisibleRows) - 1) * 13) >> 1;
		for (int j1 = 0; j1 < (itemCount < menuVisibleRows ? itemCount
				: menuVisibleRows); j1++) {
			int k1;
			if ((k1 = (scrollOffset + j1) % itemCount) >= 0) {
				String s = getText(menuItems[k1] & 0xfffffff);
				sprites[2].setText(s.toUpperCase(), null);
				int i2 = AnimationSet.textWidth;
				int j2 = AnimationSet.textHeight;
				j2 += 3;
				if ((menuItems[k1] & 0x80000000) == Integer.MIN_VALUE) {
					sprites[2].setFrame(1);
				} else if (j1 + scrollOffset == selectedIndex) {
					// Width beyond the 113-pixel clip set below; positive values get 10 extra
					// pixels and make the selected line scroll.
					if ((bubbleExtra = i2 + 5 - 113) > 0) {
						bubbleExtra += 10;
					}
					sprites[2].setFrame(0);
					if (animatorA.sequence == 3 || animatorA.sequence == 6
							|| animatorA.sequence == 9
							|| animatorA.sequence == 22
							|| animatorA.sequence == 25
							|| animatorA.sequence == 28
							|| animatorA.sequence == 18) {
						canvasGraphics.setColor(7721215);
						fillRect(21, j + 4 - j2, 138, j2 - 1);
						sprites[5].drawFrame(canvasGraphics, 72, 20, j + 4 - j2, 0, 0,
								0);
						animatorB.x = 159;
						animatorB.y = j + 4 - j2;
						animatorB.advance(frameDelta);
						animatorB.draw();
					}
				} else {
					sprites[2].setFrame(0);
				}
				if (currentState == 23
						&& ((k1 == 2 && countComics() == 0)
								|| (k1 == 3 && ((unlockMask >> 1) & 1) == 0)
								|| (k1 == 4 && ((unlockMask >> coinBase + 1) & 1) == 0)
								|| (k1 == 5
										&& ((unlockMask >> coinBase + 1) & 1) == 0 && ((unlockMask >> 1) & 1) == 0))) {
					sprites[2].setFrame(1);
				}
				if (currentState == 13 && (unlockMask & (1 << k1)) == 0) {
					sprites[2].setFrame(1);
				}

				boolean flag = false;
				int k2 = sprites[2].getFrameIndex();
				if ((menuItems[k1] & 0xfffffff) == 49
						|| (menuItems[k1] & 0xfffffff) == 50
						|| (menuItems[k1] & 0xfffffff) == 51) {
					flag = true;
					sprites[2].setFrame(2);
					// Compared without the mask, so only an enabled item 51 gets the shifted
					// offset.
					if (menuItems[k1] == 51) {
						sprites[2].offsetY = k2 - 2;
					}
				}
				if (flag && i2 > panelLimit) {
					setClip(11, 0, panelLimit, screenHeight);
					int i3 = screenWidth - 42 - i2;
					int j3 = igpOffset;
					i3 = Math.min(0, Math.max(i3, j3));
					sprites[2].drawString(graphics, s.toUpperCase(), i3 + 21, j, 6,
							true);
					setClip(0, 0, screenWidth, screenHeight);
					igpOffset -= 40 * frameDelta >> 10;
					// Once the end of the scrolling text passes the panel edge, the scroll
					// restarts at 30.
					if (10 + igpOffset + i2 + 30 < panelLimit) {
						igpOffset = 30;
						new StringBuffer().append("igpOffset :").append(
								igpOffset);
					}
				} else {
					int l2 = bubbleExtra;
					// The offset is clamped to [0, bubbleExtra], so the text holds still while it
					// climbs from -100 to 0 and again after it passes bubbleExtra.
					int k3 = scrollAnimOffset;
					l2 = Math.min(l2, k3);
					l2 = Math.max(0, l2);
					setClip(33, 0, 113, screenHeight);
					if (j1 + scrollOffset == selectedIndex) {
						if (bubbleExtra > 0) {
							sprites[2].drawString(graphics, s.toUpperCase(),
									38 - l2, j, 6, true);
						} else {
							sprites[2].drawString(graphics, s.toUpperCase(),
									screenWidth >> 1, j, 3, true);
						}
					} else if (i2 + 5 - 113 > 0) {
						int l1;
						// This needs at least 10 characters; the text is cut at 9 when the tenth
						// is a space, else at 10, and "..." is appended.
						if (s.charAt(9) == ' ') {
							l1 = 9;
						} else {
							l1 = 10;
						}
						s = new StringBuffer().append(s.substring(0, l1))
								.append("...").toString();
						sprites[2].drawString(graphics, s.toUpperCase(), 38, j, 6, true);
					} else {
						sprites[2].drawString(graphics, s.toUpperCase(),
								screenWidth >> 1, j, 3, true);
					}
					setClip(0, 0, screenWidth, screenHeight);
				}
				sprites[2].offsetY = k2;
				if (Input.isTapped()
						&& flag
						&& bubbleState == 0
						&& j1 + scrollOffset != selectedIndex) {
					if (i2 <= 155) {
						l = ((screenWidth + i2) >> 1) - 25;
						i1 = j - 2;
					} else {
						l = Math.min(190, ((screenWidth + i2) >> 1) - 22);
						i1 = j + 18;
					}
				}
			}
			j += 13;
		}

		// Bit 0x100 of the clock flips every 256 ms, which makes the marker blink.
		if ((l != -1 || i1 != -1) && (System.currentTimeMillis() & 0x100L) != 0L) {
			graphics.drawImage(images[1], l, i1, 6);
		}
	}

	private static byte bubbleState;

	public static int bubbleRow;

	public static int bubbleCol;

	public static int bubbleScale;

	public static String pageText;

	private static int bubbleExtra = 0;

	private static void drawBubble(int i, int j, int k, int l) {
		String s = textForId(i);
		String s1 = "";
		int i1 = 0;
		try {
			sprites[1].setText(s, null);
			int j1 = AnimationSet.textWidth + 12;
			int k1 = AnimationSet.textHeight + 12;
			// The bubble is at least 64 pixels wide, and longer text is truncated to 160 pixels
			// and measured again.
			if (j1 < 64) {
				j1 = 64;
				s1 = s;
			} else if (j1 > 160) {
				s1 = sprites[1].truncateText(s, 160);
				sprites[1].setText(s1, null);
				j1 = AnimationSet.textWidth + 12;
				k1 = AnimationSet.textHeight + 12;
			}
			// Shifts the bubble back inside the screen on either side; the arrow keeps pointing at
			// k.
			if (k - (j1 >> 1) < 0) {
				i1 = -(k - (j1 >> 1));
			}
			if (k + (j1 >> 1) > screenWidth) {
				i1 = screenWidth - (k + (j1 >> 1));
			}
			canvasGraphics.setColor(16777215);
			fillRoundRect(k - (j1 >> 1) + i1, l - k1 - 8, j1 + 2, k1, 16, 16);
			canvasGraphics.setColor(0);
			drawRoundRect(k - (j1 >> 1) + i1, l - k1 - 8, j1 + 2, k1, 16, 16);
			int frame = 0;
			int arrowBase = k;
			int arrowX = k;
			if (j == 1) {
				arrowBase -= 28;
				frame = 1;
			}
			if (arrowBase < 6) {
				arrowX = k + (-arrowBase + 6);
			}
			// Keeps the arrow at or left of x 171; for j = 1 the arrow base sits 28 pixels left of
			// k.
			if (k + (1 - j) * 28 > 171) {
				arrowX = 171 - (1 - j) * 28;
			}
			sprites[5].drawFrame(canvasGraphics, 0, arrowX, l - 8, frame, 0, 0);
			// This compares references, so it is true only while s1 still holds the starting
			// literal.
			if (s1 == "") {
				s1 = s;
			}
			drawLabel(1, 1, s1, k + i1 + 2, l - (k1 >> 1) - 8, 3);
		} catch (Exception exception) {
			new StringBuffer().append("Bubble Draw Failed ").append(exception);
		}
	}

	/**
	 * An id that isn't found also gives 0, the same as a match on levelIds[0].
	 */
	public static int indexOfKey(int i) {
		for (int j = 0; j < levelIds.length; j++) {
			if (levelIds[j] == i) {
				return j;
			}
		}

		return 0;
	}

	private static int igpOffset;

	private static int scrollAnimOffset = 0;

	public static final int levelIds[] = { 0, 2, 1, 3, 7, 6, 9, 8, 10, 11, 12, 13, 14, 15, 16, 17, 18 };

	private static int[] keySeqA;

	private static int[] keySeqB;

	private static int[] keySeqC;

	private static int[] initialValues;

	private static int savedCursor;

	private static int coinBase;

}
