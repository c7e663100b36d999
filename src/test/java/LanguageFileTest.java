/*
 * Starting from german.jad must already give German texts on the sound question and the main menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LanguageFileTest {

    @Test
    public void aLanguageFileNamedInTheJadLoadsAtOnce() throws Exception {
        Emulator.start("src/test/resources/german.jad");
        Emulator.awaitSoundQuestion();
        assertEquals("Ton einschalten?", GameCanvas2.toggleMenu.title);
        assertEquals("Spielen", GameCanvas2.mainMenu.items[0]);
    }
}
