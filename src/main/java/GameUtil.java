import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The engine: a full-screen canvas whose thread runs one update() per frame. The game draws each
 * frame into an off-screen image through graphics, and paint copies that image to the screen.
 */
abstract class GameUtil extends Canvas implements Runnable {
   /**
    * Set here, before any interface constant copies them.
    */
   static final int screenWidth = 176;
   static final int screenHeight = 208;
   /**
    * The loop aims at one frame per this many milliseconds.
    */
   static final int FRAME_PERIOD = 50;
   static MIDlet midlet;
   static Display display;
   static GameUtil canvas;
   static Thread thread;
   static Image backBuffer;
   static Graphics graphics;
   /**
    * -1 ends the loop. When the game sets it, the loop then ends the MIDlet.
    */
   static int runState;
   static boolean destroyedByHost;
   static boolean stopped;
   static boolean interrupted;
   static boolean forceRedraw;
   static int frameTime;
   static int speedSetting = 60;
   // explicit key codes set by setKeyMap; they win over the standard translation
   static int[] mapCodes = new int[16];
   static int[] mapKeys = new int[16];
   static boolean[] mapActions = new boolean[16];
   static int mapCount;
   // one bit per key index
   static int keysHeld;
   static int keysLatched;
   static int keysPressed;
   static int latchedKey = -1;
   static int pressedKey = -1;
   static int heldKey = -1;
   static byte[] packData;
   static int[] packOffsets;
   static int resourceLength;
   static String[] texts = new String[0];
   static String encoding = "UTF-8";
   static Object promoData;
   static byte[] soundTypes;
   static Random random = new Random();
   static final int fullAngle = 256;
   static final int quarterAngle = 64;
   /**
    * sin of 0 to 64 engine angle units (a quarter turn), 1.0 = 256.
    */
   static final short[] SIN = {0, 6, 13, 19, 25, 31, 38, 44, 50, 56, 62, 68, 74, 80, 86, 92, 98, 104, 109, 115, 121, 126, 132, 137, 142, 147, 152, 157, 162, 167, 172, 177, 181, 185, 190, 194, 198, 202, 206, 209, 213, 216, 220, 223, 226, 229, 231, 234, 237, 239, 241, 243, 245, 247, 248, 250, 251, 252, 253, 254, 255, 255, 256, 256, 256};

   GameUtil(Object midlet, Object display) {
      GameUtil.midlet = (MIDlet) midlet;
      GameUtil.display = (Display) display;
      canvas = this;
      setFullScreenMode(true);
      backBuffer = Image.createImage(screenWidth, screenHeight);
      graphics = backBuffer.getGraphics();
   }

   abstract void update();

   protected abstract void stop();

   /**
    * Starts the loop thread; start, which the MIDlet calls next, shows the canvas.
    */
   void initialize() {
      runState = 0;
      thread = new Thread(this);
      thread.start();
   }

   void start() {
      stopped = false;
      forceRedraw = true;
      // Setting the canvas again while it is current would hide it (MicroEmulator).
      if(display.getCurrent() != this) {
         display.setCurrent(this);
      }

   }

   void pause() {
      interrupted = true;
      stop();
   }

   static void shutdown() {
      destroyedByHost = true;
      runState = -1;
      if(canvas != null) {
         canvas.stop();
      }

   }

   public void run() {
      long last = System.currentTimeMillis();

      while(runState >= 0) {
         long now = System.currentTimeMillis();
         frameTime = (int) (now - last);
         // A long pause must not turn into one huge step.
         if(frameTime < 1) {
            frameTime = 1;
         } else if(frameTime > 100) {
            frameTime = 100;
         }

         last = now;
         if(!stopped) {
            latchKeys();
            graphics.setClip(0, 0, screenWidth, screenHeight);
            boolean resumed = interrupted;
            update();
            if(resumed) {
               interrupted = false;
            }

            forceRedraw = false;
            repaint();
            serviceRepaints();
         }

         long left = FRAME_PERIOD - (System.currentTimeMillis() - now);
         if(left > 0) {
            try {
               Thread.sleep(left);
            } catch (InterruptedException e) {
               ;
            }
         }
      }

      if(!destroyedByHost) {
         stop();
         midlet.notifyDestroyed();
      }

   }

