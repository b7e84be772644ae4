/*
 * Keeps loaded sound clips and one active media Player in static fields shared by the game.
 * loadClip reads resource index from the named pack into the same slot of clips and clipTypes, and
 * stop releases the current Player.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Player;

public final class SoundPlayer implements GameLayout
{
    public static Player player;
    public static ByteArrayInputStream[] clips;
    public static int[] clipTypes;
    public static long lastPlayTime;
    public static int trackIndex;

    public static void loadClip(final String name, final int index) {
        try {
            GameUtil.openPack(name);
            SoundPlayer.clips[index] = new ByteArrayInputStream(GameUtil.readResource(index));
            SoundPlayer.clipTypes[index] = GameUtil.soundTypes[index];
            GameUtil.closePack();
        }
        catch (Exception ex) {}
    }

    public static void stop() {
        try {
            if (SoundPlayer.player != null) {
                SoundPlayer.player.stop();
                SoundPlayer.player.deallocate();
                SoundPlayer.player.close();
                // Clearing the field makes later calls do nothing until another player is
                // assigned.
                SoundPlayer.player = null;
            }
        }
        catch (Exception ex) {}
    }
}
