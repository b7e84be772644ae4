public final class GameScreen extends GameUtil implements GameLayout, ScreenSize, Metrics {

	private static boolean cinematicFlagSet;

	public static int screenCode;

	public static int lastMenuId;
	
	private static int[] cinematicSlots = new int[11];

	private static boolean loadActive;

	private static boolean displayFlag;
	
	public static final int[] levelIds = { 0, 2, 1, 3, 7, 6, 9, 8, 10, 11, 12, 13, 14, 15, 16, 17, 18 };

	private static int[] trackData;
	
	private static String currentText;
	
	private static int cinematicCount2;
	
	private static boolean[] cinematicActive;
	
	private static byte[] trackFlags;
	
	private static int activeTrackCount;
	
	private static int activeTrackBase;
	
	private static int restoreIndex;
	
	private static Sprite grabbedActor;
	
	static int cooldown;
	
	static int bonusInterval;
	
	private static int slotIdFirst;
	
	private static int slotIdLast;

	private static int spawnSlotB;

	private static int animCounter;
	
	private static boolean pendingSkip;
	
	private static byte bubbleState;
	
	private static boolean bonusLevel;
	
	public static int battlezoneId;
	
	private static boolean autoPlay;
	
	private static boolean fastStart;
	
	public static boolean followsLeft;
	
	private static boolean bonusUnlocked;
	
	public static AnimationSet[] sprites;
	
	private static TileAnimator animatorA;
	
	public static boolean gravityFlipped;
	
	public static boolean flagReady;
	
	public static boolean actorFollow;
	
	public static boolean needsRefresh;
	
	public static boolean freezeActors;
	
	public static boolean cameraLocked;
	
	public static Sprite followTarget;

	private static int freezeTimer;
	
	public static int bestScore;
	
	public static int bubbleRow;
	
	public static int bubbleCol;
	
	public static int bubbleScale;
	
	public static int elapsedTime;

	private static int platformId;
	
	public static int fogR;
	
	public static int fogG;
	
	public static int fogB;
	
	private static int achievedMask;

	private static int savedBubbleRow;
	
	public static Sprite cinemaTarget;

	private static boolean loadingLevel;
	
	private static int[] cameraPresets;
	
	static boolean cinemaReady;
	
	static int rightBound;
	
	static int leftLimit;
	
	public static int gameState2;
	
	private static boolean cameraMoved;

	public static int currentLevel;
	
	public static Sprite camera;
	
	public static Sprite playerEntity;
	
	public static int screenWidth2;
	
	public static int screenHeight2;
	
	public static byte[] saveData;
	
	private static boolean conditionFlag;
	
	private static boolean conditionAndMode;
	
	private static int condValue1;
	
	private static int condValue2;
	
	private static TileAnimator cinemaPlayer;

	private static int bgIndex;

	private static int introStep;
	
	public static String cinematicName;

	private static short[] fontData;
	
	public static short[] cinematicData;
	
	public static int cinemaChannels;
	
	private static int introTimer;
	
	private static int transitionType;
	
	private static int transitionStep;
	
	private static int transitionLength;
	
	private static int transitionRepeat;

	static long elapsedMillis;

	static long elapsedMillis2;
	
	public static TileAnimator aimSprite;
	
	public static int cinematicSlot;
	
	public static boolean aimActive;
	
	public static boolean cinemaQueued;
	
	private static int cinemaDelay;
	
	private static boolean checkLockedDone() {
		// Cleared before the loop so that advanceTrack can set it. Sprite.updateIdle runs only
		// when no track moved the camera this call.
		cameraMoved = false;
		boolean result = true;
		for (int i = 0; i < activeTrackCount; i++) {
			int idx = activeTrackBase + i;
			// The &= never short-circuits, so every track in the locked range advances on each
			// call even after one reports unfinished. The result is true only when all of them
			// finish, and true when activeTrackCount is 0.
			result &= advanceTrack(idx);
		}
		if (!cameraMoved) {
			Sprite.updateIdle();
		}
		return result;
	}
	
	private static void stopIdleCinematics() {
		for (int i = 0; i < cinematicCount2; i++) {
			// Tracks inside the locked range are skipped because checkLockedDone already advances
			// them; stepping them here too would advance them twice per frame.
			if ((cinematicActive[i])
					&& ((i < activeTrackBase) || (i >= activeTrackBase + activeTrackCount))) {
				boolean finished = advanceTrack(i);
				if (finished) {
					// Bit 0x2 marks a looping track, which restarts when it finishes. Any other
					// finished track is stopped.
					if ((trackFlags[i] & 0x2) != 0) {
						startTrack(i, true);
					} else {
						stopTrack(i);
						new StringBuffer().append("Background Cinematic ").append(i).append(" Stopped");
					}
				}
			}
		}
	}
	
	// Runs one script command: cmd picks the action, arg1..arg4 are its parameters.
	static void runCommand(int cmd, int arg1, int arg2, int arg3, int arg4) {
		switch (cmd) {

		case 10:
		case 11:
		case 12:
		case 20:
		case 21:
		case 22:
		case 23:
		case 24:
		case 25:
		case 26:
			sendEntityCommand(arg1, cmd, -1, -1);
			break;

		case 100: // Start Cinematic
			cinemaReady = false;
			if (arg1 == 0) {
				new StringBuffer().append("Start a Regular Cinematic form with cinematic Id = ").append(arg2);
				startCinematicById(arg2, false);
				break;
			} 
			if (arg1 == 1) {
				new StringBuffer().append("Start a play once Background Cinematic form with cinematic Id = ").append(arg2);
				startBackgroundCinematic(arg2, false);
				break;
			} 
			if (arg1 == 2) {
				new StringBuffer().append("Start a loop Background Cinematic form with cinematic Id = ").append(arg2);
				startBackgroundCinematic(arg2, true);
				break;
			} 
			// Skippable form: the thousands are dropped to give restoreIndex, e.g. 1003 gives 3.
			// Form values 3..999 and negatives start nothing, though cinemaReady is still cleared.
			if (arg1 >= 1000) {
				new StringBuffer().append("Start a Regular Skippable Cinematic form with cinematic Id = ").append(arg2);
				restoreIndex = arg1 % 1000;
				startCinematicById(arg2, true);
				break;
			}
			break;

		case 101: // Stop Cinematic
			new StringBuffer().append("Hey Stop Cinematic ID ").append(arg1).append(" cmd ").append(arg2);
			setCinematicTrackMode(arg1, arg2);
			break;

		case 102: // Stop Cinematic when it has finished running
			new StringBuffer().append("Stop Cinematic when its finished running ID ").append(arg1);
			clearLoopFlag(arg1);
			break;

		case 103: // Init Condition Mode
			new StringBuffer().append("INIT CONDITION MODE ").append(arg1);
			switch (arg1) {
			case 0:
				conditionFlag = true;
				conditionAndMode = false;
				break;

			case 1:
				conditionFlag = false;
				conditionAndMode = true;
				break;
			}
			break;

		case 104: // Set condition Value 1
			if (arg1 < 2) {
				new StringBuffer().append("Set false/true Condition Value 1 = ").append(arg1);
				condValue1 = arg1;
			} else if (arg1 == 2) {
				new StringBuffer().append("Set variable Condition Value 1 = ").append(arg2);
				condValue1 = arg2;
			} else if (arg1 == 3) {
				if (conditionFlag) {
					condValue1 = 1;
				} else {
					condValue1 = 0;
				}
			} else if (arg1 == 4) {
				new StringBuffer().append(arg2).append(" Set data Condition Value 1 = ").append(saveData[arg2]);
				// saveData holds signed bytes, so stored values above 127 read back negative.
				condValue1 = saveData[arg2];
			} else if (arg1 == 5) {
				new StringBuffer().append("Set temp Condition Value 1 = ").append(((int[]) null)[arg2]);
				condValue1 = ((int[]) null)[arg2];
			}
			break;

		case 105: // Set condition Value 2
			if (arg1 < 2) {
				new StringBuffer().append("Set false/true Condition Value 2 = ").append(arg1);
				condValue2 = arg1;
			} else if (arg1 == 2) {
				new StringBuffer().append("Set variable Condition Value 2 = ").append(arg2);
				condValue2 = arg2;
			} else if (arg1 == 3) {
				if (conditionFlag) {
					condValue2 = 1;
				} else {
					condValue2 = 0;
				}
			} else if (arg1 == 4) {
				new StringBuffer().append("Set data Condition Value 2 = ").append(saveData[arg2]);
				condValue2 = saveData[arg2];
			} else if (arg1 == 5) {
				new StringBuffer().append("Set temp Condition Value 2 = ").append(((int[]) null)[arg2]);
				condValue2 = ((int[]) null)[arg2];
			}
			break;

		case 106: // Compare condition values
			// An unknown comparison code leaves conditionFlag unchanged.
			switch (arg1) {
			case 0:
				// With conditionAndMode set (command 103 with 1), the flag starts false and a
				// passing test sets it while a failing one leaves it. The result is true if any
				// test since 103 passed.
				if (conditionAndMode) {
					if (condValue1 == condValue2) {
						conditionFlag = true;
					}
				} else if ((condValue1 == condValue2) && (conditionFlag)) {
					conditionFlag = true;
				} else {
					conditionFlag = false;
				}
				break;

			case 1:
				if (conditionAndMode) {
					if (condValue1 != condValue2) {
						conditionFlag = true;
					}
				} else if ((condValue1 != condValue2) && (conditionFlag)) {
					conditionFlag = true;
				} else {
					conditionFlag = false;
				}
				break;

			case 2:
				if (conditionAndMode) {
					if (condValue1 < condValue2) {
						conditionFlag = true;
					}
				} else if ((condValue1 < condValue2) && (conditionFlag)) {
					conditionFlag = true;
				} else {
					conditionFlag = false;
				}
				break;

			case 3:
				if (conditionAndMode) {
					if (condValue1 > condValue2) {
						conditionFlag = true;
					}
				} else if ((condValue1 > condValue2) && (conditionFlag)) {
					conditionFlag = true;
				} else {
					conditionFlag = false;
				}
				break;

			case 4:
				if (conditionAndMode) {
					if (condValue1 >= condValue2) {
						conditionFlag = true;
					}
				} else if ((condValue1 >= condValue2) && (conditionFlag)) {
					conditionFlag = true;
				} else {
					conditionFlag = false;
				}
				break;

			case 5:
				if (conditionAndMode) {
					if (condValue1 <= condValue2) {
						conditionFlag = true;
					}
				} else if ((condValue1 <= condValue2) && (conditionFlag)) {
					conditionFlag = true;
				} else {
					conditionFlag = false;
				}
				break;
			}
			new StringBuffer().append("New Condition Result = ").append(conditionFlag);
			break;

		case 107: // Start Cinematic (condition met)
			if (conditionFlag) {
				if (arg1 == 0) {
					new StringBuffer().append("Conditions Regular Cinematic Id = ").append(arg2);
					startCinematicById(arg2, false);
					break;
				}  
				if (arg1 == 1) {
					new StringBuffer().append("Conditions play once Background Cinematic Id = ").append(arg2);
					startBackgroundCinematic(arg2, false);
					break;
				}  
				if (arg1 == 2) {
					new StringBuffer().append("Conditions loop Background Cinematic Id = ").append(arg2);
					startBackgroundCinematic(arg2, true);
					break;
				} 
				if (arg1 >= 1000) {
					new StringBuffer().append("Conditions  a Regular Skippable Cinematic form with cinematic Id = ").append(arg2);
					restoreIndex = arg1 % 1000;
					startCinematicById(arg2, true);
					break;
				}
			}
			break;

		case 108: // Run Command on condition true
			if (conditionFlag) {
				int nextCmd = arg1;
				int a1 = arg2;
				int a2 = arg3;
				int a3 = arg4;
				// The nested command takes arg2..arg4 as its arguments and gets -1 as its fourth,
				// so it can use at most three. It may itself be 108 or 110.
				runCommand(nextCmd, a1, a2, a3, -1);
			}
			break;

		case 109: // Start Cinematic (condition not met)
			if (!conditionFlag) {
				if (arg1 == 0) {
					new StringBuffer().append("Conditions Regular Cinematic Id = ").append(arg2);
					startCinematicById(arg2, false);
					break;
				}  
				if (arg1 == 1) {
					new StringBuffer().append("Conditions play once Background Cinematic Id = ").append(arg2);
					startBackgroundCinematic(arg2, false);
					break;
				}  
				if (arg1 == 2) {
					new StringBuffer().append("Conditions loop Background Cinematic Id = ").append(arg2);
					startBackgroundCinematic(arg2, true);
					break;
				} 
				if (arg1 >= 1000) {
					new StringBuffer().append("Conditions  Regular Skippable Cinematic form with cinematic Id = ").append(arg2);
					restoreIndex = arg1 % 1000;
					startCinematicById(arg2, true);
					break;
				}
			}
			break;

		case 110: // Run Command on condition false
			if (!conditionFlag) {
				int nextCmd = arg1;
				int a1 = arg2;
				int a2 = arg3;
				int a3 = arg4;
				runCommand(nextCmd, a1, a2, a3, -1);
			}
			break;

		case 111:
			loadingLevel = false;
			bonusLevel = false;
			if (arg2 > 0) {
				Sprite plat = null;
				if ((plat = Sprite.findById(arg2)) == null) {
					// Returning here skips setMode(1). loadingLevel and bonusLevel are already
					// cleared by then.
					return;
				}
				// With arg3 0, every sprite in list 1 loses its script first, so only this
				// platform keeps one.
				if (arg3 == 0) {
					loadingLevel = true;
					for (Sprite obj = Sprite.listHeads[1]; obj != null; obj = obj.next) {
						obj.scriptResource = -1;
						obj.scriptParam = 0;
					}
				}
				plat = Sprite.findById(arg2);
				// The resource index is 400 plus the last three digits, e.g. 16018 gives 418.
				plat.scriptResource = (400 + arg1 % 1000);
				plat.scriptParam = arg3;
				platformId = plat.id;
			} else {
				platformId = 0;
				new StringBuffer().append("param2 = ").append(arg1).append(" ").append(currentLevel);
				cinematicName = GameUtil.resourceName(400 + arg1 % 1000);
				cinemaChannels = 3;
				
				// load the cinematic data and lay it out for drawing
				cinematicData = sprites[1].loadData(cinematicName, 128);
				wrapText(cinematicName, cinematicData, fontData, cinemaChannels);
				
				introStep = fontData[0];
				bgIndex = 0;
				introTimer = 1;
				
				cinemaPlayer.start(12, 1);
				if (currentLevel == levelIds[11]) {
					// This test uses the full arg1, not the value reduced by % 1000.
					if ((arg1 == 16018) || (arg1 == 16019)) {
						bonusLevel = true;
					}
				}
			}
			setMode(1);
			break;

		case 112: // Set save data value
			if (arg1 < 2) {
				new StringBuffer().append("Set false/true RMS Value  = ").append(arg1);
				// Values are stored as bytes, so anything outside -128..127 wraps.
				saveData[arg3] = (byte) arg1;
			} else if (arg1 == 2) {
				new StringBuffer().append("Set variable RMS").append(arg3).append("Value  = ").append(arg2);
				saveData[arg3] = (byte) arg2;
			} else if (arg1 == 3) {

				if (conditionFlag)
					saveData[arg3] = 1;
				else
					saveData[arg3] = 0;

			} else if (arg1 == 4) {
				new StringBuffer().append("Set RMS data RMS Value = ").append(saveData[arg2]);
				saveData[arg3] = saveData[arg2];
			} else if (arg1 == 5) {
				new StringBuffer().append("Set RMS data temp value = ").append(((int[]) null)[arg2]);
				saveData[arg3] = (byte) ((int[]) null)[arg2];
			}
			// Slot 9 only ever rises: it is raised to the level index stored in slot 19 when that
			// index is higher and below 11, and then saved.
			if ((arg3 == 19) && (indexOfKey(saveData[arg3]) > saveData[9]) && (indexOfKey(saveData[arg3]) < 11)) {
				saveData[9] = (byte) indexOfKey(saveData[arg3]);
				saveGame();
			}
			break;

		case 113: // Center camera on actor
			if (Sprite.findById(arg1) == null) {
				return;
			}
			Sprite target = null;
			if ((target = Sprite.findById(arg1)) != null) {
				int sX = GameUtil.fromFixed(target.x);
				int sY = GameUtil.fromFixed(target.y);
				// The offset subtracts half the screen so that the actor lands at the screen
				// centre.
				TileAnimator.setOffset(1, sX - screenWidth2 / 2, sY - screenHeight2 / 2);
				
				// Camera positions are fixed point with 8 fractional bits, so tile-layer scroll
				// values are shifted left by 8.
				camera.x = (TileAnimator.layerState[1][12] << 8);
				camera.y = (TileAnimator.getScrollY(1) << 8);
				grabbedActor = null;
			}
			break;
			
		case 114: // Load Next level
					new StringBuffer().append("Load next level called ").append(arg1);
					new StringBuffer().append(" GetLevelIndex(param2) : ")
							.append(indexOfKey(arg1)).append(" gameRMSData[RMS.LAST_LEVEL] ")
							.append(saveData[9]).append(" gameMissionMode : ")
							.append(fastStart);
					// Progress is saved only outside fastStart, and only when it moves forward
					// below 11 or for index 13. Index 13 saves lives but leaves slot 9 as it is.
					if ((((indexOfKey(arg1) > saveData[9]) && (indexOfKey(arg1) < 11))
							|| (indexOfKey(arg1) == 13)) && (!fastStart)) {
						if (indexOfKey(arg1) != 13) {
							saveData[9] = (byte) indexOfKey(arg1);
						}
						saveData[36] = (byte) Sprite.lives;
						new StringBuffer().append("TRACE SET SPIDEY LIVES ").append(Sprite.lives);
						new StringBuffer().append("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!! Save Last Level = ").append(saveData[9]);
						saveGame();
					}
					
					new StringBuffer().append("tutorial from extras: ").append(bonusUnlocked).append("  cActor.fromExtras: ").append(Sprite.fromExtras);
					
					if (currentLevel == levelIds[15]) {
						// A bestScore of 0 means no record yet. A time counts only when the player
						// finished with health left.
						if ((bestScore == 0) || (Sprite.levelTime < bestScore)) {
							if (playerEntity.health > 0) {
								bestScore = Sprite.levelTime;
								saveGame();
							}
						}
						// This level always goes back to itself through the level-select branch
						// with pendingSkip set.
						arg2 = 1;
						arg1 = currentLevel;
						Sprite.fromExtras = true;
					}
					if (arg1 == 51) {
						lastMenuId = 27;
						screenCode = 2;
						setSelection(4);
						bubbleState = 1;
						saveGame();
					} else if (((arg1 != 50) && (!fastStart)
									&& (!bonusUnlocked))
									|| (Sprite.fromExtras)) {
						// Only arg2 values -1, 1 and 0 change state in this branch; other values
						// fall through with nothing set.
						if (arg2 == -1) {
							currentLevel = arg1;
							lastMenuId = 14;
							screenCode = 3;
							setSelection(19);
							pendingSkip = false;
						} else if (arg2 == 1) {
							pendingSkip = true;
							currentLevel = arg1;
							lastMenuId = 14;
							screenCode = 3;
							setSelection(19);
						} else if (arg2 == 0) {
							currentLevel = arg1;
							lastMenuId = 14;
							screenCode = 3;
							setSelection(4);
						}
					} else {
						bonusUnlocked = false;
						if ((fastStart) && (!Sprite.levelFailed)) {
							savedBubbleRow = bubbleRow;
							saveGame();
						}
						cinematicSlots[0] = 0;
						screenCode = 2;
						lastMenuId = 6;
						setSelection(4);
						animatorA.start(10, 1);
						if ((currentLevel == levelIds[11]) && (Input.checkComplete())) {
							lastMenuId = 27;
							bubbleState = 1;
							saveGame();
						} else {
							lastMenuId = 6;
						}
					}
					break;
												 
				 case 116: 
					playSound(cameraPresets[arg1], false);
					break;

		case 117:
			playSfx(arg1);
			break;
			
		case 118: // Assign a cinematic to an actor
			if (Sprite.findById(arg2) == null) {
				return;
			}
			Sprite plat;
			if ((plat = Sprite.findById(arg2)) != null) {
				plat.scriptResource = (400 + arg1 % 1000);
				plat.scriptParam = arg3;
			}
			
			break;
			
		case 119: // Set temp value
			if (arg1 < 2) {
				new StringBuffer().append("Set false/true TEMP Value  = ").append(arg1);
				((int[]) null)[arg3] = (byte) arg1;
			} else if (arg1 == 2) {
				new StringBuffer().append("Set variable TEMP").append(arg3).append("Value  = ").append(arg2);
				((int[]) null)[arg3] = (byte) arg2;
			} else if (arg1 == 3) {

				if (conditionFlag)
					((int[]) null)[arg3] = 1;
				else
					((int[]) null)[arg3] = 0;

			} else if (arg1 == 4) {
				new StringBuffer().append("Set TEMP data TEMP Value = ").append(((int[]) null)[arg2]);
				((int[]) null)[arg3] = (byte) ((int[]) null)[arg2];
			} else if (arg1 == 5) {
				new StringBuffer().append("Set TEMP data temp value = ").append(((int[]) null)[arg2]);
				((int[]) null)[arg3] = (byte) ((int[]) null)[arg2];
			}
			break;

		case 120: // Remove Battlezone
			new StringBuffer().append("Remove battlezone ").append(battlezoneId);
			Sprite bzone = null;
			if ((bzone = Sprite.findByType(battlezoneId, 4)) != null) {
				// A params[0] of -1 or 65535 means the zone has no cinematic. Otherwise the
				// cinematic with id params[0] and form params[1] starts before the zone is
				// destroyed.
				if ((bzone.params[0] != -1) && (bzone.params[0] != 65535)) {
					runCommand(100, bzone.params[1], bzone.params[0], -1, -1);
				}
				bzone.destroy();
			}
			// Reset even when no zone was found.
			battlezoneId = -1;
			Sprite.battleState = 0;
			break;

		case 121: // Transition in/out

			new StringBuffer().append("CALLING TRANSITION IN/OUT ? ").append(arg1);
			new StringBuffer().append("CALLING TRANSITION EFFECT ").append(arg2);
			
			
			switch (arg1) {
			case 0: // IN
				switch (arg2) {
				case 0:
					// Effect 0 leaves transitionStep and transitionLength at their earlier values.
					transitionType = 0;
					break;

				case 1:
					transitionType = 3;
					transitionStep = (transitionLength = 10);
					break;

				case 2:
					transitionType = 5;
					transitionStep = (transitionLength = 4);
					break;

				case 3:
					transitionType = 9;
					transitionStep = (transitionLength = 5);
					break;

				case 4:
					transitionType = 5;
					transitionStep = (transitionLength = 5);
					break;

				case 5:
					transitionType = 15;
					transitionStep = 4;
					transitionLength = 5;
					break;

				case 6:
					transitionType = 17;
					transitionStep = 4;
					transitionLength = 5;
					break;

				case 7:
					transitionType = 19;
					transitionStep = 4;
					transitionLength = 5;
					break;

				case 8:
					// Effect 8 sets only the step; transitionLength keeps its earlier value.
					transitionType = 21;
					transitionStep = 4;
					break;

				case 9:
					transitionType = 23;
					transitionStep = (transitionLength = 6);
					break;

				default:
					new StringBuffer().append("INVALID EFFECT # SPECIFIED FOR TRANSITION IN ").append(arg3);
					break;
				}
				break;

			case 1: // OUT
				switch (arg2) {
				case 0:
					transitionType = 1;
					break;

				case 1:
					transitionType = 4;
					transitionStep = (transitionLength = 10);
					break;

				case 2:
					transitionType = 6;
					transitionStep = (transitionLength = 4);
					break;

				case 3:
					transitionType = 10;
					transitionStep = (transitionLength = 5);
					break;

				case 4:
					transitionType = 13;
					transitionStep = (transitionLength = 5);
					break;

				case 5:
					transitionType = 16;
					transitionStep = 4;
					transitionLength = 5;
					break;

				case 6:
					transitionType = 18;
					transitionStep = 4;
					transitionLength = 5;
					break;

				case 7:
					transitionType = 20;
					transitionStep = 4;
					transitionLength = 5;
					break;

				case 8:
					transitionType = 22;
					transitionStep = 4;
					break;

				case 9:
					transitionType = 24;
					transitionStep = (transitionLength = 6);
					break;

				default:
					new StringBuffer().append("INVALID EFFECT # SPECIFIED FOR TRANSITION OUT ").append(arg3);
					break;
				}
				break;

			case 2: // IN/OUT
				// transitionRepeat is set only by the in/out form. An invalid direction or effect
				// leaves all transition fields untouched.
				transitionType = 11;
				transitionStep = (transitionLength = 10);
				transitionRepeat = arg3;
				break;

			default:
				new StringBuffer().append("MUST BE IN (0), OUT (1) or IN/OUT (for transition IN/OUT ").append(arg1);
				break;
			}

			break;

		case 122:
			// Tile coordinates become fixed point here, e.g. 10 gives 2560.
			Sprite.placeActor(arg1, arg2 << 8, arg3 << 8);
			break;

		case 123:
			playSound(14, false);
			Sprite.eventCode = arg1;
			break;

		case 124:
			if (Sprite.findById(arg1) == null) {
				return;
			}
			Sprite.findById(arg1).setState(1);
			break;

		case 125: // Set Ground
			new StringBuffer().append("Setting ground, ").append(arg1).append(" ").append(arg2);
			if ((Sprite.findById(arg1) == null) || (Sprite.findById(arg2) == null)) {
				return;
			}
			Sprite sign = Sprite.findById(arg1);
			Sprite ent = Sprite.findById(arg2);
			Sprite old = null;
			// With no previous ground the old ground is the new one, so oldheight is 0 and y does
			// not move.
			if (sign.groundId == 0) {
				old = ent;
			} else {
				old = Sprite.findById(sign.groundId);
			}
			// Example: old origin y 100, new origin y 160, sign.y 120 gives oldheight 60, yO 20,
			// newy 180, h 60, and sign.y ends at 180.
			int oldheight = ent.origin[1] - old.origin[1];
			int yO = sign.y - old.origin[1];
			int newy = ent.origin[1] + yO;
			int h = newy - sign.y;
			sign.groundId = ent.id;
			if ((sign.type == 5) && (sign.variant == 84)) {
				new StringBuffer().append(ent.id).append(" Set Y = ").append(GameUtil.fromFixed(newy)).append(" Height = ").append(GameUtil.fromFixed(h));

				sign.y += oldheight;
				// A negative h shrinks the height; otherwise the height is replaced by h.
				if (h < 0) {
					sign.height += h;
				} else {
					sign.height = h;
				}
			} else {
				sign.y += oldheight;
				sign.height += oldheight;
			}
			if ((sign.type == 5) && (sign.variant == 84)) {
				Sprite.attached.height += h;
			}

			new StringBuffer().append("Y = ").append(GameUtil.fromFixed(sign.y)).append("  Min : ").append(GameUtil.fromFixed(ent.params[1])).append("  max: ")
					.append(GameUtil.fromFixed(ent.params[2]));

			// A bound of 0 in params[1] or params[2] means that side is not clamped.
			if ((ent.params[1] != 0) && (sign.y < ent.params[1])) {
				new StringBuffer().append("Spidermans Y is too low! (Y = ").append(sign.y).append("   Min : ").append(ent.params[1]);
				sign.y = ent.params[1];
			}

			if ((ent.params[2] != 0) && (sign.y > ent.params[2])) {
				new StringBuffer().append("Spidermans Y is too high! (Y = ").append(sign.y).append("   Max : ").append(ent.params[2]);
				sign.y = ent.params[2];
			}

			Sprite.currentGround = ent;
			break;

		case 126:
			Sprite heatz = Sprite.findById(arg1);
			// Only type 4 sprites get params[13] set.
			if (heatz.type == 4) {
				heatz.params[13] = arg2;
			}
			break;
			
		case 127:
			// Slots outside 0..9 are ignored. With arg2 1 the animation index is shifted by 21,
			// e.g. slot 3 plays 24, and a 250 delay is set.
			if (arg1 >= 0 && arg1 <= 9) {
				aimActive = true;
				cinemaQueued = false;
				cinematicSlot = arg1;
				aimSprite.start(arg1 + (arg2 == 1 ?  21 : 0), -1);
				playerEntity.aiming = true;
				if (arg2 == 1) {
					cinemaDelay = 250;
				} else {
					cinemaDelay = 0;
				}
			}
			break;
		case 128:
			playerEntity.aiming = false;
			aimActive = false;
			if (gameState2 == 2) {
				stopCinematic();
				resetSelection();
			}
			// A queued cinematic starts with arg1; otherwise arg2 starts. Both use the regular
			// form.
			if (cinemaQueued) {
				runCommand(100, 0, arg1, -1, -1);
				cinemaQueued = false;
			} else {
				runCommand(100, 0, arg2, -1, -1);
			}
			cooldown = 1500;
			break;	

		case 129: // Set Ground Floor
			new StringBuffer().append("Setting ground, ").append(arg1);
			if (Sprite.findById(arg1) == null) {
				return;
			}
			Sprite sign2 = Sprite.findById(arg1);
			playerEntity.height = 0;
			Sprite.currentGround = sign2;
			playerEntity.groundId = sign2.id;
			break;

		case 130:
			gravityFlipped = !gravityFlipped;
			// y drops by the current height before gravity flips, so the player starts from the
			// ground line.
			playerEntity.y -= playerEntity.height;
			playerEntity.refreshPosition();
			Sprite.gravityState = 2;
			if (isBonusLevel()) {
				elapsedMillis = 90000L;
				elapsedMillis2 = 0L;
			}
			break;

		case 131:
			flagReady = !flagReady;
			if (flagReady) {
				playerEntity.setAction(101);
			} else {
				playerEntity.height = 0;
				playerEntity.setState(0);
			}
			break;

		case 132: // Toggle Follow Actor
			actorFollow = !actorFollow;
			if (arg2 == 1) {
				actorFollow = false;
			}
			if (actorFollow) {
				followTarget = Sprite.findById(arg1);
			} else {
				followTarget = null;
			}
			break;

		case 133:
			bonusInterval = 3000;
			needsRefresh = !needsRefresh;
			// Returning here ends the command the same way break does; respawnAll runs only when
			// the flag is turned off.
			if (needsRefresh) {
				return;
			}
			Sprite.respawnAll();
			break;

		case 134:
			fogR = arg1;
			fogG = arg2;
			fogB = arg3;
			// Only red is clamped to 255; green and blue are stored as given.
			if (fogR <= 255) {
				return;
			}
			fogR = 255;
			break;

		case 135:
			cinemaTarget = Sprite.findById(arg1);
			if (cinemaTarget != null) {
				setMode(5);
			}
			break;

		case 136:
			startShake();
			break;

		case 137:
			playerEntity.stopAnimation();
			playerEntity.resetState();
			// Damage at or above current health is cut to leave 1 health and marks the player as
			// dying. The respawn point is the current spot unless arg2 is 1.
			if (arg1 >= playerEntity.health) {
				arg1 = playerEntity.health - 1;
				Sprite.dying = true;
				if (arg2 != 1) {
					Sprite.respawnX = playerEntity.x;
					Sprite.respawnY = playerEntity.y;
					Sprite.respawnGround = Sprite.currentGround;
				}
			}
			if (arg2 == 2) {
				Sprite.hitFlag = true;
			}
			// arg2 4 applies the damage through hit; every other mode uses damage.
			if (arg2 == 4) {
				playerEntity.hit(arg1, 0, 0, true);
			} else {
					playerEntity.damage(arg1);
			}
			if (arg2 == 1) {
				playerEntity.setAction(102);
				playerEntity.stunTimer = 200;
			}
			playerEntity.blinkTimer = 500;
			break;

		case 138:
			// The actor is kept 10 pixels inside each side of the display.
			Sprite.showInBounds(arg1, arg2, arg3, 10, GameUtil.displayWidth - 10);
			break;

		case 139:
			// Asking for the direction already in effect returns before the limits are reset.
			if (((arg1 == 0) && (followsLeft)) || ((!followsLeft) && (arg1 == 1))) {
				return;
			}
			if (arg1 == 0) {
				followsLeft = true;
			} else if (arg1 == 1) {
				followsLeft = false;
				new StringBuffer().append("Setting rightX : ").append(GameUtil.fromFixed(rightBound)).append("  spideyX = ").append(GameUtil.fromFixed(playerEntity.x));
			}
			leftLimit = 0;
			// Multiplication binds before the shift: a layer value of 20 gives 220 << 8 = 56320.
			rightBound = (TileAnimator.layerState[1][2] * 11 << 8);
			break;

		case 140:
			bonusInterval = 3000;
			freezeTimer = 3000;
			freezeActors = arg1 == 1;
			// unfreezeAll runs only when freezing is turned off.
			if (freezeActors) {
				return;
			}
			Sprite.unfreezeAll();
			break;

		case 141:
			if (arg1 == 1) {
				autoPlay = true;
			} else {
				autoPlay = false;
			}
			break;

		case 142: // Remove an actor
			Sprite obj = null;
			if ((obj = Sprite.findById(arg1)) != null) {
				new StringBuffer().append("removing ").append(obj);
				// The actor is marked with type -1 rather than destroyed here.
				obj.type = -1;
			} else {
				new StringBuffer().append("Enemy : ").append(arg1).append(" does not exist. But..at least the game didnt crash, right?");
			}
			break;

		case 143:
			playerEntity.height = 0;
			break;

		case 144:
			cameraLocked = true;
			break;

		case 145:
			// arg1 0 clears both freeze and refresh; any other value only sets bonusInterval.
			if (arg1 == 0) {
				freezeActors = false;
				needsRefresh = false;
			} else {
				bonusInterval = arg1;
			}
			break;

		case 146:
		
			break;

		case 147:
			// Each achievement has one bit in achievedMask, so it is shown only while its bit is
			// clear.
			if ((achievedMask & 1 << slotIdLast) == 0 && countComics() >= 15) {
				showAchievement(slotIdLast, slotIdLast, findFreeSlot());
			}
			if (bubbleCol == 0 && bubbleScale == 0 && elapsedTime == 0 && (achievedMask & 1 << spawnSlotB) == 0) {
				showAchievement(spawnSlotB, spawnSlotB, findFreeSlot());
				return;
			}
			break;

		case 148: // Disable/enable a ground marker
			Sprite marker;
			new StringBuffer().append("Disable/enable ground: param2: ").append(arg1).append(" pram3:").append(arg2);
			// Only type 19 sprites are treated as ground markers. arg2 0 disables the marker and
			// any other value enables it.
			if (((marker = Sprite.findById(arg1)) != null) && (marker.type == 19)) {
				new StringBuffer().append("ground : ").append(marker.id).append(" disabled? ").append(arg2 == 0);
				marker.disabled = (arg2 == 0);
			} else {
				new StringBuffer().append("Bad parameter sent to change groundMarker! ").append(arg1).append(" is null or not a ground marker object");
				
			}
			break;

		case 149:
			Sprite.driveSpeed = GameUtil.speedSetting;
			// Speed settings outside 40..80 fall back to 60.
			if ((Sprite.driveSpeed < 40) || (Sprite.driveSpeed > 80)) {
				Sprite.driveSpeed = 60;
			}
			
			Sprite.pushEvent(new int[] {
					-11, 0, 0, 0
			});
			
			setMode(6);
			break;

		case 150: // Load Next level
			// Same as 114, with -1 for the unused arguments.
			runCommand(114, arg1, arg2, -1, -1);
			break;

		case 151:
			Sprite door;
			if (((door = Sprite.findById(arg1)) != null) && (door.type == 8))
				{
					door.open();
				}
			break;

		case 152:
			Sprite.level += 1;
			new StringBuffer().append("Level = ").append(Sprite.level);
			showAchievement(slotIdFirst, 0, findFreeSlot());
			break;

		case 153:
			animCounter = arg1;
			break;

		case 154:
			playerEntity.controlMode = arg1;
			break;
			
		case 155: // Hide shadow
			Sprite obja;
			if ((obja = Sprite.findById(arg1)) != null) {
				obja.hideShadow = (arg2 == 0);
				new StringBuffer().append("Hide Shadow = ").append(obja.hideShadow);
			}
			break;
			
		case 156: // Make a drone leave
			Sprite drone;
			// Only a living type 31 sprite is sent away.
			if((drone = Sprite.findById(arg1)) != null && drone.type == 31 && drone.health > 0){
				new StringBuffer().append("Setting ").append(arg1).append(" to leave");
				drone.setState(125);
			} else {
				new StringBuffer().append("Object ").append(arg1).append(" is null or not a drone!");
			}
			break;
		
		case 157: 
			if(arg1 == 1){
				Sprite.overrideEnabled = true;
				Sprite.overrideValue = arg2;
			} else {
				Sprite.overrideEnabled = false;
			}
			break;
			
		case 158: // Remove a battlezone
			// Unlike command 120, this starts no cinematic and leaves battlezoneId as it is.
			if (Sprite.findByType(arg1, 4) != null) {
				Sprite.findByType(arg1, 4).destroy();
			} else {
				new StringBuffer().append(arg1).append(" IS NOT A BATTLEZONE OR IS ALREADY GONE!!!!!!!!!!!");
			}
			break; 
		}
	}
	
}
