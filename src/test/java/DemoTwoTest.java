import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;
import org.microemu.app.ui.Message;

public class DemoTwoTest {
    static final Vector<String> requested = new Vector<>();

    // Starts demo2.jad (demo mode 2, upsell 2, soft keys swapped) and opens the main menu
    static void start() throws Exception {
        Message.addListener((level, title, text, error) -> requested.add(text));
        Emulator.start("src/test/resources/demo2.jad");
        Emulator.awaitSoundQuestion();
        GameCanvas2.setMenu(GameCanvas2.mainMenu);
    }

    @Test
    public void inModeTwoTheDemoScreensLeftKeyOpensTheDemoUrlAndQuits() throws Exception {
        start();
        Emulator.choose(GameCanvas2.texts[247]);
        assertEquals(30, GameCanvas2.state);
        // With ms-skPos 1 the left soft key is the one on the right
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.await("the loop ended", () -> !GameCanvas2.running);
        Emulator.await("the URL asked for", () -> requested.size() > 0);
        assertTrue(requested.get(0).endsWith("http://localhost/demo"));
    }
}
