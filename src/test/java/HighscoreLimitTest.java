/*
 * Serves a highscore answer with 12 entries and a rank of -1. It checks that only the first ten
 * appear, each as rank, name and score, and that no line is added for the player's own rank.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.InetSocketAddress;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class HighscoreLimitTest {

    @Test
    public void aListOfMoreThanTenShowsTenAndNoRankWhenTheRankIsUnknown() throws Exception {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        http.createContext("/highscore", ex -> {
            ex.getRequestBody().readAllBytes();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(body);
            // The answer is a long 0, an int 1, the rank -1, an empty string, then the entry
            // count.
            out.writeLong(0);
            out.writeInt(1);
            out.writeInt(-1);
            out.writeUTF("");
            out.writeInt(12);
            // Entries P0 to P11 carry scores 100 down to 89.
            for (int i = 0; i < 12; i++) {
                out.writeUTF("P" + i);
                out.writeUTF(String.valueOf(100 - i));
            }
            ex.sendResponseHeaders(200, body.size());
            ex.getResponseBody().write(body.toByteArray());
            ex.close();
        });
        http.start();
        Emulator.start("src/test/resources/offline.jad");
        Emulator.awaitSoundQuestion();
        GameCanvas2.setMenu(GameCanvas2.highscoreMenu);
        Emulator.choose(GameCanvas2.texts[164]);
        Emulator.await("list", () -> GameCanvas2.state == 10 && GameCanvas2.currentMenu.title == GameCanvas2.texts[164]);
        // A size of 10 means entries 11 and 12 were dropped and no rank line was added.
        assertEquals(10, GameCanvas2.currentMenu.size());
        assertEquals("1. P0 100", GameCanvas2.currentMenu.items[0]);
        assertEquals("10. P9 91", GameCanvas2.currentMenu.items[9]);
    }
}
