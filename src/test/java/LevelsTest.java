import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.AfterClass;
import org.junit.Test;

/**
 * Level jobs (21, 26-29) on the headless device: drops of beaten enemies, the level end
 * with the level up and the stat screen, the bonus, chase, time and token levels, achievement
 * pop-ups and the boss levels. Each test starts its own level (data/levels/levelNN.txt) and places
 * the player beside the level's actors; everything else is done with keys.
 */
public class LevelsTest {
   static final int FIRE = -5;
   static final int RIGHT = -4;
   static final int LEFT = -3;

   @AfterClass
   public static void end() throws InterruptedException {
      GameDriver.stop();
   }

   static Actor player() {
      return GameScreen.playerEntity;
   }

   /** Puts the player at a pixel position of the level, standing, and lets a few frames pass. */
   static void place(int x, int y) {
      put(x, y);
      frames(4);
   }

   /** Puts the player at a pixel position of the level, standing, with the camera over it. */
   static void put(int x, int y) {
      player().posX = x << 8;
      player().posY = y << 8;
      player().height = 0;
      // the camera is put over the player too (a hit puts a player off the screen back onto it)
      GameScreen.camera.posX = Math.max(0, x - 88) << 8;
   }

   /** Lets at least n frames of the game loop pass (and 6 more: 300 ms at the game's pace). */
   static void frames(int n) {
      GameDriver.frames(n + 6);
   }

   static void waitFor(GameDriver.Cond c, long ms) {
      GameDriver.waitFor(c, ms);
   }

   /** Waits for the state while the level's cinematic plays (5 advances its story text). */
   static void until(int state) {
      GameDriver.Deadline end = new GameDriver.Deadline(30000);
      while(GameScreen.currentState != state) {
         if(end.passed()) {
            throw new AssertionError("state " + GameScreen.currentState + ", sub-phase " + GameScreen.playMode + ", not " + state);
         }

         if(GameScreen.currentState == 14 && GameScreen.playMode == 1) {
            GameDriver.press(FIRE);
         }

         GameDriver.sleep(50);
      }

      GameDriver.waitState(state, 5000);
   }

   /** Loads the level, waits for play and lets the intro cinematic end. */
   static void loaded(int level) {
      GameDriver.play();
      assertEquals(level, GameScreen.currentLevel);
      GameDriver.settle();
   }

   /** A new game over saved progress (its dialog wipes stats and points), without the tutorial: level 14. */
   static void newGame() {
      GameDriver.newGame(false);
      loaded(14);
   }

   /**
    * Beats the enemy with keys: its health is cut to one hit; once the player stands free, it is put
    * at the enemy's left facing it and strikes at once, in the frames before an attack of the enemy
    * could land; again once the strike is over if the enemy still stands.
    */
   static Actor beat(int id) {
      final Actor enemy = Actor.findById(id);
      enemy.health = 1;
      for(int i = 0; i < 10 && enemy.health > 0; ++i) {
         GameDriver.within(60, new GameDriver.Cond() { boolean holds() { return player().state == 0; } });
         put((enemy.posX >> 8) - 25, enemy.posY >> 8);
         player().facing = 1;
         GameDriver.press(FIRE);
         GameDriver.within(40, new GameDriver.Cond() { boolean holds() { return enemy.health <= 0 || player().state == 0; } });
      }

      assertTrue("enemy " + id + " beaten", enemy.health <= 0);
      return enemy;
   }

   /** The drops (type 24) made in play; level pick-ups have ids from 100. */
   static Actor drop() {
      for(Actor a = Actor.actorLists[1]; a != null; a = a.next) {
         if(a.type == 24 && a.typeId < 100) {
            return a;
         }
      }

      return null;
   }

   /** True while a pop-up of this kind (award id, or item id from achievementCount) is shown. */
   static boolean shown(int kind) {
      int[] kinds = (int[]) GameDriver.field("slotKind");
      int[] states = (int[]) GameDriver.field("slotState");
      for(int i = 0; i < kinds.length; ++i) {
         if(kinds[i] == kind && states[i] != -1) {
            return true;
         }
      }

      return false;
   }

