/*
 * Base for screens, with a fixed 176×220 size, a centre of (88,110) and empty update, focus,
 * start, paint and menu-action hooks for subclasses. Each construction overwrites the shared
 * static game reference.
 */
import javax.microedition.lcdui.Graphics;

public class Screen {
    public static int lastPointerX = -99;
    public static int lastPointerY = -99;
    public static GameCanvas2 game;
    public int width;
    public int height;
    public int centerX;
    public int centerY;

    public Screen(GameCanvas2 g) {
        Screen.game = g;
        this.width = 176;
        this.height = 220;
        this.centerX = this.width >> 1;
        this.centerY = this.height >> 1;
    }

    public void update() {
    }

    public void setFocused(boolean focused) {
    }

    public void start() {
    }

    public void paint(Graphics g) {
    }

    public void onMenuAction(InfoScreen menu, int action, String info, byte index) throws Exception {
    }
}
