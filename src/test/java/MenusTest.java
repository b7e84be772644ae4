/*
 * Drives the game's menus by key presses through GameDriver and checks the outcome in three
 * places: state numbers and fields of GameScreen, the saved record, and pixels of the back buffer.
 * Before each test, menu() returns the game to the main menu (state 6) and looks up the key codes.
 * All tests share GameScreen's static saveData, unlockMask and achievedMask, so tests that change
 * the masks clear them again before they end. Tests run in name order, so y_ and z_ come last: z_
 * ends the game thread and restarts it, and end() then stops the game.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The menus of GloftSPDN run on the headless device and driven by keys, one test per job. Each
 * test starts and ends on the main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest {
   /**
    * Key codes for the game actions, filled in by menu() before each test, so they are read only
    * inside tests.
    */
   static int FIRE;
   static int LEFT;
   static int RIGHT;

   @Before
   public void menu() {
      GameDriver.toMenu();
      // GameDriver.action turns a Canvas game action into the key code that is pressed.
      FIRE = GameDriver.action(Canvas.FIRE);
      LEFT = GameDriver.action(Canvas.LEFT);
      RIGHT = GameDriver.action(Canvas.RIGHT);
   }

   @AfterClass
   public static void end() throws InterruptedException {
      GameDriver.stop();
   }

   static byte[] stored() {
      // The stored record uses the same byte layout as saveData: byte 9 is the saved position,
      // byte 13 holds unlockMask (5 is stored as 5 in f_), and bytes 1 and 3 are the sound and
      // vibration switches set in e_.
      return GameUtil.loadRecord("Spidey5");
   }

   /** Progress as a finished level saves it; the main menu is opened again to show it. */
   static void progress(int position) {
      GameScreen.saveData[9] = (byte) position;
      // Saving alone does not redraw the menu, so credits (41, state 15) are opened and left with
      // right soft; the main menu is then rebuilt and Continue (77) appears only when the position
      // is not 0.
      GameScreen.saveGame();
      GameDriver.choose(41);
      GameDriver.waitState(15, 5000);
      GameDriver.press(GameDriver.RIGHT_SOFT);
      GameDriver.waitState(6, 5000);
   }

   static void back(int state) {
      // Right soft is pressed only once no dialog is open, and the helper then waits for the given
      // state, such as 6 for the main menu or 10 for pause.
      GameDriver.waitFor(new GameDriver.Cond() { boolean holds() { return !GameDriver.dialogOpen(); } }, 5000);
      GameDriver.press(GameDriver.RIGHT_SOFT);
      GameDriver.waitState(state, 5000);
   }

   /**
    * Matched against pixels whose alpha byte has been masked off; anti-aliased pixels of any other
    * shade do not count.
    */
   static final int WHITE = 0xffffff;
   static final int GREY = 0x7f7f7f;

   /** Rows of the screen from y0 to y1 (inclusive) that hold a pixel of text in this colour. */
   static boolean[] rowsWith(int rgb, int y0, int y1) {
      int w = GameUtil.screenWidth;
      int[] px = new int[w * (y1 - y0 + 1)];
      // Reads the whole screen width for rows y0 to y1 into px, one row after another, so pixel i
      // belongs to row i / w of the band.
      GameUtil.backBuffer.getRGB(px, 0, w, 0, y0, w, y1 - y0 + 1);
      boolean[] rows = new boolean[y1 - y0 + 1];
      for(int i = 0; i < px.length; ++i) {
         // With y0 30, the pixel at index 3 * w + 10 sets rows[3], which is screen y 33.
         rows[i / w] |= (px[i] & 0xffffff) == rgb;
      }

      return rows;
   }

   /**
    * The colour of the menu entry's text (white, or grey when it is drawn disabled) in the list
    * the screen centres on y, as drawMenuItems lays it out: 13 pixels a row from the scroll on.
    */
   static int entryColour(final int entry, int centre) {
      int count = GameDriver.intField("itemCount");
      int rows = Math.min(count, GameDriver.intField("menuVisibleRows"));
      // The list is centred on centre with 13 px per row, and the entry's slot counts from
      // scrollOffset. Adding count keeps the modulus non-negative. Example: count 6, 4 visible
      // rows, scroll 5, entry 1, centre 78 gives top 78 - 19 = 59, slot (1 - 5 + 6) % 6 = 2, and y
      // = 59 + 26 = 85.
      final int y = centre - ((rows - 1) * 13 >> 1) + (entry - GameDriver.intField("scrollOffset") + count) % count * 13;
      // A one-slot array, because the anonymous Cond can only capture final variables but must
      // hand back the colour it found.
      final int[] colour = new int[1];
      GameDriver.waitFor(new GameDriver.Cond() { boolean holds() {
         // White is tested before grey within 5 px of y; the Cond is retried until either colour
         // is drawn there.
         colour[0] = contains(rowsWith(WHITE, y - 5, y + 5)) ? WHITE : contains(rowsWith(GREY, y - 5, y + 5)) ? GREY : 0;
         return colour[0] != 0;
      } }, 5000);
      return colour[0];
   }

   static boolean contains(boolean[] rows) {
      for(int i = 0; i < rows.length; ++i) {
         if(rows[i]) {
            return true;
         }
      }

      return false;
   }

   /** Selects a locked entry: the screen stays. */
   static void locked(int textId) {
      int state = GameScreen.currentState;
      GameDriver.choose(textId);
      // Six frames give a real selection time to change the state before the check.
      GameDriver.frames(6);
      assertEquals(textId + " is locked", state, GameScreen.currentState);
   }

   @Test
   public void a_bootShowsTheMainMenu() {
      assertEquals(6, GameScreen.currentState);
      // Text ids of the main menu entries; indexOf returns -1 for an entry that is not listed.
      int[] entries = {33, 45, 333, 49, 38, 39, 41, 43};
      for(int i = 0; i < entries.length; ++i) {
         assertTrue("entry " + entries[i], GameDriver.indexOf(entries[i]) >= 0);
      }
   }

   @Test
   public void b_newGameAsksOverwriteThenTutorial() {
      progress(3);
      GameDriver.choose(33);
      // Declining the overwrite question (71) keeps the saved position at 3; accepting it resets
      // byte 9 to 0 and byte 36 to 3.
      GameDriver.answer(71, false);
      assertEquals(3, stored()[9]);
      GameDriver.choose(33);
      GameDriver.answer(71, true);
      assertEquals(0, stored()[9]);
      assertEquals(3, stored()[36]);
      // the right soft key leaves the tutorial question for the menu
      GameDriver.waitFor(new GameDriver.Cond() { boolean holds() { return GameDriver.dialogOpen() && GameDriver.intField("commandId") == 383; } }, 5000);
      GameDriver.press(GameDriver.RIGHT_SOFT);
      GameDriver.frames(10);
      assertEquals(6, GameScreen.currentState);
      // The position is 0 now, so Continue is not listed.
      assertEquals(-1, GameDriver.indexOf(77));
      GameDriver.choose(33);
      // With nothing to overwrite, New Game asks the tutorial question (383) at once; declining it
      // loads levelIds[12].
      GameDriver.answer(383, false);
      GameDriver.waitState(4, 5000);
      assertEquals(GameScreen.levelIds[12], GameScreen.currentLevel);
      GameDriver.play();
      GameDriver.quitToMenu();
   }

   @Test
   public void c_continueResumesAtTheSavedPosition_helpFromPause() {
      progress(0);
      // Position 0 hides Continue; position 2 brings it back, and Continue then loads levelIds[2].
      assertEquals(-1, GameDriver.indexOf(77));
      progress(2);
      GameDriver.choose(77);
      GameDriver.waitState(4, 5000);
      assertEquals(GameScreen.levelIds[2], GameScreen.currentLevel);
      GameDriver.play();
      // Right soft pauses (state 10); help from the pause menu returns to the pause menu, not the
      // main menu.
      GameDriver.press(GameDriver.RIGHT_SOFT);
      GameDriver.waitState(10, 5000);
      GameDriver.choose(39);
      GameDriver.waitState(24, 5000);
      back(10);
      GameDriver.quitToMenu();
   }

   @Test
   public void d_levelSelectBrowsesUnlockedLevels() {
      progress(2);
      GameDriver.choose(45);
      GameDriver.waitState(7, 5000);
      // Waits for menu animation sequence 22 before sending keys to the level list.
      GameDriver.waitFor(new GameDriver.Cond() { boolean holds() { return ((TileAnimator) GameDriver.field("menuAnim")).sequence == 22; } }, 5000);
      // Position 2 lists three levels: starting at 0, RIGHT goes 0 to 1 to 2 and wraps to 0, and
      // LEFT wraps back to 2.
      int[] expected = {1, 2, 0, 2};
      int[] keys = {RIGHT, RIGHT, RIGHT, LEFT};
      for(int i = 0; i < keys.length; ++i) {
         GameDriver.press(keys[i]);
         assertEquals(expected[i], GameDriver.intField("selectedIndex"));
      }

      GameDriver.press(FIRE);
      GameDriver.waitState(4, 5000);
      assertEquals(GameScreen.levelIds[2], GameScreen.currentLevel);
      GameDriver.play();
      GameDriver.quitToMenu();
   }

   @Test
   public void e_optionsSaveSoundAndVibration() {
      GameDriver.choose(38);
      GameDriver.waitState(8, 5000);
      // Each row holds the options entry, the sub-menu choice, the saveData index it sets, and the
      // value expected both in memory and in the stored record.
      int[][] choices = {{14, 19, 1, 1}, {14, 20, 1, 0}, {67, 20, 3, 0}, {67, 19, 3, 1}};
      for(int i = 0; i < choices.length; ++i) {
         GameDriver.choose(choices[i][0]);
         GameDriver.waitState(9, 5000);
         GameDriver.choose(choices[i][1]);
         GameDriver.waitState(8, 5000);
         assertEquals(choices[i][3], GameScreen.saveData[choices[i][2]]);
         assertEquals(choices[i][3], stored()[choices[i][2]]);
         if(choices[i][2] == 1) {
            // music 0 plays while sound is on and stops when it is turned off or the game is hidden
            assertEquals(choices[i][3] == 1, SoundPlayer.player != null);
            // hideNotify must drop the player even when sound is on; showNotify puts the canvas
            // back for the next row.
            GameUtil.canvas.hideNotify();
            assertNull(SoundPlayer.player);
            GameUtil.canvas.showNotify();
         }
      }

      back(6);
   }

   @Test
   public void f_resetProgressAsksFirst() {
      progress(3);
      // Saved as byte 13 so the reset can be seen to clear it too.
      GameScreen.unlockMask = 5;
      GameScreen.saveGame();
      GameDriver.choose(38);
      GameDriver.waitState(8, 5000);
      GameDriver.choose(66);
      // Declining the reset question (69) leaves both bytes untouched.
      GameDriver.answer(69, false);
      assertEquals(3, stored()[9]);
      assertEquals(5, stored()[13]);
      GameDriver.choose(66);
      GameDriver.answer(69, true);
      // the message that progress was reset
      GameDriver.waitFor(new GameDriver.Cond() { boolean holds() { return GameDriver.dialogOpen() && GameDriver.intField("commandId") == -1; } }, 5000);
      GameDriver.press(FIRE);
      assertEquals(0, stored()[9]);
      assertEquals(0, stored()[13]);
      assertEquals(0, GameScreen.unlockMask);
      back(6);
      assertEquals(-1, GameDriver.indexOf(77));
   }

   @Test
   public void g_helpPagesFromTheMainMenu() {
      GameDriver.choose(39);
      GameDriver.waitState(24, 5000);
      // Starting on page 0, RIGHT goes to 1, LEFT back to 0, and a further LEFT wraps to page 11.
      int[] expected = {1, 0, 11};
      int[] keys = {RIGHT, LEFT, LEFT};
      for(int i = 0; i < keys.length; ++i) {
         GameDriver.press(keys[i]);
         assertEquals(expected[i], GameScreen.helpPage);
      }

      back(6);
   }

   @Test
   public void ga_helpTitleStandsClearOfThePageTitle() {
      GameDriver.choose(39);
      GameDriver.waitState(24, 5000);
      // "Help" and the page's title (centred on y 64) are two lines of text, a free row between
      GameDriver.waitFor(new GameDriver.Cond() { boolean holds() { return rowsWith(WHITE, 64, 64)[0]; } }, 5000);
      boolean[] rows = rowsWith(WHITE, 30, 70);
      int lines = 0;
      for(int i = 0; i < rows.length; ++i) {
         // A line of text starts at a white row with no white row above it, so two counts mean two
         // lines with at least one empty row between them.
         if(rows[i] && (i == 0 || !rows[i - 1])) {
            ++lines;
         }
      }

      assertEquals(2, lines);
      back(6);
   }

   @Test
   public void h_creditsScroll() {
      GameDriver.choose(41);
      GameDriver.waitState(15, 5000);
      // loadProgress serves as the credits' scroll position; it has to fall within 10 frames.
      int top = GameDriver.intField("loadProgress");
      GameDriver.frames(10);
      assertTrue(GameDriver.intField("loadProgress") < top);
      back(6);
   }

   @Test
   public void i_extrasOpenWhatIsEarned() {
      GameScreen.unlockMask = 0;
      GameScreen.achievedMask = 0;
      GameDriver.choose(333);
      GameDriver.waitState(23, 5000);
      // With both masks 0, each of these entries keeps the extras screen, while the awards list
      // (46) still opens (state 13).
      int[] lockedEntries = {47, 331, 332, 351};
      for(int i = 0; i < lockedEntries.length; ++i) {
         locked(lockedEntries[i]);
      }

      GameDriver.choose(46);
      GameDriver.waitState(13, 5000);
      back(23);
      GameScreen.unlockMask = 1 << 3;
      GameDriver.choose(47);
      GameDriver.waitState(21, 5000);
      // Bit 3 is the only unlocked comic, so the gallery opens on index 3.
      assertEquals(3, GameDriver.intField("selectedIndex"));
      back(23);
      // Bit 1 of achievedMask opens entry 351 (state 25) and entry 331, which loads levelIds[15].
      GameScreen.achievedMask = 2;
      GameDriver.choose(351);
      GameDriver.waitState(25, 5000);
      back(23);
      GameDriver.choose(331);
      GameDriver.waitState(4, 5000);
      assertEquals(GameScreen.levelIds[15], GameScreen.currentLevel);
      GameDriver.play();
      GameDriver.quitToMenu();
      GameScreen.achievedMask = 0;
   }

   @Test
   public void ia_extrasAndTheAwardsListGreyWhatIsNotEarned() {
      // every comic (the comics code) and the award for 200 defeated (bit 1): the time challenge
      // is open, the token challenge is not; award 0 (100 defeated) is not earned, award 1 is
      GameScreen.unlockMask = 0x0fffffff;
      GameScreen.achievedMask = 2;
      GameDriver.choose(333);
      GameDriver.waitState(23, 5000);
      // The extras list is centred on y 78 and the awards list on y 79.
      assertEquals("time challenge", WHITE, entryColour(3, 78));
      assertEquals("token challenge", GREY, entryColour(4, 78));
      GameDriver.choose(46);
      GameDriver.waitState(13, 5000);
      assertEquals("award 0", GREY, entryColour(0, 79));
      assertEquals("award 1", WHITE, entryColour(1, 79));
      back(23);
      back(6);
      // Cleared so that later tests start with nothing unlocked.
      GameScreen.unlockMask = GameScreen.achievedMask = 0;
   }

   @Test
   public void ib_comicGalleryOpensOnItsSelection() {
      // comic 14 alone, then comic 0 too: the gallery opens on comic 0 and shows it
      GameScreen.unlockMask = 1 << 14;
      GameDriver.choose(333);
      GameDriver.waitState(23, 5000);
      GameDriver.choose(47);
      GameDriver.waitState(21, 5000);
      assertEquals(14, GameDriver.intField("selectedIndex"));
      back(23);
      GameScreen.unlockMask |= 1;
      GameDriver.choose(47);
      GameDriver.waitState(21, 5000);
      int top = GameDriver.intField("scrollOffset");
      assertEquals(0, GameDriver.intField("selectedIndex"));
      // Row 0 is on screen when scrollOffset <= 0 < scrollOffset + menuVisibleRows.
      assertTrue("rows from " + top, top <= 0 && 0 < top + GameDriver.intField("menuVisibleRows"));
      back(23);
      back(6);
      GameScreen.unlockMask = 0;
   }

   @Test
   public void j_promoAndBack() {
      GameDriver.choose(49);
      GameDriver.waitState(27, 5000);
      GameDriver.press(FIRE);
      assertEquals(27, GameScreen.currentState);
      back(6);
   }

   @Test
   public void k_mainMenuCodes() throws Exception {
      // 2 8 7 8 3 3 opens every level in level select, 2 6 6 4 2 7 unlocks every comic
      int[] codes = {Canvas.KEY_NUM2, Canvas.KEY_NUM8, Canvas.KEY_NUM7, Canvas.KEY_NUM8, Canvas.KEY_NUM3, Canvas.KEY_NUM3};
      // Keys are sent only once the main menu animation reaches sequence 9.
      GameDriver.waitFor(new GameDriver.Cond() { boolean holds() { return ((TileAnimator) GameDriver.field("menuAnim")).sequence == 9; } }, 5000);
      for(int i = 0; i < codes.length; ++i) {
         GameDriver.press(codes[i]);
      }

      GameDriver.waitFor(new GameDriver.Cond() { boolean holds() { return GameDriver.dialogOpen(); } }, 5000);
      // The code is confirmed by a dialog with text 72, dismissed with fire.
      assertEquals(GameUtil.getText(72), GameDriver.field("currentText"));
      GameDriver.press(FIRE);
      GameDriver.waitFor(new GameDriver.Cond() { boolean holds() { return !GameDriver.dialogOpen(); } }, 5000);
      progress(0);
      GameDriver.choose(45);
      GameDriver.waitState(7, 5000);
      int[] items = (int[]) GameDriver.field("menuItems");
      assertEquals(GameScreen.levelIds.length, GameDriver.intField("itemCount"));
      for(int i = 0; i < GameScreen.levelIds.length; ++i) {
         // Even at position 0, every level id is listed with a positive entry.
         assertTrue(items[i] > 0);
      }

      back(6);
      java.lang.reflect.Field f = GameScreen.class.getDeclaredField("levelsUnlocked");
      f.setAccessible(true);
      // levelsUnlocked is private and static; it is set to false so later tests see level select
      // locked again.
      f.setBoolean(null, false);
   }

   @Test
   public void y_exitAsksFirst() {
      GameDriver.choose(43);
      // Declining the exit question (25) keeps the main menu and the game thread.
      GameDriver.answer(25, false);
      assertEquals(6, GameScreen.currentState);
      assertTrue(GameUtil.thread.isAlive());
   }

   @Test
   public void z_exitThenRestartKeepsTheSave() throws Exception {
      GameDriver.choose(38);
      GameDriver.waitState(8, 5000);
      // Options 67 then 20 set vibration (saveData[3]) to 0, as in e_, so the restart must keep it
      // off.
      GameDriver.choose(67);
      GameDriver.waitState(9, 5000);
      GameDriver.choose(20);
      GameDriver.waitState(8, 5000);
      back(6);
      GameScreen.saveData[9] = 4;
      GameScreen.unlockMask = 6;
      GameScreen.achievedMask = 2;
      GameScreen.bestTime = 123456;
      GameScreen.bestTokens = 33;
      GameScreen.saveGame();
      GameDriver.choose(43);
      GameDriver.answer(25, true);
      // Accepting exit must end the game thread within 5 s and leave runState at -1.
      GameUtil.thread.join(5000);
      assertFalse(GameUtil.thread.isAlive());
      assertEquals(-1, GameUtil.runState);
      // what the stored record must bring back
      GameScreen.unlockMask = GameScreen.achievedMask = GameScreen.bestTime = GameScreen.bestTokens = 0;
      GameDriver.restart();
      // The restart is awaited up to state 2, and the saved values are checked there.
      GameDriver.waitState(2, 5000);
      assertEquals(0, GameScreen.saveData[3]);
      assertEquals(4, GameScreen.saveData[9]);
      assertEquals(6, GameScreen.unlockMask);
      assertEquals(2, GameScreen.achievedMask);
      assertEquals(123456, GameScreen.bestTime);
      assertEquals(33, GameScreen.bestTokens);
   }
}