   protected void paint(Graphics g) {
      g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
   }

   protected void hideNotify() {
      interrupted = true;
      stop();
   }

   protected void showNotify() {
      stopped = false;
      forceRedraw = true;
   }

   static void setClip(int x, int y, int w, int h) {
      graphics.setClip(x, y, w, h);
   }

   static void fillRect(int x, int y, int w, int h) {
      graphics.fillRect(x, y, w, h);
   }

   /**
    * g.drawRGB cut to the clip and the screen (MicroEmulator's drawRGB ignores the clip and throws
    * on pixels outside the screen).
    */
   static void drawRGB(Graphics g, int[] rgb, int offset, int scanlength, int x, int y, int w, int h, boolean alpha) {
      int left = Math.max(Math.max(x, g.getClipX()), 0);
      int top = Math.max(Math.max(y, g.getClipY()), 0);
      int right = Math.min(Math.min(x + w, g.getClipX() + g.getClipWidth()), screenWidth);
      int bottom = Math.min(Math.min(y + h, g.getClipY() + g.getClipHeight()), screenHeight);
      if (right > left && bottom > top) {
         g.drawRGB(rgb, offset + (top - y) * scanlength + (left - x), scanlength, left, top, right - left, bottom - top, alpha);
      }
   }

   static void drawRect(int x, int y, int w, int h) {
      graphics.drawRect(x, y, w, h);
   }

   static void fillRoundRect(int x, int y, int w, int h, int aw, int ah) {
      graphics.fillRoundRect(x, y, w, h, aw, ah);
   }

   static void drawRoundRect(int x, int y, int w, int h, int aw, int ah) {
      graphics.drawRoundRect(x, y, w, h, aw, ah);
   }

   static void setColor(int r, int g, int b) {
      graphics.setColor(r, g, b);
   }

   static void drawLine(int x1, int y1, int x2, int y2) {
      graphics.drawLine(x1, y1, x2, y2);
   }

   /**
    * Opens the rectangle for drawing again; it does not erase what is there.
    */
   static void restoreClip(int x, int y, int w, int h) {
      graphics.setClip(x, y, w, h);
   }

   /**
    * Maps a raw key code (isGameAction false) or a game action (true) to a key index.
    */
   static void setKeyMap(boolean isGameAction, int keyCode, int keyIndex) {
      int i = 0;
      while(i < mapCount && (mapCodes[i] != keyCode || mapActions[i] != isGameAction)) {
         ++i;
      }

      if(i == mapCount) {
         ++mapCount;
      }

      mapActions[i] = isGameAction;
      mapCodes[i] = keyCode;
      mapKeys[i] = keyIndex;
   }

   /**
    * 1 up, 2 down, 3 left, 4 right, 5 fire, 6..15 digits 0..9, 16 star, 17 pound, 18 left soft
    * key, 19 right soft key, 0 any other key.
    */
   int keyIndex(int keyCode) {
      int action;
      try {
         action = getGameAction(keyCode);
      } catch (IllegalArgumentException e) {
         action = 0;
      }

      for(int i = 0; i < mapCount; ++i) {
         if(mapCodes[i] == (mapActions[i] ? action : keyCode)) {
            return mapKeys[i];
         }
      }

      if(keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
         return 6 + keyCode - KEY_NUM0;
      }

      switch(keyCode) {
         case KEY_STAR:
            return 16;
         case KEY_POUND:
            return 17;
         case -6:
         case -21:
         case 21:
            return 18;
         case -7:
         case -22:
         case 22:
            return 19;
      }

      switch(action) {
         case UP:
            return 1;
         case DOWN:
            return 2;
         case LEFT:
            return 3;
         case RIGHT:
            return 4;
         case FIRE:
            return 5;
         default:
            return 0;
      }
   }

   protected void keyPressed(int keyCode) {
      int key = keyIndex(keyCode);
      keysHeld |= 1 << key;
      keysLatched |= 1 << key;
      latchedKey = key;
      heldKey = key;
   }

