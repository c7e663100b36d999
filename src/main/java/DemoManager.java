/*
 * Runs the demo screen through a small stage machine held in static fields. setStage picks the
 * stage: stage 1 reads the "ms-demoMode" app property into demoMode, stage 2 shows an info screen,
 * and stages 3 and 4 load "demo.png" and wrap two texts into lines before setting
 * GameCanvas2.state to 30. paintDemo draws the image, those lines and two soft key labels.
 * handleKeyPress reacts to the key masks 64 and 128 by starting the game, opening the "ms-demoUrl"
 * link or stopping the app. setStage(3 or 4) must run before paintDemo, which reads demoText
 * without a null check.
 */
import javax.microedition.lcdui.Graphics;

public final class DemoManager {

    private static int stage;
    private static Bitmap demoImage;
    private static String[] demoText;
    public static InfoScreen demoForm;
    public static AlertForm demoAlert;
    public static int demoMode;
    public static int counter = 0;


    /**
     * The stage is stored before branching, so handleKeyPress and paintDemo see it even when stage
     * 2 returns early.
     */
    public static final void setStage(int stage) {
        DemoManager.stage = stage;
        if (DemoManager.stage == 1) {
            String value = GameCanvas2.getAppProperty("ms-demoMode");
            if (value != null) {
                // A value that is not a decimal integer makes Integer.valueOf throw out of this
                // method; a missing property leaves demoMode unchanged.
                demoMode = Integer.valueOf(value).intValue();
            }
        } else {
            // Every stage other than 1 first sets the frame delay to 30; stage 2 then raises it to
            // 100.
            GameCanvas2.sleepTime = 30;
            String text = null;
            if (DemoManager.stage == 2) {
                // Stage 2 drops the cached image and lines; paintDemo returns at once for stage 2,
                // so it never reads the released text.
                resetDemo(true);
                GameCanvas2.sleepTime = 100;
                GameCanvas2.showInfo(GameCanvas2.texts[183], GameCanvas2.texts[193]);
                return;
            }
            if (DemoManager.stage == 3 || DemoManager.stage == 4) {
                // The image is decoded once and kept; if readBytes returns null it stays null and
                // paintDemo starts the text at y = 2 with no image.
                if (demoImage == null) {
                    byte[] bytes = ResourceLoader.readBytes("demo.png");
                    if (bytes != null) {
                        demoImage = new Bitmap(bytes);
                    }
                }
                // The two texts are joined with a blank line between them; wrapText turns the
                // result into the line array paintDemo draws.
                text = new StringBuffer().append(GameCanvas2.texts[247]).append("\n\n").toString();
                text = new StringBuffer().append(text).append(GameCanvas2.texts[248]).toString();
            }
            demoText = GameCanvas2.wrapText(text, 165, 0);
            GameCanvas2.state = 30;
        }
    }

    public static final void resetDemo(boolean release) {
        if (release) {
            demoImage = null;
            demoText = null;
        }
    }

    /**
     * Any nonzero mode counts as demo mode, although handleKeyPress starts the game only when the
     * mode is exactly 1.
     */
    public static final boolean isDemoMode() {
        if (demoMode != 0) {
            return true;
        }
        return false;
    }

    /**
     * Only id 0 yields an item; every other id gives null.
     */
    public static final Object getDemoItem(int id) {
        switch (id) {
            case 0: {
                return GameCanvas2.texts[247];
            }
        }
        return null;
    }

    public static final void handleCommand(int id, String str) {
        switch (id) {
            case 0: {
                // Command 0 always moves to stage 3; str is not used.
                setStage(3);
                break;
            }
        }
    }

    public static final void handleKeyPress() {
        // Mask 64 is checked first, and 128 only when 64 was not consumed, so one call handles at
        // most one of the two soft keys.
        if (GameCanvas2.consumeKey(64)) {
            if (stage == 2) {
                return;
            }
            if (stage == 3 || stage == 4) {
                if (demoMode == 1) {
                    Screen.game.startGame();
                    GameCanvas2.sleepTime = 100;
                    return;
                }
                // Any demoMode other than 1, including 0, opens the link and then stops the app.
                openDemoUrl();
                return;
            }
        } else if (GameCanvas2.consumeKey(128)) {
            if (stage == 2) {
                return;
            }
            if (stage == 3 || stage == 4) {
                GameCanvas2.stopRunning();
            }
        }
    }

    public static final void paintDemo(Graphics g) {
        if (stage == 2) {
            return;
        }
        // The screen is cleared to 0 and text is drawn in 0xFFFFFF, white.
        GameCanvas2.fillScreen(g, 0);
        g.setColor(16777215);
        // With an image 40 pixels high, the first line starts at y = 42 and each later line one
        // font line height lower.
        int y = 2;
        if (demoImage != null) {
            demoImage.drawFast(g, 0, 0);
            y += demoImage.height;
        }
        for (int i = 0; i < demoText.length; i++) {
            BitmapFont.drawText(0, g, demoText[i], 5, y, 20);
            y += BitmapFont.lineHeights[0];
        }
        if (stage == 2) {
            return;
        }
        drawButtons(g, 249, 252);
    }

    // Soft key labels; their sides swap when the soft keys are swapped
    private static final void drawButtons(Graphics g, int firstIndex, int secondIndex) {
        // Both labels sit on one row 1 pixel above the bottom of the 220-pixel screen: with a line
        // height of 12 that row is y = 207.
        BitmapFont.drawText(0, g, GameCanvas2.texts[!GameCanvas2.leftHandedKeys ? firstIndex : secondIndex], 1, 220 - BitmapFont.lineHeights[0] - 1, 20);
        BitmapFont.drawText(0, g, GameCanvas2.texts[!GameCanvas2.leftHandedKeys ? secondIndex : firstIndex], 175, 220 - BitmapFont.lineHeights[0] - 1, 24);
    }

    public static final void openDemoUrl() {
        String url = GameCanvas2.getAppProperty("ms-demoUrl");
        try {
            // Exceptions from the platform request, including those caused by a missing property,
            // are swallowed, so stopRunning runs either way.
            GameView.handleCommandString(0, url);
        } catch (Exception ex) {
        }
        GameCanvas2.stopRunning();
    }
}
