/*
 * Loads sprite sets and a font from resource packs through GameUtil and AnimationSet, then checks
 * animation counts, collision boxes, mirroring, palettes and text layout, partly by drawing into
 * 60x60 images and reading pixels back. Each set is read from one pack entry at offset 0 while
 * that pack is open. Drawing tests need the emulated device started before any test runs.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Sprite sets and fonts made by the data step, loaded and drawn on MicroEmulator's headless device.
 */
public class AnimationSetTest {
    /**
     * Starts the headless device only if none exists yet, so that a device is there for the Image
     * and Graphics calls below.
     */
    @BeforeClass
    public static void device() {
        if (org.microemu.device.DeviceFactory.getDevice() == null) {
            org.microemu.app.Headless.main(new String[0]);
        }
    }

    /**
     * The pack is open only while the entry is read; later calls such as buildImages and drawFrame
     * run with it closed.
     */
    static AnimationSet load(String pack, int entry) {
        GameUtil.openPack(pack);
        AnimationSet set = new AnimationSet();
        set.load(GameUtil.readResource(entry), 0);
        GameUtil.closePack();
        return set;
    }

    /**
     * Reads one pixel as ARGB and masks off the alpha byte, so results compare as 0xRRGGBB and
     * untouched black reads as 0.
     */
    static int pixel(Image image, int x, int y) {
        int[] argb = new int[1];
        image.getRGB(argb, 0, 1, x, y, 1, 1);
        return argb[0] & 0xFFFFFF;
    }