   protected void keyReleased(int keyCode) {
      int key = keyIndex(keyCode);
      keysHeld &= ~(1 << key);
      if(heldKey == key) {
         heldKey = -1;
         for(int i = 0; i < 20; ++i) {
            if((keysHeld & 1 << i) != 0) {
               heldKey = i;
               break;
            }
         }
      }

   }

   /**
    * Starts a frame: the keys pressed since the previous frame become this frame's presses.
    */
   static void latchKeys() {
      keysPressed = keysLatched;
      keysLatched = 0;
      pressedKey = latchedKey;
      latchedKey = -1;
   }

   /**
    * True while the key is held, and in the frame it was pressed even if it is already up.
    */
   static boolean isKeyDown(int key) {
      return ((keysHeld | keysPressed) & 1 << key) != 0;
   }

   static boolean wasKeyPressed(int key) {
      return (keysPressed & 1 << key) != 0;
   }

   /**
    * The key pressed since the previous frame, -1 if none; the same all through one frame.
    */
   static int getKeyPressed() {
      return pressedKey;
   }

   static int getHeldKey() {
      return heldKey;
   }

   static void clearKeys() {
      keysHeld = 0;
      keysLatched = 0;
      keysPressed = 0;
      latchedKey = -1;
      pressedKey = -1;
      heldKey = -1;
   }

   /**
    * Reads pack "name": u16 entry count, count + 1 u32 offsets counted from the end of this table,
    * then the entries; all little-endian.
    */
   static void openPack(String name) {
      closePack();
      try {
         InputStream in = GameUtil.class.getResourceAsStream(name);
         byte[] head = new byte[2];
         readFully(in, head);
         int count = head[0] & 255 | (head[1] & 255) << 8;
         head = new byte[(count + 1) * 4];
         readFully(in, head);
         packOffsets = new int[count + 1];
         for(int i = 0; i <= count; ++i) {
            packOffsets[i] = head[i * 4] & 255 | (head[i * 4 + 1] & 255) << 8 | (head[i * 4 + 2] & 255) << 16 | head[i * 4 + 3] << 24;
         }

         packData = new byte[packOffsets[count]];
         readFully(in, packData);
         in.close();
      } catch (java.io.IOException e) {
         throw new RuntimeException(e.toString());
      }
   }

   static void readFully(InputStream in, byte[] b) throws java.io.IOException {
      int n;
      for(int done = 0; done < b.length; done += n) {
         n = in.read(b, done, b.length - done);
         if(n < 0) {
            throw new java.io.EOFException();
         }
      }

   }

   static void closePack() {
      packData = null;
      packOffsets = null;
   }

   static byte[] readResource(int index) {
      resourceLength = packOffsets[index + 1] - packOffsets[index];
      byte[] data = new byte[resourceLength];
      System.arraycopy(packData, packOffsets[index], data, 0, resourceLength);
      return data;
   }

   /**
    * The entry as little-endian 16-bit values.
    */
   static Object readPackObject(int index) {
      byte[] data = readResource(index);
      short[] values = new short[data.length >> 1];
      for(int i = 0; i < values.length; ++i) {
         values[i] = (short) readShort(data, i * 2);
      }

      return values;
   }

   static int readShort(byte[] data, int offset) {
      return (short) ((data[offset + 1] & 255) << 8 | data[offset] & 255);
   }

   /**
    * The language pack's name for language lang.
    */
   static String getPackName(byte lang) {
      return "lang" + lang;
   }

   /**
    * Loads the text chunk stored in entry "entry" of the pack.
    */
   static void loadTextEntry(String pack, int entry) {
      loadTextEntries(pack, entry, entry);
   }

