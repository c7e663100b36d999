/*
 * Runs game.jad without starting a StubServer, so both tests expect the network step to fail and
 * check the failure screen and where its soft key leads.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.BeforeClass;
import org.junit.Test;

public class NoServerTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start("game.jad");
        Emulator.awaitSoundQuestion();
        GameCanvas2.setMenu(GameCanvas2.mainMenu);
    }

    @Test
    public void withoutTheServerPlayShowsTheConnectionFailure() throws Exception {
        // Each test sets its starting menu again, because JUnit does not fix the order in which a
        // class's tests run.
        GameCanvas2.setMenu(GameCanvas2.mainMenu);
        Emulator.choose(GameCanvas2.texts[148]);
        Emulator.await("failure", () -> GameCanvas2.currentScreen == GameCanvas2.infoScreen);
        assertEquals("Connection Failed", GameCanvas2.infoScreen.title);
        Emulator.press(Emulator.LEFT_SOFT);
        assertSame(Config.defaultMenu, GameCanvas2.currentScreen);
    }

    @Test
    public void withoutTheServerHighscoresShowTheErrorPage() throws Exception {
        GameCanvas2.setMenu(GameCanvas2.highscoreMenu);
        Emulator.choose(GameCanvas2.texts[164]);
        // The error page is found by its jumpMenu, which must be highscoreMenu, the menu the left
        // soft key then returns to.
        Emulator.await("error page", () -> GameCanvas2.state == 10 && GameCanvas2.currentMenu.jumpMenu == GameCanvas2.highscoreMenu);
        assertEquals(GameCanvas2.texts[166], String.join(" ", GameCanvas2.currentMenu.items));
        Emulator.press(Emulator.LEFT_SOFT);
        assertSame(GameCanvas2.highscoreMenu, GameCanvas2.currentMenu);
    }
}
