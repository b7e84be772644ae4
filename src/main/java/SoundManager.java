/*
 * Holds sound resources in static shared state: raw byte arrays read from resource packs, indexed
 * by sound number, and a single Player that can be stopped and released.
 */
import javax.microedition.media.Player;

public final class SoundManager implements GameConstants {

    public static int currentTrack;
    public static Player player;
    public static byte[][] soundData;

    public static void releaseSounds() {
        // Clears every slot from 0 to 36 except 11, which stays loaded, then requests garbage
        // collection so the freed arrays can be reclaimed.
        for (int i = 0; i < 37; i++) {
            if (i == 11) continue;
            soundData[i] = null;
        }
        System.gc();
    }

    public static void loadSound(String path, int index) {
        try {
            // indices 0, 1 and 4 are read as entry 0 of their own archive
            int entry;
            if (index == 4) {
                GameUtil.openPack("/4");
                entry = 0;
            } else if (index == 1) {
                GameUtil.openPack("/3");
                entry = 0;
            } else if (index == 0) {
                GameUtil.openPack("/5");
                entry = 0;
            } else {
                GameUtil.openPack(path);
                entry = index;
            }
            soundData[index] = GameUtil.readResource(entry);
            GameUtil.closePack();
        } catch (Exception e) {
            // A failed read leaves the slot null rather than holding old data.
            soundData[index] = null;
        }
    }

    public static void stopPlayer() {
        try {
            if (player != null) {
                player.stop();
                player.deallocate();
                player.close();
                player = null;
            }
        } catch (Exception e) {
            // The reference is cleared even when stopping or releasing throws, so later calls
            // never reuse that player.
            player = null;
        }
    }
}
