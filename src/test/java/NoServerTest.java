import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NoServerTest {

    @Test
    public void withoutTheServerPlayShowsTheConnectionFailure() throws Exception {
        Emulator.start("game.jad");
        Emulator.await("sound question", () -> GameCanvas2.state == 10 && GameCanvas2.currentMenu == GameCanvas2.toggleMenu);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.press(Emulator.FIRE);
        Emulator.await("failure", () -> GameCanvas2.currentScreen == GameCanvas2.infoScreen);
        assertEquals("Connection Failed", GameCanvas2.infoScreen.title);
        Emulator.press(Emulator.LEFT_SOFT);
        assertEquals(Config.defaultMenu, GameCanvas2.currentScreen);
    }
}