   static int tileAnimatorInt(String name) {
      try {
         java.lang.reflect.Field f = TileAnimator.class.getDeclaredField(name);
         f.setAccessible(true);
         return f.getInt(null);
      } catch (Exception e) {
         throw new RuntimeException(e);
      }
   }

   static int savedInt(int at) {
      byte[] d = GameScreen.saveData;
      return (d[at] & 0xff) << 24 | (d[at + 1] & 0xff) << 16 | (d[at + 2] & 0xff) << 8 | d[at + 3] & 0xff;
   }

   @Test
   public void enemyDropsArePickedUpByTouch() {
      GameDriver.startLevel(14);
      beat(131);
      waitFor(new GameDriver.Cond() { boolean holds() { return drop() != null; } }, 3000);
      place(470, 115);
      GameDriver.frames(30);
      int health = player().health = 50;
      int tokens = GameScreen.statPoints;
      int taken = 0;
      for(Actor d; (d = drop()) != null && taken < 5; ++taken) {
         place(d.posX >> 8, d.posY >> 8);
         assertNotSame("taken", d, drop());
      }

      assertTrue("a drop was there", taken > 0);
      assertTrue("health or tokens rose", player().health > health || GameScreen.statPoints > tokens);
   }

   @Test
   public void levelEndLevelsUpOpensTheStatScreenThenTheNextLevelAndSavesProgress() {
      newGame();
      int stage = Actor.coinCount;
      place(350, 135); // a token: one stat point
      int points = GameScreen.statPoints;
      int power = GameScreen.attackStat;
      place(1035, 115);
      until(19);
      assertEquals("level up", stage + 1, Actor.coinCount);
      assertTrue("stat panel", ((Boolean) GameDriver.field("pendingSkip")).booleanValue());
      GameDriver.frames(6);
      GameDriver.press(RIGHT);
      assertEquals(power + 1, GameScreen.attackStat);
      assertEquals(points - 1, GameScreen.statPoints);
      // left gives a point back, but not below the value last saved
      GameDriver.press(LEFT);
      GameDriver.press(LEFT);
      assertEquals(power, GameScreen.attackStat);
      assertEquals(points, GameScreen.statPoints);
      GameDriver.press(RIGHT);
      GameDriver.press(FIRE);
      assertEquals("stat saved", power + 1, savedInt(24));
      loaded(0);
      assertEquals(0, GameScreen.saveData[9]);
      place(1035, 115);
      until(19);
      GameDriver.frames(6);
      GameDriver.press(FIRE);
      loaded(2);
      assertEquals("progress: level 2 is position 1", 1, GameScreen.saveData[9]);
   }

   @Test
   public void levelFromLevelSelectEndsAtTheMenuAfterATimeChallenge() {
      // left set by a time challenge (command 114 on level 17); the main menu clears it
      Actor.fromExtras = true;
      GameDriver.startLevel(0);
      place(1035, 115);
      until(6);
   }

   @Test
   public void bonusLevelRunsItsTimerAndEndsWhenEveryTokenIsTaken() {
      GameDriver.startLevel(2);
      long left = GameScreen.timeLeftMillis;
      assertTrue("timer from 90 s: " + left, left > 60000 && left <= 90000);
      assertEquals(0, player().state);
      GameDriver.frames(10);
      assertTrue("counts down", GameScreen.timeLeftMillis < left);
      place(350, 135); // the level's only token
      assertEquals("stopped", 106, player().state);
      until(6);
   }

   @Test
   public void bonusLevelEndsWhenTheTimeIsOut() {
      GameDriver.startLevel(9);
      place(470, 115);
      GameScreen.timeLeftMillis = 1000;
      waitFor(new GameDriver.Cond() { boolean holds() { return player().state == 106; } }, 3000);
      until(6);
   }

   @Test
   public void bonusLevelEndingInsideItsBattleZoneEndsTheLevel() {
      GameDriver.startLevel(2);
      place(650, 115);
      waitFor(new GameDriver.Cond() { boolean holds() { return GameScreen.battlezoneId == 120; } }, 3000);
      GameScreen.timeLeftMillis = 1000;
      until(6);
   }

