/*
 * Starts its own StubServer with billing set to paid, then drives the catalogue with OnlineTest's
 * helpers: choosing the second billing answer for Science must install the bytes of Science.paid
 * and list Science in qpackList.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

public class PaidTest {

    @Test
    public void withBillingPaidTheChosenAnswerInstallsThePaidPack() throws Exception {
        StubServer.start(80, new File("stubs/packs"));
        // paid is static, so it holds for every StubServer in this JVM; it is set before the
        // emulator first connects.
        StubServer.paid = true;
        Emulator.start("game.jad");
        Emulator.passIntro(false);
        OnlineTest.chooseOnModel(0);
        Emulator.await("catalogue", () -> GameCanvas2.currentScreen == GameCanvas2.listScreen);
        OnlineTest.chooseOnScreen(GameCanvas2.listScreen, OnlineTest.indexOf(GameCanvas2.listScreen.items, "Science"));
        Emulator.await("billing answers", () -> GameCanvas2.currentScreen == GameCanvas2.detailScreen);
        OnlineTest.chooseOnScreen(GameCanvas2.detailScreen.subInfo, 1);
        Emulator.await("announcement", () -> GameCanvas2.currentScreen == GameCanvas2.linkScreen);
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/packs/Science.paid")), GameCanvas2.loadProfileBytes("Science"));
        assertTrue(GameCanvas2.qpackList.contains("Science"));
    }
}
