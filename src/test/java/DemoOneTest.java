/*
 * Runs the demo1.jad build through the intro and checks the demo flow. Texts 145 and 148 must be
 * the same object, and the main menu must start with the demo item. Item 168 must show the
 * full-version page, and the demo screen, state 30, must lead into the game on its left key and
 * end the loop on its right key.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class DemoOneTest {

    @Test
    public void theDemoScreenLeadsIntoTheGameAndItsRightKeyQuits() throws Exception {
        Emulator.start("src/test/resources/demo1.jad");
        Emulator.passIntro(false);
        String[] t = GameCanvas2.texts;
        // assertSame checks identity, so both entries must refer to one String.
        assertSame(t[145], t[148]);
        assertSame(t[247], GameCanvas2.mainMenu.items[0]);

        GameCanvas2.setMenu(GameCanvas2.mainMenu);
        Emulator.choose(t[168]);
        // The page is texts[125] formatted with the full-version URL.
        assertEquals(GameCanvas2.formatText(125, new String[]{"http://localhost/full"}), String.join(" ", GameCanvas2.currentMenu.items));
        Emulator.press(Emulator.RIGHT_SOFT);
        assertSame(GameCanvas2.mainMenu, GameCanvas2.currentMenu);

        Emulator.choose(t[247]);
        assertEquals(30, GameCanvas2.state);
        Emulator.press(Emulator.LEFT_SOFT);
        assertEquals(100, GameCanvas2.state);
        assertSame(Config.defaultMenu, GameCanvas2.currentScreen);

        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.choose(t[147]);
        Emulator.await("demo screen", () -> GameCanvas2.state == 30);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.await("the loop ended", () -> !GameCanvas2.running);
        assertFalse(GameCanvas2.running);
    }
}
