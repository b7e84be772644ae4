import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import javax.microedition.lcdui.Canvas;
import org.junit.AfterClass;
import org.junit.Test;

/**
 * In play (state 14), driven by keys on the headless device. Each test starts a fresh level through
 * the game's menus (GameDriver.startLevel; data/levels/levelNN.txt gives the layout) and places
 * the player beside the actors it needs; everything else is done with keys.
 */
public class PlayTest {
   static final int FIRE = -5;
   static final int ZERO = Canvas.KEY_NUM0;
   static final int STAR = Canvas.KEY_STAR;

   @AfterClass
   public static void end() throws InterruptedException {
      GameDriver.stop();
   }

   static Actor player() {
      return GameScreen.playerEntity;
   }

   static int key(int gameAction) {
      return GameDriver.action(gameAction);
   }

   /** Holds the key through the frames the game runs in ms (one per 50 ms), then lets two frames pass. */
   static void hold(int keyCode, int ms) {
      GameDriver.hold(keyCode, (ms + GameUtil.FRAME_PERIOD - 1) / GameUtil.FRAME_PERIOD);
      GameDriver.frames(2);
   }

   /** Holds the key until the condition holds (at most ms), then releases it. */
   static void holdUntil(int keyCode, GameDriver.Cond c, long ms) {
      GameUtil.canvas.keyPressed(keyCode);
      try {
         GameDriver.waitFor(c, ms);
      } finally {
         GameUtil.canvas.keyReleased(keyCode);
      }
      GameDriver.frames(2);
   }

