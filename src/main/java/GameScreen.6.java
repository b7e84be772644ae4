public final class GameScreen extends GameUtil implements GameLayout, ScreenSize, Metrics {
    private static boolean screenFlag;
    private static int[] screenValues = new int[11];
    private static int[] screenTable;
    /**Number of cinematics*/
    private static int cinematicsDescSize;
    /**Identifies cinema tracks data*/
    static short[]  cinematicsDescId;
    /**The cinema descriptions have specific number of tracks for every cinema, so this array stores how many tracks a specific cinema has.*/
    static byte[] cinematicsDescCountTrack;
    /**Number of tracks over all cinematics*/
    private static int totalTracks;
    /**Start position of every track in the data, plus one more entry holding the end of the last track*/
    static short[]  cinematicsTrackPos;
    static byte[] CINEMATICS_DATA;
    private static boolean[] cinematicsTrackEnable;
    private static int[] tracksCurrInsFrame;
    private static byte[] cinematicsTrackType;
    private static byte[] cinematicsTrackloop;
    private static int[] trackTimeBetweenInstruction;
    private static int[] trackCurrPos;
    private static int[] trackEndPos;
    private static int[] trackInitCinePosX;
    private static int[] trackInitCinePosY;
    private static Sprite[] entityTarget;
    private static Sprite[] cinemScriptMoveObject;

    private static int currTotalTracks;
    private static int cinematicFistTrack;

    private static boolean cinematicClean;
    private static Sprite cinemSkipTrigger;
    public static int gameState;
    private static int cinematicPlayCounter;
    public static Sprite player;

    private static void loadCinematicsData(byte[] data) {
        totalTracks = 0;
        short pos = 1;
        // The first byte is the cinematic count, read unsigned, so 0 to 255. A count of 0 leaves
        // every per-track array empty, but the track position array still gets its one end entry.
        cinematicsDescId = new short[cinematicsDescSize = data[0] & 0xff];
        cinematicsDescCountTrack = new byte[cinematicsDescSize];
        new StringBuffer().append("_nCinematicsCount=").append(cinematicsDescSize);

        /**Stores the cinema id, and the number of tracks each cinematic has*/
        for(int i = 0; i< cinematicsDescId.length; i++){
            // Ids are stored low byte first. For example, the bytes 0x34, 0x12 give the id 0x1234.
            cinematicsDescId[i] = (short)(((data[pos+1] & 0xff) << 8) | (data[pos] & 0xff));
            pos+=2;
            cinematicsDescCountTrack[i] = data[pos++];
            totalTracks+= cinematicsDescCountTrack[i];
        }

        new StringBuffer().append("total tracks: ").append(totalTracks);

        /**Used for getting next track pos*/
        cinematicsTrackPos = new short[totalTracks + 1];
        // All per-track arrays are indexed by a global track id. A cinematic's tracks are a
        // contiguous run that starts at the sum of the track counts of the cinematics before it.
        cinematicsTrackEnable = new boolean[totalTracks];
        tracksCurrInsFrame = new int[totalTracks];
        cinematicsTrackType = new byte[totalTracks];
        cinematicsTrackloop = new byte[totalTracks];
        trackTimeBetweenInstruction = new int[totalTracks];
        trackCurrPos = new int[totalTracks];
        trackEndPos = new int[totalTracks];
        trackInitCinePosX = new int[totalTracks];
        trackInitCinePosY = new int[totalTracks];
        entityTarget = new Sprite[totalTracks];
        cinemScriptMoveObject = new Sprite[totalTracks];
        CINEMATICS_DATA = data;

        int trackId =0;
        /**For every loaded cinematic and for every track in a cinematic, get the track data*/
        for(int c=0; c< cinematicsDescId.length; c++){
            for(int t=0; t< cinematicsDescCountTrack[c]; t++) {
                byte currType;
                // Each track starts with a type byte and a loop byte. Types 2 and 3 follow these
                // with a two-byte target id. Then come a two-byte low-first entry count and the
                // entries themselves.
                cinematicsTrackPos[trackId] = pos;
                cinematicsTrackType[trackId] = currType = data[pos];
                cinematicsTrackloop[trackId] = data[pos+1];
                pos += 2; //Increment by 2 for track type and loop

                if (currType == 2 || currType == 3) pos+=2; //Two more bytes holding the target id
                // The entry count is read but not kept. The loop below only walks past the entries
                // so that pos lands on the next track.
                short entries = (short)(((data[pos + 1] & 0xff) << 8) | ((data[pos] & 0xff)));
                pos += 2;
                for(int entry = 0; entry < entries; entry++){
                    pos += 2; //Two bytes before the operation count
                    byte opCount = data[pos++];
                    //Skip the arguments of every operation
                    for(int o = 0; o< opCount; o++){
                        // Each operation is an opcode byte followed by a fixed number of argument
                        // bytes that depends on the opcode. For example, opcode 13 takes 1 + 5 = 6
                        // bytes. An opcode without a case here is treated as having no arguments.
                        // A wrong size for any opcode shifts the start of every later track.
                        switch(data[pos++]){
                            case 11:
                                pos+=4;
                                break;
                            case 12:
                                pos+=4;
                                break;
                            case 13:
                                pos+=5;
                                break;
                            case 21:
                                pos+=4;
                                break;
                            case 22:
                                pos++;
                                break;
                            case 23:
                                pos+=4;
                                break;
                            case 24:
                                pos+=4;
                                break;
                            case 31:
                                pos+=4;
                                break;
                            case 32:
                                pos+=2;
                                break;
                            case 34:
                                pos+=4;
                                break;
                            case 35:
                                pos+=6;
                                break;
                            case 36:
                                pos+=8;
                                break;
                            case 37:
                                pos+=2;
                                break;
                            case 38:
                                pos+=4;
                                break;
                            case 39:
                                pos+=6;
                                break;
                            case 41:
                                pos+=4;
                                break;
                            case 42:
                                pos++;
                                break;
                            case 43:
                                pos+=4;
                                break;
                            case 44:
                                pos+=4;
                                break;
                            case 50:
                                pos+=4;
                                break;
                            case 51:
                                pos+=4;
                                break;
                            case 52:
                                pos+=4;
                                break;
                            case 53:
                                pos+=2;
                                break;
                            case 54:
                                pos+=2;
                                break;
                            case 55:
                                pos+=10;
                                break;
                            case 56:
                                pos+=4;
                                break;
                            case 57:
                                pos+=8;
                                break;
                            case 58:
                                pos+=4;
                                break;
                            case 59:
                                pos+=8;
                                break;
                            case 60:
                                pos+=6;
                                break;
                            case 61:
                                pos+=6;
                                break;
                            case 62:
                                pos+=2;
                                break;
                            case 63:
                                pos+=8;
                                break;
                            case 64:
                                pos+=2;
                                break;
                            case 65:
                                pos+=6;
                                break;
                            case 66:
                                pos+=6;
                                break;
                            case 67:
                                pos += 4;
                                break;
                            case 68:
                                pos += 6;
                                break;
                            case 69:
                                pos += 2;
                                break;
                            case 70:
                                pos += 2;
                                break;
                            case 71:
                                pos += 2;
                                break;
                            case 72:
                                pos += 6;
                                break;
                            case 73:
                                pos += 2;
                                break;
                            case 74:
                                pos += 4;
                                break;
                            default:
                                break;
                        }
                    }
                }//end for entry
                trackId++;
            } //end for cinema track
        }
        // This closing entry lets startTrack read trackId + 1 as the end of any track, including
        // the last one.
        cinematicsTrackPos[totalTracks] = pos;
    }

    /** Set all track data to default values */
    private static void startTrack(int trackId, boolean loop) {
        new StringBuffer().append("Starting track ").append(trackId);

        // Stopping first releases any sprite the track held from an earlier run before the track
        // claims its target again.
        stopTrack(trackId);

        cinematicsTrackEnable[trackId] = true;
        tracksCurrInsFrame[trackId] = -1;
        trackTimeBetweenInstruction[trackId] = -1;
        // A track ends where the next track's data begins.
        trackEndPos[trackId] = cinematicsTrackPos[trackId+1];
        trackInitCinePosX[trackId] = 0;
        trackInitCinePosY[trackId] = 0;
        int position = cinematicsTrackPos[trackId];
        // Skips the type and loop bytes. For type 2, the target id follows.
        position+=2; //track type and loop

        switch (cinematicsTrackType[trackId]) {
            case 2:
                short id = (short)(((CINEMATICS_DATA[position + 1] & 0xff) << 8) | (CINEMATICS_DATA[position] & 0xff));
                position+=2;
                Sprite sprite = Sprite.findById(id);
                new StringBuffer().append("Getting actor = ").append(id);
                if (sprite != null){
                    entityTarget[trackId] = sprite;
                    // Action 22 is queued only for a sprite in one of these states. stopTrack
                    // later queues action 23 on the same sprite.
                    if (sprite.state == 3 || sprite.state == 1 || sprite.state == 6 || sprite.state == 5
                            || sprite.state == 2 || Sprite.isLockableState(sprite.state)) {
                        sprite.queueAction(22, -1);
                    }
                }
                break;
            default:
                break;
        }

        // Skips the entry count, so the current position points at the first entry.
        position+=2;
        trackCurrPos[trackId] = position;
        if(loop){
            // Only bit 2 of the loop byte is changed. The other bits keep the value loaded from
            // the data.
            cinematicsTrackloop[trackId] |= 2;
            return;
        }
        cinematicsTrackloop[trackId] &= ~2;
    }

    /** Stop track and release its sprites
     * @param trackId  */
    private static void stopTrack(int trackId) {
        cinematicsTrackEnable[trackId] = false;

        Sprite sprite = entityTarget[trackId];
        // Action 23 is skipped only for a sprite in state 6 whose flags[29] is 1. The reference is
        // cleared either way.
        if(sprite != null && (sprite.state != 6 || sprite.flags[29] != 1)){
            sprite.queueAction(23, -1);
        }
        entityTarget[trackId] = null;
        cinemScriptMoveObject[trackId] = null;
    }

    /** mode 0 stops the tracks, 1 disables them, 2 enables them */
    private static boolean stopCinematicTracks(int cinematicId, int mode) {
        for(int i=0; i< cinematicsDescSize; i++){
            if(cinematicsDescId[i] == cinematicId){
                int n=0;
                for(int p=0; p< i; p++) n+= cinematicsDescCountTrack[p];
                // These two fields are overwritten as a side effect, and finishCinematic later
                // stops exactly this range. An unknown mode changes no track but still returns
                // true.
                cinematicFistTrack = n;
                currTotalTracks = cinematicsDescCountTrack[i];

                for(int id=0; id<currTotalTracks; id++){
                    switch (mode) {
                        case 0:
                            stopTrack(cinematicFistTrack + id);
                            break;
                        case 1:
                            cinematicsTrackEnable[cinematicFistTrack + id] = false;
                            break;
                        case 2:
                            cinematicsTrackEnable[cinematicFistTrack + id] = true;
                            break;
                        default:
                            break;
                    }
                }

                new StringBuffer().append("Stop Cinematic Track ").append(i);
                return true;
            }
        }
        // Returned when no cinematic has this id.
        return false;
    }

    private static boolean clearLoopFlag(int cinematicId) {
        for(int i=0; i< cinematicsDescSize; i++){
            if(cinematicsDescId[i] == cinematicId) {
                int n=0;
                for(int p=0; p< i; p++) n += cinematicsDescCountTrack[p];
                for(int t=0; t< cinematicsDescCountTrack[i]; t++)
                    cinematicsTrackloop[n+t] &=~2;
                return true;
            }
        }
        return false;
    }

    private static boolean startCinematicId(int recordID, boolean clean) {
        cinematicClean = clean;
        // The message call happens before the id lookup, so it runs even when the id is not found.
        if(clean){
            setMessage(-2, 5, false);
        }
        for(int i=0; i< cinematicsDescId.length; i++){
            if(cinematicsDescId[i] != recordID)continue;

            new StringBuffer().append("StartCinematicID    CINE ID STORAGE   ").append(recordID);
            CINEMATICS_startFromIndex(i);
            return true;
        }
        new StringBuffer().append("Fail to Start Cinematic  : ").append(recordID);
        return false;
    }

    private static void CINEMATICS_startFromIndex(int cinematicIndex) {
        // Walks the sprite list that starts at Sprite.sprites[1] and resets each sprite's bubble
        // scale and elapsed time.
        Sprite p = Sprite.sprites[1];
        while(p != null) {
            p.bubbleScale = -1;
            p.elapsedTime = 0;
            p= p.next;
        }

        setMode(2);
        cinematicPlayCounter++;
        new StringBuffer().append("Set Game State to Cinematic ").append(cinematicPlayCounter);
        cinemSkipTrigger = null;

        // The frame is reset only when the player has an animation.
        if(player != null) {
            player.ready = true;
            if(player.animation != null) {
                player.setFrame(0);
                player.checkLocked();
            }
        }

        int n=0, i;
        for(i=0; i< cinematicIndex; i++) n+= cinematicsDescCountTrack[i];

        // finishCinematic relies on these fields to know which tracks to stop.
        cinematicFistTrack = n;
        currTotalTracks = cinematicsDescCountTrack[cinematicIndex];
        for(i =0; i< currTotalTracks; i++){
            // Tracks started from here never loop.
            startTrack(cinematicFistTrack + i, false);
        }
    }

    /** Starts every track of the cinematic with the given id
     * @param cinematicId Id
     * @param loop whether the tracks loop */
    private static void playCinematicID(int cinematicId, boolean loop) {
        new StringBuffer().append("_nCinematicsCount = ").append(cinematicsDescSize);
        for(int i=0; i< cinematicsDescSize; i++){
            // An unknown id starts nothing and reports nothing to the caller.
            if(cinematicsDescId[i] != cinematicId)continue;

            new StringBuffer().append("StartBackGroundCinematicID ").append(cinematicId);
            // Unlike startCinematicId, this path leaves the mode and the current-cinematic range
            // unchanged, so finishCinematic does not stop these tracks.
            startCinematicTracks(i, loop);
            return;
        }
    }

    private static void startCinematicTracks(int cinemIndex, boolean loop) {
        int n = 0;
        for(int i=0; i< cinemIndex; i++){
            n+= cinematicsDescCountTrack[i];
        }
        new StringBuffer().append("Num of tracks in : ").append(cinemIndex).append(" = ").append(cinematicsDescCountTrack[cinemIndex]);

        //Start all the tracks inside the cinema with this index
        for(int i =0; i< cinematicsDescCountTrack[cinemIndex]; i++){
            startTrack(i+n, loop);
        }
    }

    private static void finishCinematic() {
        // player is used without a null check, so it must be set before this call.
        player.queueAction(23, -1);
        // Stops only the range recorded by the last cinematic started with startCinematicId or
        // looked up with stopCinematicTracks.
        for(int i= 0; i< currTotalTracks; i++){
            stopTrack(cinematicFistTrack + i);
        }
        setMode(3);
    }
}
