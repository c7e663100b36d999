/*
 * With nohighscore.jad, choosing texts[159] on the options menu must still write vibration off to
 * storage, which reloading with loadGameState(0) shows.
 */
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class NoHighscoreTest {

    @Test
    public void withoutHighscoreUploadTheOptionsAreStillSaved() throws Exception {
        Emulator.start("src/test/resources/nohighscore.jad");
        Emulator.awaitSoundQuestion();
        GameCanvas2.setMenu(GameCanvas2.optionsMenu);
        Emulator.choose(GameCanvas2.texts[159]);
        GameCanvas2.vibrationOn = true;
        GameCanvas2.loadGameState(0);
        assertFalse("vibration off is saved", GameCanvas2.vibrationOn);
    }
}