    /**
     * Black background: any pixel still 0 after drawing was not inked.
     */
    static Image blank() {
        Image image = Image.createImage(60, 60);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 60, 60);
        return image;
    }

    @Test
    public void playerSpriteBoxesAndDrawing() {
        // the player (/9 entry 0): 20 x 36 frames standing on the anchor, 191 animations of 8 frames
        AnimationSet player = load("/9", 0);
        assertEquals(191, player.animations.length);
        assertEquals(8, player.getFrameCount(169));
        assertEquals(1, player.getFrameDuration(169, 1));
        assertEquals(1, player.getFrameDuration(169, 2));
        assertEquals(36, player.getFrameHeight(0));
        int[] box = new int[4];
        player.getBox(0, 0, 0, box, 0);
        // Boxes are x, y, width, height around the anchor: -10 is half of 20 and -36 is the full
        // height, so the frame stands centred on the anchor.
        assertArrayEquals(new int[] {-10, -36, 20, 36}, box);
        player.getBox(0, 0, 1, box, 0);
        assertArrayEquals(new int[] {0, -36, 20, 18}, box);
        player.getBox(0, 0, 1, box, 1);
        // Facing 1 mirrors the box about the anchor: x 0 with width 20 becomes -(0 + 20) = -20.
        assertArrayEquals(new int[] {-20, -36, 20, 18}, box);
        player.getBounds(box, 0, 0, 100, 50, 0);
        // getBounds adds the position to box 0: 100 - 10 = 90 and 50 - 36 = 14.
        assertArrayEquals(new int[] {90, 14, 20, 36}, box);
        // frame 0 is the filled rectangle, drawn around the anchor
        player.buildImages(0, 0, -1, -1);
        player.finish();
        Image image = blank();
        player.drawFrame(image.getGraphics(), 0, 30, 40, 0, 0, 0);
        // With the anchor at (30, 40), the rectangle covers x 20..39 and y 4..39, so the last two
        // checks sit one pixel outside it.
        assertEquals(0x2040FF, pixel(image, 20, 4));
        assertEquals(0x2040FF, pixel(image, 39, 39));
        assertEquals(0, pixel(image, 40, 39));
        assertEquals(0, pixel(image, 19, 39));
    }

    @Test
    public void framesAreMirroredAboutTheAnchor() {
        // frame 2 of an object sprite is a 16 x 16 triangle filled in its lower left (built images)
        AnimationSet set = load("/8", 0);
        set.buildImages(0, 0, -1, -1);
        set.finish();
        Image image = blank();
        set.drawFrame(image.getGraphics(), 2, 30, 30, 0, 0, 0);
        assertEquals(0xC08040, pixel(image, 22, 29));
        assertEquals(0, pixel(image, 37, 15));
        image = blank();
        // Drawn with facing 1, the fill moves from the left to the right of anchor x 30, and the
        // old upper-right point's mirror stays black.
        set.drawFrame(image.getGraphics(), 2, 30, 30, 1, 0, 0);
        assertEquals(0xC08040, pixel(image, 37, 29));
        assertEquals(0, pixel(image, 22, 15));
    }

    @Test
    public void paletteSwitchRecolours() {
        AnimationSet set = load("/8", 0);
        Image image = blank();
        set.drawFrame(image.getGraphics(), 0, 30, 30, 0, 0, 0);
        int first = pixel(image, 30, 25);
        set.setPalette(3);
        set.drawFrame(image.getGraphics(), 0, 30, 30, 0, 0, 0);
        assertEquals(0xC08040, first);
        assertEquals(0x3F7FBF, pixel(image, 30, 25));
        // a derived palette installed in slot 1
        set.applyPalette(set.createPalette(0, 1, 0, true, false));
        set.setPalette(1);
        set.drawFrame(image.getGraphics(), 0, 30, 30, 0, 0, 0);
        assertEquals(0x40C080, pixel(image, 30, 25));
        // depth 0 mixes the derived palette back to the source colours
        set.setTintLevel(0);
        set.drawFrame(image.getGraphics(), 0, 30, 30, 0, 0, 0);
        assertEquals(0xC08040, pixel(image, 30, 25));
        assertEquals(0, set.getTintLevel());
    }

    @Test
    public void fontMeasuresWrapsAndDraws() {
        AnimationSet font = load("/2", 3);
        GameUtil.openPack("/2");
        font.setCharMap((short[]) GameUtil.readPackObject(0));
        GameUtil.closePack();
        font.charSpacing = 2;
        font.lineSpacing = 4;
        font.measure("ab\nabcd", null);
        // The width of two lines is that of the wider line, so it matches "abcd" alone; heights
        // show lineSpacing only between lines (one line: height - 4, two lines: 2 * height - 4).
        int two = AnimationSet.lastWidth;
        font.measure("abcd", null);
        assertEquals(two, AnimationSet.lastWidth);
        assertEquals(two, font.getTextWidth());
        assertEquals(font.getLineHeight() - 4, AnimationSet.lastHeight);
        font.measure("ab\nabcd", null);
        assertEquals(2 * font.getLineHeight() - 4, AnimationSet.lastHeight);

        String text = "one two three\n\nfour";
        font.measure("three", null);
        // The result is a line count and then start and length pairs: 5 lines, "one" (0, 3), "two"
        // (4, 3), "three" (8, 5), the empty line (14, 0) and "four" (15, 4).
        short[] lines = font.wrapLines(text, AnimationSet.lastWidth);
        assertArrayEquals(new short[] {5, 0, 3, 4, 3, 8, 5, 14, 0, 15, 4}, java.util.Arrays.copyOf(lines, 11));
        assertEquals("one\ntwo\nthree\n\nfour", font.wrapText(text, AnimationSet.lastWidth));
        // A width of 1 holds no character, yet each still gets a line of its own.
        assertEquals("t\nh\nr\ne\ne", font.wrapText("three", 1));
        assertEquals(text, font.wrapText(text, 1000));

        // right-aligned text ends at x; nothing is drawn left of its measured width
        Image image = blank();
        font.measure("HI", null);
        int width = AnimationSet.lastWidth;
        font.drawString(image.getGraphics(), "HI", 50, 30, Graphics.RIGHT | Graphics.VCENTER);
        boolean inked = false;
        for (int x = 0; x < 60; x++) {
            for (int y = 0; y < 60; y++) {
                if (pixel(image, x, y) != 0) {
                    inked = true;
                    assertTrue(x >= 50 - width && x < 50);
                }
            }
        }
        // Makes sure something was drawn, or the bounds check above would pass on an empty image.
        assertTrue(inked);
    }
}
