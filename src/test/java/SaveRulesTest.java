import static org.junit.Assert.*;

import java.lang.reflect.Method;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the menus' saving rests on: GameScreen.loadGame, saveGame, resetProgress (reset progress)
 * and writeSaveByte (the options) on the record store "Spidey5" of the headless device.
 */
public class SaveRulesTest {
   @BeforeClass
   public static void device() {
      if(org.microemu.device.DeviceFactory.getDevice() == null) {
         org.microemu.app.Headless.main(new String[0]);
      }
   }

   static void call(String name) throws Exception {
      Method m = GameScreen.class.getDeclaredMethod(name);
      m.setAccessible(true);
      m.invoke(null);
   }

   static void writeSaveByte(int index, int value) throws Exception {
      Method m = GameScreen.class.getDeclaredMethod("writeSaveByte", int.class, int.class);
      m.setAccessible(true);
      m.invoke(null, index, value);
   }

   static byte[] stored() {
      return GameUtil.loadRecord("Spidey5");
   }

   /** A stored record with progress, settings, unlocks and records, read back by loadGame. */
   static void loadFrom(byte[] record) throws Exception {
      GameUtil.saveRecord("Spidey5", record);
      call("loadGame");
   }

   @Test
   public void loadUnpacksTheRecordAndMendsTheLanguage() throws Exception {
      byte[] record = new byte[50];
      record[0] = 5;
      record[3] = 0;
      record[9] = 4;
      record[13] = 6;
      record[17] = 2;
      // best time 0x00ABCDEF ms, token record 200 (a byte that reads negative when signed)
      record[41] = (byte) 0xAB;
      record[42] = (byte) 0xCD;
      record[43] = (byte) 0xEF;
      record[47] = (byte) 200;
      record[36] = 2;
      loadFrom(record);
      assertEquals("an unknown language falls back to the first", 0, GameScreen.saveData[0]);
      assertEquals(0, GameScreen.saveData[3]);
      assertEquals(4, GameScreen.saveData[9]);
      assertEquals(6, GameScreen.unlockMask);
      assertEquals(2, GameScreen.achievedMask);
      assertEquals(0xABCDEF, GameScreen.bestTime);
      assertEquals(200, GameScreen.bestTokens);
      assertEquals(2, Actor.lives);
      // byte 37 is set in memory only; saveGame writes everything back as loaded
      assertEquals(1, GameScreen.saveData[37]);
      assertEquals(0, stored()[37]);
      GameScreen.saveGame();
      byte[] again = stored();
      assertEquals(1, again[37]);
      assertEquals(0xCD, again[42] & 255);
      assertEquals(200, again[47] & 255);
   }

   @Test
   public void noRecordGivesDefaultsAndWritesThem() throws Exception {
      javax.microedition.rms.RecordStore.deleteRecordStore("Spidey5");
      GameScreen.unlockMask = 9;
      call("loadGame");
      byte[] record = stored();
      assertNotNull(record);
      assertEquals(50, record.length);
      assertEquals(1, record[3]);
      assertEquals(0, record[9]);
      assertEquals(3, record[36]);
      assertEquals(0, GameScreen.unlockMask);
   }

   @Test
   public void resetKeepsSettingsAndClearsProgress() throws Exception {
      byte[] record = new byte[50];
      record[1] = 1;
      record[3] = 0;
      record[9] = 7;
      record[13] = 3;
      record[43] = 99;
      loadFrom(record);
      call("resetProgress");
      byte[] after = stored();
      assertEquals(1, after[1]);
      assertEquals(0, after[3]);
      assertEquals(0, after[9]);
      assertEquals(0, after[13]);
      assertEquals(0, after[43]);
      assertEquals(3, after[36]);
      assertEquals(0, GameScreen.unlockMask);
      assertEquals(0, GameScreen.bestTime);
   }

   @Test
   public void writeSaveByteChangesTheStoredCopyOnly() throws Exception {
      loadFrom(new byte[50]);
      writeSaveByte(3, 1);
      assertEquals(1, stored()[3]);
      assertEquals(0, GameScreen.saveData[3]);
      // the options set both copies, so a later save keeps the choice; alone, the save overwrites it
      GameScreen.saveGame();
      assertEquals(0, stored()[3]);
   }
}
