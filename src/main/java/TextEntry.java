import javax.microedition.lcdui.Graphics;

/**
 * Name entry on the keypad, drawn over the current screen. Keys 2 to 9 cycle through their
 * letters when pressed again within a second, 0 types a space, the right soft key (clear) deletes
 * and the left soft key or fire confirms. result is the kind of entry, -1 while idle.
 */
public final class TextEntry {
    public static int result = -1;
    private static final String[] keyLetters = {" ", "", "ABC", "DEF", "GHI", "JKL", "MNO", "PQRS", "TUV", "WXYZ"};
    private static final int MAX_LENGTH = 12;
    private static StringBuffer text = new StringBuffer();
    private static String entered;
    private static int lastDigit = -1;
    private static int letterIndex;
    private static long lastTime;

    public static final void start(String initial) {
        text = new StringBuffer(initial == null ? "" : initial);
        entered = null;
        lastDigit = -1;
        result = 0;
    }

    // The text once confirmed, else null
    public static final String getEnteredText() {
        return entered;
    }

    public static final void reset() {
        result = -1;
        entered = null;
        lastDigit = -1;
    }

    public static final void keyPressed(int keyCode, int action) {
        long now = System.currentTimeMillis();
        if (keyCode >= 48 && keyCode <= 57) {
            String letters = keyLetters[keyCode - 48];
            if (letters.length() == 0) {
                return;
            }
            if (keyCode == lastDigit && now - lastTime < 1000 && text.length() > 0) {
                letterIndex = (letterIndex + 1) % letters.length();
                text.setCharAt(text.length() - 1, letters.charAt(letterIndex));
            } else if (text.length() < MAX_LENGTH) {
                letterIndex = 0;
                text.append(letters.charAt(0));
            }
            lastDigit = keyCode;
            lastTime = now;
            return;
        }
        lastDigit = -1;
        if (action == 128) {
            if (text.length() > 0) {
                text.setLength(text.length() - 1);
            }
        } else if ((action == 64 || action == 16) && text.toString().trim().length() > 0) {
            entered = text.toString().trim();
        }
    }

    public static final void draw(Graphics g, int x, int y) {
        int h = BitmapFont.lineHeights[1];
        GameCanvas2.setColor(g, 0);
        g.fillRect(x, y - 2, 176 - (x << 1), h + 4);
        GameCanvas2.setColor(g, 16777215);
        g.drawRect(x, y - 2, 176 - (x << 1) - 1, h + 3);
        String shown = text.toString();
        BitmapFont.drawText(1, g, shown, x + 4, y, 20);
        if ((GameCanvas2.tickCount & 4) != 0) {
            int cursorX = x + 4 + BitmapFont.stringWidth(1, shown);
            g.fillRect(cursorX + 1, y, 2, h);
        }
    }
}
