import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet entry point; one GameMain is created on the first startApp and reused on every later
 * resume.
 */
public final class GloftSPDN extends MIDlet {
   private static GameMain game = null;
   public static GloftSPDN instance;

   public GloftSPDN() {
      instance = this;
   }

   public final void startApp() {
      if(game == null) {
         game = new GameMain(this, Display.getDisplay(this));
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
         GameMain.shutdown();
      } catch (Exception e) {
         ;
      }

      if(game != null) {
         GameEngine.runState = -1;
      }

   }
}