   @Test
   public void timeChallengeAfterABonusLevelTimedOutFromLevelSelectStartsAgain() {
      GameDriver.startLevel(9);
      place(470, 115);
      GameScreen.timeLeftMillis = 1000;
      until(6);
      GameDriver.startLevel(17);
      place(1035, 115);
      until(19);
      // the stat screen's exit: the time challenge again, not the continue question
      waitFor(new GameDriver.Cond() { boolean holds() {
         if(GameScreen.currentState == 19) {
            GameDriver.press(FIRE);
         }

         return GameScreen.currentState == 4 || GameScreen.currentState == 22;
      } }, 10000);
      assertEquals(4, GameScreen.currentState);
      loaded(17);
   }

   @Test
   public void bonusLevelTimedOutInTheStoryAsksToContinueWithLivesRenewed() throws Exception {
      GameDriver.startLevel(9);
      // as reached through the story rather than level select
      java.lang.reflect.Field story = GameScreen.class.getDeclaredField("fromLevelSelect");
      story.setAccessible(true);
      story.setBoolean(null, false);
      Actor.lives = 1;
      place(470, 115);
      GameScreen.timeLeftMillis = 1000;
      until(19);
      GameDriver.frames(6);
      GameDriver.press(FIRE);
      GameDriver.waitState(22, 5000);
      assertEquals(3, Actor.lives);
      GameDriver.press(FIRE);
      loaded(8);
   }

   @Test
   public void level7DropsItsFallingObjectsFromX80ToX400AndStartsWithoutThem() {
      GameDriver.startLevel(7);
      assertFalse(falling());
      // enemy 104 comes for the player once play begins: away, as its hits can drive the player
      // back into the level start's triggers (x 0 to 40), which end the falling objects
      Actor.findById(104).posX = 1000 << 8;
      // trigger 142 at x 80 starts them: one drops every 3 s while play and the level clock go on
      place(90, 115);
      assertTrue(falling());
      waitFor(new GameDriver.Cond() { boolean holds() { return Actor.activeSpawns > 0; } }, 8000);
      final long left = GameScreen.timeLeftMillis;
      waitFor(new GameDriver.Cond() { boolean holds() { return Actor.activeSpawns == 0; } }, 8000);
      waitFor(new GameDriver.Cond() { boolean holds() { return Actor.activeSpawns > 0; } }, 8000);
      assertTrue("clock runs", GameScreen.timeLeftMillis < left);
      assertTrue(GameUtil.thread.isAlive());
      // trigger 145 at x 400 ends them
      place(410, 115);
      assertFalse(falling());
      // left while they drop, the level starts again without them
      place(90, 115);
      assertTrue(falling());
      GameDriver.startLevel(7);
      assertFalse(falling());
      final int x = player().posX;
      GameUtil.canvas.keyPressed(RIGHT);
      waitFor(new GameDriver.Cond() { boolean holds() { return player().posX > x + (20 << 8); } }, 5000);
      GameUtil.canvas.keyReleased(RIGHT);
   }

   static boolean falling() {
      return ((Boolean) GameDriver.field("freezeActors")).booleanValue();
   }

   @Test
   public void chaseLevelLocksTheCameraAheadOfThePlayer() {
      GameDriver.startLevel(11);
      assertTrue(GameScreen.isTimeAttackActive());
      place(300, 115);
      GameDriver.hold(RIGHT, 24);
      // the camera leads: the player stands left of the screen's middle
      assertTrue(player().posX - GameScreen.camera.posX < (GameUtil.screenWidth << 8) / 2);
   }

