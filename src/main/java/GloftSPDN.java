import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet entry point; one GameScreen is created on the first startApp and reused on every later
 * resume.
 */
public final class GloftSPDN extends MIDlet {
   private static GameScreen game = null;
   public static GloftSPDN instance;

   public GloftSPDN() {
      instance = this;
   }

   public final void startApp() {
      if(game == null) {
         game = new GameScreen(this, Display.getDisplay(this));
         game.initialize();
      }

      game.start();
   }

   public final void pauseApp() {
      game.pause();
   }

   /**
    * Errors from shutdown are swallowed so that runState is still set to -1.
    */
   public final void destroyApp(boolean unconditional) {
      try {
         GameUtil.shutdown();
      } catch (Exception e) {
         ;
      }

      if(game != null) {
         GameUtil.runState = -1;
      }

   }
}
