import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the in-game promotion module (an ad service that links to other products; it is
 * not part of the game). It keeps the promo entry of the main menu and the promo screen (state 27)
 * working: the entry is shown as text 49, the screen is a plain panel with the prompt text, and
 * the back key returns to the main menu. Only the members the game calls are here.
 */
final class Input {
    private static String prompt = "";
    private static boolean enabled = true;

    private Input() {
    }

    static void init(MIDlet midlet, Object data, int width, int height) {
    }

    /** Promo menu mode: 0 shows the entry as text 49 (-1 hides it, 1 and 2 rename it to 50, 51). */
    static int readMode() {
        return 0;
    }

    /** Whether the module has news to show; the stand-in has none, so the menu is not redrawn for it. */
    static boolean hasPromo() {
        return false;
    }

    static boolean isTapped() {
        return false;
    }

    /** The promotion's completion offer after the last level is never due. */
    static boolean checkComplete() {
        return false;
    }

    static void showPrompt(String text, int mode) {
        prompt = text;
    }

    /** Key types come from GameScreen (21 up .. 25 fire, 26 back); true when the screen is done. */
    static boolean handleKey(int type) {
        return enabled && type == 26;
    }

    static void draw(Graphics g) {
        g.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
        g.setColor(0xFFFFFF);
        g.setFont(Font.getDefaultFont());
        g.drawString(prompt, GameUtil.screenWidth >> 1, GameUtil.screenHeight >> 1, Graphics.HCENTER | Graphics.BASELINE);
    }

    static void setEnabled(boolean on) {
        enabled = on;
    }
}
