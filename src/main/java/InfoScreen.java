/*
 * Shows a titled page of wrapped text and an optional item list, reads keys on each update and
 * reports choices to a listener. setList or setContent fills the screen and resets scrolling.
 * update then either scrolls through move or calls choose, which hands the selected item to the
 * listener's onMenuAction. paint measures how many lines and items fit, and move uses those
 * counts, so scrolling follows the size of the last paint. While a TextEntry is active, all input
 * is cleared. While subInfo is set, it receives the updates and its buttons are shown in the HUD.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A titled page of wrapped text, or a list with a selection, with two soft-key buttons. A choice
 * calls the listener's onMenuAction with the button pressed (0 left, 1 right), the item and its
 * index; the right button of a closeable screen returns to the attached parent instead. A sub list
 * is drawn under the text and takes the keys while present.
 */
public class InfoScreen extends Screen {
    /**
     * Index into items. move keeps it in range, but setList stores the given value unchecked.
     */
    public int selectedIndex;
    public InfoScreen subInfo;
    public InfoScreen parentInfo;
    public boolean closeable;
    public int maxValue;
    public int stepIndex;
    public int stepCount;
    public boolean finished;
    public boolean dirty;
    String title;
    String[] lines;
    String[] items;
    private boolean wrap;
    private Screen listener;
    private InfoScreen parent;
    /**
     * Index 0 is the left button and 1 the right. A disabled button ignores its key, and paint
     * leaves it off the HUD.
     */
    private boolean[] buttons = {true, true};
    private int firstLine;
    private int firstItem;
    /**
     * These counts stay 1 until the first paint measures the free space, so scrolling before a
     * paint moves the window one row at a time.
     */
    private int visibleLines = 1;
    private int visibleItems = 1;

    public InfoScreen(GameCanvas2 game) {
        super(game);
    }

    public final void setContent(String title, String text, Screen listener) {
        setList(title, text, null, false, 0, listener);
    }

    public final void setContent(String title, String text, Screen listener, boolean closeable) {
        setContent(title, text, listener);
        this.closeable = closeable;
    }

    public final void setList(String title, String text, String[] items, boolean wrap, int selected, Screen listener) {
        this.title = title;
        // Text is drawn at x 4, and 168 is the 176-pixel screen width less a 4-pixel margin on
        // each side.
        this.lines = text == null ? null : GameCanvas2.wrapText(text, 168, 0);
        this.items = items;
        this.wrap = wrap;
        this.selectedIndex = selected;
        this.listener = listener;
        firstLine = 0;
        firstItem = 0;
    }

    public final void attach(InfoScreen parent, GameCanvas2 game) {
        this.parent = parent;
        // Screen.game is static, so attaching one screen sets the game for every screen.
        Screen.game = game;
    }

    public final void setButton(byte button, boolean enabled) {
        buttons[button] = enabled;
    }

    public final void back() {
        if (parent != null) {
            GameCanvas2.setScreen(parent);
        }
    }

    public void update() {
        // Clearing input while a name is being typed stops the same keys from also moving the
        // list.
        if (TextEntry.result != -1) {
            GameCanvas2.clearInput();
            return;
        }
        if (subInfo != null) {
            subInfo.update();
            return;
        }
        // Only one key is handled per update, in this order: up, then down, then fire or left,
        // then right.
        if (GameCanvas2.consumeKey(1)) {
            move(-1);
        } else if (GameCanvas2.consumeKey(2)) {
            move(1);
        } else if (GameCanvas2.consumeKey(16) || GameCanvas2.consumeKey(64)) {
            if (buttons[0]) {
                choose(0);
            }
        } else if (GameCanvas2.consumeKey(128) && buttons[1]) {
            if (closeable) {
                back();
            } else {
                choose(1);
            }
        }
    }

    private final void choose(int action) {
        try {
            // item is null for a text page or an index past the end, and the index is passed on as
            // a byte.
            String item = items != null && selectedIndex < items.length ? items[selectedIndex] : null;
            // Any exception from the listener is dropped here, so a failed action leaves the
            // screen as it was.
            listener.onMenuAction(this, action, item, (byte) selectedIndex);
        } catch (Exception e) {
        }
    }

    // Moves the selection of a list, or scrolls a text page by a line
    private final void move(int step) {
        if (items == null || items.length == 0) {
            if (lines != null) {
                // The top line is clamped between 0 and lines.length minus visibleLines. For
                // example, with 20 lines and 8 visible, it stops at 12; with fewer lines than fit,
                // the clamp gives 0.
                firstLine = Math.max(0, Math.min(firstLine + step, lines.length - visibleLines));
            }
            return;
        }
        selectedIndex += step;
        if (selectedIndex < 0) {
            // With wrap, moving up from 0 in a 5-item list selects 4; without wrap, the selection
            // stays at 0.
            selectedIndex = wrap ? items.length - 1 : 0;
        } else if (selectedIndex >= items.length) {
            selectedIndex = wrap ? 0 : items.length - 1;
        }
        // This keeps the selection inside the window. For example, with 4 visible, firstItem 0 and
        // selection 4, firstItem becomes 1.
        if (selectedIndex < firstItem) {
            firstItem = selectedIndex;
        } else if (selectedIndex >= firstItem + visibleItems) {
            firstItem = selectedIndex - visibleItems + 1;
        }
    }

    public void paint(Graphics g) {
        GameCanvas2.fillScreen(g, 0);
        int y = 4;
        if (title != null) {
            BitmapFont.drawText(1, g, title, 88, y, 17);
            y += BitmapFont.lineHeights[1] + 4;
        }
        y = paintBody(g, y);
        // The HUD shows the buttons of whichever screen takes the keys, which is the sub list when
        // one is present.
        InfoScreen keys = this;
        if (subInfo != null) {
            subInfo.paintBody(g, y + 4);
            keys = subInfo;
        }
        // Bit 2 marks the left button and bit 1 the right.
        GameCanvas2.paintHud(g, (keys.buttons[0] ? 2 : 0) | (keys.buttons[1] ? 1 : 0));
    }

    private final int paintBody(Graphics g, int y) {
        // The body ends 2 pixels above the HUD sprite, measured from the 220-pixel screen height.
        int bottom = 220 - GameCanvas2.hudSprites[0].height - 2;
        int lineHeight = BitmapFont.lineHeights[0];
        if (lines != null) {
            // The count is at least 1 even when the title leaves no room, so move's window never
            // has size 0.
            visibleLines = Math.max(1, (bottom - y) / lineHeight);
            for (int i = firstLine; i < lines.length && i < firstLine + visibleLines; i++) {
                BitmapFont.drawText(0, g, lines[i], 4, y, 20);
                y += lineHeight;
            }
        }
        if (items != null) {
            lineHeight = BitmapFont.lineHeights[1];
            visibleItems = Math.max(1, (bottom - y) / lineHeight);
            for (int i = firstItem; i < items.length && i < firstItem + visibleItems; i++) {
                if (i == selectedIndex) {
                    GameCanvas2.setColor(g, 26938);
                    g.fillRect(0, y, 176, lineHeight);
                }
                BitmapFont.drawText(1, g, items[i], 88, y, 17);
                y += lineHeight;
            }
        }
        // Returns the y below the last drawn row, so paint can place a sub list under this body.
        return y;
    }
}
