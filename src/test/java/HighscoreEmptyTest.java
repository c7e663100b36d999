/*
 * With the stub server holding no scores, choosing view from the highscore menu must show a page
 * whose items join to an empty string. The right soft key must then return to the highscore menu.
 */
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;

public class HighscoreEmptyTest {

    @Test
    public void aListWithNoScoresShowsTheViewPageAndBackReturns() throws Exception {
        StubServer.start(80, new File("stubs/packs"));
        Emulator.start("game.jad");
        Emulator.awaitSoundQuestion();
        String[] t = GameCanvas2.texts;
        GameCanvas2.setMenu(GameCanvas2.highscoreMenu);
        Emulator.choose(t[164]);
        Emulator.await("view page", () -> GameCanvas2.state == 10 && GameCanvas2.currentMenu.title == t[164]);
        // The message prints the items if the page turns out not to be empty.
        assertTrue(Arrays.toString(GameCanvas2.currentMenu.items), String.join("", GameCanvas2.currentMenu.items).isEmpty());
        Emulator.press(Emulator.RIGHT_SOFT);
        assertSame(GameCanvas2.highscoreMenu, GameCanvas2.currentMenu);
    }
}
