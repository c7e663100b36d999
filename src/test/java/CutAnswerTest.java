/*
 * Serves a session answer whose packet promises more bytes than arrive, and checks that the client
 * reports an EOFException on the info screen instead of waiting.
 */
import java.net.InetSocketAddress;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class CutAnswerTest {

    @Test
    public void anAnswerThatEndsInsideItsPacketIsReportedNotWaitedOn() throws Exception {
        // One packet announced with 100 bytes, of which 2 come
        HttpServer cut = HttpServer.create(new InetSocketAddress(80), 0);
        cut.createContext("/session", x -> {
            byte[] answer = {1, 1, 0, 100, 20, 1};
            x.sendResponseHeaders(200, answer.length);
            x.getResponseBody().write(answer);
            // Closing after the six declared bytes ends the stream, so the client's read runs out
            // inside the packet.
            x.close();
        });
        cut.start();
        Emulator.start("game.jad");
        Emulator.awaitSoundQuestion();
        GameCanvas2.setMenu(GameCanvas2.mainMenu);
        Emulator.choose(GameCanvas2.texts[148]);
        Emulator.await("the cut answer reported", () -> GameCanvas2.currentScreen == GameCanvas2.infoScreen
                && String.join("", GameCanvas2.infoScreen.lines).contains("EOFException"));
    }
}
