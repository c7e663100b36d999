import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LanguageFileTest {

    @Test
    public void aLanguageFileNamedInTheJadLoadsAtOnce() throws Exception {
        Emulator.start("src/test/resources/german.jad");
        Emulator.await("sound question", () -> GameCanvas2.state == 10 && GameCanvas2.currentMenu == GameCanvas2.toggleMenu);
        assertEquals("Ton einschalten?", GameCanvas2.toggleMenu.title);
        assertEquals("Spielen", GameCanvas2.mainMenu.items[0]);
    }
}
