import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

/**
 * Fighting (jobs 16-18) on a fresh level 14 per test (data/levels/level14.txt): ground combos and
 * finishers, the air commands, the rage meter and special, picking up and throwing object 103.
 * The player is placed by position, away from the level's triggers; everything else is keys.
 */
public class FightTest {
   static final int FIRE = -5;
   static final int ZERO = Canvas.KEY_NUM0;
   static final int STAR = Canvas.KEY_STAR;

   @Before
   public void freshLevel() {
      GameDriver.startLevel(14);
   }

   @AfterClass
   public static void end() throws InterruptedException {
      GameDriver.stop();
   }

   static Actor player() {
      return GameScreen.playerEntity;
   }

   static int swingCooldown() {
      try {
         java.lang.reflect.Field f = Actor.class.getDeclaredField("swingCooldown");
         f.setAccessible(true);
         return f.getInt(null);
      } catch (Exception e) {
         throw new RuntimeException(e);
      }
   }

   static int key(int gameAction) {
      return GameDriver.action(gameAction);
   }

   /** Puts the player standing at a pixel position, facing right, and lets a few frames pass. */
   static void place(int x, int y) {
      player().posX = x << 8;
      player().posY = y << 8;
      player().height = 0;
      player().facing = 1;
      GameDriver.frames(6);
   }

   /** 5 standing on the object, pressed again only if the pick-up did not start. */
   static void pickUp(Actor object) {
      place(object.posX >> 8, object.posY >> 8);
      waitPlayerState(0, 2000);
      for(int i = 0; i < 3 && player().state != 13 && player().state != 14; ++i) {
         GameDriver.press(FIRE);
         GameDriver.frames(6);
      }

      waitPlayerState(14, 2000);
   }

   static void waitPlayerState(final int state, long ms) {
      GameDriver.waitFor(new GameDriver.Cond() { boolean holds() { return player().state == state; } }, ms);
   }

   /** Waits until the player stands on the ground again. */
   static void waitLanded(long ms) {
      GameDriver.waitFor(new GameDriver.Cond() { boolean holds() { return player().state == 0 && player().height == 0; } }, ms);
   }

   /**
    * From x 530 facing left (clear of pick-ups): jumps and waits for some height. A swing carries
    * the player some 370 px on, so the enemy is moved off and the speech-bubble trigger (105, at
    * x 150) is hidden: its cinematic would hold play in mid-air.
    */
   static void jumpLeft() {
      // enemy 104 walks back from x 1000: a zip or air attack that meets it bounces off
      Actor.findById(104).posX = 1000 << 8;
      Actor.findById(104).hidden = true;
      Actor.findById(105).hidden = true;
      place(530, 115);
      player().facing = 0;
      jump();
   }

   /** 0 from where the player stands, until it is some height up. */
   static void jump() {
      waitPlayerState(0, 2000);
      // pressed again only if the jump did not start (a second press in the air jumps twice)
      for(int i = 0; i < 3 && player().height == 0; ++i) {
         GameDriver.press(ZERO);
         GameDriver.within(10, new GameDriver.Cond() { boolean holds() { return player().height != 0; } });
      }

      GameDriver.within(30, new GameDriver.Cond() { boolean holds() { return player().height > 12000; } });

      assertTrue("jumped, state " + player().state, player().height > 12000);
   }

   /** The first enemy of the level, beside the player and hard to kill, so a combo can go on. */
   static Actor sturdyEnemy(int x, int y) {
      Actor enemy = Actor.findById(104);
      enemy.posX = x << 8;
      enemy.posY = y << 8;
      enemy.health = enemy.maxHealth = 1000;
      return enemy;
   }

   @Test
   public void fireChainsAGroundComboAndUpEndsItWithAFinisher() {
      // enemy 104 comes for the player once play begins: away while the player is placed
      Actor.findById(104).posX = 1000 << 8;
      place(200, 112);
      Actor enemy = sturdyEnemy(220, 112);
      GameDriver.press(FIRE);
      assertEquals(63, player().state);
      GameDriver.press(FIRE);
      waitPlayerState(64, 2000);
      GameDriver.press(key(Canvas.UP));
      waitPlayerState(67, 2000);
      assertTrue("hit", enemy.health < 1000);
   }

