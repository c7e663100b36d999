/*
 * Runs one offline start-up as a player would: yes to sound turns music on, states 5 and 2 follow,
 * tune 0 is the last played, and fire on state 2 must reach state 100 showing Config.defaultMenu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class IntroTest {

    @Test
    public void yesShowsTheBrandForTwoSecondsThenTheIntroThenTheModel() throws Exception {
        Emulator.start("src/test/resources/offline.jad");
        Emulator.awaitSoundQuestion();
        Emulator.press(Emulator.LEFT_SOFT);
        assertTrue(GameCanvas2.musicOn);
        long shown = System.currentTimeMillis();
        Emulator.await("brand", () -> GameCanvas2.state == 5);
        Emulator.await("intro", () -> GameCanvas2.state == 2);
        // The clock starts just after the key press, so this bounds how long states 5 and 2 took
        // to arrive, not the exact length of state 5.
        assertTrue(System.currentTimeMillis() - shown >= 1800);
        assertEquals("the intro tune", 0, GameCanvas2.lastTune);
        Emulator.press(Emulator.FIRE);
        Emulator.await("the model's screen", () -> GameCanvas2.state == 100 && GameCanvas2.currentScreen == Config.defaultMenu);
    }
}
