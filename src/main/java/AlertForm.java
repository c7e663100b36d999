import javax.microedition.lcdui.Graphics;

/**
 * A box of wrapped text at a place on the screen, with an optional title line. A width of 0 takes
 * the screen's width from x on; show sets how many lines are drawn.
 */
public final class AlertForm {
    private String title;
    private String[] lines;
    private int x;
    private int y;
    private int width;
    private byte align;
    private int color;
    private int visibleLines;

    public AlertForm(String title, String text, int x, int y, int width, byte align, int color, Screen owner) {
        this.title = title;
        this.x = x;
        this.y = y;
        this.width = width == 0 ? 176 - (x << 1) : width;
        this.align = align;
        this.color = color;
        this.lines = GameCanvas2.wrapText(text, this.width, 0);
    }

    public final void show(byte lineCount) {
        visibleLines = Math.min(lineCount, lines.length);
    }

    // align 0 centres each line, any other value puts it at the left edge
    public final void paint(Graphics g) {
        int lineY = y;
        int lineX = align == 0 ? x + (width >> 1) : x;
        int anchor = align == 0 ? 17 : 20;
        if (title != null) {
            BitmapFont.drawTextColor(1, g, title, lineX, lineY, anchor, color == 0 ? -1 : color);
            lineY += BitmapFont.lineHeights[1];
        }
        for (int i = 0; i < visibleLines; i++) {
            BitmapFont.drawTextColor(0, g, lines[i], lineX, lineY, anchor, color == 0 ? -1 : color);
            lineY += BitmapFont.lineHeights[0];
        }
    }
}
