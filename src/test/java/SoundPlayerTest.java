import static org.junit.Assert.*;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Clips of pack "/3" with their media types from "/0", as GameScreen.playSound plays them.
 */
public class SoundPlayerTest {
    @BeforeClass
    public static void device() {
        if (org.microemu.device.DeviceFactory.getDevice() == null) {
            org.microemu.app.Headless.main(new String[0]);
        }
    }

    @Test
    public void clipLoadsWithItsType() throws Exception {
        GameUtil.loadSoundTypes("/0");
        SoundPlayer.clips = new java.io.ByteArrayInputStream[37];
        SoundPlayer.clipTypes = new int[37];
        SoundPlayer.loadClip("/3", 0);
        SoundPlayer.loadClip("/3", 32);
        assertEquals(1, SoundPlayer.clipTypes[0]);
        assertEquals(0, SoundPlayer.clipTypes[32]);
        // a WAV clip (a headless host has no audio line for its player) and a MIDI clip that plays
        assertEquals('R', SoundPlayer.clips[32].read());
        SoundPlayer.clips[0].reset();
        Player player = Manager.createPlayer(SoundPlayer.clips[0], "audio/midi");
        assertNotNull(player);
        SoundPlayer.player = player;
        SoundPlayer.stop();
        assertNull(SoundPlayer.player);
    }
}
