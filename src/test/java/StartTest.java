/*
 * Starting game.jad must load the texts and the level tables before the sound question: five
 * levels, level value 2000 at index 5, threshold 1000 at index 2, and the model screen as the
 * default menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class StartTest {

    @Test
    public void startsWithTextsLevelsAndTheSoundQuestion() throws Exception {
        Emulator.start("game.jad");
        Emulator.awaitSoundQuestion();
        assertEquals("Pocket Quiz", GameCanvas2.texts[183]);
        assertEquals(5, Config.levelCount);
        assertEquals(2000, Config.levelValues[5]);
        assertEquals(1000, Config.thresholds[2]);
        assertSame(Config.defaultMenu, GameCanvas2.gameModel);
    }
}