   /** Puts the player at a pixel position of the level, standing, and lets a few frames pass. */
   static void place(int x, int y) {
      player().posX = x << 8;
      player().posY = y << 8;
      player().height = 0;
      // the camera is put over the player too (a hit puts a player off the screen back onto it)
      GameScreen.camera.posX = Math.max(0, x - 88) << 8;
      GameDriver.frames(6);
      // then the camera stays put for 5 frames
      for(int i = 0, still = 0; still < 5; ++i) {
         assertTrue("camera still", i < 80);
         int c = GameScreen.camera.posX;
         GameDriver.frames(1);
         still = c == GameScreen.camera.posX ? still + 1 : 0;
      }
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

   static void waitPlayerState(final int state, long ms) {
      GameDriver.waitFor(new GameDriver.Cond() { boolean holds() { return player().state == state; } }, ms);
   }

   /** Waits until the story text's box has opened on its page (sub-phase 0: from then on 5 is read). */
   static void waitText(final String text, long ms) {
      GameDriver.waitFor(new GameDriver.Cond() { boolean holds() { return GameScreen.playMode == 1 && text.equals(GameScreen.dialogText) && GameDriver.intField("introStep") == 0; } }, ms);
   }

   static boolean flag(String name) {
      return ((Boolean) GameDriver.field(name)).booleanValue();
   }

   /** The game loop still runs: frames go on (an exception in update or paint ends its thread). */
   static void assertLoopRuns() {
      final int frame = GameScreen.frameCount;
      assertTrue("game thread alive", GameUtil.thread.isAlive());
      GameDriver.waitFor(new GameDriver.Cond() { boolean holds() { return GameScreen.frameCount != frame; } }, 2000);
   }

   /** White pixels (the colour of the story text and of the speech bubble) in a rectangle of the frame drawn. */
   static int white(int x, int y, int w, int h) {
      int left = Math.max(0, x), top = Math.max(0, y);
      w = Math.min(GameUtil.screenWidth, x + w) - left;
      h = Math.min(GameUtil.screenHeight, y + h) - top;
      if(w <= 0 || h <= 0) {
         return 0;
      }

      int[] rgb = new int[w * h];
      GameUtil.backBuffer.getRGB(rgb, 0, w, left, top, w, h);
      int n = 0;
      for(int i = 0; i < rgb.length; ++i) {
         if((rgb[i] & 0xffffff) == 0xffffff) {
            ++n;
         }
      }

      return n;
   }

   @Test
   public void pickUpsRaiseHealthLivesTokensAndUnlockTheComic() {
      GameDriver.startLevel(14);
      player().health = 50;
      place(260, 100);
      assertEquals(80, player().health);
      int lives = Actor.lives;
      place(290, 135);
      assertEquals(lives + 1, Actor.lives);
      int tokens = GameScreen.statPoints;
      place(350, 135);
      assertEquals(tokens + 1, GameScreen.statPoints);
      place(380, 110);
      assertTrue("comic 14", (GameScreen.unlockMask & 1 << 14) != 0);
      // taken once: standing there again changes nothing
      lives = Actor.lives;
      place(290, 135);
      assertEquals(lives, Actor.lives);
   }

   @Test
   public void starStartsTheRageSpecialOnlyWithAFullMeter() {
      GameDriver.startLevel(14);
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
   public void rightSoftPausesAndResumeReturnsToPlay() {
      GameDriver.startLevel(14);
      GameDriver.press(GameDriver.RIGHT_SOFT);
      GameDriver.waitState(10, 3000);
      GameDriver.choose(78);
      GameDriver.waitState(14, 3000);
   }

   @Test
   public void arrowsWalkThenRunAndDigitsMoveDiagonally() {
      GameDriver.startLevel(14);
      Actor.findById(104).posX = 1000 << 8; // once play begins it comes for the player, whose moves its hits cut short
      place(300, 115);
      int x = player().posX;
      int camera = GameScreen.camera.posX;
      GameUtil.canvas.keyPressed(key(Canvas.RIGHT));
      waitPlayerState(11, 2000);
      GameUtil.canvas.keyReleased(key(Canvas.RIGHT));
      assertTrue("moved right", player().posX > x + 5120);
      assertTrue("camera followed", GameScreen.camera.posX > camera);
      x = player().posX;
      hold(key(Canvas.LEFT), 400);
      assertTrue("moved left", player().posX < x);
      place(300, 130);
      int y = player().posY;
      hold(key(Canvas.UP), 400);
      assertTrue("moved up", player().posY < y);
      // 9 is down-right, 1 up-left: both axes at once
      place(300, 115);
      x = player().posX;
      y = player().posY;
      hold(Canvas.KEY_NUM9, 400);
      assertTrue("9 moves right", player().posX > x);
      assertTrue("9 moves down", player().posY > y);
      hold(key(Canvas.LEFT), 100);
      place(300, 115);
      x = player().posX;
      y = player().posY;
      hold(Canvas.KEY_NUM1, 400);
      assertTrue("1 moves left", player().posX < x);
      assertTrue("1 moves up", player().posY < y);
   }

   @Test
   public void zeroJumpsAndAgainInTheAirJumpsTwice() {
      GameDriver.startLevel(14);
      // facing left: both jumps (some 120 px on each) land clear of the trigger areas; the
      // pick-ups they pass over are moved off (the power one would end the first jump in 113)
      for(int id = 106; id <= 110; ++id) {
         Actor.findById(id).posX = 1000 << 8;
      }
      place(470, 115);
      hold(key(Canvas.LEFT), 100);
      waitPlayerState(0, 2000);
      // as below, a press in the frame a turn or a step ends is not read: pressed again then
      for(int i = 0; i < 3 && player().height == 0; ++i) {
         GameDriver.press(ZERO);
      }
      assertTrue(player().height > 0);
      waitPlayerState(0, 5000);
      GameDriver.press(ZERO);
      GameDriver.waitFor(new GameDriver.Cond() { boolean holds() { return player().height > 5120; } }, 2000);
      // a press in the one frame the rising animation ends is not read: pressed again then
      for(int i = 0; i < 3 && player().state == 5; ++i) {
         GameDriver.press(ZERO);
      }
      assertEquals(62, player().state);
      waitPlayerState(0, 5000);
   }

   @Test
   public void speechBubbleOverTheEnemyAdvancesWithFire() {
      GameDriver.startLevel(14);
      // trigger 105 at x 150 runs cinematic 6: the enemy's speech bubble (sub-phase 1) and an actor track
      place(150, 115);
      GameDriver.waitFor(new GameDriver.Cond() { boolean holds() { return GameScreen.playMode == 1 && Actor.findById(104).bubbleType == 401; } }, 3000);
      GameDriver.frames(6);
      GameDriver.press(FIRE);
      GameDriver.waitFor(new GameDriver.Cond() { boolean holds() { return GameScreen.playMode == 0; } }, 5000);
      // its actor track has moved the object 103 from x 110 to 130
      assertEquals(130 << 8, Actor.findById(103).posX);
   }

   @Test
   public void speechBubbleIsDrawnOverTheSpeakerAndWaitsForFire() {
      GameDriver.startLevel(14);
      final Actor enemy = Actor.findById(104);
      enemy.posX = 200 << 8; // on the screen beside the player
      place(150, 115);
      GameDriver.waitFor(new GameDriver.Cond() { boolean holds() { return GameScreen.playMode == 1 && enemy.bubbleType == 401; } }, 3000);
      // the bubble's white box ends 56 px above the speaker's feet on the screen, over its x
      GameDriver.waitFor(new GameDriver.Cond() { boolean holds() { return white(enemy.baseX - 12, enemy.baseY - 61, 25, 4) > 40; } }, 3000);
      GameDriver.frames(40);
      assertEquals(1, GameScreen.playMode);
      assertEquals(401, enemy.bubbleType);
      GameDriver.press(FIRE);
      GameDriver.waitFor(new GameDriver.Cond() { boolean holds() { return GameScreen.playMode == 0 && enemy.bubbleType == -1; } }, 5000);
   }

   @Test
   public void tutorialFromANewGamePlaysOnceItsIntroEnds() {
      GameDriver.newGame(true);
      GameDriver.play();
      assertEquals(GameScreen.levelIds[14], GameScreen.currentLevel);
      // the end of each cinematic (sub-phase 3) is cut short on the tutorial level
      GameDriver.settle();
      hold(key(Canvas.RIGHT), 300);
      assertTrue("player moves", player().posX > 5120);
   }

   @Test
   public void leftSoftHeldSkipsTheIntroCinematic() {
      GameDriver.openLevel(14);
      // the intro: story text 400 waits for 5, then a 3.3 s camera glide that held left soft ends
      waitText("T400", 5000);
      GameDriver.press(FIRE);
      GameDriver.waitFor(new GameDriver.Cond() { boolean holds() { return GameScreen.playMode == 2; } }, 3000);
      // timed in the game's own time (the ms of its frames in this state)
      int start = GameDriver.intField("stateMillis");
      holdUntil(GameDriver.LEFT_SOFT, new GameDriver.Cond() { boolean holds() { return GameScreen.playMode == 0; } }, 3000);
      assertTrue("skipped", GameDriver.intField("stateMillis") - start < 2500);
      GameDriver.frames(10);
      assertEquals(0, GameScreen.playMode);
      hold(key(Canvas.RIGHT), 300);
      assertTrue("player moves", player().posX > 5120);
   }

   @Test
   public void enemiesHoldStillWhileTheIntroPlaysAndFightAfterIt() {
      GameDriver.openLevel(14);
      waitText("T400", 5000);
      final Actor near = Actor.findById(104);
      final Actor far = Actor.findById(131);
      final int x = near.posX, farX = far.posX, health = player().health;
      GameDriver.frames(60);
      assertEquals(x, near.posX);
      assertEquals(farX, far.posX);
      assertEquals(health, player().health);
      GameDriver.press(FIRE);
      GameDriver.settle();
      // play goes on: the enemy comes for the player
      GameDriver.waitFor(new GameDriver.Cond() { boolean holds() { return near.posX != x; } }, 5000);
   }

   @Test
   public void storyTextIsDrawnAndWaitsForFire() {
      GameDriver.openLevel(14);
      // the intro's text 400: its box opens, its page (sub-phase 0) is drawn from x 14, y 154
      waitText("T400", 5000);
      GameDriver.waitFor(new GameDriver.Cond() { boolean holds() { return GameDriver.intField("introStep") == 0 && white(14, 154, 60, 14) > 0; } }, 3000);
      GameDriver.frames(40);
      assertEquals(1, GameScreen.playMode);
      assertEquals(0, GameDriver.intField("introStep"));
      // its only page: 5 closes the box, and the intro's camera glide goes on
      GameDriver.press(FIRE);
      GameDriver.waitFor(new GameDriver.Cond() { boolean holds() { return GameScreen.playMode != 1; } }, 5000);
   }

   /**
    * Level 1's intro camera track (keys 0, 30, 50: camera 0 0, 240 0, 0 0) with its second key
    * moved to the given key and given the opcode, started and advanced tick by tick with play
    * paused, so that no play camera moves the view between ticks.
    */
   static void runIntroCamera(int key, int opcode, int ticks) throws Exception {
      GameDriver.startLevel(1);
      GameDriver.press(GameDriver.RIGHT_SOFT);
      GameDriver.waitState(10, 5000);
      byte[] types = (byte[]) GameDriver.field("trackTypes");
      int track = 0;
      while(types[track] != 1) {
         ++track;
      }

      // the type and flags bytes, the entry count, then the first record: key, count, opcode, x, y
      int second = GameScreen.trackOffsets[track] + 4 + 8;
      GameScreen.cinemaBytes[second] = (byte) key;
      GameScreen.cinemaBytes[second + 1] = (byte) (key >> 8);
      GameScreen.cinemaBytes[second + 3] = (byte) opcode;
      Method start = GameScreen.class.getDeclaredMethod("startTrack", int.class, boolean.class);
      Method advance = GameScreen.class.getDeclaredMethod("advanceTrack", int.class);
      start.setAccessible(true);
      advance.setAccessible(true);
      start.invoke(null, track, false);
      for(int i = 0; i < ticks; ++i) {
         advance.invoke(null, track);
      }
   }

   @Test
   public void aCameraGlideOfHalfAPixelATickMovesTheView() throws Exception {
      // 240 px over 480 ticks: after the key 0 and 100 ticks of glide the view is at x 50
      runIntroCamera(480, 11, 101);
      assertEquals(50, TileAnimator.layerState[1][12]);
   }

   @Test
   public void centeringTheCameraOnAPointMovesTheActorsOnScreen() throws Exception {
      // key 1 centres the camera on x 240: the view jumps to 152 and the player's screen x with it
      runIntroCamera(1, 12, 2);
      assertEquals(152, TileAnimator.layerState[1][12]);
      assertEquals((player().posX >> 8) - 152, player().baseX);
   }

   @Test
   public void climbLevelWallIsClimbedWithUpAndWalkedOn() {
      // level 1: ground 150 (top y 100) meets the higher piece 151 (top y 40) at x 440
      GameDriver.startLevel(1);
      place(440, 115);
      holdUntil(key(Canvas.RIGHT), new GameDriver.Cond() { boolean holds() { return player().state == 99; } }, 3000);
      int x = player().posX;
      // up climbs; past the wall's top the player steps onto the piece, 60 px further back
      holdUntil(key(Canvas.UP), new GameDriver.Cond() { boolean holds() { return player().state != 99; } }, 4000);
      waitPlayerState(0, 3000);
      assertEquals(55 << 8, player().posY);
      assertEquals(0, player().height);
      hold(key(Canvas.RIGHT), 300);
      assertTrue("walks on the top", player().posX > x);
   }

   @Test
   public void flyTriggerLiftsThePlayerAndTheEndTriggerLandsIt() {
      GameDriver.startLevel(14);
      // trigger 111 (kind 14) at x 420 starts the flight, 112 (kind 15) at x 520 ends it
      place(390, 115);
      holdUntil(key(Canvas.RIGHT), new GameDriver.Cond() { boolean holds() { return player().state == 101; } }, 3000);
      int height = player().height;
      hold(key(Canvas.UP), 500);
      assertTrue("flies up", player().height > height);
      holdUntil(key(Canvas.RIGHT), new GameDriver.Cond() { boolean holds() { return player().state != 101; } }, 4000);
      waitPlayerState(0, 3000);
      // landed on the roof behind the street, where the player walks on
      assertTrue(player().posY >= 0 && player().posY < 50 << 8);
      int y = player().posY;
      hold(key(Canvas.DOWN), 500);
      assertTrue("walks", player().posY > y);
   }

   @Test
   public void flightStartsAgainAfterFlyingDownToTheFloor() {
      GameDriver.startLevel(14);
      place(390, 115);
      holdUntil(key(Canvas.RIGHT), new GameDriver.Cond() { boolean holds() { return player().state == 101; } }, 3000);
      holdUntil(key(Canvas.DOWN), new GameDriver.Cond() { boolean holds() { return player().state != 101; } }, 4000);
      waitPlayerState(0, 3000);
      // the landing lets the kind-14 trigger lift the player again
      place(390, 115);
      holdUntil(key(Canvas.RIGHT), new GameDriver.Cond() { boolean holds() { return player().state == 101; } }, 3000);
   }

   @Test
   public void quickTimePromptAnsweredInTime() {
      GameDriver.startLevel(14);
      // trigger 130 runs cinematic 3: prompt key 5 until key 40, answered -> cinematic 4 (text 402)
      place(825, 115);
      GameDriver.waitFor(new GameDriver.Cond() { boolean holds() { return flag("aimActive"); } }, 3000);
      GameDriver.press(FIRE);
      assertTrue("answered", flag("cinemaQueued"));
      waitText("T402", 15000);
      GameDriver.press(FIRE);
      GameDriver.waitFor(new GameDriver.Cond() { boolean holds() { return GameScreen.playMode == 0; } }, 5000);
   }

   @Test
   public void quickTimePromptMissedHurts() {
      GameDriver.startLevel(14);
      place(825, 115);
      GameDriver.waitFor(new GameDriver.Cond() { boolean holds() { return flag("aimActive"); } }, 3000);
      // missed -> cinematic 5: command 137 takes 10, text 403
      waitText("T403", 15000);
      assertFalse(flag("aimActive"));
      assertFalse(flag("cinemaQueued"));
   }

   @Test
   public void battleZoneHoldsTheCameraAndItsEnemiesAttack() {
      GameDriver.startLevel(14);
      place(580, 115);
      GameDriver.waitFor(new GameDriver.Cond() { boolean holds() { return GameScreen.battlezoneId == 120; } }, 3000);
      GameDriver.waitFor(new GameDriver.Cond() { boolean holds() { return !Actor.findById(121).hidden; } }, 3000);
      Actor zone = Actor.findById(120);
      hold(key(Canvas.LEFT), 1500);
      // the camera stops at the zone's left limit, the player 7 px inside the zone
      assertEquals(GameScreen.leftLimit, GameScreen.camera.posX);
      assertTrue(GameScreen.leftLimit > zone.bounds[0] - (20 << 8));
      assertTrue("player held on the screen", player().posX > GameScreen.leftLimit);
      // the enemies come and hit the player
      besideUntilHit(Actor.findById(122), player().health);
   }

   /**
    * Puts the player beside the zone's enemy again until a hit takes its health below health. After
    * an attack an enemy stands for params[9] updates (template p4, some 40 s), and with two other
    * enemies near the player it keeps its band (pickBehavior) and so never chases: enemies 104 and
    * 131, which walk into the zone, are put out of the way.
    */
   static void besideUntilHit(Actor enemy, final int health) {
      for(int id : new int[] {104, 131}) {
         Actor.findById(id).posX = 1000 << 8;
         Actor.findById(id).hidden = true;
      }

      GameDriver.Deadline end = new GameDriver.Deadline(30000);
      while(player().health >= health) {
         assertFalse("hit", end.passed());
         place((enemy.posX >> 8) - 20, enemy.posY >> 8);
         GameDriver.within(40, new GameDriver.Cond() { boolean holds() { return player().health < health; } });
      }
   }

   @Test
   public void anEnemyWithTwoMoreNearThePlayerBacksOffAndWaits() {
      GameDriver.startLevel(14);
      place(200, 112);
      final Actor enemy = Actor.findById(104);
      enemy.posX = 220 << 8;
      enemy.posY = 112 << 8;
      for(int id : new int[] {121, 131}) {
         Actor.findById(id).posX = 240 << 8;
         Actor.findById(id).posY = 112 << 8;
      }

      // beside the player (its band covers it), it idles 2000 ms instead of choosing a move
      GameDriver.waitFor(new GameDriver.Cond() { boolean holds() { return enemy.state == 0; } }, 5000);
      for(int i = 0; i < 40; ++i) {
         GameDriver.frames(1);
         assertEquals("frame " + i, 0, enemy.state);
      }
   }

   @Test
   public void aWallRefusesTheSameStepAskedTwice() throws Exception {
      GameDriver.startLevel(14);
      GameDriver.press(GameDriver.RIGHT_SOFT);
      GameDriver.waitState(10, 5000);
      // the map's left wall column (x 0 to 10), paused so that nothing asks in between
      Method canMoveTo = Actor.class.getDeclaredMethod("canMoveTo", int.class, int.class, boolean.class);
      canMoveTo.setAccessible(true);
      for(int i = 0; i < 2; ++i) {
         assertEquals("ask " + i, Boolean.FALSE, canMoveTo.invoke(player(), 5 << 8, 115 << 8, false));
      }
   }

   @Test
   public void beatenZoneEnemiesDieAndTheWaveSpawnsMore() {
      GameDriver.startLevel(14);
      // the enemies outside the zone walk in and would count as standing: hidden
      Actor.findById(104).hidden = true;
      Actor.findById(131).hidden = true;
      place(600, 115);
      GameDriver.waitFor(new GameDriver.Cond() { boolean holds() { return GameScreen.battlezoneId == 120 && !Actor.findById(122).hidden; } }, 3000);
      // the level's enemies beaten with the combo; with fewer than 2 standing (cap 2), wave 123
      // sends its own enemies
      GameDriver.Deadline end = new GameDriver.Deadline(60000);
      while(true) {
         assertFalse("wave enemy", end.passed());
         Actor enemy = null;
         boolean wave = false;
         for(Actor a = Actor.actorLists[1]; a != null; a = a.next) {
            if(a.type == 6 && !a.hidden && a.health > 0) {
               if(a.typeId != 104 && a.typeId != 121 && a.typeId != 122 && a.typeId != 131) {
                  wave = true;
               }
               enemy = a;
            }
         }

         if(wave) {
            break;
         }

         if(enemy != null) {
            player().health = player().maxHealth;
            enemy.health = Math.min(enemy.health, 5);
            place((enemy.posX >> 8) - 20, enemy.posY >> 8);
            hold(key(Canvas.RIGHT), 60);
            GameDriver.press(FIRE, 3);
         }
         GameDriver.frames(6);
      }

      assertEquals(120, GameScreen.battlezoneId);
   }

   @Test
   public void aBattleZoneGivenUpShowsTheGoHint() {
      GameDriver.startLevel(0);
      place(600, 115);
      GameDriver.waitFor(new GameDriver.Cond() { boolean holds() { return GameScreen.battlezoneId == 120 && !Actor.findById(122).hidden; } }, 3000);
      // none of the zone's enemies (nor its wave) left standing: after a second the zone is given
      // up, its cinematic 2 plays, and play goes on with the go hint
      Actor.findById(121).hidden = true;
      Actor.findById(122).hidden = true;
      Actor.findById(123).hidden = true;
      GameDriver.waitFor(new GameDriver.Cond() { boolean holds() { return GameScreen.battlezoneId == -1; } }, 10000);
      GameDriver.settle();
      assertTrue("go hint", GameScreen.cinemaReady);
   }

   @Test
   public void deathCostsALifeAndTheLastOneEndsInTheResultScreen() {
      GameDriver.startLevel(14);
      Actor.lives = 1;
      place(600, 115);
      final Actor enemy = Actor.findById(122);
      player().health = 1;
      // hit by the zone's enemies: a life less, full health, back in play
      besideUntilHit(enemy, 1);
      GameDriver.waitFor(new GameDriver.Cond() { boolean holds() { return Actor.lives == 0; } }, 15000);
      GameDriver.waitFor(new GameDriver.Cond() { boolean holds() { return player().health > 100; } }, 8000);
      waitPlayerState(0, 8000);
      assertEquals(14, GameScreen.currentState);
      // no life left: the result screen (20); left soft plays the level again
      player().health = 1;
      besideUntilHit(enemy, 1);
      GameDriver.waitState(20, 15000);
      assertEquals(0, player().health);
      GameDriver.press(GameDriver.LEFT_SOFT);
      GameDriver.play();
      assertEquals(14, GameScreen.currentLevel);
   }

   @Test
   public void deathOnLevel7CostsALifeAndPlayGoesOn() {
      // level 7's death plays the player's animation 189 + facing
      GameDriver.startLevel(7);
      final int lives = Actor.lives = 2;
      place(600, 115);
      final Actor enemy = Actor.findById(122);
      player().health = 1;
      // beside the zone's enemy until it hits
      besideUntilHit(enemy, 1);

      GameDriver.waitFor(new GameDriver.Cond() { boolean holds() { return Actor.lives == lives - 1; } }, 15000);
      GameDriver.waitFor(new GameDriver.Cond() { boolean holds() { return player().health > 100; } }, 8000);
      waitPlayerState(0, 8000);
      assertEquals(14, GameScreen.currentState);
      assertLoopRuns();
   }

   @Test
   public void hudDrawsGaugesTimersArrowsAndCombos() {
      GameDriver.startLevel(14);
      // health bar, token count, progress segments; an enemy's gauge once it is hit; the combo
      // counter from 3 hits
      place(600, 115);
      GameDriver.waitFor(new GameDriver.Cond() { boolean holds() { return !Actor.findById(122).hidden; } }, 3000);
      Actor enemy = Actor.findById(122);
      enemy.health = 1000;
      GameDriver.Deadline end = new GameDriver.Deadline(20000);
      while(!(Actor.comboCount > 2 && Actor.comboTimer > 0)) {
         assertFalse("combo of 3", end.passed());
         player().health = player().maxHealth;
         place((enemy.posX >> 8) - 20, enemy.posY >> 8);
         hold(key(Canvas.RIGHT), 60);
         GameDriver.press(FIRE, 3);
      }

      assertNotNull(Actor.attacker);
      assertLoopRuns();
      // bonus level 2: time left, token markers and the arrow towards the nearest token
      GameDriver.startLevel(2);
      assertTrue(GameScreen.timeLeftMillis > 0);
      assertNotNull(GameScreen.nearestTarget);
      assertLoopRuns();
      // time challenge 17: the level clock
      GameDriver.startLevel(17);
      hold(key(Canvas.RIGHT), 500);
      assertLoopRuns();
   }
}