   @Test
   public void inTheAirFireAttacksAndUpSwingsAlongTheWeb() {
      jumpLeft();
      GameDriver.press(FIRE);
      assertEquals(71, player().state);
      waitLanded(5000);
      jumpLeft();
      int x = player().posX;
      int h = player().height;
      GameDriver.press(key(Canvas.UP));
      assertEquals(84, player().state);
      // the player hangs below the web's anchor and swings forward (it jumped 145 px back and
      // 310 px up when the swing took a sine for a cosine)
      assertTrue("swing starts where the jump was", Math.abs(player().posX - x) < 40 << 8 && player().height < h + (40 << 8));
      GameDriver.waitFor(new GameDriver.Cond() { boolean holds() { return player().state != 84; } }, 3000);
      assertTrue("swung left", player().posX < x);
      waitLanded(5000);
   }

   @Test
   public void aSecondSwingStartsOnceTheCooldownHasRunOut() {
      jumpLeft();
      GameDriver.press(key(Canvas.UP));
      assertTrue(player().state == 84 || swingCooldown() > 0);
      waitLanded(5000);
      // the swing's 600 ms cooldown runs out (it was set under another name and never counted
      // down, so a second swing never started)
      assertTrue(swingCooldown() <= 0);
      jumpLeft();
      GameDriver.press(key(Canvas.UP));
      // entered (it lets go at once when started high up: the screen-top margin)
      assertTrue(player().state == 84 || swingCooldown() > 0);
   }

   @Test
   public void towardFacingInTheAirZipsAlongItsLine() {
      jumpLeft();
      int x = player().posX;
      int y = player().posY;
      GameDriver.press(key(Canvas.LEFT));
      assertEquals(86, player().state);
      GameDriver.waitFor(new GameDriver.Cond() { boolean holds() { return player().state != 86; } }, 3000);
      assertTrue("moved toward facing", player().posX < x - (20 << 8));
      assertEquals("depth kept", y, player().posY);
      waitLanded(3000);
   }

   @Test
   public void zipAndBackFlipStartAgainAfterLanding() {
      // a zip marks an air command running (attacking) and a back flip uses the air turn (canAct):
      // the landing clears both (it cleared them under other names, so each worked once per swing)
      for(int i = 0; i < 2; ++i) {
         jumpLeft();
         GameDriver.press(key(Canvas.LEFT));
         assertEquals("zip " + i, 86, player().state);
         waitLanded(5000);
      }

      // facing right from x 230 with the camera over it (the flip goes back left, clear of the
      // battle zone at x 560; near a screen edge it turns into the walk back, 92)
      Actor.findById(104).hidden = true;
      Actor.findById(105).hidden = true;
      for(int i = 0; i < 2; ++i) {
         GameScreen.camera.posX = 230 - 88 << 8;
         place(230, 115);
         jump();
         GameDriver.press(key(Canvas.LEFT));
         assertEquals("back flip " + i, 89, player().state);
         waitLanded(5000);
      }
   }

   /** The screen's colour inside the first segment of the HUD's rage gauge, past its middle. */
   static int gaugePixel() {
      int[] argb = new int[1];
      GameUtil.backBuffer.getRGB(argb, 0, 1, 50, 27, 1, 1);
      return argb[0] & 0xFFFFFF;
   }

