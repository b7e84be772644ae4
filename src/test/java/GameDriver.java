import java.lang.reflect.Field;
import java.lang.reflect.Method;
import javax.microedition.lcdui.Canvas;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * GloftSPDN on MicroEmulator's headless device (memory record store, game classes from the test
 * class path), booted once per JVM and driven by MIDP key codes sent to the game's canvas.
 */
final class GameDriver {
   static final int LEFT_SOFT = -6;
   static final int RIGHT_SOFT = -7;
   // the menu animation that runs once a menu of each layout (actionIndex) has opened
   static final int[] IDLE = {9, 6, 18, 22, 25, 28};

   /** Starts the MIDlet unless its loop is running; a loop that has ended is restarted. */
   static void boot() {
      if(!(GameUtil.canvas instanceof GameScreen)) {
         org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "GloftSPDN"});
         waitFor(new Cond() { boolean holds() { return GameUtil.canvas instanceof GameScreen; } }, 5000);
      } else if(GameUtil.runState < 0 || !GameUtil.thread.isAlive()) {
         restart();
      }
   }

   /** Ends the running game and starts a new one in the same emulator, so the record store stays. */
   static void restart() {
      try {
         GameUtil.shutdown();
         GameUtil.thread.join(5000);
         Field game = GloftSPDN.class.getDeclaredField("game");
         game.setAccessible(true);
         game.set(null, null);
         GameUtil.destroyedByHost = false;
         // what a fresh start has: no save read yet, no dialog open, the intro text not laid out
         GameScreen.saveData = null;
         Field busy = GameScreen.class.getDeclaredField("busy");
         busy.setAccessible(true);
         busy.setBoolean(null, false);
         Field intro = GameScreen.class.getDeclaredField("modeIndex");
         intro.setAccessible(true);
         intro.setInt(null, 0);
         Method start = org.microemu.app.Common.class.getDeclaredMethod("startMidlet", Class.class, MIDletAccess.class);
         start.setAccessible(true);
         start.invoke(MIDletBridge.getMicroEmulator(), GloftSPDN.class, MIDletBridge.getMIDletAccess());
      } catch (Exception e) {
         throw new RuntimeException(e);
      }
   }

   /** Ends the game's loop and leaves the engine unpaused, so that later tests have it to themselves. */
   static void stop() throws InterruptedException {
      GameUtil.shutdown();
      GameUtil.thread.join(5000);
      GameUtil.stopped = false;
   }

   /**
    * Boots if needed (restarts a game left elsewhere) and goes on to the main menu, saying no to
    * the title's sound question.
    */
   static void toMenu() {
      boot();
      if(GameScreen.currentState > 4 && GameScreen.currentState != 6) {
         restart();
      }

      waitFor(new Cond() { boolean holds() { return GameScreen.currentState == 3 || GameScreen.currentState == 6; } }, 40000);
      if(GameScreen.currentState == 3) {
         answer(13, false);
         // the title takes the key once its animation is ready: pressed again until the menu shows
         for(int i = 0; i < 30 && GameScreen.currentState == 3; ++i) {
            press(action(Canvas.FIRE));
            frames(10);
         }
      }

      waitState(6, 5000);
   }

   /** On the level preview: confirms once the level has loaded, and waits for play. */
   static void play() {
      Deadline end = new Deadline(20000);
      while(GameScreen.currentState != 14) {
         if(end.passed()) {
            throw new AssertionError("timed out in state " + GameScreen.currentState);
         }

         if(GameScreen.currentState == 4 && ((Boolean) field("loadDone")).booleanValue()) {
            press(action(Canvas.FIRE));
         }

         sleep(50);
      }
   }

   /** From play or pause: quit to the menu and say yes. */
   static void quitToMenu() {
      if(GameScreen.currentState != 10) {
         press(RIGHT_SOFT);
         waitState(10, 5000);
      }

      choose(31);
      answer(80, true);
      waitState(6, 20000);
   }

   /**
    * A fresh level by the game's own menus: from wherever the game is, to the main menu; the code
    * 2 8 7 8 3 3 opens every level; SELECT LEVEL, right until the level is shown, confirm, any
    * question answered with its default, and play once the intro cinematic has been waited out.
    */
   static void startLevel(int level) {
      openLevel(level);
      settle();
   }

   /** New game over saved progress (its dialog wipes stats and points), the tutorial as asked; play not yet begun. */
   static void newGame(boolean tutorial) {
      if(GameScreen.currentState == 14 || GameScreen.currentState == 10) {
         quitToMenu();
      }

      toMenu();
      GameScreen.saveData[9] = 1;
      choose(33);
      answer(71, true);
      answer(383, tutorial);
   }

   /** startLevel without waiting for the intro cinematic: play has just begun. */
   static void openLevel(int level) {
      int index = -1;
      for(int i = 0; i < GameScreen.levelIds.length; ++i) {
         if(GameScreen.levelIds[i] == level) {
            index = i;
         }
      }

      if(index < 0) {
         throw new AssertionError("level " + level + " is not in level select");
      }

      if(GameScreen.currentState == 14 || GameScreen.currentState == 10) {
         try {
            quitToMenu();
         } catch (AssertionError e) {
            // held by a cinematic or a dialog: toMenu restarts the game
         }
      }

      toMenu();
      int[] code = {Canvas.KEY_NUM2, Canvas.KEY_NUM8, Canvas.KEY_NUM7, Canvas.KEY_NUM8, Canvas.KEY_NUM3, Canvas.KEY_NUM3};
      waitFor(new Cond() { boolean holds() { return !dialogOpen() && ((TileAnimator) field("menuAnim")).sequence == 9; } }, 5000);
      for(int i = 0; i < code.length; ++i) {
         press(code[i]);
      }

      waitFor(new Cond() { boolean holds() { return dialogOpen(); } }, 5000);
      press(action(Canvas.FIRE));
      waitFor(new Cond() { boolean holds() { return !dialogOpen(); } }, 5000);
      choose(45);
      waitState(7, 5000);
      waitFor(new Cond() { boolean holds() { return ((TileAnimator) field("menuAnim")).sequence == 22; } }, 5000);
      for(int i = 0; i < 40 && intField("selectedIndex") != index; ++i) {
         press(action(Canvas.RIGHT));
      }

      press(action(Canvas.FIRE));
      Deadline end = new Deadline(20000);
      while(GameScreen.currentState != 4 && GameScreen.currentState != 14) {
         if(end.passed()) {
            throw new AssertionError("level " + level + " did not load: state " + GameScreen.currentState);
         }

         if(dialogOpen()) {
            press(action(Canvas.FIRE));
         }

         sleep(50);
      }

      play();
      if(GameScreen.currentLevel != level) {
         throw new AssertionError("level " + GameScreen.currentLevel + " started, not " + level);
      }

   }

   /** Waits until no cinematic has held play for 20 frames, a second (5 advances story text). */
   static void settle() {
      Deadline end = new Deadline(30000);
      Frames free = new Frames();
      while(free.count() < 20) {
         if(end.passed()) {
            throw new AssertionError("cinematic did not end");
         }

         if(GameScreen.playMode != 0) {
            if(GameScreen.playMode == 1) {
               press(action(Canvas.FIRE));
            }

            free = new Frames();
         }

         sleep(20);
      }
   }

   /** A private static field of GameScreen. */
   static Object field(String name) {
      try {
         Field f = GameScreen.class.getDeclaredField(name);
         f.setAccessible(true);
         return f.get(null);
      } catch (Exception e) {
         throw new RuntimeException(e);
      }
   }

   static int intField(String name) {
      return ((Integer) field(name)).intValue();
   }

   static boolean dialogOpen() {
      return ((Boolean) field("busy")).booleanValue();
   }

   /** The entry's index in the menu shown, -1 when it is not listed. */
   static int indexOf(int textId) {
      int[] items = (int[]) field("menuItems");
      for(int i = 0; i < intField("itemCount"); ++i) {
         if((items[i] & 0xfffffff) == textId) {
            return i;
         }
      }

      return -1;
   }

   /** Waits until the menu has opened, moves the cursor down onto the entry and selects it. */
   static void choose(int textId) {
      waitFor(new Cond() { boolean holds() { return !dialogOpen() && ((TileAnimator) field("menuAnim")).sequence == IDLE[intField("actionIndex")]; } }, 5000);
      int index = indexOf(textId);
      if(index < 0) {
         throw new AssertionError("no entry " + textId + " in state " + GameScreen.currentState);
      }

      for(int i = 0; i < 30 && intField("selectedIndex") != index; ++i) {
         press(action(Canvas.DOWN));
      }

      press(action(Canvas.FIRE));
   }

   /** Waits for the yes/no dialog with this text, answers it and waits until it has closed. */
   static void answer(final int textId, boolean yes) {
      waitFor(new Cond() { boolean holds() { return dialogOpen() && intField("commandId") == textId; } }, 5000);
      if(yes) {
         press(action(Canvas.UP));
      }

      press(action(Canvas.FIRE));
      // closed, or followed at once by another dialog or message
      waitFor(new Cond() { boolean holds() { return !dialogOpen() || intField("commandId") != textId; } }, 5000);
   }

   static int action(int gameAction) {
      return GameUtil.canvas.getKeyCode(gameAction);
   }

   /** Presses and releases the key: down through the frame that reads the press and the next, up in the frame after. */
   static void press(int keyCode) {
      hold(keyCode, 2);
      frames(1);
   }

   /** Holds the key down through n frames of the game loop, the first being the one that reads the press, and releases it. */
   static void hold(int keyCode, int n) {
      GameUtil.canvas.keyPressed(keyCode);
      // watched closely, so that the frame that reads it is the first counted
      for(Deadline end = new Deadline(2000); GameUtil.keysLatched != 0; sleep(1)) {
         if(end.passed()) {
            throw new AssertionError("key not read in state " + GameScreen.currentState);
         }
      }

      frames(n);
      GameUtil.canvas.keyReleased(keyCode);
   }

   static void press(int keyCode, int times) {
      for(int i = 0; i < times; ++i) {
         press(keyCode);
      }
   }

   /** Waits until the state has been entered: its step 0 has run to its end. */
   static void waitState(final int state, long ms) {
      waitFor(new Cond() { boolean holds() { return GameScreen.currentState == state && !((Boolean) field("stateEntryDue")).booleanValue() && GameScreen.frameCount > 0; } }, ms);
   }

   /** Waits until n frames of the game loop have ended (the first may have begun before), or the loop has ended. */
   static void frames(int n) {
      within(n, new Cond() { boolean holds() { return false; } });
   }

   /** Waits until the condition holds or n frames of the game loop have ended; true if it holds. */
   static boolean within(final int n, final Cond c) {
      final Frames f = new Frames();
      waitFor(new Cond() { boolean holds() { return c.holds() || f.count() >= n || !running(); } }, n * GameUtil.FRAME_PERIOD + 5000);
      return c.holds();
   }

   /** The game loop runs frames: started, not ended, not paused. */
   static boolean running() {
      return GameUtil.thread != null && GameUtil.thread.isAlive() && GameUtil.runState >= 0 && !GameUtil.stopped;
   }

   /** Waits until the condition holds; the time-out (ms) is counted at the game's pace (see Deadline). */
   static void waitFor(Cond c, long ms) {
      Deadline end = new Deadline(ms);
      while(!c.holds()) {
         if(end.passed()) {
            throw new AssertionError("timed out in state " + GameScreen.currentState);
         }
         sleep(20);
      }
   }

   static void sleep(long ms) {
      try {
         Thread.sleep(ms);
      } catch (InterruptedException e) {
         throw new RuntimeException(e);
      }
   }

   abstract static class Cond {
      abstract boolean holds();
   }

   /** Counts the frames of the game loop that end from its making on (frameCount starts again at 0 in each new state). */
   static final class Frames {
      int last = GameScreen.frameCount;
      int count;

      int count() {
         int f = GameScreen.frameCount;
         count += f >= last ? f - last : f;
         last = f;
         return count;
      }
   }

   /**
    * A time-out at the game's pace: passed once ms have gone by and the game loop has ended as many
    * frames as it runs in ms on a quiet machine, so a busy machine gets as many frames; by the clock
    * alone while the loop does not run, and at four times ms (and 10 s) in any case.
    */
   static final class Deadline {
      final long start = System.currentTimeMillis();
      final long ms;
      final Frames frames = new Frames();

      Deadline(long ms) {
         this.ms = ms;
      }

      boolean passed() {
         long t = System.currentTimeMillis() - start;
         int n = frames.count();
         return t > ms && (n >= ms / GameUtil.FRAME_PERIOD || !running() || t > 4 * ms + 10000);
      }
   }
}
