import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The animation player on frame times, and a tile layer drawing generated tiles as flagged.
 */
public class TileAnimatorTest {
    @BeforeClass
    public static void device() {
        if (org.microemu.device.DeviceFactory.getDevice() == null) {
            org.microemu.app.Headless.main(new String[0]);
        }
    }

    @Test
    public void playsAnAnimationToItsEnd() {
        // player animations: 8 frames of 1 tick (66 ms each)
        TileAnimator player = new TileAnimator(AnimationSetTest.load("/9", 0), 0, 0);
        assertTrue(player.isFinished());
        player.start(5, 1);
        player.advance(65);
        assertEquals(0, player.frame);
        player.advance(1);
        assertEquals(1, player.frame);
        assertFalse(player.isFinished());
        player.advance(66 * 7);
        assertEquals(7, player.frame);
        assertTrue(player.isFinished());
        // a looping start runs on past the end and never finishes
        player.start(6, -1);
        player.advance(66 * 13);
        assertEquals(5, player.frame);
        assertFalse(player.isFinished());
    }

    @Test
    public void layerDrawsTilesMirroredAsFlagged() {
        // two cells of tile 3 (a triangle filled in its lower left, dark above); the second flagged mirrored
        AnimationSet tiles = AnimationSetTest.load("/7", 0);
        for (int mode = 0; mode < 2; mode++) {
            tiles.setTransformMode(mode);
            TileAnimator.init(22, 11, 11, 11);
            TileAnimator.loadLayer(1, new byte[] {2, 0, 1, 0}, new byte[] {3, 0, 3, 0}, new byte[] {0, 1}, tiles, false, 0, 0, 0);
            Image image = AnimationSetTest.blank();
            TileAnimator.paint(image.getGraphics(), 0, 0, 1);
            assertEquals(0x8C6A40, AnimationSetTest.pixel(image, 1, 9));
            assertEquals(0x463520, AnimationSetTest.pixel(image, 9, 1));
            assertEquals(0x8C6A40, AnimationSetTest.pixel(image, 20, 9));
            assertEquals(0x463520, AnimationSetTest.pixel(image, 12, 1));
            assertEquals(0, AnimationSetTest.pixel(image, 23, 5));
        }
    }
}
