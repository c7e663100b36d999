/*
 * Starts from multi.jad, whose first screen must be a two-entry language list; down then the left
 * soft key picks the second entry, after which the sound question and main menu are in German and
 * the locale meta value reads de.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class LanguageTest {

    @Test
    public void theLanguageListLoadsTheChosenLanguageThenAsksAboutSound() throws Exception {
        Emulator.start("src/test/resources/multi.jad");
        Emulator.await("language list", () -> GameCanvas2.currentScreen == GameCanvas2.gameModel.startInfo);
        assertArrayEquals(new String[]{"English", "Deutsch"}, GameCanvas2.gameModel.startInfo.items);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.awaitSoundQuestion();
        assertEquals("Ton einschalten?", GameCanvas2.toggleMenu.title);
        assertEquals("Hauptmen\u00fc", GameCanvas2.mainMenu.title);
        assertEquals("de", GameClient.getMeta("locale"));
        // Identity, not just equality: after the switch the menu item must be the very string
        // object held in texts[148].
        assertSame(GameCanvas2.texts[148], GameCanvas2.mainMenu.items[0]);
    }
}
