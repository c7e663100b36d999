/*
 * Shares one emulator and stub server across the tests, starting at the highscore menu reached
 * through main menu item 151. The view test stores two scores and checks the ranked list. It then
 * empties the server and views again, so a matching second list must come from the client. The
 * submit test checks that with uploadOk set, submit only shows texts[173]. With uploadOk cleared,
 * it checks that score 12345 is uploaded with an eight-character player id, and that the TEMPLATE
 * record keeps uploadOk and that id.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class HighscoreTest {
    private static String[] t;
    private static StubServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = StubServer.start(80, new File("stubs/packs"));
        Emulator.start("game.jad");
        Emulator.awaitSoundQuestion();
        t = GameCanvas2.texts;
        GameCanvas2.setMenu(GameCanvas2.mainMenu);
        Emulator.choose(t[151]);
        assertSame(GameCanvas2.highscoreMenu, GameCanvas2.currentMenu);
    }

    /**
     * Appends a score under the game key pocketquiz, creating its list on first use.
     */
    static void store(String name, String score, String uid) {
        StubServer.Score s = new StubServer.Score();
        s.name = name;
        s.score = score;
        s.uid = uid;
        server.scores.computeIfAbsent("pocketquiz", g -> new java.util.ArrayList<>()).add(s);
    }

    @Test
    public void viewShowsTheRankedListAndASecondViewShowsItWithoutAsking() throws Exception {
        // Emptying the server first makes the list hold exactly the two stored scores.
        server.scores.clear();
        store("ANN", "900", "x");
        store("BOB", "500", "y");
        GameCanvas2.setMenu(GameCanvas2.highscoreMenu);
        Emulator.choose(t[164]);
        Emulator.await("list", () -> GameCanvas2.state == 10 && GameCanvas2.currentMenu.title == t[164]);
        assertArrayEquals(new String[]{"1. ANN 900", "2. BOB 500"}, GameCanvas2.currentMenu.items);
        Emulator.press(Emulator.RIGHT_SOFT);
        // Once the server is emptied, the same list can only be shown if no new request replaced
        // it.
        server.scores.clear();
        Emulator.choose(t[164]);
        assertArrayEquals(new String[]{"1. ANN 900", "2. BOB 500"}, GameCanvas2.currentMenu.items);
        Emulator.press(Emulator.RIGHT_SOFT);
    }

    @Test
    public void submitUploadsOnlyWhatIsLeftToUploadAndKeepsThePlayerId() throws Exception {
        GameCanvas2.setMenu(GameCanvas2.highscoreMenu);
        // With uploadOk already set, submit shows only the notice page and uploads nothing.
        GameCanvas2.uploadOk = true;
        Emulator.choose(t[165]);
        assertEquals(t[173], String.join(" ", GameCanvas2.currentMenu.items));
        Emulator.press(Emulator.RIGHT_SOFT);
        GameCanvas2.uploadOk = false;
        Emulator.choose(t[165]);
        Emulator.await("uploaded", () -> GameCanvas2.uploadOk && GameCanvas2.currentMenu == GameCanvas2.highscoreMenu && GameCanvas2.state == 10);
        List<StubServer.Score> stored = server.scores.get("pocketquiz");
        StubServer.Score mine = stored.get(stored.size() - 1);
        assertEquals("12345", mine.score);
        assertEquals(8, mine.uid.length());
        // The TEMPLATE record is read field by field: an int, a boolean, uploadOk, an int, a
        // string, then the player id.
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(GameCanvas2.readStoreFirst("TEMPLATE")));
        saved.readInt();
        saved.readBoolean();
        assertTrue("uploadOk kept", saved.readBoolean());
        saved.readInt();
        saved.readUTF();
        assertEquals(mine.uid, saved.readUTF());
    }
}
