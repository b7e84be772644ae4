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
            tiles.setMode(mode);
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

    @Test
    public void bufferedTileLayerShowsAnEmptyColumnAsANewBufferDoes() {
        // 18 x 20 cells of tile 3 with the last column empty (255); the ring buffer holds 17 columns
        AnimationSet tiles = AnimationSetTest.load("/7", 0);
        byte[] cells = new byte[18 * 20];
        for (int i = 0; i < cells.length; i++) {
            cells[i] = (byte) (i % 18 == 17 ? 255 : 3);
        }
        int[] seen = new int[2];
        for (int reused = 0; reused < 2; reused++) {
            TileLayers.initLayers(0, 0, 0, 0);
            TileLayers.loadLayer(0, new byte[] {18, 0, 20, 0}, cells, null, tiles, false, 0, 0, 0);
            Image image = Image.createImage(176, 220);
            if (reused == 1) {
                // columns 0 to 16 fill the ring; column 17 then comes into column 0's slot
                TileLayers.drawLayers(image.getGraphics(), 0, 0, 1);
            }
            TileLayers.setScroll(1, 22, 0);
            TileLayers.drawLayers(image.getGraphics(), 0, 0, 1);
            seen[reused] = AnimationSetTest.pixel(image, 166, 9);
        }
        assertEquals(seen[0], seen[1]);
    }
}