   @Test
   public void timeChallengeKeepsTheBestTimeAndStartsAgain() {
      GameDriver.startLevel(17);
      assertTrue("the clock starts with the level: " + Actor.elapsedMs, Actor.elapsedMs < 5000);
      GameScreen.bestTime = 1;
      place(1035, 115);
      until(19);
      assertEquals("a slower time is no record", 1, GameScreen.bestTime);
      GameDriver.press(FIRE);
      loaded(17);
      GameScreen.bestTime = 0;
      GameDriver.frames(10);
      place(1035, 115);
      until(19);
      assertTrue(GameScreen.bestTime > 0);
      assertEquals("record saved", GameScreen.bestTime, savedInt(40));
      // the stat screen follows: a stat reaching 300 is an award, saved at once
      GameScreen.achievedMask = 0;
      GameScreen.attackStat = 299;
      GameScreen.statPoints = 1;
      GameDriver.frames(6);
      GameDriver.press(RIGHT);
      assertEquals(300, GameScreen.attackStat);
      assertEquals(1 << GameDriver.intField("maxAttackAward"), GameScreen.achievedMask);
      assertEquals(300, savedInt(24));
   }

   @Test
   public void tokenChallengeCountsItsTokensKeepsTheBestAtItsResultAndTheLeftSoftKeyRetries() {
      GameDriver.startLevel(18);
      GameScreen.bestTokens = 0;
      final int count = Actor.coinCount;
      place(350, 135); // a token: it counts
      waitFor(new GameDriver.Cond() { boolean holds() { return Actor.coinCount > count; } }, 3000);
      place(470, 115);
      Actor.lives = 0;
      player().health = 5;
      place(825, 115); // a quick-time prompt: missed, it hurts (command 137)
      until(20);
      assertTrue(GameScreen.bestTokens > count);
      assertEquals("best kept", Actor.coinCount, GameScreen.bestTokens);
      assertEquals("and saved", GameScreen.bestTokens, savedInt(44));
      GameDriver.frames(6);
      GameDriver.press(GameDriver.LEFT_SOFT);
      loaded(18);
      assertTrue(Actor.lives > 0);
   }

   @Test
   public void achievementPopUpsAreShownAndSaved() throws Exception {
      GameDriver.startLevel(14);
      GameScreen.achievedMask = 0;
      // the token first: it lies left of the battle zone, the enemy right of it
      GameScreen.statPoints = 99;
      final int coinBase = GameDriver.intField("coinBase");
      place(350, 135); // the level's token
      waitFor(new GameDriver.Cond() { boolean holds() { return (GameScreen.achievedMask & 1 << coinBase) != 0; } }, 3000);
      assertTrue(shown(coinBase));
      GameScreen.killCount = 99;
      beat(131);
      waitFor(new GameDriver.Cond() { boolean holds() { return (GameScreen.achievedMask & 1) != 0; } }, 3000);
      assertTrue("100 kills", shown(0));
      assertEquals("saved", 1, GameScreen.saveData[17] & 1);
      // a hit that makes the combo 25, then 60 s in the air
      final int comboBase = GameDriver.intField("comboBase");
      Actor.findById(105).hidden = true;
      Actor.comboTimer = 100000;
      Actor.comboCount = 24;
      beat(104);
      waitFor(new GameDriver.Cond() { boolean holds() { return (GameScreen.achievedMask & 1 << comboBase) != 0; } }, 3000);
      final int airborne = GameDriver.intField("firstAchievementId");
      Actor.findById(108).posX = 1000 << 8; // the power pick-up ahead would end the jump
      java.lang.reflect.Field airTime = Actor.class.getDeclaredField("airTime");
      airTime.setAccessible(true);
      for(int i = 0; i < 3 && (GameScreen.achievedMask & 1 << airborne) == 0; ++i) {
         FightTest.jump();
         // the time in the air so far: just under 60 s
         for(int t = 0; t < 50 && player().height > 0 && (GameScreen.achievedMask & 1 << airborne) == 0; ++t) {
            airTime.setInt(null, 59999);
            GameDriver.frames(1);
         }
      }

      assertTrue("airborne", (GameScreen.achievedMask & 1 << airborne) != 0);
   }

