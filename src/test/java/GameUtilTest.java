/*
 * Runs the engine on a headless MicroEmulator device, started once per JVM, and checks it through
 * its static API and a small subclass. The tests read the language pack and text entries,
 * round-trip a record, map and latch keys, run the game loop to its end and test the fixed-point
 * maths. GameUtil's static state (key map, run state, flags) carries over between tests, so each
 * test sets the values it relies on before using them.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The engine on MicroEmulator's headless device (memory record store): packs and texts made by
 * the data step, the record store, the key mapping and the fixed-point maths.
 */
public class GameUtilTest {
   /**
    * Counts calls to stop so the loop test can check that ending the loop calls it exactly once.
    */
   static class Engine extends GameUtil {
      int frames;
      int stops;
      boolean sawInterrupted;

      Engine() {
         super(null, null);
      }

      // draws one red frame and asks the loop to end after three frames
      void update() {
         // Kept as an OR, so the flag counts if any frame saw it set, even though the loop is
         // expected to clear it later.
         sawInterrupted |= interrupted;
         graphics.setColor(0xff0000);
         fillRect(0, 0, screenWidth, screenHeight);
         if(++frames == 3) {
            shutdown();
         }
      }

      protected void stop() {
         ++stops;
      }
   }

   @BeforeClass
   public static void device() {
      // Another test class in this JVM may already have booted a device through GameDriver, and a
      // second boot is skipped.
      if(org.microemu.device.DeviceFactory.getDevice() == null) {
         org.microemu.app.Headless.main(new String[0]);
      }
   }

   @Test
   public void packsAndTexts() {
      // chunk 0 of the language pack holds the four start-up texts, listed by id
      GameUtil.openPack("/" + GameUtil.getPackName((byte) 0));
      short[] chunk = (short[]) GameUtil.readPackObject(0);
      // The chunk read as shorts covers the whole resource, two bytes per short.
      assertEquals(GameUtil.resourceLength, chunk.length * 2);
      assertEquals(4, chunk[0]);
      assertEquals(22, chunk[1]);
      // The raw bytes agree with the decoded chunk: the short at byte offset 2 is chunk[1], that
      // is 22.
      assertEquals(22, GameUtil.readShort(GameUtil.readResource(0), 2));
      GameUtil.closePack();

      GameUtil.loadTextEntry("/lang0", 0);
      assertEquals("Intro", GameUtil.getText(27));
      GameUtil.loadTextEntries("/lang0", 1, 2 + 18);
      assertEquals("Version %s0 %s1", GameUtil.getText(122));
      assertEquals("Level 19", GameUtil.getText(148));
      assertEquals("T499", GameUtil.getText(499));
      // Every id up to 499 must resolve once these entries are loaded.
      for(int id = 0; id < 500; ++id) {
         assertNotNull(GameUtil.getText(id));
      }
   }

   @Test(expected = RuntimeException.class)
   public void missingPackThrows() {
      GameUtil.openPack("/no-such-pack");
   }

   @Test
   public void recordStoreRoundTrip() {
      // Null holds only on a store that has not saved this name yet; the second save replaces the
      // first rather than appending.
      assertNull(GameUtil.loadRecord("EngineTest"));
      GameUtil.saveRecord("EngineTest", new byte[] {1, 2, 3});
      GameUtil.saveRecord("EngineTest", new byte[] {4, 5});
      assertArrayEquals(new byte[] {4, 5}, GameUtil.loadRecord("EngineTest"));
   }