   @Test
   public void hitsFillTheRageMeterAndStarSpendsIt() {
      // hits count toward the meter once the rage stat reaches its first band (100, 30 for Actor)
      GameScreen.rageStat = 100;
      GameDriver.startLevel(14);
      assertEquals(30, GameScreen.rageRank);
      Actor.aggression = 0;
      Actor.findById(104).posX = 1000 << 8;
      place(200, 112);
      Actor enemy = sturdyEnemy(220, 112);
      // a strike that lands and is not followed up ends the combo and counts it
      for(int i = 0; i < 3 && enemy.health == 1000; ++i) {
         GameDriver.press(FIRE);
         waitPlayerState(0, 3000);
      }

      assertTrue(Actor.aggression > 0);
      // below the band every hit empties it again
      GameScreen.rageRank = 0;
      GameDriver.press(FIRE);
      GameDriver.waitFor(new GameDriver.Cond() { boolean holds() { return Actor.aggression == 0; } }, 2000);
      waitPlayerState(0, 3000);
      Actor.aggression = 1000;
      // the gauge shows the full meter: its first segment is filled (cyan)
      GameDriver.waitFor(new GameDriver.Cond() { boolean holds() { return (gaugePixel() >> 8 & 0xFF) > 0xC0 && gaugePixel() >> 16 < 0x20; } }, 3000);
      int health = enemy.health;
      star();
      waitPlayerState(0, 8000);
      // after the wind-up the flurry strikes the enemy in play and spends one bar
      assertTrue("meter " + Actor.aggression, Actor.aggression < 1000);
      assertTrue("struck", enemy.health < health);
      // and a full meter starts it again
      Actor.aggression = 1000;
      star();
      waitPlayerState(0, 8000);
   }

   /** * with a full meter starts the special (98): pressed again only if the press was not read. */
   static void star() {
      waitPlayerState(0, 3000);
      for(int i = 0; i < 3 && player().state != 98; ++i) {
         GameDriver.press(STAR);
      }

      assertEquals(98, player().state);
   }

   @Test
   public void aWindUpWithNoEnemyInPlayEnragesUntilTheLevelLoadsAgain() {
      Actor.findById(104).hidden = true;
      place(200, 112);
      Actor.aggression = 1000;
      star();
      waitPlayerState(0, 8000);
      // enraged (double damage, star refused) until the level load clears it
      GameDriver.startLevel(14);
      place(200, 112);
      Actor.aggression = 1000;
      star();
   }

   @Test
   public void theSpecialAtTheMapsLeftEdgeEndsOnTheMapAndThePlayerWalks() {
      // level 1 from x 20 (the camera aims left of the map, the view stays at 0) with the enemy
      // at x 40: the flurry puts the player in the wall column and its end pins it to the screen
      GameDriver.startLevel(1);
      place(20, 115);
      sturdyEnemy(40, 115);
      Actor.aggression = 1000;
      star();
      waitPlayerState(0, 8000);
      // it was put at x -28 (camera.posX -43 with the view at 0), off the map
      assertTrue("x " + (player().posX >> 8), player().posX >= 11 << 8);
      final int y = player().posY;
      GameUtil.canvas.keyPressed(key(Canvas.DOWN));
      boolean walked = GameDriver.within(20, new GameDriver.Cond() { boolean holds() { return player().posY > y; } });
      GameUtil.canvas.keyReleased(key(Canvas.DOWN));
      assertTrue("walked down", walked);
   }

   @Test
   public void fivePicksUpWalksWithAndThrowsTheObjectAtAnEnemy() {
      final Actor object = Actor.findById(103);
      // enemy 104 walks up and its hits cut the pick-up short: the target is the one made below
      Actor.findById(104).posX = 1000 << 8;
      pickUp(object);
      assertEquals(2, object.state);
      // walking keeps it carried (state 19, back to 14 when the key is let go)
      GameUtil.canvas.keyPressed(key(Canvas.RIGHT));
      waitPlayerState(19, 2000);
      GameDriver.frames(6);
      GameUtil.canvas.keyReleased(key(Canvas.RIGHT));
      waitPlayerState(14, 2000);
      assertEquals(player().posX, object.posX);
      Actor enemy = sturdyEnemy((player().posX >> 8) + 60, player().posY >> 8);
      GameDriver.press(FIRE);
      assertEquals(15, player().state);
      GameDriver.waitFor(new GameDriver.Cond() { boolean holds() { return object.state == 3; } }, 2000);
      assertEquals(0, player().state);
      GameDriver.waitFor(new GameDriver.Cond() { boolean holds() { return object.state == 0; } }, 3000);
      assertTrue("hit", enemy.health < 1000);
      assertEquals(0, object.height);
   }