   @Test
   public void awardWithAFollowUpPopUpIsKeptWhileEverySlotIsBusy() {
      GameDriver.startLevel(14);
      GameScreen.achievedMask = 1;
      int[] states = (int[]) GameDriver.field("slotState");
      int[] timers = (int[]) GameDriver.field("slotTimer");
      java.util.Arrays.fill(states, 1); // five pop-ups held on screen
      java.util.Arrays.fill(timers, 100000);
      GameScreen.killCount = 199;
      beat(131); // the 200th kill: award 1, which brings the slotIdTop pop-up
      waitFor(new GameDriver.Cond() { boolean holds() { return (GameScreen.achievedMask & 2) != 0; } }, 3000);
      PlayTest.assertLoopRuns();
      java.util.Arrays.fill(states, -1);
   }

   @Test
   public void comicPopUpNamesTheComicAndAwardsNothing() {
      GameDriver.startLevel(3);
      GameScreen.achievedMask = 0;
      place(380, 110); // comic 3
      assertTrue((GameScreen.unlockMask & 1 << 3) != 0);
      assertEquals(0, GameScreen.achievedMask);
      assertTrue(shown(GameScreen.achievementCount + 3));
   }

   @Test
   public void bossLevelDrawsTheSecondLayerFramesTheBossAndTheLastEndsTheGame() {
      GameDriver.startLevel(15);
      // layer 2 (entries 6..8) has the map size of layer 1 and is drawn over it (the active layer)
      assertEquals(TileAnimator.layerState[1][2], TileAnimator.layerState[2][2]);
      assertEquals(TileAnimator.layerState[1][3], TileAnimator.layerState[2][3]);
      assertEquals(2, tileAnimatorInt("overlayLayerId"));
      final Actor boss = Actor.findById(160);
      assertEquals(27, boss.type);
      // facing away from the boss, the camera still frames both: its middle moves to the boss's
      // side (the boss walks up to the player: a moment comes where it stands right of it)
      boolean framed = false;
      for(int i = 0; i < 4 && !framed; ++i) {
         place((boss.posX >> 8) - 140, boss.posY >> 8);
         GameDriver.hold(LEFT, 2);
         framed = GameDriver.within(80, new GameDriver.Cond() { boolean holds() {
            int middle = GameScreen.camera.posX + (GameUtil.screenWidth << 7);
            return boss.posX > player().posX + 2560 && middle > player().posX;
         } });
      }

      assertTrue("boss camera", framed);
      beat(160);
      until(27);
      assertEquals("game completed", 1, GameScreen.saveData[38]);
   }

   @Test
   public void lastBossFiresItsShotsAndTheFirstSpecialStrikesItDown() {
      GameDriver.startLevel(15);
      final Actor boss = Actor.findById(160);
      // it glides to its waypoint beside the player (x 110): put near it
      boss.posX = 130 << 8;
      waitFor(new GameDriver.Cond() { boolean holds() { return boss.state == 65; } }, 10000);
      // 65 fires a shot each time animation 24/25 passes frame 1; after the third comes 82
      waitFor(new GameDriver.Cond() { boolean holds() { return boss.state != 65; } }, 10000);
      // the level's first special: a strike of its flurry takes the boss's last health
      boss.health = 1;
      Actor.aggression = 1000;
      FightTest.star();
      waitFor(new GameDriver.Cond() { boolean holds() { return boss.health <= 0; } }, 8000);
      until(27);
      assertEquals("game completed", 1, GameScreen.saveData[38]);
   }

   @Test
   public void bossKeepsLosingHealthToLightHitsAfterTheSecond() {
      GameDriver.startLevel(15);
      final Actor boss = Actor.findById(160);
      GameScreen.invincible = true;
      try {
         // single presses are light hits: each one that connects takes health, the third and on too
         int hits = 0;
         for(int i = 0; i < 60 && hits < 4; ++i) {
            final int before = boss.health;
            GameDriver.within(60, new GameDriver.Cond() { boolean holds() { return player().state == 0; } });
            put((boss.posX >> 8) - 25, boss.posY >> 8);
            player().facing = 1;
            GameDriver.press(FIRE);
            if(GameDriver.within(40, new GameDriver.Cond() { boolean holds() { return boss.health < before; } })) {
               ++hits;
            }
         }

         assertEquals("hits that took the boss's health", 4, hits);
      } finally {
         GameScreen.invincible = false;
      }
   }
}