   @Test
   public void keyMapping() {
      Engine engine = new Engine();
      assertEquals(1, engine.keyIndex(engine.getKeyCode(Canvas.UP)));
      assertEquals(5, engine.keyIndex(engine.getKeyCode(Canvas.FIRE)));
      assertEquals(8, engine.keyIndex(Canvas.KEY_NUM2));
      assertEquals(16, engine.keyIndex(Canvas.KEY_STAR));
      assertEquals(17, engine.keyIndex(Canvas.KEY_POUND));
      assertEquals(18, engine.keyIndex(-6));
      assertEquals(19, engine.keyIndex(-7));
      assertEquals(0, engine.keyIndex(1000));
      GameUtil.setKeyMap(false, 1000, 7);
      // Mapping the same key code again overwrites the earlier index, 7 becomes 9.
      GameUtil.setKeyMap(false, 1000, 9);
      assertEquals(9, engine.keyIndex(1000));

      // a press is seen for one frame; the key stays down until it is released
      GameUtil.clearKeys();
      engine.keyPressed(-7);
      assertEquals(-1, GameUtil.getKeyPressed());
      GameUtil.latchKeys();
      assertEquals(19, GameUtil.getKeyPressed());
      assertTrue(GameUtil.wasKeyPressed(19));
      assertTrue(GameUtil.isKeyDown(19));
      assertEquals(19, GameUtil.getHeldKey());
      GameUtil.latchKeys();
      assertEquals(-1, GameUtil.getKeyPressed());
      assertFalse(GameUtil.wasKeyPressed(19));
      assertTrue(GameUtil.isKeyDown(19));
      engine.keyReleased(-7);
      assertFalse(GameUtil.isKeyDown(19));
      assertEquals(-1, GameUtil.getHeldKey());
      // A press that clearKeys drops before the next latch never shows as pressed or down.
      engine.keyPressed(Canvas.KEY_NUM5);
      GameUtil.clearKeys();
      GameUtil.latchKeys();
      assertEquals(-1, GameUtil.getKeyPressed());
      assertFalse(GameUtil.isKeyDown(11));
   }

   @Test
   public void loopRunsFramesUntilShutdown() {
      Engine engine = new Engine();
      // The flags are set before run so that the assertions below show run cleared them; run
      // returns after the third update calls shutdown.
      GameUtil.interrupted = true;
      GameUtil.forceRedraw = true;
      GameUtil.runState = 0;
      engine.run();
      assertEquals(3, engine.frames);
      assertEquals(1, engine.stops);
      assertTrue(engine.sawInterrupted);
      assertFalse(GameUtil.interrupted);
      assertFalse(GameUtil.forceRedraw);
      assertTrue(GameUtil.frameTime >= 1 && GameUtil.frameTime <= 100);
      javax.microedition.lcdui.Image screen = javax.microedition.lcdui.Image.createImage(GameUtil.screenWidth, GameUtil.screenHeight);
      engine.paint(screen.getGraphics());
      int[] pixel = new int[1];
      screen.getRGB(pixel, 0, 1, 100, 100, 1, 1);
      // The alpha byte is masked off, so only the red frame drawn by update is compared.
      assertEquals(0xff0000, pixel[0] & 0xffffff);
   }

   @Test
   public void maths() {
      assertEquals(0, GameUtil.sinFixed(0));
      assertEquals(256, GameUtil.sinFixed(GameUtil.quarterAngle));
      assertEquals(-256, GameUtil.sinFixed(-GameUtil.quarterAngle));
      assertEquals(-256, GameUtil.cos(GameUtil.fullAngle / 2));
      // A full turn is 256 angle units and 1.0 is 256, so 32 is 45 degrees and 256 × 0.7071 rounds
      // to 181.
      assertEquals(181, GameUtil.cos(32));
      assertEquals(0, GameUtil.angleOf(5, 0));
      assertEquals(64, GameUtil.angleOf(0, 5));
      assertEquals(128, GameUtil.angleOf(-5, 0));
      assertEquals(192, GameUtil.angleOf(0, -5));
      for(int a = 0; a < 256; a += 7) {
         int back = GameUtil.angleOf(GameUtil.cos(a) * 100, GameUtil.sinFixed(a) * 100);
         // The difference is wrapped into -128..127, so a result of 255 for 0 counts as one unit
         // off: (255 + 128 & 255) - 128 = -1.
         assertTrue(a + " -> " + back, Math.abs((back - a + 128 & 255) - 128) <= 1);
      }

      assertEquals(0, GameUtil.integerSqrt(0));
      assertEquals(3, GameUtil.integerSqrt(15));
      assertEquals(4, GameUtil.integerSqrt(16));
      // 46340² = 2147395600 fits in an int, while 46341² would exceed Integer.MAX_VALUE.
      assertEquals(46340, GameUtil.integerSqrt(Integer.MAX_VALUE));
      assertEquals(5 << 8, GameUtil.fixedDiv(100 << 8, 20 << 8));
      // -1/256 gives -1, not 0: the result rounds down rather than toward zero.
      assertEquals(-1, GameUtil.fromFixed(-1));
      // An empty range returns its bound, while the loop below checks that the upper bound is
      // excluded.
      assertEquals(3, GameUtil.random(3, 3));
      for(int i = 0; i < 200; ++i) {
         int r = GameUtil.random(0, 4);
         assertTrue(r >= 0 && r < 4);
      }
   }
}