   @Test
   public void anEnemyBeatenByAThrowPlaysItsDeathOnceAndIsRemoved() throws Exception {
      final Actor object = Actor.findById(103);
      Actor.findById(104).posX = 1000 << 8;
      pickUp(object);
      // enemy 131 has only walked toward the player since the level began (no state that plays an
      // animation once): its death animation looped and it stood in state 3 for ever
      final Actor enemy = Actor.findById(131);
      enemy.posX = player().posX + (60 << 8);
      enemy.posY = player().posY;
      enemy.health = 1;
      GameDriver.press(FIRE);
      GameDriver.waitFor(new GameDriver.Cond() { boolean holds() { return enemy.state == 3; } }, 3000);
      // as after the enemy's third landed hit: the retreat took it back to the chase, and it
      // fought on
      java.lang.reflect.Field steps = Actor.class.getDeclaredField("retreatSteps");
      steps.setAccessible(true);
      steps.setInt(enemy, 4);
      waitRemoved(enemy);
   }

   /** Waits until the beaten enemy is removed, failing if it leaves its death first. */
   static void waitRemoved(final Actor enemy) {
      GameDriver.waitFor(new GameDriver.Cond() { boolean holds() { return enemy.type == -1 || enemy.state != 3 && enemy.state != 4; } }, 8000);
      assertEquals("removed, state " + enemy.state + ", health " + enemy.health, -1, enemy.type);
   }

   @Test
   public void anEnemyBeatenOverNoGroundPieceStaysInItsDeath() {
      // level 1's ground pieces start at x 0: with the player on piece 150 (y 100), the check
      // column of an enemy at x 30, y 125 lies 50 px left of it, over no piece, where a hurt enemy
      // enters state 86 (it took the beaten one back to the chase)
      GameDriver.startLevel(1);
      place(55, 125);
      player().facing = 0;
      final Actor enemy = Actor.findById(104);
      enemy.posX = 30 << 8;
      enemy.posY = 125 << 8;
      enemy.health = enemy.maxHealth = 1;
      for(int i = 0; i < 5 && enemy.state != 3; ++i) {
         GameDriver.press(FIRE);
         GameDriver.within(10, new GameDriver.Cond() { boolean holds() { return enemy.state == 3; } });
      }

      assertEquals(3, enemy.state);
      waitRemoved(enemy);
   }

   @Test
   public void aThrowThatMeetsNoEnemyLandsAndCanBeTakenAgain() {
      final Actor object = Actor.findById(103);
      Actor.findById(104).posX = 1000 << 8;
      pickUp(object);
      // a step left turns round: the throw goes away from the enemies
      GameDriver.press(key(Canvas.LEFT));
      waitPlayerState(14, 2000);
      assertEquals(0, player().facing);
      int x = object.posX;
      GameDriver.press(FIRE);
      GameDriver.waitFor(new GameDriver.Cond() { boolean holds() { return object.state == 0; } }, 4000);
      assertTrue("flew left", object.posX < x - (20 << 8));
      pickUp(object);
      assertEquals(2, object.state);
   }

   @Test
   public void aThrowStopsAtTheWallOfTheMapsEdge() {
      final Actor object = Actor.findById(103);
      Actor.findById(104).posX = 1000 << 8;
      object.posX = 98 << 8;
      pickUp(object);
      GameDriver.press(key(Canvas.LEFT));
      waitPlayerState(14, 2000);
      GameDriver.press(FIRE);
      GameDriver.waitFor(new GameDriver.Cond() { boolean holds() { return object.state == 0; } }, 4000);
      // the wall column at the left side is x 0 to 10 (it flew on to x -17, off the map)
      assertTrue("x " + (object.posX >> 8), object.posX >= 11 << 8);
      pickUp(object);
      assertEquals(2, object.state);
   }
}
