import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless host, in this JVM, with a JAD's properties, and
 * presses keys on its canvas as the host would.
 */
public final class Emulator {
    public static final int LEFT_SOFT = -6;
    public static final int RIGHT_SOFT = -7;
    public static final int UP = 50;
    public static final int DOWN = 56;
    public static final int FIRE = 53;

    public interface Condition {
        boolean holds() throws Exception;
    }

    public static void start(String jad) throws Exception {
        Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "--propertiesjad", jad, "Main"});
        await("the first screen", () -> GameCanvas2.currentScreen != null);
    }

    public static void await(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (state " + GameCanvas2.state + ")");
            }
            Thread.sleep(20);
        }
    }

    public static void awaitSoundQuestion() throws Exception {
        await("sound question", () -> GameCanvas2.state == 10 && GameCanvas2.currentMenu == GameCanvas2.toggleMenu);
    }

    // Answers the sound question, skips the brand screen and leaves the intro for the model's screen
    public static void passIntro(boolean sound) throws Exception {
        awaitSoundQuestion();
        if (!sound) {
            press(DOWN);
        }
        press(LEFT_SOFT);
        press(LEFT_SOFT);
        await("intro", () -> GameCanvas2.state == 2);
        press(FIRE);
        await("the model's screen", () -> GameCanvas2.state == 100 && GameCanvas2.currentScreen == Config.defaultMenu);
    }

    // Moves down the current menu to the item and selects it
    public static void choose(String item) throws Exception {
        for (int i = 0; i < GameCanvas2.currentMenu.size() && GameCanvas2.currentMenu.items[GameCanvas2.currentMenu.selected] != item; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    // Presses a key and waits until the game loop has taken it
    public static void press(int keyCode) throws Exception {
        GameCanvas2.instance.keyPressed(keyCode);
        GameCanvas2.instance.keyReleased(keyCode);
        await("key " + keyCode + " taken", () -> GameCanvas2.pressedKeys == 0);
        Thread.sleep(150);
    }
}