   /**
    * Loads the text chunks in entries first to last. A chunk is a u16 count, then for each text a
    * u16 id, a u16 byte length and the bytes in encoding; an empty entry holds no text.
    */
   static void loadTextEntries(String pack, int first, int last) {
      openPack(pack);
      try {
         for(int e = first; e <= last; ++e) {
            byte[] data = readResource(e);
            int count = data.length < 2 ? 0 : readShort(data, 0) & '\uffff';
            int pos = 2;

            for(int i = 0; i < count; ++i) {
               int id = readShort(data, pos) & '\uffff';
               int length = readShort(data, pos + 2) & '\uffff';
               if(id >= texts.length) {
                  String[] grown = new String[id + 100];
                  System.arraycopy(texts, 0, grown, 0, texts.length);
                  texts = grown;
               }

               texts[id] = new String(data, pos + 4, length, encoding);
               pos += 4 + length;
            }
         }
      } catch (java.io.UnsupportedEncodingException ex) {
         throw new RuntimeException(ex.toString());
      }

      closePack();
   }

   static String getText(int id) {
      return texts[id];
   }

   /**
    * Record 1 of the store, or null when there is none.
    */
   static byte[] loadRecord(String name) {
      try {
         RecordStore store = RecordStore.openRecordStore(name, false);
         try {
            return store.getRecord(1);
         } finally {
            store.closeRecordStore();
         }
      } catch (Exception e) {
         return null;
      }
   }

   static void saveRecord(String name, byte[] data) {
      try {
         RecordStore store = RecordStore.openRecordStore(name, true);
         try {
            if(store.getNumRecords() == 0) {
               store.addRecord(data, 0, data.length);
            } else {
               store.setRecord(1, data, 0, data.length);
            }
         } finally {
            store.closeRecordStore();
         }
      } catch (Exception e) {
         throw new RuntimeException(e.toString());
      }
   }

   /**
    * Reads the sound table of the pack: entry 0 holds one media type per clip (0 wav, 1 midi,
    * 2 amr, 3 silent).
    */
   static void loadSoundTypes(String pack) {
      openPack(pack);
      soundTypes = readResource(0);
      closePack();
   }

   static void vibrate(int ms) {
      display.vibrate(ms);
   }

   /**
    * A number from min up to, but not including, max; min when the range is empty.
    */
   static int random(int min, int max) {
      return max <= min ? min : min + random.nextInt(max - min);
   }

   static void seedRandom(int seed) {
      random.setSeed((long) seed);
   }

   /**
    * 24.8 fixed point to whole pixels.
    */
   static int fromFixed(int v) {
      return v >> 8;
   }

   static int fixedDiv(int a, int b) {
      return (int) (((long) a << 8) / (long) b);
   }

   static int fixedSub(int a, int b) {
      return a - b;
   }

   static int shiftBack(int a, int b) {
      return a - b;
   }

   static int shiftAhead(int a, int b) {
      return a + b;
   }

   /**
    * Sine of an angle in engine units (fullAngle per turn), 1.0 = 256.
    */
   static int sinFixed(int angle) {
      angle &= 255;
      int i = angle & 63;
      switch(angle >> 6) {
         case 0:
            return SIN[i];
         case 1:
            return SIN[64 - i];
         case 2:
            return -SIN[i];
         default:
            return -SIN[64 - i];
      }
   }

   static int cos(int angle) {
      return sinFixed(angle + quarterAngle);
   }

   /**
    * Direction of (dx, dy) in engine units, so that cos and sinFixed of it point along (dx, dy).
    */
   static int angleOf(int dx, int dy) {
      long ax = (long) Math.abs(dx);
      long ay = (long) Math.abs(dy);
      int a = 0;
      while(a < 64 && (long) SIN[a] * ax < (long) SIN[64 - a] * ay) {
         ++a;
      }

      if(dx < 0) {
         a = 128 - a;
      }

      if(dy < 0) {
         a = -a;
      }

      return a & 255;
   }

   static int integerSqrt(int n) {
      int root = 0;
      for(int bit = 1 << 30; bit > 0; bit >>= 2) {
         if(n >= root + bit) {
            n -= root + bit;
            root = (root >> 1) + bit;
         } else {
            root >>= 1;
         }
      }

      return root;
   }

   /**
    * Height of the curve a*x*x + b*x + c at x, with a and b in 24.8 fixed point.
    */
   static int curveOffset(int a, int b, int c, int x) {
      return (a * x * x + b * x >> 8) + c;
   }
}
