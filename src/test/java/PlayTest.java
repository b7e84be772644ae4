import static org.junit.Assert.*;

import java.lang.reflect.Field;
import javax.microedition.lcdui.Canvas;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * In play (issue #6): a new game's first level (id 14, data/levels/level14.txt) driven by keys on
 * the headless device, one game shared by all tests in name order. The player is placed beside
 * the level's actors by position; everything else is done with keys.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
   static final int FIRE = -5;
   static final int ZERO = Canvas.KEY_NUM0;
   static final int STAR = Canvas.KEY_STAR;

   @BeforeClass
   public static void newGame() {
      GameDriver.toMenu();
      GameDriver.choose(33);
      GameDriver.waitFor(new GameDriver.Cond() { boolean holds() { return GameDriver.dialogOpen() && GameDriver.intField("commandId") != 0; } }, 5000);
      if(GameDriver.intField("commandId") == 71) {
         GameDriver.answer(71, true);
      }

      GameDriver.answer(383, false);
      GameDriver.play();
      assertEquals(14, GameScreen.currentLevel);
      // the intro cinematic (story text, then a camera glide) plays and gives the player back
      GameDriver.sleep(4000);
      settle();
   }

   @AfterClass
   public static void end() throws InterruptedException {
      GameDriver.stop();
   }

   static Actor player() {
      return GameScreen.playerEntity;
   }

   static void hold(int keyCode, int ms) {
      GameUtil.canvas.keyPressed(keyCode);
      GameDriver.sleep(ms);
      GameUtil.canvas.keyReleased(keyCode);
      GameDriver.sleep(2 * GameUtil.FRAME_PERIOD);
   }

   /** Puts the player at a pixel position of the level, standing, and lets a few frames pass. */
   static void place(int x, int y) {
      player().posX = x << 8;
      player().posY = y << 8;
      player().height = 0;
      GameDriver.sleep(300);
   }

   static void set(Object actor, String name, int value) {
      try {
         Field f = Actor.class.getDeclaredField(name);
         f.setAccessible(true);
         f.setInt(actor, value);
      } catch (Exception e) {
         throw new RuntimeException(e);
      }
   }

   /** Waits until no cinematic has held play for a second (5 advances story text). */
   static void settle() {
      long end = System.currentTimeMillis() + 30000;
      long free = System.currentTimeMillis();
      while(System.currentTimeMillis() - free < 1000) {
         if(System.currentTimeMillis() > end) {
            throw new AssertionError("cinematic did not end");
         }

         if(GameScreen.gameState2 != 0) {
            if(GameScreen.gameState2 == 1) {
               GameDriver.press(FIRE);
            }

            free = System.currentTimeMillis();
         }

         GameDriver.sleep(50);
      }
   }

   static void waitPlayerState(final int state, long ms) {
      GameDriver.waitFor(new GameDriver.Cond() { boolean holds() { return player().state == state; } }, ms);
   }

   @Test
   public void d_holdingRightWalksThenRunsAndTheCameraFollows() {
      place(300, 115);
      int x = player().posX;
      int camera = GameScreen.camera.posX;
      GameUtil.canvas.keyPressed(GameDriver.action(Canvas.RIGHT));
      waitPlayerState(11, 2000);
      GameUtil.canvas.keyReleased(GameDriver.action(Canvas.RIGHT));
      assertTrue("moved right", player().posX > x + 5120);
      assertTrue("camera followed", GameScreen.camera.posX > camera);
      x = player().posX;
      int y = player().posY;
      hold(GameDriver.action(Canvas.LEFT), 400);
      assertTrue("moved left", player().posX < x);
      place(300, 130);
      y = player().posY;
      hold(GameDriver.action(Canvas.UP), 400);
      assertTrue("moved up", player().posY < y);
   }

   @Test
   public void f_zeroJumpsAndAgainInTheAirJumpsTwice() {
      // facing left: both jumps land clear of the trigger areas
      place(470, 115);
      hold(GameDriver.action(Canvas.LEFT), 100);
      GameDriver.press(ZERO);
      assertTrue(player().height > 0);
      waitPlayerState(0, 5000);
      GameDriver.press(ZERO);
      GameDriver.waitFor(new GameDriver.Cond() { boolean holds() { return player().height > 1280; } }, 2000);
      GameDriver.press(ZERO);
      assertEquals(62, player().state);
      waitPlayerState(0, 5000);
   }

   @Test
   public void a_pickUpsRaiseHealthLivesTokensAndUnlockTheComic() {
      player().health = 50;
      place(260, 100);
      assertEquals(80, player().health);
      int lives = Actor.lives;
      place(290, 135);
      assertEquals(lives + 1, Actor.lives);
      int tokens = GameScreen.bubbleRow;
      place(350, 135);
      assertEquals(tokens + 1, GameScreen.bubbleRow);
      place(380, 110);
      assertTrue("comic 14", (GameScreen.unlockMask & 1 << 14) != 0);
      // taken once: standing there again changes nothing
      lives = Actor.lives;
      place(290, 135);
      assertEquals(lives, Actor.lives);
   }

   @Test
   public void b_starStartsTheRageSpecialOnlyWithAFullMeter() {
      place(300, 115);
      set(player(), "aggression", 999);
      GameDriver.press(STAR);
      assertEquals(0, player().state);
      set(player(), "aggression", 1000);
      GameDriver.press(STAR);
      assertEquals(98, player().state);
      waitPlayerState(0, 8000);
   }

   @Test
   public void c_rightSoftPausesAndResumeReturnsToPlay() {
      GameDriver.press(GameDriver.RIGHT_SOFT);
      GameDriver.waitState(10, 3000);
      GameDriver.choose(78);
      GameDriver.waitState(14, 3000);
   }

   @Test
   public void e_speechBubbleOverTheEnemyAdvancesWithFire() {
      // trigger 105 at x 150 runs cinematic 6: the enemy's speech bubble (sub-phase 1)
      place(150, 115);
      GameDriver.waitFor(new GameDriver.Cond() { boolean holds() { return GameScreen.gameState2 == 1; } }, 3000);
      GameDriver.sleep(300);
      GameDriver.press(FIRE);
      GameDriver.waitFor(new GameDriver.Cond() { boolean holds() { return GameScreen.gameState2 == 0; } }, 5000);
   }
}
