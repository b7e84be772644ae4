// Track advance logic: steps a track's script, dispatches its commands to the
// camera, the scripted objects and sprites, and updates the per-track deltas.
public final class GameScreen extends GameUtil implements GameLayout, ScreenSize, Metrics {
	private static int[] buffer2;

	private static byte[] cinematicData2;

	private static int[] actionQueueA;

	private static byte[] trackTypes;

	private static byte[] trackFlags;

	private static int[] actionQueueB;

	private static int[] actionQueueC;

	private static int[] trackEnds;

	private static int[] deltaX;

	private static int[] deltaY;

	private static Sprite[] objects;

	private static Sprite[] sprites2;
	
	private static Sprite grabbedActor;

	private static boolean cameraMoved;

	public static Sprite camera;

	/*
	 * Screen size, used to center the camera on a point
	 */
	public static int screenWidth2;
	
	public static int screenHeight2;

	private static boolean conditionFlag;
	
	/**
	 * Advances one track by one frame. When the frame counter reaches the current record's key, it
	 * runs that record's actions and plans the per-frame motion toward the next record. On other
	 * frames it applies that motion if the low bit of trackFlags is set. Returns true only once
	 * the track has no records left.
	 */
	private static boolean advanceTrack2(int trackIndex) {

		// -1 marks a finished track. The caller gets true, and no state changes.
		if (actionQueueC[trackIndex] == -1) {
			return true;
		}

		// Frame counter for this track, advanced once per call before the key comparison.
		actionQueueA[trackIndex]++;

		//Read the key frame of this action list
		int actionListSize = (short)((cinematicData2[actionQueueC[trackIndex] + 1] & 0xFF) << 8 | cinematicData2[actionQueueC[trackIndex] + 0] & 0xFF);

		if (actionQueueA[trackIndex] == actionListSize) {

			int frameData = actionQueueC[trackIndex] + 2;
			//Read Actions Amount
			int actionAmt = cinematicData2[frameData++] & 0xFF;

			int action;
			for (int a = 0; a < actionAmt; a++) {
				action = cinematicData2[frameData++] & 0xFF;
				short shortA;
				short shortB;
				switch (action) {
				case 11: // 0xB - Process Camera at key - Set Position
					//Read X Position
					shortA = (short)((cinematicData2[frameData + 1] & 0xFF)<<8 | cinematicData2[frameData + 0] & 0xFF);
					frameData += 2;
	
					//Read Y Position
					shortB = (short)((cinematicData2[frameData + 1] & 0xFF)<<8 | cinematicData2[frameData + 0] & 0xFF);
					frameData += 2;
	
					TileAnimator.setOffset(1, shortA, shortB);
	
					// camera.posX and posY are synced from the layer after setOffset rather than
					// from shortA and shortB, so they match the scroll actually in effect.
					camera.posX = TileAnimator.tileAnims[1][12] << 8;
					camera.posY = TileAnimator.getScrollY(1) << 8;
	
					Sprite.onCameraMoved();
	
					cameraMoved = true;
	
					// Placing the camera directly drops grabbedActor.
					grabbedActor = null;
					break;
				case 12: // 0xC - Process Camera at key - Center Camera on Point
					//Read X Position
					shortA = (short)((cinematicData2[frameData + 1] & 0xFF)<<8 | cinematicData2[frameData + 0] & 0xFF);
					frameData += 2;
	
					//Read Y Position
					shortB = (short)((cinematicData2[frameData + 1] & 0xFF)<<8 | cinematicData2[frameData + 0] & 0xFF);
					frameData += 2;
	
					// Converts the point to a top-left scroll. With screenWidth2 = 240 and X =
					// 400, the layer is set to 280.
					TileAnimator.setOffset(1, shortA - screenWidth2/2, shortB - screenHeight2/2);
	
					camera.posX = TileAnimator.tileAnims[1][12] << 8;
					camera.posY = TileAnimator.getScrollY(1) << 8;

					grabbedActor = null;
					break;
				// Unused arguments still have to be consumed: 1 + 2 + 2 = 5 bytes. Otherwise every
				// following opcode in this record would be read from the wrong offset.
				case 13: // 0xD - arguments are skipped
					frameData++;
					frameData += 2;
					frameData += 2;
					break;
				case 21: // 0x15 - Process Scripted Object at key - Set Position
					new StringBuffer().append("Object Track Index ").append(trackIndex);

					//Read X Position
					shortA = (short)((cinematicData2[frameData + 1] & 0xFF)<<8 | cinematicData2[frameData + 0] & 0xFF);
					frameData += 2;

					//Read Y Position
					shortB = (short)((cinematicData2[frameData + 1] & 0xFF)<<8 | cinematicData2[frameData + 0] & 0xFF);
					frameData += 2;

					new StringBuffer().append("Object SetPos ").append(trackIndex).append(", ").append(shortA).append(", ").append(shortB);

					// Positions are kept shifted left by 8, so X = 10 is stored as 2560.
					objects[trackIndex].posX = shortA << 8;
					objects[trackIndex].posY = shortB << 8;
					break;
				case 22: // 0x16 - Process Scripted Object at Key - Set Anim
					//Read Anim ID
					int objectAnimID = cinematicData2[frameData++] & 0xFF;

					new StringBuffer().append("Object ").append(objects[trackIndex].objectId).append(" SetAnim ").append(objectAnimID);

					objects[trackIndex].params.start(objectAnimID, -1);
					break;
				case 23: // 0x17 - Process Scripted Object at key - AddFlags
					//Read Flags
					int objectFlags = (cinematicData2[frameData + 3] & 0xFF) << 24 | (cinematicData2[frameData + 2] & 0xFF) << 16 | (cinematicData2[frameData + 1] & 0xFF) << 8 | cinematicData2[frameData + 0] & 0xFF;
					frameData +=4;

					new StringBuffer().append("Sprite ").append(objects[trackIndex].spriteId).append(" mmap ").append(objects[trackIndex].mmapId).append(" Object AddFlags ").append(objectFlags);

					if((objectFlags & 0x800000) != 0) {
						objects[trackIndex].layerFlag = true;
					}
					
					if((objectFlags & 0x20000000) != 0) {
						new StringBuffer().append("Stop the Object Anim at Index = ").append(trackIndex);
						objects[trackIndex].animStopped = true;
					}
						
					// Object AddFlags replaces the whole flag word with the new value, unlike the
					// sprite variant in case 43, which ORs the bits in.
					objects[trackIndex].flags = objectFlags;
					break;
				case 24: // 0x18 - Process Scripted Object at key - RemoveFlags
					//Read Remove Flags
					objectFlags = (cinematicData2[frameData + 3] & 0xFF) << 24 | (cinematicData2[frameData + 2] & 0xFF) << 16 | (cinematicData2[frameData + 1] & 0xFF) << 8 | cinematicData2[frameData + 0] & 0xFF;
					frameData +=4;

					new StringBuffer().append("Sprite ").append(objects[trackIndex].spriteId).append(" mmap ").append(objects[trackIndex].mmapId).append(" Object RemoveFlags ").append(objectFlags);

					if((objectFlags & 0x800000) != 0) {
						objects[trackIndex].layerFlag = false;
					}
					
					//Resume the anim
					if((objectFlags & 0x20000000) != 0) {
						new StringBuffer().append("Resume the Object Anim  at Index = ").append(trackIndex);
						objects[trackIndex].animStopped = false;
					}
						
					// Only the bits present in this word are cleared, and the rest of the flag
					// word is kept.
					objects[trackIndex].flags &= ~objectFlags;
					break;
				case 31: // 0x1F - arguments are skipped
					frameData += 2;
					frameData += 2;
					break;
				case 32: // 0x20 - argument is skipped
					frameData += 2;
					break;
				case 34: // 0x22 - Process Entity at Key
					//Read CMD
					shortA = (short)((cinematicData2[frameData + 1] & 0xFF)<<8 | cinematicData2[frameData + 0] & 0xFF);
					frameData += 2;

					//Read STATE
					shortB = (short)((cinematicData2[frameData + 1] & 0xFF)<<8 | cinematicData2[frameData + 0] & 0xFF);
					frameData += 2;

					sendEntityCommand(shortA, shortB, -1, -1);
					break;
				case 35: // 0x23 - Process Entity at Key
					//Read CMD
					shortA = (short)((cinematicData2[frameData + 1] & 0xFF)<<8 | cinematicData2[frameData + 0] & 0xFF);
					frameData += 2;

					//Read STATE
					shortB = (short)((cinematicData2[frameData + 1] & 0xFF)<<8 | cinematicData2[frameData + 0] & 0xFF);
					frameData += 2;

					//Read Entity ID
					int entityID = (short)((cinematicData2[frameData + 1] & 0xFF)<<8 | cinematicData2[frameData + 0] & 0xFF);
					frameData += 2;

					sendEntityCommand(shortA, shortB, entityID, -1);
					break;
				case 36: // 0x24 - Process Entity at Key
					//Read CMD_A
					shortA = (short)((cinematicData2[frameData + 1] & 0xFF)<<8 | cinematicData2[frameData + 0] & 0xFF);
					frameData += 2;

					//Read CMD_B
					shortB = (short)((cinematicData2[frameData + 1] & 0xFF)<<8 | cinematicData2[frameData + 0] & 0xFF);
					frameData += 2;

					//Read STATE_A
					int CMD_A_STATE = (short)((cinematicData2[frameData + 1] & 0xFF)<<8 | cinematicData2[frameData + 0] & 0xFF);
					frameData += 2;

					//Read STATE_B
					int CMD_B_STATE = (short)((cinematicData2[frameData + 1] & 0xFF)<<8 | cinematicData2[frameData + 0] & 0xFF);
					frameData += 2;

					sendEntityCommand(shortA, shortB, CMD_A_STATE, CMD_B_STATE);
					break;
				case 37: // 0x25 - Process Entity at Key - Command 1
					//Read CMD
					shortA = (short)((cinematicData2[frameData + 1] & 0xFF)<<8 | cinematicData2[frameData + 0] & 0xFF);
					frameData += 2;

					runCommand(shortA, -1, -1, -1, -1);
					break;
				case 38: // 0x26 - Process Entity at Key - Command 2
					//Read CMD
					shortA = (short)((cinematicData2[frameData + 1] & 0xFF)<<8 | cinematicData2[frameData + 0] & 0xFF);
					frameData += 2;

					//Read STATE
					shortB = (short)((cinematicData2[frameData + 1] & 0xFF)<<8 | cinematicData2[frameData + 0] & 0xFF);
					frameData += 2;

					runCommand(shortA, shortB, -1, -1, -1);
					break;
				case 39: // 0x27 - Process Entity at Key - Command 3
					//Read CMD
					shortA = (short)((cinematicData2[frameData + 1] & 0xFF)<<8 | cinematicData2[frameData + 0] & 0xFF);
					frameData += 2;

					//Read NPC STATE
					shortB = (short)((cinematicData2[frameData + 1] & 0xFF)<<8 | cinematicData2[frameData + 0] & 0xFF);
					frameData += 2;

					//Read NPC TYPE
					int npcType = (short)((cinematicData2[frameData + 1] & 0xFF)<<8 | cinematicData2[frameData + 0] & 0xFF);
					frameData += 2;

					runCommand(shortA, shortB, npcType, -1, -1);
					break;
				case 41: // 0x29 - Process Scripted Sprite at key - Set Position
					//Read X Position
					shortA = (short)((cinematicData2[frameData + 1] & 0xFF)<<8 | cinematicData2[frameData + 0] & 0xFF);
					frameData += 2;

					//Read Y Position
					shortB = (short)((cinematicData2[frameData + 1] & 0xFF)<<8 | cinematicData2[frameData + 0] & 0xFF);
					frameData += 2;

					sprites2[trackIndex].posX = shortA << 8;
					sprites2[trackIndex].posY = shortB << 8;
					break;
				case 42: // 0x2A - Process Scripted Sprite at Key - Set Anim
					//Read Anim ID
					objectAnimID = cinematicData2[frameData++] & 0xFF;
					sprites2[trackIndex].params.start(objectAnimID, -1);
					break;
				case 43: // 0x2B - Process Scripted Sprite at key - AddFlags
					//Read Flags
					objectFlags = (cinematicData2[frameData + 3] & 0xFF) << 24 | (cinematicData2[frameData + 2] & 0xFF) << 16 | (cinematicData2[frameData + 1] & 0xFF) << 8 | cinematicData2[frameData + 0] & 0xFF;
					frameData +=4;
					
					// For sprites, bit 0x800000 only toggles layerFlag. When it is present, the
					// other bits in this word are not applied to flags.
					if((objectFlags & 0x800000) != 0) {
						sprites2[trackIndex].layerFlag = true;
					}else {
						sprites2[trackIndex].flags |= objectFlags;
					}
					break;
				case 44: // 0x2C - Process Scripted Sprite at key - RemoveFlags
					//Read Flags
					objectFlags = (cinematicData2[frameData + 3] & 0xFF) << 24 | (cinematicData2[frameData + 2] & 0xFF) << 16 | (cinematicData2[frameData + 1] & 0xFF) << 8 | cinematicData2[frameData + 0] & 0xFF;
					frameData +=4;

					if((objectFlags & 0x800000) != 0) {
						sprites2[trackIndex].layerFlag = false;
					}else {
						sprites2[trackIndex].flags &= ~objectFlags;
					}
					break;
				case 50: // 0x32 - Process Track - Play Token
					//Read MMAP
					shortA = (short)((cinematicData2[frameData + 1] & 0xFF)<<8 | cinematicData2[frameData + 0] & 0xFF);
					frameData += 2;

					//Read VALUE_A
					int VALUE_A = (short)((cinematicData2[frameData + 1] & 0xFF)<<8 | cinematicData2[frameData + 0] & 0xFF);
					frameData += 2;
					
					new StringBuffer().append("START CINEMATIC CCMD CALL  ").append(shortA).append("   ").append(VALUE_A);
					
					new StringBuffer().append("Starting ").append(VALUE_A);
					runCommand(100, shortA, VALUE_A, -1, -1);
					break;
				case 51: // 0x33 - Process Entity at Key - Command 1
					//Read MMAP
					shortA = (short)((cinematicData2[frameData + 1] & 0xFF)<<8 | cinematicData2[frameData + 0] & 0xFF);
					frameData += 2;

					//Read VALUE_A
					VALUE_A = (short)((cinematicData2[frameData + 1] & 0xFF)<<8 | cinematicData2[frameData + 0] & 0xFF);
					frameData += 2;

					runCommand(104, shortA, VALUE_A, -1, -1);
					break;
				case 52: // 0x34 - Process Entity at Key - Command 1
					//Read MMAP
					shortA = (short)((cinematicData2[frameData + 1] & 0xFF)<<8 | cinematicData2[frameData + 0] & 0xFF);
					frameData += 2;

					//Read VALUE_A
					VALUE_A = (short)((cinematicData2[frameData + 1] & 0xFF)<<8 | cinematicData2[frameData + 0] & 0xFF);
					frameData += 2;

					runCommand(105, shortA, VALUE_A, -1, -1);
					break;
				case 53: // 0x35 - Process Entity at Key - Command 1
					//Read MMAP
					shortA = (short)((cinematicData2[frameData + 1] & 0xFF)<<8 | cinematicData2[frameData + 0] & 0xFF);
					frameData += 2;

					runCommand(103, shortA, -1, -1, -1);
					break;
				case 54: // 0x36 - Process Entity at Key - Command 1
					//Read MMAP
					shortA = (short)((cinematicData2[frameData + 1] & 0xFF)<<8 | cinematicData2[frameData + 0] & 0xFF);
					frameData += 2;

					runCommand(106, shortA, -1, -1, -1);
					break;
				case 55: // 0x37 - Process Entity at Key - Command 1
					//Read MMAP
					shortA = (short)((cinematicData2[frameData + 1] & 0xFF)<<8 | cinematicData2[frameData + 0] & 0xFF);
					frameData += 2;

					VALUE_A = (short)((cinematicData2[frameData + 1] & 0xFF)<<8 | cinematicData2[frameData + 0] & 0xFF);
					frameData += 2;

					shortB = (short)((cinematicData2[frameData + 1] & 0xFF)<<8 | cinematicData2[frameData + 0] & 0xFF);
					frameData += 2;

					int locationID = (short)((cinematicData2[frameData + 1] & 0xFF)<<8 | cinematicData2[frameData + 0] & 0xFF);
					frameData += 2;

					int locationValue = (short)((cinematicData2[frameData + 1] & 0xFF)<<8 | cinematicData2[frameData + 0] & 0xFF);
					frameData += 2;

					// Three commands run in this order from one record: 104 and 105 with two
					// arguments each, then 106 with one.
					runCommand(104, shortA, VALUE_A, -1, -1);
					runCommand(105, locationID, locationValue, -1, -1);
					runCommand(106, shortB, -1, -1, -1);
					break;
				case 56: // 0x38 - Process Entity at Key - Command 1
					//Read MMAP
					shortA = (short)((cinematicData2[frameData + 1] & 0xFF)<<8 | cinematicData2[frameData + 0] & 0xFF);
					frameData += 2;

					//Read VALUE_A
					VALUE_A = (short)((cinematicData2[frameData + 1] & 0xFF)<<8 | cinematicData2[frameData + 0] & 0xFF);
					frameData += 2;

					runCommand(107, shortA, VALUE_A, -1, -1);
					break;
				case 57: // 0x39 - Process Entity at Key - runs only when conditionFlag is set
					//Read NPC TYPE
					locationID = (short)((cinematicData2[frameData + 1] & 0xFF)<<8 | cinematicData2[frameData + 0] & 0xFF);
					frameData += 2;

					//Read CMD_A
					shortA = (short)((cinematicData2[frameData + 1] & 0xFF)<<8 | cinematicData2[frameData + 0] & 0xFF);
					frameData += 2;

					//Read STATE_A
					VALUE_A = (short)((cinematicData2[frameData + 1] & 0xFF)<<8 | cinematicData2[frameData + 0] & 0xFF);
					frameData += 2;

					//STATE_B
					shortB = (short)((cinematicData2[frameData + 1] & 0xFF)<<8 | cinematicData2[frameData + 0] & 0xFF);
					frameData += 2;

					// All four arguments are read before the test, so the stream stays aligned
					// whether or not the command runs.
					if(conditionFlag) {
						runCommand(locationID, shortA, VALUE_A, shortB, -1);
					}
					break;
				case 58: // 0x3A - Process Entity at Key
					//Read CMD
					shortA = (short)((cinematicData2[frameData + 1] & 0xFF)<<8 | cinematicData2[frameData + 0] & 0xFF);
					frameData += 2;

					//Read STATE_A
					VALUE_A = (short)((cinematicData2[frameData + 1] & 0xFF)<<8 | cinematicData2[frameData + 0] & 0xFF);
					frameData += 2;

					runCommand(109, shortA, VALUE_A, -1, -1);
					break;
				case 59: // 0x3B - Process Entity at Key - runs only when conditionFlag is clear
					//Read NPC TYPE
					locationID = (short)((cinematicData2[frameData + 1] & 0xFF)<<8 | cinematicData2[frameData + 0] & 0xFF);
					frameData += 2;

					//Read CMD_A
					shortA = (short)((cinematicData2[frameData + 1] & 0xFF)<<8 | cinematicData2[frameData + 0] & 0xFF);
					frameData += 2;

					//Read STATE_A
					VALUE_A = (short)((cinematicData2[frameData + 1] & 0xFF)<<8 | cinematicData2[frameData + 0] & 0xFF);
					frameData += 2;

					//Read CMD_B
					shortB = (short)((cinematicData2[frameData + 1] & 0xFF)<<8 | cinematicData2[frameData + 0] & 0xFF);
					frameData += 2;

					// As in case 57, the arguments are consumed before the condition so the next
					// opcode is read from the right offset.
					if(!conditionFlag) {
						runCommand(110, locationID, shortA, VALUE_A, shortB);
					}
					break;
				case 60: // 0x3C - Process Entity at Key
					//Read CMD_A
					shortA = (short)((cinematicData2[frameData + 1] & 0xFF)<<8 | cinematicData2[frameData + 0] & 0xFF);
					frameData += 2;

					//Read STATE_A
					VALUE_A = (short)((cinematicData2[frameData + 1] & 0xFF)<<8 | cinematicData2[frameData + 0] & 0xFF);
					frameData += 2;

					shortB = (short)((cinematicData2[frameData + 1] & 0xFF)<<8 | cinematicData2[frameData + 0] & 0xFF);
					frameData += 2;

					runCommand(111, shortA, VALUE_A, shortB, -1);
					break;
				case 61: // 0x3D - Process Entity at Key
					//Read NPC TYPE
					locationID = (short)((cinematicData2[frameData + 1] & 0xFF)<<8 | cinematicData2[frameData + 0] & 0xFF);
					frameData += 2;

					//Read CMD_A
					shortA = (short)((cinematicData2[frameData + 1] & 0xFF)<<8 | cinematicData2[frameData + 0] & 0xFF);
					frameData += 2;

					VALUE_A = (short)((cinematicData2[frameData + 1] & 0xFF)<<8 | cinematicData2[frameData + 0] & 0xFF);
					frameData += 2;

					runCommand(112, locationID, shortA, VALUE_A, -1);
					break;
				case 62: // 0x3E - Process Entity at Key
					//Read NPC TYPE
					locationID = (short)((cinematicData2[frameData + 1] & 0xFF)<<8 | cinematicData2[frameData + 0] & 0xFF);
					frameData += 2;

					runCommand(113, locationID, -1, -1, -1);
					break;
				case 63: // 0x3F - Process Entity at Key
					//Read NPC TYPE
					locationID = (short)((cinematicData2[frameData + 1] & 0xFF)<<8 | cinematicData2[frameData + 0] & 0xFF);
					frameData += 2;

					shortA = (short)((cinematicData2[frameData + 1] & 0xFF)<<8 | cinematicData2[frameData + 0] & 0xFF);
					frameData += 2;

					//Read VALUE_A
					VALUE_A = (short)((cinematicData2[frameData + 1] & 0xFF)<<8 | cinematicData2[frameData + 0] & 0xFF);
					frameData += 2;

					//Read VALUE_B
					shortB = (short)((cinematicData2[frameData + 1] & 0xFF)<<8 | cinematicData2[frameData + 0] & 0xFF);
					frameData += 2;

					runCommand(locationID, shortA, VALUE_A, shortB, -1);
					break;
				case 64: // 0x40 - Process Entity at Key
					//Read VALUE_A
					locationID = (short)((cinematicData2[frameData + 1] & 0xFF)<<8 | cinematicData2[frameData + 0] & 0xFF);
					frameData += 2;

					runCommand(116, locationID, -1, -1, -1);
					break;
				case 65: // 0x41 - Process Entity at Key
					//Read CMD_A
					shortA = (short)((cinematicData2[frameData + 1] & 0xFF)<<8 | cinematicData2[frameData + 0] & 0xFF);
					frameData += 2;

					//Read CMD_B
					VALUE_A = (short)((cinematicData2[frameData + 1] & 0xFF)<<8 | cinematicData2[frameData + 0] & 0xFF);
					frameData += 2;

					//Read STATE_A
					shortB = (short)((cinematicData2[frameData + 1] & 0xFF)<<8 | cinematicData2[frameData + 0] & 0xFF);
					frameData += 2;

					runCommand(118, shortA, VALUE_A, shortB, -1);
					break;
				case 66: // 0x42 - Process Entity at Key
					//Read CMD_A
					shortA = (short)((cinematicData2[frameData + 1] & 0xFF)<<8 | cinematicData2[frameData + 0] & 0xFF);
					frameData += 2;

					//Read CMD_B
					VALUE_A = (short)((cinematicData2[frameData + 1] & 0xFF)<<8 | cinematicData2[frameData + 0] & 0xFF);
					frameData += 2;

					shortB = (short)((cinematicData2[frameData + 1] & 0xFF)<<8 | cinematicData2[frameData + 0] & 0xFF);
					frameData += 2;

					runCommand(119, shortA, VALUE_A, shortB, -1);
					break;
				case 67: // 0x43 - Process Entity at Key
					//Read NPC TYPE
					locationID = (short)((cinematicData2[frameData + 1] & 0xFF)<<8 | cinematicData2[frameData + 0] & 0xFF);
					frameData += 2;

					//Read CMD_A
					shortA = (short)((cinematicData2[frameData + 1] & 0xFF)<<8 | cinematicData2[frameData + 0] & 0xFF);
					frameData += 2;

					runCommand(121, locationID, shortA, -1, -1);
					break;
				case 68: // 0x44 - Process Entity at Key
					//Read NPC TYPE
					locationID = (short)((cinematicData2[frameData + 1] & 0xFF)<<8 | cinematicData2[frameData + 0] & 0xFF);
					frameData += 2;

					//Read CMD_A
					shortA = (short)((cinematicData2[frameData + 1] & 0xFF)<<8 | cinematicData2[frameData + 0] & 0xFF);
					frameData += 2;

					VALUE_A = (short)((cinematicData2[frameData + 1] & 0xFF)<<8 | cinematicData2[frameData + 0] & 0xFF);
					frameData += 2;

					runCommand(122, locationID, shortA, VALUE_A, -1);
					break;
				case 69: // 0x45 - Process Entity at Key
					//Read NPC TYPE
					locationID = (short)((cinematicData2[frameData + 1] & 0xFF)<<8 | cinematicData2[frameData + 0] & 0xFF);
					frameData += 2;

					runCommand(123, locationID, -1, -1, -1);
					break;
				case 70: // 0x46 - Process Entity at Key
					//Read NPC TYPE
					locationID = (short) ((cinematicData2[frameData + 1] & 0xFF) << 8 | cinematicData2[frameData + 0] & 0xFF);
					frameData += 2;

					runCommand(124, locationID, -1, -1, -1);
					break;
				case 71: // 0x47 - Process Entity at Key
					//Read NPC TYPE
					locationID = (short) ((cinematicData2[frameData + 1] & 0xFF) << 8 | cinematicData2[frameData + 0] & 0xFF);
					frameData += 2;

					runCommand(129, locationID, -1, -1, -1);
					break;
				case 72: // 0x48 - Process Entity at key
					//Read NPC TYPE
					locationID = (short) ((cinematicData2[frameData + 1] & 0xFF) << 8 | cinematicData2[frameData + 0] & 0xFF);
					frameData += 2;

					//Read ACTION TYPE
					VALUE_A = (short) ((cinematicData2[frameData + 1] & 0xFF) << 8 | cinematicData2[frameData + 0] & 0xFF);
					frameData += 2;

					shortB = (short) ((cinematicData2[frameData + 1] & 0xFF) << 8 | cinematicData2[frameData + 0] & 0xFF);
					frameData += 2;

					runCommand(134, locationID, VALUE_A, shortB, -1);
					break;
				case 73: // 0x49 - Process Entity at Key
					//Read NPC TYPE
					locationID = (short) ((cinematicData2[frameData + 1] & 0xFF) << 8 | cinematicData2[frameData + 0] & 0xFF);
					frameData += 2;

					runCommand(135, locationID, -1, -1, -1);
					break;
				case 74: // 0x4A - Process Entity at key
					//Read NPC TYPE
					locationID = (short) ((cinematicData2[frameData + 1] & 0xFF) << 8 | cinematicData2[frameData + 0] & 0xFF);
					frameData += 2;

					//Read SUB CMD
					VALUE_A = (short) ((cinematicData2[frameData + 1] & 0xFF) << 8 | cinematicData2[frameData + 0] & 0xFF);
					frameData += 2;

					runCommand(136, locationID, VALUE_A, -1, -1);
					break;
				// Unknown opcodes consume no argument bytes, so a record may only hold opcodes
				// handled above, or the rest of it is misread.
				default:
					break;
				}
			}

			// Deltas are cleared at every key, so a track whose next record does not start with a
			// move opcode stays still until that key. They are computed after this key's actions
			// ran, so a Set Position here becomes the starting point of the next glide.
			deltaX[trackIndex] = 0;
			deltaY[trackIndex] = 0;
			// actionQueueB keeps the start of the record just executed, while actionQueueC moves
			// to the next record or to -1.
			actionQueueB[trackIndex] = actionQueueC[trackIndex];

			// A record that ends at or past trackEnds is the last one. The track is marked
			// finished, and the next call returns true without touching anything.
			if (frameData >= trackEnds[trackIndex]) {
				actionQueueC[trackIndex] = -1;
			}else {
				actionQueueC[trackIndex] = frameData;

				int actionKey = actionQueueA[trackIndex];

				int curPosX = 0;
				int curPosY = 0;

				// The next record begins here with its own 16-bit key frame, then a count byte at
				// +2 and its first opcode at +3. Only that first action is inspected to plan the
				// motion toward it.
				short nextActionKeyShort = (short) ((cinematicData2[frameData + 1] & 0xFF) << 8 | cinematicData2[frameData + 0] & 0xFF);

				switch (trackTypes[trackIndex]) {
				//Camera
				case 1:
					if (cinematicData2[frameData + 3] == 11) {
						//Set Camera Position
						curPosX = (short)((cinematicData2[frameData + 4 + 1] & 0xFF)<<8 | cinematicData2[frameData + 4] & 0xFF);
						curPosY = (short)((cinematicData2[frameData + 6 + 1] & 0xFF)<<8 | cinematicData2[frameData + 6] & 0xFF);

						// The camera interpolates from the scroll read back from TileAnimator, the
						// same value camera.posX was last synced to.
						int dtX = curPosX - TileAnimator.tileAnims[1][12];
						int dtY = nextActionKeyShort - actionKey;

						// Step per frame = distance / frames to the next key. For example, a
						// scroll of 100, a target of 200 and the next key 20 frames away give 5
						// pixels per frame. The animate branch adds that step to camera.posX in
						// its <<8 units. The next key must be later than actionQueueA, or the
						// divisor is zero or negative.
						deltaX[trackIndex] = GameUtil.fixedDiv(dtX<<8, dtY<<8);

						dtX = curPosY - TileAnimator.getScrollY(1);
						dtY = nextActionKeyShort - actionKey;

						deltaY[trackIndex] = GameUtil.fixedDiv(dtX<<8, dtY<<8);
					}else if (cinematicData2[frameData + 3] == 12) {
						//Center Camera On Point
						curPosX = (short)((cinematicData2[frameData + 4 + 1] & 0xFF)<<8 | cinematicData2[frameData + 4] & 0xFF) - screenWidth2/2;
						curPosY = (short)((cinematicData2[frameData + 6 + 1] & 0xFF)<<8 | cinematicData2[frameData + 6] & 0xFF) - screenHeight2/2;

						int dtX = curPosX - TileAnimator.tileAnims[1][12];
						int dtY = nextActionKeyShort - actionKey;

						deltaX[trackIndex] = GameUtil.fixedDiv(dtX<<8, dtY<<8);

						dtX = curPosY - TileAnimator.getScrollY(1);
						dtY = nextActionKeyShort - actionKey;

						deltaY[trackIndex] = GameUtil.fixedDiv(dtX<<8, dtY<<8);
					}
					break;
				case 2:
					//Scripted Object
					if (cinematicData2[frameData + 3] == 21) {
						//Move Actor to Position at key frame
						curPosX = (short)((cinematicData2[frameData + 4 + 1] & 0xFF)<<8 | cinematicData2[frameData + 4] & 0xFF);
						curPosY = (short)((cinematicData2[frameData + 6 + 1] & 0xFF)<<8 | cinematicData2[frameData + 6] & 0xFF);

						// Objects interpolate from their own position, which is already shifted by
						// 8, so only the frame count is shifted before the division.
						int dX = GameUtil.fixedSub(curPosX<<8, objects[trackIndex].posX);
						int dY = nextActionKeyShort - actionKey;

						deltaX[trackIndex] = GameUtil.fixedDiv(dX, dY<<8);

						dX = GameUtil.fixedSub(curPosY<<8, objects[trackIndex].posY);
						dY = nextActionKeyShort - actionKey;

						deltaY[trackIndex] = GameUtil.fixedDiv(dX, dY<<8);
					}
					break;
				case 3:
					//Scripted Sprite
					if (cinematicData2[frameData + 3] == 41) {
						//Move Actor to Position at key frame
						curPosX = (short)((cinematicData2[frameData + 4 + 1] & 0xFF)<<8 | cinematicData2[frameData + 4] & 0xFF);
						curPosY = (short)((cinematicData2[frameData + 6 + 1] & 0xFF)<<8 | cinematicData2[frameData + 6] & 0xFF);

						int dX = GameUtil.fixedSub(curPosX<<8, sprites2[trackIndex].posX);
						int dY = nextActionKeyShort - actionKey;

						deltaX[trackIndex] = GameUtil.fixedDiv(dX, dY<<8);

						dX = GameUtil.fixedSub(curPosY<<8, sprites2[trackIndex].posY);
						dY = nextActionKeyShort - actionKey;

						deltaY[trackIndex] = GameUtil.fixedDiv(dX, dY<<8);
					}
					break;
				default:
					break;
				}
			}
		}else {
			//Animate
			if((trackFlags[trackIndex]&1) != 0) {
				switch (trackTypes[trackIndex]) {
				case 1:
					//Animate Camera
					camera.posX = (TileAnimator.tileAnims[1][12]<<8) + deltaX[trackIndex];
					camera.posY = (TileAnimator.getScrollY(1)<<8) + deltaY[trackIndex];

					TileAnimator.setOffset(1, GameUtil.fromFixed(camera.posX), GameUtil.fromFixed(camera.posY));

					// Re-read after setOffset so camera.posX holds exactly what the layer scroll
					// now is. Only whole pixels carry over to the next frame, since the low 8 bits
					// are zero again.
					camera.posX = TileAnimator.tileAnims[1][12] << 8;
					camera.posY = TileAnimator.getScrollY(1) << 8;

					Sprite.onCameraMoved();

					cameraMoved = true;
					break;
				case 2:
					//Animate Actor
					objects[trackIndex].posX += deltaX[trackIndex];
					objects[trackIndex].posY += deltaY[trackIndex];

					objects[trackIndex].updatePosition();
					break;
				case 3:
					sprites2[trackIndex].posX += deltaX[trackIndex];
					sprites2[trackIndex].posY += deltaY[trackIndex];
					break;
				default:
					break;
				}
			}
		}

		return false;
	}

}
